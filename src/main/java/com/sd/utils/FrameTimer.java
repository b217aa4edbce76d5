package com.sd.utils;

public final class FrameTimer {

	private static long frameStart;

	/**
	 * frameStart is static, so only one frame can be timed at a time.
	 */
	public static void beginFrame() {
		frameStart = System.currentTimeMillis();
	}

	/**
	 * Sleeps for what is left of a frame of the given length in milliseconds.
	 */
	public static void endFrame(int ms) {
		// A 50 ms frame that took 30 ms sleeps the remaining 20 ms. A frame that overran still
		// sleeps 1 ms, so other threads get to run.
		long rest = frameStart + ms - System.currentTimeMillis();
		try {
			Thread.sleep(rest > 0 ? rest : 1);
		} catch (InterruptedException e) {
		}
	}
}
