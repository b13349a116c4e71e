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
    this.frameWidth = 16;
    this.frameHeight = 16;
  }
  
  public Sprite(int speed, int mode)
  {
    this.frameWidth = 16;
    this.frameHeight = 16;
  }
  
  public final void resetState()
  {
    this.state = 0;
  }
  
  public final Rect getBounds() {
    Rect bounds = new Rect(this.x - this.frameWidth / 2, this.y - this.frameHeight, this.frameWidth, this.frameHeight);
    return bounds;
  }
  
  public final void paint(Graphics g)
  {
    if (this.visible)
    {
      g.drawRegion(this.image, this.column * this.frameWidth, 0 * this.frameHeight, this.frameWidth, this.frameHeight, 0, this.x, this.y, 33);
    }
  }
}
