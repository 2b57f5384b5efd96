package com.zenmetro.lagubuatmaingame;

/**
 * Status of a playlist manager, stored in its preferences and broadcast by name.
 */
public enum ErrorStatus {
	/** Nothing has been done yet. */
	UNKNOWN,
	/** The saved playlist is being loaded. */
	LOADING,
	/** The saved playlist was loaded and is recent enough. */
	FRESH,
	/** The saved playlist is too old (or dated in the future) and was not used. */
	STALE,
	/** There is no saved playlist. */
	NOT_FOUND,
	/** The saved playlist could not be read. */
	ERROR_LOADING,
	/** Loading was cancelled. */
	CANCELLED_LOADING,
	/** The playlist's feeds are being fetched. */
	EXPANDING,
	/** The playlist was expanded. */
	EXPANDED,
	/** The playlist could not be expanded. */
	ERROR_EXPANDING,
	/** Expanding was cancelled. */
	CANCELLED_EXPANDING,
	/** The playlist is being saved. */
	SAVING,
	/** The playlist was saved. */
	SAVED,
	/** The playlist could not be saved. */
	ERROR_SAVING
}
