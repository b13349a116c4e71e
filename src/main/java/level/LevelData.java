/*
 * Loads a level from one binary resource made of sections, each introduced by a 0xFF byte followed
 * by a section id. The bytes are read once into data and shared. Each load method scans that
 * buffer for its id, reads the payload big-endian through DataInputStream and fills its public
 * arrays. setResourcePath must come first, but the loaders may run in any order. A missing section
 * leaves its fields untouched and the loader still returns true. Leading record counts are single
 * unsigned bytes, so they range from 0 to 255.
 */
package level;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import sprites.SpriteEntry;
import sprites.SpriteFrame;

public final class LevelData
{
  public short width;
  public short height;
  public byte tileWidth;
  public byte tileHeight;
  public byte[] palette;
  public TileSet[] entries;
  public TileImage[] objects;
  public SpriteEntry[] regions;
  public TileCell[][] cells;
  public SpriteFrame[][] frames;
  public AnimRole[][] groups;
  public LayerCell[][] markers;
  /**
   * Cached file bytes; null makes the next loader read the resource again.
   */
  private byte[] data;
  private String resourcePath;
  
  public final void setResourcePath(String path)
  {
    this.resourcePath = path;
    // Dropping the cache makes the next loader read the new file instead of the old bytes.
    this.data = null;
  }
  
  /**
   * If available() reports a size, it reads exactly that many bytes. Otherwise it copies 256-byte
   * chunks until read returns -1. A missing resource becomes an IOException carrying the path, and
   * each IOException is printed and then rethrown to the loader.
   */
  private byte[] readResource(String path) throws IOException
  {
    byte[] buffer = null;
    try
    {
      InputStream input = getClass().getResourceAsStream(path);
      int length = 0;
      if (input == null) {
        throw new IOException(path);
      }
      
      if ((length = input.available()) > 0)
      {
        buffer = new byte[length];
        new DataInputStream(input).readFully(buffer);
      }
      else
      {
        ByteArrayOutputStream output = new ByteArrayOutputStream(256);
        byte[] chunk = new byte['Ā'];
        int bytesRead;
        
        while ((bytesRead = input.read(chunk)) != -1) {
          output.write(chunk, 0, bytesRead);
        }
        buffer = output.toByteArray();
      }
      
      input.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw e;
    }
    return buffer;
  }
  
  // Returns the index of the section id byte that follows a 0xFF marker, or -1.
  private int findSection(int sectionId)
  {
    int sectionOffset = -1;
    byte[] prevBytes = new byte[2];
    int byteCount = 0;
    

    // prevBytes is a sliding window over the last two bytes: the first two bytes fill it, and each
    // later byte shifts it left.
    for (int i = 0; (this.data != null) && (i < this.data.length); i++)
    {
      byte curByte = this.data[i];
      
      if (byteCount <= 1)
      {
        prevBytes[byteCount] = curByte;
        byteCount++;
      }
      else
      {
        prevBytes[0] = prevBytes[1];
        prevBytes[1] = curByte;
      }
      

      // For data 0x05 0xFF 0x07, findSection(7) returns 2, and payload reads start at index 3. The
      // first matching pair wins wherever it sits. The id byte is sign-extended before the
      // comparison, so ids above 127 never match.
      if ((prevBytes[0] == -1) && (prevBytes[1] == sectionId))
      {
        sectionOffset = i;
        break;
      }
    }
    
    return sectionOffset;
  }
  
  // Reads the value that follows an animation entry; the value itself is not kept.
  private static void readValue(SpriteAnim anim, DataInputStream stream) throws IOException {
    // Kind 1 is one unsigned byte, 2 a short, 3 an int, and 4 a UTF string with a two-byte length
    // prefix. Any other kind consumes nothing. The read still matters because it moves the stream
    // onto the next entry.
    switch (anim.kind)
    {
    case 1: 
      String.valueOf(stream.readByte() & 0xFF);
      break;
    
    case 2: 
      String.valueOf(stream.readShort());
      break;
    
    case 3: 
      String.valueOf(stream.readInt());
      break;
    
    case 4: 
      String.valueOf(stream.readUTF());
      break;
    }
    
  }
  
  public final boolean loadHeader()
  {
    if (this.resourcePath == null) {
      return false;
    }
    try
    {
      if (this.data == null) {
        this.data = readResource(this.resourcePath);
      }
      // Section 1 holds the layout and section 12 the palette. Both are located before either is
      // parsed.
      int layoutStart = findSection(1);
      int paletteStart = findSection(12);
      

      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      
      if (layoutStart > -1)
      {
        // The stream runs from just after the id byte to the end of data. A section that reads too
        // far therefore runs into the following sections instead of failing at its own end.
        byteStream = new ByteArrayInputStream(this.data, layoutStart + 1, this.data.length - layoutStart - 1);
        
        dataStream = new DataInputStream(byteStream);
        

        // The layout is six bytes: width and height as signed shorts, then tile width and tile
        // height as signed bytes.
        this.width = dataStream.readShort();
        this.height = dataStream.readShort();
        

        this.tileWidth = dataStream.readByte();
        this.tileHeight = dataStream.readByte();
        dataStream.close();
        byteStream.close();
      }
      
      if (paletteStart > -1)
      {
        byteStream = new ByteArrayInputStream(this.data, paletteStart + 1, this.data.length - paletteStart - 1);
        
        dataStream = new DataInputStream(byteStream);
        int colorCount = 0;
        // One unsigned count byte, then that many palette bytes. For 0x03 0x0A 0x0B 0x0C the
        // palette becomes three bytes. A count of 0 keeps any earlier palette.
        colorCount = dataStream.readByte() & 0xFF;
        
        if (colorCount > 0)
        {
          this.palette = new byte[colorCount];
          
          for (int i = 0; i < colorCount; i++) {
            this.palette[i] = dataStream.readByte();
          }
        }
        dataStream.close();
        byteStream.close();
      }
      // Returned even when neither section exists.
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public final boolean loadEntries()
  {
    if (this.resourcePath == null) {
      return false;
    }
    try
    {
      if (this.data == null) {
        this.data = readResource(this.resourcePath);
      }
      int sectionStart = findSection(2);
      
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      
      if (sectionStart > -1)
      {
        byteStream = new ByteArrayInputStream(this.data, sectionStart + 1, this.data.length - sectionStart - 1);
        dataStream = new DataInputStream(byteStream);
        int entryCount = 0;
        // Each entry is an id byte followed by a UTF name. With a count of 0, entries keeps
        // whatever it held before.
        entryCount = dataStream.readByte() & 0xFF;
        
        if (entryCount > 0) {
          this.entries = new TileSet[entryCount];
        }
        for (int i = 0; i < entryCount; i++)
        {
          this.entries[i] = new TileSet();
          this.entries[i].id = dataStream.readByte();
          this.entries[i].name = dataStream.readUTF();
        }
        dataStream.close();
        byteStream.close();
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public final boolean loadObjects()
  {
    if (this.resourcePath == null) {
      return false;
    }
    try
    {
      if (this.data == null) {
        this.data = readResource(this.resourcePath);
      }
      int sectionStart = findSection(3);
      
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      
      if (sectionStart > -1)
      {
        byteStream = new ByteArrayInputStream(this.data, sectionStart + 1, this.data.length - sectionStart - 1);
        dataStream = new DataInputStream(byteStream);
        int objectCount = 0;
        // Section 3 records are 12 bytes each: type and variant bytes, then x, y, width and height
        // shorts, then flags and extra bytes. Two objects therefore take 1 + 24 = 25 bytes.
        objectCount = dataStream.readByte() & 0xFF;
        
        if (objectCount > 0) {
          this.objects = new TileImage[objectCount];
        }
        for (int i = 0; i < objectCount; i++)
        {
          this.objects[i] = new TileImage();
          this.objects[i].type = dataStream.readByte();
          this.objects[i].variant = dataStream.readByte();
          this.objects[i].x = dataStream.readShort();
          this.objects[i].y = dataStream.readShort();
          this.objects[i].width = dataStream.readShort();
          this.objects[i].height = dataStream.readShort();
          this.objects[i].flags = dataStream.readByte();
          this.objects[i].extra = dataStream.readByte();
        }
        dataStream.close();
        byteStream.close();
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public final boolean loadRegions()
  {
    if (this.resourcePath == null) {
      return false;
    }
    try
    {
      if (this.data == null) {
        this.data = readResource(this.resourcePath);
      }
      int sectionStart = findSection(4);
      
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      
      if (sectionStart > -1)
      {
        byteStream = new ByteArrayInputStream(this.data, sectionStart + 1, this.data.length - sectionStart - 1);
        dataStream = new DataInputStream(byteStream);
        int regionCount = 0;
        regionCount = dataStream.readByte() & 0xFF;
        
        if (regionCount > 0) {
          this.regions = new SpriteEntry[regionCount];
        }
        for (int i = 0; i < regionCount; i++)
        {
          // Each region starts with an unused byte and an unsigned animation count. With a count
          // of 0, the new entry's animations stays unset.
          this.regions[i] = new SpriteEntry();
          // skipped byte
          dataStream.readByte();
          int animCount = 0;
          animCount = dataStream.readByte() & 0xFF;
          
          if (animCount > 0)
          {
            this.regions[i].animations = new SpriteAnim[animCount];
            for (int j = 0; j < animCount; j++)
            {
              this.regions[i].animations[j] = new SpriteAnim();
              // the name is read but not kept
              dataStream.readUTF();
              // The kind decides how many value bytes readValue consumes, so it must be read
              // before that call.
              this.regions[i].animations[j].kind = dataStream.readByte();
              readValue(this.regions[i].animations[j], dataStream);
            }
          }
        }
        dataStream.close();
        byteStream.close();
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public final boolean loadCells()
  {
    if (this.resourcePath == null) {
      return false;
    }
    try
    {
      if (this.data == null) {
        this.data = readResource(this.resourcePath);
      }
      int sectionStart = findSection(7);
      
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      
      if (sectionStart > -1)
      {
        byteStream = new ByteArrayInputStream(this.data, sectionStart + 1, this.data.length - sectionStart - 1);
        dataStream = new DataInputStream(byteStream);
        // Section 7 holds an unsigned row count, then for each row a signed short column count
        // followed by three bytes per cell. A row of 3 columns takes 2 + 9 = 11 bytes. Unlike the
        // single-level loaders, cells is replaced even when the row count is 0.
        int rowCount = dataStream.readByte() & 0xFF;
        this.cells = new TileCell[rowCount][];
        
        for (int i = 0; i < rowCount; i++)
        {
          short colCount = dataStream.readShort();
          // A negative column count throws NegativeArraySizeException, which the IOException
          // handler does not catch.
          this.cells[i] = new TileCell[colCount];
          
          for (int j = 0; j < colCount; j++)
          {
            this.cells[i][j] = new TileCell();
            this.cells[i][j].kind = dataStream.readByte();
            this.cells[i][j].value = dataStream.readByte();
            this.cells[i][j].flags = dataStream.readByte();
          }
        }
        dataStream.close();
        byteStream.close();
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public final boolean loadFrames()
  {
    if (this.resourcePath == null) {
      return false;
    }
    try
    {
      if (this.data == null) {
        this.data = readResource(this.resourcePath);
      }
      int sectionStart = findSection(8);
      
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      
      if (sectionStart > -1)
      {
        byteStream = new ByteArrayInputStream(this.data, sectionStart + 1, this.data.length - sectionStart - 1);
        dataStream = new DataInputStream(byteStream);
        int rowCount = dataStream.readByte() & 0xFF;
        this.frames = new SpriteFrame[rowCount][];
        
        for (int i = 0; i < rowCount; i++)
        {
          short colCount = dataStream.readShort();
          this.frames[i] = new SpriteFrame[colCount];
          
          for (int j = 0; j < colCount; j++)
          {
            this.frames[i][j] = new SpriteFrame();
            // skipped fields
            dataStream.readShort();
            dataStream.readShort();
            dataStream.readByte();
            int animCount = 0;
            animCount = dataStream.readByte() & 0xFF;
            
            if (animCount > 0)
            {
              this.frames[i][j].animations = new SpriteAnim[animCount];
              
              for (int k = 0; k < animCount; k++)
              {
                this.frames[i][j].animations[k] = new SpriteAnim();
                // the name is read but not kept
                dataStream.readUTF();
                this.frames[i][j].animations[k].kind = dataStream.readByte();
                readValue(this.frames[i][j].animations[k], dataStream);
              }
            }
          }
        }
        dataStream.close();
        byteStream.close();
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public final boolean loadGroups()
  {
    if (this.resourcePath == null) {
      return false;
    }
    try
    {
      if (this.data == null) {
        this.data = readResource(this.resourcePath);
      }
      int sectionStart = findSection(9);
      
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      
      if (sectionStart > -1)
      {
        byteStream = new ByteArrayInputStream(this.data, sectionStart + 1, this.data.length - sectionStart - 1);
        dataStream = new DataInputStream(byteStream);
        int rowCount = dataStream.readByte() & 0xFF;
        this.groups = new AnimRole[rowCount][];
        
        for (int i = 0; i < rowCount; i++)
        {
          short colCount = dataStream.readShort();
          this.groups[i] = new AnimRole[colCount];
          
          for (int j = 0; j < colCount; j++)
          {
            this.groups[i][j] = new AnimRole();
            // skipped fields
            dataStream.readByte();
            dataStream.readByte();
            dataStream.readByte();
          }
        }
        dataStream.close();
        byteStream.close();
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
  
  public final boolean loadMarkers()
  {
    if (this.resourcePath == null) {
      return false;
    }
    try
    {
      if (this.data == null) {
        this.data = readResource(this.resourcePath);
      }
      int sectionStart = findSection(11);
      
      ByteArrayInputStream byteStream = null;
      DataInputStream dataStream = null;
      
      if (sectionStart > -1)
      {
        byteStream = new ByteArrayInputStream(this.data, sectionStart + 1, this.data.length - sectionStart - 1);
        dataStream = new DataInputStream(byteStream);
        int rowCount = dataStream.readByte() & 0xFF;
        this.markers = new LayerCell[rowCount][];
        
        for (int i = 0; i < rowCount; i++)
        {
          short colCount = dataStream.readShort();
          this.markers[i] = new LayerCell[colCount];
          
          for (int j = 0; j < colCount; j++)
          {
            this.markers[i][j] = new LayerCell();
            // Each marker is x, y, width and height shorts plus one unused byte, nine bytes in
            // all.
            this.markers[i][j].x = dataStream.readShort();
            this.markers[i][j].y = dataStream.readShort();
            this.markers[i][j].width = dataStream.readShort();
            this.markers[i][j].height = dataStream.readShort();
            // skipped byte
            dataStream.readByte();
          }
        }
        dataStream.close();
        byteStream.close();
      }
      return true;
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return false;
  }
}
