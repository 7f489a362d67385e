/*
 * Runs a table-driven enemy that plays an animation for its current state and, each time its state
 * is reset, moves to a next state picked from ATTACK_TABLE. onStep resets or redirects that state,
 * and resetState calls advanceState unless the enemy is dead. A damaging MapActor collision starts
 * a single random lunge and lowers frameCount, which serves as health. The first tick that sees
 * frameCount at zero or below marks the enemy dead, schedules its death action and spawns a Boss
 * that is sent across the map.
 */
package game2;

import game.GameCanvas;
import game.Sprite;
import game.SpriteAction;
import game.SpriteWorld;

public class Enemy extends Creature {

  private static final int STATE_IDLE = 0;
  private static final int STATE_ATTACK = 1;
  private static final int STATE_LUNGE = 2;

  private static final short[][] ANIM_FRAMES = new short[][]{{0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1}, {2, 2, 2, 2}};
  /**
   * Each row is indexed by the current animState and lists the possible next states, with equal
   * odds per entry. For example, from state 3 the next state is 7 one time in four, 3 one time in
   * four and 6 half the time. From state 6, state 7 comes up once in eleven.
   */
  private static final short[][] ATTACK_TABLE = new short[][]{{3}, {3}, {}, {7, 3, 6, 6}, {6}, {6}, {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 7}, {6}};

  public boolean lunging = false;

  private int homeX;
  public Boss arena;

  public Enemy(Sprite[] parts, int startX, int startY, SpriteWorld world, int layer) {
    super(parts, startX, startY, world, layer);
    originFrame = 100;
    frameCount = 100;
    stateTable = ATTACK_TABLE;
    this.world.scheduleAction(new SpriteAction(this, 0x12, 0));
    // Taken after the superclass constructor so it holds the starting position that lunge measures
    // against.
    homeX = x;
    resetState();
  }

  protected void resetState() {
    startAnimation(parts[partIndex], ANIM_FRAMES[0], 0);
    frameTimer = 0;
    walking = false;
    if (phase != PHASE_DEAD) {
      advanceState();
    }
  }

  public void lunge() {
    // While lunging stays true, further hits do not start another lunge.
    if (lunging) {
      return;
    }
    lunging = true;
    DungeonScreen d = (DungeonScreen) world;
    int tileWidth = d.tileWidth;
    // nextInt() % (2 * tileWidth) lies strictly between -2·tileWidth and 2·tileWidth, and abs
    // folds it to 0..2·tileWidth-1. With tileWidth 16 the lunge distance is 16 to 47.
    int distance = Math.abs(GameCanvas.random.nextInt()) % (tileWidth * 2) + tileWidth;
    int newX = x;
    // Right of home the enemy lunges left, otherwise right, so it heads back across its starting
    // x.
    if (newX > homeX) {
      newX -= distance;
    } else {
      newX += distance;
    }
    world.scheduleAction(new SpriteAction(this, 0x16, new int[]{newX}, 0));
    startAnimation(parts[partIndex], ANIM_FRAMES[2], 2);
  }

  public boolean canBeHit(int damage) {
    // With no health left the collision is refused and no damage is taken.
    if (frameCount <= 0) {
      return false;
    }
    // An invulnerable enemy still accepts the collision, but it takes no damage and does not
    // lunge.
    if (!invulnerable) {
      lunge();
      adjustHealth(-damage);
    }
    return true;
  }

  public boolean accepts(Object collider) {
    if (collider instanceof MapActor) {
      return canBeHit(((MapActor) collider).damage);
    }
    return true;
  }

  public final void advanceState() {
    stateFlags = 0;
    switch (animState) {
      // State 7 raises world event 13, plays animation row 1 and always continues in state 4
      // instead of using the table.
      case 7:
        world.handleEvent((short) 13, this);
        startAnimation(parts[partIndex], ANIM_FRAMES[1], 1);
        animState = 4;
        break;
      default:
        if (stateTable[animState].length > 1) {
          // Takes the absolute value of nextInt() % length, which gives an index from 0 to
          // length-1.
          animState = stateTable[animState][Math.abs(GameCanvas.random.nextInt() % stateTable[animState].length)];
        } else {
          animState = stateTable[animState][0];
        }
        break;
    }
  }

  public final void onStep(int eventCode) {
    switch (eventCode) {
      case 2:
        // Setting state 7 before resetState makes its advanceState call take the state 7 branch.
        animState = 7;
        resetState();
        break;
      default:
        resetState();
    }
  }

  public void tick() {
    // The phase check makes this block run only once, on the first tick after health reaches zero.
    if (frameCount <= 0 && phase != PHASE_DEAD) {
      phase = PHASE_DEAD;
      invulnerable = true;
      idle = true;
      flushActions();
      world.scheduleAction(new SpriteAction(this, 0x17, new int[]{x, y}, 0));
      Boss boss = ((DungeonScreen) world).createBoss(this, -280, world.cameraY);
      // The Boss's action gets the map width in pixels (tile columns times tileWidth) and is
      // scheduled with delay 100.
      world.scheduleAction(new SpriteAction(boss, 24, new int[]{(((DungeonScreen) world).tileTypes[0].length) * ((DungeonScreen) world).tileWidth}, 100));
      // The Boss is added later rather than straight away.
      world.addLater(boss);
    }
    super.tick();
  }
}
