/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, driven by LOAD, EXPAND, SAVE and CANCEL actions built from a shared action prefix. Each
 * step records a PlaylistStatus in a volatile field and in shared preferences, so other components
 * can poll it through readStatus and the isLoadingOrExpanding-style helpers. Outcomes go out as
 * synchronous local broadcasts (loaded, expanded, saved, not loaded, error). A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests read.
 * CANCEL is handled in onStartCommand on the main thread by flagging and cancelling the loader or
 * expander in flight, and onHandleIntent checks for that after its work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio222236_PlaylistManager extends IntentService {
    /**
     * Mirrors the value last passed to setStatus; onDestroy reads it on the main thread while the
     * worker thread writes it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by CANCEL in onStartCommand and read on the worker thread in
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the most recent load or save, so that CANCEL and onDestroy can mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Holds the expander of the most recent EXPAND, so that CANCEL and onDestroy can cancel it
     * while expand is running.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so the playlist outlives a single service instance and can be read by EXPAND, SAVE
     * and other classes through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio222236_PlaylistManager() {
        super("Radio222236_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.";
    }

    /**
     * Passes a max age of 0, which loadPlaylist treats as "no age check", so any file that reads
     * without error is accepted as FRESH.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent it = new Intent(Radio222236_PlaylistManager.getActionPrefix() + "action.LOAD", null, context,
                Radio222236_PlaylistManager.class);
        it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", file);
        it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return it;
    }

    static void setCurrentPlaylist(Playlist pl) {
        Radio222236_PlaylistManager.currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return Radio222236_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the preference file and key that saveStatusPref writes, so any component sees the last
     * status set by the service; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager", 0);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                stat = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return stat;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus stat = readStatus(ctx);
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast method uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // if playlist manager is being killed cancel the loader if it's running, else do nothing
        //  in the case we're saving we want that operation to finish anyway
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
            playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio222236_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before the work starts so that pollers through
                // isLoadingOrExpanding see it for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when
                // the extra is absent, and createLoadIntent always sets it to 0.
                final long MAX_AGE_MILLISECS = intent.getLongExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist pl = loadPlaylist(filename, MAX_AGE_MILLISECS);
                    // Checked after loadPlaylist returns, so a CANCEL that arrives mid-load
                    // overrides whatever status loadPlaylist stored and turns the result into an
                    // error broadcast.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    // A null result means the file was stale, not found, failed or hit an I/O
                    // error; the not-loaded broadcast carries that status name (for example STALE
                    // or NOT_FOUND) so receivers can tell why.
                    if (pl != null) {
                        broadcastPlaylistLoaded(pl, filename);
                    } else {
                        // playlist is not loaded
                        Intent it = new Intent();
                        it.setAction(Radio222236_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        it.addCategory(Intent.CATEGORY_DEFAULT);
                        it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
                        it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
                        localBroadcastManager.sendBroadcastSync(it);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Radio222236_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                Playlist pl = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied once, so a later setCurrentPlaylist or broadcast
                // cannot swap the playlist partway through the expansion.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    // The playlist id is kept here so that the error broadcasts below can report
                    // it as PLAYLIST_ID.
                    final String lastTargetLanguage = current.id;
                    final int filesResID = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrsResID = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String mp3Filename = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
                    // The save flag is read only when the filename is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(mp3Filename) ? intent.getBooleanExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
                    // if user cancelled, then abort
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;

                    } else {
                        if (current != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // The expander goes into the field before expand runs, so
                                // onStartCommand and onDestroy can cancel it; it starts from the
                                // current id and title and copies options, source, flags and mode.
                                playlistBuilder = new Playlist.PlaylistExpander(current.id, current.title);
                                if (playlistBuilder != null) {
                                    final String[] files = r.getStringArray(filesResID);
                                    final String[] titles = r.getStringArray(titlesResID);
                                    final String[] descrs = r.getStringArray(descrsResID);
                                    final String[] trackTypes = r.getStringArray(trackTypesResID);
                                    playlistBuilder.options = current.options;
                                    playlistBuilder.source = current.source;
                                    playlistBuilder.flags = current.flags;
                                    playlistBuilder.mode = current.mode;
                                    // Runs synchronously on the worker thread and uses the four
                                    // string arrays read from the resource ids in the intent.
                                    pl = playlistBuilder.expand(files, titles, descrs, trackTypes).build();
                                }
                            }
                        }
                    }
                    // if we have been cancelled (THEN and NOW) then broadcast CANCEL
                    if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastTargetLanguage);
                    } else if (pl != null) {
                        // playlist expanded OK
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService, receivers and currentPlaylist all get the expanded
                        // playlist.
                        AudioService.onPlaylistExpanded(pl);
                        // The broadcast also replaces currentPlaylist. Saving comes afterwards, so
                        // receivers get the expanded playlist before the status moves on to
                        // SAVING.
                        broadcastPlaylistExpanded(pl);
                        if (saveAfterExpanding)
                            savePlaylist(pl, mp3Filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastTargetLanguage);
                    }
                } else {
                    // No current playlist to expand, so the error carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Radio222236_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
                // stores ERROR_SAVING and broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME"));
            } else if ((Radio222236_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // nothing to do here, cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while an earlier intent is still being handled on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio222236_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                // halt running loaders
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistBuilder != null)
                    playlistBuilder.cancel();
                // The CANCEL intent is still passed to super below and queued, where
                // onHandleIntent ignores it; stopSelf leads to onDestroy, which cancels any loader
                // or expander still running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the file, checks for cancellation, failure and age, and returns the playlist only when
     * it is fresh. Otherwise it returns null, with status set to ERROR_LOADING, STALE, NOT_FOUND
     * or left unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // milliseconds since epoch, UTC
                long when = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled()) {
                    return null;
                }
                if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // the age might be unknown, which is bad, so check for less than zero
                long millisSinceModified = when - playlistFile.timestamp;
                // A maxAgeMillis of zero or less turns off the age check entirely.
                if (maxAgeMillis > 0 && (millisSinceModified < 0 || millisSinceModified > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    final Playlist pl = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(pl);
                    return pl;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Refuses a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a loader and writes it, ending with SAVED and a saved broadcast, or
     * ERROR_SAVING and an error broadcast on IOException.
     */
    private void savePlaylist(Playlist pl, String mp3Filename) {
        if (pl != null) {
            if (mp3Filename == null || "".equals(mp3Filename)) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(mp3Filename, null);
            } else {
                setStatus(PlaylistStatus.SAVING);
                // Stored in playlistFile, so onDestroy sees status SAVING and does not cancel this
                // loader.
                playlistFile = new Playlist.PlaylistLoader(pl);
                if (playlistFile != null) {
                    try {
                        playlistFile.save(this, mp3Filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(mp3Filename);
                    } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(mp3Filename, null);
                    }
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(mp3Filename, null);
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored preference in step.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        saveStatusPref("STATUS", stat);
    }

    private void saveStatusPref(String key, PlaylistStatus stat) {
        SharedPreferences prefs = getSharedPreferences("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, stat.name());
                // commit writes synchronously, so the new status can be read through readStatus as
                // soon as setStatus returns.
                edit.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent it = new Intent();
        it.setAction(Radio222236_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        // sendBroadcastSync runs the receivers on this worker thread before it returns, so the
        // status they read is still the one just set.
        localBroadcastManager.sendBroadcastSync(it);
    }

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        if (pl != null) {
            Intent it = new Intent();
            it.setAction(Radio222236_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist get the playlist just
            // loaded.
            currentPlaylist = pl;
            it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
            it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            localBroadcastManager.sendBroadcastSync(it);
        }
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        if (pl != null) {
            Intent it = new Intent();
            it.setAction(Radio222236_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            it.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaces the playlist that was expanded, so a later EXPAND or SAVE works on the
            // expanded version.
            currentPlaylist = pl;
            it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", pl.id);
            localBroadcastManager.sendBroadcastSync(it);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent it = new Intent();
        it.setAction(Radio222236_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcastSync(it);
    }
}
