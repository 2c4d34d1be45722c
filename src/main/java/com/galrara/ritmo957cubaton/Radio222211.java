/*
 * Runs the radio screen: it shows a playlist in a RecyclerView, drives playback through a bound
 * AudioService and mirrors that service's state in the play, pause and stop buttons, the title,
 * the time and the seek bar. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by the Radio222211_PlaylistManager service, which passes the list back
 * through a static shared slot and announces it with local broadcasts. Binding and the three
 * broadcast receivers are set up in onStart and torn down in onStop, so service-driven UI updates
 * only happen while the screen is started. The `playlist` field is handed to the service and, when
 * both describe the same list, replaced by the service's own instance so both work on one object.
 * Context menu entries open a track-info dialog filled by background tasks, set a track as a
 * ringtone after two permission steps, share text, and manage downloads in the audio cache.
 */
package com.galrara.ritmo957cubaton;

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
import android.media.AudioManager;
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the adapter; refreshList passes `this` for all three roles when it
 * creates the PlaylistAdapter.
 */
public class Radio222211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //region FIELDS -------------------------------------------------------------------------------
    private static boolean initialized = true;
    /**
     * Used to check that the parent activity is reachable.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Starts at -1 and is only passed to DefaultTitles.getTitle when share text has to fall back
     * to a default title.
     */
    int currentIndex = -1;
    /**
     * The list shown in the RecyclerView; onServiceConnected may swap it for the service's
     * instance when the two match, so changes to order or repeat mode then reach both at once.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the player binding connects and again after onDestroy; every use in this class
     * checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    /**
     * Cancelled and dropped in onStop so a background sync never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when Playlist.wasExpanded reports that the track arrays need expanding; it enables
     * autosave in onStop, reloading in onRestart and the refresh menu item, and it survives
     * rotation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * starts the spinner then and startRefreshSpinner clears it again.
     */
    private boolean progressRunning;
    /**
     * Set while the base class retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView titleText;
    private TextView timeText;
    /**
     * Request code of a pending ringtone action: 1, 2 or 3 for ringtone, notification sound or
     * alarm sound, as chosen in onContextItemSelected; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position of the track waiting to be set as a sound,
     * because callers pass the position as the type argument; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved with
     * the instance state and compared against the no_track placeholder.
     */
    private String statusText;
    /**
     * Asks for playback from track 0 once both the list and the service are ready; onCreate sets
     * it false and refreshList or onServiceConnected clears it after use.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, only read on a fresh launch; -1
     * means none. refreshList or onServiceConnected plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Menu item that hosts the refresh spinner; null when the menu has not been built yet or
     * refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved with the instance state.
     */
    private boolean refreshNeeded;
    /**
     * serviceBound reflects an active player connection and bindingRequested stops onStart from
     * binding again while a bind is still in flight; onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingRequested = false;
    private int accentColor = -536870913;
    private int toolbarSwatch;
    /**
     * These flags start false; while false the matching context menu entries are not added and
     * onContextItemSelected ignores their groups, and the share action is removed from the options
     * menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;

    /**
     * A no-argument Handler attaches to the looper of the thread creating the activity, so
     * runnables posted from task callbacks run there.
     */
    private final Handler handler = new Handler();
    // blinks the time text while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick applies the current flag and then flips it, so successive ticks alternate
            // VISIBLE and INVISIBLE; before timeText has been looked up a tick does nothing and
            // the flag stays unchanged.
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Starts false, so the first blink tick hides the time text.
     */
    private boolean blinkVisible = false;
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Polls the service's position once a second and writes it to the seek bar and time text; it
     * reposts itself only while the service reports isPlaying, so pausing or stopping ends the
     * chain without an explicit removal.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet; the time then reads
                    // 0:00 instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Without a seek bar the same polling continues on the time text alone,
                    // posting the next run on timeText instead of seekBar.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog is showing; the dialog's button and cancel listeners clear
     * it, and onCreate uses it to decide the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog, saved on rotation and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text fields shown by the track-info dialog; showTrackInfo fills them and they are written to
     * and read from the saved state under TrackInfo* keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Track whose info is being fetched for the progress dialog; it is parcelled into the saved
     * state so a rotation restarts the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;          // asynctask used to get the track info to show
    /**
     * hasNewHtml compares against this so a live stream whose info once failed is not queried
     * again; it survives rotation under the LastBad7Html key.
     */
    volatile String lastBadHtml;   // the last uri whose track info could not be read
    /**
     * Player binding callbacks: once connected they refresh the now-playing UI, resume blinking if
     * paused, reconcile the service's playlist with this one and run any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its service reference read; when that
            // reference yields null, the later null checks skip all service work.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A paused service shows the blinking time immediately, because no Paused broadcast
            // will arrive for a state that already exists.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this list without auto-starting,
                // so later play commands have something to index into.
                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When both lists match, the activity adopts the service's instance so the
                    // current index and state it holds are what the rows display.
                    if (playlist.matches(playlist2)) {
                        playlist = playlist2;
                        // the adapter only binds its views when the playlist is assigned, so
                        // assign the service's playlist again once the service is bound
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                }
                // Autoplay requests are honoured here as well as in refreshList because the list
                // can be ready before the service connects; an explicit track index wins over
                // playing from track 0.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Cache service binding: on connect it stores the service, marks it bound and tells it which
     * cache file to use and which one to load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222211_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    private int iconColor = -536870913;
    //endregion

    //region LISTENERS ----------------------------------------------------------------------------
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Handles a finished load: the shared playlist replaces the local one with repeat
            // reset to OFF and order taken from getPlaylistMode, then it is handed to the service,
            // shown, saved back and the now-playing UI is refreshed.
            if ("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or one
                // matching the old local list, which decides whether the service is given the new
                // list again below.
                boolean serviceHasTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                // The manager service hands over the list through this static slot rather than in
                // the intent; a null slot leaves the current list untouched.
                Playlist tmpList = Radio222211_PlaylistManager.getSharedPlaylist();
                if (tmpList != null) {
                    playlist = tmpList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    transferPlaylistToService(playlist);
                    refreshList();
                    savePlaylist(); // save tmpList to internal storage
                    if (serviceHasTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // Restarts the blinking time if the service is paused on this list, since the
                    // refresh above may have reset the time text.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be loaded, it is rebuilt from the resource arrays
                // through the manager's expand action.
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist tmpList = Radio222211_PlaylistManager.getSharedPlaylist();
                if (tmpList != null) {
                    playlist = tmpList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    transferPlaylistToService(playlist);
                    refreshList();
                    if (serviceHasTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (message != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Receives playback broadcasts from AudioService and updates the controls, title, time
            // and rows; see the guard below for which broadcasts count.
            String action = intent.getAction();
            // if this list is not the one being played then we don't care what the service is broadcasting
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be a PlaybackState constant name; a missing extra makes
                // valueOf throw NullPointerException and an unknown name throws
                // IllegalArgumentException.
                String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // While preparing, the pause button shows, blinking stops and the time is
                    // forced visible because a blink may have left it hidden, and progress
                    // restarts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeText != null) {
                            blinkHelper.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeText != null) {
                            blinkHelper.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        // Any real title is cleared on stop, but the no_track placeholder is kept
                        // as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing refreshes the title and time and restarts the one-second
                        // progress polling through updateNowPlayingUi.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeText != null) {
                            blinkHelper.stop();
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are rebound after every state change so per-row playback indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder; while the service is
                // stopped, a real title already on screen is blanked instead of replaced. For
                // example, stopped with Song A shown and Song B arriving, the title becomes empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line; a broadcast without a message leaves the title
                // unchanged. TRACK_CHANGED is received but has no effect.
                String message = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region INNER CLASSES ------------------------------------------------------------------------
    final class CacheSyncTask extends AsyncTask {

        Radio222211 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The adapter is refreshed only when the sync reported a change and the task was not
            // cancelled, for example by onStop.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;
            // Nothing is checked without both a playlist and a cache service; the first branch
            // also has the player service and so can update play, stream and pause statuses, the
            // second only checks files.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isConnected = NetworkState.isConnected();
                boolean isWifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    // If the service is on another list, AudioItem.empty() stands in for its
                    // current item, and the forThisPlaylist test below keeps any row from being
                    // marked current.
                    boolean forThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = forThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop also checks isCancelled so a cancel from onStop stops it between
                    // items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.finished) {
                                // A finished entry counts as present only while the network is
                                // connected and its non-empty file name resolves to an existing
                                // file; otherwise it is marked unfinished. For example, with no
                                // connection, every finished entry is reset.
                                boolean fileExists = isConnected && (activity.audioCacheService != null && cacheItem.file != null && cacheItem.file.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists());
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFinished(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = isConnected && (activity.audioCacheService != null && cacheItem.file != null && cacheItem.file.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFinished(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // On Wi-Fi, queued entries start downloading if the item is cacheable
                            // and not a live stream; entries still marked as playing or streaming
                            // are set to STOPPED unless they are the service's current track on
                            // this list.
                            if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!forThisPlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The service's current track on this list gets STREAMING or PLAYING while
                        // playing and PAUSED while paused; in any other state its status is left
                        // alone.
                        if (forThisPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            } else {
                                if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file checks run; entries whose status
                    // needs no change skip the modified flag through continue.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.finished) {
                                boolean fileExists = isConnected && (activity.audioCacheService != null && cacheItem.file != null && cacheItem.file.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists());
                                if (fileExists) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFinished(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean fileExists = isConnected && (activity.audioCacheService != null && cacheItem.file != null && cacheItem.file.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists());
                                if (fileExists) {
                                    activity.audioCacheService.setItemFinished(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return modified;
        }

        @Override
        protected void onCancelled() {
        }
    }
    //endregion

    //region OVERRIDDEN METHODS -------------------------------------------------------------------
    @Override
    protected void setContentView() {
            setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestWritePermissionForType, which uses them as the
        // permission request code; each maps to a RingtoneManager type, and pendingType supplies
        // the playlist position.
        switch (requestCode) {
            case 1: {
                // if request is cancelled, the result arrays are empty
                if ((grantResults.length >  0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length >  0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length >  0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingType = -1;
    }

    @Override
    public void onStart() {
            super.onStart();
            streamType = PodcastPreferences.getPlayerType(this);
            // Both flags are checked so a bind started in playTrackAt and still pending is not
            // repeated.
            if (!serviceBound && !bindingRequested) {
                bindingRequested = true;
                Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            if (audioServiceReceiver == null) {
                IntentFilter audioServiceFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
                audioServiceFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
                audioServiceFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
                audioServiceFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
                audioServiceFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
                audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    // broadcastManager is assigned in onCreate, which always runs before onStart.
                    broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
                }
            }
            if (ringtoneReceiver == null) {
                IntentFilter ringtoneFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
                ringtoneFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
                ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
                ringtoneReceiver = new SetRingtoneReceiver();
                if (ringtoneReceiver != null) {
                    broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
                }
            }
            if (playlistReceiver == null) {
                IntentFilter playlistFilter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_LOADED");
                playlistFilter.addAction("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                playlistFilter.addAction("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistFilter.addAction("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                playlistFilter.addAction("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.broadcast.ERROR");
                playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
                }
            }
            updateNowPlayingUi();
    }

    @Override
    public void onStop() {
            super.onStop();
            // Autosave applies only to expandable lists and is skipped while the manager is
            // already saving.
            if (playlistExpandable && !Radio222211_PlaylistManager.isSaving(this)) {
                savePlaylist();                         // autoSave this activity's playlist
            }
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            // After unbinding, both binding flags are reset so the next onStart binds again.
            if (serviceBound) {
                unbindService(playerConnection);
                serviceBound = false;
                bindingRequested = false;
            }
            if (audioServiceReceiver != null) {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }
            if (ringtoneReceiver != null) {
                broadcastManager.unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }
            if (playlistReceiver != null) {
                broadcastManager.unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            }
            // Stops the progress polling chain; titleText and seekBar are dropped so they are
            // looked up again, which also lets updateNowPlayingUi rewrite the title after a
            // restart.
            if (timeText != null) timeText.removeCallbacks(progressUpdater);
            titleText = null;
            seekBar = null;
            // The spinner is collapsed because the refresh cannot finish while the receivers are
            // unregistered.
            stopRefreshSpinner();

    }

    @Override
    protected String getActivityTitleForAnalytics() {
            return getString(R.string.Radio222211_activity_title);
        }

    @Override
    protected String getActivityTypeForAnalytics() {
            return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
            return false;
        }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 leaves the controls bar colour unchanged; icon and text tint are applied
        // either way.
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarTint(titleTextColor);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
            // Class names of possible parent screens come from the activity_000_classes resource
            // array.
            return getResources().getStringArray(R.array.activity_000_classes);
        }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is static, so its check is shared by every instance of this screen.
        return parentChecker.check(this, "material");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
            retainingConfig = true;
            return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Code 50 is the one used when requestWriteSettingsPermission opens the write-settings
        // screen; once that permission is granted the pending request moves on to the storage
        // permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingType != -1) {
                    this.requestWritePermissionForType(pendingRequestCode, pendingType);
                }
            } else {
                pendingRequestCode = -1;
                pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            // Order matters here: broadcastManager must exist before onStart registers receivers,
            // and the button lookups only succeed after the controls stub has been inflated.
            super.onCreate(savedInstanceState);
            broadcastManager = LocalBroadcastManager.getInstance(this);
            setToolbarTitle(R.string.Radio222211_activity_title);
            ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
            if (controlsView != null) {
                // set the layout res before calling inflate; setInflatedId() is called because
                // the new layout does not have the same id as the viewstub
                controlsView.setLayoutResource(R.layout.radio_controls);
                // The inflated controls keep their own id.
                controlsView.setInflatedId(-1);
                View layout = controlsView.inflate();
                // A stub that inflates nothing is hidden.
                if (layout == null) {
                    controlsView.setVisibility(View.GONE);
                }
            }
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }
            if (stopButton == null) {
                stopButton = (ImageButton) findViewById(R.id.stop);
            }
            if (stopButton != null) {
                stopButton.setOnClickListener(this);
            }
            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            boolean hasMetadata = false;
            // Restores the track-info dialog fields, the title text and the menu flags that
            // onSaveInstanceState wrote; a parcelled pendingItem means a track-info fetch was
            // running.
            if (savedInstanceState != null) {
                showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
                if (pendingItem != null) {
                    hasMetadata = true;
                }
                trackTitle = savedInstanceState.getString("TrackInfoTitle");
                trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackArtist = savedInstanceState.getString("TrackInfoArtist");
                trackYear = savedInstanceState.getString("TrackInfoYear");
                trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
                progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
            Intent intent = getIntent();
            // Intent extras are only read on a fresh launch, so a rotation does not replay an
            // autoplay request.
            if (intent != null && savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                intent.getBooleanExtra("fromNotification", false);
            }
            // Cleared unconditionally, so only autoPlayTrack from the launch intent can start
            // playback on creation.
            autoPlayPending = false;
            // When the manager is not already loading, the list is either requested from the
            // manager or built directly; when it is loading, its broadcast delivers the list later
            // and only the refresh state is restored.
            if (!Radio222211_PlaylistManager.isLoading(this)) {
                playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222211_track_types, R.array.Radio222211_track_files);
                if (playlistExpandable) {
                    refreshNeeded = true;
                    // The maximum age is 86,400,000 ms (24 hours) normally, and 0 when the
                    // track-info dialog was showing or a track-info fetch was pending.
                    loadPlaylistWithMaxAge(!(showingTrackInfo || hasMetadata) ? 86400000L : 0L);
                } else {
                    // Non-expandable lists are built synchronously from the resource arrays with
                    // repeat OFF and the saved order, then shown at once.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.key = "Radio222211/radio_playlist_13";
                    Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio222211_track_files, R.array.Radio222211_track_titles, R.array.Radio222211_track_descriptions, R.array.Radio222211_track_types);
                    resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    resourceExpander.order = getPlaylistMode();
                    resourceExpander.repeat = Playlist.RepeatMode.OFF;
                    resourceExpander.ownerClass = getClass().getName();
                    playlist = resourceExpander.build();
                    refreshList();
                }
            } else {
                if (savedInstanceState == null) {
                    playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222211_track_types, R.array.Radio222211_track_files);
                    refreshNeeded = playlistExpandable;
                }
                // A manager still expanding shows the spinner, deferred until the menu exists if
                // needed.
                if (Radio222211_PlaylistManager.isExpanding(this)) {
                    startRefreshSpinner();
                }
            }
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                rotation = display.getRotation();
            }
        // -1 makes applyToolbarTint take the icon colour from the toolbar theme;
        // onToolbarSwatchReady later applies the swatch's title colour.
        applyToolbarTint(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.radio_list_options_menu, menu);
            // The share item is forced onto the toolbar with its icon only when showShareAction is
            // set; otherwise it is removed from the menu.
            if (showShareAction) {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                menu.removeItem(R.id.share);
            }
            // The refresh item is kept only for lists that can be refreshed; a spinner requested
            // before the menu existed is started now that the item does.
            if (refreshNeeded) {
                refreshItem = menu.findItem(R.id.refresh);
                if (progressRunning) {
                    startRefreshSpinner();
                }
            } else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = false;
            switch (item.getItemId()) {
                // This entry always answers with the no_current_track toast.
                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case R.id.refresh:
                    // The scroll position is saved before expanding so refreshList can restore it
                    // when the new list arrives.
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case R.id.share: {
                    String text = "";
                    // With an active service the text is listening_to formatted with the current
                    // title, unless it is empty or the no_track placeholder, followed by a space
                    // and the uri when the item shows its uri.
                    if (audioService != null && audioService.isActive()) {
                        String track = audioService.getCurrentTitle();
                        if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, track);
                        }
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isUriShown()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += item2.uri;
                        }
                    } else {
                        // Without an active service, the local list's current item supplies the
                        // text through buildNowPlayingText.
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            text = buildNowPlayingText(playlist.getCurrentItem());
                        }
                    }
                    // Only an empty text falls back to the default title for currentIndex.
                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, DefaultTitles.getTitle(this, currentIndex));
                    }
                    handled = true;
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(sendIntent);
                }
                break;
                case R.id.repeat_mode_off:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        handled = true;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        handled = true;
                    }
                    break;
                // The shuffle cases leave handled false, so the item is also passed on to the base
                // class.
                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                    break;
                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                    break;
                default:
                    break;
            }
            if (handled) {
                return true;
            }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
            super.onRestart();
            // Only expandable lists react: a manager status of EXPANDED triggers a fresh expand,
            // SAVED a reload with a 24-hour maximum age, and any other status does nothing.
            if (playlistExpandable) {
                AdHelper.resume();
                PlaylistStatus status = Radio222211_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                    return;
                }
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistWithMaxAge(86400000L);
                }
            }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Keys written here must match those read in onCreate, including LastBad7Html.
            if (pendingItem != null) {
                outState.putParcelable("GettingTrackInfo", pendingItem);
            }

            outState.putString("LastBad7Html", lastBadHtml);
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            // The dialog's scroll offset is captured only while it is showing; otherwise the last
            // stored trackInfoScrollY is kept in the field but not written.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        trackInfoScrollY = scrollView.getScrollY();
                        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                    }
                }
            }
            outState.putString("TrackInfoTitle", trackTitle);
            outState.putString("TrackInfoAlbum", trackAlbum);
            outState.putString("TrackInfoArtist", trackArtist);
            outState.putString("TrackInfoYear", trackYear);
            outState.putString("TrackInfoShoutcast", trackShoutcast);
            outState.putString("TrackInfoDescription", trackDescription);
            outState.putBoolean("StartProgressWhenActionReady", progressRunning);
            outState.putBoolean("NeedRefreshAction", refreshNeeded);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
            outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
            super.onResume();
    }

    @Override
    public void onPause() {
            super.onPause();
            // The scroll position and current track are saved on every pause so they survive the
            // activity being killed.
            saveListState();
            retainingConfig = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
            switch (id) {
                // Dialog 2 shows track info; both the button and the cancel listener clear
                // showingTrackInfo so it is not reopened after rotation.
                case 2: {
                    trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                    Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).a()
                            .setView(trackInfoView)
                            .a(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                    return dialog;
                }
                // Dialog 3 is the indeterminate wait shown while track info is fetched; cancelling
                // it cancels the task, forgets the item and removes the dialog so the next request
                // builds a fresh one.
                case 3: {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            }
            return super.onCreateDialog(id);

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);
            if (id == 2) {
                // Each field fills one section of heading, divider and text; an empty or null
                // field hides all three views so no blank section is shown. A missing title shows
                // track_has_no_title instead.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                        }
                        View titleView = trackInfoView.findViewById(R.id.artist_heading);
                        View dividerView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (titleView != null) {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        titleView = trackInfoView.findViewById(R.id.album_heading);
                        dividerView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (titleView != null) {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        titleView = trackInfoView.findViewById(R.id.year_heading);
                        dividerView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackYear != null && trackYear.length() > 0) {
                            if (titleView != null) {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (titleView != null) {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        titleView = trackInfoView.findViewById(R.id.description_heading);
                        dividerView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (titleView != null) {
                                titleView.setVisibility(View.VISIBLE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the new description text has been laid out.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                            if (dividerView != null) {
                                dividerView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } else if (id == 3) {
                // Showing dialog 3 starts the fetch for pendingItem; the kind of task depends on
                // the item, and every task's listener ends in showTrackInfo, which removes this
                // dialog.
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose info failed before is not fetched again; it goes
                        // straight to empty info.
                        if (hasNewHtml(item.uri)) {
                            this.pendingItem = item;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(StreamInfo info) {
                                    if (info == null) {
                                        // A null result marks this uri as failed so the next
                                        // request skips the network.
                                        lastBadHtml = item.uri;
                                        info = StreamInfo.empty();
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoTask.Listener fileListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(StreamInfo info) {
                            showTrackInfo(item, info != null ? info : StreamInfo.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Assets are opened under the playlist folder when it is set: folder
                            // audio and uri a.mp3 give audio/a.mp3, while a null or empty folder
                            // gives a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(descriptor);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    HtmlInfoTask htmlTask = new HtmlInfoTask(fileListener);
                    pendingTask = htmlTask;
                    htmlTask.execute(item.uri);
                    return;
                }
                // With no pending item there is nothing to fetch, so the wait dialog is removed
                // from a posted runnable rather than during its own preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }

    }

    @Override
    public void onDestroy() {
            // Background work and the blink timer are stopped, and the service reference dropped,
            // before the base class tears down.
            blinkHelper.stop();
            if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
            }
            pendingItem = null;
            audioService = null;

            super.onDestroy();
    }
    //endregion

    //region UTILITY METHODS ----------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem item) {
            String text = "";
            if (item != null) {
                String title = item.title;
                if (title != null && title.length() > 0) {
                    boolean hasArtist = item.artist != null && item.artist.length() > 0;
                    boolean hasAlbum = item.album != null && item.album.length() > 0;
                    boolean hasYear = item.year != null && item.year.length() > 0;
                    if (hasArtist || hasAlbum || hasYear) {
                        // Title (
                        String details = title + " (";
                        if (hasArtist) {
                            // Title (Artist
                            details += item.artist;
                            if (hasAlbum) {
                                // Title (Artist, Album
                                details += ", " + item.album;
                            }
                            if (hasYear) {
                                // Title (Artist, Album, Year
                                details += ", " + item.year;
                            }
                        } else if (!hasAlbum) {
                            if (hasYear) {
                                // Title (Year
                                details += item.year;
                            }
                        } else {
                            // Title (Album
                            details += item.album;
                            if (hasYear) {
                                // Title (Album, Year
                                details += ", " + item.year;
                            }
                        }
                        // Title (Artist, Album, Year)
                        title = details + ")";
                    }
                    if (item.isUriShown()) {
                        text = (title.length() > 0 ? title + " " : title) + item.uri;
                    } else {
                        text = title;
                    }
                } else {
                    if (item.uri != null && item.uri.length() > 0) {
                        text = item.uri;
                    }
                }
            }
            return getString(R.string.listening_to, text);
    }

    private void startRefreshSpinner() {
            // Without a menu item yet, the request is remembered in progressRunning and replayed
            // by onCreateOptionsMenu.
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
                progressRunning = false;
            } else {
                // start the spinner once the refresh action is available
                progressRunning = true;
            }
    }

    private void stopRefreshSpinner() {
            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            progressRunning = false;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
            // Repeat mode is applied to the service and the local list and stored under
            // REPEAT_MODE with a synchronous commit; the list loaders in this class still reset
            // repeat to OFF.
            if (audioService != null) {
                audioService.setRepeatMode(repeatMode);
            }
            if (playlist != null) {
                playlist.repeatMode = repeatMode;
            }
            SharedPreferences sharedPref = getPrefs();
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }
            if (message != null && message.length() > 0) {
                showToast(message);
            }
    }

    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
            // Order is set on both the local list and the service's list, which may be the same
            // object, and stored under PLAYLIST_MODE so getPlaylistMode returns it later.
            if (playlist != null) {
                playlist.order = order;
            }
            Playlist audioServicePlaylist = null;
            if (audioService != null) {
                audioServicePlaylist = audioService.getPlaylist();
            }
            if (audioServicePlaylist != null) {
                audioServicePlaylist.order = order;
            }
            SharedPreferences sharedPref = getPrefs();
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", order.name());
                    editor.commit();
                }
            }
            if (message != null && message.length() > 0) {
                showToast(message);
            }

    }

    private void showToast(String message) {
            if (message != null && message.length() > 0) {
                // One Toast is created lazily and reused, so quick taps replace its text instead
                // of queueing new toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
            // A stored order wins; valueOf throws IllegalArgumentException if the stored name is
            // not a PlaylistOrder constant. Without one, the local list's order, then the
            // service's, then SEQUENTIAL is used.
            String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
            Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
            if (order == null) {
                if (playlist != null) {
                    order = playlist.order;
                } else if (audioService != null) {
                    order = audioService.getPlaylistOrder();
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
            return order;
    }

    private void updatePlayPauseButtons(boolean isStarted) {
            // The pause button shows only when playback has started and the service holds this
            // list; in all other cases the play button shows.
            boolean showPause = isStarted && isPlayingThisPlaylist();
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                if (showPause) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (showPause) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }

    }

    private void savePlaylist() {
            Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.action.SAVE",
                    null, this, Radio222211_PlaylistManager.class);
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222211_playlist.json");
            // The list travels through the manager's static shared slot, so it must be set before
            // the service is started.
            Radio222211_PlaylistManager.setSharedPlaylist(playlist);
            startService(intent);
    }

    private void saveListState() {
            if (layoutManager != null) {
                // The first fully visible row is stored, with -1 (no such row) stored as 0,
                // together with the list's player state and current index in the activity's
                // private preferences.
                int first = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (first == -1) {
                    first = 0;
                }
                SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                if (sharedPref != null) {
                    SharedPreferences.Editor editor = sharedPref.edit();
                    if (editor != null) {
                        editor.putInt("listIndex", first);
                        if (playlist != null) {
                            editor.putString("playerState", playlist.playerState.name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        editor.commit();
                    }
                }
            }
    }

    private void restoreListPosition() {
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                // Restores the row saved by saveListState, scrolling to 0 when none was saved.
                int index = sharedPref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

    }

    private SharedPreferences getPrefs() {
            // Separate from the activity's own preferences file used by saveListState; it holds
            // the repeat and shuffle settings.
            return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
            // True only when the service exists and its list matches this one; most UI updates and
            // broadcast handling depend on it.
            return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void refreshList() {
            if (recyclerView == null) {
                return;
            }
            // The adapter is created on the first call and given the new list afterwards; the
            // saved scroll position is then restored.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222211));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean serviceHasTrack = playlist.matches(audioService.getPlaylist());
                    // Auto-play runs only when the service is idle, or when it is paused on
                    // another list. The request is cleared either way.
                    if (!audioService.isActive() || (audioService.isPaused() && !serviceHasTrack)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without an explicit track, a pending autoplay starts track 0 under the same
                    // idle-or-paused-elsewhere rule as above.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean serviceHasTrack = playlist.matches(audioService.getPlaylist());
                    if (!audioService.isActive() || (audioService.isPaused() && !serviceHasTrack)) {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
    }

    // hands the given playlist to the audio service, keeping the service's current track if it is the same list
    private void transferPlaylistToService(Playlist src) {
            AudioService svc = audioService;
            if (svc != null && src != null) {
                Playlist dst = svc.getPlaylist();
                if (dst != null) {
                    Playlist.init();
                    // When the service holds a different list object it must still match src,
                    // otherwise the method returns and the service keeps its own list. For a
                    // matching list, the service's current track is located again: the old index
                    // is kept if it still points at that track, otherwise src is searched by item
                    // and then by uri.
                    if (!dst.equals(playlist)) {
                        if (!dst.matches(src)) {
                            return;
                        }
                        int index = dst.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(dst.getItem(index), svc.getCurrentItem())) {
                            AudioItem currentItem = svc.getCurrentItem();
                            if (currentItem != null) {
                                index = src.indexOf(currentItem);
                                // Example: the service has current index -1 but is playing item X,
                                // which is found at src index 2, so src's current index becomes 2;
                                // an index that src.isValidIndex rejects is not applied.
                                if (index == -1) {
                                    index = src.indexOfFile(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (src.isValidIndex(index)) {
                            src.setCurrentIndex(index);
                        }
                    }
                    // The playback state is copied whenever the service already had a list,
                    // including the same object.
                    src.playerState = svc.getPlaybackState();
                }
                svc.setPlaylist(src);
                svc.playerType = 3;
            }
    }

    private boolean hasNewHtml(String current) {
            // True for a non-null uri other than the last failed one.
            return current != null && !current.equals(lastBadHtml);
    }

    private boolean hasTelephony() {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a
            // ringtone out.
            return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void playTrackAt(int playlistIndex) {
            // The item is read through the adapter; without an item or a service only the list's
            // current index moves.
            if (playlist != null) {
                playlist.setCurrentIndex(playlistIndex);
            }
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
            if (currentItem != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playlistIndex);
                startService(playIntent);
                // Clearing titleText makes updateNowPlayingUi look the view up again and write the
                // new title.
                titleText = null;
                // When not yet bound, the play intent is also used to bind, and the UI update
                // waits for onServiceConnected.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updateNowPlayingUi();
            }
    }

    private void expandPlaylist() {
            Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222211_PlaylistManager.class);

            // The shared slot is seeded with a list carrying only the key, order, owner and repeat
            // OFF; the manager expands it from the resource ids below, saves it, and broadcasts
            // PLAYLIST_EXPANDED.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Radio222211/radio_playlist_13";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.order = getPlaylistMode();
            expander.repeat = Playlist.RepeatMode.OFF;  // always reset repeat mode when reloading
            expander.ownerClass = getClass().getName();
            Radio222211_PlaylistManager.setSharedPlaylist(expander.build());

            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222211_track_files);
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222211_track_titles);
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222211_track_descriptions);
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222211_track_types);
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222211_playlist.json");
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startRefreshSpinner();

    }

    private String getRingtoneTypeName(int type) {
            // Maps a RingtoneManager type to its display name; any other value throws
            // IllegalArgumentException.
            int resId;
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    resId = R.string.alarm_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
            return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
            // Before API 23 there is no runtime write-settings check, so it counts as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.System.canWrite(this);
            }
            return true;
    }

    private void requestWriteSettingsPermission(int requestCode, int type) {
            // The pending values are stored first so onActivityResult can continue with them; the
            // positive button opens the system write-settings screen for this package with request
            // code 50, while any other button or a cancel drops them.
            pendingRequestCode = requestCode;
            pendingType = type;
            int title = R.string.write_settings_permission_request;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingType = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingType = -1;
                }
            };
            showConfirmDialog(getString(title), listener, cancelListener);

    }

    private void requestWritePermissionForType(int requestCode, int type) {
            // Second permission step: with storage access missing it either explains first or asks
            // directly, passing requestCode as the permission request code so
            // onRequestPermissionsResult can map it back; with access already granted it sets the
            // sound immediately and clears the pending values.
            pendingRequestCode = requestCode;
            pendingType = type;
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio222211.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingType = -1;
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingType = -1;
                        }
                    };
                    showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // Permission has already been granted
                switch (requestCode) {
                    case 1:
                        setAsRingtoneType(type, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case 2:
                        setAsRingtoneType(type, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case 3:
                        setAsRingtoneType(type, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                pendingRequestCode = -1;
                pendingType = -1;
            }

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(message)
                    .a(listener)
                    .b(listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();

    }

    private void setTrackTitle(String track) {
            // statusText is updated even when the title view cannot be found.
            statusText = track;
            if (titleText == null) {
                titleText = (TextView) findViewById(R.id.track_title);
            }
            if (titleText != null) {
                titleText.setText(track);
            }

    }

    private void setTimeText(String time) {
            if (timeText == null) {
                timeText = (TextView) findViewById(R.id.time_current);
            }
            if (timeText != null) {
                timeText.setText(time);
            }

    }

    private void updateNowPlayingUi() {
            // Only runs while the service holds this list; an idle service shows 0:00.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    // The title is written only when titleText has not been looked up yet, which
                    // after onStop or playTrackAt forces a fresh write.
                    if (titleText == null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying() && timeText != null) {
                        // Existing callbacks are removed first so two one-second polling chains
                        // never run together.
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }

    }

    private void setAsRingtoneType(int playlistIndex, int type) {
            // Checks are made in order: external storage mounted, a playlist, a valid position,
            // not a live stream, and telephony for the ringtone type; each failure shows its own
            // toast, and only a pass starts SetRingtoneService with the item, the folder and the
            // type.
            if (isExternalStorageMounted()) {
                if (playlist != null) {
                    AudioItem item = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
                    if (item != null) {
                        if (item.type.isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        } else {
                            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            }

    }

    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
            Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222211.PlaylistManager.action.LOAD",
                    null, this, Radio222211_PlaylistManager.class);
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222211_playlist.json");

            // The manager receives the file name and maximum age; callers pass 86,400,000 ms (24
            // hours) or 0.
            intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

            startService(intent);

    }

    private void applyToolbarTint(int tintColor) {
            // -1 means derive the tint from the toolbar theme's text colour; if the theme
            // attribute does not resolve, iconColor keeps its previous value. The accent colour
            // comes from the same theme with iconColor as its fallback.
            if (tintColor == -1) {
                int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
                if (toolbarTheme != 0) {
                    tintColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
                    iconColor = tintColor;
                }
            } else {
                iconColor = tintColor;
            }
            accentColor = iconColor;
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, toolbarTheme), iconColor);
            }
            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(iconColor);
            }
            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(iconColor);
            }
            imageView = (ImageView) findViewById(R.id.stop);
            if (imageView != null) {
                imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
    }

    private static String getAnalyticsEventName() {
            // Evaluates to radio_event.
            return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
            // Pending state is cleared first so a later cancel of dialog 3 finds no task; the
            // dialog work itself is posted through the handler.
            pendingTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        // Empty info is recognised by identity with StreamInfo.empty(); real
                        // stream info adds the stream title after a blank line and builds a
                        // status, listeners and bitrate summary for the trackShoutcast section.
                        if (info != null && info != StreamInfo.empty()) {
                            String newLine = System.getProperty("line.separator");
                            StringBuilder builder;
                            if (info.getStreamTitle().length() > 0) {
                                builder = new StringBuilder();
                                builder.append(item.title);
                                builder.append(newLine);
                                builder.append(newLine);
                                builder.append(info.getStreamTitle());
                                trackTitle = builder.toString();
                            } else {
                                trackTitle = item.title;
                            }
                            builder = new StringBuilder();
                            int statusId = info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                            builder.append(getString(statusId));
                            builder.append(newLine);
                            builder.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                            builder.append(newLine);
                            builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                            builder.append(newLine);
                            builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                            builder.append(newLine);
                            builder.append(getString(R.string.metadata_bitrate, info.bitrate));
                            trackShoutcast = builder.toString();
                        } else {
                            trackTitle = item.title;
                            trackShoutcast = "";
                        }
                        // Artist, album and year are always blank for this dialog, and the scroll
                        // resets to the top for new info.
                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        hasNewHtml(item.uri);
                    }
                });
            }

    }
    //endregion

    //region BUTTON LISTENERS ---------------------------------------------------------------------
    @Override
    public void onClick(View widget) {
            if (widget == null) {
                return;
            }
            int id = widget.getId();
            if (id == R.id.play) {
                // The service is given this list before the play action, starting from the list's
                // current index or 0 without a list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise they
                // only move the local list's cursor and rebind the rows.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles against the saved order from getPlaylistMode, not the list's own
                // field, and announces the new state in a toast.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // The switch starts from the list's current mode, so each tap moves to the next
                // mode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
    }
    //endregion BUTTON LISTENERS

    //region CONTEXT MENU METHODS -----------------------------------------------------------------
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
            // Each entry stores the row position as its item id and the action as its group;
            // onContextItemSelected reads both back. An invalid position adds nothing.
            if (playlist != null && playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Group 6 opens the track-info dialog.
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (canSetNotification) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
            // An item id of -1 carries no row position, so the base class handles it.
            int position = item.getItemId();
            if (position == -1) {
                return super.onContextItemSelected(item);
            }
            int group = item.getGroupId();
            // Track info is shown by setting pendingItem before showDialog(3); preparing that
            // dialog starts the fetch.
            if (group == 6) {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (group) {
                case 1:
                    // For groups 1 to 3 the write-settings permission comes first when missing,
                    // then the storage permission; the group number is the request code and the
                    // position is carried in pendingType.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            this.requestWritePermissionForType(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            this.requestWritePermissionForType(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            this.requestWritePermissionForType(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (canShare) {
                        Intent intent = null;
                        int errorResId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, currentIndex));
                                }
                                intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                errorResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorResId = R.string.error_no_playlist;
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: {
                    // download the item and play it when the download completes
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values are used so the play and
                            // reload PendingIntents stay distinct.
                            int requestCode = RequestCodes.next();
                            Playlist svcPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            Intent serviceIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);

                            serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);

                            if (svcPlaylist != null) {
                                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", svcPlaylist.id);
                            }

                            serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222211_PlaylistManager.getPrefsPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", trackTitle);
                            }
                            Intent loadPlaylistIntent = Radio222211_PlaylistManager.createLoadIntent(this, "Radio222211_playlist.json");
                            serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // The bound cache service is called directly; otherwise an intent
                                // starts the cache service with the same uri and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Group 12 downloads without autoplay, through the bound service when
                            // present or a start intent otherwise.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Group 13 cancels a download only through the bound cache service.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
                case 14:
                // Groups 14 and 15 both play the row.
                case 15: {
                    playTrackAt(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: {
                    // Groups 16 and 17 pause or stop only when the service holds this list and the
                    // row can be selected.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canSelect(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canSelect(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case 18: {
                    // Group 18 stops playback if this row's list is the one in the service, then
                    // resets the cached size for the row's file to 0; the rows are rebound only if
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canSelect(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getFileName(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getFileName(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                case 19: {
                    // Group 19 deletes the cached file, through the bound service when present or
                    // a start intent otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;

    }
    //endregion CONTEXT MENU METHODS

    //region LIST ITEM CLICK METHODS --------------------------------------------------------------
    @Override
    public void onTrackClicked(int position) {
            // Negative positions, such as a row no longer in the adapter, are ignored.
            if (position < 0) {
                return;
            }
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
    }
    //endregion LIST ITEM CLICK METHODS
}
