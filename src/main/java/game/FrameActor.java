/*
 * Animates an actor from animation data instead of a sprite sheet: an animation index set by
 * direction and a frame index within it choose what draw renders at posX/posY. Actor's frame
 * methods are replaced by index arithmetic over the data's frame counts, and resetBounds takes the
 * hit box from the current frame's rectangle. An animation can repeat loopsLeft times before
 * onFrameEnd releases the battle's wait for input.
 */
package game;

import javax.microedition.lcdui.Graphics;

import level.AnimData;

public final class FrameActor extends Actor {
	public AnimData frameData;
	public byte animIndex;
	public short frameIndex;
	/**
	 * Plays remaining; 0 and 1 both end after the current pass.
	 */
	public int loopsLeft;

	public FrameActor() {
		super(0, 0);
		resetState();
	}

	public final void draw(Graphics graphics) {
		if(this.frameData != null) {
			this.frameData.draw(graphics, this.animIndex, this.frameIndex, this.posX, this.posY);
		}

	}

	public final void resetBounds(boolean flag) {
		if(this.frameData != null) {
			short[] box;
			// Without a frame rectangle the default 14x14 box is used; with no data loaded,
			// nothing changes.
			if((box = this.frameData.getFrameRect(this.animIndex, this.frameIndex, 0, 0, 0)) != null) {
				this.setHitBox(box[0], box[1], box[2], box[3]);
				this.width = box[2];
				this.height = box[3];
			} else {
				this.setHitBox(-7, -14, 14, 14);
				this.width = 14;
				this.height = 14;
			}
		}
	}

	public final int frameCountOf(int anim) {
		return this.frameData.frameCounts[anim];
	}

	public final void initFrames(int dir) {
		// The animation index equals the direction for 0 to 3; other values leave both unchanged.
		if(dir == 1) {
			this.animIndex = (byte)1;
			this.direction = (byte)1;
		} else if(dir == 2) {
			this.animIndex = (byte)2;
			this.direction = (byte)2;
		} else if(dir == 3) {
			this.animIndex = (byte)3;
			this.direction = (byte) 3;
		} else if(dir == 0) {
			this.animIndex = (byte) 0;
			this.direction = (byte)0;
		}

	}

	public final void setDirection(int dir) {
		this.initFrames(dir);
	}

	public final void setAnimationIndex(int anim) {
		if(anim <= (byte)this.frameData.sequences.length - 1) {
			this.animIndex = (byte)anim;
		}

	}

	public final void previousFrame() {
		if(this.frameIndex > 0) {
			--this.frameIndex;
		} else {
			// Wraps backwards from frame 0 to the last frame.
			this.frameIndex = (short)(this.frameCountOf(this.animIndex) - 1);
		}

	}

	public final void cycleFrame() {
		if(this.frameIndex < this.frameCountOf(this.animIndex) - 1) {
			++this.frameIndex;
		} else {
			this.frameIndex = (short) 0;
		}

	}

	public final void stepFrame() {
		if(this.frameIndex < this.frameCountOf(this.animIndex) - 1) {
			++this.frameIndex;
		}

	}

	public final void setFrame(int index) {
		if(index <= this.frameCountOf(this.animIndex) - 1) {
			this.frameIndex = (short)index;
		}

	}

	public final void onFrameEnd() {
		if(this.frameIndex < this.frameCountOf(this.animIndex) - 1) {
			this.stepFrame();
		} else if(this.loopsLeft <= 1) {
			this.engaged = false;
			MainCanvas.instance.battle.waitingInput = false;
		} else {
			--this.loopsLeft;
			this.frameIndex = (short)0;
		}

	}
}
