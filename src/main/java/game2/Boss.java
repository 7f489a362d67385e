/*
 * Runs a boss made of several part sprites that eases toward the top center of the map, steps
 * through a small state table, and either releases three slimes or starts an attack. When its
 * health runs out it bursts into sixteen staggered sprites. The constructor sizes the boss from
 * its parts and creates a shield sprite. Each tick either calls onHit once health reaches zero or
 * advances chooseNextState. Anything that must happen later is queued as a SpriteAction on the
 * world.
 */
package game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import game.Sprite;
import game.SpriteAction;
import game.SpriteWorld;

public class Boss
extends Creature {
    /**
     * Rows are {x offset, y offset, width, height} from the boss. draw places part i at row i for
     * rows 0 to 9 and places the last part at row 10. overlaps tests only row 10, a strip from x +
     * 73 to x + 192.
     */
    private static final short[][] HIT_BOXES = new short[][]{
        {85, 0, 94, 23},
        {77, 23, 107, 61},
        {0, 33, 30, 41},
        {36, 24, 41, 8},
        {30, 32, 47, 42},
        {33, 74, 44, 10},
        {184, 24, 41, 5},
        {184, 29, 47, 45},
        {184, 74, 43, 10},
        {231, 30, 35, 43},
        {73, 84, 119, 12},
    };
    /**
     * Set after each non-idle chooseNextState, so spawnMinions sees whether layer 3 held exactly
     * one sprite on the previous tick.
     */
    private boolean minionsReady = true;
    /**
     * Successor states indexed by animState, used by the default branch of chooseNextState, which
     * needs a non-empty row; state 6 goes to 6 or 3 at random.
     */
    private static final short[][] BOSS_STATES = new short[][]{
        {3},
        {3},
        {},
        {3},
        {4},
        {},
        {6, 3},
        {4}
    };
    public boolean attacking = false;
    public boolean shieldUp = false;
    public Enemy owner;
    /**
     * Static, so each new Boss overwrites the same values. For width 120 and a 176-pixel-wide map,
     * the x values are -30 and 176 - 90 = 86.
     */
    public static final int[][] offsets = new int[2][2];
    public int targetX;
    public int targetY;
    private Sprite shield;

    public Boss(int x, int y, int layer,
                SpriteWorld world,
                Sprite[] parts, Enemy owner) {
        super(parts, x, y, world, layer);
        this.owner = owner;
        // Sums five part widths and three part heights, so parts needs at least 11 entries.
        this.width = parts[2].width
                + parts[4].width
                + parts[1].width
                + parts[7].width
                + parts[9].width;
        this.height = parts[0].height
                + parts[1].height
                + parts[10].height;
        this.idle = true;
        this.stateTable = BOSS_STATES;
        this.animState = this.stateTable[0][0];
        // Health and its cap both start at 150.
        this.originFrame = (this.frameCount = 150);
        // Centers the boss on the map: 11 columns of 16 pixels and width 120 give 88 - 60 = 28.
        this.targetX = ((DungeonScreen) this.world)
                .tileTypes[0].length
                * ((DungeonScreen) this.world).tileWidth
                / 2 - this.width / 2;
        Boss.offsets[0][0] = -this.width / 4;
        Boss.offsets[1][0] = ((DungeonScreen) this.world)
                .tileTypes[0].length
                * ((DungeonScreen) this.world).tileWidth
                - this.width / 4 * 3;
        Boss.offsets[0][1] = 0;
        Boss.offsets[1][1] = 0;
        this.shield = ((DungeonScreen) this.world)
                .createEntity(310, 0, 0, 4);
        // The shield's y is fixed half a tile above the map's bottom edge; draw sets its x every
        // frame.
        this.shield.y = ((DungeonScreen) this.world)
                .tileTypes.length
                * ((DungeonScreen) this.world).tileHeight
                - ((DungeonScreen) this.world)
                .tileHeight
                / 2;
    }

    @Override
    public void draw(Graphics graphics, int cameraX,
                     int cameraY) {
        if (!this.hidden) {
            if (this.shieldUp) {
                this.shield.x = this.x
                        + (this.width - this.shield.width)
                        / 2;
                this.shield.draw(graphics, cameraX, cameraY);
            }
            // Adding each part's height turns the top offset into the bottom-edge y that sprites
            // use, as the sprite.y - sprite.height test in overlaps shows.
            for (int i = 0;
                 i < this.parts.length - 2;
                 ++i) {
                this.parts[i].x = this.x + Boss.HIT_BOXES[i][0];
                this.parts[i].y = this.y
                        + Boss.HIT_BOXES[i][1]
                        + this.parts[i].height;
                this.parts[i].draw(graphics, cameraX, cameraY);
            }
            // Only one of the last two parts is drawn, and it is the very last one while
            // attacking.
            int lastPart = this.attacking
                    ? this.parts.length - 1
                    : this.parts.length - 2;
            int lastRow = Boss.HIT_BOXES.length - 1;
            this.parts[lastPart].x = this.x + Boss.HIT_BOXES[lastRow][0];
            this.parts[lastPart].y = this.y
                    + Boss.HIT_BOXES[lastRow][1]
                    + this.parts[lastPart].height;
            this.parts[lastPart].draw(graphics, cameraX, cameraY);
        }
        this.hidden = false;
    }

    @Override
    public void tick() {
        // onHit sets PHASE_DEAD, so neither this check nor the one in Creature.tick runs it again.
        if (this.frameCount <= 0 && this.phase != PHASE_DEAD) {
            this.onHit();
        } else {
            if (!this.idle) {
                this.chooseNextState();
                this.minionsReady = this.world.layers[3].size() == 1;
            }
            // The hero loses 1 on every tick it overlaps the raised shield.
            if (this.shieldUp
                    && GameCanvas.instance.hero != null
                    && GameCanvas.instance.hero.overlaps(
                    this.shield)) {
                GameCanvas.instance.hero.canBeHit(1);
            }
        }
        super.tick();
    }

    public final void chooseNextState() {
        this.stateFlags = 0;
        if (!this.attacking) {
            // Minus binds tighter than >>, so each call moves an eighth of the remaining gap,
            // rounded down. With height 100 and y 100, the gap to -50 is -150, -150 >> 3 is -19,
            // and y becomes 81.
            this.y += -this.height / 2 - this.y >> 3;
            this.x += this.targetX - this.x >> 3;
        }
        switch (this.animState) {
            case 4: {
                break;
            }
            case 7: {
                // A true result means a wave started, so no attack begins. Either way the state
                // becomes 4, which this method never leaves.
                if (!this.spawnMinions()) {
                    this.attacking = true;
                    this.world.scheduleAction(
                            new SpriteAction(this, 27,
                                    new int[]{Math.abs(GameCanvas.random.nextInt() & 1)},
                                    0));
                }
                this.animState = 4;
                break;
            }
            case 3: {
                // Waits for a call on which the clock's low eight bits are zero, so the delay
                // follows wall time, not ticks.
                if ((System.currentTimeMillis() & 255) != 0)
                    break;
                this.animState = 7;
                break;
            }
            default: {
                if (this.stateTable[this.animState].length > 1) {
                    this.animState = this.stateTable[this.animState][Math.abs(GameCanvas.random.nextInt() % this.stateTable[this.animState].length)];
                    break;
                }
                this.animState = this.stateTable[this.animState][0];
            }
        }
    }

    /**
     * Returns false without spawning unless minionsReady. Slime actions are delayed 0, 30 and 60
     * ticks, and the boss action at 90 comes after the last of them.
     */
    private boolean spawnMinions() {
        if (!this.minionsReady) {
            return false;
        }
        Slime slime;
        for (int i = 0; i < 3; ++i) {
            // createSprite must return a Slime for 349, or the cast throws ClassCastException.
            slime = (Slime) ((DungeonScreen) this.world)
                    .createSprite(349,
                            0,
                            this.y + this.height);
            this.world.addLater(slime);
            slime.x = this.x + this.width / 2 - slime.width / 2;
            this.world.scheduleAction(
                    new SpriteAction(slime, 31,
                            new int[]{
                                    this.y + this.height
                                            + slime.height
                            }, i * 30));
            slime.idle = true;
            slime.active = false;
        }
        this.world.scheduleAction(
                new SpriteAction(this, 30, 3 * 30));
        return true;
    }

    /**
     * Only row 10 counts. The sprite's x span must cross x + 73 to x + 192, and its span from
     * sprite.y - height to sprite.y must cross the band from y + 72 to y + 84.
     */
    @Override
    public boolean overlaps(Sprite sprite) {
        return sprite.x + sprite.width > Boss.HIT_BOXES[10][0] + this.x && sprite.x < Boss.HIT_BOXES[10][0] + this.x + Boss.HIT_BOXES[10][2] && sprite.y > Boss.HIT_BOXES[10][1] + this.y - Boss.HIT_BOXES[10][3] && sprite.y - sprite.height < Boss.HIT_BOXES[10][1] + this.y;
    }

    @Override
    public void onHit() {
        this.phase = PHASE_DEAD;
        this.idle = true;
        this.shieldUp = false;
        this.attacking = false;
        this.flushActions();
        Vector enemies = this.world.layers[3];
        Sprite sprite;
        // Zeroing frameCount makes Creature.tick call onHit for each creature here that is not yet
        // PHASE_DEAD.
        for (int i = 0; i < enemies.size(); ++i) {
            sprite = (Sprite) enemies.elementAt(i);
            sprite.frameCount = 0;
        }
        for (int i = 0; i < 16; ++i) {
            int offsetX = Math.abs(GameCanvas.random.nextInt()) % this.width;
            int offsetY = Math.abs(GameCanvas.random.nextInt()) % this.height;
            sprite = ((DungeonScreen) this.world)
                    .createEntity(717, 0, 0, 0);
            sprite.active = false;
            sprite.sequence = new short[]{0, 1, 2, 3, 4, 5, 6, 7};
            this.world.addLater(sprite);
            // Action 5 comes sequence.length * frameTicks ticks after action 8. With frameTicks 2
            // and i 2, that is 28 versus 12.
            this.world.scheduleAction(
                    new SpriteAction(sprite, 5,
                            (sprite.sequence.length + i * 3)
                                    * sprite.frameTicks));
            this.world.scheduleAction(
                    new SpriteAction(sprite, 8,
                            i * 3 * sprite.frameTicks));
            SpriteAction spriteAction = new SpriteAction(
                    sprite, 32, new int[]{
                offsetX,
                offsetY
            }, 0);
            spriteAction.next = this;
            this.world.scheduleAction(spriteAction);
        }
        GameCanvas.playSound(1004, false, 50);
        this.world.scheduleAction(
                new SpriteAction(this, 33,
                        new int[]{((DungeonScreen) this.world)
                                .tileTypes[0].length
                                * ((DungeonScreen) this.world).tileWidth,
                                this.y + 30},
                        10));
    }
}
