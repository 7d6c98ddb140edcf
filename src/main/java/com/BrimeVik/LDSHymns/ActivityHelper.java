/*
 * Maps an activity to its position in the app's section list, and a position back to a title, by
 * reading two parallel string arrays from resources on every call. The two arrays must therefore
 * stay the same length and in the same order.
 */
package com.BrimeVik.LDSHymns;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/**
 * The app's sections: their class names (R.array.activity_000_classes) and, at the same index,
 * their titles (R.array.activity_000_titles).
 */
final class ActivityHelper {

	private ActivityHelper() {
	}

	/** The index of an activity's section, or -1 when it is none. */
	static int getAppIndex(Activity activity) {
		return getAppIndex(activity, activity.getClass().getName());
	}

	static int getAppIndex(Context context, String className) {
		// indexOf returns the first exact, case-sensitive match of the full class name, so a name
		// listed twice always resolves to its first position.
		return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
	}

	/** The title of the section at an index; the app's name for an index that is no section. */
	static String getAppName(Context context, int index) {
		String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
		return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
	}
}
