/*
 * Plays one game through the menus and the map with keys and commands, with tests running in name
 * order on shared state. It starts a new game, then checks coordinate conversion, cursor, camera
 * and fog, and unit cycling. It then covers the action menu and info screens, and finally the
 * in-game menu's quit path and continue.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	@BeforeClass
	public static void start() {
		Game.start();
		Game.waitFor(() -> GameController.state == 6);
	}

	@Test
	public void a_newGameLoadsLevel4WithSquadAndBriefingPages() throws Exception {
		Game.choose(20);
		Game.choose(57);
		// Command 57 on the new-game page moves modeIndex to 2 before command 60 starts the game.
		assertEquals(2, GameController.modeIndex);
		Game.choose(60);
		Game.waitFor(() -> GameController.state == 10);
		assertEquals(4, GameController.currentLevel);
		assertEquals(GameWorld.getText("g20"), Game.pageText());
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 10 && GameWorld.getText("g21").equals(Game.pageText()));
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 0);
		for (int i = 0; i < 3; ++i) {
			assertEquals(1, GameWorld.getUnit(i).x);
			assertEquals(1 + i, GameWorld.getUnit(i).y);
		}
		// Unit 3's health is 60 scaled by 135 percent, which is 81.
		assertEquals(60 * 135 / 100, GameWorld.getUnit(3).health);
		assertEquals(12, GameWorld.getUnit(0).ammo);
	}

	@Test
	public void b_cursorCameraAndFog() {
		int[] point = { 5, 7 };
		GameWorld.mapToScreen(point, 0);
		GameWorld.screenToMap(point, 0);
		assertArrayEquals(new int[] { 5, 7 }, point);
		Image image = Game.render();
		assertEquals(0x405828, Game.pixel(image, 6, 5));
		// Key -4 sets the right-arrow bit, so one tap moves the cursor from column 1 to column 2,
		// whose centre is 2 * 16 + 8 = 40.
		Game.tap(-4);
		GameWorld.getCursor(point);
		assertEquals(2 * 16 + 8, point[0]);
		for (int i = 0; i < 8; ++i) {
			Game.tap(-4);
		}
		assertTrue(GameWorld.cameraX > 0);
		assertFalse(GameWorld.isSeen(3));
		// After nine taps the cursor is at column 10. Unit 3 at column 12 is unseen and tile 10, 5
		// paints black.
		assertEquals(0, Game.pixel(Game.render(), 10, 5));
	}

	@Test
	public void c_selectAndCycleUnits() {
		GameWorld.scrollTo(1, 3);
		// Command 2 with the cursor on unit 2's tile selects it, and key 1 then wraps around to
		// unit 0.
		Game.dispatch(2);
		assertEquals(2, GameWorld.activeUnit);
		Game.key('1');
		assertEquals(0, GameWorld.activeUnit);
		Game.waitFor(() -> GameController.state == 0);
		GameWorld.setSeen(true, 4);
		Game.key('3');
		Game.waitFor(() -> GameController.state == 0);
		int[] point = new int[2];
		GameWorld.getCursor(point);
		assertEquals(GameWorld.getUnit(4).x * 16 + 8, point[0]);
		GameWorld.setSeen(false, 4);
	}

	@Test
	public void d_actionMenuOverviewStatusSheetAndObjectives() {
		Game.key(-5);
		assertEquals(4, GameController.state);
		assertEquals(1, GameWorld.currentMenu());
		Game.key(-7);
		assertEquals(0, GameController.state);
		Game.key(-5);
		Game.choose(14);
		assertEquals(11, GameController.state);
		Game.render();
		Game.key(-5);
		assertEquals(0, GameController.state);
		Game.key('0');
		assertEquals(12, GameController.state);
		// Any key leaves state 12 for the map, and command 16 then opens page mode 3.
		Game.key(-2);
		Game.dispatch(16);
		assertEquals(3, PageView.getMode());
		int boxTop = (Integer) Game.field(PageView.class, "columnY");
		// Checks that a 54 by 5 strip just above columnY holds no black.
		assertFalse(Game.inked(Game.render(), 0, 6, boxTop - 5, 60, boxTop));
		assertEquals(12, GameWorld.getUnit(GameWorld.activeUnit).powerCap);
		Game.key(-7);
		Game.waitFor(() -> GameController.state == 0);
		Game.dispatch(15);
		assertTrue(Game.pageText().startsWith(GameWorld.getText("b0")));
		Game.key(-6);
		Game.waitFor(() -> GameController.state == 0);
		int[] point = new int[2];
		GameWorld.getCursor(point);
		assertArrayEquals(new int[] { 2 * 16 + 8, 9 * 16 + 8 }, point);
		GameController.objectiveLevel = 3;
		Game.dispatch(15);
		// With objectiveLevel 3, the same key shows toast g157 instead of moving the cursor.
		Game.key(-6);
		assertEquals(GameWorld.getText("g157"), Game.toast());
		Game.key(-7);
	}

	@Test
	public void e_inGameMenuResumeAndQuitConfirmation() {
		Game.waitFor(() -> GameController.state == 0);
		Game.key(-7);
		assertEquals(7, GameWorld.currentMenu());
		Game.choose(22);
		assertEquals(0, GameController.state);
		Game.key(-7);
		Game.choose(33);
		assertEquals(4, GameWorld.currentMenu());
		Game.choose(34);
		assertEquals(7, GameWorld.currentMenu());
		Game.choose(33);
		Game.choose(35);
		assertEquals(2, GameWorld.currentMenu());
		assertFalse(GameController.isLevelLoaded());
	}

	@Test
	public void f_continueRestoresTheSavedGame() {
		Game.choose(23);
		Game.waitFor(() -> GameController.state == 0);
		GameWorld.getUnit(1).x = 5;
		GameWorld.getUnit(1).actionPoints = 7;
		// These edits survive the quit, so continue brings them back along with unit 3 at column
		// 12.
		GameController.flagTable[3] = 1;
		Game.key(-7);
		Game.choose(22);
		Game.key(-7);
		Game.choose(33);
		Game.choose(35);
		Game.dispatch(23);
		assertEquals(4, GameController.currentLevel);
		assertEquals(5, GameWorld.getUnit(1).x);
		assertEquals(7, GameWorld.getUnit(1).actionPoints);
		assertEquals(1, GameController.flagTable[3]);
		assertEquals(12, GameWorld.getUnit(3).x);
	}
}
