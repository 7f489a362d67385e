/*
 * Reaches each screen the way a player does. title() confirms the ready page; newGame() and
 * resume() pick a title row; enter() waits for the level scene and gives the hero time to land.
 * Menu statics are read by reflection through Emulator.field, and sprites are found in the current
 * MapScreen's layer vectors. Static fields of MenuScreen and MainCanvas keep their values between
 * calls, so each step relies on what the previous one left.
 */
package dungeon;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import app.MainCanvas;
import midlet.Emulator;

/**
 * Shared steps of the version-1 tests, each through the program's own keys and frames: the title
 * menu, a new game, and 继续 from a save record stored where the program reads it.
 */
final class Play {

	/** Raw key codes of the phone's keys. */
	static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
			JUMP = Canvas.KEY_NUM5, SHOOT = Canvas.KEY_NUM9, GRENADE = Canvas.KEY_POUND, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Play() {
	}

	/** Starts dungeon.DND and confirms the ready page, which leaves it on the title menu. */
	static Emulator title() throws Exception {
		Emulator e = Emulator.version1();
		e.frameUntilScene(MenuScreen.class, 400);
		e.press(e.action(Canvas.FIRE));
		return e;
	}

	/** 新游戏 on the title menu; returns once the hero stands on the floor of world 0. */
	static Emulator newGame() throws Exception {
		Emulator e = title();
		// A saved world puts the cursor on row 1, and a single up from there reaches row 0.
		if (cursor() != 0) {
			e.press(e.action(Canvas.UP));
		}
		return enter(e);
	}

	/**
	 * Stores a save record (world, lives, health, weapon, ammo, grenades, sound) in the store "DND"
	 * that the program reads at start, restarts it and picks 继续, where the cursor then is.
	 */
	static Emulator resume(int... record) throws Exception {
		// The store is opened within a running MIDlet, taken to the title menu first: the next start
		// hides it, which opens its pause menu, and that is painted with the menu's images.
		title();
		// The record is written between the two starts, so the second start reads it.
		Emulator.saveRecord(record);
		Emulator e = title();
		// Fails here rather than entering whatever row the cursor happens to be on.
		if (cursor() != 1) {
			throw new AssertionError("the cursor starts on 继续 when a world is saved");
		}
		return enter(e);
	}

	private static Emulator enter(Emulator e) throws Exception {
		// Five frames bound the switch to the level scene after the load.
		e.press(e.action(Canvas.FIRE));
		e.frameUntilScene(MapScreen.class, 5);
		// The id-700 marker places the hero after one step; gravity then lands it.
		e.frames(5);
		return e;
	}

	static MainCanvas canvas(Emulator e) {
		return (MainCanvas) e.canvas;
	}

	static Hero hero(Emulator e) {
		return canvas(e).hero;
	}

	static MapScreen level(Emulator e) throws Exception {
		return (MapScreen) e.scene();
	}

	static Vector layer(Emulator e, int n) throws Exception {
		return level(e).layers[n];
	}

	/** The sprites of a layer that are of this class (or have this type id, for plain sprites). */
	static Vector find(Emulator e, int n, Object what) throws Exception {
		Vector found = new Vector();
		for (Object o : layer(e, n)) {
			// A Class argument matches with instanceof; anything else is cast to Integer and
			// compared with app.Sprite.type. With an Integer, a non-Sprite element in the layer
			// throws ClassCastException.
			if (what instanceof Class ? ((Class<?>) what).isInstance(o) : ((app.Sprite) o).type == (Integer) what) {
				found.addElement(o);
			}
		}
		return found;
	}

	static int cursor() throws Exception {
		// menuCursor and screenState are static fields, which is why get is passed null.
		return (Integer) Emulator.field(MenuScreen.class, "menuCursor").get(null);
	}

	static int menuState() throws Exception {
		return (Integer) Emulator.field(MenuScreen.class, "screenState").get(null);
	}

	/** Holds a key for this many frames, then releases it. */
	static void hold(Emulator e, int key, int frames) throws Exception {
		e.hold(key);
		e.frames(frames - 1);
		e.release(key);
	}

	/** Steps frames until the condition holds; fails after limit frames. */
	static void until(Emulator e, Check check, int limit) throws Exception {
		// The condition is checked before each frame, so one that already holds costs no frames.
		// After limit frames have passed without it, the error is thrown before another frame is
		// stepped.
		for (int i = 0; !check.holds(); i++) {
			if (i == limit) {
				throw new AssertionError("still waiting after " + limit + " frames");
			}
			e.frame();
		}
	}

	/**
	 * Lets condition lambdas throw the checked exceptions that reflection reads raise.
	 */
	interface Check {
		boolean holds() throws Exception;
	}
}
