package com.zenmetro.lagubuatmaingame;

/**
 * Formats playback times for the player controls.
 */
public class TimeFormatter {
	/**
	 * Formats a time as minutes and seconds, "m:ss" ("0:00" for 0; the minutes are not wrapped into hours).
	 * @param millis the time in milliseconds.
	 * @return the formatted time.
	 */
	public static String format(final int millis) {
		int totalSeconds = millis / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		return minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
