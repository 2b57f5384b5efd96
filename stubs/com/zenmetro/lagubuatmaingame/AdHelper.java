package com.zenmetro.lagubuatmaingame;

/**
 * Stand-in for the ad service, which is not rebuilt in this project: the screens call it where the app
 * prepared and refreshed its content ad, and it shows no ad.
 */
public final class AdHelper {
	/**
	 * Prepares the screen's content ad; there is no ad service, so nothing is shown.
	 */
	public static void prepareContentAd() {
	}

	/**
	 * Refreshes the screen's content ad; there is no ad service, so nothing is shown.
	 */
	public static void refresh() {
	}

	/**
	 * Resumes the screen's content ad; there is no ad service, so nothing is shown.
	 */
	public static void resume() {
	}
}
