/*
 * Plays world 1 to its exit and checks that world 2 loads with the same Hero and that the saved
 * record holds the hero's values. It then returns to the title through the pause menu and resumes
 * with 继续, checking that the new Hero carries the same values.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import app.MainCanvas;
import midlet.Emulator;

class ExitContinueTest {

	/** The exit saves and loads the next world with the same hero; 继续 resumes the record. */
	@Test
	void exitSavesAndContinueResumes() throws Exception {
		Emulator e = Play.resume(1, 6, 73, 5, 99, 4, 1);
		MainCanvas canvas = Play.canvas(e);
		Hero hero = Play.hero(e);
		// In, firing; the hold is renewed, as a landing or a death drops it.
		for (int i = 0; hero.x < 2198; i++) {
			assertTrue(i < 2000, "near the exit");
			if (i % 20 == 0) {
				e.hold(Play.RIGHT);
			} else if (i % 6 == 0) {
				e.hold(Play.SHOOT);
			} else if (i % 6 == 2) {
				e.release(Play.SHOOT);
			} else {
				e.frame();
			}
		}
		e.release(Play.SHOOT);
		// A jump into the exit whose last rise step falls on the frame the exit is touched.
		e.press(e.action(Canvas.FIRE));
		e.hold(Play.RIGHT);
		Play.until(e, () -> canvas.world == 2, 40);
		assertEquals(2, Play.level(e).mapId);
		assertSame(hero, Play.hero(e), "the same hero goes on");
		// The record: world, lives, health, weapon, ammo, grenades, sound; each value's low byte.
		byte[] saved = { 2, (byte) canvas.lives, (byte) hero.frameCount, (byte) hero.primaryWeapon.type,
				(byte) hero.primaryWeapon.ammo, (byte) hero.secondaryWeapon.ammo, 1 };
		// false means the store is not created here, so the open fails if the exit wrote no
		// record.
		RecordStore rs = RecordStore.openRecordStore("DND", false);
		assertEquals(Arrays.toString(saved), Arrays.toString(rs.getRecord(1)));
		rs.closeRecordStore();
		e.frames(40);
		assertEquals(100, hero.x, "placed on world 2's marker, and the loop runs on");

		// Back to the title menu by the pause menu, then 继续.
		e.press(Play.SOFT_RIGHT);
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.DOWN));
		e.press(e.action(Canvas.FIRE));
		assertEquals(1, Play.cursor(), "继续 is offered");
		e.press(e.action(Canvas.FIRE));
		e.frameUntilScene(MapScreen.class, 5);
		e.frames(5);
		Hero resumed = Play.hero(e);
		// A new Hero object, built from the record.
		assertNotSame(hero, resumed);
		assertEquals(Arrays.toString(saved), Arrays.toString(new byte[] { (byte) canvas.world,
				(byte) canvas.lives, (byte) resumed.frameCount, (byte) resumed.primaryWeapon.type,
				(byte) resumed.primaryWeapon.ammo, (byte) resumed.secondaryWeapon.ammo, 1 }));
	}
}
