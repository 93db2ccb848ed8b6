import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet {
	public static GameMidlet instance;
	public Screen canvas;

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new Screen();
			// The first run is the one that finds no record store yet.
			GameController.initGame(RecordStore.listRecordStores() == null);
			new Thread(canvas).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		Screen.running = false;
	}
}
