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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread; CANCEL is
 * handled on the main thread in onStartCommand. Each step's status is stored in preferences so the
 * static checks can read it from any context.
 */
public class Radio222229_PlaylistManager extends IntentService {
	/**
	 * An IntentService used to manage one Playlist at a time.
	 * Supported actions are:
	 * <ul>
	 * <li>LOAD: load a Playlist from a file</li>
	 * <li>EXPAND: expand the current Playlist with tracks taken from string array resources</li>
	 * <li>SAVE: saves the current Playlist to a file</li>
	 * <li>CANCEL: cancels in progress load or expand</li>
	 * </ul>
	 */
	
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	/**
	 * Set only by CANCEL and never cleared, so once set on this instance every later LOAD or
	 * EXPAND it handles reports cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String ACTION_PREFIX = "com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
	private static final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio222229.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EMPTY_STRING = "";
	/**
	 * 86400000 ms is 24 hours, used only when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/***
	 *  static Intent newLoadIntent(Context ctx, String filename)
	 *  Creates an Intent to load the Playlist from a file. The returned Intent
	 *  should only be used with the startService(Intent intent) method.
	 *  @param ctx - the context to use for creating the Intent
	 *  @param filename - the name of the file to load the Playlist from 
	 *  @return the Intent for use with startService(Intent intent)
	 */
	static Intent newLoadIntent(Context ctx, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio222229_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
		// this intent is never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/***
	 *  static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	 *  Returns the last known PlaylistStatus from this class
	 *  @param ctxWrapper - the ContextWrapper to use to read the PlaylistStatus from the Preferences 
	 *  @return the PlaylistStatus
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/***
	 *  static String getActionPrefix()
	 *  Returns the prefix used for actions for broadcasting and receiving Intents
	 *  @return the prefix String
	 */
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	/***
	 *  static void setCurrentPlaylist(Playlist curPlaylist)
	 *  Sets the Playlist instance that is managed by this class
	 *  @param curPlaylist - the current Playlist
	 */
	static void setCurrentPlaylist(Playlist curPlaylist) { currentPlaylist = curPlaylist; }
	
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/***
	 *  static Playlist getCurrentPlaylist()
	 *  Returns the current playlist loaded or expanded.
	*/
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/***
	 *  static boolean isExpanding(ContextWrapper ctxWrapper)
	 *  Determines if the Playlist is currently (in the process of) expanding
	 *  @param ctxWrapper - the ContextWrapper to use to read the PlaylistStatus from the Preferences 
	 *  @return true if currently expanding
	 */
	static boolean isExpanding(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	/***
	 *  static boolean isLoading(ContextWrapper ctxWrapper)
	 *  Determines if the Playlist is currently (in the process of) loading or expanding
	 *  @param ctxWrapper - the ContextWrapper to use to read the PlaylistStatus from the Preferences 
	 *  @return true if currently loading or expanding
	 */
	static boolean isLoading(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		// EXPANDING counts as both loading and busy, so callers checking either will wait on an
		// expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	/***
	 *  static boolean isBusy(ContextWrapper ctxWrapper)
	 *  Determines if the Playlist is currently (in the process of) saving or expanding
	 *  @param ctxWrapper - the ContextWrapper to use to read the PlaylistStatus from the Preferences 
	 *  @return true if currently saving or expanding
	 */
	static boolean isBusy(final ContextWrapper ctxWrapper) {
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Radio222229_PlaylistManager() {
		super("Radio222229_PlaylistManager");
	}
	
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
		Playlist cp = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				// The time is taken before reading so the read's own duration is not added to the
				// staleness.
				long timeChecked = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					long staleness = timeChecked - playlistLoader.timestamp;
					// A negative staleness means the file's timestamp lies in the future, and that
					// is treated as stale too. With the 24-hour default, a file written 25 hours
					// ago is STALE and returns null.
					if (maxAgeMilliSecs > 0 && (staleness < 0 || staleness > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						cp = playlistLoader.createPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						// Status is FRESH before AudioService is told, so a status read from
						// inside that call already sees the load as finished.
						AudioService.onPlaylistLoaded(cp);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);	
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);	
			}
		}
		return cp;
	}
	
	private void savePlaylist(final Playlist l, final String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if (l != null && filename != null && !EMPTY_STRING.equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(l);
			if (null != playlistLoader) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here keeps the error broadcast below for the failure paths only.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}		
		}
		setStatus(PlaylistStatus.ERROR_SAVING);	
		broadcastError(filename, null);		
	}
	
	
	
	private void setStatus(PlaylistStatus status) { 
		this.status = status;
		// Uses commit rather than apply, so the status is on disk before the next step or
		// broadcast.
		saveStatusPreference(PREF_STATUS, status);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left running so a write in progress is not cut short; an
		// expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatusPreference(final String id, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(id, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so setStatus must be called before this to send the right status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/**
		 *  The CANCEL action is handled here so that it takes effect immediately
		 *  instead of waiting in the queue behind the running request.
		 */
		if (null != intent) {
			final String action = intent.getAction();
			// Cancels whatever runs now, then still passes the intent to super so it joins the
			// queue, where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
				if (filename == null || EMPTY_STRING.equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);	
					return;
				}
				else {
					Playlist l = loadPlaylist(filename, maxAge);
					// Checked after loading because a CANCEL can land mid-read; a cancelled load
					// reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
						return;
					}
					else {
						if (l == null) {
							// If the Playlist is null, we need to broadcast that fact.
							Intent completed = new Intent();
							completed.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							completed.putExtra(EXTRA_STATUS, status.name());
							completed.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(completed);
						}
						else {
							
							// We got a valid Playlist so we should broadcast that fact.
							currentPlaylist = l;
							Intent completed = new Intent();
							completed.setAction(BROADCAST_PLAYLIST_LOADED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							completed.putExtra(EXTRA_FILENAME, filename);
							completed.putExtra(EXTRA_PLAYLIST_ID, l.id);
							broadcastManager.sendBroadcast(completed);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);	
					return;
				}
				// AudioService is told about the playlist as it was before expansion, while
				// currentPlaylist becomes the expanded copy.
				final Playlist original = playlist;
				String plid = playlist.id;
				// Resource ids default to 0 when absent; getStringArray then throws
				// Resources.NotFoundException, which is not caught here.
				int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int namesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !EMPTY_STRING.equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);	
					playlist = null;
					return;
				}
				else {
					Resources res = getResources();
					if (null == res) {
						playlist = null;	
					}
					else {
						/**
						 * We create a new PlaylistExpander using the Id and home of the Playlist being expanded.
						 */
						String id = playlist.id;
						String home = playlist.title;
						playlistExpander = new Playlist.PlaylistExpander(id, home);
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesId);
							String[] names = res.getStringArray(namesId);
							String[] desc = res.getStringArray(descId);
							String[] trackTypes = res.getStringArray(trackTypesId);
							Playlist.PlaylistExpander tmp = playlistExpander;
							// The expander takes id and home from its constructor; the other
							// metadata is copied here so the rebuilt playlist keeps it.
							tmp.title = playlist.title;
							tmp.options = playlist.options;
							tmp.flags = playlist.flags;	
							tmp.mode = playlist.mode;
							playlist = tmp.expand(files, names, desc, trackTypes).build();
						}
						else {
							playlist = null;
						}
					}
				}				
				// An expander left from an earlier request on this instance can still trigger this
				// branch.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plid);	
					return;
				}
				else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist); 
						if (playlist != null) {
							Intent completed = new Intent();
							completed.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completed.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							completed.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(completed);
						}
						if (saveAfterExpanding) {
							// Saves the expanded playlist, which is now currentPlaylist, and SAVED
							// or ERROR_SAVING replaces EXPANDED as the stored status.
							savePlaylist(playlist, filename);
							return;
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);	
						return;
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success; on bad input it goes straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Do nothing--everything is done in onStartCommand
			}

		}
	}
	
	
	
}
