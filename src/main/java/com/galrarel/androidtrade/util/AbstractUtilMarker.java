/*
 * Another empty abstract class with no members, usable only as a supertype.
 */
package com.galrarel.androidtrade.util;

public abstract class AbstractUtilMarker {

}
