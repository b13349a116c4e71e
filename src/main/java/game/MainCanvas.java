/*
 * Runs the game's render loop on its own thread and routes key and touch input by the static state
 * value: 3 is the menu, 4 is the battle or map controller, and 5 is the paused screen. run() draws
 * the current screen into the inherited off-screen buffer, requests a repaint and sleeps 12 ms per
 * pass, while key and pointer callbacks arrive on the platform event thread. The battle branch of
 * keyPressed and the battle render both lock this canvas, so key handling cannot change battle
 * state in the middle of a battle frame. Most of keyPressed is turn-based command input: it moves
 * turnPhase through the command menu, attack target, skill and item lists and their target
 * screens. It stores each member's action in stateC and its targets in dataBytes, and calls
 * nextTurn once the last member in turnOrderIds has chosen. hideNotify and the case 5 branch of
 * keyPressed work as a pair to pause and resume music and to restore the saved state.
 */
package game;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import level.AnimData;
import app.ui.ActionEntry;
import app.ui.GameUtils;
import app.ui.KeyMapper;
import app.ui.ScreenRegions;

// MainCanvas — extends GameCanvas, drives the game loop.
public final class MainCanvas extends GameCanvas implements Runnable {
    public Display display;
    /**
     * Graphics of the inherited off-screen buffer, fetched once; every frame drawn in run() goes
     * through this one object.
     */
    private Graphics graphics;
    /**
     * Canvas size, read once in the constructor after full-screen mode is set, and used for every
     * full-canvas repaintRegion call.
     */
    short screenWidth;
    short screenHeight;
    /**
     * Loop condition for run(); once it turns false the loop ends and threadStarted is cleared.
     */
    public boolean running;
    /**
     * Set by hideNotify and cleared by showNotify; while it is true, run() only sleeps in 10 ms
     * steps and draws nothing.
     */
    public boolean paused;
    /**
     * Frame count kept in the byte range 0 to 126; run() resets it to 0 when it reaches 127.
     */
    public byte frameCounter;
    Thread gameThread = null;
    /**
     * Last constructed canvas; the key and pointer handlers reach battle, busy and the screen size
     * through it.
     */
    public static MainCanvas instance;
    /**
     * Screen selector shared by the loop and every handler: 3 draws and routes input to the menu,
     * 4 to the battle controller, and 5 shows the paused screen. The exit sequence sets it to 0.
     */
    public static byte state;
    /**
     * State to return to when a key press leaves the paused screen; only hideNotify writes it, and
     * only when the state is not already 5.
     */
    private byte savedState;
    MenuScreen menu;
    Battle battle;
    /**
     * One bit per mapped key index, set on press and removed by consumeKeys once the same bit
     * shows up in keyReleasedMask.
     */
    protected int keyHeld;
    /**
     * Bits of released keys; consumeKeys runs right after every press and release, so this mask is
     * normally emptied again at once.
     */
    protected int keyReleasedMask;
    /**
     * Cleared when run() leaves its loop.
     */
    boolean threadStarted;
    /**
     * While true, every key press in the battle state is dropped before any battle logic runs.
     */
    boolean busy;
    /**
     * Re-entry guard for keyPressed: a press that arrives while another is being handled skips the
     * dispatch and the debug shortcuts.
     */
    private boolean handlingKey;
    /**
     * Start and end times of one loop pass, used only to compute fps.
     */
    private long frameStartTime;
    private long frameEndTime;
    /**
     * Passes per second from the last pass, 1000 divided by its length in ms; for example, 8 ms of
     * drawing plus the 12 ms sleep gives 20 ms and an fps of 50.
     */
    long fps;

    public MainCanvas(Display d) {
        // Full-screen mode is switched on before getWidth and getHeight are read, so the cached
        // size is the full-screen size that later repaints use.
        setFullScreenMode(true);
        display = d;
        // All drawing goes to the inherited off-screen buffer rather than to a Graphics passed
        // into paint.
        graphics = super.buffer.getGraphics();
        // The shared font set here applies to every string drawn through this Graphics, including
        // the paused-screen prompt.
        graphics.setFont(GameUtils.font);
        screenWidth = (short)this.getWidth();
        screenHeight = (short)this.getHeight();
        // The loop is not started here; running begins false, so run() ends at once unless running
        // is set before the thread starts.
        running = false;
        paused = false;
        // Publishes this canvas as the static instance that the input handlers read battle and
        // busy through.
        instance = this;
    }

    // === HIDE NOTIFY ===
    protected final void hideNotify() {
        // Stops run() from drawing while the canvas is hidden.
        paused = true;
        // Only the first hide records the previous state; a second hide while already at 5 would
        // otherwise write 5 into savedState and lose the screen to return to.
        if (state != 5) {
            savedState = state;
            state = 5;
        }
        // Battle music takes precedence: if a battle player exists it is paused and the menu
        // player is left alone. The case 5 branch of keyPressed resumes the players in the same
        // order.
        if (battle != null && battle.musicPlayer != null) {
            battle.musicPlayer.pause();
            return;
        }
        if (instance != null && menu != null && menu.bgmPlayer != null) {
            menu.bgmPlayer.pause();
        }
    }

    // === SHOW NOTIFY ===
    protected final void showNotify() {
        // Only the loop pause is lifted; state stays at 5, so the paused screen keeps showing
        // until a key press restores savedState.
        paused = false;
    }

    // === KEY PRESSED ===
    protected final void keyPressed(int keyCode) {
        // mapKey returns 0 for a key it does not map; such a key sets no bit, but the raw keyCode
        // is still dispatched below.
        int keyIdx = KeyMapper.mapKey(keyCode);
        if (keyIdx != 0) {
            // For example, index 3 gives mask 8: the press sets bit 3 in keyHeld and removes any
            // pending release for that key.
            int mask = 1 << keyIdx;
            keyHeld |= mask;
            keyReleasedMask &= ~mask;
            // The returned mask is discarded; the call applies any pending releases to keyHeld
            // right away.
            consumeKeys();
        }

        // Every break inside the switch below leaves only the switch, so the debug shortcuts still
        // run and the guard is still reset at the end.
        if (!handlingKey) {
            handlingKey = true;
            switch (state) {
                case 3:
                    if (menu != null) menu.handleKey(keyCode);
                    break;

                case 4: {
                    // Locks the same monitor that run() holds while drawing the battle, so battle
                    // state is never changed while a battle frame is being rendered.
                    synchronized (this) {
                        if (battle == null) break;

                        final Battle b = battle;
                        final int key = keyCode;

                   {
                        Battle d = b;
                        // Each of these breaks exits the whole state switch: the key is dropped
                        // while the canvas is busy, while the battle is not ready, or while its
                        // input is locked.
                        if (instance.busy) break;
                        if (!d.ready) break;
                        if (d.inputLocked) break;

                        // Stage 2 is play: mode 3 goes to InputHandler, mode 4 to the battle
                        // command handling below, and every other mode to MapInput. Stage 3 is the
                        // exit sequence.
                        if (d.stage == 2) {
                            if (d.mode == 3) {
                                InputHandler.handleKey(key);
                            } else if (d.mode == 4) {
                                // ---- Battle mode keys ----
                                final int kk = key;
                                // Same mapping as keyIdx; every battle comparison uses this value,
                                // with 8 or keySoftLeft meaning confirm and keySoftRight meaning
                                // back.
                                int mapped = KeyMapper.mapKey(kk);
                                if (instance.battle.mode != 4) break;
                                // Input is accepted only after the scene has loaded (loadState 1)
                                // and while no fade is running.
                                if (instance.battle.scene.loadState != 1) break;
                                if (instance.battle.scene.fading) break;
                                // Phase 1 is command input, and turnPhase picks the sub-screen: 0
                                // is the command menu, 1 the attack target, 2 the skill list, 21
                                // the skill target, 3 the item list and 31 the item target.
                                if (instance.battle.scene.phase == 1) {
                                    int tp = instance.battle.scene.turnPhase;
                                    if (tp == 0) {
                                        // The acting member is the team entry whose index is
                                        // stored at turnOrderIds[turnIndex].
                                        Actor unit = instance.battle.scene.team[instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex]];
                                        if (mapped == 8 || mapped == KeyMapper.keySoftLeft) {
                                            // Confirm
                                            if (unit.stats[33] > 0) {
                                                // this unit's turn is skipped
                                                if (instance.battle.scene.turnIndex >= instance.battle.scene.turnOrderIds.length - 1) {
                                                    // If the skipped member is last in turnOrderIds, the
                                                    // round starts through nextTurn; otherwise the next
                                                    // member becomes active with the command menu reset
                                                    // to entry 0.
                                                    instance.battle.scene.nextTurn();
                                                } else {
                                                    instance.battle.scene.turnIndex++;
                                                    instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                    instance.battle.scene.menuIndex = 0;
                                                    if (instance.battle.scene.turnIndex == 0) {
                                                        ScreenRegions.setMode(0);
                                                    }
                                                }
                                            } else {
                                                // stats[3] at or below zero is the same test the
                                                // target confirms use to pass over members who
                                                // cannot act; such a member is stepped over on
                                                // confirm just like a skipped one.
                                                if (unit.stats[3] <= 0 && instance.battle.scene.turnIndex >= instance.battle.scene.turnOrderIds.length - 1) {
                                                    instance.battle.scene.nextTurn();
                                                } else if (unit.stats[3] <= 0) {
                                                    instance.battle.scene.turnIndex++;
                                                    instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                    instance.battle.scene.menuIndex = 0;
                                                    if (instance.battle.scene.turnIndex == 0) {
                                                        ScreenRegions.setMode(0);
                                                    }
                                                } else if (instance.battle.scene.menuIndex == 0) { // Attack
                                                    // dataBytes holds the chosen targets: an enemy as 10
                                                    // plus its monsterStats index, a team member as a
                                                    // small index. A missing or multi-target list is
                                                    // replaced by a single entry pointing at the first
                                                    // enemy.
                                                    if (unit.dataBytes == null || unit.dataBytes.length > 1) {
                                                        unit.dataBytes = new byte[]{10};
                                                    }
                                                    // A single enemy target kept from earlier (10 or
                                                    // more) is reused. A team value is moved to the
                                                    // first enemy whose monsterStats[...][0] is above
                                                    // zero, stopping at the last enemy; for example,
                                                    // with 3 enemies where enemy 0 is at 0 and enemy 1
                                                    // is alive, the target becomes 11.
                                                    if (unit.dataBytes[0] < 10) {
                                                        unit.dataBytes[0] = 10;
                                                        while (instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1) {
                                                            unit.dataBytes[0]++;
                                                        }
                                                    }
                                                    // Attack only opens target selection; the command is
                                                    // recorded when that screen is confirmed.
                                                    instance.battle.scene.turnPhase = 1;
                                                    ScreenRegions.setMode(3);
                                                } else if (instance.battle.scene.menuIndex == 4) { // Skill
                                                    // The skill list opens on its first row with a clip
                                                    // box at 78,60, of width stepCounter minus 5 and six
                                                    // lines high; for example, a lineHeight of 14 gives
                                                    // a height of 84.
                                                    instance.battle.scene.cursorRow = 0;
                                                    instance.battle.scene.turnPhase = 2;
                                                    instance.battle.scene.clipX = 78;
                                                    instance.battle.scene.clipWidth = (short)(GameData.stepCounter - 5);
                                                    instance.battle.scene.clipHeight = (short)(GameUtils.lineHeight * 6);
                                                    instance.battle.scene.scrollOffset = 0;
                                                    instance.battle.scene.clipY = 60;
                                                    ScreenRegions.setMode(3);
                                                } else if (instance.battle.scene.menuIndex == 1) { // Item
                                                    // The item list uses the same clip box as the skill
                                                    // list but keeps itemCursor where it was.
                                                    instance.battle.scene.clipX = 78;
                                                    instance.battle.scene.clipWidth = (short)(GameData.stepCounter - 5);
                                                    instance.battle.scene.clipHeight = (short)(GameUtils.lineHeight * 6);
                                                    instance.battle.scene.scrollOffset = 0;
                                                    instance.battle.scene.clipY = 60;
                                                    instance.battle.scene.turnPhase = 3;
                                                    ScreenRegions.setMode(3);
                                                } else if (instance.battle.scene.menuIndex == 3) { // Escape
                                                    // escapeMsg stays null on success and is shown only
                                                    // when the escape does not happen.
                                                    boolean escaped = false;
                                                    String escapeMsg = null;
                                                    if (!instance.battle.scene.cannotFlee) {
                                                        // Holding any of item 31 or item 32 makes the escape
                                                        // certain, with no roll.
                                                        if (GameData.getItemCount(31) > 0 || GameData.getItemCount(32) > 0) {
                                                            escaped = true;
                                                        } else {
                                                            // The generator is reseeded from the clock on every
                                                            // attempt.
                                                            Random rng = new Random();
                                                            rng.setSeed(System.currentTimeMillis());
                                                            // Integer.MAX_VALUE / 21474836 is 100, so roll falls
                                                            // in 0 to 100 and only 0 to 33 succeed, about one
                                                            // try in three; for example, nextInt 900000000 gives
                                                            // 41, which fails.
                                                            int roll = Math.abs(rng.nextInt()) / 21474836;
                                                            if (roll > 33 || instance.battle.scene.cannotFlee) {
                                                                escapeMsg = "逃跑失败";
                                                            } else escaped = true;
                                                        }
                                                    } else {
                                                        escapeMsg = "逃跑无效";
                                                    }
                                                    // A successful escape closes the battle, then either
                                                    // unloads and reloads or keeps resources depending
                                                    // on unloadBeforeBattle; phase 4 ends the battle
                                                    // with the same sequence.
                                                    if (escaped) {
                                                        instance.battle.close();
                                                        if (GameMIDlet.instance.unloadBeforeBattle) {
                                                            instance.battle.closeAndLoad();
                                                        } else {
                                                            instance.battle.closeKeep();
                                                        }
                                                    } else {
                                                        // A failed escape still spends the round: every
                                                        // member gets stateC 3, the message is shown with
                                                        // messageTimer set to 50, and nextTurn runs.
                                                        for (int i2 = 0; i2 < instance.battle.scene.team.length; i2++)
                                                            instance.battle.scene.team[i2].stateC = 3;
                                                        instance.battle.scene.message = escapeMsg;
                                                        instance.battle.scene.messageTimer = 50;
                                                        instance.battle.scene.messageShown = true;
                                                        instance.battle.scene.nextTurn();
                                                    }
                                                } else if (instance.battle.scene.menuIndex == 2) {
                                                    // Auto battle gives every member stateC 0, the same
                                                    // value the attack confirm records, and starts the
                                                    // round at once. A key press during phase 2 or 3
                                                    // clears autoBattleRequested again.
                                                    instance.battle.scene.autoBattleRequested = true;
                                                    instance.battle.scene.autoBattle = true;
                                                    for (int i2 = 0; i2 < instance.battle.scene.team.length; i2++)
                                                        instance.battle.scene.team[i2].stateC = 0;
                                                    instance.battle.scene.nextTurn();
                                                }
                                            }
                                        } else if (mapped == 1) { // UP
                                            // The command menu is laid out as a cross: 0 in the
                                            // center, 1 above, 3 below, 4 on the left and 2 on the
                                            // right. For example, RIGHT from 4 gives 0 and RIGHT
                                            // again gives 2, and a further RIGHT at 2 does
                                            // nothing.
                                            switch (instance.battle.scene.menuIndex) {
                                                case 0: case 2: case 4: instance.battle.scene.menuIndex = 1; break;
                                                case 3: instance.battle.scene.menuIndex = 0; break;
                                            }
                                        } else if (mapped == 6) { // DOWN
                                            // DOWN mirrors UP: the middle row goes to 3, 1 comes
                                            // back to 0, and DOWN at 3 changes nothing.
                                            switch (instance.battle.scene.menuIndex) {
                                                case 0: case 2: case 4: instance.battle.scene.menuIndex = 3; break;
                                                case 1: instance.battle.scene.menuIndex = 0; break;
                                            }
                                        } else if (mapped == 2) { // LEFT
                                            // LEFT and RIGHT work the same way on the horizontal
                                            // arm, with 4 on the left and 2 on the right.
                                            switch (instance.battle.scene.menuIndex) {
                                                case 0: case 1: case 3: instance.battle.scene.menuIndex = 4; break;
                                                case 2: instance.battle.scene.menuIndex = 0; break;
                                            }
                                        } else if (mapped == 5) { // RIGHT
                                            switch (instance.battle.scene.menuIndex) {
                                                case 0: case 1: case 3: instance.battle.scene.menuIndex = 2; break;
                                                case 4: instance.battle.scene.menuIndex = 0; break;
                                            }
                                        } else if (mapped == KeyMapper.keySoftRight) { // back
                                            // Back hands the command menu to the previous member
                                            // in turnOrderIds; at the first member it only
                                            // restores touch region mode 0.
                                            if (instance.battle.scene.turnIndex > 0) {
                                                instance.battle.scene.turnIndex--;
                                                instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                instance.battle.scene.menuIndex = 0;
                                                if (instance.battle.scene.turnIndex == 0) {
                                                    ScreenRegions.setMode(0);
                                                }
                                            } else {
                                                ScreenRegions.setMode(0);
                                            }
                                        }
                                    } else if (tp == 1) { // attack target selection
                                        Actor unit = instance.battle.scene.team[instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex]];
                                        if (mapped == 8 || mapped == KeyMapper.keySoftLeft) {
                                            // Confirm
                                            unit.stateC = 0; // attack stance
                                            // The last member's confirm starts the round;
                                            // otherwise the next member in turnOrderIds becomes
                                            // active.
                                            if (instance.battle.scene.turnIndex >= instance.battle.scene.turnOrderIds.length - 1) {
                                                instance.battle.scene.nextTurn();
                                            } else {
                                                instance.battle.scene.turnIndex++;
                                                instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                // If that member cannot act, the scan moves to the
                                                // first later member who can. For example, in an
                                                // order of 3 with member 1 down and member 2 up,
                                                // confirming at index 0 sets turnIndex to 2. If no
                                                // later member can act, the round starts.
                                                if (instance.battle.scene.team[instance.battle.scene.activeChar].stats[3] <= 0) {
                                                    boolean found = false;
                                                    for (int i2 = instance.battle.scene.turnIndex + 1; i2 < instance.battle.scene.turnOrderIds.length; i2++) {
                                                        if (instance.battle.scene.team[instance.battle.scene.turnOrderIds[i2]].stats[3] > 0) {
                                                            instance.battle.scene.turnIndex = (byte)i2;
                                                            instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (found) {
                                                        instance.battle.scene.turnPhase = 0;
                                                        instance.battle.scene.menuIndex = 0;
                                                    } else {
                                                        instance.battle.scene.nextTurn();
                                                    }
                                                } else {
                                                    instance.battle.scene.turnPhase = 0;
                                                    instance.battle.scene.menuIndex = 0;
                                                }
                                            }
                                        } else if (mapped == 1) { // UP
                                            // UP steps toward the first enemy (value 10), skipping
                                            // enemies whose monsterStats[...][0] is zero or less,
                                            // and stops at the first enemy whatever its value.
                                            if (unit.dataBytes[0] > 10) {
                                                unit.dataBytes[0]--;
                                                while (instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 > 0) {
                                                    unit.dataBytes[0]--;
                                                }
                                            }
                                        } else if (mapped == 6) { // DOWN
                                            // DOWN steps toward the last enemy (10 + enemyCount -
                                            // 1) with the same skipping; for example, with
                                            // enemyCount 4, target 11 and enemy 2 down, the target
                                            // becomes 13.
                                            if (unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1) {
                                                unit.dataBytes[0]++;
                                                while (instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1) {
                                                    unit.dataBytes[0]++;
                                                }
                                            }
                                        } else if (mapped == KeyMapper.keySoftRight) { // back
                                            // Back returns to the command menu; the chosen target
                                            // stays in dataBytes and is reused if Attack is picked
                                            // again.
                                            instance.battle.scene.turnPhase = 0;
                                            ScreenRegions.setMode(0);
                                        }
                                    } else if (tp == 2) { // skill list
                                        Actor unit;
                                        // A member without skills ignores every key in this chain;
                                        // the back check further down sits outside it and still
                                        // works.
                                        if ((unit = instance.battle.scene.team[instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex]]).battleSkillIds == null) {
                                            // skip
                                        } else if (mapped == 8 || mapped == KeyMapper.keySoftLeft) {
                                            Skill skill;
                                            // stats[5] is compared with the skill's mpCost; when
                                            // it is lower, only a message is shown and the list
                                            // stays open.
                                            if (unit.stats[5] < (skill = unit.battleSkills[instance.battle.scene.cursorRow]).mpCost) {
                                                instance.battle.showMessage("MP不足");
                                            } else {
                                                // stateB records the chosen row. Skill data is
                                                // looked up by skill id minus one: types 2 and 3
                                                // target enemies (the else branch), type 1 targets
                                                // team members, and type 10 summons.
                                                unit.stateB = instance.battle.scene.cursorRow;
                                                if (GameData.role_skillTypes[unit.battleSkillIds[unit.stateB] - 1] != 2 && GameData.role_skillTypes[unit.battleSkillIds[unit.stateB] - 1] != 3) {
                                                    if (GameData.role_skillTypes[unit.battleSkillIds[unit.stateB] - 1] == 1) {
                                                        // For a type 1 skill the range picks the targets: 1
                                                        // starts on the acting member and can be moved in
                                                        // turnPhase 21, 2 lists every team index, and 3 is
                                                        // fixed on the acting member.
                                                        int eff = GameData.role_skillRanges[unit.battleSkillIds[unit.stateB] - 1];
                                                        if (eff == 1) { // single target
                                                            unit.dataBytes = new byte[1];
                                                            // selectedIndex is the position in drawOrder that
                                                            // the team target cursor moves over; dataBytes[0]
                                                            // stores the drawOrder value at that position.
                                                            instance.battle.scene.selectedIndex = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                            unit.dataBytes[0] = instance.battle.scene.drawOrder[instance.battle.scene.selectedIndex];
                                                        } else if (eff == 2) { // area
                                                            unit.dataBytes = new byte[instance.battle.scene.team.length];
                                                            for (int i2 = 0; i2 < instance.battle.scene.team.length; i2++) {
                                                                unit.dataBytes[i2] = (byte)i2;
                                                            }
                                                        } else if (eff == 3) { // self
                                                            unit.dataBytes = new byte[1];
                                                            instance.battle.scene.selectedIndex = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                            unit.dataBytes[0] = instance.battle.scene.drawOrder[instance.battle.scene.selectedIndex];
                                                        }
                                                        instance.battle.scene.turnPhase = 21;
                                                    } else if (GameData.role_skillTypes[unit.battleSkillIds[unit.stateB] - 1] == 10) { // summon
                                                        // A team of three is treated as already holding a
                                                        // summon; the message is shown and the break leaves
                                                        // the whole state switch without paying MP.
                                                        if (instance.battle.scene.team.length == 3) {
                                                            instance.battle.showMessage("已召唤");
                                                            break;
                                                        }
                                                        // MP is paid here, before the summon is built.
                                                        unit.stats[5] -= unit.battleSkills[unit.stateB].mpCost; // mpCost
                                                        AnimData mctx = new AnimData();
                                                        if (instance.battle.scene.pendingSummon != null) {
                                                            instance.battle.scene.pendingSummon = null;
                                                        }
                                                        // A fresh FrameActor replaces any summon still
                                                        // pending.
                                                        instance.battle.scene.pendingSummon = new FrameActor();
                                                        // The animation is loaded with cacheFlag set; one
                                                        // fixed skill name selects the yaoshou files and
                                                        // label, and any other name selects the lingshou
                                                        // ones.
                                                        mctx.cacheFlag = true;
                                                        if (unit.battleSkills[unit.stateB].name.equals("\u5524\u5996\u672f")) {
                                                            mctx.load("/battle/role/yaoshou.ani");
                                                            mctx.setResourcePath("/battle/role/");
                                                            instance.battle.scene.pendingSummon.spritePath = "/battle/role/yaoshou.ani";
                                                            instance.battle.scene.pendingSummon.label = "妖兽";
                                                        } else {
                                                            mctx.load("/battle/role/lingshou.ani");
                                                            mctx.setResourcePath("/battle/role/");
                                                            instance.battle.scene.pendingSummon.spritePath = "/battle/role/lingshou.ani";
                                                            instance.battle.scene.pendingSummon.label = "灵兽";
                                                        }
                                                        // With cutSpLibImg set, the animation starts playing
                                                        // before it is attached to the actor.
                                                        if (GameMIDlet.instance.cutSpLibImg) {
                                                            mctx.play();
                                                        }
                                                        FrameActor p4;
                                                        (p4 = instance.battle.scene.pendingSummon).frameData = mctx;
                                                        // loadSprite runs after frameData holds the loaded
                                                        // animation; the actor then starts at frame 0 with
                                                        // one loop left and is marked active.
                                                        p4.loadSprite();
                                                        instance.battle.scene.pendingSummon.animIndex = 0;
                                                        instance.battle.scene.pendingSummon.loopsLeft = 1;
                                                        instance.battle.scene.pendingSummon.setFrame(0);
                                                        instance.battle.scene.pendingSummon.active = true;
                                                        // A second fixed name comparison picks the id passed
                                                        // to addSummon: 0x12 for that name and 0x13 for any
                                                        // other.
                                                        if (unit.battleSkills[unit.stateB].name.equals("\u7075\u517d\u8bc0")) {
                                                            instance.battle.scene.addSummon((byte)0x12);
                                                        } else {
                                                            instance.battle.scene.addSummon((byte)0x13);
                                                        }
                                                        // Command input is closed: turnPhase returns to 0
                                                        // and any pending action is cleared before the round
                                                        // starts.
                                                        instance.battle.scene.turnPhase = 0;
                                                        instance.battle.scene.actionPending = false;
                                                        instance.battle.scene.actionFrame = 0;
                                                        // turnCounter is set to the first turnOrder row
                                                        // whose first value is 10 or more, the same offset
                                                        // used for enemy targets; if no row qualifies, it
                                                        // keeps its old value.
                                                        for (byte i2 = 0; i2 < instance.battle.scene.turnOrder.length; i2++) {
                                                            if (instance.battle.scene.turnOrder[i2][0] >= 10) {
                                                                instance.battle.scene.turnCounter = i2;
                                                                break;
                                                            }
                                                        }
                                                        // Like a failed escape, a summon uses the whole
                                                        // round: every member gets stateC 3 and nextTurn
                                                        // runs straight away.
                                                        for (int i2 = 0; i2 < instance.battle.scene.team.length; i2++) {
                                                            instance.battle.scene.team[i2].stateC = 3;
                                                        }
                                                        instance.battle.scene.nextTurn();
                                                    }
                                                } else {
                                                    // Enemy skills: a single-target one starts on the
                                                    // first enemy with monsterStats[...][0] above zero,
                                                    // and any other range takes its list from
                                                    // liveEnemyTargets.
                                                    if (GameData.role_skillRanges[unit.battleSkillIds[unit.stateB] - 1] == 1) {
                                                        unit.dataBytes = new byte[]{10};
                                                        while (instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1) {
                                                            unit.dataBytes[0]++;
                                                        }
                                                    } else {
                                                        unit.dataBytes = instance.battle.scene.liveEnemyTargets();
                                                    }
                                                    // Both enemy cases move on to target confirmation.
                                                    instance.battle.scene.turnPhase = 21;
                                                }
                                            }
                                        } else if (mapped == 1) { // UP
                                            // UP and DOWN clamp at the list ends while LEFT and
                                            // RIGHT wrap around. Each move copies the row into
                                            // stateB and resets GameUtils.offsetX to 0. For
                                            // example, with 4 skills at row 3, DOWN stays at 3 and
                                            // RIGHT goes to 0.
                                            if (instance.battle.scene.cursorRow > 0) instance.battle.scene.cursorRow--;
                                            else instance.battle.scene.cursorRow = 0;
                                            unit.stateB = instance.battle.scene.cursorRow;
                                            GameUtils.offsetX = 0;
                                        } else if (mapped == 6) { // DOWN
                                            if (instance.battle.scene.cursorRow < unit.battleSkillIds.length - 1)
                                                instance.battle.scene.cursorRow++;
                                            else instance.battle.scene.cursorRow = (byte)(unit.battleSkillIds.length - 1);
                                            unit.stateB = instance.battle.scene.cursorRow;
                                            GameUtils.offsetX = 0;
                                        } else if (mapped == 2) { // LEFT
                                            if (instance.battle.scene.cursorRow <= 0)
                                                instance.battle.scene.cursorRow = (byte)(unit.battleSkillIds.length - 1);
                                            else instance.battle.scene.cursorRow--;
                                            unit.stateB = instance.battle.scene.cursorRow;
                                            GameUtils.offsetX = 0;
                                        } else if (mapped == 5) { // RIGHT
                                            if (instance.battle.scene.cursorRow >= unit.battleSkillIds.length - 1)
                                                instance.battle.scene.cursorRow = 0;
                                            else instance.battle.scene.cursorRow++;
                                            unit.stateB = instance.battle.scene.cursorRow;
                                            GameUtils.offsetX = 0;
                                        }
                                        // Back closes the skill list and resets its cursor to 0.
                                        if (mapped == KeyMapper.keySoftRight) {
                                            instance.battle.scene.turnPhase = 0;
                                            instance.battle.scene.cursorRow = 0;
                                            ScreenRegions.setMode(0);
                                        }
                                    } else if (tp == 21) {
                                        Actor unit;
                                        if ((unit = instance.battle.scene.team[instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex]]).battleSkillIds == null) {
                                            // skip
                                        } else if (mapped == 8 || mapped == KeyMapper.keySoftLeft) {
                                            // Confirm
                                            unit.stateC = 1; // magic
                                            // Confirming the skill target records stateC 1 and
                                            // then advances exactly like the attack confirm.
                                            if (instance.battle.scene.turnIndex >= instance.battle.scene.turnOrderIds.length - 1) {
                                                instance.battle.scene.nextTurn();
                                            } else {
                                                instance.battle.scene.turnIndex++;
                                                instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                if (instance.battle.scene.team[instance.battle.scene.activeChar].stats[3] <= 0) {
                                                    boolean found = false;
                                                    for (int i2 = instance.battle.scene.turnIndex + 1; i2 < instance.battle.scene.turnOrderIds.length; i2++) {
                                                        if (instance.battle.scene.team[instance.battle.scene.turnOrderIds[i2]].stats[3] > 0) {
                                                            instance.battle.scene.turnIndex = (byte)i2;
                                                            instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                    if (found) {
                                                        instance.battle.scene.turnPhase = 0;
                                                        instance.battle.scene.menuIndex = 0;
                                                    } else {
                                                        instance.battle.scene.nextTurn();
                                                    }
                                                } else {
                                                    instance.battle.scene.turnPhase = 0;
                                                    instance.battle.scene.menuIndex = 0;
                                                }
                                            }
                                        } else if (mapped == 1) { // UP
                                            // Only single-target skills let the target move. The
                                            // range is read through stateB and the type through
                                            // cursorRow; both hold the same row, because every
                                            // cursor move and the confirm copy cursorRow into
                                            // stateB.
                                            if (GameData.role_skillRanges[unit.battleSkillIds[unit.stateB] - 1] == 1) {
                                                int st = GameData.role_skillTypes[unit.battleSkillIds[instance.battle.scene.cursorRow] - 1];
                                                // Enemy skills step through enemies and skip those
                                                // at zero or less, as in attack selection; team
                                                // skills step selectedIndex through drawOrder.
                                                if (st == 2 || st == 3) {
                                                    if (unit.dataBytes[0] > 10) {
                                                        unit.dataBytes[0]--;
                                                        while (instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 > 0)
                                                            unit.dataBytes[0]--;
                                                    }
                                                } else if (GameData.role_skillTypes[unit.battleSkillIds[instance.battle.scene.cursorRow] - 1] == 1) {
                                                    // selectedIndex stays within 0 to team.length - 1;
                                                    // for example, with 3 members at index 2, UP gives 1
                                                    // and dataBytes[0] becomes drawOrder[1].
                                                    if (instance.battle.scene.selectedIndex > 0) {
                                                        instance.battle.scene.selectedIndex--;
                                                        unit.dataBytes[0] = instance.battle.scene.drawOrder[instance.battle.scene.selectedIndex];
                                                    }
                                                }
                                            }
                                        } else if (mapped == 6) { // DOWN
                                            if (GameData.role_skillRanges[unit.battleSkillIds[unit.stateB] - 1] == 1) {
                                                int st = GameData.role_skillTypes[unit.battleSkillIds[instance.battle.scene.cursorRow] - 1];
                                                if (st == 2 || st == 3) {
                                                    if (unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1) {
                                                        unit.dataBytes[0]++;
                                                        while (instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1)
                                                            unit.dataBytes[0]++;
                                                    }
                                                } else if (GameData.role_skillTypes[unit.battleSkillIds[instance.battle.scene.cursorRow] - 1] == 1) {
                                                    if (instance.battle.scene.selectedIndex < instance.battle.scene.team.length - 1) {
                                                        instance.battle.scene.selectedIndex++;
                                                        unit.dataBytes[0] = instance.battle.scene.drawOrder[instance.battle.scene.selectedIndex];
                                                    }
                                                }
                                            }
                                        }
                                        // Back returns to the skill list with the cursor still on
                                        // the chosen skill.
                                        if (mapped == KeyMapper.keySoftRight) {
                                            instance.battle.scene.turnPhase = 2;
                                        }
                                    } else if (tp == 3) { // item list
                                        Actor unit = instance.battle.scene.team[instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex]];
                                        // With no item list, only the back check below has any
                                        // effect.
                                        if (instance.battle.scene.itemList != null) {
                                            if (mapped == 8 || mapped == KeyMapper.keySoftLeft) {
                                                // Confirm
                                                if (instance.battle.scene.itemList[instance.battle.scene.itemCursor][1] > 0) {
                                                    unit.stateA = instance.battle.scene.itemCursor;
                                                    // Type 1 items target the team: range 1 starts on
                                                    // the acting member, and any other range lists every
                                                    // team index.
                                                    if (GameData.itemTypes[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 1) {
                                                        if (GameData.itemRanges[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 1) {
                                                            unit.dataBytes = new byte[1];
                                                            instance.battle.scene.selectedIndex = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                            unit.dataBytes[0] = instance.battle.scene.drawOrder[instance.battle.scene.selectedIndex];
                                                        } else {
                                                            unit.dataBytes = new byte[instance.battle.scene.team.length];
                                                            for (int i2 = 0; i2 < instance.battle.scene.team.length; i2++) {
                                                                unit.dataBytes[i2] = (byte)i2;
                                                            }
                                                        }
                                                    }
                                                    // Type 2 items pick enemy targets the same way enemy
                                                    // skills do; for any other type, dataBytes keeps
                                                    // whatever it already held.
                                                    if (GameData.itemTypes[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 2) {
                                                        if (GameData.itemRanges[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 1) {
                                                            unit.dataBytes = new byte[]{10};
                                                            for (; instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1; unit.dataBytes[0]++) {
                                                            }
                                                        } else {
                                                            unit.dataBytes = instance.battle.scene.liveEnemyTargets();
                                                        }
                                                    }
                                                    // Every chosen entry moves on to target
                                                    // confirmation.
                                                    instance.battle.scene.turnPhase = 31;
                                                }
                                            } else if (mapped == 1) { // UP
                                                // UP moves back by one only when the cursor is at
                                                // least columnCount from the start, otherwise it
                                                // goes to 0; for example, with columnCount 2, cursor
                                                // 3 gives 2 and cursor 1 gives 0.
                                                if (instance.battle.scene.itemCursor - instance.battle.scene.columnCount >= 0) {
                                                    instance.battle.scene.itemCursor--;
                                                } else {
                                                    instance.battle.scene.itemCursor = 0;
                                                }
                                            } else if (mapped == 6) { // DOWN
                                                // DOWN goes to the last entry when a full row
                                                // further would pass the end, otherwise it moves on
                                                // by one; for example, with 5 items and columnCount
                                                // 2, cursor 2 gives 3 and cursor 3 gives 4.
                                                if (instance.battle.scene.itemCursor + instance.battle.scene.columnCount > instance.battle.scene.itemList.length - 1)
                                                    instance.battle.scene.itemCursor = (byte)(instance.battle.scene.itemList.length - 1);
                                                else instance.battle.scene.itemCursor++;
                                            } else if (mapped == 2) { // LEFT
                                                // LEFT and RIGHT wrap between the first and the last
                                                // entry.
                                                if (instance.battle.scene.itemCursor <= 0)
                                                    instance.battle.scene.itemCursor = (byte)(instance.battle.scene.itemList.length - 1);
                                                else instance.battle.scene.itemCursor--;
                                            } else if (mapped == 5) { // RIGHT
                                                if (instance.battle.scene.itemCursor >= instance.battle.scene.itemList.length - 1)
                                                    instance.battle.scene.itemCursor = 0;
                                                else instance.battle.scene.itemCursor++;
                                            }
                                        }
                                        // Back leaves the item list for the command menu.
                                        if (mapped == KeyMapper.keySoftRight) {
                                            instance.battle.scene.turnPhase = 0;
                                            ScreenRegions.setMode(0);
                                        }
                                    } else if (tp == 31) {
                                        Actor unit = instance.battle.scene.team[instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex]];
                                        if (instance.battle.scene.itemList != null) {
                                            if (mapped == 8 || mapped == KeyMapper.keySoftLeft) {
                                                // Confirm
                                                unit.stateC = 2; // item
                                                // Confirming the item target records stateC 2, then
                                                // advances like the other confirms.
                                                if (instance.battle.scene.turnIndex >= instance.battle.scene.turnOrderIds.length - 1) {
                                                    instance.battle.scene.nextTurn();
                                                } else {
                                                    instance.battle.scene.turnIndex++;
                                                    instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                    if (instance.battle.scene.team[instance.battle.scene.activeChar].stats[3] <= 0) {
                                                        boolean found = false;
                                                        for (int i2 = instance.battle.scene.turnIndex + 1; i2 < instance.battle.scene.turnOrderIds.length; i2++) {
                                                            if (instance.battle.scene.team[instance.battle.scene.turnOrderIds[i2]].stats[3] > 0) {
                                                                instance.battle.scene.turnIndex = (byte)i2;
                                                                instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                                                found = true;
                                                                break;
                                                            }
                                                        }
                                                        if (found) {
                                                            instance.battle.scene.turnPhase = 0;
                                                            instance.battle.scene.menuIndex = 0;
                                                        } else {
                                                            instance.battle.scene.nextTurn();
                                                        }
                                                    } else {
                                                        instance.battle.scene.turnPhase = 0;
                                                        instance.battle.scene.menuIndex = 0;
                                                    }
                                                }
                                            }
                                            if (mapped == 1) { // UP
                                                // Only single-range items let the target move: type
                                                // 1 steps selectedIndex through drawOrder, and type
                                                // 2 steps through enemies, skipping those at zero or
                                                // less.
                                                if (GameData.itemRanges[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 1) {
                                                    if (GameData.itemTypes[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 1) {
                                                        if (instance.battle.scene.selectedIndex > 0) {
                                                            instance.battle.scene.selectedIndex--;
                                                            unit.dataBytes[0] = instance.battle.scene.drawOrder[instance.battle.scene.selectedIndex];
                                                        }
                                                    } else if (GameData.itemTypes[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 2) {
                                                        if (unit.dataBytes[0] > 10) {
                                                            unit.dataBytes[0]--;
                                                            while (instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 > 0)
                                                                unit.dataBytes[0]--;
                                                        }
                                                    }
                                                }
                                            } else if (mapped == 6) { // DOWN
                                                if (GameData.itemRanges[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 1) {
                                                    if (GameData.itemTypes[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 1) {
                                                        if (instance.battle.scene.selectedIndex < instance.battle.scene.team.length - 1) {
                                                            instance.battle.scene.selectedIndex++;
                                                            unit.dataBytes[0] = instance.battle.scene.drawOrder[instance.battle.scene.selectedIndex];
                                                        }
                                                    } else if (GameData.itemTypes[instance.battle.scene.itemList[instance.battle.scene.itemCursor][0] - 1] == 2) {
                                                        if (unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1) {
                                                            unit.dataBytes[0]++;
                                                            while (instance.battle.scene.monsterStats[unit.dataBytes[0] - 10][0] <= 0 && unit.dataBytes[0] - 10 < instance.battle.scene.enemyCount - 1)
                                                                unit.dataBytes[0]++;
                                                        }
                                                    }
                                                }
                                            } else if (mapped == KeyMapper.keySoftRight) {
                                                // Back returns to the item list and keeps the item
                                                // cursor.
                                                instance.battle.scene.turnPhase = 3;
                                            }
                                        }
                                    }
                                } else if (instance.battle.scene.phase == 2 || instance.battle.scene.phase == 3) {
                                    // Any key during phase 2 or 3 withdraws the auto-battle
                                    // request and puts the command menu back on entry 0.
                                    instance.battle.scene.autoBattleRequested = false;
                                    instance.battle.scene.menuIndex = 0;
                                } else if (instance.battle.scene.phase == 4) {
                                    // Dialog / message
                                    if ((mapped == 8 || mapped == KeyMapper.keySoftLeft) && instance.battle.pendingText == null) {
                                        if (instance.battle.scene.messages == null || instance.battle.scene.messageIndex >= instance.battle.scene.messages.length - 1) {
                                            instance.battle.close();
                                            if (GameMIDlet.instance.unloadBeforeBattle) {
                                                instance.battle.closeAndLoad();
                                            } else {
                                                instance.battle.closeKeep();
                                            }
                                        } else {
                                            instance.battle.scene.messageIndex++;
                                        }
                                    }
                                } else if (instance.battle.scene.phase == 5) {
                                    // scroll ending text
                                    if (mapped == 8 || mapped == KeyMapper.keySoftLeft) {
                                        // Confirm scrolls the ending text by one line and stops at
                                        // the last line; nothing here closes the battle.
                                        if (instance.battle.pendingText == null && instance.battle.scene.endingLines != null && instance.battle.scene.endingScroll < instance.battle.scene.endingLines.length - 1) {
                                            instance.battle.scene.endingScroll++;
                                        }
                                    }
                                }
                            } else {
                                // Any stage 2 mode other than 3 and 4 is handled by MapInput.
                                MapInput.handleKey(key);
                            }
                        } else if (d.stage == 3) {
                            // Exit mode
                            if (d.exitTimer >= 10 && d.exitImage == null) {
                                state = 0;
                                d.exitBg = null;
                                d.exitCursor = null;
                                d.stage = 0;
                                d.exitTimer = 0;
                                // GameData.reset runs before startScene, so the new scene starts
                                // from reset data.
                                GameData.reset();
                                GameMIDlet.instance.startScene();
                            }
                        }
                   }
                    }
                    break;
                }
                // Any key on the paused screen resumes play: the saved state comes back and
                // savedState is cleared to 0.
                case 5:
                    // paused — resume
                    state = savedState;
                    savedState = 0;
                    // Resumes the same player that hideNotify paused, battle music first. On one
                    // specific device model the player is first released and reloaded from
                    // GameData.music, with playOnce(1) when the track does not loop, before play
                    // is called.
                    if (battle != null && battle.musicPlayer != null) {
                        if (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("N7610")) {
                            battle.musicPlayer.release();
                            battle.musicPlayer.load(GameData.music);
                            if (!GameData.musicLoop) {
                                battle.musicPlayer.playOnce(1);
                            }
                        }
                        battle.musicPlayer.play();
                    } else if (instance != null && menu != null && menu.bgmPlayer != null) {
                        if (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("N7610")) {
                            menu.bgmPlayer.release();
                            menu.bgmPlayer.load(GameData.music);
                            if (!GameData.musicLoop) {
                                menu.bgmPlayer.playOnce(1);
                            }
                        }
                        menu.bgmPlayer.play();
                    }
                    // Requests a full-canvas repaint as soon as play resumes.
                    repaintRegion(0, 0, instance.screenWidth, instance.screenHeight);
                    break;
            }

            // debug shortcuts
            if (GameMIDlet.instance.allowDebug) {
                // Debug shortcuts run after the normal dispatch in every state: 51 starts a battle
                // with no data, 49 toggles dragTracking, 55 lowers GameData.phase while it is
                // above 1, 57 raises it, and 48 toggles the MIDlet's paused flag.
                if (keyIdx == 51) {
                    Battle b = instance.battle;
                    b.startBattle((byte[])null);
                } else if (keyIdx == 49) {
                    GameMIDlet.instance.dragTracking = !GameMIDlet.instance.dragTracking;
                } else if (keyIdx == 55) {
                    if (GameData.phase > 1) GameData.phase--;
                } else if (keyIdx == 57) {
                    GameData.phase++;
                } else if (keyIdx == 48) {
                    GameMIDlet.instance.paused = !GameMIDlet.instance.paused;
                }
            }

            // Cleared last, so the next press is dispatched again.
            handlingKey = false;
        }
    }

    // === KEY RELEASED ===
    protected final void keyReleased(int keyCode) {
        // A release sets its bit in keyReleasedMask, and consumeKeys removes that key from keyHeld
        // at once; a key mapped to 0 changes nothing.
        int keyIdx = KeyMapper.mapKey(keyCode);
        if (keyIdx != 0) {
            int mask = 1 << keyIdx;
            keyReleasedMask |= mask;
            consumeKeys();
        }
    }

    // === CONSUME KEYS ===
    public final int consumeKeys() {
        // Returns keyHeld as it was before released keys are removed, then empties the release
        // mask. For example, keyHeld 0b1010 with released 0b0010 returns 0b1010 and leaves 0b1000.
        int mask = keyHeld;
        keyHeld &= ~keyReleasedMask;
        keyReleasedMask = 0;
        return mask;
    }

    // === POINTER PRESSED ===
    public final void pointerPressed(int x, int y) {
        // Touch input is routed by the same state value as keys; state 5 has no touch case, so
        // only a key press leaves the paused screen.
        switch (state) {
            case 3: {
                // menu touch
                if (menu == null) break;
                // A tap anywhere on the help, about, sound or load screens returns to the main
                // menu.
                if (menu.state == MenuScreen.STATE_HELP || menu.state == MenuScreen.STATE_ABOUT ||
                    menu.state == MenuScreen.STATE_SOUND || menu.state == MenuScreen.STATE_LOAD) {
                    menu.state = MenuScreen.STATE_MENU;
                } else if (menu.state == MenuScreen.STATE_MUSIC_ASK) {
                    // Check 否 button
                    int noLabelW = GameUtils.font.stringWidth("否");
                    // Both prompt labels sit on the bottom line: y must be strictly between
                    // elapsedTicks - lineHeight and elapsedTicks. The left label's box runs from 0
                    // to its width + 2 and turns music off. For example, elapsedTicks 320 and
                    // lineHeight 16 accept y from 305 to 319.
                    if (x > 0 && x < noLabelW + 2 && y > GameData.elapsedTicks - GameUtils.lineHeight && y < GameData.elapsedTicks) {
                        GameMIDlet.instance.musicEnabled = false;
                        menu.updateBgm();
                    } else {
                        int yesLabelW = GameUtils.font.stringWidth("是");
                        // The right label's box ends at stepCounter and starts its width + 2 to
                        // the left; a hit there turns music on, and both paths call updateBgm to
                        // apply the choice.
                        if (x > GameData.stepCounter - yesLabelW - 2 && x < GameData.stepCounter && y > GameData.elapsedTicks - GameUtils.lineHeight && y < GameData.elapsedTicks) {
                            GameMIDlet.instance.musicEnabled = true;
                            menu.updateBgm();
                        }
                    }
                } else if (menu.state == MenuScreen.STATE_EXIT_ASK) {
                    int accessLabelW = GameUtils.font.stringWidth("访问");
                    // On the exit prompt a tap on the left label does nothing here; only the right
                    // label's box, laid out as on the music prompt, exits the application.
                    if (!(x > 0 && x < accessLabelW + 2 && y > GameData.elapsedTicks - GameUtils.lineHeight && y < GameData.elapsedTicks)) {
                        int exitLabelW = GameUtils.font.stringWidth("退出");
                        if (x > GameData.stepCounter - exitLabelW - 2 && x < GameData.stepCounter && y > GameData.elapsedTicks - GameUtils.lineHeight && y < GameData.elapsedTicks) {
                            MenuScreen.exitApp();
                        }
                    }
                }
                break;
            }

            case 4: {
                // battle touch
                if (battle == null) break;
                final Battle b = battle;
            {
                Battle d = b;
                // Battle touches split like keys: mode 3 goes to InputHandler, mode 4 is handled
                // below, and every other stage 2 mode goes to MapInput.
                if (d.stage == 2) {
                    if (d.mode == 3) {
                        InputHandler.handlePointer(x, y);
                    } else if (d.mode == 4) {
                        ActionEntry entry;
                        // In battle, only a tap on a region entry of kind 2 counts, and it acts as
                        // back for the current command sub-screen; taps anywhere else are ignored.
                        if (instance.battle.mode == 4 && instance.battle.scene.loadState == 1 &&
                            (entry = ScreenRegions.findEntryAt(x, y)) != null && entry.kind == 2) {
                            if (instance.battle.scene.phase == 1) {
                                int tp = instance.battle.scene.turnPhase;
                                // On the command menu the tap returns to the previous member, as
                                // the soft-right key does. For turnPhase 1, 2 and 3 it returns to
                                // the command menu but restores touch mode 0 only while the first
                                // member is acting; 21 and 31 go back to their lists.
                                if (tp == 0) {
                                    if (instance.battle.scene.turnIndex > 0) {
                                        instance.battle.scene.turnIndex--;
                                        instance.battle.scene.activeChar = instance.battle.scene.turnOrderIds[instance.battle.scene.turnIndex];
                                        instance.battle.scene.menuIndex = 0;
                                        if (instance.battle.scene.turnIndex == 0) {
                                            ScreenRegions.setMode(0);
                                        }
                                    } else {
                                        ScreenRegions.setMode(0);
                                    }
                                } else if (tp == 1) {
                                    instance.battle.scene.turnPhase = 0;
                                    if (instance.battle.scene.turnIndex == 0) {
                                        ScreenRegions.setMode(0);
                                    }
                                } else if (tp == 2) {
                                    instance.battle.scene.turnPhase = 0;
                                    instance.battle.scene.cursorRow = 0;
                                    if (instance.battle.scene.turnIndex == 0) {
                                        ScreenRegions.setMode(0);
                                    }
                                } else if (tp == 21) {
                                    instance.battle.scene.turnPhase = 2;
                                } else if (tp == 3) {
                                    instance.battle.scene.turnPhase = 0;
                                    if (instance.battle.scene.turnIndex == 0) {
                                        ScreenRegions.setMode(0);
                                    }
                                } else if (tp == 31) {
                                    instance.battle.scene.turnPhase = 3;
                                }
                            }
                        }
                    } else {
                        MapInput.handlePointer(x, y);
                    }
                }
                // With dragTracking on, the tap point is stored in scrolled coordinates by adding
                // the current scroll; for example, scrollX 100 and x 20 give 120. The start and
                // current drag points begin equal.
                if (GameMIDlet.instance.dragTracking) {
                    d.dragStartX = x + d.scrollX;
                    d.dragStartY = y + d.scrollY;
                    d.dragX = d.dragStartX;
                    d.dragY = d.dragStartY;
                }
            }
                break;
            }
        }
    }

    // === POINTER RELEASED ===
    public final void pointerReleased(int x, int y) {
    }

    // === POINTER DRAGGED ===
    public final void pointerDragged(int x, int y) {
        // Only the battle state tracks drags. The point is converted with the same scroll offset
        // as in pointerPressed, whether or not dragTracking is on, and the drag start is left
        // unchanged.
        if (state == 4) { // battle mode
            if (battle != null) {
                final Battle b = battle;
                int dragX = x;
                int dragY = y;
                {
                    Battle d = b;
                    d.dragX = dragX + d.scrollX;
                    d.dragY = dragY + d.scrollY;
                }
            }
        }
    }

    // === RUN (game loop thread) ===
    public final void run() {
        // Each pass draws the current screen into the buffer, requests a repaint, counts the
        // frame, sleeps 12 ms and measures the pass; while paused, a pass only sleeps 10 ms.
        while (running) {
            if (!paused) {
                frameStartTime = System.currentTimeMillis();
                switch (state) {
                    // Exceptions thrown while drawing the menu are swallowed, so the loop keeps
                    // running after a failed menu frame.
                    case 3: {
                        if (menu == null) break;
                        try {
                            menu.render(graphics);
                        } catch (Exception e) {
                        }
                        break;
                    }
                    case 4: {
                        // Holds the same lock as the battle branch of keyPressed for the whole
                        // render.
                        synchronized (this) {
                            if (battle == null) break;
                            battle.render(graphics);
                        }
                        break;
                    }
                    case 5: {
                        // paused screen
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
                        graphics.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
                        graphics.setColor(0x00FFFFFF);
                        graphics.drawString("按任意键开始游戏", GameData.stepCounter >> 1, GameData.elapsedTicks >> 1, 65);
                        repaintRegion(0, 0, instance.screenWidth, instance.screenHeight);
                        break;
                    }
                }
                // The repaint is requested only while running, so a stop that arrives during
                // drawing skips the final repaint.
                if (running) {
                    repaintRegion(0, 0, instance.screenWidth, instance.screenHeight);
                }
                frameCounter++;
                // Resetting at 127 keeps the byte counter in 0 to 126, away from the negative
                // values a byte overflow would give.
                if (frameCounter >= 127) frameCounter = 0;
                System.currentTimeMillis();
                try {
                    // A fixed 12 ms sleep, so each pass lasts its drawing time plus about 12 ms.
                    Thread.sleep(12L);
                } catch (InterruptedException ie) {
                }
                frameEndTime = System.currentTimeMillis();
                // fps is updated only when time has passed, which avoids a division by zero; with
                // at least 12 ms per pass it stays at or below 83.
                if (frameEndTime > frameStartTime) {
                    fps = 1000L / (frameEndTime - frameStartTime);
                }
            } else {
                try {
                    // A paused pass only sleeps; an interrupt is printed and the loop carries on.
                    Thread.sleep(10L);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        // Marks the loop thread as finished once running turns false.
        threadStarted = false;
    }
}
