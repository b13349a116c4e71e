/*
 * Runs one scene of the world. start resets GameData for the scene and hands loading to a
 * background loader, and render then draws the loading screen until loadingDone turns true. render
 * dispatches on stage (1 loading, 2 world, 3 ending) and, in stage 2, on mode (1 standing, 2
 * walking, 3 menu, 4 battle). Party, scene paths, music and the screen size live in the static
 * GameData, which MapInput and BattleScene read and write alongside this class.
 * GameData.stepCounter and elapsedTicks serve here as the screen's width and height.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.ui.DebugRects;
import app.ui.GameUtils;
import app.ui.MusicPlayer;
import app.ui.Rect;
import app.ui.ScreenRegions;
import level.SavedRole;

// The world controller: loads a scene's map and party, walks it, and hosts the menu and the battles.
public final class Battle {
    /**
     * Holds the party followed by the scene's NPCs; loadNpcs fills it each time a scene loads.
     */
    public static final class ActorList {
        public level.Actor[] actors;
    }

    /**
     * stage and mode are the two switches render reads. walk and renderLoading move mode between 1
     * and 2, MapInput sets 3, and startBattle sets 4.
     */
    public byte stage;
    public byte mode;
    public boolean ready;
    public boolean inputLocked;
    public BattleScene scene;
    public MusicPlayer musicPlayer;
    public String pendingText;
    public String[][] sceneLines;
    public String[] endingText;
    public FrameActor endingFlower;
    public int textY;
    public int pauseTicks;
    public int exitTimer;
    public Image exitImage;
    public Image exitBg;
    public Image exitCursor;
    public int scrollX;
    public int scrollY;
    public int dragStartX;
    public int dragStartY;
    public int dragX;
    public int dragY;
    public boolean freeRoam;
    public boolean waitingInput;
    public boolean messagePending;
    public ActorList actorList;
    public GameMenu menu;
    public boolean pending;
    public boolean extraOptionOn;
    public Object extraOption;
    public Image loadingImage;
    public Image loadingImage2;
    public Image percentNumImage;
    public boolean loadingDone;
    public TileMap map;
    public byte frameCounter;
    private int sceneId;
    private String message;
    private int messageTicks;
    public MessageBox messageBox;
    public Actor[] npcs;
    /**
     * Index-aligned with npcs: row i holds roleId, x, y, action and the action's arguments for
     * npcs[i]. MapInput finds an NPC's row by this index.
     */
    public short[][] npcRows;

    // stage 1 shows the loading screen while ImageLoadThread runs loadResources
    public final void start(int sceneId) {
        this.sceneId = sceneId;
        GameData.sceneId = (byte) sceneId;
        GameData.loadScene(sceneId);
        // Clearing ready and loadingDone keeps render on the loading screen until the new load
        // finishes, even when a scene is already shown.
        stage = 1;
        ready = false;
        loadingDone = false;
        new ImageLoadThread(this);
    }

    public final void loadResources() {
        map = new TileMap();
        map.load(GameData.mapPath);
        // The tile sets' images are filled in before buildLayers, so the layers built next can cut
        // or draw tiles from them. Each image is "/map/" plus the set's name.
        for (int i = 0; map.tileSets != null && i < map.tileSets.length; i++) {
            map.tileSets[i].image = GameUtils.loadImage("/map/" + map.tileSets[i].name);
        }
        map.buildLayers();
        // The debug rectangles are cleared and rebuilt with one per map cell, so only this scene's
        // cells show.
        DebugRects.clearRects();
        for (int i = 0; map.cells != null && i < map.cells.length; i++) {
            for (int j = 0; map.cells[i] != null && j < map.cells[i].length; j++) {
                DebugRects.addRect(new Rect(map.cells[i][j].x, map.cells[i][j].y, map.cells[i][j].width, map.cells[i][j].height));
            }
        }
        Actor leader = GameData.party[0];
        SavedRole saved = GameData.findRoleRecord(leader.roleId);
        // A leader not at (0,0) keeps its place. Otherwise a saved position that is not (0,0) is
        // restored with its facing. Failing both, the leader goes to the map centre; an 800x480
        // map gives (400,240). A position of exactly (0,0) counts as unplaced in both tests.
        if (leader.posX != 0 || leader.posY != 0) {
            // back from a battle: the party stays where it stood
        } else if (saved != null && (saved.x != 0 || saved.y != 0)) {
            leader.posX = saved.x;
            leader.posY = saved.y;
            leader.setDirection(saved.direction);
        } else {
            leader.posX = (short) (map.mapWidth / 2);
            leader.posY = (short) (map.mapHeight / 2);
        }
        for (int i = 0; i < GameData.party.length; i++) {
            GameData.party[i].mapWidth = map.mapWidth;
            GameData.party[i].mapHeight = map.mapHeight;
        }
        leader.recordTrail();
        GameData.updateFollowers();
        // actorList must exist before loadNpcs, which writes actorList.actors; reversing these two
        // lines would throw a NullPointerException.
        actorList = new ActorList();
        loadNpcs();
        playMusic();
    }

    public final void render(Graphics g) {
        frameCounter = MainCanvas.instance.frameCounter;
        if (stage == 1) {
            renderLoading(g);
        } else if (stage == 2) {
            if (mode == 3) {
                menu.render(g);
            } else if (mode == 4) {
                // The map is dropped while the battle paints. renderMap reads map, so the world
                // can only come back through a path that loads the scene again, such as
                // closeAndLoad.
                if (GameMIDlet.instance.unloadBeforeBattle) {
                    map = null;
                }
                scene.paint(g);
            } else {
                // Walking can start a battle (the encounter test holds an arrow until mode is 4).
                // mode is therefore checked again so the map is not drawn in the battle's first
                // frame.
                walk();
                if (mode != 4) {
                    renderMap(g);
                }
            }
            // Runs in every stage-2 mode, so a showMessage text shows over the menu and the battle
            // as well as the map.
            drawMessage(g);
        } else if (stage == 3) {
            renderEnding(g);
        }
    }

    private void renderLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
        if (loadingImage != null) {
            // The loading image is drawn twice, meeting at the screen's centre: as it is, ending
            // at the centre, then mirrored, starting there. With a 240-wide screen and a 60-wide
            // image, the copies start at x 60 and 120.
            g.drawImage(loadingImage, GameData.stepCounter / 2 - loadingImage.getWidth(), (GameData.elapsedTicks - loadingImage.getHeight()) / 2, 0);
            g.drawRegion(loadingImage, 0, 0, loadingImage.getWidth(), loadingImage.getHeight(), Sprite.TRANS_MIRROR, GameData.stepCounter / 2, (GameData.elapsedTicks - loadingImage.getHeight()) / 2, 0);
        }
        // The loader's images are released and the world enters stage 2, standing, with input
        // unlocked.
        if (loadingDone) {
            loadingImage = null;
            loadingImage2 = null;
            percentNumImage = null;
            stage = 2;
            mode = 1;
            ready = true;
            inputLocked = false;
            MainCanvas.instance.busy = false;
            ScreenRegions.setMode(1);
        }
    }

    // the leader walks while an arrow is held (mode 2), and stands otherwise (mode 1)
    private void walk() {
        Actor leader = GameData.party[0];
        int keys = MainCanvas.instance.keyHeld;
        int dir = -1;
        // Only one direction is taken per frame. The bits are tested in a fixed order, so when two
        // are held, the one tested first wins.
        if ((keys & (1 << 6)) != 0) {
            dir = 0;
        } else if ((keys & (1 << 1)) != 0) {
            dir = 1;
        } else if ((keys & (1 << 2)) != 0) {
            dir = 2;
        } else if ((keys & (1 << 5)) != 0) {
            dir = 3;
        }
        // With no arrow, or while a message is open, a walking leader stops and shows frame 0. A
        // leader already standing is left alone.
        if (dir < 0 || messagePending) {
            if (mode == 2) {
                mode = 1;
                leader.setFrame(0);
            }
            return;
        }
        mode = 2;
        leader.setDirection(dir);
        leader.tracking = true;
        leader.looping = true;
        leader.moveStep();
    }

    private void renderMap(Graphics g) {
        Actor leader = GameData.party[0];
        // The view centres on the leader, clamped to the map. A 240-wide screen and an 800-wide
        // map with the leader at x 100 give min(-20, 560) = -20, clamped to 0. At x 700 it gives
        // min(580, 560) = 560. A map narrower than the screen always gives 0.
        scrollX = Math.max(0, Math.min(leader.posX - GameData.stepCounter / 2, map.mapWidth - GameData.stepCounter));
        scrollY = Math.max(0, Math.min(leader.posY - GameData.elapsedTicks / 2, map.mapHeight - GameData.elapsedTicks));
        leader.screenY = (short) (leader.posY - scrollY);
        g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
        g.setColor(0);
        g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
        // Map drawing happens in map coordinates; the translate is undone afterwards so the
        // message box and the message line draw in screen coordinates.
        g.translate(-scrollX, -scrollY);
        for (int i = 0; map.layers != null && i < map.layers.length; i++) {
            map.layers[i].render(g);
        }
        for (int i = 0; i < npcs.length; i++) {
            // NPCs stop wandering while a message is open but are still drawn.
            if (!messagePending) {
                npcs[i].updateTracking();
            }
            npcs[i].draw(g);
        }
        // The party is drawn from the last member to the first, so the leader (index 0) ends up on
        // top.
        for (int i = GameData.party.length - 1; i >= 0; i--) {
            GameData.party[i].draw(g);
        }
        g.translate(scrollX, scrollY);
        if (messageBox != null) {
            messageBox.paint(g);
        }
    }

    private void drawMessage(Graphics g) {
        if (message != null) {
            g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
            g.setColor(0xFFFFFF);
            g.drawString(message, GameData.stepCounter / 2, GameData.elapsedTicks - GameUtils.lineHeight, Graphics.TOP | Graphics.HCENTER);
            // messageTicks counts rendered frames; showMessage's 40 keeps a text up for 40 frames.
            if (--messageTicks <= 0) {
                message = null;
            }
        }
    }

    // the scene's NPCs (scene.txt rows roleId,x,y,action,...) stand on the map as blocking actors (team 2) and wander
    private void loadNpcs() {
        // The previous scene's NPCs have their paths stopped before the array is replaced.
        for (int i = 0; npcs != null && i < npcs.length; i++) {
            npcs[i].stopPath();
        }
        // Only the text between the markers "scene<id>File" and "scene<id>FileEnd" is used; scene
        // 3 reads between scene3File and scene3FileEnd.
        String sceneText = GameUtils.between(GameUtils.readResourceText("/txt/scene.txt"), "scene" + sceneId + "File", "scene" + sceneId + "FileEnd");
        npcRows = GameUtils.extractShortRows(sceneText, "npc:", "end", "=");
        // With no npc block, npcRows is null and the scene has no NPCs, and actorList then holds
        // just the party.
        npcs = new Actor[npcRows == null ? 0 : npcRows.length];
        actorList.actors = new level.Actor[GameData.party.length + npcs.length];
        System.arraycopy(GameData.party, 0, actorList.actors, 0, GameData.party.length);
        for (int i = 0; i < npcs.length; i++) {
            npcs[i] = GameData.createRole(npcRows[i][0]);
            npcs[i].posX = npcRows[i][1];
            npcs[i].posY = npcRows[i][2];
            npcs[i].team = 2;
            npcs[i].mapWidth = map.mapWidth;
            npcs[i].mapHeight = map.mapHeight;
            npcs[i].pathEnabled = true;
            npcs[i].startPath();
            actorList.actors[GameData.party.length + i] = npcs[i];
        }
    }

    // the game-over story with the flower, then MainCanvas goes back to the title
    private void renderEnding(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
        g.setColor(0xFFFFFF);
        for (int i = 0; endingText != null && i < endingText.length; i++) {
            // Lines are spaced one lineHeight apart, starting 20 below textY.
            g.drawString(endingText[i], GameData.stepCounter / 2, 20 + textY + i * GameUtils.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
        if (endingFlower != null) {
            endingFlower.draw(g);
            endingFlower.cycleFrame();
        }
        // exitTimer counts the frames the ending has been shown.
        exitTimer++;
    }

    public final void stopMusic() {
        // Releasing and nulling the player means a second call does nothing.
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    public final void playMusic() {
        stopMusic();
        // Music plays only when it is enabled and the scene names a track. GameData.music records
        // the track that is playing, which the tests compare with sceneMusic and battleMusic.
        if (GameMIDlet.instance.musicEnabled && GameData.sceneMusic != null && !GameData.sceneMusic.equals("")) {
            musicPlayer = new MusicPlayer();
            musicPlayer.load(GameData.sceneMusic);
            GameData.music = GameData.sceneMusic;
            GameData.musicLoop = true;
            musicPlayer.play();
        }
    }

    public final void showMessage(String text) {
        message = text;
        messageTicks = 40;
    }

    // starts a battle: null picks the scene's enemies at random, given enemies make a battle that cannot be fled
    public final void startBattle(byte[] enemies) {
        stopMusic();
        scene = new BattleScene();
        // The battle loads in the background while mode switches to 4 at once, so render paints
        // the scene from its first loading frame.
        scene.team = GameData.getActiveRoles();
        scene.fixedEnemyIds = enemies;
        scene.cannotFlee = enemies != null;
        new SceneLoadRunner(scene);
        mode = 4;
    }

    public final void close() {
        stopMusic();
        scene.release();
        scene = null;
    }

    // the map was unloaded for the battle: load the scene again where the party stands
    public final void closeAndLoad() {
        start(sceneId);
    }

    /**
     * Returns to the world without reloading anything, so map must still be loaded.
     */
    public final void closeKeep() {
        mode = 1;
        ScreenRegions.setMode(1);
        playMusic();
    }

    // the scripted texts scroll up from the bottom of the screen
    public final void startTextScroll() {
        // textY starts at the screen height, so the first line begins 20 pixels below the bottom
        // edge.
        textY = GameData.elapsedTicks;
        pauseTicks = 10;
    }

    public final void releaseResources() {
        scene.release();
        scene = null;
        textY = 0;
    }

    public final void reset() {
        pending = false;
    }

    public final void clearEntries() {
        ScreenRegions.setMode(0);
    }

    public final void addEntry() {
        ScreenRegions.setMode(1);
    }
}
