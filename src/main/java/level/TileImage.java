package level;

// A tile: the rectangle (x, y, width, height) of the tile set whose id is type.
public final class TileImage {
	public byte type;
	public byte variant;
	public short x;
	public short y;
	public short width;
	public short height;
	public byte flags;
	public byte extra;
}
