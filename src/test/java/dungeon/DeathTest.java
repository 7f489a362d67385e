/*
 * Drives the hero into the hazard until all lives are gone, checks that a hero hit on every frame
 * blinks, and checks which part of a hazard row does the hitting.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class DeathTest {

	/** The hazard kills; a life goes and the hero returns at the checkpoint; at none left, 游戏结束. */
	@Test
	void hazardTakesLivesUntilTheGameIsOver() throws Exception {
		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		// 32 frames standing mark the checkpoint.
		e.frames(40);
		assertEquals(540, hero.originX);
		// Six deaths, each lowering lives to the loop's value and each followed by a respawn at
		// originX with health back at 73.
		for (int lives = 5; lives >= 0; lives--) {
			Play.hold(e, Play.LEFT, 30);
			Play.until(e, () -> hero.phase == 3, 30);
			int life = lives;
			Play.until(e, () -> Play.canvas(e).lives == life, 120);
			Play.until(e, () -> hero.phase == 0, 5);
			assertEquals(hero.originX, hero.x, "back at the checkpoint");
			assertEquals(73, hero.frameCount);
		}
		// The seventh death, with no life left, ends the game in the menu's state 4.
		Play.hold(e, Play.LEFT, 30);
		e.frameUntilScene(MenuScreen.class, 150);
		e.frame();
		assertEquals(4, Play.menuState());
		assertNull(Play.hero(e), "the hero is dropped");
		// The 14-px strip at y 96 has 2464 pixels. More than 20 of them not in colour 0 means text
		// was drawn.
		assertTrue(e.count(0, 96, 176, 14, 0) < 176 * 14 - 20, "游戏结束 is drawn");
		e.press(e.action(Canvas.FIRE));
		assertEquals(0, Play.menuState());
	}

	/** A hit on each frame, as from a stream of shots, hides the hero on every other frame. */
	@Test
	void heroHitEveryFrameBlinks() throws Exception {
		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		String shown = "";
		for (int i = 0; i < 6; i++) {
			hero.accepts(1);
			e.frame();
			// Any pixel of 0x1C7ED6 below y 46 counts as the hero being shown.
			shown += e.count(0, 46, 176, 128, 0x1C7ED6) > 0 ? "x" : ".";
		}
		assertEquals(".x.x.x", shown);
	}

	/** A hazard tile hits a hero moving over it only in the row's bottom 4 px. */
	@Test
	void hazardHitsOnlyInTheBottomOfItsRow() throws Exception {
		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		// Right, down to the lower floor (row 5), then left over its hazard tile (col 31).
		e.hold(Play.RIGHT);
		Play.until(e, () -> hero.y == 219 && !hero.dead, 400);
		e.release(Play.RIGHT);
		e.hold(Play.LEFT);
		Play.until(e, () -> hero.phase == 3, 60);
		// Row 5's bottom 4 px start at 6 * 44 - 4 = 260.
		assertTrue(hero.y >= 6 * 44 - 4, "hit at y " + hero.y);
	}
}
