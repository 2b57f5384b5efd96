package com.zenmetro.lagubuatmaingame;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year of a track file at a URL, in the background.
 */
final class FileMetadataTask extends MetadataTask<String, TrackDetails> {
	/**
	 * Listener told of the result.
	 */
	private final TrackDetailsListener listener;

	/**
	 * Creates the task.
	 * @param listener the listener told of the track's details.
	 */
	FileMetadataTask(final TrackDetailsListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the details of the file.
	 * @param uris the file's URL, first element.
	 * @return the details, or null if they could not be read.
	 */
	@Override
	protected TrackDetails doInBackground(final String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTrackDetails(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hands the details to the listener on the main thread.
	 * @param details the details, or null.
	 */
	@Override
	protected void onPostExecute(final TrackDetails details) {
		listener.onTrackDetails(details);
	}
}
