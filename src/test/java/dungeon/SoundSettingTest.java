/*
 * Toggles the title menu's sound row and checks three things: MainCanvas.soundOn, the row's label
 * in menuItems, and record 1 of the store "DND". It then starts the program again to see the flag
 * read back. The seven stored bytes follow Play.resume's order, with sound last, written as 0 for
 * off and 1 for on.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.Test;

import app.MainCanvas;
import midlet.Emulator;

class SoundSettingTest {

	/** 音效 toggles sound and its label, is written to "DND" at once and read at the next start. */
	@Test
	void soundChoiceIsStoredAndReadBackAtTheNextStart() throws Exception {
		Emulator e = Play.title();
		assertTrue(MainCanvas.soundOn);
		toggle(e);
		assertFalse(MainCanvas.soundOn);
		assertEquals("音效 关", label());
		// Sound off is stored as 0 in the seventh byte.
		assertEquals("[0, 0, 0, 0, 0, 0, 0]", stored(), "no hero: the first six bytes stay zero");

		// A real restart starts with the class default (sound on); only the record can turn it off.
		MainCanvas.soundOn = true;
		// title() starts the program again, and the start reads the record written above.
		e = Play.title();
		assertFalse(MainCanvas.soundOn, "read back at start");
		assertEquals("音效 关", label());
		toggle(e);
		assertTrue(MainCanvas.soundOn);
		assertEquals("音效 开", label());
		assertEquals("[0, 0, 0, 0, 0, 0, 1]", stored());
	}

	private static void toggle(Emulator e) throws Exception {
		// Three downs from row 0 reach row 3, the sound row.
		for (int i = 0; i < 3; i++) {
			e.press(e.action(Canvas.DOWN));
		}
		e.press(e.action(Canvas.FIRE));
	}

	private static String label() throws Exception {
		return ((String[]) Emulator.field(MenuScreen.class, "menuItems").get(null))[3];
	}

	private static String stored() throws Exception {
		// With false, the store is not created, so the open throws if the toggle never wrote it.
		RecordStore rs = RecordStore.openRecordStore("DND", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		return java.util.Arrays.toString(record);
	}
}
