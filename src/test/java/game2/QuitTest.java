/*
 * Moves the title cursor to 退出 with a single up, since the cursor wraps, and confirms it with fire
 * held for one frame. The MIDlet ends during that frame, so the checks read the canvas's
 * gameThread field, DND.instance and MicroEmulator's current MIDlet instead of stepping more
 * frames.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import midlet.Emulator;

class QuitTest {

	/** 退出 ends the MIDlet: the frame loop stops and the MIDlet tells the platform it is destroyed. */
	@Test
	void quitRowEndsTheMidlet() throws Exception {
		Emulator e = Play.title();
		e.press(e.action(Canvas.UP));
		assertEquals(5, Play.menuCursor());
		// One frame with the key down; the MIDlet is gone after it, so no frame follows.
		e.hold(e.action(Canvas.FIRE));
		assertNull(e.get(e.canvas, "gameThread"), "the frame loop is told to stop");
		assertNull(DND.instance, "DND.quit let go of the MIDlet");
		assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName(),
				"notifyDestroyed took it down and the emulator went back to its launcher");
	}
}
