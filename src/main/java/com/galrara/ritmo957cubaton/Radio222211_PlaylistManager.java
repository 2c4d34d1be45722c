/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist from a file,
 * EXPAND rebuilds the current playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Every step records a PlaylistStatus through setStatus, both in a volatile
 * field and in shared preferences, so readStatus and the isLoading, isSaving and isExpanding
 * helpers can query progress from other components. Results go out as synchronous local
 * broadcasts, and a loaded or expanded playlist is kept in the static sharedPlaylist. EXPAND and
 * SAVE read sharedPlaylist, so a LOAD or a setSharedPlaylist call must come first. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the loader and expander that the
 * worker checks.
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

public class Radio222211_PlaylistManager extends IntentService 
{
	private static final String ACTION_LOAD = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.action.LOAD";
	
	private static final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.action.SAVE";
	
	private static final String ACTION_EXPAND = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.action.CANCEL";
	
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered with
	 * it in this process get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String ACTION_PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_PLAYLIST_SAVED = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_PLAYLIST_ERROR = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra keys shared by request intents and broadcasts; EXTRA_STATUS carries a PlaylistStatus
	 * name() string.
	 */
	private static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of the preferences file that holds the status under the key "STATUS".
	 */
	static private final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager";

	public static String getPrefsPrefix() {
		return PREFS_NAME + '.';
	}
	
	/**
	 * Static, so one value serves every service instance and every caller in the process; a
	 * successful load or expand replaces it, and EXPAND and SAVE read it.
	 */
	static private Playlist sharedPlaylist;
	
    /**
     * The volatile fields below are written by onStartCommand and onDestroy on the main thread and
     * read by onHandleIntent on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by a CANCEL intent; nothing in this class clears it for the life of this instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Holds the most recent loader, from either a load or a save, so that cancel and onDestroy can
     * reach it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    private LocalBroadcastManager broadcastManager;
    
    public Radio222211_PlaylistManager()
    {
        super("Radio222211_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
     * accepted; without this extra, onHandleIntent uses 24 hours.
     */
    static Intent createLoadIntent(Context context, final String filename) 
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio222211_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * age check passed. Otherwise it returns null and sets the status to STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load changes no status here, and onHandleIntent reports it
     * instead.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null){
	    	try { 
	    		// The time is taken before loading, so load time is not counted toward the
	    		// playlist's age.
	    		long curTimeMillis = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
	    		if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()){
		    		long millisLoaded = playlistLoader.timestamp;
			   		// Play list timestamp could be the future if device's time is wrong.
			   		long ageMillisecs = curTimeMillis - millisLoaded;
			   		// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, the
			   		// age exceeds the limit and the result is STALE. A negative age is also STALE,
			   		// but a max age of 0 skips the test.
			   		if (maxAgeMillisecs > 0
			   				&& (ageMillisecs < 0
			   						|| ageMillisecs > maxAgeMillisecs))
			   		{
			   			setStatus(PlaylistStatus.STALE);
			   		}
			   		else
			   		{
			   			// A fresh playlist is handed to AudioService here, before onHandleIntent
			   			// stores and broadcasts it.
			   			playlist = playlistLoader.createPlaylist(this);
			    		setStatus(PlaylistStatus.FRESH);	
			    		AudioService.onPlaylistLoaded(playlist);
		    		}
	    		} else if (playlistLoader.isFailed()) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }
    
    /**
     * Returns the playlist status saved in the shared preferences, or UNKNOWN
     * if no status has been saved there.
     * Parameter can be activity or service
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 
					Context.MODE_PRIVATE);
			if (pref != null)
			{
	        	if (pref.contains("STATUS"))
	        	{
	        		String statusName = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        		status = PlaylistStatus.valueOf(statusName);
	        	}
			}
        return status;
    }
    
	static Playlist getSharedPlaylist()
	{
		return Radio222211_PlaylistManager.sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist)
	{
		Radio222211_PlaylistManager.sharedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
    @Override 
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class uses this manager; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// The loader is left alone while a save is in progress, because savePlaylist reuses
    	// playlistLoader for the save.
    	if (status != PlaylistStatus.SAVING
    			&& playlistLoader != null) 
    	{
        	if (playlistLoader.isRunning() || playlistLoader.isPending())
        	{
				// Cancellation is marked by setting the loader state directly, the same way
				// onStartCommand does it.
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	if (playlistExpander != null) 
    	{
        	if (playlistExpander.isPending() || playlistExpander.isRunning())
        	{
        		playlistExpander.cancel();
        	}
    	}
		super.onDestroy();
    }
    
   

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so LOAD, EXPAND and SAVE
	 * never overlap within one service instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	Playlist playlist = null;
            	
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// The default of 86400000 ms (24 hours) applies only when the extra is absent.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	// A null or empty filename ends the request at once with ERROR_LOADING and an
            	// error broadcast.
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
            		return;
            	}
            	
            	playlist = loadPlaylist(filename, maxAgeMillisecs);
            	
            	// Cancellation is checked before the result is used, so a playlist loaded just
            	// before a cancel is discarded rather than stored or broadcast.
            	if (cancelled 
				|| (playlistLoader != null && playlistLoader.isCancelled())
				|| (playlistExpander != null && playlistExpander.isCancelled()))
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
            		return;
            	}
            	
            	if (playlist != null)
            	{
                	if (playlist != null)
                	{
        		 		Intent broadcastIntent = new Intent();
        		 		broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
        		 		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		 		
        		 		// The playlist is stored before the synchronous broadcast, so receivers
        		 		// can already read it through getSharedPlaylist while the broadcast is
        		 		// being delivered.
        		 		Radio222211_PlaylistManager.sharedPlaylist = playlist;
        		 		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		 		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		 		broadcastManager.sendBroadcastSync(broadcastIntent);
                	}
            	}
            	else
            	{
            		Intent broadcastIntent = new Intent();
            		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    		 		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		 		// Receivers get the status loadPlaylist left, such as STALE, NOT_FOUND or
    		 		// ERROR_LOADING, to tell the failure kinds apart.
    		 		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    		 		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		 		
    		 		broadcastManager.sendBroadcastSync(broadcastIntent);
            	}
            } 
            else if (ACTION_EXPAND.equals(action)) 
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expands whatever sharedPlaylist holds at this moment; a null value gives
            	// ERROR_EXPANDING.
            	Playlist playlistToExpand = sharedPlaylist;
            	
            	if (playlistToExpand == null)
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, null);
            		return;
            	}
            	
            	// The resource ids default to 0 when absent, and Resources.getStringArray throws
            	// Resources.NotFoundException for an id that does not exist.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving needs the flag and a filename that is not "". A null filename passes this
            	// test, but savePlaylist then rejects it with ERROR_SAVING.
            	boolean saveAfterExpanding = (!"".equals(filename)
            			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            	
            	Playlist expandedPlaylist = null;
            	
            	if (cancelled)
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError(null, playlistToExpand.id);
            		return;
            	}
            	else if (playlistToExpand != null)
            	{
           			String[] files;
	           		String[] titles;
	           		String[] descriptions;
	           		String[] trackTypes;
	           		Resources resources = this.getResources();
	           		if (resources != null)
	           		{
		   				playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
		   				if (playlistExpander != null)
		   				{
		   					files = resources.getStringArray(filesResId);
			           		titles = resources.getStringArray(titlesResId);
			           		descriptions = resources.getStringArray(descriptionsResId);
			           		trackTypes = resources.getStringArray(trackTypesResId);
			           		// The expander takes the source playlist's options, flags, mode and
			           		// extras, so the rebuilt playlist carries the same settings.
			           		playlistExpander.options = playlistToExpand.options;
			           		playlistExpander.flags = playlistToExpand.flags;
			           		playlistExpander.mode = playlistToExpand.mode;
			           		playlistExpander.extras = playlistToExpand.extras;
			           		expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		   				}            		
	           		}
            	}
            	
            	// A CANCEL that arrives during expand() wins over any result it produced.
            	if (playlistExpander != null && playlistExpander.isCancelled())
            	{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		this.broadcastError(null, playlistToExpand.id);
            		return;
            	}
            	
            	if (expandedPlaylist != null)
            	{
            		// Order on success: status EXPANDED, AudioService notified, sharedPlaylist
            		// replaced, broadcast, then an optional save that moves the status on to
            		// SAVING and then SAVED or ERROR_SAVING.
            		setStatus(PlaylistStatus.EXPANDED);
            		
            		// AudioService is given the expanded playlist, and the broadcast carries its id.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
            		
            		if (expandedPlaylist != null)
            		{
            		 	Intent broadcastIntent = new Intent();
            		 	broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            		 	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		 	
            		 	sharedPlaylist = expandedPlaylist;
            		 	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
            		 	broadcastManager.sendBroadcastSync(broadcastIntent);
            		}
            		
            		if (saveAfterExpanding)
            		{
            			this.savePlaylist(expandedPlaylist, filename);
            		}
            		return;
            	}
            	else   // playlist is null
            	{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		this.broadcastError(null, playlistToExpand.id);
            		return;
            	}
            } 
            else if (ACTION_SAVE.equals(action)) 
            {
            	setStatus(PlaylistStatus.SAVING);
            	
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves the current sharedPlaylist; if it is null, savePlaylist reports
	        	// ERROR_SAVING.
	        	Playlist playlistToSave = sharedPlaylist;
            	
            	this.savePlaylist(playlistToSave, filename);
            	
            	return;
            }
			else if (ACTION_CANCEL.equals(action))
            {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches a running job at once
     * instead of waiting behind it in the queue. The intent is still passed to super, and
     * onHandleIntent ignores it when it gets there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null)
    	{
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;
            	if (playlistLoader != null)
            	{
    				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null)
            	{
					playlistExpander.cancel();
            	}
            	// Stopping the service leads to onDestroy, which cancels whatever the loader or
            	// expander is still doing.
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
	/**
	 * Keeps the field and the stored preference in step; broadcastError and the NOT_LOADED
	 * broadcast read the field.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatusPref("STATUS", status);
	}
	
	/**
	 * Wraps the playlist in a new loader assigned to playlistLoader, so a CANCEL during the save
	 * reaches this loader. An IOException leads to ERROR_SAVING, and success leads to SAVED plus a
	 * saved broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null
				|| filename == null
				|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    	if (playlistLoader == null)
    	{
    		return;
    	}
    	try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Adds the current status name so receivers can tell the error kinds apart; the filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();

		 broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		 broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		 
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 
		 broadcastManager.sendBroadcastSync(broadcastIntent);
	}
    
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		 broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		 broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
		 broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		 broadcastManager.sendBroadcastSync(broadcastIntent);
	}
    
	/**
	 * Saves the status in the shared preferences under the given key, so that
	 * it can be read with readStatus.
	 */
	private void saveStatusPref(String key, PlaylistStatus status)
	{
		SharedPreferences pref = this.getSharedPreferences(PREFS_NAME, 
				MODE_PRIVATE);
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the calling thread, so the status is stored
				// before the next step runs.
				editor.commit();
			}			
		}	
	}

}
