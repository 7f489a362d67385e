/*
 * Starts world 0 from the title menu and checks the loading page, where the hero is placed, its
 * equipment and the HUD, using sampled pixels and pixel counts. The check runs twice: once with
 * the normal resource cache and once with a cache whose streams hand out bytes a few at a time.
 * Both tests share loadsWorldZeroWithHeroAndHud, so a change to world 0 or to the HUD layout only
 * needs updating there.
 */
package dungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import app.MainCanvas;
import app.ResourceCache;
import midlet.Emulator;
import midlet.InPieces;

class NewGameTest {

	/** 新游戏 shows world 0's loading page, places the hero on the id-700 marker, draws the HUD. */
	@Test
	void newGameLoadsWorldZeroWithHeroAndHud() throws Exception {
		loadsWorldZeroWithHeroAndHud(Play.title());
	}

	/** The same world and HUD from packs whose stream gives a few bytes a read, as a jar's may. */
	@Test
	void packsReadInPiecesLoadTheSameWorld() throws Exception {
		Emulator e = Play.title();
		// The static cache is swapped before fire is pressed, so the world's packs are read
		// through the piecewise streams.
		MainCanvas.resourceCache = (ResourceCache) InPieces.cache(Pieces.class);
		loadsWorldZeroWithHeroAndHud(e);
	}

	/**
	 * An empty subclass whose class is handed to InPieces.cache; the result is cast back to
	 * ResourceCache.
	 */
	public static class Pieces extends ResourceCache {
	}

	private static void loadsWorldZeroWithHeroAndHud(Emulator e) throws Exception {
		// The loading page: the world's name above the progress bar (0xFFFF99) on black.
		boolean[] loading = { false };
		// A painted frame counts when the bar colour sits at (33, 208) and the 176 x 14 band at y
		// 96 has more than 20 non-black pixels, which means the name is drawn. The OR keeps the
		// flag true once it has been seen.
		e.onPaint = () -> loading[0] |= e.pixel(33, 208) == 0xFFFF99 && e.count(0, 96, 176, 14, 0) < 176 * 14 - 20;
		e.press(e.action(Canvas.FIRE));
		e.frameUntilScene(MapScreen.class, 5);
		// Cleared so that later paints no longer run the check.
		e.onPaint = null;
		assertTrue(loading[0], "the loading page was shown");
		assertEquals("博斯维尔湖", MainCanvas.message);
		e.frames(5);
		Hero hero = Play.hero(e);
		assertEquals(540, hero.x, "the marker's x");
		// 131 is 3 * 44 - 1: one pixel above the top of row 3 of 44 px tiles.
		assertEquals(131, hero.y, "standing on the floor under the marker");
		assertTrue(Play.find(e, 0, 700).isEmpty(), "the marker is used up");
		assertEquals(6, Play.canvas(e).lives);
		assertEquals(1, hero.primaryWeapon.type);
		assertEquals(4, hero.secondaryWeapon.ammo);
		// HUD: the health bar fills one pixel per point, the weapon-1 icon sits at x 115.
		assertEquals(73, e.count(37, 37, 76, 1, 0xFF923A));
		assertEquals(0xF08C00, e.pixel(120, 35));
		assertTrue(e.count(0, 46, 176, 128, 0x1C7ED6) > 200, "the hero is drawn");
	}
}
