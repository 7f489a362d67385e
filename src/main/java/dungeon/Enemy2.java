package dungeon;

import app.MainCanvas;
import app.Sprite;
import app.SpriteAction;
import javax.microedition.lcdui.Graphics;

// Enemy whose behaviour is driven by a state transition table chosen from its mood.
public class Enemy2 extends Actor
{

	// Indices into animSequences.
	private static final int ANIM_IDLE = 0;
	private static final int ANIM_WALK = 1;
	private static final int ANIM_ATTACK_1 = 2;
	private static final int ANIM_ATTACK_2 = 3;
	private static final int ANIM_HURT = 4;
	private static final int ANIM_DEATH = 5;
	private static final int ANIM_JUMP = 6;
	private static final int ANIM_CAST = 7;
	private static final int ANIM_GUARD = 8;
	private static final int ANIM_TAUNT = 9;
	private static final int ANIM_RUN = 10;
	private static final int ANIM_SWING = 11;
	private static final int ANIM_BLOCK = 12;
	private static final int ANIM_SPECIAL = 13;
	private static final int ANIM_RECOVER = 14;
	private static final int ANIM_CHARGE = 15;
	private static final int ANIM_STUN = 16;
	private static final int ANIM_SUMMON = 17;
	private static final int ANIM_RETREAT = 18;
	private static final int ANIM_ROAR = 19;


	// Frame sequences played on the sprite parts.
	private static final short[][] animSequences = new short[][] {
	{2}, {0,1,2,3,4,5,6,7}, {1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1}, {4,1,2,3}, {3}, {3,2,1,4}, {0,1,2}, {0,1,2,3,4,5,6}, {0,0,1,1}, {2,2,3,3}, {0}, {1}, {2}, {0,1,2,1,2,1,2}, {1,2,3}, {3,3}, {2,1}, {1}, {3}, {0}, };
	// Sequence played when hit, by the side the hit came from.
	private static final int[] hitSequenceIds = new int[] {8, 9, };
	// Sequence played after the hit sequence ends, by side.
	private static final int[] afterHitSequenceIds = new int[] {17, 18, };
	// Follow-up sequence selected by followUpIndex.
	private static final int[] followUpSequenceIds = new int[] {10, 11, 12, };

	// Side the last hit came from (0 or 1).
	private int hitSide;
	// Follow-up sequence chosen when hit.
	private int followUpIndex;
	// Distance below which the enemy stops walking and attacks.
	private int aggroRange = 80;
	// Keeps the enemy from walking toward the player.
	public boolean holdPosition = false;
	// Set once the sight range has been widened.
	public boolean rangeBoosted = false;
	// Plays the stun sequence instead of acting.
	public boolean stunned = false;

	public static final short ACT_IDLE = 1;
	public static final short ACT_WALK = 2;
	public static final short ACT_ATTACK = 3;
	public static final short ACT_JUMP = 4;
	public static final short ACT_HURT = 5;
	public static final short ACT_DIE = 6;
	public static final short ACT_CAST = 7;
	public static final short ACT_GUARD = 8;
	public static final short ACT_TAUNT = 9;

	// State transition tables, one per mood.
	private static final short[][] defaultActionTable = {{0}, {1}, {8}, {7,7,3,5,3,7}, {5,1,1,3}, {5}, {6}, {6}, {6}, {9}};
	private static final short[][] aggressiveActionTable = {{0}, {1}, {8}, {7,7,3,5,5,7}, {5,5,3,3}, {5}, {6}, {6}, {6}, {9}};
	private static final short[][] chargeActionTable = {{0}, {1}, {8}, {7,3,3,5,5,5}, {5,5,3,5}, {5}, {6}, {6}, {6}, {9}};
	private static final short[][] stunActionTable = {{0}, {9}, {9}, {9}, {9}, {9}, {9}, {9}, {9}, {9}};
	private static final short[][] rangedActionTable = {{0}, {1}, {8}, {7,7,3,7,3,7}, {5,3}, {5}, {6}, {6}, {6}, {9}};
	private static final short[][] summonActionTable = {{0}, {1}, {8}, {2}, {5,1,1,3}, {5}, {6}, {6}, {6}, {9}};

	public Enemy2(Sprite[] pieces, int startX, int startY, MapScreen stage, int paletteIndex, short mode)
	{
		super(pieces, startX, startY, stage, paletteIndex);
		speed = 2;
		startFrame = 5;
		frameCount = 5;
		flashColor = 2021890;
		manager.addAction(new SpriteAction(this, 3, 0));

		range = 176;        primaryWeapon = new Weapon((short)8, (short)-1, stage, 739, this);
		secondaryWeapon = new Weapon((short)7, (short)5, stage, 735, this);

		setMood(mode);
		chained = this;
		initState();
	}


	/**
	 * Draws the flash on top of the normal sprite while flashing is set.
	 */
	public void paint(Graphics g, int ox, int oy)
	{
		super.paint(g, ox, oy);
		if(flashing)
		drawFlash(g, ox, oy);
	}

	// Selects the transition table and attack distance for the given mood.
	public void setMood(short mood)
	{
		// primaryWeapon and secondaryWeapon must already exist, because some moods write their ammo fields.
		this.mood = mood;
		checkBlocked = true;
		switch(mood)
		{
			case 2:
				stateTable = aggressiveActionTable;
				secondaryWeapon.ammo = 0;
				holdPosition = true;
				// nextInt() & 15 is 0..15 even for negative values, so the distance is 115..130.
				aggroRange = (MainCanvas.random.nextInt() & 15) + 115;
				break;
			case 3:
				stateTable = rangedActionTable;
				aggroRange = (MainCanvas.random.nextInt() & 15) + 75;
				primaryWeapon.ammo = 0;
				break;
			case 5:
				stateTable = summonActionTable;
				break;
			case 6:
				stateTable = rangedActionTable;
				aggroRange = (MainCanvas.random.nextInt() & 15) + 115;
				secondaryWeapon.ammo = 0;
				break;
			case 7:
				stateTable = chargeActionTable;
				holdPosition = true;
				aggroRange = (MainCanvas.random.nextInt() & 15) + 75;
				break;
			case 8:
				stateTable = stunActionTable;
				holdPosition = true;
				range = 75;
				aggroRange = 160;
				break;
			case 9:
				stateTable = defaultActionTable;
				aggroRange = (MainCanvas.random.nextInt() & 15) + 60;
				manager.addAction(new SpriteAction(this, 17, 0));
				break;
			default:
				stateTable = defaultActionTable;
				aggroRange = (MainCanvas.random.nextInt() & 15) + 60;
				break;
		}
		// Every table starts with {0}, so a new mood always begins in state 0.
		state = stateTable[0][0];
	}

	// Returns to the idle sequence and decides the next move.
	protected final void initState()
	{
		// Resets timer to 0, which lets onSpawn start the next action.
		partIndex = 1;
		playFrames(parts[partIndex], animSequences[0], 0);
		timer = 0;
		walking = false;
		// chasePlayer reads the hero's position, so without a hero only the flags are cleared.
		if(MainCanvas.instance.hero != null)
		chasePlayer();
		else
		flags = 0;
	}

	// Handles the end of an animation sequence.
	public final void onEvent(int event)
	{
		switch(event)
		{
			case 1:
			initState();
			break;
			case 2:
			initState();
			// Moods 5 and 9 follow the state 2 sequence with a flag 128 action.
			if(state == 2 && (mood == 5 || mood == 9))
			setFlags(128);
			break;
			case 6:
			// State 4 is set before initState so that chasePlayer branches on it.
			state = 4;
			initState();
			break;
			case 7:
			state = 4;
			// Launches from 18 px right of x and one height above y, in direction 6 when facing
			// left and 2 otherwise.
			secondaryWeapon.fire((x + 18), (y - height), facing == -1 ? 6 : 2, 1);
			initState();
			break;
			case 8:
			case 9:
			partIndex = 4;
			// Events 8 and 9 end the hit sequences; 17 or 18 follows for the same side.
			playFrames(parts[partIndex], animSequences[afterHitSequenceIds[hitSide]], afterHitSequenceIds[hitSide]);
			break;
			case 10:
			case 11:
			case 12:
			break;
			case 13:
			// A contact attack that finishes deals 10 to the hero.
			MainCanvas.instance.hero.accepts(10);
			state = 4;
			initState();
			break;
			// Chain 14, 15, 16, then back to idle.
			case 14:
			partIndex = 2;
			playFrames(parts[partIndex], animSequences[15], 15);
			timer = 8;
			break;
			case 15:
			if(stunned)
			{
				timer = 8;
			}
			else
			{
				playFrames(parts[partIndex], animSequences[16], 16);
			}
			break;
			case 16:
			initState();
			// Set after initState, so it only affects the next decision.
			state = 3;
			break;
			case 17:
			case 18:
			if(!dead || grounded)
			{
				partIndex = 5;
				playFrames(parts[partIndex], animSequences[followUpSequenceIds[followUpIndex]], followUpSequenceIds[followUpIndex]);
				manager.addAction(new SpriteAction(this, 0, new int[] {2}, 20));
				manager.addAction(new SpriteAction(this, 5, 80));
			}
			break;
			default:
			initState();
			break;
		}
	}

	// Plays the hit sequence for the side the hit came from.
	public void onHit()
	{
		// Phase 3 blocks further hits until something clears it; canInteract also refuses while it
		// is set.
		if(phase != 3)
		{
			walking = false;
			partIndex = 4;
			playFrames(parts[partIndex], animSequences[hitSequenceIds[hitSide]], hitSequenceIds[hitSide]);
			if(facing == -1)
			{
				x -= width - parts[0].width;
			}
			idle = true;
			phase = 3;
			// Side 0 maps to flashIndex 0 and side 1 to flashIndex 3.
			flashIndex = hitSide == 0 ? 0 : 3;
			flashing = true;
		}
	}

	// Works out which side an attack came from and applies its damage.
	public boolean canInteract(Object other)
	{
		if(phase == 3)
		return false;
		if(other instanceof dungeon.Sprite)
		{
			dungeon.Sprite shot = (dungeon.Sprite)other;
			// Kinds 7 and 4 take their side from where the attack is, other kinds from its facing;
			// either way the side is relative to this enemy's facing.
			if(shot.kind == 7 || shot.kind == 4)
			{
				if(shot.x > x)
				{
					hitSide = facing == -1 ? 1 : 0;
				}
				else
				{
					hitSide = facing == -1 ? 0 : 1;
				}
			}
			else if(facing == -1)
			{
				switch(((dungeon.Sprite)other).facing)
				{
					case 1:
					case 2:
					case 3:
					hitSide = 0;
					break;
					default:
					hitSide = 1;
				}
			}
			else
			switch(((dungeon.Sprite)other).facing)
			{
				case 1:
				case 2:
				case 3:
				hitSide = 1;
				break;
				default:
				hitSide = 0;
			}
			// Side 0 picks sequence 10 or 11 at random; side 1 always picks 12.
			followUpIndex = hitSide == 0 ? Math.abs(MainCanvas.random.nextInt() & 1) : 2;
			return accepts(shot.damage);
		}
		// Objects that are not attacks always interact.
		return true;
	}

	// Checks the tile above the leading edge; jumps if it is free, otherwise turns to the player.
	private void chooseDirection()
	{
		// onSpawn only calls this again once decisionTimer drops below zero.
		decisionTimer = 5;
		// Only checks tiles while x is more than 10 px from the left edge and more than width + 5
		// px from the level's right edge; otherwise it turns toward the player.
		if((x > 10) && (x < (((MapScreen)manager).tileTypes[0].length * MapScreen.tileWidth) - width - 5))
		{
			int tileY = y / MapScreen.tileHeight;
			// Leading edge: the right side when facing right, the left side otherwise.
			int tileX = (x + (facing == 1 ? width : 0)) / MapScreen.tileWidth;
			// tileY > 0 keeps the row above inside the tile array.
			if((tileY > 0) && ((MapScreen)manager).tileTypes[tileY - 1][tileX] != 1)
			{
				flags = 4;
				return;
			}

			state = 9;
			return;
		}

		facing = x > MainCanvas.instance.hero.x ? -1 : 1;
		state = 9;
	}

	// Starts the action requested by the current flags.
	public void onSpawn()
	{
		if(decisionTimer < 0)
		chooseDirection();
		// A timer of 8 means the stun sequence is already running, so it is not restarted every
		// tick.
		if(stunned && timer != 8)
		{
			partIndex = 2;
			playFrames(parts[partIndex], animSequences[14], 14);
			timer = 8;
			walking = false;
			return;
		}

		// Checked in priority order: 128, 256, dead, walk bits 1 and 2, then 4.
		int flags = this.flags;
		// A new action starts only when timer is 0.
		if(timer == 0)
		{
			if((flags & 128) != 0)
			{
				if(overlaps(MainCanvas.instance.hero))
				{
					partIndex = 6;
					playFrames(parts[partIndex], animSequences[13], 13);
					timer = 128;
				}
				else if(primaryWeapon.fire(x, (y - 20), facing == -1 ? 6 : 2, 1))
				{
					partIndex = 1;
					playFrames(parts[partIndex], animSequences[6], 6);
					timer = 128;
				}
			}
			else if((flags & 256) != 0)
			{
				if(secondaryWeapon.cooldown <= 0)
				{
					partIndex = 3;
					playFrames(parts[partIndex], animSequences[7], 7);
					timer = 256;
				}
			}
			else if(dead)
			{
				partIndex = 2;
				walking = true;
				timer = 0;
				playFrames(parts[partIndex], animSequences[19], 19);
			}
			else if((flags & 3) != 0)
			{
				partIndex = 0;
				playFrames(parts[partIndex], animSequences[1], 1);
				walking = true;
				// Bits 1 and 2 leave the timer non-zero, so no other action starts until it is
				// reset.
				timer = flags;
			}
			else if((flags & 4) != 0 && !dead)
			{
				partIndex = 2;
				playFrames(parts[partIndex], animSequences[2], 2);
				manager.addAction(new SpriteAction(this, 1, Actor.JUMP_OFFSETS, 2));
				timer = flags;
				walking = true;
			}
		}
	}

	// Picks a random successor of the given state from the transition table.
	private short pickNextState(short current)
	{
		// A remainder lies in -(n-1)..n-1, so its absolute value is a valid index. Repeated
		// entries weight the choice: {7,7,3,5,3,7} yields 7 half the time.
		if(stateTable[current].length > 1)
		return stateTable[current][Math.abs(MainCanvas.random.nextInt() % stateTable[current].length)];
		else
		return stateTable[current][0];
	}

	// Updates state and movement flags from the distance to the player.
	public final void chasePlayer()
	{
		// Flags are rebuilt on every decision.
		flags = 0;
		int dx = Math.abs(x - MainCanvas.instance.hero.x);
		int dy = Math.abs(y - MainCanvas.instance.hero.y);
		facing = x > MainCanvas.instance.hero.x ? -1 : 1;
		// More than range px away horizontally or 110 px vertically drops back to state 0.
		if(dx > range || dy > 110)
		{
			state = 0;
		}
		else
		{
			// Mood 9 overrides the state with 2 when within 36 px.
			if(dx < 36 && mood == 9)
			state = 2;

			switch(state)
			{
				case 0:
				if(dx < range)
				state = 1;
				break;

				case 1:
				if(dx < aggroRange)
				{
					setFlags(0);
					state = 3;
				}
				else if(!holdPosition)
				{
					if(checkBlocked && blocked)
					{
						setFlags(0);
						state = 3;
					}
					else
					{
						setFlags((facing == -1 ? 1 : 2));
					}
				}
				break;

				case 2:
				setFlags(4);
				break;

				case 3:
				state = pickNextState(state);
				break;

				case 4:
				// Each pass adds 0..3, so aggroRange can keep growing.
				aggroRange += MainCanvas.random.nextInt() & 3;
				state = pickNextState(state);
				break;

				case 5:
				// Moves away from the player within aggroRange + 15 unless checkBlocked is set and it
				// is blocked.
				if(dx < aggroRange + 15)
				{
					if(!checkBlocked || !blocked)
					{
						if(x - MainCanvas.instance.hero.x > 0)
						{
							facing = 1;
							setFlags(2);
						}
						else
						{
							facing = -1;
							setFlags(1);
						}
						// The break skips the fallback reset to state 1.
						break;
					}
				}
				setFlags(0);
				state = 1;
				break;

				case 7:
				if(MainCanvas.instance.hero != null && MainCanvas.instance.hero.phase != 3)
				switch(mood)
				{
					case 2:
					setFlags(128);
					break;

					case 3:
					if(secondaryWeapon.ammo > 0)
					setFlags(256);
					else
					{
						setMood((short)8);
						state = 9;
					}
					break;

					case 5:
					case 6:
					setFlags(128);
					break;

					default:
					if(secondaryWeapon.ammo > 0)
					setFlags(Math.abs(MainCanvas.random.nextInt() & 7) > 5 ? 128 : 256);
					else
					setFlags(128);
					break;
				}
				break;

				case 9:
				if(mood != 8 && mood != 3 && mood != 6)
				{
					setFlags(128);
				}
				else
				{
					facing = x > MainCanvas.instance.hero.x ? 1 : -1;
					setFlags(facing == -1 ? 1 : 2);
					if(!rangeBoosted)
					boostRange();
				}
				break;
			}
		}
	}

	// Widens the sight range once.
	private void boostRange()
	{
		// Twice the starting range of 176.
		range = 352;
		manager.addAction(new SpriteAction(this, 16, 0));
		rangeBoosted = true;
	}

	// Bounding box overlap; while stunned only the lowest 12 pixels count.
	public boolean overlaps(Sprite other)
	{
		// y is the bottom edge; while timer is 8 only the lowest 12 px are tested.
		if(timer == 8)
		return other.x + other.width > x && other.x < x + width && other.y > y - 12 && other.y - other.height < y;
		else
		return other.x + other.width > x && other.x < x + width && other.y > y - height && other.y - other.height < y;
	}
}
