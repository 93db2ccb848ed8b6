import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the MIDlet in the headless emulator, once per test class (each runs in its own JVM). */
final class Game {
	static void start() {
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
						"--propertiesjad", "target/squad.jad", "GameMidlet" })).start();
		waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.canvas != null
						&& GameMidlet.instance.canvas.isShown());
	}

	/** Starts, then a new game on level 4 with its briefing pages closed; ticks run fast. */
	static void newGame() {
		start();
		waitFor(() -> GameController.state == 6);
		GameWorld.frameDelay = 2;
		choose(20);
		choose(60);
		closePages();
	}

	static void closePages() {
		for (waitFor(() -> GameController.state == 10 || GameController.state == 0); GameController.state != 0;) {
			key(-5);
			waitFor(() -> GameController.state == 10 || GameController.state == 0);
		}
	}

	/** Makes a squad member active, puts the cursor on a tile and gives a command. */
	static void order(int unit, int x, int y, int command) {
		GameWorld.selectUnit(unit);
		GameWorld.scrollTo(x, y);
		dispatch(command);
	}

	static void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Runs on the emulator's event thread, as keys and paints do, and waits for it. */
	static void run(Runnable action) {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(GameMidlet.instance).callSerially(() -> {
			action.run();
			done.countDown();
		});
		try {
			done.await();
		} catch (InterruptedException e) {
		}
	}

	static void key(int code) {
		run(() -> {
			GameMidlet.instance.canvas.keyPressed(code);
			GameMidlet.instance.canvas.keyReleased(code);
		});
	}

	static void dispatch(int command) {
		run(() -> GameController.dispatchCommand(command));
	}

	/** An arrow on the map: held for a tick, then released. */
	static void tap(int code) {
		key(code);
		waitFor(() -> Screen.heldKeys == 0);
	}

	static Object field(Class<?> type, String name) {
		try {
			java.lang.reflect.Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static String pageText() {
		return (String) field(PageView.class, "text");
	}

	static String toast() {
		return (String) field(PageView.class, "toastText");
	}

	/** Paints the game into a 128 x 128 image, as the canvas does. */
	static Image render() {
		Image image = Image.createImage(128, 128);
		image.getGraphics().fillRect(0, 0, 128, 128);
		GameController.render(image.getGraphics());
		return image;
	}

	/** The colour at the centre of a tile on the screen. */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x * 16 + 8 - GameWorld.cameraX, y * 16 + 8 - GameWorld.cameraY, 1, 1);
		return rgb[0] & 0xffffff;
	}

	/** Whether a pixel of the colour lies in the rectangle from x0, y0 to x1, y1 (exclusive). */
	static boolean inked(Image image, int colour, int x0, int y0, int x1, int y1) {
		int[] rgb = new int[(x1 - x0) * (y1 - y0)];
		image.getRGB(rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
		for (int pixel : rgb) {
			if ((pixel & 0xffffff) == colour) {
				return true;
			}
		}
		return false;
	}

	/** Selects the item with the given command on the open page, as a player does with the keys. */
	static void choose(int command) {
		for (int i = 0; GameWorld.selectedCommand() != command; ++i) {
			if (i > 20) {
				fail("no item " + command);
			}
			key(-2);
		}
		key(-5);
	}
}
