package com.zenmetro.lagubuatmaingame;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode.
 */
public class Playlist {
	/**
	 * What happens after the last track.
	 */
	public enum RepeatMode {
		/** Stop after the last track. */
		OFF,
		/** Play the current track again when it ends. */
		ONE_TRACK,
		/** Go back to the first track after the last one. */
		ALL_TRACKS
	}

	/**
	 * The order in which the tracks are played.
	 */
	public enum ShuffleMode {
		/** In list order. */
		SEQUENTIAL,
		/** In a random order. */
		SHUFFLE
	}

	/**
	 * How the player moves through the playlist.
	 */
	public enum AutomationMode {
		/** The next track starts by itself when a track ends. */
		AUTOMATIC
	}

	/**
	 * Why the player moves to another track.
	 */
	public enum AdvanceReason {
		/** The user asked for it. */
		MANUAL,
		/** The current track came to its end. */
		TRACK_ENDED
	}

	/**
	 * Random numbers for shuffling.
	 */
	private static final Random random = new Random();

	/**
	 * Playlist id: the class name of the screen that shows it.
	 */
	public String id;

	/**
	 * Playlist title.
	 */
	public String title;

	/**
	 * Playlist description.
	 */
	public String description;

	/**
	 * Asset folder of the ASSET tracks.
	 */
	public String audioFolder;

	/**
	 * Repeat mode.
	 */
	public RepeatMode repeatMode = RepeatMode.OFF;

	/**
	 * Shuffle mode.
	 */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	/**
	 * State of the player on this playlist.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Most tracks taken from one podcast feed when expanding (0 or less: no limit).
	 */
	public int maxParasiteTracks;

	/**
	 * Fewest tracks a podcast feed must give when expanding, else the expansion fails.
	 */
	public int minParasiteTracks;

	/**
	 * Podcast track mode, carried from the playlist to its expansion.
	 */
	public String parasiteTrackMode;

	/**
	 * The tracks in list order.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();

	/**
	 * List index of the current track, or -1.
	 */
	private int currentIndex = -1;

	/**
	 * List indexes in shuffled play order, or null before the first shuffle.
	 */
	private int[] shuffleOrder;

	/**
	 * Creates an empty playlist.
	 */
	Playlist() {
	}

	/**
	 * Playlists keep no state shared between instances, so there is nothing to reset: always true.
	 */
	public static boolean checkState() {
		return true;
	}

	/**
	 * Returns true if a track listed in the arrays is a podcast feed, so the playlist has to be expanded.
	 * @param context a context for the resources.
	 * @param typesArrayId the string array of track types.
	 * @param filesArrayId the string array of track files.
	 */
	public static boolean isExpandable(final Context context, final int typesArrayId, final int filesArrayId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayId);
		String[] files = resources.getStringArray(filesArrayId);
		// Only as many entries as the shorter array are checked. An unknown type name throws
		// IllegalArgumentException in typeOf.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (typeOf(types[i]) == AudioItem.Type.PODCAST) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the number of tracks.
	 */
	public int size() {
		return items.size();
	}

	/**
	 * Returns the track at a list index, or null if the index is invalid.
	 * @param index the list index.
	 */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * Returns the current track, or null if there is none.
	 */
	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Returns the list index of the current track, or -1 if there is none.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Makes a track the current one; an invalid index leaves no current track.
	 * @param index the list index.
	 */
	public void setCurrentIndex(final int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * Returns true if the index is that of a track.
	 * @param index the list index.
	 */
	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Returns true if the index is that of the current track.
	 * @param index the list index.
	 */
	public boolean isCurrentIndex(final int index) {
		// -1 never counts as current, even when there is no current track.
		return index != -1 && index == currentIndex;
	}

	/**
	 * Returns the list index of the first track that is the same as the item, or -1.
	 * @param item the item.
	 */
	public int indexOf(final AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the list index of the first track with the uri, or -1.
	 * @param uri the uri.
	 */
	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			String itemUri = items.get(i).uri;
			// A null uri matches a track whose uri is null.
			if (itemUri == null ? uri == null : itemUri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the uri of the track at a list index, or null if the index is invalid.
	 * @param index the list index.
	 */
	public String getUri(final int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/**
	 * Returns true if the other playlist has the same id.
	 * @param other a playlist or null.
	 */
	public boolean hasSameId(final Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/**
	 * Returns true if the other playlist has the same id and the same tracks in the same order.
	 * @param other a playlist or null.
	 */
	public boolean matches(final Playlist other) {
		if (!hasSameId(other) || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true if the other playlist is this very object.
	 * @param other a playlist or null.
	 */
	public boolean isSameInstance(final Playlist other) {
		return other == this;
	}

	/**
	 * Makes a new random play order over the tracks, starting with the current track; the list order stays.
	 */
	public void shuffle() {
		int count = items.size();
		int[] order = new int[count];
		for (int i = 0; i < count; i++) {
			order[i] = i;
		}
		// Fisher–Yates shuffle: each order is equally likely. Only the play order is permuted;
		// items keep their list order.
		for (int i = count - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// The current track is swapped to the front. For example, order [2,0,1] with current 1
		// becomes [1,0,2]. With no current track (-1) the position is -1 and the order stays as
		// shuffled.
		int position = positionOf(order, currentIndex);
		if (position > 0) {
			order[position] = order[0];
			order[0] = currentIndex;
		}
		shuffleOrder = order;
	}

	/**
	 * Moves to the track before the current one in play order.
	 * Before the first one it wraps to the last one unless the repeat mode is OFF.
	 * With no current track it moves to the first track.
	 * @return the new current track, or null if there is no previous track.
	 */
	public AudioItem previous() {
		int[] order = getPlayOrder();
		if (order.length == 0) {
			return null;
		}
		int position = positionOf(order, currentIndex);
		// With no current track, start at the first track in play order.
		if (position == -1) {
			position = 0;
		} else if (position > 0) {
			position--;
		} else if (repeatMode == RepeatMode.OFF) {
			return null;
		} else {
			position = order.length - 1;
		}
		currentIndex = order[position];
		return items.get(currentIndex);
	}

	/**
	 * Moves to the track after the current one in play order.
	 * When a track ends with repeat mode ONE_TRACK the current track stays; after the last track it wraps to
	 * the first one unless the repeat mode is OFF. With no current track it moves to the first track.
	 * @param reason why the player moves on.
	 * @return the new current track, or null if there is no next track.
	 */
	public AudioItem next(final AdvanceReason reason) {
		int[] order = getPlayOrder();
		if (order.length == 0) {
			return null;
		}
		int position = positionOf(order, currentIndex);
		if (position == -1) {
			position = 0;
		} else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
			// Play the same track again.
		} else if (position + 1 < order.length) {
			position++;
		} else if (repeatMode == RepeatMode.OFF) {
			return null;
		} else {
			position = 0;
		}
		currentIndex = order[position];
		return items.get(currentIndex);
	}

	/**
	 * Returns the list indexes in play order: shuffled when the shuffle mode is SHUFFLE, else list order.
	 */
	private int[] getPlayOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A new shuffle is made when the track count changed. An old order would skip tracks
			// or point past the end.
			if (shuffleOrder == null || shuffleOrder.length != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// A new list-order array is built on each call, so callers never share it.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		return order;
	}

	/**
	 * Returns the position of a list index in a play order, or -1.
	 */
	private static int positionOf(final int[] order, final int index) {
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the track type named in a *_track_types array (ASSET when there is no name).
	 */
	private static AudioItem.Type typeOf(final String name) {
		// Spaces around the name are allowed. An unknown name throws IllegalArgumentException.
		return name == null ? AudioItem.Type.ASSET : AudioItem.Type.valueOf(name.trim());
	}

	/**
	 * Returns the element at an index, or null when the array is shorter.
	 */
	private static String elementAt(final String[] array, final int index) {
		return array != null && index < array.length ? array[index] : null;
	}

	/**
	 * Makes the track of one entry of the track arrays.
	 */
	private static AudioItem createItem(final String file, final String title, final String description, final String type) {
		AudioItem item = new AudioItem();
		item.uri = file;
		item.title = title;
		item.description = description;
		item.type = typeOf(type);
		return item;
	}

	/**
	 * Builds a playlist from the track arrays of a screen.
	 */
	public static class Builder {
		/**
		 * Asset folder of the ASSET tracks.
		 */
		public String path;

		/**
		 * Playlist id.
		 */
		public String id;

		/**
		 * How the player moves through the playlist.
		 */
		public AutomationMode automationMode = AutomationMode.AUTOMATIC;

		/**
		 * Shuffle mode.
		 */
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		/**
		 * Repeat mode.
		 */
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Tracks added so far.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * Creates a builder for an empty playlist.
		 * @param context the screen.
		 */
		public Builder(final Context context) {
		}

		/**
		 * Adds the tracks listed in four string arrays, one track per file.
		 * @param context a context for the resources.
		 * @param filesId the asset file names or URLs.
		 * @param titlesId the titles.
		 * @param descriptionsId the descriptions.
		 * @param typesId the track types (ASSET, FILE, LIVE_STREAM, PODCAST).
		 * @return this builder.
		 */
		public Builder addTracks(final Context context, final int filesId, final int titlesId, final int descriptionsId, final int typesId) {
			Resources resources = context.getResources();
			String[] files = resources.getStringArray(filesId);
			String[] titles = resources.getStringArray(titlesId);
			String[] descriptions = resources.getStringArray(descriptionsId);
			String[] types = resources.getStringArray(typesId);
			// The files array sets the track count. Shorter title, description or type arrays give
			// null fields, and a null type means ASSET.
			for (int i = 0; i < files.length; i++) {
				items.add(createItem(files[i], elementAt(titles, i), elementAt(descriptions, i), elementAt(types, i)));
			}
			return this;
		}

		/**
		 * Returns a new playlist with the tracks and settings of this builder.
		 */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.audioFolder = path;
			// Null modes leave the Playlist defaults, OFF and SEQUENTIAL.
			if (repeatMode != null) {
				playlist.repeatMode = repeatMode;
			}
			if (shuffleMode != null) {
				playlist.shuffleMode = shuffleMode;
			}
			// The list is copied, but the playlist holds the same AudioItem objects as the
			// builder.
			playlist.items.addAll(items);
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's storage, dated by a timestamp.
	 */
	public static class PlaylistLoader {
		/**
		 * What the loader is doing.
		 */
		public enum State {
			/** Nothing started. */
			IDLE,
			/** Reading the file. */
			READING,
			/** Writing the file. */
			WRITING,
			/** The last read or write succeeded. */
			DONE,
			/** The last read or write failed. */
			FAILED,
			/** Cancelled: a read in progress stops. */
			CANCELLED
		}

		/**
		 * Current state; set to CANCELLED from another thread to stop a read.
		 */
		public volatile State state = State.IDLE;

		/**
		 * When the playlist was written, in milliseconds since the epoch.
		 */
		public long timestamp;

		/**
		 * The playlist to write, or the one read.
		 */
		private Playlist playlist;

		/**
		 * Creates a loader to read a playlist.
		 */
		public PlaylistLoader() {
		}

		/**
		 * Creates a loader to write a playlist.
		 * @param playlist the playlist.
		 */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Returns true if the loader was cancelled.
		 */
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Returns true if the last read or write failed.
		 */
		public boolean hasFailed() {
			return state == State.FAILED;
		}

		/**
		 * Returns true while reading.
		 */
		public boolean isReading() {
			return state == State.READING;
		}

		/**
		 * Returns true while writing.
		 */
		public boolean isWriting() {
			return state == State.WRITING;
		}

		/**
		 * Reads the playlist and its timestamp from a file in the app's storage; stops early when cancelled.
		 * @param context the context whose storage holds the file.
		 * @param name the file name.
		 * @throws java.io.FileNotFoundException if there is no such file.
		 * @throws IOException if the file cannot be read or is not a playlist.
		 */
		public void readFile(final Context context, final String name) throws IOException {
			// A loader cancelled before reading stays CANCELLED and reads nothing.
			if (isCancelled()) {
				return;
			}
			state = State.READING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"))) {
				char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					// Returning here leaves the state CANCELLED and the earlier playlist and
					// timestamp in place.
					if (isCancelled()) {
						return;
					}
					text.append(buffer, 0, count);
				}
			} catch (IOException e) {
				// A failure caused by a cancel keeps CANCELLED, so callers can tell it apart from
				// a real failure.
				if (!isCancelled()) {
					state = State.FAILED;
				}
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				Playlist result = fromJson(json);
				// The file was parsed, but a cancel that came meanwhile discards the result.
				if (isCancelled()) {
					return;
				}
				// A missing timestamp throws JSONException, so the file counts as not a playlist.
				timestamp = json.getLong("timestamp");
				playlist = result;
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Not a playlist file: " + name, e);
			}
		}

		/**
		 * Writes the playlist, dated now, to a file in the app's storage.
		 * @param context the context whose storage holds the file.
		 * @param name the file name.
		 * @throws IOException if the file cannot be written.
		 */
		public void writeFile(final Context context, final String name) throws IOException {
			state = State.WRITING;
			try {
				// The timestamp is set before toJson, so the file carries the time of this write.
				timestamp = System.currentTimeMillis();
				byte[] data = toJson().toString().getBytes("UTF-8");
				// MODE_PRIVATE replaces any existing file of that name.
				try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
					out.write(data);
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Cannot write playlist file: " + name, e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		/**
		 * Returns the playlist that was read, or null if none was.
		 * @param context unused.
		 */
		public Playlist toPlaylist(final Context context) {
			return playlist;
		}

		/**
		 * Returns the playlist and timestamp as JSON.
		 */
		private JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("audioFolder", playlist.audioFolder);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("maxParasiteTracks", playlist.maxParasiteTracks);
			json.put("minParasiteTracks", playlist.minParasiteTracks);
			json.put("parasiteTrackMode", playlist.parasiteTrackMode);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("uri", item.uri);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("type", item.type.name());
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		/**
		 * Makes a playlist from JSON written by toJson.
		 */
		private static Playlist fromJson(final JSONObject json) throws JSONException {
			Playlist result = new Playlist();
			result.id = text(json, "id");
			result.title = text(json, "title");
			result.description = text(json, "description");
			result.audioFolder = text(json, "audioFolder");
			result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			// A missing member reads as 0, which means no limit for the maximum and no minimum for
			// the minimum.
			result.maxParasiteTracks = json.optInt("maxParasiteTracks");
			result.minParasiteTracks = json.optInt("minParasiteTracks");
			result.parasiteTrackMode = text(json, "parasiteTrackMode");
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem();
				item.uri = text(track, "uri");
				item.title = text(track, "title");
				item.description = text(track, "description");
				item.artist = text(track, "artist");
				item.album = text(track, "album");
				item.year = text(track, "year");
				item.type = AudioItem.Type.valueOf(track.getString("type"));
				result.items.add(item);
			}
			return result;
		}

		/**
		 * Returns a string member, or null when it is missing.
		 */
		private static String text(final JSONObject json, final String name) {
			// org.json's put drops a member whose value is null, so null fields are missing from
			// the file. This check makes a missing member or a JSON null read back as null, not as
			// a string.
			return json.isNull(name) ? null : json.optString(name);
		}
	}

	/**
	 * Builds a playlist from the track arrays of a screen, replacing each podcast feed by the audio files it lists.
	 */
	public static class PlaylistExpander {
		/**
		 * What the expander is doing.
		 */
		private enum State { NEW, STARTED, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Connect and read timeout for a feed, in milliseconds.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		/**
		 * Description of the expanded playlist.
		 */
		public String description;

		/**
		 * Most tracks taken from one feed (0 or less: no limit).
		 */
		public int maxParasiteTracks;

		/**
		 * Fewest tracks a feed must give, else the expansion fails.
		 */
		public int minParasiteTracks;

		/**
		 * Podcast track mode, carried into the expanded playlist.
		 */
		public String parasiteTrackMode;

		/**
		 * Asset folder of the bundled tracks, carried into the expanded playlist.
		 */
		public String audioFolder;

		/**
		 * Id of the expanded playlist.
		 */
		private final String id;

		/**
		 * Title of the expanded playlist.
		 */
		private final String title;

		/**
		 * The entries of the track arrays.
		 */
		private final List<AudioItem> entries = new ArrayList<AudioItem>();

		/**
		 * Current state.
		 */
		private volatile State state = State.NEW;

		/**
		 * The feed connection in use, or null.
		 */
		private volatile HttpURLConnection connection;

		/**
		 * Creates an expander for a playlist.
		 * @param id the playlist id.
		 * @param title the playlist title.
		 */
		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the entries of the track arrays, one per file.
		 * @param files the asset file names or URLs.
		 * @param titles the titles.
		 * @param descriptions the descriptions.
		 * @param types the track types (ASSET, FILE, LIVE_STREAM, PODCAST).
		 * @return this expander.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			for (int i = 0; i < files.length; i++) {
				entries.add(createItem(files[i], elementAt(titles, i), elementAt(descriptions, i), elementAt(types, i)));
			}
			// The state only moves from NEW to STARTED, so a cancel that came before addTracks is
			// kept.
			synchronized (this) {
				if (state == State.NEW) {
					state = State.STARTED;
				}
			}
			return this;
		}

		/**
		 * Fetches each podcast feed and returns the playlist with the feeds' audio files in their place.
		 * @return the expanded playlist, or null if a feed could not be read or gave too few tracks, or if cancelled.
		 */
		public Playlist build() {
			// The check and the move to RUNNING are one step under the lock shared with cancel().
			// A cancel can then never be overwritten by RUNNING.
			synchronized (this) {
				if (isCancelled()) {
					return null;
				}
				state = State.RUNNING;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.description = description;
			playlist.maxParasiteTracks = maxParasiteTracks;
			playlist.minParasiteTracks = minParasiteTracks;
			playlist.parasiteTrackMode = parasiteTrackMode;
			playlist.audioFolder = audioFolder;
			for (AudioItem entry : entries) {
				if (isCancelled()) {
					return null;
				}
				if (entry.type != AudioItem.Type.PODCAST) {
					playlist.items.add(entry);
					continue;
				}
				List<AudioItem> tracks;
				try {
					tracks = readFeed(entry.uri);
				} catch (IOException | XmlPullParserException e) {
					// When cancel() disconnected the feed, the resulting exception is expected.
					// The state stays CANCELLED instead of FAILED.
					if (!isCancelled()) {
						e.printStackTrace();
						state = State.FAILED;
					}
					return null;
				}
				if (isCancelled()) {
					return null;
				}
				// For example, with a minimum of 3, a feed giving 2 tracks fails the whole
				// expansion. A minimum of 0 or less never fails here.
				if (tracks.size() < minParasiteTracks) {
					state = State.FAILED;
					return null;
				}
				playlist.items.addAll(tracks);
			}
			state = State.DONE;
			return playlist;
		}

		/**
		 * Returns true when tracks were added and building has not begun.
		 */
		public boolean isStarted() {
			return state == State.STARTED;
		}

		/**
		 * Returns true while building.
		 */
		public boolean isRunning() {
			return state == State.RUNNING;
		}

		/**
		 * Returns true if the expander was cancelled.
		 */
		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Cancels the expansion, closing the feed connection in use.
		 */
		public void cancel() {
			synchronized (this) {
				state = State.CANCELLED;
			}
			HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}

		/**
		 * Fetches a podcast feed over HTTP and returns its audio files as FILE tracks.
		 * @param url the feed URL.
		 */
		private List<AudioItem> readFeed(final String url) throws IOException, XmlPullParserException {
			HttpURLConnection current = (HttpURLConnection)new URL(url).openConnection();
			current.setConnectTimeout(TIMEOUT_MILLIS);
			current.setReadTimeout(TIMEOUT_MILLIS);
			// The connection is published so that cancel() on another thread can disconnect it and
			// unblock a read in progress.
			connection = current;
			try {
				// A cancel that came before the connection was published found nothing to close
				if (isCancelled()) {
					throw new IOException("Cancelled: " + url);
				}
				int code = current.getResponseCode();
				// Only 200 is accepted, so other 2xx statuses such as 204 fail the feed.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + url);
				}
				try (InputStream in = current.getInputStream()) {
					return parseFeed(in);
				}
			} finally {
				// The field is cleared before disconnecting, so a later cancel() finds no
				// connection to close.
				connection = null;
				current.disconnect();
			}
		}

		/**
		 * Reads the items of an RSS feed that have an audio enclosure, at most maxParasiteTracks of them.
		 * @param in the feed.
		 */
		private List<AudioItem> parseFeed(final InputStream in) throws IOException, XmlPullParserException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(in, null);
			AudioItem item = null;
			int event = parser.getEventType();
			// A cancel stops parsing with a partial list. build checks isCancelled afterwards and
			// discards it.
			while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
				String namespace = parser.getNamespace();
				// Only elements without a namespace count, so a prefixed element such as another
				// namespace's title does not overwrite the item's fields.
				boolean rssElement = namespace == null || namespace.length() == 0;
				if (event == XmlPullParser.START_TAG && rssElement) {
					String tag = parser.getName();
					if ("item".equals(tag)) {
						item = new AudioItem();
						item.type = AudioItem.Type.FILE;
					} else if (item != null && "title".equals(tag)) {
						// nextText leaves the parser on the END_TAG, which the next() below moves
						// past.
						item.title = parser.nextText().trim();
					} else if (item != null && "description".equals(tag)) {
						item.description = parser.nextText().trim();
					} else if (item != null && "enclosure".equals(tag) && item.uri == null) {
						String enclosureUrl = parser.getAttributeValue(null, "url");
						String enclosureType = parser.getAttributeValue(null, "type");
						if (enclosureUrl != null && enclosureType != null && enclosureType.trim().toLowerCase(Locale.US).startsWith("audio/")) {
							item.uri = enclosureUrl.trim();
						}
					}
				} else if (event == XmlPullParser.END_TAG && rssElement && "item".equals(parser.getName())) {
					// Items without an audio enclosure are dropped.
					if (item != null && item.uri != null) {
						tracks.add(item);
						// For example, with a maximum of 5, parsing stops after the fifth track
						// and the rest of the feed is not read.
						if (maxParasiteTracks > 0 && tracks.size() >= maxParasiteTracks) {
							break;
						}
					}
					item = null;
				}
				event = parser.next();
			}
			return tracks;
		}
	}
}
