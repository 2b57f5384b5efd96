package com.zenmetro.lagubuatmaingame;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and controls their playback through the audio service.
 */
public class Audio600982 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Checks whether the parent activity can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Toolbar color.
	 */
	private int toolbarColor;

	/**
	 * Text currently shown as the track title.
	 */
	private String statusText;

	/**
	 * Audio service.
	 */
	private AudioService audioService;

	/**
	 * Broadcast receiver for the audio service.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True if the audio cache service is bound.
	 */
	private boolean cacheServiceBound;

	/**
	 * Audio cache service.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Broadcast receiver for set ringtone service.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Broadcast receiver for audio playlist manager.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cache synchronization task or null if not running.
	 */
	private Audio600982.CacheSyncTask syncTask;

	/**
	 * Track info view.
	 */
	private View trackInfoView;

	/**
	 * Scroll position of the track info dialog.
	 */
	int scrollY;

	/**
	 * Track information text.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Track for which information is being obtained.
	 */
	AudioItem pendingTrack;

	/**
	 * Currently running task for getting track metadata, or null if there isn't one.
	 */
	MetadataTask pendingTask;

	/**
	 * Last stream whose 7.html status page could not be read.
	 */
	volatile String lastBad7Html;

	/**
	 * True if the playlist can be expanded.
	 */
	private boolean playlistExpandable;

	/**
	 * True if we need to auto-play.
	 */
	private boolean autoPlayPending;

	/**
	 * Whether an activity instance is being retained during an activity restart.
	 */
	private boolean isRetained;

	/**
	 * Recycler view for the list.
	 */
	protected RecyclerView recyclerView;

	/**
	 * LayoutManager used by the recycler view.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh action.
	 */
	private MenuItem refreshItem;

	/**
	 * Whether we need to show the refresh progress when the menu is ready.
	 */
	private boolean startProgressPending;

	/**
	 * True if the refresh action is shown.
	 */
	private boolean needRefreshAction;

	/**
	 * Whether track info is showing.
	 */
	boolean showingTrackInfo;

	/**
	 * Current playlist.
	 */
	private Playlist playlist;

	/**
	 * Pending load.
	 */
	private AudioCacheApi pendingLoader;

	/**
	 * SeekBar.
	 */
	private SeekBar seekBar;

	/**
	 * Current time / position view.
	 */
	private TextView currentTimeView;

	/**
	 * Total time view.
	 */
	private TextView totalTimeView;

	/**
	 * Track title view.
	 */
	private TextView trackTitleView;

	/**
	 * Play button.
	 */
	private ImageButton playButton;

	/**
	 * Pause button.
	 */
	private ImageButton pauseButton;

	int appTitleResId = -1;

	/**
	 * Code for the permission request.
	 */
	private int permissionRequestCode = -1;

	/**
	 * Index of the track waiting to be set as a sound.
	 */
	private int pendingRingtoneIndex = -1;

	/**
	 * The player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Toast currently being displayed.
	 */
	private Toast toast = null;

	/**
	 * Primary color.
	 */
	private int primaryColor = 0xDFFFFFFF;

	/**
	 * Secondary color.
	 */
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * True if the audio service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * Whether we are binding to the audio service.
	 */
	private boolean serviceBinding = false;

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Whether the current time view is visible in the blink cycle.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * Last known rotation.
	 */
	private int rotation = -1;

	/**
	 * Track number (or < 0) to auto-play when the service is connected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * A service connection for the player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			// The binder carries a reference to the service; if get() returns null, audioService
			// stays null even though serviceBound is set, which is why every use below checks it.
			audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
			serviceBound = true;

			updateSeekBarState();

			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// The activity adopts the service's own instance when the ids match, so the
					// list shows the service's current index and state rather than a separate
					// copy.
					if (playlist.hasSameId(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {
					// Current playlist has not been set yet.
					audioService.setPlaylist(playlist);
					// Error count and auto-play are reset whenever this activity hands the service
					// a playlist, here and in the other places that call setPlaylist.
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);
				}

				// A track index from the launch intent wins over the general auto-play request.
				// Both are cleared so a later rebind in onStart does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						// Start playing only if stopped, or paused on another playlist.
						boolean playing = playlist.hasSameId(audioService.getPlaylist());
						// Playback is not interrupted if the service is already playing, or paused
						// on this same playlist.
						if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}

			// The indicators are refreshed after binding because getRepeatMode and getShuffleMode
			// can fall back to the service's modes.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * A service connection for the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder binder) {
			audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			// The shared cache file is selected before the activity-specific file is merged.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeCache("Audio600982_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			// Any pending load is dropped together with the cache service connection.
			pendingLoader = null;
		}
	};

	/**
	 * Blinks the current time view while playback is paused.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each run shows the view if blinkVisible is set, otherwise hides it, then flips
				// the flag, so the view alternates between shown and hidden on successive runs.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Runnable for updating progress.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// Update the seekbar.
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// getPosition returns -1 when there is no position; the label then shows 0:00
					// instead of a formatted -1.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					// Update the seek bar again in 1 second while playing.
					if (audioService.isPlaying()) {
						// Reposts itself once a second only while playing. After a pause or stop
						// it ends here and is started again by updateSeekBarState.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Each of these helpers clears one field of the given activity and returns the cleared value.
	 */
	static int access$1000(final Audio600982 audio) {
		audio.autoPlayTrack = -1;
		return -1;
	}

	static boolean access$1300(final Audio600982 audio) {
		audio.autoPlayPending = false;
		return false;
	}

	static AudioCacheApi access$1800(final Audio600982 audio) {
		audio.pendingLoader = null;
		return null;
	}

	static void access$2700(final Audio600982 audio, final AudioItem item, final StreamMetadata metadata) {
		audio.setTrackInfo(item, metadata);
	}

	static boolean access$2800() {
		return true;
	}

	static boolean access$2900(final Audio600982 audio, final String path) {
		return audio.isCachedFilePresent(path);
	}

	static String access$3200(final int position) {
		return TimeFormatter.format(position);
	}

	static void showTrackInfo(final Audio600982 audio, final AudioItem item, final StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	static void access$3400(final Audio600982 audio, final Playlist newPlaylist) {
		audio.syncServicePlaylist(newPlaylist);
	}

	static boolean access$3600() {
		return false;
	}

	static boolean access$4000() {
		return true;
	}

	static boolean access$4400() {
		return false;
	}

	/**
	 * Drops a pending ringtone request code; the index is cleared separately below.
	 */
	static int access$4600(final Audio600982 audio) {
		audio.permissionRequestCode = -1;
		return -1;
	}

	static int access$4900(final Audio600982 audio) {
		audio.pendingRingtoneIndex = -1;
		return -1;
	}

	static int resetScrollY(final Audio600982 audio) {
		audio.scrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrack(final Audio600982 audio) {
		audio.pendingTrack = null;
		return null;
	}

	static MetadataTask clearPendingTask(final Audio600982 audio) {
		audio.pendingTask = null;
		return null;
	}

	/**
	 * Looks up the seek bar if needed and rewinds it and the time label to zero.
	 */
	static void access$6400(final Audio600982 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTime("0:00");
	}

	static void access$6700(final Audio600982 audio) {
		if (audio.blinkTask != null) {
			audio.blinkTask.start();
		}
	}

	static void access$7100(final Audio600982 audio) {
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	/**
	 * Returns a string describing the item and title.
	 * @param item the audio item or null.
	 */
	private String describeItem(AudioItem item) {
		// Get text description of track.
		String desc = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				boolean hasAlbum = false;
				String album = item.album;
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				boolean hasArtist = false;
				String artist = item.artist;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				boolean hasYear = false;
				String year = item.year;
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				// Example: title "Song" with album "A" and year "2001" gives "Song (A, 2001)";
				// with only artist "B" it gives "Song (B)". With none of the three the title stays
				// bare.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasYear) {
								title += ", " + year;
							}
						} else {
							if (hasYear) {
								title += year;
							}
						}
					}
					title += ")";
				}
				// A shareable URI is appended after a space, so "Song (B) http-uri" is a possible
				// result.
				desc = title;
				if (item.isUriShareable()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					desc = item.uri;
				}
			}
		}

		// An empty description returns "" instead of a "listening to" sentence, so callers can
		// substitute the app title.
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

	/**
	 * Returns true if the cached file with the specified path exists.
	 * @param path the cached file name.
	 */
	private boolean isCachedFilePresent(final String path) {
		// An empty path is rejected before any file lookup, and a missing cache service means
		// nothing counts as cached.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track if the service plays the same playlist.
	 * @param newPlaylist the new playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.checkState();
				// When the service plays a playlist that does not match the activity's one, a new
				// playlist with a different id is not handed over at all, so foreign playback is
				// left alone.
				if (!currentPlaylist.matches(playlist)) {
					if (!currentPlaylist.hasSameId(newPlaylist)) {
						return;
					}
					// The service playlist's own index is trusted only if it still points at the
					// item the service reports as current. Otherwise the item is searched in the
					// new playlist, first as the same item, then by URI.
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// If the track cannot be found, the new playlist keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new playlist reflects the service's playback
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Fills in the track information shown in the track info dialog.
	 * @param item the audio item.
	 * @param metadata stream metadata for the item, or null.
	 */
	private void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		String streamInfo;
		// Metadata equal to StreamMetadata.empty() by reference is treated like null, and the
		// dialog shows only title and description.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				// Example: item title "Radio" and song title "Song" give "Radio", a blank line,
				// then "Song".
				trackTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackTitle = item.title;
			}
			// Any non-zero online value is shown as online.
			streamInfo = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		} else {
			trackTitle = item.title;
			streamInfo = "";
		}

		trackShoutcast = streamInfo;
		// Artist, album and year are always cleared here, so those rows are hidden in the info
		// dialog for every track shown this way.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Gets the event name that is sent to app events.
	 * @return the event name.
	 */
	private static String getEventName() {
		// Always yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Gets the activity title that is sent to analytics.
	 * @return the activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio600982_activity_title);
	}

	/**
	 * Gets the activity type that is sent to analytics.
	 * @return the activity type.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * A broadcast receiver that receives notifications from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing this activity's playlist,
			// so playback started elsewhere does not change this screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.zenmetro.lagubuatmaingame.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.STATE");
				// The player type extra is read but not used.
				intent.getIntExtra("com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE", 0);

				// valueOf throws on a null or unknown state name, so STATE_CHANGED must always
				// carry a valid STATE extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Preparing:
						// Set initial text.
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// After a stop, the title is cleared unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null) {
							blinkTask.start();
						}
						break;

					default:
						break;
				}

				// Update the adapter.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The list is redrawn on every state change so row indicators follow playback.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.zenmetro.lagubuatmaingame.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.zenmetro.lagubuatmaingame.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			} else if ("com.zenmetro.lagubuatmaingame.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Non-empty text is blanked while the
				// service is stopped and the title shows something other than the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.zenmetro.lagubuatmaingame.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * A broadcast receiver for notifications from the cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * A broadcast receiver that receives notifications from the set ringtone service.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.zenmetro.lagubuatmaingame.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * A broadcast receiver that receives notifications from the audio playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the audio service has no playlist or plays the current one.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

				// Set repeat and shuffle modes for the new playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Modes come from preferences and overwrite those stored in the loaded playlist,
				// so the user's current choice wins.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// playing was computed before this assignment, against the previous playlist;
				// after the swap the id check would compare against the new list.
				Playlist list = Audio600982_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// The new instance is handed over again when the service had no playlist or
					// the previous one, even if syncServicePlaylist returned early.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					// Update the UI.
					updateSeekBarState();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTask != null) {
							blinkTask.start();
						}
					}
				}
			} else {
				// When no saved playlist could be loaded, the playlist is rebuilt from resources
				// by expansion.
				if ("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// No saved playlist could be loaded, so expand the tracks.
					expandPlaylist();
				} else {
					if ("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
						// Whether the audio service has no playlist or plays the current one.
						boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));

						// Set repeat and shuffle modes for the new playlist.
						Playlist.RepeatMode repeatMode = getRepeatMode();
						Playlist.ShuffleMode shuffleMode = getShuffleMode();

						Playlist list = Audio600982_PlaylistManager.getCurrentPlaylist();
						if (list != null) {
							playlist = list;

							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;

							syncServicePlaylist(playlist);

							refreshList();

							updateShuffleIndicator(getShuffleMode());
							updateRepeatIndicator(getRepeatMode());

							// Same handover as after a load; the expanded playlist is not saved
							// here, because the expand request asks the manager to save it.
							if (playing) {
								audioService.setPlaylist(playlist);
								audioService.errorCount = 0;
							}
						}

						// Stop the refresh progress.
						hideRefreshMenu();
					} else {
						if ("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
							// Nothing to do for this.
						} else {
							if ("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.ERROR".equals(action)) {
								String statusName = intent.getStringExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.STATUS");
								if (statusName != null) {
									// valueOf throws on an unknown status name. Only an expansion
									// error stops the refresh progress.
									ErrorStatus errorStatus = ErrorStatus.valueOf(statusName);
									switch (errorStatus) {
										case ERROR_SAVING:
										case ERROR_LOADING:
											break;

										case ERROR_EXPANDING:
											hideRefreshMenu();
											break;

										default:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sets the shuffle mode.
	 * @param shuffleMode the shuffle mode.
	 * @param message a message that is used as a toast notification if not null or empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// The activity's list is shuffled here. The service's list is shuffled below only when
			// it is a different instance, so one shared object is never shuffled twice.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !currentPlaylist.isSameInstance(playlist)) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored under PLAYLIST_MODE in the file returned by getPrefs, which
				// getShuffleMode reads back. commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode.
	 * @param repeatMode the new repeat mode.
	 * @param message a message that is used as a toast notification if not null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());

				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Opens an alert dialog to confirm an action.
	 * @param message the message to show.
	 * @param onClick a handler to be called when the user selects a button.
	 * @param onCanceled a handler to be called when the dialog is canceled.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClick, final DialogInterface.OnCancelListener onCanceled) {
		// Both buttons share one listener, so a cancel click reaches its default branch.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCanceled).create().show();
	}

	/**
	 * Requests setting a track as a ringtone, alarm, or notification sound.
	 * Requires storage permission.
	 * @param requestCode the permission request code.
	 * @param index the index of the track.
	 */
	private void requestSetRingtone(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		pendingRingtoneIndex = index;

		// The request code and index are stored first so the asynchronous permission and settings
		// results can resume the same operation.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Request permission asynchronously if necessary.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code, which onRequestPermissionsResult maps back
								// to a sound type.
								ActivityCompat.requestPermissions(Audio600982.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								pendingRingtoneIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneIndex = -1;
					}
				});
				return;
			}
			// Without a rationale the permission is requested directly; the outcome arrives in
			// onRequestPermissionsResult with this request code.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// Permission granted - we can just execute the operation.
		switch (requestCode) {
			// Codes 1, 2 and 3 mean ringtone, notification and alarm, matching the context menu
			// groups and onRequestPermissionsResult.
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}
		// Cleared after an immediate run, so onActivityResult cannot repeat it.
		permissionRequestCode = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Shows track information.
	 * @param item the audio item.
	 * @param metadata metadata for the item, or null.
	 */
	private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Cleared before posting, so cancelling the wait dialog no longer finds a task to cancel.
		pendingTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not just dismissed, so the next request
					// creates a fresh one.
					removeDialog(3);
					setTrackInfo(item, metadata);
					scrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentFromLast(item.uri);
				}
			});
		}
	}

	/**
	 * Called when an item in the list is selected.
	 * @param index the index of the item.
	 */
	@Override
	public final void onItemClick(final int index) {
		// Negative indices are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Called when a context menu is about to be displayed.
	 * @param menu the context menu to which items can be added.
	 * @param index the list index for which the context menu is being displayed.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		// Each item's id is the track index and its group id is the action; onContextItemSelected
		// decodes both. Track info is offered only when the item exists.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with phone hardware, or where that cannot
			// be determined.
			if (ringtoneMenuEnabled && isPhone()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Gets a value indicating whether the parent activity can be reached.
	 * @return true if the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Gets a value indicating whether this is a detail activity.
	 * @return false because this is not a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Gets the class names of the parent activities.
	 * @return the list of names.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Notification from the toolbar that its colors are ready.
	 */
	@Override
	protected void onToolbarSwatchReady(final int color, final int textColor) {
		// -1 means no toolbar color, so the music controls keep their background.
		if (color != -1) {
			// Music controls color.
			toolbarColor = color;

			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * Determines whether custom window color should be handled by this class.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Gets whether the activity is toolbar based.
	 * @return true if activity is toolbar based.
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio600982_activity_title);

		ViewStub musicViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicViewStub != null) {
			musicViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its own layout, which must be
			// music_controls so onToolbarSwatchReady can find it as a LinearLayout.
			musicViewStub.setInflatedId(View.NO_ID);
			View stubView = musicViewStub.inflate();
			if (stubView == null) {
				musicViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleResId == -1) {
			appTitleResId = AppTitle.getTitleResId(this);
		}

		boolean trackInfoPending = false;

		if (savedInstanceState != null) {
			boolean showInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showInfo;

			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending track means the info lookup was in progress, so it counts as
			// showing info.
			if (pendingTrack != null) {
				showInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			trackInfoPending = showInfo;
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play only on a fresh launch that did not come from the notification; a recreated
		// activity or a notification tap never starts playback.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// No second load is started while the playlist manager is still loading; the broadcast
		// from the running load updates this activity.
		if (!Audio600982_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio600982_track_types, R.array.Audio600982_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// The saved playlist may be at most one day old (86,400,000 ms), or must be fresh
				// when the track info dialog is showing or pending.
				long maxAge = this.showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS;
				Intent loadPlaylistIntent = new Intent("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.action.LOAD", null, this, Audio600982_PlaylistManager.class);
				loadPlaylistIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", "Audio600982_playlist.json");
				loadPlaylistIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadPlaylistIntent);
			} else {
				// A non-expandable playlist is built directly from the resource arrays, with modes
				// taken from preferences.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.path = "Audio600982/" + "playlist_1039187_748712_600982";
				Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio600982_track_files, R.array.Audio600982_track_titles, R.array.Audio600982_track_descriptions, R.array.Audio600982_track_types);
				tracksBuilder.automationMode = Playlist.AutomationMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode(); // Set from preferences.
				tracksBuilder.repeatMode = getRepeatMode(); // Set from preferences.
				// The id is the class name, so hasSameId ties the service's playlist back to this
				// activity.
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// On recreation these flags were already restored from the saved state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio600982_track_types, R.array.Audio600982_track_files);
				needRefreshAction = playlistExpandable;
			}

			// A running expansion shows its refresh progress again.
			if (Audio600982_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		// Volume keys adjust the music stream while this activity is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdHelper.prepareContentAd();
		WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = mgr.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Called when an item from the options menu is selected.
	 * @param item the menu item selected.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.share:
				String msg = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					// The placeholder no_track text is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isUriShareable()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						msg = describeItem(playlist.getCurrentItem());
					}
				}

				// Fallback: "listening to" the app title.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppTitle.getTitle(this, appTitleResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(shareIntent);
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopTrackIntent);
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle and repeat cases leave handled false after acting, or when there is
				// no playlist, so super also sees the item.
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

	/**
	 * Shows either the play or the pause button.
	 * @param visible true to show the pause button while playing the current playlist.
	 */
	private void updatePlayPauseButtons(final boolean visible) {
		// The pause button is shown only while the request is to show it and the service plays
		// this playlist; otherwise play is shown.
		boolean active = visible && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(active ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Prepares the dialog box for use. Always called just before the dialog is shown.
	 * @param id the ID of the dialog.
	 * @param dialog the dialog object.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is the track info view and dialog 3 is the progress dialog for the lookup.
		// Empty fields hide their heading, divider and text.
		if (id == 2) {
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A missing or empty title shows track_has_no_title.
					titleText.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle : getString(R.string.track_has_no_title));
				}

				// Show or hide the artist.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (this.trackArtist != null && this.trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// Show or hide the album.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				// Show or hide the year.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (this.trackYear != null && this.trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				// Show or hide the stream information.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				// Show or hide the description.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (this.trackDescription != null && this.trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text is laid out,
							// restoring the scrollY saved in onSaveInstanceState.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, scrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Start getting the information for the pending track.
			AudioItem item = this.pendingTrack;
			if (item != null) {
				// Stream metadata is fetched only when the URI is not lastBad7Html; otherwise the
				// dialog opens at once with empty metadata.
				if (item.type.isLiveStream()) {
					if (isDifferentFromLast(item.uri)) {
						this.pendingTrack = item;
						Audio600982StreamMetadataCallback callback = new Audio600982StreamMetadataCallback(this, item);
						StreamMetadataTask task = new StreamMetadataTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.pendingTrack = item;
				Audio600982TrackDetailsCallback callback = new Audio600982TrackDetailsCallback(this, item);
				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(callback);
					pendingTask = task;
					try {
						String uri = item.uri;
						String audioFolder = playlist.audioFolder;
						// Asset tracks are opened relative to the playlist's audio folder when it
						// is set, for example "folder/track.mp3".
						String assetName = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						this.pendingTrack = null;
						if (handler != null) {
							handler.post(new Audio600982BasicTrackInfo(this, item));
						}
						return;
					}
				}
				FileMetadataTask task = new FileMetadataTask(callback);
				pendingTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// With no pending track, for example after a restore without one, a failure is posted.
			if (handler != null) {
				handler.post(new Audio600982TrackInfoFailure(this));
			}
		}
	}

	/**
	 * Creates the track info and progress dialogs.
	 * @param id the id of the dialog.
	 * @return the new Dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// Kept in a field because onPrepareDialog and onSaveInstanceState read the views
				// of this dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				ProgressDialog waitDialog = new ProgressDialog(this);
				waitDialog.setMessage(getString(R.string.getting_track_info));
				waitDialog.setIndeterminate(true);

				waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancel only acts while a task is running; otherwise the dialog closes
						// and stays cached.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});

				dialog = waitDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Returns a value indicating whether the string is different from the last stream.
	 * @param uri the string to check.
	 * @return true if the uri is not null and different.
	 */
	private boolean isDifferentFromLast(final String uri) {
		// A null URI is never different, so it never triggers a fetch. While lastBad7Html is null,
		// every non-null URI counts as different.
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * Gets a value indicating whether the device is a phone.
	 * @return true if the device has a phone, or if it cannot be determined.
	 */
	private boolean isPhone() {
		// Defaults to true when no TelephonyManager is available.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Called when a view has been clicked.
	 * @param v the view that was clicked.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service first, so the service starts
					// on this activity's tracks.
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;

					Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is requested.
					int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
					playTrackIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.TRACK_INDEX", trackIndex);
					playTrackIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE", 0);
					startService(playTrackIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				if (id == R.id.pause) {
					if (audioService != null) {
						Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseTrackIntent);
					}
				} else {
					if (id == R.id.stop) {
						if (audioService != null) {
							Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopTrackIntent);
						}
					} else {
						// Previous and next go to the service while it plays this playlist;
						// otherwise only the local cursor moves and the list is redrawn.
						if (id == R.id.prev) {
							// Play the previous track.
							if (isPlayingCurrentPlaylist()) {
								Intent prevTrackIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
								startService(prevTrackIntent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (id == R.id.next) {
								// Play the next track.
								if (isPlayingCurrentPlaylist()) {
									Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
									startService(nextTrackIntent);
								} else {
									if (playlist != null) {
										playlist.next(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								if (id == R.id.indicator_shuffle) {
									// Toggle the shuffle mode.
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (id == R.id.indicator_repeat) {
										// Toggle the repeat mode.
										Playlist.RepeatMode currentRepeatMode = getRepeatMode();
										// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS,
										// then back to OFF.
										switch (currentRepeatMode) {
											case OFF:
												setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
												break;
											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Called when a context menu item is selected.
	 * @param item the menu item that was selected.
	 * @return true if it was handled.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AudioItem audioItem;

		// The item id carries the track index; -1 marks items not added by onCreateContextMenu.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		boolean logEvent = false;
		switch (group) {
			case 1:
				if (ringtoneMenuEnabled) {
					// On API 23 and later, write-settings access is obtained first.
					// requestSetRingtone then checks storage permission.
					if (canWriteSettings()) {
						requestSetRingtone(1, index);
					} else {
						requestWriteSettings(1, index);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(2, index);
					} else {
						requestWriteSettings(2, index);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetRingtone(3, index);
					} else {
						requestWriteSettings(3, index);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					AudioItem trackToShare;
					if (playlist != null) {
						trackToShare = playlist.getItem(index);
						if (trackToShare != null) {
							String msg = describeItem(trackToShare);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppTitle.getTitle(this, appTitleResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code. With flags 0, an equal
						// intent under a reused code would return an older PendingIntent with its
						// old extras.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent intent = new Intent("com.zenmetro.lagubuatmaingame.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TRACK_INDEX", index);
						intent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYLIST_MANAGER_PREFIX", Audio600982_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TITLE", title);
						}
						Intent playlistLoadIntent = Audio600982_PlaylistManager.createLoadIntent(this, "Audio600982_playlist.json");
						intent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						// A null PendingIntent aborts with a toast but still reports the item as
						// handled.
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same download is
						// requested by starting the service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						} else {
							Intent serviceIntent = new Intent("com.zenmetro.lagubuatmaingame.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(serviceIntent);
						}
						logEvent = true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.zenmetro.lagubuatmaingame.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", audioItem.uri);
							serviceIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(index);
				logEvent = true;
				break;
			case 16:
				// Pause and stop act only on the current track of a playlist the service is
				// playing.
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					Intent pauseTrackIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseTrackIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.errorCount = 0;
					audioService.setAutoPlay(false);

					Intent stopTrackIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopTrackIntent);
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean playlistChanged = false;
					// Restarting the current track seeks to 0. For any other track only the stored
					// cache progress is reset, and only with a bound cache service.
					if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.errorCount = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						playlistChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						playlistChanged = true;
					}

					if (playlistChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
						} else {
							Intent serviceIntent = new Intent("com.zenmetro.lagubuatmaingame.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", audioItem.uri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Gets the repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf returns a constant or throws on an unknown name, so the fallbacks below run
			// only when prefs is null.
			String repeatModeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(repeatModeValue);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	/**
	 * Gets the shuffle mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleModeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(shuffleModeValue);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					result = audioService.getShuffleMode();
				} else {
					result = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return result;
	}

	/**
	 * Gets the preferences.
	 * @return the preferences if available.
	 */
	private SharedPreferences getPrefs() {
		// Repeat and shuffle modes live in this named file; the list position uses getPreferences,
		// which is per activity.
		return getSharedPreferences("com.zenmetro.lagubuatmaingame.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the toolbar colors to the music controls.
	 */
	private void applyToolbarColors(final int textColor) {
		// Save primary color.
		if (textColor == -1) {
			// -1 means no text color was supplied, so it is taken from the toolbar theme. A theme
			// id of 0 keeps the previous primary color.
			int theme = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeHelper.getPrimaryTextColor(ThemeHelper.wrapTheme(this, theme));
			}
		} else {
			primaryColor = textColor;
		}

		// Save secondary color.
		this.secondaryColor = primaryColor;
		// The secondary color defaults to the primary one unless the toolbar theme supplies it.
		int themeResId = ThemeHelper.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			this.secondaryColor = ThemeHelper.getSecondaryTextColor(ThemeHelper.wrapTheme(this, themeResId), primaryColor);
		}

		// Update icon color.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Update track title color.
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		// Update time color.
		titleView = (TextView)findViewById(R.id.time_current);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		// Update prev / next.
		ImageView indicator = (ImageView)findViewById(R.id.prev);
		if (indicator != null) {
			indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.next);
		if (indicator != null) {
			indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Update shuffle / repeat indicator colors.
		indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Update total time view.
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Sets the audio item whose index is specified as the specified type of sound.
	 * @param index the track number.
	 * @param type the sound type.
	 */
	private void setAsSound(final int index, final int type) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		// External storage must be mounted before any sound can be set.
		if (!externalStorageAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}

				// Invoke a service to set the item as a sound.
				if (item == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone is refused on devices without phone hardware; notification
						// and alarm sounds are still allowed.
						if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.AUDIO_ITEM", item);
							setRingtoneIntent.putExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							setRingtoneIntent.putExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
					}
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sets the total time text.
	 * @param text the text.
	 */
	private void setTotalTime(final String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Plays the track with the specified index.
	 * @param index the track index.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			// The current index moves even if the track is not started below.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// A track is started only when the adapter has an item at that index and the service is
		// bound.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoPlay(false);
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.TRACK_INDEX", index);
			startService(playTrackIntent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// If not bound yet, binding with the play intent defers the seek bar update to
			// onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playTrackIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBarState();
		}
	}

	/**
	 * Sets the track title text.
	 * @param text the text.
	 */
	private void setTrackTitle(final String text) {
		// The text is kept even when the view is missing; onSaveInstanceState stores it.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets the current time text.
	 * @param text the text.
	 */
	private void setCurrentTime(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Stops the blink.
	 */
	private void stopBlink() {
		// Visibility is restored only when the view exists, so a blink never leaves the time
		// hidden.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * On create options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show or hide the share menu.
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Show or hide the refresh menu item.
		if (needRefreshAction) {
			// Kept so showRefreshMenu can expand it. Progress requested before the menu existed is
			// shown now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Called when options menu is about to be opened.
	 * @param menu the options menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Update the checked one.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkId = R.id.shuffle_mode_on;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					checkId = R.id.shuffle_mode_off;
				}
				menuItem = subMenu.findItem(checkId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Update the checked one.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(checkId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Updates the shuffle indicator.
	 * @param shuffleMode the shuffle mode.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int color = secondaryColor;
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			// The shuffle icon uses the primary color when on and the secondary color when off.
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the repeat indicator.
	 * @param repeatMode the repeat mode.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color = secondaryColor;
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returns a value indicating whether the player is playing from the current playlist.
	 * @return true if playing from the current playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
	}

	/**
	 * Called when the activity is about to become visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service if we aren't bound already.
		if (!serviceBound && !serviceBinding) {
			// Set before binding so a second onStart or playTrack does not bind again before the
			// connection arrives.
			serviceBinding = true;
			Intent bindIntent = new Intent("com.zenmetro.lagubuatmaingame.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			// The flag records whether bindService succeeded, so it can be true before the
			// connection arrives.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver for the audio player service if we don't have one already.
		if (audioServiceReceiver == null) {
			// Add filter to handle audio playback events.
			IntentFilter intentFilter = new IntentFilter("com.zenmetro.lagubuatmaingame.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.broadcast.ERROR");
			// The DEFAULT category is added to every filter.
			intentFilter.addCategory("android.intent.category.DEFAULT");

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Register broadcast receiver for the set ringtone service if we don't have one already.
		if (setRingtoneReceiver == null) {
			// Add filter to handle set ringtone service events.
			IntentFilter intentFilter = new IntentFilter("com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Register broadcast receiver for the playlist manager.
		if (playlistManagerReceiver == null) {
			// Add filter to handle playlist events.
			IntentFilter intentFilter = new IntentFilter("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBarState();
	}

	/**
	 * Called when the activity is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless it is already being saved.
		if (playlistExpandable && !Audio600982_PlaylistManager.isSaving(this)) {
			// The playlist is saved on stop when it is expandable, unless a save is already
			// running.
			savePlaylist();
		}

		// Cancel cache sync operation if we have one.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbind from the audio service if we are bound.
		if (serviceBound || serviceBinding) {
			// Unbinds even while a bind is still pending, because bindService was already called.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister the broadcast receiver for the audio player service.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the broadcast receiver for the "set ringtone" service.
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the broadcast receiver for the playlist manager.
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear UI references.
		trackTitleView = null;
		// View references are dropped and looked up again on next use.
		seekBar = null;

		hideRefreshMenu();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Called when the activity is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// The list scroll position and playback state are saved every time the activity pauses.
		savePlaylistState();

		isRetained = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdHelper.prepareContentAd();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Records that this instance is handed across a configuration change; onPause clears it.
		isRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Cancels the pending metadata task and releases the audio service before the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		// A running metadata task is cancelled so it cannot call back into this destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the track info and playlist state.
	 * @param outState a Bundle in which to place your saved state.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// The pending track is stored so onCreate can resume the info lookup after recreation.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll position is captured only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				scrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Continues a pending ringtone operation when returning from the write settings screen.
	 * @param requestCode the request code.
	 * @param resultCode the result code.
	 * @param data the result data.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// 50 is the request code used in requestWriteSettings.
		if (requestCode == 50) {
			// Request number returned from the settings activity.
			if (canWriteSettings()) {
				// Can write settings. If we have a pending ringtone operation, we can do it.
				if (permissionRequestCode != -1 && pendingRingtoneIndex != -1) {
					// Resumes the stored request; storage permission is checked next.
					requestSetRingtone(permissionRequestCode, pendingRingtoneIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the playlist into the adapter and auto-plays a track if requested.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600982);
			recyclerView.setAdapter(adapter);
		} else {
			// Update the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the scroll position saved by savePlaylistState.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play track, if requested.
		if (playlist != null) {
			if (audioService != null) {
				// Here an explicit track only starts if the service is stopped or paused on
				// another playlist, unlike onServiceConnected, which plays it unconditionally.
				if (autoPlayTrack >= 0) {
					// Start playing only if stopped, or paused on another playlist.
					boolean playing = playlist.hasSameId(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						// Start playing only if stopped, or paused on another playlist.
						boolean playing = playlist.hasSameId(audioService.getPlaylist());
						if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}
	}

	/**
	 * Saves the playlist state.
	 */
	private void savePlaylistState() {
		// Get the index of the first visible position.
		if (layoutManager != null) {
			// -1 means no item is completely visible, so 0 is saved instead.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			// Save values in shared preferences.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Player state name and current index are saved with the list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Returns a value indicating if the app can write settings.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		// Before API 23, writing settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Asks the user to allow writing settings.
	 * @param requestCode the request code for the permission.
	 * @param index the index of the track.
	 */
	private void requestWriteSettings(final int requestCode, final int index) {
		permissionRequestCode = requestCode;
		pendingRingtoneIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI opens this app's own write-settings page.
						permissionIntent.setData(Uri.parse("package:com.zenmetro.lagubuatmaingame"));
						startActivityForResult(permissionIntent, 50);
						break;
					default:
						permissionRequestCode = -1;
						pendingRingtoneIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneIndex = -1;
			}
		});
	}

	/**
	 * Called with the result of a permission request.
	 * @param requestCode the request code supplied in the request.
	 * @param permissions the permissions.
	 * @param grantResults the grant results.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as when the request is interrupted, sets nothing.
				// The pending request is cleared in every case.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingRingtoneIndex = -1;
	}

	/**
	 * Returns a string for the specific ring type.
	 * @param type the ring type.
	 * @return the ring type name.
	 */
	private String getSoundTypeName(final int type) {
		int resourceId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types are accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	/**
	 * Shows a toast notification.
	 * @param text the text to display.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			// One toast is reused, so quick toggles replace its text instead of queueing several
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Asks the playlist manager to expand the default playlist.
	 */
	private void expandPlaylist() {
		// The application context is used so the request does not hold on to this activity.
		Intent loadIntent = new Intent("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600982_PlaylistManager.class);
		// Create the default playlist.
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.path = "Audio600982/" + "playlist_1039187_748712_600982";
		playlistBuilder.automationMode = Playlist.AutomationMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode(); // Set from preferences.
		playlistBuilder.repeatMode = getRepeatMode(); // Set from preferences.
		playlistBuilder.id = getClass().getName();

		// The default playlist is placed in the manager before the service starts, because the
		// expansion works on the current playlist.
		Audio600982_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// Add the resources of the default playlist as extras.
		loadIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600982_track_files);
		loadIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600982_track_titles);
		loadIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600982_track_descriptions);
		loadIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600982_track_types);
		// SAVE_AFTER_EXPANDING asks the manager to save the expanded playlist itself.
		loadIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", "Audio600982_playlist.json");

		// When expanding on-demand, tell it to save the playlist.
		loadIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		// Show the refresh progress.
		showRefreshMenu();
	}

	/**
	 * Saves the playlist.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.action.SAVE", null, this, Audio600982_PlaylistManager.class);
		// The manager saves whatever playlist is current, so setCurrentPlaylist must run before
		// startService.
		saveIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", "Audio600982_playlist.json");

		// Set the playlist into the playlist manager so it can access the current playlist data.
		Audio600982_PlaylistManager.setCurrentPlaylist(playlist);

		// Start the service to save the playlist.
		startService(saveIntent);
	}

	/**
	 * Stops the refresh progress on the refresh menu item.
	 */
	private void hideRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	/**
	 * Shows the refresh progress on the refresh menu item, or remembers to do so once the menu is created.
	 */
	private void showRefreshMenu() {
		if (refreshItem != null) {
			// The expanded action view serves as refresh progress. If the menu does not exist yet,
			// the request is kept for onCreateOptionsMenu.
			MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Updates the seek bar UI state based on current playing state.
	 */
	private void updateSeekBarState() {
		// The seek bar is looked up again on every call, because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// Enable the seek bar.
				seekBar.setEnabled(true);

				// Get position details.
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when none is set yet or the
					// placeholder no_track text is shown, so an error message set earlier stays
					// visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}

					// Set the current position.
					int pos = audioService.getPosition();
					String text;
					// A position or duration of -1 means unknown and is shown as 0:00 instead of
					// being formatted.
					if (pos == -1) {
						seekBar.setProgress(0);
						text = "0:00";
					} else {
						seekBar.setProgress(pos);
						text = TimeFormatter.format(pos);
					}
					setCurrentTime(text);

					// Set the total time.
					pos = audioService.getDuration();
					text = pos == -1 ? "0:00" : TimeFormatter.format(pos);
					setTotalTime(text);

					// If it is playing then update the progress.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seek if the user changes the position directly.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only user drags seek, and only while the service plays this playlist.
						// The time label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				// Update the play and pause buttons.
				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				// Disable the seek bar while not playing the current playlist.
				seekBar.setEnabled(false);

				// Set position to zero.
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Synchronizes the cache status of the playlist items with the cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set this field before execute: doInBackground reads activity and its services with no
		 * null check on activity itself.
		 */
		Audio600982 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePrefs.isPermanentCacheEnabled();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
					// When the service is not playing this playlist, every item is compared with
					// AudioItem.getEmpty() instead of a real current item.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.getEmpty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A completed entry whose file is missing, or whose permanent
								// cache is disabled, loses its completed flag. A DOWNLOADED status
								// without the flag is settled the other way: completed if the file
								// exists, NONE if not.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath))) {
										activity.audioCacheService.setCompleted(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries are only restarted when auto-download is on, and
								// never for live streams or uncacheable items. An entry still
								// marked PLAYING or STREAMING that is not the service's current
								// track is reset to STOPPED.
								if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. A stopped current track keeps
							// whatever status it had, through the continue below.
							if (playingPlaylist && isCurrent) {
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only the completed flags are reconciled;
					// playback statuses are left untouched.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setCompleted(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.audioCacheService.setCompleted(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task never refreshes the list, even if it had already changed cache
			// entries.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
