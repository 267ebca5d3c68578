/*
 * Two checks on the app's own state through ActivityManager: whether any of its tasks holds
 * activities, and whether its process is in the foreground. Nothing is cached, so each call asks
 * the system again.
 */
package com.solrorix.tupinche.login.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class AppUtils {

	/**
	 * Whether the app has a task with activities in it.
	 */
	public static boolean getAppIsRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getAppTasks lists only this app's tasks. A task whose activity count is 0 does not
		// count, so the result is true only if some task has at least one activity.
		List<ActivityManager.AppTask> tasks = manager.getAppTasks();
		for (ActivityManager.AppTask task : tasks) {
			if (task.getTaskInfo().numActivities > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the app's process is the one in the foreground.
	 */
	public static boolean isActivityForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		// A null process list is treated as not foreground.
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Only the process named after the package is checked. A match with any importance
			// other than IMPORTANCE_FOREGROUND returns false at once.
			if (process.processName.equals(context.getPackageName())) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}
}
