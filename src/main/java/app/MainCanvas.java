/*
 * Runs the game's single canvas: a thread started by startThread repaints, lets the active scene
 * update and sleeps out the rest of each frame. Meanwhile handleEvent, keyed by the STATE_* codes,
 * drives loading, level changes, pausing and quitting. Scenes change only through setNextScene,
 * and the loop picks up the queued scene at the start of its next frame. Key callbacks fold device
 * keys into the static heldKeys, pressedKeys and releasedKeys bit masks. Resources come from the
 * shared ResourceCache, whose loading progress reaches the loading screens through STATE_NONE
 * events. Sound goes through one current player chosen by priority, and settings are kept in a
 * record store.
 */
package app;

import dungeon.DND;
import dungeon.Hero;
import dungeon.MapScreen;
import dungeon.MenuScreen;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends GameCanvas implements Runnable, GameListener {

	/**
	 * Set by the constructor so other classes can reach the canvas, as SplashScreen does for its
	 * font, progress bar and events.
	 */
	public static MainCanvas instance;

	public static ResourceCache resourceCache;

	/** 键盘码 */
	public static final int KEY_NONE = 0, KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 4, KEY_RIGHT = 8, KEY_FIRE = 16, KEY_SOFT_LEFT = 32, KEY_SOFT_RIGHT = 64, KEY_NUM0 = 128,
		KEY_NUM1 = 256, KEY_NUM2 = 512, KEY_NUM3 = 1024, KEY_NUM5 = 2048, KEY_NUM6 = 4096, KEY_NUM7 = 8192, KEY_NUM8 = 16384, KEY_NUM9 = 32768, KEY_NUM4 = 65536,
		KEY_STAR = 131072, KEY_POUND = 262144;

	/** 游戏状态与事件 */
	public static final short STATE_NONE = 0, STATE_MESSAGE = 1, STATE_HIDDEN = 2, STATE_EXIT = 3, STATE_PAUSE_MENU = 4, STATE_RESET = 5, STATE_GAME = 6, STATE_INIT = 7,
		STATE_SPLASH = 8, STATE_MENU = 9, STATE_NEXT_LEVEL = 10, STATE_LEVEL_SELECT = 11, STATE_RESTART = 12, STATE_EVENT = 13, STATE_SAVE = 14, STATE_CONFIRM = 15,
		STATE_QUIT = 16, STATE_CLEANUP = 17;

	/**
	 * CODE_SOFT_LEFT and CODE_SOFT_RIGHT are raw device key codes, matched in getKeyMask before
	 * game actions are looked up.
	 */
	public static final int FRAME_MS = 18, CODE_SOFT_LEFT = -6, CODE_SOFT_RIGHT = -7;

	/** 声音控制操作 */
	public static final short SOUND_NONE = 0, SOUND_STOP = 1, SOUND_DEALLOCATE = 2, SOUND_CLOSE = 3, SOUND_CACHE = 4, SOUND_AVAILABLE = 5;

	/**
	 * Highlighted pause-menu row, kept between 0 and 2 and reset to 0 each time the pause menu
	 * opens.
	 */
	private static short menuIndex = 0;

	public static final int MAGIC_NUMBER = 16640629;

	private Thread gameThread;

	/** 游戏屏幕尺寸 */
	public static final int SCREEN_WIDTH = 176, SCREEN_HEIGHT = 220;

	private long frameTime;

	public static Random random;

	/**
	 * nextScene is written by setNextScene and moved into currentScene by the frame loop, both
	 * under this object's lock.
	 */
	private SpriteManager currentScene, nextScene;

	/**
	 * Defaults used until loadRecords finds a stored record: world 0, START_LIVES lives, and as
	 * the last byte the sound flag as it stands when the canvas is built; the layout matches what
	 * saveRecords writes.
	 */
	public byte[] saveData = new byte[] { 0, START_LIVES, 'I', 1, 0, 4, (byte) (soundOn ? 1 : 0) };

	public boolean fromSave = false;

	public Hero hero;

	public static final int START_LIVES = 6;

	private boolean sceneChanged = false;

	public int progress;

	public int spareCounter = 0;

	public int lives;

	protected MIDlet midlet;

	public static final short STAGE_NONE = 0, STAGE_ONE = 1, STAGE_FOUR = 4, STAGE_FIVE = 5, STAGE_SIX = 6, STAGE_SEVEN = 7;

	/**
	 * previousState holds the state replaced by the last setState call, which the STATE_EXIT event
	 * returns to.
	 */
	private short state = STATE_INIT, previousState = STATE_INIT;

	/** 输入按键 */
	public static int heldKeys = 0, pressedKeys = 0, releasedKeys = 0;

	/**
	 * The Player that playSound last started, or null; playerPriority is its priority value, reset
	 * to 99 when it stops so that any sound may then play.
	 */
	private static Object currentPlayer = null;

	private static int playerPriority = 99;

	public static boolean soundOn = true, soundUnavailable;

	/**
	 * Last percentage painted; it is compared with the cache's progress so a repaint happens only
	 * when the percent changes.
	 */
	protected int loadProgress = 0;

	public static String message;

	private MenuScreen menuScreen;

	private MapScreen level;

	private SplashScreen splashScreen;

	/**
	 * world picks which packs the STATE_GAME event loads and which level name is shown; levelNames
	 * is read at world + 1.
	 */
	public int world = 0, loadedWorld = -1;

	public Font font;

	public static String[] levelNames = { "", "博斯维尔湖", "博斯维尔", "异形基地", "侵袭开始" };

	public MainCanvas(MIDlet midlet) {
		// Passing false keeps key events flowing to keyPressed and keyReleased instead of
		// suppressing them for game-action keys.
		super(false);
		setFullScreenMode(true);
		instance = this;
		this.midlet = midlet;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		resourceCache = new ResourceCache();
	}

	/**
	 * The event codes reuse the STATE_* constants but act as commands, and several handlers block
	 * while files load, repainting through setState and STATE_NONE events as they go.
	 */
	public void handleEvent(short event, Object data) {
		switch (event) {
		case MainCanvas.STATE_NONE: {
			// Sent by ResourceCache after each record it reads; repainting only when the percent
			// changes avoids a redraw for every record.
			if (loadProgress != resourceCache.progress) {
				loadProgress = resourceCache.progress;
				repaint();
				serviceRepaints();
			}
			break;
		}
		case MainCanvas.STATE_MESSAGE: {
			// Ends the frame loop, then asks the MIDlet to quit.
			stopThread();
			((DND) midlet).quit();
			break;
		}
		case MainCanvas.STATE_HIDDEN: {
			// Skipped when already paused, because calling setState again would record the pause
			// menu itself as the state to resume.
			if (state != STATE_PAUSE_MENU) {
				menuIndex = 0;
				setState(STATE_PAUSE_MENU);
				controlSound(MainCanvas.SOUND_STOP, -1);
			}
			break;
		}
		case MainCanvas.STATE_EXIT: {
			setState(previousState);
			break;
		}
		case MainCanvas.STATE_PAUSE_MENU: {
			// Startup sequence: the shared packs load, the splash screen is queued, and saved
			// settings are read, with the sound flag taken from saved byte 6.
			message = "";
			// One byte total covers both following files, and progress is not reset between them,
			// so the bar fills across the two loads together.
			resourceCache.totalSize = 41619;
			setState(MainCanvas.STATE_INIT);
			random = new Random(System.currentTimeMillis());
			resourceCache.loadResources(this, "pack1.c");
			resourceCache.loadResources(this, "prototypes.c");
			splashScreen = new SplashScreen();
			setNextScene(splashScreen);
			setState(MainCanvas.STATE_GAME);
			loadRecords();
			soundOn = (saveData[6] != 0) ? true : false;
			break;
		}
		case MainCanvas.STATE_RESET: {
			// Reached from loadImages once trns.c is in; it loads the level data and opens the
			// menu.
			resourceCache.loadResources(this, "levels.c");
			menuScreen = new MenuScreen(5);
			setNextScene(menuScreen);
			setState(STATE_GAME);
			splashScreen = null;
			System.gc();
			break;
		}
		case MainCanvas.STATE_MENU: {
			// Sent by SplashScreen on entering its loading stage. Media support is decided here,
			// and the splash images, which that stage no longer draws, are released by their info
			// ids so the memory can be reclaimed before the menu packs load.
			soundUnavailable = !controlSound(MainCanvas.SOUND_AVAILABLE, -1);
			resourceCache.releaseImage(2);
			resourceCache.releaseImage(38);
			resourceCache.releaseImage(36);
			resourceCache.releaseImage(39);
			resourceCache.releaseImage(37);
			splashScreen.logoImage = splashScreen.backgroundImage = splashScreen.cornerImage = splashScreen.bannerImage = splashScreen.splashImage = null;
			System.gc();
			resourceCache.loadResources(this, "menu.c");
			// loadImages ends by sending STATE_RESET, so the menu opens only after these images
			// are resident.
			resourceCache.loadImages(this, "trns.c");
			break;
		}
		case MainCanvas.STATE_RESTART: {
			// Read before dispose. A lost level also drops the hero.
			boolean finished = level.lost;
			controlSound(MainCanvas.SOUND_STOP, -1);
			world = 0;
			message = null;
			// STATE_NONE shows a black screen with the progress bar while the menu pack loads.
			setState(STATE_NONE);
			if (finished) hero = null;
			level.dispose();
			level = null;
			resourceCache.clearAll();
			// menu.c is measured against this total, and progress and loadedSize are zeroed so the
			// bar starts again from empty.
			resourceCache.totalSize = 8727;
			resourceCache.progress = resourceCache.loadedSize = 0;
			resourceCache.loadResources(this, "menu.c");
			menuScreen = new MenuScreen((finished) ? 4 : 3);
			setNextScene(menuScreen);
			setState(STATE_GAME);
			break;
		}
		case MainCanvas.STATE_NEXT_LEVEL: {
			// Below zero the level is marked lost; otherwise the hero re-enters at its origin.
			if (--lives < 0) {
				// For example, with one life left the first loss leaves 0 and respawns; the next
				// gives -1 and marks the level lost.
				level.lost = true;
			} else {
				hero.initState();
				level.moveTo(hero, hero.originX, hero.originY);
			}
			break;
		}
		case MainCanvas.STATE_LEVEL_SELECT: {
			// Returns to the menu from any point: the level, the hero and every pooled image and
			// player are dropped before menu.c loads.
			controlSound(MainCanvas.SOUND_STOP, -1);
			message = "";
			setState(STATE_NONE);
			if (level != null) {
				level.dispose();
				level = null;
			}
			hero = null;
			resourceCache.clearAll();
			resourceCache.totalSize = 8727;
			resourceCache.progress = resourceCache.loadedSize = 0;
			resourceCache.loadResources(this, "menu.c");
			menuScreen = new MenuScreen(0);
			setNextScene(menuScreen);
			setState(STATE_GAME);
			break;
		}
		case MainCanvas.STATE_GAME: {
			controlSound(MainCanvas.SOUND_STOP, -1);
			// The STATE_MESSAGE screen shows this name with the progress bar during the loads
			// below; world 0 shows levelNames[1].
			message = levelNames[world + 1];
			setState(STATE_MESSAGE);
			if (menuScreen != null) {
				menuScreen.dispose();
				menuScreen = null;
			}
			if (level != null) {
				level.dispose();
				level = null;
			}
			int config = (world == 3) ? -1 : 6;
			// Pooled images and players of the previous scene are dropped before the new packs
			// load, leaving room for them.
			resourceCache.clearAll();
			System.gc();
			resourceCache.progress = resourceCache.loadedSize = 0;
			// Each world sets its own byte total before reading its packs, so the bar is scaled to
			// that world.
			switch (world) {
			case 0: {
				resourceCache.totalSize = 36322;
				resourceCache.loadResources(this, "pack2.c");
				resourceCache.loadResources(this, "shared.c");
				break;
			}
			case 1: {
				resourceCache.totalSize = 33494;
				resourceCache.loadResources(this, "pack3.c");
				resourceCache.loadResources(this, "shared.c");
				break;
			}
			case 2: {
				resourceCache.totalSize = 25253;
				resourceCache.loadResources(this, "pack4.c");
				break;
			}
			case 3: {
				resourceCache.totalSize = 29305;
				resourceCache.loadResources(this, "shared.c");
				resourceCache.loadResources(this, "pack5.c");
				break;
			}
			}
			resourceCache.loadResources(this, "noise.c");
			level = new MapScreen(world, this, (short) config);
			level.enter();
			// Keys held during loading are forgotten so they do not act in the new level.
			heldKeys = pressedKeys = releasedKeys = KEY_NONE;
			setNextScene(level);
			loadedWorld = world;
			setState(STATE_GAME);
			break;
		}
		case MainCanvas.STATE_INIT:
		case MainCanvas.STATE_EVENT: {
			// The sprite that raised the event travels in data.
			handleGameEvent(event, data);
			break;
		}
		}
	}

	/**
	 * Every state except STATE_GAME resets the bar and paints at once, so a loading screen is
	 * visible before the blocking loads that usually follow; STATE_GAME is left to the frame
	 * loop's repaints.
	 */
	public void setState(short state) {
		previousState = this.state;
		if ((this.state = state) != STATE_GAME) {
			loadProgress = 0;
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * progress is a percentage: the frame is 103 pixels wide and the fill is progress pixels wide
	 * starting two pixels in, so 100 fills it to one pixel short of the inner right edge.
	 */
	public void drawProgressBar(Graphics g, int progress, int color) {
		int x = 33, y = 208;
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(color);
		g.drawRect(x, y, 103, 6);
		g.fillRect(x + 2, y + 2, progress, 3);
	}

	public void paint(Graphics g) {
		setFullScreenMode(true);
		int color, x, y, w, h;
		final int screenWidth = SCREEN_WIDTH, screenHeight = SCREEN_HEIGHT;
		switch (state) {
		case MainCanvas.STATE_MESSAGE: {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFEDE77);
			g.setFont(font);
			g.drawString(message, screenWidth / 2, (screenHeight) / 2, Graphics.BOTTOM | Graphics.HCENTER);
			drawProgressBar(g, loadProgress, 0xFFFF99);
			break;
		}
		case MainCanvas.STATE_PAUSE_MENU: {
			// A box of three font-height rows plus 2 pixels, 88 wide, is centred and framed by
			// four lines just outside it, with a highlight at the row for menuIndex. With a
			// 14-pixel font, for example, the box is 44 tall at x 44, y 88.
			color = 0x4C4C4C;
			w = 88;
			h = font.getHeight();
			x = (screenWidth - w) / 2;
			y = (screenHeight - (h * 3 + 2)) / 2;
			g.setColor(color);
			g.fillRect(x, y, w, h * 3 + 2);
			g.setColor(0x000000);
			// Black strip along the bottom, behind the two soft-key images drawn from info ids 40
			// and 41.
			g.fillRect(0, 204, screenWidth, 16);
			g.drawLine(x, y - 1, x + w - 1, y - 1);
			g.drawLine(x - 1, y, x - 1, y + h * 3 + 2 - 1);
			g.drawLine(x + w, y, x + w, y + h * 3 + 2 - 1);
			g.drawLine(x, y + h * 3 + 2, x + w - 1, y + h * 3 + 2);
			g.setColor(0x003399);
			g.setFont(font);
			g.fillRect(x, y + 1 + menuIndex * h, w, h);
			g.setColor(0xFEDE77);
			g.drawString("继续", screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
			g.drawString(soundOn ? "音效 开" : "音效 关", screenWidth / 2, y + h, Graphics.TOP | Graphics.HCENTER);
			g.drawString("菜单", screenWidth / 2, y + h * 2, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(resourceCache.getImage(resourceCache.getInfo(40)[8]), 1, SCREEN_HEIGHT - 1, Graphics.LEFT | Graphics.BOTTOM);
			g.drawImage(resourceCache.getImage(resourceCache.getInfo(41)[8]), SCREEN_WIDTH - 1, SCREEN_HEIGHT - 1, Graphics.RIGHT | Graphics.BOTTOM);
			break;
		}
		// Nothing is drawn during startup or after the frame loop has failed.
		case MainCanvas.STATE_RESET:
		case MainCanvas.STATE_INIT: {
			break;
		}
		// Loading screen used when leaving a level; message may be null here, and then only the
		// bar is drawn.
		case MainCanvas.STATE_NONE: {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (message != null) {
				g.setColor(0xFEDE77);
				g.setFont(font);
				g.drawString(message, screenWidth / 2, (screenHeight) / 2, Graphics.BOTTOM | Graphics.HCENTER);
			}
			drawProgressBar(g, loadProgress, 0xFFFF99);
			break;
		}
		default: {
			if (currentScene != null && currentScene.paused) {
				currentScene.paintLayers(g, 0, 0);
			}
			break;
		}
		}
	}

	/**
	 * Runs once per frame after painting; pressedKeys then holds the single key pressed since the
	 * last frame, and the else-if chain acts on at most one key.
	 */
	private void updateInput() {
		switch (state) {
		case MainCanvas.STATE_PAUSE_MENU: {
			if ((pressedKeys & KEY_UP) != 0) {
				if (menuIndex > 0) {
					menuIndex--;
				}
			} else if ((pressedKeys & KEY_DOWN) != 0) {
				// Rows run 0 resume, 1 sound, 2 menu.
				if (menuIndex < 2) {
					menuIndex++;
				}
			} else if ((pressedKeys & KEY_SOFT_RIGHT) != 0) {
				handleEvent(MainCanvas.STATE_EXIT, this);
				// Keys are cleared so the press that resumes does not also reach the scene.
				heldKeys = pressedKeys = releasedKeys = KEY_NONE;
			} else if ((pressedKeys & (KEY_FIRE | KEY_SOFT_LEFT)) != 0) {
				switch (menuIndex) {
				case 1: {
					// The sound row does nothing when STATE_MENU found no media support.
					if (!soundUnavailable) {
						soundOn = !soundOn;
					}
					break;
				}
				case 2: {
					handleEvent(MainCanvas.STATE_LEVEL_SELECT, this);
					break;
				}
				default: {
					handleEvent(MainCanvas.STATE_EXIT, this);
					heldKeys = pressedKeys = releasedKeys = KEY_NONE;
					break;
				}
				}
			}
			break;
		}
		case MainCanvas.STATE_GAME: {
			if (currentScene != null) {
				// During play, the per-frame update is left to the current scene.
				currentScene.flushPending();
			}
			break;
		}
		}
	}

	/**
	 * Can be called from any thread; the swap happens at the start of the loop's next frame, so
	 * the scene set last before then is the one shown.
	 */
	public final synchronized void setNextScene(SpriteManager nextScene) {
		this.nextScene = nextScene;
		sceneChanged = true;
	}

	/**
	 * Each frame takes a queued scene, paints, updates, clears the one-frame key masks, then
	 * sleeps whatever is left of SpriteManager.FRAME_DURATION; a frame that overruns starts the
	 * next one at once.
	 */
	public final void run() {
		long time;
		try {
			while (gameThread != null) {
				time = System.currentTimeMillis();
				// Taken under the lock setNextScene holds, so a scene queued meanwhile is not lost.
				synchronized (this) {
					if (sceneChanged) {
						currentScene = nextScene;
						sceneChanged = false;
						nextScene = null;
					}
				}
				repaint();
				serviceRepaints();
				updateInput();
				// Cleared after updateInput so each press or release is seen by one frame only.
				pressedKeys = releasedKeys = KEY_NONE;
				frameTime = (System.currentTimeMillis() - time);
				// If FRAME_DURATION were 50 and the frame took 12 ms, for example, the thread
				// would sleep 38 ms.
				time = (SpriteManager.FRAME_DURATION - frameTime);
				if (time > 0) {
					Thread.sleep(time);
				}
			}
		} catch (Exception e) {
			// Any exception ends the loop: the state becomes STATE_RESET, which paints nothing,
			// and the thread stops.
			state = STATE_RESET;
			repaint();
			serviceRepaints();
			stopThread();
		}
	}

	public void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void stopThread() {
		// The loop tests gameThread at the top of each frame, so it exits after finishing the
		// current one.
		gameThread = null;
	}

	/**
	 * Called when the canvas leaves the screen; it opens the pause menu and stops sound.
	 */
	public void hideNotify() {
		handleEvent(STATE_HIDDEN, this);
	}

	/**
	 * Restores the state that was active before the last setState, the same step that resumes from
	 * the pause menu.
	 */
	public void requestMenu() {
		handleEvent(STATE_EXIT, this);
	}

	/**
	 * Maps a device key code to one KEY_* bit, or 0 when unmapped. Soft keys match by raw code
	 * first, then the device's game actions; number keys count only when the code has no game
	 * action, so 2, 4, 6 and 8 steer and 5 fires. Pound and 9 keep their own bits, and 0, 1, 3, 7
	 * and star give 0.
	 */
	private int getKeyMask(int code) {
		int keyCode = 0;
		if (code == CODE_SOFT_LEFT) {
			keyCode = KEY_SOFT_LEFT;
		} else if (code == CODE_SOFT_RIGHT) {
			keyCode = KEY_SOFT_RIGHT;
		} else {
			switch (getGameAction(code)) {
			case Canvas.UP: {
				keyCode = KEY_UP;
				break;
			}
			case Canvas.DOWN: {
				keyCode = KEY_DOWN;
				break;
			}
			case Canvas.RIGHT: {
				keyCode = KEY_RIGHT;
				break;
			}
			case Canvas.LEFT: {
				keyCode = KEY_LEFT;
				break;
			}
			case Canvas.FIRE: {
				keyCode = KEY_FIRE;
				break;
			}
			default: {
				// 数字键作为方向键的替代
				switch (code) {
				case Canvas.KEY_POUND: {
					keyCode = KEY_POUND;
					break;
				}
				case Canvas.KEY_NUM2: {
					keyCode = KEY_UP;
					break;
				}
				case Canvas.KEY_NUM4: {
					keyCode = KEY_LEFT;
					break;
				}
				case Canvas.KEY_NUM5: {
					// The help page's jump key: the hero jumps on KEY_FIRE.
					keyCode = KEY_FIRE;
					break;
				}
				case Canvas.KEY_NUM6: {
					keyCode = KEY_RIGHT;
					break;
				}
				case Canvas.KEY_NUM8: {
					keyCode = KEY_DOWN;
					break;
				}
				case Canvas.KEY_NUM9: {
					keyCode = KEY_NUM9;
					break;
				}
				}
				break;
			}
			}
		}
		return keyCode;
	}

	public void keyPressed(int code) {
		int keyCode = getKeyMask(code);
		switch (keyCode) {
		case KEY_UP: {
			// Pressing a direction drops its opposite from heldKeys, so the newer of two opposite
			// directions wins.
			heldKeys &= ~KEY_DOWN;
			break;
		}
		case KEY_DOWN: {
			heldKeys &= ~KEY_UP;
			break;
		}
		case KEY_RIGHT: {
			heldKeys &= ~KEY_LEFT;
			break;
		}
		case KEY_LEFT: {
			heldKeys &= ~KEY_RIGHT;
			break;
		}
		}
		heldKeys |= keyCode;
		// Assigned, not combined: if two keys are pressed within one frame, only the later one
		// counts as pressed.
		pressedKeys = keyCode;
	}

	public void keyReleased(int code) {
		int keyCode = getKeyMask(code);
		heldKeys &= ~keyCode;
		releasedKeys = keyCode;
	}

	public void keyRepeated(int code) {
		int keyCode = getKeyMask(code);
		// Repeats only refresh heldKeys; they never count as new presses.
		heldKeys |= keyCode;
	}

	/**
	 * Acts on the sprite's mode: with mode 6 and type 700 the hero moves to the sprite's spot and
	 * the sprite is removed, and with mode 9 the sprite is replaced by a new object of the same
	 * type at the same spot. Other combinations are ignored.
	 */
	private void handleGameEvent(int event, Object data) {
		Sprite sprite = ((Sprite) (data));
		switch (sprite.mode) {
		case 6: {
			switch (sprite.type) {
			case 700: {
				level.moveTo(hero, sprite.x, sprite.y);
				level.removeSprite(sprite);
				break;
			}
			}
			break;
		}
		case 9: {
			level.addSprite(level.createObject(((Sprite) (data)).type, ((Sprite) (data)).x, ((Sprite) (data)).y));
			level.removeSprite(((Sprite) (data)));
			break;
		}
		}
	}

	/** 写记录 **/
	final public void saveRecords() {
		// Bytes are world, lives, frameCount, weapon type, two ammo counts and the sound
		// flag. Without a hero the first six stay zero, and each value keeps only its low 8 bits.
		saveData = new byte[7];
		if (hero != null) {
			saveData[0] = (byte) world;
			saveData[1] = (byte) lives;
			saveData[2] = (byte) hero.frameCount;
			saveData[3] = (byte) hero.primaryWeapon.type;
			saveData[4] = (byte) hero.primaryWeapon.ammo;
			saveData[5] = (byte) hero.secondaryWeapon.ammo;
		}
		saveData[6] = (byte) (soundOn ? 1 : 0);
		RecordStore rs;
		// Any record-store failure is ignored, and that save is lost.
		try {
			// The store is created on the first save; its first record gets id 1, the id that
			// later saves overwrite and loadRecords reads.
			rs = RecordStore.openRecordStore("DND", true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, saveData, 0, saveData.length);
			} else {
				rs.addRecord(saveData, 0, saveData.length);
			}
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
		}
	}

	/** 读取记录 **/
	final public void loadRecords() {
		RecordStore rs;
		try {
			// Opening with create set gives a first run an empty store instead of an exception.
			rs = RecordStore.openRecordStore("DND", true);
			byte[] bytes;
			// Throws when nothing is stored, leaving saveData at its default; the store is closed
			// either way.
			try {
				bytes = rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
			rs = null;
			// The stored bytes replace the defaults only when the read succeeds.
			saveData = bytes;
			bytes = null;
		} catch (Exception e) {
		}
	}

	/** 播放声音 */
	public static final void playSound(int id, boolean loop, int volume) {
		// Does nothing when media is missing, when sound is off or when the id has no info record.
		if (soundUnavailable) return;
		if (!soundOn) return;
		ResourceCache resources = resourceCache;
		int[] info = resources.getInfo(id);
		if (info == null) return;
		resources = resourceCache;
		Player sound = (Player) resources.getSound(id);
		// A player back in PREFETCHED has finished playing, so it is stopped and cleared and no
		// longer blocks other sounds.
		if (currentPlayer != null && (((Player) currentPlayer).getState() == Player.PREFETCHED)) {
			controlSound(MainCanvas.SOUND_STOP, -1);
		}
		// A smaller info[3] ranks higher: the new sound plays when nothing is playing or its value
		// is no larger than the current one, except that a 2 never replaces another 2. For
		// example, while a 1 plays a 3 is dropped, and another 1 takes over.
		if (currentPlayer == null || playerPriority >= info[3]) {
			if (playerPriority == 2 && info[3] == 2) return;
			try {
				if (sound != null) {
					controlSound(MainCanvas.SOUND_STOP, -1);
					currentPlayer = sound;
					playerPriority = info[3];
					if (loop) {
						((Player) currentPlayer).setLoopCount(-1);
					}
					// The player is prefetched only if needed, then its volume is set, the media
					// rewound and playback started.
					if (((Player) currentPlayer).getState() != Player.PREFETCHED) {
						sound.prefetch();
					}
					((VolumeControl) ((Player) currentPlayer).getControl("VolumeControl")).setLevel(volume);
					((Player) currentPlayer).setMediaTime(0);
					((Player) currentPlayer).start();
				}
			} catch (Exception e) {
			}
		}
	}

	/** 声音控制 */
	public static final boolean controlSound(short operation, int id) {
		// Every operation except SOUND_AVAILABLE returns false, errors are swallowed, and once
		// media is marked unavailable no operation runs.
		if (soundUnavailable) return false;
		boolean result = false;
		try {
			switch (operation) {
			case MainCanvas.SOUND_STOP: {
				// Stopping also resets the priority, so the next playSound call is not blocked.
				if (currentPlayer != null) {
					((Player) currentPlayer).stop();
					currentPlayer = null;
					playerPriority = 99;
				}
				break;
			}
			case MainCanvas.SOUND_DEALLOCATE: {
				// For these operations id is an info id, turned into a player key through its slot
				// 8.
				ResourceCache resources = resourceCache;
				((Player) resources.getSound(id)).deallocate();
				break;
			}
			case MainCanvas.SOUND_CLOSE: {
				ResourceCache resources = resourceCache;
				Player sound = (Player) resources.getSound(id);
				sound.deallocate();
				sound.close();
				break;
			}
			case MainCanvas.SOUND_CACHE: {
				ResourceCache resources = resourceCache;
				Player sound = (Player) resources.getSound(id);
				sound.prefetch();
				break;
			}
			case MainCanvas.SOUND_AVAILABLE: {
				// Succeeds only when the media API class exists on the device, which is how
				// STATE_MENU sets soundUnavailable.
				Class.forName("javax.microedition.media.Manager");
				result = true;
				break;
			}
			}
		} catch (Exception e) {
		}
		return result;
	}

}
