/*
 * Process-wide singleton holding the open activities on a Stack. Activities are added and removed
 * by callers, hasActivity looks them up by class name, and AppExit finishes them all and kills the
 * process.
 */
package com.galrarel.androidtrade.util;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

import java.util.Stack;

/**
 * 应用程序Activity管理: the stack of the app's open activities.
 */
public class AppManager {

	private static final AppManager instance = new AppManager();
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** Whether an activity of that class (full name) is on the stack. */
	public boolean hasActivity(String className) {
		for (Activity activity : activityStack) {
			// Compares the exact runtime class name, so a subclass of the named class does not
			// match.
			if (activity.getClass().getName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	/** 退出应用程序: finishes every activity and ends the process. */
	public void AppExit(Context context) {
		for (Activity activity : activityStack) {
			activity.finish();
		}
		activityStack.clear();
		// Kills this process right after the finish() requests.
		Process.killProcess(Process.myPid());
	}
}
