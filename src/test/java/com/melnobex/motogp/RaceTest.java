package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RaceTest extends OnThePhone {

	@Test
	public void aQuickRaceRunsFromTheStartLightsToTheResults() throws Exception {
		// System.out is captured only while the menu loads. The finally block puts it back even if
		// loading throws, so later output is not swallowed.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			phone.toMainMenu(0);
		} finally {
			System.setOut(out);
		}
		// The captured log is the failure message, so any loader output shows up in the report.
		assertFalse(log.toString(), log.toString().contains("ResourceLoader"));

		phone.keys("fff"); // MotoGP, Quick Race, Start Race
		phone.awaitScreen(3);
		int rivalStart = ((int[]) phone.get("RaceCanvas", "racerPos"))[1];
		phone.ride(5000);
		// The rival at index 1 must have covered more than 300000 units since the start, so the
		// opponents really move.
		assertTrue(((int[]) phone.get("RaceCanvas", "racerPos"))[1] > rivalStart + 300000);
		assertEquals(2, ((int[]) phone.get("RaceCanvas", "racerLaps"))[0]); // the start, then one lap
		int position = ((Integer) phone.get("RaceCanvas", "racePosition")).intValue();
		assertTrue("position " + position, position >= 1 && position <= 8);
		phone.keys("R"); // results, then back to the MotoGP menu
		assertEquals(26, phone.screenId());
	}

	@Test
	public void theRaceGoesOnAfterTheLastEventOfTheTrack() throws Exception {
		phone.toMainMenu(0);
		phone.keys("fff"); // MotoGP, Quick Race, Start Race
		phone.awaitScreen(3);
		int[] events = (int[]) phone.canvasField("renderer.events");
		events[events.length - 2] = 250; // the last pair (the end of a curve) comes within the lap of 269 steps
		phone.ride(5000);
		assertEquals(2, ((int[]) phone.get("RaceCanvas", "racerLaps"))[0]);
	}

	@Test
	public void lightningFlashesInAStorm() throws Exception {
		phone.toMainMenu(0);
		phone.keys("ff" + "ddf" + "ddf" + "uuf"); // MotoGP, Quick Race, Weather: Storm, Start Race
		phone.awaitScreen(3);
		phone.frames(5);
		do { // a frame painted while the game thread left the frame counter at 10
			// The game thread can move the counter between this set and the paint, so the set is
			// repeated until a frame leaves it at 10.
			phone.set("coral.GameScreen", "frameCount", Integer.valueOf(10));
			phone.frame();
		} while (((Integer) phone.get("coral.GameScreen", "frameCount")).intValue() != 10);
		assertEquals(0xffffff, phone.pixel(66, 10));
	}

	@Test
	public void eachTrackHasItsOwnLength() throws Exception {
		phone.toMainMenu(0);
		phone.keys("ff" + "df" + "dddddddf" + "uf"); // MotoGP, Quick Race, Track: Brno, Start Race
		phone.awaitScreen(3);
		// trackChoice is a Byte, so the expected value is cast to byte for the Object comparison
		// to match.
		assertEquals((byte) 7, phone.get("RaceCanvas", "trackChoice"));
		assertEquals(343, ((Integer) phone.canvasField("renderer.levelLength")).intValue());
	}

	@Test
	public void ridingIntoTheBarriersThrowsTheRiderOffAndBackOnTheTrack() throws Exception {
		phone.toMainMenu(0);
		phone.keys("fff"); // MotoGP, Quick Race, Start Race
		phone.awaitScreen(3);
		phone.hold(Phone.UP);
		phone.frames(150);
		phone.hold(Phone.LEFT);
		int frames = 0;
		// The 500-frame bound fails the test instead of looping forever when no crash happens.
		while (((Integer) phone.get("RaceCanvas", "crashTimer")).intValue() == 0) {
			assertTrue("no crash", ++frames < 500);
			phone.frame();
		}
		phone.release(Phone.LEFT);
		phone.frames(29);
		assertEquals(0, ((Integer) phone.get("RaceCanvas", "crashTimer")).intValue());
		assertEquals(-200, ((int[]) phone.get("RaceCanvas", "racerX"))[0]); // put back beside the road
	}
}
