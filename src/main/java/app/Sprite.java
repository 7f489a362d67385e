/*
 * Holds a positioned, layered, animated image strip and the list of timed actions that drive it.
 * Coordinates put y at the bottom edge, so a box spans y - height to y, and paint and overlaps
 * both rely on this. The owning SpriteManager queues actions through addAction and removeAction,
 * and when it flushes it steps them via updateActions. It also calls paint on active sprites,
 * which draws the current frame and then advances the animation. onEvent, accepts, canInteract and
 * onHit are empty or always-true hooks here.
 */
package app;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public static final int FACING_LEFT = -1,
			FACING_RIGHT = 1,
			KIND_DEFAULT = 0;

	protected Vector actions = new Vector();
	public SpriteManager manager;
	public boolean active = true, skipPaint = false, dead = false;
	public Image image;
	public int frame = 0, type, layer, facing = FACING_LEFT, x = 0, y = 0, width = 0, height = 0,
			columns = 0, frameCount, speed = 0, speedOffset = 0, initialFrame, eventPeriod = 0,
			frameTicks, tickCounter = 0, mode, startFrame, wrapEvent = 0;
	public Sprite chained = null;
	/**
	 * The default animation is a single frame, column 0; setup may replace row 0 with one entry
	 * per column.
	 */
	public short[][] frameTable = new short[][]{
		{
			0
		}
	};
	public short[] frames = frameTable[0];

	/**
	 * Position within frames; advanceFrame reads frames[frameIndex], so it must stay below
	 * frames.length.
	 */
	public int frameIndex;

	public Sprite(int ax, int ay, SpriteManager aManager, int aLayer) {
		x = ax;
		y = ay;
		layer = aLayer;
		manager = aManager;
	}

	public Sprite(int aType, int[] aDesc, Image img, int ax, int ay,
			SpriteManager aManager, int aLayer) {
		this(aType, aDesc, img, aManager, aLayer);

		x = ax;
		// Adds height because y is the bottom edge, so ay acts as the top edge.
		y = ay + height;
	}

	public Sprite(int aType, int[] aDesc, Image img, SpriteManager aManager,
			int aLayer) {
		layer = aLayer;
		manager = aManager;

		setup(aType, aDesc, img);
	}

	/**
	 * aDesc holds strip width, height, ticks per frame, frameCount, eventPeriod, mode and columns,
	 * in that order; columns must not be 0, e.g. a strip of 96 in 4 columns gives a width of 24.
	 */
	public final void setup(int aType, int[] aDesc, Image img) {
		image = img;

	    columns = aDesc[6];
	    mode = aDesc[5];
	    eventPeriod = aDesc[4];
	    frameCount = aDesc[3];
	    frameTicks = aDesc[2];
	    height = aDesc[1];
	    width = aDesc[0] / columns;

	    type = aType;

	    initialFrame = eventPeriod;
	    startFrame = frameCount;

	    if (frameTicks > 0) {
	      if ((columns > 1) && (mode == 5)) {
	        frameTable[0] = new short[columns];

	        for (short i = 0; i < columns; i++) {
	          frameTable[0][i] = i;
	        }

	        frames = frameTable[0];
	      }
	    }

	    frame = frames[0];

	    // A positive eventPeriod queues a SEND_EVENT raising event 7 every eventPeriod steps, so
	    // manager must already be set.
	    if (eventPeriod > 0)
	      manager
	          .addAction(new SpriteAction(this, SpriteAction.SEND_EVENT, new int[] {
	            eventPeriod
	          }, 0));
	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (!skipPaint && image != null) {
			int h = height, w = width, px = x, py = y;

			// Draws only when the box meets the 176 by 220 area at the offset. Anchor 36 is
			// Graphics.BOTTOM | Graphics.LEFT, which matches y as the bottom edge, and transform 2
			// mirrors the strip when the sprite faces right.
			if ((px < offsetX + 176) && (px + w > offsetX) && (py > offsetY)
					&& (py - h < offsetY + 220)) {
				g.setClip(px - offsetX, (py - offsetY) - h, w, h);
				// The source x is frame * width, so frame is a column index into a single-row
				// strip.
				g.drawRegion(image, frame * w, 0, width,
						height, facing == FACING_LEFT ? 0 : 2,
						px - offsetX, py - offsetY, 36);
			}
		}

		// The animation advances on every paint call, even when the sprite was skipped or lay
		// outside the drawn area.
		if (frameTicks != 0) {
			advanceFrame();
		}

		// skipPaint hides the sprite for one paint only.
		skipPaint = false;
	}

	public final void advanceFrame() {
		// With frameTicks 3 and frames {0,1,2}, the frame changes on every third call. After the
		// last entry the index returns to 0; if chained is set, chained gets wrapEvent and frame
		// keeps its last value.
		if (++tickCounter >= frameTicks) {
			tickCounter = 0;

			if (++frameIndex < frames.length) {
				frame = frames[frameIndex];
			} else {
				frameIndex = 0;

				if (chained != null) {
					chained.onEvent(wrapEvent);
				} else {
					frame = frames[frameIndex];
				}
			}
		}
	}

	public void onEvent(int aID) {
	}

	public boolean accepts(int aHitpoints) {
		return true;
	}

	public boolean canInteract(Object aSpear) {
		return true;
	}

	public void onHit() {
	}

	public boolean overlaps(Sprite aS) {
		// The comparisons are strict, so boxes that only share an edge do not overlap.
		return (aS.x + aS.width > x) && (aS.x < x + width)
				&& (aS.y > y - height) && (aS.y - aS.height < y);
	}

	public void updateActions() {
		// Steps the newest action first. step queues its removals and additions through the
		// manager, so the list does not change during the loop.
		for (int i = actions.size() - 1; i >= 0; i--) {
			((SpriteAction) actions.elementAt(i)).step();
		}
	}

	public final void flushActions() {
		// This only queues the removals. The actions stay in the list until the next flushPending,
		// which removes them before stepping.
		Enumeration e = actions.elements();

		while (e.hasMoreElements()) {
			manager.removeAction((SpriteAction) e.nextElement());
		}
	}
}
