/*
 * Draws the two soft-key labels in the given colour, the first left-aligned at x 2 and the second
 * right-aligned at x 126, both bottom-aligned at y 159.
 */
package com.melnobex.motogp.utils.canvas;

import javax.microedition.lcdui.Graphics;

public final class SoftKeyPainter {

	final static void drawSoftKeys(Graphics g, String sk1, String sk2, int colour) {
		// paint SOFT KEYS
		if (sk1 != "RETAIN") {
			g.setColor(colour);
			g.drawString(sk1, 2, 159, Graphics.LEFT + Graphics.BOTTOM);
		}
		
		if (sk2 != "RETAIN") {
			g.setColor(colour);
			g.drawString(sk2, 126, 159, Graphics.RIGHT + Graphics.BOTTOM);
		}
	}

}
