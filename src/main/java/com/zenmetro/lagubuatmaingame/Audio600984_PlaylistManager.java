package com.zenmetro.lagubuatmaingame;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves the playlist of the Audio600984 screen in the background, and broadcasts the results.
 */
public class Audio600984_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences that hold the status.
	 */
	private static final String PREFERENCES_NAME = "com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager";

	/**
	 * Prefix of the extras shared by both screens' managers.
	 */
	private static final String EXTRA = "com.zenmetro.lagubuatmaingame.PlaylistManager.extra.";

	/**
	 * The playlist last loaded or expanded, or the one the screen handed over.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * True once a CANCEL action arrived.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The expander at work, or null.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/**
	 * The loader at work, or null.
	 */
	private volatile Playlist.PlaylistLoader loader = null;

	/**
	 * Current status.
	 */
	private volatile ErrorStatus status = ErrorStatus.UNKNOWN;

	/**
	 * Creates the service.
	 */
	public Audio600984_PlaylistManager() {
		super("Audio600984_PlaylistManager");
	}

	/**
	 * Returns an intent that loads the saved playlist whatever its age.
	 * @param context the context.
	 * @param fileName the playlist file.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio600984_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", fileName);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the saved playlist and hands it to the audio service.
	 * @param fileName the playlist file.
	 * @param maxAge the largest accepted age in milliseconds (0 or less: any age).
	 * @return the playlist, or null if there is none, it is stale, or reading failed or was cancelled.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before reading, so the time spent reading does not count toward the age. With
			// a one-day limit, a file stamped 25 hours before this moment is STALE, and so is one
			// stamped a minute in the future.
			long now = System.currentTimeMillis();
			loader.readFile(this, fileName);
			// A cancelled read returns null without setting a status; handleLoad then reports
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(ErrorStatus.ERROR_LOADING);
				}
				return null;
			}
			// A positive maximum age rejects playlists that are older or dated in the future
			long age = now - loader.timestamp;
			if (maxAge > 0L && (age < 0L || age > maxAge)) {
				setStatus(ErrorStatus.STALE);
				return null;
			}
			Playlist playlist = loader.toPlaylist(this);
			setStatus(ErrorStatus.FRESH);
			// The audio service gets the playlist before any broadcast tells the screen it is
			// loaded.
			AudioService.playlistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(ErrorStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ErrorStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Returns the prefix of this manager's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return "com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.";
	}

	/**
	 * Hands over the playlist to save, or the base playlist to expand.
	 * @param playlist the playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes a playlist to a file and broadcasts PLAYLIST_SAVED, or ERROR.
	 * @param playlist the playlist.
	 * @param fileName the playlist file.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A missing playlist or an absent or empty file name is reported as ERROR_SAVING and
		// nothing is written.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(ErrorStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(ErrorStatus.SAVING);
		// The writer goes into loader too, so CANCEL in onStartCommand reaches it; onDestroy
		// leaves it alone while SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.writeFile(this, fileName);
			setStatus(ErrorStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA + "FILENAME", fileName);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ErrorStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the status and stores it in the preferences, where the screen reads it.
	 * @param newStatus the status.
	 */
	private void setStatus(final ErrorStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("STATUS", newStatus.name());
		// commit writes before returning, so the stored status is in place before any broadcast
		// that follows it.
		editor.commit();
	}

	/**
	 * Broadcasts ERROR with the current status.
	 * @param fileName the playlist file, or null.
	 * @param playlistId the playlist id, or null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "STATUS", status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA + "FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true while the playlist is being expanded.
	 * @param context the context.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == ErrorStatus.EXPANDING;
	}

	/**
	 * Returns the playlist last loaded or expanded, or the one handed over.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns true while the playlist is being loaded or expanded.
	 * @param context the context.
	 */
	static boolean isLoading(final ContextWrapper context) {
		ErrorStatus current = readStatus(context);
		return current == ErrorStatus.LOADING || current == ErrorStatus.EXPANDING;
	}

	/**
	 * Returns true while the playlist is being saved, or expanded (it is saved after that).
	 * @param context the context.
	 */
	static boolean isSaving(final ContextWrapper context) {
		ErrorStatus current = readStatus(context);
		return current == ErrorStatus.SAVING || current == ErrorStatus.EXPANDING;
	}

	/**
	 * Reads the status stored in the preferences.
	 * @param context the context.
	 */
	private static ErrorStatus readStatus(final ContextWrapper context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Only names written by setStatus are stored; any other string would make valueOf throw
		// IllegalArgumentException.
		return ErrorStatus.valueOf(preferences.getString("STATUS", ErrorStatus.UNKNOWN.name()));
	}

	/**
	 * Gets the broadcast manager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a read or an expansion still at work; a save goes on.
	 */
	@Override
	public void onDestroy() {
		if (status != ErrorStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles LOAD, EXPAND and SAVE in the background (CANCEL is handled in onStartCommand).
	 * @param intent the request.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			handleLoad(intent);
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			handleExpand(intent);
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// Set before savePlaylist, which sets SAVING again, or ERROR_SAVING when
			// currentPlaylist or the file name is missing.
			setStatus(ErrorStatus.SAVING);
			// Saves whatever setCurrentPlaylist handed over, or the last loaded or expanded
			// playlist.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA + "FILENAME"));
		}
	}

	/**
	 * Loads the saved playlist and broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 * @param intent the LOAD request.
	 */
	private void handleLoad(final Intent intent) {
		setStatus(ErrorStatus.LOADING);
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		// Without the extra a LOAD only accepts a file at most DateUtils.DAY_IN_MILLIS (86,400,000
		// ms) old.
		long maxAge = intent.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
		if (fileName == null || "".equals(fileName)) {
			setStatus(ErrorStatus.ERROR_LOADING);
			broadcastError(fileName, null);
			return;
		}
		Playlist playlist = loadPlaylist(fileName, maxAge);
		// expander may be left from an earlier EXPAND on this instance; if it was cancelled, this
		// load is reported as cancelled too.
		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(ErrorStatus.CANCELLED_LOADING);
			broadcastError(fileName, null);
			return;
		}
		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA + "FILENAME", fileName);
		if (playlist != null) {
			// currentPlaylist is replaced only by a playlist that loaded; a failed or stale load
			// keeps the earlier one.
			currentPlaylist = playlist;
			result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			result.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		} else {
			result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			// PLAYLIST_NOT_LOADED carries the status loadPlaylist set: NOT_FOUND, STALE or
			// ERROR_LOADING.
			result.putExtra(EXTRA + "STATUS", status.name());
		}
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * Expands the handed-over playlist with the track arrays named in the request, broadcasts PLAYLIST_EXPANDED
	 * or ERROR, and saves the result when asked to.
	 * @param intent the EXPAND request.
	 */
	private void handleExpand(final Intent intent) {
		setStatus(ErrorStatus.EXPANDING);
		// Taken once, so a setCurrentPlaylist during expansion does not change the base.
		Playlist basePlaylist = currentPlaylist;
		if (basePlaylist == null) {
			setStatus(ErrorStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		String playlistId = basePlaylist.id;
		// The four array ids default to 0 when absent; every EXPAND that reaches the expander
		// needs all four.
		int filesId = intent.getIntExtra(EXTRA + "FILES_RES_ID", 0);
		int titlesId = intent.getIntExtra(EXTRA + "TITLES_RES_ID", 0);
		int descriptionsId = intent.getIntExtra(EXTRA + "DESCRIPTIONS_RES_ID", 0);
		int typesId = intent.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0);
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		// Only an empty name turns saving off; with no name at all saveAfterExpanding can be true,
		// and savePlaylist then reports ERROR_SAVING.
		boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
		Playlist expanded = null;
		if (cancelled) {
			// No return: ERROR_EXPANDING (which stops the refresh progress) follows
			setStatus(ErrorStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
		} else {
			Resources resources = getResources();
			expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
			expander.description = basePlaylist.description;
			expander.maxParasiteTracks = basePlaylist.maxParasiteTracks;
			expander.minParasiteTracks = basePlaylist.minParasiteTracks;
			expander.parasiteTrackMode = basePlaylist.parasiteTrackMode;
			expander.audioFolder = basePlaylist.audioFolder;
			expanded = expander.addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId)).build();
		}
		// Also catches a CANCEL that arrived while addTracks or build ran.
		if (expander != null && expander.isCancelled()) {
			setStatus(ErrorStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if (expanded == null) {
			setStatus(ErrorStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		// The audio service and currentPlaylist get the expanded playlist before PLAYLIST_EXPANDED
		// is broadcast.
		setStatus(ErrorStatus.EXPANDED);
		AudioService.playlistExpanded(expanded);
		currentPlaylist = expanded;
		Intent result = new Intent();
		result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA + "PLAYLIST_ID", expanded.id);
		broadcastManager.sendBroadcast(result);
		// Saved after the broadcast, so the status goes EXPANDED, then SAVING, then SAVED or
		// ERROR_SAVING.
		if (saveAfterExpanding) {
			savePlaylist(expanded, fileName);
		}
	}

	/**
	 * Handles CANCEL at once, so that it stops the request being worked on, then queues the request as usual.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancellation is handled here so it takes effect while a queued intent is still being worked on
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// cancelled is never reset, so every later request on this instance is reported as
			// cancelled; the CANCEL intent itself is still queued and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
