package com.zenmetro.lagubuatmaingame;

/**
 * The status of a Shoutcast stream, as its server's 7.html page gives it.
 */
final class StreamMetadata {
	/**
	 * The sentinel meaning "no metadata"; compared by identity.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	/**
	 * Number of listeners now.
	 */
	final int currentListeners;

	/**
	 * 1 if the source is on the air, 0 if not.
	 */
	final int online;

	/**
	 * Highest number of listeners so far.
	 */
	final int peakListeners;

	/**
	 * Number of listeners the server allows.
	 */
	final int maxListeners;

	/**
	 * Number of distinct listeners now.
	 */
	final int uniqueListeners;

	/**
	 * Bitrate of the stream in kbit/s.
	 */
	final int bitrate;

	/**
	 * Title of the song on the air.
	 */
	private final String songTitle;

	/**
	 * Creates the metadata, its values in the order of the 7.html page.
	 * @param currentListeners number of listeners now.
	 * @param online 1 if the source is on the air, 0 if not.
	 * @param peakListeners highest number of listeners so far.
	 * @param maxListeners number of listeners the server allows.
	 * @param uniqueListeners number of distinct listeners now.
	 * @param bitrate bitrate in kbit/s.
	 * @param songTitle title of the song on the air, or null.
	 */
	StreamMetadata(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
			final int uniqueListeners, final int bitrate, final String songTitle) {
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle != null ? songTitle : "";
	}

	/**
	 * Gets the sentinel meaning "no metadata".
	 * @return the one empty instance.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Gets the title of the song on the air.
	 * @return the title, "" if there is none; never null.
	 */
	String getSongTitle() {
		return songTitle;
	}
}
