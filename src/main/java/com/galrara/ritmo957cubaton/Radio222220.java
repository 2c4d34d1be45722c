/*
 * Drives a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, mostly by starting that service with action
 * intents. The playlist comes either straight from resource arrays in onCreate or from
 * Radio222220_PlaylistManager. The manager's LOAD, EXPAND and SAVE results arrive as local
 * broadcasts, and PlaylistManagerReceiver turns them into a new playlist merged with the service's
 * state. AudioService broadcasts update the title, time, seek bar and buttons. Binding and
 * receiver registration happen in onStart and are undone in onStop; track info, ringtone and cache
 * actions start from context menu items.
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

/**
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row clicks and row context menus, so refreshList passes this three times to PlaylistAdapter.
 */
public class Radio222220 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * a fixed key.
     */
    private static AndromoActivity.ParentActivityChecker parentResolver = new AndromoActivity.ParentActivityChecker();

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Radio222220_activity_title );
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
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities come from a shared string array resource rather than
        // being listed in code.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.check( this, "material" );
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Set in onCreate and used to register receivers in onStart and unregister them in onStop;
     * LocalBroadcastManager delivers only within this process.
     */
    private LocalBroadcastManager broadcastManager;

    // The AudioService that manages media playback.
    private AudioService audioService;

    /**
     * Each receiver is created in onStart only while its field is null, and onStop unregisters it
     * and sets it back to null, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set only by cacheConnection; while it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Follows the cache service connection: set on connect, cleared on disconnect.
     */
    private boolean cacheBound;

    // The toolbar color
    private int toolbarColor;

    // The playlist
    private Playlist playlist;

    // The current index in the playlist
    int currentIndex = -1;

    // The current status text in the top bar
    private String statusText;

    // The type of playback
    private PlayerType playbackMode = PlayerType.STREAM;

    // The main ListView
    protected RecyclerView recyclerView;

    // The view that manages the list items
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader actionHandler;

    // The track info task and the track whose info is being read
    // (does not persist across device rotations)
    TrackInfoTask trackInfoTask;
    /**
     * Set just before showDialog(3) and cleared by showTrackInfo, by the asset error path and by
     * cancelling the progress dialog. It is also saved in the bundle. Managed dialogs are re-shown
     * by the framework after recreation, and onPrepareDialog(3) then restarts the fetch from this
     * restored item.
     */
    AudioItem gettingTrackInfo;

    // Flag indicating whether the track info dialog is showing or not
    boolean showingTrackInfo;

    // Track info and its scroll position
    private View trackInfoView;
    /**
     * These strings fill the track info dialog (id 2). They are set by showTrackInfo or the asset
     * error path, written to the bundle and read back in onCreate. A null or empty value hides
     * that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Captured from the dialog's ScrollView in onSaveInstanceState while the dialog is open, reset
     * to 0 for each newly shown track, and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    // Set while the instance is retained across a configuration change
    private boolean retainingInstance;

    // Flag to indicate whether the playlist can be expanded
    private boolean playlistExpandable;

    // Flag to indicate auto-play is pending
    private boolean autoPlayPending;

    // The refresh action bar icon; may be animated
    private MenuItem refreshMenuItem;

    // Flag we need set because creating the refresh menu item can take
    // longer than getting a response from loading or expanding the playlist.
    private boolean startProgressWhenReady;

    // Flag indicating the refresh action bar item is needed
    private boolean needRefreshAction;

    // The progress bar
    private SeekBar seekBar;

    // The time views
    private TextView currentTimeView;
    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it to null so the next lookup finds
     * the view again, and updatePlaybackUi rewrites the title only while this is null.
     */
    private TextView trackTitleView;

    // Control Buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Created on the thread that constructs the activity, so posted runnables run there. The track
     * info paths use it to touch dialogs and fields after a task listener has fired.
     */
    private final Handler handler = new Handler();

    // Stream URI for which no new stream metadata is fetched
    volatile String lastBadHtml;

    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Like ringtoneEnabled, each of these flags gates one context menu entry:
     * onCreateTrackContextMenu adds the entry, and onContextItemSelected handles its group, only
     * while the flag is true.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

    /**
     * Read by onCreateOptionsMenu to decide whether the share action is pinned to the toolbar or
     * removed from the menu.
     */
    private boolean hasShareMenuItem = false;

    /**
     * Lower-cases the fixed word and appends a suffix, which always gives radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // Display rotation at creation time
    private int rotation = -1;

    // Pending ringtone operation
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the app's sound kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingItemId the playlist position. Both survive a trip to the settings screen or the
     * permission prompt and are reset to -1 once the request finishes or is declined.
     */
    private int pendingItemId = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * (set back to -1) by onServiceConnected or refreshList, whichever reaches it first with a
     * service and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Reused by showToast, so a new message replaces the text of the current toast instead of
     * queuing another one.
     */
    private Toast toast = null;

    /**
     * toolbarTint keeps this initial value when applyToolbarColor is called with -1 and the theme
     * attribute does not resolve.
     */
    private int toolbarTint = - 0x20000001;
    private int toolbarAccent = - 0x20000001;

    /**
     * serviceBound follows the AudioService connection. bindRequested stops onStart from binding
     * again while an earlier bind is pending. onStop resets both when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Cancelled and set to null in onStop.
     */
    private PlaylistSyncTask playlistSyncTask;

    /**
     * The connection to AudioService. On connect it refreshes the UI, reconciles the activity's
     * playlist with the service's playlist, and then runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder serviceBinder )
        {
            // The binder is cast to ServiceBinder, and the service it holds is read once and kept
            // in audioService for all later calls.
            audioService = (AudioService) ( (ServiceBinder) serviceBinder ).service.get();
            serviceBound = true;

            // Update the pause and stop buttons
            updatePlaybackUi();

            // Blink the time while paused
            if( audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
            {
                startBlinking();
            }

            // Playlist reconciliation and auto-play need both a playlist and a service; otherwise
            // only the UI refresh above happens.
            if( playlist != null && audioService != null )
            {
                // If the service's playlist is the same playlist as this activity,
                // use the service's playlist so its playerState is kept
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist counts as not loaded and receives ours. A
                // non-empty playlist that is a different list is left alone, so playback started
                // for another list keeps running.
                if( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if( playlist.isSameAs( servicePlaylist ) )
                    {
                        // Use the service's playlist as our own
                        playlist = servicePlaylist;
                        // Both branches that share a playlist with the service also set playerType
                        // to 3 and turn auto-start off.
                        audioService.playerType = 3;
                        audioService.setAutoStart( false );

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.setPlaylist( servicePlaylist );
                        }
                    }
                }
                else
                {
                    // Playlist not loaded on the service
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );
                }

                // A track requested by the launching intent wins over the generic auto-play flag,
                // and both are cleared so the request runs once. Example: AutoPlayTrack 2 plays
                // index 2 and leaves autoPlayTrack at -1.
                if( autoPlayTrack >= 0 )
                {
                    playTrack( autoPlayTrack );

                    autoPlayTrack = - 1;
                    autoPlayPending = false;
                    return;
                }
                if( autoPlayPending )
                {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName className, IBinder serviceBinder )
        {
            // Get a handle to the AudioCacheService
            audioCacheService = (AudioCacheService) ( (ServiceBinder) serviceBinder ).service.get();
            cacheBound = true;

            // Sets the audio cache file name first, then asks the service to read this screen's
            // own metadata cache file.
            audioCacheService.setCurrentFile( "audio_cache.dat" );

            // Read in any cached metadata
            audioCacheService.requestCacheLoad( "Radio222220_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName className )
        {
            cacheBound = false;
            actionHandler = null;
        }
    };

    /**
     * Blinks the current time view by swapping its visibility between INVISIBLE and VISIBLE.
     */
    private BlinkTimer titleBlinker = new BlinkTimer( new Runnable()
    {
        @Override
        public void run()
        {
            // The time view may still be unknown until setCurrentTime has found it. Each tick
            // flips its visibility; the first tick hides it, because titleBlinkVisible starts
            // false.
            if( currentTimeView != null )
            {
                currentTimeView.setVisibility( titleBlinkVisible
                        ? TextView.VISIBLE
                        : TextView.INVISIBLE );
                titleBlinkVisible = ! titleBlinkVisible;
            }
        }
    } );

    // Flag indicating if blink label is visible
    private boolean titleBlinkVisible = false;

    // A Runnable for updating the position
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-posts itself every 1000 ms only while the service reports playing, so the chain
            // ends on its own on pause or stop. updatePlaybackUi removes a pending copy before
            // posting, which keeps a single chain.
            if( audioService != null )
            {
                if( seekBar != null )
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the seek bar receives -1 as is,
                    // and the time text shows 0:00.
                    if( position != - 1 )
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( TimeFormatter.format( position ) );
                    }
                    else
                    {
                        seekBar.setProgress( position );
                        setCurrentTime( "0:00" );
                    }

                    // Schedule another update while playing
                    if( audioService.isPlaying() )
                    {
                        // With a seek bar the next tick is posted on the seek bar, otherwise on
                        // the time view; onStop removes callbacks only from the time view.
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                    return;
                }

                // Without a seek bar, only the time text is updated.
                int position = audioService.getPosition();
                if( position != - 1 )
                {
                    setCurrentTime( TimeFormatter.format( position ) );
                }
                else
                {
                    setCurrentTime( "0:00" );
                }

                if( audioService.isPlaying() )
                {
                    // The playback is running; schedule another update
                    currentTimeView.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // Sets up views and restores saved state, then decides where the playlist comes from;
        // binding to the service is left to onStart.
        super.onCreate( savedInstanceState );
        // Instantiate a manager for local broadcast listeners
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio222220_activity_title );

        // Inflate the other layouts; stubs are already in the XML
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        // The controls stub is replaced by the radio controls layout; NO_ID lets the inflated root
        // keep its own id instead of taking the stub's inflated id.
        if( stub != null )
        {
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId( View.NO_ID );
            View inflated = stub.inflate();
            if( inflated == null )
            {
                // Didn't get inflated; make sure it's hidden
                stub.setVisibility( View.GONE );
            }
        }

        // Instantiate the play button
        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        // Each button is looked up only if not already set, and is wired to onClick when found. A
        // layout without a button leaves it null, and updatePlayControls checks for null before
        // using it.
        if( playButton != null )
        {
            playButton.setOnClickListener( this );
        }

        // Instantiate the pause button
        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if( pauseButton != null )
        {
            pauseButton.setOnClickListener( this );
        }

        // Instantiate the stop button
        if( stopButton == null )
        {
            stopButton = (ImageButton) findViewById( R.id.stop );
        }

        if( stopButton != null )
        {
            stopButton.setOnClickListener( this );
        }

        // Unlike the buttons, the recycler is used without a null check, so the layout must
        // contain it.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        boolean isShowingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys here must match those in that method
        // exactly.
        if( savedInstanceState != null )
        {
            // Restore track info values from Bundle
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // A track info fetch that was still in progress also counts as showing track info. The
            // playlist load below then asks for a max age of 0 instead of one day.
            isShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if( gettingTrackInfo != null )
            {
                isShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null )
            {
                // Puts the saved status line back into the title view at once.
                setTrackTitle( statusText );
            }

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        // If there are auto-play extras on the intent, handle them
        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not replay the auto-play
        // request.
        if( intent != null && savedInstanceState == null )
        {
            // Pick up any auto-play intent extras
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }

        // Now reset auto-play flag
        autoPlayPending = false;

        // If the playlist manager is idle, the playlist source is chosen now. Otherwise a load or
        // expansion is already running, and its result reaches PlaylistManagerReceiver.
        if( ! Radio222220_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            // wasExpanded looks at the track types and files arrays. True means the list comes
            // through the manager and the refresh action is offered.
            playlistExpandable = Playlist.wasExpanded( this,
                    R.array.Radio222220_track_types, R.array.Radio222220_track_files );

            if( playlistExpandable )
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is accepted; while
                // track info was showing, 0 is passed instead.
                loadPlaylist( ! showingTrackInfo && ! isShowingTrackInfo ? 86400000L : 0L );
            }
            else
            {
                // Static case: the playlist is built here from the four parallel resource arrays,
                // with the same key as the expanded one, repeat off and the saved order.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.key = "Radio222220/radio_playlist_22";
                Playlist.PlaylistExpander withResources = expander.addTracks( this,
                        R.array.Radio222220_track_files,
                        R.array.Radio222220_track_titles,
                        R.array.Radio222220_track_descriptions,
                        R.array.Radio222220_track_types );
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.order = getPlaylistMode();
                withResources.repeat = Playlist.RepeatMode.OFF;
                withResources.ownerClass = getClass().getName();

                this.playlist = withResources.build();
                refreshList();
            }
        }
        else
        {
            if( savedInstanceState == null )
            {
                // On a fresh start the two flags are computed again; after recreation they were
                // already restored from the bundle.
                needRefreshAction = playlistExpandable = Playlist.wasExpanded( this,
                        R.array.Radio222220_track_types, R.array.Radio222220_track_files );
            }
            // A running expansion gets the refresh animation; if the menu does not exist yet,
            // startRefreshAnimation only sets the flag.
            if( Radio222220_PlaylistManager.isExpanding( this ) )
            {
                startRefreshAnimation();
            }
        }

        // Turn on volume controls for this activity
        setVolumeControlStream( android.media.AudioManager.STREAM_MUSIC );

        LinearLayout adContainer = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.loadInto( this, adContainer );

        WindowManager wm = (WindowManager) getSystemService( WINDOW_SERVICE );
        Display d = wm.getDefaultDisplay();
        if( d != null )
        {
            rotation = d.getRotation();
        }

        // -1 tells applyToolbarColor to read the tint from the theme.
        applyToolbarColor( - 1 );
    }

    /**
     * A tint of -1 means use the text color of the toolbar theme style; any other value is used as
     * given. The accent is derived from the tint and the same style, falling back to the tint
     * itself. Only the tint is applied: SRC_IN recolors the opaque pixels of the play, pause and
     * stop icons, and the title and time text take the same color.
     */
    private void applyToolbarColor( int tint )
    {
        if( tint == - 1 )
        {
            // If no tint was passed, use theme's tint color
            int tintAttr = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
            // An attribute id of 0 means the theme has no toolbar style, so the tint keeps its
            // previous value.
            if( tintAttr != 0 )
            {
                tint = ThemeUtils.getTextColor( ThemeUtils.getStyle( this, tintAttr ) );

                // Save this color for later
                toolbarTint = tint;
            }
        }
        else
        {
            // Toolbar color wasn't -1, so just save that value
            toolbarTint = tint;
        }

        // Now derive toolbar accent color from tint
        toolbarAccent = toolbarTint;
        int accentAttr = ThemeUtils.resolveAttr( this, R.attr.toolbar_theme );
        if( accentAttr != 0 )
        {
            toolbarAccent = ThemeUtils.getAccentColor( ThemeUtils.getStyle( this, accentAttr ), toolbarTint );
        }

        View playIcon = findViewById( R.id.play );
        ImageView icon;

        if( playIcon != null )
        {
            icon = (ImageView) playIcon;
            icon.setColorFilter( toolbarTint, PorterDuff.Mode.SRC_IN );
        }

        // Apply tint color to pause icon
        View pauseIcon = findViewById( R.id.pause );

        if( pauseIcon != null )
        {
            icon = (ImageView) pauseIcon;
            icon.setColorFilter( toolbarTint, PorterDuff.Mode.SRC_IN );
        }

        // Apply tint color to track title text view
        TextView titleView = (TextView) findViewById( R.id.track_title );
        if( titleView != null )
        {
            titleView.setTextColor( toolbarTint );
        }

        // Apply tint color to time text view
        View timeView = findViewById( R.id.time_current );
        if( timeView != null )
        {
            TextView timeTextView = (TextView) timeView;
            timeTextView.setTextColor( toolbarTint );
        }

        // Apply tint color to stop icon
        View stopIcon = findViewById( R.id.stop );
        if( stopIcon != null )
        {
            icon = (ImageView) stopIcon;
            icon.setColorFilter( toolbarTint, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * A bgColor of -1 means no background color was delivered, so the controls keep their
     * background. The tint is applied in every case, and a tint of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int bgColor, int tint )
    {
        // Save the toolbar color for later
        if( bgColor != - 1 )
        {
            toolbarColor = bgColor;

            // Change the player controls color
            LinearLayout playerControls = (LinearLayout) findViewById( R.id.music_controls );
            if( playerControls != null )
            {
                playerControls.setBackgroundColor( toolbarColor );
            }
        }

        applyToolbarColor( tint );
    }

    /**
     * Both optional items are settled at inflation time from flags: share is pinned or removed,
     * and refresh is kept only while needRefreshAction is true.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if( hasShareMenuItem )
        {
            MenuItem item = menu.findItem( R.id.share );
            if( item != null )
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if( item != null )
                {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
        {
            // Remove the menu item entirely
            menu.removeItem( R.id.share );
        }

        if( needRefreshAction )
        {
            // The playlist can be expanded or saved; show the refresh item
            refreshMenuItem = menu.findItem( R.id.refresh );

            // startRefreshAnimation may have run before this menu existed and left
            // startProgressWhenReady set. Calling it now that refreshMenuItem is known expands the
            // action view and clears the flag.
            if( startProgressWhenReady )
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // The playlist cannot be expanded or saved, so remove the menu item
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    @Override
    public void onDelayedAdLoad()
    {
        // After the base class handles the delayed ad callback, the ad is loaded again into the
        // same container.
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.loadInto( this, adContainer );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // True means the item was handled here; otherwise the base class gets it in the return
        // statement.
        boolean result = false;
        String toastText;
        switch( item.getItemId() )
        {
        case R.id.goto_current_track:
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG )
                    .show();
            result = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshList can scroll back to it
            // once the expanded list arrives.
            saveListState();

            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
            break;

        case R.id.repeat_mode_all:
            if( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                result = true;
            }
            break;

        case R.id.repeat_mode_off:
            if( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.OFF, null );
                result = true;
            }
            break;

        case R.id.repeat_mode_single:
            if( playlist != null )
            {
                setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                result = true;
            }
            break;

        case R.id.share:
            // The text starts empty. When the service is active, it becomes the current title,
            // unless that title is the no_track placeholder, followed by a space and the item's
            // uri when the item shows its uri. Example: title T with a shown uri U gives
            // listening_to(T), a space, then U.
            toastText = "";
            if( audioService != null && audioService.isActive() )
            {
                String currentTitle = audioService.getCurrentTitle();
                if( currentTitle != null && currentTitle.length() > 0 &&
                        ! currentTitle.equals( getString( R.string.no_track ) ) )
                {
                    toastText = getString( R.string.listening_to, currentTitle );
                }

                AudioItem item1 = audioService.getCurrentItem();
                if( item1 != null && item1.isUriShown() )
                {
                    if( toastText.length() > 0 )
                    {
                        toastText += " ";
                    }
                    toastText += item1.uri;
                }
            }
            else if( playlist != null && playlist.getCurrentIndex() != - 1 )
            {
                // Without an active service, the playlist's current item is described by
                // getNowPlayingText.
                toastText = getNowPlayingText( playlist.getCurrentItem() );
            }
            // Last resort: the default title for currentIndex.
            if( toastText.length() == 0 )
            {
                toastText = getString(
                        R.string.listening_to,
                        DefaultTitles.getTitle( this, currentIndex ));
            }

            Intent sendIntent = new Intent( Intent.ACTION_SEND );
            sendIntent.setType( "text/plain" );
            sendIntent.putExtra( Intent.EXTRA_TEXT, toastText );
            startActivity( sendIntent );
            result = true;
            break;

        case R.id.shuffle_mode_off:
            // Switches the order without a toast; result stays false for both shuffle items.
            setPlaylistMode( Playlist.PlaylistOrder.SEQUENTIAL, null );
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode( Playlist.PlaylistOrder.SHUFFLE, null );
            break;

        case R.id.stop:
            // Stop is sent as the service's stop action intent rather than a direct call.
            if( audioService != null )
            {
                Intent intent = new Intent( audioService.getStopAction(), null, this,
                        audioService.getClass() );
                startService( intent );
            }
            result = true;
            break;

        default:
            break;
        }

        return result || super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu( menu );
    }

    private void setPlaylistMode( Playlist.PlaylistOrder mode, String toastText )
    {
        // Applies the order to the activity's playlist and to the service's playlist, which may be
        // the same object. It then commits the value under PLAYLIST_MODE, so getPlaylistMode
        // returns it next time; commit writes synchronously.
        if( playlist != null )
        {
            playlist.order = mode;
        }

        Playlist pl = null;
        if( audioService != null )
        {
            pl = audioService.getPlaylist();
        }

        if( pl != null )
        {
            pl.order = mode;
        }

        SharedPreferences sharedPrefs = getAudioPreferences();
        if( sharedPrefs != null )
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", mode.name() );
                editor.commit();
            }
        }

        if( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }
    }

    /**
     * Shows a Toast with the given text.
     *
     * @param toastText the text to show
     */
    private void showToast( String toastText )
    {
        if( toastText != null && toastText.length() > 0 )
        {
            // One Toast is created lazily with empty text and reused; later calls only replace its
            // text and show it again.
            if( toast == null )
            {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }

            if( toast != null )
            {
                toast.setText( toastText );
                toast.show();
            }
        }
    }

    private void setRepeatMode( Playlist.RepeatMode mode, String toastText )
    {
        // Same pattern as setPlaylistMode, except the service takes the mode through setRepeatMode
        // and the value is stored under REPEAT_MODE.
        if( audioService != null )
        {
            audioService.setRepeatMode( mode );
        }

        if( playlist != null )
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences sharedPrefs = getAudioPreferences();
        if( sharedPrefs != null )
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if( editor != null )
            {
                editor.putString( "REPEAT_MODE", mode.name() );
                editor.commit();
            }
        }

        if( toastText != null && toastText.length() > 0 )
        {
            showToast( toastText );
        }
    }

    @Override
    public final void onTrackClicked( int position )
    {
        // Negative positions from the adapter are ignored; any other position goes straight to
        // playTrack.
        if( position < 0 )
        {
            return;
        }

        playTrack( position );

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu( ContextMenu menu, int position )
    {
        // Each item's id is the row position and its group names the action, so
        // onContextItemSelected can recover both. Example: long-pressing row 4 adds Track
        // Information with group 6 and id 4. Nothing is added for an invalid position.
        if( playlist != null && playlist.isValidIndex( position ) )
        {
            AudioItem item = playlist.getItem( position );
            if( item != null )
            {
                // Set the header title
                menu.setHeaderTitle( item.title );

                // Add "Track Information" item
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
            {
                // A missing item still gets a generic header, but no Track Information entry.
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }

            // Only enable "Ringtone" option if we have cellular radio
            if( ringtoneEnabled && hasCellularRadio() )
            {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if( notificationEnabled )
            {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if( alarmEnabled )
            {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if( shareEnabled )
            {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem menuItem )
    {
        Intent intent;
        // The position comes from the item id and the action from the group id. Handled groups
        // return true; an id of -1 and unknown groups go to the base class.
        int position = menuItem.getItemId();

        // Make sure we have a position to work with
        if( position == - 1 )
        {
            // No item selected; pass it up the chain
            return super.onContextItemSelected( menuItem );
        }

        int groupId = menuItem.getGroupId();

        switch( groupId )
        {
        case 6: // Track Info
            // Remembers the track and shows progress dialog 3; onPrepareDialog(3) then starts the
            // fetch for gettingTrackInfo.
            if( playlist != null )
            {
                AudioItem curTrack = playlist.getItem( position );
                if( curTrack != null )
                {
                    gettingTrackInfo = curTrack;
                    showDialog( 3 );
                }
            }
            break;

        case 1: // Ringtone
            // Groups 1 to 3 share one flow. With write-settings access they go straight to
            // setRingtoneWithPermission; otherwise the user is first asked to open the system
            // settings page, and the pending fields carry the request through.
            if( ringtoneEnabled )
            {
                if( canWriteSettings() )
                {
                    setRingtoneWithPermission( 1, position );
                }
                else
                {
                    requestWriteSettingsPermission( 1, position );
                }
            }
            break;

        case 2: // Notification sound
            if( notificationEnabled )
            {
                if( canWriteSettings() )
                {
                    setRingtoneWithPermission( 2, position );
                }
                else
                {
                    requestWriteSettingsPermission( 2, position );
                }
            }
            break;

        case 3: // Alarm sound
            if( alarmEnabled )
            {
                if( canWriteSettings() )
                {
                    setRingtoneWithPermission( 3, position );
                }
                else
                {
                    requestWriteSettingsPermission( 3, position );
                }
            }
            break;

        case 4: // Share
            // Shares text describing the selected row, not the track that is playing.
            if( shareEnabled )
            {
                intent = null;
                if( this.playlist != null )
                {
                    AudioItem item = this.playlist.getItem( position );
                    if( item != null )
                    {
                        String text = getNowPlayingText( item );
                        if( text.length() == 0 )
                        {
                            text = getString(
                                    R.string.listening_to,
                                    DefaultTitles.getTitle( this, currentIndex ));
                        }

                        intent = new Intent( android.content.Intent.ACTION_SEND );
                        intent.setType( "text/plain" );
                        intent.putExtra( android.content.Intent.EXTRA_TEXT, text );
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG ).show();
                    }
                }
                else
                {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG )
                            .show();
                }

                if( intent != null )
                {
                    startActivity( intent );
                }
            }
            break;

        case 11: // Download
            // Download and play. A PLAY intent for AudioService is built with the row index,
            // player type, playlist id, manager prefix, optional title and a playlist-load
            // PendingIntent. It is wrapped in a PendingIntent and handed to the cache service with
            // the item's uri. Live streams and non-cacheable items are skipped.
            if( this.playlist != null )
            {
                AudioItem item = this.playlist.getItem( position );
                if( item != null && item.isCacheable() && ! item.type.isLiveStream() )
                {
                    // RequestCodes.next() gives each PendingIntent built here its own request
                    // code. The system reuses an existing PendingIntent when both the request code
                    // and the intent match.
                    int requestId = RequestCodes.next();
                    Playlist pList = this.playlist;
                    String title = item.title;
                    Intent playIntent =
                            new Intent( "com.galrara.ritmo957cubaton.audio.action.PLAY", null, this,
                                    AudioService.class );
                    playIntent.putExtra( "com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position );
                    playIntent.putExtra( "com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3 );
                    if( pList != null )
                    {
                        playIntent.putExtra( "com.galrara.ritmo957cubaton.extra.PLAYLIST_ID",
                                pList.id );
                    }

                    // Make sure AudioService has its Playlist
                    playIntent.putExtra( "com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio222220_PlaylistManager.getActionPrefix() );

                    // Add the title when playing a file while downloading
                    if( title != null && ! title.isEmpty() )
                    {
                        playIntent.putExtra( "com.galrara.ritmo957cubaton.extra.TITLE", title );
                    }

                    // Add the fallback intent for loading the Playlist
                    Intent loadPlaylistIntent = Radio222220_PlaylistManager.createLoadIntent( this,
                            "Radio222220_playlist.json" );
                    playIntent.putExtra( "com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService( this, RequestCodes.next(), loadPlaylistIntent, 0 ) );

                    // Now wrap that Intent in a PendingIntent
                    PendingIntent startIntent = PendingIntent.getService( this,
                            requestId, playIntent, 0 );

                    if( startIntent != null )
                    {
                        // With the cache service bound the request is a direct call. Otherwise the
                        // same request goes out as a DOWNLOAD intent with autoplay on and the
                        // PendingIntent as an extra.
                        if( audioCacheService != null )
                        {
                            audioCacheService.downloadItem( item.uri, false,
                                    true, startIntent );
                        }
                        else
                        {
                            intent = new Intent(
                                    "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class );
                            intent.putExtra( "com.galrara.ritmo957cubaton.extra.FROM_URI",
                                    item.uri );
                            intent.putExtra( "com.galrara.ritmo957cubaton.extra.AUTOPLAY", true );
                            intent.putExtra(
                                    "com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT",
                                    startIntent );
                            startService( intent );
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        // Unable to create PendingIntent for AudioService
                        Toast.makeText( this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG ).show();
                    }
                }
            }
            break;

        case 12: // Download Only
            // Download only: same checks as group 11, but nothing is played afterwards, so the
            // intent path sends autoplay false.
            if( this.playlist != null )
            {
                AudioItem item = this.playlist.getItem( position );
                if( item != null && item.isCacheable() && ! item.type.isLiveStream() )
                {
                    if( audioCacheService == null )
                    {
                        intent = new Intent(
                                "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class );
                        intent.putExtra( "com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri );
                        intent.putExtra( "com.galrara.ritmo957cubaton.extra.AUTOPLAY", false );
                        startService( intent );
                    }
                    else
                    {
                        audioCacheService.download( item.uri );
                    }
                }
            }
            break;

        case 13: // Cancel Download
            // Cancelling needs the bound cache service; without it nothing happens.
            if( this.playlist != null && audioCacheService != null )
            {
                AudioItem item = this.playlist.getItem( position );
                if( item != null )
                {
                    audioCacheService.cancelDownload( item.uri );
                }
            }
            break;

        case 14: // Reset
        // Groups 14 and 15 both play the row through playTrack.
        case 15: // Play
            playTrack( position );

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16: // Pause
            // Pause and stop act only when the service holds this same playlist and the row can be
            // selected. The row is not passed on, so the service pauses or stops whatever it is
            // playing.
            if( audioService != null && this.playlist != null &&
                    this.playlist.isSameAs( audioService.getPlaylist() ) && this.playlist.canSelect( position ) )
            {
                audioService.playerType = 3;
                audioService.setAutoStart( false );

                intent = new Intent( audioService.getPauseAction(), null, this,
                        audioService.getClass() );
                startService( intent );
            }
            break;

        case 17: // Stop
            if( audioService != null && this.playlist != null &&
                    this.playlist.isSameAs( audioService.getPlaylist() ) && this.playlist.canSelect( position ) )
            {
                audioService.playerType = 3;
                audioService.setAutoStart( false );

                intent = new Intent( audioService.getStopAction(), null, this,
                        audioService.getClass() );
                startService( intent );
            }
            break;

        case 18: // Reset position
            // When the service plays this list, its playback is reset and the row's cached size
            // set to 0. Otherwise only the cached size is zeroed, and only if the cache service is
            // bound. The list is redrawn only when something was cleared.
            if( audioService != null && this.playlist != null )
            {
                boolean clearedPosition = false;
                if( this.playlist.isSameAs( audioService.getPlaylist() ) && this.playlist.canSelect( position ) )
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );

                    // Clear the AudioService's position
                    audioService.resetPlayback();

                    // Reset the cache for that item
                    if( audioCacheService != null )
                    {
                        audioCacheService.setItemSize(
                                this.playlist.getFileName( position ), 0 );
                    }
                    clearedPosition = true;
                }
                else if( audioCacheService != null )
                {
                    // Just reset the cache for that item
                    audioCacheService.setItemSize(
                            this.playlist.getFileName( position ), 0 );
                    clearedPosition = true;
                }

                if( clearedPosition )
                {
                    // Redisplay the list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19: // Delete from Cache
            // Deletion is a direct call when the cache is bound, otherwise a DELETE intent to
            // AudioCacheService.
            if( this.playlist != null )
            {
                AudioItem item = this.playlist.getItem( position );
                if( item != null )
                {
                    if( audioCacheService == null )
                    {
                        intent = new Intent(
                                "com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
                                getApplicationContext(),
                                AudioCacheService.class );

                        intent.putExtra( "com.galrara.ritmo957cubaton.extra.FROM_URI",
                                item.uri );
                        startService( intent );
                    }
                    else
                    {
                        audioCacheService.deleteItem( item.uri );
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected( menuItem );
        }

        return true;
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named private preferences file holding PLAYLIST_MODE and REPEAT_MODE; list position
        // and player state go to the activity-private preferences instead.
        return getSharedPreferences( "com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE );
    }

    /**
     * Returns the playlist mode.
     *
     * @return the PlaylistOrder.
     */
    private Playlist.PlaylistOrder getPlaylistMode()
    {
        // Order of preference: the saved name, then the activity's playlist, then the service,
        // then SEQUENTIAL.
        Playlist.PlaylistOrder result = null;
        SharedPreferences sharedPrefs = getAudioPreferences();
        String savedMode = sharedPrefs != null ? sharedPrefs.getString( "PLAYLIST_MODE", null ) : null;
        if( savedMode != null )
        {
            // valueOf throws IllegalArgumentException if the saved name is not a PlaylistOrder
            // constant.
            result = Playlist.PlaylistOrder.valueOf( savedMode );
        }
        if( result == null )
        {
            if( playlist != null )
            {
                result = playlist.order;
            }
            else if( audioService != null )
            {
                result = audioService.getPlaylistOrder();
            }
            else
            {
                result = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Restores the items scroll position.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences( MODE_PRIVATE );

        if( settings != null )
        {
            // Reads the listIndex written by saveListState, 0 if nothing was saved.
            int position = settings.getInt( "listIndex", 0 );
            if( layoutManager != null )
            {
                layoutManager.scrollToPosition( position );
            }
        }
    }

    private void saveListState()
    {
        if( layoutManager != null )
        {
            // Stores the first fully visible row; findFirstCompletelyVisibleItemPosition gives -1
            // when no row is fully visible, which is stored as 0. When a playlist exists, its
            // player state name and current index are stored as well. Nothing is saved before the
            // layout manager exists.
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if( position == - 1 )
            {
                position = 0;
            }

            // Save the list scroll position
            SharedPreferences settings = getPreferences( MODE_PRIVATE );
            if( settings != null )
            {
                SharedPreferences.Editor editor = settings.edit();
                if( editor != null )
                {
                    editor.putInt( "listIndex", position );
                    if( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );
                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, and the retained-instance mark is cleared.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only manager-backed lists react. EXPANDED status starts a new expansion, SAVED starts a
        // reload that accepts a file up to 24 hours old, and any other status does nothing.
        if( playlistExpandable )
        {
            AdHelper.resume();

            // Read the playlist status so we know if we need to
            // (1) expand the playlist, or
            // (2) load the playlist from the json file
            PlaylistStatus plStatus = Radio222220_PlaylistManager.readStatus( this );
            if( plStatus == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
                return;
            }
            if( plStatus == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves an expandable list unless the manager is already saving or expanding.
        if( playlistExpandable && ! Radio222220_PlaylistManager.isSavingOrExpanding( this ) )
        {
            savePlaylist();
        }

        if( playlistSyncTask != null )
        {
            playlistSyncTask.cancel( true );
            playlistSyncTask = null;
        }

        // Unbind from the service
        if( serviceBound )
        {
            // bindRequested is cleared together with serviceBound, so the next onStart binds
            // again.
            unbindService( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }

        // Cancel our local broadcast listeners
        if( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // Only callbacks posted on the time view are removed. The cached title view and seek bar
        // are dropped so they are looked up again.
        if( currentTimeView != null ) currentTimeView.removeCallbacks( progressUpdater );
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Stops the blinker and cancels any running track info fetch, then drops the service
        // reference.
        titleBlinker.stop();
        if( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as kept across a configuration change; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onSaveInstanceState( Bundle savedInstanceState )
    {
        // Writes the keys that onCreate reads back.
        super.onSaveInstanceState( savedInstanceState );

        if( gettingTrackInfo != null )
        {
            savedInstanceState.putParcelable( "GettingTrackInfo", gettingTrackInfo );
        }
        savedInstanceState.putString( "LastBad7Html", lastBadHtml );
        savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is refreshed from the live dialog only while it is showing; otherwise
        // TrackInfoScrollY is not written, and onCreate falls back to 0.
        if( showingTrackInfo && trackInfoView != null )
        {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
        savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
        savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
        savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
        savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );
        savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
        savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        savedInstanceState.putString( "StatusText", statusText );
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        // Runs each time dialog 2 or 3 is shown. For 2 it copies the trackInfo fields into the
        // inflated view; for 3 it starts a fresh fetch for gettingTrackInfo.
        switch( id )
        {
        case 2: // Show track info
            // trackInfoView is the view inflated by onCreateDialog(2). Each section (artist,
            // album, year, stream data, description) shows its heading, divider and text only when
            // its value is non-empty, and hides all three otherwise.
            if( showingTrackInfo )
            {
                if( trackInfoView != null )
                {
                    // Set the title for this dialog
                    TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if( titleTextView != null )
                    {
                        // An empty or null title shows track_has_no_title.
                        if( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            titleTextView.setText( trackInfoTitle );
                        }
                        else
                        {
                            titleTextView.setText( getString( R.string.track_has_no_title ) );
                        }
                    }

                    // Get references to the artist heading, artist line, and the artist text view
                    View artistHeadingView = trackInfoView
                            .findViewById( R.id.artist_heading );
                    View artistLineView = trackInfoView.findViewById( R.id.artist_line );
                    TextView artistTextView = (TextView) trackInfoView
                            .findViewById( R.id.artist_text );

                    if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if( artistHeadingView != null )
                        {
                            artistHeadingView.setVisibility( View.VISIBLE );
                        }
                        if( artistLineView != null )
                        {
                            artistLineView.setVisibility( View.VISIBLE );
                        }
                        if( artistTextView != null )
                        {
                            artistTextView.setText( trackInfoArtist );
                            artistTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( artistHeadingView != null )
                        {
                            artistHeadingView.setVisibility( View.GONE );
                        }
                        if( artistLineView != null )
                        {
                            artistLineView.setVisibility( View.GONE );
                        }
                        if( artistTextView != null )
                        {
                            artistTextView.setVisibility( View.GONE );
                        }
                    }

                    // Get references to the album heading, album line, and the album text view
                    View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
                    View albumLineView = trackInfoView.findViewById( R.id.album_line );
                    TextView albumTextView = (TextView) trackInfoView
                            .findViewById( R.id.album_text );

                    if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if( albumHeadingView != null )
                        {
                            albumHeadingView.setVisibility( View.VISIBLE );
                        }
                        if( albumLineView != null )
                        {
                            albumLineView.setVisibility( View.VISIBLE );
                        }
                        if( albumTextView != null )
                        {
                            albumTextView.setText( trackInfoAlbum );
                            albumTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( albumHeadingView != null )
                        {
                            albumHeadingView.setVisibility( View.GONE );
                        }
                        if( albumLineView != null )
                        {
                            albumLineView.setVisibility( View.GONE );
                        }
                        if( albumTextView != null )
                        {
                            albumTextView.setVisibility( View.GONE );
                        }
                    }

                    // Get references to the year heading, year line, and the year text view
                    View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
                    View yearLineView = trackInfoView.findViewById( R.id.year_line );
                    TextView yearTextView = (TextView) trackInfoView
                            .findViewById( R.id.year_text );

                    if( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if( yearHeadingView != null )
                        {
                            yearHeadingView.setVisibility( View.VISIBLE );
                        }
                        if( yearLineView != null )
                        {
                            yearLineView.setVisibility( View.VISIBLE );
                        }
                        if( yearTextView != null )
                        {
                            yearTextView.setText( trackInfoYear );
                            yearTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( yearHeadingView != null )
                        {
                            yearHeadingView.setVisibility( View.GONE );
                        }
                        if( yearLineView != null )
                        {
                            yearLineView.setVisibility( View.GONE );
                        }
                        if( yearTextView != null )
                        {
                            yearTextView.setVisibility( View.GONE );
                        }
                    }

                    // Get references to the shoutcast heading, shoutcast line, and the shoutcast
                    // text view
                    View shoutcastHeadingView = trackInfoView
                            .findViewById( R.id.shoutcast_heading );
                    View shoutcastLineView = trackInfoView
                            .findViewById( R.id.shoutcast_line );
                    TextView shoutcastTextView = (TextView) trackInfoView
                            .findViewById( R.id.shoutcast_text );

                    // This section shows the stream statistics block built by showTrackInfo, which
                    // sets it to an empty string when no stream info is available.
                    if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if( shoutcastHeadingView != null )
                        {
                            shoutcastHeadingView.setVisibility( View.VISIBLE );
                        }
                        if( shoutcastLineView != null )
                        {
                            shoutcastLineView.setVisibility( View.VISIBLE );
                        }
                        if( shoutcastTextView != null )
                        {
                            shoutcastTextView.setText( trackInfoShoutcast );
                            shoutcastTextView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if( shoutcastHeadingView != null )
                        {
                            shoutcastHeadingView.setVisibility( View.GONE );
                        }
                        if( shoutcastLineView != null )
                        {
                            shoutcastLineView.setVisibility( View.GONE );
                        }
                        if( shoutcastTextView != null )
                        {
                            shoutcastTextView.setVisibility( View.GONE );
                        }
                    }

                    // Get references to the description heading, description line, and the
                    // description text view
                    View descriptionHeadingView = trackInfoView
                            .findViewById( R.id.description_heading );
                    View descriptionLineView = trackInfoView
                            .findViewById( R.id.description_line );
                    TextView descriptionTextView = (TextView) trackInfoView
                            .findViewById( R.id.description_text );

                    if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if( descriptionHeadingView != null )
                        {
                            descriptionHeadingView.setVisibility( View.VISIBLE );
                        }
                        if( descriptionLineView != null )
                        {
                            descriptionLineView.setVisibility( View.VISIBLE );
                        }
                        if( descriptionTextView != null )
                        {
                            descriptionTextView.setText( trackInfoDescription );
                            descriptionTextView.setVisibility( View.VISIBLE );
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById( R.id.scrollview );

                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text. Only this branch reapplies trackInfoScrollY, so a dialog
                            // without a description opens at the top.
                            if( scrollView != null )
                            {
                                scrollView.post( new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                    else
                    {
                        if( descriptionHeadingView != null )
                        {
                            descriptionHeadingView.setVisibility( View.GONE );
                        }
                        if( descriptionLineView != null )
                        {
                            descriptionLineView.setVisibility( View.GONE );
                        }
                        if( descriptionTextView != null )
                        {
                            descriptionTextView.setVisibility( View.GONE );
                        }
                    }
                }
            }
            break;

        case 3: // Track Info in progress
        {
            // With no track to fetch (cancelled, or never set), the progress dialog is removed
            // further down.
            if( gettingTrackInfo != null )
            {
                final AudioItem trackItem = gettingTrackInfo;
                // For live streams, stream metadata is requested only when isNewHtml accepts the
                // uri, meaning it differs from lastBadHtml; otherwise the dialog opens at once
                // with empty stream info.
                if( trackItem.type.isLiveStream() )
                {
                    if( isNewHtml( trackItem.uri ) )
                    {
                        gettingTrackInfo = trackItem;

                        // Get the stream info
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoReady( StreamInfo info )
                            {
                                showTrackInfo( trackItem, info );
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask( listener );
                        // Kept in trackInfoTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        trackInfoTask = streamTask;
                        streamTask.execute( new String[] {trackItem.uri} );
                        return;
                    }
                    showTrackInfo( trackItem, StreamInfo.empty() );
                    return;
                }

                // Non-stream tracks read tag info from an asset or from the file uri, with one
                // shared listener.
                gettingTrackInfo = trackItem;

                // Get track's ID3 tag info
                TrackInfoTask.Listener listener =
                        new TrackInfoTask.Listener()
                {
                    @Override
                    public void onTrackInfoReady( StreamInfo info )
                    {
                        // StreamInfo.empty() marks missing tags. The file's title is used only when
                        // the item has no title of its own.
                        if( info != null && info != StreamInfo.empty() )
                        {
                            // Tag values are written into the AudioItem itself, and the tag title
                            // is used only when the item has no title.
                            trackItem.album = info.album;
                            trackItem.artist = info.artist;
                            trackItem.year = info.year;
                            if( trackItem.title == null || trackItem.title.length() == 0 )
                            {
                                trackItem.title = info.getStreamTitle();
                            }
                        }

                        // Stream info is passed as empty, so the dialog shows the item's own
                        // fields and no stream block.
                        showTrackInfo( trackItem, StreamInfo.empty() );
                    }
                };
                if( trackItem.isAsset() )
                {
                    // Get the ID3 tag info from the asset
                    AssetInfoTask assetTask = new AssetInfoTask( listener );
                    trackInfoTask = assetTask;
                    try
                    {
                        String assetPath = trackItem.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // Asset paths are prefixed by the playlist's folder when one is set.
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder leaves a.mp3.
                        String path = playlistFolder != null && ! "".equals( playlistFolder )
                                ? playlistFolder + "/" + assetPath
                                : assetPath;
                        // openFd throws IOException when it cannot open the asset, which leads to
                        // the fallback below.
                        assetTask.execute( new AssetFileDescriptor[] {getAssets().openFd( path )} );
                        return;
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        // On failure, the progress dialog is replaced by the info dialog showing
                        // the item's title and description, with artist, album and year blank.
                        if( handler != null )
                        {
                            handler.post( new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog( 3 );
                                    trackInfoTitle = trackItem.title;
                                    trackInfoAlbum = "";
                                    trackInfoArtist = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = trackItem.description;

                                    showingTrackInfo = true;
                                    showDialog( 2 );
                                }
                            } );
                        }
                        return;
                    }
                }

                // Get ID3 tag info from file
                HtmlInfoTask fileTask = new HtmlInfoTask( listener );
                trackInfoTask = fileTask;
                fileTask.execute( new String[] {trackItem.uri} );
                return;
            }

            // Nothing to fetch; remove the Progress Dialog
            if( handler != null )
            {
                handler.post( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Remove the indeterminate progress dialog
                        removeDialog( 3 );
                    }
                } );
            }
        }
        break;
        }
    }

    /**
     * Shows the track info dialog with the given track and stream info.
     *
     * @param trackItem the AudioItem for the track
     * @param streamInfo the StreamInfo for the track
     */
    private void showTrackInfo( final AudioItem trackItem, final StreamInfo streamInfo )
    {
        // With trackInfoTask null, a late cancel of the progress dialog does nothing. The dialog
        // work is posted to the handler's thread.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if( handler != null )
        {
            handler.post( new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( 3 );

                    // StreamInfo.empty() is compared by reference as the marker for no data.
                    // Example: item title Station and stream title Song give Station, two line
                    // separators, then Song.
                    if( streamInfo != null && streamInfo != StreamInfo.empty() )
                    {
                        String eol = System.getProperty( "line.separator" );

                        if( streamInfo.getStreamTitle().length() > 0 )
                        {
                            trackInfoTitle = trackItem.title + eol + eol +
                                    streamInfo.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }

                        // Statistics block, one line each: online or offline, current and unique
                        // listeners, peak, maximum, then bitrate, joined by the platform line
                        // separator.
                        StringBuilder builder = new StringBuilder();
                        builder.append( getString( streamInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline ) ).append( eol );
                        builder.append( getString(
                                R.string.metadata_current_listeners,
                                streamInfo.currentListeners,
                                streamInfo.uniqueListeners ) ).append( eol );
                        builder.append( getString(
                                R.string.metadata_peak_listeners, streamInfo.peakListeners ) ).append(
                                eol );
                        builder.append( getString(
                                R.string.metadata_max_listeners, streamInfo.maxListeners ) ).append(
                                eol );
                        builder.append( getString(
                                R.string.metadata_bitrate,
                                streamInfo.bitrate ) );

                        trackInfoShoutcast = builder.toString();
                    }
                    else
                    {
                        // Track title
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album title, and year
                    trackInfoArtist = trackItem.artist;
                    trackInfoAlbum = trackItem.album;
                    trackInfoYear = trackItem.year;
                    trackInfoDescription = trackItem.description;

                    // A newly shown track always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );

                    isNewHtml( trackItem.uri );
                }
            } );
        }
    }

    /**
     * Builds the "listening to" text for the given item.
     */
    private String getNowPlayingText( AudioItem item )
    {
        // Details go in parentheses after the title, separated by commas, in the order artist,
        // album, year, skipping empty ones. Examples: Song with artist A and year 1999 gives Song
        // (A, 1999); album B alone gives Song (B); year alone gives Song (1999); no details gives
        // Song.
        String text = "";
        if( item != null )
        {
            String title = item.title;
            if( title != null && title.length() > 0 )
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if( hasArtist || hasAlbum || hasYear )
                {
                    String details = title + " (";
                    if( hasArtist )
                    {
                        details = details + artist;
                        if( hasAlbum )
                        {
                            details = details + ", " + album;
                        }
                        if( hasYear )
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if( ! hasAlbum )
                    {
                        if( hasYear )
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if( hasYear )
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When the item shows its uri, a space and the uri follow the title. A missing
                // title falls back to the uri alone; with neither, the format string receives an
                // empty string.
                text = item.isUriShown() ? ( title.length() > 0 ? title + " " : title ) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if( uri != null && uri.length() > 0 )
                {
                    text = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, text );
    }

    /**
     * Merges the state of the service's playlist into the given playlist and hands it to the service.
     */
    private void mergeServicePlaylist( Playlist newPlaylist )
    {
        // Nothing happens without a service or a new playlist. With no service playlist, the new
        // list is handed over directly below.
        if( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if( servicePlaylist != null )
            {
                Playlist.init();
                // If the service's playlist equals the activity's playlist field (callers set that
                // field to newPlaylist just before), index alignment is skipped. A service holding
                // some other list (not isSameAs) is left untouched and receives nothing.
                if( ! servicePlaylist.equals( (Object) playlist ) )
                {
                    if( ! servicePlaylist.isSameAs( newPlaylist ) )
                    {
                        return;
                    }

                    // Make sure the current index points to the same item
                    // between the newly loaded playlist and servicePlaylist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept if it still points at the service's current
                    // item. Otherwise that item is looked up in the new list, first as an item and
                    // then by uri. Example: the item at index 3 of the old list now sits at index
                    // 5, so 5 is set. An index of -1 or an invalid one leaves newPlaylist's index
                    // unchanged.
                    if( index == - 1 || ! AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if( audioItem != null )
                        {
                            index = newPlaylist.indexOf( audioItem );
                            if( index == - 1 )
                            {
                                index = newPlaylist.indexOfFile( audioItem.uri );
                            }
                        }
                        else
                        {
                            index = - 1;
                        }
                    }
                    if( newPlaylist.isValidIndex( index ) )
                    {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The playback state is copied even when alignment was skipped, and the service
                // then takes newPlaylist.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if( "com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals( action ) )
            {
            }
            else if( "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals( action ) )
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Maps AudioService broadcasts onto the player controls. Every action is ignored while
            // the service plays another playlist or none.
            String action = intent.getAction();

            // If the AudioService isn't playing anything on this playlist, ignore broadcasts
            if( ! isPlayingThisPlaylist() )
            {
                return;
            }

            if( "com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals( action ) )
            {
                String stateAsString = intent.getStringExtra( "com.galrara.ritmo957cubaton.extra.STATE" );
                intent.getIntExtra( "com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0 );
                // valueOf throws if the state extra is missing or unknown. The sender must always
                // include a valid AudioService.PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateAsString );

                switch( state )
                {
                // Preparing shows the service's title and the pause button, and zeroes the time
                // and the bar.
                case Preparing:
                    if( audioService != null )
                    {
                        setTrackTitle( audioService.getCurrentTitle() );
                    }
                    updatePlayControls( true );
                    stopBlinking();
                    if( seekBar != null )
                    {
                        // Looks better to start progress from scratch
                        seekBar.setProgress( 0 );
                    }
                    setCurrentTime( "0:00" );
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayControls( false );
                    stopBlinking();

                    // On stop the title is blanked, unless the status is null or already shows
                    // no_track.
                    if( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                    {
                        setTrackTitle( "" );
                    }
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayControls( true );
                    stopBlinking();
                    break;

                // Paused shows the play button and starts blinking the time.
                case Paused:
                    updatePlayControls( false );
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Redisplay the list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if( "com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Position updates use the SEEK_POSITION extra, 0 if absent; without a seek bar,
                // only the time text changes.
                if( seekBar != null )
                {
                    int seekPosition = intent.getIntExtra( "com.galrara.ritmo957cubaton.extra.SEEK_POSITION",
                            0 );
                    seekBar.setProgress( seekPosition );
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
                else
                {
                    int seekPosition = intent.getIntExtra(
                            "com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0 );
                    setCurrentTime( TimeFormatter.format( seekPosition ) );
                }
            }
            else if( "com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                String title = intent.getStringExtra( "com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT" );

                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // blanks the title instead, unless the status is null or already no_track, in
                // which case the incoming text is shown.
                if( title == null || title.length() == 0 )
                {
                    title = getString( R.string.no_track );
                }
                else if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped )
                {
                    // Don't reset title if "no track" is already shown
                    if( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) )
                    {
                        title = "";
                    }
                }

                // Show the status
                setTrackTitle( title );
            }
            else if( "com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if( "com.galrara.ritmo957cubaton.broadcast.ERROR".equals( action ) )
            {
                // An error message replaces the title; a missing message changes nothing.
                String msg = intent.getStringExtra( "com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE" );
                if( msg != null )
                {
                    setTrackTitle( msg );
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            // Handles the manager's results for this screen. Loaded and expanded lists replace the
            // activity's playlist, a missing saved list triggers an expansion, and an expansion
            // error stops the refresh animation.
            String action = intent.getAction();
            if( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // The service gets the new playlist if it has none or already plays this one
                boolean setServicePlaylist = audioService != null && ( audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs( playlist ) );

                // setServicePlaylist was computed above against the old playlist, before the field
                // is replaced. Repeat is reset to OFF, and the order is taken from preferences.
                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio222220_PlaylistManager.getLoadedPlaylist();
                if( newPlaylist != null )
                {
                    // Replace the playlist; now set its modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;

                    // The merge runs before the adapter refresh, so the rows show the service's
                    // current index and state; the list is then saved back through the manager.
                    mergeServicePlaylist( playlist );
                    refreshList();
                    savePlaylist();

                    // If the service had no playlist or was playing the old version of this list,
                    // it is given the new one explicitly.
                    if( setServicePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if( audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
                    {
                        startBlinking();
                    }
                }
            }
            else if( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // No saved playlist, so fire up the Playlist expander
                expandPlaylist();
            }
            else if( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                boolean setServicePlaylist = audioService != null && ( audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs( playlist ) );

                Playlist.RepeatMode repeatMode = RepeatMode_OFF();
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();

                Playlist newPlaylist = Radio222220_PlaylistManager.getLoadedPlaylist();
                if( newPlaylist != null )
                {
                    // Replace the playlist; now set its modes
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;

                    // Same as the loaded case but without a save, since expandPlaylist sets
                    // SAVE_AFTER_EXPANDING. The animation stops even when no playlist was
                    // delivered.
                    mergeServicePlaylist( playlist );
                    refreshList();

                    if( setServicePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                // Stop the refresh action if it's running
                stopRefreshAnimation();
            }
            else if( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                String status = intent.getStringExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS" );
                if( status != null )
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING has an effect.
                    PlaylistStatus code = PlaylistStatus.valueOf( status );
                    if( code == PlaylistStatus.ERROR_EXPANDING )
                    {
                        // Stop the refresh action if it's running
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    @Override
    public void onClick( View view )
    {
        if( view != null )
        {
            int viewId = view.getId();

            if( viewId == R.id.play )
            {
                // Play gives the service the activity's playlist and asks for its current index,
                // or 0 when there is no playlist. Without a known service, the click does nothing.
                if( audioService != null )
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;

                    Intent intent = new Intent( audioService.getPlayAction(), null,
                            this, audioService.getClass() );
                    intent.putExtra( "com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
                            ( playlist != null ) ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3 );

                    // Now start playing
                    startService( intent );

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if( viewId == R.id.pause )
            {
                if( audioService != null )
                {
                    Intent intent = new Intent( audioService.getPauseAction(), null,
                            this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if( viewId == R.id.stop )
            {
                if( audioService != null )
                {
                    Intent intent =
                            new Intent( audioService.getStopAction(), null,
                                    this,
                                    audioService.getClass() );
                    startService( intent );
                }
            }
            else if( viewId == R.id.prev )
            {
                // First check for a service control
                if( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent(
                            audioService.getPrevAction(),
                            null, this,
                            audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    // The service isn't playing this playlist, so move within the playlist
                    if( playlist != null )
                    {
                        // Moving locally only changes the playlist's current index and redraws the
                        // rows; nothing starts playing.
                        playlist.playPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if( viewId == R.id.next )
            {
                // First check for a service control
                if( isPlayingThisPlaylist() )
                {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null, this,
                            audioService.getClass() );
                    startService( intent );
                }
                else
                {
                    // The service isn't playing this playlist, so move within the playlist
                    if( playlist != null )
                    {
                        playlist.advance( Playlist.AdvanceReason.MANUAL );

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText( this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG ).show();
                    }
                }
            }
            else if( viewId == R.id.indicator_shuffle )
            {
                // Toggles between the two orders with a confirming toast, deciding from the saved
                // mode rather than the list's own field.
                if( getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL )
                {
                    setPlaylistMode( Playlist.PlaylistOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                }
                else
                {
                    setPlaylistMode( Playlist.PlaylistOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
                }
            }
            else if( viewId == R.id.indicator_repeat )
            {
                // The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, from the list's mode.
                switch( playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode_OFF() )
                {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                    break;

                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                    break;

                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                    break;

                default:
                    break;
                }
            }
        }
    }

    private Playlist.RepeatMode RepeatMode_OFF()
    {
        // Always OFF; used as the repeat mode for newly delivered lists and as the fallback when
        // the list has no mode.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Plays the track at the given index.
     *
     * @param index the 0-based track index
     */
    private void playTrack( int index )
    {
        // Sets the current index, then plays only when the adapter has an item at that index and
        // the service is known.
        if( playlist != null )
        {
            playlist.setCurrentIndex( index );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem( index ) : null;
        if( item != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoStart( false );

            Intent intent = new Intent( audioService.getPlayAction(), null, this,
                    audioService.getClass() );
            intent.putExtra( "com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index );
            startService( intent );

            // Update UI
            trackTitleView = null;

            // trackTitleView was set to null just above, so updatePlaybackUi rewrites the title.
            // If the service is not yet bound, the PLAY intent is reused as the bind intent, and
            // the UI refresh waits for onServiceConnected.
            if( ! serviceBound )
            {
                // Not bound yet; bind now
                bindRequested = true;
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
                return;
            }
            updatePlaybackUi();
        }
    }

    private boolean isNewHtml( String uri )
    {
        // True for any non-null uri other than lastBadHtml. Example: with lastBadHtml null, every
        // non-null uri counts as new.
        return uri != null && ! uri.equals( lastBadHtml );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        Dialog dialog;
        // Creates the two managed dialogs. Dialog 2 inflates audio_track_info and keeps the view
        // in trackInfoView for onPrepareDialog; dialog 3 is an indeterminate progress dialog.
        switch( id )
        {
        case 2: // Track info
            LayoutInflater inflater = LayoutInflater.from( this );
            trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
            AlertDialog.Builder dialogBldr = new AlertDialog.Builder( this );

            dialog = dialogBldr.a()
                    .setView( trackInfoView )
                    .a( new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dlg, int which )
                        {
                            // Closing the info dialog by button or by cancel clears
                            // showingTrackInfo, so it is not saved as showing.
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dlg )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();
            break;

        case 3: // Track info progress
        {
            ProgressDialog progressDialog = new ProgressDialog( this );
            dialog = progressDialog;

            progressDialog.setMessage( getString( R.string.getting_track_info ) );
            progressDialog.setIndeterminate( true );
            progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dlg )
                {
                    // Cancelling cancels a running fetch and removes the dialog, so it is created
                    // fresh next time. After showTrackInfo has cleared trackInfoTask, cancelling
                    // does nothing.
                    if( trackInfoTask != null )
                    {
                        trackInfoTask.cancel( true );
                        trackInfoTask = null;
                        gettingTrackInfo = null;

                        removeDialog( 3 );
                    }
                }
            } );
        }
        break;

        default:
            dialog = super.onCreateDialog( id );
            break;
        }

        return dialog;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Code 50 returns from the write-settings page opened in requestWriteSettingsPermission.
        // The pending request is replayed only if access is now granted, and dropped otherwise.
        if( requestCode == 50 ) // Request to write system settings
        {
            if( canWriteSettings() )
            {
                // Permission granted; apply the pending ringtone operation
                if( pendingRequestCode != - 1 && pendingItemId != - 1 )
                {
                    setRingtoneWithPermission( pendingRequestCode, pendingItemId );
                }
            }
            else
            {
                pendingRequestCode = - 1;
                pendingItemId = - 1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions,
            int[] grantResults )
    {
        // The request code is the app's sound kind that was passed to requestPermissions, mapped
        // here to RingtoneManager types. Example: code 3 with a grant calls setRingtone with
        // TYPE_ALARM. An empty or denied result sets nothing, and the pending fields are cleared
        // in every case.
        switch( requestCode )
        {
        case 1: // Storage permission for setting a ringtone
            if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtone( pendingItemId, RingtoneManager.TYPE_RINGTONE );
            }
            break;

        case 2: // Storage permission for setting a notification sound
            if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtone( pendingItemId, RingtoneManager.TYPE_NOTIFICATION );
            }
            break;

        case 3: // Storage permission for setting an alarm sound
            if( grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED )
            {
                setRingtone( pendingItemId, RingtoneManager.TYPE_ALARM );
            }
            break;

        default:
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            break;
        }

        // Clear out the specified values for the pending ringtone operation
        pendingRequestCode = - 1;
        pendingItemId = - 1;
    }

    private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener )
    {
        // The same listener serves both buttons; callers tell them apart by the button constant.
        new AlertDialog.Builder( this ).setMessage( message ).a( clickListener ).b( clickListener ).setOnCancelListener( cancelListener ).create().show();
    }

    private void requestWriteSettingsPermission( final int ringtoneType, final int position )
    {
        // Store the original request code and item ID
        pendingRequestCode = ringtoneType;
        pendingItemId = position;

        showConfirmDialog(
                getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick( DialogInterface dialog, int whichButton )
            {
                switch( whichButton )
                {
                case Dialog.BUTTON_POSITIVE: // "Yes"
                    Intent writeIntent =
                            new Intent( android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS );
                    writeIntent.setData( Uri.parse( "package:com.galrara.ritmo957cubaton" ) );
                    startActivityForResult( writeIntent, 50 );
                    break;

                case Dialog.BUTTON_NEGATIVE: // "No"
                default:
                    // User declined the WRITE_SETTINGS permission request,
                    // so just clear out the ringtone request info
                    pendingRequestCode = - 1;
                    pendingItemId = - 1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                // User cancelled the WRITE_SETTINGS permission request,
                // so just clear out the ringtone request info
                pendingRequestCode = - 1;
                pendingItemId = - 1;
            }
        } );
    }

    private void setRingtoneWithPermission( int ringtoneType, final int position )
    {
        // Store the original request code and item ID
        pendingRequestCode = ringtoneType;
        pendingItemId = position;

        // Make sure we have permission to write the external storage
        if( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED )
        {
            // Explain why we need this permission if needed, otherwise just request it
            if( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                showConfirmDialog(
                        getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int whichButton )
                    {
                        switch( whichButton )
                        {
                        case Dialog.BUTTON_POSITIVE: // "Yes"
                            ActivityCompat.requestPermissions( Radio222220.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode );
                            break;

                        case Dialog.BUTTON_NEGATIVE: // "No"
                        default:
                            // User declined, so just clear out the ringtone request info
                            pendingRequestCode = - 1;
                            pendingItemId = - 1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        // User cancelled, so just clear out the ringtone request info
                        pendingRequestCode = - 1;
                        pendingItemId = - 1;
                    }
                } );
                return;
            }

            // Results are delivered to onRequestPermissionsResult()
            ActivityCompat.requestPermissions( this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType );
            return;
        }

        // Already authorized; just set the ringtone
        switch( ringtoneType )
        {
        case 1:
            setRingtone( position, RingtoneManager.TYPE_RINGTONE );
            break;

        case 2:
            setRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
            break;

        case 3:
            setRingtone( position, RingtoneManager.TYPE_ALARM );
            break;

        default:
            break;
        }

        // Clear out the specified values for the pending ringtone operation
        pendingRequestCode = - 1;
        pendingItemId = - 1;
    }

    /**
     * Sets the track title text.
     *
     * @param title the title.
     */
    private void setTrackTitle( String title )
    {
        // statusText is stored even when no view exists, so it reaches the bundle and the
        // receivers can compare against it.
        statusText = title;
        if( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if( trackTitleView != null )
        {
            trackTitleView.setText( title );
        }
    }

    /**
     * Sets the item at the given index as ringtone, notification or alarm sound via the SetRingtoneService.
     */
    private void setRingtone( int index, int ringtoneType )
    {
        // If external storage is not available, return
        if( ! isExternalStorageMounted() )
        {
            Toast.makeText(
                    this,
                    getString( R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName( ringtoneType ) ),
                    Toast.LENGTH_LONG )
                    .show();
            return;
        }

        // Checks run in order: storage, playlist, valid index, not a live stream, and a cellular
        // radio for ringtones. The first failure shows a toast and nothing starts; otherwise the
        // item, folder and type go to SetRingtoneService as extras.
        if( playlist != null )
        {
            AudioItem currItem = null;
            if( playlist.isValidIndex( index ) )
            {
                currItem = playlist.getItem( index );
            }
            if( currItem != null )
            {
                // Make sure the specified audio item is not a live stream
                if( currItem.type.isLiveStream() )
                {
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName( ringtoneType ) ),
                            Toast.LENGTH_LONG ).show();
                    return;
                }

                // Without a cellular radio a ringtone cannot be set
                if( ! hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
                {
                    Toast.makeText( this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                    return;
                }

                // Start the SetRingtoneService to set the ringtone or notification sound
                Intent intent = new Intent( this, SetRingtoneService.class );
                intent.putExtra( "com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", currItem );
                intent.putExtra( "com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                intent.putExtra( "com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                startService( intent );
            }
            else
            {
                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
            }
        }
        else
        {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).
                    show();
        }
    }

    private String getRingtoneTypeName( int ringtoneType )
    {
        // Maps RingtoneManager constants to names: 1 gives ringtone, 2 gives notification sound
        // and 4 gives alarm sound; any other value throws IllegalArgumentException.
        int resId;
        if( ringtoneType != 4 )
        {
            switch( ringtoneType )
            {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( ringtoneType ) ) );
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString( resId );
    }

    private void updatePlayControls( boolean isPlaying )
    {
        // Pause shows only while this playlist is playing; otherwise play shows. Example: the
        // service playing another list passes isPlaying true, but the play button stays visible.
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if( playButton == null )
        {
            playButton = (ImageButton) findViewById( R.id.play );
        }

        if( playButton != null )
        {
            if( playing )
            {
                playButton.setVisibility( View.GONE );
            }
            else
            {
                playButton.setVisibility( View.VISIBLE );
            }
        }

        if( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }

        if( pauseButton != null )
        {
            if( playing )
            {
                pauseButton.setVisibility( View.VISIBLE );
            }
            else
            {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Sets the specified string as the text for the Current Time view.
     *
     * @param text the text to use for the current time in minutes:seconds format
     */
    private void setCurrentTime( String text )
    {
        // Found once and cached; the blinker and the progress updater use this field.
        if( currentTimeView == null )
        {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if( currentTimeView != null )
        {
            currentTimeView.setText( text );
        }
    }

    private void resetProgress()
    {
        // This is the only place the seek bar is looked up by id.
        if( seekBar == null )
        {
            seekBar = (SeekBar) findViewById( R.id.seekbar );
        }
        if( seekBar != null )
        {
            seekBar.setProgress( 0 );
        }
        setCurrentTime( "0:00" );
    }

    private void startBlinking()
    {
        if( titleBlinker != null )
        {
            titleBlinker.start();
        }
    }

    private void stopBlinking()
    {
        // Stops only when the time view exists, then forces the view visible, so a blink cannot
        // leave it hidden.
        if( titleBlinker != null && currentTimeView != null )
        {
            titleBlinker.stop();
            currentTimeView.setVisibility( TextView.VISIBLE );
        }
    }

    /**
     * Synchronizes the playlist items with the current state in the AudioCacheService.
     */
    final class PlaylistSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute; the background work reads the activity's playlist and
         * services through it.
         */
        Radio222220 radio;

        @Override
        protected final Object doInBackground( Object[] ignored )
        {
            // Becomes true whenever a cache status changes, which tells onPostExecute to redraw
            // the list.
            boolean isDirty = false;
            if( radio.playlist != null && radio.audioCacheService != null )
            {
                boolean onWifi = NetworkState.isWifi();
                boolean onMobile = NetworkState.isConnected();
                if( radio.audioService != null )
                {
                    // Only when the service holds this same playlist can the service's current
                    // item be matched against our items. Otherwise AudioItem.empty() stands in as
                    // the current item.
                    boolean isServicePlaylist = radio.playlist.isSameAs( radio.audioService.getPlaylist() );
                    // The result is true or false, autoboxed and cast back to Boolean in
                    // onPostExecute.
                    AudioItem currentItem = isServicePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) from onStop stops
                    // the loop between items.
                    for( int i = 0; i < count && ! isCancelled(); i++ )
                    {
                        AudioItem item = radio.playlist.getItem( i );
                        if( item != null )
                        {
                            String uri = item.uri;
                            boolean isCurrrentServiceTrack = item.isSameTrack( currentItem );
                            if( radio.audioCacheService.containsItem( uri ) )
                            {
                                CacheItem ci = radio.audioCacheService.getItem( uri );

                                // A finished item keeps its flag only while on Wi-Fi and while its
                                // cache file name is non-empty and the file exists on disk;
                                // otherwise the flag is cleared.
                                if( ci.finished )
                                {
                                    // Verify that the file is actually available
                                    boolean keepDownload = onWifi && radio.audioCacheService != null &&
                                            ci.file != null && ci.file.length() > 0 &&
                                            new File( radio.audioCacheService.getItemPath( ci.file ) ).exists();

                                    if( ! keepDownload )
                                    {
                                        radio.audioCacheService.setItemFinished( uri, false );
                                        isDirty = true;
                                    }
                                }
                                else if( ci.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // Verify that the file is actually available
                                    boolean isDownloadFinished = onWifi && radio.audioCacheService != null &&
                                            ci.file != null && ci.file.length() > 0 &&
                                            new File( radio.audioCacheService.getItemPath( ci.file ) ).exists();

                                    // An item marked DOWNLOADED becomes finished under the same
                                    // test, or falls back to NONE; either way the list is marked
                                    // dirty.
                                    if( isDownloadFinished )
                                    {
                                        radio.audioCacheService.setItemFinished( uri, true );
                                    }
                                    else
                                    {
                                        // This item is flagged as downloaded but the file is missing
                                        radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    isDirty = true;
                                }

                                CacheItem.CacheState state = ci.state;
                                // QUEUED items start downloading when NetworkState reports a
                                // connection, if they are cacheable and not live streams. PLAYING
                                // or STREAMING becomes STOPPED for any item that is not the
                                // service's current track in this playlist.
                                if( onMobile && state == CacheItem.CacheState.QUEUED )
                                {
                                    if( item.isCacheable() && ! item.type.isLiveStream() )
                                    {
                                        radio.audioCacheService.download( item.uri );
                                    }
                                }
                                else if( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                        && ( ! isServicePlaylist || ! isCurrrentServiceTrack ) )
                                {
                                    radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                    isDirty = true;
                                }
                            }
                            // The service's current track then mirrors playback: STREAMING or
                            // PLAYING while playing, PAUSED while paused; other states are left as
                            // they are.
                            if( isServicePlaylist && isCurrrentServiceTrack )
                            {
                                // Mirror the service's playback state on the current item
                                if( radio.audioService.isPlaying() )
                                {
                                    if( radio.audioService.isStreaming() )
                                    {
                                        radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.STREAMING );
                                    }
                                    else
                                    {
                                        radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PLAYING );
                                    }
                                    isDirty = true;
                                }
                                else if( radio.audioService.isPaused() )
                                {
                                    radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.PAUSED );
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The service hasn't been started yet, so no service logic needed
                    int count = radio.playlist.size();
                    // Without a service, only the finished and DOWNLOADED checks apply.
                    for( int i = 0; i < count && ! isCancelled(); i++ )
                    {
                        AudioItem item = radio.playlist.getItem( i );
                        if( item != null )
                        {
                            String uri = item.uri;
                            if( radio.audioCacheService.containsItem( uri ) )
                            {
                                CacheItem ci = radio.audioCacheService.getItem( uri );

                                if( ci.finished )
                                {
                                    // Verify that the file is actually available
                                    boolean keepDownload = onWifi && radio.audioCacheService != null &&
                                            ci.file != null && ci.file.length() > 0 &&
                                            new File( radio.audioCacheService.getItemPath( ci.file ) ).exists();

                                    if( ! keepDownload )
                                    {
                                        radio.audioCacheService.setItemFinished( uri, false );
                                        isDirty = true;
                                    }
                                }
                                else if( ci.state == CacheItem.CacheState.DOWNLOADED )
                                {
                                    // Verify that the file is actually available
                                    boolean keepDownload = onWifi && radio.audioCacheService != null &&
                                            ci.file != null && ci.file.length() > 0 &&
                                            new File( radio.audioCacheService.getItemPath( ci.file ) ).exists();

                                    if( keepDownload )
                                    {
                                        radio.audioCacheService.setItemFinished( uri, true );
                                    }
                                    else
                                    {
                                        // This item is flagged as downloaded but the file is missing
                                        radio.audioCacheService.setItemStatus( uri, CacheItem.CacheState.NONE );
                                    }
                                    isDirty = true;
                                }
                            }
                        }
                    }
                }
            }
            else if( radio.playlist != null )
            {
                AudioCacheService service = radio.audioCacheService;
            }
            return isDirty;
        }

        @Override
        protected final void onPostExecute( Object dirty )
        {
            Boolean isDirty = (Boolean) dirty;
            // Redraws only when the task was not cancelled and something changed.
            if( ! isCancelled() && isDirty && radio.recyclerView != null )
            {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reads the player type, binds once, registers the three receivers, then refreshes the UI
        // from whatever the service already reports.
        playbackMode = PodcastPreferences.getPlayerType( this );

        // Bind to the AudioService
        if( ! serviceBound && ! bindRequested )
        {
            // This intent is used only for binding; BIND_AUTO_CREATE creates the service if it is
            // not running.
            bindRequested = true;
            Intent intent = new Intent( "com.galrara.ritmo957cubaton.audio.action.START", null, this,
                    AudioService.class );
            intent.putExtra( "com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }

        // Register for broadcasts from the AudioService
        if( audioServiceReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED" );
            filter.addAction( "com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.galrara.ritmo957cubaton.broadcast.ERROR" );
            filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null )
            {
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
            }
        }

        // Register for broadcasts from the SetRingtoneService
        if( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR" );
            filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null )
            {
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
            }
        }

        // Register for broadcasts from the PlaylistManager
        if( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( android.content.Intent.CATEGORY_DEFAULT );

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null )
            {
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
            }
        }

        // Now update the current playback status
        updatePlaybackUi();
    }

    /**
     * Starts the PlaylistManager service that expands the playlist from the resources.
     */
    private void expandPlaylist()
    {
        // Publishes a playlist with no tracks, carrying the key, source, saved order, repeat OFF
        // and owner, through setLoadedPlaylist. It then starts EXPAND with the four resource array
        // ids, the json name and the save-after flag. The result arrives as PLAYLIST_EXPANDED or
        // ERROR.
        Intent intent = new Intent( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio222220_PlaylistManager.class );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.key = "Radio222220/radio_playlist_22";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();

        Radio222220_PlaylistManager.setLoadedPlaylist( expander.build() );

        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222220_track_files );
        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222220_track_titles );
        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio222220_track_descriptions );
        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222220_track_types );
        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222220_playlist.json" );
        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );

        // Show progress in case the expansion takes a few seconds.
        startRefreshAnimation();
    }

    private void refreshList()
    {
        // The adapter is created once and afterwards only given the new playlist; the saved scroll
        // position is then restored.
        if( recyclerView == null )
        {
            return;
        }

        if( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio222220 ) );
        }
        else
        {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null )
            {
                adapter.setPlaylist( playlist );
            }
        }

        restoreListPosition();

        // Check if we have an autoplay request
        if( playlist != null && audioService != null )
        {
            // An auto-play request runs only if the service is preparing, or is paused on a
            // different playlist, and it is consumed either way. Example: AutoPlayTrack 2 with the
            // service paused on another list plays index 2.
            if( autoPlayTrack >= 0 )
            {
                boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() );
                if( audioService.isPreparing() || ( audioService.isPaused() && ! isCurrent ) )
                {
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = - 1;
            }
            else
            {
                if( ! autoPlayPending )
                {
                    return;
                }
                boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() );
                if( audioService.isPreparing() || ( audioService.isPaused() && ! isCurrent ) )
                {
                    playTrack( 0 );
                }
            }
            autoPlayPending = false;
        }
    }

    private void updatePlaybackUi()
    {
        // Only update if the service is playing this list
        if( audioService != null && isPlayingThisPlaylist() )
        {
            if( audioService.isActive() )
            {
                if( trackTitleView == null )
                {
                    setTrackTitle( audioService.getCurrentTitle() );
                }

                int position = audioService.getPosition();
                setCurrentTime( position != - 1 ? TimeFormatter.format( position ) : "0:00" );

                // If the AudioService is currently playing, schedule an update in a second
                if( audioService.isPlaying() && currentTimeView != null )
                {
                    // Removing first keeps a single update chain when this runs repeatedly.
                    currentTimeView.removeCallbacks( progressUpdater);
                    currentTimeView.postDelayed( progressUpdater, 1000L );
                }
            }
            else
            {
                setCurrentTime( "0:00" );
            }

            // Update the play and pause buttons
            updatePlayControls( audioService.isPlaying() );
        }
    }

    /**
     * Asks the PlaylistManager to load the saved playlist.
     *
     * @param maxAge the maximum age of a playlist acceptable to be loaded
     */
    private void loadPlaylist( long maxAge )
    {
        // maxAge is sent in milliseconds; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent =
                new Intent( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.action.LOAD", null, this,
                        Radio222220_PlaylistManager.class );
        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222220_playlist.json" );
        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    private void savePlaylist()
    {
        Intent intent = new Intent( "com.galrara.ritmo957cubaton.Radio222220.PlaylistManager.action.SAVE", null, this,
                Radio222220_PlaylistManager.class );
        intent.putExtra( "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222220_playlist.json" );

        // The playlist to save is handed over through setLoadedPlaylist before the SAVE request
        // starts.
        Radio222220_PlaylistManager.setLoadedPlaylist( playlist );

        startService( intent );
    }

    /**
     * Starts the refresh animation if the menu item is available. Otherwise, sets the necessary flag to trigger the
     * animation later when the menu item is inflated.
     */
    private void startRefreshAnimation()
    {
        boolean startLater;
        // Example: during onCreate the menu does not exist yet, so only the flag is set, and
        // onCreateOptionsMenu starts the animation later.
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshMenuItem );
            startLater = false;
        }
        else
        {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Stops the refresh animation if the menu item is available and clears the pending start flag.
     */
    private void stopRefreshAnimation()
    {
        if( refreshMenuItem != null )
        {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
        }
        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    private boolean isPlayingThisPlaylist()
    {
        // Compares through isSameAs; a null service or playlist gives false.
        return ( audioService != null && playlist != null &&
                playlist.isSameAs( audioService.getPlaylist() ) );
    }

    private boolean canWriteSettings()
    {
        // Below Android 6.0 (API 23), writing system settings needs no runtime grant, so the
        // result is true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite( this )
                : true;
    }

    private boolean hasCellularRadio()
    {
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE gives false.
        return ( telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
    }
}
