package level;

import app.ui.GameUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animation read from a text .ani file (CRLF lines):
 * image=sheet.png       the sheet, looked up in the resource path's directory
 * size=w,h              the size of one frame
 * frames=n0,n1,...      frames per animation; animation a is row a of the sheet, frame f column f
 * Frames are drawn with their bottom centre at (x, y).
 */
public final class AnimData {
	public String name;
	public boolean mirrored;
	public boolean cacheFlag;
	public short[] frameCounts;
	public short[][] sequences;
	private String imageName;
	private short frameWidth;
	private short frameHeight;
	public Image image;

	/**
	 * The size and frames keys are required, since their arrays are indexed without checks. Each
	 * sequence just counts up: frames=3,2 gives {0,1,2} and {0,1}.
	 */
	public final void load(String path) {
		this.name = path;
		String text = GameUtils.readResourceText(path);
		this.imageName = GameUtils.getValue(text, "image");
		short[] size = GameUtils.getShorts(text, "size");
		this.frameWidth = size[0];
		this.frameHeight = size[1];
		this.frameCounts = GameUtils.getShorts(text, "frames");
		this.sequences = new short[this.frameCounts.length][];
		for (int i = 0; i < this.frameCounts.length; i++) {
			this.sequences[i] = new short[this.frameCounts[i]];
			for (int j = 0; j < this.frameCounts[i]; j++) {
				this.sequences[i][j] = (short) j;
			}
		}
	}

	public final void setResourcePath(String dir) {
		this.image = GameUtils.loadImage(dir + this.imageName);
	}

	// cuts nothing: the whole sheet stays loaded
	public final void play() {
	}

	/**
	 * frame and flags are ignored: every frame has the same box, with its bottom centre at (x, y).
	 * A 32x48 frame at (100, 200) gives (84, 152, 32, 48).
	 */
	public final short[] getFrameRect(int anim, int frame, int x, int y, int flags) {
		if (anim < 0 || anim >= this.frameCounts.length) {
			return null;
		}
		return new short[]{(short) (x - this.frameWidth / 2), (short) (y - this.frameHeight), this.frameWidth, this.frameHeight};
	}

	public final boolean draw(Graphics g, int anim, int frame, int x, int y) {
		if (this.image == null || anim < 0 || anim >= this.frameCounts.length || this.frameCounts[anim] == 0) {
			return false;
		}
		// Both indexes wrap. Frame 4 of a 3-frame animation uses column 1, and on a sheet two
		// frames high animation 3 uses row 1.
		int column = frame % this.frameCounts[anim];
		int rows = this.image.getHeight() / this.frameHeight;
		g.drawRegion(this.image, column * this.frameWidth, (anim % rows) * this.frameHeight, this.frameWidth, this.frameHeight,
				this.mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		return true;
	}
}
