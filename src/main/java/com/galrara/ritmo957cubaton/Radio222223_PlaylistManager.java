/*
 * Loads, expands and saves a playlist on an IntentService worker thread, one request at a time,
 * and reports each result by local broadcast. onHandleIntent dispatches on the action. A load
 * reads a file through PlaylistLoader and checks its age; an expand builds a new playlist from
 * four string-array resources through PlaylistExpander; a save writes the current playlist. The
 * static loadedPlaylist carries a result from one request to the next, so an expand or save needs
 * an earlier load. Every status change goes through setStatus, which also stores it in shared
 * preferences for readStatus and the is... helpers. Cancel intents are caught in onStartCommand on
 * the main thread and set volatile flags that the worker thread checks.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio222223_PlaylistManager extends IntentService {
	
	/**
	 * Actions and extras use separate prefixes, so receivers must match the exact full strings
	 * built below.
	 */
	private static final String actionPrefix = "com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.";
	private static final String extraPrefix = "com.galrara.ritmo957cubaton.PlaylistManager.";

	/**
	 * actionPrefix is a constant String, so it is already set when these static initializers call
	 * getActionPrefix().
	 */
	public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_STATUS = extraPrefix + "extra.STATUS";
	public static final String EXTRA_FILENAME = extraPrefix + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = extraPrefix + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = extraPrefix + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = extraPrefix + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "extra.SAVE_AFTER_EXPANDING";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Set in onCreate; every broadcast below depends on it being non-null.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Public so other components can open the same preferences file that readStatus reads.
	 */
	public static final String PREFS_KEY = "com.galrara.ritmo957cubaton.Radio222223.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save and read from onStartCommand and onDestroy to cancel the work
	 * in progress.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and then stays true for this service instance; load and expand
	 * both check it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance, which stops once its queue is empty, and is
	 * still there for a later expand or save.
	 */
	private static Playlist loadedPlaylist;

	public Radio222223_PlaylistManager() {
		super(Radio222223_PlaylistManager.class.getSimpleName());
	}
	
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio222223_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	
	/**
	 * Returns null when reading is cancelled or fails, the file is missing, an IO error occurs, or
	 * the data is stale; the status is set in every case except cancel reported by the loader
	 * itself.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		
		Playlist playlist = null;
		loader = new PlaylistLoader();
		
		if (loader != null) {
			try {
				
				// Taken before the read, so the time spent loading does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					
					if (loader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
					
				}
				
				// Example: timestamp 1000 and currentTime 90000000 give age 89999000, which is
				// over the default 86400000, so the result is STALE. A negative age, meaning the
				// timestamp is in the future, is also STALE.
				long age = currentTime - loader.timestamp;
				// A max age of zero or less skips the check.
				if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
					
					setStatus(PlaylistStatus.STALE);
					return playlist;
					
				}
				
				// FRESH is set and AudioService is notified before the playlist is returned to
				// onHandleIntent.
				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			
			} catch (FileNotFoundException e) {
				
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
		}
		
		return playlist;
		
	}


	/**
	 * Each success path returns early, so the tail runs for a null playlist, a null or empty
	 * filename, or a failed write. The tail reports ERROR_SAVING, with the filename extra only
	 * when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			// Storing the new loader in the field lets onDestroy see it; onDestroy leaves it alone
			// while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
					
				} catch (IOException e) {
					
					e.printStackTrace();
					
				}
			}
			
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		
	}


	public static String getActionPrefix() {
		return actionPrefix;
	}


	/**
	 * Updates the in-memory status and the persisted copy together; commit is synchronous, so
	 * readStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
		
	}


	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
		
	}


	private void saveStatusPref(String pref, PlaylistStatus status) {
		
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				// Stored as name() so that readStatus can turn it back into a constant with
				// valueOf.
				editor.putString(pref, status.name());
				editor.commit();
				
			}
		}
	}


	private void broadcastError(String filename, String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers set the failure status first and receivers learn
		// which stage failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			
			intent.putExtra(EXTRA_FILENAME, filename);

		}
		if (playlistId != null) {
			
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			
		}
		broadcastManager.sendBroadcast(intent);
		
	}


	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}


	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio222223_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	
	/**
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mPrefs = context.getSharedPreferences(Radio222223_PlaylistManager.PREFS_KEY, Context.MODE_PRIVATE);
		if (mPrefs != null && mPrefs.contains(PREF_STATUS)) {
			
			status = PlaylistStatus.valueOf(mPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			
		}
		return status;
		
	}
	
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


	@Override
	public void onCreate() {
		
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}


	@Override
	public void onDestroy() {
		
		// A save in progress is not marked cancelled; an unfinished load is.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()) )
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()) )
			expander.cancel();
		super.onDestroy();
	}


	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 * 
	 * @param intent
	 *            The value passed to
	 *            {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				
				// Set before the filename is checked, so isLoadingOrExpanding is true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);		
				// Defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// Abort if filename isn't valid
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
					
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// loadPlaylist returns null without a status when the loader cancels, so
				// CANCELLED_LOADING is set here. A cancel that arrives after a successful load
				// also replaces FRESH.
				if (cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
					
				}
				
				if (playlist != null) {
					
					if (playlist != null) {
						
						Intent broadcastedIntent = new Intent();
						broadcastedIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getLoadedPlaylist get
						// this playlist.
						loadedPlaylist = playlist;
						broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastedIntent);
						
					}
					
				} else {
					
					Intent broadcastedIntent = new Intent();
					broadcastedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastedIntent);
					
				}
				
				return;
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the static playlist, which an earlier load or setLoadedPlaylist must
				// have set.
				Playlist playlist = loadedPlaylist;
				String expandedPlaylistId = null;
				
				if (playlist != null) {
					
					expandedPlaylistId = playlist.id;
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
					
				}
				
				// A missing extra gives 0, which is never a valid resource id, so getStringArray
				// below would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes through, and
				// savePlaylist rejects it with ERROR_SAVING.
				final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
					
				}
				
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					
					Resources resources = getResources();
					if (resources != null) {
						
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {

							// Retrieve the String[] resources
							String[] urls = resources.getStringArray(filesResId);
							// The four arrays are passed together to expand below.
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// Copies playback settings so the expanded playlist keeps the source
							// playlist's options, order, repeat mode and flags.
							expander.options = playlist.options;
							expander.order = playlist.order;
							expander.repeat = playlist.repeatMode;
							expander.flags = playlist.flags;
							expandedPlaylist = expander.expand(urls, titles, descriptions, trackTypes).build();
							
						}
					}
				}
				
				// Catches a cancel that arrived while expand was running.
				if (expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
					
				}
				
				if (expandedPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					// The listener receives the expanded playlist, which loadedPlaylist is
					// also set to below.
					AudioService.onPlaylistExpanded(expandedPlaylist);				
					
					if (expandedPlaylist != null) {
						
						Intent broadcastedIntent = new Intent();
						broadcastedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the static playlist means a later SAVE writes the expanded
						// version.
						loadedPlaylist = expandedPlaylist;
						broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastedIntent);
						
					}
					
					// Runs after the expanded broadcast; savePlaylist sends its own saved or error
					// broadcast.
					if (save)
						savePlaylist(expandedPlaylist, filename);
					
				} else {
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					
				}
				return;
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// savePlaylist sets SAVING again when its input is valid; a null playlist or
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
				return;
				
			} else if (ACTION_CANCEL.equals(action)) {
				
				// Cancellation is handled in onStartCommand
				
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running request
	 * at once instead of waiting behind it. The cancel intent is still queued by super, and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				
				cancelled = true;
				
				if (loader != null) {
					
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
					
				}
				
				if (expander != null) {
					
					expander.cancel(); 
					
				}
				
				// Stops the service once the flags are set; the worker thread sees them at its
				// next check.
				stopSelf();
				
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


}
