/*
 * Shows a playlist screen: tracks appear in a RecyclerView through PlaylistAdapter, the control
 * buttons send Intents to a bound AudioService, and the seek bar, time labels, title and mode
 * icons mirror that service's state. The playlist is either built at once from resource arrays, or
 * loaded and expanded by Audio600984_PlaylistManager, whose results come back as local broadcasts
 * to PlaylistManagerReceiver. onStart binds the player and cache services and registers three
 * receivers, and onStop saves, unbinds and unregisters them. Context actions fetch track details
 * in background tasks, share text, manage cached copies, or set a ringtone after settings and
 * storage permissions.
 */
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
 * Implements the click listener for the control buttons and PlaylistAdapter's item-click and
 * context-menu callbacks, which is why refreshPlaylistView builds the adapter with this activity
 * passed three times.
 */
public class Audio600984 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean listenerReady = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it, with the fixed key
     * "material", and returns its answer unchanged.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    // Cache data file
    private static final String CACHEFILE = "Audio600984_cache.dat";
    /**
     * File name handed to the playlist manager for LOAD in onCreate, SAVE in savePlaylist and
     * EXPAND in expandPlaylist, and also used to build the load Intent that travels with a
     * download-and-play request.
     */
    private static final String PLAYLISTFILE = "Audio600984_playlist.json";
    // Constants used for saving state
    private static final String PREF_LISTINDEX = "listIndex";
    /**
     * Written by savePlaybackState next to the list index, from the playlist's player state name
     * and current index; these go into the activity-private preferences from getPreferences, not
     * the named file from getPrefs.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Repeat and shuffle modes are stored as enum names in the getPrefs file and parsed back with
     * valueOf, so renaming an enum constant makes valueOf throw on a value saved before the
     * rename.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key for the title text; onCreate restores it through setTrackTitle so the shown title
     * survives recreation.
     */
    private static final String SAVED_STATUS_TEXT = "StatusText";
    // Names for dialogs we show
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while track details are fetched; onPrepareDialog starts the fetch for
     * it and showTrackInfoLater removes it before showing DIALOG_TRACK_INFO.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate;
     * SAVED_GETTING_TRACK_INFO holds the Parcelable pendingItem rather than a boolean, so a
     * non-null item after recreation marks a fetch that was still in progress.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // Background color of the music controls
    private int toolbarColor;
    // Text shown as the track title
    private String statusText;

    // Play service controller
    private AudioService audioService;
    // Broadcast receiver objects
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from bindService's return value in onStart, so it turns true when the bind is accepted,
     * before onServiceConnected runs; onServiceDisconnected and onStop clear it so the next
     * onStart binds again.
     */
    private boolean cacheServiceBound;
    // Cache service controller
    private AudioCacheService cacheService;
    /**
     * The three receivers are non-null exactly while they are registered with localBroadcast,
     * between onStart and onStop; the null checks in those two methods keep each receiver from
     * being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained first thing in onCreate because onStart registers and onStop unregisters every
     * receiver through it.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    // View for track info used in dialog
    private View trackInfoView;
    // Scroll view position for track info
    int trackInfoScrollY;
    // Track info to show in dialog
    String trackInfoTitle;
    /**
     * The track detail strings are filled by showTrackInfo, rendered by onPrepareDialog and saved
     * in the instance state bundle, so the info dialog can be rebuilt with the same text after
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track item being processed to retrieve info
    AudioItem pendingItem;
    // Async task that asynchronously retrieves track info
    MetadataTask infoTask;

    // Last stream whose 7.html status page could not be read
    volatile String lastBad7Html;
    // Track if playlist is expandable
    private boolean playlistExpandable;

    // True if this is the first time the activity is shown
    private boolean initialLoad;

    // Track if we're currently changing configuration
    private boolean configChanging;

    // The RecyclerView we use to show the playlist
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the saved list position in refreshPlaylistView and to read the first
     * fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    // Refresh menu item and its animation state
    private MenuItem refreshItem;
    /**
     * True when a refresh animation was asked for but refreshItem did not exist yet;
     * onCreateOptionsMenu starts the animation once the menu item is found, and the flag is saved
     * across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set only for an
     * expandable playlist.
     */
    private boolean needRefresh;

    // Track info dialog is showing
    boolean showingTrackInfo;

    // The current Playlist
    private Playlist playlist;
    private CacheObserver cacheObserver;

    // SeekBar that shows the progress of the current MP3 and allows seeking in it
    private SeekBar seekBar;

    // Text object we use to set the current position of playing track
    private TextView currentTimeView;

    // Text object we use to set the total length of playing track
    private TextView totalTimeView;

    // Text object we use to set the current title for the playing track
    private TextView trackTitleView;

    // Button controls
    private ImageButton playButton;
    /**
     * updatePlayPauseButtons keeps exactly one of the play and pause buttons visible; both are
     * looked up lazily and stay null if the layout lacks them.
     */
    private ImageButton pauseButton;

    /**
     * -1 means the title resource has not been looked up yet; onCreate resolves it once through
     * AppTitle for the share fallback text.
     */
    int appTitleResId = -1;

    // Pending request code and position for setting a sound
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingPosition carry a sound
     * request across the settings screen and the permission prompt; -1 in either means nothing is
     * pending, and every path that finishes or declines resets both.
     */
    private int pendingPosition = -1;

    // The player type being used
    private PlayerType currentPlayerType = PlayerType.STREAM;

    // Reusable Toast object
    private Toast toast = null;

    // Primary text color used in player
    private int primaryTextColor = 0xDFFFFFFF;
    // Accent text color used in player
    private int accentTextColor = 0xDFFFFFFF;

    // Track if PlayerService is bound to and PlayerService is connected
    private boolean serviceBound = false;

    // Track that we're waiting for connection
    private boolean bindRequested = false;

    // Ringtone ability
    private boolean ringtoneEnabled = true;

    // Notification sound ability
    private boolean notificationEnabled = true;

    // Alarm sound ability
    private boolean alarmEnabled = true;

    // Share ability
    private boolean shareEnabled = true;

    // Track if we should show the sharing menu option
    private boolean shareMenuEnabled = true;

    // Blinking function
    private boolean blinkVisible = false;

    // Handler used to post work to the UI thread
    private final Handler handler = new Handler();

    /** Last screen rotation */
    private int rotation = -1;

    /** Track to auto-play */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the service is recorded, the controls are refreshed, and the activity's
        // playlist is reconciled with the one the service already holds before any auto-play is
        // considered.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is this app's LocalBinder, whose serviceReference yields the
            // AudioService; the cast fails for any other binder type.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            shouldLogProgress();
            // A service paused on this playlist makes the current-time label blink, the same cue
            // AudioServiceReceiver gives for a Paused state.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist with the same id means the service already works on
                // this screen's list, so the activity adopts the service's instance; both then
                // share one current index and state, and the adapter is pointed at it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.hasSameId(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no playlist, or an empty one, in the service, the activity's playlist
                    // is handed over so later play requests have something to index.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(isCacheSyncEnabled());
                }
                isCacheSyncEnabled();
                // A track requested through the launch Intent wins over the first-track start;
                // clearing initialLoad here stops refreshPlaylistView from starting track 0
                // afterwards.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    initialLoad = false;
                } else if (initialLoad) {
                    // Start playing first item if service is not busy
                    boolean playingCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                    // Track 0 starts only when the service is idle for this screen: stopped, or
                    // paused on another playlist. Example: paused on a list with another id gives
                    // playingCurrentPlaylist false and starts track 0; paused on this id leaves it
                    // paused.
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !playingCurrentPlaylist) {
                        playTrackAt(0);
                    }
                    // initialLoad is cleared whether or not a track started, so later
                    // reconnections never start track 0.
                    initialLoad = false;
                }
            }
            // Mode icons are redrawn from the saved preferences on each connection.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService is left as it is and set to null in
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service link: the connection records the service and prepares its cache files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The service first selects the shared cache file and then merges this screen's own
            // CACHEFILE; the two calls keep that order.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeCache(CACHEFILE);
            isCacheSyncEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind again; cacheService itself keeps its
            // last reference.
            cacheServiceBound = false;
            cacheObserver = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; startBlink runs it
     * while paused, and resetBlink stops it and leaves the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The label may not be looked up yet, in which case the tick does nothing and
            // blinkVisible stays unchanged.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the current time indicator while playing
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling tick started by updatePlaybackUi: each run copies the service position
        // to the seek bar and label and posts itself again one second later, but only while the
        // service reports playing.
        @Override
        public void run() {
            if (audioService != null) {
                // Update the progress bar
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; ProgressBar clamps it to its minimum,
                    // and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // Once playback pauses or stops, the chain ends; the next updatePlaybackUi
                    // call starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                shouldLogProgress();
            }
        }
    };

    /**
     * Static entry that forwards to the private showTrackInfoLater, so code holding only an
     * Audio600984 reference can finish a track info fetch.
     */
    static void showTrackInfoLater(Audio600984 activity, AudioItem item, StreamMetadata metadata) {
        activity.showTrackInfoLater(item, metadata);
    }

    /**
     * These static helpers each clear one field of the given activity and return the cleared
     * value, 0 or null, so a caller can use the reset as an expression.
     */
    static int resetTrackInfoScrollY(final Audio600984 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clearing pendingItem alone does not stop infoTask; clearInfoTask drops that reference
     * separately.
     */
    static AudioItem clearPendingItem(final Audio600984 audio) {
        audio.pendingItem = null;
        return null;
    }

    static MetadataTask clearInfoTask(final Audio600984 audio) {
        audio.infoTask = null;
        return null;
    }

    /**
     * Builds the screen: wires the controls, restores saved dialog and refresh state, reads launch
     * extras, then either builds the playlist at once or starts the playlist manager, whose
     * broadcast later supplies it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio600984_activity_title);

        // Inflate the music controls
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The stub exists only before its first inflation; with NO_ID the inflated root keeps the
        // id from the music_controls layout instead of taking one from the stub.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            // A null result hides the stub so no empty area is left where the controls would be.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are found lazily, here and in updatePlayPauseButtons, and every listener
        // goes to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the RecyclerView that will contain the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, so it can skip a full layout on
        // each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);
        // Set up a LayoutManager for scrolling the list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once and kept for the share fallback text.
        if (appTitleResId == -1) {
            appTitleResId = AppTitle.getTitleResId(this);
        }

        // True when the info dialog was showing or its fetch was in progress; it forces a fresh
        // playlist load further down.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Restore dialog display status
            trackInfoPending = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A restored pendingItem marks a fetch that was running when the previous instance
            // went away.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            // Get saved dialog info and scroll position
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the status text
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // refreshAnimating and needRefresh are restored so onCreateOptionsMenu can rebuild the
            // refresh item and its animation.
            refreshAnimating = savedInstanceState.getBoolean(SAVED_REFRESH_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        // Process intent
        boolean fromNotification;
        // AutoPlayTrack -1 means no auto-play; fromNotification suppresses the first-track start.
        Intent intent = getIntent();
        if (intent != null) {

            // Set up track to auto-play (-1 = no auto-play)
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Only a fresh launch that did not come from the notification counts as an initial load,
        // so recreation and notification taps never start track 0 on their own.
        initialLoad = savedInstanceState == null && !fromNotification;

        // A load already running from an earlier instance is not started again; this instance only
        // restores its flags and waits for the manager's broadcast.
        if (!Audio600984_PlaylistManager.isLoading(this)) {

            // An expandable playlist comes from Audio600984_PlaylistManager: the LOAD action names
            // PLAYLISTFILE, and its result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
            // which triggers expandPlaylist.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio600984_track_types, R.array.Audio600984_track_files);
            if (playlistExpandable) {

                // needRefresh keeps the refresh menu item for an expandable playlist.
                needRefresh = true;

                // Refresh immediately if track info is involved, otherwise accept a day-old playlist
                long ageLimit = (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);

                // Start the service that loads the playlist
                Intent svc = new Intent("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.action.LOAD",
                        null, this, Audio600984_PlaylistManager.class);
                svc.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", PLAYLISTFILE);
                // The age limit is normally DAY_IN_MILLIS, 86,400,000 ms, and 0 while track info
                // is showing or pending.
                svc.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
                startService(svc);
            } else {
                // Build the playlist from the resource arrays
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio600984/playlist_1039187_748712_600984";
                builder = builder.addTracks(this,
                        R.array.Audio600984_track_files, R.array.Audio600984_track_titles,
                        R.array.Audio600984_track_descriptions, R.array.Audio600984_track_types
                );
                builder.automationMode = Playlist.AutomationMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                // The class name serves as the playlist id; hasSameId compares against it to tell
                // whether the service is playing this screen's list, and expandPlaylist gives its
                // base playlist the same id.
                builder.id = getClass().getName();
                playlist = builder.build();
                // refreshPlaylistView skips its playback step while no service is connected; the
                // first-track start then happens in onServiceConnected.
                refreshPlaylistView();
            }

        } else {

            // On recreation these flags came from the bundle, so they are recomputed only on a
            // fresh launch.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio600984_track_types, R.array.Audio600984_track_files);
            }

            // If an expansion is pending, start the refresh animation
            if (Audio600984_PlaylistManager.isExpanding(this)) {
                // An expansion still running gets its animation back; while refreshItem is null
                // the call only sets refreshAnimating for onCreateOptionsMenu.
                startRefreshAnimation();
            }
        }

        // Allow volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdHelper.refresh();

        // Get the current rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The default display can be null, in which case rotation stays -1.
        if (display != null) {
            rotation = display.getRotation();
        }

        // Make sure buttons, icons, and other widgets are correctly themed
        applyThemeColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads resume on restart only when the playlist is expandable.
        if (playlistExpandable) {
            AdHelper.resume();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Called during a configuration change between onStop and onDestroy; configChanging then
        // stays true until the next onPause clears it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save activity's instance state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Every value written here has a matching read in onCreate.
        super.onSaveInstanceState(outState);

        // If we are getting track info, save the selected item
        if (pendingItem != null) {
            // Only a running fetch writes this key, so a missing key restores as a null
            // pendingItem.
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
        }

        // Save the last stream whose 7.html status page could not be read
        outState.putString("LastBad7Html", lastBad7Html);

        // If we're showing track info,
        // save its track info and scroll position.
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean(SAVED_REFRESH_ACTION_READY, refreshAnimating);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // Text to show on the message bar
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    @Override
    protected void onDestroy() {
        // Stop any pending retrieval task for track info
        if (infoTask != null) {
            // cancel(true) may interrupt the fetch's worker thread, and both references are
            // dropped so no fetch state outlives the activity.
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // The service reference is cleared only here; the binding itself was already released in
        // onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Each pause records the list position and player state for refreshPlaylistView to restore.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save player state
        savePlaybackState();

        // Ends the configuration-change window opened in onRetainCustomNonConfigurationInstance.
        configChanging = false;
    }

    /**
     * Binds the player and cache services and registers the receivers; onStop undoes each step, so
     * they happen once per visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        currentPlayerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            // Start the service and bind to it
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the binding Intent
            // carries the START action and a player type extra.
            Intent startIntent = new Intent("com.zenmetro.lagubuatmaingame.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes bindService's return value, so a refused bind leaves it
            // false and is tried again on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // If the AudioServiceReceiver is not running, start it
        if (audioReceiver == null) {

            // The audio receiver listens for five service actions: state, now-playing text,
            // position, track change and error; AudioServiceReceiver acts on all of them except
            // track change.
            IntentFilter audioFilter = new IntentFilter("com.zenmetro.lagubuatmaingame.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.zenmetro.lagubuatmaingame.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.zenmetro.lagubuatmaingame.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.zenmetro.lagubuatmaingame.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.zenmetro.lagubuatmaingame.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, audioFilter);
            }
        }

        // If the SetRingtoneReceiver is not running, start it
        if (ringtoneReceiver == null) {

            // Ringtone results arrive as RINGTONE_SET or ERROR.
            IntentFilter ringtoneFilter = new IntentFilter("com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.zenmetro.lagubuatmaingame.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // If the playlist manager receiver is not running, start it
        if (playlistReceiver == null) {

            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter playlistFilter = new IntentFilter("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // With no connected service this resets the controls to the no-track state;
        // onServiceConnected refreshes them again once the service is available.
        updatePlaybackUi();
    }

    /**
     * Releases what onStart set up: saves the playlist, cancels the sync task, unbinds both
     * services, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving one.
        if (playlistExpandable && !Audio600984_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop any pending sync task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the Service if it is running
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but not yet connected, so no
            // connection is left behind.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // If the AudioServiceReceiver is running, stop it
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // If the SetRingtoneReceiver is running, stop it
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // If the playlist manager receiver is running, stop it
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes the next setTrackTitle or updatePlaybackUi look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        // Stop animator if it's running
        stopRefreshAnimation();
    }

    /**
     * Builds the menu: share is pinned to the action bar when enabled, and the refresh item stays
     * only for an expandable playlist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            // Configure the share menu item
            MenuItem share = menu.findItem(R.id.share);
            // The share item always shows on the action bar with the share icon.
            if (share != null) {

                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {

                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up animation for refresh icon
        if (needRefresh) {
            // Keeping refreshItem lets startRefreshAnimation and stopRefreshAnimation reach it,
            // and a deferred animation starts now that the item exists.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            // refreshItem is nulled along with the removed item, so later animation calls only
            // toggle the flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat items always follow the
     * saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check the item for the saved shuffle state
        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu shuffleMenu = shuffleSubmenuItem.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL checks the off item; any other shuffle mode checks the on item.
                MenuItem shuffleItem = shuffleMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the item for the saved repeat state
        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu repeatMenu = repeatSubmenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                // OFF, and any mode not listed, checks the off item.
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not handled here, and the two shuffle items, go on to the
     * superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Shows a fixed message only; no track lookup happens here.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saving the list position first lets the reloaded list scroll back to the same row.
            case R.id.refresh:
                savePlaybackState();

                // Refresh playlist
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Repeat items need a playlist; without one they go on to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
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
            case R.id.share: {
                String text = "";
                // Share text prefers the service's now-playing title, skipping the no_track
                // placeholder, then appends the URI of a shareable current item after a space;
                // without a prepared service it describes the playlist's current item instead.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }

                // With nothing to describe, the text falls back to listening_to formatted with the
                // app title.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitle.getTitle(this, appTitleResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            // Shuffle items change the mode but leave handled false, so the superclass still sees
            // the selection.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is sent as a service Intent built from the service's own stop action name.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Called when the context menu for a track is being built.
     *
     * @param menu     The context menu that is being built
     * @param position The position of the selected track
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {

        // Each added item carries the track position as its item id and the action as its group
        // id: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes
        // both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Info is offered only when the position yields an item; otherwise the header
                // falls back to a generic title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs telephony as well as its flag; notification, alarm and share need
            // only their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a context menu option for a track is selected.
     * The item ID holds the track position and the group ID the chosen action.
     *
     * @param item The context menu item that was selected.
     * @return true if the choice was consumed here
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Position of track
        final int trackPosition = item.getItemId();

        // Trap for bad track index
        if (trackPosition == -1) {
            // -1 is not a track position, so the superclass handles the item.
            return super.onContextItemSelected(item);
        }

        Intent intent;

        // The group id picks the action and the item id gives the track position.
        switch (item.getGroupId()) {

            // Info: the item is stored in pendingItem and the progress dialog is shown;
            // onPrepareDialog then starts the fetch for it.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem entry = playlist.getItem(trackPosition);
                    if (entry != null) {
                        entry.type.isLiveStream();

                        // Store selected item
                        pendingItem = entry;

                        // Show dialog
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Sound items need two grants in turn: write-settings access through the system
            // settings screen, then storage permission; handleWriteSettingsPermission records the
            // request so onActivityResult can continue with handleSoundPermission.
            case 1:
                if (ringtoneEnabled) {

                    // Make sure we can set ringtone
                    if (canWriteSettings()) {
                        handleSoundPermission(1, trackPosition);
                    } else {
                        handleWriteSettingsPermission(1, trackPosition);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {

                    // Make sure we can set notification sound
                    if (canWriteSettings()) {
                        handleSoundPermission(2, trackPosition);
                    } else {
                        handleWriteSettingsPermission(2, trackPosition);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {

                    // Make sure we can set alarm sound
                    if (canWriteSettings()) {
                        handleSoundPermission(3, trackPosition);
                    } else {
                        handleWriteSettingsPermission(3, trackPosition);
                    }
                    return true;
                }
                break;

            // Share builds text from describeItem with the app-title fallback; a missing item or
            // playlist shows a toast, and the case then ends with true.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            String text = describeItem(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppTitle.getTitle(this, appTitleResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download then play: only cacheable, non-live items qualify. A PendingIntent for the
            // service's PLAY action, carrying the index, player type, playlist id, title and a
            // playlist load PendingIntent, is passed to the cache service with the download
            // request.
            case 11:
                // Download the track and play it when ready
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

                        // Separate IdGenerator request codes keep the play and load PendingIntents
                        // apart.
                        int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = selectedItem.title;
                        Intent playIntent = new Intent("com.zenmetro.lagubuatmaingame.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.TRACK_INDEX", trackPosition);
                        playIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio600984_PlaylistManager.getActionPrefix());

                        // If we have a title for the track, pass it
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.TITLE", title);
                        }

                        // Pass Intent to load the playlist
                        Intent loadIntent = Audio600984_PlaylistManager.createLoadIntent(this, PLAYLISTFILE);
                        // The nested load PendingIntent lets the service ask the playlist manager
                        // to read PLAYLISTFILE.
                        playIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pending != null) {

                            // If cache service is bound, call it directly;
                            // otherwise, start it up to download the item.
                            if (cacheService != null) {
                                // A bound cache service gets the request directly; otherwise a
                                // DOWNLOAD Intent with the same URI, autoplay flag and
                                // PendingIntent starts it.
                                cacheService.startDownload(selectedItem.uri, false, true, pending);
                            } else {
                                intent = new Intent("com.zenmetro.lagubuatmaingame.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY", true);
                                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent shows an error but still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Download only; when the service has to be started by Intent, AUTOPLAY is
                        // false.
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent("com.zenmetro.lagubuatmaingame.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the case breaks and still
            // returns true.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;

            // Both groups play the track at once, the same path as tapping its row.
            case 14:
            case 15:
                // Play selected track immediately
                playTrackAt(trackPosition);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the service is on this playlist and the position is
            // its current track, and auto-play is turned off first.
            case 16:
                if (audioService != null
                        && playlist != null && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)
                ) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                if (audioService != null
                        && playlist != null && playlist.hasSameId(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)
                ) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 18:
                // Clear the saved position of the track
                if (audioService != null
                        && playlist != null
                ) {
                    // Reset position: the current track is also sought to 0 in the player; any
                    // other track only has its saved progress in the cache service set to 0.
                    boolean reloadTrack = false;
                    if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackPosition), 0);
                        }
                        reloadTrack = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackPosition), 0);
                        reloadTrack = true;
                    }

                    // Rows are redrawn so the reset progress shows.
                    if (reloadTrack) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Delete the cached copy of the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackPosition);
                    if (selectedItem != null) {
                        // Delete goes through the bound service or, if unbound, a DELETE Intent.
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent("com.zenmetro.lagubuatmaingame.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Cases that break, including actions whose flag is off, still report the item as
        // consumed.
        return true;
    }

    /**
     * Called when a dialog is about to be shown.
     *
     * @param id     The id of the dialog.
     * @param dialog The dialog created.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {

        // Fills dialogs just before they show: DIALOG_TRACK_INFO copies the trackInfo fields into
        // views, and DIALOG_GETTING_TRACK_INFO starts the background fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {

            // Without showingTrackInfo or an inflated view nothing is filled in.
            if (showingTrackInfo && trackInfoView != null) {

                // Set track title
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title string.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Set track artist
                // If no artist information is available, hide heading
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, station status, description) shows
                // its heading, rule and text only for a non-empty value and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set track album
                // If no album information is available, hide heading
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set publication year
                // If no publication year is available, hide heading
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set shoutcast
                // If no shoutcast is available, hide heading
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Set description
                // If no description is available, hide heading
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted Runnable, after the
                            // new description has gone through layout.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The fetch works on pendingItem; a null item posts the failure runnable instead.
            final AudioItem entry = pendingItem;
            if (entry != null) {

                // If item is a stream, get the data from the web
                if (entry.type.isLiveStream()) {

                    // A live stream's status page is fetched only if its URI is not the one stored
                    // in lastBad7Html; a match shows the dialog at once with empty metadata.
                    if (isDifferentFromLast(entry.uri)) {

                        // Start asynchronous background download of stream metadata
                        pendingItem = entry;
                        // The callback receives this activity and the entry; infoTask keeps the
                        // task so the dialog's cancel and onDestroy can stop it.
                        StreamMetadataTask task = new StreamMetadataTask(new Audio600984StreamMetadataCallback(this, entry));
                        infoTask = task;
                        task.execute(new String[]{entry.uri});
                        return;
                    }

                    // Show track info without metadata
                    showTrackInfoLater(entry, StreamMetadata.empty());
                    return;
                }

                // Non-stream items are read from assets or from their URI, both reporting to an
                // Audio600984TrackDetailsCallback.
                pendingItem = entry;
                Audio600984TrackDetailsCallback callback = new Audio600984TrackDetailsCallback(this, entry);

                // Read asset file in the background
                if (entry.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    infoTask = task;
                    try {
                        String filename = entry.uri;
                        String folderName = playlist.audioFolder;
                        // The folder prefix is used only when audioFolder is non-empty: folder
                        // "music" and file "a.mp3" give "music/a.mp3", no folder gives "a.mp3".
                        String path = folderName != null && !"".equals(folderName)
                                ? folderName + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // openFd fails for a missing or compressed asset; the fetch state is
                        // cleared and basic info for the entry is posted instead.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio600984BasicTrackInfo(this, entry));
                        }
                        return;
                    }
                }

                // Start asynchronous background download of the file header
                FileMetadataTask task = new FileMetadataTask(callback);
                // Other items have their file header read from the URI in the background.
                infoTask = task;
                task.execute(new String[]{entry.uri});
                return;
            }

            if (handler != null) {
                handler.post(new Audio600984TrackInfoFailure(this));
            }
        }

    }

    /**
     * Resumes a sound request after the storage permission prompt; the request code is the sound
     * kind that handleSoundPermission passed, and the position comes from pendingPosition.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Check for granted permission and set the requested sound
        switch (requestCode) {
            case 1:
                // An empty result array means the prompt was interrupted, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Make sure data isn't left over
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Creates managed dialogs once per id; DIALOG_TRACK_INFO keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so saved state no
                                // longer reports the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:

                // Indeterminate wait dialog; cancelling it stops the fetch and removes the dialog
                // so the next showDialog builds a fresh one.
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Terminate request
                        if (infoTask != null) {
                            // cancel(true) may interrupt the running fetch.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return waitDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Request 50 comes back from the write-settings screen opened by
     * handleWriteSettingsPermission; the result code is ignored and the grant is checked again
     * with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {

                // We got permission, so do what the user wanted
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    // The stored request moves on to the storage permission step.
                    handleSoundPermission(pendingRequestCode, pendingPosition);
                }

            } else {

                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches control taps by view id; transport commands go to the service as Intents built
     * from its action names.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            Intent intent = null;
            final int viewId = v.getId();

            // Pass play, pause messages to service
            if (viewId == R.id.play) {

                // Play needs a connected service: it hands over this playlist, resets the error
                // count and plays the playlist's current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.zenmetro.lagubuatmaingame.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0)
                    );
                    intent.putExtra("com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {

                // Pause and stop do nothing while no service is connected.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {

                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {

                // Previous and next go to the service only when it plays this playlist; otherwise
                // only the local index moves and the rows redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {

                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {

                // Set the new state
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not
                    // the playlist field.
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {

                // Set the new state
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Return the localized name for the activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600984_activity_title);
    }

    /**
     * Return the analytics category for the activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int headerTextColor) {

        // Called with the toolbar palette: a background other than -1 tints the music controls,
        // and the header text color becomes the control color, where -1 again means the color is
        // taken from the toolbar theme.
        if (toolbarBackgroundColor != -1) {

            // Tint the background of the music controls
            toolbarColor = toolbarBackgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(headerTextColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Hook to run when ad is loaded after delay
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdHelper.refresh();
    }

    /**
     * Called when a track in the playlist is tapped.
     *
     * @param position Position of item in playlist
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Describe audio item
     *
     * @return Item description
     */
    private String describeItem(AudioItem selectedItem) {
        // Builds share text. Example: title "Song", artist "A", no album, year "1999" gives "Song
        // (A, 1999)"; a shareable item then gets a space and its URI appended. An item without a
        // title uses its URI alone, and the result is wrapped in listening_to, or is "" when
        // nothing is available.
        String text = "";

        // If we have item, describe it
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {

                // Append artist, album and year if available
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part lists artist, album and year in that order, comma
                // separated, and is left out when all three are empty.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // Append the URI for shareable items
                if (selectedItem.isUriShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += selectedItem.uri;
                }

                // Use the title
                text = title;
            } else {
                String url = selectedItem.uri;
                if (url != null && url.length() > 0) {
                    text = selectedItem.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Request permission to write external storage
     * to set ringtone, notification sound, or alarm
     *
     * @param requestCode Request code for operation
     * @param position    Position of item in playlist
     */
    private void handleSoundPermission(int requestCode, int position) {

        // Remember the request so that we can do the work
        // if permission is granted
        pendingRequestCode = requestCode;
        // The request is stored before any prompt because the later callbacks receive only a
        // request code.
        pendingPosition = position;

        // If permission is needed, request permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When a rationale is due, the explanation dialog asks first; OK requests the
                // permission under the stored code, and Cancel or dismissal clears the pending
                // request.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio600984.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );

                return;
            }

            // Request the permission now
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode
            );
            return;
        }

        // We already have permission, so do what the user wanted
        switch (requestCode) {
            // Permission already held: the sound is set at once and the pending request is
            // cleared.
            case 1:
                startSetSoundService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetSoundService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetSoundService(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Fill in the track info fields for the dialog.
     */
    private void showTrackInfo(AudioItem entry, StreamMetadata metadata) {
        // Fills the trackInfo fields from an item and optional stream metadata; the empty value is
        // compared by reference, so only StreamMetadata.empty() itself counts as no metadata.
        String shoutcastText;

        if (metadata != null && metadata != StreamMetadata.empty()) {
            // With metadata, the title becomes the item title, a blank line and the current song
            // title, and the status text lists online state, current and unique listeners, peak,
            // maximum and bitrate on separate lines.
            final String newLine = System.getProperty("line.separator");

            // Build the title
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? entry.title + newLine + newLine + metadata.getSongTitle()
                    : entry.title;

            // Build the station status
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {

            // No track metadata; show default title
            trackInfoTitle = entry.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;

        // No artist, album, or year info
        trackInfoArtist = "";
        // Artist, album and year are always blank here, so onPrepareDialog hides those sections.
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = entry.description;
    }

    /**
     * Show the track info dialog on the handler.
     */
    private void showTrackInfoLater(final AudioItem entry, final StreamMetadata value) {

        // Dereference data used to get track info
        infoTask = null;
        // Fetch references are dropped at once, before the posted work runs.
        pendingItem = null;

        if (handler != null) {
            // Posted through handler, which was created with the activity on the main thread, so
            // the dialog calls run there.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Remove "please wait" message
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Show track info
                    showTrackInfo(entry, value);
                    // Scroll resets to the top for new info, and showingTrackInfo is set before
                    // showDialog because onPrepareDialog fills the views only when it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLast(entry.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle button image depending on the current state.
     *
     * @param mode ShuffleMode
     */
    private void updateShuffleButton(Playlist.ShuffleMode mode) {

        // SEQUENTIAL shows the shuffle icon in the accent color; SHUFFLE keeps the current
        // drawable in the primary color, so the two modes differ by tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int filterColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = accentTextColor;
                    break;
                case SHUFFLE:
                    filterColor = primaryTextColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode
     *
     * @param shuffleMode Shuffle mode to set
     * @param toastMessage     Message to show on toast, or null if none
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // Update the playlist if it's valid
        if (playlist != null) {
            // The activity's playlist takes the mode and is reshuffled on SHUFFLE.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the playlist, if any,
        // that the service is currently using.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only if it is a different instance, so a list
            // shared since onServiceConnected is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(shuffleMode);

        // Save the new mode
        SharedPreferences savedValues = getPrefs();
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously before returning, so the new mode is stored when the
                // toast appears.
                editor.commit();
            }
        }

        // Show toast message if there is one
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Set the repeat button image depending on the current state.
     *
     * @param mode RepeatMode
     */
    private void updateRepeatButton(Playlist.RepeatMode mode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int filterColor;
            // OFF uses the plain repeat icon in the accent color; ONE_TRACK uses the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the primary color.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = accentTextColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    filterColor = primaryTextColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeHelper.getAttrColor(this, R.attr.colorPrimary));
                    filterColor = primaryTextColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the repeat mode
     *
     * @param mode         RepeatMode
     * @param toastMessage Message to show on toast, or null if none
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        // Set the mode for the service, if available
        if (audioService != null) {
            // The mode goes to the service, the activity's playlist, the icon and the getPrefs
            // file, in that order.
            audioService.setRepeatMode(mode);
        }

        // Set the mode for the playlist object
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatButton(mode);

        // Save the new mode
        SharedPreferences savedValues = getPrefs();
        if (savedValues != null) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast message if there is one
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Show a choice dialog
     *
     * @param message        Message to show in the dialog
     * @param listener       Event listener for the buttons
     * @param cancelListener Event listener for cancel event
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves both buttons and tells them apart by its which argument;
        // dismissing without a button calls only cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Update the play and pause button visibility depending on
     * whether the service is playing.
     *
     * @param isPlaying Player is playing if true
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // Update buttons, but only if player is playing the current playlist
        final boolean playingCurrentPlayList = (isPlaying && isPlayingCurrentPlaylist());

        // Pause shows only when playing and the service is on this playlist; every other case
        // shows play.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlayList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlayList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Fixed flag; callers ignore the result
    private static boolean shouldRefreshUi() {
        return true;
    }

    /**
     * Check whether the cached file at the given path exists.
     */
    private boolean isCachedFileAvailable(String path) {
        // False for a missing cache service or an empty path; otherwise the path from the cache
        // service is checked on disk.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Check whether the given URI differs from the last stream whose 7.html status page could not be read.
     */
    private boolean isDifferentFromLast(String uri) {
        // A null URI counts as not different, so no metadata fetch starts for it.
        return uri != null && !uri.equals(lastBad7Html);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Request permission to set system settings
     *
     * @param requestCode Request code for operation
     * @param position    Position of item in playlist
     */
    private void handleWriteSettingsPermission(int requestCode, int position) {

        // Remember the request so that we can do the work
        // if permission is granted
        pendingRequestCode = requestCode;
        // The pending request is stored before the prompt; OK opens the system write-settings
        // screen for this package under request code 50, and Cancel or dismissal clears it.
        pendingPosition = position;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.zenmetro.lagubuatmaingame"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * Hand the given playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the track the service is on. If the
        // service list does not match and carries a different id, nothing is handed over.
        // Otherwise the service's index is reused when it still points at the playing item, else
        // the playing item is looked up in newPlaylist by identity, then by URI. Example: the
        // service on item X, which sits at index 5 in newPlaylist, gives index 5.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // An index of -1, or one whose item is not the service's current item,
                    // triggers the lookup; with no current item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index that is not valid in newPlaylist is not applied, so the list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes the service's current player state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            // A null service playlist skips the reconciliation and hands newPlaylist over
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Show a toast message
     *
     * @param message Message to show in toast
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of one still on
            // screen instead of queueing another.
            if (toast == null) {
                toast = Toast.makeText(this,
                        "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Fixed flag; callers ignore the result
    private static boolean shouldLogProgress() {
        return false;
    }

    /**
     * Set theme colors of the player controls.
     *
     * @param newButtonColor Color to use for the controls,
     *                       or -1 to get the color from the toolbar theme
     */
    private void applyThemeColors(int newButtonColor) {

        // -1 asks for the toolbar theme's primary text color; a theme id of 0 leaves
        // primaryTextColor unchanged.
        if (newButtonColor == -1) {
            int themeResId = ThemeHelper.getThemeResId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                newButtonColor = ThemeHelper.getPrimaryTextColor(
                        ThemeHelper.wrapTheme(this, themeResId));
                primaryTextColor = newButtonColor;
            }
        } else {
            primaryTextColor = newButtonColor;
        }

        // The accent color starts as the primary and is replaced by the theme's secondary text
        // color, with the primary passed as the fallback.
        accentTextColor = primaryTextColor;
        int themeResId = ThemeHelper.getThemeResId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentTextColor = ThemeHelper.getSecondaryTextColor(
                    ThemeHelper.wrapTheme(this, themeResId), primaryTextColor);
        }

        // Tint buttons
        ImageView view = (ImageView) findViewById(R.id.play);
        // Transport buttons, title and time labels use the primary color; the shuffle and repeat
        // indicators use the accent color.
        if (view != null) {
            view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(accentTextColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTextColor);
        }
    }

    /**
     * Start {@link SetRingtoneService}.
     *
     * @param position   Position of item in playlist
     * @param targetType Target type (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM)
     */
    private void startSetSoundService(int position, int targetType) {

        // Make sure there is an SD card or other external storage device
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(targetType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Make sure we have a playlist before we start
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Get the item at the selected position in the playlist
        AudioItem selectedItem = null;
        // An out-of-range position leaves selectedItem null and ends in the could-not-get toast.
        if (playlist.isValidIndex(position)) {
            selectedItem = playlist.getItem(position);
        }

        // Make sure it's a valid item
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot be used as sounds
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(targetType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // A ringtone needs telephony
        if (!hasTelephony() && targetType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Checks passed in order: storage mounted, playlist present, valid item, not live,
        // telephony for a ringtone. SetRingtoneService receives the item, the playlist's audio
        // folder and the RingtoneManager type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_TYPE", targetType);
        startService(intent);
    }

    /**
     * Set text for total time
     *
     * @param message Message to display
     */
    private void setTotalTime(String message) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    // Fixed flag; callers ignore the result
    private static boolean shouldLogNowPlaying() {
        return true;
    }

    /**
     * Play the track at the selected position in the playlist.
     *
     * @param position Position in playlist
     */
    private void playTrackAt(int position) {

        // The index is set before the adapter check, so even without a service the playlist's
        // current track moves.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent unless the adapter has an item at the position and the service is
        // connected.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {

            // Send information about the current playlist to the service
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            // Auto-play is turned off for a direct play request.
            audioService.setAutoPlay(false);

            // Create message to play the item
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing trackTitleView makes updatePlaybackUi replace the title with the service's
            // now-playing text.
            trackTitleView = null;

            // Bind the Service if it is not already bound
            if (!serviceBound) {
                bindRequested = true;
                // When not bound yet, the play Intent doubles as the binding Intent, and
                // onServiceConnected refreshes the controls.
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // Update the user interface
            updatePlaybackUi();
        }
    }

    /**
     * Set text for current time
     *
     * @param message Message to display
     */
    private void setCurrentTime(String message) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    // Fixed flag; the result is passed on or ignored by callers
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Return name of the analytics event
     */
    private static String getAnalyticsEvent() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get label for type of sound.
     *
     * @param soundType RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * @return Sound type label
     */
    private String getSoundTypeLabel(int soundType) {
        int soundTypeLabel;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeLabel = R.string.alarm_sound;
                break;
            default:
                // Any value other than the three RingtoneManager types throws.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeLabel);
    }

    /**
     * Set the track title text
     *
     * @param message Message to display
     */
    private void setTrackTitle(String message) {
        // statusText is stored even when the view is missing, so onSaveInstanceState still keeps
        // the title.
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Ask the playlist manager to expand the playlist
     */
    private void expandPlaylist() {

        // Asks the manager to rebuild the playlist from resource arrays and save it afterwards;
        // the base playlist travels through the manager's static setCurrentPlaylist rather than
        // the Intent. The result arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING,
        // and both stop the refresh animation.
        Intent intent = new Intent("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio600984_PlaylistManager.class);

        // Pass the base playlist
        Playlist.Builder builder = new Playlist.Builder(this);
        // Path, modes and id match the fixed playlist built in onCreate, so hasSameId still
        // matches after expansion.
        builder.path = "Audio600984/playlist_1039187_748712_600984";
        builder.automationMode = Playlist.AutomationMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio600984_PlaylistManager.setCurrentPlaylist(builder.build());

        // Specify track resources
        intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio600984_track_files);
        intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio600984_track_titles);
        intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio600984_track_descriptions);
        intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio600984_track_types);

        // Specify the file where the playlist is saved
        intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", PLAYLISTFILE);

        // Save playlist after expanding it
        intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Show the playlist in the list and start auto-play if requested
     */
    private void refreshPlaylistView() {

        // Attaches or updates the adapter, scrolls to the saved row, then may start playback: a
        // launch auto-play track plays only if the service is idle, and otherwise track 0 plays on
        // an initial load.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600984));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
        if (savedValues != null) {
            int listPosition = savedValues.getInt(PREF_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }

        if (playlist != null && audioService != null) {
            // Unlike onServiceConnected, this path plays the auto-play track only when the service
            // is stopped or paused on another list; the request is cleared either way.
            if (autoPlayTrack >= 0) {

                // Auto-start playing selected item
                boolean playingCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without an initial load nothing more happens and initialLoad is left as is.
                if (!initialLoad) {
                    return;
                }

                // Start playing first item if service is not busy
                boolean playingCurrentPlaylist = playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrackAt(0);
                }
            }
            initialLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named file shared by every instance, holding the shuffle and repeat modes; the list
        // index goes to getPreferences instead.
        return getSharedPreferences("com.zenmetro.lagubuatmaingame.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences savedValues = getPrefs();
        Playlist.RepeatMode mode;
        if (savedValues != null) {
            // A stored name is parsed with valueOf, with OFF as the default when nothing is
            // stored; the playlist and service fallbacks are reached only when no preferences
            // object is returned.
            mode = Playlist.RepeatMode.valueOf(savedValues.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences savedValues = getPrefs();
        Playlist.ShuffleMode mode;
        if (savedValues != null) {
            // Same rule as getSavedRepeatMode, with SEQUENTIAL as the default.
            mode = Playlist.ShuffleMode.valueOf(savedValues.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Save list position and player state
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as in an empty list, so 0 is saved.
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
            if (savedValues != null) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (editor != null) {
                    editor.putInt(PREF_LISTINDEX, listPosition);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // A null service or a null playlist gives false before any id comparison.
        return audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * Check if we can set system settings.
     */
    private boolean canWriteSettings() {

        boolean rc = true;

        // Before Android M writing system settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rc = Settings.System.canWrite(this);
        }

        return rc;
    }

    /**
     * Check if device has telephone service
     *
     * @return False only if the device reports no phone type
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Start the refresh animation, or remember to start it once the menu item exists
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            // Expanding the refresh item's action view shows the animation; without the item,
            // refreshAnimating is set so onCreateOptionsMenu starts it later.
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    /**
     * Reset the progress bar and current time
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the action view if the item exists, and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Update UI to show playback state.
     */
    private void updatePlaybackUi() {

        // The seek bar is looked up on each call because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            // Only a service on this playlist drives the controls; otherwise everything resets to
            // the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                // Enable progress bar
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {

                    // The seek bar maximum is the service duration, so progress values and service
                    // positions share the same units.
                    seekBar.setMax(audioService.getDuration());

                    // Update the title if none is shown yet
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current time
                    int seekPosition = audioService.getPosition();
                    String timeString;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeString = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);

                    // Set total duration
                    int totalDuration = audioService.getDuration();
                    setTotalTime(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    // The progress loop is started only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call; a user drag seeks only when the service
                // is on this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {

                            // Seek only if the service plays the current playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Show current time of new seek position
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not playing the current playlist, so reset the controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            // Turn off blinking on current time indicator
            resetBlink();

            // Rows are redrawn to reflect the reset.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Save the current playlist.
     */
    private void savePlaylist() {

        // The playlist to save is handed over through the manager's static setCurrentPlaylist; the
        // Intent carries only the file name.
        Intent intent = new Intent("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.action.SAVE",
                null, this, Audio600984_PlaylistManager.class);
        intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", PLAYLISTFILE);
        Audio600984_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Reset blinking on current time view
     */
    private void resetBlink() {
        // Stops blinking only if the label exists, and leaves it visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeButtons() {
        updateShuffleButton(getSavedShuffleMode());
        updateRepeatButton(getSavedRepeatMode());
    }

    /**
     * Receiver class for getting status updates from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.zenmetro.lagubuatmaingame.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.zenmetro.lagubuatmaingame.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver class for getting status updates from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlist manager results: loaded and expanded lists replace the activity's
         * playlist with the saved modes, are synced to the service and shown, and a list that
         * failed to load triggers an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Starts true and turns false when there is no service or the service holds a playlist
            // with another id; a service with no playlist counts as playing this one.
            boolean playingCurrentPlaylist = true;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist newPlaylist;

            // Handle playlist loaded
            if ("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    playingCurrentPlaylist = false;
                }
                // Modes are read before the playlist is replaced, since getSavedRepeatMode can
                // fall back to the current playlist.
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                newPlaylist = Audio600984_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    // Use new playlist with the current repeat and shuffle modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter update, so the new list's
                    // current index already follows the service when it is shown.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();
                    // A loaded list is saved back at once; the expanded branch skips this because
                    // expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // When the service was already on this id it gets the new instance again, with
                    // a cleared error count.
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    shouldRefreshUi();
                    updatePlaybackUi();
                    shouldLogProgress();

                    // As in onServiceConnected, a paused service on this playlist restarts the
                    // blink.
                    if (audioService != null
                            && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                    isCacheSyncEnabled();
                }
                return;
            }

            // Playlist could not be loaded, so expand it
            if ("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
                return;
            }

            // Handle playlist expanded
            if ("com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameId(playlist)) {
                    playingCurrentPlaylist = false;
                }
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedShuffleMode();

                newPlaylist = Audio600984_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeButtons();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    isCacheSyncEnabled();
                }
                // The expansion is over, so the refresh animation stops even when no list came
                // back.
                stopRefreshAnimation();
                return;
            }

            // Only ERROR is examined; PLAYLIST_SAVED passes with no action.
            if (!"com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.zenmetro.lagubuatmaingame.Audio600984.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorCodeString = intent.getStringExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.STATUS");
                if (errorCodeString != null) {
                    // The STATUS extra must name an ErrorStatus constant, or valueOf throws; only
                    // ERROR_EXPANDING changes the UI, by stopping the refresh animation.
                    ErrorStatus status = ErrorStatus.valueOf(errorCodeString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;

                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receiver class for getting status updates from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    /**
     * Receiver class for getting status updates from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors audio service broadcasts into the controls, but only while the service is on
         * this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore notifications unless we're playing the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.zenmetro.lagubuatmaingame.broadcast.STATE_CHANGED".equals(action)) {

                String stateCode = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.STATE");
                intent.getIntExtra("com.zenmetro.lagubuatmaingame.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateCode)) {
                    // Preparing shows the new title, the pause button and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets progress and shows play; a real title is blanked, while the
                    // no_track placeholder stays.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the whole UI, which also restarts the progress loop.
                    case Playing:
                        shouldRefreshUi();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Update adapter to show the state of the tracks
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // A position update sets the bar and label; a missing extra reads as 0.
            if ("com.zenmetro.lagubuatmaingame.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.zenmetro.lagubuatmaingame.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(formatTime(currentPosition));
                    return;
                }
                shouldLogProgress();
                return;
            }

            if ("com.zenmetro.lagubuatmaingame.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldLogNowPlaying();

                String newTitle = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a real text is blanked when the service
                // is stopped and a real title is already shown.
                if (newTitle != null && newTitle.length() != 0) {

                    // Clear the text if we are currently stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                } else {
                    newTitle = getString(R.string.no_track);
                }

                setTrackTitle(newTitle);
                return;
            }

            // Only ERROR is acted on, and TRACK_CHANGED passes without change; a null message
            // leaves the title alone.
            if (!"com.zenmetro.lagubuatmaingame.broadcast.TRACK_CHANGED".equals(action)
                    && "com.zenmetro.lagubuatmaingame.broadcast.ERROR".equals(action)) {

                // Show error message
                String errorMessage = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist items up to date.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services at once.
         */
        Audio600984 activity;

        /**
         * Runs off the main thread and reconciles each playlist item's cache record with the files
         * on disk and the player state; true means at least one record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist activityPlaylist = activity.playlist;
            boolean result = false;
            if (activityPlaylist != null && activity.cacheService != null) {

                // Permanent cache keeps downloaded files; auto-download lets queued items start
                // downloading.
                final boolean keepPermanent = CachePrefs.isPermanentCacheEnabled();
                final boolean downloadQueued = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item is the service's only when it plays this playlist;
                    // otherwise AudioItem.getEmpty() is compared instead.
                    boolean playingCurrentPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.getEmpty();
                    int playlistSize = activity.playlist.size();
                    result = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioUrl = playlistItem.uri;
                            boolean matchesCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                // A record flagged downloaded is unflagged unless permanent cache
                                // is on and its file exists; a record only marked DOWNLOADED is
                                // flagged complete when its file exists under permanent cache, or
                                // reset to NONE. Example: permanent cache off and the flag set
                                // gives setCompleted(false).
                                if (cacheItem.downloaded) {
                                    if (!(keepPermanent && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        activity.cacheService.setCompleted(audioUrl, false);
                                        result = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepPermanent && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setCompleted(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading only with auto-download on and
                                // when cacheable and not live; records still marked PLAYING or
                                // STREAMING for a track that is not current are set to STOPPED.
                                if (downloadQueued && cacheStatus == CacheItem.CacheStatus.QUEUED) {

                                    // Download file or put it in the download queue
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!playingCurrentPlaylist || !matchesCurrentItem)) {

                                    // Marked as playing but not the current track
                                    activity.cacheService.setStatus(audioUrl, CacheItem.CacheStatus.STOPPED);
                                    result = true;
                                }
                            }

                            // Update the status of the current track
                            if (playingCurrentPlaylist && matchesCurrentItem) {
                                // The current track gets STREAMING or PLAYING while playing,
                                // PAUSED when paused, and no update when stopped.
                                CacheItem.CacheStatus playingState;
                                if (activity.audioService.isPlaying()) {
                                    playingState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setStatus(audioUrl, playingState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the download flags are reconciled; no playing state
                    // is touched.
                    int playlistSize = activity.playlist.size();
                    result = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String audioUrl = playlistItem.uri;
                            if (activity.cacheService.isTracked(audioUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    if (keepPermanent && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(audioUrl, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepPermanent && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setCompleted(audioUrl, true);
                                    } else {
                                        activity.cacheService.setStatus(audioUrl, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows redraw only if the task was not cancelled and a record
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean cacheChanged = (Boolean) result;

            // Update track icons if the sync process didn't cancel itself
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
