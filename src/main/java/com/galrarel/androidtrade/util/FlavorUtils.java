/*
 * Fixed build-variant flags that callers branch on. Only isDifeng returns true and every other
 * check returns false; nothing here reads configuration at run time.
 */
package com.galrarel.androidtrade.util;

public class FlavorUtils {

    /**
     * These return constants, so switching variant means editing the bodies here.
     */
    public static boolean isDifeng() {
        return true;
    }

    public static boolean isDf() {
        return false;
    }

    public static boolean isYjt() {
        return false;
    }

    public static boolean isWt() {
        return false;
    }

    public static boolean isGfa() {
        return false;
    }

    public static boolean isGfaInvest() {
        return false;
    }

    public static boolean isEastern() {
        return false;
    }

    public static boolean isTs() {
        return false;
    }

    public static boolean isJb() {
        return false;
    }

    public static boolean isWljy() {
        return false;
    }
    public static boolean isNericoBrothers() { return false; }
    public static boolean isEunitedCapital() { return false; }
    public static boolean isGoldVista() { return false; }
}
