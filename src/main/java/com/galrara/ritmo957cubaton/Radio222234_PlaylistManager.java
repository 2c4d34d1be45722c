/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file through Playlist.PlaylistLoader, EXPAND builds a larger playlist from four
 * string-array resources with Playlist.PlaylistExpander, and SAVE writes the current playlist back
 * out. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is… helpers, and reports its outcome as
 * a local broadcast. The static currentPlaylist carries the loaded playlist from LOAD to EXPAND
 * and SAVE. CANCEL is acted on in onStartCommand on the main thread, flagging the running loader
 * and expander.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages playlists.
 *
 * It loads, expands and saves playlists in a background thread.
 */
public class Radio222234_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate, which runs before any intent is delivered, so every broadcast method can
     * rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Replaced by a new loader on each load and save; onStartCommand and onDestroy flag it as
     * cancelled from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Created for each expand; onStartCommand and onDestroy cancel it from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a CANCEL intent in onStartCommand; the worker checks it after loading and before
     * expanding. No code in this class resets it, so it lasts for the life of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Radio222234_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Radio222234_PlaylistManager");
    }

    private static final String STATUS_KEY = "STATUS";

    private static final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio222234.PlaylistManager";

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * Static, so it outlives a single service instance: LOAD sets it, EXPAND reads it and replaces
     * it with the expanded result, SAVE writes it, and other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // -- friend API -------------------------------------------------------

    private static final String PREFIX = "com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.";

    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL takes effect earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends; each is sent with CATEGORY_DEFAULT.
     */
    private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    // extras use a shorter prefix than the actions
    private static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read by LOAD; an absent extra means the 86400000 default in onHandleIntent, and zero or less
     * turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Resource IDs of the four string arrays EXPAND hands to the expander; each falls back to 0
     * when absent.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The max age of 0 makes loadPlaylist accept a file of any age instead of reporting STALE.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent;
        loadIntent = new Intent(ACTION_LOAD, null, ctx,
                Radio222234_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,
                0L);
        return loadIntent;
    }

    // -- local API ---------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        {
            // A new loader for each load; while load runs, this is the instance that
            // onStartCommand and onDestroy flag as cancelled.
            playlistStore = new Playlist.PlaylistLoader();
        }

        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                {
                    // Taken before load, so the age is measured from when loading began.
                    long currentTimeMillis = System.currentTimeMillis();
                    // Cancellation and failure come back as loader state rather than exceptions,
                    // so both are checked right after.
                    playlistStore.load(this, filename);

                    if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                        long age = currentTimeMillis - playlistStore.timestamp;
                        // A max age of zero or less skips the check. Example: maxAgeMillis 5000
                        // with a timestamp 8000 ms before now gives age 8000, over the limit, so
                        // the status is STALE and null is returned; a timestamp later than now
                        // gives a negative age and is stale too.
                        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = playlistStore.createPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);
                            // The audio service gets the playlist here, before onHandleIntent
                            // checks for cancellation and broadcasts.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else if (playlistStore.isFailed()) {
                        // A load that was cancelled without failing sets no status here and
                        // returns null; onHandleIntent then reports it as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, distinct from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saving = true;
        // A null playlist, or a null or empty filename, skips the write and falls through to the
        // ERROR_SAVING path below.
        if (playlist == null || filename == null || "".equals(filename)) {
            saving = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }

        if (saving) {
            // The loader does the writing; keeping it in the field exposes it to onDestroy, which
            // leaves it alone while status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    if (playlistStore != null) {
                        playlistStore.save(Radio222234_PlaylistManager.this,
                                filename);

                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clearing the flag sends an IO failure down the same ERROR_SAVING status and
                    // error broadcast as bad input.
                    saving = false;
                }
            }
        }

        if (!saving) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError copies the status field, so it must follow setStatus to carry
            // ERROR_SAVING.
            broadcastError(filename, null);
        }
    }

    /**
     * The field is assigned only here, so it and the stored preference are always updated
     * together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS_KEY, status);
    }

    // -- broadcasting ---------------------------------------------------------

    private void broadcastPlaylistSaved(String filename) {
        // Creates a new Intent to contain the results
        Intent localIntent = new Intent();
        // Sets the action and category of the intent.
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        // sendBroadcastSync runs matching receivers on this worker thread before returning.
        broadcaster.sendBroadcastSync(localIntent);
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentPlaylistStatus = readStatus(cw);
        return (currentPlaylistStatus == PlaylistStatus.LOADING ||
                currentPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus currentPlaylistStatus = readStatus(cw);
        return (currentPlaylistStatus == PlaylistStatus.SAVING ||
                currentPlaylistStatus == PlaylistStatus.EXPANDING);
    }

    private void broadcastError(String filename, String playlistId) {
        // Creates a new Intent to contain the results
        Intent localIntent = new Intent();
        // Sets the action and category of the intent.
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error uses ACTION_ERROR, so the status name is what tells receivers which step
        // failed.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcastSync(localIntent);
    }

    // -- service impl ---------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched so an ongoing write is not marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isPending() ||
                    playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // A null or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancel during the load
                    // yields CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Creates a new Intent to contain the results
                            Intent localIntent = new Intent();
                            // Sets the action and category of the intent.
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcastSync(localIntent);
                        }
                    } else {
                        // Creates a new Intent to contain the results
                        Intent localIntent = new Intent();
                        // Sets the action and category of the intent.
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcastSync(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist that was loaded earlier or set through
                // setCurrentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Captured now because currentPlaylist is replaced on success, while the error
                    // broadcasts below report this original ID.
                    final String playlistId = currentPlaylist.id;
                    // Each of the four IDs must name a string-array resource; an absent extra
                    // gives 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // A CANCEL that arrived before this intent is reported here, and the method
                    // returns without reading resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits title, options, flags and mode
                                // from the current one.
                                expander.title = currentPlaylist.title;
                                expander.options = currentPlaylist.options;
                                expander.flags = currentPlaylist.flags;
                                expander.mode = currentPlaylist.mode;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Checked before the result, so a cancel during expand discards whatever was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is notified with the expanded playlist before the swap
                        // on the following lines.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Creates a new Intent to contain the results
                            Intent localIntent = new Intent();
                            // Sets the action and category of the intent.
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // After the swap, later EXPAND and SAVE intents work on the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcastSync(localIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its input is valid, or replaces it with
                // ERROR_SAVING when not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, unlike onHandleIntent, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // The CANCEL intent is still passed to super, which queues it; onHandleIntent has no
            // work for it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets other classes seed or replace the playlist that EXPAND and SAVE use; nothing
     * synchronises this static.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every ACTION_ constant starts with this prefix; the extra names use EXTRA_PREFIX instead.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
}
