/*
 * Drives the Audio591648 screen under Robolectric and checks both its views and the AudioService
 * state after each action. Every helper that acts (tap, click, menu, rowMenu, later) ends with
 * host.pump(), so posted work has settled before the asserts run. open() builds and sets up a
 * fresh activity and keeps its controller in screen, which the relaunch test destroys before
 * opening a second screen. service comes from the same AppHost, so its modes and playlist carry
 * across that relaunch.
 */
package com.brabevik.jhopechickenbecky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Key prefix for the service's intent extras; the last test joins it with TRACK_INDEX,
     * PLAYLIST_ID and PLAYLIST_LOAD_INTENT.
     */
    private static final String EXTRA = "com.brabevik.jhopechickenbecky.extra.";
    private final AppHost host = new AppHost();
    /**
     * Playback state is read from here, while titles, times and button visibility are read from
     * the activity.
     */
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Audio591648> screen;

    private Audio591648 open() {
        screen = Robolectric.buildActivity(Audio591648.class).setup();
        host.pump();
        return screen.get();
    }

    private static View row(Audio591648 a, int index) {
        RecyclerView list = a.findViewById(R.id.recycler);
        // The list has no size until it is measured and laid out. Without this step it has no view
        // holders, and findViewHolderForAdapterPosition returns null for every row. A 480 by 800
        // area holds the rows the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static boolean marked(Audio591648 a, int index) {
        // A row counts as current when its background colour is the current_track colour; the cast
        // assumes every row background is a ColorDrawable.
        return ((ColorDrawable) row(a, index).getBackground()).getColor() == a.getColor(R.color.current_track);
    }

    private static String text(Audio591648 a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static boolean shows(Audio591648 a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private void tap(Audio591648 a, int index) { row(a, index).performClick(); host.pump(); }

    private void click(Audio591648 a, int id) { a.findViewById(id).performClick(); host.pump(); }

    private void menu(Audio591648 a, int id) { shadowOf(a).clickMenuItem(id); host.pump(); }

    private void rowMenu(Audio591648 a, int index, String title) {
        // Builds the row's context menu as a long press would, then selects each item whose title
        // matches. A title that is not in the menu selects nothing, so the call then only pumps.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                a.onContextItemSelected(menu.getItem(i));
            }
        }
        host.pump();
    }

    private void later(int millis) {
        // Moves the main looper's clock forward, so posts that fall due within millis run, such as
        // the end of a track; the pump then lets whatever they start settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.pump();
    }

    @Test
    public void rowTapPlaysAndTheControlsPauseResumeSeekAndStop() {
        Audio591648 a = open();
        tap(a, 0);
        assertTrue(service.isPlaying() && shows(a, R.id.pause) && !shows(a, R.id.play) && marked(a, 0));
        assertEquals("Sample tone", text(a, R.id.track_title));
        assertEquals("0:10", text(a, R.id.time_total));

        click(a, R.id.pause);
        assertTrue(service.isPaused() && shows(a, R.id.play));
        click(a, R.id.play);
        assertTrue(service.isPlaying() && shows(a, R.id.pause));

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; the 4000 ms then reads
        // back from the service and shows as 0:04.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.pump();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(a, R.id.time_current));

        menu(a, R.id.stop);
        assertTrue(service.isStopped() && shows(a, R.id.play));
        // After a stop the test expects the position to be -1 rather than 0.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousWhileStoppedAndWhilePlaying() {
        Audio591648 a = open();
        click(a, R.id.next);  // no current track yet: the first
        click(a, R.id.next);
        // Two nexts while stopped: the first picks index 0, the second moves to 1, and neither
        // starts playback.
        assertTrue(service.isStopped() && marked(a, 1));
        click(a, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(a, R.id.play);
        click(a, R.id.next);
        // Index 1 is the remote track, which the service streams; going back to index 0 ends
        // streaming and keeps playing.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Remote tone", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Sample tone", service.getNowPlayingText());
    }

    @Test
    public void finishedTrackMovesOnAsTheRepeatModeSays() {
        Audio591648 a = open();
        tap(a, 1);
        // Lets row 1 play to its end; with the default repeat mode the service goes on to row 2.
        later(AppHost.TRACK_MILLIS);
        assertTrue(service.isPlaying() && service.getPlaylist().isCurrent(2));

        menu(a, R.id.repeat_mode_all);
        later(AppHost.TRACK_MILLIS);
        // Repeat all wraps from the last row, 2, back to 0.
        assertTrue(service.getPlaylist().isCurrent(0));

        click(a, R.id.indicator_repeat);  // ALL_TRACKS -> OFF
        click(a, R.id.indicator_repeat);  // OFF -> ONE_TRACK
        later(AppHost.TRACK_MILLIS);
        // Repeat one plays index 0 again instead of moving on.
        assertTrue(service.isPlaying() && service.getPlaylist().isCurrent(0));

        menu(a, R.id.repeat_mode_off);
        click(a, R.id.next);
        click(a, R.id.next);
        later(AppHost.TRACK_MILLIS);
        // With repeat off, the end of the last track stops playback and leaves index 2 current.
        assertTrue(service.isStopped() && service.getPlaylist().isCurrent(2));
    }

    @Test
    public void shuffleAndRepeatShowTheirModeAndSurviveRelaunch() {
        Audio591648 a = open();
        click(a, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(a, R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        menu(a, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        int background = ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor();
        ImageView repeatAll = a.findViewById(R.id.indicator_repeat);
        // The test takes a tint equal to the controls' background as the look of an indicator that
        // is off, and expects repeat all not to have that tint.
        assertNotEquals(new PorterDuffColorFilter(background, PorterDuff.Mode.SRC_IN), repeatAll.getColorFilter());
        menu(a, R.id.repeat_mode_single);
        // Destroying and reopening the screen checks that both modes outlast the activity.
        // Shuffle's icon then shares the play button's tint, and repeat shows the one-track icon.
        screen.pause().stop().destroy();

        Audio591648 b = open();
        ImageView shuffle = b.findViewById(R.id.indicator_shuffle);
        ImageView play = b.findViewById(R.id.play);
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        ImageView repeat = b.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(b, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
    }

    @Test
    public void rowMenuPlaysPausesRestartsAndStopsTheCurrentTrack() {
        Audio591648 a = open();
        rowMenu(a, 0, "Play");
        rowMenu(a, 0, "Pause");
        assertTrue(service.isPaused());
        rowMenu(a, 0, "Resume");
        assertTrue(service.isPlaying());
        later(3000);
        rowMenu(a, 0, "Restart");
        // After three seconds of play, a restart must land within 100 ms of 0.
        assertEquals(0, service.getPosition(), 100);
        rowMenu(a, 0, "Stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void errorCachedFileAndAPlayThatWaitsForItsPlaylist() {
        Audio591648 a = open();
        String url = a.getString(R.string.remote_track_url);
        // Makes the shadow player throw on the remote URL, so tapping row 1 leaves the service
        // stopped and shows an error title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("refused"));
        tap(a, 1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote tone", text(a, R.id.track_title));

        // Downloaded: plays from its file, from the position kept for it, which a pause keeps
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Marks the remote URL as downloaded to a file, with a kept position of 3000 ms, so the
        // next tap plays locally from about 3000.
        cache.setFilename(url, "remote_tone.wav");
        cache.setCached(url, true);
        cache.setPosition(url, 3000);
        tap(a, 1);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals(3000, service.getPosition(), 100);
        later(2000);
        click(a, R.id.pause);
        // A pause writes the current position back into the cache map.
        assertEquals(service.getPosition(), cache.getPosition(url));

        // A service started afresh by a download's PendingIntent plays once the manager loads the playlist
        service.setPlaylist(null);
        Intent load = Audio591648_PlaylistManager.createLoadIntent(a, "Audio591648_playlist.json");
        a.startService(new Intent(service.getPlayAction(), null, a, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio591648/playlist_0")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 1, load, 0)));
        host.pump();
        assertTrue(service.isPlaying());
        assertEquals("Live radio", service.getNowPlayingText());
    }
}
