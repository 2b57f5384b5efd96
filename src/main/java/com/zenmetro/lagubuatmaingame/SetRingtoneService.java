package com.zenmetro.lagubuatmaingame;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the public Ringtones,
 * Notifications or Alarms folder, adds it to the media store, sets it, and tells the screens by a local broadcast
 * RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Connect and read timeout for a track at a URL, in milliseconds.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Creates the service.
	 */
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * Sets the track of the intent's AUDIO_ITEM (an asset of AUDIO_FOLDER, or a file at a URL) as the default sound of RINGTONE_TYPE.
	 * @param intent the intent the screen started the service with.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		String result = "com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_SET";
		InputStream in = null;
		try {
			AudioItem item = intent.getParcelableExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.AUDIO_FOLDER");
			// A missing RINGTONE_TYPE means a ringtone. Any type other than notification or alarm
			// also picks the Ringtones folder below.
			int type = intent.getIntExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

			String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			// The last path segment becomes the file name and display name. Two tracks with the
			// same last segment therefore replace each other in a folder.
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			// A null or empty title falls back to the file name.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			if (item.isAsset()) {
				in = getAssets().open(folder + "/" + item.uri);
			} else {
				URLConnection connection = new URL(item.uri).openConnection();
				// An IntentService handles one intent at a time. Without these timeouts, a server
				// that never answers would hold every later request.
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				in = connection.getInputStream();
			}
			Uri uri;
			// From API 29 a public folder is written through the media store, not by path.
			if (Build.VERSION.SDK_INT >= 29) {
				// Scoped storage: the media store makes the file in the public folder, and the track is written through the entry.
				Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");

				// Replace the entry of an earlier copy of the same file.
				Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
						MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{name, directory + "/"}, null);
				// query may return null, so the old entries are then left in place.
				if (cursor != null) {
					while (cursor.moveToNext()) {
						getContentResolver().delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
					}
					cursor.close();
				}
				uri = getContentResolver().insert(contentUri, values);
				// A null insert skips the copy, so the stream is closed here. The null uri then
				// ends in ERROR below.
				if (uri != null) {
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					in.close();
				}
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				File file = new File(dir, name);

				String path = file.getAbsolutePath();
				values.put(MediaStore.MediaColumns.DATA, path);

				// Replace the entry of an earlier copy of the same file.
				Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
				// Deleting first leaves only the new entry for this path.
				getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
				// The file is complete before it is inserted, so the store indexes the whole
				// track.
				copy(in, new FileOutputStream(file));
				uri = getContentResolver().insert(contentUri, values);
			}
			if (uri == null) {
				result = "com.zenmetro.lagubuatmaingame.SetRingtoneService.ERROR";
			} else {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}
		} catch (Exception e) {
			result = "com.zenmetro.lagubuatmaingame.SetRingtoneService.ERROR";
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignored) {
			}
		}
		// Exactly one broadcast is sent for every intent handled.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
	}

	/**
	 * Copies a stream into another and closes both.
	 * @param in the stream read.
	 * @param out the stream written.
	 * @throws IOException if the copy fails.
	 */
	private static void copy(final InputStream in, final OutputStream out) throws IOException {
		try {
			try {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1;) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Nested finally blocks close the input even when closing the output throws.
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
