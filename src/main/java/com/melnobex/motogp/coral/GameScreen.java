/*
 * Base class for game canvases: it turns key events into a shared bitmask, runs the frame loop on
 * its own thread, and offers text, font, image-slot, sound and resource helpers. Key callbacks
 * write the static keyState, keyPressCount, keyActive and lastKeyCode, which the frame code reads.
 * run() loops until stopRequested is set, and pause flags set by showNotify, hideNotify and
 * setPaused pick the branch taken each frame. initLayout must run before any image slot or font
 * helper is used. loadStrings fills the localized string table from a length-prefixed binary
 * resource.
 */
package com.melnobex.motogp.coral;

import com.sd.utils.Fonts;
import com.sd.utils.FrameTimer;
import com.sd.utils.ResourceLoader;
import com.sd.utils.StringTables;
import com.sd.utils.TextSplitter;
import com.sd.utils.sounds.SoundClip;
import com.melnobex.motogp.MotoGP3MIDlet;
import com.melnobex.motogp.utils.RiderStrings;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply update(); run() drives refresh() or runFrame() once per frame, and exitGame()
 * is called on the stored MIDlet when the loop ends.
 */
public abstract class GameScreen extends com.melnobex.motogp.utils.canvas.GameScreen implements Runnable {
    public static boolean needsRepaint = false;
    public int[] keyCodes;
    protected static final String[] platformNotes;
    public static final String[] languageNames;
    public static final String[] selectTexts;
    public static final String[] exitTexts;
    public static final String[] pauseTexts;
    /**
     * Bitmask of held keys. 0x1/0x2 and 0x4/0x8 are opposing direction pairs, 0x10 to 0x80 are
     * four action keys, and 256 and 512 are set by key codes -1 and -4.
     */
    public static int keyState;
    /**
     * Counts presses since every key was last released; keyReleased resets it to zero once
     * keyState is empty.
     */
    public static int keyPressCount;
    public static int keyActive;
    public static int lastKeyCode;
    public static int frameCount;
    protected int screenHeight;
    protected int screenWidth;
    public int currentScreen;
    protected int imageCount;
    protected Font fontLarge;
    protected int fontLargeHeight;
    protected Font fontSmall;
    protected int fontSmallHeight;
    protected Font fontDefault;
    protected int fontDefaultHeight;
    private Font savedFont;
    public String[] strings;
    public Image[] images;
    protected int[] imageValues;
    protected static boolean stopRequested;
    private boolean paused;
    private static MotoGP3MIDlet midlet;
    protected static SoundClip soundPlayer;
    protected static boolean soundReady;
    public static boolean frameRunning;
    /**
     * Only 0 and 1 are acted on by updateSound: 0 stops playback and 1 loops it; any other value
     * leaves the player untouched.
     */
    public static byte soundMode;
    private String lastText;
    private String[] wrappedLines;

    static {
        // These tables are shared references, not copies, so changes made through either name are
        // seen by both.
        platformNotes = RiderStrings.platformNotes;
        languageNames = StringTables.languageNames;
        selectTexts = StringTables.selectTexts;
        exitTexts = StringTables.exitTexts;
        pauseTexts = StringTables.pauseTexts;
        keyState = 0;
        keyPressCount = 0;
        keyActive = 0;
        lastKeyCode = 0;
        GameScreen.stopRequested = false;
        GameScreen.soundReady = false;
        GameScreen.frameRunning = false;
    }

    public GameScreen(final MotoGP3MIDlet midlet) {
        // MIDP numeric key codes equal the ASCII values of '1' to '9', '*', '0' and '#'. Index 4
        // is '5', and 9, 10 and 11 are '*', '0' and '#'.
        this.keyCodes = new int[]{49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        this.currentScreen = 0;
        this.imageCount = 0;
        this.paused = false;
        this.lastText = "";
        // Static, so the most recently constructed screen decides which MIDlet run() calls
        // exitGame() on.
        GameScreen.midlet = midlet;
    }

    protected abstract void update();

    protected final void showNotify() {
        this.paused = false;
        GameScreen.needsRepaint = true;
    }

    protected final void hideNotify() {
        this.paused = true;
        GameScreen.needsRepaint = true;
    }

    /**
     * Fills the quadrilateral through the first four points as triangles 0-1-3 and 1-2-3, so both
     * arrays need at least four entries.
     */
    protected final void drawSegments(final Graphics graphics, final int[] xs, final int xStart, final int[] ys, final int yStart, final int count, final int color) {
        graphics.setColor(color);
        drawTriangle(graphics, xs[0], ys[0], xs[1], ys[1], xs[3], ys[3]);
        drawTriangle(graphics, xs[1], ys[1], xs[2], ys[2], xs[3], ys[3]);
    }

    public final void keyPressed(final int keyCode) {
        GameScreen.lastKeyCode = keyCode;
        // Each branch matches a keypad digit or an alternative negative code, and the first match
        // wins.
        if (GameScreen.lastKeyCode == this.keyCodes[4] || GameScreen.lastKeyCode == -26) {
            GameScreen.keyState |= 0x10;
        } else if (GameScreen.lastKeyCode == this.keyCodes[9]) {
            GameScreen.keyState |= 0x20;
        } else if (GameScreen.lastKeyCode == this.keyCodes[10]) {
            GameScreen.keyState |= 0x40;
        } else if (GameScreen.lastKeyCode == this.keyCodes[11]) {
            GameScreen.keyState |= 0x80;
        } else if (GameScreen.lastKeyCode == this.keyCodes[1] || GameScreen.lastKeyCode == -59) {
            // Setting one direction clears its opposite first, so 0x1 and 0x2 are never both held.
            // For example, keyState 0x2 becomes 0x0 and then 0x1.
            GameScreen.keyState &= 0xFFFD;
            GameScreen.keyState |= 0x1;
        } else if (GameScreen.lastKeyCode == this.keyCodes[7] || GameScreen.lastKeyCode == -60) {
            GameScreen.keyState &= 0xFFFE;
            GameScreen.keyState |= 0x2;
        } else if (GameScreen.lastKeyCode == this.keyCodes[3] || GameScreen.lastKeyCode == -61) {
            GameScreen.keyState &= 0xFFF7;
            GameScreen.keyState |= 0x4;
        } else if (GameScreen.lastKeyCode == this.keyCodes[5] || GameScreen.lastKeyCode == -62) {
            GameScreen.keyState &= 0xFFFB;
            GameScreen.keyState |= 0x8;
        } else if (GameScreen.lastKeyCode == this.keyCodes[0]) {
            // Corner keys set two bits at once. '1' clears 0x2 and 0x8 (mask 0xFFF5) and then sets
            // 0x1|0x4 = 0x5; '3', '7' and '9' work the same way for 0x9, 0x6 and 0xA.
            GameScreen.keyState &= 0xFFF5;
            GameScreen.keyState |= 0x5;
        } else if (GameScreen.lastKeyCode == this.keyCodes[2]) {
            GameScreen.keyState &= 0xFFF9;
            GameScreen.keyState |= 0x9;
        } else if (GameScreen.lastKeyCode == this.keyCodes[6]) {
            GameScreen.keyState &= 0xFFF6;
            GameScreen.keyState |= 0x6;
        } else if (GameScreen.lastKeyCode == this.keyCodes[8]) {
            GameScreen.keyState &= 0xFFFA;
            GameScreen.keyState |= 0xA;
        } else if (GameScreen.lastKeyCode == -1) {
            // Plain assignment rather than OR, so these two codes drop every other held bit.
            GameScreen.keyState = 256;
        } else if (GameScreen.lastKeyCode == -4) {
            GameScreen.keyState = 512;
        }
        ++GameScreen.keyPressCount;
        if (GameScreen.keyPressCount > Integer.MAX_VALUE) {
            GameScreen.keyPressCount = Integer.MAX_VALUE;
        }
        GameScreen.keyActive = 1;
    }

    public final void keyReleased(final int keyCode) {
        // Release clears the same bits that press set, so a corner key removes both of its
        // directions: releasing '1' uses mask 0xFFFA to clear 0x5.
        if (keyCode == this.keyCodes[4] || keyCode == -26) {
            GameScreen.keyState &= 0xFFEF;
        } else if (keyCode == this.keyCodes[9]) {
            GameScreen.keyState &= 0xFFDF;
        } else if (keyCode == this.keyCodes[10]) {
            GameScreen.keyState &= 0xFFBF;
        } else if (keyCode == this.keyCodes[11]) {
            GameScreen.keyState &= 0xFF7F;
        } else if (keyCode == this.keyCodes[1] || keyCode == -59) {
            GameScreen.keyState &= 0xFFFE;
        } else if (keyCode == this.keyCodes[7] || keyCode == -60) {
            GameScreen.keyState &= 0xFFFD;
        } else if (keyCode == this.keyCodes[3] || keyCode == -61) {
            GameScreen.keyState &= 0xFFFB;
        } else if (keyCode == this.keyCodes[5] || keyCode == -62) {
            GameScreen.keyState &= 0xFFF7;
        } else if (keyCode == this.keyCodes[0]) {
            GameScreen.keyState &= 0xFFFA;
        } else if (keyCode == this.keyCodes[2]) {
            GameScreen.keyState &= 0xFFF6;
        } else if (keyCode == this.keyCodes[6]) {
            GameScreen.keyState &= 0xFFF9;
        } else if (keyCode == this.keyCodes[8]) {
            GameScreen.keyState &= 0xFFF5;
        } else if (keyCode == -1) {
            GameScreen.keyState &= 0xFEFF;
        } else if (keyCode == -4) {
            GameScreen.keyState &= 0xFDFF;
        }
        GameScreen.lastKeyCode = 0;
        // Counters reset only when no bit remains, so releasing one key while another is held
        // keeps keyActive at 1.
        if (GameScreen.keyState == 0) {
            GameScreen.keyPressCount = 0;
            GameScreen.keyActive = 0;
        }
    }

    /**
     * Allocates imageCount empty image slots and parallel int values, and caches the three fonts
     * with their heights. Calling it again discards existing slots.
     */
    public final void initLayout(final int imageCount) {
        this.imageCount = imageCount;
        this.images = new Image[this.imageCount];
        this.imageValues = new int[this.imageCount];
        this.fontLarge = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        this.fontLargeHeight = this.fontLarge.getHeight();
        this.fontSmall = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.fontSmallHeight = this.fontSmall.getHeight();
        this.fontDefault = Fonts.smallFont;
        this.fontDefaultHeight = this.fontDefault.getHeight();
    }

    /**
     * Drops image references and the values array, so getImageValue throws NullPointerException
     * until initLayout runs again.
     */
    public final void releaseImages() {
        for (int i = 0; i < this.imageCount; ++i) {
            this.images[i] = null;
        }
        this.imageValues = null;
    }

    /**
     * Uses the Graphics object's current font for width. With screenWidth 128 and a 40-pixel
     * string, x = (128 - 40) / 2 = 44. An anchor of 0 is treated by MIDP as TOP|LEFT.
     */
    public final void drawCentered(final Graphics graphics, final String text, final int y, final int color) {
        final Font font = graphics.getFont();
        graphics.setColor(color);
        graphics.drawString(text, (this.screenWidth - font.stringWidth(text)) / 2, y, 0);
    }

    public static final void drawText(final Graphics graphics, final String text, final int x, final int y, final int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Right edge is fixed at x 131 and does not depend on screenWidth.
     */
    public static final void drawTextRight(final Graphics graphics, final String text, final int y, final int color) {
        graphics.setColor(color);
        graphics.drawString(text, 131, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws a black copy one pixel left and one pixel down first, so the coloured text sits on top
     * of its shadow.
     */
    public static final void drawShadowedText(final Graphics graphics, final String text, final int x, final int y, final int color) {
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y + 1, 0);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    public final int getImageValue(final int index) {
        return this.imageValues[index];
    }

    public final void setDefaultFont(final Graphics graphics) {
        graphics.setFont(this.fontDefault);
    }

    public final int getDefaultFontHeight() {
        return this.fontDefaultHeight;
    }

    /**
     * Pairs with restoreFont, which sets the font remembered by the latest saveFont call, or null
     * if none was saved.
     */
    public final void saveFont(final Graphics graphics) {
        this.savedFont = graphics.getFont();
    }

    public final void restoreFont(final Graphics graphics) {
        graphics.setFont(this.savedFont);
    }

    public final synchronized void setPaused(final boolean paused) {
        this.paused = paused;
    }

    /**
     * Closes the player and clears the reference, so updateSound does nothing until another player
     * is assigned.
     */
    public final void stopSound() {
        if (GameScreen.soundPlayer != null) {
            GameScreen.soundPlayer.stop();
            GameScreen.soundPlayer.close();
        }
        GameScreen.soundPlayer = null;
    }

    /**
     * Runs every frame: mode 0 or an unready player stops playback, and mode 1 with a ready player
     * calls play(true) again each time. Exceptions from play are logged, not thrown.
     */
    public final void updateSound() {
        if (GameScreen.soundMode == 0 || !GameScreen.soundReady) {
            if (GameScreen.soundPlayer != null) {
                GameScreen.soundPlayer.stop();
            }
            return;
        }
        if (GameScreen.soundMode == 1 && GameScreen.soundReady) {
            try {
                if (GameScreen.soundPlayer != null) {
                    GameScreen.soundPlayer.play(true);
                }
            } catch (Exception ex) {
                ResourceLoader.logError(ex);
            }
        }
    }

    /**
     * Two collection requests followed by a 500 ms sleep give the VM time to reclaim memory. An
     * interrupt during the sleep is logged.
     */
    public final void collectGarbage() {
        try {
            System.gc();
            System.gc();
            Thread.sleep(500L);
        } catch (Exception ex) {
            ResourceLoader.logError(ex);
        }
    }

    @Override
    public final void run() {
        // stopRequested is read each pass, so setting it ends the loop after the current frame and
        // then exits the MIDlet.
        while (!GameScreen.stopRequested) {
            FrameTimer.beginFrame();
            // While not paused, the frame refreshes, counts and waits for pending repaints; while
            // paused, runFrame calls update() instead.
            if (!this.paused) {
                GameScreen.frameRunning = true;
                this.updateSound();
                this.refresh();
                ++GameScreen.frameCount;
                serviceRepaints();
            } else {
                this.runFrame();
            }
            FrameTimer.endFrame(100);
        }
        GameScreen.midlet.exitGame();
    }

    /**
     * Synchronized on the screen, like setPaused, so a pause change cannot interleave with
     * update().
     */
    public synchronized final void runFrame() {
        GameScreen.needsRepaint = true;
        this.update();
        this.updateSound();
    }

    /**
     * Draws one page of word-wrapped text starting at line firstLine. Returns false once the
     * wrapped lines run out before the page is full, and also when firstLine is already past the
     * end.
     */
    protected final boolean drawWrappedText(final Graphics graphics, final int firstLine, final int x, int y, final int height, final int lineHeight, final String text, final int color, final boolean centered) {
        // re-wrap only when a different string instance is passed
        if (lastText != text) {
            // Lines are wrapped to 117 pixels using the current font; a change of font alone does
            // not trigger a re-wrap.
            wrappedLines = TextSplitter.wrapText(text, 117, graphics.getFont());
            lastText = text;
        }

        // One line fewer than fits is used. For height 100 and lineHeight 12 that is 100 / 12 - 1
        // = 7 lines. A lineHeight of 0 throws ArithmeticException.
        final int lineCount = height / lineHeight - 1;
        boolean pageFilled = true;
        for (int i = firstLine; i < firstLine + lineCount; ++i) {
            if (i >= wrappedLines.length) {
                pageFilled = false;
                break;
            }
            if (centered) {
                this.drawCentered(graphics, wrappedLines[i], y, color);
            } else {
                drawText(graphics, wrappedLines[i], x, y, color);
            }
            y += lineHeight;
        }
        return pageFilled;
    }

    /**
     * language indexes languageCodes 0 to 6, and strings must hold at least 216 entries. Any
     * exception is logged, and entries parsed before the failure stay filled.
     */
    public static final void loadStrings(final byte[] buffer, final String[] strings, final int language) {
        try {
            final int count = 216;
            final String[] languageCodes = {"en", "fr", "it", "de", "es", "nl", "pt"};
            int offset = 0;
            // The whole resource is read into buffer, which must be large enough for all 216
            // records, since extra bytes are not read.
            readResource(buffer, "cUItext_" + languageCodes[language] + ".bin");
            for (int i = 0; i < count; ++i) {
                // Each record is a two-byte little-endian length followed by that many bytes of
                // text. The bytes 05 00 followed by five bytes give a five-byte string, and the
                // next record starts at offset 7.
                final short length = readShort(buffer, offset);
                offset += 2;
                strings[i] = bytesToString(buffer, offset, length);
                offset += length;
            }
        } catch (Exception ex) {
            ResourceLoader.logError(ex);
        }
    }

    protected static final String bytesToString(final byte[] buffer, final int offset, final int length) {
        // Decodes with the platform default character encoding.
        return new String(buffer, offset, length);
    }

    // little-endian 16-bit value
    private static short readShort(final byte[] buffer, final int offset) {
        // Bytes 0x10, 0x02 give 0x10 + 2 * 256 = 528. Totals of 32768 or more wrap to negative
        // once cast to short.
        return (short) ((0xFF & buffer[offset]) + (0xFF & buffer[offset + 1]) * 256);
    }

    /**
     * Returns 0 after reading, -1 when the resource is absent, -3 when a read fails, and -4 for
     * other exceptions.
     */
    private static int readResource(final byte[] buffer, final String name) {
        try {
            final InputStream stream = GameScreen.class.getResourceAsStream("/res/" + name);
            if (null == stream) {
                return -1;
            }
            final DataInputStream dataInputStream = new DataInputStream(stream);
            if (null == dataInputStream) {
                return -2;
            }
            try {
                int count = 0, read;
                // Keeps reading until the buffer is full or read returns zero or less (-1 at end
                // of stream), because a single read may return fewer bytes than requested.
                while (count < buffer.length && (read = dataInputStream.read(buffer, count, buffer.length - count)) > 0) {
                    count += read;
                }
                dataInputStream.close();
                return 0;
            } catch (Exception ex) {
                ResourceLoader.logError(ex);
                return -3;
            }
        } catch (Exception ex2) {
            ResourceLoader.logError(ex2);
            return -4;
        }
    }

    protected final void drawFooter(final Graphics graphics, final String text, final int y) {
        // Draws the fixed label in black at x 2, one pixel above y.
        drawText(graphics, "v0.3.7", 2, y - 1, 0);
        drawText(graphics, "", text, 0);
    }
}
