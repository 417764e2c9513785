/*
 * Handles each request on IntentService's worker thread. It finds the map for the file, loading a
 * fresh one when none is registered, marks the key downloaded, saves the file and broadcasts the
 * outcome with every extra of the request. As in AudioCacheSaver, the service goes foreground in
 * onCreate and sets its cancel signal in onDestroy, which makes a pending save discard its temp
 * file.
 */
package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that records a download in a cache file other than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, or else
 * the one read from its file) and saves that file. It reports SAVED, CANCELLED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.brabevik.jhopechickenbecky.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.brabevik.jhopechickenbecky.extra.KEY";
    private static final String EXTRA_PATH = "com.brabevik.jhopechickenbecky.extra.PATH";

    private static final String BROADCAST_PREFIX = "com.brabevik.jhopechickenbecky.AudioCacheUpdater.broadcast.";

    /** Cancelled when the service is destroyed, so that an update still running writes nothing. */
    private final CacheTask cacheTask = new CancelSignal();

    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
    }

    @Override
    public void onDestroy() {
        cacheTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "ERROR";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                // A map built here has no listeners, so items it evicts lose their files without
                // anyone being told, and status changes go unreported.
                cacheMap = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                try {
                    cacheMap.load(this, filename, cacheTask);
                } catch (FileNotFoundException e) {
                    // No such file yet: it is written with this item only
                }
            }
            // Only the last path segment is kept, such as "ab.mp3" for "/d/audio_cache/ab.mp3";
            // getFilePath joins it back to the cache folder, so the file is looked for there.
            cacheMap.setFilename(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            cacheMap.setCached(key, true);
            // On a registered map this also reaches its status listener, if it has one.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A load cancelled part-way still reaches this save, which then discards its output
            // because the same signal is set.
            cacheMap.save(this, filename, cacheTask);
            result = cacheTask.isCancelled() ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        // All of the request's extras are copied, so a receiver can tell which key, path and
        // autoplay request the result belongs to.
        broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent.getExtras()));
    }
}
