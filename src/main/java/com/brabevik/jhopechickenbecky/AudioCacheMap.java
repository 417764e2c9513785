package com.brabevik.jhopechickenbecky;

import android.content.Context;

import java.io.IOException;

/** TODO cache issue: first form */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    StatusListener statusListener;

    public AudioCacheMap(int maxSize, DeleteListener deleteListener) { this.deleteListener = deleteListener; }

    void load(Context context, String filename, CacheTask task) throws IOException { throw new java.io.FileNotFoundException(filename); }

    void save(Context context, String filename) throws IOException {}

    void merge(AudioCacheMap other) {}

    String getCachePath() { return ""; }

    String generateFilename(String key) { return ""; }

    void setFilename(String key, String filename) {}

    String getFilePath(String key) { return ""; }

    String getTempPath(String key) { return ""; }

    void setProgress(String key, int totalBytes) {}

    void setProgress(String key, int totalBytes, CacheItem.Status status) {}

    void setStatus(String key, CacheItem.Status status) {}

    CacheItem.Status getStatus(String key) { return CacheItem.Status.NONE; }

    void setCached(String key, boolean cached) {}

    boolean isCached(String key) { return false; }

    CacheItem getItem(String key) { return CacheItem.empty(); }

    boolean contains(String key) { return false; }

    void setPosition(String key, int position) {}

    int getPosition(String key) { return 0; }
}
