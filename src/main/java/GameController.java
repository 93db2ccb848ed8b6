/*
 * Runs a turn-based tactical game as a static state machine: the number in state selects what
 * updateState advances on each tick and what render draws. Player and script actions become a flat
 * int queue of opcodes, each followed by its arguments. startPlayback starts at index 0,
 * executeCurrent performs the current command and picks the next state, and state 8 calls
 * advanceQueue to step past it and check for contacts, quests and reaction fire. Level data loaded
 * by loadData lives in shared static byte tables that runScript and the lookup helpers read and
 * change. Every loading path holds state 14 while it works and ends in resetBoard, which sets
 * state 0.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameController {
	/**
	 * Values seen here: 0 map play, 1 waiting for a move or turn animation, 2 shot flying, 3 hit
	 * animation, 4 in-game screen menu, 5 enemy turn, 6 menu, 7 planned path, 8 queue step, 9 hit
	 * resolution, 10 page open, 11 map overview, 12 status view, 13 level transition, 14 loading,
	 * 15 recentre after waiting, 16 about or help, 17 opening splash.
	 */
	public static int	state;
	/**
	 * -1 means no level is loaded; render and isLevelLoaded test for it, and releaseResources sets
	 * it.
	 */
	public static int	currentLevel;
	/**
	 * Filled by GameWorld.collectVisible with unit indices; -1 marks an empty entry, and
	 * tryCounterAttack stops at the first -1.
	 */
	public static int[]	candidates					= new int[30];
	/**
	 * When true, resolveMove reports new contacts as an interruption. startPlayback sets it per
	 * queue and resetQueue returns it to true.
	 */
	public static boolean interruptible					= true;
	public static int	lastEvent;
	public static int	gridToggle;
	/**
	 * Ticks of the splash screen; initGame sets 50 and state 17 counts down to 0 before opening
	 * the main menu.
	 */
	public static int	countdown;
	public static int	followToggle;
	public static int	panToggle;
	public static int	speedIndex;
	public static int	difficulty;
	public static boolean tutorial;
	public static int	rewardIndex;
	/**
	 * Four 0/1 flags set by script opcode 9; once useTerminal sees all four set it clears them and
	 * runs script 65.
	 */
	public static byte[] rewards					  = { 0, 0, 0, 0 };
	/**
	 * -1 means no limit. Otherwise endTurn lowers it by one each turn, and when it is already 0
	 * the page for message 92 opens and the game returns to the menu. renderGame draws it next to
	 * text g16.
	 */
	public static int	lives;
	/**
	 * True only inside enterMode, so render draws the s24 banner while the save runs.
	 */
	private static boolean saving;
	public static int	modeIndex;
	/**
	 * baseHp, maxHp, baseDamage and baseCost are set together by applyDifficulty from modeIndex.
	 */
	public static int	baseHp;
	public static int	maxHp;
	public static int	baseDamage;
	public static int	baseCost;
	public static int	selectedId;
	/**
	 * 6-byte records per zone: byte 0 is the special flag, bytes 1 to 4 a box x1, y1, x2, y2, byte
	 * 5 the entry side. The exit zone of level n is record n + 1.
	 */
	public static byte[] zoneTable;
	/**
	 * 4-byte records level, x, y, open; isFlagSet reads them and script opcode 0 sets the open
	 * byte to 1.
	 */
	public static byte[] flagTable;
	/**
	 * 6-byte records level, x, y, side, status, script; status 1 means available, 2 claimed.
	 */
	public static byte[] rewardTable;
	/**
	 * Script bytes; scriptOffsets[entry] + 1 is the position of an entry's opcode.
	 */
	public static byte[] scriptCode;
	public static short[] scriptOffsets;
	/**
	 * Seven bytes per record, so record i starts at i * 7 and its completed byte is i * 7 + 6.
	 */
	public static byte[] questTable;                // level,startX,startY,endX,endY,rewardScript,completed
	/**
	 * Can be true only during the enemy turn; setPaused forces it false on the player's turn, and
	 * renderPaused then draws the enemy-turn screen.
	 */
	public static boolean paused;
	/**
	 * Up to 60 direction bytes from GameWorld.findPath; renderGame draws the first pathLength of
	 * them.
	 */
	private static byte[] pathBuffer;
	private static int pathLength;
	/**
	 * Holds 100 values. Opcode sizes are fixed by advanceQueue: 1 takes one argument, 2 none, 3
	 * two, 4 twelve, 7 four, 8 three, 9 and 10 two, 13 and 14 none.
	 */
	private static int[] commandQueue;              // each opcode is followed by its arguments
	private static int queueSize;
	private static int queueIndex;
	public static int	lastEnemy;
	/**
	 * True while the next queued command is a move during the player's turn.
	 */
	public static boolean moveRequested;
	/**
	 * Shared scratch for coordinate conversions; getDoorState also overwrites it, so callers read
	 * the result before the next call that uses it.
	 */
	private static int[] scratchPoint			     = new int[2];
	private static int[] scratchResult			   = new int[5];
	public static boolean waiting;
	/**
	 * Checked after each save; when set, message 155 is shown and the flag is cleared.
	 */
	public static boolean saveFailed;
	/**
	 * objectiveX, objectiveY and objectiveLevel are set by script opcode 14; -1 in objectiveX
	 * means there is no objective.
	 */
	public static int	objectiveX;
	public static int	objectiveY;
	public static int	objectiveLevel;

	private GameController() {
	}

	/**
	 * firstRun picks the language from the microedition.locale property, turns the tutorial on and
	 * saves at once; later runs restore the stored language. Menus and images load only after the
	 * texts.
	 */
	public static void initGame(boolean firstRun) {
		state = 17;
		saving = false;
		countdown = 50;
		waiting = false;
		currentLevel = -1;
		pathBuffer = new byte[60];
		pathLength = 0;
		commandQueue = new int[100];
		moveRequested = false;
		GameWorld.initTables();
		GameWorld.loadProgress();
		if (firstRun) {
			GameWorld.selectLanguage(System.getProperty("microedition.locale"));
			tutorial = true;
			GameWorld.saveProgress();
		} else {
			GameWorld.restoreLanguage();
		}
		GameWorld.loadTexts();
		GameWorld.initMenus();
		GameWorld.loadImages();
	}

	public static void showMainMenu() {
		Screen.dirty = true;
		state = 6;
		GameWorld.openMenu(1, true);
	}

	/**
	 * Maps menu and key command ids to actions. The cycling options wrap: 28 steps difficulty 0,
	 * 1, 2, 0 and 57 steps modeIndex the same way, while 29 steps speed downward, 2, 1, 0, 2. Case
	 * 31 stores the chosen item and dispatches again with the item's own command.
	 */
	public static void dispatchCommand(int command) {
		switch (command) {
		case 1:
			moveToCursor();
			return;
		case 2:
			selectUnitAt();
			return;
		case 3:
			performAttack();
			return;
		case 10:
			enqueueCrouch();
			return;
		case 11:
			useDoor();
			return;
		case 12:
			leaveLevel();
			return;
		case 13:
			useTerminal();
			return;
		case 15:
			showObjectives();
			return;
		case 16:
			showUnitInfo();
			return;
		case 23:
			if (GameWorld.currentMenu() == 7) {
				loadSavedGame(0);
			}
			if (GameWorld.currentMenu() == 2) {
				loadSavedGame(0);
			}
			return;
		case 41:
			GameWorld.showSubmenu(2, 41);
			return;
		case 24:
			selectedId = GameWorld.selectedItem();
			GameWorld.showSubmenu(2, 24);
			return;
		case 31:
			selectedId = GameWorld.selectedItem();
			dispatchCommand(GameWorld.selectedCommand());
			return;
		case 20:
			applyDifficulty(modeIndex);
			GameWorld.showSubmenu(2, 20);
			return;
		case 60:
			startNewGame();
			return;
		case 26:
			// Each toggle flips between 0 and 1 and redraws the menu so the new value shows.
			gridToggle = (gridToggle == 0) ? 1 : 0;
			GameWorld.refreshMenu();
			return;
		case 27:
			followToggle = (followToggle == 0) ? 1 : 0;
			GameWorld.refreshMenu();
			return;
		case 28:
			++difficulty;
			if (difficulty > 2) {
				difficulty = 0;
			}
			GameWorld.setDifficultyLevel(difficulty);
			GameWorld.refreshMenu();
			return;
		case 57:
			++modeIndex;
			if (modeIndex > 2) {
				modeIndex = 0;
			}
			applyDifficulty(modeIndex);
			GameWorld.refreshMenu();
			return;
		case 29:
			--speedIndex;
			if (speedIndex < 0) {
				speedIndex = 2;
			}
			GameWorld.setSpeed(speedIndex);
			GameWorld.refreshMenu();
			return;
		case 34:
			if (GameWorld.currentMenu() == 4) {
				GameWorld.showSubmenu(2, 34);
			}
			if (GameWorld.currentMenu() == 5) {
				GameWorld.showSubmenu(2, 32);
			}
			return;
		case 35:
			if (GameWorld.currentMenu() == 4) {
				resetToMenu();
			}
			if (GameWorld.currentMenu() == 5) {
				exitGame();
			}
			return;
		// The cases fall through on purpose. Menu 3 saves, then falls into 7, which sets page 32,
		// then into 2 and 6, which keep 32. Menus 2 and 6 reach the last block with page -1 and
		// get 21. Any other menu does nothing.
		case 32:
			int page = -1;
			switch (GameWorld.currentMenu()) {
			case 3:
				GameWorld.saveProgress();
				if (saveFailed) {
					showMessage(155);
					saveFailed = false;
				}
			case 7:
				page = 32;
			case 2:
			case 6:
				if (page == -1) {
					page = 21;
				}
				GameWorld.showSubmenu(2, page);
				return;
			}
			return;
		case 33:
			GameWorld.showSubmenu(2, 33);
			return;
		case 22:
			// enterMode saves before the map state is set.
			enterMode(0);
			state = 0;
			return;
		case 43:
			showAbout();
			return;
		case 44:
			showHelp();
			return;
		case 14:
			state = 11;
			GameWorld.openMapOverview();
			return;
		case 17:
			endTurn();
			return;
		case 73:
			panToggle = (panToggle == 0) ? 1 : 0;
			GameWorld.refreshMenu();
			return;
		case 74:
			showObjectivePlace();
			return;
		case 80:
			// The address comes from the WAP-LINK application property, with a built-in fallback
			// when it is absent. If the request throws, the menu state 6 is set again.
			String link;
			if ((link = GameMidlet.instance.getAppProperty("WAP-LINK")) == null) {
				link = "http://wap.vendor.example";
			}
			if (!openUrl(link)) {
				state = 6;
				return;
			}
			return;
		default:
			return;
		}
	}

	/**
	 * In MIDP, platformRequest returns true when the MIDlet must exit before the request can be
	 * served, so the game exits in that case. The result is true unless the request throws.
	 */
	public static boolean openUrl(String url) {
		try {
			if (GameMidlet.instance.platformRequest(url)) {
				exitGame();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Appends "ru" when the current language is ru and "com" for every other language.
	 */
	public static String buildLocalizedUrl(String base) {
		return GameWorld.languages[GameWorld.languageIndex].equals("ru") ? base + "ru" : base + "com";
	}

	/**
	 * Called each tick. Animation states wait for GameWorld.updateAnimation: in state 1 any
	 * positive result goes to state 8. In state 2, 1 goes to 8 and 2 to the hit state 3. In state
	 * 3, 3 starts resolution in state 9 and 1 goes to 8.
	 */
	public static void updateState() {
		switch (state) {
		case 1:
			if (GameWorld.updateAnimation() > 0) {
				state = 8;
				return;
			}
			return;
		case 2:
			switch (GameWorld.updateAnimation()) {
			case 1:
				state = 8;
				return;
			case 2:
				state = 3;
				return;
			default:
				return;
			}
		case 5:
			if (GameWorld.runEnemyTurn()) {
				startPlayerTurn();
				return;
			}
			return;
		case 8:
			// A pending wait turns into state 15, which recentres on the active unit and clears
			// the queue on the next tick.
			if (waiting) {
				waiting = false;
				state = 15;
				return;
			}
			// advanceQueue steps past the finished command. If another one remains it starts now;
			// otherwise resetQueue hands control back to map play or the enemy turn.
			if (advanceQueue()) {
				executeCurrent();
				return;
			}
			resetQueue();
			return;
		case 9:
			if (GameWorld.updateAnimation() > 0) {
				// On game over the queue is rebuilt as page 90 followed by command 14. Target -3
				// opens the page whatever the tutorial setting, and command 14 returns to the menu
				// when the queue reaches it.
				if (GameWorld.isGameOver()) {
					resetQueue();
					GameWorld.finishEnemyPhase();
					setPaused(false);
					enqueuePage(90, -3);
					pushCommand(14);
					executeCurrent();
					return;
				}
				state = 8;
				return;
			}
			return;
		case 0:
		case 7:
			GameWorld.updateMap();
			return;
		case 3:
			switch (GameWorld.updateAnimation()) {
			case 3:
				beginHitResolution();
				return;
			case 1:
				state = 8;
				return;
			}
			return;
		case 17:
			--countdown;
			if (countdown == 0) {
				showMainMenu();
			}
			return;
		case 13:
			GameWorld.tickTransition();
			if (GameWorld.isTransitionDone()) {
				GameMidlet.instance.canvas.repaintNow();
				// Next level 0 ends the campaign. The page is 93 if any of the first three units
				// is off the map with a non-zero status, otherwise 91. The tutorial is switched
				// off before the final save.
				if (GameWorld.getNextLevel() == 0) {
					boolean anyLost = false;
					for (int i = 0; i < 3; ++i) {
						if (GameWorld.getUnit(i) != null && !GameWorld.getUnit(i).onMap && GameWorld.getUnit(i).status != 0) {
							anyLost = true;
						}
					}
					enqueuePage(anyLost ? 93 : 91, -4);
					tutorial = false;
					GameWorld.saveProgress();
					if (saveFailed) {
						showMessage(155);
						saveFailed = false;
					}
					pushCommand(14);
					executeCurrent();
					return;
				}
				// Next level n loads level n - 1, after saving progress.
				GameWorld.saveProgress();
				loadLevel(GameWorld.getNextLevel() - 1);
				return;
			}
			return;
		case 15:
			GameWorld.centerOn(GameWorld.activeUnit);
			resetQueue();
			return;
		default:
			return;
		}
	}

	/**
	 * Appends one value; once 100 values are queued, any further value is dropped without notice.
	 */
	private static void pushCommand(int value) {
		if (queueSize >= 100) {
			return;
		}
		commandQueue[queueSize] = value;
		++queueSize;
	}

	/**
	 * Behaves exactly like pushCommand; used for the values that follow an opcode.
	 */
	private static void pushArg(int value) {
		if (queueSize >= 100) {
			return;
		}
		commandQueue[queueSize] = value;
		++queueSize;
	}

	/**
	 * Called in state 8 after the command at queueIndex has finished. Runs that command's
	 * follow-up checks, moves queueIndex past it and its arguments, and returns true when another
	 * command is waiting. False stops playback, and updateState then resets the queue.
	 */
	private static boolean advanceQueue() {
		if (queueSize == 0 && queueIndex >= queueSize) {
			return false;
		}
		Screen.dirty = true;
		switch (commandQueue[queueIndex]) {
		case 1:
		case 3:
			// After a move, on the player's turn the camera follows the unit and a quest region
			// under it runs its reward script; on the enemy turn the view is refreshed instead.
			// Both sides then try reaction fire.
			if (commandQueue[queueIndex] == 1) {
				if (!GameWorld.isEnemyTurn()) {
					scratchPoint[0] = GameWorld.getUnit(GameWorld.activeUnit).x;
					scratchPoint[1] = GameWorld.getUnit(GameWorld.activeUnit).y;
					GameWorld.mapToScreen(scratchPoint, 0);
					GameWorld.setCamera(scratchPoint[0], scratchPoint[1]);
					int quest;
					if ((quest = findQuestIndex(GameWorld.getUnit(GameWorld.activeUnit).x, GameWorld.getUnit(GameWorld.activeUnit).y, currentLevel)) > 
							-1) {
						resolveMove();
						GameWorld.centerOn(GameWorld.activeUnit);
						markQuestDone(quest);
						runScript(getQuestReward(quest));
						return true;
					}
				} else {
					refreshSelection();
				}
				// tryCounterAttack replaces the queue with its own scroll, shot and scroll,
				// starting at index 0, so returning true makes updateState start that sequence.
				if (tryCounterAttack()) {
					resolveMove();
					return true;
				}
			}
			// a newly spotted enemy stops the queued moves
			if (resolveMove()) {
				GameWorld.centerOn(GameWorld.activeUnit);
				// During the tutorial the first contact opens page g80 once, using quest slot 13;
				// otherwise message 11 is shown.
				if (!isQuestDone(13) & tutorial) {
					markQuestDone(13);
					PageView.open(GameWorld.getText("g80"), -1, false);
					state = 10;
				} else {
					showMessage(11);
				}
				return false;
			}
			// A move is one value plus one argument, 2 in all; a turn is one value plus two
			// arguments, 3 in all.
			queueIndex += (commandQueue[queueIndex] == 1) ? 2 : 3;
			break;
		case 2:
			if (GameWorld.isEnemyTurn()) {
				refreshSelection();
			}
			if (resolveMove()) {
				showMessage(11);
				return false;
			}
			queueIndex += 1;
			break;
		case 4:
			refreshSelection();
			// Opcode 4 plus its twelve arguments from enqueueCombat.
			queueIndex += 13;
			break;
		case 7:
			scratchPoint[0] = commandQueue[queueIndex + 1];
			scratchPoint[1] = commandQueue[queueIndex + 2];
			GameWorld.mapToScreen(scratchPoint, 0);
			GameWorld.setCamera(scratchPoint[0], scratchPoint[1]);
			queueIndex += 5;
			break;
		case 8:
			queueIndex += 4;
			break;
		case 9:
		case 10:
			queueIndex += 3;
			break;
		case 13:
		case 14:
			queueIndex += 1;
			break;
		}
		// Recomputed from the command now at queueIndex, so it follows the queue as it plays.
		moveRequested = commandQueue[queueIndex] == 1 & !GameWorld.isEnemyTurn();
		if (queueIndex >= queueSize) {
			return false;
		}
		return true;
	}

	/**
	 * An empty queue only resets. stopOnContact chooses whether new contacts stop playback, and
	 * the drawn path is cleared because the queue now carries the route.
	 */
	public static void startPlayback(boolean stopOnContact) {
		if (queueSize <= 0) {
			resetQueue();
			return;
		}
		interruptible = stopOnContact;
		queueIndex = 0;
		pathLength = 0;
		executeCurrent();
	}

	/**
	 * Starts the command at queueIndex and picks the state that waits for it: 1 for moves, turns
	 * and pans that animate, 8 for instant commands so the next tick advances, 10 for pages and 2
	 * for shots. Commands that cost action points are charged first, and a failed charge clears
	 * the queue.
	 */
	private static void executeCurrent() {
		Screen.dirty = true;
		if (queueSize == 0) {
			state = 8;
			return;
		}
		int nextState;
		switch (commandQueue[queueIndex]) {
		case 14:
			resetToMenu();
			return;
		case 1:
			if (chargeCost(GameWorld.activeUnit, commandQueue[queueIndex])) {
				GameWorld.moveUnit(GameWorld.activeUnit, commandQueue[queueIndex + 1]);
				if (!GameWorld.isEnemyTurn()) {
					moveRequested = true;
				}
				nextState = 1;
			} else {
				GameWorld.centerOn(GameWorld.activeUnit);
				resetQueue();
				return;
			}
			break;
		case 3:
			if (chargeCost(GameWorld.activeUnit, commandQueue[queueIndex])) {
				GameWorld.rotateUnit(GameWorld.activeUnit, commandQueue[queueIndex + 1],
								commandQueue[queueIndex + 2]);
				if (!GameWorld.isEnemyTurn()) {
					moveRequested = true;
				}
				nextState = 1;
			} else {
				resetQueue();
				return;
			}
			break;
		case 2:
			if (chargeCost(GameWorld.activeUnit, commandQueue[queueIndex])) {
				GameWorld.toggleCrouch(GameWorld.activeUnit);
				nextState = 1;
			} else {
				resetQueue();
				return;
			}
			break;
		case 4:
			// Argument 11 is the first-shot flag; only the first shot of an attack is charged, so
			// extra burst shots cost nothing. Arguments 1 and 2 are the target tile, 3 to 5 the
			// aimed point and height, 6 to 8 the shooter's position and height, 9 the frame, 10
			// the speed and 12 the shooting unit. traceLine fills scratchResult with the five
			// values launchProjectile needs.
			if (commandQueue[queueIndex + 11] == 1) {
				if (chargeCost(commandQueue[queueIndex + 12], commandQueue[queueIndex])) {
					GameWorld.prepareShot(commandQueue[queueIndex + 12]);
					GameWorld.traceLine(commandQueue[queueIndex + 6], commandQueue[queueIndex + 7],
									commandQueue[queueIndex + 8], commandQueue[queueIndex + 3],
									commandQueue[queueIndex + 4], commandQueue[queueIndex + 5],
									false, scratchResult);
					GameWorld.launchProjectile(commandQueue[queueIndex + 1], commandQueue[queueIndex + 2],
									scratchResult[0], scratchResult[1], scratchResult[2],
									commandQueue[queueIndex + 6], commandQueue[queueIndex + 7],
									commandQueue[queueIndex + 8], commandQueue[queueIndex + 9],
									commandQueue[queueIndex + 10], scratchResult[3],
									scratchResult[4], commandQueue[queueIndex + 12]);
					// Shots set state 2 and return here, so the state assignment at the end of the
					// method does not run.
					state = 2;
					setPaused(false);
					return;
				} else {
					resetQueue();
					return;
				}
			} else {
				GameWorld.prepareShot(commandQueue[queueIndex + 12]);
				GameWorld.traceLine(commandQueue[queueIndex + 6], commandQueue[queueIndex + 7],
								commandQueue[queueIndex + 8], commandQueue[queueIndex + 3],
								commandQueue[queueIndex + 4], commandQueue[queueIndex + 5], false,
								scratchResult);
				GameWorld.launchProjectile(commandQueue[queueIndex + 1], commandQueue[queueIndex + 2],
								scratchResult[0], scratchResult[1], scratchResult[2],
								commandQueue[queueIndex + 6], commandQueue[queueIndex + 7],
								commandQueue[queueIndex + 8], commandQueue[queueIndex + 9],
								commandQueue[queueIndex + 10], scratchResult[3],
								scratchResult[4], commandQueue[queueIndex + 12]);
				state = 2;
				setPaused(false);
				return;
			}
		case 9:
			// A scroll takes effect at once, so state 8 lets the next tick move on.
			GameWorld.scrollTo(commandQueue[queueIndex + 1], commandQueue[queueIndex + 2]);
			scratchPoint[0] = commandQueue[queueIndex + 1];
			scratchPoint[1] = commandQueue[queueIndex + 2];
			GameWorld.mapToScreen(scratchPoint, 0);
			GameWorld.setCamera(scratchPoint[0], scratchPoint[1]);
			nextState = 8;
			break;
		case 8:
			if (chargeCost(GameWorld.activeUnit, commandQueue[queueIndex])) {
				operateDoor(commandQueue[queueIndex + 1], commandQueue[queueIndex + 2],
								commandQueue[queueIndex + 3]);
				nextState = 8;
			} else {
				resetQueue();
				return;
			}
			break;
		case 13:
			GameWorld.centerOn(GameWorld.activeUnit);
			nextState = 8;
			break;
		case 7:
			GameWorld.panCamera(commandQueue[queueIndex + 1], commandQueue[queueIndex + 2],
							commandQueue[queueIndex + 3], commandQueue[queueIndex + 4]);
			nextState = 1;
			break;
		case 10:
			// With target -1 the page is shown only while the tutorial is on. Other targets, such as
			// -3 or -4, always open it. The text key is "g" plus the message id, so 91 reads
			// "g91".
			if (!tutorial & commandQueue[queueIndex + 2] == -1) {
				nextState = 8;
			} else {
				PageView.open(GameWorld.getText("g" + commandQueue[queueIndex + 1]), commandQueue[queueIndex + 2], false);
				nextState = 10;
			}
			break;
		default:
			// Any other opcode leaves the state unchanged.
			return;
		}
		state = nextState;
	}

	/**
	 * Clears the queue and restores defaults. State 14 is kept so loading is not cut short.
	 * Otherwise the enemy turn goes back to state 5, and the player's turn goes to state 0 only
	 * when PageView.getMode() is 0.
	 */
	public static void resetQueue() {
		waiting = false;
		moveRequested = false;
		queueSize = 0;
		queueIndex = 0;
		interruptible = true;
		if (state != 14) {
			if (GameWorld.isEnemyTurn()) {
				state = 5;
			} else if (PageView.getMode() == 0) {
				state = 0;
				GameWorld.refreshView();
			}
		}
		Screen.dirty = true;
	}

	/**
	 * Costs per command id: move 2, crouch 2, turn 0, door 4, and attack the weapon cost scaled by
	 * the fire mode's shotCost percent. For example weapon cost 20 at shotCost 60 gives 20 * 60 /
	 * 100 = 12. Ids not listed cost 0. Points are taken only when enough remain, and nothing is
	 * taken on failure.
	 */
	public static boolean chargeCost(int unitIndex, int command) {
		int cost = 0;
		switch (command) {
		case 4:
			GameWorld shooter;
			cost = GameWorld.getWeaponCost((shooter = GameWorld.getUnit(unitIndex)).weapon) * shooter.shotCost / 100;
			break;
		case 1:
			cost = 2;
			break;
		case 2:
			cost = 2;
			break;
		case 3:
			cost = 0;
			break;
		case 19:
			cost = 4;
			break;
		case 12:
			cost = 1;
			break;
		case 15:
			cost = 3;
			break;
		case 16:
			cost = 10;
			break;
		case 17:
			cost = 10;
			break;
		case 18:
			cost = 6;
			break;
		case 8:
			cost = 4;
			break;
		case 11:
			cost = 4;
		}
		GameWorld unit;
		if ((unit = GameWorld.getUnit(unitIndex)).actionPoints >= cost) {
			unit.actionPoints -= cost;
			return true;
		}
		// On the first failure while the tutorial is on, a one-time page (quest slot 15) replaces
		// the short message. Quest slots 13 to 18 serve as one-time flags of this kind throughout.
		if (!isQuestDone(15) & tutorial) {
			markQuestDone(15);
			PageView.open(GameWorld.getText("g78"), -1, false);
			state = 10;
		} else {
			// Message 3 when the unit has no points left, 19 when it has some but too few.
			showMessage((unit.actionPoints == 0) ? 3 : 19);
		}
		return false;
	}

	/**
	 * Cursor screen coordinates are turned into a map tile, and a click on the unit's own tile
	 * does nothing. A camera move is queued first when follow is on or the unit is off screen. If
	 * no path exists, the queue, including that camera move, is cleared and message 6 shown.
	 */
	private static void moveToCursor() {
		GameWorld unit = GameWorld.getUnit(GameWorld.activeUnit);
		GameWorld.getCursor(scratchPoint);
		GameWorld.screenToMap(scratchPoint, 0);
		if (unit.x == scratchPoint[0] & unit.y == scratchPoint[1]) {
			return;
		}
		if (followToggle == 1 | !GameWorld.isOnScreen(unit.x, unit.y)) {
			if (panToggle == 1) {
				enqueuePan(unit.x, unit.y);
			} else {
				enqueueScroll(unit.x, unit.y);
			}
		}
		if (planPath(unit.x, unit.y, scratchPoint[0], scratchPoint[1])) {
			state = 7;
		} else {
			showMessage(6);
			resetQueue();
		}
	}

	/**
	 * Plays only when at least one turn step is needed, and a new contact stops the turns.
	 */
	public static void turnToCursor() {
		GameWorld.getCursor(scratchPoint);
		GameWorld.screenToMap(scratchPoint, 0);
		if (enqueueTurns(GameWorld.directionTo(GameWorld.getUnit(GameWorld.activeUnit).x, GameWorld.getUnit(GameWorld.activeUnit).y,
						scratchPoint[0], scratchPoint[1]), 1)) {
			startPlayback(true);
		}
	}

	public static void enqueueCrouch() {
		pushCommand(2);
		startPlayback(false);
	}

	/**
	 * The first attack under the tutorial only opens page g77, using slot 16, and fires nothing.
	 * An aimed enemy must be an enemy unit that is seen; otherwise the shot goes to the cursor
	 * tile.
	 */
	private static void performAttack() {
		int targetHeight = 0;
		GameWorld shooter = GameWorld.getUnit(GameWorld.activeUnit);
		if (!isQuestDone(16) & tutorial) {
			markQuestDone(16);
			PageView.open(GameWorld.getText("g77"), -1, false);
			state = 10;
			return;
		}
		if (GameWorld.getUnit(GameWorld.activeUnit).weapon == -1) {
			showMessage(7);
			return;
		}
		if (GameWorld.getAmmo(GameWorld.activeUnit) == 0) {
			if (!isQuestDone(14) & tutorial) {
				markQuestDone(14);
				PageView.open(GameWorld.getText("g81"), -1, false);
				state = 10;
				return;
			}
			showMessage(9);
			return;
		}
		int shooterX = shooter.x;
		int shooterY = shooter.y;
		// The aim point is two thirds of the aim height above the unit's height; for example
		// height 0 and aim height 30 give 2 * 30 / 3 = 20.
		int shooterHeight = shooter.height + 2 * GameWorld.getAimHeight(GameWorld.activeUnit, false) / 3;
		GameWorld.getCursor(scratchPoint);
		int target;
		int targetY;
		int targetX;
		int chance;
		boolean clearShot;
		if ((target = GameWorld.unitAt(scratchPoint[0], scratchPoint[1])) >= 0 && !GameWorld.isPlayerUnit(target) && GameWorld.isSeen(target)) {
			targetX = GameWorld.getUnit(target).x;
			targetY = GameWorld.getUnit(target).y;
			targetHeight = 2 * GameWorld.getAimHeight(target, false) / 3 + GameWorld.getUnit(target).height;
			clearShot = GameWorld.traceLine(shooterX, shooterY, shooterHeight, targetX, targetY, targetHeight, false, null);
			// Crouching adds 15 to the fire mode's accuracy, so 50 becomes 65, and weapon accuracy
			// 80 then passes 80 * 65 / 100 = 52 to hitChance.
			int accuracy = shooter.crouched ? shooter.shotAccuracy + 15 : shooter.shotAccuracy;
			chance = GameWorld.hitChance(
							GameWorld.distanceBetween(GameWorld.activeUnit, target), shooter.skill,
							GameWorld.getWeaponAccuracy(shooter.weapon) * accuracy / 100);
		} else {
			// A shot at ground has no line check and a chance of 20 plus GameWorld.random(80).
			GameWorld.screenToMap(scratchPoint, 0);
			targetX = scratchPoint[0];
			targetY = scratchPoint[1];
			clearShot = true;
			chance = GameWorld.random(80) + 20;
		}
		// The turn commands are queued before the shot whether or not the line is clear.
		enqueueTurns(GameWorld.directionTo(shooterX, shooterY, targetX, targetY), 1);
		if (clearShot) {
			int frame = GameWorld.getShotFrame(shooter.weapon);
			int speed = GameWorld.getShotSpeed(shooter.weapon);
			GameWorld.faceTarget(target, shooterX, shooterY);
			if (!GameWorld.isOnScreen(shooter.x, shooter.y)) {
				enqueueScroll(shooter.x, shooter.y);
			}
			enqueueCombat(targetX, targetY, targetHeight, shooterX, shooterY, shooterHeight, frame, speed, chance, true, GameWorld.activeUnit);
			// burst mode fires up to two extra shots while ammo lasts
			if (shooter.shotAccuracy == 30) {
				int ammoLeft = GameWorld.getAmmo(GameWorld.activeUnit) - 1;
				// ammoLeft leaves out the round used by the first shot. With 2 rounds one extra
				// shot is queued; with 3 or more, two are queued.
				for (int shots = 2; shots > 0 && ammoLeft > 0; --ammoLeft) {
					if (!GameWorld.isOnScreen(shooter.x, shooter.y)) {
						enqueueScroll(shooter.x, shooter.y);
					}
					enqueueCombat(targetX, targetY, targetHeight, shooterX, shooterY, shooterHeight, frame, speed, chance, false, GameWorld.activeUnit);
					--shots;
				}
			}
			startPlayback(false);
		} else {
			// A blocked line drops the queued turns as well, returns the cursor to mode 0 and
			// shows message 10.
			resetQueue();
			GameWorld.setCursorMode(0);
			showMessage(10);
		}
	}

	/**
	 * Cycles the fire mode as accuracy and cost pairs: 100/100 goes to 50/60, 50/60 goes to 30/75
	 * if the weapon can fire bursts and otherwise to 100/100, and 30/75 goes back to 100/100.
	 * Accuracy 30 is what performAttack reads as burst mode.
	 */
	public static void cycleFireMode() {
		if (GameWorld.getUnit(GameWorld.activeUnit).weapon == -1) {
			return;
		}
		
		int mode;
		int accuracy;
		int cost;
		if ((mode = GameWorld.getUnit(GameWorld.activeUnit).shotAccuracy) != 30) {
			if (mode == 100) {
				accuracy = 50;
				cost = 60;
			} else if (GameWorld.canBurstFire(GameWorld.getUnit(GameWorld.activeUnit).weapon)) {
				accuracy = 30;
				cost = 75;
			} else {
				accuracy = 100;
				cost = 100;
			}
		} else {
			accuracy = 100;
			cost = 100;
		}
		GameWorld.getUnit(GameWorld.activeUnit).shotAccuracy = accuracy;
		GameWorld.getUnit(GameWorld.activeUnit).shotCost = cost;
		GameWorld.refreshView();
	}

	/**
	 * When several sides hold a terminal, the last of the four that matches is used. Using one
	 * needs more than 16 points and spends 16. Messages: 5 for no terminal, 19 for too few points,
	 * 17 for already claimed, 8 for not yet available.
	 */
	private static void useTerminal() {
		GameWorld unit = GameWorld.getUnit(GameWorld.activeUnit);
		int side = -1;
		for (int i = 0; i < 4; ++i) {
			if (findTerminal(unit.x, unit.y, currentLevel, i) >= 0) {
				side = i;
			}
		}
		if (side != -1) {
			if (unit.actionPoints > 16) {
				int index = findTerminal(unit.x, unit.y, currentLevel, side);
				int message;
				if (!isRewardClaimed(index)) {
					if (isRewardAvailable(index)) {
						unit.actionPoints -= 16;
						markRewardClaimed(index);
						runScript(getZoneReward(index));
						// rewards holds only 0 or 1, so a sum of 4 means all four are set; they
						// are cleared before script 65 runs.
						if ((rewards[0] + rewards[1] + rewards[2] + rewards[3]) >= 4) {
							for (int i = 0; i < 4; ++i) {
								rewards[i] = 0;
							}
							runScript(65);
							return;
						}
						return;
					}
					message = 8;
				} else {
					message = 17;
				}
				showMessage(message);
			} else {
				showMessage(19);
			}
		} else {
			showMessage(5);
		}
	}

	/**
	 * Moves point to the tile that holds the door edge on the given side and returns the object
	 * type. Side 0 is x + 1 and side 1 is y + 1, while sides 2 and 3 keep the tile; sides 0 and 2
	 * give type 6, sides 1 and 3 type 5. Any other side is treated as 3.
	 */
	public static int getDoorEdge(int[] point, int side) {
		int x = point[0];
		int y = point[1];
		switch (side) {
		case 0:
			point[0] = x + 1;
			point[1] = y;
			return 6;
		case 1:
			point[0] = x;
			point[1] = y + 1;
			return 5;
		case 2:
			point[0] = x;
			point[1] = y;
			return 6;
		case 3:
		default:
			point[0] = x;
			point[1] = y;
			return 5;
		}
	}

	/**
	 * Returns -1 when no object of the expected type sits on that edge, 0 when its object state is
	 * above 0, and 1 otherwise. Type 5 looks up orientation 1 and type 6 orientation 2.
	 */
	public static int getDoorState(int x, int y, int side) {
		int result = -1;
		scratchPoint[0] = x;
		scratchPoint[1] = y;
		int type = getDoorEdge(scratchPoint, side);
		int orientation = -1;
		int object;
		if (type == 5) {
			orientation = 1;
		} else if (type == 6) {
			orientation = 2;
		}
		if (type != -1
				&& (object = GameWorld.findObject(scratchPoint[0], scratchPoint[1], orientation)) >= 0
				&& GameWorld.getObjectType(object) == type) {
			result = GameWorld.getObjectState(object) > 0 ? 0 : 1;
		}
		return result;
	}

	/**
	 * The last side of the four with a door is used. The edge tile is computed again because
	 * getDoorState left scratchPoint at the last side tried. isFlagSet is true when no record
	 * covers that tile, so only a record with open byte 0 blocks the door.
	 */
	private static void useDoor() {
		GameWorld unit = GameWorld.getUnit(GameWorld.activeUnit);
		int direction = -1;
		for (int i = 0; i < 4; ++i) {
			if (getDoorState(unit.x, unit.y, i) >= 0) {
				direction = i;
			}
		}
		if (direction != -1) {
			scratchPoint[0] = unit.x;
			scratchPoint[1] = unit.y;
			int type = getDoorEdge(scratchPoint, direction);
			if (!isFlagSet(scratchPoint[0], scratchPoint[1], currentLevel)) {
				// Under the tutorial the first locked door opens page g84 once, using slot 18;
				// otherwise message 2 is shown.
				if (!isQuestDone(18) & tutorial) {
					markQuestDone(18);
					PageView.open(GameWorld.getText("g84"), -1, false);
					state = 10;
					return;
				}
				showMessage(2);
				return;
			}
			enqueueTurns(direction, 1);
			pushCommand(8);
			pushArg(scratchPoint[0]);
			pushArg(scratchPoint[1]);
			pushArg(type);
			startPlayback(true);
		} else {
			showMessage(1);
		}
	}

	/**
	 * Visibility around the door is updated only on the player's turn, and contacts revealed by it
	 * show message 11.
	 */
	private static void operateDoor(int x, int y, int type) {
		GameWorld.toggleDoor(x, y, type);
		if (!GameWorld.isEnemyTurn()) {
			GameWorld.updateVisibility(x, y, -1);
		}
		if (resolveMove()) {
			showMessage(11);
		}
	}

	private static void beginHitResolution() {
		GameWorld.beginResolution();
		state = 9;
	}

	/**
	 * Queues one command 3 per turn step between the requested direction and the unit's current
	 * facing, with 10 or 11 chosen by the sign of the delta and the given argument as the third
	 * value. Returns false, queuing nothing, when no turn is needed. The facing is read now, not
	 * when the queue plays.
	 */
	public static boolean enqueueTurns(int direction, int argument) {
		int delta;
		if (GameWorld.turnSteps(delta = GameWorld.turnDelta(direction,
						GameWorld.getUnit(GameWorld.activeUnit).facing)) >= 1) {
			for (int i = 0; i < GameWorld.turnSteps(delta); ++i) {
				if (delta > 0) {
					pushCommand(3);
					pushArg(10);
				} else {
					pushCommand(3);
					pushArg(11);
				}
				pushArg(argument);
			}
			return true;
		}
		return false;
	}

	/**
	 * GameWorld.findPath writes directions into pathBuffer and returns their count; 0 means no
	 * route, and nothing is queued. A crouched unit first queues command 2 to toggle crouching.
	 * Turns between steps are measured from the previous step's direction, so a path 2, 2, 3
	 * queues turns to 2, move 2, move 2, turns from 2 to 3, move 3, then command 13 to recentre.
	 */
	public static boolean planPath(int fromX, int fromY, int toX, int toY) {
		pathLength = GameWorld.findPath(fromX, fromY, toX, toY, pathBuffer);
		if (pathLength != 0) {
			if (GameWorld.getUnit(GameWorld.activeUnit).crouched) {
				pushCommand(2);
			}
			enqueueTurns(pathBuffer[0], 0);
			pushCommand(1);
			pushArg(pathBuffer[0]);
			if (pathLength != 1) {
				int delta;
				for (int step = 1; step < pathLength; ++step) {
					if (GameWorld.turnSteps(delta = GameWorld.turnDelta(pathBuffer[step],
									pathBuffer[step - 1])) >= 1) {
						for (int i = 0; i < GameWorld.turnSteps(delta); ++i) {
							if (delta > 0) {
								pushCommand(3);
								pushArg(10);
							} else {
								pushCommand(3);
								pushArg(11);
							}
							pushArg(0);
						}
					}
					pushCommand(1);
					pushArg(pathBuffer[step]);
				}
			}
			pushCommand(13);
			return true;
		}
		return false;
	}

	/**
	 * Pushes opcode 4 and twelve arguments, in the order executeCurrent reads them.
	 * computeTrajectory's first two values replace the aim tile, and its third is added to the
	 * target height.
	 */
	public static void enqueueCombat(int targetX, int targetY, int targetHeight, int shooterX, int shooterY,
					int shooterHeight, int frame, int speed, int chance, boolean first, int shooter) {
		int[] trajectory = GameWorld.computeTrajectory(chance, targetX, targetY, shooterX, shooterY);
		pushCommand(4);
		pushArg(targetX);
		pushArg(targetY);
		pushArg(trajectory[0]);
		pushArg(trajectory[1]);
		pushArg(targetHeight + trajectory[2]);
		pushArg(shooterX);
		pushArg(shooterY);
		pushArg(shooterHeight);
		pushArg(frame);
		pushArg(speed);
		pushArg(first ? 1 : 0);
		pushArg(shooter);
	}

	/**
	 * Records the current camera as the start of the pan. Always returns true, so callers can use
	 * it inside a condition.
	 */
	private static boolean enqueuePan(int x, int y) {
		pushCommand(7);
		pushArg(x);
		pushArg(y);
		pushArg(GameWorld.cameraX);
		pushArg(GameWorld.cameraY);
		return true;
	}

	private static boolean enqueueScroll(int x, int y) {
		pushCommand(9);
		pushArg(x);
		pushArg(y);
		return true;
	}

	/**
	 * The cursor coordinates go to unitAt without conversion to map coordinates, and only player
	 * units are selected.
	 */
	private static void selectUnitAt() {
		int unit;
		pathLength = 0;
		GameWorld.getCursor(scratchPoint);
		if ((unit = GameWorld.unitAt(scratchPoint[0], scratchPoint[1])) != -1 && GameWorld.isPlayerUnit(unit)) {
			state = 0;
			GameWorld.selectUnit(unit);
		}
	}

	public static void focusUnit(int unitIndex) {
		GameWorld unit = GameWorld.getUnit(unitIndex);
		if (panToggle == 1 ? enqueuePan(unit.x, unit.y) : enqueueScroll(unit.x,
						unit.y)) {
			startPlayback(false);
		}
		GameWorld.refreshView();
	}

	/**
	 * Searches forward from the active unit, wrapping to 0, for a player unit whose state is 0.
	 * With 4 units and unit 1 active it tries 2, 3, 0 and 1, so when none qualifies it ends where
	 * it started.
	 */
	public static void cycleNextUnit() {
		int unit = GameWorld.activeUnit;
		for (int i = 0; i < GameWorld.getUnitCount(); ++i) {
			if (++unit >= GameWorld.getUnitCount()) {
				unit = 0;
			}
			if (GameWorld.isPlayerUnit(unit) & GameWorld.getUnitState(unit) == 0) {
				break;
			}
		}
		GameWorld.selectUnit(unit);
		focusUnit(unit);
		GameWorld.refreshView();
	}

	/**
	 * Selects only enemy units whose state is 0 and that are seen. If none is found, lastEnemy
	 * keeps its value and the camera stays put.
	 */
	public static void cycleSeenEnemy() {
		// lastEnemy remembers the last enemy shown. resetBoard sets it to -1, so the first search
		// starts at unit 0.
		int unit = lastEnemy;
		boolean found = false;
		for (int i = 0; i < GameWorld.getUnitCount(); ++i) {
			if (++unit >= GameWorld.getUnitCount()) {
				unit = 0;
			}
			if (!GameWorld.isPlayerUnit(unit) & GameWorld.getUnitState(unit) == 0 && GameWorld.isSeen(unit)) {
				found = true;
				break;
			}
		}
		if (found) {
			lastEnemy = unit;
			focusUnit(unit);
		}
		GameWorld.refreshView();
	}

	/**
	 * questTable[13] is the completed byte of quest record 1 (1 * 7 + 6); until that is set,
	 * ending the turn hands straight back to the player. With no enemies left the player also
	 * keeps the turn. Otherwise both sides get new points, fog is updated and the AI starts in
	 * state 5.
	 */
	public static void endTurn() {
		PageView.reset();
		System.gc();
		if (questTable[13] == 0) {
			GameWorld.setPlayerTurn(true);
			state = 0;
			return;
		}
		if (lives != -1) {
			if (lives == 0) {
				enqueuePage(92, -3);
				pushCommand(14);
				executeCurrent();
				return;
			}
			--lives;
		}
		if (GameWorld.getEnemyCount() <= 0) {
			GameWorld.setPlayerTurn(true);
			state = 0;
			return;
		}
		setPaused(true);
		GameWorld.setPlayerTurn(false);
		PageView.reset();
		GameWorld.clearMarkers(false);
		GameWorld.refillPoints(true);
		GameWorld.refillPoints(false);
		GameWorld.updateFog(false);
		GameWorld.updateFog(true);
		GameWorld.startAi();
		refreshSelection();
		state = 5;
	}

	/**
	 * Called when runEnemyTurn reports the enemy turn finished. The first player unit whose state
	 * is 0 becomes active; if none qualifies, the loop leaves the last index. Under the tutorial
	 * page g83 opens once, using slot 17.
	 */
	private static void startPlayerTurn() {
		System.gc();
		GameWorld.finishEnemyPhase();
		setPaused(false);
		GameWorld.setPlayerTurn(true);
		GameWorld.resetTurnState(true);
		GameWorld.clearMarkers(false);
		GameWorld.refillPoints(true);
		GameWorld.refillPoints(false);
		GameWorld.updateFog(false);
		GameWorld.updateFog(true);
		PageView.reset();
		int unitIndex = -1;
		for (int i = 0; i < GameWorld.getUnitCount(); ++i) {
			++unitIndex;
			if (GameWorld.isPlayerUnit(unitIndex) & GameWorld.getUnitState(unitIndex) == 0) {
				break;
			}
		}
		GameWorld.activeUnit = unitIndex;
		GameWorld unit;
		GameWorld.scrollTo((unit = GameWorld.getUnit(GameWorld.activeUnit)).x, unit.y);
		GameWorld.refreshView();
		state = 0;
		if (!isQuestDone(17) & tutorial) {
			markQuestDone(17);
			PageView.open(GameWorld.getText("g83"), -1, false);
			state = 10;
		}
	}

	/**
	 * Only the enemy turn can be paused, and the world is invalidated only when the value really
	 * changes.
	 */
	public static void setPaused(boolean value) {
		if (GameWorld.isEnemyTurn()) {
			if (paused == value) {
				return;
			}
			paused = value;
			GameWorld.invalidate();
		} else {
			paused = false;
		}
	}

	/**
	 * Gathers the units the active unit can see and asks whether any are new contacts. On the
	 * player's turn each enemy found has its tile revealed. Returns true only when there are new
	 * contacts and the queue is interruptible.
	 */
	private static boolean resolveMove() {
		boolean interrupted = false;
		GameWorld.collectVisible(candidates, GameWorld.activeUnit, true, true);
		if (GameWorld.hasNewContacts(candidates, !GameWorld.isEnemyTurn())) {
			for (int i = 0; i < candidates.length; ++i) {
				if (!GameWorld.isEnemyTurn() && candidates[i] != -1 && !GameWorld
								.isPlayerUnit(candidates[i])) {
					GameWorld unit;
					GameWorld.updateVisibility((unit = GameWorld.getUnit(candidates[i])).x, unit.y, -1);
				}
			}
			// Only an interruptible queue stops on new contacts. Queues started with
			// startPlayback(false), such as scripts and crouching, run to the end.
			if (interruptible) {
				interrupted = true;
			}
		}
		return interrupted;
	}

	/**
	 * Reaction fire against the unit that just moved. Among the units that see it, the one with
	 * the highest reaction is chosen, and a crouched watcher counts 120 percent, so 50 becomes 60.
	 * The mover's own reaction drops to 15 percent when crouched, so 50 becomes 7. The watcher
	 * fires only if its value is higher and it has a weapon, ammo and points for 60 percent of the
	 * weapon cost.
	 */
	private static boolean tryCounterAttack() {
		boolean countered = false;
		int bestReaction = 0;
		int attacker = -1;
		GameWorld.collectVisible(candidates, GameWorld.activeUnit, false, true);
		if (!GameWorld.hasReacted(GameWorld.activeUnit)) {
			if (candidates[0] == -1) {
				return false;
			}
			for (int i = 0; i < candidates.length && candidates[i] != -1; ++i) {
				if (bestReaction < GameWorld.getUnit(candidates[i]).reaction) {
					bestReaction = GameWorld.getUnit(candidates[i]).reaction;
					if (GameWorld.getUnit(candidates[i]).crouched) {
						bestReaction = bestReaction * 120 / 100;
					}
					attacker = candidates[i];
				}
			}
			if (attacker > -1 && !GameWorld.hasReacted(attacker)) {
				int ownReaction = GameWorld.getUnit(GameWorld.activeUnit).reaction;
				if (GameWorld.getUnit(GameWorld.activeUnit).crouched) {
					ownReaction = ownReaction * 15 / 100;
				}
				if (bestReaction > ownReaction) {
					// The mover is marked as having drawn a reaction, so while that flag stays set
					// no further counter is tried against it.
					GameWorld.setReacted(true, GameWorld.activeUnit);
					GameWorld.setSeen(true, GameWorld.activeUnit);
					GameWorld enemy = GameWorld.getUnit(attacker);
					GameWorld self = GameWorld.getUnit(GameWorld.activeUnit);
					if (enemy.weapon >= 0 & GameWorld.getAmmo(attacker) > 0 && GameWorld
									.getWeaponCost(enemy.weapon) * 60 / 100 <= enemy.actionPoints) {
						int chance = GameWorld.hitChance(
										GameWorld.distanceBetween(attacker,
														GameWorld.activeUnit), enemy.skill,
										GameWorld.getWeaponAccuracy(enemy.weapon) * 50 / 100);
						int frame = GameWorld.getShotFrame(enemy.weapon);
						int speed = GameWorld.getShotSpeed(enemy.weapon);
						// The queue is replaced: scroll to the attacker, the shot charged to the
						// attacker with first set, then scroll back to the target.
						resetQueue();
						GameWorld.centerOn(GameWorld.activeUnit);
						enqueueScroll(enemy.x, enemy.y);
						enqueueCombat(self.x, self.y, self.height + 2
										* GameWorld.getAimHeight(GameWorld.activeUnit, false) / 3, enemy.x, enemy.y,
										enemy.height + 2 * GameWorld.getAimHeight(attacker, false) / 3, frame,
										speed, chance, true, attacker);
						enqueueScroll(self.x, self.y);
						countered = true;
					}
				}
			}
		}
		return countered;
	}

	/**
	 * Used on the enemy turn for the active enemy unit. If it sees anyone, it is marked seen, the
	 * camera scrolls to it and pausing ends. If it sees no one and is not on the map, it is marked
	 * unseen and play pauses. If it sees no one but is on the map, nothing changes. Always returns
	 * false.
	 */
	private static boolean refreshSelection() {
		GameWorld.collectVisible(candidates, GameWorld.activeUnit, false, true);
		boolean pause;
		if (candidates[0] != -1) {
			if (!GameWorld.isSeen(GameWorld.activeUnit)) {
				GameWorld.setSeen(true, GameWorld.activeUnit);
				GameWorld unit;
				GameWorld.scrollTo((unit = GameWorld.getUnit(GameWorld.activeUnit)).x, unit.y);
			}
			pause = false;
		} else {
			if (GameWorld.getUnit(GameWorld.activeUnit).onMap) {
				return false;
			}
			GameWorld.setSeen(false, GameWorld.activeUnit);
			pause = true;
		}
		setPaused(pause);
		return false;
	}

	public static void startNewGame() {
		objectiveX = -1;
		objectiveY = -1;
		objectiveLevel = -1;
		// State 14 is set first because resetQueue, which runScript calls, leaves state 14 alone
		// during loading.
		state = 14;
		GameWorld.showLoadingScreen();
		showLoadingStep(0);
		Assets.unloadMenu();
		freeData();
		showLoadingStep(5);
		releaseResources();
		loadData();
		showLoadingStep(10);
		GameWorld.resetCampaign();
		showLoadingStep(15);
		// A new campaign starts on level 4 with no turn limit and no rewards. Script 0 runs before
		// the board reset and script 1 after it.
		loadLevelData(4);
		lives = -1;
		rewardIndex = 0;
		for (int i = 0; i < 4; ++i) {
			rewards[i] = 0;
		}
		runScript(0);
		showLoadingStep(100);
		resetBoard(false);
		runScript(1);
		GameWorld.resetProgress();
		GameWorld.saveProgress();
	}

	/**
	 * A level that has saved progress gets its map and units from the archive and its saved state
	 * from restoreLevel; otherwise it is loaded fresh by loadLevelData. Start positions come from
	 * zone level + 1.
	 */
	private static void loadLevel(int level) {
		state = 14;
		GameWorld.showLoadingScreen();
		showLoadingStep(0);
		GameWorld.setGameMode(0);
		if (saveFailed) {
			showMessage(155);
			saveFailed = false;
		}
		showLoadingStep(15);
		releaseResources();
		if (GameWorld.hasSavedLevel(level)) {
			currentLevel = level;
			Assets.loadLevel(level);
			showLoadingStep(40);
			DataInputStream stream = Assets.levelArchive.open("m" + currentLevel);
			try {
				GameWorld.loadMap(stream);
				showLoadingStep(50);
				GameWorld.loadUnits(stream);
				showLoadingStep(60);
				GameWorld.restoreLevel(level);
				showLoadingStep(80);
				GameWorld.setStartPositions(readLevelInfo(level + 1));
				showLoadingStep(90);
			} catch (Exception e) {
			}
		} else {
			loadLevelData(level);
		}
		showLoadingStep(100);
		resetBoard(false);
	}

	/**
	 * restored keeps the turn owner from the save; otherwise the player moves first. The camera
	 * uses the first unit's height, unlike the flat conversions elsewhere.
	 */
	private static void resetBoard(boolean restored) {
		queueIndex = 0;
		queueSize = 0;
		pathLength = 0;
		lastEnemy = -1;
		GameWorld.activeUnit = 0;
		GameWorld unit;
		GameWorld.scrollTo((unit = GameWorld.getUnit(GameWorld.activeUnit)).x, unit.y);
		scratchPoint[0] = unit.x;
		scratchPoint[1] = unit.y;
		GameWorld.mapToScreen(scratchPoint, unit.height);
		GameWorld.setCamera(scratchPoint[0], scratchPoint[1]);
		GameWorld.refreshView();
		GameWorld.updateFog(true);
		if (!restored) {
			GameWorld.setPlayerTurn(true);
		}
		GameWorld.resetHud();
		GameWorld.updateHud();
		state = 0;
	}

	private static void releaseResources() {
		Assets.unloadLevel();
		GameWorld.clearUnits();
		GameWorld.clearMap();
		GameWorld.clearObjects();
		GameWorld.clearEffects();
		System.gc();
		// currentLevel -1 makes render draw the menu background and isLevelLoaded return false.
		currentLevel = -1;
	}

	/**
	 * Archive ec holds the script bytes, then the offsets, whose size is given in bytes and halved
	 * for the short count. Archive ld holds the four tables in the fixed order zone, flag, quest,
	 * reward.
	 */
	private static void loadData() {
		try {
			DataInputStream scripts = Assets.dataArchive.open("ec");
			scriptCode = Assets.readBytes(scripts, Assets.readSize(scripts));
			scriptOffsets = Assets.readShorts(scripts, Assets.readSize(scripts) / 2);
			DataInputStream levels = Assets.dataArchive.open("ld");
			zoneTable = Assets.readBytes(levels, Assets.readSize(levels));
			flagTable = Assets.readBytes(levels, Assets.readSize(levels));
			questTable = Assets.readBytes(levels, Assets.readSize(levels));
			rewardTable = Assets.readBytes(levels, Assets.readSize(levels));
		} catch (IOException e) {
		}
	}

	private static void freeData() {
		zoneTable = null;
		scriptCode = null;
		scriptOffsets = null;
		flagTable = null;
		questTable = null;
		rewardTable = null;
		System.gc();
	}

	/**
	 * A fresh level reads map, units, objects and enemies from the same stream in this order.
	 */
	private static void loadLevelData(int level) {
		currentLevel = level;
		Assets.loadLevel(level);
		showLoadingStep(40);
		DataInputStream stream = Assets.levelArchive.open("m" + level);
		try {
			GameWorld.loadMap(stream);
			showLoadingStep(50);
			GameWorld.loadUnits(stream);
			showLoadingStep(55);
			GameWorld.loadObjects(stream);
			showLoadingStep(65);
			GameWorld.loadEnemies(stream);
			showLoadingStep(85);
			GameWorld.setStartPositions(readLevelInfo(level + 1));
		} catch (IOException e) {
		}
		System.gc();
	}

	private static void resetToMenu() {
		freeData();
		releaseResources();
		Assets.loadMenu();
		GameWorld.openMenu(1, true);
		state = 6;
	}

	/**
	 * A slot level of -1 means an empty slot, and nothing happens. The map is read before the slot
	 * data, then progress, then units with no start positions, and restored is passed so the saved
	 * turn owner stays.
	 */
	private static void loadSavedGame(int slot) {
		if (GameWorld.getSlotLevel(slot) == -1) {
			return;
		}
		state = 14;
		GameWorld.showLoadingScreen();
		showLoadingStep(0);
		Assets.unloadMenu();
		freeData();
		releaseResources();
		GameWorld.resetCampaign();
		showLoadingStep(15);
		currentLevel = GameWorld.getSlotLevel(slot);
		loadData();
		Assets.loadLevel(currentLevel);
		showLoadingStep(40);
		DataInputStream stream = Assets.levelArchive.open("m" + currentLevel);
		try {
			GameWorld.loadMap(stream);
			showLoadingStep(50);
			GameWorld.loadSlot(slot, currentLevel);
			showLoadingStep(60);
			GameWorld.loadProgress();
			if (saveFailed) {
				showMessage(155);
				saveFailed = false;
			}
			showLoadingStep(85);
			GameWorld.setStartPositions(null);
			GameWorld.loadUnits(stream);
		} catch (IOException e) {
		}
		showLoadingStep(90);
		resetBoard(true);
		System.gc();
	}

	/**
	 * saving is set and the screen repainted before the save runs, so the s24 banner is visible
	 * while it works.
	 */
	private static void enterMode(int mode) {
		saving = true;
		GameMidlet.instance.canvas.repaintNow();
		GameWorld.setGameMode(mode);
		GameWorld.saveProgress();
		if (saveFailed) {
			showMessage(155);
			saveFailed = false;
		}
		GameWorld.refreshMenu();
		saving = false;
		selectedId = 0;
	}

	private static void exitGame() {
		freeData();
		releaseResources();
		Screen.quit();
	}

	public static boolean isLevelLoaded() {
		if (currentLevel == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Returns three triples of x, y and side for the squad. Side 0 stacks units down from x1, y1;
	 * side 1 goes right from x1, y1; side 2 stacks down at x2; side 3 goes right along y2. For box
	 * (4, 6)-(9, 8) and side 0 that gives (4, 6), (4, 7) and (4, 8). Any other side leaves x and y
	 * at 0.
	 */
	private static int[] readLevelInfo(int zone) {
		int[] positions = new int[9];
		for (int i = 0; i < 3; ++i) {
			switch (zoneTable[zone * 6 + 5]) {
			case 0:
				positions[i * 3] = zoneTable[zone * 6 + 1];
				positions[i * 3 + 1] = zoneTable[zone * 6 + 2] + i;
				break;
			case 1:
				positions[i * 3] = zoneTable[zone * 6 + 1] + i;
				positions[i * 3 + 1] = zoneTable[zone * 6 + 2];
				break;
			case 2:
				positions[i * 3] = zoneTable[zone * 6 + 3];
				positions[i * 3 + 1] = zoneTable[zone * 6 + 2] + i;
				break;
			case 3:
				positions[i * 3] = zoneTable[zone * 6 + 1] + i;
				positions[i * 3 + 1] = zoneTable[zone * 6 + 4];
				break;
			}
			positions[i * 3 + 2] = zoneTable[zone * 6 + 5];
		}
		return positions;
	}

	/**
	 * Counts the living squad members on the map, then subtracts those inside the zone box, bounds
	 * included. The result is true when all of them are inside, and also when none are on the map.
	 */
	private static boolean isSquadInZone(int zone) {
		boolean result = false;
		int outside = 0;
		for (int i = 0; i < 3; ++i) {
			if (GameWorld.getUnit(i) != null
							&& GameWorld.getUnit(i).onMap
							&& GameWorld.getUnit(i).status == 0) {
				++outside;
			}
		}
		for (int i = 0; i < 3; ++i) {
			if (GameWorld.getUnit(i) != null
							&& GameWorld.getUnit(i).onMap
							&& GameWorld.getUnit(i).status == 0
							&& GameWorld.getUnit(i).x >= zoneTable[zone * 6 + 1]
							&& GameWorld.getUnit(i).y >= zoneTable[zone * 6 + 2]
							&& GameWorld.getUnit(i).x <= zoneTable[zone * 6 + 3]
							&& GameWorld.getUnit(i).y <= zoneTable[zone * 6 + 4]) {
				--outside;
			}
		}
		if (outside == 0) {
			result = true;
		}
		return result;
	}

	/**
	 * An index past the end of the table gives false; script opcode 1 sets byte 0 that this reads.
	 */
	public static boolean isSpecialZone(int zone) {
		if (zone >= zoneTable.length / 6) {
			return false;
		}
		if (zoneTable[zone * 6] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * The first record matching level and tile decides; with no match the result is true.
	 */
	public static boolean isFlagSet(int x, int y, int level) {
		boolean result = true;
		for (int i = 0; i < flagTable.length / 4; ++i) {
			if (flagTable[i * 4] != level || flagTable[i * 4 + 1] != x || flagTable[i * 4 + 2] != y) {
				continue;
			}
			if (flagTable[i * 4 + 3] == 1) {
				result = true;
			} else {
				result = false;
			}
			break;
		}
		return result;
	}

	/**
	 * The status byte can be 1 or 2, and any other value is neither available nor claimed.
	 */
	private static boolean isRewardAvailable(int index) {
		if (rewardTable[index * 6 + 4] == 1) {
			return true;
		}
		return false;
	}

	private static boolean isRewardClaimed(int index) {
		if (rewardTable[index * 6 + 4] == 2) {
			return true;
		}
		return false;
	}

	private static void markRewardClaimed(int index) {
		rewardTable[index * 6 + 4] = 2;
	}

	private static int getZoneReward(int index) {
		return rewardTable[index * 6 + 5];
	}

	/**
	 * Returns the first record matching level, tile and side, or -1.
	 */
	private static int findTerminal(int x, int y, int level, int side) {
		int result = -1;
		for (int i = 0; i < rewardTable.length / 6; ++i) {
			if (rewardTable[i * 6] != level || rewardTable[i * 6 + 1] != x || rewardTable[i * 6 + 2] != y || rewardTable[i * 6 + 3] != side) {
				continue;
			}
			result = i;
			break;
		}
		return result;
	}

	/**
	 * Returns the first uncompleted record on this level whose box, bounds included, holds the
	 * tile. Completed records are skipped, so each quest region triggers once.
	 */
	private static int findQuestIndex(int x, int y, int level) {
		int result = -1;
		for (int i = 0; i < questTable.length / 7; ++i) {
			if (questTable[i * 7] != level || questTable[i * 7 + 6] != 0 || questTable[i * 7 + 1] > x || questTable[i * 7 + 2] > y || questTable[i * 7 + 3] < x || questTable[i * 7 + 4] < y) {
				continue;
			}
			result = i;
			break;
		}
		return result;
	}

	private static int getQuestReward(int index) {
		return questTable[index * 7 + 5];
	}

	private static void markQuestDone(int index) {
		questTable[index * 7 + 6] = 1;
	}

	private static boolean isQuestDone(int index) {
		if (questTable[index * 7 + 6] == 1) {
			return true;
		}
		return false;
	}

	// each script entry holds: opcode, next entry (-1 ends), count, arguments
	private static void runScript(int script) {
		// script is an entry index into scriptOffsets, and the chain follows each entry's next
		// byte until -1. The byte at scriptOffsets[entry] is skipped; the opcode sits one past it.
		boolean running = true;
		int entry = script;
		// The queue is cleared so that only the script's camera moves and messages play.
		// startPlayback(false) at the end plays them without stopping on new contacts.
		resetQueue();
		while (running) {
			int pos = scriptOffsets[entry] + 1;
			byte opcode = scriptCode[pos];
			byte next = scriptCode[pos + 1];
			byte count = scriptCode[pos + 2];
			switch (opcode) {
			case 0:
				// Opcodes 0, 1 and 2 take count indices: opcode 0 opens flag records, 1 marks
				// zones special and 2 makes rewards available.
				for (int i = 0; i < count; ++i) {
					flagTable[scriptCode[pos + 3 + i] * 4 + 3] = 1;
				}
				break;
			case 1:
				for (int i = 0; i < count; ++i) {
					zoneTable[scriptCode[pos + 3 + i] * 6] = 1;
				}
				break;
			case 2:
				for (int i = 0; i < count; ++i) {
					rewardTable[scriptCode[pos + 3 + i] * 6 + 4] = 1;
				}
				break;
			case 3:
				// Target 0 to 2 is a character id, and the page is queued only if a living squad
				// member has that id. Target 4 means the active unit. Any other target, such as
				// -1, is passed through to the page command.
				if (scriptCode[pos + 4] >= 0 & scriptCode[pos + 4] <= 2) {
					boolean present = false;
					for (int i = 0; i < 3; ++i) {
						if (GameWorld.getUnit(i) != null
										&& GameWorld.getUnit(i).characterId == scriptCode[pos + 4]
										&& GameWorld.getUnit(i).status == 0) {
							present = true;
							break;
						}
					}
					if (present) {
						enqueuePage(scriptCode[pos + 3], scriptCode[pos + 4]);
					}
					break;
				}
				if (scriptCode[pos + 4] == 4) {
					enqueuePage(scriptCode[pos + 3], GameWorld.activeUnit);
					break;
				}
				enqueuePage(scriptCode[pos + 3], scriptCode[pos + 4]);
				break;
			case 4:
				if (panToggle == 1) {
					enqueuePan(scriptCode[pos + 3], scriptCode[pos + 4]);
				} else {
					enqueueScroll(scriptCode[pos + 3], scriptCode[pos + 4]);
				}
				break;
			case 5:
				GameWorld.setTile(scriptCode[pos + 3], scriptCode[pos + 4],
								scriptCode[pos + 5], scriptCode[pos + 6]);
				GameWorld.invalidate();
				break;
			case 6:
				GameWorld.setPosition(GameWorld.getUnit(scriptCode[pos + 3]), scriptCode[pos + 4],
								scriptCode[pos + 5], scriptCode[pos + 6]);
				GameWorld.invalidate();
				break;
			// Gives a weapon to the living squad member with this character id. Ammo -1 means the
			// weapon's full capacity, and the fire mode is reset to 50/60.
			case 7: {
				int found = -1;
				for (int i = 0; i < 3; ++i) {
					if (GameWorld.getUnit(i) != null && GameWorld.getUnit(i).characterId == scriptCode[pos + 3]
									&& GameWorld.getUnit(i).status == 0) {
						found = i;
						break;
					}
				}
				if (found != -1) {
					GameWorld.getUnit(found).weapon = scriptCode[pos + 4];
					byte ammo;
					if ((ammo = scriptCode[pos + 5]) == -1) {
						GameWorld.getUnit(scriptCode[pos + 3]).ammo = GameWorld
										.getWeaponCapacity(scriptCode[pos + 4]);
					} else {
						GameWorld.getUnit(scriptCode[pos + 3]).ammo = ammo;
					}
					GameWorld.getUnit(scriptCode[pos + 3]).shotAccuracy = 50;
					GameWorld.getUnit(scriptCode[pos + 3]).shotCost = 60;
					GameWorld.updateVisibility(
									GameWorld.getUnit(found).x,
									GameWorld.getUnit(found).y, -1);
				}
				break;
			}
			// Builds a new unit and adds it to the world. Kinds 3 and 4 put the inventory value in
			// the first slot, any other kind in the second.
			case 8: {
				GameWorld unit;
				GameWorld.initCharacter(unit = new GameWorld(0, 0, 0, 0, 0, 0, 0, 0),
								scriptCode[pos + 3]);
				GameWorld.setPosition(unit,
								scriptCode[pos + 4], scriptCode[pos + 5], scriptCode[pos + 6]);
				byte kind = scriptCode[pos + 7];
				byte first;
				byte second;
				if (kind == 3 | kind == 4) {
					first = scriptCode[pos + 8];
					second = 0;
				} else {
					first = 0;
					second = scriptCode[pos + 8];
				}
				GameWorld.setInventory(unit, kind, first, second);
				GameWorld.setStats(unit, scriptCode[pos + 9], scriptCode[pos + 10]);
				GameWorld.setTeam(unit, scriptCode[pos + 11]);
				GameWorld.addUnit(unit);
				GameWorld.updateVisibility(
								scriptCode[pos + 4],
								scriptCode[pos + 5], -1);
				break;
			}
			// Opcode 9 sets one reward flag, and only indices 0 to 3 are accepted. Opcodes 10 to
			// 14 set the objective text index, the turn limit, a quest's completed byte and the
			// objective place.
			case 9:
				if (scriptCode[pos + 3] >= 0 & scriptCode[pos + 3] <= 3) {
					rewards[scriptCode[pos + 3]] = 1;
				}
				break;
			case 10:
				rewardIndex = scriptCode[pos + 3];
				break;
			case 11:
				lives = scriptCode[pos + 3];
				break;
			case 12:
				markQuestDone(scriptCode[pos + 3]);
				break;
			case 13: {
				int found = -1;
				for (int i = 0; i < 3; ++i) {
					if (GameWorld.getUnit(i) != null && GameWorld.getUnit(i).characterId == scriptCode[pos + 3]
									&& GameWorld.getUnit(i).status == 0) {
						found = i;
						break;
					}
				}
				if (found != -1) {
					GameWorld.getUnit(found).armor = scriptCode[pos + 4];
					byte points;
					if ((points = scriptCode[pos + 5]) == -1) {
						GameWorld.getUnit(scriptCode[pos + 3]).armorPoints = GameWorld
										.getArmorPoints(scriptCode[pos + 4]);
					} else {
						GameWorld.getUnit(scriptCode[pos + 3]).armorPoints = points;
					}
					GameWorld.updateVisibility(
									GameWorld.getUnit(found).x,
									GameWorld.getUnit(found).y, -1);
				}
				break;
			}
			case 14:
				objectiveX = scriptCode[pos + 3];
				objectiveY = scriptCode[pos + 4];
				objectiveLevel = scriptCode[pos + 5];
				break;
			default:
				break;
			}
			if (next == -1) {
				running = false;
			} else {
				entry = next;
			}
		}
		startPlayback(false);
	}

	/**
	 * Toggles between map play and the in-game screen menu; it does nothing in any other state.
	 */
	public static void showScreen(int page) {
		if (state == 4) {
			state = 0;
			return;
		}
		if (state == 0) {
			state = 4;
			GameWorld.openMenu(page, true);
		}
	}

	public static void showMenu(int page) {
		state = 6;
		GameWorld.openMenu(page, true);
	}

	/**
	 * Target -1 shows the page only during the tutorial, as executeCurrent checks.
	 */
	private static void enqueuePage(int message, int target) {
		pushCommand(10);
		pushArg(message);
		pushArg(target);
	}

		/**
		 * Messages are shown only on the player's turn, from text key "g" plus the id.
		 */
		public static void showMessage(int message) {
			Screen.dirty = true;
			if (!GameWorld.isEnemyTurn()) {
				PageView.showMessage(GameWorld.getText("g" + message));
			}
		}

	private static void showUnitInfo() {
		if (!GameWorld.isEnemyTurn()) {
			PageView.showUnit(GameWorld.activeUnit);
			state = 10;
		}
	}

	/**
	 * The text is b plus rewardIndex. When any reward flag is set, s23 is appended with one
	 * two-character piece per reward, ".." where that reward is missing. hasTarget is false when
	 * there is no objective.
	 */
	private static void showObjectives() {
		if (!GameWorld.isEnemyTurn()) {
			String text;
			int pageMode;
			boolean hasTarget;
			if ((rewards[0] + rewards[1] + rewards[2] + rewards[3]) > 0) {
				text = GameWorld.getText("b" + rewardIndex) + "\n " + GameWorld.getText("s23");
				if (rewards[0] == 0) {
					text += "..";
				} else {
					text += "24";
				}
				if (rewards[1] == 0) {
					text += "..";
				} else {
					text += "57";
				}
				if (rewards[2] == 0) {
					text += "..";
				} else {
					text += "91";
				}
				if (rewards[3] == 0) {
					text += "..";
				} else {
					text += "06";
				}
				pageMode = -2;
				hasTarget = true;
				if (objectiveX == -1) {
					hasTarget = false;
				}
			} else {
				pageMode = -2;
				hasTarget = true;
				if (objectiveX == -1) {
					hasTarget = false;
				}
				text = GameWorld.getText("b" + rewardIndex);
			}
			PageView.open(text, pageMode, hasTarget);
			state = 10;
		}
	}

	private static void showObjectivePlace() {
		if (objectiveX == -1) {
			return;
		}
		// The objective's place is shown only on its own level; on any other level, message 157 is
		// shown.
		if (objectiveLevel != currentLevel) {
			showMessage(157);
			return;
		}
		if (panToggle == 1) {
			enqueuePan(objectiveX, objectiveY);
		} else {
			enqueueScroll(objectiveX, objectiveY);
		}
		PageView.reset();
		startPlayback(false);
	}

	public static void showStatusView() {
		if (!GameWorld.isEnemyTurn()) {
			state = 12;
			GameWorld.openStatusView();
		}
	}

	/**
	 * The exit zone of a level is record currentLevel + 1, and the whole living squad must stand
	 * inside it.
	 */
	private static void leaveLevel() {
		if (isSquadInZone(currentLevel + 1)) {
			GameWorld.startLevelTransition(currentLevel + 1);
			state = 13;
		} else {
			showMessage(4);
		}
	}

	/**
	 * The version comes from the MIDlet-Version application property.
	 */
	private static void showAbout() {
		PageView.openTitled(
						GameWorld.getText("abt1") + " " + GameMidlet.instance.getAppProperty("MIDlet-Version")
										+ GameWorld.getText("abt2"),
						GameWorld.getText("m43"), 1, true);
		state = 16;
	}

	private static void showHelp() {
		PageView.openTitled(GameWorld.getText("inst"), GameWorld.getText("m44"), 1, false);
		state = 16;
	}

		public static void setSpeedLevel(int level) {
			speedIndex = level;
			GameWorld.setSpeed(level);
		}

		public static void setDifficulty(int level) {
			difficulty = level;
			GameWorld.setDifficultyLevel(level);
		}
		
	/**
	 * Repaints at once so the bar moves between loading steps.
	 */
	public static void showLoadingStep(int percent) {
		GameWorld.setProgress(percent);
		GameMidlet.instance.canvas.repaintNow();
	}

	/**
	 * For example level 2 gives hp 135, max hp 140, damage 145 and cost 135; any other level
	 * leaves all four unchanged.
	 */
	public static void applyDifficulty(int level) {
		switch (level) {
		case 0:
			baseHp = maxHp = 75;
			baseDamage = 85;
			baseCost = 80;
			break;
		case 1:
			baseHp = maxHp = 100;
			baseDamage = 110;
			baseCost = 100;
			break;
		case 2:
			baseHp = 135;
			maxHp = 140;
			baseDamage = 145;
			baseCost = 135;
		}
	}

		/**
		 * Splash and loading draw alone. Menus draw over the background when no level is loaded
		 * and over the map otherwise, and about or help add a page frame. Every other state draws
		 * the map, or the paused view during the enemy turn.
		 */
		public static void render(Graphics graphics) {
			if (state == 17) {
				GameWorld.drawBackground(graphics);
				Assets.fonts[0].drawString(graphics, 24, 120, GameWorld.getText("cop"));
				return;
			}
			if (state == 14) {
				GameWorld.drawProgress(graphics);
				return;
			}
			if (state == 6) {
				if (currentLevel == -1) {
					GameWorld.drawBackground(graphics);
					GameWorld.drawMenuBackground(graphics);
				} else if (!GameWorld.isEnemyTurn()) {
					renderGame(graphics);
				} else {
					renderPaused(graphics);
				}
				GameWorld.drawMenu(graphics);
				GameWorld.drawSoftkeys(graphics);
				if (saving) {
					renderBanner(graphics, "s24");
				}
				PageView.paint(graphics);
				return;
			}
			if (state == 16 | state == 18) {
				if (currentLevel == -1) {
					GameWorld.drawBackground(graphics);
					GameWorld.drawMenuBackground(graphics);
				} else {
					renderGame(graphics);
				}
				PageView.paintFrame(graphics);
				PageView.paint(graphics);
				return;
			}
			if (!GameWorld.isEnemyTurn()) {
				renderGame(graphics);
			} else {
				renderPaused(graphics);
			}
		}

	/**
	 * The map is clipped to the top 128 by 108 pixels, and the caller's clip is restored before
	 * the status bar and overlays. The cursor shows only in states 0, 1 and 8.
	 */
	private static void renderGame(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setClip(0, 0, 128, 108);
		GameWorld.drawTerrain(graphics);
		GameWorld.drawObjects(graphics);
		GameWorld.drawPath(graphics, pathBuffer, pathLength);
		if (state == 0 | state == 1 | state == 8) {
			GameWorld.drawCursor(graphics);
		}
		GameWorld.drawUnits(graphics);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		GameWorld.drawStatusBar(graphics);
		if (state == 3) {
			GameWorld.drawAnimation(graphics);
		}
		if (state == 0) {
			GameWorld.drawSelection(graphics);
		}
		if (state == 4) {
			GameWorld.drawScreenMenu(graphics);
		}
		// The turn counter is right-aligned 10 pixels from the 128-pixel edge.
		if (lives != -1) {
			Assets.fonts[0].drawString(
							graphics,
							128 - Assets.fonts[0].stringWidth(GameWorld.getText("g16")) - 10, 3,
							GameWorld.getText("g16") + lives);
		}
		if (state == 11 | state == 12) {
			GameWorld.drawOverview(graphics);
		}
		if (!GameWorld.overlayHidden) {
			PageView.paintFrame(graphics);
		}
		if (state == 13) {
			GameWorld.drawTransition(graphics);
		}
		PageView.paint(graphics);
		GameWorld.drawProgress(graphics);
	}

	/**
	 * Clears the whole 128 by 128 screen to black first. While paused the enemy-turn screen covers
	 * the map; otherwise units and the hit animation are drawn.
	 */
	private static void renderPaused(Graphics graphics) {
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 128, 128);
		graphics.setClip(0, 0, 128, 108);
		GameWorld.drawTerrain(graphics);
		GameWorld.drawObjects(graphics);
		GameWorld.drawUnits(graphics);
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		GameWorld.drawStatusBar(graphics);
		if (paused) {
			GameWorld.drawEnemyTurn(graphics);
		} else {
			GameWorld.drawUnits(graphics);
			if (state == 3) {
				GameWorld.drawAnimation(graphics);
			}
		}
	}

	/**
	 * Centres the text with 5 pixels of padding at y 64; for text 60 wide the box starts at x (128
	 * - 60) / 2 - 5 = 29 and is 70 wide.
	 */
	private static void renderBanner(Graphics graphics, String key) {
		int width = Assets.fonts[1].stringWidth(GameWorld.getText(key));
		int height = Assets.fonts[1].getHeight();
		graphics.setColor(0xcab293);
		graphics.fillRect((128 - width) / 2 - 5, 64, width + 10, height + 10);
		graphics.setColor(0xffffff);
		graphics.drawRect((128 - width) / 2 - 5, 64, width + 10, height + 10);
		Assets.fonts[1].drawString(graphics, (128 - width) / 2, 69, GameWorld.getText(key));
	}

}
