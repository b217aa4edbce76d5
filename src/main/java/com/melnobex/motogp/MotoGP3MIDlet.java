/*
 * Runs the game as a MIDlet: the constructor builds the RaceCanvas and starts a new game, the
 * first startApp shows the canvas and runs it on a new thread, and later startApp calls only
 * unpause it. pauseApp pauses and flags a repaint, and exitGame releases resources before
 * notifying the platform.
 */
package com.melnobex.motogp;

import com.melnobex.motogp.coral.GameScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MotoGP3MIDlet extends MIDlet {

    private static RaceCanvas game;
    public static Thread gameThread;

    public MotoGP3MIDlet() {
        game = new RaceCanvas(this);
        game.startNewGame();
    }

    protected final void startApp() {
        if (gameThread == null) {
            Display.getDisplay(this).setCurrent(game);
            gameThread = new Thread(game);
            gameThread.start();

        } else {
            game.setPaused(false);
        }
    }

    public final void destroyApp(boolean unconditional) {
        game.releaseResources();
        game = null;
        gameThread = null;
    }

    public final void pauseApp() {
        game.setPaused(true);
        GameScreen.needsRepaint = true;
    }

    public final void exitGame() {
        destroyApp(false);
        notifyDestroyed();
    }
}
