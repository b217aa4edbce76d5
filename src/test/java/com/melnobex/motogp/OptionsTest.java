package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class OptionsTest extends OnThePhone {

	@Before
	public void toTheMainMenu() throws Exception {
		phone.toMainMenu(0);
	}

	private int musicState() throws Exception {
		phone.frames(3);
		// The game thread starts and stops the music, so the state is read only after it has had
		// time to act.
		Thread.sleep(300); // the game thread starts and stops the music
		// Follows the canvas's soundPlayer, then two fields named player, down to the MMAPI
		// Player.
		return ((Player) phone.canvasField("soundPlayer.player.player")).getState();
	}

	@Test
	public void theOptionsChangeTheGameAndAreKeptAfterARestart() throws Exception {
		assertEquals(Player.STARTED, musicState());
		phone.keys("ddf"); // Options
		phone.keys("f" + "ddf"); // Laps: 3
		phone.keys("df" + "f"); // Sound: Off
		// A stopped Player returns to PREFETCHED.
		assertEquals(Player.PREFETCHED, musicState());
		phone.keys("df" + "dd" + "f"); // Sound: On
		assertEquals(Player.STARTED, musicState());
		phone.keys("df" + "f"); // Sound: Off
		phone.keys("ddf" + "f"); // Acceleration: Manual

		phone.restart();
		phone.toMainMenu(0);
		// The options are stored as bytes. The expected values are cast to byte so that
		// assertEquals compares equal boxed types.
		assertEquals((byte) 3, phone.get("RaceCanvas", "lapChoice"));
		assertEquals((byte) 0, phone.get("coral.GameScreen", "soundMode"));
		assertEquals((byte) 0, phone.get("RaceCanvas", "autoAccel"));
		assertTrue(musicState() != Player.STARTED);
	}

	/** Starts a quick race, lets go of the throttle at speed and returns how the speed moves. */
	private int speedChangeWithoutTheKey() throws Exception {
		phone.keys("fff"); // MotoGP, Quick Race, Start Race
		phone.awaitScreen(3);
		phone.frames(40); // the start lights
		phone.hold(Phone.UP);
		phone.frames(5);
		phone.release(Phone.UP);
		int speed = phone.racerSpeed();
		phone.frames(10);
		// Positive while auto acceleration keeps the speed rising, negative once the bike coasts.
		return phone.racerSpeed() - speed;
	}

	@Test
	public void autoAccelerationKeepsTheBikeGoingWithoutTheKey() throws Exception {
		assertTrue(speedChangeWithoutTheKey() > 0);
		phone.keys("R" + "df" + "df"); // pause, Quit, Yes: the main menu
		phone.keys("ddf" + "ddf" + "f" + "R"); // Options, Acceleration: Manual, back
		assertTrue(speedChangeWithoutTheKey() < 0);
	}
}
