/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and also in private SharedPreferences. The static isLoading, isExpanding and
 * isSavingOrExpanding queries read that stored copy to see progress from outside the service. A
 * successful load or expand stores its result in the static loadedPlaylist, and later EXPAND and
 * SAVE intents work from it, so a playlist must be loaded or set first. A CANCEL intent is caught
 * in onStartCommand on the main thread, where it flags the current loader and expander while
 * onHandleIntent is still busy.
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

public class Radio222219_PlaylistManager extends IntentService
{
    /**
     * action strings
     */
    private static final String ACTION_PREFIX
            = "com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.";

    /**
     * Actions this service accepts; the broadcasts below use the same prefix, which
     * getActionPrefix returns.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them; ERROR and PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    
    
    /**
     * intent extras
     */
    private static final String EXTRA_PREFIX
    	= "com.galrara.ritmo957cubaton.PlaylistManager.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Largest accepted age of the stored playlist; 0 or less turns the staleness check off, and
     * when the extra is absent onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the four string arrays an EXPAND intent reads; each defaults to 0 when
     * missing.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the last status under the key "STATUS".
     */
    private static final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio222219.PlaylistManager";

    /**
     * Last playlist loaded, expanded or set through setLoadedPlaylist; static, so it outlives one
     * service instance and feeds later EXPAND and SAVE intents and getLoadedPlaylist callers.
     */
    private static Playlist loadedPlaylist;
    
    
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing here clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Current loader or saver, replaced by each load and save and reached from onStartCommand and
     * onDestroy to cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, used in broadcast extras and by onDestroy to decide
     * whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 

    public Radio222219_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super("Radio222219_PlaylistManager");
    }

        

    /**
     * A max age of 0 turns the staleness check off, so a readable file is accepted whatever its
     * age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio222219_PlaylistManager.class);
    	
    	intent.putExtra(EXTRA_FILENAME, playlistFilename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }
    
    /**
     * Returns null when the file is missing, stale, unreadable, failed or cancelled; the reason is
     * left in status, except that a cancel leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        playlistIo = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
    	
    	if (playlistIo != null)
    	{
	    	try
	    	{
	    		// Taken before the load starts, so the age is measured from when the request
	    		// began.
	    		long currentTimeMillisecs = System.currentTimeMillis();
	    		
	    		playlistIo.load(this, filename);
	    		
	    		if (!playlistIo.isCancelled())
	    		{
		    		if (!playlistIo.isFailed())
					{
			    		long playlistAge = currentTimeMillisecs - playlistIo.timestamp;
			    		
			    		// Stale when a positive limit is set and the age is negative or above it;
			    		// e.g. a limit of DAY_IN_MILLIS (86,400,000) and a timestamp 90,000,000 ms
			    		// before now gives STALE and a null result.
			    		if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs)))
			    		{
			    			setStatus(PlaylistStatus.STALE);
			    		}
			    		else
			    		{
				    		playlist = playlistIo.createPlaylist(this);
				    		setStatus(PlaylistStatus.FRESH);
				    		// AudioService hears of the playlist before onHandleIntent stores it
				    		// in loadedPlaylist and broadcasts.
				    		AudioService.onPlaylistLoaded(playlist);
			    		}
					}
		    		else
		    		{
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
	    		}
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		// Caught ahead of IOException, its superclass, so a missing file ends as NOT_FOUND
	    		// rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException e)
	    	{
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	
    	return playlist;
    }

    /**
     * Reads the status stored by setStatus, or UNKNOWN when none was written; valueOf needs the
     * stored string to match a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
	        result = settings.contains("STATUS")
	        		? PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
	        		: PlaylistStatus.UNKNOWN;
        }
    	
    	return result;
    }
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    
    /**
     * Replaces the playlist that later EXPAND and SAVE intents use.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends as ERROR_SAVING with an
     * error broadcast carrying the filename; success gives SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean saveErrorOccurred = false;
    	
    	if ((playlist == null) || (filename == null) || "".equals(filename))
    	{
    		saveErrorOccurred = true;
    	}
    	else
    	{
        	setStatus(PlaylistStatus.SAVING);
        	
            playlistIo = new Playlist.PlaylistLoader(playlist);

        	if (playlistIo == null)
        	{
    	    	return;
    	    }
        	else
        	{
		        try
		    	{
		        	playlistIo.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(filename);
		    	}
		    	catch (IOException e)
		    	{
		    		e.printStackTrace();
		    		saveErrorOccurred = true;
		    	}
        	}
    	}
    	
    	if (saveErrorOccurred)
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    /**
     * Keeps field and preferences in step; commit writes synchronously, so a readStatus call made
     * right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	status = newStatus;
    	saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(i);
    }

	private void saveStatus(String key, PlaylistStatus value)
	{
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
            	editor.putString(key, value.name());
            	
                editor.commit();
            }
        }
	}

	/**
	 * Sends the current status name plus whichever of filename and playlistId is non-null;
	 * receivers tell failures apart by that status.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(i);
	}

    static Playlist getLoadedPlaylist()
    {
    	return loadedPlaylist;
    }

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper context)
	{
    	PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
	/**
	 * Counts EXPANDING as saving as well.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	@Override
	public void onCreate()
	{
		super.onCreate();
		
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// a save in progress is left running
		if (status != PlaylistStatus.SAVING)
		{
			// Marks an active loader cancelled by setting its state field directly, as
			// onStartCommand does.
			if ((playlistIo != null) && (playlistIo.isRunning() || playlistIo.isPending()))
			{
				playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;			
			}
		}
			
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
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
	        // Exactly one broadcast is sent for each LOAD intent: an error, PLAYLIST_LOADED or
	        // PLAYLIST_NOT_LOADED.
	        if (ACTION_LOAD.equals(action))
	        {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeMillisecs
	            		= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        	  
	            if ((filename == null) || "".equals(filename))
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	            }
	            else
	            {
		            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		
		            // Any of these three cancel signals wins over the load result, even when a
		            // playlist did load.
		            if (cancelled || ((playlistIo != null) && playlistIo.isCancelled())
		            		|| ((expander != null) && expander.isCancelled()))
		            {
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		            }
		            else
		            {
		            	if (playlist != null)
			            {
			            	if (playlist != null)
			            	{
				            	Intent i = new Intent();
					            i.setAction(BROADCAST_PLAYLIST_LOADED);
					            i.addCategory(Intent.CATEGORY_DEFAULT);
					            
					            // Stored before broadcasting so receivers calling
					            // getLoadedPlaylist see the new playlist.
					            loadedPlaylist = playlist;
					            
					            i.putExtra(EXTRA_FILENAME, filename);
					            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					            
					            broadcastManager.sendBroadcast(i);
			            	}
			            }
			            else
			            {
				            Intent i = new Intent();
				            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				            i.addCategory(Intent.CATEGORY_DEFAULT);
				            // Carries the reason loadPlaylist left in status, such as STALE or
				            // NOT_FOUND.
				            i.putExtra(EXTRA_STATUS, status.name());
				            i.putExtra(EXTRA_FILENAME, filename);

				            broadcastManager.sendBroadcast(i);
			            }
		            }
	            }	            
	        }
	        else if (ACTION_EXPAND.equals(action))
        	{
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist origPlaylist = loadedPlaylist;
        		Playlist playlist = null;
            	boolean savePlaylistAfterExpanding;
            	String filename;
        		
        		if (origPlaylist != null)
        		{
        			String playlistId = origPlaylist.id;
        			
		            // Callers must supply all four array resource ids, since these reads default
		            // to 0.
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            
		            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING
		            // for it.
		            savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
		            
	
		            // A cancel that came before expanding starts ends the intent here.
		            if (cancelled)
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, origPlaylist.id);
		        		return;
		            }
		            else if (origPlaylist != null)
		            {
		                Resources resources = getResources();
		                
		                if (resources != null)
		                {
	                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
	                        
	                        if (expander != null)
	                        {
	    			            String[] filenames = resources.getStringArray(filesResId);
	    			            String[] titles = resources.getStringArray(titlesResId);
	    			            String[] descriptions = resources.getStringArray(descriptionsResId);
	    			            String[] trackTypesStrs = resources.getStringArray(trackTypesResId);
	    			            
		                        // Carries the original playlist's options, flags, mode and extras
		                        // over to the expanded one.
		                        expander.options = origPlaylist.options;
		                        expander.flags = origPlaylist.flags;
		                        expander.mode = origPlaylist.mode;
		                        expander.extras = origPlaylist.extras;
		                        
		                        
	    			            playlist = expander.expand(
		    			            		filenames, titles, descriptions, trackTypesStrs)
		    	                        	.build();
	                        }
		                }
		            }
		            
		            // A cancel during expanding wins over a playlist that was built.
		            if ((expander != null) && expander.isCancelled())
		            {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		            }
		            else
		            {
		            	if (playlist != null)
		            	{
		            		setStatus(PlaylistStatus.EXPANDED);
		            		// Passes the expanded playlist, not the playlist as it was before
		            		// expanding.
		            		AudioService.onPlaylistExpanded(playlist);

		            		if (playlist != null)
			            	{
				            	Intent i = new Intent();
					            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					            i.addCategory(Intent.CATEGORY_DEFAULT);
					            
					            loadedPlaylist = playlist;
					            
					            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					            
					            broadcastManager.sendBroadcast(i);
			            	}
		            		
		            		// The save runs after the EXPANDED broadcast, so receivers see
		            		// EXPANDED first and then SAVED or an error.
		            		if (savePlaylistAfterExpanding)
		            		{
		            			savePlaylist(playlist, filename);
		            		}
		            	}
		            	else
		            	{
		            		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        			broadcastError(null, playlistId);
		            	}
		            }
	            }
	            else
	            {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	            }
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// SAVING is set before savePlaylist checks its input, so a null loadedPlaylist
	        	// goes straight to ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);
	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            
	            savePlaylist(loadedPlaylist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// handled in onStartCommand
	        }

	    }


	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel reaches the loader and
		// expander while onHandleIntent is still working; the CANCEL intent is still queued, and
		// onHandleIntent ignores it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

    	  	if (playlistIo != null)
    	  	{
    	  		playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	  	}

    	  	if (expander != null)
    	  	{
    	  		expander.cancel();
    	  	}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
