/*
 * Checks which broadcasts the playlist manager sends when the screen launches, refreshes,
 * relaunches and fails to load. Each broadcast is recorded in heard as its action name and status.
 * listen() must run first, because only broadcasts sent after the receiver is registered are
 * recorded. launch() and leave() pump the host, so the manager's work and its broadcasts finish
 * before the asserts. The tests share one playlist file in the app's files folder, and they
 * delete, truncate and age it to reach each path.
 */
package com.brabevik.jhopechickenbecky;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast actions are this prefix plus "broadcast." and a name; control actions are this
     * prefix plus "action." and a name.
     */
    private static final String PREFIX = Audio591648_PlaylistManager.getActionPrefix();

    private final AppHost host = new AppHost();
    /**
     * The file the manager loads and saves. On the first launch it is missing, which gives the
     * NOT_FOUND status.
     */
    private final File file = new File(host.app.getFilesDir(), "Audio591648_playlist.json");
    /** The manager's broadcasts, each with its status extra or else the stored status. */
    private final List<String> heard = new ArrayList<>();

    @Test
    public void firstLaunchExpandsAndSavesRefreshAndRelaunchLoad() throws Exception {
        listen();
        ActivityController<Audio591648> first = launch();
        // No file exists on the first launch, so the manager expands the arrays into a playlist
        // and saves it.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(3, rows(first.get()));
        assertTrue(file.exists());

        MenuItem refresh = shadowOf(first.get()).getOptionsMenu().findItem(R.id.refresh);
        assertNull(refresh.getActionView());
        // While a refresh runs, the item carries an action view. The action view is gone once the
        // pump lets the refresh finish.
        shadowOf(first.get()).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(3, rows(first.get()));

        first.get().onTrackSelected(1);
        // The file is deleted before leaving to show that leaving writes it again, along with the
        // selected index 1 that the second launch reads back.
        assertTrue(file.delete());
        leave(first);
        assertTrue(file.exists());

        heard.clear();
        ActivityController<Audio591648> second = launch();
        assertEquals(asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), heard);
        assertEquals(3, rows(second.get()));
        assertEquals(1, Audio591648_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
    }

    @Test
    public void failedLoadsEndInErrorsOrExpandAgain() throws Exception {
        listen();
        // An empty file name makes the load fail outright, with a single ERROR broadcast.
        host.app.startService(Audio591648_PlaylistManager.createLoadIntent(host.app, ""));
        host.pump();
        assertEquals(asList("ERROR ERROR_LOADING"), heard);

        // A truncated JSON file loads with ERROR_LOADING, and the manager falls back to expanding
        // the arrays.
        Files.write(file.toPath(), "{\"id\": \"Audio591648/playli".getBytes(UTF_8));
        heard.clear();
        leave(launch());
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));
        assertEquals("PLAYLIST_EXPANDED SAVED", heard.get(1));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), UTF_8));
        // Moves the saved playlist's timestamp back 25 hours, which the manager reports as STALE
        // and replaces.
        json.put("createdTimestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(UTF_8));
        heard.clear();
        leave(launch());
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
        assertEquals("PLAYLIST_EXPANDED SAVED", heard.get(1));

        // The worker is held, so the CANCEL reaches the manager while the screen's LOAD is in its queue
        Audio591648_PlaylistManager manager = host.service(Audio591648_PlaylistManager.class);
        Looper worker = AppHost.workerLooper(manager);
        // Pausing the worker looper keeps the screen's LOAD queued. The direct onStartCommand
        // calls, with start ids 1 and 2, hand over that LOAD and then CANCEL, so the cancel is
        // already in place when the pump releases the worker.
        shadowOf(worker).pause();
        Audio591648 screen = Robolectric.buildActivity(Audio591648.class).setup().get();
        manager.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio591648_PlaylistManager.class), 0, 2);
        heard.clear();
        host.pump();
        assertEquals(asList("ERROR CANCELLED_LOADING"), heard);
        // The cancelled load leaves the screen without an adapter, which rows() counts as 0.
        assertEquals(0, rows(screen));
    }

    private ActivityController<Audio591648> launch() {
        ActivityController<Audio591648> controller = Robolectric.buildActivity(Audio591648.class).setup();
        host.pump();
        return controller;
    }

    private void leave(ActivityController<Audio591648> controller) {
        controller.pause().stop();
        host.pump();
        controller.destroy();
    }

    private static int rows(Audio591648 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.STATUS");
                // The offset adds 10 for "broadcast.", leaving the bare name, such as
                // PLAYLIST_SAVED.
                heard.add(intent.getAction().substring(PREFIX.length() + 10) + " "
                        + (status != null ? status : Audio591648_PlaylistManager.readStatus(host.app).name()));
            }
        }, filter);
    }
}
