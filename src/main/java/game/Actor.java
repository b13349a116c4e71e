/*
 * Drives a map actor with sprite-sheet animation and step-by-step movement. Frames are picked per
 * facing direction through a table from direction and frame index to a sheet cell, whose column
 * and row tell draw which region to copy. moveStep moves one step in the facing direction: it
 * probes a strip ahead for obstacles and blocking actors, slides sideways when blocked, and for
 * the lead party member records a trail for followers and counts down to a random battle. A path
 * scheduler supplies target points that updateTracking turns into facing changes while the actor
 * is on screen. frameMap must be built by initFrames before frameCount is used, and trail must be
 * created by recordTrail before shiftTrail.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.DebugRects;
import app.ui.GameUtils;
import app.ui.GridPosition;
import app.ui.Rect;
import app.ui.SpawnScheduler;
import level.AnimData;

public class Actor extends level.Actor {
  public byte direction;
  public byte step;
  /**
   * Pixels moved per step; it is also the depth of the probe strip and the spacing between trail
   * entries.
   */
  public byte moveSpeed;
  private short offsetX;
  private short offsetY;
  protected short mapWidth;
  protected short mapHeight;
  protected boolean pathEnabled;
  public boolean pathActive;
  /**
   * -1 keeps the scheduler's own delay and period; any other value is copied into the path task by
   * startPath.
   */
  protected long pathTimeout;
  protected long pathInterval;
  /**
   * When a step is stopped, looping keeps the animation cycling in place; otherwise the actor
   * snaps to frame 0.
   */
  public boolean looping;
  /**
   * moveStep does nothing unless this is set; updateTracking sets it while the target is more than
   * one step away.
   */
  public boolean tracking;
  public String label;
  public Rect hitOffset;
  private boolean blocked;
  /**
   * Strip just beyond the bounds in the facing direction, left by the last moveStep; null when an
   * edge check stopped the step.
   */
  public Rect probeRect;
  public boolean active;
  public byte priority;
  public int hpBefore;
  public int mpBefore;
  public boolean paused;
  public int[] stats;
  public byte[] skillIds;
  public byte[] equipIds;
  public byte[] battleSkillIds;
  public byte[] equipTypes;
  public Skill[] skills;
  public Skill[] battleSkills;
  public Item[] equips;
  public String imagePath;
  public Image image;
  private SpawnScheduler pathTask;
  private Image sheet;
  private byte frame;
  private short frameHeight;
  private short frameWidth;
  private byte columns;
  private byte rows;
  private byte col;
  private byte row;
  private byte[][] frameMap;  // frameMap[direction][frameIndex] = sheetIndex
  public short[][] trail; // [pos][x,y,direction]
  public String spritePath;
  public short extra;
  public byte[] dataBytes;
  public byte stateA;
  public byte stateB;
  public byte stateC;
  public AnimSprite spriteAnim;
  public boolean attacking;
  public boolean attackPending;
  public boolean engaged;
  public byte frameDelay;
  /**
   * Counted down on each step the leader moves; when it reaches zero, hitStreak is cleared.
   */
  private short cooldown;
  private short hitStreak;
  public boolean lockedOn;
  /**
   * -1 means no countdown is running; moveStep arms it, decrements it per moved step, and may
   * start a battle when it reaches zero.
   */
  public int encounterSteps=-1;
  public boolean hasTeamData;
  public byte id;
  public short screenY;
  
  // Target set by setTarget
  short targetX, targetY;
  byte targetDir;
  

  /**
   * Columns and rows count whole frames on the sheet, e.g. a 96x128 sheet with 32x32 frames gives
   * 3 columns and 4 rows. Cell 0 is column 0, row 0; frameMap stays null until initFrames.
   */
  public Actor(Image sheetImage, int frameW, int frameH) {
    sheet = sheetImage;
    frameWidth = (short) frameW;
    frameHeight = (short) frameH;
    columns = (byte) (sheet.getWidth() / frameW);
    rows = (byte) (sheet.getHeight() / frameH);
    col = (byte) (0 % columns);
    row = (byte) (0 / columns);
    frame = 0;
    width = frameWidth;
    height = frameHeight;
		this.resetState();
  }

  /**
   * Sets no sheet, grid or frame table and skips resetState; FrameActor calls resetState itself
   * after this.
   */
  public Actor(int w, int h) {
		this.frameWidth = 0;
		this.frameHeight = 0;
  }

  /**
   * Defaults: 5 pixels per step, facing down, no delay or period override, and the animation
   * advances on every second counter tick.
   */
  protected final void resetState() {
    moveSpeed = 5; direction = 0;
    offsetX = 0; offsetY = 0;
    pathTimeout = -1L; pathInterval = -1L;
    frameDelay = 2;
    pathActive = false;
  }

  /**
   * Offsets are relative to posX/posY, so the box follows the actor; a new Rect replaces the old
   * one on each call.
   */
  public final void setHitBox(int x, int y, int w, int h) {
    hitOffset = new Rect();
    hitOffset.x = (short) x; hitOffset.y = (short) y;
    hitOffset.width = (short) w; hitOffset.height = (short) h;
  }

  /**
   * No range check: the index must exist in frameMap[direction] when a table is present.
   */
  public void setFrame(int frameIndex) {
    frame = (byte) frameIndex;
    updateFrameCell();
  }

  // Frame count for current direction: frameMap[direction].length
  private int frameCount() {
    // A direction with no row of its own falls back to row 0's frame list.
    if (direction <= rows - 1) return frameMap[direction].length;
    return frameMap[0].length;
  }

  // advance one frame; on wrap go back to frame 1 (or 0 if there is only one frame)
  public void cycleFrame() {
    // Frame 0 is skipped on wrap: with 4 frames the sequence runs 1,2,3,1,2,3; with 2 frames it
    // stays at 1; a single frame stays at 0.
    byte was = frame;
    frame++;
    if (frame >= frameCount()) {
      if (frame >= 2) frame = 1; else frame = 0;
    }
    // The cell is recomputed only when the frame really changed.
    if (was != frame) updateFrameCell();
  }

  // advance one frame, clamp at end
  public void stepFrame() {
    byte was = frame;
    if (frame < frameCount() - 1) frame++;
    if (was != frame) updateFrameCell();
  }

  // Update col/row from frame+direction via frameMap
  private void updateFrameCell() {
    // When the direction has no row on the sheet, the previous cell is kept.
    if (direction <= rows - 1) {
      // Without a table, the frame number is used directly as the sheet cell.
      byte cell = (frameMap != null && frameMap[direction] != null)
        ? frameMap[direction][frame] : frame;
      // Cell index to grid position: with 3 columns, cell 7 is column 1, row 2.
      byte newCol = (byte)(cell % columns);
      byte newRow = (byte)(cell / columns);
      col = newCol;
      row = newRow;
    }
  }

  public void draw(Graphics graphics) {
    if (visible) {
      short drawX = posX;
      short drawY = posY;
      // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so posX/posY marks the bottom centre of
      // the frame.
      graphics.drawRegion(sheet, col * width, row * height,
        width, height, 0, drawX, drawY, 33);
    }
  }

  // Fallback when hitOffset is null: 14x14 box above the position
  public final Rect getBounds() {
    Rect bounds = null;
    if (hitOffset != null) {
      bounds = new Rect(posX + hitOffset.x, posY + hitOffset.y, hitOffset.width, hitOffset.height);
    } else {
      bounds = new Rect(posX - 7, posY - 14, 14, 14);
    }
    return bounds;
  }

  /**
   * Returns a zero-size point on the facing edge: for direction 3 it is the right edge of the hit
   * box, halfway down. Direction 0 uses the position itself. Directions 1 to 3 need hitOffset set,
   * and any other direction gives null.
   */
  public final Rect getAttackBox() {
    Rect attackBox = null;
    switch (direction) {
      case 0: attackBox = new Rect(posX, posY, 0, 0); break;
      case 1: attackBox = new Rect(posX, posY + hitOffset.y, 0, 0); break;
      case 2: attackBox = new Rect(posX + hitOffset.x,
        posY + hitOffset.y + hitOffset.height / 2, 0, 0); break;
      case 3: attackBox = new Rect(posX + hitOffset.x + hitOffset.width,
        posY + hitOffset.y + hitOffset.height / 2, 0, 0); break;
      default: attackBox = null; break;
    }
    return attackBox;
  }

  /**
   * The flag is not read in this class.
   */
  public void resetBounds(boolean flag) {
    // hitOffset reset: offset(-7,-14), size(14,14)
    setHitBox(-7, -14, 14, 14);
  }

  // Box of the same size next to the bounds in the facing direction
  public final Rect getFrontBox() {
    Rect result = null;
    Rect bounds = getBounds();
    switch (direction) {
      case 0:  // below
        result = new Rect(bounds.x, bounds.y + bounds.height, bounds.width, bounds.height);
        break;
      case 1:  // above
        result = new Rect(bounds.x, bounds.y - bounds.height, bounds.width, bounds.height);
        break;
      // E.g. bounds (10,20,14,14) facing left give (-4,20,14,14).
      case 2:  // left
        result = new Rect(bounds.x - bounds.width, bounds.y, bounds.width, bounds.height);
        break;
      case 3:  // right
        result = new Rect(bounds.x + bounds.width, bounds.y, bounds.width, bounds.height);
        break;
    }
    return result;
  }

  // Directions: 0=down 1=up 2=left 3=right
  public final void moveStep() {
    // Moves only while tracking is set; otherwise nothing happens.
    if (tracking) {
      Rect bounds = getBounds();
      probeRect = null;
      switch (direction) {
        case 0: // down
          // Edge checks stop the step at the map border unless the battle is in free roam;
          // probeRect then stays null and the animation idles below.
          if (posY >= mapHeight - moveSpeed && !MainCanvas.instance.battle.freeRoam)
            break;
          // With bounds (10,20,14,14) at speed 5, moving down probes (10,34,14,5).
          probeRect = new Rect(bounds.x, bounds.y + bounds.height, bounds.width, moveSpeed);
          break;
        case 1: // up
          if (posY <= 0 + bounds.height && !MainCanvas.instance.battle.freeRoam) break;
          probeRect = new Rect(bounds.x, bounds.y - moveSpeed, bounds.width, moveSpeed);
          break;
        case 2: // left
          if (posX - width / 2 <= 0 && !MainCanvas.instance.battle.freeRoam) break;
          probeRect = new Rect(bounds.x - moveSpeed, bounds.y, moveSpeed, bounds.height);
          break;
        case 3: // right
          if (posX >= mapWidth - width / 2 && !MainCanvas.instance.battle.freeRoam) break;
          probeRect = new Rect(bounds.x + bounds.width, bounds.y, moveSpeed, bounds.height);
          break;
      }
      if (probeRect == null) {
        if (looping) {
          if(MainCanvas.instance.frameCounter%frameDelay==0)
            cycleFrame();
        } else setFrame(0);
        return;
      }
      boolean moved = false;
      // A pending attack skips collision, so the attacker keeps advancing until the edge check
      // stops it.
      if (!attackPending) {
        blocked = tracking ? isBlocked(hitOffset != null ? probeRect : null) : false;
      } else {
        blocked = false;
      }
      if (blocked) {
        // try sliding sideways along the obstacle
        GridPosition alt = null;
        Rect pr;
        // Shifting the probe 3 pixels across the travel direction tests whether the actor can slip
        // round a corner; down is tried before up and right before left.
        if (direction == 2 || direction == 3) {
          pr = probeRect;
          Rect slideDown = new Rect(pr.x, pr.y + 3, pr.width, pr.height);
          Rect slideUp = new Rect(pr.x, pr.y - 3, pr.width, pr.height);
          if (!isBlocked(slideDown)) alt = new GridPosition(0, 1); // slide down
          else if (!isBlocked(slideUp)) alt = new GridPosition(0, -1); // slide up
        } else if (direction == 1 || direction == 0) {
          pr = probeRect;
          Rect slideRight = new Rect(pr.x + 3, pr.y, pr.width, pr.height);
          Rect slideLeft = new Rect(pr.x - 3, pr.y, pr.width, pr.height);
          if (!isBlocked(slideRight)) alt = new GridPosition(1, 0); // slide right
          else if (!isBlocked(slideLeft)) alt = new GridPosition(-1, 0); // slide left
        }
        if (alt != null) {
          // The slide moves a full moveSpeed towards the free side, but only if that stays inside
          // the map margins or free roam is on.
          if ((posY + moveSpeed * alt.row > 0 + bounds.height
               && posY + moveSpeed * alt.row < mapHeight
               && posX + moveSpeed * alt.col > 0 + width / 2
               && posX + moveSpeed * alt.col < mapWidth - width / 2)
              || MainCanvas.instance.battle.freeRoam) {
            // Only the lead member records the trail, and only for a move that actually changes
            // position.
            if ((moveSpeed * alt.col != 0 || moveSpeed * alt.row != 0)
                && this == GameData.party[0]) pushTrail();
            super.moveBy(moveSpeed * alt.col, moveSpeed * alt.row);
            if(MainCanvas.instance.frameCounter%frameDelay==0) cycleFrame();
            return;
          }
        } else if (attackPending) {
          attackPending = false;
          attacking = false;
          if (lockedOn) lockedOn = false;
          else MainCanvas.instance.battle.waitingInput = false;
          setFrame(0);
          return;
        }
        // Reached when blocked with no usable slide: the actor stays put and idles.
        if (looping) {
          if(MainCanvas.instance.frameCounter%frameDelay==0)
            cycleFrame();
        } else setFrame(0);
      } else moved = true;
      if (moved) {
        // The trail is pushed before moving, so its head holds the position the leader is leaving.
        if (this == GameData.party[0]) pushTrail();
        switch (direction) {
          case 0: super.moveBy(0, moveSpeed); break;
          case 1: super.moveBy(0, -moveSpeed); break;
          case 2: super.moveBy(-moveSpeed, 0); break;
          case 3: super.moveBy(moveSpeed, 0); break;
        }
        // cycleFrame runs only on ticks divisible by frameDelay, e.g. every other tick with the
        // default of 2.
        if(MainCanvas.instance.frameCounter%frameDelay==0) cycleFrame();
        // Encounter counting applies only to the lead member, only in a scene with enemies, and
        // only outside free roam.
        if (this == GameData.party[0] && GameData.sceneEnemyCount > 0
            && !MainCanvas.instance.battle.freeRoam) {
          if (this.cooldown > 0) this.cooldown--;
          if (this.cooldown <= 0) this.hitStreak = 0;
          // random countdown before beginRound
          if (this.encounterSteps == -1) {
            Random r = new Random();
            r.setSeed(System.currentTimeMillis());
            // The first moved step only arms the countdown and returns. Each later step decrements
            // it, and the step that finds it at zero resets it to -1 and goes on to the battle
            // check.
            this.encounterSteps = 100+ Math.abs(r.nextInt())/42949672;
            return;
          } else if (this.encounterSteps > 0) {
            this.encounterSteps--;
            return;
          } else {
            this.encounterSteps=-1;
          }
          // A battle starts only in mode 2 and when no attack is under way; either way, the next
          // step arms a new countdown.
          if (MainCanvas.instance.battle.mode == 2
              && !MainCanvas.instance.battle.freeRoam
              && !this.attacking && !this.attackPending) {
            Battle b = MainCanvas.instance.battle;
            b.startBattle((byte[]) null);
          }
        }
      }
    }
  }

  // True when rect hits a static obstacle or a blocking actor
  private boolean isBlocked(Rect rect) {
    if (DebugRects.intersectsAnyRect(rect)) return true;
    // Combatants (team=2)
    for (int i = 0; MainCanvas.instance.battle.actorList != null
        && MainCanvas.instance.battle.actorList.actors != null
        && i < MainCanvas.instance.battle.actorList.actors.length; i++) {
      // Team 2 actors block whatever the alliesBlock setting says.
      if (MainCanvas.instance.battle.actorList.actors[i].team == 2) {
        Rect other = MainCanvas.instance.battle.actorList.actors[i].getBounds();
        if (GameUtils.rectsIntersect(other, rect)) return true;
      }
    }
    // Allies (team=1)
    if (GameMIDlet.instance.alliesBlock) {
      for (int i = 0; MainCanvas.instance.battle.actorList != null
          && MainCanvas.instance.battle.actorList.actors != null
          && i < MainCanvas.instance.battle.actorList.actors.length; i++) {
        if (MainCanvas.instance.battle.actorList.actors[i] != this
            && MainCanvas.instance.battle.actorList.actors[i].team == 1
            && !(GameData.isInParty((level.Actor) this)
              && GameData.isInParty(MainCanvas.instance.battle.actorList.actors[i]))) {
          Rect other = MainCanvas.instance.battle.actorList.actors[i].getBounds();
          if (GameUtils.rectsIntersect(other, rect)) return true;
        }
      }
    }
    return false;
  }

  /**
   * Does nothing if pathing is disabled or already active. Any earlier task is stopped first, so
   * only one scheduler runs per actor; the task covers the whole map and reports back to this
   * actor.
   */
  public final void startPath() {
    if (pathEnabled && !pathActive) {
      Rect area = new Rect(0, 0, mapWidth, mapHeight);
      GridPosition start = new GridPosition(posX, posY);
      if (pathTask != null) { pathTask.stop(); pathTask = null; }
      pathTask = new SpawnScheduler(area, start);
      pathTask.listener = this;
      if (pathTimeout != -1L) pathTask.delay = pathTimeout;
      if (pathInterval != -1L) pathTask.period = pathInterval;
      pathTask.start();
    }
  }

  /**
   * Can be called with no task running.
   */
  public final void stopPath() {
    pathActive = false;
    if (pathTask != null) pathTask.stop();
    pathTask = null;
  }

  // Only while on screen: turn towards the path target and step
  public final void updateTracking() {
    // The on-screen test assumes bottom-centre anchoring: the sprite spans posX plus or minus
    // width/2 and from posY-height to posY, checked against a scroll window the size of the
    // canvas.
    if (pathTask != null
        && posX + width / 2 > MainCanvas.instance.battle.scrollX
        && posY - height > MainCanvas.instance.battle.scrollY
        && posX - width / 2 < MainCanvas.instance.battle.scrollX + ((GameCanvas)MainCanvas.instance).getWidth()
        && posY < MainCanvas.instance.battle.scrollY + ((GameCanvas)MainCanvas.instance).getHeight()) {
      GridPosition target = pathTask.spawnPoint;
      // The horizontal gap is settled first, and vertical movement starts only once x is within
      // one step. E.g. at speed 5 a target 50 pixels left turns the actor left; within 5 pixels on
      // both axes, tracking stops and moveStep does nothing.
      if (target.col - posX < -moveSpeed) {
        setDirection(2); // left
        tracking = true;
      } else if (target.col - posX > moveSpeed) {
        setDirection(3); // right
        tracking = true;
      } else if (target.row - posY < -moveSpeed) {
        setDirection(1); // up
        tracking = true;
      } else if (target.row - posY > moveSpeed) {
        setDirection(0); // down
        tracking = true;
      } else {
        tracking = false;
      }
      moveStep();
    }
  }

  /**
   * The sheet cell is recomputed only on a real change; the frame index is kept.
   */
  public void setDirection(int dir) {
    if (direction != dir) { direction = (byte) dir; updateFrameCell(); }
    direction = (byte) dir;
  }

  // flatten (rows,cols) grid into per-direction frame lists
  public void initFrames(int dir) {
    // Directions past the last sheet row are clamped to it.
    if (dir > rows - 1) dir = rows - 1;
    direction = (byte) dir;
    // build frame index table for each direction
    frameMap = new byte[rows][];
    for (int r = 0; r < rows; r++) {
      frameMap[r] = new byte[columns];
      for (int c = 0; c < columns; c++) {
        frameMap[r][c] = (byte) (r * columns + c);
      }
    }
    updateFrameCell();
  }

  /**
   * Seeds the trail as a straight line behind the actor, with one head entry plus followerGap
   * entries per follower, e.g. 3 members with a gap of 4 give 9 entries. Each entry lies moveSpeed
   * further back against the facing, e.g. facing right from x=100 at speed 5 gives x values 100,
   * 95, 90.
   */
  public final void recordTrail() {
    trail = null;
    GameData.computeFollowerGap(moveSpeed);
    trail = new short[(GameData.party.length - 1) * GameData.followerGap + 1][3];
    trail[0][0] = posX; trail[0][1] = posY; trail[0][2] = direction;
    for (int i = 1; i < trail.length; i++) {
      trail[i][0] = trail[i - 1][0]; trail[i][1] = trail[i - 1][1]; trail[i][2] = trail[i - 1][2];
      switch (direction) {
        case 0: trail[i][1] = (short) (trail[i - 1][1] - moveSpeed); break;
        case 1: trail[i][1] = (short) (trail[i - 1][1] + moveSpeed); break;
        case 2: trail[i][0] = (short) (trail[i - 1][0] + moveSpeed); break;
        case 3: trail[i][0] = (short) (trail[i - 1][0] - moveSpeed); break;
      }
    }
  }

  /**
   * Rebuilds the trail at the length the current party size and gap give. Entry 0 keeps the old
   * head, and each later entry is moveSpeed behind the previous one along the facing axis, taking
   * its other coordinate and its direction from the actor's current position.
   */
  public final void shiftTrail() {
    GameData.computeFollowerGap(moveSpeed);
    short[][] arr = new short[(GameData.party.length - 1) * GameData.followerGap + 1][3];
    arr[0][0] = trail[0][0]; arr[0][1] = trail[0][1]; arr[0][2] = trail[0][2];
    for (int i = 1; i < arr.length; i++) {
      arr[i][0] = posX; arr[i][1] = posY; arr[i][2] = direction;
      switch (direction) {
        case 0: arr[i][1] = (short) (arr[i - 1][1] - moveSpeed); break;
        case 1: arr[i][1] = (short) (arr[i - 1][1] + moveSpeed); break;
        case 2: arr[i][0] = (short) (arr[i - 1][0] + moveSpeed); break;
        case 3: arr[i][0] = (short) (arr[i - 1][0] - moveSpeed); break;
      }
    }
    trail = null; trail = arr;
  }

  // Shift the trail back by one and store the current position at its head
  private void pushTrail() {
    if (trail != null) {
      for (int i = trail.length - 1; i > 0; i--) {
        trail[i][0] = trail[i - 1][0]; trail[i][1] = trail[i - 1][1]; trail[i][2] = trail[i - 1][2];
      }
      trail[0][0] = posX; trail[0][1] = posY; trail[0][2] = direction;
      // Followers are repositioned from the trail after every push; nothing happens until
      // recordTrail has created a trail.
      GameData.updateFollowers();
    }
  }

  public final void loadSprite() {
    spriteAnim = null;
    // Only non-PNG paths load an animation from the battle role folder; a PNG path leaves
    // spriteAnim null. spritePath must be set.
    if (!spritePath.toLowerCase().endsWith(".png")) {
      AnimData animData = AnimCache.getAnim(spritePath, "/battle/role/");
      spriteAnim = new AnimSprite(animData);
    }
  }

  /**
   * Each sum adds three fixed entries, so stats must hold at least 26 values.
   */
  public final int sumStatsA() { return stats[7] + stats[13] + stats[21]; }
  public final int sumStatsB() { return stats[8] + stats[14] + stats[23]; }
  public final int sumStatsC() { return stats[9] + stats[15] + stats[22]; }
  public final int sumStatsD() { return stats[10] + stats[16] + stats[21]; }
  public final int sumStatsE() { return stats[11] + stats[17] + stats[24]; }
  public final int sumStatsF() { return stats[12] + stats[18] + stats[25]; }

  /**
   * Marks an attack as started and pending: moveStep then ignores collisions, and a blocked step
   * with no slide ends the attack.
   */
  public final void setTarget(int x, int y, int dir) {
    targetX = (short) x; targetY = (short) y; targetDir = (byte) dir;
    attacking = true;
    attackPending = true;
  }

  /**
   * Advances until the last frame, then either clears lockedOn or releases the battle's wait for
   * input, like the blocked-attack ending in moveStep.
   */
  public void onFrameEnd() {
    if (frame < frameCount() - 1) { stepFrame(); return; }
    if (lockedOn) { lockedOn = false; return; }
    MainCanvas.instance.battle.waitingInput = false;
  }

}
