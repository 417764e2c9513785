/*
 * Shows an audio playlist screen: a list of tracks, transport controls bound to AudioService, and
 * per-track actions (ringtone, share, track info, cache download) that work through
 * AudioCacheService and other services. The playlist is either built at once from four resource
 * arrays or, when expandable, requested from Audio591648_PlaylistManager, whose reply broadcasts
 * are handled by PlaylistManagerReceiver. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it. The service connection either takes over the service's
 * copy of the same playlist or hands over its own. Once both the playlist and the loaded cache
 * file exist, CacheSyncTask reconciles cache entries with storage and playback state in the
 * background.
 */
package com.brabevik.jhopechickenbecky;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Besides the activity lifecycle, it handles clicks on the transport buttons and mode indicators,
 * taps on playlist rows, and context-menu creation for a row. The adapter reaches the last two
 * through the two PlaylistAdapter interfaces.
 */
public class Audio591648 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable uses it only to ask whether the current theme is
     * the "material" one.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * Intent actions sent to Audio591648_PlaylistManager by expandPlaylist, savePlaylist and
     * loadPlaylist; each intent also names the playlist file.
     */
    static final String ACTION_EXPAND = "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE  = "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.action.SAVE";
    static final String ACTION_LOAD  = "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.action.LOAD";
    /**
     * Broadcast actions that the playlist manager sends back; PlaylistManagerReceiver registers
     * for all four of them in onStart.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Managed-dialog IDs passed to showDialog and removeDialog: the first shows the collected
     * track details, the second is the indeterminate progress dialog shown while metadata is
     * fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Non-null once a sync has been started since the last onStart; onStop cancels it and sets it
     * back to null so the next start can run a fresh sync.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Vibrant swatch from onToolbarSwatchReady, used as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * its scroll view's offset so the description keeps its position across recreation.
     */
    private View trackInfoView;
    /**
     * Texts shown by onPrepareDialog in the track-info dialog; all are saved in
     * onSaveInstanceState and read back in onCreate so a rotated screen can redraw the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched, or null. It is saved as a Parcelable; when onCreate
     * finds it in the bundle, it loads the playlist with a max age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata task; onDestroy and the progress dialog's cancel listener cancel it, and
     * the callbacks set it back to null when they finish.
     */
    MetadataTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed. onPrepareDialog compares against it
     * so that stream's info is shown without a new fetch. The metadata error callback writes it,
     * and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * When true, the playlist comes from the playlist manager by load or expansion, the refresh
     * action is offered, and onStop saves the playlist; when false, onCreate builds it directly
     * from resource arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to play the first track once both playlist and service are present; refreshList and
     * the service connection clear it after use.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;

    /**
     * Position of this class in the activity_000_classes array, or -1 when no entry matches;
     * ActivityTitles uses it for the fallback share text.
     */
    int activityIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast is created lazily and reused, so successive mode messages replace its text instead
     * of stacking new toasts.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view swaps to a progress layout while the playlist expands;
     * null when the menu was built without a refresh item or has not been built yet.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts it then. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /** Whether the track info dialog should be visible (e.g. after a screen rotation) */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. The service connection may replace it with the service's own
     * instance of the same playlist, and the manager receiver replaces it with each loaded or
     * expanded result.
     */
    private Playlist playlist;
    private AudioCacheListener cacheLoader;

    /**
     * Views found lazily and cached; onStop clears seekBar and trackTitle so the next refresh
     * looks them up again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitle;
    private TextView timeCurrent;
    private TextView timeTotal;

    /**
     * Recomputed by applyToolbarColors. The active colour goes to buttons, texts and indicators
     * whose mode is on; the inactive colour goes to indicators whose mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Taken from the binder in onServiceConnected; null until then and after onDestroy.
     * onServiceDisconnected keeps the reference and clears only serviceBound.
     */
    private AudioService audioService;

    /** If true, the AudioService is bound to this activity. */
    private boolean serviceBound = false;

    /** Set to true once binding to the AudioService has been requested. */
    private boolean bindRequested = false;

    /**
     * Taken from the binder in cacheServiceConnection; null until the first connection. Most cache
     * actions fall back to starting the service with an intent when it is null.
     */
    private AudioCacheService audioCacheService;

    /** If true, the AudioCacheService is bound to this activity. */
    private boolean cacheServiceBound;

    /**
     * Gate which context-menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on; showShareAction decides whether the options menu keeps its
     * share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Flipped by the blink runnable on each tick; it decides the visibility that the next tick
     * applies.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; metadata callbacks post their dialog and toast
     * work through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop; null while
     * the activity is stopped, which is how onStart knows to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Ringtone request kept across the permission and write-settings round-trips: the code is 1, 2
     * or 3 for ringtone, notification or alarm, and the index is the playlist row. -1 in both
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of refreshList
     * or the service connection first has both playlist and service uses it, then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackUi and the receivers compare it with the "no track" string, and it is saved
     * across recreation.
     */
    private String statusText;

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                final IBinder service) {
            // The binder carries the service through serviceRef; the null checks below cover get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef
                    .get();
            serviceBound = true;

            // Refresh first, so seek bar, times, title and buttons reflect the service's current
            // state before any playlist hand-over below.
            refreshPlaybackUi();

            // When the service is paused on this playlist, the current-time display restarts
            // blinking, as it does after a Paused state broadcast.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                resumeBlinking();
            }

            // Three cases: the service holds a non-empty copy of the same playlist, so that
            // instance is adopted and the adapter redrawn from it; the service holds none or an
            // empty one, so this playlist is handed over; or it holds a different non-empty
            // playlist, which is left playing.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                if (pl != null && pl.size() != 0) {
                    if (playlist.isSamePlaylist(pl)) {
                        // Same playlist as the service: use the service's instance
                        playlist = pl;
                        // Clears the service's retry count and turns off its auto-start flag, as
                        // every hand-over in this class does.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(pl);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // A track requested through the intent takes precedence over playing the first
                // track, and both requests are cleared so they fire only once per connection. As
                // in the playlist's own auto-play, a track plays only while the service is stopped
                // or paused on another playlist, so a rotation doesn't start it again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            // Runs after the hand-over because getShuffleMode and getRepeatMode can fall back to
            // the playlist or the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, and onStart binds
            // again only while serviceBound and bindRequested are both false.
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className,
                final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef
                    .get();
            cacheServiceBound = true;

            // Makes audio_cache.dat the service's current cache file. If no cache map exists yet,
            // it is simply selected. If a different file is loaded, that file is saved and closed
            // before switching. If the name is empty, setCurrent is called with true instead of
            // false.
            AudioCacheService cacheService = audioCacheService;
            if (cacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                    if (cacheService.currentFilename == null
                            || cacheService.currentFilename.length() <= 0) {
                        cacheService.setCurrent("audio_cache.dat", true);
                    } else {
                        // Save the current cache data before switching to the new file
                        cacheService.save(cacheService.currentFilename);
                        cacheService.closeCache(cacheService.currentFilename);

                        cacheService.setCurrent("audio_cache.dat", false);
                    }
                }
            } else {
                cacheService.setCurrent("audio_cache.dat", false);
            }

            // If the per-screen cache file is neither loaded nor current, AudioCacheLoader is
            // started for it with the MERGE_AND_DELETE extra set. The loader runs as a separate
            // service started from the cache service's context.
            if (!AudioCacheService.isCacheLoaded(cacheService, "Audio591648_cache.dat")
                    && !"Audio591648_cache.dat".equals(cacheService.currentFilename)) {
                Intent cacheLoaderIntent = new Intent(cacheService,
                        AudioCacheLoader.class);
                cacheLoaderIntent.putExtra("com.brabevik.jhopechickenbecky.extra.FILENAME",
                        "Audio591648_cache.dat");
                cacheLoaderIntent.putExtra("com.brabevik.jhopechickenbecky.extra.MERGE_AND_DELETE",
                        true);
                cacheService.startService(cacheLoaderIntent);
            }

            // May do nothing yet if the playlist is still missing or audio_cache.dat is still
            // loading; PlaylistManagerReceiver calls startCacheSync again after every broadcast,
            // including the cache's LOADED one.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Cleared so the next onStart binds the cache service again.
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Starts CacheSyncTask once the screen has both its playlist and the loaded audio_cache.dat,
     * whichever comes last, unless one has already started since onStart().
     */
    private void startCacheSync() {
        // Skipped while loadingFilename still names audio_cache.dat, so the task does not read
        // cache entries mid-load. Because cacheSyncTask stays set until onStop, at most one sync
        // runs per start.
        if (cacheSyncTask == null && playlist != null && audioCacheService != null
                && !"audio_cache.dat".equals(audioCacheService.loadingFilename)) {
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this back-reference from its
            // background thread.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /** Toggles the current time display while playback is paused. */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                // The visibility is applied from the flag before the flag flips, so consecutive
                // ticks alternate between visible and invisible.
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A tick arriving before the service connects, or after onDestroy cleared it, does
            // nothing and does not repost.
            if (audioService == null) {
                return;
            }

            // onStop sets seekBar to null, so a pending tick after stopping neither updates nor
            // reposts, and the polling loop ends there.
            if (seekBar != null) {
                int position = audioService.getPosition();
                // The service reports -1 when it has no position; the time then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }
                // Reposts itself every second only while the service is playing, so pausing or
                // stopping ends the loop until refreshPlaybackUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Applies colors to toolbar views
     * @param buttonColor Base color to apply to buttons, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColors(int buttonColor) {
        // With -1, the button colour comes from the toolbar theme's text colour; if the theme
        // attribute is missing, activeColor keeps its previous value. onToolbarSwatchReady passes
        // its text colour here, so -1 from there also means use the theme.
        if (buttonColor == -1) {
            int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) {
                buttonColor = ThemeUtils.getTextColor(ThemeUtils.getStyledTheme(this, themeStyleId));
                activeColor = buttonColor;
            }
        } else {
            activeColor = buttonColor;
        }
        // Inactive starts equal to active and is replaced by the theme's secondary text colour,
        // derived from activeColor, when a toolbar theme exists.
        inactiveColor = activeColor;

        int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getStyledTheme(this, themeStyleId), activeColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators get the inactive colour here; updateShuffleIndicator
        // and updateRepeatIndicator recolour them when their mode is on.
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Ensures that the refresh animation is not running.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Clearing the action view restores the plain refresh icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Also drops a deferred start, so a later onCreateOptionsMenu does not restart the
        // animation.
        startProgressWhenReady = false;
    }

    /**
     * Starts the refresh animation, or defers it until the menu item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // The menu is not built yet; onCreateOptionsMenu checks this flag and starts the
            // animation once refreshItem exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * Creates the adapter or updates it with the current playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as both the row-tap and the
        // context-menu listener; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));

        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row index stored by saveListPosition, so a reloaded or expanded
        // playlist reopens at the same place.
        restoreListPosition();

        // Auto-play needs both the playlist and the bound service. Without either, the requests
        // stay pending and the service connection handles them once it binds.
        if (playlist == null || audioService == null) {
            return;
        }

        // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3 plays; if
        // the service is already playing this playlist, nothing starts, but the request is still
        // cleared.
        if (autoPlayTrack >= 0) {
            boolean plMatches = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !plMatches)) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;

        } else if (autoPlayFirst) {
            boolean plMatches = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !plMatches)) {
                playTrackAt(0);
            }
        }

        // Reached only with both playlist and service present, so an earlier request survives
        // until the service binds.
        autoPlayFirst = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // Looked up again on every call because onStop sets seekBar to null; layouts without a
        // seek bar skip the whole refresh.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // No service, or the service is busy with another playlist: the controls show an idle
        // state with "no track", 0:00 times and a play button, and every row is redrawn.
        if (audioService == null || !isPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");

            setTrackTitle(getString(R.string.no_track));
            startBlinking();

            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Until the service is prepared, duration and position are not read and the bar stays at
        // 0. Setting max to the duration puts the bar in the same units as getPosition and seekTo.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when no title view is cached yet, no text was set, or it
            // still says "no track". playTrackAt nulls trackTitle to force this refresh, while
            // error or broadcast text is otherwise kept.
            if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);

                setTimeCurrent(TimeFormat.format(position));
            } else {
                seekBar.setProgress(0);
                setTimeCurrent("0:00");
            }

            int duration = audioService.getDuration();
            setTimeTotal((duration != -1) ? TimeFormat.format(duration) : "0:00");

            // Starts the one-second polling loop that progressUpdater keeps alive while playback
            // continues.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // The listener is replaced on each refresh. Only user drags seek, and only while this
        // playlist is active; otherwise a drag just moves the time label.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Don't modify our seek values unless this was user-initiated
                if (!fromUser) {
                    return;
                }

                if (audioService == null) {
                    return;
                }

                if (isPlaylistActive()) {
                    audioService.seekTo(progress);
                }
                setTimeCurrent(TimeFormat.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private SharedPreferences getAudioPreferences() {
        // Private preferences file holding the saved PLAYLIST_MODE and REPEAT_MODE names. It is
        // separate from getPreferences, which holds the list position.
        return getSharedPreferences("com.brabevik.jhopechickenbecky.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Check the preferences first, then the playlist, then the service.
        Playlist.RepeatMode xmlMode = loadSavedRepeatMode();

        // loadSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and
        // service branches run only when it returns null, which happens only when
        // getAudioPreferences returns null.
        if (xmlMode != null) {
            return xmlMode;
        } else if (playlist != null) {
            return playlist.repeatMode;
        } else if (audioService != null) {
            return audioService.getRepeatMode();
        } else {
            return Playlist.RepeatMode.OFF;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Check the preferences first, then the playlist, then the service.
        Playlist.ShuffleMode xmlMode = loadSavedShuffleMode();

        // As with repeat mode, the stored value or SEQUENTIAL is returned whenever preferences
        // exist, so the later branches are reached only when getAudioPreferences returns null.
        if (xmlMode != null) {
            return xmlMode;
        } else if (playlist != null) {
            return playlist.shuffleMode;
        } else if (audioService != null) {
            return audioService.getShuffleMode();
        } else {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist (which may be
     * the same object), updates the indicator, stores the mode name, and shows the optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            // Switching shuffle on draws a new order; switching it off only changes the mode, and
            // the old shuffleOrder stays in place.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffled order if it fits the service's playlist
                boolean copiedOrder = false;
                // The service copies this screen's order when its playlist is empty or the sizes
                // match, so both play in the same order. Example: our order of 10 and a service
                // list of 10 are copied; a service list of 12 shuffles itself instead. The copy is
                // a new list, so the two playlists don't share one.
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            // SEQUENTIAL shows the plain icon in the inactive colour. SHUFFLE keeps the current
            // drawable and turns it active. Any other mode gets the plain icon in the inactive
            // colour and returns early.
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // The service, the playlist and the preferences all receive the new mode, so getRepeatMode
        // gives the same answer whichever source it consults.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            // OFF and ALL_TRACKS share the repeat icon but differ in colour (inactive against the
            // theme's colorPrimary), while ONE_TRACK uses its own icon in the active colour.
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the resolved modes from preferences, then playlist, then service.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener gets both the OK and the Cancel button and tells them apart by
        // whichButton. The cancel listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private void restoreListPosition() {
        // Uses this activity's own preferences; with no saved value it scrolls to row 0.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        int index = preferences.getInt("listIndex", 0);

        if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {

        if (layoutManager == null) {
            return;
        }

        // The first completely visible row is stored; -1, when no row is fully visible, becomes 0.
        int recyclerIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (recyclerIndex == -1) {
            recyclerIndex = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", recyclerIndex);

        // The playlist's player state and current index are stored with the list position.
        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    private void savePlaylist() {
        // The intent carries only the action and file name, so the playlist itself goes through
        // the manager's static setter before the service starts.
        Intent intent = new Intent(ACTION_SAVE, null, this, Audio591648_PlaylistManager.class);
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.FILENAME", "Audio591648_playlist.json");

        Audio591648_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * maxAgeMillis goes to the manager with the LOAD action; onCreate passes 0 or one day, and
     * onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio591648_PlaylistManager.class);
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.FILENAME", "Audio591648_playlist.json");
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context for the intent, and the template below carries only id,
        // modes and class name. The manager receives the four track resource arrays by ID, expands
        // them, saves the result because of SAVE_AFTER_EXPANDING, and replies with
        // BROADCAST_PLAYLIST_EXPANDED.
        Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio591648_PlaylistManager.class);

        // Always use default playlist
        Playlist.Builder p = new Playlist.Builder(this);
        p.id = "Audio591648/playlist_0";
        p.expandMode = Playlist.ExpandMode.AUTOMATIC;
        p.shuffleMode = getShuffleMode();
        p.repeatMode = getRepeatMode();
        p.loadIntentClassName = getClass().getName();

        Audio591648_PlaylistManager.setCurrentPlaylist(p.build());

        // Put the resource IDs in the intent
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591648_track_files);
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591648_track_titles);
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591648_track_descriptions);
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591648_track_types);
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.FILENAME", "Audio591648_playlist.json");
        intent.putExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The animation is stopped by the EXPANDED broadcast or an ERROR_EXPANDING status, both in
        // PlaylistManagerReceiver, and also by onStop.
        startRefreshAnimation();
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and holds a playlist that isSamePlaylist matches,
        // even if it is a different instance; most controls and the receivers act only in this
        // state.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static String getEventName() {
        return "audio_event";
    }

    private boolean hasPhoneService() {
        TelephonyManager tm;
        // A missing TelephonyManager counts as having phone service; only a device reporting
        // PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks setting a
        // ringtone.
        return (tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE)) == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 no special permission is needed to write system settings; from then on
        // Settings.System.canWrite decides.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean cacheFileExists(String filename) {
        // False when the cache service is not bound or the name is empty; otherwise the path comes
        // from the cache service and the file's existence is checked directly.
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCacheFilePath(filename)).exists();
    }

    private boolean differsFromLastBad(String url) {
        // A null URL gives false, so such a live stream skips the fetch and shows its info without
        // metadata.
        return url != null && !url.equals(lastBadHtml);
    }

    private String getSetTypeLabel(int ringtoneType) {
        String label;
        // Maps the three RingtoneManager types to labels used in error toasts; any other type
        // throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so onSaveInstanceState keeps the
        // text and later comparisons see it.
        this.statusText = text;

        if (trackTitle == null) {
            trackTitle = findViewById(R.id.track_title);
        }

        if (trackTitle != null) {
            trackTitle.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void startBlinking() {
        // Does nothing until the time view has been looked up, since the timer's runnable toggles
        // that view.
        if (blinkTimer == null || timeCurrent == null) {
            return;
        }
        // Resets the blink timer and leaves the time display visible; used for the idle,
        // Preparing, Playing and Stopped states.
        blinkTimer.reset();

        timeCurrent.setVisibility(View.VISIBLE);
    }

    private void resumeBlinking() {
        if (blinkTimer != null) {
            BlinkTimer timer = blinkTimer;
            // Posts the first tick only if the timer is not already running, so repeated Paused
            // broadcasts do not stack runnables.
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.intervalMillis);
                timer.running = true;
            }
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences == null) {
            return null;
        }

        // Enum.valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
        // constant.
        return Playlist.RepeatMode.valueOf(preferences.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        if (preferences == null) {
            return null;
        }

        // Same as loadSavedRepeatMode: SEQUENTIAL when nothing is stored, and an exception for an
        // unknown stored name.
        return Playlist.ShuffleMode.valueOf(preferences.getString(
                "PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void requestSettingsThenSetRingtone(int requestCode, int trackIndex) {
        // The pending request is kept so onActivityResult can continue with the storage step after
        // the user returns from the system screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this app's package
                                // with request code 50, the code onActivityResult looks for.
                                // Cancel, or dismissing the dialog, drops the pending request.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.brabevik.jhopechickenbecky"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Requests storage permission if needed, then sets the ringtone.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param trackIndex The index of the AudioItem to use
     */
    private void requestStorageThenSetRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, the set happens later in onRequestPermissionsResult.
        // requestCode doubles as the permission request code, so 1, 2 or 3 maps back to the
        // ringtone type there.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system advises a rationale, a confirm dialog comes first and OK issues the
            // request with the stored pendingRequestCode; otherwise the request goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio591648.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            return;
        }

        // Permission already held: the code picks the ringtone type and the set starts now. Codes
        // other than 1, 2 or 3 do nothing.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        // Each check below shows its own long toast and stops: storage mounted, playlist present,
        // valid index with an item, not a live stream, and phone service for a ringtone.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Local copy, so the checks and the extras below all use the same playlist even if the
        // field is replaced.
        final Playlist playlist = this.playlist;

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist's folder and the type; its RINGTONE_SET
        // and ERROR broadcasts go to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.brabevik.jhopechickenbecky.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.brabevik.jhopechickenbecky.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.brabevik.jhopechickenbecky.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {

        // Cleared at once, so a later cancel of the progress dialog finds no task to cancel.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            // The dialog work is posted through the handler so it runs on the main thread whatever
            // thread called back.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // StreamInfo.empty() is compared by reference and treated like null, which is
                    // how a known-bad stream shows only its title and description.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");

                        // Example: item title "Morning Show" with song title "Track A" gives
                        // "Morning Show", a blank line, then "Track A".
                        if (info.getSongTitle().length() > 0) {
                            // Append the current song title to the static title
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // A non-zero status reads as online; the listener counts and bitrate
                        // follow, one per line.
                        shoutcastBuilder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        shoutcastBuilder.append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        shoutcastBuilder.append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        shoutcastBuilder.append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        shoutcastBuilder.append(separator);
                        shoutcastBuilder.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shoutcastInfo = shoutcastBuilder.toString();

                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // only the title, stream statistics and description can appear.
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top, unlike a restored one, which
                    // keeps the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(item.uri);

                }
            });
        }
    }

    /**
     * Takes over the service's current track and state into the given playlist,
     * then hands the playlist to the service.
     */
    private void mergeSameStream(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        final Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.validate();

            // Callers pass the playlist field itself, so current and the parameter are the same
            // object. The field-by-field comparison therefore asks whether the service's playlist
            // equals this one in every stored field.
            Playlist current = this.playlist;
            boolean same = true;
            if (current != servicePlaylist) {
                // instanceof is false only for null, so a missing playlist counts as different.
                if (current instanceof Playlist) {
                    if (!EqualsUtil.areEqual(servicePlaylist.expandMode, current.expandMode)
                            || !EqualsUtil.areEqual(servicePlaylist.id, current.id)
                            || !EqualsUtil.areEqual(servicePlaylist.loadIntentClassName, current.loadIntentClassName)
                            || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                            || !EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            || !EqualsUtil.areEqual(servicePlaylist.sourceType, current.sourceType)
                            || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            || !EqualsUtil.areEqual(servicePlaylist.lastModified, current.lastModified)
                            || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                            || !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }

            if (!same) {
                // A differing playlist that isSamePlaylist does not match is left alone: the
                // method returns before touching the service.
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                // The service's index is kept when it still points at the item the service is
                // playing; otherwise the item is looked up in the new list, first by equals, then
                // by URI ignoring case. Example: the playing item's URI now sits at row 4, so row
                // 4 becomes current.
                int currentTrack = servicePlaylist.getCurrentIndex();

                if (currentTrack == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                    // Look for the service's current item in the new playlist, first by item, then by URL.
                    AudioItem audioItem = audioService.getCurrentItem();
                    currentTrack = -1;
                    if (audioItem != null) {
                        if (playlist.items != null) {
                            int size = playlist.items.size();
                            for (int k = 0; k < size; k++) {
                                if (audioItem.equals(playlist.items.get(k))) {
                                    currentTrack = k;
                                    break;
                                }
                            }
                        }

                        if (currentTrack == -1) {
                            String url = audioItem.uri;
                            if (playlist.items != null && url != null) {
                                int size = playlist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (url.equalsIgnoreCase(playlist.items.get(k).uri)) {
                                        currentTrack = k;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // An item not found leaves -1, which isValidIndex rejects, so the playlist's own
                // current index stays.
                if (playlist.isValidIndex(currentTrack)) {
                    playlist.setCurrentIndex(currentTrack);
                }
            }

            // The playlist takes the service's player state, so the adapter and saved state match
            // actual playback.
            playlist.playerState = audioService.getState();
        }

        // Reached whenever the service exists and the early return above did not fire, so the
        // service ends up holding this instance.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStorageThenSetRingtone. An empty grantResults
        // array, as from an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Return from the write-settings screen: resultCode is ignored and permission is
            // checked again. If granted, the storage step follows with the kept request; otherwise
            // the request is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591648_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent screen is offered only under the material theme.
        return themeChecker.isTheme(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591648_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated view keep the id
        // from its own layout rather than a stub-assigned one.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every transport and indicator button routes to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Later code calls recyclerView.getAdapter without null checks, so the layout must provide
        // this view.
        recyclerView = findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among activity_000_classes, whose entries are relative to the package.
        // An entry matches when the package name, a dot and the entry equal this class's full
        // name; with no match the index stays -1.
        if (activityIndex == -1) {
            String[] parentClassNamesArray = getResources().getStringArray(R.array.activity_000_classes);

            String className = getClass().getName();

            String rootPackageName = getPackageName() + ".";

            activityIndex = -1;

            int index = 0;

            for (String parentClassName : parentClassNamesArray) {
                String fullParentClassName = rootPackageName + parentClassName;
                if (className.equals(fullParentClassName)) {
                    activityIndex = index;
                    break;
                }
                index++;
            }
        }

        // True when a metadata fetch was in progress at save time; it and showingTrackInfo force a
        // fresh playlist load below.
        boolean handleCacheStillAlive = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                handleCacheStillAlive = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before the service reconnects and
            // refreshPlaybackUi runs.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // Only when the manager is idle does this screen start a load or build the playlist.
        // Expandable playlists are loaded with a max age of 0 when a dialog or fetch is being
        // restored, else one day (24*60*60*1000 = 86,400,000 ms).
        if (!Audio591648_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistIsExpandable = Playlist.isExpandable(this);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || handleCacheStillAlive) ? 0 : 24*60*60*1000);

            } else {
                // Always use default playlist
                Playlist.Builder p = new Playlist.Builder(this);
                p.id = "Audio591648/playlist_0";
                p.source = Playlist.Builder.Source.RESOURCE_ARRAYS;

                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Audio591648_track_files);
                String[] titles = resources.getStringArray(R.array.Audio591648_track_titles);
                String[] descrip = resources.getStringArray(R.array.Audio591648_track_descriptions);
                String[] types = resources.getStringArray(R.array.Audio591648_track_types);
                // The same four resource arrays that expandPlaylist passes to the manager by ID.
                p.setTracks(files, titles, descrip, types);

                p.expandMode = Playlist.ExpandMode.AUTOMATIC;
                p.shuffleMode = getShuffleMode();
                p.repeatMode = getRepeatMode();
                p.loadIntentClassName = getClass().getName();

                playlist = p.build();

                // Shows the built playlist at once; no manager reply is needed on this path.
                refreshList();
            }

        } else {

            // The load/expand broadcast may not reach this instance, so work out the state here
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio591648_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady can recolour later.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept as an action with an icon only when showShareAction is set;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so the progress action view can attach to it, and a start deferred
        // by startRefreshAnimation is carried out now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null) {
                // Check the item that set the current mode.
                boolean shuffleModeIsNone = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
                int modeId = shuffleModeIsNone ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu submenu = subMenuItem.getSubMenu();
            if (submenu != null) {
                // Check the item that set the current mode.
                int modeId = R.id.repeat_mode_off;
                // Unknown repeat modes leave the "off" entry checked.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = submenu.findItem(modeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // The repeat entries act only when a playlist exists. The shuffle entries below leave
            // handled false, so super also sees them.
            case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

            case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

            case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

            case R.id.refresh:
            // The list position is saved before expanding, so restoreListPosition in refreshList
            // returns to the same row once the expanded playlist arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

            case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;
            break;

            case R.id.share: {
                String shareText = "";

                // Use current track if we're playing it
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = formatListeningTo(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);

                handled = true;
                break;
            }

            case R.id.stop:
            if (audioService != null) {
                // The stop action goes to the service's own class through startService rather than
                // through a direct call.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while one is still pending; PLAYER_TYPE 0 goes with
        // the START action.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.brabevik.jhopechickenbecky.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.brabevik.jhopechickenbecky.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds on each start while not connected; onStop unbinds unconditionally.
        if (!cacheServiceBound) {
            bindService(new Intent("com.brabevik.jhopechickenbecky.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered with LocalBroadcastManager, so they receive only
        // broadcasts sent within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brabevik.jhopechickenbecky.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brabevik.jhopechickenbecky.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brabevik.jhopechickenbecky.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brabevik.jhopechickenbecky.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brabevik.jhopechickenbecky.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter f = new IntentFilter("com.brabevik.jhopechickenbecky.SetRingtoneService.RINGTONE_SET");
            f.addAction("com.brabevik.jhopechickenbecky.SetRingtoneService.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, f);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            intentFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            intentFilter.addAction("com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.broadcast.ERROR");
            // The cache file's load is the other thing that CacheSyncTask waits for.
            intentFilter.addAction("com.brabevik.jhopechickenbecky.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // Usually runs before the service connects, so the controls show the idle state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding one.
        if (playlistIsExpandable && !Audio591648_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled and cleared so startCacheSync can start a new task on the next onStart.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is released too.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // onStart() binds each time, so the bind is released here whether or not it connected.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar also ends any progressUpdater loop, whose ticks stop when the bar is
        // null.
        trackTitle = null;
        seekBar = null;

        // Also clears a deferred start, so the menu starts clean on the next show.
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.resume();

            // The manager's status decides what to redo: EXPANDED expands again and returns; SAVED
            // reloads with a one-day max age; other statuses do nothing here.
            PlaylistStatus status = Audio591648_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int textColor) {
        // -1 keeps the controls' current background; the text colour still goes to
        // applyToolbarColors, where -1 means take it from the theme.
        if (vibrantSwatch != -1) {
            toolbarColor = vibrantSwatch;

            final LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.load(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is written only while the dialog is showing and its view exists;
        // otherwise onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);
                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so returning to the screen restores the row.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancels the metadata task and clears the request, so a fetch still in flight is dropped
        // with the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            // Managed dialogs are built once per id and reused, and onPrepareDialog runs before
            // each showing. The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach it.
            case DIALOG_TRACK_INFO: {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);

            dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // OK and cancel both clear the flag, so a later recreation does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }
                    )
                    .create();

            break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes the dialog, so the next
            // showDialog builds a fresh one. It does nothing once a callback has already cleared
            // trackInfoTask.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
            }

            default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section below is shown only when its text is non-empty; otherwise its heading,
            // rule and text are all set to GONE.
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = trackInfoView.findViewById(R.id.artist_text);
                
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = trackInfoView.findViewById(R.id.album_text);
                
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                View titleHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View titleLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (titleHeadingView != null) titleHeadingView.setVisibility(View.VISIBLE);
                    if (titleLineView != null) titleLineView.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text is laid out; it
                            // restores the offset saved in onSaveInstanceState, or 0 for a new
                            // dialog.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (titleHeadingView != null) titleHeadingView.setVisibility(View.GONE);
                    if (titleLineView != null) titleLineView.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch starts here, each time the progress dialog is prepared. That includes a
            // recreated activity re-showing the dialog, which is why gettingTrackInfo is saved
            // across recreation.
            final AudioItem track = gettingTrackInfo;

            if (track != null) {

                if (track.type.isLiveStream()) {
                    // A live stream whose URI last failed skips the fetch. On a new failure its
                    // URI is recorded in lastBadHtml, the progress dialog is removed and a toast
                    // names the track.
                    if (differsFromLastBad(track.uri)) {
                        gettingTrackInfo = track;
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadataReady(StreamInfo streamInfo) {
                                showTrackInfo(track, streamInfo);
                            }

                            @Override
                            public void onMetadataError(final String errorMessage) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                lastBadHtml = track.uri;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Audio591648.this, getString(R.string.unable_to_get_track_info, track.title),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        };

                        StreamMetadataTask task = new StreamMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    } else {
                        // This link was already determined to be bad, so show the info without stream metadata
                        showTrackInfo(track, StreamInfo.empty());
                    }

                } else {
                    gettingTrackInfo = track;
                    MetadataCallback callback = new MetadataCallback() {
                        @Override
                        public void onMetadataReady(StreamInfo streamInfo) {
                            showTrackInfo(track, streamInfo);
                        }

                        @Override
                        public void onMetadataError(final String errorMessage) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio591648.this, getString(R.string.unable_to_get_track_info, track.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are read from the APK's assets. The URI is prefixed with the
                    // playlist folder when one is set; example: folder "songs" and URI "a.mp3"
                    // open "songs/a.mp3".
                    if (track.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        String filename;
                        try {
                            filename = track.uri;
                            String songsFolder = playlist.folder;
                            if (songsFolder != null && !"".equals(songsFolder)) {
                                filename = songsFolder + "/" + filename;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(filename);

                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();

                            trackInfoTask = null;
                            gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio591648.this, getString(R.string.unable_to_get_track_info, track.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither live streams nor assets get their metadata over
                        // HTTP from their URI.
                        HttpMetadataTask task = new HttpMetadataTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }

            } else {
                // Without an item there is nothing to fetch, so the progress dialog is removed and
                // an error toast shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio591648.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            // Play hands this playlist to the service and requests its current index, or 0 when
            // there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brabevik.jhopechickenbecky.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.brabevik.jhopechickenbecky.extra.PLAYER_TYPE", 0);
            startService(intent);

            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);

        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);

        } else if (id == R.id.prev) {
            // While this playlist is active, the service moves to the previous track; otherwise
            // only the local playlist's index moves and the rows are redrawn, without starting
            // playback.
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                // Same as previous: the local move uses the MANUAL reason, and nothing plays until
                // the user starts it.
                playlist.next(Playlist.NextReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {

                case OFF: {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
                }

                case ONE_TRACK: {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
                }

                case ALL_TRACKS: {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
                }

                default:
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateTrackContextMenu stores the row index as the item id and the action as the group
        // id; an id of -1 goes straight to super.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;

        switch (menuItem.getGroupId()) {
            case 1:
            // Groups 1 to 3 set a ringtone, notification or alarm sound. When system settings are
            // writable, the storage-permission step comes next; otherwise the write-settings step
            // comes first and continues from onActivityResult.
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(1, index);
                } else {
                    requestSettingsThenSetRingtone(1, index);
                }
            }
            break;

            case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(2, index);
                } else {
                    requestSettingsThenSetRingtone(2, index);
                }
            }
            break;

            case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetRingtone(3, index);
                } else {
                    requestSettingsThenSetRingtone(3, index);
                }
            }
            break;

            case 4:
            // Shares a row's formatted text, or the activity title when the row gives none;
            // missing playlist or item shows an error toast instead.
            if (shareEnabled) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String text = formatListeningTo(item);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
                        }

                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", text);

                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

            }
            break;

            case 6:
            // Group 6 records the item and shows the progress dialog, whose onPrepareDialog starts
            // the metadata fetch.
            if (playlist != null) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    gettingTrackInfo = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

            // Group 11, download and play. A PLAY intent for AudioService, with row, playlist id,
            // manager prefix, title and a PendingIntent for the manager's load intent, is wrapped
            // in a PendingIntent. The cache service starts it after the download. Each
            // PendingIntent gets its own request code from UniqueIds, so earlier ones are not
            // reused.
            case 11:
            if (playlist != null) {
                final AudioItem item = playlist.getItem(index);
                // Live streams can't be cached
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    int uniqueId = UniqueIds.next();

                    Playlist p = playlist;
                    String trackTitle = item.title;
                    intent = new Intent("com.brabevik.jhopechickenbecky.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.TRACK_INDEX", index);
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.PLAYER_TYPE", 0);
                    if (p != null) {
                        intent.putExtra("com.brabevik.jhopechickenbecky.extra.PLAYLIST_ID", p.id);
                    }
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.PLAYLIST_MANAGER_PREFIX", Audio591648_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        intent.putExtra("com.brabevik.jhopechickenbecky.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Audio591648_PlaylistManager.createLoadIntent(this, "Audio591648_playlist.json");
                    intent.putExtra("com.brabevik.jhopechickenbecky.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, uniqueId, intent,
                            0);

                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // AUTOPLAY and the PendingIntent starts it.
                    if (pendingIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.brabevik.jhopechickenbecky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", item.uri);
                            intent.putExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY", true);
                            intent.putExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

            case 12:
            // Group 12 downloads without playing, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            if (playlist != null) {
                final AudioItem item = playlist.getItem(index);
                // Live streams can't be cached
                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        intent = new Intent("com.brabevik.jhopechickenbecky.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", item.uri);
                        intent.putExtra("com.brabevik.jhopechickenbecky.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

            case 13:
            // Group 13 cancels a download only when the entry is queued or downloading, by sending
            // FileDownloader the URI, the current time and the cache file name.
            if (playlist != null && audioCacheService != null) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    AudioCacheService cacheService = audioCacheService;
                    String url = item.uri;
                    if (cacheService.cacheMap != null && url != null && url.length() > 0) {
                        CacheItem.Status status = cacheService.cacheMap.getStatus(url);
                        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                            Intent cancelIntent = new Intent("com.brabevik.jhopechickenbecky.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", url);
                            cancelIntent.putExtra("com.brabevik.jhopechickenbecky.extra.TIMESTAMP", System.currentTimeMillis());
                            cancelIntent.putExtra("com.brabevik.jhopechickenbecky.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFilename);
                            cacheService.startService(cancelIntent);
                        }
                    }
                }
            }
            break;

            case 14:
            // Groups 14 and 15, play and resume, both go through playTrackAt, which asks the
            // service to play this row.
            case 15:
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

            case 16:
            if (audioService != null && playlist != null) {
                Playlist p = playlist;
                // Pause and stop act only when this row is the current track of the playlist the
                // service holds.
                boolean isActive = (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrent(index));
                if (isActive) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 17:
            if (audioService != null && playlist != null) {
                Playlist p = playlist;
                boolean isActive = (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrent(index));
                if (isActive) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            case 18:
            if (audioService != null && playlist != null) {
                boolean updated = false;

                Playlist p = playlist;
                boolean isActive = (p.isSamePlaylist(audioService.getPlaylist()) && p.isCurrent(index));

                // Restart seeks the active row to 0 and resets its saved cache position. An
                // inactive row only gets its saved position reset. Either way the rows are
                // redrawn.
                if (isActive) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setPosition(p.getItemUri(index), 0);
                    }
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPosition(p.getItemUri(index), 0);
                    updated = true;
                }

                if (updated) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
            break;

            case 19:
            // Group 19 deletes the cached file, through the bound service or a DELETE intent.
            if (playlist != null) {
                final AudioItem item = playlist.getItem(index);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.delete(item.uri);
                    } else {
                        intent = new Intent("com.brabevik.jhopechickenbecky.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.brabevik.jhopechickenbecky.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;

            default:
            return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when a disabling flag or a missing playlist meant
        // nothing was done.
        return true;
    }

    /**
     * Builds "title (album, artist)" with only the parts present, then adds the URI when it is
     * shareable. Example: title "Song", album "LP", artist "Band" gives "Song (LP, Band)". Without
     * a title the URI alone is used. Non-empty text is wrapped in listening_to, and empty stays
     * "".
     */
    private String formatListeningTo(AudioItem item) {
        String text = "";

        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = item.album;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                String artistName = item.artist;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(trackTitle).append(" (");
                    if (hasAlbum) {
                        builder.append(albumTitle);

                        if (hasArtist) {
                            builder.append(", ").append(artistName);
                        }

                        if (hasYear) {
                            builder.append(", ").append(year);
                        }

                    } else if (hasArtist) {
                        builder.append(artistName);

                        if (hasYear) {
                            builder.append(", ").append(year);
                        }

                    } else if (hasYear) {
                        builder.append(year);
                    }

                    builder.append(")");

                    trackTitle = builder.toString();
                }

                if (item.hasShareableUrl()) {
                    text = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                } else {
                    // Use title only
                    text = trackTitle;
                }

            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes are ignored; valid ones play the row.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Builds no entries for a missing playlist or an invalid row. The group id is the action
        // and the item id is the row, both read by onContextItemSelected.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }

        if (item == null) {
            return;
        }

        // Play, pause, stop and restart are offered for the rows that their handlers act on.
        boolean isActive = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrent(index) && !audioService.isStopped();
        if (!isActive) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        } else if (audioService.isPaused()) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else if (audioService.isPlaying()) {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (isActive) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Restart also appears for an inactive row whose cache entry holds a saved position above
        // 0.
        if (isActive || (audioCacheService != null && audioCacheService.getItem(item.uri).position > 0)) {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }

        // Live streams can't be cached
        if (item.isCacheable() && !item.type.isLiveStream()) {
            AudioCacheService cacheService = audioCacheService;
            CacheItem.Status status = (cacheService != null && cacheService.cacheMap != null)
                    ? cacheService.cacheMap.getStatus(item.uri) : CacheItem.Status.NONE;
            // One cache choice per row: cancel while queued or downloading, delete once cached, or
            // else download-and-play together with download.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService != null && cacheService.isCached(item.uri)) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * Receives the playlist manager's replies, and the cache's LOADED broadcast, which reaches
     * only the startCacheSync call at the end.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {

                // Computed before the playlist is replaced: the service holds no playlist or the
                // same one. In that case the new instance is handed to the service below.
                final boolean wasPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                // The current modes are read before the swap and applied to the new instance, so
                // the user's choices carry over.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio591648_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeSameStream(playlist);
                    refreshList();

                    updateModeIndicators();

                    // A loaded playlist is saved right away through the manager.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                        resumeBlinking();
                    }
                }

            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {

                // Nothing saved could be loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();

            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same steps as LOADED, except there is no save, because the expand request asked
                // the manager to save.
                final boolean wasPlaying = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio591648_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeSameStream(playlist);
                    refreshList();

                    updateModeIndicators();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                }

                // Stopped even when no playlist came back, so the refresh action does not keep
                // spinning.
                stopRefreshAnimation();

            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Only ERROR_EXPANDING changes anything here. PlaylistStatus.valueOf throws
                // IllegalArgumentException for a status name it does not know.
                if ("com.brabevik.jhopechickenbecky.Audio591648.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String stringStatus = intent.getStringExtra("com.brabevik.jhopechickenbecky.PlaylistManager.extra.STATUS");

                    if (stringStatus != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);

                        switch (status) {
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                            }

                            default:
                                break;
                        }
                    }
                }
            }
            // Runs for every action, so whichever of playlist or cache arrives last starts the
            // sync.
            startCacheSync();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while this playlist is active;
     * broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.brabevik.jhopechickenbecky.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra(
                        "com.brabevik.jhopechickenbecky.extra.STATE");

                intent.getIntExtra(
                        "com.brabevik.jhopechickenbecky.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or names no state.
                final AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button with the title and time reset, before a
                    // position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        startBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();

                        // Stopping blanks the title unless it already says "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing: {
                        // Playing runs a full refresh, which reads duration and position and
                        // restarts the one-second polling loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        resumeBlinking();
                        break;
                    }

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can show the new state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else if ("com.brabevik.jhopechickenbecky.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates pushed by the service move the bar and label between the
                    // polling ticks.
                    int position = intent.getIntExtra(
                            "com.brabevik.jhopechickenbecky.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeCurrent(
                            TimeFormat.format(position));
                }

            } else if ("com.brabevik.jhopechickenbecky.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String playingItem = intent.getStringExtra(
                        "com.brabevik.jhopechickenbecky.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track". While the service is stopped and a real title was
                // shown, the title is blanked instead, matching the Stopped case.
                if (playingItem == null || playingItem.length() == 0) {
                    playingItem = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        playingItem = "";
                    }
                }

                setTrackTitle(playingItem);

            } else if ("com.brabevik.jhopechickenbecky.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.brabevik.jhopechickenbecky.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.brabevik.jhopechickenbecky.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brabevik.jhopechickenbecky.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.brabevik.jhopechickenbecky.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Brings the cache service's item states in line with the files on storage and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio591648 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on AsyncTask's background thread and reads the playlist and both services
            // through the activity reference.
            Playlist playlist = activity.playlist;
            boolean updatedUi = false;

            if (playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();

                // Read-only storage also counts, since the task only checks that cached files
                // exist.
                boolean isExternalStorageReadable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean isOnline = NetworkChecker.isOnline();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentStream;
                    // The current item is taken only while the service holds this playlist;
                    // otherwise an empty item stands in and no row matches it.
                    if (playlistActive) {
                        currentStream = activity.audioService.getCurrentItem();
                    } else {
                        currentStream = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String streamUrl = item.uri;

                        boolean streamIsCurrent = false;
                        if (currentStream != null && item.uri != null && currentStream.uri != null) {
                            // URIs are compared after normalizeUri and ignoring case, so small
                            // spelling differences still match the playing item.
                            streamIsCurrent = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentStream.uri));
                        }

                        if (activity.audioCacheService.contains(streamUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);

                            // Check if the cached file has been deleted without us knowing
                            if (cacheItem.downloaded) {
                                if (!(isExternalStorageReadable && activity.cacheFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setCached(streamUrl, false);
                                    updatedUi = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (isExternalStorageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setCached(streamUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.NONE);
                                }
                                updatedUi = true;
                            }

                            CacheItem.Status cacheItemStatus = cacheItem.status;

                            // When online, a queued entry restarts its download if the item is
                            // cacheable and not live. A PLAYING or STREAMING entry that is not the
                            // current playing item becomes STOPPED.
                            if (isOnline && cacheItemStatus == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheItemStatus == CacheItem.Status.PLAYING
                                    || cacheItemStatus == CacheItem.Status.STREAMING)
                                    && (!playlistActive || !streamIsCurrent)) {
                                activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.STOPPED);
                                updatedUi = true;
                            }
                        }

                        // Keep the cache state of the current item in line with the playback state
                        if (playlistActive && streamIsCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.PLAYING);
                                }
                                updatedUi = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.PAUSED);
                                updatedUi = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only stored files are checked against the downloaded
                    // flags; playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String streamUrl = item.uri;

                        if (activity.audioCacheService.contains(streamUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(streamUrl);

                            if (cacheItem.downloaded) {
                                if (isExternalStorageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(streamUrl, false);
                            } else {
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    continue;
                                }
                                if (isExternalStorageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setCached(streamUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(streamUrl, CacheItem.Status.NONE);
                                }
                            }
                            updatedUi = true;
                        }
                    }
                }

            }

            // True when any entry changed, so onPostExecute redraws the rows.
            return updatedUi;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedUi = (Boolean) result;

            // onPostExecute runs on the main thread; a cancelled task, or one that changed
            // nothing, leaves the rows alone.
            if (!isCancelled() && updatedUi && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this playlist; exactly one of the two buttons
        // is visible.
        boolean showPause = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selects a track and asks the audio service to play it.
     */
    void playTrackAt(int trackId) {
        // The index is set even without a service, so the selection is remembered for a later
        // play.
        if (playlist != null) {
            playlist.setCurrentIndex(trackId);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // An invalid row, or no bound service, ends here after the selection.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackId) : null) == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.brabevik.jhopechickenbecky.extra.TRACK_INDEX", trackId);
        startService(intent);

        // Clearing the cached view makes refreshPlaybackUi replace the title with the new
        // now-playing text.
        trackTitle = null;

        // If not bound yet, the service is bound with the same PLAY intent, and onServiceConnected
        // refreshes the UI. bindRequested makes onStop release this bind.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }

        refreshPlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

}
