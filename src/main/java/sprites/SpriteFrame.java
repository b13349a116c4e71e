package sprites;

import level.SpriteAnim;

// An entry of the map's section 8; only its properties are read.
public final class SpriteFrame {
	public SpriteAnim[] animations;
}
