/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a private
 * preferences file, so the static status queries can read progress from any context. A load puts
 * its result in the static currentPlaylist, which expand and save then read, so a load or
 * setCurrentPlaylist must come before either of them. A cancel intent is handled on the main
 * thread in onStartCommand before it is queued: it sets the volatile cancelled flag and stops the
 * active loader and expander, and the worker checks these after each long step.
 */
package com.brabevik.jhopechickenbecky;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists.  The current
 * status is kept in shared preferences and the results are sent as local broadcasts.
 */
public class Audio591648_PlaylistManager extends IntentService
{
    /**
     * Every action and broadcast name, and the preferences file name, is built from this prefix;
     * the extra keys use their own separate prefix.
     */
    private static final String ACTION_PREFIX = "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.";

    public static String getActionPrefix() { return ACTION_PREFIX; }

    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    /**
     * Handled in onStartCommand; the queued copy that later reaches onHandleIntent does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME                   = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS          = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID               = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID              = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID                = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Holds status.name() as it stood when the broadcast was built, e.g. "NOT_FOUND".
     */
    private static final String EXTRA_STATUS                     = "com.brabevik.jhopechickenbecky.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Drops the trailing dot, so the preferences file is named
     * "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Static, so it outlives any one service instance; load and expand replace it, while expand
     * and save read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }

    /**
     * Reads the persisted status rather than an instance field, so callers need no reference to a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent to load a playlist file.  The maximum age is 0, so the file is
     * never treated as stale.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio591648_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Gives UNKNOWN while the key is absent; setStatus only ever stores enum name() values, which
     * is what valueOf needs to parse it back.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaced on each load or save by the worker thread, and read by the main thread in
     * onStartCommand and onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistStore loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent and never cleared here, so once set, later requests handled by
     * this same instance also report as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the persisted status; the STATUS extra of every broadcast is taken from this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;

    public Audio591648_PlaylistManager() {
        super("Audio591648_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the store is left alone, so shutting down does not mark a
        // save in progress as cancelled; otherwise a store still loading or saving is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null)
        {
            if (loader.state == Playlist.PlaylistStore.LoadState.LOADING
                    || loader.state == Playlist.PlaylistStore.LoadState.SAVING)
            {
                loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }

        // Only an expander that is still pending or running is cancelled; a finished one is left
        // as it is.
        if (expander != null)
        {
            if (expander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING
                    || expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Intent outIntent;

        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The 24-hour default (86,400,000 ms) applies only when the extra is missing;
            // createLoadIntent always puts 0, which turns the staleness check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A missing or empty filename fails at once with ERROR_LOADING, before any store is
            // created.
            if (filename == null || "".equals(filename)) {

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING) and
            // returns null unless the file was fresh.
            Playlist result = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel can arrive from the main thread while the load runs, so all three
            // cancellation sources are checked after it returns and before any result is
            // published.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (result != null) {

                outIntent  = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before sending, so receivers that call getCurrentPlaylist in their handler
                // already see the new playlist.
                setCurrentPlaylist(result);
                outIntent.putExtra(EXTRA_FILENAME, filename);
                outIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                broadcaster.sendBroadcast(outIntent);

                return;
            }

            outIntent  = new Intent();
            outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Carries the reason loadPlaylist recorded for the null result, e.g. STALE or
            // NOT_FOUND.
            outIntent.putExtra(EXTRA_STATUS, status.name());
            outIntent.putExtra(EXTRA_FILENAME, filename);

            broadcaster.sendBroadcast(outIntent);

            return;
        }

        if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Expansion always starts from the current playlist; when none is set it fails with
            // ERROR_EXPANDING and no playlist id.
            Playlist playlistToExpand = getCurrentPlaylist();

            String playlistId = null;

            int filesResID        = 0;
            int titlesResID       = 0;
            int descriptionsResID = 0;
            int trackTypesResID   = 0;

            Playlist expandedPlaylist = null;

            boolean saveAfterExpanding = false;
            String outputFilename = null;

            if (playlistToExpand == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            playlistId = playlistToExpand.id;

            filesResID        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResID       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResID   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs both the flag and a filename other than ""; a null filename passes this
            // test, and savePlaylist then ends with ERROR_SAVING.
            saveAfterExpanding = !"".equals(outputFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }
            else
            {
                Resources res = getResources();
                if (res != null && playlistToExpand != null) {

                    // The new expander starts from the source's id and name, and the lines below
                    // copy its directories and track metadata so the expanded playlist keeps them.
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.playlistName);

                    if (expander != null)
                    {
                        String[] files        = res.getStringArray(filesResID);
                        String[] titles       = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes   = res.getStringArray(trackTypesResID);

                        expander.baseDir        = playlistToExpand.baseDir;
                        expander.cacheDir       = playlistToExpand.cacheDir;
                        expander.trackFormat    = playlistToExpand.trackFormat;
                        expander.trackTypeLabel = playlistToExpand.trackTypeLabel;

                        // The four arrays are passed in the fixed order files, titles,
                        // descriptions, track types.
                        expandedPlaylist  = expander.withEntries(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // The main thread can cancel the expander while build() runs, so this is checked
            // before any result is published.
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null)
            {
                // The status becomes EXPANDED and AudioService is told before the current playlist
                // is replaced and the broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                outIntent  = new Intent();
                outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                outIntent.addCategory(Intent.CATEGORY_DEFAULT);

                setCurrentPlaylist(expandedPlaylist);
                outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                broadcaster.sendBroadcast(outIntent);

                // The save runs afterwards on the same worker thread, moves the status to SAVING
                // and then to SAVED or ERROR_SAVING, and sends its own broadcast.
                if (saveAfterExpanding) savePlaylist(expandedPlaylist, outputFilename);

                return;
            }

            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);

            return;
        }

        if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);
            // With no current playlist or no filename, savePlaylist ends with ERROR_SAVING and an
            // error broadcast.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            return;
        }

        if (ACTION_CANCEL.equals(action)) {

            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread before the intent joins the queue, so a cancel takes effect
        // even while the worker is busy with an earlier request.
        if (intent != null) {

            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // stopSelf() with no start id stops the service even while requests are still
                // queued, so onDestroy runs next.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist result = null;

        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // The time is taken before loading, so a slow load does not make the file look
                // older than it is.
                final long createNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistStore.LoadState.DONE) {
                    // Example: with a maximum of 86,400,000 ms and a file created 90,000,000 ms
                    // before createNow, the age is over the limit and the result is STALE; a
                    // negative age, meaning a creation time later than now, is also treated as
                    // stale.
                    final long ageMillis = createNow - loader.createdTimestamp;
                    // A maximum age of 0 or less turns off the staleness check
                    if (maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    } else {
                        // AudioService is told before onHandleIntent publishes the playlist and
                        // sends its broadcast.
                        result = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException fex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Sends its own SAVED or error broadcast; the store is kept in the loader field so that a
     * cancel or onDestroy can reach it while it saves.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistStore(playlist);
        if (loader != null)
        {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // The return skips the error tail below, which is reached only after an
                // IOException.
                return;
            }
            catch (IOException ioex)
            {
                ioex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are always written together, so the instance and readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;

        saveStatusPref("STATUS", status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(prefName, status.name());
                // commit() writes synchronously, so readStatus from another thread sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, and the status extra always comes
     * from the current status field.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent outIntent = new Intent();

        outIntent.setAction(BROADCAST_ERROR);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        outIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) outIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) outIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(outIntent);

        return;
    }

    private void broadcastSaved(String filename)
    {
        Intent outIntent = new Intent();

        outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        outIntent.addCategory(Intent.CATEGORY_DEFAULT);

        outIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(outIntent);

        return;
    }
}
