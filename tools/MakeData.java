// Writes the game's data files into src/main/resources, in the formats MainCanvas reads. Run by
// hand from the project folder: java tools/MakeData.java. The art is missing: every picture is a
// flat one-colour placeholder of the size the layout needs.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class MakeData {
	static final String OUT = "src/main/resources/";

	// image ids 0 to 17; ids 8, 9, 11, 12, 13, 14 are .rle sheets
	static final String[] NAMES = { "none0.png", "none1.png", "street.png", "bridge.png", "graves.png",
		"hud.png", "title.png", "none7.png", "hero.png", "ghoul.png", "icons.png", "monster.png",
		"items.png", "master.png", "none14.png", "cutscene.png", "logo.png", "none17.png" };
	// PNG ids in img.bin order (Actor.pngImageIds), with their size and colour
	static final int[][] PNGS = { { 2, 64, 16, 0x303848 }, { 3, 64, 16, 0x403020 }, { 4, 64, 16, 0x203828 },
		{ 5, 176, 24, 0x202020 }, { 6, 176, 208, 0x501018 }, { 10, 120, 44, 0xd0d0d0 },
		{ 15, 176, 208, 0x101840 }, { 16, 100, 60, 0x808080 } };
	// .rle sheets: id, width, height, then rects (x, y, w, h) of index 0; the rest is 15, clear
	static final int[][] SHEETS = { { 8, 40, 56, 0, 0, 24, 40, 0, 40, 40, 16 },
		{ 9, 40, 56, 0, 0, 24, 40, 0, 40, 40, 16 }, { 11, 48, 64, 0, 0, 32, 48, 0, 48, 48, 16 },
		{ 12, 42, 20, 0, 0, 20, 20, 20, 0, 10, 10, 30, 0, 12, 8 },
		{ 13, 56, 72, 0, 0, 40, 56, 0, 56, 56, 16 } };
	/**
	 * The image id of each anim, indexed by anim number. animStates, anims() and writePalettes all
	 * count 23 anims from this.
	 */
	static final int[] ANIM_IDS = { 7, 8, 9, 9, 12, 11, 11, 5, 10, 12, 12, 7, 7, 11, 13, 11, 7, 7, 7, 10, 6, 15, 16 };
	// palette colours of each .rle sheet: anims on one sheet share them
	static final int[][] PALETTES = { { 8, 0x4060c0 }, { 9, 0x40a040, 0xe08020 }, { 11, 0x8040a0, 0x60a0a0, 0xa0a040, 0x806040 },
		{ 12, 0x805020, 0xf0f000, 0xf00000, 0x9000c0, 0xff8000 }, { 13, 0x800000 } };

	public static void main(String[] args) throws IOException {
		new File(OUT).mkdirs();
		ByteArrayOutputStream img = new ByteArrayOutputStream();
		int[] ends = new int[PNGS.length];
		for (int i = 0; i < PNGS.length; i++) {
			img.write(png(PNGS[i][1], PNGS[i][2], PNGS[i][3]));
			// ends holds the running end of each PNG in the data, for writeTable.
			ends[i] = img.size();
		}
		writeTable("img.bin", img.toByteArray(), ends);
		for (int i = 0; i < SHEETS.length; i++)
			writeSheet(SHEETS[i]);
		writePalettes();
		writeSounds();
		write("wife.png", png(56, 48, 0xe0c0a0));
		writeData();
	}

	/**
	 * One w by h PNG filled with a single colour.
	 */
	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				b.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(b, "png", out);
		return out.toByteArray();
	}

	// LE32 N, then N LE32 offsets: 0 and the end of each entry, so the last is the data length
	static void writeTable(String name, byte[] data, int[] ends) throws IOException {
		// Offsets count from the start of the data, not the file. Example: eight PNGs give N = 9
		// and a 40-byte header.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le32(out, ends.length + 1);
		le32(out, 0);
		for (int i = 0; i < ends.length; i++)
			le32(out, ends[i]);
		out.write(data);
		write(name, out.toByteArray());
	}

	/**
	 * Pixels are palette indices 0 to 15, packed two to a byte, high nibble first, after a BE16
	 * width and height. w * h must be even, and every rect must lie inside the sheet.
	 */
	static void writeSheet(int[] s) throws IOException {
		int w = s[1], h = s[2];
		byte[] px = new byte[w * h];
		java.util.Arrays.fill(px, (byte) 15);
		for (int r = 3; r < s.length; r += 4)
			for (int y = s[r + 1]; y < s[r + 1] + s[r + 3]; y++)
				for (int x = s[r]; x < s[r] + s[r + 2]; x++)
					px[y * w + x] = 0;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(w);
		d.writeShort(h);
		for (int i = 0; i < px.length; i += 2)
			d.writeByte(px[i] << 4 | px[i + 1]);
		String n = NAMES[s[0]];
		// The .png name is turned into the .rle name: hero.png becomes hero.rle.
		write(n.substring(0, n.length() - 4) + ".rle", out.toByteArray());
	}

	static int[] paletteOf(int id) {
		for (int i = 0; i < PALETTES.length; i++)
			if (PALETTES[i][0] == id)
				return PALETTES[i];
		// An id with no entry gets no palettes.
		return new int[] { id };
	}

	static void writePalettes() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] ends = new int[ANIM_IDS.length];
		for (int a = 0; a < ANIM_IDS.length; a++) {
			int[] p = paletteOf(ANIM_IDS[a]);
			// A count of palettes, then for each a PNG-style PLTE chunk: length 48 (16 colours of
			// 3 bytes), its type, the colours and four zero bytes.
			data.write(p.length - 1);
			data.write(new byte[] { 0, 0, 0, 48 });
			for (int k = 1; k < p.length; k++) {
				data.write(new byte[] { 0, 0, 0, 48, 'P', 'L', 'T', 'E' });
				for (int i = 0; i < 16; i++) {
					// write(int) keeps only the low 8 bits. Example: 0x4060c0 gives 0x40, 0x60,
					// 0xc0.
					data.write(p[k] >> 16);
					data.write(p[k] >> 8);
					data.write(p[k]);
				}
				data.write(new byte[4]);
			}
			// One entry per anim, so anims on one sheet repeat the same palettes.
			ends[a] = data.size();
		}
		writeTable("pal.bin", data.toByteArray(), ends);
	}

	static void writeSounds() throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int[] ends = new int[16];
		for (int i = 0; i < ends.length; i++) {
			// a short tone sequence: tempo, then note and length pairs
			data.write(new byte[] { 2, 74, (byte) (40 + i), 8, (byte) (44 + i), 8, 0 });
			ends[i] = data.size();
		}
		writeTable("sound.bin", data.toByteArray(), ends);
	}

	// o.bin: four sections in blocks: the names, maps, levels and anims
	static void writeData() throws IOException {
		// The section order is fixed: readers skip the names to reach the maps, as OpeningTest
		// does.
		write("o.bin", blocks(new byte[][] { names(), maps(), levels(), anims() }));
	}

	static byte[] names() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		// A count, then 4 zero bytes per name, then each name as a u16 length and its bytes.
		// writeBytes keeps only the low byte of each char, so names must be ASCII.
		d.writeShort(NAMES.length);
		d.write(new byte[NAMES.length * 4]);
		for (int i = 0; i < NAMES.length; i++) {
			d.writeShort(NAMES[i].length());
			d.writeBytes(NAMES[i]);
		}
		return out.toByteArray();
	}

	// u16 N, N BE32 running ends, N blocks. Example: six blocks for the six levels' maps.
	static byte[] blocks(byte[][] b) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(b.length);
		int end = 0;
		for (int i = 0; i < b.length; i++) {
			// Ends run from the first block, after the 2 + 4N byte header. Example: blocks of 10
			// and 20 bytes give 10 and 30.
			end += b[i].length;
			d.writeInt(end);
		}
		for (int i = 0; i < b.length; i++)
			d.write(b[i]);
		return out.toByteArray();
	}

	// Levels 1, 3 and 5 have maps of 16 x 16 cells, 12 rows; the others name the image only.
	static byte[] maps() throws IOException {
		// Each pair is an image id and a column count. Columns times 16 px give the level width:
		// 120 gives 1920, 140 gives 2240 and 100 gives 1600, as in WIDTHS. Zero columns means zero
		// rows and no cells.
		int[][] m = { { 2, 120 }, { 2, 0 }, { 3, 140 }, { 3, 0 }, { 4, 100 }, { 4, 0 } };
		byte[][] b = new byte[6][];
		for (int i = 0; i < 6; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			int cols = m[i][1], rows = cols == 0 ? 0 : 12;
			d.writeShort(m[i][0]);
			d.writeShort(cols);
			d.writeShort(rows);
			d.writeShort(16);
			d.writeShort(16);
			for (int c = 0; c < cols * rows; c++)
				d.writeShort(c % 4 | (c % 7 == 0 ? 0x4000 : 0));
			b[i] = out.toByteArray();
		}
		return blocks(b);
	}

	// Each record: kind, anim, flags, palette, x, y, parameter. Flags: 0x8 in play, 0x4 spawn
	// anywhere, 0x2 solid. Things spawn when the view comes within 100 px of them.
	static final int[] HERO = { 0, 1, 12, 0, 40, 160, 0 };
	// one stretch of street, repeated along each level: ghouls (kind 2), a fire thrower (3, palette
	// 1), boxes (9) holding a yellow (1) or red (2) ball, a red ball (10, palette 2)
	static final int[][] STRETCH = { { 2, 2, 8, 0, 300, 150, 0 }, { 9, 9, 10, 0, 220, 140, 1 },
		{ 2, 2, 8, 0, 360, 176, 0 }, { 3, 3, 8, 1, 560, 160, 0 }, { 9, 9, 10, 0, 700, 170, 2 },
		{ 10, 10, 8, 2, 760, 150, 0 } };
	/**
	 * These must match the map widths and StoryTest.WIDTHS.
	 */
	static final int[] WIDTHS = { 1920, 1920, 2240, 2240, 1600, 3200 };

	// the end of each level: a dialogue trigger (kind 7) with its wave, then the boss (kind, anim,
	// palette); a cursed ball (kind 10, palette 3) with the monster it makes, or none
	static final int[] WAVES = { 0, 0, 3, 4, 2, 1 };
	static final int[][] BOSSES = { { 1, 13, 0 }, { 5, 5, 1 }, { 15, 15, 2 }, { 6, 6, 3 }, { 1, 13, 0 }, { 14, 14, 0 } };
	/**
	 * The cursed ball's parameter is the kind of monster it makes. 0 places no ball.
	 */
	static final int[] CURSED = { 0, 15, 0, 1, 0, 0 };

	static int[][] level(int i) {
		java.util.ArrayList r = new java.util.ArrayList();
		// The hero is always the first record.
		r.add(HERO);
		int end = WIDTHS[i];
		if (WAVES[i] != 0)
			r.add(new int[] { 7, 16, 8, 0, end - 200, 160, WAVES[i] });
		r.add(new int[] { BOSSES[i][0], BOSSES[i][1], 8, BOSSES[i][2], end - 100, 160, 0 });
		if (CURSED[i] != 0)
			r.add(new int[] { 10, 10, 8, 3, 1000, 165, CURSED[i] });
		// The stretch repeats every 600 px while x + 800 < width. Example: width 1920 gives x = 0
		// and 600, so 12 records.
		for (int x = 0; x + 800 < WIDTHS[i]; x += 600)
			for (int k = 0; k < STRETCH.length; k++) {
				// A copy, so shifting x leaves STRETCH unchanged for the next level.
				int[] e = (int[]) STRETCH[k].clone();
				e[4] += x;
				r.add(e);
			}
		return (int[][]) r.toArray(new int[0][]);
	}

	static byte[] levels() throws IOException {
		byte[][] b = new byte[6][];
		for (int i = 0; i < 6; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			int[][] l = level(i);
			d.writeShort(l.length);
			for (int k = 0; k < l.length; k++) {
				int[] r = l[k];
				// 19 is the byte count of the rest of the record: 4 bytes, 7 shorts and 1 byte.
				d.writeShort(19);
				d.writeByte(r[0]);
				d.writeByte(r[1]);
				d.writeByte(r[2]);
				d.writeByte(r[3]);
				d.writeShort(r[4]);
				d.writeShort(r[5]);
				// Spawn span: x - 100 (never below 0) to x + 100 across, and 0 to 400 down.
				d.writeShort(Math.max(0, r[4] - 100));
				d.writeShort(0);
				d.writeShort(r[4] + 100);
				d.writeShort(400);
				d.writeShort(0);
				d.writeByte(r[6]);
			}
			b[i] = out.toByteArray();
		}
		return blocks(b);
	}

	// A frame: x, y, w, h on the sheet, offset x, y from the anchor, ticks.
	static final int[] STAND = { 0, 0, 24, 40, -12, -40, 4 }, LIE = { 0, 40, 40, 16, -20, -16, 4 };
	/**
	 * Offsets put the anchor at the bottom centre. Example: a 32 x 48 frame is drawn from -16,
	 * -48.
	 */
	static final int[] BIG = { 0, 0, 32, 48, -16, -48, 4 }, BIG_LIE = { 0, 48, 48, 16, -24, -16, 4 };
	static final int[] BOSS = { 0, 0, 40, 56, -20, -56, 4 }, BOSS_LIE = { 0, 56, 56, 16, -28, -16, 4 };

	// anim -> states -> frames
	static int[][][] animStates(int a) {
		switch (a) {
		case 1: {
			// the hero: 44 states; 8 (down), 15 (dead) and 18 (game over) lie
			int[][][] s = new int[44][][];
			for (int i = 0; i < 44; i++)
				s[i] = new int[][] { i == 8 || i == 15 || i == 18 ? LIE : STAND };
			return s;
		}
		case 2: case 3:
			return fighter(STAND, LIE);
		case 5: case 6: case 13: case 15:
			return fighter(BIG, BIG_LIE);
		case 14:
			return fighter(BOSS, BOSS_LIE);
		case 4:
			return new int[][][] { { { 30, 0, 12, 8, -6, -22, 4 } } };
		case 9:
			return new int[][][] { { { 0, 0, 20, 20, -10, -20, 4 } } };
		case 10:
			return new int[][][] { { { 20, 0, 10, 10, -5, -10, 4 } } };
		case 7:
			return new int[][][] { { { 0, 0, 176, 24, -88, 0, 4 } } };
		case 8:
			return new int[][][] { { { 0, 8, 16, 16, -8, -8, 4 } }, { { 16, 8, 16, 16, -8, -8, 4 } } };
		case 19: {
			int[][][] s = new int[6][][];
			for (int i = 0; i < 6; i++)
				s[i] = new int[][] { { 20 * i, 24, 20, 20, -10, -10, 4 } };
			return s;
		}
		case 20:
			return new int[][][] { { { 0, 0, 176, 208, -83, -138, 4 } } };
		case 21:
			return new int[][][] { { { 0, 0, 176, 208, -88, -208, 4 } } };
		case 22:
			return new int[][][] { { { 0, 0, 100, 60, -50, -30, 4 } } };
		default:
			// Every other anim gets one state with no frames.
			return new int[][][] { {} };
		}
	}

	// enemies and monsters: 0 stand, 1 walk, 2 attack, 3 hurt, 4 down, 5 dead
	static int[][][] fighter(int[] stand, int[] lie) {
		// States 0 to 3 share the standing frame, and 4 and 5 the lying one.
		return new int[][][] { { stand }, { stand }, { stand }, { stand }, { lie }, { lie } };
	}

	static byte[] anims() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(ANIM_IDS.length);
		for (int a = 0; a < ANIM_IDS.length; a++) {
			d.writeShort(a);
			int[][][] s = animStates(a);
			// Counts are single bytes, so at most 255 states per anim and 255 frames per state.
			d.writeByte(s.length);
			for (int i = 0; i < s.length; i++) {
				d.writeByte(s[i].length);
				for (int f = 0; f < s[i].length; f++) {
					// Six BE16 fields, with negative offsets kept as signed shorts, then a tick
					// byte.
					for (int k = 0; k < 6; k++)
						d.writeShort(s[i][f][k]);
					d.writeByte(s[i][f][6]);
				}
			}
		}
		return out.toByteArray();
	}

	static void le32(ByteArrayOutputStream out, int v) {
		// Low byte first. Example: 40 is written as 28 00 00 00.
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	static void write(String name, byte[] data) throws IOException {
		// Overwrites any file of that name in OUT.
		FileOutputStream f = new FileOutputStream(OUT + name);
		f.write(data);
		f.close();
	}
}
