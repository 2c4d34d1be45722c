/*
 * Runs one radio screen: it lists the playlist's tracks in a RecyclerView and drives playback by
 * sending action intents to AudioService, which it binds in onStart and unbinds in onStop.
 * AudioServiceReceiver turns the service's local broadcasts into title, time, seek-bar and
 * play/pause updates. Playlist loading, expanding and saving are delegated to
 * Radio222222_PlaylistManager, and PlaylistManagerReceiver swaps in the resulting playlist and
 * hands it to the service. Track-info lookups go from DIALOG_PROGRESS through a background task to
 * DIALOG_TRACK_INFO. Their fields, like the pending permission fields used for ringtone requests,
 * are kept across recreation through onSaveInstanceState and onCreate.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio222222 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and reapplied in onCreate,
     * and the Stopped and now-playing branches compare it with R.string.no_track to decide whether
     * to blank the title.
     */
    private String statusText;
    /**
     * Set from the ServiceBinder in playerConnection and cleared in onDestroy. Clicks and
     * broadcasts can arrive before the binding completes, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Filled by cacheConnection. When it is null, the download, delete and download-then-play menu
     * actions fall back to sending intents straight to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Obtained in onCreate; onStart registers all three receivers with it and onStop unregisters
     * them, so onCreate must run before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog;
     * DIALOG_PROGRESS is shown while a track-info task runs and is then replaced by
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_PROGRESS = 3;
    /**
     * Background cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved only while the dialog is showing and
     * is restored by a posted scrollTo once the description is set.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings below are what DIALOG_TRACK_INFO displays; each empty or null one
     * hides its section, and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) so
     * onPrepareDialog can read it, cleared when a result arrives or the progress dialog is
     * cancelled, and saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * Running StreamInfoTask, AssetInfoTask or HtmlInfoTask; cancelled from the progress dialog's
     * cancel listener and from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI recorded by a track-info listener when no stream info came back. isNewBadHtml compares a
     * live stream's URI with it, so a stream that already failed gets empty info instead of a
     * second fetch.
     */
    volatile String lastBadHtml;
    /**
     * Result of Playlist.wasExpanded. It decides whether onCreate loads through the playlist
     * manager or builds directly from resource arrays, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0; it is cleared after
     * that one use.
     */
    private boolean refreshPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Options-menu refresh item whose action view is expanded while a load or expand runs; null
     * when the menu was built without it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that refresh progress was requested before the options menu existed, so
     * onCreateOptionsMenu can expand the item once it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefresh;
    
    /**
     * True while DIALOG_TRACK_INFO should be visible. Both dialog exits clear it, and
     * onPrepareDialog only fills the view when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Playlist this screen shows. It is replaced by the service's instance when both match on
     * connect, and by the manager's instance when a load or expand finishes.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * The view fields below are looked up lazily. onStop nulls titleView and seekBar so they are
     * found again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * True only between onServiceConnected and onServiceDisconnected or the unbind in onStop.
     */
    private boolean playerBound = false;

    /**
     * Stops onStart from binding a second time while a bind is pending; onStop resets it together
     * with playerBound.
     */
    private boolean bindRequested = false;
    /**
     * Index given to DefaultTitles.getTitle when share text has nothing better to describe.
     */
    int playlistIndex = -1;
    /**
     * Group of the sound request (1 ringtone, 2 notification, 3 alarm) and the chosen track index,
     * carried across the write-settings and storage permission round trips; -1 means none pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean firstLaunch = true;
    /**
     * Reused by showToast so a new message replaces the text of the previous toast instead of
     * stacking another one.
     */
    private Toast toast = null;
    
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    
    /**
     * Initial colors, overwritten by applyToolbarColor, which onCreate calls.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Swatch color applied to the music controls background in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Feature switches that gate the context-menu entries and their actions: ringtone,
     * notification sound, alarm sound, share from a track row, and the share menu item.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;
    /**
     * Blink phase: the visibility the blink runnable gives timeView on its next tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; task callbacks
     * use it to swap dialogs and set dialog fields.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * onServiceConnected or refreshList consumes it once and resets it.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder must be the app's ServiceBinder. Its service reference is dereferenced at
            // once, so audioService can still be null if that reference has been cleared.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            playerBound = true;
            updateNowPlaying();
            // Resume blinking the time when the service is paused on this same playlist, so a
            // reopened screen shows the paused state.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            // If the service has no tracks, it gets this playlist. If it holds a matching
            // playlist, the screen adopts the service's instance so both share one current index
            // and state. A different non-empty service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist otherPlaylist = audioService.getPlaylist();
                if (otherPlaylist == null || otherPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(otherPlaylist)) {
                    playlist = otherPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(otherPlaylist);
                    }
                }
                
                // A pending auto-play index wins over refreshPending. Both are cleared so each
                // starts playback once, and only after the service reference exists.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }

    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Same binder pattern as playerConnection; on connect the service is pointed at this
            // screen's audio cache file and asked to load the screen's cache list.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222222_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the cache service also drops the loader.
            playlistLoader = null;
        }

    };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips timeView between visible and invisible. titleVisible holds the state
            // to apply next; a missing view just skips the tick.
            if (timeView != null) {
                timeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }

    });
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Polls the service position once a second. It reposts itself only while isPlaying is
            // true, so the loop ends on pause or stop until updateNowPlaying posts it again.
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to
                    // "0:00"; otherwise TimeFormatter renders the value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through timeView instead.
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Handles AudioService broadcasts. Every action is ignored unless the service currently holds
     * a playlist matching this screen's, so a different screen's playback cannot change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (isPlayingThisPlaylist()) {
                android.support.v7.widget.RecyclerView.Adapter adapter;
                if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) 
                {
                    String stateName = receivedIntent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                    receivedIntent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                    
                    // valueOf throws for a null or unknown state name, so the service must always
                    // send one of the AudioService.PlaybackState names.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing resets the time to 0:00, shows the pause button and stops
                        // blinking so the time stays visible while the new track loads.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar may have been nulled by onStop, so it is looked up
                            // again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            // On stop the title is blanked, except when it already shows the "no
                            // track" message, which stays visible.
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateNowPlaying();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && timeView != null) {
                                blinkController.stop();
                                timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the elapsed time; the
                        // Playing and Preparing branches stop the blink again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so their per-track indicators follow the
                    // service.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position comes from the SEEK_POSITION extra, defaulting to 0 when the
                // extra is missing.
                int newPosition;
                if (seekBar != null) {
                    newPosition = receivedIntent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    newPosition = receivedIntent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text is replaced by the "no track" string. When the service
                // is stopped and the current title is not that string, the title is blanked
                // instead. For example, text "Song" arriving while stopped with title "Song" sets
                // "".
                String nowPlayingText = receivedIntent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title text.
                String msgText = receivedIntent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (msgText != null) {
                    setTrackTitle(msgText);
                }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Reacts to the playlist manager. NOT_LOADED starts an expand from the resource arrays. LOADED
     * and EXPANDED both adopt the manager's current playlist. ERROR with ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context receivedContext, Intent receivedIntent) {
            String action = receivedIntent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == false) {
                if ("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    boolean playingThisPlaylist;
                    // Computed before the playlist field is replaced. It is true when a service
                    // exists and its playlist is null or matches the current one, so the service
                    // is only switched to the new list if it was already on this one.
                    if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                        playingThisPlaylist = false;
                    } else {
                        playingThisPlaylist = true;
                    }
                    // A freshly expanded list always gets repeat OFF and the order from
                    // getPlaylistMode.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                    Playlist newPlaylist = Radio222222_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.order = playlistOrder;
                        syncServicePlaylist(playlist);
                        refreshList();
                        if (playingThisPlaylist == true) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    // Expanding has ended whether or not a playlist arrived, so the refresh
                    // progress is collapsed.
                    hideRefreshAction();
                } else if (!"com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                        && "com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusText = receivedIntent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                    if (statusText != null) {
                        // valueOf throws IllegalArgumentException for a status name that is not a
                        // PlaylistStatus constant.
                        switch (PlaylistStatus.valueOf(statusText)) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                boolean playingThisPlaylist;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playingThisPlaylist = false;
                } else {
                    playingThisPlaylist = true;
                }
                // Loaded branch: same adoption as the expanded branch, but the list is also
                // written back through savePlaylist. Now-playing and blinking are refreshed
                // because the service may be on this list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();
                Playlist newPlaylist = Radio222222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    Radio222222.this.savePlaylist();
                    if (playingThisPlaylist == true) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with what is on disk and what the
     * player is doing. The activity field must be set before execute, because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio222222 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Nothing is reconciled without a playlist or a cache service; the task then reports
            // false.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistMatch = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in for the
                    // current track, and playlistMatch already keeps the current-track status
                    // block below from running.
                    AudioItem currentItem = playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so cancelling from onStop ends it
                    // part-way.
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean itemsMatch = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                // A finished entry stays finished only while on Wi-Fi with its
                                // cached file present; otherwise it is unmarked. A DOWNLOADED but
                                // unfinished entry is promoted to finished under the same test, or
                                // reset to NONE.
                                if (cacheItem.finished) {
                                    if (!(wifiConnected && activity.cachedFileExists(cacheItem.file))) {
                                        activity.audioCacheService.setItemFinished(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.file)) {
                                        activity.audioCacheService.setItemFinished(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With any connection, a queued item that is cacheable and not a
                                // live stream is sent to download. A PLAYING or STREAMING entry
                                // that is no longer the service's current track becomes STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatch || !itemsMatch)) {
                                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED when paused. If it is neither, continue leaves its status
                            // alone without marking a change.
                            if (playlistMatch && itemsMatch) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(itemUrl, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the finished and downloaded reconciliation
                    // runs. Both continue paths skip an item that needs no change, so changed
                    // stays false for it.
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.finished) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.file)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFinished(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.file)) {
                                        activity.audioCacheService.setItemFinished(itemUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed Boolean. The rows are redrawn only when
            // something changed and the task was not cancelled.
            Boolean changedResult = (Boolean) result;
            if (isCancelled() == false && changedResult && activity.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

/*
 * AndromoActivity methods
 */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
{
		// Matches the request code 50 used when opening the write-settings screen. On return, the
		// storage permission step resumes with the remembered group and track if writing is now
		// allowed (always before API 23); otherwise the pending request is dropped.
		if (requestCode == 0x00000032)
        {
            boolean allow = android.os.Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
            if (allow == true) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio222222_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the "mounted" external storage state; setAsSound refuses to run otherwise.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    public void onClick(View view) {
        // The play button hands the service this playlist and sends its play action with the
        // playlist's current index (0 without a playlist) and player type 3.
        if (view != null) {
            int clickedId = view.getId();
            if (clickedId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (clickedId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop only send the service's own action intents; a null service
                    // makes them no-ops.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (clickedId == R.id.stop) {
                if (audioService == null) {
                } else {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (clickedId == R.id.prev) {
                // Prev and next go through the service when it plays this playlist. Otherwise only
                // the local playlist's index moves and the rows redraw, so the next play starts
                // from there. With no playlist a toast is shown.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.playPrevious();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (clickedId == R.id.indicator_shuffle) {
                // Toggles between the two orders, starting from the one getPlaylistMode reports.
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (clickedId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index given to menu.add, and the group id selects the action.
        // An id of -1 means no track and goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification sound or alarm sound. Writing system
            // settings must be allowed first, and the storage permission step follows; the feature
            // flag must be on.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    int messageId;
                    Intent shareIntent = null;
                    // Shares a description of the tapped track as plain text, falling back to the
                    // default title for playlistIndex when the description is empty. Toast
                    // duration 1 is LENGTH_LONG.
                    if (playlist != null) {
                        AudioItem selectionItem = playlist.getItem(itemId);
                        if (selectionItem != null) {
                            String descText = describeNowPlaying(selectionItem);
                            if (descText.length() == 0) {
                                descText = getString(R.string.listening_to, DefaultTitles.getTitle(this, playlistIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", descText);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, 1).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem tracksItem = playlist.getItem(itemId);
                    if (tracksItem != null) {
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the info task.
                        pendingTrackItem = tracksItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem addedItem = playlist.getItem(itemId);
                    // Downloads a cacheable, non-live track and plays it afterwards. The play
                    // intent carries the track index, playlist id, manager prefix, title and a
                    // PendingIntent that reloads the saved playlist.
                    if (addedItem != null && addedItem.isCacheable() && !addedItem.type.isLiveStream()) {
                        // Fresh request codes matter here: with flags 0, a PendingIntent equal to
                        // an existing one (same intent and request code) comes back with its old
                        // extras, so a reused code could play an earlier track index.
                        int startRequest = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = addedItem.title;
                        Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222222_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && trackTitle.isEmpty() == false) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio222222_PlaylistManager.createLoadIntent(this, "Radio222222_playlist.json");
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent afterDownloadIntent = PendingIntent.getService(this, startRequest, playIntent, 0);
                        if (afterDownloadIntent != null) {
                            // Through the bound cache service the PendingIntent is passed
                            // directly. Without it, a DOWNLOAD intent with AUTOPLAY true carries
                            // the PendingIntent to the service instead.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(addedItem.uri, false, true, afterDownloadIntent);
                            } else {
                                Intent startIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", addedItem.uri);
                                startIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                                startService(startIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(itemId);
                    // Plain download with no autoplay, for cacheable non-live tracks only.
                    if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", downloadItem.uri);
                            startIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (!(playlist == null || audioCacheService == null)) {
                    AudioItem cancelItem = playlist.getItem(itemId);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop from a row only act when the service holds this playlist and
                // canSelect accepts the index. Auto-start is turned off before the action is sent.
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())) && playlist.canSelect(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist())) && playlist.canSelect(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (!(audioService == null || playlist == null)) {
                    boolean listChanged = false;
                    // On the service's own playlist, playback is reset and the cached size for the
                    // track's file is zeroed. Otherwise only the size is zeroed. Either way the
                    // rows are redrawn.
                    if ((playlist.matches(audioService.getPlaylist())) && playlist.canSelect(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getFileName(itemId), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getFileName(itemId), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(itemId);
                    if (deleteItem != null) {
                        // Deletion goes through the bound cache service, or else through a DELETE
                        // intent carrying the track URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.uri);
                        } else {
                            Intent startIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", deleteItem.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        // Must come before onStart, which registers receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio222222_activity_title);
        // Swaps the controls stub for the radio layout. setInflatedId(-1) is View.NO_ID, so the
        // inflated view keeps its own id, and the stub is hidden (8 is GONE) if nothing was
        // inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        // The recycler view is required: it is used here without a null check, and playTrack and
        // refreshList read its adapter.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingSupportInfo = false;
        // Restores the track-info dialog fields, the status text and the refresh flags. A pending
        // info fetch also counts as showing info for the load-age choice below.
        if (savedInstanceState != null) {
            showingSupportInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingSupportInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingSupportInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The intent's auto-play index is read only on a fresh start, so recreating the activity
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its JSON file with a
        // maximum age of 86400000 ms (one day), or 0 while track info is showing or being fetched.
        // Otherwise the list is built straight from the four resource arrays.
        if (!Radio222222_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222222_track_types, R.array.Radio222222_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !showingSupportInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio222222/radio_playlist_24";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio222222_track_files, R.array.Radio222222_track_titles, R.array.Radio222222_track_descriptions, R.array.Radio222222_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order = getPlaylistMode();
                resourceExpander.repeat = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // When the manager is busy, its broadcast will deliver the playlist. A fresh start
            // still recomputes the expandable flag and shows refresh progress if an expand is
            // running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222222_track_types, R.array.Radio222222_track_files);
            }
            if (Radio222222_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
        
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation of the default display, captured once at creation.
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take its colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) 
	{
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Both closing paths clear showingTrackInfo, so onSaveInstanceState stops saving
                // the dialog's scroll and onPrepareDialog stops filling it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }

                }).create();
                break;
            case DIALOG_PROGRESS:
                // The cancel listener only acts while a task exists: it cancels the task, forgets
                // the item and removes the dialog so the next showDialog builds it fresh.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }

                });
                break;
            default:
                return super.onCreateDialog(id);
        }
    	return dialog;
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
	{
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar (2 is SHOW_AS_ACTION_ALWAYS) with its icon,
        // or removed when sharing is off.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. If progress was requested before
        // the menu existed, it is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Stops the blink, cancels any info task and drops the service reference so nothing posted
        // later touches this instance's state.
        blinkController.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        boolean handled = true;
        switch (item.getItemId()) {
            // Only shows a toast; no scrolling is done.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                // The list position is saved before the expand replaces the playlist, so
                // refreshList can scroll back to it.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
            {
                String text = "";
                // With an inactive service the text describes the playlist's current item.
                // Otherwise it is "listening to" the service title, unless that is empty or the
                // "no track" string, plus the item URI when isUriShown.
                if (audioService == null || audioService.isActive() == false) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = describeNowPlaying(item2);
                    }
                } else {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
                        text = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isUriShown()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                
                // An empty result falls back to the default title for playlistIndex.
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[] {DefaultTitles.getTitle(this, playlistIndex)});
                }
                
                Intent intent_Share = new Intent("android.intent.action.SEND");
                intent_Share.setType("text/plain");
                intent_Share.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent_Share);
                break;
            }
            case R.id.repeat_mode_off:
                // Repeat choices apply only with a playlist; without one the item is passed on to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle items change the mode silently, because the message is null, and the
                // item is then also passed to the superclass.
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
                break;
        }
    	if(handled) 
    	{
    		return true;
    	}
    	else 
    	{
    	    return super.onOptionsItemSelected(item);
    	}
	}

    @Override
	public void onPause() {
        super.onPause();
        // Stores the first fully visible row and the playlist's state and index in the activity's
        // preferences on every pause.
        saveListState();
        retainedConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PROGRESS:
                // No item to look up: an error dialog is posted instead. Live streams use
                // StreamInfoTask, assets use AssetInfoTask and anything else uses HtmlInfoTask.
                // Each listener ends in showTrackInfo.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose URI is the last one recorded as bad is not fetched
                        // again; it gets empty info at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {

                                public final void onBadHtmlLoaded(String html) {
                                    lastBadHtml = html;
                                }

                                @Override
                                public final void onTrackInfoReady(StreamInfo streamInfo) {
                                    // A null result records the item URI as the last bad one and
                                    // continues with empty info, so the info dialog still opens.
                                    if (streamInfo == null) {
                                        onBadHtmlLoaded(item.uri);
                                        streamInfo = StreamInfo.empty();
                                    }
                                    Radio222222.this.showTrackInfo(item, streamInfo);
                                }

                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                        public final void onBadHtmlLoaded(String html) {
                            lastBadHtml = html;
                        }

                        @Override
                        public final void onTrackInfoReady(StreamInfo streamInfo) {
                            if (streamInfo == null) {
                                onBadHtmlLoaded(item.uri);
                                streamInfo = StreamInfo.empty();
                            }
                            Radio222222.this.showTrackInfo(item, streamInfo);
                        }

                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Assets are opened relative to the playlist's folder when it has one.
                            // For example, folder "music" and URI "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            return;
                        } catch (IOException e) {
                            // A missing asset clears the task state. The error dialog is posted so
                            // the swap from progress to info dialog happens after onPrepareDialog
                            // returns.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        trackInfoTitle = getString(R.string.error_missing_track_info_title);
                                        trackInfoShoutcast = getString(R.string.error_missing_asset, new Object[]{item.uri, item.title});
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = getString(R.string.error_missing_track_info_description);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }

                                });
                            }
                            return;
                        }
                    }
                    HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                    trackInfoTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                    return;
                } else if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoTitle = getString(R.string.error_missing_track_info_title);
                            trackInfoShoutcast = getString(R.string.error_missing_track_url);
                            trackInfoAlbum = "";
                            trackInfoArtist = "";
                            trackInfoYear = "";
                            trackInfoDescription = getString(R.string.error_missing_track_info_description);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                    });
                    return;
                }
                return;
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status) is hidden, 8 being GONE, when
                // its text is null or empty, and shown, 0 being VISIBLE, with its text otherwise.
                // An empty title falls back to the "no title" string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(0);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoAlbum);
                            textView2.setVisibility(0);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoYear);
                            textView2.setVisibility(0);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            heading.setVisibility(8);
                        }
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoShoutcast);
                            textView2.setVisibility(0);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(0);
                        }
                        if (line != null) {
                            line.setVisibility(0);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(0);
                            // The saved scroll is applied in a posted runnable, so it runs after
                            // the new description text has been set and laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                                return;
                            }
                            return;
                        }
                        return;
                    } else if (heading != null) {
                        heading.setVisibility(8);
                        if (line != null) {
                            line.setVisibility(8);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                        }
                        return;
                    } else if (line != null) {
                        line.setVisibility(8);
                        if (textView2 != null) {
                            textView2.setVisibility(8);
                            return;
                        }
                        return;
                    } else if (textView2 == null) {
                        return;
                    } else {
                        textView2.setVisibility(8);
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
        switch (requestCode) {
            case 1:
                // Request codes are the sound groups from requestStoragePermission. A grant
                // (result 0 is PERMISSION_GRANTED) sets the sound, with group 3 mapped to type 4,
                // the alarm type in getSoundTypeName.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after setAsSound has read the track index, whatever the result was.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() 
	{
        super.onRestart();
        // For expandable playlists on return to this screen: if the manager last expanded,
        // expansion runs again; if it last saved, the saved file is loaded with a one-day maximum
        // age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio222222_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) 
	{
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Saved unconditionally; null values round-trip as null.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollViewGroup = trackInfoView.findViewById(R.id.scrollview);
            if (scrollViewGroup != null) {
                trackInfoScrollY = scrollViewGroup.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() 
	{
        super.onStart();
        // Re-read on every start, so a preference change made elsewhere applies here.
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        IntentFilter intentFilter;
        // Binds once with flag 1 (BIND_AUTO_CREATE) using a START intent of player type 3.
        // bindRequested blocks a second bind until onStop unbinds.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, 1);
        }
        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // them, so every start registers exactly one of each.
        if (audioReceiver == null) {
            intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the title, time and buttons in line with the service when it is already bound;
        // before binding this does nothing.
        updateNowPlaying();
    }

    @Override
    public void onStop() 
	{
        super.onStop();
        // Saves an expandable playlist only when the manager is not already saving or expanding
        // it.
        if (playlistExpandable && !Radio222222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Resets both bind flags so the next onStart binds again.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the one-second position loop. The views are dropped so they are looked up again
        // after restart, and the refresh progress is collapsed.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) 
    {
        // A swatch of -1 means no swatch, so only the theme color is applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

/*
 * Radio222222 methods
 */

    private boolean isNewBadHtml(String url) {
        return url != null && url.equals(lastBadHtml) == false ? true : false;
    }

    private boolean cachedFileExists(String filePath) {
        // Requires the cache service, a non-empty name, and a file at the path the service
        // resolves for it.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getItemPath(filePath)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the track it is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to the new list first. When the service's list differs
        // from it but still matches, the current index is carried over. A non-matching service
        // list returns early and is not replaced.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.init();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int newIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept only if it still points at the service's current item.
                    // Otherwise that item is looked up in the new list, first as an item and then
                    // by its URI. For example, an item now at position 5 gives index 5.
                    if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // The new list takes the service's playback state, so saved state and row
                // indicators match the player.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing this screen's playlist; in every other case the
        // play button shows, and GONE frees its space.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Remembers the group and track. Without the storage permission, it either shows a rationale
     * whose positive button (-1) requests it or requests it directly, with the group as request
     * code. With the permission, the sound is set at once.
     */
    private void requestStoragePermission(final int soundType, int selectedTrack) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = selectedTrack;
        int typeCode = soundType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Negative (-2) or any other button clears the pending request.
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Radio222222.this, 
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 
                                        pendingPermissionRequest);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
                return;
            }
            String[] strArr = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            ActivityCompat.requestPermissions(this, strArr, typeCode);
            return;
        }
        // Group 3 maps to sound type 4, the alarm type accepted by getSoundTypeName.
        switch (typeCode) {
            case 1:
                setAsSound(selectedTrack, 1);
                break;
            case 2:
                setAsSound(selectedTrack, 2);
                break;
            case 3:
                setAsSound(selectedTrack, 4);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsPermission(int soundType, int selectedTrack) {
        // Remembers the request, then the dialog's positive button opens the system write-settings
        // screen for this package. onActivityResult continues with request code 50.
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = selectedTrack;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }

        });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(clickListener)
                .b(clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the order on the screen's playlist and on the service's playlist, then stores the enum
     * name under PLAYLIST_MODE. A toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String userMsg) {
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }
        
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefEdit = preferences.edit();
            if (prefEdit != null) {
                prefEdit.putString("PLAYLIST_MODE", mode.name());
                prefEdit.commit();
            }
        }
        
        if (userMsg != null && userMsg.length() > 0) {
            showToast(userMsg);
        }
    }

    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder mode = null;
        // The stored choice comes first. Without one, the list's or the service's order is used.
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlaylistOrder
            // constant.
            String storedMode = preferences.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                mode = Playlist.PlaylistOrder.valueOf(storedMode);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.order;
            } else if (audioService != null) {
                mode = audioService.getPlaylistOrder();
            } else {
                mode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String userMsg) {
        // Applies the mode to the service and the screen's playlist, and stores its name under
        // REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefEdit = preferences.edit();
            if (prefEdit != null) {
                prefEdit.putString("REPEAT_MODE", repeatMode.name());
                prefEdit.commit();
            }
        }
        
        if (userMsg != null && userMsg.length() > 0) {
            showToast(userMsg);
        }
    }

    private void applyToolbarColor(int argb) {
        int i = 0;
        // For -1 the icon color comes from the toolbar theme style's text color, and an unresolved
        // attribute keeps the previous color. The text color then becomes the style's accent
        // color, falling back to the icon color.
        if (argb == -1) {
            i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (i != 0) {
                i = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, i));
                toolbarIconColor = i;
            }
        } else {
            toolbarIconColor = argb;
        }
        toolbarTextColor = toolbarIconColor;
        i = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (i != 0) {
            toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, i), toolbarIconColor);
        }
        // The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
        // the icon color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListState() {
        LinearLayoutManager manager = layoutManager;
        if (manager != null) {
            // -1 means no row is fully visible, so 0 is stored instead.
            int currentItem = manager.findFirstCompletelyVisibleItemPosition();
            if (currentItem == -1) {
                currentItem = 0;
            }
            // Mode 0 is MODE_PRIVATE in this activity's own preferences file, separate from the
            // player preferences file.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", currentItem);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            // Scrolls back to the row saved by saveListState, or 0 if none was saved.
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setTimeText(String time) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Player order and repeat modes live in this named file, so any screen opening the same
        // name shares them.
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", 0);
    }

    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.action.LOAD", null, this, Radio222222_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222222_playlist.json");
        // maxAge is in milliseconds; callers pass one day or 0.
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private boolean isPhone() {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as a phone. Only phone type 0 (PHONE_TYPE_NONE) gives
        // false.
        if (manager != null && manager.getPhoneType() == 0) {
            isPhone = false;
        }
        return isPhone;
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant exists for writing settings, so it is treated as allowed.
        return android.os.Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist, but playback is requested only when the adapter
            // returns an item for it and the service is bound. For example, without an adapter
            // nothing is sent.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(index);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling titleView makes updateNowPlaying fetch the new title. If the service is not
            // bound, the play intent is also used to bind.
            titleView = null;
            if (playerBound) {
                updateNowPlaying();
            } else {
                bindRequested = true;
                bindService(playIntent, playerConnection, 1);
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222222_PlaylistManager.class);
        // Seeds the manager with an empty playlist carrying this screen's key, order and owner.
        // The manager expands it from the resource arrays and saves it, because
        // SAVE_AFTER_EXPANDING is true.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222222/radio_playlist_24";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio222222_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222222_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222222_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222222_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222222_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222222_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView != null) {
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // The first call creates the adapter; later calls swap the playlist into it. Either
            // way the saved scroll position is restored.
            if (adapter == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_radio222222));
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                // Auto-play or refreshPending starts a track only when the service is preparing,
                // or paused on another playlist. For example, a service paused on this same
                // playlist keeps its position.
                if (autoPlayTrack >= 0) {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isPreparing() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!refreshPending) {
                    return;
                } else {
                    boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());

                    if (audioService.isPreparing() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                }
                refreshPending = false;
            }
        }
    }

    private void showRefreshAction() {
        boolean start_progress = true;
        // If the menu item exists, its action view expands now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start_progress = false;
        }
        startProgressWhenReady = start_progress;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222222.PlaylistManager.action.SAVE", null, this, Radio222222_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222222_playlist.json");
        // The manager reads the playlist from its static current-playlist slot, so that slot is
        // set before the SAVE intent is sent.
        Radio222222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateNowPlaying() {
        // Only when the service holds this playlist. The title is fetched only while titleView is
        // null, and the one-second loop is removed before reposting so it never runs twice.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                
                int position = audioService.getPosition();
                
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // Stores the text so it survives recreation through onSaveInstanceState.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private static String analyticsEventName() {
        // Always yields "radio_event".
        return "Radio".toLowerCase() + "_" + "event";
    }

/*
 * PlaylistAdapter.ItemClickListener methods
 */

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

/*
 * PlaylistAdapter.ContextMenuListener methods
 */

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as item id and a group id that onContextItemSelected
        // switches on. Info uses 6, and ringtone 1 is offered only on devices with a phone radio.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,index, 0, R.string.audio_context_menu_share);
            }
        }
    }

/* 
 * Radio222222 methods
 */

    private String getSoundTypeName(int type) {
        int resourceId;
        // Maps sound types 1, 2 and 4 to display names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    private void setAsSound(int position, int type) {
        AudioItem item;
        // Checks run in order: external storage mounted, playlist present, valid index and item,
        // not a live stream, then phone or non-ringtone type. Each failure ends in its own toast.
        // Success sends the item, folder and type to SetRingtoneService.
        if (isExternalStorageMounted()) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                item = null;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }
                if (item != null) {
                    Intent intent;
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isPhone() || type != 1) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}),
        Toast.LENGTH_LONG).show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so rapid messages replace its text.
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        // A title with metadata gives "title (artist, album, year)" with empty parts left out, so
        // title "Song", artist "A" and year "1999" give "Song (A, 1999)". The URI is appended when
        // isUriShown. With no title the URI alone is used.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean z = artist != null && artist.length() > 0;
                boolean z2 = album != null && album.length() > 0;
                boolean z3 = year != null && year.length() > 0;
                if (z || z2 || z3) {
                    nowPlaying = title + " (";
                    if (z) {
                        nowPlaying = nowPlaying + artist;
                        if (z2) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (z3) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (z2) {
                        nowPlaying = nowPlaying + album;
                        if (z3) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (z3) {
                        nowPlaying = nowPlaying + year;
                    }
                    nowPlaying = nowPlaying + ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isUriShown()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }
                    nowPlaying = nowPlaying + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        // The result is always wrapped in the listening_to format, so a null item still yields
        // that format with an empty argument.
        return getString(R.string.listening_to, nowPlaying);
    }

    private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        // Task state is cleared at once, before the posted runnable runs.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            final AudioItem audioItem = item;
            final StreamInfo streamInfo2 = streamInfo;
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    String shoutcastText;
                    removeDialog(DIALOG_PROGRESS);
                    // Missing info, or the StreamInfo.empty() instance, shows only the item title.
                    // Otherwise the stream title follows after two line separators, and status,
                    // listener, peak, maximum and bitrate lines fill the stream section.
                    if (streamInfo2 == null || streamInfo2 == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = streamInfo2.getStreamTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + streamInfo2.getStreamTitle()
                                : audioItem.title;
                        if (streamInfo2.online != 0) {
                            shoutcastText = getString(R.string.metadata_status_online);
                        } else {
                            shoutcastText = getString(R.string.metadata_status_offline);
                        }
                        shoutcastText += lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo2.currentListeners), 
                                Integer.valueOf(streamInfo2.uniqueListeners)}) + lineSeparator + getString(R.string.metadata_peak_listeners, 
                                        new Object[]{Integer.valueOf(streamInfo2.peakListeners)}) + lineSeparator + getString(R.string.metadata_max_listeners, 
                                                new Object[]{Integer.valueOf(streamInfo2.maxListeners)}) + lineSeparator + getString(R.string.metadata_bitrate, 
                                                        new Object[]{Integer.valueOf(streamInfo2.bitrate)});
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year sections are always cleared, so the dialog hides them
                    // for results shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }

            });
        }
    }

}
