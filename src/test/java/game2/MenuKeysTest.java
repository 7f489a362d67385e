/*
 * Presses raw key codes on the menu pages and checks MenuScreen's static screenState and
 * menuCursor, and the scene's pageIndex, after each press. The test descriptions name -6 and -7 as
 * the left and right soft keys. Each press is one frame down and one frame up, so every check sees
 * the menu after both frames.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import game.GameCanvas;
import midlet.Emulator;

/** MenuScreen's key handling: which keys confirm, go back or do nothing on each page. */
class MenuKeysTest {

	/** Either confirm key (fire or the left soft key) leaves the ready page; the right soft key does not. */
	@Test
	void readyPageTakesEitherConfirmKey() throws Exception {
		Emulator e = Emulator.version2();
		e.frameUntilScene(MenuScreen.class, 400);
		// After -7 the state is still 5, the ready page; -6 then moves it to 0, the title menu.
		e.press(-7);
		assertEquals(5, Play.screenState());
		e.press(-6);
		assertEquals(0, Play.screenState());
	}

	/**
	 * On the title menu the left soft key confirms like fire and the right soft key does nothing;
	 * on a help page only a confirm key turns the page and only the right soft key goes back.
	 */
	@Test
	void softKeysOnTitleAndHelpPages() throws Exception {
		Emulator e = Play.title();
		e.press(-7);
		assertEquals(0, Play.screenState());
		// Two downs move the cursor from row 0 to row 2, 帮助.
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.DOWN));
		e.press(-6);
		assertEquals(1, Play.screenState(), "the left soft key opened help");
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.UP));
		e.press(e.action(Canvas.LEFT));
		// pageIndex is read from the current scene object, here the MenuScreen showing help.
		assertEquals(0, e.get(e.scene(), "pageIndex"), "arrows leave the page alone");
		e.press(-6);
		assertEquals(1, e.get(e.scene(), "pageIndex"));
		e.press(-7);
		assertEquals(0, Play.screenState());
		assertEquals(2, Play.menuCursor(), "back on the row that opened it");
	}

	/** 继续 with no saved world starts a new game in world 0 with 6 lives. */
	@Test
	void continueWithoutSaveStartsNewGame() throws Exception {
		Emulator e = Play.title();
		assertEquals(0, Play.menuCursor(), "nothing saved: the cursor starts on 新游戏");
		// Down moves the cursor to 继续, which with no record still starts world 0.
		e.press(e.action(Canvas.DOWN));
		Hero hero = Play.enter(e);
		assertEquals(0, GameCanvas.instance.levelIndex);
		assertEquals(6, GameCanvas.instance.lives);
		assertEquals("540,131", hero.x + "," + hero.y);
	}
}
