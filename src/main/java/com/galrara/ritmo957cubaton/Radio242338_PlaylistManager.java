/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by each queued intent's action. Every step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so the static helpers such as readStatus can answer
 * from any context, and each outcome is announced through a synchronous local broadcast. A loaded
 * or expanded playlist becomes the static current playlist, and later EXPAND and SAVE requests
 * work on it, so they need an earlier successful load. Cancellation arrives through onStartCommand
 * on the main thread, and the worker sees it through volatile fields.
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

public class Radio242338_PlaylistManager extends IntentService {

	public Radio242338_PlaylistManager() {
		super("Radio242338_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio242338_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist or null. On success it marks the status FRESH and passes the
	 * playlist to AudioService before returning. The exceptions set NOT_FOUND or ERROR_LOADING and
	 * an old file sets STALE, but a cancelled or failed loader returns null with the status left
	 * at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		PlaylistStatus errorStatus = null;

		// Kept in a field rather than a local so that onStartCommand and onDestroy can mark it
		// cancelled from the main thread while the load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;

		try {
			// The time is taken before loading, so the age is measured from when the request
			// began.
			long now = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (playlistLoader.isCancelled()) return null;
			if (playlistLoader.isFailed()) return null;
			long age = now - playlistLoader.timestamp;
			// A positive max age rejects both old and future-dated files. With the default
			// 86,400,000 ms, a file stamped 90,000,000 ms ago gives an age above the limit, so the
			// status is STALE. A stamp ahead of the clock gives a negative age and is also STALE.
			if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = playlistLoader.createPlaylist(this);

			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		// Reached only from the two catch blocks, because every path through the try returns, so
		// errorStatus is set here.
		setStatus(errorStatus);
		return null;
	}

	/**
	 * Reads the status last committed by any instance's setStatus, or UNKNOWN if none has been
	 * stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getPrefix() {
		return "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks its inputs first because the loader needs a playlist and a non-empty filename. A
	 * successful save ends in a PLAYLIST_SAVED broadcast, and a failed one ends in an ERROR
	 * broadcast with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the stored preference in step: the field supplies the STATUS extra of
	 * outgoing broadcasts, and the preference supplies the static query helpers.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatusPref(PREF_STATUS, s);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcastSync(broadcast);
	}

	private void saveStatusPref(String key, PlaylistStatus s) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(key, s.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because every broadcast helper uses it, and onHandleIntent runs only after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active loader is marked cancelled unless a save is in progress. An active expander is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true as soon as the request starts.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (24 × 3600 × 1000 = 86,400,000 ms) when the sender leaves the
			// extra out.
			long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24L*3600L*1000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMs);
			// Checked after loadPlaylist returns, so a late cancel still replaces FRESH with
			// CANCELLED_LOADING and suppresses the loaded broadcast, even though AudioService has
			// already been given the playlist.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The not-loaded broadcast carries whatever status loadPlaylist left, such as STALE,
			// NOT_FOUND or LOADING.
			if (playlist != null)
				broadcastPlaylistLoaded(playlist, filename);
			else
				broadcastPlaylistNotLoaded(filename);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfterExpand = false;
			// Expansion works on the static current playlist set by an earlier load or expansion,
			// not on anything carried in the intent.
			Playlist playlist = currentPlaylist;
			Playlist expandedPlaylist = null;

			String basePlaylistId = null;
			int filesResId = 0;
			int titlesResId = 0;
			int descriptionsResId = 0;
			int trackTypesResId = 0;

			String filename = null;

			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			basePlaylistId = playlist.id;

			// All four ids are expected to name string-array resources, and each falls back to 0
			// when its extra is missing.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so it can still request a save;
			// savePlaylist then rejects it with ERROR_SAVING.
			saveAfterExpand = !"".equals(filename)
				&& intent.getBooleanExtra(Radio242338_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// Options, flags, mode and extras are copied across so that the
							// expanded playlist keeps the base playlist's settings.
							playlistExpander.options = playlist.options;
							playlistExpander.flags = playlist.flags;
							playlistExpander.mode = playlist.mode;
							playlistExpander.extras = playlist.extras;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// Cancellation takes priority over a built result, and a null result without
			// cancellation means ERROR_EXPANDING. Both error broadcasts carry the base id captured
			// before expansion.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, and then the broadcast makes the expanded playlist
				// current. The optional save runs last and can move the status on to SAVED or
				// ERROR_SAVING.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current at this moment; if nothing has been loaded it is
			// null, which leads to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist during the synchronous delivery already see it.
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcastSync(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcastSync(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcastSync(broadcast);
		}
	}

	/**
	 * The status comes from the field, so callers set it first for the extra to describe this
	 * error. The filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// sendBroadcastSync delivers to the local receivers before it returns.
		broadcastManager.sendBroadcastSync(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work without a
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static final String ACTION_LOAD = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio242338.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Mirrors the persisted status and is written only through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on CANCEL and read on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Shared by all instances in the process. It is set by the loaded and expanded broadcasts and
	 * by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

}
