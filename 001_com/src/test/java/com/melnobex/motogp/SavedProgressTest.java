package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SavedProgressTest {

	private Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
		phone.toMainMenu(0);
	}

	@After
	public void exit() throws Exception {
		phone.exit();
	}

	@Test
	public void aTimeTrialLapIsKeptInTheBestTimesAfterARestart() throws Exception {
		phone.keys("f" + "ddf" + "f"); // MotoGP, Time Trial, Start Race
		phone.awaitScreen(3);
		phone.ride(5000);
		assertEquals(50, phone.screenId()); // the best times
		int lap = ((int[]) phone.get("GameData", "scrambleKeys"))[0];

		phone.restart();
		phone.toMainMenu(0);
		assertEquals(lap, ((int[]) phone.get("GameData", "scrambleKeys"))[0]);
		assertEquals("PLAYER      ", ((String[]) phone.get("GameData", "hiScoreNamesA"))[0]);
	}

	@Test
	public void aSavedExtremeCareerCanBeContinuedAfterARestart() throws Exception {
		phone.keys("df" + "L" + "df"); // Extreme, its introduction, Career
		assertEquals(38, phone.screenId()); // new profile
		phone.keys("f" + "f"); // Start, Easy
		assertEquals(58, phone.screenId()); // the calendar
		phone.keys("R" + "f"); // Quit, save: Yes

		phone.restart();
		phone.toMainMenu(0);
		phone.keys("df" + "L" + "df");
		assertEquals(67, phone.screenId()); // continue the saved career?
		phone.keys("f");
		assertEquals(58, phone.screenId());
		assertEquals((byte) 9, phone.get("RaceCanvas", "engineChoice"));
	}

	@Test
	public void aSavedChampionshipContinuesAtItsNextRoundAfterARestart() throws Exception {
		phone.keys("f" + "df" + "f" + "f"); // MotoGP, Championship, Start, Easy
		phone.keys("rrrrr" + "d" + "rrrrr" + "d" + "rrrr" + "d" + "rrrr" + "L"); // spend the 18 points, Next
		assertEquals(48, phone.screenId()); // the calendar
		phone.keys("f" + "ddf"); // round 1, Race
		phone.awaitScreen(3);
		phone.ride(5000);
		phone.keys("R" + "R"); // results, standings
		if (phone.screenId() == 52) { // points for a podium: upgrade the bike
			phone.keys("rrr" + "L");
		}
		assertEquals(49, phone.screenId()); // the next round's weekend
		phone.keys("R" + "R" + "f"); // calendar, Quit, save: Yes

		phone.restart();
		phone.toMainMenu(0);
		phone.keys("f" + "df");
		assertEquals(61, phone.screenId()); // continue the saved championship?
		phone.keys("f");
		assertEquals(48, phone.screenId());
		assertEquals(2, ((Integer) phone.get("RaceCanvas", "seasonRound")).intValue());
		assertEquals((byte) 1, phone.get("RaceCanvas", "engineChoice")); // the second round's track
		assertEquals((byte) 0, phone.get("RaceCanvas", "trackIndex")); // not in an Extreme career
	}
}
