/*
 * Runs a MIDlet of the suite one frame at a time under test control. The constructor starts
 * MicroEmulator headless, takes the canvas from its class's static instance field, hooks a repaint
 * listener that copies each painted picture, and stops the game thread. frame() then does one loop
 * pass through reflection on field names that each version passes in. Key methods call keyPressed
 * or keyReleased and step a frame, and pixel and count read the copy. The static current routes
 * the single listener to the latest Emulator, since the listener is added only once per display.
 */
package midlet;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts a MIDlet of the suite headless in MicroEmulator, as a user's start does (startApp on the
 * caller's thread), then stops its frame thread and takes the same steps its run() loop takes, one
 * call a frame, so the tests are not bound to the clock. The emulator paints the canvas on each
 * repaint, and screen keeps a copy of the last one. Record stores are files under user.home (set
 * by the pom), emptied at the first start of a JVM and kept across restarts within it.
 */
public final class Emulator {

	/**
	 * Set once the record directory has been emptied, so later starts in the same JVM keep saved
	 * records.
	 */
	private static boolean recordsCleared;
	/**
	 * The latest Emulator built; the repaint listener always copies into this one.
	 */
	private static Emulator current;
	/**
	 * The display that has the listener, so the listener is never added to it twice.
	 */
	private static DisplayComponent listened;

	public final Canvas canvas;
	/** The last picture the emulator painted. */
	public BufferedImage screen;
	/** Runs after each paint, if set. */
	public Runnable onPaint;
	private final Class<?> canvasClass;
	/**
	 * Names of the canvas fields frame() reads and writes; they differ between the two versions.
	 */
	private final String scenePending, nextScene, currentScene, pressedKeys, releasedKeys;
	/**
	 * The key steer() holds now, or 0 for none.
	 */
	private int steered;

	private Emulator(String midlet, String canvasClassName, String stopThread, String scenePending, String nextScene,
			String currentScene, String pressedKeys, String releasedKeys) throws Exception {
		canvasClass = Class.forName(canvasClassName);
		this.scenePending = scenePending;
		this.nextScene = nextScene;
		this.currentScene = currentScene;
		this.pressedKeys = pressedKeys;
		this.releasedKeys = releasedKeys;
		if (!recordsCleared) {
			// Removed before Headless.main runs, so the first MIDlet of the JVM starts with no
			// saved records.
			delete(new File(System.getProperty("user.home"), ".microemulator"));
			recordsCleared = true;
		}
		current = this;
		// startApp runs on this thread inside Headless.main, so instance is set when this returns.
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", midlet });
		canvas = (Canvas) get(null, "instance");
		// The device keeps painting through the context of the JVM's first start, so the copy is
		// taken there and handed to the latest start.
		DisplayComponent display = ((EmulatorContext) field(J2SEDeviceDisplay.class, "context")
				.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent();
		if (display != listened) {
			listened = display;
			// Copies through current rather than this, so later Emulators get their pictures from
			// the same listener.
			display.addDisplayRepaintListener(image -> current.copy((BufferedImage) ((J2SEMutableImage) image).getImage()));
		}
		// The thread is taken before stopThread so it can still be joined; join waits up to 5 s
		// for it to end, so it stops stepping frames beside the test.
		Thread loop = (Thread) get(canvas, "gameThread");
		canvasClass.getMethod(stopThread).invoke(canvas);
		loop.join(5000);
	}

	/** dungeon.DND, on app.MainCanvas. */
	public static Emulator version1() throws Exception {
		return new Emulator("dungeon.DND", "app.MainCanvas", "stopThread", "sceneChanged", "nextScene", "currentScene",
				"pressedKeys", "releasedKeys");
	}

	/** game2.DND, on game.GameCanvas. */
	public static Emulator version2() throws Exception {
		return new Emulator("game2.DND", "game.GameCanvas", "stopThread", "screenPending", "pendingScreen", "currentScreen",
				"keysPressed", "keysReleased");
	}

	/** One pass of the run() loop: take the queued scene, paint, handle input, clear the edges. */
	public void frame() throws Exception {
		// A queued scene change is applied first, as the loop does, so paint and input see the new
		// scene.
		if (((Boolean) get(canvas, scenePending)).booleanValue()) {
			set(canvas, currentScene, get(canvas, nextScene));
			set(canvas, scenePending, Boolean.FALSE);
			set(canvas, nextScene, null);
		}
		paint();
		// updateInput is private, so it is looked up among the declared methods and made
		// accessible on every call.
		Method input = canvasClass.getDeclaredMethod("updateInput");
		input.setAccessible(true);
		// After input the static pressed and released fields are zeroed, so a key's press or
		// release counts for this frame only.
		input.invoke(canvas);
		set(null, pressedKeys, Integer.valueOf(0));
		set(null, releasedKeys, Integer.valueOf(0));
	}

	private void copy(BufferedImage shown) {
		// Keeps the top-left 176×220; copyData makes a new raster, so the copy stays the same when
		// the emulator paints the next frame.
		BufferedImage view = shown.getSubimage(0, 0, 176, 220);
		screen = new BufferedImage(view.getColorModel(), view.copyData(null), false, null);
		if (onPaint != null) {
			onPaint.run();
		}
	}

	/** Asks for a paint and waits for it, as the loop does. */
	public void paint() {
		canvas.repaint();
		// serviceRepaints returns only after the paint is done, so screen already holds this
		// frame's picture.
		canvas.serviceRepaints();
	}

	public void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Presses a key for one frame, then releases it for one frame. */
	public void press(int keyCode) throws Exception {
		// Each half steps a frame, so a press takes two frames.
		hold(keyCode);
		release(keyCode);
	}

	public void hold(int keyCode) throws Exception {
		canvasClass.getMethod("keyPressed", int.class).invoke(canvas, Integer.valueOf(keyCode));
		frame();
	}

	public void release(int keyCode) throws Exception {
		canvasClass.getMethod("keyReleased", int.class).invoke(canvas, Integer.valueOf(keyCode));
		frame();
	}

	/**
	 * Holds this key (0: none) instead of the one this method held before, and steps a frame; the
	 * key is held from the frame it changes.
	 */
	public void steer(int keyCode) throws Exception {
		// The same key stays held and only a frame is stepped.
		if (keyCode == steered) {
			frame();
			return;
		}
		// Changing from one key to another takes two frames, release then hold; changing to or
		// from 0 takes one.
		if (steered != 0) {
			release(steered);
		}
		steered = keyCode;
		if (keyCode != 0) {
			hold(keyCode);
		}
	}

	/**
	 * Stores a save record (world, lives, health, weapon, ammo, grenades, sound) as record 1 of the
	 * store "DND", which both MIDlets read at start.
	 */
	public static void saveRecord(int... record) throws Exception {
		byte[] bytes = new byte[record.length];
		for (int i = 0; i < bytes.length; i++) {
			// Each int is cast to byte, so 200 would be stored as -56.
			bytes[i] = (byte) record[i];
		}
		RecordStore rs = RecordStore.openRecordStore("DND", true);
		// With any record present, record 1 is overwritten; otherwise the bytes are added to the
		// empty store.
		if (rs.getNumRecords() > 0) {
			rs.setRecord(1, bytes, 0, bytes.length);
		} else {
			rs.addRecord(bytes, 0, bytes.length);
		}
		rs.closeRecordStore();
	}

	/** The key code the canvas maps to a game action, such as Canvas.FIRE. */
	public int action(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	/** The scene the loop shows now. */
	public Object scene() throws Exception {
		return get(canvas, currentScene);
	}

	/** Steps frames until the scene is of the given class; fails after limit frames. */
	public Object frameUntilScene(Class<?> sceneClass, int limit) throws Exception {
		for (int i = 0; i < limit; i++) {
			// Checked before each step, so a scene already shown returns with no frame stepped;
			// after limit frames the method fails.
			if (sceneClass.isInstance(scene())) {
				return scene();
			}
			frame();
		}
		throw new AssertionError("no " + sceneClass.getName() + " after " + limit + " frames, scene is " + scene());
	}

	/** The colour of the last frame at (x, y), as 0xRRGGBB. */
	public int pixel(int x, int y) {
		// Alpha is masked off so the result compares with 0xRRGGBB literals.
		return screen.getRGB(x, y) & 0xFFFFFF;
	}

	/** Counts the pixels of the last frame in this box that have this colour. */
	public int count(int x, int y, int w, int h, int color) {
		// getRGB fills the array row by row with a stride of w, one int per pixel.
		int[] rgb = screen.getRGB(x, y, w, h, null, 0, w);
		int n = 0;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == color) {
				n++;
			}
		}
		return n;
	}

	/** Reads a field, private or static (owner null) ones too, of the canvas class or owner's class. */
	public Object get(Object owner, String name) throws Exception {
		// A null owner reads a static field of the canvas class.
		return field(owner == null ? canvasClass : owner.getClass(), name).get(owner);
	}

	public void set(Object owner, String name, Object value) throws Exception {
		field(owner == null ? canvasClass : owner.getClass(), name).set(owner, value);
	}

	public static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Walks up from c through its superclasses, so private fields declared in a superclass are
		// found too.
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// The result is ignored, so a file that can't be removed stays in place.
		f.delete();
	}
}
