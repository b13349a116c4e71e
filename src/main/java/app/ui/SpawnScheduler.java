/*
 * Schedules a repeating ResetTask on one Timer shared by all instances, and picks random cells
 * inside its area for spawnPoint, which is a copy of the constructor's argument.
 */
package app.ui;

import game.Actor;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public final class SpawnScheduler {
	private Rect area;
	public GridPosition spawnPoint;
	public long delay;
	public long period;
	private boolean running;
	public Actor listener;
	public static Timer timer;
	private TimerTask task;

	public SpawnScheduler(Rect location, GridPosition sp) {
		area = location;
		spawnPoint = new GridPosition(sp.col, sp.row);
		delay = 3000;
		period = 10000;
	}

	/**
	 * The first run comes after delay, then one every period milliseconds (3000 and 10000 unless
	 * changed before start).
	 */
	public final void start() {
		if (timer == null) {
			timer = new Timer();
		}
		task = new ResetTask(this);
		timer.schedule(task, delay, period);
	}

	public final void stop() {
		if (task != null) {
			task.cancel();
			task = null;
		}
		running = false;
	}

	/**
	 * Bounds are inclusive, so an area with y=2 and height 3 gives rows 2 to 5; the abs of
	 * nextInt() % per lies in 0..per-1.
	 */
	static void randomizeSpawnPoint(SpawnScheduler r) {
		Random rand = null;
		SpawnScheduler r2 = r;
		short min_x = r2.area.x;
		short min_y = r2.area.y;
		short max_x = (short) (r2.area.x + r2.area.width);
		short max_y = (short) (r2.area.y + r2.area.height);

		rand = new Random();
		rand.setSeed(System.currentTimeMillis());
		int per = max_y - min_y + 1;
		short indexY = (short) (min_y + (short) Math.abs(rand.nextInt() % per));
		r2.spawnPoint.row = indexY;
		per = max_x - min_x + 1;
		short indexX = (short) (min_x + (short) Math.abs(rand.nextInt() % per));
		r2.spawnPoint.col = indexX;
	}
}
