/*
 * Drives the game on one full-screen canvas: a worker thread started by startThread runs frames
 * that swap in any pending screen, repaint, handle input and sleep out the rest of the frame
 * delay. handleEvent is the central dispatcher. Its event codes reuse the STATE_ values, and it
 * loads resource packs through the shared ResourceCache, builds splash, menu and dungeon screens,
 * and moves the canvas state that paint and updateInput switch on. Key callbacks fold keys into
 * static bit masks that each frame reads and then clears. Saved progress lives in a seven-byte
 * record, and the static sound helpers keep a single current player chosen by priority.
 */
package game;

import com.nokia.mid.ui.FullCanvas;

import game2.DND;
import game2.DungeonScreen;
import game2.Hero;
import game2.MenuScreen;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable, Canvas2 {
   /**
    * Set by the constructor so other classes, such as SplashScreen, reach the canvas without
    * holding a reference.
    */
   public static GameCanvas instance;
   /**
    * One cache shared by every loader. It is created in the constructor, so the static sound
    * helpers need a canvas to exist first.
    */
   public static ResourceCache resources;
   /**
    * Each logical key has its own bit, so several can be held at once in keysHeld. KEY_NUM4 sits
    * above KEY_NUM9 in bit order.
    */
   public static final int KEY_NONE = 0;
   public static final int KEY_UP = 1;
   public static final int KEY_DOWN = 2;
   public static final int KEY_LEFT = 4;
   public static final int KEY_RIGHT = 8;
   public static final int KEY_FIRE = 16;
   public static final int KEY_SOFT_LEFT = 32;
   public static final int KEY_SOFT_RIGHT = 64;
   public static final int KEY_NUM0 = 128;
   public static final int KEY_NUM1 = 256;
   public static final int KEY_NUM2 = 512;
   public static final int KEY_NUM3 = 1024;
   public static final int KEY_NUM5 = 2048;
   public static final int KEY_NUM6 = 4096;
   public static final int KEY_NUM7 = 8192;
   public static final int KEY_NUM8 = 16384;
   public static final int KEY_NUM9 = 32768;
   public static final int KEY_NUM4 = 65536;
   public static final int KEY_STAR = 131072;
   public static final int KEY_POUND = 262144;
   /**
    * Canvas states read by paint and updateInput. handleEvent also takes these same values as
    * event codes with a meaning of their own per case; for example, event STATE_PAUSE_MENU runs
    * the first load rather than opening the pause menu.
    */
   public static final short STATE_NONE = 0;
   public static final short STATE_MESSAGE = 1;
   public static final short STATE_HIDDEN = 2;
   public static final short STATE_EXIT = 3;
   public static final short STATE_PAUSE_MENU = 4;
   public static final short STATE_RESET = 5;
   public static final short STATE_GAME = 6;
   public static final short STATE_INIT = 7;
   public static final short STATE_SPLASH = 8;
   public static final short STATE_MENU = 9;
   public static final short STATE_NEXT_LEVEL = 10;
   public static final short STATE_LEVEL_SELECT = 11;
   public static final short STATE_RESTART = 12;
   public static final short STATE_EVENT = 13;
   public static final short STATE_SAVE = 14;
   public static final short STATE_CONFIRM = 15;
   public static final short STATE_QUIT = 16;
   public static final short STATE_CLEANUP = 17;
   public static final int FRAME_MS = 18;
   /**
    * Actions understood by controlPlayer.
    */
   public static final short SOUND_NONE = 0;
   public static final short SOUND_STOP = 1;
   public static final short SOUND_DEALLOCATE = 2;
   public static final short SOUND_CLOSE = 3;
   public static final short SOUND_CACHE = 4;
   public static final short SOUND_AVAILABLE = 5;
   /**
    * Row of the pause menu: 0 resume, 1 music, 2 quit. updateInput keeps it within 0 to 2, and it
    * is reset to 0 each time the menu opens.
    */
   private static short menuSelection = 0;
   public static final int BACKGROUND_COLOR = 16640629;
   private Thread gameThread;
   public static final int SCREEN_WIDTH = 176;
   public static final int SCREEN_HEIGHT = 208;
   private long frameTime;
   public static Random random;
   /**
    * currentScreen is what the frame loop updates and paints. It is replaced only at the start of
    * a frame from pendingScreen, under the canvas lock.
    */
   private SpriteWorld currentScreen;
   private SpriteWorld pendingScreen;
   /**
    * Save layout as saveRecord writes it: level index, lives, hero frame count, primary weapon
    * kind, primary ammo, secondary ammo, music flag. Byte 6 takes musicOn at construction, and
    * loadRecord may replace the whole array.
    */
   public byte[] saveData = new byte[] { 0, 6, 73, 1, 0, 4, (byte) (musicOn ? 1 : 0) };
   public boolean repaintPending = false;
   public Hero hero;
   public static final int MENU_ITEMS = 6;
   private boolean screenPending = false;
   public int loadProgress;
   public int lastKeyAction = 0;
   public int lives;
   protected MIDlet midlet;
   public static final short SCREEN_0 = 0;
   public static final short SCREEN_1 = 1;
   public static final short SCREEN_4 = 4;
   public static final short SCREEN_5 = 5;
   public static final short SCREEN_6 = 6;
   public static final short SCREEN_7 = 7;
   /**
    * previousState is the state before the last setState call. Event STATE_EXIT restores it when
    * the pause menu closes.
    */
   private short state = STATE_INIT;
   private short previousState = STATE_INIT;
   /**
    * keysHeld persists across frames. keysPressed and keysReleased hold only the latest press or
    * release and are cleared at the end of every frame.
    */
   public static int keysHeld = 0;
   public static int keysPressed = 0;
   public static int keysReleased = 0;
   /**
    * The one sound playing now and its priority, taken from frame info index 3. A priority of 99
    * means none, so any sound may start.
    */
   private static Object currentPlayer = null;
   private static int currentPlayerPriority = 99;
   /**
    * soundMuted is set in event STATE_MENU when the media API class cannot be loaded. It blocks
    * every sound call and the music toggle.
    */
   public static boolean musicOn = true;
   public static boolean soundMuted = false;
   /**
    * Last percent shown by the loading bar. The canvas repaints only when ResourceCache.percent
    * differs from it.
    */
   protected int progress = 0;
   private MenuScreen menuScreen;
   private DungeonScreen game;
   /**
    * levelIndex picks the pack loaded by event STATE_GAME (0 to 3) and the loading picture
    * frameIds[levelIndex + 1].
    */
   public int levelIndex = 0;
   public int lastLevel = -1;
   private SplashScreen splash;
   /**
    * Frame ids of loading pictures. paint uses entries 1 to 4 for levels 0 to 3.
    */
   private final int[] frameIds = new int[] {68, 82, 71, 70, 83};

   /**
    * Registers the canvas as instance and creates the resource cache before any loading event can
    * run.
    */
   public GameCanvas(MIDlet m) {
      instance = this;
      this.midlet = m;
      this.setFullScreenMode(true);
      resources = new ResourceCache();
   }

   /**
    * Level and menu loads (events STATE_GAME, STATE_LEVEL_SELECT, STATE_RESTART) first set a
    * painted loading state so the bar shows during loading. They call setState(STATE_GAME) last,
    * after setScreen.
    */
   public void handleEvent(short eventType, Object param) {
      switch (eventType) {
         case STATE_NONE:
            // Progress event sent by ResourceCache after each entry. It repaints only when the
            // percent changes, e.g. from 41 to 42, and serviceRepaints makes the bar draw before
            // loading continues.
            if (this.progress != resources.percent) {
               this.progress = resources.percent;
               this.repaint();
               this.serviceRepaints();
            }
            break;
         case STATE_MESSAGE:
            // Stops the frame loop, which ends after its current frame, and leaves the exit to
            // DND.quit.
            this.stopThread();
            DND.quit();
            break;
         case STATE_HIDDEN:
            // Guard: hiding again while paused must not overwrite previousState with
            // STATE_PAUSE_MENU, or resuming would return to the menu itself.
            if (this.state != STATE_PAUSE_MENU) {
               menuSelection = 0;
               this.setState(STATE_PAUSE_MENU);
               controlPlayer(SOUND_STOP, -1);
            }
            break;
         case STATE_EXIT:
            this.setState(this.previousState);
            break;
         case STATE_PAUSE_MENU:
            // First load. readResource divides loaded bytes by totalSize to get the percent.
            resources.totalSize = 70950;
            this.setState(STATE_INIT);
            random = new Random(System.currentTimeMillis());
            resources.loadTemp(this, "pack1.c");
            resources.loadTemp(this, "prototypes.c");
            resources.loadTemp(this, "menu.c");
            // The splash fetches its images in its constructor, so the packs above must already be
            // loaded.
            this.splash = new SplashScreen();
            this.setScreen(this.splash);
            this.setState(STATE_GAME);
            // A saved record overrides the default music flag. With no record, saveData keeps its
            // defaults.
            this.loadRecord();
            musicOn = this.saveData[6] != 0;
            break;
         case STATE_RESET:
            // Reached at the end of loadStage. Afterwards the splash's image fields are cleared,
            // so it no longer holds those images.
            resources.loadTemp(this, "shared.c");
            resources.loadTemp(this, "levels.c");
            this.menuScreen = new MenuScreen(5);
            this.setScreen(this.menuScreen);
            this.setState(STATE_GAME);
            if (this.splash != null) {
               this.splash.tileImage = null;
               this.splash.logoImage = null;
               this.splash.cloudImage = null;
               this.splash.titleImage = null;
               this.splash.pressImage = null;
               this.splash.introImage = null;
               this.splash.endImage = null;
               this.splash = null;
            }
            break;
         // Loads the level named by levelIndex: stops sound, shows the loading picture through
         // STATE_MESSAGE, destroys the old screens and temporary resources, then reads that
         // level's pack.
         case STATE_GAME:
            controlPlayer(SOUND_STOP, -1);
            this.setState(STATE_MESSAGE);
            if (this.menuScreen != null) {
               this.menuScreen.destroy();
               this.menuScreen = null;
            }
            if (this.game != null) {
               this.game.destroy();
               this.game = null;
            }
            int xOffset = this.levelIndex == 3 ? -1 : 6;
            // Temporary images and all sound players go, while permanent images from loadStage
            // stay. The counters are reset so the bar restarts from 0 against the new totalSize.
            resources.clearTemp();
            resources.percent = 0;
            resources.loadedSize = 0;
            // totalSize is the divisor for this level's percent. Level 2 loads pack4.c without
            // shared.c, and a levelIndex outside 0 to 3 loads only noise.c below.
            switch (this.levelIndex) {
               case 0:
                  resources.totalSize = 54209;
                  resources.loadTemp(this, "pack2.c");
                  resources.loadTemp(this, "shared.c");
                  break;
               case 1:
                  resources.totalSize = 50467;
                  resources.loadTemp(this, "pack3.c");
                  resources.loadTemp(this, "shared.c");
                  break;
               case 2:
                  resources.totalSize = 40808;
                  resources.loadTemp(this, "pack4.c");
                  break;
               case 3:
                  resources.totalSize = 44894;
                  resources.loadTemp(this, "pack5.c");
                  resources.loadTemp(this, "shared.c");
            }
            resources.loadTemp(this, "noise.c");
            this.game = new DungeonScreen(this.levelIndex, this, (short)xOffset);
            this.game.init();
            // Keys pressed during loading are cleared so they do not reach the new level.
            keysHeld = keysPressed = keysReleased = 0;
            this.setScreen(this.game);
            this.lastLevel = this.levelIndex;
            this.setState(STATE_GAME);
            break;
         case STATE_INIT:
         case STATE_EVENT:
            this.handleMessage(eventType, param);
            break;
         case STATE_MENU:
            GameCanvas.soundMuted = !controlPlayer(SOUND_AVAILABLE, -1);
            resources.loadStage(this, "trns.c");
            break;
         case STATE_NEXT_LEVEL:
            // A life is lost. With lives left, the hero is reset at its origin; at -1
            // leaveRequested is set instead, which event STATE_RESTART reads as game over.
            this.lives--;
            if (this.lives >= 0) {
               this.hero.init();
               this.game.placeUnit(this.hero, this.hero.originX, this.hero.originY);
            } else {
               this.game.leaveRequested = true;
            }
            break;
         case STATE_LEVEL_SELECT:
            // Quit from the pause menu: drops the level and hero, frees temporary resources and
            // loads only menu.c.
            controlPlayer(SOUND_STOP, -1);
            this.setState(STATE_NONE);
            if (this.game != null) {
               this.game.destroy();
               this.game = null;
            }
            this.hero = null;
            resources.clearTemp();
            resources.totalSize = 21864;
            resources.percent = 0;
            resources.loadedSize = 0;
            resources.loadTemp(this, "menu.c");
            this.menuScreen = new MenuScreen(0);
            this.setScreen(this.menuScreen);
            this.setState(STATE_GAME);
            break;
         case STATE_RESTART:
            // Read before anything changes. When it is true, the hero is dropped and the menu
            // opens with 4; otherwise it opens with 3 and the hero is kept. The dungeon screen
            // stays until event STATE_GAME destroys it.
            boolean gameOver = this.game.leaveRequested;
            controlPlayer(SOUND_STOP, -1);
            this.levelIndex = 0;
            this.setState(STATE_NONE);
            if (gameOver) {
               this.hero = null;
            }
            resources.totalSize = 21864;
            resources.percent = 0;
            resources.loadedSize = 0;
            resources.loadTemp(this, "menu.c");
            this.menuScreen = new MenuScreen(gameOver ? 4 : 3);
            this.setScreen(this.menuScreen);
            this.setState(STATE_GAME);
      }
   }

   /**
    * Records previousState on every call. Any state other than STATE_GAME is painted at once with
    * the bar reset to 0, so a loading screen appears before a load starts; STATE_GAME waits for
    * the frame loop.
    */
   public void setState(short newState) {
      this.previousState = this.state;
      this.state = newState;
      if (newState != STATE_GAME) {
         this.progress = 0;
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * The frame spans x 33 to 136 at y 196. The fill starts 2 px inside, so a value of 100 (a full
    * percent) ends at x 135, within the frame.
    */
   public void drawProgressBar(Graphics g, int value, int borderColor) {
      g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(borderColor);
      g.drawRect(33, 196, 103, 6);
      g.fillRect(35, 198, value, 3);
   }

   public void paint(Graphics g) {
      switch (this.state) {
         case STATE_NONE:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            this.drawProgressBar(g, this.progress, 16777113);
            break;
         case STATE_MESSAGE:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Level 0 uses frameIds[1]. Index 8 of the frame info is the image id.
            g.drawImage(ResourceCache.getImage(ResourceCache.getFrameInfo(this.frameIds[this.levelIndex + 1])[8]), 88, 104, 3);
            this.drawProgressBar(g, this.progress, 16777113);
            break;
         case STATE_PAUSE_MENU:
            g.setColor(0);
            // A black strip holds the soft-key labels, then a filled box gets a one-pixel outline
            // drawn as four lines.
            g.fillRect(0, 192, SCREEN_WIDTH, 16);
            g.setColor(5000268);
            g.fillRect(45, 76, 88, 41);
            g.setColor(0);
            g.drawLine(44, 77, 44, 116);
            g.drawLine(133, 77, 133, 116);
            g.drawLine(45, 76, 132, 76);
            g.drawLine(45, 117, 132, 117);
            Image resumeImg = ResourceCache.getImage(ResourceCache.getFrameInfo(36)[8]);
            Image musicImg = ResourceCache.getImage(ResourceCache.getFrameInfo(musicOn ? 41 : 40)[8]);
            Image quitImg = ResourceCache.getImage(ResourceCache.getFrameInfo(97)[8]);
            Image softLeftImg = ResourceCache.getImage(ResourceCache.getFrameInfo(42)[8]);
            Image softRightImg = ResourceCache.getImage(ResourceCache.getFrameInfo(43)[8]);
            int itemHeight = resumeImg.getHeight();
            g.setColor(16640629);
            // Highlight row: items sit at y 79, 91 and 103, so with a 12 px item height, selection
            // 2 fills from 79 + 24 = 103.
            g.fillRect(45, menuSelection * itemHeight + 79, 88, itemHeight);
            // Anchor 17 is TOP|HCENTER, so items centre on x 88. Anchors 36 and 40 pin the
            // soft-key labels to the bottom-left and bottom-right corners.
            g.drawImage(resumeImg, 88, 79, 17);
            g.drawImage(musicImg, 88, 91, 17);
            g.drawImage(quitImg, 88, 103, 17);
            g.drawImage(softLeftImg, 1, 207, 36);
            g.drawImage(softRightImg, 175, 207, 40);
         // The pause case falls through to these empty cases, so the current screen is not drawn
         // while the menu is up.
         case STATE_RESET:
         case STATE_INIT:
            break;
         default:
            // Other states draw the current screen only when its paused flag is set.
            if (this.currentScreen != null && this.currentScreen.paused) {
               this.currentScreen.drawAll(g, 0, 0);
            }
      }
   }

   /**
    * Runs once per frame after painting. At most one of up, down, soft right and confirm is
    * handled per frame, checked in that order.
    */
   private void updateInput() {
      switch (this.state) {
         case STATE_PAUSE_MENU:
            if ((keysPressed & KEY_UP) != 0) {
               if (menuSelection > 0) {
                  menuSelection--;
               }
            } else if ((keysPressed & KEY_DOWN) != 0) {
               if (menuSelection < 2) {
                  menuSelection++;
               }
            } else if ((keysPressed & KEY_SOFT_RIGHT) != 0) {
               this.handleEvent(STATE_EXIT, this);
               // Masks are cleared so the key that closed the menu is not seen as held or pressed
               // afterwards.
               keysHeld = keysPressed = keysReleased = 0;
            } else if ((keysPressed & (KEY_FIRE | KEY_SOFT_LEFT)) != 0) {
               // Check selected option only when confirmed
               switch (menuSelection) {
                  case 1: // Music
                     // Music can be toggled only when the media API was found.
                     if (!GameCanvas.soundMuted) {
                        musicOn = !musicOn;
                     }
                     break;
                  case 2: // Quit
                     this.handleEvent(STATE_LEVEL_SELECT, this);
                     break;
                  default: // Resume or any other - close menu
                     this.handleEvent(STATE_EXIT, this);
                     keysHeld = keysPressed = keysReleased = 0;
                     break;
               }
            }
            break;
         case STATE_GAME:
            if (this.currentScreen != null) {
               // flush advances the current screen by one frame; SplashScreen counts down its
               // stage timers there.
               this.currentScreen.flush();
            }
            break;
      }
   }

   /**
    * May be called from any thread. The frame loop takes the screen at the start of its next
    * frame, so currentScreen changes only between frames.
    */
   public final synchronized void setScreen(SpriteWorld screen) {
      this.pendingScreen = screen;
      this.screenPending = true;
   }

   public final void run() {
      try {
         while (this.gameThread != null) {
            long frameStart = System.currentTimeMillis();
            // Taken under the lock setScreen holds, so a screen set meanwhile is not lost.
            synchronized (this) {
               if (this.screenPending) {
                  this.currentScreen = this.pendingScreen;
                  this.screenPending = false;
                  this.pendingScreen = null;
               }
            }
            this.repaint();
            this.serviceRepaints();
            this.updateInput();
            // Press and release masks last one frame. keysHeld keeps a bit until its key is
            // released.
            keysReleased = KEY_NONE;
            keysPressed = KEY_NONE;
            // Sleeps for the rest of FRAME_DELAY: if that were 50 and the frame took 12 ms, the
            // thread sleeps 38. A longer frame starts the next one at once.
            this.frameTime = System.currentTimeMillis() - frameStart;
            long sleepTime = SpriteWorld.FRAME_DELAY - this.frameTime;
            if (sleepTime > 0) {
               Thread.sleep(sleepTime);
            }
         }
      } catch (Exception e) {
         // Any exception ends the loop, and STATE_RESET makes paint draw nothing.
         this.state = STATE_RESET;
         this.repaint();
         this.serviceRepaints();
         this.stopThread();
      }
   }

   public void startThread() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * The loop checks gameThread before each frame, so it ends after the current one.
    */
   public void stopThread() {
      this.gameThread = null;
   }

   /**
    * Hiding the canvas opens the pause menu through event STATE_HIDDEN. resume leaves it through
    * event STATE_EXIT.
    */
   public void hideNotify() {
      this.handleEvent(STATE_HIDDEN, this);
   }

   public void resume() {
      this.handleEvent(STATE_EXIT, this);
   }

   /**
    * Game actions are tried first. Only keys with no action fall through to the raw codes, where
    * -6 and -7 are the soft keys. Anything else gives KEY_NONE, which leaves keysHeld unchanged.
    */
   private int mapKey(int key) {
      int direction = KEY_NONE;
      switch (this.getGameAction(key)) {
         case LEFT:
            direction = KEY_LEFT;
            break;
         case RIGHT:
            direction = KEY_RIGHT;
            break;
         case UP:
            direction = KEY_UP;
            break;
         case DOWN:
            direction = KEY_DOWN;
            break;
         case FIRE:
            direction = KEY_FIRE;
            break;
         default:
            switch (key) {
               case Canvas.KEY_NUM5: // The help page's jump key: the hero jumps on KEY_FIRE
                  direction = KEY_FIRE;
                  break;
               case Canvas.KEY_NUM9:
                  direction = KEY_NUM9;
                  break;
               case -7:
                  direction = KEY_SOFT_RIGHT;
                  break;
               case -6:
                  direction = KEY_SOFT_LEFT;
                  break;
               case Canvas.KEY_POUND:
                  direction = KEY_POUND;
            }
      }
      return direction;
   }

   public void keyPressed(int key) {
      int direction = this.mapKey(key);
      switch (direction) {
         case KEY_UP:
            // Opposite directions exclude each other: UP clears DOWN (-3 is ~2), DOWN clears UP
            // (-2 is ~1), LEFT clears RIGHT (-9 is ~8), and RIGHT clears LEFT (-5 is ~4).
            keysHeld &= -3;
            break;
         case KEY_DOWN:
            keysHeld &= -2;
            break;
         case KEY_LEFT:
            keysHeld &= -9;
            break;
         case KEY_RIGHT:
            keysHeld &= -5;
      }
      keysHeld |= direction;
      // keysPressed keeps only this press; a second press in the same frame replaces it.
      keysPressed = direction;
   }

   public void keyReleased(int key) {
      int direction = mapKey(key);
      keysHeld &= ~direction;
      keysReleased = direction;
   }

   public void keyRepeated(int key) {
      int direction = mapKey(key);
      // Repeats only refresh keysHeld; they do not count as new presses.
      keysHeld |= direction;
   }

   /**
    * param must be a Sprite. The branch depends on the sprite's mode.
    */
   private void handleMessage(int eventType, Object param) {
      // Cast first, so any other param type throws ClassCastException here.
      Sprite sprite = (Sprite)param;
      switch (sprite.mode) {
         case 6:
            switch (sprite.typeId) {
               case 700:
                  // In mode 6, type 700 places the hero at this sprite's position and removes the
                  // sprite; other type ids do nothing.
                  this.game.placeUnit(this.hero, sprite.x, sprite.y);
                  this.game.removeLater(sprite);
            }
            break;
         case 9:
            // Mode 9 replaces the sprite with a new one of the same type at the same position,
            // through addLater and removeLater.
            Sprite clone = this.game.createSprite(sprite.typeId, sprite.x, sprite.y);
            this.game.addLater(clone);
            this.game.removeLater(sprite);
      }
   }

   public final void saveRecord() {
      // A fresh zeroed array: with no hero, bytes 0 to 5 stay 0 and only byte 6 is set.
      this.saveData = new byte[7];
      if (this.hero != null) {
         this.saveData[0] = (byte)this.levelIndex;
         this.saveData[1] = (byte)this.lives;
         this.saveData[2] = (byte)this.hero.frameCount;
         this.saveData[3] = (byte)this.hero.primaryWeapon.kind;
         this.saveData[4] = (byte)this.hero.primaryWeapon.ammo;
         this.saveData[5] = (byte)this.hero.secondaryWeapon.ammo;
      }
      this.saveData[6] = (byte)(musicOn ? 1 : 0);
      try {
         RecordStore rs = RecordStore.openRecordStore("DND", true);
         // The store keeps a single record: record 1 is overwritten when present, otherwise it is
         // added. Failures are ignored.
         if (rs.getNumRecords() > 0) {
            rs.setRecord(1, this.saveData, 0, this.saveData.length);
         } else {
            rs.addRecord(this.saveData, 0, this.saveData.length);
         }
         rs.closeRecordStore();
         rs = null;
      } catch (Exception e) {
      }
   }

   public final void loadRecord() {
      byte[] data = null;
      try {
         // Opening with create=true makes an empty store if none exists. getRecord(1) then throws,
         // and saveData keeps its value. The store is closed either way.
         RecordStore rs = RecordStore.openRecordStore("DND", true);
         try {
            data = rs.getRecord(1);
         } finally {
            rs.closeRecordStore();
         }
         rs = null;
         // Reached only when getRecord succeeds. The stored bytes replace the defaults as a whole.
         this.saveData = data;
         data = null;
      } catch (Exception e) {
      }
   }

   /**
    * Lower values at frame info index 3 win. A sound starts when nothing is current or when the
    * current priority is greater than or equal to its own: with current 3 and new 1 it plays, with
    * current 1 and new 3 it is skipped. A priority-2 sound does not replace a current priority-2
    * sound.
    */
   public static final void playSound(int soundId, boolean loop, int volume) {
      if (!GameCanvas.soundMuted && musicOn) {
         int[] frameInfo = resources.getFrameInfo(soundId);
         if (frameInfo == null) {
            return;
         }
         Player player = (Player)resources.getSound(soundId);
         // A started player that has gone back to PREFETCHED is no longer playing, so it is
         // released as current first.
         if (currentPlayer != null && ((Player)currentPlayer).getState() == Player.PREFETCHED) {
            controlPlayer(SOUND_STOP, -1);
         }
         if (currentPlayer == null || currentPlayerPriority >= frameInfo[3]) {
            if (currentPlayerPriority == 2 && frameInfo[3] == 2) {
               return;
            }
            try {
               if (player != null) {
                  controlPlayer(SOUND_STOP, -1);
                  currentPlayer = player;
                  currentPlayerPriority = frameInfo[3];
                  // A loop count of -1 repeats without end.
                  if (loop) {
                     ((Player)currentPlayer).setLoopCount(-1);
                  }
                  // Prefetches only when needed. The volume, 0 to 100, is then set through
                  // VolumeControl before playback starts.
                  if (((Player)currentPlayer).getState() != Player.PREFETCHED) {
                     player.prefetch();
                  }
                  ((VolumeControl)((Player)currentPlayer).getControl("VolumeControl")).setLevel(volume);
                  ((Player)currentPlayer).start();
               }
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Returns true only for SOUND_AVAILABLE when the media Manager class loads. Every other action,
    * and any failure, returns false, and all exceptions are swallowed. The sound ids are frame ids
    * resolved through getSound.
    */
   public static final boolean controlPlayer(short action, int soundId) {
      if (GameCanvas.soundMuted) {
         return false;
      }
      boolean result = false;
      try {
         Player player;
         switch (action) {
            case SOUND_STOP:
               // Stopping resets the priority to 99, so the next sound of any priority may start.
               if (currentPlayer != null) {
                  ((Player)currentPlayer).stop();
                  currentPlayer = null;
                  currentPlayerPriority = 99;
               }
               break;
            case SOUND_DEALLOCATE:
               player = (Player)resources.getSound(soundId);
               player.deallocate();
               break;
            case SOUND_CLOSE:
               player = (Player)resources.getSound(soundId);
               player.deallocate();
               player.close();
               break;
            case SOUND_CACHE:
               ((Player)resources.getSound(soundId)).prefetch();
               break;
            case SOUND_AVAILABLE:
               Class.forName("javax.microedition.media.Manager");
               result = true;
         }
      } catch (Exception e) {
      }
      return result;
   }
}
