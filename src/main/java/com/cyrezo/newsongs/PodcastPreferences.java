/*
 * Reads the player type from the default shared preferences by enum name. It falls back to STREAM
 * when the key is unset or holds a name PlayerType does not have.
 */
package com.cyrezo.newsongs;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
	static final String PREF_PLAYER_TYPE = "player_type";

	private PodcastPreferences() { }

	static PlayerType getPlayerType(Context context) {
		String name = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
		try {
			return PlayerType.valueOf(name);
		} catch (IllegalArgumentException e) {
			return PlayerType.STREAM;
		}
	}
}
