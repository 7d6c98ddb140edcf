/*
 * Holds one playlist track and carries it between screens and the service as a Parcelable. Track
 * identity rests on the url alone: isSameTrack ignores title, tags and type, and a track without a
 * url never matches anything. The parcel writes the strings, the type's name and the duration in a
 * fixed order that createFromParcel reads back in the same order.
 */
package com.BrimeVik.LDSHymns;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/**
 * One track of a playlist: where it is (a bundled asset, a remote file, a live stream or a feed),
 * its title and description, and the tags shown about it.
 */
public class AudioItem implements Parcelable {

	/** The kinds of entries in a playlist's track_types array, written there by name. */
	public enum TrackType {
		/** A file bundled in the app's assets, in the playlist's folder. */
		ASSET,
		/** A file on a server, played from its address. */
		REMOTE,
		/** A live stream. */
		STREAM,
		/** A feed whose entries are the tracks. */
		FEED;

		boolean isLiveStream() {
			return this == STREAM;
		}
	}

	/**
	 * The shared instance has a null url, so isSameTrack on it is always false, even against
	 * itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	String url;
	String title;
	String description;
	String artist;
	String album;
	String year;
	/** The length in seconds, 0 when unknown. */
	int duration;
	TrackType type;

	AudioItem(String url, String title, String description, TrackType type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** Stands for "no track": it is the same track as none. */
	static AudioItem empty() {
		return EMPTY;
	}

	/** Whether the track has a web address that others can open. */
	boolean hasUrl() {
		// isNetworkUrl accepts only http and https addresses, so an asset file name or a null url
		// gives false.
		return URLUtil.isNetworkUrl(url);
	}

	boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** A remote file that can be downloaded; assets and live streams cannot. */
	boolean isDownloadable() {
		return type == TrackType.REMOTE;
	}

	boolean isSameTrack(AudioItem other) {
		// Both urls must match exactly; a null url on this side gives false.
		return other != null && url != null && url.equals(other.url);
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		// The static form also handles a null a, which gives false without a call.
		return a != null && a.isSameTrack(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The write order here must match createFromParcel field for field.
		out.writeString(type.name());
		out.writeInt(duration);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The constructor takes url, title and description in write order; the type is read
			// later from its name, so null is passed for it here.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = TrackType.valueOf(in.readString());
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
