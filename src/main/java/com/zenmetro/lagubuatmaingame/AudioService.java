package com.zenmetro.lagubuatmaingame;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that plays the tracks of a playlist with a MediaPlayer. The screens bind to it to read its state and
 * hand it their playlist, send it the play, pause, stop, previous and next actions, and follow it through local
 * broadcasts (state, position, now playing text, track changes and errors).
 */
public class AudioService extends Service {
	/**
	 * The state of the player, broadcast and parsed by name.
	 */
	public enum PlaybackState {
		/**
		 * Screens parse the broadcast name back, so renaming a constant breaks them.
		 */
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * Action that plays the track at EXTRA_TRACK_INDEX (or resumes it when it is the paused track).
	 */
	private static final String ACTION_PLAY = "com.zenmetro.lagubuatmaingame.audio.action.PLAY";

	/**
	 * Action that pauses the playing track.
	 */
	private static final String ACTION_PAUSE = "com.zenmetro.lagubuatmaingame.audio.action.PAUSE";

	/**
	 * Action that stops playback.
	 */
	private static final String ACTION_STOP = "com.zenmetro.lagubuatmaingame.audio.action.STOP";

	/**
	 * Action that plays the previous track of the playlist.
	 */
	private static final String ACTION_PREVIOUS = "com.zenmetro.lagubuatmaingame.audio.action.PREVIOUS";

	/**
	 * Action that plays the next track of the playlist.
	 */
	private static final String ACTION_NEXT = "com.zenmetro.lagubuatmaingame.audio.action.NEXT";

	/**
	 * Extra of ACTION_PLAY: the index of the track in the playlist (int).
	 */
	private static final String EXTRA_TRACK_INDEX = "com.zenmetro.lagubuatmaingame.extra.TRACK_INDEX";

	/**
	 * Extra of ACTION_PLAY: the id of the playlist the track index belongs to (String, optional).
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.zenmetro.lagubuatmaingame.extra.PLAYLIST_ID";

	/**
	 * Extra of ACTION_PLAY: a PendingIntent that makes the playlist manager load the playlist of EXTRA_PLAYLIST_ID.
	 */
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.zenmetro.lagubuatmaingame.extra.PLAYLIST_LOAD_INTENT";

	/**
	 * Broadcast sent when the state changes, with EXTRA_STATE and EXTRA_PLAYER_TYPE.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.zenmetro.lagubuatmaingame.broadcast.STATE_CHANGED";

	/**
	 * Broadcast sent about once a second while playing, with EXTRA_SEEK_POSITION.
	 */
	private static final String BROADCAST_POSITION_CHANGED = "com.zenmetro.lagubuatmaingame.broadcast.POSITION_CHANGED";

	/**
	 * Broadcast sent when the now playing text changes, with EXTRA_NOW_PLAYING_TEXT.
	 */
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.zenmetro.lagubuatmaingame.broadcast.NOW_PLAYING_TEXT_CHANGED";

	/**
	 * Broadcast sent when another track is loaded into the player.
	 */
	private static final String BROADCAST_TRACK_CHANGED = "com.zenmetro.lagubuatmaingame.broadcast.TRACK_CHANGED";

	/**
	 * Broadcast sent when a track cannot be played, with EXTRA_ERROR_MESSAGE.
	 */
	private static final String BROADCAST_ERROR = "com.zenmetro.lagubuatmaingame.broadcast.ERROR";

	/**
	 * Extra of BROADCAST_STATE_CHANGED: the name of the PlaybackState.
	 */
	private static final String EXTRA_STATE = "com.zenmetro.lagubuatmaingame.extra.STATE";

	/**
	 * Extra of BROADCAST_STATE_CHANGED: the player type, as the int the screens read (its ordinal).
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE";

	/**
	 * Extra of BROADCAST_POSITION_CHANGED: the position in milliseconds.
	 */
	private static final String EXTRA_SEEK_POSITION = "com.zenmetro.lagubuatmaingame.extra.SEEK_POSITION";

	/**
	 * Extra of BROADCAST_NOW_PLAYING_TEXT_CHANGED: the text.
	 */
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.zenmetro.lagubuatmaingame.extra.NOW_PLAYING_TEXT";

	/**
	 * Extra of BROADCAST_ERROR: the message.
	 */
	private static final String EXTRA_ERROR_MESSAGE = "com.zenmetro.lagubuatmaingame.extra.ERROR_MESSAGE";

	/**
	 * Time between two position broadcasts while playing, in milliseconds.
	 */
	private static final long POSITION_INTERVAL_MS = 1000L;

	/**
	 * The running service, or null; the playlist managers hand reloaded playlists to it.
	 */
	private static volatile AudioService instance;

	/**
	 * Number of tracks that failed to play; the screens reset it when the user acts.
	 */
	public int errorCount = 0;

	/**
	 * Whether a track that fails to play is skipped for the next one (until every track of the playlist failed)
	 * instead of stopping playback.
	 */
	private boolean autoPlay = false;

	/**
	 * The playlist being played, or null.
	 */
	private Playlist playlist;

	/**
	 * The track loaded into the player (or last loaded), or null.
	 */
	private AudioItem currentItem;

	/**
	 * The player, or null when stopped.
	 */
	private MediaPlayer player;

	/**
	 * The state of the player.
	 */
	private PlaybackState state = PlaybackState.Stopped;

	/**
	 * Id of a playlist that is being loaded to play a track of it, or null.
	 */
	private String pendingPlaylistId;

	/**
	 * Index of the track to play once the playlist of pendingPlaylistId is loaded.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Handler of the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Local broadcasts to the screens.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Broadcasts the position about once a second while playing.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself only while Playing, so any other state ends the chain.
			if (state == PlaybackState.Playing) {
				Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
				intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
				broadcast(intent);
				handler.postDelayed(this, POSITION_INTERVAL_MS);
			}
		}
	};

	/**
	 * Starts the prepared track.
	 */
	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(final MediaPlayer mp) {
			// Ignores a player that has since been replaced, and starts only while still
			// Preparing.
			if (mp == player && state == PlaybackState.Preparing) {
				mp.start();
				setState(PlaybackState.Playing);
			}
		}
	};

	/**
	 * Moves on to the next track by the playlist's repeat and shuffle modes, or stops at the end.
	 */
	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(final MediaPlayer mp) {
			// Only the current player may advance the playlist.
			if (mp != player) {
				return;
			}
			// Without a playlist, or when next gives nothing at the end, playback stops.
			AudioItem next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : null;
			if (next != null) {
				startTrack(next);
			} else {
				stop();
			}
		}
	};

	/**
	 * Reports a track the player cannot play.
	 */
	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(final MediaPlayer mp, final int what, final int extra) {
			if (mp == player) {
				trackFailed();
			}
			// true marks the error handled, so MediaPlayer does not call the completion listener
			// for it.
			return true;
		}
	};

	/**
	 * Hands a playlist the playlist manager has loaded to the running service.
	 * @param loadedPlaylist the loaded playlist.
	 */
	public static void playlistLoaded(final Playlist loadedPlaylist) {
		handOver(loadedPlaylist);
	}

	/**
	 * Hands a playlist the playlist manager has expanded to the running service.
	 * @param expandedPlaylist the expanded playlist.
	 */
	public static void playlistExpanded(final Playlist expandedPlaylist) {
		handOver(expandedPlaylist);
	}

	/**
	 * Passes a reloaded playlist to the running service on the main thread (the managers call from their worker thread).
	 * @param newPlaylist the playlist.
	 */
	private static void handOver(final Playlist newPlaylist) {
		if (newPlaylist == null) {
			return;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// Read when the task runs; if the service has gone by then, the playlist is
				// dropped.
				AudioService service = instance;
				if (service != null) {
					service.receivePlaylist(newPlaylist);
				}
			}
		};
		// Already on the main thread: run now instead of posting.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}

	/**
	 * Takes a reloaded playlist: plays the waiting track if it is the playlist a play request waits for, else
	 * replaces the playlist with the same id, keeping the current track by its uri.
	 * @param newPlaylist the playlist.
	 */
	private void receivePlaylist(final Playlist newPlaylist) {
		// A play request waited for exactly this playlist: take it and play the remembered index.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)) {
			pendingPlaylistId = null;
			playlist = newPlaylist;
			play(pendingTrackIndex);
			return;
		}
		// Only a different instance of the playlist being played replaces it; others are ignored.
		if (playlist == null || !playlist.hasSameId(newPlaylist) || playlist.isSameInstance(newPlaylist)) {
			return;
		}
		if (currentItem != null) {
			// Keeps the same track current by uri; a uri no longer in the list leaves the new
			// playlist's own index.
			int index = newPlaylist.indexOfUri(currentItem.uri);
			if (newPlaylist.isValidIndex(index)) {
				newPlaylist.setCurrentIndex(index);
			}
		}
		// The new playlist takes over the state the old one recorded through setState.
		newPlaylist.playerState = state;
		playlist = newPlaylist;
	}

	/**
	 * Registers the running service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	/**
	 * Returns the binder that gives the screens this service (they bind with the action
	 * "com.zenmetro.lagubuatmaingame.audio.action.START", which needs nothing more).
	 * @param intent the bind intent.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		return new LocalBinder<AudioService>(this);
	}

	/**
	 * Carries out the play, pause, stop, previous and next actions.
	 * @param intent the intent with the action.
	 * @param flags start flags.
	 * @param startId the start id.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			onPlayAction(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				AudioItem item = playlist.previous();
				if (item != null) {
					startTrack(item);
				}
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				AudioItem item = playlist.next(Playlist.AdvanceReason.MANUAL);
				if (item != null) {
					startTrack(item);
				}
			}
		}
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Releases the player and unregisters the service.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionUpdater);
		releasePlayer();
		state = PlaybackState.Stopped;
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/**
	 * Plays the requested track; a request for a track of another playlist first has that playlist loaded.
	 * @param intent the play intent.
	 */
	private void onPlayAction(final Intent intent) {
		// -1 when absent; play then falls back to the current track, then the first.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A track of a playlist other than the one held here needs that playlist first; without a
		// load intent, or if it was cancelled, an error is broadcast.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					// The index is played from receivePlaylist once the manager hands over the
					// loaded playlist.
					loadIntent.send();
					return;
				} catch (PendingIntent.CanceledException e) {
					pendingPlaylistId = null;
				}
			}
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		play(index);
	}

	/**
	 * Plays a track of the playlist: resumes it when it is the paused track, leaves it when it is already playing,
	 * else loads it.
	 * @param index the track index; if invalid, the playlist's current track, or the first one.
	 */
	private void play(final int index) {
		if (playlist == null || playlist.size() == 0) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		int trackIndex = index;
		// Example: index 7 in a five-track playlist falls back to the current index, and to 0 if
		// that is invalid too.
		if (!playlist.isValidIndex(trackIndex)) {
			trackIndex = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(trackIndex)) {
			trackIndex = 0;
		}
		playlist.setCurrentIndex(trackIndex);
		AudioItem item = playlist.getItem(trackIndex);
		// The same track already in the player is resumed when paused and left as is when playing
		// or preparing.
		if (player != null && currentItem != null && AudioItem.areSame(item, currentItem)) {
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
			return;
		}
		startTrack(item);
	}

	/**
	 * Loads a track into a new player and prepares it; it starts once prepared.
	 * @param item the track.
	 */
	private void startTrack(final AudioItem item) {
		// The old player is released first; its listeners also ignore it because it is no longer
		// player.
		releasePlayer();
		currentItem = item;
		// TRACK_CHANGED goes out before the Preparing state and the new now playing text.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText();

		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try {
			if (item.isAsset()) {
				// Asset tracks are opened under the playlist's audio folder, e.g. folder "a" and
				// uri "b.mp3" give "a/b.mp3".
				AssetFileDescriptor fd = getAssets().openFd(playlist.audioFolder + "/" + item.uri);
				try {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				} finally {
					// MediaPlayer lets the caller close the descriptor as soon as setDataSource
					// returns.
					fd.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// A source that cannot be set goes the same way as a playback error.
			trackFailed();
		}
	}

	/**
	 * Handles a track that cannot be played: counts it, then skips to the next track when auto-play is on and not
	 * every track has failed, else stops; the error message is broadcast after the state, so the screens keep it.
	 */
	private void trackFailed() {
		// Only the screens reset the count. Example: with auto-play on a three-track playlist, the
		// first two failures skip ahead and the third stops playback.
		errorCount++;
		String message = getString(R.string.unable_to_play_track, currentItem != null ? currentItem.title : "");
		if (autoPlay && playlist != null && errorCount < playlist.size()) {
			AudioItem next = playlist.next(Playlist.AdvanceReason.MANUAL);
			if (next != null) {
				startTrack(next);
				broadcastError(message);
				return;
			}
		}
		stop();
		broadcastError(message);
	}

	/**
	 * Pauses the playing track.
	 */
	private void pause() {
		if (player != null && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/**
	 * Stops playback and releases the player, and clears the now playing text; the service stops itself once no
	 * screen is bound.
	 */
	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
		stopSelf();
	}

	/**
	 * Releases the player, if any.
	 */
	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	/**
	 * Sets the state, records it in the playlist and broadcasts it; position broadcasts run while playing.
	 * @param newState the new state.
	 */
	private void setState(final PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// Removing first keeps a single position chain even when Playing is set twice.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			// Starts the position broadcasts at once; they stop themselves when the state changes.
			handler.post(positionUpdater);
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// The ordinal changes if the player type enum is reordered, and screens read the int.
		intent.putExtra(EXTRA_PLAYER_TYPE, PodcastPreferences.getPlayerType(this).ordinal());
		broadcast(intent);
	}

	/**
	 * Broadcasts the now playing text.
	 */
	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	/**
	 * Broadcasts an error message.
	 * @param message the message.
	 */
	private void broadcastError(final String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	/**
	 * Sends a local broadcast in the default category the screens register for.
	 * @param intent the broadcast.
	 */
	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the state of the player.
	 */
	public PlaybackState getState() {
		return state;
	}

	/**
	 * Returns the playlist being played, or null.
	 */
	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Sets the playlist the play, previous and next actions and the track ends work on.
	 * @param newPlaylist the playlist.
	 */
	public void setPlaylist(final Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	/**
	 * Sets whether a track that fails to play is skipped for the next one instead of stopping playback.
	 * @param autoPlay true to skip failed tracks.
	 */
	public void setAutoPlay(final boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	/**
	 * Returns the track loaded into the player (or last loaded), or null.
	 */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Returns the text shown for the current track: its title, or "" when there is no track or playback is stopped.
	 */
	public String getNowPlayingText() {
		// Stopped clears the text even though currentItem is kept.
		if (currentItem == null || state == PlaybackState.Stopped) {
			return "";
		}
		// A null or empty title shows the track_has_no_title text instead.
		if (currentItem.title == null || currentItem.title.length() == 0) {
			return getString(R.string.track_has_no_title);
		}
		return currentItem.title;
	}

	/**
	 * Returns the position in the current track in milliseconds, or -1 when unknown.
	 */
	public int getPosition() {
		// Preparing counts as unknown: the player may not be prepared yet.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * Returns the duration of the current track in milliseconds, or -1 when unknown.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * Moves to a position in the current track, if one is prepared.
	 * @param millis the position in milliseconds.
	 */
	public void seekTo(final int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
		}
	}

	/**
	 * Returns true if a track is prepared in the player: playing or paused.
	 */
	public boolean isPrepared() {
		// Preparing and Stopped both count as not prepared, so position, duration and seek wait
		// for Playing or Paused.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	/**
	 * Returns true if a track is playing.
	 */
	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	/**
	 * Returns true if a track is paused.
	 */
	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/**
	 * Returns true if playback is stopped.
	 */
	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * Returns true if the track in the player is streamed from its uri rather than played from the assets.
	 */
	public boolean isStreaming() {
		// Assets count as not streaming; so does any track once the player is released.
		return player != null && currentItem != null && !currentItem.isAsset();
	}

	/**
	 * Returns the action that plays a track.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	/**
	 * Returns the action that pauses playback.
	 */
	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	/**
	 * Returns the action that stops playback.
	 */
	public String getStopAction() {
		return ACTION_STOP;
	}

	/**
	 * Returns the action that plays the previous track.
	 */
	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/**
	 * Returns the action that plays the next track.
	 */
	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Sets the repeat mode of the playlist being played.
	 * @param repeatMode the repeat mode.
	 */
	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/**
	 * Returns the repeat mode of the playlist being played (OFF without a playlist).
	 */
	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Returns the shuffle mode of the playlist being played (SEQUENTIAL without a playlist).
	 */
	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
