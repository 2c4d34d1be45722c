/*
 * Runs a radio playlist screen: a RecyclerView of tracks, play, pause and stop buttons, and a time
 * display, all driven through a bound AudioService. The activity never plays audio itself; it
 * sends start-service intents built from the service's action strings, and learns the outcome from
 * local broadcasts handled by AudioServiceReceiver and from a one-second progressUpdater loop. The
 * playlist is either built inline from resource arrays or loaded and expanded by
 * Radio222238_PlaylistManager, whose result broadcasts swap a new Playlist into the shared
 * playlist field and into the service. onStart binds the service and registers the three
 * receivers, and onStop undoes both, so most callbacks null-check playlist, audioService and the
 * cached views. A per-track context menu adds track-info dialogs fetched by background tasks,
 * ringtone, notification and alarm assignment behind a two-step permission flow, sharing, and
 * audio-cache actions.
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
 * The activity is its own click listener for the player buttons and the item-click and
 * context-menu listener for every PlaylistAdapter row, so onClick, onTrackClicked and
 * onCreateTrackContextMenu all receive events from views this class wires up in onCreate and
 * refreshList.
 */
public class Radio222238 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Set once in onCreate and never cleared, so code that runs after onCreate, such as the
     * broadcast receivers and playTrack, calls recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Playlist playlist;
    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no default display was
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Passed to DefaultTitles.getTitle as the fallback share text when no track text is available;
     * starts at -1.
     */
    int selectedIndex = -1;
    private MenuItem refreshItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when Playlist.wasExpanded reports an expanded playlist; then the playlist comes from
     * the playlist manager service instead of being built inline, and onStop and onRestart save or
     * reload it.
     */
    private boolean playlistExpandable;
    private PlaylistLoader serviceHolder;
    /**
     * autoPlayPending and autoPlayTrack are consumed by whichever of onServiceConnected or
     * refreshList first has both a playlist and a service, and both are reset there so a launch
     * request starts playback once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
     * replays the progress once the item is found, and it is saved across recreation.
     */
    private boolean progressStartPending;
    private boolean titleVisible = false;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * pendingRequestCode and pendingTrackIndex carry a ringtone, notification or alarm request
     * across permission dialogs and the system settings screen; -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType sourceType = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding together stop onStart from issuing a second bindService
     * while a bind is already in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean showShareInMenu = false;
    private CacheSyncTask cacheTask;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text that dialog 2 shows; they are filled before
     * showDialog(2), read in onPrepareDialog, and saved and restored so the dialog survives
     * recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched; non-null while progress dialog 3 is up, and saved
     * under "GettingTrackInfo" so onCreate knows a fetch was in progress.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a track uri by isNewBadHtml to decide whether a live stream is queried;
     * persisted under "LastBad7Html". Being volatile, a write from another thread is visible to
     * the next read.
     */
    volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * tintColor and secondaryTintColor start with this fixed value and are replaced by
     * applyToolbarTint, which onCreate calls with -1.
     */
    private int tintColor = -536870913;
    private int secondaryTintColor = -536870913;
    /**
     * Last text put in the track title view; saved across recreation and compared with the
     * no_track string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Created while the activity is constructed, so it binds to that thread's looper and runnables
     * posted to it touch views there.
     */
    private final Handler handler = new Handler();

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a string array resource rather than code, so changing the parent
        // chain only needs a resource edit.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs when bindService from onStart or playTrack completes. It refreshes the UI, reconciles
     * the activity's playlist with the service's, and then starts any pending auto-play, which
     * needs a live service to receive the play intent.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName serviceComponentName, IBinder serviceBinder) {
                // The binder is cast to ServiceBinder and the held service to AudioService; a
                // binder of another type would throw ClassCastException here.
                audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
                serviceBound = true;

                updatePlaybackUi();

                // A service paused on this playlist makes the current-time text blink, matching
                // what the Paused broadcast does.
                if(audioService != null &&
                        isPlayingOurPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if(titleBlinker != null) {
                        titleBlinker.start();
                    }
                }

                // Without both objects there is nothing to reconcile, and auto-play stays pending
                // for refreshList.
                if(playlist == null || audioService == null) {
                    return;
                }
                Playlist svcPlaylist = audioService.getPlaylist();
                // Only a non-empty service playlist is a candidate for adoption; a null or empty
                // one falls to the else branch and receives this activity's playlist.
                if(svcPlaylist != null &&
                        (svcPlaylist == null || svcPlaylist.size() != 0)) {
                    // When the service already holds the same playlist, the activity adopts the
                    // service's object so both share one current index and player state. If the
                    // service holds a different list, it is left alone and keeps playing that
                    // list.
                    if(playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // 3 is the same player type this activity sends as the PLAYER_TYPE extra
                        // in every start and play intent.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A track index from the launching intent wins over the generic pending flag; both
                // are cleared so refreshList does not start playback a second time.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls
        // it.
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName serviceComponentName, IBinder serviceBinder) {
            // Loads this activity's own cache file into the cache service as soon as it connects.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222238_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Disconnect also drops serviceHolder along with the bound flag.
            serviceHolder = null;
        }
    };

    /**
     * Turns the service's local broadcasts into UI changes. Every broadcast is ignored unless the
     * service is playing this activity's playlist, so a service serving another playlist never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(! isPlayingOurPlaylist()) {
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the enum's name and is turned back into
                // AudioService.PlaybackState below.
                String stateStr = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE",
                        0);
                // valueOf throws IllegalArgumentException for a missing or unknown state name, so
                // the service must always send a valid AudioService.PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                // Preparing and Playing show the pause button and a steady time display, Paused
                // shows play and starts the blinker, and Stopped resets progress to 0:00.
                switch (state) {
                    // A new track is loading: show its title and zero the seek bar and time before
                    // any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi re-reads title and position from the service and
                        // restarts the one-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // The seek bar is re-found if onStop dropped the cached reference.
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title or error text is blanked on stop, while the "no track" text
                        // stays. For example, statusText "Station X" becomes "", but the no_track
                        // string is kept.
                        if(statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the adapter can show the new state on
                // the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION",
                            0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A real text that arrives
                // while the service is stopped and a non-default title is displayed is replaced by
                // "", keeping a stopped player blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            }
            else if("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a broadcast without a message changes
                // nothing.
                String errorText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if(errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    private static boolean autoStartEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen for the
     * "material" style can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker =
            new AndromoActivity.ParentActivityChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Builds the analytics event name from the activity type, "Radio" giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio222238_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the share text for one track. The title comes first, followed by the non-empty
     * artist, album and year in parentheses, and the uri is appended when isUriShown. An untitled
     * track falls back to its uri, and a null track to "". For example, title "Song", artist "A",
     * album "", year "1999" gives "Song (A, 1999)". The result always goes through the
     * listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        String trackTitle = "";

        if(track != null) {
            String displayTitle = track.title;

            if(displayTitle != null && displayTitle.length() > 0) {
                String artist = track.artist;
                Boolean hasArtist = (artist != null && artist.length() > 0);

                String album = track.album;
                Boolean hasAlbum = (album != null && album.length() > 0);

                String year = track.year;
                Boolean hasYear = (year != null && year.length() > 0);

                // The parentheses are added only when at least one of artist, album or year is
                // non-empty, and commas appear only between parts that exist.
                if(hasArtist || hasAlbum || hasYear) {
                    displayTitle += " (";
                    if (hasArtist) {
                        displayTitle += artist;
                        if (hasAlbum) {
                            displayTitle += ", " + album;
                        }
                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        displayTitle += album;
                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        displayTitle += year;
                    }
                    displayTitle += ")";
                }

                if(track.isUriShown()) {
                    // displayTitle is non-empty on this branch, so the space separator is always
                    // added before the uri.
                    if(displayTitle.length() > 0) {
                        displayTitle += " ";
                    }
                    displayTitle += track.uri;
                }

                trackTitle = displayTitle;
            }
            else {
                displayTitle = track.uri;

                if(displayTitle != null && displayTitle.length() > 0) {
                    trackTitle = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Second permission step for assigning a sound; the first step, write-settings, has already
     * passed. Without storage permission it asks for it, either after a rationale dialog or
     * directly, using requestCode (1, 2 or 3) so onRequestPermissionsResult can map the answer
     * back, and returns with the request still pending. With permission it assigns the sound at
     * once and clears the pending request.
     */
    private void requestSetTrackAsSound(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Only the positive button continues to the system permission
                                // prompt; any other button abandons the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio222238.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly; the pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }
        // Codes 1, 2 and 3 match the context-menu group ids in onCreateTrackContextMenu and map to
        // ringtone, notification and alarm.
        switch(requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared only after a direct assignment; the early return above keeps them for the
        // asynchronous permission answer.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the maximum age
     * through unchanged. onCreate passes 24 hours, 86,400,000 ms, or 0 when a track-info dialog
     * must be restored. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistIfStale(long maxAgePeriodMillisecs) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.action.LOAD",
                null,
                this,
                Radio222238_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME",
                "Radio222238_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgePeriodMillisecs);

        startService(intent);
    }

    /**
     * Completes a live-stream info request. It clears the in-flight state, then on the handler
     * dismisses the progress dialog, builds the title and a multi-line stream summary, resets the
     * other fields, and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;

        if(handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String desc;
                    // StreamInfo.empty() is compared by reference, so only that exact object
                    // counts as no information.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // With a stream title the dialog title is the track title, a blank
                            // line, then the stream title; otherwise the track title alone.
                            trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = track.title;
                        }
                        // The summary has five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        String serverName = getString(info.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String viewers = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakViewers = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxViewers = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, info.bitrate);
                        desc = serverName + lineSeparator +
                                viewers + lineSeparator +
                                peakViewers + lineSeparator +
                                maxViewers + lineSeparator +
                                bitRate;
                    }
                    else {
                        trackInfoTitle = track.title;
                        desc = "";
                    }
                    trackInfoShoutcast = desc;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog uses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to whatever playlist the service holds,
     * even a different one. It persists the enum name under PLAYLIST_MODE, where getPlayMode reads
     * it back, and shows a toast only for a non-empty message; the menu items pass null.
     */
    private void setPlayOrder(Playlist.PlaylistOrder newOrder, String toastMessage) {
        if(playlist != null) {
            playlist.order = newOrder;
        }
        if(audioService != null) {
            Playlist aSvcPlaylist = audioService.getPlaylist();
            if(aSvcPlaylist != null) {
                aSvcPlaylist.order = newOrder;
            }
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                // commit writes synchronously, so a getPlayMode call right after reads the new
                // value.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same flow as setPlayOrder: the service is told through setRepeatMode, the enum name is
     * stored under REPEAT_MODE, and a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if(playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True when the string is non-null and differs from lastBadHtml. For example, with lastBadHtml
     * null any non-null uri gives true, and a uri equal to lastBadHtml gives false, which makes
     * onPrepareDialog skip the stream query.
     */
    private boolean isNewBadHtml(String htmlString) {
        final String expectedHtmlString = lastBadHtml;
        return htmlString != null &&
                ! htmlString.equals(expectedHtmlString);
    }

    /**
     * False whenever the cache service is unbound or the name is empty; otherwise it checks the
     * file at the service-supplied path exists on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null &&
                fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void showPermissionDialog(String description,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same click listener is given to both builder calls, and the listener tells the
        // buttons apart by the which argument. The cancel listener covers back presses and outside
        // taps.
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this).
                        setMessage(description).
                        a(clickListener).
                        b(clickListener).
                        setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Content comes from the audio_main layout; onCreate then inflates the player controls
        // into its ViewStub.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Pause shows only when isPlaying is true and the service is serving this playlist; in every
     * other case play shows. The buttons are looked up lazily if not yet cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playingOurPlaylist = (isPlaying && isPlayingOurPlaylist());
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (playingOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * First permission step for assigning a sound. The positive button opens the system
     * write-settings screen for this app with request code 50, and onActivityResult continues with
     * requestSetTrackAsSound using the stored pending values. Any other answer, or a cancel, drops
     * the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri scopes the settings screen to this application.
                                intent.setData(
                                        Uri.parse("package:com.galrara.ritmo957cubaton"));
                                startActivityForResult(
                                        intent,
                                        50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One Toast is created lazily and reused, so repeated messages update its text instead of
     * queueing new toasts; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Tints the player icons and texts. -1 asks for the text color of the toolbar theme; if that
     * theme attribute does not resolve (0), tintColor keeps its previous value. The secondary tint
     * is the theme's accent, falling back to tintColor.
     */
    private void applyToolbarTint(int newTint) {
        // -1 means: take the text color from the toolbar theme
        if(newTint == -1) {
            int toolbarTheme =
                    ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                newTint = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
                tintColor = newTint;
            }
        }
        else {
            tintColor = newTint;
        }

        secondaryTintColor = tintColor;
        int toolbarTheme =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            secondaryTintColor =
                    ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, toolbarTheme),
                            tintColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its colors with the tint.
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(tintColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A toolbar color of -1 leaves the player background unchanged, but the text tint is still
        // applied, with -1 again meaning the theme color.
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTint(textColor);
    }

    /**
     * Background pass that reconciles the cache service's record for each playlist item with the
     * files on disk and with what the service is playing. doInBackground returns true when any
     * record changed, and onPostExecute then redraws the rows. It reads activity fields from the
     * worker thread and stops early once cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio222238 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updateNeeded = false;

            Playlist currentList = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // result is false.
            if(currentList == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService sCache = activity.audioCacheService;
                }
                return Boolean.valueOf(updateNeeded);
            }

            // Both flags come from the same connectivity check; a file counts as found only while
            // connected.
            boolean hasInternet = NetworkState.isConnected();
            boolean canDownload = NetworkState.isConnected();
            if(activity.audioService != null) {
                boolean playingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When another playlist is playing, the empty item is the reference, so no row
                // here is treated as the current track.
                AudioItem currentPlaying = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistLength = activity.playlist.size();
                for(int aIndex = 0; aIndex < playlistLength && ! isCancelled(); aIndex++) {
                    AudioItem item = activity.playlist.getItem(aIndex);
                    if(item == null) {
                        continue;
                    }
                    String itemKey = item.uri;
                    boolean isPlayingThis = item.isSameTrack(currentPlaying);
                    if(activity.audioCacheService.containsItem(itemKey)) {
                        CacheItem sItem = activity.audioCacheService.getItem(itemKey);
                        if(sItem.finished) {
                            // A finished item whose file cannot be confirmed is marked unfinished.
                            // For example, finished and offline gives foundLocalFile false, so
                            // finished becomes false and the rows are refreshed.
                            boolean foundLocalFile =
                                    hasInternet && activity.isCachedFileAvailable(sItem.file);
                            if(! foundLocalFile) {
                                activity.audioCacheService.setItemFinished(itemKey, false);
                                updateNeeded = true;
                            }
                        } else if(sItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean foundLocalFile =
                                    hasInternet && activity.isCachedFileAvailable(sItem.file);
                            if (foundLocalFile) {
                                activity.audioCacheService.setItemFinished(itemKey, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(itemKey,
                                        CacheItem.CacheState.NONE);
                            }
                            updateNeeded = true;
                        }

                        CacheItem.CacheState cState = sItem.state;
                        // Queued items start downloading while connected, except items that are
                        // not cacheable or are live streams.
                        if (canDownload && cState == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && ! item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        }
                        else if((cState == CacheItem.CacheState.PLAYING ||
                            cState == CacheItem.CacheState.STREAMING) &&
                                (! playingOurPlaylist || ! isPlayingThis)) {
                            activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                            updateNeeded = true;
                        }
                    }
                    // The current track's cache state mirrors the service: STREAMING or PLAYING
                    // while playing, PAUSED while paused. Any other service state leaves the
                    // record untouched through continue.
                    if(playingOurPlaylist && isPlayingThis) {
                        CacheItem.CacheState sState;
                        if(activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                sState = CacheItem.CacheState.STREAMING;
                            }
                            else {
                                sState = CacheItem.CacheState.PLAYING;
                            }
                        }
                        else if(activity.audioService.isPaused()) {
                            sState = CacheItem.CacheState.PAUSED;
                        }
                        else {
                            continue;
                        }
                        activity.audioCacheService.setItemStatus(itemKey, sState);
                        updateNeeded = true;
                    }
                }
            }
            else {
                // With no service bound, only the file checks run; playback states are not
                // touched.
                int playlistLength = activity.playlist.size();
                for(int aIndex = 0; aIndex < playlistLength && ! isCancelled(); aIndex++) {
                    AudioItem item = activity.playlist.getItem(aIndex);
                    if(item == null) {
                        continue;
                    }
                    String itemKey = item.uri;
                    if(activity.audioCacheService.containsItem(itemKey)) {
                        CacheItem sItem = activity.audioCacheService.getItem(itemKey);
                        if(sItem.finished) {
                            if(hasInternet && activity.isCachedFileAvailable(sItem.file)) {
                                continue;
                            }
                            activity.audioCacheService.setItemFinished(itemKey, false);
                        } else {
                            if(sItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if(hasInternet && activity.isCachedFileAvailable(sItem.file)) {
                                activity.audioCacheService.setItemFinished(itemKey, true);
                            }
                            else {
                                activity.audioCacheService.setItemStatus(itemKey,
                                        CacheItem.CacheState.NONE);
                            }
                        }
                        updateNeeded = true;
                    }
                }
            }
            return Boolean.valueOf(updateNeeded);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * The Boolean result is unboxed; rows are redrawn only for a change and only when the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsUpdate = (Boolean) result;
            if(! isCancelled() && needsUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Routes the player and indicator buttons. Play, pause and stop always go through the service;
     * previous and next move the service only when it is playing this playlist and otherwise just
     * move the local cursor. Shuffle and repeat change persisted modes.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int id = view.getId();

        if(id == R.id.play) {
            if(audioService != null) {
                // The playlist is pushed before the play intent so the service resolves the index
                // against this list; a null playlist sends index 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
                        playlist != null ?
                                playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            // While the service plays this playlist it does the move; otherwise only the
            // playlist's current index moves and the rows redraw, without starting playback.
            if(isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
            }
        }
        else if(id == R.id.next) {
            if(isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).
                        show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Any order other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
            // between the two orders.
            if(getPlayMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlayOrder(Playlist.PlaylistOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or mode
            // is treated as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public final void onTrackClicked(int trackIndex) {
        // Negative positions are ignored, which covers a row that has no adapter position.
        if(trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. The group id names the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and the item id carries the track index, which
     * onContextItemSelected reads back. An invalid index adds nothing. The ringtone entry also
     * needs a device with a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int contextItemIndex) {

        if(playlist == null || ! playlist.isValidIndex(contextItemIndex)) {
            return;
        }

        AudioItem contextItem = playlist.getItem(contextItemIndex);
        if(contextItem != null) {
            menu.setHeaderTitle(contextItem.title);

            menu.add(6, contextItemIndex, 0,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(canSetRingtone && isPhoneAvailable()) {
            menu.add(1, contextItemIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if(canSetNotificationSound) {
            menu.add(2, contextItemIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if(canSetAlarmSound) {
            menu.add(3, contextItemIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if(canShare) {
            menu.add(4, contextItemIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the two managed dialogs. Dialog 2 keeps its inflated view in trackInfoView so
     * onPrepareDialog can fill it each time it is shown. Dialog 3 is the spinner shown while track
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            // track info dialog
            case 2:
                {
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info,
                            null);
                    android.support.v7.app.AlertDialog.Builder builder =
                            new android.support.v7.app.AlertDialog.Builder(this).
                                    a().
                                    setView(trackInfoView).
                                    a(new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog,
                                                                  int whichButton) {
                                            // The button and cancel paths both clear
                                            // showingTrackInfo, so onSaveInstanceState stops
                                            // saving the dialog once it is closed.
                                            showingTrackInfo = false;
                                        }
                                    }).
                                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public final void onCancel(DialogInterface dialog) {
                                            showingTrackInfo = false;
                                        }
                                    });
                    dialog = builder.create();
                }
                break;
            // progress dialog while track info is fetched
            case 3:
                {
                    ProgressDialog prog = new ProgressDialog(this);
                    dialog = prog;

                    prog.setMessage(getString(R.string.getting_track_info));
                    prog.setIndeterminate(true);
                    prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {

                            // Cancelling the spinner abandons the fetch, and removeDialog discards
                            // the managed dialog so the next showDialog(3) builds a new one.
                            if(trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(3);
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
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 is where fetching actually starts:
     * showDialog(3) lands here and picks a task by track kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                {
                    // Nothing is filled unless the dialog is meant to be visible and its view
                    // exists.
                    if(! showingTrackInfo || trackInfoView == null) {
                        return;
                    }

                    TextView textView;
                    View trackInfoHeadingView;
                    View trackInfoLineView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if(textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, stream details, description)
                    // shows heading, divider and text together only when its text is non-empty,
                    // and hides all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll offset is applied in a posted runnable so it runs
                                // after the new text is laid out; a restored dialog reopens where
                                // the user left it.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoHeadingView != null) {
                            trackInfoHeadingView.setVisibility(View.GONE);
                        }
                        if (trackInfoLineView != null) {
                            trackInfoLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                {
                    final AudioItem track = pendingTrack;
                    // With no track the spinner is removed later through the handler rather than
                    // from inside this prepare callback.
                    if(track == null) {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }

                    // Live streams query the stream only when isNewBadHtml approves the uri;
                    // otherwise the dialog opens at once with empty stream info.
                    if(track.type.isLiveStream()) {
                        if(isNewBadHtml(track.uri)) {
                            pendingTrack = track;
                            StreamInfoTask.Listener listener =
                                    new StreamInfoTask.Listener() {
                                        public final void onTrackInfoReady(StreamInfo si) {
                                            showTrackInfo(track, si);
                                        }
                                    };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            // The task is stored so cancelling the spinner or onDestroy can stop
                            // it; showTrackInfo clears it when the answer arrives.
                            trackInfoTask = task;
                            task.execute(new String[]{track.uri});
                            return;
                        }
                        showTrackInfo(track, StreamInfo.empty());
                        return;
                    }

                    // Non-stream tracks use a listener that copies tag data into the dialog fields
                    // on the handler.
                    pendingTrack = track;
                    TrackInfoTask.Listener listener =
                            new TrackInfoTask.Listener() {
                                public final void onTrackInfoReady(final StreamInfo info) {

                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            public final void run() {
                                                removeDialog(3);
                                                if(info != null) {
                                                    // A non-empty stream title wins over the track
                                                    // title; for example, "" falls back to track.title.
                                                    trackInfoTitle = (info.getStreamTitle().length() > 0) ? info.getStreamTitle() : track.title;
                                                    trackInfoAlbum = info.album;
                                                    trackInfoArtist = info.artist;
                                                    trackInfoDescription = track.description;
                                                    trackInfoShoutcast = "";
                                                    trackInfoYear = info.year;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            }
                                        });
                                    }
                                    // These are cleared even when info is null; in that case the
                                    // spinner is simply dismissed and no dialog 2 is shown.
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                }
                            };

                    // Asset tracks are read from the app's assets, prefixed with the playlist
                    // folder when one is set. For example, folder "music" and uri "a.mp3" open
                    // "music/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String assetFilePath =  track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && ! "".equals(folder)) {
                                assetFilePath = folder + "/" + assetFilePath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilePath)});
                        } catch(IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // Any other track is fetched from its uri.
                    HtmlInfoTask task = new HtmlInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{track.uri});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps the storage-permission answer back to a sound type; the track comes from
     * pendingTrackIndex because the answer arrives asynchronously. Denial does nothing, and the
     * pending request is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For expandable playlists only, ads resume and the manager's saved status decides the next
     * step: EXPANDED re-expands, and SAVED reloads with a one-day age (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus playlistStatus = Radio222238_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    /**
     * Builds the screen. It inflates the player controls, wires the buttons and list, restores
     * saved state, and picks how the playlist arrives. When the manager is idle, an expanded
     * playlist is loaded asynchronously and any other playlist is built here from resource arrays.
     * When it is busy, the existing work is left to finish and report by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio222238_activity_title);

        ViewStub playerLayout = (ViewStub) findViewById(R.id.music_controls);
        if(playerLayout != null) {
            playerLayout.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout rather than an
            // override.
            playerLayout.setInflatedId(View.NO_ID);
            View playerView = playerLayout.inflate();
            if(playerView == null) {
                playerLayout.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean recreatedActivity = false;
        boolean gettingTrackInfo = false;

        // Restores the dialog and refresh state written by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
            boolean newValue = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = newValue;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending track means a track-info fetch was interrupted; gettingTrackInfo
            // then forces a fresh playlist load below.
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitleText(statusText);
            }
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            recreatedActivity = true;
        }

        Intent intent = getIntent();
        // Auto-play is read only on first creation, so a recreated activity does not restart a
        // track.
        if (intent != null && ! recreatedActivity) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio222238_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable =
                    Playlist.wasExpanded(this,
                            R.array.Radio222238_track_types,
                            R.array.Radio222238_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAgePeriod = 1000 * 60 * 60 * 24;//24 hours
                // A dialog that is showing, or an interrupted fetch, passes an age of 0 instead of
                // 24 hours.
                if(showingTrackInfo || gettingTrackInfo) {
                    maxAgePeriod = 0;
                }
                loadPlaylistIfStale(maxAgePeriod);
            }
            else {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                // The inline playlist gets the same key, source, order, repeat and owner as the
                // template built in expandPlaylist.
                expander.key = "Radio222238/radio_playlist_40";
                expander = expander.addTracks(this,
                        R.array.Radio222238_track_files,
                        R.array.Radio222238_track_titles,
                        R.array.Radio222238_track_descriptions,
                        R.array.Radio222238_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlayMode();
                expander.repeat = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, a recreated activity keeps the flags restored from the
            // bundle; only a fresh one re-derives them.
            if (! recreatedActivity) {
                playlistExpandable =
                        Playlist.wasExpanded(this,
                                R.array.Radio222238_track_types,
                                R.array.Radio222238_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows refresh progress now, or queues it until the menu exists.
            if (Radio222238_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)));

        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTint(-1);
    }

    /**
     * Records the first fully visible row, using 0 when no row is fully visible, together with the
     * player state and current index, in this activity's private preferences.
     * restoreScrollPosition reads the row back.
     */
    private void saveScrollPosition() {
        int listIndex = -1;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null){
                        editor.putString(
                                "playerState",
                                playlist.playerState.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Preference file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the activity-private
     * preferences used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE comes first; without one, the playlist's order, then the service's.
     */
    private Playlist.PlaylistOrder getPlayMode() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a PlaylistOrder
        // constant.
        Playlist.PlaylistOrder playMode = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if(playMode == null) {
            if (playlist != null) {
                playMode = playlist.order;
            } else if (audioService != null) {
                playMode = audioService.getPlaylistOrder();
            } else {
                playMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Scrolls to the saved row, or row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both row listeners, or hands the
     * current playlist to the existing one. It then restores scroll and resolves any pending
     * auto-play.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this,
                    playlist, R.layout.audio_list_row_radio222238);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if(playlist == null || audioService == null) {
            return;
        }

        // A requested track plays only if the service is stopped, or paused on a different
        // playlist; in any other case the request is dropped. For example, a service already
        // playing another list clears autoPlayTrack without playing.
        if(autoPlayTrack >= 0) {
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && ! isCurrentList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            // With nothing pending, the method returns before the flag reset below.
            if(! autoPlayPending) {
                return;
            }
            boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
            if(audioService.isStopped() ||
                    (audioService.isPaused() && ! isCurrentList)) {
                playTrack(0);
            }
        }
        autoPlayPending = false;
    }

    /**
     * Shows share as an action only when showShareInMenu is set and removes it otherwise. The
     * refresh item is kept only for expandable playlists, and keeping it replays refresh progress
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressStartPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,
                menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items it fully handles; shuffle items and repeat items without a
     * playlist also fall through to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlaylistOrder.SHUFFLE,
                        null);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                        null);
                break;
            case R.id.refresh: {
                    // The scroll position is saved before expansion so the reloaded list can
                    // return to it.
                    saveScrollPosition();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            case R.id.share:
            {
                String textSubject = "";
                // An active service supplies the current title, skipped when it equals the
                // no_track text, plus the uri when shown. Otherwise the playlist's current item is
                // described. If both give nothing, the default title is used.
                if(audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getCurrentTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        textSubject = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isUriShown()) {
                        if (textSubject.length() > 0) {
                            textSubject += " ";
                        }
                        textSubject += nowPlaying.uri;
                    }
                }
                else if(playlist != null) {
                    if(playlist.getCurrentIndex() != -1) {
                        textSubject = describeTrack(playlist.getCurrentItem());
                    }
                }

                if(textSubject.length() == 0) {
                    textSubject = DefaultTitles.getTitle(this, selectedIndex);
                    textSubject = getString(R.string.listening_to,
                            textSubject);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textSubject);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The context item's id is the track index and its group id the action, as set up by
     * onCreateTrackContextMenu. Cases that end in break (1 to 4) return true at the bottom, and
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = -1;
        trackIndex = item.getItemId();

        switch (item.getItemId()) {
            // An item id of -1 carries no track index, so the item goes straight to the
            // superclass.
            case -1:
                return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            // queue download and play when finished
            case 11:
                if(playlist != null) {
                    AudioItem selectedTrack = playlist.getItem(trackIndex);
                    if(selectedTrack != null) {
                        // Download-then-play applies only to cacheable tracks that are not live
                        // streams.
                        if (selectedTrack.isCacheable() &&
                                ! selectedTrack.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct, since the
                            // platform reuses a PendingIntent whose request code and intent match
                            // an existing one.
                            int requestCode = RequestCodes.next();

                            Playlist pl = playlist;
                            String title = selectedTrack.title;

                            Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
                                    trackIndex);
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE",
                                    3);
                            if(pl != null) {
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID",
                                        pl.id);
                            }
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio222238_PlaylistManager.getActionPrefix());
                            if(title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE",
                                        title);
                            }
                            // The play intent carries a second PendingIntent that reloads this
                            // playlist's file, together with the playlist id, manager prefix and
                            // title.
                            Intent loadIntent = Radio222238_PlaylistManager.createLoadIntent(this,
                                    "Radio222238_playlist.json");
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoPlayIntent != null) {
                                // The bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts the cache service with the same uri and auto-play
                                // intent.
                                if(audioCacheService != null) {
                                    audioCacheService.
                                            downloadItem(
                                                    selectedTrack.uri,
                                                    false,
                                                    true,
                                                    autoPlayIntent);
                                }
                                else {
                                    Intent intent =
                                            new Intent(
                                                    "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                                            selectedTrack.uri);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            // play the selected track
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 1:
                if(canSetRingtone) {
                    // Assigning a sound first needs write-settings access and then storage
                    // permission; each gate stores the request in the pending fields.
                    if(canWriteSettings()) {
                        requestSetTrackAsSound(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if(canSetNotificationSound) {
                    if(canWriteSettings()) {
                        requestSetTrackAsSound(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if(canSetAlarmSound) {
                    if(canWriteSettings()) {
                        requestSetTrackAsSound(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                {
                    if (canShare) {
                        String messageText;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackIndex);
                            if (track != null) {
                                messageText = describeTrack(track);
                                if(messageText.length() == 0) {
                                    messageText = DefaultTitles.getTitle(this,
                                            selectedIndex);
                                    messageText = getString(R.string.listening_to,
                                            messageText);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
            // track info
            case 6:
                {
                    if(playlist == null) {
                        return true;
                    }
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Setting pendingTrack before showDialog(3) is required: onPrepareDialog
                        // reads it to start the fetch and dismisses the spinner when it is null.
                        pendingTrack = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            // pause
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of this
                    // playlist in the service.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            // stop
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem cacheTrack = playlist.getItem(trackIndex);
                    if(cacheTrack != null) {
                        audioCacheService.cancelDownload(cacheTrack.uri);
                    }
                }
                return true;
            // cancel caching
            case 18:
                {
                    boolean isChanged = false;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                        boolean isPlayingThis = isCurrentList &&
                                playlist.isCurrentIndex(trackIndex);
                        // When the chosen row is playing, playback is reset before its cache size
                        // is zeroed; for other rows only the size is zeroed, and only when the
                        // cache service is bound.
                        if (isPlayingThis) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if(audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getFileName(trackIndex), 0);
                            }
                            isChanged = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getFileName(trackIndex), 0);
                            isChanged = true;
                        }

                        if(isChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                return true;
            // queue download
            case 12:
                if(playlist != null) {
                    AudioItem cacheTrack = playlist.getItem(trackIndex);
                    if(cacheTrack != null &&
                            cacheTrack.isCacheable() &&
                            ! cacheTrack.type.isLiveStream()) {
                        // Without a bound cache service, the download is requested by intent with
                        // auto-play off.
                        if(audioCacheService == null) {
                            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                                    cacheTrack.uri);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            audioCacheService.download(cacheTrack.uri);
                        }
                    }
                }
                return true;
            // remove from cache
            case 19:
                if(playlist != null) {
                    AudioItem cacheTrack = playlist.getItem(trackIndex);
                    if(cacheTrack != null) {
                        // Removal goes through the bound cache service when present, otherwise
                        // through a DELETE intent to the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(cacheTrack.uri);
                        } else {
                            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                                    cacheTrack.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        // Stops the blinker, cancels any info fetch and drops the service reference; unbinding
        // already happened in onStop.
        titleBlinker.stop();
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadInto(this,
                ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause so the next creation can restore it.
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * retainingInstance is set here and cleared again in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Writes the keys that onCreate reads back; the scroll offset is taken from the live dialog
     * only while the track-info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is still working,
     * cancels the cache pass, unbinds, unregisters all three receivers, stops the progress loop,
     * and drops cached views so they are found again on return.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable &&
                ! Radio222238_PlaylistManager.isBusyLoading(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if(serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        // trackTitleView and seekBar are looked up again by the setters and the Stopped broadcast
        // after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Reads the player type preference, binds the audio service unless already bound or binding,
     * and registers the receivers for service, ringtone and playlist-manager broadcasts. The UI
     * then syncs with whatever the service reports.
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        if(! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected does
            // the playlist reconciliation.
            bindService(intent, audioServiceConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                // Receivers go through LocalBroadcastManager, so only in-process senders reach
                // them.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter iFilter =
                    new IntentFilter(
                            "com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction(
                    "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            iFilter.
                    addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                    new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction(
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction(
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction(
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction(
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Request code 50 is the return from the write-settings screen: with access granted and a
     * pending request, the flow continues to the storage-permission step; without access the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(pendingRequestCode != -1 &&
                            pendingTrackIndex != -1) {
                        requestSetTrackAsSound(pendingRequestCode,
                                pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android 6.0 (M) there is no runtime write-settings gate, so the check passes.
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean isPlayingOurPlaylist() {
        if (audioService != null && playlist != null) {
            // Identity is decided by Playlist.isSameAs, not by object reference.
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file afterwards. The template playlist is handed over through a static setter,
     * because only resource ids and the file name travel in the intent. Progress shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio222238_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = "Radio222238/radio_playlist_40";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlayMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio222238_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio222238_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio222238_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio222238_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio222238_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME",
                "Radio222238_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the same static setter, then asks it to
     * write the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.action.SAVE",
                null,
                this,
                Radio222238_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME",
                "Radio222238_playlist.json");
        Radio222238_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressStartPending = false;
        }
        else {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressStartPending = false;
    }

    /**
     * Refreshes the title, time and buttons from the service, but only while it serves this
     * playlist. The title is re-read only when no title view is cached, which happens after onStop
     * or playTrack. A position of -1 shows 0:00, and a playing service restarts the one-second
     * progress loop.
     */
    private void updatePlaybackUi() {
        if(audioService != null && isPlayingOurPlaylist()) {
            boolean isPlaying = audioService.isActive();
            if (isPlaying) {
                if (trackTitleView == null) {
                    String titleText = audioService.getCurrentTitle();
                    setTrackTitleText(titleText);
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single progress loop running even when this
                    // method is called repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor, then starts the service on that index. It needs the adapter to
     * return an item for the index and a service reference; without them only the cursor moves.
     * When not bound, the same intent is used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi re-read the title
            // from the service.
            trackTitleView = null;
            if (! serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection,
                        android.content.Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when no title view exists, so it survives into
        // onSaveInstanceState.
        statusText = text;

        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones only, that the device has a phone. It then
     * passes the item, folder and type to SetRingtoneService. Each failed check shows its own
     * toast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(! isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getSoundTypeName(int ringtoneType) {
        int nameResId;
        // Alarm is tested first; ringtone and notification go through the switch, and any other
        // type throws IllegalArgumentException.
        if(ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch(ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        }
        else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated as a
        // phone being present.
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping the current track position
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Swaps a newly loaded playlist into the service. If the service holds a different list
        // (isSameAs false), it is left alone. Otherwise the playing index is carried over: the
        // service list's index is kept when its item matches the current item, or else the current
        // item is looked up in the new list by item and then by uri. For example, index -1 and a
        // current item found at 5 gives index 5. The index is applied only when valid.
        if (audioService != null && newPlaylist != null) {
            Playlist currentService = audioService.getPlaylist();
            if (currentService != null) {
                Playlist.init();
                // When the service holds the activity's own playlist object, index remapping is
                // skipped and only the player state is copied.
                if (!currentService.equals(playlist)) {
                    if (!currentService.isSameAs(newPlaylist)) {
                        return;
                    }
                    int playingIndex = currentService.getCurrentIndex();
                    if (playingIndex == -1 ||
                            ! AudioItem.areSame(currentService.getItem(playingIndex),
                                            audioService.getCurrentItem())) {
                        AudioItem trackNext = audioService.getCurrentItem();
                        if(trackNext != null) {
                            playingIndex = newPlaylist.indexOf(trackNext);
                            if(playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfFile(trackNext.uri);
                            }
                        }
                        else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The new playlist takes the service's playback state so rows show the right state
                // at once.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's playlist
     * with repeat OFF and the saved order, and push it to the service; only LOADED also saves the
     * file and restarts the blinker, and only EXPANDED hides refresh progress. NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.PLAYLIST_LOADED".
                            equals(action)) {
                // Evaluated before the swap: true when the service has no playlist or the old one,
                // and then the new playlist is pushed again after refreshList.
                boolean playerWasPlaying = audioService != null &&
                        (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)
                        );
                Playlist.RepeatMode originalRepeMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder originalPlayOrder = getPlayMode();
                Playlist newPlaylist = Radio222238_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeMode;
                    playlist.order = originalPlayOrder;
                    updateServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playerWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if(audioService != null && isPlayingOurPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if (
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
                            equals(action)) {
                expandPlaylist();
            }
            else if (
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.PLAYLIST_SAVED".
                            equals(action)) {
            }
            else if (
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
                            equals(action)) {
                boolean playerWasPlaying = audioService != null &&
                        (
                                audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(playlist)
                        );
                Playlist.RepeatMode originalRepeMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder originalPlayOrder = getPlayMode();
                Playlist newPlaylist = Radio222238_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeMode;
                    playlist.order = originalPlayOrder;
                    updateServicePlaylist(playlist);
                    refreshList();
                    if (playerWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if (
                    "com.galrara.ritmo957cubaton.Radio222238.PlaylistManager.broadcast.ERROR".
                            equals(action)) {
                String statusString =
                        intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws if the status string is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI, by hiding refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();

            if(! "com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".
                    equals(action)) {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".
                        equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
        }
    }

    /**
     * Each tick toggles the current-time text between visible and invisible while the service is
     * paused on this playlist. The flag flips only when the view exists, and every stop() path
     * sets the view VISIBLE again.
     */
    private BlinkTimer titleBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (titleVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        titleVisible = ! titleVisible;
                    }
                }
            });

    /**
     * One-second loop that copies the service position into the seek bar and time text. It reposts
     * itself only while the service is playing, so it ends by itself on pause or stop. It posts
     * through the seek bar when one is cached and through the time view otherwise, and a position
     * of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
