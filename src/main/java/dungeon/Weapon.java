/*
 * Fires shots for one owner, using the weaponStats row picked by type. fire refuses while cooldown
 * is above zero; otherwise it builds a dungeon.Sprite moving in one of four directions, adds it to
 * the level, uses one ammo, resets the cooldown and may play that type's sound. tickCooldown must
 * be called once per tick from elsewhere, or the weapon never fires again. Type 9 spawns nothing:
 * fire only resets its cooldown and returns true.
 */
package dungeon;

import app.GameListener;
import app.MainCanvas;

/**
 * Fires shots (dungeon.Sprite) using one weaponStats row per type, tracking ammo and a cooldown counted in ticks.
 */
public class Weapon {

    /**
     * Frame ids; Enemy builds its animation table from them.
     */
    public static final short FRAME_0 = 0;
    public static final short FRAME_1 = 1;
    public static final short FRAME_2 = 2;
    public static final short FRAME_3 = 3;
    public static final short FRAME_4 = 4;
    public static final short FRAME_5 = 5;
    public static final short FRAME_6 = 6;
    public static final short FRAME_7 = 7;
    public static final short FRAME_8 = 8;
    public static final short FRAME_9 = 9;

    /**
     * Weapon types; each indexes one row of weaponStats and fireSounds.
     */
    public static final short STATE_NONE = -1;
    public static final short STATE_0 = 0;
    public static final short STATE_1 = 1;
    public static final short STATE_2 = 2;
    public static final short STATE_3 = 3;
    public static final short STATE_4 = 4;
    public static final short STATE_5 = 5;
    public static final short STATE_6 = 6;
    public static final short STATE_7 = 7;
    public static final short STATE_8 = 8;
    public static final short STATE_9 = 9;
	
	/**
	 * Row index is the weapon type. Columns: [0] bullet damage, [1] divided by [2] for the third
	 * velocity value, [2] speed per tick and base speed, [3] and [5] passed to the shot, [4] cooldown
	 * ticks after a shot. Column [2] must not be zero.
	 */
	private static final short[][] weaponStats = {
                { 20, 6, 3, 0, 0, 0 }, 
                { 5, 128, 8, 0, 20, 0 }, 
                { 20, 60, 8, 0, 30, 1 }, 
                { 5, 128, 8, 0, 1, 0 }, 
                { 20, 128, 4, 0, 0, 0 }, 
                { 10, 128, 128, 0, 1, 0 }, 
                { 20, 128, 1, 0, 10, 0 }, 
                { 20, 128, 4, 0, 40, 0 }, 
                { 10, 140, 4, 0, 40, 0 }, 
                { 5, 128, 5, 0, 3, 0 }, 
        };

	/**
	 * Sound played when each type fires; -1 plays none.
	 */
	public static final int[] fireSounds = new int[] 
            { -1, 1008, 1008, 1008, -1, 1002, 1009, -1, 1002, -1 };
	
	/**
	 * type indexes weaponStats; ammo counts shots left unless unlimited.
	 */
	public short type;
	public short ammo;
	public boolean unlimited;
	public GameListener world;
	public int frameId;
	public MapScreen level;
	public Actor owner;
	public short cooldown;
	
	public Weapon(short type, short ammo, MapScreen level, int frameId, Actor owner){
        this.level = level;
        this.owner = owner;
		this.world = level;
		this.frameId = frameId;
		this.type = type;
		this.ammo = ammo;
                // An ammo of -1 makes the weapon unlimited.
                unlimited = this.ammo == -1;
		// Cooldown starts full, so the first shot waits column 4 ticks; e.g. type 6 waits 10.
		this.cooldown = weaponStats[this.type][4];
	}
	
	/**
	 * Directions 0 and 8 go up, 2 right, 4 and 9 down, 6 left; any other value returns null.
	 */
	private int[] velocityFor(int dir){

        int[] vel = null;
        // Integer division of column 1 by column 2; e.g. type 8 gives 140 / 4 = 35 and type 5
        // gives 128 / 128 = 1.
        int lifetime = (weaponStats[type][1] / weaponStats[type][2]);

		switch (dir){
			case 0: //up
			case 8: 
                vel = new int[]{0, -weaponStats[type][2], lifetime};
			    break;
			case 2: //right
                vel = new int[]{weaponStats[type][2], 0, lifetime};
                break;
			case 4: //down
			case 9: 
                vel = new int[]{0, weaponStats[type][2], lifetime};
                break;
			case 6: //left
                vel = new int[]{-weaponStats[type][2], 0, lifetime};
                break;
		}
		return vel;
	}
	
	public void tickCooldown(){
		// Decrements by one per call and stops at zero.
		cooldown -= cooldown > 0 ? 1 : 0;
	}

	public final boolean fire(int x, int y, int dir, int layer){
		// While cooling down, fire returns false and nothing changes.
		if(cooldown > 0)
			return false;
            
        // Type 9 neither spawns a shot nor uses ammo.
        if(type == Weapon.STATE_9){
            cooldown = weaponStats[type][4];
            return true;
        }

		if(ammo > 0 || unlimited){

            // Type 3 jitters by nextInt() % 4, from -3 to 3 px, across its direction of travel.
            if(type == Weapon.STATE_3){
				switch(dir){
                    case 0: case 4: case 8: case 9:
			        x += (MainCanvas.random.nextInt() % 4);break;
                    case 2: case 6:
			        y += (MainCanvas.random.nextInt() % 4);break;
				}	
			}
			
            // Shots from the hero get 3 and all others 2 in this argument.
            Sprite shot = new Sprite(x, y, velocityFor(dir), weaponStats[type][3],
					frameId, level, layer, 
                    owner == MainCanvas.instance.hero ? 3 : 2, 
                    this, dir, weaponStats[type][5]);
			shot.damage = weaponStats[type][0];
			shot.kind = type;

			// The owner's speed is added only while it is walking and its
			// decisionTimer is still positive.
			shot.speed = weaponStats[type][2] + (owner.walking && owner.decisionTimer > 0 ?  owner.speed : 0);
			level.addSprite(shot);
			ammo--;
			cooldown = weaponStats[type][4];
			if (fireSounds[type] != -1) {
			    MainCanvas.playSound(fireSounds[type], false, 50);
			}
		}	
 
        // With limited ammo at zero, the owner's onHit is called with this weapon, on this and
        // each later fire call.
        if(ammo <= 0 && !unlimited) {
            owner.onHit(this);
        }
 
		// true whenever cooldown was zero, even if no ammo let a shot spawn; Enemy counts each
		// true as one burst.
		return true;
	}	
}
