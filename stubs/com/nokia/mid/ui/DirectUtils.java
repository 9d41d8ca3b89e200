// Stand-in for the Nokia UI API's DirectUtils: a DirectGraphics that hands each flipped image on
// to MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				// Both flips together are a half turn. Example: 0x6000 gives TRANS_ROT180.
				int transform = Sprite.TRANS_NONE;
				// Rotation values in manipulation are ignored here, unlike Nokia's DirectGraphics,
				// which also turns the image.
				if ((manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) == (FLIP_HORIZONTAL | FLIP_VERTICAL))
					transform = Sprite.TRANS_ROT180;
				else if ((manipulation & FLIP_HORIZONTAL) != 0)
					transform = Sprite.TRANS_MIRROR;
				else if ((manipulation & FLIP_VERTICAL) != 0)
					transform = Sprite.TRANS_MIRROR_ROT180;
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}
		};
	}
}
