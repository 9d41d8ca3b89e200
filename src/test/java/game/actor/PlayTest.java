/*
 * Drives one running game through the Phone helper to check the rules of play: walking and facing,
 * jumping, hitting and killing a ghoul, blocking, breaking a box and taking its ball, the bonus
 * life, dying on time and the continue screen. Each test starts from Phone.newGame, so it does not
 * depend on where the last test left the shared game. Keys are pressed as the keypad codes below,
 * and state that must change between frames, such as hp or the clock, is set through
 * Phone.onPaintThread.
 */
package game.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	/**
	 * Keypad digits as key codes: 4 and 6 walk left and right, 2 and 8 up and down the street, 5
	 * fires and 1 jumps.
	 */
	static final int LEFT = '4', RIGHT = '6', UP = '2', DOWN = '8', FIRE = '5', JUMP = '1';

	@Test
	public void heroWalksInFourDirectionsAndFacesTheWayHeWalks() {
		Phone.newGame();
		Actor hero = Actor.hero;
		int x = hero.posX;
		Phone.hold(RIGHT, 400);
		assertTrue(hero.posX > x);
		// The test expects flags[0] false after walking right and true after walking left.
		assertFalse(hero.flags[0]);
		x = hero.posX;
		Phone.hold(LEFT, 300);
		assertTrue(hero.posX < x);
		assertTrue(hero.flags[0]);
		// Three seconds of DOWN is long enough to reach the street's lowest line, so baseY stops
		// at STREET_BOTTOM.
		Phone.hold(DOWN, 3000);
		assertEquals(Actor.STREET_BOTTOM, hero.baseY);
		Phone.hold(UP, 300);
		assertTrue(hero.baseY < Actor.STREET_BOTTOM);
	}

	@Test
	public void jumpRisesAndLands() {
		Phone.newGame();
		final Actor hero = Actor.hero;
		Phone.press(JUMP);
		assertTrue(hero.z > 0);
		// Positions are fixed point with 8 fraction bits, and z is in whole pixels; for a z of 10
		// posY is baseY - 2560.
		assertEquals(hero.baseY - (hero.z << 8), hero.posY);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return hero.z == 0 && hero.action == Actor.STAND;
			}
		}));
		assertEquals(hero.baseY, hero.posY);
	}

	@Test
	public void attackLowersAnEnemysHpAndKillsIt() {
		Phone.newGame();
		// In the data MakeData writes, a ghoul (kind 2) stands at 300, 150, close to this spot.
		Phone.place(250, 150);
		final Actor ghoul = Phone.await(2);
		assertNotNull(ghoul);
		final int full = ghoul.hp;
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Waits until the ghoul is within 30 px across and 4 px along the street; 30 << 8
				// is 7680 in fixed point.
				return Math.abs(ghoul.posX - Actor.hero.posX) < 30 << 8 && Math.abs(ghoul.baseY - Actor.hero.baseY) < 4 << 8;
			}
		});
		Phone.press(FIRE);
		Phone.sleep(300);
		assertTrue(ghoul.hp < full);
		int score = MainCanvas.score;
		assertTrue(score > 0);
		// At most 20 more blows, stopping as soon as hp reaches 0 or less.
		for (int i = 0; i < 20 && ghoul.hp > 0; i++)
			Phone.press(FIRE);
		assertTrue(ghoul.hp <= 0);
		assertTrue(MainCanvas.score >= score + 100);
	}

	@Test
	public void blockStopsBlowsFromTheFrontOnly() {
		Phone.newGame();
		final Actor hero = Actor.hero;
		// FIRE is held, not pressed, because holding it is what puts the hero in BLOCK.
		MainCanvas.instance.keyPressed(FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return hero.action == Actor.BLOCK;
			}
		});
		final int[] hp = new int[2];
		// Both blows land on the paint thread, so no frame runs between them; the attacker 20 px
		// to the right is in front and costs nothing, the one 20 px to the left costs the full 4.
		Phone.onPaintThread(new Runnable() {
			public void run() {
				Actor front = new Actor();
				front.posX = hero.posX + (20 << 8);
				hero.changeHp(-4, front);
				hp[0] = hero.hp;
				Actor back = new Actor();
				back.posX = hero.posX - (20 << 8);
				hero.changeHp(-4, back);
				hp[1] = hero.hp;
			}
		});
		MainCanvas.instance.keyReleased(FIRE);
		assertEquals(hero.fullHp(), hp[0]);
		assertEquals(hero.fullHp() - 4, hp[1]);
	}

	@Test
	public void boxIsSolidBreaksAndItsBallHeals() {
		Phone.newGame();
		final Actor hero = Actor.hero;
		// MakeData puts a box (kind 9) at 220, 140 holding ball 1, just to the right of this spot.
		Phone.place(180, 140);
		Actor box = Phone.await(9);
		assertTrue(MainCanvas.isSpriteSolid(box.uid));
		Phone.hold(RIGHT, 800);
		// After 800 ms of walking right the hero is still more than 15 px short of the box, since
		// the box is solid.
		assertTrue(hero.posX < box.posX - (15 << 8));
		// two blows of 4 break its 6 hp
		for (int i = 0; i < 4 && !box.removed; i++) {
			Phone.press(FIRE);
			Phone.sleep(400);
		}
		Actor ball = Phone.await(10);
		assertNotNull(ball);
		assertEquals(1, ball.palette);
		assertTrue(box.removed);
		Phone.clearEnemies();
		// Starting from 10 hp, picking up the ball with FIRE is expected to give exactly 30.
		hero.hp = 10;
		Phone.hold(RIGHT, 150);
		Phone.press(FIRE);
		assertEquals(30, hero.hp);
		assertTrue(ball.removed);
	}

	@Test
	public void tenthRedBallGivesALife() {
		Phone.newGame();
		// With 9 red balls counted, this one makes 10 and adds a life.
		MainCanvas.bonus = 9;
		int lives = MainCanvas.lives;
		// MakeData's red ball (kind 10, palette 2) stands at 760, 150.
		Phone.place(752, 150);
		Actor ball = Phone.await(10);
		assertEquals(2, ball.palette);
		Phone.clearEnemies();
		Phone.press(FIRE);
		assertTrue(ball.removed);
		assertEquals(10, MainCanvas.bonus);
		assertEquals(lives + 1, MainCanvas.lives);
	}

	static void timeOut() {
		Phone.onPaintThread(new Runnable() {
			public void run() {
				MainCanvas.timeLeft = 0;
			}
		});
	}

	@Test
	public void timeOutKillsAndTheRespawnGivesTheClockBack() {
		Phone.newGame();
		final Actor hero = Actor.hero;
		timeOut();
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return hero.action == Actor.DEAD;
			}
		}));
		// One life is expected to remain after the first death.
		assertEquals(1, MainCanvas.lives);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return hero.action == Actor.STAND;
			}
		}));
		assertEquals(hero.fullHp(), hero.hp);
		// The respawn refills hp and sets the clock back to 99.
		assertEquals(99, MainCanvas.timeLeft);
	}

	// the last life runs out of time: the continue screen
	static void lastLifeTimesOut() {
		MainCanvas.lives = 0;
		timeOut();
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				// Lives going below 0 is the sign that the continue screen is up; the 200 ms sleep
				// lets it settle before a key is read.
				return MainCanvas.lives < 0;
			}
		}));
		Phone.sleep(200);
	}

	@Test
	public void continueRestartsTheLevelAndNoEndsTheGame() {
		Phone.newGame();
		lastLifeTimesOut();
		Phone.press(FIRE);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainCanvas.lives == 2;
			}
		}));
		assertEquals(2, MainCanvas.screenState);
		// Accepting a continue leaves 2 credits and restarts the level with 2 lives and a full
		// clock.
		assertEquals(2, MainCanvas.credits);
		assertEquals(99, MainCanvas.timeLeft);
		lastLifeTimesOut();
		// Key code -6 answers no, which goes to screen 5 and from there to the title.
		Phone.press(-6);
		assertTrue(Phone.screen(5));
		Phone.press(FIRE);
		assertTrue(Phone.screen(0));
	}
}
