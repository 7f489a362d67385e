/*
 * Fires event 16 the first time the camera x passed to draw lies strictly inside its horizontal
 * span, and it draws nothing. On each later tick it waits until no sprite in layer 3 overlaps its
 * box, then fires event 17 and removes itself.
 */
package game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.Sprite;
import game.SpriteWorld;

public class Trigger
extends Sprite {
    private boolean fired = false;

    public Trigger(int n, int[] nArray, int n2, int n3,
                   SpriteWorld spriteWorld, int n4) {
        super(n2, n3, spriteWorld, n4);
        this.init(n, nArray, null);
    }

    public void draw(Graphics graphics, int n,
                     int n2) {
        if (!this.fired
                && n > this.x
                && n < this.x + this.width) {
            this.fired = true;
            this.world.handleEvent((short) 16, this);
        }
    }

    public void tick() {
        if (!this.fired) {
            return;
        }
        // Scans from the end; a single overlapping sprite is enough to wait another tick.
        Vector vector = ((DungeonScreen) this.world).layers[3];
        for (int i = vector.size() - 1; i >= 0; --i) {
            Sprite sprite = (Sprite) vector.elementAt(i);
            if (!this.overlaps(sprite)) continue;
            return;
        }
        this.world.handleEvent((short) 17, this);
        this.world.removeLater(this);
    }

    @Override
    public boolean overlaps(Sprite sprite) {
        return sprite.x + sprite.width > this.x && sprite.x < this.x + this.width && sprite.y > this.y && sprite.y < this.y + this.height;
    }
}
