/*
 * Keeps sprites in numbered layers and defers every change to them. addSprite, addToFront,
 * removeSprite, addAction and removeAction only queue, and flushPending applies the queues and
 * then steps every sprite's actions, so actions can add or remove sprites and actions while the
 * layers are walked. paintLayers draws from the last layer to the first, and within each layer
 * from the last element to the first, so element 0 of layer 0 is drawn last, on top. Events go out
 * through handleEvent to listener.
 */
package app;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteManager implements GameListener {
	public Vector[] layers;
	/**
	 * paused is not read in this class. When live is false, flushPending does nothing and queued
	 * changes wait.
	 */
	public boolean paused, live = true;
	public static long FRAME_DURATION = 20;
	
	private Vector pendingActionRemovals = new Vector();
	private Vector pendingActionAdds = new Vector();
	
	private Vector pendingRemovals = new Vector();
	private Vector pendingAdds = new Vector();
	private Vector pendingFronts = new Vector();

	public int offsetX, offsetY;
	public GameListener listener;

	public SpriteManager(int numLayers, boolean doPause, boolean startLive) {
		paused = doPause;
		live = startLive;
		layers = new Vector[numLayers];

		for (int i = 0; i < layers.length; i++) {
			layers[i] = new Vector();
		}
	}

	public void paintLayers(Graphics g, int offX, int offY) {
		for (int i = layers.length - 1; i >= 0; --i) {
			for (int t = layers[i].size() - 1; t >= 0; --t) {
				Sprite s = (Sprite) layers[i].elementAt(t);

				if (s.active) {
					// Passes the manager's own offset plus the extra offset offX, offY.
					s.paint(g, offsetX + offX, offsetY + offY);
				}
			}
		}
	}
	
	public void flushPending() {
		if (!live) return;
		
		int i;
		
		// The order matters: action removals, sprite removals, sprite adds, front inserts, action
		// adds, then stepping. A sprite removed and re-added in one frame ends up present, and a
		// newly added action takes its first step in the same call.
		i = pendingActionRemovals.size() - 1;
		
		while (i >= 0) {
			SpriteAction sa = (SpriteAction)pendingActionRemovals.elementAt(i);
			sa.s.actions.removeElement(sa);
			sa = null;
			--i;
		}

		pendingActionRemovals.removeAllElements();
		
		i = pendingRemovals.size() - 1;
		
		while (i >= 0) {
			Sprite s = (Sprite)pendingRemovals.elementAt(i);
			// layer must be a valid index into layers.
			layers[s.layer].removeElement(s);
			s = null;
			--i;
		}
		
		pendingRemovals.removeAllElements();
		
		// Walking backward adds queued sprites in reverse, so queuing A then B leaves the layer
		// ending ..., B, A.
		i = pendingAdds.size() - 1;
		
		while (i >= 0) {
			Sprite s = (Sprite)pendingAdds.elementAt(i);
			layers[s.layer].addElement(s);
			--i;
		}
		
		pendingAdds.removeAllElements();
		
		i = pendingFronts.size() - 1;
		
		// addToFront put the newest first, and this backward walk inserts each at index 0, so the
		// last sprite queued ends up frontmost.
		while (i >= 0) {
			Sprite s = (Sprite)pendingFronts.elementAt(i);
			layers[s.layer].insertElementAt(s, 0);
			--i;
		}
		
		pendingFronts.removeAllElements();
		
		i = pendingActionAdds.size() - 1;

		while (i >= 0) {
			SpriteAction sa = (SpriteAction)pendingActionAdds.elementAt(i);
			sa.s.actions.addElement(sa);
			--i;
		}

		pendingActionAdds.removeAllElements();
		
		// Sprites removed above are already gone, so their actions are not stepped.
		for (i = layers.length - 1; i >= 0; --i) {
			for (int t = layers[i].size() - 1; t >= 0; --t) {
				Sprite s = (Sprite)layers[i].elementAt(t);
				s.updateActions();
			}
		}
	}

	public final Enumeration layerSprites(int index) {
		return layers[index].elements();
	}

	public final void removeSprite(Sprite aS) {
		if (aS != null) {
			pendingRemovals.addElement(aS);
		}
	}
	
	public final void addSprite(Sprite aS) {
		if (aS != null) {
			pendingAdds.addElement(aS);
		}
	}
	
	public final void addToFront(Sprite aS) {
		if (aS != null) {
			pendingFronts.insertElementAt(aS, 0);
		}
	}
	
	/**
	 * SpriteManager is itself a GameListener, so another manager can serve as the listener.
	 * Nothing happens when listener is null.
	 */
	public void handleEvent(short aID, Object aObj) {
		if (listener != null) {
			listener.handleEvent(aID, aObj);
		}
	}

	public final void addAction(SpriteAction aA) {
		if (aA != null) {
			pendingActionAdds.addElement(aA);
		}
	}

	public final void removeAction(SpriteAction aA) {
		if (aA != null) {
			pendingActionRemovals.addElement(aA);
		}
	}

	/**
	 * Applies the queued action removals, so a sprite that outlives this manager (the hero carried
	 * to the next map) keeps no finished action. Then nulls the queues and layers, so no add,
	 * remove, flush or paint call may follow.
	 */
	public void dispose() {
		// Cleared first so that any later flushPending call returns at once instead of touching
		// the nulled queues.
		live = false;
		int i = layers.length - 1;

		while (i >= 0) {
			for (int t = layers[i].size() - 1; t >= 0; --t) {
				Sprite s = (Sprite) layers[i].elementAt(t);
				s = null;
			}

			--i;
		}
		
		i = pendingActionAdds.size() - 1;
		
		while (i >= 0) {
			SpriteAction sa = (SpriteAction)pendingActionAdds.elementAt(i);
			sa = null;
			--i;
		}
		
		pendingActionAdds = null;
		
		i = pendingAdds.size() - 1;
		
		while (i >= 0) {
			Sprite s = (Sprite)pendingAdds.elementAt(i);
			s = null;
			--i;
		}
		
		pendingAdds = null;
		
		i = pendingFronts.size() - 1;
		
		while (i >= 0) {
			Sprite s = (Sprite)pendingFronts.elementAt(i);
			s = null;
			--i;
		}

		pendingFronts = null;
		
		i = pendingActionRemovals.size() - 1;
		
		while (i >= 0) {
			SpriteAction sa = (SpriteAction)pendingActionRemovals.elementAt(i);
			// Only these removals take effect; queued adds are dropped.
			sa.s.actions.removeElement(sa);
			--i;
		}
		
		pendingActionRemovals = null;
		
		i = pendingRemovals.size() - 1;
		
		while (i >= 0) {
			Sprite s = (Sprite)pendingRemovals.elementAt(i);
			s = null;
			--i;
		}
		
		pendingRemovals = null;
		
		layers = null;
		listener = null;
	}
}
