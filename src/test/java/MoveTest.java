/*
 * Plays one new game through movement and map interaction: confirming shown paths, refusals,
 * interrupted walks, turning and crouching, doors, terminal rewards and the quest script behind
 * them. Tests share that game and run by name, moving units and resetting action points as later
 * steps need.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest {
	@BeforeClass
	public static void start() {
		Game.newGame();
	}

	static GameWorld unit(int index) {
		return GameWorld.getUnit(index);
	}

	@Test
	public void a_walkAShownPathAndPayForIt() {
		int points = unit(2).actionPoints;
		// The first order only shows the path, yellow at cell 3,6; -7 clears it, and a second
		// order waits in state 7 until -5 starts the walk.
		Game.order(2, 3, 6, 1);
		assertEquals(0xffff00, Game.pixel(Game.render(), 3, 6));
		Game.key(-7);
		assertNotEquals(0xffff00, Game.pixel(Game.render(), 3, 6));
		Game.order(2, 3, 6, 1);
		assertEquals(7, GameController.state);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 0);
		assertEquals(3, unit(2).x);
		assertEquals(6, unit(2).y);
		// The 5 * 2 = 10 is measured from points read before the cancelled path, so showing a path
		// costs nothing.
		assertEquals(points - 5 * 2, unit(2).actionPoints);
	}

	@Test
	public void b_noPathTooFewPointsAndNoneLeft() {
		Game.order(2, 0, 0, 1);
		assertEquals(GameWorld.getText("g6"), Game.toast());
		// With 1 point the first try shows page g78 and a repeat only toast g19; with 0 points
		// toast g3 appears, and the unit never leaves row 6.
		unit(2).actionPoints = 1;
		Game.order(2, 3, 7, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 10);
		assertEquals(GameWorld.getText("g78"), Game.pageText());
		Game.closePages();
		Game.order(2, 3, 7, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 0);
		assertEquals(GameWorld.getText("g19"), Game.toast());
		unit(2).actionPoints = 0;
		Game.order(2, 3, 7, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 0);
		assertEquals(GameWorld.getText("g3"), Game.toast());
		assertEquals(6, unit(2).y);
		unit(2).actionPoints = 40;
	}

	@Test
	public void c_aNewlySeenEnemyOrTheRightSoftKeyStopsTheWalk() {
		// Unit 3 comes into view during the walk toward row 10, which halts the walk short of the
		// target with page g80.
		GameWorld.setPosition(unit(3), 5, 10, 0);
		Game.order(2, 3, 10, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 10);
		assertEquals(GameWorld.getText("g80"), Game.pageText());
		assertTrue(GameWorld.isSeen(3));
		assertTrue(unit(2).y < 10);
		Game.closePages();
		GameWorld.setPosition(unit(3), 12, 3, 2);
		GameWorld.updateFog(true);
		Game.order(2, 6, 2, 1);
		Game.key(-5);
		// Pressing -7 right after -5 interrupts the walk before it reaches column 6.
		Game.key(-7);
		Game.waitFor(() -> GameController.state == 0);
		assertNotEquals(6, unit(2).x);
	}

	@Test
	public void d_turnToTheCursorAndCrouchBeforeWalkingStands() {
		int points = unit(2).actionPoints;
		GameWorld.scrollTo(unit(2).x, 11);
		// Key '9' faces the cursor scrolled to row 11 at no cost; dispatch 10 crouches for 2
		// points with aim height 9, and the next walk stands the unit up.
		Game.key('9');
		Game.waitFor(() -> GameController.state == 0);
		assertEquals(1, unit(2).facing);
		assertEquals(points, unit(2).actionPoints);
		Game.dispatch(10);
		Game.waitFor(() -> GameController.state == 0);
		assertTrue(unit(2).crouched);
		assertEquals(9, GameWorld.getAimHeight(2, false));
		assertEquals(points - 2, unit(2).actionPoints);
		Game.order(2, 6, 5, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 0);
		assertFalse(unit(2).crouched);
	}

	@Test
	public void e_doorsLockedUntilAScriptOpensThem() {
		GameWorld.setPosition(unit(2), 7, 4, 0);
		unit(2).actionPoints = 40;
		Game.order(2, 7, 4, 11);
		assertEquals(GameWorld.getText("g84"), Game.pageText());
		Game.closePages();
		Game.dispatch(11);
		assertEquals(GameWorld.getText("g2"), Game.toast());
		GameWorld.setPosition(unit(2), 6, 5, 0);
		Game.dispatch(11);
		assertEquals(GameWorld.getText("g1"), Game.toast());
		// Unit 0 stepping onto 2,8 runs a script that shows a page and sets flagTable[3];
		// afterwards order 11 from 7,4,2 opens the object at 8,4,2 to state 1 for 4 points.
		GameWorld.setPosition(unit(0), 2, 7, 0);
		Game.order(0, 2, 8, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 10);
		Game.closePages();
		assertEquals(1, GameController.flagTable[3]);
		GameWorld.setPosition(unit(2), 7, 4, 2);
		Game.order(2, 7, 4, 11);
		Game.waitFor(() -> GameController.state == 0);
		assertEquals(1, GameWorld.getObjectState(GameWorld.findObject(8, 4, 2)));
		assertEquals(40 - 4, unit(2).actionPoints);
		unit(2).actionPoints = 0;
		Game.dispatch(11);
		assertEquals(GameWorld.getText("g3"), Game.toast());
		Game.key('1');
		Game.waitFor(() -> GameController.state == 0);
		assertEquals(1, GameWorld.getObjectState(GameWorld.findObject(8, 4, 2)));
		unit(2).actionPoints = 40;
		GameWorld.centerOn(2);
		assertEquals(0x405828, Game.pixel(Game.render(), 10, 4));
	}

	@Test
	public void f_terminalsClaimTheirRewardOnce() {
		GameWorld.setPosition(unit(1), 6, 9, 0);
		// Order 13 gives g5 from 6,9, g8 from 11,10 and g19 with 16 points at 5,8; with 40 points
		// it costs 16 and sets rewards[0], and a repeat gives g17.
		Game.order(1, 0, 0, 13);
		assertEquals(GameWorld.getText("g5"), Game.toast());
		GameWorld.setPosition(unit(1), 11, 10, 0);
		Game.dispatch(13);
		assertEquals(GameWorld.getText("g8"), Game.toast());
		GameWorld.setPosition(unit(1), 5, 8, 0);
		unit(1).actionPoints = 16;
		Game.dispatch(13);
		assertEquals(GameWorld.getText("g19"), Game.toast());
		unit(1).actionPoints = 40;
		Game.dispatch(13);
		Game.closePages();
		assertEquals(24, unit(1).actionPoints);
		assertEquals(1, GameController.rewards[0]);
		Game.dispatch(13);
		assertEquals(GameWorld.getText("g17"), Game.toast());
	}

	@Test
	public void g_questsAndEveryScriptOpcodeTakeEffect() {
		int units = GameWorld.getUnitCount();
		GameWorld.setCamera(0, 0);
		// Colour 0x40ff40 must be absent before the terminals are used and present after, so the
		// quest script is what draws it.
		assertFalse(Game.inked(Game.render(), 0x40ff40, 0, 0, 128, 108));
		// Claiming the three terminals in turn sets quest entry 2 * 7 + 6 = 20 and runs its
		// script, which adds a unit with shot cost 60, moves unit 3 and clears rewards 0 and 3.
		int[][] terminals = { { 3, 2 }, { 11, 10 }, { 13, 2 } };
		for (int[] at : terminals) {
			GameWorld.setPosition(unit(1), at[0], at[1], 0);
			unit(1).actionPoints = 40;
			Game.order(1, 0, 0, 13);
			Game.closePages();
		}
		assertEquals(1, GameController.questTable[2 * 7 + 6]);
		assertEquals(units + 1, GameWorld.getUnitCount());
		assertTrue(GameWorld.getUnit(units).onMap);
		assertEquals(60, GameWorld.getUnit(units).shotCost);
		GameWorld.setCamera(0, 0);
		assertTrue(Game.inked(Game.render(), 0x40ff40, 0, 0, 128, 108));
		assertEquals(12, unit(3).x);
		assertEquals(9, unit(3).y);
		assertEquals(2, GameController.rewardIndex);
		assertEquals(0, GameController.rewards[0] + GameController.rewards[3]);
		GameWorld.setPosition(unit(2), 9, 4, 0);
		Game.order(2, 10, 4, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 10);
		assertEquals(GameWorld.getText("g24"), Game.pageText());
		Game.closePages();
		assertEquals(9, GameController.lives);
		assertTrue(Game.inked(Game.render(), 0xffffff, 80, 4, 128, 14));
		assertEquals(1, GameController.questTable[1 * 7 + 6]);
	}
}
