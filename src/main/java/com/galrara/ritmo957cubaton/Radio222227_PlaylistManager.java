/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each step twice: as a status persisted in shared preferences and as local
 * broadcasts. A load reads a playlist file, checks its age and publishes the result as the static
 * current playlist. A later expand or save intent then works on that shared playlist, so expand
 * needs a successful load first. Cancel intents are caught in onStartCommand on the main thread
 * and set the volatile flags and loader or expander state that the worker checks.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio222227_PlaylistManager extends IntentService
{
    public static final String ACTION_LOAD = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.action.LOAD";
    /**
     * ACTION_SAVE and ACTION_EXPAND are private, unlike ACTION_LOAD and ACTION_CANCEL, so only
     * code inside this class can name them when building an intent.
     */
    private static final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.action.CANCEL";

    /**
     * This preference file holds the status under STATUS_KEY; setStatus writes it and readStatus
     * reads it, so other components can check progress without binding to the service.
     */
    public static final String PREFERENCES_FILE = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager";
    public static final String STATUS_KEY = "STATUS";

    public static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";

    /**
     * These result actions go out through LocalBroadcastManager, so only receivers registered in
     * the same app process get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.ERROR";

    /**
     * Fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    /**
     * Static, so the playlist outlives a single service instance and a later expand or save intent
     * can use what an earlier load produced.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Radio222227_PlaylistManager()
    {
        super("Radio222227_PlaylistManager");
    }

    public static String getPreferencesName()
    {
        return PREFERENCES_FILE + ".";
    }

    //----------------------------------------------------------------------------------
    // Intent objects creation helper methods
    //----------------------------------------------------------------------------------

    static Intent buildLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist skip the age check, so the local copy loads however
        // old it is; an intent without this extra would get the 24-hour default in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio222227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Called in onHandleIntent(...) only
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        // Returns null on every outcome except a fresh load: FileNotFoundException gives
        // NOT_FOUND, other IOException gives ERROR_LOADING, a too-old file gives STALE, and a
        // cancelled or failed loader leaves the status at LOADING as the caller set it.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        try {
            if (loader != null) {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = now - loader.timestamp;
                    // Example: with the 24-hour default of 86,400,000 ms and a file written 25
                    // hours ago, fileAge is 90,000,000 and the file is STALE; a timestamp later
                    // than now gives a negative age, which is also STALE whenever maxAgeMillis is
                    // positive.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent makes it the
                        // current playlist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Falls back to UNKNOWN when no status has been stored yet; the stored string is always
        // written by putStatus as an enum name, so valueOf can map it back.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio222227_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, not the instance field, so they reflect the last
        // committed status, which may come from an earlier service instance.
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

    // -------------------------------------------------------------
    // IntentService and Service overridden methods
    // -------------------------------------------------------------

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, because every broadcast helper
        // uses it without a null check.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running save operation is left to complete; otherwise a running load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        //
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService hands intents to this method one at a time, so a load, an expand and a
        // save never overlap inside one service.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // if maxAgeMillis is positive, it will be interpreted as the max time in milliseconds
                // that the device local copy of the playlist file can stay alive. When the max age is
                // exceeded, the file shall be considered stale and won't be loaded.
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; buildLoadIntent
                // always sends 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * DateUtils.HOUR_IN_MILLIS);    // 24 hours
                // A missing or empty file name skips loading and is reported as ERROR_LOADING,
                // with no filename extra because broadcastError drops nulls.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
                    // Any of three cancel signals from onStartCommand discards the result: the
                    // cancelled flag, the loader's state or the expander's state.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so receivers
                                // that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                playlistLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            Intent playlistNotLoaded = new Intent();
                            playlistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // EXTRA_STATUS tells receivers why nothing loaded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcaster.sendBroadcast(playlistNotLoaded);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    String originalPlaylistId = currentPlaylist.id;
                    boolean save = false;
                    // The four resource ids name string arrays that are read below and passed to
                    // expand as files, titles, descriptions and track types, in that order.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistPath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path also passes this test, because "".equals(null) is false; a save
                    // then reaches savePlaylist, which rejects the null path with ERROR_SAVING.
                    if (!"".equals(playlistPath))
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (!cancelled) {
                        if (currentPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander copies the current playlist's id, title, options,
                                // order, mode and flags, so the expanded playlist keeps those
                                // settings.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.options = currentPlaylist.options;
                                    expander.order = currentPlaylist.order;
                                    expander.mode = currentPlaylist.mode;
                                    expander.flags = currentPlaylist.flags;
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        // The early return skips all later reporting, so CANCELLED_EXPANDING with
                        // the current id is the only broadcast for this request.
                        return;
                    }
                    // The expander is cancelled from onStartCommand on the main thread, so a
                    // cancel that arrives during expand lands here and reports with the id from
                    // before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else   {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is notified with the expanded playlist, which becomes
                            // current on the next lines.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                Intent playlistExpanded = new Intent();
                                playlistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                                playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(playlistExpanded);
                            }
                            // Saving runs after the expanded broadcast, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (save)
                                savePlaylist(playlist, playlistPath);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; if no load or expand has set one,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }

    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel takes effect even while
     * the worker is busy; the cancel intent is still queued and reaches onHandleIntent, which does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check if the intent is for a service stop command.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which checks the loader and expander again before
                // the service goes away.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // -------------------------------------------------------------
    // Internal methods
    // -------------------------------------------------------------

    private void savePlaylist(Playlist playlist, String filePath) {
        // A null playlist or a null or empty path is reported as ERROR_SAVING with whatever path
        // was given.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filePath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loader field, and onDestroy leaves it running because
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filePath, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory copy, which onDestroy and the broadcasts read, in step with the
     * persisted copy that readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows each setStatus call.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(ACTION_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSaved);
    }

    private void broadcastError(String filenameOrNull, String playlistIdOrNull) {
        Intent error = new Intent();
        error.setAction(ACTION_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers call setStatus before broadcastError, as
        // every call site here does.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filenameOrNull != null)
            error.putExtra(EXTRA_FILENAME, filenameOrNull);
        if (playlistIdOrNull != null)
            error.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
        broadcaster.sendBroadcast(error);
    }
}
