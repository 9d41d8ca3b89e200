// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP 2.0 Canvas in
// full-screen mode, so the game gets the whole 176 x 208 screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
