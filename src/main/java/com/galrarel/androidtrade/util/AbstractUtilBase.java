/*
 * An empty abstract class: it declares no fields, methods or constructors.
 */
package com.galrarel.androidtrade.util;

public abstract class AbstractUtilBase {
	
}
