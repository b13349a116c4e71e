/*
 * Runs a J2ME title sequence from one object: an animated intro with a sound prompt, a loading
 * bar, a percentage loading screen, and then the main menu with its help, about, sound, save-slot,
 * story and exit pages. The byte field state picks both the per-frame update and the drawing
 * branch in render, and handleKey changes it on key presses; MainCanvas.instance.busy blocks both.
 * The constructor loads the intro images and builds the menu labels. loadResources later fills in
 * images, texts and save-slot flags while raising loadTarget, which the loading screen follows.
 * Starting or loading a game sets MainCanvas.state to 4, runs a Battle and releases this menu.
 */
package game;

import java.util.Vector;

import app.ui.GameUtils;
import app.ui.KeyMapper;
import app.ui.MusicPlayer;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {

	private Object panel;

	/**
	 * Current page. Besides the named constants, the code uses 14 for the loading bar after the
	 * intro, 15 for the channel page shown after confirming exit, 16 for the exit confirmation
	 * reached from the "退出游戏" item, and 0 once control has passed to the game.
	 */
	byte state;


	private static byte STATE_INIT = 0;

	static byte STATE_LOADING = 1;

	private static byte STATE_FADE = 2;

	static byte STATE_MENU = 3;

	static byte STATE_HELP = 4;

	static byte STATE_SOUND = 5;

	private static byte STATE_STORY = 7;

	private static byte STATE_START_GAME = 8;

	static byte STATE_ABOUT = 9;

	static byte STATE_LOAD = 10;

	static byte STATE_MUSIC_ASK = 11;

	static byte STATE_EXIT_ASK = 12;

	static byte STATE_INTRO = 13;

	private static byte STATE_MORE_GAMES = 17;

	private byte lastKey = 0;


	public static byte introShown = 0;

	private String[] lines;

	/**
	 * Set once loadProgress has reached 100 while loadTarget is at 100. The next loading frame
	 * then resets the counters and switches to the menu.
	 */
	private boolean loaded = false;

	/**
	 * Ceiling that loadResources raises in steps of 30, 50, 70, 90 and 100. loadProgress only
	 * climbs while it is below this value.
	 */
	private byte loadTarget;

	/**
	 * Shown percentage. It grows by 10 per loading frame from 0, so it passes 10, 20 and so on and
	 * lands exactly on 100.
	 */
	private byte loadProgress;

	Image loadingImage;

	Image loadingFrame;

	private Image backImage;

	private Image returnImage;

	private Image startImage;

	/**
	 * Row of currentItems under the cursor. Moving past either end wraps to the other end.
	 */
	private byte menuIndex;

	private String[] menuItems;

	/**
	 * Labels the menu actually navigates and selects from; loadResources points this at menuItems.
	 */
	private String[] currentItems;

	private Image cursorImage;

	private Image menuImage;

	/**
	 * Two frames cut from the three-frame arrow sheet. Index 0 is drawn at the top of the help
	 * page and on the left of the menu, index 1 at the bottom and on the right.
	 */
	private Image[] arrowImages;

	private String helpText;

	private String[] helpLines;

	private String[] settingItems;

	/**
	 * Selected row on the sound page. It is clamped at both ends and does not wrap.
	 */
	private byte settingIndex;

	private String storyText;

	private String[] storyLines;

	/**
	 * True when a record store name matches any entry of GameData.saveFileName. Loading a slot
	 * requires it.
	 */
	private boolean hasProgress;

	/**
	 * True when a record store named GameData.SAVE_BOOK_FILE exists. The "时光旅行" item acts only
	 * while this is set.
	 */
	private boolean hasGameSave;

	/**
	 * Vertical offset of the help page. It is always 0 or a negative multiple of 4, and it becomes
	 * more negative as the text scrolls up.
	 */
	private short helpScroll;

	private short aboutScroll;

	private String[] aboutLines = { "某某互动娱乐", "工作室", "客服电话：",
			"000-00000000", "客服信箱：", "service@studio.example" };

	/**
	 * Either 0 or 5. It is added to or subtracted from the menu arrow x positions so the arrows
	 * step outward and back.
	 */
	private byte blinkPhase;

	/**
	 * Background music resource read from story.txt by loadResources. While it is null, startBgm
	 * does nothing.
	 */
	private static String startMusicPath = null;

	private static int startVolume = 100;

	public MusicPlayer bgmPlayer;

	/**
	 * Jingle played once when the player accepts sound during the intro.
	 */
	private static String soundAskPath = "/G_LOGO/joy_sound.mid";

	private static int soundVolume = 100;

	private MusicPlayer introPlayer;

	Image digitImage;

	/**
	 * Baseline y of the first story line. It starts at the bottom edge and decreases every frame.
	 */
	private short scrollY;

	private byte scrollSpeed;

	/**
	 * Negative height of the whole story text. Once scrollY reaches it, the last line has left the
	 * top and the start prompt appears.
	 */
	private short scrollLimit;

	/**
	 * Intro artwork. Slot 0 is the background, slots 1 and 11 appear on the first screens, slot 10
	 * is the sound prompt, and slots 2 to 9 are logo parts. All are dropped when the intro ends.
	 */
	private Image[] images;

	/**
	 * Intro step: 0 shows the title for one second, 1 waits for the sound answer, 2 slides the
	 * logo down, and 3 animates the three pieces.
	 */
	private byte introPhase;

	private short logoX;

	private short logoY;

	/**
	 * Grows by 5 per frame in phase 2 until it reaches at least 40.
	 */
	private short logoOffsetY;

	/**
	 * While a piece is open, its frame cycles 0, 1, 2. Once it is closed, its y moves toward 80
	 * instead.
	 */
	private boolean leftOpen;

	private boolean midOpen;

	private boolean rightOpen;

	private byte leftFrame;

	private byte midFrame;

	private byte rightFrame;

	/**
	 * Counts phase-3 frames. It schedules when each piece closes and, once past 60, ends the
	 * intro.
	 */
	private short introTick;

	private long introStartTime;

	private short leftY;

	private short midY;

	private short rightY;

	/**
	 * Filled width of the loading bar in state 14. It grows by 10 per frame.
	 */
	private short barWidth;

	private short barX;

	private short barY;

	private short barHeight;

	private String loadingText;

	private Image lastImage;

	private Image okImage;

	private String[] moreGameLines;

	/**
	 * Loads the twelve intro images and builds the menu labels. If one image fails to load, the
	 * exception is logged; that slot and every later slot stay null, and the intro fields set
	 * after it keep their defaults. The menu labels are built either way.
	 */
	public MenuScreen() {
		try {
			try {

				this.images = new Image[12];

				this.images[0] = Image.createImage("/G_LOGO/bg1.png");

				this.images[1] = Image.createImage("/G_LOGO/star.png");

				this.images[2] = Image.createImage("/G_LOGO/logo0.png");

				this.images[3] = Image.createImage("/G_LOGO/logo1.png");

				this.images[4] = Image.createImage("/G_LOGO/logo2.png");

				this.images[5] = Image.createImage("/G_LOGO/logo3.png");

				this.images[6] = Image.createImage("/G_LOGO/logo4.png");

				this.images[7] = Image.createImage("/G_LOGO/logo5.png");

				this.images[8] = Image.createImage("/G_LOGO/logo51.png");

				this.images[9] = Image.createImage("/G_LOGO/logo52.png");

				this.images[10] = Image.createImage("/G_LOGO/soundAsk.png");

				this.images[11] = Image.createImage("/G_LOGO/title.png");

				this.introPhase = 0;

				// Centres the background within the GameData.stepCounter by GameData.elapsedTicks
				// area. For example, a value of 240 and a 176-wide image give logoX = 32.
				this.logoX = (short) ((GameData.stepCounter - this.images[0]
						.getWidth()) >> 1);

				this.logoY = (short) ((GameData.elapsedTicks - this.images[0]
						.getHeight()) >> 1);

				this.logoOffsetY = 0;

				this.rightOpen = true;

				this.midOpen = true;

				this.leftOpen = true;

				this.rightFrame = 1;

				this.midFrame = 1;

				this.leftFrame = 1;

				this.introTick = 0;

				// Reference time for the one-second waits in intro phases 0 and 2.
				this.introStartTime = System.currentTimeMillis();

				this.rightY = 10;

				this.midY = 10;

				this.leftY = 10;
			} catch (Exception e) {

				e.printStackTrace();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

		Vector items;

		(items = new Vector()).addElement("新的游戏");

		items.addElement("读取记录");

		items.addElement("更多游戏");

		// The sound entry and its toggle exist only when the platform allows music. Without it,
		// the settings page holds just "返回" and menuItems has six labels instead of seven.
		if (GameMIDlet.instance.allowMusic) {

			items.addElement("声音设置");

			this.settingItems = new String[] { "音乐开关", "返回" };

		} else

			this.settingItems = new String[] { "返回" };

		items.addElement("游戏帮助");

		items.addElement("关于我们");

		items.addElement("退出游戏");

		// Stored as an array because render divides the menu strip image by menuItems.length.
		this.menuItems = new String[items.size()];

		for (int i = 0; i < this.menuItems.length; i++)

			this.menuItems[i] = items.elementAt(i).toString();

	}

	/**
	 * Drops the text and image references held for the menu pages, then requests garbage
	 * collection before the game runs. At every call in this class, the menu is detached from
	 * MainCanvas right afterwards. menuImage, digitImage and loadingFrame stay referenced.
	 */
	public final void releaseResources() {

		this.returnImage = null;

		this.arrowImages = null;

		this.menuItems = null;

		this.currentItems = null;

		this.cursorImage = null;

		this.helpText = null;

		this.helpLines = null;

		this.settingItems = null;

		this.storyText = null;

		this.storyLines = null;

		this.backImage = null;

		this.lines = null;

		System.gc();
	}

	/**
	 * Applies held-key scrolling for the story, help and about pages, reading the canvas key
	 * bitmask, and does nothing while the canvas is busy. render calls it once at the top and
	 * again inside the help, about and story drawing branches.
	 */
	private void scrollText() {
		if (MainCanvas.instance.busy)
			return;
		if (this.state == STATE_STORY) {
			// Bits 256 or 64 move the story a further 10 pixels on top of the per-frame step;
			// otherwise the step is held at 1.
			if ((MainCanvas.instance.consumeKeys() & 256) != 0
					|| (MainCanvas.instance.consumeKeys() & 64) != 0) {
				this.scrollY -= 10;
			} else
				this.scrollSpeed = 1;
		} else if (this.state == STATE_HELP) {
			int keys = MainCanvas.instance.consumeKeys();
			// Bit 2 scrolls back toward the top until the offset returns to 0.
			if ((keys & 2) != 0) {

				if (this.helpScroll < 0)
					this.helpScroll += 4;
			} else if ((keys & 64) != 0) {
				// The bottom of the help text is the title line height plus 5 plus the height of
				// all lines, and scrolling stops once that no longer exceeds
				// GameData.elapsedTicks. For example, font height 16, 20 lines and 320 give 341,
				// so the offset steps 0, -4 and so on to -24 and stops with the bottom at 317.
				if (GameUtils.font.getHeight()
						+ 5
						+ (GameUtils.font.getHeight() * this.helpLines.length)
						+ this.helpScroll > GameData.elapsedTicks)
					this.helpScroll -= 4;
			}
		} else if (this.state == STATE_ABOUT) {
			int keys = MainCanvas.instance.consumeKeys();
			if ((keys & 2) != 0) {
				if (this.aboutScroll < 0)
					this.aboutScroll += 4;
			} else if ((keys & 64) != 0) {
				// Same bound as the help page, computed over the fixed about lines.
				if (GameUtils.font.getHeight()
						+ 5
						+ (GameUtils.font.getHeight() * this.aboutLines.length)
						+ this.aboutScroll > GameData.elapsedTicks) {
					this.aboutScroll -= 4;
				}
			}
		}
	}

	/**
	 * Maps the raw key through KeyMapper and routes it to the current state; nothing happens while
	 * the canvas is busy. Several branches hand control to the game, after which this object may
	 * already be released.
	 */
	protected final void handleKey(int keyCode) {
		if (MainCanvas.instance.busy) {
			return;
		}
		int key = KeyMapper.mapKey(keyCode);
		if (this.state == STATE_FADE) {
		} else if (this.state == STATE_MENU) {
			// Mapped 8 or the left soft key selects the row. The chosen label string decides the
			// next state, so a renamed label must also be renamed here.
			if (key == 8 || key == KeyMapper.keySoftLeft) {
				this.lastKey = 2;
				if (this.currentItems[this.menuIndex].equals("新的游戏")) {
					// Sets up the story scroll to start at the bottom edge and end at the negative
					// text height; for example, 12 lines of height 16 give -192. Music stops
					// before the story begins.
					this.scrollSpeed = 1;
					this.scrollY = GameData.elapsedTicks;
					this.scrollLimit = (short) (-(this.storyLines.length * GameUtils.font
							.getHeight()));
					this.state = STATE_STORY;
					MainCanvas.instance.busy = false;
					stopBgm();

				} else if (this.currentItems[this.menuIndex].equals("读取记录")) {
					this.state = STATE_LOAD;
					// Selection starts on the first slot each time the load page opens.
					GameData.selectedSlot = 0;
				} else if (this.currentItems[this.menuIndex].equals("更多游戏")) {
					this.state = STATE_MORE_GAMES;
				} else if (this.currentItems[this.menuIndex].equals("时光旅行")) {
					// Starts the game straight from the book save. The order matters: the menu is
					// released, skills and equipment are loaded before GameData.load, and party
					// members are rebuilt from recruitedIds before the battle starts.
					if (this.hasGameSave) {
						try {
							Thread.sleep(500L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						this.state = 0;
						MainCanvas.state = 4;
						if (MainCanvas.instance.battle == null)
							MainCanvas.instance.battle = new Battle();
						Battle loader = MainCanvas.instance.battle;
						if (MainCanvas.instance.menu != null) {
							MainCanvas.instance.menu.releaseResources();
							MainCanvas.instance.menu = null;
						}
						GameData.mapIndex = 0;
						GameData.loadSkills();
						GameData.loadEquips();
						GameData.load(GameData.SAVE_BOOK_FILE);
						for (int i = 0; i < GameData.recruitedIds.length; i++) {
							GameData.addMember(GameData
									.createRole(GameData.recruitedIds[i]));
						}
						loader.start(GameData.sceneId);
						return;
					}
				} else if (this.currentItems[this.menuIndex].equals("游戏帮助")) {
					this.state = STATE_HELP;
				} else if (this.currentItems[this.menuIndex].equals("关于我们")) {
					this.state = STATE_ABOUT;
				} else if (this.currentItems[this.menuIndex].equals("声音设置")) {
					this.state = STATE_SOUND;
				} else if (this.currentItems[this.menuIndex].equals("退出游戏")) {
					this.state = 16;
				}
			} else if (key == 2) {
				// Mapped 2 moves up and wraps to the last row. A "继续旅程" row is skipped when there
				// is no save progress.
				if (this.menuIndex <= 0) {
					this.menuIndex = (byte) (this.currentItems.length - 1);
				} else {
					this.menuIndex--;
					if (this.currentItems[this.menuIndex].equals("继续旅程")
							&& !this.hasProgress) {
						if (this.menuIndex > 0)
							this.menuIndex--;
						else {
							this.menuIndex = (byte) (this.currentItems.length - 1);
						}
					}
				}
			} else if (key == 5) {
				// Mapped 5 moves down and wraps to row 0, with the same skip.
				if (this.menuIndex >= this.currentItems.length - 1) {
					this.menuIndex = 0;
				} else {
					this.menuIndex++;
					if (this.currentItems[this.menuIndex].equals("继续旅程")
							&& !this.hasProgress) {
						if (this.menuIndex < this.currentItems.length - 1)
							this.menuIndex++;
						else
							this.menuIndex = 0;
					}
				}
			}
		} else if (this.state == STATE_HELP) {
			if (key == KeyMapper.keySoftRight) {
				this.state = STATE_MENU;
			}
		} else if (this.state == STATE_ABOUT) {
			if (key == KeyMapper.keySoftRight) {
				this.state = STATE_MENU;
			}
		} else if (this.state == STATE_SOUND) {
			// The left soft key or 8 toggles music, starting or stopping the track at once, or
			// returns to the menu. Mapped 1 and 6 move the selection and clamp at the ends.
			if (key == 8 || key == KeyMapper.keySoftLeft) {
				if (this.settingItems[this.settingIndex].equals("音乐开关")) {
					GameMIDlet.instance.musicEnabled = !GameMIDlet.instance.musicEnabled;
					if (GameMIDlet.instance.musicEnabled)
						startBgm();
					else
						stopBgm();
				} else if (this.settingItems[this.settingIndex].equals("返回")) {
					this.state = STATE_MENU;
				}
			} else if (key == KeyMapper.keySoftRight) {

				this.state = STATE_MENU;
			} else if (key == 1) {

				if (this.settingIndex > 0)
					this.settingIndex--;
			} else if (key == 6) {

				if (this.settingIndex < this.settingItems.length - 1)
					this.settingIndex++;
			}
		} else if (this.state == STATE_START_GAME) {
			// Any key on the start prompt launches a fresh game, and busy blocks further input
			// meanwhile. Nothing is set up if a Battle already exists.
			MainCanvas.instance.busy = true;
			MainCanvas.state = 4;
			System.gc();
			try {
				Thread.sleep(200L);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}
			if (MainCanvas.instance.battle == null) {
				// On the "E258" model, the menu is released before the Battle is constructed
				// rather than after.
				if (GameMIDlet.instance.modelName != null
						&& GameMIDlet.instance.modelName.equals("E258")) {
					if (MainCanvas.instance.menu != null) {
						MainCanvas.instance.menu.releaseResources();
						MainCanvas.instance.menu = null;
					}
				}
				MainCanvas.instance.battle = new Battle();
				Battle loader = MainCanvas.instance.battle;
				if (MainCanvas.instance.menu != null) {
					MainCanvas.instance.menu.releaseResources();
					MainCanvas.instance.menu = null;
				}
				System.gc();
				// The new party is built from role id 1. Starting items, bags and money are then
				// read from /txt/team.txt.
				GameData.testWriteRecord((byte) 1);
				byte[] roles = { 1 };
				GameData.gameWon = false;
				GameData.loadSkills();
				GameData.loadEquips();
				GameData.mapIndex = 0;
				for (int i = 0; i < roles.length; i++) {
					GameData.addMember(GameData.createRole(roles[i]));
				}
				GameData.phase = 1;
				String team;
				GameData._itemsData = GameUtils.extractShortRows(
						team = GameUtils.readResourceText("/txt/team.txt"),
						"item:", "end", "=");
				GameData._equipActorsData = GameUtils.extractByteRows(team, "bag:",
						"end", "=");
				// Without a "bag:" section, five empty bag rows are created and _equipData is left
				// as it was. Otherwise each non-empty row among 0 to 4 becomes Item objects
				// created from its ids.
				if (GameData._equipActorsData == null)
					GameData._equipActorsData = new byte[5][];
				else {
					GameData._equipData = new Item[5][];
					for (int i = 0; i < 5; i++) {
						if (GameData._equipActorsData[i] != null) {
							int len = GameData._equipActorsData[i].length;
							if (len > 0) {
								GameData._equipData[i] = new Item[len];
								for (int j = 0; j < GameData._equipActorsData[i].length; j++) {
									GameData._equipData[i][j] = GameData
											.createItem(GameData._equipActorsData[i][j]);
								}
							}
						}
					}
				}
				GameData._money = GameUtils.getInt(team, "money");
				loader.start(GameData.defaultSceneId);
			}
		} else if (this.state == STATE_LOAD) {
			if (key == 8 || key == KeyMapper.keySoftLeft) {
				// Loading requires at least one save store. A slot whose state is -1 holds no
				// save, so the press is ignored.
				if (this.hasProgress) {
					if (GameData.slotStates[GameData.selectedSlot] == -1)
						return;
					try {
						Thread.sleep(500L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					stopBgm();
					this.state = 0;
					MainCanvas.state = 4;
					System.gc();
					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (MainCanvas.instance.battle == null)
						MainCanvas.instance.battle = new Battle();
					Battle loader = MainCanvas.instance.battle;
					if (MainCanvas.instance.menu != null) {
						MainCanvas.instance.menu.releaseResources();
						MainCanvas.instance.menu = null;
					}
					GameData.mapIndex = 0;
					GameData.gameWon = false;
					GameData.loadSkills();
					GameData.loadEquips();
					// Same order as the book save: skills and equipment are loaded before
					// GameData.load, the party is rebuilt from the loaded recruitedIds, and the
					// battle starts at the saved scene.
					GameData.load(GameData.saveFileName[GameData.selectedSlot]);
					for (int i = 0; i < GameData.recruitedIds.length; i++) {
						GameData.addMember(GameData
								.createRole(GameData.recruitedIds[i]));
					}
					loader.start(GameData.sceneId);
				}
			} else if (key == KeyMapper.keySoftRight) {
				this.state = STATE_MENU;
			} else if (key == 1) {
				if (GameData.selectedSlot > 0)
					GameData.selectedSlot--;
			} else if (key == 6) {
				// Slot index is clamped to the range of saveFileName.
				if (GameData.selectedSlot < GameData.saveFileName.length - 1)
					GameData.selectedSlot++;
			}
		} else {
			if (this.state == STATE_MUSIC_ASK) {
				// Either answer sets the music flag and applies it at once through updateBgm.
				if (key == KeyMapper.keySoftLeft || key == 8) {
					GameMIDlet.instance.musicEnabled = true;
					updateBgm();
				} else if (key == KeyMapper.keySoftRight) {
					GameMIDlet.instance.musicEnabled = false;
					updateBgm();
				}
				return;
			} else if (this.state == STATE_EXIT_ASK) {
				if (key == KeyMapper.keySoftLeft || key == 8) {
					this.panel = null;
					exitApp();
				} else if (key == KeyMapper.keySoftRight)
					return;
			} else if (this.state == STATE_INTRO) {
				// Keys count only in intro phase 1, the sound prompt. Either answer moves to phase
				// 2 and restarts the one-second timer.
				if (this.introPhase == 1) {
					if (key == KeyMapper.keySoftLeft || key == 8) {
						GameMIDlet.instance.musicEnabled = true;

						// The jingle plays once on its own player, separate from bgmPlayer, and is
						// released when the loading bar fills.
						if (soundAskPath != null) {
							this.introPlayer = new MusicPlayer();
							this.introPlayer.load(soundAskPath);
							GameData.music = soundAskPath;
							GameData.musicLoop = false;
							this.introPlayer.setVolume(soundVolume);
							this.introPlayer.playOnce(1);
							this.introPlayer.play();
						}
						this.introPhase = 2;
						this.introStartTime = System.currentTimeMillis();
					} else if (key == KeyMapper.keySoftRight) {
						GameMIDlet.instance.musicEnabled = false;
						updateBgm();
						this.introPhase = 2;
						this.introStartTime = System.currentTimeMillis();
					}
				}
				return;
			} else if (this.state == 16) {
				// exit confirmed: prepare the channel page
				if (key == KeyMapper.keySoftLeft) {
					// The channel page's images and text are loaded only here, just before state
					// 15 draws them.
					try {

						this.lastImage = Image.createImage("/G_LOGO/last.png");

						this.okImage = Image.createImage("/G_LOGO/ok.png");

						this.moreGameLines = new String[] { "更多精彩游戏",
								"尽在游戏频道", "wap.games.example" };
					} catch (Exception e) {
						e.printStackTrace();
					}
					this.state = 15;
				} else if (key == KeyMapper.keySoftRight)
					this.state = STATE_MENU;
			} else if (this.state == 15) {
				if (key == KeyMapper.keySoftLeft) {
					// exitApp is inside the try, so if platformRequest throws, the exception is
					// logged and the application stays on this page.
					try {
						((MIDlet) GameMIDlet.instance)
								.platformRequest("http://games.example/gamecms/go/jpgd");
						exitApp();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (key == KeyMapper.keySoftRight) {
					exitApp();
				}
				return;
			} else if (this.state == STATE_MORE_GAMES) {
				if (key == KeyMapper.keySoftLeft) {
					// Here exitApp runs after the catch, so the application exits even when the
					// request fails.
					try {
						((MIDlet) GameMIDlet.instance)
								.platformRequest("http://games.example/gamecms/go/jpgd");
					} catch (ConnectionNotFoundException e) {
						e.printStackTrace();
					}
					exitApp();
				} else if (key == KeyMapper.keySoftRight)
					this.state = STATE_MENU;
			}
			return;
		}
	}

	/**
	 * Advances the current state by one frame, then clears the canvas to black and draws the page
	 * for the resulting state. A state change made in the update half is therefore drawn in the
	 * same call.
	 */
	public final void render(Graphics graphics) {

		scrollText();

		// blinkPhase toggles between 0 and 5 on each render in which frameCounter is a multiple of
		// 5.
		if (MainCanvas.instance.frameCounter % 5 == 0) {
			if (this.blinkPhase == 0) {
				this.blinkPhase = 5;
			} else {
				this.blinkPhase = 0;
			}
		}

		if (this.state == STATE_FADE) {
			this.state = STATE_MENU;
		} else if (this.state == STATE_MENU) {
		} else if (this.state == STATE_STORY) {
			// Moves the story up by scrollSpeed. Reaching scrollLimit switches to the start
			// prompt.
			this.scrollY -= this.scrollSpeed;
			if (this.scrollY <= this.scrollLimit) {
				this.state = STATE_START_GAME;
			}
		} else if (this.state == STATE_INTRO) {
			try {
				switch (this.introPhase) {
				case 0:
					// Phase 0 holds the title for at least 1000 ms after construction.
					if (System.currentTimeMillis() - this.introStartTime >= 1000)
						this.introPhase = 1;
					break;
				case 1:
					break;
				case 2:
					// One second after the sound answer, the logo moves down 5 pixels per frame.
					// After 8 frames it reaches 40, and phase 3 begins with all pieces open.
					if (System.currentTimeMillis() - this.introStartTime >= 1000)
						this.logoOffsetY += (byte) 5;
					if (this.logoOffsetY >= 40) {
						this.introPhase = 3;
						this.rightOpen = true;
						this.midOpen = true;
						this.leftOpen = true;
					}
					break;
				case 3:
					this.introTick++;

					// Closing schedule: the middle piece closes at tick 10, the left at 20 and the
					// right at 30. Nothing in phase 3 reopens them.
					if (this.introTick >= 20 && this.introTick < 30)
						this.leftOpen = false;
					if (this.introTick >= 10 && this.introTick < 20)
						this.midOpen = false;
					if (this.introTick >= 30 && this.introTick < 40)
						this.rightOpen = false;
					// A closed piece jumps down 20 while it is above 80, then steps back 2 while
					// it is below 80. From 10 this gives 10, 30, 50, 70, 90, 88, 86, 84, 82 and
					// then 80, where it holds.
					if (this.leftOpen) {
						if (this.leftFrame < 2) {
							this.leftFrame++;
						} else
							this.leftFrame = 0;
					} else if (this.leftY < 80) {
						this.leftY += (byte) 20;
					} else if (this.leftY > 80) {
						this.leftY -= (byte) 2;
					} else
						this.leftY = 80;
					if (this.midOpen) {
						if (this.midFrame < 2) {
							this.midFrame++;
						} else
							this.midFrame = 0;
					} else if (this.midY < 80) {
						this.midY += (byte) 20;
					} else if (this.midY > 80) {
						this.midY -= (byte) 2;
					} else
						this.midY = 80;
					if (this.rightOpen) {
						if (this.rightFrame < 2) {
							this.rightFrame++;
						} else
							this.rightFrame = 0;
					} else if (this.rightY < 80) {
						this.rightY += (byte) 20;
					} else if (this.rightY > 80) {
						this.rightY -= (byte) 2;
					} else
						this.rightY = 80;

					// The bar is reset on every phase-3 frame, so state 14 always starts from an
					// empty bar placed 30 pixels above the bottom.
					this.barWidth = 0;
					this.barX = 20;
					this.barY = (short) (GameData.elapsedTicks - 30);
					this.barHeight = 6;
					this.loadingText = "载入中";

					// After 61 ticks, the intro images are dropped and the loading bar takes over.
					if (this.introTick > 60) {
						for (int i = 0; i < this.images.length; i++) {
							this.images[i] = null;
						}
						this.images = null;
						System.gc();
						this.state = 14;
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else if (this.state == 14) {
			// loading bar; starts the resource loader once full
			try {

				// The bar is full when it reaches the width between both margins minus 2. For
				// example, 240 with barX 20 gives 198, which is passed at 200 after 20 frames.
				this.barWidth += 10;
				switch (this.barWidth) {
				case 1:
					break;
				default:
					if (this.barWidth >= GameData.stepCounter
							- (this.barX << 1) - 2) {
						// The text is cleared, the jingle stopped and the state switched before
						// drawing, so this frame draws the loading screen rather than the bar with
						// null text.
						this.loadingText = null;

						if (this.introPlayer != null) {
							this.introPlayer.pause();
							this.introPlayer.release();
							this.introPlayer = null;
						}

						// A SceneLoader is built with this menu. STATE_LOADING then follows
						// loadTarget, which loadResources raises.
						new SceneLoader(this);

						this.state = STATE_LOADING;
					}
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

		Graphics g = graphics;
		MenuScreen menu = this;
		// Clears the whole canvas, then clips to the GameData.stepCounter by GameData.elapsedTicks
		// area that every page draws within.
		g.setColor(0);
		g.setClip(0, 0, MainCanvas.instance.screenWidth,
				MainCanvas.instance.screenHeight);
		g.fillRect(0, 0, MainCanvas.instance.screenWidth,
				MainCanvas.instance.screenHeight);
		g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
		int anchor = 0;
		if (menu.state == STATE_LOADING) {

			// The image is drawn ending at the centre, and a mirrored copy is drawn starting at
			// the centre, forming one symmetric picture.
			g.drawImage(menu.loadingImage, GameData.stepCounter / 2
					- menu.loadingImage.getWidth(),
					(GameData.elapsedTicks - menu.loadingImage.getHeight()) / 2, 0);
			g.drawRegion(menu.loadingImage, 0, 0, menu.loadingImage.getWidth(),
					menu.loadingImage.getHeight(), Sprite.TRANS_MIRROR,
					GameData.stepCounter / 2,
					(GameData.elapsedTicks - menu.loadingImage.getHeight()) / 2, 0);

			g.drawImage(menu.loadingFrame, GameData.stepCounter
					- menu.loadingFrame.getWidth() >> 1,
					(GameData.elapsedTicks - menu.loadingFrame.getHeight()) / 2 + 40,
					0);
			// The completion check runs before the increment, so the menu appears one frame after
			// progress reaches 100. It resets the counters and starts music to match the current
			// setting.
			if (menu.loaded && menu.loadProgress >= 100) {
				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
				menu.loadTarget = 0;
				menu.loadProgress = 0;
				menu.loadingImage = null;
				menu.updateBgm();
				menu.state = STATE_MENU;
				if (GameData.quitToTitle) {
					GameData.quitToTitle = false;
					menu.updateBgm();
				}
			}
			// Progress chases the target at 10 per frame and is clamped to 100 when loading
			// completes.
			if (menu.loadProgress < menu.loadTarget) {
				menu.loadProgress += (byte) 10;
				if (menu.loadProgress >= 100 && menu.loadTarget >= 100
						&& !menu.loaded) {
					menu.loaded = true;
					menu.loadProgress = 100;
				}
			}
			// Each character of a string such as "70%" is drawn as a 13x13 cell from digitImage:
			// digit d at source x 13*d, and any other character at 130. The cells are drawn
			// centred. With 240 and three characters, their centres fall at 107, 120 and 133.
			String progress = new StringBuffer().append(
					String.valueOf(menu.loadProgress)).append("%").toString();
			for (int i = 0; i < progress.length(); i++) {
				char ch;
				byte digit;
				if ((digit = (byte) ((ch = progress.charAt(i)) - '0')) >= 0
						&& digit <= 9) {
					g.drawRegion(menu.digitImage, digit * 13, 0, 13, 13, 0,
							(GameData.stepCounter
									- ((progress.length() - 1) * 13) >> 1)
									+ i * 13,
							(GameData.elapsedTicks - menu.loadingFrame
									.getHeight()) / 2 + 30, 3);
				} else {
					g.drawRegion(menu.digitImage, 130, 0, 13, 13, 0,
							(GameData.stepCounter
									- ((progress.length() - 1) * 13) >> 1)
									+ i * 13,
							(GameData.elapsedTicks - menu.loadingFrame
									.getHeight()) / 2 + 30, 3);
				}
			}
			// The 100 ms sleep paces the loading screen; an interrupt skips the rest of the frame.
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				return;
			}

		} else if (menu.state == STATE_FADE) {
			g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);

		} else if (menu.state == STATE_MENU) {

			if (menu.backImage != null)
				g.drawImage(menu.backImage, 0, 0, 20);

			// menuImage is a vertical strip with one equal-height row per label, and only the
			// selected row is drawn. For example, a 210-high strip with 7 labels draws rows 60 to
			// 89 for index 2.
			g.drawRegion(menu.menuImage, 0, menu.menuIndex
					* (menu.menuImage.getHeight() / menu.menuItems.length),
					menu.menuImage.getWidth(), menu.menuImage.getHeight()
							/ menu.menuItems.length, 0, GameData.stepCounter
							- menu.menuImage.getWidth() >> 1,
					GameData.elapsedTicks - GameUtils.font.getHeight(), 20);

			// With cutImg, the two arrow frames flank the label and drawing stops here. Otherwise
			// the cloud cursor is drawn twice, with the left copy rotated 180 degrees, each offset
			// by blinkPhase.
			if (GameMIDlet.instance.cutImg) {
				g.drawImage(menu.arrowImages[1],
						115 + menu.blinkPhase,
						GameData.elapsedTicks - GameUtils.font.getHeight(), 20);

				g.drawImage(menu.arrowImages[0],
						52 - menu.blinkPhase,
						GameData.elapsedTicks - GameUtils.font.getHeight(), 20);

				return;
			}

			g.drawImage(menu.cursorImage, 190 + menu.blinkPhase,
					GameData.elapsedTicks - GameUtils.font.getHeight() + 3, 20);

			g.drawRegion(menu.cursorImage, 0, 0, menu.cursorImage.getWidth(),
					menu.cursorImage.getHeight(), Sprite.TRANS_ROT180,
					121 - menu.blinkPhase,
					GameData.elapsedTicks - GameUtils.font.getHeight() + 3, 20);

		} else if (menu.state == STATE_HELP) {
			menu.scrollText();
			g.setColor(0);
			g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
			g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);

			g.setColor(16776960);
			g.drawString("游戏帮助", GameData.stepCounter / 2,
					3 + menu.helpScroll, 17);

			g.setColor(16777215);
			int lineH = GameUtils.font.getHeight();
			for (int i = 0; menu.helpLines != null && i < menu.helpLines.length; i++) {
				g.drawString(menu.helpLines[i], 10,
						lineH + 5 + (lineH * i) + menu.helpScroll, 20);
			}

			// Shows an up arrow while the page is scrolled down, otherwise a down arrow while more
			// text lies below the bottom edge.
			if (menu.helpScroll < 0)
				g.drawImage(menu.arrowImages[0],
						GameData.stepCounter / 2,
						0,
						17);
			else if (GameUtils.font.getHeight() + 5
					+ (GameUtils.font.getHeight() * menu.helpLines.length)
					+ menu.helpScroll > GameData.elapsedTicks)

				g.drawImage(
						menu.arrowImages[1],
						GameData.stepCounter / 2,
						GameData.elapsedTicks - menu.arrowImages[0].getHeight(),
						17);

			// On touch devices, the return image is loaded on the first frame and drawn from the
			// next. Its left edge sits one pixel inside the right edge and its bottom at
			// elapsedTicks - 1.
			if (GameMIDlet.instance.touchEnabled) {
				if (menu.returnImage == null) {
					menu.returnImage = GameUtils.loadImage("/sys/return.ps");
				} else {
					g.drawImage(
							menu.returnImage,
							GameData.stepCounter
									- menu.returnImage.getWidth() - 1,
							GameData.elapsedTicks - 1, 36);
				}
			}

		} else if (menu.state == STATE_ABOUT) {

			menu.scrollText();
			g.setColor(0);
			g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
			g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);

			g.setColor(16776960);

			g.drawString("关于我们", GameData.stepCounter / 2,
					3 + menu.aboutScroll, 17);

			g.setColor(16777215);
			int lineH = GameUtils.font.getHeight();
			for (int i = 0; menu.aboutLines != null && i < menu.aboutLines.length; i++) {
				g.drawString(menu.aboutLines[i], GameData.stepCounter / 2,
						lineH + 5 + (lineH * i) + menu.aboutScroll, 17);
			}

			if (GameMIDlet.instance.touchEnabled) {
				if (menu.returnImage == null) {
					menu.returnImage = GameUtils.loadImage("/sys/return.ps");
				} else {
					g.drawImage(
							menu.returnImage,
							GameData.stepCounter
									- menu.returnImage.getWidth() - 1,
							GameData.elapsedTicks - 1, 36);
				}
			}

		} else if (menu.state == STATE_SOUND) {

			g.setColor(0);
			g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
			g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);

			g.setColor(16776960);
			g.drawString("游戏设置", GameData.stepCounter / 2, 3, 17);

			for (int i = 0; menu.settingItems != null
					&& i < menu.settingItems.length; i++) {
				if (menu.settingIndex == i)
					g.setColor(16776960);
				else
					g.setColor(16777215);
				// Rows are centred, starting two line heights above the middle, and the selected
				// row is drawn in yellow.
				g.drawString(
						menu.settingItems[i],
						GameData.stepCounter / 2,
						GameData.elapsedTicks / 2 - (GameUtils.lineHeight << 1)
								+ GameUtils.lineHeight * i, 33);
				// The on/off mark sits on the first row's line, to the right of centre by the
				// width of a sample label.
				if (GameMIDlet.instance.allowMusic) {
					g.setColor(16777215);
					g.drawString(GameMIDlet.instance.musicEnabled ? "开" : "关",
							GameData.stepCounter / 2
									+ GameUtils.font.stringWidth("声音开关"),
							GameData.elapsedTicks / 2
									- (GameUtils.lineHeight << 1), 33);
				}
			}

			if (GameMIDlet.instance.touchEnabled) {
				if (menu.returnImage == null) {
					menu.returnImage = GameUtils.loadImage("/sys/return.ps");
				} else {
					g.drawImage(
							menu.returnImage,
							GameData.stepCounter
									- menu.returnImage.getWidth() - 1,
							GameData.elapsedTicks - 1, 36);
				}
			}

		} else if (menu.state == STATE_STORY) {

			menu.scrollText();
			g.setColor(0);
			g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
			g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);

			int lineH = GameUtils.font.getHeight();
			g.setColor(16777215);
			for (int i = 0; menu.storyLines != null
					&& i < menu.storyLines.length; i++) {

				// Each line is centred on its baseline, one line height below the previous line.
				g.drawString(menu.storyLines[i], GameData.stepCounter >> 1,
						menu.scrollY + (lineH * i), 65);
			}

		} else if (menu.state == STATE_START_GAME) {
			// The start prompt image is loaded on the first frame of this state and drawn from the
			// next.
			if (menu.startImage == null) {
				menu.startImage = GameUtils.loadImage("/sys/kaishi.ps");
			} else {

				g.drawImage(menu.startImage, GameData.stepCounter / 2,
						GameData.elapsedTicks - GameUtils.lineHeight, 33);

			}

		} else if (menu.state == STATE_LOAD) {
			g.setColor(0);
			g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
			g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);

			g.setColor(16776960);
			g.drawString("读取进度", GameData.stepCounter / 2, 3, 17);

			for (int i = 0; i < GameData.saveFileName.length; i++) {
				if (GameData.selectedSlot == i)
					g.setColor(16776960);
				else
					g.setColor(16777215);
				g.drawString(
						new StringBuffer().append("进度").append(i + 1)
								.toString(), GameData.stepCounter / 2,
						GameData.elapsedTicks / 2 - (GameUtils.lineHeight << 1)
								+ GameUtils.lineHeight * i, 33);

				// Slots whose state is -1 get a "(无)" marker, placed just right of the centred
				// slot label.
				g.drawString(
						GameData.slotStates[i] == -1 ? "(无)" : "",
						GameData.stepCounter
								/ 2
								+ GameUtils.font.stringWidth(new StringBuffer()
										.append("进度").append(i + 1).toString())
								/ 2 + 1,
						GameData.elapsedTicks / 2
								- (GameUtils.lineHeight << 1)
								+ GameUtils.lineHeight * i, 36);

			}

			if (GameMIDlet.instance.touchEnabled) {
				if (menu.returnImage == null) {
					menu.returnImage = GameUtils.loadImage("/sys/return.ps");
				} else {
					g.drawImage(
							menu.returnImage,
							GameData.stepCounter
									- menu.returnImage.getWidth() - 1,
							GameData.elapsedTicks - 1, 36);
				}
			}

		} else if (menu.state == STATE_MUSIC_ASK) {
			g.setColor(0);
			g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
			g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
			g.setColor(16777215);

			g.drawString("是否开音乐?", GameData.stepCounter / 2,
					GameData.elapsedTicks / 2 - GameUtils.lineHeight / 2, 17);

			g.drawString("是", 2, GameData.elapsedTicks - GameUtils.lineHeight,
					20);

			g.drawString("否", GameData.stepCounter
					- GameUtils.font.stringWidth("是") - 2,
					GameData.elapsedTicks - GameUtils.lineHeight, 20);

		} else {
			if (menu.state == STATE_INTRO) {
				try {
					g.setColor(0);
					g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
					switch (menu.introPhase) {
					case 0:
						g.drawImage(menu.images[1],
								GameData.stepCounter >> 1,
								119,
								17);

						g.drawImage(menu.images[11],
								GameData.stepCounter >> 1,
								37,
								17);

						break;
					case 1:
						g.drawImage(menu.images[1],
								GameData.stepCounter >> 1,
								119,
								17);

						g.drawImage(menu.images[11],
								GameData.stepCounter >> 1,
								37,
								17);

						g.drawImage(
								menu.images[10],
								GameData.stepCounter
										- menu.images[10].getWidth() >> 1,
								GameData.elapsedTicks
										- menu.images[10].getHeight(), 20);

						break;
					case 2:
						g.drawImage(menu.images[0], menu.logoX, menu.logoY, 20);

						// The three logo parts are drawn inside a 170x80 window starting 60 pixels
						// below the background top, so they appear gradually as logoOffsetY grows.
						g.setClip(menu.logoX, menu.logoY + 60, 170, 80);
						g.drawImage(menu.images[4], menu.logoX + 14, menu.logoY
								+ 80 + menu.logoOffsetY, 20);

						g.drawImage(menu.images[2], menu.logoX + 63, menu.logoY
								+ 85 + menu.logoOffsetY, 20);

						g.drawImage(menu.images[3], menu.logoX + 114, menu.logoY
								+ 85 + menu.logoOffsetY, 20);

						break;
					case 3:
						g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);

						g.drawImage(menu.images[0], menu.logoX, menu.logoY, 20);

						// Pieces are clipped to an 88-pixel band across the background's width.
						g.setClip(menu.logoX, menu.logoY + 60,
								menu.images[0].getWidth(), 88);

						// An open piece shows images 8, 7 or 9 for frames 0, 1 and 2, with
						// slightly different offsets per frame.
						if (menu.leftOpen) {
							switch (menu.leftFrame) {
							case 0:
								g.drawImage(menu.images[8], menu.logoX + 10,
										menu.logoY + 73, 20);
								break;
							case 1:
								g.drawImage(menu.images[7], menu.logoX + 14,
										menu.logoY + 70, 20);
								break;
							case 2:
								g.drawImage(menu.images[9], menu.logoX + 10,
										menu.logoY + 73, 20);
								break;
							}

						}
						if (menu.midOpen) {
							switch (menu.midFrame) {
							case 0:

								g.drawImage(menu.images[8], menu.logoX + 62,
										menu.logoY + 73, 20);
								break;
							case 1:
								g.drawImage(menu.images[7], menu.logoX + 66,
										menu.logoY + 70, 20);
								break;
							case 2:
								g.drawImage(menu.images[9], menu.logoX + 62,
										menu.logoY + 73, 20);
								break;
							}

						}
						if (menu.rightOpen) {
							switch (menu.rightFrame) {
							case 0:
								g.drawImage(menu.images[8], menu.logoX + 114,
										menu.logoY + 73, 20);
								break;
							case 1:
								g.drawImage(menu.images[7], menu.logoX + 116,
										menu.logoY + 70, 20);
								break;
							case 2:
								g.drawImage(menu.images[9], menu.logoX + 114,
										menu.logoY + 73, 20);
								break;
							}

						}

						// Piece bodies are drawn at their current y whether or not they are open.
						g.drawImage(menu.images[5], menu.logoX + 14, menu.logoY
								+ menu.leftY, 20);

						g.drawImage(menu.images[4], menu.logoX + 64, menu.logoY
								+ menu.midY, 20);

						g.drawImage(menu.images[6], menu.logoX + 117, menu.logoY
								+ menu.rightY, 20);

						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (menu.state == STATE_EXIT_ASK) {
				g.setColor(0);
				g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
				g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
				g.drawString("退出", GameData.stepCounter
						- GameUtils.font.stringWidth("退出") - 2,
						GameData.elapsedTicks - GameUtils.lineHeight, 20);
			} else if (menu.state == 14) {
				g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
				g.setColor(0);
				g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
				g.setColor(3422012);
				// The outline spans the width between the margins, and the fill grows inside it by
				// barWidth.
				g.drawRect(menu.barX, menu.barY, GameData.stepCounter
						- (menu.barX << 1), menu.barHeight);
				g.setColor(6775137);
				g.fillRect(menu.barX + 1, menu.barY + 1, menu.barWidth,
						menu.barHeight - 1);
				g.setColor(16777215);

				g.drawString(menu.loadingText,
						GameData.stepCounter
								- GameUtils.font.stringWidth(menu.loadingText) >> 1,
						menu.barY - GameUtils.font.getHeight() - 2, 20);
			} else if (menu.state == 15) {
				menu.drawMoreGames(g);
			} else if (menu.state == 16) {
				g.setColor(0);
				g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
				g.setColor(16777215);
				g.drawString("确认退出", GameData.stepCounter >> 1,
						GameData.elapsedTicks >> 1, 17);

				g.drawString("是", 0,
						GameData.elapsedTicks - GameUtils.font.getHeight(), 20);
				g
						.drawString(
								"否",
								GameData.stepCounter
										- GameUtils.font.stringWidth("否"),
								GameData.elapsedTicks
										- GameUtils.font.getHeight(), 20);
			} else if (menu.state == STATE_MORE_GAMES) {
				g.setColor(0);
				g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
				g.setColor(16777215);
				g.drawString("确定退出游戏",
						GameData.stepCounter >> 1,
						(GameData.elapsedTicks >> 1) - GameUtils.font.getHeight(), 17);

				g.drawString("并访问游戏频道",
						GameData.stepCounter >> 1,
						GameData.elapsedTicks >> 1, 17);

				g.drawString("是", 0,
						GameData.elapsedTicks - GameUtils.font.getHeight(), 20);

				g
						.drawString(
								"否",
								GameData.stepCounter
										- GameUtils.font.stringWidth("否"),
								GameData.elapsedTicks
										- GameUtils.font.getHeight(), 20);
			}
		}
	}

	/**
	 * Replaces any playing track with a new looping player for startMusicPath at startVolume, and
	 * records the path and loop flag in GameData. Without a path it does nothing.
	 */
	private void startBgm() {
		if (startMusicPath != null) {
			stopBgm();

			this.bgmPlayer = new MusicPlayer();
			this.bgmPlayer.load(startMusicPath);
			GameData.music = startMusicPath;
			GameData.musicLoop = true;
			this.bgmPlayer.setVolume(startVolume);
			this.bgmPlayer.play();
		}
	}

	/**
	 * Pauses, releases and drops the player, so a later startBgm builds a fresh one. Does nothing
	 * when no player exists.
	 */
	private void stopBgm() {
		if (this.bgmPlayer != null) {
			this.bgmPlayer.pause();
			this.bgmPlayer.release();
			this.bgmPlayer = null;
		}
	}

	/**
	 * Brings playback in line with musicEnabled.
	 */
	public final void updateBgm() {
		if (GameMIDlet.instance.musicEnabled)
			startBgm();
		else
			stopBgm();
	}

	/**
	 * Asks the shared MIDlet to destroy itself unconditionally; a state-change exception is only
	 * logged.
	 */
	public static void exitApp() {
		try {
			GameMIDlet.instance.destroyApp(true);
		} catch (MIDletStateChangeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the channel page from images loaded when exit was confirmed. The two clip windows show
	 * different parts of okImage. The left window shows its first 13 columns at x 5. The right
	 * window begins 13 pixels into the image, drawn at width - 34 and clipped from width - 21, and
	 * shows 16 columns. The three text lines are centred as one block.
	 */
	private void drawMoreGames(Graphics g) {
		try {
			g.drawImage(this.lastImage, GameData.stepCounter / 2, 0,
					Graphics.HCENTER | Graphics.TOP);
			g.setClip(5, GameData.elapsedTicks - 17, 13, 10);
			g.drawImage(this.okImage, 5, GameData.elapsedTicks - 17,
					Graphics.LEFT | Graphics.TOP);
			g.setClip(GameData.stepCounter - 21, GameData.elapsedTicks - 17,
					16, 10);
			g.drawImage(this.okImage, GameData.stepCounter - 34,
					GameData.elapsedTicks - 17, Graphics.LEFT
							| Graphics.TOP);
			g.setClip(0, 0, GameData.stepCounter, GameData.elapsedTicks);
			g.setColor(16777215);
			for (int i = 0; i < this.moreGameLines.length; i++) {
				g
						.drawString(
								this.moreGameLines[i],
								GameData.stepCounter
										- GameUtils.font
												.stringWidth(this.moreGameLines[i]) >> 1,
								(GameData.elapsedTicks - (GameUtils.font
										.getHeight() * 3) >> 1)
										+ GameUtils.font.getHeight() * i, 20);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the menu with images, texts, the music setting and save flags, raising loadTarget as
	 * it goes so the loading screen progresses. loadTarget reaches 100 only after currentItems is
	 * set, so the menu never appears before its labels exist.
	 */
	static void loadResources(MenuScreen menu) {
		try {
			Thread.sleep(50L);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}
		menu.lastKey = GameData.readTestRecord();
		menu.loadTarget = 0;
		menu.loadTarget = 30;

		menu.backImage = GameUtils.loadImage("/sys/menuBackImg.png");

		menu.cursorImage = GameUtils.loadImage("/sys/cloudCursor.ps");

		menu.menuImage = GameUtils.loadImage("/sys/menu.png");

		GameUtils.loadImage("/sys/gengduoyouxi_yellow.png");

		Image tmp = GameUtils.loadImage("/sys/arrow.ps");

		// the arrow sheet holds three frames side by side; only the first two are used
		menu.arrowImages = new Image[2];
		for (int i = 0; i < 2; i++) {
			// Frame i starts at x = i * width / 3 of the sheet.
			menu.arrowImages[i] = Image.createImage(tmp,
					(tmp.getWidth() / 3) * i, 0, tmp.getWidth() / 3, tmp
							.getHeight(), Sprite.TRANS_NONE);
		}
		menu.loadTarget = 50;
		String data;
		String persistedData;

		// The music path is the "start" value inside the "startMusic:" to "end" section; the
		// volume comes from the same section.
		MenuScreen.startMusicPath = GameUtils.getValue(persistedData = GameUtils
				.between(
						data = GameUtils.readResourceText("/txt/story.txt"),
						"startMusic:", "end"), "start");
		MenuScreen.startVolume = GameUtils.getInt(persistedData, "startVolume");
		menu.storyText = GameUtils.between(data, "startStory:", "startStoryEnd");
		// Story lines are wrapped to the width minus 10, and the raw text is dropped after
		// splitting; help uses the width minus 20.
		menu.storyLines = GameUtils.splitAndWrap(menu.storyText, "\r\n",
				GameData.stepCounter - 10);
		menu.storyText = null;

		menu.helpText = GameUtils.between(GameUtils
				.readResourceText("/txt/about.txt"), "help:", "helpEnd");
		menu.helpLines = GameUtils.splitAndWrap(menu.helpText, "\r\n",
				GameData.stepCounter - 20);
		menu.helpText = null;

		menu.loadTarget = 70;

		// After a game over, the flag is cleared once and music is restarted to match the setting.
		if (GameData.gameOver) {
			GameData.gameOver = false;
			menu.updateBgm();
		}

		menu.loadTarget = 90;
		menu.hasProgress = false;
		menu.hasGameSave = false;
		// Each record store whose name matches a save file sets that slot's state to its own
		// index, which is not -1, so the slot counts as filled, and sets hasProgress.
		String[] records = RecordStore.listRecordStores();
		for (byte i = 0; records != null && i < records.length; i++) {
			for (byte j = 0; j < GameData.saveFileName.length; j++) {
				if (records[i].equals(GameData.saveFileName[j])) {
					menu.hasProgress = true;
					GameData.slotStates[j] = j;
				}
			}
			if (records[i].equals(GameData.SAVE_BOOK_FILE)) {
				menu.hasGameSave = true;
			}
		}
		boolean hasProgress = menu.hasGameSave;
		// The menu navigates the labels built in the constructor.
		menu.currentItems = menu.menuItems;
		GameUtils.loadImage("/logo/logo.png");
		menu.loadTarget = 100;
	}
}
