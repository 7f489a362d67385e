/*
 * Opens 帮助 and 关于 from the title menu, turns their pages with fire, and goes back with the right
 * soft key. Each page is identified by the scene's pageIndex and checked for the hint pixel.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class HelpAboutTest {

	/** Help has three pages and about two; confirm turns the page, right soft key goes back. */
	@Test
	void helpAndAboutPagesTurnAndReturnToTitle() throws Exception {
		Emulator e = Play.title();
		// Two downs from row 0 reach row 2, 帮助, and fire opens screenState 1.
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.FIRE));
		assertEquals(1, Play.screenState());
		assertEquals("0 1 2 2", pages(e, 3), "help pages, staying on the last");
		// -7 is the right soft key.
		e.press(-7);
		assertEquals(0, Play.screenState());
		// The cursor is still on row 2, so two more downs reach row 4, 关于.
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.FIRE));
		assertEquals(2, Play.screenState());
		assertEquals("0 1 1", pages(e, 2), "about pages, staying on the last");
		e.press(-7);
		assertEquals(0, Play.screenState());
		// Going back leaves the cursor on the row it opened.
		assertEquals(4, Play.menuCursor());
	}

	/**
	 * The page shown now and after each of count confirms. The left-key hint (yellow, bottom left)
	 * is drawn on every page but the last.
	 */
	private static String pages(Emulator e, int count) throws Exception {
		StringBuilder b = new StringBuilder();
		// count confirms record count + 1 pages; the final confirm shows the page stays on the
		// last one.
		for (int i = 0; i <= count; i++) {
			if (i > 0) {
				e.press(e.action(Canvas.FIRE));
				b.append(' ');
			}
			int page = ((Integer) e.get(e.scene(), "pageIndex")).intValue();
			// The hint colour 0xFAB005 at (5, 200) must be present exactly when the page is not
			// the last.
			assertEquals(page != count - 1, e.pixel(5, 200) == 0xFAB005, "hint on page " + page);
			b.append(page);
		}
		return b.toString();
	}
}
