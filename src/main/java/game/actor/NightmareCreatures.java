package game.actor;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it makes the one MainCanvas, shows it and starts its thread. MainCanvas.run() ends
 * the MIDlet through destroyApp when screenState becomes 3.
 */
public class NightmareCreatures extends MIDlet {
	static NightmareCreatures instance;

	public NightmareCreatures() {
		// The instance is kept so the MIDlet can be reached from outside, as ExitTest does.
		instance = this;
	}

	protected void startApp() {
		// startApp runs again after every pause, so the canvas is made only the first time.
		if (MainCanvas.instance == null) {
			MainCanvas canvas = new MainCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// notifyDestroyed tells the platform the MIDlet has ended.
		notifyDestroyed();
	}
}
