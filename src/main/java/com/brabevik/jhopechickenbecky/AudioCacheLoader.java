/*
 * Loads an audio cache map from a named file on the IntentService worker thread, sized by
 * AudioCacheService.cacheSize(), and registers it with AudioCacheService under that filename. Each
 * outcome is sent as a local broadcast (LOADED, CANCELLED, FILE_NOT_FOUND or ERROR) that copies
 * the request's extras so receivers can match it to their request. A cancel intent is handled on
 * the main thread in onStartCommand: it cancels the signal the running load polls and stops the
 * service.
 */
package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads the audio cache map of a file in the background, hands it to
 * {@link AudioCacheService} and reports the result with local broadcasts.
 *
 * @see AudioCacheService
 */
public class AudioCacheLoader extends IntentService
{
    /**
     * onHandleIntent reads no action, so every intent it receives is handled as a load of the file
     * named in EXTRA_FILE_NAME.
     */
    private static final String ACTION_CACHE_LOAD_CANCEL = "com.brabevik.jhopechickenbecky.AudioCacheLoader.action.CANCEL";

    private static final String EXTRA_FILE_NAME = "com.brabevik.jhopechickenbecky.extra.FILENAME";

    private static final String BROADCAST_AUDIO_CACHE_CANCELLED = "com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_AUDIO_CACHE_LOADED    = "com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_AUDIO_CACHE_NOT_FOUND = "com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_AUDIO_CACHE_ERROR     = "com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.ERROR";

    /**
     * Written by the worker for each request and read by the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile CacheTask cacheTask;

    private LocalBroadcastManager broadcaster;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancels any load still in flight, so the worker sees it as cancelled once cache.load
        // returns.
        if (cacheTask != null)
        {
            cacheTask.cancel();
            cacheTask = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        final String action = intent.getAction();

        if (action != null)
        {
            if (action.equals(ACTION_CACHE_LOAD_CANCEL))
            {
                // Runs on the main thread, so it can signal the load the worker is running now.
                if (cacheTask != null) cacheTask.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Intent outIntent;
        final String filename = intent.getStringExtra(EXTRA_FILE_NAME);

        // A missing or empty filename is reported as ERROR without touching any file.
        if (filename == null || filename.length() <= 0) {

            outIntent  = new Intent();
            outIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent.getExtras() != null)
            {
                outIntent.putExtras(intent.getExtras());
            }

            broadcaster.sendBroadcast(outIntent);
            return;
        }

        // Each request gets a fresh signal, so a cancel of an earlier load does not carry over.
        cacheTask = new CancelSignal();

        AudioCacheMap cache;
        try {
            cache = new AudioCacheMap(AudioCacheService.cacheSize(), null);
            // The signal is passed in so load can observe a cancel while it reads.
            cache.load(this, filename, cacheTask);

            // A cancelled load is reported but its map is never registered.
            if (cacheTask.isCancelled())
            {
                outIntent  = new Intent();
                outIntent.setAction(BROADCAST_AUDIO_CACHE_CANCELLED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                {
                    outIntent.putExtras(intent.getExtras());
                }

                outIntent.putExtra(EXTRA_FILE_NAME, filename);

                broadcaster.sendBroadcast(outIntent);
                return;
            }

            // Registered before LOADED is sent, so receivers can look the map up at once.
            AudioCacheService.putCacheMap(filename, cache);

            outIntent  = new Intent();
            outIntent.setAction(BROADCAST_AUDIO_CACHE_LOADED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
            {
                outIntent.putExtras(intent.getExtras());
            }

            broadcaster.sendBroadcast(outIntent);
            return;
        }
        catch (FileNotFoundException fnfex)
        {
            outIntent  = new Intent();
            outIntent.setAction(BROADCAST_AUDIO_CACHE_NOT_FOUND);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
            {
                outIntent.putExtras(intent.getExtras());
            }

            broadcaster.sendBroadcast(outIntent);

            return;
        }
        catch (IOException ioex)
        {
            // Any other I/O failure falls through to the ERROR broadcast below.
            ioex.printStackTrace();
        }

        outIntent  = new Intent();
        outIntent.setAction(BROADCAST_AUDIO_CACHE_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
        {
            outIntent.putExtras(intent.getExtras());
        }

        broadcaster.sendBroadcast(outIntent);
    }
}
