/*
 * Attack sprites created for a Weapon, whose type becomes kind and picks the behaviour. Kinds 4
 * and 7 follow the speeds table. Kind 5 is a plain white rectangle. Kind 6 waits until canInteract
 * sees another sprite of this class and then explodes. Other kinds move by the given velocity.
 * After explode, onEvent removes the sprite.
 */
package dungeon;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.MainCanvas;
import app.SpriteAction;

public class Sprite extends app.Sprite
{
    /**
     * Values handed to action 10 for kinds 4 and 7; they fall from 10 to -4 and change sign
     * partway through.
     */
    public static final int[] speeds = { 7, 10, 10, 8, 8, 7, 5, 5, 4, 3, 3, 1, 0, 0, -2, -2, -2, -2, -4, -4, -4, -4 };
    /**
     * Frame orders: rows 0 and 1 run eight frames forward, row 2 runs them backward, rows 3 and 4
     * alternate two frames, and row 5 shows each of four frames twice.
     */
    private static final short[][] sequences = { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 3, 4, 5, 6, 7 }, { 7, 6, 5, 4, 3, 2, 1, 0 }, { 0, 1 }, {0, 1}, { 0, 0, 1, 1, 2, 2, 3, 3 } };
    public Vector targets;
    public Weapon owner;
    public int damage;
    public int kind;
    /**
     * Set only by explode; once true, onEvent removes the sprite and explode returns at once.
     */
    private boolean triggered = false;
    public boolean piercing;

    public Sprite(int x, int y, int[] velocity, int delay, int id, MapScreen stage, int layer, int targetLayer, Weapon weapon, int dir, int pierce)
    {
        super(x, y, stage, layer);

        int[] info = MainCanvas.resourceCache.getInfo(id);
        owner = weapon;
        kind = owner.type;

        // Kind 5 is painted as a filled rectangle, so it loads no image.
        if (kind != 5)
            setup(id, info, MainCanvas.resourceCache.getImage(info[8]));

        // Kind 2 is never drawn. For dirs 0, 4, 8 and 9 it is a 32-by-2 strip centred on x;
        // otherwise it is a 2-by-32 strip moved down 16.
        if (kind == 2)
        {
            switch (dir)
            {
                case 0:
                case 4:
                case 8:
                case 9:
                    width = 32;
                    height = 2;
                    this.x -= (width / 2);
                    break;

                default:
                    width = 2;
                    height = 32;
                    this.y += (height / 2);
                    break;
            }
        }

        piercing = (pierce == 1);
        // targets refers to the stage's own layer Vector, not a copy.
        targets = stage.layers[targetLayer];

        switch (kind)
        {
            case 4:
            case 7:
                facing = owner.owner.facing;

                // The hero's attack plays forward or backward depending on facing; other owners
                // alternate two frames.
                if (owner.owner == MainCanvas.instance.hero)
                    frames = (facing == -1) ? sequences[2] : sequences[1];
                else
                    frames = sequences[3];

                manager.addAction(new SpriteAction(this, 10, speeds, delay));
                manager.addAction(new SpriteAction(this, 3, 0));
                manager.addAction(new SpriteAction(this, 19, new int[] { -1, -1 }, 0));
                break;

            case 5:
            {
                facing = dir;
                manager.addAction(new SpriteAction(this, 5, 2));

                // Rows are indexed by facing and hold x, y, width and height. Rows 1, 3, 5 and 7
                // are all zero. For example, facing 2 gives a 176-by-2 strip starting one pixel
                // above y.
                int[][] dims =
                {
                    { this.x, this.y, 2, 220 },
                    { 0, 0, 0, 0 },
                    { this.x, this.y - 1, 176, 2 },
                    { 0, 0, 0, 0 },
                    { this.x, this.y + 220, 2, 220 },
                    { 0, 0, 0, 0 },
                    { this.x - 176, this.y - 1, 176, 2 },
                    { 0, 0, 0, 0 },
                    { this.x, this.y, 2, 220 },
                    { this.x, this.y + 220, 2, 220 }
                };

                this.x = dims[facing][0];
                this.y = dims[facing][1];
                width = dims[facing][2];
                height = dims[facing][3];
                manager.addAction(new SpriteAction(this, 13, new int[] { 2 }, 0));
                break;
            }

            case 6:
                frames = sequences[5];
                facing = 4;
                manager.addAction(new SpriteAction(this, 3, 0));
                manager.addAction(new SpriteAction(this, 14, 0));
                break;

            default:
                facing = dir;

                // Hero projectiles keep the frames from setup.
                if (owner.owner != MainCanvas.instance.hero)
                    frames = sequences[4];

                manager.addAction(new SpriteAction(this, 4, velocity, delay));
                break;
        }
    }


    public void onEvent(int id)
    {
        // Any event id removes the sprite, but only once explode has run.
        if (triggered)
            manager.removeSprite(this);
    }

    public void paint(Graphics g, int sx, int sy)
    {
        int ox, oy, w, h;

        // Facings 0, 4, 8 and 9 treat y as the bottom edge and draw upward; other facings draw
        // downward from y.
        if (kind == 5)
        {
            g.setColor(0xffffff);

            switch (facing)
            {
                case 0:
                case 4:
                case 8:
                case 9:
                    g.setClip((x - sx), (y - height) - sy, width, height);
                    g.fillRect((x - sx), (y - height) - sy, width, height);
                    break;

                default:
                    g.setClip((x - sx), y - sy, width, height);
                    g.fillRect((x - sx), y - sy, width, height);
                    break;
            }
        }
        else if (kind != 2)
        {
            if (image != null)
            {
                h = height;
                w = width;
                ox = x;
                oy = y;

                // Drawn only when it overlaps the 176-by-220 view at sx, sy; y is the bottom edge,
                // so the top is oy - h.
                if ((ox < sx + 176) && ((ox + w) > sx) && (oy > sy) && (oy - h) < sy + 220)
                {
                    g.setClip(ox - sx, oy - sy - h, w, h);
                    // Shifting the image left by frame*w inside the clip shows the current frame
                    // of a horizontal strip.
                    g.drawImage(image, ox - (frame * w) - sx, oy - sy, Graphics.BOTTOM | Graphics.LEFT);
                }
            }

            // Frames advance even when the sprite is off-screen or has no image.
            if (frameTicks != 0)
                advanceFrame();
        }
    }

    public boolean canInteract(Object object)
    {
        // Always returns false; the call only sets off kind 6 on contact.
        if ((object instanceof Sprite) && !triggered && (kind == 6))
            explode();

        return false;
    }

    public final void explode()
    {
        if (triggered)
            return;

        triggered = true;
        // This uses the width from before setup, since it runs first.
        x -= (width / 2);

        int[] info = MainCanvas.resourceCache.getInfo(717);
        setup(717, info, MainCanvas.resourceCache.getImage(info[8]));

        frames = sequences[0];
        frame = frames[0];
        chained = this;
        speed = 0;
        frameIndex = 0;
        // Queued actions are flushed so that action 13 is the only one added afterwards.
        flushActions();
        manager.addAction(new SpriteAction(this, 13, new int[] { 0 }, 0));

        MainCanvas.playSound(1004, false, 50);
    }
}
