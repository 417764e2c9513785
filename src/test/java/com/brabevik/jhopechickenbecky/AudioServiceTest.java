package com.brabevik.jhopechickenbecky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
    private final AppHost host = new AppHost();
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Audio591648> screen;

    /** Opens the screen; until the playlist expands by itself, hands it the playlist as the manager does. */
    private Audio591648 open() {
        screen = Robolectric.buildActivity(Audio591648.class).setup();
        Audio591648 a = screen.get();
        host.pump();
        if (list(a).getAdapter() == null || list(a).getAdapter().getItemCount() == 0) {
            Playlist.Builder b = new Playlist.Builder(a);
            b.id = "Audio591648/playlist_0";
            b.setTracks(a.getResources().getStringArray(R.array.Audio591648_track_files), a.getResources().getStringArray(R.array.Audio591648_track_titles),
                    a.getResources().getStringArray(R.array.Audio591648_track_descriptions), a.getResources().getStringArray(R.array.Audio591648_track_types));
            Audio591648_PlaylistManager.setCurrentPlaylist(b.build());
            LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(Audio591648.BROADCAST_PLAYLIST_EXPANDED));
            host.pump();
        }
        return a;
    }

    private static RecyclerView list(Audio591648 a) { return a.findViewById(R.id.recycler); }

    private static View row(Audio591648 a, int index) {
        RecyclerView list = list(a);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static boolean marked(Audio591648 a, int index) {
        Drawable background = row(a, index).getBackground();
        return background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == a.getColor(R.color.current_track);
    }

    private static String text(Audio591648 a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static boolean shows(Audio591648 a, int id) { return a.findViewById(id).getVisibility() == View.VISIBLE; }

    private void click(Audio591648 a, int id) { a.findViewById(id).performClick(); host.pump(); }

    private void menu(Audio591648 a, int id) { shadowOf(a).clickMenuItem(id); host.pump(); }

    private void rowMenu(Audio591648 a, int index, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        row(a, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                a.onContextItemSelected(item);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no " + title + " for row " + index);
    }

    private void finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS));
        host.pump();
    }

    @Test
    public void rowTapPlaysAndTheControlsPauseResumeSeekAndStop() {
        Audio591648 a = open();
        row(a, 0).performClick();
        host.pump();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Sample tone", text(a, R.id.track_title));
        assertEquals("0:10", text(a, R.id.time_total));
        assertTrue(shows(a, R.id.pause) && !shows(a, R.id.play));
        assertTrue(marked(a, 0));

        click(a, R.id.pause);
        assertTrue(service.isPaused() && shows(a, R.id.play));
        click(a, R.id.play);
        assertTrue(service.isPlaying() && shows(a, R.id.pause));

        SeekBar seekBar = a.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.pump();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", text(a, R.id.time_current));

        menu(a, R.id.stop);
        assertTrue(service.isStopped() && shows(a, R.id.play));
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousWhileStoppedAndWhilePlaying() {
        Audio591648 a = open();
        click(a, R.id.next);
        assertTrue(service.isStopped());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(marked(a, 1));
        click(a, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(a, R.id.play);
        click(a, R.id.next);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Remote tone", text(a, R.id.track_title));
        click(a, R.id.prev);
        assertTrue(service.isPlaying() && !service.isStreaming());
        assertEquals("Sample tone", service.getNowPlayingText());
    }

    @Test
    public void finishedTrackMovesOnAsTheRepeatModeSays() {
        Audio591648 a = open();
        row(a, 1).performClick();
        host.pump();
        finishTrack();
        assertEquals("Live radio", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        menu(a, R.id.repeat_mode_all);
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        click(a, R.id.indicator_repeat);  // ALL_TRACKS -> OFF
        click(a, R.id.indicator_repeat);  // OFF -> ONE_TRACK
        finishTrack();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        menu(a, R.id.repeat_mode_off);
        click(a, R.id.next);
        click(a, R.id.next);
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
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
        menu(a, R.id.repeat_mode_single);
        screen.pause().stop().destroy();
        host.pump();

        Audio591648 b = open();
        ImageView shuffle = b.findViewById(R.id.indicator_shuffle);
        assertEquals(((ImageView) b.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        ImageView repeat = b.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        menu(b, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertTrue(!shuffle.getColorFilter().equals(((ImageView) b.findViewById(R.id.play)).getColorFilter()));
    }

    @Test
    public void rowMenuPlaysPausesRestartsAndStopsTheCurrentTrack() {
        Audio591648 a = open();
        rowMenu(a, 0, "Play");
        assertTrue(service.isPlaying());
        rowMenu(a, 0, "Pause");
        assertTrue(service.isPaused());
        rowMenu(a, 0, "Resume");
        assertTrue(service.isPlaying());
        service.seekTo(5000);
        rowMenu(a, 0, "Restart");
        assertEquals(0, service.getPosition());
        rowMenu(a, 0, "Stop");
        assertTrue(service.isStopped());
    }

    @Test
    public void errorReachesTheScreenAndAPlayForAnotherPlaylistWaitsForItsLoad() {
        Audio591648 a = open();
        ShadowMediaPlayer.addException(DataSource.toDataSource(a.getString(R.string.remote_track_url)), new IOException("refused"));
        row(a, 1).performClick();
        host.pump();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Remote tone", text(a, R.id.track_title));

        Intent load = Audio591648_PlaylistManager.createLoadIntent(a, "Audio591648_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, a, AudioService.class)
                .putExtra("com.brabevik.jhopechickenbecky.extra.TRACK_INDEX", 1)
                .putExtra("com.brabevik.jhopechickenbecky.extra.PLAYLIST_ID", "other")
                .putExtra("com.brabevik.jhopechickenbecky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(a, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(a.getApplication()).peekNextStartedService().getAction());
        Playlist other = new Playlist();
        other.id = "other";
        other.items.add(new AudioItem("sample_tone.wav", "Other tone", "", AudioItem.Type.ASSET));
        other.items.add(new AudioItem("sample_tone.wav", "Loaded tone", "", AudioItem.Type.ASSET));
        AudioService.onPlaylistLoaded(other);
        host.pump();
        assertTrue(service.isPlaying());
        assertEquals("Loaded tone", service.getNowPlayingText());
    }
}
