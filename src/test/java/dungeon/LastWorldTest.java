/*
 * Plays the last world from a resumed record through to the end, and checks the world 2 camera
 * lock. The first method clears the guardian and its soldiers, stands under the boss firing up
 * until it dies, and follows the ending to the title menu; inView checks that the arena's sprites
 * stay on screen. The second method holds the lock, shoots what is inside it, and checks that the
 * view goes on once the lock lets go.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import app.Sprite;
import midlet.Emulator;

class LastWorldTest {

	/**
	 * As played: world 3 from 继续 with the laser. Fire held clears the guardian and the
	 * soldiers it calls; its death brings in the boss; under it, up held fires the laser upward
	 * until it dies; the ending plays and "未完待续..." shows, then the title menu. The arena is one
	 * view: the camera stays at 0, and the guardian, the soldiers and the ending stay in it.
	 */
	@Test
	void guardianBossAndEnding() throws Exception {
		Emulator e = Play.resume(3, 6, 73, 5, 99, 20, 1);
		Hero hero = Play.hero(e);
		Guardian guardian = (Guardian) Play.find(e, 3, Guardian.class).firstElement();
		e.hold(Play.SHOOT);
		// Each call to inView also asserts the camera and layer 3 positions, so a sprite out of
		// view fails here.
		Play.until(e, () -> inView(e, 3) && guardian.phase == 3 && Play.find(e, 3, Enemy2.class).isEmpty(), 600);
		e.release(Play.SHOOT);
		// The boss already exists in layer 0 before it joins layer 3.
		ReaderPage boss = (ReaderPage) Play.find(e, 0, ReaderPage.class).firstElement();
		Play.until(e, () -> Play.layer(e, 3).contains(boss), 600);
		assertTrue(boss.frameCount == 150 && !boss.idle, "the guardian, once gone, left the boss acting in its place");
		e.hold(Play.RIGHT);
		// Stops once the hero's middle (x + 10) is past the boss's x + 30.
		Play.until(e, () -> hero.x + 10 > boss.x + 30, 60);
		e.release(Play.RIGHT);
		e.hold(Play.UP);
		Play.until(e, () -> boss.phase == 3, 1500);
		e.release(Play.UP);

		// One sprite of id 312 in layer 4 marks the ending.
		Play.until(e, () -> Play.find(e, 4, 312).size() == 1, 400);
		e.frames(150);
		assertTrue(inView(e, 4), "the ending comes down in view");
		e.frameUntilScene(MenuScreen.class, 900);
		e.frame();
		assertEquals(3, Play.menuState());
		assertTrue(e.count(0, 96, 176, 14, 0) < 176 * 14 - 20, "未完待续... is drawn");
		e.press(e.action(Canvas.FIRE));
		assertEquals(0, Play.menuState());
	}

	/**
	 * The camera lock, in world 2 (mode 6): once the view's left edge passes the switch at x
	 * 2552, the view and the hero are held in it (2552..2728) until no enemy is left in it; then it
	 * lets go, "GO" blinks and the view goes on.
	 */
	@Test
	void theLockHoldsTheViewUntilItsEnemiesAreGone() throws Exception {
		Emulator e = Play.resume(2, 6, 73, 5, 99, 20, 1);
		MapScreen level = Play.level(e);
		Hero hero = Play.hero(e);
		e.hold(Play.RIGHT);
		e.hold(Play.SHOOT);
		Play.until(e, () -> hero.x >= 2400, 900);
		e.release(Play.SHOOT);
		// lock() is non-null while the camera lock is held.
		Play.until(e, () -> lock() != null, 100);
		e.frames(100);
		assertEquals(2552, level.offsetX, "the view is held");
		// The hero is held at the lock's right edge: 2728 - 20 - 1 = 2707.
		assertEquals(2728 - 20 - 1, hero.x, "so is the hero");
		e.release(Play.RIGHT);
		// Shoot what is left in it: the walker ahead or behind, planes overhead.
		for (int i = 0; lock() != null; i++) {
			assertTrue(i < 1500, "the lock lets go");
			Actor enemy = null;
			for (Object o : Play.layer(e, 3)) {
				if (o instanceof Actor && ((Actor) o).phase != 3 && lock().overlaps((Actor) o)) {
					enemy = (Actor) o;
				}
			}
			int side = enemy == null ? 0 : enemy.x + enemy.width / 2 < hero.x + 10 ? -1 : 1;
			// Planes (Enemy) get UP. A walker on the other side gets a turn key, a walker ahead
			// gets SHOOT, and no enemy sends 0.
			int key = enemy == null ? 0 : enemy instanceof Enemy ? Play.UP : side != hero.facing ? (side < 0 ? Play.LEFT : Play.RIGHT) : Play.SHOOT;
			e.steer(key);
		}
		Sprite go = (Sprite) e.get(level, "hudPanel");
		Play.until(e, () -> go.active, 10);
		Play.hold(e, Play.RIGHT, 30);
		assertTrue(level.offsetX > 2552, "the view goes on");
	}

	/** Whether the camera is at 0 and every sprite of this layer is inside the 176 px view. */
	private static boolean inView(Emulator e, int layer) throws Exception {
		// Asserts rather than returning false, so a failure names the sprite and its x.
		assertEquals(0, Play.level(e).offsetX);
		for (Object o : Play.layer(e, layer)) {
			Sprite s = (Sprite) o;
			assertTrue(s.x >= 0 && s.x + s.width <= 176, s + " at x " + s.x);
		}
		return true;
	}

	private static SwitchSprite lock() throws Exception {
		// Reads MapScreen's static activeSwitch by reflection.
		return (SwitchSprite) Emulator.field(MapScreen.class, "activeSwitch").get(null);
	}
}
