package com.melnobex.motogp;

import org.junit.After;
import org.junit.Before;

/** Each test starts the game on a new phone and ends it afterwards. */
public abstract class OnThePhone {

	protected Phone phone;

	@Before
	public void startThePhone() throws Exception {
		phone = new Phone();
	}

	/**
	 * Joining the game thread keeps it from running on into the next test.
	 */
	@After
	public void endTheGame() throws Exception {
		phone.exit();
	}
}
