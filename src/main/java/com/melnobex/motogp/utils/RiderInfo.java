package com.melnobex.motogp.utils;

public interface RiderInfo {
    
    /**
     * "Alex" occurs twice, so a name does not identify one index.
     */
    String[] riderNames = {"Valentino", "Sete", "Alex", "Colin", "Makoto", "Troy", "Alex", "Neil", "Simon", "Sam", "Marc", "Graeme", "Frank", "Lee", "Kelvin", "Darren"};
    /**
     * Entries are indexed by locale order; a new locale needs its entry in place.
     */
    String[] platformNotes = {
        // in order of locales: en, fr,   it,   de,   es
        "Also on PC and Xbox", "Egale. sur PC et Xbox", "Anche su PC e Xbox", "Fern. bei PC und Xbox", "Tam.\u00e9n en PC y Xbox"
    };
}
