package level;

import javax.microedition.lcdui.Image;

// An image the map's tiles are cut from.
public final class TileSet {
	public byte id;
	public String name;
	public Image image;
}
