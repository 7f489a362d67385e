/*
 * Moves the title cursor to 退出 and confirms it. It then checks the MIDlet's static instance, the
 * canvas's loop thread and the emulator's current MIDlet.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import midlet.Emulator;

class QuitTest {

	/** 退出 ends the MIDlet. */
	@Test
	void quitEndsTheMidlet() throws Exception {
		Emulator e = Play.title();
		// Up from row 0 wraps to row 5, 退出.
		e.press(e.action(Canvas.UP));
		assertEquals(5, Play.cursor());
		// No frame can follow: the MIDlet is gone once this one has run.
		e.hold(e.action(Canvas.FIRE));
		assertNull(DND.instance, "quit() ran");
		// gameThread is read by reflection off the canvas object that was captured before the
		// quit.
		assertNull(e.get(e.canvas, "gameThread"), "the loop is stopped");
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof DND, "the emulator has ended the MIDlet");
	}
}
