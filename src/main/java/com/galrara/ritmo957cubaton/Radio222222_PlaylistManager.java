/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file. EXPAND
 * builds a new playlist from the current one plus four string-array resources. SAVE writes the
 * current playlist to a file. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can poll it through the static getStatus helpers. Each step
 * also reports its outcome through synchronous local broadcasts whose actions share one prefix.
 * The loaded or expanded playlist is kept in a static field. CANCEL is caught in onStartCommand on
 * the main thread so it can reach a load or expansion already running on the worker.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

public class Radio222222_PlaylistManager
extends IntentService {
    /**
     * Every intent action for this service and for its broadcasts starts with this prefix, which
     * getActionPrefix returns to callers outside the class.
     */
    private static final String ACTION_PREFIX =
        "com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.";
    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_PREFIX =
        "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String ACTION_BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
        ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
        ACTION_BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Same threading as loader; holds the expander of the latest EXPAND, which later LOAD intents
     * also check for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist set by LOAD or EXPAND outlives this service instance and is what
     * later EXPAND and SAVE intents and getCurrentPlaylist read.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
     * broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and reset nowhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * The preference file name is ACTION_PREFIX without its trailing dot.
     */
    private static final String PREF_FILE_NAME =
        ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS_KEY = "STATUS";

    /**
     * Writes the field and the preference together; the static status queries have no service
     * instance and read only the preference copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Reads the persisted status through any context, returning UNKNOWN when no status has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret_val = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_FILE_NAME, 0); 
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                // The stored string is the enum name written by putStatus; valueOf throws
                // IllegalArgumentException for any other string.
                ret_val = PlaylistStatus.valueOf(
                    settings.getString(
                        STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret_val;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio222222_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio222222_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Radio222222_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Mode 0 is MODE_PRIVATE, and commit writes synchronously, so the status is stored before the
     * next step or broadcast runs.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREF_FILE_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // A max age of 0 accepts the saved playlist however old it is.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Radio222222_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private LocalBroadcastManager broadcaster;

    public Radio222222_PlaylistManager() {
        super("Radio222222_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file loads fully and is fresh enough. Otherwise it
     * returns null after setting STALE, ERROR_LOADING or NOT_FOUND, or with the status left
     * unchanged when the loader reports cancellation.
     */
    private Playlist loadPlaylist(
        String filename, long maxAgeLimitMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so a slow load does not add to the measured
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A max age of 0 or less disables the check. Example: with a max age of
                    // 86,400,000 ms (one day) and a timestamp 172,800,000 ms before now, the age
                    // exceeds the limit, so the status is STALE and null is returned. A negative
                    // age, meaning a timestamp after now, also counts as stale.
                    if (maxAgeLimitMillisecs > 0 &&
                        (age < 0 || age > maxAgeLimitMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (java.io.FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. Otherwise a loader wrapping the playlist writes it, and SAVED or ERROR_SAVING is
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a later CANCEL or onDestroy acts on this saving loader
        // rather than the last loading one.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // sendBroadcastSync runs the matching local receivers on this worker thread before
        // returning.
        broadcaster.sendBroadcastSync(intent);
    }

    /**
     * Error broadcasts carry the current status name so receivers can tell which step failed; the
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        broadcaster.sendBroadcastSync(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is left alone so a save in progress is not marked cancelled; an
        // active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending())
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit defaults to 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent always sets 0 instead.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (long) 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The expander is checked too, because the field may still hold one from an
                    // earlier EXPAND that was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist during sendBroadcastSync already see the new
                            // playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcastSync(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, which tells receivers why nothing was loaded.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcastSync(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already held in currentPlaylist; without one it fails
                // with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist src = currentPlaylist;
                if (src == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The source id is kept for the error broadcasts further down.
                String src_id = src.id;

                // Each extra is the resource id of a string array, and a missing extra defaults to
                // 0. The four arrays are handed together to expand.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string. A null
                // filename gives "".equals(null) false, so save is true when the flag is set, and
                // savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean save = !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src.id);
                    return;
                } else {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(src.id, src.title);
                        if (expander != null) {
                            final String[] files = r.getStringArray(files_res_id);
                            final String[] titles = r.getStringArray(titles_res_id);
                            final String[] descriptions = r.getStringArray(descriptions_res_id);
                            final String[] track_types = r.getStringArray(track_types_res_id);
                            // The new playlist keeps the source's title, options, flags and mode.
                            expander.title = src.title;
                            expander.options = src.options;
                            expander.flags = src.flags;
                            expander.mode = src.mode;
                            playlist = expander.expand(files, titles, descriptions, track_types).build();
                        }
                    }
                }
                // A cancel through onStartCommand or onDestroy calls expander.cancel(); this check
                // keeps a cancelled expansion from being stored or broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, src_id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The service is notified with the expanded playlist, and currentPlaylist is
                    // then replaced by it.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcastSync(i);
                    }
                    // The save runs on this worker thread after the expanded broadcast, so the
                    // status then moves on to SAVING and then to SAVED or ERROR_SAVING.
                    if (save) savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, src_id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first, and savePlaylist may replace it with ERROR_SAVING when
                // there is no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist src = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(src, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
