/*
 * Runs the shared start-up check from midlet.Start on the version-2 MIDlet, passing three numbers
 * and MenuScreen as the scene to reach.
 */
package game2;

import org.junit.jupiter.api.Test;

import midlet.Emulator;
import midlet.Start;

class StartTest {

	/** Three timed splash pages, the loading page with its bar, then the ready page. */
	@Test
	void splashPagesThenLoadingThenReadyPage() throws Exception {
		Start.splashPagesThenLoadingThenReadyPage(Emulator.version2(), 91, 196, 104, MenuScreen.class);
	}
}
