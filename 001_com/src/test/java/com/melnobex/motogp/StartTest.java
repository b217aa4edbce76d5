package com.melnobex.motogp;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StartTest {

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
	public void startsOnTheLanguageScreenAndDownMovesTheChoice() throws Exception {
		phone.frame();
		assertEquals(24, phone.screenId());
		assertEquals((byte) 0, phone.get("RaceCanvas", "languageIndex"));
		phone.press(Phone.DOWN);
		assertEquals((byte) 1, phone.get("RaceCanvas", "languageIndex"));
	}
}
