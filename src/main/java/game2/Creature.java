/*
 * Provides the base creature: a sprite that shows one of several part sprites and keeps its health
 * in frameCount. Each tick it checks for death, runs a behavior hook, optionally walks, and cools
 * down its weapons before the Sprite tick. Subclasses override onHit and the empty hooks
 * resetState, onInit, onDeath and onWeaponHit, and they start part animations through
 * startAnimation. Damage arrives through canBeHit or accepts and passes into adjustHealth.
 * adjustHealth clamps health, hides the creature for one draw and restarts the flash state that
 * drawFlash plays back.
 */
package game2;

import javax.microedition.lcdui.Graphics;

import game.Sprite;
import game.SpriteWorld;

public class Creature
extends Sprite {
    /**
     * Bits managed by setFlag and clearFlag; setFlag keeps bits 1 and 2 from being set together.
     */
    public int stateFlags = 0;
    public int frameTimer = 0;
    public boolean idle = false;
    public boolean walking = false;
    public boolean checkBlocked = false;
    public boolean blocked = false;
    public boolean invulnerable = false;
    protected Sprite[] parts;
    public Shot primaryWeapon;
    public Shot secondaryWeapon;
    public int secondaryDirection = 2;
    public int heldKeys = 0;
    protected static final int DECISION_TIMER_MAX = 5;
    protected int keyMask;
    protected int lastX = -1;
    protected int decisionTimer = DECISION_TIMER_MAX;
    /**
     * Flash playback: drawFlash reads rows flashIndex to flashIndex + 2 of FLASH_OFFSETS at column
     * flashFrame. It clears flashing once the column passes the end of row flashIndex.
     */
    protected boolean flashing = false;
    protected int flashFrame = 0;
    protected int flashColor;
    protected int flashIndex;
    /**
     * Each row holds x, y pairs taken from the creature's center. Rows 0 to 2 hold 22 values (11
     * steps) and rows 3 to 5 hold 18 (9 steps). drawFlash reads three consecutive rows, so
     * flashIndex must be at most 3, and the two rows after it must be at least as long as it.
     */
    protected static final short[][] FLASH_OFFSETS = new short[][]{
        {
            0, 0, 3, -3, 4, -5, 7, -6,
            9, -5, 12, -4,
            13, -2, 14, 1, 15, 3, 16, 5, 17, 8
        }, {
            -1, -1, 0, -2,
            1, -4, 2, -5,
            3, -6, 4, -7,
            6, -7, 8, -8,
            9, -7, 10, -7,
            12, -7,
        }, {
            0, -1, 3,
            -3, 4, -5,
            7, -6, 9,
            -6, 12,
            -4, 13, -2,
            14, 1, 15,
            2, 16, 5,
            17, 8
        }, {
            3, 0, -2, -4, -5,
            -6, -9, -11, -12, -16, -16, -20,
            -18, -23, -20, -25, -30, 8
        }, {
            2, 2, -5, 4,
            -10, 3, -12,
            4, -16, 4,
            -20, 5, -23,
            6, -27, 7,
            -30, 8
        }, {
            0, 0, 6, -2, 12,
            -4, 16, -6, 24,
            -9, 30, -10, 35,
            -11, -27, 7, -30, 8
        }
    };
    /**
     * Of these, only PHASE_DEAD is compared against phase in this code; it stops tick from calling
     * onHit again.
     */
    public static final int PHASE_IDLE = 0;
    public static final int PHASE_ATTACK = 1;
    public static final int PHASE_HURT = 2;
    public static final int PHASE_DEAD = 3;
    public int phase = 0;
    public boolean dead2 = false;
    protected static final int[] JUMP_OFFSETS = new int[]{
        12, 11, 10, 10, 9, 8,
        8, 7, 6, 6, 5, 4, 4, 4,
        4, 4, 3, 2, 2, 1, 0,
        0, -1, -2, -2, -3
    };
    protected static final short ANIM_0 = 0;
    protected static final short ANIM_1 = 1;
    protected static final short ANIM_2 = 2;
    protected static final short ANIM_3 = 3;
    protected static final short ANIM_4 = 4;
    protected static final short ANIM_5 = 5;
    protected static final short ANIM_6 = 6;
    protected static final short ANIM_7 = 7;
    public static final short EVENT_0 = (short) 0;
    public static final short EVENT_1 = (short) 1;
    public static final short EVENT_2 = (short) 2;
    public static final short EVENT_3 = (short) 3;
    public static final short EVENT_4 = (short) 4;
    public static final short EVENT_5 = (short) 5;
    public static final short EVENT_6 = (short) 6;
    public static final short EVENT_7 = (short) 7;
    public static final short EVENT_8 = (short) 8;
    public static final short EVENT_9 = (short) 9;
    public static final short EVENT_10 = (short) 10;
    public static final short EVENT_11 = (short) 11;
    public static final short CMD_1 = (short) 1;
    public static final short CMD_2 = (short) 2;
    public static final short CMD_3 = (short) 3;
    public static final short CMD_4 = (short) 4;
    public static final short CMD_5 = (short) 5;
    public static final short CMD_6 = (short) 6;
    public static final short CMD_7 = (short) 7;
    public static final short CMD_8 = (short) 8;
    public static final short CMD_11 = (short) 11;
    public static final short CMD_12 = (short) 12;
    public static final short CMD_13 = (short) 13;
    public static final short CMD_14 = (short) 14;
    public static final short CMD_15 = (short) 15;
    public static final short CMD_16 = (short) 16;
    public static final short CMD_17 = (short) 17;
    public static final short CMD_18 = (short) 18;
    public static final short CMD_19 = (short) 19;
    public static final short CMD_20 = (short) 20;
    public static final short CMD_21 = (short) 21;
    public static final short CMD_22 = (short) 22;
    public static final short CMD_23 = (short) 23;
    public static final short CMD_24 = (short) 24;
    public static final short CMD_25 = (short) 25;
    public static final short CMD_26 = (short) 26;
    public static final short CODE_0 = (short) 0;
    public static final short CODE_1 = (short) 1;
    public static final short CODE_2 = (short) 2;
    public static final short CODE_3 = (short) 3;
    public static final short CODE_4 = (short) 4;
    public static final short CODE_5 = (short) 5;
    public static final short CODE_6 = (short) 6;
    public static final short CODE_7 = (short) 7;
    public static final short CODE_8 = (short) 8;
    public static final short CODE_9 = (short) 9;
    public static final short CODE_10 = (short) 10;
    public static final short CODE_11 = (short) 11;
    public static final short CODE_12 = (short) 12;
    public static final short CODE_13 = (short) 13;
    public static final short CODE_14 = (short) 14;
    public static final short CODE_15 = (short) 15;
    public static final short CODE_16 = (short) 16;
    public static final short CODE_17 = (short) 17;
    public static final short CODE_18 = (short) 18;
    public static final short CODE_19 = (short) 19;
    public static final short CODE_20 = (short) 20;
    public static final short CODE_21 = (short) 21;
    public static final short CODE_22 = (short) 22;
    public static final short CODE_23 = (short) 23;
    public static final short CODE_24 = (short) 24;
    public static final short CODE_25 = (short) 25;
    public static final short CODE_26 = (short) 26;
    public static final short CODE_27 = (short) 27;
    public static final short CODE_28 = (short) 28;
    public static final short CODE_29 = (short) 29;
    public static final short CODE_30 = (short) 30;
    public static final short CODE_31 = (short) 31;
    public static final short CODE_32 = (short) 32;
    public static final short CODE_33 = (short) 33;
    public static final short CODE_34 = (short) 34;
    public static final short CODE_35 = (short) 35;
    public static final short CODE_36 = (short) 36;
    public static final short CODE_37 = (short) 37;
    public static final short CODE_38 = (short) 38;
    public static final short CODE_39 = (short) 39;
    public static final short CODE_40 = (short) 40;
    public static final short CODE_41 = (short) 41;
    public static final short CODE_42 = (short) 42;
    public static final short CODE_43 = (short) 43;
    public static final short CODE_44 = (short) 44;
    public static final short CODE_45 = (short) 45;
    public static final int FLAG_NONE = 0;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final short NO_CODE = 0;
    /**
     * Index into parts of the sprite that draw shows; that sprite's size becomes this creature's
     * size.
     */
    protected int partIndex = 0;
    /**
     * Horizontal distance limit that Walker's chaseTarget compares against.
     */
    protected int hitRange;
    public short mood = 0;
    public short animState;
    public static final short DIR_0 = 0;
    public static final short DIR_1 = 1;
    public static final short DIR_2 = 2;
    public static final short DIR_3 = 3;
    public static final short DIR_4 = 4;
    public static final short DIR_5 = 5;
    public static final short DIR_6 = 6;
    public static final short DIR_7 = 7;
    public static final short DIR_8 = 8;
    public static final short DIR_9 = 9;
    /**
     * Successor table indexed by animState; each subclass assigns its own.
     */
    protected short[][] stateTable;

    /**
     * n and n2 are the position and n3 the layer value passed on to Sprite; the parts array is
     * kept by reference.
     */
    public Creature(Sprite[] spriteArray, int n, int n2,
                    SpriteWorld spriteWorld, int n3) {
        super(n, n2, spriteWorld, n3);
        this.parts = spriteArray;
    }

    /**
     * Empty hook; Walker overrides it to restart its idle animation.
     */
    protected void resetState() {
    }

    /**
     * Restarts a part at the first entry of sArray and records n as its endCode and this creature
     * as its onEnd. frame is set at once so the first entry shows before any tick; an empty array
     * throws ArrayIndexOutOfBoundsException.
     */
    protected final void startAnimation(Sprite sprite,
                                        short[] sArray, int n) {
        sprite.sequence = sArray;
        sprite.sequenceIndex = 0;
        sprite.tickCounter = 0;
        sprite.playing = true;
        sprite.endCode = n;
        sprite.onEnd = this;
        sprite.frame = sprite.sequence[0];
    }

    /**
     * Moves the current part to this creature's position and facing, draws it, then adopts the
     * part's size. As a result, width and height follow whichever part was drawn last. A true
     * hidden skips only one frame because it is reset after the check; adjustHealth sets it on
     * damage.
     */
    @Override
    public void draw(Graphics graphics, int n, int n2) {
        if (!this.hidden) {
            this.parts[this.partIndex].x = this.x;
            this.parts[this.partIndex].y = this.y;
            this.parts[this.partIndex].facing = this.facing;
            this.parts[this.partIndex].draw(graphics, n, n2);
            this.width = this.parts[this.partIndex].width;
            this.height = this.parts[this.partIndex].height;
        }
        this.hidden = false;
    }

    protected void drawFlash(Graphics graphics, int n,
                             int n2) {
        // Resets the clip to a 176 by 208 rectangle at the origin before drawing.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(this.flashColor);
        for (int i = 0; i < 3; ++i) {
            // One 3 by 2 rectangle comes from each of the three rows, placed around the center (x
            // + width/2, y - height/2) and shifted by the camera.
            graphics.fillRect(
                    FLASH_OFFSETS[this.flashIndex + i][this.flashFrame]
                            + this.x + this.width / 2 - n,
                    FLASH_OFFSETS[this.flashIndex + i][this.flashFrame + 1]
                            + this.y - this.height / 2 - n2, 3, 2);
        }
        // Each call advances one x, y pair, so a 22-value row finishes after 11 calls.
        this.flashFrame += 2;
        if (this.flashFrame >= FLASH_OFFSETS[this.flashIndex].length) {
            this.flashing = false;
        }
    }

    @Override
    public void tick() {
        // Boss and Walker set PHASE_DEAD in onHit, so this fires once for them.
        if (this.frameCount <= 0 && this.phase != PHASE_DEAD) {
            this.onHit();
        }
        // onInit is the per-tick behavior hook, skipped while idle.
        if (!this.idle) {
            this.onInit();
        }
        if (this.walking) {
            // decisionTimer counts walking ticks spent without horizontal movement. It refills to
            // 5 whenever the creature is not walking.
            if (this.lastX == this.x) {
                this.decisionTimer--;
            }
            // blocked is recomputed before the move only while checkBlocked is set; otherwise it
            // keeps its last value.
            if (this.checkBlocked) {
                this.blocked = DungeonScreen.isBlocked(this, this.facing);
            }
            // lastX is taken before moveAndCollide, so the next tick's comparison catches a move
            // that left x unchanged.
            this.lastX = this.x;
            DungeonScreen.moveAndCollide(this, this.facing,
                    this.world.cameraX, this.world.cameraY);
        } else {
            this.decisionTimer = DECISION_TIMER_MAX;
        }
        // Weapons cool down every tick, whether walking or not.
        if (this.primaryWeapon != null) {
            this.primaryWeapon.tickCooldown();
        }
        if (this.secondaryWeapon != null) {
            this.secondaryWeapon.tickCooldown();
        }
        super.tick();
    }

    public void onInit() {
    }

    public final void setFlag(int n) {
        // Setting 1 clears 2 and setting 2 clears 1, because -3 and -2 are ~2 and ~1. Any other
        // value is simply ORed in, so setFlag(0) changes nothing.
        if (n == 1) {
            this.stateFlags &= -3;
        } else if (n == 2) {
            this.stateFlags &= -2;
        }
        this.stateFlags |= n;
    }

    public final void clearFlag(int n) {
        // Clears the bit in both the current flags and keyMask.
        this.stateFlags &= ~n;
        this.keyMask &= ~n;
    }

    public void setMood(short s) {
        this.mood = s;
    }

    /**
     * Returns false without change once health is 0. Otherwise it subtracts n and returns true,
     * even when that takes health to 0.
     */
    public boolean canBeHit(int n) {
        if (this.frameCount <= 0) {
            return false;
        }
        this.adjustHealth(-n);
        return true;
    }

    @Override
    public boolean accepts(Object object) {
        // A MapActor deals its damage. Any other object is accepted without damage.
        return object instanceof MapActor ? this.canBeHit(((MapActor) object).damage) : true;
    }

    public void onDeath() {
    }

    /**
     * A negative n counts as a hit: it hides the creature for the next draw and restarts the
     * flash. The result is clamped to 0 through originFrame; with originFrame 100 and frameCount
     * 95, +10 gives 100 and -120 gives 0.
     */
    protected final void adjustHealth(int n) {
        if (n < 0) {
            this.hidden = true;
            this.flashing = true;
            this.flashFrame = 0;
        }
        int n2 = this.frameCount + n;
        if (n2 > this.originFrame) {
            this.frameCount = this.originFrame;
        } else if (n2 <= 0) {
            this.frameCount = 0;
        } else {
            this.frameCount = n2;
        }
    }

    public void onWeaponHit(Shot shot) {
    }
}
