/*
 * Runs a radio-style playlist screen. It builds the track list from resource arrays or gets it
 * from Radio222231_PlaylistManager, shows it in a RecyclerView, and binds to AudioService to play
 * tracks and to AudioCacheService to track cached files. Playback commands go out as service
 * intents built from the bound AudioService's action strings. State comes back as local
 * broadcasts, handled by inner receivers that onStart registers and onStop unregisters. Play/pause
 * buttons, a title line and a blinking time text show that state. Track details are fetched by
 * info tasks behind a progress dialog and shown in an info dialog whose fields survive recreation
 * through the saved instance state.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Radio222231 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean firstRun = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it,
     * with the "material" argument, whether a parent screen can be reached.
     */
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();
    /**
     * Set in onToolbarSwatchReady whenever the swatch's title text color is not -1. It then
     * becomes the background color of the music controls layout.
     */
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * The list this screen shows and passes to the service. When the bound service already holds a
     * list that isSameAs this one, onServiceConnected replaces this reference with the service's
     * instance, so both sides share one current index and player state.
     */
    private Playlist playlist;
    private PlaylistLoader cacheHandle;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the
     * visible toast instead of queuing another one behind it.
     */
    private Toast toast = null;
    /**
     * Track whose details the progress dialog (id 3) is fetching. It is set before showDialog(3),
     * saved under "GettingTrackInfo", and cleared when the fetch ends, fails or is cancelled. A
     * non-null value restored in onCreate counts as the info dialog being open.
     */
    AudioItem pendingTrackItem;
    /**
     * Uri for which isNewHtml returns false. onPrepareDialog then shows a live stream's info at
     * once with empty stream data, without starting a StreamInfoTask. It is restored from and
     * written to the instance state; volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;
    /**
     * Index passed to DefaultTitles.getTitle to build the fallback share text when no track text
     * could be composed.
     */
    int currentIndex = -1;
    /**
     * True when Playlist.wasExpanded reports that the resource list was expanded before. In that
     * case onStop saves the list and onRestart reloads or re-expands it through the playlist
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Operation (1 ringtone, 2 notification, 3 alarm) and track position remembered across the
     * write-settings and storage-permission round trips. Both fields are -1 when nothing is
     * pending, and each permission result resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when this is set, and both spinner methods clear it
     * once the spinner can be driven directly.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists, and it is saved so a recreated activity keeps the same menu.
     */
    private boolean refreshNeeded;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True while the track info dialog is meant to be visible. The dialog's button and cancel
     * listeners clear it, and onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Track index from the starting intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshList first runs with both a playlist and a service consumes it
     * and resets it to -1, so the auto-play happens once.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Default tint for the controls. applyThemeColors replaces it with the toolbar theme's text
     * color or with an explicit color.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Accent color that applyThemeColors derives from the toolbar theme, falling back to iconColor
     * when the theme attribute cannot be resolved.
     */
    private int secondaryColor = 0xDFFFFFFF;
    // set when a non-configuration instance is retained, cleared in onPause
    private boolean configChanging;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the running service, read with get(). The result can
            // be null, which is why every later step checks audioService before using it.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.service.get();
            serviceBound = true;
            // Refreshes the buttons and time text now that the service state can be read. Until
            // this point updatePlaybackUi does nothing, because audioService was null.
            updatePlaybackUi();
            // A service paused on this same list makes the time text blink at once, matching what
            // the Paused broadcast would do, since no broadcast arrives for a state that already
            // holds.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list. Auto-start is
                // switched off so that handing over the list does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // the service has no playlist or an empty one - give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    PlaylistAdapter playlistAdapter = null;
                    if (adapter != null) {
                        playlistAdapter = (PlaylistAdapter) adapter;
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play index from the starting intent takes priority over
                // autoPlayPending, which plays track 0. Both are cleared so that a reconnection
                // does not replay.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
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
     * serviceBound is true between onServiceConnected and unbinding. bindRequested stops onStart
     * from calling bindService again while a bind is still in flight. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connection it sets the cache service's current file, then asks it to load this screen's
     * cache file. On disconnection it drops both the bound flag and cacheHandle.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHandle = null;
        }
    };
    /**
     * Reference taken from the binder in onServiceConnected and cleared in onDestroy. Nearly every
     * playback path checks it first and silently does nothing while it is null.
     */
    private AudioService audioService;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the track context
     * menu and in onContextItemSelected. All start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with its
     * icon; otherwise the item is removed.
     */
    private boolean shareVisible = false;
    private boolean blinkOn = false;
    /**
     * Each tick flips currentTimeView between visible and invisible, so a paused position blinks.
     * It is started on the Paused state and stopped on Preparing, Playing, Stopped and in
     * onDestroy, and each stop path forces the view visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * Info-task callbacks rely on this to touch dialogs and fields safely.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation = -1;
    /**
     * The refresh menu item, kept only while the menu includes it. It is null before the menu
     * exists or when refresh is not needed, and both spinner methods check for that.
     */
    private MenuItem refreshMenuItem;
    /**
     * The running info task. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Text shown in the info dialog's sections. showTrackInfo fills these fields, onPrepareDialog
     * reads them, and they are saved and restored with the instance state so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * re-applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Self-rescheduling progress tick. Each run reads the service position, writes it to the seek
     * bar (if any) and the time text, and posts itself again after 1000 ms only while the service
     * reports playing, so the chain ends by itself once playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // Position -1 means the service has no position yet, so the time resets to
                    // "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    // update every second
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved and
     * restored, and compared against the no_track string to decide whether a stopped player blanks
     * the title.
     */
    private String statusText;
    /**
     * Cache reconciliation task. onStop cancels and drops it so that its result does not touch the
     * list after the screen stops.
     */
    private CacheSyncTask cacheSyncTask;

    // format the now playing text
    private String buildListeningText(AudioItem track) {
        String trackinfo = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    trackinfo = title + " (";

                    if (hasArtist) {
                        trackinfo += artist;
                        if (hasAlbum) {
                            trackinfo += ", " + album;
                        }
                        if (hasYear) {
                            trackinfo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackinfo += album;
                        if (hasYear) {
                            trackinfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackinfo += year;
                    }
                    trackinfo += ")";
                } else {
                    trackinfo = title;
                }
                if (track.isUriShown()) {
                    if (trackinfo.length() > 0) {
                        trackinfo += " ";
                    }
                    trackinfo += track.uri;
                }
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    trackinfo = track.uri;
                }
            }
        }
        // The composed text is inserted into the listening_to string resource, so callers always
        // receive the template even when the inner text is empty.
        return getString(R.string.listening_to, trackinfo);
    }

    /**
     * Handles no broadcast: onReceive returns at once for every intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            return;
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions. Both branches return
     * without any visible response.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. It handles state, position, now-playing
     * text and error actions, and updates the UI only while the service is playing this screen's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts about some other list are ignored, and so is everything while the service
            // or the playlist is null. isPlayingThisPlaylist returns false in those cases.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                // The player-type extra is read, but its value is not used.
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or not a AudioService.PlaybackState name, so the
                // service must always send a valid name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's current title and the pause button, stops
                    // blinking, and rewinds the seek bar and time text to zero for the incoming
                    // track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    // Playing re-reads position and title through updatePlaybackUi, which also
                    // restarts the one-second progress chain, then makes sure the time text is
                    // steady and visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // onStop nulls seekBar, so it is looked up again here. On a stop, any title
                    // other than the no_track message is blanked, leaving "no track" in place when
                    // it was already shown.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // Paused swaps to the play button and starts the blinking time, which holds
                    // the last position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so that per-row playing and paused
                // indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reacts to playlist manager results: it adopts loaded or expanded lists, falls back to
     * expanding when nothing could be loaded, and stops the refresh spinner on expansion success
     * or failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new list only when it holds no list or the same list. A
                // service playing some other list keeps it, and a null service gives false.
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isPlaying = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
                }
                // Every loaded list starts with repeat OFF and takes its order from the saved
                // shuffle preference, whatever the stored list held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getShuffleState();
                // The list travels through the manager's static current playlist rather than the
                // intent, so it is read right away while still current.
                Playlist theList = Radio222231_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // syncServicePlaylist keeps the service's current track in the new list. Then
                    // the rows are rebuilt and the list is written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isPlaying = audioServicePlaylist == null || audioServicePlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getShuffleState();
                Playlist theList = Radio222231_PlaylistManager.getCurrentPlaylist();
                if (theList != null) {
                    playlist = theList;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = null;
                status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                    }
                }
            }
            return;
        }
    }

    /**
     * Off the UI thread, brings cache entries for the playlist's tracks into line with reality. It
     * checks that finished and downloaded files still exist, starts queued downloads on Wi-Fi, and
     * marks the service's current track as playing, streaming or paused. The returned flag tells
     * onPostExecute whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {

        Radio222231 owner;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            boolean isWifi;
            AudioItem currentCacheItem;
            int size;
            // Without a playlist and a bound cache service nothing is checked, and the result is
            // false.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean isNetworkAvailable = NetworkState.isConnected();
                isWifi = NetworkState.isWifi();
                if (owner.audioService != null) {
                    // A placeholder empty item stands in for the current track when the service
                    // plays another list, so isSameTrack below matches nothing.
                    boolean isThisList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    currentCacheItem = (isThisList ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String playlistItemUrl = item.uri;
                            boolean isCurrentCacheItem = item.isSameTrack(currentCacheItem);
                            if (owner.audioCacheService.containsItem(playlistItemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(playlistItemUrl);
                                // A finished item counts as available only while the network is
                                // connected and its file exists at the cache service's path.
                                // Otherwise it is marked unfinished and the change is recorded.
                                if (cacheItem.finished) {
                                    boolean available = false;
                                    if (isNetworkAvailable) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.file != null && cacheItem.file.length() > 0) {
                                                available = new File(owner.audioCacheService.getItemPath(cacheItem.file)).exists();
                                            }
                                        }
                                    }
                                    if (!available) {
                                        owner.audioCacheService.setItemFinished(playlistItemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    if (isNetworkAvailable) {
                                        if (owner.audioCacheService != null) {
                                            if (cacheItem.file != null && cacheItem.file.length() > 0) {
                                                available = new File(owner.audioCacheService.getItemPath(cacheItem.file)).exists();
                                            }
                                        }
                                    }
                                    if (available) {
                                        owner.audioCacheService.setItemFinished(playlistItemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // On Wi-Fi, queued items that are cacheable and not live streams
                                // start downloading. Otherwise any entry still marked PLAYING or
                                // STREAMING that is not the current track of this list is moved to
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.download(item.uri);
                                        }
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if ((!isThisList || !isCurrentCacheItem)) {
                                            owner.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // The service's current track on this list gets STREAMING or PLAYING
                            // while playing, or PAUSED while paused. This runs even for tracks the
                            // cache service did not contain.
                            if (isThisList && isCurrentCacheItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the file checks run. Entries that are still
                    // available, and entries in any other state, skip the change flag through
                    // continue.
                    size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String playlistItemUrl = item.uri;
                            if (owner.audioCacheService.containsItem(playlistItemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(playlistItemUrl);
                                if (cacheItem.finished) {
                                    boolean available = false;
                                    available = isNetworkAvailable && isCachedFilePresent(owner, cacheItem);
                                    if (!available) {
                                        owner.audioCacheService.setItemFinished(playlistItemUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = false;
                                    available = isNetworkAvailable && isCachedFilePresent(owner, cacheItem);
                                    if (available) {
                                        owner.audioCacheService.setItemFinished(playlistItemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(playlistItemUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // Boxed so that onPostExecute can read it back as a Boolean.
            return Boolean.valueOf(changed);
        }

        // true if the cached file of the item exists on disk
        private boolean isCachedFilePresent(Radio222231 activity, CacheItem cacheItem) {
            boolean available = false;
            File cacheFile = null;
            if (activity.audioCacheService != null) {
                if (cacheItem.file != null && cacheItem.file.length() > 0) {
                    cacheFile = new File(activity.audioCacheService.getItemPath(cacheItem.file));
                    available = cacheFile.exists();
                }
            }
            return available;
        }

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean changed = result.booleanValue();
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared ParentActivityChecker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the ViewStub, the recycler, the ad layout and the
        // control views looked up later.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int id = R.string.Radio222231_activity_title;
        return getString(id);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the activity type and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local flag that shadows the field. It is kept separate because a restored pending info
        // fetch sets it without touching the field, yet still forces the max age of 0 below.
        boolean showingTrackInfo = false;

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        int id = R.string.Radio222231_activity_title;
        setToolbarTitle(id);
        // Swaps the stub for the radio_controls layout. setInflatedId(-1) leaves the inflated
        // views with their own ids, so the play, pause and stop lookups below find them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubbedView = stub.inflate();
            if (stubbedView == null) {
                stub.setVisibility(View.GONE);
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

        RecyclerView.LayoutManager linearLayoutManager;
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the recycler skip relayout when only row contents change, which the
        // frequent notifyDataSetChanged calls rely on.
        recyclerView.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(this);
        layoutManager = (LinearLayoutManager)linearLayoutManager;
        recyclerView.setLayoutManager(layoutManager);

        // Restores the info dialog fields, the title text and the spinner, refresh and expandable
        // flags from a recreated instance. The restored title is shown immediately.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track whose info was still being fetched counts as showing info, so the playlist
            // load below uses a max age of 0.
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startingIntent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not replay the track.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayIndex = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle, an expandable list is loaded from its saved JSON, with a
        // 24-hour max age (86,400,000 ms), or 0 when info is being shown. A non-expandable list is
        // built straight from the resource arrays and shown at once.
        if (!Radio222231_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222231_track_types, R.array.Radio222231_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = this.showingTrackInfo || showingTrackInfo ? 0 : 86400000L;
                loadPlaylist(maxAge);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio222231/radio_playlist_33";
                expander = expander.addTracks(this,
                        R.array.Radio222231_track_files, R.array.Radio222231_track_titles, R.array.Radio222231_track_descriptions, R.array.Radio222231_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getShuffleState();
                expander.repeat = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = refreshNeeded = Playlist.wasExpanded(this, R.array.Radio222231_track_types, R.array.Radio222231_track_files);
            }
            if (Radio222231_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start. The intent carries the START action and player type 3, and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, mirroring onStop, which
        // unregisters it and nulls the field. Repeated starts therefore never register twice.
        if (audioServiceReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            iFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
            }
        }

        // Shows the state of an already-bound service right away. Before the first connection
        // audioService is still null and this does nothing.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the change before returning the superclass's retained object unchanged.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the first visible row and the current track, so refreshList can scroll back on
        // return.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding,
        // since either would write the list itself.
        if (playlistExpandable) {
            if (!Radio222231_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when actually bound, then clears both flags so that the next onStart binds
        // again.
        if (serviceBound) {
            this.unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Ends the progress chain, then drops cached view references so that the setters look them
        // up afresh after a restart.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner, which an expansion would otherwise leave running while
        // stopped.
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Stops blinking and cancels any info fetch so that no callback posts to a destroyed
        // activity.
        blinkHelper.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareVisible the share item is forced onto the toolbar with its icon; without it
        // the item is removed entirely.
        if (shareVisible) {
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

        // The refresh item stays only when refreshNeeded. A spinner requested before the menu
        // existed starts now that the item is known.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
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
        boolean result = false;
        boolean handled = false;
        Playlist.PlaylistOrder shuffleMode;

        int itemId = item.getItemId();
        switch (itemId) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so the superclass also sees the item after
            // the mode changes. A null message means no toast.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            // The repeat cases apply only when a list exists. Without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            // Saves the scroll position, then rebuilds the list from resources through the
            // manager, which also starts the spinner.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text priority: the active service's current title, plus the uri when the item
            // shows it; otherwise the local list's current track through buildListeningText;
            // finally a default title for currentIndex.
            case R.id.share: {
                String trackinfo = "";
                if (audioService != null) {
                    if (audioService.isActive()) {
                        AudioItem trackItem;
                        String title;
                        trackItem = null;
                        title = audioService.getCurrentTitle();
                        if (title != null) {
                            if (title.length() > 0) {
                                // The no_track placeholder title is not shared as if it were a
                                // track.
                                if (!title.equals(getString(R.string.no_track))) {
                                    trackinfo = getString(R.string.listening_to, title);
                                }
                            }
                        }
                        trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            if (trackItem.isUriShown()) {
                                if (trackinfo.length() > 0) {
                                    trackinfo += " ";
                                }
                                trackinfo += trackItem.uri;
                            }
                        }
                    } else {
                        if (playlist != null) {
                            int index = playlist.getCurrentIndex();
                            if (index != -1) {
                                trackinfo = buildListeningText(playlist.getCurrentItem());
                            }
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            trackinfo = buildListeningText(playlist.getCurrentItem());
                        }
                    }
                }
                if (trackinfo.length() == 0) {
                    String displayTitle = DefaultTitles.getTitle(this, currentIndex);
                    trackinfo = getString(R.string.listening_to, displayTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackinfo);
                startActivity(intent);
                handled = true;
                break;
            }

            // Stop goes through the service's own stop action. The item counts as handled even
            // without a service.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items, and the shuffle cases, go to the superclass.
        result = handled || super.onOptionsItemSelected(item);
        return result;
    }

    /**
     * An iconColor of -1 resolves the color from the toolbar theme's text color. If the theme
     * attribute is missing, the field keeps its previous value. The result tints play, pause and
     * stop, and colors the title and time texts.
     */
    private void applyThemeColors(int iconColor) {
        int colorAttr = 0;
        int drawableColor = 0;
        TextView tv;

        if (iconColor == -1) {
            colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (colorAttr != 0) {
                android.content.res.TypedArray toolbarContext = ThemeUtils.getStyle(this, colorAttr);
                drawableColor = ThemeUtils.getTextColor(toolbarContext);
                this.iconColor = drawableColor;
            }
        }
        else {
            this.iconColor = iconColor;
        }

        // The accent falls back to the icon color and is replaced only when the toolbar theme
        // resolves.
        secondaryColor = this.iconColor;
        colorAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (colorAttr != 0) {
            android.content.res.TypedArray toolbarContext = ThemeUtils.getStyle(this, colorAttr);
            secondaryColor = ThemeUtils.getAccentColor(toolbarContext, this.iconColor);
        }
        ImageView imageView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.iconColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // called when toolbar colorswatch becomes ready
    @Override
    protected void onToolbarSwatchReady(int titleTextColor, int titleBackgroundColor) {
        // A -1 text color leaves the controls' background unchanged. titleBackgroundColor goes on
        // to applyThemeColors, where -1 again means "resolve from theme".
        int backgroundColor;
        if (titleTextColor != -1) {
            this.toolbarColor = titleTextColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                backgroundColor = this.toolbarColor;
                musicControlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(titleBackgroundColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Request codes are the operation ids that requestStoragePermission passed to
        // requestPermissions. A grant maps operation 1, 2 and 3 to sound types 1, 2 and 4, as
        // getSoundTypeName names them. A denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackPosition, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackPosition, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackPosition, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending operation is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen. If the permission is now granted,
        // the remembered operation continues to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackPosition);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog = null;

        switch (id) {
            // Dialog 3 is the indeterminate "getting track info" progress dialog. Cancelling it
            // cancels the running info task, clears the pending track and removes the dialog so it
            // is rebuilt fresh next time.
            case 3:
                progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface hidingDialog) {
                        // The dialog is removed only when a task exists. A cancel with no task
                        // leaves the dialog cached.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            Radio222231.this.removeDialog(3);
                        }
                    }
                });
                break;

            // Dialog 2 shows track details in the audio_track_info layout. Its button and its
            // cancel both clear showingTrackInfo, so a later recreation does not reopen it.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Fills the info view only while showingTrackInfo. A missing title becomes the
                // track_has_no_title string. Artist, album, year, stream and description sections
                // each show their heading, divider and text only when the value is non-empty, and
                // are otherwise GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    String title = trackInfoTitle;
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new description text
                            // is laid out. Scrolling at once would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;

            // Preparing the progress dialog starts the fetch for pendingTrackItem. With no pending
            // item, the dialog is removed by a posted call, since it cannot be dismissed while it
            // is still being prepared.
            case 3:
                AudioItem pendingInfo = pendingTrackItem;
                if (pendingInfo != null) {
                    // Live streams use StreamInfoTask, unless the uri matches lastBadHtml, in
                    // which case the info is shown at once with empty stream data.
                    if (pendingInfo.type.isLiveStream()) {
                        if (isNewHtml(pendingInfo.uri)) {
                            pendingTrackItem = pendingInfo;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                public void onTrackInfoReady(final StreamInfo streamInfo) {
                                final AudioItem track = pendingInfo;
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    // A null result is normalised to StreamInfo.empty(), so
                                    // showTrackInfo shows the plain item details.
                                    final StreamInfo infoWanted = (streamInfo != null && streamInfo != StreamInfo.empty()) ? streamInfo : StreamInfo.empty();
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Radio222231.this.showTrackInfo(track, infoWanted);
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingInfo.uri});
                        } else {
                            showTrackInfo(pendingInfo, StreamInfo.empty());
                        }
                    } else {
                        // Other items get an asset or HTML info task. An empty or null result just
                        // closes the progress dialog, with no info dialog.
                        pendingTrackItem = pendingInfo;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfoReady(StreamInfo streamInfo) {
                                final AudioItem track = pendingInfo;
                                boolean badHtml = false;
                                badHtml = (streamInfo == null) || (streamInfo == StreamInfo.empty());
                                if (badHtml) {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                    pendingTrackItem = null;
                                }
                                else {
                                    showTrackInfo(track, streamInfo);
                                }
                            }
                        };
                        // Asset tracks are opened relative to the playlist folder. For example,
                        // folder "audio" and uri "a.mp3" open "audio/a.mp3". An open failure
                        // clears the task and the pending item and closes the dialog.
                        if (pendingInfo.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = pendingInfo.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileName = audioFolder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            // Non-asset, non-live items are fetched by uri with HtmlInfoTask.
                            HtmlInfoTask task = new HtmlInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingInfo.uri});
                        }
                    }
                }
                else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        } else {
            int id = view.getId();

            // Play hands the whole list to the service and starts it at the list's current index,
            // or 0 when there is no list.
            if (id == R.id.play) {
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
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // only the local current index moves and the rows redraw, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleState() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A
                // missing list or mode counts as OFF.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
        return;
    }

    /**
     * The menu item id is the track position, because onCreateTrackContextMenu adds every entry
     * with the position as its id. The group id selects the action, and -1 or unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // set for the actions that are reported to analytics
        boolean tracked = false;
        int itemId = item.getItemId();
        AudioItem selectedItem = null;
        String title = null;
        int groupId;
        int intentId;
        String trackinfo;

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm need the write-settings permission first, then
            // storage. Each path remembers the operation and position so the permission callbacks
            // can finish the job.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        int savedOptionId = itemId;
                        requestStoragePermission(1, savedOptionId);
                    }
                    else {
                        int savedOptionId = itemId;
                        requestWriteSettingsPermission(1, savedOptionId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        int savedOptionId = itemId;
                        requestStoragePermission(2, savedOptionId);
                    }
                    else {
                        int savedOptionId = itemId;
                        requestWriteSettingsPermission(2, savedOptionId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        int savedOptionId = itemId;
                        requestStoragePermission(3, savedOptionId);
                    }
                    else {
                        int savedOptionId = itemId;
                        requestWriteSettingsPermission(3, savedOptionId);
                    }
                }
                break;

            // Shares the selected track's composed text. If the text is empty, a default title for
            // currentIndex is used instead.
            case 4:
                if (shareAllowed) {
                    selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            trackinfo = buildListeningText(selectedItem);
                            if (trackinfo.length() == 0) {
                                String displayTitle = DefaultTitles.getTitle(this, currentIndex);
                                trackinfo = getString(R.string.listening_to, displayTitle);
                            }
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackinfo);
                            startActivity(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Remembers the track and opens the progress dialog. onPrepareDialog then starts the
            // info fetch.
            case 6:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                tracked = true;
                break;

            // Pause and stop act only on the track that is current in the service's copy of this
            // same list. Other tracks are ignored.
            case 16:
                if (audioService != null) {
                    boolean pausing = false;
                    if (playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioServicePlaylist)) {
                            boolean isThisOne = playlist.isCurrentIndex(itemId);
                            if (isThisOne) {
                                pausing = true;
                            }
                        }
                    }
                    if (pausing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    boolean stopping = false;
                    if (playlist != null) {
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioServicePlaylist)) {
                            boolean isThisOne = playlist.isCurrentIndex(itemId);
                            if (isThisOne) {
                                stopping = true;
                            }
                        }
                    }
                    if (stopping) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // For the current track, playback is reset and its cached size set to 0. For another
            // track, only the cache size is reset when the cache service is bound. The rows are
            // redrawn whenever either happened.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isCurrentPlaying = false;
                        Playlist audioServicePlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(audioServicePlaylist)) {
                            isCurrentPlaying = playlist.isCurrentIndex(itemId);
                            if (isCurrentPlaying) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getFileName(itemId), 0);
                                }
                            }
                        }
                        if (isCurrentPlaying || audioCacheService != null) {
                            if (!isCurrentPlaying) {
                                audioCacheService.setItemSize(playlist.getFileName(itemId), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            // Downloads a cacheable, non-live track, then plays it through a PendingIntent aimed
            // at AudioService. That intent carries the track index, the playlist id, the manager's
            // prefix and a second PendingIntent that reloads the saved playlist. Without the cache
            // binding, the download request goes through an intent instead.
            case 11:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                intentId = RequestCodes.next();
                                title = selectedItem.title;
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", itemId);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222231_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                                }
                                Intent extraLoadIntent = Radio222231_PlaylistManager.createLoadIntent(this, "Radio222231_playlist.json");
                                // Each PendingIntent gets its own request code from RequestCodes,
                                // so the two do not replace each other.
                                PendingIntent extraLoadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), extraLoadIntent, 0);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", extraLoadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadItem(selectedItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    tracked = true;
                                }
                                else {
                                    Toast.makeText(this,R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Starts a plain download, without auto-play, of a cacheable, non-live track, directly
            // or by intent depending on the cache binding.
            case 12:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri);
                                }
                                else {
                                    Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    String configUrl = selectedItem.uri;
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", configUrl);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service. Without it the request is
            // ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Deletes the cached copy, directly or through a DELETE intent to the cache service.
            case 19:
                if (playlist != null) {
                    selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            String configUrl = selectedItem.uri;
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", configUrl);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        if (tracked) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every handled group reports true, even when its checks made it do nothing.
        return true;
    }

    @Override
    public void onTrackClicked(int index) {
        // Negative indexes, such as a row that no longer has a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return;
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        } else if (!playlist.isValidIndex(position)) {
            return;
        } else {
            // The info entry appears only for a real item. The ringtone entry also needs a device
            // with telephony, matching the check in setSystemSound.
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live dialog view only while it is showing. Otherwise the
        // last stored value is not re-saved.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to load the saved JSON list no older than maxAge milliseconds. The answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.action.LOAD", null, this, Radio222231_PlaylistManager.class);
        String data = "Radio222231_playlist.json";
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", data);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Seeds the manager with a freshly built list carrying the key, order and repeat mode. It
     * passes the resource array ids to expand from and asks for a save afterwards, then shows the
     * spinner until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        String albumID;

        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222231_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222231/radio_playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getShuffleState();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Playlist.PlaylistExpander builder = expander;
        Radio222231_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222231_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222231_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222231_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222231_track_types);
        albumID = "Radio222231_playlist.json";
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", albumID);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager's SAVE action reads the static current playlist, so it is set before the service
     * starts.
     */
    private void savePlaylist() {
        String configUrl = "Radio222231_playlist.json";
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222231.PlaylistManager.action.SAVE", null, this, Radio222231_PlaylistManager.class);
        String uri = configUrl;
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", uri);
        Playlist playlist = this.playlist;
        Radio222231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a list. Otherwise the list always ends up in the
        // service with player type 3.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service already holds the list in the playlist field, only the player
                // state is copied. A service playing an unrelated list is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by its uri, and -1 leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem theTrack = audioService.getCurrentItem();
                        if (theTrack != null) {
                            index = newPlaylist.indexOf(theTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfFile(theTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows can draw the right indicator.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        } else {
            // The adapter is created once and later only re-pointed at the new list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222231));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scrolls back to the row saved by saveListPosition.
            restoreListPosition();

            if (playlist != null && audioService != null) {
                if (autoPlayIndex >= 0) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    // Auto-play starts only when the service is stopped, or paused on some other
                    // list, so a paused session of this same list is not restarted. The request is
                    // cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        String name = "com.galrara.ritmo957cubaton.AudioActivity";
        // Mode 0 is MODE_PRIVATE. The shuffle and repeat preferences live in this named file,
        // separate from the activity's own preferences used for the list position.
        return getSharedPreferences(name, 0);
    }

    private Playlist.PlaylistOrder getShuffleState() {
        // The saved order wins. valueOf throws if the stored name is not a PlaylistOrder. Without
        // a saved order, the list's order, then the service's, then SEQUENTIAL is used.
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

    private void restoreListPosition() {
        // Reads from this activity's own preferences file, defaulting to the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            String name = "listIndex";
            int listIndex = prefs.getInt(name, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        String name;
        int defValue;

        if (layoutManager != null) {
            int theListIndex = 0;
            // Saves the first fully visible row, or 0 when none is, along with the list's player
            // state name and current track index. commit writes synchronously before onPause
            // returns.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            theListIndex = index;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    name = "listIndex";
                    defValue = theListIndex;
                    editor.putInt(name, defValue);
                    if (playlist != null) {
                        String itemName = "playerState";
                        String itemValue = playlist.playerState.name();
                        editor.putString(itemName, itemValue);
                        itemName = "currentTrack";
                        defValue = playlist.getCurrentIndex();
                        editor.putInt(itemName, defValue);
                    }
                    editor.commit();
                }
            }
        }
        return;
    }

    private boolean isPlayingThisPlaylist() {
        Playlist servicePlaylist = null;
        // True only when both the service and the list exist and the service's list isSameAs this
        // one.
        if (audioService != null && playlist != null) {
            servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    private boolean canWriteSettings() {
        boolean writeSettings = true;
        // Below Android M, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * Remembers the operation, then asks for confirmation. A positive answer opens the system
     * write-settings screen for this package with request code 50. A negative answer or a cancel
     * drops the pending operation.
     */
    private void requestWriteSettingsPermission(final int operationId, final int position) {
        pendingPermissionType = operationId;
        pendingTrackPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which){

                    case DialogInterface.BUTTON_POSITIVE:
                        String action = Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent = new Intent(action);
                        Uri data = Uri.parse("package:com.galrara.ritmo957cubaton");
                        intent.setData(data);
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(message, onClickListener, cancelListener);
    }

    /**
     * The operation id doubles as the permission request code, so onRequestPermissionsResult can
     * map the grant back. When a rationale is due, a confirmation dialog comes first. If storage
     * is already granted, the sound is set at once and the pending operation cleared.
     */
    private void requestStoragePermission(int operationId, final int trackPosition) {
        pendingPermissionType = operationId;
        pendingTrackPosition = trackPosition;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingPermissionType rather than the parameter,
                                // because the dialog answer arrives after this method has
                                // returned.
                                ActivityCompat.requestPermissions(Radio222231.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        operationId);
            }
        }
        else {
            switch (operationId) {
                case 1:
                    setSystemSound(trackPosition, 1);
                    break;

                case 2:
                    setSystemSound(trackPosition, 2);
                    break;

                case 3:
                    setSystemSound(trackPosition, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackPosition = -1;
            return;
        }
    }

    private boolean isPhoneCapable() {
        boolean result = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            // Devices without a telephony manager count as phone capable. Otherwise any phone type
            // other than NONE counts.
            result = phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        // True only when the external storage state is exactly MEDIA_MOUNTED; read-only mounts
        // fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share the passed click listener, which tells them apart by its which argument.
     * The cancel listener covers back and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .a(onClickListener)
                .b(onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Applies the order to the local list and to the service's list, when they differ, and
     * persists it as PLAYLIST_MODE so getShuffleState returns it on later loads. Only a non-empty
     * message shows a toast.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Sends the mode through the service's setter, stores it on the local list and persists it as
     * REPEAT_MODE. A null message, as passed from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it leaves
     * progressWhenReady set, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(item);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        MenuItem item = refreshMenuItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(item);
        }
        progressWhenReady = false;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            String toastMessage = message;
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Acts only while the service plays this list. The title is fetched only when the title view
     * was dropped, as after onStop or playTrack. The progress chain is removed before it is
     * re-posted, so at most one chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.isActive()) {
                    if (trackTitleView == null) {
                        String title = audioService.getCurrentTitle();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored first, so it survives in the saved state even when the view is not
        // found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing this screen's list, and the play button shows
        // in every other case.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the content ad layout after the superclass handles the delayed
        // load.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists re-check the manager on restart. EXPANDED re-expands from
        // resources, and SAVED reloads the JSON with the 24-hour max age.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio222231_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void playTrack(int position) {
        AudioItem theItem;

        if (playlist != null) {
            // The local index moves first so that the adapter and the service agree on the current
            // track.
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        theItem = null;
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays while the recycler has no adapter
            // or the position has no item.
            theItem = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (theItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Plays through the service's play action with the track index. The cached title
                // view is dropped so that the next updatePlaybackUi shows the new track's title.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);

                startService(intent);
                trackTitleView = null;
                // If the service is not bound, the same play intent is used to bind, and
                // onServiceConnected later refreshes the UI.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
            return;
        }
    }

    /**
     * May be called from a task's thread. All field writes and dialog calls are posted to the UI
     * handler. When stream data exists, the stream title is added under the item title after two
     * line separators, and a status block lists online state, listeners and bitrate. Artist, album
     * and year are always cleared.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    public void run() {
                        Radio222231.this.removeDialog(3);

                        String lineseparator = System.getProperty("line.separator");

                        if (info != null && info != StreamInfo.empty()) {
                            if (info.getStreamTitle().length() > 0) {
                                trackInfoTitle = item.title + lineseparator + lineseparator + info.getStreamTitle();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            int resId = 0;
                            resId = info.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline;
                            String statusText = getString(resId);
                            trackInfoShoutcast = statusText
                                    + lineseparator
                                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                    + lineseparator
                                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                    + lineseparator
                                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                                    + lineseparator
                                    + getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                });
            }
    }

    /**
     * Null gives false. Otherwise the result is true unless the uri equals lastBadHtml.
     */
    private boolean isNewHtml(String htmlString) {
        return htmlString != null && !htmlString.equals(lastBadHtml);
    }

    /**
     * Checks in order that storage is mounted, the position is valid, the item is not a live
     * stream, and a ringtone is set only on a phone. Each failure shows a toast naming the sound
     * type. When all checks pass, SetRingtoneService receives the item, the playlist folder and
     * the sound type.
     */
    private void setSystemSound(int position, int soundType) {
        AudioItem theItem;
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            theItem = null;
            if (playlist.isValidIndex(position)) {
                theItem = playlist.getItem(position);
            }
            if (theItem != null) {
                if (theItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", theItem);
                intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
                return;
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names, and throws IllegalArgumentException for
     * any other value.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;

            case 2:
                id = R.string.notification_sound;
                break;

            case 4:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

}
