package com.zenmetro.lagubuatmaingame;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600982_PlaylistManager extends IntentService
{
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager = null;
  private volatile boolean cancelled = false;
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistLoader loader = null;
  private volatile ErrorStatus status = ErrorStatus.UNKNOWN;

  public Audio600982_PlaylistManager()
  {
    super("Audio600982_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.action.LOAD", null, paramContext, Audio600982_PlaylistManager.class);
    localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      ErrorStatus localErrorStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.readFile(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // A positive maximum age rejects playlists that are older or dated in the future
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(ErrorStatus.STALE);
            return null;
          }
          localPlaylist = this.loader.toPlaylist(this);
          setStatus(ErrorStatus.FRESH);
          AudioService.playlistLoaded(localPlaylist);
          return localPlaylist;
        }
        if (this.loader.hasFailed())
          setStatus(ErrorStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localErrorStatus = ErrorStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localErrorStatus = ErrorStatus.ERROR_LOADING;
      }
      setStatus(localErrorStatus);
    }
    return localPlaylist;
  }

  public static String getActionPrefix()
  {
    return "com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    Intent localIntent;
    if ((paramPlaylist == null) || (paramString == null) || ("".equals(paramString)))
    {
      setStatus(ErrorStatus.ERROR_SAVING);
      broadcastError(paramString, null);
      return;
    }
    setStatus(ErrorStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.writeFile(this, paramString);
      setStatus(ErrorStatus.SAVED);
      localIntent = new Intent();
      localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", paramString);
      this.broadcastManager.sendBroadcast(localIntent);
      return;
    }
    catch (IOException localIOException)
    {
      localIOException.printStackTrace();
      setStatus(ErrorStatus.ERROR_SAVING);
      broadcastError(paramString, null);
    }
  }

  private void setStatus(ErrorStatus paramErrorStatus)
  {
    this.status = paramErrorStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramErrorStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == ErrorStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    ErrorStatus localErrorStatus = readStatus(paramContextWrapper);
    return (localErrorStatus == ErrorStatus.LOADING) || (localErrorStatus == ErrorStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    ErrorStatus localErrorStatus = readStatus(paramContextWrapper);
    return (localErrorStatus == ErrorStatus.SAVING) || (localErrorStatus == ErrorStatus.EXPANDING);
  }

  private static ErrorStatus readStatus(ContextWrapper paramContextWrapper)
  {
    ErrorStatus localErrorStatus = ErrorStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.zenmetro.lagubuatmaingame.Audio600982.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localErrorStatus = ErrorStatus.valueOf(localSharedPreferences.getString("STATUS", ErrorStatus.UNKNOWN.name()));
    return localErrorStatus;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    if ((this.status != ErrorStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
      this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isStarted()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    Intent localIntent;
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(str))
      {
        long l = 86400000L;
        setStatus(ErrorStatus.LOADING);
        str = paramIntent.getStringExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME");
        l = paramIntent.getLongExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
        if ((str == null) || ("".equals(str)))
        {
          setStatus(ErrorStatus.ERROR_LOADING);
          broadcastError(str, null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str, l);
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          if (localPlaylist != null)
          {
            if (localPlaylist != null)
            {
              localIntent = new Intent();
              localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist;
              localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", str);
              localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent);
            }
            return;
          }
          localIntent = new Intent();
          localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.STATUS", this.status.name());
          localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME", str);
          this.broadcastManager.sendBroadcast(localIntent);
          return;
        }
        setStatus(ErrorStatus.CANCELLED_LOADING);
        broadcastError(str, null);
        return;
      }
      if ((getActionPrefix() + "action.EXPAND").equals(str))
      {
        setStatus(ErrorStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 == null)
        {
          setStatus(ErrorStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String str1 = localPlaylist1.id;
        int i = paramIntent.getIntExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str2 = paramIntent.getStringExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME");
        boolean bool = (!"".equals(str2)) && (paramIntent.getBooleanExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist localPlaylist2;
        if (this.cancelled)
        {
          setStatus(ErrorStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist1.id);
          localPlaylist2 = null;
        }
        else if (localPlaylist1 != null)
        {
          Resources localResources = getResources();
          if (localResources == null)
          {
            localPlaylist2 = null;
          }
          else
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
            if (this.expander == null)
            {
              localPlaylist2 = null;
            }
            else
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.description = localPlaylist1.description;
              localExpander.maxParasiteTracks = localPlaylist1.maxParasiteTracks;
              localExpander.minParasiteTracks = localPlaylist1.minParasiteTracks;
              localExpander.parasiteTrackMode = localPlaylist1.parasiteTrackMode;
              localExpander.audioFolder = localPlaylist1.audioFolder;
              localPlaylist2 = localExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        else
        {
          localPlaylist2 = null;
        }
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(ErrorStatus.CANCELLED_EXPANDING);
          broadcastError(null, str1);
          return;
        }
        if (localPlaylist2 != null)
        {
          setStatus(ErrorStatus.EXPANDED);
          AudioService.playlistExpanded(localPlaylist2);
          if (localPlaylist2 != null)
          {
            localIntent = new Intent();
            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist2;
            localIntent.putExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
            this.broadcastManager.sendBroadcast(localIntent);
          }
          if (bool)
          {
            savePlaylist(localPlaylist2, str2);
            return;
          }
        }
        else
        {
          setStatus(ErrorStatus.ERROR_EXPANDING);
          broadcastError(null, str1);
        }
        return;
      }
      if ((getActionPrefix() + "action.SAVE").equals(str))
      {
        setStatus(ErrorStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.zenmetro.lagubuatmaingame.PlaylistManager.extra.FILENAME"));
        return;
      }
      (getActionPrefix() + "action.CANCEL").equals(str);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Cancellation is handled here so it takes effect while a queued intent is still being worked on
    if ((paramIntent != null) && ((getActionPrefix() + "action.CANCEL").equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
