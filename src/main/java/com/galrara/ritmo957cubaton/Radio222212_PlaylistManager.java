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
 * Runs load, expand and save requests one at a time on the IntentService worker thread, reports
 * each outcome as a local broadcast, and persists the latest status to SharedPreferences so other
 * components can read it without binding.
 */
public class Radio222212_PlaylistManager extends IntentService {
    /** The status of the playlist management action about to be, being, or last carried out. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Loads the Playlist from a file or saves it to one. */
    private volatile Playlist.PlaylistLoader playlistStore;

    /** Expands the current Playlist. */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** The Playlist most recently loaded or expanded by this service. */
    private static Playlist currentPlaylist;

    /** Sends the results of operations. */
    private LocalBroadcastManager localBroadcastManager;
    
    /** Keys for SharedPreferences. */
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String PREFS_KITTIWAKE = "com.galrara.ritmo957cubaton.Radio222212.PlaylistManager";

    /** Set once a cancel request has been received. */
    private volatile boolean cancelled;
    
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_PREFIX =  "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    public static final String  BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String  BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String  BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String  BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String  BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public Radio222212_PlaylistManager() {
        super("Radio222212_PlaylistManager");
    }

    /**
     * Creates a load intent with no maximum age.
     *
     * @param context the context
     * @param filename the filename
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename){
        // A maximum age of 0 disables the staleness check in loadPlaylist, so the file is accepted
        // however old it is.
        long maxAgeMillis = 0;
        Intent intent = new Intent(
            ACTION_LOAD, null, context, Radio222212_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }
    
    /**
     * Loads a Playlist from a file, unless it is older than maxAgeMillis.
     *
     * @param filename the path of the file to load the Playlist from
     * @param maxAgeMillis the duration after which a playlist is out of date; 0 or less for no limit
     * @return the loaded Playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                long now = System.currentTimeMillis();
                // The current time is taken before the header is read, so the age is measured
                // against the moment loading started.
                this.playlistStore.load(this, filename);

                // Go on only if loading was neither interrupted nor finished.
                if (!this.playlistStore.isCancelled() &&
                        !this.playlistStore.isFailed()) {
                    // A negative age means the stored creation time is in the future; with a limit
                    // set, that is treated as stale as well.
                    long age = now - this.playlistStore.timestamp;
                    // Only a positive maxAgeMillis enforces an age limit; a stale playlist leaves
                    // the result null, so the caller broadcasts NOT_LOADED with status STALE.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Read in the rest of the Playlist.
                        playlist = this.playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the caller publishes the playlist as
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the PlaylistStatus from the latest Playlist-handling-related action.
     *
     * @param context the Context whose SharedPreferences to read from
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus fallbackStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_KITTIWAKE, MODE_PRIVATE);
        // With no stored status yet, UNKNOWN is returned instead of the default string being
        // parsed.
        if ((prefs == null) || (!prefs.contains(PREF_KEY_STATUS))){
            return fallbackStatus;
        }
        String status = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored text is not a current
        // PlaylistStatus constant name.
        return PlaylistStatus.valueOf(status);
    }
    
    public static String getActionPrefix(){
        return "com.galrara.ritmo957cubaton.Radio222212.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist the Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is the service currently saving or expanding a Playlist?
     *
     * @param context the Context in whose SharedPreferences to read from
     * @return true if saving or expanding was cued up or underway, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context){
        boolean savingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)){
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }
    
    /**
     * Is the service currently loading (a Playlist from a file) or expanding (a Playlist loaded from a file)?
     *
     * @param context the Context in whose SharedPreferences to read from
     * @return true if loading or expanding was cued up or underway, false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        boolean loadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)){
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    /**
     * Is the service currently expanding a Playlist?
     *
     * @param context the Context in whose SharedPreferences to read from
     * @return true if expanding was cued up or underway, false otherwise
     */
    static boolean isExpanding(ContextWrapper context){
        boolean expanding = false;
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.EXPANDING){
            expanding = true;
        }
        return expanding;
    }
    
    /**
     * Saves a Playlist to the file specified by filename.
     *
     * @param playlist the Playlist to save
     * @param filename the name of the file to save to
     */
    private void savePlaylist(Playlist playlist, String filename){
        // A null or empty filename, or a null playlist, falls through to the ERROR_SAVING
        // broadcast below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))){
            setStatus(PlaylistStatus.SAVING);
            this.playlistStore = new Playlist.PlaylistLoader(playlist); 
            if (this.playlistStore == null){
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error broadcast that follows; a failed save drops
                // through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // If either Playlist or filename is null or empty or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Must broadcast a playlist save error with no playlist id as one may not exist.
        broadcastError(filename, null);
    }
    
    /**
     * The field is set first so broadcasts sent right after see the new status, and it is also
     * written to preferences for the static getStatus readers.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        writeStatusPref(PREF_KEY_STATUS, status);
    }

    /**
     * Broadcast playlist saved.
     *
     * @param filename the filename
     */
    private void broadcastPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.localBroadcastManager.sendBroadcastSync(intent);
    }

    /**
     * Writes the name of the status to SharedPreferences with the key.
     *
     * @param key the key
     * @param status the status
     */
    private void writeStatusPref(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(PREFS_KITTIWAKE, MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null){
                editor.putString(key, status.name());
                // commit() writes synchronously, so a caller of getStatus sees the new value as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts an error along with the current status.
     *
     * @param filename the file name, or null
     * @param playlistId the playlist id, or null
     */
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners tell error kinds apart by this status name, so setStatus must be called before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.localBroadcastManager.sendBroadcastSync(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Stop loading that is still going on.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null)){
            if (this.playlistStore.isRunning() || this.playlistStore.isPending()){
                // Cancelling is done by setting the loader state directly rather than by a method
                // call.
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop expanding that is still going on.
        if ((this.playlistExpander != null) && 
                (this.playlistExpander.isRunning() || this.playlistExpander.isPending())){
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Manage loading of playlist.
            if (ACTION_LOAD.equals(action)) { 
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without this extra gets a 24-hour limit (24 * 60 * 60 * 1000 =
                // 86,400,000 ms); createLoadIntent always sets 0, meaning no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null) || ("".equals(filename))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                
                // Cancellation is checked after loading so that a cancel arriving mid-load yields
                // CANCELLED_LOADING instead of a loaded or not-loaded result.
                if (cancelled || 
                        ((this.playlistStore != null) && this.playlistStore.isCancelled()) ||
                        ((this.playlistExpander != null) &&  this.playlistExpander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    // A null result covers stale, not found, I/O error and unfinished loads; the
                    // status extra tells them apart.
                    if (playlist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        this.localBroadcastManager.sendBroadcastSync(notLoadedIntent);
                        return;
                    } else {
                        Intent loadedIntent = new Intent();
                        if (playlist != null){
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed load keeps
                            // the previous playlist available for expand and save.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcastSync(loadedIntent);
                        }
                        return;
                    }
                }
            }
            // Manage expanding of playlist.
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // The Playlist to expand.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;
                // Each resource id defaults to 0 when missing, and getStringArray then throws
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expanding needs the flag set and a filename that is not empty; a
                // null filename still passes this test and then fails in savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist copiedPlaylist;
                if (cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylist.id);
                    copiedPlaylist = null;
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null){
                        // Abandon the old playlistExpander, if any
                        this.playlistExpander = new Playlist.PlaylistExpander(
                                originalPlaylist.id, originalPlaylist.title);
                        if (this.playlistExpander != null) {
                            // Set up the paths and other details of the files to be added.
                            String[] filePaths = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Carry over the "more info" details of the original Playlist.
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            expander.options = originalPlaylist.options;
                            expander.flags = originalPlaylist.flags;
                            expander.mode = originalPlaylist.mode;
                            expander.extras = originalPlaylist.extras;
                            copiedPlaylist = expander
                                    .expand(filePaths, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            copiedPlaylist = null;
                        }
                    } else {
                        copiedPlaylist = null;
                    }
                }
                // A cancel that lands during build() is caught here and overrides a successful
                // result.
                if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                } else {
                    if (copiedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(copiedPlaylist);

                        Intent expandedIntent = new Intent();
                        if (copiedPlaylist != null){
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded copy becomes currentPlaylist before saving, so a later
                            // ACTION_SAVE writes the expanded version.
                            currentPlaylist = copiedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, copiedPlaylist.id);
                            this.localBroadcastManager.sendBroadcastSync(expandedIntent);
                        }
                        if (saveAfterExpanding){
                            savePlaylist(copiedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
            }
            // Manage saving of playlist.
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports ERROR_SAVING itself if currentPlaylist is null or the
                // filename is empty.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /* Handles cancel requests as soon as they arrive, before any queued Intent is handled.
     * 
     * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(android.content.Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while an earlier intent is still being handled on the worker thread.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            // The flag is never cleared, so it affects every intent this service instance handles
            // afterward.
            this.cancelled = true;
            if (this.playlistStore != null){
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null){
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued through the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
