/*
 * Starts a new game from the title menu and checks the loading page, the hero's start position and
 * the HUD by pixel colours. Both tests share one check. The second first replaces
 * GameCanvas.resources with a cache that InPieces builds from the empty Pieces subclass, so the
 * level must load from streams that give few bytes a read. During enter, onPaint watches every
 * paint, counting loading-page paints and the widest bar seen.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import game.GameCanvas;
import game.ResourceCache;
import midlet.Emulator;
import midlet.InPieces;

class NewGameTest {

	/** 新游戏 shows world 0's loading page, places the hero on the id-700 marker and draws the HUD. */
	@Test
	void newGameLoadsWorldZeroPlacesHeroAndDrawsHud() throws Exception {
		loadsWorldZeroPlacesHeroAndDrawsHud(Play.title());
	}

	/** The same world and HUD from packs whose stream gives a few bytes a read, as a jar's may. */
	@Test
	void packsReadInPiecesLoadTheSameWorld() throws Exception {
		Emulator e = Play.title();
		// Replaced after title(), so only the loads that follow the title menu read through it.
		GameCanvas.resources = (ResourceCache) InPieces.cache(Pieces.class);
		loadsWorldZeroPlacesHeroAndDrawsHud(e);
	}

	/**
	 * Empty subclass passed to InPieces.cache, whose result is used as a ResourceCache.
	 */
	public static class Pieces extends ResourceCache {
	}

	private static void loadsWorldZeroPlacesHeroAndDrawsHud(Emulator e) throws Exception {
		// The loading page: world 0's title (frame 82) in the middle, the bar below it filling up
		// (to 15% only: the packs are far smaller than the totals the code divides by).
		int[] loading = { 0, 0 };
		e.onPaint = () -> {
			// A paint counts as the loading page when these two fixed pixels have the title's and
			// the bar's colours.
			if (e.pixel(88, 104) == 0x3BC9DB && e.pixel(33, 196) == 0xFFFF99) {
				loading[0]++;
				// The bar row is 101 px wide from x 35, so a 15% fill is about 15 px.
				loading[1] = Math.max(loading[1], e.count(35, 198, 101, 1, 0xFFFF99));
			}
		};
		Hero hero = Play.enter(e);
		// Cleared so later paints leave the counters alone.
		e.onPaint = null;
		assertTrue(loading[0] > 1 && loading[1] > 0, "loading page painted with its bar: " + loading[0] + " paints");
		assertEquals(0, GameCanvas.instance.levelIndex);
		assertEquals(6, GameCanvas.instance.lives);
		assertEquals("540,131", hero.x + "," + hero.y, "on the id-700 marker");
		// One more frame, because a frame paints before it updates; the HUD now shows the placed
		// hero.
		e.frame();
		// HUD: the orange health bar is 73 px long (full health), weapon kind 1's icon is drawn.
		assertEquals(73, hero.frameCount);
		// One full-width row at y 7; exactly 73 orange pixels means the bar's length equals
		// frameCount.
		assertEquals(73, e.count(0, 7, 176, 1, 0xFF923A));
		assertEquals(0xF08C00, e.pixel(120, 5), "weapon icon 757");
		assertEquals(0xFAB005, e.pixel(150, 5), "grenade icon 755");
		assertEquals(5 * 8, e.count(21, 4, 15, 8, 0xFFFFFF), "one 5 px digit (6 lives) right of the health frame");
		// (MicroEmulator draws a bottom-anchored region one row low, so row 0 is left as it was.)
		assertEquals(61 * 15, e.count(115, 1, 32, 15, 0xF08C00) + e.count(147, 1, 29, 15, 0xFAB005)
				+ e.count(115, 1, 61, 15, 0xFFFFFF), "the icons and their numbers fill the top strip from x 115");
	}
}
