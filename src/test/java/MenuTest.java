/*
 * Drives the running emulated game through startup, language choice, menus, saved options, help
 * pages, the loading bar and exit. All tests share one game and one record store, so
 * NAME_ASCENDING order matters: later tests start from the menu and settings earlier ones left,
 * and z_ sorts last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.Message;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Game.start();
	}

	@Test
	public void a_firstStartShowsSplashThenMainMenuAndSavesLanguage() {
		// Checked before any wait, so state 17 is the state straight after start; the game then
		// reaches state 6 with menu 2 on its own.
		assertEquals(17, GameController.state);
		Game.waitFor(() -> GameController.state == 6);
		assertEquals(2, GameWorld.currentMenu());
		assertTrue(GameController.tutorial);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("sq"));
	}

	@Test
	public void b_firstRunPicksLanguageFromLocaleLaterRunsRestoreIt() {
		// With initGame(true) the language follows microedition.locale: ru-RU gives the Russian
		// label for m20, and de-DE gives the English one.
		System.setProperty("microedition.locale", "ru-RU");
		GameController.initGame(true);
		assertEquals("Новая игра", GameWorld.getText("m20"));
		System.setProperty("microedition.locale", "de-DE");
		GameController.initGame(true);
		assertEquals("New game", GameWorld.getText("m20"));
		// initGame(false) does not keep the field's value: the 1 set here comes back as 0.
		GameWorld.languageIndex = 1;
		GameController.initGame(false);
		assertEquals(0, GameWorld.languageIndex);
		Game.waitFor(() -> GameController.state == 6);
	}

	@Test
	public void c_menusMoveSelectAndGoBack() {
		// Key -2 moves to item 1, two -1 presses from there reach command 41, and -5 on it opens
		// menu 5.
		Game.key(-2);
		assertEquals(1, GameWorld.selectedItem());
		Game.key(-1);
		Game.key(-1);
		assertEquals(41, GameWorld.selectedCommand());
		Game.key(-5);
		assertEquals(5, GameWorld.currentMenu());
		Game.choose(34);
		assertEquals(2, GameWorld.currentMenu());
		Game.choose(20);
		assertEquals(6, GameWorld.currentMenu());
		Game.key(-7);
		assertEquals(2, GameWorld.currentMenu());
		Game.choose(24);
		assertEquals(3, GameWorld.currentMenu());
		Game.key(-7);
		assertEquals(2, GameWorld.currentMenu());
		Game.key(-7);
		assertEquals(2, GameWorld.currentMenu());
	}

	@Test
	public void d_optionsShowTheirValueAndAreSavedOnBack() {
		Game.choose(24);
		Game.choose(26);
		assertEquals(1, GameController.gridToggle);
		assertEquals("Grid: on", ((String[]) Game.field(GameWorld.class, "labels"))[0]);
		Game.choose(27);
		assertEquals("Follow unit: on", ((String[]) Game.field(GameWorld.class, "labels"))[1]);
		Game.choose(28);
		Game.choose(29);
		Game.choose(73);
		assertEquals(2, GameController.difficulty);
		assertEquals(0, GameController.speedIndex);
		assertEquals(90, GameWorld.frameDelay);
		// Leaving with -7 is what saves the options: the fields are then overwritten, and
		// loadProgress must restore 1, 1, 1, 0 and 2.
		Game.key(-7);
		GameController.gridToggle = GameController.followToggle = GameController.panToggle = 0;
		GameController.setSpeedLevel(1);
		GameController.setDifficulty(1);
		GameWorld.loadProgress();
		assertEquals(Arrays.asList(1, 1, 1, 0, 2), Arrays.asList(GameController.gridToggle, GameController.followToggle,
						GameController.panToggle, GameController.speedIndex, GameController.difficulty));
		Game.choose(20);
		Game.choose(57);
		assertEquals(2, GameController.modeIndex);
		assertEquals(140, GameController.maxHp);
		Game.key(-7);
	}

	@Test
	public void e_refusedWriteShowsMessage155() {
		Common emulator = (Common) MIDletBridge.getMicroEmulator();
		RecordStoreManager real = MIDletBridge.getRecordStoreManager();
		// Only openRecordStore throws; every other call is passed to the real manager.
		emulator.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class[] { RecordStoreManager.class }, (proxy, method, args) -> {
							if (method.getName().equals("openRecordStore")) {
								throw new RecordStoreException();
							}
							return method.invoke(real, args);
						}));
		try {
			Game.choose(24);
			Game.key(-7);
		} finally {
			// Restored in finally so later tests can save normally even if the steps above throw.
			emulator.setRecordStoreManager(real);
		}
		assertEquals(GameWorld.getText("g155"), Game.toast());
		assertFalse(GameController.saveFailed);
	}

	@Test
	public void f_helpAndAboutScrollAndReturn() {
		Game.choose(44);
		assertEquals(16, GameController.state);
		assertFalse(Game.inked(Game.render(), 0, 0, 0, 128, 18));
		Game.key(-2);
		assertEquals(1, Game.field(PageView.class, "scrollIndex"));
		Game.key(-7);
		assertEquals(6, GameController.state);
		Game.choose(43);
		assertEquals(16, GameController.state);
		assertTrue(Game.pageText().contains("version 1.0"));
		Game.key(-7);
		assertEquals(6, GameController.state);
	}

	/** Pages of whole pages end on their last line; a one-letter last line draws. */
	@Test
	public void f2_pagesEndOnTheirLastLine() {
		// This runs between e_ and f_, since '2' sorts before '_'. Integer division keeps whole
		// lines: with a line height of 10, line is 11 and the pages hold 101 / 11 = 9 and 97 / 11
		// = 8 lines, so -2 must leave scrollIndex at 0.
		int line = Assets.fonts[1].getLineHeight() + 1;
		GameController.state = 16;
		Game.run(() -> PageView.open(String.join("\n", Collections.nCopies(101 / line, "ab")), -1, false));
		Game.key(-2);
		assertEquals(0, Game.field(PageView.class, "scrollIndex"));
		Game.run(() -> PageView.openTitled(String.join("\n", Collections.nCopies(97 / line, "ab")), "", 1, false));
		Game.key(-2);
		assertEquals(0, Game.field(PageView.class, "scrollIndex"));
		Game.render();
		Game.run(() -> PageView.open("ab\nc", -1, false));
		Game.render();
		Game.key(-7);
	}

	@Test
	public void g_moreGamesRequestsTheLink() {
		Vector<String> seen = new Vector<>();
		// Collects the text of each message the emulator raises; choice 80 must produce one ending
		// in the game's link.
		Message.addListener((level, title, text, error) -> seen.add(text));
		Game.choose(80);
		Game.waitFor(() -> !seen.isEmpty());
		assertTrue(seen.get(0).endsWith("http://wap.vendor.example"));
	}

	@Test
	public void h_loadingScreenDrawsItsProgressBar() {
		Image image = Image.createImage(128, 128);
		Graphics g = image.getGraphics();
		// State 14 holds only for one direct render into this image; setting 6 afterwards puts the
		// game back in its menu state.
		GameController.state = 14;
		GameWorld.showLoadingScreen();
		GameController.showLoadingStep(40);
		GameController.render(g);
		GameController.state = 6;
		int[] pixel = new int[1];
		// At step 40 the bar covers x 30 but not x 70 on row 64; masking with 0xffffff drops the
		// alpha byte.
		image.getRGB(pixel, 0, 1, 30, 64, 1, 1);
		assertEquals(0xcab293, pixel[0] & 0xffffff);
		image.getRGB(pixel, 0, 1, 70, 64, 1, 1);
		assertEquals(0, pixel[0] & 0xffffff);
	}

	@Test
	public void z_exitAsksThenEndsTheMidlet() {
		Game.choose(41);
		Game.choose(35);
		// Ending the MIDlet changes what the bridge reports as current, so the test waits for that
		// before checking Screen.running.
		Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
		assertFalse(Screen.running);
	}
}
