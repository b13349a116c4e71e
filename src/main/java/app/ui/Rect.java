/*
 * Stores a rectangle as 16-bit position and size; the int constructor truncates its values to
 * short.
 */
package app.ui;

public final class Rect  {
	public short x;
	public short y;
	public short width;
	public short height;

	public Rect() {
	}

	public Rect(int lx, int ly, int lw, int lh) {
		x = (short) lx;
		y = (short) ly;
		width = (short) lw;
		height = (short) lh;
	}

}
