/*
 * Kills the hero in the pit left of the start until no lives remain, each time checking the
 * respawn at the checkpoint. It then loses the last life to health under the plane and follows the
 * game-over page to the title menu. A second test hits the hero every frame and reads the blink
 * from painted pixels.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import game.GameCanvas;
import midlet.Emulator;

class DeathTest {

	/**
	 * The hazard floor of the pit left of the start kills the hero; a life goes and the hero
	 * comes back at the checkpoint. The last life is lost to the plane over the lower floor, health
	 * running out; with no life left the game-over page shows, then the title menu.
	 */
	@Test
	void hazardKillsHeroLivesRunOutGameOverThenTitle() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		// The checkpoint is taken every 32 frames on the ground.
		e.frames(40);
		for (int lives = 6; lives > 0; lives--) {
			assertEquals(lives, GameCanvas.instance.lives);
			// Compared as one string so that a failure shows both coordinates.
			assertEquals("540,131", hero.x + "," + hero.y, "at the checkpoint");
			e.hold(e.action(Canvas.LEFT));
			// Walks left until phase 3, dying, and lets go of the key before the respawn.
			Play.frameWhile(e, () -> hero.phase != 3, 60);
			e.release(e.action(Canvas.LEFT));
			// A y below 176 with health still above zero shows that the pit floor killed the hero,
			// not lost health.
			assertTrue(hero.y > 176 && hero.frameCount > 0, "the pit floor killed it");
			// Waits for phase 3 to end, which is the respawn at the checkpoint.
			Play.frameWhile(e, () -> hero.phase == 3, 200);
		}
		assertEquals(0, GameCanvas.instance.lives);
		e.hold(e.action(Canvas.RIGHT));
		// With no lives left, the walk goes on to x 1580 over the lower floor, under the plane.
		Play.frameWhile(e, () -> hero.x < 1580, 300);
		e.release(e.action(Canvas.RIGHT));
		Play.frameWhile(e, () -> hero.phase != 3, 300);
		// frameCount holds health, so 0 means the hero died of damage.
		assertEquals(0, hero.frameCount, "health 0 killed it");
		// The hero reference is cleared after the death, and then the menu scene follows; one more
		// frame paints the page.
		Play.frameWhile(e, () -> GameCanvas.instance.hero != null, 200);
		e.frameUntilScene(MenuScreen.class, 5);
		e.frame();
		assertNull(GameCanvas.instance.hero);
		// screenState 4 is the game-over page.
		assertEquals(4, Play.screenState());
		// "游戏结束" is drawn in the middle of the black page.
		assertTrue(e.count(0, 0, 176, 80, 0) == 176 * 80 && e.count(0, 90, 176, 14, 0) < 176 * 14 - 20,
				"the game-over text is drawn");
		// Confirm moves from state 4 to state 0.
		e.press(e.action(Canvas.FIRE));
		assertEquals(0, Play.screenState(), "confirm goes on to the title menu");
	}

	/** A hit on each frame, as from a stream of shots, hides the hero on every other frame. */
	@Test
	void heroHitEveryFrameBlinks() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		e.frames(5);
		String shown = "";
		for (int i = 0; i < 6; i++) {
			// A one-point hit is made before each frame, as a continuous stream of shots would.
			hero.canBeHit(1);
			e.frame();
			// 0x1C7ED6 is the hero's colour, counted in the rows from 16 down through 175.
			shown += e.count(0, 16, 176, 160, 0x1C7ED6) > 0 ? "x" : ".";
		}
		// Hidden on the frame of the first hit, shown on the next, and so on alternately.
		assertEquals(".x.x.x", shown);
	}
}
