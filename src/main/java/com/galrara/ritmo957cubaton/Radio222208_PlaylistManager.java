/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist through a
 * Playlist.PlaylistLoader and rejects it when it is older than a max age, EXPAND builds a new
 * playlist from four string-array resources on top of the current one, and SAVE writes the current
 * playlist to a file. Every step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static is... helpers can report progress without a service instance.
 * Results are announced through LocalBroadcastManager. The static currentPlaylist is what EXPAND
 * and SAVE read, and what a successful LOAD or EXPAND replaces. CANCEL is caught in
 * onStartCommand, which sets volatile state that the worker checks after each long step.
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

public class Radio222208_PlaylistManager extends IntentService {
	
	/**
	 * Summary:
	 * 
	 * Used to load a Playlist from a local file or expand a Playlist from
	 * local resources, depending on the "action" of the Intent.
	 * 
	 * Loads a Playlist from a local file using the LOAD action. A Playlist older
	 * than the given max age is not loaded. Once loaded, a broadcast intent is sent.
	 * 
	 * Expands a Playlist using a set of local string array resources and the
	 * EXPAND action. Once expanded, a broadcast intent is sent. The expanded
	 * playlist is accessed via the static class variable currentPlaylist.
	 * 
	 * Optionally, the expanded Playlist can be saved to a local file using the
	 * filename specified in the Intent. Once saved, a broadcast intent is sent.
	 * 
	 * Also supports saving the current Playlist to disk.
	 * 
	 * 
	 * --------
	 * 
	 * Can:
	 * 		 - Load a local Playlist from a file asynchronously
	 * 		 - Cancel the current load or expand operation
	 * 		 - Save a Playlist into a local file
	 * 		 - Access the current loaded Playlist
	 * 
	 * -------
	 * 
	 * Broadcast Intents:
	 * 
	 * 			- PLAYLIST_LOADED
	 * 			
	 * 			- PLAYLIST_NOT_LOADED; extras: status
	 * 			
	 * 			- PLAYLIST_EXPANDED
	 * 			
	 * 			- PLAYLIST_SAVED
	 * 			
	 * 			- ERROR; extras: status
	 * 
	 * -------
	 * 
	 * Accepted Intents:
	 * 
	 * 			- LOAD w/ extras: filename, max age
	 * 			- CANCEL
	 * 			- EXPAND w/ extras: files res id, 
	 * 								   titles res id, 
	 * 								   descr res id,
	 * 								   track types res id
	 * 			- SAVE w/ extras: filename
	 * 
	 */

	private static Playlist currentPlaylist;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last value given to setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast copy its
	 * name into the status extra, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Loader for the load or save in progress, replaced by each loadPlaylist and savePlaylist call
	 * and marked CANCELLED from the main thread by onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	/**
	 * Expander for the current EXPAND request; onStartCommand and onDestroy may cancel it while
	 * expand runs on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	private static final String PACKAGE_NAME = "com.galrara.ritmo957cubaton.Radio222208.PlaylistManager";
	
	// Intent extras use a prefix without the "Radio222208" part
	private static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager";
	
	private static final String PARAM_FILENAME = EXTRA_PREFIX + ".extra.FILENAME"; 
	private static final String PARAM_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD_PLAYLIST = PACKAGE_NAME + ".action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = PACKAGE_NAME + ".action.SAVE";
	private static final String ACTION_CANCEL_LOAD_OR_SAVE = PACKAGE_NAME + ".action.CANCEL";
	private static final String ACTION_EXPAND_PLAYLIST = PACKAGE_NAME + ".action.EXPAND";
	
	private static final String BCAST_PLAYLIST_SAVED = PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PLAYLIST_LOADED = PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
	
	/**
	 * Every action and broadcast name below starts with this prefix; the extra keys use
	 * EXTRA_PREFIX and do not match it.
	 */
	static public String getActionPrefix() {
		return PACKAGE_NAME + ".";
	}
	
	public Radio222208_PlaylistManager() {
		super("Radio222208_PlaylistManager");
	}
	
	/**
	 * A max age of zero turns off the age test in loadPlaylist, so the file is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context ctxt, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctxt, Radio222208_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Reads what setStatus stored under the key STATUS and returns UNKNOWN when nothing is stored;
	 * a stored name that is not a PlaylistStatus constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		} 
		
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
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
		
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before validation, so isLoadingOrExpanding reports true as
				// soon as the request starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Without the extra the limit is 86400000 ms, which is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist loadedList = loadPlaylist(filename, maxAgeMillisecs);
				
				// A cancel can arrive from the main thread while the load runs, so the flag and
				// both workers are checked afterwards; that case is reported as CANCELLED_LOADING
				// through the ERROR broadcast, not PLAYLIST_NOT_LOADED.
				if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (loadedList != null) {
						if (loadedList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            currentPlaylist = loadedList;
							broadcastIntent.putExtra(PARAM_FILENAME, filename);
							broadcastIntent.putExtra(PARAM_PLAYLIST_ID, loadedList.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else { 
						// A null result here means loadPlaylist left NOT_FOUND, STALE or
						// ERROR_LOADING in status, and that name is sent so receivers can tell a
						// missing or outdated file from a read error.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(PARAM_STATUS, status.name());
						broadcastIntent.putExtra(PARAM_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on the current playlist, so a LOAD or setCurrentPlaylist must
				// come first; otherwise ERROR with ERROR_EXPANDING is sent without filename or id.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
				final String saveAsFile = intent.getStringExtra(PARAM_FILENAME);
				// An empty filename turns saving off; a null filename still follows the flag, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(saveAsFile) ? 
						false : intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedList = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources rcs = getResources();
					if (rcs != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (expander != null) {
							final String[] files = rcs.getStringArray(filesResId);
							final String[] titles = rcs.getStringArray(titlesResId);
							final String[] descriptions = rcs.getStringArray(descriptionsResId);
							final String[] trackTypes = rcs.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander exp = expander;
							// The expander already holds the current id and title; these lines
							// also carry over its options, flags, mode and extras before the
							// resource arrays are expanded.
							exp.options = playlist.options;
							exp.flags = playlist.flags;
							exp.mode = playlist.mode;
							exp.extras = playlist.extras;
							expandedList = exp.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked after expand returns, because a cancel from the main thread may have
				// come during it; the built result is then discarded.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (expandedList != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// The hook is given the expanded playlist;
					// currentPlaylist is only replaced below.
					AudioService.onPlaylistExpanded(expandedList);
					
					if (expandedList != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedList;
						broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedList.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving comes after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedList, saveAsFile);
					}
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				final Playlist list = getCurrentPlaylist();
				savePlaylist(list, filename);
			} else if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) {
				// Handled by onStartCommand
			} 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here because onHandleIntent runs queued intents one at a time, so
			// a queued CANCEL would only be seen after the running load or expand ended; this
			// method runs on the main thread as soon as the intent arrives.
			if (ACTION_CANCEL_LOAD_OR_SAVE.equals(action)) {
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file loads and is fresh enough; every other outcome
	 * returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loadedList = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (storage != null) {
			try {
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled or failed load sets CANCELLED_LOADING or ERROR_LOADING and returns
				// null.
				if(storage.isCancelled() || storage.isFailed()) {
					setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
					// 90000000 > maxAge, so STALE; a future timestamp gives a negative age and is
					// STALE too; maxAge 0 skips both tests.
					final long age = now - storage.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedList = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before onHandleIntent assigns currentPlaylist, so during this hook
						// getCurrentPlaylist still returns the previous list.
						AudioService.onPlaylistLoaded(loadedList);
					}
				} 
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedList;
	}
	
	/**
	 * Ends with PLAYLIST_SAVED on success, or with ERROR carrying ERROR_SAVING when the playlist
	 * or filename is missing or the write throws.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// Set again because the EXPAND path arrives with status EXPANDED, and onDestroy spares the
		// loader only while status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		// reuse storage
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Field and preferences are updated together so the broadcast extras and the static readStatus
	 * helpers agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional; the status extra is always present.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(final String name, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(name, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				ed.commit();
			}
		}
	}
}
