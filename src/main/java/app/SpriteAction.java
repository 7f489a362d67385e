/*
 * Runs one timed behaviour on a sprite, chosen by mode from the constant list and fed by the args
 * array. The manager steps each action once per flush through Sprite.updateActions; step waits out
 * an initial delay, then runs its mode's body on every later call. A body ends itself with
 * finishAction, which raises the optional chain event and queues the action's removal. Some bodies
 * also queue follow-up actions, forming sequences such as SLIDE_RIGHT, DROP_AND_MOVE, SLIDE_UP.
 * Many modes cast the sprite to a dungeon type, so the mode must match the sprite's class.
 */
package app;

import dungeon.Enemy2;
import dungeon.Guardian;
import dungeon.MapScreen;

import java.util.Enumeration;
import java.util.Vector;

public class SpriteAction {
	protected Sprite s;
	public Sprite linked;
	private int mode;
	/**
	 * The delay left before the body first runs.
	 */
	private int stateLeft;
	private int counter = 0;
	private int[] args;
	/**
	 * The event raised by finishAction, or -1 for none.
	 */
	private short chain;
	
    public static final int TOGGLE_VISIBILITY = 0,
    		DRIFT_UP = 1,
    		SEND_EVENT = 2,
    		SETTLE = 3,
    		MOVE_AND_HIT = 4,
    		REMOVE = 5,
    		CLOUD_LOOP = 6,
    		RECORD_ORIGIN = 7,
    		RESTORE = 8,
    		CLEAR_LINK = 9,
    		FLY_ARC = 10,
    		SET_FLAGS = 11,
    		PICKUP = 12,
    		LASER = 13,
    		EXPLODE_ON_LANDING = 14,
    		FALL_THEN_DIE = 15,
    		CULL_IF_OFFSCREEN = 16,
    		WATCH_FOR_HERO = 17,
    		WOBBLE = 18,
    		EXPLODE_WHEN_STOPPED = 19,
    		DEATH_LEAP = 20,
    		SYNC_HITBOX = 21,
    		EASE_TO_X = 22,
    		JITTER = 23,
    		SLIDE_RIGHT = 24,
    		DROP_AND_MOVE = 25,
    		SLIDE_UP = 26,
    		EASE_TO_CORNER = 27,
    		SHIELDED_STEP_TO_CORNER = 28,
    		STEP_TO_CORNER = 29,
    		END_ATTACK = 30,
    		DESCEND = 31,
    		FOLLOW_LINKED = 32,
    		FALL_AWAY = 33,
    		MOVE_TO = 34,
    		BLINK = 35,
    		POP_OUT = 36;
	
	/**
	 * Sums to zero over 16 entries, moving y by 3 and back, so the sprite returns to its start at
	 * the end of each cycle.
	 */
	private static final short[] WOBBLE_TABLE = new short[]{
		0, 0, 1, 0, 1, 0, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0
	};
	
	protected static final short[] LEAP_RISE = {5, 5, 6, 6, 7, 8, 7, 6, 6, 5, 5, 4};
	protected static final short[] LEAP_DRIFT = {1, 1, 1, 2, 2, 3, 3, 2, 2, 2, 1, 1};
	
	/**
	 * Adds up to 32 pixels over eight steps.
	 */
	private static final short[] POP_OUT_RISE = {8, 6, 4, 4, 4, 4, 2, 0};

	public SpriteAction(Sprite aS, int modeCode, int frames) {
		this(aS, modeCode, null, (short)(-1), frames);
	}
	
	public SpriteAction(Sprite aS, int modeCode, short listenCode, int frames) {
		this(aS, modeCode, null, listenCode, frames);
	}
	
	public SpriteAction(Sprite aS, int modeCode, int[] aD, int frames) {
		this(aS, modeCode, aD, (short)(-1), frames);
	}
	
	public SpriteAction(Sprite aS, int modeCode, int[] aD, short listenCode, int frames) {
		s = aS;
		mode = modeCode;
		stateLeft = frames;
		args = aD;
		chain = listenCode;
	}

	public final void step() {
		// With frames 10 the first nine calls return and the tenth runs the body; frames 0 or 1
		// runs it at once. stateLeft keeps falling afterwards, so the body runs on every later
		// call.
		if (--stateLeft > 0) {
			return;
		}

		switch (mode) {
		case TOGGLE_VISIBILITY:
			// Never ends; flips active every args[0] body runs.
			if (++counter >= args[0]) {
				counter = 0;
				s.active = !s.active;
			}
			break;
		case DRIFT_UP:
			// args lists the rise for each body run; the action ends after args.length runs.
			s.y -= args[counter];
			if (++counter >= args.length) {
				finishAction();
			}
			break;
		case SEND_EVENT:
			if (++counter >= args[0]) {
				counter = 0;
				// The event goes straight to the manager's listener, not through handleEvent.
				s.manager.listener.handleEvent((short)7, s);
			}
			break;
		case SETTLE:
			MapScreen.settle(s);
			break;
		case MOVE_AND_HIT:
			// While the sprite is inactive, the lifetime count against args[2] does not advance.
			if (!s.active) {
				return;
			}

			if (++counter >= args[2]) {
				s.manager.removeSprite(s);
				return;
			}

			s.x += args[0];
			s.y += args[1];

			// The sprite is removed as soon as it moves onto a spot that is not walkable.
			if (!((MapScreen)s.manager).isWalkable(s)) {
				s.manager.removeSprite(s);
				return;
			}

			Enumeration e = ((dungeon.Sprite)s).targets.elements();

			Sprite t;

			while (e.hasMoreElements()) {
				t = (Sprite)e.nextElement();

				// The owner's owner is never hit. A non-piercing sprite is removed at the first
				// overlapping target whose canInteract is true, while a piercing one calls
				// canInteract on every overlapping target.
				if (t != ((dungeon.Sprite)s).owner.owner) {
					if (!t.overlaps(s)) {
						continue;
					}

					if (t.canInteract((Object)s)) {
						if (!((dungeon.Sprite)s).piercing) {
							s.manager.removeSprite(s);
							return;
						} else {
							continue;
						}
					}
				}
			}

			break;
		case REMOVE:
			finishAction();
			s.manager.removeSprite(s);
			break;
		case RECORD_ORIGIN:
			if (!s.skipPaint && !s.dead && ((dungeon.Hero)s).phase != 3) {
				// counter only grows while the conditions hold, so the origin is saved on every
				// 32nd such run (32, 64, ...).
				if ((++counter & 31) == 0) {
					((dungeon.Hero)s).originX = s.x;
					((dungeon.Hero)s).originY = s.y;
				}
			}

			break;
		case RESTORE:
			s.active = true;
			finishAction();
			break;
		case FLY_ARC:
			if (!s.active) {
				return;
			}

			// counter is incremented before the read, so the rises used are args[1] onward. Once
			// they run out the sprite stops moving but keeps checking walkability, and it explodes
			// when it meets a spot that is not walkable.
			if (++counter < args.length) {
				s.y -= args[counter];
				s.x += ((dungeon.Sprite)s).facing
						* s.speed;
			}

			if (!((MapScreen)s.manager).isWalkable(s)) {
				finishAction();
				((dungeon.Sprite)s).explode();
			}

			break;
		case SET_FLAGS:
			((dungeon.Actor)s).setFlags(args[0]);
			finishAction();
			break;
		case PICKUP:
			dungeon.Hero hero = MainCanvas.instance.hero;

			// The action stays until the sprite is removed, so collection is checked on every run.
			if (hero != null && hero.canCollect && s.overlaps(hero)) {
				hero.onCollide(s);
				s.manager.removeSprite(s);
			}

			break;
		case LASER:
			Vector v = ((dungeon.Sprite)s).targets;

			for (int i = v.size() - 1; i >= 0; --i) {
				t = (Sprite)v.elementAt(i);

				if (t != ((dungeon.Sprite)s).owner.owner) {
					if (!t.overlaps(s)) {
						continue;
					}

					// Damage is offered on each of args[0] runs, so a target that overlaps
					// throughout receives it args[0] times; the result is ignored.
					t.accepts(((dungeon.Sprite)s).damage);
				}
			}

			if (++counter >= args[0]) {
				finishAction();
			}

			break;
		case EXPLODE_ON_LANDING:
			if (!s.dead) {
				finishAction();
				((dungeon.Sprite)s).explode();
			}

			break;
		case FALL_THEN_DIE:
			// Drops one pixel and settles on each run until dead is false, then ends and calls
			// onDeath.
			s.y++;
			MapScreen.settle(s);

			if (!s.dead) {
				finishAction();
				((dungeon.Actor)s).onDeath();
			}

			break;
		case CULL_IF_OFFSCREEN:
			// Removed once it is farther than a screen width or height from the view offset in any
			// direction.
			if ((s.manager.offsetX > s.x + MainCanvas.SCREEN_WIDTH)
					|| (s.manager.offsetX < s.x
							- MainCanvas.SCREEN_WIDTH)
					|| (s.manager.offsetY > s.y + MainCanvas.SCREEN_HEIGHT)
					|| (s.manager.offsetY < s.y
							- MainCanvas.SCREEN_HEIGHT)) {
				s.manager.removeSprite(s);
			}

			break;
		case WATCH_FOR_HERO:
			Vector enemies = ((MapScreen)s.manager).layers[1];

			// Returns at the first match, leaving stunned as it was when flags is set; stunned is
			// cleared only when no target matches.
			for (int i = enemies.size() - 1; i >= 0; --i) {
				t = (Sprite)enemies.elementAt(i);

				if (t instanceof dungeon.Sprite) {
					// Only sprites in layer 1 whose owner's owner is the hero count.
					if (((dungeon.Sprite)t).owner.owner != MainCanvas.instance.hero) {
						continue;
					}

					int dx = Math.abs(t.x - s.x);
					// dy is positive when the target is above s, and any negative dy passes both
					// checks. A target 70 across and 5 above sets flags to 4; one 50 across and 20
					// above sets stunned only if s.height exceeds 20.
					int dy = s.y - t.y;

					if ((dy < 10) && (dx < 80)) {
						((Enemy2)s).flags = 4;
						return;
					}

					if ((dy < s.height) && (dx < 60)) {
						((Enemy2)s).stunned = true;
						return;
					}
				}
			}

			((Enemy2)s).stunned = false;
			break;
		case WOBBLE:
			if (counter >= WOBBLE_TABLE.length) {
				counter = 0;
			}

			s.y += WOBBLE_TABLE[counter++];
			break;
		case EXPLODE_WHEN_STOPPED:
			// args holds the position from the previous run and is overwritten, so the caller's
			// array changes. The sprite explodes when two runs see the same position.
			if (args[0] == s.x
					&& args[1] == s.y) {
				finishAction();
				((dungeon.Sprite)s).explode();
				break;
			}

			args[0] = s.x;
			args[1] = s.y;
			break;
		case DEATH_LEAP:
			if (!s.dead) {
				// LEAP_RISE gives the rise and LEAP_DRIFT the sideways step: 70 up and 21
				// across over 12 steps, rightward when facing is -1. The counter also advances
				// while dead, so the action still ends.
				s.y -= LEAP_RISE[counter];
				s.x += s.facing == Sprite.FACING_LEFT ? (int)
						LEAP_DRIFT[counter] : -LEAP_DRIFT[counter];

			}

			if (++counter >= LEAP_RISE.length) {
				finishAction();
			}

			break;
		case SYNC_HITBOX:
			MainCanvas.instance.hero.placeHitbox(s);
			break;
		case EASE_TO_X:
			// Moves a quarter of the remaining distance. Going from 60 toward 100, x becomes 70,
			// 77, 82, ... and the action ends once within 4, clearing scattered.
			int delta = args[0] - s.x;

			if (Math.abs(delta) < 4) {
				((Guardian)s).scattered = false;
				finishAction();
				break;
			}

			s.x += delta >> 2;
			break;
		case JITTER:
			// Never ends; each run places the sprite 0 to 7 pixels right of and below args.
			s.x = args[0]
					+ (MainCanvas.random.nextInt() & 7);
			s.y = args[1]
					+ (MainCanvas.random.nextInt() & 7);
			break;
		case SLIDE_RIGHT:
			s.x += 4;

			// On reaching args[0], the page is centred over its owner with y set to minus its
			// height, so its bottom edge sits above 0. DROP_AND_MOVE is then queued with a 10-run
			// delay.
			if (s.x >= args[0]) {
				((dungeon.ReaderPage)s).x = ((dungeon.ReaderPage)s).owner.x
						+ ((dungeon.ReaderPage)s).owner.width
						/ 2
						- ((dungeon.ReaderPage)s).width
						/ 2;
				((dungeon.ReaderPage)s).y = -((dungeon.ReaderPage)s).height;
				((dungeon.ReaderPage)s).manager.addAction(new SpriteAction(
						(dungeon.ReaderPage)s, DROP_AND_MOVE, 10));
				finishAction();
			}

			break;
		case DROP_AND_MOVE:
			s.y++;

			// Ends when y reaches offsetY minus height / 4 * 3, which is 30 for a height of 40.
			// The owner's actions are then flushed, and the owner gets SLIDE_UP toward the current
			// offsetY after 20 runs.
			if (s.y >= s.manager.offsetY
					- s.height
					/ 4
					* 3) {
				finishAction();
				((dungeon.ReaderPage)s).owner.flushActions();
				((dungeon.ReaderPage)s).owner.parent = (dungeon.ReaderPage)s;
				s.manager
						.addAction(new SpriteAction(((dungeon.ReaderPage)s).owner, SLIDE_UP,
								new int[]{
									s.manager.offsetY
								}, 20));
			}

			break;
		case SLIDE_UP:
			s.y--;

			// Once the sprite passes above args[0], the parent's idle flag is cleared, the parent
			// moves to list 3 and the sliding sprite is removed.
			if (s.y < args[0]) {
				finishAction();
				((Guardian)s).parent.idle = false;
				((MapScreen)s.manager).moveBetweenLists(((Guardian)s).parent, 3);
				s.manager.removeSprite(s);
			}

			break;
		case EASE_TO_CORNER:
			delta = dungeon.ReaderPage.offsets[args[0]][0] - s.x;
			int deltaY = dungeon.ReaderPage.offsets[args[0]][1] - s.y;
			boolean atTarget = false;

			// Each axis closes an eighth of its distance per run. On arrival,
			// SHIELDED_STEP_TO_CORNER heads for corner 1 after corner 0, and for corner 0 after
			// any other.
			if (Math.abs(delta) < 8) {
				atTarget = true;
			} else {
				s.x += delta >> 3;
			}

			if (Math.abs(deltaY) < 8) {
				atTarget = atTarget & true;
			} else {
				s.y += deltaY >> 3;
			}

			if (atTarget) {
				finishAction();
				s.manager.addAction(new SpriteAction(s,
						SHIELDED_STEP_TO_CORNER, new int[]{
								args[0] == 0 ? 1 : 0
						}, 0));
			}

			break;
		case SHIELDED_STEP_TO_CORNER:
			delta = dungeon.ReaderPage.offsets[args[0]][0] - s.x;

			if (Math.abs(delta) < 3) {
				((dungeon.ReaderPage)s).attacking = false;
				((dungeon.ReaderPage)s).shieldUp = false;
				((dungeon.ReaderPage)s).state = 3;
				finishAction();
				break;
			}

			((dungeon.ReaderPage)s).shieldUp = true;
			// Moves in fixed 3-pixel steps. Within 3 pixels of the corner's x, the shield and
			// attack flags clear and state becomes 3.
			s.x += delta > 0 ? 3 : -3;
			break;
		case STEP_TO_CORNER:
			delta = dungeon.ReaderPage.offsets[args[0]][0] - s.x;

			if (Math.abs(delta) < 3) {
				finishAction();
				break;
			}

			s.x += delta > 0 ? 3 : -3;
			break;
		case END_ATTACK:
			((dungeon.ReaderPage)s).state = 3;
			finishAction();
			break;
		case DESCEND:
			// active is forced true on every run while y grows by one per run up to args[0].
			s.active = true;

			if (s.y < args[0]) {
				s.y++;
			} else {
				finishAction();
				((dungeon.Actor)s).idle = false;
			}

			break;
		case FOLLOW_LINKED:
			// linked is set from outside, and until then the sprite stays put. Never ends.
			if (linked != null) {
				s.x = (args[0] + linked.x);
				s.y = (args[1] + linked.y);
			}

			break;
		case FALL_AWAY:
			s.x += 2;
			s.y += 1;

			// Moves 2 right and 1 down per run until past both args. It then removes the sprite,
			// releases four cached images and raises event 14 with this action, not the sprite, as
			// the object.
			if (s.x > args[0] && s.y > args[1]) {
				finishAction();
				s.manager.removeSprite(s);
				MainCanvas.instance.resourceCache.releaseImage(298);
				MainCanvas.instance.resourceCache.releaseImage(308);
				MainCanvas.instance.resourceCache.releaseImage(309);
				MainCanvas.instance.resourceCache.releaseImage(317);
				s.manager.handleEvent((short)14, this);
			}
			break;
		case MOVE_TO:
			if (s.y != args[1]) {
				// Each axis moves one pixel per run toward args.
				s.y += s.y > args[1] ? -1 : 1;
			}

			if (s.x != args[0]) {
				s.x += s.x > args[0] ? -1 : 1;
			}

			boolean arrived = false;

			if (s.y == args[1]) {
				arrived = true;
			}

			if (s.x == args[0]) {
				arrived = arrived & true;
			}

			if (arrived) {
				finishAction();
			}

			break;
		case BLINK:
			// Toggles on every fourth run. With args[0] 12 it flips at runs 4, 8 and 12, then
			// hides the sprite and ends.
			if ((++counter & 3) == 0) {
				s.active = !s.active;
			}

			if (counter >= args[0]) {
				s.active = false;
				finishAction();
			}

			break;
		case POP_OUT:
			s.y -= POP_OUT_RISE[counter];
			// x moves by args[0] per run, 8 * args[0] in all.
			s.x += args[0];

			if (++counter >= POP_OUT_RISE.length) {
				finishAction();
			}

			break;
		}
	}
	
	private void finishAction() {
		// The removal is queued, so the manager applies it at the start of the next flush, and the
		// current loop still completes.
		if (chain != -1) {
			s.manager.handleEvent(chain, s);
		}
		
		s.manager.removeAction(this);
	}
}
