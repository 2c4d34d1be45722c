/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. LOAD reads a
 * file into a Playlist through a PlaylistLoader. EXPAND builds a fuller playlist from four
 * string-array resources through a PlaylistExpander, and can then save it. SAVE writes the shared
 * playlist to a file. Every status change goes through setStatus, which also stores the status in
 * shared preferences so the static helpers can read it without a running service. Results go out
 * as local broadcasts. A CANCEL intent acts in onStartCommand on the main thread, and
 * onHandleIntent checks the flags it sets once each step returns.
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

public class Radio222237_PlaylistManager extends IntentService {

	/**
	 * Set in onCreate; every result and error broadcast goes through it, so the broadcasts stay
	 * inside this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent creates them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Mirrors the stored status; broadcastError and the not-loaded broadcast copy its name into
	 * the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio222237_PlaylistManager() {
		super("Radio222237_PlaylistManager");
	}

	/**
	 * Only ever set to true in this code, so once CANCEL arrives every later step in this service
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives each service instance. LOAD and EXPAND replace it, and SAVE
	 * and EXPAND read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.galrara.ritmo957cubaton.Radio222237.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null
				&& sharedPreferences.contains("STATUS")) {
			String statusString = sharedPreferences.getString(
					"STATUS", status.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the loader holds the playlist being written, so only a load is
	 * cancelled here. A running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {

		// loading
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isPending() || loader
						.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// expanding
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
			// When the extra is absent the default is 86400000 ms, which is 24 hours.
			// createLoadIntent passes 0, which turns off the age check in loadPlaylist.
			final long maxAgeMillis = intent.getLongExtra(
					"com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// With a missing or empty filename the ERROR broadcast carries only the STATUS extra.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);

				broadcastError(filename, null);
			} else {
				// loaded is null if the file exists but is older than
				// maxAgeMillis
				final Playlist loaded = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked after loadPlaylist returns. loadPlaylist may already
				// have set FRESH and notified AudioService, yet currentPlaylist is left unchanged
				// here and CANCELLED_LOADING is reported.
				if (cancelled
						|| ((loader != null) && loader
								.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
				} else {
					if (loaded != null) {
						if (loaded != null) {
							final Intent internalIntent = new Intent();
							internalIntent
									.setAction("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.PLAYLIST_LOADED");
							internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigned before the id is read for the extra, so the broadcast names
							// the playlist now held in currentPlaylist.
							currentPlaylist = loaded;

							internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
							internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID",
									currentPlaylist.id);

							broadcaster.sendBroadcast(internalIntent);
						}
					} else {
						// A null result has several causes, such as STALE, NOT_FOUND or
						// ERROR_LOADING. The STATUS extra tells receivers which one loadPlaylist
						// recorded.
						final Intent internalIntent = new Intent();
						internalIntent
								.setAction("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

						internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
						internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);

						broadcaster.sendBroadcast(internalIntent);
					}
				}
			}

		} else if ("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				broadcastError(null, null);
			} else {
				// The id is captured first so that error broadcasts name the playlist whose
				// expansion was attempted.
				final String loadedPlaylistId = currentPlaylist.id;

				// Each of the four IDs falls back to 0 when its extra is absent. 0 is not a valid
				// resource ID, so getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(
						"com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent
						.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");

				// Saving needs the flag set and a filename other than "". A null filename still
				// gives true here, and savePlaylist then reports ERROR_SAVING.
				final boolean save = (!"".equals(filename) && intent
						.getBooleanExtra(
								"com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false));

				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypeStrings = null;

				Playlist expandedPlaylist = null;

				// Skip all calculations
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					final Resources resources = this.getResources();

					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy
						// can cancel it
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
						if (expander != null) {
							files = resources
									.getStringArray(filesResId);
							titles = resources
									.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypeStrings = resources
									.getStringArray(trackTypesResId);

							// Copies these settings from the current playlist so the built
							// playlist keeps them.
							expander.options = currentPlaylist.options;
							expander.flags = currentPlaylist.flags;
							expander.mode = currentPlaylist.mode;
							expander.extras = currentPlaylist.extras;

							// Runs synchronously on the worker thread, and the main thread can
							// call expander.cancel() while it runs.
							expandedPlaylist = expander
									.expand(files, titles, descriptions,
											trackTypeStrings)
									.build();
						}
					}
				}

				// Cancellation wins over a built result, so a cancelled expansion never replaces
				// currentPlaylist.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, loadedPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Called with the newly expanded playlist; currentPlaylist is swapped only
					// below.
					AudioService
							.onPlaylistExpanded(expandedPlaylist);

					if (expandedPlaylist != null) {
						final Intent internalIntent = new Intent();
						internalIntent
								.setAction("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Swapped only after AudioService has been notified and just before the
						// broadcast reads its id.
						currentPlaylist = expandedPlaylist;

						internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID",
								currentPlaylist.id);

						broadcaster.sendBroadcast(internalIntent);
					}

					// Saving comes after the EXPANDED broadcast, and savePlaylist changes the
					// status again, so the stored status ends as SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Reached when no playlist was built, for example when getResources returned
					// null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, loadedPlaylistId);
				}
			}

		} else if ("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
			// If no playlist has been loaded or expanded, currentPlaylist is null and savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);

		} else if ("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.CANCEL".equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread for every intent before it is queued. This lets CANCEL take effect
	 * at once instead of waiting behind the intent being handled. The intent is still passed to
	 * super and queued afterwards.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.CANCEL".equals(action)) {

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

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
	 * enough. The status is set on every path except cancellation, and AudioService hears about
	 * the playlist before it is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (this.loader != null) {
			PlaylistStatus statusAux = null;

			try {
				// The time is taken before load runs, so the time spent loading does not count
				// toward the file's age.
				final long currentTimeMillis = System.currentTimeMillis();

				loader.load(this,
						filename);
				if (!loader.isCancelled()
						&& !loader.isFailed()) {
					final long fileAgeMillis = currentTimeMillis
							- loader.timestamp;

					// For example, with maxAgeMillis 86400000 and a timestamp 25 hours old, the
					// age is 90000000 ms, so the status is STALE and null is returned. A timestamp
					// in the future gives a negative age and is also stale. A maxAgeMillis of 0 or
					// less accepts any age.
					if ((maxAgeMillis > 0)
							&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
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
				statusAux = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				statusAux = PlaylistStatus.ERROR_LOADING;
			}

			if (statusAux != null) {
				setStatus(statusAux);
			}
		}

		return playlist;
	}

	/**
	 * These three checks read the stored status instead of a live service, so they work whether or
	 * not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);

		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sets the maximum age to 0, so the file is used however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.LOAD", null, context,
				Radio222237_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Wraps the playlist in a new loader stored in the loader field. Because the status is SAVING,
	 * onDestroy does not cancel it.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist == null) || (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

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

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Every status change is stored as well as kept in the field, so getStatus sees the same value
	 * from any context.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = this.getSharedPreferences(
				"com.galrara.ritmo957cubaton.Radio222237.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the next step runs.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent internalIntent = new Intent();

		internalIntent.setAction("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.PLAYLIST_SAVED");
		internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

		internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);

		broadcaster.sendBroadcast(internalIntent);
	}

	/**
	 * The STATUS extra comes from the status field, so callers set the status first. FILENAME and
	 * PLAYLIST_ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String loadedPlaylistId) {
		final Intent internalIntent = new Intent();

		internalIntent.setAction("com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.ERROR");
		internalIntent.addCategory(Intent.CATEGORY_DEFAULT);

		internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", filename);
		}

		if (loadedPlaylistId != null) {
			internalIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylistId);
		}

		broadcaster.sendBroadcast(internalIntent);
	}

	/**
	 * Action and broadcast names start with this prefix. Extra keys use a different prefix without
	 * the Radio222237 segment.
	 */
	public static String getActionPrefix() {
		return "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.";
	}

}
