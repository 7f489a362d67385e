/*
 * Test steps that run an Emulator frame by frame through the start sequence, asserting on the
 * splash scene's stage field, one pixel of the loading bar, the menu class's static screenState
 * and a pixel count on the ready page.
 */
package midlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

/** The start job, alike in both MIDlets but for the screen's layout and the pages' timing. */
public final class Start {

	private Start() {
	}

	/**
	 * Three timed splash pages (pages 1 and 2 last pageFrames frames), the loading page with its
	 * bar at barY, then the ready page of the menu class, its text ending at textBottom.
	 */
	public static void splashPagesThenLoadingThenReadyPage(Emulator e, int pageFrames, int barY, int textBottom,
			Class<?> menu) throws Exception {
		e.frame();
		Object splash = e.scene();
		assertEquals("SplashScreen", splash.getClass().getSimpleName());
		// The loading page is painted while the menu loads, its bar in 0xC00000.
		boolean[] loadingShown = { false };
		// The |= keeps the flag true once any paint has shown the bar colour.
		e.onPaint = () -> loadingShown[0] |= e.pixel(33, barY) == 0xC00000;
		// Each stage the splash shows, with the frames it lasted.
		List<String> stages = new ArrayList<>();
		Object stage = e.get(splash, "stage");
		// The stage field holds a boxed Short, so it is compared with a Short; an Integer 3 would
		// never equal it. On a change after, say, the fifth frame of stage 1, frames is 4 and
		// "1:5" is recorded; resetting frames to -1 lets the loop's frames++ start the next stage
		// at 0.
		for (int frames = 0; !stage.equals((short) 3); frames++) {
			e.frame();
			if (!e.get(splash, "stage").equals(stage)) {
				stages.add(stage + ":" + (frames + 1));
				stage = e.get(splash, "stage");
				frames = -1;
			}
		}
		// The first page may have run some frames on the MIDlet's own thread before the test took
		// over.
		assertEquals("[1:" + pageFrames + ", 2:" + pageFrames + "]", stages.subList(1, 3).toString(),
				"pages 1 and 2 are timed");
		assertTrue(stages.get(0).startsWith("0:"));
		assertTrue(loadingShown[0], "the loading page was shown");
		e.frameUntilScene(menu, 2);
		assertEquals(5, Emulator.field(menu, "screenState").get(null));
		e.frame();
		// "准备好了吗？" is drawn in the 14 rows above textBottom on the black page.
		assertTrue(e.count(0, textBottom - 14, 176, 14, 0) < 176 * 14 - 20, "the ready text is drawn");
	}
}
