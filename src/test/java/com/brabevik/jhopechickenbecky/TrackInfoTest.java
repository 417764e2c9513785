/*
 * Checks the track info dialog for the asset, remote and live stream rows against a StreamServer
 * on a free port. openScreen() rewrites the track URLs from port 8765 to that server's port and
 * hands the playlist to the screen. trackInfo() selects group 6 of a row's context menu, then
 * waits for the background fetch before pumping, so the dialog is in place when the asserts read
 * it. text() gives null for a hidden field, which is how the tests check that a dialog has no
 * stream figures.
 */
package com.brabevik.jhopechickenbecky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Row indices of the asset track, the downloadable tone and the live stream.
     */
    private static final int ASSET = 0, REMOTE = 1, STREAM = 2;
    private StreamServer server;
    private AppHost host;
    private ActivityController<Audio591648> controller;

    @Before
    public void openScreen() throws Exception {
        server = new StreamServer(0);
        host = new AppHost();
        controller = Robolectric.buildActivity(Audio591648.class).setup();
        host.pump();
        // The playlist the manager expands from the arrays, with the server's port
        Audio591648 activity = controller.get();
        Resources r = activity.getResources();
        String[] files = r.getStringArray(R.array.Audio591648_track_files);
        for (int i = 0; i < files.length; i++) {
            // Only URLs containing :8765/ change; the rest pass through as they are.
            files[i] = files[i].replace(":8765/", ":" + server.port() + "/");
        }
        Playlist.Builder p = new Playlist.Builder(activity);
        p.id = "Audio591648/playlist_0";
        p.setTracks(files, r.getStringArray(R.array.Audio591648_track_titles),
                r.getStringArray(R.array.Audio591648_track_descriptions), r.getStringArray(R.array.Audio591648_track_types));
        Audio591648_PlaylistManager.setCurrentPlaylist(p.build());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio591648.BROADCAST_PLAYLIST_EXPANDED));
        host.pump();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Chooses the row's "Track info" and waits for its task, which runs on AsyncTask's serial executor. */
    private Dialog trackInfo(int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        // The serial executor runs tasks one at a time in order. Once this empty task completes,
        // every task queued before it, including the info fetch, has finished. The 20 seconds
        // bound a fetch that never returns.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        host.pump();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsFiguresFromItsServerAndSurvivesRotation() throws Exception {
        // Holding one connection open makes the server count exactly one listener, hence "1 (1
        // unique)" and a peak of 1.
        try (InputStream listener = new URL("http://localhost:" + server.port() + "/stream").openStream()) {
            Dialog dialog = trackInfo(STREAM);
            assertTrue(dialog.isShowing());
            String nl = System.lineSeparator();
            assertEquals("Live radio" + nl + nl + "Sine tone, 440 Hz", text(dialog, R.id.title_text));
            String figures = "Stream is online" + nl + "Listeners: 1 (1 unique)" + nl + "Peak listeners: 1" + nl
                    + "Maximum listeners: 32" + nl + "Bitrate: 64 kbps";
            assertEquals(figures, text(dialog, R.id.shoutcast_text));
            assertEquals("The stream server's live stream", text(dialog, R.id.description_text));

            // Recreating the activity closes the old dialog. A new dialog, owned by the new
            // activity, must show the same figures.
            controller.recreate();
            host.pump();
            assertFalse(dialog.isShowing());
            dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(controller.get(), dialog.getOwnerActivity());
            assertEquals(figures, text(dialog, R.id.shoutcast_text));
        }
    }

    @Test
    public void assetAndRemoteTracksShowTitleAndDescription() throws Exception {
        Dialog dialog = trackInfo(ASSET);
        assertTrue(dialog.isShowing());
        assertEquals("Sample tone", text(dialog, R.id.title_text));
        assertEquals("A short tone that ships with the app", text(dialog, R.id.description_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        dialog.dismiss();

        dialog = trackInfo(REMOTE);
        assertTrue(dialog.isShowing());
        assertEquals("Remote tone", text(dialog, R.id.title_text));
        assertEquals("A tone file on the stream server, playable offline once downloaded", text(dialog, R.id.description_text));
    }

    @Test
    public void unreachableServerToastsThenShowsInfoWithoutFigures() throws Exception {
        server.stop();
        // With the server down, the first try only toasts and leaves no dialog showing; the second
        // opens the dialog without figures.
        assertFalse(trackInfo(STREAM).isShowing());
        assertEquals("Unable to get track info for Live radio", ShadowToast.getTextOfLatestToast());

        Dialog dialog = trackInfo(STREAM);
        assertTrue(dialog.isShowing());
        assertEquals("Live radio", text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
    }
}
