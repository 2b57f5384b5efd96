package com.zenmetro.lagubuatmaingame;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of extra FILENAME from that file in the app's storage and registers it
 * with AudioCacheService under that name, where the service takes it from; then reports by
 * a local broadcast LOADED, FILE_NOT_FOUND, CANCELLED or ERROR carrying the extras of the
 * request (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Set when the service is destroyed before it has loaded.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the service.
	 */
	public AudioCacheLoader() {
		super("AudioCacheLoader");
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
	 * Loads the requested cache map.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
		String event;
		if (filename == null || filename.length() == 0) {
			event = "ERROR";
		} else {
			try {
				AudioCacheMap map = AudioCacheMap.readFile(this, filename);
				if (cancelled) {
					event = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, map);
					event = "LOADED";
				}
			} catch (FileNotFoundException e) {
				event = "FILE_NOT_FOUND";
			} catch (IOException e) {
				event = "ERROR";
			}
		}
		Intent result = new Intent("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast." + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
