/*
 * Wraps one MMAPI MIDI player loaded from a resource. load creates and prefetches it to loop, and
 * play and pause start or stop it only on a change of the playing flag. setVolume keeps a level
 * that is applied now or at the next load, and release frees the player so the object can be
 * loaded again.
 */
package app.ui;

import game.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
  implements PlayerListener
{
  public Player player;
  private VolumeControl volume;
  private byte volumeLevel = 100;
  private boolean playing;
  public String resourceName;
  
  public final void load(String resourcePath)
  {
    try
    {
      InputStream stream = getClass().getResourceAsStream(resourcePath);
      this.resourceName = resourcePath;
      this.player = Manager.createPlayer(stream, "audio/midi");
      this.player.realize();
      // A loop count of -1 makes MMAPI loop without end, and it has to be set before start.
      // Failures in load are only printed, so player can stay null, and later calls then do
      // nothing.
      this.player.setLoopCount(-1);
      this.player.prefetch();
      setVolume(this.volumeLevel);
      stream.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (MediaException e)
    {
      e.printStackTrace();
    }
  }
  
  public final void playOnce(int playCount)
  {
    if (this.player != null) {
      this.player.setLoopCount(1);
    }
  }
  
  public final void setVolume(int volumeValue)
  {
    // The level is kept even with no player, so load can apply it later. Values above 127 wrap in
    // the byte cast.
    this.volumeLevel = ((byte)volumeValue);
    if ((this.volume == null) && 
      (this.player != null)) {
      this.volume = ((VolumeControl)this.player.getControl("VolumeControl"));
    }
    
    if (this.volume != null) {
      this.volume.setLevel(this.volumeLevel);
    }
  }
  
  public final void play() {
    if ((this.player != null) && (!this.playing))
    {
      try
      {
        this.player.start();
      }
      catch (MediaException e)
      {
        e.printStackTrace();
      }
      // Set even when start throws, so a failed start is not retried until pause runs.
      this.playing = true;
    }
  }
  
  public final void pause() {
    if ((this.player != null) && (this.playing))
    {
      try
      {
        this.player.stop();
      }
      catch (MediaException e)
      {
        e.printStackTrace();
      }
      finally
      {
        // the player is stopped a second time whatever the first call did
        try
        {
          this.player.stop();
        }
        catch (Exception e) {}
      }
      this.playing = false;
    }
  }
  
  public final void release() {
    if (this.player != null)
    {
      this.player.deallocate();
      // Clearing player and volume makes later play, pause and setVolume calls skip the device
      // until load runs again. The collection and the 20 ms sleep happen even when there is no
      // player.
      if (!GameMIDlet.instance.notUseMusicClose) {
        this.player.close();
      }
      this.player = null;
      this.volume = null;
      this.playing = false;
    }
    System.gc();
    try
    {
      Thread.sleep(20L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }
  
  public final void playerUpdate(Player player, String event, Object eventData) {
    // The MMAPI end-of-media event string is "endOfMedia", so that event frees the player.
    if ((player != null) && (event.endsWith("endOfMedia"))) {
      release();
    }
  }
}
