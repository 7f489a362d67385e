/*
 * Runs a boss that drifts toward the map's horizontal centre near its top. It either spawns three
 * minions or attacks from one of two side positions, and it has a shield that hurts the hero on
 * contact. Each tick, updateActions either starts the death sequence or, unless idle, steps
 * chooseNextState and checks whether layer 3 has room for minions. Timed SpriteActions carry out
 * the attacks and spawns. On death the boss zeroes every layer-3 actor, scatters sixteen bursts
 * over itself and queues action 33.
 */
package dungeon;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.MainCanvas;
import app.Sprite;
import app.SpriteAction;

/**
 * The boss, from three parts: the body parts[0] on top and under it the lower strip, parts[1]
 * idle or parts[2] attacking, both centred. y is the top edge of the body. Only the strip row is
 * used for collision.
 */
public class ReaderPage extends Actor {
	/**
	 * Indexed by state; each row lists the possible next states. Rows 2 and 5 are empty, so those
	 * states must never reach the default branch of chooseNextState.
	 */
	private static final short[][] actionTable = new short[][] { { 3 }, { 3 }, {}, { 3 }, { 4 }, {},
			{ 6, 3 }, { 4 } };
	/**
	 * The two attack positions {x, y}. Static, so it is shared by every ReaderPage and rewritten
	 * by each constructor; y stays 0.
	 */
	public static final int[][] offsets = new int[2][2];
	public Guardian owner;
	/**
	 * While set the strip shows parts[2] and the boss stops drifting.
	 */
	public boolean attacking = false;
	/**
	 * While set the shield is drawn and hurts the hero.
	 */
	public boolean shieldUp = false;
	private boolean minionsReady = true;
	private int targetX;
	private Sprite shield;

	public ReaderPage(int ax, int ay, int aLayer, MapScreen stage, Sprite[] aParts, Guardian aOwner) {
		super(aParts, ax, ay, stage, aLayer);
		owner = aOwner;
		// The box is as wide as the widest part and as tall as the body plus the taller strip.
		width = Math.max(parts[0].width, Math.max(parts[1].width, parts[2].width));
		height = parts[0].height + Math.max(parts[1].height, parts[2].height);
		idle = true;
		stateTable = actionTable;
		// Row 0 holds only 3, so the boss starts in state 3.
		state = stateTable[0][0];
		// Health starts at 150, and startFrame is the cap that adjustHealth clamps to.
		startFrame = frameCount = 150;
		// Centres the boss across the map.
		targetX = MapScreen.tileTypes[0].length * MapScreen.tileWidth / 2 - width / 2;
		// At the left spot a quarter of the boss's width sticks out past the left map edge, and at
		// the right spot, mapWidth - width/4*3, a quarter sticks out past the right edge.
		offsets[0][0] = -width / 4;
		offsets[1][0] = MapScreen.tileTypes[0].length * MapScreen.tileWidth - width / 4 * 3;
		// The shield rests half a tile above the bottom of the map.
		shield = stage.createBox(310, 0, 0, 4);
		shield.y = MapScreen.tileTypes.length * MapScreen.tileHeight - MapScreen.tileHeight / 2;
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (!skipPaint) {
			// The shield is drawn first, so the boss covers it.
			if (shieldUp) {
				// The shield is centred under the boss each paint, and its y stays fixed.
				shield.x = x + (width - shield.width) / 2;
				shield.paint(g, offsetX, offsetY);
			}

			// Adding the part height turns a part's y offset into its bottom edge.
			parts[0].x = x + (width - parts[0].width) / 2;
			parts[0].y = y + parts[0].height;
			parts[0].paint(g, offsetX, offsetY);
			// Both strips share the row under the body, and only one is drawn.
			Sprite strip = attacking ? parts[2] : parts[1];
			strip.x = x + (width - strip.width) / 2;
			// The strip's bottom edge sits its own height below the body's bottom.
			strip.y = y + parts[0].height + strip.height;
			strip.paint(g, offsetX, offsetY);
		}

		// A hit sets skipPaint for a single paint, which gives a one-frame blink.
		skipPaint = false;
	}

	public void updateActions() {
		// Phase 3 stops the death sequence from starting again on later ticks.
		if (frameCount <= 0 && phase != 3) {
			onHit();
		} else {
			if (!idle) {
				chooseNextState();
				// Spawning is allowed only while layer 3 holds exactly one sprite.
				minionsReady = manager.layers[3].size() == 1;
			}

			if (shieldUp && MainCanvas.instance.hero != null
					&& MainCanvas.instance.hero.overlaps(shield)) {
				// Each tick the hero touches the raised shield costs 1 health.
				MainCanvas.instance.hero.accepts(1);
			}
		}

		super.updateActions();
	}

	private void chooseNextState() {
		if (!attacking) {
			// The shift binds after the subtraction, so each tick closes an eighth of the gap to
			// y -height / 2 and to the map centre.
			y += -height / 2 - y >> 3;
			x += targetX - x >> 3;
		}

		switch (state) {
		case 4:
			break;
		case 7:
			// If minions cannot spawn, attack action 27 runs instead, toward offsets[0] or [1].
			if (!spawnMinions()) {
				attacking = true;
				// nextInt() & 1 is 0 or 1 and picks the left or right attack spot.
				manager.addAction(new SpriteAction(this, 27, new int[] {
					Math.abs(MainCanvas.random.nextInt() & 1)
				}, 0));
			}

			// State 4 has no branch here; SpriteAction 28 or 30 sets 3 again.
			state = 4;
			break;
		case 3:
			// Moves to state 7 only on a tick whose clock reading is an exact multiple of 256 ms.
			if ((System.currentTimeMillis() & 255) == 0) {
				state = 7;
			}

			break;
		default:
			if (stateTable[state].length > 1) {
				state = stateTable[state][Math.abs(MainCanvas.random.nextInt() % stateTable[state].length)];
			} else {
				state = stateTable[state][0];
			}
		}
	}

	/**
	 * Returns false without spawning unless minionsReady. Three planes of kind 6 (349) appear at
	 * the boss centre and are released 30 ticks apart; the boss's own action 30 follows after all
	 * three (90 ticks).
	 */
	private boolean spawnMinions() {
		if (!minionsReady) {
			return false;
		}

		for (int i = 0; i < 3; i++) {
			// Each minion is created at x 0 and is moved to the boss's centre only after it is
			// added, once its own width is known.
			Actor minion = ((MapScreen) manager).createObject(349, 0, y + height);
			manager.addSprite(minion);
			minion.x = x + width / 2 - minion.width / 2;
			// Action 31 gets the boss's bottom plus the minion's height as its target y.
			manager.addAction(new SpriteAction(minion, 31, new int[] {
				y + height + minion.height
			}, i * 30));
			// Kept idle and inactive until its queued action takes it over.
			minion.idle = true;
			minion.active = false;
		}

		// 90 ticks is the last minion's 60-tick delay plus 30.
		manager.addAction(new SpriteAction(this, 30, 3 * 30));
		return true;
	}

	public boolean overlaps(Sprite aS) {
		// Only the strip row can be hit. Here the row's y offset (the body height) is taken as the
		// bottom edge, and the box extends upward by the strip's height.
		Sprite strip = attacking ? parts[2] : parts[1];
		int left = x + (width - strip.width) / 2;
		int bottom = y + parts[0].height;
		// Example with body height 40 and strip height 20: aS is hit when its y lies strictly
		// between y + 20 and y + 40 + aS.height and the x spans overlap.
		return (aS.x + aS.width > left) && (aS.x < left + strip.width)
				&& (aS.y > bottom - strip.height) && (aS.y - aS.height < bottom);
	}

	public void onHit() {
		phase = 3;
		idle = true;
		shieldUp = false;
		attacking = false;
		flushActions();
		// Zeroing health in layer 3 makes each actor there that is not already dead run onHit on
		// its next tick.
		Vector v = manager.layers[3];

		for (int i = 0; i < v.size(); i++) {
			((Sprite) v.elementAt(i)).frameCount = 0;
		}

		// Sixteen bursts at random points within the boss, started 3 frame lengths apart.
		for (int i = 0; i < 16; i++) {
			int burstX = Math.abs(MainCanvas.random.nextInt()) % width;
			int burstY = Math.abs(MainCanvas.random.nextInt()) % height;
			Sprite burst = ((MapScreen) manager).createBox(717, 0, 0, 0);
			burst.active = false;
			burst.frames = new short[] { 0, 1, 2, 3, 4, 5, 6, 7 };
			manager.addSprite(burst);
			// Burst i starts after 3i frame lengths, and action 5 comes once its eight frames have
			// played, (8 + 3i) frame lengths in all; for i = 2 that is 14.
			manager.addAction(new SpriteAction(burst, 5, (burst.frames.length + i * 3) * burst.frameTicks));
			manager.addAction(new SpriteAction(burst, 8, i * 3 * burst.frameTicks));
			// Action 32 gets the burst's offset inside the boss, with the boss linked to it.
			SpriteAction follow = new SpriteAction(burst, 32, new int[] { burstX, burstY }, 0);
			follow.linked = this;
			manager.addAction(follow);
		}

		MainCanvas.playSound(1004, false, 50);
		// Action 33 runs 10 ticks later, with the map width in pixels and a point 30 below the
		// boss.
		manager.addAction(new SpriteAction(this, 33, new int[] {
			MapScreen.tileTypes[0].length * MapScreen.tileWidth, y + 30
		}, 10));
	}
}
