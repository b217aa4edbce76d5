/*
 * Runs a motorbike racing game on a 128x160 Java ME canvas as one screen object. The inherited
 * phase number decides what each frame does: phase 0 loads shared resources one slice per frame,
 * phase 1 shows the splash, phase 12 loads one race one slice per frame, and phase 3 draws and
 * simulates the race. Most other phases draw a table-driven menu from SpriteLayoutTable, and their
 * key presses go through handleCommand. All race state lives in static arrays indexed by object
 * slot: slot 0 is the player, slots 1 to 7 are rivals and slots 8 to 29 are roadside objects.
 * updateRacePositions moves and ranks them, drawCarSprites draws them far to near, and
 * updateCarSpeed applies the player's controls. Resources come from .spg files through the shared
 * sourceBuffer, and pausing freezes the race clock by adding the paused time to pauseOffset, which
 * each frame subtracts from the system time.
 */
package com.melnobex.motogp;

import com.sd.utils.ErrorLog;
import com.sd.utils.ResourceStrings;
import com.sd.utils.sort.SortHelper;
import com.sd.utils.sounds.SoundPlayer;
import com.melnobex.motogp.coral.CoralScreen;
import com.melnobex.motogp.intf.SpriteLayoutTable;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all game state is held in static fields, so settings, records and loaded images survive
 * between screens. The instance itself owns only the per-race TrackData, the pause bookkeeping in
 * pausedScreen and the crash image.
 */
public final class RaceScreen extends CoralScreen implements
    SpriteLayoutTable
{

    /**
     * Row of SpriteLayoutTable.spriteLayouts for the current menu, set by setMenu. drawMenu,
     * handleMenuInput and the arrow logic in drawPanel all read this same row.
     */
    private static byte menuIndex;
    /**
     * Number of rows in the current menu, despite its name. The menu arrays are one entry longer,
     * so index carCount holds the base colour that faded rows return to.
     */
    private static byte carCount;
    /**
     * Highlighted menu row, starting at 0. handleCommand also uses it as the chosen value, for
     * example as raceIndex, difficulty, trackIndex or lapCount minus one.
     */
    private static byte rowSel;
    /**
     * Left margin in pixels for menu text and HUD items, set by initRace (2 from resetRace).
     */
    private static int hudLeft;
    /**
     * Vertical padding in pixels used throughout menu and panel layout, set by initRace (1 from
     * resetRace).
     */
    private static int hudBottom;
    /**
     * Current text colour of each menu row; the extra last slot holds the base colour.
     */
    private static int menuColors[];
    /**
     * Per-row sinTable index that drives each row's slide-in; updateCarAges raises it from 20 to
     * 90 in steps of 5.
     */
    private static int menuOffsets[];
    /**
     * Per-row highlight state: 0 is idle in the base colour, 1 is selected and pulsing, and 2 has
     * just lost the highlight and is fading back to the base colour.
     */
    private static byte menuStates[];
    /**
     * Frames each row waits before it starts sliding in; initCarColors staggers them as 2, 6, 10
     * and so on.
     */
    private static byte menuDelays[];
    /**
     * Colour passed to drawTextShadow for screen titles; initRace stores its titleColor argument
     * here.
     */
    private static int titleY;
    /**
     * Third argument for drawSoftKeys on menu screens, taken from initRace's softKeyColor.
     */
    private static int softKeyY;
    /**
     * Snapshot of phase, layout row and highlighted row. saveState writes it before a screen
     * change and restoreState puts it back, so a choice screen can return to the screen that
     * opened it.
     */
    private static byte savedMenuIndex;
    private static byte savedRowSel;
    private static int savedScreen;
    /**
     * Screens opened by the pause-menu commands -28 and -29, chosen by openPauseMenu. A right
     * value of -30 makes -29 end the timed session instead of opening a screen.
     */
    private static int softLeftScreen;
    private static int softRightScreen;
    /**
     * Latched up and down presses that the paged-text style of drawMenu consumes to scroll. They
     * are cleared on select, on the soft keys and by setScreen.
     */
    private static boolean leftPressed;
    private static boolean rightPressed;
    /**
     * First text line shown by paged menu text; setScreen puts it back to 0.
     */
    private static int scrollOffset;
    /**
     * Vertical offset of the scrolling text panel; handleCommand sets it to 160 so the text starts
     * just below the screen.
     */
    private static int scrollX;
    /**
     * Maps a menu row to a value: drawPanel shows stringTable[143 + 3 * value], and command -7
     * stores the value as playerGear.
     */
    static final int pageLabelIndex[] = {
        0, 1, 5, 6
    };
    /**
     * Scratch string shared by the drawing code; it carries nothing from one frame to the next.
     */
    private static String tempText;
    /**
     * Phase that was active when the game paused, or -1 when not paused. openPauseMenu and
     * onUpdate pause only while it is -1, and resumeGame returns to it.
     */
    private int pausedScreen = -1;
    public static byte seedByte = 0;
    /**
     * sinTable index for the pulse of the selected menu row; it steps by 8 and wraps to 0 once
     * past 180.
     */
    private static int colorPhase;
    /**
     * Positions of the player bike image chunks inside spriteData, five per bike class, read as
     * imageOffsets[i + bikeClass * 5]. The 15 entries cover classes 0 to 2.
     */
    static final int imageOffsets[] = {
        4, 382, 765, 1209, 1641, 2076, 2501, 2943, 3410, 3840,
        4315, 4708, 5163, 5627, 6078
    };
    /**
     * Positions of track image chunks in compressedBytes, two per set, read as trackImageOffsets[i
     * + set * 2]. Set 0 serves races 0 to 8, and set race - 8 serves each of races 9 to 14.
     */
    static final int trackImageOffsets[] = {
        811, 811, 672, 672, 391, 391, 811, 391, 4, 4,
        672, 672, 163, 163
    };
    /**
     * Header chunk positions in packedData for each image set. In prepareStage, columns 0 to 5
     * pair with spriteImagesA and columns 6 to 9 with spriteImagesB.
     */
    static final int sceneHeaderOffsets[][] = {
        {
            2395, 2395, 2395, 2395, 2395, 2395, 2731, 2731, 2843, 2843
        }, {
            2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507
        }, {
            2507, 2507, 2507, 2507, 2507, 2507, 2731, 2731, 2843, 2843
        }, {
            2395, 2395, 2395, 2395, 2395, 2395, 2395, 2395, 2395, 2395
        }, {
            2619, 2619, 2619, 2619, 2619, 2619, 2619, 2619, 2619, 2619
        }, {
            2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507
        }, {
            2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507, 2507
        }
    };
    /**
     * Picks which of a class's five images each of the six rival frames uses: frames 0 and 1 share
     * image 0, frames 2 and 3 share image 1, and frames 4 and 5 share image 3.
     */
    static final int imageIndexMap[] = {
        0, 0, 1, 1, 3, 3
    };
    /**
     * Six values per race and condition, in the order top red, green, blue, then bottom red,
     * green, blue. They are indexed at raceIndex * 6 + trackIndex * 90 and passed to
     * buildSkyGradient.
     */
    static final int skyColors[] = {
        109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243,
        109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252,
        221, 237, 243, 109, 187, 252, 221, 237, 243, 109, 187, 252, 221, 237, 243, 48, 105, 176, 159, 228, 229, 190,
        112, 78, 242, 239, 141, 108, 187, 252, 221, 237, 243, 164, 82, 98, 255, 193, 132, 148, 188, 254, 168, 169,
        173, 148, 188, 254, 168, 169, 173, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132, 146,
        152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209,
        229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 132, 146, 152, 183, 209, 229, 113, 124,
        129, 188, 198, 205, 236, 235, 199, 157, 140, 153, 131, 145, 151, 189, 199, 207, 138, 127, 139, 233, 190,
        175, 123, 125, 145, 151, 117, 99, 123, 125, 145, 151, 117, 99, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74,
        85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22,
        28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74,
        85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85, 21, 22, 28, 68, 74, 85
    };
    /**
     * Track geometry and scenery for the current race; setup, layout, draw and the lap callbacks
     * all go through this one object.
     */
    private final TrackData track = new TrackData();
    /**
     * Which roster is active. 0 selects the first name set and races 0 to 8, 9 selects the second
     * name set and races 9 to 14, and many screens branch on it.
     */
    public static int playerSet;
    /**
     * 5120-byte scratch buffer shared by loadSpgBytes, loadIntResource and loadPackedImage. Each
     * use overwrites the previous one, so data must be taken out before the next load.
     */
    public static final byte sourceBuffer[] = new byte[5120];
    /**
     * Four-byte scratch for the file label and the little-endian length words; after loadSpgBytes
     * it still holds the length of the chunk just read.
     */
    private static final byte headerBuf[] = new byte[4];
    /**
     * Header chunks that loadPackedImage joins with image bodies; loaded in startup slice 15.
     */
    private static byte packedData[];
    /**
     * Length-prefixed rider colour chunk from M_RP. Bytes 0 to 3 receive the length and the data
     * follows, so the buffer can act as a header source at position 0.
     */
    private static byte stepBuffer[] = new byte[1024];
    private static byte spriteData[];
    private static Image numberFont;
    private static Image skyImage;
    /**
     * Image bodies for the scenery sprites, loaded in startup slice 26.
     */
    public static byte stripBytes[];
    /**
     * Image bodies for the HUD, sky and track images, loaded in startup slice 16.
     */
    public static byte compressedBytes[];
    /**
     * Length of the last chunk read by loadSpgBytes or copyChunk. Callers must use it before the
     * next load replaces it.
     */
    public static int resLength;
    /**
     * Player bike frames for the current bike class, picked through spriteMap.
     */
    static Image bikeImages[] = new Image[5];
    /**
     * Six rival frames: two variants each of the straight, left-bend and right-bend poses.
     */
    private static final Image rivalImages[] = new Image[6];
    /**
     * Images for roadside object types 25 and 26.
     */
    private static final Image trackImages[] = new Image[2];
    private static Image iconsImage;
    public Image crashImage;
    private static Image speedoImage;
    private static Image splashImage;
    /**
     * Each slot's horizontal position from the previous frame. For slot 0 it lets a collision
     * measure how far the player moved sideways in this frame.
     */
    private static final int prevX[] = new int[30];
    /**
     * Running sum of the player's speed, increased on every frame the bike is drawn.
     */
    private static final int carRoll[] = new int[30];
    /**
     * Line crossings; only slot 0 is counted, and the first crossing starts lap timing.
     */
    private static final int lapsDone[] = new int[30];
    /**
     * Sort keys copied from carDistance each frame, just before sortCarsByDistance runs.
     */
    private static final int sortKey[] = new int[30];
    /**
     * Lateral position of each slot relative to the road centre, in the units of the 175 + row *
     * lane / 100 projection used when drawing.
     */
    private static final int laneOffsets[] = new int[30];
    /**
     * Object type of each slot, or -1 for a free slot: 0 is the player, 1 a rival, 2 the start
     * line, and higher values select the scenery cases in drawCarSprites.
     */
    public static final int carPosition[] = new int[30];
    /**
     * Horizontal position. For the player it is the offset from the road centre, clamped to ±610;
     * for rivals it is the screen x computed in updateRacePositions.
     */
    public static final int carOffset[] = new int[30];
    /**
     * Slot numbers sorted by distance, farthest first; drawCarSprites paints the slots in this
     * order.
     */
    public static final int carOrder[] = new int[30];
    /**
     * Speed of each slot. The player's speed also sets the speedo needle and how far its distance
     * advances each frame.
     */
    public static final int carSpeed[] = new int[30];
    /**
     * Distance along the track, kept 16 times finer than ranks. At setup, objects store it
     * relative to the player's starting distance.
     */
    public static final int carDistance[] = new int[30];
    /**
     * Distance ahead of the player in rank units, which is the distance difference shifted right
     * by 4. Ranks 20 to 299 have a screen row through depthRows[469 - rank]; other ranks are not
     * drawn.
     */
    public static final int carRank[] = new int[30];
    /**
     * Condition index. It picks the sky colours, the label stringTable[89 + trackIndex], part of
     * the drift divisor in updateCarSpeed and, when it is 2, the white flash.
     */
    public static byte trackIndex;
    /**
     * Laps in a race; command -6 sets it to rowSel + 1, and labels show stringTable[84 +
     * lapCount].
     */
    public static byte lapCount;
    /**
     * Rider chosen by command -4; it names stringTable[22 + setupIndex] and selects
     * riderColorOffsets.
     */
    public static byte setupIndex;
    /**
     * Circuit index from 0 to 14 into every per-race table; races 0 to 8 belong to playerSet 0 and
     * races 9 to 14 to playerSet 9.
     */
    public static byte raceIndex;
    /**
     * Difficulty level. It raises the drift on bends and the speed lost in rival contact, and at 0
     * rivals slow down more on bends.
     */
    public static byte difficulty;
    /**
     * Set to 1 when panel 11 confirms the first roster's points; command -14 then opens screen 61
     * if RecordData.hasUnlock also agrees.
     */
    public static byte careerFlag;
    /**
     * Set to 1 by command -24; together with RecordData.hasUnlock it makes command -17 open screen
     * 67 instead of 38.
     */
    public static byte unlockedFlag;
    /**
     * The second roster's money in hundreds; it is shown as funds * 100 and spent on entry fees.
     */
    public static byte funds;
    /**
     * Race, bike class and condition of the last finished race load, or -1. prepareStage skips
     * reloading when the race and the condition still match.
     */
    private static int savedCar;
    private static int savedTrackClass;
    private static int savedTeam;
    /**
     * Times shown on the rivals' rows of the results table, generated by updateLapMarkers around
     * the player's time.
     */
    public static final int bestLapTimes[] = new int[15];
    /**
     * Name buffers of 12 chars for the two rosters. Name entry writes only positions 0 to 5, and
     * the padding spaces stay in the string when it is drawn.
     */
    public static char playerName[] = new char[12];
    public static char teamName[] = new char[12];
    public static char careerPlayerName[] = new char[12];
    public static char careerTeamName[] = new char[12];
    /**
     * Gear and tyre choices from commands -7 and -8, shown in the profile panel.
     */
    public static int playerGear;
    public static int playerTyre;
    /**
     * nowMs at the start of the current lap. It is set when the lights go out and at each line
     * crossing after the first.
     */
    private static long lapStartTime;
    /**
     * Best lap in milliseconds of race clock, or 0 when no lap has been completed.
     */
    private static long raceTimeBest;
    /**
     * Clock value at which the timed session ends: 600000 ms, which is 10 minutes, after the
     * lights go out.
     */
    private static long raceDeadline;
    /**
     * Player's place from 1 to 8. It is also the grid slot for the next race, so 8 means the back
     * of the grid.
     */
    private static int racePosition;
    /**
     * Place earned in the timed session, which is carried into racePosition for the race.
     */
    private static int qualifyPosition;
    /**
     * Speedo needle angle used as a sinTable index.
     */
    private static int hudAngle;
    /**
     * Points the first roster may spend on bike stats, and how many are still free. Both are set
     * to 18 on a reset and to 3, 2 or 1 after a podium.
     */
    public static int budgetTotal;
    public static int budgetLeft;
    /**
     * Current round of each roster; drawStatsLine compares roundNo with each row to mark past,
     * current and future rounds.
     */
    public static int roundNo;
    public static int careerRoundNo;
    public static int seasonPoints;
    /**
     * Championship place shown by drawStatsLine, written while the standings table is drawn.
     */
    public static int playerPosition;
    /**
     * Session within raceType 1. Modes 0 and 1 run without rivals and give no points, mode 1 adds
     * the 10-minute countdown, and mode 2 is the race with rivals that awards points.
     */
    public static int raceMode;
    /**
     * Event kind chosen by phases 6 to 11: 0 is a single race with rivals, 1 a championship round,
     * and 3 a solo time trial whose best lap goes into the record table.
     */
    public static int raceType;
    /**
     * Set to 1 once a timed session has produced a lap. It changes the overtaking margin at the
     * start and lets command -11 go straight to the race.
     */
    private static int qualifiedFlag;
    private static int showStandings;
    /**
     * Points the player put into four bike stats, drawn as bar widths in pixels.
     */
    public static int playerStats[] = {
        0, 0, 0, 0
    };
    /**
     * Bonus values read by updateCarSpeed: index 0 eases steering, 1 strengthens braking, 2 raises
     * the speed target and 3 shortens the acceleration divisor. resetPlayerData sets them all to
     * zero.
     */
    public static int rivalStats[] = {
        0, 0, 0, 0
    };
    /**
     * Championship points of each entrant: index 0 is the player and 1 to 7 are the rivals in slot
     * order.
     */
    public static int teamPoints[] = {
        0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Entrant indices sorted by teamPoints, highest first, for the standings table.
     */
    public static int teamOrder[] = {
        0, 1, 2, 3, 4, 5, 6, 7
    };
    /**
     * Rival start distance for each grid slot, front to back, indexed by slot - 1 and multiplied
     * by 16 in setupRaceCars.
     */
    private static final int gridDistances[] = {
        120, 118, 80, 78, 76, 40, 38, 36
    };
    /**
     * Player start distance for each grid slot, used for slot 0 instead of gridDistances and also
     * multiplied by 16.
     */
    private static final int gridSpeeds[] = {
        50, 43, 30, 28, 26, 10, 8, 6
    };
    /**
     * Lateral start offset for each grid slot, repeating the same three values.
     */
    private static final int gridOffsets[] = {
        20, 240, -180, 20, 240, -180, 20, 240
    };
    /**
     * Selected cell of the name-entry grid. Values 0 to 35 are letter cells at row cursor / 10 and
     * column cursor % 10; 40 and 41 are the two labels below the grid.
     */
    private static int editCursor = 41;
    /**
     * Used lengths of the four name buffers, from 0 to 6; name entry writes the next character at
     * this index.
     */
    private static int playerNameLen = 6;
    private static int teamNameLen = 8;
    private static int careerNameLen = 6;
    private static int careerTeamLen = 8;
    /**
     * Conditions picked at random with frameCount & 3, so condition 0 comes up twice as often as 1
     * or 2.
     */
    private static final int tyreChoices[] = {
        0, 0, 1, 2
    };
    /**
     * Current slice of the loader, 0 to 29 in phase 0 or 0 to 12 in phase 12; it also sets the
     * width of the progress bar.
     */
    private static int loadProgress;
    /**
     * Lean of the drawn bike, easing by one per frame toward steerInput. It also shifts the bike's
     * x and the collision centre 88 + bodyTilt.
     */
    private static int bodyTilt;
    /**
     * Player's steering value, limited to ±speed / 4 and never beyond ±16.
     */
    private static int steerInput;
    /**
     * Vertical jolt of 1 to 4 pixels while the bike is off the road or crashing.
     */
    private static int bumpOffset;
    /**
     * Running total of speed while bumping; bits 6 and 7 of it give the jolt.
     */
    private static int bumpPhase;
    /**
     * Segment counters for slots 0 to 7. lapAccumulators collects speed until 1500 units make one
     * segment.
     */
    public static final int lapTimers[] = new int[8];
    public static final int lapAccumulators[] = new int[8];
    /**
     * The 23 sky band colours built by buildSkyGradient, top band first.
     */
    public static final int gradientColors[] = new int[23];
    /**
     * Frames to wait before the live place is used, so the grid order holds for the first two
     * frames.
     */
    private static int positionDelay;
    /**
     * 0 when not crashing, otherwise the crash frame count from 1 to 30.
     */
    private static int crashTimer;
    /**
     * Pixel shake of the crash sprite, copied from crashTimer while the bike is still moving.
     */
    private static int crashShake;
    /**
     * Clock time set when the race ends, or 0 during the race. Any non-zero value stops the
     * player's controls.
     */
    private static long finishTimer;
    /**
     * Frame time: System.currentTimeMillis minus all paused time.
     */
    private static long nowMs;
    /**
     * Total milliseconds spent paused. Subtracting it from the system time keeps the race clock
     * still across pauses.
     */
    private static long pauseOffset;
    /**
     * nowMs at the moment of pausing.
     */
    private static long pausedAt;
    /**
     * Time when the current splash showing ends; splashCount holds how many showings remain.
     */
    private static long splashEnd;
    /**
     * End of the 4-second blink shown after a new lap time.
     */
    private static long bestLapFlashUntil;
    private static int splashCount;
    /**
     * Per-quadrant pixel insets, used to draw an image smaller by clipping its four quarters.
     */
    private static final int shadowX[] = new int[4];
    private static final int shadowY[] = new int[4];
    /**
     * Reused four-point polygon for fillTriangleStrip.
     */
    private static final int polyX[] = new int[4];
    private static final int polyY[] = new int[4];
    /**
     * Screen box (x, y, width, height) of the start line banner from the last frame it was drawn;
     * hudBox[0] is -1 until then.
     */
    public static final int hudBox[] = new int[4];
    /**
     * Start countdown in frames, set to 30 at setup. The red light is lit above 4, the green one
     * at 4 or below, and reaching 0 starts the clock.
     */
    private static byte startLights;
    /**
     * Selected entry on the title menu; it also picks the loading labels and is passed to
     * loadStrings.
     */
    public static byte menuCursor;
    /**
     * Option value 0 or 1. At 1 the bike keeps accelerating once it is moving, even without the
     * accelerate key.
     */
    public static byte careerMode;
    /**
     * Maps the steering frame (steerInput + 16) >> 1, from 0 to 16, to one of the five bike
     * images; the centre frame 8 uses image 0.
     */
    private static final int spriteMap[] = {
        4, 4, 3, 3, 3, 3, 0, 0, 0, 0,
        0, 1, 1, 1, 1, 2, 2, 0, 0, 0
    };
    /**
     * Bike x position for each image and bike class, read at spriteMap[frame] + trackClass * 8.
     */
    private static final int spriteOffsets[] = {
        80, 84, 87, 72, 62, 0, 80, 80, 77, 88,
        82, 68, 58, 0, 80, 80, 75, 81, 83, 70,
        62, 0, 80, 80, 79, 82, 85, 71, 60, 0,
        80, 80, 79, 82, 85, 71, 63, 0, 80, 80
    };
    /**
     * Bike class of each race: races 11 and 12 use classes 1 and 2, and all other races use class
     * 0.
     */
    private static final int trackClass[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 1, 2, 0, 0
    };
    /**
     * Scenery colours in three blocks of 15 races, read at race, race + 15 and race + 30.
     */
    private static final int trackColors[] = {
        -5000960, -8355712, -4144960, -8355712, -4145152, -4144960, -4144960, -4145152,
        -4144960, -8355712, -8355712, -4144960, -8355712, -4144960, -16777024, -16772956, -16744448, -16727872,
        -4161536, -16777024, -16727872, -16777024, -16728064, -16728064, -8355712, -8355712, -4144960, -10461088,
        -4144960, -16777088, -16763612, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088,
        -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -16777120
    };
    /**
     * Two colours per race, read at race << 1 and (race << 1) + 1.
     */
    private static final int roadColors[] = {
        -16744256, -1, -16744256, -1, -16744256, -6237984, -16744256, -1, -16744256, -1,
        -16744256, -1, -16744256, -522133280, -16744256, -1, -12558256, -4339758, -16744256, -1, -16744256, -1,
        -16744256, -6237984, -16744256, -1, -16744256, -1, -16744256, -1
    };
    /**
     * Eight shades per race for object types 34 and 35, read at shadeBase + 2 + (race << 3).
     */
    private static final int shadingColors[] = {
        4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 4194304,
        8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64, 4210752, 8421504,
        12632256, 4210752, 1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376, 4194304, 8388608,
        12582912, 4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448, 4210752, 8421504,
        12632256, 4210752, 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 16384, 32768,
        49152, 16384, 4210688, 8421376, 12632064, 4210688, 16384, 32768, 49152, 16384, 4210752, 8421504, 12632256,
        4210752, 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 4194304, 8388608,
        12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64, 4210752, 8421504, 12632256,
        4210752, 1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376, 4194304, 8388608, 12582912,
        4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448, 4210752, 8421504, 12632256,
        4210752
    };
    /**
     * Speed cap of each race for the player and the rivals.
     */
    private static final int topSpeed[] = {
        450, 450, 450, 450, 450, 450, 450, 450, 450, 400,
        450, 380, 320, 380, 350
    };
    /**
     * Amount subtracted from the player's acceleration step on each race; when that leaves the
     * step at 0, it becomes 1.
     */
    private static final int gearCap[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        0, 2, 3, 2, 3
    };
    /**
     * Length of one lap on each race in distance units, used to wrap rival ranks when a rival is a
     * lap away.
     */
    private static final int stageLength[] = {
        403900, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500, 372200,
        287000, 355500, 352000, 324000, 276500
    };
    /**
     * Left shift that sets the height of object type 22 on each race.
     */
    private static final int stepShift[] = {
        1, 1, 1, 1, 3, 1, 3, 1, 2, 1,
        1, 1, 1, 1, 1
    };
    /**
     * Extra shrink per race for rival sprites.
     */
    private static final int hudShift[] = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 1, 0, 0, 0
    };
    private static final int carColorIndex[] = {
        0, 1, 2, 3
    };
    private static final int panelFill[] = {
        16777215, 6324384, 16777215, 16777215, 6324384, 16777215
    };
    private static final int panelStroke[] = {
        0, 10535136, 0, 255, 10535136, 255
    };
    /**
     * Steering change per frame on each race; the counter-steer step is twice this value.
     */
    private static final int accelStep[] = {
        4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
        4, 1, 6, 2, 4
    };
    /**
     * Offsets in M_BI of each race's two tables, loaded into track.trackBytesB and
     * track.trackBytesC.
     */
    static final int eventOffsets[] = {
        2404, 2880, 3396, 3888, 4372, 4912, 5404, 5912, 6388, 6884,
        7360, 7796, 8304, 8740, 9176
    };
    static final int layoutOffsets[] = {
        2632, 3148, 3640, 4124, 4664, 5156, 5664, 6140, 6632, 7112,
        7548, 8056, 8492, 8928, 9316
    };
    /**
     * Offsets in M_RP of each rider's colour chunk, selected by setupIndex in command -4.
     */
    static final int riderColorOffsets[] = {
        4786, 1598, 4, 1598, 2395, 3989, 801, 3192
    };
    /**
     * Shared buffers that build HUD text without allocating each frame. delete(0, 15) empties the
     * buffer because StringBuffer.delete clamps the end to the current length.
     */
    protected static final StringBuffer textBuffer = new StringBuffer(10);
    protected static final char charBuffer[] = new char[20];
    /**
     * The three decimal digits of the value being drawn by drawNumber.
     */
    private static final int digits[];

    static
    {
        new SortHelper();
        digits = new int[3];
    }

    /**
     * Only hands the MIDlet to the base screen; the fields keep their declared values until
     * resetRace or the loaders set them.
     */
    public RaceScreen(MotoGP3MIDlet midlet)
    {
        super(midlet);
        new Random();
    }

    protected final void onUpdate()
    {
        // updating is raised outside this class; handling it here and clearing it means each pause
        // request is acted on once.
        if(updating)
        {
            soundEnabled = false;
            switch(super.phase)
            {
            // Loading, the splash and the title menu are not paused.
            case 0: // '\0'
            case 1: // '\001'
            case 24: // '\030'
                break;

            // During a race the pause menu opens, which also stops the clock.
            case 3: // '\003'
                openPauseMenu();
                break;

            // On any other screen the current phase is kept and screen 71 is shown; the -1 check
            // stops a second request from overwriting the kept phase.
            default:
                if(pausedScreen == -1)
                {
                    pausedScreen = super.phase;
                    setScreen(71);
                }
                break;
            }
            updating = false;
        }
    }

    /**
     * Puts the game into its first state: title menu phase 24, a nine-row menu, default choices
     * and cleared rosters. It then loads the three record tables from M_BI and stores them through
     * RecordData.
     */
    public final void resetRace()
    {
        init(3);
        super.phase = 24;
        // Nine menu rows in the base colour, left margin 2, padding 1, and each font height
        // reduced by 2.
        initRace((byte)9, 16777215, 16777215, 16777215, 2, 1, -2);
        track.reset();
        trackIndex = 0;
        lapCount = 1;
        setupIndex = 0;
        raceIndex = 0;
        difficulty = 0;
        savedCar = -1;
        savedTrackClass = -1;
        savedTeam = -1;
        playerGear = 0;
        playerTyre = 0;
        roundNo = 0;
        // The second roster counts rounds from 10, matching its races 9 to 14, which are shown as
        // round raceIndex + 1.
        careerRoundNo = 10;
        bodyTilt = 0;
        steerInput = 0;
        bumpOffset = 0;
        bumpPhase = 0;
        colorPhase = 0;
        resetAllData();
        menuCursor = 0;
        soundMode = 1;
        careerMode = 1;
        // Each call returns a new array read from the given offset, or null with repaintPending
        // set when the read fails.
        RecordData.recordTimes = loadIntResource(RecordData.recordTimes, 952, "M_BI");
        RecordData.ghostTimes = loadIntResource(RecordData.ghostTimes, 1920, "M_BI");
        RecordData.lapRecords = loadIntResource(RecordData.lapRecords, 1436, "M_BI");
        RecordData.saveData(0);
        RecordData.persist(0);
    }

    /**
     * Stops play and drops every image, byte table, record array and the string table, so that
     * collectGarbage can reclaim the memory.
     */
    public final void releaseResources()
    {
        stopped = true;
        stopSound();
        clearImages(bikeImages);
        clearImages(trackImages);
        iconsImage = null;
        clearImages(rivalImages);
        clearImages(track.spriteImagesB);
        clearImages(track.spriteImagesA);
        crashImage = null;
        skyImage = null;
        speedoImage = null;
        packedData = null;
        compressedBytes = null;
        spriteData = null;
        stripBytes = null;
        track.trackBytesA = null;
        track.trackBytesB = null;
        track.trackBytesC = null;
        RecordData.recordTimes = null;
        RecordData.lapRecords = null;
        RecordData.ghostTimes = null;
        stringTable = null;
        releaseImages();
        collectGarbage();
    }

    /**
     * Nulls each entry but keeps the array itself, so the loaders can fill it again.
     */
    private final void clearImages(Image images[])
    {
        for(int i = 0; i < images.length; i++)
            images[i] = null;

    }

    /**
     * Starts a new season for the first roster: default names padded with spaces to 12 chars,
     * round 1, 18 free stat points, and zero points and stats.
     */
    private final void resetPlayerData()
    {
        careerFlag = 0;
        playerName = "PLAYER      ".toCharArray();
        playerNameLen = 6;
        teamName = "TEAM        ".toCharArray();
        teamNameLen = 4;
        roundNo = 1;
        raceIndex = 0;
        budgetTotal = 18;
        budgetLeft = 18;
        for(int i = 0; i < 8; i++)
            teamPoints[i] = 0;

        for(int i = 0; i < 4; i++)
        {
            playerStats[i] = 0;
            rivalStats[i] = 0;
        }

        seasonPoints = 0;
        playerPosition = 0;
        finishTimer = 0L;
        playerGear = 0;
        playerTyre = 0;
    }

    /**
     * Starts a new career for the second roster at race 9 and round 10, with 1 unit of funds.
     */
    private final void resetCareerData()
    {
        careerPlayerName = "PLAYER      ".toCharArray();
        careerNameLen = 6;
        careerTeamName = "TEAM        ".toCharArray();
        careerTeamLen = 4;
        funds = 1;
        careerRoundNo = 10;
        raceIndex = 9;
        finishTimer = 0L;
        unlockedFlag = 0;
    }

    /**
     * Fills all 120 record name slots with the eight default names in turn, since i & 7 cycles 0
     * to 7. Each race's eight-entry table therefore starts with the same eight names.
     */
    private final void resetAllData()
    {
        resetPlayerData();
        resetCareerData();
        for(int i = 0; i < 120; i++)
        {
            RecordData.defaultNames[i] = RecordData.defaultNameSource[i & 7];
            RecordData.recordNames[i] = RecordData.defaultNameSource[i & 7];
        }

        // Both places start at 8, so the first race starts from the back of the grid.
        racePosition = 8;
        qualifyPosition = 8;
    }

    /**
     * Builds the starting state of a race. It clears the timers and all 30 slots, puts the player
     * and the rivals on the grid, spawns the scenery from the track's lane table and builds the
     * sky.
     */
    private final void setupRaceCars()
    {
        finishTimer = 0L;
        crashTimer = 0;
        crashShake = 0;
        startLights = 30;
        raceTimeBest = 0L;
        showStandings = 0;
        positionDelay = 2;
        track.setup(this);
        hudBox[0] = -1;
        for(int i = 0; i < 8; i++)
        {
            lapTimers[i] = 0;
            lapAccumulators[i] = 0;
        }

        carOffset[0] = -180;
        for(int i = 0; i < 30; i++)
        {
            carDistance[i] = 0;
            carSpeed[i] = 0;
            carPosition[i] = -1;
            lapsDone[i] = 0;
        }

        // Rivals start closer when the player starts near the front: 20 less from slots 3 to 5 and
        // 40 less from slots 1 and 2.
        int gridGap = 0;
        if(racePosition < 6)
            gridGap = 20;
        if(racePosition < 3)
            gridGap = 40;
        carPosition[0] = 0;
        // From slot 3, for example, the player starts at 30 << 4 = 480 with offset -180.
        carDistance[0] = gridSpeeds[racePosition - 1] << 4;
        carOffset[0] = gridOffsets[racePosition - 1];
        // Timed sessions (raceType 1 before raceMode 2) and time trials (raceType 3) run without
        // rivals, so slots 1 to 7 stay free.
        if((raceType != 1 || raceMode >= 2) && raceType != 3)
        {
            // Fills the other seven grid slots in order, stepping over the player's slot; with
            // racePosition 3 the rivals take slots 1, 2, 4, 5, 6, 7 and 8.
            int gridSlot = 1;
            for(int i = 1; i < 8; i++)
            {
                if(gridSlot == racePosition)
                    gridSlot++;
                // The shift binds after the subtraction, so the value is (distance - gridGap) <<
                // 4.
                carDistance[i] = gridDistances[gridSlot - 1] - gridGap << 4;
                laneOffsets[i] = gridOffsets[gridSlot - 1];
                carPosition[i] = 1;
                gridSlot++;
            }

        }
        // The lane table holds triples of type, distance and lane. Distances are made relative to
        // the player's start, so an object appears at the same place whatever the player's grid
        // slot.
        int objectIndex = 0;
        int road = track.roadIndex[0];
        for(int i = 0; i < TrackData.laneTable[road].length; i += 3)
        {
            carPosition[8 + objectIndex] = TrackData.laneTable[road][i];
            carDistance[8 + objectIndex] = (TrackData.laneTable[road][i + 1] << 4) - carDistance[0];
            laneOffsets[8 + objectIndex] = TrackData.laneTable[road][i + 2];
            objectIndex++;
        }

        // Race 2 in condition 1, for example, reads six values from index 2 * 6 + 1 * 90 = 102.
        int skyBase = raceIndex * 6 + trackIndex * 15 * 6;
        buildSkyGradient(skyColors[skyBase], skyColors[skyBase + 1], skyColors[skyBase + 2], skyColors[skyBase + 3], skyColors[skyBase + 4], skyColors[skyBase + 5]);
    }

    // Pushes the player back when riding into a roadside object spanning the given rows.
    private final void steerCar(int nearRow, int farRow, int side, int halfWidth, int push)
    {
        // The half width is used as a magnitude, so callers may pass a signed lane.
        if(halfWidth < 0)
            halfWidth = -halfWidth;
        // Only an object that reaches past row 60 at either end, near the bottom of the view, can
        // push the player.
        if(farRow > 60 || nearRow > 60)
        {
            // With halfWidth 450 on the left side (side < 0): below offset -440 the player is
            // pushed right by push, steering is forced to at least 4, and above speed 150 a crash
            // starts.
            if(carOffset[0] < -(halfWidth - 10) && side < 0)
            {
                carOffset[0] += push;
                if(steerInput < 4)
                    steerInput = 4;
                if(carSpeed[0] > 150 && crashTimer == 0)
                    crashTimer = 1;
            }
            // Mirror of the left case for objects on the right side of the road.
            if(carOffset[0] > halfWidth - 10 && side > 0)
            {
                carOffset[0] -= push;
                if(steerInput > -4)
                    steerInput = -4;
                if(carSpeed[0] > 150 && crashTimer == 0)
                    crashTimer = 1;
            }
        }
    }

    /**
     * Puts an object of the given type into the first free slot from 8 to 29. When all 22 of those
     * slots are taken, the request is dropped.
     */
    public final void addCar(int type, int distance, int lane)
    {
        for(int i = 8; i < 30; i++)
            if(carPosition[i] == -1)
            {
                carPosition[i] = type;
                carDistance[i] = distance;
                laneOffsets[i] = lane;
                return;
            }

    }

    /**
     * Draws each occupied slot in carOrder order, farthest first, so nearer objects cover farther
     * ones. Each type has its own drawing; solid scenery also calls steerCar so the player is
     * pushed off it, and the start line stores its box in hudBox.
     */
    private final void drawCarSprites(Graphics g, int unused1, int unused2)
    {
        int curve[] = TrackData.roadCurve;
        int rows[] = TrackData.depthRows;
        int laneX[][] = TrackData.laneX;
        int rowHill[] = TrackData.rowHillY;
        int hill[] = TrackData.hillTable;
        int camX = TrackData.cameraX;
        int camY = TrackData.cameraY;
        // Screen y of the hill at row 80, used to raise the player's bike with the road.
        int horizon = TrackData.hillTable[80];
        byte race = raceIndex;
        // Bike x positions come in blocks of 8 per class in spriteOffsets.
        int spriteSet = trackClass[raceIndex] * 8;
        for(int slot = 0; slot < 30; slot++)
        {
            int obj = carOrder[slot];
            if(carPosition[obj] == -1)
                continue;
            int rank = carRank[obj];
            int row = -1;
            // Only ranks 20 to 299 have a row, so nearer or farther objects are skipped this
            // frame; the player always has rank 20.
            if(rank >= 20 && rank < 300)
                row = rows[469 - rank];
            if(row == -1)
                continue;
            int rowY = rowHill[row];
            switch(carPosition[obj])
            {
            case 0: // player bike
            {
                // The bike rises by speed >> 7 pixels, so it sits up to 3 pixels higher at top
                // speed.
                int baseY = camY + 4 - (carSpeed[0] >> 7) - 28;
                if(bodyTilt > steerInput)
                    bodyTilt--;
                else
                if(bodyTilt < steerInput)
                    bodyTilt++;
                // steerInput -16 gives frame 0, 0 gives frame 8, and 16 gives frame 16.
                int frame = steerInput + 16 >> 1;
                // While crashing, the crash image replaces the bike, shaken to one side and slowed
                // by 10 per frame. After 30 frames the bike stands still and is brought back
                // within ±200 of the centre.
                if(crashTimer > 0)
                {
                    if(carSpeed[0] > 0)
                        crashShake = crashTimer;
                    if(carOffset[0] > 0)
                        ErrorLog.drawImage(g, crashImage, 100 - (crashShake >> 1), baseY - crashShake + 52 + horizon + bumpOffset - crashImage.getHeight(), 0);
                    else
                        ErrorLog.drawImage(g, crashImage, 100 + (crashShake >> 1), baseY - crashShake + 52 + horizon + bumpOffset - crashImage.getHeight(), 0);
                    if(carSpeed[0] > 0)
                        carSpeed[0] -= 10;
                    if(carSpeed[0] < 0)
                        carSpeed[0] = 0;
                    crashTimer++;
                    if(crashTimer == 30)
                    {
                        crashTimer = 0;
                        carSpeed[0] = 0;
                        if(carOffset[0] < -200)
                            carOffset[0] = -200;
                        if(carOffset[0] > 200)
                            carOffset[0] = 200;
                    }
                    break;
                }
                // The image is placed by its height, so its base stays on the road line whatever
                // frame is shown; x comes from the class table minus the lean.
                ErrorLog.drawImage(g, bikeImages[spriteMap[frame]], spriteOffsets[spriteMap[frame] + spriteSet] - bodyTilt, baseY + 72 + horizon + bumpOffset - bikeImages[spriteMap[frame]].getHeight(), 0);
                carRoll[0] += carSpeed[0];
                break;
            }

            case 1: // rival bikes
            {
                // Rivals in rows under 3 are not drawn.
                if(row < 3)
                    break;
                // obj & 1 picks one of two frames; bends add 2 or 4 to pick the leaning frames.
                int frame = obj & 1;
                if(track.steerSpeed > 0)
                    if(track.steerDirection < 0)
                        frame += 2;
                    else
                    if(track.steerDirection > 0)
                        frame += 4;
                Image image = rivalImages[frame];
                int width = image.getWidth();
                int height = image.getHeight();
                int halfW = width >> 1;
                int halfH = height >> 1;
                int skew = 0;
                // The trim per quarter is half the image size minus a share of the road width at
                // that depth, so a wide road trims little and a narrow road trims a lot. For
                // example, halfW 20 and road width 190 give 20 - (190 + 50) / 16 = 5.
                int depth = row * 88 / 100 + 10;
                int shrinkX = halfW - hudShift[race] - (laneX[3][depth] - laneX[0][depth] + 50) / 16;
                int shrinkY = halfH - (laneX[3][depth] - laneX[0][depth] + 15) / 11;
                // Trims are clamped to the range 0 to half the image size.
                if(shrinkX < 0)
                    shrinkX = 0;
                if(shrinkY < 0)
                    shrinkY = 0;
                if(shrinkX > halfW)
                    shrinkX = halfW;
                if(shrinkY > halfH)
                    shrinkY = halfH;
                for(int n = 0; n < 4; n++)
                {
                    shadowX[n] = shrinkX;
                    shadowY[n] = shrinkY;
                }

                // Leaning frames halve one lower quarter's inset and shift the upper half sideways
                // by skew, which slants the drawn bike.
                if(frame >= 4 && frame < 8)
                {
                    shadowX[3] = shrinkX;
                    shadowY[3] = shrinkY >> 1;
                    shadowX[0] = shrinkX >> 1;
                    skew = shrinkX >> 1;
                } else
                if(frame >= 2 && frame < 4)
                {
                    shadowX[2] = shrinkX;
                    shadowY[2] = shrinkY >> 1;
                    shadowX[1] = shrinkX >> 1;
                    skew = -(shrinkX >> 1);
                }
                int drawY = camY + row + rowY;
                int drawX = carOffset[obj];
                // Each quarter is clipped to its own half-by-half box around (drawX, drawY), and
                // the image is shifted by that quarter's inset. The visible corners move toward
                // the centre, so the sprite looks smaller without any scaling call.
                g.setClip(drawX, drawY, halfW, halfH);
                ErrorLog.drawImage(g, image, drawX - halfW - shadowX[3], drawY - halfH - shadowY[3], 0);
                g.setClip(drawX - halfW, drawY, halfW, halfH);
                ErrorLog.drawImage(g, image, drawX - halfW + shadowX[2], drawY - halfH - shadowY[2], 0);
                if(shrinkX != 0 || shrinkY != 0)
                    drawX = carOffset[obj] - skew;
                g.setClip(drawX, drawY - halfH, halfW, halfH);
                ErrorLog.drawImage(g, image, drawX - halfW - shadowX[1], drawY - halfH + shadowY[1], 0);
                g.setClip(drawX - halfW, drawY - halfH, halfW, halfH);
                ErrorLog.drawImage(g, image, drawX - halfW + shadowX[0], drawY - halfH + shadowY[0], 0);
                // Resets the clip to the full 128x160 screen for the next object.
                g.setClip(0, 0, 128, 160);
                break;
            }

            case 2: // '\002'
            case 4: // '\004'
            {
                // Post positions at lanes -700 and +700 scaled by row, so the gantry widens as it
                // comes nearer.
                int leftPost = 175 + row * -700 / 100 - 44;
                int rightPost = 175 + row * 700 / 100 + 43;
                g.setColor(4210752);
                g.fillRect(leftPost + camX + curve[row], camY + row + rowY - (row << 1) - 10, 2 + (row >> 3), (row << 1) + 10);
                g.fillRect(rightPost + camX + curve[row], camY + row + rowY - (row << 1) - 10, 2 + (row >> 3), (row << 1) + 10);
                g.setColor(8421504);
                g.fillRect(leftPost + camX + curve[row] + 2, camY + row + rowY - (row << 1) - 10, row >> 3, (row << 1) + 10);
                g.fillRect(rightPost + camX + curve[row] + 2, camY + row + rowY - (row << 1) - 10, row >> 3, (row << 1) + 10);
                // Type 2 is the start line: it draws the banner and records the banner's box in
                // hudBox.
                if(carPosition[obj] == 2)
                {
                    g.setColor(10526880);
                    g.fillRect(leftPost + camX + curve[row] - 8, camY + row + rowY - (row << 1) - 10 - (row >> 1) - (row >> 1) - 4, rightPost - leftPost + 2 + (row >> 4) + 16, row + 8);
                    g.setColor(13684944);
                    g.fillRect(leftPost + camX + curve[row] - 6, camY + row + rowY - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4, rightPost - leftPost + 2 + (row >> 4) + 12, row + 4);
                    g.setColor(trackColors[race + 15]);
                    int stripe = (rightPost - leftPost + 2 + (row >> 4) + 12) / 7;
                    g.fillRect(leftPost + camX + curve[row] - 6, camY + row + rowY - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4, stripe, row + 4);
                    g.fillRect(rightPost + camX + curve[row] - 6 - stripe + 16, camY + row + rowY - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4, stripe, row + 4);
                    hudBox[0] = leftPost + camX + curve[row] - 6;
                    hudBox[1] = camY + row + rowY;
                    hudBox[2] = rightPost - leftPost + 2 + (row >> 4) + 12;
                    hudBox[3] = (row >> 3) + 1;
                    break;
                }
                // Other gantry types take their colours from panelFill and panelStroke by obj & 3.
                g.setColor(panelFill[carColorIndex[obj & 3]]);
                g.fillRect(leftPost + camX + curve[row] - 8, camY + row + rowY - (row << 1) - 10 - (row >> 1) - (row >> 1) - 4, rightPost - leftPost + 2 + (row >> 4) + 16, row + 8);
                g.setColor(panelStroke[carColorIndex[obj & 3]]);
                g.fillRect(leftPost + camX + curve[row] - 6, camY + row + rowY - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4, rightPost - leftPost + 2 + (row >> 4) + 12, row + 4);
                g.setColor(0);
                g.fillRect(leftPost + camX + curve[row] - 6, camY + row + rowY, rightPost - leftPost + 2 + (row >> 4) + 12, (row >> 3) + 1);
                break;
            }

            case 7: // '\007'
            case 8: // '\b'
            case 12: // '\f'
            case 31: // '\037'
            case 32: // ' '
            {
                // The strip runs from this object's row to the row 100 ranks farther on, clamped
                // to rank 10 so the lookup stays inside depthRows.
                int farRank = carRank[obj] - 100;
                if(farRank < 10)
                    farRank = 10;
                int farRow = rows[469 - farRank];
                if(row < track.visibleMin)
                    break;
                int lane = laneOffsets[obj];
                // Lane projection shared by the scenery: x = 175 + row * lane / 100 + lane / 16,
                // plus the bend offset and the camera.
                int nearX = 175 + row * lane / 100 + (lane >> 4);
                int farX = 175 + farRow * lane / 100 + (lane >> 4);
                polyX[0] = nearX + curve[row] + camX;
                polyX[1] = polyX[0];
                polyX[2] = farX + curve[farRow] + camX;
                polyX[3] = polyX[2];
                polyY[0] = camY + row + hill[row + track.laneIndex];
                polyY[3] = camY + farRow + hill[farRow + track.laneIndex];
                polyY[1] = polyY[0] - (row >> 1) - 2;
                polyY[2] = polyY[3] - (farRow >> 1) - 2;
                // Drawn only when part of the strip lies on the 128-pixel-wide screen.
                if((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < 128 || polyX[2] < 128))
                {
                    // 65793 adds row to each of red, green and blue, capped at 63 per channel
                    // (4144959), so nearer strips are brighter.
                    int shade = row * 65793;
                    if(shade > 4144959)
                        shade = 4144959;
                    if(carPosition[obj] == 32)
                        fillTriangleStrip(g, polyX, 0, polyY, 0, 4, -8355712 + shade);
                    else
                    if(carPosition[obj] == 7)
                        fillTriangleStrip(g, polyX, 0, polyY, 0, 4, trackColors[race + 30] + shade);
                    else
                    if(carPosition[obj] != 8 && carPosition[obj] != 31)
                        fillTriangleStrip(g, polyX, 0, polyY, 0, 4, trackColors[race + 15] + shade);
                    else
                        fillTriangleStrip(g, polyX, 0, polyY, 0, 4, trackColors[race + 0] + shade);
                }
                // Solid strip: the lane serves as both the side and the half width given to
                // steerCar, with a push of 30.
                steerCar(row, farRow, laneOffsets[obj], laneOffsets[obj], 30);
                break;
            }

            case 19: // '\023'
            case 20: // '\024'
            {
                // Side colours are chosen by the object's lane value, which for these types is an
                // index from 0 to 5 rather than a position.
                int sideColors[] = {
                    -6251392, -16192, -16727872, -8355712, -8339328, -16776961
                };
                int side = 1;
                // Type 19 uses laneX column 1 and type 20 uses column 2; the front face sits on
                // the far edge, right of the side for type 20 and left of it for type 19.
                if(carPosition[obj] == 20)
                    side = 2;
                int farRank = carRank[obj] - 50;
                if(farRank < 10)
                    farRank = 10;
                int farRow = rows[469 - farRank];
                int nearX = laneX[side][row] + curve[row] + camX;
                int nearH = row * 3;
                int farH = farRow * 3;
                int depthW = farRow + 10;
                int nearStep = (nearH + 16) / 8;
                int farStep = (farH + 16) / 8;
                int nearY = camY + row + hill[row + track.laneIndex];
                int farY = camY + farRow + hill[farRow + track.laneIndex];
                polyX[0] = nearX;
                polyX[1] = nearX;
                polyX[2] = laneX[side][farRow] + curve[farRow] + camX;
                polyX[3] = polyX[2];
                polyY[0] = nearY;
                polyY[1] = nearY - 16 - nearH;
                polyY[3] = camY + farRow + hill[farRow + track.laneIndex];
                polyY[2] = polyY[3] - farH - 16;
                fillTriangleStrip(g, polyX, 0, polyY, 0, 4, sideColors[laneOffsets[obj]]);
                g.setColor(237, 237, 218);
                int faceW;
                if(carPosition[obj] == 20)
                {
                    g.fillRect(polyX[2], farY - farH - 16, depthW, farH + 16);
                    g.setColor(60, 60, 60);
                    g.fillRect(polyX[2], farY - (farH + 16 >> 2), depthW, farH + 16 >> 2);
                    faceW = depthW;
                    // When the far edge has crossed to the other side of the near edge, the side
                    // lines are skipped.
                    if(polyX[2] < nearX)
                        break;
                } else
                {
                    g.fillRect(polyX[2] - depthW, farY - farH - 16, depthW, farH + 16);
                    g.setColor(60, 60, 60);
                    g.fillRect(polyX[2] - depthW, farY - (farH + 16 >> 2), depthW, farH + 16 >> 2);
                    faceW = -depthW;
                    if(polyX[2] > nearX)
                        break;
                }
                // Lines run from the far face down toward the near edge, stepping both ends so
                // they fan out across the side.
                g.setColor(8421631 - row * 65792);
                for(int lineY = farY; lineY > farY - farH - 16; lineY -= farStep)
                {
                    g.drawLine(polyX[2] + faceW, lineY, polyX[2], lineY);
                    g.drawLine(polyX[2], lineY, nearX, nearY);
                    nearY -= nearStep;
                }

                break;
            }

            case 22: // '\026'
            {
                int farRank = carRank[obj] - 50;
                if(farRank < 10)
                    farRank = 10;
                int farRow = rows[469 - farRank];
                // Heights scale by row << stepShift[race], so each race can make this structure
                // taller.
                int shift = stepShift[race];
                int lane = laneOffsets[obj];
                int nearX = 175 + row * lane / 100 + (lane >> 4);
                int farX = 175 + farRow * lane / 100 + (lane >> 4);
                polyX[0] = nearX + curve[row] + camX;
                polyX[1] = polyX[0];
                polyX[2] = farX + curve[farRow] + camX;
                polyX[3] = polyX[2];
                polyY[0] = camY + row + hill[row + track.laneIndex];
                polyY[3] = camY + farRow + hill[farRow + track.laneIndex];
                polyY[1] = polyY[0] - (row << shift) - 2;
                polyY[2] = polyY[3] - (farRow << shift) - 2;
                if((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < 128 || polyX[2] < 128))
                {
                    fillTriangleStrip(g, polyX, 0, polyY, 0, 4, roadColors[race << 1]);
                    g.setColor(16777215);
                    // Six white uprights, one every 10 ranks along the structure.
                    for(int step = 0; step < 60; step += 10)
                    {
                        int stepRank = carRank[obj] - step;
                        if(stepRank < 10)
                            stepRank = 10;
                        farRow = TrackData.depthRows[469 - stepRank];
                        int stepX = 175 + farRow * laneOffsets[obj] / 100 + (laneOffsets[obj] >> 4);
                        polyX[0] = stepX + curve[farRow] + camX;
                        polyY[0] = camY + farRow + hill[farRow + track.laneIndex];
                        polyY[1] = polyY[0] - (farRow << shift) - 2;
                        g.drawLine(polyX[0], polyY[0], polyX[0], polyY[1]);
                    }

                    // Two bands of height row / 2 are drawn, one at the base and one at the top.
                    polyX[0] = nearX + curve[row] + camX;
                    polyY[0] = camY + row + hill[row + track.laneIndex];
                    polyY[3] = camY + farRow + hill[farRow + track.laneIndex];
                    polyY[1] = polyY[0] - (row >> 1) - 2;
                    polyY[2] = polyY[3] - (farRow >> 1) - 2;
                    fillTriangleStrip(g, polyX, 0, polyY, 0, 4, roadColors[(race << 1) + 1]);
                    polyY[0] = polyY[0] - (row << shift) - 2;
                    polyY[3] = polyY[3] - (farRow << shift) - 2;
                    polyY[1] = polyY[0] - (row >> 1) - 2;
                    polyY[2] = polyY[3] - (farRow >> 1) - 2;
                    fillTriangleStrip(g, polyX, 0, polyY, 0, 4, roadColors[(race << 1) + 1]);
                    g.setColor(12632256);
                    // The end cap sits on the road side of the structure: to its left for a
                    // negative lane.
                    if(laneOffsets[obj] < 0)
                        g.fillRect(polyX[3] - farRow, polyY[2], farRow, camY + farRow + hill[farRow + track.laneIndex] - polyY[2]);
                    else
                        g.fillRect(polyX[3], polyY[2], farRow, camY + farRow + hill[farRow + track.laneIndex] - polyY[2]);
                }
                steerCar(row, farRow, laneOffsets[obj], laneOffsets[obj], 30);
                break;
            }

            case 25: // '\031'
            case 26: // '\032'
            {
                Image image = trackImages[carPosition[obj] - 25];
                int width = image.getWidth();
                int height = image.getHeight();
                int halfW = width >> 1;
                int halfH = height >> 1;
                // Drawn size comes from the road width at the row, capped at the image width; a
                // negative size skips the object.
                int size = (laneX[3][row] - laneX[0][row] + 10) / 10;
                if(size > width)
                    size = width;
                else
                if(size < 0)
                    break;
                for(int n = 0; n < 4; n++)
                {
                    // The insets are (width - size) / 4 sideways and width - size vertically.
                    shadowX[n] = width - size >> 2;
                    shadowY[n] = width - size;
                }

                int drawY = camY + row + rowY - (halfH - shadowY[3]);
                int baseX = 175 + row * laneOffsets[obj] / 100 + (laneOffsets[obj] >> 4);
                int drawX;
                if(laneOffsets[obj] == 0)
                    drawX = baseX + curve[row] + camX;
                else
                    drawX = baseX + curve[row] + camX;
                g.setClip(drawX, drawY, halfW, halfH);
                ErrorLog.drawImage(g, image, drawX - halfW - shadowX[3], drawY - halfH - shadowY[3], 0);
                g.setClip(drawX - halfW, drawY, halfW, halfH);
                ErrorLog.drawImage(g, image, drawX - halfW + shadowX[2], drawY - halfH - shadowY[2], 0);
                g.setClip(drawX, drawY - halfH, halfW, halfH);
                ErrorLog.drawImage(g, image, drawX - halfW - shadowX[1], drawY - halfH + shadowY[1], 0);
                g.setClip(drawX - halfW, drawY - halfH, halfW, halfH);
                ErrorLog.drawImage(g, image, drawX - halfW + shadowX[0], drawY - halfH + shadowY[0], 0);
                g.setClip(0, 0, 128, 160);
                break;
            }

            case 33: // '!'
            {
                // Two walls at lanes ±600 and a band between them, drawn in 20 slices 2 ranks
                // apart up to 38 ranks ahead.
                int farRank = carRank[obj] - 38;
                if(farRank < 10)
                    farRank = 10;
                int farRow = rows[469 - farRank];
                int leftWall = 175 + farRow * -600 / 100 - 38;
                int rightWall = 175 + row * 600 / 100 + 37;
                g.setColor(2105376);
                g.fillRect(leftWall + camX + curve[farRow], camY + row + rowY, rightWall - leftWall + farRow * 3, row + 4);
                for(int step = 0; step < 40; step += 2)
                {
                    int stepRank = carRank[obj] - step;
                    if(stepRank < 10)
                        stepRank = 10;
                    farRow = rows[469 - stepRank];
                    int wallH = farRow * 2 + 4;
                    int wallW = farRow + 4;
                    int stepLeft = 175 + farRow * -600 / 100 - 38;
                    int stepRight = 175 + farRow * 600 / 100 + 37;
                    // The last slice (step 38) is lighter: 38 * 197379 adds 3 * 38 = 114 to each
                    // colour channel.
                    if(step < 38)
                    {
                        g.setColor(8421504);
                        g.fillRect(stepLeft + camX + curve[farRow] - wallW, camY + farRow + rowY - wallH - wallH, wallW, wallH + wallH);
                    } else
                    {
                        g.setColor(8421504 + step * 197379);
                        g.fillRect(stepLeft + camX + curve[farRow] - wallW, camY + farRow + rowY - wallH - wallH, wallW, wallH + wallH);
                    }
                    if(step < 38)
                    {
                        g.setColor(6316128);
                        g.fillRect(stepRight + camX + curve[farRow], camY + farRow + rowY - wallH - wallH, wallW, wallH + wallH);
                    } else
                    {
                        g.setColor(8421504 + step * 197379);
                        g.fillRect(stepRight + camX + curve[farRow], camY + farRow + rowY - wallH - wallH, wallW, wallH + wallH);
                    }
                    if(step < 38)
                    {
                        g.setColor(4210752);
                        g.fillRect(stepLeft + camX + curve[farRow], camY + farRow + rowY - wallH - wallH, stepRight - stepLeft, farRow + 4);
                    } else
                    {
                        g.setColor(14737632);
                        g.fillRect(stepLeft + camX + curve[farRow], camY + farRow + rowY - wallH - wallH, stepRight - stepLeft, farRow + 4);
                    }
                }

                // Both walls push the player back once the offset passes ±440.
                steerCar(row, farRow, -450, 450, 30);
                steerCar(row, farRow, 450, 450, 30);
                break;
            }

            case 34: // '"'
            case 35: // '#'
            {
                int shadeBase = 0;
                int farRow = 0;
                if(row < track.visibleMin)
                    break;
                if(carPosition[obj] == 35)
                    shadeBase = 4;
                // Five columns, one every 10 ranks; a column is drawn only when it lies inside x 0
                // to 128.
                for(int step = 0; step < 50; step += 10)
                {
                    int stepRank = carRank[obj] - step;
                    if(stepRank < 10)
                        stepRank = 10;
                    farRow = rows[469 - stepRank];
                    int baseX = 175 + farRow * laneOffsets[obj] / 100 + (laneOffsets[obj] >> 4);
                    int partH = (farRow >> 2) + 2;
                    int partW = (farRow >> 1) + 2;
                    if(baseX + camX + curve[farRow] - partW <= 128 && baseX + camX + curve[farRow] - partW - (partW >> 3) >= 0)
                    {
                        g.setColor(shadingColors[shadeBase + 2 + (race << 3)]);
                        g.fillRect(baseX + camX + curve[farRow] - partW + (partW >> 2), camY + farRow + rowY - partH - partH - partH + 2, partW - (partW >> 1), partH + partH + partH);
                    }
                }

                // The half width passed on is |lane| - 50, so steerCar starts pushing at |lane| -
                // 60.
                int reach = laneOffsets[obj];
                if(reach < 0)
                    reach = -reach;
                reach -= 50;
                steerCar(row, farRow, laneOffsets[obj], reach, 30);
                break;
            }

            case 36: // '$'
            {
                int farRank = carRank[obj] - 100;
                if(farRank < 10)
                    farRank = 10;
                int farRow = rows[469 - farRank];
                int lane = laneOffsets[obj];
                int nearInner = 175 + row * lane / 100 + (lane >> 4);
                int farInner = 175 + farRow * lane / 100 + (lane >> 4);
                // The band reaches 450 farther outward than its lane, on the same side of the
                // road.
                int outerLane;
                if(lane < 0)
                    outerLane = lane - 450;
                else
                    outerLane = lane + 450;
                int nearOuter = 175 + row * outerLane / 100 + (outerLane >> 4);
                int farOuter = 175 + farRow * outerLane / 100 + (outerLane >> 4);
                polyX[0] = nearInner + curve[row] + camX;
                polyX[1] = nearOuter + curve[row] + camX;
                polyX[2] = farOuter + curve[farRow] + camX;
                polyX[3] = farInner + curve[farRow] + camX;
                polyY[0] = camY + row + hill[row + track.laneIndex];
                polyY[3] = camY + farRow + hill[farRow + track.laneIndex];
                polyY[1] = polyY[0] - (row + 2 << 1) - 2;
                polyY[2] = polyY[3] - (farRow + 2 << 1) - 2;
                // Skipped when both inner edges lie off the same side of the screen.
                if(polyX[0] < 0 && polyX[3] < 0 || polyX[0] >= 128 && polyX[3] >= 128)
                    break;
                // farRow * 256 adds farRow to the green channel, so the colour changes with
                // distance.
                fillTriangleStrip(g, polyX, 0, polyY, 0, 4, -12558336 + farRow * 256);
                break;
            }

            case 37: // '%'
            {
                int baseX = 175 + row * laneOffsets[obj] / 100 + (laneOffsets[obj] >> 4);
                int drawX = baseX + curve[row] + camX;
                g.setColor(16777215);
                // Two posts row pixels apart, with a framed square on top, all scaled by row.
                g.fillRect(drawX, camY + row + rowY - row - row - 4, row >> 2, row + row + 4);
                g.fillRect(drawX + row, camY + row + rowY - row - row - 4, row >> 2, row + row + 4);
                g.setColor(14737632);
                g.fillRect(drawX - 4, camY + row + rowY - row - row - 4, row + row, row + row);
                g.setColor(5263615);
                g.fillRect(drawX - 2, camY + row + rowY - row - row - 2, row + row - 4, row + row - 4);
                break;
            }

            default:
                break;
            }
        }

    }

    // Fills the 23 sky bands with a linear blend between the two colours.
    private final void buildSkyGradient(int topRed, int topGreen, int topBlue, int bottomRed, int bottomGreen, int bottomBlue)
    {
        // Channels keep 8 fractional bits, so each band's step keeps its fraction. Going from 109
        // to 221, for example, steps by (221 - 109) * 256 / 23 = 1246, about 4.9 per band.
        int red = topRed << 8;
        int green = topGreen << 8;
        int blue = topBlue << 8;
        int endRed = bottomRed << 8;
        int endGreen = bottomGreen << 8;
        int endBlue = bottomBlue << 8;
        int redStep = (endRed - red) / 23;
        int greenStep = (endGreen - green) / 23;
        int blueStep = (endBlue - blue) / 23;
        // Band 22 is only 22 of 23 steps along, so it stops just short of the bottom colour.
        for(int i = 0; i < 23; i++)
        {
            gradientColors[i] = (red >> 8 << 16) + (green >> 8 << 8) + (blue >> 8);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }

    }

    /**
     * Applies the player's controls for one frame: steering from the left and right keys, and
     * speed from the accelerate key (bit 1), the brake key (bit 2) or coasting. It then moves the
     * bike sideways, adds bend drift and off-road shake, and sets the camera.
     */
    private final void updateCarSpeed()
    {
        int steerStep = accelStep[raceIndex];
        int steerReturn = steerStep << 1;
        // The steering range grows with speed: speed 40 allows ±10, and from 64 on the range is
        // ±16.
        int maxSteer = carSpeed[0] / 4;
        // After the finish the controls are ignored and the bike coasts to a stop, losing 10 per
        // frame.
        if(finishTimer > 0L)
        {
            if(carSpeed[0] > 0)
                carSpeed[0] -= 10;
            if(carSpeed[0] < 0)
                carSpeed[0] = 0;
            return;
        }
        if(maxSteer > 16)
            maxSteer = 16;
        else
        if(maxSteer < -16)
            maxSteer = -16;
        prevX[0] = carOffset[0];
        // Left (bit 4) moves steering negative by steerStep. If steering was still positive, it
        // also drops back by twice that step, so changing direction is quick.
        if((keyState & 4) == 4)
        {
            if(steerInput > -maxSteer)
                steerInput -= steerStep;
            if(steerInput > 0)
            {
                steerInput -= steerReturn;
                if(steerInput < 0)
                    steerInput = 0;
            }
            if(steerInput < -maxSteer)
                steerInput = -maxSteer;
        } else
        if((keyState & 8) == 8)
        {
            if(steerInput < maxSteer)
                steerInput += steerStep;
            if(steerInput < 0)
            {
                steerInput += steerReturn;
                if(steerInput > 0)
                    steerInput = 0;
            }
            if(steerInput > maxSteer)
                steerInput = maxSteer;
        } else
        if(steerInput > 0)
            steerInput--;
        else
        if(steerInput < 0)
            steerInput++;
        // Braking works only after the lights; it removes 6 plus a fifth of rivalStats[1] each
        // frame.
        if((keyState & 2) == 2 && carSpeed[0] > 0 && startLights == 0)
        {
            carSpeed[0] -= 6 + rivalStats[1] / 5;
            if(carSpeed[0] < 0)
                carSpeed[0] = 0;
        } else
        if((keyState & 1) != 1 && (careerMode != 1 || carSpeed[0] <= 0) || carSpeed[0] >= 450 + rivalStats[2] || startLights != 0 || crashTimer != 0)
        {
            // The bike coasts when the accelerate key is not held (unless careerMode is 1 and the
            // bike is moving), at or past the 450 + rivalStats[2] target, while the lights are on,
            // or in a crash. Speed then falls by speed / 50, at least 1.
            if(carSpeed[0] > 0)
            {
                int decel = carSpeed[0] / 50;
                if(decel == 0)
                    decel = 1;
                carSpeed[0] -= decel;
            }
        } else
        {
            // Acceleration shrinks as speed nears the target. With no bonuses and gearCap 0 the
            // step is 450 / 30 = 15 from standstill and 1 at speed 420, and at 440 it rounds to 0
            // and is raised to 1.
            int gain = (450 + rivalStats[2] - carSpeed[0]) / (30 - rivalStats[3] / 10) - gearCap[raceIndex];
            if(gain == 0)
                gain = 1;
            carSpeed[0] += gain * 1;
            // The race's topSpeed caps the result below the general target.
            if(carSpeed[0] > topSpeed[raceIndex])
                carSpeed[0] = topSpeed[raceIndex];
        }
        // Steering is strongest at low speed: (600 - speed) / 2, never below 150, and 0 when
        // stopped. At speed 300 with steering 16 the bike moves 16 * 150 / 100 = 24 per frame.
        int steerFactor = (600 - carSpeed[0]) / 2;
        if(steerFactor < 150)
            steerFactor = 150;
        if(carSpeed[0] == 0)
            steerFactor = 0;
        int dx = steerInput * steerFactor / (100 - rivalStats[0]);
        carOffset[0] += dx;
        // Bends push the bike in proportion to bend strength and speed. Higher difficulty and a
        // higher trackIndex shrink the divisor, which makes the push stronger.
        if(track.steerDirection != 0)
        {
            int drift = track.steerDirection * track.steerSpeed / 110;
            int driftDivisor = 800 - difficulty * 100 - trackIndex * 100;
            carOffset[0] += drift * carSpeed[0] / driftDivisor;
        }
        bumpOffset = 0;
        // Past ±320 or while crashing, the bike jolts and loses a tenth of its speed per frame
        // above speed 40.
        if(carOffset[0] < -320 || carOffset[0] > 320 || crashTimer > 0)
        {
            bumpPhase += carSpeed[0];
            bumpOffset = (bumpPhase >> 6 & 3) + 1;
            if(carSpeed[0] > 40)
                carSpeed[0] -= carSpeed[0] / 10;
        }
        // The camera follows the bike at 1/20 of its offset; it is set before the ±610 clamp.
        TrackData.cameraX = -80 - carOffset[0] / 20;
        if(carOffset[0] < -610)
            carOffset[0] = -610;
        if(carOffset[0] > 610)
            carOffset[0] = 610;
    }

    /**
     * Loads one slice of the selected race per frame while phase 12 draws its progress bar; slices
     * 2, 3 and 6 to 10 do work and the rest only advance the bar. On failure it sets loadProgress
     * to 0 and repaintPending, which phase 12 turns into a full restart.
     */
    private final void prepareStage(int slice)
    {
        byte race = raceIndex;
        byte weather = trackIndex;
        int bikeClass = trackClass[race];
        try
        {
            switch(slice)
            {
            case 2: // '\002'
                // Same race and condition as the last finished load, so the images are already
                // loaded. The grid is set up here, and loadProgress 11 becomes 12 after this
                // frame, which skips slices 3 to 10.
                if(savedCar == race && savedTeam == weather)
                {
                    loadProgress = 11;
                    setupRaceCars();
                    track.loadTrack();
                    break;
                }
                // Otherwise the previous race's images and tables are released and collected
                // before the new ones are loaded.
                crashImage = null;
                clearImages(trackImages);
                clearImages(track.spriteImagesA);
                clearImages(track.spriteImagesB);
                track.trackBytesB = null;
                track.trackBytesC = null;
                collectGarbage();
                track.trackBytesB = loadIntResource(track.trackBytesB, eventOffsets[race], "M_BI");
                track.trackBytesC = loadIntResource(track.trackBytesC, layoutOffsets[race], "M_BI");
                break;

            case 3: // '\003'
                setupRaceCars();
                track.loadTrack();
                break;

            case 4: // '\004'
                break;

            case 6: // '\006'
            {
                // Set 0 serves races 0 to 8, and each later race has its own set; race 11 uses set
                // 3, whose offsets sit at indices 6 and 7.
                int set = 0;
                if(race >= 9)
                    set = (race - 9) + 1;
                for(int i = 0; i < 2; i++)
                    trackImages[i] = loadPackedImage(compressedBytes, trackImageOffsets[i + set * 2], packedData, 2955);

                break;
            }

            case 7: // '\007'
            {
                int set = 0;
                if(race >= 9)
                    set = (race - 9) + 1;
                track.spriteImagesA[0] = loadPackedImage(stripBytes, 157, packedData, sceneHeaderOffsets[set][0]);
                track.spriteImagesA[1] = loadPackedImage(stripBytes, 234, packedData, sceneHeaderOffsets[set][1]);
                track.spriteImagesA[2] = loadPackedImage(stripBytes, 4, packedData, sceneHeaderOffsets[set][2]);
                track.spriteImagesA[3] = loadPackedImage(stripBytes, 80, packedData, sceneHeaderOffsets[set][3]);
                track.spriteImagesA[4] = loadPackedImage(stripBytes, 157, packedData, sceneHeaderOffsets[set][4]);
                track.spriteImagesA[5] = loadPackedImage(stripBytes, 234, packedData, sceneHeaderOffsets[set][5]);
                break;
            }

            case 8: // '\b'
            {
                int set = 0;
                if(race >= 9)
                    set = (race - 9) + 1;
                track.spriteImagesB[0] = loadPackedImage(stripBytes, 4, packedData, sceneHeaderOffsets[set][6]);
                track.spriteImagesB[1] = loadPackedImage(stripBytes, 157, packedData, sceneHeaderOffsets[set][7]);
                track.spriteImagesB[2] = loadPackedImage(stripBytes, 80, packedData, sceneHeaderOffsets[set][8]);
                track.spriteImagesB[3] = loadPackedImage(stripBytes, 234, packedData, sceneHeaderOffsets[set][9]);
                break;
            }

            case 9: // '\t'
                // Bike images are dropped and collected first only when the class changes, but
                // they are loaded in both cases.
                if(bikeClass != savedTrackClass)
                {
                    clearImages(bikeImages);
                    collectGarbage();
                }
                for(int i = 0; i < 5; i++)
                    bikeImages[i] = loadPackedImage(spriteData, imageOffsets[i + bikeClass * 5], stepBuffer, 0);

                break;

            case 10: // '\n'
                if(bikeClass != savedTrackClass)
                {
                    clearImages(rivalImages);
                    collectGarbage();
                }
                // Even rival frames join their body with the header at 801 and odd frames with the
                // header at 1598.
                crashImage = loadPackedImage(spriteData, 6540, packedData, 4);
                for(int i = 0; i < 6; i++)
                    rivalImages[i] = loadPackedImage(spriteData, imageOffsets[imageIndexMap[i] + bikeClass * 5], packedData, (i & 1) == 0 ? 801 : 1598);

                break;

            default:
                break;
            }
        }
        catch(Exception e)
        {
            ErrorLog.log(e);
            loadProgress = 0;
            repaintPending = true;
        }
    }

    /**
     * Puts the first roster's eight names into stringTable entries 22 to 29, where rider names are
     * read from.
     */
    private final void copyPlayerNames()
    {
        int i = 22;
        for(int j = 0; j < 8; j++)
            stringTable[i++] = RecordData.playerNames[j];

    }

    /**
     * Puts the second roster's names, RecordData.playerNames 8 to 15, into the same stringTable
     * entries 22 to 29.
     */
    private final void copyRivalNames()
    {
        int i = 22;
        for(int j = 0; j < 8; j++)
            stringTable[i++] = RecordData.playerNames[j + 8];

    }

    /**
     * Draws one frame: the race in phase 3 and every other phase through drawScreen. In a race,
     * positions and the camera are updated before the track and sprites are drawn, and the
     * controls are applied after drawing, so their effect shows next frame.
     */
    public final void drawScene(Graphics g)
    {
        int state = super.phase;
        nowMs = System.currentTimeMillis() - pauseOffset;
        g.setClip(0, 0, 128, 160);
        if(state == 3)
        {
            // A race frame running means the game is not paused.
            pausedScreen = -1;
            if(!softKeysHidden)
                drawSoftKeys(g, " ", hintLabels[menuCursor], 0);
            TrackData.cameraY = 80;
            // The sky's top follows the hill height at row 80, so the horizon moves with the road.
            int skyOffset = (110 + TrackData.hillTable[80]) / 3 - 29;
            int band = 22;
            g.setColor(gradientColors[22]);
            g.fillRect(0, 110, 128, 20);
            // Bands are 5 pixels tall from y 105 up to 0, using colours 22 down to 1; the strip
            // from y 110 to 129 uses colour 22.
            for(int bandY = 105; bandY >= 0; bandY -= 5)
            {
                g.setColor(gradientColors[band]);
                g.fillRect(0, bandY, 128, 5);
                band--;
            }

            int roadX = TrackData.laneX[0][50] + TrackData.roadCurve[50] + TrackData.cameraX;
            // The sky image scrolls by a quarter of the road's x, wrapped into 0 to 127, and is
            // drawn twice, 128 pixels apart, so it always covers the width.
            int skyX = Math.abs((roadX >> 2) % 128);
            int skyY = 80 - skyOffset - skyImage.getHeight() + 10;
            ErrorLog.drawImage(g, skyImage, skyX, skyY, 0);
            ErrorLog.drawImage(g, skyImage, skyX - 128, skyY, 0);
            track.layout(this);
            updateRacePositions(g);
            // lightning flash in the storm weather
            if(trackIndex == 2 && ((frameCount & 0x7f) == 10 || (frameCount & 0x7f) == 12))
            {
                // White fill over y 0 to 131 on frames 10 and 12 of each 128-frame cycle; the
                // track and sprites are then drawn over it.
                g.setColor(16777215);
                g.fillRect(0, 0, 128, 132);
            }
            track.draw(g, this);
            drawCarSprites(g, 0, track.hudY);
            updateCarSpeed();
            drawRaceFrame(g);
            return;
        }
        drawScreen(g, state);
    }

    /**
     * Runs each non-race phase: the startup loader, the splash, the title menu, the race loader,
     * the event selection phases 6 to 11 and the table-driven menus.
     */
    private final void drawScreen(Graphics g, int state)
    {
        switch(state)
        {
        case 0: // '\0'
        {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 160);
            setMenuFont(g);
            drawTextCentered(g, "MotoGP 3", 32, 12582912);
            drawTextCentered(g, "(c)Sample Games 2005", 122, 0);
            drawTextCentered(g, loadingLabels[menuCursor], 136, 0);
            // The progress bar grows 3 pixels per slice, so 29 slices fill 87 pixels.
            int barX = getHudLeft();
            int barY = centerY - 9;
            g.setColor(0);
            g.drawRect(barX + 1, barY, 128 - barX - barX - 2, 19);
            g.setColor(255);
            g.fillRect(barX + 2, barY + 1, loadProgress * 3, 18);
            int hintY = 160 - getMenuFontHeight() - getHudBottom();
            drawHint(g, messageLabels[menuCursor], hintY);
            // Key bit 0x200 during loading stops the game.
            if((keyState & 0x200) == 512)
            {
                stopped = true;
                return;
            }
            // A failed resource sets repaintPending, and loading then restarts from slice 0.
            if(repaintPending)
            {
                loadProgress = 0;
                repaintPending = false;
                return;
            }
            if(loadProgress < 29)
            {
                loadStep(loadProgress);
                loadProgress++;
                return;
            }
            // With all slices done, memory is collected and one 2.5-second splash starts.
            if(loadProgress == 29 && !repaintPending)
            {
                collectGarbage();
                super.phase = 1;
                splashEnd = System.currentTimeMillis() + 2500L;
                splashCount = 1;
                drawSoftKeys(g, "", "", 0);
                return;
            }
            break;
        }

        case 1: // '\001'
        {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 160);
            Image splash = splashImage;
            ErrorLog.drawImage(g, splash, 128 - splash.getWidth() >> 1, 160 - splash.getHeight() >> 1, 0);
            // splashCount counts the showings left; with 1, the first timeout ends the splash,
            // frees its image and opens menu 25.
            if(splashEnd < nowMs)
            {
                if(--splashCount != 0)
                {
                    splashEnd = nowMs + 2500L;
                    return;
                }
                try
                {
                    splashImage = null;
                    collectGarbage();
                }
                catch(Exception e)
                {
                    ErrorLog.log(e);
                }
                super.phase = 25;
                // saveState records menu 25, so a later restoreState can come back to it.
                saveState();
                return;
            }
            break;
        }

        case 5: // '\005'
            return;

        // Phases 6 to 11 only choose the roster (playerSet 0 or 9) and the event kind (raceType 0,
        // 1 or 3), then start the race loader in phase 12 from slice 0.
        case 6: // '\006'
            playerSet = 0;
            raceType = 0;
            loadProgress = 0;
            repaintPending = false;
            super.phase = 12;
            return;

        case 7: // '\007'
            playerSet = 9;
            raceType = 0;
            loadProgress = 0;
            repaintPending = false;
            super.phase = 12;
            return;

        case 8: // '\b'
            playerSet = 0;
            raceType = 1;
            loadProgress = 0;
            repaintPending = false;
            super.phase = 12;
            return;

        case 9: // '\t'
            playerSet = 9;
            raceType = 1;
            loadProgress = 0;
            repaintPending = false;
            super.phase = 12;
            return;

        case 10: // '\n'
            playerSet = 0;
            raceType = 3;
            loadProgress = 0;
            repaintPending = false;
            super.phase = 12;
            return;

        case 11: // '\013'
            playerSet = 9;
            raceType = 3;
            loadProgress = 0;
            repaintPending = false;
            super.phase = 12;
            return;

        case 12: // '\f'
        {
            drawSoftKeys(g, "", "", 0);
            drawBackdrop(g);
            saveFont(g);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            drawTextShadow(g, stringTable[9], hudLeft, 4, titleY);
            restoreFont(g);
            int barX = getHudLeft();
            int barY = centerY - 9;
            g.setColor(16777215);
            g.drawRect(barX + 1, barY, 128 - barX - barX - 2, 19);
            g.setColor(255);
            // The bar grows 8 pixels per slice, so 12 slices fill 96 pixels.
            g.fillRect(barX + 2, barY + 1, loadProgress * 8, 18);
            // After a failed slice the cached race keys are cleared, so the restart reloads
            // everything instead of taking the shortcut in slice 2.
            if(repaintPending)
            {
                loadProgress = 0;
                repaintPending = false;
                savedCar = -1;
                savedTeam = -1;
                savedTrackClass = -1;
                return;
            }
            if(loadProgress < 12)
            {
                prepareStage(loadProgress);
                loadProgress++;
                return;
            }
            // Loading is finished: the race keys are kept for the next shortcut, one frame is laid
            // out and drawn, steering is centred and phase 3 begins.
            if(loadProgress == 12 && !repaintPending)
            {
                collectGarbage();
                savedCar = raceIndex;
                savedTrackClass = trackClass[raceIndex];
                savedTeam = trackIndex;
                track.layout(this);
                updateRacePositions(g);
                track.draw(g, this);
                bodyTilt = 0;
                steerInput = 0;
                // The deadline is set again when the lights go out; this value only covers the
                // countdown.
                raceDeadline = nowMs + 600000L;
                super.phase = 3;
            }
            break;
        }

        case 24: // '\030'
        {
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 160);
            setMenuFont(g);
            int lineH = getMenuFontHeight();
            // Five buttons, each a font height plus 6 pixels apart; the selected one is outlined
            // and drawn in another colour.
            for(int i = 0; i < 5; i++)
            {
                if(menuCursor == i)
                {
                    g.setColor(0);
                    int textW = g.getFont().stringWidth(buttonLabels[i]);
                    g.drawRoundRect((128 - textW) / 2 - 16, 26 + i * (lineH + 6) - 4, textW + 32, lineH + 5, 16, lineH + 3);
                    drawTextCentered(g, buttonLabels[i], 24 + i * (lineH + 6), 15597568);
                } else
                {
                    drawTextCentered(g, buttonLabels[i], 24 + i * (lineH + 6), 0);
                }
            }

            drawSoftKeys(g, optionLabels[menuCursor], messageLabels[menuCursor], 0);
            // One move per key event: keyActive is cleared after a handled press.
            if(keyActive == 1)
                if((keyState & 1) == 1)
                {
                    keyActive = 0;
                    if(menuCursor > 0)
                        menuCursor--;
                } else
                if((keyState & 2) == 2)
                {
                    keyActive = 0;
                    if(menuCursor < 4)
                        menuCursor++;
                }
            // Select (0x10) or the left soft key (0x100) saves the settings and starts the loader;
            // the right soft key (0x200) stops the game.
            if((keyState & 0x10) != 16 && (keyState & 0x100) != 256)
            {
                if((keyState & 0x200) == 512)
                    stopped = true;
            } else
            {
                RecordData.saveData(1);
                super.phase = 0;
                repaintPending = false;
            }
            return;
        }

        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
        case 29: // '\035'
        case 30: // '\036'
        case 31: // '\037'
        case 32: // ' '
        case 33: // '!'
        case 34: // '"'
        case 35: // '#'
        case 36: // '$'
        case 37: // '%'
        case 38: // '&'
        case 39: // '\''
        case 40: // '('
        case 41: // ')'
        case 44: // ','
        case 45: // '-'
        case 46: // '.'
        case 48: // '0'
        case 49: // '1'
        case 50: // '2'
        case 51: // '3'
        case 54: // '6'
        case 55: // '7'
        case 56: // '8'
        case 57: // '9'
        case 58: // ':'
        case 59: // ';'
        case 60: // '<'
        case 61: // '='
        case 65: // 'A'
        case 66: // 'B'
        case 67: // 'C'
        case 68: // 'D'
        case 69: // 'E'
        case 70: // 'F'
            // These menu phases turn sound and soft keys back on, mark the game as not paused, and
            // take key input through handleMenuInput.
            softKeysHidden = false;
            soundEnabled = true;
            pausedScreen = -1;
            drawBackdrop(g);
            drawMenu(g);
            handleMenuInput();
            updateCarColors();
            updateCarAges();
            return;

        // These phases draw the menu without handleMenuInput, so only panel code inside drawMenu
        // can react to keys.
        case 42: // '*'
        case 43: // '+'
        case 47: // '/'
        case 52: // '4'
            pausedScreen = -1;
            drawBackdrop(g);
            drawMenu(g);
            updateCarColors();
            updateCarAges();
            return;

        // These phases run the menu with input but leave soundEnabled, softKeysHidden and
        // pausedScreen unchanged, so a paused race can still be resumed from them.
        case 53: // '5'
        case 62: // '>'
        case 63: // '?'
        case 64: // '@'
        case 71: // 'G'
            drawBackdrop(g);
            drawMenu(g);
            handleMenuInput();
            updateCarColors();
            updateCarAges();
            return;

        default:
            break;
        }
    }

    /**
     * Draws the HUD and runs the race rules that depend on the clock. After the finish it picks
     * the next screen or shows the results; during the race it works out the live place and draws
     * the start lights, speedo, lap counter, lap times and the timed-session countdown.
     */
    private final void drawRaceFrame(Graphics g)
    {
        // The race is over only once the finish time is set and the bike has stopped.
        if(finishTimer > 0L && carSpeed[0] == 0)
        {
            // A raceType 1 session without points returns to its round screen, carrying the place
            // it earned.
            if(raceType == 1 && raceMode == 0)
            {
                if(playerSet == 0)
                    setScreen(49);
                else
                    setScreen(59);
                racePosition = qualifyPosition;
                return;
            }
            // A time trial inserts its best lap into the record table and opens screen 50.
            if(raceType == 3)
            {
                String name;
                if(playerSet == 0)
                    name = String.valueOf(playerName);
                else
                    name = String.valueOf(careerPlayerName);
                insertRecord(name, (int)raceTimeBest);
                setScreen(50);
                return;
            }
            drawPanelHeader(g, 0, 0, 128, getBarHeight(0));
            drawPanelHeader(g, 0, 160 - getBarHeight(2) - 4, 128, getBarHeight(2));
            drawPanel(g, 16);
            return;
        }
        // The right soft key pauses the race.
        if((keyState & 0x200) == 512)
            openPauseMenu();
        // A rival counts as ahead only when it leads by 500 distance units or more, except before
        // distance 1000 with no qualifying lap. With rivals at 1800 and 1400 and the player at
        // 1000, for example, the place is 2.
        int margin = -500;
        if(carDistance[0] < 1000 && qualifiedFlag == 0)
            margin = 0;
        if(startLights == 0 && finishTimer == 0L)
        {
            int position = 1;
            for(int i = 1; i < 8; i++)
                if(carDistance[i] + margin >= carDistance[0])
                    position++;

            if(positionDelay == 0)
                racePosition = position;
            else
                positionDelay--;
        }
        drawStartLights(g);
        int x = getHudLeft();
        // The speedo sits at the bottom-left margin.
        int y = 160 - speedoImage.getHeight() - getHudBottom();
        ErrorLog.drawImage(g, speedoImage, x, y, 0);
        // Needle angle is 150 plus half the speed; past 360 it wraps and is capped at 30. Speed
        // 450, for example, gives 375, which wraps to 15.
        hudAngle = 150 + (carSpeed[0] >> 1);
        if(hudAngle >= 360)
        {
            hudAngle -= 360;
            if(hudAngle > 30)
                hudAngle = 30;
        }
        g.setColor(16728128);
        x += 11;
        y += 10;
        // The +90 table entry gives the needle's x part and the plain entry its y part, both
        // shifted right by 5.
        g.drawLine(x, y, x + (TrackData.sinTable[hudAngle + 90] >> 5), y + (TrackData.sinTable[hudAngle] >> 5));
        // The lap counter and place are hidden in sessions without points and in time trials.
        if((raceType != 1 || raceMode != 0) && raceType != 3)
        {
            int laps = lapsDone[0];
            if(lapsDone[0] > lapCount)
                laps = lapCount;
            drawLapInfo(g, laps);
        }
        int timeX = hudLeft;
        int lineH = getMenuFontHeight();
        setMenuFont(g);
        drawLapBox(g, timeX, 5);
        drawLapBox(g, timeX, lineH + 5);
        if(startLights == 0)
            drawTime(g, nowMs - lapStartTime, timeX, 5);
        else
            drawTime(g, 0L, timeX, 5);
        if(raceTimeBest > 0L)
        {
            // For 4 seconds after a lap the best time blinks, hidden during the first 256 ms of
            // every 512 ms.
            if(bestLapFlashUntil <= nowMs || (nowMs & 0x1ffL) >= 256L)
                drawTime(g, raceTimeBest, timeX, lineH + 5);
        } else
        {
            drawTime(g, 0L, timeX, lineH + 5);
        }
        // Timed session: a 10-minute countdown drawn at x 88, shown full while the lights are on
        // and never below 0. When it runs out the session finishes and the place is taken from the
        // best lap.
        if(raceType == 1 && raceMode == 1)
        {
            int timerLineH = getMenuFontHeight();
            long remaining;
            if(startLights > 0)
                remaining = 600000L;
            else
                remaining = raceDeadline - nowMs;
            if(remaining < 0L)
                remaining = 0L;
            g.setClip(0, 0, 128, 30);
            drawLapBox(g, 88, timerLineH + 5);
            drawTime(g, remaining, 88, timerLineH + 5);
            if(nowMs > raceDeadline)
            {
                raceDeadline = nowMs;
                if(finishTimer == 0L)
                {
                    finishTimer = nowMs + 5000L;
                    updateBestLap();
                    updateLapMarkers();
                }
            }
        }
        drawHudIndicator(g);
    }

    /**
     * Draws lap x of the total and the place at the top right. Anchor 24 is Graphics.TOP |
     * Graphics.RIGHT, so the text ends at x 127.
     */
    private static final void drawLapInfo(Graphics g, int laps)
    {
        if(raceType == 1 && raceMode == 1)
            return;
        setMenuFont(g);
        setColorIfChanged(g, 16777215);
        textBuffer.delete(0, 15);
        textBuffer.append(stringTable[17]).append(' ').append(laps).append('/').append(lapCount);
        int length = textBuffer.length();
        textBuffer.getChars(0, length, charBuffer, 0);
        g.drawChars(charBuffer, 0, length, 127, 2, 24);
        textBuffer.delete(0, 15);
        textBuffer.append(stringTable[18]).append(' ').append(racePosition);
        int positionLength = textBuffer.length();
        textBuffer.getChars(0, positionLength, charBuffer, 0);
        g.drawChars(charBuffer, 0, positionLength, 127, menuFontHeight + 5, 24);
    }

    /**
     * Black box, 36x9, behind a time, with dots at x + 9 and x + 21 that fall between the minutes,
     * seconds and hundredths where drawTime places them.
     */
    private void drawLapBox(Graphics g, int x, int y)
    {
        g.setColor(0);
        g.fillRect(x, y - 2, 36, 9);
        g.setColor(16777200);
        g.fillRect(x + 9, y + 1, 1, 1);
        g.fillRect(x + 9, y + 4, 1, 1);
        g.fillRect(x + 21, y + 1, 1, 1);
        g.fillRect(x + 21, y + 4, 1, 1);
    }

    /**
     * Pauses the race and picks the pause screen and the screens its soft-key commands open.
     * Screen 63 is used for a points race still running and 53 otherwise. The right command goes
     * to 49 or 59 in a championship, -30 ends a timed session, and 25 is the main menu for other
     * events.
     */
    private final void openPauseMenu()
    {
        if(pausedScreen != -1)
            return;
        soundEnabled = false;
        pausedScreen = super.phase;
        int screen = 53;
        int leftScreen;
        int rightScreen;
        if(playerSet == 0)
        {
            if(raceType != 0 && raceType != 3)
            {
                if(raceMode == 0)
                {
                    leftScreen = 53;
                    rightScreen = 49;
                } else
                if(raceMode == 1)
                {
                    leftScreen = 53;
                    rightScreen = -30;
                } else
                if(finishTimer > 0L)
                {
                    screen = 53;
                    leftScreen = 53;
                    rightScreen = 49;
                } else
                {
                    screen = 63;
                    leftScreen = 63;
                    rightScreen = 49;
                }
            } else
            {
                leftScreen = 53;
                rightScreen = 25;
            }
        } else
        if(raceType != 0 && raceType != 3)
        {
            if(raceMode == 0)
            {
                leftScreen = 53;
                rightScreen = 59;
            } else
            if(raceMode == 1)
            {
                leftScreen = 53;
                rightScreen = -30;
            } else
            if(finishTimer > 0L)
            {
                screen = 53;
                leftScreen = 53;
                rightScreen = 59;
            } else
            {
                screen = 63;
                leftScreen = 63;
                rightScreen = 59;
            }
        } else
        {
            leftScreen = 53;
            rightScreen = 25;
        }
        softLeftScreen = leftScreen;
        softRightScreen = rightScreen;
        setScreen(screen);
        // Pause start time; resumeGame adds the paused span to pauseOffset.
        pausedAt = nowMs;
    }

    /**
     * Restarts the sound, returns to the paused phase and shifts the clock by the paused span, so
     * lap times leave out the pause.
     */
    private void resumeGame()
    {
        soundPlayer.stop();
        // An exception from play is printed and the resume continues.
        try
        {
            soundPlayer.play(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        soundPlayer.stop();
        soundEnabled = true;
        setScreen(pausedScreen);
        pauseOffset += nowMs - pausedAt;
    }

    /**
     * Called by drawRaceFrame while the race runs. It advances the segment counters of slots 0 to
     * 7, then draws the start light box while the countdown lasts.
     */
    public final void drawStartLights(Graphics g)
    {
        for(int i = 7; i >= 0; i--)
        {
            // Each 1500 units of summed speed make one segment; after track.lapLength segments the
            // counter restarts, and for the player track.onLapEnd runs. At speed 300, for example,
            // a segment passes every 5 frames.
            lapAccumulators[i] += carSpeed[i];
            if(lapAccumulators[i] >= 1500)
            {
                lapAccumulators[i] -= 1500;
                lapTimers[i]++;
                if(lapTimers[i] == track.lapLength)
                {
                    lapTimers[i] = 0;
                    if(i == 0)
                        track.onLapEnd(this);
                }
            }
        }

        if(startLights > 0)
        {
            g.setColor(16777215);
            g.fillRect(40, 20, 44, 50);
            g.setColor(6316128);
            g.fillRect(42, 22, 40, 48);
            g.setColor(0);
            g.fillRect(50, 22, 26, 46);
            // The top light is bright red above 4 frames left and dim at 4 or fewer; the middle
            // light stays dim, and the bottom light turns bright green at 4 or fewer.
            if(startLights > 4)
            {
                g.setColor(12582912);
                g.fillArc(58, 26, 10, 10, 0, 360);
                g.setColor(16711680);
                g.fillArc(61, 28, 4, 4, 0, 360);
            } else
            {
                g.setColor(6291456);
                g.fillArc(58, 26, 10, 10, 0, 360);
                g.setColor(10420224);
                g.fillArc(61, 28, 4, 4, 0, 360);
            }
            g.setColor(6299648);
            g.fillArc(58, 40, 10, 10, 0, 360);
            g.setColor(8404992);
            g.fillArc(61, 42, 4, 4, 0, 360);
            if(startLights <= 4)
            {
                g.setColor(49152);
                g.fillArc(58, 52, 10, 10, 0, 360);
                g.setColor(65280);
                g.fillArc(61, 54, 4, 4, 0, 360);
            } else
            {
                g.setColor(16384);
                g.fillArc(58, 52, 10, 10, 0, 360);
                g.setColor(32768);
                g.fillArc(61, 54, 4, 4, 0, 360);
            }
            startLights--;
            // Lights out starts the lap clock and the 10-minute deadline.
            if(startLights == 0)
            {
                lapStartTime = nowMs;
                raceDeadline = nowMs + 600000L;
            }
        }
    }

    /**
     * Shows one 16-pixel frame of iconsImage chosen from track.steerDirectionShake, and nothing at
     * 0. Values of -100 or less use frame 0, -99 to -60 frame 1, -59 to -1 frame 2, 1 to 59 frame
     * 3, 60 to 99 frame 4, and 100 or more frame 5.
     */
    private final void drawHudIndicator(Graphics g)
    {
        int shake = track.steerDirectionShake;
        if(shake != 0)
        {
            int frame = 0;
            if(shake <= -100)
                frame = 0;
            else
            if(shake <= -60)
                frame = 1;
            else
            if(shake < 0)
                frame = 2;
            else
            if(shake >= 100)
                frame = 5;
            else
            if(shake >= 60)
                frame = 4;
            else
            if(shake > 0)
                frame = 3;
            // Clips to a 16x15 window and shifts the strip left by 16 per frame number to show a
            // single frame; the clip is left set afterwards.
            g.setClip(56, 73, 16, 15);
            ErrorLog.drawImage(g, iconsImage, 56 - frame * 16, 73, 0);
        }
    }

    /**
     * Inserts a time into the race's eight-entry ascending record table; later entries shift down
     * and the last one drops off. Equal times go after the existing entry, a time slower than all
     * eight is not inserted, and 0 is ignored. With 50, 60 and 70 at the top, for example, 65
     * lands in slot 2.
     */
    private final void insertRecord(String name, int time)
    {
        int base = raceIndex * 8;
        if(time == 0)
            return;
        int slot = 0;
        while(slot < 8)
        {
            if(RecordData.lapRecords[base + slot] <= time)
            {
                slot++;
                continue;
            }
            for(int i = 7; i >= slot + 1; i--)
            {
                RecordData.lapRecords[base + i] = RecordData.lapRecords[(base + i) - 1];
                RecordData.recordNames[base + i] = RecordData.recordNames[(base + i) - 1];
            }

            RecordData.lapRecords[base + slot] = time;
            RecordData.recordNames[base + slot] = name;
            break;
        }
        // Persisted after any non-zero time, whether or not it was inserted.
        RecordData.persist(1);
    }

    /**
     * Sets the timed-session place from the best lap: 1 plus the number of the race's seven
     * reference times in RecordData.recordTimes that are faster. No lap means place 8 and not
     * qualified; beating five of the seven gives place 3.
     */
    private final void updateBestLap()
    {
        racePosition = 1;
        if(raceTimeBest == 0L)
        {
            racePosition = 8;
            qualifiedFlag = 0;
            qualifyPosition = 8;
            return;
        }
        for(int i = 0; i < 7; i++)
            if(raceTimeBest > RecordData.recordTimes[i + raceIndex * 8])
                racePosition++;

        qualifiedFlag = 1;
        qualifyPosition = racePosition;
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths. 83456 ms, for example, gives 8345
     * hundredths, 1 minute, 23 seconds and 45 hundredths, so "1:23:45".
     */
    private final String formatTime(long millis)
    {
        long centis = millis / 10L;
        long minutes = centis / 6000L;
        long seconds = centis / 100L - minutes * 60L;
        long hundredths = centis - seconds * 100L - minutes * 6000L;
        String secondsText;
        if(seconds >= 10L)
            secondsText = (new StringBuffer()).append(":").append(seconds).toString();
        else
            secondsText = (new StringBuffer()).append(":0").append(seconds).toString();
        String hundredthsText;
        if(hundredths >= 10L)
            hundredthsText = (new StringBuffer()).append(":").append(hundredths).toString();
        else
            hundredthsText = (new StringBuffer()).append(":0").append(hundredths).toString();
        // Beyond 60000 hundredths (10 minutes) the hundredths are left off.
        if(centis > 60000L)
            return (new StringBuffer()).append("").append(minutes).append(secondsText).toString();
        return (new StringBuffer()).append("").append(minutes).append(secondsText).append(hundredthsText).toString();
    }

    /**
     * Draws m:ss:hh with the 3x5 digit font. drawNumber with align 0 drops leading zeros, so a 0
     * is drawn first for seconds or hundredths under 10. 83456 ms draws 1 at x + 4, 23 at x + 12
     * and 45 at x + 24.
     */
    private final void drawTime(Graphics g, long millis, int x, int y)
    {
        long centis = millis / 10L;
        long minutes = centis / 6000L;
        long seconds = centis / 100L - minutes * 60L;
        long hundredths = centis - seconds * 100L - minutes * 6000L;
        if(seconds >= 10L)
        {
            drawNumber(g, x + 12, y, (int)seconds, 0);
        } else
        {
            drawNumber(g, x + 12, y, 0, 0);
            drawNumber(g, x + 16, y, (int)seconds, 0);
        }
        if(hundredths >= 10L)
        {
            drawNumber(g, x + 24, y, (int)hundredths, 0);
        } else
        {
            drawNumber(g, x + 24, y, 0, 0);
            drawNumber(g, x + 28, y, (int)hundredths, 0);
        }
        if(minutes >= 10L)
        {
            drawNumber(g, x, y, (int)minutes, 0);
            return;
        }
        drawNumber(g, x + 4, y, (int)minutes, 0);
    }

    /**
     * Moves every slot one frame and sets its rank: the player advances, rivals steer, race and
     * collide with the player, the start line counts laps and awards points, and objects left
     * behind are freed. It then rebuilds the draw order.
     */
    private final void updateRacePositions(Graphics g)
    {
        int drift = track.steerDirection;
        byte race = raceIndex;
        for(int i = 0; i < 30; i++)
        {
            if(carPosition[i] == -1)
                continue;
            switch(carPosition[i])
            {
            case 0: // '\0'
                // The player moves by its speed each frame and always keeps rank 20, the nearest
                // drawable rank.
                carDistance[i] += carSpeed[i] * 1;
                carRank[i] = 20;
                break;

            case 1: // '\001'
            {
                // Rank is (rival - player) >> 4. A rival a lap or more behind gets (2000 - (gap -
                // lap length)) >> 4, and one a lap or two ahead has one or two lap lengths
                // removed, so lapped riders come back into view.
                carRank[i] = carDistance[i] - carDistance[0] >> 4;
                if(carDistance[0] - carDistance[i] >= stageLength[race])
                    carRank[i] = 2000 - (carDistance[0] - carDistance[i] - stageLength[race]) >> 4;
                if(carDistance[i] - carDistance[0] >= stageLength[race])
                    carRank[i] = carDistance[i] - carDistance[0] - stageLength[race] >> 4;
                if(carDistance[i] - carDistance[0] >= stageLength[race] << 1)
                    carRank[i] = carDistance[i] - carDistance[0] - (stageLength[race] << 1) >> 4;
                // For the screen x only, the rank is clamped to 0 to 300.
                int rank = carRank[i];
                if(rank < 0)
                    rank = 0;
                else
                if(rank > 300)
                    rank = 300;
                int row = TrackData.depthRows[469 - rank];
                int baseX = 175 + row * laneOffsets[i] / 100 + (laneOffsets[i] >> 5);
                carOffset[i] = baseX + TrackData.roadCurve[row] + TrackData.cameraX;
                // On a bend, rivals more than 50 ranks ahead shift their lane by 10 per frame,
                // against the sign of the drift that pushes the player, staying within ±250.
                if(carRank[i] >= 50 && track.steerSpeed > 0)
                    if(drift < 0)
                    {
                        if(laneOffsets[i] < 250)
                            laneOffsets[i] += 10;
                    } else
                    if(drift > 0 && laneOffsets[i] > -250)
                        laneOffsets[i] -= 10;
                // Contact check: the rival is 5 to 65 ranks ahead, the lights are out, and it is
                // within 26 pixels of the bike centre 88 + bodyTilt.
                if(carRank[i] > 5 && carRank[i] < 65 && startLights == 0 && carOffset[i] - (88 + bodyTilt) < 26 && carOffset[i] - (88 + bodyTilt) > -26)
                {
                    // Very close (under 20 ranks) the rival moves 60 toward lane 0; farther away
                    // the player is held 16 below the rival's speed.
                    if(carRank[i] < 20)
                    {
                        if(laneOffsets[i] < 0)
                            laneOffsets[i] += 60;
                        else
                            laneOffsets[i] -= 60;
                    } else
                    if(carSpeed[0] > carSpeed[i])
                        carSpeed[0] = carSpeed[i] - 16;
                    // The rival was outside the 26-pixel band last frame, so this is side contact.
                    // The player is knocked away by 40 plus this frame's sideways move, steering
                    // is forced outward, and speed drops by 40 + 10 * difficulty, not below 0.
                    if((prevX[i] - (88 + bodyTilt) >= 26 || prevX[i] - (88 + bodyTilt) <= -26) && carRank[i] >= 25)
                    {
                        int sideMove = prevX[0] - carOffset[0];
                        if(sideMove < 0)
                            sideMove = -sideMove;
                        int speedLoss = 40 + difficulty * 10;
                        if(carOffset[i] - (88 + bodyTilt) >= 0)
                        {
                            carOffset[0] -= 40 + sideMove;
                            steerInput = -4;
                            carSpeed[0] -= speedLoss;
                            if(carSpeed[0] < 0)
                                carSpeed[0] = 0;
                        } else
                        {
                            carOffset[0] += 40 + sideMove;
                            steerInput = 4;
                            carSpeed[0] -= speedLoss;
                            if(carSpeed[0] < 0)
                                carSpeed[0] = 0;
                        }
                    }
                }
                carDistance[i] += carSpeed[i] * 1;
                // Rival acceleration is (450 - speed) / 30, at least 1.
                int accel = (450 - carSpeed[i]) / 30;
                if(accel == 0)
                    accel = 1;
                int bend = drift;
                if(difficulty == 0)
                    bend = drift * 3;
                if(bend < 0)
                    bend = -bend;
                if(carRank[7] > 200)
                    bend += 200;
                if(bend > 250)
                    bend = 250;
                // Target is 350 minus the bend penalty plus 15 per slot toward the front: slot 1
                // aims for 455 on a straight and slot 7 for 365. The penalty is |drift| (three
                // times that at difficulty 0), plus 200 when slot 7 is over 200 ranks ahead,
                // capped at 250.
                int targetSpeed = 350 - bend + (8 - i) * 15;
                // Rivals keep their speed until the lights go out; speeding up stops at topSpeed.
                if(startLights == 0)
                    if(carSpeed[i] < targetSpeed)
                    {
                        carSpeed[i] += accel;
                        if(carSpeed[i] > topSpeed[raceIndex])
                            carSpeed[i] = topSpeed[raceIndex];
                    } else
                    if(carSpeed[i] > targetSpeed)
                        carSpeed[i] -= accel;
                prevX[i] = carOffset[i];
                break;
            }

            case 2: // start/finish line
            {
                int lastRank = carRank[i];
                carRank[i] = carDistance[i] - carDistance[0] >> 4;
                // The line is crossed when its rank drops below 20 after being 20 or more, and
                // each crossing adds to the player's count.
                if(carRank[i] < 20 && lastRank >= 20)
                {
                    lapsDone[0]++;
                    // The first crossing only starts timing; from the second on, each lap time is
                    // compared with the best and the 4-second blink starts.
                    if(lapsDone[0] > 1)
                    {
                        if(nowMs - lapStartTime < raceTimeBest || raceTimeBest == 0L)
                            raceTimeBest = nowMs - lapStartTime;
                        lapStartTime = nowMs;
                        bestLapFlashUntil = nowMs + 4000L;
                    }
                    // After lapCount + 1 crossings the race finishes, except in a timed session,
                    // which ends by its clock.
                    if((raceType != 1 || raceMode != 1) && lapsDone[0] == lapCount + 1)
                    {
                        updateLapMarkers();
                        finishTimer = nowMs + 5000L;
                        // Points are given only in events that award them: the player gets
                        // pointsTable[place - 1], and rivals take the remaining places in slot
                        // order.
                        if((raceType != 1 || raceMode != 0) && raceType != 3)
                        {
                            teamPoints[0] += RecordData.pointsTable[racePosition - 1];
                            int rival = 0;
                            for(int k = 1; k < 8; k++)
                            {
                                if(rival == racePosition - 1)
                                    rival++;
                                teamPoints[k] += RecordData.pointsTable[rival];
                                rival++;
                            }

                            for(int k = 0; k < 8; k++)
                                teamOrder[k] = k;

                            // Bubble sort of teamOrder by points, highest first; only strictly
                            // lower points swap, so ties keep the lower index first.
                            for(int pass = 0; pass < 8; pass++)
                            {
                                for(int k = 0; k < 7; k++)
                                    if(teamPoints[teamOrder[k]] < teamPoints[teamOrder[k + 1]])
                                    {
                                        int tmp = teamOrder[k];
                                        teamOrder[k] = teamOrder[k + 1];
                                        teamOrder[k + 1] = tmp;
                                    }

                            }

                        }
                    }
                }
                // Objects behind the player free their slot.
                if(carRank[i] < 0)
                    carPosition[i] = -1;
                break;
            }

            default:
                carRank[i] = carDistance[i] - carDistance[0] >> 4;
                if(carRank[i] < 0)
                    carPosition[i] = -1;
                break;
            }
        }

        // Draw order keys are the distances, with the player's raised by its speed plus 100.
        for(int i = 0; i < 30; i++)
        {
            sortKey[i] = carDistance[i];
            carOrder[i] = i;
        }

        sortKey[0] += carSpeed[0] + 100;
        sortCarsByDistance();
    }

    /**
     * Bubble sort of carOrder by sortKey, largest first, in 30 full passes over 29 pairs; equal
     * keys are swapped on every pass too.
     */
    private static final void sortCarsByDistance()
    {
        for(int i = 0; i < 30; i++)
        {
            for(int j = 0; j < 29; j++)
                if(sortKey[carOrder[j]] <= sortKey[carOrder[j + 1]])
                {
                    int tmp = carOrder[j];
                    carOrder[j] = carOrder[j + 1];
                    carOrder[j + 1] = tmp;
                }

        }

    }

    /**
     * Makes up the results times. Row i gets the reference time plus (i - (place - 1)) gaps, with
     * a gap of 238 to 952 ms picked by frameCount & 3. For place 3, a best lap of 90000 and a gap
     * of 476, rows 0, 2 and 3 show 89048, 90000 and 90476.
     */
    private final void updateLapMarkers()
    {
        int gap = 238 * ((frameCount & 3) + 1);
        long reference = raceTimeBest;
        // With no lap, the first reference time is used.
        if(reference == 0L)
            reference = RecordData.recordTimes[0];
        for(int i = 0; i < 9; i++)
        {
            int offset = i - (racePosition - 1);
            bestLapTimes[i] = (int)reference + offset * gap;
        }

    }

    /**
     * Loads /res/<name>.png; on failure it logs, sets repaintPending so the loader restarts, and
     * returns null.
     */
    private final Image loadImage(String name)
    {
        try
        {
            return Image.createImage((new StringBuffer()).append("/res/").append(name).append(".png").toString());
        }
        catch(Exception e)
        {
            ErrorLog.log(e);
            repaintPending = true;
        }
        return null;
    }

    /**
     * Runs one startup slice per frame, from 0 to 28; slices without a case only move the bar.
     * Slice 7 needs images[0] from slice 5, and slices 19 and 24 need packedData and
     * compressedBytes from slices 15 and 16. On failure loading restarts at 0.
     */
    private final void loadStep(int slice)
    {
        try
        {
            switch(slice)
            {
            case 1: // '\001'
                splashImage = null;
                crashImage = null;
                numberFont = null;
                skyImage = null;
                iconsImage = null;
                // Slice 1 frees everything first, so a restarted load begins with nothing held.
                clearImages(images);
                speedoImage = null;
                packedData = null;
                compressedBytes = null;
                spriteData = null;
                stripBytes = null;
                stringTable = null;
                soundEnabled = false;
                collectGarbage();
                break;

            case 2: // '\002'
                // Loads 216 strings using the title selection in menuCursor.
                stringTable = new String[216];
                loadStrings(sourceBuffer, stringTable, menuCursor);
                copyPlayerNames();
                splashImage = loadImage("spl");
                break;

            case 5: // '\005'
                images[0] = loadImage("H");
                break;

            case 7: // '\007'
                loadHudImages();
                break;

            case 8: // '\b'
                track.trackBytesA = loadIntResource(track.trackBytesA, 4, "M_BI");
                break;

            case 15: // '\017'
                packedData = loadByteResource(packedData, 3752, "M_BP");
                break;

            case 16: // '\020'
                compressedBytes = loadByteResource(compressedBytes, 2322, "M_OB");
                break;

            case 19: // '\023'
                numberFont = loadImage("nums");
                speedoImage = loadPackedImage(compressedBytes, 1837, packedData, 2955);
                iconsImage = loadPackedImage(compressedBytes, 2052, packedData, 2955);
                break;

            case 20: // '\024'
                spriteData = loadByteResource(spriteData, 6744, "M_BK");
                // Reads the rider colour chunk into stepBuffer from byte 4, then copies in the
                // length word left in headerBuf. stepBuffer becomes a length-prefixed chunk that
                // loadPackedImage can read as a header at position 0.
                loadSpgBytes(stepBuffer, false, 4786, 4, "M_RP");
                System.arraycopy(headerBuf, 0, stepBuffer, 0, 4);
                break;

            case 24: // '\030'
                skyImage = loadPackedImage(compressedBytes, 1260, packedData, 2955);
                break;

            case 26: // '\032'
                stripBytes = loadByteResource(stripBytes, 311, "M_ED");
                break;

            case 28: // '\034'
                soundPlayer = new SoundPlayer("/res/loop");
                break;

            default:
                break;
            }
        }
        catch(Exception e)
        {
            ErrorLog.log(e);
            loadProgress = 0;
        }
    }

    /**
     * Draws 0 to 999 from a strip of 3-pixel digit glyphs, one 3x5 clip per digit, 4 pixels apart.
     * With align 0, leading zeros are dropped and the rest shift left to start at x: 7 shows one
     * digit at x, and 45 shows 4 at x and 5 at x + 4.
     */
    public final void drawNumber(Graphics g, int x, int y, int value, int align)
    {
        int skip = 0;
        digits[0] = value / 100;
        int rest = value - digits[0] * 100;
        digits[1] = rest / 10;
        rest -= digits[1] * 10;
        digits[2] = rest;
        if(align == 0)
        {
            if(digits[0] == 0)
                skip = 1;
            if(digits[0] == 0 && digits[1] == 0)
                skip = 2;
        }
        for(int i = skip; i < 3; i++)
        {
            g.setClip((x + i * 4) - skip * 4, y, 3, 5);
            // Shifting the strip left by digit * 3 puts that digit's glyph under the clip window.
            ErrorLog.drawImage(g, numberFont, (x + i * 4) - skip * 4 - digits[i] * 3, y, 0);
        }

    }

    private final byte[] loadSpgBytes(byte data[], boolean newBuffer, int offset, int dataOffset, String file)
    {
        try
        {
            InputStream is = getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(file).append(".spg").toString());
            if(null == is)
            {
                repaintPending = true;
                return null;
            }
            DataInputStream dis = new DataInputStream(is);
            if(null == dis)
            {
                repaintPending = true;
                return null;
            }
            dis.readFully(headerBuf, 0, 4);
            String label = readResource(headerBuf, 0, 4);
            if(!label.equals("SPNG"))
            {
                repaintPending = true;
                return null;
            }
            // Four bytes are already consumed, so skipping offset - 4 lands on the chunk's length
            // word.
            dis.skipBytes(offset - 4);
            dis.readFully(headerBuf, 0, 4);
            resLength = readIntLE(headerBuf, 0);
            if(newBuffer)
                data = new byte[resLength];
            dis.readFully(data, dataOffset, resLength);
            dis.close();
            return data;
        }
        catch(Exception e)
        {
            ErrorLog.log(e);
            repaintPending = true;
            return null;
        }
    }

    private final byte[] loadByteResource(byte data[], int size, String file)
    {
        try
        {
            InputStream is = getClass().getResourceAsStream((new StringBuffer()).append("/res/").append(file).append(".spg").toString());
            if(null == is)
            {
                repaintPending = true;
                return null;
            }
            DataInputStream dis = new DataInputStream(is);
            if(null == dis)
            {
                repaintPending = true;
                return null;
            }
            byte buf[] = new byte[size];
            dis.readFully(buf);
            dis.close();
            return buf;
        }
        catch(Exception e)
        {
            ErrorLog.log(e);
            repaintPending = true;
            return null;
        }
    }

    /**
     * Reads the chunk at offset into sourceBuffer and returns it as big-endian ints in a new array
     * of resLength / 4 entries. The chunk must fit the 5120-byte buffer.
     */
    private final int[] loadIntResource(int data[], int offset, String file)
    {
        try
        {
            loadSpgBytes(sourceBuffer, false, offset, 0, file);
            int values[] = new int[resLength >> 2];
            int j = 0;
            for(int i = 0; i < resLength; i += 4)
            {
                values[j] = readIntBE(sourceBuffer, i);
                j++;
            }

            return values;
        }
        catch(Exception e)
        {
            ErrorLog.log(e);
            repaintPending = true;
            return null;
        }
    }

    /**
     * Copies a chunk stored as a 4-byte little-endian length followed by its bytes, from source at
     * readPos to dest at writePos, leaving the length in resLength.
     */
    private final byte[] copyChunk(byte source[], byte dest[], int readPos, int writePos)
    {
        System.arraycopy(source, readPos, headerBuf, 0, 4);
        resLength = readIntLE(headerBuf, 0);
        System.arraycopy(source, readPos + 4, dest, writePos, resLength);
        return dest;
    }

    // Joins a shared PNG header chunk with the image body and decodes the result.
    private final Image loadPackedImage(byte body[], int bodyPos, byte header[], int headerPos)
    {
        try
        {
            // The header chunk, H bytes, is written to sourceBuffer from byte 33.
            copyChunk(header, sourceBuffer, headerPos, 33);
            System.arraycopy(sourceBuffer, 33, sourceBuffer, 0, 33);
            int writePos = 33 + resLength;
            // The body chunk, B bytes, follows straight after the header, so 33 + H + B must fit
            // in 5120 bytes.
            copyChunk(body, sourceBuffer, bodyPos, writePos);
            // The image is H + B bytes long. The body's last 33 bytes, at positions H + B onward,
            // move to the front, giving the body's tail, then the header, then the rest of the
            // body. With H 100 and B 500, bytes 0 to 32 come from positions 600 to 632.
            int length = writePos + (resLength - 33);
            System.arraycopy(sourceBuffer, length, sourceBuffer, 0, 33);
            return Image.createImage(sourceBuffer, 0, length);
        }
        catch(Exception e)
        {
            ErrorLog.log(e);
            repaintPending = true;
            return null;
        }
    }

    /**
     * Bytes 16, 2, 0, 0 give 16 + 2 * 256 = 528.
     */
    private final int readIntLE(byte bytes[], int pos)
    {
        return (bytes[pos] & 0xff) + ((bytes[pos + 1] & 0xff) << 8) + ((bytes[pos + 2] & 0xff) << 16) + ((bytes[pos + 3] & 0xff) << 24);
    }

    /**
     * The same four bytes read big-endian give (16 << 24) + (2 << 16).
     */
    private final int readIntBE(byte bytes[], int pos)
    {
        return (bytes[pos + 3] & 0xff) + ((bytes[pos + 2] & 0xff) << 8) + ((bytes[pos + 1] & 0xff) << 16) + ((bytes[pos] & 0xff) << 24);
    }

    /**
     * Fills the screen in a dark colour that differs per roster, and draws the white line under
     * the title area at y 17.
     */
    public final void drawBackdrop(Graphics g)
    {
        if(playerSet == 0)
            g.setColor(2236962);
        else
            g.setColor(2236928);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.drawLine(0, 17, 128, 17);
    }

    /**
     * Remembers the phase, layout and highlighted row for restoreState.
     */
    private final void saveState()
    {
        savedScreen = super.phase;
        savedMenuIndex = menuIndex;
        savedRowSel = rowSel;
    }

    /**
     * Puts phase, layout and row back directly, so setMenu is not needed.
     */
    private final void restoreState()
    {
        super.phase = savedScreen;
        menuIndex = savedMenuIndex;
        rowSel = savedRowSel;
    }

    /**
     * Returns every row to the base colour and idle state with slide angle 20 and staggered
     * delays, then marks the highlighted row as pulsing.
     */
    private final void initCarColors()
    {
        byte delay = 2;
        for(int i = 0; i < carCount; i++)
        {
            menuColors[i] = menuColors[carCount];
            menuStates[i] = 0;
            menuOffsets[i] = 20;
            menuDelays[i] = delay;
            delay += 4;
        }

        menuStates[rowSel] = 1;
    }

    /**
     * Allocates the per-row menu arrays for itemCount rows plus the base-colour slot, and stores
     * the layout values. Font heights shift by fontAdjust on each call, so repeated calls add up.
     */
    private final void initRace(byte itemCount, int baseColor, int titleColor, int softKeyColor, int left, int bottom, int fontAdjust)
    {
        menuColors = new int[itemCount + 1];
        menuOffsets = new int[itemCount + 1];
        menuStates = new byte[itemCount + 1];
        menuDelays = new byte[itemCount + 1];
        carCount = itemCount;
        menuColors[carCount] = baseColor;
        initCarColors();
        titleY = titleColor;
        softKeyY = softKeyColor;
        hudLeft = left;
        hudBottom = bottom;
        rowSel = 0;
        menuStates[0] = 1;
        menuIndex = 0;
        menuFontHeight += fontAdjust;
        smallFontHeight += fontAdjust;
        largeFontHeight += fontAdjust;
    }

    private final int getHudLeft()
    {
        return hudLeft;
    }

    private final int getHudBottom()
    {
        return hudBottom;
    }

    /**
     * Draws 4-pixel triangles just outside left and right, tips pointing outward, beside the
     * selected stat bar.
     */
    private final void drawRowMarkers(Graphics g, int left, int right, int y, int color)
    {
        g.setColor(color);
        for(int i = 0; i < 4; i++)
        {
            g.drawLine(left - i, y + i, left - i, (y + 6) - i);
            g.drawLine(right + i, y + i, right + i, (y + 6) - i);
        }

    }

    /**
     * Draws an up arrow with its tip at (x, y - 2) and a down arrow with its tip at (x - 10, y),
     * each 7 pixels wide at the base.
     */
    private final void drawArrows(Graphics g, int x, int y, boolean showUp, boolean showDown)
    {
        g.setColor(16777200);
        if(showUp)
        {
            for(int i = 0; i < 4; i++)
                g.drawLine(x + i, (y + i) - 2, x - i, (y + i) - 2);

        }
        if(showDown)
        {
            for(int i = 0; i < 4; i++)
                g.drawLine((x - 10) + i, y - i, x - 10 - i, y - i);

        }
    }

    // Draws '|'-separated lines starting at firstLine; returns false once the text runs out.
    private final boolean drawWrappedList(Graphics g, int firstLine, int x, int y, int height, int lineHeight, String text, int color, boolean centered)
    {
        int pos = 0;
        int lines = height / lineHeight;
        int lineY = y;
        boolean more = true;
        // Skips firstLine lines by jumping past each '|'.
        for(int i = 0; i < firstLine; i++)
            pos += (text.indexOf('|', pos) - pos) + 1;

        for(int i = firstLine; i < firstLine + lines; i++)
        {
            if(pos >= text.length())
            {
                more = false;
                break;
            }
            // Every line, the last included, must end in '|', since indexOf is used as the end of
            // the substring. Empty lines take up space but draw nothing.
            tempText = text.substring(pos, text.indexOf('|', pos));
            int len = text.indexOf('|', pos) - pos;
            if(len > 0)
                if(centered)
                    drawTextCentered(g, tempText, lineY, color);
                else
                    drawTextAt(g, tempText, x, lineY, color);
            lineY += lineHeight;
            pos += len + 1;
        }

        // true means the page filled before the text ran out.
        return more;
    }

    /**
     * For the first roster only: shows whether a round is done, current or still to come, then the
     * championship place ("--" in round 1) and the player's points.
     */
    private final void drawStatsLine(Graphics g, int x, int y, int row)
    {
        setMenuFont(g);
        int textX = x - 2;
        if(playerSet == 0)
        {
            if(roundNo == row + 1)
                drawTextAt(g, stringTable[197], textX, y + 4, 16776960);
            else
            if(roundNo < row + 1)
                drawTextAt(g, stringTable[196], textX, y + 4, 16711680);
            else
                drawTextAt(g, stringTable[199], textX, y + 4, 12632256);
            int lineY = y + (menuFontHeight + 12);
            if(roundNo == 1)
                drawTextAt(g, (new StringBuffer()).append(stringTable[202]).append(" --").toString(), textX, lineY, 14737632);
            else
                drawTextAt(g, (new StringBuffer()).append(stringTable[202]).append(" ").append(playerPosition).toString(), textX, lineY, 14737632);
            int pointsY = lineY + (menuFontHeight + 16);
            drawTextAt(g, (new StringBuffer()).append(stringTable[198]).append(" ").append(teamPoints[0]).toString(), textX, pointsY, 14737632);
        }
    }

    /**
     * Draws one white line across the panel top at y - 1 and returns x as the text column.
     */
    private final int drawPanelHeader(Graphics g, int x, int y, int w, int h)
    {
        int lineY = y - 1;
        g.setColor(16777215);
        g.drawLine(x, lineY, x + w, lineY);
        return x;
    }

    /**
     * Draws the panel named by the current layout's element 6. Panels slide in sideways with the
     * third row's animation, and some handle their own keys: 7 and 8 edit names, 11 and 17 spend
     * stat points, and 16 continues from the results.
     */
    private final void drawPanel(Graphics g, int panel)
    {
        int lineStep = menuFontHeight + 4;
        saveFont(g);
        setMenuFont(g);
        switch(panel)
        {
        case 1: // '\001'
        case 5: // '\005'
        case 14: // '\016'
        {
            // Panel sits above the soft-key strip, four text lines plus padding high.
            int top = 160 - imageFlags[2] - lineStep * 4 - hudBottom * 3;
            // Horizontal slide read from sinTable at menuOffsets[2] + 90, the same angle that
            // slides the third menu row in.
            short slide = TrackData.sinTable[menuOffsets[2] + 90];
            drawPanelHeader(g, 0 + slide, top, 128, lineStep * 4 + hudBottom * 2);
            int lineY = top + hudBottom;
            drawTextAt(g, (new StringBuffer()).append(stringTable[82]).append(":").append(stringTable[102 + raceIndex]).toString(), hudLeft + slide, lineY, menuColors[carCount]);
            lineY += lineStep;
            if(panel == 14)
                drawTextAt(g, (new StringBuffer()).append(stringTable[83]).append(":").append(stringTable[89 + trackIndex]).toString(), hudLeft + slide, lineY, menuColors[carCount]);
            else
                drawTextAt(g, (new StringBuffer()).append(stringTable[83]).append(":").append(stringTable[89 + trackIndex]).toString(), hudLeft + slide, lineY, menuColors[carCount]);
            lineY += lineStep;
            drawTextAt(g, (new StringBuffer()).append(stringTable[77]).append(":").append(stringTable[22 + setupIndex]).toString(), hudLeft + slide, lineY, menuColors[carCount]);
            drawTextAt(g, (new StringBuffer()).append(stringTable[93]).append(":").append(stringTable[69 + difficulty]).toString(), hudLeft + slide, lineY + lineStep, menuColors[carCount]);
            break;
        }

        case 2: // '\002'
        {
            int top = imageFlags[0] + 2;
            short slide = TrackData.sinTable[menuOffsets[2] + 90];
            drawPanelHeader(g, 0 + slide, top + lineStep + hudBottom, 128, 160 - top * 2 - lineStep - hudBottom);
            int lineY = top + (hudBottom + hudBottom + lineStep + 1);
            if(playerSet == 0)
            {
                // First roster: two description lines for the highlighted rider, then a badge with
                // its label and its podium name.
                int textX = hudLeft + hudLeft;
                for(int i = 0; i < 2; i++)
                    drawTextAt(g, stringTable[141 + rowSel * 3 + i], textX + slide, lineY + i * lineStep, 16777215);

                g.setColor(16777215);
                int badgeY = lineY + (hudBottom + lineStep * 2);
                g.fillArc(10 + slide, badgeY, 26, 16, 0, 360);
                g.fillArc(44 + slide, badgeY, 26, 16, 0, 360);
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                drawTextAt(g, stringTable[94 + rowSel], 14 + slide, badgeY + 3, 0);
                drawTextAt(g, RecordData.podiumNames[rowSel], 52 + slide, badgeY + 3, 0);
                lineY = badgeY + (16 + hudBottom + 2);
            }
            setMenuFont(g);
            // Four stat bars from RecordData.statBars, each with its stat name centred on it.
            for(int i = 0; i < 4; i++)
            {
                g.setColor(8421504);
                g.fillRect(hudLeft + slide, lineY + i * (lineStep + 1), 128 - hudLeft * 2, lineStep);
                g.setColor(15790080);
                g.fillRect(hudLeft + slide, lineY + i * (lineStep + 1), RecordData.statBars[rowSel][i], lineStep);
                tempText = stringTable[78 + i];
                drawTextAt(g, tempText, (128 - menuFont.stringWidth(tempText)) / 2 + slide, lineY + 1 + i * (lineStep + 1), 0);
            }

            // Arrows show when there are rows above or below; layout element 7 is the row count.
            drawArrows(g, textAnchorX, 160 - imageFlags[2] / 2, rowSel != 0, SpriteLayoutTable.spriteLayouts[menuIndex][7] - 1 != rowSel);
            break;
        }

        case 3: // '\003'
        {
            int anchorX = textAnchorX;
            int top = imageFlags[0] + hudBottom;
            int slide = TrackData.sinTable[menuOffsets[2] + 90] - 2;
            int textX = drawPanelHeader(g, (anchorX + slide) - hudLeft, top, anchorX + hudLeft, imageFlags[1] - hudBottom * 2);
            int lineY = top + 4;
            // Circuit name, a second line for the first roster, the lap count, and the race's
            // fastest record time.
            drawTextAt(g, stringTable[102 + rowSel + playerSet], textX + slide, lineY, 16777215);
            lineY += lineStep;
            if(playerSet == 0)
            {
                drawTextAt(g, stringTable[117 + rowSel + playerSet], textX + slide, lineY, 12632256);
                lineY += lineStep;
            }
            drawTextAt(g, (new StringBuffer()).append(stringTable[45]).append(":").append(stringTable[84 + lapCount]).toString(), textX + slide, lineY, 12632256);
            int recordY = lineY + lineStep;
            drawTextAt(g, (new StringBuffer()).append(stringTable[133]).append(":").toString(), textX + slide, recordY, 12632256);
            drawTextAt(g, (new StringBuffer()).append("").append(formatTime(RecordData.lapRecords[(rowSel + playerSet) * 8])).toString(), textX + slide, recordY + lineStep, 12632256);
            break;
        }

        case 6: // '\006'
        {
            int top = 160 - imageFlags[2] - lineStep * 4 - hudBottom * 3;
            short slide = TrackData.sinTable[menuOffsets[2] + 90];
            drawPanelHeader(g, 0 + slide, top, 128, lineStep * 4 + hudBottom * 2);
            int lineY = top + hudBottom;
            String name;
            String team;
            if(playerSet == 0)
            {
                name = String.valueOf(playerName);
                team = String.valueOf(teamName);
            } else
            {
                name = String.valueOf(careerPlayerName);
                team = String.valueOf(careerTeamName);
            }
            // Name and team and, for the first roster, gear and tyre choices.
            drawTextAt(g, (new StringBuffer()).append(stringTable[64]).append(":").append(name).toString(), hudLeft + slide, lineY, menuColors[carCount]);
            lineY += lineStep;
            drawTextAt(g, (new StringBuffer()).append(stringTable[65]).append(":").append(team).toString(), hudLeft + slide, lineY, menuColors[carCount]);
            lineY += lineStep;
            if(playerSet == 0)
            {
                drawTextAt(g, (new StringBuffer()).append(stringTable[66]).append(":").append(stringTable[142 + playerGear * 3]).toString(), hudLeft + slide, lineY, menuColors[carCount]);
                drawTextAt(g, (new StringBuffer()).append(stringTable[67]).append(":").append(stringTable[117 + playerTyre]).toString(), hudLeft + slide, lineY + lineStep, menuColors[carCount]);
            }
            break;
        }

        case 7: // '\007'
        case 8: // '\b'
        {
            int top = imageFlags[0];
            short slide = TrackData.sinTable[menuOffsets[2] + 90];
            drawPanelHeader(g, 0 + slide, top + hudBottom, 128, 160 - top * 2);
            String name;
            int nameLen;
            String team;
            int teamLen;
            if(playerSet == 0)
            {
                name = String.valueOf(playerName);
                nameLen = playerNameLen;
                team = String.valueOf(teamName);
                teamLen = teamNameLen;
            } else
            {
                name = String.valueOf(careerPlayerName);
                nameLen = careerNameLen;
                team = String.valueOf(careerTeamName);
                teamLen = careerTeamLen;
            }
            int cursor;
            if(panel == 7)
            {
                cursor = nameLen;
                // cursor is the length of the name being edited; it is written back to the
                // roster's length field when the panel finishes.
                drawTextAt(g, (new StringBuffer()).append(stringTable[64]).append(":").append(name).toString(), slide + 2, 160 - (lineStep << 2), 16776960);
            } else
            {
                cursor = teamLen;
                drawTextAt(g, (new StringBuffer()).append(stringTable[65]).append(":").append(team).toString(), slide + 2, 160 - (lineStep << 2), 16776960);
            }
            int gridY = imageFlags[0] + hudBottom;
            int textY = gridY + 2;
            // Four rows of 10 letter cells, 12 pixels each, with the last row only 6 cells wide;
            // cell n shows RecordData.textSlots[n].
            for(int col = 0; col < 10; col++)
            {
                g.setColor(4210752);
                g.fillRect(4 + col * 12 + slide, gridY + 0 * (lineStep + 2) + 1, 12, lineStep);
                g.fillRect(4 + col * 12 + slide, gridY + 1 * (lineStep + 2) + 1, 12, lineStep);
                g.fillRect(4 + col * 12 + slide, gridY + 2 * (lineStep + 2) + 1, 12, lineStep);
                if(col < 6)
                    g.fillRect(4 + col * 12 + slide, gridY + 3 * (lineStep + 2) + 1, 12, lineStep);
                drawTextAt(g, RecordData.textSlots[col], 6 + col * 12 + slide, 0 * (lineStep + 2) + textY, 16777215);
                drawTextAt(g, RecordData.textSlots[col + 10], 6 + col * 12 + slide, 1 * (lineStep + 2) + textY, 16777215);
                drawTextAt(g, RecordData.textSlots[col + 20], 6 + col * 12 + slide, 2 * (lineStep + 2) + textY, 16777215);
                drawTextAt(g, RecordData.textSlots[col + 30], 6 + col * 12 + slide, 3 * (lineStep + 2) + textY, 16777215);
            }

            int labelY = gridY + 3;
            drawTextAt(g, RecordData.labels[0], 4 + slide, 4 * (lineStep + 2) + labelY, 16777215);
            drawTextAt(g, RecordData.labels[1], 4 + slide + menuFont.stringWidth(RecordData.labels[0]) + 6, 4 * (lineStep + 2) + labelY, 16777215);
            g.setColor(menuColors[0]);
            // Outline on the selected cell: 40 and 41 frame the two labels, and other values frame
            // the cell at column editCursor % 10 and row editCursor / 10.
            if(editCursor == 40)
                g.drawRect(3 + slide, (gridY + 4 * (lineStep + 2) + 3) - 2, menuFont.stringWidth(RecordData.labels[0]) + 2, lineStep);
            else
            if(editCursor == 41)
                g.drawRect(3 + slide + menuFont.stringWidth(RecordData.labels[0]) + 6, (gridY + 4 * (lineStep + 2) + 3) - 2, menuFont.stringWidth(RecordData.labels[1]) + 2, lineStep);
            else
                g.drawRect(4 + slide + (editCursor - (editCursor / 10) * 10) * 12, ((gridY + (editCursor / 10) * (lineStep + 2)) - 2) + 2, 10, lineStep);
            if(cursor > 0)
            {
                tempText = stringTable[3];
                drawSoftKeys(g, "RETAIN", tempText, softKeyY);
            } else
            if(cursor > 0)
            {
                tempText = stringTable[3];
                drawSoftKeys(g, "RETAIN", stringTable[3], softKeyY);
            } else
            {
                drawSoftKeys(g, "RETAIN", "", softKeyY);
            }
            if(keyActive == 1)
            {
                // Select or the left soft key acts on the cell: 40 adds a space, 41 steps back one
                // character and writes a space there, and a letter cell appends its first
                // character. Names stop at 6 characters.
                if((keyState & 0x10) == 16 || (keyState & 0x100) == 256)
                    if(editCursor == 40)
                    {
                        if(cursor < 6)
                        {
                            if(panel == 7)
                            {
                                if(playerSet == 0)
                                    playerName[cursor] = ' ';
                                else
                                    careerPlayerName[cursor] = ' ';
                            } else
                            if(playerSet == 0)
                                teamName[cursor] = ' ';
                            else
                                careerTeamName[cursor] = ' ';
                            cursor++;
                        }
                    } else
                    if(editCursor == 41)
                    {
                        if(cursor > 0)
                            cursor--;
                        if(panel == 7)
                        {
                            if(playerSet == 0)
                                playerName[cursor] = ' ';
                            else
                                careerPlayerName[cursor] = ' ';
                        } else
                        if(playerSet == 0)
                            teamName[cursor] = ' ';
                        else
                            careerTeamName[cursor] = ' ';
                    } else
                    {
                        char letter[] = RecordData.textSlots[editCursor].toCharArray();
                        if(cursor < 6)
                            if(panel == 7)
                            {
                                if(playerSet == 0)
                                    playerName[cursor] = letter[0];
                                else
                                    careerPlayerName[cursor] = letter[0];
                            } else
                            if(playerSet == 0)
                                teamName[cursor] = letter[0];
                            else
                                careerTeamName[cursor] = letter[0];
                        if(cursor < 6)
                            cursor++;
                    }
                // The right soft key with a non-empty name opens screen 41 for the first roster or
                // screen 38 for the second.
                if(cursor > 0 && (keyState & 0x200) == 512)
                    if(playerSet == 0)
                        handleCommand(41);
                    else
                        handleCommand(38);
                // Right moves to the next cell, jumping from 36 to 40, and left moves back,
                // jumping from 39 to 35. Down adds 10, with anything past 35 becoming 40; up
                // subtracts 10, so from 40 or 41 it reaches 30 or 31.
                if((keyState & 8) == 8)
                {
                    if(editCursor < 41)
                        editCursor++;
                    if(editCursor == 36)
                        editCursor = 40;
                }
                if((keyState & 4) == 4)
                {
                    if(editCursor > 0)
                        editCursor--;
                    if(editCursor == 39)
                        editCursor = 35;
                }
                if((keyState & 2) == 2)
                {
                    if(editCursor < 40)
                        editCursor += 10;
                    if(editCursor > 35)
                        editCursor = 40;
                }
                if((keyState & 1) == 1 && editCursor >= 10)
                    editCursor -= 10;
                keyActive = 0;
            }
            if(panel == 7)
            {
                if(playerSet == 0)
                    playerNameLen = cursor;
                else
                    careerNameLen = cursor;
            } else
            if(playerSet == 0)
                teamNameLen = cursor;
            else
                careerTeamLen = cursor;
            break;
        }

        case 9: // '\t'
        {
            int top = imageFlags[0] + 2;
            short slide = TrackData.sinTable[menuOffsets[2] + 90];
            drawPanelHeader(g, 0 + slide, top + lineStep + hudBottom, 128, 160 - top * 2 - 8);
            int textY = top + (hudBottom + hudBottom + lineStep);
            // Text page for the row, chosen through pageLabelIndex.
            drawWrappedList(g, 0, hudLeft + slide, textY, imageFlags[1] - hudBottom, lineStep, stringTable[143 + 3 * pageLabelIndex[rowSel]], 16777215, false);
            drawArrows(g, textAnchorX, 160 - imageFlags[2] / 2, rowSel != 0, SpriteLayoutTable.spriteLayouts[menuIndex][7] - 1 != rowSel);
            break;
        }

        case 11: // '\013'
        case 17: // '\021'
        {
            int top = centerY - 4;
            short slide = TrackData.sinTable[menuOffsets[2] + 90];
            // The confirm label shows only once every point is spent.
            if(budgetLeft == 0)
                drawSoftKeys(g, stringTable[7], "RETAIN", softKeyY);
            drawPanelHeader(g, 0 + slide, top, 128, top - imageFlags[2] - hudBottom);
            int lineY = top + hudBottom;
            // Points total and points left, centred above four stat bars that grow one pixel per
            // point.
            tempText = (new StringBuffer()).append(stringTable[74]).append(":").append(budgetTotal).append(",").append(stringTable[75]).append(":").append(budgetLeft).toString();
            drawTextAt(g, tempText, (128 - menuFont.stringWidth(tempText)) / 2 + slide, lineY, 16777215);
            int barY = lineY + lineStep;
            for(int i = 0; i < 4; i++)
            {
                g.setColor(16776960);
                g.fillRect(hudLeft + slide, barY, 128 - hudLeft * 2, lineStep);
                g.setColor(16711680);
                g.fillRect(hudLeft + slide, barY, playerStats[i], lineStep);
                tempText = (new StringBuffer()).append(stringTable[78 + i]).append(":").append(playerStats[i]).toString();
                drawTextAt(g, tempText, (128 - menuFont.stringWidth(tempText)) / 2 + slide, barY + 1, 0);
                if(rowSel == i)
                    drawRowMarkers(g, 10 + slide, 116 + slide, barY + 2, 0);
                barY += lineStep + 2;
            }

            if(keyActive == 1)
            {
                // Right puts a free point into the selected stat; left takes one back.
                if((keyState & 8) == 8 && budgetLeft > 0)
                {
                    playerStats[rowSel]++;
                    budgetLeft--;
                } else
                if((keyState & 4) == 4)
                {
                    if(playerStats[rowSel] > 0)
                    {
                        playerStats[rowSel]--;
                        budgetLeft++;
                    }
                } else
                if((keyState & 1) == 1)
                {
                    if(rowSel != 0)
                    {
                        menuStates[rowSel--] = 2;
                        menuStates[rowSel] = 1;
                    }
                } else
                if((keyState & 2) == 2)
                {
                    if(rowSel < SpriteLayoutTable.spriteLayouts[menuIndex][7] - 1)
                    {
                        menuStates[rowSel++] = 2;
                        menuStates[rowSel] = 1;
                    }
                } else
                if((keyState & 0x100) == 256 && budgetLeft == 0)
                {
                    // Confirming needs budgetLeft 0. It puts the grid slot back to 8, picks a
                    // random condition, and opens screen 48 (panel 11, which also sets careerFlag)
                    // or screen 49.
                    racePosition = 8;
                    trackIndex = (byte)tyreChoices[frameCount & 3];
                    if(panel == 11)
                    {
                        careerFlag = 1;
                        handleCommand(48);
                    } else
                    {
                        handleCommand(49);
                    }
                } else
                if((keyState & 0x200) == 512 && panel == 11)
                    handleCommand(46);
                keyActive = 0;
            }
            break;
        }

        case 12: // '\f'
        case 19: // '\023'
        {
            int anchorX = textAnchorX;
            int top = imageFlags[0] + hudBottom;
            int slide = TrackData.sinTable[menuOffsets[2] + 90];
            int textX = drawPanelHeader(g, (anchorX + slide) - hudLeft, top, anchorX + hudLeft, imageFlags[1] - hudBottom * 2);
            int lineY = top + 4;
            int nextY;
            // The second roster also sees the entry cost of $1000 per row and its funds as funds *
            // 100. Command -25 allows entry when funds * 100 covers the cost, which is funds >= 10
            // * rowSel.
            if(playerSet == 0)
            {
                drawTextAt(g, (new StringBuffer()).append(stringTable[201]).append(" ").append(rowSel + 1).toString(), textX + slide, lineY, 16777215);
                nextY = lineY + lineStep;
            } else
            {
                drawTextAt(g, (new StringBuffer()).append(stringTable[201]).append(" ").append(rowSel + 1).toString(), textX + slide, lineY, 16777215);
                int costY = lineY + lineStep;
                drawTextAt(g, (new StringBuffer()).append(stringTable[207]).append(" $").append(1000 * rowSel).toString(), textX + slide, costY, menuColors[carCount]);
                int fundsY = costY + lineStep;
                drawTextAt(g, (new StringBuffer()).append(stringTable[211]).append(" $").append(funds * 100).toString(), textX + slide, fundsY, menuColors[carCount]);
                nextY = fundsY + lineStep;
            }
            drawTextAt(g, stringTable[89 + trackIndex], textX + slide, nextY, menuColors[carCount]);
            // Round status for index rowSel + playerSet.
            drawStatsLine(g, textX + slide, nextY + lineStep, rowSel + playerSet);
            break;
        }

        case 13: // '\r'
        {
            int top = imageFlags[0] + hudBottom;
            short slide = TrackData.sinTable[menuOffsets[2] + 90];
            drawPanelHeader(g, 0 + slide, top, 128, centerY);
            int lineY = top + hudBottom;
            // Round overview for the current race.
            tempText = stringTable[181 + raceIndex];
            drawTextAt(g, tempText, (128 - menuFont.stringWidth(tempText)) / 2 + slide, lineY, 16777215);
            lineY += lineStep;
            drawTextAt(g, stringTable[89 + trackIndex], 16 + slide, lineY, menuColors[carCount]);
            drawStatsLine(g, 16 + slide, lineY + lineStep, raceIndex);
            break;
        }

        case 15: // '\017'
        {
            // Top eight lap records of the current race, each row sliding in on its own animation.
            int base = raceIndex * 8;
            int rowY = imageFlags[0] + hudBottom + 1;
            for(int i = 0; i < 8; i++)
            {
                int slideOut = 256 - TrackData.sinTable[menuOffsets[i]];
                g.setColor(8388608);
                g.fillRect(hudLeft - slideOut, rowY, 12, lineStep + 2);
                g.setColor(0);
                g.fillRect((hudLeft + 12) - slideOut, rowY, 114, lineStep + 2);
                drawTextAt(g, (new StringBuffer()).append("").append(i + 1).toString(), (hudLeft + 3) - slideOut, rowY + 1, 16777215);
                drawTextAt(g, RecordData.recordNames[i + base], (hudLeft + 12 + 2) - slideOut, rowY + 1, 16777215);
                drawTextRight(g, (new StringBuffer()).append("").append(formatTime(RecordData.lapRecords[i + base])).toString(), rowY + 1, 16776960);
                rowY += lineStep + 2;
            }

            break;
        }

        case 16: // race results
        {
            int left = hudLeft;
            int top = hudBottom;
            // Title: the standings, a roster-specific result title, or the session title.
            if(showStandings > 0)
            {
                if(playerSet == 0)
                {
                    if(raceIndex == 8)
                        drawTextShadow(g, stringTable[34], left, top, 16777215);
                    else
                        drawTextShadow(g, stringTable[33], left, top, 16777215);
                } else
                {
                    drawTextShadow(g, stringTable[32], left, top, 16777215);
                }
            } else
            if(raceType == 1 && raceMode == 1)
                drawTextShadow(g, stringTable[31], left, top, 16777215);
            else
                drawTextShadow(g, stringTable[30], left, top, 16777215);
            int rowY = top + (lineStep + hudBottom);
            if(raceType == 1 && raceMode == 2)
                tempText = stringTable[7];
            else
                tempText = stringTable[5];
            softKeysHidden = true;
            drawSoftKeys(g, "RETAIN", tempText, softKeyY);
            // rival walks through the rider name indices used for the rows that are not the
            // player's.
            int rival = 0;
            for(int i = 0; i < 8; i++)
            {
                g.setColor(8388608);
                g.fillRect(hudLeft, rowY, 12, lineStep + 2);
                g.setColor(0);
                g.fillRect(hudLeft + 12, rowY, 114, lineStep + 2);
                drawTextAt(g, (new StringBuffer()).append("").append(i + 1).toString(), hudLeft + 3, rowY + 1, 16777215);
                if(showStandings > 0)
                {
                    if(teamOrder[i] == 0)
                    {
                        drawTextAt(g, String.valueOf(playerName), hudLeft + 12 + 2, rowY + 1, 16777215);
                        playerPosition = i + 1;
                    } else
                    {
                        drawTextAt(g, stringTable[22 + teamOrder[i]], hudLeft + 12 + 2, rowY + 1, 16777215);
                    }
                    drawTextRight(g, (new StringBuffer()).append("").append(teamPoints[teamOrder[i]]).toString(), rowY + 1, 16776960);
                    rowY += lineStep + 2;
                } else
                {
                    // The player's row blinks: it is drawn during the first 128 ms of every 256.
                    if(i + 1 == racePosition)
                    {
                        // the player's row blinks
                        if((nowMs & 0xffL) < 128L)
                        {
                            // In raceType 0 the player is shown under the chosen rider's name.
                            if(raceType == 0)
                                drawTextAt(g, stringTable[22 + setupIndex], hudLeft + 12 + 2, rowY + 1, 16777215);
                            else
                            if(playerSet == 0)
                                drawTextAt(g, String.valueOf(playerName), hudLeft + 12 + 2, rowY + 1, 16777215);
                            else
                                drawTextAt(g, String.valueOf(careerPlayerName), hudLeft + 12 + 2, rowY + 1, 16777215);
                            // Points races show points for the first roster and prize money for
                            // the second; other events show times.
                            if(raceType == 1 && raceMode == 2)
                            {
                                if(playerSet == 0)
                                    drawTextRight(g, (new StringBuffer()).append("").append(RecordData.pointsTable[racePosition - 1]).toString(), rowY + 1, 16776960);
                                else
                                    drawTextRight(g, (new StringBuffer()).append("$").append(RecordData.seasonPrize[racePosition - 1] * 100).toString(), rowY + 1, 16776960);
                            } else
                            {
                                drawTextRight(g, (new StringBuffer()).append("").append(formatTime(raceTimeBest)).toString(), rowY + 1, 16776960);
                            }
                        }
                    } else
                    {
                        // Rival rows skip the player's chosen rider in raceType 0 and name index 0
                        // in raceType 1.
                        if(setupIndex == rival && raceType == 0 || raceType == 1 && rival == 0)
                            rival++;
                        drawTextAt(g, stringTable[22 + rival], hudLeft + 12 + 2, rowY + 1, 16777215);
                        if(raceType == 1 && raceMode == 2)
                        {
                            if(playerSet == 0)
                                drawTextRight(g, (new StringBuffer()).append("").append(RecordData.pointsTable[i]).toString(), rowY + 1, 16776960);
                            else
                                drawTextRight(g, (new StringBuffer()).append("$").append(RecordData.seasonPrize[i] * 100).toString(), rowY + 1, 16776960);
                        } else
                        {
                            drawTextRight(g, (new StringBuffer()).append("").append(formatTime(bestLapTimes[i])).toString(), rowY + 1, 16776960);
                        }
                        rival++;
                    }
                    rowY += lineStep + 2;
                }
            }

            if(keyActive == 1)
            {
                // The right soft key continues: single races return to the roster's race menu, 26
                // or 27.
                if((keyState & 0x200) == 512)
                    if(raceType == 0)
                    {
                        if(playerSet == 0)
                            setScreen(26);
                        else
                            setScreen(27);
                    } else
                    if(raceType == 1 && raceMode == 2)
                    {
                        // In a points race for the first roster, the first press switches to the
                        // standings and the next press ends the round.
                        if(showStandings == 0 && playerSet == 0)
                        {
                            showStandings = 1;
                        } else
                        {
                            if(playerSet == 0)
                            {
                                // Podium places earn stat points: 3 for first, 2 for second and 1
                                // for third; with none, screen 49 follows instead of the budget
                                // screen.
                                budgetLeft = 0;
                                if(racePosition < 4)
                                    budgetLeft = 4 - racePosition;
                                budgetTotal = budgetLeft;
                                if(budgetLeft > 0)
                                    setScreen(52);
                                else
                                    setScreen(49);
                            } else
                            {
                                // The second roster earns its prize times careerRoundNo - 9, a
                                // multiplier that grows by 1 each round.
                                funds += RecordData.seasonPrize[racePosition - 1] * (careerRoundNo - 9);
                                setScreen(58);
                            }
                            // Moves on to the next round with a random condition and fresh
                            // qualifying. Past race 8 or race 14 the season is over, and all data
                            // resets with menu 25 shown.
                            raceIndex++;
                            if(playerSet == 0)
                                roundNo++;
                            else
                                careerRoundNo++;
                            trackIndex = (byte)tyreChoices[frameCount & 3];
                            qualifiedFlag = 0;
                            raceMode = 0;
                            qualifyPosition = 8;
                            racePosition = 8;
                            if(playerSet == 0)
                            {
                                if(raceIndex > 8)
                                {
                                    resetAllData();
                                    setScreen(25);
                                }
                            } else
                            if(raceIndex > 14)
                            {
                                resetAllData();
                                setScreen(25);
                            }
                        }
                    } else
                    if(raceType == 1 && raceMode == 1)
                        if(playerSet == 0)
                            setScreen(49);
                        else
                            setScreen(59);
                keyActive = 0;
            }
            break;
        }

        case 18: // credits scroller
        {
            // Scrolls RecordData.tickerLines up one pixel per frame, drawing only lines below y 0
            // and stopping once past 160; after 125 line heights it restarts from 160.
            int top = imageFlags[0];
            g.setClip(0, top, 128, imageFlags[1] - 6);
            for(int i = 0; i < RecordData.tickerLines.length; i++)
            {
                if(top + i * lineStep + scrollX > 0)
                    drawTextCentered(g, RecordData.tickerLines[i], top + i * lineStep + scrollX, 16777215);
                if(top + i * lineStep + scrollX > 160)
                    break;
            }

            scrollX--;
            if(scrollX < -(125 * lineStep))
                scrollX = 160;
            break;
        }

        default:
            break;
        }
        restoreFont(g);
    }

    /**
     * Draws the current layout row. Element 1 is the title, 2 and 3 the left soft-key label and
     * command, 4 and 5 the right label and command, 6 the panel, 7 the row count and 8 the style.
     * Each row i then has a text at 9 + 2i and a command at 10 + 2i.
     */
    private final void drawMenu(Graphics g)
    {
        int layout[] = SpriteLayoutTable.spriteLayouts[menuIndex];
        saveFont(g);
        g.setFont(ResourceStrings.font);
        drawTextShadow(g, stringTable[layout[1]], hudLeft, 4, titleY);
        setMenuFont(g);
        int lineStep = menuFontHeight + 4;
        int itemY = imageFlags[0] + hudBottom;
items:
        {
            // Rows are drawn only when the row count is not 0; element 8 picks the style.
            if(layout[7] != 0)
            {
                switch(layout[8])
                {
                // Style 1 shows only the selected row's text.
                case 1: // '\001'
                    drawTextAt(g, stringTable[layout[9 + 2 * rowSel]], hudLeft - (256 - TrackData.sinTable[menuOffsets[0]]), itemY, menuColors[rowSel]);
                    break items;

                // Style 2 shows four option rows with their current values for laps, sound mode
                // and careerMode.
                case 2: // '\002'
                    drawTextAt(g, (new StringBuffer()).append(stringTable[layout[9]]).append(":").append(stringTable[84 + lapCount]).toString(), hudLeft - (256 - TrackData.sinTable[menuOffsets[0]]), itemY + lineStep * 0, menuColors[0]);
                    drawTextAt(g, (new StringBuffer()).append(stringTable[layout[11]]).append(":").append(stringTable[212 + soundMode]).toString(), hudLeft - (256 - TrackData.sinTable[menuOffsets[1]]), itemY + lineStep * 1, menuColors[1]);
                    drawTextAt(g, (new StringBuffer()).append(stringTable[layout[13]]).append(":").append(stringTable[214 + careerMode]).toString(), hudLeft - (256 - TrackData.sinTable[menuOffsets[2]]), itemY + lineStep * 2, menuColors[2]);
                    drawTextAt(g, stringTable[layout[15]], hudLeft - (256 - TrackData.sinTable[menuOffsets[3]]), itemY + lineStep * 3, menuColors[3]);
                    break items;

                // Style 3 shows the selected row's text as pages: a latched down press moves one
                // line on while more text remains, and up moves back, never before 0.
                case 3: // '\003'
                {
                    boolean more = drawTextPage(g, scrollOffset, 0, itemY, imageFlags[1] - hudBottom, lineStep, stringTable[layout[9 + 2 * rowSel]], 16777215, true);
                    if(more && rightPressed)
                    {
                        rightPressed = false;
                        scrollOffset++;
                    }
                    if(leftPressed)
                    {
                        leftPressed = false;
                        scrollOffset--;
                        if(scrollOffset < 0)
                            scrollOffset = 0;
                    }
                    drawArrows(g, textAnchorX, 160 - imageFlags[2] / 2, scrollOffset != 0, more);
                    break items;
                }

                // Style 4 anchors the list to the bottom, above the soft keys, then draws it like
                // the default style.
                case 4: // '\004'
                    itemY = 160 - layout[7] * lineStep - imageFlags[2];
                    break;

                default:
                    break;
                }
                for(int i = 0; i < layout[7]; i++)
                {
                    // Each row slides in from the left by 256 - sinTable[menuOffsets[i]] pixels.
                    int slideOut = 256 - TrackData.sinTable[menuOffsets[i]];
                    drawTextAt(g, stringTable[layout[9 + 2 * i]], hudLeft - slideOut, itemY + lineStep * i, menuColors[i]);
                }

            }
        }
        setMenuFont(g);
        if(layout[2] != 0)
            drawSoftKeys(g, stringTable[layout[2]], "RETAIN", softKeyY);
        if(layout[4] != 0)
        {
            tempText = stringTable[layout[4]];
            drawSoftKeys(g, "RETAIN", tempText, softKeyY);
        }
        restoreFont(g);
        // Element 6 selects a drawPanel panel; 0 means none.
        int panel = layout[6];
        if(panel != 0)
            drawPanel(g, panel);
    }

    /**
     * Finds the layout whose id (element 0) equals menuId and selects it; when none matches,
     * menuIndex keeps its old value and false is returned.
     */
    private final boolean setMenu(byte menuId)
    {
        boolean found = false;
        int count = SpriteLayoutTable.spriteLayouts.length;
        for(int i = 0; i < count; i++)
            if(SpriteLayoutTable.spriteLayouts[i][0] == menuId)
            {
                menuIndex = (byte)i;
                found = true;
                break;
            }

        return found;
    }

    // Non-negative commands open that screen; negative ones are menu actions.
    private final void handleCommand(int cmd)
    {
        if(cmd >= 0)
        {
            // Screen 25 always goes back to the first roster.
            if(cmd == 25)
            {
                playerSet = 0;
                copyPlayerNames();
            }
            // The current screen is saved before switching, so choice commands and the right soft
            // key can return to it.
            saveState();
            rowSel = 0;
            setScreen(cmd);
            scrollX = 160;
        } else
        {
            switch(cmd)
            {
            // -39 and -38 reset one roster, save, and return to that roster's menu.
            case -39:
                resetCareerData();
                RecordData.saveData(0);
                setScreen(27);
                break;

            case -38:
                resetPlayerData();
                RecordData.saveData(0);
                setScreen(26);
                break;

            // -36 and -32 call RecordData.setMode(1) and saveData(1), clear qualifying, load that
            // roster's names and open its menu.
            case -36:
                RecordData.setMode(1);
                RecordData.saveData(1);
                qualifiedFlag = 0;
                copyRivalNames();
                setScreen(27);
                break;

            // -35 and -27 start a roster from the back of the grid after RecordData.setMode(0):
            // screen 58 for the second roster, 48 for the first.
            case -35:
                qualifiedFlag = 0;
                racePosition = 8;
                qualifyPosition = 8;
                playerSet = 9;
                copyRivalNames();
                RecordData.setMode(0);
                setScreen(58);
                break;

            case -34:
                RecordData.setMode(0);
                resetCareerData();
                setScreen(38);
                break;

            case -33:
                RecordData.setMode(0);
                resetPlayerData();
                setScreen(41);
                break;

            case -32:
                RecordData.setMode(1);
                RecordData.saveData(1);
                qualifiedFlag = 0;
                copyPlayerNames();
                setScreen(26);
                break;

            // -31 carries the qualifying place into the race and opens phase 8 or 9, the
            // championship setup for each roster.
            case -31:
                racePosition = qualifyPosition;
                if(playerSet == 0)
                {
                    setScreen(8);
                    break;
                }
                setScreen(9);
                break;

            // -29 runs the pause menu's right command: a screen, or -30, which stops the bike,
            // ends the timed session and resumes, so the race frame shows the finish.
            case -29:
                if(softRightScreen >= 0)
                {
                    if(softRightScreen == 25)
                    {
                        playerSet = 0;
                        copyPlayerNames();
                    }
                    setScreen(softRightScreen);
                    break;
                }
                if(softRightScreen == -30)
                {
                    carSpeed[0] = 0;
                    finishTimer = nowMs + 500L;
                    updateBestLap();
                    updateLapMarkers();
                    System.out.println("hiiiiiiiiii");
                    resumeGame();
                }
                break;

            // -28 opens the pause menu's left screen.
            case -28:
                setScreen(softLeftScreen);
                break;

            case -27:
                qualifiedFlag = 0;
                racePosition = 8;
                qualifyPosition = 8;
                playerSet = 0;
                copyPlayerNames();
                RecordData.setMode(0);
                setScreen(48);
                break;

            // -26 stops the game.
            case -26:
                stopped = true;
                break;

            // -25 enters second-roster race rowSel + 9 when funds reach 10 per row; otherwise
            // nothing happens and initCarColors is skipped.
            case -25:
                if(funds >= 10 * rowSel)
                {
                    raceIndex = (byte)(rowSel + 9);
                    careerRoundNo = raceIndex + 1;
                    setScreen(59);
                    break;
                }
                return;

            // -24 sets the difficulty for the second roster and raises unlockedFlag.
            case -24:
                unlockedFlag = 1;
                difficulty = rowSel;
                setScreen(58);
                break;

            // -23 and -22 store option rows and save them; sound mode 1 turns sound on at once.
            case -23:
                careerMode = rowSel;
                RecordData.saveData(1);
                setScreen(28);
                break;

            case -22:
                soundMode = rowSel;
                RecordData.saveData(1);
                if(soundMode == 1)
                    soundEnabled = true;
                setScreen(28);
                break;

            // -21 and -20 switch roster and move raceIndex into that roster's range.
            case -21:
                playerSet = 9;
                if(raceIndex < 9)
                    raceIndex = 9;
                copyRivalNames();
                setScreen(66);
                break;

            case -20:
                playerSet = 0;
                if(raceIndex >= 9)
                    raceIndex = 0;
                copyPlayerNames();
                setScreen(26);
                break;

            // -19 resumes from pause.
            case -19:
                resumeGame();
                break;

            // -18, -15, -16 and -13 choose a time trial or a single race and reset the places to
            // 8, without changing screen.
            case -18:
            case -15:
                raceType = 3;
                racePosition = 8;
                qualifyPosition = 8;
                break;

            // -17 and -14 open the extra screen when RecordData.hasUnlock and the roster's flag
            // both allow it.
            case -17:
            {
                int next;
                if(RecordData.hasUnlock() && unlockedFlag == 1)
                    next = 67;
                else
                    next = 38;
                setScreen(next);
                break;
            }

            case -16:
            case -13:
                raceType = 0;
                racePosition = 8;
                qualifyPosition = 8;
                break;

            case -14:
            {
                int next;
                if(RecordData.hasUnlock() && careerFlag == 1)
                    next = 61;
                else
                    next = 41;
                setScreen(next);
                break;
            }

            // -12 picks a second-roster race and returns.
            case -12:
                raceIndex = rowSel;
                raceIndex += 9;
                restoreState();
                break;

            // -11 picks a session. Asking for the timed session after qualifying goes straight to
            // the race, and starting the timed session clears any earlier lap. The second roster
            // pays (raceIndex - 9) * 10 funds, not below 0.
            case -11:
                raceMode = rowSel;
                if(raceMode == 1 && qualifiedFlag == 1)
                    raceMode = 2;
                if(raceMode == 1)
                {
                    qualifiedFlag = 0;
                    raceTimeBest = 0L;
                }
                if(playerSet == 0)
                {
                    setScreen(8);
                    break;
                }
                setScreen(9);
                funds -= (raceIndex - 9) * 10;
                if(funds < 0)
                    funds = 0;
                break;

            // -10 opens the round only when rowSel is the current round.
            case -10:
                if(roundNo == rowSel + 1)
                {
                    setScreen(49);
                    break;
                }
                return;

            case -9:
                difficulty = rowSel;
                setScreen(47);
                break;

            case -8:
                playerTyre = rowSel;
                restoreState();
                break;

            case -7:
                playerGear = pageLabelIndex[rowSel];
                restoreState();
                break;

            case -6:
                lapCount = (byte)(rowSel + 1);
                RecordData.saveData(1);
                restoreState();
                break;

            case -5:
                trackIndex = rowSel;
                restoreState();
                break;

            // -4 picks a rider: its colour chunk is read again into stepBuffer, and the cached
            // race keys are cleared so the next race reloads the bike images.
            case -4:
                setupIndex = rowSel;
                loadSpgBytes(stepBuffer, false, riderColorOffsets[setupIndex], 4, "M_RP");
                savedCar = -1;
                savedTrackClass = -1;
                restoreState();
                break;

            case -3:
                raceIndex = rowSel;
                restoreState();
                break;

            case -2:
                difficulty = rowSel;
                restoreState();
                break;

            default:
                break;
            }
        }
        // Each handled command resets the row colours and the highlight for the new screen.
        initCarColors();
    }

    /**
     * Handles one key event on menu screens. Bit 1 moves up and bit 2 down, both also latched for
     * paged text; bit 0x10 runs the row's command. 0x100 runs the left command, or the row's if
     * none; 0x200 runs the right command, or returns to the saved screen.
     */
    private final void handleMenuInput()
    {
        int menu[] = SpriteLayoutTable.spriteLayouts[menuIndex];
        if(keyActive == 1)
        {
            if((keyState & 1) == 1)
            {
                leftPressed = true;
                if(rowSel != 0)
                {
                    menuStates[rowSel--] = 2;
                    menuStates[rowSel] = 1;
                }
            } else
            if((keyState & 2) == 2)
            {
                rightPressed = true;
                if(rowSel < SpriteLayoutTable.spriteLayouts[menuIndex][7] - 1)
                {
                    menuStates[rowSel++] = 2;
                    menuStates[rowSel] = 1;
                }
            } else
            if((keyState & 0x10) == 16)
            {
                leftPressed = false;
                rightPressed = false;
                // Row commands sit at layout element 10 + 2 * row.
                if(menu[7] != 0)
                    handleCommand(menu[10 + rowSel * 2]);
            } else
            if((keyState & 0x100) == 256)
            {
                leftPressed = false;
                rightPressed = false;
                if(menu[2] != 0)
                    if(menu[3] != 0)
                        handleCommand(menu[3]);
                    else
                        handleCommand(menu[10 + rowSel * 2]);
            } else
            if((keyState & 0x200) == 512)
            {
                leftPressed = false;
                rightPressed = false;
                if(menu[4] != 0)
                    if(menu[5] != 0)
                    {
                        handleCommand(menu[5]);
                    } else
                    {
                        restoreState();
                        initCarColors();
                    }
            }
            keyActive = 0;
        }
    }

    /**
     * Animates row colours each frame. The selected row pulses with equal red and green from
     * sinTable, and rows leaving the highlight fade to the base colour by 16 per channel per
     * frame.
     */
    private final void updateCarColors()
    {
        for(int i = 0; i < carCount; i++)
            if(menuStates[i] == 1)
            {
                // colorPhase is shared, so it advances once per pulsing row per frame.
                short level = TrackData.sinTable[colorPhase];
                colorPhase += 8;
                if(colorPhase > 180)
                    colorPhase = 0;
                menuColors[i] = (level << 16) + (level << 8) & 0xffff00;
            } else
            if(menuStates[i] == 2)
                if(menuColors[i] == menuColors[carCount])
                {
                    menuStates[i] = 0;
                    menuColors[i] = menuColors[carCount];
                } else
                {
                    // Fading from 255,255,0 toward 255,255,255, blue climbs by 16 each frame and
                    // reaches the base colour after 16 frames.
                    int red = menuColors[i] >> 16 & 0xff;
                    int green = menuColors[i] >> 8 & 0xff;
                    int blue = menuColors[i] & 0xff;
                    int targetRed = menuColors[carCount] >> 16 & 0xff;
                    int targetGreen = menuColors[carCount] >> 8 & 0xff;
                    int targetBlue = menuColors[carCount] & 0xff;
                    if(red < targetRed)
                    {
                        if((red += 16) > targetRed)
                            red = targetRed;
                    } else
                    if(red > targetRed && (red -= 16) < targetRed)
                        red = targetRed;
                    if(green < targetGreen)
                    {
                        if((green += 16) > targetGreen)
                            green = targetGreen;
                    } else
                    if(green > targetGreen && (green -= 16) < targetGreen)
                        green = targetGreen;
                    if(blue < targetBlue)
                    {
                        if((blue += 16) > targetBlue)
                            blue = targetBlue;
                    } else
                    if(blue > targetBlue && (blue -= 16) < targetBlue)
                        blue = targetBlue;
                    menuColors[i] = (red << 16) + (green << 8) + blue;
                }

    }

    /**
     * Counts each row's delay down, then raises its slide angle by 5 per frame up to 90; from 20
     * that takes 14 frames.
     */
    private final void updateCarAges()
    {
        for(int i = 0; i < carCount; i++)
            if(menuDelays[i] == 0)
            {
                if(menuOffsets[i] < 90)
                    menuOffsets[i] += 5;
            } else
            {
                menuDelays[i]--;
            }

    }

    /**
     * Switches phase and selects the layout with the same id; the menu row, page scroll and
     * latched presses start fresh.
     */
    private void setScreen(int screen)
    {
        super.phase = screen;
        setMenu((byte)screen);
        rowSel = 0;
        scrollOffset = 0;
        leftPressed = false;
        rightPressed = false;
    }

    /**
     * Stores layout heights: imageFlags[0] is the height of images[0], imageFlags[2] the menu font
     * height, and imageFlags[1] what is left of the 160-pixel screen between them.
     */
    private final void loadHudImages()
    {
        imageFlags[0] = images[0].getHeight();
        imageFlags[2] = getMenuFontHeight();
        imageFlags[1] = 160 - imageFlags[0] - imageFlags[2];
    }
}
