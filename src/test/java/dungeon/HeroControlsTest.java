/*
 * Checks each control on a new game: walking speed and turning, the jump arc, crouch and stand,
 * and a rising shot. It also checks a forward shot that costs one ammo, a grenade, and the knife
 * against world 3's guardian. The second method turns the hero while both directions are held.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class HeroControlsTest {

	/** Walk, jump, crouch, aim up, fire, grenade and the knife; the camera follows. */
	@Test
	void everyControlMovesOrArmsTheHero() throws Exception {
		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		MapScreen level = Play.level(e);
		int camera = level.offsetX;
		Play.hold(e, Play.RIGHT, 10);
		// 540 + 10 frames * 3 px.
		assertEquals(570, hero.x, "3 px a frame");
		assertTrue(level.offsetX > camera, "the camera follows");
		Play.hold(e, Play.LEFT, 5);
		assertEquals(-1, hero.facing);
		// 570 - 5 frames * 3 px.
		assertEquals(555, hero.x);

		e.hold(Play.JUMP);
		e.frames(6);
		e.release(Play.JUMP);
		// More than 30 px above the ground line at y 131.
		assertTrue(hero.y < 131 - 30 && hero.phase == 1, "jumping");
		Play.until(e, () -> hero.y == 131 && hero.phase == 0, 60);

		e.frames(5);
		e.hold(Play.DOWN);
		assertEquals(2, hero.phase, "crouching");
		e.release(Play.DOWN);
		e.frames(3);
		assertEquals(2, hero.phase, "stays down");
		e.press(Play.UP);
		Play.until(e, () -> hero.phase == 0, 10);

		e.press(Play.UP);
		// Sprites of id 710 in layer 1 are the hero's shots.
		Play.until(e, () -> !Play.find(e, 1, 710).isEmpty(), 10);
		dungeon.Sprite up = (dungeon.Sprite) Play.find(e, 1, 710).lastElement();
		int y = up.y;
		e.frame();
		assertTrue(up.y < y, "aimed up, the shot rises");

		// Waits for the last shot to leave and the hero to return to pose 0, so the next shot is
		// the only one.
		Play.until(e, () -> Play.find(e, 1, 710).isEmpty() && e.get(hero, "stateIndex").equals((short) 0), 40);
		int ammo = hero.primaryWeapon.ammo;
		e.hold(Play.SHOOT);
		Play.until(e, () -> !Play.find(e, 1, 710).isEmpty(), 40);
		e.release(Play.SHOOT);
		dungeon.Sprite shot = (dungeon.Sprite) Play.find(e, 1, 710).firstElement();
		int x = shot.x;
		e.frame();
		// The hero still faces left from the earlier walk, so the shot's x falls.
		assertTrue(shot.x < x, "fired the way the hero faces");
		assertEquals(ammo - 1, hero.primaryWeapon.ammo);

		e.press(Play.GRENADE);
		assertEquals(3, hero.secondaryWeapon.ammo);
		assertEquals(1, Play.find(e, 1, 716).size(), "a grenade is thrown");

		// The knife: the guardian of the last world, at touch range.
		Emulator last = Play.resume(3, 6, 73, 1, -1, 4, 1);
		Guardian guardian = (Guardian) Play.find(last, 3, Guardian.class).firstElement();
		last.hold(Play.RIGHT);
		// Walks until the two boxes overlap, the range at which SHOOT deals the knife's damage.
		Play.until(last, () -> Play.hero(last).overlaps(guardian), 30);
		last.release(Play.RIGHT);
		last.press(Play.SHOOT);
		assertEquals(80, guardian.frameCount, "the knife deals 20");
		assertEquals((short) 23, last.get(Play.hero(last), "stateIndex"), "the knife pose");
	}

	/** Left pressed while right is still down turns the walking hero round (it walked on right). */
	@Test
	void leftBeforeRightIsLetGoTurnsTheHero() throws Exception {
		Emulator e = Play.newGame();
		Hero hero = Play.hero(e);
		e.hold(Play.RIGHT);
		e.frames(10);
		e.hold(Play.LEFT);
		e.release(Play.RIGHT);
		int x = hero.x;
		e.frames(10);
		assertEquals(-1, hero.facing);
		assertTrue(hero.x < x, "walks left");
	}
}
