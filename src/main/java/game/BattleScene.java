/*
 * Runs one turn-based battle. loadBattle reads positions, enemy data and team skills from text
 * resources and builds a speed-sorted turn table; paint, called every canvas frame, first animates
 * the loading bar and then draws the stage, monsters, team, effects and menus for the current
 * phase. nextTurn is the hub of control: it checks for defeat or victory, steps turnCounter
 * through turnOrder, skips entries that are dead, paused or have a skip counter running, and
 * starts a team action (phase 2), a monster action (phase 3) or, once the round is over, the
 * command menu (phase 1). During an action paint raises actionFrame every second frame, step
 * tables read from the resources key animation, damage and number display to that frame, and at 30
 * the turn moves on. Team members are addressed by index and monsters by index plus 10, and
 * monsterStats and each Actor's stats array keep HP, MP and timed effects in fixed slots.
 */
package game;

import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import level.AnimData;
import level.TileSet;
import level.LevelData;
import level.TileImage;
import level.TileCell;
import level.TileLayer;
import app.ui.GameUtils;
import app.ui.MusicPlayer;
import app.ui.ScreenRegions;

public final class BattleScene {

    /**
     * 0 while the loading screen is shown; paint switches it to 1 once introReady is set and the
     * shown percentage has reached 100.
     */
    public byte loadState;
    boolean introReady = false;
    /**
     * Target percentage set by loadBattle at each stage (0, 20, 30, 50, 70, 90, 100); paint moves
     * progressCount toward it.
     */
    private byte progress;
    /**
     * Percentage actually drawn on the loading screen; paint raises it by at most 10 per frame so
     * the bar catches up with progress in steps.
     */
    private byte progressCount;
    Image loadingBg, loadingBar, progressDigits;
    /**
     * Actor waiting to join the team; addSummon appends it to team and clears this field.
     */
    public FrameActor pendingSummon;
    /**
     * Selects what paint draws: 1 command menu, 2 team action, 3 monster action, 4 victory
     * messages, 5 defeat text.
     */
    public byte phase;
    /**
     * Sub-state of the command menu read by drawMenus: 0 choosing a command, 1 picking an enemy
     * target, 2 skill list, 21 skill target, 3 item list, 31 item target; nextTurn resets it to 0.
     */
    public byte turnPhase;
    private Image stageImage;
    private Image fingerImage;
    private Image menuBg;
    private Image menuItem;
    private FrameActor cursor;
    private Image numberImage;
    private Image skillIcon;
    private Image equipIcon;
    private Image addDelIcon;
    private Image arrowIcon;
    private Image mpIcon;
    /**
     * Height of the bottom status strip; loadBattle derives it from the font height and the
     * screen, and clipY is measured up from the screen bottom by it.
     */
    private short panelHeight;
    /**
     * Set when a monster stepped 5 pixels forward for a normal attack, so that frame 8 steps it
     * back exactly once.
     */
    private boolean monsterStepped;
    private FrameActor[] monsters;
    private Image[] monsterImages;
    private String[] enemyNames;
    /**
     * One row per enemy: the values from its data entry first, then slots kept by the battle. 0 is
     * current HP, 2 MP, 4 attack, 5 a bonus added to its skill damage, 6 defense, 8 speed, 9
     * experience, 10 gold; 11 and 12 hold HP and MP at the start of the current action, 13 is 1
     * while it is drawn; 14/15, 16/17 and 18/19 are bonus and turns-left pairs, 20 a skip-turn
     * counter, 21 per-turn damage and 22 its turns left.
     */
    public int[][] monsterStats;
    private String[] monsterNameList;
    /**
     * Item ids each enemy can drop, from its item entry; itemDrop holds the matching chance values
     * at the same positions.
     */
    private byte[][] monsterItems;
    private short[][] itemDrop;
    private String[] monsterImgNames;
    /**
     * Skill ids per enemy; nextTurn only ever picks the first entry when a monster uses a skill.
     */
    private byte[][] monsterSkills;
    /**
     * Animation clock raised every second canvas frame and wrapped at 127; idle sprites show frame
     * frameCounter % frameCount.
     */
    private byte frameCounter;
    private boolean battleStarted = false;
    public byte menuIndex;
    /**
     * Tick of the running action, raised every second canvas frame by paint; the step tables are
     * keyed to it and reaching 30 ends the action.
     */
    public int actionFrame;
    /**
     * ARGB pixels of each monster in the active member's target list with every non-transparent
     * pixel turned white; targets that share an image name share one array.
     */
    private int[][] damageFlashPixels;
    /**
     * Horizontal jolt per monster, added when drawing its white hit silhouette; also set to -3, 5
     * and 0 during a monster's own attack.
     */
    private byte[] hitOffset;
    /**
     * Per-member drawing offset, used to knock a struck member back 6 pixels for frames 3 to 7 of
     * a monster action; actOffsetY works the same vertically.
     */
    private byte[] actOffsetX;
    private byte[] actOffsetY;
    /**
     * Width handed to GameMenu.drawStatBars for each member's bars.
     */
    private short statBarWidth = 52;
    /**
     * Created on the first monster death and reused; each dying monster gets its own BlinkTask
     * scheduled every 50 ms. release cancels it.
     */
    private Timer blinkTimer;
    /**
     * Toggles between 0 and 3 every third canvas frame and is added to the y of target fingers and
     * scroll arrows so they bob.
     */
    private byte shakeOffset;
    /**
     * Lines shown in phase 4: the victory report built by nextTurn or the scene lines taken from
     * the battle controller.
     */
    public String[] messages;
    public short messageIndex;
    /**
     * Defeat lines shown in phase 5, scrolled from index endingScroll.
     */
    public String[] endingLines;
    public byte endingScroll;
    /**
     * Index of the monster acting in phase 3.
     */
    private byte activeMonster;
    /**
     * Team index the acting monster strikes; chosen at random in nextTurn and moved to the first
     * living member if the pick is dead.
     */
    private byte targetChar;
    /**
     * Rows of {actor code, speed}: team members use their index, monsters 10 plus their index.
     * Sorted fastest first and walked by turnCounter, one entry per turn.
     */
    short[][] turnOrder;
    byte enemyCount = 0;
    /**
     * Team indices only, in the same speed order as turnOrder; decides which member opens the
     * command menu.
     */
    public byte[] turnOrderIds;
    public byte turnIndex;
    private short[] enemyX = null;
    private short[] enemyY = null;
    /**
     * Position in turnOrder of the entry acting now; reaching turnOrder.length ends the round.
     */
    byte turnCounter;
    private short[] playerX;
    private short[] playerY;
    /**
     * Copied into autoBattle only when a round ends, so a change takes effect from the next round.
     * While autoBattle is set every member makes a normal attack and the menu is skipped.
     */
    public boolean autoBattleRequested;
    public boolean autoBattle;
    public Actor[] team;
    /**
     * Team index of the member whose command or action is current.
     */
    public byte activeChar;
    public byte cursorRow;
    public byte itemCursor;
    /**
     * Rows shared with GameData._itemsData for items usable in battle: [0] is the 1-based item id
     * and [1] the count shown; null when nothing qualifies.
     */
    public short[][] itemList;
    /**
     * Monster action for the current turn: 0 normal attack, 1 skill.
     */
    private byte actionKind;
    private byte skillId;
    /**
     * Clip rectangle applied while drawing the skill and item lists; set in loadBattle from the
     * screen size and panelHeight.
     */
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    /**
     * Vertical translation applied to those lists; drawMenus moves it in whole line heights so the
     * cursor row stays inside the clip.
     */
    public short scrollOffset;
    /**
     * Resource ids of the enemies in this battle, by slot; used after a victory to look up skills
     * learned from them.
     */
    private byte[] enemyIds;
    /**
     * When set before loadBattle these ids fix the enemy list and its size; when null the enemies
     * are rolled from GameData.sceneEnemies.
     */
    public byte[] fixedEnemyIds;
    /**
     * Team indices in painting order, so later entries overlap earlier ones.
     */
    byte[] drawOrder;
    byte spare = 0;
    /**
     * Rows for the acting member keyed by actionFrame: {frame, sequence, frame index, x percent, x
     * offset, y percent, y offset}; drawCharacters interpolates the position between actor and
     * target.
     */
    private byte[][] actSteps;
    /**
     * Rows {frame, effect frame, x percent, x offset, y percent, y offset} read by drawEffect.
     */
    private byte[][] effectSteps;
    /**
     * Rows {frame, y offset}: damage numbers are drawn on these frames; one tick before the first
     * row a team action takes effect, and the last row's frame starts the death blinks.
     */
    private byte[][] headSteps;
    /**
     * actionFrame values on which struck monsters flash white or jolt.
     */
    private byte[] damageFlash;
    private Image effectImage;
    private FrameActor monsterDieEffect;
    private FrameActor monsterHurtEffect;
    private Image graveImage;
    /**
     * Plays the current action's effect; built either from an .ani animation or from an image
     * sheet cut into fixed-size cells.
     */
    private AnimSprite effectPlayer;
    /**
     * Guards the effect of an action so damage, skills and items apply only once; nextTurn clears
     * it before each action.
     */
    private boolean effectApplied;
    /**
     * Set once the death-blink check for this action has run, so it runs only on the first pass
     * through the last head-number frame.
     */
    private boolean deathEffectStarted;
    public boolean pendingRedraw;
    /**
     * Number of slotWidth-wide columns that fit across the screen, computed in loadBattle.
     */
    public byte columnCount = 1;
    private short labelWidth = 75;
    private short slotWidth = 82;
    private Image panelBg;
    /**
     * Set when the battle first appears; paint then draws shrinking black stripes until fadeTicks
     * runs out.
     */
    public boolean fading;
    private int fadeTicks;
    /**
     * team.txt text, read on the first team action and kept until release; attackTextCache does
     * the same for the monsters' attack block.
     */
    private String teamTextCache;
    private String attackTextCache;
    /**
     * True while an action's clock is running; actionMode tells paint whether it belongs to a team
     * member or a monster.
     */
    public boolean actionPending;
    private byte actionMode;
    /**
     * Values of actionMode. paint ends both kinds of action after 30 ticks, but freezes a team
     * action's clock while deathFxActive is set.
     */
    private static byte STATE_TEAM_ACTION = 1;
    private static byte STATE_MONSTER_ACTION = 2;
    /**
     * Set while a dying monster's blink or death effect is still playing; it holds the team action
     * clock still.
     */
    private boolean deathFxActive;
    /**
     * Title-bar message shown while messageTimer counts down by one per frame; paint clears both
     * when the timer reaches zero.
     */
    boolean messageShown = false;
    String message;
    short messageTimer;
    /**
     * When true while deathFxActive is set, drawAttackEffects plays monsterDieEffect to its end
     * and then clears both flags.
     */
    public boolean deathFxFinish = false;
    public boolean cannotFlee;
    public byte selectedIndex;
    /**
     * Set by the hit roll when a monster's normal attack misses; drawDamageNumbers then shows miss
     * instead of numbers.
     */
    private boolean attackMissed = false;
    /**
     * Set when a monster had the MP for its skill, so knockback and effect are shown.
     */
    private boolean skillCast = false;
    /**
     * Heal-over-time and damage-over-time notices; each stays up for pauseFrames frames after
     * updateStatusTimers applies it.
     */
    private boolean teamHealShown;
    private boolean enemyDamageShown;
    /**
     * Frames a heal or damage-over-time notice stays visible.
     */
    private byte pauseFrames = 20;
    private byte teamDisplayTimer;
    private byte enemyDisplayTimer;

    public BattleScene() {
        // The screen region mode is reset to 0 here and again at the start of every nextTurn.
        ScreenRegions.setMode(0);
    }

    /**
     * Loads everything the battle needs and returns true on success, or false when an enemy block
     * is missing from enemy.txt or any exception is thrown. team must be set beforehand: its
     * length picks the position tables and sizes the per-member arrays. progress is raised at each
     * stage for the loading bar that paint draws.
     */
    public final boolean loadBattle() {
        try {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e1) {
            }

            this.progress = 0;
            // Widths in terms of one CJK character's width: at 12 pixels per character labelWidth
            // is 15 + 60 + 10 = 85 and slotWidth 15 + 48 + 27 = 90, so a 240-wide screen gets
            // columnCount 2.
            this.labelWidth = (short) (15 + GameUtils.font.stringWidth("\u5b57") * 5 + 10);
            this.slotWidth = (short) (15 + (GameUtils.font.stringWidth("\u5b57") << 2) + 27);
            this.columnCount = (byte) (GameData.stepCounter / this.slotWidth);
            this.progress = 20;

            if (GameData.battleBack != null) {
                BattleScene self;
                Image image;
                // A path ending in .png or .ps is loaded as one image; any other path is read as a
                // tile map whose tile sheets live under /battlemap/, rendered once into an
                // offscreen image the size of the map.
                if (!GameData.battleBack.toLowerCase().endsWith(".png") && !GameData.battleBack.toLowerCase().endsWith(".ps")) {
                    self = this;
                    String mapPath = GameData.battleBack;
                    String mapDir = "/battlemap/";
                    String mapText = mapPath;
                    // An empty path leaves stageImage null, so paint draws no backdrop.
                    if (mapPath != null && !mapText.equals("") && !mapDir.equals("")) {
                        Object mapSource = null;
                        LevelData level;
                        (level = new LevelData()).setResourcePath(mapText);
                        level.loadHeader();
                        level.loadCells();
                        level.loadEntries();
                        level.loadObjects();
                        short mapWidth = level.width;
                        short mapHeight = level.height;
                        byte tileWidth = level.tileWidth;
                        byte tileHeight = level.tileHeight;
                        TileSet[] abilities = level.entries;
                        TileImage[] objects = level.objects;
                        TileCell[][] cells = level.cells;
                        // Each tile-set entry gets its image from /battlemap/ followed by the
                        // entry's name.
                        for (int i = 0; abilities != null && i < abilities.length; ++i) {
                            abilities[i].image = GameUtils.loadImage(new StringBuffer().append(mapDir).append(abilities[i].name).toString());
                        }

                        Image mapImage;
                        Graphics mapGraphics = (mapImage = Image.createImage(mapWidth, mapHeight)).getGraphics();
                        if (cells != null && cells.length > 0) {
                            for (int layer = 0; cells != null && layer < cells.length; ++layer) {
                                int unusedCount = 0;
                                int colsA;
                                int rowsA;
                                // rowsA becomes the number of tiles needed to cover the width,
                                // rounding up: a 176-pixel map with 16-pixel tiles gives 11, a
                                // 180-pixel one 12. colsB below does the same for the height.
                                if ((colsA = mapWidth % tileWidth) > 0) {
                                    rowsA = mapWidth / tileWidth + 1;
                                } else {
                                    rowsA = mapWidth / tileWidth;
                                }
                                int unusedB = 0;
                                int colsB;
                                int rowsB;
                                if ((rowsB = mapHeight % tileHeight) > 0) {
                                    colsB = mapHeight / tileHeight + 1;
                                } else {
                                    colsB = mapHeight / tileHeight;
                                }
                                // Each cell layer gets its own TileLayer fed with that layer's
                                // cells and rendered onto the same offscreen image, so later
                                // layers paint over earlier ones.
                                TileLayer renderer = new TileLayer(objects, abilities, rowsA, colsB, tileWidth, tileHeight, cells[layer].length);
                                for (int k = 0; cells[layer] != null && k < cells[layer].length; ++k) {
                                    renderer.setCell(cells[layer][k].kind, cells[layer][k].value, cells[layer][k].flags);
                                }

                                renderer.render(mapGraphics);
                            }
                        }

                        // The map data is no longer referenced once rendered; only the flattened
                        // image is kept.
                        System.gc();
                        image = mapImage;
                    } else {
                        image = null;
                    }
                } else {
                    self = this;
                    image = GameUtils.loadImage(GameData.battleBack);
                }
                self.stageImage = image;
            }

            this.progress = 30;
            // Sized to the team, which is why team must already be set; addSummon re-sizes them
            // when a member joins.
            this.actOffsetX = new byte[this.team.length];
            this.actOffsetY = new byte[this.team.length];
            if (this.fingerImage == null) {
                this.fingerImage = GameUtils.loadImage("/battle/finger.ps");
            }

            String posText;
            // battlepos.txt holds a team section and an enemy section, each with one amountN block
            // per group size giving x and y lists and, for the team, a drawOrder list.
            String teamPos = GameUtils.between(posText = GameUtils.readResourceText("/txt/battlepos.txt"), "team:", "teamEnd");
            String enemyPos = GameUtils.between(posText, "enemy:", "enemyEnd");

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }

            this.playerX = new short[this.team.length];
            this.playerY = new short[this.team.length];
            this.drawOrder = null;
            // One member reads single x and y values with drawOrder {0}; two to four read lists. A
            // team size outside 1 to 4 leaves the positions zeroed and drawOrder null.
            if (this.team.length == 1) {
                String slot = GameUtils.between(teamPos, "amount1:", "amount1End");
                this.playerX[0] = GameUtils.getShort(slot, "x");
                this.playerY[0] = GameUtils.getShort(slot, "y");
                this.drawOrder = new byte[]{0};
            } else if (this.team.length == 2) {
                String slot = GameUtils.between(teamPos, "amount2:", "amount2End");
                this.playerX = GameUtils.getShorts(slot, "x");
                this.playerY = GameUtils.getShorts(slot, "y");
                this.drawOrder = GameUtils.getBytes(slot, "drawOrder");
            } else if (this.team.length == 3) {
                String slot = GameUtils.between(teamPos, "amount3:", "amount3End");
                this.playerX = GameUtils.getShorts(slot, "x");
                this.playerY = GameUtils.getShorts(slot, "y");
                this.drawOrder = GameUtils.getBytes(slot, "drawOrder");
            } else if (this.team.length == 4) {
                String slot = GameUtils.between(teamPos, "amount4:", "amount4End");
                this.playerX = GameUtils.getShorts(slot, "x");
                this.playerY = GameUtils.getShorts(slot, "y");
                this.drawOrder = GameUtils.getBytes(slot, "drawOrder");
            }

            int unusedI = 0;
            int unusedJ = 0;
            Random random = null;

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }

            if (this.fixedEnemyIds == null) {
                (random = new Random()).setSeed(System.currentTimeMillis());
                int roll;
                if ((roll = Math.abs(random.nextInt()) / 21474836) > 90) {
                    this.enemyCount = GameData.sceneEnemyCount;
                } else if (roll > 70) {
                    if (GameData.sceneEnemyCount > 1) {
                        this.enemyCount = (byte) (GameData.sceneEnemyCount - 1);
                    } else {
                        this.enemyCount = GameData.sceneEnemyCount;
                    }
                } else if (roll > 40) {
                    if (GameData.sceneEnemyCount > 2) {
                        this.enemyCount = (byte) (GameData.sceneEnemyCount - 2);
                    } else {
                        this.enemyCount = GameData.sceneEnemyCount;
                    }
                } else {
                    this.enemyCount = 1;
                }
            } else {
                // Fixed ids set the count directly, so scripted battles always show the same
                // group.
                this.enemyCount = (byte) this.fixedEnemyIds.length;
            }

            // Only counts 1 to 4 have enemy position tables in battlepos.txt.
            if (this.enemyCount == 1) {
                String slot = GameUtils.between(enemyPos, "amount1:", "amount1End");
                this.enemyX = GameUtils.getShorts(slot, "x");
                this.enemyY = GameUtils.getShorts(slot, "y");
            } else if (this.enemyCount == 2) {
                String slot = GameUtils.between(enemyPos, "amount2:", "amount2End");
                this.enemyX = GameUtils.getShorts(slot, "x");
                this.enemyY = GameUtils.getShorts(slot, "y");
            } else if (this.enemyCount == 3) {
                String slot = GameUtils.between(enemyPos, "amount3:", "amount3End");
                this.enemyX = GameUtils.getShorts(slot, "x");
                this.enemyY = GameUtils.getShorts(slot, "y");
            } else if (this.enemyCount == 4) {
                String slot = GameUtils.between(enemyPos, "amount4:", "amount4End");
                this.enemyX = GameUtils.getShorts(slot, "x");
                this.enemyY = GameUtils.getShorts(slot, "y");
            }

            String enemyText = GameUtils.readResourceText("/txt/enemy.txt");
            this.enemyNames = GameUtils.extractLines(enemyText, "enemyName:", "end", "=");
            // Every per-enemy table is sized to enemyCount and filled slot by slot in the loop
            // below.
            this.monsterStats = new int[this.enemyCount][];
            this.monsterNameList = new String[this.enemyCount];
            this.monsterItems = new byte[this.enemyCount][];
            this.itemDrop = new short[this.enemyCount][];
            this.monsters = new FrameActor[this.enemyCount];
            this.monsterImgNames = new String[this.enemyCount];
            this.monsterImages = new Image[this.enemyCount];
            this.monsterSkills = new byte[this.enemyCount][];
            this.hitOffset = new byte[this.enemyCount];
            this.enemyIds = new byte[this.enemyCount];
            this.progress = 50;
            Object enemySource = null;

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }

            int e;
            for (e = 0; e < this.enemyCount; ++e) {
                int unusedK = 0;
                byte enemyId;
                if (this.fixedEnemyIds == null) {
                    // slotSize splits the positive int range into one slot per scene enemy, so the
                    // quotient picks an index: with 3 candidates slotSize is 715827882 and a draw
                    // of 1500000000 picks index 2. The same Random serves the count roll above.
                    int slotSize = Integer.MAX_VALUE / GameData.sceneEnemies.length;
                    int pick = Math.abs(random.nextInt()) / slotSize;
                    enemyId = GameData.sceneEnemies[pick];
                } else {
                    enemyId = this.fixedEnemyIds[e];
                }

                String enemyBlock;
                // Each enemy's data sits between enemyN: and enemyNEnd in enemy.txt; a missing
                // block stops the load with false.
                if ((enemyBlock = GameUtils.between(enemyText, new StringBuffer().append("enemy").append(enemyId).append(":").toString(),
                        new StringBuffer().append("enemy").append(enemyId).append("End").toString())) == null) {
                    return false;
                }

                this.enemyIds[e] = enemyId;
                int[] data = GameUtils.extractInts(enemyBlock, "data:", "dataEnd", "=");
                // Twelve slots beyond the resource values hold battle state: 11 and 12 start as
                // the HP and MP so the first damage numbers have a baseline, and 13 set to 1 makes
                // drawMonsters draw it.
                this.monsterStats[e] = new int[data.length + 12];
                System.arraycopy(data, 0, this.monsterStats[e], 0, data.length);
                this.monsterStats[e][11] = this.monsterStats[e][0];
                this.monsterStats[e][12] = this.monsterStats[e][2];
                this.monsterStats[e][13] = 1;
                this.monsterItems[e] = GameUtils.getBytes(enemyBlock, "item");
                this.itemDrop[e] = GameUtils.getShorts(enemyBlock, "itemrnd");
                this.monsterSkills[e] = GameUtils.extractBytes(enemyBlock, "skill:", "end", "=");
                // enemyNames is indexed by id minus one, so enemy ids are 1-based.
                this.monsterNameList[e] = this.enemyNames[enemyId - 1];
                this.monsterImgNames[e] = GameUtils.getValue(enemyBlock, "img");
                if (this.monsters[e] == null) {
                    this.monsters[e] = new FrameActor();
                }

                // The animation comes from AnimCache under /battle/monster/; three specific
                // monster names get it mirrored.
                AnimData anim = AnimCache.getAnim(this.monsterImgNames[e], "/battle/monster/");
                if (this.monsterNameList[e].equals("\u5e7d\u6708") || this.monsterNameList[e].equals("\u68a6\u5a9a") || this.monsterNameList[e].equals("\u5b9d\u6765")) {
                    anim.mirrored = true;
                }

                FrameActor monster = this.monsters[e];
                AnimData animCopy = anim;
                FrameActor monsterCopy = monster;
                monster.frameData = animCopy;
                this.monsters[e].animIndex = 0;
                this.monsters[e].posX = this.enemyX[e];
                this.monsters[e].posY = this.enemyY[e];
                this.monsters[e].loopsLeft = 1;
                this.monsters[e].setFrame(0);
                this.monsters[e].resetBounds(true);
                // With useEnemyFlash, the top-left cell of the sheet, the actor's width by height,
                // is copied out; nextTurn turns it into the white hit silhouette.
                if (GameMIDlet.instance.useEnemyFlash) {
                    this.monsterImages[e] = Image.createImage(anim.image, 0, 0, this.monsters[e].width, this.monsters[e].height, 0);
                }
                this.monsters[e].active = true;
            }

            this.progress = 70;

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }

            String teamText = GameUtils.readResourceText("/txt/team.txt");
            for (e = 0; e < this.team.length; ++e) {
                // Each member's block in team.txt lies between roleN: and roleNend, N being its
                // roleId; battleAni names its battle sprite.
                String roleBlock = GameUtils.between(teamText, new StringBuffer().append("role").append(this.team[e].roleId).append(":").toString(),
                        new StringBuffer().append("role").append(this.team[e].roleId).append("end").toString());
                if (this.team[e].imagePath != null) {
                    this.team[e].image = GameUtils.loadImage(this.team[e].imagePath);
                }

                this.team[e].spritePath = GameUtils.getValue(roleBlock, "battleAni");
                this.team[e].loadSprite();
                Vector vector = new Vector();
                this.team[e].battleSkillIds = null;

                int k;
                // Only skill ids flagged 1 in role_battleSkillsData (indexed by id minus one) are
                // kept; the Vector of Byte is unboxed into battleSkillIds, which stays null when
                // none qualify.
                for (k = 0; this.team[e].skillIds != null && k < this.team[e].skillIds.length; ++k) {
                    if (GameData.role_battleSkillsData[this.team[e].skillIds[k] - 1] == 1) {
                        vector.addElement(new Byte(this.team[e].skillIds[k]));
                    }
                }

                if (vector.size() > 0) {
                    this.team[e].battleSkillIds = new byte[vector.size()];
                    Byte[] boxed = new Byte[vector.size()];
                    vector.copyInto(boxed);

                    for (k = 0; k < this.team[e].battleSkillIds.length; ++k) {
                        this.team[e].battleSkillIds[k] = boxed[k];
                    }
                }

                Vector vector1 = new Vector();
                this.team[e].battleSkills = null;

                // battleSkills likewise keeps the Skill objects whose kind is 1; drawMenus lists
                // these and stateB indexes both arrays.
                for (k = 0; this.team[e].skills != null && k < this.team[e].skills.length; ++k) {
                    if (this.team[e].skills[k].kind == 1) {
                        vector1.addElement(this.team[e].skills[k]);
                    }
                }

                if (vector1.size() > 0) {
                    this.team[e].battleSkills = new Skill[vector1.size()];
                    vector1.copyInto(this.team[e].battleSkills);
                }
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }

            // Team rows take sumStatsE() as speed and monster rows data slot 8: team speeds 12 and
            // 9 with one monster of speed 10 sort to member 0, monster code 10, member 1.
            this.turnOrder = new short[this.enemyCount + this.team.length][2];

            int i2;
            for (i2 = 0; this.team != null && i2 < this.team.length; ++i2) {
                this.turnOrder[i2][0] = (short) i2;
                this.turnOrder[i2][1] = (short) this.team[i2].sumStatsE();
            }

            int teamLen = this.team.length;

            for (i2 = 0; i2 < this.enemyCount; ++i2) {
                this.turnOrder[teamLen + i2][0] = (short) (10 + i2);
                this.turnOrder[teamLen + i2][1] = (short) this.monsterStats[i2][8];
            }

            this.sortBySpeed(this.turnOrder);
            // Team-only copy of the sorted order: codes below 10 are members, 10 and above
            // monsters.
            this.turnOrderIds = new byte[this.team.length];
            int idx = 0;

            for (int i3 = 0; i3 < this.turnOrder.length; ++i3) {
                if (this.turnOrder[i3][0] < 10) {
                    this.turnOrderIds[idx] = (byte) this.turnOrder[i3][0];
                    ++idx;
                }
            }

            this.turnIndex = 0;
            // If the fastest member is dead, the first living one in speed order opens the menu;
            // with everyone dead turnIndex stays 0.
            this.activeChar = this.turnOrderIds[this.turnIndex];
            if (this.team[this.activeChar].stats[3] <= 0) {
                for (int i3 = 0; i3 < this.turnOrderIds.length; ++i3) {
                    if (this.team[this.turnOrderIds[i3]].stats[3] > 0) {
                        this.turnIndex = (byte) i3;
                        this.activeChar = this.turnOrderIds[this.turnIndex];
                        break;
                    }
                }
            }

            this.progress = 90;

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }

            this.buildItemList();
            this.autoBattleRequested = false;
            this.autoBattle = false;
            // The strip is twice the font height plus 5 but at least 64: a 16-pixel font gives 37,
            // raised to 64. Screens 128 wide or narrower use twice the font height plus 10
            // instead, 42 for that font.
            this.panelHeight = (short) ((GameUtils.font.getHeight() << 1) + 5);
            if (this.panelHeight < 64) {
                this.panelHeight = 64;
            }

            if (GameData.stepCounter <= 128) {
                this.panelHeight = (short) ((GameUtils.font.getHeight() << 1) + 10);
            }

            // A fixed list of five device model names always uses twice the font height plus 5, on
            // any screen width.
            if (GameMIDlet.instance.modelName != null && (GameMIDlet.instance.modelName.equals("E398") || GameMIDlet.instance.modelName.equals("L7")
                    || GameMIDlet.instance.modelName.equals("K1") || GameMIDlet.instance.modelName.equals("L6") || GameMIDlet.instance.modelName.equals("N6230i"))) {
                this.panelHeight = (short) ((GameUtils.font.getHeight() << 1) + 5);
            }

            this.clipX = 4;
            // The list clip starts at the top of the status strip and is 4 pixels in from each
            // side.
            this.clipY = (short) (GameData.elapsedTicks - this.panelHeight);
            this.clipWidth = (short) (GameData.stepCounter - 8);
            // Wider screens off that model list get a taller list window: 5 rows of lineHeight + 2
            // on a 176-wide screen, 9 rows otherwise, so lineHeight 14 gives 80 or 144. Everything
            // else uses the strip height.
            if (GameData.stepCounter > 128
                    && (GameMIDlet.instance.modelName == null || !GameMIDlet.instance.modelName.equals("E398") && !GameMIDlet.instance.modelName.equals("L7")
                    && !GameMIDlet.instance.modelName.equals("K1") && !GameMIDlet.instance.modelName.equals("L6")
                    && !GameMIDlet.instance.modelName.equals("N6230i"))) {
                if (GameData.stepCounter == 176) {
                    this.clipHeight = (short) (5 * (GameUtils.lineHeight + 2));
                } else {
                    this.clipHeight = (short) (9 * (GameUtils.lineHeight + 2));
                }
            } else {
                this.clipHeight = this.panelHeight;
            }

            this.scrollOffset = 0;
            // Phase 1 is the command menu, which the first round opens with.
            this.phase = 1;
            // Battle music loops; it is recorded in GameData.music and musicLoop alongside playing
            // it.
            if (GameMIDlet.instance.musicEnabled && GameData.battleMusic != null && !GameData.battleMusic.equals("")) {
                if (MainCanvas.instance.battle.musicPlayer == null) {
                    MainCanvas.instance.battle.musicPlayer = new MusicPlayer();
                }

                MainCanvas.instance.battle.musicPlayer.load(GameData.battleMusic);
                GameData.music = GameData.battleMusic;
                GameData.musicLoop = true;
                MainCanvas.instance.battle.musicPlayer.setVolume(GameData.battleVolume);
                MainCanvas.instance.battle.musicPlayer.play();
            }

            if (this.panelBg == null) {
                this.panelBg = GameUtils.loadImage("/sys/battleSelectBg.png");
            }

            // Death and hurt effects are built once per battle from /sys/ and reset to frame 0;
            // drawUnit and drawAttackEffects reposition them per use.
            this.monsterDieEffect = null;
            AnimData dieAnim;
            (dieAnim = new AnimData()).load("/sys/enemydieani.ani");
            dieAnim.setResourcePath("/sys/");
            if (GameMIDlet.instance.cutSpLibImg) {
                dieAnim.play();
            }

            this.monsterDieEffect = new FrameActor();
            FrameActor dieEffect = this.monsterDieEffect;
            AnimData dieCopy = dieAnim;
            FrameActor dieEffectCopy = dieEffect;
            dieEffect.frameData = dieCopy;
            this.monsterDieEffect.setFrame(0);
            this.monsterHurtEffect = null;
            AnimData hurtAnim;
            (hurtAnim = new AnimData()).load("/sys/enemyhurtani.ani");
            hurtAnim.setResourcePath("/sys/");
            if (GameMIDlet.instance.cutSpLibImg) {
                hurtAnim.play();
            }

            this.monsterHurtEffect = new FrameActor();
            FrameActor hurtEffect = this.monsterHurtEffect;
            AnimData hurtCopy = hurtAnim;
            FrameActor hurtEffectCopy = hurtEffect;
            hurtEffect.frameData = hurtCopy;
            this.monsterHurtEffect.setFrame(0);
            this.graveImage = null;
            this.graveImage = GameUtils.loadImage("/sys/grave.png");

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e1) {
            }

            this.progress = 100;
            return true;
        } catch (Exception e2) {
            // Any failure during loading reports false instead of throwing to the caller.
            Exception e3 = e2;
            e2.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds itemList from the loaded item rows, keeping those whose id is flagged 1 in
     * GameData.battleItems (indexed by id minus one), and resets itemCursor to 0. The Vector holds
     * references, so the rows stay shared with GameData._itemsData. Called at load and at the end
     * of every round.
     */
    private void buildItemList() {
        try {
            GameData.loadItems();
            Vector vector = new Vector();

            for (int i = 0; GameData._itemsData != null && i < GameData._itemsData.length; ++i) {
                if (GameData.battleItems[GameData._itemsData[i][0] - 1] == 1) {
                    vector.addElement(GameData._itemsData[i]);
                }
            }

            if (vector.size() > 0) {
                this.itemList = new short[vector.size()][];
                vector.copyInto(this.itemList);
            } else {
                this.itemList = null;
            }

            if (this.itemList == null) {
                this.itemCursor = 0;
                return;
            }

            this.itemCursor = 0;
            if (this.itemCursor <= this.itemList.length - 1) {
                return;
            }

            this.itemCursor = (byte) (this.itemList.length - 1);
        } catch (Exception e1) {
            Exception e2 = e1;
            e1.printStackTrace();
        }
    }

    /**
     * Releases the battle: clears each member's battle-only fields and stat slots 21 to 33, which
     * hold timed effects, cancels the blink timer, and drops images, tables and actors, including
     * team and fixedEnemyIds, so the next battle must set both again.
     */
    public final void release() {
        this.battleStarted = false;
        // Dropping AnimCache.anims discards the shared monster animations too.
        AnimCache.anims = null;

        for (int i = 0; this.team != null && i < this.team.length; ++i) {
            this.team[i].spriteAnim = null;
            this.team[i].spritePath = null;
            this.team[i].stateC = 0;
            this.team[i].dataBytes = null;
            this.team[i].stateB = 0;
            this.team[i].stateA = 0;
            this.team[i].stats[21] = 0;
            this.team[i].stats[22] = 0;
            this.team[i].stats[23] = 0;
            this.team[i].stats[24] = 0;
            this.team[i].stats[25] = 0;
            this.team[i].stats[31] = 0;
            this.team[i].stats[26] = 0;
            this.team[i].stats[27] = 0;
            this.team[i].stats[28] = 0;
            this.team[i].stats[29] = 0;
            this.team[i].stats[30] = 0;
            this.team[i].stats[32] = 0;
            this.team[i].stats[33] = 0;
        }

        if (this.blinkTimer != null) {
            this.blinkTimer.cancel();
            this.blinkTimer = null;
        }

        BattleScene self = this;
        this.equipIcon = null;
        self.addDelIcon = null;
        self.arrowIcon = null;
        self.skillIcon = null;
        self.numberImage = null;
        System.gc();
        this.monsters = null;
        this.monsterImages = null;
        this.enemyNames = null;
        this.monsterStats = (int[][]) null;
        this.numberImage = null;
        this.skillIcon = null;
        this.menuBg = null;
        this.menuItem = null;
        this.cursor = null;
        this.fingerImage = null;
        this.stageImage = null;
        this.loadingBg = null;
        this.loadingBar = null;
        this.progressDigits = null;
        this.mpIcon = null;
        this.monsterNameList = null;
        this.monsterItems = (byte[][]) null;
        this.itemDrop = (short[][]) null;
        this.monsterImgNames = null;
        this.monsterSkills = (byte[][]) null;
        this.damageFlashPixels = (int[][]) null;
        this.hitOffset = null;
        this.actOffsetX = null;
        this.actOffsetY = null;
        this.endingLines = null;
        this.turnOrder = (short[][]) null;
        this.turnOrderIds = null;
        this.enemyX = null;
        this.enemyY = null;
        this.playerX = null;
        this.playerY = null;
        this.team = null;
        this.itemList = (short[][]) null;
        this.enemyIds = null;
        this.fixedEnemyIds = null;
        this.drawOrder = null;
        this.actSteps = (byte[][]) null;
        this.effectSteps = (byte[][]) null;
        this.headSteps = (byte[][]) null;
        this.damageFlash = null;
        this.effectImage = null;
        this.monsterDieEffect = null;
        this.monsterHurtEffect = null;
        this.graveImage = null;
        this.effectPlayer = null;
        this.panelBg = null;
        this.teamTextCache = null;
        this.attackTextCache = null;
        this.message = null;
        this.messages = null;
        this.endingLines = null;
        System.gc();
    }

    /**
     * Called once per canvas frame. While loadState is 0 it draws the loading screen and hands
     * over to the battle; once the battle has started it advances the action clock, animation
     * clock and bob offset, draws the backdrop, draws the layers in an order that depends on
     * phase, and finally overlays any message and the opening fade.
     */
    public final void paint(Graphics graphics) {
        int i;
        if (this.loadState == 0) {
            // The background is drawn ending at the centre and again mirrored (transform 2 is
            // Sprite.TRANS_MIRROR) starting at the centre, so one image covers twice its width
            // symmetrically.
            graphics.drawImage(this.loadingBg, GameData.stepCounter / 2 - this.loadingBg.getWidth(),
                    (GameData.elapsedTicks - this.loadingBg.getHeight()) / 2, 0);
            graphics.drawRegion(this.loadingBg, 0, 0, this.loadingBg.getWidth(), this.loadingBg.getHeight(), 2, GameData.stepCounter / 2,
                    (GameData.elapsedTicks - this.loadingBg.getHeight()) / 2, 0);
            graphics.drawImage(this.loadingBar, GameData.stepCounter - this.loadingBar.getWidth() >> 1,
                    (GameData.elapsedTicks - this.loadingBar.getHeight()) / 2 + 40, 0);
            // Hand-over to the battle: the loading images are dropped, the battle is marked
            // started and the 24-frame opening fade begins.
            if (this.introReady && this.progressCount >= 100) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                    InterruptedException e2 = e1;
                    e1.printStackTrace();
                }

                this.progress = 0;
                this.progressCount = 0;
                this.loadingBg = null;
                this.loadingBar = null;
                this.progressDigits = null;
                this.loadState = 1;
                this.battleStarted = true;
                this.fading = true;
                this.fadeTicks = 24;
                System.gc();
            }

            // With progress 50 and progressCount 45, one frame raises the count to 55 and the
            // clamp brings it back to 50.
            if (this.progressCount < this.progress) {
                this.progressCount += 10;
                if (this.progressCount > this.progress) {
                    this.progressCount = this.progress;
                }
            }

            if (this.progressDigits != null) {
                // Each character of the percentage is a 13-pixel cell of progressDigits: digits 0
                // to 9 use cells 0 to 9, anything else (the percent sign) the cell at x 130.
                // Anchor 3 centres each cell, and the string is centred across the screen.
                String percent = new StringBuffer().append(String.valueOf(this.progressCount)).append("%").toString();

                for (i = 0; i < percent.length(); ++i) {
                    char charAt;
                    byte digit;
                    if ((digit = (byte) ((charAt = percent.charAt(i)) - 48)) >= 0 && digit <= 9) {
                        graphics.drawRegion(this.progressDigits, digit * 13, 0, 13, 13, 0, (GameData.stepCounter - (percent.length() - 1) * 13 >> 1) + i * 13,
                                (GameData.elapsedTicks - this.loadingBar.getHeight()) / 2 + 30, 3);
                    } else {
                        graphics.drawRegion(this.progressDigits, 130, 0, 13, 13, 0, (GameData.stepCounter - (percent.length() - 1) * 13 >> 1) + i * 13,
                                (GameData.elapsedTicks - this.loadingBar.getHeight()) / 2 + 30, 3);
                    }
                }
            }

            // Each loading frame waits 100 ms before returning.
            try {
                Thread.sleep(100L);
                return;
            } catch (Exception e1) {
                return;
            }
        } else if (!this.battleStarted) {
            return;
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, ((GameCanvas) MainCanvas.instance).getWidth(), ((GameCanvas) MainCanvas.instance).getHeight());
            // Every second canvas frame the action clock ticks: after 30 ticks the action ends,
            // turnCounter moves to the next turnOrder entry and nextTurn starts it. A team
            // action's clock stays still while deathFxActive is set, so the death blink finishes
            // before the turn moves on.
            if (MainCanvas.instance.frameCounter % 2 == 0) {
                BattleScene self = this;
                if (this.actionPending) {
                    if (self.actionMode == STATE_TEAM_ACTION) {
                        if (self.actionFrame >= 30) {
                            self.actionPending = false;
                            pauseBriefly();
                            self.actionFrame = 0;
                            ++self.turnCounter;
                            self.nextTurn();
                        } else if (!self.deathFxActive) {
                            ++self.actionFrame;
                        }
                    } else if (self.actionMode == STATE_MONSTER_ACTION) {
                        if (self.actionFrame >= 30) {
                            self.actionPending = false;
                            BattleScene other = self;
                            pauseBriefly();
                            self.actionFrame = 0;
                            ++self.turnCounter;
                            self.nextTurn();
                        } else {
                            ++self.actionFrame;
                        }
                    }
                }
            }

            if (MainCanvas.instance.frameCounter % 2 == 0) {
                BattleScene self = this;
                // frameCounter wraps at 127 to stay within a byte.
                ++this.frameCounter;
                if (self.frameCounter >= 127) {
                    self.frameCounter = 0;
                }
            }

            if (MainCanvas.instance.frameCounter % 3 == 0) {
                BattleScene self = this;
                if (this.shakeOffset == 0) {
                    self.shakeOffset = 3;
                } else {
                    self.shakeOffset = 0;
                }
            }

            Graphics graphics1 = graphics;
            BattleScene self = this;
            // Anchor 20 is top-left, so the stage image is centred by its own size.
            if (this.stageImage != null) {
                graphics1.drawImage(self.stageImage,
                        GameData.stepCounter - self.stageImage.getWidth() >> 1,
                        GameData.elapsedTicks - self.stageImage.getHeight() >> 1, 20);
            }

            // Draw order per phase decides overlap: phases 1 and 2 draw monsters under the team,
            // phase 3 draws the team first so the attacking monster appears on top, and phase 5
            // draws effects underneath both.
            switch (this.phase) {
                case 1:
                    this.drawMonsters(graphics);
                    this.drawCharacters(graphics);
                    this.drawHealBonus(graphics);
                    this.drawMonsterDamage(graphics);
                    this.drawMenus(graphics);
                    break;
                case 2:
                    this.drawMonsters(graphics);
                    this.drawCharacters(graphics);
                    this.drawAttackEffects(graphics);
                    this.drawMenus(graphics);
                    break;
                case 3: {
                    this.drawCharacters(graphics);
                    this.drawMonsters(graphics);
                    Graphics graphics2 = graphics;
                    BattleScene scene = this;
                    // Monster action, driven by actionFrame and skipped once the acting monster's
                    // HP is 0: frame 1 pulls it back 3 pixels, frame 2 applies the attack or skill
                    // once, frames 3 to 7 knock the target back and play its hurt animation, frame
                    // 8 restores positions.
                    if (this.battleStarted && scene.monsterStats[scene.activeMonster][0] > 0) {
                        if (scene.actionFrame == 1) {
                            scene.hitOffset[scene.activeMonster] = -3;
                        } else if (scene.actionKind == 0) {
                            if (scene.actionFrame == 2 && !scene.effectApplied) {
                                // The monster steps 5 pixels forward and switches to animation 1;
                                // monsterStepped makes frame 8 undo both once.
                                if (!scene.monsterStepped) {
                                    scene.monsterStepped = true;
                                }
                                scene.monsters[scene.activeMonster].setAnimationIndex(1);
                                scene.monsters[scene.activeMonster].setFrame(0);
                                scene.monsters[scene.activeMonster].posX += 5;
                                scene.hitOffset[scene.activeMonster] = 5;
                                // Miss test: roll is about 0..100 and the attack misses when it is
                                // at or below the target's sumStatsF(); a value of 15 makes 16 of
                                // the 101 possible rolls miss.
                                int hitChance = scene.team[scene.targetChar].sumStatsF();
                                Random random;
                                (random = new Random()).setSeed(System.currentTimeMillis());
                                int roll;
                                if ((roll = Math.abs(random.nextInt()) / 21474836) <= hitChance) {
                                    scene.attackMissed = true;
                                } else {
                                    scene.attackMissed = false;
                                }

                                if (!scene.attackMissed) {
                                    Random random1;
                                    (random1 = new Random()).setSeed(System.currentTimeMillis());
                                    // bonus is 0..5, since 2147483647 / 429496729 is 5. Damage is
                                    // the monster's attack (slot 4) plus its attack bonus (slot
                                    // 14) minus the target's sumStatsC(), plus bonus, at least 1:
                                    // 30 + 0 - 20 + 3 gives 13.
                                    int bonus = Math.abs(random1.nextInt()) / 429496729;
                                    int damage;
                                    if ((damage = scene.monsterStats[scene.activeMonster][4] + scene.monsterStats[scene.activeMonster][14] - scene.team[scene.targetChar]
                                            .sumStatsC() + bonus) <= 0) {
                                        damage = 1;
                                    }

                                    scene.team[scene.targetChar].stats[3] -= damage;
                                    if (scene.team[scene.targetChar].stats[3] < 0) {
                                        scene.team[scene.targetChar].stats[3] = 0;
                                    }

                                    // Members with either of the two special labels switch to
                                    // sequence 3 when hit; others to their last sequence.
                                    if (!scene.team[scene.targetChar].label.equals("\u5996\u517d")
                                            && !scene.team[scene.targetChar].label.equals("\u7075\u517d")) {
                                        scene.team[scene.targetChar].spriteAnim.setSequence(scene.team[scene.targetChar].spriteAnim.getSequenceCount() - 1);
                                    } else {
                                        scene.team[scene.targetChar].spriteAnim.setSequence(3);
                                    }
                                }

                                scene.effectApplied = true;
                            } else if (scene.actionFrame >= 3 && scene.actionFrame <= 7) {
                                if (!scene.attackMissed) {
                                    scene.actOffsetX[scene.targetChar] = -6;
                                    if (!scene.team[scene.targetChar].label.equals("\u5996\u517d") && !scene.team[scene.targetChar].label.equals("\u7075\u517d")) {
                                        // Advances the hurt animation one frame per tick; the else
                                        // branch pins frameIndex to the last frame of the last
                                        // sequence.
                                        if (scene.team[scene.targetChar].spriteAnim.frameIndex <= scene.team[scene.targetChar].spriteAnim
                                                .getFrameCount(scene.team[scene.targetChar].spriteAnim.getSequenceCount() - 1) - 1) {
                                            scene.team[scene.targetChar].spriteAnim.nextFrame();
                                        } else {
                                            scene.team[scene.targetChar].spriteAnim.frameIndex = (short) (scene.team[scene.targetChar].spriteAnim
                                                    .getFrameCount(scene.team[scene.targetChar].spriteAnim.getSequenceCount() - 1) - 1);
                                        }
                                    } else {
                                        scene.team[scene.targetChar].spriteAnim.setSequence(1);
                                        scene.team[scene.targetChar].spriteAnim.nextFrame();
                                    }
                                }
                            } else if (scene.actionFrame == 8) {
                                // The step forward from frame 2 is undone here, then the jolt and
                                // knockback are cleared.
                                if (scene.monsterStepped) {
                                    scene.monsterStepped = false;
                                    scene.monsters[scene.activeMonster].setAnimationIndex(0);
                                    scene.monsters[scene.activeMonster].setFrame(0);
                                    scene.monsters[scene.activeMonster].posX -= 5;
                                }

                                scene.hitOffset[scene.activeMonster] = 0;
                                scene.actOffsetX[scene.targetChar] = 0;
                                scene.actOffsetY[scene.targetChar] = 0;
                            }

                            // The effect runs from the monster to the target and is only drawn for
                            // hits.
                            if (!scene.attackMissed) {
                                scene.drawEffect(graphics2, scene.enemyX[scene.activeMonster], scene.enemyY[scene.activeMonster], scene.playerX[scene.targetChar],
                                        scene.playerY[scene.targetChar]);
                            }
                        } else if (scene.actionKind == 1) {
                            // A skill only takes effect when the monster still has the MP the
                            // skill costs (role_skillMps, indexed by id minus one); otherwise
                            // skillCast stays false and neither knockback nor effect is shown.
                            if (scene.actionFrame == 2 && !scene.effectApplied) {
                                scene.hitOffset[scene.activeMonster] = 5;
                                if (scene.monsterStats[scene.activeMonster][2] >= GameData.role_skillMps[scene.skillId - 1]) {
                                    scene.skillCast = true;
                                    scene.applySkillEffect((int) scene.skillId);
                                }

                                scene.effectApplied = true;
                                scene.team[scene.targetChar].spriteAnim.setSequence(scene.team[scene.targetChar].spriteAnim.getSequenceCount() - 1);
                            } else if (scene.actionFrame >= 3 && scene.actionFrame <= 7) {
                                if (scene.skillCast) {
                                    scene.actOffsetX[scene.targetChar] = -6;
                                    if (!scene.team[scene.targetChar].label.equals("\u5996\u517d")
                                            && !scene.team[scene.targetChar].label.equals("\u7075\u517d")) {
                                        if (scene.team[scene.targetChar].spriteAnim.frameIndex <= scene.team[scene.targetChar].spriteAnim
                                                .getFrameCount(scene.team[scene.targetChar].spriteAnim.getSequenceCount() - 1) - 1) {
                                            scene.team[scene.targetChar].spriteAnim.nextFrame();
                                        } else {
                                            scene.team[scene.targetChar].spriteAnim.frameIndex = (short) (scene.team[scene.targetChar].spriteAnim
                                                    .getFrameCount(scene.team[scene.targetChar].spriteAnim.getSequenceCount() - 1) - 1);
                                        }
                                    } else {
                                        scene.team[scene.targetChar].spriteAnim.setSequence(1);
                                        scene.team[scene.targetChar].spriteAnim.nextFrame();
                                    }
                                }
                            } else if (scene.actionFrame == 8) {
                                scene.hitOffset[scene.activeMonster] = 0;
                                scene.actOffsetX[scene.targetChar] = 0;
                                scene.actOffsetY[scene.targetChar] = 0;
                            }

                            if (scene.skillCast) {
                                scene.drawEffect(graphics2, scene.enemyX[scene.activeMonster], scene.enemyY[scene.activeMonster], scene.playerX[scene.targetChar],
                                        scene.playerY[scene.targetChar]);
                            }
                        }

                        // For ticks 1 to 6 of a monster skill the title bar shows the skill's
                        // name.
                        if (scene.actionKind == 1 && scene.actionFrame >= 1 && scene.actionFrame <= 6) {
                            drawTitleBar(graphics2);
                            graphics2.setColor(0);
                            graphics2.drawString(GameData.role_skillNames[scene.skillId - 1], GameData.stepCounter / 2, 3, 17);
                        }

                        // Mode 2 draws the numbers for a monster action: monster HP and MP gains,
                        // and team losses, gains or miss.
                        scene.drawDamageNumbers(graphics2, 2);
                    }

                    this.drawMenus(graphics);
                    break;
                }
                case 4:
                    this.drawCharacters(graphics);
                    this.drawAttackEffects(graphics);
                    this.drawMenus(graphics);
                    break;
                case 5:
                    this.drawAttackEffects(graphics);
                    this.drawCharacters(graphics);
                    this.drawMonsters(graphics);
                    this.drawMenus(graphics);
                    break;
                default:
                    break;
            }

            Graphics graphics2 = graphics;
            BattleScene scene = this;
            // A queued message replaces the title bar until messageTimer reaches zero.
            if (this.battleStarted && scene.messageShown && scene.message != null) {
                drawTitleBar(graphics2);
                graphics2.setColor(0);
                graphics2.drawString(scene.message, GameData.stepCounter / 2, 3, 17);
                --scene.messageTimer;
                if (scene.messageTimer <= 0) {
                    scene.messageShown = false;
                    scene.message = null;
                }
            }

            // Ten black stripes start 32 pixels apart and are fadeTicks wide, shrinking one pixel
            // per frame from 24, so the battle shows through widening gaps; the stripe height is a
            // fixed 240.
            if (this.fading) {
                graphics.setColor(0);

                for (i = 0; i < 10; ++i) {
                    graphics.fillRect(i << 5, 0, this.fadeTicks, 240);
                }

                --this.fadeTicks;
                if (this.fadeTicks == 0) {
                    this.fading = false;
                    this.fadeTicks = 24;
                }
            }
        }
    }

    /**
     * Rounded bar across the top, one font height plus 6 tall, on which notices and names are
     * drawn centred at y 3.
     */
    private static void drawTitleBar(Graphics graphics) {
        graphics.setColor(13225382);
        graphics.fillRoundRect(0, 0, GameData.stepCounter, GameUtils.font.getHeight() + 6, 4, 4);
        graphics.setColor(0);
        graphics.drawRoundRect(0, 0, GameData.stepCounter, GameUtils.font.getHeight() + 6, 4, 4);
    }

    /**
     * Builds a 152-pixel panel centred horizontally from a 76-pixel-wide piece of panelBg and its
     * mirror: a 40-pixel top cap at y 40, four 30-pixel middle rows at y 80, 110, 140 and 170, and
     * the same cap rotated 180 degrees as the bottom at y 200, ending at y 240.
     */
    private void drawMenuFrame(Graphics graphics) {
        if (panelBg == null) return;
        short left = (short) (GameData.stepCounter / 2 - 76);

        graphics.drawRegion(panelBg, 0, 0, 76, 40,
                Sprite.TRANS_MIRROR, left, 40, 20);
        graphics.drawRegion(panelBg, 0, 0, 76, 40,
                Sprite.TRANS_NONE, 76 + left, 40, 20);

        for (int i = 0; i < 4; ++i) {
            graphics.drawRegion(panelBg, 0, 42, 76, 30,
                    Sprite.TRANS_MIRROR, left, 40 + i * 30 + 40, 20);
            graphics.drawRegion(panelBg, 0, 42, 76, 30,
                    Sprite.TRANS_NONE, 76 + left, 40 + i * 30 + 40, 20);
        }

        graphics.drawRegion(panelBg, 0, 0, 76, 40,
                Sprite.TRANS_ROT180, left, 200, 20);
        graphics.drawRegion(panelBg, 0, 0, 76, 40,
                Sprite.TRANS_MIRROR_ROT180, 76 + left, 200, 20);
    }

    /**
     * Waits 200 ms only when the moreSleep setting is on; otherwise returns at once.
     */
    private static void pauseBriefly() {
        if (GameMIDlet.instance.moreSleep) {
            try {
                Thread.sleep(200L);
                return;
            } catch (InterruptedException e1) {
                InterruptedException e2 = e1;
                e1.printStackTrace();
                return;
            }
        }
    }

    /**
     * Prepares the active member's chosen action: stateC 0 reads the attack block from the
     * member's role section of team.txt, falling back to attackDefault; 1 reads the chosen skill's
     * block from its own skill file; 2 uses GameData.itemDefaultAni. It then builds effectPlayer
     * and the step tables that the draw methods key to actionFrame.
     */
    private void loadActionData() {
        pauseBriefly();
        Object unused = null;
        int unusedIndex = 0;
        String actionText = null;
        if (this.team[this.activeChar].stateC == 0) {
            if (this.teamTextCache == null) {
                this.teamTextCache = GameUtils.readResourceText("/txt/team.txt");
            }

            String roleBlock;
            if ((actionText = GameUtils.between(roleBlock = GameUtils.between(this.teamTextCache,
                    new StringBuffer().append("role").append(this.team[this.activeChar].roleId).append(":").toString(),
                    new StringBuffer().append("role").append(this.team[this.activeChar].roleId).append("end").toString()), "attack:", "attackEnd")) == null) {
                actionText = GameUtils.between(this.teamTextCache, "attackDefault:", "attackDefaultEnd");
            }
        } else if (this.team[this.activeChar].stateC == 1) {
            // stateB indexes battleSkillIds, and the skill id minus one indexes role_skillFileIds
            // to name both file and block: file id 7 reads /txt/skill7.txt between skill7: and
            // skill7End.
            byte skill = this.team[this.activeChar].battleSkillIds[this.team[this.activeChar].stateB];
            String skillBlock;
            actionText = GameUtils.between(skillBlock = GameUtils.readResourceText(new StringBuffer()
                    .append("/txt/skill").append(GameData.role_skillFileIds[skill - 1]).append(".txt").toString()),
                    new StringBuffer().append("skill").append(GameData.role_skillFileIds[skill - 1]).append(":").toString(),
                    new StringBuffer().append("skill").append(GameData.role_skillFileIds[skill - 1]).append("End").toString());
        } else if (this.team[this.activeChar].stateC == 2) {
            actionText = GameData.itemDefaultAni;
        }

        int aniFlag = 0;
        AnimData anim = null;
        // actEffect gives the effect file first and, for .ani files, its resource folder second;
        // actEffectWidth and actEffectHeight size the cells of an image sheet.
        String[] effectParts = GameUtils.getStrings(actionText, "actEffect");
        int effectWidth = GameUtils.getInt(actionText, "actEffectWidth");
        int effectHeight = GameUtils.getInt(actionText, "actEffectHeight");
        if (effectParts != null) {
            if (!effectParts[0].toLowerCase().endsWith(".png")
                    && !effectParts[0].toLowerCase().endsWith(".ps")) {
                // An .ani effect loads an animation, mirrored for skills whose
                // role_skillDirections entry is 1. An effect of any other kind leaves aniFlag 0
                // and effectImage as it was.
                if (effectParts[0].toLowerCase().endsWith(".ani")) {
                    aniFlag = 1;
                    (anim = new AnimData()).load(effectParts[0]);
                    anim.setResourcePath(effectParts[1]);
                    if (this.team[this.activeChar].stateC == 1) {
                        byte skill = this.team[this.activeChar].battleSkillIds[this.team[this.activeChar].stateB];
                        if (GameData.role_skillDirections[skill - 1] == 1) {
                            anim.mirrored = true;
                        } else {
                            anim.mirrored = false;
                        }
                    }

                    if (GameMIDlet.instance.cutSpLibImg) {
                        anim.play();
                    }
                }
            } else {
                aniFlag = 0;
                this.effectImage = GameUtils.loadImage(effectParts[0]);
            }
        }

        // effectPlayer is rebuilt for every action, from the animation or from effectImage cut
        // into cells.
        if (aniFlag != 0) {
            this.effectPlayer = new AnimSprite(anim);
        } else {
            this.effectPlayer = new AnimSprite(this.effectImage, effectWidth, effectHeight);
        }

        if (actionText != null) {
            if (this.team[this.activeChar].stateC == 1) {
                this.actSteps = GameUtils.extractByteRows(actionText, "actStep:", "actStepEnd", "=");
                this.effectSteps = GameUtils.extractByteRows(actionText, "effectStep:", "effectStepEnd", "=");
                this.headSteps = GameUtils.extractByteRows(actionText, "headNum:", "headNumEnd", "=");
                this.damageFlash = GameUtils.getBytes(actionText, "damageFlash");
                // A skill without its own actStep table borrows the one in /txt/skill.txt, keeping
                // the tables it did read.
                if (this.actSteps == null) {
                    this.actSteps = GameUtils.extractByteRows(GameUtils.readResourceText("/txt/skill.txt"), "actStep:", "actStepEnd", "=");
                    return;
                }
            } else {
                this.actSteps = GameUtils.extractByteRows(actionText, "actStep:", "actStepEnd", "=");
                this.effectSteps = GameUtils.extractByteRows(actionText, "effectStep:", "effectStepEnd", "=");
                this.headSteps = GameUtils.extractByteRows(actionText, "headNum:", "headNumEnd", "=");
                this.damageFlash = GameUtils.getBytes(actionText, "damageFlash");
            }
        }
    }

    /**
     * Advances the battle by one turnOrder entry. Defeat is checked first, then victory; otherwise
     * HP and MP are snapshotted and the entry's action is started, the entry is skipped by
     * recursing with turnCounter + 1, or, when every entry has acted, the round ends. Callers
     * raise turnCounter before calling, except at round start where it is 0.
     */
    public final void nextTurn() {
        ScreenRegions.setMode(0);
        MainCanvas.instance.battle.inputLocked = false;
        MainCanvas.instance.battle.ready = true;
        MainCanvas.instance.battle.inputLocked = false;
        this.turnPhase = 0;
        this.cursorRow = 0;
        int total = 0;

        // Negative HP is clamped before summing, so one member at -5 and another at 5 total 5, not
        // a false 0.
        for (int i1 = 0; i1 < this.team.length; ++i1) {
            if (this.team[i1].stats[3] < 0) {
                this.team[i1].stats[3] = 0;
            }

            total += this.team[i1].stats[3];
        }

        // Every member at 0 HP means defeat: defeat music plays once and GameData.gameOver is set.
        if (total <= 0) {
            BattleScene nextScene = MainCanvas.instance.battle.scene;
            if (GameMIDlet.instance.musicEnabled) {
                MainCanvas.instance.battle.stopMusic();
                if (GameData.defeatMusic != null && !GameData.defeatMusic.equals("")) {
                    if (MainCanvas.instance.battle.musicPlayer == null) {
                        MainCanvas.instance.battle.musicPlayer = new MusicPlayer();
                    }

                    MainCanvas.instance.battle.musicPlayer.load(GameData.defeatMusic);
                    GameData.music = GameData.defeatMusic;
                    GameData.musicLoop = false;
                    MainCanvas.instance.battle.musicPlayer.playOnce(1);
                    MainCanvas.instance.battle.musicPlayer.setVolume(GameData.defeatVolume);
                    MainCanvas.instance.battle.musicPlayer.play();
                }
            }

            GameData.gameOver = true;
            // With pendingText set, defeat shows scene line set 1 in phase 5, and the ending stage
            // starts only after that text has scrolled off in drawMenus.
            if (MainCanvas.instance.battle.pendingText != null) {
                MainCanvas.instance.battle.startTextScroll();
                nextScene.phase = 5;
                nextScene.endingScroll = 0;
                nextScene.endingLines = MainCanvas.instance.battle.sceneLines[1];
                MainCanvas.instance.battle.sceneLines = null;
                return;
            }

            // Without pending text the battle is released, saved state restored and the controller
            // moved straight to stage 3 with the end4Story text and a flower animation starting at
            // the bottom centre.
            MainCanvas.instance.battle.releaseResources();
            GameData.restoreAll();
            MainCanvas.instance.battle.stage = 3;
            String storyText;
            String endingBlock = GameUtils.between(storyText = GameUtils.readResourceText("/txt/story.txt"), "end4Story:", "end4StoryEnd");
            MainCanvas.instance.battle.endingText = GameUtils.splitAndWrap(endingBlock, "\r\n", GameData.stepCounter - 10);
            AnimData flowerAnim;
            (flowerAnim = new AnimData()).load("/sys/endingFlower.ani");
            flowerAnim.setResourcePath("/sys/");
            if (GameMIDlet.instance.cutSpLibImg) {
                flowerAnim.play();
            }

            MainCanvas.instance.battle.endingFlower = new FrameActor();
            FrameActor flowerActor = MainCanvas.instance.battle.endingFlower;
            AnimData flowerCopy = flowerAnim;
            FrameActor flowerActorCopy = flowerActor;
            flowerActor.frameData = flowerCopy;
            MainCanvas.instance.battle.endingFlower.posX = (short) (GameData.stepCounter / 2);
            MainCanvas.instance.battle.endingFlower.posY = GameData.elapsedTicks;
            System.gc();
            return;
        }

        int monstersLeft = 0;

        int i2;
        // Dead monsters lose their actor so drawMonsters stops drawing them; their stat rows stay
        // so indexes by slot remain valid.
        for (i2 = 0; i2 < this.monsterStats.length; ++i2) {
            if (this.monsterStats[i2][0] <= 0) {
                this.monsters[i2] = null;
            }

            monstersLeft += this.monsterStats[i2][0];
        }

        // Every monster at 0 HP means victory: victory music plays once.
        if (monstersLeft <= 0) {
            BattleScene self = this;
            if (GameMIDlet.instance.musicEnabled) {
                MainCanvas.instance.battle.stopMusic();
                if (GameData.victoryMusic != null && !GameData.victoryMusic.equals("")) {
                    if (MainCanvas.instance.battle.musicPlayer == null) {
                        MainCanvas.instance.battle.musicPlayer = new MusicPlayer();
                    }

                    MainCanvas.instance.battle.musicPlayer.load(GameData.victoryMusic);
                    GameData.music = GameData.victoryMusic;
                    GameData.musicLoop = false;
                    MainCanvas.instance.battle.musicPlayer.playOnce(1);
                    MainCanvas.instance.battle.musicPlayer.setVolume(GameData.victoryVolume);
                    MainCanvas.instance.battle.musicPlayer.play();
                }
            }

            // With pendingText set, victory shows scene line set 0 in phase 4 and no rewards are
            // granted here.
            if (MainCanvas.instance.battle.pendingText != null) {
                MainCanvas.instance.battle.startTextScroll();
                self.messageIndex = 0;
                self.phase = 4;
                self.messages = MainCanvas.instance.battle.sceneLines[0];
                MainCanvas.instance.battle.sceneLines = null;
                return;
            }

            Vector vector = new Vector();
            int expTotal = 0;
            int goldTotal = 0;

            // Experience and gold are summed over every enemy in the battle, slots 9 and 10.
            for (int i4 = 0; self.monsterStats != null && i4 < self.monsterStats.length; ++i4) {
                expTotal += self.monsterStats[i4][9];
                goldTotal += self.monsterStats[i4][10];
            }

            vector.addElement(new String("\u6218\u6597\u80dc\u5229"));
            int bonusGold = 0;
            System.out.println(new StringBuffer().append("\u521d\u59cb\u7ecf\u9a8c\u503c ").append(expTotal).toString());
            GameData.loadItems();
            String levelText = GameUtils.readResourceText("/txt/levelup.txt");

            for (int i5 = 0; i5 < self.team.length; ++i5) {
                Object unusedRecord = null;
                // Only living members whose label is neither of the two special labels earn
                // experience and can level.
                if (self.team[i5].stats[3] > 0 && !self.team[i5].label.equals("\u7075\u517d") && !self.team[i5].label.equals("\u5996\u517d")) {
                    int doubleExp = 0;

                    for (int i7 = 0; self.team[i5].equipIds != null && i7 < self.team[i5].equipIds.length; ++i7) {
                        if (self.team[i5].equipIds[i7] != 0) {
                            // role_equipValues rows are {effect kind, amount}, indexed by
                            // equipment id minus one. Kind 7 restores amount percent of max HP and
                            // kind 8 the same for MP: 20 percent of 200 restores 40, capped at the
                            // max. Kind 9 adds (amount - 1) extra copies of the experience, so 2
                            // doubles it. Kind 10 sets a gold bonus of (amount - 1) times the
                            // total, taken from the first such item only.
                            short effectKind = GameData.role_equipValues[self.team[i5].equipIds[i7] - 1][0];
                            short effectAmount = GameData.role_equipValues[self.team[i5].equipIds[i7] - 1][1];
                            System.out.println(new StringBuffer().append("effectAmount == ").append(effectAmount).toString());
                            switch (effectKind) {
                                case 7:
                                    self.team[i5].stats[3] += self.team[i5].stats[4] * effectAmount / 100;
                                    if (self.team[i5].stats[3] > self.team[i5].stats[4]) {
                                        self.team[i5].stats[3] = self.team[i5].stats[4];
                                    }
                                    break;
                                case 8:
                                    self.team[i5].stats[5] += self.team[i5].stats[6] * effectAmount / 100;
                                    if (self.team[i5].stats[5] > self.team[i5].stats[6]) {
                                        self.team[i5].stats[5] = self.team[i5].stats[6];
                                    }
                                    break;
                                case 9:
                                    doubleExp += effectAmount - 1;
                                    if (self.team[i5].stats[1] < self.team[i5].stats[2]) {
                                        self.team[i5].stats[1] += expTotal * (effectAmount - 1);
                                    }
                                    break;
                                case 10:
                                    if (bonusGold <= 0) {
                                        bonusGold = goldTotal * (effectAmount - 1);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // Experience is only added while the member is below its threshold.
                    if (self.team[i5].stats[1] < self.team[i5].stats[2]) {
                        self.team[i5].stats[1] += expTotal;
                    }

                    // The report shows the experience times (doubleExp + 1), matching what kind 9
                    // items added.
                    vector.addElement(new String(new StringBuffer().append(self.team[i5].label).append("\u83b7\u5f97\u7ecf\u9a8c\u503c")
                            .append(expTotal * (doubleExp + 1)).toString()));
                    String roleLevelBlock;
                    // levelup.txt has one section per roleId holding levelSkill, enemySkill and
                    // status blocks.
                    String levelSkill = GameUtils.between(roleLevelBlock = GameUtils.between(levelText, new StringBuffer().append("role")
                                    .append(self.team[i5].roleId).append(":").toString(),
                            new StringBuffer().append("role").append(self.team[i5].roleId).append("End").toString()), "levelSkill:", "levelSkillEnd");
                    String enemySkill = GameUtils.between(roleLevelBlock, "enemySkill:", "enemySkillEnd");
                    String statusBlock = GameUtils.between(roleLevelBlock, "status:", "statusEnd");

                    // enemySkill maps enemy ids to skill ids: having fought an enemy with a
                    // positive entry teaches that skill once, if the member does not already know
                    // it.
                    for (int i7 = 0; self.enemyIds != null && i7 < self.enemyIds.length; ++i7) {
                        int learned;
                        if ((learned = GameUtils.getInt(enemySkill, String.valueOf(self.enemyIds[i7]))) > 0
                                && !GameUtils.containsByte(self.team[i5].skillIds, learned)) {
                            self.team[i5].skillIds = GameUtils.appendByte(self.team[i5].skillIds, learned);
                            GameData.appendSkill(self.team[i5], GameData.createSkill(learned));
                            vector.addElement(new String(new StringBuffer().append(self.team[i5].label).append("\u4e60\u5f97")
                                    .append(GameData.role_skillNames[learned - 1]).toString()));
                        }
                    }

                    // Each pass raises the level by one and the threshold by (2 * (new level + 1))
                    // squared: reaching level 3 adds 8 * 8 = 64. The same status gains apply every
                    // level, HP and MP refill to the new maxima, and at most one level skill is
                    // learned per level, so one big victory can level several times.
                    while (self.team[i5].stats[1] >= self.team[i5].stats[2]) {
                        int hpGain = GameUtils.getInt(statusBlock, "hp");
                        int mpGain = GameUtils.getInt(statusBlock, "mp");
                        int attackGain = GameUtils.getInt(statusBlock, "attack");
                        int magicGain = GameUtils.getInt(statusBlock, "magic");
                        int defGain = GameUtils.getInt(statusBlock, "def");
                        int magicDefGain = GameUtils.getInt(statusBlock, "magicdef");
                        int speedGain = GameUtils.getInt(statusBlock, "speed");
                        ++self.team[i5].stats[0];
                        self.team[i5].stats[2] += (self.team[i5].stats[0] + 1 << 1) * (self.team[i5].stats[0] + 1 << 1);
                        self.team[i5].stats[4] += hpGain;
                        self.team[i5].stats[3] = self.team[i5].stats[4];
                        self.team[i5].stats[6] += mpGain;
                        self.team[i5].stats[5] = self.team[i5].stats[6];
                        self.team[i5].stats[7] += attackGain;
                        self.team[i5].stats[8] += magicGain;
                        self.team[i5].stats[9] += defGain;
                        self.team[i5].stats[10] += magicDefGain;
                        self.team[i5].stats[11] += speedGain;
                        vector.addElement(new String(new StringBuffer().append(self.team[i5].label).append("\u5347\u7ea7\u5230")
                                .append(self.team[i5].stats[0]).append("\u7ea7").toString()));
                        vector.addElement(new String(new StringBuffer().append("\u751f\u547d\u589e\u52a0").append(hpGain).toString()));
                        vector.addElement(new String(new StringBuffer().append("\u9b54\u6cd5\u503c\u589e\u52a0").append(mpGain).toString()));
                        vector.addElement(new String(new StringBuffer().append("\u666e\u653b\u589e\u52a0").append(attackGain).toString()));
                        vector.addElement(new String(new StringBuffer().append("\u9b54\u653b\u589e\u52a0").append(magicGain).toString()));
                        vector.addElement(new String(new StringBuffer().append("\u666e\u9632\u589e\u52a0").append(defGain).toString()));
                        vector.addElement(new String(new StringBuffer().append("\u9b54\u9632\u589e\u52a0").append(magicDefGain).toString()));
                        vector.addElement(new String(new StringBuffer().append("\u901f\u5ea6\u589e\u52a0").append(speedGain).toString()));
                        String learnedSkill;
                        if ((learnedSkill = skillTextForLevel(levelSkill, self.team[i5])) != null) {
                            vector.addElement(learnedSkill);
                        }
                    }
                }
            }

            // Updated team stats are saved before gold and drops are handed out.
            GameData.saveRoleRecords(self.team);
            int gold = goldTotal + bonusGold;
            vector.addElement(new String(new StringBuffer().append("\u83b7\u5f97\u91d1\u5e01").append(gold).toString()));
            GameData._money += gold;
            Random random;
            (random = new Random()).setSeed(System.currentTimeMillis());

            for (int i6 = 0; self.monsterItems != null && i6 < self.monsterItems.length; ++i6) {
                for (int i7 = 0; self.monsterItems[i6] != null && i7 < self.monsterItems[i6].length; ++i7) {
                    boolean dropOk = true;
                    if (self.itemDrop[i6] != null && i7 < self.itemDrop[i6].length) {
                        // Each drop chance is multiplied by 4 and compared with a roll of about
                        // 0..100: itemrnd 10 gives a threshold of 40, so rolls 0 to 40 drop the
                        // item. Items without a matching chance entry always drop.
                        int threshold = self.itemDrop[i6][i7] << 2;
                        int roll;
                        if ((roll = Math.abs(random.nextInt()) / 21474836) <= threshold) {
                            dropOk = true;
                        } else {
                            dropOk = false;
                        }
                    }

                    // Ids beyond itemNames are skipped. A repeated drop adds no second message,
                    // but each drop still adds the item.
                    if (dropOk && self.monsterItems[i6][i7] <= GameData.itemNames.length) {
                        boolean already = false;

                        for (int i10 = 0; i10 < vector.size(); ++i10) {
                            if (((String) vector.elementAt(i10))
                                    .equals(new StringBuffer().append("\u83b7\u5f97").append(GameData.itemNames[self.monsterItems[i6][i7] - 1]).toString())) {
                                already = true;
                            }
                        }

                        if (!already) {
                            vector.addElement(new String(new StringBuffer().append("\u83b7\u5f97")
                                    .append(GameData.itemNames[self.monsterItems[i6][i7] - 1]).toString()));
                        }

                        GameData.addItem(self.monsterItems[i6][i7], 1);
                    }
                }
            }

            if (vector.size() > 0) {
                self.messages = new String[vector.size()];
                vector.copyInto(self.messages);
            }

            // Phase 4 shows the report from its first line.
            self.messageIndex = 0;
            self.phase = 4;
            return;
        }

        // Per-action flags start clear for the next entry.
        this.effectApplied = false;
        this.deathEffectStarted = false;
        this.deathFxActive = false;
        this.skillCast = false;
        this.damageFlashPixels = null;
        this.attackMissed = false;

        // HP and MP of every monster and member are snapshotted here, so the numbers drawn during
        // the action are the change since this point.
        for (i2 = 0; i2 < this.monsterStats.length; ++i2) {
            this.monsterStats[i2][11] = this.monsterStats[i2][0];
            this.monsterStats[i2][12] = this.monsterStats[i2][2];
        }

        for (i2 = 0; i2 < this.team.length; ++i2) {
            this.team[i2].hpBefore = this.team[i2].stats[3];
            this.team[i2].mpBefore = this.team[i2].stats[5];
        }

        if (this.turnCounter < this.turnOrder.length) {
            this.actionFrame = 0;
            // Codes below 10 are team members, the rest monsters.
            if (this.turnOrder[this.turnCounter][0] < 10) {
                this.activeChar = (byte) this.turnOrder[this.turnCounter][0];
                if (this.team[this.activeChar].stats[3] > 0) {
                    // stats[33] is a pause counter: while above 0 the member's turn is skipped and
                    // the counter drops by one.
                    if (this.team[this.activeChar].stats[33] <= 0) {
                        // Auto battle overrides the chosen command with a normal attack on monster
                        // slot 0.
                        if (this.autoBattle) {
                            this.team[this.activeChar].stateC = 0;
                            this.team[this.activeChar].dataBytes = new byte[]{10};
                        }

                        // A member with no targets and no stateC 3 falls back to a normal attack
                        // on monster slot 0; stateC 3 skips the turn below.
                        if (this.team[this.activeChar].dataBytes == null && this.team[this.activeChar].stateC != 3) {
                            this.team[this.activeChar].stateC = 0;
                            this.team[this.activeChar].dataBytes = new byte[]{10};
                        }

                        if (this.team[this.activeChar].stateC != 3) {
                            // A normal attack has a single monster target: a multi-target list
                            // collapses to code 10, and a single team target below 10 is raised to
                            // 10.
                            if (this.team[this.activeChar].stateC == 0) {
                                if (this.team[this.activeChar].dataBytes.length > 1) {
                                    this.team[this.activeChar].dataBytes = new byte[]{10};
                                }

                                if (this.team[this.activeChar].dataBytes.length == 1 && this.team[this.activeChar].dataBytes[0] < 10) {
                                    this.team[this.activeChar].dataBytes[0] = 10;
                                }
                            }

                            // A dead single target is moved to a living monster; the loop does not
                            // stop, so the last living monster is chosen. Target 10 dead with
                            // monsters 1 and 2 alive gives 12.
                            if (this.team[this.activeChar].dataBytes.length == 1 && this.team[this.activeChar].dataBytes[0] >= 10
                                    && this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] <= 0) {
                                for (i2 = 0; i2 < this.enemyCount; ++i2) {
                                    if (this.monsterStats[i2][0] > 0) {
                                        this.team[this.activeChar].dataBytes[0] = (byte) (10 + i2);
                                    }
                                }
                            }

                            // Dead monsters are dropped from the target list, keeping the order:
                            // {10, 12} with monster 0 dead becomes {12}.
                            if (this.team[this.activeChar].dataBytes.length >= 1 && this.team[this.activeChar].dataBytes[0] >= 10) {
                                byte[] liveTargets = null;

                                for (i2 = 0; i2 < this.team[this.activeChar].dataBytes.length; ++i2) {
                                    if (this.monsterStats[this.team[this.activeChar].dataBytes[i2] - 10][0] > 0) {
                                        liveTargets = GameUtils.appendByte(liveTargets, this.team[this.activeChar].dataBytes[i2]);
                                    }
                                }

                                this.team[this.activeChar].dataBytes = liveTargets;
                            }

                            if (this.team[this.activeChar].dataBytes[0] >= 10) {
                                // With useEnemyFlash, a white silhouette is built for each target
                                // before the action starts, so drawing it on flash frames costs
                                // only a drawRGB.
                                if (GameMIDlet.instance.useEnemyFlash) {
                                    this.damageFlashPixels = new int[this.team[this.activeChar].dataBytes.length][];

                                    for (i2 = 0; i2 < this.team[this.activeChar].dataBytes.length; ++i2) {
                                        for (int i3 = 0; i3 < i2; ++i3) {
                                            if (this.monsterImgNames[this.team[this.activeChar].dataBytes[i2] - 10].equals(this.monsterImgNames[this.team[this.activeChar].dataBytes[i3] - 10])) {
                                                this.damageFlashPixels[i2] = this.damageFlashPixels[i3];
                                            }
                                        }

                                        if (this.damageFlashPixels[i2] == null) {
                                            Image monsterImage = this.monsterImages[this.team[this.activeChar].dataBytes[i2] - 10];
                                            this.damageFlashPixels[i2] = new int[monsterImage.getWidth() * monsterImage.getHeight()];
                                            monsterImage.getRGB(this.damageFlashPixels[i2], 0, monsterImage.getWidth(), 0, 0, monsterImage.getWidth(), monsterImage.getHeight());

                                            for (int i3 = 0; i3 < this.damageFlashPixels[i2].length; ++i3) {
                                                // Pixels with a non-zero alpha byte become -1,
                                                // opaque white; fully transparent pixels stay as
                                                // they were, giving a white outline of the monster.
                                                if ((this.damageFlashPixels[i2][i3] & -16777216) >> 24 != 0) {
                                                    this.damageFlashPixels[i2][i3] = -1;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Monster targets load the action data, switch to phase 2 and
                                // start the clock through advanceAction.
                                this.loadActionData();
                                this.phase = 2;
                                this.advanceAction();
                                return;
                            }

                            // Team targets (items and support skills) use the same path without
                            // flash pixels.
                            this.damageFlashPixels = null;
                            this.loadActionData();
                            this.phase = 2;
                            this.advanceAction();
                            return;
                        }

                        // stateC 3 takes no action: the entry is skipped.
                        ++this.turnCounter;
                        this.actionFrame = 0;
                        this.nextTurn();
                        return;
                    }

                    if (this.team[this.activeChar].stats[33] > 0) {
                        --this.team[this.activeChar].stats[33];
                    }

                    ++this.turnCounter;
                    this.actionFrame = 0;
                    this.nextTurn();
                    return;
                }

                ++this.turnCounter;
                this.actionFrame = 0;
                this.nextTurn();
                return;
            }

            // Monster turn; monster code minus 10 is its slot.
            this.damageFlashPixels = null;
            this.activeMonster = (byte) (this.turnOrder[this.turnCounter][0] - 10);
            // A dead monster's skip counter is cleared and its turn passed.
            if (this.monsterStats[this.activeMonster][0] <= 0) {
                this.monsterStats[this.activeMonster][20] = 0;
                ++this.turnCounter;
                this.actionFrame = 0;
                this.nextTurn();
                return;
            }

            // A skip counter above 0 costs the monster this turn and drops by one.
            if (this.monsterStats[this.activeMonster][20] > 0) {
                if (this.monsterStats[this.activeMonster][20] > 0) {
                    --this.monsterStats[this.activeMonster][20];
                }

                ++this.turnCounter;
                this.actionFrame = 0;
                this.nextTurn();
                return;
            }

            Random random;
            (random = new Random()).setSeed(System.currentTimeMillis());
            // The target is a random team slot: with 3 members slotSize is 715827882, so a draw of
            // 1000000000 picks member 1. A dead pick is replaced by the first living member.
            int slotSize = Integer.MAX_VALUE / this.team.length;
            this.targetChar = (byte) (Math.abs(random.nextInt()) / slotSize);
            if (this.team[this.targetChar].stats[3] <= 0) {
                for (int i3 = 0; i3 < this.team.length; ++i3) {
                    if (this.team[i3].stats[3] > 0) {
                        this.targetChar = (byte) i3;
                        break;
                    }
                }
            }

            // About 30 percent of turns, rolls 0 to 29, the monster tries its first skill, falling
            // back to a normal attack when it lacks the MP.
            if (this.monsterSkills[this.activeMonster] != null) {
                int roll;
                if ((roll = Math.abs(new Random().nextInt()) / 21474836) < 30) {
                    this.skillId = this.monsterSkills[this.activeMonster][0];
                    if (this.monsterStats[this.activeMonster][2] >= GameData.role_skillMps[this.skillId - 1]) {
                        this.actionKind = 1;
                    } else {
                        this.actionKind = 0;
                    }
                } else {
                    this.actionKind = 0;
                }
            } else {
                this.actionKind = 0;
            }

            BattleScene self = this;
            BattleScene self2 = this;
            pauseBriefly();
            Object unusedSource = null;
            String actText = null;
            int aniFlag = 0;
            AnimData actAnim = null;
            // Normal attacks share one attack block from enemy.txt, cached after the first read;
            // skills read their own file like team skills.
            if (self.actionKind == 0) {
                if (self.attackTextCache == null) {
                    String enemyBlock;
                    actText = GameUtils.between(enemyBlock = GameUtils.readResourceText("/txt/enemy.txt"), "attack:", "attackEnd");
                    self.attackTextCache = actText;
                } else {
                    actText = self.attackTextCache;
                }
            } else if (self.actionKind == 1) {
                String skillBlock;
                actText = GameUtils.between(skillBlock = GameUtils.readResourceText(new StringBuffer().append("/txt/skill").append(GameData.role_skillFileIds[self.skillId - 1]).append(".txt").toString()),
                        new StringBuffer().append("skill").append(GameData.role_skillFileIds[self.skillId - 1]).append(":").toString(),
                        new StringBuffer().append("skill").append(GameData.role_skillFileIds[self.skillId - 1]).append("End").toString());
            }

            String[] actEffects = GameUtils.getStrings(actText, "actEffect");
            int actWidth = GameUtils.getInt(actText, "actEffectWidth");
            int actHeight = GameUtils.getInt(actText, "actEffectHeight");
            if (actEffects != null) {
                if (!actEffects[0].toLowerCase().endsWith(".png") && !actEffects[0].toLowerCase().endsWith(".ps")) {
                    aniFlag = 1;
                    (actAnim = new AnimData()).load(actEffects[0]);
                    actAnim.setResourcePath(actEffects[1]);
                    // Normal attack effects are always mirrored; skill effects only when
                    // role_skillDirections is 2.
                    if (self.actionKind == 0) {
                        actAnim.mirrored = true;
                    } else if (self.actionKind == 1) {
                        if (GameData.role_skillDirections[self.skillId - 1] == 2) {
                            actAnim.mirrored = true;
                        } else {
                            actAnim.mirrored = false;
                        }
                    }

                    if (GameMIDlet.instance.cutSpLibImg) {
                        actAnim.play();
                    }
                } else {
                    aniFlag = 0;
                    self.effectImage = GameUtils.loadImage(actEffects[0]);
                }
            }

            if (aniFlag != 0) {
                self.effectPlayer = new AnimSprite(actAnim);
            } else {
                self.effectPlayer = new AnimSprite(self.effectImage, actWidth, actHeight);
            }

            // Monsters use no actSteps; phase 3 moves them by fixed offsets instead.
            self.effectSteps = GameUtils.extractByteRows(actText, "effectStep:", "effectStepEnd", "=");
            self.headSteps = GameUtils.extractByteRows(actText, "headNum:", "headNumEnd", "=");
            if (GameMIDlet.instance.moreSleep) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e1) {
                    InterruptedException e2 = e1;
                    e1.printStackTrace();
                }
            }

            this.phase = 3;
            BattleScene current = this;
            if (this.monsterStats[current.activeMonster][0] <= 0) {
                current.actionFrame = 0;
                ++current.turnCounter;
                current.nextTurn();
                return;
            }

            // The monster action's clock starts; paint ends it after 30 ticks.
            current.actionFrame = 0;
            current.actionMode = STATE_MONSTER_ACTION;
            current.actionPending = true;
        } else {
            // Round over: the item list and timed effects are refreshed and the auto-battle
            // request is applied.
            this.buildItemList();
            this.updateStatusTimers();
            if (this.autoBattleRequested) {
                this.autoBattle = true;
            } else {
                this.autoBattle = false;
            }

            // Auto battle starts the next round at once by recursing from turnCounter 0, without
            // showing the menu.
            if (this.autoBattle) {
                this.turnCounter = 0;
                this.actionFrame = 0;
                this.nextTurn();
                return;
            }

            // Otherwise the menu opens for the fastest living member.
            this.phase = 1;
            this.turnPhase = 0;
            this.turnCounter = 0;
            this.actionFrame = 0;
            this.turnIndex = 0;
            this.activeChar = this.turnOrderIds[this.turnIndex];
            if (this.team[this.activeChar].stats[3] <= 0) {
                for (i2 = 0; i2 < this.turnOrderIds.length; ++i2) {
                    if (this.team[this.turnOrderIds[i2]].stats[3] > 0) {
                        this.turnIndex = (byte) i2;
                        this.activeChar = this.turnOrderIds[this.turnIndex];
                        break;
                    }
                }
            }

            this.menuIndex = 0;
        }
    }

    /**
     * Runs at the end of each round. For each living monster it counts down the three bonus/turns
     * pairs, clearing a bonus once its counter is already 0, and applies damage over time from
     * slot 21 while slot 22 has turns. For each member it counts down slots 26 to 30, clears the
     * matching bonus slot 21 to 25 once its counter is 0, and applies slot 31 healing while slot
     * 32 has turns.
     */
    private void updateStatusTimers() {
        int i;
        for (i = 0; this.monsterStats != null && i < this.monsterStats.length; ++i) {
            if (this.monsterStats[i][0] > 0) {
                // A bonus outlasts its counter by one round: with slot 15 at 1 the first end of
                // round brings it to 0 and only the next clears slot 14.
                if (this.monsterStats[i][15] > 0) {
                    --this.monsterStats[i][15];
                } else {
                    this.monsterStats[i][14] = 0;
                }

                if (this.monsterStats[i][17] > 0) {
                    --this.monsterStats[i][17];
                } else {
                    this.monsterStats[i][16] = 0;
                }

                if (this.monsterStats[i][19] > 0) {
                    --this.monsterStats[i][19];
                } else {
                    this.monsterStats[i][18] = 0;
                }

                // HP 5 with 8 damage per turn ends at 1, not -3, so damage over time alone never
                // kills; the notice flag makes the menu show the damage.
                if (this.monsterStats[i].length > 22 && this.monsterStats[i][22] > 0) {
                    this.enemyDamageShown = true;
                    this.enemyDisplayTimer = this.pauseFrames;
                    --this.monsterStats[i][22];
                    this.monsterStats[i][0] -= this.monsterStats[i][21];
                    if (this.monsterStats[i][0] <= 0) {
                        this.monsterStats[i][0] = 1;
                    }
                }
            }
        }

        for (i = 0; this.team != null && i < this.team.length; ++i) {
            // Length checks guard actors whose stats array is shorter than the timed-effect slots.
            if (this.team[i].stats.length > 26 && this.team[i].stats[26] > 0) {
                --this.team[i].stats[26];
            }

            if (this.team[i].stats.length > 27 && this.team[i].stats[27] > 0) {
                --this.team[i].stats[27];
            }

            if (this.team[i].stats.length > 28 && this.team[i].stats[28] > 0) {
                --this.team[i].stats[28];
            }

            if (this.team[i].stats.length > 29 && this.team[i].stats[29] > 0) {
                --this.team[i].stats[29];
            }

            if (this.team[i].stats.length > 30 && this.team[i].stats[30] > 0) {
                --this.team[i].stats[30];
            }

            if (this.team[i].stats.length > 32 && this.team[i].stats[32] > 0) {
                this.teamHealShown = true;
                this.teamDisplayTimer = this.pauseFrames;
                // Dead members are not healed, but their counter still runs down; healing is
                // capped at max HP (slot 4).
                if (this.team[i].stats[3] > 0) {
                    this.team[i].stats[3] += this.team[i].stats[31];
                    if (this.team[i].stats[3] > this.team[i].stats[4]) {
                        this.team[i].stats[3] = this.team[i].stats[4];
                    }
                }

                --this.team[i].stats[32];
            }

            if (this.team[i].stats.length > 26 && this.team[i].stats[26] <= 0) {
                this.team[i].stats[21] = 0;
            }

            if (this.team[i].stats.length > 27 && this.team[i].stats[27] <= 0) {
                this.team[i].stats[22] = 0;
            }

            if (this.team[i].stats.length > 28 && this.team[i].stats[28] <= 0) {
                this.team[i].stats[23] = 0;
            }

            if (this.team[i].stats.length > 29 && this.team[i].stats[29] <= 0) {
                this.team[i].stats[24] = 0;
            }

            if (this.team[i].stats.length > 30 && this.team[i].stats[30] <= 0) {
                this.team[i].stats[25] = 0;
            }

            if (this.team[i].stats.length > 32 && this.team[i].stats[32] <= 0) {
                this.team[i].stats[32] = 0;
            }
        }
    }

    /**
     * Starts the chosen team action's clock when the member is alive; a dead member's entry is
     * skipped instead.
     */
    private void advanceAction() {
        if (this.team[this.activeChar].stats[3] > 0) {
            this.actionFrame = 0;
            this.actionMode = STATE_TEAM_ACTION;
            this.actionPending = true;
        } else {
            this.actionFrame = 0;
            ++this.turnCounter;
            this.nextTurn();
        }
    }

    /**
     * Draws the bottom status strip and the phase overlays: in phase 1 the command menu, target
     * finger or skill and item lists by turnPhase; in phase 4 the victory text; in phase 5 the
     * defeat text, whose end also hands over to the ending stage.
     */
    private void drawMenus(Graphics graphics) {
        if (!this.battleStarted) {
            return;
        }
        if (this.phase == 1) {
            BattleScene s1 = this;
            // Menu images and the cursor are loaded on first use and kept until release, unless
            // the back-layer cache setting is on.
            if (!GameMIDlet.instance.useBackLayerCache) {
                if (GameMIDlet.instance.moreSleep) {
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException e1) {
                        InterruptedException e2 = e1;
                        e1.printStackTrace();
                    }
                }

                if (s1.menuBg == null) {
                    s1.menuBg = GameUtils.loadImage("/battle/command_menuBg.png");
                }

                if (s1.menuItem == null) {
                    s1.menuItem = GameUtils.loadImage("/battle/command_menuItem.png");
                }

                if (s1.cursor == null) {
                    AnimData cursorAnim;
                    (cursorAnim = new AnimData()).load("/sys/cursor.ani");
                    s1.progress = 30;
                    cursorAnim.setResourcePath("/sys/");
                    if (GameMIDlet.instance.cutSpLibImg) {
                        cursorAnim.play();
                    }

                    s1.cursor = new FrameActor();
                    FrameActor cursorActor = s1.cursor;
                    AnimData cursorCopy = cursorAnim;
                    FrameActor cursorActorCopy = cursorActor;
                    cursorActor.frameData = cursorCopy;
                    s1.cursor.posX = (short) (GameData.stepCounter / 2);
                    s1.cursor.posY = (short) (GameData.elapsedTicks / 2);
                }

                if (s1.equipIcon == null) {
                    s1.equipIcon = GameUtils.loadImage("/sys/equip_icon.png");
                }

                if (s1.addDelIcon == null) {
                    s1.addDelIcon = GameUtils.loadImage("/sys/adddel.ps");
                }

                if (s1.arrowIcon == null) {
                    s1.arrowIcon = GameUtils.loadImage("/sys/arrow.ps");
                }

                if (s1.skillIcon == null) {
                    s1.skillIcon = GameUtils.loadImage("/sys/skill_icon.png");
                }

                if (s1.numberImage == null) {
                    s1.numberImage = GameUtils.loadImage("/sys/white_number_s.png");
                }
            }
        }

        // menuItem is a strip of five equal cells and menuBg a 3 by 3 grid: each menuIndex draws
        // its cell on a different square and puts the cursor 15 right and 30 below that square's
        // corner. Index 0 uses cell 2 at the centre, 1 cell 0 at the top, 2 cell 3 on the right, 3
        // cell 4 at the bottom, 4 cell 1 on the left.
        if (this.phase == 1 && this.turnPhase == 0) {
            if (this.menuBg != null) {
                graphics.drawImage(this.menuBg,
                        GameData.stepCounter - this.menuBg.getWidth() >> 1,
                        GameData.elapsedTicks - this.menuBg.getHeight() >> 1, 20);
            }

            switch (this.menuIndex) {
                case 0:
                    graphics.drawRegion(this.menuItem, 2 * this.menuItem.getWidth() / 5, 0,
                            this.menuItem.getWidth() / 5, this.menuItem.getHeight(), 0,
                            (GameData.stepCounter - this.menuBg.getWidth() >> 1) + this.menuBg.getWidth() / 3,
                            (GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + this.menuBg.getHeight() / 3, 20);
                    this.cursor.posX = (short) ((GameData.stepCounter - this.menuBg.getWidth() >> 1) + this.menuBg.getWidth() / 3 + 15);
                    this.cursor.posY = (short) ((GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + this.menuBg.getHeight() / 3 + 30);
                    break;
                case 1:
                    graphics.drawRegion(this.menuItem, 0, 0, this.menuItem.getWidth() / 5, this.menuItem.getHeight(), 0,
                            (GameData.stepCounter - this.menuBg.getWidth() >> 1) + this.menuBg.getWidth() / 3,
                            GameData.elapsedTicks - this.menuBg.getHeight() >> 1, 20);
                    this.cursor.posX = (short) ((GameData.stepCounter - this.menuBg.getWidth() >> 1) + this.menuBg.getWidth() / 3 + 15);
                    this.cursor.posY = (short) ((GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + 30);
                    break;
                case 2:
                    graphics.drawRegion(this.menuItem, 3 * this.menuItem.getWidth() / 5, 0,
                            this.menuItem.getWidth() / 5, this.menuItem.getHeight(), 0,
                            (GameData.stepCounter - this.menuBg.getWidth() >> 1) + (this.menuBg.getWidth() / 3 << 1),
                            (GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + this.menuBg.getHeight() / 3, 20);
                    this.cursor.posX = (short) ((GameData.stepCounter - this.menuBg.getWidth() >> 1) + (this.menuBg.getWidth() / 3 << 1) + 15);
                    this.cursor.posY = (short) ((GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + this.menuBg.getHeight() / 3 + 30);
                    break;
                case 3:
                    graphics.drawRegion(this.menuItem, 4 * this.menuItem.getWidth() / 5, 0,
                            this.menuItem.getWidth() / 5, this.menuItem.getHeight(), 0,
                            (GameData.stepCounter - this.menuBg.getWidth() >> 1) + this.menuBg.getWidth() / 3,
                            (GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + (this.menuBg.getHeight() / 3 << 1), 20);
                    this.cursor.posX = (short) ((GameData.stepCounter - this.menuBg.getWidth() >> 1) + this.menuBg.getWidth() / 3 + 15);
                    this.cursor.posY = (short) ((GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + (this.menuBg.getHeight() / 3 << 1) + 30);
                    break;
                case 4:
                    graphics.drawRegion(this.menuItem, this.menuItem.getWidth() / 5, 0,
                            this.menuItem.getWidth() / 5, this.menuItem.getHeight(), 0,
                            GameData.stepCounter - this.menuBg.getWidth() >> 1,
                            (GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + this.menuBg.getHeight() / 3, 20);
                    this.cursor.posX = (short) ((GameData.stepCounter - this.menuBg.getWidth() >> 1) + 15);
                    this.cursor.posY = (short) ((GameData.elapsedTicks - this.menuBg.getHeight() >> 1) + this.menuBg.getHeight() / 3 + 30);
                    break;
                default:
                    break;
            }

            this.cursor.draw(graphics);
            this.cursor.cycleFrame();
        }

        int i;
        Graphics graphics1;
        Actor actor;
        Image image;
        short offsetX;
        int itemX;
        int itemY;
        int itemOffset;
        // Each member has a 73-pixel column: portrait at x 80 + 73i, bars at 79 + 73i. Bars sit 25
        // pixels higher on the listed models and on screens 160 pixels tall or less.
        for (i = 0; i < this.team.length; ++i) {
            if (this.team[i].image != null) {
                graphics.drawImage(this.team[i].image, 80 + 73 * i, GameData.elapsedTicks - this.panelHeight + 3 - 5, 20);
            }

            if (GameMIDlet.instance.modelName != null && (GameMIDlet.instance.modelName.equals("E398") || GameMIDlet.instance.modelName.equals("L7")
                    || GameMIDlet.instance.modelName.equals("K1") || GameMIDlet.instance.modelName.equals("L6") || GameMIDlet.instance.modelName.equals("N6230i"))) {
                graphics1 = graphics;
                actor = this.team[i];
                image = this.numberImage;
                offsetX = this.statBarWidth;
                itemX = 79 + 73 * i;
                itemY = GameData.elapsedTicks - this.panelHeight + 33 - 25;
                itemOffset = 15;
            } else {
                graphics1 = graphics;
                actor = this.team[i];
                image = this.numberImage;
                offsetX = this.statBarWidth;
                itemX = 79 + 73 * i;
                itemY = GameData.elapsedTicks - this.panelHeight + 33;
                if (GameData.elapsedTicks <= 160) {
                    itemOffset = 25;
                } else {
                    itemOffset = 0;
                }
            }

            GameMenu.drawStatBars(graphics1, actor, image, offsetX, itemX, itemY - itemOffset);
        }

        int j;
        short clipXSave;
        short clipYSave;
        short clipWSave;
        short clipHSave;
        if (this.phase == 1) {
            drawTitleBar(graphics);
            graphics.setColor(0);
            if (this.turnPhase == 0) {
                // Title priority for turnPhase 0: heal notice, then damage-over-time notice, then
                // the active member's status (acting, dead or paused by stats[33]).
                if (this.teamHealShown) {
                    graphics.drawString("\u961f\u4f0d\u6301\u7eed\u56de\u590d", GameData.stepCounter / 2, 3, 17);
                } else if (this.enemyDamageShown && !this.teamHealShown) {
                    graphics.drawString("\u654c\u4eba\u6301\u7eed\u4f24\u5bb3", GameData.stepCounter / 2, 3, 17);
                } else if (this.team[this.activeChar].stats[33] <= 0) {
                    if (this.team[this.activeChar].stats[3] > 0) {
                        graphics.drawString(new StringBuffer().append(this.team[this.activeChar].label).append("\u884c\u52a8\u4e2d").toString(),
                                GameData.stepCounter / 2, 3, 17);
                    } else {
                        graphics.drawString(new StringBuffer().append(this.team[this.activeChar].label).append("\u6b7b\u4ea1").toString(),
                                GameData.stepCounter / 2, 3, 17);
                    }
                } else {
                    graphics.drawString(new StringBuffer().append(this.team[this.activeChar].label).append("\u6682\u505c\u884c\u52a8").toString(),
                            GameData.stepCounter / 2, 3, 17);
                }
            } else if (this.turnPhase == 1) {
                // Target picking for a normal attack: a dead target is first moved to the first
                // living monster, then its name and a bobbing finger 60 pixels above it are drawn.
                if (this.team[this.activeChar].stats[33] <= 0 && this.team[this.activeChar].stats[3] > 0) {
                    i = 1;
                    if (this.team[this.activeChar].dataBytes != null && this.team[this.activeChar].dataBytes[0] >= 10) {
                        if (this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] <= 0) {
                            i = 0;

                            for (j = 0; j < this.monsterStats.length; ++j) {
                                if (this.monsterStats[j][0] > 0) {
                                    this.team[this.activeChar].dataBytes[0] = (byte) (j + 10);
                                    i = 1;
                                    break;
                                }
                            }
                        }

                        if (i != 0) {
                            graphics.setColor(14823999);
                            if (this.monsterNameList != null) {
                                graphics.drawString(this.monsterNameList[this.team[this.activeChar].dataBytes[0] - 10],
                                        GameData.stepCounter / 2, 3, 17);
                            }

                            if (this.fingerImage != null) {
                                graphics.drawImage(this.fingerImage, this.enemyX[this.team[this.activeChar].dataBytes[0] - 10],
                                        this.enemyY[this.team[this.activeChar].dataBytes[0] - 10] - 60 + this.shakeOffset, 33);
                            }
                        }
                    }
                }
            } else if (this.turnPhase == 2) {
                // Skill list for a member that is not paused and has battle skills.
                this.drawMenuFrame(graphics);
                if (this.team[this.activeChar].stats[33] <= 0 && this.team[this.activeChar].battleSkills != null) {
                    i = 0;
                    clipXSave = (short) graphics.getClipX();
                    clipYSave = (short) graphics.getClipY();
                    clipWSave = (short) graphics.getClipWidth();
                    clipHSave = (short) graphics.getClipHeight();
                    graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                    int scrollY;
                    // Keeps the cursor row inside the clip. With lineHeight 16, clipY 150,
                    // clipHeight 64, cursorRow 4 and offset 0 the row top is 214; its bottom at
                    // 226 passes 214 by 12, ceil(12 / 16) is 1, so the offset becomes -16. A row
                    // above clipY scrolls the other way the same way.
                    if ((scrollY = this.clipY + this.cursorRow * GameUtils.lineHeight + this.scrollOffset) < this.clipY) {
                        int rem = (this.clipY - scrollY) % GameUtils.lineHeight;
                        int unusedL = 0;
                        int steps;
                        if (rem > 0) {
                            steps = (this.clipY - scrollY) / GameUtils.lineHeight + 1;
                        } else {
                            steps = (this.clipY - scrollY) / GameUtils.lineHeight;
                        }

                        this.scrollOffset += GameUtils.lineHeight * steps;
                    } else if (scrollY + 12 > this.clipY + this.clipHeight) {
                        int rem = (scrollY + 12 - this.clipY - this.clipHeight) % GameUtils.lineHeight;
                        int unusedL = 0;
                        int steps;
                        if (rem > 0) {
                            steps = (scrollY + 12 - this.clipY - this.clipHeight) / GameUtils.lineHeight + 1;
                        } else {
                            steps = (scrollY + 12 - this.clipY - this.clipHeight) / GameUtils.lineHeight;
                        }

                        this.scrollOffset -= GameUtils.lineHeight * steps;
                    }

                    graphics.translate(0, this.scrollOffset);

                    int i2;
                    // The icon cell follows effectType: type 1 uses the cell at x 26, types 2, 3
                    // and 10 the cell at x 0; other types draw no icon.
                    for (i2 = 0; this.team[this.activeChar].battleSkills != null && i2 < this.team[this.activeChar].battleSkills.length; ++i2) {
                        if (this.team[this.activeChar].battleSkills[i2].effectType == 1) {
                            graphics.drawRegion(this.skillIcon, 26, 0, 13, 13, 0, 110, 62 + i2 * GameUtils.lineHeight, 20);
                        } else if (this.team[this.activeChar].battleSkills[i2].effectType == 2) {
                            graphics.drawRegion(this.skillIcon, 0, 0, 13, 13, 0, 110, 62 + i2 * GameUtils.lineHeight, 20);
                        } else if (this.team[this.activeChar].battleSkills[i2].effectType == 3) {
                            graphics.drawRegion(this.skillIcon, 0, 0, 13, 13, 0, 110, 62 + i2 * GameUtils.lineHeight, 20);
                        } else if (this.team[this.activeChar].battleSkills[i2].effectType == 10) {
                            graphics.drawRegion(this.skillIcon, 0, 0, 13, 13, 0, 110, 62 + i2 * GameUtils.lineHeight, 20);
                        }

                        // The cursor row is drawn outlined; others plain. One listed model draws
                        // text 3 pixels higher.
                        if (i2 == this.cursorRow) {
                            GameUtils.drawOutlinedString(graphics, this.team[this.activeChar].battleSkills[i2].name, 125,
                                    60 + i2 * GameUtils.lineHeight
                                            - (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("V8") ? 3 : 0),
                                    14902310, 16777215, 20);
                        } else {
                            graphics.setColor(0);
                            graphics.drawString(this.team[this.activeChar].battleSkills[i2].name, 125,
                                    60 + i2 * GameUtils.lineHeight
                                            - (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("V8") ? 3 : 0), 20);
                        }
                    }

                    if (this.mpIcon == null) {
                        this.mpIcon = GameUtils.loadImage("/sys/mp.png");
                    }

                    // The MP icon and cost sit after the selected skill's name, 2 pixels further
                    // on one listed model; anchor 24 right-aligns the number.
                    graphics.drawImage(this.mpIcon,
                            126 + GameUtils.font.stringWidth(this.team[this.activeChar].battleSkills[this.cursorRow].name)
                                    + (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("X800") ? 2 : 0) + 25,
                            64 + this.cursorRow * GameUtils.lineHeight, 20);
                    Skill skillA;
                    GameUtils.drawNumber(graphics, (skillA = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).mpCost,
                            126 + GameUtils.font.stringWidth(this.team[this.activeChar].battleSkills[this.cursorRow].name)
                                    + (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("X800") ? 2 : 0) + 55,
                            64 + this.cursorRow * GameUtils.lineHeight, this.numberImage, 7, 7, 24);
                    // Translation and clip are restored before the note is drawn in the title bar.
                    graphics.translate(0, -this.scrollOffset);
                    graphics.setClip(clipXSave, clipYSave, clipWSave, clipHSave);
                    graphics.setColor(0);
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB].note);
                    GameUtils.drawScrollingText(graphics, buffer.toString(), 3, 0);
                    // Up arrow when the list is scrolled; down arrow when the rows below the
                    // window, list height plus offset, exceed clipHeight.
                    if (this.scrollOffset < 0) {
                        graphics.drawRegion(this.arrowIcon, 0, 0, 11, 7, 0, GameData.stepCounter / 2, this.clipY + this.shakeOffset - 8, 17);
                    }

                    if ((this.team[this.activeChar].battleSkills == null ? 0 : this.team[this.activeChar].battleSkills.length * GameUtils.lineHeight
                            + this.scrollOffset) > this.clipHeight) {
                        graphics.drawRegion(this.arrowIcon, 11, 0, 11, 7, 0, GameData.stepCounter / 2, this.clipY + this.clipHeight + this.shakeOffset - 8, 17);
                    }
                }
            } else if (this.turnPhase == 21) {
                if (this.team[this.activeChar].stats[33] <= 0 && this.team[this.activeChar].battleSkillIds != null) {
                    // role_skillTypes is indexed by the chosen skill id minus one: type 1 targets
                    // members and draws fingers over them, types 2 and 3 target monsters; other
                    // types draw nothing here.
                    if (GameData.role_skillTypes[this.team[this.activeChar].battleSkillIds[this.team[this.activeChar].stateB] - 1] != 2
                            && GameData.role_skillTypes[this.team[this.activeChar].battleSkillIds[this.team[this.activeChar].stateB] - 1] != 3) {
                        if (GameData.role_skillTypes[this.team[this.activeChar].battleSkillIds[this.team[this.activeChar].stateB] - 1] == 1) {
                            for (i = 0; i < this.team[this.activeChar].dataBytes.length; ++i) {
                                graphics.drawImage(this.fingerImage, this.playerX[this.team[this.activeChar].dataBytes[i]],
                                        this.playerY[this.team[this.activeChar].dataBytes[i]] - 40 + this.shakeOffset, 33);
                            }

                            graphics.setColor(0);
                            StringBuffer buffer;
                            (buffer = new StringBuffer()).append(this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB].note);
                            GameUtils.drawScrollingText(graphics, buffer.toString(), 3, 0);
                        }
                    } else if (this.team[this.activeChar].stats[3] > 0) {
                        int i3;
                        // A single monster target is kept alive by moving it to the first living
                        // monster, and its name is shown.
                        if (this.team[this.activeChar].dataBytes.length == 1) {
                            if (this.team[this.activeChar].dataBytes[0] >= 10 && this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] <= 0) {
                                for (i3 = 0; i3 < this.monsterStats.length; ++i3) {
                                    if (this.monsterStats[i3][0] > 0) {
                                        this.team[this.activeChar].dataBytes[0] = (byte) (i3 + 10);
                                        break;
                                    }
                                }
                            }

                            graphics.setColor(14823999);
                            graphics.drawString(this.monsterNameList[this.team[this.activeChar].dataBytes[0] - 10], GameData.stepCounter / 2, 3, 17);
                        }

                        for (i3 = 0; i3 < this.team[this.activeChar].dataBytes.length; ++i3) {
                            graphics.drawImage(this.fingerImage, this.enemyX[this.team[this.activeChar].dataBytes[i3] - 10],
                                    this.enemyY[this.team[this.activeChar].dataBytes[i3] - 10] - 60 + this.shakeOffset, 33);
                        }
                    }
                }
            } else {
                int i2;
                // Item list, laid out and scrolled like the skill list but following itemCursor.
                if (this.turnPhase == 3) {
                    GameData.loadItems();
                    this.drawMenuFrame(graphics);
                    if (this.itemList != null) {
                        i = 0;
                        clipXSave = (short) graphics.getClipX();
                        clipYSave = (short) graphics.getClipY();
                        clipWSave = (short) graphics.getClipWidth();
                        clipHSave = (short) graphics.getClipHeight();
                        graphics.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                        int scrollYB;
                        if ((scrollYB = this.clipY + this.itemCursor * GameUtils.lineHeight + this.scrollOffset) < this.clipY) {
                            int remB = (this.clipY - scrollYB) % GameUtils.lineHeight;
                            int unusedLB = 0;
                            int stepsB;
                            if (remB > 0) {
                                stepsB = (this.clipY - scrollYB) / GameUtils.lineHeight + 1;
                            } else {
                                stepsB = (this.clipY - scrollYB) / GameUtils.lineHeight;
                            }

                            this.scrollOffset += GameUtils.lineHeight * stepsB;
                        } else if (scrollYB + 12 > this.clipY + this.clipHeight) {
                            int remB = (scrollYB + 12 - this.clipY - this.clipHeight) % GameUtils.lineHeight;
                            int unusedLB = 0;
                            int stepsB;
                            if (remB > 0) {
                                stepsB = (scrollYB + 12 - this.clipY - this.clipHeight) / GameUtils.lineHeight + 1;
                            } else {
                                stepsB = (scrollYB + 12 - this.clipY - this.clipHeight) / GameUtils.lineHeight;
                            }

                            this.scrollOffset -= GameUtils.lineHeight * stepsB;
                        }

                        graphics.translate(0, this.scrollOffset);

                        for (i2 = 0; this.itemList != null && i2 < this.itemList.length; ++i2) {
                            // Each row shows an icon, the name, a marker and the count from
                            // itemList[i][1].
                            graphics.drawRegion(this.equipIcon, 39, 0, 13, 13, 0, 110, 62 + i2 * GameUtils.lineHeight, 20);
                            if (i2 == this.itemCursor) {
                                GameUtils.drawOutlinedString(graphics, GameData.itemNames[this.itemList[i2][0] - 1], 125,
                                        62 + i2 * GameUtils.lineHeight
                                                - (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("V8") ? 3 : 0),
                                        14902310, 16777215, 20);
                            } else {
                                graphics.setColor(0);
                                graphics.drawString(GameData.itemNames[this.itemList[i2][0] - 1], 125,
                                        62 + i2 * GameUtils.lineHeight
                                                - (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("V8") ? 3 : 0), 20);
                            }

                            graphics.drawRegion(this.addDelIcon, 14, 0, 7, 7, 0,
                                    125 + GameUtils.font.stringWidth(GameData.itemNames[this.itemList[i2][0] - 1]),
                                    64 + i2 * GameUtils.lineHeight, 20);
                            GameUtils.drawNumber(graphics, this.itemList[i2][1],
                                    130 + GameUtils.font.stringWidth(GameData.itemNames[this.itemList[i2][0] - 1]) + 5,
                                    64 + i2 * GameUtils.lineHeight, this.numberImage, 7, 7, 20);
                        }

                        graphics.translate(0, -this.scrollOffset);
                        graphics.setClip(clipXSave, clipYSave, clipWSave, clipHSave);
                        graphics.setColor(0);
                        // An item note that fits the screen is centred; a longer one scrolls.
                        if (6 + GameUtils.font.stringWidth(GameData.itemNotes[this.itemList[this.itemCursor][0] - 1]) <= GameData.stepCounter) {
                            graphics.drawString(GameData.itemNotes[this.itemList[this.itemCursor][0] - 1], GameData.stepCounter / 2, 3, 17);
                        } else {
                            GameUtils.drawScrollingText(graphics, GameData.itemNotes[this.itemList[this.itemCursor][0] - 1], 3, 0);
                        }

                        if (this.scrollOffset < 0) {
                            graphics.drawRegion(this.arrowIcon, 0, 0, 11, 7, 0, GameData.stepCounter / 2, this.clipY + this.shakeOffset - 8, 17);
                        }

                        if ((this.itemList == null ? 0 : this.itemList.length * GameUtils.lineHeight + this.scrollOffset) > this.clipHeight) {
                            graphics.drawRegion(this.arrowIcon, 11, 0, 11, 7, 0, GameData.stepCounter / 2, this.clipY + this.clipHeight + this.shakeOffset - 8, 17);
                        }
                    } else {
                        // With no usable items a centred notice replaces the list.
                        GameUtils.drawOutlinedString(graphics, "\u6ca1\u6709\u53ef\u4ee5\u4f7f\u7528\u7684\u7269\u54c1", GameData.stepCounter / 2,
                                GameData.elapsedTicks / 2, 16711680, 16777215, 33);
                    }
                } else if (this.turnPhase == 31) {
                    // Item targeting: a member target gets a finger; a monster target is kept
                    // alive and marked above its sprite height.
                    if (this.team[this.activeChar].dataBytes[0] < 10) {
                        graphics.drawImage(this.fingerImage, this.playerX[this.team[this.activeChar].dataBytes[0]],
                                this.playerY[this.team[this.activeChar].dataBytes[0]] - 40 + this.shakeOffset, 33);
                        if (6 + GameUtils.font.stringWidth(GameData.itemNotes[this.itemList[this.itemCursor][0] - 1]) <= GameData.stepCounter) {
                            graphics.drawString(GameData.itemNotes[this.itemList[this.itemCursor][0] - 1], GameData.stepCounter / 2, 3, 17);
                        } else {
                            GameUtils.drawScrollingText(graphics, GameData.itemNotes[this.itemList[this.itemCursor][0] - 1], 3, 0);
                        }
                    } else if (this.team[this.activeChar].dataBytes[0] >= 10 && this.team[this.activeChar].stats[3] > 0) {
                        if (this.team[this.activeChar].dataBytes.length == 1) {
                            if (this.team[this.activeChar].dataBytes[0] >= 10 && this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] <= 0) {
                                for (i2 = 0; i2 < this.monsterStats.length; ++i2) {
                                    if (this.monsterStats[i2][0] > 0) {
                                        this.team[this.activeChar].dataBytes[0] = (byte) (i2 + 10);
                                        break;
                                    }
                                }
                            }

                            graphics.drawString(this.monsterNameList[this.team[this.activeChar].dataBytes[0] - 10], GameData.stepCounter / 2, 3, 17);
                        }

                        for (i2 = 0; i2 < this.team[this.activeChar].dataBytes.length; ++i2) {
                            graphics.drawImage(this.fingerImage, this.enemyX[this.team[this.activeChar].dataBytes[i2] - 10],
                                    this.enemyY[this.team[this.activeChar].dataBytes[i2] - 10] - this.monsters[this.team[this.activeChar].dataBytes[i2] - 10].height + this.shakeOffset, 33);
                        }
                    }
                }
            }
        } else if (this.phase == 4) {
            // Victory with pending scene text: the lines scroll up over a black screen from
            // battle.textY.
            if (MainCanvas.instance.battle.pendingText != null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
                graphics.setColor(16777215);

                for (i = 0; this.messages != null && i < this.messages.length; ++i) {
                    GameUtils.drawOutlinedString(graphics, this.messages[i], GameData.stepCounter >> 1, MainCanvas.instance.battle.textY + GameUtils.lineHeight * i, 0, 16777215, 65);
                }

                // Key mask 53 or 256 speeds the scroll from 1 to 10 pixels per frame.
                if ((MainCanvas.instance.consumeKeys() & 53) == 0 && (MainCanvas.instance.consumeKeys() & 256) == 0) {
                    --MainCanvas.instance.battle.textY;
                } else {
                    MainCanvas.instance.battle.textY -= 10;
                }

                // Once the last line has risen to y 20, pauseTicks counts down; then resources are
                // released, pendingText cleared and the controller moved to stage 3 with the
                // end4Story text and a flower animation starting at the bottom centre.
                if (this.messages != null && MainCanvas.instance.battle.textY + GameUtils.lineHeight * this.messages.length <= 20) {
                    --MainCanvas.instance.battle.pauseTicks;
                    if (MainCanvas.instance.battle.pauseTicks <= 0) {
                        this.messages = null;
                        MainCanvas.instance.battle.pauseTicks = 10;
                        MainCanvas.instance.battle.releaseResources();
                        MainCanvas.instance.battle.pendingText = null;
                        MainCanvas.instance.battle.stage = 3;
                        String storyText;
                        String endingBlock = GameUtils.between(storyText = GameUtils.readResourceText("/txt/story.txt"), "end4Story:", "end4StoryEnd");
                        MainCanvas.instance.battle.endingText = GameUtils.splitAndWrap(endingBlock, "\r\n", GameData.stepCounter - 10);
                        AnimData flowerAnim;
                        (flowerAnim = new AnimData()).load("/sys/endingFlower.ani");
                        flowerAnim.setResourcePath("/sys/");
                        if (GameMIDlet.instance.cutSpLibImg) {
                            flowerAnim.play();
                        }

                        MainCanvas.instance.battle.endingFlower = new FrameActor();
                        FrameActor flowerActor = MainCanvas.instance.battle.endingFlower;
                        AnimData flowerCopy = flowerAnim;
                        FrameActor flowerActorCopy = flowerActor;
                        flowerActor.frameData = flowerCopy;
                        MainCanvas.instance.battle.endingFlower.posX = (short) (GameData.stepCounter / 2);
                        MainCanvas.instance.battle.endingFlower.posY = GameData.elapsedTicks;
                        System.gc();
                    }
                }
            } else {
                // Without pending text, the title bar shows the current report line, scrolling it
                // when wider than the screen.
                drawTitleBar(graphics);
                graphics.setColor(0);
                if (this.messages != null && this.messageIndex < this.messages.length && this.messageIndex < this.messages.length) {
                    if (GameUtils.font.stringWidth(this.messages[this.messageIndex]) < GameData.stepCounter) {
                        graphics.drawString(this.messages[this.messageIndex], GameData.stepCounter / 2, 3, 17);
                    } else {
                        GameUtils.drawScrollingText(graphics, this.messages[this.messageIndex], 3, 0);
                    }
                }
            }
        } else if (this.phase == 5) {
            // Defeat text scrolls like the victory text, starting at endingScroll; its hand-over
            // also restores saved state through GameData.restoreAll.
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
            graphics.setColor(16777215);

            for (i = this.endingScroll; this.endingLines != null && i < this.endingLines.length; ++i) {
                GameUtils.drawOutlinedString(graphics, this.endingLines[i], GameData.stepCounter >> 1, MainCanvas.instance.battle.textY + GameUtils.lineHeight * i, 0, 16777215, 65);
            }

            if ((MainCanvas.instance.consumeKeys() & 53) == 0 && (MainCanvas.instance.consumeKeys() & 256) == 0) {
                --MainCanvas.instance.battle.textY;
            } else {
                MainCanvas.instance.battle.textY -= 10;
            }

            if (this.endingLines != null && MainCanvas.instance.battle.textY + GameUtils.lineHeight * this.endingLines.length <= 20) {
                --MainCanvas.instance.battle.pauseTicks;
                if (MainCanvas.instance.battle.pauseTicks <= 0) {
                    this.endingLines = null;
                    MainCanvas.instance.battle.pauseTicks = 10;
                    MainCanvas.instance.battle.releaseResources();
                    GameData.restoreAll();
                    MainCanvas.instance.battle.stage = 3;
                    String storyText;
                    String endingBlock = GameUtils.between(storyText = GameUtils.readResourceText("/txt/story.txt"), "end4Story:", "end4StoryEnd");
                    MainCanvas.instance.battle.endingText = GameUtils.splitAndWrap(endingBlock, "\r\n", GameData.stepCounter - 10);
                    AnimData flowerAnim;
                    (flowerAnim = new AnimData()).load("/sys/endingFlower.ani");
                    flowerAnim.setResourcePath("/sys/");
                    if (GameMIDlet.instance.cutSpLibImg) {
                        flowerAnim.play();
                    }

                    MainCanvas.instance.battle.endingFlower = new FrameActor();
                    FrameActor flowerActor = MainCanvas.instance.battle.endingFlower;
                    AnimData flowerCopy = flowerAnim;
                    FrameActor flowerActorCopy = flowerActor;
                    flowerActor.frameData = flowerCopy;
                    MainCanvas.instance.battle.endingFlower.posX = (short) (GameData.stepCounter / 2);
                    MainCanvas.instance.battle.endingFlower.posY = GameData.elapsedTicks;
                    System.gc();
                }
            }
        }
    }

    /**
     * Draws the team in drawOrder. In phase 4 living members idle and dead ones show a grave.
     * Otherwise drawUnit draws each member, except that in phase 2 the acting member follows
     * actSteps.
     */
    private void drawCharacters(Graphics graphics) {
        if (!this.battleStarted) {
            return;
        } else {
            int i;
            int i1;
            if (this.phase == 4) {
                for (i = 0; i < this.drawOrder.length; ++i) {
                    if (this.team[this.drawOrder[i]].stats[3] > 0) {
                        this.team[this.drawOrder[i]].spriteAnim.setSequence(0);
                        AnimSprite spriteA;
                        this.team[this.drawOrder[i]].spriteAnim.setFrame(this.frameCounter % (spriteA = this.team[this.drawOrder[i]].spriteAnim).frameCount);
                        this.team[this.drawOrder[i]].spriteAnim.draw(graphics, this.playerX[this.drawOrder[i]], this.playerY[this.drawOrder[i]]);
                    } else if (this.graveImage != null) {
                        graphics.drawImage(this.graveImage, this.playerX[this.drawOrder[i]], this.playerY[this.drawOrder[i]] - 50, 20);
                    }
                }
            } else {
                for (i = 0; this.drawOrder != null && i < this.drawOrder.length; ++i) {
                    // During its action the acting member is drawn by the actSteps row matching
                    // actionFrame.
                    if (this.phase == 2 && this.drawOrder[i] == this.activeChar) {
                        for (i1 = 0; this.actSteps != null && i1 < this.actSteps.length; ++i1) {
                            if (this.actSteps[i1][0] == this.actionFrame) {
                                byte stepA = this.actSteps[i1][1];
                                byte stepB = this.actSteps[i1][2];
                                byte stepC = this.actSteps[i1][3];
                                byte stepD = this.actSteps[i1][4];
                                byte stepE = this.actSteps[i1][5];
                                byte stepF = this.actSteps[i1][6];
                                // Sequences 0 and 1 leave the member in place and draw it
                                // normally; any other sequence moves it between itself and its
                                // target.
                                if (stepA != 0 && stepA != 1) {
                                    int unusedA = 0;
                                    int unusedB = 0;
                                    int unusedC = 0;
                                    int unusedD = 0;
                                    short fromX;
                                    short fromY;
                                    short toX;
                                    short toY;
                                    // The path's end is the first target: a member's position for
                                    // codes below 10, a monster's for 10 and above.
                                    if (this.team[this.activeChar].dataBytes[0] < 10) {
                                        fromX = this.playerX[this.activeChar];
                                        fromY = this.playerY[this.activeChar];
                                        toX = this.playerX[this.team[this.activeChar].dataBytes[0]];
                                        toY = this.playerY[this.team[this.activeChar].dataBytes[0]];
                                    } else {
                                        fromX = this.playerX[this.activeChar];
                                        fromY = this.playerY[this.activeChar];
                                        toX = this.enemyX[this.team[this.activeChar].dataBytes[0] - 10];
                                        toY = this.enemyY[this.team[this.activeChar].dataBytes[0] - 10];
                                    }

                                    if (this.team[this.activeChar].spriteAnim != null) {
                                        this.team[this.activeChar].spriteAnim.setSequence(stepA);
                                        this.team[this.activeChar].spriteAnim.setFrame(stepB);
                                        // Position is start plus the stated percent of the way
                                        // plus an offset: from x 40 to 200 at 50 percent with
                                        // offset 4 gives 124.
                                        this.team[this.activeChar].spriteAnim.draw(graphics, fromX + (toX - fromX) * stepC / 100 + stepD,
                                                fromY + (toY - fromY) * stepE / 100 + stepF);
                                    } else {
                                        if (MainCanvas.instance.frameCounter % 3 == 0) {
                                            this.team[this.activeChar].cycleFrame();
                                        }

                                        this.team[this.activeChar].draw(graphics);
                                    }
                                } else {
                                    this.drawUnit(graphics, this.drawOrder[i]);
                                }
                            }
                        }

                        // Without actSteps the member is drawn normally; on frames up to the last
                        // row that no row matches it is not drawn; after the last row it is drawn
                        // normally again.
                        if (this.actSteps == null) {
                            this.drawUnit(graphics, this.drawOrder[i]);
                            continue;
                        }

                        if (this.actionFrame <= this.actSteps[this.actSteps.length - 1][0]) {
                            continue;
                        }
                    }

                    this.drawUnit(graphics, this.drawOrder[i]);
                }
            }
        }
    }

    /**
     * Draws one member: living members idle or, during a monster hit, show the target's hurt pose;
     * dead members play the death effect and then show a grave.
     */
    private void drawUnit(Graphics graphics, int index) {
        if (this.team[index].stats[3] > 0) {
            // During ticks 3 to 7 of a monster action that hit, the target is drawn in its hurt
            // pose with its knockback offset.
            if (this.phase == 3 && this.actionFrame >= 3 && this.actionFrame <= 7 && (this.skillCast || !this.attackMissed)) {
                if (!this.team[this.targetChar].label.equals("\u7075\u517d") && !this.team[this.targetChar].label.equals("\u5996\u517d")) {
                    this.team[this.targetChar].spriteAnim.setSequence(this.team[this.targetChar].spriteAnim.getSequenceCount() - 1);
                } else {
                    this.team[this.targetChar].spriteAnim.setSequence(0);
                }

                this.team[this.targetChar].spriteAnim.draw(graphics, this.playerX[this.targetChar] + this.actOffsetX[this.targetChar],
                        this.playerY[this.targetChar] + this.actOffsetY[this.targetChar]);
            }

            if (this.team[index].spriteAnim != null) {
                this.team[index].spriteAnim.setSequence(0);
                AnimSprite spriteB;
                this.team[index].spriteAnim.setFrame(this.frameCounter % (spriteB = this.team[index].spriteAnim).frameCount);
                this.team[index].spriteAnim.draw(graphics, this.playerX[index] + this.actOffsetX[index], this.playerY[index] + this.actOffsetY[index]);
                short[] hitBox;
                // extra takes the height from the first frame's rectangle and places damage
                // numbers and heal notices above the member's head.
                if ((hitBox = this.team[index].spriteAnim.animData.getFrameRect(0, 0, 0, 0, 0)) != null) {
                    this.team[index].extra = hitBox[3];
                }
                return;
            }

            // Members without a sprite animation fall back to their frame actor, advanced every
            // third canvas frame.
            if (MainCanvas.instance.frameCounter % 3 == 0) {
                this.team[index].cycleFrame();
            }

            this.team[index].draw(graphics);
            return;
        }

        // A dead member whose sprite is not back on sequence 0 (it was left on a hurt sequence)
        // plays monsterDieEffect at its position; near the effect's end the sprite is reset to
        // sequence 0, which shows the grave from then on.
        if (this.monsterDieEffect != null && this.team[index].spriteAnim.sequenceIndex != 0) {
            FrameActor dieActor;
            if ((dieActor = this.monsterDieEffect).frameIndex == 0) {
                this.monsterDieEffect.posX = this.playerX[index];
                this.monsterDieEffect.posY = this.playerY[index];
            }

            this.monsterDieEffect.draw(graphics);
            FrameActor dieActor1;
            if ((dieActor1 = this.monsterDieEffect).frameIndex < this.monsterDieEffect.frameCountOf(0) - 2) {
                try {
                    Thread.sleep(30L);
                } catch (Exception e1) {
                }

                this.monsterDieEffect.cycleFrame();
            } else {
                this.monsterDieEffect.setAnimationIndex(0);
                this.monsterDieEffect.setFrame(0);
                this.team[index].spriteAnim.setSequence(0);
                this.team[index].spriteAnim.setFrame(0);
            }
        }

        if (this.graveImage != null && this.team[index].spriteAnim.sequenceIndex == 0) {
            graphics.drawImage(this.graveImage, this.playerX[index], this.playerY[index] - 50, 20);
        }
    }

    /**
     * Draws the active member's action: hit flashes or jolts on damageFlash frames, the effect
     * path, the skill name, the one-time effect application, damage numbers, and the death effect
     * of monsters killed by this action.
     */
    private void drawAttackEffects(Graphics graphics) {
        if (!this.battleStarted) {
            return;
        } else if (this.team[this.activeChar].stats[3] <= 0) {
            return;
        } else {
            int i;
            int i1;
            if (GameMIDlet.instance.useEnemyFlash) {
                for (i = 0; this.damageFlash != null && i < this.damageFlash.length; ++i) {
                    if (this.damageFlash[i] == this.actionFrame) {
                        for (i1 = 0; this.damageFlashPixels != null && i1 < this.damageFlashPixels.length; ++i1) {
                            if (this.damageFlashPixels[i1] != null && this.team[this.activeChar].dataBytes[i1] >= 10) {
                                // processAlpha true keeps transparent pixels clear; the silhouette
                                // is centred on enemyX plus the jolt and stands on enemyY.
                                graphics.drawRGB(this.damageFlashPixels[i1], 0, this.monsters[this.team[this.activeChar].dataBytes[i1] - 10].width,
                                        this.enemyX[this.team[this.activeChar].dataBytes[i1] - 10]
                                                + this.hitOffset[this.team[this.activeChar].dataBytes[i1] - 10] - this.monsters[this.team[this.activeChar].dataBytes[i1] - 10].width / 2,
                                        this.enemyY[this.team[this.activeChar].dataBytes[i1] - 10] - this.monsters[this.team[this.activeChar].dataBytes[i1] - 10].height,
                                        this.monsters[this.team[this.activeChar].dataBytes[i1] - 10].width, this.monsters[this.team[this.activeChar].dataBytes[i1] - 10].height, true);
                            }
                        }
                    }
                }
            } else if (this.team[this.activeChar].dataBytes[0] >= 10) {
                // Without flash images, struck monsters jolt 4 pixels on each flash frame and
                // return one tick after the last.
                for (i = 0; this.damageFlash != null && i < this.damageFlash.length; ++i) {
                    if (this.damageFlash[i] == this.actionFrame) {
                        for (i1 = 0; i1 < this.team[this.activeChar].dataBytes.length; ++i1) {
                            this.hitOffset[this.team[this.activeChar].dataBytes[i1] - 10] = 4;
                        }
                    }
                }

                if (this.damageFlash != null && this.actionFrame == this.damageFlash[this.damageFlash.length - 1] + 1) {
                    for (i = 0; i < this.team[this.activeChar].dataBytes.length; ++i) {
                        this.hitOffset[this.team[this.activeChar].dataBytes[i] - 10] = 0;
                    }
                }
            }

            // Effect paths: one member target runs from the actor to it; several members each get
            // the effect in place; a skill on monsters goes to the first target when
            // role_skillRanges is 1, else to every monster slot.
            if (this.team[this.activeChar].dataBytes[0] < 10) {
                if (this.team[this.activeChar].dataBytes.length <= 1) {
                    this.drawEffect(graphics, this.playerX[this.activeChar], this.playerY[this.activeChar],
                            this.playerX[this.team[this.activeChar].dataBytes[0]], this.playerY[this.team[this.activeChar].dataBytes[0]]);
                } else {
                    for (i = 0; i < this.team.length; ++i) {
                        this.drawEffect(graphics, this.playerX[i], this.playerY[i], this.playerX[i], this.playerY[i]);
                    }
                }
            } else if (this.team[this.activeChar].stateC == 1) {
                if (GameData.role_skillRanges[this.team[this.activeChar].battleSkillIds[this.team[this.activeChar].stateB] - 1] == 1) {
                    this.drawEffect(graphics, this.playerX[this.activeChar], this.playerY[this.activeChar],
                            this.enemyX[this.team[this.activeChar].dataBytes[0] - 10], this.enemyY[this.team[this.activeChar].dataBytes[0] - 10]);
                } else {
                    for (i = 0; i < this.monsterStats.length; ++i) {
                        this.drawEffect(graphics, this.playerX[this.activeChar], this.enemyY[i], this.enemyX[i], this.enemyY[i]);
                    }
                }
            } else {
                // A normal attack on a monster plays the hurt effect 25 right and 20 above the
                // target on ticks 3 to 5.
                this.monsterHurtEffect.posX = (short) (this.enemyX[this.team[this.activeChar].dataBytes[0] - 10] + 25);
                this.monsterHurtEffect.posY = (short) (this.enemyY[this.team[this.activeChar].dataBytes[0] - 10] - 20);
                if (this.actionFrame == 3 || this.actionFrame == 4 || this.actionFrame == 5) {
                    this.monsterHurtEffect.draw(graphics);
                    FrameActor hurtActor;
                    if ((hurtActor = this.monsterHurtEffect).frameIndex < this.monsterHurtEffect.frameCountOf(0) - 1) {
                        this.monsterHurtEffect.cycleFrame();
                    } else {
                        this.monsterHurtEffect.setFrame(0);
                    }
                }
            }

            if (this.team[this.activeChar].stateC == 1 && this.actionFrame >= 1 && this.actionFrame <= 6) {
                drawTitleBar(graphics);
                graphics.setColor(0);
                graphics.drawString(GameData.role_skillNames[this.team[this.activeChar].battleSkillIds[this.team[this.activeChar].stateB] - 1], GameData.stepCounter / 2, 3, 17);
            }

            // The action takes effect once, one tick before the first head-number frame, so the
            // numbers drawn on that frame already show the change.
            if (this.headSteps != null && this.actionFrame == this.headSteps[0][0] - 1 && !this.effectApplied) {
                if (this.team[this.activeChar].stateC == 0) {
                    int bonus = Math.abs((new Random()).nextInt()) / 429496729;
                    int damage;
                    // Normal attack: sumStatsA() minus the monster's defense (slot 6) plus 0..5,
                    // at least 1; 40 - 25 + 2 gives 17. HP stops at 0.
                    if ((damage = this.team[this.activeChar].sumStatsA() - this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][6] + bonus) <= 0) {
                        damage = 1;
                    }

                    this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] -= damage;
                    if (this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] < 0) {
                        this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] = 0;
                    }
                } else if (this.team[this.activeChar].stateC == 1) {
                    Skill hitSkill;
                    // A skill applies only while the member has at least its MP cost;
                    // applySkillEffect deducts it.
                    if (this.team[this.activeChar].stats[5] >= (hitSkill = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).mpCost) {
                        this.applySkillEffect((int) this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB].skillId);
                    }
                } else if (this.team[this.activeChar].stateC == 2) {
                    if (this.team[this.activeChar].dataBytes[0] < 10) {
                        // An item is used on all the member targets only when stateA is a valid
                        // row with a count above 0; stateA is reset either way.
                        if (this.itemList != null && this.team[this.activeChar].stateA < this.itemList.length
                                && this.itemList[this.team[this.activeChar].stateA][1] > 0) {
                            Vector vector = new Vector(1, 1);

                            for (i1 = 0; this.team[this.activeChar].dataBytes != null && i1 < this.team[this.activeChar].dataBytes.length; ++i1) {
                                vector.addElement(this.team[this.team[this.activeChar].dataBytes[i1]]);
                            }

                            if (vector.size() > 0) {
                                Actor[] targetActors = new Actor[vector.size()];
                                vector.copyInto(targetActors);
                                GameData.useItem(targetActors, this.itemList[this.team[this.activeChar].stateA][0]);
                            }
                        }

                        this.team[this.activeChar].stateA = 0;
                    } else if (this.team[this.activeChar].dataBytes[0] >= 10) {
                        this.team[this.activeChar].stateA = 0;
                    }
                }

                this.effectApplied = true;
            }

            this.drawDamageNumbers(graphics, 1);
            // On the last head-number frame, every monster that went from alive to 0 HP during
            // this action starts its blink task and holds the clock through deathFxActive.
            if (this.headSteps != null && this.actionFrame == this.headSteps[this.headSteps.length - 1][0] && !this.deathEffectStarted) {
                for (i = 0; i < this.monsterStats.length; ++i) {
                    if (this.monsterStats[i][0] < this.monsterStats[i][11] && this.monsterStats[i][0] <= 0) {
                        this.monsterDieEffect.posX = (short) (this.monsters[i].posX - 5);
                        this.monsterDieEffect.posY = this.monsters[i].posY;

                        try {
                            Thread.sleep(100L);
                        } catch (Exception e1) {
                        }

                        BlinkTask task;
                        (task = new BlinkTask(this)).flags = this.monsterStats[i];
                        task.slot = (byte) i;
                        if (this.blinkTimer == null) {
                            this.blinkTimer = new Timer();
                        }

                        this.blinkTimer.schedule(task, 0L, 50L);
                        this.deathFxActive = true;
                    }
                }

                this.deathEffectStarted = true;
            }

            // The death effect then plays one frame per pass, 30 ms apart, and both flags clear at
            // its end, releasing the action clock.
            if (this.deathFxFinish && this.deathFxActive) {
                this.monsterDieEffect.draw(graphics);
                FrameActor dieFx;
                if ((dieFx = this.monsterDieEffect).frameIndex <= this.monsterDieEffect.frameCountOf(0) - 2) {
                    this.monsterDieEffect.cycleFrame();

                    try {
                        Thread.sleep(30L);
                        return;
                    } catch (Exception e1) {
                        return;
                    }
                }

                this.monsterDieEffect.setAnimationIndex(0);
                this.monsterDieEffect.setFrame(0);
                this.deathFxActive = false;
                this.deathFxFinish = false;
                this.deathEffectStarted = true;
            }
        }
    }

    /**
     * Draws each effectSteps row matching actionFrame: the row picks the effect frame and places
     * it by percent and offset between start and end. From (40, 100) to (200, 60) at 100 percent
     * x, 50 percent y, offsets 0 and -10 puts it at (200, 70).
     */
    private void drawEffect(Graphics graphics, int fromX, int fromY, int toX, int toY) {
        if (this.effectPlayer == null) {
            return;
        } else {
            for (int i4 = 0; this.effectSteps != null && i4 < this.effectSteps.length; ++i4) {
                if (this.effectSteps[i4][0] == this.actionFrame) {
                    byte stepA = this.effectSteps[i4][1];
                    byte stepB = this.effectSteps[i4][2];
                    byte stepC = this.effectSteps[i4][3];
                    byte stepD = this.effectSteps[i4][4];
                    byte stepE = this.effectSteps[i4][5];
                    this.effectPlayer.setFrame(stepA);
                    this.effectPlayer.draw(graphics, fromX + (toX - fromX) * stepB / 100 + stepC, fromY + (toY - fromY) * stepD / 100 + stepE);
                }
            }
        }
    }

    /**
     * Draws text in the fill colour over four one-pixel shifts in the outline colour; every call
     * uses anchor 33, bottom centre.
     */
    private static void drawOutlinedString(Graphics graphics, String text, int x, int y, int outline, int fill, int anchor) {
        graphics.setColor(outline);
        graphics.drawString(text, x, y - 1, 33);
        graphics.drawString(text, x, y + 1, 33);
        graphics.drawString(text, x + 1, y, 33);
        graphics.drawString(text, x - 1, y, 33);
        graphics.setColor(fill);
        graphics.drawString(text, x, y, 33);
    }

    /**
     * On each head-number frame, draws changes since the action's snapshot lifted by the row's
     * offset. Mode 1 is for team actions: monster HP losses, member HP changes and MP gains. Mode
     * 2 is for monster actions: monster HP and MP gains, member changes or miss.
     */
    private void drawDamageNumbers(Graphics graphics, int mode) {
        for (int i1 = 0; this.headSteps != null && i1 < this.headSteps.length; ++i1) {
            if (this.headSteps[i1][0] == this.actionFrame) {
                byte offset = this.headSteps[i1][1];
                int i2;
                if (mode == 1) {
                    for (i2 = 0; i2 < this.monsterStats.length; ++i2) {
                        if (this.monsterStats[i2][0] < this.monsterStats[i2][11]) {
                            // A monster at 20 HP after starting at 37 shows -17, 60 pixels above
                            // its base.
                            drawOutlinedString(graphics, String.valueOf(this.monsterStats[i2][0] - this.monsterStats[i2][11]), this.enemyX[i2], this.enemyY[i2] - 60 + offset, 16711680, 16776960, 33);
                        }
                    }

                    for (i2 = 0; i2 < this.team.length; ++i2) {
                        boolean shown = false;
                        int lift;
                        if (this.team[i2].stats[3] > this.team[i2].hpBefore) {
                            drawOutlinedString(graphics, new StringBuffer().append("+").append(String.valueOf(this.team[i2].stats[3] - this.team[i2].hpBefore)).toString(), this.playerX[i2], this.playerY[i2] - this.team[i2].extra + offset, 16711680, 16776960, 33);
                            shown = true;
                        } else if (this.team[i2].stats[3] < this.team[i2].hpBefore) {
                            drawOutlinedString(graphics, String.valueOf(this.team[i2].stats[3] - this.team[i2].hpBefore), this.playerX[i2], this.playerY[i2] - this.team[i2].extra + offset, 16711680, 16776960, 33);
                            shown = true;
                        }

                        if (this.team[i2].stats[5] > this.team[i2].mpBefore) {
                            // When an HP change is also shown, the MP gain is lifted one line
                            // above it.
                            lift = 0;
                            if (shown) {
                                lift = -GameUtils.lineHeight;
                            }

                            graphics.setColor(61695);
                            graphics.drawString(new StringBuffer().append("+").append(String.valueOf(this.team[i2].stats[5] - this.team[i2].mpBefore)).toString(), this.playerX[i2], this.playerY[i2] - this.team[i2].extra + offset + lift, 33);
                        }
                    }
                }

                if (mode == 2) {
                    for (i2 = 0; i2 < this.monsterStats.length; ++i2) {
                        if (this.monsterStats[i2][2] > this.monsterStats[i2][12]) {
                            graphics.setColor(61695);
                            graphics.drawString(new StringBuffer().append("+").append(String.valueOf(this.monsterStats[i2][2] - this.monsterStats[i2][12])).toString(), this.enemyX[i2], this.enemyY[i2] - 60 + offset, 33);
                        }

                        if (this.monsterStats[i2][0] > this.monsterStats[i2][11]) {
                            graphics.setColor(16711680);
                            drawOutlinedString(graphics, new StringBuffer().append("+").append(String.valueOf(this.monsterStats[i2][0] - this.monsterStats[i2][11])).toString(), this.enemyX[i2], this.enemyY[i2] - 60 + offset, 16711680, 16776960, 33);
                        }
                    }

                    for (i2 = 0; i2 < this.team.length; ++i2) {
                        // On a miss only the target gets the miss text, drawn once per member in
                        // the loop.
                        if (this.attackMissed) {
                            graphics.setColor(61695);
                            graphics.drawString("miss", this.playerX[this.targetChar], this.playerY[this.targetChar] - this.team[this.targetChar].extra + offset, 33);
                        } else {
                            if (this.team[i2].stats[3] > this.team[i2].hpBefore) {
                                drawOutlinedString(graphics, new StringBuffer().append("+").append(String.valueOf(this.team[i2].stats[3] - this.team[i2].hpBefore)).toString(), this.playerX[i2], this.playerY[i2] - this.team[i2].extra + 10 + offset, 16711680, 16776960, 33);
                            } else if (this.team[i2].stats[3] < this.team[i2].hpBefore) {
                                // HP losses of ordinary members are drawn 50 pixels higher than
                                // those of members with either special label, which are drawn 30
                                // lower than the head.
                                if (!this.team[i2].label.equals("\u7075\u517d") && !this.team[i2].label.equals("\u5996\u517d")) {
                                    drawOutlinedString(graphics, new StringBuffer().append("").append(String.valueOf(this.team[i2].stats[3] - this.team[i2].hpBefore)).toString(), this.playerX[i2], this.playerY[i2] - this.team[i2].extra - 50 + offset, 16711680, 16776960, 33);
                                } else {
                                    drawOutlinedString(graphics, new StringBuffer().append("").append(String.valueOf(this.team[i2].stats[3] - this.team[i2].hpBefore)).toString(), this.playerX[i2], this.playerY[i2] - this.team[i2].extra + offset + 30, 16711680, 16776960, 33);
                                }
                            }

                            if (this.team[i2].stats[5] > this.team[i2].mpBefore) {
                                graphics.setColor(61695);
                                graphics.drawString(new StringBuffer().append("+").append(String.valueOf(this.team[i2].stats[5] - this.team[i2].mpBefore)).toString(), this.playerX[i2], this.playerY[i2] - this.team[i2].extra + 10 + offset, 33);
                            } else if (this.team[i2].stats[5] < this.team[i2].mpBefore) {
                                graphics.setColor(61695);
                                graphics.drawString(String.valueOf(this.team[i2].stats[5] - this.team[i2].mpBefore), this.playerX[i2], this.playerY[i2] - this.team[i2].extra + offset, 33);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws every monster whose slot 13 is 1 and whose actor is still present, advancing its
     * animation every third canvas frame.
     */
    private void drawMonsters(Graphics graphics) {
        if (!this.battleStarted) {
            return;
        } else {
            for (int i = 0; this.monsterStats != null && i < this.monsterStats.length; ++i) {
                if (this.monsterStats[i][13] == 1 && this.monsters[i] != null) {
                    if (MainCanvas.instance.frameCounter % 3 == 0) {
                        this.monsters[i].cycleFrame();
                    }

                    this.monsters[i].draw(graphics);
                }
            }
        }
    }

    // Orders the turn table by speed (column 1), fastest first.
    private void sortBySpeed(short[][] order) {
        int size;
        for (int gap = (size = order.length + 1) / 2; gap > 0; gap /= 2) {
            for (int i2 = gap; i2 < size; i2++) {
                int i3 = i2 - gap;
                while (i3 >= gap) {
                    short[] left = order[i3 - 1];
                    short[] right = order[i3 + gap - 1];
                    // Swaps when the earlier row's speed is lower, moving faster rows forward;
                    // whole rows move, so each actor code stays paired with its speed.
                    if ((left[1] < right[1] ? 1 : left[1] > right[1] ? -1 : 0) > 0) {
                        short[] swap = order[i3 - 1];
                        order[i3 - 1] = order[i3 + gap - 1];
                        order[i3 + gap - 1] = swap;
                        i3 -= gap;
                        continue;
                    }
                    i3 = 0;
                }
            }
        }
    }

    /**
     * Applies a skill by its name. In phase 2 the active member casts it and pays
     * battleSkills[stateB].mpCost; in phase 3 the acting monster casts it on the team and pays
     * role_skillMps. Names matched by no group do nothing and cost nothing.
     */
    private void applySkillEffect(int skill) {
        String name = GameData.role_skillNames[skill - 1];
        int unused = 0;
        if (this.phase == 2) {
            // The first three names hit every living monster; the next three groups hit the first
            // target; the following two names heal one member, the last two heal every living
            // member.
            if (!name.equals("\u60ca\u96f7\u9b44") && !name.equals("\u5316\u9b54\u638c") && !name.equals("\u535a\u4e91\u9b44")) {
                if (!name.equals("\u7075\u5149\u5203") && !name.equals("\u5bd2\u51b0\u8bc0")
                        && !name.equals("\u51cc\u98ce\u62f3") && !name.equals("\u88c2\u9b42\u672f")) {
                    if (!name.equals("\u82b1\u5a9a\u672f") && !name.equals("\u706b\u4e91\u5c3e")
                            && !name.equals("\u71ce\u795e\u65a9") && !name.equals("\u5251\u65cb")) {
                        if (!name.equals("\u9694\u7a7a\u638c") && !name.equals("\u51b0\u5fc3\u8bc0")
                                && !name.equals("\u4fb5\u98ce\u62f3") && !name.equals("\u5c18\u865a\u529f")
                                && !name.equals("\u5929\u5578\u62f3")) {
                            if (!name.equals("\u7389\u5149\u7ecf") && !name.equals("\u5524\u795e\u672f")) {
                                // Group heal: each living member gains the skill's power, capped
                                // at max HP.
                                if (name.equals("\u7389\u91d1\u7ecf") || name.equals("\u6108\u795e\u672f")) {
                                    Skill cost;
                                    this.team[this.activeChar].stats[5] -= (cost = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).mpCost;
                                    Skill used;
                                    short power = (used = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).power;
                                    for (int i2 = 0; i2 < this.team.length; i2++) {
                                        if (this.team[i2].stats[3] > 0) {
                                            this.team[i2].stats[3] += power;
                                            if (this.team[i2].stats[3] > this.team[i2].stats[4]) {
                                                this.team[i2].stats[3] = this.team[i2].stats[4];
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Single heal: the first target gains the power if still alive,
                                // capped at max HP.
                                Skill cost;
                                this.team[this.activeChar].stats[5] -= (cost = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).mpCost;
                                Skill used;
                                short power = (used = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).power;
                                if (this.team[this.team[this.activeChar].dataBytes[0]].stats[3] > 0) {
                                    this.team[this.team[this.activeChar].dataBytes[0]].stats[3] += power;
                                    if (this.team[this.team[this.activeChar].dataBytes[0]].stats[3] > this.team[this.team[this.activeChar].dataBytes[0]].stats[4]) {
                                        this.team[this.team[this.activeChar].dataBytes[0]].stats[3] = this.team[this.team[this.activeChar].dataBytes[0]].stats[4];
                                    }
                                }
                            }
                        } else {
                            Skill cost;
                            this.team[this.activeChar].stats[5] -= (cost = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).mpCost;
                            Skill used;
                            int damage;
                            // Single damage is power plus sumStatsA() minus enemyDefense(): 30 +
                            // 40 - (20 + 5) gives 45. A non-positive result still takes 1 HP, and
                            // HP stops at 0.
                            if ((damage = (used = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).power + this.team[this.activeChar].sumStatsA()
                                    - this.enemyDefense(this.team[this.activeChar].dataBytes[0] - 10)) > 0) {
                                this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] -= damage;
                            } else {
                                this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0]--;
                            }
                            if (this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] < 0) {
                                this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] = 0;
                            }
                        }
                    } else {
                        Skill cost;
                        this.team[this.activeChar].stats[5] -= (cost = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).mpCost;
                        Skill used;
                        int damage;
                        if ((damage = (used = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).power + this.team[this.activeChar].sumStatsA()
                                - this.enemyDefense(this.team[this.activeChar].dataBytes[0] - 10)) > 0) {
                            this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] -= damage;
                        } else {
                            this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0]--;
                        }
                        if (this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] < 0) {
                            this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] = 0;
                        }
                    }
                } else {
                    Skill cost;
                    this.team[this.activeChar].stats[5] -= (cost = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).mpCost;
                    Skill used;
                    int damage;
                    if ((damage = (used = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).power + this.team[this.activeChar].sumStatsA()
                            - this.enemyDefense(this.team[this.activeChar].dataBytes[0] - 10)) > 0) {
                        this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] -= damage;
                    } else {
                        this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0]--;
                    }
                    if (this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] < 0) {
                        this.monsterStats[this.team[this.activeChar].dataBytes[0] - 10][0] = 0;
                    }
                }
            } else {
                // Area damage is worked out once against the first target's defense and then dealt
                // to every living monster, at least 1 each.
                Skill cost;
                this.team[this.activeChar].stats[5] -= (cost = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).mpCost;
                Skill used;
                int damage = (used = this.team[this.activeChar].battleSkills[this.team[this.activeChar].stateB]).power + this.team[this.activeChar].sumStatsA()
                        - this.enemyDefense(this.team[this.activeChar].dataBytes[0] - 10);
                for (int i3 = 0; i3 < this.monsterStats.length; i3++) {
                    if (this.monsterStats[i3][0] > 0) {
                        this.monsterStats[i3][0] -= damage > 0 ? damage : 1;
                        if (this.monsterStats[i3][0] < 0) {
                            this.monsterStats[i3][0] = 0;
                        }
                    }
                }
            }
            // Every team cast resets the skill cursor stateB to 0.
            this.team[this.activeChar].stateB = 0;
            return;
        }
        if (this.phase == 3) {
            // These five names hit every living member for role_skillDamages plus the monster's
            // slot 5 minus the member's sumStatsD(), at least 1: 50 + 10 - 35 gives 25.
            if (name.equals("\u5251\u96e8") || name.equals("\u7389\u91d1\u7ecf") || name.equals("\u5f18\u754c\u8f6e")
                    || name.equals("\u609f\u5fc3\u6756") || name.equals("\u593a\u547d\u65a9")) {
                this.monsterStats[this.activeMonster][2] -= GameData.role_skillMps[skill - 1];
                for (int i2 = 0; this.team != null && i2 < this.team.length; i2++) {
                    if (this.team[i2].stats[3] > 0) {
                        int damage;
                        if ((damage = GameData.role_skillDamages[skill - 1] + this.monsterStats[this.activeMonster][5] - this.team[i2].sumStatsD()) > 0) {
                            this.team[i2].stats[3] -= damage;
                        } else {
                            this.team[i2].stats[3]--;
                        }
                        if (this.team[i2].stats[3] < 0) {
                            this.team[i2].stats[3] = 0;
                        }
                    }
                }
                return;
            }
            // The remaining listed groups all hit targetChar alone with the same formula; names in
            // none of them do nothing.
            if (!name.equals("\u4e07\u5bb6\u62f3") && !name.equals("\u7360\u7259") && !name.equals("\u94a2\u523a")
                    && !name.equals("\u950b\u5578\u722a") && !name.equals("\u591a\u8273\u523a")
                    && !name.equals("\u8ff7\u9b42\u5c3e") && !name.equals("\u786c\u7532\u9707")
                    && !name.equals("\u5c71\u733f\u6307") && !name.equals("\u65cb\u5203\u5200")
                    && !name.equals("\u9b51\u9b45\u722a") && !name.equals("\u75be\u98ce\u722a")
                    && !name.equals("\u7834\u7a7a\u722a")) {
                if (!name.equals("\u51b0\u6676\u8bc0") && !name.equals("\u96f7\u9707") && !name.equals("\u661f\u60ac")
                        && !name.equals("\u7075\u6e90\u73af")) {
                    if (!name.equals("\u82b1\u5a9a\u672f") && !name.equals("\u706b\u4e91\u5c3e")
                            && !name.equals("\u71ce\u795e\u65a9") && !name.equals("\u5251\u65cb")) {
                        if (!name.equals("\u9668\u661f\u672f") && !name.equals("\u96f7\u9707")
                                && !name.equals("\u4e71\u9b54\u672f")) {
                            if (name.equals("\u9694\u7a7a\u638c") || name.equals("\u51b0\u5fc3\u8bc0")
                                    || name.equals("\u4fb5\u98ce\u62f3") || name.equals("\u5c18\u865a\u529f")
                                    || name.equals("\u5929\u5578\u62f3")) {
                                this.monsterStats[this.activeMonster][2] -= GameData.role_skillMps[skill - 1];
                                if (this.team[this.targetChar].stats[3] > 0) {
                                    int damage;
                                    if ((damage = GameData.role_skillDamages[skill - 1] + this.monsterStats[this.activeMonster][5] - this.team[this.targetChar].sumStatsD()) > 0) {
                                        this.team[this.targetChar].stats[3] -= damage;
                                    } else {
                                        this.team[this.targetChar].stats[3]--;
                                    }
                                    if (this.team[this.targetChar].stats[3] < 0) {
                                        this.team[this.targetChar].stats[3] = 0;
                                    }
                                }
                            }
                        } else {
                            this.monsterStats[this.activeMonster][2] -= GameData.role_skillMps[skill - 1];
                            if (this.team[this.targetChar].stats[3] > 0) {
                                int damage;
                                if ((damage = GameData.role_skillDamages[skill - 1] + this.monsterStats[this.activeMonster][5] - this.team[this.targetChar].sumStatsD()) > 0) {
                                    this.team[this.targetChar].stats[3] -= damage;
                                } else {
                                    this.team[this.targetChar].stats[3]--;
                                }
                                if (this.team[this.targetChar].stats[3] < 0) {
                                    this.team[this.targetChar].stats[3] = 0;
                                    return;
                                }
                            }
                        }
                    } else {
                        this.monsterStats[this.activeMonster][2] -= GameData.role_skillMps[skill - 1];
                        if (this.team[this.targetChar].stats[3] > 0) {
                            int damage;
                            if ((damage = GameData.role_skillDamages[skill - 1] + this.monsterStats[this.activeMonster][5] - this.team[this.targetChar].sumStatsD()) > 0) {
                                this.team[this.targetChar].stats[3] -= damage;
                            } else {
                                this.team[this.targetChar].stats[3]--;
                            }
                            if (this.team[this.targetChar].stats[3] < 0) {
                                this.team[this.targetChar].stats[3] = 0;
                                return;
                            }
                        }
                    }
                } else {
                    this.monsterStats[this.activeMonster][2] -= GameData.role_skillMps[skill - 1];
                    if (this.team[this.targetChar].stats[3] > 0) {
                        int damage;
                        if ((damage = GameData.role_skillDamages[skill - 1] + this.monsterStats[this.activeMonster][5] - this.team[this.targetChar].sumStatsD()) > 0) {
                            this.team[this.targetChar].stats[3] -= damage;
                        } else {
                            this.team[this.targetChar].stats[3]--;
                        }
                        if (this.team[this.targetChar].stats[3] < 0) {
                            this.team[this.targetChar].stats[3] = 0;
                            return;
                        }
                    }
                }
            } else {
                this.monsterStats[this.activeMonster][2] -= GameData.role_skillMps[skill - 1];
                if (this.team[this.targetChar].stats[3] > 0) {
                    int damage;
                    if ((damage = GameData.role_skillDamages[skill - 1] + this.monsterStats[this.activeMonster][5] - this.team[this.targetChar].sumStatsD()) > 0) {
                        this.team[this.targetChar].stats[3] -= damage;
                    } else {
                        this.team[this.targetChar].stats[3]--;
                    }
                    if (this.team[this.targetChar].stats[3] < 0) {
                        this.team[this.targetChar].stats[3] = 0;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns target codes (10 plus slot) of living monsters in slot order; an empty array when
     * none are alive.
     */
    public final byte[] liveEnemyTargets() {
        Object unused = null;
        int count = 0;
        for (int i1 = 0; i1 < this.monsterStats.length; i1++) {
            if (this.monsterStats[i1][0] > 0) {
                count++;
            }
        }
        byte[] result = new byte[count];
        int next = 0;
        for (int i2 = 0; i2 < this.monsterStats.length; i2++) {
            if (this.monsterStats[i2][0] > 0) {
                result[next] = (byte) (i2 + 10);
                next++;
            }
        }
        return result;
    }

    /**
     * Monster defense for skills: base defense slot 6 plus the defense bonus in slot 16.
     */
    private int enemyDefense(int index) {
        return this.monsterStats[index][6] + this.monsterStats[index][16];
    }

    /**
     * Picks the level-skill line for the actor's current level and teaches the first skill in it
     * the actor lacks, returning the learned message, or null when nothing is learned. Lines read
     * minLevel+condition=ids.
     */
    private static String skillTextForLevel(String levelSkill, Actor actor) {
        Object unused = null;
        String level = String.valueOf(actor.stats[0]);
        String text = levelSkill;
        String entry;
        found: {
            if (levelSkill != null && level != null && !text.equals("") && !level.equals("")) {
                String[] lines;
                // Lines are scanned from the last, so the latest line whose minLevel is at or
                // below the level wins and earlier lines are not consulted.
                for (int i = (lines = GameUtils.splitLines(text, "\r\n")).length - 1; lines != null && i >= 0; i--) {
                    if (lines[i] != null && !lines[i].equals("")) {
                        int plus = lines[i].indexOf("+");
                        int minLevel = Integer.parseInt(lines[i].substring(0, plus));
                        if (Integer.parseInt(level) >= minLevel) {
                            entry = lines[i].substring(plus + 1, lines[i].length());
                            break found;
                        }
                    }
                }
                entry = null;
            } else {
                entry = null;
            }
        }
        String rule = entry;
        if (entry != null) {
            Object unusedRule = null;
            int eq = rule.indexOf("=");
            int[] skills = GameUtils.splitToInts(rule.substring(eq + 1, rule.length()), ",");
            String condition;
            if ((condition = rule.substring(0, eq)) != null && !condition.equals("")) {
                String[] parts;
                int[][] conditions = new int[(parts = GameUtils.splitLines(condition, ";")).length][];
                for (int i = 0; i < conditions.length; i++) {
                    conditions[i] = GameUtils.splitToInts(parts[i], ",");
                }
            }
            // Only lines with an empty condition teach anything, and only one skill per call: 12
            // if unknown, else 13.
            if (condition.equals("")) {
                for (int i = 0; skills != null && i < skills.length; i++) {
                    if (!GameUtils.containsByte(actor.skillIds, skills[i])) {
                        actor.skillIds = GameUtils.appendByte(actor.skillIds, skills[i]);
                        GameData.appendSkill(actor, GameData.createSkill(skills[i]));
                        String learned;
                        return learned = new String(new StringBuffer().append(actor.label).append("\u4e60\u5f97")
                                .append(GameData.role_skillNames[skills[i] - 1]).toString());
                    }
                }
            }
        }
        return null;
    }

    /**
     * While the heal notice runs, shows each living member's per-turn heal from stats[31] above
     * its head, counting down teamDisplayTimer.
     */
    private void drawHealBonus(Graphics graphics) {
        int i;
        if (this.teamHealShown) {
            for (i = 0; i < this.team.length; ++i) {
                if (this.team[i].stats[3] > 0) {
                    graphics.setColor(16711680);
                    graphics.drawString(new StringBuffer().append("+").append(String.valueOf(this.team[i].stats[31])).toString(), this.playerX[i], this.playerY[i] - this.team[i].extra, 33);
                }
            }

            --this.teamDisplayTimer;
            if (this.teamDisplayTimer <= 0) {
                this.teamHealShown = false;
            }
        }
    }

    /**
     * Shows each living monster's per-turn damage from slot 21, but only once the heal notice is
     * gone; its timer also waits, so both notices appear one after the other.
     */
    private void drawMonsterDamage(Graphics graphics) {
        if (this.enemyDamageShown && !this.teamHealShown) {
            for (int i = 0; i < this.monsterStats.length; ++i) {
                if (this.monsterStats[i][0] > 0) {
                    graphics.setColor(16711680);
                    graphics.drawString(new StringBuffer().append("-").append(String.valueOf(this.monsterStats[i][21])).toString(), this.enemyX[i], this.enemyY[i] - this.monsters[i].height, 33);
                }
            }

            --this.enemyDisplayTimer;
            if (this.enemyDisplayTimer <= 0) {
                this.enemyDamageShown = false;
            }
        }
    }

    /**
     * Adds pendingSummon as the last team member and makes it the active member. For any id other
     * than 40 its stats and battle skills come from that enemy's block in enemy.txt. Positions,
     * draw order, turn order and offsets are rebuilt for the larger team.
     */
    public final void addSummon(byte enemyId) {
        Actor[] newTeam = new Actor[this.team.length + 1];
        System.arraycopy(this.team, 0, newTeam, 0, this.team.length);
        this.team = newTeam;
        this.team[this.team.length - 1] = this.pendingSummon;
        this.pendingSummon = null;
        if (enemyId != 40) {
            String enemyText;
            String enemyBlock;
            int[] data;
            if ((data = GameUtils.extractInts(enemyBlock = GameUtils.between(enemyText = GameUtils.readResourceText("/txt/enemy.txt"),
                    new StringBuffer().append("enemy").append(enemyId).append(":").toString(),
                    new StringBuffer().append("enemy").append(enemyId).append("End").toString()), "data:", "dataEnd", "=")) != null
                    && this.team[this.team.length - 1] != null) {
                if (this.team[this.team.length - 1].stats == null) {
                    this.team[this.team.length - 1].stats = new int[this.team[0].stats.length];
                }

                // Enemy data maps onto member slots: data 0 to HP, 1 max HP, 2 MP, 3 max MP, 4 to
                // 6 onto 7 to 9, 8 speed; the threshold copies the previous member's.
                this.team[this.team.length - 1].stats[1] = data[9];
                this.team[this.team.length - 1].stats[2] = this.team[this.team.length - 2].stats[2];
                this.team[this.team.length - 1].stats[3] = data[0];
                this.team[this.team.length - 1].stats[4] = data[1];
                this.team[this.team.length - 1].stats[5] = data[2];
                this.team[this.team.length - 1].stats[6] = data[3];
                this.team[this.team.length - 1].stats[7] = data[4];
                this.team[this.team.length - 1].stats[8] = data[5];
                this.team[this.team.length - 1].stats[9] = data[6];
                this.team[this.team.length - 1].stats[11] = data[8];
            }

            if (GameUtils.extractBytes(enemyBlock, "skill:", "end", "=") != null) {
                this.team[this.team.length - 1].battleSkillIds = GameUtils.extractBytes(enemyBlock, "skill:", "end", "=");
            }
        }

        BattleScene s1 = this;
        String posText;
        String teamPos = GameUtils.between(posText = GameUtils.readResourceText("/txt/battlepos.txt"), "team:", "teamEnd");
        GameUtils.between(posText, "enemy:", "enemyEnd");
        s1.playerX = new short[s1.team.length];
        s1.playerY = new short[s1.team.length];
        s1.drawOrder = null;
        String slot;
        if (s1.team.length == 1) {
            slot = GameUtils.between(teamPos, "amount1:", "amount1End");
            s1.playerX[0] = GameUtils.getShort(slot, "x");
            s1.playerY[0] = GameUtils.getShort(slot, "y");
            s1.drawOrder = new byte[]{0};
        } else if (s1.team.length == 2) {
            slot = GameUtils.between(teamPos, "amount2:", "amount2End");
            s1.playerX = GameUtils.getShorts(slot, "x");
            s1.playerY = GameUtils.getShorts(slot, "y");
            // A two-member team always draws member 1 first here instead of reading drawOrder.
            s1.drawOrder = new byte[]{1, 0};
        } else if (s1.team.length == 3) {
            slot = GameUtils.between(teamPos, "amount3:", "amount3End");
            s1.playerX = GameUtils.getShorts(slot, "x");
            s1.playerY = GameUtils.getShorts(slot, "y");
            s1.drawOrder = GameUtils.getBytes(slot, "drawOrder");
        } else if (s1.team.length == 4) {
            slot = GameUtils.between(teamPos, "amount4:", "amount4End");
            s1.playerX = GameUtils.getShorts(slot, "x");
            s1.playerY = GameUtils.getShorts(slot, "y");
            s1.drawOrder = GameUtils.getBytes(slot, "drawOrder");
        }

        this.team[this.team.length - 1].posX = this.playerX[this.team.length - 1];
        this.team[this.team.length - 1].posY = this.playerY[this.team.length - 1];
        this.team[this.team.length - 1].extra = 55;
        // The portrait is picked by which of the two special labels the summon has.
        if (this.team[this.team.length - 1].label.equals("\u5996\u517d")) {
            this.team[this.team.length - 1].image = GameUtils.loadImage("/sys/yaoshou.png");
        } else if (this.team[this.team.length - 1].label.equals("\u7075\u517d")) {
            this.team[this.team.length - 1].image = GameUtils.loadImage("/sys/linshou.png");
        }

        short[][] oldOrder = this.turnOrder;
        this.turnOrder = null;
        this.turnOrder = new short[oldOrder.length + 1][2];

        for (byte row = 0; row < oldOrder.length; ++row) {
            for (byte col = 0; col < oldOrder[row].length; ++col) {
                this.turnOrder[row][col] = oldOrder[row][col];
            }
        }

        // The summon joins the turn order with a fixed speed of 10 and is appended to turnOrderIds
        // before the re-sort.
        this.turnOrder[oldOrder.length][0] = (short) (this.team.length - 1);
        this.turnOrder[oldOrder.length][1] = 10;
        byte[] newIds = new byte[this.turnOrderIds.length + 1];
        System.arraycopy(this.turnOrderIds, 0, newIds, 0, this.turnOrderIds.length);
        this.turnOrderIds = newIds;
        this.turnOrderIds[this.turnOrderIds.length - 1] = (byte) (this.team.length - 1);
        this.sortBySpeed(this.turnOrder);
        // The last turnOrderIds entry is the summon, so it becomes the active member.
        this.turnIndex = (byte) (this.team.length - 1);
        this.activeChar = this.turnOrderIds[this.turnIndex];
        this.actOffsetX = new byte[this.team.length];
        this.actOffsetY = new byte[this.team.length];
    }

    /**
     * Gives other classes in the package the monster actors, which nextTurn nulls as monsters die.
     */
    static FrameActor[] getMonsters(BattleScene battle) {
        return battle.monsters;
    }
}
