/*
 * Shows one radio playlist in a RecyclerView and controls playback through a bound audio service,
 * an optional audio cache service and a playlist manager service. The playlist is either built
 * directly from four resource arrays or, when expandable, loaded or expanded by the manager, which
 * reports back through local broadcasts that PlaylistManagerReceiver turns into a new playlist and
 * list refresh. The playlist, the service reference and the control views are shared fields used
 * by the service connections, the receivers, the click and menu handlers and the background cache
 * task. onStart binds the audio service and registers the receivers; onStop saves the playlist,
 * cancels the cache task, unbinds and unregisters, so the receivers only run between those two
 * calls. Context menu actions set sounds through a chain of permission prompts or fetch track info
 * through a spinner dialog followed by an info dialog.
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

/**
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the list adapter; refreshTrackList passes this activity to the adapter constructor for all three
 * roles.
 */
public class Radio227552 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Private helper constants

    private static final long MAX_PLAYLIST_AGE = 86400000;  // milliseconds (1 day)

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key must be
     * identical on both sides or the restored value comes back as null or false.
     */
    private static final String LAST_BAD_WEB_PAGE_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * These keys keep the refresh spinner request, the refresh-menu choice and the expandability
     * flag across recreation, so onCreateOptionsMenu can show the same menu and spinner again.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    /**
     * Intent extra holding a track index to play on launch; read only when the activity is created
     * fresh, with -1 meaning nothing to play.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids for the managed dialog calls showDialog, onCreateDialog and onPrepareDialog: the spinner
     * dialog runs while a task fetches info, then is removed and the info dialog shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed to startActivityForResult for the system write-settings screen and matched in
     * onActivityResult to resume the sound-setting flow.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

    // Track info dialog

    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog; saved from the live ScrollView on save, reset to
     * 0 for each new result, and reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Filled by populateTrackInfo and read by onPrepareDialog; a null or empty value hides that
     * section's heading, divider line and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the track-info menu action before the spinner is
     * shown, cleared when the result arrives or the spinner is cancelled, and a non-null saved
     * value marks dialogs as showing on restore.
     */
    AudioItem pendingItem;
    /**
     * Running info task, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI compared by isDifferentFromLastBad; a live stream whose URI equals it gets empty info at
     * once instead of a StreamInfoTask. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the manager service; gates loading in onCreate, reloading
     * in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service are ready; onServiceConnected
     * and refreshTrackList clear it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    // Layout stuff

    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store and return to the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action whose action view is expanded as a progress indicator; null before the
     * menu exists or when refresh is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made while refreshMenuItem was null; onCreateOptionsMenu replays
     * it once the item exists.
     */
    private boolean refreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needsRefresh;
    /**
     * True while the info dialog is up; both its button and cancel listeners clear it, and a
     * restored true makes onCreate request a fresh playlist load.
     */
    boolean showingTrackInfo;

    // General player stuff

    private Playlist playlist;
    private PlaylistLoader pendingTask;
    /**
     * Passed to DefaultTitles.getTitle to build share text when no other text was found; starts at
     * -1.
     */
    int currentIndex = -1;
    /**
     * Last text put in the title view by setTrackTitle; saved across recreation and compared with
     * the no_track string to decide whether a stop clears the title.
     */
    private String statusText;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, as used by the context menu groups) and
     * list position carried across the permission prompts; -1 means nothing pending, and every
     * result or cancel resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Launch track index consumed by whichever of onServiceConnected or refreshTrackList first
     * sees both the playlist and the service, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    private AudioService audioService;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarTint whenever the toolbar theme resolves or a tint is passed in.
     */
    private int toolbarTint = -536870913;
    private int toolbarTintSecondary = -536870913;
    /**
     * Background color for the player controls, set when a swatch arrives in onToolbarSwatchReady.
     */
    private int toolbarSwatchColor;

    /**
     * bindRequested stops onStart from issuing a second bindService while a bind is pending;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each starts false; onCreateTrackContextMenu adds the matching menu entry and
     * onContextItemSelected acts on it only when the flag is true.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = false;
    /**
     * Chooses between forcing the share action into the toolbar with an icon and removing it from
     * the menu.
     */
    private boolean shareInMenu = false;

    // Controls

    private SeekBar seekBar;
    /**
     * Views looked up lazily with findViewById when null; onStop nulls the title view and seek bar
     * so they are looked up again on the next use.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on every blink tick so the time text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;  // for blinking time display
    /**
     * Created with the activity on the main thread, so Runnables posted to it run on the UI
     * thread; info task callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    // Cache stuff

    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; the cache service reference is separate from the audio service
     * reference.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Each receiver is created and registered in onStart only when null and unregistered and
     * nulled in onStop, so registrations stay paired.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Local broadcasts only reach receivers in this process; all three receivers are registered
     * here rather than with the context.
     */
    private LocalBroadcastManager broadcastManager;

    private static ParentActivityChecker parentChecker = new ParentActivityChecker();  // for caching results of parent checks

    // Private helper methods

    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Blink tick: only toggles while the time view exists; startBlinking runs it on pause
            // and stopBlinking forces the view visible again.
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Self-rescheduling progress loop: reads the service position, updates the seek bar and time
     * text, and posts itself again after 1000 ms only while the service reports playing, so the
     * chain ends by itself when playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int milliseconds = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the time then shows 0:00.
                    if (milliseconds != -1)
                    {
                        seekBar.setProgress(milliseconds);
                        setTimeText(TimeFormatter.format(milliseconds));
                    }
                    else
                    {
                        seekBar.setProgress(milliseconds);
                        setTimeText("0:00");
                    }

                    // Reposting on the view ties the loop to the view's message queue; a stopped
                    // or paused service breaks the chain here.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is updated, and the loop is reposted
                    // on the time view instead.
                    int milliseconds = audioService.getPosition();
                    if (milliseconds != -1)
                    {
                        setTimeText(TimeFormatter.format(milliseconds));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the activity's playlist with whatever the service already holds once the bind
     * completes, then runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through service.get(), which may return null, so
            // every use below checks audioService.
            audioService = (AudioService)((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Runs before the playlist is reconciled so buttons, title and time reflect the
            // service as it is right now.
            updateNowPlaying();

            // A service paused on this playlist resumes the blinking time display that shows the
            // paused state.
            if (audioService != null && isCurrentPlaylistPlaying()
                                     && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the service wasn't still playing a playlist, set it to our playlist.

            if (playlist != null && audioService != null)
            {
                // Three outcomes: the service holds the same non-empty list, so the activity
                // adopts the service's instance and shares its current index; it holds a different
                // non-empty list, which is left playing untouched; or it holds none, so it gets
                // ours.
                Playlist audioServicePlaylist = audioService.getPlaylist();

                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // Adopting the service's object also points the adapter at it, so row state
                    // comes from the instance the service updates.
                    if (playlist.isSameAs(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    // setAutoStart(false) hands the list over without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Autoplay from our activity's intent, if requested

                if (autoPlayTrack >= 0)
                {
                    // The launch index wins; the return skips the autoPlayPending branch so only
                    // one track is started.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Starts the first track when a general autoplay was requested and no specific
                // index was given.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag changes; audioService keeps its last reference, and playTrack checks
            // serviceBound to decide whether to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as the audio service; tells the cache service its data file and
            // which track-info base name to load.
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio227552_cache.dat");  // tell cache service the base name of its track info
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Dropped together with the cache connection.
            pendingTask = null;
        }
    };

    /**
     * Background pass that reconciles cache records with the files on disk and with the audio
     * service's playback state, returning a Boolean that says whether the list must be redrawn;
     * the activity field must be set before execute because no constructor sets it.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * The activity whose playlist, audio service and cache service are read and updated from
         * the worker thread.
         */
        Radio227552 activity;

        @Override
        protected Object doInBackground(Object[] args)
        {
            // Stays false unless at least one cache record changed, so onPostExecute skips the
            // redraw when nothing moved.
            boolean refresh = false;

            // Without a playlist or a connected cache service there is nothing to reconcile and
            // false is returned.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When this is false, isFileCached is not called and every file check counts as
                // missing.
                boolean hasNetworkAccess = NetworkState.isConnected();
                boolean passesCellularTimeLimit = NetworkState.isConnected();

                if (activity.audioService != null)  // case 1: audio service is running
                {
                    // samePlaylist decides whether the service's current item matters; for a
                    // different list AudioItem.empty() is used so no row counts as the current
                    // track.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    AudioItem currentTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // isCancelled is checked for each track so onStop's cancel(true) ends the pass
                    // at the next row.
                    for (int ii = 0; ii < trackCount; ++ii)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(ii);

                        if (track != null)
                        {
                            String fromUri = track.uri;
                            // True for the row holding the track the service is on; used by the
                            // status checks below.
                            boolean content = track.isSameTrack(currentTrack);

                            if (activity.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(fromUri);
                                boolean fileExists = false;

                                if (ci.finished)  // case 1A: is user-deleted; verify file not in cache
                                {
                                    fileExists = hasNetworkAccess ? isFileCached(ci.file) : false;

                                    // A user-deleted record whose file is gone gets its finished
                                    // flag cleared and asks for a redraw.
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFinished(fromUri, false);
                                        refresh = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)  // case 1B: is downloaded; verify file in cache
                                {
                                    // A downloaded record is marked finished if the file is
                                    // present, otherwise reset to NONE; either way the list is
                                    // redrawn.
                                    fileExists = hasNetworkAccess ? isFileCached(ci.file) : false;

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFinished(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState cacheState = ci.state;

                                // A QUEUED record is sent to download again only if the track is
                                // still cacheable and not a live stream.
                                if (passesCellularTimeLimit && cacheState == CacheItem.CacheState.QUEUED)  // case 1C: verify QUEUED
                                {
                                    if (track.isCacheable() && !track.type.isLiveStream())  // make sure it is still downloadable
                                    {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // Only the service's current track may show PLAYING or
                                    // STREAMING; any other row in that state is set to STOPPED.
                                    if (!samePlaylist || !content)  // case 1C (service active): verify different track is not PLAYING or STREAMING
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }

                            // The current track's status follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other service states leave it
                            // unchanged.
                            if (samePlaylist && content)  // case 1D (service active): verify same track PLAYING, STREAMING, or PAUSED
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    refresh = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else  // case 2: no audio service running
                {
                    // Without an audio service only the file checks run; playback statuses are
                    // left as they are.
                    int trackCount = activity.playlist.size();

                    for (int ii = 0; ii < trackCount; ++ii)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(ii);

                        if (track != null)
                        {
                            String fromUri = track.uri;

                            if (activity.audioCacheService.containsItem(fromUri))
                            {
                                CacheItem ci = activity.audioCacheService.getItem(fromUri);
                                boolean fileExists = false;

                                if (ci.finished)  // case 2A: is user-deleted; verify file not in cache
                                {
                                    fileExists = hasNetworkAccess ? isFileCached(ci.file) : false;

                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFinished(fromUri, false);
                                        refresh = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)  // case 2B: is downloaded; verify file in cache
                                {
                                    fileExists = hasNetworkAccess ? isFileCached(ci.file) : false;

                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFinished(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute unboxes.
            return refresh;
        }

        @Override
        protected void onPostExecute(Object isRefreshRequested)
        {
            // AsyncTask calls onPostExecute only when not cancelled, and the result is always the
            // Boolean from doInBackground.
            boolean refresh = ((Boolean)isRefreshRequested).booleanValue();

            if (!isCancelled() && refresh && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Maps a cache key to its on-disk path with getItemPath and checks that the file exists; a
         * null or empty key or a missing cache service gives false.
         */
        private boolean isFileCached(String uri)
        {
            if (activity.audioCacheService != null && uri != null && uri.length() > 0)
            {
                String file = activity.audioCacheService.getItemPath(uri);
                File df = new File(file);

                return df.exists();
            }
            else
            {
                return false;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the activity's list, is
     * synced with the service and shown; a missing saved list triggers an expansion; an expansion
     * error clears the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when a service exists and
                // holds no list or one matching the current list. Example: the service is playing
                // another screen's list, so this is false and the loaded list does not replace it.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Loaded lists always start with repeat off and take the order from
                // getPlaylistOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();

                // The manager hands back its result through this shared slot rather than in the
                // broadcast.
                Playlist loadedPlaylist = Radio227552_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Syncs the new instance with the service, shows it, then saves it back
                    // through the manager.
                    applyLoadedPlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A service paused on this list resumes the blinking time display.
                    if (audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist saved yet -- expand and save

                expandPlaylist();
            }
            else if ("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same guard as the LOADED branch, taken before the field is replaced.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();

                Playlist newPlaylist = Radio227552_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    applyLoadedPlaylist(playlist);
                    refreshTrackList();

                    // Update service, if it is not already updated with our current playlist

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Clears the spinner whether or not the manager returned a playlist.
                clearRefreshingState();
            }
            else if ("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action
            }
            else if ("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status travels as an enum name; valueOf throws IllegalArgumentException for
                // a name that is not a PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    // Only an expansion error ends the refresh spinner; other errors leave it as
                    // it is.
                    case ERROR_EXPANDING:
                        clearRefreshingState();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Turns audio service broadcasts into changes to the title, time, seek bar, buttons and
     * blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // list's playback never changes these controls.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action))
            {
                // The player type extra is read but not used.
                String playbackStateString = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException when the state extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);

                switch (playbackState)
                {
                // A new track is being prepared: show its title and the pause button and zero the
                // progress.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // On stop the title is cleared unless it already shows the no-track message.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Pause shows the play button and starts blinking the time.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws the rows so their per-track state is shown.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action))
            {
                // Seek position in milliseconds; the time text is updated even when the seek bar
                // is absent.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track message; while the service is stopped and the
                // title shows something else, the title is cleared instead of taking the new text.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                           && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action))
            {
                // No action
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action))
            {
                // Service error text replaces the track title; a missing message changes nothing.
                String message = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Makes a freshly loaded copy of the playlist continue from the service's position: when the
     * service holds another instance of the same list, the current track is located in the loaded
     * copy, the playback state is copied, and the loaded copy is handed to the service. With no
     * service or no loaded list it does nothing.
     */
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        if (audioService == null || loadedPlaylist == null)
        {
            return;
        }

        // Without a service playlist the position steps are skipped and the loaded list is simply
        // handed to the service below.
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.init();

            // The index search runs only when the service's list is not equal to the activity's
            // list field.
            if (!servicePlaylist.equals(playlist))
            {
                // The service holds an unrelated list, so nothing is handed over and it keeps
                // playing.
                if (!servicePlaylist.isSameAs(loadedPlaylist))
                {
                    return;
                }

                // Player is using the same playlist but a different instance.
                // Try to find the track that is currently playing.

                int trackIndex = servicePlaylist.getCurrentIndex();

                // The service list's index is trusted only if its item matches the service's
                // current item; otherwise the loaded list is searched by item, then by file URI.
                // Example: service index 4 but the playing item sits at 2 in the loaded copy, so
                // indexOf returns 2.
                if (trackIndex == -1
                    || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem playerItem = audioService.getCurrentItem();

                    if (playerItem != null)
                    {
                        trackIndex = loadedPlaylist.indexOf(playerItem);

                        if (trackIndex == -1)
                        {
                            trackIndex = loadedPlaylist.indexOfFile(playerItem.uri);
                        }
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // An index not found stays -1 and leaves the loaded list's current index as it
                // was.
                if (loadedPlaylist.isValidIndex(trackIndex))
                {
                    loadedPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // Copy the player state, too.

            loadedPlaylist.playerState = audioService.getPlaybackState();
        }

        // Notify service of new loaded Playlist.

        audioService.setPlaylist(loadedPlaylist);
        // The service now holds the loaded instance whether or not a position was found.
        audioService.playerType = 3;
    }

    /**
     * Starts the blink timer; stopBlinking is what restores visibility.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stopping alone could leave the time hidden mid-blink, so the view is forced visible as well.
     */
    private void stopBlinking()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again because onStop nulls the field.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Activity lifecycle stuff

    private void showRefreshingState()
    {
        // With the menu present the spinner shows now; otherwise refreshing remembers it for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
        else
        {
            refreshing = true;
        }
    }

    /**
     * Always clears the pending flag, even when there is no menu item to collapse.
     */
    private void clearRefreshingState()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshing = false;
    }

    /**
     * Builds the controls and the list, restores saved state, then either starts a playlist load
     * or expansion through the manager, builds the list from resources, or waits for a manager job
     * already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio227552_activity_title);

        // Player controls

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        // The stub is replaced by the radio control layout; NO_ID keeps the id given in that
        // layout, and a failed inflate hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The activity class is the "onClick" event handler for certain controls

        if (playButton == null)
        {
            // The buttons are looked up only if not already set, and each routes its click to
            // onClick.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Set up the list

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The row count does not change the RecyclerView's own size, so adapter updates need no
        // relayout of the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore any saved state

        boolean dialogsShowing = false;

        // On recreation, dialog flags, track info text, title, spinner and menu state come back
        // from the bundle.
        if (savedInstanceState != null)
        {
            dialogsShowing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = dialogsShowing;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_WEB_PAGE_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);

            // A saved pending item means the spinner dialog was up, which counts as a dialog
            // showing.
            if (pendingItem != null)
            {
                dialogsShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString(STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored so onCreateOptionsMenu can show the spinner again if a refresh was in
            // progress.
            refreshing = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Autoplay from intent (track index only)

        Intent intent = getIntent();

        // Only a fresh launch reads the autoplay index, so recreating the activity does not start
        // the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Any autoplay request starts cleared on each creation.
        autoPlayPending = false;

        // Initialize from resources

        if (!Radio227552_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is recomputed only when the manager is idle; while it is busy the
            // saved flag is kept unless this is a fresh launch.
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio227552_track_types, R.array.Radio227552_track_files);

            // Expandable lists go through the manager and show the refresh action; others are
            // built directly below.
            if (playlistExpandable)
            {
                // Load the playlist, using a new playlist if not within the max age limit.

                needsRefresh = true;

                // With a dialog showing, 0 is passed as the maximum age instead of one day.
                long maxPlaylistAge = MAX_PLAYLIST_AGE;

                if (showingTrackInfo || dialogsShowing)
                {
                    maxPlaylistAge = 0;
                }

                // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // handled once onStart has registered the receiver.
                loadPlaylist(maxPlaylistAge);
            }
            else
            {
                // Create a playlist from our resources

                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key, order and repeat settings are used by expandPlaylist, so both
                // paths build comparable lists.
                expander.key = "Radio227552/radio_playlist_41";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio227552_track_files,
                        R.array.Radio227552_track_titles, R.array.Radio227552_track_descriptions,
                        R.array.Radio227552_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = getPlaylistOrder();
                tracks.repeat = Playlist.RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                // The four resource arrays give file, title, description and type per track.
                playlist = tracks.build();

                // The service is not bound yet, so refreshTrackList only fills the list; any
                // autoplay waits for onServiceConnected.
                refreshTrackList();
            }
        }
        else
        {
            // A manager job already running is left alone; its broadcast is picked up once onStart
            // registers the receiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.wasExpanded(
                    this, R.array.Radio227552_track_types, R.array.Radio227552_track_files);
                needsRefresh = playlistExpandable;
            }

            // Only an expansion shows the spinner; a plain load does not.
            if (Radio227552_PlaylistManager.isExpanding(this))
            {
                showRefreshingState();
            }
        }

        // We want the media volume, not ringtone volume

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation is taken from the default display at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Style the UI.

        applyToolbarTint(-1);
    }

    /**
     * The managed dialog API calls this once per id and reuses the result until removeDialog;
     * contents are filled in onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both the button listener and the cancel listener clear showingTrackInfo so a
                // later save does not restore a closed dialog.
                dialog = new AlertDialog.Builder(this)
                    .a()
                    .setView(trackInfoView)
                    .a(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Indeterminate spinner shown while an info task runs.
            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progress = new ProgressDialog(this);
                    dialog = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling stops the task and discards the dialog so the next
                            // request builds a fresh one; when no task exists the cancel has no
                            // further effect.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Reloads the ad into the same container once the base class reports the delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Stops the blink timer and any info task so no callbacks touch a destroyed activity;
        // dropping audioService makes later service checks fail quietly.
        blinker.stop();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service, registers the three receivers, then refreshes the now-playing
     * display.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Reread on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service

        if (!serviceBound && !bindRequested)
        {
            // The flag is set before bindService so a second onStart during the pending bind does
            // not bind again.
            bindRequested = true;

            // The START action and player type extra go with the bind intent; BIND_AUTO_CREATE
            // creates the service if needed and onServiceConnected runs later.
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receive events from service

        if (audioReceiver == null)
        {
            // Audio service events the AudioServiceReceiver handles: state, title text, position,
            // track change and error.
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Results from the ringtone service.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Results from the playlist manager for load, not-loaded, save, expand and error.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start audioService is null and this does nothing; the display is updated
        // again in onServiceConnected.
        updateNowPlaying();  // sets initial button states
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * On return from the background an expandable list is refreshed according to the manager's
     * stored status: EXPANDED expands again, SAVED reloads with a one-day limit, other statuses do
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Radio227552_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Activity state

        if (pendingItem != null)
        {
            // Only a non-null pending item is stored; its presence on restore marks the spinner
            // dialog as showing.
            bundle.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(LAST_BAD_WEB_PAGE_HTML, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is up;
        // otherwise no offset is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);

            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Spinner, refresh-menu and expandability flags and the current title, read back in
        // onCreate.
        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshing);
        bundle.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved on every pause so restoreListPosition can return to it.
        saveListPosition();

        configChanging = false;
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list, cancels the cache task, unbinds the audio service, unregisters all three
     * receivers, stops the progress loop and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save playlist state to disk

        if (playlistExpandable && !Radio227552_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) also interrupts the worker; the task checks isCancelled for each track.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind service connections

        if (serviceBound)
        {
            // Unbinding only when the bind completed; both flags reset so the next onStart binds
            // again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers

        if (audioReceiver != null)
        {
            // Receivers are nulled after unregistering so onStart creates and registers fresh
            // ones.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear widget references

        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        // The next setTrackTitle and resetProgress look the views up again.
        trackTitleView = null;
        seekBar = null;

        // Hide any progress spinner

        clearRefreshingState();
    }

    /**
     * A swatch of -1 leaves the control background alone; the second value is passed on as the
     * tint, and -1 there makes applyToolbarTint use the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchString, int secondaryString)
    {
        // Colors the inflated control bar with the swatch.
        if (swatchString != -1)
        {
            toolbarSwatchColor = swatchString;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null)
            {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Tints the buttons and texts with the secondary value.
        applyToolbarTint(secondaryString);
    }

    /**
     * Runs on every showDialog: fills the info dialog from the trackInfo fields, or starts the
     * info task for the spinner dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set and the view was inflated by
                // onCreateDialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                       : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);

                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // The description section also carries the saved scroll offset.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollview != null)
                            {
                                // Posted so the scroll runs after the dialog has been laid out,
                                // since a ScrollView cannot scroll its content before it is
                                // measured.
                                scrollview.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;

            // Chooses the info source by item kind: live streams use StreamInfoTask, assets use
            // AssetInfoTask and other items use HtmlInfoTask; each task's listener ends in
            // showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;

                if (item != null)
                {
                    // A live stream whose URI matches lastBadHtml skips the request and shows
                    // empty info straight away.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastBad(item.uri))
                        {
                            // Stream URI -- use web request

                            pendingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfoReady(StreamInfo streamInfo)
                                {
                                    showTrackInfo(item, streamInfo);
                                }
                            });

                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfoReady(StreamInfo streamInfo)
                            {
                                showTrackInfo(item, streamInfo);
                            }
                        };

                        // Assets are read from the APK through a file descriptor instead of over
                        // the network.
                        if (item.isAsset())
                        {
                            // Local asset; don't download

                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;

                            try
                            {
                                String assetPath = item.uri;
                                String folder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder prefixes the asset path, for example
                                // folder music and file a.mp3 give music/a.mp3.
                                if (folder != null && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }

                                // openFd throws IOException when the asset cannot be opened.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException ee)
                            {
                                // On failure the spinner is replaced by the info dialog with empty
                                // stream info, posted so it runs after the current prepare call
                                // finishes.
                                ee.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                // Show the empty info dialog

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            populateTrackInfo(item, StreamInfo.empty());

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);

                                            isDifferentFromLastBad(item.uri);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Get online track metadata

                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item the spinner is removed through a post, after showDialog
                    // has finished.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Task callback: clears the task fields at once, then on the UI thread replaces the spinner
     * with the info dialog, scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Posting makes the dialog calls run on the main thread, whichever thread delivered
            // the result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    populateTrackInfo(item, streamInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Fills the info fields for one item; album, artist and year are always set empty here, so
     * those sections stay hidden.
     */
    private void populateTrackInfo(AudioItem item, StreamInfo si)
    {
        String shoutcast;

        // A result identical to StreamInfo.empty() counts as no data.
        if (si != null && si != StreamInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            // Show updated (ICY) title merged with static title (if applicable)

            trackInfoTitle = si.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + si.getStreamTitle()
                    : item.title;

            // The stream title is appended after a blank line, for example title Station and
            // stream title Song give Station, an empty line, then Song.
            StringBuilder sb = new StringBuilder();
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            sb.append(getString(si.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, si.peakListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, si.maxListeners)).append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, si.bitrate));
            shoutcast = sb.toString();
        }
        else
        {
            // Show static title

            trackInfoTitle = item.title;
            // Without stream data the stats section is hidden by being empty.
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;

        // Now set the static track info

        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null URI not equal to lastBadHtml; when lastBadHtml is null every non-null
     * URI counts as different.
     */
    private boolean isDifferentFromLastBad(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    // Menu stuff

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu, then keeps or removes share and refresh according to shareInMenu and
        // needsRefresh.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is either pinned to the toolbar with an icon or removed.
        if (shareInMenu)
        {
            MenuItem shareMenu = menu.findItem(R.id.share);

            if (shareMenu != null)
            {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null)
                {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            // Remove share icon

            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needsRefresh; a pending spinner request is replayed
        // now that the item exists.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshing)
            {
                showRefreshingState();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument form belongs to the AndromoActivity base class.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions; items that leave handled false are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Saves the list position before expanding so the refreshed list can return to it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Repeat items act only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Share text comes from the service's current title and URI when it is active, else
            // from the playlist's last current item, else from DefaultTitles; the local statusText
            // shadows the field.
            case R.id.share:
                {
                    String statusText = "";

                    // An active service contributes its title unless it is empty or the no-track
                    // text, followed by the URI when the item shows it.
                    if (audioService != null && audioService.isActive())
                    {
                        String playerStatus = audioService.getCurrentTitle();
                        if (playerStatus != null && playerStatus.length() > 0 && !playerStatus.equals(getString(R.string.no_track)))
                        {
                            statusText = getString(R.string.listening_to, playerStatus);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isUriShown())
                        {
                            if (statusText.length() > 0)
                            {
                                statusText += " ";
                            }
                            statusText = statusText + currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        // Last played item

                        statusText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    // Empty text falls back to the default title wrapped in the listening_to
                    // format.
                    if (statusText.length() == 0)
                    {
                        statusText = getString(R.string.listening_to, DefaultTitles.getTitle(this, currentIndex));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
                    startActivity(shareIntent);

                    handled = true;
                }
                break;

            // Shuffle items never set handled, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            // Stop is sent to the service as a start command with its stop action.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context menu entries carry the list position as item id and the action as group id, matching
     * onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        // View.NO_ID as item id means the entry did not come from the track menu.
        int listIndex = item.getItemId();

        if (listIndex == View.NO_ID)
        {
            // Not our context menu; give another View a chance to handle it.

            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Sound groups 1 to 3 first need write-settings access; without it the settings screen
            // is shown and onActivityResult continues with the storage permission step.
            case 1:
                // Set Ringtone

                if (allowRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, listIndex);
                    }
                }
                break;

            case 2:
                // Set Notification Sound

                if (allowNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, listIndex);
                    }
                }
                break;

            case 3:
                // Set Alarm Sound

                if (allowAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, listIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, listIndex);
                    }
                }
                break;

            // Shares the selected row's now-playing text; a missing item or playlist gives an
            // error toast instead.
            case 4:
                // Share...

                if (allowShare)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem sharedItem = playlist.getItem(listIndex);

                        if (sharedItem != null)
                        {
                            String statusText = buildNowPlayingText(sharedItem);

                            if (statusText.length() == 0)
                            {
                                statusText = getString(R.string.listening_to, DefaultTitles.getTitle(this, currentIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusText);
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

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the row as pending and shows the spinner; onPrepareDialog then starts the
            // fetch.
            case 6:
                // Track info

                if (playlist != null)
                {
                    AudioItem item2 = playlist.getItem(listIndex);

                    if (item2 != null)
                    {
                        pendingItem = item2;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the track and plays it when done: the play command is wrapped in a
            // PendingIntent that the cache service fires after the download.
            case 11:
                // Add to audio cache, and download, then automatically play item

                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(listIndex);

                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        // Separate codes from RequestCodes.next keep the two PendingIntents
                        // distinct, since PendingIntents with equal intents and the same request
                        // code are the same object.
                        int playRequestCode = RequestCodes.next();

                        Playlist pl = playlist;
                        String title = ai.title;
                        Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", listIndex);
                        intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (pl != null) intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", pl.id);
                        intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio227552_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                        }

                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file through the manager.
                        Intent loadIntent = Radio227552_PlaylistManager.createLoadIntent(this, "Radio227552_playlist.json");
                        intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                 PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);

                        if (playIntent != null)
                        {
                            // A connected cache service is called directly; otherwise the same
                            // request is started as a DOWNLOAD intent with autoplay extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(ai.uri, false, true, playIntent);
                            }
                            else
                            {
                                Intent audioCacheIntent = new Intent(
                                        "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                audioCacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", ai.uri);
                                audioCacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                audioCacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", playIntent);

                                startService(audioCacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues the download without autoplay, directly or through a DOWNLOAD intent.
            case 12:
                // Add to audio cache, but do not play right now

                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(listIndex);

                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(ai.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", ai.uri);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Requires a connected cache service; unlike group 19 there is no intent fallback.
            case 13:
                // Delete from audio cache, marked as deleted by the user

                if (playlist != null && audioCacheService != null)
                {
                    AudioItem ai = playlist.getItem(listIndex);

                    if (ai != null)
                    {
                        audioCacheService.deleteItem(ai.uri);
                    }
                }
                break;

            // Both groups play from the selected row.
            case 14:
            case 15:
                // Play (or restart) item

                playTrack(listIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service
            // holds.
            case 16:
                // Pause

                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isTrackCurrentInList = samePlaylist && playlist.isCurrentIndex(listIndex);

                    if (isTrackCurrentInList)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            case 17:
                // Stop

                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isTrackCurrentInList = samePlaylist && playlist.isCurrentIndex(listIndex);

                    if (isTrackCurrentInList)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(intent);
                    }
                }
                break;

            // For the current track playback is reset first; in both branches the cache entry's
            // size is set to 0 and the list redrawn.
            case 18:
                // Remove from playlist

                if (audioService != null && playlist != null)
                {
                    boolean removed = false;
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isTrackCurrentInList = samePlaylist && playlist.isCurrentIndex(listIndex);

                    if (isTrackCurrentInList)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.resetPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getFileName(listIndex), 0);
                        }

                        removed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getFileName(listIndex), 0);

                        removed = true;
                    }

                    if (removed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not connected.
            case 19:
                // Delete from audio cache

                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(listIndex);

                    if (ai != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(ai.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", ai.uri);

                            startService(intent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * The request code is the sound type from requestSoundPermission; a grant sets the pending
     * row's sound, and every result clears the pending values.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromPlaylist(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the pending type and row, then checks storage permission: if granted the sound is
     * set at once; otherwise a rationale dialog or a direct request follows, answered in
     * onRequestPermissionsResult.
     */
    private void requestSoundPermission(int type, int itemIndex)
    {
        pendingRequestCode = type;
        pendingItemIndex = itemIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog asks first; only its positive button requests the permission,
            // and declining or cancelling clears the pending values.
            if (shouldShowRequest)
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            switch (button)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio227552.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                // Request code equals the sound type, which onRequestPermissionsResult maps back.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // We already have permission, so just handle it directly

            switch (type)
            {
            // Types 1, 2 and 3 map to ringtone, notification and alarm sound.
            case 1:
                setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromPlaylist(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Stores the pending values and asks before opening the system write-settings screen for this
     * package; the answer comes back in onActivityResult.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int itemIndex)
    {
        pendingRequestCode = ringtoneType;
        pendingItemIndex = itemIndex;

        String s = getString(R.string.write_settings_permission_request);

        showConfirmDialog(s,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                    switch (button)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                            startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * After the settings screen, access is checked again: granted continues with the stored type
     * and row, refused clears them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The same click listener is given to both button hooks of the builder, so it tells the
     * buttons apart by the button constant it receives.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener proc, DialogInterface.OnCancelListener cancelProc)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .a(proc)
            .b(proc)
            .setOnCancelListener(cancelProc)
            .create()
            .show();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio227552_activity_title);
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

    /**
     * Result caching is handled by the shared static checker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names read from a string array resource.
        String[] parentClasses = this.getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Resolves the primary tint (theme text color when -1 is passed) and a secondary accent tint,
     * then applies the primary tint to the play, pause and stop icons and the title and time text.
     * If the theme does not resolve and -1 is passed, the previous tint is kept.
     */
    private void applyToolbarTint(int tintColor)
    {
        if (tintColor == -1)
        {
            int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeID != 0)
            {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeID));
                toolbarTint = tintColor;
            }
        }
        else
        {
            toolbarTint = tintColor;
        }

        // The secondary tint defaults to the primary and is replaced by the theme's accent color
        // when a theme exists.
        toolbarTintSecondary = toolbarTint;

        int themeID = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeID != 0)
        {
            toolbarTintSecondary = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeID), toolbarTint);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);

        if (playView != null)
        {
            playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);

        if (pauseView != null)
        {
            pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null)
        {
            trackTitle.setTextColor(toolbarTint);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null)
        {
            currentTime.setTextColor(toolbarTint);
        }

        ImageView stopView = (ImageView)findViewById(R.id.stop);

        if (stopView != null)
        {
            stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Updates title, time, progress loop and buttons only while the service holds this playlist.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isCurrentPlaylistPlaying())
        {
            if (audioService.isActive())
            {
                // The title is written only when the cached view is null, which happens after
                // onStop or playTrack.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int milliseconds = audioService.getPosition();
                setTimeText(milliseconds != -1 ? TimeFormatter.format(milliseconds) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing before posting keeps a single progress loop running; two posts
                    // would each repost themselves and double the updates.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Button clicks: play, pause and stop go to the service; prev and next go to the service when
     * it holds this playlist, otherwise they move the local index and redraw.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        int i = view.getId();

        if (i == R.id.play)
        {
            // Play button clicked

            if (audioService != null)
            {
                // The play button always hands this playlist to the service before sending play
                // with its current index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (i == R.id.pause)
        {
            // Pause button clicked

            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (i == R.id.stop)
        {
            // Stop button clicked

            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (i == R.id.prev)
        {
            // Prev button clicked

            if (isCurrentPlaylistPlaying())
            {
                // The service moves to the previous track only when it is playing this list.
                startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                // Without playback on this list only the highlighted row changes.
                playlist.playPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Radio227552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (i == R.id.next)
        {
            // Next button clicked

            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                // Advances the local index as a manual step.
                playlist.advance(advanceReason);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Radio227552.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (i == R.id.indicator_shuffle)
        {
            // Shuffle toggle button clicked

            Playlist.PlaylistOrder sequential = Playlist.PlaylistOrder.SEQUENTIAL;
            Playlist.PlaylistOrder random = Playlist.PlaylistOrder.SHUFFLE;

            // Toggles between sequential and shuffle using the stored order and shows the new
            // state in a toast.
            if (getPlaylistOrder() == sequential)
            {
                setPlaylistOrder(random, getString(R.string.audio_shuffle_is_on));
            }
            else  // random
            {
                setPlaylistOrder(sequential, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (i == R.id.indicator_repeat)
        {
            // Repeat toggle button clicked

            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a null mode counts as
            // OFF.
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
     * Exactly one of play and pause is visible: pause when visible is true and the service holds
     * this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean visible)
    {
        boolean playing = visible && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the lowercase event name radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    // List stuff

    @Override
    public void onTrackClicked(int position)
    {
        // Negative positions are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with group ids matching onContextItemSelected and the row position as
     * item id; an invalid position gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio.
            if (allowRingtone && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Application-specific playlist code

    private void refreshTrackList()
    {
        // Shows the playlist, creating the adapter on first use or swapping its playlist, restores
        // the scroll position, then runs a pending autoplay if the service is connected.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio227552));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // The stored row is restored on every refresh.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // A launch index takes precedence and is reset even when nothing plays.
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());

                // Operator precedence makes this stopped OR (paused AND another list loaded);
                // paused on this same list does not restart.
                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistLoaded)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Returns early without clearing anything when no general autoplay is pending.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean isPlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistLoaded)
                {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given age limit; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.action.LOAD", null,
                this, Radio227552_PlaylistManager.class);

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio227552_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Starts a manager expansion from the four resource arrays, seeding the manager's shared
     * playlist slot with an expander carrying this list's key, order and owner; the result arrives
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio227552_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio227552/radio_playlist_41";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistOrder();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = this.getClass().getName();

        // Hook up to manager

        Radio227552_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource ids rather than contents are passed; the manager reads the arrays itself and
        // saves after expanding.
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio227552_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio227552_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio227552_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio227552_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio227552_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the spinner now, or remembers it until the menu is created.
        showRefreshingState();
    }

    /**
     * Places the activity's playlist in the manager's shared slot before starting the save, since
     * the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio227552.PlaylistManager.action.SAVE", null, this, Radio227552_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio227552_playlist.json");
        Radio227552_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the track current, then sends the play command to the service with its index and binds
     * if the service is not yet bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter, so a list that has not been refreshed yet plays
        // nothing.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Dropping the cached view makes updateNowPlaying write the new title.
            trackTitleView = null;

            // When unbound the play intent itself is reused for the bind and onServiceConnected
            // updates the display.
            if (!serviceBound)
            {
                // Bind to the service and wait for onServiceConnected().

                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Scrolls to the saved row, defaulting to 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int positionInList = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(positionInList);
            }
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved; NO_POSITION, for example an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        // The player state name and current index are stored with the row
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when the view is missing, so it is still saved and restored.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Builds the share text for an item: title plus album, artist and year in parentheses, then
     * the URI when shown, or the URI alone when there is no title, all wrapped in listening_to.
     * Example: title Song, album A, year 1999 give Song (A, 1999).
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String trackTitle = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parts are joined with commas in album, artist, year order, only those present.
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Build the track title

                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }

                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (audioItem.isUriShown())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += audioItem.uri;
                }

                trackTitle = title;
            }
            else
            {
                // Untitled items fall back to their URI; a null item or empty URI formats an empty
                // title.
                String stationTitle = audioItem.uri;

                if (stationTitle != null && stationTitle.length() > 0)
                {
                    trackTitle = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * True only when the service's playlist matches this activity's; most display updates and
     * broadcasts depend on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M apps need no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Without a TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE means no
     * phone radio.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (tm != null)
        {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones; each failure gives its own toast. When all pass, SetRingtoneService
     * gets the item, folder and type.
     */
    private void setRingtoneFromPlaylist(int itemIndex, final int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;

            if (playlist.isValidIndex(itemIndex))
            {
                item = playlist.getItem(itemIndex);
            }

            if (item != null)
            {
                if (!item.type.isLiveStream())
                {
                    // Notification and alarm sounds work without telephony; only the ringtone type
                    // needs it.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Radio227552.this,
                                   getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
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

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundCode)
    {
        int resId;

        switch (soundCode)
        {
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
            throw new IllegalArgumentException("Invalid type: " + soundCode);
        }

        String text = getString(resId);
        return text;
    }

    /**
     * Shared preference file holding the playlist order and repeat mode.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Sets the order on the activity's list and the service's list, which may be the same object,
     * and persists its name for getPlaylistOrder.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String message)
    {
        if (playlist != null)
        {
            playlist.order = order;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.order = order;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service and the activity's list, persists it, and shows the optional
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private Playlist.PlaylistOrder getPlaylistOrder()
    {
        // The saved order is used first; without one, the fallbacks below apply.
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPlayerPreferences();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (savedOrder != null)
        {
            // valueOf throws IllegalArgumentException if the stored name is not an order constant.
            order = Playlist.PlaylistOrder.valueOf(savedOrder);
        }

        if (order == null)
        {
            if (playlist != null)
            {
                // Falls back to the playlist's order, then the service's, then SEQUENTIAL; a null
                // order on the playlist itself is returned as null.
                order = playlist.order;
            }
            else if (audioService != null)
            {
                order = audioService.getPlaylistOrder();
            }
            else
            {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }
}
