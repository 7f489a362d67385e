/*
 * Holds one animated, drawable object of a layered world: a position with y as the bottom edge, a
 * horizontal strip image cut into equal frames, a facing flag and the SpriteActions attached to
 * it. init reads a parameter array into size and timing fields and may queue a repeating event
 * action with the world. draw culls the sprite, draws the current frame and then steps the
 * animation, while tick runs the attached actions on each world update. Subclasses override
 * onStep, canBeHit, accepts and onHit, whose defaults here do nothing or return true.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public SpriteWorld world;
    protected Vector actions = new Vector();
    public boolean active = true;
    public boolean hidden = false;
    public boolean dead = false;
    public Image image;
    public int frame = 0;
    public int typeId;
    public int layer;
    public static final int FACING_LEFT = -1;
    public static final int FACING_RIGHT = 1;
    public int facing = FACING_LEFT;
    public int x = 0;
    public int y = 0;
    public int width = 0;
    public int height = 0;
    public int columns = 0;
    public int frameCount;
    public int speed = 0;
    public int velocityX = 0;
    public int startFrame;
    public int eventInterval = 0;
    public int frameTicks;
    public int tickCounter;
    public int mode;
    public int originFrame;
    public static final int STATE_IDLE = 0;
    public boolean playing = false;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_INACTIVE = 0;
    public int endCode = 0;
    public Sprite onEnd = null;
    /**
     * Each instance creates its own array, so init can replace frames[0] without touching other
     * sprites; sequence starts as this one-entry list, which gives frame 0.
     */
    public short[][] frames = new short[][]{{0}};
    public short[] sequence = this.frames[0];
    public int sequenceIndex;

    /**
     * image stays null here, so draw shows nothing until one is set.
     */
    public Sprite(int x, int y, SpriteWorld world, int layer) {
        this.x = x;
        this.y = y;
        this.layer = layer;
        this.world = world;
    }

    /**
     * world must be set before init, because init may schedule an action with it.
     */
    public Sprite(int typeId, int[] params, Image image, SpriteWorld world, int layer) {
        this.layer = layer;
        this.world = world;
        this.init(typeId, params, image);
    }

    /**
     * The given y is taken as the top edge and stored as the bottom edge: y 10 with height 16
     * stores 26.
     */
    public Sprite(int typeId, int[] params, Image image, int x, int y, SpriteWorld world, int layer) {
        this(typeId, params, image, world, layer);
        this.x = x;
        this.y = y + this.height;
    }

    /**
     * params holds, by index: 0 full strip width, 1 height, 2 frameTicks, 3 frameCount, 4
     * eventInterval, 5 mode, 6 columns. Frame width is the strip width divided by columns, so a
     * strip 96 wide with 6 columns gives 16; columns 0 throws ArithmeticException.
     */
    public final void init(int typeId, int[] params, Image image) {
        this.image = image;
        this.columns = params[6];
        this.mode = params[5];
        this.eventInterval = params[4];
        this.frameCount = params[3];
        this.frameTicks = params[2];
        this.height = params[1];
        this.width = params[0] / this.columns;
        this.typeId = typeId;
        this.startFrame = this.eventInterval;
        this.originFrame = this.frameCount;
        // With mode 5, animation enabled and more than one column, the sequence becomes every
        // column in order, 0 to columns-1; otherwise it stays the single frame 0.
        if (this.frameTicks > 0 && this.columns > 1 && this.mode == 5) {
            this.frames[0] = new short[this.columns];
            for (short i = 0; i < this.columns; i++) {
                this.frames[0][i] = i;
            }
            this.sequence = this.frames[0];
        }
        this.frame = this.sequence[0];
        if (this.eventInterval > 0) {
            // Schedules OP_SEND_EVENT, repeating every eventInterval ticks.
            this.world.scheduleAction(new SpriteAction(this, SpriteAction.OP_SEND_EVENT, new int[]{this.eventInterval}, 0));
        }
    }

    public void draw(Graphics g, int cameraX, int cameraY) {
        if (!this.hidden && this.image != null) {
            int h = this.height;
            int w = this.width;
            int x = this.x;
            int y = this.y;
            // Culls against a 176 by 208 area starting at the camera, with y as the bottom edge.
            if (x < cameraX + 176 && x + w > cameraX && y > cameraY - 0 && y - h < cameraY + 208) {
                g.setClip(x - cameraX, y - cameraY - h, w, h);
                // Source x is frame times width within the strip. Transform 0 draws the image as
                // is when facing left, and 2 (mirror) is used otherwise. Anchor 36 is BOTTOM|LEFT,
                // so the sprite hangs above y.
                g.drawRegion(this.image, this.frame * w, 0, this.width, this.height, this.facing == FACING_LEFT ? 0 : 2, x - cameraX, y - cameraY, 36);
            }
        }
        // The animation advances even when the sprite is hidden or culled, so its timing does not
        // depend on visibility.
        if (this.frameTicks != 0) {
            this.nextFrame();
        }
        // hidden lasts for one draw only; it must be set again before each frame to keep the
        // sprite invisible.
        this.hidden = false;
    }

    /**
     * Advances one sequence entry every frameTicks calls. At the end with onEnd set, frame is left
     * on the last entry and onEnd.onStep receives endCode.
     */
    public final void nextFrame() {
        // With frameTicks 3 the frame changes on every third call; without onEnd the sequence
        // loops back to entry 0.
        this.tickCounter++;
        if (this.tickCounter < this.frameTicks) {
            return;
        }
        this.tickCounter = 0;
        this.sequenceIndex++;
        if (this.sequenceIndex < this.sequence.length) {
            this.frame = this.sequence[this.sequenceIndex];
        } else {
            this.playing = false;
            this.sequenceIndex = 0;
            if (this.onEnd != null) {
                this.onEnd.onStep(this.endCode);
            } else {
                this.frame = this.sequence[this.sequenceIndex];
            }
        }
    }

    /**
     * Only queues each action for cancellation; they stay in actions and keep running until the
     * world's next flush applies the cancels.
     */
    public final void flushActions() {
        Enumeration e = this.actions.elements();
        while (e.hasMoreElements()) {
            this.world.cancelAction((SpriteAction) e.nextElement());
        }
    }

    /**
     * Box test with y as the bottom edge. The comparisons are strict, so sprites that only touch
     * do not overlap, for example a 16-wide sprite at x 0 and another at x 16.
     */
    public boolean overlaps(Sprite other) {
        return other.x + other.width > this.x 
                && other.x < this.x + this.width 
                && other.y > this.y - this.height 
                && other.y - other.height < this.y;
    }

    public void onStep(int endCode) {
    }

    /**
     * The default accepts any value and reports true; SpriteAction passes a weapon's damage here.
     */
    public boolean canBeHit(int waitTime) {
        return true;
    }

    public boolean accepts(Object target) {
        return true;
    }

    public void onHit() {
    }

    /**
     * Walks backward by index. In the shown code only the world's flush and destroy change this
     * list, so it is stable during the loop.
     */
    public void tick() {
        for (int i = this.actions.size() - 1; i >= 0; i--) {
            SpriteAction action = (SpriteAction) this.actions.elementAt(i);
            action.update();
        }
    }
}
