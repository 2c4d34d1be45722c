/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through synchronous local broadcasts. onHandleIntent dispatches on the
 * intent action: loads go through loadPlaylist, expansions build a new playlist from the current
 * one plus string-array resources, and saves write the current playlist through savePlaylist. Each
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * readStatus helpers can report progress without a service instance. Broadcasts carry only a
 * playlist id, and receivers fetch the playlist itself from the static currentPlaylist. Cancel
 * intents are handled on the main thread in onStartCommand, which flags the worker and stops the
 * service.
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
 * IntentService wrapper for loading Playlists in a background thread.
 */
public class Radio222218_PlaylistManager extends IntentService {
    /**
     * Prefix (action namespace) used for PlaylistManager actions and broadcasts.
     */
    public static String getActionPrefix() {
        // Every action and broadcast constant below begins with this string; the extra keys use a
        // different prefix.
        return "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.";
    }

    /**
     * Static, so it outlives individual service instances and other classes read it through
     * getCurrentPlaylist; onHandleIntent writes it on the worker thread just before sending the
     * loaded or expanded broadcast.
     */
    private static Playlist currentPlaylist;

    /**
     * @return The last Playlist that was loaded, expanded or set, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that a later ACTION_SAVE writes out or that a later
     * ACTION_EXPAND uses as its baseline.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Volatile because the worker thread assigns loader and expander while onStartCommand and
     * onDestroy read and cancel them on the main thread; loader is replaced by every load and
     * every save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate; every broadcast sent by this class goes through it, so none can be
     * sent before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Indicates whether a cancel request has been received
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
     * reply report it, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio222218_PlaylistManager() {
        super("Radio222218_PlaylistManager");
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * young enough; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with
     * the caller's LOADING status left as it was when the loader reports cancelled or failed
     * without throwing.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus failureStatus = null;
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age example: with maxAgeMillis 86400000 (one day) and a timestamp two days
                    // old, elapsedTime is 172800000 and the playlist is STALE; a timestamp later
                    // than now gives a negative elapsedTime and is STALE too, while maxAgeMillis
                    // of 0 or less accepts any age.
                    final long elapsedTime = now - loader.timestamp;
                    // expired?
                    if (maxAgeMillis <= 0 || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillis))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        failureStatus = PlaylistStatus.STALE;
                    }
                }
            } catch (final FileNotFoundException e) {
                // Caught before IOException because it is a subclass of it; a missing file becomes
                // NOT_FOUND rather than ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (failureStatus != null) {
                setStatus(failureStatus);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty fileName, or an IOException from save all fall through to
     * ERROR_SAVING and an ACTION_ERROR broadcast, which carries fileName only when it is non-null.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set before the loader field is replaced, and onDestroy skips loader
            // cancellation while the status is SAVING, so a service shutdown does not cancel the
            // saving loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                // The early return keeps a successful save from reaching the error path below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Intent constant used to broadcast that the PlaylistManagerService successfully saved its
     * playlist data.
     */
    static final String ACTION_PLAYLIST_SAVED = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Intent constant used to broadcast that the PlaylistManagerService was unable to load a playlist.
     */
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Intent constant used to broadcast that the PlaylistManagerService successfully loaded a playlist.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Intent constant used to broadcast that the PlaylistManagerService successfully expanded a playlist.
     */
    static final String ACTION_PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Intent constant used to broadcast that the PlaylistManagerService encountered an error.
     */
    static final String ACTION_ERROR = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.ERROR";

    /**
     * Intent constant used to load a playlist.  The resulting playlist is broadcast
     * using the intent constant specified by {@link #ACTION_PLAYLIST_LOADED}.  If it could not be
     * loaded, this is broadcast using {@link #ACTION_PLAYLIST_NOT_LOADED} or {@link #ACTION_ERROR}.
     */
    private static final String ACTION_LOAD = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.action.LOAD";

    /**
     * Intent constant used to save a playlist.  The result is broadcast using the intent
     * constant specified by
     * {@link #ACTION_PLAYLIST_SAVED}.  If an error occurs, the error is broadcast using
     * {@link #ACTION_ERROR}.
     */
    private static final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.action.SAVE";

    /**
     * Intent constant used to expand a playlist by augmenting it with string array resources.  The
     * "expanded playlist" is broadcast using the intent specified by {@link #ACTION_PLAYLIST_EXPANDED}.
     * If an error occurs, the error is broadcast using {@link #ACTION_ERROR}.
     */
    private static final String ACTION_EXPAND = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.action.EXPAND";

    /**
     * Intent constant used to signal the PlaylistManagerService to cancel any pending requests and exit.
     */
    private static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.action.CANCEL";

    /**
     * @return an Intent for Context intentContext to load the specified playlist file.
     */
    static Intent createLoadIntent(final Context intentContext, final String filename) {

        // Builds an explicit intent for this service; MAX_AGE_MILLISECS is 0, so loadPlaylist
        // skips its age check and accepts a saved file of any age.
        final Intent intent = new Intent(Radio222218_PlaylistManager.ACTION_LOAD, null, intentContext, Radio222218_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both busy checks read the persisted status rather than a live instance; EXPANDING counts as
     * both loading and saving, since an expansion can end in a save.
     */
    static boolean isBusyLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no STATUS key is stored. The stored text goes to valueOf, which throws
     * IllegalArgumentException for any name that is not a PlaylistStatus constant; setStatus only
     * writes name() values.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefsShared = contextWrapper.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager", Context.MODE_PRIVATE);
        if (prefsShared != null) {
            if (prefsShared.contains("STATUS")) {
                final String statusName = prefsShared.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * commit writes synchronously on the calling thread, so once setStatus returns, readStatus
     * called from another component sees the new value.
     */
    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefsShared = getSharedPreferences("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager", Context.MODE_PRIVATE);
        if (prefsShared != null) {
            final SharedPreferences.Editor editor = prefsShared.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored preference in step; it must run before broadcastError, which
     * reports the field's current value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcastSync(intent);
    }

    /**
     * Receivers must allow for the FILENAME and PLAYLIST_ID extras being absent, since each is
     * added only when non-null; the STATUS extra is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcastSync(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is cancelled by forcing its state to CANCELLED, except while the
     * status is SAVING, when loader holds the saving loader; a running or pending expander is
     * cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // cancel the action, unless we're just saving the file
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // cancel the action, in case it's still working in the background
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, handling one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // dispatch the requested action
            if (ACTION_LOAD.equals(action)) {
                // load playlist
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
                // The one-day default of 86400000 ms applies only when the extra is missing;
                // createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that did load is
                    // discarded as CANCELLED_LOADING if a cancel arrived meanwhile. cancelled is
                    // never cleared in this class, so once set it marks later loads on the same
                    // instance as cancelled too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // cancelled while loading
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // success
                        if (playlist != null) {
                            // send a broadcast that we're done with it
                            final Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // only broadcast Playlist id...
                            currentPlaylist = playlist;
                            reply.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
                            reply.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcastSync(reply);
                        }
                    } else {
                        // error: let UI know.
                        final Intent reply = new Intent();
                        reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the loader reported failure without throwing.
                        reply.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
                        reply.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcastSync(reply);
                    }
                } else {
                    // A null or empty filename is rejected before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand a loaded playlist with the specified string array resources
                setStatus(PlaylistStatus.EXPANDING);

                // The expansion starts from whichever playlist a load, an expansion or
                // setCurrentPlaylist stored last.
                final Playlist baseline = currentPlaylist;
                Playlist expanded = null;
                if (baseline != null) {
                    final String id = baseline.id;

                    // Each resource id defaults to 0 when its extra is missing; all four must name
                    // string-array resources, because getStringArray throws
                    // Resources.NotFoundException for an id it cannot find.
                    final int itemResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpanded = !"".equals(filename) && intent.getBooleanExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before this point ends the request as
                    // CANCELLED_EXPANDING without reading any resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseline.id);
                        return;
                    } else {
                        if (baseline != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(baseline.id, baseline.title);
                                if (expander != null) {
                                    // expand the loaded playlist by adding the specified files
                                    final String[] items = resources.getStringArray(itemResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] description = resources.getStringArray(descResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypeResId);

                                    // The expander keeps the baseline's id and title and takes its
                                    // options, flags, mode and extras before expand adds the
                                    // resource arrays.
                                    expander.options = baseline.options;
                                    expander.flags = baseline.flags;
                                    expander.mode = baseline.mode;
                                    expander.extras = baseline.extras;

                                    expanded = expander.expand(items, titles, description, trackTypes).build();
                                }
                            }
                        }
                    }
                    // An expander cancelled by onStartCommand or onDestroy during expand is
                    // reported as CANCELLED_EXPANDING, even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            // broadcast event
                            final Intent reply = new Intent();
                            reply.setAction(ACTION_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the synchronous broadcast, as in the load path, so
                            // receivers can read the expanded playlist.
                            currentPlaylist = expanded;
                            reply.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcastSync(reply);
                        }
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveExpanded) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // Nothing has been loaded or set yet, so there is no baseline, and the error
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when the worker reaches this intent, which
                // may be a newer playlist than the one that was current when the intent was sent.
                setStatus(PlaylistStatus.SAVING);
                // serialize the current playlist, i.e. the one most recently loaded or expanded
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the worker reaches it, so a cancel
     * can interrupt a request that is already being handled. The cancel intent still goes to super
     * and is queued, but onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel any pending or active request
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // close the service, preferably ASAP
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
