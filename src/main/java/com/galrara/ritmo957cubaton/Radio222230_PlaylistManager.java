/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the isXxx helpers without binding to the service. The current playlist lives in a
 * static field that outlives any one service instance: LOAD fills it, EXPAND reads it and replaces
 * it with an expanded copy, and SAVE writes it to a file. CANCEL is acted on in onStartCommand on
 * the main thread, so it can flag work already running instead of waiting its turn in the queue.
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

public class Radio222230_PlaylistManager extends IntentService {

	static final String ACTION_BASE = "com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
	
	static final String EXTRA_BASE = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";	
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";	
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	private static final String STATUS_PREFS = "com.galrara.ritmo957cubaton.Radio222230.PlaylistManager";
	private static final String STATUS_PREF_KEY = "STATUS";

	/**
	 * Assigned in onCreate; every broadcast helper sends through it, so they can only be used
	 * after the service is created.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing clears it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each expand and kept in a field so onStartCommand and onDestroy can cancel it
	 * from another thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistFileTask;
	/**
	 * Static so the playlist survives between service instances; setLoadedPlaylist and
	 * getLoadedPlaylist share it with other classes.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * In-memory copy of the value setStatus persists; broadcastError and the NOT_LOADED broadcast
	 * read it to report why.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio222230_PlaylistManager() {
		super("Radio222230_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_BASE;
	}
	
	/**
	 * Creates an intent that makes this service load a playlist without
	 * checking its age.
	 *
	 * @see IntentService
	 *
	 * @param filename
	 *            Filename of the XML playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Puts a max age of 0, and loadPlaylist only checks age when maxAge is positive, so the
		// file's age is ignored.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio222230_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist file into memory.
	 * 
	 * @param filename
	 * @param maxAge (in millisecs)
	 * @return the playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
	    Playlist result = null;
		// Stored in the field rather than a local so a CANCEL arriving mid-load can mark it
		// cancelled.
		playlistFileTask = new Playlist.PlaylistLoader();
		if (playlistFileTask != null) {
			try {
				// Time is taken before loading, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				playlistFileTask.load(this, filename);

				// Check if the load was successfully.
				if (playlistFileTask.isCancelled() || playlistFileTask.isFailed()) {
					// Cancelled or failed: no playlist.
				} else { // Check if the existing playlist is current.
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give age
					// 90,000,000 > maxAge, so the status becomes STALE and null is returned; a
					// timestamp in the future gives a negative age and is also STALE.
					long age = now - playlistFileTask.timestamp;

					// A non-positive maxAge skips the age check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// A negative age or one above maxAge means the file is stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation or sends the LOADED broadcast.
						result = playlistFileTask.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						com.galrara.ritmo957cubaton.AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREF_KEY)) {
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
	
    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
	/**
	 * A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING; an
	 * IOException from save also ends there, with an error broadcast that carries the filename but
	 * no playlist id.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
	    boolean savedOk = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to write it; onDestroy leaves it alone while the
			// status is SAVING.
			playlistFileTask = new Playlist.PlaylistLoader(playlist);
			if (playlistFileTask != null) {
    			try {
    				playlistFileTask.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				savedOk = true;
    				broadcastPlaylistSaved(filename);
    			} catch (IOException ise) {
    				ise.printStackTrace();
    			}
			}
		}
		
		if (!savedOk) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the preference in step; commit() writes synchronously, so a readStatus
	 * call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(STATUS_PREF_KEY, status);
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which step failed; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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

	/**
	 * Reads the persisted status, so it works from any ContextWrapper whether or not the service
	 * is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy; a pending or running load is marked
		// CANCELLED directly through its state field.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFileTask != null && (playlistFileTask.isPending() || playlistFileTask.isRunning())) {
				playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled regardless of status.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles an intent to start the service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to 24 hours; passing zero skips the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over a successful load: the playlist is then neither
					// stored nor announced, though AudioService was already told inside
					// loadPlaylist.
					if (cancelled || (playlistFileTask != null && playlistFileTask.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on this success path.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Receivers learn the reason from EXTRA_STATUS, for example STALE or
						// NOT_FOUND as set in loadPlaylist.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works on the shared playlist; if none was loaded or set, the outer else reports
				// ERROR_EXPANDING.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				
				if (playlist != null) {
					playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True only when the caller asked to save; a null filename still passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean overwrite = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the original id and title, then takes
								// mode, extras, options and flags so the expanded playlist keeps
								// them.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								if (playlistExpander != null) {
									String[] stringFiles = resources.getStringArray(filesResId);
									String[] stringTitles = resources.getStringArray(titlesResId);
									String[] stringDescriptions = resources.getStringArray(descriptionsResId);
									String[] stringTrackTypes = resources.getStringArray(trackTypesResId);
									
									playlistExpander.mode = playlist.mode;
									playlistExpander.extras = playlist.extras;
									playlistExpander.options = playlist.options;
									playlistExpander.flags = playlist.flags;
									// expand() consumes the four parallel resource arrays; the
									// built result replaces the local playlist.
									playlist = playlistExpander.expand(stringFiles, stringTitles,
											stringDescriptions, stringTrackTypes).build();
								} else {
									playlist = null;
								}
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// If the expander was cancelled meanwhile, the shared playlist is left as it
					// was.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before the EXPANDED broadcast
						// goes out.
						com.galrara.ritmo957cubaton.AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so a failed save does not undo
						// the expansion already announced.
						if (overwrite) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when
				// they are not.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, since onStartCommand handles this intent.
			}
		}
	}

	/**
	 * Handles the CANCEL action as soon as it arrives, before queued intents
	 * reach onHandleIntent(), and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread for every start request; all intents, CANCEL included, still go
		// to super and are queued for onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFileTask != null) {
					// The loader is cancelled by setting its state; the expander through cancel().
					playlistFileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
