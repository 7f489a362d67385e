/*
 * Walks the hero through world 0 while watchWhile records, each frame, which enemy classes were
 * hurt, which died and were removed, which fired shots, and how often an explosion was active. The
 * test's later waits read those fields, so frames stepped outside watchWhile go unrecorded.
 */
package game2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.Test;

import game.Sprite;
import midlet.Emulator;

class EnemiesTest {

	private Emulator e;
	private Hero hero;
	/**
	 * Creatures seen hurt and in phase 3, kept so that their later removal from layer 3 can be
	 * noticed.
	 */
	private final Set<Creature> dying = new HashSet<>();
	/**
	 * TreeSets, so toString lists the class names sorted, matching the expected strings.
	 */
	private final Set<String> hurt = new TreeSet<>(), died = new TreeSet<>(), shooters = new TreeSet<>();
	/**
	 * Counts frames with an active explosion sprite, not distinct explosions.
	 */
	private int explosions;

	/**
	 * World 0's spawners make soldiers, planes and the walker; they wait, shoot at the hero,
	 * take damage and die, planes in explosions. (The guardian is in the last-world test.)
	 */
	@Test
	void enemiesSpawnShootAndDie() throws Exception {
		e = Play.title();
		hero = Play.enter(e);
		e.frames(3);
		// Three frames let every spawner put its enemy into layer 3.
		assertEquals("[Hero2, Slime, Walker]", kinds().toString(), "every spawner of world 0 made its enemy");
		// With a class, find returns the single matching creature, cast to Hero2.
		Hero2 far = (Hero2) Play.find(e, Hero2.class);
		int farX = far.x;
		e.frames(20);
		assertEquals(farX, far.x, "an enemy far from the hero waits");
		// Walk past the soldiers and planes without shooting and stop before the walker.
		e.hold(e.action(Canvas.RIGHT));
		watchWhile(() -> hero.x < 1580, 300);
		e.release(e.action(Canvas.RIGHT));
		// Stands still, still watching, until a walker's shot has been seen.
		watchWhile(() -> !shooters.contains("Walker"), 200);
		assertEquals("[Hero2, Slime, Walker]", shooters.toString(), "each kind shot at the hero");
		// Then shoot the walker ahead, the plane overhead and the soldier beyond.
		e.hold(Canvas.KEY_NUM9);
		watchWhile(() -> !dies(Walker.class), 100);
		e.release(Canvas.KEY_NUM9);
		// Up aims at the plane overhead.
		e.hold(e.action(Canvas.UP));
		watchWhile(() -> !dies(Slime.class), 200);
		e.release(e.action(Canvas.UP));
		e.hold(e.action(Canvas.RIGHT));
		e.hold(Canvas.KEY_NUM9);
		// Walks right while firing until all three kinds have died.
		watchWhile(() -> died.size() < 3, 400);
		assertEquals("[Hero2, Slime, Walker]", hurt.toString(), "each kind took damage");
		assertEquals("[Hero2, Slime, Walker]", died.toString(), "each kind died and was removed");
		assertTrue(explosions > 0, "planes blow up");
	}

	/** Steps frames while the condition holds, noting hurt and removed creatures, enemy shots and explosions. */
	private void watchWhile(Play.Check check, int limit) throws Exception {
		Play.frameWhile(e, () -> {
			for (int n : new int[] { 1, 3 }) {
				for (Object o : Play.layer(e, n)) {
					// A creature counts as hurt once frameCount, its health, is below originFrame.
					// Only hurt creatures in phase 3 are added to dying.
					if (o instanceof Creature && ((Creature) o).frameCount < ((Creature) o).originFrame) {
						hurt.add(o.getClass().getSimpleName());
						if (((Creature) o).phase == 3) {
							dying.add((Creature) o);
						}
					}
					// A shot whose owner's owner is not the hero is an enemy shot, recorded under
					// that owner's class.
					if (o instanceof MapActor && ((MapActor) o).owner.owner != hero) {
						shooters.add(((MapActor) o).owner.owner.getClass().getSimpleName());
					}
				}
			}
			for (Creature c : dying) {
				// A dying creature no longer in layer 3 has been removed.
				if (!Play.layer(e, 3).contains(c)) {
					died.add(c.getClass().getSimpleName());
				}
			}
			for (Object o : Play.layer(e, 0)) {
				// Active sprites of type 717 in layer 0 are counted again on every frame they
				// stay.
				explosions += ((Sprite) o).typeId == 717 && ((Sprite) o).active ? 1 : 0;
			}
			// The condition is checked after the frame has been recorded.
			return check.holds();
		}, limit);
	}

	/**
	 * True once any creature of this class has been seen in phase 3.
	 */
	private boolean dies(Class<?> kind) {
		for (Creature c : dying) {
			if (kind.isInstance(c)) {
				return true;
			}
		}
		return false;
	}

	/** The simple class names of the creatures in layer 3. */
	private Set<String> kinds() throws Exception {
		Set<String> names = new TreeSet<>();
		for (Object o : Play.layer(e, 3)) {
			if (o instanceof Creature) {
				names.add(o.getClass().getSimpleName());
			}
		}
		return names;
	}
}
