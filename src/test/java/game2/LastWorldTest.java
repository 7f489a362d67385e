/*
 * Drives the last world and the camera lock through the version-2 harness. Each test resumes a
 * world from a stored record, then holds or steers keys frame by frame with Play.frameWhile,
 * checking the level's layers, camera and canvas pixels between steps. The helpers read level
 * state by reflection: inView asserts that a layer stays inside the 176 px view at camera 0, and
 * lock reads DungeonScreen's static trackedTarget, which is non-null while the view is held.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import game.GameCanvas;
import game.Sprite;
import midlet.Emulator;

class LastWorldTest {

	/**
	 * As played: world 3 from 继续 with the laser (a record as world 2's exit saves it). Fire
	 * held clears the guardian and the soldiers it calls; its death brings in the boss; under it, up
	 * held fires the laser upward until it dies; the ending plays and "未完待续..." shows, then the
	 * title menu. The arena is one view: the camera stays at 0, and the guardian, the soldiers and
	 * the ending stay in it.
	 */
	@Test
	void guardianBossAndEnding() throws Exception {
		// Record fields in Play.resume's order: world 3, 6 lives, 73 health, weapon kind 5 with 99
		// rounds, 24 grenades, sound on.
		Emulator e = Play.resume(3, 6, 73, 5, 99, 24, 1);
		Hero hero = GameCanvas.instance.hero;
		Enemy guardian = (Enemy) Play.find(e, Enemy.class);
		e.hold(Canvas.KEY_NUM9);
		// Fire stays held until the guardian reaches phase 3 and no Hero2 is left; inView asserts
		// rather than returning false, so a sprite leaving the view fails the test at once.
		Play.frameWhile(e, () -> inView(e, 3) && (guardian.phase != 3 || Play.find(e, Hero2.class) != null), 600);
		e.release(Canvas.KEY_NUM9);
		Boss boss = (Boss) Play.find(e, Boss.class);
		// The boss is found in any layer first; the wait is for it to join layer 3, the layer
		// shots hit.
		Play.frameWhile(e, () -> !Play.layer(e, 3).contains(boss), 600);
		assertTrue(boss.frameCount == 150 && !boss.idle, "the guardian, once gone, left the boss acting in its place");
		e.hold(e.action(Canvas.RIGHT));
		// Walks right until hero.x + 10 is no longer below boss.x + 103, which puts the hero under
		// the boss; this may take at most 60 frames.
		Play.frameWhile(e, () -> hero.x + 10 < boss.x + 73 + 30, 60);
		e.release(e.action(Canvas.RIGHT));
		e.hold(e.action(Canvas.UP));
		// Phase 3 is the state this test waits on as the end of a creature, for the guardian above
		// and for the boss here.
		Play.frameWhile(e, () -> boss.phase != 3, 1500);
		e.release(e.action(Canvas.UP));

		// Waits until layer 4 holds at least four sprites, all in view, then lets 150 more frames
		// pass before checking again.
		Play.frameWhile(e, () -> Play.layer(e, 4).size() < 4 || !inView(e, 4), 400);
		e.frames(150);
		assertTrue(inView(e, 4), "the ending comes down in view");
		e.frameUntilScene(MenuScreen.class, 900);
		e.frame();
		assertEquals(3, Play.screenState());
		// The top 80 rows must be entirely colour 0, and the 14-row band from y 90 must hold more
		// than 20 other pixels, where the text is drawn.
		assertTrue(e.count(0, 0, 176, 80, 0) == 176 * 80 && e.count(0, 90, 176, 14, 0) < 176 * 14 - 20,
				"未完待续... is drawn");
		e.press(e.action(Canvas.FIRE));
		assertEquals(0, Play.screenState(), "confirm goes on to the title menu");
	}

	/**
	 * The camera lock, in world 2 (mode 6): once the view's left edge passes the switch at x
	 * 2552, the view and the hero are held in it (2552..2728) until no enemy is left in it; then it
	 * lets go, "GO" blinks and the view goes on.
	 */
	@Test
	void theLockHoldsTheViewUntilItsEnemiesAreGone() throws Exception {
		// The same record shape, this time in world 2.
		Emulator e = Play.resume(2, 6, 73, 5, 99, 24, 1);
		DungeonScreen level = (DungeonScreen) e.scene();
		Hero hero = GameCanvas.instance.hero;
		e.hold(e.action(Canvas.RIGHT));
		e.hold(Canvas.KEY_NUM9);
		// Runs under fire to x 2400, then lets go of fire but keeps walking into the switch.
		Play.frameWhile(e, () -> hero.x < 2400, 900);
		e.release(Canvas.KEY_NUM9);
		// Waits for the lock to appear, then gives the view 100 frames to settle on it.
		Play.frameWhile(e, () -> lock() == null, 100);
		e.frames(100);
		assertEquals(2552, level.cameraX, "the view is held");
		// 2708 puts the right edge on 2728, taking the hero as 20 px wide, as hero.x + 10 is taken
		// as its centre below.
		assertEquals(2728 - 20, hero.x, "so is the hero, its right edge on the lock's");
		e.release(e.action(Canvas.RIGHT));
		// Shoot what is left in it: the walker ahead or behind, planes overhead.
		for (int i = 0; lock() != null; i++) {
			assertTrue(i < 1500, "the lock lets go");
			// Keeps the last live creature in layer 3 that overlaps the lock; creatures at phase 3
			// are passed over.
			Creature enemy = null;
			for (Object o : Play.layer(e, 3)) {
				if (o instanceof Creature && ((Creature) o).phase != 3 && lock().overlaps((Creature) o)) {
					enemy = (Creature) o;
				}
			}
			// -1 when the enemy's centre is left of the hero's at x + 10, else 1. Example: an
			// enemy at x 2600, 30 wide, has its centre at 2615; with the hero at 2708 this gives
			// -1.
			int side = enemy == null ? 0 : enemy.x + enemy.width / 2 < hero.x + 10 ? -1 : 1;
			// A Slime gets the up key. Otherwise the hero first turns to face the enemy and then
			// fires with 9. The key is 0 when no enemy is found, so nothing is held.
			int key = enemy == null ? 0 : enemy instanceof Slime ? e.action(Canvas.UP)
					: side != hero.facing ? e.action(side < 0 ? Canvas.LEFT : Canvas.RIGHT) : Canvas.KEY_NUM9;
			e.steer(key);
		}
		Sprite go = (Sprite) e.get(level, "goSign");
		Play.frameWhile(e, () -> !go.active, 10);
		e.hold(e.action(Canvas.RIGHT));
		e.frames(30);
		assertTrue(level.cameraX > 2552, "the view goes on");
	}

	/** Whether the camera is at 0 and every sprite of this layer is inside the 176 px view. */
	private static boolean inView(Emulator e, int layer) throws Exception {
		// The method never returns false: any sprite out of view fails the assertion, naming its
		// x.
		assertEquals(0, ((DungeonScreen) e.scene()).cameraX);
		for (Object o : Play.layer(e, layer)) {
			Sprite s = (Sprite) o;
			assertTrue(s.x >= 0 && s.x + s.width <= 176, s + " at x " + s.x);
		}
		return true;
	}

	private static Trigger lock() throws Exception {
		// A static field, so it is read with a null owner.
		return (Trigger) Emulator.field(DungeonScreen.class, "trackedTarget").get(null);
	}
}
