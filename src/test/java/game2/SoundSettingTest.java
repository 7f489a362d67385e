/*
 * Toggles sound from the title menu and checks three places it shows: GameCanvas.musicOn, the
 * fourth menuItems label, and the sound held in the canvas's static currentPlayer. storedSoundFlag
 * reads the seventh byte of the save record, so the test also proves the choice is written at
 * once, without leaving the menu.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import game.GameCanvas;
import game.ResourceCache;
import midlet.Emulator;

class SoundSettingTest {

	/** The 音效 row toggles sound and its label, saves the choice at once, and the next start reads it. */
	@Test
	void soundRowTogglesSavesAndIsReadBackAtNextStart() throws Exception {
		Emulator e = Play.title();
		// With the cursor starting on row 0, three downs land on row 3, 音效.
		for (int i = 0; i < 3; i++) {
			e.press(e.action(Canvas.DOWN));
		}
		e.press(e.action(Canvas.FIRE));
		assertFalse(GameCanvas.musicOn);
		assertEquals("音效 关", label());
		assertNull(e.get(null, "currentPlayer"), "the title tune stopped");
		assertEquals(0, storedSoundFlag());
		// A real restart starts with the class default (sound on); only the record can turn it off.
		GameCanvas.musicOn = true;
		e = Play.title();
		assertFalse(GameCanvas.musicOn, "read back from the record");
		assertEquals("音效 关", label());
		for (int i = 0; i < 3; i++) {
			e.press(e.action(Canvas.DOWN));
		}
		e.press(e.action(Canvas.FIRE));
		assertEquals("音效 开", label());
		// Compared by identity with the object ResourceCache.getSound(1000) returns.
		assertSame(ResourceCache.getSound(1000), e.get(null, "currentPlayer"), "the title tune plays again");
		assertEquals(1, storedSoundFlag());
	}

	private static String label() throws Exception {
		return ((String[]) Emulator.field(MenuScreen.class, "menuItems").get(null))[3];
	}

	/** Byte 6 of record 1 in the store "DND". */
	private static int storedSoundFlag() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("DND", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		// Index 6 is sound in the order world, lives, health, weapon, ammo, grenades, sound.
		return record[6];
	}
}
