/*
 * Full-screen canvas that shows an off-screen image and records keys as bitmasks. The constructor
 * decides touch support, snaps the reported screen size up to a few fixed sizes, seeds
 * GameData.stepCounter and GameData.elapsedTicks with that width and height when they are zero,
 * and creates the buffer at the snapped size. Key presses set bits at once while releases are
 * queued and applied by takePressedKeys, so a key pressed and released between two polls is still
 * returned once.
 */
package game;

import app.ui.KeyMapper;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameCanvas
        extends Canvas {

    private int pressedKeys;
    private int releasedKeys;
    public Image buffer;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean clipDirty;
    private int width;
    private int height;

    protected GameCanvas() {
        this.setFullScreenMode(true);
        // When useLRImg is set, touch is enabled even without pointer events; otherwise touch
        // follows hasPointerEvents.
        if (GameData.useTouchScreen || GameData.useLRImg) {
            if (!this.hasPointerEvents() && !GameData.useLRImg) {
                GameMIDlet.instance.touchEnabled = false;
            } else {
                GameMIDlet.instance.touchEnabled = true;
            }
        }
        this.width = super.getWidth();
        this.height = super.getHeight();
        // Example: a 120×140 screen becomes 128×149 and a 160×200 one becomes 176×208; a width of
        // exactly 240 gets a height of at least 320, and any other width above 176 keeps its real
        // size.
        if (this.width <= 128) {
            this.width = 128;
            if (this.height < 149) {
                this.height = 149;
            } else if (this.height < 160) {
                this.height = 160;
            }
        } else if (this.width > 128 && this.width <= 176) {
            this.width = 176;
            if (this.height < 208) {
                this.height = 208;
            }
        } else if (this.width > 176 && this.width == 240 && this.height < 320) {
            this.height = 320;
        }
        if (GameData.stepCounter == 0) {
            GameData.stepCounter = (short) this.width;
        }
        if (GameData.elapsedTicks == 0) {
            GameData.elapsedTicks = (short) this.height;
        }
        this.buffer = Image.createImage(this.width, this.height);
    }

    @Override
    public int getWidth() {
        return this.width;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    protected void sizeChanged(int n, int n2) {
    }

    /**
     * Returns the held-key mask, then drops the bits of keys released since the last call and
     * clears the release queue.
     */
    public int takePressedKeys() {
        int n = this.pressedKeys;
        this.pressedKeys &= ~this.releasedKeys;
        this.releasedKeys = 0;
        return n;
    }

    @Override
    public void paint(Graphics g) {
        if (this.clipDirty) {
            g.clipRect(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
            this.clipDirty = false;
        }
        g.drawImage(this.buffer, 0, 0, 20);
    }

    public final void repaintRegion(int n, int n2, int n3, int n4) {
        this.clipDirty = true;
        this.clipX = n;
        this.clipY = n2;
        this.clipWidth = n3;
        this.clipHeight = n4;
        this.repaint();
        this.serviceRepaints();
    }

    @Override
    protected void keyPressed(int n) {
        int n2 = KeyMapper.mapKey(n);
        if (n2 != 0) {
            int n3 = 1 << n2;
            this.pressedKeys |= n3;
            this.releasedKeys &= ~n3;
            this.takePressedKeys();
        }
    }

    @Override
    public void setFullScreenMode(boolean bl) {
        super.setFullScreenMode(bl);
    }

    @Override
    protected void keyReleased(int n) {
        int n2 = KeyMapper.mapKey(n);
        if (n2 != 0) {
            this.releasedKeys |= 1 << n2;
        }
    }
}
