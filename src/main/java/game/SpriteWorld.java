/*
 * Keeps sprites in numbered layers and defers every change to them. Removals, additions, front
 * insertions and action schedules or cancels are queued and applied at the start of the next
 * flush, which then ticks every sprite so its actions run. Changes made during a tick therefore
 * take effect one flush later. drawAll renders the active sprites around the camera, handleEvent
 * forwards events to listener, and destroy shuts the world down.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteWorld implements Canvas2 {
    public Vector[] layers;
    public boolean paused;
    public boolean active = true;
    public static long FRAME_DELAY = 20L;
    private Vector pendingActions = new Vector();
    private Vector pendingActionAdds = new Vector();
    private Vector pendingRemovals = new Vector();
    private Vector pendingAdds = new Vector();
    private Vector pendingFront = new Vector();
    public int cameraX;
    public int cameraY;
    public Canvas2 listener;

    public SpriteWorld(int layerCount, boolean paused, boolean active) {
        this.paused = paused;
        this.active = active;
        this.layers = new Vector[layerCount];
        for (int i = 0; i < this.layers.length; ++i) {
            this.layers[i] = new Vector();
        }
    }

    /**
     * Layers are drawn from the highest index down and each layer from its end, so layer 0 and
     * element 0 end up on top. Inactive sprites are skipped entirely, so their animation does not
     * advance and hidden is not reset.
     */
    public void drawAll(Graphics g, int offsetX, int offsetY) {
        for (int i = this.layers.length - 1; i >= 0; --i) {
            for (int j = this.layers[i].size() - 1; j >= 0; --j) {
                Sprite sprite = (Sprite)this.layers[i].elementAt(j);
                if (!sprite.active) continue;
                sprite.draw(g, this.cameraX + offsetX, this.cameraY + offsetY);
            }
        }
    }

    public void flush() {
        SpriteAction action;
        Sprite sprite;
        int i;
        // After destroy, active is false, so flush returns before it can touch the nulled queues.
        if (!this.active) {
            return;
        }
        // Cancels are applied before queued action additions, so an action scheduled and cancelled
        // in the same tick still ends up attached.
        for (i = this.pendingActions.size() - 1; i >= 0; --i) {
            action = (SpriteAction)this.pendingActions.elementAt(i);
            action.target.actions.removeElement(action);
            action = null;
        }
        this.pendingActions.removeAllElements();
        for (i = this.pendingRemovals.size() - 1; i >= 0; --i) {
            sprite = (Sprite)this.pendingRemovals.elementAt(i);
            this.layers[sprite.layer].removeElement(sprite);
            sprite = null;
        }
        this.pendingRemovals.removeAllElements();
        // Walked from the end, so sprites queued in one tick are appended in reverse order.
        for (i = this.pendingAdds.size() - 1; i >= 0; --i) {
            sprite = (Sprite)this.pendingAdds.elementAt(i);
            this.layers[sprite.layer].addElement(sprite);
        }
        this.pendingAdds.removeAllElements();
        // addFront puts each sprite at the head of its queue and this loop inserts from the
        // queue's end, so the most recent addFront becomes element 0 of its layer.
        for (i = this.pendingFront.size() - 1; i >= 0; --i) {
            sprite = (Sprite)this.pendingFront.elementAt(i);
            this.layers[sprite.layer].insertElementAt(sprite, 0);
        }
        this.pendingFront.removeAllElements();
        for (i = this.pendingActionAdds.size() - 1; i >= 0; --i) {
            action = (SpriteAction)this.pendingActionAdds.elementAt(i);
            action.target.actions.addElement(action);
        }
        this.pendingActionAdds.removeAllElements();
        // Runs after all queued changes, so sprites and actions added in this flush tick in it,
        // and removed ones do not.
        for (i = this.layers.length - 1; i >= 0; --i) {
            for (int j = this.layers[i].size() - 1; j >= 0; --j) {
                sprite = (Sprite)this.layers[i].elementAt(j);
                sprite.tick();
            }
        }
    }

    /**
     * Returns an enumeration over the live layer Vector, so changes made by flush show through it.
     */
    public final Enumeration layerElements(int layer) {
        return this.layers[layer].elements();
    }

    /**
     * sprite.layer must be a valid index when flush applies the removal; a sprite queued twice is
     * removed once per queue entry.
     */
    public final void removeLater(Sprite sprite) {
        if (sprite != null) {
            this.pendingRemovals.addElement(sprite);
        }
    }

    /**
     * Nulls are ignored, and the same sprite queued twice is added twice.
     */
    public final void addLater(Sprite sprite) {
        if (sprite != null) {
            this.pendingAdds.addElement(sprite);
        }
    }

    public final void addFront(Sprite sprite) {
        if (sprite != null) {
            this.pendingFront.insertElementAt(sprite, 0);
        }
    }

    /**
     * Events are dropped while no listener is set.
     */
    public void handleEvent(short type, Object source) {
        if (this.listener != null) {
            this.listener.handleEvent(type, source);
        }
    }

    public final void scheduleAction(SpriteAction action) {
        if (action != null) {
            this.pendingActionAdds.addElement(action);
        }
    }

    public final void cancelAction(SpriteAction action) {
        if (action != null) {
            this.pendingActions.addElement(action);
        }
    }

    /**
     * Applies the queued cancels, so a sprite that outlives this world (the hero carried to the
     * next level) keeps no finished action. The queues are then set to null. Any later
     * scheduleAction, cancelAction, addLater, addFront or removeLater throws NullPointerException,
     * while flush returns early.
     */
    public void destroy() {
        Sprite sprite;
        int i;
        this.active = false;
        // Only the loop over pendingActions detaches anything; queued additions, front insertions
        // and removals are dropped without being applied.
        for (i = this.layers.length - 1; i >= 0; --i) {
            for (int j = this.layers[i].size() - 1; j >= 0; --j) {
                sprite = (Sprite)this.layers[i].elementAt(j);
                sprite = null;
            }
        }
        for (i = this.pendingActionAdds.size() - 1; i >= 0; --i) {
            SpriteAction action = (SpriteAction)this.pendingActionAdds.elementAt(i);
            action  = ( null);
        }
        this.pendingActionAdds = null;
        for (i = this.pendingAdds.size() - 1; i >= 0; --i) {
            sprite = (Sprite)this.pendingAdds.elementAt(i);
            sprite = null;
        }
        this.pendingAdds = null;
        for (i = this.pendingFront.size() - 1; i >= 0; --i) {
            sprite = (Sprite)this.pendingFront.elementAt(i);
            sprite = null;
        }
        this.pendingFront = null;
        for (i = this.pendingActions.size() - 1; i >= 0; --i) {
            SpriteAction action = (SpriteAction)this.pendingActions.elementAt(i);
            action.target.actions.removeElement(action);
        }
        this.pendingActions = null;
        for (i = this.pendingRemovals.size() - 1; i >= 0; --i) {
            sprite = (Sprite)this.pendingRemovals.elementAt(i);
            sprite = null;
        }
        this.pendingRemovals = null;
        this.layers = null;
        this.listener = null;
    }
}
