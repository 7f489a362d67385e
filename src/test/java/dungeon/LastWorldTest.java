package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import app.Sprite;
import midlet.Emulator;

class LastWorldTest {

	private int held, tick;

	/** Job 11: the switch locks the arena; the guardian brings in the boss; its death plays the ending. */
	@Test
	void switchGuardianBossAndEnding() throws Exception {
		Emulator e = Play.resume(3, 6, 73, 5, 99, 4, 1);
		Hero hero = Play.hero(e);
		Sprite lock = (Sprite) Play.find(e, 0, SwitchSprite.class).firstElement();
		// The lock fires once the view's left edge is inside it.
		steer(e, Play.RIGHT);
		Play.until(e, () -> lock() == lock && hero.x >= 120, 60);
		boolean[] seen = new boolean[3];
		ReaderPage boss = null;
		for (int i = 0; boss == null || boss.phase != 3; i++) {
			assertTrue(i < 3000, "the boss dies");
			fight(e, hero);
			seen[0] |= lock() == lock && !Play.find(e, 3, Guardian.class).isEmpty();
			if (boss == null && Play.find(e, 3, Guardian.class).isEmpty()) {
				boss = (ReaderPage) Play.find(e, 3, ReaderPage.class).firstElement();
				seen[1] = boss.frameCount == 150 && !boss.initialized;
			}
			seen[2] |= lock() == null && ((Sprite) e.get(Play.level(e), "hudPanel")).active;
		}
		assertTrue(seen[0], "the lock held while the guardian lived");
		assertTrue(seen[1], "the guardian, once gone, left the boss acting in its place");
		steer(e, 0);
		e.frameUntilScene(MenuScreen.class, 900);
		assertTrue(seen[2], "the lock opened and GO blinked");
		e.frame();
		assertEquals(3, Play.menuState());
		assertTrue(e.count(0, 96, 176, 14, 0) < 176 * 14 - 20, "未完待续... is drawn");
		e.press(e.action(Canvas.FIRE));
		assertEquals(0, Play.menuState());
	}

	/**
	 * One frame of the fight. The nearest live soldier or the guardian is faced and shot, the key
	 * let go now and then; at touch range the knife, pressed from the standing pose. Then the
	 * planes and the boss are shot from below; while the boss attacks, the hero keeps to the middle,
	 * clear of its shield.
	 */
	private void fight(Emulator e, Hero hero) throws Exception {
		Actor near = null, above = null;
		for (Object o : Play.layer(e, 3)) {
			Actor a = o instanceof Actor ? (Actor) o : null;
			if (a == null) {
				continue;
			} else if ((a instanceof Enemy2 || a instanceof Guardian) && a.phase != 3
					&& (near == null || Math.abs(a.x - hero.x) < Math.abs(near.x - hero.x))) {
				near = a;
			} else if (a instanceof Enemy && a.phase != 3 && a.active) {
				above = a;
			}
		}
		if (near != null && hero.overlaps(near)) {
			steer(e, e.get(hero, "stateIndex").equals((short) 0) && held != Play.SHOOT ? Play.SHOOT : 0);
		} else if (near != null) {
			int side = near.x + near.width / 2 < hero.x + 10 ? -1 : 1;
			steer(e, hero.facing != side ? (side < 0 ? Play.LEFT : Play.RIGHT) : ++tick % 40 < 32 ? Play.SHOOT : 0);
		} else {
			Vector bosses = Play.find(e, 3, ReaderPage.class);
			ReaderPage boss = bosses.isEmpty() ? null : (ReaderPage) bosses.firstElement();
			boolean away = above == null && boss != null && boss.flipped;
			int gap = above != null ? above.x + above.width / 2 - (hero.x + 10)
					: boss == null ? 0 : away ? 166 - hero.x : boss.x + boss.width / 2 - (hero.x + 10);
			steer(e, gap > 12 ? Play.RIGHT : gap < -12 ? Play.LEFT : away || boss == null ? 0 : Play.UP);
		}
	}

	private static Object lock() throws Exception {
		return Emulator.field(MapScreen.class, "activeSwitch").get(null);
	}

	/** Holds this key (0: none) instead of the one held before, and steps a frame. */
	private void steer(Emulator e, int key) throws Exception {
		if (key == held) {
			e.frame();
			return;
		}
		if (held != 0) {
			e.release(held);
		}
		held = key;
		if (key != 0) {
			e.hold(key);
		}
	}
}
