/*
 * An Actor drawn as one frame cut from a horizontal image strip, placed by its bottom center.
 */
package sprites;

import app.ui.Rect;
import level.Actor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
  extends Actor
{
  public short frameCount;
  private Image image;
  private byte state;
  public byte column;
  public short row;
  public byte[] animation;
  public byte[] path;
  public byte speed;
  
  public Sprite(Image spriteImage, int width, int height)
  {
    this.image = spriteImage;
    this.width = (short)width;
    this.height = (short)height;
  }
  
  public Sprite(int speed, int mode)
  {
    this.width = 16;
    this.height = 16;
    this.speed = (byte)speed;
  }
  
  public final void resetState()
  {
    this.state = 0;
  }
  
  public final Rect getBounds() {
    // posX is the horizontal center and posY the bottom edge. A 16 by 16 sprite at (40, 100)
    // covers x 32 to 48 and y 84 to 100.
    Rect bounds = new Rect(this.posX - this.width / 2, this.posY - this.height, this.width, this.height);
    return bounds;
  }
  
  public final void paint(Graphics g)
  {
    if (this.visible && this.image != null)
    {
      // Anchor 33 is HCENTER plus BOTTOM in MIDP Graphics, which matches getBounds. The source x
      // is column times width and the source y is always 0, so column 2 of 16-wide frames starts
      // at x 32.
      g.drawRegion(this.image, this.column * this.width, 0 * this.height, this.width, this.height, 0, this.posX, this.posY, 33);
    }
  }
}
