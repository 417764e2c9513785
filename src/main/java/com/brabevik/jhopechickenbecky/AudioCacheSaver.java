/*
 * Runs each save request on IntentService's single worker thread. It looks up the map registered
 * under the request's file name, saves it with the service-wide cancel signal and broadcasts the
 * outcome locally. onCreate puts the service in the foreground at once with the shared saving
 * notification, and onDestroy sets the cancel signal.
 */
package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that writes the map registered for FILENAME (AudioCacheService.getCacheMap) to that
 * file, and reports SAVED, CANCELLED or ERROR with FILENAME. It is started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService
{
    /**
     * One key serves both the request and the result broadcast, so a receiver reads the file name
     * the same way it was sent.
     */
    private static final String EXTRA_FILE_NAME = "com.brabevik.jhopechickenbecky.extra.FILENAME";

    private static final String BROADCAST_PREFIX = "com.brabevik.jhopechickenbecky.AudioCacheSaver.broadcast.";

    /** Cancelled when the service is destroyed, so that a save still running writes nothing. */
    private final CacheTask cacheTask = new CancelSignal();

    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the services that save cache files, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // startForeground runs in onCreate, before any request is handled, because a service
        // started with startForegroundService must call it promptly.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
    }

    @Override
    public void onDestroy() {
        cacheTask.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILE_NAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // With no registered map the result stays ERROR and nothing is written.
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename, cacheTask);
                // save deletes its temp file when cancelled, so CANCELLED means the old file is
                // unchanged.
                result = cacheTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is the prefix plus the result, such as the prefix plus "SAVED"; since the
        // intent carries CATEGORY_DEFAULT, a receiver's filter must list that category to match.
        broadcaster.sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILE_NAME, filename));
    }
}
