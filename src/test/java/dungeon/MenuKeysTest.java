/*
 * Drives the title menu, its help page and the in-game pause menu only through key presses, and
 * checks static menu fields and the canvas state after each press. The title menu is read through
 * Play, while the pause menu's row is read from the static field menuIndex. Each assertion depends
 * on press having run the key's handling before it returns.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class MenuKeysTest {

	/**
	 * The menus' keys: the left soft key confirms like the fire key; 2 and 8 move like up and down;
	 * on a text page only confirm and the right soft key act; the pause menu's rows do not wrap,
	 * and a second hide keeps its row.
	 */
	@Test
	void menusTakeTheirKeys() throws Exception {
		Emulator e = Emulator.version1();
		// 400 frames bound the splash and loading pages that come before the ready page.
		e.frameUntilScene(MenuScreen.class, 400);
		e.press(Play.SOFT_LEFT);
		assertEquals(0, Play.menuState(), "the ready page left by the left soft key");
		e.press(Play.DOWN);
		e.press(Play.DOWN);
		// From row 0, two downs and one up leave the cursor on row 1.
		e.press(Play.UP);
		assertEquals(1, Play.cursor());
		e.press(Play.DOWN);
		// One more down reaches row 2, 帮助, which the left soft key then opens.
		e.press(Play.SOFT_LEFT);
		assertEquals(1, Play.menuState(), "帮助 opened by the left soft key");
		for (int key : new int[] { Play.UP, Play.DOWN, Play.RIGHT, Play.SHOOT, Play.GRENADE }) {
			e.press(key);
		}
		assertEquals(1, Play.menuState());
		// pageIndex is read from the current scene object, so a value still at 0 shows that none
		// of the five keys turned the page.
		assertEquals(0, e.get(e.scene(), "pageIndex"), "other keys do nothing");
		e.press(Play.SOFT_LEFT);
		assertEquals(1, e.get(e.scene(), "pageIndex"));
		e.press(Play.SOFT_RIGHT);
		assertEquals(0, Play.menuState());

		// Two ups from row 2 reach row 0, 新游戏, so fire starts a game.
		e.press(e.action(Canvas.UP));
		e.press(e.action(Canvas.UP));
		e.press(e.action(Canvas.FIRE));
		e.frameUntilScene(MapScreen.class, 5);
		e.press(Play.SOFT_RIGHT);
		e.press(e.action(Canvas.UP));
		// menuIndex is static, which is why the target object is null, and it holds a short, so
		// the expected value is cast to match.
		assertEquals((short) 0, e.get(null, "menuIndex"), "no wrap at the top");
		for (int i = 0; i < 3; i++) {
			e.press(e.action(Canvas.DOWN));
		}
		assertEquals((short) 2, e.get(null, "menuIndex"), "nor at the bottom");
		// The pause menu is already open at this point, so this hide must leave its row alone.
		Play.canvas(e).hideNotify();
		assertEquals((short) 2, e.get(null, "menuIndex"), "a second hide keeps the row");
		e.press(e.action(Canvas.UP));
		e.press(Play.SOFT_LEFT);
		// Up moves to row 1, the sound row, and the left soft key toggles sound there; state 4
		// shows the pause menu stayed open.
		assertEquals((short) 4, e.get(e.canvas, "state"), "the sound row keeps the menu open");
	}
}
