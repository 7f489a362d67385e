/*
 * Walks the new game's hero right across world 0's pickups, recording each distinct weapon state
 * it passes through. It then walks into a breakable and counts the single item that drops. A
 * separate run, resumed with health 23, checks the heal from item 749.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class PickupsTest {

	/** Health, grenades, weapons and ammo are taken on touch, breakables drop an item; the HUD follows. */
	@Test
	void pickupsAndBreakablesChangeTheHeroAndTheHud() throws Exception {
		// The record, in Play.resume's order, is world 1, 6 lives, health 23, weapon kind 1, ammo
		// -1, 4 grenades and sound on.
		Emulator first = Play.resume(1, 6, 23, 1, -1, 4, 1);
		Play.hold(first, Play.RIGHT, 150);
		// frameCount holds the hero's health here: 23 + 50 gives the 73 cap.
		assertEquals(73, Play.hero(first).frameCount, "749 heals 50, up to 73");

		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		List<String> weapons = new ArrayList<>();
		e.hold(Play.RIGHT);
		while (hero.x < 870) {
			e.frame();
			// Each entry is the primary kind/ammo followed by the grenade count. Only new
			// combinations are kept, in the order they were first seen.
			String weapon = hero.primaryWeapon.type + "/" + hero.primaryWeapon.ammo + " " + hero.secondaryWeapon.ammo;
			if (!weapons.contains(weapon)) {
				weapons.add(weapon);
			}
		}
		// 750 and 343 add 4 grenades each; 751, 752, 753 arm kinds 3, 2, 5; 343 adds 20 to kind 5.
		assertEquals("[1/-1 4, 1/-1 8, 3/30 8, 2/10 8, 5/20 8, 5/40 12]", weapons.toString());
		assertEquals(0, Play.find(e, 0, 343).size() + Play.find(e, 0, 749).size(), "all taken");
		assertEquals(0xAE3EC9, e.pixel(120, 35), "the HUD shows the kind-5 icon");
		// Walking into a breakable breaks it; it drops 749, 750 or 751.
		Play.until(e, () -> Play.find(e, 0, 197).isEmpty(), 100);
		e.release(Play.RIGHT);
		int drops = 0;
		for (int type : new int[] { 749, 750, 751 }) {
			// Dropped items are looked for in layer 4, not in layer 0 where the pickups lay.
			drops += Play.find(e, 4, type).size();
		}
		assertTrue(drops == 1, "one item dropped");
	}
}
