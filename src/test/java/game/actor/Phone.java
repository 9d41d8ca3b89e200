package game.actor;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in this JVM through MicroEmulator's headless phone, then
 * presses keys and waits on the game's state. The game runs at 20 frames a second.
 */
class Phone {
	interface Condition {
		boolean holds();
	}

	/**
	 * Synchronized, and the MIDlet is launched only while there is no canvas instance, so repeated
	 * calls share one game. It then waits until the state is non-negative and not 6.
	 */
	static synchronized void start() {
		if (MainCanvas.instance == null)
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "game.jad",
					"game.actor.NightmareCreatures" });
		waitFor(new Condition() {
			public boolean holds() {
				return MainCanvas.screenState >= 0 && MainCanvas.screenState != 6;
			}
		});
	}

	/**
	 * Polls every 10 ms and gives up after 15 s with false. Callers that ignore the result carry
	 * on regardless.
	 */
	static boolean waitFor(Condition c) {
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			sleep(10);
		}
		return true;
	}

	static void sleep(long ms) {
		try {
			// An interrupt is swallowed, so the sleep may end early.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	// runs r between two painted frames, on the thread that paints
	static void onPaintThread(final Runnable r) {
		// The flag sits in an array so the inner Runnable can set it. If the frame never runs,
		// waitFor still returns after 15 s.
		final boolean[] done = { false };
		Display.getDisplay(NightmareCreatures.instance).callSerially(new Runnable() {
			public void run() {
				r.run();
				done[0] = true;
			}
		});
		waitFor(new Condition() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	// holds a key over three frames, so one painted frame sees it go down
	static void press(int key) {
		hold(key, 150);
	}

	static void hold(int key, long ms) {
		MainCanvas.instance.keyPressed(key);
		sleep(ms);
		MainCanvas.instance.keyReleased(key);
		// The 60 ms after release, just over one frame, lets the release be seen before the next
		// key goes down.
		sleep(60);
	}

	// the first live pool sprite of a kind, or null
	static Actor find(int kind) {
		// The pool has 35 slots.
		for (int i = 0; i < 35; i++)
			if (!MainCanvas.spritePool[i].removed && MainCanvas.spritePool[i].kind == kind)
				return MainCanvas.spritePool[i];
		return null;
	}

	static boolean screen(final int s) {
		return waitFor(new Condition() {
			public boolean holds() {
				return MainCanvas.screenState == s;
			}
		});
	}

	// from wherever the last test left the game, back to the title screen
	static void toTitle() {
		start();
		while (MainCanvas.screenState == 9) {
			press('5');
		}
		if (MainCanvas.screenState != 0) {
			// Pause and freeze are lifted and the screen is changed on the paint thread, so no
			// frame sees half of it.
			onPaintThread(new Runnable() {
				public void run() {
					MainCanvas.paused = false;
					Actor.frozen = false;
					MainCanvas.instance.setScreen(0);
				}
			});
		}
		screen(0);
		// Put back to the first entry, so newGame's fire presses always pick the same one.
		MainCanvas.menuIndex = 0;
	}

	// new game from the title, through the intro, to play on level 1
	static void newGame() {
		toTitle();
		// At most three presses, stopping as soon as the title is left.
		for (int i = 0; i < 3 && MainCanvas.screenState == 0; i++)
			press('5');
		throughIntro();
	}

	static void throughIntro() {
		screen(11);
		// each intro page takes fire after 16 frames
		for (int i = 0; i < 4 && MainCanvas.screenState == 11; i++) {
			waitFor(new Condition() {
				public boolean holds() {
					return MainCanvas.stateTimer > 16;
				}
			});
			press('5');
		}
		screen(2);
		heroSpawned();
	}

	// takes the enemies in view out of the level, so a test's hero stands alone
	static void clearEnemies() {
		onPaintThread(new Runnable() {
			public void run() {
				for (int i = 0; i < 35; i++)
					if (!MainCanvas.spritePool[i].removed && Actor.isEnemy(MainCanvas.spritePool[i].kind) && MainCanvas.spritePool[i] != Actor.hero)
						MainCanvas.spritePool[i].gone();
			}
		});
	}

	// puts the hero at x, y on the paint thread; the camera and the spawns follow
	static void place(final int x, final int y) {
		onPaintThread(new Runnable() {
			public void run() {
				// Positions are in 1/256 px. baseY and posY are set together, and flags[0] false
				// faces right (PlayTest reads it as facing left). Example: x = 250 puts the camera
				// at 192, so the hero is 58 px in from the left edge.
				Actor.hero.posX = x << 8;
				Actor.hero.baseY = Actor.hero.posY = y << 8;
				Actor.hero.flags[0] = false;
				MainCanvas.cameraX = MainCanvas.minCameraX = Math.max(0, x - 58);
				MainCanvas.refreshCache(MainCanvas.cameraX, MainCanvas.cameraY);
			}
		});
	}

	static Actor await(final int kind) {
		waitFor(new Condition() {
			public boolean holds() {
				return find(kind) != null;
			}
		});
		// Null if the wait timed out.
		return find(kind);
	}

	// from play on any level to the start of the level with this index
	static void level(final int index) {
		onPaintThread(new Runnable() {
			public void run() {
				// The level index is set on the paint thread before setScreen(1), so the restart
				// loads the chosen level.
				MainCanvas.currentLevel = index;
				MainCanvas.instance.setScreen(1);
			}
		});
		heroSpawned();
	}

	static void heroSpawned() {
		waitFor(new Condition() {
			public boolean holds() {
				return MainCanvas.cameraTarget != null;
			}
		});
	}
}
