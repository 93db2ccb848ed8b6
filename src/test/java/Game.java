import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Starts the MIDlet in the headless emulator, once per test class (each runs in its own JVM). */
final class Game {
	static void start() {
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
						"--propertiesjad", "target/squad.jad", "GameMidlet" })).start();
		waitFor(() -> GameMidlet.instance != null && GameMidlet.instance.canvas != null
						&& GameMidlet.instance.canvas.isShown());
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

	static void key(int code) {
		GameMidlet.instance.canvas.keyPressed(code);
		GameMidlet.instance.canvas.keyReleased(code);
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
