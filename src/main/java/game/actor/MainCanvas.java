/*
 * Runs a Nokia FullCanvas game: run repaints every 50 ms, and paint draws the screen chosen by
 * screenState while setScreen moves between screens. Key events fold into the keyBits mask;
 * setKeyState at the start of each paint derives newly pressed bits, which the is*Pressed helpers
 * test and consume. Loading reads packed resources into static arrays of map cells, sprite
 * records, palettes, images and sounds, and on platform 3 re-encodes 4-bit bitmaps as in-memory
 * PNGs. During play, level records become pooled Actors once their rectangle meets the camera, and
 * the map is drawn through a wrapping tile cache.
 */
package game.actor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds nearly all game state in static fields, so the one instance matters only for the canvas
 * callbacks and for the CRC table and PNG buffer that the static loadImageSet reaches through
 * instance.
 */
public class MainCanvas extends FullCanvas implements Runnable {
	public static int keyBits = 0; // raw key state, set by the key events
	public static int keysHeld = 0; // key state seen on the previous frame
	public static int keysPressed = 0; // keys that went down since the previous frame
	/**
	 * setKeyState removes from this mask every bit that is down in the current frame, and
	 * clearKeys zeroes it.
	 */
	public static int keysLatched = 0;

	/**
	 * Starts at -1, which no case of paint matches and which fails the marker test, so nothing is
	 * drawn until detectPlatform switches screens; the value 3 ends the loop in run.
	 */
	static int screenState = -1;
	static boolean levelEnded;
	/**
	 * Frame counter for the current screen, zeroed by setScreen. Gameplay sets it to 1 and reuses
	 * it for the continue countdown, which runs from -10 up to 0, one step every 80th frame.
	 */
	static int stateTimer;
	static int focusSlot;
	/**
	 * startLevel sets -1, meaning the level is still being played; while positive it drops by one
	 * per unfrozen gameplay frame, and reaching 0 switches to screen 4.
	 */
	static int clearCountdown;
	/**
	 * Page or phase inside screens 7, 9 and 11, zeroed by every setScreen call.
	 */
	static int subState;
	static int difficultyIndex;
	/**
	 * resetGame sets 2; once below 0, gameplay stops moving the camera and shows the continue
	 * prompt.
	 */
	static int lives;
	static int score;
	static int bonus;
	/**
	 * resetGame sets 3; taking a continue spends one, and with 0 left, losing all lives goes
	 * straight to screen 5.
	 */
	static byte credits;

	public static final int comboScores[] = { 10, 20, 30, 40, 50, 60, 70, 80 };
	public static int bonusPending = 0;
	/**
	 * When true, gameplay redraws the HUD band this frame. drawHud clears it only while a boss bar
	 * with a positive width is shown, so otherwise the HUD is redrawn every frame.
	 */
	static boolean redrawNeeded = true;

	static Actor hudBarSprite;
	static Actor faceSprite;
	static Actor director;
	static Actor titleSprite;
	static Actor cutsceneSprite;

	static Graphics currentGraphics;

	static MainCanvas instance;

	static Actor splashSprite;
	/**
	 * Loaded once in detectPlatform; stays null if the resource cannot be read, and screen 12
	 * draws it at (60, 160).
	 */
	static Image wifeImage;
	static DirectGraphics directGraphics;

	final static Font bigFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	final static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	/**
	 * Indexed by slot = resource id - 2 (see prepareImageSlot). A slot holds one Image per palette
	 * when built from RLE data on platform 3, otherwise a one-element array filled by loadImages.
	 */
	static Image images[][] = new Image[16][];
	static int messageCount = 6;
	static String messages[] = new String[messageCount];

	public static boolean soundOn = true;
	int scrollOffset;

	static String aboutText;
	/**
	 * Set from 0 to 3 by detectPlatform; it picks the key map and the controlsHelp row, and on 3
	 * also the byte-at-a-time read helpers, PNG re-encoding and sound gains.
	 */
	static byte platformId;
	static String[] menuItems;
	/**
	 * Raised by 10 five times when loading succeeds (four times in loadLevelData, once in
	 * loadImages); screen 6 draws it doubled, so 50 fills the 100-pixel bar.
	 */
	static byte loadProgress = 0;
	public final int colorDepth;
	/**
	 * [animation][palette][entry] colors as opaque ARGB, with the last entry of each palette set
	 * to 0; filled by loadPalettes.
	 */
	static int[][][] palettes = new int[Actor.animIds.length][][];
	/**
	 * Per slot, the 4-bit pixels unpacked to one byte each. On platform 3 loadImageSet drops the
	 * array once the PNGs are built.
	 */
	static byte[][] rleData = new byte[16][];
	/**
	 * Width at 2 * slot and height at 2 * slot + 1, written by loadImageSet.
	 */
	static int[] imageSizes = new int[32];
	static Random rng = new Random();
	static Actor hudBoss = null;
	static byte hudTicks = 0;
	/**
	 * Level clock shown in the HUD; startLevel sets 99 and gameplay takes one off every 80th frame
	 * while the level is still running.
	 */
	static byte timeLeft;

	// ticks of the one-second game clock
	static int frameTicks = 0;

	// how long the combo counter stays visible
	static int flashTicks = 0;

	/**
	 * Below 0 lets a time-up hit the hero; it is then set to 12 and counts down to 0 in gameplay
	 * frames, stopping there.
	 */
	static byte respawnTimer = -1;
	static int deathCount = 0;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final String digits[] = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	public static boolean paused = false;
	public static boolean sfxOn = true;
	/**
	 * Horizontal step per bitmap glyph in drawTextLines, one more than the 5-pixel width drawDigit
	 * clips to, which leaves a one-pixel gap.
	 */
	static int glyphWidth = 6;
	static int lineHeight = 15;
	final static Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Lines of lastText split at '&', shared by every drawTextLines call; it holds at most 100
	 * lines.
	 */
	static String[] lineBuffer = new String[100];
	/**
	 * drawTextLines splits a text only when it differs from this one, so alternating two texts
	 * within a frame re-splits both on every call.
	 */
	static String lastText = "";
	static int lineCount = 0;

	public static final String[] levelTitles = {
		"\u0423\u0420\u041e\u0412\u0415\u041d\u042c 1&\u041f\u041b\u041e\u0429\u0410\u0414\u042c \u0412\u0418\u041d\u0427\u0415\u041d\u0421\u041e",
		"\u0423\u0420\u041e\u0412\u0415\u041d\u042c 2&\u041a\u041e\u0420\u041e\u041b\u0415\u0412\u0421\u041a\u0410\u042f \u041c\u0418\u041b\u042f",
		"\u0423\u0420\u041e\u0412\u0415\u041d\u042c 3&\u0421\u0422\u041e\u041a\u0418 \u0412\u041b\u0410\u0422\u0412\u042b",
		"\u0423\u0420\u041e\u0412\u0415\u041d\u042c 4&\u041d\u0410\u0411\u0415\u0420\u0415\u0416\u041d\u0410\u042f \u0421\u0412.\u0412\u0418\u0422\u0410",
		"\u0423\u0420\u041e\u0412\u0415\u041d\u042c 5&\u0421\u041c\u0418\u0427\u0415\u0412\u0421\u041a\u041e\u0415 \u041a\u041b\u0410\u0414\u0411\u0418\u0429\u0415",
		"\u0423\u0420\u041e\u0412\u0415\u041d\u042c 6&\u041a\u041b\u0410\u0414\u0411\u0418\u0429\u0415 \u041e\u0421\u041b\u0410\u041d\u041a\u0418"
	};

	public static final String helpTextA[] = { "\u0416\u041c\u0418 2, 4, 6, 8 \u0414\u041b\u042f \u0414\u0412\u0418\u0416\u0415\u041d\u0418\u042f",
		"\u0416\u041c\u0418 5 \u0414\u041b\u042f \u0410\u0422\u0410\u041a\u0418",
		"\u0420\u0410\u0417\u0411\u0415\u0419 \u042f\u0429\u0418\u041a,&\u0416\u041c\u0418 5 \u0427\u0422\u041e\u0411&\u0412\u0417\u042f\u0422\u042c \u041f\u0420\u0415\u0414\u041c\u0415\u0422",
		"\u0417\u0410\u0416\u041c\u0418 5&\u0414\u041b\u042f \u0411\u041b\u041e\u041a\u0418\u0420\u041e\u0412\u041a\u0418",
		"\u0416\u041c\u0418 1 \u0418\u041b\u0418 3 \u0427\u0422\u041e\u0411&\u0423\u0414\u0410\u0420\u0418\u0422\u042c \u0412 \u041f\u0420\u042b\u0416\u041a\u0415",
		"\u041e\u041f\u0410\u0421\u0410\u0419\u0421\u042f \u041e\u0413\u041d\u0415\u041d\u041d\u042b\u0425 \u0428\u0410\u0420\u041e\u0412!",
		"\u0421\u041e\u0411\u0420\u0410\u0412 10 \u041a\u0420\u0410\u0421\u041d\u042b\u0425 \u0428\u0410\u0420\u041e\u0412&\u0422\u042b \u041f\u041e\u041b\u0423\u0427\u0418\u0428\u042c \u0416\u0418\u0417\u041d\u042c",
		"\u0421\u041e\u0411\u0418\u0420\u0410\u0419 \u0416\u0415\u041b\u0422\u042b\u0415 \u0428\u0410\u0420\u042b,&\u0427\u0422\u041e\u0411 \u041b\u0415\u0427\u0418\u0422\u042c\u0421\u042f",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&\u0416\u041c\u0418 \u041f\u0420\u042b\u0416\u041e\u041a \u0414\u0412\u0410\u0416\u0414\u042b,&\u0427\u0422\u041e\u0431 \u041f\u0420\u042b\u0413\u0410\u0422\u042c \u0412\u042b\u0428\u0415",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041a\u0420\u041e\u0412\u0410\u0412\u0410\u042f \u0411\u0410\u041b\u0415\u0420\u0418\u041d\u0410-&\u0416\u041c\u0418 2 \u0417\u0410\u0422\u0415\u041c 5",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041c\u0415\u0421\u0422\u042c \u0410\u0425\u0410\u0411-&\u0416\u041c\u0418 9 (\u041e\u0422\u041d\u0418\u041c\u0410\u0415\u0422 \u0416\u0418\u0417\u041d\u042c) ",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041f\u0420\u0410\u0412\u041e\u0421\u0423\u0414\u0418\u0415-&\u0416\u041c\u0418 7 (\u041e\u0422\u041d\u0418\u041c\u0410\u0415\u0422 \u0416\u0418\u0417\u041d\u042c) ",
		"\u0413\u0425...\u0413\u0425 ...", "",
		"\u041a\u041e\u041c\u0411\u041e \u0423\u0412\u0415\u041b\u0418\u0427\u0410\u0422 \u0422\u0412\u041e\u042e&\u042f\u0420\u041e\u0421\u0422\u042c",
		"",
		"\u0412\u041e\u0417\u042c\u041c\u0418 \u041f\u0420\u041e\u041a\u041b\u042f\u0422\u042b\u0419 \u0428\u0410\u0420&\u0418 \u0421\u0422\u0410\u041d\u0415\u0428\u042c \u041c\u041e\u041d\u0421\u0422\u0420\u041e\u041c" };

	static final public String helpTextB[] = { "\u0418\u0421\u041f\u041e\u041b\u042c\u0417\u0423\u0419 \u0414\u0416\u041e\u0419\u0421\u0422\u0418\u041a&\u0414\u041b\u042f \u0414\u0412\u0418\u0416\u0415\u041d\u0418\u042f",
		"\u0416\u041c\u0418 * \u0418\u041b\u0418 # \u0414\u041b\u042f \u0410\u0422\u0410\u041a\u0418",
		"\u0420\u0410\u0417\u0411\u0415\u0419 \u042f\u0429\u0418\u041a,&\u0416\u041c\u0418 * \u0418\u041b\u0418 # \u0427\u0422\u041e\u0411&\u0412\u0417\u042f\u0422\u042c \u041f\u0420\u0415\u0414\u041c\u0415\u0422",
		"\u0417\u0410\u0416\u041c\u0418 * \u0418\u041b\u0418 #&\u0414\u041b\u042f \u0411\u041b\u041e\u041a\u0418\u0420\u041e\u0412\u041a\u0418",
		"\u0416\u041c\u0418 1 \u0418\u041b\u0418 0 \u0427\u0422\u041e\u0411&\u0423\u0414\u0410\u0420\u0418\u0422\u042c \u0412 \u041f\u0420\u042b\u0416\u041a\u0415",
		"\u041e\u041f\u0410\u0421\u0410\u0419\u0421\u042f \u041e\u0413\u041d\u0415\u041d\u041d\u042b\u0425 \u0428\u0410\u0420\u041e\u0412!",
		"\u0421\u041e\u0411\u0420\u0410\u0412 10 \u041a\u0420\u0410\u0421\u041d\u042b\u0425 \u0428\u0410\u0420\u041e\u0412&\u0422\u042b \u041f\u041e\u041b\u0423\u0427\u0418\u0428\u042c \u0416\u0418\u0417\u041d\u042c",
		"\u0421\u041e\u0411\u0418\u0420\u0410\u0419 \u0416\u0415\u041b\u0422\u042b\u0415 \u0428\u0410\u0420\u042b,&\u0427\u0422\u041e\u0411 \u041b\u0415\u0427\u0418\u0422\u042c\u0421\u042f",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&\u0416\u041c\u0418 \u041f\u0420\u042b\u0416\u041e\u041a \u0414\u0412\u0410\u0416\u0414\u042b,&\u0427\u0422\u041e\u0431 \u041f\u0420\u042b\u0413\u0410\u0422\u042c \u0412\u042b\u0428\u0415",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041a\u0420\u041e\u0412\u0410\u0412\u0410\u042f \u0411\u0410\u041b\u0415\u0420\u0418\u041d\u0410-&\u0416\u041c\u0418 \u0412\u0412\u0415\u0420\u0425 \u0417\u0410\u0422\u0415\u041c * \u0418\u041b\u0418 #",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041c\u0415\u0421\u0422\u042c \u0410\u0425\u0410\u0411-&\u0416\u041c\u0418 9 (\u041e\u0422\u041d\u0418\u041c\u0410\u0415\u0422 \u0416\u0418\u0417\u041d\u042c) ",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041f\u0420\u0410\u0412\u041e\u0421\u0423\u0414\u0418\u0415-&\u0416\u041c\u0418 2 (\u041e\u0422\u041d\u0418\u041c\u0410\u0415\u0422 \u0416\u0418\u0417\u041d\u042c) ",
		"\u0413\u0425...\u0413\u0425 ...", "",
		"\u041a\u041e\u041c\u0411\u041e \u0423\u0412\u0415\u041b\u0418\u0427\u0410\u0422 \u0422\u0412\u041e\u042e&\u042f\u0420\u041e\u0421\u0422\u042c",
		"",
		"\u0412\u041e\u0417\u042c\u041c\u0418 \u041f\u0420\u041e\u041a\u041b\u042f\u0422\u042b\u0419 \u0428\u0410\u0420&\u0418 \u0421\u0422\u0410\u041d\u0415\u0428\u042c \u041c\u041e\u041d\u0421\u0422\u0420\u041e\u041c" };

	static final public String helpTextC[] = { "\u0418\u0421\u041f\u041e\u041b\u042c\u0417\u0423\u0419 \u0414\u0416\u041e\u0419\u0421\u0422\u0418\u041a&\u0414\u041b\u042f \u0414\u0412\u0418\u0416\u0415\u041d\u0418\u042f",
		"\u0416\u041c\u0418 5 \u0414\u041b\u042f \u0410\u0422\u0410\u041a\u0418",
		"\u0420\u0410\u0417\u0411\u0415\u0419 \u042f\u0429\u0418\u041a,&\u0416\u041c\u0418 5 \u0427\u0422\u041e\u0411&\u0412\u0417\u042f\u0422\u042c \u041f\u0420\u0415\u0414\u041c\u0415\u0422",
		"\u0417\u0410\u0416\u041c\u0418 5&\u0414\u041b\u042f \u0411\u041b\u041e\u041a\u0418\u0420\u041e\u0412\u041a\u0418",
		"\u0416\u041c\u0418 1 \u0418\u041b\u0418 3 \u0427\u0422\u041e\u0411&\u0423\u0414\u0410\u0420\u0418\u0422\u042c \u0412 \u041f\u0420\u042b\u0416\u041a\u0415",
		"\u041e\u041f\u0410\u0421\u0410\u0419\u0421\u042f \u041e\u0413\u041d\u0415\u041d\u041d\u042b\u0425 \u0428\u0410\u0420\u041e\u0412!",
		"\u0421\u041e\u0411\u0420\u0410\u0412 10 \u041a\u0420\u0410\u0421\u041d\u042b\u0425 \u0428\u0410\u0420\u041e\u0412&\u0422\u042b \u041f\u041e\u041b\u0423\u0427\u0418\u0428\u042c \u0416\u0418\u0417\u041d\u042c",
		"\u0421\u041e\u0411\u0418\u0420\u0410\u0419 \u0416\u0415\u041b\u0422\u042b\u0415 \u0428\u0410\u0420\u042b,&\u0427\u0422\u041e\u0411 \u041b\u0415\u0427\u0418\u0422\u042c\u0421\u042f",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&\u0416\u041c\u0418 \u041f\u0420\u042b\u0416\u041e\u041a \u0414\u0412\u0410\u0416\u0414\u042b,&\u0427\u0422\u041e\u0431 \u041f\u0420\u042b\u0413\u0410\u0422\u042c \u0412\u042b\u0428\u0415",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041a\u0420\u041e\u0412\u0410\u0412\u0410\u042f \u0411\u0410\u041b\u0415\u0420\u0418\u041d\u0410-&\u0416\u041c\u0418 \u0412\u0412\u0415\u0420\u0425 \u0417\u0410\u0422\u0415\u041c 5",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041c\u0415\u0421\u0422\u042c \u0410\u0425\u0410\u0411-&\u0416\u041c\u0418 9 (\u041e\u0422\u041d\u0418\u041c\u0410\u0415\u0422 \u0416\u0418\u0417\u041d\u042c) ",
		"\u041d\u041e\u0412\u042b\u0419 \u041d\u0410\u0412\u042b\u041a!&-\u041f\u0420\u0410\u0412\u041e\u0421\u0423\u0414\u0418\u0415-&\u0416\u041c\u0418 7 (\u041e\u0422\u041d\u0418\u041c\u0410\u0415\u0422 \u0416\u0418\u0417\u041d\u042c) ",
		"\u0413\u0425...\u0413\u0425 ...", "",
		"\u041a\u041e\u041c\u0411\u041e \u0423\u0412\u0415\u041b\u0418\u0427\u0410\u0422 \u0422\u0412\u041e\u042e&\u042f\u0420\u041e\u0421\u0422\u042c",
		"",
		"\u0412\u041e\u0417\u042c\u041c\u0418 \u041f\u0420\u041e\u041a\u041b\u042f\u0422\u042b\u0419 \u0428\u0410\u0420&\u0418 \u0421\u0422\u0410\u041d\u0415\u0428\u042c \u041c\u041e\u041d\u0421\u0422\u0420\u041e\u041c" };

	public static final String dialogue[][] = {
		{ "\u041a\u043e\u043b\u0434\u0443\u043d:&\u0412\u043f\u0435\u0447\u0430\u0442\u043b\u044f\u0435\u0442!& \u042f \u043d\u0435 \u0434\u0443\u043c\u0430\u043b, \u0447\u0442\u043e&\u0442\u044b \u043d\u0430 \u044d\u0442\u043e \u0441\u043f\u043e\u0441\u043e\u0431\u0435\u043d!",
		  "\u0414\u0436\u0435\u043a:&\u0422\u044b \u0443\u0431\u0438\u043b \u043c\u043e\u044e \u0436\u0435\u043d\u044b&\u0438 \u0440\u0430\u0437\u0440\u0443\u0448\u0438\u043b \u043c\u043d\u0435 \u0436\u0438\u0437\u043d\u044c!&\u041c\u043e\u043d\u0441\u0442\u0440!",
		  "\u041a\u043e\u043b\u0434\u0443\u043d:&\u0412\u044b \u043e\u0431\u0430 \u043f\u0440\u043e\u0441\u0442\u043e&\u043d\u0435\u0443\u0434\u0430\u0447\u043d\u044b\u0439 \u044d\u043a\u0441\u043f\u0435\u0440\u0438\u043c\u0435\u043d\u0442,&\u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u0432\u044b\u0448\u0435\u043b \u0438\u0437-\u043f\u043e\u0434&\u043c\u043e\u0435\u0433\u043e \u043a\u043e\u043d\u0442\u0440\u043e\u043b\u044f.&\u041f\u043e\u0431\u043e\u043b\u044c\u0448\u0435 \u0443\u0432\u0430\u0436\u0435\u043d\u0438\u044f \u043a\u043e&\u043c\u043d\u0435 - \u042f \u043d\u0430\u0434\u0435\u043b\u0438\u043b \u0432\u0430\u0441&\u0442\u043e\u0439 \u0441\u0438\u043b\u043e\u0439, \u043a\u0430\u043a\u043e\u0439&\u043f\u043e\u0437\u0430\u0432\u0438\u0434\u0443\u0435\u0442 \u0432\u0435\u0441\u044c \u043c\u0438\u0440.",
		  "\u0414\u0436\u0435\u043a:&\u0417\u0430\u0442\u043a\u043d\u0438\u0441\u044c!&\u0422\u044b \u0442\u043e\u043b\u044c\u043a\u043e \u0442\u043e\u043f\u0447\u0435\u0448\u044c&\u043d\u0430\u0448\u0438 \u0434\u0443\u0448\u0438!" },

		{ "\u041a\u043e\u043b\u0434\u0443\u043d:&\u042d\u0442\u043e\u0442 \u0433\u043e\u0440\u043e\u0434 \u0431\u0443\u0434\u0435\u0442 \u043c\u043e\u0438\u043c.&\u041c\u0435\u043d\u044f \u043d\u0435 \u043e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c.",
		  "\u0414\u0436\u0435\u043a:& \u0421\u0435\u0433\u043e\u0434\u043d\u044f \u0442\u0432\u043e\u0435\u043c\u0443 \u0433\u043e\u0441\u043f\u043e\u0434\u0441\u0442\u0432\u0443&\u043f\u0440\u0438\u0448\u0435\u043b \u043a\u043e\u043d\u0435\u0446!" },

		{ "\u0414\u0436\u0435\u043a:&\u0410\u043d\u0433\u0435\u043b\u0438\u044f?",
		  "&&\u0410\u043d\u0433\u0435\u043b\u0438\u044f:&......",
		  "\u0414\u0436\u0435\u043a:&\u041a\u0443\u0434\u0430 \u0442\u044b \u0438\u0434\u0435\u0448\u044c?" },

		{ "\u0414\u0436\u0435\u043a:&\u0410\u043d\u0433\u0435\u043b\u0438\u044f!",
		  "\u0410\u043d\u0433\u0435\u043b\u0438\u044f:&\u041d\u0435\u0442! \u0414\u0436\u0435\u043a, \u0441\u0442\u043e\u0439!",
		  "\u0414\u0436\u0435\u043a:&\u041f\u043e\u0447\u0435\u043c\u0443, \u0410\u043d\u0433\u0435\u043b\u0438\u044f? \u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430!&\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430 \u043f\u043e\u0439\u0434\u0435\u043c \u0441\u043e \u043c\u043d\u043e\u0439.&\u041c\u044b \u043c\u043e\u0436\u0435\u043c \u0436\u0438\u0442\u044c \u0441\u0447\u0430\u0441\u0442\u043b\u0438\u0432\u043e,&\u043a\u0430\u043a \u0440\u0430\u043d\u044c\u0448\u0435. \u042f \u043b\u044e\u0431\u043b\u044e \u0442\u0435\u0431\u044f!",
		  "\u0410\u043d\u0433\u0435\u043b\u0438\u044f:&\u041d\u0435\u0442. \u041d\u0435\u0442 \u0414\u0436\u0435\u043a&\u0421\u043b\u0438\u0448\u043a\u043e\u043c \u043f\u043e\u0437\u0434\u043d\u043e.&\u042f \u0434\u0443\u043c\u0430\u043b\u0430, \u0447\u0442\u043e \u043e\u0442\u043b\u0438\u0447\u0430\u044e\u0441\u044c&\u043e\u0442 \u044d\u0442\u0438\u0445 \u0447\u0443\u0434\u043e\u0432\u0438\u0449\u044c...&\u041d\u043e \u044f \u043e\u0448\u0438\u0431\u0430\u043b\u0430\u0441\u044c." } };

	public static final String[][] controlsHelp = {
		{ "\u0414\u0432\u0438\u0436\u0435\u043d\u0438\u0435 - \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a&&\u0410\u0442\u0430\u043a\u0430 - * \u0438\u043b\u0438 #&&\u041f\u0440\u044b\u0436\u043e\u043a - 1 \u0438\u043b\u0438 0",
		  "\u0414\u0432\u043e\u0439\u043d\u043e\u0439 \u043f\u0440\u044b\u0436\u043e\u043a - &\u0436\u043c\u0438 \u043f\u0440\u044b\u0436\u043e\u043a \u0434\u0432\u0430\u0436\u0434\u044b&&\u041e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u043f\u0440\u044b\u0436\u043e\u043a - &\u043f\u0440\u044b\u0433\u0430\u0439 \u043a \u043a\u0440\u0430\u044e \u044d\u043a\u0440\u0430\u043d\u0430& \u0437\u0430\u0442\u0435\u043c \u0436\u043c\u0438 1 \u0438\u043b\u0438 0",
		  "\u0411\u043b\u043e\u043a - &  \u0417\u0430\u0436\u043c\u0438 * \u0438\u043b\u0438 #&&\u041a\u0430\u043d\u0442\u0440\u0430\u0442\u0430\u043a\u0430 - &  \u0411\u043b\u043e\u043a\u0438\u0440\u0443\u0439 \u0443\u0434\u0430\u0440\u044b \u043d\u0430\u0436\u0430\u0432 * \u0438\u043b\u0438 #",
		  "\u041f\u0440\u0430\u0432\u043e\u0441\u0443\u0434\u0438\u0435 - 2&&\u041c\u0435\u0441\u0442\u044c \u0410\u0445\u0430\u0431 - 9&&\u041a\u0440\u043e\u0432\u0430\u0432\u0430\u044f \u0431\u0430\u043b\u0435\u0440\u0438\u043d\u0430 - &  \u0432\u0432\u0435\u0440\u0445 \u0438 * \u0438\u043b\u0438 #&&\u0423\u0434\u0430\u0440 \u044f\u0440\u043e\u0441\u0442\u0438 -&  * \u0438\u043b\u0438 #, \u043a\u043e\u0433\u0434\u0430 \u0432\u0441\u0442\u0430\u0435\u0448\u044c" },

		{ "\u0414\u0432\u0438\u0436\u0435\u043d\u0438\u0435 - 2, 4, 6, 8& \u0438\u043b\u0438 \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a&&\u0410\u0442\u0430\u043a\u0430 - 5&\u041f\u0440\u044b\u0436\u043e\u043a - 1 \u0438\u043b\u0438 3",
		  "\u0414\u0432\u043e\u0439\u043d\u043e\u0439 \u043f\u0440\u044b\u0436\u043e\u043a - &\u0436\u043c\u0438 \u043f\u0440\u044b\u0436\u043e\u043a \u0434\u0432\u0430\u0436\u0434\u044b&&\u041e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u043f\u0440\u044b\u0436\u043e\u043a - &\u043f\u0440\u044b\u0433\u0430\u0439 \u043a \u043a\u0440\u0430\u044e \u044d\u043a\u0440\u0430\u043d\u0430& \u0437\u0430\u0442\u0435\u043c \u0436\u043c\u0438 1 \u0438\u043b\u0438 3",
		  "\u0411\u043b\u043e\u043a - &  \u0417\u0430\u0436\u043c\u0438 5&&\u041a\u0430\u043d\u0442\u0440\u0430\u0442\u0430\u043a\u0430 - &  \u0411\u043b\u043e\u043a\u0438\u0440\u0443\u0439 \u0443\u0434\u0430\u0440\u044b \u043d\u0430\u0436\u0430\u0432 5",
		  "\u041f\u0440\u0430\u0432\u043e\u0441\u0443\u0434\u0438\u0435 - 7&&\u041c\u0435\u0441\u0442\u044c \u0410\u0445\u0430\u0431 - 9&&\u041a\u0440\u043e\u0432\u0430\u0432\u0430\u044f \u0431\u0430\u043b\u0435\u0440\u0438\u043d\u0430 - &  2 \u0437\u0430\u0442\u0435\u043c 5&&\u0423\u0434\u0430\u0440 \u044f\u0440\u043e\u0441\u0442\u0438 -&  5, \u043a\u043e\u0433\u0434\u0430 \u0432\u0441\u0442\u0430\u0435\u0448\u044c" },

		{ "\u0414\u0432\u0438\u0436\u0435\u043d\u0438\u0435 -  \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a&&\u0410\u0442\u0430\u043a\u0430 - 5&\u041f\u0440\u044b\u0436\u043e\u043a - 1 \u0438\u043b\u0438 3",
		  "\u0414\u0432\u043e\u0439\u043d\u043e\u0439 \u043f\u0440\u044b\u0436\u043e\u043a - &\u0436\u043c\u0438 \u043f\u0440\u044b\u0436\u043e\u043a \u0434\u0432\u0430\u0436\u0434\u044b&&\u041e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u043f\u0440\u044b\u0436\u043e\u043a - &\u043f\u0440\u044b\u0433\u0430\u0439 \u043a \u043a\u0440\u0430\u044e \u044d\u043a\u0440\u0430\u043d\u0430& \u0437\u0430\u0442\u0435\u043c \u0436\u043c\u0438 1 \u0438\u043b\u0438 3",
		  "\u0411\u043b\u043e\u043a - &  \u0417\u0430\u0436\u043c\u0438 5&&\u041a\u0430\u043d\u0442\u0440\u0430\u0442\u0430\u043a\u0430 - &  \u0411\u043b\u043e\u043a\u0438\u0440\u0443\u0439 \u0443\u0434\u0430\u0440\u044b \u043d\u0430\u0436\u0430\u0432 5",
		  "\u041f\u0440\u0430\u0432\u043e\u0441\u0443\u0434\u0438\u0435 - 7&&\u041c\u0435\u0441\u0442\u044c \u0410\u0445\u0430\u0431 - 9&&\u041a\u0440\u043e\u0432\u0430\u0432\u0430\u044f \u0431\u0430\u043b\u0435\u0440\u0438\u043d\u0430 - &  \u0432\u0432\u0435\u0440\u0445 \u0437\u0430\u0442\u0435\u043c 5&&\u0423\u0434\u0430\u0440 \u044f\u0440\u043e\u0441\u0442\u0438 -&  5, \u043a\u043e\u0433\u0434\u0430 \u0432\u0441\u0442\u0430\u0435\u0448\u044c" },

		{ "\u0414\u0432\u0438\u0436\u0435\u043d\u0438\u0435 - 2, 4, 6, 8& \u0438\u043b\u0438 \u0434\u0436\u043e\u0439\u0441\u0442\u0438\u043a&&\u0410\u0442\u0430\u043a\u0430 - 5&\u041f\u0440\u044b\u0436\u043e\u043a - 1 \u0438\u043b\u0438 3",
		  "\u0414\u0432\u043e\u0439\u043d\u043e\u0439 \u043f\u0440\u044b\u0436\u043e\u043a - &\u0436\u043c\u0438 \u043f\u0440\u044b\u0436\u043e\u043a \u0434\u0432\u0430\u0436\u0434\u044b&&\u041e\u0431\u0440\u0430\u0442\u043d\u044b\u0439 \u043f\u0440\u044b\u0436\u043e\u043a - &\u043f\u0440\u044b\u0433\u0430\u0439 \u043a \u043a\u0440\u0430\u044e \u044d\u043a\u0440\u0430\u043d\u0430& \u0437\u0430\u0442\u0435\u043c \u0436\u043c\u0438 1 \u0438\u043b\u0438 3",
		  "\u0411\u043b\u043e\u043a - &  \u0417\u0430\u0436\u043c\u0438 5&&\u041a\u0430\u043d\u0442\u0440\u0430\u0442\u0430\u043a\u0430 - &  \u0411\u043b\u043e\u043a\u0438\u0440\u0443\u0439 \u0443\u0434\u0430\u0440\u044b \u043d\u0430\u0436\u0430\u0432 5",
		  "\u041f\u0440\u0430\u0432\u043e\u0441\u0443\u0434\u0438\u0435 - 7&&\u041c\u0435\u0441\u0442\u044c \u0410\u0445\u0430\u0431 - 9&&\u041a\u0440\u043e\u0432\u0430\u0432\u0430\u044f \u0431\u0430\u043b\u0435\u0440\u0438\u043d\u0430 - &  2 \u0437\u0430\u0442\u0435\u043c 5&&\u0423\u0434\u0430\u0440 \u044f\u0440\u043e\u0441\u0442\u0438 -&  5, \u043a\u043e\u0433\u0434\u0430 \u0432\u0441\u0442\u0430\u0435\u0448\u044c" } };

	/**
	 * Palette entry count read by computeLayout and writeTransparency; loadImageSet sets it before
	 * each encode.
	 */
	public static int paletteSize = 15;
	static int bonusTimer = 0;
	static int delayTimer = 0;
	static int menuIndex = 0;
	static int menuScroll = 0;
	static int soundTimer = 0;

	// PNG layout values computed by computeLayout()
	static int imageDataSize = 0;
	static int transparencySize = 0;
	static int pngSize = 0;
	static int dataChunkStart = 0;
	static boolean oddWidth = true;

	/**
	 * CRC-32 lookup table, built on the first updateCrc call; crcReady marks it done.
	 */
	int[] crcTable;
	boolean crcReady;
	/**
	 * One encoded PNG at a time: writePngHeader allocates it at pngSize, and loadImageSet drops it
	 * after building an Image from it.
	 */
	byte[] pngBuffer;
	/**
	 * Next write index into pngBuffer; once an image is finished it equals the PNG's byte length.
	 */
	static int writePos = 0;

	/**
	 * Fixed pool of 35 Actors; a slot is free while its removed flag is set, and findFreeSprite
	 * claims it by clearing the flag.
	 */
	static Actor[] spritePool;
	/**
	 * The same Actors as spritePool, recopied in pool order each gameplay frame and then sorted
	 * for drawing; the sort never moves spritePool, so slot numbers in spriteIndex stay valid.
	 */
	static Actor[] activeSprites;
	static int spriteCount;
	/**
	 * Maps a record uid of the current level to its pool slot, or -1 while the record is not
	 * spawned.
	 */
	static int[] spriteIndex;
	/**
	 * Per level 0 to 5: bytes 0-1 image slot, 2-3 columns, 4-5 rows, 6-7 cell width, 8-9 cell
	 * height, then a big-endian 16-bit cell per tile, row after row.
	 */
	static byte[][] mapData;
	/**
	 * For each level, the offset of every sprite record's 16-bit length field inside levelData;
	 * the record body follows it.
	 */
	static int[][] recordOffsets;
	/**
	 * Live sprite records, rewritten by refreshSprite; levelBackup keeps the loaded copy that
	 * backupLevel(false, ...) restores.
	 */
	static byte[][] levelData;
	static byte[][] levelBackup;
	static String[] imageNames;
	static int currentLevel = 0;
	/**
	 * Number of entries in sounds; playSound ignores ids at or above it, including while it is
	 * still 0 before loading.
	 */
	static int soundCount;
	static Sound sounds[] = null;
	static Sound currentSound = null;
	static byte[] readBuffer = new byte[4];

	public static int cols;
	public static int rows;
	public static int mapWidth;
	public static int mapHeight;
	public static int cameraX;
	public static int cameraY;
	public static int imageId;
	public static Image levelImages[];
	/**
	 * Tiles per row of the level's tile sheet, used by drawTile to find a tile's source cell.
	 */
	public static int tilesPerRow;
	/**
	 * Tile cells of the current map, read from mapData by setupLevel; only even levels reload
	 * them.
	 */
	public static short[] cells;
	public static int cellWidth;
	public static int cellHeight;

	/**
	 * Scratch image one cell in size: drawTile paints a tile into it so the tile can then be
	 * drawn, flipped if needed, as a whole image.
	 */
	static Image mapBuffer;
	static Graphics mapBufferGraphics;
	/**
	 * Set once the first even level has created mapBuffer and the tile cache; later levels reuse
	 * both.
	 */
	static boolean bufferFilled = false;
	/**
	 * Size of the wrapping tile cache in cells; tile (col, row) lives at (col % cacheCols, row %
	 * cacheRows).
	 */
	private static int cacheCols;
	private static int cacheRows;
	private static int cacheW;
	private static int cacheH;
	/**
	 * Tile range now held in the cache, inclusive; drawMapView compares it with the view to find
	 * the strips to repaint.
	 */
	private static int cacheLeft;
	private static int cacheTop;
	private static int cacheRight;
	private static int cacheBottom;
	private static Image cacheBuffer;
	private static Graphics cacheBufferGraphics;

	/**
	 * Actor the camera follows; with null the camera aims at the origin. startLevel clears it.
	 */
	static Actor cameraTarget;
	static int maxCameraX;
	/**
	 * Lowest x the camera may move to; scrollCamera only ever raises it, and resetCamera puts it
	 * back to 0.
	 */
	static int minCameraX;
	/**
	 * When set, scrollCamera moves the camera right on its own instead of following cameraTarget.
	 */
	static boolean scrollMode = false;
	static int scrollTicks = 0;
	/**
	 * View rectangle {x, y, width, height} in pixels passed to overlapsCamera by isOnscreen.
	 */
	static short[] viewRect = { 0, 0, 176, 184 };

	/**
	 * Builds the shared HUD, face, director, title and cutscene Actors with fixed animation ids
	 * and stores this object in instance, which the static PNG loader uses. messages starts filled
	 * with empty strings rather than nulls.
	 */
	public MainCanvas() {
		colorDepth = 4;
		crcTable = new int[256];
		crcReady = false;
		pngBuffer = null;
		MainCanvas.instance = this;
		MainCanvas.hudBarSprite = new Actor();
		MainCanvas.hudBarSprite.setAnim(7);
		MainCanvas.faceSprite = new Actor();
		MainCanvas.faceSprite.setAnim(19);
		System.gc();
		MainCanvas.director = new Actor();
		MainCanvas.director.setAnim(11);
		MainCanvas.director.setSubState(0, false);
		System.gc();
		MainCanvas.titleSprite = new Actor();
		MainCanvas.titleSprite.setAnim(20);
		MainCanvas.cutsceneSprite = new Actor();
		MainCanvas.cutsceneSprite.setAnim(21);
		for (int j = 0; j < MainCanvas.messageCount; j++)
			MainCanvas.messages[j] = "";
	}

	/**
	 * Called once per frame from run through repaint and serviceRepaints. Any exception thrown
	 * while drawing is caught and dropped, so a failing frame is just cut short; a return from
	 * inside the switch also skips the marker and leaves currentGraphics set.
	 */
	public void paint(Graphics g) {
		try {
			// Reading keys here, before any screen logic, gives every test in this frame the same
			// set of newly pressed bits.
			setKeyState(keyBits);

			currentGraphics = g;
			// Kept in statics for the frame so helpers such as drawTextLines can reach them; both
			// are nulled at the end.
			MainCanvas.directGraphics = DirectUtils.getDirectGraphics(MainCanvas.currentGraphics);

			switch (MainCanvas.screenState) {
			// Title screen: the title picture plus the director Actor, whose update and animate
			// run each frame.
			case 0:
				clearScreen(g);
				MainCanvas.titleSprite.draw(-83, -138, false);
				updateDirector(g);
				break;

			// Gameplay. The clock work below runs only while the game is not frozen and no
			// dialogue is open, so dialogue stops the level clock.
			case 2:
				if (!Actor.frozen && Actor.dialogueNumber == 0) {
					hudTicks++;
					// Every 80th frame the HUD is forced to redraw and the boss bar is dropped
					// until hudBoss is set again.
					if (hudTicks == 80) {
						redrawNeeded = true;
						hudTicks = 0;
						hudBoss = null;
					}
					frameTicks++;
					// Each 80th frame is one clock step; frameTicks then starts over from 0.
					if (frameTicks == 80) {
						// A stateTimer of 0 or less means the continue countdown is running, so
						// the step advances that countdown instead of the level clock.
						if (MainCanvas.stateTimer <= 0) {
							MainCanvas.stateTimer++;
							frameTicks = 0;
						} else {
							redrawNeeded = true;
							// The clock only runs before the level is cleared; clearCountdown
							// stays -1 until then.
							if (MainCanvas.clearCountdown < 0) {
								MainCanvas.timeLeft--;
							}
							frameTicks = 0;
							// transformSteps is not spent on level 5 while the hero is of kind 6;
							// elsewhere, running out calls reset() on a hero whose kind is not 0.
							if (Actor.transformSteps > 0
									&& (MainCanvas.currentLevel != 5 || Actor.hero.kind != 6)) {
								Actor.transformSteps--;
								if (Actor.transformSteps <= 0 && Actor.hero != null
										&& Actor.hero.kind != 0)
									Actor.hero.reset();
							}
						}
					}
				}
				// The HUD occupies the top 24 rows, so the map is drawn shifted down by 24 and
				// sprites are drawn after it to appear on top.
				if (redrawNeeded) {
					drawHud(g);
				}
				// While frozen, records are neither spawned nor updated and the camera holds
				// still, but the map and sprites are still drawn.
				if (!Actor.frozen)
					updateVisibleSprites();
				g.translate(0, 24);
				drawMapView(g);
				g.translate(0, -24);
				updateSprites();

				// dialogue is indexed by dialogueNumber - 1 and dialogueLine; once the line index
				// passes the last line nothing more is drawn here.
				if (Actor.dialogueNumber != 0) {
					if (Actor.dialogueLine < dialogue[Actor.dialogueNumber - 1].length) {
						// Even lines are drawn in blue and odd lines in white.
						if (Actor.dialogueLine % 2 == 0) {
							drawTextLines(
									dialogue[Actor.dialogueNumber - 1][Actor.dialogueLine],
									35, 40, currentGraphics, 2, 0, 128, 255, 10, 100, false,
									true);
						} else {
							drawTextLines(
									dialogue[Actor.dialogueNumber - 1][Actor.dialogueLine],
									35, 40, currentGraphics, 2, 255, 255, 255, 10, 100, false,
									true);
						}
						// Each action press shows the next line; isActionPressed consumes the
						// keys, so the same press cannot also reach later checks in this frame.
						if (isActionPressed())
							Actor.dialogueLine++;
					}

					// Black bands 10 pixels high at the top of the map area and at the bottom of
					// the screen frame the dialogue.
					g.setColor(0, 0, 0);
					g.setClip(0, 0, 176, 208);
					g.clipRect(0, 0, 176, 208);
					g.fillRect(0, 24, 176, 10);
					g.fillRect(0, 198, 176, 10);
				}

				// lives below 0 switches to the continue prompt in the else branch.
				if (MainCanvas.lives >= 0) {
					// The countdown only advances while unfrozen; the message appears once fewer
					// than 90 frames remain.
					if (MainCanvas.clearCountdown > 0 && !Actor.frozen) {
						MainCanvas.clearCountdown--;
						if (MainCanvas.clearCountdown < 90) {
							drawTextLines("\u0423\u0420\u041e\u0412\u0415\u041d\u042c \u041f\u0420\u041e\u0419\u0414\u0415\u041d",
									88, 100, g, 2, 255, 255, 255, 10, 100,
									false, true);
						}
					} else if (MainCanvas.clearCountdown == 0) {
						setScreen(4);
					}
					updateDirector(g);

					// Time-up: a copy of the hero is taken from the pool and passed as the source
					// to changeHp(-100), then reset at once.
					if (MainCanvas.timeLeft < 1) {
						drawTextLines(
								"\u0412\u0420\u0415\u041c\u042f \u0412\u042b\u0428\u041b\u041e",
								88, 100, g, 2, 255, 0, 0, 10, 100, false, true);
						// respawnTimer below 0 lets this happen; setting it to 12 stops the
						// following frames from repeating the hit.
						if (MainCanvas.respawnTimer < 0) {
							MainCanvas.respawnTimer = 12;
							MainCanvas.deathCount++;
							Actor heroCopy = MainCanvas.spawnSprite(1);
							heroCopy.copyFrom(Actor.hero);

							Actor.hero.changeHp(-100, heroCopy);
							heroCopy.reset();
						}
					} else if ((MainCanvas.timeLeft == 20
							|| MainCanvas.timeLeft == 15
							|| MainCanvas.timeLeft == 10 || MainCanvas.timeLeft == 5)
							&& MainCanvas.clearCountdown < 0
							&& !Actor.frozen) {
						// At 20, 15, 10 and 5 remaining, while the level is still running, sound
						// 13 plays on frames where frameTicks is a multiple of 10 and the warning
						// text shows on the others. Since the clock steps every 80 frames, each
						// warning value lasts one full step.
						if (MainCanvas.frameTicks % 10 == 0) {
							playSoundIfOn(13);
						} else {
							drawTextLines(
									"\u0421\u041a\u041e\u0420\u0415\u0415!",
									35, 30, g, 2, 255, 0, 0, 10, 100, false,
									true);
						}
					}
					if (MainCanvas.respawnTimer > 0)
						MainCanvas.respawnTimer--;
				} else {
					// Continue prompt: with no credits the game ends at once; otherwise an action
					// press spends a credit, the 0x2000 key declines, and letting the countdown
					// run out also ends the game.
					if (credits == 0) {
						setScreen(5);
					} else {
						// continue with one of the remaining credits
						if (isActionPressed()) {
							// The continue sets stateTimer to 0 and levelEnded to true and returns
							// before the marker is drawn; a hero of kind 6 on level 5 also gets
							// lives set to 2.
							MainCanvas.stateTimer = 0;
							levelEnded = true;
							credits--;
							if (MainCanvas.currentLevel == 5
									&& Actor.hero.kind == 6) {
								lives = 2;
							}

							return;
						} else if ((keysPressed & 0x2000) != 0) {
							setScreen(5);
							return;
						}

						// On the first prompt frame stateTimer is still 1 from setScreen(2), so it
						// becomes -10; when the clock brings it up to 0 the game ends.
						if (MainCanvas.stateTimer > 0)
							MainCanvas.stateTimer = -10;
						else if (MainCanvas.stateTimer >= 0)
							setScreen(5);

						// The countdown is shown as -stateTimer, so -10 reads 10 and -1 reads 1.
						int countdown = stateTimer;
						drawOutlinedText(
								g,
								255,
								17,
								0,
								"\u041f\u0420\u041e\u0414\u041e\u041b\u0416\u0415\u041d\u0418\u0415",
								0, 0, 0, 88, 58, Graphics.TOP | Graphics.HCENTER, bigFont);
						drawOutlinedText(g, 255, 255, 0,
								Integer.toString(-countdown), 0, 0, 0, 88,
								80, Graphics.TOP | Graphics.HCENTER, bigFont);

						g.setColor(0xffffff);

						g.drawString("\u0414\u0410", 146, 180, 0);
						g.drawString(
								"\u041d\u0415\u0422", 1, 180, 0);

						drawOutlinedText(currentGraphics, 127, 172, 253,
								"\u041a\u0420\u0415\u0414\u0418\u0422\u042b:"
										+ MainCanvas.credits, 1, 41, 190, 88,
								160, Graphics.TOP | Graphics.HCENTER, boldFont);
					}
					return;
				}
				break;

			// Level summary: shows lives, score and bonus next to icons, then after more than 50
			// frames and a press, or after 100 frames alone, calls advanceLevel.
			case 4: {
				clearScreen(g);
				drawOutlinedText(currentGraphics, 127, 172, 253,
						"\u041f\u041e\u0417\u0414\u0420\u0410\u0412\u041b\u042f\u0415\u041c",
						1, 41, 190, 88, 15, Graphics.TOP | Graphics.HCENTER, bigFont);
				MainCanvas.faceSprite.setSubState(0, false);
				MainCanvas.faceSprite.draw(-105, -65, false);
				// The icons are pool Actors spawned, drawn once and reset within this frame.
				Actor scoreIcon = MainCanvas.spawnSprite(8);
				scoreIcon.setSubState(1, false);
				scoreIcon.posX = 0;
				scoreIcon.posY = 0;
				scoreIcon.draw(-105, -90, false);
				scoreIcon.reset();
				Actor bonusIcon = MainCanvas.spawnSprite(8);
				bonusIcon.setSubState(0, false);
				bonusIcon.draw(-105, -115, false);
				bonusIcon.reset();

				Actor.hero.draw(-50, -125, false);

				g.setClip(0, 0, 176, 208);
				g.clipRect(0, 0, 176, 208);
				g.setColor(0xffffff);
				g.setFont(Font.getDefaultFont());

				g.drawString(padNumber(MainCanvas.lives, 2), 130, 58, Graphics.TOP | Graphics.LEFT);
				g.drawString(padNumber(MainCanvas.score, 2), 130, 85, Graphics.TOP | Graphics.LEFT);
				g.drawString(padNumber(MainCanvas.bonus, 2), 130, 110, Graphics.TOP | Graphics.LEFT);

				drawOutlinedText(
						currentGraphics,
						127,
						172,
						253,
						"\u041a\u0420\u0415\u0414\u0418\u0422\u042b:" + MainCanvas.credits,
						1, 41, 190, 88, 170, Graphics.TOP | Graphics.HCENTER, boldFont);
				MainCanvas.stateTimer++;
				// The && short-circuit keeps isActionPressed from being called, and so from
				// consuming keys, until stateTimer passes 50.
				if (MainCanvas.stateTimer > 50 && MainCanvas.isActionPressed() || MainCanvas.stateTimer > 100) {
					advanceLevel();
					// Clears any keys so a press made on the summary does not act on the next
					// screen.
					clearKeys();
				}
				break;
			}

			// Reached when no continue is used; a press returns to the title.
			case 5:
				clearScreen(g);

				if (isActionPressed()) {
					setScreen(0);
				}

				g.setClip(0, 0, 176, 184);
				g.clipRect(0, 0, 176, 184);

				g.setColor(255, 0, 0);
				g.setFont(bigFont);
				g.drawString("\u0418\u0413\u0420\u0410 \u041e\u041a\u041e\u041d\u0427\u0415\u041d\u0410", 88, 50,
						Graphics.TOP | Graphics.HCENTER);
				Actor.hero.draw(-80, -150, false);
				break;

			// Loading screen: a 100-pixel frame filled 2 pixels per point of loadProgress. It is
			// drawn during the repaint and serviceRepaints calls that the loaders make.
			case 6:
				fillScreen(g, 0xffffff);
				g.setColor(0, 0, 0);
				g.drawString("\u0417\u0410\u0413\u0420\u0423\u0417\u041a\u0410...",
						38, 108, Graphics.TOP | Graphics.LEFT);
				g.drawRect(38, 128, 100, 12);
				g.fillRect(38, 128, 2 * loadProgress, 12);
				break;

			// Controls help: four pages from controlsHelp[platformId]. An action press turns the
			// page and the 0x2000 key goes back; both leave help at the ends.
			case 7:
				if (isActionPressed()) {
					clearKeys();

					subState++;
					// Pressing past the last page, or back on the first, leaves help. It returns
					// to the game when paused is set, otherwise to the title.
					if (subState > controlsHelp.length - 1) {
						if (paused) {
							redrawNeeded = true;
							setScreen(2);
							break;
						}
						setScreen(0);
						break;
					}
				} else if ((keysPressed & 0x2000) != 0) {
					if (subState == 0) {
						if (paused) {
							redrawNeeded = true;
							setScreen(2);
							break;
						}
						setScreen(0);
						break;
					}
					// Going back breaks before drawing, so nothing is drawn for this frame.
					subState--;
					clearKeys();
					break;
				}

				clearScreen(g);

				drawTextFixed("\u0423\u041f\u0420\u0410\u0412\u041b\u0415\u041d\u0418\u0415",
						10, 35, g, 2, 255, 255, 255, false, true, 0, 208);
				drawTextFixed(controlsHelp[platformId][subState], 10, 66, g, 0,
						255, 255, 255, false, false, 0, 208);

				g.setClip(0, 0, 176, 208);
				g.clipRect(0, 0, 176, 208);

				drawTextFixed("\u041d\u0410\u0417\u0410\u0414", 6, 196, g, 0, 127,
						172, 253, false, false, 0, 208);

				// Page 3, the last one, labels the right-hand choice differently from the others.
				if (subState == 3) {
					drawTextFixed("\u0412\u042b\u0425\u041e\u0414", 170, 196, g, 1,
							127, 172, 253, false, false, 0, 208);
				} else {
					drawTextFixed("\u0414\u0410\u041b\u0415\u0415", 170, 196, g, 1,
							127, 172, 253, false, false, 0, 208);
				}

				break;

			// About screen: aboutText scrolls up 2 pixels a frame and the screen returns to the
			// title on a press or once the text has left the top.
			case 8: {
				clearScreen(g);
				boolean ret = drawPanelText(g, aboutText, 255, 255, 255,
						stateTimer * 2, 0, 208);
				if (isActionPressed() || ret)
					setScreen(0);
				MainCanvas.stateTimer++;
				break;
			}

			// Splash, then scrolling credits: subState 0 shows splashSprite until a press or 80
			// frames, subState 1 scrolls text up 1 pixel a frame.
			case 9:
				switch (subState) {
				case 0:
					if (MainCanvas.isActionPressed() || MainCanvas.stateTimer > 80) {
						subState++;
						MainCanvas.stateTimer = 0;
					}
					if (MainCanvas.splashSprite != null) {
						fillScreen(g, -1);
						MainCanvas.splashSprite.draw(-82, -118, false);
					}
					break;
				case 1: {
					// The splash Actor is reset and dropped on the first credits frame, so it is
					// released exactly once.
					if (MainCanvas.splashSprite != null) {
						MainCanvas.splashSprite.reset();
						MainCanvas.splashSprite = null;
						System.gc();
					}

					clearScreen(g);

					boolean ret = drawPanelText(g,
							"\u041f\u0415\u0420\u0415\u0412\u041e\u0414 BY RAVEN \u00a9 2005& \u041f\u041e\u0421\u0415\u0422\u0418\u0422\u0415 \u041d\u0410\u0428 \u0421\u0410\u0419\u0422&HTTP://TRANSLATE.EXAMPLE&&\u00a9 2003 MOBIWORKS.&\u0412\u0421\u0415 \u041f\u0420\u0410\u0412\u0410 \u0417\u0410\u0429\u0418\u0429\u0415\u041d\u042b.&&MOBIWORKS MOBIWORKS \u041b\u041e\u0413\u041e -&\u0417\u0410\u0420\u0415\u0413\u0415\u0421\u0422\u0420\u0418\u0420\u041e\u0412\u0410\u041d\u042b\u0415&\u0422\u041e\u0420\u0413\u041e\u0412\u042b\u0415 \u041c\u0410\u0420\u041a\u0418.&&NIGHTMARE CREATURES - \u0422\u041e\u0420\u0413\u041e\u0412\u0410\u042f&\u041c\u0410\u0420\u041a\u0410 NORTHPUB&MEDIA \u0412 US&\u0414\u0420\u0423\u0413\u0418\u0425 \u0421\u0422\u0420\u0410\u041d\u0410\u0425.&",
							255, 255, 255, stateTimer, 0, 208);

					if (isActionPressed() || ret)
						setScreen(0);
					break;
				}
				}

				stateTimer++;
				break;

			// Opening cutscene: subState 0 shows a picture with a caption and accepts a press
			// after 15 frames; subState 1 scrolls text with the picture drawn after it, then
			// starts the level through setScreen(1).
			case 11:
				clearScreen(g);
				switch (subState) {
				case 0:
					if (stateTimer > 15 && isActionPressed()) {
						subState = 1;
						stateTimer = 0;
						break;
					}
					cutsceneSprite.draw(-88, -208, false);
					g.setClip(0, 0, 176, 208);
					g.clipRect(0, 0, 176, 208);
					drawOutlinedText(currentGraphics, 255,
							255, 255, "\u041f\u0420\u0410\u0413\u0410 1850", 1, 41, 190, 88, 104, Graphics.BOTTOM | Graphics.HCENTER, bigFont);
					break;
				case 1: {
					boolean ret = drawPanelText(g,
							"\u041f\u041e\u0421\u041b\u0415 \u041c\u041d\u041e\u0413\u0418\u0425 \u041b\u0415\u0422 \u041e\u0411\u0423\u0427\u0415\u041d\u0418\u042f&\u0417\u0410\u0413\u0420\u0410\u041d\u0418\u0426\u0415\u0419, \u0414\u0416\u0415\u041a \u0412\u0415\u0420\u041d\u0423\u041b\u0421\u042f& \u0412 \u041f\u0420\u0410\u0413\u0423 \u0421\u041e \u0421\u0412\u041e\u0415\u0419 \u041c\u041e\u041b\u041e\u0414\u041e\u0419&\u041d\u0415\u0412\u0415\u0421\u0422\u041e\u0419 \u0410\u041d\u0413\u0415\u041b\u0418\u0415\u0419 -&\u041f\u0420\u0415\u041a\u0420\u0410\u0421\u041d\u041e\u0419 \u042e\u041d\u041e\u0419 \u0427\u0415\u0428\u0421\u041a\u041e\u0419&\u0414\u0415\u0412\u0423\u0428\u041a\u041e\u0419, \u041a\u041e\u0422\u041e\u0420\u0423\u042e \u0417\u041d\u0410\u041b \u0421&\u0414\u0415\u0422\u0421\u0422\u0412\u0410.&\u041e \u0420\u041e\u0414\u041d\u041e\u041c \u0413\u041e\u0420\u041e\u0414\u0415 \u041e\u041d \u0418\u041c\u0415\u041b&\u0422\u041e\u041b\u042c\u041a\u041e&\u0421\u041c\u0423\u0422\u041d\u042b\u0415 \u0412\u041e\u0421\u041f\u041e\u041c\u0418\u041d\u0410\u041d\u0418\u042f&\u0418 \u041a\u041e\u0428\u041c\u0410\u0420, \u041a\u041e\u0422\u041e\u0420\u042b\u0419 \u041e\u0414\u041d\u0410\u0416\u0414\u042b&\u041f\u0420\u041e\u041d\u0418\u041a \u0412 \u0415\u0413\u041e \u0421\u041d\u042b...&\u041f\u0420\u041e\u0421\u041d\u0423\u0412\u0428\u0418\u0421\u042c, \u0414\u0416\u0415\u041a \u041d\u0415 \u041d\u0410\u0428\u0415\u041b&\u0416\u0415\u041d\u0423 \u0420\u042f\u0414\u041e\u041c \u0421 \u0421\u041e\u0411\u041e\u0419 \u0412 \u0418\u0425&\u041f\u041e\u0421\u0422\u0415\u041b\u0418. \u0412\u0415\u0414\u041e\u041c\u042b\u0419 \u0427\u0423\u0422\u042c\u0415\u041c, \u041e\u041d& \u041e\u0422\u041f\u0420\u0410\u0412\u041b\u042f\u0415\u0422\u0421\u042f \u041d\u0410 \u0415\u0415 \u041f\u041e\u0418\u0421\u041a\u0418&\u041f\u041e \u0422\u0415\u041c\u041d\u042b\u041c \u041b\u0410\u0411\u0418\u0420\u0418\u041d\u0422\u0410\u041c&\u041f\u0420\u0410\u0416\u0421\u041a\u0418\u0425 \u0423\u041b\u0418\u0426, \u041a\u041e\u0422\u041e\u0420\u042b\u0415 \u041a\u0418\u0428\u0410\u0422&\u0423\u0416\u0410\u0421\u041d\u042b\u041c\u0418 \u0421\u041e\u0417\u0414\u0410\u041d\u0418\u042f\u041c\u0418, \u0412 \u0422\u041e&\u0412\u0420\u0415\u041c\u042f, \u041a\u0410\u041a \u0413\u041e\u0420\u041e\u0414 \u0421\u041f\u0418\u0422&......&",
							255, 255, 255, stateTimer, 0, 208);
					cutsceneSprite.draw(-88, -208, false);
					if (stateTimer > 10 && MainCanvas.isActionPressed() || ret)
						setScreen(1);
					break;
				}
				}
				stateTimer++;
				break;

			// Cutscene before level index 4, which advanceLevel sends here: the current map stays
			// as a backdrop, text scrolls in the band above y 160 and the image sits below it;
			// afterwards setScreen(1) starts the level.
			case 12: {
				clearScreen(g);

				g.translate(0, 24);
				drawMapView(g);
				g.translate(0, -24);
				boolean ret = drawPanelText(g,
						"\u041f\u041e\u0421\u041b\u0415 \u0422\u041e\u0413\u041e, \u041a\u0410\u041a \u0410\u041d\u0413\u0415\u041b\u0418\u042f&\u041f\u0420\u0415\u0412\u0420\u0410\u0422\u0418\u041b\u0410\u0421\u042c \u0412 \u0423\u0416\u0410\u0421\u041d\u041e\u0413\u041e&\u041e\u0411\u041e\u0420\u041e\u0422\u041d\u042f, \u0414\u0416\u0415\u041a\u0423 \u041d\u0418\u0427\u0415\u0413\u041e \u041d\u0415&\u041e\u0421\u0422\u0410\u0412\u0410\u041b\u041e\u0421\u042c, \u041a\u0420\u041e\u041c\u0415 \u041a\u0410\u041a&\u0417\u0410\u0429\u0418\u0429\u0410\u0422\u042c\u0421\u042f. \u041a\u0410\u041a \u0422\u041e\u041b\u042c\u041a\u041e&\u041e\u041d \u041d\u0410\u041d\u0415\u0421 \u0421\u041c\u0415\u0420\u0422\u0415\u041b\u042c\u041d\u042b\u0419&\u0423\u0414\u0410\u0420, \u0422\u0412\u0410\u0420\u042c \u0412\u041d\u041e\u0412\u042c \u041f\u0420\u0418\u041d\u042f\u041b\u0410&\u041e\u0411\u041b\u0418\u0427\u042c\u0415 \u0415\u0413\u041e \u041c\u041e\u041b\u041e\u0414\u041e\u0419&\u041d\u0415\u0412\u0415\u0421\u0422\u042b. \u0412 \u042d\u0422\u041e\u0422 \u041c\u041e\u041c\u0415\u041d\u0422&\u041a \u0414\u0416\u0415\u041a\u0423 \u0412\u0415\u0420\u041d\u0423\u041b\u0410\u0421\u042c \u041f\u0410\u041c\u042f\u0422\u042c.&\u041e\u041d \u0412\u0421\u041f\u041e\u041c\u041d\u0418\u041b, \u041a\u0410\u041a \u0412 \u0414\u0415\u0422\u0421\u0422\u0412\u0415 \u0415\u0413\u041e&\u041f\u041e\u0425\u0418\u0422\u0418\u041b \u0423\u0416\u0410\u0421\u041d\u042b\u0419 \u0413\u0418\u0415\u041d\u041e-\u0421\u0412\u0418\u041d&\u0418 \u041f\u0420\u041e\u0412\u041e\u0414\u0418\u041b \u041d\u0410\u0414 \u041d\u0418\u041c&\u0427\u0423\u0414\u041e\u0412\u0418\u0429\u041d\u042b\u0415 \u041e\u041f\u042b\u0422\u042b.&\u041e\u041d \u0412\u0421\u041f\u041e\u041c\u041d\u0418\u041b \u041f\u041e\u0411\u0415\u0413 \u0418\u0417&\u041b\u0410\u0411\u041e\u0420\u0410\u0422\u041e\u0420\u0418\u0418, \u0412\u0421\u0415 \u0422\u0420\u0410\u0412\u041c\u042b \u041e\u0422&\u041f\u042b\u0422\u041e\u041a, \u0411\u041b\u041e\u041a\u0418\u0420\u041e\u0412\u0410\u041b\u0418&\u0415\u0413\u041e \u041f\u0410\u041c\u042f\u0422\u042c. \u041d\u041e \u0421\u0410\u041c\u042b\u041c&\u0423\u0416\u0410\u0421\u041d\u042b\u041c \u0411\u042b\u041b\u0418 \u0412\u041e\u041f\u041e\u041c\u0418\u041d\u0410\u041d\u0418\u042f \u041e&\u0422\u041e\u041c, \u0427\u0422\u041e \u0410\u041d\u0413\u0415\u041b\u0418\u042f, \u0415\u0429\u0415&\u0412 \u0414\u0415\u0422\u0421\u0422\u0412\u0415, \u0422\u041e\u0416\u0415 \u0421\u0422\u0410\u041b\u0410& \u0416\u0415\u0420\u0422\u0412\u041e\u0419 \u041f\u042b\u0422\u041e\u041a \u0417\u041b\u042b\u0413\u041e&\u041a\u041e\u041b\u0414\u0423\u041d\u0410. \u041f\u0420\u0410\u0412\u0414\u0410 \u041e \u0417\u041b\u042b\u0425&\u041d\u0410\u041c\u0415\u0420\u0415\u041d\u0418\u042f\u0425 \u041a\u041e\u041b\u0414\u0423\u041d\u0410 \u0421\u0422\u0410\u041b\u0410 \u042f\u0421\u041d\u0410&\u0414\u0416\u0415\u041a\u0423. \u042d\u0422\u041e \u041d\u0415 \u0421\u0423\u0414\u042c\u0411\u0410 \u0421\u0412\u0415\u041b\u0410 \u0415\u0413\u041e&\u0421 \u0410\u041d\u0413\u0415\u041b\u0418\u0415\u0419, \u041a\u041e\u0413\u0414\u0410&\u041e\u041d\u0418 \u041f\u041e\u0412\u0417\u0420\u041e\u0421\u041b\u0415\u041b\u0418... \u0422\u0410\u041a\u0418\u041c\u0418&\u0411\u042b\u041b\u0418 \u041f\u041b\u0410\u041d\u042b \u041a\u041e\u041b\u0414\u0423\u041d\u0410,&\u041a\u041e\u0422\u041e\u0420\u042b\u0419 \u0425\u041e\u0422\u0415\u041b \u0412\u041d\u041e\u0412\u042c&\u041f\u041b\u0415\u041d\u0418\u0422\u042c \u0414\u0416\u0415\u041a\u0410 \u0418 \u0412\u041d\u041e\u0412\u042c&\u041f\u0420\u041e\u0412\u041e\u0414\u0418\u0422\u042c \u041d\u0410\u0414 \u041d\u0418\u041c \u0421\u0412\u041e\u0418&\u041e\u041f\u042b\u0422\u042b. \u041a\u041e\u041b\u0414\u0423\u041d \u041d\u0415 \u041e\u0416\u0418\u0414\u0410\u041b,&\u0427\u0422\u041e \u0410\u041d\u0413\u0415\u041b\u0418\u042f \u0412\u041b\u042e\u0411\u0418\u0422\u0421\u042f \u0412&\u0414\u0416\u0415\u041a\u0410. \u042d\u0422\u0410 \u041b\u042e\u0411\u041e\u0412\u042c \u0421\u041f\u0410\u0421\u041b\u0410 \u0415\u0413\u041e& \u0418 \u0421\u0414\u0415\u041b\u0410\u041b\u0410 \u0415\u0415 \u0421\u041c\u0415\u0420\u0422\u042c&\u0421\u0422\u041e\u041b\u042c \u041c\u0423\u0427\u0415\u041d\u0418\u0427\u0415\u0421\u041a\u041e\u0419...&&&\u0410\u041d\u0413\u0415\u041b\u0418\u042f:    \u041f\u0420\u041e\u0421\u0422\u0418, \u0414\u0416\u0415\u041a, \u041d\u041e&\u042f \u0412\u0421\u0415\u0413\u041e \u041b\u0418\u0428\u042c \u0418\u041d\u0421\u0422\u0420\u0423\u041c\u0415\u041d\u0422 \u0412& \u0420\u0423\u041a\u0410\u0425 \u0414\u042c\u042f\u0412\u041e\u041b\u0410, \u042f \u0411\u042b\u041b\u0410&\u0413\u041b\u0423\u041f\u0410...\u042f \u0423\u041c\u0418\u0420\u0410\u042e...&&\u0414\u0416\u0415\u041a:     \u041d\u0415\u0422, \u0421 \u0422\u041e\u0411\u041e\u0419 \u0412\u0421\u0415&\u0411\u0423\u0414\u0415\u0422 \u0412 \u041f\u041e\u0420\u042f\u0414\u041a\u0415!&\u042f \u0423\u0412\u0415\u0420\u0415\u041d!&&\u0410\u041d\u0413\u0415\u041b\u0418\u042f:     \u041c\u041d\u0415 \u0425\u041e\u041b\u041e\u0414\u041d\u041e, \u0414\u0416\u0415\u041a.&\u0422\u0410\u041a \u0425\u041e\u041b\u041e\u0414\u041d\u041e! \u041f\u041e\u0416\u0410\u041b\u0423\u0421\u0422\u0410&\u041e\u0411\u041d\u0418\u041c\u0418 \u041c\u0415\u041d\u042f...&&\u0414\u0416\u0415\u041a:     \u042f \u041b\u042e\u0411\u041b\u042e \u0422\u0415\u0411\u042f!   &      \u041d\u0415 \u041e\u0421\u0422\u0410\u0412\u041b\u042f\u0419 \u041c\u0415\u041d\u042f! &&\u0410\u041d\u0413\u0415\u041b\u0418\u042f:     \u0422\u042b \u0414\u041e\u041b\u0416\u0415\u041d \u041f\u041e\u041e\u0411\u0415\u0429\u0410\u0422\u042c&\u041c\u041d\u0415 \u041a\u041e\u0415 \u0427\u0422\u041e, \u0414\u0416\u0415\u041a...&\u041f\u041e\u041e\u0411\u0415\u0429\u0410\u0419 \u041c\u041d\u0415. \u0422\u042b \u0414\u041e\u041b\u0416\u0415\u041d \u0416\u0418\u0422\u042c.&\u0410 \u042f \u0412\u0421\u0415\u0413\u0414\u0410 \u0411\u0423\u0414\u0423 \u0420\u042f\u0414\u041e\u041c&\u0421 \u0422\u041e\u0411\u041e\u0419...",
						255, 255, 255, stateTimer, 0, 160);

				g.setClip(0, 0, 176, 208);
				g.clipRect(0, 0, 176, 208);

				g.drawImage(wifeImage, 60, 160, Graphics.TOP | Graphics.LEFT);
				if (stateTimer > 60 && MainCanvas.isActionPressed() || ret) {
					setScreen(1);
				}

				stateTimer++;
				break;
			}

			// Closing text in black on white, clipped at y 180, then the about screen.
			case 13: {
				fillScreen(g, 0xffffff);

				boolean ret = drawPanelText(g,
						"\u041a\u0410\u041a \u0422\u041e\u041b\u042c\u041a\u041e \u0414\u0416\u0415\u041a \u0412\u041e\u041d\u0417\u0418\u041b&\u0421\u0412\u041e\u0419 \u041a\u041b\u0418\u041d\u041e\u041a \u0412 \u0422\u0415\u041b\u041e&\u041a\u041e\u041b\u0414\u0423\u041d\u0410, \u0427\u0423\u0412\u0421\u0422\u0412\u041e \u0413\u041b\u0423\u0411\u041e\u041a\u041e\u0413\u041e&\u0421\u041f\u041e\u041a\u041e\u0419\u0421\u0422\u0412\u0418\u042f \u041d\u0410\u041f\u041e\u041b\u041d\u0418\u041b\u041e&\u0415\u0413\u041e. \u0414\u0423\u0428\u0410 \u0415\u0413\u041e \u0412\u041e\u0417\u041b\u042e\u0411\u041b\u0415\u041d\u041d\u041e\u0419&\u0422\u0415\u041f\u0415\u0420\u042c \u041e\u0411\u0420\u0415\u0422\u0415\u0422 \u041c\u0418\u0420.&\u0421 \u041f\u0415\u0420\u0412\u042b\u041c\u0418 \u041b\u0423\u0427\u0410\u041c\u0418 \u0421\u041e\u041b\u041d\u0426\u0410 \u0412&\u041f\u0420\u0410\u0413\u0415 \u0421\u0422\u0410\u041b\u041e \u0422\u0415\u041f\u041b\u0415\u0415.&\u0421 \u042d\u0422\u041e\u0413\u041e \u0414\u041d\u042f \u0414\u0416\u0415\u041a\u0410&\u041d\u0418\u041a\u041e\u0413\u0414\u0410 \u0411\u041e\u041b\u042c\u0428\u0415 \u041d\u0415 \u0412\u0418\u0414\u0415\u041b\u0418.&\u041d\u041e \u041a\u0410\u0416\u0414\u042b\u0419 \u0413\u041e\u0414, \u0412 \u0414\u0415\u041d\u042c&\u0421\u041c\u0415\u0420\u0422\u0418 \u0410\u041d\u0413\u0415\u041b\u0418\u0418, \u041d\u0410 \u0425\u041e\u041b\u041e\u0414\u041d\u041e\u041c& \u041d\u0410\u0414\u0413\u0420\u041e\u0411\u0418\u0418 \u0415\u0415 \u041c\u041e\u0413\u0418\u041b\u042b&\u041f\u041e\u042f\u0412\u041b\u042f\u041b\u0421\u042f \u0411\u0423\u041a\u0415\u0422 \u0421\u0412\u0415\u0416\u0418\u0425&\u0420\u041e\u0417......",
						0, 0, 0, stateTimer, 0, 180);

				if (MainCanvas.stateTimer > 100 && MainCanvas.isActionPressed() || ret) {
					setScreen(8);
				}

				MainCanvas.stateTimer++;
				break;
			}

			default:
				break;
			}

			// Screens 1, 6, 7 and 9 and the initial -1 get no marker; elsewhere an 11-pixel
			// triangle pointing down sits at the bottom right.
			if (MainCanvas.screenState != 1 && MainCanvas.screenState != 6 && MainCanvas.screenState != 9 && MainCanvas.screenState != 7 && MainCanvas.screenState >= 0) {
				g.setClip(0, 0, 176, 208);
				g.clipRect(0, 0, 176, 208);
				g.setColor(-8409859);

				// During unpaused play it stays still; elsewhere it is offset by stateTimer / 4 %
				// 2, so it moves one pixel every 4 frames on screens that count stateTimer.
				if (MainCanvas.screenState == 2 && !paused)
					drawMarker(g, 160, 200, 1);
				else
					drawMarker(g, 160, 200 - MainCanvas.stateTimer / 4 % 2, 1);
			}
			currentGraphics = null;
			MainCanvas.directGraphics = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Example: 0x20 held last frame and 0x820 now gives keysPressed 0x800, so a key counts as
	 * pressed on exactly one frame however long it is held.
	 */
	public static void setKeyState(int k) {
		keysPressed = ~keysHeld & k;
		keysLatched &= ~k;
		keysHeld = k;
	}

	/**
	 * Zeroing keyBits too means a key still held down is forgotten and only registers again after
	 * it is released and pressed anew.
	 */
	static void clearKeys() {
		MainCanvas.keysPressed = MainCanvas.keysLatched = MainCanvas.keysHeld = MainCanvas.keyBits = 0;
	}

	/**
	 * Sets bits in keyBits; the mapping depends on platformId. On platform 0, * and # both give
	 * 0x20 and 5 gives 0x80; elsewhere 5 gives 0x20, the digits 2, 4, 6 and 8 share bits with the
	 * negative codes, and * and # give 0x400 and 0x80.
	 */
	protected void keyPressed(final int key) {
		switch (MainCanvas.platformId) {
		case 0:
			switch (key) {
			case -7:
				keyBits |= 0x800;
				break;
			case -6:
				keyBits |= 0x2000;
				break;
			case -5:
				keyBits |= 0x20;
				break;
			case -4:
				keyBits |= 2;
				break;
			case -3:
				keyBits |= 1;
				break;
			case -2:
				keyBits |= 8;
				break;
			case -1:
				keyBits |= 4;
				break;
			// Two keys share bit 0x20 here, so releasing either clears it while the other may
			// still be down.
			case KEY_POUND:
				keyBits |= 0x20;
				break;
			case KEY_STAR:
				keyBits |= 0x20;
				break;
			case KEY_NUM0:
				keyBits |= 0x200;
				break;
			case KEY_NUM1:
				keyBits |= 0x10;
				break;
			case KEY_NUM2:
				keyBits |= 0x40;
				break;
			case KEY_NUM5:
				keyBits |= 0x80;
				break;
			case KEY_NUM6:
				keyBits |= 0x100;
				break;
			case KEY_NUM7:
				keyBits |= 0x400;
				break;
			case KEY_NUM9:
				keyBits |= 0x1000;
				break;
			default:
				break;
			}
			break;
		default:
			switch (key) {
			case -7:
				keyBits |= 0x800;
				break;
			case -6:
				keyBits |= 0x2000;
				break;
			case -5:
				keyBits |= 0x20;
				break;
			case -4:
			case KEY_NUM6:
				keyBits |= 2;
				break;
			case -3:
			case KEY_NUM4:
				keyBits |= 1;
				break;
			case -2:
			case KEY_NUM8:
				keyBits |= 8;
				break;
			case -1:
			case KEY_NUM2:
				keyBits |= 4;
				break;
			case KEY_POUND:
				keyBits |= 0x80;
				break;
			case KEY_STAR:
				keyBits |= 0x400;
				break;
			case KEY_NUM0:
				keyBits |= 0x100;
				break;
			case KEY_NUM1:
				keyBits |= 0x10;
				break;
			case KEY_NUM3:
				keyBits |= 0x200;
				break;
			case KEY_NUM5:
				keyBits |= 0x20;
				break;
			case KEY_NUM7:
				keyBits |= 0x40;
				break;
			case KEY_NUM9:
				keyBits |= 0x1000;
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Clears exactly the bit that keyPressed sets for the same key and platform.
	 */
	protected void keyReleased(final int keycode) {
		switch (MainCanvas.platformId) {
		case 0:
			switch (keycode) {
			case -7:
				keyBits &= ~0x800;
				break;
			case -6:
				keyBits &= ~0x2000;
				break;
			case -5:
				keyBits &= ~0x20;
				break;
			case -4:
				keyBits &= ~2;
				break;
			case -3:
				keyBits &= ~1;
				break;
			case -2:
				keyBits &= ~8;
				break;
			case -1:
				keyBits &= ~4;
				break;
			case KEY_POUND:
				keyBits &= ~0x20;
				break;
			case KEY_STAR:
				keyBits &= ~0x20;
				break;
			case KEY_NUM0:
				keyBits &= ~0x200;
				break;
			case KEY_NUM1:
				keyBits &= ~0x10;
				break;
			case KEY_NUM2:
				keyBits &= ~0x40;
				break;
			case KEY_NUM5:
				keyBits &= ~0x80;
				break;
			case KEY_NUM6:
				keyBits &= ~0x100;
				break;
			case KEY_NUM7:
				keyBits &= ~0x400;
				break;
			case KEY_NUM9:
				keyBits &= ~0x1000;
				break;
			default:
				break;
			}
			break;
		default:
			switch (keycode) {
			case -7:
				keyBits &= ~0x800;
				break;
			case -6:
				keyBits &= ~0x2000;
				break;
			case -5:
				keyBits &= ~0x20;
				break;
			case -4:
			case KEY_NUM6:
				keyBits &= ~2;
				break;
			case -3:
			case KEY_NUM4:
				keyBits &= ~1;
				break;
			case -2:
			case KEY_NUM8:
				keyBits &= ~8;
				break;
			case -1:
			case KEY_NUM2:
				keyBits &= ~4;
				break;
			case KEY_POUND:
				keyBits &= ~0x80;
				break;
			case KEY_STAR:
				keyBits &= ~0x400;
				break;
			case KEY_NUM0:
				keyBits &= ~0x100;
				break;
			case KEY_NUM1:
				keyBits &= ~0x10;
				break;
			case KEY_NUM3:
				keyBits &= ~0x200;
				break;
			case KEY_NUM5:
				keyBits &= ~0x20;
				break;
			case KEY_NUM7:
				keyBits &= ~0x40;
				break;
			case KEY_NUM9:
				keyBits &= ~0x1000;
				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * Tests bits 0x10 or 0x200: keys 1 and 0 on platform 0, keys 1 and 3 elsewhere. Like the other
	 * is*Pressed tests it clears all key state when it returns true.
	 */
	static boolean isSelectPressed() {
		if ((MainCanvas.keysPressed & 0x10) != 0 || (MainCanvas.keysPressed & 0x200) != 0) {
			MainCanvas.clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Runs first on the game thread. platformId must be set before loading because every loader
	 * reads it; then setScreen(6) loads everything synchronously, resetGame sets the starting
	 * values and the splash follows.
	 */
	public void detectPlatform() {
		final String platform = System.getProperty("microedition.platform");
		// Chooses platformId and the help text set from the start of the microedition.platform
		// property; devices that match no prefix get 1.
		if (platform.startsWith("Nokia3650")) {
			platformId = 0;
			MainCanvas.menuItems = helpTextB;
		} else if (platform.startsWith("NokiaN-Gage")) {
			platformId = 2;
			MainCanvas.menuItems = helpTextC;
		} else if (platform.startsWith("Nokia6600")) {
			platformId = 3;
			MainCanvas.menuItems = helpTextA;
		} else {
			platformId = 1;
			MainCanvas.menuItems = helpTextA;
		}

		try {
			// A missing image leaves wifeImage null; the failure is ignored.
			wifeImage = Image.createImage("/wife.png");
		} catch (Exception ex) {
		}

		aboutText = "\u041f\u0415\u0420\u0415\u0412\u041e\u0414 BY RAVEN \u00a9 2005& \u041f\u041e\u0421\u0415\u0422\u0418\u0422\u0415 \u041d\u0410\u0428 \u0421\u0410\u0419\u0422&HTTP://TRANSLATE.EXAMPLE&&\u0418\u041d\u0424\u041e \u0418 \u041f\u041e\u0414\u0414\u0415\u0420\u0416\u041a\u0410&WWW.MOBIWORKS.EXAMPLE&&SUPPORT@MOBIWORKS.EXAMPLE&&VERSION";
		// The version comes from the application's MIDlet-Version property.
		aboutText += NightmareCreatures.instance.getAppProperty("MIDlet-Version");
		aboutText += "&&&CREDITS&"
				+ "&PRODUCER&ANNA KERR&OWEN PRATT&&PROJECT MANAGER&LENA VOSS&&GAME DESIGN&LENA VOSS&&GRAPHICS&MARC"
				+ " DELON&NORA TILL&IVAN ROSS&KATE MURO&PAUL ESTE&RITA LANE&SAM ORTIZ&&PROGRAM&TOM WEBB&UMA HOLT&VIC DANE"
				+ "&&QUALITY ASSURANCE&WES FORD&ZOE KING&ADA BELL&CARL BROOK&DANA FROST&ELI GRANT"
				+ "&FAY HUNT&GUS IRWIN&HAL JUNE&IRA KNOX&JO LAKE&KAI&MOSS&LOU NASH&MAE OAKS"
				+ "&NED PIKE&OLA&QUINN&&SOUND&PIA RHODE&&DESIGN DIRECTION&QUIN SHAW&"
				+ "&ART DIRECTION&REX TATE&&SOUND DIRECTION&SUE VALE&&STUDIO MANAGER&TIA WADE&&"
				+ "PRODUCTION MANAGER&UGO YORK&&&&\u00a9 2003 MOBIWORKS";
		// Loading happens inside this call: setScreen(6) runs initSpritePool, loadLevelData and
		// loadImages before returning.
		setScreen(6);

		resetGame();

		setScreen(9);
	}

	/**
	 * Sets the values for a new game: level 0, every hint flag on, no skills, 2 lives, 3 credits,
	 * zero score and bonus.
	 */
	void resetGame() {
		MainCanvas.currentLevel = 0;
		Actor.enemyHintDue = Actor.boxHintDue = Actor.fireHintDue = Actor.redBallHintDue = Actor.cursedBallHintDue = true;
		Actor.skillsUnlocked = 0;
		lives = 2;
		score = 0;
		bonus = 0;
		MainCanvas.bonusPending = 0;
		credits = 3;
	}

	/**
	 * Restores the finished level's records from the backup first, so replaying it later starts
	 * from the loaded state. After index 5 it shows the closing text; reaching index 4 goes
	 * through the cutscene, which starts the level itself.
	 */
	void advanceLevel() {
		backupLevel(false, MainCanvas.currentLevel);
		final int nextPoint = MainCanvas.currentLevel + 1;

		if (nextPoint > 5) {
			setScreen(13);
		} else if (nextPoint == 4) {
			MainCanvas.currentLevel++;
			setScreen(12);
		} else {
			MainCanvas.currentLevel++;
			if (MainCanvas.currentLevel > 5)
				MainCanvas.currentLevel = 0;
			setScreen(1);
		}
	}

	/**
	 * Resets per-level state and builds the level; reached only through setScreen(1). The order
	 * matters: setupLevel restores records and sets map sizes, resetSpritePool then sizes
	 * spriteIndex from those records, and resetCamera uses the final mapWidth.
	 */
	public void startLevel() {
		if (Actor.grabbedActor != null) {
			Actor.grabbedActor.reset();
		}

		Actor.grabbedActor = null;
		Actor.focusActor = null;
		Actor.bossPhase = 3;
		Actor.wavePending = false;
		MainCanvas.deathCount = 0;
		MainCanvas.scrollTicks = 0;
		Actor.dialogueNumber = 0;
		MainCanvas.scrollMode = false;
		MainCanvas.levelEnded = false;

		setupLevel();
		resetSpritePool(MainCanvas.currentLevel);

		Actor.moveHintDue = true;
		MainCanvas.hudBoss = null;
		MainCanvas.cameraTarget = null;
		MainCanvas.focusSlot = -1;
		MainCanvas.clearCountdown = -1;
		MainCanvas.redrawNeeded = true;
		MainCanvas.timeLeft = 99;
		Actor.comboHits = 0;
		resetCamera();
		Actor.clearEvent();

		// The title label is spawned after resetSpritePool has reset every pool Actor.
		if (MainCanvas.currentLevel < 6) {
			Actor.spawnLabel(levelTitles[MainCanvas.currentLevel], 30, 0, 20, 50, false);
		} else {
			Actor.spawnLabel(levelTitles[6] + ": " + MainCanvas.currentLevel, 30, 0, 20, 90, false);
		}

		MainCanvas.playSoundIfOn(0);
	}

	/**
	 * Game loop: detectPlatform loads everything, then each pass asks for a repaint, waits for it
	 * with serviceRepaints and busy-waits until 50 ms have passed since the pass began; a slower
	 * paint just makes the frame longer. Setting screenState to 3 ends the loop, stops sound and
	 * destroys the MIDlet.
	 */
	public void run() {
		detectPlatform();

		while (MainCanvas.screenState != 3) {
			// The deadline is taken before the repaint, so paint time counts toward the 50 ms.
			final long frameEnd = System.currentTimeMillis() + 50;
			repaint();
			serviceRepaints();
			Thread.yield();
			while (frameEnd > System.currentTimeMillis())
				;
		}

		MainCanvas.stopSound();
		NightmareCreatures.instance.destroyApp(true);
	}

	/**
	 * Switches screens and runs the entry work for the new one. stateTimer and subState are zeroed
	 * first, so entry code that sets them, such as screen 2 setting stateTimer to 1, must come
	 * after.
	 */
	void setScreen(final int newState) {
		MainCanvas.screenState = newState;
		MainCanvas.stateTimer = 0;
		MainCanvas.subState = 0;
		switch (MainCanvas.screenState) {
		case 0:
			playSoundIfOn(12);
			break;
		// Screen 1 is only a step: it starts the level and at once recurses into screen 2, so
		// paint never draws it.
		case 1:
			startLevel();
			MainCanvas.paused = false;
			setScreen(2);
			break;
		case 2:
			// stateTimer 1 keeps the gameplay clock off the continue-countdown branch.
			MainCanvas.stateTimer = 1;
			MainCanvas.hudBarSprite.setSubState(0, false);
			break;
		// Puts the hero at the origin with a per-level pose for the summary screen; a level
		// outside 0 to 5 keeps the current pose.
		case 4:
			Actor.hero.posX = 0;
			Actor.hero.posY = 0;
			switch (MainCanvas.currentLevel) {
			case 0:
				Actor.hero.setSubState(6, false);
				break;
			case 1:
				Actor.hero.setSubState(31, false);
				break;
			case 2:
				Actor.hero.setSubState(43, false);
				break;
			case 3:
				Actor.hero.setSubState(13, false);
				break;
			case 4:
				Actor.hero.setSubState(27, false);
				break;
			case 5:
				Actor.hero.setSubState(40, false);
				break;
			}
			break;
		case 5:
			// A hero of kind other than 0 is reset and replaced by savedHero before the pose is
			// set.
			if (Actor.hero.kind != 0) {
				Actor.hero.reset();
				Actor.hero = Actor.savedHero;
			}
			Actor.hero.posX = 0;
			Actor.hero.posY = 0;
			Actor.hero.setSubState(18, false);
			break;
		// Order matters: loadLevelData creates the image slots that loadImages fills.
		case 6:
			initSpritePool();
			loadLevelData();
			loadImages();
			break;
		case 9:
			MainCanvas.splashSprite = MainCanvas.spawnSprite(22);
			break;
		case 11:
		case 12:
		case 13:
			MainCanvas.cutsceneSprite.posX = 0;
			MainCanvas.cutsceneSprite.posY = 0;
			break;
		}
		System.gc();
	}

	void clearScreen(Graphics g) {
		fillScreen(g, 0);
	}

	/**
	 * Fills the whole 176x208 screen; setClip then clipRect resets the clip to the full screen
	 * before drawing.
	 */
	void fillScreen(Graphics g, int color) {
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);
		g.setColor(color);
		g.fillRect(0, 0, 176, 208);
	}

	/**
	 * Bits 0x20 or 0x800: on platform 0 codes -5 and -7 plus * and #, elsewhere -5, -7 and 5.
	 * Returns true at most once per press because it clears all key state.
	 */
	static boolean isActionPressed() {
		if ((MainCanvas.keysPressed & 0x20) != 0 || (MainCanvas.keysPressed & 0x800) != 0) {
			MainCanvas.clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Steps index a by c in a ring of b entries, e.g. a 0, c -1, b 5 gives 4, and a 4, c 1 gives
	 * 0; the result stays in range while a + c >= -b.
	 */
	static int modIndex(int a, int b, int c) {
		return (a + c + b) % b;
	}

	/**
	 * Reads pal.bin: a little-endian entry count plus one, a table of little-endian 32-bit offsets
	 * whose last entry is the data length, then the data. Each animation's block has a palette
	 * count and two 16-bit sizes, then per palette 8 skipped bytes, RGB triples and 4 more skipped
	 * bytes. Errors are caught and leave the remaining palettes unset.
	 */
	public static void loadPalettes() {
		System.gc();
		try {
			String f = "/pal.bin";
			DataInputStream dis = new DataInputStream(f.getClass().getResourceAsStream(f));
			byte[] temp = new byte[4];
			// Platform 3 reads through readBytes one byte at a time instead of readFully.
			if (MainCanvas.platformId == 3) {
				readBytes(dis, temp, 0, 4);
			} else {
				dis.readFully(temp);
			}
			int nd = readLittleEndian32(temp, 0) - 1;
			byte[] offsets = new byte[nd * 4 + 4];
			if (MainCanvas.platformId == 3) {
				readBytes(dis, offsets, 0, 4 * nd + 4);
			} else {
				dis.readFully(offsets, 0, 4 * nd + 4);
			}
			// An empty data block sets palettes to null and stops.
			int dataLength = readLittleEndian32(offsets, nd * 4);
			if (dataLength == 0) {
				MainCanvas.palettes = null;
				return;
			}
			byte[] dat = new byte[dataLength];

			if (MainCanvas.platformId == 3) {
				readBytes(dis, dat, 0, dataLength);
			} else {
				dis.readFully(dat);
			}
			dis.close();

			int pos = 0;

			for (int w = 0; w < Actor.animIds.length; w++) {
				pos = readLittleEndian32(offsets, 4 * w);
				byte ca = dat[pos++];
				int cw = readU16At(dat, pos);
				// The second size is the palette's byte length, three bytes per color, so 45 gives
				// 15 entries.
				int ch = readU16At(dat, pos + 2);
				pos += 4;
				MainCanvas.palettes[w] = new int[ca][];

				for (int r = 0; r < ca; r++) {
					MainCanvas.palettes[w][r] = new int[ch / 3];
					pos += 8;
					for (int i = 0; i < MainCanvas.palettes[w][r].length; i++) {
						// Example: the bytes 12 34 56 (hex) become 0xFF123456.
						MainCanvas.palettes[w][r][i] = dat[pos++] & 0xff;
						MainCanvas.palettes[w][r][i] <<= 8;
						MainCanvas.palettes[w][r][i] += dat[pos++] & 0xff;
						MainCanvas.palettes[w][r][i] <<= 8;
						MainCanvas.palettes[w][r][i] += dat[pos++] & 0xff;
						MainCanvas.palettes[w][r][i] |= 0xff000000;
					}
					// The last entry is forced to 0, fully transparent, matching
					// writeTransparency, which marks the last PNG palette entry transparent.
					MainCanvas.palettes[w][r][MainCanvas.palettes[w][r].length - 1] = 0;
					pos += 4;
				}
			}
			System.gc();
			return;

		} catch (Exception e) {
		}
	}

	/**
	 * Maps resource id a to slot a - 2 and creates the slot on first use. Ids 8, 9 and 11 to 14
	 * are read from RLE files now; others get an empty one-element array for loadImages to fill.
	 * Id 7 returns slot 5 without creating anything. Example: a = 9 returns 7 and loads its RLE
	 * data.
	 */
	static int prepareImageSlot(int a) {
		int i = a - 1 - 1;
		if (a == 7)
			return i;
		if (MainCanvas.images[i] != null)
			return i;

		if (a == 14 || a == 13 || a == 11 || a == 12 || a == 9 || a == 8) {
			MainCanvas.loadImageSet(i, a);
		} else {
			MainCanvas.images[i] = new Image[1];
		}

		return i;
	}

	/**
	 * Loads an RLE image into a slot: two 16-bit sizes, then width * height / 2 packed bytes
	 * holding two 4-bit pixels each, high nibble first. Failures print the stack trace and leave
	 * the slot partly filled.
	 */
	static void loadImageSet(int imageIndex, int id) {
		final String s = MainCanvas.imageNames[id];
		// The file name is the string-table name with its last four characters replaced by .rle.
		final String filename = "/" + s.substring(0, s.length() - 4) + ".rle";
		try {
			DataInputStream dis = new DataInputStream(filename.getClass()
					.getResourceAsStream(filename));
			int width;
			int height;

			if (MainCanvas.platformId == 3) {
				width = MainCanvas.readU16(dis);
				height = MainCanvas.readU16(dis);
			} else {
				width = dis.readUnsignedShort();
				height = dis.readUnsignedShort();
			}

			MainCanvas.imageSizes[imageIndex * 2] = width;
			MainCanvas.imageSizes[imageIndex * 2 + 1] = height;

			byte[] pixelRows = null;
			MainCanvas.rleData[imageIndex] = new byte[width * height];

			if (MainCanvas.platformId == 3) {
				readBytes(dis, MainCanvas.rleData[imageIndex], 0, width * height / 2);
				// copy the packed rows, leaving one filter byte in front of each row
				pixelRows = new byte[((width >> 1) + 1) * height];
				// Each PNG row needs one filter byte in front. pixelRows starts zeroed, so every row
				// gets filter 0 and keeps its packed two-pixels-per-byte data.
				for (int i = 0; i < height; i++) {
					System.arraycopy(MainCanvas.rleData[imageIndex], (width >> 1) * i, pixelRows,
							((width >> 1) + 1) * i + 1, width >> 1);
				}
			} else {
				dis.readFully(MainCanvas.rleData[imageIndex], 0, width * height / 2);
			}

			// unpack two 4-bit pixels per byte
			for (int i = width * height / 2 - 1; i >= 0; i--) {
				// Running from the end keeps unread packed bytes intact: byte i is written to 2i
				// and 2i + 1, never below i. Example: byte 0xAB at 0 becomes 0x0A at 0 and 0x0B at
				// 1.
				MainCanvas.rleData[imageIndex][i * 2 + 1] = (byte) (MainCanvas.rleData[imageIndex][i] & 0xf);
				MainCanvas.rleData[imageIndex][i * 2] = (byte) ((MainCanvas.rleData[imageIndex][i] & 0xf0) >> 4);
			}

			dis.close();

			if (MainCanvas.platformId == 3) {
				// Finds the animation that uses this slot by matching animIds against slot + 2;
				// the last match wins, and its palettes color the image.
				int ref = -1;
				for (int i = 0; i < Actor.animIds.length; i++) {
					if (Actor.animIds[i] == imageIndex + 1 + 1) {
						ref = i;
					}
				}

				// Each palette entry takes three bytes, so a 15-entry palette gives a 45-byte
				// PLTE.
				byte[] paletteRgb = new byte[MainCanvas.palettes[ref][0].length * 3];

				MainCanvas.images[imageIndex] = new Image[MainCanvas.palettes[ref].length];
				// paletteSize must hold the palette entry count before writePngImage runs, because
				// computeLayout and the tRNS writer size their output from it.
				MainCanvas.paletteSize = MainCanvas.palettes[ref][0].length;

				// One PNG per palette: the same pixel rows are encoded with each palette in turn.
				for (int r = 0; r < MainCanvas.palettes[ref].length; r++) {
					for (int i = 0; i < MainCanvas.palettes[ref][r].length; i++) {
						paletteRgb[3 * i] = (byte) ((MainCanvas.palettes[ref][r][i] & 0x00FF0000) >> 16);
						paletteRgb[3 * i + 1] = (byte) ((MainCanvas.palettes[ref][r][i] & 0x0000FF00) >> 8);
						paletteRgb[3 * i + 2] = (byte) (MainCanvas.palettes[ref][r][i] & 0x000000FF);
					}
					MainCanvas.instance.writePngImage(paletteRgb,
							pixelRows,
							width,
							height,
							4,
							MainCanvas.palettes[ref][r].length * 3, (byte) 1);

					// writePos holds the encoded length, so the Image is built from exactly the
					// written bytes.
					MainCanvas.images[imageIndex][r] = Image
							.createImage(MainCanvas.instance.pngBuffer, 0,
									MainCanvas.writePos);

					MainCanvas.instance.pngBuffer = null;
					System.gc();
				}
				MainCanvas.rleData[imageIndex] = null;
			}

			System.gc();
			return;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Reads img.bin, laid out like pal.bin: an entry count plus one, a table of little-endian
	 * offsets ending with the data length, then the concatenated image files. Entry i holds the
	 * image for Actor.pngImageIds[i]. Errors are swallowed.
	 */
	void loadImages() {
		try {
			System.gc();

			final String f = "/img.bin";
			DataInputStream dis = new DataInputStream(f.getClass()
					.getResourceAsStream(f));

			byte[] temp = new byte[4];

			if (MainCanvas.platformId == 3) {
				readBytes(dis, temp, 0, 4);
			} else {
				dis.readFully(temp);
			}

			int nd = readLittleEndian32(temp, 0) - 1;
			byte[] offsets = new byte[nd * 4 + 4];

			if (MainCanvas.platformId == 3) {
				readBytes(dis, offsets, 0, 4 * nd + 4);
			} else {
				dis.readFully(offsets, 0, 4 * nd + 4);
			}

			byte[] dat = new byte[readLittleEndian32(offsets, nd * 4)];

			if (MainCanvas.platformId == 3) {
				readBytes(dis, dat, 0, dat.length);
			} else {
				dis.readFully(dat);
			}

			dis.close();

			// Shows loading progress through a synchronous repaint.
			loadProgress += 10;
			repaint();
			serviceRepaints();

			for (int i = 0; i < Actor.pngImageIds.length; i++) {
				int j = Actor.pngImageIds[i] - 1 - 1;
				// True only when the slot exists and its first Image is still missing; slots never
				// created, or already filled from RLE data, are skipped.
				if (MainCanvas.images[j] != null
						&& (MainCanvas.images[j] == null || MainCanvas.images[j][0] == null)) {
					// Offsets i and i + 1 bound image i, e.g. 100 and 340 give the bytes 100 to
					// 339.
					int pos = readLittleEndian32(offsets, 4 * i);
					int len = readLittleEndian32(offsets, 4 * i + 4) - pos;
					System.gc();
					// Only slots already created as empty arrays get filled. prepareImageSlot
					// creates those slots while the scene section loads, so loadLevelData must run
					// first.
					MainCanvas.images[j][0] = Image.createImage(dat, pos, len);
					System.gc();
				}
			}
			System.gc();
			return;
		} catch (Exception exception) {
		}
	}

	/**
	 * Inclusive range: the absolute random value modulo the span max - min + 1, shifted by min.
	 * Example: -40 to 50 gives one of 91 values.
	 */
	public static int randomRange(int min, int max) {
		return Math.abs(rng.nextInt()) % (max - min + 1) + min;
	}

	public static boolean randomChance() {
		return rollChance(false);
	}

	/**
	 * True when the roll is negative: 150 of 201 values when often is set, 40 of 91 otherwise.
	 */
	public static boolean rollChance(boolean often) {
		if (often) {
			if (randomRange(-150, 50) < 0)
				return true;
			return false;
		}
		if (randomRange(-40, 50) < 0)
			return true;
		return false;
	}

	/**
	 * Left-pads with zeros to at least digits characters; 7 with 2 gives 07, and longer numbers
	 * are not cut.
	 */
	static String padNumber(int n, int digits) {
		String s = Integer.toString(n);
		while (s.length() < digits) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * Draws the 24-row HUD: hero face and health, score, lives, combo, rage or transform bar,
	 * clock and an optional boss face and bar. It fills 184 rows black, but gameplay then draws
	 * the map from y 24 down, so only the top band is left.
	 */
	void drawHud(Graphics g) {
		if (Actor.hero == null)
			return;

		g.setClip(0, 0, 176, 184);
		g.clipRect(0, 0, 176, 184);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 184);

		MainCanvas.hudBarSprite.draw(-88, 0, false);

		// The health bar is 53 pixels for the hero's full value from hpTable at the current
		// difficulty, e.g. 50 of 100 gives 26 pixels.
		int playerHpBar = Actor.hero.hp * 53 / Actor.hpTable[0][difficultyIndex];

		// Kinds not listed keep the face chosen last time.
		switch (Actor.hero.kind) {
		case 1:
			MainCanvas.faceSprite.setSubState(1, false);
			break;
		case 5:
			MainCanvas.faceSprite.setSubState(5, false);
			break;
		case 15:
			MainCanvas.faceSprite.setSubState(2, false);
			break;
		case 6:
			MainCanvas.faceSprite.setSubState(3, false);
			break;
		case 0:
			MainCanvas.faceSprite.setSubState(0, false);
			break;
		}

		MainCanvas.faceSprite.draw(-11, -12, false);

		// Clips to the top 24 rows for the numbers and bars.
		g.setClip(0, 0, 176, 24);
		g.clipRect(0, 0, 176, 184);

		g.setColor(220, 2, 4);
		g.fillRect(21, 1, 53, 5);
		g.setColor(255, 254, 0);
		g.fillRect(21, 1, playerHpBar, 5);

		// The score is hidden while 0, and lives once below 0.
		if (MainCanvas.score != 0)
			drawTextFixed(MainCanvas.padNumber(MainCanvas.score, 2), 62, 13, g, 0,
					255, 255, 255, true, false, 0, 208);
		if (MainCanvas.lives >= 0)
			drawTextFixed(MainCanvas.padNumber(MainCanvas.lives, 2), 32, 13, g, 0,
					255, 255, 255, true, false, 0, 208);

		// The combo shows only for more than one hit while flashTicks lasts; flashTicks drops once
		// per HUD draw, not per frame.
		if (Actor.comboHits > 1 && MainCanvas.flashTicks > 0) {
			if (Actor.comboHits > 9) {
				drawTextFixed(MainCanvas.padNumber(Actor.comboHits, 2), 127, 14, g,
						0, 255, 255, 255, true, false, 0, 208);
			} else {
				drawTextFixed(MainCanvas.padNumber(Actor.comboHits, 1), 134, 14, g,
						0, 255, 255, 255, true, false, 0, 208);
			}
			MainCanvas.flashTicks--;
		}

		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);

		g.setColor(0x34028c);
		g.fillRect(21, 8, 32, 3);

		if (Actor.hero.kind == 0) {

			if (Actor.rage > 0) {
				g.setColor(0xdc0e64);
				// 30 rage points fill the 32-pixel bar. 15 points give 16 px.
				g.drawLine(21, 8, 21 + Actor.rage * 32 / 30, 8);
				g.drawLine(21, 10, 21 + Actor.rage * 32 / 30, 10);
				g.setColor(0xff76ff);
				g.drawLine(21, 9, 21 + Actor.rage * 32 / 30, 9);
			}
		} else {
			g.setColor(0xdc0e64);
			// Each transform step is 8 px of the 32-pixel bar, so 4 fills it.
			g.drawLine(21, 8, 21 + Actor.transformSteps * 32 / 4, 8);
			g.drawLine(21, 10, 21 + Actor.transformSteps * 32 / 4, 10);
			g.setColor(0xff76ff);
			g.drawLine(21, 9, 21 + Actor.transformSteps * 32 / 4, 9);
		}

		// Only 0 to 99 are shown, as two digits (7 reads 07).
		if (MainCanvas.timeLeft >= 0 && MainCanvas.timeLeft <= 99) {
			g.setColor(0xffb600);
			g.setFont(smallFont);
			g.drawString(digits[MainCanvas.timeLeft / 10]
					+ digits[MainCanvas.timeLeft % 10], 82, 10, Graphics.TOP | Graphics.LEFT);
		}
		// The rest draws the boss bar, mirrored at the right end.
		if (MainCanvas.hudBoss == null)
			return;
		// Same 53-pixel scale against the boss's full hp, with a minimum of 1 pixel while any hp
		// remains; e.g. 1 of 100 rounds to 0 and is raised to 1.
		int bossHpBar = MainCanvas.hudBoss.hp * 53 / MainCanvas.hudBoss.fullHp();
		if (bossHpBar == 0 && MainCanvas.hudBoss.hp > 0)
			bossHpBar = 1;

		if (bossHpBar >= 0) {
			// Boss kinds without a face drop hudBoss and skip the bar.
			switch (MainCanvas.hudBoss.kind) {
			case 14:
				MainCanvas.faceSprite.setSubState(4, false);
				break;
			case 15:
				MainCanvas.faceSprite.setSubState(2, false);
				break;
			case 5:
				MainCanvas.faceSprite.setSubState(5, false);
				break;
			case 1:
				MainCanvas.faceSprite.setSubState(1, false);
				break;
			case 6:
				MainCanvas.faceSprite.setSubState(3, false);
				break;
			default:
				MainCanvas.hudBoss = null;

				return;
			}

			MainCanvas.faceSprite.draw(-165, -12, false);

			g.setClip(102, 1, 53, 5);
			g.clipRect(102, 1, 53, 5);

			g.setColor(220, 2, 4);
			g.fillRect(102, 1, 53, 5);
			g.setColor(255, 254, 0);
			// The bar fills from x 155 leftward, e.g. 40 of 100 hp gives 21 pixels starting at x
			// 134.
			g.fillRect(155 - bossHpBar, 1, bossHpBar, 5);

			// A width of 0 sets hp to -3 and keeps redraws on; a negative width takes the else
			// branch, which sets hp to 0.
			if (bossHpBar == 0) {
				MainCanvas.redrawNeeded = true;
				MainCanvas.hudBoss.hp = -3;
			} else {
				MainCanvas.redrawNeeded = false;
			}
		} else {
			MainCanvas.redrawNeeded = true;
			MainCanvas.hudBoss.hp = 0;
		}
	}

	/**
	 * Bit 0x800 only, set by code -7 on every platform.
	 */
	static boolean isStartPressed() {
		if ((MainCanvas.keysPressed & 0x800) != 0) {
			MainCanvas.clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Bits 0x1 or 0x4: codes -3 and -1, plus keys 4 and 2 off platform 0.
	 */
	static boolean isUpPressed() {
		if ((MainCanvas.keysPressed & 0x1) != 0 || (MainCanvas.keysPressed & 0x4) != 0) {
			MainCanvas.clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Bits 0x2 or 0x8: codes -4 and -2, plus keys 6 and 8 off platform 0.
	 */
	static boolean isDownPressed() {
		if ((MainCanvas.keysPressed & 0x2) != 0 || (MainCanvas.keysPressed & 0x8) != 0) {
			MainCanvas.clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * Runs the director Actor's update and animate once per call; the title and gameplay screens
	 * call it every frame.
	 */
	void updateDirector(Graphics g) {
		if (MainCanvas.director == null)
			return;
		MainCanvas.director.update();
		MainCanvas.director.animate();
	}

	/**
	 * Scrolls a '&'-separated text up the screen: it starts at y 208 and moves up pos pixels,
	 * centered, clipped between clipTop and clipBottom. Returns true once the block has passed y
	 * 23.
	 */
	boolean drawPanelText(Graphics g, String message, int r, int gr, int b,
			int pos, int clipTop, int clipBottom) {
		return drawTextFixed(message, 5, 208 - pos, g, 2, r, gr, b, false,
				false, clipTop, clipBottom);
	}

	/**
	 * Forwards to drawTextLines with the clip and font arguments in that method's order.
	 */
	static boolean drawTextFixed(String s, int x, int y, Graphics g,
			int align, int r, int gr, int b, boolean bitmapFont,
			boolean borderOutline, int clipTop, int clipBottom) {
		return drawTextLines(s, x, y, g, align, r, gr, b, clipTop, clipBottom, bitmapFont,
				borderOutline);
	}

	/**
	 * Draws a '&'-separated text one line per 15 pixels from y. align 2 centers on the screen, 1
	 * right-aligns at x, anything else left-aligns at x; bitmapFont draws through drawDigit
	 * instead of textFont, and bordered outlines centered lines. Returns whether the line after
	 * the last would start above y 23.
	 */
	static boolean drawTextLines(String s, int x, int y, Graphics g, int align,
			int r, int gr, int b, int clipTop, int clipBottom, boolean bitmapFont,
			boolean bordered) {
		int lineStart = 0;
		int i = 0;
		int newx = x;
		int newy = y;
		int j;
		// split the text into lines at '&' only when it changed
		if (!lastText.equals(s)) {
			lastText = s;
			lineCount = 0;
			// Example: "A&&B" gives A, an empty line and B; a trailing '&' adds no empty line, and
			// an empty string gives one empty line.
			while (true) {
				if (i < s.length() && s.charAt(i) != '&') {
					i++;
					continue;
				}
				lineBuffer[lineCount++] = s.substring(lineStart, i);
				i++;
				lineStart = i;
				if (i >= s.length()) {
					break;
				}
			}
		}

		for (i = 0; i < lineCount; i++) {
			if (bitmapFont) {
				char[] chars = lineBuffer[i].toCharArray();

				if (align == 2) {
					// Centers on the 176-pixel screen, e.g. 5 glyphs of 6 pixels start at x 73.
					newx = (176 - glyphWidth * chars.length) / 2;
				} else if (align == 1) {
					newx = x - chars.length * glyphWidth;
				}

				for (j = 0; j < chars.length; j++) {
					drawDigit(chars[j], newx, newy, g);
					newx += glyphWidth;
				}
			} else {
				try {
					// The clip is reset for each line, so text outside clipTop to clipBottom is
					// cut off; drawOutlinedText below resets it to the full screen instead.
					g.setClip(0, clipTop, 176, clipBottom - clipTop);
					g.clipRect(0, clipTop, 176, clipBottom - clipTop);
					g.setFont(textFont);
					g.setColor(r, gr, b);

					if (align == 2) {
						if (bordered) {
							drawOutlinedText(currentGraphics, r,
									gr, b, lineBuffer[i], 1, 41, 190,
									88, newy, Graphics.TOP | Graphics.HCENTER, textFont);
						} else {
							g.drawString(lineBuffer[i],
									88, newy, Graphics.TOP | Graphics.HCENTER);
						}
					} else if (align == 1) {
						g.drawString(lineBuffer[i], x, newy, Graphics.TOP | Graphics.RIGHT);
					} else {
						g.drawString(lineBuffer[i], x, newy, Graphics.TOP | Graphics.LEFT);
					}
				} catch (Exception e) {
				}

			}

			newx = x;
			newy += lineHeight;
		}

		// For scrolling text this says the whole block has left the top. Example: ten lines drawn
		// from 208 - pos end at 358 - pos, so it turns true once pos exceeds 335.
		return newy < 23;
	}

	/**
	 * Cuts a 5x7 glyph from the strip in images[8][0]: '0' sits at x 67 and each following
	 * character 5 pixels further on, so '3' is at 82. The strip is drawn shifted left so the glyph
	 * lands inside the clip at (x, y).
	 */
	static void drawDigit(char digit, int x, int y, Graphics g) {
		int i = (digit - 48) * 5 + 67;
		g.setClip(x, y, 5, 7);
		g.clipRect(x, y, 5, 7);
		g.drawImage(MainCanvas.images[8][0], -i + x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the text four times one pixel left, right, up and down in the outline color, then once
	 * on top in the fill color. Resets the clip to the full screen first.
	 */
	public static void drawOutlinedText(Graphics g, int fr, int fg, int fb,
			String s, int or, int og, int ob, int x, int y, int anchor, Font font) {
		g.setClip(0, 0, 176, 208);
		g.clipRect(0, 0, 176, 208);
		g.setFont(font);
		g.setColor(or, og, ob);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(fr, fg, fb);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws an 11-pixel-wide triangle pointing down, six rows from y to y + 5.
	 */
	static void drawMarker(Graphics g, int x, int y, int radius) {
		g.drawLine(x + 5, y + 5, x + 5, y + 5);
		g.drawLine(x + 4, y + 4, x + 6, y + 4);
		g.drawLine(x + 3, y + 3, x + 7, y + 3);
		g.drawLine(x + 2, y + 2, x + 8, y + 2);
		g.drawLine(x + 1, y + 1, x + 9, y + 1);
		g.drawLine(x, y, x + 10, y);
	}

	static void drawWedge(Graphics g, int x, int y, int w, int h) {
		int k;
		// Example: w 4 and h 8 give half-heights 0, 1, 2 and 3 for columns 0 to 3, and the closing
		// column at x + 4 spans 5 pixels each way.
		g.setColor(127, 172, 253);
		// The vertical spans grow from 0 to h over w columns, with a darker one-pixel edge above
		// and below. drawWedgeLeft mirrors it toward smaller x.
		for (k = 0; k < w; k++)
			g.drawLine(x + k, y + h * k / w / 2, x + k, y - h * k / w / 2);

		g.setColor(1, 41, 190);
		for (k = 0; k < w; k++) {
			g.drawLine(x + k, y + h * k / w / 2 + 1, x + k, y + h * k / w / 2
					+ 1);
			g.drawLine(x + k, y - h * k / w / 2 - 1, x + k, y - h * k / w / 2
					- 1);
		}

		g.drawLine(x - 1, y, x - 1, y);
		g.drawLine(x + w, y + h / 2 + 1, x + w, y - h / 2 - 1);
	}

	/**
	 * Mirror of drawWedge: columns run from x toward x - w, and the single dark pixel sits at x +
	 * 1.
	 */
	static void drawWedgeLeft(Graphics g, int x, int y, int w, int h) {
		int k;
		g.setColor(127, 172, 253);
		for (k = 0; k < w; k++)
			g.drawLine(x - k, y + h * k / w / 2, x - k, y - h * k / w / 2);

		g.setColor(1, 41, 190);
		for (k = 0; k < w; k++) {
			g.drawLine(x - k, y + h * k / w / 2 + 1, x - k, y + h * k / w / 2
					+ 1);
			g.drawLine(x - k, y - h * k / w / 2 - 1, x - k, y - h * k / w / 2
					- 1);
		}

		g.drawLine(x + 1, y, x + 1, y);
		g.drawLine(x - w, y + h / 2 + 1, x - w, y - h / 2 - 1);
	}

	/**
	 * Writes the low octets bytes of value big-endian at writePos through the fall-through cases;
	 * e.g. 3 writes bits 23-16, 15-8 and 7-0. Other counts write nothing.
	 */
	void writeValue(final int value, final int octets) {
		switch (octets) {
		default: {
			return;
		}
		case 4: {
			this.pngBuffer[MainCanvas.writePos++] = (byte) (value >> 24);
		}
		case 3: {
			this.pngBuffer[MainCanvas.writePos++] = (byte) (value >> 16);
		}
		case 2: {
			this.pngBuffer[MainCanvas.writePos++] = (byte) (value >> 8);
		}
		case 1: {
			this.pngBuffer[MainCanvas.writePos++] = (byte) value;
		}
		}
	}

	/**
	 * Builds the reflected CRC-32 table that PNG chunk CRCs use, eight shift-and-xor steps per
	 * entry.
	 */
	void buildCrcTable() {
		this.crcReady = true;
		for (int i = 0; i < 256; ++i) {
			int c = i;
			for (int j = 0; j < 8; ++j) {
				if ((c & 0x1) != 0x0) {
					int next = c;
					next >>= 1;
					// Shifting right and then clearing the sign bit when negative gives a logical
					// shift, the same result as >>> 1.
					if (next < 0)
						next ^= Integer.MIN_VALUE;
					next ^= -306674912;
					c = next;
				} else {
					int next = c;
					next >>= 1;
					if (next < 0)
						next ^= Integer.MIN_VALUE;
					c = next;
				}
			}
			this.crcTable[i] = c;
		}
	}

	/**
	 * Runs the table-driven CRC over len bytes from off. Callers pass -1 to start and get back the
	 * finished, inverted chunk CRC; since the result is inverted, it cannot be fed back in to
	 * continue a running CRC.
	 */
	int updateCrc(final int crc, final byte[] b, int off, final int len) {
		int _crc = crc;
		if (!this.crcReady)
			this.buildCrcTable();
		for (int i = 0; i < len; ++i) {
			int idx;
			// These two branches form crc >>> 8: a negative value has its sign bit cleared before
			// shifting and restored as bit 23.
			if (_crc >= 0)
				idx = _crc >> 8;
			else
				idx = (_crc ^ Integer.MIN_VALUE) >> 8 | 0x800000;
			_crc = (this.crcTable[(_crc ^ b[off + i]) & 0xFF] ^ idx);
		}
		return ~_crc;
	}

	/**
	 * Adler-32 as zlib requires: s1 sums the bytes plus 1, s2 sums the running s1, both modulo
	 * 65521, packed as s2 << 16 | s1. Example: the single byte 1 gives s1 2, s2 2, result
	 * 0x00020002.
	 */
	int adler32(final byte[] bytes, final int off, final int len) {
		int s1 = 1;
		int s2 = 0;
		for (int i = 0; i < len; ++i) {
			int b = bytes[i + off];
			if (b < 0) {
				b += 256;
			}
			s1 = (s1 + b) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		return (s2 << 16) + s1;
	}

	// writes a tRNS chunk: every palette entry opaque except the last one
	void writeTransparency(final int len) {
		// Chunk layout: length, type, len alpha bytes, then a CRC over type and data, which is len
		// + 4 bytes.
		this.writeValue(len, 4);
		final int chunkStart = MainCanvas.writePos;
		this.writeValue(1951551059, 4); // "tRNS"
		for (int i = 0; i < len - 1; ++i) {
			this.writeValue(255, 1);
		}

		this.writeValue(0, 1);
		this.writeValue(this.updateCrc(-1, this.pngBuffer, chunkStart, len + 4), 4);
	}

	/**
	 * Fixes the sizes of the PNG before anything is written and returns the row length in bytes.
	 * Example: w 16, h 8, colorType 4, palLength 45, transparency on and paletteSize 15 give
	 * rowlen 8, transparencySize 27, imageDataSize 72, pngSize 224 and dataChunkStart 121.
	 */
	int computeLayout(final int w, final int h, final int colorType, final int palLength, final int withTransparency) {
		int rowlen = w;
		if (w % 2 == 0) {
			MainCanvas.oddWidth = false;
		} else {
			MainCanvas.oddWidth = true;
		}
		if (colorType == 4) {
			if (MainCanvas.oddWidth) {
				// At 4 bits per pixel two pixels share a byte, and an odd width rounds up.
				rowlen = (w >> 1) + 1;
			} else {
				rowlen = w >> 1;
			}
		}
		// The tRNS chunk carries one alpha byte per palette entry, so its size follows paletteSize.
		// paletteSize must hold the palette entry count before this runs.
		MainCanvas.transparencySize = ((withTransparency == 0) ? 0 : (12 + MainCanvas.paletteSize));
		// One filter byte precedes each row.
		MainCanvas.imageDataSize = ((rowlen + 1) * h);
		// 33 covers the signature and IHDR; each chunk adds 12 for length, type and CRC; the IDAT
		// body adds 11 for the zlib header, stored-block header and Adler-32; the last 12 is IEND.
		MainCanvas.pngSize = 33 + (palLength + 12) + MainCanvas.transparencySize + (MainCanvas.imageDataSize + 11 + 12) + 12;
		// Index of the IDAT type field, where finishChunk starts its CRC.
		MainCanvas.dataChunkStart = 33 + palLength + 12 + MainCanvas.transparencySize + 4;
		return rowlen;
	}

	/**
	 * Allocates pngBuffer and writes everything before the pixel bytes: signature, IHDR, PLTE,
	 * optional tRNS, then the IDAT length, type, zlib header and stored-block lengths.
	 * computeLayout must have run with the same arguments first.
	 */
	void writePngHeader(final byte[] palette, final int w, final int h,
			final int colorType, final int length, final int off, final int withTransparency,
			final int dataSize) {
		this.pngBuffer = new byte[MainCanvas.pngSize];
		MainCanvas.writePos = 0;
		// PNG signature
		this.writeValue(-1991225785, 4);
		this.writeValue(218765834, 4);
		this.writeValue(13, 4);
		this.writeValue(1229472850, 4); // "IHDR"
		this.writeValue(w, 4);
		this.writeValue(h, 4);
		// The colorType argument becomes the bit-depth byte of IHDR; only 4 and 8 write it.
		switch (colorType) {
		case 4: {
			this.writeValue(4, 1);
			break;
		}
		case 8: {
			this.writeValue(8, 1);
			break;
		}
		}

		// The remaining four IHDR bytes in one write.
		this.writeValue(50331648, 4);
		// CRC from offset 12, the IHDR type, over 17 bytes: the type plus 13 data bytes.
		this.writeValue(this.updateCrc(-1, this.pngBuffer, 12, 17), 4);
		this.writeValue(length, 4);
		this.writeValue(1347179589, 4); // "PLTE"
		// Copies length palette bytes starting at off in the source array.
		System.arraycopy(palette, off, this.pngBuffer, MainCanvas.writePos, length);
		MainCanvas.writePos += length;
		// The PLTE type sits at 37, after 33 header bytes and its own length field.
		this.writeValue(this.updateCrc(-1, this.pngBuffer, 37, length + 4), 4);
		if (withTransparency != 0) {
			// tRNS is only written when withTransparency is nonzero. computeLayout must have been
			// given the same flag, or pngSize and dataChunkStart will be off by 12 + paletteSize.
			this.writeTransparency(MainCanvas.paletteSize);
		}

		// The IDAT length is the pixel bytes plus 11 zlib and block bytes.
		this.writeValue(11 + dataSize, 4);
		this.writeValue(1229209940, 4); // "IDAT"
		// zlib header followed by a single stored block
		this.writeValue(7904257, 3);
		// Swaps the two low bytes so the big-endian writeValue emits the little-endian LEN that
		// deflate stored blocks use; e.g. 0x0123 becomes 0x2301, written as 23 01. NLEN is its
		// one's complement.
		final int storedLength = ((dataSize << 8 | dataSize >> 8 & 0xFF) & 0xFFFF);
		this.writeValue(storedLength, 2);
		this.writeValue(~storedLength, 2);
	}

	void finishChunk(final int chunkStart, final int len) {
		// The checksum covers only the len bytes copied in from pixelRows, which sit just after the
		// stored-block header. The CRC then runs from the IDAT type to the end of that checksum.
		int checksum = this.adler32(this.pngBuffer, MainCanvas.writePos, len);
		MainCanvas.writePos += len;
		this.writeValue(checksum, 4);
		checksum = MainCanvas.writePos - chunkStart;
		checksum = this.updateCrc(-1, this.pngBuffer, chunkStart, checksum);
		this.writeValue(checksum, 4);
		// Then an empty IEND chunk: zero length, type and CRC.
		this.writeValue(0, 4);
		this.writeValue(1229278788, 4); // "IEND"
		this.writeValue(-1371381630, 4);
	}

	/**
	 * Encodes one paletted image into pngBuffer: sizes first, then headers, then the pixel rows
	 * copied at writePos, then finishChunk, which checksums those bytes in place and closes the
	 * file. pixelRows must already carry a filter byte before each row.
	 */
	void writePngImage(final byte[] palette, final byte[] pixelRows, final int w, final int h,
			final int colorType, final int length, final byte withTransparency) {
		this.computeLayout(w, h, colorType, length, withTransparency);
		this.writePngHeader(palette, w, h, colorType, length, 0, withTransparency, MainCanvas.imageDataSize);
		System.arraycopy(pixelRows, 0, this.pngBuffer, MainCanvas.writePos, pixelRows.length);
		this.finishChunk(MainCanvas.dataChunkStart, pixelRows.length);
	}

	/**
	 * Creates the 35 pool Actors and the per-level arrays for six levels; must run before level
	 * data is loaded into them.
	 */
	public static void initSpritePool() {
		spritePool = new Actor[35];
		for (int i = 0; i < 35; i++) {
			spritePool[i] = new Actor();
			MainCanvas.spritePool[i].resetFields();
		}
		activeSprites = new Actor[35];
		recordOffsets = new int[6][];
		levelData = new byte[6][];
		levelBackup = new byte[6][];
		mapData = new byte[6][];
	}

	/**
	 * Claims a free pool slot for a sprite not tied to a level record, sets its animation and
	 * calls think once. Returns null when all 35 are in use.
	 */
	public static Actor spawnSprite(int animId) {
		final int idx = findFreeSprite();
		if (idx >= 0) {
			final Actor sprite = MainCanvas.spritePool[idx];
			sprite.setAnim(animId);
			sprite.think();
			return sprite;
		}
		return null;
	}

	/**
	 * Returns the first slot whose removed flag is set, clearing the flag so the slot counts as
	 * taken, or -1 when the pool is full.
	 */
	public static int findFreeSprite() {
		Actor sprite;
		for (int i = 0; i < 35; i++) {
			sprite = MainCanvas.spritePool[i];
			if (sprite.removed) {
				sprite.removed = false;
				return i;
			}
		}
		return -1;
	}

	public static void updateSprites() {
		if (!Actor.frozen) {
			// This is a quicksort on baseY, so sprites lower on screen draw over higher ones.
			// While frozen is set, the last order is kept.
			MainCanvas.sortSprites(0, MainCanvas.activeSprites.length - 1);
		}

		// Draws every live active sprite in sorted order, offset by the camera.
		for (int ru = 0; ru < 35; ru++) {
			Actor sprite = MainCanvas.activeSprites[ru];

			if (sprite.kind == 23) {
			}

			if (!sprite.removed)
				sprite.draw(cameraX, cameraY, true);
		}

	}

	// quicksort by baseY so that sprites further down are drawn later
	public static void sortSprites(int lo, int hi) {
		if (hi <= lo)
			return;
		// Partitions around the last element's baseY: i scans up for a value not below the pivot,
		// j scans down for one not above it, stopping at lo; crossing ends the loop and the pivot
		// swaps into place at i.
		int i = lo - 1;
		int j = hi;

		int p = MainCanvas.activeSprites[hi].baseY;
		while (true) {
			while (MainCanvas.activeSprites[++i].baseY < p);

			while ((p < MainCanvas.activeSprites[--j].baseY) && (j != lo));
			if (i >= j) {
				break;
			}

			Actor tmp = MainCanvas.activeSprites[i];
			MainCanvas.activeSprites[i] = MainCanvas.activeSprites[j];
			MainCanvas.activeSprites[j] = tmp;
		}

		Actor tmp = MainCanvas.activeSprites[i];
		MainCanvas.activeSprites[i] = MainCanvas.activeSprites[hi];
		MainCanvas.activeSprites[hi] = tmp;

		MainCanvas.sortSprites(lo, i - 1);
		MainCanvas.sortSprites(i + 1, hi);
	}

	/**
	 * Tests a record against the 176x184 view at (x, y). In the flag byte at offset 4, 0x8 must be
	 * set and 0x4 means always in view; otherwise the rectangle's left, top, right and bottom sit
	 * at offsets 10, 12, 14 and 16, edges inclusive. Example: right 100 and camera x 101 gives
	 * false.
	 */
	static boolean overlapsRect(final int x, final int y, final byte[] ar,
			final int idx) {
		if ((ar[idx + 4] & 0x8) != 0 && (ar[idx + 4] & 0x2) != 1) {
			if ((ar[idx + 4] & 0x4) != 0)
				return true;

			int bottom = MainCanvas.readU16At(ar, idx + 16);
			if (x <= MainCanvas.readU16At(ar, idx + 14) && y <= bottom) {
				int top = MainCanvas.readU16At(ar, idx + 12);
				if (x + 176 >= MainCanvas.readU16At(ar, idx + 10) && y + 184 >= top) {
					return true;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Reads the image-name table: a 16-bit count, count 4-byte entries that are skipped, then the
	 * names, each a 16-bit length and its bytes. Returns the bytes consumed, 2 + 4 * count plus 2
	 * + length per name, or 0 on error, which loadLevelData's size check then rejects. imageNames
	 * is allocated on the first call.
	 */
	static int readStringTable(DataInputStream stream) {
		try {
			int length;
			if (MainCanvas.platformId == 3) {
				length = readU16(stream);
				skipBytes(stream, length * 4);
			} else {
				length = stream.readUnsignedShort();
				stream.skipBytes(length * 4);
			}
			int total = 2 + length * 4;
			if (MainCanvas.imageNames == null)
				MainCanvas.imageNames = new String[length];
			for (int i = 0; i < length; i++) {
				MainCanvas.imageNames[i] = readString(stream);
				total += 2 + MainCanvas.imageNames[i].length();
			}
			return total;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Reads the animation table: a 16-bit count, then per animation a skipped 16-bit value and
	 * what Actor.readAnim parses, which reports its own byte count. Returns the bytes consumed, or
	 * 0 on error.
	 */
	static int readAnimTable(DataInputStream stream) {
		try {
			int count;
			if (MainCanvas.platformId == 3) {
				count = readU16(stream);
			} else {
				count = stream.readUnsignedShort();
			}
			int pos = 2;
			Actor.initFrames(count);
			for (int i = 0; i < count; i++) {
				readU16(stream);
				pos += 2;
				pos += Actor.readAnim(stream, i);
			}
			return pos;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Pool Actor currently spawned for record id, or null when the record is not in the pool.
	 */
	static Actor getSpriteRef(int id) {
		if (MainCanvas.spriteIndex[id] >= 0)
			return MainCanvas.spritePool[MainCanvas.spriteIndex[id]];

		return null;
	}

	/**
	 * Unsigned big-endian 16-bit value at idx; e.g. 01 FF reads 511.
	 */
	final static int readU16At(final byte[] ar, int idx) {
		int result;

		if (ar[idx++] >= 0)
			result = ar[idx - 1];
		else
			result = 256 + ar[idx - 1];

		result = (result << 8);

		if (ar[idx] >= 0)
			result += ar[idx];
		else
			result += 256 + ar[idx];

		return result;
	}

	/**
	 * Unsigned big-endian value of len bytes; each signed byte is corrected by +256 when negative.
	 * Example: 00 00 01 00 reads 256.
	 */
	static int readBigEndian(byte[] ar, int start, int len) {
		int result = 0;
		int i = 0;
		while (i <= len - 1) {
			result = (result << 8);
			result += ar[i + start];
			if (ar[i + start] < 0)
				result += 256;
			++i;
		}
		return result;
	}

	/**
	 * Four bytes read little-endian, e.g. 10 00 00 00 reads 16, with the same sign correction as
	 * readBigEndian.
	 */
	static int readLittleEndian32(byte[] ar, int start) {
		int result = 0;
		int i = 3;

		while (i >= 0) {
			result = result << 8;
			result += ar[i + start];
			if (ar[i + start] < 0)
				result += 256;
			--i;
		}

		return result;
	}

	/**
	 * Reads sound.bin: a little-endian count plus one and a table of end offsets, sound i spanning
	 * from the previous end (0 for the first) to entry i + 1. Sounds 4, 8 and 9 are WAV data and
	 * the rest tone sequences. Errors are swallowed, leaving later sounds null.
	 */
	static void loadSounds() {
		try {
			String path = "/sound.bin";
			DataInputStream stream = new DataInputStream(path.getClass()
					.getResourceAsStream(path));
			byte[] temp = new byte[4];

			if (MainCanvas.platformId == 3) {
				readBytes(stream, temp, 0, 4);
			} else {
				stream.readFully(temp);
			}

			MainCanvas.soundCount = readLittleEndian32(temp, 0) - 1;
			byte[] offsets = new byte[4 * MainCanvas.soundCount + 4];

			if (MainCanvas.platformId == 3) {
				readBytes(stream, offsets, 0, 4 * MainCanvas.soundCount + 4);
			} else {
				stream.readFully(offsets, 0, 4 * MainCanvas.soundCount + 4);
			}

			int last = 0;
			MainCanvas.sounds = new Sound[MainCanvas.soundCount];

			for (int i = 0; i < MainCanvas.soundCount; i++) {
				int end = readLittleEndian32(offsets, 4 * i + 4);
				int length = end - last;

				byte[] dat = new byte[length];

				if (MainCanvas.platformId == 3) {
					readBytes(stream, dat, 0, length);
				} else {
					stream.readFully(dat, 0, length);
				}

				if (i != 4 && i != 8 && i != 9) {
					MainCanvas.sounds[i] = new Sound(dat, Sound.FORMAT_TONE);
				} else {
					MainCanvas.sounds[i] = new Sound(dat, Sound.FORMAT_WAV);
				}

				// Platform 3 sets gain 96 on each sound, then 50 on sound 0.
				if (MainCanvas.platformId == 3) {
					MainCanvas.sounds[i].setGain(96);
				}
				last = end;
			}

			if (MainCanvas.platformId == 3) {
				MainCanvas.sounds[0].setGain(50);
			}

			stream.close();
			return;
		} catch (Exception exception) {
		}
	}

	/**
	 * Plays once when sfxOn is set.
	 */
	static void playSoundIfOn(int id) {
		if (sfxOn)
			playSound(id, 1);
	}

	/**
	 * Stops the current sound first, so only one plays at a time. Ids at or above soundCount, or
	 * slots left null by a failed load, are ignored.
	 */
	static void playSound(int id, int repeat) {
		if (id >= soundCount)
			return;

		stopSound();
		if (MainCanvas.sounds != null && MainCanvas.sounds[id] != null) {
			try {
				MainCanvas.currentSound = MainCanvas.sounds[id];
				MainCanvas.currentSound.play(repeat);
			} catch (Exception exception) {
			}
			return;
		}
	}

	/**
	 * Stops only a sound that reports it is playing; errors are ignored.
	 */
	static void stopSound() {
		try {
			if ((MainCanvas.currentSound != null) && (MainCanvas.currentSound.getState() == Sound.SOUND_PLAYING))
				MainCanvas.currentSound.stop();
		} catch (Exception exception) {
		}
	}

	/**
	 * Loads palettes first, because building image slots on platform 3 reads them. o.bin holds a
	 * 16-bit section count, a table of big-endian 32-bit cumulative end offsets measured from
	 * after the table, then the sections: names, maps, level records and animations. A size
	 * mismatch throws, and the catch skips everything after it, sounds included.
	 */
	void loadLevelData() {
		loadPalettes();
		try {
			int total = 0;
			String f = "/o.bin";
			DataInputStream dis = new DataInputStream(f.getClass()
					.getResourceAsStream(f));
			int length;
			if (MainCanvas.platformId == 3) {
				length = readU16(dis);
			} else {
				length = dis.readUnsignedShort();
			}
			byte[] temp = new byte[4 * length];
			if (MainCanvas.platformId == 3) {
				readBytes(dis, temp, 0, 4 * length);
			} else {
				dis.readFully(temp, 0, 4 * length);
			}
			int pos = 0;
			total += 2 + 4 * length;
			// On a later load the names already exist, so their section is skipped by its size.
			if (MainCanvas.imageNames == null) {
				pos += readStringTable(dis);
			} else {
				pos += dis.skipBytes(readBigEndian(temp, 0, 4));
			}
			// After each section, the bytes read so far must equal that section's end offset; e.g.
			// names of 120 bytes and maps of 900 must end at 1020.
			if (total + pos != readBigEndian(temp, 0, 4) + total) {
				throw new Exception("error string size");
			}
			System.gc();
			pos += readMapSection(dis);
			if (total + pos != readBigEndian(temp, 4, 4) + total) {
				throw new Exception("error playfield size");
			}
			System.gc();
			loadProgress += 10;
			repaint();
			serviceRepaints();
			pos += readLevelSection(dis);
			if (total + pos != readBigEndian(temp, 8, 4) + total) {
				throw new Exception("error scene size");
			}
			System.gc();
			loadProgress += 10;
			repaint();
			serviceRepaints();
			if (total + pos + readAnimTable(dis) != readBigEndian(temp, 12, 4) + total) {
				throw new Exception("error animation size");
			}
			dis.close();
			System.gc();
			loadProgress += 10;
			repaint();
			serviceRepaints();
			loadSounds();
			System.gc();
			loadProgress += 10;
			repaint();
			serviceRepaints();
		} catch (Exception exception) {
		}
	}

	/**
	 * Reads the six level maps: a 16-bit count, count big-endian end offsets, then the blocks.
	 * Each block's image id is replaced by the slot prepareImageSlot returns. Map 5 is then
	 * rebuilt from map 4, and bytes up to the last offset are skipped. Returns the bytes consumed,
	 * or 0 on error.
	 */
	static int readMapSection(DataInputStream stream) {
		try {
			byte[] dat;
			int nd;
			if (MainCanvas.platformId == 3) {
				nd = readU16(stream);
			} else {
				nd = stream.readUnsignedShort();
			}

			dat = new byte[4 * nd];

			if (MainCanvas.platformId == 3) {
				readBytes(stream, dat, 0, 4 * nd);
			} else {
				stream.readFully(dat, 0, 4 * nd);
			}
			int last = 0;
			int total = 2;
			total += 4 * nd;
			total += stream.skipBytes(last);

			for (int i = 0; i <= 5; i++) {
				// Offsets are cumulative, so a block's length is its end minus the previous end.
				int length = readBigEndian(dat, 4 * i, 4) - last;
				mapData[i] = new byte[length];

				if (MainCanvas.platformId == 3) {
					total += readBytes(stream, mapData[i], 0, mapData[i].length);
				} else {
					stream.readFully(mapData[i]);
					total += mapData[i].length;
				}

				// replace the image id with the loaded image slot
				int slot = prepareImageSlot(readU16At(mapData[i], 0));
				// The slot index is stored in place of the resource id, so setupLevel can index
				// images with it directly.
				mapData[i][0] = (byte) (slot >> 8);
				mapData[i][1] = (byte) (slot & 255);
				last += length;
			}

			// level 6 reuses the map of level 5 with every row doubled in width
			byte[] expanded = new byte[2 * (mapData[4].length - 10) + 10];
			// The header is copied as is, then each row of w 2-byte cells is written twice side by
			// side. Example: w 3 turns each 6-byte row into 12 bytes and sets the width field to
			// 6.
			System.arraycopy(mapData[4], 0, expanded, 0, 10);
			int h = readU16At(expanded, 4);
			int w = readU16At(expanded, 2);
			int srcPos = 10;
			int destPos = 10;

			for (int y = 0; y < h; y++) {
				System.arraycopy(mapData[4], srcPos, expanded, destPos, w * 2);

				int row = destPos + 2 * w;
				System.arraycopy(mapData[4], srcPos, expanded, row, w * 2);
				srcPos += 2 * w;
				destPos = row + 2 * w;
			}

			expanded[2] = (byte) ((2 * w >> 8) & 0xff);
			expanded[3] = (byte) (2 * w & 0xff);
			mapData[5] = expanded;
			System.gc();

			// Skips whatever follows the six maps, up to the last offset.
			total += stream.skipBytes(readBigEndian(dat, 4 * (nd - 1), 4) - last);
			return total;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Reads the six levels' sprite record blocks through readLevelBlock, sized from a table of
	 * cumulative big-endian end offsets, then skips to the last offset. Returns the bytes
	 * consumed, or 0 on error.
	 */
	static int readLevelSection(DataInputStream stream) {
		try {
			int nd;
			if (MainCanvas.platformId == 3) {
				nd = readU16(stream);
			} else {
				nd = stream.readUnsignedShort();
			}
			byte[] dat = new byte[4 * nd];
			if (MainCanvas.platformId == 3) {
				readBytes(stream, dat, 0, 4 * nd);
			} else {
				stream.readFully(dat, 0, 4 * nd);
			}

			int skip = 0;
			int total = 2;

			total += 4 * nd;
			total += stream.skipBytes(skip);
			for (int i = 0; i <= 5; i++) {
				int len = readBigEndian(dat, 4 * i, 4) - skip;
				total += readLevelBlock(stream, len, i);
				skip += len;
			}

			total += stream.skipBytes(readBigEndian(dat, 4 * (nd - 1), 4) - skip);
			return total;
		} catch (Exception exception) {
			return 0;
		}
	}

	/**
	 * Sets up the map for currentLevel. Only even levels read mapData; odd levels keep the map,
	 * images and sizes of the even level before them. Level 5 doubles mapWidth, and tileAt wraps
	 * columns, so the extra width repeats the tiles. Ends by filling the tile cache at the origin
	 * and restoring the level's records from the backup.
	 */
	public static void setupLevel() {
		cameraX = 0;
		cameraY = 0;
		if (MainCanvas.currentLevel % 2 == 0) {
			final byte[] dat = mapData[MainCanvas.currentLevel];
			imageId = readU16At(dat, 0);
			cols = readU16At(dat, 2);
			rows = readU16At(dat, 4);
			cellWidth = readU16At(dat, 6);
			cellHeight = readU16At(dat, 8);
			mapWidth = cols * cellWidth;
			mapHeight = rows * cellHeight;
			cells = null;
			System.gc();
			MainCanvas.cells = new short[(dat.length - 10) / 2];

			for (int i = 0; i < MainCanvas.cells.length; i++) {
				MainCanvas.cells[i] = (short) readU16At(dat, i * 2 + 10);
			}

			levelImages = images[imageId];
			// Example: a 128-pixel sheet with 16-pixel cells holds 8 tiles per row.
			tilesPerRow = levelImages[0].getWidth() / cellWidth;
			maxCameraX = mapWidth - 176;
			// mapBuffer and the tile cache are created once, on the first even level, sized from
			// its cell size and the 176x184 view.
			if (!bufferFilled) {
				mapBuffer = Image.createImage(cellWidth, cellHeight);
				mapBufferGraphics = mapBuffer.getGraphics();
				bufferFilled = true;
				initCache(176, 184);
			}
		}

		if (MainCanvas.currentLevel == 5) {
			MainCanvas.mapWidth *= 2;
			MainCanvas.maxCameraX = MainCanvas.mapWidth - 176;
		}
		// Fills the cache for the view at (0, 0), where resetCamera in startLevel also puts the
		// camera.
		refreshCache(0, 0);
		backupLevel(false, currentLevel);
	}

	/**
	 * Spawns record uid into a free pool slot, linking uid and slot both ways and loading the
	 * Actor's state from the record. Returns null when the pool is full, leaving spriteIndex at -1
	 * so a later frame tries again.
	 */
	public static Actor spawnPoolSprite(int uid) {
		int freeIdx = findFreeSprite();
		if (freeIdx >= 0) {
			Actor sprite = MainCanvas.spritePool[freeIdx];
			sprite.uid = uid;
			spriteIndex[uid] = freeIdx;
			sprite.readState(MainCanvas.levelData[MainCanvas.currentLevel], recordOffsets[MainCanvas.currentLevel][uid]);
			sprite.think();
			return sprite;
		}
		return null;
	}

	/**
	 * Resets every pool Actor and sizes spriteIndex to the level's record count, all -1.
	 */
	static void resetSpritePool(int levelIndex) {
		int i;
		for (i = 0; i < 35; i++) {
			spritePool[i].resetFields();
		}

		spriteCount = readU16At(MainCanvas.levelData[levelIndex], 0);
		MainCanvas.spriteIndex = null;
		System.gc();
		MainCanvas.spriteIndex = new int[MainCanvas.spriteCount];
		for (i = 0; i < MainCanvas.spriteCount; i++) {
			MainCanvas.spriteIndex[i] = -1;
		}

	}

	/**
	 * Reads one level's records: allocates the live and backup arrays, saves the backup, and notes
	 * where each record starts. Each record is a 16-bit length then that many bytes. Example:
	 * count 2 with lengths 10 and 6 gives offsets 2 and 14 and returns 22.
	 */
	public static int readLevelBlock(DataInputStream stream, int dataLen, int levelIndex) throws Exception {
		MainCanvas.levelData[levelIndex] = new byte[dataLen];
		MainCanvas.levelBackup[levelIndex] = new byte[dataLen];

		if (MainCanvas.platformId == 3) {
			readBytes(stream, MainCanvas.levelData[levelIndex], 0, dataLen);
		} else {
			stream.readFully(MainCanvas.levelData[levelIndex], 0, dataLen);
		}

		spriteCount = readU16At(MainCanvas.levelData[levelIndex], 0);
		recordOffsets[levelIndex] = new int[MainCanvas.spriteCount];
		backupLevel(true, levelIndex);
		int pos = 2;
		for (int i = 0; i < MainCanvas.spriteCount; i++) {
			MainCanvas.recordOffsets[levelIndex][i] = pos;
			pos += 2 + readU16At(MainCanvas.levelData[levelIndex], pos);
		}

		resetSpritePool(levelIndex);
		return pos;
	}

	/**
	 * true copies the live records into the backup; false restores them from it, undoing state
	 * written back by refreshSprite.
	 */
	static void backupLevel(boolean backup, int levelIndex) {
		if (backup)
			System.arraycopy(MainCanvas.levelData[levelIndex], 0,
					MainCanvas.levelBackup[levelIndex], 0,
					MainCanvas.levelData[levelIndex].length);
		else {
			System.arraycopy(MainCanvas.levelBackup[levelIndex], 0,
					MainCanvas.levelData[levelIndex], 0,
					MainCanvas.levelData[levelIndex].length);
		}
	}

	/**
	 * Unspawns a pool Actor from its record: clears the link and writes the Actor's state back
	 * into the record, so the next spawn starts from it.
	 */
	public static void refreshSprite(Actor sprite) {
		int uid = sprite.uid;
		spriteIndex[uid] = -1;
		sprite.writeState(levelData[currentLevel], recordOffsets[currentLevel][sprite.uid]);
	}

	/**
	 * Spawns records whose rectangle meets the view, updates each live pool Actor, copies the pool
	 * into activeSprites for sorting, and moves the camera.
	 */
	public static void updateVisibleSprites() {
		int i;
		for (i = 0; i < spriteCount; i++) {
			if (spriteIndex[i] == -1 && overlapsRect(cameraX, cameraY, levelData[currentLevel], recordOffsets[currentLevel][i])) {
				spawnPoolSprite(i);
			}
		}

		for (i = 0; i < 35; i++) {
			Actor sprite = MainCanvas.spritePool[i];
			if (!sprite.removed) {
				sprite.update();
			}
			// Copied after the updates, so activeSprites starts in pool order before updateSprites
			// sorts it.
			activeSprites[i] = spritePool[i];
		}
		// The camera is frozen while paused, after a clear starts, and once lives drop below 0.
		if (!paused && MainCanvas.clearCountdown < 0 && lives >= 0)
			scrollCamera();
	}

	/**
	 * Flag bit 0x2 of the record's byte at offset 4.
	 */
	static boolean isSpriteSolid(int uid) {
		return (levelData[MainCanvas.currentLevel][MainCanvas.recordOffsets[MainCanvas.currentLevel][uid] + 4] & 2) != 0;
	}

	/**
	 * Two read() calls through readBuffer. At end of stream read() returns -1, which becomes byte
	 * 0xFF, so the result is 65535; -1 comes back only when read throws.
	 */
	static int readU16(InputStream stream) {
		int ret;

		try {
			for (int i = 0; i < 2; i++)
				MainCanvas.readBuffer[i] = (byte) stream.read();

			ret = readU16At(MainCanvas.readBuffer, 0);
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	static int readU8(InputStream is) {
		int ret;
		try {
			ret = is.read();
		} catch (Exception e) {
			ret = -1;
		}
		return ret;
	}

	/**
	 * Reads len bytes one read() call at a time, the platform 3 path. It returns len even if the
	 * stream ended, the missing bytes then being 0xFF; -1 only when read throws.
	 */
	static int readBytes(InputStream stream, byte[] dat, int ofs, int len) {
		try {
			for (int i = 0; i < len; i++)
				dat[ofs + i] = (byte) stream.read();
		} catch (Exception e) {
			return -1;
		}
		return len;
	}

	/**
	 * Discards len bytes one at a time and returns -1 whatever was skipped; callers on platform 3
	 * do not use the result.
	 */
	static int skipBytes(InputStream stream, int len) {
		int i = 0;
		try {
			for (i = 0; i < len; i++)
				stream.read();
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * A 16-bit length, then that many bytes, each turned into one char, so the string length
	 * equals the byte count that readStringTable adds up.
	 */
	static String readString(InputStream stream) {
		String str = "";
		int nd;
		try {
			nd = readU16(stream);
			int i = 0;
			while (i < nd) {
				byte ch = (byte) stream.read();
				str += (char) ch;
				i++;
			}
		} catch (Exception e) {
			return null;
		}
		return str;
	}

	/**
	 * Puts the camera at the origin, allows it the whole map width, and resets the left limit that
	 * scrollCamera raises.
	 */
	static void resetCamera() {
		maxCameraX = mapWidth - 176;
		minCameraX = 0;
		cameraX = 0;
		cameraY = 0;
	}

	/**
	 * Draws one map cell at (x, y): the low 9 bits pick the tile, 0x4000 flips it horizontally and
	 * 0x8000 vertically. The tile is copied into mapBuffer, then mapBuffer is drawn, through
	 * DirectGraphics when flipped.
	 */
	protected static void drawTile(Graphics graphics, int cell, int x, int y) {
		int tile = cell & 0x1ff;
		int transform = 0;
		if ((cell & 0x4000) != 0) {
			transform |= DirectGraphics.FLIP_HORIZONTAL;
		}
		if ((cell & 0x8000) != 0) {
			transform |= DirectGraphics.FLIP_VERTICAL;
		}
		// Example: tile 19 with 8 tiles per row and 16-pixel cells comes from (48, 32).
		int srcX = tile % tilesPerRow * cellWidth;
		int srcY = tile / tilesPerRow * cellHeight;
		graphics.setClip(x, y, cellWidth, cellHeight);
		graphics.clipRect(x, y, cellWidth, cellHeight);
		if (platformId == 3) {
			mapBufferGraphics.drawImage(levelImages[0], -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
			if (transform == 0) {
				graphics.drawImage(mapBuffer, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				DirectUtils.getDirectGraphics(graphics).drawImage(mapBuffer, x, y, Graphics.TOP | Graphics.LEFT, transform);
			}
		} else {
			mapBufferGraphics.drawImage(levelImages[0], -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
			if (transform == 0) {
				graphics.drawImage(mapBuffer, x, y, Graphics.TOP | Graphics.LEFT);
			} else {
				DirectUtils.getDirectGraphics(graphics).drawImage(mapBuffer, x, y, Graphics.TOP | Graphics.LEFT, transform);
			}
		}
	}

	/**
	 * Wraps both coordinates into the map, e.g. column 25 of a 20-column map reads column 5.
	 * Returns -1 when the array access throws.
	 */
	public static int tileAt(int col, int row) {
		int x = col % cols;
		int y = row % rows;
		try {
			return cells[y * cols + x];
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Sizes the tile ring 4 columns and 1 row larger than the view; e.g. 16-pixel cells and a
	 * 176x184 view give 15 x 12 cells, a 240x192 image. The image is made only once.
	 */
	public static void initCache(int width, int height) {
		cacheCols = width / cellWidth + 4;
		cacheRows = height / cellHeight + 1;
		cacheW = width;
		cacheH = height;
		if (cacheBuffer == null) {
			cacheBuffer = Image.createImage(cacheCols * cellWidth, cacheRows * cellHeight);
			cacheBufferGraphics = cacheBuffer.getGraphics();
		}
	}

	/**
	 * Records the tile range for a view at (x, y) and paints all of it into the cache.
	 */
	public static void refreshCache(int x, int y) {
		int left = x / cellWidth;
		int top = y / cellHeight;
		int right = (x + cacheW) / cellWidth;
		int bottom = (y + cacheH) / cellHeight;
		cacheLeft = left;
		cacheTop = top;
		cacheRight = right;
		cacheBottom = bottom;
		fillCache(left, top, right, bottom);
	}

	// draws the visible part of the map from the wrapping tile cache
	protected static void drawMapView(Graphics graphics) {
		// First repaints the tile strips that came into view since the last call, then copies the
		// view out of the ring; where it crosses the ring's edge the copy splits into two or four
		// parts.
		int viewX = cameraX;
		int viewY = cameraY;
		int viewW = cacheW;
		int viewH = cacheH;
		Image buffer = cacheBuffer;
		Graphics bufferGraphics = cacheBufferGraphics;
		int left = viewX / cellWidth;
		int top = viewY / cellHeight;
		int right = (viewX + viewW) / cellWidth;
		int bottom = (viewY + viewH) / cellHeight;
		// Moving right paints the new columns past cacheRight, moving left those before cacheLeft.
		if (left != cacheLeft || right != cacheRight) {
			if (right > cacheRight) {
				fillCache(cacheRight + 1, top, right, bottom);
			} else if (left < cacheLeft) {
				fillCache(left, top, cacheLeft - 1, bottom);
			}
			cacheLeft = left;
			cacheRight = right;
		}
		// Vertical moves paint the new rows the same way; cacheBottom is only refreshed here.
		if (top != cacheTop) {
			if (top > cacheTop) {
				fillCache(left, cacheBottom + 1, right, bottom);
			} else if (top < cacheTop) {
				fillCache(left, top, right, cacheTop - 1);
			}
			cacheTop = top;
			cacheBottom = bottom;
		}
		// Example with a 240-pixel ring: cameraX 200 gives srcX 200 and endX 136, so the view
		// wraps; 40 pixels come from 200 to 239 and the other 136 from 0 to 135.
		int srcX = viewX % (cacheCols * cellWidth);
		int srcY = viewY % (cacheRows * cellHeight);
		int endX = (viewX + viewW) % (cacheCols * cellWidth);
		int endY = (viewY + viewH) % (cacheRows * cellHeight);
		boolean noWrapX = srcX < endX;
		boolean noWrapY = srcY < endY;
		if (noWrapX && noWrapY) {
			blitRegion(buffer, graphics, srcX, srcY, viewW, viewH, 0, 0);
		} else if (noWrapY) {
			int firstW = cacheCols * cellWidth - srcX;
			blitRegion(buffer, graphics, srcX, srcY, firstW, viewH, 0, 0);
			blitRegion(buffer, graphics, 0, srcY, endX, viewH, firstW, 0);
		} else if (noWrapX) {
			int firstH = cacheRows * cellHeight - srcY;
			blitRegion(buffer, graphics, srcX, srcY, viewW, firstH, 0, 0);
			blitRegion(buffer, graphics, srcX, 0, viewW, endY, 0, firstH);
		} else {
			int firstW = cacheCols * cellWidth - srcX;
			int firstH = cacheRows * cellHeight - srcY;
			blitRegion(buffer, graphics, srcX, srcY, firstW, firstH, 0, 0);
			blitRegion(buffer, graphics, 0, srcY, endX, firstH, firstW, 0);
			blitRegion(buffer, graphics, srcX, 0, firstW, endY, 0, firstH);
			blitRegion(buffer, graphics, 0, 0, endX, endY, firstW, firstH);
		}
	}

	/**
	 * Paints the tiles in the inclusive range into their ring slots, e.g. column 17 of a 15-column
	 * ring goes to slot 2.
	 */
	protected static void fillCache(int left, int top, int right, int bottom) {
		for (int row = top; row <= bottom; row++) {
			for (int col = left; col <= right; col++) {
				int cell = tileAt(col, row);
				int cacheX = col % cacheCols;
				int cacheY = row % cacheRows;
				drawTile(cacheBufferGraphics, cell, cacheX * cellWidth, cacheY * cellHeight);
			}
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole image shifted so (srcX, srcY) lands
	 * at (destX, destY).
	 */
	protected static void blitRegion(Image image, Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
		graphics.setClip(destX, destY, width, height);
		graphics.clipRect(destX, destY, width, height);
		graphics.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Moves the camera once per gameplay frame. In scrollMode it runs right on its own; otherwise
	 * it eases toward cameraTarget, at most 7 pixels per frame sideways, and stays inside the map
	 * and above the left limit.
	 */
	static void scrollCamera() {
		if (MainCanvas.scrollMode) {
			// Speed grows by one pixel every 10 frames: 3 for frames 0 to 9, 4 for 10 to 19, so 70
			// pixels after 20 frames.
			MainCanvas.cameraX += 3 + MainCanvas.scrollTicks / 10;
			MainCanvas.scrollTicks++;
			// Past x 2722 the automatic scroll stops, transformSteps is set to -1 and the hero is
			// reset.
			if (MainCanvas.cameraX > 2722) {
				Actor.transformSteps = -1;
				Actor.hero.reset();
				MainCanvas.scrollMode = false;
			}
		} else {
			int cameraDstX = MainCanvas.cameraX + 7;
			int cameraDstX2 = MainCanvas.cameraX - 7;
			int heroPosX;
			int heroPosY;
			if (MainCanvas.cameraTarget == null) {
				heroPosX = 0;
				heroPosY = 0;
			} else {
				// Positions are fixed point with 8 fractional bits. flags[0] places the target 117
				// pixels from the left edge instead of 58, and vertically it sits 138 pixels below
				// the top. Example: posX 250 << 8 aims at 133 or 192.
				if (MainCanvas.cameraTarget.flags[0]) {
					heroPosX = (MainCanvas.cameraTarget.posX >> 8) - 117;
				} else {
					heroPosX = (MainCanvas.cameraTarget.posX >> 8) - 58;
				}
				heroPosY = (MainCanvas.cameraTarget.baseY >> 8) - 138;
			}

			// Example: cameraX 100 and an aim of 192 moves the camera to 107 this frame.
			if (heroPosX > cameraDstX) {
				heroPosX = cameraDstX;
			} else if (heroPosX < cameraDstX2) {
				heroPosX = cameraDstX2;
			}
			// the camera never scrolls back more than 58 pixels
			int leftLimit = MainCanvas.cameraX - 58;
			if (MainCanvas.minCameraX < leftLimit) {
				MainCanvas.minCameraX = leftLimit;
			}

			if (heroPosX < MainCanvas.minCameraX) {
				heroPosX = MainCanvas.minCameraX;
			} else if (heroPosX > MainCanvas.maxCameraX) {
				heroPosX = MainCanvas.maxCameraX;
			}

			// The vertical limit keeps the 184-pixel view inside the map.
			if (heroPosY < 0) {
				heroPosY = 0;
			} else if (heroPosY > MainCanvas.mapHeight - 184) {
				heroPosY = MainCanvas.mapHeight - 184;
			}
			MainCanvas.cameraX = heroPosX;
			MainCanvas.cameraY = heroPosY;
		}
	}

	/**
	 * The camera is converted to the same 8-bit fixed point as Actor positions before the test.
	 */
	static boolean isOnscreen(Actor a) {
		return a.overlapsCamera(MainCanvas.cameraX << 8, MainCanvas.cameraY << 8, MainCanvas.viewRect, 0);
	}

	/**
	 * When the canvas is hidden during unpaused play, bit 0x800 is set in keyBits as if code -7
	 * were pressed, so the next paint sees it as a new press; any playing sound is stopped.
	 */
	protected void hideNotify() {
		if (MainCanvas.screenState == 2 && !paused) {
			keyBits |= 0x800;
		}
		stopSound();
	}

	protected void showNotify() {
	}
}
