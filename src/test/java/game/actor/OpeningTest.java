package game.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpeningTest {
	@Test
	public void startsLoadsEverythingAndReachesTheTitle() {
		Phone.start();
		assertTrue(Phone.screen(9));
		Phone.toTitle();
		assertEquals(0, MainCanvas.screenState);
		assertEquals(50, MainCanvas.loadProgress);
		// every image an anim draws from has its slot: PNG sheets in images, .rle sheets in rleData
		for (int a = 0; a < Actor.animIds.length; a++) {
			int id = Actor.animIds[a];
			if (id == 7)
				continue;
			if (MainCanvas.images[id - 2] == null)
				assertNotNull("anim " + a, MainCanvas.rleData[id - 2]);
			else
				assertNotNull("anim " + a, MainCanvas.images[id - 2][0]);
		}
	}
}
