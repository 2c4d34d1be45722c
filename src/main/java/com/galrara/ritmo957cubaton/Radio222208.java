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
 * Acts as its own click listener for the music-control buttons and as the adapter's row-click and
 * row-context-menu listener, so all three entry points end in the methods below.
 */
public class Radio222208 extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean sDevelopmentOptions = true;

    // Parent activity checker
    private static AndromoActivity.ParentActivityChecker parentActivityChecker = new AndromoActivity.ParentActivityChecker();

    // Background color of the music controls
    private int controlsBackgroundColor;

    /**
     * Last text written to the track-title view; saved in instance state, restored in onCreate,
     * and compared with the no_track string before the title is blanked on stop.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart registers only when this is null, and onStop
     * unregisters and clears it, so a start/stop pair never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Audio cache service
    private boolean audioCacheServiceBound;
    /**
     * Set from the binder in audioCacheServiceConnection; when null, cache actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained once in onCreate; every receiver here is registered with this local manager, so
     * only in-process broadcasts reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and cleared in onStop so a background cache pass does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog; captured in onSaveInstanceState, reapplied in
     * onPrepareDialog, and reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what dialog 2 displays; a null or empty value hides that row
     * together with its heading and separator line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; it is saved as
     * "GettingTrackInfo", and its presence on restore makes onCreate load the playlist with a max
     * age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Background info task currently running; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNotLastBadHtml; a live stream with this exact URI skips the metadata fetch
     * and shows empty stream info. Declared volatile because it can be touched from task threads
     * as well as the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from Radio222208_PlaylistManager rather than being built in
     * place; it decides whether onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the first service connection or list refresh starts track 0; each of those paths
     * clears it after one use.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set true while the activity hands out a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingNonConfigurationInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Action Bar (toolbar)
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the progress once it does.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists can be refreshed.
     */
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is showing; cleared by its button and cancel listeners and saved in
     * instance state so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * The playlist the list shows; when the bound service already holds an equivalent list, this
     * field is replaced by the service's own instance so both share one current index.
     */
    private Playlist playlist;
    private PlaylistLoader cacheStatus;

    // Music controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Index handed to DefaultTitles.getTitle for the fallback share text when no track text is
     * available.
     */
    int titleIndex = -1;

    // Pending permission request and the track it applies to
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playbackSource = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the one already showing instead of
     * queuing behind it.
     */
    private Toast toast = null;

    // Store the computed foreground colors of the music controls
    private int controlsColor = -536870913;
    private int controlsAccentColor = -536870913;

    /**
     * Bound is set only by the connection callback, while binding is set as soon as bindService is
     * called; onStart checks both so a second bindService is not issued while the first is still
     * pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    // Context menu and toolbar options
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareTrackEnabled = false;
    private boolean shareActionEnabled = false;

    /**
     * Visibility the blink timer applies on its next tick; it flips after every tick.
     */
    private boolean currentTimeVisible = false;
    /**
     * Built on the thread that constructs the activity, so posted runnables reach the UI thread
     * even when a task listener fires elsewhere.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means nothing to auto-play, and it takes precedence over autoPlayFirstTrack.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection this adopts or hands over the playlist, shows the service's current state and
     * performs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is taken from the binder's reference; if that yields null, the null
            // checks below skip every step that needs it.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioServiceBound = true;
            // updateNowPlaying returns at once unless this screen's playlist is the one the
            // service holds.
            updateNowPlaying();

            // Blink the current time while paused
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // If the service already has a non-empty list equivalent to ours, its instance is
            // adopted so index and state are shared; if it has no list or an empty one, ours is
            // handed over. A different non-empty list is left alone, so the service keeps playing
            // it.
            if (playlist != null &&
                audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter must point at the adopted instance too, or the rows would
                        // show the old object's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Playlist is null or empty
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit auto-play index wins and both auto-play requests are cleared, so a
                // later reconnect does not start playback again. Example: launched with
                // AutoPlayTrack 4, this calls playTrack(4) and returns before the track-0 check.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                    return;
                }

                if (autoPlayFirstTrack)
                {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so code that checks
            // audioService for null can still reach the disconnected object.
            audioServiceBound = false;
        }
    };

    /**
     * On connection it reads the shared cache file and asks for this screen's own cache file to be
     * loaded.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            audioCacheServiceBound = true;

            audioCacheService.loadCache("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222208_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheServiceBound = false;
            // The cache status object belongs to the connected cache service, so it is dropped
            // with the connection.
            cacheStatus = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(currentTimeVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // Track progress
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            // With no service the chain stops here and is not rescheduled.
            if (audioService == null) return;

            // Update the onscreen time
            if (seekBar != null)
            {
                int progress = audioService.getPosition();

                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }

                // Reschedule while playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int progress = audioService.getPosition();

                if (progress != -1) setCurrentTime(TimeFormatter.format(progress));
                else setCurrentTime("0:00");

                // Reschedule while playing
                if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share sentence for an item by formatting "title (album, artist, year)" plus an
     * optional URI into the listening_to string. Example: title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)"; with no title the URI alone is used, and a null item
     * formats an empty string.
     */
    private String getShareText(AudioItem item)
    {
        String text = "";

        if (item == null) return getString(R.string.listening_to, text);

        String title = item.title;

        if (title != null &&
            title.length() > 0)
        {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            text = title;

            // The parenthesis is added only if at least one detail exists, and the details are
            // comma-joined in the fixed order album, artist, year, skipping the missing ones.
            if (hasAlbum || hasArtist || hasYear)
            {
                text += " (";

                if (hasAlbum)
                {
                    text += album;

                    if (hasArtist) text += ", " + artist;
                    if (hasYear) text += ", " + year;
                }
                else if (hasArtist)
                {
                    text += artist;

                    if (hasYear) text += ", " + year;
                }
                else if (hasYear)
                {
                    text += year;
                }

                text += ")";
            }

            // Items that allow their URI to be shown get it appended after a single space.
            if (item.isUriShown())
            {
                if (text.length() > 0) text += " ";
                text += item.uri;
            }
        }
        else
        {
            String displayedUri = item.uri;

            if (displayedUri != null &&
                displayedUri.length() > 0)
            {
                text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Entry point for ringtone, notification and alarm requests: it stores the request as pending,
     * makes sure WRITE_EXTERNAL_STORAGE is granted, and only then calls setAudioAsRingtone.
     * Without the permission it asks for it, and the result arrives in onRequestPermissionsResult
     * under the same request code.
     */
    private void setAudioAs(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        int permissionCheckWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheckWriteExternalStorage != PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog is used when the platform says an explanation should be shown
            // first, typically after an earlier denial; otherwise the system prompt is requested
            // directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the stored
                                // pendingRequestCode rather than the method parameter.
                                ActivityCompat.requestPermissions(Radio222208.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than the positive button drops the pending
                                // request, so a later permission result cannot act on a stale
                                // track.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

            return;
        }

        // Codes 1, 2 and 3 select the RingtoneManager type; any other code does nothing and still
        // clears the pending state below.
        switch (requestCode)
        {
            case 1:
                setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read this screen's JSON playlist if it is no older than
     * the given age; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.action.LOAD", null, this, Radio222208_PlaylistManager.class);

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222208_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * Called from the info-task listeners; it clears the pending task and item so saved state no
     * longer asks for a refetch, then posts the dialog swap to the UI thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // Replace the progress dialog with the track info dialog
                    removeDialog(3);

                    fillTrackInfo(audioItem, streamInfo);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog case 2, which reads the fields filled
                    // just above.
                    showDialog(2);

                    isNotLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog-2 fields from the item and optional stream info; artist, album and year are
     * always blanked here, so those rows stay hidden. Example: title "Radio" with stream title
     * "Live Show" becomes "Radio", two line separators, then "Live Show".
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo)
    {
        String shoutcast;

        // A null info or the object returned by StreamInfo.empty(), compared by reference, takes
        // the plain branch with no stream statistics.
        if (streamInfo != null && streamInfo != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = audioItem.title;

            if (streamInfo.getStreamTitle().length() > 0)
            {
                trackInfoTitle = trackInfoTitle + newline + newline + streamInfo.getStreamTitle();
            }

            // Any non-zero online value counts as online.
            String status = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);

            String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);

            // Shoutcast information
            shoutcast = status + newline +
                    listeners + newline +
                    peakListeners + newline +
                    maxListeners + newline +
                    bitrate;
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Applies the order to both the local playlist and the service's playlist, which may be
     * different objects, then persists it under PLAYLIST_MODE as the enum name that
     * getPlaylistOrder reads back with valueOf. A null or empty prompt applies the change
     * silently, as the options-menu items do.
     */
    private void setPlaylistOrder(final Playlist.PlaylistOrder order, String prompt)
    {
        if (playlist != null)
        {
            playlist.order = order;
        }

        Playlist playlistControlsStream = null;

        if (audioService != null)
        {
            playlistControlsStream = audioService.getPlaylist();
        }

        if (playlistControlsStream != null)
        {
            playlistControlsStream.order = order;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null)
        {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) showToast(prompt);
    }

    /**
     * Sends the repeat mode to the service and the local playlist and persists it under
     * REPEAT_MODE; playlists arriving through PlaylistManagerReceiver are reset to OFF regardless
     * of this stored value.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String prompt)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null)
        {
            SharedPreferences.Editor editor = p.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) showToast(prompt);
    }

    /**
     * Builds the shared permission explanation dialog; the click listener receives `which` and
     * must tell the positive button from the others itself, and the cancel listener clears the
     * pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOKClick, DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .a(onOKClick)
                .b(onOKClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Keeps exactly one of the play and pause buttons visible: pause shows only when playback is
     * running and this screen's playlist is the active one, so a service playing another list
     * still shows play here. Views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        int PAUSE = 1;
        int PLAY = 0;

        final int state = (playing && isPlaylistActive() ? PAUSE : PLAY);

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (state == PAUSE) playButton.setVisibility(View.GONE);
            else                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (state == PAUSE) pauseButton.setVisibility(View.VISIBLE);
            else                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a connected cache service, a non-empty name, and an existing file at the path
     * the service gives for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URI counts as bad, so a live stream without a URI never starts a metadata fetch.
     */
    private boolean isNotLastBadHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Explains the write-settings need and, on the positive button, opens this package's system
     * write-settings screen with request code 50; onActivityResult checks the permission again and
     * replays the stored request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. When the service
     * holds a list that is not the current `playlist` object, the new list must match it or
     * nothing happens; the current track is then found by the service's index if it still points
     * at the playing item, else by item and then by URI in the new list.
     */
    private void syncPlaylist(Playlist syncPlaylist)
    {
        if (audioService == null) return;
        if (syncPlaylist == null) return;

        Playlist playlistControlsStream = audioService.getPlaylist();

        if (playlistControlsStream != null)
        {
            Playlist.init();

            if (!playlistControlsStream.equals(playlist))
            {
                // A service list that does not match the new list belongs to other content, so it
                // is left untouched and nothing is handed over.
                if (!playlistControlsStream.isSameAs(syncPlaylist)) return;

                // Get the current track from the playlist of the audio service
                int trackIndex = playlistControlsStream.getCurrentIndex();

                // Example: the service index is 5 but the item there is not the one playing; the
                // playing item is found at 7 in the new list, so the new list's current index
                // becomes 7.
                if (trackIndex == -1 || !AudioItem.areSame(playlistControlsStream.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    // Find the track the service is playing in the new playlist, by item first and then by URI
                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        trackIndex = syncPlaylist.indexOf(audioItem);

                        if (trackIndex == -1) trackIndex = syncPlaylist.indexOfFile(audioItem.uri);
                    }
                    else
                    {
                        trackIndex = -1;
                    }
                }

                // An index of -1, or one outside the new list, leaves the new list's own current
                // index unchanged.
                if (syncPlaylist.isValidIndex(trackIndex)) syncPlaylist.setCurrentIndex(trackIndex);
            }

            // Copying the service's state lets the adapter draw the playing or paused row
            // correctly for the new list.
            syncPlaylist.playerState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(syncPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Ignores null or empty messages; the one reused toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null)
        {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Resolves and applies the foreground color of the music controls: -1 asks for the toolbar
     * theme's text color, and if the theme cannot be resolved controlsColor keeps its previous
     * value. The accent color is derived from the same theme with controlsColor as its fallback;
     * the play, pause, stop, title and time views get controlsColor.
     */
    private void applyControlsColor(int color)
    {
        // -1 means use the color of the toolbar theme
        if (color == -1)
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeResId));
                controlsColor = color;
            }
        }
        else
        {
            controlsColor = color;
        }

        controlsAccentColor = controlsColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            controlsAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeResId), controlsColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(controlsColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(controlsColor);

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) stopImage.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live track and,
     * for ringtones only, telephony hardware, showing a long toast and returning at the first
     * failure; then SetRingtoneService does the work with the item, playlist folder and type.
     */
    private void setAudioAsRingtone(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on devices without telephony; only the
        // phone ringtone is refused.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * The time view is found lazily and cached; onStop clears only the title and seek bar caches,
     * not this one.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Starts a track: it records the index, hands the playlist to the service and sends a play
     * intent with TRACK_INDEX. The item is read from the adapter, so list positions must equal
     * playlist indexes; with no item or no service the method returns after only the index has
     * been set.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());

        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (audioItem == null || audioService == null) return;

        // Set the playlist we want to play
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
        // Started as well as bound, so playback can continue after onStop unbinds.
        startService(intent);

        // Clearing the cached view makes updateNowPlaying, which only writes the title while
        // trackTitleView is null, show the new track's title.
        trackTitleView = null;

        if (!audioServiceBound)
        {
            audioServiceBinding = true;
            // When not yet bound, the same play intent is used to bind, and the connection
            // callback then refreshes the display.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            updateNowPlaying();
        }
    }

    private void setStatusText(String message) {
        statusText = message;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null) trackTitleView.setText(message);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Lowercases "Radio", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the manager service: an empty
     * expander carrying key, order, repeat OFF and owner class is published through the static
     * setCurrentPlaylist, and the service expands it, saves it and broadcasts PLAYLIST_EXPANDED.
     * The refresh progress started here stops on that broadcast or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222208_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.key = "Radio222208/radio_playlist_11";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.order = getPlaylistOrder();
        playlistExpander.repeat = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClass = getClass().getName();

        Radio222208_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222208_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222208_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222208_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222208_track_types);

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222208_playlist.json");

        // Save the playlist after expanding it
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise points it at the current playlist, then
     * restores the saved scroll position and runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222208));
        }
        else
        {
            // Set the reference to the current playlist instance in the adapter
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0)
        {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());

            // Auto-play starts only if the service is stopped, or paused on a different list, so
            // it never interrupts a track the service is already playing.
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isSameList))
            {
                playTrack(autoPlayTrack);
            }

            // Cleared whether or not it played, so the request is used at most once.
            autoPlayTrack = -1;
        }
        else if (autoPlayFirstTrack)
        {
            boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !isSameList))
            {
                playTrack(0);
            }
        }

        autoPlayFirstTrack = false;
    }

    private SharedPreferences getAudioPreferences()
    {
        // Mode 0 is a private file; the name is shared with other audio screens, so PLAYLIST_MODE
        // and REPEAT_MODE apply across them.
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", 0);
    }

    /** Returns the saved playlist order, else the playlist's, else the service's. */
    private Playlist.PlaylistOrder getPlaylistOrder()
    {
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text is not a current enum name.
        Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;

        if (order == null)
        {
            if (playlist != null)          order = playlist.order;
            else if (audioService != null) order = audioService.getPlaylistOrder();
            else order = Playlist.PlaylistOrder.SEQUENTIAL;
        }

        return order;
    }

    private void restoreListPosition()
    {
        // Reads from the activity-level preferences that saveListPosition writes; with nothing
        // stored the list scrolls to position 0.
        SharedPreferences p = getPreferences(0);

        if (p != null)
        {
            int listIndex = p.getInt("listIndex", 0);

            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    /** Persist the current list position, player state and current track. */
    private void saveListPosition()
    {
        if (layoutManager == null) return;

        // -1 is returned when no row is completely visible, so 0 is stored instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;

        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null)
        {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    // The player state and current track are stored next to the list position in
                    // the same commit.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlaylistActive()
    {
        // True only when the service is present and holds a list equivalent to this screen's; most
        // UI updates from the service depend on this.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Write-settings access needs an explicit grant from API 23 on; earlier versions count as
     * granted.
     */
    private boolean canWriteSettings()
    {
        boolean hasWritePermission;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasWritePermission = Settings.System.canWrite(this);
        else hasWritePermission = true;

        return hasWritePermission;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing telephony manager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // means no phone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable;

        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
        mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        return mExternalStorageAvailable;
    }

    private void startRefreshProgress()
    {
        // Without the menu item yet, start the progress when the options menu is created
        if (refreshMenuItem != null)
        {
            // Expanding the refresh item's action view shows the progress indicator.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
        else
        {
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        // Clears the deferred flag too, so a menu created later does not restart the progress.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenActionReady = false;
    }

    /**
     * Stops blinking and forces the time visible, since the last blink tick may have left it
     * hidden.
     */
    private void showCurrentTime()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) seekBar.setProgress(0);
        // The time text is reset even when the layout has no seek bar.
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null) blinkTimer.start();
    }

    /**
     * Shows the service's title and position when this screen's playlist is active, restarts the
     * one-second progress chain while playing, and syncs the play/pause buttons.
     */
    private void updateNowPlaying() {
        if (audioService == null || !isPlaylistActive()) return;

        if (audioService.isActive())
        {
            // The title is only written when the view cache is empty, which playTrack and onStop
            // arrange, so broadcast-driven titles are not overwritten on every call.
            if (trackTitleView == null) setStatusText(audioService.getCurrentTitle());

            int progress = audioService.getPosition();

            if (progress != -1) setCurrentTime(TimeFormatter.format(progress));
            else setCurrentTime("0:00");

            if (audioService.isPlaying() && currentTimeView != null)
            {
                // Pending callbacks are removed first so repeated calls do not stack several
                // one-second chains.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
        else
        {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The playlist is passed through the static setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.action.SAVE", null, this, Radio222208_PlaylistManager.class);

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222208_playlist.json");
        Radio222208_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onTrackClicked(int trackIndex) {

        // Negative positions are ignored.
        if (trackIndex < 0) return;

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int listIndex)
    {
        // Group ids encode the action and item ids carry the list index, which
        // onContextItemSelected reads back with getItemId.
        if (playlist == null || !playlist.isValidIndex(listIndex)) return;

        AudioItem audioItem = playlist.getItem(listIndex);

        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            // Track info (group 6) is offered only when the row has an item.
            menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Groups: 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
        if (ringtoneEnabled && hasTelephony()) menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        if (notificationSoundEnabled) menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        if (alarmSoundEnabled) menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        if (shareTrackEnabled) menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio222208_activity_title);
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
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent screens, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Uses the shared static checker with the "material" parent type.
        return parentActivityChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // The stored request is replayed through setAudioAs, which may still ask for
                // storage permission before setting the sound.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) setAudioAs(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                // The user returned without granting write access, so the stored request is
                // dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the music-control buttons by view id: play, pause and stop always go to the
     * service, while prev and next go to the service only when this screen's list is active and
     * otherwise just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;

        Intent intent;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Set the playlist we want to play
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 without a playlist.
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlaylistActive())
            {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // Nothing plays here; only the highlighted row changes.
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between sequential and shuffle using the stored order, not the playlist
            // field, so it agrees with what the next expansion or load will use.
            if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL)
            {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist or
            // repeat mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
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
     * The item id is the list index set in onCreateTrackContextMenu, and -1 marks items that are
     * not track actions. Groups 1 to 4 and 6 are handled first, groups 11 to 19 in the nested
     * switch, and any other group goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int listIndex = item.getItemId();

        if (listIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        Intent intent = null;

        switch (group)
        {
            case 6:
                // Track info
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(listIndex);
                    if (audioItem != null)
                    {
                        this.trackInfoItem = audioItem;
                        // showDialog(3) runs onPrepareDialog case 3, which starts the info fetch
                        // for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled)
                {
                    // Write-settings access is checked first; setAudioAs then checks storage
                    // permission, so a request can pass through two permission detours.
                    if (canWriteSettings()) setAudioAs(1, listIndex);
                    else requestWriteSettings(1, listIndex);
                }
                break;
            case 2:
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings()) setAudioAs(2, listIndex);
                    else requestWriteSettings(2, listIndex);
                }
                break;
            case 3:
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings()) setAudioAs(3, listIndex);
                    else requestWriteSettings(3, listIndex);
                }
                break;
            case 4:
                if (shareTrackEnabled)
                {
                    int message = -1;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            String text = getShareText(audioItem);
                            if (text.length() == 0) text = getString(R.string.listening_to, DefaultTitles.getTitle(this, titleIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            message = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else
                    {
                        message = R.string.error_no_playlist;
                    }

                    if (message != -1)
                    {
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) startActivity(intent);
                }
                break;

            default:
                switch (group)
                {
                    case 11:
                        // Download the track and play it when ready
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream())
                            {
                                // Each pending intent gets its own request code, so it is not
                                // merged with an earlier pending intent for the same service
                                // action.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;

                                String displayTitle = audioItem.title;
                                // Play intent the cache service fires once the download is ready;
                                // it carries the track index, player type, playlist id, manager
                                // action prefix, optional title, and a nested pending intent that
                                // reloads this screen's playlist file.
                                Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", listIndex);
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", currentPlaylist.id);

                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222208_PlaylistManager.getActionPrefix());

                                if (displayTitle != null && !displayTitle.isEmpty()) playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", displayTitle);

                                Intent loadIntent = Radio222208_PlaylistManager.createLoadIntent(this, "Radio222208_playlist.json");
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent onReadyPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (onReadyPlay == null)
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }

                                // With a connected cache service the download is requested
                                // directly; otherwise AudioCacheService is started with a DOWNLOAD
                                // intent carrying the same URI and auto-play pending intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.downloadItem(audioItem.uri, false, true, onReadyPlay);
                                }
                                else
                                {
                                    // Let the audio cache service download and play the track
                                    intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", onReadyPlay);

                                    startService(intent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case 12:
                        // Download the track without playing it
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream())
                            {
                                // Same download without auto-play, again falling back to a
                                // DOWNLOAD intent when the cache service is not connected.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri);
                                }
                                else
                                {
                                    intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel the download
                        if (playlist != null &&
                            audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) audioCacheService.cancelDownload(audioItem.uri);
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(listIndex);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause the current track
                        if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17:
                        // Stop the current track
                        if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 18:
                        // Queue the track for caching
                        if (audioService != null &&
                            playlist != null)
                        {
                            boolean success = false;

                            // If the row is the track now playing, playback is reset before the
                            // cached item size is set to 0; for any other row only the size is
                            // set, and only with a connected cache service.
                            if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(listIndex))
                            {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPlayback();

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setItemSize(playlist.getFileName(listIndex), 0);
                                }
                                success = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getFileName(listIndex), 0);
                                success = true;
                            }

                            // Redraws the rows only when something changed.
                            if (success)
                            {
                                // Update the cache icons
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        // Delete the cached file
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null)
                            {
                                // Deletes through the connected cache service or, when it is not
                                // connected, by starting it with a DELETE intent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                                else
                                {
                                    intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);

                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        return true;
    }

    /**
     * Sets up the controls and list, restores the saved dialog and status state, reads any
     * auto-play request, and then either asks the manager service for the playlist or builds it
     * from the bundled arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio222208_activity_title);

        ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id declared in the radio_controls layout.
            musicControlStub.setInflatedId(View.NO_ID);
            if (musicControlStub.inflate() == null)
            {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state from saved instance state.

        boolean restoredTrackInfo = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirstTrack = false;

        // While the manager is idle the playlist is fetched now; while it is busy loading or
        // expanding, its broadcast will deliver the playlist later.
        if (!Radio222208_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.wasExpanded(this, R.array.Radio222208_track_types, R.array.Radio222208_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Max age of one day: 1000 × 60 × 60 × 24 = 86,400,000 ms. It drops to 0 when
                // track info is being restored or shown.
                long expiryTimeMilliseconds = 1000 * 60 * 60 * 24;
                if (restoredTrackInfo || showingTrackInfo) expiryTimeMilliseconds = 0;

                loadPlaylist(expiryTimeMilliseconds);
            }
            else
            {
                // Build the playlist from the bundled tracks
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Radio222208/radio_playlist_11";
                playlistExpander = playlistExpander.addTracks(this, R.array.Radio222208_track_files, R.array.Radio222208_track_titles, R.array.Radio222208_track_descriptions, R.array.Radio222208_track_types);
                playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander.order = getPlaylistOrder();
                playlistExpander.repeat = Playlist.RepeatMode.OFF;

                playlistExpander.ownerClass = getClass().getName();
                // The in-place build is complete immediately, so the list is refreshed at once
                // without any broadcast.
                playlist = playlistExpander.build();
                refreshList();
            }
        }
        else
        {
            // Flags are derived only on a fresh start; after recreation they were already restored
            // from the saved bundle.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.wasExpanded(this, R.array.Radio222208_track_types, R.array.Radio222208_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // An expansion already in progress shows the refresh progress, deferred until the menu
            // exists if needed.
            if (Radio222208_PlaylistManager.isExpanding(this)) startRefreshProgress();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Advertisement: Contentbox
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls use the toolbar theme's text color until onToolbarSwatchReady
        // supplies one.
        applyControlsColor(-1);
    }

    /**
     * Dialog 2 shows track info and is created once and refilled by onPrepareDialog; closing it in
     * any way clears showingTrackInfo. Dialog 3 is the indeterminate progress shown while the info
     * task runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        LayoutInflater inflater;

        switch (id)
        {
            case 2:
                // Track info
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                // Getting track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress cancels the running task and removes the dialog so the
                // next request builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps the share item as an always-shown action only when sharing is enabled, and keeps the
     * refresh item only for refreshable playlists, starting any deferred progress now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled)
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

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Advertisement: Contentbox
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer and any info task and drops the service reference, so a late progress
     * tick finds no service and stops.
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

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar actions; shuffle items leave success false, so super also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean success = false;
        Intent intent;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This action only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.refresh:
                // Save the list position and expand the playlist again
                saveListPosition();

                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.share:
                String text = "";

                // When the service is active its current title is shared unless it equals the
                // no_track string, with the URI appended if the item allows it; otherwise the
                // local playlist's current item is used.
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getCurrentTitle();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null)
                    {
                        if (playerItem.isUriShown())
                        {
                            if (text.length() > 0) text += " ";
                            text += playerItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = getShareText(audioItem);
                    }
                }

                // Falls back to the default title when neither source produced text.
                if (text.length() == 0) text = getString(R.string.listening_to, DefaultTitles.getTitle(this, titleIndex));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                success = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;

            default:
        }

        // Items not handled here are passed to super.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on pause keeps the list position even if the process is later killed.
        saveListPosition();

        retainingNonConfigurationInstance = false;
    }

    /**
     * Case 2 fills the track-info view from the saved fields; case 3 starts the background fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo &&
                    trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty title falls back to the track_has_no_title string.
                        titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows or hides its heading, separator line and text
                    // together, so no empty section is drawn.
                    if ((trackInfoArtist != null && trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the track info
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new description text has
                                // been laid out; scrolling earlier would be clamped to the old
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem audioItem = trackInfoItem;

                if (audioItem != null)
                {
                    // Live streams read stream metadata unless the URI is null or equals
                    // lastBadHtml, in which case empty info is shown at once without a network
                    // request.
                    if (audioItem.type.isLiveStream())
                    {
                        // Live stream: read the stream metadata
                        if (isNotLastBadHtml(audioItem.uri))
                        {
                            trackInfoItem = audioItem;

                            TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(StreamInfo streamInfo)
                                {
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            // Stored so cancelling the progress dialog or destroying the activity
                            // can cancel the task.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(audioItem.uri);
                            return;
                        }

                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    trackInfoItem = audioItem;

                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(StreamInfo trackInfo)
                        {
                            // A null result is replaced by the empty info, so fillTrackInfo takes
                            // its plain branch.
                            showTrackInfo(audioItem, trackInfo != null ? trackInfo : StreamInfo.empty());
                        }
                    };

                    if (audioItem.isAsset())
                    {
                        // Read the metadata of the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileUri = audioItem.uri;
                            String folderUri = playlist != null ? playlist.folder : null;
                            String streamUri = fileUri;
                            // Example: folder "audio" and file "a.mp3" open the asset
                            // "audio/a.mp3"; with no folder the file name is opened as is.
                            if (folderUri != null && !"".equals(folderUri)) streamUri = folderUri + "/" + fileUri;

                            AssetFileDescriptor afd = getAssets().openFd(streamUri);
                            assetTask.execute(afd);
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Read the metadata of the remote file
                    HtmlInfoTask remoteTask = new HtmlInfoTask(trackInfoListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(audioItem.uri);
                    return;
                }

                // With no item to look up, the progress dialog is closed and an error toast is
                // shown instead.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            Toast.makeText(Radio222208.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ones setAudioAs passed to the permission request; a grant sets the
     * stored track as that sound type, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including those handed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When an expandable playlist's manager last finished an expansion it is expanded again, and
     * when it last saved it is reloaded with the one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable)
        {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Radio222208_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long expiryTimeMilliseconds = 1000 * 60 * 60 * 24;
                loadPlaylist(expiryTimeMilliseconds);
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
        // Lets onPause tell a configuration change apart from a real pause.
        retainingNonConfigurationInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the scroll offset is written only while dialog 2 is
     * showing, so otherwise restore uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View viewToScroll = trackInfoView.findViewById(R.id.scrollview);
            if (viewToScroll != null)
            {
                trackInfoScrollY = viewToScroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent unless a bind is done or pending, registers the
     * three local receivers, and shows the current service state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from preferences at every start.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // bindService() starts the service
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Register for audio service broadcasts
        if (audioServiceReceiver == null)
        {
            // The audio receiver listens for state, now-playing text, position, track-change and
            // error broadcasts.
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register for set ringtone service broadcasts
        if (setRingtoneReceiver == null)
        {
            // Ringtone results arrive as RINGTONE_SET or ERROR from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register for playlist manager broadcasts
        if (playlistManagerReceiver == null)
        {
            // Playlist manager results arrive under actions prefixed with this screen's name, so
            // other screens' playlists are not picked up.
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers and stops the refresh progress, undoing
     * onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Radio222208_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioServiceBound)
        {
            unbindService(audioServiceConnection);

            // unbindService does not call onServiceDisconnected, so both flags are cleared here
            // for the next onStart to bind again.
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Stops the one-second progress chain and drops cached views so the next start looks them
        // up again.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrant2Color)
    {
        // -1 means no vibrant color, so the controls keep their current background.
        if (vibrantColor != -1)
        {
            controlsBackgroundColor = vibrantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(controlsBackgroundColor);
        }

        // vibrant2Color of -1 makes applyControlsColor use the toolbar theme's text color.
        applyControlsColor(vibrant2Color);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into UI and service updates: a loaded or expanded playlist
     * replaces the current one, a missing playlist triggers an expansion, and an expansion error
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            Playlist.RepeatMode defaultRepeat;
            boolean refreshPlayList;
            Playlist loadedPlaylist;
            String status;

            String action = intent.getAction();

            if ("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before `playlist` is replaced: the service gets the new list only if it
                // has none or holds the list shown before this load.
                refreshPlayList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                defaultRepeat = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistOrder();

                loadedPlaylist = Radio222208_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Loaded playlists always start with repeat OFF and take the stored order.
                    playlist.repeatMode = defaultRepeat;
                    playlist.order = order;

                    syncPlaylist(playlist);
                    refreshList();

                    // The loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (refreshPlayList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Blink the current time while paused
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist exists or it was too old, so it is rebuilt from the bundled
                // arrays.
                expandPlaylist();
            }
            else if ("com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                refreshPlayList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                defaultRepeat = Playlist.RepeatMode.OFF;

                Playlist.PlaylistOrder order = getPlaylistOrder();

                loadedPlaylist = Radio222208_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = defaultRepeat;
                    playlist.order = order;

                    syncPlaylist(playlist);
                    refreshList();

                    if (refreshPlayList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress stops even if no playlist came back.
                stopRefreshProgress();
            }
            else if (!"com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "com.galrara.ritmo957cubaton.Radio222208.PlaylistManager.broadcast.ERROR".equals(action))
            {
                status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // valueOf throws IllegalArgumentException if the status text is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from audio service broadcasts, but only while this screen's playlist is
     * the one the service holds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);

                // Update the now playing box
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setStatusText(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showCurrentTime();
                        // The title is blanked only if it does not already show the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setStatusText("");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update the list adapter to change the currently playing state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int progress = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
                else
                {
                    int progress = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; when the player is stopped and the title
                // does not already read no_track, the text is blanked. Example: after stopping, an
                // incoming title "Song" is shown as an empty title.
                if (text == null || text.length() == 0) text = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setStatusText(text);
            }
            else if (!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action) &&
                     "com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (errorMessage != null) setStatusText(errorMessage);
            }
        }
    }

    /** Synchronizes the cache states of the playlist items with the cached files and the audio service. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Screen whose playlist and both services are read from the background thread.
         */
        Radio222208 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean modified = false;

            if (playlist != null &&
                activity.audioCacheService != null)
            {
                // Network and Wi-Fi state are read once per pass, so every item is judged against
                // the same snapshot.
                boolean hasNetwork = NetworkState.isConnected();
                boolean hasWiFi = NetworkState.isWifi();

                if (activity.audioService != null)
                {
                    boolean isActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Items of a list the service is not playing are compared with the empty item
                    // when deciding whether they are the track now playing.
                    AudioItem nowPlaying = (isActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;
                        boolean isNowPlaying = audioItem.isSameTrack(nowPlaying);

                        if (activity.audioCacheService.containsItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.finished)
                            {
                                // A finished item loses its finished mark unless there is a
                                // network connection and its file exists. Example: a finished item
                                // with the network off becomes unfinished.
                                if (!(hasNetwork && activity.isCachedFileAvailable(cacheItem.file)))
                                {
                                    activity.audioCacheService.setItemFinished(fromUri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A downloaded item becomes finished if the network is up and its
                                // file exists, and otherwise its state is reset to NONE.
                                if (hasNetwork && activity.isCachedFileAvailable(cacheItem.file))
                                {
                                    activity.audioCacheService.setItemFinished(fromUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only on Wi-Fi and only when cacheable
                            // and not live.
                            if (hasWiFi && state == CacheItem.CacheState.QUEUED)
                            {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                     (!isActivePlaylist || !isNowPlaying))
                            {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The current track's state follows the service: streaming or playing
                        // while it plays, paused while paused, and unchanged otherwise.
                        if (isActivePlaylist && isNowPlaying)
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

                                modified = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);

                                modified = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the finished and downloaded rules run, and the
                    // `continue` statements skip items that need no change so they do not mark the
                    // pass as modified.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;

                        if (activity.audioCacheService.containsItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.finished)
                            {
                                if (hasNetwork && activity.isCachedFileAvailable(cacheItem.file)) continue;

                                activity.audioCacheService.setItemFinished(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;

                                if (hasNetwork && activity.isCachedFileAvailable(cacheItem.file))
                                {
                                    activity.audioCacheService.setItemFinished(fromUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean modified = (Boolean) obj;

            // The rows are redrawn only when the pass was not cancelled and changed something.
            if (!isCancelled() && modified && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
