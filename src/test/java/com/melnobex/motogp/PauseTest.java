/*
 * Takes races into the pause menu, screen 53, both with the right soft key and through the host's
 * pauseApp. It then checks that paused time is left out of the lap, that quitting needs a
 * confirmation and that a championship race restarts from the lights.
 */
package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PauseTest extends OnThePhone {

	@Before
	public void toTheMainMenu() throws Exception {
		phone.toMainMenu(0);
	}

	/**
	 * The game's own clock, a static long of RaceCanvas, compared with its lap start below.
	 */
	private long now() throws Exception {
		return ((Long) phone.get("RaceCanvas", "now")).longValue();
	}

	@Test
	public void aRaceIsPausedResumedAndQuitAfterTheConfirmation() throws Exception {
		phone.keys("fff"); // MotoGP, Quick Race, Start Race
		phone.awaitScreen(3);
		phone.frames(50);
		phone.keys("R");
		assertEquals(53, phone.screenId());
		// The game stays paused for 300 ms of real time, so a lap under 300 ms after Resume shows
		// the pause was not counted.
		Thread.sleep(300);
		phone.keys("f"); // Resume
		assertEquals(3, phone.screenId());
		long lap = now() - ((Long) phone.get("RaceCanvas", "lapStartTime")).longValue();
		assertTrue("the paused time is not race time: " + lap, lap < 300);

		phone.interrupt(); // a call comes in
		for (long end = System.currentTimeMillis() + 2000; phone.screenId() == 3 && System.currentTimeMillis() < end;) {
			Thread.sleep(20); // the game thread opens the pause menu
		}
		assertEquals(53, phone.screenId());
		phone.resume();
		phone.keys("d" + "f"); // Quit
		// Quit first asks on screen 62; No goes back to the pause menu rather than to the race.
		assertEquals(62, phone.screenId());
		phone.keys("f"); // No
		assertEquals(53, phone.screenId());
		phone.keys("d" + "f" + "d" + "f"); // Quit, Yes
		assertEquals(25, phone.screenId());
	}

	@Test
	public void aChampionshipRaceCanBeRestarted() throws Exception {
		phone.newChampionship();
		phone.keys("f" + "ddf"); // round 1, Race
		phone.awaitScreen(3);
		phone.frames(400);
		phone.keys("R" + "df" + "df"); // pause, Restart, Yes
		phone.awaitScreen(3);
		// The player's lap count is back to 0, as at a fresh start.
		assertEquals(0, ((int[]) phone.get("RaceCanvas", "racerLaps"))[0]);
		assertTrue(((Byte) phone.get("RaceCanvas", "countdown")).byteValue() > 0); // the start lights again
	}
}
