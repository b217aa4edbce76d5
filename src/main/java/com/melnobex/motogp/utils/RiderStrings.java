package com.melnobex.motogp.utils;

/**
 * Exposes the rider strings of RiderInfo together with the common constants.
 */
public interface RiderStrings extends CommonBase {
    
    /**
     * This is the same array object, so element changes show through both interfaces.
     */
    String[] riderNames = RiderInfo.riderNames;
    String[] platformNotes = RiderInfo.platformNotes;
}
