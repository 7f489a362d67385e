/*
 * Opens the pause menu by key and by hiding the canvas. Each time it checks GameCanvas's private
 * state field, read by reflection, along with the colours of the menu rows. Hero movement is the
 * proof that the level is frozen: the x taken on pausing must not change while right is held, and
 * after resuming it must grow.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import game.GameCanvas;
import midlet.Emulator;

class PauseTest {

	/**
	 * The right soft key or hiding the canvas opens the pause menu over the frozen level:
	 * resume, sound on/off, back to the title menu; the right soft key resumes.
	 */
	@Test
	void pauseMenuResumesTogglesSoundAndQuitsToTitle() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		e.frames(5);
		e.press(-7);
		// In this test, state 4 is the pause menu and 6 the running level.
		assertEquals(4, state(e));
		// Rows start at y 79 and are 12 px apart (79, 91, ...); sampling 5 px into a row lands on
		// its highlight.
		assertEquals(0xFDEA75, e.pixel(46, 79 + 5), "the box's first row, resume, is highlighted");
		int x = hero.x;
		e.hold(e.action(Canvas.RIGHT));
		e.frames(10);
		e.release(e.action(Canvas.RIGHT));
		assertEquals(x, hero.x, "the level stands still");

		e.press(e.action(Canvas.DOWN));
		assertEquals(0xFDEA75, e.pixel(46, 91 + 5));
		assertEquals(0x51CF66, e.pixel(88, 91 + 5), "sound on");
		e.press(e.action(Canvas.FIRE));
		assertFalse(GameCanvas.musicOn);
		assertEquals(0x868E96, e.pixel(88, 91 + 5), "sound off");
		e.press(e.action(Canvas.FIRE));
		assertTrue(GameCanvas.musicOn);
		e.press(-7);
		assertEquals(6, state(e), "the right soft key resumes");
		e.hold(e.action(Canvas.RIGHT));
		e.frames(4);
		e.release(e.action(Canvas.RIGHT));
		assertEquals(x + 5 * 4, hero.x, "and the level goes on");

		// The platform hides the canvas, for instance for a call.
		((GameCanvas) e.canvas).hideNotify();
		// hideNotify is called directly; the next frame shows the state it set.
		e.frame();
		assertEquals(4, state(e));
		e.press(e.action(Canvas.DOWN));
		// Two downs reach the third row; confirming it returns to MenuScreen within 5 frames and
		// drops the hero.
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.FIRE));
		e.frameUntilScene(MenuScreen.class, 5);
		assertEquals(0, Play.screenState(), "the last row goes back to the title menu");
		assertNull(GameCanvas.instance.hero);
	}

	private static int state(Emulator e) throws Exception {
		// state is a short field, so reflection returns it boxed as Short.
		return ((Short) e.get(e.canvas, "state")).intValue();
	}
}
