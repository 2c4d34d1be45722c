/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through synchronous local broadcasts that carry a filename, a playlist
 * id or a status name. Every state change goes through setStatus, which keeps the volatile status
 * field and a SharedPreferences copy in step, so the static isLoading, isSaving and isExpanding
 * checks can read it from other components. The loaded or expanded playlist is kept in a static
 * field that the broadcast helpers set just before sending, so receivers can read it at once. A
 * cancel request is handled in onStartCommand on the main thread, which flags the running loader
 * or expander while the worker is still busy.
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

public class Radio222206_PlaylistManager extends IntentService {

    /**
     * Loader and expander are replaced for each request and written on the worker thread, but read
     * in onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared, so every later load or expand handled by this
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance between requests; ACTION_SAVE and ACTION_EXPAND
     * work on whatever playlist was last loaded or expanded.
     */
    private static Playlist currentPlaylist;

    public Radio222206_PlaylistManager() {
        super("Radio222206_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request; the intent is still
        // passed to super and later reaches the empty ACTION_CANCEL branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone so the write in savePlaylist can finish;
        // otherwise a running or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
        	if (loader != null && (loader.isRunning() || loader.isPending())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// A missing max-age extra falls back to one day; createLoadIntent passes 0, which
        		// loadPlaylist treats as no age limit.
        		final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_EXPIRATION_MILLISECS);
        		if (filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
        		else {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Cancellation is checked after loadPlaylist returns and wins over its result,
	        		// so a playlist loaded just before a cancel is reported as CANCELLED_LOADING
	        		// and never becomes the current playlist.
	        		if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        		else {
		        		if (playlist != null) {
		        			broadcastLoadedPlaylist(playlist, filename);
		        		}
		        		else {
		        			// Reached when loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING;
		        			// receivers tell these apart by the status name in the broadcast.
		        			broadcastPlaylistNotLoaded(filename);
		        		}
	        		}
        		}
        	}
        	else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// Expansion always starts from the static current playlist, so a load or an
        		// earlier expand must have succeeded first; otherwise ERROR_EXPANDING is broadcast
        		// with neither filename nor id.
        		Playlist currentPlaylist = currentPlaylist();
        		if (currentPlaylist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
        		else {
	        		String playlistId = currentPlaylist.id;
	        		// The four resource ids name string arrays that are read and passed to expand
	        		// in this order; each defaults to 0 when its extra is absent.
	        		final int filesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// An empty filename turns saving off; a null filename with the flag set still
	        		// reaches savePlaylist, which then reports ERROR_SAVING.
	        		final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		Playlist expandedPlaylist = null;
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, currentPlaylist.id);
	        		}
	        		else if (currentPlaylist != null) {
	        			Resources resources = getResources();
	        			if (resources != null) {
			                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
			                if (expander != null) {
				                String[] filenames = resources.getStringArray(filesArrayResourceId);
				                String[] tracktitles = resources.getStringArray(titlesArrayResourceId);
				                String[] trackdescriptions = resources.getStringArray(descriptionsArrayResourceId);
				                String[] tracktypes = resources.getStringArray(trackTypesArrayResourceId);
				                // The current playlist's options, flags, mode and extras are
				                // copied onto the expander before expand, so the built playlist
				                // starts from the same settings.
				                expander.options = currentPlaylist.options;
				                expander.flags = currentPlaylist.flags;
				                expander.mode = currentPlaylist.mode;
				                expander.extras = currentPlaylist.extras;
				                expandedPlaylist = expander.expand(filenames, tracktitles,
				                        trackdescriptions, tracktypes).build();
			                }
	        			}
	        		}
	        		if (cancelled && status == PlaylistStatus.CANCELLED_EXPANDING) {
	        			// already reported as cancelled above
	        		}
	        		else if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        		}
	        		else {
		                if (expandedPlaylist != null) {
		                	setStatus(PlaylistStatus.EXPANDED);
		                	// Receives the expanded playlist; it becomes current only in
		                	// broadcastExpandedPlaylist below.
		                	AudioService.onPlaylistExpanded(expandedPlaylist);
		                	if (expandedPlaylist != null)
		                		broadcastExpandedPlaylist(expandedPlaylist);

		                    // The save runs after the expanded broadcast, so listeners see
		                    // EXPANDED first and then SAVING followed by SAVED or ERROR_SAVING.
		                    if (saveAfterExpand)
		                        savePlaylist(expandedPlaylist, filename);
		                }
		                else {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                	broadcastError(null, playlistId);
		                }
	        		}
        		}
        	}
        	else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; with none loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist();
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, filename);
        	}
        	else if (ACTION_CANCEL.equals(action)) {
        		// do nothing here
        	}
        }
    }

	/**
	 * Wraps the playlist in a new loader to write it and stores that loader in the field so a
	 * cancel can reach it; status SAVING keeps onDestroy from cancelling it. Only IOException is
	 * caught and reported as ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Makes the expanded playlist current before the synchronous send, so receivers calling
	 * currentPlaylist() get it; the intent itself carries only the id.
	 */
	private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED_PREFIX);
        intent.addCategory(CATEGORY);
        currentPlaylist(expandedPlaylist);
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        // sendBroadcastSync runs matching receivers on this worker thread before it returns, so
        // the next request waits for them.
        broadcastManager.sendBroadcastSync(intent);
	}

	/**
	 * Same order as the expanded case: the playlist becomes current before receivers run, and the
	 * intent adds the filename it came from.
	 */
	private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(CATEGORY);
        currentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcastSync(intent);
	}

	/**
	 * Carries the status name, such as STALE or NOT_FOUND, so receivers can tell why nothing was
	 * loaded.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcastSync(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcastSync(intent);
	}

    /**
     * Used for every failure and cancel; filename and playlist id are added only when non-null,
     * and the status must already be set because its name is the main payload.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcastSync(intent);
    }

    /**
     * Builds an explicit load request for this service; max age 0 means a saved copy is accepted
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio222206_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last status written by setStatus, or UNKNOWN when none has been stored;
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is not a constant
     * name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String val = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(val);
        }
        return status;
    }

    /**
     * These checks read the persisted status, so they reflect the latest request rather than any
     * one service instance; an expand in progress counts as loading, as saving and as expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the in-memory status used by the broadcasts and persists it for the static readers;
     * callers set it before broadcasting because broadcastError and broadcastPlaylistNotLoaded
     * send its name.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus val) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, unlike apply, so the stored status is on disk
                // before the next step runs.
                editor.commit();
            }
        }
    }
    
    /**
     * Plain static accessors with no locking; within this class the value is written only by the
     * broadcast helpers on the worker thread.
     */
    static Playlist currentPlaylist() {
    	return Radio222206_PlaylistManager.currentPlaylist;
    }
    static void currentPlaylist(Playlist playlist) {
    	Radio222206_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only when the loader ended without cancel or failure and its timestamp is
     * within maxAge, otherwise null with status saying why. Example: maxAge 86400000 and a
     * timestamp two hours before now gives age 7200000, so FRESH; a three-day-old timestamp or one
     * in the future (negative age) gives STALE. A maxAge of 0 or less skips the age test.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist retVal = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
	        try {
	            // Taken before load, so age is measured from when the request started.
	            long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            // If the loader was cancelled without failing, status stays LOADING and null is
	            // returned; onHandleIntent then reports CANCELLED_LOADING.
	            if (!loader.isCancelled() && !loader.isFailed()) {
	                long age = now - loader.timestamp;
	                if (maxAge <= 0 || 
	                		(age >= 0 && age <= maxAge)) {
	                    retVal = loader.createPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // AudioService is told here, before onHandleIntent checks for cancellation
	                    // and makes the playlist current.
	                    AudioService.onPlaylistLoaded(retVal);
	                } else {
	                    setStatus(PlaylistStatus.STALE);
	                    retVal = null;
	                }
	            } else if (loader.isFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	       } catch (FileNotFoundException e) {
	    	   // A missing file gives NOT_FOUND rather than ERROR_LOADING; this catch has to
	    	   // precede the IOException one because FileNotFoundException is its subclass.
	    	   setStatus(PlaylistStatus.NOT_FOUND);
	    	   retVal = null;
	       } catch (IOException e) {
	           e.printStackTrace();
	           setStatus(PlaylistStatus.ERROR_LOADING);
	           retVal = null;
	       }
    	}
    	return retVal;
    }
    
    /**
     * Extras use a separate prefix without the Radio222206 segment, so senders and receivers must
     * match each prefix exactly.
     */
    private static final String ACTION_PREFIX = "com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
    // one day
    private static final long PLAYLIST_EXPIRATION_MILLISECS = 86400000L;
    /**
     * The action prefix without its trailing dot, i.e.
     * com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.
     */
    private static final String SHARED_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String KEY_STATUS = "STATUS";
    private static final String CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String ACTION_LOAD = ACTION_PREFIX + "action." + "LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action." + "CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action." + "SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action." + "EXPAND";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED_PREFIX = ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

}
