package app;

import dungeon.Enemy2;
import dungeon.Guardian;
import dungeon.MapScreen;

import java.util.Enumeration;
import java.util.Vector;

/**
 * One timed behaviour of a sprite, stepped once per frame by its owner; mode picks the behaviour
 * and args holds its numbers.
 */
public class SpriteAction {
	protected Sprite target;
	public Sprite linked;
	private int mode;
	private int delay;
	private int counter = 0;
	private int[] args;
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
	
	private static final short[] WOBBLE_TABLE = new short[]{
		0, 0, 1, 0, 1, 0, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0
	};
	
	protected static final short[] LEAP_RISE = {5, 5, 6, 6, 7, 8, 7, 6, 6, 5, 5, 4};
	protected static final short[] LEAP_DRIFT = {1, 1, 1, 2, 2, 3, 3, 2, 2, 2, 1, 1};
	
	private static final short[] POP_OUT_RISE = {8, 6, 4, 4, 4, 4, 2, 0};

	public SpriteAction(Sprite aS, int modeCode, int frames) {
		this(aS, modeCode, null, (short)(-1), frames);
	}
	
	public SpriteAction(Sprite aS, int modeCode, short listenCode, int frames) {
		this(aS, modeCode, null, listenCode, frames);
	}
	
	public SpriteAction(Sprite aS, int modeCode, int[] aArgs, int frames) {
		this(aS, modeCode, aArgs, (short)(-1), frames);
	}
	
	public SpriteAction(Sprite aS, int modeCode, int[] aArgs, short listenCode, int frames) {
		target = aS;
		mode = modeCode;
		delay = frames;
		args = aArgs;
		chain = listenCode;
	}

	public final void step() {
		// The first frames-1 steps only count down; after that the mode runs on every step.
		if (--delay > 0) {
			return;
		}

		switch (mode) {
		case TOGGLE_VISIBILITY:
			if (++counter >= args[0]) {
				counter = 0;
				target.active = !target.active;
			}
			break;
		case DRIFT_UP:
			target.y -= args[counter];
			if (++counter >= args.length) {
				finishAction();
			}
			break;
		case SEND_EVENT:
			if (++counter >= args[0]) {
				counter = 0;
				target.manager.listener.handleEvent((short)7, target);
			}
			break;
		case SETTLE:
			MapScreen.settle(target);
			break;
		case MOVE_AND_HIT:
			if (!target.active) {
				return;
			}

			// The limit is tested before moving, so with args[2] of 5 the shot moves four times
			// and is removed on its fifth active step.
			if (++counter >= args[2]) {
				target.manager.removeSprite(target);
				return;
			}

			target.x += args[0];
			target.y += args[1];

			if (!((MapScreen)target.manager).isWalkable(target)) {
				target.manager.removeSprite(target);
				return;
			}

			Enumeration e = ((dungeon.Sprite)target).targets.elements();

			Sprite t;

			while (e.hasMoreElements()) {
				t = (Sprite)e.nextElement();

				if (t != ((dungeon.Sprite)target).owner.owner) {
					if (!t.overlaps(target)) {
						continue;
					}

					if (t.canInteract(target)) {
						if (!((dungeon.Sprite)target).piercing) {
							target.manager.removeSprite(target);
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
			target.manager.removeSprite(target);
			break;
		case RECORD_ORIGIN:
			if (!target.skipPaint && !target.dead && ((dungeon.Hero)target).phase != 3) {
				if ((++counter & 31) == 0) {
					((dungeon.Hero)target).originX = target.x;
					((dungeon.Hero)target).originY = target.y;
				}
			}

			break;
		case RESTORE:
			target.active = true;
			finishAction();
			break;
		case FLY_ARC:
			if (!target.active) {
				return;
			}

			// counter is raised before indexing, so args[0] is never used as a rise; the
			// walkability test keeps running after the table is used up.
			if (++counter < args.length) {
				target.y -= args[counter];
				target.x += ((dungeon.Sprite)target).facing
						* target.speed;
			}

			if (!((MapScreen)target.manager).isWalkable(target)) {
				finishAction();
				((dungeon.Sprite)target).explode();
			}

			break;
		case SET_FLAGS:
			((dungeon.Actor)target).setFlags(args[0]);
			finishAction();
			break;
		case PICKUP:
			dungeon.Hero hero = MainCanvas.instance.hero;

			if (hero != null && hero.canCollect && target.overlaps(hero)) {
				hero.onCollide(target);
				target.manager.removeSprite(target);
			}

			break;
		case LASER:
			Vector v = ((dungeon.Sprite)target).targets;

			for (int i = v.size() - 1; i >= 0; --i) {
				t = (Sprite)v.elementAt(i);

				if (t != ((dungeon.Sprite)target).owner.owner) {
					if (!t.overlaps(target)) {
						continue;
					}

					t.accepts(((dungeon.Sprite)target).damage);
				}
			}

			if (++counter >= args[0]) {
				finishAction();
			}

			break;
		case EXPLODE_ON_LANDING:
			if (!target.dead) {
				finishAction();
				((dungeon.Sprite)target).explode();
			}

			break;
		case FALL_THEN_DIE:
			target.y++;
			MapScreen.settle(target);

			if (!target.dead) {
				finishAction();
				((dungeon.Actor)target).onDeath();
			}

			break;
		case CULL_IF_OFFSCREEN:
			if ((target.manager.offsetX > target.x + MainCanvas.SCREEN_WIDTH)
					|| (target.manager.offsetX < target.x
							- MainCanvas.SCREEN_WIDTH)
					|| (target.manager.offsetY > target.y + MainCanvas.SCREEN_HEIGHT)
					|| (target.manager.offsetY < target.y
							- MainCanvas.SCREEN_HEIGHT)) {
				target.manager.removeSprite(target);
			}

			break;
		case WATCH_FOR_HERO:
			Vector enemies = ((MapScreen)target.manager).layers[1];

			for (int i = enemies.size() - 1; i >= 0; --i) {
				t = (Sprite)enemies.elementAt(i);

				if (t instanceof dungeon.Sprite) {
					if (((dungeon.Sprite)t).owner.owner != MainCanvas.instance.hero) {
						continue;
					}

					int dx = Math.abs(t.x - target.x);
					int dy = target.y - t.y;

					// dy is positive when the projectile is above this sprite, but one below also
					// passes dy < 10. Only a step with no matching projectile clears stunned.
					if ((dy < 10) && (dx < 80)) {
						((Enemy2)target).flags = 4;
						return;
					}

					if ((dy < target.height) && (dx < 60)) {
						((Enemy2)target).stunned = true;
						return;
					}
				}
			}

			((Enemy2)target).stunned = false;
			break;
		case WOBBLE:
			// The table sums to zero, so every 16 steps the sprite is back at its starting height.
			if (counter >= WOBBLE_TABLE.length) {
				counter = 0;
			}

			target.y += WOBBLE_TABLE[counter++];
			break;
		case EXPLODE_WHEN_STOPPED:
			// args is overwritten with the last position, so this array must not be shared; the
			// projectile explodes once a step leaves it unmoved.
			if (args[0] == target.x
					&& args[1] == target.y) {
				finishAction();
				((dungeon.Sprite)target).explode();
				break;
			}

			args[0] = target.x;
			args[1] = target.y;
			break;
		case DEATH_LEAP:
			if (!target.dead) {
				// LEAP_RISE gives the rise and LEAP_DRIFT the sideways step: 70 up and 21
				// across over 12 steps, rightward when facing is -1. The counter also advances
				// while dead, so the action still ends.
				target.y -= LEAP_RISE[counter];
				target.x += target.facing == Sprite.FACING_LEFT ? (int)
						LEAP_DRIFT[counter] : -LEAP_DRIFT[counter];

			}

			if (++counter >= LEAP_RISE.length) {
				finishAction();
			}

			break;
		case SYNC_HITBOX:
			MainCanvas.instance.hero.placeHitbox(target);
			break;
		case EASE_TO_X:
			int delta = args[0] - target.x;

			if (Math.abs(delta) < 4) {
				((Guardian)target).scattered = false;
				finishAction();
				break;
			}

			// Moves a quarter of the gap per step, e.g. a gap of 20 moves 5, and stops once closer
			// than 4.
			target.x += delta >> 2;
			break;
		case JITTER:
			target.x = args[0]
					+ (MainCanvas.random.nextInt() & 7);
			target.y = args[1]
					+ (MainCanvas.random.nextInt() & 7);
			break;
		case SLIDE_RIGHT:
			target.x += 4;

			if (target.x >= args[0]) {
				((dungeon.ReaderPage)target).x = ((dungeon.ReaderPage)target).owner.x
						+ ((dungeon.ReaderPage)target).owner.width
						/ 2
						- ((dungeon.ReaderPage)target).width
						/ 2;
				((dungeon.ReaderPage)target).y = -((dungeon.ReaderPage)target).height;
				((dungeon.ReaderPage)target).manager.addAction(new SpriteAction(
						(dungeon.ReaderPage)target, DROP_AND_MOVE, 10));
				finishAction();
			}

			break;
		case DROP_AND_MOVE:
			target.y++;

			// height / 4 * 3 truncates first: a height of 30 gives 21.
			if (target.y >= target.manager.offsetY
					- target.height
					/ 4
					* 3) {
				// The owner's flushed actions are removed before queued adds are applied, so the
				// new SLIDE_UP survives the same flush.
				finishAction();
				((dungeon.ReaderPage)target).owner.flushActions();
				((dungeon.ReaderPage)target).owner.parent = (dungeon.ReaderPage)target;
				target.manager
						.addAction(new SpriteAction(((dungeon.ReaderPage)target).owner, SLIDE_UP,
								new int[]{
									target.manager.offsetY
								}, 20));
			}

			break;
		case SLIDE_UP:
			target.y--;

			if (target.y < args[0]) {
				finishAction();
				((Guardian)target).parent.idle = false;
				((MapScreen)target.manager).moveBetweenLists(((Guardian)target).parent, 3);
				target.manager.removeSprite(target);
			}

			break;
		case EASE_TO_CORNER:
			delta = dungeon.ReaderPage.offsets[args[0]][0] - target.x;
			int deltaY = dungeon.ReaderPage.offsets[args[0]][1] - target.y;
			boolean atTarget = false;

			// Only the horizontal distance decides arrival; vertical easing stops as soon as x is
			// within 8.
			if (Math.abs(delta) < 8) {
				atTarget = true;
			} else {
				target.x += delta >> 3;
			}

			if (Math.abs(deltaY) < 8) {
				atTarget = atTarget & true;
			} else {
				target.y += deltaY >> 3;
			}

			if (atTarget) {
				finishAction();
				target.manager.addAction(new SpriteAction(target,
						SHIELDED_STEP_TO_CORNER, new int[]{
								args[0] == 0 ? 1 : 0
						}, 0));
			}

			break;
		case SHIELDED_STEP_TO_CORNER:
			delta = dungeon.ReaderPage.offsets[args[0]][0] - target.x;

			if (Math.abs(delta) < 3) {
				((dungeon.ReaderPage)target).attacking = false;
				((dungeon.ReaderPage)target).shieldUp = false;
				((dungeon.ReaderPage)target).state = 3;
				finishAction();
				break;
			}

			((dungeon.ReaderPage)target).shieldUp = true;
			target.x += delta > 0 ? 3 : -3;
			break;
		case STEP_TO_CORNER:
			delta = dungeon.ReaderPage.offsets[args[0]][0] - target.x;

			if (Math.abs(delta) < 3) {
				finishAction();
				break;
			}

			target.x += delta > 0 ? 3 : -3;
			break;
		case END_ATTACK:
			((dungeon.ReaderPage)target).state = 3;
			finishAction();
			break;
		case DESCEND:
			target.active = true;

			if (target.y < args[0]) {
				target.y++;
			} else {
				finishAction();
				((dungeon.Actor)target).idle = false;
			}

			break;
		case FOLLOW_LINKED:
			if (linked != null) {
				target.x = (args[0] + linked.x);
				target.y = (args[1] + linked.y);
			}

			break;
		case FALL_AWAY:
			target.x += 2;
			target.y += 1;

			if (target.x > args[0] && target.y > args[1]) {
				finishAction();
				target.manager.removeSprite(target);
				MainCanvas.instance.resourceCache.releaseImage(298);
				MainCanvas.instance.resourceCache.releaseImage(308);
				MainCanvas.instance.resourceCache.releaseImage(309);
				MainCanvas.instance.resourceCache.releaseImage(317);
				target.manager.handleEvent((short)14, this);
			}
			break;
		case MOVE_TO:
			if (target.y != args[1]) {
				target.y += target.y > args[1] ? -1 : 1;
			}

			if (target.x != args[0]) {
				target.x += target.x > args[0] ? -1 : 1;
			}

			boolean arrived = false;

			// Only the vertical target decides arrival, so x may stop short of args[0].
			if (target.y == args[1]) {
				arrived = true;
			}

			if (target.x == args[0]) {
				arrived = arrived & true;
			}

			if (arrived) {
				finishAction();
			}

			break;
		case BLINK:
			if ((++counter & 3) == 0) {
				target.active = !target.active;
			}

			if (counter >= args[0]) {
				target.active = false;
				finishAction();
			}

			break;
		case POP_OUT:
			// The table rises 32 pixels over its 8 steps while x moves args[0] per step.
			target.y -= POP_OUT_RISE[counter];
			target.x += args[0];

			if (++counter >= POP_OUT_RISE.length) {
				finishAction();
			}

			break;
		}
	}
	
	/**
	 * The chained event fires first, and removal is only queued, so code after finishAction in
	 * step still runs.
	 */
	private void finishAction() {
		if (chain != -1) {
			target.manager.handleEvent(chain, target);
		}
		
		target.manager.removeAction(this);
	}
}
