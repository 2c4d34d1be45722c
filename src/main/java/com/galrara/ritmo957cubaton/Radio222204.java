/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService and file caching through a bound AudioCacheService. onStart binds
 * both services and registers local broadcast receivers, and onStop undoes all of it. The player's
 * broadcasts (state, position, now-playing text, errors) come back through AudioServiceReceiver
 * and repaint the controls only while the service holds this screen's playlist. The playlist is
 * either built at once from resource arrays or, when it was expanded before, loaded or re-expanded
 * by Radio222204_PlaylistManager, which hands the result back through its static current-playlist
 * slot plus a PLAYLIST_* broadcast. Commands go out as intents to the service class, and a track
 * can be shown in an info dialog or set as ringtone, notification or alarm sound after a settings
 * and storage permission flow.
 */
package com.galrara.ritmo957cubaton;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio222204 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean initialLaunch = true;
   /**
    * Static, so one checker is shared by every instance of this screen; isParentReachable passes
    * it this activity and the "material" argument.
    */
   private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
   private LocalBroadcastManager broadcastManager;
   
   /**
    * Starts as STREAM and is replaced in each onStart with the value read from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   
   // Receivers to handle various messages
   private PlaylistManagerReceiver playlistReceiver;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   
   // Recycler view and layout manager
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager; 
   
   /**
    * Filled only when cacheConnection reports a connection. Code that downloads, deletes or checks
    * cached files falls back to starting AudioCacheService with an intent while this is null.
    */
   private AudioCacheService audioCacheService;
   /**
    * Keeps onStart from binding the cache service a second time, and lets onStop unbind only what
    * was actually bound.
    */
   private boolean cacheBound;
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service)
      {
         // The binder carries the service behind a get() call, so the cast to AudioCacheService
         // relies on this connection having been bound with an intent naming that class.
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.service.get();
         cacheBound = true;
         // On every connection, including reconnects, the service is given the shared cache file
         // name and asked to load this screen's own cache file.
         audioCacheService.setCurrentFile("audio_cache.dat");
         audioCacheService.requestCacheLoad("Radio222204_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         // Only the flag and the listener are cleared; audioCacheService keeps its last value, so
         // null checks on it elsewhere still pass after a disconnect.
         cacheBound = false;
         cacheStatusListener = null;
      }
   };
   
   // Playlist information
   private Playlist playlist;
   /**
    * Passed to DefaultTitles.getTitle when a share text comes out empty; it starts at -1.
    */
   int lastTrackIndex = -1;
   
   private PlaylistLoader cacheStatusListener;
   
   // Request codes used when setting a track as a sound
   private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
   /**
    * The three request codes do double duty: they are the runtime permission request codes and
    * also the value kept in pendingRingtoneType, and setAsSoundWithPermission maps them to
    * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
    */
   private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
   private static final int PERMISSION_REQUEST_SET_ALARM = 3;
   
   /**
    * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
    * its result arrives in onActivityResult, which resumes the waiting sound request.
    */
   private static final int PERMISSION_RINGTONE_WRITE_SETTINGS = 50;
   
   /**
    * pendingRingtoneType holds one of the PERMISSION_REQUEST_SET_* codes, not a RingtoneManager
    * type, and -1 in either field means no request is waiting. Both are set before any permission
    * prompt and reset to -1 on deny, on cancel, or once the sound has been handed to
    * SetRingtoneService.
    */
   private int pendingRingtoneType = -1;
   private int pendingTrackIndex = -1;
   
   // Data for the music controls
   private SeekBar seekBar;
   /**
    * Looked up lazily by setCurrentTimeText; it is also the view whose queue carries
    * progressUpdater and whose visibility the blink timer toggles.
    */
   private TextView currentTimeView;
   /**
    * Cached by setTrackTitleText. playTrack and onStop set it back to null, which both forces a
    * fresh lookup and lets updateNowPlayingUi write the service's title again, since it only does
    * so while this is null.
    */
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   
   // Data for displaying toasts
   private Toast toast = null; 
   
   /**
    * Starting tint until applyThemeColors replaces it with the toolbar text color; accentColor is
    * derived from it there.
    */
   private int primaryColor = -536870913;
   private int accentColor = -536870913;
   
   // The audio service
   private AudioService audioService;
   /**
    * Each flag gates both adding its entry in onCreateTrackContextMenu and acting on that entry in
    * onContextItemSelected; all start false here.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   private boolean shareEnabled = false;
   private boolean shareInMenu = false;
   
   /**
    * Read and then flipped by the blink timer's runnable, so it holds the visibility the next tick
    * will apply.
    */
   private boolean blinkVisible = false;
   
   /**
    * Turns true only in playerConnection.onServiceConnected and false on disconnect or in onStop.
    */
   private boolean serviceBound = false; 
   /**
    * Set whenever a bindService call is issued and cleared in onStop, so onStart does not start a
    * second bind while a connection is still on its way.
    */
   private boolean serviceBinding = false; 
   
   /**
    * Created on the thread that builds the activity, so runnables posted to it from the track-info
    * callbacks run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Recorded once in onCreate from the default display.
    */
   private int displayRotation = -1;
   
   // Index of track to auto-play
   private int autoPlayTrackIndex = -1;
   /**
    * Last text passed to setTrackTitleText; it is saved and restored across recreation and
    * compared with the no_track string to decide whether a stopped player blanks the title.
    */
   private String statusText;
   private int toolbarColor;
   
   /**
    * True when Playlist.wasExpanded reports that this screen's track arrays were expanded before.
    * It decides whether the list goes through Radio222204_PlaylistManager, whether onStop saves it
    * and whether onRestart reloads it.
    */
   private boolean playlistExpandable;
   /**
    * When true, the first track starts once both a playlist and the service are available;
    * onCreate sets it false and both consumers clear it after use.
    */
   private boolean autoPlayPending;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean menuRetained;
   /**
    * Null until onCreateOptionsMenu finds the refresh item, and set back to null when the refresh
    * action is removed from the menu.
    */
   private MenuItem refreshMenuItem;
   /**
    * Remembers a refresh that began while refreshMenuItem was null, so onCreateOptionsMenu can
    * expand its action view later; saved across recreation under StartProgressWhenActionReady.
    */
   private boolean refreshInProgress;
   /**
    * Keeps the refresh item in the options menu; onCreate derives it from playlistExpandable.
    */
   private boolean needRefreshAction;
   
   // Data for showing track info
   boolean showingTrackInfo;
   /**
    * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
    * by onPrepareDialog once the text is laid out.
    */
   int trackInfoScrollY;
   /**
    * The trackInfo* strings are filled by setTrackInfo, saved in onSaveInstanceState and read by
    * onPrepareDialog; a null or empty value hides that section of the dialog.
    */
   String trackInfoTitle; 
   String trackInfoAlbum;
   String trackInfoArtist; 
   String trackInfoYear; 
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info the progress dialog is fetching; saved as a Parcelable so a recreated
    * activity resumes the fetch.
    */
   AudioItem pendingItem;
   /**
    * Running fetch task, cancelled when the progress dialog is cancelled or the activity is
    * destroyed.
    */
   TrackInfoTask infoTask;
   /**
    * Inflated in onCreateDialog for dialog 2 and searched by onPrepareDialog and
    * onSaveInstanceState; null until that dialog is first created.
    */
   private View trackInfoView;
   
   /**
    * Volatile because StreamInfoTask and the UI thread can both see it; a live stream whose uri
    * equals this value is not fetched again.
    */
   volatile String lastBadHtml;
   
   // Track the active audio service
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) 
      {
        // Bound to the audio service, cast the IBinder and get the service instance
        ServiceBinder binder = (ServiceBinder) service;
        // A new reference is stored on each connection; it stays set after a disconnect and is
        // only cleared in onDestroy.
        audioService = (AudioService) binder.service.get();
        serviceBound = true;
        // The UI is refreshed right away, and it shows the service's state whenever the service
        // already holds an equivalent playlist.
        updateNowPlayingUi();
        
        if (audioService != null)
        {
           // While the service holds this playlist but is paused, the blink timer is stopped so
           // the frozen time stops flashing.
           if (isPlaylistPlaying())
           {
              if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
              {
                 stopBlinking();
              }
           }
        }     
        
        // Reconciles the two lists: a missing or empty service playlist receives this one; an
        // equivalent one (isSameAs) replaces this screen's copy, so the cursor and player state
        // come from the service and the adapter shows that instance; any other playlist is left
        // playing untouched.
        if (playlist != null && audioService != null)
        {
           Playlist servicePlaylist = audioService.getPlaylist();
           if (servicePlaylist == null || servicePlaylist.size() == 0)
           {
              // Service doesn't have a playlist
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoStart(false);
           }
           else if (playlist.isSameAs(servicePlaylist))
           {
              // Use the service playlist
              playlist = servicePlaylist;
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if (adapter != null)
              {
                 adapter.setPlaylist(servicePlaylist);
              }
           }
           
           // An explicit track index from the launch intent wins over autoPlayPending, which
           // starts track 0. Either request is consumed here so refreshPlaylistView does not start
           // it a second time.
           if (autoPlayTrackIndex >= 0)
           {
              // Start the specified track
              playTrack(autoPlayTrackIndex);
              autoPlayTrackIndex = -1;
              autoPlayPending = false;
           }
           else if (autoPlayPending)
           {
              // Start the first track in the list
              playTrack(0);
              autoPlayPending = false;
           }
        }
        
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) 
      {
         // Only the bound flag is dropped; the audioService reference is kept.
         serviceBound = false;
      }
   };

   // Toggles the visibility of the current time while blinking
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
   {
      @Override
      public void run()
      {
         // Each tick applies blinkVisible and then flips it, so ticks alternate between INVISIBLE
         // and VISIBLE; with blinkVisible false at start, the first tick hides the time. The tick
         // interval lives in BlinkTimer.
         if(currentTimeView != null)
         {
            if(blinkVisible)
               currentTimeView.setVisibility(View.VISIBLE);
            else
               currentTimeView.setVisibility(View.INVISIBLE);
            
            blinkVisible = !blinkVisible;
         }
      }
   });

   // Code to run whenever it's time to update the display of the current time
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         // Reads the service position once per run; -1 means no position and shows "0:00". It
         // queues itself again after 1000 ms only while the service reports playing, so a pause or
         // stop ends the chain without explicit removal; updateNowPlayingUi restarts it and onStop
         // removes it.
         if(audioService == null) 
            return;
         
         else if(seekBar == null)
         {
            // Without a seek bar, only the time text is updated and the next run is queued on the
            // time view.
            int progress = audioService.getPosition();
            if (progress != -1)
               setCurrentTimeText(TimeFormatter.format(progress));
            else
               setCurrentTimeText("0:00");
            
            if (audioService.isPlaying())
               currentTimeView.postDelayed(this, 1000);
         }
         else
         {           
            int progress = audioService.getPosition();
            
            if (progress != -1)
            {
               seekBar.setProgress(progress);
               setCurrentTimeText(TimeFormatter.format(progress)); 
            }
            else
            {   
               // The -1 position goes to the seek bar unchanged; ProgressBar clamps values below
               // zero to 0, so the bar shows empty.
               seekBar.setProgress(progress);
               setCurrentTimeText("0:00");   
            }
            
            if (audioService.isPlaying())
               seekBar.postDelayed(this, 1000);
         }
      }
   };
   
   // Sync with the cache service to see if anything changed
   final class CacheSyncTask extends AsyncTask<Object, Object, Object>
   {
      /**
       * Must be assigned before execute, since doInBackground and onPostExecute dereference it
       * without checks.
       */
      Radio222204 activity;
     
      @Override
      protected void onCancelled()
      {         
      }
      
      /**
       * Runs off the UI thread and reads the activity's playlist and both service references
       * directly. It rewrites cache statuses to match the files on disk and the player's state,
       * and returns a Boolean telling onPostExecute whether anything was rewritten.
       */
      @Override
      protected Object doInBackground(Object[] params)
      {         
         boolean dataChanged = false;
         
         if (activity.playlist != null && activity.audioCacheService != null)
         {
            // File existence is only checked on Wi-Fi: off Wi-Fi, fileExists is false for every
            // item, so a finished entry is marked unfinished and a DOWNLOADED entry is reset to
            // NONE.
            boolean wifi = NetworkState.isWifi();
            boolean online = NetworkState.isConnected();
            
            if (activity.audioService != null)
            {
               // True when the service plays this playlist; otherwise currentItem is
               // AudioItem.empty(), which gives the per-item track comparison a non-null argument.
               boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int size = activity.playlist.size();
               
               // Cancellation is checked once per item, so onStop's cancel(true) ends the walk
               // between items.
               for (int i = 0; i < size; ++i)
               {
                  if (isCancelled())
                     break;
                  
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null)
                  {
                     String filename = item.uri;
                     boolean isCurrentTrack = item.isSameTrack(currentItem);
                     
                     // Only items the cache service already knows are checked against disk;
                     // unknown items can still have their playback status written further down.
                     if (activity.audioCacheService.containsItem(filename))
                     {
                        // Item is in the cache, make sure the cache status matches its real status
                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                        // A finished entry whose file cannot be found is demoted to unfinished.
                        if (cacheItem.finished)
                        {
                           // Make sure the cached file actually exists
                           boolean fileExists = wifi && activity.cacheFileExists(cacheItem.file);
                           if (!fileExists)
                           {
                              activity.audioCacheService.setItemFinished(filename, false);
                              dataChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // Make sure the downloaded file actually exists
                           boolean fileExists = wifi && activity.cacheFileExists(cacheItem.file);
                           // A DOWNLOADED entry is promoted to finished when its file exists and
                           // reset to NONE when it does not; either way dataChanged is set.
                           if (fileExists)
                           {
                              // Item really was downloaded
                              activity.audioCacheService.setItemFinished(filename, true);
                           }
                           else
                           {
                              // Item was not really downloaded
                              activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                           }
                           dataChanged = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // A QUEUED item is downloaded again only while online and only when it is
                        // cacheable and not a live stream. A PLAYING or STREAMING status on any
                        // item other than the service's current track of this playlist is set to
                        // STOPPED.
                        if (online && cacheState == CacheItem.CacheState.QUEUED)
                        {
                           // Start downloading missing file again
                           if (item.isCacheable() && !item.type.isLiveStream())
                              activity.audioCacheService.download(item.uri);
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isCurrentTrack))
                        {
                           // This item is not the current track, so set its status to STOPPED
                           activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                           dataChanged = true;
                        }
                     }
                     
                     // For the service's current track the status follows the player: STREAMING or
                     // PLAYING while playing, PAUSED while paused, and no change in any other
                     // state.
                     if (isCurrentList && isCurrentTrack)
                     {
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              // The current item is streaming, so set its status to STREAMING
                              activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              // The current item is being played, so set its status to PLAYING
                              activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                           }
                           dataChanged = true;
                        }
                        else if (activity.audioService.isPaused())
                        {
                           // The current item is paused, so set its status to PAUSED
                           activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                           dataChanged = true;
                        }
                        else
                           continue;
                     }
                  }
               }
               
            }
            else 
            {
               // No audio service, so just check item status
               int size = activity.playlist.size();
               
               // Without a player service only the on-disk checks run; no PLAYING, STREAMING or
               // PAUSED status is written or cleared.
               for (int i = 0; i < size; ++i)
               {
                  if(isCancelled())
                     break;
                  
                  AudioItem item = activity.playlist.getItem(i);
                  if(item != null)
                  {
                     String filename = item.uri;
                     
                     if (activity.audioCacheService.containsItem(filename))
                     {
                        // Item is in the cache, make sure the cache status matches its real status
                        CacheItem cacheItem = activity.audioCacheService.getItem(filename);
                        if (cacheItem.finished)
                        {
                           // Make sure the cached file actually exists
                           boolean fileExists = wifi && activity.cacheFileExists(cacheItem.file);
                           if (!fileExists)
                           {
                              activity.audioCacheService.setItemFinished(filename, false);
                              dataChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // Make sure the downloaded file actually exists
                           boolean fileExists = wifi && activity.cacheFileExists(cacheItem.file);
                           if (fileExists)
                           {
                              // Item really was downloaded
                              activity.audioCacheService.setItemFinished(filename, true);
                           }
                           else
                           {
                              // Item was not really downloaded
                              activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                           }
                           dataChanged = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.audioCacheService;
         }
         
         return dataChanged;
      }
      
      @Override
      protected void onPostExecute(Object result)
      {
         // doInBackground returns the boxed dataChanged value, so the cast to Boolean holds for
         // every normal return.
         boolean dataChanged = ((Boolean)result).booleanValue();

         if (!isCancelled())
         {
            // Only a change triggers a full adapter refresh; the recycler view or its adapter may
            // be gone by then, hence the checks.
            if (dataChanged)
            {
               if (activity.recyclerView != null)
               {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                  if (adapter != null)
                     adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
   
   // Task for syncing with the cache
   private CacheSyncTask cacheTask;
   
   // Listens for ringtone-related messages from SetRingtoneService
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action))
         {
            "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
         }
      }
   }
   
   // Listens for download-related messages from AudioCacheService
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }
   
   // Listens for audio playback-related messages from AudioService
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // Every player broadcast is ignored unless the service holds this playlist, so playback
         // started from another playlist does not drive these controls.
         if (!isPlaylistPlaying())
            return;
         
         if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action))
         {
            String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
            int playerType = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws on any
            // other string, including null.
            switch (AudioService.PlaybackState.valueOf(state))
            {
               case Preparing:
               {
                  // Preparing: the title comes from the service, the pause button shows, the time
                  // blinks and progress resets to 0:00 until the player reports positions.
                  if (audioService != null)
                  {
                     setTrackTitleText(audioService.getCurrentTitle());
                  }
                  updatePlayPauseVisibility(true);
                  startBlinking();
                  if (seekBar != null)
                     seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }
               break;
               
               case Stopped:
               {
                  // Stopped: progress resets, the play button returns, the time blinks, and the
                  // title is blanked unless it already reads the no_track text.
                  resetProgress();
                  updatePlayPauseVisibility(false);
                  startBlinking();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitleText("");
                  }
               }
               break;

               case Playing:
               {
                  // Playing: a full refresh, which also restarts the once-per-second
                  // progressUpdater.
                  updateNowPlayingUi();
                  updatePlayPauseVisibility(true);
                  startBlinking();
               }
               break;

               case Paused:
               {
                  // Paused: the play button returns and the blinking stops.
                  updatePlayPauseVisibility(false);
                  stopBlinking();
               }
               break;
               
               default:
               break;
            } // end switch

            // Every state change redraws all rows so the per-row playback indicators follow the
            // new state; recyclerView is set in onCreate and is not rechecked here.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }
         else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position extra defaults to 0 when missing, so such a broadcast shows 0:00.
               int progress = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
               seekBar.setProgress(progress);
               setCurrentTimeText(TimeFormatter.format(progress));
            }
            else
            {
               int progress = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
               setCurrentTimeText(TimeFormatter.format(progress));
            }
         }
         else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
            // Empty or missing text becomes the no_track string. Other text is blanked while the
            // service is stopped unless the title already reads no_track: with statusText "Song
            // A", player Stopped and new text "Song B" the title becomes ""; with statusText equal
            // to no_track, "Song B" is shown.
            if (nowPlayingText == null || nowPlayingText.length() == 0)
               nowPlayingText = getString(R.string.no_track);
            else if (audioService != null)
            {
               AudioService.PlaybackState state = audioService.getPlaybackState();
               if (state == AudioService.PlaybackState.Stopped)
               {
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                  {
                     nowPlayingText = "";
                  }
               }
            }
            setTrackTitleText(nowPlayingText);
         }
         else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action))
         {
            
         }
         else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action))
         {
            // Error text from the service replaces the title; a broadcast without a message
            // changes nothing.
            String error = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
            if (error != null)
               setTrackTitleText(error);
         }
      }
   }
   
   // Listens for playlist related broadcasts from PlaylistManager
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         
         // A loaded playlist is taken from the manager's static current-playlist slot, not from
         // the intent, and nothing happens when that slot is null. A PLAYLIST_NOT_LOADED result
         // falls back to expanding the list from the resource arrays.
         if ("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Handle the loaded playlist result
            boolean serviceActive = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            
            // serviceActive was computed against the old playlist, before it is replaced: true
            // when the service has no playlist or already plays an equivalent one. Repeat is
            // forced to OFF on every load, while the order comes from getPlaylistMode.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
            
            Playlist loaded = Radio222204_PlaylistManager.getCurrentPlaylist();
            if (loaded != null)
            {
               playlist = loaded;
               
               // Update playlist with current values in UI
               playlist.repeatMode = repeatMode;
               playlist.order = playlistOrder;
               
               // The service's cursor and player state are copied into the loaded list before the
               // view is rebuilt, so the highlighted row matches what is playing.
               applyPlaylistToService(playlist);
               
               // Update relevant pieces
               refreshPlaylistView();
               
               // After a load the list is written back to Radio222204_playlist.json through the
               // manager's SAVE action.
               savePlaylistFile();
               if (serviceActive)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateNowPlayingUi();
               
               if (audioService != null)
               {
                  if (isPlaylistPlaying())
                  {
                     if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                     {
                        stopBlinking();
                     }
                  }
               }
            }
         }
         else if ("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Handle the no such playlist result
            expandPlaylist();
         }
         else if ("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Handle the playlist expanded result
            boolean serviceActive = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            
            // An expansion runs the same steps without a save here, since expandPlaylist already
            // asked the manager to save after expanding; the refresh progress stops even when the
            // slot is empty.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
            
            Playlist expanded = Radio222204_PlaylistManager.getCurrentPlaylist();
            if (expanded != null)
            {
               playlist = expanded;
               
               // Update playlist with current values in UI
               playlist.repeatMode = repeatMode;
               playlist.order = playlistOrder;
               
               applyPlaylistToService(playlist);
               
               // Update relevant pieces
               refreshPlaylistView();
               
               if (serviceActive)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            stopRefreshProgress();   
         }
         else if ("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Handle the error result
            String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
            // The STATUS extra must name a PlaylistStatus constant, or valueOf throws; only
            // ERROR_EXPANDING acts, stopping the refresh progress.
            if (status != null)
            {
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus)
               {
                  case ERROR_EXPANDING:
                  {
                     // Stop showing progress
                     stopRefreshProgress();
                  }
                  break;
                  
                  default:
                  break;
               }
            }
         }
      }
   }
   
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Radio222204_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Radio";
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }
   
   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.check(this, "material");
   }
 
   
   @Override 
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   
   @Override
   protected void onToolbarSwatchReady(int backgroundColor, int textColor)
   {
      // -1 stands for no swatch color: the controls keep their background, while the text color is
      // passed on either way and applyThemeColors treats -1 the same way.
      if(backgroundColor != -1)
      {
         toolbarColor = backgroundColor;
         
         // Apply background color to the music controls
         LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null)
            musicControls.setBackgroundColor(toolbarColor);
      }
      
      applyThemeColors(textColor);
   }
   
   private void applyThemeColors(int toolbarTextColor)
   {
      // Update primary color
      if (toolbarTextColor == -1)
      {
         // With -1 the text color is read from the style behind the toolbar_theme attribute; when
         // that attribute does not resolve, primaryColor keeps its previous value.
         int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
         if (resId != 0)
         {
            toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resId));
            primaryColor = toolbarTextColor;
         }
      }
      else
      {
         primaryColor = toolbarTextColor;
      }
      
      // Update accent color
      accentColor = primaryColor;
      // Accent starts as the primary color and is replaced by the theme's accent when the
      // attribute resolves, with primaryColor passed as the fallback.
      int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
         accentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, resId), primaryColor);
      }
      
      // The play, pause and stop icons are tinted with SRC_IN, which paints primaryColor through
      // each icon's own alpha so the shape is kept; the title and time text take the same color.
      ImageView play = (ImageView)findViewById(R.id.play);
      if (play != null)
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      ImageView pause = (ImageView)findViewById(R.id.pause);
      if (pause != null)
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      
      TextView title = (TextView)findViewById(R.id.track_title);
      if (title != null)
         title.setTextColor(primaryColor);
      
      TextView current = (TextView)findViewById(R.id.time_current);
      if (current != null)
         current.setTextColor(primaryColor);
      
      ImageView stop = (ImageView)findViewById(R.id.stop);
      if (stop != null)
         stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
   }
   
   @Override
   protected boolean isDetailActivity()
   {     
      return false;
   }

   @Override
   protected boolean isToolbarEnabled()
   {   
      return true;
   }

   @Override
   protected void onUserLeaveHint()
   {
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      // One LocalBroadcastManager instance serves the register calls in onStart and the unregister
      // calls in onStop.
      broadcastManager = LocalBroadcastManager.getInstance(this);
     
      setToolbarTitle(R.string.Radio222204_activity_title);
      
      // Inflate the music controls layout in the container
      ViewStub container = (ViewStub)findViewById(R.id.music_controls);
      // The music_controls stub is filled with the radio_controls layout; with NO_ID the inflated
      // root keeps the id set in that layout rather than being given one by the stub.
      if (container != null)
      {
         container.setLayoutResource(R.layout.radio_controls);
         container.setInflatedId(ViewStub.NO_ID);
         View inflated = container.inflate();
         if (inflated == null)
         {
            container.setVisibility(View.GONE);
         }
      }
      
      // Get references to the control buttons
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      // Buttons are looked up only if not yet cached, and each routes its clicks to onClick in
      // this activity.
      if (playButton != null)
         playButton.setOnClickListener(this);
      
      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setOnClickListener(this);
      
      if (stopButton == null)
         stopButton = (ImageButton)findViewById(R.id.stop);
      if (stopButton != null)
         stopButton.setOnClickListener(this);
      
      // Get a reference to RecyclerView
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      
      // For improved performance if content does not change size
      recyclerView.setHasFixedSize(true);
      
      // Using a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      // The layout must contain R.id.recycler, since it is used here without a null check.
      recyclerView.setLayoutManager(layoutManager);
      
      // Becomes true when the info dialog was showing or a fetch was pending, and then forces a
      // fresh playlist load below.
      boolean gettingTrackInfo = false;
      
      // Restore the activity state;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         gettingTrackInfo = showingTrackInfo;
         // Keys here mirror those written in onSaveInstanceState, including the "LastBad7Html"
         // spelling; renaming a key on one side loses that value without any error.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            gettingTrackInfo = true;
         
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
            setTrackTitleText(statusText);
         
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      // Handle extras that have been passed in, if any
      Intent intent = getIntent();
      // Extras are read only on a first creation, so a recreation does not repeat the auto-play
      // request; a missing AutoPlayTrack extra leaves -1.
      if (intent != null && savedInstanceState == null)
      {
         autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
         boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
      }
      
      autoPlayPending = false;
      
      // When the manager is idle, a previously expanded list is loaded from file and the refresh
      // action is shown; otherwise the list is built here from the four resource arrays under the
      // same key that expandPlaylist uses. When the manager is busy its broadcast will deliver the
      // list, so only the flags are set and a running expansion shows progress.
      if (!Radio222204_PlaylistManager.isLoading(this))
      {
         playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222204_track_types, R.array.Radio222204_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            
            // Load the saved playlist file, accepting one up to a day old
            long maxDateMillis = 86400000L;
            // 86400000 ms is 24 × 60 × 60 × 1000, one day; while track info is showing or being
            // fetched, 0 is passed as the age limit instead.
            if (showingTrackInfo || gettingTrackInfo)
               maxDateMillis = 0;
            startPlaylistLoad(maxDateMillis);
         }
         else
         {
            // Build the playlist directly in this activity
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Radio222204/radio_playlist_7";
            Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio222204_track_files, R.array.Radio222204_track_titles, R.array.Radio222204_track_descriptions, R.array.Radio222204_track_types);
            tracks.source = Playlist.PlaylistSource.AUTOMATIC;
            tracks.order = getPlaylistMode();
            tracks.repeat = Playlist.RepeatMode.OFF;
            tracks.ownerClass = getClass().getName();
            
            // After building, refreshPlaylistView installs the adapter and may start an auto-play
            // if the service is already connected.
            playlist = tracks.build();      
            refreshPlaylistView();
         }
      }
      else
      {
         // Check if activity is being recreated
         if (savedInstanceState == null)
         {
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222204_track_types, R.array.Radio222204_track_files);
            needRefreshAction = playlistExpandable;
         }
         
         if (Radio222204_PlaylistManager.isExpanding(this))
         {
            startRefreshProgress();
         }
      }
      
      // Specify that volume controls should modify the music audio
      setVolumeControlStream(3);

      // Load a banner ad
      AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }
      
      // Colors come from the theme first; onToolbarSwatchReady may replace them later.
      applyThemeColors(-1);
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected Dialog onCreateDialog(int id) 
   {
      // Dialog 2 shows track info and dialog 3 the fetch progress; other ids go to super. Both
      // ways of closing dialog 2 clear showingTrackInfo, so it is not reopened after recreation.
      Dialog dialog = null;
      switch (id)
      {
         case 2:
         {
            // Initialize track info view
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated layout is kept in trackInfoView so onPrepareDialog can refill it each
            // time dialog 2 is shown.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(Radio222204.this)
               .a().setView(trackInfoView)
               .a(new DialogInterface.OnClickListener() 
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which) 
                  {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() 
               {
                  @Override
                  public void onCancel(DialogInterface dialog) 
                  {
                     showingTrackInfo = false;
                  }
               })
            ;
            dialog = builder.create();
         }
         break;
         
         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the wait dialog cancels the fetch and removes dialog 3, so the next
            // showDialog(3) builds it again and onPrepareDialog starts a new fetch; with no task
            // running, the cancel does nothing.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
         }
         break;
         
         default:
         {
            dialog = super.onCreateDialog(id);
         }
         break;
      }

      return dialog;
   }
   
   private boolean hasNewTrackHtml(String html)
   {
      // True for any non-null uri other than lastBadHtml: with lastBadHtml null every stream
      // qualifies, and a null html never does.
      return (html != null && !html.equals(lastBadHtml));
   }
   
   private boolean cacheFileExists(String file)
   {
      // False when the cache service is unbound or the name is null or empty; otherwise the
      // service resolves the name to a path and the file system is checked.
      return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getItemPath(file)).exists();
   }
   
   private void setTrackInfo(AudioItem item, StreamInfo info)
   {
      String titleText = "";
      String shoutcastText = "";
      
      // StreamInfo.empty() is compared by identity, so besides null only that very sentinel object
      // selects the item-only text.
      if(info == null || info == StreamInfo.empty())
      {
         titleText = item.title;
         shoutcastText = "";
      }
      else
      {
         // Formulate the title text
         String nl = System.getProperty("line.separator");
         // With a stream title, the text becomes item title, two line separators, then the stream
         // title; "Jazz" and "Live set" give "Jazz", a blank line, and "Live set".
         if(info.getStreamTitle().length() > 0)
         {
            // Use the stream title
            titleText = item.title + nl + nl + info.getStreamTitle();
         }
         else
         {
            titleText = item.title;
         }

         // Formulate the shoutcast info text
         int statusId = (info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
         // Shoutcast text lists, one per line: online or offline status from info.online being
         // non-zero, then current and unique listeners, peak, maximum and bitrate.
         shoutcastText = 
             getString(statusId);
         shoutcastText += nl +
               getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
         shoutcastText += nl +
               getString(R.string.metadata_peak_listeners, info.peakListeners);
         shoutcastText += nl +
               getString(R.string.metadata_max_listeners, info.maxListeners);
         shoutcastText += nl +
               getString(R.string.metadata_bitrate, info.bitrate);
      }
      
      // Cache the text in properties for later use
      trackInfoShoutcast = shoutcastText;
      trackInfoTitle = titleText;
      // Artist, album and year are emptied every time, so onPrepareDialog hides those sections for
      // fetched info.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }
   
   // Callback to show track info once it has been fetched
   private void showTrackInfo(final AudioItem item, final StreamInfo info)
   {
      // Clear currently pending item
      infoTask = null;
      // May run on the fetch task's thread: the pending fields are cleared at once, and the dialog
      // work is posted to the UI thread, where dialog 3 is removed before dialog 2 is shown.
      pendingItem = null;
      
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Dismiss the active wait dialog
               removeDialog(3);
               
               // Set the track info string based on the fetched info
               setTrackInfo(item, info);
               // The scroll offset resets to 0 so fresh info opens at the top.
               trackInfoScrollY = 0;
               
               showingTrackInfo = true;
               showDialog(2);
               
               hasNewTrackHtml(item.uri);
            }
         });
      }
   }
   
   private String getSoundTypeName(int ringtoneType)
   {
      int stringResId;
      // Expects a RingtoneManager type constant and throws IllegalArgumentException for anything
      // else, including a PERMISSION_REQUEST_SET_* code.
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
         {
            stringResId = R.string.ringtone;
         }
         break;
         
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            stringResId = R.string.notification_sound;
         }
         break;

         case RingtoneManager.TYPE_ALARM:
         {
            stringResId = R.string.alarm_sound;
         }
         break;
         
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }
      return getString(stringResId);
   }
   
   private String getNowPlayingText(AudioItem item)
   {
      // Builds the argument for listening_to: the title, then any of album, artist and year in
      // parentheses joined by ", "; title "Song", album "A", artist "B" gives "Song (A, B)",
      // artist "B" alone gives "Song (B)". A shown URI follows after a space. Without a title only
      // the uri is used, and a null item gives an empty argument.
      String nowPlayingText = "";
      if (item != null)
      {
         // Store the title name
         String title = item.title;
         if (title != null && title.length() > 0)
         {
            nowPlayingText = title;
            
            // Store the album, artist, and year names
            String albumName = item.album;
            String artistName = item.artist;
            String yearText = item.year;
            
            // Check if we have album, artist, and/or year data
            boolean hasAlbum = (albumName != null && albumName.length() > 0);
            boolean hasArtist = (artistName != null && artistName.length() > 0);
            boolean hasYear = (yearText != null && yearText.length() > 0);
            if (hasAlbum || hasArtist || hasYear)
            {
               nowPlayingText += " (";
               if (hasAlbum)
               {
                  // Start with album name
                  nowPlayingText += albumName;
                  if (hasArtist)
                  {
                     // If artist name also appears, append it, separated by a comma
                     nowPlayingText += ", " + artistName;
                  }
                  if (hasYear)
                  {
                     // If year also appears, append it, separated by a comma
                     nowPlayingText += ", " + yearText;
                  }
               }
               else
               {
                  // We do not have an album name
                  if (hasArtist)
                  { 
                     // Start with artist name
                     nowPlayingText += artistName;
                     if (hasYear)
                     {
                        // If year also appears, append it, separated by a comma
                        nowPlayingText += ", " + yearText;
                     }
                  }
                  else if (hasYear)
                  {
                     // We have only the year, just append it
                     nowPlayingText += yearText;
                  }
               }
               nowPlayingText += ")";
            }
            
            // Check if there is a URI to display
            if (item.isUriShown())
            {
               if (nowPlayingText.length() > 0)
                  nowPlayingText += " ";
               nowPlayingText += item.uri;
            }
         }
         else
         {
            // We just have the file name
            String uri = item.uri;
            if (uri != null && uri.length() > 0)
            {
               nowPlayingText = item.uri;
            }
         }
      }
      return getString(R.string.listening_to, nowPlayingText);
   }
   
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)  
   {
      // Only the write-settings screen's result is handled here. If the permission is now granted
      // and a request is waiting, it continues to the storage-permission step; if not, the waiting
      // request is dropped. super is called in every case.
      switch (requestCode)
      {
         // Handle permission request for changing system ringtone settings
         case PERMISSION_RINGTONE_WRITE_SETTINGS:
         { 
            if (canWriteSettings())
            {
               if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
               {
                  setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
               }
            }
            else
            {
               pendingRingtoneType = -1;
               pendingTrackIndex = -1;
            }
         }
         break;
         
         default:
         break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }
   
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int viewId = view.getId();
         // Play hands this playlist to the service and sends the play action with the playlist's
         // current index, or 0 when there is no playlist.
         if (viewId == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
   
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
               intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
               startService(intent);
               
               String eventName = getEventName();
               String activityTitle = getActivityTitleForAnalytics();
               
            }
            return;
         }
         else if(viewId == R.id.pause)
         {
            if (audioService != null)
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            return;
         }
         else if(viewId == R.id.stop)
         {
            if (audioService != null)
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            return;
         }
         else if(viewId == R.id.prev)
         {   
            // Previous and next go to the service only when it holds this playlist; otherwise only
            // the local cursor moves and the list is redrawn, without starting playback.
            if (isPlaylistPlaying())
            { 
               startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.playPrevious();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if(viewId == R.id.next)
         {   
            if (isPlaylistPlaying())
            {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
                  adapter.notifyDataSetChanged();
            }
            else
            {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if(viewId == R.id.indicator_shuffle)
         {   
            // Shuffle toggles on the stored mode, so any mode other than SEQUENTIAL turns shuffle
            // off with the next tap.
            Playlist.PlaylistOrder mode = getPlaylistMode();
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL)
            {
               setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if(viewId == R.id.indicator_repeat)
         {   
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
            // repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
               case OFF:
               {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
               }
               break;
               
               case ONE_TRACK:
               {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
               }
               break;
               
               case ALL_TRACKS:
               {
                  setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               }
               break;
               
               default:
               break;
            }
         }
      }
   }

   private static String getEventName()
   {
      // Yields "radio_event".
      return "Radio".toLowerCase() + "_event";
   }
   
   private void expandPlaylist()
   {
      // A skeleton playlist with this screen's key, order, OFF repeat and owner is placed in the
      // manager's static slot before the service is started with the resource array ids, the JSON
      // file name and a request to save after expanding. The result comes back as
      // PLAYLIST_EXPANDED or ERROR, and the refresh progress runs until then.
      Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222204_PlaylistManager.class);
      
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Radio222204/radio_playlist_7";
      expander.source = Playlist.PlaylistSource.AUTOMATIC;
      expander.order = getPlaylistMode();
      expander.repeat = Playlist.RepeatMode.OFF;
      expander.ownerClass = getClass().getName();
      Radio222204_PlaylistManager.setCurrentPlaylist(expander.build());
      
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222204_track_files);
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222204_track_titles);
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222204_track_descriptions);
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222204_track_types);
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222204_playlist.json");
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      
      startRefreshProgress();
   }
   
   private void refreshPlaylistView()
   {
      if (recyclerView == null)
         return;
      
      // The adapter is created once, with this activity as click and context-menu listener and the
      // radio row layout; later calls only hand it the current playlist.
      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222204));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }
      
      // Restore list position to what it was;
      restoreListPosition();
      
      // Auto-play runs only with both a playlist and the service present, and only if the service
      // is stopped or paused on some other playlist. With index 2 requested while the service is
      // paused on this same playlist, nothing starts, yet the index is still cleared to -1.
      if (playlist != null && audioService != null)
      {
         if (autoPlayTrackIndex >= 0)
         {
            // Start the specified track
            boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
            {
               playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
         }
         else
         {
            if (!autoPlayPending)
               return;
            
            // Start the first track in the list if nothing is playing
            boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying))
            {
               playTrack(0);
            }
         }
         autoPlayPending = false;
      }
   }
   
   private SharedPreferences getPlayerPreferences()
   {
      // PLAYLIST_MODE and REPEAT_MODE live in this named private file, separate from
      // getPreferences(0), which holds the list position.
      return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
   }
   
   private Playlist.PlaylistOrder getPlaylistMode()
   {
      
      String savedOrder = getPlayerPreferences().getString("PLAYLIST_MODE", null);
      // A stored name that is not a PlaylistOrder constant makes valueOf throw. Without a stored
      // value the order falls back to the playlist's, then the service's, then SEQUENTIAL.
      Playlist.PlaylistOrder playlistMode = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
      if (playlistMode == null)
      {
         // Get the playlist mode from the playlist or the service
         if (playlist != null)
         {
            playlistMode = playlist.order;
         }
         else
         {
            if (audioService != null)
            {
               playlistMode = audioService.getPlaylistOrder();
            }
            else
            {
               playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
         }
      }
      return playlistMode;
   }
   
   private void restoreListPosition()
   {
      // getPreferences(0) is this activity's own private file; a missing listIndex scrolls to the
      // top.
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);  
      }
   }
   
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // With no fully visible row the index is -1 and is stored as 0. The player state name and
         // the current index are written beside it, and commit writes synchronously.
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == -1)
            index = 0;
         
         SharedPreferences prefs = getPreferences(0);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", index);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }   
      }
   }
   
   private void startBlinking()
   {
      if(blinkTimer != null && currentTimeView != null)
      {
         // The view is made visible as the timer starts, so the blink sequence begins from a
         // visible time.
         blinkTimer.start();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }
   
   private boolean isPlaylistPlaying()
   {
      // True whenever the service holds an equivalent playlist, even when stopped or paused; it
      // does not mean audio is playing.
      return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())); 
   }
   
   private boolean canWriteSettings()
   {
      // From API level M, writing system settings is a special permission checked at runtime; on
      // older levels it comes with installation, so true is returned.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      return true;
   }
   
   private void resetProgress()
   {
      // Looked up lazily because onStop clears the cached seek bar.
      if (seekBar == null)
         seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null)
         seekBar.setProgress(0);
      setCurrentTimeText("0:00");
   }
   
   private boolean isTelephonyAvailable()
   {
      // Telephony counts as available unless the device reports PHONE_TYPE_NONE; a missing
      // TelephonyManager also counts as available.
      boolean available = true;
      TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if (tm != null)
      {
         // Devices without a phone radio report PHONE_TYPE_NONE
         int phoneType = tm.getPhoneType();
         switch (phoneType)
         {
            case TelephonyManager.PHONE_TYPE_NONE:
            {
               available = false;
            }
            break;
         }
      }
      return available;
   }
   
   private static boolean isExternalStorageReady()
   {
      // Only the MEDIA_MOUNTED state qualifies, so read-only or absent storage counts as not
      // ready.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }
   
   private void startRefreshProgress()
   {
      // With the menu item present its action view is expanded now and the flag cleared; otherwise
      // the flag waits for onCreateOptionsMenu, which calls this again once the item exists.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshInProgress = false;
      }
      else
      {
         refreshInProgress = true;
      }
   }
   
   private void stopRefreshProgress()
   {
      if (refreshMenuItem != null)
         MenuItemCompat.collapseActionView(refreshMenuItem);
      refreshInProgress = false;
   }
   
   private void stopBlinking()
   {
      if(blinkTimer != null)
         blinkTimer.stop();
   }
   
   private void updateNowPlayingUi()
   {
      // Acts only when the service holds this playlist. The service title is written only while
      // trackTitleView is null, which playTrack and onStop arrange; any updater queued through the
      // time view is removed before a new one is posted.
      if (audioService != null && isPlaylistPlaying())
      {
         // Set the now playing title text
         if (audioService.isActive())
         {
            if (trackTitleView == null)
               setTrackTitleText(audioService.getCurrentTitle());
            
            // Update the current time text
            int progress = audioService.getPosition();
            String currentTimeText = (progress != -1) ? TimeFormatter.format(progress) : "0:00";
            setCurrentTimeText(currentTimeText);
            
            if (audioService.isPlaying())
            {
               // Start the time updater
               if (currentTimeView != null)
               {
                  currentTimeView.removeCallbacks(progressUpdater);
                  currentTimeView.postDelayed(progressUpdater, 1000);
               }
            }
         }
         else
         {
            setCurrentTimeText("0:00");
         }
         
         // Check play button state
         updatePlayPauseVisibility(audioService.isPlaying());
      }
   }
   
   private void savePlaylistFile()
   {
      // The playlist is placed in the manager's static slot before the SAVE request naming the
      // JSON file is sent.
      Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.SAVE", null, this, Radio222204_PlaylistManager.class);
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222204_playlist.json");
      Radio222204_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   
   @Override
   public void onTrackClicked(int itemId)
   {
      // Negative ids stand for no track and are ignored.
      if (itemId < 0)
         return;

      playTrack(itemId);
      
      String eventName = getEventName();
      String activityTitle = getActivityTitleForAnalytics();
      
   }
   
   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int itemId)
   {
      // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
      // item id carries the track index, which onContextItemSelected reads back. An invalid index
      // gets no entries; a null item gets a generic header but the sound and share entries are
      // still added.
      if (playlist != null)
      {
         if (playlist.isValidIndex(itemId))
         {
            AudioItem item = playlist.getItem(itemId);
            if (item != null)
            {
               menu.setHeaderTitle(item.title);
               menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
               menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if (ringtoneEnabled && isTelephonyAvailable())
               menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
               menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
               menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
               menu.add(4, itemId, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int itemId = item.getItemId();
      // An item id of -1 carries no track and goes straight to super; handled groups return true
      // and unknown groups also go to super.
      if (itemId != -1)
      {
         switch (item.getGroupId())
         {
            // Track info
            case 6:
            {
               if (playlist != null)
               {
                  AudioItem track = playlist.getItem(itemId);
                  if (track != null)
                  {
                     // The item is parked in pendingItem and dialog 3 is shown; onPrepareDialog
                     // starts the fetch from there.
                     pendingItem = track;
                     showDialog(3);
                  }
               }
            }
            break;
            
            // Ringtone
            case 1:
            {
               if (ringtoneEnabled)
               {
                  // Sound requests pass the write-settings check first; without it the user is
                  // asked to open the settings screen and the request waits in the pending fields.
                  if (canWriteSettings())
                  {
                     setAsSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                  }
                  else
                  {
                     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
                  }
               }
            }
            break;
            
            // Notification sound
            case 2:
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     setAsSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                  }
                  else
                  {
                     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
                  }
               }
            }
            break;

            // Alarm sound
            case 3:
            {
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     setAsSoundWithPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                  }
                  else
                  {
                     requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
                  }
               }
            }
            break;

            // Share
            case 4:
            {
               if (shareEnabled)
               {
                  Intent shareIntent = null;
                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(itemId);
                     if (audioItem != null)
                     {
                        String selectedNowPlayingText = getNowPlayingText(audioItem);
                        // An empty text falls back to listening_to with the default title for
                        // lastTrackIndex; the result is shared as plain text.
                        String selectedTypeNowPlayingText = (selectedNowPlayingText.length() == 0) ? 
                              getString(R.string.listening_to, DefaultTitles.getTitle(this, lastTrackIndex)) : 
                              selectedNowPlayingText;
                        
                        // Create the intent
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");

                        // Set the text to share
                        shareIntent.putExtra(Intent.EXTRA_TEXT, selectedTypeNowPlayingText);
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                     
                  if (shareIntent != null)
                  {
                     startActivity(shareIntent);
                  }
               }
            }
            break;
            
            // Download and play when finished
            case 11:
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemId);
                  // Download-and-play applies only to cacheable items that are not live streams.
                  if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                  {
                     // Start downloading the item and set up intent for auto-play
                     int requestId = RequestCodes.next();
                     
                     Playlist queuePlaylist = playlist;
                     String queueTrackTitle = selectedItem.title;
                     
                     // The play intent carries the track index, playlist id, manager prefix and
                     // title, plus a PendingIntent that reloads this screen's playlist file. Each
                     // PendingIntent takes a new request code from RequestCodes, so separate
                     // requests are not merged into one by the system.
                     Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", itemId);
                     playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                     if (queuePlaylist != null)
                     {
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", queuePlaylist.id);
                     }
                     playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222204_PlaylistManager.getPrefix());
                     if (queueTrackTitle != null && !queueTrackTitle.isEmpty())
                     {
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", queueTrackTitle);
                     }
                     
                     Intent playlistLoadIntent = Radio222204_PlaylistManager.createLoadIntent(this, "Radio222204_playlist.json");
                     
                     playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                           this, 
                           RequestCodes.next(), 
                           playlistLoadIntent,
                           0
                           ));
                     
                     PendingIntent pendingPlayIntent = PendingIntent.getService(
                           this, 
                           requestId, 
                           playIntent,
                           0
                           );
                     
                     if (pendingPlayIntent != null)
                     {
                        // A bound cache service takes the request directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the uri,
                        // the autoplay flag and the pending play intent.
                        if (audioCacheService != null)
                        {
                           audioCacheService.downloadItem(selectedItem.uri, false, true, pendingPlayIntent);
                        }
                        else
                        {
                           Intent serviceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
                           serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                           serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                           startService(serviceIntent);
                        }
                        
                        String eventName = getEventName();
                        String activityTitle = getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                     }
                  }
               }
            }
            break;
            
            // Download
            case 12:
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemId);

                  if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                  {
                     // A plain download uses the same split between a direct call and a DOWNLOAD
                     // intent, with autoplay false.
                     if (audioCacheService == null)
                     {
                        // Start the audio cache service with a request to download the item
                        Intent serviceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                     }
                     else
                     {
                        // Start downloading the item
                        audioCacheService.download(selectedItem.uri);
                     }
                  }
               }
            }
            break;
            
            // Cancel download
            case 13:
            {
               // Cancelling needs the bound cache service; without it the request has no effect.
               if (playlist != null && audioCacheService != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemId);
                  if (selectedItem != null)
                  {
                     audioCacheService.cancelDownload(selectedItem.uri);
                  }
               }
            }
            break;
            
            // Play
            case 14:
            case 15:
            {
               playTrack(itemId);
               
               String eventName = getEventName();
               String activityTitle = getActivityTitleForAnalytics();
            }
            break;
            
            // Pause
            case 16:
            {
               // Pause and stop act only when the service holds this playlist and the index is
               // selectable; the index itself is not sent, so the service pauses or stops whatever
               // it is playing.
               if (audioService != null && playlist != null)
               {
                  boolean canPause = (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(itemId));
                  if (canPause)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
            }
            break;
            
            // Stop
            case 17:
            {
               if (audioService != null && playlist != null)
               {
                  boolean canStop = (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(itemId));
                  if (canStop)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                     startService(intent);
                  }
               }
            }
            break;
            
            // Reset playback position
            case 18:
            {
               boolean refreshTrack = false;
               // For this playlist's selectable track, the service position is reset and the
               // cached size zeroed; for any other track only the cached size is zeroed, which
               // needs the bound cache service. The list is redrawn only if something was reset.
               if (audioService != null && playlist != null)
               {
                  boolean canKeep = (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(itemId));
                  if (canKeep)
                  {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     audioService.resetPlayback();
                     if (audioCacheService != null)
                        audioCacheService.setItemSize(playlist.getFileName(itemId), 0);
                     refreshTrack = true;
                  }
                  else 
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.setItemSize(playlist.getFileName(itemId), 0);
                        refreshTrack = true;
                     }
                  }
                  
                  if (refreshTrack)
                  {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                        adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
            
            // Remove from cache
            case 19:
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(itemId);
                  if (selectedItem != null)
                  {
                     // Removal uses the bound service when present; otherwise a DELETE intent
                     // starts the service with the uri.
                     if (audioCacheService == null)
                     {
                        // Start the audio cache service with a request to delete the item
                        Intent serviceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
                        startService(serviceIntent);
                     }
                     else
                     {
                        audioCacheService.deleteItem(selectedItem.uri);
                     }
                  }
               }
            }
            break;
            
            default:
            {
               return super.onContextItemSelected(item);
            }
         }
         
         return true;
      }
      
      return super.onContextItemSelected(item);
   }
   
   private void startPlaylistLoad(long maxAge)
   {
      // Results are handled by PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
      // maxAge is passed as given, 86400000 for one day or 0.
      Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.action.LOAD", null, this, Radio222204_PlaylistManager.class);
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222204_playlist.json");
      intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }
   
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
   {
      // The mode goes to the service, this playlist and the preferences; only non-empty toast text
      // is shown, so menu calls passing null change the mode silently.
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }
      
      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }
   
   private void setPlaylistMode(Playlist.PlaylistOrder mode, String toastText)
   {
      // The order is set on this playlist and on the service's playlist object directly, then
      // saved as PLAYLIST_MODE, which getPlaylistMode reads first from then on.
      if (playlist != null)
      {
         playlist.order = mode;
      }
      
      Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.order = mode;
      }
      
      SharedPreferences prefs = getPlayerPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      
      if (toastText != null && toastText.length() > 0)
         showToast(toastText);
   }
   
   private void applyPlaylistToService(Playlist playlist)
   {
      // With no service playlist, the new list is handed over as is. When the service's list
      // differs from the current field and is not equivalent to the new one, the method returns
      // without touching the service. For an equivalent list the cursor is carried over: the
      // service index if it still points at its current item, else a search by item and then by
      // uri; a playing item at 3 in the service copy and at 5 in the new list moves the cursor to
      // 5.
      if (audioService != null && playlist != null)
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null)
         {
            Playlist.init();
            
            if (!servicePlaylist.equals(this.playlist))
            {
               if (!servicePlaylist.isSameAs(playlist))
               {
                  return;
               }
               
               // Find the track matching the service's current track
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     index = playlist.indexOf(item);
                     if (index == -1)
                     {
                        // Try to match by uri only
                        index = playlist.indexOfFile(item.uri);
                     }
                  }
                  else
                  {
                     index = -1;
                  }
               }
               if (playlist.isValidIndex(index))
               {
                  playlist.setCurrentIndex(index);
               }
            }
            
            // The service's playback state is copied so the rows show it.
            playlist.playerState = audioService.getPlaybackState();
         }
         
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
      }
   }
   
   private void playTrack(int trackIndex)
   {
      // Update the playlist cursor
      if (playlist != null)
      {
         // The cursor moves even when the service is missing, but then nothing plays.
         playlist.setCurrentIndex(trackIndex);
      }
      
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      // The item comes from the adapter, so without an adapter or for an index it cannot resolve
      // no play request is sent.
      AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
      if (item != null)
      {
         if (audioService != null)
         {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view lets updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and the UI updates when the
            // connection arrives; otherwise it updates at once.
            if (!serviceBound)
            {
               serviceBinding = true;
               bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
               updateNowPlayingUi();
            }
         }
      }
   
   }
   
   private void setCurrentTimeText(String timeText)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(timeText);
   }
   
   private void setTrackTitleText(String titleText)
   {
      // statusText is updated even when the view is missing, so the title survives recreation.
      statusText = titleText;
      if (trackTitleView == null)
         trackTitleView = (TextView)findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(titleText);
   }
   
   private void updatePlayPauseVisibility(boolean show)
   {
      // Pause shows only when requested and the service holds this playlist; play and pause
      // visibility are always opposite.
      show = (show && isPlaylistPlaying());
      
      if (playButton == null)
         playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null)
         playButton.setVisibility(show ? View.GONE : View.VISIBLE);

      if (pauseButton == null)
         pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
   }
   
   private void setAsSound(int trackIndex, int ringtoneType)
   {
      // Checks run in order: mounted storage, a playlist, a valid index, a non-live item, and for
      // ringtones a phone radio; each failure shows its own toast. On success SetRingtoneService
      // gets the item, the playlist folder and the RingtoneManager type.
      if (isExternalStorageReady())
      {
         if (playlist != null)
         {
            AudioItem entry = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (entry != null)
            {
               if (entry.type.isLiveStream())
               {
                  CharSequence text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                  Toast.makeText(this, text, Toast.LENGTH_LONG).show();
               }
               else
               {
                  boolean telephonyAvailable = isTelephonyAvailable();
                  if (telephonyAvailable || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                  {
                     Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                     setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", entry);
                     setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                     startService(setRingtoneIntent);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         CharSequence text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
         Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      }
   }  
   
   private void setAsSoundWithPermission(int requestCode, int trackIndex)
   {
      // The request is stored first so whichever callback answers later can pick it up.
      pendingRingtoneType = requestCode;
      pendingTrackIndex = trackIndex;
      // Check for needed permission
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Without storage permission, a rationale dialog comes first when the system asks for
         // one, and the request uses requestCode so onRequestPermissionsResult can map it back.
         // With permission already granted the code is mapped to its RingtoneManager type right
         // away and the pending values cleared.
         String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
         {
            // Show an explanation to the user before requesting the permission
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which) 
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                     {
                        // The positive button requests with pendingRingtoneType, the code stored
                        // on entry.
                        ActivityCompat.requestPermissions(Radio222204.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
                     }
                     break;
                     
                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                     {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                     }
                     break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
            };
            showPermissionDialog(message, listener, cancelListener);
         } 
         else 
         {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
         }
         
      }
      else
      {
         switch (requestCode)
         {
            case PERMISSION_REQUEST_SET_RINGTONE :
            {
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
            case PERMISSION_REQUEST_SET_NOTIFICATION :
            {
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
            case PERMISSION_REQUEST_SET_ALARM :
            {
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            
            default:
            break;
         }
         pendingRingtoneType = -1;
         pendingTrackIndex = -1;
      }
   }
   
   private void requestWriteSettingsPermission(int requestCode, int trackIndex)
   {
      // Tell user that the permission is needed to set a sound
      pendingRingtoneType = requestCode;
      // Positive opens the system write-settings screen for this package with
      // PERMISSION_RINGTONE_WRITE_SETTINGS, whose result returns through onActivityResult;
      // negative, any other button, or cancelling drops the waiting request.
      pendingTrackIndex = trackIndex;
      
      String message = getString(R.string.write_settings_permission_request);
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which) 
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
               {
                  // Take the user to the write settings screen
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                  startActivityForResult(intent, PERMISSION_RINGTONE_WRITE_SETTINGS);
               }
               break;
               
               case DialogInterface.BUTTON_NEGATIVE:
               default:
               {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
               }
               break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
         }
      };
      
      showPermissionDialog(message, listener, cancelListener);
   }
   
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      // The same listener serves both buttons and tells them apart by its which argument;
      // cancelling the dialog goes to cancelListener.
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
         .setMessage(message)
         .a(listener)
         .b(listener)
         .setOnCancelListener(cancelListener)
         ;
      AlertDialog dialog = builder.create();
      dialog.show();
   }
   
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Each of the three codes sets its sound only when the first result is granted; an empty
      // array means the request was cancelled. The pending values are cleared afterwards for every
      // code, including those passed to super.
      switch (requestCode)
      {
         case PERMISSION_REQUEST_SET_RINGTONE:
         {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;

         case PERMISSION_REQUEST_SET_NOTIFICATION:
         {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;

         case PERMISSION_REQUEST_SET_ALARM:
         {
            // If request is cancelled, the result arrays are empty
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
         }
         break;
         
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
         break;
      } // end switch
      
      pendingRingtoneType = -1;
      pendingTrackIndex = -1;
   }
   
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      // Dialog 2 is refilled on every show from the trackInfo* fields; each section's heading,
      // divider and text appear only when its text is non-empty, and a missing title shows
      // track_has_no_title.
      if(id == 2)
      {
         if(showingTrackInfo && trackInfoView != null)
         {
            // Update track info title text
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if(titleView != null)
            {
               String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);  
               titleView.setText(titleText);
            }
            
            // Update track info artist title and text
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if(artistHeading != null)
                  artistHeading.setVisibility(View.VISIBLE);
               if(artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if(artistView != null)
               {
                  artistView.setText(trackInfoArtist);
                  artistView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(artistHeading != null)
                  artistHeading.setVisibility(View.GONE);
               if(artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if(artistView != null)
                  artistView.setVisibility(View.GONE);
            }
            
            // Update track info album title and text
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if(albumHeading != null)
                  albumHeading.setVisibility(View.VISIBLE);
               if(albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if(albumView != null)
               {
                  albumView.setText(trackInfoAlbum);
                  albumView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(albumHeading != null)
                  albumHeading.setVisibility(View.GONE);
               if(albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if(albumView != null)
                  albumView.setVisibility(View.GONE);
            }
            
            // Update track info year title and text
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if(yearHeading != null)
                  yearHeading.setVisibility(View.VISIBLE);
               if(yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if(yearView != null)
               {
                  yearView.setText(trackInfoYear);
                  yearView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(yearHeading != null)
                  yearHeading.setVisibility(View.GONE);
               if(yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if(yearView != null)
                  yearView.setVisibility(View.GONE);
            }
            
            // Update track info shoutcast title and text
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if(shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.VISIBLE);
               if(shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if(shoutcastView != null)
               {
                  shoutcastView.setText(trackInfoShoutcast);
                  shoutcastView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if(shoutcastHeading != null)
                  shoutcastHeading.setVisibility(View.GONE);
               if(shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if(shoutcastView != null)
                  shoutcastView.setVisibility(View.GONE);
            }
            
            // Update track info description title and text
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if(descriptionHeading != null)
                  descriptionHeading.setVisibility(View.VISIBLE);
               if(descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if(descriptionView != null)
               {
                  descriptionView.setText(trackInfoDescription);
                  descriptionView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null)
                  {
                     // The scroll is posted so it runs after the ScrollView has laid out the new
                     // description.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run() 
                        {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               if(descriptionHeading != null)
                  descriptionHeading.setVisibility(View.GONE);
               if(descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if(descriptionView != null)
                  descriptionView.setVisibility(View.GONE);
            }
         }
      }
      else if (id == 3)
      {
         final AudioItem item = pendingItem;
         if (item != null)
         {
            // Live streams are fetched with StreamInfoTask unless the uri equals lastBadHtml, in
            // which case the dialog opens at once with empty info.
            if (item.type.isLiveStream())
            {
               String html = item.uri;
               if(hasNewTrackHtml(html))
               {
                  // Launch background task to fetch the stream metadata
                  pendingItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() 
                  {
                     @Override
                     public void onTrackInfoReady(StreamInfo info) 
                     {
                        showTrackInfo(item, info);
                     }
                  };
                  StreamInfoTask task = new StreamInfoTask(listener);
                  infoTask = task;
                  task.execute(html);   
               }
               else
               {
                  // This stream is known not to provide track info
                  showTrackInfo(item, StreamInfo.empty());
               }
            }
            else
            {
               // Fetch the info needed for display
               pendingItem = item;
               TrackInfoTask.Listener listener = new TrackInfoTask.Listener() 
               {
                  @Override
                  public void onTrackInfoReady(StreamInfo info) 
                  {
                     showTrackInfo(item, info);
                  }
               };
               
               // Asset tracks are opened under the playlist folder when one is set: folder "audio"
               // and uri "a.mp3" give "audio/a.mp3". A failed open shows the item's own info
               // instead. Other tracks go to HtmlInfoTask with their uri.
               if (item.isAsset())
               {
                  AssetInfoTask task = new AssetInfoTask(listener);
                  infoTask = task;
                  try
                  {
                     // Get the file from assets
                     String file = item.uri;
                     if (playlist != null)
                     {
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder))
                        {
                           file = folder + "/" + item.uri;
                        }
                     }
                     AssetFileDescriptor afd = getAssets().openFd(file);
                     task.execute(afd);
                  }
                  catch (IOException e)
                  {
                     e.printStackTrace();
                     
                     // Handle failure to open asset file
                     infoTask = null;
                     pendingItem = null;
                     if (handler != null)
                     {
                        handler.post(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              // Dismiss the active wait dialog
                              removeDialog(3);
                              
                              // Show the info that the item itself provides
                              setTrackInfo(item, null);
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });
                     }
                     
                  }
               }
               else
               {
                  HtmlInfoTask task = new HtmlInfoTask(listener);
                  infoTask = task;
                  task.execute(item.uri);
               }
            }
         }
         else
         {
            // With no pending item, the wait dialog is simply removed.
            if (handler != null)
            {
               handler.post(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     // Dismiss the active wait dialog
                     removeDialog(3);
                  }
               });
            }
         }
      }
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
      // Inflate the menu; this adds items to the app bar if it is present.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);
      
      // The share item is pinned to the toolbar with an icon when shareInMenu is set, and removed
      // otherwise.
      if (shareInMenu)
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null)
         {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null)
            {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      
      // The refresh item is kept only when needRefreshAction is set; a refresh started before the
      // menu existed now expands its action view.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress)
            startRefreshProgress();
      
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      
      return super.onCreateOptionsMenu(inflater, menu, true);
   }
   
   private void showToast(String msg)
   {
      if (msg != null && msg.length() > 0)
      {
         // One Toast is reused, so a new message replaces the text of the current one instead of
         // queueing behind it.
         if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(msg);
            toast.show();
         }
      }
   }
   
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();
      
      // Load ad
      AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // Stops the blink timer and cancels any fetch; audioService is dropped here, after onStop
      // has unbound.
      blinkTimer.stop();
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      // success marks handled items; anything left false, including both shuffle entries, also
      // goes to super.
      boolean success = false;
      int itemId = item.getItemId();
      
      switch (itemId)
      {
         case R.id.goto_current_track:
         {
            success = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         }
         break;
         
         case R.id.refresh:
         {
            success = true;
            
            // The scroll position is saved before re-expanding so restoreListPosition returns to
            // it.
            saveListPosition();
            
            // Expand the playlist 
            expandPlaylist();
            
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
            
         }
         break;
         
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               success = true;
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
         }
         break;
   
         case R.id.repeat_mode_off:
         {
            if (playlist != null)
            {
               success = true;
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
         }
         break;
         
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               success = true;
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
         }
         break;
         
         case R.id.share:
         {
            success = true;
            
            // Share text prefers the active service's title, skipping the no_track text, plus its
            // uri when shown; otherwise the playlist's current track; an empty result falls back
            // to the default title.
            String selectedTrackNowPlayingText = "";
            if (audioService != null && audioService.isActive())
            {
               String nowPlayingText = audioService.getCurrentTitle();
               if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                     !nowPlayingText.equals(getString(R.string.no_track)))
               {
                  selectedTrackNowPlayingText = getString(R.string.listening_to, nowPlayingText);
               }
               
               AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null && currentItem.isUriShown())
               {
                  if (selectedTrackNowPlayingText.length() > 0)
                     selectedTrackNowPlayingText += " ";
                  selectedTrackNowPlayingText += currentItem.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
               // Build share string from the playlist's current track
               selectedTrackNowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            String selectedTypeNowPlayingText =
                  (selectedTrackNowPlayingText.length() == 0) ? 
                  getString(R.string.listening_to, DefaultTitles.getTitle(this, lastTrackIndex)) :
                  selectedTrackNowPlayingText;
            
            // Create the intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            
            // Set the text to share
            shareIntent.putExtra(Intent.EXTRA_TEXT, selectedTypeNowPlayingText);
            
            startActivity(shareIntent);
         }
         break;

         case R.id.shuffle_mode_off:
         {   
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
         }
         break;

         case R.id.shuffle_mode_on:
         {   
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
         }
         break;
      
         case R.id.stop:
         {
            success = true;
            if (audioService != null)
            {
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
         }
         break;
         
         default:
         break;
      }
      
      return (success || super.onOptionsItemSelected(item));
   }
   
   @Override
   public void onPause()
   {
      super.onPause();
      
      // The list position and player state are saved on every pause.
      saveListPosition();
      menuRetained = false;
   }
  
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      return super.onPrepareOptionsMenu(menu);
   }
   
   @Override
   protected void onRestart()
   {
      super.onRestart();
      // For expandable playlists the manager's status decides: EXPANDED re-expands, SAVED reloads
      // with a one-day age limit, and other statuses do nothing.
      if (playlistExpandable)
      {
         AdHelper.resume();
         PlaylistStatus status = Radio222204_PlaylistManager.getStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            startPlaylistLoad(86400000L);
         }
      }
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      
   }
   
   @Override
   public void onResume()
   {
      super.onResume();
      
   }
   
   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that a configuration change is retaining this instance; onPause clears it.
      menuRetained = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // pendingItem is written only while a fetch is pending, so onCreate's getParcelable returns
      // null otherwise.
      if (pendingItem != null)
         outState.putParcelable("GettingTrackInfo", pendingItem);
      
      // Save last bad html
      outState.putString("LastBad7Html", lastBadHtml);
      
      // Save whether track info is visible
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      
      // Save the scroll position
      if(showingTrackInfo && trackInfoView != null)
      {
         // The scroll offset is captured only while the info dialog shows; otherwise the key is
         // absent and onCreate reads 0.
         View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
         if(scrollContainer != null)
         {
            trackInfoScrollY = scrollContainer.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      
      // Save the track info
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);
      
      // These keys match the reads in onCreate.
      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();
      
      // Read the player mode from the app settings
      playerType = PodcastPreferences.getPlayerType(this);
      
      // Bind to the audio player service
      if (!serviceBound && !serviceBinding)
      {
         // A bind starts only when neither bound nor binding; the START intent carries the player
         // type extra.
         serviceBinding = true;
         Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
         bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Bind to the audio cache service
      if (!cacheBound)
         bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      
      // Start listening to playback service messages
      if(audioServiceReceiver == null)
      {
         // Each receiver is created and registered only while its field is null; onStop
         // unregisters and nulls it, so each start registers it once.
         IntentFilter playfilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
         playfilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
         playfilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
         playfilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
         playfilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
         playfilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if(audioServiceReceiver != null)
            broadcastManager.registerReceiver(audioServiceReceiver, playfilter);
      }
      
      // Start listening to ringtone service messages
      if(ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if(ringtoneReceiver != null)
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
      
      // Start listening to playlist manager service messages
      if(playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if(playlistReceiver != null)
            broadcastManager.registerReceiver(playlistReceiver, filter);
      }
      
      // If the player service is not yet connected this does nothing, and onServiceConnected
      // repeats it.
      updateNowPlayingUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();
      
      // The playlist is saved on stop only when it is expandable and the manager is neither saving
      // nor expanding.
      if (playlistExpandable && !Radio222204_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylistFile();
      }
      
      if(cacheTask != null)
      {
         // Stop the cache sync task
         cacheTask.cancel(true);
         cacheTask = null;
      }
      
      // Unbind from the audio player service
      if (serviceBound)
      {
         // Unbinding resets both binding flags so the next onStart binds again.
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      
      // Unbind from the audio cache service
      if (cacheBound)
      {
         unbindService(cacheConnection);
         cacheBound = false;
      }
      
      if(audioServiceReceiver != null)
      {
         // Stop listening to playback service messages
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      
      if(ringtoneReceiver != null)
      {
         // Stop listening to ringtone service messages
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      
      if(playlistReceiver != null)
      {
         // Stop listening to playlist manager service messages
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      
      // The progress chain is removed and the cached views dropped so the next start looks them up
      // again; the refresh progress stops too.
      if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
      trackTitleView = null;
      seekBar = null;
      
      stopRefreshProgress();
   }
}
