/*
 * Walks the new game's hero left into a pit and then right over slopes. Each frame, its
 * coordinates are checked against floor heights worked out from 44 px tiles.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class TilesTest {

	/**
	 * Gravity and collision on each tile type of world 0 (44 px tiles): the hero stands one pixel
	 * above a solid tile (1), is stopped by its side, falls 4 px a tick through empty ones (0) and
	 * follows the slopes (3, 4) and the half tile (2); the hazard (5) at the pit's bottom kills.
	 */
	@Test
	void heroFollowsEachTileType() throws Exception {
		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		assertEquals(3 * 44 - 1, hero.y, "on the floor (1)");
		e.frames(40);
		// Into the pit of column 10: its left wall is column 9 (solid), its floor a hazard.
		e.hold(Play.LEFT);
		Play.until(e, () -> hero.dead, 30);
		// Each frame until phase 3 the hero falls exactly 4 px, except on a step that lands it at
		// y 219.
		for (int y = hero.y; hero.phase != 3; y = hero.y) {
			e.frame();
			assertTrue(hero.y - y == 4 || hero.y == 219, "falls 4 px a tick");
		}
		// 441 is 10 * 44 + 1.
		assertEquals(10 * 44 + 1, hero.x, "stopped 1 px clear of the wall");
		e.release(Play.LEFT);
		// Waits up to 150 frames for the respawn that sets phase back to 0.
		Play.until(e, () -> hero.phase == 0, 150);

		// Right over column 21 (/), 22 (-, half) and 23 (\).
		e.hold(Play.RIGHT);
		for (int y = hero.y; hero.x < 1060; y = hero.y) {
			e.frame();
			// col and in are the tile column of the hero's centre and the offset within that
			// column. For example, centre x 940 gives col 21 and in 16, so the rising slope's
			// floor is 88 + 44 - 16 = 116.
			int col = (hero.x + hero.width / 2) / 44, in = (hero.x + hero.width / 2) % 44;
			// On column 22 the hero drops at most 4 px from the previous frame's y, down to 110,
			// halfway into row 2. Away from the three columns the floor is 131.
			int floor = col == 21 ? 88 + 44 - in : col == 22 ? Math.min(y + 4, 88 + 22) : col == 23 ? 88 + in : 131;
			assertEquals(floor, hero.y, "at x " + hero.x);
		}
	}
}
