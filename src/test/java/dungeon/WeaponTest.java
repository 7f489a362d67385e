/*
 * Throws grenades, then fires the primary weapon with up held, measuring the frames between shots
 * by watching the ammo count change. It then walks on to pick up kind 2 and fires it until empty.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class WeaponTest {

	/** Cooldown and ammo: four grenades then none; kind 1 never runs out; kind 2 runs out after 10 shots. */
	@Test
	void weaponsCoolDownAndCountAmmo() throws Exception {
		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		for (int i = 1; i <= 5; i++) {
			e.press(Play.GRENADE);
			// Ammo goes 3, 2, 1, 0, 0, and the fifth press throws nothing, so the grenade count
			// stops at 4.
			assertEquals(Math.max(4 - i, 0), hero.secondaryWeapon.ammo);
			assertEquals(Math.min(i, 4), Play.find(e, 1, 716).size(), "a grenade for each one held");
		}
		// Held up, the hero fires each time the weapon has cooled down.
		assertEquals("[20, 20, 20]", gaps(e, hero, 4));
		assertEquals(-5, hero.primaryWeapon.ammo, "kind 1 counts down past zero and never runs out");

		// 751 arms kind 3, then 752 kind 2 with 10 shots.
		e.hold(Play.RIGHT);
		Play.until(e, () -> hero.primaryWeapon.type == 2, 100);
		e.release(Play.RIGHT);
		assertEquals(10, hero.primaryWeapon.ammo);
		// Ten shots give nine gaps, and the tenth shot empties kind 2.
		assertEquals("[30, 30, 30, 30, 30, 30, 30, 30, 30]", gaps(e, hero, 10));
		assertEquals(1, hero.primaryWeapon.type, "empty, it falls back to kind 1");
	}

	/** Holds the up key for n shots and returns the frames between them. */
	private static String gaps(Emulator e, Hero hero, int n) throws Exception {
		List<Integer> gaps = new ArrayList<>();
		Weapon weapon = hero.primaryWeapon;
		int ammo = weapon.ammo, last = -1;
		e.hold(Play.UP);
		// Runs until n shots are seen: the first shot only sets last, and each later one adds a
		// gap, so n shots give n - 1 gaps.
		for (int i = 0; gaps.size() < n - 1 || last < 0; i++) {
			e.frame();
			// A shot shows up as a change in ammo. This works for kind 1 as well, because its
			// count keeps going below zero.
			if (weapon.ammo != ammo) {
				ammo = weapon.ammo;
				if (last >= 0) {
					gaps.add(i - last);
				}
				last = i;
			}
		}
		e.release(Play.UP);
		return gaps.toString();
	}
}
