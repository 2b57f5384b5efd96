package com.zenmetro.lagubuatmaingame;

/**
 * How the audio service plays the tracks.
 */
public enum PlayerType {
	/**
	 * Tracks are played by the app's own media player, from the assets or streamed from their uri.
	 */
	STREAM
}
