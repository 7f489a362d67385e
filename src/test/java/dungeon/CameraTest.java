/*
 * Moves the hero through Play and the Emulator and checks MapScreen's offsetX and offsetY against
 * where the hero stands, both in world 0 and in world 3's arena.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class CameraTest {

	/**
	 * The camera keeps the hero 29 px in from the left and its feet a tile above the view's bottom
	 * (a 176 x 128 view), within the map's zones: in world 0 (mode 6) it goes back at most 176 px
	 * and the hero cannot leave it on the left; world 3's arena zone is one view wide (8 tiles of
	 * 22 px), so there it stays at x 0 from wall to wall.
	 */
	@Test
	void cameraFollowsWithinTheZones() throws Exception {
		Emulator e = Play.newGame();
		MapScreen level = Play.level(e);
		Hero hero = Play.hero(e);
		// The hero starts at x 540, so the view starts at 511.
		assertEquals(540 - 29, level.offsetX);
		// Hero y 131 plus a 44-px tile, minus the 128-px view, gives 47.
		assertEquals(131 + 44 - 128, level.offsetY);
		Play.hold(e, Play.RIGHT, 60);
		e.frames(10);
		assertEquals(hero.x - 29, level.offsetX);
		int furthest = level.offsetX;
		Play.hold(e, Play.LEFT, 120);
		e.frames(10);
		assertEquals(furthest - 176, level.offsetX, "at most 176 px back");
		assertEquals(level.offsetX + 1, hero.x, "held at the view's left edge");

		e = Play.resume(3, 6, 73, 1, -1, 4, 1);
		level = Play.level(e);
		assertEquals(4, Play.hero(e).x);
		assertEquals(0, level.offsetX);
		assertEquals(87 + 44 - 128, level.offsetY);
		Play.hold(e, Play.RIGHT, 60);
		e.frames(10);
		// With a 20-px hero, 176 - 20 - 1 = 155 is the last x inside the view.
		assertEquals(176 - 20 - 1, Play.hero(e).x, "at the wall, the view's right edge");
		assertEquals(0, level.offsetX);
	}
}
