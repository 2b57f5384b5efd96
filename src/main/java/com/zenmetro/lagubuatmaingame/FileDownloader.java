package com.zenmetro.lagubuatmaingame;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a file (extra FROM_URI) to a local path (extra TO_PATH), one request at a time,
 * and reports by local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR,
 * each carrying the extras of the request. The file is written to a temporary file
 * that takes the final name only when the download is complete.
 */
public class FileDownloader extends IntentService {
	/**
	 * Prefix of the broadcast actions.
	 */
	private static final String BROADCAST = "com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.";

	/**
	 * Action that cancels the download of FROM_URI, running or waiting.
	 */
	private static final String ACTION_CANCEL = "com.zenmetro.lagubuatmaingame.FileDownloader.action.CANCEL";

	/**
	 * Least time between two PROGRESS broadcasts, in ms.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	/**
	 * Connect and read timeout, in ms, so that a server that stalls cannot hold the worker.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	/**
	 * Uris whose download is cancelled; filled on the main thread as CANCEL arrives,
	 * read by the download loop.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Creates the service.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Marks the uri of a CANCEL request as cancelled at once, so that a running download stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, because onHandleIntent may be busy with a
		// download on the worker thread. Marking the uri now is what lets the read loop stop that
		// download.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String from = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI");
			if (from != null)
				cancelled.add(from);
		}
		// The CANCEL intent is still queued, so onHandleIntent later sees it and can report a
		// cancel that found no running download.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Downloads the requested file, or reports a CANCEL that found no download to stop.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String from = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// remove is true only if no download used up the mark. A download that stopped has
			// already sent CANCELLED, so this sends no second one.
			if (from != null && cancelled.remove(from))
				broadcast(intent, "CANCELLED", null);
			return;
		}
		String to = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH");
		if (from == null || from.length() == 0 || to == null || to.length() == 0) {
			broadcast(intent, "ERROR", "Nothing to download");
			return;
		}
		// A CANCEL sent while this request was still waiting in the queue.
		if (cancelled.remove(from)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		File file = new File(to);
		// Without OVERWRITE, an existing file counts as downloaded and nothing is fetched.
		if (!intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.OVERWRITE", false) && file.exists()) {
			broadcast(intent, "DOWNLOADED", null);
			return;
		}
		// The data goes to "<to>.part", so an interrupted download never has the final name.
		File temp = new File(to + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			String accept = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any 2xx status is accepted, 200 to 299.
			if (code / 100 != 2) {
				broadcast(intent, "ERROR", "HTTP " + code + " for " + from);
				return;
			}
			String type = connection.getContentType();
			List<String> refused = intent.getStringArrayListExtra("com.zenmetro.lagubuatmaingame.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null) {
				// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg". Refused types must be
				// lower-case and bare to match.
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (refused.contains(mimeType)) {
					broadcast(intent, "ERROR", "Unacceptable content type " + mimeType + " for " + from);
					return;
				}
			}
			broadcast(intent, "DOWNLOADING", null);
			// getContentLength gives -1 when the size is unknown, so a total of 0 means unknown.
			long total = Math.max(connection.getContentLength(), 0);
			long size = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS.
			long lastProgress = 0;
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0) {
					// Removing the mark uses it up, so the queued CANCEL intent finds nothing and
					// sends no second CANCELLED.
					if (cancelled.remove(from)) {
						stopped = true;
						break;
					}
					out.write(buffer, 0, n);
					size += n;
					long now = System.currentTimeMillis();
					if (now - lastProgress >= PROGRESS_INTERVAL) {
						lastProgress = now;
						Intent progress = broadcastIntent(intent, "PROGRESS");
						progress.putExtra("com.zenmetro.lagubuatmaingame.extra.PROGRESS_BYTES", size);
						progress.putExtra("com.zenmetro.lagubuatmaingame.extra.TOTAL_BYTES", total);
						LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (stopped) {
				temp.delete();
				broadcast(intent, "CANCELLED", null);
				return;
			}
			// The existing file is removed first, so that with OVERWRITE the rename does not meet
			// it.
			file.delete();
			if (!temp.renameTo(file)) {
				temp.delete();
				broadcast(intent, "ERROR", "Could not write " + to);
				return;
			}
			broadcast(intent, "DOWNLOADED", null);
		} catch (IOException e) {
			// Any I/O failure, a timeout included, removes the partial file.
			temp.delete();
			broadcast(intent, "ERROR", e.toString());
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Returns a broadcast with the specified event name that carries the extras of the request.
	 */
	private Intent broadcastIntent(Intent request, String event) {
		Intent intent = new Intent(BROADCAST + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers can tell downloads apart by FROM_URI and
		// TO_PATH.
		intent.putExtras(request);
		return intent;
	}

	/**
	 * Sends a broadcast with the specified event name for the request, with an error message if not null.
	 */
	private void broadcast(Intent request, String event, String errorMessage) {
		Intent intent = broadcastIntent(request, event);
		if (errorMessage != null)
			intent.putExtra("com.zenmetro.lagubuatmaingame.extra.ERROR_MESSAGE", errorMessage);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
