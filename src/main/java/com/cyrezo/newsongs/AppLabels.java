/*
 * Looks up the label of one of the app's activities through the package manager, falling back to
 * the application's label.
 */
package com.cyrezo.newsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's activities, by their index in the activity class list.
 */
final class AppLabels {
	private AppLabels() { }

	/** The label of the activity at classIndex, or the app's label when there is none. */
	static String getLabel(Context context, int classIndex) {
		String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
		PackageManager pm = context.getPackageManager();
		// An index outside the array, such as -1 or its length, skips the lookup; the class names
		// are joined to the package name with a dot.
		if (classIndex >= 0 && classIndex < classNames.length) {
			try {
				ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[classIndex]);
				return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Falls back to the app's label.
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
