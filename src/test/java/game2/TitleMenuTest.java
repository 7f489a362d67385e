/*
 * Checks the title menu's rows, its title tune, and a cursor that wraps both ways. The selection
 * bar is found by scanning column x 60 for its blue, so the row height is measured rather than
 * fixed.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import game.ResourceCache;
import midlet.Emulator;

class TitleMenuTest {

	/** Confirm leaves the ready page for the title menu and its music; up/down wrap. */
	@Test
	void readyPageLeadsToTitleMenuWhoseCursorWraps() throws Exception {
		Emulator e = Play.title();
		assertEquals(0, Play.screenState());
		assertSame(ResourceCache.getSound(1000), e.get(null, "currentPlayer"), "the title tune plays");
		assertEquals("[新游戏, 继续, 帮助, 音效 开, 关于, 退出]",
				Arrays.toString((String[]) Emulator.field(MenuScreen.class, "menuItems").get(null)));
		int row0 = barTop(e);
		e.press(e.action(Canvas.UP));
		assertEquals(5, Play.menuCursor(), "up from the first row wraps to the last");
		// From row 0 to row 5 the bar moves five rows, so the difference over 5 is one row's
		// height; tops of 50 and 110, for example, give 12.
		int rowHeight = (barTop(e) - row0) / 5;
		e.press(e.action(Canvas.DOWN));
		assertEquals(0, Play.menuCursor(), "down from the last row wraps to the first");
		assertEquals(row0, barTop(e));
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.DOWN));
		assertEquals(2, Play.menuCursor());
		assertEquals(row0 + 2 * rowHeight, barTop(e), "the blue bar follows the cursor");
	}

	/** Top of the blue selection bar in the menu box. */
	private static int barTop(Emulator e) {
		// Returns -1 if none of the 208 rows has the blue.
		for (int y = 0; y < 208; y++) {
			if (e.pixel(60, y) == 0x003399) {
				return y;
			}
		}
		return -1;
	}
}
