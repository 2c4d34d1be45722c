/*
 * Runs playlist loading, expansion and saving as queued background requests and reports each
 * outcome through local broadcasts. onHandleIntent picks the work by intent action: load reads a
 * file through a PlaylistLoader, expand rebuilds the current playlist from string-array resources
 * through a PlaylistExpander, and save writes the current playlist to a file. The last playlist
 * loaded or expanded is kept in a static field that the static accessors share with other classes.
 * Every status change goes through setStatus, which also writes the status to shared preferences
 * so that the static status queries work without a service instance. A cancel intent takes effect
 * in onStartCommand, before it reaches the queue.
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

/**
 * As an IntentService, it runs onHandleIntent one intent at a time on a worker thread, while
 * onCreate, onStartCommand and onDestroy run on the main thread. The volatile fields below are the
 * state those two threads share.
 */
public class Radio222235_PlaylistManager extends IntentService
{
	private static final String	ACTION_PREFIX			= "com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.";
	private static final String	PREFS_NAME				= "com.galrara.ritmo957cubaton.Radio222235.PlaylistManager";
	private static final String	ACTION_CANCEL			= ACTION_PREFIX + "action.CANCEL";
	private static final String	ACTION_EXPAND			= ACTION_PREFIX + "action.EXPAND";
	private static final String	ACTION_LOAD				= ACTION_PREFIX + "action.LOAD";
	private static final String	ACTION_SAVE				= ACTION_PREFIX + "action.SAVE";
	protected static final String	BROADCAST_PREFIX		= ACTION_PREFIX + "broadcast.";
	public static final String	BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String	BROADCAST_ERROR			= BROADCAST_PREFIX + "ERROR";
	public static final String	BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String	BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	protected static final String EXTRA_PREFIX				= "com.galrara.ritmo957cubaton.PlaylistManager.extra.";
	public static final String	EXTRA_FILENAME			= EXTRA_PREFIX + "FILENAME";
	public static final String	EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String	EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	protected static final String	EXTRA_STATUS			= EXTRA_PREFIX + "STATUS";
	protected static final String	EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "TITLES_RES_ID";
	protected static final String EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String	EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a service instance. Successful loads and expansions write it, as does
	 * setCurrentPlaylist, and the expand and save actions read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand. The load action checks it after loading, and
	 * the expand action checks it before expanding.
	 */
	private volatile boolean cancelled;
	private static final String STATUS_KEY = "STATUS";

	public Radio222235_PlaylistManager()
	{
		super("Radio222235_PlaylistManager");
	}

	/**
	 * Passing a maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Radio222235_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load was cancelled, failed, stale, not found or hit an I/O error, and
	 * sets the matching status on each path except cancel and failure. On success, AudioService is
	 * told before the caller stores the playlist as current.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
		{
			return playlist;
		}

		try
		{
			long timestamp = System.currentTimeMillis();
			loader.load(this, filename);
			
			// Load only if not cancelled or failed, and not stale.
			if (!loader.isCancelled() && !loader.isFailed())
			{
				// Only the loader's timestamp is compared against the time taken before the load
				// began. For example, with the default maxAge of 86400000 and an age of 90000000,
				// the playlist is rejected as STALE.
				long age = timestamp - loader.timestamp;
				
				// A negative age, where the loader's timestamp is later than now, also counts as
				// stale. A maxAge of zero or less skips the check entirely.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					// Tell loader to load data.
					playlist = loader.createPlaylist(this);
					// Successfully loaded.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}		

		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// The stored name must match a PlaylistStatus constant, because valueOf throws for any
		// other string. When no status has been stored, the result is UNKNOWN.
		return ((sp != null && sp.contains(STATUS_KEY)) ?
			PlaylistStatus.valueOf(sp.getString(STATUS_KEY, defaultValue.name())) :
			defaultValue);
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;		
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename is reported as a save error. The broadcast carries the filename
		// as given, which may be null, and in that case the filename extra is left off.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// Create PlaylistLoader instance to do disk I/O stuff.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			// Tell loader to save data.
			loader.save(this, filename);
		    // Successfully saved.
		    setStatus(PlaylistStatus.SAVED);
		    broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * Keeps the in-memory copy for this instance's broadcasts and the persisted copy for the
	 * static queries. Callers set the status before calling broadcastError, because the error
	 * broadcast reads the status field.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
    	// Broadcast intent for success.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a static getStatus call sees the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
    	// Broadcast intent for error.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed and how, for example ERROR_SAVING
		// or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		result = (   (status == PlaylistStatus.LOADING)
				  || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;
		PlaylistStatus status = getStatus(contextWrapper);
		result = (   (status == PlaylistStatus.SAVING)
				  || (status == PlaylistStatus.EXPANDING));
		return result;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel unfinished work; a loader that is saving is left alone.
		if (status != PlaylistStatus.SAVING && loader != null &&
			 (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so a missing filename moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Stop and report if cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(this.expander != null && this.expander.isCancelled()))
				{
					// This check runs after loadPlaylist returns. A cancel that arrives during a
					// successful load therefore still ends here: the status may already have been
					// FRESH and AudioService already told, yet the playlist is not stored and no
					// loaded broadcast is sent.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
								
				if (playlist != null)
		    	{
		    		if (playlist != null)
		    		{
		    	        // Broadcast intent for success.
		    			Intent loadSuccessIntent = new Intent();
		    			loadSuccessIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		    			loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			currentPlaylist = playlist;
		    			loadSuccessIntent.putExtra(EXTRA_FILENAME, filename);
		    			loadSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    			broadcastManager.sendBroadcast(loadSuccessIntent);		
		    		}
		    	}
		    	else
		    	{
			    	// Broadcast intent for failure.
					Intent loadSuccessIntent = new Intent();
					loadSuccessIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Receivers see why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
					// A loader that failed without throwing leaves the status at LOADING, so that
					// is the value sent.
					loadSuccessIntent.putExtra(EXTRA_STATUS, status.name());
					loadSuccessIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadSuccessIntent);		
		    	}
				
				return;
			}
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist origPlaylist = currentPlaylist;
				
				if (origPlaylist == null)
				{
					// Broadcast intent for failure.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Captured before expansion so the error broadcasts below can name the playlist
				// the work started from.
				final String sourcePlaylistID = origPlaylist.id;
				// The four resource IDs default to 0 when missing. The expand step expects each
				// one to name a string array.
				final int audioFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int audioTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int audioDescResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int audioTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off whatever the flag says. A null filename with
				// the flag set still leads to savePlaylist, which then reports ERROR_SAVING.
				final boolean isSaveAfterExpandingEnabled =
					("".equals(saveFilename) ? false :
					 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				// If we've already been cancelled, don't even bother to start expanding
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}
				// Expand the playlist from the resource arrays named in the intent.
				else if (origPlaylist != null)
				{
					final Resources res = getResources();

					if (res != null)
					{
						expander = new Playlist.PlaylistExpander(origPlaylist.id,
											  origPlaylist.title);
						if (expander != null)
						{
							// Expand
							String[] audioFiles = res
									.getStringArray(audioFilesResID);
							String[] audioTitles = res
									.getStringArray(audioTitlesResID);
							String[] audioDescriptions = res
									.getStringArray(audioDescResID);
							String[] audioTypes = res
									.getStringArray(audioTypesResID);
							// Set the retainXXX params from the current playlist.
							expander.options = origPlaylist.options;
							// Carries the original playlist's settings over, so the expanded
							// playlist keeps them.
							expander.flags = origPlaylist.flags;
							expander.mode = origPlaylist.mode;
							expander.extras = origPlaylist.extras;
							// Instantiate playlist from unexpanded data and expand
							expandedPlaylist = expander.expand(
													audioFiles,
													audioTitles,
													audioDescriptions,
													audioTypes
												).build();
						}
					}
				}

				// Report cancellation during expansion.
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistID);
					return;
				}
				
				if (expandedPlaylist != null)
		    	{
					setStatus(PlaylistStatus.EXPANDED);
					// Passes the expanded playlist; currentPlaylist is replaced only on the next
					// lines.
					AudioService.onPlaylistExpanded(expandedPlaylist);

		    		// Broadcast intent for success.
	    			Intent expandSuccessIntent = new Intent();
	    			expandSuccessIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    			expandSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			currentPlaylist = expandedPlaylist;
	    			expandSuccessIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    			broadcastManager.sendBroadcast(expandSuccessIntent);		

					// Saving happens only after the expanded broadcast has been sent, so the
					// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (isSaveAfterExpandingEnabled)
					{
						savePlaylist(expandedPlaylist, saveFilename);
					}
		    	}
		    	else
		    	{
			    	// Broadcast intent for failure.
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, sourcePlaylistID);
		    	}
				
				return;			
			}
			if (ACTION_SAVE.equals(action))
			{
				// With no current playlist, savePlaylist changes this status to ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				Playlist origPlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(origPlaylist, filename);
				return;
			}
			
			if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
				return;
			}
		}
	}	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// On cancel, stop the running work before passing the intent along.
		if (intent != null)
		{
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				// This runs on the main thread, so it can mark the loader and expander of work
				// already running on the worker thread. That work then sees the cancel through
				// isCancelled.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
