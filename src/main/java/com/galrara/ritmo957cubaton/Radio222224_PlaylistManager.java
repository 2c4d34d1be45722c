/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread,
 * choosing the work by intent action and reporting each result as a local broadcast. Each step
 * records its progress in a volatile field and in shared preferences under one key, so other
 * components can poll it through the static readStatus helpers. The loaded or expanded playlist
 * lives in a static field, and expand and save read it, so they need a prior load, expand or
 * setCurrentPlaylist call. Cancel intents are intercepted in onStartCommand, which sets a flag,
 * marks the active loader or expander cancelled and stops the service.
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

public class Radio222224_PlaylistManager extends IntentService {

    /**
     * Shared preferences file holding the persisted status; readStatus and saveStatus both open it
     * with mode 0, which is MODE_PRIVATE.
     */
    public static final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager";
    public static final String LOAD_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.action.LOAD";
    public static final String EXPAND_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.action.EXPAND";
    public static final String SAVE_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.action.SAVE";
    public static final String CANCEL_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_NOT_LOADED_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Error broadcasts carry the current status name in the status extra, plus the filename or
     * playlist id when the caller has one.
     */
    public static final String ERROR_ACTION = "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a prefix without the "Radio222224" segment, so unlike the action names
     * they do not start with getPrefix().
     */
    private static final String FILENAME_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses 86400000 ms, which is one day.
     */
    private static final String MAX_AGE_MILLISECS_EXTRA = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
     * volatile; setStatus keeps it in step with the preferences copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never reset in this class, so once set it stays true for the
     * rest of this service instance and later loads and expands in it report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance; load and expand replace it, while expand and
     * save read it.
     */
    private static Playlist currentPlaylist;

    public Radio222224_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Radio222224_PlaylistManager");
    }


    /**
     * Creates a PlaylistManager intent for loading a playlist on its own thread
     * with the PlaylistManager service
     *
     * @param context  The calling Context
     * @param filename The playlist file name
     * @return The Intent for calling the service
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio222224_PlaylistManager.LOAD_ACTION,
                                   null, context, Radio222224_PlaylistManager.class);
        intent.putExtra(Radio222224_PlaylistManager.FILENAME_EXTRA, filename);
        // Zero disables the staleness check, so a playlist loaded through this intent is used
        // whatever its file timestamp.
        intent.putExtra(Radio222224_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns the playlist status saved in the settings file.
     *
     * @param contextWrapper The ContextWrapper for opening the shared preferences
     * @return The playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(Radio222224_PlaylistManager.PREFS_NAME, 0);
        if (settings != null) {
            // A missing key leaves UNKNOWN; a stored name that matches no constant makes valueOf
            // throw IllegalArgumentException.
            if (settings.contains(Radio222224_PlaylistManager.STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(Radio222224_PlaylistManager.STATUS_KEY,
                                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the prefix of the custom playlist manager broadcast actions.
     *
     * @return The prefix
     */
    public static String getPrefix() {
        // Every action constant starts with this string, so receivers can match the manager's
        // broadcasts by prefix.
        return "com.galrara.ritmo957cubaton.Radio222224.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the current playlist
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is being expanded
     *
     * @param contextWrapper The ContextWrapper for opening the shared preferences
     * @return The result
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, so it answers without a
        // running service instance.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being loaded or expanded
     *
     * @param contextWrapper The ContextWrapper for opening the shared preferences
     * @return The result
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being saved or expanded
     *
     * @param contextWrapper The ContextWrapper for opening the shared preferences
     * @return The result
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads a specific playlist.
     *
     * @param filename      The playlist filename
     * @param maxAgeMillisecs Maximum age of the file in milliseconds
     * @return The Playlist or null if it can't be loaded or it's too stale
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null unless the file loads without cancel or failure and passes the age check.
        Playlist result = null;

        try {
            fileLoader = new Playlist.PlaylistLoader();
            if (fileLoader != null) {
                // The time is taken before loading, so time spent loading does not count toward
                // the age; with timestamp 1000, now 5000 and a limit of 3000, the age 4000 exceeds
                // the limit and the result is STALE.
                long now = System.currentTimeMillis();

                // A FileNotFoundException from here becomes NOT_FOUND; any other IOException
                // becomes ERROR_LOADING.
                fileLoader.load(this, filename);
                // If the loader was cancelled, neither branch sets a status; it stays LOADING
                // until onHandleIntent sees the cancellation and sets CANCELLED_LOADING.
                if ((!fileLoader.isCancelled()) && (!fileLoader.isFailed())) {
                    long ageMillisecs = now - fileLoader.timestamp;
                    // A negative age, meaning the timestamp is ahead of now, also counts as stale
                    // when the check is enabled.
                    if (maxAgeMillisecs > 0 && ( (ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is recorded and AudioService notified here, before onHandleIntent
                        // sends the loaded broadcast.
                        result = fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; a rejected argument or an IOException
     * falls through to ERROR_SAVING and an error broadcast, while success returns early after the
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileLoader; onDestroy leaves a loader alone while status is SAVING, so a
            // save in progress is not marked cancelled.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
					e.printStackTrace();
                }
            }
        }
		// Set before broadcastError, which reads the status field, so the broadcast reports
		// ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then the preferences, so the in-process value and the value seen by
     * readStatus agree once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Radio222224_PlaylistManager.STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
		Intent notification = new Intent();
		notification.setAction(Radio222224_PlaylistManager.PLAYLIST_SAVED_ACTION);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(Radio222224_PlaylistManager.FILENAME_EXTRA, filename);
		broadcastManager.sendBroadcast(notification);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(Radio222224_PlaylistManager.PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, the worker thread here,
                // before setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so every caller sets the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent notification = new Intent();
		notification.setAction(Radio222224_PlaylistManager.ERROR_ACTION);
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra(Radio222224_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null) {
			notification.putExtra(Radio222224_PlaylistManager.FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			notification.putExtra(Radio222224_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast helper runs; LocalBroadcastManager delivers only to
        // receivers in this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is skipped here; otherwise a pending or running loader is marked
        // cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && fileLoader != null) {
            if (fileLoader.isPending() || fileLoader.isRunning()) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio222224_PlaylistManager.LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(Radio222224_PlaylistManager.FILENAME_EXTRA);
                // Intents from createLoadIntent pass 0 and skip the age check; other callers get
                // the one-day default.
                long maxAgeMillisecs = intent.getLongExtra(Radio222224_PlaylistManager.MAX_AGE_MILLISECS_EXTRA,
                                      86400000L);
                // A missing or empty filename reports ERROR_LOADING without running the loader.
                if (filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checked after loading, so a playlist loaded before the cancel is discarded;
					// expander still refers to the last expand run in this instance, and its
					// cancelled state counts here too.
					if (cancelled
						|| (fileLoader != null && fileLoader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Notify observers that the playlist was loaded

								Intent notification = new Intent();
								notification.setAction(Radio222224_PlaylistManager.PLAYLIST_LOADED_ACTION);
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								notification.putExtra(Radio222224_PlaylistManager.FILENAME_EXTRA, filename);
								notification.putExtra(Radio222224_PlaylistManager.PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(notification);
							}
						} else {
							// Reached with status STALE, NOT_FOUND or ERROR_LOADING; the status
							// extra tells receivers which.
							Intent notification = new Intent();
							notification.setAction(Radio222224_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
							notification.addCategory(Intent.CATEGORY_DEFAULT);
							notification.putExtra(Radio222224_PlaylistManager.STATUS_EXTRA, status.name());
							notification.putExtra(Radio222224_PlaylistManager.FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(notification);
						}
					}
				}
            } else if (Radio222224_PlaylistManager.EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
				Playlist expandedPlaylist = null;
				// Source playlist from an earlier load, expand or setCurrentPlaylist call; null
				// reports ERROR_EXPANDING.
				Playlist playlist = Radio222224_PlaylistManager.currentPlaylist;
                if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String filename = null;
                    playlistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    // A missing extra yields id 0, which names no resource, so getStringArray
                    // below throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(Radio222224_PlaylistManager.FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(Radio222224_PlaylistManager.TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(Radio222224_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(Radio222224_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, 0);
                    filename = intent.getStringExtra(Radio222224_PlaylistManager.FILENAME_EXTRA);
                    // A null filename passes this check, so saving can be requested without a
                    // name; savePlaylist then rejects it and reports ERROR_SAVING.
                    if (! "".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(Radio222224_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, false);
                    }

                    // Checked before any expander is built, so a cancel that arrived earlier skips
                    // the expand and returns at once.
                    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so a cancel or onDestroy on the main thread can
							// reach it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.options = playlist.options;
								expander.flags = playlist.flags;
								expander.mode = playlist.mode;
								expander.extras = playlist.extras;
								// The four resource arrays are passed in order to expand, and
								// build produces the new playlist carrying the copied options,
								// flags, mode and extras.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
                    }

                    // A cancel during expand reports CANCELLED_EXPANDING with the source
                    // playlist's id, even when expand returned a result.
                    if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                    } else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService hears of the expanded playlist before receivers of the
							// broadcast do.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								// Notify observers that the playlist was expanded
								Intent notification = new Intent();
								notification.setAction(Radio222224_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
								notification.addCategory(Intent.CATEGORY_DEFAULT);
								// From here a later save request writes the expanded playlist.
								currentPlaylist = expandedPlaylist;
								notification.putExtra(Radio222224_PlaylistManager.PLAYLIST_ID_EXTRA, expandedPlaylist.id);
								broadcastManager.sendBroadcast(notification);
							}
							// Saving runs after the expanded broadcast and sends its own saved or
							// error broadcast, leaving the status SAVED or ERROR_SAVING instead of
							// EXPANDED.
							if (saveAfterExpanding)
								savePlaylist(expandedPlaylist, filename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
            } else if (Radio222224_PlaylistManager.SAVE_ACTION.equals(action)) {
					// A null current playlist or a missing or empty filename ends in ERROR_SAVING
					// inside savePlaylist.
					setStatus(PlaylistStatus.SAVING);
                    savePlaylist(Radio222224_PlaylistManager.currentPlaylist,
                                 intent.getStringExtra(Radio222224_PlaylistManager.FILENAME_EXTRA));
            } else if (Radio222224_PlaylistManager.CANCEL_ACTION.equals(action)) {
                    // Cancellation is handled in onStartCommand
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before IntentService queues the intent, so a
			// cancel reaches work still running on the worker thread instead of waiting its turn.
			if (Radio222224_PlaylistManager.CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					if (fileLoader != null) {
						fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
					}
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests a stop; onDestroy then cancels any loader or expander still pending or
				// running.
				stopSelf();
			}
		} 
        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
