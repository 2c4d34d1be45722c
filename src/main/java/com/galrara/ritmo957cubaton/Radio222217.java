/*
 * Plays a list of radio stations and tracks. The list appears in a RecyclerView, and a bound
 * AudioService does the playing, driven by startService intents for play, pause, stop, previous
 * and next. The playlist is either built directly from string-array resources or loaded, expanded
 * and saved as a JSON file by Radio222217_PlaylistManager, which reports back through local
 * broadcasts; PlaylistManagerReceiver then swaps in the new list, hands it to the service through
 * adoptPlaylist, and redraws it with refreshList. Each row's context menu can fetch track info
 * into a progress dialog (id 3) and then an info dialog (id 2), set the track as a ringtone,
 * notification or alarm sound after the storage and write-settings permission checks, share it, or
 * act on the audio cache. onStart binds the service and registers the receivers, onStop saves the
 * playlist, unbinds and unregisters, and onSaveInstanceState with onCreate carries the dialog and
 * menu state across recreation.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for the PlaylistAdapter, so all list and control input lands in the
 * methods of this class.
 */
public class Radio222217 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Local Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // UI
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListState and restoreListScroll can read and set the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    // Playlist state
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingAd;
    /**
     * Starts at -1 and is passed to DefaultTitles.getTitle to build a fallback share text when no
     * title is available.
     */
    int currentTrack = -1;
    /**
     * Decides in onCreateOptionsMenu whether the Refresh item stays in the menu; it is saved
     * across recreation, so a rotated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is asked for before the menu item exists; onCreateOptionsMenu
     * sees it and starts the animation once the item has been inflated.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection plays track 0 once and then clears the
     * flag; an autoPlayTrack request overrides it.
     */
    private boolean playlistRefreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1
     * for none; it also serves as the permission request code, so onRequestPermissionsResult can
     * tell the three apart.
     */
    private int pendingPermissionCode = -1;
    /**
     * The playlist index that goes with pendingPermissionCode; both are reset to -1 together on
     * every outcome.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // UI elements
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default icon and text color for the controls until applyToolbarColors resolves one from the
     * toolbar theme or swatch.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;

    // Service state
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
     * prevents a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart and
     * playTrackAt do not issue a second bind while the first is still pending; onStop clears it
     * with serviceBound.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so its background loop stops reading the playlist after the
     * activity leaves the screen.
     */
    private Radio222217.CacheSyncTask cacheSyncTask;
    /**
     * These flags gate both the adding of each context menu entry and the handling of its
     * selection, so a disabled action cannot run even if its item id arrives.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * Controls whether onCreateOptionsMenu keeps the Share item as an always-visible action or
     * removes it.
     */
    private boolean showShareAction = false;

    // Timers
    // Timer to make the time counter blink while paused
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips between VISIBLE and INVISIBLE; INVISIBLE keeps the view's layout
            // space, so the controls beside the counter do not shift while it blinks.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false; // Toggled on each blink step
    /**
     * Created with the thread that constructs the activity, so callbacks from the track-info tasks
     * post their dialog work through it to that thread.
     */
    private final Handler handler = new Handler();
    // Timer to update the seek position while playing
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            // Each tick reads the service position, shows it, and reschedules itself one second
            // later only while the service is still playing, so the loop ends by itself on pause
            // or stop; a position of -1 means nothing is loaded and is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // With a seek bar present the next tick is posted on the seek bar, otherwise
                    // on the time view; syncPlaybackUi and onStop remove callbacks only from the
                    // time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                    // Returns so that the time-view branch below does not read the position and
                    // schedule a second tick.
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            }
        }
    };

    // Activity state, saved in onSaveInstanceState and restored in onCreate:
    private int displayRotation = -1;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the info dialog's description. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, while every freshly fetched info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a track-info fetch is under way; it is saved as a Parcelable, so a recreated
     * activity knows the progress dialog was still open.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; refreshList or the
     * service connection consumes it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Inflated once in onCreateDialog for id 2 and refilled in every onPrepareDialog, so the text
     * fields must be set before showDialog(2).
     */
    private View trackInfoView;
    /**
     * Compared with a live stream's uri in isNewBadHtml to decide whether to fetch stream
     * metadata; it is saved and restored under the LastBad7Html key and is volatile so that a
     * write from another thread is seen.
     */
    volatile String lastBadHtml;

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This activity does not handle a custom window color
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the class names listed in the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate.
        return getString(R.string.Radio222217_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background color was picked
        if (bgColor != -1) {
            // Keeps the picked background and paints the music-controls bar with it so the
            // controls match the toolbar; the foreground color goes on to applyToolbarColors,
            // where -1 triggers a theme lookup.
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Update colors of various accent controls
        applyToolbarColors(fgColor);
    }

    /**
     * Resolves controlColor and then tints the controls. An explicit color wins; -1 falls back to
     * the toolbar theme's text color, and if the theme attribute resolves to 0, controlColor keeps
     * its previous value. The views are looked up by id on each call instead of through the cached
     * fields, so this works in onCreate before the fields are set.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        if (toolbarTextColor == -1) {
            // No color given, so derive it from the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                android.content.res.TypedArray primaryColor = ThemeUtils.getStyle(this, toolbarTheme);
                toolbarTextColor = ThemeUtils.getTextColor(primaryColor);
                controlColor = toolbarTextColor;
            }
        } else {
            controlColor = toolbarTextColor;
        }

        // Make a tinted variant
        this.controlTint = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            android.content.res.TypedArray toolbarColor = ThemeUtils.getStyle(this, toolbarTheme);
            controlTint = ThemeUtils.getAccentColor(toolbarColor, controlColor);
        }

        // Play/Pause buttons
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }

        // Current time indicator
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(controlColor);
        }

        // Stop button
        final ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Inflate the menu; this adds items to the action bar if it is present
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);

        // When sharing is enabled the Share item is pinned as an always-visible action with its
        // icon; otherwise it is removed so the menu has no dead entry.
        if (showShareAction) {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // Hide "Refresh" if it is not needed
        if (needRefreshAction) {
            // The Refresh item is stored so startRefreshAnimation and stopRefreshAnimation can
            // expand or collapse its action view later; a deferred request recorded in
            // progressWhenReady is honoured now that the item exists.
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Nulling the field makes later animation calls fall back to only setting or clearing
            // progressWhenReady.
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled to false also reach the base class's onOptionsItemSelected
        // through the return at the end.
        boolean handled = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the current position of the playlist
                saveListState();

                // Ask Playlist Manager to expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // This entry only shows a toast; it does not scroll or select anything.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                // The shuffle and sequential items pass a null message, so setPlayMode changes the
                // mode without a toast, and the item then also goes to the base class.
                setPlayMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes need a playlist; without one the item is treated as unhandled and
                // passed on.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The stop action name comes from the bound service, and the intent targets
                    // the service's own class.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share: {
                // Share what is playing
                String label = "";
                // The text is built from the service while it is active: "listening to" with the
                // current title, unless that title is the no_track placeholder, and then the
                // item's uri after a space when the item shows it. For example, a title of Night
                // Mix with a shown uri becomes the listening_to text for Night Mix, a space, then
                // the uri.
                if (audioService != null && audioService.isActive()) {
                    String trackName = audioService.getCurrentTitle();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        label = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUriShown()) {
                        if (label.length() > 0) {
                            label += " ";
                        }
                        label += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing gathered, a default title for currentTrack is used, so the shared
                // text is not left empty.
                if (label.length() == 0) {
                    String trackTitle = DefaultTitles.getTitle(this, currentTrack);
                    label = getString(R.string.listening_to, trackTitle);
                }

                String message = label;
                // A plain-text ACTION_SEND lets the user pick any app that accepts shared text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            }
            break;
            default:
                handled = false;
                break;
        }

        // Items handled here return true; any other item is left to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first, presumably to set the content view through
        // setContentView(), so the findViewById calls below can find the layout's views.
        super.onCreate(savedInstanceState);
        // Prepare broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Configure the toolbar
        setToolbarTitle(R.string.Radio222217_activity_title);

        // Configure music control UI items
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio_controls layout; setInflatedId(View.NO_ID) lets the
        // inflated root keep its own id, and the stub is hidden if inflation returns nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View item = stub.inflate();
            if (item == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Configure music control buttons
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

        // Set up list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so
        // item updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get state from the previous instance
        boolean trackInfoPending;
        // trackInfoPending becomes true if the info dialog was showing or a fetch was still
        // running, shown by a saved trackInfoItem; it is used below to load the saved playlist
        // regardless of age.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoPending = true; // Still getting track info
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The saved status line is written straight back to the title view so the text is
                // visible before the service reconnects.
                setTrackTitle(this.statusText);
            }
            // These restore the menu and refresh flags that onSaveInstanceState stored, so the
            // Refresh item and its animation come back after rotation.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Check if the Intent directs us to play a specific item
        Intent initialIntent = getIntent();
        // The auto-play extra is read only on a fresh start; on recreation autoPlayTrack stays -1,
        // so a rotation does not restart playback.
        if (initialIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = initialIntent.getBooleanExtra("fromNotification", false); // We can get this if we want
        }

        // Get playlist now if previous instance's playlist is not being loaded
        this.playlistRefreshPending = false;
        // If the manager is idle, the playlist is either requested from it or built directly; if
        // it is still busy from a previous instance, nothing is requested and its broadcast will
        // deliver the result.
        if (!Radio222217_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222217_track_types, R.array.Radio222217_track_files);
            if (this.playlistExpandable) {
                // Load the saved playlist at once if track info is being shown, else only if it is less than a day old
                long maxAgeMillis = (!this.showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;

                // Show the refresh action button so that the user can
                // refresh the playlist at any time.
                this.needRefreshAction = true;

                // Ask Playlist Manager to load the playlist
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist, so a playlist built here and one
                // expanded by the manager carry the same key.
                expander.key = "Radio222217/radio_playlist_19";
                Playlist.PlaylistExpander itemsExpander = expander.addTracks(this,
                        R.array.Radio222217_track_files,
                        R.array.Radio222217_track_titles,
                        R.array.Radio222217_track_descriptions,
                        R.array.Radio222217_track_types);
                itemsExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                // The order comes from the saved PLAYLIST_MODE preference through getPlayMode,
                // while repeat always starts OFF.
                itemsExpander.order = getPlayMode();
                itemsExpander.repeat = Playlist.RepeatMode.OFF;
                itemsExpander.ownerClass = this.getClass().getName();
                this.playlist = itemsExpander.build();
                // refreshList creates the adapter on first use and also runs any pending auto-play
                // against a bound service.
                refreshList();
            }
        } else {
            // This activity was killed while PlaylistManager was busy.
            // We will wait for it to notify us with a broadcast.

            // If it is expanding, then we will show the progress indicator.
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; on recreation the values restored from the
                // Bundle are kept.
                this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222217_track_types, R.array.Radio222217_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio222217_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets progressWhenReady, and onCreateOptionsMenu
                // starts the animation once the Refresh item is inflated.
                startRefreshAnimation();
            }
        }

        // Set volume control stream so the volume keys control music while our app is running
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Try to show the mid-content ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);

        // Get current screen orientation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRotation gives the current rotation of the default display.
            displayRotation = display.getRotation();
        }

        // Initialize the toolbar colors
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Id 2 is the track info dialog and id 3 the progress dialog shown while metadata is
        // fetched; other ids go to the base class.
        switch (id) {
            case 2: // Track info
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on the button and on cancel keeps
                                // onSaveInstanceState from reopening the dialog after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

                break;

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears its state;
                        // removeDialog(3) drops the cached dialog so the next showDialog(3) builds
                        // a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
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
            case 2: { //  Show track info
                // The dialog is filled from the trackInfo fields, which fillTrackInfo or the
                // restored Bundle set beforehand. Each section below follows one rule: a null or
                // empty value hides its heading, divider line and text, while a present value
                // shows all three.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView txtView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (txtView != null) {
                        // An empty title falls back to the track_has_no_title string instead of
                        // leaving the field blank.
                        txtView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoArtist);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoAlbum);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoYear);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoShoutcast);
                            txtView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txtView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txtView != null) {
                            txtView.setText(this.trackInfoDescription);
                            txtView.setVisibility(View.VISIBLE);

                            // Scroll text into position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // text; scrolling right away would be clamped to the old content
                                // height.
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
                        if (txtView != null) {
                            txtView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3: { // Get track info
                // onPrepareDialog runs on every showDialog(3), so each show starts a new fetch.
                // There are three paths: a live stream whose uri passes isNewBadHtml gets
                // StreamInfoTask, any other live stream shows empty info, an asset file gets
                // AssetInfoTask, and any other uri gets HtmlInfoTask.
                if (this.trackInfoItem != null) {
                    final AudioItem item = this.trackInfoItem;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.trackInfoItem = item;

                            // This is the callback:
                            final TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(StreamInfo streamInfo) {
                                    // The task result may arrive off the UI thread, so the state
                                    // is cleared here and the dialog work is posted to the
                                    // handler.
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {

                                                // The order matters: the progress dialog is removed
                                                // and the fields are filled before showDialog(2),
                                                // because onPrepareDialog for id 2 reads those
                                                // fields.
                                                removeDialog(3);
                                                fillTrackInfo(item, streamInfo);
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                                isNewBadHtml(item.uri);
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                            this.trackInfoTask = streamInfoTask;
                            // The uri is the task's only parameter, and the listener above gets
                            // the result.
                            streamInfoTask.execute(item.uri); // Start task

                        } else {
                            // Show track info without attempting to refresh metadata
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        // Get track info for this item
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        // Create a task to read the asset or the remote file
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            this.trackInfoTask = assetTask;
                            try {
                                String pathAndFilename = item.uri;
                                String assetSubdir = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder audio and uri a.mp3 give audio/a.mp3, while a null or
                                // empty folder leaves the uri as it is.
                                if (assetSubdir != null && !"".equals(assetSubdir)) {
                                    pathAndFilename = assetSubdir + "/" + pathAndFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(pathAndFilename);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // empty metadata is posted, so the progress dialog still closes
                                // and the info dialog shows the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty()); // Show empty metadata
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask htmlTask = new HtmlInfoTask(trackInfoCallback);
                            this.trackInfoTask = htmlTask;
                            String url = item.uri;

                            htmlTask.execute(url);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next handler
                    // turn instead of staying open.
                    if (handler != null) {
                        final Handler readyHandler = handler;
                        readyHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Nothing to show, so dismiss the progress dialog
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null uri is never new, so a live stream without a uri takes the path that shows empty
        // info.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once and then, on the handler, removes the progress dialog, fills
     * the fields, resets the scroll and shows the info dialog; it is the shared completion path
     * for the asset and HTML tasks and the no-fetch cases.
     */
    private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Turns an item and its stream info into the five dialog fields. A null info, or info that is
     * the same object as StreamInfo.empty(), keeps only the item's title; otherwise the stream
     * title is appended after a blank line and the listener and bitrate statistics fill the stream
     * section. The description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String trackTitle;
        String shoutcastInfo;
        String trackInfo;
        String trackAlbum;
        String trackYear;
        String trackArtist;
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            // We don't have any additional info on this
            trackTitle = item.title;
            trackInfo = "";
            trackAlbum = "";
            trackYear = "";
            trackArtist = "";
        } else {
            String lineSeparator = System.getProperty("line.separator");
            // For example, title Station with stream title Artist - Song gives Station, two line
            // separators, then Artist - Song; an empty stream title leaves just Station.
            trackTitle = streamInfo.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + streamInfo.getStreamTitle() : item.title;
            // A nonzero online value selects the online status string; the four formatted lines
            // after it are joined with the platform line separator.
            shoutcastInfo = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
            trackInfo = shoutcastInfo;
            trackAlbum = "";
            trackYear = "";
            trackArtist = "";
        }

        this.trackInfoTitle = trackTitle;
        this.trackInfoAlbum = trackAlbum;
        this.trackInfoArtist = trackArtist;
        this.trackInfoYear = trackYear;
        this.trackInfoShoutcast = trackInfo;
        this.trackInfoDescription = item.description;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, and the Toast is created lazily on first use.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, because it is saved across
        // recreation and compared in the service receiver; the view is cached lazily and
        // playTrackAt nulls it to force a fresh lookup.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        // The time view is found lazily and cached; the same field is used by the blink timer and
        // the progress ticker.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            // The playlist index is set first so the service, which is given this playlist below,
            // starts from the chosen track.
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the adapter, so a click on an empty list, or any click before the
        // service is bound, leaves only the index changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) { // null check when a track is clicked when the list is empty
            audioService.setPlaylist(this.playlist);
            // Every hand-off of a playlist to the service in this activity sets playerType to 3
            // and turns auto-start off.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null; // Get a new one the next time
            // If the service is not bound yet, it is bound with the same play intent and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Does nothing until the service is bound. It resumes at the playlist's current index, or
     * index 0 when there is no playlist, and it also passes player type 3 as an extra.
     */
    private void playButtonClick() {
        if (audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.playerType = 3;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            startService(playIntent);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void runWithStoragePermission(int ringtoneType, int itemIndex) {
        // The request is recorded first so that the rationale dialog, the permission result and
        // the write-settings return can all continue it later.
        this.pendingPermissionCode = ringtoneType;
        this.pendingPermissionTrack = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, an explanation dialog is shown and the
            // permission request waits for its positive button; the negative button and cancel
            // clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio222217.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }

            // If the permission has not been granted or denied, request it.
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // Permission is already granted; menu group 3 maps to sound type 4 (alarm)
        switch (ringtoneType) {
            case 1:
                setTrackAsSound(itemIndex, 1);
                break;
            case 2:
                setTrackAsSound(itemIndex, 2);
                break;
            case 3:
                setTrackAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        // Reached only when permission was already granted, so the pending request is finished and
        // cleared.
        this.pendingPermissionCode = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Always shows an explanation first; the positive button opens the system write-settings
     * screen for this app with request code 50, and onActivityResult then continues into
     * runWithStoragePermission.
     */
    private void runWithWriteSettingsPermission(int ringtoneType, int itemIndex) {
        this.pendingPermissionCode = ringtoneType;
        this.pendingPermissionTrack = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                                startActivityForResult(writeSettingsIntent, 50);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The one click listener is attached to both dialog buttons, so it has to branch on the
        // which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .a(clickListener)
                .b(clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Set the ringtone, notification sound, or alarm sound to a track
     *
     * @param itemIndex   the index of the AudioItem to use in the current playlist
     * @param settingType 1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setTrackAsSound(int itemIndex, int settingType) {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and telephony present for ringtones. Each failure shows its own toast, and the
        // actual work goes to SetRingtoneService, which reports through SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            // Ignore this if there is no playlist
            if (this.playlist != null) {
                // Get the AudioItem for this track
                AudioItem itemToRec = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (itemToRec != null) {

                    // A live stream cannot be used as a sound
                    if (itemToRec.type.isLiveStream()) {
                        String allowed = getString(R.string.unable_to_set_live_stream, getSoundTypeName(settingType));
                        Toast.makeText(this, allowed, android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type, 1, needs telephony; notification and alarm
                        // sounds are allowed on devices without a phone.
                        if (!hasTelephony() && settingType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Save the ringtone to the media store
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist folder and the sound type are passed as
                            // extras, and the service resolves the file from the item and folder.
                            setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", itemToRec);
                            setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", settingType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String allowed = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(settingType));
            Toast.makeText(this, allowed, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        // Check telephony
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, for example
        // on a Wi-Fi-only tablet, returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int settingType) {
        int resourceId = 0;
        // Only types 1, 2 and 4 are accepted and anything else throws, so callers must convert
        // menu group 3 to type 4 before calling.
        switch (settingType) {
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
                throw new IllegalArgumentException("Invalid type: " + settingType);
        }
        return getString(resourceId);
    }

    private static String getEventName() {
        // Lowercases the fixed type name and appends the suffix, giving radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void setPlayMode(Playlist.PlaylistOrder mode, String message) {
        // The mode is written to the activity's playlist, to the service's playlist, and to the
        // PLAYLIST_MODE preference, which getPlayMode reads when later playlists are built or
        // loaded; commit writes synchronously.
        if (this.playlist != null) {
            this.playlist.order = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service is told through setRepeatMode, the local playlist field is set, and the
        // mode's name is stored under REPEAT_MODE; loads still reset repeat through
        // getRepeatModeForLoad.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                playButtonClick();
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
                // isPlaylistActive also guarantees audioService is non-null here; when another
                // playlist is playing, only this list's index moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing, so just move the track index back
                    if (playlist != null) {
                        this.playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Playlist is not active, so just advance the track index
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        // Refresh list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved preference through getPlayMode instead of the
                // playlist field, and the toast confirms the new state.
                if (getPlayMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlayMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, and each tap cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeat = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id, so onContextItemSelected gets the
        // index back from getItemId; the track-info entry (group 6) is added only when the item
        // exists.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Group ids: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateTrackContextMenu, and -1 skips all
        // group handling.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6: // Track info
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(index);
                        if (playItem != null) {
                            this.trackInfoItem = playItem;
                            showDialog(3); // Get track info
                        }
                    }
                    break;
                case 1: // Ringtone
                    if (this.canSetRingtone) {
                        // When system settings can already be written, the storage permission
                        // check runs directly; otherwise the write-settings screen comes first and
                        // resumes the request afterwards.
                        if (canWriteSettings()) {
                            runWithStoragePermission(1, index);
                        } else {
                            runWithWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification sound
                    if (this.canSetNotification) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(2, index);
                        } else {
                            runWithWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm sound
                    if (this.canSetAlarm) {
                        if (canWriteSettings()) {
                            runWithStoragePermission(3, index);
                        } else {
                            runWithWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4: // Share
                    if (this.canShare) {
                        Intent intent = null;
                        String message;
                        if (this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(index);
                            if (shareItem != null) {
                                message = buildNowPlayingText(shareItem);
                                // If buildNowPlayingText yields an empty string, the text falls
                                // back to a default title for currentTrack.
                                if (message.length() == 0) {
                                    // We don't have a track title, so we share the default title
                                    String defaultTitle = DefaultTitles.getTitle(this, currentTrack);
                                    message = getString(R.string.listening_to, defaultTitle);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11: // Play media
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(index);
                        if (playItem != null) {
                            // Only cacheable, non-live items are played through the downloader;
                            // other items fall through without action.
                            if (playItem.isCacheable() && !playItem.type.isLiveStream()) {
                                // Start playing
                                int intentCode = RequestCodes.next();
                                Playlist playlist = this.playlist;
                                String title = playItem.title;
                                Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222217_PlaylistManager.getPackagePrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);

                                }
                                // The load PendingIntent lets the playback side reload this
                                // playlist from its JSON file by itself.
                                Intent loadIntent = Radio222217_PlaylistManager.createLoadIntent(this, "Radio222217_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // Play the file with the downloader
                                    if (audioCacheService == null) {
                                        // Download now
                                        Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", playItem.uri);
                                        intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                        intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    } else {
                                        // Add to the cache and start downloading
                                        audioCacheService.downloadItem(playItem.uri, false, true, pendingIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                case 12: // Add to cache
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(index);
                        // Live streams and non-cacheable items are skipped, because only files can
                        // be cached.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                // Add to the cache
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(cacheItem.uri);
                            }
                        }
                    }
                    break;
                case 13: // Add to downloads
                    // This group acts only when the cache service is bound; there is no intent
                    // fallback as in group 12.
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = this.playlist.getItem(index);
                        if (cacheItem != null) {
                            audioCacheService.download(cacheItem.uri);
                        }
                    }
                    break;
                case 19: // Delete from cache
                    if (this.playlist != null) {
                        AudioItem cacheItem = this.playlist.getItem(index);
                        if (cacheItem != null) {
                            if (audioCacheService == null) {
                                // Delete from the cache
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(cacheItem.uri);
                            }
                        }
                    }
                    break;
                case 14: // Play
                case 15: // Play stream
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    if (audioService != null && this.playlist != null) {
                        // Pause and stop apply only when the service is playing this same playlist
                        // and the chosen row is its current track.
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 18: // Delete file
                    if (audioService != null && this.playlist != null) {
                        // For the item being played, playback is reset and its cached size is
                        // zeroed; for any other item, only the cached size is zeroed, and only
                        // when the cache service is bound. The list is redrawn only if something
                        // changed.
                        boolean isPlayingItem = this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        boolean update = false;
                        if (isPlayingItem) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(this.playlist.getFileName(index), 0);

                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(this.playlist.getFileName(index), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            // Refresh the list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the item as consumed, even when a guard skipped
            // the action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the listening_to text as title (artist, album, year), using only the parts that are
     * present. For example, title Song, artist A, no album and year 1999 give Song (A, 1999); a
     * shown uri is appended after a space, and an item with no title falls back to its uri or an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                trackTitle = trackName;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += trackArtist;
                        if (hasAlbum) {
                            trackTitle += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle += trackAlbum;
                        if (hasYear) {
                            trackTitle += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (item.isUriShown()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                String audioUri = item.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    trackTitle = item.uri;
                } else {
                    trackTitle = "";
                }
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the write settings screen
        if (requestCode == 50) {
            // Request 50 is the write-settings screen opened by runWithWriteSettingsPermission; if
            // settings became writable and a request is pending, it continues into the storage
            // check, otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (this.pendingPermissionCode != -1 && this.pendingPermissionTrack != -1) {
                    runWithStoragePermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                this.pendingPermissionCode = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (M) there is no runtime write-settings permission, so writing is
        // assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Create the adapter the first time, else give it the current playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio222217));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore to a previously saved position in the list
        restoreListScroll();

        // Pending auto-play needs both a playlist and a bound service; otherwise the flags stay
        // set for onServiceConnected.
        if (this.playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                // An automatic initial play
                boolean refreshCompare = this.playlist.isSameAs(audioService.getPlaylist());
                // A track starts only if the service is stopped, or paused on a different
                // playlist, so a paused session of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !refreshCompare)) {
                    // Play track at specified index
                    playTrackAt(autoPlayTrack);
                }

                // We don't need auto-play later:
                this.autoPlayTrack = -1;
                this.playlistRefreshPending = false; // Even if true
            } else if (this.playlistRefreshPending) {
                // A refresh request is pending
                boolean refreshCompare = this.playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !refreshCompare)) {
                    // Play the first track
                    playTrackAt(0);
                }

                // We don't need auto-play later:
                this.playlistRefreshPending = false;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Continue with the ad load
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Repeats the content ad load from onCreate into the same layout.
        AdHelper.loadInto(this, contentAdLayout);
    }

    private SharedPreferences getAppPreferences() {
        // A named private preferences file holding the PLAYLIST_MODE and REPEAT_MODE values.
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlaylistOrder getPlayMode() {
        SharedPreferences pref = getAppPreferences();
        String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
        // A stored name must be a PlaylistOrder constant, as setPlayMode writes it; valueOf throws
        // IllegalArgumentException on any other string. With nothing saved, the order comes from
        // the playlist, then the service, then SEQUENTIAL.
        Playlist.PlaylistOrder order = savedMode != null ? Playlist.PlaylistOrder.valueOf(savedMode) : null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    private static Playlist.RepeatMode getRepeatModeForLoad() {
        // Every loaded or expanded playlist starts with repeat OFF.
        return Playlist.RepeatMode.OFF;
    }

    private void restoreListScroll() {
        final String listIndexPref = "listIndex";
        // getPreferences is private to this activity, and listIndex defaults to row 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int currentItem = pref.getInt(listIndexPref, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentItem);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved, and NO_POSITION (an empty list or no fully
            // visible row) is stored as 0.
            int current = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (current == RecyclerView.NO_POSITION) {
                current = 0;
            }

            // Save this position so it doesn't get lost
            final String listIndexPref = "listIndex";
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed = pref != null ? pref.edit() : null;
            if (ed != null) {
                ed.putInt(listIndexPref, current);
                if (this.playlist != null) {
                    // The playlist's playback state is stored by enum name with its current index,
                    // so playerState must be non-null here.
                    AudioService.PlaybackState mode = this.playlist.playerState;
                    ed.putString("playerState", mode.name());
                    ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and holds a playlist isSameAs this one; the
        // receivers and controls use it to ignore playback of other lists.
        return audioService != null && this.playlist != null && this.playlist.isSameAs(audioService.getPlaylist());
    }

    private void startRefreshAnimation() {
        // Expanding the Refresh item's action view shows the progress indicator; without the item
        // yet, the request is kept in progressWhenReady.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clearing progressWhenReady also cancels a request that was deferred until the menu existed.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void syncPlaybackUi() {
        // Only updates the UI when the service is playing this playlist. The title is set only
        // when the view was dropped (as playTrackAt does), and the ticker's old callback is
        // removed before a new one is posted so only one update loop runs.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                // Set the progress indicator
                int length = audioService.getPosition();
                setTimeText((length != -1) ? TimeFormatter.format(length) : "0:00");

                // Keep the time updating while playing
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressRunner);
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                // Nothing is loaded
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service shows the pause button only when it is playing this playlist;
        // otherwise the play button is shown. Exactly one of the two is visible.
        playing = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hands a new playlist to the service without losing its place. If the service's list isSameAs
     * the new one but is not equal to this.playlist, the service's current track is found in the
     * new list by its index or, failing that, by item and then by file uri. A service list that is
     * not the same playlist stops the hand-off, while a service with no playlist simply receives
     * the new one.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is searched for in the new list, and
                    // -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show the right play
                // or pause status.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // trackInfoItem is saved only while a fetch is running, so onCreate can tell a pending
        // fetch from a finished one.
        if (this.trackInfoItem != null) {
            outstate.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outstate.putString("LastBad7Html", this.lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise no TrackInfoScrollY key is saved and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // Get the scrollY position of the dialog content
            View scrView = trackInfoView.findViewById(R.id.scrollview);
            if (scrView != null) {
                trackInfoScrollY = scrView.getScrollY();
                outstate.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", this.trackInfoTitle);
        outstate.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outstate.putString("TrackInfoArtist", this.trackInfoArtist);
        outstate.putString("TrackInfoYear", this.trackInfoYear);
        outstate.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", this.trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outstate.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outstate.putString("StatusText", this.statusText);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // The request codes are the menu groups set by runWithStoragePermission; group 3 becomes
        // sound type 4. A denied request or empty results do nothing, and the pending request is
        // cleared in every case, including codes passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mark the current place in the playlist
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are rechecked: an EXPANDED status asks for a fresh
        // expansion, while SAVED reloads the file if it is less than a day old (86400000 ms).
        if (this.playlistExpandable) {
            AdHelper.resume();

            // Check the status of the playlist.
            PlaylistStatus status = Radio222217_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist if it is less than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindServiceIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            bindServiceIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(bindServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Get intents from AudioService
        if (audioServiceReceiver == null) {
            // Register a receiver to get intents with specific actions
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Get SetRingtoneService intents
        if (ringtoneReceiver == null) {
            // Register a receiver to get intents with specific actions
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Get PlaylistManager intents
        if (playlistReceiver == null) {
            // Register a receiver to get intents with specific actions
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure we have the current playback state
        syncPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * playback, in the background, and returns whether anything changed so onPostExecute can
     * redraw the list. The activity field must be set before execute, and the loops stop early
     * once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio222217 activity;

        @Override
        protected final void onCancelled() {
            // Nothing to clean up here
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns true if any cache item status was changed
            Playlist currentPlaylist = activity.playlist;
            boolean modified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean isWifiConnected = NetworkState.isWifi();
                boolean isNetworkConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Playback states are reconciled only when the service is playing this
                    // playlist; otherwise the empty item is the comparison target and no row
                    // counts as current.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String fileName = listItem.uri;
                            boolean isCurrentItem = listItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(fileName)) {
                                // Examine the status of the item
                                CacheItem item = activity.audioCacheService.getItem(fileName);
                                // A finished record whose file isCached cannot confirm is marked
                                // unfinished, so the row no longer shows as downloaded.
                                if (item.finished) {
                                    boolean downloaded = false;
                                    if (isWifiConnected && Radio222217.isCached(activity, item.file)) {
                                        downloaded = true;
                                    }
                                    if (!downloaded) {
                                        // The file is gone, so it is no longer finished
                                        activity.audioCacheService.setItemFinished(fileName, false);
                                        modified = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state is DOWNLOADED, but the file might have been deleted
                                    boolean downloaded = false;
                                    if (isWifiConnected && Radio222217.isCached(activity, item.file)) {
                                        downloaded = true;
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setItemFinished(fileName, true);
                                    } else {
                                        // Clear the state so we know it is not downloaded anymore
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // Restart queued downloads when the network is available
                                CacheItem.CacheState state = item.state;
                                // Queued items restart downloading once the network is connected,
                                // but only for cacheable, non-live items.
                                if (isNetworkConnected && state == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(listItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // The item is marked as playing but is not the current track
                                    if (!playing || !isCurrentItem) {
                                        // Clear the status
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            if (playing) {
                                if (isCurrentItem) {
                                    // Confirm the current play or pause status
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheState playState = activity.audioService.isStreaming()
                                                ? CacheItem.CacheState.STREAMING
                                                : CacheItem.CacheState.PLAYING;
                                        activity.audioCacheService.setItemStatus(fileName, playState);
                                        modified = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.PAUSED);
                                        modified = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The service isn't bound, but we still need to check the audio files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.containsItem(fileName)) {
                                // Examine the status of the item
                                CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
                                if (cacheItem.finished) {
                                    boolean downloaded = false;
                                    if (isWifiConnected && Radio222217.isCached(activity, cacheItem.file)) {
                                        downloaded = true;
                                    }
                                    if (!downloaded) {
                                        activity.audioCacheService.setItemFinished(fileName, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The state is DOWNLOADED, but the file might have been deleted
                                    boolean downloaded = false;
                                    if (isWifiConnected && Radio222217.isCached(activity, cacheItem.file)) {
                                        downloaded = true;
                                    }
                                    if (downloaded) {
                                        activity.audioCacheService.setItemFinished(fileName, true);
                                    } else {
                                        // Clear the state so we know it is not downloaded anymore
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object data) {
            // doInBackground returns a Boolean, and the list is redrawn only when the task was not
            // cancelled and something changed.
            Boolean swapAll = (Boolean) data;
            if (!isCancelled()) {
                if (swapAll && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    static boolean isCached(Radio222217 activity, String path) {
        // Requires a bound cache service and a non-empty path, and checks that a file exists at
        // the location the service maps the path to.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getItemPath(path)).exists();
    }

    @Override
    public void onDestroy() {
        // The blinking is stopped, the info fetch is cancelled and the service reference is
        // dropped, so no callback touches this activity after destruction.
        blinkRunner.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (this.playlistExpandable
                && !Radio222217_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task if running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio player service if bound
        if (serviceBound) {
            // Both bind flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove the playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The ticker is stopped and cached views are dropped, so later lookups find views again
        // when the activity returns; stopping the animation also clears any deferred request.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunner);
        // Remove references to views
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void expandPlaylist() {
        // Ask the PlaylistManager to refresh the playlist with the latest audio content.
        // Any changes to the Playlist Manager's active playlist will be reported by a broadcast.
        Intent intent = new Intent(
                "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio222217_PlaylistManager.class);

        // A seed playlist with the same key, source, order and repeat as the resource-built list
        // is published through the manager's static setter before the intent starts. The manager
        // then fills it from the four resource arrays, saves it to the JSON file, and reports
        // PLAYLIST_EXPANDED.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222217/radio_playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlayMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = this.getClass().getName();
        Radio222217_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222217_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222217_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222217_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222217_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222217_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Turn on refresh menu items
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent(
                "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.action.SAVE",
                null,
                this,
                Radio222217_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222217_playlist.json");
        // The manager takes the playlist from its static slot, so it must be set before the SAVE
        // intent is started.
        Radio222217_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Ask the PlaylistManager to load the saved playlist.
        // The result will be reported by a broadcast.
        Intent intent = new Intent(
                "com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.action.LOAD",
                null,
                this,
                Radio222217_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222217_playlist.json");
        // The manager loads the file only if it is not older than maxAgeMillis and reports
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an expansion in the
        // receiver.
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder. The controls are refreshed, and the
            // time counter starts blinking if this playlist is paused.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Make sure we have the current playback state
            syncPlaybackUi();

            // Blink the time counter if our playlist is paused
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives ours; if it already holds
                // the same playlist, the activity switches to the service's copy so index and
                // state match what is playing.
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(serviceList)) { // if playlist is still the current list
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Show the service's copy of the playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Play something?
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    // Won't need this any more
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrackAt(0);
                    playlistRefreshPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;

            // The cache service is pointed at its data file and asked to load this activity's own
            // cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222217_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingAd = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        // Local broadcast receiver for the music service
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // list's playback does not change these controls.
            if (!isPlaylistActive()) {
                return; // This playlist isn't playing
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                int typeInt = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name; valueOf throws on null or
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button, stops any blinking with
                    // the counter left visible, and resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);

                        // Stop blinking and show the time counter
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Stopped: {
                        // Set the progress to 0
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // Paused shows the play button and starts the blinking counter; the Playing
                    // and Stopped branches stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start(); // start blinking
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so each shows its current play status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // Intent received when we start playing something new or when we seek
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0; without a seek bar only the time
                    // text is updated.
                    int location = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(location);
                    setTimeText(TimeFormatter.format(location));
                } else {
                    int location = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(location));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Intent received when we start playing something new
                String title = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder, and a non-empty title arriving
                // while stopped is blanked unless the status already shows the placeholder.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    // Clear the title while stopped
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title area; a null message leaves the title unchanged.
                String message = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        // Local broadcast receiver for the playlist manager
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // adoptServicePlaylist is computed before the playlist field is replaced because it
            // compares the service's list with the old playlist. The loaded list then gets repeat
            // OFF and the saved order, is handed to the service and shown, and is saved back.
            if ("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the new playlist to the service if it has none or is playing ours
                boolean adoptServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve order and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.PlaylistOrder playMode = getPlayMode();

                Playlist newPlaylist = Radio222217_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playMode;
                    adoptPlaylist(playlist); // Tell the service about the new playlist

                    // Update the display
                    refreshList();

                    // Save the new playlist
                    savePlaylist();

                    if (adoptServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the play/pause button and seek progress if the current track is playing
                    syncPlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start(); // start blinking
                            }
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist was found, so we ask the PlaylistManager to expand it
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Give the new playlist to the service if it has none or is playing ours
                boolean adoptServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve order and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.PlaylistOrder playMode = getPlayMode();

                Playlist newPlaylist = Radio222217_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playMode;
                    adoptPlaylist(playlist); // Tell the service about the new playlist

                    // Update the display
                    refreshList();

                    if (adoptServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Remove the animation
                stopRefreshAnimation();
            } else if ("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.galrara.ritmo957cubaton.Radio222217.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING acts, by
                // stopping the refresh animation.
                String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        // Local broadcast receiver for the SetRingtoneService

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the sound was set
            } else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do on error
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * The shared checker behind isParentReachable.
     */
    private static ParentActivityChecker parentChecker = new ParentActivityChecker();
}
