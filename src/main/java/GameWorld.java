import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The world and everything drawn in it. An instance is a unit, a panel, a font or a sprite
 * sheet; the static part holds texts, menus, options, the map and its units.
 */
public final class GameWorld {
	public static String[] languages = { "en", "ru" };
	public static int languageIndex;
	private static int savedLanguage;
	private static Hashtable texts = new Hashtable();
	/** Milliseconds between two ticks, set by the speed option. */
	public static int frameDelay;
	private static int aiLevel;
	private static int progress;
	public static boolean overlayHidden;
	public static int activeUnit;
	public static int cameraX;
	public static int cameraY;

	/**
	 * Menu pages: page number, kind (see GameController.dispatchCommand), then the commands.
	 * Page 21 is the main menu again, page 32 the menu that options return to.
	 */
	private static final int[][] PAGES = { { 1, 2, 20, 23, 24, 44, 43, 80, 41 },
					{ 2, 1, 1, 2, 3, 10, 11, 12, 13, 14, 15, 16, 17 }, { 20, 6, 57, 60 },
					{ 24, 3, 26, 27, 28, 29, 73 }, { 33, 4, 35, 34 }, { 34, 7, 22, 24, 44, 33 },
					{ 41, 5, 35, 34 } };
	private static int page;
	private static int selection;
	private static String[] labels;

	// units
	public int x, y, height, status, characterId, weapon, ammo, shotAccuracy, shotCost, armor, armorPoints,
					actionPoints, skill, reaction, facing, typeId, level, health, powerCap, energy, speed;
	public boolean onMap, crouched;
	// panels
	public int width;
	private String title;
	private int style;
	// fonts
	private Font font;
	private int color;
	// sprite sheets
	private Image image;

	public GameWorld(int x, int y, int characterId, int typeId, int facing, int health, int skill, int reaction) {
		this.x = x;
		this.y = y;
		this.characterId = characterId;
		this.typeId = typeId;
		this.facing = facing;
		this.health = health;
		this.skill = skill;
		this.reaction = reaction;
		weapon = -1;
		shotAccuracy = 100;
		shotCost = 100;
	}

	public GameWorld(int x, int y, int width, int height, String title, int style) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.title = title;
		this.style = style;
	}

	public GameWorld(Font font, int color) {
		this.font = font;
		this.color = color;
	}

	public GameWorld(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		width = frameWidth;
		height = frameHeight;
	}

	// ---- panels ----

	public void paint(Graphics g) {
		g.setColor(style == 1 ? 0xcab293 : 0xb0b8c8);
		g.fillRect(x, y, width, height);
		g.setColor(0x404040);
		g.drawRect(x, y, width - 1, height - 1);
		if (title != null) {
			g.fillRect(x, y, width, 12);
			Assets.fonts[0].drawString(g, x + (width - Assets.fonts[0].stringWidth(title)) / 2, y + 10, title);
		}
	}

	public void drawBox(Graphics g, int colour, int x, int y, int w, int h, String key) {
		g.setColor(colour);
		g.drawRect(x, y, w, h);
		Assets.fonts[1].drawString(g, x + 4, y + 4, getText(key));
	}

	// ---- fonts ----

	public int getLineHeight() {
		return font.getHeight();
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int getAscent() {
		return font.getBaselinePosition();
	}

	public int charWidth(char c) {
		return font.charWidth(c);
	}

	public int stringWidth(String s) {
		return font.stringWidth(s);
	}

	/** Draws s with its baseline at y. */
	public void drawString(Graphics g, int x, int y, String s) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.BASELINE | Graphics.LEFT);
	}

	/** Draws the characters from start to end, both included. */
	public void drawSubstring(Graphics g, int x, int y, String s, int start, int end) {
		drawString(g, x, y, s.substring(start, end + 1).trim());
	}

	public void drawBuffer(Graphics g, int x, int y, StringBuffer buffer) {
		drawString(g, x, y, buffer.toString());
	}

	public int bufferWidth(StringBuffer buffer) {
		return stringWidth(buffer.toString());
	}

	// ---- sprite sheets ----

	public int getFrameWidth(int frame) {
		return width;
	}

	public int getFrameHeight(int frame) {
		return height;
	}

	public void drawFrame(Graphics g, int frame, int x, int y) {
		int columns = image.getWidth() / width;
		g.drawRegion(image, frame % columns * width, frame / columns * height, width, height, Sprite.TRANS_NONE, x, y,
						Graphics.TOP | Graphics.LEFT);
	}

	// ---- texts ----

	public static void selectLanguage(String locale) {
		languageIndex = locale != null && locale.startsWith("ru") ? 1 : 0;
	}

	public static void restoreLanguage() {
		languageIndex = savedLanguage;
	}

	/** Reads the language's file of key=value lines; "\n" in a value is a line break. */
	public static void loadTexts() {
		texts.clear();
		try {
			InputStreamReader in = new InputStreamReader(Assets.dataArchive.open(languages[languageIndex]), "UTF-8");
			StringBuffer line = new StringBuffer();
			for (int c = in.read(); c != -1 || line.length() > 0; c = in.read()) {
				if (c == '\n' || c == -1) {
					String s = line.toString();
					int split = s.indexOf('=');
					if (split > 0) {
						StringBuffer value = new StringBuffer(s.substring(split + 1));
						for (int i = value.toString().indexOf("\\n"); i >= 0; i = value.toString().indexOf("\\n")) {
							value.delete(i, i + 2).insert(i, '\n');
						}
						texts.put(s.substring(0, split), value.toString());
					}
					line.setLength(0);
					if (c == -1) {
						break;
					}
				} else if (c != '\r') {
					line.append((char) c);
				}
			}
			in.close();
		} catch (IOException e) {
		}
	}

	public static String getText(String key) {
		String text = (String) texts.get(key);
		return text == null ? key : text;
	}

	public static void writeNumber(int n, StringBuffer buffer) {
		buffer.setLength(0);
		buffer.append(n);
	}

	// ---- menus, options, loading screen ----

	public static void initTables() {
		GameController.setSpeedLevel(1);
		GameController.setDifficulty(1);
		GameController.modeIndex = 1;
	}

	public static void initMenus() {
		openMenu(1, true);
	}

	public static void openMenu(int id, boolean reset) {
		if (id == 21) {
			id = 1;
		}
		if (id == 32) {
			id = GameController.isLevelLoaded() ? 34 : 1;
		}
		for (page = 0; PAGES[page][0] != id; ++page) {
		}
		if (reset) {
			selection = 0;
		}
		refreshMenu();
	}

	public static void showSubmenu(int from, int id) {
		openMenu(id, true);
	}

	public static int currentMenu() {
		return PAGES[page][1];
	}

	public static int selectedItem() {
		return selection;
	}

	public static int selectedCommand() {
		return PAGES[page][selection + 2];
	}

	static void moveSelection(int step) {
		int count = labels.length;
		selection = (selection + step + count) % count;
	}

	/** Labels the open page's items, options with their current value. */
	public static void refreshMenu() {
		labels = new String[PAGES[page].length - 2];
		for (int i = 0; i < labels.length; ++i) {
			int command = PAGES[page][i + 2];
			String label = getText("m" + command);
			int value = -1;
			switch (command) {
			case 26:
				value = 40 + GameController.gridToggle;
				break;
			case 27:
				value = 40 + GameController.hintToggle;
				break;
			case 28:
				value = 42 + GameController.difficulty;
				break;
			case 29:
				value = 42 + GameController.speedIndex;
				break;
			case 57:
				value = 42 + GameController.modeIndex;
				break;
			case 73:
				value = 45 + GameController.compactToggle;
			}
			labels[i] = value < 0 ? label : label + ": " + getText("s" + value);
		}
		Screen.dirty = true;
	}

	public static void drawMenu(Graphics g) {
		GameWorld font = Assets.fonts[1];
		int line = font.getLineHeight() + 2;
		int rows = Math.min(labels.length, 96 / line);
		int first = Math.max(0, Math.min(selection - rows / 2, labels.length - rows));
		int top = (116 - rows * line) / 2;
		new GameWorld(8, top - 4, 112, rows * line + 8, null, 1).paint(g);
		for (int i = 0; i < rows; ++i) {
			if (first + i == selection) {
				g.setColor(0xffffff);
				g.fillRect(10, top + i * line, 108, line);
			}
			font.drawString(g, 14, top + i * line + font.getAscent() + 1, labels[first + i]);
		}
	}

	public static void drawSoftkeys(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 116, 128, 12);
		Assets.fonts[0].drawString(g, 2, 126, getText("m31"));
		Assets.fonts[0].drawString(g, 126 - Assets.fonts[0].stringWidth(getText("m32")), 126, getText("m32"));
		if (!GameController.isLevelLoaded()) {
			PageView.paintFrame(g);
		}
	}

	public static void drawBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		if (Assets.sprites[0] != null) {
			Assets.sprites[0].drawFrame(g, 0, 0, 0);
		}
	}

	public static void drawMenuBackground(Graphics g) {
		g.setColor(0x203040);
		g.fillRect(4, 4, 120, 108);
	}

	public static void setDifficultyLevel(int level) {
		aiLevel = level;
	}

	/** Speed 0 is the slowest. */
	public static void setSpeed(int level) {
		frameDelay = 90 - 30 * level;
	}

	/** Mode 0 is the plain map; the overview and status view hide the overlay. */
	public static void setGameMode(int mode) {
		overlayHidden = mode != 0;
	}

	public static void loadImages() {
		Assets.loadMenu();
		Assets.load(4, 16, 16);
		Assets.load(5, 8, 8);
		Assets.load(11, 4, 4);
	}

	/** Options and the hint flag in record 1. */
	public static void loadProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("sq", false);
			byte[] options = store.getRecord(1);
			store.closeRecordStore();
			savedLanguage = options[0];
			GameController.gridToggle = options[1];
			GameController.hintToggle = options[2];
			GameController.compactToggle = options[3];
			GameController.setSpeedLevel(options[4]);
			GameController.setDifficulty(options[5]);
			GameController.localized = options[6] == 1;
		} catch (Exception e) {
		}
	}

	public static void saveProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("sq", true);
			write(store, 1, new byte[] { (byte) languageIndex, (byte) GameController.gridToggle,
							(byte) GameController.hintToggle, (byte) GameController.compactToggle,
							(byte) GameController.speedIndex, (byte) GameController.difficulty,
							(byte) (GameController.localized ? 1 : 0) });
			store.closeRecordStore();
		} catch (Exception e) {
			GameController.hintShown = true;
		}
	}

	private static void write(RecordStore store, int id, byte[] data) throws Exception {
		while (store.getNextRecordID() <= id) {
			store.addRecord(null, 0, 0);
		}
		store.setRecord(id, data, 0, data.length);
	}

	public static void showLoadingScreen() {
		progress = 0;
	}

	public static void setProgress(int percent) {
		progress = percent;
	}

	public static void drawProgress(Graphics g) {
		if (GameController.state != 14) {
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xcab293);
		g.drawRect(13, 59, 101, 9);
		g.fillRect(14, 60, progress, 8);
	}

	// ---- later issues ----

	public static void resetCampaign() {
	}

	public static void resetProgress() {
	}

	public static void loadMap(DataInputStream in) throws IOException {
	}

	public static void loadUnits(DataInputStream in) throws IOException {
	}

	public static void loadObjects(DataInputStream in) throws IOException {
	}

	public static void loadEnemies(DataInputStream in) throws IOException {
	}

	public static void setStartPositions(int[] positions) {
	}

	public static void clearUnits() {
	}

	public static void clearMap() {
	}

	public static void clearObjects() {
	}

	public static void clearEffects() {
	}

	public static boolean hasSavedLevel(int level) {
		return false;
	}

	public static void restoreLevel(int level) {
	}

	public static void loadSlot(int slot, int level) {
	}

	public static int getSlotLevel(int slot) {
		return -1;
	}

	public static GameWorld getUnit(int index) {
		return null;
	}

	public static int getUnitCount() {
		return 0;
	}

	public static int getUnitState(int index) {
		return 0;
	}

	public static boolean isPlayerUnit(int index) {
		return false;
	}

	public static void selectUnit(int index) {
	}

	public static void addUnit(GameWorld unit) {
	}

	public static void initCharacter(GameWorld unit, int characterId) {
	}

	public static void setPosition(GameWorld unit, int x, int y, int facing) {
	}

	public static void setInventory(GameWorld unit, int kind, int first, int second) {
	}

	public static void setStats(GameWorld unit, int skill, int reaction) {
	}

	public static void setTeam(GameWorld unit, int team) {
	}

	public static void setTile(int x, int y, int layer, int tile) {
	}

	public static void invalidate() {
	}

	public static int getMaxHealth(int typeId) {
		return 0;
	}

	public static int getMaxEnergy(int typeId) {
		return 0;
	}

	public static int getPower(int index) {
		return 0;
	}

	public static int getWeaponCapacity(int weapon) {
		return 0;
	}

	public static int getArmorPoints(int armor) {
		return 0;
	}

	public static void setPlayerTurn(boolean player) {
	}

	public static boolean isEnemyTurn() {
		return false;
	}

	public static void mapToScreen(int[] point, int height) {
	}

	public static void screenToMap(int[] point, int height) {
	}

	public static void setCamera(int x, int y) {
	}

	public static void scrollTo(int x, int y) {
	}

	public static void centerOn(int index) {
	}

	public static void panCamera(int x, int y, int fromX, int fromY) {
	}

	public static void getCursor(int[] point) {
	}

	public static boolean isOnScreen(int x, int y) {
		return false;
	}

	public static void setCursorMode(int mode) {
	}

	public static int unitAt(int x, int y) {
		return -1;
	}

	public static void updateMap() {
	}

	public static void refreshView() {
	}

	public static void resetHud() {
	}

	public static void updateHud() {
	}

	public static void drawTerrain(Graphics g) {
	}

	public static void drawObjects(Graphics g) {
	}

	public static void drawUnits(Graphics g) {
	}

	public static void drawCursor(Graphics g) {
	}

	public static void drawPath(Graphics g, byte[] path, int length) {
	}

	public static void drawStatusBar(Graphics g) {
	}

	public static void drawSelection(Graphics g) {
	}

	public static void drawScreenMenu(Graphics g) {
	}

	public static void drawOverview(Graphics g) {
	}

	public static void openMapOverview() {
	}

	public static void openStatusView() {
	}

	public static void updateFog(boolean player) {
	}

	public static void updateVisibility(int x, int y, int unit) {
	}

	public static boolean isSeen(int index) {
		return false;
	}

	public static void setSeen(boolean seen, int index) {
	}

	public static int findPath(int fromX, int fromY, int toX, int toY, byte[] path) {
		return 0;
	}

	public static int directionTo(int fromX, int fromY, int toX, int toY) {
		return 0;
	}

	public static int turnDelta(int direction, int facing) {
		return 0;
	}

	public static int turnSteps(int delta) {
		return 0;
	}

	public static void moveUnit(int index, int direction) {
	}

	public static void rotateUnit(int index, int turn, int argument) {
	}

	public static void toggleCrouch(int index) {
	}

	public static int updateAnimation() {
		return 1;
	}

	public static int findObject(int x, int y, int orientation) {
		return -1;
	}

	public static int getObjectType(int object) {
		return 0;
	}

	public static int getObjectState(int object) {
		return 0;
	}

	public static void toggleDoor(int x, int y, int type) {
	}

	public static void collectVisible(int[] out, int index, boolean enemies, boolean living) {
		out[0] = -1;
	}

	public static boolean hasNewContacts(int[] candidates, boolean player) {
		return false;
	}

	public static int getAmmo(int index) {
		return 0;
	}

	public static int getAimHeight(int index, boolean standing) {
		return 0;
	}

	public static int hitChance(int distance, int skill, int accuracy) {
		return 0;
	}

	public static int distanceBetween(int a, int b) {
		return 0;
	}

	public static int random(int n) {
		return 0;
	}

	public static int getWeaponAccuracy(int weapon) {
		return 0;
	}

	public static int getWeaponCost(int weapon) {
		return 0;
	}

	public static boolean canBurstFire(int weapon) {
		return false;
	}

	public static int getShotFrame(int weapon) {
		return 0;
	}

	public static int getShotSpeed(int weapon) {
		return 0;
	}

	public static void faceTarget(int target, int x, int y) {
	}

	public static int[] computeTrajectory(int chance, int targetX, int targetY, int shooterX, int shooterY) {
		return new int[3];
	}

	public static void prepareShot(int shooter) {
	}

	public static boolean traceLine(int x1, int y1, int h1, int x2, int y2, int h2, boolean stopAtUnits, int[] result) {
		return true;
	}

	public static void launchProjectile(int targetX, int targetY, int endX, int endY, int endHeight, int fromX,
					int fromY, int fromHeight, int frame, int speed, int hitUnit, int hitPart, int shooter) {
	}

	public static void beginResolution() {
	}

	public static void drawAnimation(Graphics g) {
	}

	public static boolean isGameOver() {
		return false;
	}

	public static boolean hasReacted(int index) {
		return false;
	}

	public static void setReacted(boolean reacted, int index) {
	}

	public static int getEnemyCount() {
		return 0;
	}

	public static void startAi() {
	}

	public static boolean runEnemyTurn() {
		return true;
	}

	public static void finishEnemyPhase() {
	}

	public static void resetTurnState(boolean player) {
	}

	public static void refillPoints(boolean player) {
	}

	public static void clearMarkers(boolean all) {
	}

	public static void drawEnemyTurn(Graphics g) {
	}

	public static void startLevelTransition(int level) {
	}

	public static void tickTransition() {
	}

	public static boolean isTransitionDone() {
		return true;
	}

	public static void drawTransition(Graphics g) {
	}

	public static int getNextLevel() {
		return 0;
	}
}
