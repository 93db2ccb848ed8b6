/*
 * Walks the squad through the exits from level 4 down to level 0 and checks what carries over. All
 * tests share one game and run in name order.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	@BeforeClass
	public static void start() {
		Game.newGame();
	}

	static GameWorld unit(int index) {
		return GameWorld.getUnit(index);
	}

	/** Puts the squad in the exit row and leaves. */
	static void leave() {
		// The three squad members take columns 10 to 12 of row 1, which the tests treat as the
		// exit. Command 12 leaves, and the wait lets the level change finish before the pages
		// close.
		GameWorld.setPosition(unit(1), 10, 1, 0);
		GameWorld.setPosition(unit(2), 11, 1, 0);
		GameWorld.setPosition(unit(0), 12, 1, 0);
		Game.dispatch(12);
		Game.waitFor(() -> GameController.state != 13);
		Game.closePages();
	}

	@Test
	public void a_oneMemberOutsideTheExitCannotLeave() {
		// Left where the new game put it, the squad is not all in the exit, so command 12 only
		// shows toast g4.
		Game.dispatch(12);
		assertEquals(GameWorld.getText("g4"), Game.toast());
		assertEquals(4, GameController.currentLevel);
	}

	@Test
	public void b_theSquadArrivesOnTheNextLevelAsItLeft() {
		unit(1).health = 50;
		unit(1).actionPoints = 9;
		unit(1).ammo = 3;
		leave();
		assertEquals(3, GameController.currentLevel);
		assertEquals(50, unit(1).health);
		assertEquals(9, unit(1).actionPoints);
		assertEquals(3, unit(1).ammo);
		assertEquals(1, unit(1).x);
		assertEquals(2, unit(1).y);
		assertEquals(4, GameWorld.getUnitCount());
	}

	@Test
	public void c_aLevelWithSavedStateIsRestored() {
		GameWorld.setPosition(unit(3), 10, 10, 0);
		GameWorld.saveProgress();
		// The game is saved on level 3, then level 4 is set, so leaving again enters level 3 and
		// finds unit 3 at 10, 10.
		GameController.currentLevel = 4;
		leave();
		assertEquals(3, GameController.currentLevel);
		assertEquals(10, unit(3).x);
		assertEquals(10, unit(3).y);
	}

	@Test
	public void d_leavingLevel0EndsTheCampaign() {
		for (int level = 2; level >= 0; --level) {
			leave();
			assertEquals(level, GameController.currentLevel);
		}
		// Unit 2 is taken off the map so only units 1 and 0 need to be in the exit.
		unit(2).status = 1;
		unit(2).onMap = false;
		GameWorld.setPosition(unit(1), 10, 1, 0);
		GameWorld.setPosition(unit(0), 12, 1, 0);
		Game.dispatch(12);
		Game.waitFor(() -> GameController.state == 10);
		assertEquals(GameWorld.getText("g93"), Game.pageText());
		assertFalse(GameController.tutorial);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 6);
		assertFalse(GameController.isLevelLoaded());
	}
}
