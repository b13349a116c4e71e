/*
 * Loads the loading-screen images onto the menu screen, then starts a thread that runs
 * MenuScreen.loadResources, so the images are in place before loading begins.
 */
package game;

import app.ui.GameUtils;

final class SceneLoader
        implements Runnable {

    private Thread thread;
    private final MenuScreen owner;

    public SceneLoader(MenuScreen owner) {
        this.owner = owner;
        owner.loadingImage = GameUtils.loadImage("/sys/loadImage.png");
        owner.loadingFrame = GameUtils.loadImage("/sys/loadImage2.png");
        owner.digitImage = GameUtils.loadImage("/sys/persentNumImg.png");
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void run() {
        MenuScreen.loadResources(this.owner);
    }
}
