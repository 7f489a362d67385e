/*
 * The fired flag orders paint and updateActions. paint runs with the view offset and serves as the
 * trigger test, and the release check in updateActions only starts after event 16.
 */
package dungeon;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.Sprite;
import app.SpriteManager;

/**
 * Invisible camera lock (map object with info[5] 16). Raises event 16 once when the view's left
 * edge enters its x span. Then it waits until no layer-3 sprite overlaps it, raises event 17 and
 * removes itself.
 */
public class SwitchSprite extends Sprite {
	private boolean fired = false;

	public SwitchSprite(int aType, int[] aDesc, int ax, int ay, SpriteManager aManager, int aLayer) {
		super(ax, ay, aManager, aLayer);
		// No image, and y stays the top edge.
		setup(aType, aDesc, null);
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (!fired && offsetX > x && offsetX < x + width) {
			fired = true;
			manager.handleEvent((short) 16, this);
		}
	}

	public void updateActions() {
		if (!fired) {
			return;
		}

		Vector v = manager.layers[3];

		// Any layer-3 sprite still inside the box holds the lock for another tick.
		for (int i = v.size() - 1; i >= 0; i--) {
			if (overlaps((Sprite) v.elementAt(i))) {
				return;
			}
		}

		manager.handleEvent((short) 17, this);
		manager.removeSprite(this);
	}

	public boolean overlaps(Sprite aS) {
		// Unlike other sprites, y here is the top edge and the box extends downward.
		return (aS.x + aS.width > x) && (aS.x < x + width) && (aS.y > y) && (aS.y < y + height);
	}
}
