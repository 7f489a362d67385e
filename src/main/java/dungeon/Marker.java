/*
 * Drives an enemy through a small state machine. chaseTarget picks the next state from the hero's
 * distance and stateTable. The frame sequences started through playFrames report back to onEvent,
 * which either chains the next sequence or re-runs initState and so the AI. A lunge alternates
 * direction through facingRight, and a shot state fires the primary weapon. onHit switches to the
 * death part and queues the later actions that end it.
 */
package dungeon;

import app.MainCanvas;
import app.Sprite;
import app.SpriteAction;

/**
 * Melee walker that lunges when within 48 px and sometimes shoots.
 */
public class Marker extends Actor {
	/**
	 * Per-step rises of the lunge, handed to action 1 with a 2-tick delay.
	 */
	private static final int[] LUNGE_OFFSETS = new int[] { 18, 16, 16, 14, 14, 12, 10, 8, 8, 6, 6,
			4, 4, 2, 2, 0, 0, -2, -4, -6, -6, -8, -8, -10 };
	/**
	 * Row i is the frame sequence played with event id i.
	 */
	private static final short[][] SEQUENCES = new short[][] {
		{ 0, 0, 0, 0, 0, 0 },
		{ 4, 4, 4, 4, 4, 4 },
		{ 0, 1, 0 },
		{ 0, 0, 0, 0, 0 },
		{ 2, 2, 2, 2, 2, 2, 2, 2 },
		{ 1, 1, 1 },
		{ 4 },
		{ 4, 3, 4 },
		{ 1, 1, 1, 1, 1 },
		{ 2, 2, 2, 2, 2, 2, 2, 2 },
		{ 0, 0, 0 },
		{ 0 },
		{ 0, 0, 0 },
		{ 0, 0, 0 }
	};
	/**
	 * Indexed by state. Row 3 picks 7 (shoot) 3 times in 7. Row 2 is empty, but state 2 has its
	 * own branch in chaseTarget and never indexes it.
	 */
	private static final short[][] actionTable = new short[][] { { 3 }, { 3 }, {},
			{ 7, 7, 7, 3, 3, 3, 3 }, { 6 }, { 6 }, { 6 }, { 6 } };
	private boolean facingRight = true;

	public Marker(Sprite[] aParts, int ax, int ay, MapScreen stage, int aLayer) {
		super(aParts, ax, ay, stage, aLayer);
		// Health starts at 100, and that is also the cap.
		startFrame = frameCount = 100;
		stateTable = actionTable;
		// The farthest horizontal distance at which chaseTarget keeps the marker active.
		range = 176;
		primaryWeapon = new Weapon((short) 8, (short) -1, stage, 739, this);
		manager.addAction(new SpriteAction(this, 3, 0));
		initState();
	}

	protected void initState() {
		partIndex = 0;

		if (facingRight) {
			playFrames(parts[partIndex], SEQUENCES[0], 0);
		} else {
			playFrames(parts[partIndex], SEQUENCES[1], 1);
		}

		// Every decision cycle clears timer and walking, so the walking a lunge started ends here
		// as well.
		timer = 0;
		walking = false;

		// chaseTarget reads the hero's position, so it is skipped when there is no hero or the
		// marker is dead.
		if (phase != 3 && MainCanvas.instance.hero != null) {
			chaseTarget();
		}
	}

	public final void onEvent(int aID) {
		// There are two chains. A right lunge runs ids 2, 3, 4, 5, 6 and a left lunge runs 7, 8,
		// 9, 10, 11; each id plays the sequence of the next id, and the last two links stop
		// walking. Id 12 leads to 13 during death. Ids 0 and 1 come from initState and fall to
		// default, so each idle cycle calls chaseTarget again.
		switch (aID) {
		case 2:
			partIndex = 1;
			playFrames(parts[partIndex], SEQUENCES[3], 3);
			break;
		case 3:
			partIndex = 0;
			playFrames(parts[partIndex], SEQUENCES[4], 4);
			break;
		case 4:
			partIndex = 1;
			playFrames(parts[partIndex], SEQUENCES[5], 5);
			walking = false;
			break;
		case 5:
			partIndex = 0;
			playFrames(parts[partIndex], SEQUENCES[6], 6);
			walking = false;
			break;
		case 6:
		case 11:
			// Both ids end a lunge and return the marker to its normal state, re-running the AI.
			state = 3;
			initState();
			break;
		case 7:
			partIndex = 1;
			playFrames(parts[partIndex], SEQUENCES[8], 8);
			break;
		case 8:
			partIndex = 0;
			playFrames(parts[partIndex], SEQUENCES[9], 9);
			break;
		case 9:
			partIndex = 1;
			playFrames(parts[partIndex], SEQUENCES[10], 10);
			walking = false;
			break;
		case 10:
			partIndex = 0;
			playFrames(parts[partIndex], SEQUENCES[11], 11);
			walking = false;
			break;
		case 12:
			partIndex = 2;
			playFrames(parts[partIndex], SEQUENCES[13], 13);
			break;
		default:
			initState();
		}
	}

	private void chaseTarget() {
		// Flags are cleared before every decision.
		flags = 0;
		// Horizontal and vertical distance to the hero. Beyond range across or 104 px up or
		// down, the marker goes idle.
		int dx = Math.abs(x - MainCanvas.instance.hero.x);
		int dy = Math.abs(y - MainCanvas.instance.hero.y);

		if (dx > range || dy > 104) {
			state = 0;
			return;
		}

		switch (state) {
		case 0:
			// Here dx is at most range, so only exactly range stays in state 0.
			if (dx < range) {
				state = 1;
			}

			break;
		case 1:
			setFlags(0);
			state = 3;
			break;
		case 2:
			// Lunge with a step (speed) of 3 or -3. facingRight flips afterwards, so successive
			// lunges alternate direction.
			setFlags(4);
			manager.addAction(new SpriteAction(this, 1, LUNGE_OFFSETS, 2));
			partIndex = 0;

			if (facingRight) {
				playFrames(parts[partIndex], SEQUENCES[2], 2);
				speed = 3;
			} else {
				playFrames(parts[partIndex], SEQUENCES[7], 7);
				speed = -3;
			}

			walking = true;
			facingRight = !facingRight;
			state = 6;
			break;
		case 3:
			// Within 48 px the marker always lunges rather than choosing at random.
			if (dx < 48) {
				state = 2;
				break;
			}

			if (stateTable[state].length > 1) {
				// Example with row 3, which has 7 entries: nextInt() % 7 lies in -6..6 and abs
				// gives 0..6, so indices 0 to 2 pick 7.
				state = stateTable[state][Math.abs(MainCanvas.random.nextInt() % stateTable[state].length)];
			} else {
				state = stateTable[state][0];
			}

			break;
		case 7:
			// The state returns to 3 before firing, so the next cycle decides afresh.
			state = 3;
			// Shots leave 5 px inside the leading edge and 20 px above y.
			primaryWeapon.fire(x + (facingRight ? 5 : width - 5), y - 20, facingRight ? 6 : 2, 1);
			break;
		}
	}

	/**
	 * Death plays sequence 12, then action 0 with 2 after 20 ticks and action 5 after 80.
	 */
	public void onHit() {
		// Phase 3 stops Actor.updateActions from calling this again, and idle stops the AI.
		phase = 3;
		idle = true;
		partIndex = 2;
		walking = false;
		playFrames(parts[partIndex], SEQUENCES[12], 12);
		manager.addAction(new SpriteAction(this, 0, new int[] { 2 }, 20));
		manager.addAction(new SpriteAction(this, 5, 80));
	}
}
