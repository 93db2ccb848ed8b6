/*
 * Keeps the two shared fonts and a 12-slot sprite table for the game, loading each sheet from the
 * jar by its number and dropping it by clearing the slot; it also opens jar resources as data
 * streams and reads sized blocks from them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, sprite sheets and the resources in the jar.
 */
public final class Assets {
	public static GameWorld[] fonts = {
					new GameWorld(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff),
					new GameWorld(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0) };
	/**
	 * Indexed by the number in the sheet's file name; an unloaded or failed sheet leaves its slot
	 * null.
	 */
	public static GameWorld[] sprites = new GameWorld[12];
	public static Assets dataArchive = new Assets();
	/**
	 * Both names refer to one object, so level data and other data come from the same jar.
	 */
	public static Assets levelArchive = dataArchive;

	public DataInputStream open(String name) {
		return new DataInputStream(getClass().getResourceAsStream("/" + name));
	}

	public static int readSize(DataInputStream in) throws IOException {
		return in.readShort();
	}

	public static byte[] readBytes(DataInputStream in, int size) throws IOException {
		byte[] bytes = new byte[size];
		in.readFully(bytes);
		return bytes;
	}

	public static short[] readShorts(DataInputStream in, int count) throws IOException {
		short[] shorts = new short[count];
		for (int i = 0; i < count; ++i) {
			shorts[i] = in.readShort();
		}
		return shorts;
	}

	/**
	 * Loads sheet "p" + index + ".png", cut into frames of the given size.
	 */
	static void load(int index, int frameWidth, int frameHeight) {
		try {
			// If the image cannot be read, the slot keeps whatever it held before.
			sprites[index] = new GameWorld(Image.createImage("/p" + index + ".png"), frameWidth, frameHeight);
		} catch (IOException e) {
		}
	}

	public static void loadMenu() {
		load(0, 128, 128);
	}

	public static void unloadMenu() {
		sprites[0] = null;
	}

	/** Terrain (1 floor, 2 wall, 3 cover), squad and enemies (standing, crouched), terminals, shots. */
	private static final int[] LEVEL_SHEETS = { 1, 2, 3, 7, 8, 9, 10 };

	public static void loadLevel(int level) {
		for (int i = 0; i < 7; ++i) {
			// Sheets 1, 2, 3, 7 and 8 get 16 x 16 frames, sheet 9 gets 8 x 8, and sheet 10 gets 4
			// x 4.
			load(LEVEL_SHEETS[i], i < 5 ? 16 : i == 5 ? 8 : 4, i < 5 ? 16 : i == 5 ? 8 : 4);
		}
	}

	public static void unloadLevel() {
		for (int i = 0; i < 7; ++i) {
			// Sheets 0, 5 and 11 stay loaded.
			sprites[LEVEL_SHEETS[i]] = null;
		}
	}
}
