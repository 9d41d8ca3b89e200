/*
 * Two drawing checks on the emulated phone, both run on the paint thread after reaching the title:
 * the hero's standing frame drawn by Actor.draw from its rle sheet, then image set 6 rebuilt under
 * platform 3 and sampled.
 */
package game.actor;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DrawTest {
	/**
	 * Alpha is masked off, so untouched pixels of a new mutable image read 0xffffff.
	 */
	static int pixel(Image img, int x, int y) {
		int[] p = new int[1];
		img.getRGB(p, 0, 1, x, y, 1, 1);
		return p[0] & 0xffffff;
	}

	@Test
	public void rleFrameIsDrawnThroughItsPalette() {
		Phone.toTitle();
		final Image screen = Image.createImage(176, 208);
		Phone.onPaintThread(new Runnable() {
			public void run() {
				Actor a = new Actor();
				a.setAnim(1);
				a.posX = 50 << 8;
				a.posY = 100 << 8;
				MainCanvas.currentGraphics = screen.getGraphics();
				// With x, y 0 and world false, the anchor is (50, 100) on screen, with no 24 px
				// HUD offset.
				a.draw(0, 0, false);
				MainCanvas.currentGraphics = null;
			}
		});
		// the standing frame is 24 x 40 above the anchor, in the hero's palette colour
		assertEquals(0x4060c0, pixel(screen, 50, 80));
		// A 24-wide frame centred on x 50 starts at 50 - 12 = 38, so 37 stays white.
		assertEquals(0x4060c0, pixel(screen, 38, 60));
		assertEquals(0xffffff, pixel(screen, 37, 60));
		assertEquals(0xffffff, pixel(screen, 50, 101));
	}

	@Test
	public void platform3PngHasTheSheetSizeAndItsPalette() {
		Phone.toTitle();
		final Image[][] built = new Image[1][];
		Phone.onPaintThread(new Runnable() {
			public void run() {
				MainCanvas.platformId = 3;
				MainCanvas.images[6] = null;
				MainCanvas.loadImageSet(6, 8);
				built[0] = MainCanvas.images[6];
				// Platform 1 is loaded again so that later tests see its image set.
				MainCanvas.platformId = 1;
				MainCanvas.images[6] = null;
				MainCanvas.loadImageSet(6, 8);
			}
		});
		Image png = built[0][0];
		assertEquals(40, png.getWidth());
		assertEquals(56, png.getHeight());
		Image screen = Image.createImage(40, 56);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		// A black ground makes the clear index read 0; 20 is TOP | LEFT.
		g.fillRect(0, 0, 40, 56);
		g.drawImage(png, 0, 0, 20);
		// index 0 is the palette colour, the last index is clear
		assertEquals(0x4060c0, pixel(screen, 5, 5));
		assertEquals(0, pixel(screen, 30, 10));
	}
}
