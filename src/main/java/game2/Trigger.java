package game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.Sprite;
import game.SpriteWorld;

/**
 * Fires event 16 once when cameraX enters its x span. Then it waits until no layer-3 sprite overlaps it,
 * fires event 17 and removes itself.
 */
public class Trigger
extends Sprite {
    private boolean fired = false;

    public Trigger(int typeId, int[] params, int x, int y,
                   SpriteWorld world, int layer) {
        super(x, y, world, layer);
        this.init(typeId, params, null);
    }

    public void draw(Graphics graphics, int cameraX,
                     int cameraY) {
        if (!this.fired
                && cameraX > this.x
                && cameraX < this.x + this.width) {
            this.fired = true;
            this.world.handleEvent((short) 16, this);
        }
    }

    public void tick() {
        if (!this.fired) {
            return;
        }
        Vector enemies = ((DungeonScreen) this.world).layers[3];
        for (int i = enemies.size() - 1; i >= 0; --i) {
            Sprite sprite = (Sprite) enemies.elementAt(i);
            if (!this.overlaps(sprite)) continue;
            return;
        }
        this.world.handleEvent((short) 17, this);
        this.world.removeLater(this);
    }

    @Override
    public boolean overlaps(Sprite sprite) {
        // Unlike Boss, y here is the top edge and the box extends downward.
        return sprite.x + sprite.width > this.x && sprite.x < this.x + this.width && sprite.y > this.y && sprite.y < this.y + this.height;
    }
}
