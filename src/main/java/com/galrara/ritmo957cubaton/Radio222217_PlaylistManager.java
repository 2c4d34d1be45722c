/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the resulting Playlist in a static field and reports each outcome through local
 * broadcasts. Every state change goes through setStatus, which updates the volatile field and also
 * commits the status name to private SharedPreferences, so static helpers such as isExpanding can
 * answer from any component without a service instance. A CANCEL intent is handled in
 * onStartCommand on the main thread before it is queued, so it can flag the active loader or
 * expander while onHandleIntent is still busy. Error broadcasts read the status field, so
 * setStatus must run before them.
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

public class Radio222217_PlaylistManager extends IntentService {
    /**
     * Every action string is PACKAGE_PREFIX followed by "action.", so code holding only
     * getPackagePrefix can rebuild it.
     */
    private static final String ACTION_LOAD = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.action.CANCEL";

    /**
     * Request extras use a different prefix from the actions; within this class only
     * createLoadIntent fills any of them.
     */
    private static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Package-visible so receivers can read the playlist id and the status name from result
     * intents.
     */
    static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
    
    /**
     * Result actions, all PACKAGE_PREFIX plus "broadcast.", sent only through
     * LocalBroadcastManager and so seen only by receivers registered in this process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    /**
     * Name of the preferences file that holds the persisted status under KEY_STATUS_NAME.
     */
    private static final String PREF_FILE_NAME = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager";
    private static final String PACKAGE_PREFIX = "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.";
    private static final String KEY_STATUS_NAME = "STATUS";

    /**
     * Returns the common start of the action and broadcast strings; for example PACKAGE_PREFIX +
     * "broadcast.ERROR" equals BROADCAST_ERROR.
     */
    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none has been stored; a
     * stored name that matches no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(KEY_STATUS_NAME))
                status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Set in onCreate, which runs before any onStartCommand or onHandleIntent, so every broadcast
     * helper can use it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read by onDestroy on the main thread; volatile so that
     * thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader the worker is using, so onStartCommand and onDestroy on the main thread can
     * mark it cancelled mid-run.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander the worker is using, for the same main-thread cancellation as the loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the last loaded or expanded playlist outlives this service instance and is what
     * later EXPAND and SAVE requests work on.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by onStartCommand on a CANCEL intent; the load path checks it after loading, the expand
     * path before expanding.
     */
    private volatile boolean cancelled;



    public Radio222217_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Radio222217_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a file
     * of any age; without the extra, onHandleIntent would default to 86400000 ms, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio222217_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a Playlist only when the loader finished neither cancelled nor failed and the file
     * is fresh, after passing it to AudioService.onPlaylistLoaded; otherwise returns null with the
     * reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus result = null;
        if (this.loader != null) {
            try {
                // The time is taken before load, so the age is measured from the start of the
                // request and does not count loading time.
                long timeNow = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    long ageOfPlaylistMillis = timeNow - loader.timestamp;
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before timeNow
                    // give an age above the limit, so STALE and null; a timestamp after timeNow
                    // gives a negative age, also STALE; maxAgeMillis 0 skips the test.
                    if (maxAgeMillis > 0 && (ageOfPlaylistMillis < 0L || ageOfPlaylistMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.loader.isFailed()) {
                    result = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            if (result != null) {
                setStatus(result);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist to filename and broadcasts PLAYLIST_SAVED; a null playlist, a null or
     * empty filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist for writing; onDestroy does not cancel the loader
            // while status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the shared error tail below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Single route for status changes: the field feeds the broadcasts, and the committed
     * preference feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS_NAME, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // sendBroadcastSync delivers to the matching receivers on this worker thread before
        // returning.
        broadcastManager.sendBroadcastSync(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit updates the preferences before returning, so a following readStatus sees
                // the new name.
                editor.commit();
            }
        }
    }


    /**
     * Each identifier is added only when non-null; EXTRA_STATUS comes from the status field, so
     * callers set the failure status first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcastSync(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Also called by the loaded and expanded broadcasts just before they send.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio222217_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status through readStatus, so they work
     * without a service instance and see UNKNOWN before any status was stored.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On destroy a running or pending load is marked cancelled unless status is SAVING; a
        // running or pending expander is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean cancel = false;
        String filepath = null;
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING before reading the filename; a null or empty filename gives
            // ERROR_LOADING and an error broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filepath = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default applies only when the extra is missing.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filepath != null && !"".equals(filepath)) {
                    playlist = loadPlaylist(filepath, maxAgeMillis);
                    // Cancellation is judged after load returns: the service flag, a cancelled
                    // loader or a cancelled expander turns the result into CANCELLED_LOADING
                    // instead of a loaded or not-loaded broadcast.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filepath, playlist);
                        } else {
                            // The not-loaded broadcast carries the status left by loadPlaylist,
                            // such as STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filepath);
                        }
                        return;
                    }
                    cancel = true;
                }
                else {
                    //  file not specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
                if (cancel) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filepath, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the static current playlist, so a successful LOAD or a
                // setCurrentPlaylist call must come first; with none, the result is
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Missing resource ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so all four ids
                    // are needed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filepath = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filepath)
                            ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation is checked here once before expanding, and again through the
                    // expander afterwards.
                    cancel = cancelled;
                    if (cancel) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source playlist's options, flags, mode and extras are copied
                                // onto the expander before expand and build run.
                                expander.options = playlist.options;
                                expander.flags = playlist.flags;
                                expander.mode = playlist.mode;
                                expander.extras = playlist.extras;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // On success the order is EXPANDED status, AudioService notification,
                    // broadcast (which also replaces the current playlist), then the optional
                    // save.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filepath);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(filepath, playlistId);
                    return;
                }
                // Reached only when the expander reports that it was cancelled.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the current playlist to the filename extra; savePlaylist handles a
                // null playlist or filename.
                final Playlist playlist = getCurrentPlaylist();
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            cancel = ACTION_CANCEL.equals(action);
        }
    }

    /**
     * Replaces the current playlist before the synchronous send, so receivers calling
     * getCurrentPlaylist see the expanded one.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(BROADCAST_CATEGORY);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcastSync(broadcastIntent);
        }
    }

    /**
     * The status name lets receivers tell a stale file from a missing file or a load error.
     */
    private void broadcastPlaylistNotLoaded(String filepath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
        broadcastManager.sendBroadcastSync(broadcastIntent);
    }

    /**
     * As with the expanded broadcast, the current playlist is replaced before the send; the intent
     * carries both the file path and the playlist id.
     */
    private void broadcastPlaylistLoaded(String filepath, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(BROADCAST_CATEGORY);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filepath);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcastSync(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which cancels any loader or expander that is still
            // running or pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
