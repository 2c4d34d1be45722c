/*
 * Loads, expands and saves playlists on the IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents, while CANCEL is intercepted on the main thread in onStartCommand. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * other components can poll it through readStatus and the is... helpers. Results reach in-process
 * listeners as LocalBroadcastManager broadcasts and, for loads and expansions, through
 * AudioService. The static currentPlaylist links the actions: a successful load or expansion sets
 * it, and EXPAND and SAVE work on whatever it holds, so they need a prior load or a
 * setCurrentPlaylist call.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio222231_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist survives between service instances and stays readable through
	 * getCurrentPlaylist; it changes only when a loaded or expanded broadcast is sent or
	 * setCurrentPlaylist is called.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy, hence volatile;
	 * broadcastPlaylistNotLoaded and broadcastError copy its name into the outgoing intent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread;
	 * nothing in this class clears it again.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load, or of the current save once savePlaylist replaces it;
	 * onStartCommand and onDestroy reach it from the main thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Set for each EXPAND request and kept afterwards, so a later LOAD also checks its cancelled
	 * flag.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent, so every
	 * broadcast helper can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio222231_PlaylistManager() {
		super("Radio222231_PlaylistManager");
	}
	
	static final String PLAYLIST_MANAGER_PREFS = "com.galrara.ritmo957cubaton.Radio222231.PlaylistManager";
	static final String ACTION_PREFIX = "com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.";
	static final String PACKAGE_NAME = "com.galrara.ritmo957cubaton";
	static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BRCST_PREFIX = "com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast."; 
	static final String BRCST_PLAYLIST_LOADED = BRCST_PREFIX + "PLAYLIST_LOADED"; 
	static final String BRCST_PLAYLIST_NOT_LOADED = BRCST_PREFIX + "PLAYLIST_NOT_LOADED"; 
	static final String BRCST_PLAYLIST_SAVED = BRCST_PREFIX + "PLAYLIST_SAVED"; 
	static final String BRCST_PLAYLIST_EXPANDED = BRCST_PREFIX + "PLAYLIST_EXPANDED"; 
	static final String BRCST_ERROR = BRCST_PREFIX + "ERROR"; 
	static final String PREF_STATUS = "STATUS";
	/**
	 * Same string value as EXTRA_PREFIX + "FILENAME", written out in full.
	 */
	static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The max age of 0 disables the staleness check in loadPlaylist, so a file loaded through this
	 * intent is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio222231_PlaylistManager.class);
		loadIntent.putExtra(Radio222231_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Radio222231_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	} 
	
	/**
	 * A missing key, or no preferences, gives UNKNOWN; otherwise the enum name stored by
	 * saveStatus is mapped back with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf( 
				prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) );
		
		return status;
	}
	
	/**
	 * EXPANDING is reported by both this and isSavingOrExpanding; an expansion can also end with a
	 * save when SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
	    super.onCreate();
	    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active save is left to finish: the loader is marked cancelled only when the status is
		// not SAVING and the loader is running or pending.
		if (status != PlaylistStatus.SAVING && fileLoader != null && 
			(fileLoader.isRunning() || fileLoader.isPending()) )
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here on the main thread because onHandleIntent runs one intent
		// at a time, so a CANCEL queued behind a long LOAD or EXPAND would only be seen after it
		// ended. The flags set here are what onHandleIntent checks to report CANCELLED_LOADING or
		// CANCELLED_EXPANDING.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null)
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			this.stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 * 
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away; see
	 *               {@link android.app.Service#onStartCommand}
	 *               for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 86400000 ms, one day; createLoadIntent always
				// passes 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist returns a playlist only when it sets FRESH; on STALE, NOT_FOUND
					// or ERROR_LOADING it returns null, and broadcastPlaylistNotLoaded passes that
					// status on.
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even when loadPlaylist returned a playlist.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || 
						(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null)
						broadcastPlaylistLoaded(result, filename);
					else 
						broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist from the last load, expansion or setCurrentPlaylist
				// call; with none it fails at once with ERROR_EXPANDING and neither filename nor
				// id in the broadcast.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// Each array resource id falls back to 0 when absent; the caller must pass all
				// four, since getStringArray has no resource to resolve for 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expansion needs both the extra set to true and a filename other
				// than the empty string.
				boolean saveAfter = !"".equals(filename)?
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				String filesArray[] = null, titlesArray[] = null, 
					descriptionsArray[] = null, trackTypesArray[] = null;
				Playlist expandedPlaylist = null;
				// A CANCEL received before expansion starts stops the request here, before any
				// resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							filesArray = resources.getStringArray(filesResId);
							titlesArray = resources.getStringArray(titlesResId);
							descriptionsArray = resources.getStringArray(descriptionsResId);
							trackTypesArray = resources.getStringArray(trackTypesResId);
					
							expander.options = playlist.options;
							expander.flags = playlist.flags;
							expander.mode = playlist.mode;
							expander.extras = playlist.extras;
							expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, 
								trackTypesArray).build();
						}
					} 
				} 
				// A cancellation that reaches the expander during expand() wins over a
				// successfully built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, which also becomes
					// currentPlaylist in broadcastPlaylistExpanded.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					// With saveAfter the status moves on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING, sending a second broadcast.
					if (saveAfter)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes currentPlaylist; if none is set, or the filename is null or empty,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Loads the file and builds a playlist only if its timestamp lies within maxAge before the
	 * load start. Example: start 1,000,000, timestamp 900,000, difference 100,000 ms, fresh for
	 * maxAge 86,400,000; a timestamp after the start gives a negative difference and STALE; maxAge
	 * 0 accepts anything. A cancelled load leaves the status at LOADING for onHandleIntent to
	 * replace.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		try {
			fileLoader = new Playlist.PlaylistLoader();
			if (fileLoader != null) {
				long loadStart = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!(fileLoader.isCancelled() || fileLoader.isFailed())) {
					long timestamp = fileLoader.timestamp;
					long dateDiffMilliSeconds = loadStart - timestamp;
					if (maxAge > 0 && (dateDiffMilliSeconds < 0 || 
						dateDiffMilliSeconds > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the fresh playlist here, while currentPlaylist is
						// only set later by broadcastPlaylistLoaded, after onHandleIntent's
						// cancellation check.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file gives NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Every failure path, whether a null playlist, a null or empty filename or an IOException from
	 * save, falls through to ERROR_SAVING and an error broadcast; only success returns early with
	 * SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileLoader with a saving loader while the status is SAVING keeps onDestroy
			// from cancelling it.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null)
				return;
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field used in broadcasts and the preference
	 * read by readStatus agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		saveStatus(PREF_STATUS, status);
	}
	
	/**
	 * Save a status preference 
	 * @param key The name of the preference to modify.
	 * @param value The status whose name is assigned to the preference.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BRCST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets the
		// newly loaded playlist.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BRCST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BRCST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BRCST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BRCST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell failures apart by this status name; filename and playlist id are added
		// only when known, so expansion errors carry an id and load or save errors a filename.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}
	 
	/**
	 * Let other classes read or replace the playlist that EXPAND and SAVE act on.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist; 
	}
}
