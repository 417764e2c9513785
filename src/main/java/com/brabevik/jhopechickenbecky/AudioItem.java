/*
 * Holds a track's URI, texts and Type, and tells how the track may be used: played from assets,
 * cached, or shared as a link. areSame compares two items loosely by type and normalized URI,
 * while equals compares every field. Items move between components as Parcelables, written and
 * read field by field in one fixed order.
 */
package com.brabevik.jhopechickenbecky;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
    /** The kinds of track, as named in the track types resource array. */
    public enum Type
    {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() { return this == LIVE_STREAM; }

        /** Reads a track type as the resource arrays give it: "asset", "remote" or "stream". */
        static Type fromLabel(String label)
        {
            // Matching ignores case, so "Asset" and "STREAM" work; "remote", any other word and
            // null all give REMOTE_FILE.
            if ("asset".equalsIgnoreCase(label)) return ASSET;
            if ("stream".equalsIgnoreCase(label)) return LIVE_STREAM;
            return REMOTE_FILE;
        }
    }

    /**
     * empty() hands back this one instance on every call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.REMOTE_FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() { return EMPTY; }

    public boolean isAsset() { return type == Type.ASSET; }

    /** Remote files can be downloaded into the audio cache; assets and live streams can't. */
    public boolean isCacheable() { return type == Type.REMOTE_FILE; }

    public boolean hasShareableUrl()
    {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same and one null does not; otherwise the types must match and
        // both URIs be non-null, so two items with null URIs differ.
        if (a == null || b == null) return a == b;
        return a.type == b.type && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** Drops surrounding blanks and a trailing slash, so that two spellings of one URL compare equal. */
    static String normalizeUri(String uri)
    {
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return type == other.type && EqualsUtil.areEqual(uri, other.uri) && EqualsUtil.areEqual(title, other.title)
                && EqualsUtil.areEqual(description, other.description) && EqualsUtil.areEqual(album, other.album)
                && EqualsUtil.areEqual(artist, other.artist) && EqualsUtil.areEqual(year, other.year);
    }

    /**
     * Only uri is hashed; items that are equal under equals share their uri, so equal items still
     * share a hash.
     */
    @Override
    public int hashCode() { return uri != null ? uri.hashCode() : 0; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // createFromParcel reads in this exact order, so a field added here must be read at the
        // same place there.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The type is read last, so the constructor takes null for it and it is set
            // afterwards.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
