/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome through local broadcasts. The static
 * currentPlaylist is the input to expand and save, and broadcastPlaylist replaces it after every
 * successful load or expand. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so static helpers can read progress without a reference to the service.
 * CANCEL intents are caught in onStartCommand on the main thread, where they flag and stop the
 * active loader or expander while the worker is still busy.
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

public class Radio222205_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by every instance of the service and by the static accessors below.
	 */
	private static Playlist currentPlaylist;
	
	public Radio222205_PlaylistManager() {
		super("Radio222205_PlaylistManager");
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; an intent without this extra gets the default of 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.LOAD", null, context, Radio222205_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * broadcastError and broadcastPlaylistNotLoaded copy this into their STATUS extra, and
	 * onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Written on the worker thread but read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; each load or save replaces loader, and each expand replaces expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set on the main thread by a CANCEL; the worker checks it after a load returns and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;
	
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null)
        {
        	return;
        }
        
        final String action = intent.getAction();
        if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.LOAD".equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
        	final String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
        	
        	final long maxAgeMillis = intent.getLongExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS",
        			86400000L);

        	Playlist playlist = null;
        	// An empty or missing name fails without creating a loader; broadcastError leaves out
        	// the FILENAME extra only when the name is null.
        	if (fileName == null || "".equals(fileName))
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(fileName, null);
        		return;
        	}
        	else
        	{
        		playlist = loadPlaylist(fileName, maxAgeMillis);
        	}

	        // Cancellation is checked after the load returns, so a cancel that arrives mid-load
	        // reports CANCELLED_LOADING even if a playlist was built and AudioService was already
	        // told of it.
	        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
	        {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	broadcastError(fileName, null);
	        }
	        else if (playlist != null)
	        {
	        	broadcastPlaylist("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_LOADED", playlist, fileName);
	        }
	        else
	        {
	        	// The status here is the one loadPlaylist left, STALE, NOT_FOUND or ERROR_LOADING,
	        	// and it travels in the STATUS extra.
	        	broadcastPlaylistNotLoaded(fileName);
	        }
        }
        else if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            if (currentPlaylist == null)
            {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            // Taken up front so that every later error broadcast names the playlist expansion
            // started from.
            final String playlistId = currentPlaylist.id;
            // Each id is 0 when its extra is absent; the four string arrays go to expand in the
            // order files, titles, descriptions, track types.
            final int filesArrayResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesArrayResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsArrayResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesArrayResId = intent.getIntExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            
            String filename = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
            // Saving is skipped only for an empty name; a null name still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = "".equals(filename) ?
            		false : intent.getBooleanExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            
            Playlist playlist = null;

	        if (cancelled)
	        {
	        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, currentPlaylist.id);
	        	return;
	        }
            else if (currentPlaylist != null)
            {
				final Resources resources = getResources();
				if (resources != null) {
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id,
							currentPlaylist.title);
					if (this.expander != null) {
						final String[] files = resources
								.getStringArray(filesArrayResId);
						final String[] titles = resources
								.getStringArray(titlesArrayResId);
						final String[] descriptions = resources
								.getStringArray(descriptionsArrayResId);
						final String[] trackTypes = resources
								.getStringArray(trackTypesArrayResId);

						// The current playlist's options, flags, mode and extras are set on the
						// expander before expand runs.
						this.expander.options = currentPlaylist.options;
						this.expander.flags = currentPlaylist.flags;
						this.expander.mode = currentPlaylist.mode;
						this.expander.extras = currentPlaylist.extras;

						playlist = this.expander.expand(files, titles, descriptions,
								trackTypes).build();
					}
				}
            }
            
            // The expander's own cancel flag is checked after expand returns, so a CANCEL received
            // during expansion discards the result.
            if (this.expander != null && this.expander.isCancelled())
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, playlistId);
            }
            else if (playlist != null)
            {
            	setStatus(PlaylistStatus.EXPANDED);
            	// Passes the expanded playlist, because currentPlaylist is only replaced by the
            	// broadcast on the next line.
            	AudioService.onPlaylistExpanded(playlist);
            	broadcastPlaylist("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_EXPANDED", playlist, null);
            	// The save runs after the broadcast, which has already made the expanded playlist
            	// current.
            	if (saveAfterExpanding)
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
        else if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.SAVE".equals(action))
        {
        	 // savePlaylist saves currentPlaylist, so a SAVE with no current playlist ends in
        	 // ERROR_SAVING.
        	 setStatus(PlaylistStatus.SAVING);
             final String fileName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME");
             savePlaylist(currentPlaylist, fileName);
        }
        else if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.CANCEL".equals(action))
        {
        	// Cancellation is handled in onStartCommand.
        }
    }
	
	/**
	 * The loader is kept in its field so CANCEL or onDestroy can stop it. Age is the time taken
	 * before load minus loader.timestamp: with 100000 and 40000 the age is 60000, fresh under the
	 * one-day default; a negative age also counts as stale, and maxAgeMillis of 0 or less skips
	 * the check. A cancelled load returns null and leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		
		try {
			long currentTime = System.currentTimeMillis();
			loader.load(this, fileName);
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			final long mobexAge = currentTime - loader.timestamp;
			if (maxAgeMillis > 0 && (mobexAge < 0 || mobexAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			Playlist playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist, so a CANCEL can mark it cancelled,
	 * while onDestroy leaves it alone during SAVING. A null playlist, a missing name or an
	 * IOException each end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
    	if (playlist == null || fileName == null || "".equals(fileName))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    		return;
    	}

    	setStatus(PlaylistStatus.SAVING);
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader == null)
    	{
    		return;
    	}

    	try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
    
    /**
     * Reads the status written by saveStatus and returns UNKNOWN when none is stored; the stored
     * string must be an enum constant name, as saveStatus writes it.
     */
    static PlaylistStatus readStatus (ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPref = context.getSharedPreferences("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPref == null)
    	{
    		return result;
    	}
    
    	if (sharedPref.contains("STATUS"))
    	{
    		result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
	}
    
	public static String getActionPrefix()
	{
		return "com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.";
	}
	
    /**
     * Callers set the status before any error broadcast, because broadcastError reads this field.
     */
    private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
    
    /**
     * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
     * value.
     */
    private void saveStatus(String prefKey, PlaylistStatus status)
    {
    	SharedPreferences sharedPref = getSharedPreferences("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPref == null)
    	{
    		return;
    	}
    
    	SharedPreferences.Editor editor = sharedPref.edit();
    	if (editor == null)
    	{
    		return;
    	}
    	
    	editor.putString(prefKey, status.name());
    	editor.commit();
	}

	/**
	 * IntentService hands intents to one worker in turn, but onStartCommand runs on the main
	 * thread as each one arrives, so a CANCEL here reaches a loader or expander the worker is
	 * still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			    // super still queues the CANCEL intent, and onHandleIntent does nothing with it.
			    return super.onStartCommand(intent, flags, startId);
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * These helpers read only the persisted status, so they reflect the last setStatus of any
	 * instance of the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	@Override public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this local manager, so only receivers in this app's process
		// get them.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		// A pending or running loader is marked cancelled on destroy unless a save is in progress;
		// an active expander is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastPlaylist(String action, final Playlist playlist, final String fileName) {
        Intent i = new Intent();
        i.setAction(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Publishing a playlist also makes it the current one before the broadcast is sent.
        currentPlaylist = playlist;
        if (action.equals("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_LOADED"))
        {
        // Only the loaded broadcast carries a file name; the expanded one passes null.
        i.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlist != null)
        {
        	i.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        }
        broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistSaved(final String fileName) {
        Intent i = new Intent();
        i.setAction("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(final String fileName, final String playlistId) {
        Intent i = new Intent();
        i.setAction("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
        {
        	i.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);        	
        }
        if (playlistId != null)
        {
        	i.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.PLAYLIST_ID", playlistId);        	
        }
        broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastPlaylistNotLoaded(final String fileName) {
        Intent i = new Intent();
        i.setAction("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS", status.name());
        i.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(i);
	}
}
