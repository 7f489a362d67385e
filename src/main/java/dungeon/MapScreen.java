/*
 * Loads a tile map from a resource byte array into static grids, then draws the visible background
 * cells, the sprite layers and a HUD each frame while a camera follows a target actor. The camera
 * is pushed back inside per-map rectangular zones. Static helpers (isBlocked, moveAndCollide,
 * settle) and isWalkable test sprites against the same tile grid. The expected order is
 * constructor, enter (builds HUD sprites and calls loadMap), moveTo to place the hero, then
 * repeated paintLayers and flushPending, and finally dispose. mapId, mode, the tile grids, tile
 * sizes and activeSwitch are static, so a new screen overwrites them and the static helpers always
 * work on the most recently loaded map.
 */
package dungeon;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.GameListener;
import app.MainCanvas;
import app.ResourceCache;
import app.Sprite;
import app.SpriteAction;
import app.SpriteManager;

public class MapScreen extends SpriteManager {


	public static final int ZONE_0 = 0;
	public static final int ZONE_1 = 1;
	public static final int ZONE_2 = 2;
	public static final int ZONE_3 = 3;
	public static final int ZONE_4 = 4;
	public static final int ZONE_5 = 5;
	public static final int ZONE_6 = 6;
	public static final int PHASE_0 = 0;
	public static final int PHASE_1 = 1;
	public static final int PHASE_2 = 2;
	public static final int PHASE_3 = 3;
	public static final int PHASE_4 = 4;
	public static final int SLOT_0 = 0;
	public static final int SLOT_1 = 1;
	public static final int SLOT_2 = 2;
	public static final int SLOT_3 = 3;
	public static final int SLOT_6 = 6;
	public static final int SLOT_9 = 9;
	public static final int SLOT_11 = 11;
	public static final int SLOT_16 = 16;
	/**
	 * Several values in this range also appear as literal type ids in the createBox calls below,
	 * for example 754 to 759 for HUD sprites and 702 to 709 for the hero's parts.
	 */
	public static final int SPRITE_700 = 700;
	public static final int SPRITE_701 = 701;
	public static final int SPRITE_702 = 702;
	public static final int SPRITE_703 = 703;
	public static final int SPRITE_704 = 704;
	public static final int SPRITE_705 = 705;
	public static final int SPRITE_706 = 706;
	public static final int SPRITE_707 = 707;
	public static final int SPRITE_708 = 708;
	public static final int SPRITE_709 = 709;
	public static final int SPRITE_710 = 710;
	public static final int SPRITE_711 = 711;
	public static final int SPRITE_712 = 712;
	public static final int SPRITE_713 = 713;
	public static final int SPRITE_714 = 714;
	public static final int SPRITE_715 = 715;
	public static final int SPRITE_716 = 716;
	public static final int SPRITE_717 = 717;
	public static final int SPRITE_718 = 718;
	public static final int SPRITE_719 = 719;
	public static final int SPRITE_723 = 723;
	public static final int SPRITE_724 = 724;
	public static final int SPRITE_725 = 725;
	public static final int SPRITE_726 = 726;
	public static final int SPRITE_727 = 727;
	public static final int SPRITE_733 = 733;
	public static final int SPRITE_735 = 735;
	public static final int SPRITE_736 = 736;
	public static final int SPRITE_738 = 738;
	public static final int SPRITE_739 = 739;
	public static final int SPRITE_740 = 740;
	public static final int SPRITE_741 = 741;
	public static final int SPRITE_742 = 742;
	public static final int SPRITE_744 = 744;
	public static final int SPRITE_745 = 745;
	public static final int SPRITE_746 = 746;
	public static final int SPRITE_749 = 749;
	public static final int SPRITE_750 = 750;
	public static final int SPRITE_751 = 751;
	public static final int SPRITE_752 = 752;
	public static final int SPRITE_753 = 753;
	public static final int SPRITE_754 = 754;
	public static final int SPRITE_755 = 755;
	public static final int SPRITE_756 = 756;
	public static final int SPRITE_757 = 757;
	public static final int SPRITE_758 = 758;
	public static final int SPRITE_759 = 759;
	public static final int SPRITE_760 = 760;
	public static final int CODE_28 = 28;
	public static final int OBJ_47 = 47;
	public static final int OBJ_50 = 50;
	public static final int OBJ_52 = 52;
	public static final int OBJ_53 = 53;
	public static final int OBJ_54 = 54;
	public static final int OBJ_55 = 55;
	public static final int EVENT_1000 = 1000;
	public static final int EVENT_1002 = 1002;
	public static final int EVENT_1003 = 1003;
	public static final int EVENT_1004 = 1004;
	public static final int EVENT_1008 = 1008;
	public static final int EVENT_1009 = 1009;
	public static final int EVENT_1019 = 1019;
	public static final int EVENT_1020 = 1020;
	public static final int CODE_2 = 2;
	public static final int CODE_199 = 199;
	public static final int CODE_298 = 298;
	public static final int CODE_308 = 308;
	public static final int CODE_309 = 309;
	public static final int CODE_310 = 310;
	public static final int CODE_311 = 311;
	public static final int CODE_312 = 312;
	public static final int CODE_313 = 313;
	public static final int OBJ_315 = 315;
	public static final int CODE_317 = 317;
	public static final int CODE_318 = 318;
	public static final int CODE_319 = 319;
	public static final int CODE_320 = 320;
	public static final int OBJ_321 = 321;
	public static final int CODE_225 = 225;
	public static final int OBJ_273 = 273;
	public static final int OBJ_316 = 316;
	public static final int OBJ_347 = 347;
	public static final int OBJ_348 = 348;
	public static final int OBJ_349 = 349;
	public static final int OBJ_353 = 353;
	public static final int CODE_354 = 354;
	public static final int CODE_197 = 197;
	public static final int CODE_198 = 198;
	public static final int CODE_359 = 359;
	public static final int CODE_360 = 360;
	public static final int CODE_343 = 343;
	public static final int CODE_187 = 187;
	public static final int CODE_366 = 366;
	public static final int CODE_367 = 367;
	public static final int CODE_368 = 368;
	public static final int CODE_369 = 369;
	public static final int CODE_370 = 370;
	public static final int CODE_371 = 371;
	public static final int CODE_35 = 35;
	public static final int CODE_36 = 36;
	public static final int CODE_37 = 37;
	public static final int CODE_38 = 38;
	public static final int CODE_39 = 39;
	public static final int CODE_40 = 40;
	public static final int CODE_41 = 41;
	public static final int CODE_42 = 42;

	/**
	 * mapID and screenMode go into static fields, so they replace the values of any earlier
	 * screen. activeSwitch is reset because, being static, it would otherwise carry over from the
	 * previous map.
	 */
	public MapScreen(int mapID, GameListener listener, short screenMode) {
		super(5, false, false);
		mapId = mapID;
		this.listener = listener;
		mode = screenMode;
		minViewX = 0;
		activeSwitch = null;
	}
	
	protected Object lastFocus;
	protected Object pendingTarget;
	protected Object cursor;
	protected Object pendingSprite;
	protected Object cachedLayer;
	protected Object cachedItem;
	/**
	 * Selects the resource data that enter passes to loadMap and the row of zoneTable that
	 * findZone reads. It must therefore index an existing row of that table.
	 */
	protected static int mapId;
	protected static int tileWidth;
	protected static int tileHeight;
	protected static int mapCols;
	protected static int mapRows;
	/**
	 * Only the value 6 changes behaviour: followTarget then keeps the camera from scrolling back,
	 * and moveAndCollide stops the hero at clampX.
	 */
	protected static int mode;
	/**
	 * Tile types indexed [row][col] in tile units. Going by the checks below, 1 blocks sideways
	 * and is a full floor, 2 is a half-height floor, 3 and 4 are slopes, 5 triggers onHit, and 0
	 * is open space.
	 */
	protected static int[][] tileTypes;
	/**
	 * Background image ids indexed [row][col] in 64x32 cells, a grid separate from the collision
	 * tiles. drawTiles skips any cell whose image lookup returns null.
	 */
	protected static int[][] tileImageIds;

	public boolean visible = true;
	private Image digitFont;
	private Image minusSign;
	private Image cornerIcon;
	public static final int CELL_WIDTH = 64;
	public static final int CELL_HEIGHT = 32;
	public static final short DEFAULT_SPEED = 4;
	/**
	 * Only ever increased, in followTarget, so the mode-6 camera never scrolls back past where it
	 * has been.
	 */
	public int minViewX;
	private Sprite hudTop;
	private Sprite hudFace;
	private Sprite hudBar;
	private Sprite hudBarAlt;
	private Sprite hudBarWarn;
	private Sprite hudBarCrit;
	private Sprite hudPanel;
	/**
	 * Set by moveTo; paintLayers passes it to followTarget every frame.
	 */
	public Actor target;
	/**
	 * flushPending reads these three flags each frame. cleared wins over quit and lost, and quit
	 * is set by event 12.
	 */
	public boolean cleared = false;
	public boolean quit = false;
	public boolean lost = false;
	/**
	 * Static and shared with the static moveAndCollide. While set by event 16 it caps both the
	 * camera's right edge and the hero's movement at the switch's right edge; event 17 clears it.
	 */
	private static SwitchSprite activeSwitch = null;
	// Camera zones per map, groups of {minCol, maxCol, minRow, maxRow} in tiles
	private static final short[][] zoneTable = {
		{30, 50, 2, 6, 0, 36, 0, 4},
		{0, 56, 0, 4},
		{0, 90, 0, 4},
		{0, 8, 0, 4},
	};

	/**
	 * Index 8 of a getInfo record is used throughout as the image id for that resource. hudPanel
	 * starts inactive and right-aligned with a 2 px margin on the 176 px wide screen. Each sound
	 * id gets command 4 here and command 3 in dispose. live and paused are set last, and
	 * paintLayers draws nothing until paused is true.
	 */
	public final void enter() {
		this.hudTop = this.createBox(754, 0, 30, 4);
		this.hudFace = this.createBox(757, 115, 30, 4);
		this.hudBar = this.createBox(755, 147, 30, 4);
		this.hudBarAlt = this.createBox(756, 115, 30, 4);
		this.hudBarWarn = this.createBox(758, 115, 30, 4);
		this.hudBarCrit = this.createBox(759, 115, 30, 4);
		this.hudPanel = createBox(354, 0, 48, 0);
		this.hudPanel.active = false;
		this.hudPanel.x = 176 - this.hudPanel.width - 2;
		this.digitFont = MainCanvas.resourceCache.getImage(MainCanvas.resourceCache.getInfo(320)[8]);
		this.minusSign = MainCanvas.resourceCache.getImage(MainCanvas.resourceCache.getInfo(760)[8]);
		this.cornerIcon = MainCanvas.resourceCache.getImage(MainCanvas.resourceCache.getInfo(40)[8]);
		this.loadMap(MainCanvas.resourceCache.getData(mapId));
		System.gc();
		MainCanvas.controlSound((short)4, 1008);
		MainCanvas.controlSound((short)4, 1004);
		MainCanvas.controlSound((short)4, 1002);
		MainCanvas.controlSound((short)4, 1009);
		MainCanvas.controlSound((short)4, 1003);
		this.live = true;
		this.paused = true;
	}

	/**
	 * The offsetX and offsetY parameters are ignored; drawing uses the fields that followTarget
	 * has just updated, so the camera step must run before drawTiles. The tiles and sprites are
	 * drawn before the HUD so that the HUD covers them.
	 */
	public final void paintLayers(Graphics g, int offsetX, int offsetY) {
		if(!this.paused) {
			return;
		}

		g.setClip(0, 0, 176, 220);
		this.followTarget(this.target, true);
		this.drawTiles(g, this.offsetX, this.offsetY);
		super.paintLayers(g, 0, -46);
		this.drawHud(g);
	}

	/**
	 * Draws just the background cells under a 176x128 playfield that starts at screen y 46.
	 * Example: origin (100, 40) gives firstCol 1, firstRow 1, offsetX 36 and offsetY 8. That means
	 * 4 columns, because 36 > 16 and three 64 px cells cannot cover 176 + 36 px, and 5 rows,
	 * because 128 px shifted by 8 needs a fifth 32 px cell. There is no bounds check, so the
	 * camera origin must keep firstRow + rowCount and firstCol + colCount inside tileImageIds.
	 */
	private void drawTiles(Graphics g, int originX, int originY) {
		int firstCol = originX / CELL_WIDTH;
		int firstRow = originY / CELL_HEIGHT;
		int offsetX = originX % CELL_WIDTH;
		int offsetY = originY % CELL_HEIGHT;
		int rowCount = offsetY == 0?4:5;
		int colCount = offsetX <= 16?3:4;
		int drawX = 0;

		for(int col = 0; col < colCount; ++col) {
			int drawY = 46;

			for(int row = 0; row < rowCount; ++row) {
				Image tile = MainCanvas.resourceCache.getImage(tileImageIds[firstRow + row][firstCol + col]);
				if(tile != null) {
					// Anchor 20 is TOP|LEFT; the negative offsets shift the whole grid so that it
					// scrolls by whole pixels.
					g.drawImage(tile, -offsetX + drawX, -offsetY + drawY, 20);
				}

				drawY += CELL_HEIGHT;
			}

			drawX += CELL_WIDTH;
		}

	}

	/**
	 * Anchor 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. The border strip is drawn
	 * 11 times at 16 px steps to span the 176 px width at the top and at the bottom.
	 */
	private void drawHud(Graphics g) {
		g.setClip(0, 0, 176, 220);
		g.setColor(0);
		g.fillRect(0, 174, 176, 46);
		Image border = MainCanvas.resourceCache.getImage(MainCanvas.resourceCache.getInfo(42)[8]);
		int borderX = 0;

		for(int i = 0; i < 11; ++i) {
			g.drawImage(border, borderX, 0, 20);
			g.drawImage(border, borderX, 216, 36);
			borderX += 16;
		}

		// Still drawn in black from the setColor(0) above, blanking the band from y 26 to 46 just
		// above the playfield.
		g.fillRect(0, 26, 176, 20);
		g.drawImage(this.cornerIcon, 175, 219, 40);
		if(MainCanvas.instance.hero != null) {
			g.setColor(255, 255, 157);
			g.drawRect(35, 34, 76, 7);
			g.setColor(255, 146, 58);
			// The filled bar's width in pixels is taken directly from hero.frameCount, starting 2
			// px inside the 76x7 outline.
			g.fillRect(37, 36, MainCanvas.instance.hero.frameCount, 4);
			Sprite face;
			// Chooses the HUD face sprite from the primary weapon's type: 2, 3 and 5 each get
			// their own sprite, and 4 or any other value falls back to hudFace.
			switch(MainCanvas.instance.hero.primaryWeapon.type) {
			case 2:
				face = this.hudBarWarn;
				break;
			case 3:
				face = this.hudBarAlt;
				break;
			case 4:
			default:
				face = this.hudFace;
				break;
			case 5:
				face = this.hudBarCrit;
			}

			face.paint(g, 0, 0);
			this.hudBar.paint(g, 0, 0);
			// drawNumber right-aligns at the given x, so lives end at x 32 and both ammo counts
			// end at x 146 and x 175, all with their bottoms at y 42.
			this.drawNumber(g, MainCanvas.instance.lives, 32, 42);
			this.drawNumber(g, MainCanvas.instance.hero.primaryWeapon.ammo, 146, 42);
			this.drawNumber(g, MainCanvas.instance.hero.secondaryWeapon.ammo, 175, 42);
		}

		if(this.hudPanel.active) {
			this.hudPanel.paint(g, 0, 0);
		}

		this.hudTop.paint(g, 0, 0);
	}

	/**
	 * Format: one skipped byte, int cols, int rows, a byte each for tileWidth and tileHeight, then
	 * (type byte, short col, short row) records up to a type byte of 6, then (kind, short id,
	 * short x, short y) object records until end of data. Any exception is caught and loading
	 * stops, so the grids keep whatever was filled so far.
	 */
	private void loadMap(byte[] data) {
		ByteArrayInputStream stream = new ByteArrayInputStream(data);

		try {
			stream.read();
			int cols = ResourceCache.readInt(stream);
			int rows = ResourceCache.readInt(stream);
			tileWidth = stream.read();
			tileHeight = stream.read();
			tileTypes = new int[rows][cols];
			// The image grid is sized from the map's pixel extent. Example: 40 columns of 16 px
			// tiles make 640 px, which gives 10 cells of 64 px.
			int cellCols = cols * tileWidth / CELL_WIDTH;
			tileImageIds = new int[rows * tileHeight / CELL_HEIGHT][cellCols];

			// Tile type entries, terminated by the value 6
			int tileType;
			while((tileType = stream.read()) != 6) {
				int col = ResourceCache.readShort(stream);
				int row = ResourceCache.readShort(stream);
				tileTypes[row][col] = tileType;
			}

			// Placed objects until the end of the data
			int kind;
			while((kind = stream.read()) != -1) {
				int id = ResourceCache.readShort(stream);
				int posX = ResourceCache.readShort(stream);
				int posY = ResourceCache.readShort(stream);
				int[] info = MainCanvas.resourceCache.getInfo(id);
				Sprite sprite = null;
				switch(kind) {
				case 0:
					// Kind 0 places a background image, using pixel coordinates converted to 64x32
					// cell indexes.
					tileImageIds[posY / CELL_HEIGHT][posX / CELL_WIDTH] = info[8];
					break;
				case 1:
					// Objects whose info[5] is 16 become SwitchSprite instances; other kind-1
					// objects are plain sprites on layer 0. Kind 2 goes to layer 4, and any other
					// kind is read and dropped.
					if(info[5] == 16) {
						sprite = new SwitchSprite(id, info, posX, posY, this, 0);
						this.addSprite(sprite);
						break;
					}

					sprite = new Sprite(id, info, MainCanvas.resourceCache.getImage(info[8]), posX, posY, this, 0);
					this.addSprite(sprite);
					break;
				case 2:
					sprite = new Sprite(id, info, MainCanvas.resourceCache.getImage(info[8]), posX, posY, this, 4);
					this.addSprite(sprite);
				}

				// Sprites with mode 11 or type 701 get action 12 queued as soon as they are
				// loaded.
				if(sprite != null && (sprite.mode == 11 || sprite.type == 701)) {
					this.addAction(new SpriteAction(sprite, 12, 0));
				}
			}

			stream.close();
			stream = null;
		} catch (Exception e) {
			stream = null;
		}

	}

	/**
	 * Runs the base processing first, then the HUD panel's own actions, then the input and
	 * end-of-map checks. A pressedKeys value of exactly 64 raises event 2 on MainCanvas.
	 */
	public void flushPending() {
		super.flushPending();
		this.hudPanel.updateActions();
		if(MainCanvas.pressedKeys == 64) {
			MainCanvas.instance.handleEvent((short)2, this);
		}

		if(MainCanvas.instance.hero != null) {
			// The hero's score field is overwritten each frame with the held-key bits, and the
			// bits of released keys are cleared from its flags.
			MainCanvas.instance.hero.score = MainCanvas.heldKeys;
			MainCanvas.instance.hero.clearFlags(MainCanvas.releasedKeys);
		}

		// A cleared map takes precedence over quit or lost. Both branches expect the hero to be
		// present.
		if(this.cleared) {
			// Records are saved before the hero is taken off its layer, and the listener then gets
			// event 6. Quitting or losing sends event 12 instead.
			MainCanvas.instance.saveRecords();
			this.layers[MainCanvas.instance.hero.layer].removeElement(MainCanvas.instance.hero);
			this.listener.handleEvent((short)6, this);
		} else if(this.quit || this.lost) {
			this.layers[MainCanvas.instance.hero.layer].removeElement(MainCanvas.instance.hero);
			this.listener.handleEvent((short)12, this);
		}

	}

	/**
	 * The else branch moves MainCanvas.instance.hero, not the argument, so a non-null hero
	 * argument is expected to be that same object. Either way the hero is added to this screen,
	 * becomes the camera target, and the camera snaps to it without smoothing.
	 */
	public final void moveTo(Hero hero, int posX, int posY) {
		if(hero == null) {
			// A null hero creates a new one from eleven body sprites. When fromSave is set, its
			// counters are restored from saveData[1..5].
			MainCanvas.instance.hero = new Hero(new Sprite[]{this.createBox(704, 0, 0, 2), this.createBox(702, 0, 0, 2), this.createBox(703, 0, 0, 2), this.createBox(705, 0, 0, 2), this.createBox(709, 0, 0, 2), this.createBox(708, 0, 0, 2), this.createBox(706, 0, 0, 2), this.createBox(707, 0, 0, 2), this.createBox(733, 0, 0, 2), this.createBox(744, 0, 0, 2), this.createBox(741, 0, 0, 2)}, posX, posY, this, 2);
			if(MainCanvas.instance.fromSave) {
				MainCanvas.instance.lives = MainCanvas.instance.saveData[1];
				MainCanvas.instance.hero.frameCount = MainCanvas.instance.saveData[2];
				MainCanvas.instance.hero.switchWeapon(MainCanvas.instance.saveData[3]);
				MainCanvas.instance.hero.primaryWeapon.ammo = (short)MainCanvas.instance.saveData[4];
				MainCanvas.instance.hero.secondaryWeapon.ammo = (short)MainCanvas.instance.saveData[5];
			}
		} else {
			MainCanvas.instance.hero.x = posX;
			MainCanvas.instance.hero.y = posY;
			MainCanvas.instance.hero.setWorld(this);
		}

		this.addSprite(MainCanvas.instance.hero);
		MainCanvas.instance.hero.canCollect = true;
		this.target = MainCanvas.instance.hero;
		this.followTarget(MainCanvas.instance.hero, false);
	}

	/**
	 * Moves a quarter of the remaining distance per call and snaps once within 4 px. Example:
	 * target 100 from 60 gives 70, and target 60 from 100 gives 90, since -40 >> 2 is -10. Target
	 * 62 from 60 snaps straight to 62.
	 */
	private static final int smoothScroll(int targetPos, int currentPos) {
		return Math.abs(targetPos - currentPos) < 4?targetPos:(targetPos - currentPos >> 2) + currentPos;
	}
	
	/**
	 * Builds a 176x128 view around the actor, then nudges it so that its corners fall within the
	 * map's zones. A nudge happens only when one to three corners lie inside a zone; with none or
	 * all four inside, no correction is applied. Actors in phase 3 leave the camera where it is.
	 */
	private void followTarget(Actor actor, boolean smooth) {
		if(actor == null || actor.phase == 3) {
			return;
		}

		int viewHeight = 128;
		int viewWidth = 176;
		int halfWidth = actor.width / 2;
		int viewX;
		// 176 / 6 is 29 in integer division, so an actor facing -1 sits about 145 px from the
		// view's left edge and any other actor sits 29 px from it, which leaves more room ahead.
		// Example: x 300 facing right gives viewX 271.
		if(actor.facing == -1) {
			viewX = actor.x + halfWidth - viewWidth / 6 * 5;
		} else {
			viewX = actor.x - viewWidth / 6;
		}

		int viewY;
		if(actor.dead) {
			// With the dead flag set the actor is centred vertically; otherwise its y plus one
			// tile height sits on the view's bottom edge.
			viewY = actor.y - (actor.height + viewHeight) / 2;
		} else {
			viewY = actor.y + tileHeight - viewHeight;
		}

		// In mode 6 the view never scrolls left of minViewX, and minViewX is pulled forward to
		// stay at most 176 px behind. An active switch also caps the view's right edge at the
		// switch's right edge.
		if(actor instanceof Hero && mode == 6) {
			if(this.minViewX < viewX - 176) {
				this.minViewX = viewX - 176;
			} else if(this.minViewX >= viewX) {
				viewX = this.minViewX;
			}

			if(activeSwitch != null && viewX + 176 >= activeSwitch.x + activeSwitch.width) {
				viewX = activeSwitch.x + activeSwitch.width - 176;
			}
		}

		byte insideCorner = -1;
		byte outsideCorner = -1;
		// Corners: top-left, top-right, bottom-right, bottom-left
		int[][] corners = {{viewX, viewY}, {viewX + viewWidth, viewY}, {viewX + viewWidth, viewY + viewHeight}, {viewX, viewY + viewHeight}};
		int insideCount = 0;
		int[][] zones = new int[4][];

		for(int i = 0; i < corners.length; ++i) {
			zones[i] = this.findZone(corners[i][0], corners[i][1]);
			if(zones[i] != null) {
				++insideCount;
				insideCorner = (byte)i;
			} else {
				outsideCorner = (byte)i;
			}
		}

		int offsetX = 0;
		int offsetY = 0;
		// verticalNeighbor pairs each corner with the one sharing its x (0 with 3, 1 with 2);
		// horizontalNeighbor pairs corners sharing y (0 with 1, 2 with 3).
		byte[] verticalNeighbor = new byte[]{3, 2, 1, 0};
		byte[] horizontalNeighbor = new byte[]{1, 0, 3, 2};
		switch(insideCount) {
		case 1:
			// With one corner inside, its horizontal neighbour is pulled onto the zone's x bounds
			// and its vertical neighbour onto its y bounds, so the view slides until it fits in
			// that zone.
			offsetX = this.edgeOffset(horizontalNeighbor[insideCorner], corners[horizontalNeighbor[insideCorner]][0], zones[insideCorner][0], zones[insideCorner][1]);
			offsetY = this.axisOffset(verticalNeighbor[insideCorner], corners[verticalNeighbor[insideCorner]][1], zones[insideCorner][2], zones[insideCorner][3]);
			break;
		case 2:
			// insideCorner and outsideCorner hold the last index of each kind. Only these four
			// combinations shift the view, each on a single axis; other pairs leave it unmoved.
			if(insideCorner == 3 && outsideCorner == 1) {
				offsetY = this.axisOffset(verticalNeighbor[insideCorner], corners[verticalNeighbor[insideCorner]][1], zones[insideCorner][2], zones[insideCorner][3]);
			} else if(insideCorner == 1 && outsideCorner == 3) {
				offsetY = this.axisOffset(verticalNeighbor[insideCorner], corners[verticalNeighbor[insideCorner]][1], zones[insideCorner][2], zones[insideCorner][3]);
			} else if(insideCorner == 2 && outsideCorner == 3) {
				offsetX = this.edgeOffset(outsideCorner, corners[outsideCorner][0], zones[insideCorner][0], zones[insideCorner][1]);
			} else if(insideCorner == 3 && outsideCorner == 2) {
				offsetX = this.edgeOffset(outsideCorner, corners[outsideCorner][0], zones[insideCorner][0], zones[insideCorner][1]);
			}
			break;
		case 3:
			// With three corners inside, the outside corner is corrected on both axes using the
			// zones of its neighbours. Only one axis is then kept: the vertical shift is dropped
			// if it would move the actor's span (y - height to y) out of view, and otherwise the
			// horizontal one is dropped.
			offsetX = this.edgeOffset(outsideCorner, corners[outsideCorner][0], zones[horizontalNeighbor[outsideCorner]][0], zones[horizontalNeighbor[outsideCorner]][1]);
			offsetY = this.axisOffset(outsideCorner, corners[outsideCorner][1], zones[verticalNeighbor[outsideCorner]][2], zones[verticalNeighbor[outsideCorner]][3]);
			if(viewY + offsetY > actor.y - actor.height || viewY + offsetY + viewHeight < actor.y) {
				offsetY = 0;
			} else {
				offsetX = 0;
			}
		}

		viewY += offsetY;
		viewX += offsetX;
		this.offsetY = smooth?smoothScroll(viewY, this.offsetY):viewY;
		this.offsetX = smooth?smoothScroll(viewX, this.offsetX):viewX;
	}

	/**
	 * Corners 0 and 3 lie on the view's left edge and are aligned to zoneMin; corners 1 and 2 lie
	 * on the right edge and are aligned to zoneMax. The result is the signed shift needed.
	 */
	private int edgeOffset(int corner, int pos, int zoneMin, int zoneMax) {
		return corner != 0 && corner != 3?zoneMax - pos:zoneMin - pos;
	}

	/**
	 * Corners 0 and 1 lie on the top edge and are aligned to zoneMin; corners 2 and 3 are aligned
	 * to zoneMax.
	 */
	private int axisOffset(int corner, int pos, int zoneMin, int zoneMax) {
		return corner != 0 && corner != 1?zoneMax - pos:zoneMin - pos;
	}

	/**
	 * Converts each zone of the current map from tile units to pixels and returns the first one
	 * that contains the point, using half-open ranges. Example: with 16 px tiles, map 1's zone
	 * covers x 0 to 895. Returns null when no zone matches.
	 */
	private int[] findZone(int px, int py) {
		int zoneCount = zoneTable[mapId].length / 4;
		int base = 0;

		for(int i = 0; i < zoneCount; ++i) {
			base = i * 4;
			if(px >= zoneTable[mapId][base] * tileWidth && px < zoneTable[mapId][base + 1] * tileWidth && py >= zoneTable[mapId][base + 2] * tileHeight && py < zoneTable[mapId][base + 3] * tileHeight) {
				return new int[]{zoneTable[mapId][base] * tileWidth, zoneTable[mapId][base + 1] * tileWidth, zoneTable[mapId][base + 2] * tileHeight, zoneTable[mapId][base + 3] * tileHeight};
			}
		}

		return null;
	}

	/**
	 * Despite its name, returns true when the column that the sprite's leading edge would reach
	 * holds an empty (0) or hazard (5) tile in its current row or up to three rows below. The
	 * column is clamped to the grid, and the result does not depend on solid tiles.
	 */
	public static final boolean isBlocked(Sprite sprite, int dir) {
		boolean hasGap = false;
		int move = (sprite.speed + sprite.speedOffset) * dir;
		int col = (sprite.x + move + (move > 0?sprite.width:0)) / tileWidth;
		int row = (sprite.y - 1) / tileHeight;
		if(col <= 0) {
			col = 0;
		} else if(col >= tileTypes[0].length) {
			col = tileTypes[0].length - 1;
		}

		// Checks up to three rows below the current one for empty or hazard tiles
		int rowsBelow = tileTypes.length - row - 1 > 3?3:tileTypes.length - row - 1;
		switch(rowsBelow) {
		case 3:
			hasGap |= tileTypes[row + 3][col] == 5 || tileTypes[row + 3][col] == 0;
		case 2:
			hasGap |= tileTypes[row + 2][col] == 5 || tileTypes[row + 2][col] == 0;
		case 1:
			hasGap |= tileTypes[row + 1][col] == 5 || tileTypes[row + 1][col] == 0;
		case 0:
			hasGap |= tileTypes[row][col] == 5 || tileTypes[row][col] == 0;
		default:
			return hasGap;
		}
	}

	/**
	 * Moves the sprite by its speed in moveDir and resolves the tile under its leading edge in its
	 * current row. The hero returns without moving when mode 6 puts the edge at or left of clampX,
	 * or when the edge passes the active switch. clampY is not read.
	 */
	public static final void moveAndCollide(Sprite sprite, int moveDir, int clampX, int clampY) {
		int move = (sprite.speed + sprite.speedOffset) * moveDir;
		int edgeX = sprite.x + move + (move > 0?sprite.width:0);
		int col = edgeX / tileWidth;
		if(sprite instanceof Hero) {
			switch(mode) {
			case 6:
				if(edgeX <= clampX) {
					return;
				}
				break;
			default:
				break;
			}

			if(activeSwitch != null && edgeX > activeSwitch.x + activeSwitch.width) {
				return;
			}
		}

		// Map bounds are checked before the tile lookup, so col is only used once it is known to
		// be inside the grid.
		if(edgeX <= 0) {
			sprite.x = 0;
		} else if(edgeX >= tileTypes[0].length * tileWidth) {
			sprite.x = tileTypes[0].length * tileWidth - sprite.width - 1;
		} else {
			int row = (sprite.y - 1) / tileHeight;
			switch(tileTypes[row][col]) {
			case 1:
				// A solid tile stops the sprite 1 px clear of it. Example: with 16 px tiles,
				// moving right into col 5 with width 12 gives x 80 - 12 - 1 = 67.
				sprite.x = move < 0?(col + 1) * tileWidth + 1:col * tileWidth - sprite.width - 1;
				break;
			case 2:
				// Lifts a sprite that is below the half-tile floor up onto it, then lets the
				// horizontal move through.
				int halfTileY = row * tileHeight + tileHeight / 2;
				if(sprite.y > halfTileY) {
					sprite.y = halfTileY;
				}

				sprite.x = edgeX - (move > 0?sprite.width:0);
				break;
			case 5:
				// onHit fires only when the sprite's y is within 4 px of the bottom of the hazard
				// row.
				if(sprite.y >= (row + 1) * tileHeight - 4) {
					sprite.onHit();
				}

				// Only the hero walks onto a hazard tile; other sprites keep their x.
				if(sprite == MainCanvas.instance.hero) {
					sprite.x = edgeX - (move > 0?sprite.width:0);
				}
				break;
			default:
				sprite.x = edgeX - (move > 0?sprite.width:0);
			}

		}
	}

	/**
	 * Moves the sprite down by up to 4 px per call, testing the tile under its horizontal centre.
	 * It lands on floors, half floors or slopes and sets the dead flag when it is still above the
	 * floor after this step. Tile types outside 0 to 5 lead to the default branch, which continues
	 * without settling.
	 */
	public static final void settle(Sprite sprite) {
		int startY = sprite.y;
		int halfWidth = sprite.width / 2;
		int col = (sprite.x + halfWidth) / tileWidth;
		if(col >= tileTypes[0].length) {
			col = tileTypes[0].length - 1;
		}

		int mapHeight = tileTypes.length * tileHeight;
		int step = 4;
		boolean settled = false;

		while(!settled) {
			int nextY = sprite.y + step;
			// Clamps y before the row is computed so that the row index stays inside tileTypes.
			if(nextY >= mapHeight) {
				sprite.y = mapHeight - 1;
			}

			int row = sprite.y / tileHeight;
			switch(tileTypes[row][col]) {
			case 0:
				break;
			case 1:
				sprite.y = row * tileHeight - 1;
				settled = true;
				sprite.dead = false;
				continue;
			case 2: {
				int floorY = row * tileHeight + tileHeight / 2;
				sprite.y = nextY > floorY?floorY:nextY;
				sprite.dead = nextY < floorY;
				settled = true;
				continue;
			}
			case 3: {
				// The floor height follows the x position within the tile: it rises as x increases
				// for type 3 and falls for type 4. Example: with 16 px tiles, row 3 and centre
				// offset 4, type 3 gives floorY 60 and type 4 gives 52.
				int floorY = tileHeight - (sprite.x + halfWidth) % tileWidth + row * tileHeight;
				sprite.y = nextY > floorY?floorY:nextY;
				sprite.dead = nextY < floorY;
				settled = true;
				continue;
			}
			case 4: {
				int floorY = (sprite.x + halfWidth) % tileWidth + row * tileHeight;
				sprite.y = nextY > floorY?floorY:nextY;
				sprite.dead = nextY < floorY;
				settled = true;
				continue;
			}
			case 5:
				if(sprite.y > (row + 1) * tileHeight - 4) {
					sprite.onHit();
				}
				break;
			default:
				continue;
			}

			// Empty or hazard tile: keep falling
			if(nextY >= mapHeight) {
				sprite.y = mapHeight - 1;
				settled = true;
				sprite.dead = false;
				continue;
			}

			int rowBottom = (row + 1) * tileHeight;
			// When the step would cross into the next row, the sprite stops at the row boundary
			// and the loop repeats with a reduced step, so the next row's tile is tested before
			// going further.
			if(nextY > rowBottom) {
				step -= rowBottom - startY;
				sprite.y = rowBottom;
				continue;
			}

			sprite.y = nextY;
			settled = true;
			sprite.dead = true;
		}
	}

	/**
	 * The three part sprites are created on layer 3 at the origin; ReaderPage receives the real
	 * position and the owning Guardian.
	 */
	public final ReaderPage createBoss(Guardian owner, int x, int y) {
		return new ReaderPage(x, y, 0, this, new Sprite[]{this.createBox(298, 0, 0, 3), this.createBox(308, 0, 0, 3), this.createBox(309, 0, 0, 3)}, owner);
	}

	/**
	 * Maps an object type id to its constructor, and unknown ids return null. Several ids share a
	 * factory and differ only in the kind passed: createSprite for the 47 to 55 ids, 321 and 718,
	 * and createEntity for the 273, 316, 347 to 349 and 742 ids.
	 */
	public final Actor createObject(int type, int x, int y) {
		Object created = null;
		byte[] kinds;
		switch(type) {
		case 47:
			created = this.createSprite(x, y, (short)2);
			break;
		case 50:
			created = this.createSprite(x, y, (short)3);
			break;
		case 52:
			created = this.createSprite(x, y, (short)5);
			break;
		case 53:
			created = this.createSprite(x, y, (short)6);
			break;
		case 54:
			kinds = new byte[]{8, 7};
			// The low bit of a random int chooses kind 8 or 7 with equal odds.
			created = this.createSprite(x, y, kinds[MainCanvas.random.nextInt() & 1]);
			break;
		case 55:
			created = this.createSprite(x, y, (short)9);
			break;
		case 273:
			created = this.createEntity(x, y, (short)2);
			break;
		case 315:
			created = new Guardian(new Sprite[]{this.createBox(317, x, y, 3)}, x, y, this, 3);
			break;
		case 316:
			created = this.createEntity(x, y, (short)3);
			break;
		case 321:
			kinds = new byte[]{1, 3, 5, 9};
			// The remainder lies between -3 and 3, so Math.abs yields a valid index from 0 to 3.
			created = this.createSprite(x, y, kinds[Math.abs(MainCanvas.random.nextInt() % kinds.length)]);
			break;
		case 347:
			created = this.createEntity(x, y, (short)4);
			break;
		case 348:
			created = this.createEntity(x, y, (short)5);
			break;
		case 349:
			created = this.createEntity(x, y, (short)6);
			break;
		case 353:
			created = new Marker(new Sprite[]{this.createBox(726, 0, 0, 3), this.createBox(745, 0, 0, 3), this.createBox(727, 0, 0, 3)}, x, y, this, 3);
			break;
		case 718:
			created = this.createSprite(x, y, (short)1);
			break;
		case 742:
			created = this.createEntity(x, y, (short)4);
		}

		return (Actor)created;
	}

	/**
	 * Every kind shares the same seven part sprites, all on layer 3.
	 */
	private Sprite createSprite(int x, int y, short kind) {
		return new Enemy2(new Sprite[]{this.createBox(712, 0, 0, 3), this.createBox(711, 0, 0, 3), this.createBox(713, 0, 0, 3), this.createBox(715, 0, 0, 3), this.createBox(714, 0, 0, 3), this.createBox(28, 0, 0, 3), this.createBox(740, 0, 0, 3)}, x, y, this, 3, kind);
	}

	private Sprite createEntity(int x, int y, short kind) {
		Sprite first;
		Sprite second;
		// Kinds 5 and 6 use one pair of part sprites and every other kind uses the other.
		if(kind != 5 && kind != 6) {
			first = this.createBox(725, 0, 0, 3);
			second = this.createBox(746, 0, 0, 3);
		} else {
			first = this.createBox(319, 0, 0, 3);
			second = this.createBox(318, 0, 0, 3);
		}

		return new Enemy(new Sprite[]{first, second}, x, y, this, 3, kind);
	}

	/**
	 * The sprite's image comes from index 8 of the resource info for its type.
	 */
	public final Sprite createBox(int type, int x, int y, int layer) {
		return new Sprite(type, MainCanvas.resourceCache.getInfo(type), MainCanvas.resourceCache.getImage(MainCanvas.resourceCache.getInfo(type)[8]), x, y, this, layer);
	}

	/**
	 * Out-of-map positions are never walkable, and x must be strictly greater than 0. Solid and
	 * slope tiles block, a half tile is walkable only in its upper half, and all other types are
	 * walkable.
	 */
	public final boolean isWalkable(Sprite sprite) {
		if(sprite.x > 0 && sprite.x < tileTypes[0].length * tileWidth) {
			if(sprite.y >= 0 && sprite.y < tileTypes.length * tileHeight) {
				boolean walkable = true;
				switch(tileTypes[sprite.y / tileHeight][sprite.x / tileWidth]) {
				case 1:
				case 3:
				case 4:
					walkable = false;
					break;
				case 2:
					walkable = sprite.y % tileHeight < tileHeight / 2;
				}

				return walkable;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Right-aligns the number at x, with its bottom at y. Negative values draw only the minus
	 * sign. Each digit is drawn by clipping to its glyph and shifting the strip image so that the
	 * glyph lands in the clip. Example: 47 draws the 7 glyph (offset 47, width 7) ending at x,
	 * then the 4 glyph (offset 26) ending 7 px further left. Only values up to 99 stay within the
	 * glyph table.
	 */
	private void drawNumber(Graphics g, int value, int x, int y) {
		if(value < 0) {
			int width = this.minusSign.getWidth();
			int height = this.minusSign.getHeight();
			g.setClip(x - width, y - height, width, height);
			g.drawImage(this.minusSign, x - width, y, 36);
		} else {
			// Pairs of {offset, width} for digits 0-9 in the digit strip
			short[] glyphs = new short[]{0, 7, 7, 5, 12, 7, 19, 7, 26, 7, 33, 7, 40, 7, 47, 7, 54, 7, 61, 7};
			int height = this.digitFont.getHeight();
			int tens = value / 10;
			int ones = value % 10;
			int glyphWidth = glyphs[ones * 2 + 1];
			g.setClip(x - glyphWidth, y - height, glyphWidth, height);
			g.drawImage(this.digitFont, x - glyphWidth - glyphs[ones * 2], y, 36);
			if(tens > 0) {
				x -= glyphWidth;
				glyphWidth = glyphs[tens * 2 + 1];
				g.setClip(x - glyphWidth, y - height, glyphWidth, height);
				g.drawImage(this.digitFont, x - glyphWidth - glyphs[tens * 2], y, 36);
			}

		}
	}

	/**
	 * Drops the static tile grids and HUD references after the base cleanup, and sends sound
	 * command 3 to the same five ids that enter started.
	 */
	public void dispose() {
		super.dispose();
		tileTypes = null;
		tileImageIds = null;
		this.digitFont = null;
		this.minusSign = null;
		this.hudTop = null;
		this.hudFace = null;
		this.hudBar = null;
		this.hudBarAlt = null;
		this.hudBarWarn = null;
		this.hudBarCrit = null;
		MainCanvas.controlSound((short)3, 1008);
		MainCanvas.controlSound((short)3, 1004);
		MainCanvas.controlSound((short)3, 1002);
		MainCanvas.controlSound((short)3, 1009);
		MainCanvas.controlSound((short)3, 1003);
	}

	public void handleEvent(short event, Object data) {
		switch(event) {
		case 12:
			this.quit = true;
			break;
		case 13:
			// Each layer-0 sprite of type 321 gets a new object created at its position by
			// createObject.
			for(int i = this.layers[0].size() - 1; i >= 0; --i) {
				Sprite sprite = (Sprite)this.layers[0].elementAt(i);
				if(sprite.type == 321) {
					this.addSprite(this.createObject(321, sprite.x, sprite.y));
				}
			}
			break;
		case 14:
			int[] types = new int[]{311, 313, 312};
			int[] targetXs = new int[]{tileWidth * 2, tileWidth * 4, tileWidth * 5};
			int[] targetYs = new int[]{tileHeight, tileHeight, tileHeight * 2 / 3};

			// Three sprites drop from y -16 to their targets, with delays of 0, 30 and 60; the
			// hero gets action 8 after 350.
			for(int i = 0; i < types.length; ++i) {
				Sprite sprite = this.createBox(types[i], targetXs[i], -16, 4);
				this.addAction(new SpriteAction(sprite, 34, new int[]{targetXs[i], targetYs[i]}, i * 30));
				this.addSprite(sprite);
			}

			this.addAction(new SpriteAction(MainCanvas.instance.hero, 8, (short)12, 350));
			break;
		case 15:
		default:
			super.handleEvent(event, data);
			break;
		case 16:
			activeSwitch = (SwitchSprite)data;
			break;
		case 17:
			activeSwitch = null;
			// Clearing the switch releases the camera and movement caps, and queues action 35 with
			// argument 100 on the HUD panel.
			this.addAction(new SpriteAction(this.hudPanel, 35, new int[]{100}, 0));
		}

	}

	/**
	 * Moves the sprite from the list of the layer it currently reports to the end of the target
	 * layer's list.
	 */
	public final void moveBetweenLists(Sprite sprite, int layer) {
		this.layers[sprite.layer].removeElement(sprite);
		this.layers[layer].addElement(sprite);
	}
}
