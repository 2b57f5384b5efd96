package com.zenmetro.lagubuatmaingame;

/**
 * The details of a track read from its file: artist, album and year.
 */
final class TrackDetails {
	/**
	 * The track's artist, or null if the file does not name one.
	 */
	final String artist;

	/**
	 * The track's album, or null if the file does not name one.
	 */
	final String album;

	/**
	 * The track's year, or null if the file does not give one.
	 */
	final String year;

	/**
	 * Creates the details of a track.
	 * @param artist the artist, or null.
	 * @param album the album, or null.
	 * @param year the year, or null.
	 */
	TrackDetails(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
