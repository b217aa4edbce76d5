/*
 * Runs the game's screens, asset loading, race simulation and HUD on a canvas whose height is
 * fixed at 176 pixels. render is the per-frame entry point. On screen 3 it draws the sky and
 * hills, advances the track renderer, moves and sorts every sprite in updateRacers, draws them
 * back to front in drawRacers, applies steering and speed in updateSpeed and paints the HUD in
 * paintRace; every other screen goes through paintScreen, which runs the staged loaders or the
 * table-driven menus. Almost all state is static and shared between these methods: in the 30-slot
 * racer arrays, slot 0 is the player, 1 to 7 are AI riders and 8 to 29 are scenery, and menu state
 * lives in layoutIndex, selectedItem and the item arrays. Menu entries lead to gotoScreen codes,
 * where a non-negative code opens a screen and a negative one runs an action. Resources come from
 * packed files whose length-prefixed chunks are read through shared buffers, so loaders must run
 * in their step order.
 */
package com.melnobex.motogp;

import com.sd.utils.ResourceLoader;
import com.sd.utils.sounds.SoundClip;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.melnobex.motogp.coral.GameScreen;
import com.melnobex.motogp.intf.UiLayoutData;

/**
 * Also implements UiLayoutData, whose layoutTable rows drive every menu: column 0 is the screen
 * number, 1 the title string, 2 to 5 the soft-key labels and their targets, 6 the extra panel, 7
 * the item count, 8 the list style, and from 9 on come pairs of item text index and item target.
 */
public final class RaceCanvas extends GameScreen implements UiLayoutData {

	private static byte layoutIndex; // row of the current screen in the layout table
	private static byte itemCount; // menu item count
	private static byte selectedItem; // selected menu item index
	private static int marginX; // menu x margin (pixels)
	private static int marginY; // menu y margin (pixels)
	/**
	 * Sized count + 1 by initMenu; the selected entry pulses in updateItemColors, and entries in
	 * state 2 fade back toward the colour held in the extra last slot.
	 */
	private static int[] itemColors; // per-item color values; last entry is the default color
	/**
	 * Used as indexes into TrackRenderer.sineTable; they start at 20 and rise by 5 per frame once
	 * the item's delay has run out, and drawItemList shifts each item left by 256 minus the sine
	 * at its angle.
	 */
	private static int[] itemAngles; // per-item slide-in angle values
	private static byte[] itemStates; // per-item state: 0 idle, 1 selected, 2 fading back
	/**
	 * initMenuItems staggers these as 2, 6, 10 and so on, so each item starts sliding in four
	 * frames after the one above it.
	 */
	private static byte[] itemDelays; // per-item delay before sliding in
	private static int titleColor;
	private static int softKeyColor;
	/**
	 * One-level snapshot written by saveState and read by restoreState; a second saveState
	 * overwrites it, so "back" only ever returns one step.
	 */
	private static byte savedLayoutIndex;
	private static byte savedSelectedItem;
	private static int savedScreen;
	/**
	 * Set by pauseGame for the current session; gotoScreen action -28 opens pauseResumeScreen, and
	 * -29 opens pauseExitScreen or, for the value -30, ends the timed session.
	 */
	private static int pauseResumeScreen;
	private static int pauseExitScreen;
	/**
	 * Set by handleMenuInput on up and down and consumed once each by the scrolling text page in
	 * drawItemList, so one press moves the text by one line.
	 */
	private static boolean scrollUpPressed;
	private static boolean scrollDownPressed;
	private static int textScroll; // first shown line of a scrolling text page
	private static int creditsScroll; // credits list scroll offset
	/**
	 * Maps a bike menu row to a rider index; it feeds bikeChoice and picks the profile text at
	 * strings[143 + 3 * index].
	 */
	static final int[] bikeRiders = { 0, 1, 5, 6 };
	private static String tmpText;
	/**
	 * Read and written both by update and by the render path, and declared volatile; the -1 check
	 * lets update and pauseGame open a pause screen only once until a menu screen clears it again.
	 */
	private volatile int pausedScreen = -1; // screen to return to after pause; -1 means unset
	public static byte quality = 0;
	private static int pulsePhase; // selected item color pulse phase
	/**
	 * Chunk offsets into resourceBuffer, five per rider set: player frames use index k + riderSet
	 * * 5, and rival frames go through imageIndexMap first.
	 */
	static final int[] imageOffsets = { 4, 382, 765, 1209, 1641, 2076, 2501, 2943, 3410, 3840, 4315, 4708,
			5163, 5627, 6078 };
	/**
	 * Two gameData offsets per scenery set, read at j + set * 2; set 0 serves tracks 0 to 8 and
	 * set track - 8 the later ones, so track 11 reads entries 6 and 7.
	 */
	static final int[] trackImageOffsets
			= { 0x32b, 0x32b, 0x2a0, 0x2a0, 0x187, 0x187, 0x32b, 0x187, 4, 4, 0x2a0, 0x2a0, 0xa3, 0xa3 };
	/**
	 * Header chunk offsets in dataBuffer, one row per scenery set: columns 0 to 5 go with the six
	 * scene images and columns 6 to 9 with the four highlight images in handleLoadStep.
	 */
	static final int[][] sceneHeaderOffsets
			= {
					{2395, 2395, 2395, 2395, 2395, 2395, 2731, 2731, 2843, 2843},
					{2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507},
					{2507, 2507, 2507, 2507, 2507, 2507, 2731, 2731, 2843, 2843},
					{2395, 2395, 2395, 2395, 2395, 2395, 2395, 2395, 2395, 2395},
					{2619, 2619, 2619, 2619, 2619, 2619, 2619, 2619, 2619, 2619},
					{2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507},
					{2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507}
			};
	// index remap for sprite frames
	static final int[] imageIndexMap = { 0, 0, 1, 1, 3, 3 };
	// sky gradient endpoints (r, g, b, r, g, b) per weather and track
	static final int[] skyColors
			= {
					109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243,
					109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243,
					109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243,
					109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243,
					109, 187, 252, 221, 237, 243, 48, 105, 176, 159, 228, 229,
					190, 112, 78, 242, 239, 141, 108, 187, 252, 221, 237, 243,
					164, 82, 98, 255, 193, 132, 148, 188, 254, 168, 169, 173,
					148, 188, 254, 168, 169, 173, 132, 146, 152, 183, 209, 229,
					132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229,
					132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229,
					132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229,
					132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229,
					113, 124, 129, 188, 198, 205, 236, 235, 199, 157, 140, 153,
					131, 145, 151, 189, 199, 207, 138, 127, 139, 233, 190, 175,
					123, 125, 145, 151, 117, 99, 123, 125, 145, 151, 117, 99,
					21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
					21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
					21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
					21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
					21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
					21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
					21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85,
					21, 22, 28, 68, 74, 85
			};
	/**
	 * Holds track geometry, scene images and per-track tables; render and the load steps pass this
	 * canvas to its update, render, reset and placeSprites calls.
	 */
	private final TrackRenderer renderer = new TrackRenderer();
	public static int raceType;
	/**
	 * Scratch buffer shared by readChunk, readIntTable, buildImage and the string loader; each
	 * call overwrites what the last one left, so a result must be used before the next load step
	 * runs.
	 */
	public static final byte[] ioBuffer = new byte[0x1400];
	/**
	 * Four-byte scratch for the magic and length fields of a chunk; after a readChunk it still
	 * holds that chunk's little-endian length, which loadStep step 20 copies into colorBuffer.
	 */
	private static final byte[] tmpBytes = new byte[4];
	/**
	 * Packed header chunks; buildImage takes them as its header argument for most images.
	 */
	private static byte[] dataBuffer;
	/**
	 * Palette-style header for the player bike frames: bytes 0 to 3 hold a little-endian length
	 * and the chunk data starts at 4, the layout copyBlock expects.
	 */
	private static byte[] colorBuffer = new byte[0x400];
	private static byte[] resourceBuffer;
	private static Image numberImage;
	private static Image backgroundImage;
	public static byte[] endingData;
	public static byte[] gameData;
	/**
	 * Length of the last chunk read by readChunk or copyBlock; readIntTable and buildImage read it
	 * right after those calls, so nothing may load in between.
	 */
	public static int dataSize;
	static Image[] bikeImages = new Image[5];
	private static final Image[] rivalImages = new Image[6];
	private static final Image[] trackImages = new Image[2];
	private static Image iconsImage;
	/**
	 * Instance field, unlike the other images; it is drawn in place of the bike while crashTimer
	 * is running.
	 */
	public Image crashImage;
	private static Image speedoImage;
	private static Image splashImage;
	/**
	 * Per-slot arrays of 30: slot 0 is the player, 1 to 7 are AI riders and 8 to 29 are scenery;
	 * racerType -1 marks a free slot.
	 */
	private static final int[] racerPrevX = new int[30];
	/**
	 * Only the player's entry is advanced, by its speed, on each frame the upright bike is drawn.
	 */
	private static final int[] racerDistance = new int[30];
	private static final int[] racerLaps = new int[30];
	/**
	 * Draw-order key per slot, refilled from racerPos every frame in updateRacers, with a bias
	 * added for the player.
	 */
	private static final int[] sortKey = new int[30];
	/**
	 * Sideways offset used by the perspective formulas; for some scenery types (grandstands) it
	 * holds an index into a colour array instead.
	 */
	private static final int[] racerLane = new int[30];
	public static final int[] racerType = new int[30];
	/**
	 * For AI riders, the screen x computed in updateRacers; for the player, the sideways track
	 * position, kept within -610 to 610 by updateSpeed.
	 */
	public static final int[] racerX = new int[30];
	/**
	 * Slot numbers sorted by descending sortKey, so drawRacers walks from the farthest sprite to
	 * the nearest.
	 */
	public static final int[] drawOrder = new int[30];
	public static final int[] racerSpeed = new int[30];
	/**
	 * Distance along the track in units of 1/16, hence the << 4 on grid and layout positions and
	 * the >> 4 when depths are derived.
	 */
	public static final int[] racerPos = new int[30];
	/**
	 * Distance ahead of the player in whole units: (racerPos[slot] - racerPos[0]) >> 4 for
	 * scenery, and fixed at 20 for the player.
	 */
	public static final int[] racerDepth = new int[30];
	public static byte weatherChoice;
	public static byte lapChoice;
	public static byte riderChoice;
	public static byte trackChoice;
	public static byte difficultyChoice;
	/**
	 * Set to 1 when the upgrade screen for the championship is confirmed; action -14 reads it to
	 * offer continuing a saved championship.
	 */
	public static byte championshipInProgress;
	public static byte extremeCareerInProgress;
	/**
	 * Funds in hundreds: screens show extremeFunds * 100 dollars, and track costs are compared in
	 * the same unit.
	 */
	public static byte extremeFunds;
	/**
	 * Identify the assets in memory; -1 forces a full reload, and screen 12 fills them in once
	 * loading finishes so load step 2 can skip unchanged assets.
	 */
	private static int loadedTrack;
	private static int loadedRiderSet;
	private static int loadedWeather;
	/**
	 * Lap times for the results rows, filled by computeGrid; only the first nine entries are
	 * written.
	 */
	public static final int[] gridTimes = new int[15];
	/**
	 * Fixed 12-character buffers padded with spaces; the separate length fields count the typed
	 * characters, and the editor writes at most 8 of them.
	 */
	public static char[] playerName = new char[12];
	public static char[] teamName = new char[12];
	public static char[] extremeName = new char[12];
	public static char[] extremeTeamName = new char[12];
	public static int bikeChoice;
	public static int nationalityChoice;
	/**
	 * Clock value (from now) at which the current lap started; it is set when the countdown ends
	 * and at each start/finish crossing.
	 */
	private static long lapStartTime;
	/**
	 * Best completed lap in ms; 0 means no lap yet, which computeRank and addHighScore both treat
	 * as "no time".
	 */
	private static long bestLapTime;
	/**
	 * End of the 10-minute session, set at race start and again when the countdown ends; paintRace
	 * ends timed sessions when now passes it.
	 */
	private static long timeLimitEnd; // end of the timed session
	/**
	 * Grid or race place, from 1 to 8; setupRace indexes the start tables with racePosition - 1,
	 * so it must stay within that range.
	 */
	private static int racePosition;
	/**
	 * Grid slot kept from qualifying and restored when the player goes back to the pre-race
	 * screens.
	 */
	private static int savedPosition;
	private static int needleAngle; // speedometer needle angle
	public static int upgradePoints;
	public static int upgradePointsLeft;
	public static int seasonRound;
	public static int careerRound;
	public static int playerRank;
	public static int standingPos;
	/**
	 * Race weekend stage within variant 1: 0 and 1 run without AI riders, 1 is the timed session
	 * that ranks the player, and 2 is the race that awards points.
	 */
	public static int raceStage;
	/**
	 * 0, 1 or 3, set by screens 6 to 11 and some gotoScreen actions; 3 is the solo mode that
	 * stores lap times in the best-times table.
	 */
	public static int raceVariant;
	/**
	 * 1 after computeRank has ranked a set lap; it makes action -11 jump from stage 1 to 2 and
	 * removes the early-race position bias in paintRace.
	 */
	private static int qualified;
	/**
	 * Set to 1 on the results screen to switch from race results to championship standings on the
	 * next key press.
	 */
	private static int showStandings;
	/**
	 * The plan edited on the upgrade screen; it is copied to bikeUpgrades when confirmed. In
	 * updateSpeed, index 0 sharpens steering, 1 braking, 2 top speed and 3 acceleration.
	 */
	public static int[] plannedUpgrades = { 0, 0, 0, 0 };
	public static int[] bikeUpgrades = { 0, 0, 0, 0 };
	/**
	 * Championship points per rider, with index 0 the player; updated after each points race in
	 * updateRacers.
	 */
	public static int[] points = { 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Rider indexes sorted by points, highest first, for the standings screen.
	 */
	public static int[] rankOrder = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Start positions for grid slots 1 to 8, before the << 4 scale; AI riders use this table and
	 * the player uses the next.
	 */
	private static final int[] aiStartPos = { 0x78, 0x76, 0x50, 0x4e, 0x4c, 0x28, 0x26, 0x24 };
	private static final int[] playerStartPos = { 0x32, 0x2b, 0x1e, 0x1c, 0x1a, 0xa, 8, 6 };
	/**
	 * Lane per grid slot, repeating three lanes: slots 1, 4 and 7 share 20, slots 2, 5 and 8 share
	 * 240, and slots 3 and 6 share -180.
	 */
	private static final int[] startLanes = { 0x14, 0xf0, -180, 0x14, 0xf0, -180, 0x14, 0xf0 };
	/**
	 * Keys 0 to 35 are the character grid (row = cursor / 10, column = cursor % 10); 40 and 41 are
	 * the two special keys below it, and 36 to 39 are never used.
	 */
	private static int keyCursor = 41; // cursor on the name entry keyboard
	private static int nameLength = 6;
	private static int teamLength = 8;
	private static int extremeNameLength = 6;
	private static int extremeTeamLength = 8;
	/**
	 * Picked with frameCount & 3, so weather 0 comes up twice as often as 1 or 2.
	 */
	private static final int[] weatherChoices = { 0, 0, 1, 2 };
	/**
	 * Step counter for both loaders: screen 0 runs loadStep for 0 to 28, and screen 12 runs
	 * handleLoadStep for 0 to 11; a failure sets it back to 0.
	 */
	private static int loadProgress; // current loading step
	/**
	 * Eases one unit per frame toward leanTarget in drawRacers; collision tests use it as the
	 * player's drawn offset from x 88.
	 */
	private static int leanDisplay; // lean shown on screen, follows the target lean
	private static int leanTarget; // steering lean from input
	/**
	 * Vertical jitter added to the bike while off the road or crashed; updateSpeed resets it to 0
	 * every frame before deciding.
	 */
	private static int shakeOffset;
	private static int shakeAccum;
	/**
	 * Per-rider segment index and progress: progress gains speed each frame, and every 1500 units
	 * step the segment on, wrapping at the renderer's levelLength.
	 */
	public static final int[] racerSegment = new int[8];
	public static final int[] racerSegmentProgress = new int[8];
	/**
	 * The 23 sky band colours built by buildSkyGradient and drawn top to bottom by render.
	 */
	public static final int[] gradientBuffer = new int[23];
	/**
	 * Number of counted frames during which the shown race position stays frozen after the start.
	 */
	private static int positionDelay;
	/**
	 * 0 when riding normally; otherwise frames since the crash began, counted up to 30 in
	 * drawRacers.
	 */
	private static int crashTimer; // off-track crash state (0 = normal)
	private static int crashOffset;
	/**
	 * Time when the race or session ends, or 0 while racing; paintRace acts on it once the
	 * player's speed reaches 0.
	 */
	private static long raceEndTime;
	/**
	 * Clock minus pausedTotal, refreshed at the start of each render, so every race timer skips
	 * time spent paused.
	 */
	private static long now; // current timer
	private static long pausedTotal;
	private static long pauseStart;
	private static long splashEndTime;
	/**
	 * Until this time, the best-lap display blinks after a new best lap.
	 */
	private static long bestLapFlashEnd;
	/**
	 * Number of 2.5 s splash periods still to show.
	 */
	private static int splashCount;
	/**
	 * Per-quarter crop offsets used when drawing a sprite in four clipped quarters.
	 */
	private static final int[] quadOffsetX = new int[4];
	private static final int[] quadOffsetY = new int[4];
	/**
	 * Scratch corners for drawSegments quads; each scenery case overwrites all four before
	 * drawing.
	 */
	private static final int[] polyX = new int[4];
	private static final int[] polyY = new int[4];
	/**
	 * Left, top, width and height of the start/finish board base at its last draw; setupRace sets
	 * [0] to -1 to mark it as not yet drawn.
	 */
	public static final int[] hudRect = new int[4];
	/**
	 * Start-light frames left; setupRace sets 30, and speed cannot change while it is non-zero.
	 */
	private static byte countdown; // start light countdown
	public static byte languageIndex;
	public static byte autoAccel; // 1 = accelerate while moving without holding the key
	/**
	 * Indexed by (leanTarget + 16) >> 1, which is 0 to 16 for leans -16 to 16; lean 0 gives index
	 * 8 and frame 0, and full left lean gives frame 4.
	 */
	private static final int[] riderFrameMap = { 4, 4, 3, 3, 3, 3, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 0, 0, 0 };
	/**
	 * X of each bike frame, read at frame + riderSetIndex * 8, so each rider set owns a block of
	 * eight entries.
	 */
	private static final int[] riderFrameX
			= {
					0x50, 0x54, 0x57, 0x48, 0x3e, 0, 0x50, 0x50, 0x4d, 0x58,
					0x52, 0x44, 0x3a, 0, 0x50, 0x50, 0x4b, 0x51, 0x53, 0x46,
					0x3e, 0, 0x50, 0x50, 0x4f, 0x52, 0x55, 0x47, 0x3c, 0,
					0x50, 0x50, 0x4f, 0x52, 0x55, 0x47, 0x3f, 0, 0x50, 0x50
			};
	/**
	 * Rider image set per track; only tracks 11 and 12 use sets 1 and 2. The set selects bike and
	 * rival image offsets and the frame x block.
	 */
	private static final int[] riderSetIndex = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 0 };
	/**
	 * Three blocks of 15 per-track colours, read at track, track + 15 and track + 30 by the kerb,
	 * board and strip drawing.
	 */
	private static final int[] trackColors
			= {
					-5000960, -8355712, -4144960, -8355712, -4145152, -4144960,
					-4144960, -4145152, -4144960, -8355712, -8355712, -4144960,
					-8355712, -4144960, -16777024, -16772956, -16744448, -16727872,
					-4161536, -16777024, -16727872, -16777024, -16728064, -16728064,
					-8355712, -8355712, -4144960, -10461088, -4144960, -16777088,
					-16763612, -10461088, -10461088, -10461088, -10461088, -10461088,
					-10461088, -10461088, -10461088, -10461088, -10461088, -10461088,
					-10461088, -10461088, -16777120
			};
	/**
	 * Two banner colours per track at track << 1 and (track << 1) + 1: the banner face and its
	 * thin edges.
	 */
	private static final int[] bannerColors
			= {
					-16744256, -1, -16744256, -1, -16744256, -6237984,
					-16744256, -1, -16744256, -1, -16744256, -1,
					-16744256, -522133280, -16744256, -1, -12558256, -4339758,
					-16744256, -1, -16744256, -1, -16744256, -6237984,
					-16744256, -1, -16744256, -1, -16744256, -1
			};
	/**
	 * Eight stripe colours per track at track << 3; post rows read entry 2, or entry 6 for type
	 * 35.
	 */
	private static final int[] stripeColors
			= {
					4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752,
					4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752,
					64, 128, 192, 64, 4210752, 8421504, 12632256, 4210752,
					1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376,
					4194304, 8388608, 12582912, 4194304, 4210688, 8421376, 12632064, 4210688,
					16448, 32896, 49344, 16448, 4210752, 8421504, 12632256, 4210752,
					4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752,
					16384, 32768, 49152, 16384, 4210688, 8421376, 12632064, 4210688,
					16384, 32768, 49152, 16384, 4210752, 8421504, 12632256, 4210752,
					4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752,
					4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752,
					64, 128, 192, 64, 4210752, 8421504, 12632256, 4210752,
					1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376,
					4194304, 8388608, 12582912, 4194304, 4210688, 8421376, 12632064, 4210688,
					16448, 32896, 49344, 16448, 4210752, 8421504, 12632256, 4210752
			};
	/**
	 * Per-track speed cap for both player and AI; the player's accelerate branch clamps to it.
	 */
	private static final int[] maxSpeeds
			= {
					0x1c2, 0x1c2, 0x1c2, 0x1c2, 0x1c2, 450, 0x1c2, 0x1c2, 0x1c2, 400,
					450, 380, 320, 380, 350
			};
	/**
	 * Subtracted from the player's per-frame acceleration on each track.
	 */
	private static final int[] accelPenalty
			= {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
					0, 2, 3, 2, 3
			};
	/**
	 * Lap length per track in racerPos units, used to wrap AI depths when a rider is one or two
	 * laps away from the player.
	 */
	private static final int[] lapLengths
			= {
					403900, 455700, 416500, 384000, 451000, 367000,
					361700, 521500, 463500, 372200, 287000, 355500,
					352000, 324000, 276500
			};
	/**
	 * Left shift applied to the row for banner height: with shift 1, a banner at row 20 stands 20
	 * * 2 + 2 = 42 pixels tall.
	 */
	private static final int[] bannerHeightShift
			= {
					1, 1, 1, 1, 3, 1, 3, 1, 2, 1,
					1, 1, 1, 1, 1
			};
	/**
	 * Extra horizontal crop for rival sprites on a track; only track 11 uses it.
	 */
	private static final int[] riderScaleBias
			= {
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 1, 0, 0, 0
			};
	/**
	 * Maps sprite & 3 to an index into the board colour pairs below, so a board's colours depend
	 * on the slot it occupies.
	 */
	private static final int[] boardColorMap
			= {
					0, 1, 2, 3
			};
	private static final int[] boardOuterColors
			= {
					16777215, 6324384, 16777215, 16777215, 6324384, 16777215
			};
	private static final int[] boardInnerColors = { 0, 10535136, 0, 255, 10535136, 255 };
	/**
	 * Lean change per frame while steering, per track; lean toward the opposite side is undone at
	 * twice this rate.
	 */
	private static final int[] steerRates = { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 6, 2, 4 };
	private int keyboardPage;
	/**
	 * Per-track chunk offsets for the renderer's event and layout tables, read in load step 2.
	 */
	static final int[] eventOffsets = { 2404, 2880, 3396, 3888, 4372, 4912, 5404, 5912, 6388, 6884, 7360,
			7796, 8304, 8740, 9176 };
	static final int[] layoutOffsets = { 2632, 3148, 3640, 4124, 4664, 5156, 5664, 6140, 6632, 7112, 7548,
			8056, 8492, 8928, 9316 };
	/**
	 * Palette chunk offset for each rider choice, loaded into colorBuffer by action -4.
	 */
	static final int[] riderColorOffsets = { 4786, 1598, 4, 1598, 2395, 3989, 801, 3192 };

	/**
	 * Passes the MIDlet to GameScreen; game state is set up later by startNewGame.
	 */
	public RaceCanvas(MotoGP3MIDlet midlet) {
		super(midlet);
		new Random();
	}

	/**
	 * When frameRunning is set it clears soundReady, then pauses the race on screen 3, does
	 * nothing on screens 0, 1 and 24, and on any other screen records it and opens screen 71.
	 * frameRunning is cleared afterwards, so each time the flag is set produces only one action.
	 */
	protected final void update() {
		if (GameScreen.frameRunning) {
			GameScreen.soundReady = false;
			switch (super.currentScreen) {
				case 0:
				case 1:
				case 24:
					break;

				case 3:
					pauseGame();
					break;

				default:
					// Other screens: remember where to return and open the pause screen
					if (pausedScreen == -1) {
						pausedScreen = super.currentScreen;
						setScreen(71);
					}
					break;
			}
			GameScreen.frameRunning = false;
		}
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	public final void startNewGame() {
		// Width follows the canvas but height is fixed at 176, and every layout calculation uses
		// these two fields rather than asking the canvas again.
		screenWidth = getWidth();
		screenHeight = 176;

		initLayout(3);

		// Default starting screen is the language menu (24)
		super.currentScreen = 24;

		// Nine items with white default, title and soft-key colours, margins 2 by 1, and every
		// font height reduced by 2.
		initMenu((byte) 9, 0xffffff, 0xffffff, 0xffffff, 2, 1, -2);

		// Must run before any menu is drawn, because item animation, drawMenuScreen and the
		// speedometer all index the sine table.
		renderer.buildSineTable();

		weatherChoice = 0;
		lapChoice = 1;
		riderChoice = 0;
		trackChoice = 0;
		difficultyChoice = 0;

		// Reset cached asset identifiers (force asset reload when needed)
		loadedTrack = -1;
		loadedRiderSet = -1;
		loadedWeather = -1;

		bikeChoice = 0;
		nationalityChoice = 0;
		seasonRound = 0;
		careerRound = 10;

		leanDisplay = 0;
		leanTarget = 0;
		shakeOffset = 0;
		shakeAccum = 0;
		pulsePhase = 0;

		// Resets both careers, fills all high-score names and puts the player at the back of the
		// grid (8).
		resetAll();

		languageIndex = 0;
		GameScreen.soundMode = 1;
		autoAccel = 1;

		// Each table is read as big-endian ints from its chunk offset in the same packed resource,
		// going through ioBuffer one table at a time.
		GameData.rivalLapTimes = readIntTable(GameData.rivalLapTimes, 952, "M_BI");
		GameData.bestTimes = readIntTable(GameData.bestTimes, 1436, "M_BI");
		GameData.checksumKeys = readIntTable(GameData.checksumKeys, 1920, "M_BI");

		// Passes these start-up defaults to GameData with argument 0 for settings and high scores.
		GameData.saveSettings(0);
		GameData.syncHiScores(0);
	}

	/**
	 * Tears down in order: audio first, then images, raw buffers and tables, with collectGarbage
	 * last so all references are already gone when it runs.
	 */
	public final void releaseResources() {
		// 1. Stop all audio
		GameScreen.stopRequested = true;
		stopSound();

		// 2. Release rider, scenery and icon images
		clearImages(bikeImages);
		clearImages(trackImages);
		iconsImage = null;

		clearImages(rivalImages);

		clearImages(renderer.highlightImages);
		clearImages(renderer.sceneImages);
		crashImage = null;

		backgroundImage = null;
		speedoImage = null;

		// 3. Release raw data buffers
		dataBuffer = null;
		gameData = null;
		resourceBuffer = null;
		endingData = null;

		// 4. Release track tables
		renderer.trackData = null;
		renderer.eventData = null;
		renderer.layoutIds = null;

		GameData.rivalLapTimes = null;
		GameData.bestTimes = null;
		GameData.checksumKeys = null;
		super.strings = null;
		releaseImages();
		collectGarbage();
	}

	// Releases an array of images by setting all to null
	private final void clearImages(Image[] images) {
		// Only drops references; the array keeps its length, so later loads can refill the same
		// slots.
		for (int index = 0; index < images.length; index++) {
			images[index] = null;
		}
	}

	/**
	 * Starts a fresh championship: default names padded to 12 characters, round 1 on track 0, 18
	 * upgrade points, and cleared points, upgrades and standings.
	 */
	private final void resetChampionship() {
		championshipInProgress = 0;
		playerName = "PLAYER      ".toCharArray();
		// Lengths count typed characters, not the padded array length, so the name editor
		// continues after the six letters of the default name.
		nameLength = 6;
		teamName = "TEAM        ".toCharArray();
		teamLength = 4;
		seasonRound = 1;
		trackChoice = 0;

		upgradePoints = 18;
		upgradePointsLeft = 18;

		for (int loop = 0; loop < 8; loop++) {
			points[loop] = 0;
		}

		for (int loop = 0; loop < 4; loop++) {
			plannedUpgrades[loop] = 0;
			bikeUpgrades[loop] = 0;
		}

		playerRank = 0;
		standingPos = 0;
		raceEndTime = 0L;
		bikeChoice = 0;
		nationalityChoice = 0;
	}

	/**
	 * Extreme career tracks are 9 onward; careerRound 10 matches track 9 under the careerRound =
	 * trackChoice + 1 rule used by action -25.
	 */
	private final void resetExtremeCareer() {
		extremeName = "PLAYER      ".toCharArray();
		extremeNameLength = 6;
		extremeTeamName = "TEAM        ".toCharArray();
		extremeTeamLength = 4;
		extremeFunds = 1;
		careerRound = 10;
		trackChoice = 9;
		raceEndTime = 0L;
		extremeCareerInProgress = 0;
	}

	private final void resetAll() {
		resetChampionship();
		resetExtremeCareer();

		// 120 names cover 15 tracks times 8 places, cycling through the eight default names by
		// loop & 7.
		for (int loop = 0; loop < 120; loop++) {
			GameData.hiScoreNamesB[loop] = GameData.defaultNames[loop & 7];
			GameData.hiScoreNamesA[loop] = GameData.defaultNames[loop & 7];
		}
		racePosition = 8;
		savedPosition = 8;
	}

	/**
	 * Resets race state, puts the player on grid slot racePosition, places up to seven AI riders
	 * in the other slots, adds the track's fixed scenery from the layout table and builds the sky
	 * gradient for this track and weather.
	 */
	private final void setupRace() {
		raceEndTime = 0L;
		crashTimer = 0;
		crashOffset = 0;
		countdown = 30;
		bestLapTime = 0L;
		showStandings = 0;
		positionDelay = 2;
		renderer.reset(this);

		hudRect[0] = -1;

		for (int loop = 0; loop < 8; loop++) {
			racerSegment[loop] = 0;
			racerSegmentProgress[loop] = 0;
		}

		racerX[0] = -180;
		// Frees all 30 slots before the fixed sprites are placed; racerLane is left as it was and
		// is rewritten for each slot that gets used.
		for (int loop = 0; loop < 30; loop++) {
			racerPos[loop] = 0;
			racerSpeed[loop] = 0;
			racerType[loop] = -1;
			racerLaps[loop] = 0;
		}

		// AI riders start closer when the player starts near the front
		int penalty = 0;
		// Grid positions 3 to 5 subtract 20 and positions 1 to 2 subtract 40 before the << 4
		// scale; for example, slot 2 at position 1 becomes (118 - 40) << 4 = 1248.
		if (racePosition < 6) {
			penalty = 20;
		}
		if (racePosition < 3) {
			penalty = 40;
		}
		racerType[0] = 0; // Player
		// Position 8 puts the player at 6 << 4 = 96 in lane 240; racePosition outside 1 to 8 would
		// index past these tables.
		racerPos[0] = playerStartPos[racePosition - 1] << 4;
		racerX[0] = startLanes[racePosition - 1];

		// no AI riders in practice, qualifying or time trial
		if ((raceVariant != 1 || raceStage >= 2) && raceVariant != 3) {
			// AI riders are placed for variant 0 and for variant 1 from stage 2 on; variant 3, and
			// variant 1 at stages 0 and 1, run with the player alone.
			int startOrder = 1;
			// startOrder walks grid slots 1 to 8 and jumps over the player's slot, so with
			// racePosition 3 the AI riders take slots 1, 2, 4, 5, 6, 7 and 8.
			for (int slot = 1; slot < 8; slot++) {
				// skip the grid slot taken by the player
				if (startOrder == racePosition) {
					startOrder++;
				}
				racerPos[slot] = aiStartPos[startOrder - 1] - penalty << 4;
				racerLane[slot] = startLanes[startOrder - 1];
				racerType[slot] = 1;
				startOrder++;
			}
		}

		// Place the track's fixed scenery sprites
		int spriteIndex = 0;
		// Each layout row holds triples of (type, position, lane); positions are scaled by 16 and
		// made relative to the player's start so that depths come out right.
		int shapeIndex = renderer.layout[0];
		for (int j = 0; j < TrackRenderer.layoutTable[shapeIndex].length; j += 3) {
			racerType[8 + spriteIndex] = TrackRenderer.layoutTable[shapeIndex][j];
			racerPos[8 + spriteIndex] = (TrackRenderer.layoutTable[shapeIndex][j + 1] << 4) - racerPos[0];
			racerLane[8 + spriteIndex] = TrackRenderer.layoutTable[shapeIndex][j + 2];
			spriteIndex++;
		}

		// Entries are six values (from RGB, to RGB), 15 tracks per weather; for example, track 2
		// in weather 1 starts at 2 * 6 + 1 * 90 = 102.
		int skyIndex = trackChoice * 6 + weatherChoice * 15 * 6;
		buildSkyGradient(skyColors[skyIndex], skyColors[skyIndex + 1], skyColors[skyIndex + 2],
				skyColors[skyIndex + 3], skyColors[skyIndex + 4], skyColors[skyIndex + 5]);
	}

	// Pushes the player back when running into a roadside object
	private final void checkWallCollision(int nearRow, int farRow, int lane, int limit, int push) {
		// Only acts when either end of the object lies more than 60 rows below the horizon. A
		// player past limit - 10 on the object's side (given by the lane sign) is pushed back by
		// push, made to lean at least 4 away, and starts a crash above speed 150 if none is
		// running. For example, limit 450, lane 450 and x 445 give x 415 and lean -4. Negative
		// limits are mirrored first, so callers can pass a lane directly.
		if (limit < 0) {
			limit = -limit;
		}
		if (farRow > 60 || nearRow > 60) {
			if (racerX[0] < -(limit - 10) && lane < 0) {
				racerX[0] += push;
				if (leanTarget < 4) {
					leanTarget = 4;
				}
				if (racerSpeed[0] > 150 && crashTimer == 0) {
					crashTimer = 1;
				}
			}
			if (racerX[0] > limit - 10 && lane > 0) {
				racerX[0] -= push;
				if (leanTarget > -4) {
					leanTarget = -4;
				}
				if (racerSpeed[0] > 150 && crashTimer == 0) {
					crashTimer = 1;
				}
			}
		}
	}

	/**
	 * Puts a sprite in the first free scenery slot, storing x as its type, y as its position and z
	 * as its lane; when all 22 slots from 8 to 29 are taken, the sprite is not added.
	 */
	public final void addSprite(int x, int y, int z) {
		// Find first inactive sprite slot (index 8-29)
		for (int i = 8; i < 30; i++) {
			if (racerType[i] == -1) {
				racerType[i] = x;
				racerPos[i] = y;
				racerLane[i] = z;
				return;
			}
		}
	}

	/**
	 * Draws every active slot in drawOrder, far to near, mapping its depth to a screen row through
	 * trackLine; each sprite type has its own drawing code. The player case also eases leanDisplay
	 * and runs the crash animation, and the kerb, banner, tunnel and post cases call
	 * checkWallCollision, so this must run once per race frame after updateRacers and before
	 * updateSpeed.
	 */
	private final void drawRacers(Graphics graphics, int offset, int depth) {
		int[] normDepthTable = TrackRenderer.rowShifts;
		int[] trackLine = TrackRenderer.trackLine;
		int[][] horizonBounds = TrackRenderer.horizonBounds;
		int[] rowDepths = TrackRenderer.rowDepths;
		int[] colOffsets = TrackRenderer.columnOffsets;
		int xOffset = TrackRenderer.xOffset;
		int horizonY = TrackRenderer.horizonY;
		int lightRow = TrackRenderer.columnOffsets[80];
		byte track = trackChoice;
		// Each rider set owns eight entries of riderFrameX, so set 2 starts at index 16.
		int riderSetOffset = riderSetIndex[trackChoice] * 8;

		// draw sprites from far to near
		for (int i = 0; i < 30; i++) {
			int sprite = drawOrder[i];
			if (racerType[sprite] != -1) {
				int distance = racerDepth[sprite];
				int row = -1;
				// Depths 20 to 299 map to trackLine entries 449 down to 170; anything nearer or
				// farther is not drawn that frame.
				if (distance >= 20 && distance < 300) {
					row = trackLine[469 - distance];
				}
				if (row != -1) {
					int rowDepth = rowDepths[row];
					switch (racerType[sprite]) {
						case 0: {
							// The bike rises one pixel per 128 speed units and follows the road's
							// vertical offset at column 80.
							int shiftA = horizonY + 4 - (racerSpeed[0] >> 7) - 28;

							// Lean display follows the steering target
							if (leanDisplay > leanTarget) {
								leanDisplay--;
							} else if (leanDisplay < leanTarget) {
								leanDisplay++;
							}

							// The frame follows leanTarget directly while the x offset uses the
							// eased leanDisplay, so the sprite changes pose at once but slides
							// across gradually.
							int frameIndex = leanTarget + 16 >> 1;
							// crashed: draw the fallen rider and slow down
							if (crashTimer > 0) {
								// crashOffset stops growing once the bike has stopped, so the
								// fallen image keeps its last lift and sideways shift, which moves
								// away from the side the player is on.
								if (racerSpeed[0] > 0) {
									crashOffset = crashTimer;
								}
								if (racerX[0] > 0) {
									graphics.drawImage(crashImage, 100 - (crashOffset >> 1),
											shiftA - crashOffset + 52 + lightRow + shakeOffset - crashImage.getHeight(), 0);
								} else {
									graphics.drawImage(crashImage, 100 + (crashOffset >> 1),
											shiftA - crashOffset + 52 + lightRow + shakeOffset - crashImage.getHeight(), 0);
								}
								// Speed falls by 10 per frame; crashTimer starts at 1, so after 29
								// frames it reaches 30 and the crash ends with the bike stopped
								// and pulled back within ±200.
								if (racerSpeed[0] > 0) {
									racerSpeed[0] -= 10;
								}
								if (racerSpeed[0] < 0) {
									racerSpeed[0] = 0;
								}
								crashTimer++;
								if (crashTimer == 30) {
									crashTimer = 0;
									racerSpeed[0] = 0;

									// Limit position
									if (racerX[0] < -200) {
										racerX[0] = -200;
									}
									if (racerX[0] > 200) {
										racerX[0] = 200;
									}
								}
								// While crashed the upright bike is not drawn and racerDistance
								// does not advance.
								break;
							}

							graphics.drawImage(bikeImages[riderFrameMap[frameIndex]],
									riderFrameX[riderFrameMap[frameIndex] + riderSetOffset] - leanDisplay,
									shiftA + 72 + lightRow + shakeOffset - bikeImages[riderFrameMap[frameIndex]].getHeight(), 0);
							racerDistance[0] += racerSpeed[0];
							break;
						}

						case 1: {
							// Riders in the three rows nearest the horizon are not drawn.
							if (row < 3) {
								break;
							}
							// The frame pair comes from slot parity; when the road curves, 2 is
							// added for negative curvature and 4 for positive, giving frames 2/3
							// or 4/5.
							int frame = sprite & 1;
							if (renderer.curveOffset > 0) {
								if (renderer.curvature < 0) {
									frame += 2;
								} else if (renderer.curvature > 0) {
									frame += 4;
								}
							}
							Image spriteImage = rivalImages[frame];
							int spriteW = spriteImage.getWidth();
							int spriteH = spriteImage.getHeight();
							int halfWidth = spriteW >> 1;
							int halfHeight = spriteH >> 1;
							int shadowShift = 0;
							// Squeeze the sprite according to the road width at this row
							int boundRow = row * 88 / 100 + 10;
							// The crop shrinks as the road widens at this row, so near riders draw
							// at full size; for example, a road width of 270 gives (270 + 50) / 16
							// = 20, which for a 32-pixel-wide image leaves a negative crop that is
							// clamped to 0.
							int squeezeX = halfWidth - riderScaleBias[track]
									- (horizonBounds[3][boundRow] - horizonBounds[0][boundRow] + 50) / 16;
							int squeezeY = halfHeight - (horizonBounds[3][boundRow] - horizonBounds[0][boundRow] + 15) / 11;
							if (squeezeX < 0) {
								squeezeX = 0;
							}
							if (squeezeY < 0) {
								squeezeY = 0;
							}
							if (squeezeX > halfWidth) {
								squeezeX = halfWidth;
							}
							if (squeezeY > halfHeight) {
								squeezeY = halfHeight;
							}
							for (int l = 0; l < 4; l++) {
								quadOffsetX[l] = squeezeX;
								quadOffsetY[l] = squeezeY;
							}
							// Turning frames halve some quarter offsets and shift the two upper
							// quarters sideways by half the horizontal crop, in opposite
							// directions for the two turn directions.
							if (frame >= 4 && frame < 8) {
								quadOffsetX[3] = squeezeX;
								quadOffsetY[3] = squeezeY >> 1;
								quadOffsetX[0] = squeezeX >> 1;
								shadowShift = squeezeX >> 1;
							} else if (frame >= 2 && frame < 4) {
								quadOffsetX[2] = squeezeX;
								quadOffsetY[2] = squeezeY >> 1;
								quadOffsetX[1] = squeezeX >> 1;
								shadowShift = -(squeezeX >> 1);
							}
							int py4 = horizonY + row + rowDepth;
							int px = racerX[sprite];
							// Draw the sprite in four clipped quarters
							graphics.setClip(px, py4, halfWidth, halfHeight);
							graphics.drawImage(spriteImage, px - halfWidth - quadOffsetX[3], py4 - halfHeight - quadOffsetY[3], 0);
							graphics.setClip(px - halfWidth, py4, halfWidth, halfHeight);
							graphics.drawImage(spriteImage, px - halfWidth + quadOffsetX[2], py4 - halfHeight - quadOffsetY[2], 0);
							if (squeezeX != 0 || squeezeY != 0) {
								px = racerX[sprite] - shadowShift;
							}
							graphics.setClip(px, py4 - halfHeight, halfWidth, halfHeight);
							graphics.drawImage(spriteImage, px - halfWidth - quadOffsetX[1], py4 - halfHeight + quadOffsetY[1], 0);
							graphics.setClip(px - halfWidth, py4 - halfHeight, halfWidth, halfHeight);
							graphics.drawImage(spriteImage, px - halfWidth + quadOffsetX[0], py4 - halfHeight + quadOffsetY[0], 0);
							// Restores the full-screen clip, which later drawing relies on.
							graphics.setClip(0, 0, this.screenWidth, screenHeight);
							break;
						}

						case 2:
						case 4: {
							// Overhead board across the track on two posts
							int leftX = 175 + row * -700 / 100 - 44;
							int rightX = 175 + row * 700 / 100 + 43;
							graphics.setColor(4210752);
							graphics.fillRect(leftX + xOffset + normDepthTable[row], horizonY + row + rowDepth - (row << 1) - 10,
									2 + (row >> 3), (row << 1) + 10);
							graphics.fillRect(rightX + xOffset + normDepthTable[row], horizonY + row + rowDepth - (row << 1) - 10,
									2 + (row >> 3), (row << 1) + 10);
							graphics.setColor(8421504);
							graphics.fillRect(leftX + xOffset + normDepthTable[row] + 2, horizonY + row + rowDepth - (row << 1) - 10,
									row >> 3, (row << 1) + 10);
							graphics.fillRect(rightX + xOffset + normDepthTable[row] + 2, horizonY + row + rowDepth - (row << 1) - 10,
									row >> 3, (row << 1) + 10);
							// Type 2 is the sprite that updateRacers uses to count laps; it gets a
							// banner with track-coloured ends, and the base of the banner is
							// recorded in hudRect.
							if (racerType[sprite] == 2) {
								graphics.setColor(10526880);
								graphics.fillRect(leftX + xOffset + normDepthTable[row] - 8,
										horizonY + row + rowDepth - (row << 1) - 10 - (row >> 1) - (row >> 1) - 4,
										rightX - leftX + 2 + (row >> 4) + 16, row + 8);
								graphics.setColor(13684944);
								graphics.fillRect(leftX + xOffset + normDepthTable[row] - 6,
										horizonY + row + rowDepth - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4,
										rightX - leftX + 2 + (row >> 4) + 12, row + 4);
								graphics.setColor(trackColors[track + 15]);
								// Each coloured end is one seventh of the banner width.
								int stripe = (rightX - leftX + 2 + (row >> 4) + 12) / 7;
								graphics.fillRect(leftX + xOffset + normDepthTable[row] - 6,
										horizonY + row + rowDepth - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4, stripe, row + 4);
								graphics.fillRect(rightX + xOffset + normDepthTable[row] - 6 - stripe + 16,
										horizonY + row + rowDepth - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4, stripe, row + 4);
								hudRect[0] = leftX + xOffset + normDepthTable[row] - 6;
								hudRect[1] = horizonY + row + rowDepth;
								hudRect[2] = rightX - leftX + 2 + (row >> 4) + 12;
								hudRect[3] = (row >> 3) + 1;
								break;
							}
							// Other boards take their colours from the slot number through
							// boardColorMap, so the same board type can differ in colour between
							// slots.
							graphics.setColor(boardOuterColors[boardColorMap[sprite & 3]]);
							graphics.fillRect(leftX + xOffset + normDepthTable[row] - 8,
									horizonY + row + rowDepth - (row << 1) - 10 - (row >> 1) - (row >> 1) - 4,
									rightX - leftX + 2 + (row >> 4) + 16, row + 8);
							graphics.setColor(boardInnerColors[boardColorMap[sprite & 3]]);
							graphics.fillRect(leftX + xOffset + normDepthTable[row] - 6,
									horizonY + row + rowDepth - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4,
									rightX - leftX + 2 + (row >> 4) + 12, row + 4);
							graphics.setColor(0);
							graphics.fillRect(leftX + xOffset + normDepthTable[row] - 6, horizonY + row + rowDepth,
									rightX - leftX + 2 + (row >> 4) + 12, (row >> 3) + 1);
							break;
						}

						case 7:
						case 8:
						case 12:
						case 31:
						case 32: {
							// Flat kerb or barrier strip beside the track
							int farDepth;
							// The strip reaches 100 depth units beyond its near end, clamped at
							// depth 10 so the trackLine index stays in range.
							if ((farDepth = racerDepth[sprite] - 100) < 10) {
								farDepth = 10;
							}
							int farRow = trackLine[469 - farDepth];
							// Strips whose near row is above the renderer's minIndex are skipped,
							// collision test included.
							if (row < renderer.minIndex) {
								break;
							}
							int lane = racerLane[sprite];
							// A lane maps to screen x by perspective plus a fixed lane / 16 term:
							// lane 300 at row 50 gives 175 + 150 + 18 = 343 before rowShifts and
							// xOffset are added.
							int nearX = 175 + row * lane / 100 + (lane >> 4);
							int farX = 175 + farRow * lane / 100 + (lane >> 4);
							polyX[0] = nearX + normDepthTable[row] + xOffset;
							polyX[1] = polyX[0];
							polyX[2] = farX + normDepthTable[farRow] + xOffset;
							polyX[3] = polyX[2];
							polyY[0] = horizonY + row + colOffsets[row + renderer.scrollOffset];
							polyY[3] = horizonY + farRow + colOffsets[farRow + renderer.scrollOffset];
							polyY[1] = polyY[0] - (row >> 1) - 2;
							polyY[2] = polyY[3] - (farRow >> 1) - 2;
							// Drawn only when at least one end of the strip lies within the
							// screen's width.
							if ((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < screenWidth || polyX[2] < screenWidth)) {
								int shade;
								// 65793 is 0x010101, so each row brightens all three channels by
								// one step up to 0x3F3F3F, making nearer strips lighter.
								if ((shade = row * 65793) > 4144959) {
									shade = 4144959;
								}
								// Type 32 uses a fixed grey, 7 the third track colour block, 12
								// the second block, and 8 and 31 the first block.
								if (racerType[sprite] == 32) {
									drawSegments(graphics, polyX, 0, polyY, 0, 4, -8355712 + shade);
								} else if (racerType[sprite] == 7) {
									drawSegments(graphics, polyX, 0, polyY, 0, 4, trackColors[track + 30] + shade);
								} else if (racerType[sprite] != 8 && racerType[sprite] != 31) {
									drawSegments(graphics, polyX, 0, polyY, 0, 4, trackColors[track + 15] + shade);
								} else {
									drawSegments(graphics, polyX, 0, polyY, 0, 4, trackColors[track + 0] + shade);
								}
							}
							// The lane serves as both side and limit, so the player bounces off at
							// |lane| - 10.
							checkWallCollision(row, farRow, racerLane[sprite], racerLane[sprite], 30);
							break;
						}

						case 19:
						case 20: {
							// Grandstand with awning on one side of the track
							int[] awningColors = { -6251392, -16192, -16727872, -8355712, -8339328, -16776961 };
							// Type 19 uses horizonBounds column 1 and type 20 column 2 as the
							// stand's edge next to the road.
							int side = 1;
							if (racerType[sprite] == 20) {
								side = 2;
							}
							int farDepth;
							if ((farDepth = racerDepth[sprite] - 50) < 10) {
								farDepth = 10;
							}
							int farRow = trackLine[469 - farDepth];
							int nearX = horizonBounds[side][row] + normDepthTable[row] + xOffset;
							int nearH = row * 3;
							int farH = farRow * 3;
							int wallW = farRow + 10;
							// Seat-line spacing is one eighth of the wall height plus 16; the fan
							// loop below steps the far and near ends by these amounts.
							int nearStep = (nearH + 16) / 8;
							int farStep = (farH + 16) / 8;
							int nearY = horizonY + row + colOffsets[row + renderer.scrollOffset];
							int farY = horizonY + farRow + colOffsets[farRow + renderer.scrollOffset];
							polyX[0] = nearX;
							polyX[1] = nearX;
							polyX[2] = horizonBounds[side][farRow] + normDepthTable[farRow] + xOffset;
							polyX[3] = polyX[2];
							polyY[0] = nearY;
							polyY[1] = nearY - 16 - nearH;
							polyY[3] = horizonY + farRow + colOffsets[farRow + renderer.scrollOffset];
							polyY[2] = polyY[3] - farH - 16;
							drawSegments(graphics, polyX, 0, polyY, 0, 4, awningColors[racerLane[sprite]]);
							graphics.setColor(237, 237, 218);
							int edge;
							// The end wall is drawn on the stand's outer side; when the far edge
							// has crossed over the near edge, the seat lines are skipped.
							if (racerType[sprite] == 20) {
								graphics.fillRect(polyX[2], farY - farH - 16, wallW, farH + 16);
								graphics.setColor(60, 60, 60);
								graphics.fillRect(polyX[2], farY - (farH + 16 >> 2), wallW, farH + 16 >> 2);
								edge = wallW;
								if (polyX[2] < nearX) {
									break;
								}
							} else {
								graphics.fillRect(polyX[2] - wallW, farY - farH - 16, wallW, farH + 16);
								graphics.setColor(60, 60, 60);
								graphics.fillRect(polyX[2] - wallW, farY - (farH + 16 >> 2), wallW, farH + 16 >> 2);
								edge = -wallW;
								if (polyX[2] > nearX) {
									break;
								}
							}
							// 65792 is 0x010100, so each row darkens red and green by one step.
							graphics.setColor(8421631 - row * 65792);
							for (int lineY = farY; lineY > farY - farH - 16; lineY -= farStep) {
								graphics.drawLine(polyX[2] + edge, lineY, polyX[2], lineY);
								graphics.drawLine(polyX[2], lineY, nearX, nearY);
								nearY -= nearStep;
							}
							break;
						}

						case 22: {
							// Advertising banner on posts beside the track
							int farDepth;
							if ((farDepth = racerDepth[sprite] - 50) < 10) {
								farDepth = 10;
							}
							// The post loop below ends at step 50, which recomputes this same far
							// row, so the code after the loop still sees the original value.
							int detailRow = trackLine[469 - farDepth];
							int heightShift = bannerHeightShift[track];
							int lane = racerLane[sprite];
							int nearX = 175 + row * lane / 100 + (lane >> 4);
							int farX = 175 + detailRow * lane / 100 + (lane >> 4);
							polyX[0] = nearX + normDepthTable[row] + xOffset;
							polyX[1] = polyX[0];
							polyX[2] = farX + normDepthTable[detailRow] + xOffset;
							polyX[3] = polyX[2];
							polyY[0] = horizonY + row + colOffsets[row + renderer.scrollOffset];
							polyY[3] = horizonY + detailRow + colOffsets[detailRow + renderer.scrollOffset];
							// Banner height is the row shifted by the track's bannerHeightShift,
							// plus 2.
							polyY[1] = polyY[0] - (row << heightShift) - 2;
							polyY[2] = polyY[3] - (detailRow << heightShift) - 2;
							if ((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < screenWidth || polyX[2] < screenWidth)) {
								drawSegments(graphics, polyX, 0, polyY, 0, 4, bannerColors[track << 1]);
								graphics.setColor(16777215);
								// White posts every 10 depth units along the 50-unit banner.
								for (int step = 0; step < 60; step += 10) {
									int postDepth;
									if ((postDepth = racerDepth[sprite] - step) < 10) {
										postDepth = 10;
									}
									detailRow = TrackRenderer.trackLine[469 - postDepth];
									int postX = 175 + detailRow * racerLane[sprite] / 100 + (racerLane[sprite] >> 4);
									polyX[0] = postX + normDepthTable[detailRow] + xOffset;
									polyY[0] = horizonY + detailRow + colOffsets[detailRow + renderer.scrollOffset];
									polyY[1] = polyY[0] - (detailRow << heightShift) - 2;
									graphics.drawLine(polyX[0], polyY[0], polyX[0], polyY[1]);
								}
								// The thin face is drawn once at the bottom and again after being
								// lifted by the banner height, giving top and bottom edges.
								polyX[0] = nearX + normDepthTable[row] + xOffset;
								polyY[0] = horizonY + row + colOffsets[row + renderer.scrollOffset];
								polyY[3] = horizonY + detailRow + colOffsets[detailRow + renderer.scrollOffset];
								polyY[1] = polyY[0] - (row >> 1) - 2;
								polyY[2] = polyY[3] - (detailRow >> 1) - 2;
								drawSegments(graphics, polyX, 0, polyY, 0, 4, bannerColors[(track << 1) + 1]);
								polyY[0] = polyY[0] - (row << heightShift) - 2;
								polyY[3] = polyY[3] - (detailRow << heightShift) - 2;
								polyY[1] = polyY[0] - (row >> 1) - 2;
								polyY[2] = polyY[3] - (detailRow >> 1) - 2;
								drawSegments(graphics, polyX, 0, polyY, 0, 4, bannerColors[(track << 1) + 1]);
								graphics.setColor(12632256);
								// The end face is drawn on the side facing away from the road,
								// chosen by the lane's sign.
								if (racerLane[sprite] < 0) {
									graphics.fillRect(polyX[3] - detailRow, polyY[2], detailRow,
											horizonY + detailRow + colOffsets[detailRow + renderer.scrollOffset] - polyY[2]);
								} else {
									graphics.fillRect(polyX[3], polyY[2], detailRow,
											horizonY + detailRow + colOffsets[detailRow + renderer.scrollOffset] - polyY[2]);
								}
							}
							checkWallCollision(row, detailRow, racerLane[sprite], racerLane[sprite], 30);
							break;
						}

						case 25:
						case 26: {
							// Types 25 and 26 pick trackImages 0 and 1 from the scenery set loaded
							// in step 6.
							Image spriteImage = trackImages[racerType[sprite] - 25];
							int width = spriteImage.getWidth();
							int height = spriteImage.getHeight();
							int halfWidth = width >> 1;
							int halfHeight = height >> 1;
							int size;
							// Drawn size grows with road width, as (width + 10) / 10 capped at the
							// image width; with a 32-pixel image and road width 190, size is 20,
							// giving crops of 3 across and 12 down.
							if ((size = (horizonBounds[3][row] - horizonBounds[0][row] + 10) / 10) > width) {
								size = width;
							} else if (size < 0) {
								break;
							}
							for (int l = 0; l < 4; l++) {
								quadOffsetX[l] = width - size >> 2;
								quadOffsetY[l] = width - size;
							}
							int sy = horizonY + row + rowDepth - (halfHeight - quadOffsetY[3]);
							int baseX = 175 + row * racerLane[sprite] / 100 + (racerLane[sprite] >> 4);
							int sx;
							if (racerLane[sprite] == 0) {
								sx = baseX + normDepthTable[row] + xOffset;
							} else {
								sx = baseX + normDepthTable[row] + xOffset;
							}
							graphics.setClip(sx, sy, halfWidth, halfHeight);
							graphics.drawImage(spriteImage, sx - halfWidth - quadOffsetX[3], sy - halfHeight - quadOffsetY[3], 0);
							graphics.setClip(sx - halfWidth, sy, halfWidth, halfHeight);
							graphics.drawImage(spriteImage, sx - halfWidth + quadOffsetX[2], sy - halfHeight - quadOffsetY[2], 0);
							graphics.setClip(sx, sy - halfHeight, halfWidth, halfHeight);
							graphics.drawImage(spriteImage, sx - halfWidth - quadOffsetX[1], sy - halfHeight + quadOffsetY[1], 0);
							graphics.setClip(sx - halfWidth, sy - halfHeight, halfWidth, halfHeight);
							graphics.drawImage(spriteImage, sx - halfWidth + quadOffsetX[0], sy - halfHeight + quadOffsetY[0], 0);
							graphics.setClip(0, 0, this.screenWidth, screenHeight);
							break;
						}

						case 33: {
							// Tunnel
							int farDepth;
							if ((farDepth = racerDepth[sprite] - 38) < 10) {
								farDepth = 10;
							}
							int farRow = trackLine[469 - farDepth];
							// The dark opening runs from the far row's left edge to the near row's
							// right edge.
							int leftX = 175 + farRow * -600 / 100 - 38;
							int rightX = 175 + row * 600 / 100 + 37;
							graphics.setColor(2105376);
							graphics.fillRect(leftX + xOffset + normDepthTable[farRow], horizonY + row + rowDepth,
									rightX - leftX + farRow * 3, row + 4);
							// Twenty wall slices, one every 2 depth units; the last one, at step
							// 38, adds 38 * 0x030303 to mid grey, giving a bright 0xF2F2F2 that
							// shows the tunnel exit.
							for (int step = 0; step < 40; step += 2) {
								int segDepth;
								if ((segDepth = racerDepth[sprite] - step) < 10) {
									segDepth = 10;
								}
								// farRow is reused, so after the loop it holds the row of the last
								// slice, and the collision tests use that row.
								int wallH = (farRow = trackLine[469 - segDepth]) * 2 + 4;
								int wallW = farRow + 4;
								int segLeft = 175 + farRow * -600 / 100 - 38;
								int segRight = 175 + farRow * 600 / 100 + 37;
								if (step < 38) {
									graphics.setColor(8421504);
									graphics.fillRect(segLeft + xOffset + normDepthTable[farRow] - wallW,
											horizonY + farRow + rowDepth - wallH - wallH, wallW, wallH + wallH);
								} else {
									graphics.setColor(8421504 + step * 197379);
									graphics.fillRect(segLeft + xOffset + normDepthTable[farRow] - wallW,
											horizonY + farRow + rowDepth - wallH - wallH, wallW, wallH + wallH);
								}
								if (step < 38) {
									graphics.setColor(6316128);
									graphics.fillRect(segRight + xOffset + normDepthTable[farRow],
											horizonY + farRow + rowDepth - wallH - wallH, wallW, wallH + wallH);
								} else {
									graphics.setColor(8421504 + step * 197379);
									graphics.fillRect(segRight + xOffset + normDepthTable[farRow],
											horizonY + farRow + rowDepth - wallH - wallH, wallW, wallH + wallH);
								}
								if (step < 38) {
									graphics.setColor(4210752);
									graphics.fillRect(segLeft + xOffset + normDepthTable[farRow],
											horizonY + farRow + rowDepth - wallH - wallH, segRight - segLeft, farRow + 4);
								} else {
									graphics.setColor(14737632);
									graphics.fillRect(segLeft + xOffset + normDepthTable[farRow],
											horizonY + farRow + rowDepth - wallH - wallH, segRight - segLeft, farRow + 4);
								}
							}
							// Both walls block the player at |x| > 440.
							checkWallCollision(row, farRow, -450, 450, 30);
							checkWallCollision(row, farRow, 450, 450, 30);
							break;
						}

						case 34:
						case 35: {
							// Row of posts beside the track
							int colorOffset = 0;
							int farRow = 0;
							if (row < renderer.minIndex) {
								break;
							}
							// Type 35 reads a stripe colour four entries further on.
							if (racerType[sprite] == 35) {
								colorOffset = 4;
							}
							for (int step = 0; step < 50; step += 10) {
								int segDepth;
								if ((segDepth = racerDepth[sprite] - step) < 10) {
									segDepth = 10;
								}
								farRow = trackLine[469 - segDepth];
								int postX = 175 + farRow * racerLane[sprite] / 100 + (racerLane[sprite] >> 4);
								int postH = (farRow >> 2) + 2;
								int postW = (farRow >> 1) + 2;
								// A post is drawn only when its left edge lies within the screen.
								if (postX + xOffset + normDepthTable[farRow] - postW <= screenWidth
										&& postX + xOffset + normDepthTable[farRow] - postW - (postW >> 3) >= 0) {
									graphics.setColor(stripeColors[colorOffset + 2 + (track << 3)]);
									graphics.fillRect(postX + xOffset + normDepthTable[farRow] - postW + (postW >> 2),
											horizonY + farRow + rowDepth - postH - postH - postH + 2, postW - (postW >> 1),
											postH + postH + postH);
								}
							}
							// The collision limit is 50 inside the post lane: lane -400 gives
							// limit 350, so the push starts at |x| > 340.
							int limit;
							if ((limit = racerLane[sprite]) < 0) {
								limit = -limit;
							}
							limit -= 50;
							checkWallCollision(row, farRow, racerLane[sprite], limit, 30);
							break;
						}

						case 36: {
							// Flat area beside the track
							int farDepth;
							if ((farDepth = racerDepth[sprite] - 100) < 10) {
								farDepth = 10;
							}
							int farRow = trackLine[469 - farDepth];
							int lane = racerLane[sprite];
							int nearX = 175 + row * lane / 100 + (lane >> 4);
							int farX = 175 + farRow * lane / 100 + (lane >> 4);
							int outerLane;
							// The outer edge lies 450 lane units further out on the same side of
							// the road.
							if (lane < 0) {
								outerLane = lane - 450;
							} else {
								outerLane = lane + 450;
							}
							int nearOuterX = 175 + row * outerLane / 100 + (outerLane >> 4);
							int farOuterX = 175 + farRow * outerLane / 100 + (outerLane >> 4);
							polyX[0] = nearX + normDepthTable[row] + xOffset;
							polyX[1] = nearOuterX + normDepthTable[row] + xOffset;
							polyX[2] = farOuterX + normDepthTable[farRow] + xOffset;
							polyX[3] = farX + normDepthTable[farRow] + xOffset;
							polyY[0] = horizonY + row + colOffsets[row + renderer.scrollOffset];
							polyY[3] = horizonY + farRow + colOffsets[farRow + renderer.scrollOffset];
							polyY[1] = polyY[0] - (row + 2 << 1) - 2;
							polyY[2] = polyY[3] - (farRow + 2 << 1) - 2;
							// Skipped when both near-side corners are off the same screen edge.
							if (polyX[0] < 0 && polyX[3] < 0 || polyX[0] >= screenWidth && polyX[3] >= screenWidth) {
								break;
							}
							// farRow * 256 adds to the green channel, so the colour changes with
							// distance.
							drawSegments(graphics, polyX, 0, polyY, 0, 4, -12558336 + farRow * 256);
							break;
						}

						case 37: {
							// Small sign on two legs
							int signX = 175 + row * racerLane[sprite] / 100 + (racerLane[sprite] >> 4) + normDepthTable[row] + xOffset;
							graphics.setColor(16777215);
							graphics.fillRect(signX, horizonY + row + rowDepth - row - row - 4, row >> 2, row + row + 4);
							graphics.fillRect(signX + row, horizonY + row + rowDepth - row - row - 4, row >> 2, row + row + 4);
							graphics.setColor(14737632);
							graphics.fillRect(signX - 4, horizonY + row + rowDepth - row - row - 4, row + row, row + row);
							graphics.setColor(5263615);
							graphics.fillRect(signX - 2, horizonY + row + rowDepth - row - row - 2, row + row - 4, row + row - 4);
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	// Interpolates the 23 sky bands between two RGB colors
	private final void buildSkyGradient(int fromRed, int fromGreen, int fromBlue, int toRed, int toGreen, int toBlue) {
		// Works in 8.8 fixed point so small steps add up. Band k is roughly from + k * (to - from)
		// / 23, so band 22 stops one step short of the end colour. For example, red 109 to 221
		// gives step 28672 / 23 = 1246, and band 1 has red (27904 + 1246) >> 8 = 113.
		int red = fromRed << 8;
		int green = fromGreen << 8;
		int blue = fromBlue << 8;
		int redEnd = toRed << 8;
		int greenEnd = toGreen << 8;
		int blueEnd = toBlue << 8;
		int redStep = (redEnd - red) / 23;
		int greenStep = (greenEnd - green) / 23;
		int blueStep = (blueEnd - blue) / 23;

		for (int k = 0; k < 23; k++) {
			gradientBuffer[k] = (red >> 8 << 16) + (green >> 8 << 8) + (blue >> 8);
			red += redStep;
			green += greenStep;
			blue += blueStep;
		}
	}

	// Updates player steering and speed from the keys
	private final void updateSpeed() {
		int steerRate;
		// Lean toward the opposite side is undone at twice the steer rate: rate 4 takes back 8 per
		// frame.
		int steerReturn = (steerRate = steerRates[trackChoice]) << 1;
		// Maximum lean is speed / 4, capped at 16, so a stopped bike cannot lean and full lean
		// needs speed 64.
		int maxLean = racerSpeed[0] / 4;

		// Race over: only roll to a stop
		if (raceEndTime > 0L) {
			// After the finish the bike only rolls to a stop, 10 per frame; steering, drift and
			// the x clamp are skipped.
			if (racerSpeed[0] > 0) {
				racerSpeed[0] -= 10;
			}
			if (racerSpeed[0] < 0) {
				racerSpeed[0] = 0;
			}
			return;
		}
		if (maxLean > 16) {
			maxLean = 16;
		} else if (maxLean < -16) {
			maxLean = -16;
		}
		// The previous x is kept for the side-hit test in updateRacers.
		racerPrevX[0] = racerX[0];
		if ((GameScreen.keyState & 4) == 4) { // left
			if (leanTarget > -maxLean) {
				leanTarget -= steerRate;
			}
			// Pressing toward the other side first undoes opposite lean at the faster rate,
			// clamping at 0, before the lean builds on the new side.
			if (leanTarget > 0) {
				leanTarget -= steerReturn;
				if (leanTarget < 0) {
					leanTarget = 0;
				}
			}
			if (leanTarget < -maxLean) {
				leanTarget = -maxLean;
			}
		} else if ((GameScreen.keyState & 8) == 8) { // right
			if (leanTarget < maxLean) {
				leanTarget += steerRate;
			}
			if (leanTarget < 0) {
				leanTarget += steerReturn;
				if (leanTarget > 0) {
					leanTarget = 0;
				}
			}
			if (leanTarget > maxLean) {
				leanTarget = maxLean;
			}
		} else if (leanTarget > 0) {
			leanTarget--;
		} else if (leanTarget < 0) {
			leanTarget++;
		}

		// Braking works only after the countdown; the brake upgrade adds one fifth of its value,
		// so 10 points give 8 per frame.
		if ((GameScreen.keyState & 2) == 2 && racerSpeed[0] > 0 && countdown == 0) { // brake
			racerSpeed[0] -= 6 + bikeUpgrades[1] / 5;
			if (racerSpeed[0] < 0) {
				racerSpeed[0] = 0;
			}
		} else if ((GameScreen.keyState & 1) != 1 && (autoAccel != 1 || racerSpeed[0] <= 0)
				|| racerSpeed[0] >= 450 + bikeUpgrades[2] || countdown != 0 || crashTimer != 0) {
			// decelerate
			if (racerSpeed[0] > 0) {
				int decel;
				// Drag is 2% of speed, at least 1 per frame.
				if ((decel = racerSpeed[0] / 50) == 0) {
					decel = 1;
				}
				racerSpeed[0] -= decel;
			}
		} else {
			// accelerate
			int accel;
			// Gain shrinks as speed nears the cap: from 150 with no upgrades and no penalty, it is
			// (450 - 150) / 30 = 10. The acceleration upgrade shrinks the divisor by one per 10
			// points, and a result of 0 becomes 1.
			if ((accel = (450 + bikeUpgrades[2] - racerSpeed[0]) / (30 - bikeUpgrades[3] / 10) - accelPenalty[trackChoice]) == 0) {
				accel = 1;
			}
			racerSpeed[0] += accel;
			// Clamped to the per-track maximum, which can be below 450 plus the top-speed upgrade.
			if (racerSpeed[0] > maxSpeeds[trackChoice]) {
				racerSpeed[0] = maxSpeeds[trackChoice];
			}
		}

		// Steering response falls with speed
		int fac;
		// Steering strength is (600 - speed) / 2, at least 150, and 0 when stopped: speed 200
		// gives 200 and speed 400 gives 150.
		if ((fac = (600 - racerSpeed[0]) / 2) < 150) {
			fac = 150;
		}
		if (racerSpeed[0] == 0) {
			fac = 0;
		}
		// With lean 16 at strength 200 and no steering upgrade, the bike moves 16 * 200 / 100 = 32
		// per frame; upgrades shrink the divisor and so sharpen steering.
		int steer = leanTarget * fac / (100 - bikeUpgrades[0]);
		racerX[0] += steer;

		// Curves push the bike outwards
		if (renderer.curvature != 0) {
			// Curve drift is curvature * curveOffset / 110, scaled by speed over a resistance that
			// falls with difficulty and weather: difficulty 1 in weather 2 gives 800 - 100 - 200 =
			// 500.
			int drift = renderer.curvature * renderer.curveOffset / 110;
			int resistance = 800 - difficultyChoice * 100 - weatherChoice * 100;
			racerX[0] += drift * racerSpeed[0] / resistance;
		}
		shakeOffset = 0;

		// Check if player outside track bounds (left or right)
		if (racerX[0] < -320 || racerX[0] > 320 || crashTimer > 0) {
			shakeAccum += racerSpeed[0];
			// Shake cycles through 1 to 4 pixels as the speed added up each frame passes multiples
			// of 64.
			shakeOffset = (shakeAccum >> 6 & 3) + 1;

			// Slow down when out of bounds
			if (racerSpeed[0] > 40) {
				racerSpeed[0] -= racerSpeed[0] / 10; // Reduce speed by 10%
			}
		}

		// The road shifts opposite to the player by x / 20, so x 200 gives xOffset -90; this uses
		// the value before the ±610 clamp below.
		TrackRenderer.xOffset = -80 - racerX[0] / 20;
		if (racerX[0] < -610) {
			racerX[0] = -610;
		}
		if (racerX[0] > 610) {
			racerX[0] = 610;
		}
	}

	// Loads the race assets one step at a time
	private final void handleLoadStep(int step) {
		// Called for steps 0 to 11 by screen 12, one per frame; steps without a case do nothing.
		// Any exception logs, resets the step to 0 and sets needsRepaint, and screen 12 then
		// forgets the loaded ids and starts over.
		byte track = trackChoice;
		byte weather = weatherChoice;
		int riderSet = riderSetIndex[track];
		try {
			switch (step) {
				case 2:
					// Same track and weather as before: keep the loaded assets
					if (loadedTrack == track && loadedWeather == weather) {
						// Jumping to 11 makes the caller's increment reach 12, so the next frame
						// finishes loading and the image steps 6 to 10 are skipped.
						loadProgress = 11;
						setupRace();
						renderer.buildTables();
						break;
					}
					// Old scenery is dropped and collected before the new tables are read, which
					// lowers the peak memory during the reload.
					crashImage = null;
					clearImages(trackImages);
					clearImages(renderer.sceneImages);
					clearImages(renderer.highlightImages);
					renderer.eventData = null;
					renderer.layoutIds = null;
					collectGarbage();
					renderer.eventData = readIntTable(renderer.eventData, eventOffsets[track], "M_BI");
					renderer.layoutIds = readIntTable(renderer.layoutIds, layoutOffsets[track], "M_BI");
					break;

				// Runs before the images are built, because setupRace and buildTables need only
				// the renderer tables from step 2.
				case 3:
					setupRace();
					renderer.buildTables();
					break;

				case 4:
					break;

				case 6: {
					int set = 0;
					// Tracks 0 to 8 share scenery set 0 and each later track has its own set,
					// track - 8.
					if (track >= 9) {
						set = track - 9 + 1;
					}
					for (int j1 = 0; j1 < 2; j1++) {
						trackImages[j1] = buildImage(gameData, trackImageOffsets[j1 + set * 2], dataBuffer, 2955);
					}
					break;
				}

				case 7: {
					int set = 0;
					if (track >= 9) {
						set = track - 9 + 1;
					}
					// All scene images come from endingData bodies paired with header chunks from
					// dataBuffer, chosen by the set's row of sceneHeaderOffsets.
					renderer.sceneImages[0] = buildImage(endingData, 157, dataBuffer, sceneHeaderOffsets[set][0]);
					renderer.sceneImages[1] = buildImage(endingData, 234, dataBuffer, sceneHeaderOffsets[set][1]);
					renderer.sceneImages[2] = buildImage(endingData, 4, dataBuffer, sceneHeaderOffsets[set][2]);
					renderer.sceneImages[3] = buildImage(endingData, 80, dataBuffer, sceneHeaderOffsets[set][3]);
					renderer.sceneImages[4] = buildImage(endingData, 157, dataBuffer, sceneHeaderOffsets[set][4]);
					renderer.sceneImages[5] = buildImage(endingData, 234, dataBuffer, sceneHeaderOffsets[set][5]);
					break;
				}

				case 8: {
					int set = 0;
					if (track >= 9) {
						set = track - 9 + 1;
					}
					renderer.highlightImages[0] = buildImage(endingData, 4, dataBuffer, sceneHeaderOffsets[set][6]);
					renderer.highlightImages[1] = buildImage(endingData, 157, dataBuffer, sceneHeaderOffsets[set][7]);
					renderer.highlightImages[2] = buildImage(endingData, 80, dataBuffer, sceneHeaderOffsets[set][8]);
					renderer.highlightImages[3] = buildImage(endingData, 234, dataBuffer, sceneHeaderOffsets[set][9]);
					break;
				}

				case 9:
					// Frames are rebuilt every load, but the old images are dropped and collected
					// first only when the rider set changes.
					if (riderSet != loadedRiderSet) {
						clearImages(bikeImages);
						collectGarbage();
					}
					for (int k2 = 0; k2 < 5; k2++) {
						// Bike frames use colorBuffer as their header, so the rider palette loaded
						// at start-up or by action -4 sets their colours.
						bikeImages[k2] = buildImage(resourceBuffer, imageOffsets[k2 + riderSet * 5], colorBuffer, 0);
					}
					break;

				case 10:
					if (riderSet != loadedRiderSet) {
						clearImages(rivalImages);
						collectGarbage();
					}
					crashImage = buildImage(resourceBuffer, 6540, dataBuffer, 4);
					// Even rival frames use header chunk 801 and odd ones 1598, so two
					// neighbouring rivals can share an image body but differ in header.
					for (int l2 = 0; l2 < 6; l2++) {
						rivalImages[l2] = buildImage(resourceBuffer, imageOffsets[imageIndexMap[l2] + riderSet * 5],
								dataBuffer, (l2 & 1) == 0 ? 801 : 1598);
					}
					break;

				default:
					break;
			}
		} catch (Exception e) {
			// A failure resets progress and sets needsRepaint, which makes screen 12 restart
			// loading from step 0 with all loaded ids cleared.
			ResourceLoader.logError(e);
			loadProgress = 0;
			GameScreen.needsRepaint = true;
		}
	}

	// Copies the first set of rider names into the string table
	private final void copyRiderNamesA() {
		// Strings 22 to 29 are the rider names that the results, standings and rider menus print;
		// set A is names 0 to 7.
		int j = 22;
		for (int k = 0; k < 8; k++) {
			super.strings[j++] = GameData.riderNames[k];
		}
	}

	// Copies the second set of rider names into the string table
	private final void copyRiderNamesB() {
		// Set B is names 8 to 15, copied into the same eight string slots.
		int j = 22;
		for (int k = 0; k < 8; k++) {
			super.strings[j++] = GameData.riderNames[k + 8];
		}
	}

	// Main renderer
	public final void render(Graphics graphics) {
		// Race frames run a fixed pipeline and return; every other screen is handed to
		// paintScreen.
		int j = this.screenWidth;
		int gameState = super.currentScreen;
		// Paused time is subtracted, so lap, session and flash timers do not move while the game
		// is paused.
		now = System.currentTimeMillis() - pausedTotal;
		if (gameState == 3) { // racing
			// Returning to the race clears the pause marker, so the next pause request is
			// accepted.
			pausedScreen = -1;

			drawText(graphics, " ", GameScreen.pauseTexts[languageIndex], 0);

			TrackRenderer.horizonY = 80;

			// The hill lift follows the road's vertical offset at column 80: an offset of 0 gives
			// 110 / 3 - 29 = 7.
			int k = (110 + TrackRenderer.columnOffsets[80]) / 3 - 29;

			// Sky gradient bands
			int j4 = 22;
			int i = this.screenWidth;
			// A 20-pixel band at y 110 uses the last colour, then 22 five-pixel bands from y 105
			// up to 0 take colours 22 down to 1.
			graphics.setColor(gradientBuffer[22]);
			graphics.fillRect(0, 110, i, 20);
			for (int j3 = 105; j3 >= 0; j3 -= 5) {
				graphics.setColor(gradientBuffer[j4]);
				graphics.fillRect(0, j3, i, 5);
				j4--;
			}
			// Scroll the hills with the road
			int maxBound = Math.abs(((TrackRenderer.horizonBounds[0][50] + TrackRenderer.rowShifts[50]
					+ TrackRenderer.xOffset) >> 2) % i);
			// The hills scroll with a quarter of the road's x at row 50, wrapped to the screen
			// width and drawn twice side by side so there is no gap.
			int hillY = 80 - k - backgroundImage.getHeight() + 10;
			graphics.drawImage(backgroundImage, maxBound, hillY, 0);
			graphics.drawImage(backgroundImage, maxBound - this.screenWidth, hillY, 0);
			// The renderer is advanced first because updateRacers reads its curvature and
			// curveOffset.
			renderer.update(this);
			updateRacers(graphics);
			// Lightning flash in bad weather
			if (weatherChoice == 2 && ((GameScreen.frameCount & 0x7f) == 10 || (GameScreen.frameCount & 0x7f) == 12)) {
				// In weather 2, frames where frameCount & 0x7f is 10 or 12 flash white, two frames
				// in every 128.
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, j, 132);
			}

			renderer.render(graphics, this);
			drawRacers(graphics, 0, 0);
			// Steering and speed run after the sprites are drawn, so the new speed and x show from
			// the next frame.
			updateSpeed();
			paintRace(graphics);
			return;
		}
		paintScreen(graphics, gameState);
	}

	private final void paintScreen(Graphics graphics, int gameState) {
		switch (gameState) {
			// Startup loading: each frame draws a progress bar 3 pixels per step and runs one
			// loadStep, with key bit 0x200 requesting a stop.
			case 0: {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				setDefaultFont(graphics);
				drawCentered(graphics, "MotoGP 3", 32, 0xc00000);
				drawCentered(graphics, "(c)Sample Games 2005", screenHeight - 38, 0);
				drawCentered(graphics, GameScreen.platformNotes[languageIndex], screenHeight - 24, 0);
				int menX = getMenuX();
				int y = screenHeight / 2 - 9;
				graphics.setColor(0);
				graphics.drawRect(menX + 1, y, screenWidth - menX - menX - 2, 19);
				graphics.setColor(255);
				graphics.fillRect(menX + 2, y + 1, loadProgress * 3, 18);
				int textY = screenHeight - getDefaultFontHeight() - getMenuY();
				drawCentered(graphics, GameScreen.exitTexts[languageIndex], textY, 0);
				if ((GameScreen.keyState & 0x200) == 512) {
					GameScreen.stopRequested = true;
					return;
				}
				// A failed step sets needsRepaint; the next frame restarts at step 0.
				if (GameScreen.needsRepaint) {
					loadProgress = 0;
					GameScreen.needsRepaint = false;
					return;
				}
				if (loadProgress < 29) {
					loadStep(loadProgress);
					loadProgress++;
					return;
				}
				// After step 28 the splash screen starts with one 2.5 s period.
				if (loadProgress == 29 && !GameScreen.needsRepaint) {
					collectGarbage();
					super.currentScreen = 1;
					splashEndTime = System.currentTimeMillis() + 2500L;
					splashCount = 1;
					drawText(graphics, "", "", 0);
					return;
				}
				break;
			}

			// Splash: when the period ends, it starts another while splashCount allows, otherwise
			// drops the image and opens the main menu at 25 with saveState, so "back" returns
			// there.
			case 1: {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				Image image = splashImage;
				graphics.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 0);
				if (splashEndTime < now) {
					if (--splashCount != 0) {
						splashEndTime = now + 2500L;
						return;
					}
					try {
						splashImage = null;
						collectGarbage();
					} catch (Exception exception) {
						ResourceLoader.logError(exception);
					}
					super.currentScreen = 25;
					saveState();
					return;
				}
				break;
			}

			case 5:
				return;

			// Screens 6 to 11 only set raceType (0 or 9) and raceVariant (0, 1 or 3), reset the
			// loader and jump to screen 12.
			case 6:
				raceType = 0;
				raceVariant = 0;
				loadProgress = 0;
				GameScreen.needsRepaint = false;
				super.currentScreen = 12;
				return;

			case 7:
				raceType = 9;
				raceVariant = 0;
				loadProgress = 0;
				GameScreen.needsRepaint = false;
				super.currentScreen = 12;
				return;

			case 8:
				raceType = 0;
				raceVariant = 1;
				loadProgress = 0;
				GameScreen.needsRepaint = false;
				super.currentScreen = 12;
				return;

			case 9:
				raceType = 9;
				raceVariant = 1;
				loadProgress = 0;
				GameScreen.needsRepaint = false;
				super.currentScreen = 12;
				return;

			case 10:
				raceType = 0;
				raceVariant = 3;
				loadProgress = 0;
				GameScreen.needsRepaint = false;
				super.currentScreen = 12;
				return;

			case 11:
				raceType = 9;
				raceVariant = 3;
				loadProgress = 0;
				GameScreen.needsRepaint = false;
				super.currentScreen = 12;
				return;

			// Race loading: one handleLoadStep per frame with an 8-pixel-per-step bar.
			case 12: {
				drawText(graphics, "", "", 0);
				drawBackground(graphics);
				saveFont(graphics);
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				GameScreen.drawShadowedText(graphics, super.strings[9], marginX, 1, titleColor);
				restoreFont(graphics);
				int menX = getMenuX();
				int y = screenHeight / 2 - 9;
				graphics.setColor(0xffffff);
				graphics.drawRect(menX + 1, y, screenWidth - menX - menX - 2, 19);
				graphics.setColor(255);
				graphics.fillRect(menX + 2, y + 1, loadProgress * 8, 18);
				// After a failure the loaded ids are forgotten, so the retry reloads every asset.
				if (GameScreen.needsRepaint) {
					loadProgress = 0;
					GameScreen.needsRepaint = false;
					loadedTrack = -1;
					loadedWeather = -1;
					loadedRiderSet = -1;
					return;
				}
				if (loadProgress < 12) {
					handleLoadStep(loadProgress);
					loadProgress++;
					return;
				}
				// On completion it records what was loaded for the shortcut in step 2, runs one
				// renderer and sprite update so positions are valid before the first race frame,
				// and starts the 10-minute session clock.
				if (loadProgress == 12 && !GameScreen.needsRepaint) {
					collectGarbage();
					loadedTrack = trackChoice;
					loadedRiderSet = riderSetIndex[trackChoice];
					loadedWeather = weatherChoice;
					renderer.update(this);
					updateRacers(graphics);
					renderer.render(graphics, this);
					leanDisplay = 0;
					leanTarget = 0;
					timeLimitEnd = now + 600000L;
					super.currentScreen = 3;
				}
				break;
			}

			// Language picker: up and down move through the five names; key bits 0x10 or 0x100
			// save settings and start loading at screen 0, and 0x200 requests a stop.
			case 24: {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
				setDefaultFont(graphics);
				int fontHeight = getDefaultFontHeight();
				for (int loop = 0; loop < 5; loop++) {
					if (languageIndex == loop) {
						graphics.setColor(0x0);
						int textWidth = graphics.getFont().stringWidth(GameScreen.languageNames[loop]);
						graphics.drawRoundRect((screenWidth - textWidth) / 2 - 16, 25 + loop * (fontHeight + 4) - 3,
								textWidth + 32, fontHeight + 3, 16, fontHeight + 3);
						drawCentered(graphics, GameScreen.languageNames[loop], 24 + loop * (fontHeight + 4),
								0xee0000);
					} else {
						drawCentered(graphics, GameScreen.languageNames[loop], 24 + loop * (fontHeight + 4),
								0x0);
					}
				}

				drawText(graphics, GameScreen.selectTexts[languageIndex], GameScreen.exitTexts[languageIndex], 0);
				// keyActive gates one action per key press; clearing it stops the choice from
				// moving on every frame the key is held.
				if (GameScreen.keyActive == 1) {
					if ((GameScreen.keyState & 1) == 1) {
						GameScreen.keyActive = 0;
						if (languageIndex > 0) {
							languageIndex--;
						}
					} else if ((GameScreen.keyState & 2) == 2) {
						GameScreen.keyActive = 0;
						if (languageIndex < 4) {
							languageIndex++;
						}
					}
				}
				if ((GameScreen.keyState & 0x10) != 16 && (GameScreen.keyState & 0x100) != 256) {
					if ((GameScreen.keyState & 0x200) == 512) {
						GameScreen.stopRequested = true;
					}
				} else {
					GameData.saveSettings(1);
					super.currentScreen = 0;
					GameScreen.needsRepaint = false;
				}
				return;
			}

			// Standard menu screens: sound allowed, pause marker cleared, list drawn, keys
			// handled, then colours and slide-in updated.
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 44:
			case 45:
			case 46:
			case 48:
			case 49:
			case 50:
			case 51:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
				GameScreen.soundReady = true;
				pausedScreen = -1;
				drawBackground(graphics);
				drawItemList(graphics);
				handleMenuInput();
				updateItemColors();
				updateItemAnim();
				return;

			// These screens skip handleMenuInput, so their keys are handled only where the
			// drawMenuScreen panel chosen by their layout reads them.
			case 42:
			case 43:
			case 47:
			case 52:
				pausedScreen = -1;
				drawBackground(graphics);
				drawItemList(graphics);
				updateItemColors();
				updateItemAnim();
				return;

			// Like the standard menus but without touching pausedScreen or soundReady; pauseGame
			// opens screens 53 and 63 and update opens 71.
			case 53:
			case 62:
			case 63:
			case 64:
			case 71:
				drawBackground(graphics);
				drawItemList(graphics);
				handleMenuInput();
				updateItemColors();
				updateItemAnim();
				return;

			default:
				break;
		}
	}

	// Race HUD and end of race handling
	private final void paintRace(Graphics g) {
		// Once the race has ended and the bike has stopped, variant 1 stage 0 goes back to the
		// pre-race screen, variant 3 stores the best lap in the best-times table and opens screen
		// 50, and other races draw results panel 16 each frame, which also handles their keys.
		if (raceEndTime > 0L && racerSpeed[0] == 0) {
			if (raceVariant == 1 && raceStage == 0) {
				if (raceType == 0) {
					setScreen(49);
				} else {
					setScreen(59);
				}
				// Restores the grid slot kept from qualifying, so a stage 0 run does not change
				// it.
				racePosition = savedPosition;
				return;
			}
			if (raceVariant == 3) {
				String name;
				if (raceType == 0) {
					name = String.valueOf(playerName);
				} else {
					name = String.valueOf(extremeName);
				}
				// A zero lap time is ignored by addHighScore.
				addHighScore(name, (int) bestLapTime);
				setScreen(50);
				return;
			}
			drawDivider(g, 0, 0, screenWidth, getImageValue(0));
			drawDivider(g, 0, screenHeight - getImageValue(2) - 3, screenWidth,
					getImageValue(2));
			drawMenuScreen(g, 16);
			return;
		}
		if ((GameScreen.keyState & 0x200) == 512) {
			pauseGame();
		}
		// updateHud also runs the start-light countdown, so the countdown only advances while the
		// race HUD is drawn.
		updateHud(g);
		// A rival counts as ahead only when at least 500 units in front, except in the first 1000
		// units of an unqualified start, where any lead counts.
		int positionBias = -500;
		if (racerPos[0] < 1000 && qualified == 0) {
			positionBias = 0;
		}
		if (countdown == 0 && raceEndTime == 0L) {
			int position = 1;
			for (int rival = 1; rival < 8; rival++) {
				if (racerPos[rival] + positionBias >= racerPos[0]) {
					position++;
				}
			}

			// positionDelay, set to 2 by setupRace, keeps the grid position shown for the first
			// two counted frames.
			if (positionDelay == 0) {
				racePosition = position;
			} else {
				positionDelay--;
			}
		}

		setDefaultFont(g);
		int j1 = marginX;
		int lineHeight = getDefaultFontHeight();
		if (countdown == 0) {
			drawTime(g, now - lapStartTime, j1, 5);
		} else {
			drawTime(g, 0L, j1, 5);
		}

		// Best lap time, blinking for a while after it was set
		if (bestLapTime > 0L) {
			// For 4 s after a new best lap, the best time is hidden for 256 ms of every 512.
			if (bestLapFlashEnd <= now || (now & 0x1ffL) >= 256L) {
				drawTime(g, bestLapTime, j1, 5 + lineHeight);
			}
		} else {
			drawTime(g, 0L, j1, 5 + lineHeight);
		}

		int speedoX = getMenuX();
		// The speedometer sits at the bottom-left margin, above the margin height.
		int speedoY = screenHeight - speedoImage.getHeight() - getMenuY();
		g.drawImage(speedoImage, speedoX, speedoY, 0);
		// Speedometer needle
		needleAngle = 150 + (racerSpeed[0] >> 1);
		// The needle angle is 150 + speed / 2, wrapping past 360 and stopping at 30: speed 300
		// gives 300, speed 450 gives 15, and from speed 480 it stays at 30.
		if (needleAngle >= 360) {
			needleAngle -= 360;
			if (needleAngle > 30) {
				needleAngle = 30;
			}
		}
		g.setColor(0xff4040);
		speedoX += 11;
		speedoY += 10;
		// The sine at angle + 90 gives the x length and the sine at the angle the y length, each
		// scaled down by 32.
		g.drawLine(speedoX, speedoY, speedoX + (TrackRenderer.sineTable[needleAngle + 90] >> 5),
				speedoY + (TrackRenderer.sineTable[needleAngle] >> 5));
		// Stage 0 of variant 1 shows no lap, position or timer.
		if (raceVariant == 1 && raceStage == 0) {
			return;
		}
		// In the timed stage the remaining time counts down from 10 minutes; when it runs out, the
		// end is set 5 s ahead and rank and grid times are computed once.
		if (raceVariant == 1 && raceStage == 1) {
			// timed session: show remaining time
			long timeLeft;
			if (countdown > 0) {
				timeLeft = 600000L;
			} else {
				timeLeft = timeLimitEnd - now;
			}
			if (timeLeft < 0L) {
				timeLeft = 0L;
			}
			g.setColor(0);
			drawTime(g, timeLeft, screenWidth - 40, 5 + lineHeight);
			if (now > timeLimitEnd) {
				timeLimitEnd = now;
				if (raceEndTime == 0L) {
					raceEndTime = now + 5000L;
					computeRank();
					computeGrid();
					return;
				}
			}
		} else if (raceVariant != 3) {
			// lap counter and position
			setDefaultFont(g);
			// Once the finish lap has passed, the counter stays at lapChoice/lapChoice instead of
			// going past the total.
			if (racerLaps[0] > lapChoice) {
				GameScreen.drawTextRight(g, new StringBuffer().append(super.strings[17]).append(" ").append(lapChoice)
						.append("/").append(lapChoice).toString(), 1, 0xffffff);
			} else {
				GameScreen.drawTextRight(g, new StringBuffer().append(super.strings[17]).append(" ").append(racerLaps[0])
						.append("/").append(lapChoice).toString(), 1, 0xffffff);
			}
			GameScreen.drawTextRight(g, new StringBuffer().append(super.strings[18]).append(" ").append(racePosition)
					.toString(), 5 + lineHeight, 0xffffff);
		}
	}

	// Pauses the game and shows the pause menu
	private final void pauseGame() {
		// Chooses the pause screen and stores the targets used later by actions -28 (resume) and
		// -29 (exit). In the stage 1 timed session the exit target is -30, which ends the session
		// early rather than leaving. The pausedScreen check ignores a second call while already
		// paused.
		if (pausedScreen != -1) {
			return;
		}
		GameScreen.soundReady = false;
		pausedScreen = super.currentScreen;
		int pauseScreen = 53;
		int resumeScreen;
		int exitScreen;
		if (raceType == 0) {
			// Variant 1 (any stage) gets stage-specific targets, and variants 0 and 3 exit to the
			// main menu at 25; the two raceType branches differ only in the exit screen, 49 or 59.
			if (raceVariant != 0 && raceVariant != 3) {
				if (raceStage == 0) {
					resumeScreen = 53;
					exitScreen = 49;
				} else if (raceStage == 1) {
					resumeScreen = 53;
					exitScreen = -30;
				} else if (raceEndTime > 0L) {
					pauseScreen = 53;
					resumeScreen = 53;
					exitScreen = 49;
				} else {
					// A points race still running uses pause screen 63.
					pauseScreen = 63;
					resumeScreen = 63;
					exitScreen = 49;
				}
			} else {
				resumeScreen = 53;
				exitScreen = 25;
			}
		} else if (raceVariant != 0 && raceVariant != 3) {
			if (raceStage == 0) {
				resumeScreen = 53;
				exitScreen = 59;
			} else if (raceStage == 1) {
				resumeScreen = 53;
				exitScreen = -30;
			} else if (raceEndTime > 0L) {
				pauseScreen = 53;
				resumeScreen = 53;
				exitScreen = 59;
			} else {
				pauseScreen = 63;
				resumeScreen = 63;
				exitScreen = 59;
			}
		} else {
			resumeScreen = 53;
			exitScreen = 25;
		}
		pauseResumeScreen = resumeScreen;
		pauseExitScreen = exitScreen;
		setScreen(pauseScreen);
		// pauseStart is taken from now so resumeGame can add the paused time to pausedTotal.
		pauseStart = now;
	}

	// Returns to the race and skips the paused time
	private void resumeGame() {
		// Adds the paused time to pausedTotal, which render subtracts from the clock, so the race
		// timers carry on where they stopped; it relies on pauseStart set by pauseGame.
		GameScreen.soundReady = true;
		setScreen(pausedScreen);
		pausedTotal += now - pauseStart;
	}

	/**
	 * Advances track segment counters, draws the turn icon and runs the start-light countdown; it
	 * is called once per race frame from paintRace.
	 */
	private final void updateHud(Graphics g) {
		// Track segment counters for the 8 riders
		for (int j = 7; j >= 0; j--) {
			// Every 1500 units of speed add one segment; when the player's segment wraps at
			// levelLength, the renderer places the next lap's scenery.
			racerSegmentProgress[j] += racerSpeed[j];
			if (racerSegmentProgress[j] >= 1500) {
				racerSegmentProgress[j] -= 1500;
				racerSegment[j]++;
				if (racerSegment[j] == renderer.levelLength) {
					racerSegment[j] = 0;
					if (j == 0) {
						renderer.placeSprites(this);
					}
				}
			}
		}

		// Turn indicator in the screen center
		int direction;
		if ((direction = renderer.turnDirection) != 0) {
			// Direction thresholds of ±60 and ±100 pick one of six 16-pixel icons: -70 gives icon
			// 1 and 110 gives icon 5.
			int icon = 0;
			if (direction <= -100) {
				icon = 0;
			} else if (direction <= -60) {
				icon = 1;
			} else if (direction < 0) {
				icon = 2;
			} else if (direction >= 100) {
				icon = 5;
			} else if (direction >= 60) {
				icon = 4;
			} else if (direction > 0) {
				icon = 3;
			}
			int iconX = (screenWidth >> 1) - 8;
			int iconY = (screenHeight >> 1) - 7;
			// The clip window shows one 16 by 15 cell of the icon strip, which is shifted left by
			// 16 pixels per icon.
			g.setClip(iconX, iconY, 0x10, 0xf);
			g.drawImage(iconsImage, iconX - icon * 0x10, iconY, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}

		// Start lights: countdown keeps the player on the grid
		if (countdown > 0) {
			g.setColor(16777215);
			g.fillRect(40, 20, 44, 50);
			g.setColor(6316128);
			g.fillRect(42, 22, 40, 48);
			g.setColor(0);
			g.fillRect(50, 22, 26, 46);
			// The top light is bright red while countdown is above 4 and the bottom light bright
			// green from 4 down; the middle light always stays dim.
			if (countdown > 4) {
				g.setColor(12582912);
				g.fillArc(58, 26, 10, 10, 0, 360);
				g.setColor(16711680);
				g.fillArc(61, 28, 4, 4, 0, 360);
			} else {
				g.setColor(6291456);
				g.fillArc(58, 26, 10, 10, 0, 360);
				g.setColor(10420224);
				g.fillArc(61, 28, 4, 4, 0, 360);
			}
			g.setColor(6299648);
			g.fillArc(58, 40, 10, 10, 0, 360);
			g.setColor(8404992);
			g.fillArc(61, 42, 4, 4, 0, 360);
			if (countdown <= 4) {
				g.setColor(49152);
				g.fillArc(58, 52, 10, 10, 0, 360);
				g.setColor(65280);
				g.fillArc(61, 54, 4, 4, 0, 360);
			} else {
				g.setColor(16384);
				g.fillArc(58, 52, 10, 10, 0, 360);
				g.setColor(32768);
				g.fillArc(61, 54, 4, 4, 0, 360);
			}
			// countdown starts at 30, so the lights last 30 frames; reaching 0 starts the lap
			// clock and resets the session limit.
			countdown--;
			if (countdown == 0) {
				lapStartTime = now;
				timeLimitEnd = now + 600000L;
			}
		}
	}

	private final void addHighScore(String name, int value) {
		// Each track owns eight ascending best-time entries starting at trackChoice * 8.
		int j2 = trackChoice * 8;
		if (value == 0) {
			return;
		}
		// Insert the time into the sorted table of this track
		int l = 0;
		// Finds the first entry slower than value; equal times go after the existing ones. Later
		// entries move down one place and the eighth drops out. With times 60000, 65000 and so on,
		// the value 62000 lands at index 1.
		while (l < 8) {
			if (GameData.bestTimes[j2 + l] <= value) {
				l++;
				continue;
			}
			for (int i = 7; i >= l + 1; i--) {
				GameData.bestTimes[j2 + i] = GameData.bestTimes[j2 + i - 1];
				GameData.hiScoreNamesA[j2 + i] = GameData.hiScoreNamesA[j2 + i - 1];
			}
			GameData.bestTimes[j2 + l] = value;
			GameData.hiScoreNamesA[j2 + l] = name;
			break;
		}
		// Runs even when the time did not make the table.
		GameData.syncHiScores(1);
	}

	// Computes the qualifying rank from the best lap
	private final void computeRank() {
		// Rank is 1 plus the number of this track's first seven rival lap times that the player's
		// best lap fails to beat; without a lap the player starts last and is not qualified.
		racePosition = 1;

		if (bestLapTime == 0L) {
			racePosition = 8;
			qualified = 0;
			savedPosition = 8;
			return;
		}
		for (int i = 0; i < 7; i++) {
			if (bestLapTime > GameData.rivalLapTimes[i + trackChoice * 8]) {
				racePosition++;
			}
		}
		// Qualified runs keep the rank as the grid slot for the race.
		qualified = 1;
		savedPosition = racePosition;
	}

	// Format time in milliseconds as minutes:seconds:hundredths
	private final String formatTime(long time) {
		// Convert to centiseconds
		long centi = time / 10L;

		// Extract minutes
		long minutes = centi / 6000L;

		// Extract seconds
		long seconds = centi / 100L - minutes * 60L;

		// Extract centiseconds remaining
		long frac = centi - seconds * 100L - minutes * 6000L;

		// Minutes, seconds and hundredths come from centiseconds: 83456 ms gives 8345, so minutes
		// 1, seconds 83 - 60 = 23 and hundredths 45, shown as 1:23:45.
		String secStr;
		String cenStr;

		// Format seconds with leading zero if < 10
		if (seconds >= 10L) {
			secStr = new StringBuffer()
					.append(":")
					.append(seconds)
					.toString();
		} else {
			secStr = new StringBuffer()
					.append(":0")
					.append(seconds)
					.toString();
		}

		// Format centiseconds with leading zero if < 10
		if (frac >= 10L) {
			cenStr = new StringBuffer()
					.append(":")
					.append(frac)
					.toString();
		} else {
			cenStr = new StringBuffer()
					.append(":0")
					.append(frac)
					.toString();
		}

		// Times over ten minutes drop the hundredths
		if (centi > 60000L) {
			// Above 60000 hundredths (10 minutes), only minutes and seconds are shown.
			return new StringBuffer()
					.append("")
					.append(minutes)
					.append(secStr)
					.toString();
		} else {
			return new StringBuffer()
					.append("")
					.append(minutes)
					.append(secStr)
					.append(cenStr)
					.toString();
		}
	}

	/**
	 * Draws the same fields as formatTime with the digit image in a 36 by 9 black panel. Each
	 * digit cell is 4 pixels wide, so a one-digit field gets a 0 drawn in front of it, and minutes
	 * under 10 move one cell right so the separators stay aligned.
	 */
	private final void drawTime(Graphics graphics, long time, int x, int y) {
		// Convert to centiseconds
		long centi = time / 10L;

		// Extract minutes
		long minutes = centi / 6000L;

		// Extract seconds
		long seconds = centi / 100L - minutes * 60L;

		// Extract centiseconds remaining
		long frac = centi - seconds * 100L - minutes * 6000L;

		// Draw background panel
		graphics.setColor(0);
		graphics.fillRect(x, y - 2, 36, 9);

		// Draw separators between time fields
		graphics.setColor(0xfffff0);
		graphics.fillRect(x + 9, y + 1, 1, 1);
		graphics.fillRect(x + 9, y + 4, 1, 1);
		graphics.fillRect(x + 21, y + 1, 1, 1);
		graphics.fillRect(x + 21, y + 4, 1, 1);

		// Draw seconds field (with zero padding if needed)
		if (seconds >= 10L) {
			drawDigits(graphics, (x + 12), y, (int) seconds, 0);
		} else {
			drawDigits(graphics, (x + 12), y, 0, 0);
			drawDigits(graphics, (x + 16), y, (int) seconds, 0);
		}

		// Draw centiseconds field (with zero padding if needed)
		if (frac >= 10L) {
			drawDigits(graphics, (x + 24), y, (int) frac, 0);
		} else {
			drawDigits(graphics, (x + 24), y, 0, 0);
			drawDigits(graphics, (x + 28), y, (int) frac, 0);
		}

		// Draw minutes field
		if (minutes >= 10L) {
			drawDigits(graphics, x, y, (int) minutes, 0);
			return;
		}
		drawDigits(graphics, (x + 4), y, (int) minutes, 0);
	}

	// Moves all sprites, handles AI riders, laps and draw order
	private final void updateRacers(Graphics graphics) {
		// Moves every active slot and sets racerDepth, which drawRacers maps to rows, then sorts
		// drawOrder. The player moves by its speed at depth 20. AI riders follow a lane, swerve on
		// curves, collide with the player and chase a target speed. The type 2 sprite counts laps
		// and ends the race, and other scenery is freed once it falls behind.
		int curvature = renderer.curvature;
		byte track = trackChoice;
		for (int i1 = 0; i1 < 30; i1++) {
			if (racerType[i1] != -1) {
				switch (racerType[i1]) {
					case 0:
						// Player rider
						racerPos[i1] += racerSpeed[i1];
						// The player's depth is fixed at 20, which is also the crossing point the
						// lap counter tests against.
						racerDepth[i1] = 20;
						break;

					case 1: {
						// AI rider: distance ahead, wrapping around the lap
						racerDepth[i1] = racerPos[i1] - racerPos[0] >> 4;
						// Depth wraps across laps: a rider more than a lap behind is placed ahead
						// at (2000 - (gap - lap)) >> 4, and one or two laps ahead subtracts those
						// laps first.
						if (racerPos[0] - racerPos[i1] >= lapLengths[track]) {
							racerDepth[i1] = 2000 - (racerPos[0] - racerPos[i1] - lapLengths[track]) >> 4;
						}
						if (racerPos[i1] - racerPos[0] >= lapLengths[track]) {
							racerDepth[i1] = racerPos[i1] - racerPos[0] - lapLengths[track] >> 4;
						}
						if (racerPos[i1] - racerPos[0] >= lapLengths[track] << 1) {
							racerDepth[i1] = racerPos[i1] - racerPos[0] - (lapLengths[track] << 1) >> 4;
						}
						int depth;
						// Clamped to 0 to 300 only for the row lookup; racerDepth keeps the raw
						// value for drawing and collision.
						if ((depth = racerDepth[i1]) < 0) {
							depth = 0;
						} else if (depth > 300) {
							depth = 300;
						}
						int row = TrackRenderer.trackLine[469 - depth];
						// Lanes scale by 1/32 here, against 1/16 in the scenery formulas in
						// drawRacers.
						int laneX = 175 + row * racerLane[i1] / 100 + (racerLane[i1] >> 5);
						racerX[i1] = laneX + TrackRenderer.rowShifts[row] + TrackRenderer.xOffset;

						// Riders drift to the inside on curves
						if (racerDepth[i1] >= 50 && renderer.curveOffset > 0) {
							if (curvature < 0) {
								// Riders shift 10 lane units per frame toward the inside, up to
								// ±250, only while 50 or more ahead on a curve.
								if (racerLane[i1] < 250) {
									racerLane[i1] += 10;
								}
							} else if (curvature > 0 && racerLane[i1] > -250) {
								racerLane[i1] -= 10;
							}
						}
						// Collision with the player
						if (racerDepth[i1] > 5 && racerDepth[i1] < 65 && countdown == 0
								&& racerX[i1] - (88 + leanDisplay) < 26 && racerX[i1] - (88 + leanDisplay) > -26) {
							// Very close (depth under 20), the rider swerves 60 lane units toward
							// the centre; otherwise a faster player drops to 16 below the rider's
							// speed.
							if (racerDepth[i1] < 20) {
								if (racerLane[i1] < 0) {
									racerLane[i1] += 60;
								} else {
									racerLane[i1] -= 60;
								}
							} else if (racerSpeed[0] > racerSpeed[i1]) {
								racerSpeed[0] = racerSpeed[i1] - 16;
							}
							// side hit: bounce the player away
							if ((racerPrevX[i1] - (88 + leanDisplay) >= 26 || racerPrevX[i1] - (88 + leanDisplay) <= -26)
									&& racerDepth[i1] >= 25) {
								// A side hit is a rider that was outside the ±26 window last
								// frame. The player is thrown 40 plus its own last sideways move
								// away, leans away by 4 and loses 40 + 10 * difficulty speed,
								// which is 50 on difficulty 1.
								int kM1;
								if ((kM1 = racerPrevX[0] - racerX[0]) < 0) {
									kM1 = -kM1;
								}
								int kE = 40 + difficultyChoice * 10;
								if (racerX[i1] - (88 + leanDisplay) >= 0) {
									racerX[0] -= 40 + kM1;
									leanTarget = -4;
									racerSpeed[0] -= kE;
									if (racerSpeed[0] < 0) {
										racerSpeed[0] = 0;
									}
								} else {
									racerX[0] += 40 + kM1;
									leanTarget = 4;
									racerSpeed[0] -= kE;
									if (racerSpeed[0] < 0) {
										racerSpeed[0] = 0;
									}
								}
							}
						}
						racerPos[i1] += racerSpeed[i1];

						// Speed changes toward the target by (450 - speed) / 30, at least 1 per
						// frame.
						int kJ5;
						if ((kJ5 = (450 - racerSpeed[i1]) / 30) == 0) {
							kJ5 = 1;
						}
						int kJ11 = curvature;
						// On difficulty 0 the curve penalty triples; it is added 200 when rider 7
						// is more than 200 ahead and capped at 250.
						if (difficultyChoice == 0) {
							kJ11 = curvature * 3;
						}
						if (kJ11 < 0) {
							kJ11 = -kJ11;
						}
						if (racerDepth[7] > 200) {
							kJ11 += 200;
						}
						if (kJ11 > 250) {
							kJ11 = 250;
						}
						// The target is 350 minus the penalty, plus 15 per slot below 8: slot 1 on
						// a straight aims for 455 and slot 7 for 365, before the per-track cap.
						int kJ8 = 350 - kJ11 + (8 - i1) * 15;
						// AI speed stays fixed during the countdown.
						if (countdown == 0) {
							if (racerSpeed[i1] < kJ8) {
								racerSpeed[i1] += kJ5;
								if (racerSpeed[i1] > maxSpeeds[trackChoice]) {
									racerSpeed[i1] = maxSpeeds[trackChoice];
								}
							} else if (racerSpeed[i1] > kJ8) {
								racerSpeed[i1] -= kJ5;
							}
						}
						racerPrevX[i1] = racerX[i1];
						break;
					}

					case 2: {
						// Start/finish line: count laps and finish the race
						int kI2 = racerDepth[i1];
						racerDepth[i1] = racerPos[i1] - racerPos[0] >> 4;
						// A lap is counted when this sprite's depth drops below 20 after being at
						// least 20. The first crossing is the start; each later one closes a lap,
						// keeps the best, restarts the lap clock and starts 4 s of best-time
						// blinking.
						if (racerDepth[i1] < 20 && kI2 >= 20) {
							racerLaps[0]++;
							if (racerLaps[0] > 1) {
								if (now - lapStartTime < bestLapTime || bestLapTime == 0L) {
									bestLapTime = now - lapStartTime;
								}
								lapStartTime = now;
								bestLapFlashEnd = now + 4000L;
							}
							// The race ends on reaching lapChoice + 1 crossings, except in the
							// timed stage; grid times are computed and the end is set 5 s ahead.
							if ((raceVariant != 1 || raceStage != 1) && racerLaps[0] == lapChoice + 1) {
								computeGrid();
								raceEndTime = now + 5000L;
								// Points are given only for raceType 0 races outside variant 1
								// stage 0 and variant 3.
								if ((raceVariant != 1 || raceStage != 0) && raceVariant != 3 && raceType == 0) {
									points[0] += GameData.pointsTable[racePosition - 1];
									// AI riders take the other places in slot order, skipping the
									// player's place: with the player third, riders 1 and 2 score
									// places 1 and 2 and rider 3 scores place 4.
									int mapping = 0;
									for (int l1 = 1; l1 < 8; l1++) {
										if (mapping == racePosition - 1) {
											mapping++;
										}
										points[l1] += GameData.pointsTable[mapping];
										mapping++;
									}
									for (int j2 = 0; j2 < 8; j2++) {
										rankOrder[j2] = j2;
									}
									// Eight bubble passes order rankOrder by points, highest
									// first; riders with equal points keep their order.
									for (int k2 = 0; k2 < 8; k2++) {
										for (int i3 = 0; i3 < 7; i3++) {
											if (points[rankOrder[i3]] < points[rankOrder[i3 + 1]]) {
												int j3 = rankOrder[i3];
												rankOrder[i3] = rankOrder[i3 + 1];
												rankOrder[i3 + 1] = j3;
											}
										}
									}
								}
							}
						}
						// The type 2 sprite is freed once it is behind the player, like other
						// scenery.
						if (racerDepth[i1] < 0) {
							racerType[i1] = -1;
						}
						break;
					}

					default:
						racerDepth[i1] = racerPos[i1] - racerPos[0] >> 4;
						// Remove sprites once they are behind the player
						if (racerDepth[i1] < 0) {
							racerType[i1] = -1;
						}
						break;
				}
			}
		}
		// Sort sprites far to near for drawing
		for (int i5 = 0; i5 < 30; i5++) {
			sortKey[i5] = racerPos[i5];
			drawOrder[i5] = i5;
		}
		// The player's key gains speed + 100, so sprites up to that far in front sort after the
		// bike and are drawn over it.
		sortKey[0] += racerSpeed[0] + 100;
		for (int i5 = 0; i5 < 30; i5++) {
			for (int i6 = 0; i6 < 29; i6++) {
				if (sortKey[drawOrder[i6]] <= sortKey[drawOrder[i6 + 1]]) {
					int i7 = drawOrder[i6];
					drawOrder[i6] = drawOrder[i6 + 1];
					drawOrder[i6 + 1] = i7;
				}
			}
		}
	}

	// Compute the result times of the other riders around the player's time
	private final void computeGrid() {
		// Spreads nine times around the player's best lap (or the first rival time when there is
		// none). Slot j gets base + (j - (position - 1)) * gap, where the gap is 238 to 952 ms
		// depending on frameCount, so the player's own slot equals the base. With position 3 and
		// gap 476, slot 0 is base - 952.
		int j = 238 * ((GameScreen.frameCount & 3) + 1);
		long k;
		if ((k = bestLapTime) == 0L) {
			k = GameData.rivalLapTimes[0];
		}
		for (int j1 = 0; j1 < 9; j1++) {
			int k1 = j1 - (racePosition - 1);
			gridTimes[j1] = (int) k + k1 * j;
		}
	}

	/**
	 * Loads /res/<name>.png; on failure it logs, sets needsRepaint so the loading screen restarts,
	 * and returns null.
	 */
	private final Image loadPng(String fileName) {
		try {
			return Image.createImage(new StringBuffer().append("/res/").append(fileName).append(".png").toString());
		} catch (Exception exception) {
			ResourceLoader.logError(exception);
			GameScreen.needsRepaint = true;
			return null;
		}
	}

	// Loads the startup assets one step at a time
	private final void loadStep(int step) {
		// Startup loader for steps 0 to 28, one per frame from screen 0; steps without a case do
		// nothing. Order matters: step 7 needs images[0] from step 5, step 19 needs dataBuffer and
		// gameData from steps 15 and 16, and step 24 needs them too. An exception resets the
		// counter to 0, and the caller's increment then resumes at step 1, which releases
		// everything.
		try {
			switch (step) {
				// Releases every loaded asset and the string table, so a restarted load does not
				// keep two copies in memory.
				case 1:
					splashImage = null;
					crashImage = null;
					numberImage = null;
					backgroundImage = null;
					iconsImage = null;
					clearImages(super.images);
					speedoImage = null;
					dataBuffer = null;
					gameData = null;
					resourceBuffer = null;
					endingData = null;
					super.strings = null;
					GameScreen.soundReady = false;
					collectGarbage();
					break;

				case 2:
					// Strings are loaded into ioBuffer for the current language; the rider name
					// slots are then overwritten with set A.
					super.strings = new String[216];
					GameScreen.loadStrings(ioBuffer, super.strings, languageIndex);
					copyRiderNamesA();
					splashImage = loadPng("spl");
					break;

				case 5:
					super.images[0] = loadPng("H");
					break;

				case 7:
					computeLayout();
					break;

				case 8:
					renderer.trackData = readIntTable(renderer.trackData, 4, "M_BI");
					break;

				case 15:
					dataBuffer = readFile(dataBuffer, 3752, "M_BP");
					break;

				case 16:
					gameData = readFile(gameData, 2322, "M_OB");
					break;

				case 19:
					numberImage = loadPng("nums");
					speedoImage = buildImage(gameData, 1837, dataBuffer, 2955);
					iconsImage = buildImage(gameData, 2052, dataBuffer, 2955);
					break;

				case 20:
					resourceBuffer = readFile(resourceBuffer, 6744, "M_BK");
					// Reads the palette chunk into colorBuffer from byte 4 on, then copies its
					// length, still in tmpBytes, to bytes 0 to 3, which gives colorBuffer the
					// length-prefixed layout buildImage expects.
					readChunk(colorBuffer, false, 4786, 4, "M_RP");
					System.arraycopy(tmpBytes, 0, colorBuffer, 0, 4);
					break;

				case 24:
					backgroundImage = buildImage(gameData, 1260, dataBuffer, 2955);
					break;

				case 26:
					endingData = readFile(endingData, 311, "M_ED");
					break;

				case 28:
					// The looping sound is opened last, once all images are built.
					GameScreen.soundPlayer = new SoundClip("/res/loop");
					break;

				default:
					break;
			}
		} catch (Exception exception) {
			ResourceLoader.logError(exception);
			loadProgress = 0;
		}
	}

	// Draw HUD numbers from the digit strip image
	public final void drawDigits(Graphics graphics, int x, int y, int number, int option) {
		// Draws up to three digits of a number from 0 to 999. Digit d is shown by clipping a 3 by
		// 5 cell and shifting the strip image left by d * 3. With option 0, leading zeros are
		// skipped and the remaining digits move left, so 7 draws one cell at x and 42 draws two.
		int skipped = 0;
		int rest = 0;
		int digits[] = new int[3];
		digits[0] = (number / 100);
		rest = (number - (digits[0]) * 100);
		digits[1] = (rest / 10);
		digits[2] = (rest - (digits[1]) * 10);
		if (option == 0) {
			if (digits[0] == 0) {
				skipped = 1;
			}
			if (digits[0] == 0 && digits[1] == 0) {
				skipped = 2;
			}
		}

		for (int digit = skipped; digit < 3; digit++) {
			graphics.setClip(x + digit * 4 - skipped * 4, (y), 3, 5);
			graphics.drawImage(numberImage, (x + digit * 4 - skipped * 4 - digits[digit] * 3), (y), 0);
		}

		// Restores the full-screen clip for the drawing that follows.
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// Reads one length-prefixed chunk from a packed resource file
	private final byte[] readChunk(byte[] buffer, boolean allocate, int offset, int at, String name) {
		// Opens /res/<name>.spg, checks the 4-byte magic, skips to offset (counted from the file
		// start), reads a little-endian length into dataSize, then reads that many bytes into
		// buffer at 'at'. With allocate set, a new buffer of exactly that size is made first.
		// Failure sets needsRepaint and returns null.
		try {
			InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).append(".spg").toString());
			if (null == stream) {
				GameScreen.needsRepaint = true;
				return null;
			}
			DataInputStream in = new DataInputStream(stream);
			if (null == in) {
				GameScreen.needsRepaint = true;
				return null;
			}
			in.readFully(tmpBytes, 0, 4);
			if (!GameScreen.bytesToString(tmpBytes, 0, 4).equals("SPNG")) {
				// wrong magic
				GameScreen.needsRepaint = true;
				return null;
			}
			// After the magic the stream is at byte 4, so skipping offset - 4 lands on the chunk's
			// length field.
			in.skipBytes(offset - 4);
			in.readFully(tmpBytes, 0, 4);

			dataSize = readIntLE(tmpBytes, 0);

			if (allocate) {
				buffer = new byte[dataSize];
			}
			in.readFully(buffer, at, dataSize);
			in.close();
			return buffer;
		} catch (Exception exception) {
			ResourceLoader.logError(exception);
			GameScreen.needsRepaint = true;
			return null;
		}
	}

	// Reads the start of a resource file into a new buffer
	private final byte[] readFile(byte[] buffer, int size, String name) {
		// Reads exactly size bytes from the start of the file into a new array, with no magic
		// check and no length prefix; the array passed in is only replaced.
		try {
			InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/res/").append(name).append(".spg").toString());
			if (null == stream) {
				GameScreen.needsRepaint = true;
				return null;
			}
			DataInputStream in = new DataInputStream(stream);
			if (null == in) {
				GameScreen.needsRepaint = true;
				return null;
			}
			buffer = new byte[size];

			in.readFully(buffer);
			in.close();
			return buffer;
		} catch (Exception exception) {
			ResourceLoader.logError(exception);
			GameScreen.needsRepaint = true;
			return null;
		}
	}

	// Reads a chunk of big endian ints
	private final int[] readIntTable(int[] table, int offset, String name) {
		// Reads the chunk at offset into ioBuffer and decodes it as big-endian ints, dataSize / 4
		// of them, so a 32-byte chunk gives 8 ints. The array passed in is replaced, and a chunk
		// must fit in ioBuffer's 5120 bytes.
		try {
			readChunk(ioBuffer, false, offset, 0, name);
			table = new int[dataSize >> 2];
			offset = 0;
			for (int k = 0; k < dataSize; k += 4) {
				table[offset] = readIntBE(ioBuffer, k);
				offset++;
			}

			return table;
		} catch (Exception exception) {
			ResourceLoader.logError(exception);
			GameScreen.needsRepaint = true;
			return null;
		}
	}

	// Copies a length-prefixed block from one buffer into another
	private final byte[] copyBlock(byte[] from, byte[] to, int offset, int at) {
		// Reads the little-endian length at offset and copies the bytes that follow it into 'to'
		// at 'at', leaving the length in dataSize for the caller.
		System.arraycopy(from, offset, tmpBytes, 0, 4);
		dataSize = readIntLE(tmpBytes, 0);
		System.arraycopy(from, offset + 4, to, at, dataSize);
		return to;
	}

	// Builds a PNG from a shared header block and an image data block
	private final Image buildImage(byte[] body, int bodyOffset, byte[] header, int headerOffset) {
		// Builds image bytes in ioBuffer from a header block of H bytes and a body block of B
		// bytes. The final H + B bytes are the body's last 33 bytes, then the whole header, then
		// the rest of the body; a 100-byte header and 500-byte body give 600 bytes. Both blocks
		// must fit after the first 33 bytes of ioBuffer.
		try {
			int length = 0;
			copyBlock(header, ioBuffer, headerOffset, 33);
			System.arraycopy(ioBuffer, 33, ioBuffer, 0, 33);
			length = 33 + dataSize;
			copyBlock(body, ioBuffer, bodyOffset, length);
			length += dataSize - 33;
			// Moves the body's last 33 bytes, which sit just past the image length, to the front
			// of the buffer.
			System.arraycopy(ioBuffer, length, ioBuffer, 0, 33);
			return Image.createImage(ioBuffer, 0, length);
		} catch (Exception exception) {
			ResourceLoader.logError(exception);
			GameScreen.needsRepaint = true;
			return null;
		}
	}

	/**
	 * Reads a little endian int
	 */
	private final int readIntLE(byte[] d, int i) {
		// Bytes are masked with 0xff so signed bytes do not spread sign bits; {0x10, 0x27, 0, 0}
		// gives 10000.
		return (d[i] & 0xff) + ((d[i + 1] & 0xff) << 8) + ((d[i + 2] & 0xff) << 16) + ((d[i + 3] & 0xff) << 24);
	}

	/**
	 * Like readIntLE but big endian
	 */
	private final int readIntBE(byte[] d, int i) {
		// {0, 0, 0x27, 0x10} gives 10000.
		return (d[i + 3] & 0xff) + ((d[i + 2] & 0xff) << 8) + ((d[i + 1] & 0xff) << 16) + ((d[i] & 0xff) << 24);
	}

	/**
	 * Dark grey for raceType 0, dark yellow-grey otherwise, with a white rule at y 17 under the
	 * title.
	 */
	public final void drawBackground(Graphics graphics) {
		if (raceType == 0) {
			graphics.setColor(0x222222);
		} else {
			graphics.setColor(0x222200);
		}
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xffffff);
		graphics.drawLine(0, 17, screenWidth, 17);
	}

	/**
	 * Saves the screen, layout and selection as the one-level "back" target; restoreState returns
	 * to it, as the back soft key and the value-picking actions do.
	 */
	private final void saveState() {
		savedScreen = super.currentScreen;
		savedLayoutIndex = layoutIndex;
		savedSelectedItem = selectedItem;
	}

	private final void restoreState() {
		super.currentScreen = savedScreen;
		layoutIndex = savedLayoutIndex;
		selectedItem = savedSelectedItem;
	}

	/**
	 * Sets each of the itemCount items to the default colour, idle state and angle 20, with delays
	 * 2, 6, 10 and so on, then marks the selected item; it covers itemCount entries, not the
	 * layout's row count.
	 */
	private final void initMenuItems() {
		byte tmp = 2;
		for (int i = 0; i < itemCount; i++) {
			itemColors[i] = itemColors[itemCount];
			itemStates[i] = 0;
			itemAngles[i] = 20;
			itemDelays[i] = tmp;
			tmp += 4;
		}

		itemStates[selectedItem] = 1;
	}

	// Initialize menu item states and colors
	private final void initMenu(byte count, int defaultColor, int titleRgb, int softKeyRgb, int left, int top, int fontAdjust) {
		// Each array has one extra slot, which holds the default colour used by fading and by
		// several panels.
		itemColors = new int[count + 1];
		itemAngles = new int[count + 1];
		itemStates = new byte[count + 1];
		itemDelays = new byte[count + 1];
		itemCount = count;
		itemColors[itemCount] = defaultColor;
		initMenuItems();
		titleColor = titleRgb;
		softKeyColor = softKeyRgb;
		marginX = left;
		marginY = top;
		selectedItem = 0;
		itemStates[0] = 1;
		layoutIndex = 0;
		// The font heights are adjusted by adding, so each call shifts them again.
		fontDefaultHeight += fontAdjust;
		fontSmallHeight += fontAdjust;
		fontLargeHeight += fontAdjust;
	}

	private final int getMenuX() {
		return marginX;
	}

	private final int getMenuY() {
		return marginY;
	}

	// Arrow cursor for list menus (left/right arrows)
	private final void drawCursorBrackets(Graphics graphics, int left, int right, int j, int k) {
		// Two outward-pointing triangles four columns wide: column l runs from j + l to j + 6 - l,
		// at left - l and right + l.
		graphics.setColor(k);
		for (int l = 0; l < 4; l++) {
			graphics.drawLine((left - l), (j + l), (left - l), (j + 6 - l));
			graphics.drawLine((right + l), (j + l), (right + l), (j + 6 - l));
		}
	}

	// Triangle arrows showing that more pages exist
	private final void drawMenuHeader(Graphics graphics, int xPos, int yPos, boolean leftFlag,
									  boolean rightFlag) {
		// Draws an upward triangle at xPos when leftFlag is set and a downward one 10 pixels to
		// the left when rightFlag is set; callers pass "not first item" and "more to come".
		graphics.setColor(0xfffff0);
		if (leftFlag) {
			for (int i = 0; i < 4; i++) {
				graphics.drawLine((xPos + i), (yPos + i - 2), (xPos - i), (yPos + i - 2));
			}
		}
		if (rightFlag) {
			for (int j = 0; j < 4; j++) {
				graphics.drawLine((xPos - 10 + j), (yPos - j), (xPos - 10 - j), (yPos - j));
			}
		}
	}

	// Draws '|'-separated lines of text; returns false when the text ran out
	private final boolean drawTextLines(Graphics graphics, int start, int x, int y, int height, int lineHeight, String s,
										int color, boolean centered) {
		// Skips the first start lines by finding '|' separators, then draws up to height /
		// lineHeight lines. Every line must end with '|', and an empty line takes space without
		// drawing. Returns false when the text ran out inside the window.
		int pos = 0;
		int lines = height / lineHeight;
		int lineY = y;
		boolean more = true;
		for (int skip = 0; skip < start; skip++) {
			pos += s.indexOf('|', pos) - pos + 1;
		}

		for (int line = start; line < start + lines; line++) {
			if (pos >= s.length()) {
				more = false;
				break;
			}
			tmpText = s.substring(pos, s.indexOf('|', pos));
			int length;
			if ((length = s.indexOf('|', pos) - pos) > 0) {
				if (centered) {
					drawCentered(graphics, tmpText, lineY, color);
				} else {
					GameScreen.drawText(graphics, tmpText, x, lineY, color);
				}
			}
			lineY += lineHeight;
			pos += length + 1;
		}

		return more;
	}

	// Championship status lines of the career screens
	private final void drawCareerStatus(Graphics graphics, int left, int top, int round) {
		// For raceType 0 only: shows whether round + 1 is the current round, a later one or a
		// finished one, then the standing ('--' in round 1) and the player's points.
		setDefaultFont(graphics);
		int x = left + 0;
		if (raceType == 0) {
			if (seasonRound == round + 1) {
				GameScreen.drawText(graphics, super.strings[197], x, top + 2, 16776960);
			} else if (seasonRound < round + 1) {
				GameScreen.drawText(graphics, super.strings[196], x, top + 2, 16711680);
			} else {
				GameScreen.drawText(graphics, super.strings[199], x, top + 2, 12632256);
			}
			int rowY = top + (fontDefaultHeight + 6);
			if (seasonRound == 1) {
				GameScreen.drawText(graphics, new StringBuffer().append(super.strings[202]).append(" --").toString(),
						x, rowY, 14737632);
			} else {
				GameScreen.drawText(graphics,
						new StringBuffer().append(super.strings[202]).append(" ").append(standingPos).toString(), x, rowY,
						14737632);
			}
			int pointsY = rowY + (fontDefaultHeight + 8);
			GameScreen.drawText(graphics,
					new StringBuffer().append(super.strings[198]).append(" ").append(points[0]).toString(), x, pointsY,
					14737632);
		}
	}

	// Horizontal line drawing
	private final void drawDivider(Graphics graphics, int x, int y, int width, int height) {
		int lineY = y - 3;
		graphics.setColor(0xffffff);
		graphics.drawLine(x, lineY, x + width, lineY);
	}

	/**
	 * Draws the extra panel chosen by the layout's column 6, or panel 16 for race results. Several
	 * panels also read keys and change game state (name entry, upgrades, results). Most slide in
	 * by an x shift taken from the sine table at the third item's angle plus 90. The font is saved
	 * at entry and restored at exit.
	 */
	private final void drawMenuScreen(Graphics graphics, int i) {
		int l = fontDefaultHeight + 2;
		saveFont(graphics);
		setDefaultFont(graphics);
		switch (i) {
			case 1:
			case 5:
			case 14: {
				// Settings summary anchored above the soft-key bar: track, weather, rider and
				// difficulty on four lines.
				int j = screenHeight - imageValues[2] - l * 4 - marginY * 3 - 3;
				short k = TrackRenderer.sineTable[itemAngles[2] + 90];
				drawDivider(graphics, 0 + k, j, screenWidth, l * 4 + marginY * 2);
				j += marginY;
				GameScreen.drawText(graphics, new StringBuffer().append(super.strings[82]).append(": ")
						.append(super.strings[102 + trackChoice]).toString(), marginX + k, j, itemColors[itemCount]);
				j += l;
				if (i == 14) {
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[83]).append(": ")
							.append(super.strings[89 + weatherChoice]).toString(), marginX + k, j, itemColors[itemCount]);
				} else {
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[83]).append(": ")
							.append(super.strings[89 + weatherChoice]).toString(), marginX + k, j, itemColors[itemCount]);
				}
				j += l;
				GameScreen.drawText(graphics, new StringBuffer().append(super.strings[77]).append(": ")
						.append(super.strings[22 + riderChoice]).toString(), marginX + k, j, itemColors[itemCount]);
				GameScreen.drawText(graphics, new StringBuffer().append(super.strings[93]).append(": ")
						.append(super.strings[69 + difficultyChoice]).toString(), marginX + k, j + l, itemColors[itemCount]);
				break;
			}

			case 2: {
				// Bike card for the selected row: for raceType 0, two description lines and two
				// number ovals, then four stat bars whose filled width is the bike's stat in
				// pixels.
				int j = imageValues[0] + 2;
				short k = TrackRenderer.sineTable[itemAngles[2] + 90];
				drawDivider(graphics, 0 + k, j + l + marginY, screenWidth, screenHeight - j * 2 - l - marginY);
				int rowY = j + (marginY + marginY + l + 0);
				if (raceType == 0) {
					int textX = marginX + marginX;
					for (int line = 0; line < 2; line++) {
						GameScreen.drawText(graphics, super.strings[141 + selectedItem * 3 + line], textX + k,
								rowY + line * l, 16777215);
					}
					int ovalY = rowY + (marginY + l * 2 + 0);
					graphics.setColor(16777215);
					graphics.fillArc(10 + k, ovalY, 26, 16, 0, 360);
					graphics.fillArc(44 + k + 0, ovalY, 26, 16, 0, 360);
					graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					GameScreen.drawText(graphics, super.strings[94 + selectedItem], 14 + k, ovalY + 1, 0);
					GameScreen.drawText(graphics, GameData.riderNumbers[selectedItem], 52 + k + 0, ovalY + 1, 0);
					rowY = ovalY + (16 + marginY + 2);
				}
				setDefaultFont(graphics);
				for (int bar = 0; bar < 4; bar++) {
					graphics.setColor(8421504);
					graphics.fillRect(marginX + k, rowY + bar * (l + 1), screenWidth - marginX * 2, l);
					graphics.setColor(15790080);
					graphics.fillRect(marginX + k, rowY + bar * (l + 1), GameData.bikeStats[selectedItem][bar], l);
					tmpText = super.strings[78 + bar];
					GameScreen.drawText(graphics, tmpText, (screenWidth - fontDefault.stringWidth(tmpText)) / 2 + k,
							rowY + 1 + bar * (l + 1), 0);
				}
				drawMenuHeader(graphics, screenWidth / 2, screenHeight - imageValues[2] / 2, selectedItem != 0,
						UiLayoutData.layoutTable[layoutIndex][7] - 1 != selectedItem);
				break;
			}

			case 3: {
				// Track card in the right half: name, description for raceType 0, laps and the
				// track's best time.
				int j = screenWidth / 2;
				int k = imageValues[0] + marginY;
				int i1 = TrackRenderer.sineTable[itemAngles[2] + 90] + 0;
				drawDivider(graphics, j + i1 - marginX, k, j + marginX, imageValues[1] - marginY * 2);
				k += 4;
				GameScreen.drawText(graphics, super.strings[102 + selectedItem + raceType], j + i1, k, 0xffffff);
				k += l;
				if (raceType == 0) {
					GameScreen.drawText(graphics, super.strings[117 + selectedItem + raceType], j + i1, k, 0xc0c0c0);
					k += l;
				}
				GameScreen.drawText(graphics, new StringBuffer().append(super.strings[45]).append(": ")
						.append(super.strings[84 + lapChoice]).toString(), j + i1, k, 0xc0c0c0);
				k += l;
				GameScreen.drawText(graphics, new StringBuffer().append(super.strings[133]).append(": ").toString(),
						j + i1, k, 0xc0c0c0);
				GameScreen.drawText(graphics, new StringBuffer().append("")
						.append(formatTime(GameData.bestTimes[(selectedItem + raceType) * 8])).toString(),
						j + i1, k + l, 0xc0c0c0);
				break;
			}

			case 6: {
				// Profile summary: name and team for the current race type, plus bike and
				// nationality for raceType 0.
				int k = screenHeight - imageValues[2] - l * 4 - marginY * 3;
				short j1 = TrackRenderer.sineTable[itemAngles[2] + 90];
				drawDivider(graphics, 0 + j1, k, screenWidth, l * 4 + marginY * 2);
				k += marginY;
				String s;
				String s2;
				if (raceType == 0) {
					s = String.valueOf(playerName);
					s2 = String.valueOf(teamName);
				} else {
					s = String.valueOf(extremeName);
					s2 = String.valueOf(extremeTeamName);
				}
				GameScreen.drawText(graphics, new StringBuffer().append(super.strings[64]).append(": ").append(s).toString(),
						marginX + j1, k, itemColors[itemCount]);
				k += l;
				GameScreen.drawText(graphics, new StringBuffer().append(super.strings[65]).append(": ").append(s2).toString(),
						marginX + j1, k, itemColors[itemCount]);
				k += l;
				if (raceType == 0) {
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[66]).append(": ")
							.append(super.strings[142 + bikeChoice * 3]).toString(), marginX + j1, k, itemColors[itemCount]);
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[67]).append(": ")
							.append(super.strings[117 + nationalityChoice]).toString(), marginX + j1, k + l, itemColors[itemCount]);
				}
				break;
			}

			case 7:
			case 8: {
				// Name entry keyboard
				int j = imageValues[0];
				short k = TrackRenderer.sineTable[itemAngles[2] + 90];
				drawDivider(graphics, 0 + k, j + marginY + 0, screenWidth, screenHeight - j * 2);
				String name;
				int nameLen;
				String team;
				int teamLen;
				if (raceType == 0) {
					name = String.valueOf(playerName);
					nameLen = nameLength;
					team = String.valueOf(teamName);
					teamLen = teamLength;
				} else {
					name = String.valueOf(extremeName);
					nameLen = extremeNameLength;
					team = String.valueOf(extremeTeamName);
					teamLen = extremeTeamLength;
				}
				int l2;
				if (i == 7) {
					l2 = nameLen;
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[64]).append(": ").append(name)
							.toString(), k + 2, screenHeight - (l << 2) + 0, 0xffff00);
				} else {
					l2 = teamLen;
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[65]).append(": ").append(team)
							.toString(), k + 2, screenHeight - (l << 2) + 0, 0xffff00);
				}
				int gridY = imageValues[0] + marginY;
				int j6 = gridY + 1;
				// The grid shows charSet 0 to 35 as three full rows of ten and a fourth row of
				// six; the two special keys sit on the fifth row.
				for (int i6 = 0; i6 < 10; i6++) {
					graphics.setColor(4210752);
					graphics.fillRect(4 + i6 * 12 + k, gridY + 0 * (l + 2), 12, l);
					graphics.fillRect(4 + i6 * 12 + k, gridY + 1 * (l + 2), 12, l);
					graphics.fillRect(4 + i6 * 12 + k, gridY + 2 * (l + 2), 12, l);
					if (i6 < 6) {
						graphics.fillRect(4 + i6 * 12 + k, gridY + 3 * (l + 2), 12, l);
					}
					GameScreen.drawText(graphics, GameData.charSet[i6], 7 + i6 * 12 + k, 0 * (l + 2) + j6, 0xffffff);
					GameScreen.drawText(graphics, GameData.charSet[i6 + 10], 7 + i6 * 12 + k, 1 * (l + 2) + j6, 0xffffff);
					GameScreen.drawText(graphics, GameData.charSet[i6 + 20], 7 + i6 * 12 + k, 2 * (l + 2) + j6, 0xffffff);
					GameScreen.drawText(graphics, GameData.charSet[i6 + 30], 7 + i6 * 12 + k, 3 * (l + 2) + j6, 0xffffff);
				}

				int keyY = gridY + 0 + 1;
				GameScreen.drawText(graphics, GameData.specialKeyLabels[0 + (keyboardPage << 1)], 4 + k,
						4 * (l + 2) + keyY, 0xffffff);
				GameScreen.drawText(graphics, GameData.specialKeyLabels[1 + (keyboardPage << 1)],
						4 + k + fontDefault.stringWidth(GameData.specialKeyLabels[0 + (keyboardPage << 1)]) + 6,
						4 * (l + 2) + keyY, 0xffffff);
				graphics.setColor(itemColors[0]);
				if (keyCursor == 40) {
					graphics.drawRect(3 + k, gridY + 4 * (l + 2) + 0,
							fontDefault.stringWidth(GameData.specialKeyLabels[0 + (keyboardPage << 1)]) + 2, l);
				} else if (keyCursor == 41) {
					graphics.drawRect(3 + k + fontDefault.stringWidth(GameData.specialKeyLabels[0 + (keyboardPage << 1)]) + 6,
							gridY + 4 * (l + 2) + 0,
							fontDefault.stringWidth(GameData.specialKeyLabels[1 + (keyboardPage << 1)]) + 2, l);
				} else {
					graphics.drawRect(4 + k + (keyCursor - keyCursor / 10 * 10) * 12, gridY + keyCursor / 10 * (l + 2), 12, l);
				}
				if (l2 > 0) {
					tmpText = super.strings[3];
					drawText(graphics, "RETAIN", tmpText, softKeyColor);
				}
				if (GameScreen.keyActive == 1) {
					if ((GameScreen.keyState & 0x10) == 16 || (GameScreen.keyState & 0x100) == 256) {
						if (keyCursor == 40) {
							// space key
							if (l2 < 8) {
								if (i == 7) {
									if (raceType == 0) {
										playerName[l2] = ' ';
									} else {
										extremeName[l2] = ' ';
									}
								} else if (raceType == 0) {
									teamName[l2] = ' ';
								} else {
									extremeTeamName[l2] = ' ';
								}
								l2++;
							}
						} else if (keyCursor == 41) {
							// delete key
							if (l2 > 0) {
								// Delete steps back one character and blanks that cell; at length
								// 0 it blanks cell 0.
								l2--;
							}
							if (i == 7) {
								if (raceType == 0) {
									playerName[l2] = ' ';
								} else {
									extremeName[l2] = ' ';
								}
							} else if (raceType == 0) {
								teamName[l2] = ' ';
							} else {
								extremeTeamName[l2] = ' ';
							}
						} else {
							char[] ac = GameData.charSet[keyCursor].toCharArray();
							if (l2 < 8) {
								if (i == 7) {
									if (raceType == 0) {
										playerName[l2] = ac[0];
									} else {
										extremeName[l2] = ac[0];
									}
								} else if (raceType == 0) {
									teamName[l2] = ac[0];
								} else {
									extremeTeamName[l2] = ac[0];
								}
							}
							if (l2 < 8) {
								l2++;
							}
						}
					}
					// Key bit 0x200 confirms once at least one character exists, going to screen
					// 41 for raceType 0 or 38 otherwise.
					if (l2 > 0 && (GameScreen.keyState & 0x200) == 512) {
						if (raceType == 0) {
							gotoScreen(41);
						} else {
							gotoScreen(38);
						}
					}
					// Movement skips the unused keys 36 to 39: right from 35 goes to 40, left from
					// 40 goes to 35, down from the fourth row or from 41 lands on 40, and up from
					// 40 or 41 goes to 30 or 31.
					if ((GameScreen.keyState & 8) == 8) {
						if (keyCursor < 41) {
							keyCursor++;
						}
						if (keyCursor == 36) {
							keyCursor = 40;
						}
					}
					if ((GameScreen.keyState & 4) == 4) {
						if (keyCursor > 0) {
							keyCursor--;
						}
						if (keyCursor == 39) {
							keyCursor = 35;
						}
					}
					if ((GameScreen.keyState & 2) == 2) {
						if (keyCursor < 40) {
							keyCursor += 10;
						}
						if (keyCursor > 35) {
							keyCursor = 40;
						}
					}
					if ((GameScreen.keyState & 1) == 1 && keyCursor >= 10) {
						keyCursor -= 10;
					}
					GameScreen.keyActive = 0;
				}
				// The edited length is written back to the field that matches this panel and race
				// type.
				if (i == 7) {
					if (raceType == 0) {
						nameLength = l2;
						break;
					}
					extremeNameLength = l2;
					break;
				}
				if (raceType == 0) {
					teamLength = l2;
					break;
				}
				extremeTeamLength = l2;
				break;
			}

			case 9: {
				int j = imageValues[0] + 2;
				short k = TrackRenderer.sineTable[itemAngles[2] + 90];
				drawDivider(graphics, 0 + k, j + l + marginY, screenWidth, screenHeight - j * 2 - 8);
				// Rider profile text for the selected row, drawn as '|'-separated lines.
				int textY = j + (marginY + marginY + l);
				drawTextLines(graphics, 0, marginX + k, textY, imageValues[1] - marginY, l,
						super.strings[143 + 3 * bikeRiders[selectedItem]], 16777215, false);
				drawMenuHeader(graphics, screenWidth / 2, screenHeight - imageValues[2] / 2, selectedItem != 0,
						UiLayoutData.layoutTable[layoutIndex][7] - 1 != selectedItem);
				break;
			}

			case 11:
			case 17: {
				// Upgrade points distribution
				int k = screenHeight / 2 - 4;
				short j3 = TrackRenderer.sineTable[itemAngles[2] + 90];
				if (upgradePointsLeft == 0) {
					drawText(graphics, super.strings[7], "RETAIN", softKeyColor);
				}
				drawDivider(graphics, 0 + j3, k, screenWidth, k - imageValues[2] - marginY);
				k += marginY;
				tmpText = new StringBuffer().append(super.strings[74]).append(": ").append(upgradePoints).append(", ")
						.append(super.strings[75]).append(": ").append(upgradePointsLeft).toString();
				GameScreen.drawText(graphics, tmpText, (screenWidth - fontDefault.stringWidth(tmpText)) / 2 + j3, k, 0xffffff);
				int l3 = k + l;
				for (int j4 = 0; j4 < 4; j4++) {
					graphics.setColor(0xffff00);
					graphics.fillRect(marginX + j3, l3, screenWidth - marginX * 2, l + 2);
					graphics.setColor(0xff0000);
					graphics.fillRect(marginX + j3, l3, plannedUpgrades[j4], l + 2);
					tmpText = new StringBuffer().append(super.strings[78 + j4]).append(": ").append(plannedUpgrades[j4]).toString();
					GameScreen.drawText(graphics, tmpText, (screenWidth - fontDefault.stringWidth(tmpText)) / 2 + j3, l3 + 2, 0);
					if (selectedItem == j4) {
						drawCursorBrackets(graphics, 10 + j3, screenWidth - 12 + j3, l3 + 3, 0);
					}
					l3 += l + 4;
				}

				if (GameScreen.keyActive == 1) {
					if ((GameScreen.keyState & 8) == 8 && upgradePointsLeft > 0) {
						plannedUpgrades[selectedItem]++;
						upgradePointsLeft--;
					} else if ((GameScreen.keyState & 4) == 4) {
						if (plannedUpgrades[selectedItem] > 0) {
							plannedUpgrades[selectedItem]--;
							upgradePointsLeft++;
						}
					} else if ((GameScreen.keyState & 1) == 1) {
						if (selectedItem != 0) {
							itemStates[selectedItem--] = 2;
							itemStates[selectedItem] = 1;
						}
					} else if ((GameScreen.keyState & 2) == 2) {
						if (selectedItem < UiLayoutData.layoutTable[layoutIndex][7] - 1) {
							itemStates[selectedItem++] = 2;
							itemStates[selectedItem] = 1;
						}
					} else if ((GameScreen.keyState & 0x100) == 256 && upgradePointsLeft == 0) {
						racePosition = 8;
						System.arraycopy(plannedUpgrades, 0, bikeUpgrades, 0, 4); // the bike rides with its upgrades
						weatherChoice = (byte) weatherChoices[GameScreen.frameCount & 3];
						if (i == 11) {
							championshipInProgress = 1;
							gotoScreen(48);
						} else {
							gotoScreen(49);
						}
					} else if ((GameScreen.keyState & 0x200) == 512 && i == 11) {
						gotoScreen(46);
					}
					GameScreen.keyActive = 0;
				}
				break;
			}

			case 12:
			case 19: {
				// Round info: round number, and for raceType 9 the cost and the funds, then
				// weather and career status.
				int i3 = screenWidth / 2;
				int k = imageValues[0] + marginY;
				int j = TrackRenderer.sineTable[itemAngles[2] + 90] + 0;
				drawDivider(graphics, i3 + j - marginX, k, i3 + marginX, imageValues[1] - marginY * 2);
				k += 4;
				int infoY;
				if (raceType == 0) {
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[201]).append(" ")
							.append(selectedItem + 1).toString(), i3 + j, k, 0xffffff);
					infoY = k + l;
				} else {
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[201]).append(" ")
							.append(selectedItem + 1).toString(), i3 + j, k, 0xffffff);
					int costY = k + l;
					// The cost shown, 1000 * item dollars, matches the check extremeFunds >= 10 *
					// item in action -25, because funds are shown times 100.
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[207]).append(" $")
							.append(1000 * selectedItem).toString(), i3 + j, costY, itemColors[itemCount]);
					int moneyY = costY + l;
					GameScreen.drawText(graphics, new StringBuffer().append(super.strings[211]).append(" $")
							.append(extremeFunds * 100).toString(), i3 + j, moneyY, itemColors[itemCount]);
					infoY = moneyY + l;
				}
				GameScreen.drawText(graphics, super.strings[89 + weatherChoice], i3 + j, infoY, itemColors[itemCount]);
				drawCareerStatus(graphics, i3 + j, infoY + l, selectedItem + raceType);
				break;
			}

			case 13: {
				int j = imageValues[0] + marginY;
				short k = TrackRenderer.sineTable[itemAngles[2] + 90];
				drawDivider(graphics, 0 + k, j, screenWidth, screenHeight / 2);
				j += marginY + 0;
				tmpText = super.strings[181 + trackChoice];
				GameScreen.drawText(graphics, tmpText, (screenWidth - fontDefault.stringWidth(tmpText)) / 2 + k, j, 0xffffff);
				j += l;
				GameScreen.drawText(graphics, super.strings[89 + weatherChoice], 16 + k, j, itemColors[itemCount]);
				drawCareerStatus(graphics, 16 + k, j + l, trackChoice);
				break;
			}

			case 15: {
				// Best times of the current track
				int base = trackChoice * 8;
				int rowY = imageValues[0] + marginY + 0;
				for (int rank = 0; rank < 8; rank++) {
					int slide = 256 - TrackRenderer.sineTable[itemAngles[rank]];
					graphics.setColor(8388608);
					graphics.fillRect(marginX - slide, rowY, 12, l + 2);
					graphics.setColor(0);
					graphics.fillRect(marginX + 12 - slide, rowY, 118, l + 2);
					GameScreen.drawText(graphics, new StringBuffer().append("").append(rank + 1).toString(),
							marginX + 3 - slide, rowY + 1, 16777215);
					GameScreen.drawText(graphics, GameData.hiScoreNamesA[rank + base], marginX + 12 + 2 - slide, rowY + 1,
							16777215);
					GameScreen.drawText(graphics, new StringBuffer().append("")
							.append(formatTime(GameData.bestTimes[rank + base])).toString(),
							marginX + 12 + 70 + 2 - slide, rowY + 1, 16776960);
					rowY += l + 0;
				}
				break;
			}

			case 16: {
				// Race results and championship standings
				int j = marginX;
				int k = marginY;
				if (showStandings > 0) {
					if (raceType == 0) {
						if (trackChoice == 8) {
							GameScreen.drawShadowedText(graphics, super.strings[34], j, k, 0xffffff);
						} else {
							GameScreen.drawShadowedText(graphics, super.strings[33], j, k, 0xffffff);
						}
					} else {
						GameScreen.drawShadowedText(graphics, super.strings[32], j, k, 0xffffff);
					}
				} else if (raceVariant == 1 && raceStage == 1) {
					GameScreen.drawShadowedText(graphics, super.strings[31], j, k, 0xffffff);
				} else {
					GameScreen.drawShadowedText(graphics, super.strings[30], j, k, 0xffffff);
				}

				int k1 = k + (l + marginY);
				if (raceVariant == 1 && raceStage == 2) {
					tmpText = super.strings[7];
				} else {
					tmpText = super.strings[5];
				}
				drawText(graphics, "RETAIN", tmpText, softKeyColor);
				// j1 walks through rider names for the other rows, skipping the player's chosen
				// rider in variant 0 and rider 0 in variant 1, so the player's name appears only
				// on the racePosition row.
				int j1 = 0;
				for (int k2 = 0; k2 < 8; k2++) {
					graphics.setColor(8388608);
					graphics.fillRect(marginX, k1, 12, l + 2);
					graphics.setColor(0);
					graphics.fillRect(marginX + 12, k1, 118, l + 2);
					GameScreen.drawText(graphics, new StringBuffer().append("").append(k2 + 1).toString(), marginX + 3,
							k1 + 1, 0xffffff);
					if (showStandings > 0) {
						if (rankOrder[k2] == 0) {
							GameScreen.drawText(graphics, String.valueOf(playerName), marginX + 12 + 2, k1 + 1, 0xffffff);
							standingPos = k2 + 1;
						} else {
							GameScreen.drawText(graphics, super.strings[22 + rankOrder[k2]], marginX + 12 + 2, k1 + 1,
									0xffffff);
						}
						GameScreen.drawTextRight(graphics,
								new StringBuffer().append("").append(points[rankOrder[k2]]).toString(), k1 + 1, 0xffff00);
						k1 += l + 0;
					} else {
						if (k2 + 1 == racePosition) {
							// player's row blinks
							if ((now & 0xffL) < 128L) {
								if (raceVariant == 0) {
									GameScreen.drawText(graphics, super.strings[22 + riderChoice], marginX + 12 + 2, k1 + 1,
											0xffffff);
								} else if (raceType == 0) {
									GameScreen.drawText(graphics, String.valueOf(playerName), marginX + 12 + 2, k1 + 1,
											0xffffff);
								} else {
									GameScreen.drawText(graphics, String.valueOf(extremeName), marginX + 12 + 2, k1 + 1,
											0xffffff);
								}
								if (raceVariant == 1 && raceStage == 2) {
									if (raceType == 0) {
										GameScreen.drawTextRight(graphics, new StringBuffer().append("")
												.append(GameData.pointsTable[racePosition - 1]).toString(), k1 + 1, 0xffff00);
									} else {
										GameScreen.drawTextRight(graphics, new StringBuffer().append("$")
												.append(GameData.bonusPoints[racePosition - 1] * 100).toString(), k1 + 1,
												0xffff00);
									}
								} else {
									GameScreen.drawTextRight(graphics,
											new StringBuffer().append("").append(formatTime(bestLapTime)).toString(), k1 + 1,
											0xffff00);
								}
							}
						} else {
							if (riderChoice == j1 && raceVariant == 0 || raceVariant == 1 && j1 == 0) {
								j1++;
							}
							GameScreen.drawText(graphics, super.strings[22 + j1], marginX + 12 + 2, k1 + 1, 0xffffff);
							if (raceVariant == 1 && raceStage == 2) {
								if (raceType == 0) {
									GameScreen.drawTextRight(graphics,
											new StringBuffer().append("").append(GameData.pointsTable[k2]).toString(), k1 + 1,
											0xffff00);
								} else {
									GameScreen.drawTextRight(graphics,
											new StringBuffer().append("$").append(GameData.bonusPoints[k2] * 100).toString(),
											k1 + 1, 0xffff00);
								}
							} else {
								GameScreen.drawTextRight(graphics,
										new StringBuffer().append("").append(formatTime(gridTimes[k2])).toString(),
										k1 + 1, 0xffff00);
							}
							j1++;
						}
						k1 += l + 0;
					}
				}
				if (GameScreen.keyActive == 1) {
					if ((GameScreen.keyState & 0x200) == 512) {
						if (raceVariant == 0) {
							if (raceType == 0) {
								setScreen(26);
							} else {
								setScreen(27);
							}
						} else if (raceVariant == 1 && raceStage == 2) {
							if (showStandings == 0 && raceType == 0) {
								showStandings = 1;
							} else {
								if (raceType == 0) {
									upgradePointsLeft = 0;
									// Places 1 to 3 give 3, 2 and 1 upgrade points; places 4 to 8
									// give none and skip the upgrade screen.
									if (racePosition < 4) {
										upgradePointsLeft = 4 - racePosition;
									}
									upgradePoints = upgradePointsLeft;
									if (upgradePointsLeft > 0) {
										setScreen(52);
									} else {
										setScreen(49);
									}
								} else {
									// Funds grow by the place's bonus times careerRound - 9, so
									// round 12 triples it.
									extremeFunds += GameData.bonusPoints[racePosition - 1] * (careerRound - 9);
									setScreen(58);
								}

								// advance to the next round
								trackChoice++;
								if (raceType == 0) {
									seasonRound++;
								} else {
									careerRound++;
								}
								weatherChoice = (byte) weatherChoices[GameScreen.frameCount & 3];
								qualified = 0;
								raceStage = 0;
								savedPosition = 8;
								racePosition = 8;
								if (raceType == 0) {
									// The championship ends after track 8 and the extreme career
									// after track 14; everything is then reset and the main menu
									// opens.
									if (trackChoice > 8) {
										resetAll();
										setScreen(25);
									}
								} else if (trackChoice > 14) {
									resetAll();
									setScreen(25);
								}
							}
						} else if (raceVariant == 1 && raceStage == 1) {
							if (raceType == 0) {
								setScreen(49);
							} else {
								setScreen(59);
							}
						}
					}
					GameScreen.keyActive = 0;
				}
				break;
			}

			case 18: {
				// Scrolling credits
				int j = imageValues[0];
				graphics.setClip(0, j, screenWidth, imageValues[1] - 10);

				for (int k4 = 0; k4 < GameData.creditsText.length; k4++) {
					if (j + k4 * l + creditsScroll > 0) {
						drawCentered(graphics, GameData.creditsText[k4], j + k4 * l + creditsScroll,
								0xffffff);
					}
					if (j + k4 * l + creditsScroll > screenHeight) {
						break;
					}
				}

				creditsScroll -= 3;
				if (creditsScroll < -(96 * l)) {
					creditsScroll = screenHeight;
				}
				graphics.setClip(0, 0, screenWidth, screenHeight);
				break;
			}

			default:
				break;
		}

		restoreFont(graphics);
	}

	/**
	 * Draws the menu for the current layout row: title from column 1, items from columns 9, 11 and
	 * so on, soft keys from columns 2 and 4, and the extra panel from column 6. Column 8 picks the
	 * style: 1 shows only the selected item, 2 the options with current values, 3 a scrolling text
	 * page, 4 a list aligned to the bottom, and anything else a list under the title.
	 */
	private final void drawItemList(Graphics graphics) {
		int layout[] = UiLayoutData.layoutTable[layoutIndex];
		saveFont(graphics);
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		GameScreen.drawShadowedText(graphics, super.strings[layout[1]], marginX, 1, titleColor);
		setDefaultFont(graphics);
		int j = fontDefaultHeight + 2;
		int k = imageValues[0] + marginY + 0;
		items: {
			if (layout[7] != 0) {
				switch (layout[8]) {
					case 1:
						GameScreen.drawText(graphics, super.strings[layout[9 + 2 * selectedItem]],
								marginX - (256 - TrackRenderer.sineTable[itemAngles[0]]), k, itemColors[selectedItem]);
						break items;

					case 2:
						// options screen with current values
						GameScreen.drawText(graphics, new StringBuffer().append(super.strings[layout[9]]).append(": ")
								.append(super.strings[84 + lapChoice]).toString(),
								marginX - (256 - TrackRenderer.sineTable[itemAngles[0]]), k + j * 0, itemColors[0]);
						GameScreen.drawText(graphics, new StringBuffer().append(super.strings[layout[11]]).append(": ")
								.append(super.strings[212 + GameScreen.soundMode]).toString(),
								marginX - (256 - TrackRenderer.sineTable[itemAngles[1]]), k + j * 1, itemColors[1]);
						GameScreen.drawText(graphics, new StringBuffer().append(super.strings[layout[13]]).append(": ")
								.append(super.strings[214 + autoAccel]).toString(),
								marginX - (256 - TrackRenderer.sineTable[itemAngles[2]]), k + j * 2, itemColors[2]);
						GameScreen.drawText(graphics, super.strings[layout[15]],
								marginX - (256 - TrackRenderer.sineTable[itemAngles[3]]), k + j * 3, itemColors[3]);
						break items;

					case 3: {
						// scrolling text page
						boolean flag;
						if ((flag = drawWrappedText(graphics, textScroll, 0, k + 8,
								imageValues[1] - marginY, j, super.strings[layout[9 + 2 * selectedItem]], 0xffffff, true))
								&& scrollDownPressed) {
							scrollDownPressed = false;
							textScroll++;
						}
						if (scrollUpPressed) {
							scrollUpPressed = false;
							textScroll--;
							if (textScroll < 0) {
								textScroll = 0;
							}
						}
						drawMenuHeader(graphics, screenWidth / 2, screenHeight - imageValues[2] / 2, textScroll != 0, flag);
						break items;
					}

					case 4:
						// With three items and line height 12, the list ends 5 pixels above the
						// soft-key bar.
						k = screenHeight - 5 - layout[7] * j - imageValues[2];
						break;

					default:
						break;
				}
				for (int i1 = 0; i1 < layout[7]; i1++) {
					// Each item enters from the left, offset by 256 minus the sine at its angle.
					int l = 256 - TrackRenderer.sineTable[itemAngles[i1]];
					GameScreen.drawText(graphics, super.strings[layout[9 + 2 * i1]], marginX - l, k + j * i1, itemColors[i1]);
				}
			}
		}
		setDefaultFont(graphics);
		String s = "";
		String s1 = "";
		// A zero in column 2 or 4 means that soft key has no label.
		if (layout[2] != 0) {
			s = super.strings[layout[2]];
		}
		if (layout[4] != 0) {
			tmpText = s1 = super.strings[layout[4]];
		}
		drawText(graphics, s, s1, softKeyColor);
		restoreFont(graphics);
		int i1;
		if ((i1 = layout[6]) != 0) {
			drawMenuScreen(graphics, i1);
		}
	}

	/**
	 * Finds the first layout row whose column 0 equals the screen number; when none matches,
	 * layoutIndex keeps its old value and false is returned.
	 */
	private final boolean selectLayout(byte next) {
		boolean success = false;
		int j = UiLayoutData.layoutTable.length;
		for (int index = 0; index < j; index++) {
			if (UiLayoutData.layoutTable[index][0] == next) {
				layoutIndex = (byte) index;
				success = true;
				break;
			}
		}

		return success;
	}

	// Positive values open a screen, negative values run a menu action
	private final void gotoScreen(int next) {
		// Opening a screen saves the current one for "back", resets the selection and restarts the
		// credits scroll from the bottom; screen 25 also goes back to raceType 0 with the first
		// set of rider names.
		if (next >= 0) {
			if (next == 25) {
				raceType = 0;
				copyRiderNamesA();
			}
			saveState();
			selectedItem = 0;
			setScreen(next);
			creditsScroll = screenHeight;
		} else {
			switch (next) {
				case -39:
					// Start a fresh extreme career or championship and save settings before going
					// to its menu.
					resetExtremeCareer();
					GameData.saveSettings(0);
					setScreen(27);
					break;

				case -38:
					resetChampionship();
					GameData.saveSettings(0);
					setScreen(26);
					break;

				case -36:
					// Continue a saved career: load the player table, clear qualification and load
					// that race type's rider names.
					GameData.syncPlayerTable(1);
					GameData.saveSettings(1);
					qualified = 0;
					copyRiderNamesB();
					setScreen(27);
					break;

				case -35:
					// New extreme career: grid reset, raceType 9, second set of rider names, and a
					// fresh player table.
					qualified = 0;
					racePosition = 8;
					savedPosition = 8;
					raceType = 9;
					copyRiderNamesB();
					GameData.syncPlayerTable(0);
					setScreen(58);
					break;

				case -34:
					GameData.syncPlayerTable(0);
					resetExtremeCareer();
					setScreen(38);
					break;

				case -33:
					GameData.syncPlayerTable(0);
					resetChampionship();
					setScreen(41);
					break;

				case -32:
					GameData.syncPlayerTable(1);
					GameData.saveSettings(1);
					qualified = 0;
					copyRiderNamesA();
					setScreen(26);
					break;

				case -31:
					// Back to the pre-race screen with the saved grid slot.
					racePosition = savedPosition;
					if (raceType == 0) {
						setScreen(8);
						break;
					}
					setScreen(9);
					break;

				case -29:
					// Pause exit: a screen number opens that screen (25 also switches to the first
					// set of rider names). -30 instead stops the bike, ends the session 0.5 s
					// later, ranks the lap and resumes, so the race loop handles the end.
					if (pauseExitScreen >= 0) {
						if (pauseExitScreen == 25) {
							raceType = 0;
							copyRiderNamesA();
						}
						setScreen(pauseExitScreen);
						break;
					}
					if (pauseExitScreen == -30) {
						racerSpeed[0] = 0;
						raceEndTime = now + 500L;
						computeRank();
						computeGrid();
						resumeGame();
					}
					break;

				case -28:
					setScreen(pauseResumeScreen);
					break;

				case -27:
					qualified = 0;
					racePosition = 8;
					savedPosition = 8;
					raceType = 0;
					copyRiderNamesA();
					GameData.syncPlayerTable(0);
					setScreen(48);
					break;

				case -26:
					GameScreen.stopRequested = true;
					break;

				case -25:
					// A track costs 10 * item in fund units; when the player cannot afford it,
					// nothing happens and the list animation is not reset.
					if (extremeFunds >= 10 * selectedItem) {
						trackChoice = (byte) (selectedItem + 9);
						careerRound = trackChoice + 1;
						setScreen(59);
						break;
					}
					return;

				case -24:
					extremeCareerInProgress = 1;
					// Starts the extreme career with the chosen difficulty.
					difficultyChoice = selectedItem;
					setScreen(58);
					break;

				case -23:
					autoAccel = selectedItem;
					GameData.saveSettings(1);
					setScreen(28);
					break;

				case -22:
					// Choosing sound mode 1 also allows sound at once.
					GameScreen.soundMode = selectedItem;
					GameData.saveSettings(1);
					if (GameScreen.soundMode == 1) {
						GameScreen.soundReady = true;
					}
					setScreen(28);
					break;

				case -21:
					// Switching race type also moves trackChoice into that type's range of tracks,
					// 9 and up or 0 to 8.
					raceType = 9;
					if (trackChoice < 9) {
						trackChoice = 9;
					}
					copyRiderNamesB();
					setScreen(66);
					break;

				case -20:
					raceType = 0;
					if (trackChoice >= 9) {
						trackChoice = 0;
					}
					copyRiderNamesA();
					setScreen(26);
					break;

				case -19:
					resumeGame();
					break;

				case -18:
				case -15:
					// These only set the variant and the grid slot; the screen stays the same.
					raceVariant = 3;
					racePosition = 8;
					savedPosition = 8;
					break;

				case -17: {
					int target;
					// Continue the career only when GameData reports a saved table and the career
					// flag is set; otherwise start fresh at name entry.
					if (GameData.hasSavedTable() && extremeCareerInProgress == 1) {
						target = 67;
					} else {
						GameData.syncPlayerTable(0);
						resetExtremeCareer();
						target = 38;
					}
					setScreen(target);
					break;
				}

				case -16:
				case -13:
					raceVariant = 0;
					racePosition = 8;
					savedPosition = 8;
					break;

				case -14: {
					int target;
					if (GameData.hasSavedTable() && championshipInProgress == 1) {
						target = 61;
					} else {
						GameData.syncPlayerTable(0);
						resetChampionship();
						target = 41;
					}
					setScreen(target);
					break;
				}

				case -12:
					// Extreme tracks are numbered 9 onward, so the selected row is shifted by 9.
					trackChoice = selectedItem;
					trackChoice += 9;
					restoreState();
					break;

				case -11:
					// Choosing stage 1 after a qualified run goes straight to stage 2; starting
					// stage 1 clears qualification and the best lap. raceType 9 pays (track - 9) *
					// 10 fund units, with funds kept from going below 0.
					raceStage = selectedItem;
					if (raceStage == 1 && qualified == 1) {
						raceStage = 2;
					}
					if (raceStage == 1) {
						qualified = 0;
						bestLapTime = 0L;
					}
					if (raceType == 0) {
						setScreen(8);
						break;
					}
					setScreen(9);
					extremeFunds -= (trackChoice - 9) * 10;
					if (extremeFunds < 0) {
						extremeFunds = 0;
					}
					break;

				case -10:
					// Only the current round can be started; other rows leave the menu as it is.
					if (seasonRound == selectedItem + 1) {
						setScreen(49);
						break;
					}
					return;

				case -9:
					difficultyChoice = selectedItem;
					setScreen(47);
					break;

				case -8:
					nationalityChoice = selectedItem;
					restoreState();
					break;

				case -7:
					bikeChoice = bikeRiders[selectedItem];
					restoreState();
					break;

				case -6:
					// Laps are the selected row plus one.
					lapChoice = (byte) (selectedItem + 1);
					GameData.saveSettings(1);
					restoreState();
					break;

				case -5:
					weatherChoice = selectedItem;
					restoreState();
					break;

				case -4:
					riderChoice = selectedItem;
					// Loads the chosen rider's palette into colorBuffer and forgets the loaded
					// track and rider set, so the next race rebuilds the bike images with it.
					readChunk(colorBuffer, false, riderColorOffsets[riderChoice], 4, "M_RP");
					loadedTrack = -1;
					loadedRiderSet = -1;
					restoreState();
					break;

				case -3:
					trackChoice = selectedItem;
					restoreState();
					break;

				case -2:
					difficultyChoice = selectedItem;
					restoreState();
					break;

				default:
					break;
			}
		}
		// Restarts the slide-in for the new list.
		initMenuItems();
	}

	/**
	 * Up and down move the selection, marking the old item as fading (2) and the new one as
	 * selected (1). Key bit 0x10 follows the selected item's target. Key bit 0x100 needs a label
	 * in column 2 and follows column 3, or the item's target when that is 0. Key bit 0x200 needs a
	 * label in column 4 and follows column 5, or goes back through restoreState.
	 */
	private final void handleMenuInput() {
		int layout[] = UiLayoutData.layoutTable[layoutIndex];
		if (GameScreen.keyActive == 1) {
			if ((GameScreen.keyState & 1) == 1) {
				scrollUpPressed = true;
				if (selectedItem != 0) {
					itemStates[selectedItem--] = 2;
					itemStates[selectedItem] = 1;
				}
			} else if ((GameScreen.keyState & 2) == 2) {
				scrollDownPressed = true;
				if (selectedItem < UiLayoutData.layoutTable[layoutIndex][7] - 1) {
					itemStates[selectedItem++] = 2;
					itemStates[selectedItem] = 1;
				}
			} else if ((GameScreen.keyState & 0x10) == 16) {
				scrollUpPressed = false;
				scrollDownPressed = false;
				if (layout[7] != 0) {
					gotoScreen(layout[10 + selectedItem * 2]);
				}
			} else if ((GameScreen.keyState & 0x100) == 256) {
				scrollUpPressed = false;
				scrollDownPressed = false;
				if (layout[2] != 0) {
					if (layout[3] != 0) {
						gotoScreen(layout[3]);
					} else {
						gotoScreen(layout[10 + selectedItem * 2]);
					}
				}
			} else if ((GameScreen.keyState & 0x200) == 512) {
				scrollUpPressed = false;
				scrollDownPressed = false;
				if (layout[4] != 0) {
					if (layout[5] != 0) {
						gotoScreen(layout[5]);
					} else {
						restoreState();
						initMenuItems();
					}
				}
			}
			GameScreen.keyActive = 0;
		}
	}

	// Pulses the selected item and fades the others back to the default color
	private final void updateItemColors() {
		// The selected item sets red and green from the sine at pulsePhase, which steps by 8 per
		// frame and wraps to 0 once past 180. Fading items move each channel 16 toward the default
		// per frame and go idle on reaching it; from 0xFFFF00 to white, blue takes 16 frames.
		for (int i = 0; i < itemCount; i++) {
			if (itemStates[i] == 1) {
				short i2 = TrackRenderer.sineTable[pulsePhase];
				pulsePhase += 8;
				if (pulsePhase > 180) {
					pulsePhase = 0;
				}
				itemColors[i] = (i2 << 16) + (i2 << 8) & 0xffff00;
			} else if (itemStates[i] == 2) {
				if (itemColors[i] == itemColors[itemCount]) {
					itemStates[i] = 0;
					itemColors[i] = itemColors[itemCount];
				} else {
					int j = itemColors[i] >> 16 & 0xff;
					int k = itemColors[i] >> 8 & 0xff;
					int l = itemColors[i] & 0xff;
					int i1 = itemColors[itemCount] >> 16 & 0xff;
					int j1 = itemColors[itemCount] >> 8 & 0xff;
					int k1 = itemColors[itemCount] & 0xff;
					if (j < i1) {
						j += 16;
						if (j > i1) {
							j = i1;
						}
					} else if (j > i1) {
						j -= 16;
						if (j < i1) {
							j = i1;
						}
					}
					if (k < j1) {
						k += 16;
						if (k > j1) {
							k = j1;
						}
					} else if (k > j1) {
						k -= 16;
						if (k < j1) {
							k = j1;
						}
					}
					if (l < k1) {
						l += 16;
						if (l > k1) {
							l = k1;
						}
					} else if (l > k1) {
						l -= 16;
						if (l < k1) {
							l = k1;
						}
					}
					itemColors[i] = (j << 16) + (k << 8) + l;
				}
			}
		}
	}

	// Slides the menu items in one after another
	private final void updateItemAnim() {
		// After its delay each item's angle grows 5 per frame from 20 until it reaches 90; item 0
		// waits 2 frames and then slides for 14.
		for (int i = 0; i < itemCount; i++) {
			if (itemDelays[i] == 0) {
				if (itemAngles[i] < 90) {
					itemAngles[i] += 5;
				}
			} else {
				itemDelays[i]--;
			}
		}
	}

	/**
	 * Does not save state or restart item animation; when the screen has no layout row, the
	 * previous layout stays in use.
	 */
	private void setScreen(int target) {
		super.currentScreen = target;
		selectLayout((byte) target);
		selectedItem = 0;
		textScroll = 0;
		scrollUpPressed = false;
		scrollDownPressed = false;
	}

	private final void computeLayout() {
		// imageValues[0] = title bar height
		// imageValues[2] = soft key bar height
		// imageValues[1] = height left for the content
		imageValues[0] = super.images[0].getHeight();
		imageValues[2] = getDefaultFontHeight();
		imageValues[1] = screenHeight - imageValues[0] - imageValues[2];
	}
}
