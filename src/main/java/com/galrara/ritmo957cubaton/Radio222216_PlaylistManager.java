/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * while cancel requests are caught in onStartCommand as soon as they arrive. onHandleIntent
 * dispatches on the action, calls loadPlaylist or savePlaylist or drives a PlaylistExpander, and
 * reports each outcome through a synchronous local broadcast carrying filename, playlist id or
 * status extras. Every status change goes through setStatus, which keeps the status in a volatile
 * field for the broadcasts and commits it to shared preferences, so static helpers such as
 * isLoading can read it from other components. The static currentPlaylist links requests: a load
 * or expand stores its result there, and later expand and save requests work on it.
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
public class Radio222216_PlaylistManager extends IntentService {
    // Actions that this IntentService can perform.
    private static final String ACTION_LOAD =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.action.CANCEL";

    // Broadcast actions that this Service can send.
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_ERROR =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.ERROR";

    // Values for extra data on Intents
    private static final String EXTRA_FILENAME =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";

    // Shared preferences file and key where the last status is stored.
    private static final String PREFERENCES_NAME =
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // The last loaded playlist, null if none or if not loaded in the current process:
    private static Playlist currentPlaylist;
    // The actions can be cancelled by marking the service as cancelled
    private volatile boolean cancelled;
    // The actions can also be cancelled by receiving an action to cancel:
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Like loader, this is written on the worker thread and read by onStartCommand and onDestroy
     * on the main thread; volatile lets a cancel reach the running task.
     */
    private volatile Playlist.PlaylistExpander expander;
    // The last PlaylistStatus this service has known.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which the framework runs before any intent is handled, so every
     * broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The string names the IntentService worker thread.
     */
    public Radio222216_PlaylistManager() {
        super("Radio222216_PlaylistManager");
    }

    /**
     * Creates a new Intent to load a Playlist.
     *
     * @param filename     the name of the file that has the Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent that targets this service, with action ACTION_LOAD and no data
        // Uri.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio222216_PlaylistManager.class);

        // Add extra data:
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, which loadPlaylist applies only when
        // maxAgeMillis > 0; without this extra onHandleIntent would fall back to one day
        // (1000*60*60*24 = 86,400,000 ms).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the prefix shared by the ACTION_ and ACTION_BROADCAST_ strings; the EXTRA_ keys lack
     * the "Radio222216." segment, so they do not start with it.
     */
    public static String getActionPrefix() {
        return "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.";
    }    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns the loaded playlist, or null when loading was cancelled, failed, stale, missing
        // or unreadable; a silent cancel or failure stores no new status and leaves LOADING in
        // place.
        Playlist playlist = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark this
        // load cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before load runs, so the age is measured from the start of this
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                boolean loadCancelled = loader.isCancelled();

                if (!loadCancelled && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age is 90,000,000 and the playlist is rejected as STALE; a timestamp
                    // later than now gives a negative age and is rejected too.
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService gets the playlist here, before onHandleIntent checks for
                    // cancellation and before notifyPlaylistLoaded replaces currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }    static boolean isLoading(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it works without a service instance; EXPANDING also
        // counts as loading. The value survives process death, so a process killed mid-load leaves
        // LOADING stored until the next setStatus.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field, so a cancel during the save marks this loader; onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path out of the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid input or when save throws an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }    static boolean isSaving(ContextWrapper contextWrapper) {
        // Reads the persisted status like isLoading; EXPANDING counts here as well.
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }
    /**
     * Holds only playlists loaded, expanded or set in this process; it is null after a restart
     * until one of those happens.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }    private void setStatus(PlaylistStatus status) {
        // The field supplies EXTRA_STATUS for later broadcasts, so setStatus must run before
        // broadcastError or notifyPlaylistNotLoaded.
        this.status = status;

        // Persisting the status lets readStatus see it from outside the service.
        storeStatus(STATUS_KEY, status);
    }    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Defaults to UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
        // name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(
                    STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other components replace the static playlist that expand and save requests use.
        currentPlaylist = playlist;
    }    private void broadcastPlaylistSaved(String filename) {
        // sendBroadcastSync runs the matching receivers on this thread before it returns, so they
        // run while SAVED is the stored status.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcastSync(broadcastIntent);
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // A running save is not marked cancelled on destroy; a load is, if it is pending or
        // running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                boolean loading = loader.isPending() || loader.isRunning();
                if (loading) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // A pending or running expander is cancelled whatever the status.
        if (expander != null) {
            boolean expanding = expander.isPending() || expander.isRunning();
            if (expanding) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the status is stored before a following broadcast lets
     * another component read it.
     */
    private void storeStatus(String key, PlaylistStatus statusToStore) {
        SharedPreferences settings = getSharedPreferences(
                PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, statusToStore.name());
                editor.commit();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles each queued intent to completion before starting the next; a
        // cancel reaches the running work only through the flags set in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading reports true even
                // for a request about to fail.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The load counts as cancelled if the service flag or either task is
                    // cancelled, including an expander left from an earlier expand request.
                    boolean notCancelled = !(cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()));
                    if (notCancelled) {
                        if (playlist != null) {
                            notifyPlaylistLoaded(filename, playlist);
                        } else {
                            // The NOT_LOADED broadcast carries the status that loadPlaylist left,
                            // for example STALE or NOT_FOUND.
                            notifyPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding works on the playlist from an earlier load or expand in this process;
                // without one the request ends as ERROR_EXPANDING.
                Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist playlist = null;
                    String playlistId = current.id;
                    // Missing resource ids default to 0, which getStringArray cannot resolve, so
                    // callers need to pass all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final boolean saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing (null) filename counts as available here; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    boolean saveFilenameAvailable = !"".equals(filename);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    current.id, current.title);
                            if (expander != null) {
                                final String[] copyFiles = resources.getStringArray(filesResId);
                                final String[] copyTitles = resources.getStringArray(titlesResId);
                                final String[] copyDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] copyTrackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Copying these keeps the source playlist's options, flags, mode
                                // and extras on the expanded playlist.
                                expander.options = current.options;
                                expander.flags = current.flags;
                                expander.mode = current.mode;
                                expander.extras = current.extras;
                                playlist =
                                        expander.expand(copyFiles, copyTitles,
                                                copyDescriptions, copyTrackTypes).build();
                            }
                        }
                    }
                    // With no expander this is true, and because playlist is still null the
                    // request ends as ERROR_EXPANDING.
                    boolean notCancelledExpander = expander == null || !expander.isCancelled();
                    if (notCancelledExpander) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null) {
                                notifyPlaylistExpanded(playlist);
                            }
                            // The save runs after the EXPANDED broadcast, so the status moves on
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding && saveFilenameAvailable) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null currentPlaylist makes savePlaylist end in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * currentPlaylist is replaced before the broadcast, so receivers that call getCurrentPlaylist
     * get the new playlist.
     */
    private void notifyPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            String playlistId = playlist.id;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            broadcastManager.sendBroadcastSync(broadcastIntent);
        }
    }

    /**
     * Cancels the running work as soon as a cancel request arrives,
     * before it is queued behind the other requests.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread for each start request before the intent joins
        // the queue, so a cancel here reaches the request the worker is handling.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // Setting the state directly marks the loader cancelled; loadPlaylist and
                    // onHandleIntent see it through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent still goes to super below and later reaches onHandleIntent,
                // where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Unlike isLoading and isSaving, only EXPANDING counts here.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    private void notifyPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcastSync(broadcastIntent);
    }

    private void notifyPlaylistExpanded(Playlist expandedPlaylist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist becomes currentPlaylist before receivers run, so a later save
        // request writes the expanded version.
        currentPlaylist = expandedPlaylist;
        String playlistId = expandedPlaylist.id;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcastSync(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when non-null, so receivers must treat each of
        // these extras as optional.
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcastSync(broadcastIntent);
    }
}
