/*
 * Holds the steps the version-2 tests share: starting the MIDlet to the title menu with a fixed
 * seed, entering a level, resuming from a stored record, and reading MenuScreen's statics and
 * DungeonScreen's layers by reflection. frameWhile is the common wait. Its Check may throw, so a
 * condition that asserts ends the wait with that failure. Every step goes through Emulator, so
 * time is counted in frames, never on the clock.
 */
package game2;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import game.GameCanvas;
import midlet.Emulator;

/** Shared steps of the version-2 tests: reaching the title menu and entering a level. */
final class Play {

	private Play() {
	}

	/** Starts game2.DND and confirms the ready page, which leaves it on the title menu. */
	static Emulator title() throws Exception {
		Emulator e = Emulator.version2();
		// Boot seeds the game's Random from the clock; a fixed seed makes every run the same.
		GameCanvas.random = new Random(1);
		e.frameUntilScene(MenuScreen.class, 400);
		// Fire confirms the ready page, which MenuScreen shows first.
		e.press(e.action(Canvas.FIRE));
		return e;
	}

	/**
	 * Stores a save record (world, lives, health, weapon, ammo, grenades, sound) in the store "DND"
	 * that the program reads at start, restarts it and picks 继续, where the cursor then is.
	 */
	static Emulator resume(int... record) throws Exception {
		// The first start makes sure the record files were emptied, which happens once per JVM,
		// before the record is written; otherwise that emptying could delete it.
		title();
		Emulator.saveRecord(record);
		// A restart so the program reads the record; with a saved world the cursor rests on 继续,
		// and enter confirms it.
		Emulator e = title();
		enter(e);
		// The spawners act after two steps.
		e.frames(5);
		return e;
	}

	/** Confirms the title row under the cursor and steps until the level has placed its hero. */
	static Hero enter(Emulator e) throws Exception {
		e.press(e.action(Canvas.FIRE));
		e.frameUntilScene(DungeonScreen.class, 5);
		// Up to 10 more frames for the level to place its hero; the method returns null if it
		// never does.
		for (int i = 0; i < 10 && GameCanvas.instance.hero == null; i++) {
			e.frame();
		}
		return GameCanvas.instance.hero;
	}

	static int screenState() throws Exception {
		return ((Integer) Emulator.field(MenuScreen.class, "screenState").get(null)).intValue();
	}

	static int menuCursor() throws Exception {
		return ((Integer) Emulator.field(MenuScreen.class, "menuCursor").get(null)).intValue();
	}

	static Vector layer(Emulator e, int n) throws Exception {
		// layers is indexed by number; the tests use 0 for map objects, 1 for shots, 3 for
		// creatures and 4 for the ending.
		return ((DungeonScreen) e.scene()).layers[n];
	}

	/** The first sprite of this class in any layer of the level, or null. */
	static Object find(Emulator e, Class<?> c) throws Exception {
		for (Vector layer : ((DungeonScreen) e.scene()).layers) {
			for (Object o : layer) {
				if (c.isInstance(o)) {
					return o;
				}
			}
		}
		return null;
	}

	/** Steps frames while the condition holds; fails after limit frames. */
	static void frameWhile(Emulator e, Check check, int limit) throws Exception {
		// The check runs before each frame, so a condition already false returns with no frame
		// stepped. A check still true after limit frames throws, so at most limit frames run.
		for (int i = 0; check.holds(); i++) {
			if (i == limit) {
				throw new AssertionError("still waiting after " + limit + " frames");
			}
			e.frame();
		}
	}

	interface Check {
		boolean holds() throws Exception;
	}
}
