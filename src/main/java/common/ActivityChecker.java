/*
 * Reports whether an activity is open by asking AppManager's stack; the check sees only activities
 * registered there.
 */
package common;

import android.content.Context;

import com.galrarel.androidtrade.util.AppManager;

/**
 * Tells whether an activity of this app is alive.
 */
public class ActivityChecker {

	/** True while an activity of that class (full name) is open, i.e. on AppManager's stack. */
	public static boolean isActivityRunning(Context context, String className) {
		return AppManager.getAppManager().hasActivity(className);
	}
}
