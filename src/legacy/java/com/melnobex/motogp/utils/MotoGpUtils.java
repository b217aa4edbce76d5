/*
 * Declares no members of its own and only inherits what ResourceStrings declares.
 */
package com.melnobex.motogp.utils;

import com.sd.utils.ResourceStrings;

public interface MotoGpUtils extends ResourceStrings {
	
}
