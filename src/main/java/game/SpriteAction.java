/*
 * Drives one timed behaviour of a target sprite. The world's flush calls Sprite.tick, which calls
 * update on each attached action once per tick. update counts down delay, then runs the behaviour
 * for opcode on every tick, using step as its own counter and args as per-opcode parameters. Most
 * behaviours end through advance, which may send chainOpcode as an event and queues this action
 * for cancellation; the cancel takes effect at the next flush, so code after advance still runs in
 * the same tick. Many opcodes cast the target or world to game-specific types and throw
 * ClassCastException for any other type.
 */
package game;

import game2.Boss;
import game2.Creature;
import game2.DungeonScreen;
import game2.Enemy;
import game2.Hero;
import game2.Hero2;
import game2.MapActor;

import java.util.Enumeration;
import java.util.Vector;

public class SpriteAction {
    protected Sprite target;
    public Sprite next;
    private int[] args;
    private int delay;
    private int opcode;
    private short chainOpcode;
    private int step = 0;
    public static final int OP_TOGGLE_EVERY = 0;
    public static final int OP_SCROLL_UP = 1;
    public static final int OP_SEND_EVENT = 2;
    public static final int OP_CALL_HANDLER = 3;
    public static final int OP_CHECK_COLLISION = 4;
    public static final int OP_ISSUE_NEXT = 5;
    public static final int OP_IDLE_6 = 6;
    public static final int OP_RECORD_RESPAWN = 7;
    public static final int OP_SET_ACTIVE = 8;
    public static final int OP_CHECK_CHILDREN = 9;
    public static final int OP_CHECK_ALIVE = 10;
    public static final int OP_SET_FLAG = 11;
    public static final int OP_HIT_HERO = 12;
    public static final int OP_RETARGET = 13;
    public static final int OP_RETURN_ACTIVE = 14;
    public static final int OP_ADVANCE_INDEX = 15;
    public static final int OP_CULL_IF_OFFSCREEN = 16;
    public static final int OP_WATCH_FOR_HERO = 17;
    public static final int OP_WOBBLE = 18;
    public static final int OP_WAIT_UNTIL_STILL = 19;
    public static final int OP_SEEK_LINE = 20;
    public static final int OP_RECORD_POS = 21;
    public static final int OP_SLIDE_TO_X = 22;
    public static final int OP_RANDOM_JITTER = 23;
    public static final int OP_SLIDE_RIGHT = 24;
    public static final int OP_DROP_INTO_VIEW = 25;
    public static final int OP_SLIDE_UP = 26;
    public static final int OP_EASE_TO_CORNER = 27;
    public static final int OP_SETTLE_AT_CORNER = 28;
    public static final int OP_STEP_TO_CORNER = 29;
    public static final int OP_SET_ANIM_STATE = 30;
    public static final int OP_DESCEND_TO = 31;
    public static final int OP_FOLLOW_NEXT = 32;
    public static final int OP_FLY_OFF = 33;
    public static final int OP_STEP_TOWARD = 34;
    public static final int OP_BLINK = 35;
    public static final int OP_FLING = 36;
    /**
     * Sixteen vertical offsets that sum to zero, so each pass of OP_WOBBLE returns the target to
     * its starting height.
     */
    private static final short[] WOBBLE_OFFSETS = {0, 0, 1, 0, 1, 0, 1, 0, 0, 0, -1, 0, -1, 0, -1, 0};
    /**
     * OP_SEEK_LINE subtracts these from y, 70 pixels in total over 12 ticks.
     */
    protected static final short[] X_OFFSETS = {5, 5, 6, 6, 7, 8, 7, 6, 6, 5, 5, 4};
    /**
     * OP_SEEK_LINE adds these to x, 21 pixels in total, in the direction given by facing.
     */
    protected static final short[] Y_OFFSETS = {1, 1, 1, 2, 2, 3, 3, 2, 2, 2, 1, 1};
    /**
     * OP_FLING lifts y by these entries, 32 pixels over 8 ticks.
     */
    private static final short[] SCROLL_OFFSETS = {8, 6, 4, 4, 4, 4, 2, 0};

    /**
     * A chainOpcode of -1 means no event is sent when the action finishes.
     */
    public SpriteAction(Sprite target, int opcode, int delay) {
        this(target, opcode, (int[]) null, (short) -1, delay);
    }

    public SpriteAction(Sprite target, int opcode, short chainOpcode, int delay) {
        this(target, opcode, (int[]) null, chainOpcode, delay);
    }

    public SpriteAction(Sprite target, int opcode, int[] args, int delay) {
        this(target, opcode, args, (short) -1, delay);
    }

    public SpriteAction(Sprite target, int opcode, int[] args, short chainOpcode, int delay) {
        this.target = target;
        this.opcode = opcode;
        this.delay = delay;
        this.args = args;
        this.chainOpcode = chainOpcode;
    }

    public final void update() {
        // The delay is decremented before it is tested.
        if (--this.delay > 0) {
            // Delay 10 skips nine updates and acts on the tenth, while delay 0 or 1 acts on the
            // first. The count keeps dropping below zero afterwards.
            return;
        }
        switch (this.opcode) {
            // Flips active every args[0] ticks and never finishes; with args[0] 3 it toggles on
            // ticks 3, 6 and 9.
            case OP_TOGGLE_EVERY -> {
                this.step++;
                if (this.step >= this.args[0]) {
                    this.step = 0;
                    this.target.active = !this.target.active;
                }
            }
            // Lifts y by one args entry per tick and finishes after the last; args {8, 4} lifts
            // the target 12 pixels in two ticks.
            case OP_SCROLL_UP -> {
                this.target.y -= this.args[this.step];
                this.step++;
                if (this.step >= this.args.length) {
                    this.advance();
                } 
            }
            // Sends event 7 every args[0] ticks and never finishes; Sprite.init schedules this
            // with eventInterval.
            case OP_SEND_EVENT -> {
                this.step++;
                if (this.step >= this.args[0]) {
                    this.step = 0;
                    this.target.world.listener.handleEvent((short) 7, this.target);
                }
            }
            // Hands the target to DungeonScreen.moveAlongPath on every tick; the action itself
            // never finishes.
            case OP_CALL_HANDLER -> {
                DungeonScreen.moveAlongPath(this.target);
            }
            // Moves a projectile by args[0], args[1] each tick for up to args[2] ticks. It queues
            // the projectile's removal when time runs out, when it leaves walkable ground or when
            // it hits an accepting target. While the target is inactive, nothing moves and step
            // does not count.
            case OP_CHECK_COLLISION -> {
                if (!this.target.active) {
                    return;
                }
                this.step++;
                if (this.step >= this.args[2]) {
                    this.target.world.removeLater(this.target);
                    return;
                }
                this.target.x += this.args[0];
                this.target.y += this.args[1];
                if (!((DungeonScreen) this.target.world).isWalkable(this.target)) {
                    this.target.world.removeLater(this.target);
                    return;
                }
                Enumeration e = ((MapActor) this.target).targets.elements();
                while (e.hasMoreElements()) {
                    Sprite s = (Sprite) e.nextElement();
                    // Hits are ignored against the weapon's owner and whenever the target is
                    // mirrored.
                    if (s != ((MapActor) this.target).owner.owner
                            && s.overlaps(this.target)
                            && s.accepts(this.target)
                            && !((MapActor) this.target).mirrored) {
                        this.target.world.removeLater(this.target);
                        return;
                    }
                }
            }
            // Finishes and removes the target on its first run, so delay alone sets the target's
            // lifetime.
            case OP_ISSUE_NEXT -> {
                this.advance();
                this.target.world.removeLater(this.target);
            }
            // step counts only ticks that pass the other tests, because the increment comes last
            // in the condition.
            case OP_RECORD_RESPAWN -> {
                // Every 32nd tick, copies the target's position into the hero's fields.
                if (!this.target.hidden && !this.target.dead && ((Hero) this.target).phase != 3 && (++this.step & 31) == 0) {
                    ((Hero) this.target).originX = this.target.x;
                    ((Hero) this.target).originY = this.target.y;
                }
            }
            // Activates the target once the delay runs out, then finishes.
            case OP_SET_ACTIVE -> {
                this.target.active = true;
                this.advance();
            }
            // step is raised before it is used, so args[0] never moves the target. With args of
            // length 4, the target is lifted on 3 ticks by args[1..3] while x moves by facing
            // times speed. After that it stays put until the ground under it is not walkable, then
            // the action finishes and calls onTriggered.
            case OP_CHECK_ALIVE -> {
                if (!this.target.active) {
                    return;
                }
                this.step++;
                if (this.step < this.args.length) {
                    this.target.y -= this.args[this.step];
                    this.target.x += ((MapActor) this.target).facing * this.target.speed;
                }
                if (!((DungeonScreen) this.target.world).isWalkable(this.target)) {
                    this.advance();
                    ((MapActor) this.target).onTriggered();
                }
            }
            // Sets flag args[0] on the Creature once the delay runs out, then finishes.
            case OP_SET_FLAG -> {
                ((Creature) this.target).setFlag(this.args[0]);
                this.advance();
            }
            // Checked on every tick; it waits until the hero exists, can collect and overlaps the
            // target, then calls onCollide and queues the target's removal.
            case OP_HIT_HERO -> {
                Hero hero = GameCanvas.instance.hero;
                if (hero != null && hero.canCollect && this.target.overlaps(hero)) {
                    hero.onCollide(this.target);
                    this.target.world.removeLater(this.target);
                }
            }
            // Runs for args[0] ticks, passing the target's damage to every overlapping target
            // except the weapon's owner.
            case OP_RETARGET -> {
                Vector effects = ((MapActor) this.target).targets;
                
                for (int i = effects.size() - 1; i >= 0; i--) {
                    Sprite s = (Sprite) effects.elementAt(i);
                    if (s != ((MapActor) this.target).owner.owner
                            && s.overlaps(this.target)) {
                        // The result of canBeHit is not used here, and each overlapping target is
                        // hit again on every tick of the window.
                        s.canBeHit(((MapActor) this.target).damage);
                    }
                }
                this.step++;
                if (this.step >= this.args[0]) {
                    this.advance();
                }
            }
            // Waits while the target is dead; on the first tick it is not, the action finishes and
            // calls onTriggered.
            case OP_RETURN_ACTIVE -> {
                if (!this.target.dead) {
                    this.advance();
                    ((MapActor) this.target).onTriggered();
                }
            }
            // Each tick lowers y by one and runs moveAlongPath before testing dead; once dead is
            // false, the action finishes and calls onDeath.
            case OP_ADVANCE_INDEX -> {
                this.target.y++;
                DungeonScreen.moveAlongPath(this.target);
                if (!this.target.dead) {
                    this.advance();
                    ((Creature) this.target).onDeath();
                }
            }
            // Queues removal when the camera is more than one screen width or height away from the
            // target on either axis. The comparisons are strict, so a target exactly one screen
            // away stays.
            case OP_CULL_IF_OFFSCREEN -> {
                if (this.target.world.cameraX > this.target.x + GameCanvas.SCREEN_WIDTH || this.target.world.cameraX < this.target.x - GameCanvas.SCREEN_WIDTH || this.target.world.cameraY > this.target.y + GameCanvas.SCREEN_HEIGHT || this.target.world.cameraY < this.target.y - GameCanvas.SCREEN_HEIGHT) {
                    this.target.world.removeLater(this.target);
                }
            }
            // Scans layer 1 from the end for MapActors whose owner's owner is the hero and reacts
            // to the first close one. It sets stateFlags 4 when nearDx is under 80 and hDiff under
            // 10; otherwise it sets stunned when nearDx is under 60 and hDiff is under the
            // target's height. Either match returns at once and leaves stunned as it was, so only
            // a scan with no match clears it.
            case OP_WATCH_FOR_HERO -> {
                Vector layer = ((DungeonScreen) this.target.world).layers[1];
                
                for (int i = layer.size() - 1; i >= 0; i--) {
                    Sprite other = (Sprite) layer.elementAt(i);
                    if (other instanceof MapActor && ((MapActor) other).owner.owner == GameCanvas.instance.hero) {
                        int nearDx = Math.abs(other.x - this.target.x);
                        // hDiff is negative when the other sprite is lower, which also counts as
                        // close. For example, other 30 below the target gives -30, which is under 10.
                        int hDiff = this.target.y - other.y;
                        if (hDiff < 10 && nearDx < 80) {
                            ((Hero2) this.target).stateFlags = 4;
                            return;
                        }
                        if (hDiff < this.target.height && nearDx < 60) {
                            ((Hero2) this.target).stunned = true;
                            return;
                        }
                    }
                }
                ((Hero2) this.target).stunned = false;
            }
            // step wraps before indexing, so the wobble cycles forever and never finishes.
            case OP_WOBBLE -> {
                if (this.step >= WOBBLE_OFFSETS.length) {
                    this.step = 0;
                }
                this.target.y += WOBBLE_OFFSETS[this.step++];
            }
            // args holds the last seen x and y and is overwritten in place. The action finishes
            // once the position is unchanged between two consecutive ticks, then calls
            // onTriggered.
            case OP_WAIT_UNTIL_STILL -> {
                if (this.args[0] == this.target.x && this.args[1] == this.target.y) {
                    this.advance();
                    ((MapActor) this.target).onTriggered();
                } else {
                    this.args[0] = this.target.x;
                    this.args[1] = this.target.y;
                }
            }
            // step advances even while the target is dead, so the action always finishes after 12
            // ticks and moves the target only on ticks it is alive.
            case OP_SEEK_LINE -> {
                if (!this.target.dead) {
                    this.target.y -= X_OFFSETS[this.step];
                    this.target.x += this.target.facing == -1 ? (int) Y_OFFSETS[this.step] : -Y_OFFSETS[this.step];
                }
                this.step++;
                if (this.step >= X_OFFSETS.length) {
                    this.advance();
                }
            }
            case OP_RECORD_POS -> {
                // Passes the target to the hero's placeEffect on every tick and never finishes; it
                // throws NullPointerException while GameCanvas.instance.hero is null.
                GameCanvas.instance.hero.placeEffect(this.target);
            }
            // Closes a quarter of the remaining distance per tick, so it never overshoots. From
            // 100 away it moves 25, then 18, and so on, finishing once under 4 away and clearing
            // lunging.
            case OP_SLIDE_TO_X -> {
                int vxDelta = this.args[0] - this.target.x;
                if (Math.abs(vxDelta) < 4) {
                    ((Enemy) this.target).lunging = false;
                    this.advance();
                } else {
                    this.target.x += vxDelta >> 2;
                }
            }
            // Never finishes, so the target jumps to a new spot around the anchor on every tick.
            case OP_RANDOM_JITTER -> {
                // Places the target at the anchor in args plus a random offset of 0..7 on each axis.
                this.target.x = this.args[0] + (GameCanvas.random.nextInt() & 7);
                this.target.y = this.args[1] + (GameCanvas.random.nextInt() & 7);
            }
            // Moves 4 pixels right per tick until x reaches args[0]. It then centres the boss over
            // its owner, puts its bottom edge at -height so the whole body is above y 0, and
            // starts the drop after 10 ticks.
            case OP_SLIDE_RIGHT -> {
                this.target.x += 4;
                if (this.target.x >= this.args[0]) {
                    Boss boss = (Boss) this.target;
                    boss.x = boss.owner.x + boss.owner.width / 2 - boss.width / 2;
                    boss.y = -boss.height;
                    boss.world.scheduleAction(new SpriteAction(boss, OP_DROP_INTO_VIEW, 10));
                    this.advance();
                }
            }
            case OP_DROP_INTO_VIEW -> {
                this.target.y++;
                 
                // The division happens first: height 40 gives 40 / 4 * 3 = 30, so the drop stops
                // with the bottom edge 30 pixels above cameraY.
                if (this.target.y >= this.target.world.cameraY - this.target.height / 4 * 3) {
                    this.advance();

                    Boss boss = (Boss) this.target;
                    // flushActions queues every current action of the listener for cancellation
                    // before the rising action is added.
                    boss.owner.flushActions();
                    boss.owner.arena = boss;
                    // The owner rises to the current cameraY after a delay of 20 ticks.
                    boss.world.scheduleAction(new SpriteAction(boss.owner, OP_SLIDE_UP, new int[] { boss.world.cameraY }, 20));
                }
            }
            // Lifts the target one pixel per tick until y is above args[0]. It then wakes the
            // arena boss, moves the boss to list 3 and queues the removal of the target.
            case OP_SLIDE_UP -> {
                this.target.y--;
                if (this.target.y < this.args[0]) {
                    this.advance();
                    ((Enemy) this.target).arena.idle = false;
                    ((DungeonScreen) this.target.world).moveBetweenLists(((Enemy) this.target).arena, 3);
                    this.target.world.removeLater(this.target);
                }
            }
            case OP_EASE_TO_CORNER -> {
                // Eases the target toward the corner Boss.offsets[args[0]], then schedules the horizontal settle.
                int dx = Boss.offsets[this.args[0]][0] - this.target.x;
                int dy = Boss.offsets[this.args[0]][1] - this.target.y;
                // Closes an eighth of each distance per tick while that distance is 8 or more; dx
                // 64 moves 8.
                boolean xArrived = Math.abs(dx) < 8;
                if (!xArrived) {
                    this.target.x += dx >> 3;
                }
                if (Math.abs(dy) >= 8) {
                    this.target.y += dy >> 3;
                }
                // Completion depends on the horizontal distance only.
                if (xArrived) {
                    this.advance();
                    // The settle aims at the other corner: index 0 becomes 1 and any other index
                    // becomes 0.
                    this.target.world.scheduleAction(new SpriteAction(this.target, OP_SETTLE_AT_CORNER, new int[] { this.args[0] != 0 ? 0 : 1 }, 0));
                }
            }
            case OP_SETTLE_AT_CORNER -> {
                // Moves horizontally by 3 toward Boss.offsets[args[0]]; on arrival clears
                // the movement flags and sets animState to 3.
                int dx = Boss.offsets[this.args[0]][0] - this.target.x;
                if (Math.abs(dx) < 3) {
                    ((Boss) this.target).attacking = false;
                    ((Boss) this.target).shieldUp = false;
                    ((Boss) this.target).animState = 3;
                    this.advance();
                } else {
                    ((Boss) this.target).shieldUp = true;
                    this.target.x += dx > 0 ? 3 : -3;
                }
            }
            case OP_STEP_TO_CORNER -> {
                // Moves horizontally by 3 toward Boss.offsets[args[0]].
                int dx = Boss.offsets[this.args[0]][0] - this.target.x;
                // Unlike OP_SETTLE_AT_CORNER, it leaves the boss flags unchanged.
                if (Math.abs(dx) < 3) {
                    this.advance();
                } else {
                    this.target.x += dx > 0 ? 3 : -3;
                }
            }
            case OP_SET_ANIM_STATE -> {
                // Sets animState to 3 and finishes at once.
                ((Boss) this.target).animState = 3;
                this.advance();
            }
            // Forces active on every tick and lowers y by one until it reaches args[0], then
            // clears idle and finishes. A target already at or below args[0] finishes on the first
            // run.
            case OP_DESCEND_TO -> {
                this.target.active = true;
                if (this.target.y < this.args[0]) {
                    this.target.y++;
                } else {
                    this.advance();
                    ((Creature) this.target).idle = false;
                }
            }
            // next is set from outside, and nothing moves while it is null. The target is kept at
            // offset args from next on every tick, and the action never finishes.
            case OP_FOLLOW_NEXT -> {
                if (this.next != null) {
                    this.target.x = this.args[0] + this.next.x;
                    this.target.y = this.args[1] + this.next.y;
                }
            }
            // Moves 2 right and 1 down per tick and finishes only once both x and y exceed args.
            // It then removes the target and sends event 14 with this action, not the target, as
            // the source.
            case OP_FLY_OFF -> {
                this.target.x += 2;
                this.target.y++;
                if (this.target.x > this.args[0] && this.target.y > this.args[1]) {
                    this.advance();
                    this.target.world.removeLater(this.target);
                    this.target.world.handleEvent((short) 14, this);
                }
            }
            case OP_STEP_TOWARD -> {
                // Steps x and y by one pixel toward args[0] / args[1]; finishes once y matches.
                if (this.target.y != this.args[1]) {
                    this.target.y += this.target.y > this.args[1] ? -1 : 1;
                }
                if (this.target.x != this.args[0]) {
                    this.target.x += this.target.x > this.args[0] ? -1 : 1;
                }
                // Completion ignores x, so x can still be short of args[0] when the action
                // finishes.
                boolean done = this.target.y == this.args[1];
                if (done) {
                    this.advance();
                }
            }
            // Toggles active every fourth tick and ends with it false: args[0] 12 toggles on ticks
            // 4, 8 and 12, then forces active to false.
            case OP_BLINK -> {
                this.step++;
                if ((this.step & 3) == 0) {
                    this.target.active = !this.target.active;
                }
                if (this.step >= this.args[0]) {
                    this.target.active = false;
                    this.advance();
                }
            }
            // Throws the target up 32 pixels in 8 ticks while moving it args[0] sideways per tick,
            // 8 times args[0] in total.
            case OP_FLING -> {
                this.target.y -= SCROLL_OFFSETS[this.step];
                this.target.x += this.args[0];
                this.step++;
                if (this.step >= SCROLL_OFFSETS.length) {
                    this.advance();
                }
            }
        }
    }

    /**
     * Sends the chain event with the target as its source before queuing the cancel. Neither step
     * stops the current update, so callers may still act on the target afterwards.
     */
    private void advance() {
        if (this.chainOpcode != -1) {
            this.target.world.handleEvent(this.chainOpcode, this.target);
        }
        this.target.world.cancelAction(this);
    }
}
