/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. The result is kept in the static currentPlaylist, so
 * EXPAND and SAVE depend on an earlier LOAD, EXPAND or setCurrentPlaylist. Each step records a
 * PlaylistStatus in memory and in private SharedPreferences, which the static queries read, and
 * outcomes go out as local broadcasts. CANCEL is acted on in onStartCommand on the main thread,
 * flagging the service and the running loader or expander.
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

public class Radio222204_PlaylistManager extends IntentService
{
    public static String getPrefix() {
        return "com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.";
    }
    
    /**
     * Shared by every service instance and caller; set by a successful LOAD or EXPAND and by
     * setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
    private volatile PlaylistStatus status;
    /**
     * Written on the worker thread but read in onStartCommand and onDestroy on the main thread;
     * volatile makes a new loader or expander visible there so a cancel reaches the running job.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing in this class clears it, and both
     * LOAD and EXPAND check it.
     */
    private volatile boolean cancelled;
    
    static void setCurrentPlaylist(final Playlist aCurrentPlaylist) {
        Radio222204_PlaylistManager.currentPlaylist = aCurrentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return Radio222204_PlaylistManager.currentPlaylist;
    }
    
    /**
     * Reads the status that putStatus writes to the same preferences file (mode 0 is
     * MODE_PRIVATE), so other components can query it without binding. Returns UNKNOWN when the
     * preferences are null or hold no STATUS key; a stored name matching no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A maximum age of 0 turns off the staleness check in loadPlaylist, so loads started from this
     * intent never end as STALE; an intent lacking the extra would get one day instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.LOAD", null, context, Radio222204_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The name labels the worker thread. The in-memory status starts as UNKNOWN even if the
     * preferences still hold a status from an earlier instance.
     */
    public Radio222204_PlaylistManager() {
        super("Radio222204_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
            final long maxAgeMillis = intent.getLongExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // A null name sends an ERROR broadcast without a FILENAME extra; an empty name sends
            // the empty string.
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist loadedPlaylist = this.loadPlaylist(fileName, maxAgeMillis);
            // A cancel on the service, the loader or an expander left from an earlier EXPAND
            // overrides the result: even a loaded playlist is dropped, and a FRESH status set
            // inside loadPlaylist is replaced by CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            // A null result explains itself through the status extra: STALE, NOT_FOUND or
            // ERROR_LOADING as set in loadPlaylist, or still LOADING when the loader failed
            // without throwing.
            if (loadedPlaylist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
                this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (loadedPlaylist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The static field is updated before sending, so receivers that call
                // getCurrentPlaylist see the new playlist.
                Radio222204_PlaylistManager.currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
                loadedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                this.localBroadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else if ("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Snapshot of the shared playlist; the error broadcasts below use its id even if the
            // static field changes meanwhile.
            final Playlist currentPlaylist = Radio222204_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String id = currentPlaylist.id;
            // A missing resource id extra defaults to 0, and getStringArray(0) throws
            // Resources.NotFoundException, so callers must send all four ids.
            final int filesResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
            // Saving after expansion needs the flag and a file name that is not empty; a null name
            // still passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean emptyFileName = "".equals(fileName);
            boolean saveAfterExpanding = false;
            if (!emptyFileName && intent.getBooleanExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                saveAfterExpanding = true;
            }
            Playlist playlist;
            // A CANCEL already received by this instance stops the job before any resources are
            // read, reporting CANCELLED_EXPANDING with the playlist id.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                playlist = null;
                return;
            }
            else if (currentPlaylist != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    // Kept in the field so onStartCommand and onDestroy can cancel the expansion
                    // while expand runs.
                    this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        this.expander.options = currentPlaylist.options;
                        this.expander.flags = currentPlaylist.flags;
                        this.expander.mode = currentPlaylist.mode;
                        this.expander.extras = currentPlaylist.extras;
                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
            }
            else {
                playlist = null;
            }
            // A cancel during expansion discards the built playlist and reports the id taken
            // before expansion began.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, id);
                return;
            }
            if (playlist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    Radio222204_PlaylistManager.currentPlaylist = playlist;
                    expandedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.localBroadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving moves the status on to SAVING and then SAVED or ERROR_SAVING, so after a
                // save the persisted status is no longer EXPANDED.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, fileName);
                }
            }
            else {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, id);
            }
        }
        else if ("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist rejects a null current playlist or a missing file name with
            // ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(Radio222204_PlaylistManager.currentPlaylist, intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME"));
        }
        else {
            "com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.CANCEL".equals(action);
        }
    }
    
    /**
     * Runs on the main thread when the intent arrives, before it is queued. The CANCEL intent is
     * still passed to super, so it later reaches onHandleIntent, where it matches no handled
     * action and has no effect.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here so it takes effect while a queued job is still running
        if (intent != null && "com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader wraps a playlist being written and is left alone;
        // otherwise a running or pending loader is marked cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // The loader goes into the field before load starts so a CANCEL can reach it mid-read.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus failure;
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                // A cancelled or failed load returns null without changing the status.
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age disables the staleness check
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before the
                        // start, age exceeds the limit, status becomes STALE and null is returned;
                        // a timestamp in the future gives a negative age and is stale too.
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.createPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(failure);
        }
        return playlist;
    }
    
    /**
     * commit writes the preferences synchronously, so once this returns, getStatus calls elsewhere
     * see the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }
    
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the loader is replaced, so onDestroy sees SAVING and leaves this
        // loader running.
        this.setStatus(PlaylistStatus.SAVING);
        // The playlist is wrapped in a new loader stored in the field, replacing any loader from
        // an earlier LOAD.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
    
    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Every error carries the current status name so receivers can tell which step failed;
     * FILENAME and PLAYLIST_ID are added only when not null, so an empty file name is still sent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
}
