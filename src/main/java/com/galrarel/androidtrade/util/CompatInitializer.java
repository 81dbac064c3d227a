/*
 * Empty static hook; calling initialize() has no effect.
 */
package com.galrarel.androidtrade.util;

/**
 * Hook run when an activity's resources are switched to another locale; nothing needs setting up here.
 */
public class CompatInitializer {
    public static void initialize() {
    }
}
