package com.melnobex.motogp.utils.canvas;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the left and right texts along the bottom of the screen.
 */
public final class CanvasText
{

	/**
	 * Uses reference comparison, so only the literal "RETAIN" skips a side; an equal string built
	 * at runtime is drawn.
	 */
	static final void drawOverlayText(Graphics g,
		String left, String right,
		int colour)
	{
		// draw left text (the "RETAIN" marker skips drawing)
		if (left != "RETAIN")
		{
			g.setColor(colour);
			g.drawString(left, 2, 175, Graphics.LEFT + Graphics.BOTTOM);
		}
		// draw right text
		if (right != "RETAIN")
		{
			// Colour is set again because the left branch may have been skipped.
			g.setColor(colour);
			g.drawString(right, 130, 175, Graphics.RIGHT + Graphics.BOTTOM);
		}
	}
}
