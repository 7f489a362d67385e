/*
 * Player character built from two sprites, a body and a head, each with its own small state
 * machine. onSpawn turns the held and pressed key bits into a table column. It passes the
 * actionTable entry to setAction, which sets the body animation, facing, phase and keyMask, and
 * the stateTable2 entry to setState, which sets the head animation and may fire or strike. keyMask
 * is shared by both setters and onSpawn, and hides key bits from that lookup until something
 * reassigns it. paint places both sprites from the same two indexes, while placeHitbox and
 * fireWeapon take the weapon origin from getPoseIndex and the offset table for the current phase.
 */
package dungeon;

import app.MainCanvas;
import app.Sprite;
import app.SpriteAction;
import javax.microedition.lcdui.Graphics;

public class Hero
  extends Actor
{
  /**
   * Upper sprite, swapped among parts entries by setState, selectPose and onEvent; paint skips it
   * in phase 3.
   */
  private Sprite headSprite;
  /**
   * Lower sprite, chosen by setAction, onHit and onEvent; paint always draws it at the hero's own
   * y.
   */
  private Sprite bodySprite;
  public int originX;
  public int originY;
  private boolean wasSkipped = false;
  public boolean canCollect = false;
  /**
   * Row index into stateTable2 and stepOffsets; assigned only by setState and by event 27 in
   * onEvent.
   */
  private short stateIndex;
  /**
   * Row index into actionTable and anchorOffsets; assigned by setAction and onHit, never by
   * setState.
   */
  private short actionIndex;
  /**
   * Body transitions: the row is actionIndex and the column is chosen in onSpawn (0 no key, 1 key
   * 0x4, 2 key 0x8, 3 key 0x1, 4 key 0x2, 5 key 0x10), and the entry goes to setAction. Example:
   * row 0 with key 0x8 gives 2, a walk with facing 1. Entry 0 matches no case in setAction and
   * changes nothing.
   */
  private static final short[][] actionTable = new short[][] { { 0, 1, 2, 0, 8, 5 }, { 0, 7, 6, 0, 0, 0 }, { 0, 0, 11, 43, 0, 43 }, { 9, 12, 12, 12, 0, 12 }, { 0, 10, 0, 43, 0, 43 }, { 9, 12, 12, 12, 0, 12 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 43, 0, 43 }, { 0, 0, 0, 43, 0, 43 }, { 42, 3, 2, 0, 8, 5 }, { 42, 1, 4, 0, 8, 5 }, { 0, 0, 0, 0, 0, 0 } };
  /**
   * Rows are stateIndex (0 to 26). Columns 0 to 5 match actionTable, plus 6 for held key 0x8000
   * and 7 for pressed key 0x40000. Entries 0 and 5 have no case in setState, and 15 only calls
   * fireWeapon(false).
   */
  private static final short[][] stateTable2 = new short[][] { { 0, 1, 2, 45, 44, 5, 14, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 10, 11, 0, 44, 0, 18, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 42, 3, 2, 45, 44, 5, 14, 15 }, { 42, 1, 4, 45, 44, 5, 14, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 29, 29, 28, 29, 0, 28, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 35, 35, 34, 34, 0, 34, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 41, 41, 41, 40, 41, 40, 15 }, { 0, 0, 0, 0, 0, 0, 0, 15 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 10, 11, 0, 44, 0, 18, 15 }, { 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 10, 11, 0, 0, 0, 40, 15 } };
  /**
   * The row is primaryWeapon.type, followed by ten x,y pairs indexed by the getPoseIndex direction.
   * This table applies while phase is not 2. Example: kind 2, direction 2 gives the pair 24, -21.
   */
  private static final short[][] offsetTableA = new short[][] { { 0, 0, 0, 0, 0, -12, 0, 0, 0, 0, 0, 0, -8, -12, 0, 0, 0, 0, 0, 0 }, { 16, -38, 0, 0, 24, -21, 0, 0, 10, -12, 0, 0, -6, -21, 0, 0, 4, -39, 10, -12 }, { 16, -38, 0, 0, 24, -21, 0, 0, 10, -12, 0, 0, -6, -21, 0, 0, 4, -39, 10, -12 }, { 16, -38, 0, 0, 24, -21, 0, 0, 10, -12, 0, 0, -10, -21, 0, 0, 4, -39, 10, -12 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 18, -43, 0, 0, 31, -23, 0, 0, 11, -11, 0, 0, -7, -23, 0, 0, 5, -43, 10, -6 } };
  /**
   * Weapon origin offsets used in phase 2, laid out like offsetTableA. Example: kind 1, direction
   * 2 gives 27, -13, and direction 6 gives -11, -13.
   */
  private static final short[][] offsetTableB = new short[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 27, -13, 0, 0, 0, 0, 0, 0, -11, -13, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 30, -13, 0, 0, 0, 0, 0, 0, -11, -13, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 30, -13, 0, 0, 0, 0, 0, 0, -11, -13, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 32, -16, 0, 0, 0, 0, 0, 0, -8, -16, 0, 0, 0, 0, 0, 0 } };
  /**
   * Head placement, three values per stateIndex (27 rows): x when facing -1, x otherwise, and a y
   * shift. Example: stateIndex 0 gives -1, 5, -4.
   */
  private static final short[] stepOffsets = new short[] { -1, 5, -4, -7, 5, -8, -7, 5, -8, -7, 5, -8, -7, 5, -8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 3, -3, -2, 4, -3, 10, -2, 1, 10, -2, 1, 10, -2, 1, 10, -2, 1, 6, 5, 11, 6, 5, 11, 6, 5, 11, 6, 5, 11, -8, 6, -3, -8, 6, -3, -8, 6, -3, -8, 6, -3, -7, 4, -4, -7, 4, -4, -4, 3, 5, -4, 3, 5 };
  /**
   * Body placement, three values per actionIndex (12 rows), same layout as stepOffsets; the third
   * value shifts the head's y, not the body's. Example: actionIndex 0 gives 0, 0, 12.
   */
  private static final short[] anchorOffsets = new short[] { 0, 0, 12, 3, 7, 13, 0, 0, 10, 0, 0, 10, 0, 5, 10, 0, 5, 10, 0, 0, 0, 0, 0, 10, 0, 5, 10, 0, 0, 10, 0, 0, 10, 0, 0, 0 };
  private static final int IDLE = 0;
  private static final int MOVE_UP = 1;
  private static final int MOVE_DOWN = 2;
  private static final int MOVE_LEFT = 3;
  private static final int MOVE_RIGHT = 4;
  private static final int CLIMB = 5;
  private static final int FALL = 6;
  private static final int JUMP = 7;
  private static final int ATTACK = 8;
  private static final int DAMAGED = 9;
  private static final int DEAD = 10;
  private static final int STAND_ON = 11;
  private static final int CROUCH = 12;
  private static final int SLIDE = 13;
  private static final int HURT = 14;
  private static final int GUARD = 15;
  private static final int AIR = 16;
  private static final int LAND = 17;
  private static final int PUSH = 18;
  private static final int PULL = 19;
  private static final int SPIN = 20;
  private static final int SHOOT = 21;
  private static final int AIM = 22;
  private static final int BLOCK = 23;
  private static final int THROW = 24;
  private static final int TAUNT = 25;
  private static final int RELOAD = 26;
  private static final int DODGE = 27;
  private static final int STUN = 28;
  /**
   * Frame lists, one per animation; every playFrames call in this class passes a row together with
   * its own index.
   */
  private static final short[][] frameSequences = new short[][] { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 1, 2, 3, 4, 5, 6, 7, 8 }, { 0, 1, 2, 3, 4 }, { 0, 0, 0 }, { 0, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1, 0 }, { 0, 1 }, { 1 }, { 1, 0 }, { 0, 0, 0, 0, 1, 1, 1, 1 }, { 0, 1 }, { 1, 2, 3, 1 }, { 1, 0 }, { 1, 1, 1, 1 }, { 0, 1 }, { 1, 2, 3, 1 }, { 1, 0 }, { 1, 1, 1, 1 }, { 0 }, { 0, 1, 2 }, { 0 }, { 0, 0, 0, 0 }, { 2 }, { 0, 1, 2 }, { 2 }, { 0 }, { 0, 0, 0, 0, 0, 0, 0 }, { 1, 1, 1, 0 }, { 0, 0, 0, 0 } };

  public Hero(Sprite[] sprites, int x, int y, MapScreen stage, int id) { super(sprites, x, y, stage, id);

    // Runs after super so the pose, weapons and start-up actions are set before the hero is used.
    initState();

    this.flashColor = 16711680; }

  public void initState()
  {
    this.facing = 1;
    this.idle = false;
    // Code 42 in both setters gives the idle head and body, phase 0, speedOffset 0 and an empty
    // keyMask.
    setState((short)42);
    setAction((short)42);

    // Kind 1 is the fallback weapon, created with -1 as its second argument.
    switchWeapon(1);

    // A new secondary weapon replaces any earlier one on each call, so re-initialising also resets
    // it.
    this.secondaryWeapon = new Weapon((short)4, (short)4, (MapScreen)this.manager, 716, this);

    this.width = 16;
    this.speed = 3;
    this.startFrame = 73;
    this.frameCount = 73;

    this.flushActions();

    this.manager.addAction(new SpriteAction(this, 3, 0));
    this.manager.addAction(new SpriteAction(this, 7, 0));
  }

  /**
   * Both weapons hold their own level reference and must follow the hero to the new stage.
   */
  public void setWorld(MapScreen stage) {
    this.manager = stage;
    this.primaryWeapon.level = stage;
    this.secondaryWeapon.level = stage;
  }

  /**
   * A skip request hides one frame only. If the previous call was skipped this one draws anyway,
   * so a skipPaint set every frame draws on alternate frames. skipPaint is cleared below and must
   * be set again before each call; wasSkipped remembers whether this call was skipped.
   */
  public final void paint(Graphics graphics, int viewX, int viewY) { if ((!this.skipPaint) || (this.wasSkipped)) {
      // Both offset tables hold three values per row, hence the factor 3.
      int i = this.stateIndex * 3;
      int j = this.actionIndex * 3;
      this.bodySprite.y = this.y;
      // The head's bottom sits one head height above the hero's y, moved by both third values.
      // Example: actionIndex 0 and stateIndex 0 add 12 and -4, so head.y = y - head.height + 8.
      this.headSprite.y = (this.y - this.headSprite.height + anchorOffsets[(j + 2)] + stepOffsets[(i + 2)]);
      // Spans from the hero's y to the top of the head; overlaps in phase 2 and the secondary
      // weapon's origin both read it.
      this.height = (this.y - this.headSprite.y + this.headSprite.height);
      this.width = Math.max(this.bodySprite.width, this.headSprite.width);
      // First value of a triple when facing -1, second otherwise. Example at idle: body at x
      // either way, head at x - 1 facing -1 or x + 5 facing 1.
      if (this.facing == -1) {
        this.bodySprite.x = (this.x + anchorOffsets[j]);
        this.headSprite.x = (this.x + stepOffsets[i]);
      } else {
        this.bodySprite.x = (this.x + anchorOffsets[(j + 1)]);
        this.headSprite.x = (this.x + stepOffsets[(i + 1)]);
      }
      this.bodySprite.facing = this.facing;
      this.bodySprite.paint(graphics, viewX, viewY);
      // Phase 3 comes from onHit; from then only the body and the flash are drawn.
      if ((this.headSprite.active) && (this.phase != 3)) {
        this.headSprite.facing = this.facing;
        this.headSprite.paint(graphics, viewX, viewY);
      }
      if (this.flashing) {
        drawFlash(graphics, viewX, viewY);
      }
    }
    this.wasSkipped = (this.skipPaint) && (!this.wasSkipped);
    this.skipPaint = false;
  }

  /**
   * Direction index into the offset tables, also passed to Weapon.fire. It is 2 facing 1 or 6
   * otherwise; phase 1 with stateIndex 15 to 17 gives 9 facing 1 or else 4, and any other phase
   * with stateIndex 11 to 13 gives 8 facing 1 or else 0. Only 0, 2, 4, 6, 8 and 9 can result.
   */
  private int getPoseIndex() {
    int i = this.facing == -1 ? 6 : 2;
    switch (this.phase) {
    case 1:
      switch (this.stateIndex) {
      case 15:
      case 16:
      case 17:
        if (this.facing == 1) {
          i = 9;
        } else
          i = 4;
        break;
      }

      break;
    default:
      switch (this.stateIndex) {
      case 11:
      case 12:
      case 13:
        if (this.facing == 1) {
          i = 8;
        }
        else
          i = 0;
        break;
      }
    }

    return i;
  }

  /**
   * Close-range branch of setState codes 14 and 40: the overlapping actor gets accepts(20) and the
   * head plays row 27 from parts[10]. The caller sets stateIndex first.
   */
  private void selectPose(Actor target) {
    target.accepts(20);
    this.headSprite = this.parts[10];
    playFrames(this.headSprite, frameSequences[27], 27);
  }

  /**
   * Positions a sprite at the weapon origin for the current pose plus a per-pose base offset, and
   * picks frame 0 to 3 by direction. Example: pose 2, kind 1, phase 0 gives x + 7 + 24 and y + 4 -
   * 21 with frame 1.
   */
  public void placeHitbox(Sprite hitbox)
  {
    int i = getPoseIndex();
    int j = 0;
    int k = 0;
    // getPoseIndex never returns 1, 3, 5 or 7, so those keep the current frame and a zero base
    // offset. Case 6 falls into them with no further effect.
    switch (i)
    {
    case 0:
    case 8:
      hitbox.frame = 0;
      k = -4;
      j = -5;
      break;
    case 4:
    case 9:
      hitbox.frame = 2;
      j = -5;
      k = 19;
      break;
    case 2:
      k = 4;
      j = 7;
      hitbox.frame = 1;
      break;
    case 6:
      k = 4;
      // Facing -1 puts the sprite entirely left of the origin, shifted by its own width.
      j = -hitbox.width;
      hitbox.frame = 3;
    case 1:
    case 3:
    case 5:
    case 7:
    }

    // Phase 2 is the attack phase set by setAction(8).
    short[][] offsets = this.phase == 2 ? offsetTableB : offsetTableA;
    hitbox.x = (this.x + j + offsets[this.primaryWeapon.type][(i * 2)]);
    hitbox.y = (this.y + k + offsets[this.primaryWeapon.type][(2 * i + 1)]);
  }

  /**
   * With true, fires the primary weapon from the pose's offset and adds a sprite only when fire
   * returns true; setState uses that result to choose frames. With false, fires the secondary
   * weapon from the top of the hero, passing speed2 where the primary call passes the direction.
   */
  private boolean fireWeapon(boolean usePrimary) { if (usePrimary) {
      short[][] offsets = offsetTableA;
      if (this.phase == 2) offsets = offsetTableB;
      int i = getPoseIndex();
      boolean hit = this.primaryWeapon.fire(this.x + offsets[this.primaryWeapon.type][(i * 2)], this.y + offsets[this.primaryWeapon.type][(2 * i + 1)], i, 1);
      if (hit) {
        // For kind 5 spawnSprite returns null and nothing more is added.
        Sprite sprite = spawnSprite(this.primaryWeapon.type, i, offsets);
        if (sprite != null) {
          placeHitbox(sprite);
          this.manager.addAction(new SpriteAction(sprite, 5, 3));
          this.manager.addAction(new SpriteAction(sprite, 21, 0));
          this.manager.addSprite(sprite);
        }
      }
      return hit;
    }
    return this.secondaryWeapon.fire(this.x, this.y - this.height, this.speed2, 1);
  }

  /**
   * state is the getPoseIndex value, not stateIndex. The sprite is created at the same origin fire
   * used, and placeHitbox then overwrites its x and y.
   */
  private Sprite spawnSprite(int kind, int state, short[][] offsets)
  {
    Sprite sprite = null;
    switch (kind) {
    case 5:
      break;
    case 2:
      sprite = ((MapScreen)this.manager).createBox(199, this.x + offsets[this.primaryWeapon.type][(state * 2)], this.y + offsets[this.primaryWeapon.type][(2 * state + 1)], 1);

      break;
    default:
      sprite = ((MapScreen)this.manager).createBox(738, this.x + offsets[this.primaryWeapon.type][(state * 2)], this.y + offsets[this.primaryWeapon.type][(2 * state + 1)], 1);
    }

    return sprite;
  }

  // Searches layer 3 from the top for a living actor that overlaps this hero.
  private Actor findTarget()
  {
    // Walks from the last element, so the topmost match wins. Entries that are not shots or
    // Markers must be Actors, or the cast throws ClassCastException.
    for (int i = this.manager.layers[3].size() - 1; i >= 0; i--) {
      Object candidate = this.manager.layers[3].elementAt(i);
      if ((!(candidate instanceof dungeon.Sprite)) && (!(candidate instanceof Marker)) && 
        (overlaps((Actor)candidate)) && (((Actor)candidate).phase != 3))
        return (Actor)candidate;
    }
    return null;
  }

  /**
   * Maps an event number to a fixed code for setState or setAction, so the guards in those setters
   * apply just as they do for key input; events with no case are ignored.
   */
  public final void onEvent(int event)
  {
    switch (event) {
    case 1:
    case 12:
    case 16:
    case 20:
    case 24:
      setState((short)42);
      break;
    case 4:
    case 8:
      setAction((short)42);
      break;
    case 5:
      setAction((short)42);
      if ((MainCanvas.heldKeys & 0x2) != 0)
        this.keyMask = 2;
      break;
    case 6:
      setAction((short)9);
      break;
    case 9:
      this.manager.addAction(new SpriteAction(this, 0, new int[] { 2 }, 20));

      this.manager.addAction(new SpriteAction(this, 5, (short)10, 80));
      // The body switches to parts[9] with row 26 while actionIndex keeps its value.
      this.bodySprite = this.parts[9];
      playFrames(this.bodySprite, frameSequences[26], 26);
      break;
    case 10:
      setState((short)18);
      break;
    case 11:
      setState((short)16);
      break;
    case 13:
      setState((short)20);
      break;
    case 14:
    case 15:
    case 17:
      setState((short)39);
      break;
    case 18:
      setState((short)28);
      break;
    case 19:
      setState((short)27);
      break;
    case 21:
      setState((short)29);
      break;
    case 22:
      setState((short)34);
      break;
    case 23:
      setState((short)33);
      break;
    case 25:
      setState((short)35);
      break;
    case 27:
      // Sets stateIndex directly, bypassing setState, so headSprite stays and only its frames
      // change; row 24 or 26 then steers the next input.
      this.stateIndex = (this.phase == 2 ? (short)26 : (short)24);
      playFrames(this.headSprite, frameSequences[28], 28);
      break;
    case 28:
      if (this.phase == 2) {
        this.headSprite = this.parts[5];
        setState((short)39);
      } else {
        setState((short)42);
      }
      break;
    }
  }

  /**
   * Shared by body codes 1 and 2; setAction sets facing before the call and actionIndex after it.
   */
  private void enterWalkState()
  {
    this.bodySprite = this.parts[1];
    playFrames(this.bodySprite, frameSequences[2], 2);
    this.walking = true;
  }

  /**
   * The effect starts at source's x and top edge (y - height); the first queued action carries a
   * point 120 units above that start.
   */
  private void spawnEffect(int type, Sprite source) {
    Sprite effect = ((MapScreen)this.manager).createBox(type, source.x, source.y - source.height, 4);

    this.manager.addAction(new SpriteAction(effect, 34, new int[] { effect.x, effect.y - 120 }, 0));

    this.manager.addAction(new SpriteAction(effect, 5, 75));
    this.manager.addToFront(effect);
  }

  /**
   * Dispatches on the touched sprite's type: ammo and health pickups, weapon pickups, breakable
   * objects and the exit trigger; any other type does nothing.
   */
  public final void onCollide(Sprite other) {
    switch (other.type) {
    case 343:
      // Kind 1 gets no count. The per-kind amounts match the second Weapon argument in switchWeapon.
      this.secondaryWeapon.ammo += 4;
      switch (this.primaryWeapon.type) {
      case 5:
        this.primaryWeapon.ammo += 20;
        break;
      case 3:
        this.primaryWeapon.ammo += 30;
        break;
      case 2:
        this.primaryWeapon.ammo += 10;
        break;
      }
      break;

    case 749:
      adjustHealth(50);
      spawnEffect(187, other);
      break;
    case 750:
      this.secondaryWeapon.ammo += 4;
      spawnEffect(366, other);
      break;
    case 751:
      // Collecting the kind already held tops it up instead of replacing the weapon.
      if (this.primaryWeapon.type == 3)
        this.primaryWeapon.ammo += 30;
      else {
        switchWeapon(3);
      }
      spawnEffect(367, other);
      break;
    case 752:
      if (this.primaryWeapon.type == 2)
        this.primaryWeapon.ammo += 10;
      else {
        switchWeapon(2);
      }
      spawnEffect(368, other);
      break;
    case 753:
      if (this.primaryWeapon.type == 5)
        this.primaryWeapon.ammo += 20;
      else {
        switchWeapon(5);
      }
      spawnEffect(370, other);
      break;
    case 359:
    case 360:
    case 197:
    case 198:
      // Drops a random item from the broken object.
      int[] drops = { 749, 749, 749, 749, 749, 750, 751 };
      MapScreen stage = (MapScreen)this.manager;
      // nextInt() % 7 lies in -6..6 and Math.abs folds it to 0..6 with each index about equally
      // likely, so 749 comes out about 5 times in 7, and 750 and 751 about once each.
      Sprite drop = stage.createBox(drops[Math.abs(MainCanvas.random.nextInt() % drops.length)], other.x + other.width / 2, other.y, 4);

      // Raised by its own height from other.y.
      drop.y -= drop.height;
      this.manager.addToFront(drop);
      // The argument is 2 when the hero's x is at or left of the object's x, else -2.
      this.manager.addAction(new SpriteAction(drop, 36, new int[] { this.x <= other.x ? 2 : -2 }, 0));

      this.manager.addAction(new SpriteAction(drop, 12, 16));

      this.manager.addAction(new SpriteAction(drop, 3, 0));

      spawnEffect(369, other);
      break;
    case 701:
      // Advances the world counter, opens the exit and clears canCollect.
      MainCanvas.instance.world += 1;
      ((MapScreen)this.manager).cleared = true;
      this.canCollect = false;
    }
  }

  /**
   * Tests key bits in fixed priority 0x10, 0x8, 0x4, 0x2, 0x1 with keyMask bits removed, and only
   * the first one held picks the column for both tables. Example from idle: 0x8 gives action 2
   * (walk, facing 1, actionIndex 10) and state 2 (stateIndex 10).
   */
  public void onSpawn()
  {
    int i = MainCanvas.heldKeys & (this.keyMask ^ 0xFFFFFFFF);
    if ((i & 0x10) != 0) {
      // setAction runs before setState because it may change phase and facing, which states 44 and
      // 45 and the fireWeapon paths read. setAction never changes stateIndex, so the state lookup
      // still uses the index from before either call.
      setAction(actionTable[this.actionIndex][5]);
      setState(stateTable2[this.stateIndex][5]);
    } else if ((i & 0x8) != 0) {
      setAction(actionTable[this.actionIndex][2]);
      setState(stateTable2[this.stateIndex][2]);
    } else if ((i & 0x4) != 0) {
      setAction(actionTable[this.actionIndex][1]);
      setState(stateTable2[this.stateIndex][1]);
    } else if ((i & 0x2) != 0) {
      setAction(actionTable[this.actionIndex][4]);
      setState(stateTable2[this.stateIndex][4]);
    } else if ((i & 0x1) != 0) {
      setAction(actionTable[this.actionIndex][3]);
      setState(stateTable2[this.stateIndex][3]);
    } else {
      setAction(actionTable[this.actionIndex][0]);
      setState(stateTable2[this.stateIndex][0]);
    }

    // Reads the stateIndex left by the calls above; after the example, key 0x8000 reads row 10 and
    // gives code 14, a close strike via findTarget or else stateIndex 1 with parts[2].
    if ((MainCanvas.heldKeys & (this.keyMask ^ 0xFFFFFFFF) & 0x8000) != 0) {
      setState(stateTable2[this.stateIndex][6]);
    }
    // Uses pressedKeys and ignores keyMask; most rows give code 15, a secondary shot, while rows 5
    // to 8, 23 and 25 give 0.
    if ((MainCanvas.pressedKeys & 0x40000) != 0)
      setState(stateTable2[this.stateIndex][7]);
  }

  /**
   * Guarded by phase 3, so later hits add nothing. actionIndex 6 has an all-zero actionTable row,
   * so keys no longer change the body.
   */
  public void onHit()
  {
    if (this.phase != 3) {
      ((MapScreen)this.manager).target = null;
      this.idle = true;
      this.phase = 3;
      this.bodySprite = this.parts[8];
      this.actionIndex = 6;
      playFrames(this.bodySprite, frameSequences[9], 9);
      this.manager.addAction(new SpriteAction(this, 20, 0));

      this.walking = false;
      MainCanvas.playSound(1003, false, 50);
    }
  }

  /**
   * Applies a body code from actionTable or onEvent. Codes 1, 2, 5, 8 and 12 need a living hero,
   * and for a dead one 1 and 2 only stop walking. Code 42 resets the body unconditionally: phase,
   * speedOffset and keyMask go to 0 and key bits 0xC are cleared.
   */
  private void setAction(short action)
  {
    switch (action) {
    case 2:
      if (!this.dead) {
        this.facing = 1;
        enterWalkState();
        this.actionIndex = 10;
      } else {
        this.walking = false;
      }
      break;
    case 1:
      if (!this.dead) {
        this.facing = -1;
        enterWalkState();
        this.actionIndex = 9;
      } else {
        this.walking = false;
      }
      break;
    case 5:
      if (!this.dead) {
        this.bodySprite = this.parts[3];
        playFrames(this.bodySprite, frameSequences[5], 5);
        this.manager.addAction(new SpriteAction(this, 1, Actor.JUMP_OFFSETS, 0));
        this.actionIndex = 1;
        this.phase = 1;
      }
      break;
    case 6:
      this.walking = true;
      // speedOffset becomes -(speed + 2), which is -5 with speed 3, only when facing -1. Case 7
      // mirrors this for facing 1.
      this.speedOffset = (this.facing == -1 ? -(this.speed + 2) : 0);
      this.keyMask = 12;
      // Bits 0xC are cleared from heldKeys itself as well as masked, so they are already off in
      // the next onSpawn.
      MainCanvas.heldKeys &= (this.keyMask ^ 0xFFFFFFFF);
      break;
    case 7:
      this.walking = true;
      this.speedOffset = (this.facing == 1 ? -(this.speed + 2) : 0);
      this.keyMask = 12;
      MainCanvas.heldKeys &= (this.keyMask ^ 0xFFFFFFFF);
      break;
    case 8:
      // An attack starts only from stateIndex 0, 3, 9, 10 or 24; phase 2 then switches overlaps
      // and the weapon offsets to their attack forms.
      if ((!this.dead) && ((this.stateIndex == 0) || (this.stateIndex == 10) || (this.stateIndex == 9) || (this.stateIndex == 3) || (this.stateIndex == 24)))
      {
        this.bodySprite = this.parts[4];
        playFrames(this.bodySprite, frameSequences[6], 6);
        this.actionIndex = (this.facing == -1 ? (short)2 : (short)4);
        this.phase = 2;
        this.keyMask = 2;
        this.walking = false;
      }
      break;
    case 9:
      playFrames(this.bodySprite, frameSequences[7], 7);
      this.actionIndex = (this.facing == -1 ? (short)3 : (short)5);
      break;
    case 10:
      this.facing = -1;
      this.actionIndex = 3;
      break;
    case 11:
      this.facing = 1;
      this.actionIndex = 5;
      break;
    case 12:
      // Only from stateIndex 21, which code 39 and a missed code 40 produce.
      if ((!this.dead) && (this.stateIndex == 21)) {
        playFrames(this.bodySprite, frameSequences[8], 8);
        this.actionIndex = (this.facing == -1 ? (short)7 : (short)8);
        this.keyMask = 1;
      }
      break;
    case 42:
      this.bodySprite = this.parts[1];
      playFrames(this.bodySprite, frameSequences[0], 0);
      this.walking = false;
      this.actionIndex = 0;
      this.phase = 0;
      this.speedOffset = 0;
      this.keyMask = 0;
      MainCanvas.heldKeys &= ~0xC;
      break;
    case 3:
    case 4:
    }
  }

  /**
   * Applies a head code: each case picks a head sprite and frame row and sets stateIndex, so the
   * next stateTable2 lookup starts from that row. Codes 18, 28, 34 and 40 fire the primary weapon
   * and choose frames by its result; 14 and 40 first try a close strike on findTarget.
   */
  private void setState(short state) {
    switch (state) {
    case 2:
    case 1:
      this.headSprite = this.parts[0];
      playFrames(this.headSprite, frameSequences[3], 3);
      // Code 1 gives row 9 and code 2 gives row 10; each differs from row 0 only in column 0 (42)
      // and in column 1 or 2.
      this.stateIndex = (state == 1 ? (short)9 : (short)10);
      break;
    case 18:
      this.headSprite = this.parts[2];
      // On a hit, fireWeapon(true) has already spawned and registered its sprite before the frames
      // are chosen.
      if (fireWeapon(true)) {
        playFrames(this.headSprite, frameSequences[11], 11);
        this.stateIndex = 2;
      } else {
        playFrames(this.headSprite, frameSequences[13], 13);
        this.stateIndex = 3; } break;
    case 10:
      // States 10 and 11 only set speed2, which fireWeapon(false) passes on.
      this.speed2 = 6;
      break;
    case 15:
      fireWeapon(false);
      break;
    case 11:
      this.speed2 = 2;
      break;
    case 20:
      this.headSprite = this.parts[2];
      playFrames(this.headSprite, frameSequences[12], 12);
      this.stateIndex = 4;
      break;
    case 16:
      this.headSprite = this.parts[2];
      playFrames(this.headSprite, frameSequences[13], 13);
      this.stateIndex = 3;
      break;
    case 14: {
      Actor actor = findTarget();
      if (actor != null) {
        this.stateIndex = 23;
        // Row 23 of stateTable2 is all zeros, so input leaves the head alone until an event moves
        // it.
        selectPose(actor);
      } else {
        this.headSprite = this.parts[2];
        playFrames(this.headSprite, frameSequences[10], 10);
        this.stateIndex = 1;
      }
      break;
    }
    case 33:
      this.stateIndex = 17;
      playFrames(this.headSprite, frameSequences[25], 25);
      break;
    case 35:
      this.stateIndex = 18;
      playFrames(this.headSprite, frameSequences[24], 24);
      break;
    case 34:
      if (fireWeapon(true)) {
        this.stateIndex = 16;
        playFrames(this.headSprite, frameSequences[23], 23);
      } else {
        this.stateIndex = 17;
        playFrames(this.headSprite, frameSequences[25], 25);
      } break;
    case 28:
      if (fireWeapon(true)) {
        playFrames(this.headSprite, frameSequences[19], 19);
        this.stateIndex = 12;
      } else {
        playFrames(this.headSprite, frameSequences[21], 21);
        this.stateIndex = 13; } break;
    case 29:
      playFrames(this.headSprite, frameSequences[20], 20);
      this.stateIndex = 14;
      break;
    case 27:
      playFrames(this.headSprite, frameSequences[21], 21);
      this.stateIndex = 13;
      break;
    case 39:
      this.headSprite = this.parts[5];
      playFrames(this.headSprite, frameSequences[17], 17);
      this.stateIndex = 21;
      break;
    case 40: {
      Actor actor = findTarget();
      if (actor != null) {
        this.stateIndex = 25;
        selectPose(actor);
      } else {
        this.headSprite = this.parts[5];
        if (fireWeapon(true)) {
          playFrames(this.headSprite, frameSequences[15], 15);
          this.stateIndex = 20;
        } else {
          playFrames(this.headSprite, frameSequences[17], 17);
          this.stateIndex = 21; }
      }
      break;
    }
    case 41:
      this.headSprite = this.parts[5];
      playFrames(this.headSprite, frameSequences[16], 16);
      this.stateIndex = 22;
      break;
    case 42:
      this.headSprite = this.parts[0];
      playFrames(this.headSprite, frameSequences[1], 1);
      this.stateIndex = 0;
      break;
    case 45:
      // Only in phase 0; it also masks key 0x2.
      if (this.phase == 0) {
        this.headSprite = this.parts[6];
        playFrames(this.headSprite, frameSequences[18], 18);
        this.stateIndex = 11;
        this.keyMask = 2;
      }
      break;
    case 44:
      // In phase 1 the head uses parts[7]; otherwise the code needs a living hero.
      if (this.phase == 1) {
        this.headSprite = this.parts[7];
        playFrames(this.headSprite, frameSequences[22], 22);
        this.stateIndex = 15;
      } else if (!this.dead) {
        this.headSprite = this.parts[5];
        playFrames(this.headSprite, frameSequences[14], 14);
        this.stateIndex = 19;
      }
    }
  }

  /**
   * Box test with y as each box's bottom and y - height as its top; comparisons are strict, so
   * boxes that only touch do not overlap. In phase 2 the hero's own box is used with 14 units
   * trimmed from its top; otherwise a hit on either the body box or the head box counts.
   */
  public boolean overlaps(Sprite other)
  {
    if (this.phase == 2) {
      return (other.x + other.width > this.x) && (other.x < this.x + this.width) && (other.y > this.y - this.height + 14) && (other.y - other.height < this.y);
    }

    return ((other.x + other.width > this.bodySprite.x) && (other.x < this.bodySprite.x + this.bodySprite.width) && (other.y > this.bodySprite.y - this.bodySprite.height) && (other.y - other.height < this.bodySprite.y)) || ((other.x + other.width > this.headSprite.x) && (other.x < this.headSprite.x + this.headSprite.width) && (other.y > this.headSprite.y - this.headSprite.height) && (other.y - other.height < this.headSprite.y));
  }

  /**
   * Always builds a new Weapon, so switching to the kind already held still resets its ammo; any
   * kind other than 2, 3 or 5 becomes kind 1.
   */
  public final void switchWeapon(int kind)
  {
    Weapon weapon;
    switch (kind) {
    case 5:
      weapon = new Weapon((short)5, (short)20, (MapScreen)this.manager, 710, this);

      break;
    case 3:
      weapon = new Weapon((short)3, (short)30, (MapScreen)this.manager, 710, this);

      break;
    case 2:
      weapon = new Weapon((short)2, (short)10, (MapScreen)this.manager, 710, this);

      break;
    default:
      weapon = new Weapon((short)1, (short)-1, (MapScreen)this.manager, 710, this);
    }

    // Sound changes only on a real kind change, when the new kind has an id other than -1 and the
    // old kind is not 5. With no previous weapon, only the new sound is sent.
    if (this.primaryWeapon != null) {
      if (weapon.type != this.primaryWeapon.type) {
        if (Weapon.fireSounds[weapon.type] != -1) {
          if (this.primaryWeapon.type != 5) {
            MainCanvas.controlSound((short)1, Weapon.fireSounds[this.primaryWeapon.type]);

            MainCanvas.controlSound((short)4, Weapon.fireSounds[weapon.type]);
          }
        }
      }
    }
    else {
      MainCanvas.controlSound((short)4, Weapon.fireSounds[weapon.type]);
    }

    this.primaryWeapon = null;
    this.primaryWeapon = weapon;
  }

  /**
   * Reverts to kind 1 only if the given weapon is the current one, and unlike switchWeapon sends no
   * sound commands.
   */
  public void onHit(Weapon weapon) {
    if (weapon == this.primaryWeapon) {
      this.primaryWeapon = null;
      this.primaryWeapon = new Weapon((short)1, (short)-1, (MapScreen)this.manager, 710, this);
    }
  }
}
