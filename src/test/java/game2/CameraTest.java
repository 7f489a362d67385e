/*
 * Checks DungeonScreen's cameraX and cameraY against the hero's position while walking world 0. It
 * covers the lead in each facing, easing in quarters, the one-screen limit on going back, and the
 * vertical zone after the drop.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

/** The level camera (DungeonScreen.updateCamera) in worlds 0 to 2, where it runs in mode 6. */
class CameraTest {

	/**
	 * The view keeps 29 px ahead of a hero facing right and 145 px behind one facing left, eases
	 * in by quarters, and never goes back more than one screen width (176) from its furthest point;
	 * the hero cannot walk out of its left edge.
	 */
	@Test
	void viewLeadsTheHeroAndOnlyDriftsBackOneScreen() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		DungeonScreen level = (DungeonScreen) e.scene();
		// 540 is the hero's start x, so the camera starts at 511 with no easing.
		assertEquals(540 - 29, level.cameraX, "placed without easing");
		e.hold(e.action(Canvas.RIGHT));
		e.frames(59);
		e.release(e.action(Canvas.RIGHT));
		int x = level.cameraX;
		e.frame();
		// The minus binds tighter than >>, so the whole gap is shifted. For example, camera 600
		// and hero 700 give a target of 671; (671 - 600) >> 2 = 17, so the camera moves to 617.
		assertEquals(x + (hero.x - 29 - x >> 2), level.cameraX, "eases a quarter of the way");
		e.frames(20);
		// After 20 more frames the camera sits exactly on the target.
		assertEquals(hero.x - 29, level.cameraX);
		// The rightmost camera position reached, which the limit on going back is measured from.
		int furthest = level.cameraX;
		e.hold(e.action(Canvas.LEFT));
		e.frames(8);
		e.release(e.action(Canvas.LEFT));
		e.frames(20);
		assertEquals(hero.x + hero.width / 2 - 145, level.cameraX, "facing left the hero sits 145 px in");
		e.hold(e.action(Canvas.LEFT));
		e.frames(60);
		e.release(e.action(Canvas.LEFT));
		// Sixty frames of walking left leave the camera held at furthest - 176.
		assertEquals(furthest - 176, level.cameraX, "it goes back one screen at most");
		assertEquals(level.cameraX + 1, hero.x, "the hero stops at the view's left edge");
	}

	/** The view stays inside its map zone: world 0's upper ground, then the lower floor after the drop. */
	@Test
	void viewKeepsToTheZoneTheHeroIsIn() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		DungeonScreen level = (DungeonScreen) e.scene();
		assertEquals(0, level.cameraY, "the upper zone, rows 0-4");
		e.hold(e.action(Canvas.RIGHT));
		// Walks until y is 219, the lower floor after the drop.
		Play.frameWhile(e, () -> hero.y != 219, 300);
		e.release(e.action(Canvas.RIGHT));
		e.frames(20);
		// 88 is 2 * 44: the view's top is row 2.
		assertEquals(2 * 44, level.cameraY, "the lower zone, rows 2-6 of 44 px");
	}
}
