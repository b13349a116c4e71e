package level;

// A property of a map entry (sections 4 and 8).
public final class SpriteAnim {
	public byte kind;
}
