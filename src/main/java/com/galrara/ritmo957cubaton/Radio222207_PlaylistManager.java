package com.galrara.ritmo957cubaton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.galrara.ritmo957cubaton.Playlist.PlaylistExpander;
import com.galrara.ritmo957cubaton.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio222207_PlaylistManager extends IntentService {
    /**
     * Status is kept in shared preferences so static helpers such as isLoading can read it without
     * a reference to the running service.
     */
    private static final String PREFS_NAME = "com.galrara.ritmo957cubaton.Radio222207.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    private static final String ACTION_LOAD_PLAYLIST = "com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS";
    
    private static final String ACTION_PREFIX = "com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    
    /**
     * Only the live instance sees this field; other components read the copy saved in shared
     * preferences through readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    
    // The most recently loaded or expanded playlist.
    private static Playlist loadedPlaylist;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    
    /**
     * Creates the service with a named worker thread.
     */
    public Radio222207_PlaylistManager() {
                
        // The name labels the single worker thread, so intents run one at a time in arrival order.
        super("Radio222207_PlaylistManager");
    }

    /**
     * Load from the specified file name.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        
        // Start loading the playlist
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio222207_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, filename);
        // Don't specify a max age as we're loading straight away.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    private LocalBroadcastManager localBroadcastManager;
    
   
    
    

    /**
     * Load stuff from the specified file name.
     *
     * @param filename
     * @param maxAgeMillisecs
     */
    private Playlist loadPlaylist(String filename,
    		long maxAgeMillisecs) {
    	
		Playlist playlist = null;
		
		// Kept in a field so onDestroy and a cancel request can reach the running loader.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
    			// Taken before loading so that the time spent reading the file is not counted
    			// toward the playlist's age.
    			long loadStartedAt = System.currentTimeMillis();
    			loader.load(this, filename);
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				
    				// Calculate its age and if it's too old then just ignore it
    				long ageMilliSecs = loadStartedAt - loader.timestamp;
    				// Stale when the saved timestamp is in the future (negative age) or older than
    				// the limit; for example, with a limit of 86400000, a file saved 90000000 ms
    				// earlier is dropped.
    				if (maxAgeMillisecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMillisecs)) {
    					playlist = null;
    					setStatus(PlaylistStatus.STALE);
    				}
    				else {
    					
    					// Get the Playlist loaded by the PlaylistLoader
    					playlist = loader.createPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				    // AudioService is told only about fresh playlists, never stale or failed
    				    // ones.
    				    AudioService.onPlaylistLoaded( playlist );
    				}
    			}
    			else if (loader.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			
    			// FileNotFoundException is caught before IOException because it is a subclass; in
    			// the other order this clause could never be reached.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
    	return playlist;
    }

    /**
     * Read the status of the service from the settings
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
    	if (settings != null) {
    		if (settings.contains(PREFS_STATUS)) {
    			// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
    			status = PlaylistStatus.valueOf(settings.getString( 
    					PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Update the loaded playlist.
     * 
     * @param loaded
     */
    static void setLoadedPlaylist(Playlist loaded) {
    	loadedPlaylist = loaded;
    }
    
    /**
     * Save the loaded playlist to file.
     * @param playlist The playlist to save
     * @param filename The name of the file to save to
     */
    private void savePlaylist(Playlist playlist,
    		String filename) {
    	
        // Save the playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
        	
        	try {
        		// SAVING is set before the save starts, so onDestroy leaves a running save alone.
        		setStatus(PlaylistStatus.SAVING);
        		loader = new PlaylistLoader(playlist);
        		if (loader == null)
        			return;
        		loader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		
        		// If we get this far then the playlist has been saved
        		broadcastPlaylistSaved(filename);
        	}
        	catch (IOException ex) {
        		
        		ex.printStackTrace();
        		
        		// If we get this far then the playlist has failed to save
        		setStatus(PlaylistStatus.ERROR_SAVING);
        	    broadcastError(filename, null);
        	}
        }
    	else {
    		// If we get this far then the playlist has failed to save
    		setStatus(PlaylistStatus.ERROR_SAVING);
    	    // A null playlist or an empty filename is reported the same way as a failed write.
    	    broadcastError(filename, null);
        }            	
        
    }

    /**
     * Store the status of the service in the settings
     * @param newStatus
     */
    private void setStatus(PlaylistStatus newStatus) {

    	status = newStatus;
    	saveStatus(PREFS_STATUS, newStatus);
    }
    
    
    @Override
    public void onCreate() {
    	
    	super.onCreate();
    	
        // Get the local broadcast manager used for the status broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Broadcast the file name to anyone listening for the playlist
     * being saved to file.
     * 
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
    	
    	// Send a playlist-saved message
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcastSync( intent );
    }

    /**
     * Store a key-value pair in the settings
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {

    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
                editor.putString(key, status.name());
                // commit is synchronous, so the status can be read as soon as this returns.
                editor.commit();
    		}
    	}
    }
    
    /**
     * Broadcast status and any additional parameters to anyone 
     * listening for errors.
     * 
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {

    	// Send an error message
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set just before, so setStatus must always be called first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        
        if (playlistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcastSync( intent );
    }

    /**
     * Get the loaded playlist
     */
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }
    
    /**
     * Return true if we're expanding a playlist
     * @param context
     * @return boolean 
     */
    static boolean isExpanding(ContextWrapper context) {
    	
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Return true if we're loading or expanding a playlist
     * @param context
     * @return
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus loadingStatus = readStatus(context);
    	return (loadingStatus == PlaylistStatus.LOADING ||
    			loadingStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Return true if we're saving a playlist
     * @param context
     * @return boolean 
     */
    static boolean isSaving(ContextWrapper context) {

    	PlaylistStatus saveStatus = readStatus(context);
    	// EXPANDING also counts as saving, since an expand can be followed by a save.
    	return (saveStatus == PlaylistStatus.SAVING || 
    			saveStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {

    	// Stop the loader and the expander
        if (status != PlaylistStatus.SAVING && loader != null &&
        		(loader.isRunning() || loader.isPending())) {
		
        	// Tell a running loader to stop.
        	loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
    			
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
        		
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max age extra, a playlist older than one day (86400000 ms) is treated as
                // stale.
                final long maxAgeMillisecs = intent.
                		getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                
                if (filename != null && !"".equals(filename)) {
                	
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result, even one that was loaded successfully.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                    		(expander != null && expander.isCancelled())) {
                    	
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	    broadcastError(filename, null);
                    }
                    else if (playlist != null) {
				    	if (playlist != null) {
							
					        // If we get this far then the playlist has been 
					   	 	// loaded.
					   	 	
					        // Send a playlist-loaded message
					        Intent brdcstIntent = new Intent();
					        brdcstIntent.setAction(ACTION_PLAYLIST_LOADED);
					        brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // Set before the broadcast so receivers that call getLoadedPlaylist
					        // get the new playlist.
					        loadedPlaylist = playlist;
					        brdcstIntent.putExtra(EXTRA_FILENAME, filename);
					        brdcstIntent.putExtra( 
					        		EXTRA_PLAYLIST_ID, playlist.id);
					        localBroadcastManager.sendBroadcastSync( brdcstIntent );
				    	}
                    }
                    else {
                    	// Send a playlist not loaded message
	                    Intent brdcstIntent = new Intent();
	                    brdcstIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	                    brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why
	                    // nothing loaded.
	                    brdcstIntent.putExtra(EXTRA_STATUS, status.name());
	                    brdcstIntent.putExtra(EXTRA_FILENAME, filename);
	                    localBroadcastManager.sendBroadcastSync( brdcstIntent );
                    }
                }
                else {
                    
					// If we get this far then the playlist has failed to load
             		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }            	
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Get the playlist that was populated
            	Playlist sourcePlaylist = loadedPlaylist;
            	if (sourcePlaylist != null) {
            		// Kept aside so the error broadcasts below can report the id of the source
            		// playlist.
            		String sourceId = sourcePlaylist.id;
                	
	                Playlist expandedPlaylist = null;
	                
	                // Expand the playlist
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A missing filename is null, not "", so it passes this check; savePlaylist
	                // then reports the error.
	                boolean saveAfter = (("".equals(filename)) ? false : 
	                	// Defaults to false if the extra is missing
	                	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	                
	                if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
	                } else {
	                	if (sourcePlaylist != null) {
	                		
			                Resources r = this.getResources();
			                if (r != null) {
			                	// Expand, i.e. populate the tracks of, the 
			                	// source Playlist.
			                	
			                	expander = new PlaylistExpander(sourcePlaylist.id, 
			                			sourcePlaylist.title);
			                	if (expander != null) {
				                	
				                	String[] audioUrls = r.getStringArray(filesResId);
				                	String[] titles = r.getStringArray(titlesResId);
				                	String[] descriptions = r.getStringArray(descriptionsResId);
				                	String[] trackTypeStrings = r.getStringArray(trackTypesResId);
				                    
				                	// Copy the playlist attributes over to the expander.
				                	expander.options = sourcePlaylist.options;
				                	expander.flags = sourcePlaylist.flags;
				                	
				                	expander.mode = sourcePlaylist.mode;
				                	expander.extras = sourcePlaylist.extras;
				                	
				                	expandedPlaylist = expander.expand(audioUrls, 
				                			titles, descriptions, trackTypeStrings).build();
				                }
			                }            	
	                	}
	                }
	
	                // Returns without saving even if saveAfter was requested.
	                if (expander != null && expander.isCancelled()) {
						
	             		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, sourceId);
	             		return;
	                }
	                
					if (expandedPlaylist != null) {
						
						// If we get this far then the playlist has been expanded
						setStatus(PlaylistStatus.EXPANDED);
				        // Called with the expanded playlist, not the source one.
				        AudioService.onPlaylistExpanded( expandedPlaylist );
				        
				    	if (expandedPlaylist != null) {
				    		
				             // Send a playlist-expanded message
						     Intent brdcstIntent = new Intent();
						     brdcstIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						     brdcstIntent.addCategory(Intent.CATEGORY_DEFAULT);
						     // The expanded result replaces the source as the loaded playlist, so
						     // later save and expand requests use it.
						     loadedPlaylist = expandedPlaylist;
						     brdcstIntent.putExtra(EXTRA_PLAYLIST_ID, 
						    		 expandedPlaylist.id);
						     localBroadcastManager.sendBroadcastSync( brdcstIntent );
						}
					
						// Save if the value for "save after" has been set. 
						if (saveAfter) {
        					savePlaylist(expandedPlaylist, filename);
						}
					} 
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, sourceId);
					}
            	}
            	else {
            		
            		// There is no loaded playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// Saves the static loaded playlist, which may be null if nothing has been loaded
            	// in this process.
            	savePlaylist(loadedPlaylist, filename); 
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel requests are handled here, before the intent is queued.
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel request is handled here on the main thread, because queued intents only run
            // after the current one finishes.
            if (ACTION_CANCEL.equals(action)) {
            	
            	cancelled = true;
            	if (loader != null)
            		loader.state = PlaylistLoader.LoaderState.CANCELLED;
            	if (expander != null)
            		expander.cancel();
            	
	            // stopSelf leads to onDestroy, which cancels the loader and expander again;
	            // intents still waiting in the queue are dropped.
	            stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
