package com.sd.utils;

/**
 * Each array holds one entry per locale, in the same order as languageNames.
 */
public interface StringTables {
	// in order of locales: en, fr, it, de, es
	String[] languageNames = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
	String[] selectTexts = {"Select", "Choisir", "Scegli", "W\u00e4hlen", "Elegir"};
	String[] exitTexts = {"Exit", "Quitter", "Esci", "Beenden", "Salir"};
	String[] pauseTexts = {"Pause", "Pause", "Pausa", "Pause", "Pausa"};
}
