/*
 * Provides the shared base for game screens: a frame loop, key-to-bitmask translation, text
 * drawing, and loading the interface strings. run() loops until stopped is set, ticking FrameTimer
 * each pass and either updating sound and repainting or, while paused, calling pauseTick, which is
 * where this class invokes the subclass's onUpdate. keyPressed and keyReleased keep keyState as a
 * bitmask that subclasses poll each frame. init must be called before anything touches the fonts
 * or the image arrays. Most fields are static, so every screen instance shares the same key state,
 * fonts, images and string table.
 */
package com.melnobex.motogp.coral;

import com.sd.utils.ErrorLog;
import com.sd.utils.FrameTimer;
import com.sd.utils.ResourceStrings;
import com.sd.utils.TextWrapper;
import com.sd.utils.sounds.SoundPlayer;
import com.melnobex.motogp.MotoGP3MIDlet;
import com.melnobex.motogp.utils.TextData;
import com.melnobex.motogp.utils.canvas.BaseCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Base class for the screens: key state tracking, text drawing,
// string loading and the frame loop in run().


public abstract class CoralScreen extends BaseCanvas implements Runnable {
    /**
     * Digit, star and hash keys report their character codes, so index 4 ('5') is fire and 1, 3,
     * 5, 7 ('2', '4', '6', '8') are the arrows.
     */
    public int[] keyCodes =
            {'1','2','3','4','5','6','7','8','9','*','0','#' };
    protected static final String[] menuTexts = TextData.menuTexts;
    public static final String[] buttonLabels = ResourceStrings.buttonLabels;
    public static final String[] optionLabels = ResourceStrings.optionLabels;
    public static final String[] messageLabels = ResourceStrings.messageLabels;
    public static final String[] hintLabels = ResourceStrings.hintLabels;
    protected abstract void onUpdate();
    protected static int textAnchorX = 0;
    protected static int rowOffset = 0;
    public int phase = 0;
    protected int imageCount = 0;
    private boolean paused = false;
    protected static Font largeFont;
    protected static int largeFontHeight;
    protected static Font smallFont;
    protected static int smallFontHeight;
    protected static Font menuFont;
    protected static int menuFontHeight;
    private static Font savedFont;
    private static MotoGP3MIDlet midlet;  
    protected static SoundPlayer soundPlayer;
    protected static boolean soundEnabled = false;
    public static boolean updating  = false;
    public static byte soundMode;
    public static boolean repaintPending = false;
    public static int frameCount;
    public static int keyPressCount = 0;
    public static int keyActive = 0;
    public static String[] stringTable;
    public static Image[] images;
    protected static int[] imageFlags;
    public static boolean exitRequested = false;
    public static final int KEY_FIRE = 0x0010;
    public static final int KEY_LFT = 0x0004;
    public static final int KEY_RHT = 0x0008;
    public static final int KEY_UP = 0x0001;
    public static final int KEY_DWN = 0x0002;
    public static final int KEY_NUM_0   = 0x0040;
    public static final int KEY_NUM_STAR = 0x0020;
    public static final int KEY_NUM_HASH   = 0x0080;
    public static int keyState = 0;
    public static int lastKey = 0;
    protected static boolean stopped  = false;
    
    public CoralScreen(MotoGP3MIDlet midlet1) {
        midlet = midlet1;
    }

    protected final void showNotify() {
        paused = false;
        repaintPending = true;
    }
    
    protected final void hideNotify() {
        paused = true;
        repaintPending = true;
    }

    /**
     * Fills a four-point shape as two triangles, (0,1,3) and (1,2,3), split along the 1–3
     * diagonal, so ax and nx need at least four entries.
     */
    protected final void drawSegments(Graphics g, int ax[], int ay, int nx[], int ny, int selX, int color) {
        g.setColor(color);
        fillTriangle(g, ax[0], nx[0], ax[1], nx[1], ax[3], nx[3]);
        fillTriangle(g, ax[1], nx[1], ax[2], nx[2], ax[3], nx[3]);
    }
    
    public final void keyPressed(int keyCode) {
        lastKey = keyCode;

        // Arrow presses first clear the opposite direction so that up and down, or left and right,
        // are never both set. For example, pressing '1' with Down|Right held (0x000A) applies mask
        // 0xfff5, which gives 0, then sets Up|Left, which gives 0x0005.
        if (lastKey == keyCodes[4] || lastKey == -5) {        // 5 = Fire
            keyState |= KEY_FIRE;
        } else if (lastKey == keyCodes[9]) {     // * 
            keyState |= KEY_NUM_STAR;
        } else if (lastKey == keyCodes[10]) {    // 0
            keyState |= KEY_NUM_0;
        } else if (lastKey == keyCodes[11]) {    // #
            keyState |= KEY_NUM_HASH;

        } else {
            if (lastKey == keyCodes[1] || lastKey == -1) {     // Up
                keyState &= 0xfffd;
                keyState |= KEY_UP;
            } else if (lastKey == keyCodes[7] || lastKey == -2) {  // Down
                keyState &= 0xfffe;
                keyState |= KEY_DWN;
            } else if (lastKey == keyCodes[3] || lastKey == -3) {  // Left
                keyState &= 0xfff7;              // Cancel Right
                keyState |= KEY_LFT;
            } else if (lastKey == keyCodes[5] || lastKey == -4) {  // Right
                keyState &= 0xfffb;
                keyState |= KEY_RHT;
            } else if (lastKey == keyCodes[0]) {   // 1
                keyState &= 0xfff5;
                keyState |= KEY_UP | KEY_LFT;            // Diagonal
            } else if (lastKey == keyCodes[2]) {   // 3
                keyState &= 0xfff9;
                keyState |= KEY_UP | KEY_RHT;            // Diagonal
            } else if (lastKey == keyCodes[6]) {   // 7
                keyState &= 0xfff6;
                keyState |= KEY_DWN | KEY_LFT;            // Diagonal
            } else if (lastKey == keyCodes[8]) {   // 9
                keyState &= 0xfffa;
                keyState |= KEY_DWN | KEY_RHT;            // Diagonal
            } else if (lastKey == -6) {           // Left Soft
                keyState = 0x0000100;
            } else if (lastKey == -7) {           // Right Soft
                keyState = 0x0000200;
            }
        }
        keyPressCount++;
        if (keyPressCount > Integer.MAX_VALUE) {
            keyPressCount = Integer.MAX_VALUE;
        }
        // The press counter and keyActive are reset only in keyReleased, and only once every bit
        // in keyState is clear.
        keyActive = 1;
    }
    
    public final void keyReleased(int keyCode) {
        // Each release clears only the bits its matching press set. A diagonal key clears both of
        // its directions, even if one was also held through its own arrow key.
        if (keyCode == keyCodes[4] || keyCode == -5) {  // 5
            keyState &= 0xffef;
        } else if (keyCode == keyCodes[9]) {   // *
            keyState &= 0xffdf;
        } else if (keyCode == keyCodes[10]) {  // 0
            keyState &= 0xffbf;
        } else if (keyCode == keyCodes[11]) {  // #
            keyState &= 0xff7f;
        } else {
            if (keyCode == keyCodes[1] || keyCode == -1) {   // 2 ( Up )
                keyState &= 0xfffe;
            } else if (keyCode == keyCodes[7] || keyCode == -2) {    // 8 (Down) 
                keyState &= 0xfffd;
            } else if (keyCode == keyCodes[3] || keyCode == -3) {  // 4 (Left)
                keyState &= 0xfffb;
            } else if (keyCode == keyCodes[5] || keyCode == -4) {  // 6 (Right)
                keyState &= 0xfff7;
            } else if (keyCode == keyCodes[0]) {   // 1
                keyState &= 0xfffa;                // Diagonal Off
            } else if (keyCode == keyCodes[2]) {   // 3
                keyState &= 0xfff6;                // Diagonal Off
            } else if (keyCode == keyCodes[6]) {   // 7
                keyState &= 0xfff9;                // Diagonal Off
            } else if (keyCode == keyCodes[8]) {   // 9
                keyState &= 0xfff5;                // Diagonal Off
            } else if (keyCode == -6) {           // Left Soft
                keyState = keyState & 0x0000FEFF;
            } else if (keyCode == -7) {           // Right Soft
                keyState = keyState & 0x0000FDFF;
            }
        }
        // With several keys held, releasing any one of them still clears lastKey.
        lastKey = '\0';
        if (keyState == 0) {     
            keyPressCount = 0;
            keyActive = 0;
        }
    }

    private String lastText = "";
    private String []wrappedLines;
    /**
     * Must run before any drawing or getImageFlag call, because it creates the image arrays sized
     * to imageCount1 and fetches all three fonts.
     */
    public final void init(int imageCount1) {
        textAnchorX = 64;
        rowOffset = 80;
        imageCount = imageCount1;
        images = new Image[imageCount];
        imageFlags = new int[imageCount];
        
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        largeFontHeight = largeFont.getHeight();
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFontHeight = smallFont.getHeight();
        
        menuFont = ResourceStrings.menuFont;
        menuFontHeight = menuFont.getHeight();
     }

    /**
     * After this call, getImageFlag throws NullPointerException until init runs again, because
     * imageFlags is set to null rather than cleared.
     */
    public final void releaseImages() {
        for(int i=0 ; i<imageCount ; i++) {
            images[i] = null;
        }   
        imageFlags = null;
    }
   
    /**
     * Despite the name, the text is horizontally centred on textAnchorX, which init sets to 64.
     */
    public static final void drawTextLeft(Graphics g, String text, int baseY, int col) {
        setColorIfChanged(g, col);
        g.drawString(text, textAnchorX, baseY, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void drawTextAt(Graphics g, String text, int baseX, int baseY, int col) {
        setColorIfChanged(g, col);
        // In MIDP an anchor of 0 is treated as TOP|LEFT, so baseX and baseY are the text's
        // top-left corner.
        g.drawString(text, baseX, baseY + 0, 0);
    }

    /**
     * Skips setColor when the current colour already matches, which avoids redundant state changes
     * when drawing many lines.
     */
    protected static final void setColorIfChanged(Graphics g, int col) {
        int currentColor = g.getColor();
        if (currentColor != col) {
            g.setColor(col);
        }
    }

    public static final void drawTextCenter(Graphics g, String text, int baseY, int col) {
        setColorIfChanged(g, col);
        // Right-aligns the text against x = 127, so the string ends at that column.
        g.drawString(text, 127, baseY, Graphics.RIGHT | Graphics.TOP);
    }  
    
    /**
     * The black copy is drawn one pixel left and one pixel down, then the coloured text goes on
     * top of it.
     */
    public static final void drawTextShadow(Graphics g, String textStr, int baseX, int baseY, int col) {
        g.setColor(0);                                                     // Black
        g.drawString(textStr, baseX - 1, baseY + 1, 0);  // Shadow
        g.setColor(col);
        g.drawString(textStr, baseX, baseY, 0);          // Draw
    }

    public final int getImageFlag(int id) {
        return imageFlags[id];
    }    

    public static final void setMenuFont(Graphics g) {
        g.setFont(menuFont);
    }

    public static final int getMenuFontHeight() {
        return menuFontHeight;
    }
         
    public final void saveFont(Graphics g) {
        savedFont = g.getFont();
    }

    public final void restoreFont(Graphics g) {
        g.setFont(savedFont);
    }

    /**
     * Synchronized on the same lock as pauseTick, so a pause change never lands while a paused
     * tick is running.
     */
    public final synchronized void setPaused(boolean pausedState) {
        paused = pausedState;
    }

   /**
    * Unlike updateSound, this also drops the reference, so the next sound must be played through a
    * new player.
    */
   public final void stopSound() {
       if (soundPlayer != null) {
           soundPlayer.close();
       }
       soundPlayer = null;
    }

    /**
     * Runs every frame. Mode 0 or disabled sound closes the player but keeps the reference. Mode 1
     * with sound on pauses it. Any other mode leaves it alone.
     */
    public final void updateSound() {
        String mastTest = "";
        if ((mastTest.equals("A1000")) || (soundMode == 0) || (!soundEnabled)) {
            if (soundPlayer != null) {
                soundPlayer.close();
            }
        } else if (soundMode == 1 && soundEnabled) {
            try {
                if (soundPlayer != null) {
                    soundPlayer.pause(true);
                }
            } catch(Exception e) {
                ErrorLog.log(e);
            }
        } 
    }
    
    /**
     * Blocks the calling thread for about half a second after requesting collection twice. Any
     * exception is logged rather than thrown.
     */
    public final void collectGarbage() {
        try {
            System.gc();        
            System.gc();        
            Thread.sleep(500);   
        } catch (Exception e) {
            ErrorLog.log(e);
        } 
    }

    public final void run() {        
               
        while (!stopped) {
            FrameTimer.tick();
                
            // While paused, the loop skips repaintScreen and frameCount, and calls pauseTick
            // instead.
            if (!paused) {
                updating = true;
                updateSound();
                repaintScreen();
                frameCount++;
            } else {
                pauseTick();
            }
            FrameTimer.sleep(40);
            }     
        // Reached only after stopped becomes true, so setting that flag ends the loop and then
        // quits the MIDlet.
        midlet.quit();
    }

    /**
     * Within this class, this is the only caller of onUpdate, so subclasses get onUpdate calls
     * only on paused iterations of run().
     */
    public final synchronized void pauseTick() {   
        repaintPending = true;
        onUpdate();
        updateSound();
    }

    // Wrap text with new lines into given width
    protected final boolean drawWrappedText(Graphics g, int startLine, int lft , int topY, int totalHeight, int rowHeight, String textString, int textColor, boolean centreText) {
        // The cache compares references, not contents, so an equal string held in a different
        // object is wrapped again.
        if( lastText != textString ) {
            wrappedLines = TextWrapper.wrap(textString, 113, g.getFont());
            lastText = textString;
        }

        // Reserves one row of the area. For example, totalHeight 100 and rowHeight 12 give 100/12
        // - 1 = 7 rows. A rowHeight of 0 throws ArithmeticException.
        int rowsDrawn = (totalHeight / rowHeight) - 1;
        int currentY = topY;
        int lastLine = startLine + rowsDrawn;
        
        // Stays true when all rows on the page were filled from wrappedLines. It turns false as
        // soon as the wrapped lines run out, including immediately when startLine is already past
        // the end.
        boolean onLastPage = true;
        
        for(int i = startLine; i < lastLine; i++) {
            if (i >= wrappedLines.length) {
                onLastPage = false;
                break;
            }
            // When centreText is true, lft is ignored and each line is centred on textAnchorX.
            if(centreText) {
                drawTextLeft(g, wrappedLines[i], currentY, textColor);
            } else {
                drawTextAt(g, wrappedLines[i], lft, currentY, textColor);
            }
            currentY += rowHeight;
        }
        return onLastPage;
    }
    
    /**
     * Reads the language file into header and then parses 216 entries, each a 2-byte little-endian
     * length followed by that many bytes of text. An intfLangIdx outside 0–6, or a buffer that is
     * too short, throws; the exception is logged and only the entries parsed so far remain filled.
     */
    public static final void loadStrings(byte[] header, String[] stringTable1, int intfLangIdx) {
        try {
            String[] langPrefix = { "en", "fr", "it", "de", "es", "nl", "pt"};
            
            int forcurrResourceLength = 0;
            int k = 0;
            int i_String_number = 216;
            // The status code is ignored, so if the resource is missing, parsing runs over
            // whatever bytes header already held.
            readResource(header, "cUItext_" + langPrefix[intfLangIdx] + ".bin");

           for(int i=0 ; i<i_String_number; i++) {
 
               forcurrResourceLength = readShort(header, k);
               k += 2;
 
               stringTable1[i] = decodeString(header, k, forcurrResourceLength);
               k += forcurrResourceLength;
            }
        } catch (Exception e) {
            ErrorLog.log(e);
        }
    }

    protected static final String decodeString(byte[] data, int offset, int len) {
        // Decodes using the platform default character encoding.
        return new String(data, offset, len);
    }

    /**
     * Reads the low byte first. For example, bytes 0x34, 0x12 give 0x1234 = 4660. Values above
     * 32767 come back negative after the cast to short.
     */
    private static short readShort(byte[] header, int offset) {
        int h, l;

        h = header[offset] & 0xff;
        l = (header[offset + 1] & 0xff) << 8;
        int res = h + l;
        return (short) res;
    }

    private static int readResource(byte[] buffer, String fileName1) {
        int status = 0;

        try {
            String prefix = "/res/";
            String fileStr = prefix + fileName1;

            // Looks the resource up through the String class; the leading "/" makes the path
            // absolute in the JAR rather than relative to a package.
            Class c = fileName1.getClass();
            InputStream is = c.getResourceAsStream(fileStr);
            if (null == is) {
                // resource not found
                status = -1;
            } else {
                DataInputStream dis = new DataInputStream(is);
                if (null == dis) {
                    // cant open input data stream
                    status = -2;
                } else {
                    try {
                        int count = 0, n;
                        // Keeps reading until the buffer is full or the stream ends, so any data
                        // beyond buffer.length is never read.
                        while (count < buffer.length && (n = dis.read(buffer, count, buffer.length - count)) > 0) {
                            count += n;
                        }
                        dis.close();
                    } catch (Exception e) {
                        ErrorLog.log(e);
                        status = -3;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLog.log(e);
            status = -4;
        }
        // Returns 0 on success, -1 when the resource is absent, and -3 or -4 when reading fails.
        return status;
    }

    protected final void drawVersion(Graphics g, String caption1, int index) {
        setColorIfChanged(g, 0x00000000);           
        // Drawn in black with its bottom-left corner at (2, 159). The soft-key row that follows
        // gets an empty first label and caption1.
        g.drawString("v0" + ".3.7", 2, 159, Graphics.LEFT | Graphics.BOTTOM);
        drawSoftKeys(g, "", caption1, 0);
    }  
}
