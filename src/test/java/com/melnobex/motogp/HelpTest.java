/*
 * Drives the help pages and the credits from the main menu, reading the canvas's scroll offsets
 * and screen ids by reflection to check paging, line scrolling and the credits' repeating roll.
 */
package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class HelpTest extends OnThePhone {

	@Before
	public void toTheMainMenu() throws Exception {
		phone.toMainMenu(0);
	}

	/**
	 * Reads a static int field of RaceCanvas through the Phone; the cast fails if the field holds
	 * another type.
	 */
	private int shown(String field) throws Exception {
		return ((Integer) phone.get("RaceCanvas", field)).intValue();
	}

	@Test
	public void helpHasThreePagesThatScroll() throws Exception {
		phone.keys("dddf"); // Help
		assertEquals(29, phone.screenId());
		phone.keys("d");
		assertEquals(1, shown("textScroll")); // the page scrolled one line
		// The left soft key turns to the next page, which starts again at scroll 0.
		phone.keys("L");
		assertEquals(30, phone.screenId());
		assertEquals(0, shown("textScroll"));
		phone.keys("L");
		assertEquals(70, phone.screenId());
		// Three right soft key presses step back through the pages to the main menu, screen 25.
		phone.keys("R" + "R" + "R");
		assertEquals(25, phone.screenId());
	}

	@Test
	public void theCreditsScrollUpAndStartAgain() throws Exception {
		phone.keys("ddf" + "dddf"); // Options, Credits
		assertEquals(56, phone.screenId());
		int top = shown("creditsScroll");
		// Ten frames painted by the test alone must move the credits up by 30, three per frame.
		phone.frames(10);
		assertEquals(top - 30, shown("creditsScroll"));
		phone.frames(1000);
		// At three per frame, 1000 frames would reach top minus 3000; being higher shows the roll
		// started again.
		assertTrue(shown("creditsScroll") > top - 3000);
	}
}
