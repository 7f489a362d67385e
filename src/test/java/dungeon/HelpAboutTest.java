/*
 * Opens 帮助 and 关于 from the title menu, turns their pages with confirm until they stop, and goes
 * back with the right soft key.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class HelpAboutTest {

	/** 帮助 shows three pages and 关于 two; confirm turns them, the right soft key goes back. */
	@Test
	void helpAndAboutTurnPagesAndGoBack() throws Exception {
		Emulator e = Play.title();
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.FIRE));
		assertEquals(1, Play.menuState());
		// More than 1000 pixels of 0x4C4C4C in the box region show that the box was drawn.
		assertTrue(e.count(1, 40, 174, 120, 0x4C4C4C) > 1000, "the grey text box is drawn");
		for (int page = 1; page <= 3; page++) {
			e.press(e.action(Canvas.FIRE));
			// The page index reads 1, 2, 2: it stays at its last value.
			assertEquals(Math.min(page, 2), e.get(e.scene(), "pageIndex"), "help stops at its third page");
		}
		e.press(Play.SOFT_RIGHT);
		assertEquals(0, Play.menuState());
		// From 0 the cursor moves two more places to 关于, which the last check reads as 4.
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.FIRE));
		assertEquals(2, Play.menuState());
		for (int page = 1; page <= 2; page++) {
			e.press(e.action(Canvas.FIRE));
			assertEquals(1, e.get(e.scene(), "pageIndex"), "about stops at its second page");
		}
		e.press(Play.SOFT_RIGHT);
		assertEquals(0, Play.menuState());
		assertEquals(4, Play.cursor(), "the cursor stays on 关于");
	}
}
