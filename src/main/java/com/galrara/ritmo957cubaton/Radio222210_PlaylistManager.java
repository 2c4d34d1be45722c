/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is tracked as a PlaylistStatus that setStatus keeps both in a field and in shared
 * preferences, so the static isLoading, isExpanding and isSaving helpers can answer from any
 * context. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or error, with
 * the error carrying the status name. A loaded or expanded playlist replaces the static current
 * playlist, which expand and save read and which must be set first or they fail. Cancel requests
 * bypass the queue: onStartCommand flags them and cancels the active loader and expander on the
 * main thread.
 */
package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio222210_PlaylistManager extends IntentService {
	private static final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio222210.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Action and broadcast names are built from PREFIX, so all of them start with the preference
	 * file name plus a dot; the extras use a separate fixed prefix.
	 */
	public static final String PREFIX = PREFS_NAME + ".";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Last status set on this instance. It is volatile because onStartCommand and onDestroy read
	 * it on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the most recent load or save, replaced by each one; the cancel path and
	 * onDestroy mark it CANCELLED.
	 */
	private volatile com.galrara.ritmo957cubaton.Playlist.PlaylistLoader loader;
	private volatile com.galrara.ritmo957cubaton.Playlist.PlaylistExpander expander;
	/**
	 * Only a cancel request sets this, and nothing in this class clears it. While it is true, each
	 * later load on this instance ends CANCELLED_LOADING and each expand ends CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and other classes can reach it through
	 * getCurrentPlaylist and setCurrentPlaylist; successful load and expand replace it.
	 */
	private static com.galrara.ritmo957cubaton.Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio222210_PlaylistManager() {
		super("Radio222210_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Reads the persisted status rather than the field, so it works without a service instance;
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static com.galrara.ritmo957cubaton.Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final com.galrara.ritmo957cubaton.Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of zero turns off the staleness check in loadPlaylist, which applies only when
	 * maxAge > 0, so a playlist loaded through this intent is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
		final Intent intent = new Intent(Radio222210_PlaylistManager.ACTION_LOAD, null, packageContext,
				Radio222210_PlaylistManager.class);
		intent.putExtra(Radio222210_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio222210_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 000l);
		return intent;
	}

	/**
	 * With no stored status this returns UNKNOWN; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(Radio222210_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(Radio222210_PlaylistManager.PREFS_KEY_STATUS)) {
			return defaultStatus;
		} else {
			String status = prefs.getString(Radio222210_PlaylistManager.PREFS_KEY_STATUS, defaultStatus.name());
			return PlaylistStatus.valueOf(status);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled only when status is not SAVING, so a save in
		// progress keeps running; an active expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
				// Without the extra, the max age defaults to one day (86,400,000 ms).
				final long millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, millisecs);
					// Any cancel flag, whether on this service or on a loader or expander left
					// from earlier work, turns the result into CANCELLED_LOADING even if a
					// playlist was read.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bcast = new Intent();
								bcast.setAction(BROADCAST_PLAYLIST_LOADED);
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								bcast.putExtra(EXTRA_FILENAME, filename);
								bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(bcast);
							}
						} else {
							// A null playlist means loadPlaylist found the file stale, missing or
							// failed, and the broadcast carries that status, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(bcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Four string-array resource ids; a missing extra gives 0.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), titles = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0), descriptions = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0), trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off, but a null one does not; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The cancel flag is checked only once, before expansion; a cancel that
					// arrives during expand is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist != null ? playlist.id : null);
						return;
					} else {
						if (playlist != null) {
							final Resources rsrc = getResources();
							if (rsrc != null) {

								expander = new Playlist.PlaylistExpander(playlist.id,
										playlist.title);
								if (expander != null) {
									final String[] filesArray = rsrc.getStringArray(files), titlesArray = rsrc
											.getStringArray(titles), descriptionsArray = rsrc
											.getStringArray(descriptions), trackTypesArray = rsrc
											.getStringArray(trackTypes);

									// Title, options, flags and mode are copied from the current
									// playlist so the expanded playlist keeps them; its tracks
									// come from the four resource arrays.
									expander.title = playlist.title;
									expander.options = playlist.options;
									expander.flags = playlist.flags;
									expander.mode = playlist.mode;
									expanded = expander.expand(filesArray, titlesArray, descriptionsArray,
											trackTypesArray).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; receivers of the broadcast then find the
						// expanded playlist already stored as current.
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent bcast = new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							bcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(bcast);
						}
						// Saving replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING, and
						// sends a second broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						// Reached when resources were unavailable or expand and build produced
						// null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; when there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService hands intents to onHandleIntent one after another, so a queued cancel
		// would run only after the work it should stop. Handling it here, on the main thread,
		// reaches the running loader and expander at once; the intent still goes to super and is
		// queued, where it does nothing.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// error starts true, so every path short of a completed save ends with ERROR_SAVING and an
		// error broadcast carrying the filename. That covers a null playlist, an empty or null
		// filename, or an IOException.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the loader field, so a cancel during the save reaches it;
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					error = false;
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (!error) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		// This local shadows the field. It records only an exception outcome and is applied after
		// the try, while the other outcomes are set directly.
		PlaylistStatus status = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before load. With maxAge 86,400,000 and a timestamp 90,000,000 ms
				// before now, age exceeds maxAge, so the status is STALE and the result is null; a
				// timestamp after now makes age negative and is also treated as stale.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// a non-positive maxAge accepts a playlist of any age
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (status != null) {
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * The field feeds the status in broadcasts, while the preference feeds the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREFS_KEY_STATUS, status);
	}

	private void persistStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(Radio222210_PlaylistManager.PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which stage failed, for example ERROR_SAVING versus
		// CANCELLED_EXPANDING.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}
}
