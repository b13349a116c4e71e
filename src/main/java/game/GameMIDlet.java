/*
 * Starts the game from the MIDlet constructor: it reads text resources into flags on the single
 * instance, into GameData tables and into KeyMapper key codes, then builds the MainCanvas, starts
 * its thread, shows it and calls startScene to build the menu. startApp and pauseApp do nothing,
 * so all setup runs once, at construction. Other classes read the flags through the static
 * instance, which is set before anything else. destroyApp stops the canvas loop, waits, then drops
 * the canvas references and notifies the platform.
 */
package game;

import app.ui.GameUtils;
import app.ui.KeyMapper;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMIDlet extends MIDlet {

    private static Display display;

    MainCanvas gameCanvas;

    /**
     * Set as the constructor's first step; other classes such as ScreenRegions read flags like
     * touchEnabled through it.
     */
    public static GameMIDlet instance;

    public boolean alliesBlock = true;

    public boolean paused;

    public boolean dragTracking;

    public String modelName;

    public boolean cutMapImg;

    public boolean cutSpLibImg;

    public boolean useBackLayerCache;

    public boolean cacheFullScene;

    public boolean useEnemyFlash;

    public boolean unloadBeforeBattle;

    public boolean cutImg;

    public boolean clearBackLayerCache;

    public boolean moreSleep;

    public boolean allowDebug;

    public boolean touchEnabled;

    public boolean allowMusic;

    public boolean musicEnabled;
    public boolean notUseMusicClose;

    public GameMIDlet() {
        // Must come first, because every config read below writes through GameMIDlet.instance.
        instance = this;
        paused = false;
        dragTracking = false;
        cutMapImg = false;
        cutSpLibImg = false;
        cutImg = false;
        useBackLayerCache = false;
        cacheFullScene = false;
        useEnemyFlash = true;
        unloadBeforeBattle = true;
        clearBackLayerCache = true;
        moreSleep = false;
        allowDebug = false;
        musicEnabled = true;
        String configText = GameUtils.readResourceText("/txt/config.txt");
        GameMIDlet.instance.modelName = GameUtils.getValue(configText, "modelName");
        // Each flag is on only when its config value is exactly 1, replacing the default set
        // above.
        GameMIDlet.instance.cutMapImg = GameUtils.getByte(configText, "cutMapImg") == 1;
        GameMIDlet.instance.cutSpLibImg = GameUtils.getByte(configText, "cutSpLibImg") == 1;
        GameMIDlet.instance.cutImg = GameUtils.getByte(configText, "cutImg") == 1;
        GameMIDlet.instance.useBackLayerCache = GameUtils.getByte(configText, "useBackLayerCache") == 1;
        GameMIDlet.instance.cacheFullScene = GameUtils.getByte(configText, "cacheFullScene") == 1;
        GameMIDlet.instance.useEnemyFlash = GameUtils.getByte(configText, "useEnemyFlash") == 1;
        GameMIDlet.instance.unloadBeforeBattle = GameUtils.getByte(configText, "unloadBeforeBattle") == 1;
        GameMIDlet.instance.clearBackLayerCache = GameUtils.getByte(configText, "clearBackLayerCache") == 1;
        GameMIDlet.instance.moreSleep = GameUtils.getByte(configText, "moreSleep") == 1;
        // allowDebug is read from the key spelled alowDebug, so config.txt must use that spelling.
        GameMIDlet.instance.allowDebug = GameUtils.getByte(configText, "alowDebug") == 1;
        GameUtils.getByte(configText, "useAreaCopy");
        GameMIDlet.instance.allowMusic = GameUtils.getByte(configText, "allowMusic") == 1;
        // The screen size goes into GameData.stepCounter and elapsedTicks; ScreenRegions and the
        // width check below read those fields as width and height.
        GameData.stepCounter = GameUtils.getShort(configText, "screenWidth");
        GameData.elapsedTicks = GameUtils.getShort(configText, "screenHeight");
        // musicEnabled starts as a copy of allowMusic.
        if (GameMIDlet.instance.allowMusic) {
            GameMIDlet.instance.musicEnabled = true;
        } else {
            GameMIDlet.instance.musicEnabled = false;
        }
        // These three flags use any positive value, not only 1, to mean on.
        GameData.useTouchScreen = GameUtils.getByte(configText, "useTouchScreen") > 0;
        GameMIDlet.instance.notUseMusicClose = GameUtils.getByte(configText, "notUseMusicClose") > 0;
        GameData.useLRImg = GameUtils.getByte(configText, "useLRImg") > 0;
        System.gc();
        String keysetText = GameUtils.readResourceText("/txt/keyset.txt");
        // Each keyset label maps to one KeyMapper field; a value of 0 keeps the key code KeyMapper
        // already holds.
        byte b = GameUtils.getByte(keysetText, "上");
        if (b != 0) {
            KeyMapper.keyUp = b;
        }
        b = GameUtils.getByte(keysetText, "下");
        if (b != 0) {
            KeyMapper.keyDown = b;
        }
        b = GameUtils.getByte(keysetText, "左");
        if (b != 0) {
            KeyMapper.keyLeft = b;
        }
        b = GameUtils.getByte(keysetText, "右");
        if (b != 0) {
            KeyMapper.keyRight = b;
        }
        b = GameUtils.getByte(keysetText, "确定");
        if (b != 0) {
            KeyMapper.keyFire = b;
        }
        b = GameUtils.getByte(keysetText, "左软");
        if (b != 0) {
            KeyMapper.keySoftLeft = b;
        }
        b = GameUtils.getByte(keysetText, "右软");
        if (b != 0) {
            KeyMapper.keySoftRight = b;
        }
        b = GameUtils.getByte(keysetText, "0");
        if (b != 0) {
            KeyMapper.key0 = b;
        }
        b = GameUtils.getByte(keysetText, "1");
        if (b != 0) {
            KeyMapper.key1 = b;
        }
        b = GameUtils.getByte(keysetText, "3");
        if (b != 0) {
            KeyMapper.key3 = b;
        }
        b = GameUtils.getByte(keysetText, "7");
        if (b != 0) {
            KeyMapper.key7 = b;
        }
        b = GameUtils.getByte(keysetText, "9");
        if (b != 0) {
            KeyMapper.key9 = b;
        }
        System.gc();
        // The Display must be fetched before MainCanvas is built, since the canvas takes it.
        display = Display.getDisplay(this);
        String sceneText = GameUtils.readResourceText("/txt/scene.txt");
        GameData.defaultSceneId = GameUtils.getByte(sceneText, "default");
        // Music names and volumes are read only from the text between battleMusic: and end in
        // scene.txt.
        String battleMusicText = GameUtils.between(sceneText, "battleMusic:", "end");
        GameData.battleMusic = GameUtils.getValue(battleMusicText, "inbattle");
        GameData.victoryMusic = GameUtils.getValue(battleMusicText, "win");
        GameData.defeatMusic = GameUtils.getValue(battleMusicText, "lose");
        GameData.battleVolume = GameUtils.getInt(battleMusicText, "inbattleVolume");
        GameData.victoryVolume = GameUtils.getInt(battleMusicText, "winVolume");
        GameData.defeatVolume = GameUtils.getInt(battleMusicText, "loseVolume");
        String roleText = GameUtils.readResourceText("/txt/role.txt");
        // Role names and faces come from sections ending at end, while body resources use a
        // section ending at roleBodyEnd.
        GameData.role_typeNames = GameUtils.extractLines(roleText, "roleName:", "end", "=");
        GameData.role_typeFaces = GameUtils.extractLines(roleText, "roleFace:", "end", "=");
        GameData.role_typeResources = GameUtils.extractStringRows(roleText, "roleBody:", "roleBodyEnd", "=");
        // Screens at least 176 wide replace GameData.extraBytes with {5, 7}.
        if (GameData.stepCounter >= 176) {
            GameData.extraBytes = new byte[]{5, 7};
        }
        System.gc();
        instance.gameCanvas = new MainCanvas(display);
        MainCanvas gc = instance.gameCanvas;
        gc.running = true;
        // The game thread is started at most once, guarded by both gameThread and threadStarted.
        if (gc.gameThread == null && !gc.threadStarted) {
            gc.gameThread = new Thread(gc);
            gc.gameThread.start();
            gc.threadStarted = true;
        }
        // The canvas is made current before startScene, which needs MainCanvas.instance and its
        // menu field.
        gc.display.setCurrent(gc);
        instance.startScene();
        if (instance.gameCanvas != null) {
            instance.gameCanvas.paused = false;
            // Held and released key masks are cleared so no input from before startup carries
            // over.
            instance.gameCanvas.keyHeld = 0;
            instance.gameCanvas.keyReleasedMask = 0;
            // A live battle scene is reloaded; otherwise an existing menu music player is started.
            if (instance.gameCanvas.battle != null && instance.gameCanvas.battle.scene != null) {
                instance.gameCanvas.battle.scene.loadBattle();
            } else if (instance.gameCanvas != null && instance.gameCanvas.menu != null && instance.gameCanvas.menu.bgmPlayer != null) {
                // On the model named N7610 the player is released, reloaded with GameData.music
                // and given playOnce(1) before play.
                if (GameMIDlet.instance.modelName != null && GameMIDlet.instance.modelName.equals("N7610")) {
                    instance.gameCanvas.menu.bgmPlayer.release();
                    instance.gameCanvas.menu.bgmPlayer.load(GameData.music);
                    instance.gameCanvas.menu.bgmPlayer.playOnce(1);
                }
                instance.gameCanvas.menu.bgmPlayer.play();
            }
        }
    }

    protected final void startApp() throws MIDletStateChangeException {
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameMIDlet midlet = this;
        // Setting running to false and sleeping one second gives the game thread time to see the
        // flag before the canvas references are cleared; an interrupt only prints its trace and
        // shutdown goes on.
        if (midlet.gameCanvas != null) {
            MainCanvas c = midlet.gameCanvas;
            c.running = false;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MainCanvas.instance = null;
        midlet.gameCanvas = null;
        notifyDestroyed();
    }

    /**
     * Rebuilds the menu: state goes to 0, the battle is dropped, any old menu releases its
     * resources and a new MenuScreen is made, then state becomes 3. The first call shows the intro
     * and sets introShown to 1; later calls attach a SceneLoader to the menu and start it in
     * STATE_LOADING.
     */
    public final void startScene() {
        MainCanvas.state = 0;
        instance.gameCanvas.battle = null;
        if (MainCanvas.instance.menu != null) {
            MainCanvas.instance.menu.releaseResources();
            MainCanvas.instance.menu = null;
        }
        System.gc();
        if (MainCanvas.instance.menu == null) {
            MainCanvas.instance.menu = new MenuScreen();
            MenuScreen m = MainCanvas.instance.menu;
            if (MenuScreen.introShown == 1) {
                new SceneLoader(m);
                m.state = MenuScreen.STATE_LOADING;
            } else {
                m.state = MenuScreen.STATE_INTRO;
                MenuScreen.introShown = 1;
            }
        }
        MainCanvas.state = 3;
    }
}
