package sprites;

import level.SpriteAnim;

// An entry of the map's section 4; only its properties are read.
public final class SpriteEntry {
	public SpriteAnim[] animations;
}
