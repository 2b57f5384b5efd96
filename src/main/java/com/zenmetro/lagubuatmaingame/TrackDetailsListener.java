package com.zenmetro.lagubuatmaingame;

/**
 * Receives the details of a track read by an AssetMetadataTask or a FileMetadataTask.
 */
interface TrackDetailsListener {
	/**
	 * Called on the main thread when the track's details have been read.
	 * @param details the track's details, or null if they could not be read.
	 */
	void onTrackDetails(TrackDetails details);
}
