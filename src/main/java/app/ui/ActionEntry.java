/*
 * Holds a kind byte paired with a Rect used as its handler.
 */
package app.ui;

public final class ActionEntry
{
  public byte kind;
  public Rect handler;
}
