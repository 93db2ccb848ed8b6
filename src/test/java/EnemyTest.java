/*
 * Checks the enemy phase that command 17 starts. All tests share one game and run in name order,
 * so each test starts from the squad and map the previous one left.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {
	@BeforeClass
	public static void start() {
		Game.newGame();
		ShootTest.shotsHit(true);
	}

	static GameWorld unit(int index) {
		return GameWorld.getUnit(index);
	}

	@Test
	public void a_beforeQuest1TheTurnSimplyGoesOn() {
		Game.dispatch(17);
		assertEquals(0, GameController.state);
		assertFalse(GameWorld.isEnemyTurn());
		assertEquals(12, unit(3).x);
	}

	@Test
	public void b_enemiesShootWhatTheySeeWalkOtherwiseThenTheSquadsTurnBegins() {
		// With quest entry 13 set, command 17 runs an enemy phase. Unit 2 is put in the same row
		// as unit 3, three tiles apart.
		GameController.questTable[13] = 1;
		GameWorld.setPosition(unit(2), 2, 6, 0);
		GameWorld.setPosition(unit(3), 5, 6, 2);
		unit(0).actionPoints = 0;
		GameWorld.selectUnit(2);
		Game.dispatch(17);
		Game.waitFor(() -> GameController.state == 10);
		assertEquals(GameWorld.getText("g83"), Game.pageText());
		Game.closePages();
		assertTrue(unit(1).health < 90);
		assertTrue(unit(3).ammo < 12);
		assertNotEquals(13, unit(4).x);
		assertFalse(GameWorld.isEnemyTurn());
		assertEquals(0, GameWorld.activeUnit);
		// The squad's turn starts by refilling unit 0's action points to its energy.
		assertEquals(unit(0).energy, unit(0).actionPoints);
	}

	@Test
	public void c_theEnemyTurnScreenShowsWhileTheyAreOutOfView() {
		// Both sides are moved far apart and the fog is recomputed, so the enemies stay out of the
		// squad's view during the phase.
		GameWorld.setPosition(unit(3), 12, 3, 2);
		GameWorld.setPosition(unit(2), 2, 9, 0);
		GameWorld.updateFog(true);
		Game.dispatch(17);
		Game.waitFor(() -> GameController.paused);
		GameWorld.centerOn(0);
		Image image = Game.render();
		assertEquals(0, Game.pixel(image, unit(0).x, unit(0).y));
		// The bottom 20 rows of the 128-pixel screen must hold no white.
		assertFalse(Game.inked(image, 0xffffff, 0, 108, 128, 128));
		Game.waitFor(() -> GameController.state == 0);
	}

	@Test
	public void d_whenTheLivesRunOutTheGameEnds() {
		GameController.lives = 1;
		// One enemy phase takes the last life. The next command 17 shows the g92 page, and fire
		// returns to state 6 with no level loaded.
		Game.dispatch(17);
		Game.waitFor(() -> GameController.state == 0);
		assertEquals(0, GameController.lives);
		Game.dispatch(17);
		assertEquals(GameWorld.getText("g92"), Game.pageText());
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 6);
		assertFalse(GameController.isLevelLoaded());
	}

	@Test
	public void e_losingTheSquadInTheEnemyPhaseShowsGameOver() {
		Game.choose(20);
		Game.choose(60);
		Game.closePages();
		GameController.questTable[13] = 1;
		// Units 0 and 1 get status 1 and unit 2 gets one health point, so the test expects unit
		// 3's shots to end the squad.
		unit(0).status = unit(1).status = 1;
		unit(2).health = 1;
		GameWorld.setPosition(unit(2), 2, 6, 0);
		GameWorld.setPosition(unit(3), 5, 6, 2);
		Game.dispatch(17);
		Game.waitFor(() -> GameController.state == 10);
		assertEquals(GameWorld.getText("g90"), Game.pageText());
		assertTrue(Game.inked(Game.render(), 0xcab293, 0, 108, 128, 128));
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 6);
	}
}
