package dungeon;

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
		Emulator e = Emulator.version1();
		e.frame();
		Object splash = e.scene();
		assertEquals("app.SplashScreen", splash.getClass().getName());
		// The loading page is painted while the menu loads, its bar in 0xC00000.
		boolean[] loadingShown = { false };
		e.onPaint = () -> loadingShown[0] |= e.pixel(33, 208) == 0xC00000;
		List<Object> stages = new ArrayList<>();
		int frames = 0;
		Object stage = e.get(splash, "stage");
		stages.add(stage);
		while (!stage.equals((short) 3)) {
			e.frame();
			frames++;
			if (!e.get(splash, "stage").equals(stage)) {
				stages.add(stage = e.get(splash, "stage"));
			}
		}
		assertEquals("[0, 1, 2, 3]", stages.toString());
		assertTrue(frames > 150, "each splash page is timed: " + frames + " frames");
		assertTrue(loadingShown[0], "the loading page was shown");
		e.frameUntilScene(MenuScreen.class, 2);
		assertEquals(5, Emulator.field(MenuScreen.class, "screenState").get(null));
		e.frame();
		// "准备好了吗？" is drawn above y 110 on the black page.
		assertTrue(e.count(0, 96, 176, 14, 0) < 176 * 14 - 20, "the ready text is drawn");
	}
}
