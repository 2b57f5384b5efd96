package com.zenmetro.lagubuatmaingame;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that get the information shown in a track's info dialog.
 * The screens keep the running task so that they can cancel it.
 * @param <Params> the type of the task's input.
 * @param <Result> the type of the task's result.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
	/**
	 * Reads the artist, album and year of a track from a retriever whose data source is set.
	 * @param retriever the retriever holding the track.
	 * @return the track's details; a field is null when the track does not have it.
	 */
	static TrackDetails readTrackDetails(final MediaMetadataRetriever retriever) {
		return new TrackDetails(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}
}
