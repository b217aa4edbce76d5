package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RaceTest {

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void exit() throws Exception {
		phone.exit();
	}

	@Test
	public void aQuickRaceRunsFromTheStartLightsToTheResults() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true));
		try {
			phone.toMainMenu(0);
		} finally {
			System.setOut(out);
		}
		assertFalse(log.toString(), log.toString().contains("ResourceLoader"));

		phone.keys("fff"); // MotoGP, Quick Race, Start Race
		phone.awaitScreen(3);
		int rivalStart = ((int[]) phone.get("RaceCanvas", "racerPos"))[1];
		phone.ride(5000);
		assertTrue(((int[]) phone.get("RaceCanvas", "racerPos"))[1] > rivalStart + 300000);
		assertEquals(2, ((int[]) phone.get("RaceCanvas", "racerLaps"))[0]); // the start, then one lap
		int position = ((Integer) phone.get("RaceCanvas", "racePosition")).intValue();
		assertTrue("position " + position, position >= 1 && position <= 8);
		phone.keys("R"); // results, then back to the MotoGP menu
		assertEquals(26, phone.screenId());
	}
}
