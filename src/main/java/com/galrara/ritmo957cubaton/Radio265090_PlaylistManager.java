/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a synchronous local broadcast. Every step goes through setStatus, which
 * keeps a PlaylistStatus in a volatile field and also writes it to shared preferences. From there,
 * readStatus and the isExpanding-style helpers read it for other components. A successful load or
 * expansion is kept in the static currentPlaylist, which EXPAND and SAVE work on, so a load or a
 * call to setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand on the main
 * thread: it marks the running loader or expander and the cancelled flag, so the worker reports a
 * CANCELLED status instead of success.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio265090_PlaylistManager extends IntentService {

    /**
     * Actions and broadcast names share this prefix, while extras use EXTRA_PREFIX, so senders and
     * receivers must use the full constants rather than rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Key, inside the preference file named by ACTION_PREFERENCE_NAME, under which the status
     * enum's name is stored.
     */
    public static final String STATUS_NAME = "STATUS";
    public static final String ACTION_PREFERENCE_NAME = "com.galrara.ritmo957cubaton.Radio265090.PlaylistManager";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it is shared by every instance of the service and outlives a stopped service for
     * as long as the process lives. It is set after a successful load or expansion and read by
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Once true, it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last status passed to setStatus. Error and not-loaded broadcasts send its name, so
     * it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields rather than locals so that onStartCommand and onDestroy, running on the main
     * thread, can mark the work in progress as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Radio265090_PlaylistManager() {
        super("Radio265090_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context applicationContext, final String filename) {
        // A max age of 0 switches off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra gets the one-day default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(applicationContext, Radio265090_PlaylistManager.class);
        intent.putExtra(Radio265090_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio265090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // try to create a loader with the given inputs and load the filename

        final Context applicationContext = this;
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // Taken before the load, so the age is measured against the moment loading began.
            long now = System.currentTimeMillis();
            loader.load(applicationContext, filename);
            // A failed open sets ERROR_LOADING. A cancelled open leaves LOADING, which the caller
            // replaces with CANCELLED_LOADING.
            if (loader.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.isFailed())
                return null;

            // Example: with the default max age of 86,400,000 ms, a file stamped 3,600,000 ms
            // before now is accepted and one stamped 90,000,000 ms before is STALE. A timestamp
            // later than now gives a negative age, which is also STALE. With maxAgeMillis 0 the
            // check is skipped.
            long age = now - loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // load the playlist
            playlist = loader.createPlaylist(applicationContext);

            // FRESH is set and the audio service receives the playlist before the caller
            // broadcasts PLAYLIST_LOADED.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component with a context, not only from
     * this service. Returns UNKNOWN when nothing has been stored yet. Stored values always come
     * from name() in saveStatus, so valueOf turns them back.
     */
    static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFERENCE_NAME, 0);
        if (prefs != null && prefs.contains(STATUS_NAME)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, this reflects the last status written to preferences, which
     * remains until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Handle action Save in the provided background thread with the provided
     * parameters.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or a null or empty filename ends at ERROR_SAVING, with an error
        // broadcast carrying whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set here as well as in onHandleIntent because the expand path calls this method
        // directly. onDestroy checks for SAVING so that it does not cancel the loader mid-save.
        setStatus(PlaylistStatus.SAVING);

        // try to create a loader for this playlist and save it to filename
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        // The loader built around the given playlist replaces the loader field, where
        // onStartCommand's cancel can reach it.
        try {
            Context applicationContext = this;
            loader.save(applicationContext, filename);

            // On success the method returns right after broadcasting. An IOException falls through
            // to ERROR_SAVING and an error broadcast.
            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates both the in-memory field, used for broadcast extras, and the preference copy read by
     * readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Radio265090_PlaylistManager.STATUS_NAME, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // broadcast a PLAYLIST_SAVED intent
        Intent localIntent = new Intent();
        localIntent.setAction(Radio265090_PlaylistManager.PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_FILENAME, filename);
        // sendBroadcastSync runs the registered receivers on this worker thread before returning,
        // so they see the status and the current playlist as they are at this moment.
        broadcastManager.sendBroadcastSync(localIntent);
    }

    /**
     * Stores the enum's name so readStatus can turn it back with valueOf. commit writes
     * synchronously, so the new value is visible once setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(ACTION_PREFERENCE_NAME, 0);
        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so intents can only be handled after onCreate
        // has set it, which the service lifecycle provides.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is pending or running is marked CANCELLED unless a save is under way, so a
     * save is left to finish. An unfinished expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel any loader or expander operations
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Callers set the status first, since this broadcast carries its name as the reason. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent localIntent = new Intent();
        localIntent.setAction(Radio265090_PlaylistManager.ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlist_id != null)
            localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcastSync(localIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored before the filename is checked, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(Radio265090_PlaylistManager.EXTRA_FILENAME);
            // When the extra is absent, the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
            // day. createLoadIntent sends 0 to turn the check off.
            final long maxAgeMillis = intent.getLongExtra(Radio265090_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Any of the three cancellation signals turns the result into CANCELLED_LOADING, even
            // when a playlist was loaded.
            if (!(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                if (playlist != null) {
                    // broadcast a PLAYLIST_LOADED intent
                    Intent localIntent = new Intent();
                    localIntent.setAction(Radio265090_PlaylistManager.PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the synchronous broadcast so that receivers can read it through
                    // getCurrentPlaylist.
                    Radio265090_PlaylistManager.currentPlaylist = playlist;
                    localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_FILENAME, filename);
                    localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcastSync(localIntent);
                } else {
                    // broadcast a PLAYLIST_NOT_LOADED intent
                    Intent localIntent = new Intent();
                    localIntent.setAction(Radio265090_PlaylistManager.PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_STATUS, status.name());
                    localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcastSync(localIntent);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Persisted first, so isExpanding and the combined checks report true while resources
            // are read and the playlist is built.
            setStatus(PlaylistStatus.EXPANDING);

            // This local snapshot of the static field fixes which playlist is expanded, even if
            // setCurrentPlaylist is called meanwhile.
            Playlist currentPlaylist = Radio265090_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Playlist playlist = null;
            String playlistId = currentPlaylist.id;

            // Each id must name a string-array resource. An absent extra yields 0, which is not a
            // valid resource id.
            final int filesResId = intent.getIntExtra(Radio265090_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Radio265090_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Radio265090_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Radio265090_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Radio265090_PlaylistManager.EXTRA_FILENAME);
            // Example: EXTRA_SAVE_AFTER_EXPANDING true with filename "" gives false, so there is
            // no save. With no filename extra, the null passes this test and savePlaylist then
            // reports ERROR_SAVING.
            final boolean savePlaylist = !"".equals(filename) &&
                    intent.getBooleanExtra(Radio265090_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before expansion started ends here, without touching
            // resources.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else {
                // expand the current playlist with the track lists from the given resources
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies these settings so the expanded playlist keeps the current
                        // playlist's options, flags, mode and extras.
                        expander.options = currentPlaylist.options;
                        expander.flags = currentPlaylist.flags;
                        expander.mode = currentPlaylist.mode;
                        expander.extras = currentPlaylist.extras;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Checked before the result, so a cancel during expansion wins over a playlist that
            // was still built.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // This receives the expanded playlist. The static field is switched to it below.
                AudioService.onPlaylistExpanded(playlist);

                // broadcast a PLAYLIST_EXPANDED intent
                Intent localIntent = new Intent();
                localIntent.setAction(Radio265090_PlaylistManager.PLAYLIST_EXPANDED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Radio265090_PlaylistManager.currentPlaylist = playlist;
                localIntent.putExtra(Radio265090_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcastSync(localIntent);

                // Runs after the expanded broadcast, so the status moves from EXPANDED to SAVING,
                // then to SAVED or ERROR_SAVING.
                if (savePlaylist)
                    savePlaylist(playlist, filename);
            } else {
                // Reached when getResources returned null and no playlist was built.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(Radio265090_PlaylistManager.EXTRA_FILENAME);
            // Saves whatever the static field holds. With no playlist loaded yet, this reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the start request arrives, before it is queued, so a CANCEL
        // acts while the worker is still busy with an earlier intent.
        final String action = intent != null ? intent.getAction() : null;
        if (intent != null && ACTION_CANCEL.equals(action)) {
            // cancel any loader or expander operations
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();

            // Stops the service, which leads to onDestroy. The CANCEL intent is still handed to
            // super below, and onHandleIntent does nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
