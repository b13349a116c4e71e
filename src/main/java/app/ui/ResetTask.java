/*
 * Timer job that randomizes its scheduler's spawn point and then, if a listener exists, sets the
 * listener's pathActive flag.
 */
package app.ui;

import java.util.TimerTask;

final class ResetTask
  extends TimerTask
{
  private final SpawnScheduler owner;
  
  ResetTask(SpawnScheduler spawnScheduler)
  {
    this.owner = spawnScheduler;
  }
  
  public final void run()
  {
    SpawnScheduler.randomizeSpawnPoint(this.owner);
    if (this.owner.listener != null) {
      this.owner.listener.pathActive = true;
    }
  }
}
