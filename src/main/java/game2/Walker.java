/*
 * Drives an enemy that idles until the hero is in range, then either fires its weapon or, when the
 * hero is close, lunges at speed 3 and turns around. resetState restarts the idle animation and
 * calls chaseTarget, which moves animState through a small state machine. onStep maps the codes it
 * receives to a part and a SEQUENCES row. onHit plays the death sequence and queues two actions.
 */
package game2;

import game.GameCanvas;
import game.Sprite;
import game.SpriteAction;

public class Walker
extends Creature {
    private static final int STATE_0 = 0;
    private static final int STATE_1 = 1;
    private static final int STATE_2 = 2;
    private static final int STATE_3 = 3;
    private static final int STATE_4 = 4;
    private static final int STATE_5 = 5;
    private static final int STATE_6 = 6;
    private static final int STATE_7 = 7;
    private static final int STATE_8 = 8;
    private static final int STATE_9 = 9;
    private static final int STATE_10 = 10;
    private static final int STATE_11 = 11;
    private static final int STATE_12 = 12;
    private static final int STATE_13 = 13;
    /**
     * Passed whole to the action that chaseTarget schedules in state 2; its 24 values fall from 18
     * to -10.
     */
    protected static final int[] LUNGE_OFFSETS = new int[]{
        18, 16, 16, 14, 14, 12, 10,
        8, 8, 6, 6, 4, 4, 2, 2, 0,
        0, -2, -4, -6, -6, -8, -8, -10
    };
    /**
     * Frame lists. Each caller passes as endCode the STATE constant equal to the row index, so row
     * 3 is started with endCode 3.
     */
    private static final short[][] SEQUENCES = new short[][]{
        {0, 0, 0, 0, 0, 0},         //0
        {4, 4, 4, 4, 4, 4},         //1
        {0, 1, 0},                  //2
        {0, 0, 0, 0, 0},            //3
        {2, 2, 2, 2, 2, 2, 2, 2},   //4
        {1, 1, 1},                  //5
        {4},                        //6
        {4, 3, 4},                  //7
        {1, 1, 1, 1, 1},                //8
        {2, 2, 2, 2, 2, 2, 2, 2},       //9
        {0, 0, 0},                      //10
        {0},                            //11
        {0, 0, 0},                      //12
        {0, 0, 0}                       //13
    };

    /**
     * chaseTarget reads only row 3. Three of its seven entries pick STATE_7, which fires the
     * weapon; the other four stay in STATE_3. ANIM_6 has the same value as STATE_6.
     */
    private static final short[][] WALKER_STATES = new short[][]{
        {STATE_3},
        {STATE_3},
        new short[]{},
        {STATE_7, STATE_7, STATE_7, STATE_3, STATE_3,
            STATE_3, STATE_3},
        {ANIM_6},
        {ANIM_6},
        {ANIM_6},
        {ANIM_6},};
    /**
     * Chooses idle sequence 0 or 1, lunge sequence 2 or 7, and the side the shot leaves from.
     */
    private boolean facingRight = true;

    public Walker(Sprite[] spriteArray, int n, int n2,
                  DungeonScreen dungeonScreen, int n3) {
        super(spriteArray, n, n2, dungeonScreen, n3);
        // Health and its cap both start at 100.
        this.originFrame = (this.frameCount = 100);
        this.stateTable = Walker.WALKER_STATES;
        this.hitRange = 176;
        this.primaryWeapon = new Shot((short) 8, (short) -1,
                (DungeonScreen) this.world,
                739, (Creature) this);
        this.world.scheduleAction(new SpriteAction(this, 3, 0));
        this.resetState();
    }

    /**
     * Returns to part 0 with the idle sequence for the current facing and stops walking. It then
     * lets chaseTarget pick the next state, unless the walker is dead or no hero exists.
     */
    @Override
    protected void resetState() {
        this.partIndex = 0;
        if (this.facingRight) {
            this.startAnimation(this.parts[this.partIndex],
                    SEQUENCES[0], STATE_0);
        } else {
            this.startAnimation(this.parts[this.partIndex],
                    SEQUENCES[1], STATE_1);
        }
        this.frameTimer = 0;
        this.walking = false;
        if (this.phase != PHASE_DEAD && GameCanvas.instance.hero != null) {
            this.chaseTarget();
        }
    }

    /**
     * Codes 2, 4, 7 and 9 use part 1, codes 3, 5, 8 and 10 use part 0, and code 12 uses part 2.
     * Each starts the SEQUENCES row whose index equals the endCode it passes, so code 2 starts row
     * 3 with endCode 3. Codes 4, 5, 9 and 10 also stop walking. Codes 6 and 11 set state 3 and
     * rerun resetState, and any other code only reruns resetState.
     */
    public final void onStep(int n) {
        switch (n) {
            case CODE_2: {
                this.partIndex = 1;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[3], STATE_3);
                return;
            }
            case CODE_3: {
                this.partIndex = 0;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[4], STATE_4);
                return;
            }
            case CODE_4: {
                this.partIndex = 1;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[5], STATE_5);
                this.walking = false;
                return;
            }
            case CODE_5: {
                this.partIndex = 0;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[6], STATE_6);
                this.walking = false;
                return;
            }
            case CODE_6:
            case CODE_11: {
                this.animState = STATE_3;
                this.resetState();
                return;
            }
            case CODE_7: {
                this.partIndex = 1;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[8], STATE_8);
                return;
            }
            case CODE_8: {
                this.partIndex = 0;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[9], STATE_9);
                return;
            }
            case CODE_9: {
                this.partIndex = 1;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[10], STATE_10);
                this.walking = false;
                return;
            }
            case CODE_10: {
                this.partIndex = 0;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[11], STATE_11);
                this.walking = false;
                return;
            }
            case CODE_12: {
                this.partIndex = 2;
                this.startAnimation(this.parts[this.partIndex], SEQUENCES[13], STATE_13);
                return;
            }
            default: {
                this.resetState();
            }
        }
    }


    /**
     * Clears stateFlags, then falls back to state 0 whenever the hero is more than hitRange away
     * horizontally or more than 104 away vertically. Within range, state 0 moves to 1 when dx is
     * below hitRange, and 1 moves to 3. State 3 lunges through state 2 when dx is under 48, or
     * else draws from row 3. States without a case, such as 6, are left alone, so the walker stays
     * in 6 until onStep's code 6 or 11 sets 3.
     */
    public void chaseTarget() {
        this.stateFlags = 0;
        int n = Math.abs(this.x - GameCanvas.instance.hero.x);
        int n2 = Math.abs(this.y - GameCanvas.instance.hero.y);
        if (n > this.hitRange
                || n2 > 104) {
            this.animState = STATE_0;
            return;
        }
        switch (this.animState) {
            case STATE_0: {
                if (n >= this.hitRange)
                    break;
                this.animState = STATE_1;
                break;
            }
            case STATE_1: {
                // ORing 0 leaves stateFlags at 0 from the reset above.
                this.setFlag(0);
                this.animState = STATE_3;
                break;
            }
            case STATE_2: {
                this.setFlag(4);
                this.world.scheduleAction(
                        new SpriteAction(this, 1,
                                Walker.LUNGE_OFFSETS, 2));
                this.partIndex = 0;
                if (this.facingRight) {
                    this.startAnimation(this.parts[this.partIndex],
                            SEQUENCES[2], STATE_2);
                    this.speed = 3;
                } else {
                    this.startAnimation(this.parts[this.partIndex],
                            SEQUENCES[7], STATE_7);
                    this.speed = -3;
                }
                this.walking = true;
                // The speed sign follows facing. facingRight flips only after the lunge sequence
                // is chosen, so the next idle and lunge use the other side.
                this.facingRight = !this.facingRight;
                this.animState = STATE_6;
                break;
            }
            case STATE_3: {
                if (n < 48) {
                    this.animState = STATE_2;
                    break;
                }
                if (this.stateTable[this.animState].length > 1) {
                    this.animState = this.stateTable[this.animState][Math.abs(GameCanvas.random.nextInt() % this.stateTable[this.animState].length)];
                    break;
                }
                this.animState = this.stateTable[this.animState][0];
                break;
            }
            case STATE_7: {
                this.animState = STATE_3;
                // Shoots from 5 pixels inside the left edge when facingRight, otherwise 5 inside
                // the right edge, 20 above y. The direction is 6 when facing right and 2
                // otherwise.
                this.primaryWeapon.fire(
                        this.x + (this.facingRight ? 5 : this.width - 5),
                        this.y - 20, this.facingRight ? 6 : 2, 1);
                break;
            }
        }
    }

    /**
     * Marks the walker dead and idle, so tick neither calls onHit again nor runs onInit, and
     * resetState stops chasing. It plays SEQUENCES[12] on part 2 with endCode 12, then queues
     * action 0 with argument 2 after 20 ticks and action 5 after 80.
     */
    @Override
    public void onHit() {
        this.phase = PHASE_DEAD;
        this.idle = true;
        this.partIndex = 2;
        this.walking = false;
        this.startAnimation(this.parts[this.partIndex],
                SEQUENCES[12], STATE_12);
        this.world.scheduleAction(
                new SpriteAction(this, 0, new int[]{2}, 20));
        this.world.scheduleAction(new SpriteAction(this, 5, 80));
    }
}
