/*
 * Runs a radio playlist screen. It gets its track list in one of two ways: it builds the list
 * straight from resource arrays, or it asks Radio222214_PlaylistManager, by intent, to load or
 * expand a saved JSON playlist, and the result comes back as a local broadcast. Playback is handed
 * to a bound AudioService: the activity gives the service its playlist and then starts the service
 * with the play, pause, stop, next or previous action strings that the service itself supplies.
 * The service reports back through local broadcasts, which update the buttons, the title, the time
 * text and a blinking time display while paused. The service is bound and the receivers are
 * registered in onStart, and both are released in onStop, so every service-dependent field holds a
 * live value only between those two calls. Long-pressing a track opens info dialogs, which are
 * filled by background tasks, sets the track as a system sound after two permission gates, shares
 * it, or runs cache actions.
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

public class Radio222214 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener
                                                                                  , PlaylistAdapter.ContextMenuListener
{
    /**
     * Preference keys that saveScrollPosition writes next to the list scroll index, holding the
     * playlist's playback state name and its current track index.
     */
    private final static String PLAYER_STATE_KEY = "playerState";
    private final static String CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate. They let the track info
     * dialog, the status text, the refresh-progress flags and the expandable flag survive the
     * activity being recreated.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean sShowSetup = true;

    /**
     * Shared across instances. isParentReachable passes it this activity and the theme name
     * "material".
     */
    private static AndromoActivity.ParentActivityChecker parentResolver = new AndromoActivity.ParentActivityChecker();
    /**
     * True when Playlist.wasExpanded reports that the resource playlist was expanded before. In
     * that case the list comes from the JSON file through the manager service, onStop saves it,
     * and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
     * onSaveInstanceState, reset to 0 for fresh info, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The activity's current playlist. It may be replaced by the service's instance when the two
     * have the same content, or by the manager's loaded playlist. Most actions check it for null
     * first.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The pending sound request, which survives the asynchronous permission dialogs and the
     * settings screen. The type is one of the CONTEXT_MENU_ ringtone, notification or alarm
     * values, and the index is the track position. -1 in both means nothing is pending, and every
     * exit path resets both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, and autoStartPending
     * asks for track 0. Whichever of onServiceConnected or refreshTrackList first has both a
     * playlist and a service consumes these fields and clears them, so each request fires at most
     * once.
     */
    private boolean autoStartPending;
    private int autoPlayTrack = -1;

    /**
     * Used for every receiver registration in onStart and every unregistration in onStop, so
     * broadcasts stay inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated body of the track info dialog. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These receivers are non-null only between onStart and onStop. The null checks in onStart
     * keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * serviceBound follows the connection callbacks. serviceBindRequested records that bindService
     * has been called and not yet answered, so onStart does not bind a second time while a bind is
     * pending. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheTask;
    /**
     * When audioCacheService is null, the cache menu actions fall back to starting
     * AudioCacheService with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private AudioService audioService;

    /**
     * Cancelled and cleared in onStop so that a running sync does not outlive the visible
     * activity.
     */
    private Radio222214.CacheSyncTask cacheSyncTask;

    /**
     * One Toast is created on first use and then reused with new text, instead of building a fresh
     * Toast for each message.
     */
    private Toast toast = null;

    /**
     * Passed to DefaultTitles.getTitle to build the fallback share text when the computed share
     * text is empty.
     */
    int playingIndex = -1;

    /**
     * Set by applyToolbarColor. primaryColor tints the play, pause and stop icons and the title
     * and time text; secondaryColor receives the theme accent.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Last non-default primary color from onToolbarSwatchReady, used as the background of the
     * controls layout.
     */
    private int toolbarSwatchColor;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean activityRetained;
    /**
     * Flipped on every blink tick. It decides whether the next tick shows or hides the time.
     */
    private boolean blinkState = false;

    /**
     * Feature switches. They decide which context-menu entries appear and whether the share action
     * stays in the toolbar, and onContextItemSelected checks them again before acting on a
     * selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * View references that are looked up lazily with findViewById and cached. onStop nulls seekBar
     * and trackTitleView so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The refresh menu entry. Expanding its action view marks a refresh in progress. It is null
     * whenever the menu has no refresh entry or has not been created yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it. It is saved in the bundle as well.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry. It is set only when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks run on that thread and may touch views and dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Context-menu group ids. The same values serve as permission request codes and as
     * permissionRequestType, so onRequestPermissionsResult can switch on the code to know which
     * sound type to set.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Ids of the managed dialogs passed to showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog: one shows the track info, the other shows progress while the info is fetched.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_GET_TRACK_INFO = 2;

    /**
     * The contents of the track info dialog, kept in fields so the dialog can be rebuilt after
     * recreation from the values stored in the bundle. showingTrackInfo turns false once the
     * dialog is dismissed or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched. It is non-null while the progress dialog is pending.
     * It is saved as a Parcelable, so a recreated activity restarts the fetch through
     * onPrepareDialog.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared by isNewErrorHtml against a live stream's uri to decide whether stream info is
     * fetched. It is carried across recreation through the bundle.
     */
    volatile String lastBadHtml;

    /**
     * On connect, takes the service out of the binder, reconciles its playlist with the
     * activity's, and consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is cast to ServiceBinder and its service reference is read through get().
            // The steps below check audioService for null before they use it.
            audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the now-playing display reflects
            // whatever the service was doing when the bind completed.
            updateNowPlayingUi();

            // If the service is paused on this screen's playlist, blinking resumes so that
            // returning to the screen still shows the paused state.
            if (audioService != null)
                if (isPlayingOwnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    if (blinkTimer != null)
                        blinkTimer.start();

            if (playlist != null && audioService != null)
            {
                // check whether a playlist is already loaded in the service
                Playlist service_playlist = audioService.getPlaylist();

                // A service without a playlist, or with an empty one, takes the activity's
                // playlist with auto-start off. Nothing plays until a play request is sent.
                if (service_playlist == null || service_playlist.size() == 0)
                {
                    // if not, then start the service with our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // isSameAs compares content, not identity. When it matches, the activity
                    // switches to the service's instance so that both share the same current index
                    // and state, and the adapter is retargeted so the rows show that instance.
                    if (playlist.isSameAs(service_playlist))
                    {
                        // update our playlist with a reference to the service playlist
                        playlist = service_playlist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(service_playlist);
                    }
                }

                // A specific track requested by the intent wins over autoStartPending. Both are
                // cleared, and the early return skips the track-0 branch.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }

                // Plays the first track. Reached only when no specific track was requested.
                if (autoStartPending)
                {
                    playTrackAt(0);

                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared. The audioService reference stays until onDestroy, and
            // every use of it is guarded separately.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // Once connected, the cache service is pointed at its data file and asked to load this
            // screen's cache file. Both names are fixed literals.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222214_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Drops the pending cache task together with the connection, since it cannot run
            // without the service.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick alternates the time between visible and invisible. With blinkState true
            // the time is shown, then hidden on the next tick, and so on. The tick does nothing
            // until the time view has been looked up.
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and the elapsed time from the service, then reposts itself after 1000
     * ms only while the service reports it is playing. The loop therefore ends on its own once
     * playback stops or pauses. A position of -1 means the service has no position yet and is
     * shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // Without a service, nothing is refreshed and nothing is reposted, which ends the
            // loop.
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                // The next tick is posted on the seek bar, so it runs on the main thread through
                // that view.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
                return;
            }

            // Layout without a seek bar: only the time text is refreshed, and the next tick is
            // posted on the time view.
            int position = audioService.getPosition();
            if (position != -1)
                setCurrentTimeText(TimeFormatter.format(position));
            else
                setCurrentTimeText("0:00");

            if (audioService.isPlaying())
                currentTimeView.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Called by the adapter when a row is tapped. Negative positions are ignored, so no play
     * request is sent for them.
     */
    @Override
    public final void onTrackClicked(int position)
    {
        if (position < 0)
            return;

        // play the selected track
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry's item id is the row position, so
     * onContextItemSelected can find the track again, and the group id selects the action: 6 opens
     * track info, and the CONTEXT_MENU_ constants select sound setting or sharing.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        // Out-of-range positions or a missing playlist produce no entries at all.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem != null)
        {
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(6, position, 0, com.galrara.ritmo957cubaton.R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(com.galrara.ritmo957cubaton.R.string.audio_context_menu_title);

        // The ringtone entry also needs telephony, matching the check setTrackAsSound makes again
        // later.
        if (ringtoneEnabled)
            if (hasTelephony())
                contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, com.galrara.ritmo957cubaton.R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            contextMenu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, com.galrara.ritmo957cubaton.R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            contextMenu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, com.galrara.ritmo957cubaton.R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            contextMenu.add(CONTEXT_MENU_SHARE, position, 0, com.galrara.ritmo957cubaton.R.string.audio_context_menu_share);
    }

    /**
     * Builds the text for sharing a track. The title is followed by whichever of artist, album and
     * year are non-empty, in parentheses and separated by commas; then the uri is appended when
     * the item shows it. If there is no title, the uri alone is used. The result is always wrapped
     * in the listening_to string.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Worked cases: title "Song" with artist "Band" and year "1999" gives "Song (Band,
                // 1999)"; with only album "Live" and year "1999" it gives "Song (Live, 1999)";
                // with only year "2001" it gives "Song (2001)"; with none of the three the title
                // stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }

                // When the item shows its uri, the uri follows the title after one space. title is
                // non-empty here, so the space is always added.
                if (item.isUriShown())
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                else
                    text = title;
            }
            else
            {
                // With an empty or null title, a non-empty uri becomes the whole text. Otherwise
                // the text stays "".
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        // Even for a null item the result is listening_to formatted with "", so this method does
        // not return an empty string.
        return getString(com.galrara.ritmo957cubaton.R.string.listening_to, text);
    }

    /**
     * Looks up the time view on first use. If the current layout has no such view, the call does
     * nothing.
     */
    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(com.galrara.ritmo957cubaton.R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    /**
     * Before API 23 (M) the WRITE_SETTINGS permission is granted at install time, so this returns
     * true. From M on, the user's choice is read through Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);

        return canWriteSettings;
    }

    /**
     * Called after the system write-settings screen returns. resultCode is not used; the
     * permission is checked again with canWrite, and if it was granted the stored request
     * continues into the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (permissionRequestType != -1
                        && permissionTrackIndex != -1)
                    setSoundWithPermissionCheck(permissionRequestType, permissionTrackIndex);
            }
            else
            {
                // user did not grant the permission
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate before a sound is set: the WRITE_EXTERNAL_STORAGE permission. The type and index
     * are stored first so the asynchronous branches can resume later. The request code passed to
     * requestPermissions is the type itself, which is why onRequestPermissionsResult switches on
     * the CONTEXT_MENU_ constants.
     */
    private void setSoundWithPermissionCheck(int type, int trackIndex)
    {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        int writeExternalStorage = ContextCompat.checkSelfPermission(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the request waits behind a confirm
            // dialog. The positive button requests the permission, and any other button or a
            // cancel clears the pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show explanation, and then request permission
                showConfirmDialog(getString(com.galrara.ritmo957cubaton.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // permissionRequestType equals the type stored above, so
                                        // the permission result arrives with the same code.
                                        ActivityCompat.requestPermissions(Radio222214.this
                                                , new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}
                                                , permissionRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // cancelled
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                // cancelled
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });

                // Both permission branches return here. The result continues asynchronously in
                // onRequestPermissionsResult, so the pending state must not be cleared at this
                // point.
                return;
            }
            else
            {
                // request permission (for the first time)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}
                        , type);

                // this is an async call, continued below in onRequestPermissionsResult()
                return;
            }
        }

        // permission has been granted
        switch (type)
        {
            // Maps a menu type to its RingtoneManager type. CONTEXT_MENU_SHARE and any other value
            // set nothing.
            case CONTEXT_MENU_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Clears the pending request after it has been handled on the synchronous path.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * First gate for setting a sound when the app cannot yet write system settings. A confirm
     * dialog explains the need, and the positive button opens the system settings screen for this
     * app with WRITE_SETTINGS_REQUEST_CODE, so the flow resumes in onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(com.galrara.ritmo957cubaton.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // This action string is the value of
                                // Settings.ACTION_MANAGE_WRITE_SETTINGS. The package uri limits
                                // the screen to this app's own entry.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancelled
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // cancelled
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Asks the manager service to load the playlist from PLAYLIST_FILENAME, passing a maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * which PlaylistManagerReceiver handles; NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.action.LOAD", null, this, Radio222214_PlaylistManager.class);
        loadIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Delivery point for every info task. The task fields are cleared right away, and the dialog
     * work is posted to the UI handler, because the caller is a task listener.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so it is not restored
                    // as a managed dialog and is built anew on the next request.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // used when recreating the dialog after orientation change
                    String shoutcast = "";

                    // StreamInfo.empty() is compared by reference and treated the same as having
                    // no stream info.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        // line separator
                        final String nl = System.getProperty("line.separator");

                        // With stream info, the stream title goes under the item title after two
                        // line separators, for example "Station" + nl + nl + "Current song".
                        // Without one, the item title stands alone.
                        trackInfoTitle = streamInfo.getStreamTitle();
                        if (trackInfoTitle.length() > 0)
                            trackInfoTitle = item.title + nl + nl + trackInfoTitle;
                        else
                            trackInfoTitle = item.title;

                        // Five lines of stream statistics: offline when streamInfo.online is 0 and
                        // online otherwise, current and unique listeners, peak listeners, maximum
                        // listeners, and bitrate.
                        shoutcast = getString(streamInfo.online == 0 ? com.galrara.ritmo957cubaton.R.string.metadata_status_offline : com.galrara.ritmo957cubaton.R.string.metadata_status_online) + nl
                                + getString(com.galrara.ritmo957cubaton.R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + nl
                                + getString(com.galrara.ritmo957cubaton.R.string.metadata_peak_listeners, streamInfo.peakListeners) + nl
                                + getString(com.galrara.ritmo957cubaton.R.string.metadata_max_listeners, streamInfo.maxListeners) + nl
                                + getString(com.galrara.ritmo957cubaton.R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // This path never fills artist, album or year, so they are cleared and
                    // onPrepareDialog hides those rows. The scroll offset is reset to 0 for the
                    // new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // showingTrackInfo is set before showDialog because onPrepareDialog only fills
                    // the view while it is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_GET_TRACK_INFO);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows a confirm dialog with one message. The same click listener is handed to both builder
     * calls, and the listeners in this class tell the buttons apart by the which value. The cancel
     * listener covers back-button dismissal.
     */
    private void showConfirmDialog(String message
                                   , DialogInterface.OnClickListener onClickListener
                                   , DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder =
                new android.support.v7.app.AlertDialog.Builder(Radio222214.this);
        dialogBuilder.setMessage
                (message)
                .a(onClickListener)
                .b(onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Always returns "radio_event": "Radio".toLowerCase() gives "radio", and "_event" is appended.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Binds the playlist to the list. The first call creates the adapter, passing the activity as
     * context, click listener and context-menu listener; later calls retarget the existing
     * adapter. The saved scroll index is then restored, and any pending auto-play request is
     * consumed. Without a list view nothing happens.
     */
    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter
                    (Radio222214.this, Radio222214.this, Radio222214.this, playlist, com.galrara.ritmo957cubaton.R.layout.audio_list_row_radio222214));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist. This keeps the request from interrupting live playback or overwriting a
            // paused position on the same list. The request is cleared either way.
            if (autoPlayTrack >= 0)
            {
                // determine whether the playlists are the same (not necessarily the same instance)
                boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());

                // For example, if the service is paused on this same list, the list is equal, the
                // condition is false, and the paused track stays where it is.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Same rule for the track-0 request. When no request is pending at all, the method
                // returns before reaching the clearing step.
                if (autoStartPending)
                {
                    // determine whether the playlists are the same (not necessarily the same instance)
                    boolean playlistsAreEqual = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual))
                        playTrackAt(0);
                }
                else
                    return;
            }

            autoStartPending = false;
        }
    }

    /**
     * Applies the repeat mode to the service and to the activity's playlist, which may be
     * different instances, and persists its enum name under "REPEAT_MODE". The toast appears only
     * for a non-empty message; the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeat);

        if (playlist != null)
            playlist.repeatMode = repeat;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                // commit() writes synchronously, so the value is on disk before the toast is
                // shown.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Shows a short toast with the given text. An empty or null message shows nothing.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage == null || toastMessage.length() <= 0)
            return;

        if (this.toast == null)
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast != null)
        {
            this.toast.setText(toastMessage);
            this.toast.show();
        }
    }

    /**
     * Sets the play order on the activity's playlist and on the service's playlist, which may be
     * separate objects, and persists it under "PLAYLIST_MODE". getPlaylistModeOrDefault reads that
     * value back first.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String toastMessage)
    {
        if (playlist != null)
            playlist.order = order;

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.order = order;

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's place. The
     * playback state is copied in, and when the service holds a different object with the same
     * content, its current track is located in the new list. If the service is playing unrelated
     * content, the method returns without touching it.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.init();
            // When the service already holds a playlist equal to the activity's, the index
            // matching is skipped, and only the playback state is copied and the playlist handed
            // over.
            if (!servicePlaylist.equals(playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                    return;

                // keep the track that the service is playing selected in the new playlist
                int index = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only if the item at that index is the item the
                // service is actually playing. Otherwise the current item is searched for in the
                // new list, first as an item and then by its uri.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        // For example, if the service's index is 3 but the item playing sits at
                        // position 5 of the new list, indexOf returns 5, and that becomes the new
                        // list's current index.
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = newPlaylist.indexOfFile(currentItem.uri);
                    }
                    else
                        index = -1;
                }

                // A -1 or out-of-range index leaves the new list's own current index unchanged.
                if (newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
            }

            newPlaylist.playerState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Starts SetRingtoneService to make one track a ringtone, notification or alarm sound. It
     * requires mounted external storage, a playlist and a valid item. Live streams are refused,
     * and so are ringtones on devices without telephony. Each refusal is shown as a long toast
     * that names the sound type, and the service's outcome comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    // A live stream has no finite file to copy, so the toast names the sound type
                    // that cannot be set.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this
                                , getString(com.galrara.ritmo957cubaton.R.string.unable_to_set_live_stream
                                , getSoundTypeName(type))
                                , Toast.LENGTH_LONG).show();
                        return;
                    }

                    // ringtones can be set only on devices with telephony
                    if (!hasTelephony())
                    {
                        if (type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this
                                    , com.galrara.ritmo957cubaton.R.string.unable_to_set_ringtone_on_wifi
                                    , Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // The item is sent as an extra together with the playlist folder, which the
                    // service needs when it resolves a relative uri.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                    Toast.makeText(this, com.galrara.ritmo957cubaton.R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, com.galrara.ritmo957cubaton.R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
        }
        else
            Toast.makeText(this
                    , getString(com.galrara.ritmo957cubaton.R.string.unable_to_set_no_external_storage, getSoundTypeName(type))
                    , Toast.LENGTH_LONG).show();
    }

    /**
     * True only when both exist and the service's playlist matches this screen's by content. Most
     * UI updates and broadcasts depend on this check.
     */
    private boolean isPlayingOwnPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE, as
     * reported on devices without a phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the MEDIA_MOUNTED state. Read-only or removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh entry's action view to show that a refresh is running. If the menu does
     * not exist yet, the request is stored in startProgressWhenReady for onCreateOptionsMenu to
     * replay.
     */
    private void startRefreshProgress()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else
            this.startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action view if there is one, and always drops any stored request so a
     * later menu creation does not restart it.
     */
    private void stopRefreshProgress()
    {
        if (this.refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the title, time and buttons in line with the service, but only when the service is on
     * this screen's playlist. The title is written only while trackTitleView is null; playTrackAt
     * and onStop null it to force a refresh.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingOwnPlaylist())
        {
            if (audioService.isActive())
            {
                if (this.trackTitleView == null)
                    setTrackTitleText(audioService.getCurrentTitle());

                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Any queued progress tick is removed before a new one is posted, so only one
                    // update loop runs at a time.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of the two buttons: pause while playing, play otherwise. A service playing
     * another playlist counts as not playing here, so this screen then offers play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingOwnPlaylist();

        // play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(com.galrara.ritmo957cubaton.R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.galrara.ritmo957cubaton.R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * All audio preferences go into one private file with a fixed name, so any code that opens the
     * same name reads the same mode values.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the play order in priority order: the saved PLAYLIST_MODE, then the activity
     * playlist's order, then the service's order, then SEQUENTIAL. valueOf throws if the stored
     * name is not a PlaylistOrder constant.
     */
    private Playlist.PlaylistOrder getPlaylistModeOrDefault()
    {
        Playlist.PlaylistOrder order = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null)
        {
            String name = preferences.getString("PLAYLIST_MODE", null);
            if (name != null)
                order = Playlist.PlaylistOrder.valueOf(name);
        }

        if (order == null)
        {
            if (playlist != null)
                order = playlist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Scrolls the list back to the index saved by saveScrollPosition. If nothing was saved, it
     * scrolls to position 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Saves the first fully visible row in the activity's own preferences, along with the
     * playlist's playback state name and current index. onPause calls it, and so does the refresh
     * action before it replaces the list.
     */
    private void saveScrollPosition()
    {
        if (layoutManager == null)
            return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example on a list that is empty or being laid out.
        // It is stored as 0 so the restore always has a valid target.
        if (position == -1)
            position = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", position);
                if (playlist != null)
                {
                    editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Returns true only for a non-null name that differs from lastBadHtml. For example, with
     * lastBadHtml null and uri "x", it returns true; with both equal to "x", it returns false;
     * with a null name, it returns false.
     */
    private boolean isNewErrorHtml(String fileNameOnly)
    {
        boolean result = false;

        if (fileNameOnly != null)
        {
            if (!fileNameOnly.equals(this.lastBadHtml))
                result = true;
        }

        return result;
    }

    /**
     * Plays the track at a list position. The index is set on the playlist, the item is looked up
     * through the adapter, and the playlist is handed to the service, which is then started with
     * its play action and the track index. Nothing plays if there is no service or the adapter has
     * no item there.
     */
    private void playTrackAt(int index)
    {
        AudioItem item = null;

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio222214.this
                        , audioService.getClass());

                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);

                // Starting the service, not just binding it, keeps playback running after onStop
                // unbinds.
                startService(playIntent);

                // Clearing the cached title view makes the next updateNowPlayingUi write the new
                // track's title.
                this.trackTitleView = null;

                // If the connection is not up yet, the service is bound with the same intent.
                // onServiceConnected then refreshes the UI; otherwise the refresh happens right
                // away.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateNowPlayingUi();
            }
        }
    }

    /**
     * Keeps the text in statusText as well. It is saved in the bundle and compared against the
     * no_track string by the broadcast handlers.
     */
    private void setTrackTitleText(String s)
    {
        this.statusText = s;

        if (this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(com.galrara.ritmo957cubaton.R.id.track_title);

        if (this.trackTitleView != null)
            this.trackTitleView.setText(s);
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other value throws
     * IllegalArgumentException; the callers in this class pass only the three handled types.
     */
    private String getSoundTypeName(int type)
    {
        int messageId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                messageId = com.galrara.ritmo957cubaton.R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                messageId = com.galrara.ritmo957cubaton.R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                messageId = com.galrara.ritmo957cubaton.R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(messageId);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A playlist shell
     * is created here with the same key, source, order, repeat mode and owner class as in
     * onCreate, and it is handed over through setLoadedPlaylist. The array ids travel in the
     * intent. The result arrives as PLAYLIST_EXPANDED, and the refresh progress is shown until
     * then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222214_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio222214/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistModeOrDefault();
        builder.repeat = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();

        Radio222214_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", com.galrara.ritmo957cubaton.R.array.Radio222214_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", com.galrara.ritmo957cubaton.R.array.Radio222214_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.galrara.ritmo957cubaton.R.array.Radio222214_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.galrara.ritmo957cubaton.R.array.Radio222214_track_types);

        // save the expanded playlist as JSON
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to also write the expanded list to PLAYLIST_FILENAME, which is why the
        // EXPANDED handler, unlike the LOADED one, does not call savePlaylist.
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Passes the current playlist to the manager through its static slot, then sends the SAVE
     * action for PLAYLIST_FILENAME. The static slot must be set before the intent is handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.action.SAVE", null, this, Radio222214_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio222214_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles the control buttons. play hands over the playlist and resumes at its current index,
     * or at 0 without a playlist. pause and stop only send actions. prev and next move the service
     * when it is on this playlist; otherwise they only move the selection in the local list. The
     * shuffle indicator toggles the order, and the repeat indicator cycles the repeat mode.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == com.galrara.ritmo957cubaton.R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.galrara.ritmo957cubaton.R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == com.galrara.ritmo957cubaton.R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == com.galrara.ritmo957cubaton.R.id.prev)
        {
            if (isPlayingOwnPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }

            // Without a matching service, previous and next change only the local list's current
            // index and redraw the rows. Nothing starts playing.
            if (playlist != null)
            {
                playlist.playPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            Toast.makeText(this, com.galrara.ritmo957cubaton.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == com.galrara.ritmo957cubaton.R.id.next)
        {
            if (isPlayingOwnPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            Toast.makeText(this, com.galrara.ritmo957cubaton.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == com.galrara.ritmo957cubaton.R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than the
            // playlist field.
            if (getPlaylistModeOrDefault() == Playlist.PlaylistOrder.SEQUENTIAL)
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(com.galrara.ritmo957cubaton.R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(com.galrara.ritmo957cubaton.R.string.audio_shuffle_is_off));
        }
        else if (id == com.galrara.ritmo957cubaton.R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null playlist or null mode
            // counts as OFF, so the first press always selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.galrara.ritmo957cubaton.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.galrara.ritmo957cubaton.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.galrara.ritmo957cubaton.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Acts on a long-press menu choice. The item id is the row position set by
     * onCreateTrackContextMenu, and the group id selects the action. An item id of -1 and unknown
     * groups are passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(menuItem);

        int groupId = menuItem.getGroupId();
        // Track info: the item is stored and the progress dialog shown. onPrepareDialog then
        // starts the matching fetch task.
        if (groupId == 6)
        {
            // track info
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(itemId);
                if (item != null)
                {
                    gettingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case CONTEXT_MENU_RINGTONE:
                // Each sound type first passes the write-settings gate, then the
                // storage-permission gate. The enable flags are checked again because they also
                // hid the entries.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermissionCheck(CONTEXT_MENU_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, itemId);
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermissionCheck(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, itemId);
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermissionCheck(CONTEXT_MENU_ALARM_SOUND, itemId);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, itemId);
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null)
                        {
                            String text = getShareText(item);
                            // If getShareText ever returned an empty text, the fallback built from
                            // DefaultTitles would be used instead.
                            String shareText = text.length() == 0
                                    ? getString(com.galrara.ritmo957cubaton.R.string.listening_to
                                    , DefaultTitles.getTitle(this, playingIndex)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                            Toast.makeText(this, com.galrara.ritmo957cubaton.R.string.error_could_not_get_selected_item
                                    , Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, com.galrara.ritmo957cubaton.R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Download and play: a PendingIntent for the service's PLAY action is built with the
            // track index, the playlist id, the manager's action prefix, an optional title, and a
            // nested PendingIntent that loads the playlist file. It is then handed to the cache
            // service, or to a DOWNLOAD intent, as the auto-play target. Live streams and items
            // that cannot be cached are skipped.
            case 11:
                // download and play
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // The two PendingIntents request separate codes from RequestCodes.next(),
                        // because the system treats PendingIntents that differ only in their
                        // extras as the same one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY"
                                , null, this, AudioService.class);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX"
                                , Radio222214_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);

                        Intent loadIntent = Radio222214_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT"
                                , PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent carrying
                            // the source uri and the auto-play PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.downloadItem(item.uri, false, true, playPendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this
                                    , com.galrara.ritmo957cubaton.R.string.error_unable_to_start_audio_service
                                    , Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                // download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // Download only. The AUTOPLAY extra is false, and a bound cache service is
                        // called directly instead.
                        if (audioCacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD"
                                    , null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else
                            audioCacheService.download(item.uri);
                    }
                }
                break;

            // Cancelling needs the bound cache service. Without it the selection does nothing, but
            // it still reports as handled.
            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                        audioCacheService.cancelDownload(item.uri);
                }
                break;

            // Both ids play the chosen track through playTrackAt.
            case 14:
            case 15:
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service is on this playlist and the chosen row is
            // its current track, so selecting any other row does nothing.
            case 16:
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Stops the chosen track if it is the one playing on this playlist, and resets its
            // stored cache size to 0, so the rows are redrawn with the reset state.
            case 18:
                // play from the beginning next time
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getFileName(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getFileName(itemId), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // no cache service is bound.
            case 19:
                // delete the downloaded file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE"
                                    , null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                        else
                            audioCacheService.deleteItem(item.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Builds the screen. It inflates the radio controls into the stub, wires the buttons, sets up
     * the list, restores track-info and menu state from the bundle, takes a one-time auto-play
     * request from the intent, and then either starts a playlist load or builds the playlist from
     * the resource arrays. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.galrara.ritmo957cubaton.R.string.Radio222214_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.galrara.ritmo957cubaton.R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(com.galrara.ritmo957cubaton.R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout. If
            // inflation returns null, the stub is hidden.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(com.galrara.ritmo957cubaton.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(com.galrara.ritmo957cubaton.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(com.galrara.ritmo957cubaton.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The list view is set up before the bundle is read, because setTrackTitleText and
        // refreshTrackList below rely on the layout already being in place.
        recyclerView = (RecyclerView)findViewById(com.galrara.ritmo957cubaton.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            // A saved in-flight fetch counts as restoring track info even if the info dialog
            // itself was not showing.
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null)
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // If the manager is idle, the source of the list is decided here. Otherwise the pending
        // manager work is allowed to finish, and its broadcast delivers the list once onStart has
        // registered the receiver.
        if (!Radio222214_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.wasExpanded(this, com.galrara.ritmo957cubaton.R.array.Radio222214_track_types
                    , com.galrara.ritmo957cubaton.R.array.Radio222214_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 86400000 ms, which is 24 hours, in the normal case. It is 0
                // when the track info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // The resource playlist was never expanded, so it is built directly from the four
                // parallel resource arrays with the saved play order and repeat OFF, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio222214/radio_playlist_16";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this
                        , com.galrara.ritmo957cubaton.R.array.Radio222214_track_files
                        , com.galrara.ritmo957cubaton.R.array.Radio222214_track_titles
                        , com.galrara.ritmo957cubaton.R.array.Radio222214_track_descriptions
                        , com.galrara.ritmo957cubaton.R.array.Radio222214_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistModeOrDefault();
                resourceBuilder.repeat = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshTrackList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, both flags are derived from wasExpanded.
            // After recreation they come from the bundle instead.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.wasExpanded(this
                        , com.galrara.ritmo957cubaton.R.array.Radio222214_track_types
                        , com.galrara.ritmo957cubaton.R.array.Radio222214_track_files);

            if (Radio222214_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout)findViewById(com.galrara.ritmo957cubaton.R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 asks applyToolbarColor to take its colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog; any button or a cancel clears showingTrackInfo so the dialog is not
     * restored later. Cancelling the progress dialog cancels the running fetch and removes the
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_GET_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.galrara.ritmo957cubaton.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView).a(new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.galrara.ritmo957cubaton.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            // cancel(true) also interrupts a task already running. The fields are
                            // cleared so a late result cannot reopen anything.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows the share action as an icon only when it is enabled, and keeps the refresh entry only
     * for expandable playlists. A progress request made before the menu existed is replayed as
     * soon as the refresh entry is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.galrara.ritmo957cubaton.R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(com.galrara.ritmo957cubaton.R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.galrara.ritmo957cubaton.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(com.galrara.ritmo957cubaton.R.id.share);

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.galrara.ritmo957cubaton.R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.galrara.ritmo957cubaton.R.id.refresh);
        }

        // Delegates to the AndromoActivity overload that takes the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles toolbar actions. For each item, handled records whether this class consumed it; a
     * false value passes the item to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case com.galrara.ritmo957cubaton.R.id.goto_current_track:
                Toast.makeText(this, com.galrara.ritmo957cubaton.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.galrara.ritmo957cubaton.R.id.refresh:
                // The scroll position is saved before expanding, so refreshTrackList can restore
                // it once the rebuilt list arrives.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.galrara.ritmo957cubaton.R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists. Otherwise they fall through
                // to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.galrara.ritmo957cubaton.R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.galrara.ritmo957cubaton.R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.galrara.ritmo957cubaton.R.id.share:
            {
                String text = "";
                // With the service active, the share text is the service's current title, unless
                // that title is the no_track placeholder, followed by the uri when the item shows
                // it. Otherwise the text comes from the playlist's current item; it falls back to
                // a DefaultTitles title if it is empty.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.galrara.ritmo957cubaton.R.string.no_track)))
                        text = getString(com.galrara.ritmo957cubaton.R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShown())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    text = getShareText(playlist.getCurrentItem());

                String shareText = text.length() == 0
                        ? getString(com.galrara.ritmo957cubaton.R.string.listening_to
                        , DefaultTitles.getTitle(this, playingIndex)) : text;

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            // Shuffle entries change the mode but leave handled false, so the superclass also
            // receives the item.
            case com.galrara.ritmo957cubaton.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case com.galrara.ritmo957cubaton.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            // Stop from the menu sends the service's stop action and is handled even when no
            // service is bound.
            case com.galrara.ritmo957cubaton.R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refreshes a managed dialog every time it is shown. For track info, each section (artist,
     * album, year, stream statistics, description) is shown only when its text is non-empty;
     * otherwise its heading, divider and text are all set to GONE. For the progress dialog, it
     * starts the fetch task that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_GET_TRACK_INFO)
        {
            // The view is filled only while info is meant to be showing. This stops stale fields
            // from being displayed after a dismissal.
            if (!showingTrackInfo || trackInfoView == null)
                return;

            TextView titleView = (TextView)trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.title_text);
            if (titleView != null)
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(com.galrara.ritmo957cubaton.R.string.track_has_no_title));

            View artistHeading = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.album_heading);
            View albumLine = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.year_heading);
            View yearLine = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // restore the scroll position of the dialog
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.scrollview);
                    if (scrollView != null)
                    {
                        // The scroll is posted so it runs after the dialog's layout pass;
                        // scrolling before layout would have no content height to move through.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = this.gettingTrackInfoItem;
            // With no item to fetch, for example after the item was cleared, the dialog is removed
            // through a posted runnable instead of inside this callback.
            if (item == null)
            {
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams: stream info is fetched in the background only when isNewErrorHtml
            // accepts the uri. Otherwise the dialog shows at once with empty stream info, meaning
            // only the item's title and description.
            if (item.type.isLiveStream())
            {
                if (isNewErrorHtml(item.uri))
                {
                    this.gettingTrackInfoItem = item;
                    TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoReady(StreamInfo streamInfo)
                        {
                            showTrackInfo(item, streamInfo);
                        }
                    };
                    StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                    return;
                }

                showTrackInfo(item, StreamInfo.empty());
                return;
            }

            this.gettingTrackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
                @Override
                public void onTrackInfoReady(StreamInfo streamInfo)
                {
                    showTrackInfo(item, streamInfo);
                }
            };

            // Bundled assets: the file descriptor is opened here on the calling thread, and only
            // the metadata reading runs in the task.
            if (item.isAsset())
            {
                AssetInfoTask assetTask = new AssetInfoTask(listener);
                trackInfoTask = assetTask;
                try
                {
                    String uri = item.uri;
                    String audioFolder = playlist != null ? playlist.folder : null;
                    // With folder "audio" and uri "a.mp3" the path is "audio/a.mp3". With a null
                    // or "" folder it is "a.mp3".
                    String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    trackInfoTask = null;
                    this.gettingTrackInfoItem = null;
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                return;
            }

            // Any other item has its info fetched in the background from its uri.
            HtmlInfoTask urlTask = new HtmlInfoTask(listener);
            trackInfoTask = urlTask;
            urlTask.execute(new String[]{item.uri});
        }
    }

    /**
     * Result of the storage-permission request. The request code is the menu type stored in
     * setSoundWithPermissionCheck. An empty grantResults array, which means the request was
     * interrupted, counts as denied. The pending request is cleared on every path, including
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Loads the ad into the content ad layout again when the superclass signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this, (LinearLayout)findViewById(com.galrara.ritmo957cubaton.R.id.contentAdLayout));
    }

    /**
     * Stops the blink, cancels any info fetch and drops the service reference before the activity
     * goes away, so late callbacks find nothing to act on.
     */
    @Override
    public void onDestroy()
    {
        blinkTimer.stop();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list position and the player state every time the screen leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        activityRetained = false;
    }

    /**
     * Refreshes an expandable playlist when the activity returns from being stopped. If the
     * manager's last status was EXPANDED the list is expanded again; if it was SAVED it is
     * reloaded with the same 24-hour maximum age used in onCreate.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Radio222214_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    /**
     * Marks that the activity is being recreated with retained state. onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info and menu state that onCreate reads back. The dialog's scroll offset is
     * taken from the live view at this moment, so a restored dialog reopens at the same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);

        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(com.galrara.ritmo957cubaton.R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the preferred player type, then binds AudioService if no bind is active or pending,
     * and registers the three local receivers. It then refreshes the now-playing display from
     * whatever service is already connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            // Binding with the START action and BIND_AUTO_CREATE creates the service if it is not
            // running. The result arrives in audioServiceConnection.
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlayingUi();
    }

    /**
     * Releases everything onStart set up. The expandable playlist is saved unless the manager is
     * already saving or expanding. The cache sync is cancelled, the service is unbound, the
     * receivers are removed, the progress loop is stopped, the cached views are dropped and the
     * refresh indicator is collapsed.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio222214_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceBindRequested is reset together with serviceBound, so the next onStart binds
            // again.
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies this screen's layout to the base class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(com.galrara.ritmo957cubaton.R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity is
     * started. It reads only the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED install the delivered playlist,
     * NOT_LOADED starts an expansion, and an ERROR carrying ERROR_EXPANDING ends the refresh
     * progress. PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service against the
                // old list: the new list is shared only if the service had no playlist or was on
                // this screen's content.
                boolean shareWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

                Playlist.PlaylistOrder order = getPlaylistModeOrDefault();

                Playlist newPlaylist = Radio222214_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // A loaded list always starts with repeat OFF and with the saved or default
                    // play order.
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    // The adjusted list is written back to the file right after loading.
                    savePlaylist();

                    if (shareWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update the position bar
                    updateNowPlayingUi();

                    // Resumes blinking if the service is paused on this playlist, as
                    // onServiceConnected does.
                    if (audioService != null)
                        if (isPlayingOwnPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            if (blinkTimer != null)
                                blinkTimer.start();
                }
            }
            else if ("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shareWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;

                Playlist.PlaylistOrder order = getPlaylistModeOrDefault();

                Playlist newPlaylist = Radio222214_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.order = order;

                    syncWithServicePlaylist(playlist);

                    refreshTrackList();

                    if (shareWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress stops whether or not a playlist was delivered.
                stopRefreshProgress();
            }
            else if (!"com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrara.ritmo957cubaton.Radio222214.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates, but only while the service is on this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // only broadcasts about our own playlist are relevant
            if (!isPlayingOwnPlaylist())
                return;

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);

                // valueOf throws on a state string that is not a PlaybackState name or is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing counts as playing, so the pause button shows at once. The blink
                    // stops with the time left visible, and both the time and the seek bar reset
                    // to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(com.galrara.ritmo957cubaton.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(com.galrara.ritmo957cubaton.R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the blink, so the elapsed time flashes until
                    // playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // update the list row to show which track is playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when missing, so the time then reads as the
                    // start.
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. A real text that arrives while
                // the service is stopped and a title is showing blanks the title instead, matching
                // the Stopped handling above.
                String firstLine = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if (firstLine == null || firstLine.length() == 0)
                {
                    firstLine = getString(com.galrara.ritmo957cubaton.R.string.no_track);
                }
                else
                {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(com.galrara.ritmo957cubaton.R.string.no_track)))
                    {
                        firstLine = "";
                    }
                }
                setTrackTitleText(firstLine);
            }
            else if (!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action))
            {
                // Service errors are shown in the title line.
                String msg = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (msg != null)
                    setTrackTitleText(msg);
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

    /**
     * Reconciles the cached-file states of the playlist's tracks with the files on disk
     * and with the player's state, in the background.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list this task reads. It must be set before
         * execute, because doInBackground dereferences it first.
         */
        Radio222214 owner;

        /**
         * Runs on a background thread and returns Boolean true when any cache state changed, so
         * onPostExecute redraws the list. It returns false when there is no playlist or cache
         * service. Items are visited in order until the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            if (owner.playlist == null || owner.audioCacheService == null)
                return false;

            boolean result = false;

            boolean connected = NetworkState.isConnected();
            boolean wifiConnected = NetworkState.isWifi();

            boolean playingOwnPlaylist = false;
            AudioItem currentItem = AudioItem.empty();
            if (owner.audioService != null)
            {
                playingOwnPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                if (playingOwnPlaylist)
                    currentItem = owner.audioService.getCurrentItem();
            }

            int count = owner.playlist.size();
            for (int i = 0; i < count && !isCancelled(); i++)
            {
                AudioItem item = owner.playlist.getItem(i);
                if (item == null)
                    continue;

                String filename = item.uri;

                // Compares each item against the service's current item. That item stays empty
                // unless the service is on this playlist.
                boolean currentlyPlaying = item.isSameTrack(currentItem);

                // if item is cached
                if (owner.audioCacheService.containsItem(filename))
                {
                    CacheItem cacheItem = owner.audioCacheService.getItem(filename);

                    // if the item is marked as finished, check that its file still exists
                    if (cacheItem.finished)
                    {
                        boolean isDownloaded = (connected && owner.audioCacheService != null
                                && cacheItem.file != null && cacheItem.file.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.file)).exists());
                        if (!isDownloaded)
                        {
                            owner.audioCacheService.setItemFinished(filename, false);

                            result = true;
                        }
                    }
                    // else if we thought it was downloaded
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        boolean isDownloaded = (connected && owner.audioCacheService != null
                                && cacheItem.file != null && cacheItem.file.length() > 0 && new File(owner.audioCacheService.getItemPath(cacheItem.file)).exists());
                        if (isDownloaded)
                        {
                            owner.audioCacheService.setItemFinished(filename, true);
                        }
                        else
                        {
                            // the file is no longer on disk
                            owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                        }

                        result = true;
                    }

                    if (owner.audioService != null)
                    {
                        CacheItem.CacheState itemState = cacheItem.state;

                        // if we're waiting for wifi connection
                        if (wifiConnected && itemState == CacheItem.CacheState.QUEUED)
                        {
                            if (item.isCacheable() && !item.type.isLiveStream())
                                owner.audioCacheService.download(item.uri);
                        }
                        else if (itemState == CacheItem.CacheState.PLAYING
                                || itemState == CacheItem.CacheState.STREAMING)
                        {
                            if (!playingOwnPlaylist || !currentlyPlaying)
                            {
                                owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }
                }

                // if this item is currently playing, make sure we update cache status if necessary
                if (playingOwnPlaylist && currentlyPlaying)
                {
                    if (owner.audioService.isPlaying())
                    {
                        if (owner.audioService.isStreaming())
                            owner.audioCacheService.setItemStatus(filename
                                    , CacheItem.CacheState.STREAMING);
                        else
                            owner.audioCacheService.setItemStatus(filename
                                    , CacheItem.CacheState.PLAYING);
                        result = true;
                    }
                    else if (owner.audioService.isPaused())
                    {
                        owner.audioCacheService.setItemStatus(filename
                                , CacheItem.CacheState.PAUSED);
                        result = true;
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when the task was not cancelled and reported a change.
            Boolean shouldUpdate = (Boolean)result;

            if (!isCancelled() && shouldUpdate)
            {
                // now update the list
                if (owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fixed activity type string reported to analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.galrara.ritmo957cubaton.R.string.Radio222214_activity_title);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.galrara.ritmo957cubaton.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * Called with the toolbar swatch colors. A primary of -1 means no swatch, which leaves the
     * controls background unchanged; otherwise the primary color becomes the background of the
     * controls. The dark value is passed on as the tint, where -1 again means the theme color is
     * used.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int dark)
    {
        if (primary != -1)
        {
            this.toolbarSwatchColor = primary;

            LinearLayout layout = (LinearLayout)Radio222214.this.findViewById(com.galrara.ritmo957cubaton.R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarSwatchColor);
        }

        applyToolbarColor(dark);
    }

    /**
     * Chooses the tint for the player controls. -1 means the text color of the resolved toolbar
     * theme is used; if no theme resolves, the previous primaryColor stays. The accent color falls
     * back to primaryColor. The primary tint is then applied to the play, pause and stop icons and
     * to the title and time text.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int themeId = ThemeUtils.resolveAttr(this, com.galrara.ritmo957cubaton.R.attr.toolbar_theme);
            if (themeId != 0)
            {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
                this.primaryColor = toolbarColor;
            }
        }
        else
            this.primaryColor = toolbarColor;

        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, com.galrara.ritmo957cubaton.R.attr.toolbar_theme);
        if (themeId != 0)
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeId), this.primaryColor);

        ImageView view = (ImageView)findViewById(com.galrara.ritmo957cubaton.R.id.play);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        view = (ImageView)findViewById(com.galrara.ritmo957cubaton.R.id.pause);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(com.galrara.ritmo957cubaton.R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        textView = (TextView)findViewById(com.galrara.ritmo957cubaton.R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        view = (ImageView)findViewById(com.galrara.ritmo957cubaton.R.id.stop);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * JSON file shared by loadPlaylist, savePlaylist, expandPlaylist and the nested load intent in
     * the download-and-play action.
     */
    private static final String PLAYLIST_FILENAME = "Radio222214_playlist.json";
}
