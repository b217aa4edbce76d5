package com.sd.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceLoader {

	/**
	 * Reads a whole resource of the MIDlet jar.
	 * @throws IOException when there is no such resource
	 */
	public static byte[] loadResource(String name) throws IOException {
		InputStream stream = ResourceLoader.class.getResourceAsStream(name);
		if (stream == null)
			throw new IOException("no resource " + name);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count;
		// A read can return fewer bytes than asked for, and the test phone hands out at most 512
		// at a time. The loop therefore runs until read returns 0 or -1.
		while ((count = stream.read(buffer)) > 0)
			bytes.write(buffer, 0, count);
		stream.close();
		return bytes.toByteArray();
	}

	public static void logError(Exception e) {
		System.out.println("ResourceLoader: " + e);
		e.printStackTrace();
	}
}
