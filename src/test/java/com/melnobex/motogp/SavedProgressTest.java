package com.melnobex.motogp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class SavedProgressTest extends OnThePhone {

	@Before
	public void toTheMainMenu() throws Exception {
		phone.toMainMenu(0);
	}

	@Test
	public void timeTrialLapsAreKeptInTheBestTimesAfterARestart() throws Exception {
		phone.keys("f" + "ddf" + "f"); // MotoGP, Time Trial, Start Race
		phone.awaitScreen(3);
		phone.ride(5000);
		assertEquals(50, phone.screenId()); // the best times
		int lap = ((int[]) phone.get("GameData", "bestTimes"))[0];
		phone.keys("R" + "R" + "R"); // the main menu
		phone.keys("df" + "L" + "ddf" + "f"); // Extreme, its introduction, Time Trial, Start Race
		phone.awaitScreen(3);
		phone.ride(5000);
		assertEquals(50, phone.screenId());
		// The Extreme time trial's entry sits at 9 * 8 = 72 in the same table as the MotoGP entry
		// at 0.
		int extremeLap = ((int[]) phone.get("GameData", "bestTimes"))[9 * 8];

		phone.restart();
		phone.toMainMenu(0);
		assertEquals(lap, ((int[]) phone.get("GameData", "bestTimes"))[0]);
		assertEquals(extremeLap, ((int[]) phone.get("GameData", "bestTimes"))[9 * 8]);
		// Stored names are padded with spaces to 12 characters.
		assertEquals("PLAYER      ", ((String[]) phone.get("GameData", "hiScoreNamesA"))[9 * 8]);
	}

	private int funds() throws Exception {
		// Funds count in hundreds of dollars: 1 is $100 and 10 is $1000.
		return ((Byte) phone.get("RaceCanvas", "extremeFunds")).intValue();
	}

	@Test
	public void anExtremeCareerPaysPrizesAndFeesAndIsSavedBesideAChampionship() throws Exception {
		phone.keys("df" + "L" + "df"); // Extreme, its introduction, Career
		assertEquals(38, phone.screenId()); // new profile
		phone.keys("f" + "f"); // Start, Easy
		assertEquals(58, phone.screenId()); // the calendar
		assertEquals(1, funds()); // $100
		phone.keys("d" + "f"); // round 2 costs $1000: refused
		assertEquals(58, phone.screenId());
		phone.keys("u" + "f" + "ddf"); // round 1, Race
		phone.awaitScreen(3);
		phone.ride(5000);
		int position = ((Integer) phone.get("RaceCanvas", "racePosition")).intValue();
		// The prize is added in hundreds by finishing place. For example, third adds 7, giving 1 +
		// 7 = 8, which is $800.
		int funds = 1 + new int[] {10, 8, 7, 6, 5, 4, 3, 1}[position - 1];
		phone.keys("R"); // the prize is paid; the calendar, round 2 next
		assertEquals(58, phone.screenId());
		assertEquals(funds, funds());
		phone.keys("R" + "f"); // Quit, save: Yes
		phone.keys("R"); // the main menu
		phone.newChampionship();
		assertArrayEquals(new int[8], (int[]) phone.get("RaceCanvas", "points")); // none from the career's race

		// Restarting without saving drops this championship, so the next one starts fresh.
		phone.restart(); // that championship is not saved
		phone.toMainMenu(0);
		phone.newChampionship();
		phone.keys("R" + "f"); // Quit, save: Yes, beside the saved career

		phone.restart();
		phone.toMainMenu(0);
		phone.keys("df" + "L" + "df");
		assertEquals(67, phone.screenId()); // continue the saved career?
		phone.keys("f");
		assertEquals(58, phone.screenId());
		assertEquals((byte) 10, phone.get("RaceCanvas", "trackChoice")); // round 2's track
		assertEquals(funds, funds());
		// Round 2 is raced only when the $1000 fee, 10 units, can be paid; otherwise round 1 is
		// run again.
		int round = funds >= 10 ? 2 : 1; // round 2's fee is $1000
		// substring gives "d" for round 2 and an empty string for round 1, so the cursor moves
		// only when needed.
		phone.keys("d".substring(0, round - 1) + "f" + "ddf"); // Race: the fee is paid
		// The fee comes off before the race, and only for round 2.
		assertEquals(funds - (round - 1) * 10, funds());
		phone.awaitScreen(3);
		phone.ride(5000);
		phone.keys("R" + "R" + "f" + "R"); // the prize, Quit, save: Yes, the main menu

		phone.restart();
		phone.toMainMenu(0);
		phone.keys("f" + "df" + "f"); // continue the saved championship
		assertEquals(48, phone.screenId());
		assertArrayEquals(new int[8], (int[]) phone.get("RaceCanvas", "points")); // none from the career's races
	}

	@Test
	public void aChampionshipRunsQualifyingRacePointsAndIsContinuedAfterARestart() throws Exception {
		phone.newChampionship();
		assertEquals(48, phone.screenId()); // the calendar
		assertArrayEquals(new int[] {5, 5, 4, 4}, (int[]) phone.get("RaceCanvas", "bikeUpgrades")); // the upgraded bike
		phone.keys("df"); // round 2 is not open yet
		assertEquals(48, phone.screenId());

		phone.keys("uf" + "df"); // round 1, Qualifying
		phone.awaitScreen(3);
		phone.ride(2500, false); // two laps
		phone.keys("R" + "df" + "df"); // pause, Quit, Yes: the session ends
		phone.frames(2);
		assertEquals("Qualifying Results", ((String[]) phone.canvasField("strings"))[31]);
		phone.keys("R");
		assertEquals(49, phone.screenId());
		assertEquals(1, ((Integer) phone.get("RaceCanvas", "racePosition")).intValue()); // the test's laps are quick

		phone.keys("ddf"); // Race
		phone.awaitScreen(3);
		// 0x32 << 4 is 800, the pole start position.
		assertEquals(0x32 << 4, ((int[]) phone.get("RaceCanvas", "racerPos"))[0]); // on pole
		phone.ride(5000);
		int position = ((Integer) phone.get("RaceCanvas", "racePosition")).intValue();
		int[] points = (int[]) phone.get("RaceCanvas", "points");
		assertEquals(new int[] {25, 20, 16, 13, 11, 10, 9, 8}[position - 1], points[0]);
		phone.keys("R" + "R"); // results, standings
		if (phone.screenId() == 52) { // points for a podium: upgrade the bike
			// The number of right presses falls with the finish: three for first, one for third.
			phone.keys("rrr".substring(position - 1) + "L");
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
		// points was read before the restart, so this checks the saved value.
		assertEquals(points[0], ((int[]) phone.get("RaceCanvas", "points"))[0]);
		assertEquals((byte) 1, phone.get("RaceCanvas", "trackChoice")); // the second round's track
		assertEquals((byte) 0, phone.get("RaceCanvas", "extremeCareerInProgress")); // not in an Extreme career
	}
}
