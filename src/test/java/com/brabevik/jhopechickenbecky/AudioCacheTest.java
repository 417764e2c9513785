/*
 * Tests the audio cache against a loopback HTTP server in the same JVM, working through the
 * screen's context menu and the cache service. Each test builds its own AppHost. AsyncTasks run
 * inline on the calling thread, and requests to /slow block on semaphores so a download can be
 * cancelled mid-transfer. The tests cover download and playback, delete, network and content
 * errors, cancelling running and queued downloads, and saving, loading, merging and syncing cache
 * files. They also cover downloads aimed at a cache file other than the current one.
 */
package com.brabevik.jhopechickenbecky;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The server thread releases this once a /slow response has sent its first half.
     */
    private final Semaphore slowStarted = new Semaphore(0);
    /**
     * The /slow handler waits on this before sending its second half; tearDown releases it so no
     * handler stays blocked.
     */
    private final Semaphore slowRelease = new Semaphore(0);
    private HttpServer server;
    private String accept;
    private AppHost host;
    private ActivityController<Audio591648> screen;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run synchronously inside execute, so their results are already posted when
        // the next pump runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Set before any service starts, so the cache finds mounted storage from its first lookup.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    @After
    public void tearDown() {
        // Frees a /slow handler that may still be waiting, so its thread does not stay blocked
        // after the test.
        slowRelease.release();
        server.stop(0);
    }

    /** 8 KB of audio/wav, or of text/html for /page; /slow waits after 4 KB until released. */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // Records the Accept header of the latest request, so a test can check what the downloader
        // asked for.
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/wav");
        // The full 8192-byte length is declared up front, and the body follows in two 4096-byte
        // writes.
        exchange.sendResponseHeaders(200, 8192);
        exchange.getResponseBody().write(new byte[4096]);
        // Flushing sends the first half before /slow blocks, so the client is already reading when
        // the download is cancelled.
        exchange.getResponseBody().flush();
        if (path.startsWith("/slow")) {
            slowStarted.release();
            slowRelease.acquireUninterruptibly();
        }
        exchange.getResponseBody().write(new byte[4096]);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app in a new process and opens the screen with a remote track for each URL. */
    private AudioCacheService open(String... urls) throws Exception {
        // Each call builds a new AppHost, so a second open acts as a new process whose services
        // reload the saved cache files.
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio591648.class).setup();
        // The screen's own startup, including its playlist load, finishes before the field is
        // replaced.
        host.pump();
        // The screen fills its playlist from its playlist file; these tests give it theirs.
        String[] types = Collections.nCopies(urls.length, "remote").toArray(new String[0]);
        Field playlist = Audio591648.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(screen.get(), new Playlist.Builder(host.app).setTracks(urls, urls, urls, types).build());
        return host.service(AudioCacheService.class);
    }

    private void menu(int group, int index) {
        // The index is passed as the item id and the group as the menu group, which are the two
        // values the screen's handler reads.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    private static void saveOldCache(String key) throws Exception {
        // Writes a cache file under the screen's name holding one cached key, which a later open
        // picks up.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setCached(key, true);
        old.save(RuntimeEnvironment.getApplication(), "Audio591648_cache.dat", new CancelSignal());
    }

    @Test
    public void downloadAndPlayDeleteAndErrors() throws Exception {
        String a = url("/a.wav"), page = url("/page");
        AudioCacheService cache = open(a, page);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, download refuses at once and returns false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(a));
        // The network is restored before the menu actions, so they reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        menu(11, 0);
        menu(12, 1);
        // Runs the downloads and the player start that the menu actions queued.
        host.pump();
        File file = new File(cache.getFilePath(a));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        // The whole 8192-byte body reached the final file in the cache folder.
        assertEquals(8192, file.length());
        // The downloader asked the server for audio only.
        assertEquals("audio/*", accept);
        assertTrue(cache.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(a).status);
        assertTrue(host.started.stream().anyMatch(i -> i.getComponent().getClassName().equals(AudioService.class.getName())
                && "com.brabevik.jhopechickenbecky.audio.action.PLAY".equals(i.getAction())));
        // /page answers with text/html, so its download ends in ERROR.
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        // The download result was saved to the default cache file.
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // Deletes the downloaded track through the menu.
        menu(19, 0);
        host.pump();
        assertFalse(file.exists());
        assertFalse(cache.isCached(a));
        // A deleted track goes back to READY; it is not removed from the cache.
        assertEquals(CacheItem.Status.READY, cache.getItem(a).status);
    }

    @Test
    public void cancelEndsTheRunningDownloadAndOneStillQueued() throws Exception {
        String slow = url("/slow.wav"), queued = url("/a.wav");
        AudioCacheService cache = open(slow, queued);
        menu(12, 0);
        menu(12, 1);
        // The downloads run on the downloader's thread; the cancels reach it from this one
        FileDownloader downloader = host.service(FileDownloader.class);
        // getNextStartedService takes intents from the queue in order, so the two downloads, and
        // later the two cancels, go straight to the downloader instead of through pump.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Waits until /slow has sent its first half, so the first download is mid-transfer when
        // the cancels arrive.
        assertTrue(slowStarted.tryAcquire(10, SECONDS));
        menu(13, 0);
        menu(13, 1);
        // The cancels are delivered while the slow download is still blocked and the second
        // download is still queued.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 4);
        // Unblocks the server so the running read can end; pump then drains the downloader's
        // worker.
        slowRelease.release();
        host.pump();
        // For both tracks, neither the final file nor the temporary file may remain after a
        // cancel.
        for (String url : new String[] {slow, queued}) {
            assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertFalse(new File(cache.getTempPath(url)).exists());
        }
    }

    @Test
    public void aNewLaunchSyncsADownloadWhoseFileIsGone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String remote = app.getString(R.string.remote_track_url);
        // The saved map claims the track is cached as remote_tone.wav, a file that was never
        // written.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFilename(remote, "remote_tone.wav");
        saved.setCached(remote, true);
        saved.save(app, "audio_cache.dat", new CancelSignal());
        host = new AppHost();
        Robolectric.buildActivity(Audio591648.class).setup();
        host.pump();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The sync at startup keeps the item but marks it uncached because its file is missing.
        assertTrue(cache.contains(remote));
        assertFalse(cache.isCached(remote));
    }

    @Test
    public void aQueuedLoaderCancelWithNoFileEndsInAnError() {
        host = new AppHost();
        List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.brabevik.jhopechickenbecky.AudioCacheLoader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { errors.add(intent); }
        }, filter);
        // A cancel reaching a loader that has nothing to load must produce exactly one ERROR
        // broadcast.
        host.app.startService(new Intent("com.brabevik.jhopechickenbecky.AudioCacheLoader.action.CANCEL", null, host.app, AudioCacheLoader.class));
        host.pump();
        assertEquals(1, errors.size());
    }

    @Test
    public void cacheFilesSavedLoadedMergedAndSynced() throws Exception {
        String a = url("/a.wav"), old = "http://127.0.0.1/old.wav";
        saveOldCache(old);
        AudioCacheService cache = open(a);
        // open merged the old file's entry into the service's map and deleted the old file.
        assertTrue(cache.isCached(old));
        assertFalse(host.app.getFileStreamPath("Audio591648_cache.dat").exists());

        menu(12, 0);
        host.pump();
        // Runs main-looper work scheduled up to one second ahead.
        ShadowLooper.idleMainLooper(1, SECONDS);
        // The cache tells a change after its last save by the millisecond
        Thread.sleep(2);
        cache.setStatus(a, CacheItem.Status.PAUSED);
        // The system destroys the service once the screen is gone
        host.app.stopService(new Intent(host.app, AudioCacheService.class));
        host.pump();

        // A second old file written after the first merge; the next open does not merge it, and
        // the file stays on disk.
        saveOldCache("http://127.0.0.1/again.wav");
        cache = open(a);
        assertTrue(cache.isCached(a));
        // The status set just before the stop carried over into the new process.
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(a).status);
        assertTrue(cache.isCached(old));
        assertFalse(cache.contains("http://127.0.0.1/again.wav"));
        assertTrue(host.app.getFileStreamPath("Audio591648_cache.dat").exists());

        // CacheSyncTask, started when the screen comes back, finds the file gone
        assertTrue(new File(cache.getFilePath(a)).delete());
        // The restart runs onRestart and onResume, which start the sync.
        screen.pause().stop().restart().resume();
        host.pump();
        assertFalse(cache.isCached(a));
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedIntoIt() throws Exception {
        String a = url("/a.wav");
        AudioCacheService cache = open(a);
        // Switching the current cache file before the download makes that download belong to
        // other.dat.
        cache.setCurrent("other.dat", false);
        cache.download(a);
        // The switch back happens before pump, yet the finished download must still be recorded in
        // other.dat.
        cache.setCurrent("audio_cache.dat", false);
        host.pump();
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.load(host.app, "other.dat", new CancelSignal());
        assertTrue(other.isCached(a));
        assertTrue(new File(cache.getCacheFilePath(other.getItem(a).filename)).exists());
        // The current map never gets the URL.
        assertFalse(cache.contains(a));
    }
}
