/*
 * Runs playlist requests one at a time on a worker thread. LOAD reads a stored playlist and checks
 * its age. EXPAND builds a new playlist from four string-array resources. SAVE writes the current
 * playlist to a file, and CANCEL stops work already under way. Each step records a PlaylistStatus
 * in a volatile field and in shared preferences, so the static helpers can report progress. The
 * current playlist is kept in a static field that LOAD and EXPAND fill and that EXPAND and SAVE
 * read. Results go out as local broadcasts, and AudioService hears of each new playlist before the
 * broadcast is sent.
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

public class Radio222213_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the status; the static readers and the running
     * service must both use it.
     */
    static final String PREFERENCES_IDENTIFIER = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager";
    private static final String STATUS_PREFERENCE = "STATUS";
    private static final String FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
    private static final String KEY_PREFIX = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.";
    private static final String LOAD = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Static so the playlist outlives the service instance, which stops once its queue is empty;
     * replaced after a successful load or expansion.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy, on the
     * main thread, read or change them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so a later LOAD, or an EXPAND with a playlist present,
     * handled by this same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Radio222213_PlaylistManager() {
        super("Radio222213_PlaylistManager");
    }

    /**
     * The zero max age makes loadPlaylist accept a stored playlist of any age; an intent without
     * the extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Radio222213_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio222213_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Falls back to UNKNOWN when nothing is stored; valueOf turns the text back into a constant,
     * so it must be a name written by saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_IDENTIFIER, 0);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file is
     * fresh enough; in those two cases it returns null and sets no status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    // The clock was read before loading, so age counts from the start of the load.
                    // Example: with the 86400000 ms default and a timestamp 3600000 ms before now,
                    // age is 3600000 and the playlist is FRESH; a timestamp later than now gives a
                    // negative age and STALE.
                    long age = now - this.playlistLoader.timestamp;
                    // A max age of zero or less accepts a stored playlist of any age.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.playlistLoader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent stores it and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so PLAYLIST_NOT_LOADED receivers can tell it
                // from ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * ERROR broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Each status change goes through here so the field and the stored preference match; the
     * static helpers see only the stored copy.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        this.saveStatus(STATUS_PREFERENCE, newStatus);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_IDENTIFIER, 0);
        if (sharedPreferences != null && (editor = sharedPreferences.edit()) != null) {
            editor.putString(name, status.name());
            editor.commit();
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name is always added and tells receivers which step failed; filename and
     * playlist id are added only when non-null, so receivers must allow them to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader still pending or running is cancelled unless the status is SAVING, when it is left
     * alone; a pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as a request arrives, while queued work waits, so CANCEL
     * takes effect during the current job instead of after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        // The intent is still passed on, so a CANCEL request is also queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * LOAD, EXPAND and SAVE each end with a stored status and a local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME);
                // Without the extra the max age is 86400000 ms, 24 hours; createLoadIntent always
                // sends 0.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over a result: a playlist just loaded is not published and
                    // CANCELLED_LOADING is reported, though AudioService may already have it.
                    if (!cancelled && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so a receiver calling
                                // getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(FILENAME, filename);
                                broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // No playlist and no cancel: the status left by loadPlaylist (STALE,
                            // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader failed)
                            // goes out with the filename.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(STATUS, this.status.name());
                            broadcastIntent.putExtra(FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a loaded playlist; with none, ERROR_EXPANDING is reported with
                // neither filename nor id.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each extra names a string-array resource; the arrays go to the expander in
                    // the order files, titles, descriptions, track types.
                    int filesId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename also passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A CANCEL that came earlier stops the expansion before any resource is read.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                // The expander gets the loaded playlist's id and title plus its
                                // options, flags, mode and extras before the arrays are expanded.
                                this.playlistExpander.options = playlist.options;
                                this.playlistExpander.flags = playlist.flags;
                                this.playlistExpander.mode = playlist.mode;
                                this.playlistExpander.extras = playlist.extras;
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel during expansion discards the
                    // result; a null result with no cancel is ERROR_EXPANDING.
                    if (this.playlistExpander == null || !this.playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, loadedPlaylist and the broadcast all use the
                            // expanded one.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Runs only after the new playlist is stored and broadcast, so a save
                            // failure leaves the expansion in place and is reported on its own.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE.equals(action)) {
                // Set here too because savePlaylist sets SAVING only when playlist and filename
                // are valid.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME));
            } else {
                CANCEL.equals(action);
            }
        }
    }
}
