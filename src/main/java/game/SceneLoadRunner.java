/*
 * Loads the loading-screen background, bar and digit images onto the battle scene, then runs
 * loadBattle on a new thread and sets introReady only after it returns.
 */
package game;

import app.ui.GameUtils;

final class SceneLoadRunner
implements Runnable {
    private Thread thread;
    private final BattleScene owner;

    public SceneLoadRunner(BattleScene owner) {
        this.thread = null;
        this.owner = owner;
        owner.loadingBg = GameUtils.loadImage("/sys/loadImage.png");
        owner.loadingBar = GameUtils.loadImage("/sys/loadImage2.png");
        owner.progressDigits = GameUtils.loadImage("/sys/persentNumImg.png");
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        this.owner.loadBattle();
        this.owner.introReady = true;
    }
}
