package com.zenmetro.lagubuatmaingame;

import android.content.Context;

/**
 * The player settings of the audio screens.
 */
public class PodcastPreferences {
	/**
	 * Returns the player type the screens play with: always the app's own player.
	 * @param context a context.
	 * @return {@link PlayerType#STREAM}.
	 */
	public static PlayerType getPlayerType(final Context context) {
		return PlayerType.STREAM;
	}
}
