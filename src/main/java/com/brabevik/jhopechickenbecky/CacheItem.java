/*
 * Holds the mutable record for one cached track: a downloaded flag, a Status, the cached file
 * name, a saved position in ms and a byte count. empty gives a fresh record with Status NONE and
 * every other field at its default.
 */
package com.brabevik.jhopechickenbecky;

/** What the audio cache keeps for one track. The cache holds it by the track's URL. */
public class CacheItem
{
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** True when the track's file has been downloaded into the cache folder. */
    public boolean downloaded;
    /**
     * Starts at NONE, so a record from empty reads as untouched until a status is set.
     */
    public Status status = Status.NONE;
    /** The file's name in the cache folder, or null before a download was queued. */
    public String filename;
    /** The saved playback position, in ms. */
    public int position;
    public int totalBytes;

    /** A new item, for a key that the cache does not hold. */
    static CacheItem empty() { return new CacheItem(); }
}
