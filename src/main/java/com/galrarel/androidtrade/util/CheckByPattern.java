/*
 * Finds the first signed decimal number in a string and parses it as a float. "abc-12.5x" gives
 * -12.5, and null or text without digits gives 0.
 */
package com.galrarel.androidtrade.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the first number in a price string; 0 when there is none.
 */
public class CheckByPattern {
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    public float ConvertToFloat(String text) {
        Matcher m = NUMBER.matcher(text == null ? "" : text);
        return m.find() ? Float.parseFloat(m.group()) : 0f;
    }
}
