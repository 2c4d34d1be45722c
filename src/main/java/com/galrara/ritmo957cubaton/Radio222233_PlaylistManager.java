/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome with a synchronous local broadcast. onHandleIntent dispatches on the
 * action: LOAD goes through load(), EXPAND turns the static lastPlaylist plus four string-array
 * resources into a new playlist and may then call save(), and SAVE writes lastPlaylist through
 * save(). Each status change passes through setStatus, which records it in a field and in
 * SharedPreferences so the static isLoading, isSaving and isExpanding checks work from other
 * components. CANCEL is handled in onStartCommand on the main thread, which sets volatile flags
 * that the worker checks.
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
 * The loader, expander, status and cancelled fields are volatile because onStartCommand and
 * onDestroy read or write them on the main thread while onHandleIntent uses them on the worker
 * thread; lastPlaylist is static, so it outlives any one service instance.
 */
public class Radio222233_PlaylistManager extends IntentService {
	// The current playlist
	private static Playlist lastPlaylist = null;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

	// The current playlist loader
	private volatile Playlist.PlaylistLoader loader = null;
	
	// The current playlist expander
    private volatile Playlist.PlaylistExpander expander;

    // Current status of the operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// This is set to true when a CANCEL action arrives
	private volatile boolean cancelled = false;

	public Radio222233_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio222233_PlaylistManager");
	}
	
	// Intent actions handled by this service, and the broadcasts it sends with the results.
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	/**
	 * Written out in full, this equals getPrefix() + "action.SAVE"; every action and broadcast
	 * name here shares that prefix, so receivers can build them either way.
	 */
	private static final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED  = "com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Extra data in intents
	private static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    /**
     * The extras use a shorter prefix without Radio222233, so they cannot be built from
     * getPrefix().
     */
    private static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name(), which receivers can turn back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";

    @Override
    public void onCreate() {
        // The broadcast helpers below all dereference broadcastManager, and onCreate runs before
        // any intent reaches onHandleIntent, so it is set here.
        super.onCreate();

        // Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Loads the specified playlist.
     * It will return 'null' if the playlist was not loaded.
     */
    private Playlist load(String fileName, long maxAgeMillisecs) {
        // Returns a playlist only when the loader neither cancels nor fails and its timestamp is
        // within maxAgeMillisecs; otherwise null, with status NOT_FOUND, ERROR_LOADING or STALE,
        // or left as LOADING on cancel. The loader goes into a field so onStartCommand and
        // onDestroy can mark it cancelled mid-load.
        Playlist playlist = null;

        // Create the loader that we're going to use
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // Load the playlist
                long now = System.currentTimeMillis();
                // now was read before this call, so time spent reading the file does not add to
                // the playlist's age.
                loader.load(this, fileName);

                // Cancelled or failed: nothing to return
                if (loader.isCancelled() || loader.isFailed()) {
                    // A cancel keeps the LOADING status here; onHandleIntent then sees
                    // loader.isCancelled() and sets CANCELLED_LOADING.
                    if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: a playlist saved 3600000 ms before now has age 3600000; with the
                // 86400000 ms default limit it is fresh, while an age of 90000000 would be stale.
                long playlistAge = now - loader.timestamp;

                // A limit of zero or less disables the check entirely. With a limit set, a
                // negative age, from a timestamp later than now, counts as stale.
                if (maxAgeMillisecs <= 0 ||
                    (playlistAge >= 0 && playlistAge <= maxAgeMillisecs))
                {
                    // The loaded playlist is fresh
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Runs on the worker thread, before onHandleIntent stores lastPlaylist or
                    // sends any broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    // The loaded playlist is stale
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, since FileNotFoundException
                // is a subclass and the later catch would otherwise make it unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Creates an intent to load the specified playlist
     * @param context The application context
     * @param playlistFileName The name of the playlist file to load
     * @return The intent
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD,
            null,
            context,
            Radio222233_PlaylistManager.class);

        // onHandleIntent rejects a null or empty filename with ERROR_LOADING. The zero age added
        // next turns off the freshness check in load(), whereas a missing extra would fall back to
        // 86400000 ms.
        intent.putExtra(EXTRA_FILENAME, playlistFileName);

        // No maximum age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These static checks read the status from SharedPreferences, so a caller needs only a
     * context, not a binding to the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    // The status is kept in the SharedPreferences, so that it is visible to all activities.
    static boolean isLoading(ContextWrapper context) {
        // EXPANDING counts as loading, and isSaving counts it too, so during an expansion both
        // checks return true.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts; the stored copy is what the static readers
     * see.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Make the status visible to everyone
        saveStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously, so once setStatus returns, readStatus on any thread sees the
     * new value. The preference file name must match the one in readStatus.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager", 0);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Called from the static field initializers, so it must stay static and return a constant.
     */
    static public String getPrefix() {
        return "com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.";
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been stored. Because the value is stored by name(),
     * renaming a PlaylistStatus constant makes valueOf throw IllegalArgumentException for a value
     * saved under the old name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager", 0);

        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    /**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// A later SAVE action writes, and EXPAND expands, whatever playlist was set here.
		lastPlaylist = playlist;
	}
	
	/**
	 * Save the playlist in the filesystem.
     */
    private void save(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, ends in ERROR_SAVING with an error
        // broadcast that carries the filename only when it is not null.
        if (playlist == null ||
            filename == null ||
            "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // This replaces any loader left from an earlier LOAD; onDestroy leaves the loader alone
        // while status is SAVING, so a save under way is not marked cancelled.
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null) return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Retrieve the playlist that is currently 'loaded' by the service.
	 */
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
	 */
    @Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored. CANCEL, which onStartCommand also passes on to the queue,
		// matches none of the branches and does nothing here.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default applies only when the sender gave no age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);


				// Sanity check
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// load() replaces this.loader, so the check below tests this request's loader.
				// Cancellation outranks the result: the cancelled flag, a cancelled loader, or a
				// cancelled expander from an earlier EXPAND all give CANCELLED_LOADING even when a
				// playlist came back.
				Playlist playlist = load(filename, maxAgeMillisecs);

                // Did the load complete successfully?
                if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()))
                {
                    // Bail out, too bad if the nice playlist that was loaded can't be used
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (playlist != null) {
                    // lastPlaylist is updated before sendBroadcastSync, which blocks until the
                    // receivers have run, so they can already fetch it with getCurrentPlaylist.
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Save the current playlist, so that other activities are aware of it
                    lastPlaylist = playlist;
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcastSync(newIntent);
                }
                else {
                    // The status extra tells receivers why nothing was loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    Intent newIntent = new Intent();
                    newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, this.status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcastSync(newIntent);
                }
			}
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the current playlist
                String newPlaylistId;
                // A snapshot of the static playlist, so a concurrent setCurrentPlaylist does not
                // change which playlist is expanded.
                Playlist currentPlaylist = lastPlaylist;

                // This will be set if the playlist needs to be saved afterwards
                boolean saveAfterExpanding = false;

                if (currentPlaylist != null) {
                    newPlaylistId = currentPlaylist.id;

                    // Retrieve the arguments to the expansion
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four ids must name string-array resources; the 0 default is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // This might be null
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // The saveAfterExpanding flag is only honoured if the filename is not empty
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Was the operation cancelled before expanding?
                    if (cancelled) {
                        // A cancel that arrived before the expander was created stops here, before
                        // any resources are read.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // an expansion that is running.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                currentPlaylist.title);

                            if (expander != null) {
                                // Retrieve the static strings out of the application's resources
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's details
                                expander.options = currentPlaylist.options;
                                expander.flags = currentPlaylist.flags;
                                expander.mode = currentPlaylist.mode;
                                expander.extras = currentPlaylist.extras;

                                // Expand the playlist; a null result means the expansion failed
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Did the operation get cancelled while the expansion was running?
                    if (expander != null && expander.isCancelled()) {
                        // Checked before the null test, so a cancel that also left no result is
                        // reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, newPlaylistId);
                        return;
                    }

                    // a 'null' value indicates an error
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, newPlaylistId);
                    }
                    else {
                        // EXPANDED is set before AudioService is told and before the broadcast, so
                        // receivers reading the status see the final value.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Save the current playlist, so that other activities are aware of it
                            lastPlaylist = expandedPlaylist;
                            // lastPlaylist now holds the expanded playlist, so a later SAVE writes
                            // it rather than the one it was built from.
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcastSync(newIntent);
                        }

                        // Is the playlist to be saved?
                        if (saveAfterExpanding) {
                            // filename may be null here, because the empty-string test above lets
                            // null through; save() then sets ERROR_SAVING. On success the status
                            // moves on from EXPANDED to SAVING and then SAVED.
                            save(expandedPlaylist, filename);
                        }
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds, whether it came from load, expand or
                // setCurrentPlaylist.
                setStatus(PlaylistStatus.SAVING);

                save(Radio222233_PlaylistManager.lastPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
            }
        }
	}

    /**
     * The status extra is always present, while the filename and playlist id extras are added only
     * when not null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) newIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcastSync(newIntent);
    }

    private void broadcastSaved(String filename) {
        Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);

        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcastSync(newIntent);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect at once instead of waiting behind the job in progress.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			// Interrupt the loader if necessary
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

            // Interrupt the expander if necessary
            if (expander != null) {
                expander.cancel();
            }

			// stopSelf() with no start id asks for the service to be destroyed, which leads to
			// onDestroy below.
			stopSelf();
		}
		// The CANCEL intent is still passed to the superclass and queued; onHandleIntent ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is still pending or running is marked cancelled unless a save is under
		// way; an unfinished expander is cancelled either way.
		if (status != PlaylistStatus.SAVING &&
            loader != null &&
            (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

}
