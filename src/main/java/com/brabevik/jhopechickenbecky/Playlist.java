/*
 * Holds one audio screen's tracks and playback modes, and moves between tracks. next and previous
 * step through playingOrder, which is either index order or the stored shuffleOrder; the stored
 * order is rebuilt when its size stops matching items. Builder and PlaylistExpander make a
 * playlist from four parallel string arrays. PlaylistStore writes every field as JSON to the app's
 * private files and reads it back, turning bad JSON or unknown enum names into IOException.
 * currentIndex is -1 for no track.
 */
package com.brabevik.jhopechickenbecky;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
    /**
     * RESOURCE_ARRAYS is the only Source, so every playlist carries it.
     */
    public Builder.Source sourceType = Builder.Source.RESOURCE_ARRAYS;
    public ExpandMode expandMode = ExpandMode.NONE;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastModified;
    /**
     * size and getItem treat a null list as empty.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Track indexes in playing order while shuffling, or null. */
    public List<Integer> shuffleOrder;
    /**
     * Saved and restored by PlaylistStore; no Playlist method changes it.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * With -1 next starts at the first track of playingOrder, because indexOf(-1) is -1 and adding
     * 1 gives 0.
     */
    private int currentIndex = -1;

    /**
     * Builder.build and PlaylistStore.load fill the fields after construction.
     */
    Playlist() {}

    /** Builds the playlist that a store has loaded. */
    Playlist(PlaylistStore store, Context context)
    {
        // The store must hold a playlist. Its items and shuffleOrder lists are shared, not copied,
        // so a change made through either playlist shows in both.
        Playlist p = store.playlist;
        id = p.id;
        playlistName = p.playlistName;
        folder = p.folder;
        baseDir = p.baseDir;
        cacheDir = p.cacheDir;
        trackFormat = p.trackFormat;
        trackTypeLabel = p.trackTypeLabel;
        loadIntentClassName = p.loadIntentClassName;
        sourceType = p.sourceType;
        expandMode = p.expandMode;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        lastModified = p.lastModified;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        playerState = p.playerState;
        // Copied directly, without the range check that setCurrentIndex applies.
        currentIndex = p.currentIndex;
    }

    static boolean isExpandable(Context context)
    {
        // Read from a boolean resource, so the answer can vary with the resource configuration.
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Checks the state that all playlists share before two of them are compared. A playlist keeps
     * all its state in its own fields, so there is nothing to check.
     */
    static void validate()
    {
    }

    public int size() { return items != null ? items.size() : 0; }

    /**
     * With 3 items, 0 to 2 are valid, while -1 and 3 are not.
     */
    public boolean isValidIndex(int index) { return index >= 0 && index < size(); }

    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() { return currentIndex; }

    /**
     * An invalid index, such as 5 in a 3-track list, clears the current track to -1 instead of
     * failing.
     */
    public void setCurrentIndex(int index) { currentIndex = isValidIndex(index) ? index : -1; }

    public AudioItem getCurrentItem() { return getItem(currentIndex); }

    /**
     * The -1 test keeps isCurrent(-1) false when there is no current track.
     */
    public boolean isCurrent(int index) { return index != -1 && index == currentIndex; }

    /** True when the other playlist is this one, maybe in another instance: the same id. */
    public boolean isSamePlaylist(Playlist other)
    {
        // A null id never matches, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random playing order of all tracks. */
    public void shuffle()
    {
        // Covers every index from 0 to size-1, so the result is a permutation of the tracks; 3
        // tracks might give [2, 0, 1].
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
            // A size mismatch means the tracks changed since the order was made. A fresh shuffle
            // then replaces the old order.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order, 0 to size-1, is built fresh on each call.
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
        // Under ONE_TRACK a finished track keeps currentIndex and returns true, so the caller
        // replays it. A manual next still advances.
        if (reason == NextReason.TRACK_FINISHED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        List<Integer> order = playingOrder();
        // Order [2, 0, 1] with current track 0: indexOf gives 1, so position 2 selects track 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // Only a finished track under OFF stops at the end. A manual request wraps to the
            // first track in every mode, and so does ALL_TRACKS.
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
        // With no current track indexOf gives -1, so position -2 wraps to the last entry. Order
        // [2, 0, 1] with current 2 gives position -1, which also wraps, to track 1. RepeatMode is
        // not consulted.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position < 0 ? order.size() - 1 : position);
        return true;
    }

    /** Builds a playlist from the resource arrays. */
    public static class Builder
    {
        /**
         * RESOURCE_ARRAYS is the only source.
         */
        public enum Source { RESOURCE_ARRAYS }

        public String id;
        public Source source = Source.RESOURCE_ARRAYS;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String loadIntentClassName;

        /**
         * Copied in build, so two playlists built by one builder do not share a list.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {}

        /** One track for each entry of the four arrays, which line up by index. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Replaces earlier tracks rather than adding to them.
            items.clear();
            // Bounded by files.length, so the other three arrays need at least as many entries;
            // any extra entries are ignored.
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
            // lastModified is the build time.
            p.lastModified = System.currentTimeMillis();
            // A shuffled playlist gets its order at build time, so next and previous find one
            // ready.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /** Reads and writes a playlist file in the app's files. */
    public static class PlaylistStore
    {
        /**
         * load moves the state through LOADING to LOADED, and save through SAVING to DONE.
         */
        public enum LoadState { LOADING, LOADED, SAVING, CANCELLED, DONE }

        /**
         * Public and volatile, so another thread can set CANCELLED while load runs and load's
         * final check sees it.
         */
        public volatile LoadState state;
        /**
         * Set by save to the time of writing and restored by load.
         */
        public long createdTimestamp;

        /**
         * The playlist that save writes and that load replaces; null until one is given or loaded.
         */
        private Playlist playlist;

        public PlaylistStore() {}

        public PlaylistStore(Playlist playlist) { this.playlist = playlist; }

        /** Reads the file; a successful load leaves the state LOADED unless a cancel came first. */
        public void load(Context context, String filename) throws IOException
        {
            // Overwrites any earlier state, so only a cancel set while the load runs counts. A
            // failed read or parse leaves the state LOADING.
            state = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory. A missing file raises
            // FileNotFoundException, which is an IOException.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // Decoded as UTF-8, the charset save writes.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // put with a null value leaves the key out, so fields that were null when saved
                // are absent from the file. optString then returns the null fallback.
                p.id = json.optString("id", null);
                p.playlistName = json.optString("playlistName", null);
                p.folder = json.optString("folder", null);
                p.baseDir = json.optString("baseDir", null);
                p.cacheDir = json.optString("cacheDir", null);
                p.trackFormat = json.optString("trackFormat", null);
                p.trackTypeLabel = json.optString("trackTypeLabel", null);
                p.loadIntentClassName = json.optString("loadIntentClassName", null);
                // A missing key or an unknown enum name throws JSONException or
                // IllegalArgumentException, and the catch below turns both into IOException.
                p.sourceType = Builder.Source.valueOf(json.getString("sourceType"));
                p.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.playerState = AudioService.State.valueOf(json.getString("playerState"));
                p.lastModified = json.getLong("lastModified");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.album = o.optString("album", null);
                    item.artist = o.optString("artist", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                // Optional: save leaves the key out when the order is null, so null survives a
                // round trip.
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Called after items are filled, so a saved index outside the list loads as -1.
                p.setCurrentIndex(json.getInt("currentIndex"));
                createdTimestamp = json.getLong("createdTimestamp");
                // Assigned only after the whole file has parsed, so a failed load keeps the
                // previous playlist.
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("corrupt playlist file " + filename, e);
            }
            // A cancel during the load leaves the state CANCELLED, but the parsed playlist is
            // kept.
            if (!isCancelled()) {
                state = LoadState.LOADED;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time of writing. */
        public void save(Context context, String filename) throws IOException
        {
            state = LoadState.SAVING;
            // Taken once and written into the file, so the value held here matches what load reads
            // back.
            createdTimestamp = System.currentTimeMillis();
            // Needs a playlist, from the constructor or an earlier load.
            Playlist p = playlist;
            String text;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    // Null item fields are left out of the object, and load reads them back as
                    // null.
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                // The whole JSON text is built before the file is opened. A null shuffleOrder
                // leaves the key out.
                text = new JSONObject()
                        .put("createdTimestamp", createdTimestamp)
                        .put("id", p.id)
                        .put("playlistName", p.playlistName)
                        .put("folder", p.folder)
                        .put("baseDir", p.baseDir)
                        .put("cacheDir", p.cacheDir)
                        .put("trackFormat", p.trackFormat)
                        .put("trackTypeLabel", p.trackTypeLabel)
                        .put("loadIntentClassName", p.loadIntentClassName)
                        .put("sourceType", p.sourceType.name())
                        .put("expandMode", p.expandMode.name())
                        .put("shuffleMode", p.shuffleMode.name())
                        .put("repeatMode", p.repeatMode.name())
                        .put("playerState", p.playerState.name())
                        .put("lastModified", p.lastModified)
                        .put("items", items)
                        .put("shuffleOrder", p.shuffleOrder != null ? new JSONArray(p.shuffleOrder) : null)
                        .put("currentIndex", p.currentIndex)
                        .toString();
            } catch (JSONException e) {
                // Wrapped so that callers of save handle only IOException.
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file with that name. A JSON failure above happens
            // before this point and leaves the old file untouched.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            // Set only after a successful write; a failure leaves the state SAVING.
            state = LoadState.DONE;
        }

        public boolean isCancelled() { return state == LoadState.CANCELLED; }
    }

    /** Makes a playlist's items from the four track arrays. */
    public static class PlaylistExpander
    {
        public enum ExpandState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        /**
         * Public and volatile, so a cancel from another thread reaches build's two checks.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * These four fields are copied onto the built playlist, so set them before build.
         */
        public String baseDir;
        public String cacheDir;
        public String trackFormat;
        public String trackTypeLabel;

        private final String id;
        private final String playlistName;
        /**
         * Null until withEntries, which must come before build.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String playlistName)
        {
            this.id = id;
            this.playlistName = playlistName;
        }

        public void cancel() { state = ExpandState.CANCELLED; }

        public boolean isCancelled() { return state == ExpandState.CANCELLED; }

        /**
         * Keeps the arrays as given, without copying them. They must line up by index, as
         * Builder.setTracks requires.
         */
        public PlaylistExpander withEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** @return the playlist with the id and name given, or null when cancelled */
        public Playlist build()
        {
            // A cancel before build starts returns null and leaves the state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.EXPANDING;
            // The builder never reads its context
            Builder builder = new Builder(null);
            builder.id = id;
            // The playlist gets Builder's defaults: SEQUENTIAL, OFF, no expand mode and no current
            // track.
            Playlist p = builder.setTracks(files, titles, descriptions, trackTypes).build();
            p.playlistName = playlistName;
            p.baseDir = baseDir;
            p.cacheDir = cacheDir;
            p.trackFormat = trackFormat;
            p.trackTypeLabel = trackTypeLabel;
            // A cancel that arrives while the tracks are built discards the finished playlist.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.EXPANDED;
            return p;
        }
    }
}
