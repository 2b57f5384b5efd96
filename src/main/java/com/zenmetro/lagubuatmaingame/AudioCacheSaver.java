package com.zenmetro.lagubuatmaingame;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered with AudioCacheService under extra FILENAME to that file
 * in the app's storage, and reports by a local broadcast SAVED, CANCELLED or ERROR
 * carrying the extras of the request. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Id of the saver's foreground notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set when the service is destroyed before it has saved.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates the service.
	 */
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Returns the notification a cache service shows while it runs in the foreground,
	 * creating its channel (the audio cache's) on API 26 and later.
	 */
	static Notification buildNotification(Context context) {
		String name = context.getString(R.string.audio_manager_notification_channel);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(name)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Enters the foreground, as the service is started with startForegroundService.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, buildNotification(this));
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
	 * Saves the requested cache map.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String event;
		if (map == null) {
			event = "ERROR";
		} else if (cancelled) {
			event = "CANCELLED";
		} else {
			try {
				map.writeFile(this, filename);
				event = "SAVED";
			} catch (IOException e) {
				event = "ERROR";
			}
		}
		Intent result = new Intent("com.zenmetro.lagubuatmaingame.AudioCacheSaver.broadcast." + event);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
