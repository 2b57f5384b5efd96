package com.zenmetro.lagubuatmaingame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year of a track bundled as an asset, in the background.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackDetails> {
	/**
	 * Listener told of the result.
	 */
	private final TrackDetailsListener listener;

	/**
	 * Creates the task.
	 * @param listener the listener told of the track's details.
	 */
	AssetMetadataTask(final TrackDetailsListener listener) {
		this.listener = listener;
	}

	/**
	 * Reads the details of the asset; the task closes the descriptor.
	 * @param descriptors the opened asset, first element.
	 * @return the details, or null if they could not be read.
	 */
	@Override
	protected TrackDetails doInBackground(final AssetFileDescriptor... descriptors) {
		AssetFileDescriptor descriptor = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
			try {
				descriptor.close();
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
