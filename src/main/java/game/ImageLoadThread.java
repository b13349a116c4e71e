/*
 * Fills the owning Battle's loading-screen images, then runs the owner's resource loading on a
 * background thread and raises its loadingDone flag once that finishes.
 */
package game;

import app.ui.GameUtils;

final class ImageLoadThread
        implements Runnable
{
    private Thread thread;
    private final Battle owner;

    public ImageLoadThread(Battle owner)
    {
        this.owner = owner;
        thread = null;
        // These images are set before the thread starts, so they already exist while loadResources
        // runs.
        owner.loadingImage = GameUtils.loadImage("/sys/loadImage.png");
        owner.loadingImage2 = GameUtils.loadImage("/sys/loadImage2.png");
        owner.percentNumImage = GameUtils.loadImage("/sys/persentNumImg.png");
        thread = new Thread(this);
        thread.start();
    }

    public final void run()
    {
        owner.loadResources();
        try
        {
            // A short pause comes before loadingDone is set.
            Thread.sleep(50L);
        }
        catch(InterruptedException e)
        {
            InterruptedException e1 = e;
            e.printStackTrace();
        }
        // Tell the owner that loading has finished
        owner.loadingDone = true;
        thread = null;
    }
}
