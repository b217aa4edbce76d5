/*
 * Exposes one shared font, a small plain proportional system font created once when the interface
 * is initialized.
 */
package com.sd.utils;

import javax.microedition.lcdui.Font;

public interface Fonts {
	public static final Font smallFont = createSmallFont();
	
	static Font createSmallFont() {
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	}

}
