package level;

import app.ui.Rect;

// What stands on a map: the party's actors and the map's sprites.
public abstract class Actor {
	public short posX;
	public short posY;
	public short width;
	public short height;
	public boolean visible = true;
	public byte team;
	public byte roleId;

	public void moveBy(int dx, int dy) {
		this.posX = (short) (this.posX + dx);
		this.posY = (short) (this.posY + dy);
	}

	public abstract Rect getBounds();
}
