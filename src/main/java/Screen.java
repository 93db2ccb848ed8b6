/*
 * Runs the game loop and turns key presses into controller calls. run ticks
 * GameController.updateState every GameWorld.frameDelay milliseconds. It repaints synchronously
 * only when a key press set dirty or something set needsRepaint, and clears both flags first.
 * keyPressed branches on GameController.state: in states 0 and 7 the arrows only set heldKeys, and
 * otherwise each state maps the soft, fire and digit keys to its own commands.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: ticks the controller, repaints while something changed and turns keys into
 * controller calls.
 */
public class Screen extends Canvas implements Runnable {
	public static boolean dirty;
	public static boolean needsRepaint;
	static boolean running = true;
	/**
	 * Arrow keys held down, read by GameWorld.updateMap: 1 up, 2 down, 4 left, 8 right.
	 */
	public static int heldKeys;
	/** Set when the held arrow is released; updateMap then clears heldKeys after its move. */
	public static boolean keysUp;

	public Screen() {
		setFullScreenMode(true);
	}

	public void repaintNow() {
		repaint();
		// serviceRepaints blocks until paint has run, so the frame is finished before the loop
		// sleeps.
		serviceRepaints();
	}

	public static void quit() {
		// The loop stops after its current tick.
		running = false;
		GameMidlet.instance.notifyDestroyed();
	}

	public void run() {
		while (running) {
			GameController.updateState();
			if (dirty || needsRepaint) {
				dirty = false;
				needsRepaint = false;
				repaintNow();
			}
			try {
				Thread.sleep(GameWorld.frameDelay);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		// Clears to black so nothing from the previous frame shows where the controller draws
		// nothing.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		GameController.render(g);
	}

	protected void keyReleased(int key) {
		// Set on any key release, arrow or not.
		keysUp = true;
	}

	protected void keyPressed(int key) {
		dirty = true;
		int state = GameController.state;
		if (state == 0 || state == 7) {
			if (key >= -4 && key <= -1) {
				// Key -1 maps to index 0 and bit 1, and key -3 maps to index 2 and bit 4.
				// Returning here keeps arrows away from the state switch below.
				heldKeys = new int[] { 1, 2, 4, 8 }[-1 - key];
				keysUp = false;
				return;
			}
		}
		switch (state) {
		case 6:
		case 4:
			if (key == -1 || key == -2) {
				GameWorld.moveSelection(key == -1 ? -1 : 1);
			} else if (state == 6 && (key == -5 || key == -6)) {
				GameController.dispatchCommand(31);
			} else if (state == 6 && key == -7) {
				GameController.dispatchCommand(32);
			} else if (key == -5) {
				GameController.dispatchCommand(GameWorld.selectedCommand());
				// The menu closes after its command unless that command already moved to another
				// state.
				if (GameController.state == 4) {
					GameController.state = 0;
				}
			} else if (key == -7) {
				GameController.showScreen(2);
			}
			return;
		case 0:
			if (key == -5) {
				GameController.showScreen(2);
			} else if (key == -7) {
				GameController.showMenu(34);
			} else if (key == '1') {
				GameController.cycleNextUnit();
			} else if (key == '3') {
				GameController.cycleSeenEnemy();
			} else if (key == '7') {
				GameController.cycleFireMode();
			} else if (key == '9') {
				GameController.turnToCursor();
			} else if (key == '0') {
				GameController.showStatusView();
			}
			return;
		case 7:
			if (key == -5) {
				GameController.startPlayback(true);
			} else if (key == -7) {
				GameController.resetQueue();
			}
			return;
		case 1:
		case 8:
			if (key == -7) {
				GameController.waiting = true;
			}
			return;
		case 10:
		case 16:
			if (key == -1) {
				PageView.scrollUp();
			} else if (key == -2) {
				PageView.scrollDown();
			} else if (state == 10 && key == -6 && PageView.hintVisible) {
				GameController.dispatchCommand(74);
			} else if (key == -7 || state == 10 && key == -5) {
				PageView.reset();
				GameController.state = state == 10 ? 8 : 6;
			}
			return;
		case 11:
		case 12:
			// Any key at all leaves states 11 and 12 for state 0.
			GameWorld.setGameMode(0);
			GameController.state = 0;
		}
	}
}
