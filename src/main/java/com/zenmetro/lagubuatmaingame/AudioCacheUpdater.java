package com.zenmetro.lagubuatmaingame;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache map other than the one in use: for action SET_DOWNLOADED
 * it takes the map of extra AUDIO_CACHE_FILENAME (the one registered with AudioCacheService, else
 * the one in that file, else a new one), marks the item KEY downloaded to PATH, saves the map to
 * its file and reports by a local broadcast SAVED, CANCELLED or ERROR carrying the extras of the
 * request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Id of the updater's foreground notification.
	 */
	private static final int NOTIFICATION_ID = 2;

	/**
	 * Set when the service is destroyed before it has saved.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the service.
	 */
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Enters the foreground, as the service is started with startForegroundService.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
	}

	/**
	 * Marks the work as cancelled.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	/**
	 * Marks the requested item downloaded in its cache map and saves the map.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.zenmetro.lagubuatmaingame.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.KEY");
		String path = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.PATH");
		String event;
		if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0) {
			event = "ERROR";
		} else {
			try {
				AudioCacheMap map = AudioCacheService.getCache(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.readFile(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(null);
					}
				}
				if (cancelled) {
					event = "CANCELLED";
				} else {
					map.setPath(key, path);
					map.setCompleted(key, true);
					map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
					map.writeFile(this, filename);
					event = "SAVED";
				}
			} catch (IOException e) {
				event = "ERROR";
			}
		}
		Intent result = new Intent("com.zenmetro.lagubuatmaingame.AudioCacheUpdater.broadcast." + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
