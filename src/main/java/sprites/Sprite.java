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
    this.width = 16;
    this.height = 16;
  }
  
  public Sprite(int speed, int mode)
  {
    this.width = 16;
    this.height = 16;
  }
  
  public final void resetState()
  {
    this.state = 0;
  }
  
  public final Rect getBounds() {
    Rect bounds = new Rect(this.posX - this.width / 2, this.posY - this.height, this.width, this.height);
    return bounds;
  }
  
  public final void paint(Graphics g)
  {
    if (this.visible)
    {
      g.drawRegion(this.image, this.column * this.width, 0 * this.height, this.width, this.height, 0, this.posX, this.posY, 33);
    }
  }
}
