/*
 * Builds one MapActor projectile each time fire succeeds, using the weaponStats row for the
 * weapon's kind, and keeps the ammo count and a cooldown that tickCooldown runs down. fire checks
 * the cooldown first. It then makes the shot with the step and lifetime from velocityFor, hands it
 * to world through addLater, and restarts the cooldown. When limited ammo runs out, fire tells the
 * owner through onWeaponHit. The kind and the owner together decide each shot's target layer,
 * sound and speed bonus.
 */
package game2;

import game.GameCanvas;

/**
 * The weapon. Fires MapActor shots using one weaponStats row per kind, tracking ammo and a
 * cooldown counted in ticks.
 */
public class Shot {
    /**
     * Row index is the kind. Columns: [0] damage, which the shot carries, [1] divided
     * by [2] for the shot's lifetime in ticks, [2] speed per tick, [3] start delay and [5] mirrored,
     * both passed to MapActor, [4] cooldown ticks after a shot. Column [2] must not be zero.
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
     * Indexed by kind like weaponStats, with -1 meaning no sound.
     */
    public static final int[] soundIds = { -1, 1008, 1008, 1008, -1, 1002, 1009, -1, 1002, -1 };

    /**
     * Index into weaponStats and soundIds, so it must lie in 0 to 9.
     */
    public short kind;
    /**
     * Drops by one per shot even on an unlimited weapon, so there it goes -2, -3 and on. After
     * construction only the unlimited flag decides whether the weapon can fire.
     */
    public short ammo;
    private boolean unlimited;
    /**
     * The level the shots go into. Hero.setWorld moves it to the next level with the hero.
     */
    public DungeonScreen world;
    private int frameId;
    /**
     * Compared with the hero to pick the target layer, read for the speed bonus, and told through
     * onWeaponHit when the ammo is gone.
     */
    public Creature owner;
    /**
     * Ticks left before fire may succeed. fire sets it from column 4 after each shot.
     */
    public short cooldown;

    public Shot(short kind, short ammo, DungeonScreen world, int frameId, Creature owner) {
        this.kind = kind;
        this.ammo = ammo;
        this.world = world;
        this.frameId = frameId;
        this.owner = owner;
        // Ammo of -1 marks unlimited, and that is fixed when the weapon is made.
        this.unlimited = this.ammo == -1;
        // A new weapon starts cooling down, so it cannot fire on its first tick.
        this.cooldown = weaponStats[this.kind][4];
    }

    /**
     * Returns {dx, dy, lifetime}. Directions 0 and 8 go up, 2 right, 4 and 9 down, 6 left; any
     * other direction gives null.
     */
    private int[] velocityFor(int dir) {
        int[] velocity = null;
        // Integer division; kind 0 gives 6 / 3 = 2 and kind 1 gives 128 / 8 = 16.
        int lifetime = weaponStats[this.kind][1] / weaponStats[this.kind][2];
        // Unknown directions keep velocity null. Kind 6 going right (dir 2) gives {1, 0, 128}.
        switch (dir) {
            case 0:
            case 8:
                velocity = new int[]{0, -weaponStats[this.kind][2], lifetime};
                break;
            case 2:
                velocity = new int[]{weaponStats[this.kind][2], 0, lifetime};
                break;
            case 4:
            case 9:
                velocity = new int[]{0, weaponStats[this.kind][2], lifetime};
                break;
            case 6:
                velocity = new int[]{-weaponStats[this.kind][2], 0, lifetime};
                break;
        }
        return velocity;
    }

    public void tickCooldown() {
        // Counts down to zero and stays there.
        this.cooldown -= this.cooldown > 0 ? 1 : 0;
    }

    /**
     * layer is the layer the shot is put in. The shot hits layer 3 (the enemies) when the hero
     * fires it, and layer 2 (the hero) otherwise.
     */
    public final boolean fire(int x, int y, int dir, int layer) {
        // A cooling weapon returns false before any ammo check, so onWeaponHit is not called on
        // these ticks.
        if (this.cooldown > 0) {
            return false;
        }
        // Kind 9 makes no shot and uses no ammo; it only restarts the cooldown and reports a shot.
        if (this.kind == 9) {
            this.cooldown = weaponStats[this.kind][4];
            return true;
        }
        if (this.ammo > 0 || this.unlimited) {
            // Only kind 3 jitters, and only across its path: x for vertical shots, y for
            // horizontal ones.
            if (this.kind == 3) {
                switch (dir) {
                    case 0:
                    case 4:
                    case 8:
                    case 9:
                        // nextInt() % 4 ranges from -3 to 3, so the jitter goes either way.
                        x += GameCanvas.random.nextInt() % 4;
                        break;
                    case 2:
                    case 6:
                        y += GameCanvas.random.nextInt() % 4;
                        break;
                }
            }
            MapActor shot = new MapActor(x, y, this.velocityFor(dir), weaponStats[this.kind][3],
                    this.frameId, this.world, layer,
                    this.owner == GameCanvas.instance.hero ? 3 : 2,
                    this, dir, weaponStats[this.kind][5]);
            shot.damage = weaponStats[this.kind][0];
            shot.kind = this.kind;
            // The owner's speed is added only while it is moving and its decisionTimer is still
            // positive.
            shot.speed = weaponStats[this.kind][2] + (this.owner.walking && this.owner.decisionTimer > 0 ? this.owner.speed : 0);
            this.world.addLater(shot);
            this.ammo--;
            // Kind 8 waits 40 ticks before the next shot, kind 3 only one tick.
            this.cooldown = weaponStats[this.kind][4];
            // Kinds 0, 4, 7 and 9 are silent.
            if (soundIds[this.kind] != -1) {
                GameCanvas.playSound(soundIds[this.kind], false, 50);
            }
        }
        // This also runs when no shot was made, so an empty weapon calls owner.onWeaponHit and
        // still returns true on every call once cooled down.
        if (this.ammo <= 0 && !this.unlimited) {
            this.owner.onWeaponHit(this);
        }
        return true;
    }
}
