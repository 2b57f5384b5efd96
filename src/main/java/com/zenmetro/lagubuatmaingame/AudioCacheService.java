/*
 * Keeps the active in-memory audio cache map, plus a static registry of maps keyed by cache file
 * name, and coordinates separate download, load, save and update services through intents and
 * LocalBroadcastManager broadcasts. A download starts in startDownload, which raises the service
 * to the foreground and sends the request to FileDownloader. The receivers then track pending keys
 * and the activeDownloads counter, and when that counter returns to zero they save any changed map
 * and leave the foreground. Loading and saving are handed to AudioCacheLoader and AudioCacheSaver,
 * with loadingFile and savingFile recording the work in flight. Results are re-broadcast under
 * AudioCache actions for other components. onCreate must run first, because it sets
 * broadcastManager and attaches the status listener.
 */
package com.zenmetro.lagubuatmaingame;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;


/**
 * Audio cache service.
 *
 * This service manages the cache in memory and starts
 * other services to handle downloading and loading/saving to/from disk
 * (FileDownloader, AudioCacheUpdater, AudioCacheSaver and AudioCacheLoader).
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // We use the code that listens for changes to the map status to broadcast cache events to others
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        // Every status change stamps lastChangeTime, which hasUnsavedChanges compares against
        // lastSaveTime, so any change makes the next saveIfChanged start a saver. The change is
        // then broadcast locally as STATUS_CHANGE with the enum name and the key, and forwarded to
        // the optional listener field.
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.zenmetro.lagubuatmaingame.extra.STATUS", status.name());
            intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FILE", filename);
            // broadcastManager is assigned in onCreate, so this listener only works once the
            // service has been created.
            broadcastManager.sendBroadcast(intent);
            if (listener != null)
                listener.onStatusChanged(filename, status);
        }
    };

    /**
     * Subclass receiving FileDownloader events and updating accordingly
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Compares the action with each known FileDownloader action in turn. Every branch acts
         * only when the broadcast names the current cache file, or when the active map already
         * tracks the URI, so broadcasts about unrelated downloads are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cache = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.AUDIO_CACHE_FILENAME");
            // True if the broadcast targets our current cache file
            boolean forCurrentFile = (cache != null ? cache.equals(currentFile) : false);

            if ("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI");
                // An empty or missing URI is ignored because it cannot identify an item in the
                // map.
                if (from != null && from.length() > 0 && (forCurrentFile || cacheMap.isTracked(from))) {
                    String to = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH");
                    cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADING);
                    // Recording the key lets the later DOWNLOADED, CANCELLED or ERROR handling
                    // recognise it through isPending and decrement activeDownloads. Being a set,
                    // repeated DOWNLOADING broadcasts for the same key add nothing.
                    trackPendingDownload(from);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", from);
                    broadcast.putExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH", to);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI");
                // A DOWNLOADED broadcast with no URI is dropped before either the current-map
                // branch or the other-cache branch runs.
                if (from == null || from.length() == 0)
                    return;

                boolean isPending = false;

                if (forCurrentFile || cacheMap.isTracked(from)) {
                    String to = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH");
                    // The item is marked complete before its status changes, so by the time the
                    // status listener fires and broadcasts STATUS_CHANGE, the item is already
                    // complete.
                    cacheMap.setCompleted(from, true);
                    cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);

                    // If this was to autoplay the file do it.
                    if (intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY", false)) {
                        // The autoplay PendingIntent comes from the caller of startDownload and
                        // travels through FileDownloader. If it has been cancelled, send throws
                        // CanceledException and nothing is played.
                        PendingIntent pi = intent.getParcelableExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // This must be read before the key is removed below. Once removed, isPending
                    // would always report false and the counter would never be decremented.
                    isPending = forCurrentFile || isPending(from);
                    // Re-broadcast
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        // The set is dropped once empty, so isPending short-circuits on null.
                        // trackPendingDownload recreates the set on demand.
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(from, to);

                    if (isPending) {
                        // Example: two downloads active gives a count of 2. The first finishes and
                        // leaves 1, so the service stays in the foreground. The second leaves 0,
                        // which triggers a save of unsaved changes and removes the notification.
                        // Clamping to 0 keeps extra completion events from driving the count
                        // negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // This branch runs independently of the one above. A URI that the current map
                // tracks, but that was requested for another cache file, updates the current map
                // and is also forwarded to the updater for its own file.
                if (!forCurrentFile) {
                    // File is downloaded for another cache map file
                    String path = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH");
                    if (cache != null && !cache.isEmpty() && from != null && !from.isEmpty() && path != null && !path.isEmpty()) {

                        // An explicit intent asks AudioCacheUpdater to mark the key as downloaded
                        // inside the named cache file, which need not be the active one.
                        Intent nextIntent = new Intent("com.zenmetro.lagubuatmaingame.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copying every extra from the downloader broadcast passes AUTOPLAY
                            // and AUTOPLAY_INTENT along. The three puts that follow then set the
                            // cache name, key and path under the updater's own extra names.
                            nextIntent.putExtras(intent.getExtras());
                        }
                        nextIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUDIO_CACHE_FILENAME", cache);
                        nextIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.KEY", from);
                        nextIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.PATH", path);
                        // On Android 8.0 and later, a service started this way must call
                        // startForeground shortly after starting.
                        ContextCompat.startForegroundService(AudioCacheService.this, nextIntent);
                    }
                }
            }

            if ("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI");
                if (from != null && from.length() > 0 && (forCurrentFile || cacheMap.isTracked(from))) {
                    // Both sizes default to 0 when the downloader omits them.
                    long size = intent.getLongExtra("com.zenmetro.lagubuatmaingame.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zenmetro.lagubuatmaingame.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH");
                    if (path == null)
                        path = "";
                    else {
                        // Only the last path segment is shown, with '\\' tried when there is no
                        // '/'. For example, "/data/files/cache/song.mp3" becomes "song.mp3".
                        int i = path.lastIndexOf('/');
                        if (i < 0)
                            i = path.lastIndexOf('\\');
                        if (i >= 0)
                            path = path.substring(i + 1);
                    }
                    // The shared builder keeps its title and icon. Posting under the same id used
                    // by startForeground updates the foreground notification rather than adding a
                    // new one.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) total, (int) size, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI");
                if (from != null && from.length() > 0 && (forCurrentFile || cacheMap.isTracked(from))) {
                    // A cancelled download sends no AudioCache broadcast of its own; listeners
                    // learn of it only through the STATUS_CHANGE the map triggers.
                    cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);

                    // Like DOWNLOADED, this releases the foreground hold only for downloads this
                    // service counted: ones aimed at the current cache file, or keys still in the
                    // pending set.
                    if (forCurrentFile || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI");
                if (from != null && from.length() > 0 && (forCurrentFile || cacheMap.isTracked(from))) {
                    cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);
                    String message = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.ERROR_MESSAGE");
                    // A message from the downloader is forwarded together with the URI. Without
                    // one, broadcastError sends a generic ERROR that carries no message.
                    if (message != null && message.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.zenmetro.lagubuatmaingame.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.zenmetro.lagubuatmaingame.extra.FILE", from);
                        broadcastManager.sendBroadcast(broadcast);
                    } else
                        broadcastError();

                    if (forCurrentFile || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Receiver responding to events from the audio cache saver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles the result of the saver started by startSaver. Only a result whose file name
         * equals savingFile is acted on, so results for other files are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zenmetro.lagubuatmaingame.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is set when this broadcast arrives, which makes
                    // hasUnsavedChanges false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Clearing savingFile lets startSaver run again for the same name, since it
                    // refuses a name that equals savingFile.
                    savingFile = "";
                    // Any file queued for loading is started only once the saver has finished,
                    // whether that save succeeded, was cancelled or failed.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.zenmetro.lagubuatmaingame.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.zenmetro.lagubuatmaingame.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file the saver is writing, or "" when idle. It is set by startSaver and
     * cleared by the saver receiver and onDestroy.
     */
    private String savingFile;

    /**
     * This receiver detects events from the audio cache loader and responds accordingly.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles loader results in two modes. A normal load makes the loaded map active, while a
         * MERGE_AND_DELETE load, started by mergeCache, folds another cache file into the active
         * one and deletes that file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
                if (filename == null || filename.length() == 0)
                    return;

                // The merge flag arrives back on the loader broadcast, telling a mergeCache load
                // apart from a loadFile load of the same name.
                boolean isMerging = intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.MERGE_AND_DELETE", false);

                if (isMerging) {
                    boolean emptied = false;
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                        // The merge works on whatever map is registered under the loaded name. If
                        // none is registered, nothing changes and no LOADED broadcast is sent.
                        AudioCacheMap map = AudioCacheService.getCache(filename);
                        if (map != null) {
                            emptied = true;

                            map.deleteListener = mapListener;
                            map.statusListener = statusListener;
                            // The loaded map takes in the current map's entries and then replaces
                            // it as the active map. The listeners are attached first so that later
                            // changes on it reach this service.
                            if (map != cacheMap && cacheMap != null)
                                map.mergeFrom(cacheMap);

                            cacheMap = map;

                            registerCache(currentFile, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The file is deleted asynchronously, and a failure is
                            // reported as an ERROR for the merged file name.
                            File f = getFileStreamPath(filename);

                            String path = f.getAbsolutePath();
                            if (f.exists())
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        if (!success)
                                            AudioCacheService.this.broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                                    }
                                }).execute(path);

                            // Recording the name as not found makes mergeCache skip it on any
                            // later request, because the merged file is being deleted.
                            markNotFound(AudioCacheService.this, filename);

                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                        }
                    }
                    if (emptied) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else if (filename.equals(currentFile)) {
                    useCache(filename, true);

                    if (filename.equals(queuedFile))
                        queuedFile = "";

                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    // Clearing loadingFile allows loadFile to request the same name again later.
                    loadingFile = "";
                }
            } else if ("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
                boolean isMerging = intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.MERGE_AND_DELETE", false);
                // During a merge, a missing file is only recorded in preferences so mergeCache
                // skips it next time. For a normal load of the pending file, a generic ERROR is
                // broadcast.
                if (isMerging) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
                boolean isMerging = intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.MERGE_AND_DELETE", false);
                // Loader errors during a merge are not reported; only a failed normal load of
                // loadingFile produces an ERROR broadcast.
                if (!isMerging) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name passed to the loader by loadFile, or "" when no load is pending. loadFile rejects a
     * request for a name equal to this one.
     */
    private String loadingFile;


    /**
     * Receiver responding to events from the audio cache updater
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles results from AudioCacheUpdater, which is started when a download finished for a
         * cache file other than the current one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zenmetro.lagubuatmaingame.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.KEY");
                // Every branch needs a non-empty key, because the key is what pendingDownloads and
                // the re-broadcast use.
                if (key == null || key.length() <= 0)
                    return;

                String path = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.PATH");

                // Fire the autoplay pending intent
                if (intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException ce) {
                        }
                    }
                }

                // For a key this service counted, the updater's SAVED ends the download. The key
                // is dropped from the pending set and activeDownloads is decremented. In either
                // case a DOWNLOADED broadcast follows, so listeners hear about downloads finished
                // for any cache file.
                if (isPending(key)) {
                    // Re-broadcast
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            } else if ("com.zenmetro.lagubuatmaingame.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                // Cancelled and failed updates send no AudioCache broadcast. They only release the
                // pending key and the foreground count.
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.zenmetro.lagubuatmaingame.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;

                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;


    // Listener for items being deleted
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // Receives deletion results from the active map, and from any map made active later
        // through useCache or a merge. Success becomes a DELETED broadcast, and failure becomes an
        // ERROR with a localized message.
        @Override
        public void onDeleteResult(String key, String file, boolean success) {
            if (success)
                broadcastDeleted(key, file);
            else
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, file));
        }
    };

    // Various locally useful vars
    private String queuedFile = ""; // A file waiting to be loaded if current <> ""
    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys this service is waiting on, from startDownload or a DOWNLOADING broadcast. The field is
     * null whenever it would be empty.
     */
    private Set<String>pendingDownloads;
    /**
     * Java runs field initializers in textual order, so mapListener above is already set when this
     * map is built. statusListener is attached only later, in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    private StatusListener listener;
    /**
     * Name of the cache file the active map belongs to, or "" before any file is selected. It is
     * sent to the downloader so that results can be matched back to it.
     */
    private String currentFile = "";
    /**
     * Wall-clock milliseconds of the last status change and of the last confirmed save.
     * hasUnsavedChanges compares the two.
     */
    private long lastChangeTime, lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so it is shared by every service instance and by any code in the process using
     * registerCache and getCache. It is created on first registration and outlives the service.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry, and a null or empty id is ignored.
     */
    public static void registerCache(String id, AudioCacheMap map) {
        if (id == null || id.length() <= 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null)
            return;

        if (map != null) {
            cacheMaps.put(id, map);
        } else {
            cacheMaps.remove(id);
        }
    }

    /**
     * Returns null for an empty id, before any registration, or when nothing is registered under
     * the id.
     */
    public static AudioCacheMap getCache(String id) {
        AudioCacheMap result = null;
        if (id != null && id.length() > 0) {
            if (cacheMaps != null)
                result = cacheMaps.get(id);
        }
        return result;
    }

    /**
     * Incremented once per startDownload call that passes the pending check, and decremented when
     * that request ends: already cached, not started, or finished, cancelled or failed. At zero
     * the service saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Saves the current cache map if it has unsaved changes
     */
    private void saveIfChanged() {
        // Saves under currentFile. With an empty currentFile, startSaver does nothing.
        if (hasUnsavedChanges())
            saveCache(currentFile);
    }

    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Mark the specified file name as not found
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Starts a saver for the specified fileName using the associated cache map
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        // Nothing is started while a save of the same name is already in flight. That save's
        // result clears savingFile.
        if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFile))
            return;

        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the file name before the saver starts, so it can be found
        // through getCache by that name. The intent itself carries only the name.
        AudioCacheService.registerCache(fileName, map);
        saverIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME", fileName);
        savingFile = fileName;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * To use the cache with the specified fileName. If currently cached, it becomes the active map
     * (optionally merging the previous one into it). If not, a cache loader is started.
     */
    private void useCache(String fileName, boolean forceLoader) {
        // If no map is registered, a fresh empty map becomes active and is registered, and a
        // loader is started to fill it. On LOADED, useCache runs again with forceLoader true.
        // Otherwise the registered map becomes active, and with forceLoader it first takes in the
        // previous active map's entries.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (forceLoader && cacheMap != null && map != cacheMap)
                map.mergeFrom(cacheMap);
            cacheMap = map;
        }
        // currentFile is set last, after loadFile. A LOADED for this name is delivered through the
        // broadcast manager, and the loader receiver checks it against currentFile.
        currentFile = fileName;
    }

    /**
     * @return true if any unsaved changes exist
     */
    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 ms and a save at 4000 ms gives true. After a SAVED at 6000 ms
        // it gives false.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Always saves the active map, whatever file name is passed, and registers it under that
        // name.
        startSaver(filename, cacheMap);
    }

    /**
     * Remembers the specified key as a pending download
     */
    private void trackPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Broadcast an error
     */
    final void broadcastError() {
        // A generic ERROR with an empty FILE extra and no message, used when no detail is
        // available.
        Intent intent = new Intent();
        intent.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads the specified filename into the cache map using the loader.
     */
    final void loadFile(String fileName) {
        // Null, empty, or already-loading names are ignored, so repeated requests for the same
        // file start one loader.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile))
            return;

        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME", fileName);
        loadingFile = fileName;

        // Unlike the saver and updater, the loader is started as a plain service.
        startService(loaderIntent);

        if (fileName.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * Set the progress for the specified relative file name
     */
    public final void setProgress(String fileName, int progress) {
        // This and the other delegating setters do nothing once onDestroy has set cacheMap to
        // null.
        if (cacheMap != null)
            cacheMap.setProgress(fileName, progress);
    }

    /**
     * Set the status of the item identified by the specified file name
     */
    public final void setStatus(String fileName, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(fileName, status);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set whether the specified item is completed or not.
     */
    public final void setCompleted(String fileName, boolean completed) {
        if (cacheMap != null)
            cacheMap.setCompleted(fileName, completed);
    }

    /**
     * Initiate a download for the specified URI to be cached.
     * If overwrite is false then we'll stop early if the file already exists.
     * If overwrite is true, we always download.
     * @param fromUri
     * @param overwrite
     * @param autoplay - if true, after download, send the autoplay intent set by the caller
     * @param autoplayIntent - intent set by the caller
     * @return false if nothing else will happen for this call,
     * meaning you will not get a broadcast for this call,
     * or true if further processing is required
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If already pending then short circuit
        if (isPending(fromUri))
            return true;

        // Run as a foreground service while downloading and present a notification.
        Notification notification = getNotificationBuilder().setContentText("").build(); // Clear notification text.
        // The counter rises before any check, and every path below either keeps this increment for
        // a real download or undoes it. A key that is already pending returned earlier, without
        // counting twice.
        activeDownloads++;
        // The service goes to the foreground even for requests that end at once. The later
        // decrement then calls stopForeground as soon as nothing else is active.
        startForeground(R.id.audio_download_notification, notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached item whose file is still on disk is reported as ALREADY_IN_CACHE and
            // returns true. If its file has vanished, the request falls through and downloads it
            // again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // Already in cache - if file still exists then ignore
                String path = cacheMap.getFilePath(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", fromUri);
                    intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // When CachePrefs does not allow downloading, or the URI is empty, control falls to
            // the end: the counter is undone and false is returned, so no broadcast will follow.
            if (CachePrefs.canDownload()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // mkdirs returns false when the directory already exists, and its result is not
                // checked.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs(); // Just in case
                // The generated path is stored before the intent is built, so getFilePath below
                // returns the new location.
                String path = cacheMap.generatePath(fromUri);
                cacheMap.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", fromUri);
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY", autoplay);
                // The downloader echoes this name back. If the user selects another cache file
                // before the download ends, the result then fails the forCurrentFile check and
                // goes to AudioCacheUpdater for the file it was requested for.
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.OVERWRITE", false);

                // Reject HTML responses
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.zenmetro.lagubuatmaingame.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Tracking the key ties the downloader's final broadcast to this increment of
                // activeDownloads.
                trackPendingDownload(fromUri);
                return true;
            }
        }

        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Broadcasts a deleted event for the specified item and local file path
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", fromUri);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Merges the specified cache into our current one, deleting it.
     */
    public final void mergeCache(String key) {
        // Names recorded as not found by a previous merge are skipped through the preference
        // written in markNotFound, as is the current file. Only a loader with MERGE_AND_DELETE is
        // started, and the loader receiver does the merge.
        if (key.length() <= 0)
            return;

        // Skip files already known to be missing
        boolean notfound = false;
        if (key.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
                notfound = prefs.getBoolean("notfound_" + key, false);
        }
        if (notfound)
            return;

        if (key != null && key.length() > 0 && !key.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME", key);
            intent.putExtra("com.zenmetro.lagubuatmaingame.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Broadcast the error, including the specified error message,
     * and including the specified file name.
     */
    final void broadcastErrorFor(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Responds to a request to select the audio cache and reuse it
     */
    public final void selectFile(String filename) {
        // Selecting the current file does nothing. With no current file, the selected file's map
        // absorbs the anonymous active map, which keeps items downloaded before any selection.
        // Otherwise the old map is saved under its own name and the new one becomes active without
        // merging.
        if (filename.length() <= 0)
            return;
        if (cacheMap != null) {
            if (filename.equals(currentFile))
                return;
            if (currentFile == null || currentFile.length() <= 0) {
                useCache(filename, true);
                return;
            }
            // Registering the outgoing map under its name keeps it reachable after cacheMap
            // changes.
            AudioCacheService.registerCache(currentFile, cacheMap);
            saveCache(currentFile);
            useCache(filename, false);
        } else {
            // After onDestroy has cleared cacheMap, useCache still builds or finds a map and makes
            // it active.
            useCache(filename, false);
        }
    }

    /**
     * @param key
     * @return true if this key is pending download
     */
    final boolean isPending(String key) {
        // Null-safe on both the set, which is null when empty, and the key.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Downloads the specified key file, causing cache broadcast events to ensue
     * @param fromUri
     * @return true if the file will be received, or false otherwise
     */
    public final boolean download(String fromUri) {
        // Never overwrites and never autoplays.
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Cancel the specified file key, causing a broadcast event to ensue
     */
    public final void cancelDownload(String key) {
        // Only items that are queued or downloading are sent a cancel. The outcome arrives as a
        // FileDownloader CANCELLED broadcast, which resets status and counters.
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.zenmetro.lagubuatmaingame.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI", key);
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.zenmetro.lagubuatmaingame.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Delete the specified from Uri from the cache
     * @param fromUri - the item being deleted from the cache
     * @return true if will be deleted, or false if can't delete at the moment
     */
    public final boolean deleteCached(String fromUri) {
        // Requires CachePrefs to allow downloading and the URI to be cached. In that case true is
        // returned even when the stored path is empty and nothing is deleted.
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && CachePrefs.canDownload()) {
            if (cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The file is deleted off the calling thread. Only when deletion succeeds
                        // is the item marked incomplete and READY and a DELETED broadcast sent; a
                        // failure sends an ERROR with the path.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cacheMap.setCompleted(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // A file already missing from disk only resets the item, and no DELETED
                        // broadcast is sent.
                        cacheMap.setCompleted(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Get a cache item encapsulated from the active cache map.
     * Returns an empty item if there is no active cache map.
     * @param fromUri
     * @return
     */
    public final CacheItem getCacheItem(String fromUri) {
        // After onDestroy, callers receive CacheItem.empty() instead of null.
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    /** Returns true if the specified relative filename is tracked by the cache */
    public final boolean isTracked(String relativePath) {
        if (cacheMap != null)
            return cacheMap.isTracked(relativePath);
        else
            return false;
    }

    /** Returns true if the specified key has a cached value */
    public final boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        else
            return false;
    }

    /**
     * Return the file path for the specified relative file name
     * @param relativePath
     * @return
     */
    public final String getFilePath(String relativePath) {
        // Returns "" rather than null when there is no active map.
        if (cacheMap != null)
            return cacheMap.getFilePath(relativePath);
        else
            return "";
    }

    /**
     * Internal method to broadcast a loaded event
     */
    final void broadcastLoaded(String filename) {
        // Sent after a normal load or a successful merge, carrying the loaded file name.
        Intent intent = new Intent();
        intent.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Internal method to broadcast a cancelled event
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zenmetro.lagubuatmaingame.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    // Section: Default service methods

    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is returned on each bind, giving in-process clients a direct reference
        // to this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Package-private and set only in onCreate. Every broadcast helper depends on it.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8.0 and later, a notification must use an existing channel.
            // startForeground would reject the "audio_cache" notification if the channel were
            // missing.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or shared EMPTY map before attaching the status listener, so status
        // changes on the active map are broadcast from the start.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is built and registered once, guarded by its field, and unregistered in
        // onDestroy. The filters list CATEGORY_DEFAULT alongside the actions, because a filter
        // matches only if it declares every category the intent carries.
        if (null == downloaderReceiver) {
            IntentFilter downloadFilter = new IntentFilter("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.zenmetro.lagubuatmaingame.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = (new FileDownloaderReceiver());

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.zenmetro.lagubuatmaingame.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.zenmetro.lagubuatmaingame.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.zenmetro.lagubuatmaingame.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = (new AudioCacheSaverReceiver());

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile and loadingFile start as "" so the equals checks in the receivers and
                // starters work on strings.
                savingFile = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.zenmetro.lagubuatmaingame.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = (new AudioCacheLoaderReceiver());

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.zenmetro.lagubuatmaingame.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.zenmetro.lagubuatmaingame.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.zenmetro.lagubuatmaingame.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = (new AudioCacheUpdaterReceiver());

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no further results change state during teardown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFile is cleared before the final saveIfChanged, so startSaver is not blocked
            // by a save still marked in flight. That save's SAVED broadcast is no longer received.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save our map if any unsaved changes
        saveIfChanged();
        // The map stays in the static registry, so its listeners are detached to stop it calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here on, the delegating accessors return their defaults and the setters do nothing.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START performs no action here; starting the service is enough to run onCreate.
        if (action.equals("com.zenmetro.lagubuatmaingame.AudioCache.action.START")) {
        } else if (action.equals("com.zenmetro.lagubuatmaingame.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
            // Without a FILENAME extra, the save targets currentFile. startSaver ignores a name
            // that is still empty.
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                    fileName = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.ONLY_IF_CHANGED", false);

            // Example: with ONLY_IF_CHANGED set, a last change at 5000 ms and a last save at 6000
            // ms, no saver is started.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(fileName);
        } else if (action.equals("com.zenmetro.lagubuatmaingame.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFile != null && currentFile.length() > 0)
                fileName = currentFile;
            // Make cache load for the specified file name
            loadFile(fileName);
        } else if (action.equals("com.zenmetro.lagubuatmaingame.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zenmetro.lagubuatmaingame.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zenmetro.lagubuatmaingame.extra.AUTOPLAY_INTENT");
            // The return value is unused here; callers learn the result only through the
            // broadcasts.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.zenmetro.lagubuatmaingame.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.zenmetro.lagubuatmaingame.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
