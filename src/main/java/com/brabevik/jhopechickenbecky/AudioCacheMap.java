/*
 * Keeps cache items in insertion order in a LinkedHashMap whose removeEldestEntry evicts the
 * first-inserted item once the size passes maxSize. load and save read and write the same record
 * layout in an app-private file, and save goes through a temporary file; merge copies another
 * map's items in. Getters fall back to CacheItem.empty() for unknown keys and add nothing. Setters
 * go through obtain, which adds a new item and so may evict one. The map object itself is the one
 * lock that guards every access to items.
 */
package com.brabevik.jhopechickenbecky;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by key, the track's URL, kept in one of the app's files. It holds at
 * most maxSize items: the oldest one goes first, its file is deleted and the deletion is reported
 * to the DeleteListener. Every status change is reported to the StatusListener. The methods are
 * synchronized, because the loader, saver, updater and CacheSyncTask use maps on their own threads.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    /** Holds nothing. AudioCacheService never makes it current. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Told of each file removed by eviction; when null, files are still deleted but no one is
     * told.
     */
    DeleteListener deleteListener;
    /**
     * Told of each real status change by setStatus, on the thread that made it and while the map's
     * lock is held; may be null.
     */
    StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // Default LinkedHashMap order is insertion order: putting a key already held replaces its
        // item but keeps its place, so eviction picks the first key ever added, not the least
        // used.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With maxSize 2, the third distinct key makes the size 3,
                // so the first key is dropped; with maxSize 0, as in EMPTY, each new key is
                // dropped as soon as it is put.
                if (size() <= maxSize) {
                    return false;
                }
                String path = getFilePath(eldest.getValue());
                // A key with no file name, or whose file is already gone, is dropped without
                // calling the listener.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The entry goes even when delete failed; the listener's deleted flag is the only
                // record of that.
                return true;
            }
        };
    }

    /**
     * Reads the items of the app's file filename, until the task is cancelled.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(Context context, String filename, CacheTask task) throws IOException
    {
        // openFileInput throws FileNotFoundException when the file does not exist, which
        // AudioCacheUpdater treats as an empty cache.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Layout, read in the order save writes it: an int count, then for each item the key,
            // file name, downloaded flag, status name, position and total bytes. A cancel stops
            // the loop and keeps the items read so far.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.position = in.readInt();
                item.totalBytes = in.readInt();
                // A download that ran when the file was saved runs no more: it is queued again,
                // and CacheSyncTask requests it.
                if (item.status == CacheItem.Status.DOWNLOADING) {
                    item.status = CacheItem.Status.QUEUED;
                }
                // The lock is taken per item rather than around the whole read, so other threads
                // can use the map while a long file loads; each put may evict like any other put.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the items to the app's file filename, through a temporary file that replaces it only
     * when the task was not cancelled.
     */
    synchronized void save(Context context, String filename, CacheTask task) throws IOException
    {
        // The file sits in the app's private files folder, where openFileInput in load looks for
        // it.
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // The whole write holds the map's lock, so the count always matches the entries that
            // follow.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // A null file name is written as "", which getFilePath treats like null once
                // loaded.
                out.writeUTF(item.filename != null ? item.filename : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.status.name());
                out.writeInt(item.position);
                out.writeInt(item.totalBytes);
            }
        } finally {
            out.close();
        }
        // On cancel the old file stays as it was and the partial temp file is removed; otherwise
        // the temp file replaces the old one, and a failed rename becomes an IOException.
        if (task.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }

    /** Takes in the other map's items. Where both hold a key, the other map's item wins. */
    void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        // The other map's lock is released before this one is taken, so two maps merging into each
        // other at once never wait on each other.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Keys new to this map are appended in the other map's order and may evict this map's
            // oldest items.
            items.putAll(copy);
        }
    }

    /** The folder of the cached files, on external storage; "" when there is none. */
    String getCachePath()
    {
        File folder = AudioCacheService.appContext.getExternalFilesDir("audio_cache");
        return folder != null ? folder.getPath() : "";
    }

    /** A file name for the key's download: the URL's hash and its extension. */
    String generateFilename(String key)
    {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // For a URL ending in "song.mp3" the name is the hash in hex plus ".mp3"; with no
        // recognised extension there is no dot at all.
        return Integer.toHexString(key.hashCode()) + (extension.length() > 0 ? "." + extension : "");
    }

    synchronized void setFilename(String key, String filename)
    {
        obtain(key).filename = filename;
    }

    /** The path of the key's file in the cache folder, or "" when it has no file name. */
    synchronized String getFilePath(String key)
    {
        return getFilePath(items.get(key));
    }

    private String getFilePath(CacheItem item)
    {
        // Null, missing and empty file names all give "", the value that callers test for "no
        // file".
        if (item == null || item.filename == null || item.filename.length() == 0) {
            return "";
        }
        return new File(getCachePath(), item.filename).getPath();
    }

    /** Where a download of the key is written until it is complete, or "". */
    String getTempPath(String key)
    {
        String path = getFilePath(key);
        // For "/x/a.mp3" this gives "/x/a.mp3.tmp"; a key with no file name gives "" rather than
        // ".tmp".
        return path.length() > 0 ? path + ".tmp" : "";
    }

    synchronized void setProgress(String key, int totalBytes)
    {
        obtain(key).totalBytes = totalBytes;
    }

    synchronized void setProgress(String key, int totalBytes, CacheItem.Status status)
    {
        // Both steps run under one hold of the lock, so no other thread sees the new total
        // together with the old status.
        setProgress(key, totalBytes);
        setStatus(key, status);
    }

    synchronized void setStatus(String key, CacheItem.Status status)
    {
        CacheItem item = obtain(key);
        // Setting the status an item already has changes nothing and notifies no one; a key not
        // yet held is first added by obtain.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    synchronized CacheItem.Status getStatus(String key)
    {
        // Unknown keys answer with CacheItem.empty()'s values and are not added to the map.
        return getItem(key).status;
    }

    synchronized void setCached(String key, boolean cached)
    {
        obtain(key).downloaded = cached;
    }

    synchronized boolean isCached(String key)
    {
        return getItem(key).downloaded;
    }

    synchronized void setPosition(String key, int position)
    {
        obtain(key).position = position;
    }

    /** The saved playback position of the key, or 0. */
    synchronized int getPosition(String key)
    {
        return getItem(key).position;
    }

    /** The key's item, or CacheItem.empty() when the map does not hold it; never null. */
    synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean contains(String key)
    {
        return items.containsKey(key);
    }

    /**
     * Callers hold the map's lock; adding a key here goes through put and may evict the oldest
     * item.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
