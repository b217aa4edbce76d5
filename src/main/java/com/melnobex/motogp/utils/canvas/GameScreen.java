/*
 * Abstract full-screen GameCanvas base: paint hands each frame to the subclass's render, refresh
 * asks for a repaint of the fixed 132x176 area, and key repeats raise a counter held on the coral
 * GameScreen.
 */
package com.melnobex.motogp.utils.canvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public abstract class GameScreen
	extends GameCanvas
{

	protected GameScreen()
	{
		// Passing false keeps key events delivered to keyRepeated instead of suppressing them.
		super(false);
		// default full screen
		setFullScreenMode(true);
	}

	protected final void drawText(Graphics g, String left, String right, int colour)
	{
		CanvasText.drawOverlayText(g, left, right, colour);
	}

	public abstract void render(Graphics gl);

	public final void refresh()
	{
		// repaint the whole 132x176 screen
		repaint(0, 0, 132, 176);
	}

	public final void paint(Graphics g)
	{
		render(g);
	}

	public static final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public final void keyRepeated(int keyCode)
	{
		com.melnobex.motogp.coral.GameScreen.keyPressCount++;
		if (com.melnobex.motogp.coral.GameScreen.keyPressCount > Integer.MAX_VALUE)
		{
			com.melnobex.motogp.coral.GameScreen.keyPressCount = Integer.MAX_VALUE;
		}
	}

}
