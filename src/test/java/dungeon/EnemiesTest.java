/*
 * Checks which enemies each world's spawners put in layer 3. It then plays world 1: it fires on a
 * soldier until it falls, and looks up from below until the plane dies. Along the way it checks
 * that each enemy woke and was hit, and that the plane left three explosions.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class EnemiesTest {

	/** The spawners build every kind; enemies wait, chase, shoot, take damage, flash and die. */
	@Test
	void spawnersBuildEveryKindThatFightsAndDies() throws Exception {
		assertEquals("[Enemy 2, Enemy 3, Enemy2 1, Enemy2 2, Enemy2 3, Marker 0]", kinds(Play.newGame()));
		// Either mood 7 or mood 8 is accepted for one of the Enemy2.
		assertTrue(kinds(Play.resume(2, 6, 73, 1, -1, 4, 1)).matches("\\[Enemy 5, Enemy 6, Enemy2 [78], Enemy2 9, Marker 0]"));
		Emulator last = Play.resume(3, 6, 73, 1, -1, 4, 1);
		assertEquals("[Guardian 0]", kinds(last));
		// The guardian calls soldiers in at the id-321 points, one pair at a time.
		Play.until(last, () -> Play.find(last, 3, Enemy2.class).size() == 2, 3000);
		assertTrue(kinds(last).matches("\\[Enemy2 [1359], Enemy2 [1359], Guardian 0]"));

		Emulator e = Play.resume(1, 6, 73, 1, -1, 4, 1);
		assertEquals("[Enemy 4, Enemy 4, Enemy2 5, Enemy2 6, Marker 0]", kinds(e));
		Hero hero = Play.hero(e);
		Enemy2 soldier = (Enemy2) find(e, Enemy2.class, 674);
		Enemy plane = (Enemy) find(e, Enemy.class, 850);
		// State 0 is the wait state before the hero comes near.
		assertEquals(0, soldier.state, "waits while the hero is far");
		boolean[] seen = new boolean[3];
		// Walk in firing until the first soldier falls.
		e.hold(Play.RIGHT);
		for (int i = 0; soldier.phase != 3; i++) {
			assertTrue(i < 300, "the soldier falls");
			// A six-step cycle: SHOOT held on step 0, released on step 2, and a single frame run
			// on the other steps.
			if (i % 6 == 0) {
				e.hold(Play.SHOOT);
			} else if (i % 6 == 2) {
				e.release(Play.SHOOT);
			} else {
				e.frame();
			}
			seen[0] |= soldier.state != 0;
			seen[1] |= soldier.flashing && soldier.frameCount < 5;
		}
		assertTrue(seen[0] && seen[1], "the soldier woke, took a shot and flashed");
		Play.until(e, () -> hero.x >= 600, 30);
		e.release(Play.RIGHT);
		// The plane flies over the hero and bombs it; shots from below bring it down in flames.
		e.hold(Play.UP);
		for (int i = 0; Play.layer(e, 3).contains(plane); i++) {
			assertTrue(i < 600, "the plane dies");
			e.frame();
			// hero.frameCount below the starting 73 shows the plane's bombs hit.
			seen[2] |= hero.frameCount < 73;
		}
		assertTrue(plane.x < 850 && plane.phase == 3, "it chased the hero, then died");
		assertTrue(seen[2], "the hero was hit");
		// Three sprites of id 717 in layer 0 are the plane's explosions.
		assertEquals(3, Play.find(e, 0, 717).size(), "three explosions");
	}

	/** The enemies of layer 3 as "class mood", sorted. */
	private static String kinds(Emulator e) throws Exception {
		e.frames(3);
		List<String> kinds = new ArrayList<>();
		for (Object o : Play.layer(e, 3)) {
			// Each entry reads as class name and mood, so sorting gives a fixed order to compare.
			kinds.add(o.getClass().getSimpleName() + " " + ((Actor) o).mood);
		}
		Collections.sort(kinds);
		return kinds.toString();
	}

	private static Object find(Emulator e, Class<?> c, int x) throws Exception {
		for (Object o : Play.find(e, 3, c)) {
			// Enemies are told apart by their exact x.
			if (((Actor) o).x == x) {
				return o;
			}
		}
		throw new AssertionError("no " + c.getSimpleName() + " at x " + x);
	}
}
