/*
 * Overwrites an activity's DisplayMetrics so that 360 dp span the chosen screen side. setDensity
 * records the application's original density and font scale once. setOrientation derives new
 * density values from the screen's width or height in pixels. Call setDefault or setOrientation
 * before the activity inflates views so the new values take effect.
 */
package com.galrarel.androidtrade.util;

import android.app.Activity;
import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Screen adaptation: scales the density so that the design width (360 dp) fills the screen's width,
 * or, with orientation "height", the screen's height (landscape screens).
 */
public class Density {
    private static final float DESIGN_WIDTH = 360f;
    private static float appDensity;
    private static float appScaledDensity;
    private static DisplayMetrics appMetrics;

    public static void setDensity(Application application) {
        appMetrics = application.getResources().getDisplayMetrics();
        // The original values are captured only on the first call. Later calls keep that ratio
        // even after the densities have been rewritten.
        if (appDensity == 0) {
            appDensity = appMetrics.density;
            appScaledDensity = appMetrics.scaledDensity;
        }
    }

    public static void setDefault(Activity activity) {
        setOrientation(activity, "width");
    }

    public static void setOrientation(Activity activity, String orientation) {
        if (appMetrics == null) {
            setDensity(activity.getApplication());
        }
        int pixels = "height".equals(orientation) ? appMetrics.heightPixels : appMetrics.widthPixels;
        // A 1080 px side gives 1080 / 360 = 3.0, and densityDpi becomes 160 × 3 = 480.
        float density = pixels / DESIGN_WIDTH;
        // Keeps the user's font scale: the scaled density is the new density times the original
        // scaledDensity/density ratio.
        float scaledDensity = density * (appScaledDensity / appDensity);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        metrics.density = density;
        metrics.scaledDensity = scaledDensity;
        metrics.densityDpi = (int) (DisplayMetrics.DENSITY_DEFAULT * density);
    }
}
