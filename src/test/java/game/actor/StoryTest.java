/*
 * Plays the story's checkpoints in one running game: each level's end with its boss, the dialogue
 * that freezes play, the cursed ball that turns the hero into a monster, and level six's forced
 * scroll. The hero is moved near a level's end with Phone.place, the boss is found in the sprite
 * pool, and boss deaths or counters are set on the paint thread so the frame loop sees them whole.
 * The screens are then followed through level clear, the cutscene after the fourth level, the
 * ending, the credits and the title.
 */
package game.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest {
	/**
	 * The level widths and boss kinds MakeData writes; 250 px before a level's end puts the hero
	 * ahead of the dialogue trigger (end - 200) and the boss (end - 100).
	 */
	static final int[] WIDTHS = { 1920, 1920, 2240, 2240, 1600, 3200 };
	static final int[] BOSSES = { 1, 5, 15, 6, 1, 14 };

	/**
	 * The hero can share a kind with a boss (kind 6 on the last level, kind 15 as the cursed-ball
	 * monster), so the hero is skipped.
	 */
	static Actor boss(final int kind) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Phone.find(kind) != null && Phone.find(kind) != Actor.hero;
			}
		});
		return Phone.find(kind);
	}

	static void throughDialogue() {
		// At most 12 presses; stops when dialogueNumber falls to 0.
		for (int i = 0; i < 12 && Actor.dialogueNumber != 0; i++)
			Phone.press('5');
	}

	static void waitTimer(final int frames) {
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainCanvas.stateTimer > frames;
			}
		});
	}

	@Test
	public void eachBossDeathEndsItsLevelThroughSixLevelsToTheEnding() {
		Phone.newGame();
		for (int level = 0; level < 6; level++) {
			assertEquals(level, MainCanvas.currentLevel);
			Phone.heroSpawned();
			Phone.place(WIDTHS[level] - 250, 160);
			final Actor boss = boss(BOSSES[level]);
			assertNotNull("level " + level, boss);
			throughDialogue();
			Phone.waitFor(new Phone.Condition() {
				public boolean holds() {
					return MainCanvas.hudBoss == boss;
				}
			});
			// The countdown is -1 while the boss lives and becomes positive once it dies.
			assertEquals(-1, MainCanvas.clearCountdown);
			Phone.onPaintThread(new Runnable() {
				public void run() {
					// 1000 hp is taken so the boss dies whatever its hp.
					boss.changeHp(-1000, Actor.hero);
				}
			});
			assertTrue(MainCanvas.clearCountdown > 0);
			assertTrue(Phone.screen(4));
			// The press waits until more than 51 frames of the clear screen have passed.
			waitTimer(51);
			Phone.press('5');
			if (level == 3) {
				// the cutscene after the fourth level
				assertTrue(Phone.screen(12));
				waitTimer(61);
				Phone.press('5');
			}
			// After the last level play does not resume; the ending, screen 13, follows.
			if (level < 5)
				assertTrue(Phone.screen(2));
		}
		// the ending, the credits, the title
		assertTrue(Phone.screen(13));
		waitTimer(101);
		Phone.press('5');
		assertTrue(Phone.screen(8));
		Phone.press('5');
		assertTrue(Phone.screen(0));
	}

	@Test
	public void dialogueFreezesPlayUntilItsLinesRunOut() {
		Phone.newGame();
		Phone.level(2);
		Phone.place(WIDTHS[2] - 250, 160);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Actor.dialogueNumber != 0;
			}
		});
		// Level index 2 has wave 3 in MakeData's trigger, so dialogue 3 opens.
		assertEquals(3, Actor.dialogueNumber);
		assertTrue(Actor.frozen);
		int ticks = MainCanvas.frameTicks, x = Actor.hero.posX;
		Phone.hold('6', 300);
		// While frozen, frameTicks does not move and neither does the hero, even with a key held.
		assertEquals(ticks, MainCanvas.frameTicks);
		assertEquals(x, Actor.hero.posX);
		Phone.press('5');
		assertEquals(1, Actor.dialogueLine);
		throughDialogue();
		assertEquals(0, Actor.dialogueNumber);
		assertFalse(Actor.frozen);
		Phone.hold('6', 300);
		assertTrue(Actor.hero.posX > x);
	}

	@Test
	public void cursedBallMakesAMonsterUntilTheStepsRunOut() {
		Phone.newGame();
		Phone.level(1);
		final Actor jack = Actor.hero;
		// MakeData's cursed ball (kind 10, palette 3) lies at 1000, 165, and on level index 1 its
		// parameter is 15, the monster's kind.
		Phone.place(995, 165);
		Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				Actor a = Phone.find(10);
				return a != null && a.palette == 3;
			}
		});
		Phone.clearEnemies();
		Phone.press('5');
		final Actor monster = Actor.hero;
		assertEquals(15, monster.kind);
		assertSame(jack, Actor.savedHero);
		assertEquals(4, Actor.transformSteps);
		assertTrue(jack.isHidden());
		// the clock's last step runs out
		final int[] x = new int[1];
		Phone.onPaintThread(new Runnable() {
			public void run() {
				// Puts the transformation on its last step and shifts the monster 5 px, so the
				// test can check that Jack comes back where the monster stood.
				Actor.transformSteps = 1;
				MainCanvas.frameTicks = 79;
				monster.posX += 5 << 8;
				x[0] = monster.posX;
			}
		});
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return Actor.hero == jack;
			}
		}));
		assertTrue(monster.removed);
		assertEquals(0, Actor.hero.kind);
		assertEquals(x[0], jack.posX);
	}

	@Test
	public void forcedScrollOfLevelSixEndsAt2722() {
		Phone.newGame();
		Phone.level(5);
		assertEquals(6, Actor.hero.kind);
		// Level index 5 starts in scroll mode with the hero as kind 6, and the camera moves
		// without input.
		assertTrue(MainCanvas.scrollMode);
		final int x = MainCanvas.cameraX;
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return MainCanvas.cameraX > x + 20;
			}
		}));
		Phone.onPaintThread(new Runnable() {
			public void run() {
				// The camera jumps to 2600 to reach the scroll's end sooner; it is never expected
				// to pass 2722.
				MainCanvas.cameraX = 2600;
				MainCanvas.refreshCache(MainCanvas.cameraX, MainCanvas.cameraY);
			}
		});
		assertTrue(MainCanvas.cameraX <= 2722);
		assertTrue(MainCanvas.scrollMode);
		assertTrue(Phone.waitFor(new Phone.Condition() {
			public boolean holds() {
				return !MainCanvas.scrollMode;
			}
		}));
		assertTrue(MainCanvas.cameraX > 2700);
		assertEquals(0, Actor.hero.kind);
		assertEquals(-1, Actor.transformSteps);
		// Once the scroll ends, the hero, back to kind 0, must be on the 176 px wide screen: 0 to
		// 175 from the camera.
		int screenX = (Actor.hero.posX >> 8) - MainCanvas.cameraX;
		assertTrue(screenX >= 0 && screenX < 176);
	}
}
