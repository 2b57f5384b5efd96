package com.zenmetro.lagubuatmaingame;

/**
 * The cache state of one track, as the audio cache map keeps it under the track's uri.
 */
public class CacheItem {
	/**
	 * Where a track stands in the cache and in the player.
	 */
	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * True when the track's file is downloaded and kept in the cache.
	 */
	public boolean downloaded;

	/**
	 * Local path of the track's file ("" for none).
	 */
	public String filePath = "";

	/**
	 * Current status of the track.
	 */
	public CacheStatus status = CacheStatus.NONE;

	/**
	 * Saved progress of the track (0 from the start).
	 */
	public int progress;

	/**
	 * Creates an item that is not downloaded, has no file and no status.
	 */
	public CacheItem() {
	}

	/**
	 * Creates a copy of the specified item.
	 */
	CacheItem(CacheItem other) {
		downloaded = other.downloaded;
		filePath = other.filePath;
		status = other.status;
		progress = other.progress;
	}

	/**
	 * Returns a new item for an untracked track: not downloaded, no file, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
