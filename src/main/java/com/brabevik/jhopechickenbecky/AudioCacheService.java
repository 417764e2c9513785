/*
 * Keeps one current AudioCacheMap of audio items keyed by source URI, plus a static registry of
 * maps by cache filename that the loader, saver and updater services are told about by filename
 * alone. Requests arrive through onStartCommand or direct calls from a bound client: download
 * starts FileDownloader in the foreground and records the key as pending, and delete removes a
 * cached file in the background. The four local-broadcast receivers registered in onCreate turn
 * results from FileDownloader, AudioCacheUpdater, AudioCacheSaver and AudioCacheLoader into map
 * updates and AudioCache broadcasts. When the active-download count falls to zero they save the
 * map if it changed since the last acknowledged save and leave the foreground. Loading and saving
 * are asynchronous, so loadingFilename and savingFilename guard against duplicates and are cleared
 * by the matching result broadcast. onDestroy unregisters the receivers, saves, and detaches this
 * service's listeners from every registered map.
 */
package com.brabevik.jhopechickenbecky;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that keeps a cache of downloaded audio files, downloads and deletes
// cached files and reports its state changes through local broadcasts.
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Registry of cache maps by cache filename, created lazily by putCacheMap. Being static, it
     * outlives a single service instance, and a saver or loader can be handed just a filename
     * because the map is registered here first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /** The application context, set by onCreate, for NetworkChecker and the cache folder. */
    static Context appContext;

    /**
     * Capacity argument passed to every AudioCacheMap this class creates, so the maps made in the
     * field initializer, onCreate and setCurrent agree.
     */
    static int cacheSize() { return 1024; }

    /**
     * Given to each map made current. A successful delete becomes a DELETED broadcast with key and
     * path; a failed one becomes an ERROR broadcast whose message is formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                notifyDeleted(key, path);
            } else {
                notifyError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map all item operations act on. It is replaced by setCurrent and by the merge branch of the
     * loader receiver, and onDestroy sets it to null, which is why the public accessors check it
     * before delegating.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
    /**
     * Set in onCreate; every notify method and the status listener send through it, so they must
     * not run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of downloads started here or reported as DOWNLOADING. Created lazily by addPending and
     * set back to null whenever it empties, so null is the empty state isPending checks; the
     * ArraySet holds a key only once even if added twice.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to the current map. Each status change first stamps lastChangeTime, which makes
     * hasChangedSinceSave true, then sends STATUS_CHANGE with the enum name and filename, then
     * forwards to the external listener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            // Send to activities who may be listening
            AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
                    .setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.STATUS_CHANGE")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra("com.brabevik.jhopechickenbecky.extra.STATUS", status.name())
                    .putExtra("com.brabevik.jhopechickenbecky.extra.FILE", filename)
            );
            // Send to external status listener if any
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(filename, status);
            }
        }
    };
    private StatusListener externalStatusListener;

    /**
     * Cache file the current map belongs to, empty until setCurrent runs. download stamps it into
     * each FileDownloader intent so the downloader receiver can tell whether a result belongs to
     * the current cache.
     */
    String currentFilename = "";
    /**
     * Name passed to the running AudioCacheLoader. load skips a second request for the same name;
     * the loader receiver clears it on LOADED, CANCELLED, or a FILE_NOT_FOUND or ERROR outside
     * merge mode.
     */
    String loadingFilename;
    /**
     * Name passed to the running AudioCacheSaver. startSaver refuses a second save of the same
     * name, and the saver receiver acts only on results for this name before clearing it.
     */
    private String savingFilename;
    /**
     * Load to run once the running save reports SAVED, CANCELLED or ERROR; load also clears it
     * when it starts that same name, so it is not loaded twice.
     */
    private String pendingFilename = "";
    /**
     * Millisecond timestamps compared by hasChangedSinceSave. Example: a status change at 1000 and
     * a save acknowledged at 1500 give false; another change at 1600 makes it true again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of downloads counted into the foreground. Every finish path decrements it and clamps
     * it at 0; reaching 0 triggers a save of changes and stopForeground.
     */
    private int activeDownloads;

    /**
     * Every download posts under the same notification id, so concurrent downloads share one
     * foreground notification; counting here keeps activeDownloads in step with each
     * startForeground call.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty filenames are ignored. A null map removes the entry for the filename instead
     * of storing null, which ConcurrentHashMap would reject.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reads the flag markNotFound stores under "notfound_" plus the filename in the private
     * "AudioCacheService" preferences; unset flags read as false. The filename must not be null,
     * since its length is read first.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Does nothing for an empty name, a null map, or a name already being saved. The map is
     * registered under the name before the saver starts because only the name travels in the
     * intent; ContextCompat.startForegroundService uses startForegroundService on Android O and
     * later and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null
                && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cacheMap);
            saverIntent.putExtra("com.brabevik.jhopechickenbecky.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Marks a cache file as already handled so isCacheLoaded reports it loaded; apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename; before setCurrent runs that name is empty and
     * startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Carries the same extras as DOWNLOADED, so listeners can treat an item found in cache like a
     * finished download under a different action.
     */
    private void notifyAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", key);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH", path);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * One builder is created on first use and reused; the PROGRESS handler and download mutate its
     * text and progress before each build. Its "audio_cache" channel is created in onCreate on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, matching the receivers' rule that an empty set is stored as
     * null.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Registers the current map under the given name, replacing any map registered there, then
     * starts the saver for it.
     */
    void save(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Detaches the map of filename from this service: it stays registered, so a saver started for
     * it still finds it, but its changes no longer reach this service's listeners.
     */
    void closeCache(String filename) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
    }

    /**
     * A cache file marked not found also counts as loaded, so callers do not request a load that
     * the loader reported as missing or merged away.
     */
    static boolean isCacheLoaded(Context context, String filename) {
        return getCacheMap(filename) != null || isMarkedNotFound(context, filename);
    }

    /**
     * Joins the current map's cache directory with the name; with no current map the directory
     * part is empty.
     */
    String getCacheFilePath(String filename) {
        return new File(getCachePath(), filename).getPath();
    }

    /**
     * This and the setters below delegate to the current map and do nothing once onDestroy has
     * cleared it.
     */
    public void setPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    public void setProgress(String filename, int totalBytes) {
        if (cacheMap != null) {
            cacheMap.setProgress(filename, totalBytes);
        }
    }

    public void setProgress(String key, int totalBytes, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, totalBytes, status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * Broadcast with the source key and destination path, sent when a download finishes here or
     * through AudioCacheUpdater.
     */
    void notifyDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", key);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH", path);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map for the name, a fresh empty one is created, registered, made current
     * and its load started; when the loader's LOADED arrives, the receiver calls this again with
     * checkMerge true. Then, if the registry holds a different object than the current map, the
     * current entries are merged into it before it becomes current, so items added while loading
     * are kept.
     */
    void setCurrent(String filename, boolean checkMerge) {
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null) {
            cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            this.cacheMap = cacheMap;
            load(filename);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusListener;
            if (checkMerge && this.cacheMap != null && cacheMap != this.cacheMap) {
                // Merge the current map into the one kept in memory
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // Set after the map switch, so downloads started from here on are stamped with the new
        // cache name.
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, when a download was queued, or when the file
     * is already cached; false for a null map, an empty key, or no network, leaving the status
     * unchanged in those cases.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent) {
        if (isPending(key)) {
            // Is already pending
            return true;
        }
        boolean downloading = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            // Downloads when overwrite is asked, the item is not marked cached, or it is marked
            // cached but its file is gone. Example: marked cached but deleted from disk gives true
            // and downloads again.
            if (overwrite || !cacheMap.isCached(key) || !new File(cacheMap.getFilePath(key)).exists()) {
                if (NetworkChecker.isAvailable()) {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    new File(cacheMap.getCachePath()).mkdirs();
                    // A new filename is generated and stored before TO_PATH is read, so the
                    // destination points at that new name rather than an earlier file.
                    String filename = cacheMap.generateFilename(key);
                    cacheMap.setFilename(key, filename);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", key); // Source url
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH", cacheMap.getFilePath(key)); // Destination path
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.ACCEPT_HEADER", "audio/*"); // Only get audio
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY", autoplay);
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.TIMESTAMP", System.currentTimeMillis());
                    if (playIntent != null) {
                        intent.putExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY_INTENT", playIntent);
                    }
                    // The downloader is told not to overwrite; the overwrite argument only decides
                    // above whether a download starts at all.
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.OVERWRITE", false);
                    ArrayList<String> list = new ArrayList<>();
                    list.add("text/html"); // Not audio
                    intent.putStringArrayListExtra("com.brabevik.jhopechickenbecky.extra.UNACCEPTABLE_MIME_TYPES", list);
                    // Each download started enters the foreground and counts as one active
                    // download.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);
                    // Added after the request is sent; a repeat call for the same key then returns
                    // true at the top without queueing again.
                    addPending(key);
                    downloading = true;
                }
            } else {
                // Already cached: the item is set READY and ALREADY_IN_CACHE is broadcast instead
                // of downloading, with no change to the counters.
                String path = cacheMap.getFilePath(key);
                cacheMap.setStatus(key, CacheItem.Status.READY);
                notifyAlreadyInCache(key, path);
                // Already in cache
                downloading = true;
            }
        }
        return downloading;
    }

    public boolean download(String key) {
        // Plain download that does not overwrite or autoplay.
        return download(key, false, false, null);
    }

    /**
     * Returns true whenever the key is marked cached, even if the path is empty and nothing is
     * deleted. No network is needed. The file is deleted asynchronously and the item is set READY.
     */
    public boolean delete(final String key) {
        boolean deleting = false;
        if (cacheMap != null && key != null && key.length() > 0) {
            if (cacheMap.isCached(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    notifyDeleted(key, path);
                                } else {
                                    notifyError(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        })).execute(path);
                    } else {
                        // The file is already gone, so the item is reset at once and no DELETED
                        // broadcast is sent.
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                deleting = true;
            }
        }
        return deleting;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public CacheItem getItem(String filename) {
        if (cacheMap != null) {
            return cacheMap.getItem(filename);
        }
        return CacheItem.empty();
    }

    /**
     * These lookups fall back to false or an empty string when there is no current map.
     */
    public boolean contains(String path) {
        if (cacheMap != null) {
            return cacheMap.contains(path);
        }
        return false;
    }

    public boolean isCached(String path) {
        if (cacheMap != null) {
            return cacheMap.isCached(path);
        }
        return false;
    }

    public String getFilePath(String path) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(path);
        }
        return "";
    }

    public String getTempPath(String path) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(path);
        }
        return "";
    }

    public String getCachePath() {
        if (cacheMap != null) {
            return cacheMap.getCachePath();
        }
        return "";
    }

    /**
     * Skips an empty name and a name already loading. The result comes back as a loader broadcast
     * handled by AudioCacheLoaderReceiver.
     */
    void load(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.brabevik.jhopechickenbecky.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Sent by the delete listener and by delete when the background delete succeeds.
     */
    void notifyDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", key);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a LOADED result is applied, in both the normal and the merge branch.
     */
    void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no detail is available.
     */
    void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error for one file, with a message for display.
     */
    void notifyError(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheUpdater, which finishes downloads that belonged to another
     * cache file. SAVED may fire the autoplay intent and always sends DOWNLOADED for a non-empty
     * key; CANCELLED and ERROR only settle the counters and send nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.jhopechickenbecky.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.PATH");
                    if (intent.getBooleanExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // Only a key still pending lowers the count, so a result for a download this
                    // service no longer tracks cannot end the foreground of others.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                // Kept null rather than empty so isPending's null check stands for
                                // no pending downloads.
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        activeDownloads--;
                        // Clamped at 0 so an extra result cannot push the count negative;
                        // stopForeground(true) also removes the shared notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache when no active downloads are left
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache when no active downloads are left
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save cache when no active downloads are left
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Handles FileDownloader results. Every branch acts only when the download was stamped with
     * the current cache name or the current map already holds the key; DOWNLOADED for another
     * cache name is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentFilename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current and finishing after
            // setCurrent("b") gives false here, so it is handled below only if b's map also has
            // the key.
            boolean isCurrent = (intentFilename != null && intentFilename.equals(currentFilename));

            if ("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Marking the key pending here lets downloads the service did not start itself
                    // lower the count when they finish.
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPending(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A separate if rather than else if; the actions differ, so at most one of the two
            // blocks matches.
            if ("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH");
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Read before the key is removed from the pending set, since isPending is
                        // false afterwards.
                        boolean hasActive = (isCurrent || isPending(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        notifyDownloaded(key, path);
                        if (hasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save cache when no active downloads are left
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Can run after the block above too: a key in the current map but stamped with
                    // another cache name updates both maps.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH");
                        // Hand a download for another cache file over to AudioCacheUpdater
                        if (intentFilename != null && intentFilename.length() > 0) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    // Forwards all of the downloader's extras plus KEY and PATH,
                                    // which AudioCacheUpdaterReceiver reads back from the
                                    // updater's SAVED broadcast.
                                    Intent updaterIntent = new Intent("com.brabevik.jhopechickenbecky.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    updaterIntent.putExtras(intent.getExtras());
                                    updaterIntent.putExtra("com.brabevik.jhopechickenbecky.extra.AUDIO_CACHE_FILENAME", intentFilename);
                                    updaterIntent.putExtra("com.brabevik.jhopechickenbecky.extra.KEY", key);
                                    updaterIntent.putExtra("com.brabevik.jhopechickenbecky.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        long progressBytes = intent.getLongExtra("com.brabevik.jhopechickenbecky.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.brabevik.jhopechickenbecky.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.TO_PATH");
                        // Takes the part after the last '/', or after the last '\\' when there is
                        // no '/'; "/files/cache/ab.mp3" gives "ab.mp3", a path with neither
                        // separator is used whole, and a null path gives an empty text.
                        String downloadFilename = "";
                        if (toPath != null) {
                            downloadFilename = toPath;
                            int pos = downloadFilename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = downloadFilename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                downloadFilename = downloadFilename.substring(pos + 1);
                            }
                        }
                        // Posting under the foreground notification's id updates that one
                        // notification in place.
                        NotificationCompat.Builder notificationBuilder = getNotificationBuilder()
                                .setContentText(downloadFilename)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        // The status changes for any matching key, but the counters only for
                        // current or pending downloads.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save cache when no active downloads are left
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.contains(key)) {
                        // With a message, ERROR carries only the message and no FILE extra;
                        // without one, the generic notifyError is sent.
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent intentToSend = new Intent();
                            intentToSend.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.ERROR");
                            intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                            intentToSend.putExtra("com.brabevik.jhopechickenbecky.extra.ERROR_MESSAGE", message);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(intentToSend);
                        } else {
                            notifyError();
                        }
                        if (isCurrent || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Save cache when no active downloads are left
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for the name in savingFilename, so results of other
     * saves are ignored. Each outcome clears savingFilename to allow the next save, then starts
     * any queued pendingFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.jhopechickenbecky.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamping the save time makes hasChangedSinceSave false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent intentToSend = new Intent();
                    intentToSend.setAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.SAVED");
                    intentToSend.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToSend.putExtra("com.brabevik.jhopechickenbecky.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(intentToSend);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Chain loading event after saving event
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                    // changed and the next saveIfChanged tries again.
                    notifyCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Chain loading event after saving event
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    notifyError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        // Chain loading event after saving event
                        load(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. With MERGE_AND_DELETE set, a loaded file is folded into
     * the current cache and removed; otherwise a LOADED result for the current name makes the
     * loaded map current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.brabevik.jhopechickenbecky.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge mode applies only to a file other than the current one; the
                        // registered map for that file takes the current entries and listeners and
                        // is re-registered under currentFilename.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusListener;
                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                putCacheMap(currentFilename, AudioCacheService.this.cacheMap);
                                // Delete the merged cache file
                                File oldFile = getFileStreamPath(filename);
                                final String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // Do nothing
                                        }
                                    })).execute(oldPath);
                                }
                                // Marked not found and dropped from the registry, so isCacheLoaded
                                // still reports it loaded and it is not loaded again.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamping a change makes the next saveIfChanged write the merged
                                // map under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                notifyLoaded(filename);
                            }
                        }
                    } else {
                        // A LOADED result for a file that is no longer current is ignored, but it
                        // still ends that file's load.
                        if (filename.equals(currentFilename)) {
                            // Passing true merges entries added to the current map while the load
                            // ran into the loaded map.
                            setCurrent(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // A load counts as a change, so the next saveIfChanged writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                        if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
                // Only the running load's cancellation is reported; cancellations for other names
                // are ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brabevik.jhopechickenbecky.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is just marked and nothing is broadcast;
                // loadingFilename is left unchanged.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.brabevik.jhopechickenbecky.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are dropped; otherwise only the running load's error is
                // reported and ends it.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder wrapping this service and call its methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored statically so code without a Context can reach the application context.
        appContext = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later notifications need a channel; it is created before anything is
        // posted to "audio_cache", with low importance, hidden on the lock screen, and no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces the shared EMPTY placeholder so status changes are not attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheSize(), deleteListener);
        }
        // The current map's changes are relayed from here on.
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered once, guarded by its null check; matching
        // broadcasts must carry CATEGORY_DEFAULT as the filters require it.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brabevik.jhopechickenbecky.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabevik.jhopechickenbecky.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brabevik.jhopechickenbecky.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brabevik.jhopechickenbecky.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSaver is not blocked.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first load is not skipped.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brabevik.jhopechickenbecky.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brabevik.jhopechickenbecky.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brabevik.jhopechickenbecky.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late result changes state during shutdown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename lets the final saveIfChanged start even if an earlier save
            // of the same file has not reported back.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save to cache file
        saveIfChanged();

        // Remove any references to this service so memory can be freed, from the maps that were
        // current earlier too
        if (cacheMaps != null) {
            // Listeners are detached from every registered map, not only the current one, so no
            // map keeps calling into this destroyed service.
            for (String filename : cacheMaps.keySet()) closeCache(filename);
        }
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // With the map gone, the accessors return their defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Reads the action without a null check, so callers must start the service with an intent that
     * has an action; START_NOT_STICKY keeps the system from restarting it after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.brabevik.jhopechickenbecky.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.brabevik.jhopechickenbecky.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current cache name is used; if that is empty too, save
            // and load do nothing.
            String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Example: ONLY_IF_CHANGED true with no status change since the last save skips the
            // save; false saves regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("com.brabevik.jhopechickenbecky.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                save(filename);
            }
        } else if (action.equals("com.brabevik.jhopechickenbecky.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            load(filename);
        } else if (action.equals("com.brabevik.jhopechickenbecky.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.brabevik.jhopechickenbecky.AudioCache.action.DOWNLOAD")) {
            // Same as a direct download call; a missing FROM_URI is a null key, which makes
            // download return false.
            String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brabevik.jhopechickenbecky.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, playIntent);
        } else if (action.equals("com.brabevik.jhopechickenbecky.AudioCache.action.DELETE")) {
            // A missing key makes delete return false and do nothing.
            String key = intent.getStringExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI");
            delete(key);
        }
        return START_NOT_STICKY;
    }
}
