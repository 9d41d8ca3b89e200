package game.actor;

import com.nokia.mid.ui.DirectGraphics;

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
	public static final int pngImageIds[] = { 2, 3, 4, 5, 6, 10, 15, 16 };

	// Full hp by kind (row) and difficulty (column). Row 0 is the hero, 14 the last boss.
	public static final int hpTable[][] = { { 60 }, { 60 }, { 20 }, { 14 }, { 1 }, { 70 },
		{ 90 }, { 1 }, { 1 }, { 6 }, { 1 }, { 1 }, { 1 }, { 1 }, { 110 }, { 80 } };

	// frames[anim][state] holds 7 shorts a frame: source x, y, width, height on the sheet, the
	// offset of the frame's top left from the anchor, and the ticks it is shown.
	static short frames[][][];

	static Actor hero;
	static Actor savedHero;
	static boolean frozen;
	static int dialogueNumber;
	static int dialogueLine;
	static int transformSteps;
	static int rage;
	static int comboHits;
	static boolean enemyHintDue;
	static boolean boxHintDue;
	static boolean fireHintDue;
	static boolean moveHintDue;
	static boolean redBallHintDue;
	static boolean cursedBallHintDue;
	static int skillsUnlocked;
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
	public static int readAnim(DataInputStream stream, int i) {
		// The byte count starts at 1 for the state count. Each state adds 1 plus 13 a frame.
		// Example: one state of 2 frames is 1 + 1 + 26 = 28 bytes.
		int states = MainCanvas.readU8(stream);
		int read = 1;
		frames[i] = new short[states][];
		for (int s = 0; s < states; s++) {
			int count = MainCanvas.readU8(stream);
			read += 1 + 13 * count;
			frames[i][s] = new short[count * 7];
			for (int f = 0; f < count * 7; f++) {
				// The seventh short of a frame, its ticks, is a u8; the rest are u16. The cast to
				// short makes offsets of 0x8000 and up negative, so 0xfff4 becomes -12.
				frames[i][s][f] = (short) (f % 7 == 6 ? MainCanvas.readU8(stream) : MainCanvas.readU16(stream));
			}
		}
		MainCanvas.prepareImageSlot(animIds[i]);
		return read;
	}

	public void setAnim(int a) {
		anim = a;
		// The state, frame and ticks go back to 0, so an old frame index can never run past the
		// new anim's frame count.
		state = 0;
		frame = 0;
		ticks = 0;
	}

	public void setSubState(int s, boolean hold) {
		// endFrame asks for the same state every frame with hold set. Without this check the anim
		// would restart each frame and stick on frame 0.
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
		// A frame is shown for its ticks calls. Ticks of 0 or 1 advance every call, and 3 keeps
		// the frame for 3 calls.
		if (++ticks >= f[frame * 7 + 6]) {
			ticks = 0;
			frame = (frame + 1) % (f.length / 7);
		}
	}

	short[] currentFrames() {
		// An anim with no data, or a state past its count, gives null, and callers then skip
		// drawing and animating.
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
		if (isHidden())
			return;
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
		int dx = frameLeft(f, o) - x;
		int dy = (posY >> 8) - y + f[o + 5];
		if (world) {
			dy += 24;
			g.setClip(0, 24, 176, 184);
			g.clipRect(0, 24, 176, 184);
		} else {
			g.setClip(0, 0, 176, 208);
			g.clipRect(0, 0, 176, 208);
		}
		// images and rleData start at image id 2. Example: the hero's sheet 8 is slot 6.
		int slot = id - 2;
		Image[] set = MainCanvas.images[slot];
		if (set != null) {
			// A palette past the number of images falls back to image 0.
			Image img = set[palette < set.length ? palette : 0];
			if (img == null)
				return;
			// The clip is cut to the frame box, so only this frame's part of the whole sheet
			// shows.
			g.clipRect(dx, dy, w, h);
			// The whole sheet is mirrored, so the frame's region starts at sheetWidth - x - w.
			// Example: sheet 100, x 10, w 24 puts the region at 66, so the sheet is drawn at dx -
			// 66.
			if (flags[0])
				MainCanvas.directGraphics.drawImage(img, dx - (img.getWidth() - f[o] - w), dy - f[o + 1], Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			else
				g.drawImage(img, dx - f[o], dy - f[o + 1], Graphics.TOP | Graphics.LEFT);
		} else if (MainCanvas.rleData[slot] != null) {
			// only the part inside the clip is handed to drawRGB, which draws past it
			int x0 = Math.max(dx, g.getClipX());
			int y0 = Math.max(dy, g.getClipY());
			int x1 = Math.min(dx + w, g.getClipX() + g.getClipWidth());
			int y1 = Math.min(dy + h, g.getClipY() + g.getClipHeight());
			if (x0 < x1 && y0 < y1)
				g.drawRGB(rlePixels(slot, f[o], f[o + 1], w, h), (y0 - dy) * w + x0 - dx, w, x0, y0, x1 - x0, y1 - y0, true);
		}
	}

	/**
	 * One frame of an .rle sheet through this anim's palette: each 4-bit index becomes its ARGB
	 * entry. Facing left reverses each row. Example: index 15 of a 16-entry palette is 0, clear.
	 */
	int[] rlePixels(int slot, int sx, int sy, int w, int h) {
		// A palette past the anim's palette count falls back to palette 0.
		int[] pal = MainCanvas.palettes[anim][palette < MainCanvas.palettes[anim].length ? palette : 0];
		// imageSizes holds width, height pairs, so slot * 2 is the sheet width.
		int sheetW = MainCanvas.imageSizes[slot * 2];
		byte[] src = MainCanvas.rleData[slot];
		int[] rgb = new int[w * h];
		for (int j = 0; j < h; j++)
			for (int i = 0; i < w; i++)
				rgb[j * w + (flags[0] ? w - 1 - i : i)] = pal[src[(sy + j) * sheetW + sx + i]];
		return rgb;
	}

	/**
	 * The left edge of frame o in world pixels: facing left mirrors the frame about the anchor.
	 * Example: offset -12, width 24 gives anchor - 12 either way; offset -20, width 30 facing left
	 * gives anchor - 10.
	 */
	int frameLeft(short[] f, int o) {
		return (posX >> 8) + (flags[0] ? -f[o + 4] - f[o + 2] : f[o + 4]);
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
		int left = frameLeft(f, o);
		int top = (posY >> 8) + f[o + 5];
		int rx = (x >> 8) + rect[0] - margin;
		int ry = (y >> 8) + rect[1] - margin;
		// The comparisons are strict, so boxes that only touch at an edge do not overlap.
		return left < rx + rect[2] + 2 * margin && rx < left + f[o + 2]
				&& top < ry + rect[3] + 2 * margin && ry < top + f[o + 3];
	}

	public int fullHp() {
		return hpTable[kind][MainCanvas.difficultyIndex];
	}

	public void resetFields() {
		posX = posY = baseY = 0;
		// Removed true marks the pool slot free. Kind -1 and uid -1 mean no kind and no record.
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
		// setAnim comes first because it clears state, frame and ticks.
		setAnim(data[off + 3] & 0xff);
		kind = data[off + 2] & 0xff;
		recordFlags = data[off + 4] & 0xff;
		palette = data[off + 5] & 0xff;
		// Positions are fixed point with 8 fraction bits. Example: x 300 becomes 76800.
		posX = MainCanvas.readU16At(data, off + 6) << 8;
		// A record has no height, so posY starts on the ground line.
		baseY = posY = MainCanvas.readU16At(data, off + 8) << 8;
		hp = MainCanvas.readU16At(data, off + 18);
		// writeState stores hp at +18, so an actor written back with 0 hp reads back at full hp.
		if (hp == 0)
			hp = fullHp();
		param = data[off + 20] & 0xff;
	}

	/**
	 * The actor back into its record: position, hp and flags, so it spawns again as it left.
	 */
	public void writeState(byte[] data, int off) {
		data[off + 4] = (byte) recordFlags;
		// Only whole pixels are stored, high byte first. The fraction is dropped, and positions
		// from 65536 px up wrap.
		data[off + 6] = (byte) (posX >> 16);
		data[off + 7] = (byte) (posX >> 8);
		// baseY is stored, not posY, so a jump height is never saved.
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

	// Actions; for the hero they are also its anim states. Example: ATTACK shows hero state 3.
	static final int STAND = 0, WALK = 1, JUMP = 2, ATTACK = 3, JUMP_ATTACK = 4, BLOCK = 5, HURT = 7,
		DOWN = 8, GET_UP = 9, BALLERINA = 10, AHAB = 11, JUSTICE = 12, RAGE = 14, DEAD = 15,
		JUMP_BACK = 16, THROW = 17;
	// The state of a fighter anim (enemies, monsters) for each action: 0 stand, 1 walk, 2 attack,
	// 3 hurt, 4 down, 5 dead.
	static final int fighterStates[] = { 0, 1, 1, 2, 2, 0, 0, 3, 4, 0, 2, 2, 2, 0, 2, 5, 1, 2 };

	// The street band the fighters walk in: ground lines from 128 to 184 px.
	static final int STREET_TOP = 128 << 8, STREET_BOTTOM = 184 << 8;

	int action;
	int z;
	int vz;
	int vx;
	int jumps;
	int cooldown;
	int upTimer;
	static int comboTimer;

	/**
	 * Set-up after setAnim (spawnSprite) or readState (spawnPoolSprite), by kind. Example: the hero's
	 * record makes it Actor.hero and the camera's target.
	 */
	public void think() {
		action = STAND;
		// Motion and timers start clean on every set-up, including the saved hero's return in
		// reset().
		z = vz = vx = jumps = cooldown = upTimer = 0;
		// Only a kind 0 actor from a record (uid 0 or more) takes over as hero and camera target.
		if (kind == 0 && uid >= 0) {
			hero = this;
			MainCanvas.cameraTarget = this;
			MainCanvas.respawnTimer = -1;
			if (moveHintDue) {
				moveHintDue = false;
				hint(0, 60);
			}
			// Each level unlocks one skill: double jump on level 2, the ballerina on 3, Ahab's
			// revenge on 4, Justice on 5. Its hint (8 to 11) shows once.
			if (skillsUnlocked < MainCanvas.currentLevel && skillsUnlocked < 4) {
				skillsUnlocked++;
				hint(7 + skillsUnlocked, 120);
			}
			// level 6 opens with the hero as a kind 6 monster in the forced scroll
			if (MainCanvas.currentLevel == 5 && MainCanvas.scrollTicks == 0) {
				become(6);
				MainCanvas.scrollMode = true;
			}
		} else if (kind == 7) {
			// a dialogue trigger: its wave's lines freeze play until they run out
			dialogueNumber = param;
			dialogueLine = 0;
			frozen = true;
			// gone() clears the in-play flag, so the trigger never fires twice.
			gone();
		} else if (isEnemy(kind) && enemyHintDue) {
			enemyHintDue = false;
			hint(1, 0);
		} else if (kind == 9 && boxHintDue) {
			boxHintDue = false;
			hint(2, 0);
		} else if (kind == 10 && palette == 2 && redBallHintDue) {
			redBallHintDue = false;
			hint(6, 0);
		} else if (kind == 10 && palette == 3 && cursedBallHintDue) {
			cursedBallHintDue = false;
			hint(16, 0);
		}
	}

	// A hint of the help texts, shown for 50 frames after delay and after the labels already
	// showing. Example: a hint during the level title waits until the title is gone.
	static void hint(int k, int delay) {
		for (int i = 0; i < 35; i++)
			if (!MainCanvas.spritePool[i].removed && MainCanvas.spritePool[i].kind == 12)
				delay = Math.max(delay, MainCanvas.spritePool[i].timer + 1);
		spawnLabel(MainCanvas.menuItems[k], 30, delay, 20, 50, false);
	}

	/**
	 * The hero becomes a monster of kind k where he stands, with his hp. He is kept in savedHero,
	 * hidden, until reset() puts him back; transformSteps 4 fills the HUD bar.
	 */
	void become(int k) {
		// A kind 1 monster is drawn with anim 13; other kinds use the anim of the same number.
		Actor m = MainCanvas.spawnSprite(k == 1 ? 13 : k);
		// With the pool full nothing changes and the hero stays himself.
		if (m == null)
			return;
		m.kind = k;
		m.copyFrom(this);
		m.hp = hp;
		savedHero = this;
		hero = m;
		MainCanvas.cameraTarget = m;
		transformSteps = 4;
		MainCanvas.redrawNeeded = true;
	}

	// the saved hero while a monster stands in for him
	boolean isHidden() {
		// After reset() brings him back, hero is savedHero again, so he is no longer hidden even
		// though savedHero stays set until clearEvent.
		return this == savedHero && hero != this;
	}

	boolean isBoss() {
		return isEnemy(kind) && kind != 2 && kind != 3 && this != hero;
	}

	/**
	 * One frame of behaviour by kind. The director (anim 11) runs the menus; the others do nothing
	 * while the game is paused.
	 */
	public void update() {
		// The director runs even while paused, since it draws and drives the pause menu.
		if (anim == 11) {
			runMenus();
			return;
		}
		if (MainCanvas.paused || isHidden())
			return;
		if (kind == 12) {
			// Labels count down only when not paused.
			if (--timer < 0)
				reset();
			return;
		}
		if (this == hero) {
			updateHero();
		} else if (kind == 4) {
			updateFireBall();
		} else if (kind == 9 || kind == 10) {
			leaveView();
		} else if (kind >= 0) {
			updateEnemy();
		} else {
			animate();
		}
	}

	// A level sprite more than 110 px outside the view goes back to its record.
	boolean leaveView() {
		if (overlapsCamera(MainCanvas.cameraX << 8, MainCanvas.cameraY << 8, MainCanvas.viewRect, 110))
			return false;
		reset();
		return true;
	}

	void setAction(int a, int ticks) {
		action = a;
		timer = ticks;
	}

	// posY follows the height over the ground line; the anim follows the action.
	void endFrame() {
		posY = baseY - (z << 8);
		// The hero's anim 1 uses the action as its state. Any other anim, including a monster
		// standing in for the hero, maps it through fighterStates.
		setSubState(anim == 1 ? action : fighterStates[action], true);
		animate();
	}

	void updateHero() {
		if (MainCanvas.levelEnded) {
			// a credit was used on the continue screen: the level starts again
			MainCanvas.lives = 2;
			MainCanvas.instance.setScreen(1);
			return;
		}
		int held = MainCanvas.keysHeld;
		int pressed = MainCanvas.keysPressed;
		// Key bits as used here: 1 left, 2 right, 4 up, 8 down, 0x20 attack (held, it blocks),
		// 0x210 jump.
		boolean jump = (pressed & 0x210) != 0;
		boolean attack = (pressed & 0x20) != 0;
		if (timer > 0)
			timer--;
		if (cooldown > 0)
			cooldown--;
		// After 25 frames without a hit the combo count starts over.
		if (comboTimer > 0 && --comboTimer == 0)
			comboHits = 0;
		// Up pressed in the last 6 frames turns the next attack into the ballerina.
		if ((pressed & 4) != 0)
			upTimer = 6;
		else if (upTimer > 0)
			upTimer--;
		switch (action) {
		case DEAD:
			// Death takes a life, so at lives -1 the hero stays dead.
			if (timer == 0 && MainCanvas.lives >= 0)
				respawn();
			break;
		case DOWN:
			if (timer == 0)
				setAction(GET_UP, 8);
			break;
		case GET_UP:
			// the rage blow: attack while getting up with a full rage bar
			if (attack && rage >= 30) {
				rage = 0;
				setAction(RAGE, 10);
				MainCanvas.playSoundIfOn(9);
			} else if (timer == 0) {
				setAction(STAND, 0);
			}
			break;
		case HURT:
			if (timer == 0)
				setAction(STAND, 0);
			break;
		case ATTACK:
		case BALLERINA:
		case AHAB:
		case JUSTICE:
		case RAGE:
			// The blow lands 4 frames before the end. Example: an attack of 8 strikes on its fifth
			// frame, Ahab's revenge (12) on its ninth.
			if (timer == 4)
				strike();
			if (timer == 0)
				setAction((held & 0x20) != 0 && action == ATTACK ? BLOCK : STAND, 0);
			break;
		case JUMP:
		case JUMP_ATTACK:
		case JUMP_BACK:
			int screenX = (posX >> 8) - MainCanvas.cameraX;
			if (jump && (screenX < 20 || screenX > 156)) {
				// jump back off the screen edge, away from it
				flags[0] = screenX > 156;
				vx = flags[0] ? -4 : 4;
				vz = 7;
				setAction(JUMP_BACK, 0);
				MainCanvas.playSoundIfOn(2);
			} else if (jump && skillsUnlocked >= 1 && jumps < 2) {
				jumps++;
				vz = 6;
				MainCanvas.playSoundIfOn(2);
			} else if (attack && action != JUMP_ATTACK) {
				setAction(JUMP_ATTACK, 0);
				cooldown = 0;
			}
			// The jump attack tries every frame until it hits. Then cooldown 100 outlasts the
			// jump, so it hits once a jump.
			if (action == JUMP_ATTACK && cooldown == 0 && strike())
				cooldown = 100;
			if (action == JUMP_BACK)
				move(vx << 8, 0);
			else
				move(stepX(held) << 8, 0);
			// With vz 7 the height runs 7, 13, 18 ... up to 28 and lands on the 15th frame.
			z += vz;
			vz--;
			if (z <= 0) {
				z = 0;
				setAction(STAND, 0);
			}
			break;
		default:
			if (jump) {
				setAction(JUMP, 0);
				vz = 7;
				jumps = 1;
				MainCanvas.playSoundIfOn(2);
			} else if (attack) {
				// Attack next to an item takes it instead of swinging.
				if (!pickUp())
					setAction(upTimer > 0 && skillsUnlocked >= 2 ? BALLERINA : ATTACK, 8);
			} else if ((pressed & 0x1000) != 0 && skillsUnlocked >= 3 && MainCanvas.lives > 0) {
				// Ahab's revenge and Justice each cost a life and need one to spare.
				MainCanvas.lives--;
				setAction(AHAB, 12);
				MainCanvas.playSoundIfOn(9);
			} else if ((pressed & 0x40) != 0 && skillsUnlocked >= 4 && MainCanvas.lives > 0) {
				MainCanvas.lives--;
				setAction(JUSTICE, 12);
				MainCanvas.playSoundIfOn(9);
			} else if ((held & 0x20) != 0) {
				setAction(BLOCK, 0);
			} else {
				int dx = stepX(held);
				int dy = ((held & 8) != 0 ? 2 : 0) - ((held & 4) != 0 ? 2 : 0);
				if (dx != 0)
					flags[0] = dx < 0;
				move(dx << 8, dy << 8);
				setAction(dx != 0 || dy != 0 ? WALK : STAND, 0);
			}
		}
		if (MainCanvas.scrollMode)
			move(0, 0);
		endFrame();
	}

	// 3 px a frame to the right (key bit 2) or the left (bit 1); both held cancel out
	static int stepX(int held) {
		return ((held & 2) != 0 ? 3 : 0) - ((held & 1) != 0 ? 3 : 0);
	}

	/**
	 * Moves within the street band and the view, stopped by solid things on the ground. Example: a
	 * box 10 px to the right at the same depth stops a step to the right.
	 */
	void move(int dx, int dy) {
		int x = posX + dx;
		int y = baseY + dy;
		// Only the hero is held 10 px inside the view and the map. Every mover is held in the
		// street band.
		int left = Math.max(MainCanvas.cameraX + 10, 10) << 8;
		int right = Math.min(MainCanvas.cameraX + 166, MainCanvas.mapWidth - 10) << 8;
		if (this == hero) {
			x = Math.max(left, Math.min(right, x));
		}
		y = Math.max(STREET_TOP, Math.min(STREET_BOTTOM, y));
		// At a height of 20 or more a mover passes over solid things.
		for (int i = 0; i < 35 && z < 20; i++) {
			Actor a = MainCanvas.spritePool[i];
			if (a != this && !a.removed && a.uid >= 0 && MainCanvas.isSpriteSolid(a.uid)
					&& Math.abs(x - a.posX) < 16 << 8 && Math.abs(y - a.baseY) < 6 << 8) {
				// Whichever axis brought the mover into the solid is undone, so it slides along
				// it. If it was already inside on both axes, it stays put.
				if (Math.abs(posX - a.posX) >= 16 << 8)
					x = posX;
				if (Math.abs(baseY - a.baseY) >= 6 << 8)
					y = baseY;
				if (x != posX && y != baseY) {
					x = posX;
					y = baseY;
				}
			}
		}
		posX = x;
		baseY = y;
	}

	/**
	 * The blow of the current action on everything it reaches. An attack hits in front at the same
	 * depth; the ballerina and the rage blow hit both sides; Ahab's revenge and Justice hit
	 * everything on the screen. Returns true when something was hit.
	 */
	boolean strike() {
		boolean hit = false;
		for (int i = 0; i < 35; i++) {
			Actor a = MainCanvas.spritePool[i];
			if (a == this || a.removed || a.hp <= 0 || !(a.kind == 9 || a == hero || isEnemy(a.kind)) || a.action == DOWN)
				continue;
			// Other actors strike only the hero; the hero strikes every target.
			if (this != hero && a != hero)
				continue;
			int dx = (a.posX - posX) >> 8;
			int dy = Math.abs(a.baseY - baseY) >> 8;
			boolean front = flags[0] ? dx <= 0 : dx >= 0;
			int damage;
			switch (action) {
			case AHAB:
			case JUSTICE:
				if (!MainCanvas.isOnscreen(a))
					continue;
				damage = action == AHAB ? 30 : 60;
				break;
			case BALLERINA:
			case RAGE:
				if (Math.abs(dx) > 50 || dy > 12)
					continue;
				damage = action == RAGE ? 25 : 6;
				break;
			default:
				// Front includes dx 0 for both facings.
				if (!front || Math.abs(dx) > 32 || dy > 8 || a.z > 20)
					continue;
				// Enemy damage is full hp / 20 + 3: kind 5 (70) deals 6, kind 2 (20) deals 4. The
				// hero deals 4, or 6 jumping or as a monster.
				damage = this != hero ? hpTable[kind][0] / 20 + 3 : action == JUMP_ATTACK || kind != 0 ? 6 : 4;
			}
			a.changeHp(-damage, this);
			hit = true;
			if (this == hero && a.kind != 9) {
				comboHits = comboTimer > 0 ? comboHits + 1 : 1;
				comboTimer = 25;
				// The combo score index stops at the eighth hit.
				MainCanvas.score += MainCanvas.comboScores[Math.min(comboHits, 8) - 1];
				if (comboHits > 1) {
					MainCanvas.flashTicks = 30;
					// Each combo hit adds hits - 1 rage, up to 30. Example: the third hit adds 2.
					rage = Math.min(30, rage + comboHits - 1);
				}
			}
		}
		if (hit)
			MainCanvas.playSoundIfOn(1);
		return hit;
	}

	static boolean isEnemy(int k) {
		return k == 1 || k == 2 || k == 3 || k == 5 || k == 6 || k == 14 || k == 15;
	}

	/**
	 * Attack on an item takes it: a yellow ball (palette 1) heals 20 hp, a red one (2) counts
	 * toward a life every ten.
	 */
	boolean pickUp() {
		for (int i = 0; i < 35; i++) {
			Actor a = MainCanvas.spritePool[i];
			if (a.removed || a.kind != 10 || Math.abs(a.posX - posX) > 14 << 8 || Math.abs(a.baseY - baseY) > 8 << 8)
				continue;
			if (a.palette == 1) {
				hp = Math.min(hpTable[0][MainCanvas.difficultyIndex], hp + 20);
			} else if (a.palette == 2 && ++MainCanvas.bonus % 10 == 0) {
				MainCanvas.lives++;
				MainCanvas.playSoundIfOn(10);
			} else if (a.palette == 3 && kind == 0) {
				// the cursed ball: the monster its parameter names
				become(a.param);
			}
			MainCanvas.playSoundIfOn(3);
			a.gone();
			return true;
		}
		return false;
	}

	// gone for good: the record's in-play flag is cleared, so it never spawns again
	void gone() {
		// Bit 0x8 of the record flags is the in-play flag.
		recordFlags &= ~0x8;
		reset();
	}

	void respawn() {
		hp = hpTable[0][MainCanvas.difficultyIndex];
		z = 0;
		setAction(STAND, 0);
		if (MainCanvas.timeLeft < 1) {
			// the clock comes back after a time-out
			MainCanvas.timeLeft = 99;
			MainCanvas.respawnTimer = -1;
		}
	}

	void updateEnemy() {
		if (timer > 0)
			timer--;
		if (cooldown > 0)
			cooldown--;
		switch (action) {
		case DEAD:
			if (timer == 0) {
				gone();
				return;
			}
			break;
		case DOWN:
		case HURT:
			if (timer == 0)
				setAction(STAND, 0);
			break;
		case ATTACK:
			// An enemy attack of 12 frames strikes on its seventh. Afterwards it waits 15 frames
			// before the next.
			if (timer == 6)
				strike();
			if (timer == 0) {
				setAction(STAND, 0);
				cooldown = 15;
			}
			break;
		case THROW:
			if (timer == 4) {
				// The fire ball leaves on the fifth of 8 frames, and the thrower waits 50 frames
				// to throw again.
				spawnHere(4, 4);
				MainCanvas.playSoundIfOn(11);
			}
			if (timer == 0)
				setAction(STAND, 0);
			break;
		default:
			if (hero == null || hero.hp <= 0 || hero.removed) {
				setAction(STAND, 0);
				break;
			}
			int dx = (hero.posX - posX) >> 8;
			int dy = (hero.baseY - baseY) >> 8;
			flags[0] = dx < 0;
			int mx = 0;
			if (kind == 3) {
				// a fire thrower keeps 70 to 110 px away and throws when level with the hero
				int d = Math.abs(dx);
				// Example: at 50 px it backs off, at 90 px it holds and throws, at 130 px it
				// closes in.
				mx = d < 70 ? -1 : d > 110 ? 1 : 0;
				if (mx == 0 && dy > -4 && dy < 4 && cooldown == 0) {
					if (fireHintDue) {
						fireHintDue = false;
						hint(5, 0);
					}
					setAction(THROW, 8);
					cooldown = 50;
					break;
				}
			} else if (Math.abs(dx) > 26) {
				mx = 1;
			} else if (dy > -4 && dy < 4) {
				if (cooldown == 0)
					setAction(ATTACK, 12);
				break;
			}
			// Enemies walk 2 px a frame across and 1 px in depth, and stop within 2 px of the
			// hero's depth.
			move((dx < 0 ? -mx : mx) * 2 << 8, (dy > 2 ? 1 : dy < -2 ? -1 : 0) << 8);
			setAction(mx != 0 || dy > 2 || dy < -2 ? WALK : STAND, 0);
		}
		// A dying enemy is kept even off view, so its death runs out and gone() clears its record.
		if (action != DEAD && leaveView())
			return;
		if (isBoss() && hp > 0)
			MainCanvas.hudBoss = this;
		endFrame();
	}

	// A new sprite of kind and anim k with palette pal where this one stands. Example: a thrower's
	// fire ball, kind 4, palette 4.
	void spawnHere(int k, int pal) {
		Actor a = MainCanvas.spawnSprite(k);
		if (a != null) {
			a.kind = k;
			a.copyFrom(this);
			a.palette = pal;
		}
	}

	// A fire ball flies 4 px a frame; it burns the hero at its depth and goes out of view.
	void updateFireBall() {
		posX += flags[0] ? -4 << 8 : 4 << 8;
		// A hero 20 or more high jumps over it. The -6 always knocks him down when it lands.
		if (hero != null && Math.abs(hero.posX - posX) < 10 << 8 && Math.abs(hero.baseY - baseY) < 6 << 8 && hero.z < 20) {
			hero.changeHp(-6, this);
			reset();
			return;
		}
		if (!MainCanvas.isOnscreen(this))
			reset();
	}

	/**
	 * Back to the pool. A level sprite is written back to its record first, so it can spawn again.
	 * The monster standing in for the hero puts the saved hero back where it stood.
	 */
	public void reset() {
		if (this == hero && savedHero != null && savedHero != this) {
			// Position and hp go over first, so the hero comes back where the monster stood and
			// with its hp.
			savedHero.copyFrom(this);
			savedHero.hp = hp;
			savedHero.think();
			hero = savedHero;
			MainCanvas.cameraTarget = hero;
			MainCanvas.redrawNeeded = true;
		}
		// A sprite with no index entry has no record to write back.
		if (uid >= 0 && MainCanvas.spriteIndex != null && MainCanvas.spriteIndex[uid] >= 0)
			MainCanvas.refreshSprite(this);
		// the slot comes back fresh: spawnSprite only sets its anim
		resetFields();
	}

	/**
	 * An hp change caused by from; a loss knocks the actor away from from. Holding block stops
	 * blows from the front, and nothing hurts what is already down, except the time-out's -100.
	 * Example: a fire ball (-6) knocks the hero down, a punch (-4) only hurts.
	 */
	public void changeHp(int change, Actor from) {
		MainCanvas.redrawNeeded = true;
		if (change >= 0) {
			hp = Math.min(fullHp(), hp + change);
			return;
		}
		if (hp <= 0)
			return;
		// A change of -100 or more skips the down and block guards.
		if (change > -100) {
			if (action == DOWN || action == GET_UP)
				return;
			// Facing left blocks blows from the left, facing right from the right. A blow from the
			// same x is never blocked.
			if (this == hero && action == BLOCK && from.posX != posX && from.posX < posX == flags[0]) {
				MainCanvas.playSoundIfOn(7);
				return;
			}
		}
		hp += change;
		if (kind == 9) {
			// a box breaks and leaves the item its parameter names
			if (hp <= 0) {
				if (param != 0)
					spawnHere(10, param);
				MainCanvas.playSoundIfOn(6);
				gone();
			}
			return;
		}
		if (posX != from.posX)
			move(from.posX < posX ? 6 << 8 : -6 << 8, 0);
		if (hp <= 0) {
			setAction(DEAD, 30);
			z = 0;
			if (this == hero) {
				MainCanvas.lives--;
				MainCanvas.playSoundIfOn(8);
			} else {
				MainCanvas.score += 100;
				MainCanvas.playSoundIfOn(5);
				// the boss's death ends the level: the clear message, then the results
				if (isBoss())
					MainCanvas.clearCountdown = 120;
			}
		} else {
			// A loss of 6 or more, or any blow in the air, knocks down for 16 frames. Otherwise it
			// hurts for 6.
			setAction(change <= -6 || z > 0 ? DOWN : HURT, change <= -6 || z > 0 ? 16 : 6);
			z = 0;
			if (this == hero)
				MainCanvas.playSoundIfOn(4);
		}
	}

	public static void clearEvent() {
		frozen = false;
		dialogueNumber = 0;
		dialogueLine = 0;
		transformSteps = 0;
		savedHero = null;
	}

	/**
	 * A text shown over the map for ticks frames after delay frames, centred, its first line at y.
	 * Lines are split at '&'. Example: a level title of two lines shows for 50 frames.
	 */
	public static Actor spawnLabel(String s, int y, int delay, int x, int ticks, boolean bitmapFont) {
		Actor a = MainCanvas.spawnSprite(12);
		if (a != null) {
			a.kind = 12;
			a.text = s;
			// Label x and y are plain pixels, not fixed point. ticks holds the show length and
			// timer the frames left.
			a.posX = x;
			a.posY = y;
			a.param = bitmapFont ? 1 : 0;
			a.ticks = ticks;
			a.timer = delay + ticks;
			a.baseY = Integer.MAX_VALUE;
		}
		return a;
	}

	void drawLabel(Graphics g) {
		// Labels are hidden while a dialogue is on.
		if (timer < ticks && dialogueNumber == 0)
			MainCanvas.drawTextLines(text, posX, posY + 24, g, 2, 255, 255, 255, 0, 208, param != 0, true);
	}

	// the director: the title menu and the pause menu

	static final String titleMenu[] = { "\u041d\u041e\u0412\u0410\u042f \u0418\u0413\u0420\u0410", "",
		"\u0423\u041f\u0420\u0410\u0412\u041b\u0415\u041d\u0418\u0415", "\u041e\u0411 \u0418\u0413\u0420\u0415",
		"\u0412\u042b\u0425\u041e\u0414" };
	static final String pauseMenu[] = { "\u041f\u0420\u041e\u0414\u041e\u041b\u0416\u0418\u0422\u042c", "",
		"\u0423\u041f\u0420\u0410\u0412\u041b\u0415\u041d\u0418\u0415", "\u0412\u042b\u0425\u041e\u0414" };

	/**
	 * The menus show one item between two wedges. Left or up goes back, right or down forward,
	 * wrapping; action chooses. Item 1 of both menus turns the sound on or off.
	 */
	void runMenus() {
		if (MainCanvas.screenState == 2) {
			// The dialogue ends when its line index runs past its lines, and play unfreezes.
			if (dialogueNumber != 0 && dialogueLine >= MainCanvas.dialogue[dialogueNumber - 1].length) {
				dialogueNumber = 0;
				frozen = false;
			}
			if (!MainCanvas.paused) {
				if (MainCanvas.isStartPressed()) {
					// Pausing sets frozen, which stops every sprite and the clock.
					MainCanvas.paused = true;
					frozen = true;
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
			// The last item always maps to 4, so the pause menu's exit (index 3) and the title's
			// (index 4) share one case.
			choose(MainCanvas.menuIndex == items.length - 1 ? 4 : MainCanvas.menuIndex);
			return;
		}
		Graphics g = MainCanvas.currentGraphics;
		// Item 1 is blank in both lists and is drawn as the sound's state.
		String item = MainCanvas.menuIndex == 1 ? (MainCanvas.sfxOn ? "\u0417\u0412\u0423\u041a \u0412\u041a\u041b"
				: "\u0417\u0412\u0423\u041a \u0412\u042b\u041a\u041b") : items[MainCanvas.menuIndex];
		MainCanvas.drawWedgeLeft(g, 30, 186, 12, 14);
		MainCanvas.drawOutlinedText(g, 255, 255, 255, item, 1, 41, 190, 88, 180, Graphics.TOP | Graphics.HCENTER, MainCanvas.boldFont);
		MainCanvas.drawWedge(g, 146, 186, 12, 14);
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
				MainCanvas.paused = false;
				frozen = false;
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
				MainCanvas.paused = false;
				frozen = false;
				canvas.setScreen(0);
			}
			break;
		}
	}
}
