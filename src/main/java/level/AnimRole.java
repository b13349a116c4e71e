package level;

// A row of the map's section 9; its values are not kept.
public final class AnimRole {
}
