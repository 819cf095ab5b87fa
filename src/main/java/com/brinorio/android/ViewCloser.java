/*
 * Counts restart requests and records, per activity, the count current when it first asked
 * shouldClose; the activity closes once the count has grown past its recorded value.
 */
package com.brinorio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Closes the open views and starts the app again at its launcher activity, for instance after the
 * device is unenrolled or the application cannot run on this launcher. A view asks shouldClose
 * when it is created and resumed: views opened before the latest restart request close themselves,
 * views opened after it stay.
 */
public class ViewCloser {

	private static int restarts = 0;
	/**
	 * Weak keys, so activities that are no longer referenced drop out of the map.
	 */
	private static final Map<Activity, Integer> seen = new WeakHashMap<Activity, Integer>();

	public static void requestRestart(Context context) {
		synchronized (seen) {
			restarts++;
		}
		Intent intent = new Intent(context, LauncherActivity.class);
		// NEW_TASK lets a service (the sync service unenrolling) start it too.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	public static boolean shouldClose(Activity activity) {
		synchronized (seen) {
			Integer opened = seen.get(activity);
			if (opened == null) {
				seen.put(activity, restarts);
				return false;
			}
			// Example: a view first seen while restarts was 0 gets true after one requestRestart
			// (0 < 1), while a view first seen after it records 1 and stays open.
			return opened < restarts;
		}
	}
}
