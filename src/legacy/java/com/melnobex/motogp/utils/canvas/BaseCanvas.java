/*
 * Full-screen base canvas for a 128x160 screen that hands painting to the subclass's drawScene and
 * turns touches into soft-key input. Touches in the bottom strip (y 149 to 159) at the left or
 * right corner set bit 256 or 512 in CoralScreen's shared static keyState, raise keyPressCount and
 * mark keyActive. Releases clear the matching bit and reset the count and flag once no bits
 * remain.
 */
package com.melnobex.motogp.utils.canvas;

import com.melnobex.motogp.coral.CoralScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class BaseCanvas extends GameCanvas {

	protected BaseCanvas() {
		// Passing false keeps key events delivered to the key callbacks instead of suppressing
		// them.
		super(false);
		setFullScreenMode(true);
	}
	
	protected final void drawSoftKeys(Graphics g, String sk1, String sk2, int colour) {
		SoftKeyPainter.drawSoftKeys(g, sk1, sk2, colour);
	}
	
	abstract public void drawScene(Graphics g);
	
	public final void repaintScreen() {
		// Only the fixed 128x160 area that the touch zones and soft-key positions assume is
		// repainted.
		repaint(0, 0, 128, 160);
	}
	
	public final void paint(Graphics g) {
		drawScene(g);
	}
	
	public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}
	
	public final void pointerPressed(int x, int y) {
		// touch zones at the bottom corners act as the left and right soft keys
		if (x > 0 && x < 40 && y < 160 && y > 148)
			CoralScreen.keyState = 256;
		
		// The right zone covers x 89 to 127; the assignment replaces any bits already held.
		if (x > 88 && x < 128 && y < 160 && y > 148)
			CoralScreen.keyState = 512;
		
		CoralScreen.keyPressCount++;
		if (CoralScreen.keyPressCount > Integer.MAX_VALUE)
			CoralScreen.keyPressCount = Integer.MAX_VALUE;
		CoralScreen.keyActive = 1;
	}
	
	public final void pointerReleased(int x, int y) {
		if (x > 0 && x < 40 && y < 160 && y > 148)
			CoralScreen.keyState &= 0xfeff;
		
		if (x > 88 && x < 128 && y < 160 && y > 148)
			CoralScreen.keyState &= 0xfdff;
		
		CoralScreen.lastKey = 0;
		// Releasing one corner while the other is still held keeps the count and the active flag.
		if (CoralScreen.keyState == 0) {
			CoralScreen.keyPressCount = 0;
			CoralScreen.keyActive = 0;
		}
	}
	
	public final void keyRepeated(int i) {
		// Repeat events raise the same count that pointerPressed starts.
		CoralScreen.keyPressCount++;
		if (CoralScreen.keyPressCount > Integer.MAX_VALUE)
			CoralScreen.keyPressCount = Integer.MAX_VALUE;
	}
	
}
