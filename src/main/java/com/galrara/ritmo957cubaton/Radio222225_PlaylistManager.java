/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD
 * reads a file into the static loadedPlaylist, EXPAND builds a new playlist from that static one
 * plus four string-array resources, and SAVE writes the static one to a file. Every step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static readStatus helpers can
 * check progress from any context. CANCEL is handled in onStartCommand on the main thread, setting
 * the volatile fields the worker checks.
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
 * IntentService queues incoming intents and handles them in order on one worker thread.
 */
public class Radio222225_PlaylistManager extends IntentService {
	// Action identifiers
	public static final String ACTION_PREFIX = "com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.";
	/**
	 * Request actions are package-private, so only code in this package builds the intents that
	 * reach this service.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Broadcast action identifiers
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this app process get
	 * them; each one carries CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	// Extra identifiers
	public static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra";
	/**
	 * Extras use their own prefix, without the Radio222225 part of the action names. STATUS
	 * carries a PlaylistStatus name and PLAYLIST_ID a playlist's id field.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	/**
	 * Max age of loaded data; a value of 0 or less turns the freshness check in loadPlaylist off.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	
	// Default values
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day (= 24 hours)
	
	// Static fields
	private static Playlist loadedPlaylist;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
     * sendErrorBroadcast sends its current value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    /**
     * The loader and expander of the current request, kept so that onStartCommand and onDestroy,
     * on the main thread, can cancel them mid-work.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset in this class, so later LOAD requests, and EXPAND requests
     * that find a loaded playlist, report cancellation on this instance.
     */
    private volatile boolean cancelled;
    
	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is given to the worker thread.
	 */
	public Radio222225_PlaylistManager() {
		super("Radio222225_PlaylistManager");
	}
	
	/**
	 * Max age 0 disables the age check, so any readable playlist file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio222225_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Builds a Playlist only if the loader neither failed nor was cancelled and the data is fresh
     * enough; otherwise returns null. Status becomes STALE, FRESH, NOT_FOUND or ERROR_LOADING
     * here. It is left unchanged when the loader was cancelled or failed without throwing, which
     * onHandleIntent relies on to tell the cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist loadedPlaylist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			// The FileNotFoundException catch must stay ahead of the IOException one; as a
			// subclass, it would otherwise be reported as ERROR_LOADING.
			try {
		    	// now is taken before load, so the time spent reading does not add to the age.
		    	long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Create the playlist only if the loaded data is recent enough.
					long loadedPlaylistAge = now - loader.timestamp;
	    			// With maxAgeMillis 86,400,000, data stamped 90,000,000 ms before now is
	    			// STALE. A timestamp in the future gives a negative age and is also STALE.
	    			// With maxAgeMillis 0 both checks are skipped.
	    			if (maxAgeMillis > 0
	    					&& (loadedPlaylistAge < 0 || loadedPlaylistAge > maxAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
	    				loadedPlaylist = loader.createPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    				// AudioService hears of the playlist before onHandleIntent stores it in
	    				// the static field and broadcasts.
	    				AudioService.onPlaylistLoaded(loadedPlaylist);
	    			}
				}
			} catch (FileNotFoundException e) {
				// The file was not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
    }

	/**
	 * A missing key gives UNKNOWN. A stored name that matches no PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same file name and key as saveStatus; the two must stay in step.
		SharedPreferences preferences = context.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * ACTION_PREFIX also begins every BROADCAST_* name.
	 */
	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets package code supply the playlist that EXPAND and SAVE work on without running a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Sends PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING and an error broadcast whose filename may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	    	try {
	    		loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	    		sendSavedBroadcast(filename);
				return;
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
		// Reached by falling through when the inputs are rejected or save throws; the success path
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * sendBroadcastSync runs the matching local receivers before it returns, so they have finished
	 * before the worker moves on.
	 */
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcastSync(intent);
	}

	/**
	 * commit stores the value before returning, so a readStatus call that follows sees it.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * EXTRA_STATUS comes from the status field, so setStatus must be called first; receivers tell
	 * a cancel from a failure by it. A null filename or playlistId is left out of the intent.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcastSync(intent);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads the last recorded status, which stays in preferences after the service stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * LOAD and EXPAND both replace the static playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Both can end in a file write, since EXPAND may save afterwards.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    @Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every send path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING the loader is not marked cancelled, so a save in progress goes on.
		// Otherwise a running or pending loader or expander is cancelled before super stops the
		// worker.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. LOAD, EXPAND and SAVE each record a start
	 * status first and report their result through local broadcasts.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
    		setStatus(PlaylistStatus.LOADING);
    		Playlist loadedPlaylist = null;
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A missing extra falls back to one day, while createLoadIntent always sets 0.
        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		sendErrorBroadcast(filename, null);
        	} else {
	    		loadedPlaylist = loadPlaylist(filename, maxAge);
	    		// Checked before the null result: a cancelled loader also yields null and must
	    		// report CANCELLED_LOADING, not an error.
	    		if (cancelled
	    				|| (loader != null && loader.isCancelled())
	    				|| (expander != null && expander.isCancelled())) {
		        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			// Send "Loading cancelled" broadcast
	    			sendErrorBroadcast(filename, null);
	    		} else if (loadedPlaylist == null) {
	    			if (status == PlaylistStatus.LOADING) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    			// Send "Playlist not loaded" broadcast with the status set by loadPlaylist,
	    			// or ERROR_LOADING if the loader failed without an exception
	    			Intent bcastIntent = new Intent();
	    	        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    	        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			bcastIntent.putExtra(EXTRA_STATUS, status.name());
	    			if (filename != null) {
	    				bcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			}
	    			broadcastManager.sendBroadcastSync(bcastIntent);
	    		} else {
	    			// Send "Playlist loaded" broadcast
	    			Intent bcastIntent = new Intent();
	    	        bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	    	        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        // The static is set before the broadcast, so receivers calling
	    	        // getLoadedPlaylist see the new playlist.
	    	        Radio222225_PlaylistManager.loadedPlaylist = loadedPlaylist;
	    			bcastIntent.putExtra(EXTRA_FILENAME, filename);
	    			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	    			broadcastManager.sendBroadcastSync(bcastIntent);
	    		}
        	}
        } else if (ACTION_EXPAND.equals(action)) {
    		// Needs a static playlist from an earlier LOAD or setLoadedPlaylist; without one it
    		// ends in ERROR_EXPANDING and a broadcast with no ids.
    		setStatus(PlaylistStatus.EXPANDING);
    		Playlist loadedPlaylist = Radio222225_PlaylistManager.loadedPlaylist;
    		if (loadedPlaylist == null) {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
    			sendErrorBroadcast(null, null);
    			return;
    		}
    		String loadedPlaylistId = loadedPlaylist.id;
	    	// All four array ids must be given. A missing extra is 0, and getStringArray(0) throws
	    	// Resources.NotFoundException.
	    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	boolean saveAfterExpanding = false;
    		// A null filename passes this test, so the flag is still read; savePlaylist then
    		// rejects the null name with ERROR_SAVING.
    		if (!"".equals(filename)) {
	    		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    		}
	    	Playlist expandedPlaylist = null;
    		// A CANCEL that arrived earlier stops the request before any resources are read.
    		if (cancelled) {
	 		   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	 		   sendErrorBroadcast(null, loadedPlaylistId);
	 		   return;
    		} else if (loadedPlaylist != null) {
	    		Resources resources = getResources();
	    		if (resources != null) {
		   			expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
		   			if (expander != null) {
		   	    		// The arrays go to expand in this order; the track-types array is passed
		   	    		// as placeSpeakerIds.
		   	    		String[] placeFiles = resources.getStringArray(filesResId);
		   	    		String[] placeTitles = resources.getStringArray(titlesResId);
		   	    		String[] placeDescriptions = resources.getStringArray(descriptionsResId);
		   	    		String[] placeSpeakerIds = resources.getStringArray(trackTypesResId);
		   	    		expander.title = loadedPlaylist.title;
		   	    		expander.options = loadedPlaylist.options;
		   	    		expander.flags = loadedPlaylist.flags;
		   	    		expander.mode = loadedPlaylist.mode;
		   				expandedPlaylist = expander.expand(placeFiles, placeTitles, placeDescriptions, placeSpeakerIds).build();
		   			}
	    		}
	    	}
    		// Checked after expand returns, so a CANCEL during expansion reports
    		// CANCELLED_EXPANDING even if a playlist was built.
    		if (expander != null && expander.isCancelled()) {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    			// Send "Expansion cancelled" broadcast
    			sendErrorBroadcast(null, loadedPlaylistId);
    		} else if (expandedPlaylist != null) {
	        	setStatus(PlaylistStatus.EXPANDED);
	        	// The listener receives the expanded playlist, and the static field is
	        	// replaced with the expanded one just below.
	        	AudioService.onPlaylistExpanded(expandedPlaylist);
    			// Send "Playlist expanded" local broadcast
	    		if (expandedPlaylist != null) {
	    			Intent bcastIntent = new Intent();
	    	        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        // Replaced before the broadcast, as in LOAD, so later EXPAND or SAVE requests
	    	        // work on the expanded playlist.
	    	        Radio222225_PlaylistManager.loadedPlaylist = expandedPlaylist;
	    			bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    			broadcastManager.sendBroadcastSync(bcastIntent);
	    		}
	            // Process save-after-expanding request
	    		if (saveAfterExpanding) {
		            // Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
		            // PLAYLIST_SAVED or a save error.
		            savePlaylist(expandedPlaylist, filename);
		        }
    		} else {
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
    			// Send error broadcast
    			sendErrorBroadcast(null, loadedPlaylistId);
	    	}
        } else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
	    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
    		// Without a playlist from LOAD, EXPAND or setLoadedPlaylist, this ends in
    		// ERROR_SAVING.
    		savePlaylist(Radio222225_PlaylistManager.loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Handled by onStartCommand(Intent)
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, so CANCEL can reach the request the worker
	 * is busy with. The CANCEL intent is still passed to super and queued, and does nothing when
	 * onHandleIntent reaches it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			loader.state = LoaderState.CANCELLED;
        		}
        		if (expander != null) {
        			expander.cancel();
        		}
        		// Stopping the service also runs the cancel checks in onDestroy.
        		stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
	}

}
