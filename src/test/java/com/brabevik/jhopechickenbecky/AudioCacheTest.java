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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String BROADCAST = "com.brabevik.jhopechickenbecky.AudioCache.broadcast.";
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<String> heard = new ArrayList<>();
    private HttpServer server;
    private String accept;
    private AppHost host;
    private ActivityController<Audio591648> screen;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.wav", ex -> answer(ex, "audio/wav"));
        server.createContext("/slow.wav", ex -> answer(ex, "audio/wav"));
        server.createContext("/page", ex -> answer(ex, "text/html; charset=utf-8"));
        server.start();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    /** 8 KB of the type; /slow.wav waits after the first half until the test releases it. */
    private void answer(HttpExchange exchange, String type) throws java.io.IOException {
        accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, 8192);
        OutputStream body = exchange.getResponseBody();
        body.write(new byte[4096]);
        body.flush();
        if (exchange.getRequestURI().getPath().startsWith("/slow")) {
            slowStarted.countDown();
            try {
                slowRelease.await(10, SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        body.write(new byte[4096]);
        exchange.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the app in a new process and opens the screen with one remote track a URL. */
    private AudioCacheService open(String... urls) throws Exception {
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio591648.class).setup();
        host.pump();
        // The playlist issue fills the screen's playlist from its file; these tests give it theirs.
        String[] types = new String[urls.length];
        Arrays.fill(types, "remote");
        Playlist.Builder builder = new Playlist.Builder(host.app).setTracks(urls, urls, urls, types);
        Field playlist = Audio591648.class.getDeclaredField("playlist");
        playlist.setAccessible(true);
        playlist.set(screen.get(), builder.build());
        IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "DELETED");
        filter.addAction(BROADCAST + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
        return host.service(AudioCacheService.class);
    }

    private void menu(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.get().onContextItemSelected(item);
    }

    /** Hands the next started intent to the downloader without waiting for its thread. */
    private void deliver() {
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
    }

    private static void saveOldCache(String key) throws Exception {
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setCached(key, true);
        old.save(org.robolectric.RuntimeEnvironment.getApplication(), "Audio591648_cache.dat", new CancelSignal());
    }

    @Test
    public void downloadAndPlayDeleteAndErrors() throws Exception {
        String a = url("/a.wav");
        String page = url("/page");
        AudioCacheService cache = open(a, page);
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(a));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        menu(11, 0);
        menu(12, 1);
        host.pump();
        File file = new File(cache.getFilePath(a));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        assertEquals(8192, file.length());
        assertEquals("audio/*", accept);
        assertTrue(cache.isCached(a));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(a).status);
        assertTrue(host.started.stream().anyMatch(i -> "com.brabevik.jhopechickenbecky.audio.action.PLAY".equals(i.getAction())
                && AudioService.class.getName().equals(i.getComponent().getClassName())));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        menu(19, 0);
        host.pump();
        assertFalse(file.exists());
        assertFalse(cache.isCached(a));
        assertEquals(Arrays.asList("DOWNLOADED", "ERROR", "DELETED"), heard);
    }

    @Test
    public void cancelEndsTheRunningDownload() throws Exception {
        String slow = url("/slow.wav");
        AudioCacheService cache = open(slow);
        menu(12, 0);
        deliver();
        assertTrue(slowStarted.await(10, SECONDS));
        menu(13, 0);
        deliver();
        slowRelease.countDown();
        host.pump();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(new File(cache.getTempPath(slow)).exists());
    }

    @Test
    public void cacheFilesSavedLoadedAndMergedOnce() throws Exception {
        String a = url("/a.wav");
        String old = "http://127.0.0.1/old.wav";
        saveOldCache(old);
        AudioCacheService cache = open(a);
        assertTrue(cache.isCached(old));
        assertFalse(host.app.getFileStreamPath("Audio591648_cache.dat").exists());

        menu(12, 0);
        host.pump();
        ShadowLooper.idleMainLooper(1, SECONDS);
        cache.setStatus(a, CacheItem.Status.PAUSED);
        // The system destroys the service once the screen is gone
        host.app.stopService(new Intent(host.app, AudioCacheService.class));
        host.pump();

        saveOldCache("http://127.0.0.1/again.wav");
        cache = open(a);
        assertTrue(cache.isCached(a));
        assertEquals(CacheItem.Status.PAUSED, cache.getItem(a).status);
        assertTrue(cache.isCached(old));
        assertFalse(cache.contains("http://127.0.0.1/again.wav"));
        assertTrue(host.app.getFileStreamPath("Audio591648_cache.dat").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsSavedIntoIt() throws Exception {
        String a = url("/a.wav");
        AudioCacheService cache = open(a);
        cache.setCurrent("other.dat", false);
        cache.download(a);
        cache.setCurrent("audio_cache.dat", false);
        host.pump();
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.load(host.app, "other.dat", new CancelSignal());
        assertTrue(other.isCached(a));
        assertTrue(new File(cache.getCacheFilePath(other.getItem(a).filename)).exists());
        assertFalse(cache.contains(a));
    }

    @Test
    public void cacheSyncUnmarksAVanishedFile() throws Exception {
        String a = url("/a.wav");
        AudioCacheService cache = open(a);
        menu(12, 0);
        host.pump();
        assertTrue(new File(cache.getFilePath(a)).delete());
        screen.pause().stop().restart().resume();
        host.pump();
        assertFalse(cache.isCached(a));
    }
}
