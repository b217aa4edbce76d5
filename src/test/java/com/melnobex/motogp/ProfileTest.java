/*
 * Works the new-profile screen of a championship, screen 41. The name is typed on the keyboard
 * screen 42, and the bike and nationality are picked from lists; every result is read back from
 * RaceCanvas statics.
 */
package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class ProfileTest extends OnThePhone {

	@Before
	public void toANewProfile() throws Exception {
		phone.toMainMenu(0);
		phone.keys("f" + "df"); // MotoGP, Championship
		assertEquals(41, phone.screenId()); // new profile
	}

	/**
	 * trim drops the characters at or below the space at both ends, so a name cleared to blanks
	 * reads as "".
	 */
	private String name() throws Exception {
		return new String((char[]) phone.get("RaceCanvas", "playerName")).trim();
	}

	@Test
	public void theNameIsTypedOnTheKeyboardAndCannotBeLeftEmpty() throws Exception {
		phone.keys("df"); // Name
		assertEquals(42, phone.screenId());
		phone.keys("ffffff"); // DEL six times
		assertEquals("", name());
		phone.keys("R"); // OK is refused while the name is empty
		assertEquals(42, phone.screenId());
		// Up then fire, and right then fire, move the keyboard's cursor and type a letter each.
		phone.keys("uf" + "rf"); // V, W
		phone.keys("R");
		assertEquals(41, phone.screenId());
		assertEquals("VW", name());
	}

	@Test
	public void theBikeAndTheNationalityAreChosenFromTheirLists() throws Exception {
		phone.keys("dddf" + "ddf"); // Bike: the third
		// The third bike is stored as 5, not as its place in the list, while the fourth
		// nationality below is stored as 3.
		assertEquals(5, ((Integer) phone.get("RaceCanvas", "bikeChoice")).intValue());
		phone.keys("ddddf" + "dddf"); // Nationality: the fourth
		assertEquals(3, ((Integer) phone.get("RaceCanvas", "nationalityChoice")).intValue());
		assertEquals(41, phone.screenId());
	}
}
