/*
 * Counts the hero's shots by scanning layer 1 after each frame for MapActor objects whose owner's
 * owner is the hero and whose kind matches. Each one found goes into seen, so a shot still in the
 * layer is counted once. JUnit builds a new instance for each test, so seen starts empty each
 * time. The frame index of each new shot gives the spacing between shots; ammo and kind are read
 * from the hero's Shot objects.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

/** The hero's weapons (Shot): cooldown between shots, ammo spent per shot, what happens when it runs out. */
class ShotTest {

	private final Set<Object> seen = new HashSet<>();

	/** Kind 1 waits its 20-tick cooldown between shots and, being unlimited, never runs dry. */
	@Test
	void unlimitedWeaponFiresOncePerCooldown() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		e.hold(Canvas.KEY_NUM9);
		List<Integer> shots = new ArrayList<>();
		// 110 frames from the first fire frame fit exactly five shots 20 frames apart, at i
		// through i + 80.
		for (int i = 0; i < 110; i++) {
			e.frame();
			for (int n = newShots(e, hero, 1); n > 0; n--) {
				shots.add(i);
			}
		}
		for (int i = 1; i < shots.size(); i++) {
			assertEquals(20, shots.get(i) - shots.get(i - 1), "shots at " + shots);
		}
		assertEquals(5, shots.size());
		// Kind 1 starts at -1 and loses one per shot, so 5 shots leave -6.
		assertEquals(-1 - 5, hero.primaryWeapon.ammo, "the count goes below zero and it still fires");
		assertEquals(1, hero.primaryWeapon.kind);
	}

	/** The machine gun from 751 fires its 30 rounds, one per shot, then the hero is back to kind 1. */
	@Test
	void limitedWeaponSpendsAmmoThenFallsBack() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		e.hold(e.action(Canvas.RIGHT));
		// The first pickup to the right switches the weapon to kind 3 within 60 frames.
		Play.frameWhile(e, () -> hero.primaryWeapon.kind != 3, 60);
		e.release(e.action(Canvas.RIGHT));
		assertEquals(30, hero.primaryWeapon.ammo);
		Shot gun = hero.primaryWeapon;
		e.hold(Canvas.KEY_NUM9);
		int fired = 0;
		// Stops at the frame where the hero's weapon is no longer gun, or after 400 frames.
		for (int i = 0; i < 400 && hero.primaryWeapon == gun; i++) {
			e.frame();
			fired += newShots(e, hero, 3);
		}
		// A shot joins its layer at the next frame.
		e.frame();
		fired += newShots(e, hero, 3);
		assertEquals(30, fired);
		assertEquals(0, gun.ammo);
		// gun keeps its ammo at 0; the hero now holds a different Shot of kind 1.
		assertEquals(1, hero.primaryWeapon.kind, "an empty weapon is swapped for kind 1");
		assertEquals(-1, hero.primaryWeapon.ammo);
	}

	/** Four grenades; once they are gone # throws nothing. */
	@Test
	void grenadesRunOut() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		int thrown = 0;
		for (int i = 0; i < 5; i++) {
			// Five throws 10 frames apart, one more than the grenades held, so the fifth must add
			// no kind-4 shot.
			e.press(Canvas.KEY_POUND);
			e.frames(10);
			thrown += newShots(e, hero, 4);
		}
		assertEquals(4, thrown);
		assertEquals(0, hero.secondaryWeapon.ammo);
		assertTrue(hero.primaryWeapon.kind == 1, "the primary weapon is untouched");
	}

	/** Counts the hero's shots of this kind that appeared since the last call. */
	private int newShots(Emulator e, Hero hero, int kind) throws Exception {
		int n = 0;
		for (Object o : Play.layer(e, 1)) {
			if (o instanceof MapActor && ((MapActor) o).owner.owner == hero && ((MapActor) o).kind == kind && seen.add(o)) {
				n++;
			}
		}
		return n;
	}
}
