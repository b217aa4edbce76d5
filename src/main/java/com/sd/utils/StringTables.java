package com.sd.utils;

public interface StringTables {
	// in order of locales: en, fr, it, de, es
	String[] menuTexts = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
	String[] hintTexts = {"Select", "Choisir", "Scegli", "W\u00e4hlen", "Elegir"};
	String[] labelTexts = {"Exit", "Quitter", "Esci", "Beenden", "Salir"};
	String[] errorTexts = {"Pause", "Pause", "Pausa", "Pause", "Pausa"};
}
