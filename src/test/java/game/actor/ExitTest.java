package game.actor;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

// in a JVM of its own (surefire reuses no fork), since it ends the game
public class ExitTest {
	@Test
	public void exitEndsTheMidlet() {
		Phone.toTitle();
		final NightmareCreatures midlet = NightmareCreatures.instance;
		// Left from item 0 wraps to the last item, exit. Screen 3 then ends the MIDlet.
		Phone.press(MenuTest.LEFT);
		Phone.press(MenuTest.FIRE);
		assertTrue(Phone.screen(3));
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		}));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
