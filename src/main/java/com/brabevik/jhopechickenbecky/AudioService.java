/*
 * Runs one MediaPlayer at a time for the current playlist. onStartCommand turns play, pause, stop,
 * previous and next intents into calls to play, release and the playlist's cursor, and the
 * player's prepared, completion and error callbacks carry playback on. Each track starts from the
 * position the audio cache kept for it, and that position is written back on pause, release and
 * completion. Every state change is mirrored into the playlist and broadcast locally, so screens
 * follow the service without being called.
 */
package com.brabevik.jhopechickenbecky;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a playlist's tracks with MediaPlayer and reports its state through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State { Preparing, Playing, Paused, Stopped }

    /**
     * Prefixes for extra and broadcast names: STATE_CHANGED is sent as BROADCAST plus
     * "STATE_CHANGED", with its state under EXTRA plus "STATE".
     */
    private static final String EXTRA = "com.brabevik.jhopechickenbecky.extra.";
    private static final String BROADCAST = "com.brabevik.jhopechickenbecky.broadcast.";
    /**
     * With 1, a track gets one retry: the first error finds retryCount 0 and replays, and the
     * second finds 1 and stops with an ERROR broadcast.
     */
    private static final int MAX_RETRIES = 1;

    /** The running service, which the playlist manager's reports reach. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /** Errors met by the current track; a caller resets it before asking for a new track. */
    int retryCount;

    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True when the current track plays from its URI rather than from an asset or a cached file.
     */
    private boolean streaming;

    /** A PLAY for a playlist that is still loading: its id and track. */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrack;

    /** Called on the manager's worker thread before it broadcasts the loaded playlist. */
    static void onPlaylistLoaded(final Playlist playlist)
    {
        final AudioService service = running.get();
        if (service != null) {
            // The work is posted to the main thread so the fields change on the same thread as
            // onStartCommand. The id check makes a load of any other playlist leave playback
            // alone, and clearing autoStart lets one load start at most one track.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (service.autoStart && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.autoStart = false;
                        service.playlist = playlist;
                        service.play(service.pendingTrack);
                    }
                }
            });
        }
    }

    /** The expanded playlist; the screen hands it over itself. */
    static void onPlaylistExpanded(Playlist playlist) {}

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set by each new instance, so reports reach the service now running; the weak reference
        // does not keep a destroyed service from being collected.
        running = new WeakReference<>(this);
    }

    @Override
    public void onDestroy()
    {
        // release keeps the current position before the player is freed.
        release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A PLAY naming a playlist other than the loaded one does not play now: the request is
            // parked, the caller's load intent is sent, and onPlaylistLoaded starts it later. A
            // PLAY with no playlist id while no playlist is loaded is ignored.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Plays once the playlist manager reports this playlist loaded
                autoStart = true;
                pendingPlaylistId = playlistId;
                pendingTrack = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            } else if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                // The same track while paused resumes the existing player, and the same track
                // while playing or preparing does nothing. Anything else starts over with play,
                // falling back to track 0 when isValidIndex rejects the index.
                boolean same = item != null && AudioItem.areSame(item, currentItem);
                if (same && state == State.Paused) {
                    player.start();
                    setState(State.Playing);
                } else if (!same || state == State.Stopped) {
                    play(playlist.isValidIndex(index) ? index : 0);
                }
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                // The paused position is saved so that a later play of this track seeks back to
                // it.
                keepPosition(player.getCurrentPosition());
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            // Releasing saves the position; the state is broadcast even when playback was already
            // stopped.
            release();
            setState(State.Stopped);
        } else if (playlist != null && (getPreviousAction().equals(action) || getNextAction().equals(action))) {
            // NEXT passes MANUAL as its reason; when the playlist cannot move, nothing is
            // broadcast.
            boolean moved = getNextAction().equals(action) ? playlist.next(Playlist.NextReason.MANUAL) : playlist.previous();
            if (moved) {
                broadcast("TRACK_CHANGED", null, null);
                if (state == State.Stopped) {
                    // Only the index moves; the state broadcast redraws the rows
                    setState(State.Stopped);
                } else {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    /** Starts the playlist's track at index, from the position that the cache kept for it. */
    private void play(int index)
    {
        // The old player is released first, while currentItem still names its track, so that
        // track's position is saved under the right key.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(State.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The cache is looked up on each call; when none is registered, remote files always stream
        // and no position is kept.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String uri = currentItem.uri;
        try {
            if (currentItem.isAsset()) {
                streaming = false;
                String folder = playlist.folder;
                // An asset sits under the playlist's folder: folder "music" and uri "a.mp3" open
                // "music/a.mp3", and a null or empty folder opens "a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + uri : uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (currentItem.isCacheable() && cache != null && cache.isCached(uri)) {
                streaming = false;
                player.setDataSource(cache.getFilePath(uri));
            } else {
                streaming = true;
                player.setDataSource(uri);
            }
            // Preparing and the title are broadcast before prepareAsync, which returns at once;
            // onPrepared or onError follows later.
            setState(State.Preparing);
            broadcast("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", getNowPlayingText());
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed data source goes through the same retry path as a player error.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /** Frees the player, keeping the track's position in the cache. */
    private void release()
    {
        if (player != null) {
            // A player that is only preparing has no position to keep, so only Playing or Paused
            // saves one.
            if (isPrepared()) {
                keepPosition(player.getCurrentPosition());
            }
            player.release();
            player = null;
        }
    }

    private void keepPosition(int position)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Live streams keep no position, and without a current item there is no key to keep it
        // under.
        if (cache != null && currentItem != null && !currentItem.type.isLiveStream()) {
            cache.setPosition(currentItem.uri, position);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache != null && !currentItem.type.isLiveStream()) {
            // Resumes from the kept position, which is 0 for a track the cache does not hold.
            mp.seekTo(cache.getPosition(currentItem.uri));
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Order matters: release stores the finished track's end position, then keepPosition(0)
        // overwrites it so the next play of this track starts from the beginning.
        release();
        keepPosition(0);
        // The playlist decides whether a finished track leads on to another; when it does not,
        // playback stops.
        if (playlist.next(Playlist.NextReason.TRACK_FINISHED)) {
            play(playlist.getCurrentIndex());
        } else {
            setState(State.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // State becomes Stopped, without a broadcast, before anything else, so the release inside
        // play or below skips reading the failed player's position and the track keeps its last
        // good one.
        state = State.Stopped;
        if (retryCount++ < MAX_RETRIES) {
            play(playlist.getCurrentIndex());
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
        release();
        setState(State.Stopped);
        // The error text names the title of the track that failed.
        broadcast("ERROR", "ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title));
        return true;
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so anything drawing its rows can show it
            // without asking the service.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String name, String extra, String value)
    {
        Intent intent = new Intent(BROADCAST + name);
        // A null extra name sends the broadcast with no extra, as for TRACK_CHANGED.
        if (extra != null) {
            intent.putExtra(EXTRA + extra, value);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public State getState() { return state; }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    /** False drops a PLAY that waits for its playlist to load. */
    public void setAutoStart(boolean autoStart) { this.autoStart = autoStart; }

    /**
     * Without a playlist, repeat reads as OFF and setting it is dropped.
     */
    public Playlist.RepeatMode getRepeatMode() { return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() { return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL; }

    /**
     * -1 while preparing or stopped, because only a prepared player is asked.
     */
    public int getPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    public int getDuration() { return isPrepared() ? player.getDuration() : -1; }

    public boolean isPlaying() { return state == State.Playing; }

    public boolean isPrepared() { return state == State.Playing || state == State.Paused; }

    public boolean isStopped() { return state == State.Stopped; }

    public boolean isPaused() { return state == State.Paused; }

    public boolean isStreaming() { return streaming; }

    public String getNowPlayingText() { return currentItem != null ? currentItem.title : ""; }

    public void seekTo(int position)
    {
        if (isPrepared()) {
            // Seeks only a prepared player; the POSITION_CHANGED broadcast carries the requested
            // position, not the one the player reaches.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getPlayAction() { return "com.brabevik.jhopechickenbecky.audio.action.PLAY"; }

    public String getPauseAction() { return "com.brabevik.jhopechickenbecky.audio.action.PAUSE"; }

    public String getStopAction() { return "com.brabevik.jhopechickenbecky.audio.action.STOP"; }

    public String getPreviousAction() { return "com.brabevik.jhopechickenbecky.audio.action.PREVIOUS"; }

    public String getNextAction() { return "com.brabevik.jhopechickenbecky.audio.action.NEXT"; }

    /**
     * Each bind gets a new ServiceBinder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
