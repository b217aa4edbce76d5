/*
 * Checks the first screens and the ways out of the game. The language screen, 24, leads through
 * the loading bar, 0, and the splash, 1, to the main menu, 25. The game thread ends at once from
 * the language screen, but from the main menu only after Yes.
 */
package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends OnThePhone {

	@Test
	public void startsOnTheLanguageScreenAndDownMovesTheChoice() throws Exception {
		// One painted frame is enough to show the language screen, before any key is pressed.
		phone.frame();
		assertEquals(24, phone.screenId());
		assertEquals((byte) 0, phone.get("RaceCanvas", "languageIndex"));
		phone.press(Phone.DOWN);
		assertEquals((byte) 1, phone.get("RaceCanvas", "languageIndex"));
	}

	@Test
	public void theLoadingBarLeadsToTheSplashAndTheMainMenu() throws Exception {
		phone.frame();
		phone.press(Phone.FIRE);
		assertEquals(0, phone.screenId()); // the loading bar
		phone.awaitScreen(1); // the splash
		phone.awaitScreen(25);
		assertEquals("Main Menu", phone.title());
	}

	/**
	 * The thread is read before the keys, since the field may no longer hold it once the game has
	 * ended. The join waits up to 2 s and returns true only if the thread has finished.
	 */
	private boolean ends(String keys) throws Exception {
		Thread thread = (Thread) phone.get("MotoGP3MIDlet", "gameThread");
		phone.keys(keys);
		thread.join(2000);
		return !thread.isAlive();
	}

	@Test
	public void theGameEndsFromTheLanguageScreen() throws Exception {
		phone.frame();
		assertTrue(ends("R"));
	}

	@Test
	public void theGameEndsFromTheMainMenuAfterTheConfirmation() throws Exception {
		phone.toMainMenu(0);
		phone.keys("R");
		assertEquals("Are you sure?", phone.title());
		phone.keys("f"); // No
		assertEquals(25, phone.screenId());
		// Down then fire picks Yes on the confirmation.
		assertTrue(ends("R" + "df")); // Yes
	}
}
