/*
 * Enemy creature whose mood, set by setMood, picks its weapon, ranges, volley size and state
 * table. chooseAction runs a state machine in animState, driven by the horizontal distance to the
 * hero. resetState runs from the constructor and from every onStep; it restarts the idle pose and
 * calls chooseAction, which writes direction bits into stateFlags. onInit then turns those bits
 * into facing, walking and a pose. bursts is shared: chooseAction spends it on shots, and
 * updateDirection and state 7 refill it. onHit starts the fall through action 15, and onDeath
 * replaces the creature with three explosions.
 */
package game2;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import game.Sprite;
import game.SpriteAction;

/**
 * Plane whose mood picks its weapon, ranges and state table, and whose chooseAction steers it
 * by its distance to the hero.
 */
public class Slime extends Creature {

    /**
     * Indices into walkAnims, also passed to startAnimation as the animation id.
     */
    private static final short ANIM_IDLE = 0;
    private static final short ANIM_WALK = 1;
    private static final short ANIM_ATTACK = 2;
    private static final short ANIM_HIT = 3;

    /**
     * Pose sequences indexed by the ANIM_ constants.
     */
    private static final short[][] walkAnims = new short[][]{
        {1, 1},
        {0, 0},
        {2, 2},
        {0}, //hit
    };

    /**
     * State tables: the row is the current state and its entries are the candidates for the next
     * one. Empty rows must never be reached while that table is in use, because pickNextState
     * reads entry 0.
     */
    private static final short[][] idleAnims = new short[][]{
        {0}, {1}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0]};
    /**
     * From state 3, pickNextState chooses 3 four times in five and 7 once, and state 7 leads back
     * to 1. Only moods 3, 4 and 6 use this table, and only they ever reach states 3 and 7.
     */
    private static final short[][] attackAnims = new short[][]{
        {0}, {1}, new short[0], {3, 3, 3, 3, 7}, new short[0], new short[0], new short[0], {1}};

    /**
     * How close, in horizontal pixels, the hero must be before moods 3, 4 and 6 switch to shooting
     * and the default mood fires.
     */
    private int attackRange;
    /**
     * setMood always overwrites this 200 with 300, or with 250 in its default branch. Only the
     * default mood reads it.
     */
    private int detectRange = 200;
    /**
     * bursts is the number of shots left in the current volley. Mood 3 and the default mood keep
     * the starting 3 on the first setMood, and later calls leave whatever an earlier mood set.
     */
    private int maxBursts = 3, bursts = maxBursts;

    private static final short STATE_PATROL = 1;
    private static final short STATE_SHOOT = 3;

    public Slime(Sprite[] parts, int x, int y, DungeonScreen world, int layer, short kind) {
        super(parts, x, y, world, layer);
        speed = 5;
        hitRange = 300;
        originFrame = frameCount = 30;
        // setMood must run before resetState, because resetState may call chooseAction,
        // which needs primaryWeapon and stateTable.
        setMood(kind);
        resetState();
        // Read after resetState, so the size is that of the pose it just started.
        width = parts[partIndex].width;
        height = parts[partIndex].height;
    }

    /**
     * Each call creates a new weapon and adds another hover action. maxBursts is only set for
     * kinds 2, 4, 5 and 6, and bursts with it.
     */
    public void setMood(short kind) {
        mood = kind;
        detectRange = 300;
        switch (kind) {
            case 2:
                maxBursts = 5;
                bursts = maxBursts;
                attackRange = 140;
                stateTable = idleAnims;
                // Every mood's weapon has unlimited ammo (-1), and kind 6 first fires after its
                // 10-tick starting cooldown.
                primaryWeapon = new Shot((short) 6, (short) -1, (DungeonScreen) world, 736, this);
                world.scheduleAction(new SpriteAction(this, 18, 0));
                break;
            case 3:
                attackRange = 10;
                stateTable = attackAnims;
                primaryWeapon = new Shot((short) 6, (short) -1, (DungeonScreen) world, 736, this);
                world.scheduleAction(new SpriteAction(this, 18, 0));
                break;
            case 4:
            case 6:
                attackRange = 10;
                maxBursts = 1;
                bursts = maxBursts;
                stateTable = attackAnims;
                // Kind 8 shots live 140 / 4 = 35 ticks, with 40 ticks between them.
                primaryWeapon = new Shot((short) 8, (short) -1, (DungeonScreen) world, 739, this);
                world.scheduleAction(new SpriteAction(this, 18, 0));
                break;
            case 5:
                maxBursts = 5;
                bursts = maxBursts;
                attackRange = 140;
                stateTable = idleAnims;
                // Shot kind 9 makes no projectile. Mood 5's visible shot is the sprite 52 that
                // chooseAction adds on each successful fire, which kind 9 allows again after 3
                // cooldown ticks.
                primaryWeapon = new Shot((short) 9, (short) -1, (DungeonScreen) world, 736, this);
                world.scheduleAction(new SpriteAction(this, 18, 0));
                break;
            default:
                stateTable = idleAnims;
                attackRange = 40;
                // Only the default mood watches a 250-pixel range and shoots within 40.
                detectRange = 250;
                primaryWeapon = new Shot((short) 6, (short) -1, (DungeonScreen) world, 736, this);
                world.scheduleAction(new SpriteAction(this, 18, 0));
        }
        // Both tables hold 0 at [0][0], so every plane starts in the waiting state 0.
        animState = stateTable[0][0];
    }

    /**
     * Zeroing frameTimer re-enables onInit's one-shot turn, and walking stays false until onInit
     * sees a direction bit.
     */
    protected final void resetState() {
        startAnimation(parts[partIndex], walkAnims[0], ANIM_IDLE);
        frameTimer = 0;
        walking = false;
        if (GameCanvas.instance.hero != null) {
            chooseAction();
        } else {
            // Without a hero no direction bit is set, so onInit leaves the creature standing.
            stateFlags = 0;
        }
    }

    /**
     * The part keeps its own facing: the strip has a frame for each direction.
     */
    public void draw(Graphics g, int dx, int dy) {
        // The part draws from its own x and y, so they are copied in first.
        parts[partIndex].x = x;
        parts[partIndex].y = y;
        if (!hidden) {
            parts[partIndex].draw(g, dx, dy);
        }
        // Size is re-read after drawing, so later edge checks use the size of the frame just
        // drawn.
        width = parts[partIndex].width;
        height = parts[partIndex].height;
        // hidden hides a single frame and is cleared here after each draw.
        hidden = false;
    }

    /**
     * Turns around within 10 pixels of the left map edge or within width + 5 of the right one,
     * otherwise when the tile at the leading edge is type 1.
     */
    private void updateDirection() {
        // Every call refills the volley, so each direction check also renews the default mood's
        // shots.
        decisionTimer = DECISION_TIMER_MAX;
        bursts = maxBursts;
        // With a map 1000 px wide and a width of 40, any x from 11 to 954 passes. Outside that
        // band the creature turns without looking at tiles.
        if (!(x > 10 && x < DungeonScreen.tileTypes[0].length * DungeonScreen.tileWidth - width - 5)) {
            facing = facing != -1 ? -1 : 1;
        } else {
            int tileRow = y / DungeonScreen.tileHeight;
            // tile at the leading edge in the facing direction
            int tileCol = (x + (facing == 1 ? width : 0)) / DungeonScreen.tileWidth;
            if (DungeonScreen.tileTypes[tileRow][tileCol] == 1) {
                facing = facing == -1 ? 1 : -1;
            }
        }
    }

    public void onInit() {
        int flags = stateFlags;
        // A negative decisionTimer triggers the turn check, which also sets decisionTimer back to
        // DECISION_TIMER_MAX.
        if (decisionTimer < 0) {
            updateDirection();
        }
        // Bit 7 blocks the turn; bit 0 means left and bit 1 means right. Storing flags in
        // frameTimer keeps it non-zero, so this runs once until frameTimer returns to 0.
        if (frameTimer == 0 && (flags & 1 << 7) == 0 && (flags & 3) != 0) {
            // When both direction bits are set, left wins.
            if ((flags & 1) != 0) {
                facing = -1;
                // The left walk uses walkAnims[1] with ANIM_WALK, and the right one uses
                // walkAnims[2] with ANIM_ATTACK.
                startAnimation(parts[partIndex], walkAnims[1], ANIM_WALK);
            } else {
                facing = 1;
                startAnimation(parts[partIndex], walkAnims[2], ANIM_ATTACK);
            }
            walking = true;
            frameTimer = flags;
        }
    }

    /**
     * Needs a hero, which resetState checks first. stateFlags is cleared here and set again by
     * setFlag on the paths that move.
     */
    public final void chooseAction() {
        stateFlags = 0;
        int xDist = Math.abs(x - GameCanvas.instance.hero.x);
        switch (animState) {
            case 0:
                // hitRange is 300 from the constructor, so a plane wakes once the hero is within
                // 300 pixels horizontally.
                if (xDist < hitRange) {
                    animState = STATE_PATROL;
                } else {
                    // No flag is set here, so a waiting creature stays where it is.
                    animState = 0;
                }
                break;
            case STATE_PATROL:
                switch (mood) {
                    case 2:
                    case 5:
                        // The plane is removed once it is more than 100 pixels left of the view
                        // and has fired at least once; it only fires while left of the view's
                        // right edge.
                        if (x < world.cameraX - 100 && bursts != maxBursts) {
                            world.removeLater(this);
                        } else if (x < world.cameraX + 176 && primaryWeapon.fire(x + width / 2, y, 4, 3)) {
                            --bursts;
                            if (mood == 5) {
                                world.addLater(((DungeonScreen) world).createSprite(52, x, y));
                            }
                        }
                        // fire does not check bursts, so these moods keep firing whenever the
                        // weapon has cooled. Here bursts only shows whether a shot has gone since
                        // the last refill, which the removal test above needs.
                        setFlag(facing == -1 ? 1 : 2);
                        break;
                    case 3:
                    case 4:
                    case 6:
                        // With mood 3's range of 10, a hero 8 px away switches the state to
                        // shooting on this call. No flag is set, so onInit starts no walk.
                        if (xDist <= attackRange) {
                            animState = STATE_SHOOT;
                        } else {
                            facing = x > GameCanvas.instance.hero.x ? -1 : 1;
                            setFlag(facing == -1 ? 1 : 2);
                        }
                        break;
                    default:
                        // With the default ranges: beyond 250 px the creature turns to the hero
                        // and refills its volley. Between 40 and 250 px it keeps its facing. Under
                        // 40 px it fires until its 3 shots are spent.
                        if (xDist > detectRange) {
                            facing = x > GameCanvas.instance.hero.x ? -1 : 1;
                            bursts = maxBursts;
                        } else if (xDist < attackRange && bursts > 0) {
                            // fire returns false while cooling down, so only real shots use up
                            // bursts.
                            if (primaryWeapon.fire(x, y, 4, 3)) {
                                --bursts;
                            }
                        }
                        setFlag(facing == -1 ? 1 : 2);
                }
                break;
            case STATE_SHOOT:
                // State 3 is reached only with attackAnims, whose row 3 is not empty.
                animState = pickNextState(animState);
                break;
            case 7:
                // Counts only successful shots; after maxBursts of them the count refills and the
                // table picks the next state.
                if (primaryWeapon.fire(x + width / 2 - 7, y, 4, 3)) {
                    if (--bursts <= 0) {
                        bursts = maxBursts;
                        animState = pickNextState(animState);
                    }
                }
        }
    }

    /**
     * Math.abs of nextInt() % length gives 0 to length - 1. For row 3 of attackAnims, index 4
     * picks 7.
     */
    private short pickNextState(short prevState) {
        if (stateTable[prevState].length > 1) {
            return stateTable[prevState][Math.abs(GameCanvas.random.nextInt() % stateTable[prevState].length)];
        }
        return stateTable[prevState][0];
    }

    /**
     * step is not used. Each step starts the idle pose again and makes a new decision.
     */
    public final void onStep(int step) {
        resetState();
    }

    /**
     * Spawns three explosions at the quarter, three-quarter and half points, then removes the
     * plane. A 40 x 60 plane gives offsets (10, -15), (30, -45) and (20, -30).
     */
    public final void onDeath() {
        // Division comes before the multiply, so a width of 42 gives 42 / 4 * 3 = 30, not 31.
        int[] offsets = new int[]{
            width / 4, -height / 4,
            width / 4 * 3, -height / 4 * 3,
            width / 2, -height / 2};
        short[] frames = new short[]{0, 1, 2, 3, 4, 5, 6, 7};
        Sprite burst;
        for (int i = 0; i < 3; ++i) {
            burst = ((DungeonScreen) world).createEntity(717, x + offsets[i * 2], 0, 0);
            burst.sequence = frames;
            burst.y = y + offsets[i * 2 + 1];
            burst.frame = this.sequence[0];
            burst.sequenceIndex = 0;
            burst.active = false;
            // Each burst starts 3 frame ticks after the one before it; its action 5 comes eight
            // frame lengths after its action 8.
            world.scheduleAction(new SpriteAction(burst, 5, (frames.length + i * 3) * burst.frameTicks));
            world.scheduleAction(new SpriteAction(burst, 8, i * 3 * burst.frameTicks));
            world.addLater(burst);
        }
        // The creature is queued for removal in the same call that queues its explosions.
        world.removeLater(this);
    }

    /**
     * phase 3 guards against repeats, so only the first hit changes the pose. Action 15 lets the
     * plane fall until it lands and then calls onDeath.
     */
    public void onHit() {
        if (phase != PHASE_DEAD) {
            partIndex = 1;
            walking = false;
            speed = 3;
            startAnimation(parts[partIndex], walkAnims[ANIM_HIT], ANIM_HIT);
            world.scheduleAction(new SpriteAction(this, 15, 0));
            idle = true;
            // A non-zero frameTimer keeps onInit from turning or walking the falling creature.
            frameTimer = 1 << 9;
            phase = PHASE_DEAD;
        }
    }
}
