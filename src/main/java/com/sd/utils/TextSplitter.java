package com.sd.utils;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextSplitter {

	/**
	 * Splits the text into lines at each '|' (empty lines kept) and wraps
	 * every line at the spaces so that it fits the width in pixels.
	 */
	public static String[] wrapText(String text, int width, Font font) {
		Vector lines = new Vector();
		int start = 0;
		// Using <= means a trailing '|' still yields a final empty line: "a|" gives "a" and "".
		while (start <= text.length()) {
			int end = text.indexOf('|', start);
			if (end < 0)
				end = text.length();
			String line = text.substring(start, end);
			while (font.stringWidth(line) > width) {
				int cut = line.lastIndexOf(' ');
				// Steps back to earlier spaces until the head fits. A space at index 0 is never
				// used as a break.
				while (cut > 0 && font.stringWidth(line.substring(0, cut)) > width)
					cut = line.lastIndexOf(' ', cut - 1);
				if (cut > 0) {
					lines.addElement(line.substring(0, cut));
					line = line.substring(cut + 1);
				} else {
					// a single word wider than the line is cut where it has to be
					cut = Math.max(line.length() - 1, 1);
					while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width)
						cut--;
					lines.addElement(line.substring(0, cut));
					line = line.substring(cut);
				}
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
