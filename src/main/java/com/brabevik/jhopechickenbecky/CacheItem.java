package com.brabevik.jhopechickenbecky;

/** What the audio cache keeps for one track. TODO cache issue: first form */
public class CacheItem
{
    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean downloaded;
    public Status status = Status.NONE;
    public String filename;
    public int position;

    static CacheItem empty() { return new CacheItem(); }
}
