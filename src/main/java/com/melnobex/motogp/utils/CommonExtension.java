/*
 * Empty interface whose only role is to inherit the Fonts members.
 */
package com.melnobex.motogp.utils;

import com.sd.utils.Fonts;

public interface CommonExtension extends Fonts {

}
