/*
 * Runs playlist requests one at a time on the IntentService worker thread. Load intents read a
 * stored playlist through a PlaylistLoader and check its age. Expand intents build a new playlist
 * from four string-array resources through a PlaylistExpander. Save intents write the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, where readStatus and the is... helpers can poll it, and reports its outcome with a
 * synchronous local broadcast. The static currentPlaylist links the steps: a successful load or
 * expand replaces it, and expand and save read it, so it must first be set by a load or by
 * setLoadedPlaylist.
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
 * Background service that loads, expands and saves playlists. Progress is
 * stored as a status in shared preferences and reported through local broadcasts.
 */
public class Radio222214_PlaylistManager extends IntentService {
    /**
     * Shared prefix of the four action strings; getActionPrefix exposes it so callers can build or
     * match those actions.
     */
    private static final String ACTION_PREFIX = "com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.";
    // Intent requests for playlist manager service
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    /**
     * Preferences file opened by both readStatus and storeStatus; the only key this class writes
     * there is KEY_STATUS, so the last status outlives the service instance.
     */
    private static final String PREFS_NAME    = "com.galrara.ritmo957cubaton.Radio222214.PlaylistManager";
    private static final String KEY_STATUS    = "STATUS";

    /**
     * These actions are sent through LocalBroadcastManager, so only receivers registered with it
     * in this process get them.
     */
    private static final String BROADCAST_PREFIX = "com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.";
    public static  final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static  final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static  final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static  final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public  static final String BROADCAST_ERROR               = BROADCAST_PREFIX + "ERROR";

    /**
     * Used on incoming intents and on outgoing broadcasts alike; EXTRA_STATUS always carries a
     * PlaylistStatus name() string.
     */
    public static final String EXTRA_FILENAME                   = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID               = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID                = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                     = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, small enough for int arithmetic; used only when a load
     * intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000; // 1 day.

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; read by getLoadedPlaylist and by the expand and save handlers.
     */
    private static Playlist currentPlaylist = null;  // Most recently loaded or expanded playlist

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so once set it holds for every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the stored status; broadcastError reads this field for EXTRA_STATUS, so setStatus
     * must come before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each loadPlaylist and savePlaylist call; onStartCommand and onDestroy cancel
     * whichever loader it holds at the time.
     */
    private volatile Playlist.PlaylistLoader    playlistStore = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private LocalBroadcastManager broadcastManager;

    public Radio222214_PlaylistManager() {
        super("Radio222214_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored string matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus rval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;

        prefs = ctxt.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
            rval = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return rval;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        return readStatus(ctxt) == PlaylistStatus.EXPANDING;
    }

    /**
     * Works from the stored value rather than the field, so any component can call it without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = readStatus(ctxt);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a load, an expand or setLoadedPlaylist has stored a playlist.
     */
    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE intent will use, without a
     * load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio222214_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Passing 0 as the max age makes the maxAgeMillisecs > 0 test in loadPlaylist fail, so a file
     * of any age is accepted; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context ctxt, String loadFileName) {
        Intent startServiceIntent = new Intent(ACTION_LOAD, null, ctxt, Radio222214_PlaylistManager.class);
        startServiceIntent.putExtra(EXTRA_FILENAME, loadFileName);
        startServiceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No age limit.
        return startServiceIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result is reported through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves playlistStore alone while savePlaylist is using it; otherwise a
        // pending or running loader is marked CANCELLED.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String                   fileName          = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist thePlaylist;

                // Set before validation, so observers see LOADING even for a request that fails at
                // once.
                this.setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        Radio222214_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

                // Both null and empty names end as ERROR_LOADING; broadcastError adds the file
                // name only when it is non-null, so a null name gives a broadcast with no
                // EXTRA_FILENAME and an empty one gives "".
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                thePlaylist = this.loadPlaylist(fileName, maxAgeMillisecs);
                // Any of the three signals, including an expander left cancelled by an earlier
                // EXPAND in this instance, reports CANCELLED_LOADING even when a playlist was
                // read.
                if (cancelled || (this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                }
                else if (thePlaylist != null) {
                    if (thePlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the synchronous broadcast, so receivers that call
                        // getLoadedPlaylist get the new playlist.
                        currentPlaylist = thePlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                        this.broadcastManager.sendBroadcastSync(broadcastIntent);
                    }
                }
                else {
                    // A null result with no cancellation leaves the status that loadPlaylist set,
                    // such as NOT_FOUND, STALE or ERROR_LOADING, and EXTRA_STATUS lets receivers
                    // tell these apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcastSync(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist thisPlaylist;
                Playlist expandedPlaylist;
                String playlistId;
                int  filesResId, titlesResId, descriptionsResId, trackTypesResId;
                String saveFileName;

                this.setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static, so the id used in error broadcasts matches the playlist
                // being expanded.
                thisPlaylist = currentPlaylist;
                expandedPlaylist = null;
                playlistId = null;
                if (thisPlaylist != null)
                    playlistId = thisPlaylist.id;
                // Each ID must name a string-array resource; 0, the default for a missing extra,
                // makes getStringArray throw Resources.NotFoundException.
                filesResId                 = intent.getIntExtra(EXTRA_FILES_RES_ID,        0);
                titlesResId                = intent.getIntExtra(EXTRA_TITLES_RES_ID,       0);
                descriptionsResId          = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId            = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
                saveFileName               = intent.getStringExtra(EXTRA_FILENAME);
                // True only when the flag is set and the name is not "". A null name passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(saveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // With nothing loaded, the error broadcast carries neither a file name nor a
                // playlist id.
                if (thisPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
                else {
                    // A cancel that arrived before expansion began ends the request here, before
                    // any resource is read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, thisPlaylist.id);
                        return;
                    }
                    else {
                        Resources rsrcs = this.getResources();

                        if (rsrcs != null) {
                            String[] allFiles              = null;
                            String[] allTitles             = null;
                            String[] allDescriptions       = null;
                            String[] allTracks             = null;

                            // The expanded playlist takes id and title from the loaded one, and
                            // the next four assignments copy its mode, options, flags and order.
                            this.playlistExpander = new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.title);
                            if (this.playlistExpander != null) {
                                allFiles = rsrcs.getStringArray(filesResId);
                                allTitles = rsrcs.getStringArray(titlesResId);
                                allDescriptions = rsrcs.getStringArray(descriptionsResId);
                                allTracks = rsrcs.getStringArray(trackTypesResId);
                                this.playlistExpander.mode = thisPlaylist.mode;
                                this.playlistExpander.options = thisPlaylist.options;
                                this.playlistExpander.flags = thisPlaylist.flags;
                                this.playlistExpander.order = thisPlaylist.order;
                                expandedPlaylist = this.playlistExpander.expand(allFiles, allTitles, allDescriptions, allTracks).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion is reported as cancelled
                    // even if build() returned a playlist.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // Order here: status becomes EXPANDED, AudioService is told,
                        // currentPlaylist is replaced and broadcast, then an optional save moves
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcastSync(broadcastIntent);
                        }
                        if (saveAfterExpanding)
                            this.savePlaylist(expandedPlaylist, saveFileName);
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                String playlistFileName;
                // Saves whatever currentPlaylist holds; a null playlist or a missing file name
                // ends as ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(currentPlaylist, playlistFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.  The cancelled flag is set in onStartCommand
            }
        }
    }
    /**
     * Runs on the main thread for every start request, before super queues the intent, so a cancel
     * takes effect while the worker is still busy. The cancel intent is still queued and reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistStore != null)
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                // stopSelf with no start ID asks the service to stop even with other intents
                // queued; onDestroy then cancels anything still pending or running.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null with status NOT_FOUND, STALE or ERROR_LOADING on failure; a cancelled load
     * returns null and leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist          rval = null;
        this.playlistStore = new Playlist.PlaylistLoader();

        if (this.playlistStore == null)
            return rval;

        try {
            // Taken before load(), so the time spent loading does not count toward the file's age.
            long now     = System.currentTimeMillis();
            long fileAge;

            this.playlistStore.load(this, fileName);

            if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                if (this.playlistStore.isFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                return rval;
            }

            // Example: a timestamp 1,000 ms before now gives age 1,000, which passes a one-day
            // limit of 86,400,000; a timestamp after now gives a negative age, which counts as
            // stale.
            fileAge = now - this.playlistStore.timestamp;

            if (maxAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxAgeMillisecs)) {
                this.setStatus(PlaylistStatus.STALE);
                return rval;
            }

            rval = this.playlistStore.createPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);

            // AudioService hears only about playlists that passed the age check.
            AudioService.onPlaylistLoaded(rval);
        }
        catch (FileNotFoundException fnfe) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return rval;
    }

    /**
     * Wraps the playlist in a new loader that replaces playlistStore. Success sets SAVED and sends
     * the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean errorWhileSaving = false;

        if (playlist == null || fileName == null || "".equals(fileName)) {
            errorWhileSaving = true;
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null)
                return;
            try {
                this.playlistStore.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
            }
            catch (IOException ioe) {
                errorWhileSaving = true;
                ioe.printStackTrace();
            }
        }
        // Shared by bad input and an IOException; the error broadcast includes the file name only
        // when it is non-null.
        if (errorWhileSaving) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field that broadcastError reads and the stored copy that readStatus reads.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.storeStatus(KEY_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcastSync(broadcastIntent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences           settings;
        SharedPreferences.Editor    editor;

        settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null) {
            editor   = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Takes EXTRA_STATUS from the status field, so callers set the error status first; null
     * arguments leave their extras out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcastSync(broadcastIntent);
    }
}
