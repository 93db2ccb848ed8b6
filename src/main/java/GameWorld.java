import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;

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
			Assets.fonts[0].drawString(g, x + (width - Assets.fonts[0].stringWidth(title)) / 2, y, title);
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

	/** Draws s with its top at y. */
	public void drawString(Graphics g, int x, int y, String s) {
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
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
				value = 40 + GameController.followToggle;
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
				value = 45 + GameController.panToggle;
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
			font.drawString(g, 14, top + i * line + 1, labels[first + i]);
		}
	}

	public static void drawSoftkeys(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 116, 128, 12);
		Assets.fonts[0].drawString(g, 2, 116, getText("m31"));
		Assets.fonts[0].drawString(g, 126 - Assets.fonts[0].stringWidth(getText("m32")), 116, getText("m32"));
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
			GameController.followToggle = options[2];
			GameController.panToggle = options[3];
			GameController.setSpeedLevel(options[4]);
			GameController.setDifficulty(options[5]);
			GameController.tutorial = options[6] == 1;
			GameController.applyDifficulty(GameController.modeIndex = options[7]);
		} catch (Exception e) {
		}
	}

	public static void saveProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("sq", true);
			write(store, 1, new byte[] { (byte) languageIndex, (byte) GameController.gridToggle,
							(byte) GameController.followToggle, (byte) GameController.panToggle,
							(byte) GameController.speedIndex, (byte) GameController.difficulty,
							(byte) (GameController.tutorial ? 1 : 0), (byte) GameController.modeIndex });
			if (GameController.isLevelLoaded()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				writeLevel(out, 3);
				write(store, 3 + GameController.currentLevel, bytes.toByteArray());
				bytes.reset();
				out.writeByte(GameController.currentLevel);
				out.writeBoolean(enemyTurn);
				out.writeByte(GameController.lives);
				out.writeByte(GameController.rewardIndex);
				out.write(GameController.rewards);
				out.writeByte(GameController.objectiveX);
				out.writeByte(GameController.objectiveY);
				out.writeByte(GameController.objectiveLevel);
				byte[][] tables = { GameController.zoneTable, GameController.flagTable, GameController.questTable,
								GameController.rewardTable };
				for (int i = 0; i < 4; ++i) {
					out.writeShort(tables[i].length);
					out.write(tables[i]);
				}
				writeLevel(out, 0);
				write(store, 2, bytes.toByteArray());
			}
			store.closeRecordStore();
		} catch (Exception e) {
			GameController.saveFailed = true;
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

	// ---- the level: map, objects, units ----

	/** Per unit type: health, action points, skill, reaction, speed. Types 0 to 2 are the squad. */
	private static final byte[] TYPES = { 100, 40, 60, 50, 4, 90, 44, 50, 60, 5, 110, 36, 70, 40, 3, 60, 30, 40, 40,
					3, 90, 34, 50, 50, 3 };
	/** Per weapon: damage, accuracy, cost, capacity, burst fire, shot frame, shot speed. */
	private static final byte[] WEAPONS = { 25, 80, 20, 12, 0, 0, 4, 20, 60, 16, 30, 1, 1, 5, 60, 70, 30, 4, 0, 2, 3 };
	private static final byte[] ARMORS = { 0, 10, 25 };
	private static int mapWidth;
	private static int mapHeight;
	/** Terrain per tile: 0 floor, 1 wall, 2 low cover. */
	private static byte[] tiles;
	/** 1 where the squad has looked. */
	private static byte[] seen;
	/** Doors, 4 bytes each: x, y, type (5 on the tile's north edge, 6 on its west edge), state (1 open). */
	private static byte[] objects = new byte[0];
	/** Route points, x and y, that the enemies patrol. */
	private static byte[] route = new byte[0];
	private static GameWorld[] units = new GameWorld[30];
	private static int unitCount;
	private static boolean enemyTurn;
	private static int cursorX;
	private static int cursorY;
	private static int keyTicks;
	public static Random randomSource = new Random();
	public int team;
	/** Where an enemy last saw a squad member, -1 for nowhere. */
	private int targetX = -1;
	private int targetY = -1;
	private boolean visible;
	private boolean reacted;

	private int[] fields() {
		return new int[] { x, y, height, status, onMap ? 1 : 0, characterId, weapon, ammo, shotAccuracy, shotCost,
						armor, armorPoints, actionPoints, crouched ? 1 : 0, skill, reaction, facing, typeId, level,
						health, powerCap, energy, speed, team, visible ? 1 : 0, reacted ? 1 : 0 };
	}

	private void setFields(DataInputStream in) throws IOException {
		int[] v = new int[26];
		for (int i = 0; i < v.length; ++i) {
			v[i] = in.readShort();
		}
		x = v[0];
		y = v[1];
		height = v[2];
		status = v[3];
		onMap = v[4] == 1;
		characterId = v[5];
		weapon = v[6];
		ammo = v[7];
		shotAccuracy = v[8];
		shotCost = v[9];
		armor = v[10];
		armorPoints = v[11];
		actionPoints = v[12];
		crouched = v[13] == 1;
		skill = v[14];
		reaction = v[15];
		facing = v[16];
		typeId = v[17];
		level = v[18];
		health = v[19];
		powerCap = v[20];
		energy = v[21];
		speed = v[22];
		team = v[23];
		visible = v[24] == 1;
		reacted = v[25] == 1;
	}

	/** Creates the squad: characters 0 to 2 as units 0 to 2, off the map until a level places them. */
	public static void resetCampaign() {
		unitCount = 0;
		for (int i = 0; i < 3; ++i) {
			GameWorld unit = new GameWorld(0, 0, 0, 0, 0, 0, 0, 0);
			initCharacter(unit, i);
			addUnit(unit);
		}
	}

	/** Map section: width, height, then a terrain byte per tile. */
	public static void loadMap(DataInputStream in) throws IOException {
		mapWidth = in.readByte();
		mapHeight = in.readByte();
		tiles = Assets.readBytes(in, mapWidth * mapHeight);
		seen = new byte[tiles.length];
	}

	/** Units section: the route points of the level's enemies, a count, then x and y each. */
	public static void loadUnits(DataInputStream in) throws IOException {
		route = Assets.readBytes(in, in.readByte() * 2);
	}

	/** Objects section: a count, then the doors' 4 bytes each. */
	public static void loadObjects(DataInputStream in) throws IOException {
		objects = Assets.readBytes(in, in.readByte() * 4);
	}

	/**
	 * Enemies section: a count, then x, y, facing, type, weapon and armour each. The difficulty
	 * preset scales their health and points.
	 */
	public static void loadEnemies(DataInputStream in) throws IOException {
		for (int n = in.readByte(); n > 0; --n) {
			byte[] e = Assets.readBytes(in, 6);
			GameWorld unit = new GameWorld(0, 0, 0, 0, 0, 0, 0, 0);
			initCharacter(unit, e[3]);
			setPosition(unit, e[0], e[1], e[2]);
			setInventory(unit, e[4], 0, e[5]);
			setTeam(unit, 1);
			addUnit(unit);
		}
	}

	/** Places the living squad members on the given tiles (x, y, facing each); null keeps them. */
	public static void setStartPositions(int[] positions) {
		for (int i = 0; positions != null && i < 3; ++i) {
			if (units[i].status == 0) {
				setPosition(units[i], positions[i * 3], positions[i * 3 + 1], positions[i * 3 + 2]);
			}
		}
	}

	/** Drops all but the squad, which is carried to the next level. */
	public static void clearUnits() {
		unitCount = Math.min(unitCount, 3);
		for (int i = 0; i < unitCount; ++i) {
			units[i].onMap = false;
		}
	}

	public static void clearMap() {
		tiles = null;
		mapWidth = mapHeight = 0;
	}

	public static void clearObjects() {
		objects = new byte[0];
	}

	public static void clearEffects() {
		animTicks = 0;
		animResult = 1;
		panning = false;
	}

	/** Map state, doors and the units from index first on. */
	private static void writeLevel(DataOutputStream out, int first) throws IOException {
		out.writeByte(mapWidth);
		out.writeByte(mapHeight);
		out.write(tiles);
		out.write(seen);
		out.writeByte(objects.length / 4);
		out.write(objects);
		out.writeByte(unitCount - first);
		for (int i = first; i < unitCount; ++i) {
			int[] v = units[i].fields();
			for (int j = 0; j < v.length; ++j) {
				out.writeShort(v[j]);
			}
		}
	}

	private static void readLevel(DataInputStream in) throws IOException {
		mapWidth = in.readByte();
		mapHeight = in.readByte();
		tiles = Assets.readBytes(in, mapWidth * mapHeight);
		seen = Assets.readBytes(in, tiles.length);
		objects = Assets.readBytes(in, in.readByte() * 4);
		for (int n = in.readByte(); n > 0; --n) {
			GameWorld unit = new GameWorld(0, 0, 0, 0, 0, 0, 0, 0);
			unit.setFields(in);
			addUnit(unit);
		}
	}

	/** Record 2 + level holds a level's state, record 2 slot 0; an empty record is no save. */
	private static byte[] readRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore("sq", false);
			byte[] data = store.getRecord(id);
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean hasSavedLevel(int level) {
		return readRecord(3 + level) != null;
	}

	public static void restoreLevel(int level) throws IOException {
		readLevel(new DataInputStream(new ByteArrayInputStream(readRecord(3 + level))));
	}

	public static int getSlotLevel(int slot) {
		byte[] data = readRecord(2 + slot);
		return data == null ? -1 : data[0];
	}

	/** Slot: level, turn side, lives, briefing, rewards, pending target, the four tables, the level. */
	public static void loadSlot(int slot, int level) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(readRecord(2 + slot)));
		in.readByte();
		enemyTurn = in.readBoolean();
		GameController.lives = in.readByte();
		GameController.rewardIndex = in.readByte();
		in.readFully(GameController.rewards);
		GameController.objectiveX = in.readByte();
		GameController.objectiveY = in.readByte();
		GameController.objectiveLevel = in.readByte();
		GameController.zoneTable = Assets.readBytes(in, Assets.readSize(in));
		GameController.flagTable = Assets.readBytes(in, Assets.readSize(in));
		GameController.questTable = Assets.readBytes(in, Assets.readSize(in));
		GameController.rewardTable = Assets.readBytes(in, Assets.readSize(in));
		unitCount = 0;
		readLevel(in);
	}

	public static void resetProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("sq", true);
			for (int id = 2; id < 8; ++id) {
				write(store, id, new byte[0]);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			GameController.saveFailed = true;
		}
	}

	public static GameWorld getUnit(int index) {
		return index < unitCount ? units[index] : null;
	}

	public static int getUnitCount() {
		return unitCount;
	}

	/** 0 for a unit that can act, its status otherwise. */
	public static int getUnitState(int index) {
		return units[index].status;
	}

	public static boolean isPlayerUnit(int index) {
		return units[index].team == 0;
	}

	public static void selectUnit(int index) {
		activeUnit = index;
		Screen.dirty = true;
	}

	public static void addUnit(GameWorld unit) {
		units[unitCount++] = unit;
	}

	public static void initCharacter(GameWorld unit, int characterId) {
		unit.characterId = unit.typeId = characterId;
		unit.health = TYPES[characterId * 5];
		unit.energy = unit.actionPoints = getMaxEnergy(characterId);
		unit.skill = TYPES[characterId * 5 + 2];
		unit.reaction = TYPES[characterId * 5 + 3];
		unit.speed = TYPES[characterId * 5 + 4];
		unit.level = 1;
	}

	public static void setPosition(GameWorld unit, int x, int y, int facing) {
		unit.x = x;
		unit.y = y;
		unit.facing = facing;
		unit.onMap = true;
	}

	/** Weapon with its rounds (0 fills it) and armour with its points. */
	public static void setInventory(GameWorld unit, int weapon, int ammo, int armor) {
		unit.weapon = weapon;
		unit.ammo = ammo > 0 ? ammo : getWeaponCapacity(weapon);
		unit.powerCap = getWeaponCapacity(weapon);
		unit.armor = armor;
		unit.armorPoints = getArmorPoints(armor);
	}

	public static void setStats(GameWorld unit, int skill, int reaction) {
		unit.skill = skill;
		unit.reaction = reaction;
	}

	/**
	 * Every enemy, from the map or a script, passes here: the difficulty preset scales its health,
	 * and it fires in the 50/60 mode, the one whose cost reaction fire checks.
	 */
	public static void setTeam(GameWorld unit, int team) {
		unit.team = team;
		if (team != 0) {
			unit.health = unit.health * GameController.baseHp / 100;
			unit.shotAccuracy = 50;
			unit.shotCost = 60;
		}
	}

	/** Sets the terrain of a tile; layer 0 keeps what the squad has seen, 1 reveals it. */
	public static void setTile(int x, int y, int layer, int tile) {
		tiles[y * mapWidth + x] = (byte) tile;
		seen[y * mapWidth + x] |= layer;
	}

	public static void invalidate() {
		updateFog(true);
		Screen.dirty = true;
	}

	/** Enemy types (3 on) take the difficulty preset's maximum. */
	public static int getMaxHealth(int typeId) {
		return TYPES[typeId * 5] * (typeId < 3 ? 100 : GameController.maxHp) / 100;
	}

	public static int getMaxEnergy(int typeId) {
		return TYPES[typeId * 5 + 1] * (typeId < 3 ? 100 : GameController.baseCost) / 100;
	}

	/** Rounds carried, in eighths; the unit sheet shows whole rounds against the weapon's capacity. */
	public static int getPower(int index) {
		units[index].powerCap = getWeaponCapacity(units[index].weapon);
		return getAmmo(index) * 8;
	}

	public static int getWeaponCapacity(int weapon) {
		return weapon < 0 ? 0 : WEAPONS[weapon * 7 + 3];
	}

	public static int getArmorPoints(int armor) {
		return ARMORS[armor];
	}

	public static void setPlayerTurn(boolean player) {
		enemyTurn = !player;
	}

	public static boolean isEnemyTurn() {
		return enemyTurn;
	}

	// ---- the view ----

	/** Tile to world pixels: the tile's centre, raised by height. */
	public static void mapToScreen(int[] point, int height) {
		point[0] = point[0] * 16 + 8;
		point[1] = point[1] * 16 + 8 - height;
	}

	public static void screenToMap(int[] point, int height) {
		point[0] /= 16;
		point[1] = (point[1] + height) / 16;
	}

	private static int clamp(int value, int max) {
		return Math.max(0, Math.min(value, max));
	}

	/** Centres the 128 x 108 view on a world pixel, within the map. */
	public static void setCamera(int x, int y) {
		cameraX = clamp(x - 64, mapWidth * 16 - 128);
		cameraY = clamp(y - 54, mapHeight * 16 - 108);
		Screen.dirty = true;
	}

	/** Puts the cursor on a tile. */
	public static void scrollTo(int x, int y) {
		cursorX = x * 16 + 8;
		cursorY = y * 16 + 8;
		Screen.dirty = true;
	}

	public static void centerOn(int index) {
		scrollTo(units[index].x, units[index].y);
		setCamera(cursorX, cursorY);
	}

	/** Moves the cursor to a tile and pans the camera there from fromX, fromY. */
	public static void panCamera(int x, int y, int fromX, int fromY) {
		scrollTo(x, y);
		setCamera(cursorX, cursorY);
		panFromX = fromX;
		panFromY = fromY;
		panToX = cameraX;
		panToY = cameraY;
		panning = true;
		animate(8, 1);
	}

	public static void getCursor(int[] point) {
		point[0] = cursorX;
		point[1] = cursorY;
	}

	public static boolean isOnScreen(int x, int y) {
		return x * 16 >= cameraX && x * 16 + 16 <= cameraX + 128 && y * 16 >= cameraY && y * 16 + 16 <= cameraY + 108;
	}

	/** Mode 0 puts the cursor back on the active unit. */
	public static void setCursorMode(int mode) {
		if (mode == 0) {
			scrollTo(units[activeUnit].x, units[activeUnit].y);
		}
	}

	/** The living unit on the tile under a world pixel, or -1. */
	public static int unitAt(int x, int y) {
		for (int i = 0; i < unitCount; ++i) {
			if (units[i].onMap && units[i].status == 0 && units[i].x == x / 16 && units[i].y == y / 16) {
				return i;
			}
		}
		return -1;
	}

	/** Held arrows move the cursor a tile every third tick; the camera follows it. */
	public static void updateMap() {
		int keys = Screen.heldKeys;
		if (keys != 0 && keyTicks-- <= 0) {
			keyTicks = 2;
			cursorX = 8 + clamp(cursorX - 8 + ((keys & 8) != 0 ? 16 : (keys & 4) != 0 ? -16 : 0), mapWidth * 16 - 16);
			cursorY = 8 + clamp(cursorY - 8 + ((keys & 2) != 0 ? 16 : (keys & 1) != 0 ? -16 : 0), mapHeight * 16 - 16);
			if (!isOnScreen(cursorX / 16, cursorY / 16)) {
				setCamera(cursorX, cursorY);
			}
			Screen.dirty = true;
		}
		if (Screen.keysUp) {
			Screen.heldKeys = 0;
			keyTicks = 0;
		}
	}

	public static void refreshView() {
		Screen.dirty = true;
	}

	/** A new board starts with the plain map, the cursor on the active unit. */
	public static void resetHud() {
		setGameMode(0);
		setCursorMode(0);
	}

	/** The status bar is drawn from the active unit on each paint: this asks for one. */
	public static void updateHud() {
		Screen.dirty = true;
	}

	private static int tile(int x, int y) {
		return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight ? 1 : tiles[y * mapWidth + x];
	}

	public static void drawTerrain(Graphics g) {
		for (int y = cameraY / 16; y < mapHeight && y * 16 < cameraY + 108; ++y) {
			for (int x = cameraX / 16; x < mapWidth && x * 16 < cameraX + 128; ++x) {
				if (seen[y * mapWidth + x] != 0) {
					Assets.sprites[1 + tile(x, y)].drawFrame(g, 0, x * 16 - cameraX, y * 16 - cameraY);
					if (GameController.gridToggle == 1) {
						g.setColor(0x303030);
						g.drawRect(x * 16 - cameraX, y * 16 - cameraY, 16, 16);
					}
				}
			}
		}
	}

	/** Doors as bars on their edge (closed filled), terminals (reward records) and the exit zone once marked. */
	public static void drawObjects(Graphics g) {
		for (int i = 0; i < objects.length; i += 4) {
			int x = objects[i] * 16 - cameraX;
			int y = objects[i + 1] * 16 - cameraY;
			g.setColor(0xa06020);
			if (objects[i + 2] == 5) {
				g.fillRect(x, y - 2, objects[i + 3] == 0 ? 16 : 3, 4);
			} else {
				g.fillRect(x - 2, y, 4, objects[i + 3] == 0 ? 16 : 3);
			}
		}
		byte[] rewards = GameController.rewardTable;
		for (int i = 0; i < rewards.length; i += 6) {
			if (rewards[i] == GameController.currentLevel && seen[rewards[i + 2] * mapWidth + rewards[i + 1]] != 0) {
				Assets.sprites[9].drawFrame(g, 0, rewards[i + 1] * 16 - cameraX + 4, rewards[i + 2] * 16 - cameraY + 4);
			}
		}
		if (!GameController.isSpecialZone(GameController.currentLevel + 1)) {
			return;
		}
		int zone = (GameController.currentLevel + 1) * 6;
		byte[] zones = GameController.zoneTable;
		g.setColor(0x40ff40);
		g.drawRect(zones[zone + 1] * 16 - cameraX, zones[zone + 2] * 16 - cameraY,
						(zones[zone + 3] - zones[zone + 1] + 1) * 16 - 1, (zones[zone + 4] - zones[zone + 2] + 1) * 16 - 1);
	}

	/** Squad members, and enemies while seen, with a tick towards their facing. */
	public static void drawUnits(Graphics g) {
		for (int i = 0; i < unitCount; ++i) {
			GameWorld unit = units[i];
			if (unit.onMap && unit.status == 0 && (unit.team == 0 || unit.visible)) {
				int x = unit.x * 16 - cameraX;
				int y = unit.y * 16 - cameraY;
				if (i == animUnit && animTicks > 0) {
					x -= STEP_X[unit.facing] * animTicks * 2;
					y -= STEP_Y[unit.facing] * animTicks * 2;
				}
				Assets.sprites[unit.team == 0 ? 7 : 8].drawFrame(g, unit.crouched ? 1 : 0, x, y + (unit.crouched ? 4 : 0));
				g.setColor(0xffffff);
				g.drawLine(x + 8, y + 8, x + 8 + STEP_X[unit.facing] * 7, y + 8 + STEP_Y[unit.facing] * 7);
			}
		}
		drawShot(g);
	}

	private static void drawShot(Graphics g) {
		if (shotTicks > 0 && GameController.state == 2) {
			Assets.sprites[10].drawFrame(g, shotFrame, shotToX + (shotFromX - shotToX) * animTicks / shotTicks - 2 - cameraX,
							shotToY + (shotFromY - shotToY) * animTicks / shotTicks - 2 - cameraY);
		}
	}

	public static void drawCursor(Graphics g) {
		g.setColor(0xffffff);
		g.drawRect(cursorX - 8 - cameraX, cursorY - 8 - cameraY, 15, 15);
	}

	/** A dot on each tile of the planned path while it is shown (state 7). */
	public static void drawPath(Graphics g, byte[] path, int length) {
		if (GameController.state != 7) {
			return;
		}
		int x = units[activeUnit].x;
		int y = units[activeUnit].y;
		g.setColor(0xffff00);
		for (int i = 0; i < length; ++i) {
			x += STEP_X[path[i]];
			y += STEP_Y[path[i]];
			g.fillRect(x * 16 + 6 - cameraX, y * 16 + 6 - cameraY, 4, 4);
		}
	}

	/** The active unit: name, health, points, fire mode and rounds; nothing for an unseen enemy. */
	public static void drawStatusBar(Graphics g) {
		GameWorld unit = units[activeUnit];
		g.setColor(0);
		g.fillRect(0, 108, 128, 20);
		if (unit.team != 0 && !unit.visible) {
			return;
		}
		Assets.fonts[0].drawString(g, 2, 108, getText("u" + unit.typeId) + " " + unit.health + "/"
						+ getMaxHealth(unit.typeId));
		Assets.fonts[0].drawString(g, 2, 118, getText("s50") + unit.actionPoints + " " + unit.shotAccuracy + "/"
						+ unit.shotCost + " " + getText("s51") + getAmmo(activeUnit));
	}

	public static void drawSelection(Graphics g) {
		g.setColor(0xffff00);
		g.drawRect(units[activeUnit].x * 16 - cameraX + 1, units[activeUnit].y * 16 - cameraY + 1, 13, 13);
	}

	public static void drawScreenMenu(Graphics g) {
		drawMenu(g);
	}

	/** State 11: the seen map, 4 pixels a tile; state 12: the squad's health and points. */
	public static void drawOverview(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		if (GameController.state == 11) {
			for (int i = 0; i < tiles.length; ++i) {
				g.setColor(seen[i] == 0 ? 0 : tiles[i] == 1 ? 0x808080 : 0x305020);
				g.fillRect(i % mapWidth * 4, i / mapWidth * 4, 4, 4);
			}
			for (int i = 0; i < unitCount; ++i) {
				if (units[i].onMap && units[i].status == 0 && (units[i].team == 0 || units[i].visible)) {
					g.setColor(units[i].team == 0 ? 0x40a0ff : 0xff4040);
					g.fillRect(units[i].x * 4, units[i].y * 4, 4, 4);
				}
			}
			return;
		}
		for (int i = 0; i < 3; ++i) {
			Assets.fonts[0].drawString(g, 4, 14 + i * 14, getText("u" + units[i].typeId) + " "
							+ (units[i].status == 0 ? units[i].health + " " + getText("s50") + units[i].actionPoints : "-"));
		}
	}

	public static void openMapOverview() {
		setGameMode(1);
	}

	public static void openStatusView() {
		setGameMode(1);
	}

	// ---- sight ----

	private static boolean sees(GameWorld viewer, GameWorld target) {
		return Math.abs(viewer.x - target.x) <= 6 && Math.abs(viewer.y - target.y) <= 6
						&& traceLine(viewer.x, viewer.y, viewer.height + 2 * eyeHeight(viewer) / 3, target.x,
										target.y, target.height + 2 * eyeHeight(target) / 3, false, null);
	}

	/**
	 * Squad sight (true): the fog lifts where it looks, enemies are seen only while in view.
	 * Enemy sight (false): each enemy remembers where it sees a squad member.
	 */
	public static void updateFog(boolean player) {
		for (int i = 0; i < unitCount; ++i) {
			if (player && units[i].team != 0) {
				units[i].visible = false;
			}
		}
		for (int i = 0; i < unitCount; ++i) {
			if (units[i].onMap && units[i].status == 0 && (units[i].team == 0) == player) {
				collectVisible(GameController.candidates, i, player, true);
				for (int j = 0; GameController.candidates[j] != -1; ++j) {
					GameWorld seen = units[GameController.candidates[j]];
					seen.visible |= player;
					if (!player) {
						units[i].targetX = seen.x;
						units[i].targetY = seen.y;
					}
				}
			}
		}
		Screen.dirty = true;
	}

	/** Lifts the fog that the squad sees. */
	public static void updateVisibility(int x, int y, int unit) {
		updateFog(true);
	}

	public static boolean isSeen(int index) {
		return units[index].visible;
	}

	public static void setSeen(boolean seen, int index) {
		units[index].visible = seen;
	}

	/**
	 * Fills out with the opponents that unit index sees, ending with -1 (living ones only when
	 * asked). With reveal, a squad member lifts the fog on the tiles it sees.
	 */
	public static void collectVisible(int[] out, int index, boolean reveal, boolean living) {
		GameWorld viewer = units[index];
		if (reveal && viewer.team == 0) {
			GameWorld spot = new GameWorld(0, 0, 0, 0, 0, 0, 0, 0);
			for (spot.y = Math.max(0, viewer.y - 6); spot.y <= Math.min(mapHeight - 1, viewer.y + 6); ++spot.y) {
				for (spot.x = Math.max(0, viewer.x - 6); spot.x <= Math.min(mapWidth - 1, viewer.x + 6); ++spot.x) {
					if (sees(viewer, spot)) {
						seen[spot.y * mapWidth + spot.x] = 1;
					}
				}
			}
		}
		int n = 0;
		for (int i = 0; i < unitCount; ++i) {
			GameWorld unit = units[i];
			if (unit.team != viewer.team && unit.onMap && (!living || unit.status == 0) && sees(viewer, unit)) {
				out[n++] = i;
			}
		}
		out[n] = -1;
	}

	private static int eyeHeight(GameWorld unit) {
		return unit.crouched ? 9 : 15;
	}

	/** Aim height of a unit: 15 standing, 9 crouched. */
	public static int getAimHeight(int index, boolean standing) {
		return eyeHeight(units[index]);
	}

	private static boolean closedDoor(int x, int y, int type) {
		int door = findObject(x, y, type == 5 ? 1 : 2);
		return door >= 0 && objects[door * 4 + 3] == 0;
	}

	/**
	 * Follows the line from one tile and height to another. Walls, closed doors and low cover
	 * (height 8) under the line block it. With result, the line is a shot: it also stops at the
	 * first living unit that it passes below the unit's top, and result gets the end tile, its
	 * height, the unit hit (or -1) and 1 when the line was blocked.
	 */
	public static boolean traceLine(int x1, int y1, int h1, int x2, int y2, int h2, boolean unused, int[] result) {
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1)) * 2;
		int px = x1;
		int py = y1;
		int hit = -1;
		boolean clear = true;
		for (int s = 1; s <= steps && clear && hit < 0; ++s) {
			int x = (int) Math.floor(x1 + (x2 - x1) * s / (double) steps + 0.5);
			int y = (int) Math.floor(y1 + (y2 - y1) * s / (double) steps + 0.5);
			int h = h1 + (h2 - h1) * s / steps;
			if (x != px && closedDoor(Math.max(x, px), py, 6) || y != py && closedDoor(x, Math.max(y, py), 5)) {
				clear = false;
			} else if ((x != x2 || y != y2) && (tile(x, y) == 1 || tile(x, y) == 2 && h < 8)) {
				clear = false;
			} else {
				px = x;
				py = y;
				int unit = unitAt(x * 16, y * 16);
				if (result != null && (x != x1 || y != y1) && unit >= 0 && h <= eyeHeight(units[unit]) + 2) {
					hit = unit;
				}
			}
		}
		if (result != null) {
			result[0] = px;
			result[1] = py;
			result[2] = h2;
			result[3] = hit;
			result[4] = clear ? 0 : 1;
		}
		return clear;
	}

	// ---- moving ----

	/** Steps per direction: 0 east, 1 south, 2 west, 3 north. */
	private static final int[] STEP_X = { 1, 0, -1, 0 };
	private static final int[] STEP_Y = { 0, 1, 0, -1 };
	private static int animTicks;
	private static int animResult;
	private static int animUnit = -1;
	private static boolean panning;
	private static int panFromX;
	private static int panFromY;
	private static int panToX;
	private static int panToY;

	private static int shotTicks;
	private static int shotFromX;
	private static int shotFromY;
	private static int shotToX;
	private static int shotToY;
	private static int shotFrame;
	private static int shotUnit;
	private static int shooterIndex;

	private static void animate(int ticks, int result) {
		animTicks = ticks;
		animResult = result;
		Screen.dirty = true;
	}

	/**
	 * Plays the running animation one tick on; 0 while it runs, then its result: 1 for a step,
	 * turn, pan or miss, 2 for a hit (whose impact then plays and answers 3), 1 after a resolved hit.
	 */
	public static int updateAnimation() {
		Screen.dirty = true;
		if (animTicks > 0) {
			--animTicks;
			if (panning) {
				cameraX = panToX + (panFromX - panToX) * animTicks / 8;
				cameraY = panToY + (panFromY - panToY) * animTicks / 8;
			} else if (animUnit >= 0 && GameController.moveRequested && GameController.followToggle == 1) {
				GameWorld unit = units[animUnit];
				setCamera(unit.x * 16 + 8 - STEP_X[unit.facing] * animTicks * 2, unit.y * 16 + 8 - STEP_Y[unit.facing] * animTicks * 2);
			}
			return 0;
		}
		panning = false;
		animUnit = -1;
		shotTicks = 0;
		int result = animResult;
		if (result == 2) {
			animate(4, 3);
		}
		return result;
	}

	/** Direction of the larger move from one tile to another. */
	public static int directionTo(int fromX, int fromY, int toX, int toY) {
		int dx = toX - fromX;
		int dy = toY - fromY;
		return Math.abs(dx) >= Math.abs(dy) ? (dx >= 0 ? 0 : 2) : (dy > 0 ? 1 : 3);
	}

	/** Quarter turns from facing to direction: 1 clockwise, -1 anticlockwise, 2 about. */
	public static int turnDelta(int direction, int facing) {
		int delta = (direction - facing + 4) % 4;
		return delta == 3 ? -1 : delta;
	}

	public static int turnSteps(int delta) {
		return Math.abs(delta);
	}

	/** Turn 10 is a quarter clockwise, 11 anticlockwise. */
	public static void rotateUnit(int index, int turn, int argument) {
		units[index].facing = (units[index].facing + (turn == 10 ? 1 : 3)) % 4;
		animate(2, 1);
	}

	public static void toggleCrouch(int index) {
		units[index].crouched = !units[index].crouched;
		animate(2, 1);
	}

	/** One tile on; the unit is drawn sliding there over 8 ticks. */
	public static void moveUnit(int index, int direction) {
		units[index].x += STEP_X[direction];
		units[index].y += STEP_Y[direction];
		units[index].facing = direction;
		animUnit = index;
		animate(8, 1);
	}

	private static boolean canStep(int x, int y, int direction) {
		int nx = x + STEP_X[direction];
		int ny = y + STEP_Y[direction];
		return tile(nx, ny) == 0 && unitAt(nx * 16, ny * 16) < 0
						&& !closedDoor(direction == 0 ? nx : x, direction == 1 ? ny : y, direction % 2 == 0 ? 6 : 5);
	}

	/** Shortest path of at most 60 steps around walls, cover, closed doors and units; 0 if none. */
	public static int findPath(int fromX, int fromY, int toX, int toY, byte[] path) {
		byte[] from = new byte[mapWidth * mapHeight];
		int[] queue = new int[from.length];
		int tail = 1;
		queue[0] = fromY * mapWidth + fromX;
		from[queue[0]] = 5;
		for (int head = 0; head < tail; ++head) {
			int t = queue[head];
			if (t == toY * mapWidth + toX) {
				int length = 0;
				for (int u = t; from[u] != 5; u -= STEP_Y[from[u] - 1] * mapWidth + STEP_X[from[u] - 1]) {
					++length;
				}
				for (int u = t, i = length; from[u] != 5 && length <= 60; u -= STEP_Y[from[u] - 1] * mapWidth + STEP_X[from[u] - 1]) {
					path[--i] = (byte) (from[u] - 1);
				}
				return length <= 60 ? length : 0;
			}
			for (int d = 0; d < 4; ++d) {
				int next = t + STEP_Y[d] * mapWidth + STEP_X[d];
				if (canStep(t % mapWidth, t / mapWidth, d) && from[next] == 0) {
					from[next] = (byte) (d + 1);
					queue[tail++] = next;
				}
			}
		}
		return 0;
	}

	/** The door of the given orientation (1 north edge, 2 west edge) on a tile, or -1. */
	public static int findObject(int x, int y, int orientation) {
		for (int i = 0; i < objects.length; i += 4) {
			if (objects[i] == x && objects[i + 1] == y && objects[i + 2] == (orientation == 1 ? 5 : 6)) {
				return i / 4;
			}
		}
		return -1;
	}

	public static int getObjectType(int object) {
		return objects[object * 4 + 2];
	}

	public static int getObjectState(int object) {
		return objects[object * 4 + 3];
	}

	public static void toggleDoor(int x, int y, int type) {
		objects[findObject(x, y, type == 5 ? 1 : 2) * 4 + 3] ^= 1;
		Screen.dirty = true;
	}

	// ---- shooting, the enemy phase, leaving a level ----

	/** Whether the squad sees an opponent it did not see before; those come into view. */
	public static boolean hasNewContacts(int[] candidates, boolean player) {
		boolean found = false;
		for (int i = 0; player && candidates[i] != -1; ++i) {
			if (!units[candidates[i]].visible) {
				units[candidates[i]].visible = found = true;
			}
		}
		return found;
	}

	public static int getAmmo(int index) {
		return units[index].ammo;
	}

	public static int hitChance(int distance, int skill, int accuracy) {
		return Math.max(5, Math.min(95, accuracy * skill / 50 - distance * 2));
	}

	public static int distanceBetween(int a, int b) {
		return Math.max(Math.abs(units[a].x - units[b].x), Math.abs(units[a].y - units[b].y));
	}

	public static int random(int n) {
		return randomSource.nextInt(n);
	}

	public static int getWeaponAccuracy(int weapon) {
		return WEAPONS[weapon * 7 + 1];
	}

	public static int getWeaponCost(int weapon) {
		return WEAPONS[weapon * 7 + 2];
	}

	public static boolean canBurstFire(int weapon) {
		return WEAPONS[weapon * 7 + 4] == 1;
	}

	public static int getShotFrame(int weapon) {
		return WEAPONS[weapon * 7 + 5];
	}

	public static int getShotSpeed(int weapon) {
		return WEAPONS[weapon * 7 + 6];
	}

	public static void faceTarget(int target, int x, int y) {
		if (target >= 0) {
			units[target].facing = directionTo(units[target].x, units[target].y, x, y);
		}
	}

	public static int[] computeTrajectory(int chance, int targetX, int targetY, int shooterX, int shooterY) {
		if (random(100) < chance) {
			return new int[] { targetX, targetY, 0 };
		}
		return new int[] { targetX + random(3) - 1, targetY + random(3) - 1, 8 + random(6) };
	}

	public static void prepareShot(int shooter) {
		--units[shooter].ammo;
	}

	public static void launchProjectile(int targetX, int targetY, int endX, int endY, int endHeight, int fromX,
					int fromY, int fromHeight, int frame, int speed, int hitUnit, int hitPart, int shooter) {
		shotFromX = fromX * 16 + 8;
		shotFromY = fromY * 16 + 8;
		shotToX = endX * 16 + 8;
		shotToY = endY * 16 + 8;
		shotFrame = frame;
		shotUnit = hitUnit;
		shooterIndex = shooter;
		animTicks = shotTicks = 1 + Math.max(Math.abs(endX - fromX), Math.abs(endY - fromY)) * 16 / speed;
		animResult = hitUnit >= 0 ? 2 : 1;
	}

	public static void beginResolution() {
		GameWorld unit = units[shotUnit];
		GameWorld shooter = units[shooterIndex];
		int damage = WEAPONS[shooter.weapon * 7] * (shooter.team == 0 ? 100 : GameController.baseDamage) / 100;
		unit.health -= Math.max(0, damage - unit.armorPoints);
		if (unit.health <= 0) {
			unit.health = 0;
			unit.status = 1;
			unit.onMap = false;
		}
		animate(6, 1);
	}

	public static void drawAnimation(Graphics g) {
		g.setColor(0xffa000);
		g.fillRect(shotToX - 6 - cameraX, shotToY - 6 - cameraY, 12, 12);
	}

	public static boolean isGameOver() {
		for (int i = 0; i < unitCount; ++i) {
			if (units[i].team == 0 && units[i].status == 0) {
				return false;
			}
		}
		return true;
	}

	public static boolean hasReacted(int index) {
		return units[index].reacted;
	}

	public static void setReacted(boolean reacted, int index) {
		units[index].reacted = reacted;
	}

	public static int getEnemyCount() {
		int count = 0;
		for (int i = 0; i < unitCount; ++i) {
			if (units[i].team != 0 && units[i].onMap && units[i].status == 0) {
				++count;
			}
		}
		return count;
	}

	/** The enemy phase: the enemy acting now, whether it has walked, and the phases so far. */
	private static int aiIndex;
	private static boolean aiMoved;
	private static int aiRound;
	/** The squad members that the acting enemy sees. */
	private static int[] sighted = new int[30];

	public static void startAi() {
		aiIndex = 0;
		aiMoved = false;
		++aiRound;
	}

	/**
	 * Lets one enemy act through the command queue: it shoots at a squad member it sees while
	 * its points last, otherwise walks once towards where it last saw one, or along its route.
	 * The enemy-turn screen shows while the acting enemy is out of the squad's view. True when
	 * every enemy is done.
	 */
	public static boolean runEnemyTurn() {
		for (; aiIndex < unitCount; ++aiIndex, aiMoved = false) {
			GameWorld enemy = units[aiIndex];
			if (enemy.team == 0 || !enemy.onMap || enemy.status != 0) {
				continue;
			}
			activeUnit = aiIndex;
			collectVisible(sighted, aiIndex, false, true);
			enemy.visible = sighted[0] >= 0;
			GameController.setPaused(!enemy.visible);
			if (sighted[0] >= 0) {
				GameWorld target = units[sighted[0]];
				enemy.targetX = target.x;
				enemy.targetY = target.y;
				if (enemy.weapon >= 0 && enemy.ammo > 0
								&& enemy.actionPoints >= getWeaponCost(enemy.weapon) * enemy.shotCost / 100) {
					int height = target.height + 2 * eyeHeight(target) / 3;
					int chance = hitChance(distanceBetween(aiIndex, sighted[0]), enemy.skill,
									getWeaponAccuracy(enemy.weapon) * enemy.shotAccuracy / 100 * (2 + aiLevel) / 3);
					GameController.enqueueTurns(directionTo(enemy.x, enemy.y, target.x, target.y), 1);
					GameController.enqueueCombat(target.x, target.y, height, enemy.x, enemy.y,
									enemy.height + 2 * eyeHeight(enemy) / 3, getShotFrame(enemy.weapon),
									getShotSpeed(enemy.weapon), chance, true, aiIndex);
					GameController.startPlayback(false);
					return false;
				}
			}
			if (!aiMoved && enemy.actionPoints >= 2) {
				aiMoved = true;
				int point = (aiIndex + aiRound) % (route.length / 2) * 2;
				int toX = enemy.targetX >= 0 ? enemy.targetX : route[point];
				int toY = enemy.targetX >= 0 ? enemy.targetY : route[point + 1];
				byte[] path = new byte[60];
				int steps = 0;
				// The place itself may be taken, so the walk aims next to it.
				for (int d = 0; d < 4 && steps == 0; ++d) {
					steps = findPath(enemy.x, enemy.y, toX + STEP_X[d], toY + STEP_Y[d], path);
				}
				int x = enemy.x;
				int y = enemy.y;
				for (int i = 0; i < Math.min(steps, enemy.actionPoints / 2); ++i) {
					x += STEP_X[path[i]];
					y += STEP_Y[path[i]];
				}
				if (steps > 0 && GameController.planPath(enemy.x, enemy.y, x, y)) {
					GameController.startPlayback(false);
					return false;
				}
			}
		}
		return true;
	}

	/** Ends the enemy phase and hands the turn back to the squad. */
	public static void finishEnemyPhase() {
		aiIndex = unitCount;
		enemyTurn = false;
	}

	public static void resetTurnState(boolean player) {
		for (int i = 0; i < unitCount; ++i) {
			units[i].reacted = false;
		}
	}

	public static void refillPoints(boolean player) {
		for (int i = 0; i < unitCount; ++i) {
			if ((units[i].team == 0) == player) {
				units[i].actionPoints = units[i].energy;
			}
		}
	}

	/** Forgets the places where enemies last saw the squad: all, or those already reached. */
	public static void clearMarkers(boolean all) {
		for (int i = 0; i < unitCount; ++i) {
			if (all || units[i].x == units[i].targetX && units[i].y == units[i].targetY) {
				units[i].targetX = units[i].targetY = -1;
			}
		}
	}

	public static void drawEnemyTurn(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, 108);
		String text = getText("s52");
		Assets.fonts[0].drawString(g, (128 - Assets.fonts[0].stringWidth(text)) / 2, 48, text);
	}

	/** The one-based number of the level being left, and the ticks its curtain has fallen. */
	private static int leavingLevel;
	private static int transitionTicks;

	public static void startLevelTransition(int level) {
		leavingLevel = level;
		transitionTicks = 0;
	}

	public static void tickTransition() {
		++transitionTicks;
		Screen.dirty = true;
	}

	public static boolean isTransitionDone() {
		return transitionTicks >= 16;
	}

	public static void drawTransition(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 128, transitionTicks * 8);
	}

	/** The one-based number of the level to load: the one below the level left; 0 ends the campaign. */
	public static int getNextLevel() {
		return leavingLevel - 1;
	}
}
