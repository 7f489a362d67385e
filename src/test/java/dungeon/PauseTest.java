/*
 * Pauses a running level, first with the right soft key and then through hideNotify, and drives
 * the pause menu with the game-action keys. The canvas's state field is read by reflection. The
 * asserts require it to be 4 while the pause menu is open and 6 while play or the title menu runs.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import app.MainCanvas;
import midlet.Emulator;

class PauseTest {

	/** The right soft key or hiding the canvas pauses; resume, sound, back to the title menu. */
	@Test
	void pauseMenuResumesTogglesSoundAndLeaves() throws Exception {
		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		// Right is held while pausing, so an unchanged x shows the level stands still even with a
		// movement key down.
		e.hold(Play.RIGHT);
		e.press(Play.SOFT_RIGHT);
		assertEquals(4, state(e));
		assertTrue(e.count(44, 90, 88, 39, 0x4C4C4C) > 1000, "the pause box is drawn");
		int x = hero.x;
		e.frames(10);
		assertEquals(x, hero.x, "the level stands still");
		e.press(e.action(Canvas.DOWN));
		// Row 1 of the pause menu is sound, and fire toggles it.
		e.press(e.action(Canvas.FIRE));
		assertTrue(!MainCanvas.soundOn, "sound off");
		e.press(Play.SOFT_RIGHT);
		assertEquals(6, state(e));
		e.hold(Play.RIGHT);
		e.frames(5);
		assertTrue(hero.x > x, "the level runs again");

		// The system hides the canvas: the pause menu opens, the game stops.
		Play.canvas(e).hideNotify();
		assertEquals(4, state(e));
		e.press(e.action(Canvas.DOWN));
		// Two downs reach row 2, which leaves for the title menu. The frame after fire lets the
		// scene change take place.
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.FIRE));
		e.frame();
		assertEquals(6, state(e));
		assertTrue(e.scene() instanceof MenuScreen && Play.menuState() == 0, "back on the title menu");
		assertNull(Play.hero(e));
	}

	private static int state(Emulator e) throws Exception {
		// The field holds a short, so it is unboxed as Short and then widened to int.
		return (Short) e.get(e.canvas, "state");
	}
}
