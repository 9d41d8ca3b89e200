package game.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	static final int LEFT = '4', RIGHT = '6', FIRE = '5', SOFT_LEFT = -6, SOFT_RIGHT = -7;

	@Test
	public void titleMenuReachesEachScreenAndComesBack() {
		Phone.toTitle();
		// controls: two pages forward, back to the first, back to the title
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		Phone.press(FIRE);
		assertTrue(Phone.screen(7));
		Phone.press(FIRE);
		Phone.press(FIRE);
		assertEquals(2, MainCanvas.subState);
		Phone.press(SOFT_LEFT);
		Phone.press(SOFT_LEFT);
		Phone.press(SOFT_LEFT);
		assertTrue(Phone.screen(0));
		// about: the text scrolls, fire returns
		Phone.press(RIGHT);
		Phone.press(FIRE);
		assertTrue(Phone.screen(8));
		Phone.sleep(300);
		assertTrue(MainCanvas.stateTimer > 3);
		Phone.press(FIRE);
		assertTrue(Phone.screen(0));
		// sound off silences playSoundIfOn, on again plays
		Phone.press(LEFT);
		Phone.press(LEFT);
		Phone.press(FIRE);
		assertFalse(MainCanvas.sfxOn);
		MainCanvas.playSoundIfOn(3);
		assertEquals(1, MainCanvas.sounds[3].getState());
		Phone.press(FIRE);
		MainCanvas.playSoundIfOn(3);
		assertEquals(0, MainCanvas.sounds[3].getState());
		// new game: the intro, then level 1
		Phone.press(LEFT);
		Phone.press(FIRE);
		assertTrue(Phone.screen(11));
		Phone.throughIntro();
		assertEquals(2, MainCanvas.screenState);
		assertEquals(0, MainCanvas.currentLevel);
	}

	@Test
	public void pauseFreezesPlayAndItsMenuWorks() {
		Phone.newGame();
		Phone.press(SOFT_RIGHT);
		assertTrue(MainCanvas.paused);
		int ticks = MainCanvas.frameTicks;
		Phone.sleep(300);
		assertEquals(ticks, MainCanvas.frameTicks);
		// controls and back to the paused game
		Phone.press(RIGHT);
		Phone.press(RIGHT);
		Phone.press(FIRE);
		assertTrue(Phone.screen(7));
		Phone.press(SOFT_LEFT);
		assertTrue(Phone.screen(2));
		assertTrue(MainCanvas.paused);
		// continue
		Phone.press(LEFT);
		Phone.press(LEFT);
		Phone.press(FIRE);
		assertFalse(MainCanvas.paused);
		Phone.sleep(300);
		assertTrue(ticks != MainCanvas.frameTicks);
		// pause, exit to the title
		Phone.press(SOFT_RIGHT);
		// Pausing sets item 0 again. Left wraps to the last item, exit to the title.
		Phone.press(LEFT);
		Phone.press(FIRE);
		assertTrue(Phone.screen(0));
		assertFalse(MainCanvas.paused);
	}
}
