/*
 * Covers combat in one new game: fire modes, hits and misses with their costs, refusals, a blocked
 * shot, reaction fire and the loss of the squad. Tests run by name on shared state, and shotsHit
 * swaps GameWorld.randomSource so shot outcomes are fixed.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShootTest {
	@BeforeClass
	public static void start() {
		Game.newGame();
		GameWorld.setPosition(unit(3), 5, 3, 2);
		GameWorld.updateFog(true);
	}

	static GameWorld unit(int index) {
		return GameWorld.getUnit(index);
	}

	/** random(n) answers n - 1 (every shot misses) or 0 (every shot hits). */
	static void shotsHit(boolean hit) {
		GameWorld.randomSource = new Random() {
			public int nextInt(int n) {
				return hit ? 0 : n - 1;
			}
		};
	}

	static void shoot(int shooter) {
		// Every shot targets unit 3's column on row 3; state 10 is also accepted because a shot
		// can end on a page.
		Game.order(shooter, unit(3).x, 3, 3);
		Game.waitFor(() -> GameController.state == 0 || GameController.state == 10);
	}

	@Test
	public void a_fireModesCycleWithBurstOnlyWhereTheWeaponCan() {
		GameWorld.selectUnit(0);
		Game.key('7');
		assertEquals(100, unit(0).shotAccuracy);
		Game.key('7');
		Game.key('7');
		assertEquals(100, unit(0).shotCost);
		GameWorld.selectUnit(1);
		Game.key('7');
		assertEquals(75, unit(1).shotCost);
		Game.key('7');
		Game.key('7');
		assertEquals(60, unit(1).shotCost);
	}

	@Test
	public void b_shotsHitAndMissAndPayTheirCost() {
		shotsHit(true);
		shoot(1);
		assertEquals(GameWorld.getText("g77"), Game.pageText());
		Game.closePages();
		int points = unit(1).actionPoints;
		shoot(1);
		assertEquals(60 - 20, unit(3).health);
		assertEquals(29, unit(1).ammo);
		// Integer division makes the cost 16 * 60 / 100 = 960 / 100 = 9 points.
		assertEquals(points - 16 * 60 / 100, unit(1).actionPoints);
		assertEquals(2, unit(3).facing);
		shotsHit(false);
		shoot(1);
		assertEquals(40, unit(3).health);
		// One more '7' press changes the mode; the next hit kills, using 4 rounds (29 to 25) and
		// setting status 1.
		Game.key('7');
		shotsHit(true);
		shoot(1);
		assertEquals(0, unit(3).health);
		assertEquals(25, unit(1).ammo);
		assertEquals(1, unit(3).status);
		assertFalse(unit(3).onMap);
	}

	@Test
	public void c_noWeaponNoAmmoAndABlockedLine() {
		GameWorld.setPosition(unit(3), 5, 3, 2);
		unit(3).status = 0;
		unit(3).health = 60;
		GameWorld.setSeen(true, 3);
		unit(0).weapon = -1;
		shoot(0);
		assertEquals(GameWorld.getText("g7"), Game.toast());
		unit(2).ammo = 0;
		shoot(2);
		assertEquals(GameWorld.getText("g81"), Game.pageText());
		Game.closePages();
		shoot(2);
		assertEquals(GameWorld.getText("g9"), Game.toast());
		GameWorld.setPosition(unit(3), 7, 3, 2);
		// Setting tile 4,3,1 to 1 makes the shot at 7,3 refused with g10 and no damage; the tile
		// is reset right after.
		GameWorld.setTile(4, 3, 1, 1);
		shoot(1);
		assertEquals(GameWorld.getText("g10"), Game.toast());
		assertEquals(60, unit(3).health);
		GameWorld.setTile(4, 3, 1, 0);
		Game.order(1, 6, 6, 3);
		Game.waitFor(() -> GameController.state == 0);
		// 25 - 3 means a shot at 6,6 in the mode left by b_ spends 3 rounds.
		assertEquals(25 - 3, unit(1).ammo);
	}

	@Test
	public void d_aWatcherWithHigherReactionFiresOnceATurn() {
		// With reaction 90, unit 3 fires once as unit 2 walks, marking unit 2 as reacted.
		unit(3).reaction = 90;
		int ammo = unit(3).ammo;
		unit(2).actionPoints = 40;
		Game.order(2, 3, 5, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 0);
		assertTrue(GameWorld.hasReacted(2));
		assertEquals(ammo - 1, unit(3).ammo);
		assertTrue(unit(2).health < 110);
	}

	@Test
	public void e_losingTheWholeSquadEndsTheGame() {
		unit(0).status = unit(1).status = 1;
		unit(2).health = 1;
		// The reacted flag is cleared so unit 3 can fire again; with units 0 and 1 at status 1,
		// this hit on 1 health ends the game with page g90.
		GameWorld.setReacted(false, 2);
		Game.order(2, 3, 7, 1);
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 10);
		assertEquals(GameWorld.getText("g90"), Game.pageText());
		Game.key(-5);
		Game.waitFor(() -> GameController.state == 6);
		assertFalse(GameController.isLevelLoaded());
	}
}
