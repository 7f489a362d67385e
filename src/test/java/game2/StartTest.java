package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import midlet.Emulator;

class StartTest {

	/** Job 1: three timed splash pages, the loading page with its bar, then the ready page. */
	@Test
	void splashPagesThenLoadingThenReadyPage() throws Exception {
		Emulator e = Emulator.version2();
		e.frame();
		Object splash = e.scene();
		assertEquals("game.SplashScreen", splash.getClass().getName());
		// The loading page is painted while the menu loads, its bar in 0xC00000.
		boolean[] loadingShown = { false };
		e.onPaint = () -> loadingShown[0] |= e.pixel(33, 196) == 0xC00000;
		// Each stage the splash shows, with the frames it lasted.
		List<String> stages = new ArrayList<>();
		Object stage = e.get(splash, "stage");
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
		assertEquals("[1:91, 2:91]", stages.subList(1, 3).toString(), "pages 1 and 2 are timed");
		assertTrue(stages.get(0).startsWith("0:"));
		assertTrue(loadingShown[0], "the loading page was shown");
		e.frameUntilScene(MenuScreen.class, 2);
		assertEquals(5, Emulator.field(MenuScreen.class, "screenState").get(null));
		e.frame();
		// "准备好了吗？" is drawn above y 104 on the black page.
		assertTrue(e.count(0, 90, 176, 14, 0) < 176 * 14 - 20, "the ready text is drawn");
	}
}
