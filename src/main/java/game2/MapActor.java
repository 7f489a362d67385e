/*
 * Plays short map effect animations fired by a Shot, with the owning shot's kind choosing the
 * behaviour. The constructor sizes the sprite and queues SpriteActions on the world for that kind.
 * draw paints either a white filled bar (kind 5) or one clipped frame of a strip image; kind 2 is
 * never painted. accepts lets a kind 6 actor be set off when it meets another MapActor, and
 * onTriggered swaps in a new frame set, queues one action and plays a sound. onStep removes the
 * actor only after onTriggered has run.
 */
package game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.GameCanvas;
import game.ResourceCache;
import game.Sprite;
import game.SpriteAction;

/**
 * 地图动画类，主要播放一些效果动画
 *
 */
public class MapActor extends Sprite {

    /**
     * Handed whole to the action queued for kinds 4 and 7; the values fall from 7 through the
     * zeros to -4.
     */
    public static final int speeds[] = { //
            7, 10, 10, 8, 8, 7, 5, 5, 4, 3, 3, 1, 0, 0, -2, -2,//
            -2, -2, -4, -4, -4, -4 //
    };
    
    /**
     * Row 0 is used after triggering, rows 1 and 2 for the hero's kind 4 and 7 effects by facing,
     * row 3 for other owners of those kinds, row 4 for other owners in the default case, and row 5
     * for kind 6.
     */
    private static final short[][] frameSequences = //
            {
                    { 0, 1, 2, 3, 4, 5, 6, 7 },
                    { 0, 1, 2, 3, 4, 5, 6, 7 },
                    { 7, 6, 5, 4, 3, 2, 1, 0 },//反向播放
                    { 0, 1 },//播两帧
                    { 0, 1 },
                    { 0, 0, 1, 1, 2, 2, 3, 3 } //
            };

    public Shot owner;
    public int kind;//动画类型
    public Vector targets;

    public int damage;
    /**
     * Set only in onTriggered and never cleared, so triggering happens once.
     */
    private boolean triggered = false;//这个动画是否播完了
    public boolean mirrored; //是不是翻转了

    public MapActor(int x, int y, int[] velocity, int delay, int frameId, DungeonScreen world, int layer, int targetLayer,
            Shot owner, int dir, int mirrored) {
        super(x, y, world, layer);
        int[] frames = ResourceCache.getFrameInfo(frameId);

        this.owner = owner;
        // The type comes from the weapon, not from the dir argument, which below acts only as
        // an orientation or facing index.
        this.kind = this.owner.kind;

        // Kind 5 loads no image; draw fills a rectangle for it instead.
        if (kind != 5) {
            init(frameId, frames, ResourceCache.getImage(frames[8]));
        }

        // Kind 2 becomes a thin 2x32 or 32x2 box; draw paints nothing for kind 2.
        if (kind == 2) {
            switch (dir) {
            default:
                this.width = 2;
                this.height = 32;
                this.y += this.height / 2;
                break;
            case 0:
            case 4:
            case 8:
            case 9:
                this.width = 32;
                this.height = 2;
                this.x -= this.width / 2;
                break;
            }
        }
        this.mirrored = mirrored == 1;
        // Targets is the world's sprite list at targetLayer, not a copy made here.
        this.targets = world.layers[targetLayer];

        switch (this.kind) {
        case 7:
        case 4:
            this.facing = this.owner.owner.facing;
            if (this.owner.owner == GameCanvas.instance.hero) {
                // A hero facing -1 plays the reversed row so the effect runs the other way.
                if (this.facing == -1) {
                    this.sequence = frameSequences[2];
                } else {
                    this.sequence = frameSequences[1];
                }
            } else {
                this.sequence = frameSequences[3];
            }
            this.world.scheduleAction(new SpriteAction(this, 10, speeds, //
                    delay));
            this.world.scheduleAction(new SpriteAction(this, 3, 0));
            this.world.scheduleAction(new SpriteAction(this, 19, new int[] { -1, -1 }, 0));
            break;
        case 6:
            this.sequence = frameSequences[5];
            this.facing = 4;
            this.world.scheduleAction(new SpriteAction(this, 3, 0));
            this.world.scheduleAction(new SpriteAction(this, 14, 0));
            break;
        case 5:
            this.facing = dir;
            this.world.scheduleAction(new SpriteAction(this, 5, 2));
            // 按方向取边界：x, y, 宽, 高
            final int[][] bounds = { //
            { this.x - 1, this.y, 3, 208 }, //
                    { 0, 0, 0, 0 }, //
                    { this.x, this.y - 1, 176, 3 }, //
                    { 0, 0, 0, 0 }, //

                    { this.x - 1, this.y + 208, 3, 208 }, //
                    { 0, 0, 0, 0 }, //
                    { this.x - 176, this.y - 1, 176, 3 }, //
                    { 0, 0, 0, 0 }, { this.x - 1, this.y, 3, 208 }, //
                    { this.x - 1, this.y + 208, 3, 208 }, //
            };
            // Facing indexes this ten-row table, so dir must be 0 to 9. Odd rows give a
            // zero-size rectangle. 176 and 208 match the view size used in draw.
            this.x = bounds[this.facing][0];
            this.y = bounds[this.facing][1];
            width = bounds[this.facing][2];
            height = bounds[this.facing][3];
            this.world.scheduleAction(new SpriteAction(this, 13, new int[] { 2 }
                    , 0));
            break;
        default:
            this.facing = dir;
            if (this.owner.owner != GameCanvas.instance.hero) {
                this.sequence = frameSequences[4];
            }
            this.world.scheduleAction(new SpriteAction(this, 4, velocity, delay));
            break;
        }
    }

    /**
     * Removal waits until onTriggered has set triggered.
     */
    public void onStep(int step) {
        if (triggered) {
            world.removeLater(this);
        }
    }

    public void draw(Graphics g, int viewX, int viewY) {
        // For facings 0, 4, 8 and 9, y is the bottom edge: row 0 gives y..., height 208, painted
        // from y-208 to y; row 4 stores y+208, painting y to y+208.
        if (kind == 5) {
            g.setColor(0xffffff);
            switch (facing) {
            case 0:
            case 4:
            case 8:
            case 9:
                g.setClip(x - viewX, y - height - viewY, width, height);
                g.fillRect(x - viewX, y - height - viewY, width, height);
                break;
            default:
                g.setClip(x - viewX, y - viewY, width, height);
                g.fillRect(x - viewX, y - viewY, width, height);
                break;
            }
        } else if (kind != 2) {
            if (image != null) {
                int h = height;
                int w = width;
                int x = this.x;
                int y = this.y;

                // Culls against a 176x208 view, treating y as the sprite's bottom edge.
                if ((x < (viewX + 176)) && ((x + w) > viewX) && (y > viewY)
                        && ((y - h) < (viewY + (208)))) {//在视角内才画
                    g.setClip(x - viewX, y - viewY - h, w, h);
                    // The image holds frames side by side, each w wide; with frame 3 and w 16 the
                    // image shifts 48 pixels left so the clip shows only that frame.
                    g.drawImage(image, x - frame * w - viewX, y - viewY, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
            // Frames only advance while frameTicks is nonzero.
            if (frameTicks != 0) {
                nextFrame();
            }
        }
    }

    public boolean accepts(Object anObject) {
        if (anObject instanceof MapActor) {
            // Only an untriggered kind 6 reacts; the result is always false whatever the object.
            if (!triggered && kind == 6) {
                onTriggered();
            }
        }
        return false;
    }

    /**
     * 触发这个动画。
     */
    public final void onTriggered() {
        if (triggered) {
            return;
        }

        triggered = true;
        // Uses the width from before init reloads the frames.
        this.x -= this.width / 2;
        int[] frames = ResourceCache.getFrameInfo(717);
        init(717, frames, ResourceCache.getImage(frames[8]));
        sequence = frameSequences[0];
        frame = sequence[0];
        // Sets this sprite as its own end handler.
        onEnd = this;
        speed = 0;
        sequenceIndex = 0;
        flushActions();
        world.scheduleAction(new SpriteAction(this, 13, new int[] { 0 },
                0));
        // Sound plays once per actor, since the early return blocks repeats.
        GameCanvas.playSound(1004, false, 50);
    }
}
