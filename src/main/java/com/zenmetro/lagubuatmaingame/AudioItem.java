package com.zenmetro.lagubuatmaingame;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A track of a playlist: a bundled asset, a file at a URL, a live stream or a podcast feed.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of a track, named as in the *_track_types string arrays.
	 */
	public enum Type {
		/** A file bundled in the app's assets, in the playlist's audio folder. */
		ASSET,
		/** An audio file at a URL. */
		FILE,
		/** A live stream at a URL. */
		LIVE_STREAM,
		/** A podcast feed at a URL, whose audio enclosures become tracks when the playlist is expanded. */
		PODCAST;

		/**
		 * Returns true for a live stream.
		 */
		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Creates audio items from parcels.
	 */
	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * The asset file name (in the playlist's audio folder) or the URL of the track.
	 */
	public String uri;

	/**
	 * Track title.
	 */
	public String title;

	/**
	 * Track description.
	 */
	public String description;

	/**
	 * Track artist.
	 */
	public String artist;

	/**
	 * Track album.
	 */
	public String album;

	/**
	 * Track year.
	 */
	public String year;

	/**
	 * The kind of track.
	 */
	public Type type = Type.ASSET;

	/**
	 * Creates an empty audio item.
	 */
	AudioItem() {
	}

	/**
	 * Creates an audio item from a parcel written by writeToParcel.
	 * @param in the parcel.
	 */
	private AudioItem(final Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		type = Type.valueOf(in.readString());
	}

	/**
	 * Returns a new item with no track: an empty uri and title.
	 */
	public static AudioItem getEmpty() {
		AudioItem item = new AudioItem();
		item.uri = "";
		item.title = "";
		item.description = "";
		return item;
	}

	/**
	 * Returns true if both items are null or are the same track.
	 * @param a an item or null.
	 * @param b an item or null.
	 */
	public static boolean areSame(final AudioItem a, final AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		return a.isSameAs(b);
	}

	/**
	 * Returns true if the other item is the same track: same type, uri, title and description.
	 * @param other an item or null.
	 */
	public boolean isSameAs(final AudioItem other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		return type == other.type && equal(uri, other.uri) && equal(title, other.title) && equal(description, other.description);
	}

	/**
	 * Returns true if the uri can be shared: the track is not an asset, so its uri is a URL.
	 */
	public boolean isUriShareable() {
		return !isAsset() && uri != null && uri.length() > 0;
	}

	/**
	 * Returns true if the track is bundled in the app's assets.
	 */
	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * Returns true if the track can be downloaded to the cache: a file at an http or https URL.
	 */
	public boolean isCacheable() {
		if (type != Type.FILE || uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * Returns 0: the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the item to a parcel.
	 * @param dest the parcel.
	 * @param flags unused.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(type.name());
	}

	/**
	 * Compares two strings that may be null.
	 */
	private static boolean equal(final String a, final String b) {
		return a == null ? b == null : a.equals(b);
	}
}
