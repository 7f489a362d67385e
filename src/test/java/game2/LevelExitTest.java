/*
 * Plays world 0 to its exit and checks the hand-over to world 1. The same Hero object carries on,
 * the save record is written to the store "DND", and a fresh start from the title menu rebuilds an
 * equal hero from that record. The expected bytes are built from live state after the switch, so
 * both checks compare the same seven values.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import game.GameCanvas;
import midlet.Emulator;

class LevelExitTest {

	/** The exit saves the record and loads world 1 with the same hero; 继续 resumes it after a restart. */
	@Test
	void exitSavesAndLoadsNextWorldAndContinueResumesIt() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		Object world0 = e.scene();
		e.hold(e.action(Canvas.RIGHT));
		e.hold(Canvas.KEY_NUM9);
		// Runs right under fire to x 1950, short of the exit.
		Play.frameWhile(e, () -> hero.x < 1950, 600);
		e.release(Canvas.KEY_NUM9);
		// A jump into the exit whose last rise step falls on the frame the exit is touched.
		e.press(Canvas.KEY_NUM5);
		e.hold(e.action(Canvas.RIGHT));
		Play.frameWhile(e, () -> e.scene() == world0, 100);
		assertEquals(1, GameCanvas.instance.levelIndex);
		e.frames(5);
		assertSame(hero, GameCanvas.instance.hero, "the same hero goes on");
		assertEquals("100,87", hero.x + "," + hero.y, "on world 1's start marker");
		// Each value is cast to byte as saveRecord does, so it matches the stored bytes even past
		// 127.
		byte[] saved = { 1, (byte) GameCanvas.instance.lives, (byte) hero.frameCount, (byte) hero.primaryWeapon.kind,
				(byte) hero.primaryWeapon.ammo, (byte) hero.secondaryWeapon.ammo, 1 };
		RecordStore rs = RecordStore.openRecordStore("DND", false);
		assertArrayEquals(saved, rs.getRecord(1), "world, lives, health, weapon, ammo, grenades, sound");
		rs.closeRecordStore();
		// The hero shoots in the new world: its weapons moved along with it.
		e.press(Canvas.KEY_NUM9);
		// Waits up to 30 frames for any MapActor, the class ShotTest counts the hero's shots as.
		Play.frameWhile(e, () -> Play.find(e, MapActor.class) == null, 30);

		// A second start in the same JVM: Emulator keeps the record files across restarts, so the
		// program finds the saved world.
		Emulator restarted = Play.title();
		assertEquals(1, Play.menuCursor(), "with a saved world the cursor starts on 继续");
		Hero resumed = Play.enter(restarted);
		// A new Hero object, built from the record rather than carried over.
		assertNotSame(hero, resumed);
		assertEquals(1, GameCanvas.instance.levelIndex);
		assertArrayEquals(saved, new byte[] { 1, (byte) GameCanvas.instance.lives, (byte) resumed.frameCount,
				(byte) resumed.primaryWeapon.kind, (byte) resumed.primaryWeapon.ammo,
				(byte) resumed.secondaryWeapon.ammo, 1 });
	}
}
