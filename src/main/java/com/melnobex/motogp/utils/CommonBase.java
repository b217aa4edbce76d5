/*
 * Declares nothing itself and only passes on CommonExtension's and Fonts' members.
 */
package com.melnobex.motogp.utils;

public interface CommonBase extends CommonExtension {

}
