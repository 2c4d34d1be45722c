package com.galrara.ritmo957cubaton;

import static com.galrara.ritmo957cubaton.PlaylistStatus.*;
import static java.util.concurrent.TimeUnit.DAYS;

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
 * Loads, expands and saves a playlist in the background.
 */
public class Radio222238_PlaylistManager extends IntentService {
	private static final String NAME_OF_PREFERENCES_FILE =
			"com.galrara.ritmo957cubaton.Radio222238.PlaylistManager";
	/** Key under which the status is stored in the preferences. */
	private static final String KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Kept in memory as well as in preferences so that broadcasts can report it without reading
	 * the file back.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Once set, it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Shared across all instances and static callers; the worker thread replaces it after a
	 * successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These actions can be received from outside/by this class:
	 */
	public static final String ACTION_PREFIX = getActionPrefix() + "action.";
	private static final String
			ACTION_LOAD = ACTION_PREFIX + "LOAD",
			ACTION_EXPAND = ACTION_PREFIX + "EXPAND",
			ACTION_SAVE = ACTION_PREFIX + "SAVE",
			ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	/**
	 * Extras used in the intents this class receives and in the broadcasts
	 * it sends.
	 */
	private static final String EXTRAS_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
	/** The name of the file that will be loaded or saved. (String) */
	static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
	/** If the playlist is older than this, it will not be used. (long) */
	static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	/** String array resource with the track files. (int) */
	static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
	/** String array resource with the track titles. (int) */
	static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
	/** String array resource with the track descriptions. (int) */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	/** String array resource with the track types. (int) */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	/** Whether to save a playlist to a file after expanding it. (boolean) */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

	static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	/** The id of the playlist. (String) */
	static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";

	public static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

	public static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	public static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	public static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS =
			DAYS.toMillis(1);

	public Radio222238_PlaylistManager() {
		super(Radio222238_PlaylistManager.class.getSimpleName());
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Creates an intent that loads the playlist from the given file without
	 * any limit on its age.
	 * @param filename the file to load.
	 * @return an intent for this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio222238_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero means no age limit, so this intent overrides the one-day default used when the
		// extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0l);
		return intent;
	}

	/**
	 * @param filename the file to load the playlist from.
	 * @param maxAgeInMilliseconds the maximum age of the playlist, or 0 or
	 * 		less for no limit.
	 * @return the loaded playlist, or null if none.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Every call replaces the shared loader, so onDestroy and a cancel request only ever reach
		// the most recent load.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load leaves the status at LOADING and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long ageInMilliseconds =
							now - playlistLoader.timestamp;
					// A max age of 0 or less accepts any age. Otherwise a timestamp in the future
					// (negative age) is treated as too old. Example: max 86400000 and age 90000000
					// gives STALE and a null result.
					if (maxAgeInMilliseconds <= 0l ||
							(ageInMilliseconds >= 0l &&
									ageInMilliseconds <= maxAgeInMilliseconds)) {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * @param context a Context. Must not be null.
	 * @return the current playlist manager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// A missing key reads as UNKNOWN. A stored name that is not a constant of PlaylistStatus
		// makes valueOf throw.
		PlaylistStatus status = UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences(NAME_OF_PREFERENCES_FILE, MODE_PRIVATE);
		if (sharedPreferences != null &&
				sharedPreferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(
					sharedPreferences.getString(KEY_STATUS, UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.";
	}

	/**
	 * Sets the current playlist.
	 * @param playlist a playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty file name, or a write error, ends with ERROR_SAVING and an error broadcast
	 * that may carry a null file name.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(Radio222238_PlaylistManager.this, filename);
				setStatus(SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(ERROR_SAVING);
		sendError(filename, null);
	}

	/**
	 * Every change is committed to preferences at once, so the static status checks can see it
	 * from other components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences =
				getSharedPreferences(NAME_OF_PREFERENCES_FILE, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously; this runs on the worker thread except when called
				// from the constructor path.
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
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

	/** Returns the currently loaded playlist, or null if none. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context a ContextWrapper. Must not be null.
	 * @return true if the playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	/**
	 * @param context a ContextWrapper. Must not be null.
	 * @return true if the playlist manager is currently loading or expanding a
	 * playlist.
	 */
	static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
		return status == LOADING || status == EXPANDING;
	}

	/**
	 * @param context a ContextWrapper. Must not be null.
	 * @return true if the playlist manager is currently saving or expanding
	 * (and saving after expanding) a playlist.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is not cut short; loads and expansions are
		// cancelled.
		if (status != SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeInMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS,
						DEFAULT_MAX_AGE_MILLISECONDS);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeInMilliseconds);
					// The cancel check runs before the result is used, so a playlist loaded just
					// before cancellation is dropped and reported as CANCELLED_LOADING.
					if (cancelled ||
							(playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(CANCELLED_LOADING);
						sendError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast so that
							// receivers calling getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// The broadcast carries the status set by loadPlaylist, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing was loaded.
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(playlistNotLoadedIntent);
					}

				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				// Work on a local copy of the current playlist.
				Playlist existingPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
					int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This catches a cancel that arrived before the expansion started.
					if (cancelled) {
						setStatus(CANCELLED_EXPANDING);
						sendError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									existingPlaylist.id, existingPlaylist.title);
							if (playlistExpander != null) {
								// A missing extra gives resource id 0, and getStringArray throws
								// for an id that does not exist.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions =
										resources.getStringArray(descriptionsResId);
								String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								playlistExpander.options = existingPlaylist.options;
								playlistExpander.flags = existingPlaylist.flags;
								playlistExpander.mode = existingPlaylist.mode;
								playlistExpander.extras = existingPlaylist.extras;
								expandedPlaylist = playlistExpander
										.expand(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(CANCELLED_EXPANDING);
						sendError(null, existingPlaylist.id);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(EXPANDED);
						// AudioService gets the expanded playlist, and this happens before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							playlistExpandedIntent.
									putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						if (saveAfterExpanding) {
							// This runs after EXPANDED has been set and broadcast, so the expanded
							// playlist is published even if the save then fails.
							savePlaylist(expandedPlaylist, filename);
						}
						return;
					}
				}
				// Reached when there is no current playlist or the expansion produced nothing.
				setStatus(ERROR_EXPANDING);
				sendError(null, playlistId);
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING for bad input.
				setStatus(SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand. By the time a queued cancel reaches
				// here, the work it targeted has already finished.
				return;
			} else {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt the work
		// currently running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Flag the cancellation for the running work, cancel the loader
			// and expander, then stop the service.
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stops the service once the current work returns, even if other intents are still
			// queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
