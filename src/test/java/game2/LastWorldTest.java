package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import game.GameCanvas;
import game.Sprite;
import midlet.Emulator;

class LastWorldTest {

	/**
	 * Job 11: world 3, reached through 继续 from a record as world 2's exit saves it (world 3, 6
	 * lives, full health, the laser with 60 shots, 24 grenades, sound on). The switch stops the hero
	 * at its right edge until no enemy is left in it; the guardian's death brings the boss; the
	 * boss's death plays the ending and shows "未完待续...".
	 */
	@Test
	void switchGuardianBossAndEnding() throws Exception {
		Emulator boot = Emulator.version2();
		boot.frameUntilScene(MenuScreen.class, 400);
		RecordStore rs = RecordStore.openRecordStore("DND", true);
		rs.addRecord(new byte[] { 3, 6, 73, 5, 60, 24, 1 }, 0, 7);
		rs.closeRecordStore();
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		assertEquals(3, GameCanvas.instance.levelIndex);
		Object trigger = Play.find(e, Trigger.class);
		e.hold(e.action(Canvas.RIGHT));
		e.hold(Canvas.KEY_NUM9);
		e.frames(120);
		assertSame(trigger, Emulator.field(DungeonScreen.class, "trackedTarget").get(null), "the switch fired");
		assertEquals(331, hero.x, "the 16 px hero stops at the switch's right edge, x 352");
		Boss boss = (Boss) Play.find(e, Boss.class);
		assertTrue(boss != null && ((Enemy) boss.listener).phase == 3, "the guardian died and brought the boss");
		e.release(Canvas.KEY_NUM9);
		e.release(e.action(Canvas.RIGHT));

		// Back under the boss's middle; it comes in, drifts and joins the enemies' layer.
		e.hold(e.action(Canvas.LEFT));
		e.frames(40);
		e.release(e.action(Canvas.LEFT));
		Play.frameWhile(e, () -> !Play.layer(e, 3).contains(boss), 600);
		int x = boss.x;
		e.frames(10);
		assertTrue(boss.x != x, "the boss drifts");
		assertNull(Emulator.field(DungeonScreen.class, "trackedTarget").get(null),
				"the switch let go once no enemy was left in it");
		e.hold(e.action(Canvas.UP));
		Play.frameWhile(e, () -> boss.phase != 3, 600);
		e.release(e.action(Canvas.UP));

		// The ending: four sprites come down, then the "to be continued" page.
		Play.frameWhile(e, () -> ending(e).size() < 4, 400);
		assertEquals("[311, 312, 313, 314]", ending(e).toString());
		e.frameUntilScene(MenuScreen.class, 400);
		e.frame();
		assertEquals(3, Play.screenState());
		assertTrue(e.count(0, 0, 176, 80, 0) == 176 * 80 && e.count(0, 90, 176, 14, 0) < 176 * 14 - 20,
				"未完待续... is drawn");
		e.press(e.action(Canvas.FIRE));
		assertEquals(0, Play.screenState(), "confirm goes on to the title menu");
	}

	private static TreeSet<Integer> ending(Emulator e) throws Exception {
		TreeSet<Integer> ids = new TreeSet<>();
		for (Object o : Play.layer(e, 4)) {
			int id = ((Sprite) o).typeId;
			if (id >= 311 && id <= 314) {
				ids.add(id);
			}
		}
		return ids;
	}
}
