/*
 * Turns the manifest's application label into text, either through its string resource or through
 * the package manager's label.
 */
package com.norrevan.samo;

import android.content.Context;

/**
 * The application's label, as the manifest gives it.
 */
final class AppLabel {

	private AppLabel() {
	}

	/**
	 * The label's string resource, 0 when the manifest gives the label as plain text.
	 */
	static int resolve(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The label text for a value from resolve. 0 and -1 (not resolved yet) fall back to the label
	 * the package manager reports.
	 */
	static String getText(Context context, int labelRes) {
		// Example: a plain-text label gives 0 from resolve, so getString, which throws for id 0,
		// is skipped and the package manager's label is used instead.
		if (labelRes != 0 && labelRes != -1) return context.getString(labelRes);
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
