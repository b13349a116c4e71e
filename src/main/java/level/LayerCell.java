package level;

// A rectangle of the map that no actor may walk into.
public final class LayerCell {
	public short x;
	public short y;
	public short width;
	public short height;
}
