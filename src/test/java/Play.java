import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;

/**
 * Runs the real MIDlet in MicroEmulator's Headless host, once per test class (each class has a
 * JVM of its own), and plays it by keys as a user would. The texts that the game draws into its
 * back buffer are recorded, so a test can check what the player is shown.
 */
public abstract class Play {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7;

	static final int HP = 200, MP = 201, WEAPON = 202, ARMOUR = 203;

	static GameView view;

	/**
	 * Hands the back buffer's drawing on to its own Graphics, and keeps the texts drawn since
	 * clear().
	 */
	static class Screen extends Graphics {
		final Set<String> texts = new HashSet<String>();
		Graphics real;

		public void drawString(String s, int x, int y, int anchor) {
			drawn(s);
			real.drawString(s, x, y, anchor);
		}

		synchronized void drawn(String s) {
			texts.add(s);
		}

		synchronized boolean has(String s) {
			return texts.contains(s);
		}

		public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
			drawString(s.substring(offset, offset + len), x, y, anchor);
		}

		/** A picture is kept as "image WxH". */
		public void drawImage(Image image, int x, int y, int anchor) {
			if (image != null)
				drawn("image " + image.getWidth() + "x" + image.getHeight());
			real.drawImage(image, x, y, anchor);
		}

		public void drawLine(int x1, int y1, int x2, int y2) {
			real.drawLine(x1, y1, x2, y2);
		}

		public void fillRect(int x, int y, int width, int height) {
			real.fillRect(x, y, width, height);
		}

		public void setClip(int x, int y, int width, int height) {
			real.setClip(x, y, width, height);
		}

		public void setColor(int rgb) {
			real.setColor(rgb);
		}

		public void setColor(int red, int green, int blue) {
			real.setColor(red, green, blue);
		}

		synchronized boolean saw(String s) {
			for (String t : texts)
				if (t.contains(s))
					return true;
			return false;
		}

		synchronized void clear() {
			texts.clear();
		}
	}

	static final Screen screen = new Screen();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "BJGame"});
		view = BJGame.gameView;
		Field graphics = GameView.class.getDeclaredField("backGraphics");
		graphics.setAccessible(true);
		screen.real = (Graphics) graphics.get(view);
		graphics.set(view, screen);
		await("runTitle");
	}

	static BJGame midlet() {
		return (BJGame) MIDletBridge.getCurrentMIDlet();
	}

	/**
	 * Presses and releases each key on the display's event thread, where the host also paints,
	 * then leaves the game a few frames to act on it.
	 */
	static void press(int... keys) {
		for (final int key : keys) {
			Display.getDisplay(midlet()).callSerially(new Runnable() {
				public void run() {
					view.keyPressed(key);
					view.keyReleased(key);
				}
			});
			sleep(150);
		}
	}

	/** Waits for a text to be shown, clears the record, and answers it with fire. */
	static void read(String text) {
		await(text, () -> screen.saw(text));
		screen.clear();
		press(FIRE);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * True while a thread runs that method of GameView: "showHelp", or "TextMenu.run" for an
	 * inner class.
	 */
	static boolean inside(String method) {
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack) {
				String name = e.getClassName().replace("GameView$", "") + "." + e.getMethodName();
				if (name.equals(method) || name.equals("GameView." + method))
					return true;
			}
		return false;
	}

	static void await(String method) {
		await(method, () -> inside(method));
	}

	static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
		sleep(100);
	}

	/** From the title: a new game, its first scene's text read, on the main screen. */
	static void newGame() {
		press(FIRE);
		read("你被海浪冲上了荒岛的");
		await("runSelectMenu");
	}

	/** From the main screen: the in-game menu's quit, back to the title. */
	static void quit() {
		press(SOFT_LEFT);
		await("runMainMenu");
		press(UP, FIRE);
		await("runTitle");
	}
}
