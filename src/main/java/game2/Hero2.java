/*
 * Runs a boss-like creature whose mood picks a state table, an engage range, weapon ammo and
 * holdPosition. Each resetState asks chooseAction to set animState and stateFlags from the current
 * state and the hero's distance. onInit then turns those flags into walking, jumping, a melee
 * strike or a weapon shot, but only while frameTimer is 0. onStep routes numbered events back into
 * resetState or into stun, special and hurt animations. accepts records which side the hit came
 * from in mode and subMode, and onHit and onStep read them.
 */
package game2;

import javax.microedition.lcdui.Graphics;
import game.GameCanvas;
import game.Sprite;
import game.SpriteAction;

/**
 * Boss-style creature whose behaviour is table-driven: the mood picks one of the state
 * tables, and chooseAction walks it, using the player's distance to choose the next state and
 * action flag.
 */
public class Hero2 extends Creature {

  private static final int STATE_IDLE = 0;
  private static final int STATE_WALK = 1;
  private static final int STATE_ATTACK = 2;
  private static final int STATE_BLOCK = 3;
  private static final int STATE_HURT = 4;
  private static final int STATE_DODGE = 5;
  private static final int STATE_CHARGE = 6;
  private static final int STATE_RETREAT = 7;
  private static final int STATE_HEAL = 8;
  private static final int STATE_SUMMON = 9;
  private static final int STATE_TAUNT = 10;
  private static final int STATE_STUN = 11;
  private static final int STATE_DEATH = 12;
  private static final int STATE_VICTORY = 13;
  private static final int STATE_CAST = 14;
  private static final int STATE_GUARD = 15;
  private static final int STATE_FLEE = 16;
  private static final int STATE_ROAR = 17;
  private static final int STATE_RECOVER = 18;
  private static final int STATE_SPECIAL = 19;

  /**
   * Indexed by the animation id given as startAnimation's third argument. For example, 1 is
   * walking, 6 the primary shot, 7 the secondary shot, 13 the melee strike and 14 to 16 the stun
   * sequence.
   */
  private static final short[][] FRAME_TABLE = {
    {2},
    {0, 1, 2, 3, 4, 5, 6, 7},
    {1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
    {4, 1, 2, 3},
    {3},
    {3, 2, 1, 4},
    {0, 1, 2},
    {0, 1, 2, 3, 4, 5, 6},
    {0, 0, 1, 1},
    {2, 2, 3, 3},
    {0},
    {1},
    {2},
    {0, 1, 2, 1, 2, 1, 2},
    {1, 2, 3},
    {3, 3},
    {2, 1},
    {1},
    {3},
    {0},
  };

  /**
   * These three arrays are indexed by mode (0 or 1) or subMode (0 to 2) and give animation ids in
   * FRAME_TABLE.
   */
  private static final int[] RETREAT_FRAMES = {8, 9};
  private static final int[] SPECIAL_FRAMES = {17, 18};
  private static final int[] HURT_FRAMES = {10, 11, 12};

  /**
   * Set to 0 or 1 in accepts from where the hit came from relative to facing. It selects the death
   * and special animations and the flash index.
   */
  private int mode;
  /**
   * For mode 0 this is randomly 0 or 1; for mode 1 it is always 2. It selects the hurt animation.
   */
  private int subMode;
  /**
   * In the walk state, the hero being closer than this makes the creature stop approaching.
   */
  private int range = 100;

  public boolean holdPosition = false;
  public boolean enraged = false;
  public boolean stunned = false;

  public static final short ACTION_STRIKE = 1;
  public static final short ACTION_GUARD = 2;
  public static final short ACTION_DODGE = 3;
  public static final short ACTION_SPECIAL = 4;
  public static final short ACTION_CHARGE = 5;
  public static final short ACTION_RETREAT = 6;
  public static final short ACTION_HEAL = 7;
  public static final short ACTION_SUMMON = 8;
  public static final short ACTION_TAUNT = 9;

  /**
   * Rows are indexed by state 0 to 9. Only the BLOCK and HURT rows hold several choices, for
   * example half RETREAT, a third BLOCK and a sixth DODGE in BLOCK here.
   */
  private static final short[][] COMBO_TABLE_A = {
    {STATE_IDLE},
    {STATE_WALK},
    {STATE_HEAL},
    {STATE_RETREAT, STATE_RETREAT, STATE_BLOCK, STATE_DODGE, STATE_BLOCK, STATE_RETREAT},
    {STATE_DODGE, STATE_WALK, STATE_WALK, STATE_BLOCK},
    {STATE_DODGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_SUMMON},
  };

  private static final short[][] COMBO_TABLE_B = {
    {STATE_IDLE},
    {STATE_WALK},
    {STATE_HEAL},
    {STATE_RETREAT, STATE_RETREAT, STATE_BLOCK, STATE_DODGE, STATE_DODGE, STATE_RETREAT},
    {STATE_DODGE, STATE_DODGE, STATE_BLOCK, STATE_BLOCK},
    {STATE_DODGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_SUMMON},
  };

  private static final short[][] COMBO_TABLE_C = {
    {STATE_IDLE},
    {STATE_WALK},
    {STATE_HEAL},
    {STATE_RETREAT, STATE_BLOCK, STATE_BLOCK, STATE_DODGE, STATE_DODGE, STATE_DODGE},
    {STATE_DODGE, STATE_DODGE, STATE_BLOCK, STATE_DODGE},
    {STATE_DODGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_SUMMON},
  };

  /**
   * Every row after the first leads to STATE_SUMMON.
   */
  private static final short[][] IDLE_TABLE = {
    {STATE_IDLE},
    {STATE_SUMMON},
    {STATE_SUMMON},
    {STATE_SUMMON},
    {STATE_SUMMON},
    {STATE_SUMMON},
    {STATE_SUMMON},
    {STATE_SUMMON},
    {STATE_SUMMON},
    {STATE_SUMMON},
  };

  private static final short[][] COMBO_TABLE_D = {
    {STATE_IDLE},
    {STATE_WALK},
    {STATE_HEAL},
    {STATE_RETREAT, STATE_RETREAT, STATE_BLOCK, STATE_RETREAT, STATE_BLOCK, STATE_RETREAT},
    {STATE_DODGE, STATE_BLOCK},
    {STATE_DODGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_SUMMON},
  };

  /**
   * Unlike the other tables, BLOCK here always leads straight to ATTACK.
   */
  private static final short[][] COMBO_TABLE_E = {
    {STATE_IDLE},
    {STATE_WALK},
    {STATE_HEAL},
    {STATE_ATTACK},
    {STATE_DODGE, STATE_WALK, STATE_WALK, STATE_BLOCK},
    {STATE_DODGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_CHARGE},
    {STATE_SUMMON},
  };

  public Hero2(Sprite[] parts, int initialAnim, int startX, DungeonScreen world, int depth, short startMood) {
    super(parts, initialAnim, startX, world, depth);
    speed = 2;
    originFrame = 5;
    frameCount = 5;
    flashColor = 2021890;
    this.world.scheduleAction(new SpriteAction(this, 3, 0));
    hitRange = 176;
    // The weapons must exist before setMood, which clears their ammo for some moods.
    primaryWeapon = new Shot((short) 8, (short) -1, world, 739, this);
    secondaryWeapon = new Shot((short) 7, (short) 5, world, 735, this);
    setMood(startMood);
    onEnd = this;
    resetState();
  }

  public void draw(Graphics g, int offsetX, int animFrame) {
    super.draw(g, offsetX, animFrame);
    if (flashing) {
      drawFlash(g, offsetX, animFrame);
    }
  }

  public void setMood(short newMood) {
    mood = newMood;
    // Set true for every mood, so chooseAction always consults the blocked flag.
    checkBlocked = true;
    switch (newMood) {
      case 2:
        stateTable = COMBO_TABLE_B;
        secondaryWeapon.ammo = 0;
        holdPosition = true;
        range = (GameCanvas.random.nextInt() & 0xF) + 150;
        break;
      case 3:
        stateTable = COMBO_TABLE_D;
        range = (GameCanvas.random.nextInt() & 0xF) + 90;
        primaryWeapon.ammo = 0;
        break;
      case 5:
        stateTable = COMBO_TABLE_E;
        break;
      case 6:
        stateTable = COMBO_TABLE_D;
        range = (GameCanvas.random.nextInt() & 0xF) + 150;
        secondaryWeapon.ammo = 0;
        break;
      case 7:
        stateTable = COMBO_TABLE_C;
        holdPosition = true;
        range = (GameCanvas.random.nextInt() & 0xF) + 90;
        break;
      case 8:
        // Mood 8 does not randomise range; it uses a fixed 200 and shrinks hitRange to 100.
        stateTable = IDLE_TABLE;
        holdPosition = true;
        hitRange = 100;
        range = 200;
        break;
      case 9:
        stateTable = COMBO_TABLE_A;
        range = (GameCanvas.random.nextInt() & 0xF) + 75;
        // Mood 9 also schedules an extra action when the mood is set.
        world.scheduleAction(new SpriteAction(this, 17, 0));
        break;
      default:
        stateTable = COMBO_TABLE_A;
        range = (GameCanvas.random.nextInt() & 0xF) + 75;
        break;
    }
    // Every table's first row is {STATE_IDLE}, so a mood change always restarts from idle.
    animState = stateTable[0][0];
  }

  protected final void resetState() {
    // Returns to part 1 and the idle frames and clears frameTimer so onInit may start a new
    // action. chooseAction runs only when a hero exists, because it reads the hero's position.
    partIndex = 1;
    startAnimation(parts[partIndex], FRAME_TABLE[0], 0);
    frameTimer = 0;
    walking = false;
    if (GameCanvas.instance.hero != null) {
      chooseAction();
    } else {
      stateFlags = 0;
    }
  }

  public final void onStep(int eventCode) {
    switch (eventCode) {
      case 1:
        resetState();
        break;
      case 2:
        resetState();
        // Moods 5 and 9 follow an attack with flag 128, which onInit turns into a melee or a
        // primary shot.
        if (animState == STATE_ATTACK && (mood == 5 || mood == 9)) {
          setFlag(128);
        }
        break;
      case 6:
        animState = STATE_HURT;
        resetState();
        break;
      case 7: {
          animState = STATE_HURT;
          // The shot leaves from 18 px right of x and one height above y, with direction 6 when
          // facing left and 2 otherwise.
          secondaryWeapon.fire(x + 18, y - height, (facing == -1) ? 6 : 2, 1);
          resetState();
        }
        break;
      case 8:
      case 9:
        partIndex = 4;
        // Uses the mode stored by the most recent accepts.
        startAnimation(parts[partIndex], FRAME_TABLE[SPECIAL_FRAMES[mode]], SPECIAL_FRAMES[mode]);
        break;
      case 10:
      case 11:
      case 12:
        break;
      case 13: {
          GameCanvas.instance.hero.canBeHit(10);
          animState = STATE_HURT;
          resetState();
        }
        break;
      case 14:
        partIndex = 2;
        startAnimation(parts[partIndex], FRAME_TABLE[15], 15);
        // A frameTimer of 8 marks the stun. It makes overlaps use a shorter box and stops onInit
        // from restarting the stun.
        frameTimer = 8;
        break;
      case 15:
        // While still stunned the timer is held at 8; once stunned clears, the recovery animation
        // 16 plays.
        if (stunned) {
          frameTimer = 8;
        } else {
          startAnimation(parts[partIndex], FRAME_TABLE[16], 16);
        }
        break;
      case 16:
        resetState();
        // The state is set after resetState, so the decision made inside it used the old state,
        // and BLOCK takes effect at the next decision.
        animState = STATE_BLOCK;
        break;
      case 17:
      case 18:
        // A dead instance plays this only if dead2 is set. The two scheduled actions follow at
        // delays 20 and 80.
        if (!dead || dead2) {
          partIndex = 5;
          startAnimation(parts[partIndex], FRAME_TABLE[HURT_FRAMES[subMode]], HURT_FRAMES[subMode]);
          world.scheduleAction(new SpriteAction(this, 0, new int[] {2}, 20));
          world.scheduleAction(new SpriteAction(this, 5, 80));
        }
        break;
      default:
        resetState();
        break;
    }
  }

  public void onHit() {
    if (phase != PHASE_DEAD) {
      walking = false;
      partIndex = 4;
      startAnimation(parts[partIndex], FRAME_TABLE[RETREAT_FRAMES[mode]], RETREAT_FRAMES[mode]);
      if (facing == -1) {
        // When facing left, x moves left by the current width minus part 0's width.
        x -= width - parts[0].width;
      }
      idle = true;
      phase = PHASE_DEAD;
      // Mode 0 flashes with index 0 and mode 1 with index 3.
      flashIndex = (mode == 0) ? 0 : 3;
      flashing = true;
    }
  }

  public boolean accepts(Object collider) {
    // A dead instance refuses every collision.
    if (phase == PHASE_DEAD) {
      return false;
    }
    if (collider instanceof MapActor) {
      MapActor actor = (MapActor) collider;
      // For kinds 7 and 4 the side comes from the actor's position. For example, facing -1 with
      // the actor on the right gives mode 1. Other kinds go by the actor's facing, where values 1
      // to 3 count as one direction.
      if (actor.kind == 7 || actor.kind == 4) {
        if (actor.x > x) {
          mode = (facing == -1) ? 1 : 0;
        } else {
          mode = (facing == -1) ? 0 : 1;
        }
      } else if (facing == -1) {
        switch (((MapActor) collider).facing) {
          case 1:
          case 2:
          case 3:
            mode = 0;
            break;
          default:
            mode = 1;
            break;
        }
      } else {
        switch (((MapActor) collider).facing) {
          case 1:
          case 2:
          case 3:
            mode = 1;
            break;
          default:
            mode = 0;
            break;
        }
      }
      // nextInt() & 1 is already 0 or 1.
      subMode = (mode == 0) ? Math.abs(GameCanvas.random.nextInt() & 1) : 2;
      return canBeHit(((MapActor) collider).damage);
    }
    return true;
  }

  // Checks the tile above the leading edge; a blocked tile there triggers flag 4 instead of the summon state.
  private void updateFacing() {
    // Restarts the countdown, so onInit calls this again only after decisionTimer falls below
    // zero.
    decisionTimer = DECISION_TIMER_MAX;
    // The tile check applies only away from both map edges, at least 10 px from the left and 5 px
    // plus width from the right. Near an edge, the creature turns to face the hero and summons.
    if (x > 10) {
      DungeonScreen d = (DungeonScreen) world;
      if (x < DungeonScreen.tileTypes[0].length * DungeonScreen.tileWidth - width - 5) {
        // The probe column is at the leading edge: the right edge when facing right, the left edge
        // otherwise. For example, with x 40, width 20, facing 1 and tileWidth 16, the column is 60
        // / 16 = 3.
        int tx = x + ((facing == 1) ? width : 0);
        int ty = y;
        tx /= DungeonScreen.tileWidth;
        ty /= DungeonScreen.tileHeight;
        // It summons in the top row or when the tile above is type 1. Any other tile sets flag 4,
        // which onInit turns into a jump.
        if ((ty <= 0) || ((DungeonScreen) world).tileTypes[ty - 1][tx] == 1) {
          animState = STATE_SUMMON;
          return;
        }
        stateFlags = 4;
        return;
      }
    }
    facing = (x > GameCanvas.instance.hero.x) ? -1 : 1;
    animState = STATE_SUMMON;
  }

  public void onInit() {
    if (decisionTimer < 0) {
      updateFacing();
    }
    // frameTimer 8 shows the stun animation is already running, so it is started only once.
    if (stunned && frameTimer != 8) {
      partIndex = 2;
      startAnimation(parts[partIndex], FRAME_TABLE[14], 14);
      frameTimer = 8;
      walking = false;
      return;
    }
    int flags = stateFlags;
    // New actions start only when frameTimer is 0. Flag 128 wins over 256, then dead, then the
    // walk bits 1 and 2, then the jump bit 4.
    if (frameTimer == 0) {
      if ((flags & 128) != 0) {
        // Overlapping the hero gives a melee strike; otherwise the primary weapon fires. If it
        // does not fire, frameTimer stays 0 and the next onInit tries again.
        if (overlaps(GameCanvas.instance.hero)) {
          partIndex = 6;
          startAnimation(parts[partIndex], FRAME_TABLE[13], 13);
          frameTimer = 128;
        } else if (primaryWeapon.fire(x, y - 25, (facing == -1) ? 6 : 2, 1)) {
          partIndex = 1;
          startAnimation(parts[partIndex], FRAME_TABLE[6], 6);
          frameTimer = 128;
        }
      } else if ((flags & 256) != 0) {
        // Only the animation starts here; the secondary shot itself is fired by onStep's case 7.
        if (secondaryWeapon.cooldown <= 0) {
          partIndex = 3;
          startAnimation(parts[partIndex], FRAME_TABLE[7], 7);
          frameTimer = 256;
        }
      } else if (dead) {
        partIndex = 2;
        walking = true;
        frameTimer = 0;
        startAnimation(parts[partIndex], FRAME_TABLE[19], 19);
      } else if ((flags & 3) != 0) {
        partIndex = 0;
        startAnimation(parts[partIndex], FRAME_TABLE[1], 1);
        walking = true;
        // Storing the flags in frameTimer keeps the walk direction and blocks new actions until
        // resetState clears it.
        frameTimer = flags;
      } else if ((flags & 4) != 0) {
        if (dead) {
          return;
        }
        partIndex = 2;
        startAnimation(parts[partIndex], FRAME_TABLE[2], 2);
        // The jump follows Creature.JUMP_OFFSETS through an action scheduled with delay 2.
        world.scheduleAction(new SpriteAction(this, 1, Creature.JUMP_OFFSETS, 2));
        frameTimer = flags;
        walking = true;
      }
    }
  }

  private short pickRandomFrame(short set) {
    if (stateTable[set].length > 1) {
      // abs(nextInt() % length) gives an index from 0 to length-1, with roughly equal odds.
      return stateTable[set][Math.abs(GameCanvas.random.nextInt() % stateTable[set].length)];
    }
    return stateTable[set][0];
  }

  public final void chooseAction() {
    stateFlags = 0;
    int deltaX = Math.abs(x - GameCanvas.instance.hero.x);
    int deltaY = Math.abs(y - GameCanvas.instance.hero.y);
    facing = (x > GameCanvas.instance.hero.x) ? -1 : 1;
    // A hero more than hitRange across or 104 px vertically away sends the creature back to idle.
    // For example, with hitRange 176, a hero 200 px away does this.
    if (deltaX > hitRange || deltaY > 104) {
      animState = STATE_IDLE;
      return;
    }
    // Mood 9 forces an attack once the player is within 44 px, whatever the current state.
    if (deltaX < 44 && mood == 9) {
      animState = STATE_ATTACK;
    }
    switch (animState) {
      case STATE_IDLE:
        if (deltaX < hitRange) {
          animState = STATE_WALK;
        }
        break;
      case STATE_WALK:
        if (deltaX < range) {
          setFlag(0);
          animState = STATE_BLOCK;
        } else if (!holdPosition) {
          if (checkBlocked && blocked) {
            setFlag(0);
            animState = STATE_BLOCK;
          } else {
            // These are flag values, not states: 1 walks left while facing left and 2 walks right,
            // matching onInit's walk bits.
            setFlag((facing == -1) ? STATE_WALK : STATE_ATTACK);
          }
        }
        break;
      case STATE_ATTACK:
        // Flag 4 makes onInit start a jump.
        setFlag(4);
        break;
      case STATE_BLOCK:
        animState = pickRandomFrame(animState);
        break;
      case STATE_HURT:
        // Each pass through HURT widens range by 0 to 3 px.
        range += GameCanvas.random.nextInt() & 3;
        animState = pickRandomFrame(animState);
        break;
      case STATE_DODGE:
        // Within range + 20, and not blocked when checkBlocked is set, the creature turns away
        // from the hero and walks off. Otherwise it stops and returns to WALK.
        if (deltaX < range + 20 && (!checkBlocked || !blocked)) {
          if (x - GameCanvas.instance.hero.x > 0) {
            facing = 1;
            setFlag(STATE_ATTACK);
          } else {
            facing = -1;
            setFlag(STATE_WALK);
          }
        } else {
          setFlag(0);
          animState = STATE_WALK;
        }
        break;
      case STATE_RETREAT:
        if (GameCanvas.instance.hero != null && GameCanvas.instance.hero.phase != PHASE_DEAD) {
          switch (mood) {
            case 2:
              setFlag(128);
              break;
            case 3:
              if (secondaryWeapon.ammo > 0) {
                setFlag(256);
              } else {
                // setMood resets animState to the table's first entry, so the state is set
                // after it.
                setMood((short) 8);
                animState = STATE_SUMMON;
              }
              break;
            case 5:
            case 6:
              setFlag(128);
              break;
            default:
              if (secondaryWeapon.ammo > 0) {
                // nextInt() & 7 gives 0 to 7, so values 6 and 7 give flag 128 one time in four,
                // and flag 256 comes up otherwise.
                setFlag(Math.abs(GameCanvas.random.nextInt() & 7) > 5 ? 128 : 256);
              } else {
                setFlag(128);
              }
              break;
          }
        }
        break;
      case STATE_SUMMON:
        if (mood == 8 || mood == 3 || mood == 6) {
          // This facing is the reverse of chooseAction's usual one, so the creature walks away
          // from the hero.
          facing = ((x > GameCanvas.instance.hero.x) ? 1 : -1);
          setFlag((facing == -1) ? STATE_WALK : STATE_ATTACK);
          if (!enraged) {
            enterEnragedPhase();
          }
        } else {
          setFlag(128);
        }
        break;
    }
  }

  private void enterEnragedPhase() {
    // Widening hitRange to 352 keeps chooseAction engaging the hero from twice the constructor's
    // 176.
    hitRange = 352;
    world.scheduleAction(new SpriteAction(this, 16, 0));
    enraged = true;
  }

  public boolean overlaps(Sprite item) {
    // While stunned, the box only reaches 12 px above y instead of the full height.
    if (frameTimer == 8) {
      return item.x + item.width > x && item.x < x + width
          && item.y > y - 12 && item.y - item.height < y;
    }
    return item.x + item.width > x && item.x < x + width
        && item.y > y - height && item.y - item.height < y;
  }
}
