/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, while cancel requests are handled at once on the main thread in onStartCommand. Progress
 * is kept in a volatile status field and also written to shared preferences, so the static helpers
 * can report it from any component. Results go out as synchronous local broadcasts carrying the
 * status name, file name or playlist id. A static currentPlaylist is set by a successful load or
 * expand and read by expand and save, so a load or setCurrentPlaylist has to come before either of
 * them.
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
 * This class coordinates the operation of Playlist loading, saving, and
 * expanding inside a single background thread.
 */

public class Radio227552_PlaylistManager extends IntentService {

    /**
     * Actions matched in onHandleIntent; ACTION_CANCEL also reaches onStartCommand, which is where
     * it does its work.
     */
    private static final String ACTION_LOAD = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent through broadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action and broadcast strings, so they do not start
     * with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is stored under PREF_KEY_STATUS as the enum name and turned back into an enum by
     * readStatus with valueOf.
     */
    private static final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Default maximum age used when a load intent has no EXTRA_MAX_AGE_MILLISECS; createLoadIntent
     * always sets 0, which turns the age check off.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static so the playlist outlives each service instance and can be reached by the static
     * getters; load and expand write it, expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses it on the worker thread; the same field holds the loader for both loading and saving.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true in onStartCommand and never set back in this class, so every later intent
     * handled by the same instance sees it.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in memory for broadcasts and onDestroy; setStatus also copies it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
        Static helper methods.
     */

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the stored playlist whatever its age.
        Intent result = new Intent(ACTION_LOAD, null, context, Radio227552_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }


    /**
     * Returns UNKNOWN when the key is absent; a stored name that matches no constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            String txt_status = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            //convert the String to an Enum
            result = PlaylistStatus.valueOf(txt_status);
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * These checks read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Same prefix as the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.";
    }

    /*
        Constructors and lifecycle methods.
     */

    public Radio227552_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Radio227552_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because it needs a Context; every broadcast sent by this service goes
        // through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not cut off; a running
        // or pending load is marked cancelled directly.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null) {
            if (this.playlistStore.isRunning() || this.playlistStore.isPending()) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /*
        Overridden methods.
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // load.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {

                    // loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns null
                    // unless the playlist was fresh.
                    Playlist playlist = this.loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked three ways: the request flag, the loader state, and
                    // an expander that may remain from an earlier expand on this instance.
                    if (!this.cancelRequested && (this.playlistStore == null || !this.playlistStore.isCancelled())
                            && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loaded_intent = new Intent();
                                loaded_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the synchronous send, so
                                // receivers that call getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                loaded_intent.putExtra(EXTRA_FILENAME, filename);
                                loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcastSync(loaded_intent);
                            }
                        } else {
                            Intent not_loaded_intent = new Intent();
                            not_loaded_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded; if the loader reports
                            // failure without an exception, the status is still LOADING.
                            not_loaded_intent.putExtra(EXTRA_STATUS, this.status.name());
                            not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcastSync(not_loaded_intent);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    // Reached for a missing or empty file name; nothing is read.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                 this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is current; with none, the else branch
                // reports ERROR_EXPANDING with no id.
                Playlist original_playlist = currentPlaylist;
                if (original_playlist != null) {
                     String playlist_id = original_playlist.id;
                     Playlist expanded_playlist = null;
                     // Missing resource extras give 0, which is not a valid resource id, so
                     // getStringArray would throw Resources.NotFoundException.
                     int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                     int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                     int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                     int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                     String save_after_filename = intent.getStringExtra(EXTRA_FILENAME);
                     // A null file name passes the empty check, so save_after rests on the boolean
                     // extra alone; savePlaylist then rejects the null name and reports
                     // ERROR_SAVING.
                     boolean save_after = !"".equals(save_after_filename) &&
                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                     // A cancel that arrived before this intent stops expansion before any
                     // resources are read.
                     if (this.cancelRequested) {
                         this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         this.broadcastError(null, original_playlist.id);
                         return;
                     } else if (original_playlist != null) {
                         Resources res = this.getResources();
                         if (res != null) {
                             // The expander starts from the original id and title, and the extras,
                             // options, flags and mode copied below carry the original settings
                             // into the built playlist.
                             this.playlistExpander = new Playlist.PlaylistExpander(original_playlist.id, original_playlist.title);
                             if (this.playlistExpander != null) {
                                 String[] files = res.getStringArray(files_res_id);
                                 String[] titles = res.getStringArray(titles_res_id);
                                 String[] descriptions = res.getStringArray(descriptions_res_id);
                                 String[] track_types = res.getStringArray(track_types_res_id);
                                 this.playlistExpander.extras = original_playlist.extras;
                                 this.playlistExpander.options = original_playlist.options;
                                 this.playlistExpander.flags = original_playlist.flags;
                                 this.playlistExpander.mode = original_playlist.mode;
                                 // The four arrays are handed to expand together, read from the
                                 // resource ids in the intent.
                                 expanded_playlist = this.playlistExpander.expand(files, titles, descriptions, track_types).build();
                             }
                         }
                     }
                     // A cancel wins over a built result: even if expand returned a playlist, it
                     // is dropped and CANCELLED_EXPANDING is reported.
                     if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                         this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                         this.broadcastError(null, playlist_id);
                     } else if (expanded_playlist != null) {
                         this.setStatus(PlaylistStatus.EXPANDED);
                         // AudioService is told about the expanded playlist before currentPlaylist
                         // is switched to it.
                         AudioService.onPlaylistExpanded(expanded_playlist);
                         if (expanded_playlist != null) {
                             Intent expanded_intent = new Intent();
                             expanded_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                             expanded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                             // As with loading, the static playlist is switched before the
                             // synchronous broadcast goes out.
                             currentPlaylist = expanded_playlist;
                             expanded_intent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                             this.broadcastManager.sendBroadcastSync(expanded_intent);
                         }
                        // The save runs on the same worker thread, so status moves from EXPANDED
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (save_after) {
                            this.savePlaylist(expanded_playlist, save_after_filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                         this.broadcastError(null, playlist_id);
                     }
                 } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist ends in ERROR_SAVING and an error
                // broadcast.
                this.savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
     * or expand is still running instead of waiting its turn.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelRequested = true;
                if (this.playlistStore != null) {
                    // Marking the loader cancelled makes the isCancelled checks in loadPlaylist
                    // and onHandleIntent take the cancelled path.
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // The super call still queues the intent, so a cancel also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
        Private methods.
     */

    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist result = null;
        // A new loader for each request, kept in the field so cancel and onDestroy can reach it.
        this.playlistStore = new Playlist.PlaylistLoader();

        if (this.playlistStore != null) {
            try {
                // The time is taken before load, so the age is measured from when the request
                // started.
                final long now_millisecs = System.currentTimeMillis();
                this.playlistStore.load(this, filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {

                    // Example: with a max of 86400000 and a timestamp two hours old, age 7200000
                    // is fresh; at 25 hours, 90000000 exceeds the max and the status becomes
                    // STALE. A timestamp in the future gives a negative age, which counts as stale
                    // unless the max is 0 or less.
                    long age_millisecs = now_millisecs - this.playlistStore.timestamp;
                    //only parse if playlist is not stale
                    if (max_age_millisecs <= 0L || (age_millisecs >= 0L && age_millisecs <= max_age_millisecs)) {

                        // The playlist is built only for fresh data; stale data leaves the result
                        // null.
                        result = this.playlistStore.createPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                         // AudioService hears about the playlist before onHandleIntent makes it
                         // current and broadcasts it.
                         AudioService.onPlaylistLoaded(result);

                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Any failure, including a null playlist, a null or empty name or a write error, ends in
     * ERROR_SAVING plus an error broadcast carrying the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in playlistStore while writing, so onDestroy sees SAVING and does not cancel
            // it.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore != null) {
                try {
                    this.playlistStore.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first, so broadcasts sent afterwards carry the new name, and then it is
     * persisted.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; its boolean result is not checked.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcastSync(intent);
    }

    /**
     * The status name carries the reason; the file name and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        this.broadcastManager.sendBroadcastSync(intent);
    }

}
