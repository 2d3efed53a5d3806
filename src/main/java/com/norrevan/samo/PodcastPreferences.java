/*
 * Reads the stored player type by name; Enum.valueOf throws IllegalArgumentException when the
 * stored text names no PlayerType constant, so any value other than STREAM fails.
 */
package com.norrevan.samo;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The player type stored under "player_type" by name; STREAM when none is stored.
	 */
	static PlayerType getPlayerType(Context context) {
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_type", PlayerType.STREAM.name()));
	}
}
