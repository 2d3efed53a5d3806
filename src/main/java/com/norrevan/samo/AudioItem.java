/*
 * Carries one track's data between components as a Parcelable. Builder fills the playlist fields,
 * while artist, album and year stay "" unless they are set directly. Two kinds of identity exist:
 * equals compares every field exactly, while isSame only asks whether two items point at the same
 * track.
 */
package com.norrevan.samo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder for ASSET
 * tracks, and a URL for remote tracks and live streams.
 */
public class AudioItem implements Parcelable {

	/**
	 * The names are the values of the Audio422659_track_types resource array.
	 */
	public enum Type {
		ASSET,
		REMOTE,
		LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static class Builder {
		public String uri, title, description;
		public Type type = Type.ASSET;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}

	/**
	 * One shared instance is returned by empty().
	 */
	private static final AudioItem EMPTY = new AudioItem();

	public String uri = "", title = "", description = "", artist = "", album = "", year = "";
	public Type type = Type.ASSET;

	public boolean isRemote() {
		String lower = uri != null ? uri.toLowerCase() : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean isDownloadable() {
		return isRemote();
	}

	/**
	 * The same track: the same uri once normalized, ignoring case.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	static String normalizeUri(String uri) {
		String result = uri != null ? uri.trim() : "";
		while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
		return result;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof AudioItem)) return false;
		AudioItem other = (AudioItem) o;
		return EqualityHelper.areEqual(uri, other.uri) && EqualityHelper.areEqual(title, other.title)
				&& EqualityHelper.areEqual(description, other.description) && type == other.type
				&& EqualityHelper.areEqual(artist, other.artist) && EqualityHelper.areEqual(album, other.album)
				&& EqualityHelper.areEqual(year, other.year);
	}

	@Override
	public int hashCode() {
		// Uses only uri, which stays consistent with equals, because equal items always have equal
		// uris.
		return uri != null ? uri.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in createFromParcel field for field.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			// Reads the enum back by its name, as writeToParcel wrote it.
			item.type = Type.valueOf(in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
