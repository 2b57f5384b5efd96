package com.zenmetro.lagubuatmaingame;

/**
 * Settings of the audio cache. The app has no settings screen, so each is fixed here.
 */
public final class CachePrefs {
	/**
	 * No instances: only static settings.
	 */
	private CachePrefs() {
	}

	/**
	 * Returns true when tracks may be downloaded into (and deleted from) the cache.
	 */
	public static boolean canDownload() {
		return true;
	}

	/**
	 * Returns true when downloaded tracks are kept in the cache.
	 */
	public static boolean isPermanentCacheEnabled() {
		return true;
	}

	/**
	 * Returns true when tracks left queued are downloaded without being asked again.
	 * Off: a download starts only when the user asks for it.
	 */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
