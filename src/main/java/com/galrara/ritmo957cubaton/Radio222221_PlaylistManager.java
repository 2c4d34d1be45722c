/*
 * Runs playlist work on the IntentService worker thread. LOAD intents read a playlist file, EXPAND
 * builds a larger playlist from the cached current playlist plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers such as isLoading can check progress from any
 * ContextWrapper. Results go out as local broadcasts whose action and extra names are built from
 * getActionPrefix and EXTRA_PREFIX; loaded or expanded playlists are also handed to AudioService
 * and cached in the static currentPlaylist. A CANCEL intent is acted on in onStartCommand, which
 * flags the service and the active loader or expander and then stops the service.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galrara.ritmo957cubaton.Playlist.PlaylistExpander;
import com.galrara.ritmo957cubaton.Playlist.PlaylistLoader;
import com.galrara.ritmo957cubaton.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields are shared between
 * those threads.
 */
public class Radio222221_PlaylistManager extends IntentService {

    /**
     * Extra keys use this prefix, which differs from the action prefix returned by
     * getActionPrefix, so senders and receivers must build extra names from this constant.
     */
    private static final String EXTRA_PREFIX
        = "com.galrara.ritmo957cubaton.PlaylistManager.";

    /**
     * Name of the preferences file that holds the STATUS entry; readStatus and putStatus both rely
     * on it.
     */
    private static final String PREFERENCES_NAME
        = "com.galrara.ritmo957cubaton.Radio222221.PlaylistManager";

    private static final String PREFERENCE_STATUS = "STATUS";

    private static final long DEFAULT_MAX_AGE_HOURS = 24;

    private static final long MILLISECS_PER_HOUR = 1000 * 60 * 60;

    /**
     * 24 hours times 3,600,000 ms per hour gives 86,400,000 ms; used only when a LOAD intent
     * carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS
        = DEFAULT_MAX_AGE_HOURS * MILLISECS_PER_HOUR;

    /**
     * Static, so it outlives a service instance. LOAD and EXPAND replace it after success, EXPAND
     * and SAVE read it, and other classes reach it through the accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast report its
     * name, so the status must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save so that a CANCEL or onDestroy can mark the running loader
     * cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    public Radio222221_PlaylistManager() {
        super("Radio222221_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this service class, carrying the filename extra that
     * onHandleIntent reads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD",
                                       null,
                                       context,
                                       Radio222221_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        loadIntent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist only when loading succeeded and the file is not stale; otherwise it
     * returns null and leaves the reason in status, except after a cancel, where status stays
     * LOADING for onHandleIntent to change.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age measured below does not include how
                // long the load itself took.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long playlistAgeMillisecs = now - loader.timestamp;
                    // A positive limit makes the playlist stale when its age exceeds the limit or
                    // is negative, meaning a timestamp in the future. Example: a limit of
                    // 86,400,000 ms and a timestamp 90,000,000 ms ago give STALE and a null
                    // result, which onHandleIntent reports as PLAYLIST_NOT_LOADED.
                    if (maxAgeMillisecs > 0 &&
                        (playlistAgeMillisecs < 0 ||
                         playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                    // AudioService receives the playlist here, before onHandleIntent checks for
                    // cancellation and caches it.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // Send the playlist to the AudioService.
                    AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed() && !loader.isCancelled()) {
                    // A cancelled load sets no status here; onHandleIntent then records
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException exception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException exception) {
                exception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status so other components can poll progress; with no stored entry it
     * returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String name = PREFERENCES_NAME;
        SharedPreferences playlistPreferences =
            context.getSharedPreferences(name, Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            if (playlistPreferences.contains(PREFERENCE_STATUS)) {
                String statusName =
                    playlistPreferences.getString(PREFERENCE_STATUS,
                                                  PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * Every action name, such as action.LOAD or broadcast.ERROR, is this prefix plus a suffix.
     */
    public static String getActionPrefix( ) {
        return "com.galrara.ritmo957cubaton.Radio222221.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it. A null playlist, a null or empty
     * filename, or an IOException each end in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Only report an error if the save operation did not complete.
        boolean saved = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        // saved is set only after save returns without throwing, so status moves
                        // from SAVING to SAVED and a PLAYLIST_SAVED broadcast follows.
                        saved = true;
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                    } catch (IOException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the field and the preferences entry in step; every status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREFERENCE_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        String name = PREFERENCES_NAME;
        final SharedPreferences playlistPreferences =
            getSharedPreferences(name, Context.MODE_PRIVATE);
        if (playlistPreferences != null) {
            final SharedPreferences.Editor editor = playlistPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }
    /**
     * Sends broadcast.ERROR with the current status name; the filename and playlist ID extras are
     * added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID",
                            playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while an expansion is recorded as in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving, so during an expansion isLoading, isSaving and
        // isExpanding all return true.
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast method depends on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING, a pending or running loader is left alone; otherwise it is
     * marked cancelled. A pending or running expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action name; an intent with no action or an unknown one does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Load the specified playlist file.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_PREFIX +
                                          "extra.FILENAME");
                // A missing extra falls back to 24 hours, but intents from createLoadIntent carry
                // 0, which disables the age check.
                long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_PREFIX +
                                        "extra.MAX_AGE_MILLISECS",
                                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename,
                                                     maxAgeMillisecs);
                    // A cancel can arrive from onStartCommand while loadPlaylist runs; any of the
                    // three cancel signals turns the outcome into CANCELLED_LOADING, even if a
                    // playlist was returned.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Broadcast so caller can do something with the new
                            // playlist.
                            if (playlist != null) {
                                // Set up an Intent to broadcast.
                                Intent broadcast = new Intent();
                                broadcast.setAction(getActionPrefix() +
                                                    "broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Update cached currentPlaylist.
                                currentPlaylist = playlist;
                                // Add extra data, including the ID for the new
                                // playlist.
                                broadcast.putExtra(EXTRA_PREFIX +
                                                   "extra.FILENAME", filename);
                                broadcast.putExtra(EXTRA_PREFIX +
                                                   "extra.PLAYLIST_ID",
                                                   playlist.id);
                                // Send out the Intent for anybody listening.
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Broadcast so caller can know what failed.
                            Intent broadcast = new Intent();
                            // A null playlist without cancellation covers NOT_FOUND, STALE and
                            // ERROR_LOADING, and the status extra tells receivers which one
                            // applies.
                            broadcast.setAction(getActionPrefix() +
                                                "broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_PREFIX +
                                               "extra.STATUS", status.name());
                            broadcast.putExtra(EXTRA_PREFIX +
                                               "extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast so caller can know what failed.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Broadcast so caller can know what failed.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached for a null or empty filename; no load is attempted.
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expand the current radio station playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the cached playlist, so a LOAD or setCurrentPlaylist must
                // have supplied one first; otherwise ERROR_EXPANDING is broadcast with no filename
                // or ID.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    // Broadcast so caller can know what failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                	playlistId = playlist.id;
                	final Playlist seedPlaylist = playlist;
	                // Resource IDs default to 0 when the extras are absent and are passed
	                // unchecked to Resources.getStringArray.
	                int filesResId = intent.getIntExtra(EXTRA_PREFIX +
	                                                    "extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra(EXTRA_PREFIX +
	                                                     "extra.TITLES_RES_ID",
	                                                     0);
	                int descriptionsResId =
	                    intent.getIntExtra(EXTRA_PREFIX +
	                                       "extra.DESCRIPTIONS_RES_ID",
	                                       0);
	                int trackTypesResId =
	                    intent.getIntExtra(EXTRA_PREFIX +
	                                       "extra.TRACK_TYPES_RES_ID",
	                                       0);
	                final String filename =
	                    intent.getStringExtra(EXTRA_PREFIX +
	                                          "extra.FILENAME");
	                // Only an empty string blocks saving here. A null filename still allows
	                // saveAfterExpanding, and savePlaylist then reports ERROR_SAVING.
	                boolean saveAfterExpanding =
	                    !"".equals(filename) &&
	                    intent.getBooleanExtra(EXTRA_PREFIX +
	                                           "extra.SAVE_AFTER_EXPANDING",
	                                           false);
	                // Catches a cancel that arrived before expansion started; the early return
	                // skips every later broadcast.
	                if (cancelled) {
	                    // Broadcast so caller can know what happened.
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlist.id);
	                    return;
	                }
	                // The second cancelled test covers a cancel that arrives after the check
	                // above. A null result then reaches the ERROR_EXPANDING branch unless the
	                // expander reports itself cancelled.
	                playlist =
	                    // Attempt to expand the playlist.
	            	    cancelled
	            	    ? null
	            	    : expandPlaylist(playlist,
										 filesResId,
										 titlesResId,
										 descriptionsResId,
										 trackTypesResId);
                // An expander cancelled during expand takes precedence over any returned playlist,
                // giving CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    // Broadcast so caller can know what happened.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                if (playlist != null) {
                    // The steps run in this order: status EXPANDED, hand-off to AudioService,
                    // caching and a PLAYLIST_EXPANDED broadcast carrying the ID but no filename,
                    // then the optional save, which moves status on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Send the expanded playlist to the AudioService.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Set up an Intent to broadcast.
                        Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() +
                                            "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Update cached currentPlaylist.
                        currentPlaylist = playlist;
                        // Add extra data, including the ID for the new
                        // playlist.
                        broadcast.putExtra(EXTRA_PREFIX +
                                           "extra.PLAYLIST_ID",
                                           playlist.id);
                        // Send out the Intent for anybody listening.
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // If client requested it,
                    if (saveAfterExpanding) {
                        // Overwrite the file with the expanded playlist.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Expansion failed.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is cached; with none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename =
                    intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing here
            }
        }
    }

    /**
     * Builds an expanded playlist named after the seed from four parallel string arrays. The
     * expander is stored in the field before expand runs, so a cancel can reach it meanwhile.
     */
    private Playlist expandPlaylist(Playlist seedPlaylist,
                                   int filesResId,
                                   int titlesResId,
                                   int descriptionsResId,
                                   int trackTypesResId) {
        Playlist returnedPlaylist = null;
        final Resources r = getResources();
        if (r != null) {
        	expander =
        		new PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
        	if (expander != null) {
	            // Get arrays of track filenames, titles, descriptions,
	            // and types.
	            final String[] files = r.getStringArray(filesResId);
	            final String[] titles = r.getStringArray(titlesResId);
	            final String[] descriptions = r.getStringArray(descriptionsResId);
	            final String[] trackTypes = r.getStringArray(trackTypesResId);
	            // Copy radio-wide settings from seed playlist to this one.
	            expander.options = seedPlaylist.options;
	            expander.flags = seedPlaylist.flags;
	            expander.mode = seedPlaylist.mode;
	            expander.extras = seedPlaylist.extras;
	            // Create an expanded audio playlist.
	            returnedPlaylist =
	                expander.expand(files, titles, descriptions, trackTypes).build();
        	}
        }
        return returnedPlaylist;
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with earlier work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf requests that the service stop, which leads to onDestroy and its own
                // cancellation pass.
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
