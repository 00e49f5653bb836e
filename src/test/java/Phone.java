import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMIDlet in MicroEmulator without a window, as the phone window does,
 * with the record store in memory, and presses keys on its canvas.
 */
public class Phone {
	public static GameCanvas canvas;

	/**
	 * Starts the program once per test JVM and waits until the language menu shows.
	 */
	public static synchronized GameCanvas start() {
		if (canvas != null) {
			return canvas;
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		final MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		waitFor(new Condition() {
			public boolean holds() {
				return GameConfig.currentState == 70 && Display.getDisplay(midlet).getCurrent() != null;
			}
		});
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		return canvas;
	}

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	/**
	 * Presses a key on the canvas, as the phone's keypad does: FIRE, UP..RIGHT or '0'..'9'.
	 */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		frames(2);
	}

	/**
	 * Presses the left or the right soft key, whose command carries the action the screen set.
	 */
	public static void soft(boolean left) {
		try {
			Field menuField = GameCanvas.class.getDeclaredField("commandMenu");
			menuField.setAccessible(true);
			CommandMenu menu = (CommandMenu) menuField.get(canvas);
			Field command = CommandMenu.class.getDeclaredField(left ? "leftCommand" : "rightCommand");
			command.setAccessible(true);
			menu.commandAction((Command) command.get(null), canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		frames(3);
	}

	/**
	 * Waits for n frames of the program's loop.
	 */
	public static void frames(int n) {
		sleep(n * 1000 / GameConfig.framesPerSecond + 10);
	}

	/**
	 * Waits until the requested state is the current one.
	 */
	public static void waitForState(final int state) {
		waitFor(new Condition() {
			public boolean holds() {
				return GameConfig.currentState == state && GameConfig.requestedState == state;
			}
		});
		frames(2);
	}

	/**
	 * From the start: picks the first language, skips the logos and leaves the sound screen for
	 * the main menu.
	 */
	public static MainScreen toMainMenu() {
		start();
		if (GameConfig.currentState != 70) {
			// Already started: the main menu is where each test leaves the program.
			waitFor(new Condition() {
				public boolean holds() {
					return hub().currentState == 2;
				}
			});
			return hub();
		}
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return GameConfig.currentState == 0;
			}
		});
		while (GameConfig.currentState != 1) {
			press(FIRE);
			frames(2);
		}
		MainScreen hub = hub();
		waitFor(new Condition() {
			public boolean holds() {
				return hub().currentState == 1;
			}
		});
		// The sound screen's last row is "continue".
		press(UP);
		press(FIRE);
		waitFor(new Condition() {
			public boolean holds() {
				return hub().currentState == 2;
			}
		});
		return hub;
	}

	public static GameStateManager manager() {
		try {
			Field managerField = GameCanvas.class.getDeclaredField("stateManager");
			managerField.setAccessible(true);
			return (GameStateManager) managerField.get(canvas);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static MainScreen hub() {
		try {
			Object manager = manager();
			Field hudField = GameStateManager.class.getDeclaredField("hud");
			hudField.setAccessible(true);
			return (MainScreen) hudField.get(manager);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(Condition c) {
		long end = System.currentTimeMillis() + 10000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			sleep(20);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
