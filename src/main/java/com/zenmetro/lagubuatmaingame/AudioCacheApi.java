package com.zenmetro.lagubuatmaingame;

/**
 * What the audio cache offers to those who use it (AudioCacheService implements it).
 */
public interface AudioCacheApi {
	/**
	 * Told when the cache status of a tracked item changes.
	 */
	interface StatusListener {
		/**
		 * Called when the item with the specified key gets a new status.
		 * @param filename the key of the item (its uri)
		 * @param status the new status
		 */
		void onStatusChanged(String filename, CacheItem.CacheStatus status);
	}
}
