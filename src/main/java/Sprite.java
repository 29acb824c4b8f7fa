import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite. Static tables shared by every sprite map a registered id to a slot that holds
 * its image and frame table. Each instance keeps its own slot index, position and animation
 * script.
 */
public final class Sprite
{
	public int offsetX;
	public int offsetY;
	public int anchorX;
	public int anchorY;
	public int delay;
	public int elapsed; 
	public int targetX;
	public int targetY;
	public int velX;
	public int velY;
	public int accX;
	public int accY;
	public int mark;
	public int lastFrame; 
	public int frameTimer;
	public int frame;
	public int slot; 
	public int speed;
	public int repeatCount;
	public int frameTicks;
	public int scriptId;
	public int scriptLength;
	public int hitX;
  public byte[] script;
  public int scriptPos;
  public boolean active;
  public boolean looping;
  public boolean finished;
  public boolean scaled; 
  public boolean loopScript;
  public boolean visible;
  public boolean paused; 
  public boolean flipped;
  public static byte[] slotIds;  //ID of the sprite in each slot
  public static Image[] slotImages; //Images of sprite [Index=slot]
  public static byte[] slotWidths; //Width of the first sprite frame
  public static byte[] slotHeights; //Height of the first sprite frame
  public static short[][] frameTable; //specified regions of sprite sheet which form one animation frame - each frame is indicated by six numbers [Index=slot]
  public static int slotCount; //number of item slots used

	    
  /**
   * Each frame uses six shorts: [0],[1] draw offset x/y, [2],[3] source left/top, [4],[5]
   * width/height. The id is stored as a byte, and -1 marks a freed slot.
   */
  public static final void register(final int id, final Image img, final short[] frames)
  {
    if(Sprite.slotIds == null)
    {
      Sprite.slotIds = new byte[15];
      Sprite.slotImages = new Image[15];
      Sprite.slotWidths = new byte[15];
      Sprite.slotHeights = new byte[15];
      Sprite.frameTable = new short[15][];
      Sprite.slotCount = 0;
    }
    // A duplicate id keeps its first registration, and the new image and frames are ignored.
    int slotExists = 0;
		//make sure each sprite has only one slot ID
    for(int i = 0; i < Sprite.slotCount; i++) 
    {
      if(id == Sprite.slotIds[i])
      {
        slotExists = 1;
        break;
      }
    }
    if(slotExists != 0)
      return;
    // A freed slot is reused before appending at the end.
    int freeSlot = Sprite.slotCount;
    for(int i = 0; i < Sprite.slotCount; i++)
    {
			//Items get deregistered but not removed from the array, so they can be used again
      if(Sprite.slotIds[i] == -1)
      {
        freeSlot = i;
        break;
      }
    }
		
    // The tables grow only when full, for example from 15 slots to 20.
    if(freeSlot == Sprite.slotCount && Sprite.slotCount >= Sprite.slotIds.length) //increase the size of the array of images by 5
    {
      byte[] oldIds = Sprite.slotIds;
      Sprite.slotIds = new byte[Sprite.slotCount + 5];
      System.arraycopy(oldIds, 0, Sprite.slotIds, 0, Sprite.slotCount);
      Image[] oldImgs = Sprite.slotImages;
      Sprite.slotImages = new Image[Sprite.slotCount + 5];
      System.arraycopy(oldImgs, 0, Sprite.slotImages, 0, Sprite.slotCount);
      byte[] oldWidths = Sprite.slotWidths;
      Sprite.slotWidths = new byte[Sprite.slotCount + 5];
      System.arraycopy(oldWidths, 0, Sprite.slotWidths, 0, Sprite.slotCount);
      byte[] oldHeights = Sprite.slotHeights;
      Sprite.slotHeights = new byte[Sprite.slotCount + 5];
      System.arraycopy(oldHeights, 0, Sprite.slotHeights, 0, Sprite.slotCount);
      short[][] oldFrames = Sprite.frameTable;
      Sprite.frameTable = new short[Sprite.slotCount + 5][];
      for(int i = 0; i < Sprite.slotCount; i++)
      {
        Sprite.frameTable[i] = new short[oldFrames[i].length];
        System.arraycopy(oldFrames[i], 0, Sprite.frameTable[i], 0, oldFrames[i].length);
      }
    }
		
    Sprite.slotIds[freeSlot] = (byte)id;
    Sprite.slotImages[freeSlot] = img;
    Sprite.frameTable[freeSlot] = frames;
    // Slot width and height come from frame 0 and are truncated to a byte.
    Sprite.slotWidths[freeSlot] = (byte)Sprite.frameTable[freeSlot][4];
    Sprite.slotHeights[freeSlot] = (byte)Sprite.frameTable[freeSlot][5];
    // Only an append raises slotCount. Reusing a slot leaves it unchanged.
    if(freeSlot == Sprite.slotCount)
      Sprite.slotCount++;
  }
	
  /**
   * slotCount is not reduced, so the slot indices already held by other Sprite instances keep
   * pointing at the same entries.
   */
  public static final void unregister(final int id)
  {
    int freeSlot = -1;
    try
    {
      for(int i = 0; i < Sprite.slotCount; i++)
      {
        if(id == Sprite.slotIds[i])
        {
          freeSlot = i;
          break;
        }
      }
      if(freeSlot != -1)
      {
        Sprite.slotIds[freeSlot] = -1;
        Sprite.slotImages[freeSlot] = null;
        Sprite.slotWidths[freeSlot] = 0;
        Sprite.slotHeights[freeSlot] = 0;
        Sprite.frameTable[freeSlot] = null;
      }
    }catch(Exception ex)
    {
    }
  }
	
	/**
	 * For an unknown id, slot stays 0 and resetState is not run, so the fields keep their default
	 * values.
	 */
	public Sprite(final int id)
  {
    for(int i= 0; i < Sprite.slotCount; i++)
    {
      if(id == Sprite.slotIds[i])
      {
        this.slot = i;
        this.resetState();
        return;
      }
    }
  }
	
	/**
	 * An unknown id keeps the current slot.
	 */
	public final void selectSlot(final int id)
  {
    for(int i= 0; i < Sprite.slotCount; i++)
    {
      if(id == Sprite.slotIds[i])
      {
        this.slot = i;
        return;
      }
    }
  }
	
  private final void resetState()
  {
    this.frame = 0;
    this.delay = 0;
    this.offsetX = 0;
    this.offsetY = 0;
    this.finished = false;
    this.frameTicks = 0;
    this.paused = false;
    // -1 means no script is running.
    this.scriptId = -1;
    this.scriptPos = 0;
    this.loopScript = false; 
    this.scriptLength = 0;
    this.repeatCount = 0;
    this.visible = true;
    this.looping = false;
    this.active = true;
    this.velX = 0;
    this.velY = 0;
    this.accX = 0;
    this.frameTimer = 0;
    this.speed = 0;
    this.elapsed = 0;
    this.accY = 0;
    this.targetX = 0;
    this.targetY = 0;
		this.mark = 0;
	  this.lastFrame = -1;
		this.scaled = false; 
	}
  
  /**
   * A frame of 99 or more counts as no frame and gives 0. When scaled, offsetX is held in
   * hundredths, so 12345 becomes 123.
   */
  public final int getDrawX()
  {
    if(this.frame < 99)
    {
      int x = this.offsetX;
      if (this.scaled)
        x /= 100;
      final int offset = this.frame * 6;
      if (this.flipped) // horizontal mirror
      {
        // When mirrored, the frame's right edge lines up with frame 0's right edge. With a base
        // width of 20, a frame width of 16 and offset 3, the result is x + 4 - 3.
        final int dx = Sprite.frameTable[slot][4] - Sprite.frameTable[slot][offset + 4];
        x += dx;
        x -= Sprite.frameTable[slot][offset + 0];
      }else
        x += Sprite.frameTable[slot][offset + 0];
      return x;
    }
    return 0;
  }
    
  public final int getDrawY()
  {
    if(this.frame < 99)
    {
      // Unlike X, the scaled Y is divided after the frame offset is added.
      int y = this.offsetY + Sprite.frameTable[slot][this.frame * 6 + 1];
      if (this.scaled)
        y /= 100;
      return y;
    }
    return 0;
  }

	/**
	 * Draws at offsetX/offsetY without the per-frame draw offsets. drawPositioned applies them.
	 */
	public final void draw(final Graphics graphics)
  {
    if(this.visible && this.frame < 99)
    {
      // copy to local variables for faster access
      final int x = this.offsetX;
      final int y = this.offsetY;
      final int offset = this.frame * 6;
      // set clipping region for drawing of current frame's rectangle
      graphics.setClip(x, y, Sprite.frameTable[slot][offset + 4], Sprite.frameTable[slot][offset + 5]);
      int flip = flipped ? 2 : 0; // horizontal mirror
      // draw (blit) sprite frame from sprite image on LCD
      graphics.drawRegion(slotImages[slot],
                            // source
                            Sprite.frameTable[slot][offset + 2], // left x 
                            Sprite.frameTable[slot][offset + 3], // top y
                            Sprite.frameTable[slot][offset + 4], // width
                            Sprite.frameTable[slot][offset + 5], // height
														// flip: 0 normal, 1 vertical, 2 horizontal, 3 both flips
                             flip,
                             // target
                             x, 
                             y,
                             Graphics.TOP | Graphics.LEFT);
    }
  }

	/**
	 * Draws at the screen position plus the frame's draw offset, mirrored the same way as
	 * getDrawX.
	 */
	public final void drawPositioned(final Graphics graphics)
  {
    if(this.visible && this.frame < 99)
    {
      final int x0 = offsetX;
      final int y0 = offsetY;
      final int offset = frame * 6;
      int x; 
      if (flipped) // horizontal mirror
      {
        final int dx = Sprite.frameTable[slot][4] - Sprite.frameTable[slot][offset + 4];
        x = x0 + dx;
        x -= Sprite.frameTable[slot][offset + 0];
      }else
        x = x0 + Sprite.frameTable[slot][offset + 0];
      final int y = y0 + Sprite.frameTable[slot][offset + 1];
      // set clipping region for drawing of current frame's rectangle
      graphics.setClip(x, y, Sprite.frameTable[slot][offset + 4], Sprite.frameTable[slot][offset + 5]);
      int flip = flipped ? 2 : 0; // horizontal mirror
      // draw (blit) sprite frame from sprite image on LCD
      graphics.drawRegion(slotImages[slot],
                            // source
                            Sprite.frameTable[slot][offset + 2], // left x 
                            Sprite.frameTable[slot][offset + 3], // top y
                            Sprite.frameTable[slot][offset + 4], // width
                            Sprite.frameTable[slot][offset + 5], // height
                             flip, // flip: 0 normal, 1 vertical, 2 horizontal, 3 both flips
                             // target
                             x, 
                             y,
                             Graphics.TOP | Graphics.LEFT);
		}
  }

  /**
   * Same as drawPositioned, but at a given screen position instead of offsetX/offsetY.
   */
  public final void drawAt(final Graphics graphics, final int x0, final int y0)
  {
    if(this.visible && this.frame < 99)
    {
      final int offset = this.frame * 6;
      int x; 
      if (flipped) // horizontal mirror
      {
        final int dx = Sprite.frameTable[slot][4] - Sprite.frameTable[slot][offset + 4];
        x = x0 + dx;
        x -= Sprite.frameTable[slot][offset + 0];
      }else
        x = x0 + Sprite.frameTable[slot][offset + 0];
      final int y = y0 + Sprite.frameTable[slot][this.frame * 6 + 1];
      // set clipping region for drawing of current frame's rectangle
      graphics.setClip(x, y, Sprite.frameTable[slot][offset + 4], Sprite.frameTable[slot][offset + 5]);
      int flip = flipped ? 2 : 0; // horizontal mirror
      // draw (blit) sprite frame from sprite image on LCD
      graphics.drawRegion(slotImages[slot],
                            // source
                            Sprite.frameTable[slot][offset + 2], // left x 
                            Sprite.frameTable[slot][offset + 3], // top y
                            Sprite.frameTable[slot][offset + 4], // width
                            Sprite.frameTable[slot][offset + 5], // height
                             flip, // flip: 0 normal, 1 vertical, 2 horizontal, 3 both flips
                             // target
                             x, 
                             y,
                             Graphics.TOP | Graphics.LEFT);
		}
  }

  /**
   * Passing the id already running keeps the script position, so calling this every tick does not
   * restart the animation. length is cast to a byte, so values above 127 wrap.
   */
  public final void setScript(final int id, final byte[] frames, final int length, final boolean loop)
  {
    // animation script is already set?
		if(id == this.scriptId)
			return;
    this.loopScript = loop;
    this.scriptId = id;
    this.scriptPos = 0;
    this.script = frames;
    this.scriptLength = (byte)length;
  }

	/**
	 * Each call reads one script entry. The end check comes before the read, so a looped script
	 * restarts on the call after its last entry.
	 */
	public final void advanceFrame()
  {
    // reached end of the animation script and it shall not be looped? -> disable it
    if (this.scriptId != -1 && this.scriptPos >= this.scriptLength)
      if (this.loopScript) // script shall be looped?
        this.scriptPos = 0; // reset script position to 0
      else
        this.scriptId = -1; // otherwise disable animation script
    // valid script ID?
    // set current animation frame
    if (this.scriptId != -1)
    {
      this.frame = this.script[this.scriptPos];
			this.scriptPos ++;
		}
  }

  public final int getFrameWidth()
  {
    // A frame of 99 or more falls back to frame 0.
    final int frameNum = this.frame < 99 ? this.frame : 0;
    return Sprite.frameTable[slot][frameNum * 6 + 4];
  }

  public final int getFrameHeight()
  {
    final int frameNum = this.frame < 99 ? this.frame : 0;
    return Sprite.frameTable[slot][frameNum * 6 + 5];
  }

  /**
   * Uses offsetY, which is in screen coordinates, while getBottomEdge uses anchorY, which is in
   * world coordinates.
   */
  public final int getTopEdge()
  {
    return Sprite.slotHeights[slot] + this.offsetY;
  }
  public final int getBottomEdge()
  {
	  return Sprite.slotHeights[slot] + this.anchorY;
	}

  public final int getSlotHeight() // height of one frame (independent of the current frame number)
  {
    return Sprite.slotHeights[slot];
  }

  /**
   * offsetX is anchorX minus the camera. With anchor 150 and cameraX 100, offsetX is 50.
   */
  public final void setAnchorX(final int anchor) // using match coordinate system
  {
    this.anchorX = anchor;
    this.offsetX = anchor - Game.cameraX;
  }

  public final void setAnchorY(final int anchor) // using match coordinate system
  {
    this.anchorY = anchor;
    this.offsetY = anchor - Game.cameraY;
  }

	/**
	 * The inverse of setAnchorX: anchorX becomes offset plus the camera.
	 */
	public final void setOffsetX(final int offset) //using absolute (canvas) coordinate system
  {
    this.offsetX = offset;
    this.anchorX = offset + Game.cameraX;
  }

  public final void setOffsetY(final int offset) //using absolute (canvas) coordinate system
  {
    this.offsetY = offset;
    this.anchorY = offset + Game.cameraY;
  }

  public final int getSlotWidth()
  {
    return Sprite.slotWidths[slot];
  }
	
  public final void releaseScript()
  {
    this.script = null;
  }
}
