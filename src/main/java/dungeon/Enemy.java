/*
 * Drives one map enemy: the constructor sets base speed, range and frames, setMood arms it, and
 * reset plays the idle animation and, once a hero exists, runs updateBehavior. updateBehavior is a
 * state machine on the inherited state field that steers by horizontal distance to the hero; it
 * fires primaryWeapon and requests movement through setFlags. onSpawn reads those flags (bit 0
 * left, bit 1 right, bit 7 blocks) to set facing and start walking, and updateDirection turns the
 * enemy at map edges and blocking tiles. onDeath replaces the enemy with three staggered debris
 * boxes; onHit moves it to its hit part once.
 */
package dungeon;

import app.MainCanvas;
import app.Sprite;
import app.SpriteAction;
import javax.microedition.lcdui.Graphics;

/**
 * Enemy whose mood picks its weapon, ranges and state table, and whose updateBehavior steers it by
 * its distance to the hero.
 */
public class Enemy extends Actor {

    /**
     * Animation ids passed to playFrames; each also indexes its row in walkAnims.
     */
    private static final int ANIM_IDLE = 0; 
    private static final int ANIM_WALK = 1; 
    private static final int ANIM_ATTACK = 2; 
    private static final int ANIM_HIT = 3; 

    /**
     * Frame sequences indexed by the ANIM_* ids: row 1 is used when walking left, row 2 when
     * walking right, and row 3 by onHit.
     */
    private static final short[][] walkAnims = new short[][]{
            { Weapon.FRAME_1, Weapon.FRAME_1 },
            { Weapon.FRAME_0, Weapon.FRAME_0 },
            { Weapon.FRAME_2, Weapon.FRAME_2 },
            { Weapon.FRAME_0 }, //hit
    };

    /**
     * Row index is the current state; pickNextState picks one entry of that row. Row 0 holds 0, so
     * setMood starts every enemy in the waiting state 0.
     */
    private static final short[][] patrolStateTable = new short[][]{

                { 0 }, { 1 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], };
    /**
     * Row 3 (STATE_SHOOT) yields 3 four times in five and 7 once, so shooting repeats at random
     * before a burst; row 7 leads back to STATE_PATROL.
     */
    private static final short[][] shootStateTable = new short[][]{

                { 0 }, { 1 }, new short[0], { 3, 3, 3, 3, 7 }, new short[0], new short[0], new short[0], { 1 } };

    /**
     * Horizontal pixel distance at which the enemy fires or switches to STATE_SHOOT; setMood sets
     * it per mood.
     */
    private int attackRange;

    /**
     * Horizontal distance beyond which the default mood turns toward the hero and refills its
     * bursts.
     */
    private int detectRange = 200;

    /**
     * Successful shots left in the current burst; updateDirection and several states refill it
     * from maxBursts.
     */
    private int maxBursts = 3, bursts = maxBursts;

    /**
     * Values of state tested by updateBehavior; the waiting state 0 and the burst state 7 are used
     * as bare numbers.
     */
    public static final short STATE_PATROL = 1;
    public static final short STATE_CHASE = 2;
    public static final short STATE_SHOOT = 3;
    public static final short STATE_RETREAT = 4;
    public static final short STATE_TURN = 5;
    public static final short STATE_DIE = 6;

    public Enemy(Sprite[] img, int x, int y, MapScreen world, int threshold,
            short mood) {

        // range 300 is the distance at which state 0 wakes into STATE_PATROL.
        super(img, x, y, world, threshold);
        speed = 5;
        range = 300;
        startFrame = frameCount = 30;
        // setMood must run before reset, because reset may call updateBehavior, which needs
        // primaryWeapon and stateTable.
        setMood(mood);
        reset();
        // Size is read after reset so it matches the idle frame just played.
        width = parts[partIndex].width;
        height = parts[partIndex].height;

    }

    /**
     * Each call creates a new weapon and adds another SpriteAction. maxBursts is only set for
     * moods 2, 4, 5 and 6, and bursts with it.
     */
    public void setMood(short mood) {
        this.mood = mood;
        detectRange = 300;

        // Moods 2 and 5 patrol and fire at range 140, 3/4/6 close to 10 pixels and use the shoot
        // table, and any other mood patrols with range 40 and detectRange 250.
        switch (mood) {
            case 2:
                maxBursts = 5;
                bursts = maxBursts;
                attackRange = 140;
                stateTable = patrolStateTable;
                primaryWeapon = new Weapon(Weapon.STATE_6, (short) -1, (MapScreen) manager, 736, this);
                manager.addAction(new SpriteAction(this, 18, 0));
                break;
            case 3:
                attackRange = 10;
                stateTable = shootStateTable;
                primaryWeapon = new Weapon(Weapon.STATE_6, (short) -1, (MapScreen) manager, 736, this);
                manager.addAction(new SpriteAction(this, 18, 0));
                break;
            case 4:
            case 6:
                attackRange = 10;
                maxBursts = 1;
                bursts = maxBursts;
                stateTable = shootStateTable;
                primaryWeapon = new Weapon(Weapon.STATE_8, (short) -1, (MapScreen) manager, 739, this);
                manager.addAction(new SpriteAction(this, 18, 0));
                break;
            case 5:
                maxBursts = 5;
                bursts = maxBursts;
                attackRange = 140;
                stateTable = patrolStateTable;
                primaryWeapon = new Weapon(Weapon.STATE_9, (short) -1, (MapScreen) manager, 736, this);
                manager.addAction(new SpriteAction(this, 18, 0));
                break;
            default:
                stateTable = patrolStateTable;
                attackRange = 40;
                detectRange = 250;
                primaryWeapon = new Weapon(Weapon.STATE_6, (short) -1, (MapScreen) manager, 736, this);
                manager.addAction(new SpriteAction(this, 18, 0));
        }
       // Both tables start at entry 0, the waiting state.
       state = stateTable[0][0];
    }

    protected final void reset() {
        playFrames(parts[partIndex], walkAnims[0], ANIM_IDLE);
        timer = 0;
        walking = false;
        // Without a hero, flags is cleared so onSpawn starts no walk.
        if(MainCanvas.instance.hero != null)
            updateBehavior();
        else
            flags = 0;
    }

    /**
     * Copies the actor position into the current part before drawing, then refreshes the size
     * because the shown frame may change it.
     */
    public void paint(Graphics g, int dx, int dy) {
        parts[partIndex].x = x;
        parts[partIndex].y = y;
        if(!skipPaint)
            parts[partIndex].paint(g, dx, dy);
        width = parts[partIndex].width;
        height = parts[partIndex].height;
        // skipPaint hides just one frame; it is cleared after each paint.
        skipPaint = false;
    }

    /**
     * Runs when decisionTimer drops below zero; it rearms the timer for 5 and refills bursts, so
     * the default mood can fire again.
     */
    private void updateDirection() {
        decisionTimer = 5;
        bursts = maxBursts;
        // Outside the band from x 11 up to map width minus width minus 6, the facing is flipped.
        if (!(x > 10 && x < MapScreen.tileTypes[0].length * MapScreen.tileWidth - width - 5)) {
            facing = facing != -1 ? -1 : 1;
        } else {
            int tileRow = y / MapScreen.tileHeight;
            // tile at the leading edge in the facing direction
            int tileCol = (x + (facing == 1 ? width : 0)) / MapScreen.tileWidth;
            // Tile type 1 at the leading edge flips facing; e.g. facing 1, x 100, width 20 and
            // tileWidth 16 checks column 120 / 16 = 7.
            if (MapScreen.tileTypes[tileRow][tileCol] == 1) 
                facing = facing == -1 ? 1 : -1;
        }
    }

    /**
     * Starts a walk only when timer is 0, bit 7 of flags is clear and bit 0 or 1 is set; bit 0
     * wins if both are set.
     */
    public void onSpawn() {
        
        int flags = this.flags;
        
        
        if (decisionTimer < 0) {
            updateDirection();
        }
        
        if (timer == 0 && (flags & 1 << 7) == 0 && (flags & 3) != 0) {
            if ((flags & 1) != 0) {
                facing = -1;
                playFrames(parts[partIndex], walkAnims[1], ANIM_WALK);
            } else {
                facing = 1;
                playFrames(parts[partIndex], walkAnims[2], ANIM_ATTACK);
            }
            walking = true;
            // timer takes the flags value itself, so the next walk waits until timer is back at 0.
            timer = flags;
        }

    }

    /**
     * Needs a non-null hero, which reset checks first. flags is cleared here and set again by
     * setFlags on the paths that move.
     */
    public final void updateBehavior() {
        
        flags = 0;

        // Only the horizontal gap matters; vertical distance is never checked.
        int xDist = Math.abs(x - MainCanvas.instance.hero.x);
        
        switch (state) {

            // The enemy stays dormant until the hero is nearer than range (300 px).
            case 0 :
                if (xDist < range)
                    state = STATE_PATROL;
                else
                    state = 0;
                break;
            
            case STATE_PATROL :
                
                switch (mood) {
                    
                    case 2:
                    case 5:
                        
                        // The enemy is removed once it is more than 100 pixels left of the view
                        // and has fired at least once; it only fires while left of the view's
                        // right edge.
                        if (x < manager.offsetX - 100 && bursts != maxBursts) {
                            manager.removeSprite(this);
                        } else if (x < manager.offsetX + 176 && primaryWeapon.fire(x + width / 2, y, 4, 3) == true) {
                            --bursts;
                            if (mood == 5)
                                manager.addSprite(((MapScreen) manager).createObject(52, x, y));
                        }

                        // Keeps walking in the current facing; flags 1 means left, 2 right.
                        setFlags(facing == -1 ? 1 : 2);
                        break;

                    case 3:
                    case 4:
                    case 6:
                        
                        // Inside attackRange the enemy stops, since no flags are set, and starts
                        // shooting; otherwise it turns toward the hero and walks.
                        if (xDist <= attackRange) {
                            state = STATE_SHOOT;
                        } else {
                            facing = x > MainCanvas.instance.hero.x ? -1 : 1;
                            setFlags(facing == -1 ? 1 : 2);
                        }
                        break;
                        
                    default:

                        // Example with the default mood (attackRange 40, detectRange 250): at 300
                        // px it turns toward the hero, at 100 px it walks on, at 30 px it fires
                        // while bursts remain.
                        if (xDist > detectRange) {
                            facing = x > MainCanvas.instance.hero.x ? -1 : 1;
                            bursts = maxBursts;
                        } else if (xDist < attackRange && bursts > 0) {
                            if (primaryWeapon.fire(x, y, 4, 3) == true ) {
                                --bursts;
                            }    
                        }
                        setFlags(facing == -1 ? 1 : 2);
                }
                break;

            // Only shootStateTable moods reach this; the next state is drawn from row 3.
            case STATE_SHOOT :
                state = pickNextState(state);
                break;

            // Each successful shot, fired 7 px left of centre, uses up a burst; a fire refused by
            // cooldown does not count. After the last one, bursts refill and row 7 sends the enemy
            // back to STATE_PATROL.
            case 7 :
                
                if (primaryWeapon.fire(x + width / 2 - 7, y, 4, 3) == true) {
                    if (--bursts <= 0) {
                        bursts = maxBursts;
                        state = pickNextState(state);
                    }
                }
        }

    }
        

    /**
     * The current state value is the row index into stateTable.
     */
    private short pickNextState(short prevState) {
        
        // Remainder of nextInt lies between -(length-1) and length-1, so abs gives a valid index;
        // e.g. -7 % 5 = -2 gives entry 2.
        if (stateTable[prevState].length > 1)
            return stateTable[prevState][Math.abs(MainCanvas.random.nextInt() % stateTable[prevState].length)];
        else
            return stateTable[prevState][0];
    }
    
    /**
     * Every event, whatever its value, resets animation and reruns the behaviour.
     */
    public final void onEvent(int event) {
        reset();
    }

    public final void onDeath() {
        
        // Pairs of (dx, dy) placing debris at one quarter, three quarters and half of the enemy's
        // size, upward; e.g. width 40 and height 20 give (10,-5), (30,-15), (20,-10).
        int[] offsets = new int[]{
                width / 4, -height / 4,
                width / 4 * 3, -height / 4 * 3,
                width / 2, -height / 2, };
        
        // One frame list is shared by all three debris sprites.
        short[] frames = new short[]{0, 1, 2, 3, 4, 5, 6, 7};

        Sprite spr;

        // Each box starts inactive and starts its action 3 frameTicks after the previous one; its
        // second action comes the length of the 8-frame list later.
        for (int i = 0; i < 3; ++i) {
            spr = ((MapScreen) manager).createBox(717, x + offsets[i * 2], 0, 0);
            spr.frames = frames;
            spr.y = y + offsets[i * 2 + 1];
            spr.frame = this.frames[0];
            spr.frameIndex = 0;
            spr.active = false;
            manager.addAction(new SpriteAction(spr, 5, (
                    frames.length + i * 3) * spr.frameTicks));
            manager.addAction(new SpriteAction(spr, 8, i * 3 * spr.frameTicks));
            manager.addSprite(spr);
        }

        // The enemy leaves the map once its debris is queued.
        manager.removeSprite(this);
    }

    public void onHit() {
        
        // phase 3 marks the hit state, so repeated hits do nothing.
        if (phase != 3) {
            
            partIndex = 1;
            walking = false;
            speed = 3;
            playFrames(parts[partIndex], walkAnims[ANIM_HIT], ANIM_HIT);
            manager.addAction(new SpriteAction(this, 15, 0));
            idle = true;
            // Long timer (512) keeps onSpawn from starting a walk while hit.
            timer = 1 << 9;
            phase = 3;
        }
    }
}
