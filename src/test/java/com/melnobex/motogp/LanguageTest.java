/*
 * Checks that German, picked as the fourth language, titles the menus and is still chosen after a
 * restart picks index 0.
 */
package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends OnThePhone {

	@Test
	public void theMenusShowTheChosenLanguageAlsoAfterARestart() throws Exception {
		phone.toMainMenu(3);
		assertEquals("Hauptmenue", phone.title());
		phone.keys("dddf");
		assertEquals("Hilfe", phone.title());

		phone.restart();
		phone.toMainMenu(0); // the first screen starts on the language chosen before
		assertEquals("Hauptmenue", phone.title());
	}
}
