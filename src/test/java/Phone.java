import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs the real BPGameMIDlet headless in MicroEmulator, in this JVM, as MicroEmulator's
 * Headless does, but with a record store that outlives a restart of the MIDlet and a record of the
 * platform requests. Keys reach the canvas through the emulator's display; the game's own state is
 * read from the classes that the MIDlet's class loader holds.
 */
public class Phone {
	/**
	 * Negative codes for the arrows, fire and soft keys. Digit keys are passed as their chars, as
	 * GameTest does with '5'.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	/**
	 * Static, so it outlives a Phone: start() reuses it and only firstStart() replaces it.
	 */
	static RecordStoreManager recordStore = new MemoryRecordStoreManager();
	static List<String> platformRequests = new ArrayList<String>();

	MIDlet midlet;

	/** A phone that has never run the game. */
	public static Phone firstStart() throws Exception {
		recordStore = new MemoryRecordStoreManager();
		platformRequests.clear();
		return start();
	}

	/** Starts the MIDlet with the record store that the last run left. */
	public static Phone start() throws Exception {
		EmulatorContext context = new EmulatorContext() {
			DisplayComponent displayComponent = new NoUiDisplayComponent();
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return displayComponent; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources come from the MIDlet's own class, so URLs added to its class loader are
			// found too.
			public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
			// Returning false tells the MIDlet that it need not exit for the request to be served.
			public boolean platformRequest(String url) { platformRequests.add(url); return false; }
		};
		Common emulator = new Common(context);
		List<String> params = new ArrayList<String>();
		params.add("--quiet");
		params.add("--propertiesjad");
		params.add("target/SaveTheSheriff.jad");
		params.add("BPGameMIDlet");
		emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Set before initMIDlet so that the MIDlet reads this store when it starts.
		emulator.setRecordStoreManager(recordStore);
		emulator.initMIDlet(true);
		Phone phone = new Phone();
		phone.midlet = MIDletBridge.getCurrentMIDlet();
		return phone;
	}

	public void press(int key) throws Exception {
		hold(key);
		// Held for 150 ms so the game's loop sees the key down for at least one frame.
		Thread.sleep(150);
		release(key);
	}

	public void hold(int key) {
		// Once the MIDlet has ended its context is gone and the key does nothing.
		if (MIDletBridge.getMIDletContext(midlet) != null)
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
	}

	/** Releases the key and gives the game a frame or more to take it. */
	public void release(int key) throws Exception {
		if (MIDletBridge.getMIDletContext(midlet) != null)
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		Thread.sleep(150);
	}

	public Class<?> type(String name) throws Exception {
		// The game's classes must come from the MIDlet's loader. The same class loaded by the
		// test's loader would be another class with its own static fields.
		return midlet.getClass().getClassLoader().loadClass(name);
	}

	/** A static field of one of the game's classes. */
	public Object get(String className, String field) throws Exception {
		java.lang.reflect.Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		// The null receiver means static fields only.
		return f.get(null);
	}

	public int getInt(String className, String field) throws Exception {
		// Number covers byte, short and int fields alike.
		return ((Number) get(className, field)).intValue();
	}

	public void set(String className, String field, Object value) throws Exception {
		java.lang.reflect.Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** A field of a game object. */
	public static Object field(Object o, String field) throws Exception {
		// Walks up the superclasses, since a field may be declared in a parent. The first match
		// wins, so a subclass's field shadows its parent's.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(field);
	}

	public Object menu(String name) throws Exception {
		return get("MainCanvas", name);
	}

	public Object activeMenu() throws Exception {
		return menu("activeMenu");
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to the given time for the condition, and fails the test when it never holds. */
	public void await(String what, long millis, Condition c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			// The condition is always checked at least once. The last check can come up to 20 ms
			// past the deadline.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	public void awaitMenu(final String name) throws Exception {
		await("the menu " + name, 20000, new Condition() {
			public boolean holds() throws Exception {
				// Without the null check, a menu not yet created (null) would match an empty
				// activeMenu.
				return activeMenu() != null && activeMenu() == menu(name);
			}
		});
		// Lets the menu settle before the next key.
		Thread.sleep(150);
	}

	/** Whether the MIDlet's main loop still runs. */
	public boolean isRunning() throws Exception {
		return (Boolean) field(get("MainCanvas", "canvas"), "isActive");
	}

	/** Ends the MIDlet as its exit does, and waits until its main loop has stopped. */
	public void quit() throws Exception {
		Object canvas = get("MainCanvas", "canvas");
		// join(5000) returns after 5 s even if the loop still runs.
		canvas.getClass().getMethod("theEnd").invoke(canvas);
		((Thread) field(canvas, "mainThread")).join(5000);
	}

	public Object game() throws Exception {
		return get("MainCanvas", "game");
	}

	/** Down the given number of items in the active menu, and into the one reached. */
	public void open(int downs) throws Exception {
		for (int i = 0; i < downs; i++)
			press(DOWN);
		press(FIRE);
	}

	/** Waits until level n has loaded and shows "get ready", then starts it with a key. */
	public void awaitLevel(final int n) throws Exception {
		await("level " + n + " loaded", 10000, new Condition() {
			public boolean holds() throws Exception {
				// A loaded level is taken to be one whose fLoading has passed 1024.
				return game() != null && (Integer) field(game(), "levelNum") == n && (Integer) field(game(), "fLoading") > 1024;
			}
		});
		// The level waits on "get ready" until FIRE. The press's pauses give the game time to take
		// the key.
		assertFalse((Boolean) field(game(), "ready"));
		press(FIRE);
		assertTrue((Boolean) field(game(), "ready"));
	}

	/** New game from the main menu, with New game selected; waits until the intro has loaded. */
	public void newGame() throws Exception {
		press(FIRE);
		await("the intro", 10000, new Condition() {
			public boolean holds() throws Exception {
				Object intro = get("MainCanvas", "intro");
				return intro != null && (Integer) field(intro, "fLoading") > 1024;
			}
		});
	}

	/** From a first start, through the language and sound questions (no sound), to the main menu. */
	public static Phone toMainMenu() throws Exception {
		Phone phone = firstStart();
		phone.awaitMenu("chooseLangMenu");
		phone.press(SOFT1);
		phone.awaitMenu("soundTxt");
		phone.press(SOFT2);
		phone.awaitMenu("mainMenu");
		return phone;
	}
}
