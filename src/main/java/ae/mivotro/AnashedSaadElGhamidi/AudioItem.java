/*
 * Holds one playlist track and carries it between components as a Parcelable. isSameItem compares
 * urls, and the type decides how AudioService opens the track.
 */
package ae.mivotro.AnashedSaadElGhamidi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is its location and its cache key: an http(s) URL, a local
 * path or an asset name.
 */
public class AudioItem implements Parcelable {

	/** The type names are the values of the _track_types arrays. */
	public enum TrackType {
		FILE, LIVE_STREAM, ASSET, FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * A shared sentinel that isSameItem never matches, not even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem("", null, "", TrackType.FILE);

	public String title;
	public String description;
	public String url;
	/** The raw date text of the feed. */
	public String date;
	public String artist;
	public String album;
	public int durationSeconds;
	public TrackType type;

	AudioItem(String title, String description, String url, TrackType type) {
		this.title = title;
		this.description = description;
		this.url = url;
		// A null type means FILE; the parcel reader passes null here and sets the real type
		// afterwards.
		this.type = type == null ? TrackType.FILE : type;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isRemote() {
		// Checks only the scheme, so a LIVE_STREAM or FEED item with an http url also counts as
		// remote.
		return url != null && (url.startsWith("http://") || url.startsWith("https://"));
	}

	public boolean isLocal() {
		return type == TrackType.FILE && url != null
				&& (url.startsWith("/") || url.startsWith("file:") || url.startsWith("content:"));
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isSameItem(AudioItem o) {
		return o != null && this != EMPTY && o != EMPTY && url != null && !url.isEmpty()
				&& url.equals(o.url);
	}

	public static boolean isSameItem(AudioItem a, AudioItem b) {
		return a != null && a.isSameItem(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(url);
		dest.writeString(date);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeInt(durationSeconds);
		// The read order in createFromParcel must match these writes exactly; the type travels as
		// its name, and valueOf restores it.
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.date = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.durationSeconds = in.readInt();
			item.type = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
