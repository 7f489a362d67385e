/*
 * Runs one level of a side-scrolling game as a sprite world. loadLevel reads a level byte stream
 * into a collision grid, a grid of 88x44 background blocks and sprites. Each frame, flush turns
 * input and the flags set by handleEvent into hero updates or exit events, and drawAll draws
 * tiles, layered sprites and a HUD around a camera that follows cameraTarget and is pulled inside
 * per-map regions. The grids, tile size, scrollMode and trackedTarget are static, so the static
 * movement helpers used by sprites read whichever screen was built or loaded last. Calls must run
 * in order: constructor, then init (loads the grids), then placeUnit (sets the camera target), and
 * finally destroy.
 */
package game2;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.Canvas2;
import game.GameCanvas;
import game.ResourceCache;
import game.Sprite;
import game.SpriteAction;
import game.SpriteWorld;

/**
 * Main in-game screen.
 * Manages tilemap rendering, sprite management, collision, camera, and HUD.
 */
public class DungeonScreen extends SpriteWorld {

	public static final int STATE_0 = 0;
	public static final int STATE_1 = 1;
	public static final int STATE_2 = 2;
	public static final int STATE_3 = 3;
	public static final int STATE_4 = 4;
	public static final int STATE_5 = 5;
	public static final int STATE_6 = 6;
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	public static final int MODE_4 = 4;
	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_6 = 6;
	public static final int KIND_9 = 9;
	public static final int KIND_11 = 11;
	public static final int KIND_16 = 16;

	// Game state flags
	public boolean running = true;

	// Sprite resource ids
	public static final int TYPE_700 = 700;
	public static final int TYPE_701 = 701;
	public static final int TYPE_702 = 702;
	public static final int TYPE_703 = 703;
	public static final int TYPE_704 = 704;
	public static final int TYPE_705 = 705;
	public static final int TYPE_706 = 706;
	public static final int TYPE_707 = 707;
	public static final int TYPE_708 = 708;
	public static final int TYPE_709 = 709;
	public static final int TYPE_710 = 710;
	public static final int TYPE_711 = 711;
	public static final int TYPE_712 = 712;
	public static final int TYPE_713 = 713;
	public static final int TYPE_714 = 714;
	public static final int TYPE_715 = 715;
	public static final int TYPE_716 = 716;
	public static final int TYPE_717 = 717;
	public static final int TYPE_718 = 718;
	public static final int TYPE_719 = 719;

	public static final int TYPE_723 = 723;
	public static final int TYPE_724 = 724;
	public static final int TYPE_725 = 725;
	public static final int TYPE_726 = 726;
	public static final int TYPE_727 = 727;
	public static final int TYPE_733 = 733;
	public static final int TYPE_735 = 735;
	public static final int TYPE_736 = 736;
	public static final int TYPE_738 = 738;
	public static final int TYPE_739 = 739;
	public static final int TYPE_740 = 740;
	public static final int TYPE_741 = 741;
	public static final int TYPE_742 = 742;
	public static final int TYPE_744 = 744;
	public static final int TYPE_745 = 745;
	public static final int TYPE_746 = 746;
	public static final int TYPE_749 = 749;
	public static final int TYPE_750 = 750;
	public static final int TYPE_751 = 751;
	public static final int TYPE_752 = 752;
	public static final int TYPE_753 = 753;
	public static final int TYPE_754 = 754;
	public static final int TYPE_755 = 755;
	public static final int TYPE_756 = 756;
	public static final int TYPE_757 = 757;
	public static final int TYPE_758 = 758;
	public static final int TYPE_759 = 759;
	public static final int TYPE_760 = 760;

	// Sprite and spawn ids
	public static final int ID_28 = 28;
	public static final int EVENT_47 = 47;
	public static final int EVENT_50 = 50;
	public static final int EVENT_52 = 52;
	public static final int EVENT_53 = 53;
	public static final int EVENT_54 = 54;
	public static final int EVENT_55 = 55;
	public static final int CMD_1000 = 1000;
	public static final int CMD_1002 = 1002;
	public static final int CMD_1003 = 1003;
	public static final int CMD_1004 = 1004;
	public static final int CMD_1006 = 1006;
	public static final int CMD_1007 = 1007;
	public static final int CMD_1008 = 1008;
	public static final int CMD_1009 = 1009;
	public static final int CMD_1019 = 1019;
	public static final int CMD_1020 = 1020;
	public static final int ID_2 = 2;
	public static final int TYPE_199 = 199;
	public static final int TYPE_298 = 298;
	public static final int TYPE_299 = 299;
	public static final int TYPE_300 = 300;
	public static final int TYPE_301 = 301;
	public static final int TYPE_302 = 302;
	public static final int TYPE_303 = 303;
	public static final int TYPE_304 = 304;
	public static final int TYPE_305 = 305;
	public static final int TYPE_306 = 306;
	public static final int TYPE_307 = 307;
	public static final int TYPE_308 = 308;
	public static final int TYPE_309 = 309;
	public static final int TYPE_310 = 310;
	public static final int TYPE_311 = 311;
	public static final int TYPE_312 = 312;
	public static final int TYPE_313 = 313;
	public static final int TYPE_314 = 314;
	public static final int TYPE_315 = 315;
	public static final int TYPE_317 = 317;
	public static final int TYPE_318 = 318;
	public static final int TYPE_319 = 319;
	public static final int TYPE_320 = 320;
	public static final int TYPE_321 = 321;
	public static final int TYPE_225 = 225;
	public static final int TYPE_273 = 273;
	public static final int TYPE_316 = 316;
	public static final int TYPE_347 = 347;
	public static final int TYPE_348 = 348;
	public static final int TYPE_349 = 349;
	public static final int TYPE_353 = 353;
	public static final int TYPE_354 = 354;
	public static final int TYPE_197 = 197;
	public static final int TYPE_198 = 198;
	public static final int TYPE_359 = 359;
	public static final int TYPE_360 = 360;
	public static final int TYPE_343 = 343;
	public static final int TYPE_187 = 187;
	public static final int TYPE_366 = 366;
	public static final int TYPE_367 = 367;
	public static final int TYPE_368 = 368;
	public static final int TYPE_369 = 369;
	public static final int TYPE_370 = 370;
	public static final int TYPE_371 = 371;
	public static final int ID_35 = 35;
	public static final int ID_36 = 36;
	public static final int ID_37 = 37;
	public static final int ID_38 = 38;
	public static final int ID_39 = 39;
	public static final int ID_40 = 40;
	public static final int ID_41 = 41;
	public static final int ID_42 = 42;
	public static final int ID_43 = 43;
	public static final int ID_65 = 65;
	public static final int ID_66 = 66;
	public static final int ID_67 = 67;
	public static final int ID_68 = 68;
	public static final int ID_69 = 69;
	public static final int ID_70 = 70;
	public static final int ID_71 = 71;
	public static final int ID_82 = 82;
	public static final int ID_83 = 83;
	public static final int ID_84 = 84;
	public static final int ID_92 = 92;
	public static final int ID_93 = 93;
	public static final int ID_94 = 94;
	public static final int ID_95 = 95;
	public static final int ID_96 = 96;
	public static final int ID_97 = 97;
	public static final int ID_98 = 98;

	protected Object entities;
	protected Object items;
	protected Object monsters;
	protected Object traps;
	protected Object doors;
	protected Object effects;

	// Level data
	protected static int mapIndex;
	/**
	 * Pixel size of one collision cell, read from the level header; every cell-to-pixel conversion
	 * in the movement helpers and camera regions multiplies or divides by these.
	 */
	protected static int tileWidth;
	protected static int tileHeight;
	protected static int tilesDrawn;
	protected static int cameraStep;
	protected static int scrollMode;
	/**
	 * Collision grid indexed [row][column]. Cells the level data never sets stay 0, which
	 * moveAlongPath treats as open space to fall through.
	 */
	protected static int[][] tileTypes;
	/**
	 * Background image id per 88x44 px block, indexed [row][column]; filled by type-0 records in
	 * loadLevel and read by drawTiles.
	 */
	protected static int[][] tileImages;

	// HUD images
	private Image digitImage;

	private Image bonusImage;
	private Image footerImage;

	// Background tile dimensions
	public static final int ID_88 = 0x58;
	public static final int ID_44 = 0x2c;
	public static final short ID_4 = 0x4;

	// UI elements
	public int minScrollX;
	private Sprite healthBar;
	private Sprite weaponIcon;
	private Sprite grenadeIcon;
	private Sprite weaponIconA;
	private Sprite weaponIconB;
	private Sprite weaponIconC;
	private Sprite goSign;
	/**
	 * Sprite the camera follows; drawAll skips camera movement while it is null.
	 */
	public Creature cameraTarget;
	/**
	 * Set through handleEvent or by other code and read in flush, which removes the hero and
	 * reports the outcome to the listener.
	 */
	public boolean levelComplete;
	public boolean playerDead;
	public boolean leaveRequested;
	/**
	 * Trigger set by event 16 and cleared by event 17 or a new screen; while set, its right edge
	 * limits both the camera and the hero's rightward movement.
	 */
	private static Trigger trackedTarget;

	// Camera regions per map, four values each: first column, end column, first row, end row
	private static final short[][] cameraRegions = { { 31, 50, 2, 6, 0, 36, 0, 4 }, { 0, 56, 0, 4 }, { 0, 90, 0, 4 }, { 0, 8, 0, 4 } };

	/**
	 * Creates a DungeonScreen instance.
	 */
	public DungeonScreen(int mapIndex, Canvas2 listener, short scrollMode) {
		super(5, false, false);
		this.levelComplete = false;
		this.playerDead = false;
		this.leaveRequested = false;
		// mapIndex and scrollMode are static, so a new screen replaces them for all static
		// helpers.
		DungeonScreen.mapIndex = mapIndex;
		this.listener = listener;
		DungeonScreen.scrollMode = scrollMode;
		this.minScrollX = 0;
		// trackedTarget is static, so it is cleared here to keep a trigger from an earlier screen
		// from limiting this one.
		trackedTarget = null;
	}

	/**
	 * Initializes the screen with level data and sprites.
	 */
	public final void init() {
		// HUD sprites are built at fixed screen positions and never added to a layer; drawHud
		// draws them with a zero offset, so their x and y are screen pixels.
		healthBar = createEntity(TYPE_754, 0, 0, 4);
		weaponIcon = createEntity(TYPE_757, 115, 0, 4);
		grenadeIcon = createEntity(TYPE_755, 147, 0, 4);
		weaponIconA = createEntity(TYPE_756, 115, 0, 4);
		weaponIconB = createEntity(TYPE_758, 115, 0, 4);
		weaponIconC = createEntity(TYPE_759, 115, 0, 4);
		// The sign starts hidden; drawHud shows it only while active, and event 17 schedules
		// action 35 on it.
		goSign = createEntity(354, 0, 18, 0);
		goSign.active = false;
		// Right-aligns the sign 2 px from the 176 px screen edge.
		goSign.x = (176 - goSign.width - 2);
		// Element 8 of a frame info array is used throughout this class as the image id passed to
		// getImage.
		digitImage = ResourceCache.getImage(ResourceCache.getFrameInfo(320)[8]);
		bonusImage = ResourceCache.getImage(ResourceCache.getFrameInfo(760)[8]);
		footerImage = ResourceCache.getImage(ResourceCache.getFrameInfo(42)[8]);
		// The level must load here, before placeUnit runs, because the camera and the movement
		// helpers index the grids it fills.
		loadLevel(ResourceCache.getData(mapIndex));
		// destroy sends the same five commands with 3 instead of 4, so the two lists have to be
		// kept in step.
		GameCanvas.controlPlayer((short) 4, CMD_1008);
		GameCanvas.controlPlayer((short) 4, CMD_1004);
		GameCanvas.controlPlayer((short) 4, CMD_1002);
		GameCanvas.controlPlayer((short) 4, CMD_1009);
		GameCanvas.controlPlayer((short) 4, CMD_1003);
		active = true;
		paused = true;
	}

	/**
	 * Renders the viewport and overlays.
	 */
	public final void drawAll(Graphics g, int x, int y) {
		// Nothing is drawn until init has set paused to true; while it is false the whole frame is
		// skipped.
		if (!paused) {
			return;
		}
		g.setClip(0, 0, 176, 208);
		// The camera moves here, with smoothing, so it closes a quarter of the remaining distance
		// on each drawn frame.
		updateCamera(cameraTarget, true);
		// Tiles start at screen y 16 and the footer covers y 192 to 208, which leaves the 176 px
		// tall play area that updateCamera assumes.
		drawTiles(g, cameraX, cameraY);
		super.drawAll(g, 0, -16);
		drawHud(g);
	}

	/**
	 * Draws the background tiles visible from the camera position.
	 */
	private void drawTiles(Graphics g, int cameraX, int cameraY) {
		// Example: cameraX 130 gives block column 1 with a 42 px offset, so three columns are
		// drawn at x -42, 46 and 134, covering all 176 px; an exact multiple of 88 needs only two.
		int startTileCol = (cameraX) / 88;
		int startTileRow = (cameraY) / 44;
		int offsetCol = (cameraX) % 88;
		int offsetRow = (cameraY) % 44;
		int numRows = offsetRow == 0 ? 4 : 5;
		int numCols = offsetCol == 0 ? 2 : 3;
		int drawX = 0, drawY = 16;
		for (int col = 0; col < numCols; col++) {
			drawY = 16;
			for (int row = 0; row < numRows; row++) {
				// Block row and column come straight from the camera position, so the camera must
				// stay within the area covered by tileImages.
				int imageIndex = tileImages[startTileRow + row][startTileCol + col];
				Image image = ResourceCache.getImage(imageIndex);
				if (image != null) {
					// Anchor 20 is TOP|LEFT; a block whose image is null is left unpainted.
					g.drawImage(image, -offsetCol + drawX, -offsetRow + drawY, 20);
				}
				drawY += 44;
			}
			drawX += 88;
		}
	}

	/**
	 * Draws status HUD/UI elements.
	 */
	private void drawHud(Graphics g) {
		// The clip is reset because tiles, sprites and drawNumber narrow it.
		g.setClip(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 192, 176, 16);
		// Anchor 40 is BOTTOM|RIGHT, so the footer's bottom-right corner sits at the screen's last
		// pixel (175, 207).
		g.drawImage(footerImage, 175, 207, 40);
		healthBar.draw(g, 0, 0);
		if (GameCanvas.instance.hero != null) {
			Sprite shownWeaponIcon;
			// Weapon kinds 2, 3 and 5 have their own icons; every other kind uses weaponIcon.
			switch (GameCanvas.instance.hero.primaryWeapon.kind) {
			case 2:
				shownWeaponIcon = weaponIconB;
				break;
			case 3:
				shownWeaponIcon = weaponIconA;
				break;
			case 5:
				shownWeaponIcon = weaponIconC;
				break;
			default:
				shownWeaponIcon = weaponIcon;
				break;
			}
			shownWeaponIcon.draw(g, 0, 0);
			grenadeIcon.draw(g, 0, 0);
			g.setColor(255, 146, 58);
			// The health strip is hero.frameCount pixels wide from x 37, so a value of 30 fills x
			// 37 to 67, and 0 draws nothing.
			g.setClip(37, 6, GameCanvas.instance.hero.frameCount, 4);
			g.fillRect(37, 6, GameCanvas.instance.hero.frameCount, 4);
			// x is the right edge of each number, because drawNumber lays out digits from right to
			// left.
			drawNumber(g, GameCanvas.instance.lives, 32, 12);
			drawNumber(g, GameCanvas.instance.hero.primaryWeapon.ammo, 146, 12);
			drawNumber(g, GameCanvas.instance.hero.secondaryWeapon.ammo, 175, 12);
		}
		if (goSign.active) {
			goSign.draw(g, 0, 0);
		}
	}

	/**
	 * Parses level data: collision tiles, background tiles and sprites.
	 */
	private void loadLevel(byte[] data) {
		// Format: one skipped byte, column and row counts as 32-bit ints, cell width and height as
		// bytes, then collision records (value byte, x and y as 16-bit) up to a byte of 6, then
		// object records (type byte, id, x, y as 16-bit) up to end of stream.
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		try {
			bis.read();
			int levelCols = ResourceCache.readInt32(bis);
			int levelRows = ResourceCache.readInt32(bis);
			tileWidth = bis.read();
			tileHeight = bis.read();
			tileTypes = new int[levelRows][levelCols];
			// Integer division truncates: for example 56 columns of 16 px give 896 / 88 = 10
			// background columns.
			int levelTileColsMax = levelCols * tileWidth / 88;
			int levelTileRowsMax = levelRows * tileHeight / 44;
			tileImages = new int[levelTileRowsMax][levelTileColsMax];
			int tileId;
			// Because 6 ends this section, no collision cell can be given the value 6.
			while ((tileId = bis.read()) != 6) {
				int tileX = ResourceCache.readInt16(bis);
				int tileY = ResourceCache.readInt16(bis);
				// Coordinates here are in cells, and the grid is indexed row first.
				tileTypes[tileY][tileX] = tileId;
			}
			int type;
			while ((type = bis.read()) != -1) {
				int id = ResourceCache.readInt16(bis);
				int x = ResourceCache.readInt16(bis);
				int y = ResourceCache.readInt16(bis);
				int[] frameData = ResourceCache.getFrameInfo(id);
				Sprite newSprite = null;
				// Type 1 makes a layer-0 sprite, or a Trigger when frameData[5] is 16; type 2
				// makes a layer-4 sprite; type 0 sets a background block from pixel coordinates;
				// any other type reads its 7 bytes and adds nothing.
				switch (type) {
				case 1:
					if (frameData[5] == 16) {
						addLater(newSprite = new Trigger(id, frameData, x, y, this, 0));
					} else {
						addLater(newSprite = new Sprite(id, frameData, ResourceCache.getImage(frameData[8]), x, y, this, 0));
					}
					break;
				case 2:
					addLater(newSprite = new Sprite(id, frameData, ResourceCache.getImage(frameData[8]), x, y, this, 4));
					break;
				case 0:
					tileImages[y / 44][x / 88] = frameData[8];
					newSprite = null;
					break;
				}
				// Only sprites whose mode is 11 or whose typeId is 701 get the start action.
				if (newSprite == null || newSprite.mode != 11 && newSprite.typeId != 701) {
					continue;
				}
				scheduleAction(new SpriteAction(newSprite, 12, 0));
			}
			bis.close();
			bis = null;
		} catch (Exception e) {
			// Any exception ends parsing silently, and whatever was filled in before it stays in
			// the grids.
			bis = null;
		}
	}

	/**
	 * Per-frame update: player input and level exit handling.
	 */
	public void flush() {
		super.flush();
		// goSign is in no layer, so it is ticked here by hand.
		goSign.tick();
		// This is an equality test, so the event fires only when keysPressed is exactly 64.
		if (GameCanvas.keysPressed == 64) {
			GameCanvas.instance.handleEvent((short) 2, this);
		}
		if (GameCanvas.instance.hero != null) {
			// The hero gets the current held-key mask each frame, and the released keys are
			// cleared from its flags.
			GameCanvas.instance.hero.heldKeys = GameCanvas.keysHeld;
			GameCanvas.instance.hero.clearFlag(GameCanvas.keysReleased);
		}
		// Completion is checked before death or leaving, so it wins when both are set. In either
		// branch the hero must be non-null, because it is removed from its layer before the
		// listener is told (event 6 or 12).
		if (levelComplete) {
			GameCanvas.instance.saveRecord();
			layers[GameCanvas.instance.hero.layer].removeElement(GameCanvas.instance.hero);
			this.listener.handleEvent((short) 6, this);
		} else if (playerDead || leaveRequested) {
			layers[GameCanvas.instance.hero.layer].removeElement(GameCanvas.instance.hero);
			this.listener.handleEvent((short) 12, this);
		}
	}

	/**
	 * Spawns player at specified coordinates.
	 */
	public final void placeUnit(Hero hero, int x, int y) {
		// Only the null test uses the argument; in the else branch the canvas's current hero is
		// moved into this world.
		if (hero == null) {
			// The new hero is built from eleven layer-2 sprites and stored on the canvas, where
			// drawHud and flush read it.
			GameCanvas.instance.hero = new Hero(new Sprite[] { createEntity(704, 0, 0, 2), createEntity(702, 0, 0, 2), createEntity(703, 0, 0, 2), createEntity(705, 0, 0, 2), createEntity(709, 0, 0, 2), createEntity(708, 0, 0, 2), createEntity(706, 0, 0, 2), createEntity(707, 0, 0, 2), createEntity(733, 0, 0, 2), createEntity(744, 0, 0, 2), createEntity(741, 0, 0, 2) }, x, y, this, 2);
			// When repaintPending is set, the new hero's lives, frameCount, player and weapon
			// ammo come from saveData[1..5].
			if (GameCanvas.instance.repaintPending) {
				GameCanvas.instance.lives = GameCanvas.instance.saveData[1];
				GameCanvas.instance.hero.frameCount = GameCanvas.instance.saveData[2];
				GameCanvas.instance.hero.switchWeapon(GameCanvas.instance.saveData[3]);
				GameCanvas.instance.hero.primaryWeapon.ammo = (short) GameCanvas.instance.saveData[4];
				GameCanvas.instance.hero.secondaryWeapon.ammo = (short) GameCanvas.instance.saveData[5];
			}
		} else {
			GameCanvas.instance.hero.x = x;
			GameCanvas.instance.hero.y = y;
			GameCanvas.instance.hero.setWorld(this);
		}
		// The hero is added in both branches, and the camera snaps to it without smoothing so the
		// first frame does not slide in from the old position.
		addLater(GameCanvas.instance.hero);
		GameCanvas.instance.hero.canCollect = true;
		cameraTarget = GameCanvas.instance.hero;
		updateCamera(GameCanvas.instance.hero, false);
	}

	/**
	 * Moves value toward target for smooth animation.
	 */
	private static int smoothStep(int target, int current) {
		// Closes a quarter of the gap per call, and snaps once the gap is under 4. Example: target
		// 100, current 20 gives (80 >> 2) + 20 = 40. Subtraction binds tighter than the shift, and
		// an arithmetic shift rounds negative gaps toward minus infinity.
		if (Math.abs(target - current) < 4) {
			return target;
		}
		return (target - current >> 2) + current;
	}

	/**
	 * Recalculates the camera scroll position based on player/focus sprite.
	 */
	private void updateCamera(Creature target, boolean smooth) {
		// A null target or a target in phase 3 leaves the camera where it is.
		if (target == null || target.phase == 3) {
			return;
		}
		// The view is 176 x 176 px, the play area between the top HUD band and the footer.
		int screenHeight = 176;
		int screenWidth = 176;
		int halfWidth = target.width / 2;
		// 176 / 6 is 29. With facing -1 the target's centre sits 145 px into the view; otherwise
		// its x sits 29 px in, leaving the larger gap on the opposite side.
		int desiredX = target.facing == -1 ? target.x + halfWidth - screenWidth / 6 * 5 : target.x - screenWidth / 6;
		// When dead, the target is centred vertically; otherwise its y is placed tileHeight px
		// above the bottom of the view.
		int desiredY = target.dead ? target.y - (target.height + screenHeight) / 2 : target.y + tileHeight - screenHeight;
		if (target instanceof Hero) {
			switch (scrollMode) {
			case 6:
				// minScrollX is a ratcheting lower bound. desiredX never drops below it, and it is
				// raised whenever desiredX runs more than 176 px ahead, so the view can only drift
				// back by one screen width.
				if (this.minScrollX < desiredX - 176) {
					this.minScrollX = desiredX - 176;
				} else if (this.minScrollX >= desiredX) {
					desiredX = this.minScrollX;
				}
				// The view's right edge may not pass the tracked trigger's right edge.
				if (trackedTarget != null && desiredX + 176 >= trackedTarget.x + trackedTarget.width) {
					desiredX = trackedTarget.x + trackedTarget.width - 176;
				}
				break;
			}
		}
		// Corners are indexed 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. angleA keeps
		// the last corner inside a region and angleB the last corner outside.
		int angleA = -1;
		int angleB = -1;
		int[][] angleCoordinates = { { desiredX, desiredY }, { desiredX + screenWidth, desiredY }, { desiredX + screenWidth, desiredY + screenHeight }, { desiredX, desiredY + screenHeight } };
		int tempHitCount = 0;
		Object[] angleData = new Object[4];
		for (int i = 0; i < angleCoordinates.length; i++) {
			angleData[i] = findCameraRegion(angleCoordinates[i][0], angleCoordinates[i][1]);
			if (angleData[i] != null) {
				++tempHitCount;
				angleA = i;
			} else {
				angleB = i;
			}
		}
		int offsetX = 0;
		int offsetY = 0;
		// angleLookupY gives each corner's vertical neighbour and angleLookupX its horizontal
		// neighbour.
		int[] angleLookupY = { 3, 2, 1, 0 };
		int[] angleLookupX = { 1, 0, 3, 2 };
		switch (tempHitCount) {
		// Example: region x 100 to 500, y 50 to 400, desired view at (20, 0). Only corner 2 is
		// inside, so the bottom-left x moves to 100 and the top-right y moves to 50, giving
		// offsets 80 and 50.
		case 1:
			offsetX = computeOffsetX(angleLookupX[angleA], angleCoordinates[angleLookupX[angleA]][0], ((int[]) angleData[angleA])[0], ((int[]) angleData[angleA])[1]);
			offsetY = computeOffsetY(angleLookupY[angleA], angleCoordinates[angleLookupY[angleA]][1], ((int[]) angleData[angleA])[2], ((int[]) angleData[angleA])[3]);
			break;
		// With one corner outside, both offsets are computed from its neighbours' regions, and
		// only one is kept: offsetY is dropped if the shifted view would no longer span from
		// target.y - height to target.y, otherwise offsetX is dropped.
		case 3:
			offsetX = computeOffsetX(angleB, angleCoordinates[angleB][0], ((int[]) angleData[angleLookupX[angleB]])[0], ((int[]) angleData[angleLookupX[angleB]])[1]);
			offsetY = computeOffsetY(angleB, angleCoordinates[angleB][1], ((int[]) angleData[angleLookupY[angleB]])[2], ((int[]) angleData[angleLookupY[angleB]])[3]);
			if (desiredY + offsetY > target.y - target.height || desiredY + offsetY + screenHeight < target.y) {
				offsetY = 0;
			} else {
				offsetX = 0;
			}
			break;
		// With two corners inside, the view slides along one axis only, so the side that is
		// outside meets the region edge: the top, bottom, left or right, depending on the pair.
		// With zero or four corners inside, no offset is applied.
		case 2:
			if (angleA == 3 && angleB == 1) {
				offsetY = computeOffsetY(angleLookupY[angleA], angleCoordinates[angleLookupY[angleA]][1], ((int[]) angleData[angleA])[2], ((int[]) angleData[angleA])[3]);
			} else if (angleA == 1 && angleB == 3) {
				offsetY = computeOffsetY(angleLookupY[angleA], angleCoordinates[angleLookupY[angleA]][1], ((int[]) angleData[angleA])[2], ((int[]) angleData[angleA])[3]);
			} else if (angleA == 2 && angleB == 3) {
				offsetX = computeOffsetX(angleB, angleCoordinates[angleB][0], ((int[]) angleData[angleA])[0], ((int[]) angleData[angleA])[1]);
			} else if (angleA == 3 && angleB == 2) {
				offsetX = computeOffsetX(angleB, angleCoordinates[angleB][0], ((int[]) angleData[angleA])[0], ((int[]) angleData[angleA])[1]);
			}
			break;
		}
		int targetX = desiredX + offsetX;
		int targetY = desiredY + offsetY;
		// Each axis is smoothed on its own, so a correction can finish sooner on one axis than on
		// the other.
		cameraY = smooth ? smoothStep(targetY, cameraY) : targetY;
		cameraX = smooth ? smoothStep(targetX, cameraX) : targetX;
	}

	/**
	 * Horizontal shift that moves the given screen corner onto the region edge.
	 */
	private int computeOffsetX(int corner, int coordinateX, int tileX1, int tileX2) {
		// Corners 0 and 3 are the left corners and use the region's left edge; corners 1 and 2 use
		// its right edge.
		return corner == 0 || corner == 3 ? tileX1 - coordinateX : tileX2 - coordinateX;
	}

	/**
	 * Corners 0 and 1 are the top corners and line up with the region's top; corners 2 and 3 with
	 * its bottom.
	 */
	private int computeOffsetY(int corner, int coordinateY, int tileY1, int tileY2) {
		return corner == 0 || corner == 1 ? tileY1 - coordinateY : tileY2 - coordinateY;
	}

	/**
	 * Returns the camera region containing the point as {left, right, top, bottom}, or null.
	 */
	private int[] findCameraRegion(int px, int py) {
		// Each region takes four shorts, so map 0, with eight values, has two regions.
		int entryCount = DungeonScreen.cameraRegions[mapIndex].length / 4;
		int index = 0;
		for (int i = 0; i < entryCount; ++i) {
			int base = i * 4;
			// Regions are stored in tile units and scaled by the loaded tile size; right and
			// bottom bounds are exclusive. The first matching region wins, and mapIndex must index
			// cameraRegions (0 to 3).
			if (px >= DungeonScreen.cameraRegions[mapIndex][base] * tileWidth && px < DungeonScreen.cameraRegions[mapIndex][base + 1] * tileWidth && py >= DungeonScreen.cameraRegions[mapIndex][base + 2] * tileHeight && py < DungeonScreen.cameraRegions[mapIndex][base + 3] * tileHeight) {
				return new int[] { DungeonScreen.cameraRegions[mapIndex][base] * tileWidth, DungeonScreen.cameraRegions[mapIndex][base + 1] * tileWidth, DungeonScreen.cameraRegions[mapIndex][base + 2] * tileHeight, DungeonScreen.cameraRegions[mapIndex][base + 3] * tileHeight };
			}
		}
		return null;
	}

	/**
	 * Checks whether the column ahead of a sprite has an empty or type-5 tile within four rows.
	 */
	public static final boolean isBlocked(Sprite sprite, int dt) {
		// Looks at the column under the sprite's leading edge after the move (the right side when
		// moving right) and returns true if that cell or any of up to three cells below it is type
		// 5 or 0.
		int movePixels = (sprite.speed + sprite.velocityX) * dt;
		int checkX = sprite.x + movePixels + (movePixels > 0 ? sprite.width : 0);
		int tileCol = checkX / tileWidth;
		int tileRow = (sprite.y - 1) / tileHeight;
		// The column is clamped into the grid; the row is not, so the sprite's y must lie inside
		// the map.
		if (tileCol <= 0) {
			tileCol = 0;
		} else if (tileCol >= tileTypes[0].length) {
			tileCol = tileTypes[0].length - 1;
		}
		boolean queryType = false;
		// The count of rows below is capped at 3, and the case fall-through then checks that many
		// rows plus the current one. Example: 10 rows with tileRow 8 checks rows 9 and 8.
		switch (tileTypes.length - tileRow - 1 > 3 ? 3 : tileTypes.length - tileRow - 1) {
		case 3:
			queryType |= (tileTypes[tileRow + 3][tileCol] == 5 || tileTypes[tileRow + 3][tileCol] == 0);
		case 2:
			queryType |= (tileTypes[tileRow + 2][tileCol] == 5 || tileTypes[tileRow + 2][tileCol] == 0);
		case 1:
			queryType |= (tileTypes[tileRow + 1][tileCol] == 5 || tileTypes[tileRow + 1][tileCol] == 0);
		case 0:
			queryType |= (tileTypes[tileRow][tileCol] == 5 || tileTypes[tileRow][tileCol] == 0);
			break;
		}
		return queryType;
	}

	/**
	 * Keeps sprite within walkable tiles; stops if collided.
	 */
	public static final void moveAndCollide(Sprite sprite, int dt, int screenMaxX, int screenMaxY) {
		int movePixels = (sprite.speed + sprite.velocityX) * dt;
		// Leading edge after the move; it equals x when the move is 0.
		int newMaxX = sprite.x + movePixels + (movePixels > 0 ? sprite.width : 0);
		int tileCol = newMaxX / tileWidth;
		// In scrollMode 6 the hero does not move while its leading edge stays at or left of
		// screenMaxX. A tracked Trigger also stops it at the trigger's right edge.
		if (sprite instanceof Hero) {
			switch (scrollMode) {
			case 6:
				if (newMaxX <= screenMaxX) {
					return;
				}
				break;
			}
			if (trackedTarget != null && newMaxX > trackedTarget.x + trackedTarget.width) {
				return;
			}
		}
		// Past the left edge the sprite is pinned at x 0; past the right edge its right side is
		// kept 1 px inside the map.
		if (newMaxX <= 0) {
			sprite.x = 0;
			return;
		}
		if (newMaxX >= tileTypes[0].length * tileWidth) {
			sprite.x = tileTypes[0].length * tileWidth - sprite.width - 1;
			return;
		}
		// Collision reads only the cell in row (y - 1) / tileHeight of the leading column.
		int minTileRow = (sprite.y - 1) / tileHeight;
		int centerY = minTileRow * tileHeight + tileHeight / 2;
		switch (tileTypes[minTileRow][tileCol]) {
		default:
			// Any value without its own case, including 0, lets the sprite move freely: this works
			// out to x + movePixels.
			sprite.x = newMaxX - (movePixels > 0 ? sprite.width : 0);
			break;
		case 1:
			// A solid cell stops the sprite 1 px short of it. Example: 16 px cells, column 5,
			// moving right gives x = 80 - width - 1.
			sprite.x = movePixels < 0 ? (tileCol + 1) * tileWidth + 1 : tileCol * tileWidth - sprite.width - 1;
			break;
		case 2:
			// Half-height cell: the sprite's y is raised to the middle of the row, and it moves
			// on.
			if (sprite.y > centerY) {
				sprite.y = centerY;
			}
			sprite.x = newMaxX - (movePixels > 0 ? sprite.width : 0);
			break;
		case 5:
			// Cell type 5 calls onHit once y is within 4 px of the row's bottom. Only the hero
			// moves through it; other sprites keep their x.
			if (sprite.y >= (minTileRow + 1) * tileHeight - 4) {
				sprite.onHit();
			}
			if (sprite == GameCanvas.instance.hero) {
				sprite.x = newMaxX - (movePixels > 0 ? sprite.width : 0);
			}
			break;
		}
	}

	/**
	 * Moves sprite vertically along the terrain slopes.
	 */
	public static final void moveAlongPath(Sprite sprite) {
		// Drops the sprite up to 4 px per call in the column under its horizontal centre. It sets
		// dead to true when the step ends in open space or above a slope surface, and to false
		// when it lands.
		int startY = sprite.y;
		int halfWidth = sprite.width / 2;
		int tileCol = (sprite.x + halfWidth) / tileWidth;
		if (tileCol >= tileTypes[0].length) {
			tileCol = tileTypes[0].length - 1;
		}
		int totalHeight = tileTypes.length * tileHeight;
		int movePixels = 4;
		boolean done = false;
		while (!done) {
			int newMaxY = sprite.y + movePixels;
			// y is held on the last pixel row so that tileRow stays a valid index.
			if (newMaxY >= totalHeight) {
				sprite.y = totalHeight - 1;
			}
			int tileRow = sprite.y / tileHeight;
			int subPixel;
			switch (tileTypes[tileRow][tileCol]) {
			case 1:
				// A solid cell puts the sprite 1 px above it, standing on its top.
				sprite.y = tileRow * tileHeight - 1;
				done = true;
				sprite.dead = false;
				break;
			case 5:
				if (sprite.y > (tileRow + 1) * tileHeight - 4) {
					sprite.onHit();
				}
				// continues with the same falling step as an empty tile
			case 0:
				if (newMaxY >= totalHeight) {
					sprite.y = totalHeight - 1;
					done = true;
					sprite.dead = false;
					break;
				}
				int rowEnd = (tileRow + 1) * tileHeight;
				// When the step crosses a row boundary, y stops on the boundary and the rest of
				// the step is retried against the next row.
				if (newMaxY > rowEnd) {
					movePixels -= rowEnd - startY;
					sprite.y = rowEnd;
					break;
				}
				sprite.y = newMaxY;
				done = true;
				sprite.dead = true;
				break;
			case 2:
				// A half-height cell has its surface at the middle of the row.
				subPixel = tileRow * tileHeight + tileHeight / 2;
				sprite.y = newMaxY > subPixel ? subPixel : newMaxY;
				sprite.dead = newMaxY < subPixel;
				done = true;
				break;
			case 3:
				// The surface runs from the row's bottom at the cell's left to its top at the
				// right. Example: 16 px cells with the centre 4 px into the cell give rowTop + 12.
				int subPixel2 = tileHeight - (sprite.x + halfWidth) % tileWidth + tileRow * tileHeight;
				sprite.y = newMaxY > subPixel2 ? subPixel2 : newMaxY;
				sprite.dead = newMaxY < subPixel2;
				done = true;
				break;
			case 4:
				// The opposite slope: the surface is at rowTop plus the centre's offset in the
				// cell, for example rowTop + 4.
				int subPixel3 = (sprite.x + halfWidth) % tileWidth + tileRow * tileHeight;
				sprite.y = newMaxY > subPixel3 ? subPixel3 : newMaxY;
				sprite.dead = newMaxY < subPixel3;
				done = true;
				break;
			}
		}
	}

	/**
	 * Creates the boss bound to the given enemy.
	 */
	public final Boss createBoss(Enemy monster, int mode, int param) {
		// The boss gets twelve layer-3 sprites, and the given enemy is passed into its
		// constructor.
		return new Boss(mode, param, 0, this, new Sprite[] { createEntity(298, 0, 0, 3), createEntity(299, 0, 0, 3), createEntity(300, 0, 0, 3), createEntity(301, 0, 0, 3), createEntity(302, 0, 0, 3), createEntity(303, 0, 0, 3), createEntity(304, 0, 0, 3), createEntity(305, 0, 0, 3), createEntity(306, 0, 0, 3), createEntity(307, 0, 0, 3), createEntity(308, 0, 0, 3), createEntity(309, 0, 0, 3), }, monster);
	}

	/**
	 * Creates monster sprites by ID.
	 */
	public final Creature createSprite(int id, int x, int y) {
		// An id not listed returns null.
		Creature sprite = null;
		switch (id) {
		case 47:
			sprite = (Creature) createUnit(x, y, (short) 2);
			break;
		case 50:
			sprite = (Creature) createUnit(x, y, (short) 3);
			break;
		case 52:
			sprite = (Creature) createUnit(x, y, (short) 5);
			break;
		case 53:
			sprite = (Creature) createUnit(x, y, (short) 6);
			break;
		case 54:
			// The lowest bit of a random int picks kind 8 or 7.
			sprite = (Creature) createUnit(x, y, (GameCanvas.random.nextInt() & 1) == 0 ? (short) 8 : (short) 7);
			break;
		case 55:
			sprite = (Creature) createUnit(x, y, (short) 9);
			break;
		case 273:
			sprite = (Creature) createSpriteVariant(x, y, (short) 2);
			break;
		case 315:
			sprite = new Enemy(new Sprite[] { createEntity(317, x, y, 3) }, x, y, this, 3);
			break;
		case 316:
			sprite = (Creature) createSpriteVariant(x, y, (short) 3);
			break;
		case 321:
			short[] trackData = new short[] { 1, 3, 5, 9 };
			// Math.abs of the remainder gives 0 to 3, picking one of the four kinds.
			sprite = (Creature) createUnit(x, y, trackData[Math.abs(GameCanvas.random.nextInt() % trackData.length)]);
			break;
		case 347:
			sprite = (Creature) createSpriteVariant(x, y, (short) 4);
			break;
		case 348:
			sprite = (Creature) createSpriteVariant(x, y, (short) 5);
			break;
		case 349:
			sprite = (Creature) createSpriteVariant(x, y, (short) 6);
			break;
		case 353:
			sprite = new Walker(new Sprite[] { createEntity(726, 0, 0, 3), createEntity(745, 0, 0, 3), createEntity(727, 0, 0, 3) }, x, y, this, 3);
			break;
		case 718:
			sprite = (Creature) createUnit(x, y, (short) 1);
			break;
		case 742:
			sprite = (Creature) createSpriteVariant(x, y, (short) 4);
			break;
		}
		return sprite;
	}

	/**
	 * Helper: creates a Hero2 enemy with predefined sprites.
	 */
	private Sprite createUnit(int x, int y, short kind) {
		// Every kind uses the same seven layer-3 sprites; only the kind argument differs.
		return new Hero2(new Sprite[] { createEntity(712, 0, 0, 3), createEntity(711, 0, 0, 3), createEntity(713, 0, 0, 3), createEntity(715, 0, 0, 3), createEntity(714, 0, 0, 3), createEntity(28, 0, 0, 3), createEntity(740, 0, 0, 3) }, x, y, this, 3, kind);
	}

	/**
	 * Helper: creates slime enemy with conditional sprites.
	 */
	private Sprite createSpriteVariant(int x, int y, short kind) {
		Sprite data1;
		Sprite data2;
		// Kinds 5 and 6 use one pair of sprites; all others use another.
		if (kind == 5 || kind == 6) {
			data1 = createEntity(319, 0, 0, 3);
			data2 = createEntity(318, 0, 0, 3);
		} else {
			data1 = createEntity(725, 0, 0, 3);
			data2 = createEntity(746, 0, 0, 3);
		}
		return new Slime(new Sprite[] { data1, data2 }, x, y, this, 3, kind);
	}

	/**
	 * Creates a generic sprite entity.
	 */
	public final Sprite createEntity(int id, int x, int y, int layer) {
		int[] data = ResourceCache.getFrameInfo(id);
		// The sprite is not added to any layer; callers either pass it to addLater or hold on to
		// it.
		return new Sprite(id, data, ResourceCache.getImage(ResourceCache.getFrameInfo(id)[8]), x, y, this, layer);
	}

	/**
	 * Checks if a sprite is within walkable bounds on the map.
	 */
	public final boolean isWalkable(Sprite sprite) {
		boolean isWalkable = true;
		// x of 0 counts as outside, and positions off the map return false before the grid is
		// indexed.
		if (sprite.x <= 0 || sprite.x >= tileTypes[0].length * tileWidth) {
			return false;
		}
		if (sprite.y < 0 || sprite.y >= tileTypes.length * tileHeight) {
			return false;
		}
		// Cell types 1, 3 and 4 block. Type 2 is walkable only in the top half of the cell (below
		// 8 for 16 px cells); any other value is walkable.
		switch (tileTypes[sprite.y / tileHeight][sprite.x / tileWidth]) {
		case 1:
		case 3:
		case 4:
			isWalkable = false;
			break;
		case 2:
			isWalkable = sprite.y % tileHeight < tileHeight / 2;
			break;
		}
		return isWalkable;
	}

	/**
	 * Renders number onscreen using digit sprites.
	 */
	private void drawNumber(Graphics g, int number, int x, int y) {
		// A negative number draws bonusImage instead, ending at x; anchor 36 is BOTTOM|LEFT.
		if (number < 0) {
			int iconWidth = bonusImage.getWidth();
			int iconHeight = bonusImage.getHeight();
			g.setClip(x - iconWidth, y - iconHeight, iconWidth, iconHeight);
			g.drawImage(bonusImage, x - iconWidth, y, 36);
			return;
		}
		// Per digit: offset in the digit strip, then width
		short[] digitMetrics = { 0, 5, 5, 3, 8, 5, 13, 5, 18, 5, 23, 5, 28, 5, 33, 5, 38, 5, 43, 5 };
		StringBuffer numberText = new StringBuffer();
		numberText.append(number);
		int digitHeight = digitImage.getHeight();
		int index = numberText.length() - 1;
		// Digits go right to left; each is clipped to its own width, and the strip is shifted left
		// by the digit's offset. Example: for 42, the '2' uses offset 8 and width 5, then x moves
		// 6 left for the '4'.
		while (index >= 0) {
			int digit = Character.digit(numberText.charAt(index), 10);
			short digitWidth = digitMetrics[digit * 2 + 1];
			g.setClip(x - digitWidth, y - digitHeight, digitWidth, digitHeight);
			g.drawImage(digitImage, x - digitWidth - digitMetrics[digit * 2], y, 36);
			x -= digitWidth + 1;
			--index;
		}
	}

	/**
	 * Cleans up resources and references.
	 */
	public void destroy() {
		super.destroy();
		// The static grids are released, so the movement helpers cannot run for this level after
		// destroy.
		DungeonScreen.tileTypes = null;
		DungeonScreen.tileImages = null;
		digitImage = null;
		bonusImage = null;
		healthBar = null;
		weaponIcon = null;
		grenadeIcon = null;
		weaponIconA = null;
		weaponIconB = null;
		weaponIconC = null;
		footerImage = null;
		GameCanvas.controlPlayer((short) 3, CMD_1008);
		GameCanvas.controlPlayer((short) 3, CMD_1004);
		GameCanvas.controlPlayer((short) 3, CMD_1002);
		GameCanvas.controlPlayer((short) 3, CMD_1009);
		GameCanvas.controlPlayer((short) 3, CMD_1003);
	}

	/**
	 * Handles screen events.
	 */
	public void handleEvent(short event, Object data) {
		switch (event) {
		// Only flags the death here; flush removes the hero and tells the listener.
		case 12:
			playerDead = true;
			break;
		case 13:
			// Each layer-0 sprite with typeId 321 gets a creature spawned at its position through
			// createSprite.
			for (int i = layers[0].size() - 1; i >= 0; --i) {
				Sprite sprite = (Sprite) layers[0].elementAt(i);
				if (sprite.typeId == 321) {
					addLater(createSprite(321, sprite.x, sprite.y));
				}
			}
			break;
		case 14:
			int[] spriteIds = { 311, 314, 313, 312 };
			int[] targetXs = { tileWidth * 2, tileWidth * 3, tileWidth * 4, tileWidth * 5 };
			int[] targetYs = { tileHeight, tileHeight * 2 / 3, tileHeight, tileHeight * 2 / 3 };
			// Four sprites start at y -16 and move to their targets with delays of 0, 30, 60 and
			// 90; the hero's action follows with delay 350.
			for (int i = 0; i < spriteIds.length; ++i) {
				Sprite sprite2 = createEntity(spriteIds[i], targetXs[i], -16, 4);
				scheduleAction(new SpriteAction(sprite2, 34, new int[] { targetXs[i], targetYs[i] }, i * 30));
				addLater(sprite2);
			}
			scheduleAction(new SpriteAction(GameCanvas.instance.hero, 8, (short) 12, 350));
			break;
		case 17:
			// Clearing the trigger frees the camera and the hero to go past its right edge; goSign
			// then gets action 35.
			trackedTarget = null;
			scheduleAction(new SpriteAction(goSign, 35, new int[] { 100 }, 0));
			break;
		case 16:
			// data must be a Trigger, or the cast throws ClassCastException.
			trackedTarget = (Trigger) data;
			break;
		default:
			super.handleEvent(event, data);
			break;
		}
	}

	/**
	 * Moves sprite between layer lists.
	 */
	public final void moveBetweenLists(Sprite sprite, int target) {
		// Only the lists change; sprite.layer keeps its old value.
		layers[sprite.layer].removeElement(sprite);
		layers[target].addElement(sprite);
	}
}
