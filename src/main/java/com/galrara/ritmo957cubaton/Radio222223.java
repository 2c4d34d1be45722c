/*
 * Shows a playlist of radio tracks in a RecyclerView with play, pause and stop controls, and
 * drives playback through a bound AudioService. The playlist is either built in place from
 * resource arrays or loaded, expanded and saved by the Radio222223_PlaylistManager service; that
 * service answers through local broadcasts that PlaylistManagerReceiver turns back into the
 * `playlist` field. Service state changes, positions and errors arrive through
 * AudioServiceReceiver, which updates the title, time text, seek bar and play/pause buttons.
 * Binding and receiver registration happen in onStart and are undone in onStop, so `audioService`
 * is expected only between those calls. Track info runs through two dialogs: a context menu sets
 * `pendingItem`, the progress dialog's onPrepareDialog starts a background task, and its result
 * fills the trackInfo fields that the info dialog displays.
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
 * Acts as its own click listener for the control buttons, as the adapter's row-click listener
 * (onTrackClicked) and as its context-menu builder (onCreateTrackContextMenu), so the adapter
 * calls back into this activity for every row action.
 */
public class Radio222223 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached, passing "material".
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Index handed to DefaultTitles.getTitle to build a share text when no track title is
     * available.
     */
    int titleIndex = -1;

    /**
     * Sound types passed to SetRingtoneService and getSoundTypeName. The request codes and
     * context-menu groups 1, 2 and 3 map onto these as 1 to RINGTONE, 2 to NOTIFICATION and 3 to
     * ALARM, so group 3 yields the value 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog id triggers the
     * fetch, the other shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A ringtone request held across the permission and write-settings flows; -1 in either field
     * means nothing is pending, and every exit path of those flows puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;

    private Toast toast = null;

    /**
     * Starting colors until applyThemeColor replaces them from the toolbar theme or the swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * May stay null until a local build or a manager broadcast supplies a playlist, so most users
     * of it check for null first.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; most actions are
     * skipped while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBinding is raised before bindService so a second onStart before the connection
     * arrives does not bind twice; both flags are lowered in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; when it is null, the download and delete actions fall back to
     * intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = false;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so it cannot update the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private boolean showShareAction = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick of blinkTimer applies blinkVisible to the time view and then flips it, so the
     * elapsed time alternates visible and invisible while paused; stopBlinking forces it visible
     * again.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Display rotation read once in onCreate; -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * Track to auto-play from the launching intent's "AutoPlayTrack" extra; whichever of
     * refreshAdapter or onServiceConnected first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Compared by isNewHtml; saved and restored under the key "LastBad7Html", which both sides
     * must spell the same way.
     */
    volatile String lastBadHtml;
    private boolean retainingInstance;
    /**
     * The info dialog's content view, inflated in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Content of the track info dialog; all are saved in onSaveInstanceState so the dialog can be
     * filled again after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved and put back in onCreate.
     */
    private String statusText;
    /**
     * The item whose info is being fetched; non-null in the saved state means a fetch was in
     * progress.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured on save and reapplied after the description is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * Set when the refresh animation is asked for before the refresh menu item exists;
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true only for playlists the manager can
     * expand.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.wasExpanded; decides whether the playlist comes from the manager's file
     * and is saved back on stop.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the controls, restores saved state, then picks the playlist source: a manager load
     * for expandable playlists, a local build otherwise, or nothing when the manager is already
     * busy and will answer by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent;

        boolean gettingTrackInfo = false;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio222223_activity_title);

        ViewStub stub;

        // Swaps the stub for the radio controls layout; NO_ID as the inflated id keeps the id the
        // layout itself gives its root.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View parent = stub.inflate();
            if (parent == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not yet cached; all three route their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the calls below use the view without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // gettingTrackInfo is true when the info dialog was open or a fetch was pending, and later
        // forces a fresh playlist load with a maximum age of zero.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = showingTrackInfo || pendingItem != null;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A track may have been requested for autoplay, e.g. from a notification.
        intent = getIntent();
        // Read only on a fresh start, so recreating the activity after rotation does not auto-play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, the choice is made here: an
        // expandable playlist is loaded from its file with a maximum age of 86400000 ms, one day,
        // or zero when the info dialog is involved; any other playlist is built at once.
        if (!Radio222223_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.wasExpanded(this,
                    R.array.Radio222223_track_types, R.array.Radio222223_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || gettingTrackInfo ? 0L : 86400000L));
            } else {
                // Build the playlist locally from the track resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Built synchronously, so `playlist` is set and the adapter attached before
                // onCreate returns; the order comes from the saved preference and repeat is always
                // OFF.
                builder.key = "Radio222223/radio_playlist_25";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                            R.array.Radio222223_track_files, R.array.Radio222223_track_titles, R.array.Radio222223_track_descriptions,
                            R.array.Radio222223_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistOrder();
                expander.repeat = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy and will answer by broadcast; the flags are recomputed only on a
            // fresh start, because a restored bundle already holds them.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.wasExpanded(this,
                        R.array.Radio222223_track_types, R.array.Radio222223_track_files);
            }
            if (Radio222223_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColor derive the control colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyThemeColor(-1);
    }

    /**
     * Share is forced into the toolbar only when showShareAction is set and removed otherwise;
     * refresh is kept only when needRefreshAction is set. refreshItem is stored for start and
     * stopRefreshAnimation, and a deferred animation request is honored here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater aMenuInflater = getMenuInflater();
        aMenuInflater.inflate(R.menu.radio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(aMenuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns false for shuffle entries and for repeat entries with no playlist, so the superclass
     * still sees those items after the local work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                // Share the currently-playing track, if any.
                String text = "";
                // Share text comes from the service when it is active: the title, unless it equals
                // the "no track" string, followed by the item URI when the item allows it.
                // Otherwise it comes from the playlist's current item, and an empty result falls
                // back to the default title.
                if (audioService != null &&
                        audioService.isActive()) {
                    AudioItem item1;
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUriShown()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + item1.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    text = listeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            DefaultTitles.getTitle(this, titleIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_on: {
                // The new order is applied to both playlists and persisted; null as the text means
                // no toast.
                Playlist.PlaylistOrder sortMode = Playlist.PlaylistOrder.SHUFFLE;
                setPlaylistOrder(sortMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaylistOrder sortMode = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaylistOrder(sortMode, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes are applied only while a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an intent to the service class rather than called on the
                    // bound instance.
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Save the current position in the list, or the new list will display from the top.
                saveListPosition();
                // The scroll position is saved first so the list reopens at the same row once the
                // expanded playlist arrives.
                expandPlaylist();
                Radio222223.getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                handled = false;
            }
        }
        // The superclass handles the item only when this switch did not.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, current track and player state each time the screen leaves
        // the foreground.
        saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference takes effect the next time the screen is
        // shown.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when neither bound nor in progress; BIND_AUTO_CREATE starts the
        // service if needed, and the START intent carries player type 3, the same value assigned
        // to playerType throughout.
        if (!this.serviceBound && this.serviceBinding == false) {
            this.serviceBinding = true;
            Intent intent = new Intent(
                    "com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only when its field is
        // null; onStop unregisters it and nulls the field, so every start gets one fresh
        // registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Make sure the play / pause / stop buttons are in the correct state for the service.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Tears down in the reverse direction of onStart. An expandable playlist is saved unless
        // the manager is already saving or expanding, which would race the write.
        super.onStop();

        if (playlistExpandable && !Radio222223_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Only an established binding is undone here; both flags are reset together.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Stops the position polling loop, and drops the cached title and seek bar views so later
        // calls look them up again.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressRunnable);
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops blinking and cancels any info fetch so neither can touch the activity after it is
        // gone.
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        // After a restart the manager's last recorded status decides what to do: EXPANDED starts
        // another expansion, SAVED reloads the file with a one-day maximum age, and any other
        // status leaves the playlist as it is.
        super.onRestart();
        if (playlistExpandable) {
            PlaylistStatus playlistStatus;
            AdHelper.resume();
            playlistStatus = Radio222223_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained across a configuration change; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here must match the one onCreate reads. The scroll position is taken
        // from the live dialog only while it is showing; otherwise the last stored value is
        // written out.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio222223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" style name.
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 leaves the controls bar unchanged; the foreground is always passed
        // on, so -1 there means use the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout playbackPositionBar = (LinearLayout)findViewById(R.id.music_controls);
            if (playbackPositionBar != null) {
                playbackPositionBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fgColor);
    }

    // A color of -1 means: take it from the toolbar theme.
    private void applyThemeColor(int fgColor) {
        // A foreground of -1 is resolved from the toolbar theme's text color; if the theme
        // attribute resolves to 0, accentColor keeps its previous value. The icons are tinted with
        // SRC_IN, which keeps each icon's shape and alpha but replaces its color with accentColor.
        if (fgColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fgColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeResId));
                accentColor = fgColor;
            }
        } else {
            accentColor = fgColor;
        }
        tintColor = accentColor;
        // tintColor starts as the accent and is replaced by the theme's accent color when the
        // theme resolves, with accentColor as the fallback.
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeResId), accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this view every time the dialog is
                // shown; both the button and a cancel clear showingTrackInfo so a later save does
                // not reopen the dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Cancelling the wait cancels the running fetch, forgets the item and discards the
                // dialog, so a late result finds no task to report.
                ProgressDialog gettingTrackInfoDialog =
                        new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install time, so the result is true there;
        // from API 23 on it asks Settings.System.canWrite.
        boolean granted = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    private void requestWriteSettings(final int requestCode, final int indexValue) {
        // Stores the request first so the result handler can replay it. The positive button opens
        // the system write-settings screen for this package with request code 50; any other button
        // or a cancel clears the request.
        pendingRequestCode = requestCode;
        pendingItemIndex = indexValue;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen; if writing is now allowed, the
        // stored request is replayed through handleRingtoneRequest, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Do the pending request now.
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    handleRingtoneRequest(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        boolean granted;
        // Request codes 1, 2 and 3 are the sound types asked for in handleRingtoneRequest; a
        // denied or empty result does nothing, and the pending request is cleared after every
        // code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        setAsSound(this.pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                    }
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0) {
                    granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        setAsSound(this.pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0) {
                    granted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    if (granted) {
                        setAsSound(this.pendingItemIndex, RINGTONE_TYPE_ALARM);
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info view each time it is shown. The title always has text, with a fallback
        // string; each other section shows its heading, divider and text only when its field is
        // non-empty, and is GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                View heading;
                View line;
                TextView textText;
                titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle == null || trackInfoTitle.length() == 0?
                                    getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, status and description repeat one pattern; a change to how
                // sections show must be made in all five blocks.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(trackInfoArtist);
                        textText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(trackInfoAlbum);
                        textText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(trackInfoYear);
                        textText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(trackInfoShoutcast);
                        textText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textText != null) {
                        textText.setText(trackInfoDescription);
                        textText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description is laid out;
                        // scrolling before layout would clamp against the old content height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textText != null) {
                        textText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null item means nothing to fetch, and the progress dialog is simply removed.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch stream info by URL unless isNewHtml rejects the URL, in which
                // case the dialog opens at once with empty stream info and no network task.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingItem = item;
                // One listener serves both the asset and the HTML task; it runs its UI work
                // through the handler so it may be called from any thread.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(final StreamInfo parsedItem) {
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A null result is treated as empty info. The stream title
                                    // wins over the item title when non-empty; year and the status
                                    // block are cleared, and the description comes from the
                                    // playlist item.
                                    StreamInfo info = parsedItem != null ? parsedItem : StreamInfo.empty();
                                    trackInfoTitle = (info.getStreamTitle().length() > 0) ? info.getStreamTitle() : item.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    /** Not called: the task reports a file it cannot read as no info, which onTrackInfoReady shows. */
                    public void onParseError(final String message) {
                        // Mirrors the success path but reports the message in a toast instead of
                        // opening the info dialog.
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(message);
                                }
                            });
                        }
                    }
                };
                // Assets are opened relative to the playlist folder when one is set. For example,
                // folder "music" and URI "a.mp3" open "music/a.mp3"; a null or empty folder opens
                // "a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String assetName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Show what is known about the item without its metadata.
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillStreamTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other item type goes through HtmlInfoTask with its URI.
                HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
                trackInfoTask = htmlInfoTask;
                htmlInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ignores every broadcast unless the bound service is playing this activity's playlist, so
     * another playlist's events never touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isThisPlaylist = isPlayingThisPlaylist();
            if (!isThisPlaylist) {
                return;
            }
            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold the exact name of a PlaybackState constant, since
                // Enum.valueOf throws for a null or unknown name.
                String stateString = intent.getStringExtra(
                        "com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra(
                        "com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and zeroes the position, so
                    // the controls look active before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Clears the title unless it already shows the "no track" text, which stays
                    // visible after a stop.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after every state change so per-row play indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are formatted through TimeFormatter; the seek bar is moved only when
                // one has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra(
                            "com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the "no track" string; a non-empty text while the service
                // is stopped is blanked, unless the current status already is "no track".
                String text = intent.getStringExtra(
                        "com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if (text == null ||
                        text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {

                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title, and a null message leaves the title
                // as it is.
                String text = intent.getStringExtra(
                        "com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with the service's playback for each
     * item in the playlist, then redraws the list when anything changed. It reads `activity`
     * throughout, so that field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio222223 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and returns whether any cache entry changed. It does nothing
         * without a playlist and a cache service, and stops between items once cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updated = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {

                // Storage and Wi-Fi state are read once per run, not per item.
                boolean canWriteExternal = NetworkState.isStorageReadable();
                boolean onWifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is compared instead, so no
                    // row here counts as the one now playing.
                    AudioItem nowPlayingItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isNowPlayingItem = audioItem.isSameTrack(nowPlayingItem);
                            if (activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                // A finished entry whose file is missing, empty or unreadable
                                // loses its finished mark.
                                if (cacheItem.finished) { // Done?
                                    if (!canWriteExternal ||
                                            activity.audioCacheService == null ||
                                            cacheItem.file == null ||
                                            cacheItem.file.length() <= 0 ||
                                            !new File(
                                                    activity.audioCacheService.getItemPath(cacheItem.file)).exists()) {
                                        activity.audioCacheService.setItemFinished(audioUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Was downloaded?
                                    // A downloaded entry becomes finished when its file exists, or
                                    // goes back to NONE when it does not; either way the list
                                    // needs a redraw.
                                    if (canWriteExternal &&
                                            activity.audioCacheService != null &&
                                            cacheItem.file != null &&
                                            cacheItem.file.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists()) {
                                        // The file exists. Mark it Finished.
                                        activity.audioCacheService.setItemFinished(audioUri, true);
                                    } else {
                                        // The file does not exist.
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                // Read from the entry fetched before the updates above, so a
                                // status just changed in the service is not seen here.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only on Wi-Fi, and only for cacheable
                                // items that are not live streams.
                                if (onWifi && status == CacheItem.CacheState.QUEUED) { // Was queued?
                                    if (audioItem.isCacheable() &&
                                            !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked playing or streaming is set to STOPPED
                                    // once it is no longer the now-playing track of this playlist.
                                    if (!isPlayingThisPlaylist || !isNowPlayingItem) {
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The now-playing row is marked STREAMING or PLAYING while audio runs
                            // and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (isPlayingThisPlaylist && isNowPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState cacheState = activity.audioService.isStreaming()?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setItemStatus(audioUri, cacheState);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    CacheItem.CacheState cacheState = CacheItem.CacheState.PAUSED;
                                    activity.audioCacheService.setItemStatus(audioUri, cacheState);
                                    updated = true;
                                }
                            }
                        }
                    } // For each item in playlist
                } else { // audioService == null
                    // With no service bound only the file checks run; playback states are left
                    // untouched.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);
                                if (cacheItem.finished) { // Done?
                                    if (canWriteExternal &&
                                            activity.audioCacheService != null &&
                                            cacheItem.file != null &&
                                            cacheItem.file.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists()) {
                                        // The file exists.
                                    } else {
                                        // The file does not exist.
                                        activity.audioCacheService.setItemFinished(audioUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Was downloaded?
                                    if (canWriteExternal &&
                                            activity.audioCacheService != null &&
                                            cacheItem.file != null &&
                                            cacheItem.file.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists()) {
                                        // The file exists. Mark it Finished.
                                        activity.audioCacheService.setItemFinished(audioUri, true);
                                    } else {
                                        // The file does not exist.
                                        activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }

        /**
         * A cancelled task never redraws the list, even if it changed entries before it stopped.
         */
        @Override
        protected void onPostExecute(Boolean updated) {
            if (!isCancelled() &&
                    updated &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // Stores the text before the view lookup so it survives for onSaveInstanceState even when
        // no title view exists.
        statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear this cache, unlike the
        // title and seek bar.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Polls the service position once a second while playing and reschedules itself only while
     * isPlaying holds, so the loop ends on its own at pause or stop. A position of -1 is shown as
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposted on whichever view is present, the seek bar or else the time
                        // view, with a 1000 ms delay.
                        seekBar.postDelayed(this, 1000);
                    }

                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A freshly loaded playlist replaces the current one, is handed to the service, shown
            // and saved back to the manager's file.
            if ("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A freshly loaded playlist is available from the playlist manager.
                boolean wasPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // Whether the service was playing the old playlist is worked out before `playlist`
                // is replaced, since isSameAs compares against the old one; a service with no
                // playlist also counts. Repeat is reset to OFF and the order comes from the saved
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder sortOrder = getPlaylistOrder();
                Playlist loadedPlaylist =
                        Radio222223_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = sortOrder;

                    // The service gets the new playlist with its current track kept, before the
                    // adapter redraws from it.
                    syncLoadedPlaylist(playlist);
                    refreshAdapter();

                    savePlaylistToFile();

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Restores the time text and buttons for the new playlist, and resumes the
                    // blink if the service is paused on it.
                    updateNowPlayingUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Move on by simply kicking off the expander.
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load but without a save here, because expandPlaylist asks the
                // manager to save after expanding; the refresh animation ends either way.
                boolean wasPlayingThisPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder sortOrder = getPlaylistOrder();
                Playlist loadedPlaylist = Radio222223_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = sortOrder;
                    syncLoadedPlaylist(playlist);
                    refreshAdapter();
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved.
            } else if ("com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText is the manager's status name and is unrelated to the field
                // of the same name; it must be a PlaylistStatus constant name for valueOf to
                // succeed. Only ERROR_EXPANDING has an effect, which is to end the refresh
                // animation.
                String statusText = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updateNowPlayingUi() {
        // Acts only when the bound service plays this playlist. The title is refreshed only when
        // the title view is not cached, which playTrack forces by clearing it.
        if (audioService != null &&
                isPlayingThisPlaylist()) {

            int position;
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() &&
                        timeCurrentView != null) {
                    // Removing the callback before posting keeps a single polling chain, even when
                    // this runs several times in a row.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }

            } else {

                setTimeText("0:00");
            }
            // Buttons follow isPlaying even when the service is inactive, so play shows after a
            // stop.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopBlinking() {
        // Needs the time view, because blinking may have left it invisible and stopping must make
        // it visible again.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        // Collapsing the refresh item's action view ends the animation; clearing the flag also
        // cancels a request still waiting for the menu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startRefreshAnimation() {
        // With no menu item yet, the request is remembered and onCreateOptionsMenu starts the
        // animation when it builds the item.
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String externalStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        mounted = "mounted".equals(externalStorageState);
        return mounted;
    }

    private boolean isOnCellular() {
        // Reports whether the device has a phone radio, not whether it is on a cellular network
        // now; a missing TelephonyManager also counts as true.
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isPlayingThisPlaylist() {
        // Compares by playlist identity (isSameAs), not by object, so a reloaded copy of the same
        // playlist still counts.
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

    }

    private SharedPreferences getPrefs() {
        // Shared preference file for the saved order (PLAYLIST_MODE) and repeat mode
        // (REPEAT_MODE).
        SharedPreferences prefs =
                getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private Playlist.PlaylistOrder getPlaylistOrder() {
        // The saved preference wins, then the current playlist's order, then the service's, then
        // SEQUENTIAL. With no preference, no playlist and no service the result is SEQUENTIAL; a
        // saved name that is not a PlaylistOrder constant makes valueOf throw.
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder sortOrder = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if (sortOrder == null) {
            if (playlist != null) {
                sortOrder = playlist.order;
            } else if (audioService != null) {
                sortOrder = audioService.getPlaylistOrder();
            } else {
                sortOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return sortOrder;
    }

    private void loadPlaylist(long maxAge) {
        Intent intent;
        // Asks the manager to load the saved file if it is no older than maxAge milliseconds; the
        // answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion
        // instead.
        intent = new Intent(
                "com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.action.LOAD",
                null, this, Radio222223_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME",
                "Radio222223_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void savePlaylistToFile() {
        // The intent carries only the file name; the playlist object itself is handed over through
        // the manager's static setter before the service is started.
        Intent intent = new Intent(
                "com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.action.SAVE",
                null, this, Radio222223_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME",
                "Radio222223_playlist.json");
        Radio222223_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void refreshAdapter() {
        // Creates the adapter on first use and afterwards only swaps its playlist, then restores
        // the saved scroll row.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio222223));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both a playlist and a service. The test groups as stopped, or paused on
        // a different playlist; so with autoPlayTrack 2 and the service paused on this very
        // playlist, nothing plays but the request is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns early without clearing anything when no auto-play was requested.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void restoreListPosition() {
        // Row 0 is used when nothing was saved; getPreferences is private to this activity, unlike
        // getPrefs.
        int listIndex = 0; // listIndex is zero if not found

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and NO_POSITION (-1), for example an empty
            // list, is stored as 0. The playlist's player state name and current index are saved
            // with it, and commit writes synchronously.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // playlist.playerState and the current index are saved together with the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with a playlist built from the same key, order and repeat as the local
        // build, then passes the resource array ids so the manager can fill it. It asks for a save
        // after expanding and starts the refresh animation until PLAYLIST_EXPANDED or an expansion
        // error arrives.
        Intent intent = new Intent(
                "com.galrara.ritmo957cubaton.Radio222223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio222223_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222223/radio_playlist_25";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio222223_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222223_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222223_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222223_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222223_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME",
                "Radio222223_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    private void handleRingtoneRequest(int requestCode, final int index) {
        // Records the request, then checks storage permission, where 0 is
        // PackageManager.PERMISSION_GRANTED. Without it, either a rationale dialog or the system
        // prompt follows, and the result returns to onRequestPermissionsResult under the same
        // code.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode is used as the permission request
                                        // code so the result handler can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Radio222223.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // With permission held, the code maps to a sound type at once; other codes do nothing, and
        // the pending request is cleared afterwards in every case.
        switch (requestCode) {
            case 1: {
                setAsSound(index, RINGTONE_TYPE_RINGTONE);
                break;
            }
            case 2: {
                setAsSound(index, RINGTONE_TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setAsSound(index, RINGTONE_TYPE_ALARM);
                break;
            }
            default:
                // Do nothing.
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private static String getEventName() {
        // "Radio" lowercased gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType) {
        // Only the three sound type constants are accepted; any other value throws
        // IllegalArgumentException, so callers must map request codes first.
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and, for ringtones only, a phone radio present. Each failure shows its own toast;
        // success starts SetRingtoneService with the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int resId = R.string.unable_to_set_live_stream;
                        String type = getSoundTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(resId, type),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isOnCellular() &&
                            ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        int resId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, resId, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            int resId = R.string.unable_to_set_no_external_storage;
            String type = getSoundTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(resId, type),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts the current index, or 0 when there is
        // no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio222223.getEventName();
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
            // When the service plays this playlist, prev and next go to it; otherwise only the
            // local playlist's position moves and the rows redraw, with no playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.playPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE using the effective order, preference first,
            // and confirms the change in a toast.
            if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF; a null mode or
            // missing playlist counts as OFF.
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Menu items carry the track index as their item id and the action as their group id, the
     * scheme onCreateTrackContextMenu uses; NO_ID items go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == android.view.View.NO_ID) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Opening the progress dialog starts the fetch in onPrepareDialog for pendingItem.
        if (groupId == 6) { // Track info
            if (this.playlist != null) {
                AudioItem item1 = this.playlist.getItem(trackIndex);
                if (item1 != null) {
                    pendingItem = item1;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        boolean logEvent = false;
        switch (groupId) {
            // Sound actions run only when allowed; without write-settings permission the request
            // is parked and the user is sent to the settings screen first.
            case 1: // Ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(1, trackIndex);
                    } else {
                        requestWriteSettings(1, trackIndex);
                    }
                }
                break;
            case 2: // Notification
                if (allowNotification) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(2, trackIndex);
                    } else {
                        requestWriteSettings(2, trackIndex);
                    }
                }
                break;
            case 3: // Alarm
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        handleRingtoneRequest(3, trackIndex);
                    } else {
                        requestWriteSettings(3, trackIndex);
                    }
                }
                break;
            // Shares the selected row's text rather than the playing track's.
            case 4: // Share
                if (allowShare) {
                    Intent i = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = listeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this, this.titleIndex));
                            }
                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            // Download and play builds a PLAY intent for this track, with the playlist id, the
            // manager prefix, the title and a pending load intent, and wraps it in a PendingIntent
            // that runs once the download completes.
            case 11: { // Download and play
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(), because
                        // getService with flags 0 returns an existing PendingIntent whose intent
                        // matches apart from extras and whose code is the same.
                        int nextRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String currentTrackTitle = item1.title;
                        Intent currentTrackIntent = new Intent(
                                "com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                        currentTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
                                trackIndex);
                        currentTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE",
                                3);
                        if (currentPlaylist != null) {
                            currentTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        currentTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio222223_PlaylistManager.getActionPrefix());
                        if (currentTrackTitle != null && !currentTrackTitle.isEmpty()) {
                            currentTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE",
                                    currentTrackTitle);
                        }
                        Intent loadIntent = Radio222223_PlaylistManager.buildLoadIntent(this,
                                "Radio222223_playlist.json");
                        currentTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent onCompletePendingIntent =
                                PendingIntent.getService(
                                        this, nextRequestCode, currentTrackIntent, 0);

                        if (onCompletePendingIntent == null) {
                            int resId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, resId, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent carries the URI, the autoplay flag and the completion intent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(item1.uri,
                                        false, true, onCompletePendingIntent);
                            } else {
                                Intent audioCacheIntent = new Intent(
                                        "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                audioCacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                                        item1.uri);
                                audioCacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", onCompletePendingIntent);
                                startService(audioCacheIntent);
                            }
                            logEvent = true;
                        }
                    }
                }
                break;
            }
            // Download only: non-cacheable items and live streams are skipped without a message.
            case 12: { // Download
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                                    item1.uri);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item1.uri);
                        }
                    }
                }
                break;
            }
            case 13: { // Cancel download
                if (this.playlist != null &&
                        this.audioCacheService != null) {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            }
            // Both play entries start the row's track the same way.
            case 14: // Play
            case 15: { // Play now
                playTrack(trackIndex);
                logEvent = true;
                break;
            }
            case 16: { // Pause
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: { // Stop
                if (this.audioService != null &&
                        this.playlist != null &&
                        this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                        this.playlist.isCurrentIndex(trackIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(
                            this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: { // Reset the cached progress of the track
                // Resets the row's cached size to 0, which marks its saved progress as reset. For
                // the playing track the service's playback is reset as well; without a cache
                // service only that case has an effect.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(trackIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(this.playlist.getFileName(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(this.playlist.getFileName(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // Delete download
                // Deletion goes to the bound cache service, or else as a DELETE intent to
                // AudioCacheService.
                if (this.playlist != null) {
                    AudioItem item1 = this.playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                                    item1.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(item1.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            Radio222223.getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    public void onTrackClicked(int trackIndex) {
        // Negative indexes, such as a row with no adapter position, are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        Radio222223.getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int arrayIndex) {
        // The playlist's current index is set even when no service is bound, so the row selection
        // changes either way.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(arrayIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(arrayIndex) : null;
        if (audioItem != null &&
                this.audioService != null) {
            // The service gets this playlist and the track index; clearing trackTitleView makes
            // updateNowPlayingUi reload the title. If not bound, the same intent is used to bind,
            // and onServiceConnected updates the screen later.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(
                    this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
                    arrayIndex);
            startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * On connect, the UI is synchronized, a paused service starts the blink, and the two playlists
     * are reconciled: an empty service playlist receives ours, while a matching one replaces ours
     * so both share one current index and state. Any pending auto-play runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService =
                    (AudioService)((ServiceBinder) serviceBinder).service.get();
            serviceBound = true;

            updateNowPlayingUi();

            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null &&
                    audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist == null ||
                        playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(playingPlaylist)) {
                    playlist = playingPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // After connecting, the cache is pointed at its working file and asked to load this
            // playlist's cache file.
            audioCacheService =
                    (AudioCacheService)((ServiceBinder) serviceBinder).service.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222223_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist, and play shows otherwise; exactly one of
        // the two buttons is visible at a time.
        boolean showPauseButton = isPlaying;

        ImageButton button;
        showPauseButton = (showPauseButton &&
                isPlayingThisPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        button = this.playButton;
        if (button != null) {
            if (showPauseButton) {
                button.setVisibility(View.GONE);
            } else {
                button.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        button = this.pauseButton;
        if (button != null) {
            if (showPauseButton) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Builds the menu only for a valid row; group ids here must match the cases in
        // onContextItemSelected, and each item id is the row index.
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem currentTrack = this.playlist.getItem(itemIndex);
            if (currentTrack != null) {
                menu.setHeaderTitle(currentTrack.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone &&
                    this.isOnCellular()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotification) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarm) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Hands a reloaded playlist to the audio service, keeping the current track position.
    private void syncLoadedPlaylist(Playlist loadedPlaylist) {
        // When the service holds another object with the same identity, the current index is
        // carried over: the service's own index if it still points at the playing item, else the
        // position of that item, by item and then by URI, in the loaded list. A service on a
        // different playlist is left untouched.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 3 but its item 3 is not the playing item,
                    // which sits at index 5 in the loaded list, so the loaded list's index becomes
                    // 5; an index of -1 leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // May be called from a task thread; the handler was created with the activity on the main
        // thread, so the dialog work runs there.
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        // StreamInfo.empty() is compared by reference. With real info, the title becomes the item
        // title, two line breaks and the stream title, and the status block lists online state,
        // current and unique listeners, peak, max and bitrate on separate lines.
        String statusText;
        if (info != null &&
                info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0?
                    (item.title + newline + newline + info.getStreamTitle()) :
                    (item.title);
            String status = info.online != 0?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline);
            statusText =
                    status + newline +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Without info only the title and description remain; the other fields are blanked so
            // their sections are hidden.
            trackInfoTitle = item.title;
            statusText = "";
        }
        trackInfoShoutcast = statusText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private String listeningToText(AudioItem item) {
        // Example: title "Song", artist "A", composer from `shoutcast` "C" and no album give "Song
        // (A, C)", with the URI appended when isUriShown. With no title the URI is used, and the
        // result is always wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                    title.length() > 0) {
                text = title;
                String artist = item.artist;
                String composer = item.shoutcast;
                String album = item.album;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                if (hasArtist || hasComposer || hasAlbum) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasComposer) {
                            text += ", " + composer;
                        }
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                    } else if (hasComposer) {
                        text += composer;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                    } else if (hasAlbum) {
                        text += album;
                    }
                    text += ")";
                }

                if (item.isUriShown()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                title = item.uri;
                if (title != null &&
                        title.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
        // The same listener l is passed to both a(...) and b(...), so the callers' listeners tell
        // the buttons apart by the `which` argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .a(l)
                .b(l)
                .setOnCancelListener(c)
                .create()
                .show();
    }

    private void showToast(String message) {
        // One toast is reused, so a new message replaces the one showing instead of queuing behind
        // it; null or empty messages are ignored.
        if (message != null &&
                message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setPlaylistOrder(Playlist.PlaylistOrder mode, String statusText) {
        // Updates the local playlist and the service's playlist object, then persists the name
        // under PLAYLIST_MODE, which getPlaylistOrder reads first on every later build or load.
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist  serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.order = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        // Updates the service, the local playlist and the REPEAT_MODE preference; loaded and
        // expanded playlists are still reset to OFF by PlaylistManagerReceiver.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }
}
