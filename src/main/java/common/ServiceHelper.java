/*
 * Starts a service by class name only when the ActivityManager does not report it among the
 * running services.
 */
package common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps a service of this app running.
 */
public class ServiceHelper {

	/** Starts the service (full class name) unless it is already running. */
	public static void ensureServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Only the class name is compared, not the package.
			if (info.service.getClassName().equals(className)) {
				return;
			}
		}
		// The intent names the class within this context's package.
		context.startService(new Intent().setClassName(context, className));
	}
}
