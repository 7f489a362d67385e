/*
 * Plays the new game's hero through each control and reads the results from the hero's fields, the
 * level's camera and the shots in layer 1. Walking, shooting and throwing run in sequence from the
 * start position. A walk right to the first soldier tests the knife, and a crouch ends the run. A
 * second test presses left before right is released.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class HeroControlsTest {

	/**
	 * Walk, jump, crouch, aim up, fire, grenade and the knife, with the camera following.
	 * MicroEmulator gives the digits 2 4 5 6 8 no game action (a phone does), so the arrows are
	 * used; 5, 9 and # are read by their key codes.
	 */
	@Test
	void heroWalksJumpsCrouchesShootsThrowsAndKnifes() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		DungeonScreen level = (DungeonScreen) e.scene();
		int camera = level.cameraX;
		e.hold(e.action(Canvas.RIGHT));
		e.frames(10);
		e.release(e.action(Canvas.RIGHT));
		// 584 is 540 + 11 * 4: eleven 4 px steps from the start x.
		assertEquals(540 + 11 * 4, hero.x, "4 px a frame to the right");
		assertTrue(level.cameraX > camera + 30, "the camera follows");
		e.hold(e.action(Canvas.LEFT));
		e.release(e.action(Canvas.LEFT));
		// The short left tap turns the hero and takes it one step back, from 584 to 580.
		assertEquals(-1, hero.facing);
		assertEquals(540 + 10 * 4, hero.x);

		e.frames(20);
		e.press(Canvas.KEY_NUM9);
		e.frames(6);
		// Kind 1 is the primary shot; the newest one is taken.
		MapActor shot = shot(e, hero, 1);
		int x = shot.x;
		e.frame();
		// The hero faces left, so the shot's x decreases.
		assertTrue(shot.x < x, "9 fires a shot the way the hero faces");

		e.frames(20);
		e.hold(e.action(Canvas.UP));
		e.frames(4);
		e.release(e.action(Canvas.UP));
		shot = shot(e, hero, 1);
		x = shot.x;
		int y = shot.y;
		e.frame();
		// An aimed-up shot changes only its y.
		assertTrue(shot.y < y && shot.x == x, "up aims and shoots upward");
		e.frames(30);

		e.press(Canvas.KEY_POUND);
		assertEquals(3, hero.secondaryWeapon.ammo, "# throws one of the four grenades");
		// Kind 4 is the grenade the hero threw.
		assertNotNull(shot(e, hero, 4));

		e.hold(Canvas.KEY_NUM5);
		e.frames(3);
		// Phase 1 is the jump, and y above 131 means the hero has left the floor.
		assertTrue(hero.phase == 1 && hero.y < 131, "5 jumps");
		e.release(Canvas.KEY_NUM5);
		// Waits until the hero is back in phase 0, failing after 60 frames.
		Play.frameWhile(e, () -> hero.phase != 0 || hero.dead, 60);
		assertEquals(131, hero.y, "and lands");

		// The first soldier stands at x 1334: walk into it and use the knife.
		e.hold(e.action(Canvas.RIGHT));
		Hero2[] soldier = { null };
		// The one-element array lets the lambda hand back the soldier it found.
		Play.frameWhile(e, () -> (soldier[0] = touching(e, hero)) == null, 300);
		e.release(e.action(Canvas.RIGHT));
		// frameCount holds the soldier's health.
		int health = soldier[0].frameCount;
		e.press(Canvas.KEY_NUM9);
		// animState2 23 is the knife pose, which 9 takes instead of a shot when touching an enemy.
		Play.frameWhile(e, () -> ((Short) e.get(hero, "animState2")).intValue() != 23, 10);
		// Math.max because the health is expected to stop at zero.
		assertEquals(Math.max(0, health - 20), soldier[0].frameCount, "the knife deals 20");

		e.frames(20);
		e.hold(e.action(Canvas.DOWN));
		// Checked right after the hold, with no frame stepped in between.
		assertEquals(2, hero.phase, "down crouches");
	}

	/** Left pressed while right is still down turns the walking hero round (it walked on right). */
	@Test
	void leftBeforeRightIsLetGoTurnsTheHero() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		e.hold(e.action(Canvas.RIGHT));
		e.frames(10);
		e.hold(e.action(Canvas.LEFT));
		// Right is released after left is already down.
		e.release(e.action(Canvas.RIGHT));
		int x = hero.x;
		e.frames(10);
		assertEquals(-1, hero.facing);
		assertTrue(hero.x < x, "walks left");
	}

	/** The newest shot of this kind the hero fired, in layer 1. */
	private static MapActor shot(Emulator e, Hero hero, int kind) throws Exception {
		MapActor found = null;
		for (Object o : Play.layer(e, 1)) {
			// Later matches overwrite earlier ones, so the last match in layer order is returned.
			if (o instanceof MapActor && ((MapActor) o).owner.owner == hero && ((MapActor) o).kind == kind) {
				found = (MapActor) o;
			}
		}
		return found;
	}

	private static Hero2 touching(Emulator e, Hero hero) throws Exception {
		for (Object o : Play.layer(e, 3)) {
			// Soldiers in phase 3 are skipped, so a dying one is never picked.
			if (o instanceof Hero2 && ((Hero2) o).phase != 3 && hero.overlaps((Hero2) o)) {
				return (Hero2) o;
			}
		}
		return null;
	}
}
