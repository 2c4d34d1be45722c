/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in
 * the status field and in private SharedPreferences, so the static readStatus helpers can report
 * progress to other components without a reference to the service. A successful load or expand
 * stores its result in the static currentPlaylist, which later EXPAND and SAVE requests read, so
 * one of them, or setCurrentPlaylist, must supply a playlist first. A CANCEL intent is caught in
 * onStartCommand on the main thread, marks the running loader or expander as cancelled and stops
 * the service.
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

public class Radio222228_PlaylistManager extends IntentService {
    /**
     * Static so that a playlist produced by one request is still available to later requests and
     * to getCurrentPlaylist after this service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * broadcastError copies its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Replaced on every load and save, so onDestroy and CANCEL can reach the operation that is
     * currently running.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
        return "com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.";
    }

    public Radio222228_PlaylistManager() {
        super("Radio222228_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which makes loadPlaylist skip the staleness check, so any file that
     * reads without error is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio222228_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the built playlist, or null when the file is stale, missing or unreadable, or when
     * the load was cancelled. The status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load leaves the caller's LOADING status for onHandleIntent to resolve.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Holds the start time. After the load, subtracting the file's timestamp turns it
                // into the file's age in milliseconds.
                long age = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed())) {
                    age -= playlistFile.timestamp;
                    // A max age of 0 or less turns the check off. With the one-day default of
                    // 86400000, a timestamp two days old gives an age of 172800000, which is above
                    // the limit, so the result is STALE and null. A timestamp in the future gives
                    // a negative age and is also STALE.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent stores it as
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from other read failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN until some service instance has written a status. The value persists across
     * service instances.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = wrapper.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222228.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPref != null) && (sharedPref.contains("STATUS"))) {
            return PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return defaultStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A null
     * playlist, a null or empty file name, or an IOException all end in ERROR_SAVING plus an ERROR
     * broadcast that carries the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean condition = false;
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistFile != null) {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    condition = true;
                    broadcastPlaylistSaved(fileName);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // condition becomes true only after save returns and the success broadcast is sent, so
        // every earlier exit reaches this error path.
        if (!condition) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Keeps the field and the SharedPreferences copy in step. broadcastError reads the field, so
     * callers set the status before broadcasting an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Radio222228_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus sees the new value as soon
     * as setStatus returns.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.galrara.ritmo957cubaton.Radio222228.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Either identifier may be null and is then left out. Load and save failures pass the file
     * name; expand failures pass the playlist id.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio222228_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, because every outcome path sends through it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs when the queue empties or after stopSelf from a CANCEL. A loader that is still running
     * or pending is marked cancelled unless the status is SAVING, so a save in progress is not
     * flagged. A running or pending expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time, and dispatches on LOAD, EXPAND or SAVE. Any
     * other action, including a queued CANCEL, does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            boolean cancellableOperation = true;
            if ((Radio222228_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
                // Without this extra the limit defaults to one day (86400000 ms); createLoadIntent
                // sends 0 instead.
                long maxAge = intent.getLongExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // The load counts as cancelled if the CANCEL flag is set or if the loader or a
                    // leftover expander reports cancelled. The result is then discarded and
                    // CANCELLED_LOADING is reported, even when a playlist was built.
                    if ((!this.cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) {
                        cancellableOperation = false;
                    }
                    if (cancellableOperation) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Radio222228_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
                            loadedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    // The playlist is null but the load was not cancelled, so whatever status
                    // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, travels in the
                    // STATUS extra.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Radio222228_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                // Reached only for a null or empty file name.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if ((Radio222228_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps one playlist in use for the whole expansion even if the
                // static field changes. The resource ids default to 0 when their extras are
                // absent.
                Playlist localPlaylist = currentPlaylist;
                if (localPlaylist != null) {
                    String playlistId = localPlaylist.id;
                    int filesResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // A null file name passes the empty check, so a save can still be requested;
                    // savePlaylist then rejects the name and reports ERROR_SAVING.
                    if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist pList = null;
                    // A CANCEL that reached this service instance earlier aborts before any
                    // expansion work starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, localPlaylist.id);
                        return;
                    } else if (localPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist inherits options, flags, ownerClass and
                                // mode from the current one. Its files, titles, descriptions and
                                // track types come from the four string-array resources.
                                expander.options = localPlaylist.options;
                                expander.flags = localPlaylist.flags;
                                expander.ownerClass = localPlaylist.ownerClass;
                                expander.mode = localPlaylist.mode;
                                pList = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a CANCEL can cancel the expander from
                    // the main thread while it runs.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (pList != null) {
                        // The status becomes EXPANDED, AudioService is notified and
                        // currentPlaylist is replaced before the optional save starts, so the save
                        // writes the newly expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pList);
                        if (pList != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(Radio222228_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = pList;
                            expandedIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", pList.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(pList, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // With no current playlist there is nothing to expand, and neither a file name nor
                // an id is available for the error broadcast.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            if ((Radio222228_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME"));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((Radio222228_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
