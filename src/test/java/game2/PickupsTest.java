/*
 * Walks the hero right through world 0 with fire held. Frame by frame it records which weapon
 * kinds and HUD icon colours appear, the most grenades and laser rounds held, and whether health
 * ever rose. Afterwards it checks layer 0 for leftover pickup and breakable ids and reads the
 * grenade count off the HUD.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import game.Sprite;
import midlet.Emulator;

class PickupsTest {

	/**
	 * Walking over world 0's pickups and breakables. Breakables break and drop their item
	 * when touched (the code's way: shots only hit layer 3, map objects live in layer 0).
	 */
	@Test
	void pickupsAndBreakablesChangeHeroAndHud() throws Exception {
		Emulator e = Play.title();
		Hero hero = Play.enter(e);
		List<String> weapons = new ArrayList<>();
		int grenades = 0, laserRounds = 0;
		boolean healed = false;
		e.hold(e.action(Canvas.RIGHT));
		e.hold(Canvas.KEY_NUM9);
		// Stops at x 1300 or after 400 frames, whichever comes first.
		for (int i = 0; hero.x < 1300 && i < 400; i++) {
			// A frame paints the state the previous frame left, then updates it.
			int kind = hero.primaryWeapon.kind, health = hero.frameCount;
			e.frame();
			// Pairs the kind read before the frame with the icon painted in it, since the paint
			// shows the earlier state.
			String weapon = kind + " icon " + Integer.toHexString(e.pixel(120, 5));
			// An entry is added only when it differs from the last one, so the list holds the
			// switches, not every frame.
			if (weapons.isEmpty() || !weapons.get(weapons.size() - 1).equals(weapon)) {
				weapons.add(weapon);
			}
			grenades = Math.max(grenades, hero.secondaryWeapon.ammo);
			// Rounds are counted only while kind 5 is held.
			laserRounds = Math.max(laserRounds, hero.primaryWeapon.kind == 5 ? hero.primaryWeapon.ammo : 0);
			healed |= hero.frameCount > health;
		}
		assertEquals("[1 icon f08c00, 3 icon d6336c, 2 icon e8590c, 5 icon ae3ec9]", weapons.toString(),
				"751, 752 and 753 switch the weapon and its HUD icon");
		assertEquals(4 + 4 + 4 + 4, grenades, "750, 343 and a dropped 750 add 4 grenades each");
		assertTrue(laserRounds > 20, "343 adds 20 rounds to the laser's 20: " + laserRounds);
		for (Object o : Play.layer(e, 0)) {
			int id = ((Sprite) o).typeId;
			// Fails if any id from 197 to 198 or from 359 to 360 is still in layer 0.
			assertTrue(id < 197 || id > 198 && id < 359 || id > 360, "breakable " + id + " is gone");
			// Likewise for ids 749 to 753 and 343.
			assertTrue(id < 749 || id > 753 && id != 343, "pickup " + id + " was taken");
		}
		assertTrue(healed, "a dropped 749 restored health after a hit");
		int shown = hero.secondaryWeapon.ammo;
		e.frame();
		// The grenade count is drawn right-aligned at x 175 in 8 px high digits, "1" 3 px wide, others 5.
		int width = 0;
		for (char c : String.valueOf(shown).toCharArray()) {
			width += c == '1' ? 3 : 5;
		}
		assertEquals(8 * width, e.count(158, 4, 18, 8, 0xFFFFFF), "the HUD shows " + shown + " grenades");
	}
}
