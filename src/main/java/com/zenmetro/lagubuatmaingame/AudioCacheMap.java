package com.zenmetro.lagubuatmaingame;

import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache in memory: the cache item of each tracked track, keyed by the track's uri.
 * It is written to and read from a JSON file in the app's storage:
 * {"uri": {"filePath": "...", "downloaded": true, "status": "DOWNLOADED", "progress": 0}, ...}.
 */
public class AudioCacheMap {
	/**
	 * Told of the result when the map deletes a cached file.
	 */
	public interface DeleteListener {
		/**
		 * Called on the main thread when a cached file was deleted, or could not be.
		 * @param key the uri of the track
		 * @param file the path of the file
		 * @param success true if the file was deleted
		 */
		void onDeleteResult(String key, String file, boolean success);
	}

	/**
	 * A map that stands for "no map".
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Told when the map deletes a cached file (may be null).
	 */
	public DeleteListener deleteListener;

	/**
	 * Told when an item's status changes (may be null).
	 */
	public AudioCacheApi.StatusListener statusListener;

	/**
	 * The items, keyed by uri.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();

	/**
	 * Creates an empty map that tells the specified listener of deleted files.
	 */
	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Returns true if the specified key has an item.
	 */
	public synchronized boolean isTracked(String key) {
		return key != null && items.containsKey(key);
	}

	/**
	 * Returns true if the specified key has a downloaded file.
	 */
	public synchronized boolean isCached(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null && item.downloaded;
	}

	/**
	 * Returns a copy of the item of the specified key, or an empty item if the key is not tracked.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? new CacheItem(item) : CacheItem.empty();
	}

	/**
	 * Returns the status of the specified key (NONE if not tracked).
	 */
	public synchronized CacheItem.CacheStatus getStatus(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	/**
	 * Sets the status of the specified key, tracking it if needed, and tells the status listener.
	 */
	public void setStatus(String key, CacheItem.CacheStatus status) {
		AudioCacheApi.StatusListener listener;
		synchronized (this) {
			itemOf(key).status = status;
			listener = statusListener;
		}
		if (listener != null)
			listener.onStatusChanged(key, status);
	}

	/**
	 * Sets whether the file of the specified key is downloaded, tracking the key if needed.
	 */
	public synchronized void setCompleted(String key, boolean completed) {
		itemOf(key).downloaded = completed;
	}

	/**
	 * Sets the saved progress of the specified key, tracking it if needed.
	 */
	public synchronized void setProgress(String key, int progress) {
		itemOf(key).progress = progress;
	}

	/**
	 * Returns the local file path of a tracked key ("" if it has none);
	 * a name that is not a tracked key is taken as a path already and returned as it is.
	 */
	public synchronized String getFilePath(String name) {
		if (name == null)
			return "";
		CacheItem item = items.get(name);
		return item != null ? item.filePath : name;
	}

	/**
	 * Sets the local file path of the specified key, tracking it if needed.
	 */
	public synchronized void setPath(String key, String path) {
		itemOf(key).filePath = path;
	}

	/**
	 * Returns a path in the cache folder for the file of the specified uri:
	 * the hash of the uri (so that each uri has its own file) and the uri's own file name.
	 */
	public String generatePath(String fromUri) {
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null)
			name = "";
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
	}

	/**
	 * Returns the cache folder: "audio_cache" in the app's cache folder,
	 * where Android points java.io.tmpdir for each app.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * Adds the items of the specified map to this one. The other map's state of each track wins,
	 * but a downloaded file this map knows is kept: when both maps have a track downloaded
	 * to different files, this map's file stays and the other one is deleted.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.copyItems().entrySet()) {
			final String key = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem mine = items.get(key);
			if (mine != null && mine.downloaded) {
				if (theirs.downloaded && !theirs.filePath.equals(mine.filePath) && new File(theirs.filePath).exists()) {
					final String path = theirs.filePath;
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							DeleteListener listener = deleteListener;
							if (listener != null)
								listener.onDeleteResult(key, path, success);
						}
					}).execute(path);
				}
				theirs.downloaded = true;
				theirs.filePath = mine.filePath;
			}
			items.put(key, theirs);
		}
	}

	/**
	 * Writes the map to the specified file in the app's storage (through a temporary file,
	 * so a reader never sees half a file).
	 */
	public void writeFile(Context context, String name) throws IOException {
		String text;
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : copyItems().entrySet()) {
				CacheItem item = entry.getValue();
				JSONObject o = new JSONObject();
				o.put("filePath", item.filePath);
				o.put("downloaded", item.downloaded);
				o.put("status", item.status.name());
				o.put("progress", item.progress);
				json.put(entry.getKey(), o);
			}
			text = json.toString();
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
		synchronized (AudioCacheMap.class) {
			File file = context.getFileStreamPath(name);
			File temp = context.getFileStreamPath(name + ".tmp");
			OutputStream out = new FileOutputStream(temp);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (!temp.renameTo(file))
				throw new IOException("Could not rename " + temp + " to " + file);
		}
	}

	/**
	 * Reads a map from the specified file in the app's storage.
	 * @throws java.io.FileNotFoundException if there is no such file
	 * @throws IOException if the file cannot be read or is not a cache map
	 */
	public static AudioCacheMap readFile(Context context, String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		synchronized (AudioCacheMap.class) {
			InputStream in = new FileInputStream(context.getFileStreamPath(name));
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0)
					bytes.write(buffer, 0, n);
			} finally {
				in.close();
			}
		}
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject o = json.getJSONObject(key);
				CacheItem item = new CacheItem();
				item.filePath = o.getString("filePath");
				item.downloaded = o.getBoolean("downloaded");
				item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
				item.progress = o.getInt("progress");
				map.items.put(key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a cache map: " + name);
		}
		return map;
	}

	/**
	 * Returns copies of all items, keyed by uri.
	 */
	private synchronized Map<String, CacheItem> copyItems() {
		Map<String, CacheItem> copy = new HashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			copy.put(entry.getKey(), new CacheItem(entry.getValue()));
		return copy;
	}

	/**
	 * Returns the item of the specified key, adding an empty one if the key is not tracked.
	 */
	private CacheItem itemOf(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}
}
