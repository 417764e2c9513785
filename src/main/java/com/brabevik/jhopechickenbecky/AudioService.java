package com.brabevik.jhopechickenbecky;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks with MediaPlayer and reports its state through local broadcasts.
 */
public class AudioService extends Service
{
    public enum State { Preparing, Playing, Paused, Stopped }

    int retryCount;

    // TODO playback issue: everything below is a first form

    static void onPlaylistLoaded(Playlist playlist) {}

    static void onPlaylistExpanded(Playlist playlist) {}

    public State getState() { return State.Stopped; }

    public Playlist getPlaylist() { return null; }

    public void setPlaylist(Playlist playlist) {}

    public void setAutoStart(boolean autoStart) {}

    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {}

    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    public int getPosition() { return -1; }

    public int getDuration() { return -1; }

    public boolean isPlaying() { return false; }

    public boolean isPrepared() { return false; }

    public boolean isStopped() { return true; }

    public boolean isPaused() { return false; }

    public boolean isStreaming() { return false; }

    public String getNowPlayingText() { return ""; }

    public void seekTo(int position) {}

    public AudioItem getCurrentItem() { return null; }

    public String getPlayAction() { return "com.brabevik.jhopechickenbecky.audio.action.PLAY"; }

    public String getPauseAction() { return "com.brabevik.jhopechickenbecky.audio.action.PAUSE"; }

    public String getStopAction() { return "com.brabevik.jhopechickenbecky.audio.action.STOP"; }

    public String getPreviousAction() { return "com.brabevik.jhopechickenbecky.audio.action.PREVIOUS"; }

    public String getNextAction() { return "com.brabevik.jhopechickenbecky.audio.action.NEXT"; }

    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
}
