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
 * An {@link IntentService} subclass for managing playlists. Stores the current
 * playlist and manages playlist state (see {@link PlaylistStatus} class).
 * 
 */
public class Radio222215_PlaylistManager extends IntentService {
	private static final String PREF_NAME = "com.galrara.ritmo957cubaton.Radio222215.PlaylistManager";
	private static final String PREFIX = PREF_NAME + ".";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an intent that loads the specified playlist file, regardless of its age.
	 * @param context Context used to address this service.
	 * @param filename File to load the playlist from.
	 * @return Load intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the freshness check, so the file loads however
		// old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio222215_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Returns the current playlist.
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Obtains current status from preferences.
	 * @param contextWrapper Used to get preferences.
	 * @return Current status if successful, unknown status otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = 
				contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Only enum names written by setStatus are stored under this key; valueOf throws
		// IllegalArgumentException on any other string.
		if (pref != null && pref.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the specified playlist as the current playlist. 
	 * @param playlist New current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Background task that loads or saves a playlist file.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * Expand task to be cancelled.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set when a cancel command has been received.
	 */
	private volatile boolean cancelled;
	/**
	 * Used to send broadcasts as local broadcasts (internal to app).
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Playlist loading/expanding status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Calls base class constructor to indicate the class name as thread name.
	 */
	public Radio222215_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Radio222215_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * On a cancel command, cancels all running tasks and stops service, upon which it'll be destroyed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Only the cancel command is handled here.
			if (ACTION_CANCEL.equals(action)) {
				// Once set, this flag stays set for this instance, so any load or expand still
				// queued reports itself as cancelled.
				cancelled = true;
				if (loadTask != null) {
					// The loader is cancelled by setting its state directly; loadPlaylist and
					// onHandleIntent read it back through isCancelled().
					loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				// No more commands.
				stopSelf();
			}
		}
		// The super call also queues the intent for onHandleIntent, so a cancel intent reaches it
		// too and is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Performs the following set up:
	 *     1. calls super implementation.
	 *     2. obtains the local broadcast manager for the app.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running during destroy so the file gets written; loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isPending())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillisecs = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty file name is reported as ERROR_LOADING without trying to open
				// anything.
				if (fileName != null && !"".equals(fileName)) {
					Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
					// Only act if tasks haven't been cancelled.
					if (!cancelled && (loadTask == null || !loadTask.isCancelled())
							&& (expandTask == null || !expandTask.isCancelled())) {
						if (newPlaylist != null) {
							broadcastPlaylistLoaded(newPlaylist, fileName);
						}
						else {
							// A null result with no cancel means stale, not found or read failure;
							// the status extra says which.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcastSync(notLoadedIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFile = intent.getStringExtra(EXTRA_FILENAME);
					// A null saveFile passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean save = !"".equals(saveFile) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expanded = null;
					// A cancel that came before this intent was handled stops the expansion before
					// any work starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The field is set before the arrays are read so that a cancel in
							// onStartCommand or onDestroy can reach this expander.
							expandTask = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
		        			if (expandTask != null) {
								// A resource ID left at its default of 0 is not a valid resource,
								// and getStringArray throws for it.
								String[] filesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descrArray = res.getStringArray(descrResId);
								String[] typesArray = res.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = expandTask;
								expander.options = currentPlaylist.options;
								expander.flags = currentPlaylist.flags;
								expander.mode = currentPlaylist.mode;
								expander.extras = currentPlaylist.extras;
		        				expanded = expander.expand(filesArray, titlesArray, descrArray, 
		        						typesArray).build();
		        			}
						}
					}
					// Only act if not cancelled.
					if (expandTask == null || !expandTask.isCancelled()) {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the expanded playlist, which becomes current
							// in broadcastPlaylistExpanded.
							AudioService.onPlaylistExpanded(expanded);
							if (expanded != null) {
				    			broadcastPlaylistExpanded(expanded);
							}
							if (save) {
				    			// Saving comes after the expanded broadcast, so the status changes
				    			// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				    			savePlaylist(expanded, saveFile);
							}
						}
						else {
			    			setStatus(PlaylistStatus.ERROR_EXPANDING);
			    			broadcastError(null, playlistId);
			    		}
					}
					else {
			    		// Cancelled
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
			    	}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing file name ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			// Cancelling is handled in onStartCommand.
			else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}
	
	/**
	 * Loads a playlist from the specified file, unless it is older than the given age.
	 * @param fileName File to load the playlist from.
	 * @param maxAgeMillisecs Maximum age of the file; zero or less accepts any age.
	 * @return Loaded playlist, or null if it was stale, cancelled or could not be loaded.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		// The field is set before opening the file so a cancel can mark this loader while it is
		// still reading.
		loadTask = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader loader = loadTask;
		Playlist newPlaylist = null;
		if (loader != null) {
			PlaylistStatus error;
			try {
				// The time is taken before open(), so time spent opening does not count toward the
				// file's age.
				final long currTimeMillis = System.currentTimeMillis();
				loadTask.load(this, fileName);
				// Only act if tasks haven't been cancelled.
				if (!loadTask.isCancelled() && !loadTask.isFailed()) {
					// Checking if can't be verified to be fresh.
					final long elapsedMillisecs = currTimeMillis - loadTask.timestamp;
					// A timestamp in the future gives a negative age, which is also treated as
					// stale. Example: with a one-day limit, a file 90,000,000 ms old is STALE.
					if (maxAgeMillisecs > 0 && (elapsedMillisecs < 0 || 
							elapsedMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return newPlaylist;
					}
					newPlaylist = loadTask.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(newPlaylist);
				}
				else if (!loadTask.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// When the loader is cancelled, null is returned and the status stays LOADING;
				// when it has failed, null is returned with ERROR_LOADING.
				return newPlaylist;
			}
			catch (FileNotFoundException fnfe) {
				error = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only when open or read threw an exception; the normal paths return earlier.
			setStatus(error);
		}
		return newPlaylist;
	}
	
	/**
	 * Saves the specified playlist to the specified file.
	 * @param playlist Playlist to save.
	 * @param fileName File to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, so onDestroy looks at the SAVING status to
			// leave it running.
			loadTask = new Playlist.PlaylistLoader(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when the arguments are invalid or save() threw an exception.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Broadcasts an error (with the current status and specified file name and playlist ID).
	 * @param fileName File name where a file could not be loaded/saved (optional).
	 * @param playlistId Playlist that could not be expanded.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which error happened, for example NOT_FOUND or
		// CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcastSync(intent);
	}
	
	/**
	 * Makes the expanded playlist current and broadcasts that it was expanded.
	 * @param playlist Expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is made current before the broadcast so receivers that call
		// getCurrentPlaylist get the expanded one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcastSync(intent);
	}
	
	/**
	 * Makes the loaded playlist current and broadcasts that it was loaded.
	 * @param playlist Loaded playlist.
	 * @param fileName File where playlist was loaded.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before the broadcast so receivers that call
			// getCurrentPlaylist get the loaded one.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcastSync(intent);
		}
	}
	
	/**
	 * Broadcasts that a playlist was saved.
	 * @param fileName File where playlist was saved.
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcastSync(intent);
	}
	
	/**
	 * Saves status to preferences.
	 * @param key Key to save status value under.
	 * @param status Status to save.
	 */
	private void saveStatusPref(String key, PlaylistStatus status) {
		final SharedPreferences pref = 
				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes the preference synchronously, so readStatus in another component
				// sees the new value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets playlist status (including saving it to preferences so it can be read
	 * with {@link #readStatus(ContextWrapper)}).
	 * @param status Status to set/save to preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field supplies the status extra in broadcasts; the preference lets other components
		// read the status through readStatus.
		this.status = status;
		saveStatusPref(PREF_STATUS, status);
	}
}
