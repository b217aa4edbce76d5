package com.melnobex.motogp;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game on MicroEmulator's own device without a window, set up as org.microemu.app.Headless
 * does it, with the record stores in memory. The game thread's repaints are dropped: the test
 * paints each frame itself into an off-screen image, so every frame is one the test asked for.
 * Each start loads the MIDlet's classes afresh, as the host's class loader does for each run, and
 * hands out its files a piece at a time, as a phone's jar reader can: at most 512 bytes a read.
 */
public final class Phone {

	/**
	 * Raw key codes, passed straight to the canvas's keyPressed and keyReleased.
	 */
	public static final int LEFT_SOFT = -1, RIGHT_SOFT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

	private final Common host;
	private ClassLoader classes;
	private MIDlet midlet;
	private Object canvas;
	public Image screen;

	public Phone() throws Exception {
		host = new Common(new EmulatorContext() {
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final FontManager fontManager = new J2SEFontManager();
			private final DisplayComponent displayComponent = new DisplayComponent() {
				public void addDisplayRepaintListener(DisplayRepaintListener l) {
				}

				public void removeDisplayRepaintListener(DisplayRepaintListener l) {
				}

				public MutableImage getDisplayImage() {
					return null;
				}

				public void repaintRequest(int x, int y, int width, int height) {
				}
			};

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		});
		// The record stores live in memory with this host, and restart keeps the host. The tests
		// rely on this for options and language to survive a restart.
		host.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--device", "org/microemu/device/default/motogp3.xml")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Frames are painted into this 132 by 176 image, and pixel reads them back.
		screen = Image.createImage(132, 176);
		start();
	}

	/** Starts the MIDlet as the host does (Common.startMidlet), with its classes loaded afresh. */
	public void start() throws Exception {
		// Only the MIDlet's own packages are loaded by this loader, so each start gets fresh
		// static fields.
		classes = new URLClassLoader(new URL[] {MotoGP3MIDlet.class.getProtectionDomain().getCodeSource().getLocation()},
				Phone.class.getClassLoader()) {
			protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Everything else, including the MIDP API, comes from the parent, so the game and
				// the emulator share those types.
				if (!name.startsWith("com.melnobex.") && !name.startsWith("com.sd.")) {
					return super.loadClass(name, resolve);
				}
				Class loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}

			public InputStream getResourceAsStream(String name) {
				InputStream stream = super.getResourceAsStream(name);
				return stream == null ? null : new FilterInputStream(stream) {
					public int read(byte[] bytes, int offset, int length) throws IOException {
						// At most 512 bytes per read, so the game's read loops must accept partial
						// reads.
						return super.read(bytes, offset, Math.min(length, 512));
					}
				};
			}
		};
		// startMidlet is not public, so it is reached through reflection.
		Method startMidlet = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
		startMidlet.setAccessible(true);
		MIDletContext context = (MIDletContext) startMidlet.invoke(host, classes.loadClass("com.melnobex.motogp.MotoGP3MIDlet"),
				MIDletBridge.getMIDletAccess());
		midlet = context.getMIDlet();
		// Waits at most 100 times 20 ms for the first displayable.
		for (int wait = 0; (canvas = Display.getDisplay(midlet).getCurrent()) == null && wait < 100; wait++) {
			Thread.sleep(20); // the display is set on the host's event thread
		}
	}

	/** Ends the game as its own exit does, and waits for its thread. */
	public void exit() throws Exception {
		Thread thread = (Thread) get("MotoGP3MIDlet", "gameThread");
		if (thread != null) { // not already ended by the game itself
			set("coral.GameScreen", "stopRequested", Boolean.TRUE);
			thread.join(5000);
		}
	}

	/** The phone interrupts the game (a call), as the host does through the MIDlet's pauseApp. */
	public void interrupt() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
	}

	/** The phone gives the game back (startApp again). */
	public void resume() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).startApp();
	}

	public void restart() throws Exception {
		exit();
		start();
	}

	public void frame() throws Exception {
		canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, screen.getGraphics());
	}

	public void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	/** Paints frames until the game shows the screen (some screens wait for the clock), at most 20 s. */
	public void awaitScreen(int id) throws Exception {
		// One frame is painted after each failed check.
		for (long end = System.currentTimeMillis() + 20000; screenId() != id; frame()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("screen " + id + " not reached, still on " + screenId());
			}
		}
	}

	/**
	 * Rides as a player does until the race is over and the bike has stopped: throttle held,
	 * steering back towards the middle of the road. Returns the frames it took.
	 */
	public int ride(int maxFrames) throws Exception {
		int frames = ride(maxFrames, true);
		// Running all maxFrames without a break means the race never ended.
		if (frames == maxFrames) {
			throw new AssertionError("race not over after " + maxFrames + " frames");
		}
		return frames;
	}

	/** Rides for a number of frames, or until the race is over, then lets go of the keys. */
	public int ride(int maxFrames, boolean untilOver) throws Exception {
		hold(UP);
		int steer = 0;
		int frame = 0;
		for (; frame < maxFrames; frame++) {
			frame();
			// The race is over only when it has an end time and the bike has stopped.
			if (untilOver && ((Long) get("RaceCanvas", "raceEndTime")).longValue() > 0 && racerSpeed() == 0) {
				break;
			}
			int x = ((int[]) get("RaceCanvas", "racerX"))[0];
			// Steers back once the racer is more than 60 to either side. 0 means no steering key.
			int want = x < -60 ? RIGHT : x > 60 ? LEFT : 0;
			if (want != steer) {
				// Key code 0 is also passed here when steering changes to or from neutral.
				release(steer);
				steer = want;
				hold(steer);
				hold(UP);
			}
		}
		release(UP);
		release(steer);
		return frame;
	}

	public int racerSpeed() throws Exception {
		return ((int[]) get("RaceCanvas", "racerSpeed"))[0];
	}

	public void hold(int keyCode) throws Exception {
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
	}

	public void release(int keyCode) throws Exception {
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
	}

	/** Presses and releases a key, with a frame for each. */
	public void press(int keyCode) throws Exception {
		hold(keyCode);
		frame();
		release(keyCode);
		frame();
	}

	/** Picks a language on the first screen (0 en, 1 fr, 2 it, 3 de, 4 es) and waits for the main menu. */
	public void toMainMenu(int language) throws Exception {
		frame();
		for (int i = 0; i < language; i++) {
			press(DOWN);
		}
		press(FIRE);
		awaitScreen(25);
	}

	/** Presses the keys of a path through the menus: u d l r up/down/left/right, f fire, L R soft keys. */
	public void keys(String path) throws Exception {
		for (int i = 0; i < path.length(); i++) {
			// Index 0 of KEYS belongs to the space. A character not in the string gives -1 and
			// throws.
			press(KEYS[" udlrfLR".indexOf(path.charAt(i))]);
		}
	}

	/** From the main menu: a new MotoGP championship with its 18 upgrade points spent, to its calendar. */
	public void newChampionship() throws Exception {
		keys("f" + "df" + "f" + "f"); // MotoGP, Championship, Start, Easy
		// 5 + 5 + 4 + 4 = 18 points across four rows.
		keys("rrrrr" + "d" + "rrrrr" + "d" + "rrrr" + "d" + "rrrr" + "L"); // spend the 18 points, Next
	}

	private static final int[] KEYS = {0, UP, DOWN, LEFT, RIGHT, FIRE, LEFT_SOFT, RIGHT_SOFT};

	/** The title of the menu screen shown. */
	public String title() throws Exception {
		int row = ((Byte) get("RaceCanvas", "layoutIndex")).intValue();
		int[][] table = (int[][]) get("intf.UiLayoutData", "layoutTable");
		// Column 1 of the layout row is the index of the title in the canvas's strings.
		return ((String[]) canvasField("strings"))[table[row][1]];
	}

	public int screenId() throws Exception {
		return ((Integer) canvasField("currentScreen")).intValue();
	}

	public Object get(String className, String name) throws Exception {
		// Static fields only. The class comes from the current loader, so this sees the running
		// game's values and not those of an earlier start.
		return field(className, name).get(null);
	}

	/** An instance field of the game's canvas, or of an object it holds ("renderer.levelLength"). */
	public Object canvasField(String path) throws Exception {
		Object value = canvas;
		for (String name : path.split("\\.")) {
			value = declared(value.getClass(), name).get(value);
		}
		return value;
	}

	/** The colour of a pixel of the last frame. */
	public int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	public void set(String className, String name, Object value) throws Exception {
		field(className, name).set(null, value);
	}

	private Field field(String className, String name) throws Exception {
		return declared(classes.loadClass("com.melnobex.motogp." + className), name);
	}

	private static Field declared(Class type, String name) throws NoSuchFieldException {
		// Walks up the superclasses, so fields declared by the canvas's base classes are found
		// too.
		for (; type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the super class
			}
		}
		throw new NoSuchFieldException(name);
	}
}
