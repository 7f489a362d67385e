/*
 * Runs the shared start-up check against version 1, with that version's three numbers and
 * MenuScreen as the scene the start ends on.
 */
package dungeon;

import org.junit.jupiter.api.Test;

import midlet.Emulator;
import midlet.Start;

class StartTest {

	/** Three timed splash pages, the loading page with its bar, then the ready page. */
	@Test
	void splashPagesThenLoadingThenReadyPage() throws Exception {
		Start.splashPagesThenLoadingThenReadyPage(Emulator.version1(), 51, 208, 110, MenuScreen.class);
	}
}
