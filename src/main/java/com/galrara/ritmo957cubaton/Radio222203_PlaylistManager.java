/*
 * Runs playlist jobs for one station in an IntentService. Each LOAD, EXPAND or SAVE intent is
 * handled in turn on the worker thread. A CANCEL intent is caught in onStartCommand on the main
 * thread, where it flags the running loader or expander and stops the service. A load reads the
 * saved playlist, checks its age and makes it the current playlist; an expand rebuilds the current
 * playlist from string-array resources and may then save it; a save writes the current playlist to
 * the named file. Each job records its progress through setStatus, which keeps the status both in
 * a field and in shared preferences, and error broadcasts carry the field's value, so the status
 * must be set before each broadcastError.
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
 * Radio222203's playlist jobs: load, expand, save and cancel, one at a time on the worker thread.
 * Results go out as local broadcasts, and the last status is kept in shared preferences.
 */
public class Radio222203_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names start with PREFIX; with its last dot cut off, it is also the name
     * of the preferences file that holds STATUS.
     */
    private static final String PREFIX = "com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.";
    /**
     * Extras use their own prefix, shared by requests and broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";

    /**
     * Static, so the current playlist outlives a service instance and other components can read it
     * through getCurrentPlaylist; LOAD and EXPAND replace it, SAVE writes it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read in onStartCommand on the main thread, hence volatile;
     * SAVE also replaces the loader with one that wraps the playlist to write.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL on the main thread; the worker checks it after a load and before an expand.
     */
    private volatile boolean cancelled;

    public Radio222203_PlaylistManager() {
        super("Radio222203_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** The last stored status, UNKNOWN when none is stored. */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Mode 0 is MODE_PRIVATE; this is the file setStatus writes, and a missing key reads as
        // UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0);
        return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** A load of the file with no age limit. */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Radio222203_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        // A MAX_AGE_MILLISECS of 0 turns off the age test, because loadPlaylist only checks age
        // for a positive limit.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once, while an earlier job may still run on the worker thread.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The loader is told through its state field and the expander through cancel();
                // onHandleIntent and expand read this back through isCancelled once the running
                // call returns.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The intent still goes on to super, so it is queued for onHandleIntent, which has no
            // branch for CANCEL and so does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        if ((PREFIX + "action.LOAD").equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding reports the job while it runs.
            setStatus(PlaylistStatus.LOADING);
            if (fileName == null || fileName.length() == 0) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            // Without the extra, the limit is 86400000 ms, which is one day; createLoadIntent
            // passes 0 for no limit.
            Playlist loaded = loadPlaylist(fileName, intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L));
            // A cancel wins over the load's result, even when loadPlaylist returned a playlist.
            if (cancelled || (loader != null && loader.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            } else if (loaded == null) {
                // loadPlaylist has already stored why it failed, and the answer carries that
                // status so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
                Intent answer = answer("PLAYLIST_NOT_LOADED", fileName);
                answer.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                broadcastManager.sendBroadcast(answer);
            } else {
                // Only a fresh, uncancelled playlist becomes current, and its id goes out with
                // PLAYLIST_LOADED.
                currentPlaylist = loaded;
                broadcastManager.sendBroadcast(answer("PLAYLIST_LOADED", fileName).putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loaded.id));
            }
        } else if ((PREFIX + "action.EXPAND").equals(action)) {
            expand(intent, fileName);
        } else if ((PREFIX + "action.SAVE").equals(action)) {
            // SAVE writes whatever playlist is current; with none, savePlaylist answers
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        }
    }

    /** Expands the current playlist from the track arrays that the intent names, then saves it if asked. */
    private void expand(Intent intent, String fileName) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist source = currentPlaylist;
        // A cancel that came before this job leaves the current playlist as it is.
        if (source == null || cancelled) {
            setStatus(cancelled ? PlaylistStatus.CANCELLED_EXPANDING : PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, (source != null) ? source.id : null);
            return;
        }
        Resources resources = getResources();
        // The expander gets the source's id and title here, and then its options, flags, mode and
        // extras.
        expander = new Playlist.PlaylistExpander(source.id, source.title);
        expander.options = source.options;
        expander.flags = source.flags;
        expander.mode = source.mode;
        expander.extras = source.extras;
        // The four extras name string-array resources, read here as files, titles, descriptions
        // and track types, in the order expand takes them.
        Playlist expanded = expander.expand(
                resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0)),
                resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0)),
                resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0)),
                resources.getStringArray(intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0))).build();
        // A cancel during expand discards the result and keeps the old playlist current.
        if (expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.id);
            return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService hears of the new playlist before it becomes current and before the
        // broadcast goes out.
        AudioService.onPlaylistExpanded(expanded);
        currentPlaylist = expanded;
        Intent answer = new Intent(PREFIX + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(answer.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expanded.id));
        // A save follows only with a non-empty file name and SAVE_AFTER_EXPANDING set; its own
        // status and broadcast then come after EXPANDED.
        if (fileName != null && fileName.length() > 0 && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false)) {
            savePlaylist(expanded, fileName);
        }
    }

    /** The saved playlist, or null with the status telling why: STALE, NOT_FOUND or ERROR_LOADING. */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        try {
            // The clock is read before loading, so the age counts from the start of this load.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // A cancelled load returns null with LOADING still stored; onHandleIntent then stores
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = now - loader.timestamp;
            // A timestamp in the future also counts as stale. With the one-day default, a file
            // saved 25 hours ago has an age of 90000000, which is above 86400000, so it is STALE.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || fileName.length() == 0) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field now holds a saver for this playlist, so a CANCEL during the save sets
        // that saver's state.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastManager.sendBroadcast(answer("PLAYLIST_SAVED", fileName));
        } catch (IOException e) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows.
        getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", status.name()).commit();
    }

    /**
     * Each answer is named PREFIX, then "broadcast.", then its kind; it has the default category
     * and the file name, which may be null.
     */
    private static Intent answer(String broadcast, String fileName) {
        Intent intent = new Intent(PREFIX + "broadcast." + broadcast).addCategory(Intent.CATEGORY_DEFAULT);
        return intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
    }

    private void broadcastError(String fileName, String playlistId) {
        // The STATUS extra is the field's value at this moment, which is why every caller sets the
        // status first.
        Intent intent = answer("ERROR", fileName).putExtra(EXTRA_PREFIX + "STATUS", status.name());
        // Only errors from expand name a playlist id.
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
