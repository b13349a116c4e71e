/*
 * Draws one frame of an animation from one of two sources: a horizontal strip image cut into
 * equal-width frames, or an AnimData holding several sequences of frames. The fromAnimData flag
 * picks the source in draw and decides whether a frame change refreshes frameWidth and frameHeight
 * from AnimData.getFrameRect, whose entries 2 and 3 are taken as width and height. Callers pick a
 * sequence with setSequence, then step with nextFrame or jump with setFrame; both keep frameIndex
 * below frameCount.
 */
package game;

import level.AnimData;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSprite {
    private short frameHeight;

    private short frameWidth;

    private Image sheet;

    public AnimData animData;

    public short frameCount;

    public short frameIndex;

    public byte sequenceIndex;

    private boolean fromAnimData;

    public AnimSprite(Image image, int width, int height) {
        // A null image returns early with frameCount 0 and no sheet, so the frame calls and draw
        // do nothing.
        if (image == null) {
            return;
        }
        this.sheet = image;
        this.frameWidth = (short) width;
        this.frameHeight = (short) height;
        // The frame count is the strip width divided by the frame width, rounded down: a 100-pixel
        // strip of 32-pixel frames gives 3.
        this.frameCount = (short) (this.sheet.getWidth() / width);
        this.fromAnimData = false;
    }

    public AnimSprite(AnimData layer) {
        if (layer == null) {
            return;
        }
        this.animData = layer;
        this.sequenceIndex = 0;
        this.frameIndex = 0;
        // Starts on sequence 0, frame 0; if getFrameRect returns null the frame size stays 0.
        short[] frame = this.animData.getFrameRect(this.sequenceIndex, (byte) this.frameIndex, 0, 0, 0);
        if (frame != null) {
            this.frameWidth = frame[2];
            this.frameHeight = frame[3];
        }
        this.frameCount = getFrameCount(this.sequenceIndex);
        this.fromAnimData = true;
    }

    public final short getFrameCount(int sequenceIndex) {
        return this.animData.frameCounts[sequenceIndex];
    }

    public final int getSequenceCount() {
        return this.animData.sequences.length;
    }

    public final void setSequence(int sequenceIndex) {
        // Indexes above the last sequence are ignored and the current sequence is kept.
        if (this.animData == null || sequenceIndex > this.animData.sequences.length - 1) {
            return;
        }
        this.sequenceIndex = (byte) sequenceIndex;
        this.frameCount = getFrameCount(this.sequenceIndex);
        // A frame index kept from the old sequence is reset to 0 when the new sequence is shorter,
        // for example frame 5 moving into a 4-frame sequence.
        if (this.frameIndex >= this.frameCount) {
            setFrame(0);
        }
    }

    public final void nextFrame() {
        // Stops on the last frame instead of wrapping; looping needs a call to setFrame(0).
        if (this.frameIndex < this.frameCount - 1) {
            this.frameIndex++;
            if (this.fromAnimData) {
                short[] frame = this.animData.getFrameRect(this.sequenceIndex, (byte) this.frameIndex, 0, 0, 0);
                if (frame != null) {
                    this.frameWidth = frame[2];
                    this.frameHeight = frame[3];
                }
            }
        }
    }

    public final void setFrame(int frameIndex) {
        // Out-of-range indexes, negatives included, leave the current frame unchanged.
        if (frameIndex >= 0 && frameIndex < this.frameCount) {
            this.frameIndex = (short) frameIndex;
            if (this.fromAnimData) {
                short[] frame = this.animData.getFrameRect(this.sequenceIndex, (byte) this.frameIndex, 0, 0, 0);
                if (frame != null) {
                    this.frameWidth = frame[2];
                    this.frameHeight = frame[3];
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.fromAnimData) {
            if (this.animData != null) {
                this.animData.draw(g, this.sequenceIndex, this.frameIndex, x, y);
            }
        } else if (this.sheet != null) {
            // The source x moves one frame width per index; anchor 33 is Graphics.HCENTER plus
            // Graphics.BOTTOM, so (x, y) is the frame's bottom centre.
            g.drawRegion(this.sheet, this.frameIndex * this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, x, y, 33);
        }
    }
}
