/*
 * Checks that a row's context menu entries copy a track into a public folder, add it to the media
 * store and make it the default ringtone, notification or alarm sound. start() serves the remote
 * track's bytes from a local HTTP server and lets the resolver record inserts. It then gives the
 * screen a playlist whose second file is that server's URL. With that in place, set(), inserted()
 * and copied() can match each choice to the media row and file it should produce. Each test grants
 * or withholds storage permission itself.
 */
package com.brabevik.jhopechickenbecky;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Only compared byte for byte, so the content need not be a real WAV.
     */
    private static final byte[] REMOTE = "remote tone bytes".getBytes();

    private AppHost host;
    private HttpServer server;
    private Audio591648 activity;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // Port 0 takes any free port, which is read back when the remote track's URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/remote_tone.wav", exchange -> {
            exchange.sendResponseHeaders(200, REMOTE.length);
            exchange.getResponseBody().write(REMOTE);
            exchange.close();
        });
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app targets API 28 (legacy storage), where MediaStore takes a _data path. Robolectric's
        // FakeMediaProvider models scoped storage and refuses it, so the resolver records the inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        // WRITE_SETTINGS is granted here so the default sounds may be changed; storage permission
        // is left to each test.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        activity = Robolectric.buildActivity(Audio591648.class).setup().get();
        host.pump();
        // The screen's playlist, as the playlist manager hands it over after expanding the arrays
        String[] files = activity.getResources().getStringArray(R.array.Audio591648_track_files);
        // Index 1 is the remote track, now pointed at this server.
        files[1] = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/remote_tone.wav";
        Playlist.Builder builder = new Playlist.Builder(activity).setTracks(files,
                activity.getResources().getStringArray(R.array.Audio591648_track_titles),
                activity.getResources().getStringArray(R.array.Audio591648_track_descriptions),
                activity.getResources().getStringArray(R.array.Audio591648_track_types));
        builder.id = "Audio591648";
        Audio591648_PlaylistManager.setCurrentPlaylist(builder.build());
        // The screen picks up the playlist set just above when it hears this broadcast.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio591648.BROADCAST_PLAYLIST_EXPANDED));
        host.pump();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Picks a row menu entry (group 1 ringtone, 2 notification, 3 alarm) for a track. */
    private Uri set(int group, int track, int type) {
        // Inserts are numbered from this base, so group 2's copy gets id 21. The menu item's id is
        // the track index, and its group picks the sound type.
        shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(10 * group);
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.pump();
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    /** The Uri of the row that set(group, ...) inserts: the resolver numbers it after 10 * group. */
    private static Uri inserted(int group) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 10 * group + 1);
    }

    /** The bytes of the copy in a public folder, which the last media store row names. */
    private byte[] copied(String directory, String name) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The last insert must carry the copy's path in its _data column.
        assertEquals(file.getPath(), inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void assetTrackBecomesEachDefault() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] asset;
        try (InputStream in = activity.getAssets().open("sample_tone.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int group = 1; group <= 3; group++) {
            // Groups 1 to 3 expect ids 11, 21 and 31, with the copies in the ringtones,
            // notifications and alarms folders.
            assertEquals(inserted(group), set(group, 0, types[group - 1]));
            assertArrayEquals(asset, copied(folders[group - 1], "sample_tone.wav"));
        }
    }

    @Test
    public void remoteTrackIsCopiedFromItsUrl() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(inserted(1), set(1, 1, RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(REMOTE, copied(Environment.DIRECTORY_RINGTONES, "remote_tone.wav"));
    }

    @Test
    public void deniedStorageOrLiveStreamSetsNothing() {
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
        set(1, 0, RingtoneManager.TYPE_RINGTONE);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.pump();
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Index 2 is the live stream, which cannot be copied. Choosing it gives only a toast, and
        // no row is inserted.
        assertEquals(before, set(1, 2, RingtoneManager.TYPE_RINGTONE));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
    }
}
