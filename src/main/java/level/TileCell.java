/*
 * Three signed bytes for one cell, filled as kind, value, flags by the level cell loader.
 */
package level;

public final class TileCell
{
  public byte kind;
  public byte value;
  public byte flags;
}
