/*
 * Timer task that blinks a monster before removal: each run writes the current phase into
 * flags[13] and flips it between 1 and 0; on the eleventh run it cancels itself, clears that flag,
 * sets the owner's deathFxFinish and empties monsters[slot].
 */
package game;

import java.util.TimerTask;

final class BlinkTask
        extends TimerTask {

    int[] flags;
    byte slot;
    private byte ticks;
    private short phase;
    private final BattleScene owner;

    BlinkTask(BattleScene owner) {
        this.owner = owner;
        this.phase = 1;
    }

    @Override
    public final void run() {
        this.flags[13] = this.phase;
        this.phase = (short) (1 - this.phase);
        this.ticks = (byte) (this.ticks + 1);
        if (this.ticks > 10) {
            this.cancel();
            this.flags[13] = 0;
            this.owner.deathFxFinish = true;
            BattleScene.getMonsters(this.owner)[this.slot] = null;
        }
    }
}
