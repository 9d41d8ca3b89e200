package game.actor;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every sprite of the game: the hero, enemies, items, the HUD pictures, the level labels and the
 * director that runs the menus. MainCanvas keeps 35 of them in its pool and a few fixed ones.
 */
public class Actor {
	// Image id of each anim. Id 7 has no picture: anims on it draw text or nothing. Example: anim 1,
	// the hero, is drawn from sheet 8 (hero.rle).
	public static final int animIds[] = { 7, 8, 9, 9, 12, 11, 11, 5, 10, 12, 12, 7, 7, 11, 13, 11, 7,
		7, 7, 10, 6, 15, 16 };

	// Image id of each PNG in img.bin, in file order.
	public static final int speedTable[] = { 2, 3, 4, 5, 6, 10, 15, 16 };

	// Full hp by kind (row) and difficulty (column). Row 0 is the hero, 14 the last boss.
	public static final int hpTable[][] = { { 60 }, { 120 }, { 20 }, { 14 }, { 1 }, { 140 },
		{ 160 }, { 1 }, { 1 }, { 6 }, { 1 }, { 1 }, { 1 }, { 1 }, { 220 }, { 180 } };

	// frames[anim][state] holds 7 shorts a frame: source x, y, width, height on the sheet, the
	// offset of the frame's top left from the anchor, and the ticks it is shown.
	static short frames[][][];

	static Actor hero;
	static Actor savedHero;
	static boolean scriptDone;
	static int waveIndex;
	static int spawnIndex;
	static int spawnDelay;
	static int hintTimer;
	static int comboHits;
	static boolean introDone;
	static boolean hintShown;
	static boolean messageShown;
	static boolean tutorialA;
	static boolean tutorialB;
	static boolean helpShown;
	static int progressStep;
	static Actor grabbedActor;
	static Actor focusActor;
	static int bossPhase;
	static boolean wavePending;

	public int posX;
	public int posY;
	public int baseY;
	public boolean flags[] = new boolean[1];
	public int kind;
	public int hp;
	public int uid;
	public boolean removed;

	int anim;
	int state;
	int frame;
	int ticks;
	int palette;
	int recordFlags;
	int param;
	int timer;
	String text;

	public Actor() {
		resetFields();
	}

	public static void initFrames(int count) {
		frames = new short[count][][];
	}

	/**
	 * Reads anim i: u8 state count, then per state u8 frame count and 13 bytes a frame (u16 x, y,
	 * w, h on the sheet, s16 offset x, y, u8 ticks). Returns the bytes read.
	 */
	public static int readSprite(DataInputStream stream, int i) {
		int states = MainCanvas.readU8(stream);
		int read = 1;
		frames[i] = new short[states][];
		for (int s = 0; s < states; s++) {
			int count = MainCanvas.readU8(stream);
			read += 1 + 13 * count;
			frames[i][s] = new short[count * 7];
			for (int f = 0; f < count * 7; f++) {
				frames[i][s][f] = (short) (f % 7 == 6 ? MainCanvas.readU8(stream) : MainCanvas.readU16(stream));
			}
		}
		MainCanvas.randomRangeStub(animIds[i]);
		return read;
	}

	public void setAnim(int a) {
		anim = a;
		state = 0;
		frame = 0;
		ticks = 0;
	}

	public void setSubState(int s, boolean hold) {
		if (hold && s == state)
			return;
		state = s;
		frame = 0;
		ticks = 0;
	}

	public void animate() {
		short[] f = currentFrames();
		if (f == null || f.length == 0)
			return;
		if (++ticks >= f[frame * 7 + 6]) {
			ticks = 0;
			frame = (frame + 1) % (f.length / 7);
		}
	}

	short[] currentFrames() {
		if (frames == null || frames[anim] == null || state >= frames[anim].length)
			return null;
		return frames[anim][state];
	}

	/**
	 * Draws the current frame with its anchor at (posX >> 8) - x, (posY >> 8) - y. A world sprite
	 * is 24 px lower, under the HUD, and clipped to the map view.
	 */
	public void draw(int x, int y, boolean world) {
		Graphics g = MainCanvas.currentGraphics;
		if (kind == 12) {
			drawLabel(g);
			return;
		}
		short[] f = currentFrames();
		int id = animIds[anim];
		if (f == null || f.length == 0 || id == 7 || g == null)
			return;
		int o = frame * 7;
		int w = f[o + 2];
		int h = f[o + 3];
		int dx = (posX >> 8) - x + f[o + 4];
		int dy = (posY >> 8) - y + f[o + 5];
		if (flags[0])
			dx = (posX >> 8) - x - f[o + 4] - w;
		if (world) {
			dy += 24;
			g.setClip(0, 24, 176, 184);
			g.clipRect(0, 24, 176, 184);
		} else {
			g.setClip(0, 0, 176, 208);
			g.clipRect(0, 0, 176, 208);
		}
		int slot = id - 2;
		Image[] set = MainCanvas.images[slot];
		if (set != null) {
			Image img = set[palette < set.length ? palette : 0];
			if (img == null)
				return;
			g.clipRect(dx, dy, w, h);
			if (flags[0])
				MainCanvas.directGraphics.drawImage(img, dx - (img.getWidth() - f[o] - w), dy - f[o + 1], 20, 0x2000);
			else
				g.drawImage(img, dx - f[o], dy - f[o + 1], 20);
		} else if (MainCanvas.rleData[slot] != null) {
			g.drawRGB(rlePixels(slot, f[o], f[o + 1], w, h), 0, w, dx, dy, w, h, true);
		}
	}

	/**
	 * One frame of an .rle sheet through this anim's palette: each 4-bit index becomes its ARGB
	 * entry. Facing left reverses each row. Example: index 15 of a 16-entry palette is 0, clear.
	 */
	int[] rlePixels(int slot, int sx, int sy, int w, int h) {
		int[] pal = MainCanvas.frameShapes[anim][palette < MainCanvas.frameShapes[anim].length ? palette : 0];
		int sheetW = MainCanvas.imageSizes[slot * 2];
		byte[] src = MainCanvas.rleData[slot];
		int[] rgb = new int[w * h];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				rgb[j * w + (flags[0] ? w - 1 - i : i)] = pal[src[(sy + j) * sheetW + sx + i]];
		return rgb;
	}

	/**
	 * The frame box in world pixels against rect {x, y, w, h} moved by x, y (both fixed point),
	 * each side widened by margin.
	 */
	public boolean overlapsCamera(int x, int y, short[] rect, int margin) {
		short[] f = currentFrames();
		if (f == null || f.length == 0)
			return false;
		int o = frame * 7;
		int left = (posX >> 8) + (flags[0] ? -f[o + 4] - f[o + 2] : f[o + 4]);
		int top = (posY >> 8) + f[o + 5];
		int rx = (x >> 8) + rect[0] - margin;
		int ry = (y >> 8) + rect[1] - margin;
		return left < rx + rect[2] + 2 * margin && rx < left + f[o + 2]
				&& top < ry + rect[3] + 2 * margin && ry < top + f[o + 3];
	}

	public int speedFor() {
		return hpTable[kind][MainCanvas.difficultyIndex];
	}

	public void resetFields() {
		posX = posY = baseY = 0;
		flags[0] = false;
		kind = -1;
		hp = 0;
		uid = -1;
		removed = true;
		anim = state = frame = ticks = 0;
		palette = recordFlags = param = timer = 0;
		text = null;
	}

	/**
	 * A level record into the actor. off points at the record's length field; the layout is in the
	 * design notes: kind, anim, flags, palette at +2 to +5, x and y at +6 and +8, hp at +18, the
	 * parameter at +20. An hp of 0 means full.
	 */
	public void readState(byte[] data, int off) {
		setAnim(data[off + 3] & 0xff);
		kind = data[off + 2] & 0xff;
		recordFlags = data[off + 4] & 0xff;
		palette = data[off + 5] & 0xff;
		posX = MainCanvas.readU16At(data, off + 6) << 8;
		baseY = posY = MainCanvas.readU16At(data, off + 8) << 8;
		hp = MainCanvas.readU16At(data, off + 18);
		if (hp == 0)
			hp = speedFor();
		param = data[off + 20] & 0xff;
	}

	/**
	 * The actor back into its record: position, hp and flags, so it spawns again as it left.
	 */
	public void writeState(byte[] data, int off) {
		data[off + 4] = (byte) recordFlags;
		data[off + 6] = (byte) (posX >> 16);
		data[off + 7] = (byte) (posX >> 8);
		data[off + 8] = (byte) (baseY >> 16);
		data[off + 9] = (byte) (baseY >> 8);
		data[off + 18] = (byte) (hp >> 8);
		data[off + 19] = (byte) hp;
	}

	public void copyFrom(Actor other) {
		posX = other.posX;
		posY = other.posY;
		baseY = other.baseY;
		flags[0] = other.flags[0];
	}

	/**
	 * Set-up after setAnim (spawnSprite) or readState (spawnPoolSprite), by kind. Example: the hero's
	 * record makes it Actor.hero and the camera's target.
	 */
	public void think() {
		if (kind == 0 && uid >= 0) {
			hero = this;
			MainCanvas.cameraTarget = this;
		}
	}

	/**
	 * One frame of behaviour by kind. The director (anim 11) runs the menus; pool sprites animate.
	 */
	public void update() {
		if (anim == 11) {
			runMenus();
			return;
		}
		if (kind == 12) {
			if (--timer < 0)
				reset();
			return;
		}
		animate();
	}

	/**
	 * Back to the pool. A level sprite is written back to its record first, so it can spawn again.
	 */
	public void reset() {
		if (uid >= 0 && MainCanvas.spriteIndex != null && MainCanvas.spriteIndex[uid] >= 0)
			MainCanvas.refreshSprite(this);
		removed = true;
		uid = -1;
	}

	public void linkTo(int change, Actor from) {
		hp += change;
	}

	public static void clearEvent() {
		scriptDone = false;
		waveIndex = 0;
		spawnIndex = 0;
		spawnDelay = 0;
		savedHero = null;
	}

	/**
	 * A text shown over the map for ticks frames after delay frames, centred, its first line at y.
	 * Lines are split at '&'. Example: a level title of two lines shows for 50 frames.
	 */
	public static Actor spawnLabel(String s, int y, int delay, int x, int ticks, boolean side) {
		Actor a = MainCanvas.spawnSprite(12);
		if (a != null) {
			a.kind = 12;
			a.text = s;
			a.posX = x;
			a.posY = y;
			a.param = side ? 1 : 0;
			a.ticks = ticks;
			a.timer = delay + ticks;
			a.baseY = Integer.MAX_VALUE;
		}
		return a;
	}

	void drawLabel(Graphics g) {
		if (timer < ticks)
			MainCanvas.drawTextLines(text, posX, posY + 24, g, 2, 255, 255, 255, 0, 208, param != 0, true);
	}

	// the director: the title menu and the pause menu

	static final String titleMenu[] = { "\u041d\u041e\u0412\u0410\u042f \u0418\u0413\u0420\u0410", "",
		"\u0423\u041f\u0420\u0410\u0412\u041b\u0415\u041d\u0418\u0415", "\u041e\u0411 \u0418\u0413\u0420\u0415",
		"\u0412\u042b\u0425\u041e\u0414" };
	static final String pauseMenu[] = { "\u041f\u0420\u041e\u0414\u041e\u041b\u0416\u0418\u0422\u042c", "",
		"\u0423\u041f\u0420\u0410\u0412\u041b\u0415\u041d\u0418\u0415", "\u0412\u042b\u0425\u041e\u0414" };

	/**
	 * The menus show one item between two rings. Left or up goes back, right or down forward,
	 * wrapping; action chooses. Item 1 of both menus turns the sound on or off.
	 */
	void runMenus() {
		if (MainCanvas.screenState == 2) {
			if (waveIndex != 0 && spawnIndex >= MainCanvas.dialogue[waveIndex - 1].length) {
				waveIndex = 0;
				scriptDone = false;
			}
			if (!MainCanvas.retryMode) {
				if (MainCanvas.isStartPressed()) {
					// Pausing freezes every sprite and the clock through scriptDone.
					MainCanvas.retryMode = true;
					scriptDone = true;
					MainCanvas.menuIndex = 0;
				}
				return;
			}
		} else if (MainCanvas.screenState != 0) {
			return;
		}
		String[] items = MainCanvas.screenState == 0 ? titleMenu : pauseMenu;
		if (MainCanvas.isUpPressed())
			MainCanvas.menuIndex = MainCanvas.modIndex(MainCanvas.menuIndex, items.length, -1);
		else if (MainCanvas.isDownPressed())
			MainCanvas.menuIndex = MainCanvas.modIndex(MainCanvas.menuIndex, items.length, 1);
		else if (MainCanvas.isActionPressed()) {
			choose(MainCanvas.menuIndex == items.length - 1 ? 4 : MainCanvas.menuIndex);
			return;
		}
		Graphics g = MainCanvas.currentGraphics;
		String item = MainCanvas.menuIndex == 1 ? (MainCanvas.sfxOn ? "\u0417\u0412\u0423\u041a \u0412\u041a\u041b"
				: "\u0417\u0412\u0423\u041a \u0412\u042b\u041a\u041b") : items[MainCanvas.menuIndex];
		MainCanvas.drawRingLeft(g, 30, 186, 12, 14);
		MainCanvas.drawOutlinedText(g, 255, 255, 255, item, 1, 41, 190, 88, 180, 17, MainCanvas.boldFont);
		MainCanvas.drawRing(g, 146, 186, 12, 14);
	}

	/**
	 * Item 0 starts a new game on the title and continues when paused, 1 is the sound, 2 the
	 * controls, 3 the about text (title only) and 4 the exit: from the title out of the game, from
	 * the pause menu to the title.
	 */
	void choose(int item) {
		MainCanvas canvas = MainCanvas.instance;
		boolean title = MainCanvas.screenState == 0;
		switch (item) {
		case 0:
			if (title) {
				canvas.resetGame();
				canvas.setScreen(11);
			} else {
				MainCanvas.retryMode = false;
				scriptDone = false;
			}
			break;
		case 1:
			MainCanvas.sfxOn = !MainCanvas.sfxOn;
			if (!MainCanvas.sfxOn)
				MainCanvas.stopSound();
			break;
		case 2:
			canvas.setScreen(7);
			break;
		case 3:
			canvas.setScreen(8);
			break;
		case 4:
			MainCanvas.menuIndex = 0;
			if (title) {
				canvas.setScreen(3);
			} else {
				MainCanvas.retryMode = false;
				scriptDone = false;
				canvas.setScreen(0);
			}
			break;
		}
	}
}
