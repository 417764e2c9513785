package com.brabevik.jhopechickenbecky;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen, with the current track, the shuffle order and the modes that
 * decide the next track.
 */
public class Playlist
{
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { NONE, AUTOMATIC }

    /** Why the next track is asked for: a user's request, or the end of the current track. */
    public enum NextReason { MANUAL, TRACK_FINISHED }

    public String id;
    public String playlistName;
    public String folder;
    public String baseDir;
    public String cacheDir;
    public String trackFormat;
    public String trackTypeLabel;
    public String loadIntentClassName;
    public Builder.Source sourceType = Builder.Source.RESOURCE_ARRAYS;
    public ExpandMode expandMode = ExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastModified;
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in playing order while shuffling, or null. */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    Playlist() {}

    /** Builds the playlist that a store has loaded. */
    Playlist(PlaylistStore store, Context context)
    {
        // TODO playlist issue
    }

    static boolean isExpandable(Context context)
    {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    static void validate()
    {
        // TODO playlist issue
    }

    public int size() { return items != null ? items.size() : 0; }

    public boolean isValidIndex(int index) { return index >= 0 && index < size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() { return currentIndex; }

    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    public boolean isCurrent(int index) { return index != -1 && index == currentIndex; }

    /** True when the other playlist is this one, maybe in another instance: the same id. */
    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random playing order of all tracks. */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The track indexes in playing order. */
    private List<Integer> playingOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track, in shuffle order while shuffling. A finished track repeats under
     * ONE_TRACK; at the end of the list the playlist wraps for a manual request or ALL_TRACKS, and
     * under OFF a finished last track ends playback.
     * @return false when there is no next track, the current index unchanged
     */
    public boolean next(NextReason reason)
    {
        if (size() == 0) {
            return false;
        }
        if (reason == NextReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playingOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (reason == NextReason.TRACK_FINISHED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track, wrapping to the last. */
    public boolean previous()
    {
        if (size() == 0) {
            return false;
        }
        List<Integer> order = playingOrder();
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /** Builds a playlist from the resource arrays. */
    public static class Builder
    {
        public enum Source { RESOURCE_ARRAYS }

        public String id;
        public Source source = Source.RESOURCE_ARRAYS;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String loadIntentClassName;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        /** One track for each entry of the four arrays, which line up by index. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromLabel(types[i])));
            }
            return this;
        }

        public Playlist build()
        {
            Playlist p = new Playlist();
            p.id = id;
            p.sourceType = source;
            p.expandMode = expandMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.loadIntentClassName = loadIntentClassName;
            p.items = new ArrayList<>(items);
            p.lastModified = System.currentTimeMillis();
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /** Reads and writes a playlist file in the app's files. */
    public static class PlaylistStore
    {
        public enum LoadState { LOADING, LOADED, SAVING, CANCELLED, DONE }

        public volatile LoadState state;
        public long createdTimestamp;

        public PlaylistStore() {}

        public PlaylistStore(Playlist playlist) {}

        public void load(Context context, String filename) throws IOException
        {
            // TODO playlist issue
            throw new java.io.FileNotFoundException(filename);
        }

        public void save(Context context, String filename) throws IOException
        {
            // TODO playlist issue
        }

        public boolean isCancelled() { return state == LoadState.CANCELLED; }
    }

    /** Makes a playlist's items from the four track arrays. */
    public static class PlaylistExpander
    {
        public enum ExpandState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        public volatile ExpandState state = ExpandState.PENDING;
        public String baseDir;
        public String cacheDir;
        public String trackFormat;
        public String trackTypeLabel;

        public PlaylistExpander(String id, String playlistName) {}

        public void cancel() { state = ExpandState.CANCELLED; }

        public boolean isCancelled() { return state == ExpandState.CANCELLED; }

        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // TODO playlist issue
            return this;
        }

        public Playlist build()
        {
            // TODO playlist issue
            return null;
        }
    }
}
