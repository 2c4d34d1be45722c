/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through synchronous local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so the static
 * isLoading, isSaving and isExpanding helpers can read progress from any Context without a service
 * instance. A successful load or expand stores its playlist in the static currentPlaylist, which
 * expand reads and save writes out, so expand and save need an earlier load, expand or
 * setCurrentPlaylist. AudioService is notified of a loaded or expanded playlist before the
 * matching broadcast goes out. Cancel intents are handled in onStartCommand on the main thread,
 * which marks the loader and expander cancelled and stops the service, while the worker checks
 * those flags after each step.
 */
package com.galrara.ritmo957cubaton;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio222226_PlaylistManager extends IntentService {
    // default maximum age (in milliseconds) of a valid playlist, in this case 24 hours
    private static final long DEFAULT_ALLOW_PLAYLIST_AGE = 1000 * 60 * 60 * 24;

    /**
     * Preferences file holding the STATUS key; setStatus writes it and readStatus reads it.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.galrara.ritmo957cubaton.Radio222226.PlaylistManager";

    private static final String EXTRAS_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";

    private static final String PREF_KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Zero or negative turns off the age check in loadPlaylist; when absent, ACTION_LOAD uses
     * DEFAULT_ALLOW_PLAYLIST_AGE, which is 86,400,000 ms.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Ignored when EXTRA_FILENAME is empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Holds PlaylistStatus.name() at the time of an error or not-loaded broadcast.
     */
    public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = getPackagePrefix() + "broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand for ACTION_CANCEL; nothing in this class sets it back to false.
     */
    volatile private boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or a save, so onDestroy and onStartCommand can
     * mark it cancelled.
     */
    volatile private Playlist.PlaylistLoader playlistStore;
    volatile private Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a service instance; written by setCurrentPlaylist,
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded.
     */
    private static Playlist currentPlaylist;

    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio222226_PlaylistManager() {
        // Names the worker thread that IntentService creates for onHandleIntent.
        super("Radio222226_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // save the playlist so any subsequent calls to getCurrentPlaylist will return this playlist
        currentPlaylist = playlist;
    }

    public static String getPackagePrefix() {
        return "com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING makes both isLoading and isSaving report true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component, so startService with this intent reaches this service's
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio222226_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist, so a file saved three days
        // earlier still loads as FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when nothing has been persisted yet; a stored name not in PlaylistStatus
        // makes valueOf throw IllegalArgumentException.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop any playlistStore and playlistExpander tasks if they are in progress
        if (status != PlaylistStatus.SAVING) {
            // Skipped while SAVING so a save in progress can finish; otherwise the loader's state
            // is set to CANCELLED so isCancelled reports it.
            if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
                // if loading or saving then cancel
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any status change or broadcast.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // load a playlist
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra the 24-hour default applies; intents from createLoadIntent always
            // carry 0.
            long allowPlaylistOlderThanMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_ALLOW_PLAYLIST_AGE);
            Playlist loaded = null;
            // A null or empty filename ends at once as ERROR_LOADING; the error broadcast then has
            // no filename extra when it was null.
            if (filename != null && !"".equals(filename)) {
                loaded = loadPlaylist(filename, allowPlaylistOlderThanMilliseconds);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after loading whether or not a playlist came back, so any of the three
            // cancel signals wins over a result and reports CANCELLED_LOADING.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (loaded != null) {
                // make the loaded playlist the current one if loaded successfully
                if (loaded != null) {
                    // loadPlaylist has already set FRESH and told AudioService; the broadcast
                    // helper makes this the current playlist.
                    broadcastPlaylistLoaded(loaded, filename);
                }
            } else {
                // Reached after STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries that
                // status.
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // expand the current playlist
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a current playlist from an earlier load, expand or
            // setCurrentPlaylist.
            Playlist current = getCurrentPlaylist();
            if (current == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String currentPlaylistId = current.id;
            Playlist expanded = null;
            // All four ids must name string-array resources: a missing extra gives 0, and
            // getStringArray throws Resources.NotFoundException for id 0.
            final int songsId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns the save off, but a null filename with the flag set still
            // reaches savePlaylist, which reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrived earlier stops this request before any resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if (current != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // A new expander per request, seeded with the current playlist's id and title;
                    // replacing the field lets a cancel reach this run.
                    playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
                    if (playlistExpander != null) {
                        String[] songs = resources.getStringArray(songsId);
                        String[] titles = resources.getStringArray(titlesId);
                        String[] descriptions = resources.getStringArray(descriptionsId);
                        String[] types = resources.getStringArray(typesId);
                        // copy the anchor properties of the current playlist to the PlaylistExpander
                        playlistExpander.options = current.options;
                        playlistExpander.flags = current.flags;
                        playlistExpander.mode = current.mode;
                        playlistExpander.extras = current.extras;
                        // expand consumes the four resource arrays and build returns the resulting
                        // Playlist.
                        expanded = playlistExpander.expand(songs, titles, descriptions, types).build();
                    }
                }
            }
            // A cancel during expansion discards the result even when build returned one.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else if (expanded != null) {
                // Set before broadcasting, so receivers calling isExpanding already see false.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the expanded playlist, before it becomes current in
                // broadcastPlaylistExpanded.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    broadcastPlaylistExpanded(expanded);
                }
                // Saving after the broadcast moves the status from EXPANDED to SAVING and then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // save the current playlist
            setStatus(PlaylistStatus.SAVING);
            // A missing or empty filename, or no current playlist, ends as ERROR_SAVING inside
            // savePlaylist.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because IntentService queues intents one after another: a cancel seen
            // only in onHandleIntent would run after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // force a stop
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is queued and later reaches
        // onHandleIntent, where ACTION_CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receivers read EXTRA_STATUS to tell which operation failed; filename and id are added only
     * when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // sendBroadcastSync runs the matching receivers on this worker thread before it returns.
        broadcastManager.sendBroadcastSync(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcastSync(intent);
    }

    private void broadcastPlaylistLoaded(Playlist loaded, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // store the loaded playlist as the current playlist
        currentPlaylist = loaded;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
        broadcastManager.sendBroadcastSync(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcastSync(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // store the expanded playlist as the current playlist
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcastSync(intent);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The field feeds the broadcast extras and onDestroy; the persisted copy feeds the static
     * readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    private Playlist loadPlaylist(String filename, long allowPlaylistOlderThanMilliseconds) {
        Playlist loaded = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // now is taken before load, so time spent loading does not add to the playlist's
                // age.
                long now = System.currentTimeMillis();
                // A FileNotFoundException is caught ahead of the general IOException it extends,
                // so a missing file ends as NOT_FOUND and any other I/O failure as ERROR_LOADING.
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // a cancelled load is reported by the caller; a failed one is an error
                    if (!playlistStore.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistAge = now - playlistStore.timestamp;
                    // With the 86,400,000 ms default, a timestamp 90,000,000 ms before now is
                    // STALE; a timestamp in the future gives a negative age and is also STALE.
                    if (allowPlaylistOlderThanMilliseconds > 0 && (playlistAge < 0 || playlistAge > allowPlaylistOlderThanMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh load builds a Playlist and tells AudioService; stale,
                        // failed and cancelled loads return null.
                        loaded = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a missing playlist or a null or empty filename before any loader is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            // ensure we have a playlist and a filename
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistStore with a loader wrapping this playlist; while the status is
            // SAVING, onDestroy leaves it alone.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                // SAVED and the saved broadcast follow only when save returns without an
                // IOException.
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
}
