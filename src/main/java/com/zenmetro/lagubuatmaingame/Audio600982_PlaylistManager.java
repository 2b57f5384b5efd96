/*
 * Background service that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Each action first records an
 * ErrorStatus through setStatus, which also persists it to private shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read progress from any component that has
 * a context. The last loaded or expanded playlist is kept in a static field that EXPAND and SAVE
 * work on, so a LOAD or setCurrentPlaylist must come before them. CANCEL is caught in
 * onStartCommand and sets volatile flags that the worker checks.
 */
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

public class Audio600982_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist, so
   * it outlives a service instance that is destroyed between intents.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager = null;
  /**
   * Volatile because onStartCommand and onDestroy write these fields while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * In-memory copy used for the STATUS extra of broadcasts; the static checks read the persisted
   * copy instead.
   */
  private volatile ErrorStatus status = ErrorStatus.UNKNOWN;

  public Audio600982_PlaylistManager()
  {
    // IntentService gives this name to the worker thread that runs onHandleIntent.
    super("Audio600982_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    // The action string equals getActionPrefix() plus "action.LOAD", which is what onHandleIntent
    // matches.
    Intent intent = new Intent("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.action.LOAD", null, context, Audio600982_PlaylistManager.class);
    intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", fileName);
    // A zero maximum age turns off the staleness check in loadPlaylist; without this extra,
    // onHandleIntent would default to one day.
    intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null when the file is missing, stale, failed or was cancelled;
   * every outcome except a cancelled read also sets a status.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      ErrorStatus errorStatus;
      try
      {
        // The clock is read before the file, so the time spent reading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        this.loader.readFile(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age rejects playlists that are older or dated in the future
          long age = now - this.loader.timestamp;
          // Example: with maxAge 86400000 (one day) and a timestamp 90000000 ms before now, age
          // exceeds maxAge and the result is STALE; with maxAge 0 the check is skipped entirely.
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(ErrorStatus.STALE);
            return null;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(ErrorStatus.FRESH);
          // AudioService is told about the playlist on the worker thread before onHandleIntent
          // sends the PLAYLIST_LOADED broadcast.
          AudioService.playlistLoaded(playlist);
          return playlist;
        }
        // A cancelled read falls through with the status still LOADING; onHandleIntent then sees
        // the cancelled loader and reports CANCELLED_LOADING.
        if (this.loader.hasFailed())
          setStatus(ErrorStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // Its handler comes before the one for IOException, its superclass, so a missing file
        // reports NOT_FOUND rather than ERROR_LOADING.
        errorStatus = ErrorStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = ErrorStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Prefix of every action and broadcast name; the extra keys use a different prefix without the
   * Audio600982 part, so they cannot be built from this.
   */
  public static String getActionPrefix()
  {
    return "com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name, or an ERROR broadcast
   * carrying ERROR_SAVING for a null playlist, a null or empty name, or an I/O failure.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(ErrorStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(ErrorStatus.SAVING);
    // Replacing the loader makes CANCEL and onDestroy act on this writer; onDestroy leaves it
    // running while the status is SAVING.
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.writeFile(this, fileName);
      setStatus(ErrorStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(ErrorStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * The field and the stored copy change together; commit writes synchronously, so a status read
   * right afterwards on another thread already gets the new value.
   */
  private void setStatus(ErrorStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        // Stored as the constant's name so readStatus can map it back with valueOf.
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the current field, so each caller sets the failing status before
   * calling this, as every call site here does.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == ErrorStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isLoading(ContextWrapper context)
  {
    ErrorStatus current = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, since an expansion may end in
    // savePlaylist.
    return (current == ErrorStatus.LOADING) || (current == ErrorStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    ErrorStatus current = readStatus(context);
    return (current == ErrorStatus.SAVING) || (current == ErrorStatus.EXPANDING);
  }

  /**
   * Gives UNKNOWN when nothing has been stored yet; Enum.valueOf throws IllegalArgumentException
   * for a stored name that is not an ErrorStatus constant.
   */
  private static ErrorStatus readStatus(ContextWrapper context)
  {
    ErrorStatus status = ErrorStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = ErrorStatus.valueOf(preferences.getString("STATUS", ErrorStatus.UNKNOWN.name()));
    return status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast is sent through this manager; IntentService calls onCreate before any
    // onHandleIntent, so it is set in time.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader still reading or writing is marked cancelled, except while the status is SAVING, so
    // a save in progress is left to finish.
    if ((this.status != ErrorStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the worker thread for one intent at a time; a null intent or an unrecognised action
   * does nothing, and CANCEL is already handled in onStartCommand.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action))
      {
        // One day applies only when the intent carries no max-age extra; createLoadIntent always
        // supplies 0.
        long maxAge = DateUtils.DAY_IN_MILLIS;
        setStatus(ErrorStatus.LOADING);
        String fileName = intent.getStringExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME");
        maxAge = intent.getLongExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(ErrorStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation wins over the load result if any of three signals is set: the flag from
        // CANCEL, a cancelled loader, or a cancelled expander still held from an earlier EXPAND on
        // this instance.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (playlist != null)
          {
            if (playlist != null)
            {
              Intent result = new Intent();
              result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              result.addCategory("android.intent.category.DEFAULT");
              // Only a successful, uncancelled load replaces currentPlaylist, which EXPAND and
              // SAVE then work on.
              currentPlaylist = playlist;
              result.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", fileName);
              result.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(result);
            }
            return;
          }
          // A null result without cancellation is reported with whatever status loadPlaylist left,
          // such as STALE, NOT_FOUND or ERROR_LOADING.
          Intent result = new Intent();
          result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          result.addCategory("android.intent.category.DEFAULT");
          result.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.STATUS", this.status.name());
          result.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(result);
          return;
        }
        setStatus(ErrorStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ((getActionPrefix() + "action.EXPAND").equals(action))
      {
        setStatus(ErrorStatus.EXPANDING);
        // EXPAND needs a playlist already in currentPlaylist, from an earlier LOAD, EXPAND or
        // setCurrentPlaylist.
        Playlist basePlaylist = currentPlaylist;
        if (basePlaylist == null)
        {
          setStatus(ErrorStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String playlistId = basePlaylist.id;
        // The four ids name string-array resources that are read in parallel, so the caller must
        // set all of them, as the default 0 is not a valid resource id.
        int filesId = intent.getIntExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesId = intent.getIntExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsId = intent.getIntExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int typesId = intent.getIntExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME");
        // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expanded;
        // A CANCEL that arrived before this intent started stops the expansion before any
        // resources are read.
        if (this.cancelled)
        {
          setStatus(ErrorStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          expanded = null;
        }
        else if (basePlaylist != null)
        {
          Resources resources = getResources();
          if (resources == null)
          {
            expanded = null;
          }
          else
          {
            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
            if (this.expander == null)
            {
              expanded = null;
            }
            else
            {
              String[] files = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] types = resources.getStringArray(typesId);
              // Description, parasite-track settings and audio folder are copied from the base
              // playlist into the expander before the tracks are added and build runs.
              this.expander.description = basePlaylist.description;
              this.expander.maxParasiteTracks = basePlaylist.maxParasiteTracks;
              this.expander.minParasiteTracks = basePlaylist.minParasiteTracks;
              this.expander.parasiteTrackMode = basePlaylist.parasiteTrackMode;
              this.expander.audioFolder = basePlaylist.audioFolder;
              expanded = this.expander.addTracks(files, titles, descriptions, types).build();
            }
          }
        }
        else
        {
          expanded = null;
        }
        // onStartCommand or onDestroy may cancel the expander while build runs on this thread; any
        // result it produced is then dropped.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(ErrorStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          // On success the status becomes EXPANDED, AudioService is notified, currentPlaylist is
          // replaced and the broadcast is sent before any save moves the status on to SAVED or
          // ERROR_SAVING.
          setStatus(ErrorStatus.EXPANDED);
          AudioService.playlistExpanded(expanded);
          if (expanded != null)
          {
            Intent result = new Intent();
            result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            result.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            result.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(result);
          }
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, fileName);
            return;
          }
        }
        else
        {
          setStatus(ErrorStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      if ((getActionPrefix() + "action.SAVE").equals(action))
      {
        // SAVE writes whatever currentPlaylist holds at this moment; a null playlist ends in
        // ERROR_SAVING.
        setStatus(ErrorStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME"));
        return;
      }
      (getActionPrefix() + "action.CANCEL").equals(action);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation is handled here so it takes effect while a queued intent is still being worked on
    if ((intent != null) && ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
    {
      // The worker thread reads this flag between steps; a loader or expander that is already
      // running is stopped directly below.
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf ends the service, which runs onDestroy and its cancellation checks as well.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
