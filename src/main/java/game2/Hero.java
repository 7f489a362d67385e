/*
 * Player-controlled creature drawn as two stacked sprites: weaponSprite at the feet and bodySprite
 * above it. On each tick onInit reads GameCanvas key bits and picks an entry of nextCommands by
 * moveState and of nextStates by animState2. It hands the first to applyCommand, which sets
 * weaponSprite, moveState, phase and movement, and the second to applyState, which sets bodySprite
 * and animState2 and can stab or fire. Animations are started with their frameSequences index, and
 * onStep switches on those same indices to chain one state into the next. draw places both sprites
 * from moveOffsets and hitOffsets, the shot code positions shots and effects from offsetsA or
 * offsetsB by weapon kind and pose, and onCollide handles pickups. The shared phase field is 0
 * after command 42, 1 after command 5, 2 after command 8 and 3 after onHit.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import game.GameCanvas;
import game.Sprite;
import game.SpriteAction;

/**
 * Fields such as phase, facing, keyMask, dead, walking, velocityX, hidden, parts,
 * secondaryDirection and the two weapons are not declared here and come from the Creature side.
 * This class uses parts indexes 0 to 10 as its sprite images.
 */
public class Hero
extends Creature {
    /**
     * Upper sprite, drawn after weaponSprite so it covers it. applyState, stab and onStep swap it
     * among parts 0, 2, 5, 6, 7 and 10, and draw stacks it above the hero's y.
     */
    private Sprite bodySprite;
    /**
     * Lower sprite whose y is pinned to the hero's y in draw. applyCommand, enterWalkState, onHit
     * and onStep set it to parts 1, 3, 4, 8 or 9.
     */
    private Sprite weaponSprite;
    public int originX;
    public int originY;
    /**
     * Read and written only by draw, where it ends up true exactly when the draw that just
     * finished was skipped because of hidden.
     */
    private boolean wasAttacking = false;
    /**
     * Cleared in onCollide when an object with typeId 701 is touched; nothing else in this class
     * reads or sets it.
     */
    public boolean canCollect = false;
    /**
     * Row of nextStates and triple of hitOffsets, so it must stay in 0 to 26. Only applyState and
     * onStep assign it, and applyCommand reads it to gate commands 8 and 12.
     */
    private short animState2;
    /**
     * Row of nextCommands and triple of moveOffsets. applyCommand sets it to values from 0 to 10,
     * and onHit sets it to 6, whose nextCommands row is all zeros.
     */
    private short moveState;
    // Next command / state per current state, one column per input slot
    private static final short[][] nextCommands = new short[][]{new short[]{0, 1, 2, 0, 8, 5}, new short[]{0, 7, 6, 0, 0, 0}, new short[]{0, 0, 11, 43, 0, 43}, new short[]{9, 12, 12, 12, 0, 12}, new short[]{0, 10, 0, 43, 0, 43}, new short[]{9, 12, 12, 12, 0, 12}, new short[6], new short[]{0, 0, 0, 43, 0, 43}, new short[]{0, 0, 0, 43, 0, 43}, new short[]{42, 3, 2, 0, 8, 5}, new short[]{42, 1, 4, 0, 8, 5}, new short[6]};
    /**
     * Rows are indexed by animState2 (0 to 26, so 27 rows). Columns 0 to 5 follow the input slots
     * of nextCommands, column 6 is for key bit 32768 held and column 7 for bit 262144 pressed.
     * Entries are passed to applyState.
     */
    private static final short[][] nextStates = new short[][]{new short[]{0, 1, 2, 45, 44, 5, 14, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 10, 11, 0, 44, 0, 18, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[8], new short[8], new short[8], new short[8], new short[]{42, 3, 2, 45, 44, 5, 14, 15}, new short[]{42, 1, 4, 45, 44, 5, 14, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 29, 29, 28, 29, 0, 28, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 35, 35, 34, 34, 0, 34, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[]{0, 41, 41, 41, 40, 41, 40, 15}, new short[]{0, 0, 0, 0, 0, 0, 0, 15}, new short[8], new short[]{0, 10, 11, 0, 44, 0, 18, 15}, new short[8], new short[]{0, 10, 11, 0, 0, 0, 40, 15}};
    /**
     * Muzzle offsets for tryFire and placeEffect while phase is not 2. Rows follow
     * primaryWeapon.kind (0 to 5), and each row holds ten (x, y) pairs picked by the pose from
     * getPoseIndex, so pose p uses entries 2p and 2p+1. Example: kind 1 at pose 2 gives (32, -23).
     * Row 4 is all zeros.
     */
    private static final short[][] offsetsA = new short[][]{new short[]{0, 0, 0, 0, 0, -12, 0, 0, 0, 0, 0, 0, -8, -12, 0, 0, 0, 0, 0, 0}, new short[]{18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8}, new short[]{18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8}, new short[]{18, -46, 0, 0, 32, -23, 0, 0, 5, -8, 0, 0, -10, -23, 0, 0, 2, -46, 11, -8}, new short[20], new short[]{25, -59, 0, 0, 44, -30, 0, 0, 11, -5, 0, 0, -10, -30, 0, 0, 7, -59, 17, -5}};
    /**
     * Same layout as offsetsA, chosen instead while phase is 2. Only poses 2 and 6 have nonzero
     * pairs. For example, kind 1 at pose 2 gives (30, -15).
     */
    private static final short[][] offsetsB = new short[][]{new short[20], new short[]{0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0}, new short[]{0, 0, 0, 0, 30, -15, 0, 0, 0, 0, 0, 0, -11, -15, 0, 0, 0, 0, 0, 0}, new short[20], new short[]{0, 0, 0, 0, 43, -23, 0, 0, 0, 0, 0, 0, -11, -23, 0, 0, 0, 0, 0, 0}};
    /**
     * Triples per animState2 (81 entries, states 0 to 26): the x offset when facing is -1, the x
     * offset when facing is 1, then a y shift for the body sprite. A new animState2 value needs
     * another triple here and another row in nextStates.
     */
    private static final short[] hitOffsets = new short[]{-2, 6, 0, -10, 8, -10, -10, 8, -10, -10, 8, -10, -10, 8, -10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 3, 0, -2, 4, 0, 13, -1, 5, 13, -1, 5, 13, -1, 5, 13, -1, 5, 5, 10, 20, 5, 10, 20, 5, 10, 20, 5, 10, 20, -11, 7, 0, -11, 7, 0, -11, 7, 0, -11, 7, 0, -8, 4, -4, -8, 4, -4, -7, 2, 7, -7, 2, 7};
    /**
     * Twelve triples indexed by moveState, in the same layout as hitOffsets (x when facing -1, x
     * when facing 1, y shift), but placing weaponSprite. Its third value is also added to the
     * body's y. Example: moveState 1 gives x offset 5 or 12 and a y shift of 13.
     */
    private static final short[] moveOffsets = new short[]{0, 0, 12, 5, 12, 13, 0, 0, 10, 0, 0, 10, 0, 5, 10, 0, 5, 10, 0, 0, 0, 0, 0, 13, 0, 5, 13, 0, 0, 10, 0, 0, 10, 0, 0, 0};
    private static final int STATE_IDLE = 0;
    private static final int STATE_LEFT = 1;
    private static final int STATE_RIGHT = 2;
    private static final int STATE_UP = 3;
    private static final int STATE_DOWN = 4;
    private static final int STATE_JUMP = 5;
    private static final int STATE_GUARD = 6;
    private static final int STATE_DASH = 7;
    private static final int STATE_HURT = 8;
    private static final int STATE_FALL = 9;
    private static final int STATE_CAST = 10;
    private static final int STATE_SWING = 11;
    private static final int STATE_THRUST = 12;
    private static final int STATE_BLOCK = 13;
    private static final int STATE_ROLL = 14;
    private static final int STATE_CHARGE = 15;
    private static final int STATE_RECOVER = 16;
    private static final int STATE_STUN = 17;
    private static final int STATE_BOW = 18;
    private static final int STATE_AIM = 19;
    private static final int STATE_SHOOT = 20;
    private static final int STATE_TAUNT = 21;
    private static final int STATE_EMOTE = 22;
    private static final int STATE_CLIMB = 23;
    private static final int STATE_SWIM = 24;
    private static final int STATE_DIVE = 25;
    private static final int STATE_WAIT = 26;
    private static final int STATE_SIT = 27;
    private static final int STATE_DIE = 28;
    /**
     * 29 frame sequences. Every startAnimation call in this class passes a sequence together with
     * its own index here, and onStep switches on those indices, so a sequence only leads to a next
     * state if onStep has a case for its index.
     */
    private static final short[][] frameSequences = new short[][]{new short[15], new short[15], new short[]{1, 2, 3, 4, 5, 6, 7, 8}, new short[]{0, 1, 2, 3, 4}, new short[3], new short[]{0, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1, 0}, new short[]{0, 1}, new short[]{1}, new short[]{1, 0}, new short[]{0, 0, 0, 0, 1, 1, 1, 1}, new short[]{0, 1}, new short[]{1, 2, 3, 1}, new short[]{1, 0}, new short[]{1, 1, 1, 1}, new short[]{0, 1}, new short[]{1, 2, 3, 1}, new short[]{1, 0}, new short[]{1, 1, 1, 1}, new short[]{0}, new short[]{0, 1, 2}, new short[]{0}, new short[]{0, 0, 0, 0}, new short[]{2}, new short[]{0, 1, 2}, new short[]{2}, new short[]{0}, new short[]{0, 0, 0, 0, 0, 0, 0}, new short[]{1, 1, 1, 0}, new short[]{0, 0, 0, 0}};

    /**
     * init does all the setup. flashColor is set only afterwards, so a later init call leaves it
     * as it is.
     */
    public Hero(Sprite[] parts, int x, int y, DungeonScreen world, int typeId) {
        super(parts, x, y, world, typeId);
        this.init();
        this.flashColor = 16711680;
    }

    /**
     * Resets the hero to the idle pose facing 1. applyState(42) and applyCommand(42) set the
     * sprites, phase 0, moveState 0 and animState2 0, switchWeapon(1) gives the kind 1 primary
     * with ammo -1, and a new kind 4 secondary gets 4 ammo. Because it is public and rebuilds both
     * weapons, calling it again also replaces any collected weapon and ammo.
     */
    public void init() {
        this.facing = 1;
        this.idle = false;
        this.applyState((short)42);
        this.applyCommand((short)42);
        this.switchWeapon(1);
        this.secondaryWeapon = new Shot((short)4, (short)4, (DungeonScreen)this.world, 716, this);
        // draw overwrites width with the wider sprite on every frame, so this value only holds
        // until the first draw.
        this.width = 16;
        this.speed = 4;
        this.frameCount = 73;
        this.originFrame = 73;
        // The two actions are scheduled after flushActions, so that call cannot remove them.
        this.flushActions();
        this.world.scheduleAction(new SpriteAction(this, 3, 0));
        this.world.scheduleAction(new SpriteAction(this, 7, 0));
    }

    /**
     * Both weapons must already exist, which init ensures, or the field writes below throw
     * NullPointerException.
     */
    public void setWorld(DungeonScreen world) {
        this.world = world;
        this.primaryWeapon.world = world;
        this.secondaryWeapon.world = world;
    }

    /**
     * Lays out both sprites for this frame and then draws them. The x, y, width and height it
     * writes are what overlaps, tryFire and findHitTarget read afterwards.
     */
    public final void draw(Graphics g, int xOffset, int yOffset) {
        // hidden is cleared after every draw, so whoever sets it must set it again each frame. A
        // frame is skipped only when hidden is set and the previous draw was not skipped. In a run
        // of hidden frames every other one is skipped.
        if (!this.hidden || this.wasAttacking) {
            // Each table entry is a triple, so the state number times 3 is the index of its first
            // value.
            int animBase = this.animState2 * 3;
            int moveBase = this.moveState * 3;
            this.weaponSprite.y = this.y;
            // The body sits one body height above the feet and is moved down by both y shifts.
            // Example: y 100, body height 20, moveState 0 (shift 12) and animState2 0 (shift 0)
            // give bodySprite.y = 100 - 20 + 12 + 0 = 92.
            this.bodySprite.y = this.y - this.bodySprite.height + moveOffsets[moveBase + 2] + hitOffsets[animBase + 2];
            // Height runs from the feet up to the body's top, which is 100 - 92 + 20 = 28 in the
            // example above. tryFire launches the secondary shot from y minus this height, and
            // overlaps uses it in phase 2.
            this.height = this.y - this.bodySprite.y + this.bodySprite.height;
            this.width = Math.max(this.weaponSprite.width, this.bodySprite.width);
            // Facing -1 takes the first value of each triple and facing 1 the second. Example:
            // animState2 3 puts the body at x - 10 when facing -1 and at x + 8 when facing 1.
            if (this.facing == -1) {
                this.weaponSprite.x = this.x + moveOffsets[moveBase];
                this.bodySprite.x = this.x + hitOffsets[animBase];
            } else {
                this.weaponSprite.x = this.x + moveOffsets[moveBase + 1];
                this.bodySprite.x = this.x + hitOffsets[animBase + 1];
            }
            this.weaponSprite.facing = this.facing;
            this.weaponSprite.draw(g, xOffset, yOffset);
            // The body is left out once onHit sets phase 3, or while the sprite is not active. The
            // weapon sprite and the flash still draw.
            if (this.bodySprite.active && this.phase != 3) {
                this.bodySprite.facing = this.facing;
                this.bodySprite.draw(g, xOffset, yOffset);
            }
            if (this.flashing) {
                this.drawFlash(g, xOffset, yOffset);
            }
        }
        this.wasAttacking = this.hidden && !this.wasAttacking;
        this.hidden = false;
    }

    // Index into the offset tables for the current facing and body state
    private int getPoseIndex() {
        // Returns one of 0, 2, 4, 6, 8 or 9, each naming a pair in offsetsA and offsetsB. Example:
        // facing 1 in phase 1 with animState2 16 gives 9, and facing -1 in phase 0 with animState2
        // 12 gives 0. Any other combination keeps 2 or 6.
        int pose = this.facing == -1 ? 6 : 2;
        switch (this.phase) {
            case 1: {
                switch (this.animState2) {
                    case 15: 
                    case 16: 
                    case 17: {
                        pose = this.facing == 1 ? 9 : 4;
                    }
                }
                break;
            }
            default: {
                switch (this.animState2) {
                    case 11: 
                    case 12: 
                    case 13: {
                        pose = this.facing == 1 ? 8 : 0;
                        break;
                    }
                }
            }
        }
        return pose;
    }

    /**
     * Deals 20 through canBeHit and switches the body to parts 10 with sequence 27. onStep case 27
     * then sets animState2 to 26 or 24 and plays sequence 28. Callers set animState2 to 23 or 25
     * before calling, so draw already uses the stab offsets.
     */
    private void stab(Creature target) {
        target.canBeHit(20);
        this.bodySprite = this.parts[10];
        this.startAnimation(this.bodySprite, frameSequences[27], 27);
    }

    /**
     * Sets the effect's frame and position from the current pose: a fixed per-pose shift plus the
     * same muzzle pair tryFire fires from. Poses 0 and 8 share frame 0, and poses 4 and 9 share
     * frame 2. Example: kind 1, phase 0, pose 2 gives frame 1, x + 10 + 32 = x + 42 and y + 2 - 23
     * = y - 21.
     */
    public void placeEffect(Sprite effect) {
        int poseIndex = this.getPoseIndex();
        int dx = 0;
        int dy = 0;
        switch (poseIndex) {
            case 0: 
            case 8: {
                effect.frame = 0;
                dy = -9;
                dx = -3;
                break;
            }
            case 2: {
                dy = 2;
                dx = 10;
                effect.frame = 1;
                break;
            }
            case 4: 
            case 9: {
                effect.frame = 2;
                dx = -1;
                dy = 19;
                break;
            }
            // Subtracting the effect's width puts its right edge one pixel right of the muzzle
            // point for the facing -1 pose.
            case 6: {
                dy = 2;
                dx = -effect.width + 1;
                effect.frame = 3;
            }
        }
        // Uses the same table rule as tryFire, so the effect lines up with the point the shot left
        // from.
        short[][] table = this.phase == 2 ? offsetsB : offsetsA;
        effect.x = this.x + dx + table[this.primaryWeapon.kind][poseIndex * 2];
        effect.y = this.y + dy + table[this.primaryWeapon.kind][2 * poseIndex + 1];
    }

    /**
     * Fires the primary weapon when usePrimary is set, otherwise the secondary, and returns
     * whether the Shot reported a fire. The primary result decides which animation applyState
     * plays next.
     */
    private boolean tryFire(boolean usePrimary) {
        Sprite effect = null;
        short[][] table;
        if (usePrimary) {
            table = offsetsA;
            if (this.phase == 2) {
                table = offsetsB;
            }
            int poseIndex = this.getPoseIndex();
            // The primary leaves from the hero's x and y plus the muzzle pair for its kind and
            // pose, and gets the pose as its direction argument.
            boolean fired = this.primaryWeapon.fire(this.x + table[this.primaryWeapon.kind][poseIndex * 2], this.y + table[this.primaryWeapon.kind][2 * poseIndex + 1], poseIndex, 1);
            // The effect is made only when the shot actually fired. For kind 5, createShotEffect
            // returns null, so no effect appears.
            if (fired) {
                // createShotEffect places the effect at the muzzle point, and placeEffect then
                // moves it by the pose shift and sets its frame.
                effect = this.createShotEffect(this.primaryWeapon.kind, poseIndex, table);
                if (effect != null) {
                    this.placeEffect(effect);
                    this.world.scheduleAction(new SpriteAction(effect, 5, 3));
                    this.world.scheduleAction(new SpriteAction(effect, 21, 0));
                    this.world.addLater(effect);
                }
            }
            return fired;
        }
        // The secondary shot gets secondaryDirection where the primary gets a pose index. States 10
        // and 11 set secondaryDirection to 6 or 2, the same values getPoseIndex returns by default
        // for facing -1 and 1.
        return this.secondaryWeapon.fire(this.x, this.y - this.height, this.secondaryDirection, 1);
    }

    /**
     * Kind 2 gets entity 199, kind 5 gets none, and every other kind gets entity 738, created at
     * the muzzle point with last argument 1. The row is read from primaryWeapon.kind, which equals
     * weaponKind for the one caller.
     */
    private Sprite createShotEffect(int weaponKind, int pose, short[][] table) {
        Sprite effect = null;
        switch (weaponKind) {
            case 2: {
                effect = ((DungeonScreen)this.world).createEntity(199, this.x + table[this.primaryWeapon.kind][pose * 2], this.y + table[this.primaryWeapon.kind][2 * pose + 1], 1);
                break;
            }
            case 5: {
                break;
            }
            default: {
                effect = ((DungeonScreen)this.world).createEntity(738, this.x + table[this.primaryWeapon.kind][pose * 2], this.y + table[this.primaryWeapon.kind][2 * pose + 1], 1);
            }
        }
        return effect;
    }

    /**
     * Scans layer 3 from its end, so the last-added match wins. MapActor and Walker entries are
     * skipped, and so are creatures in phase 3. Every other entry is cast to Creature. Returns
     * null when nothing overlaps.
     */
    private Creature findHitTarget() {
        int i = this.world.layers[3].size() - 1;
        while (i >= 0) {
            Object o = this.world.layers[3].elementAt(i);
            // overlaps uses this hero's phase-dependent box, so in phase 2 a target is matched
            // against the trimmed hero box instead of the two sprite boxes.
            if (!(o instanceof MapActor) && !(o instanceof Walker) && this.overlaps((Creature)o)) {
                Creature target = (Creature)o;
                if (target.phase != 3) {
                    return target;
                }
            }
            --i;
        }
        return null;
    }

    /**
     * Each case is a frameSequences index that a startAnimation call here passed along, so this
     * chains one animation into the next state. Example: state 45 plays sequence 18, and case 18
     * fires through state 28. On a fire, its sequence 19 leads to state 27 and sequence 21, then
     * to state 29 and sequence 20, and case 20 returns to idle through state 42.
     */
    public final void onStep(int step) {
        switch (step) {
            case 12: 
            case 16: 
            case 20: 
            case 24: {
                this.applyState((short)42);
                break;
            }
            case 13: {
                this.applyState((short)20);
                break;
            }
            case 11: {
                this.applyState((short)16);
                break;
            }
            case 22: {
                this.applyState((short)34);
                break;
            }
            case 25: {
                this.applyState((short)35);
                break;
            }
            case 1: {
                this.applyState((short)42);
                break;
            }
            // Sequence 10 comes from state 14, the key 32768 entry of row 0. State 18 then
            // resolves it into a stab or a primary shot.
            case 10: {
                this.applyState((short)18);
                break;
            }
            case 17: 
            case 15: 
            case 14: {
                this.applyState((short)39);
                break;
            }
            case 18: {
                this.applyState((short)28);
                break;
            }
            case 19: {
                this.applyState((short)27);
                break;
            }
            case 21: {
                this.applyState((short)29);
                break;
            }
            case 23: {
                this.applyState((short)33);
                break;
            }
            // Sequence 6 comes from command 8. Command 9 then plays sequence 7 and sets moveState
            // to 3 or 5 by facing.
            case 6: {
                this.applyCommand((short)9);
                break;
            }
            // Sequence 8 comes from command 12. Both cases reset through command 42.
            case 4: 
            case 8: {
                this.applyCommand((short)42);
                break;
            }
            case 28: {
                // In phase 2 the stab ends in parts 5 and state 39; otherwise it ends in the idle
                // body.
                if (this.phase == 2) {
                    this.bodySprite = this.parts[5];
                    this.applyState((short)39);
                    break;
                }
                this.applyState((short)42);
                break;
            }
            case 27: {
                // animState2 is set directly here, without applyState, to row 26 or 24. Column 6
                // of those rows leads to state 40 or 18 while sequence 28 plays.
                this.animState2 = this.phase == 2 ? (short)26 : (short)24;
                this.startAnimation(this.bodySprite, frameSequences[28], 28);
                break;
            }
            // applyCommand(42) clears keyMask, so key bit 2 is consumed again below while it
            // is still held. Without that, the held key would at once pick command 8 and state 44
            // from row 0 on the next input step.
            case 5: {
                this.applyCommand((short)42);
                if ((GameCanvas.keysHeld & 2) == 0) break;
                this.keyMask = 2;
                break;
            }
            case 9: {
                // Follows sequence 9 from onHit. It schedules actions 0 and 5 on the hero and
                // swaps the weapon sprite to parts 9 with sequence 26, which no case here handles.
                this.world.scheduleAction(new SpriteAction(this, 0, new int[]{2}, 20));
                this.world.scheduleAction(new SpriteAction(this, 5, (short)10, 80));
                this.weaponSprite = this.parts[9];
                this.startAnimation(this.weaponSprite, frameSequences[26], 26);
            }
        }
    }

    /**
     * Shared by commands 1 and 2, which set facing and moveState around it. It does not touch
     * velocityX.
     */
    private void enterWalkState() {
        this.weaponSprite = this.parts[1];
        this.startAnimation(this.weaponSprite, frameSequences[2], 2);
        this.walking = true;
    }

    private void spawnEffect(int entityId, Sprite source) {
        // The entity starts at the top of source (its y minus its height) with last argument 4. It
        // gets action 34 with a point 120 pixels higher and action 5 with 75, then is added in
        // front.
        Sprite effect = ((DungeonScreen)this.world).createEntity(entityId, source.x, source.y - source.height, 4);
        this.world.scheduleAction(new SpriteAction(effect, 34, new int[]{effect.x, effect.y - 120}, 0));
        this.world.scheduleAction(new SpriteAction(effect, 5, 75));
        this.world.addFront(effect);
    }

    /**
     * Reacts to the typeId of the touched sprite, and unknown ids do nothing. Ids 749, 750 and 751
     * are also what the first case drops, so those drops can be collected here.
     */
    public final void onCollide(Sprite other) {
        DungeonScreen world;
        switch (other.typeId) {
            case 197: 
            case 198: 
            case 359: 
            case 360: {
                int[] partIds = new int[]{749, 749, 749, 749, 749, 750, 751};
                int partId;
                world = (DungeonScreen)this.world;
                // nextInt() % 7 lies in -6 to 6, so Math.abs gives 0 to 6 with no overflow. Five
                // of the seven slots hold 749.
                partId = partIds[Math.abs(GameCanvas.random.nextInt() % partIds.length)];
                Sprite gib = world.createEntity(partId, other.x + other.width / 2, other.y, 4);
                gib.y -= gib.height;
                this.world.addFront(gib);
                // The value is 2 when the hero is at or left of the other sprite and -2 otherwise,
                // so its sign points from the hero toward the other sprite.
                this.world.scheduleAction(new SpriteAction(gib, 36, new int[]{this.x <= other.x ? 2 : -2}, 0));
                this.world.scheduleAction(new SpriteAction(gib, 12, 16));
                this.world.scheduleAction(new SpriteAction(gib, 3, 0));
                this.spawnEffect(369, other);
                break;
            }
            case 343: {
                this.secondaryWeapon.ammo += 4;
                // The ammo added per kind matches what a fresh Shot of that kind gets in
                // switchWeapon (30, 10 and 20). Kind 1 gets none.
                switch (this.primaryWeapon.kind) {
                    case 3: {
                        this.primaryWeapon.ammo += 30;
                        break;
                    }
                    case 2: {
                        this.primaryWeapon.ammo += 10;
                        break;
                    }
                    case 5: {
                        this.primaryWeapon.ammo += 20;
                    }
                }
                break;
            }
            case 749: {
                // Same id as the most common drop of the first case.
                this.adjustHealth(50);
                this.spawnEffect(187, other);
                break;
            }
            // Picking up the kind already held tops up its ammo. Any other kind replaces the
            // primary weapon through switchWeapon, which sets that kind's starting ammo.
            case 751: {
                if (this.primaryWeapon.kind == 3) {
                    this.primaryWeapon.ammo += 30;
                } else {
                    this.switchWeapon(3);
                }
                this.spawnEffect(367, other);
                break;
            }
            case 752: {
                if (this.primaryWeapon.kind == 2) {
                    this.primaryWeapon.ammo += 10;
                } else {
                    this.switchWeapon(2);
                }
                this.spawnEffect(368, other);
                break;
            }
            case 753: {
                if (this.primaryWeapon.kind == 5) {
                    this.primaryWeapon.ammo += 20;
                } else {
                    this.switchWeapon(5);
                }
                this.spawnEffect(370, other);
                break;
            }
            case 750: {
                this.secondaryWeapon.ammo += 4;
                this.spawnEffect(366, other);
                break;
            }
            case 701: {
                GameCanvas instance = GameCanvas.instance;
                // Increments levelIndex on the shared GameCanvas instance and flags levelComplete
                // on the screen.
                ++instance.levelIndex;
                ((DungeonScreen)this.world).levelComplete = true;
                this.canCollect = false;
            }
        }
    }

    /**
     * One direction slot is taken per tick, in the priority 16, 8, 4, 2, 1, then none, and bits in
     * keyMask are ignored. Each slot picks a column of nextCommands by moveState and of
     * nextStates by animState2. A zero entry means no change, because neither applyCommand nor
     * applyState has a case 0.
     */
    public void onInit() {
        // Masked bits are removed first, for example bit 2 after command 8 or state 45. A masked
        // key cannot trigger again until keyMask changes, as when command 42 clears it.
        int keys = GameCanvas.keysHeld & ~this.keyMask;
        // Example from idle with bit 16: command 5 starts the jump (phase 1, moveState 1), and
        // nextStates[0][5] is 5, which applyState ignores, so the body keeps its idle animation.
        if ((keys & 16) != 0) {
            this.applyCommand(nextCommands[this.moveState][5]);
            this.applyState(nextStates[this.animState2][5]);
        } else if ((keys & 8) != 0) {
            this.applyCommand(nextCommands[this.moveState][2]);
            this.applyState(nextStates[this.animState2][2]);
        } else if ((keys & 4) != 0) {
            this.applyCommand(nextCommands[this.moveState][1]);
            this.applyState(nextStates[this.animState2][1]);
        } else if ((keys & 2) != 0) {
            // The command runs before the state because applyCommand can change phase, which state
            // 44 reads. From idle with bit 2, command 8 sets phase 2, and then state 44 picks
            // parts 5 and animState2 19. After a jump, phase is 1 and the same state 44 picks
            // parts 7 and animState2 15.
            this.applyCommand(nextCommands[this.moveState][4]);
            this.applyState(nextStates[this.animState2][4]);
        } else if ((keys & 1) != 0) {
            this.applyCommand(nextCommands[this.moveState][3]);
            this.applyState(nextStates[this.animState2][3]);
        } else {
            // With no direction key, column 0 applies. For moveState 9 or 10 and animState2 9 or
            // 10, both lookups give 42, which returns walking to idle.
            this.applyCommand(nextCommands[this.moveState][0]);
            this.applyState(nextStates[this.animState2][0]);
        }
        // These two lookups use animState2 as the direction step above left it, so they chain off
        // the new state. Column 7 is 15 in every row that is not all zeros, and applyState(15)
        // fires the secondary weapon through tryFire(false).
        if ((GameCanvas.keysHeld & ~this.keyMask & 32768) != 0) {
            this.applyState(nextStates[this.animState2][6]);
        }
        if ((GameCanvas.keysPressed & 262144) != 0) {
            this.applyState(nextStates[this.animState2][7]);
        }
    }

    /**
     * Runs once, because the phase 3 guard blocks a second call. Row 6 of nextCommands is all zeros,
     * so movement input no longer changes anything. draw leaves the body out while phase is 3.
     */
    public void onHit() {
        if (this.phase != 3) {
            ((DungeonScreen)this.world).cameraTarget = null;
            this.idle = true;
            this.phase = 3;
            this.weaponSprite = this.parts[8];
            this.moveState = 6;
            this.startAnimation(this.weaponSprite, frameSequences[9], 9);
            this.world.scheduleAction(new SpriteAction(this, 20, 0));
            this.walking = false;
            GameCanvas.playSound(1003, false, 50);
        }
    }

    /**
     * Handles the lower side: weaponSprite, moveState, phase, facing, velocityX and keyMask.
     * Values without a case, including 0, do nothing. Commands 1, 2, 5, 8 and 12 have no effect
     * while dead, except that 1 and 2 clear walking.
     */
    private void applyCommand(short command) {
        switch (command) {
            case 5: {
                if (this.dead) break;
                this.weaponSprite = this.parts[3];
                this.startAnimation(this.weaponSprite, frameSequences[5], 5);
                this.world.scheduleAction(new SpriteAction(this, 1, JUMP_OFFSETS, 0));
                this.moveState = 1;
                this.phase = 1;
                break;
            }
            case 2: {
                if (this.dead) {
                    this.walking = false;
                    break;
                }
                this.facing = 1;
                this.enterWalkState();
                this.moveState = 10;
                break;
            }
            case 42: {
                this.weaponSprite = this.parts[1];
                this.startAnimation(this.weaponSprite, frameSequences[0], 0);
                this.walking = false;
                this.moveState = 0;
                this.phase = 0;
                this.velocityX = 0;
                this.keyMask = 0;
                // Bits 4 and 8 are cleared in the shared GameCanvas.keysHeld, so a left or right
                // key held through the reset is not seen by onInit until that bit is set again.
                GameCanvas.keysHeld &= 0xFFFFFFF3;
                break;
            }
            case 12: {
                // Only from animState2 21, which state 39 sets, and which state 40 sets when it
                // neither stabs nor fires.
                if (this.dead || this.animState2 != 21) break;
                this.startAnimation(this.weaponSprite, frameSequences[8], 8);
                this.moveState = this.facing == -1 ? (short)7 : (short)8;
                this.keyMask = 1;
                break;
            }
            case 6: {
                this.walking = true;
                // Only facing -1 gives a speed here; with init's speed 4, velocityX becomes -6.
                // Bits 4 and 8 are masked and cleared so they do not trigger again at once.
                this.velocityX = this.facing == -1 ? -(this.speed + 2) : 0;
                this.keyMask = 12;
                GameCanvas.keysHeld &= ~this.keyMask;
                break;
            }
            case 11: {
                this.facing = 1;
                this.moveState = 5;
                break;
            }
            case 1: {
                if (this.dead) {
                    this.walking = false;
                    break;
                }
                this.facing = -1;
                this.enterWalkState();
                this.moveState = 9;
                break;
            }
            case 9: {
                this.startAnimation(this.weaponSprite, frameSequences[7], 7);
                this.moveState = this.facing == -1 ? (short)3 : (short)5;
                break;
            }
            case 7: {
                this.walking = true;
                // Mirror of command 6 keyed on facing 1; with speed 4, velocityX is again -6.
                this.velocityX = this.facing == 1 ? -(this.speed + 2) : 0;
                this.keyMask = 12;
                GameCanvas.keysHeld &= ~this.keyMask;
                break;
            }
            case 10: {
                this.facing = -1;
                this.moveState = 3;
                break;
            }
            case 8: {
                // Allowed only while alive and from animState2 0, 3, 9, 10 or 24. It sets phase 2,
                // which switches overlaps to the trimmed hero box and tryFire and placeEffect to
                // offsetsB.
                if (this.dead || this.animState2 != 0 && this.animState2 != 10 && this.animState2 != 9 && this.animState2 != 3 && this.animState2 != 24) break;
                this.weaponSprite = this.parts[4];
                this.startAnimation(this.weaponSprite, frameSequences[6], 6);
                this.moveState = this.facing == -1 ? (short)2 : (short)4;
                this.phase = 2;
                this.keyMask = 2;
                this.walking = false;
            }
        }
    }

    /**
     * Handles the body side: bodySprite, animState2, firing and secondaryDirection. Values without
     * a case, including 0 and 5, do nothing. Cases 18 and 40 try a stab before shooting, and cases
     * 18, 28, 34 and 40 pick their animation by whether the primary fired.
     */
    private void applyState(short state) {
        switch (state) {
            case 1: 
            case 2: {
                this.bodySprite = this.parts[0];
                this.startAnimation(this.bodySprite, frameSequences[3], 3);
                this.animState2 = state == 1 ? (short)9 : (short)10;
                break;
            }
            case 14: {
                this.bodySprite = this.parts[2];
                this.startAnimation(this.bodySprite, frameSequences[10], 10);
                this.animState2 = 1;
                break;
            }
            case 15: {
                // Fires the secondary shot only, leaving the body animation and animState2 as they
                // are.
                this.tryFire(false);
                break;
            }
            case 16: {
                this.bodySprite = this.parts[2];
                this.startAnimation(this.bodySprite, frameSequences[13], 13);
                this.animState2 = 3;
                break;
            }
            case 35: {
                // Keeps the current bodySprite and only restarts it with sequence 24.
                this.animState2 = 18;
                this.startAnimation(this.bodySprite, frameSequences[24], 24);
                break;
            }
            case 28: {
                if (this.tryFire(true)) {
                    this.startAnimation(this.bodySprite, frameSequences[19], 19);
                    this.animState2 = 12;
                    break;
                }
                this.startAnimation(this.bodySprite, frameSequences[21], 21);
                this.animState2 = 13;
                break;
            }
            case 29: {
                this.startAnimation(this.bodySprite, frameSequences[20], 20);
                this.animState2 = 14;
                break;
            }
            case 27: {
                this.startAnimation(this.bodySprite, frameSequences[21], 21);
                this.animState2 = 13;
                break;
            }
            case 20: {
                this.bodySprite = this.parts[2];
                this.startAnimation(this.bodySprite, frameSequences[12], 12);
                this.animState2 = 4;
                break;
            }
            case 18: {
                Creature target = this.findHitTarget();
                if (target != null) {
                    this.animState2 = 23;
                    this.stab(target);
                    break;
                }
                this.bodySprite = this.parts[2];
                if (this.tryFire(true)) {
                    this.startAnimation(this.bodySprite, frameSequences[11], 11);
                    this.animState2 = 2;
                } else {
                    this.startAnimation(this.bodySprite, frameSequences[13], 13);
                    this.animState2 = 3;
                }
                break;
            }
            case 33: {
                this.animState2 = 17;
                this.startAnimation(this.bodySprite, frameSequences[25], 25);
                break;
            }
            case 10: {
                // States 10 and 11 come from nextStates rows 3, 24 and 26 on keys 4 and 8. They
                // leave the animation alone and only set the direction later passed to the
                // secondary shot.
                this.secondaryDirection = 6;
                break;
            }
            case 11: {
                this.secondaryDirection = 2;
                break;
            }
            case 42: {
                this.bodySprite = this.parts[0];
                this.startAnimation(this.bodySprite, frameSequences[1], 1);
                this.animState2 = 0;
                break;
            }
            case 44: {
                // In phase 1 this is the variant with parts 7 and animState2 15, for which
                // getPoseIndex returns 9 or 4. Otherwise, if alive, it uses parts 5 and animState2
                // 19.
                if (this.phase == 1) {
                    this.bodySprite = this.parts[7];
                    this.startAnimation(this.bodySprite, frameSequences[22], 22);
                    this.animState2 = 15;
                    break;
                }
                if (this.dead) break;
                this.bodySprite = this.parts[5];
                this.startAnimation(this.bodySprite, frameSequences[14], 14);
                this.animState2 = 19;
                break;
            }
            case 41: {
                this.bodySprite = this.parts[5];
                this.startAnimation(this.bodySprite, frameSequences[16], 16);
                this.animState2 = 22;
                break;
            }
            case 40: {
                Creature target = this.findHitTarget();
                if (target != null) {
                    this.animState2 = 25;
                    this.stab(target);
                    break;
                }
                this.bodySprite = this.parts[5];
                if (this.tryFire(true)) {
                    this.startAnimation(this.bodySprite, frameSequences[15], 15);
                    this.animState2 = 20;
                } else {
                    this.startAnimation(this.bodySprite, frameSequences[17], 17);
                    this.animState2 = 21;
                }
                break;
            }
            case 39: {
                this.bodySprite = this.parts[5];
                this.startAnimation(this.bodySprite, frameSequences[17], 17);
                this.animState2 = 21;
                break;
            }
            case 45: {
                // Only in phase 0. It masks key bit 2 so the held key does not also trigger
                // command 8 on the next tick.
                if (this.phase != 0) break;
                this.bodySprite = this.parts[6];
                this.startAnimation(this.bodySprite, frameSequences[18], 18);
                this.animState2 = 11;
                this.keyMask = 2;
                break;
            }
            case 34: {
                if (this.tryFire(true)) {
                    this.animState2 = 16;
                    this.startAnimation(this.bodySprite, frameSequences[23], 23);
                    break;
                }
                this.animState2 = 17;
                this.startAnimation(this.bodySprite, frameSequences[25], 25);
            }
        }
    }

    /**
     * Every comparison is strict, so edges that only touch do not count. Outside phase 2, a hit on
     * either sprite's box counts.
     */
    public boolean overlaps(Sprite that) {
        boolean result;
        if (this.phase == 2) {
            // Phase 2 uses the hero box with its top 14 pixels removed. Example: x 50, width 16, y
            // 100, height 40 accept a sprite whose x range crosses 50 to 66, whose bottom y is
            // greater than 74 and whose top y is less than 100.
            result = that.x + that.width > this.x && that.x < this.x + this.width && that.y > this.y - this.height + 14 && that.y - that.height < this.y;
        } else {
            boolean hitsWeapon = that.x + that.width > this.weaponSprite.x && that.x < this.weaponSprite.x + this.weaponSprite.width && that.y > this.weaponSprite.y - this.weaponSprite.height && that.y - that.height < this.weaponSprite.y;
            boolean hitsBody = that.x + that.width > this.bodySprite.x && that.x < this.bodySprite.x + this.bodySprite.width && that.y > this.bodySprite.y - this.bodySprite.height && that.y - that.height < this.bodySprite.y;
            result = hitsWeapon || hitsBody;
        }
        return result;
    }

    /**
     * Kinds 3, 2 and 5 start with 30, 10 and 20 ammo, and any other value gives kind 1 with ammo
     * -1. Every primary here uses entity id 710.
     */
    public final void switchWeapon(int weaponKind) {
        Shot newShot = null;
        switch (weaponKind) {
            case 3: {
                newShot = new Shot((short)3, (short)30, (DungeonScreen)this.world, 710, this);
                break;
            }
            case 2: {
                newShot = new Shot((short)2, (short)10, (DungeonScreen)this.world, 710, this);
                break;
            }
            case 5: {
                newShot = new Shot((short)5, (short)20, (DungeonScreen)this.world, 710, this);
                break;
            }
            default: {
                newShot = new Shot((short)1, (short)-1, (DungeonScreen)this.world, 710, this);
            }
        }
        if (this.primaryWeapon != null) {
            // With a previous weapon, controlPlayer runs only when the kind changes, the new
            // kind's sound id is not -1 and the old kind is not 5. On first use it always runs for
            // the new kind.
            if (newShot.kind != this.primaryWeapon.kind && Shot.soundIds[newShot.kind] != -1 && this.primaryWeapon.kind != 5) {
                GameCanvas.controlPlayer((short)1, Shot.soundIds[this.primaryWeapon.kind]);
                GameCanvas.controlPlayer((short)4, Shot.soundIds[newShot.kind]);
            }
        } else {
            GameCanvas.controlPlayer((short)4, Shot.soundIds[newShot.kind]);
        }
        this.primaryWeapon = null;
        this.primaryWeapon = newShot;
    }

    /**
     * Only the current primary shot resets it, to the kind 1 default that switchWeapon also uses.
     */
    public void onWeaponHit(Shot shot) {
        if (shot == this.primaryWeapon) {
            this.primaryWeapon = null;
            this.primaryWeapon = new Shot((short)1, (short)-1, (DungeonScreen)this.world, 710, this);
        }
    }
}
