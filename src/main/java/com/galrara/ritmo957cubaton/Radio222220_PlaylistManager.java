/*
 * Loads a playlist from a file, expands the currently held playlist from string-array resources,
 * and saves it back, each chosen by the intent action. The work runs in onHandleIntent on the
 * service's single worker thread, one intent at a time. Cancellation takes a different path:
 * onStartCommand runs on the main thread, so it can set the cancelled flag and stop the current
 * loader and expander while an intent is still being handled. Load, expand and save record each
 * step with setStatus, both in the status field and in private SharedPreferences, which the static
 * read helpers query from other components. Results go out as synchronous local broadcasts. The
 * resulting playlist lives in the static loadedPlaylist, which expand and save read, so those
 * actions only have input after a load or setLoadedPlaylist.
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

public class Radio222220_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand sets this, and only to true, on ACTION_CANCEL; after that, loads and
     * expands checked in this instance end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * These hold the most recent loader and expander, shared with the main thread so that
     * onStartCommand and onDestroy can cancel them mid-work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast helper can
     * rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. A successful load or expand replaces it,
     * and expand and save take their input from it.
     */
    private static Playlist loadedPlaylist;

    /**
     * A max age of 0 makes load accept the file however old it is. A LOAD intent without this
     * extra would instead get the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio222220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The returned prefix is the common start of the ACTION_ and broadcast strings declared below.
     */
    public static String getActionPrefix() {
        return "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Reads the same preferences file and "STATUS" key that putStatus writes, and returns UNKNOWN
     * when nothing is stored yet. The stored text is always an enum name written by putStatus, so
     * valueOf can map it back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences;
        sharedPreferences = contextWrapper.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222220.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the two checks above, this reads persisted state, so it reflects the last step of any
     * instance, not just a running one.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    // Constructor
    public Radio222220_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio222220_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, a running loader is left alone so the save is not marked cancelled; in any
        // other status, a pending or running loader is set to CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            String filename;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 86,400,000 ms, used only when the extra is absent;
                // createLoadIntent always sends 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24);

                // A null or empty filename is rejected before any loader exists.
                if (filename == null || "".equals(filename)) {
                    // Error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = load(filename, maxAgeMilliseconds);
                }

                // The checks run in order: the service-wide flag, then the loader, then the
                // expander. The expander may be left over from an earlier EXPAND in this instance,
                // and if it was cancelled, this load also ends as CANCELLED_LOADING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loader != null && loader.isCancelled()) {
                    // The loader was cancelled in onStartCommand(Intent, int, int)
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (expander != null && expander.isCancelled()) {
                    // The expander was cancelled in onStartCommand(Intent, int, int)
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {
                        final Intent result = new Intent();
                        result.setAction(PLAYLIST_LOADED_BM);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // loadedPlaylist is assigned before sendBroadcastSync because that call
                        // runs receivers immediately on this thread, and they may call
                        // getLoadedPlaylist.
                        loadedPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcastSync(result);
                    }
                } else {
                    // A null result carries the status load set. For example, a file two days old
                    // under the one-day default yields STALE, and receivers get
                    // PLAYLIST_NOT_LOADED with status STALE.
                    final Intent result = new Intent();
                    result.setAction(PLAYLIST_NOT_LOADED_BM);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    if (filename != null) {
                        result.putExtra(EXTRA_FILENAME, filename);
                    }

                    broadcastManager.sendBroadcastSync(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] types;

                // Expand the loaded playlist
                Playlist compressedPlaylist = loadedPlaylist;

                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String playlistId;
                boolean savePlaylist;

                // Expanding needs a playlist already held in loadedPlaylist, from a load or
                // setLoadedPlaylist; without one the result is ERROR_EXPANDING.
                if (compressedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = compressedPlaylist.id;
                // Each of the four resource ids defaults to 0 when absent, and Resources does not
                // resolve id 0, so callers must supply all four.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag and a non-empty filename. A null filename
                // passes this check, but save then rejects it with ERROR_SAVING.
                savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    // The expander is stopped in onStartCommand(Intent, int, int) when cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (compressedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources == null) {
                        // Error
                    } else {
                        expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
                        if (expander != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            types = resources.getStringArray(trackTypesResId);

                            // Options, flags, mode and extras are copied from the compressed
                            // playlist onto the expander before expand runs.
                            expander.options = compressedPlaylist.options;
                            expander.flags = compressedPlaylist.flags;
                            expander.mode = compressedPlaylist.mode;
                            expander.extras = compressedPlaylist.extras;

                            playlist = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // Cancellation is checked again after expansion, so a cancel that arrives
                // mid-expand discards the built playlist.
                if (expander != null && expander.isCancelled()) {
                    // The expander is stopped in onStartCommand(Intent, int, int) when cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // The order on success is: EXPANDED, then AudioService is notified, then
                    // loadedPlaylist is replaced and the broadcast sent, and only then the
                    // optional save, which moves the status on to SAVING and then SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent result = new Intent();
                        result.setAction(PLAYLIST_EXPANDED_BM);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcastSync(result);
                    }

                    if (savePlaylist) {
                        save(playlist, filename);
                    }
                } else {
                    // Error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save the loaded playlist
                Playlist compressedPlaylist = loadedPlaylist;

                // The playlist is saved as it is now held; if nothing is held, save reports
                // ERROR_SAVING.
                save(compressedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing else to do here; the cancelled flag is set on onStartCommand(Intent, int, int)
            }
        }
    }

    /**
     * A null playlist or a null or empty filename fails at once. Otherwise a PlaylistLoader wraps
     * the playlist and is kept in the loader field, where onStartCommand and onDestroy can reach
     * it.
     */
    private void save(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            // Error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                // Error
            } else {
                try {
                    // SAVED and the PLAYLIST_SAVED broadcast follow only a save that returned
                    // normally; an IOException yields ERROR_SAVING and an error broadcast carrying
                    // the filename.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Could not save the file
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Cancel is handled here because the worker thread takes one intent at a time and would see
     * the CANCEL intent only after the current load or expand finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is executed on the main thread

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Mark the loader as cancelled
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Stop the expander
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }

        // The super call still queues the intent for onHandleIntent, where CANCEL does nothing
        // further.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancel, failure, stale, missing or unreadable file; each case except cancel
     * sets its own status.
     */
    private Playlist load(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader == null) {
            // Error
        } else {
            long now;
            long age;

            try {
                // The time is taken before loader.load, so a file's age is measured from when
                // loading started.
                now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled loader returns null and leaves the status at LOADING for
                // onHandleIntent to change. load itself may throw FileNotFoundException, which
                // maps to NOT_FOUND, or another IOException, which maps to ERROR_LOADING; the
                // FileNotFoundException catch must stay first because it is a subclass.
                if (loader.isCancelled()) {
                    // The loader was cancelled
                } else if (loader.isFailed()) {
                    // The loader failed
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // Compare the age of the loaded file to the maximum age allowed
                    age = now - loader.timestamp;

                    // With a positive max age, the age must lie between 0 and the maximum. For
                    // example, a timestamp 90,000,000 ms old against 86,400,000 gives STALE and
                    // null, and a timestamp later than now gives a negative age, also STALE.
                    if (maxAgeMilliseconds <= 0) {
                        // Always load the file, no matter how old
                    } else if (age < 0 || age > maxAgeMilliseconds) {
                        // The file is too old, don't load it
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } else {
                        // The file is not too old; load it
                    }

                    // AudioService is told about the new playlist here, before onHandleIntent
                    // stores it and sends PLAYLIST_LOADED.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // The file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Could not load the file
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent result = new Intent();
        result.setAction(PLAYLIST_SAVED_BM);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcastSync(result);
    }

    /**
     * The status extra comes from the field, so the caller must call setStatus first, as every
     * caller here does. The filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent result = new Intent();
        result.setAction(PLAYLIST_ERROR_BM);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcastSync(result);
    }

    /**
     * The field and the stored preference are updated together, so in-process reads and readStatus
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor ed;
        prefs = getSharedPreferences("com.galrara.ritmo957cubaton.Radio222220.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a readStatus call from elsewhere sees the new
                // value once setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * Senders and receivers must use these exact strings. Note that the EXTRA_ keys use a
     * different prefix from the ACTION_ and broadcast names.
     */
    private static final String ACTION_LOAD = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.action.LOAD";

    private static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.action.SAVE";

    private static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.action.CANCEL";

    // Broadcast messages
    private static final String PLAYLIST_LOADED_BM = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BM = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BM = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BM = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BM = "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.ERROR";
    /**
     * These two are public so receivers can read them. EXTRA_STATUS holds a PlaylistStatus name,
     * which PlaylistStatus.valueOf turns back into the enum.
     */
    public static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
}
