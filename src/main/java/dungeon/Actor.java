/*
 * Gives a multi-part actor its per-tick behaviour: health lives in frameCount and adjustHealth
 * clamps it, drawFlash draws the hit sparks, MapScreen.moveAndCollide moves it while walking, and
 * it ticks its weapons' cooldowns. updateActions runs in a fixed order. It calls onHit once health
 * is 0 and onSpawn unless idle. It then takes the walking step and ticks both cooldowns, and it
 * calls the base Sprite update last. Subclasses fill parts, stateTable and the health numbers.
 * They drive animation through playFrames, whose wrap events come back to their onEvent.
 */
package dungeon;

import javax.microedition.lcdui.Graphics;

import app.Sprite;
import app.SpriteManager;

/**
 * Base for actors built from several sprites, of which parts[partIndex] is drawn. frameCount
 * serves as health and startFrame as its cap.
 */
public class Actor extends Sprite {
	/**
	 * Pairs of x,y offsets. drawFlash reads rows flashIndex to flashIndex+2 together. Rows 0 to 2 hold 22
	 * values and rows 3 to 5 hold 18, so flashIndex must be 0 or 3 to keep every read in bounds.
	 */
	private static final short[][] FLASH_OFFSETS = new short[][] {
		{ 0, 0, 3, -3, 4, -5, 7, -6, 9, -5, 12, -4, 13, -2, 14, 1, 15, 3, 16, 5, 17, 8 },
		{ -1, -1, 0, -2, 1, -4, 2, -5, 3, -6, 4, -7, 6, -7, 8, -8, 9, -7, 10, -7, 12, -7 },
		{ 0, -1, 3, -3, 4, -5, 7, -6, 9, -6, 12, -4, 13, -2, 14, 1, 15, 2, 16, 5, 17, 8 },
		{ 3, 0, -2, -4, -5, -6, -9, -11, -12, -16, -16, -20, -18, -23, -20, -25, -30, 8 },
		{ 2, 2, -5, 4, -10, 3, -12, 4, -16, 4, -20, 5, -23, 6, -27, 7, -30, 8 },
		{ 0, 0, 6, -2, 12, -4, 16, -6, 24, -9, 30, -10, 35, -11, -27, 7, -30, 8 }
	};

	/**
	 * Rise per step of a jump, handed to SpriteAction mode 1 (DRIFT_UP).
	 */
	protected static final int[] JUMP_OFFSETS = new int[] { 12, 11, 10, 10, 9, 8, 8, 7, 6, 6, 5, 4,
			4, 4, 4, 4, 3, 2, 2, 1, 0, 0, -1, -2, -2, -3 };

	/**
	 * The sprites this actor can show; paint draws only parts[partIndex] and then copies that
	 * part's size.
	 */
	protected Sprite[] parts;
	protected int partIndex = 0;
	/**
	 * 3 is dead: updateActions then stops calling onHit.
	 */
	public int phase = 0;
	/**
	 * Current AI state, used by subclasses as a row index into stateTable.
	 */
	public short state;
	/**
	 * Indexed by state; each row lists the possible next states.
	 */
	protected short[][] stateTable;
	/**
	 * Bit flags; setFlags keeps bits 1 and 2 apart, and clearFlags also removes its bits from
	 * keyMask.
	 */
	public int flags = 0;
	public int timer = 0;
	/**
	 * While set, onSpawn (the hero's input, an enemy's AI) is not called.
	 */
	public boolean idle = false;
	/**
	 * While set, the actor walks: moveAndCollide moves it by (speed + speedOffset) in its facing every
	 * tick.
	 */
	public boolean walking = false;
	public boolean paused = false, grounded = false;
	/**
	 * While checkBlocked is set, blocked tells every walking tick whether a gap lies ahead.
	 */
	public boolean checkBlocked = false, blocked = false;
	public Weapon primaryWeapon;
	public Weapon secondaryWeapon;
	protected int range;
	public short mood = 0;
	/**
	 * Counts walking ticks spent without horizontal movement; refilled to 5 while not walking.
	 */
	protected int decisionTimer = 5;
	protected boolean flashing = false;
	protected int flashColor;
	protected int flashIndex;
	/**
	 * Keys hidden from heldKeys until they are released.
	 */
	protected int keyMask;
	public int score = 0;
	/**
	 * Direction of the hero's secondary weapon shots: 2 right, 6 left.
	 */
	public int speed2 = 2;
	/**
	 * x before the last walking step. It starts at -1, so the first walking tick counts as stalled
	 * only if x is -1.
	 */
	private int lastX = -1;
	/**
	 * Even index into the flash rows; adjustHealth puts it back to 0 on every loss.
	 */
	private int flashFrame = 0;

	public Actor(Sprite[] aParts, int ax, int ay, SpriteManager aManager, int aLayer) {
		super(ax, ay, aManager, aLayer);
		parts = aParts;
	}

	/**
	 * Plays seq on the part aS; when it wraps, the part calls onEvent(aID) on this actor. An empty
	 * seq throws here, because frame 0 is read at once.
	 */
	protected final void playFrames(Sprite aS, short[] seq, int aID) {
		aS.frames = seq;
		aS.frameIndex = 0;
		aS.tickCounter = 0;
		aS.wrapEvent = aID;
		aS.chained = this;
		// Shows the first frame at once instead of waiting for the first tick.
		aS.frame = aS.frames[0];
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (!skipPaint) {
			// The active part takes this position and facing. Afterwards this actor takes the
			// part's size, so width and height follow the last drawn part.
			parts[partIndex].x = x;
			parts[partIndex].y = y;
			parts[partIndex].facing = facing;
			parts[partIndex].paint(g, offsetX, offsetY);
			width = parts[partIndex].width;
			height = parts[partIndex].height;
		}

		// skipPaint hides one paint only; it is cleared even when the paint was skipped.
		skipPaint = false;
	}

	/**
	 * Only the length of row flashIndex decides when the flash ends, so rows flashIndex+1 and
	 * flashIndex+2 must hold at least as many values.
	 */
	protected void drawFlash(Graphics g, int offsetX, int offsetY) {
		// Resets the clip to the whole 176 x 220 screen before drawing.
		g.setClip(0, 0, 176, 220);
		g.setColor(flashColor);

		for (int i = 0; i < 3; i++) {
			// Each pair is a 3 x 2 spark around the centre, with y as the bottom edge.
			g.fillRect(FLASH_OFFSETS[flashIndex + i][flashFrame] + x + width / 2 - offsetX,
					FLASH_OFFSETS[flashIndex + i][flashFrame + 1] + y - height / 2 - offsetY, 3, 2);
		}

		// A 22-value row lasts 11 calls and an 18-value row lasts 9.
		flashFrame += 2;

		if (flashFrame >= FLASH_OFFSETS[flashIndex].length) {
			flashing = false;
		}
	}

	public void updateActions() {
		// Runs every tick while health is 0, so onHit must set phase 3.
		if (frameCount <= 0 && phase != 3) {
			onHit();
		}

		if (!idle) {
			onSpawn();
		}

		if (walking) {
			// Each walking tick without a change in x lowers decisionTimer; it keeps falling below
			// 0 while the actor stays stuck.
			if (lastX == x) {
				decisionTimer--;
			}

			if (checkBlocked) {
				// Computed before this tick's move, for the facing the actor is about to walk in.
				blocked = MapScreen.isBlocked(this, facing);
			}

			// Stored before the move, so the next tick can tell whether this move changed x.
			lastX = x;
			MapScreen.moveAndCollide(this, facing, manager.offsetX, manager.offsetY);
		} else {
			decisionTimer = 5;
		}

		if (primaryWeapon != null) {
			primaryWeapon.tickCooldown();
		}

		if (secondaryWeapon != null) {
			secondaryWeapon.tickCooldown();
		}

		// The base update runs last, after movement and cooldowns.
		super.updateActions();
	}

	public void onSpawn() {
	}

	/**
	 * Flags 1 and 2 exclude each other: setting one clears the other.
	 */
	public final void setFlags(int n) {
		// Only n of exactly 1 or 2 clears the other bit; setFlags(3) sets both. Example: with
		// flags 1, setFlags(2) gives 2, then setFlags(4) gives 6.
		if (n == 1) {
			flags &= ~2;
		} else if (n == 2) {
			flags &= ~1;
		}

		flags |= n;
	}

	public final void clearFlags(int n) {
		// Clears the bits in both flags and keyMask, so a released key is no longer hidden.
		flags &= ~n;
		keyMask &= ~n;
	}

	/**
	 * Returns false and takes no damage once health is 0; otherwise subtracts aHitpoints.
	 */
	public boolean accepts(int aHitpoints) {
		if (frameCount <= 0) {
			return false;
		}

		adjustHealth(-aHitpoints);
		return true;
	}

	public boolean canInteract(Object aSpear) {
		// A shot deals its damage. Anything else is accepted without damage.
		return aSpear instanceof dungeon.Sprite ? accepts(((dungeon.Sprite) aSpear).damage) : true;
	}

	public void onDeath() {
	}

	/**
	 * Clamps health to 0..startFrame. Any loss also hides the next paint and restarts the flash.
	 */
	protected final void adjustHealth(int n) {
		// Only a loss flashes; healing and n of 0 leave the flash alone.
		if (n < 0) {
			skipPaint = true;
			flashing = true;
			flashFrame = 0;
		}

		// Example with cap 100 and health 20: adjustHealth(-30) gives 0, and adjustHealth(90)
		// gives 100.
		int health = frameCount + n;

		if (health > startFrame) {
			frameCount = startFrame;
		} else if (health <= 0) {
			frameCount = 0;
		} else {
			frameCount = health;
		}
	}

	/**
	 * Called by a weapon of this actor that has run out of ammo.
	 */
	public void onHit(Weapon aWeapon) {
	}
}
