/*
 * Leaves the ready page with fire, then moves the title cursor across the wrap in both directions.
 * It checks the cursor field and the highlight bar's top, which is found by scanning pixels.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class TitleMenuTest {

	/** A confirm key leaves the ready page for the title menu; up/down move and wrap. */
	@Test
	void readyPageOpensTheTitleMenuWhoseCursorWraps() throws Exception {
		Emulator e = Emulator.version1();
		e.frameUntilScene(MenuScreen.class, 400);
		// screenState is 5 on the ready page and 0 on the title menu.
		assertEquals(5, Play.menuState());
		e.press(e.action(Canvas.FIRE));
		assertEquals(0, Play.menuState());
		assertEquals("[新游戏, 继续, 帮助, 音效 开, 关于, 退出]",
				Arrays.toString((String[]) Emulator.field(MenuScreen.class, "menuItems").get(null)));
		assertEquals(0, Play.cursor());
		int firstRow = barTop(e);
		e.press(e.action(Canvas.UP));
		assertEquals(5, Play.cursor(), "up from the first row wraps to 退出");
		// Going from row 0 to row 5 moved the bar five rows, so one row's height is the distance
		// divided by 5.
		int rowHeight = (barTop(e) - firstRow) / 5;
		e.press(e.action(Canvas.DOWN));
		assertEquals(0, Play.cursor(), "down from the last row wraps to 新游戏");
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.DOWN));
		assertEquals(2, Play.cursor());
		assertEquals(firstRow + 2 * rowHeight, barTop(e), "the highlight bar follows the cursor");
	}

	/** The top of the highlight bar (0x003399) in the menu box. */
	private static int barTop(Emulator e) {
		// Scans column 60 downward over 220 rows and returns the first one in the bar colour.
		for (int y = 0; y < 220; y++) {
			if (e.pixel(60, y) == 0x003399) {
				return y;
			}
		}
		throw new AssertionError("no highlight bar");
	}
}
