/*
 * Turns a millisecond count into a clock string with integer arithmetic only.
 */
package com.norrevan.samo;

import java.util.Locale;

/**
 * Track times as the player controls show them: "m:ss" below an hour and "h:mm:ss" from an hour
 * on, e.g. 65000 gives "1:05" and 3723000 gives "1:02:03".
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int milliseconds) {
		// Truncates, so 1999 ms shows as "0:01".
		int seconds = milliseconds / 1000;
		int hours = seconds / 3600;
		// Minutes within the hour, e.g. 3723 s gives 62 minutes, taken mod 60, which is 2.
		int minutes = seconds / 60 % 60;
		seconds %= 60;
		// Locale.US keeps the digits ASCII whatever the device language.
		if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
