/*
 * Value object for one playlist track, passed between components as a Parcelable. hasWebUrl,
 * isAsset and isDownloadable decide from the uri string how the player opens the track. same
 * compares tracks by normalized URI, while equals compares every field.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its location, texts and type.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kind of track. The track-type resource array holds these names.
	 */
	public enum Type
	{
		/**
		 * writeToParcel stores the constant's name, and the Parcel constructor reads it back with
		 * valueOf.
		 */
		FILE, LIVE_STREAM;

		/**
		 * Returns whether the track is a live stream.
		 */
		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

	public String uri;
	public String title;
	public String description;
	/**
	 * album, artist and year are not set by the public constructor and start as null.
	 */
	public String album;
	public String artist;
	public String year;
	public Type type;

	/**
	 * Creates an item; a null type means FILE.
	 */
	public AudioItem(String uri, String title, String description, Type type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		// type is never null right after this constructor.
		this.type = ((type != null) ? type : Type.FILE);
	}

	/**
	 * Reads an item written by writeToParcel.
	 */
	protected AudioItem(Parcel in)
	{
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		// valueOf throws IllegalArgumentException for a name that is not a Type constant.
		type = Type.valueOf(in.readString());
	}

	/**
	 * Returns whether the URI is an http or https address.
	 */
	public boolean hasWebUrl()
	{
		return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * Returns whether the track is a bundled asset: a path without scheme that is not absolute,
	 * relative to the playlist's folder in the assets.
	 */
	public boolean isAsset()
	{
		return (uri != null) && !uri.contains("://") && !uri.startsWith("/");
	}

	/**
	 * Returns whether the track can be downloaded to the cache.
	 */
	public boolean isDownloadable()
	{
		return hasWebUrl();
	}

	/**
	 * Returns the URI trimmed and without a trailing '/'; "" for null.
	 */
	public static String normalizeUri(String uri)
	{
		String s = ((uri != null) ? uri.trim() : "");

		// Only one trailing slash is removed: a// becomes a/.
		if (s.endsWith("/"))
		{
			s = s.substring(0, s.length() - 1);
		}

		return s;
	}

	/**
	 * Returns the shared empty item.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/**
	 * Returns whether both items are the same track: both null, or URIs equal after
	 * normalizeUri, ignoring case.
	 */
	public static boolean same(AudioItem a, AudioItem b)
	{
		if ((a == null) || (b == null))
		{
			// True only when both are null.
			return a == b;
		}

		else
		{
			return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
		}
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		else if (!(o instanceof AudioItem))
		{
			return false;
		}

		AudioItem other = (AudioItem)o;
		// Unlike same, all seven fields are compared and the URI is not normalized.
		return EqualsUtil.equal(uri, other.uri) && EqualsUtil.equal(title, other.title) && EqualsUtil.equal(description, other.description)
				&& EqualsUtil.equal(album, other.album) && EqualsUtil.equal(artist, other.artist) && EqualsUtil.equal(year, other.year) && (type == other.type);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same seven fields that equals compares, so equal items share a hash.
		return java.util.Arrays.hashCode(new Object[] { uri, title, description, album, artist, year, type });
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The order must match the Parcel constructor: uri, title, description, album, artist,
		// year, type.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
