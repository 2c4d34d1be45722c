/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService. The playlist comes from Radio222225_PlaylistManager: onCreate either builds it
 * directly from resource arrays or asks the manager to load a saved JSON file. Load, expand and
 * save results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new
 * Playlist and syncs it with the service. Playback changes come back through AudioServiceReceiver,
 * which updates the title, elapsed time and play/pause buttons, and blinks the time view while
 * paused. onStart binds the service and registers the receivers, onStop undoes both and may save
 * the playlist, and context-menu actions cover track info, sounds, sharing and cache downloads.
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so the adapter is built with this passed three times
 * in refreshTrackList.
 */
public class Radio222225 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private LocalBroadcastManager broadcastManager;
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance of the screen; isParentReachable asks it whether the
     * parent activity can be reached for the "material" style.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Set only by onToolbarSwatchReady, and only when the swatch color is not -1; it then colors
     * the music_controls background.
     */
    private int toolbarColor;
    /**
     * Holds the last text handed to setTrackTitle, even when the title view is missing, so it
     * survives in the bundle under "StatusText" and can be compared against the no_track string by
     * AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Assigned when playbackConnection connects and cleared in onDestroy; most callers null-check
     * it, since clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop; onStart checks for null so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass over the cache cannot outlive the
     * visible screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Request codes 1 to 3 serve both as permission request codes and as the values kept in
     * pendingRequestCode; setTrackAsSoundWithPermission maps them to sound types 1, 2 and 4.
     */
    protected static final int WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    protected static final int WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    protected static final int WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound request.
     */
    protected static final int WRITE_SETTINGS = 50;
    /**
     * Legacy managed-dialog ids: 2 shows the filled track-info dialog and 3 shows the progress
     * dialog whose preparation starts the info fetch.
     */
    private static final int DIALOG_TRACK_INFO        = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info text, saved only while the dialog is showing and
     * re-applied after the description is set.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are written by fillTrackInfo, saved and restored through the
     * bundle, and rendered by onPrepareDialog so the dialog can be rebuilt after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched for this item; it is saved as a parcelable, and
     * onCreate treats its presence as a fetch that was in progress.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Restored from and saved to the bundle; isNewStatusText compares a stream URI against it to
     * decide whether a new stream-info fetch is started.
     */
    volatile String lastMetadataHtml;
    /**
     * True when Playlist.wasExpanded reports the resource arrays were expanded before; it gates
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to start from track 0 once both playlist and service exist; consumed by
     * refreshTrackList or onServiceConnected and reset to false in onCreate.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item only while the menu keeps it; its action view is expanded as a
     * progress indicator during expansion.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means the refresh progress should be shown; when the menu is not yet built,
     * onCreateOptionsMenu picks it up and starts the progress then.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true once the playlist is
     * known to come from an expanded, saved list.
     */
    private boolean refreshAvailable;
    boolean showingTrackInfo;
    /**
     * The screen's own playlist; onServiceConnected may replace it with the service's instance
     * when the two are the same list, so both then share one object.
     */
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PlaylistLoader pendingLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to DefaultTitles.getTitle to build share text when no track description is available.
     */
    int fallbackId = -1;
    /**
     * Together with pendingTrackIndex, remembers which sound request waits on a permission or
     * settings round trip; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten on every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, which replaces its text each time.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme, which tints the transport controls with controlColor and
     * derives secondaryColor from the theme accent.
     */
    private int controlColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound tracks a live connection; bindRequested stops onStart and playTrackAt from
     * binding again while a bind is in flight, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These capability flags gate both the context-menu entries added in onCreateTrackContextMenu
     * and the handlers for groups 1 to 4 in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarm = false;
    private boolean canShareTrack = false;
    private boolean showShareAction = false;
    /**
     * Phase of the blinking time view: the blinker shows the view when this is true, hides it when
     * false, then flips it.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity; track-info results are posted through it before touching dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none, and it is cleared once used.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer titleBlinker;
    private Runnable progressUpdater;
    /**
     * Builds the service connections and the two UI runnables as instance fields so each can reach
     * the outer activity; none of them does work until bound or posted.
     */
    public Radio222225() {
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and the AudioService instance is taken from
                // its service holder.
                Radio222225.this.audioService = (AudioService)((ServiceBinder) binder).service.get();
                Radio222225.this.serviceBound = true;
                // updatePlaybackUi does nothing unless the service is already playing this
                // screen's playlist.
                Radio222225.this.updatePlaybackUi();
                // Reconnecting to playback of this playlist that is paused resumes the blinking
                // time view, matching what the Paused broadcast would have done.
                if (Radio222225.this.audioService != null && Radio222225.this.isPlayingCurrentPlaylist() && Radio222225.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio222225.this.titleBlinker != null) {
                    Radio222225.this.titleBlinker.start();
                }
                if (Radio222225.this.playlist != null && Radio222225.this.audioService != null) {
                    final Playlist v = Radio222225.this.audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed this screen's list
                    // without auto-starting, so binding alone never starts playback.
                    if (v == null || v.size() == 0) {
                        Radio222225.this.audioService.setPlaylist(Radio222225.this.playlist);
                        Radio222225.this.audioService.playerType = 3;
                        Radio222225.this.audioService.setAutoStart(false);
                    }
                    else if (Radio222225.this.playlist.isSameAs(v)) {
                        // When the service already holds an equivalent list, the screen adopts the
                        // service's instance so the current index and player state are shared, and
                        // the adapter is pointed at it too.
                        Radio222225.this.playlist = v;
                        Radio222225.this.audioService.playerType = 3;
                        Radio222225.this.audioService.setAutoStart(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Radio222225.this.trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(v);
                        }
                    }
                    // An explicit track from the launch intent wins over the generic
                    // start-from-track-0 request; both requests are cleared so a later reconnect
                    // does not replay them.
                    if (Radio222225.this.autoPlayTrack >= 0) {
                        Radio222225.this.playTrackAt(Radio222225.this.autoPlayTrack);
                        Radio222225.this.autoPlayTrack = -1;
                        Radio222225.this.autoPlayPending = false;
                    }
                    else if (Radio222225.this.autoPlayPending) {
                        Radio222225.this.playTrackAt(0);
                        Radio222225.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Radio222225.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio222225.this.cacheService = (AudioCacheService)((ServiceBinder) binder).service.get();
                Radio222225.this.cacheBound = true;
                Radio222225.this.cacheService.setCurrentFile("audio_cache.dat");
                Radio222225.this.cacheService.setCurrentFile("Radio222225_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Radio222225.this.cacheBound = false;
                Radio222225.this.pendingLoader = null;
            }
        };
        // Toggles the time view between VISIBLE (0) and INVISIBLE (4) on each tick; it is started
        // for paused playback and stopped, with the view made visible again, on Preparing, Stopped
        // and Playing.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio222225.this.currentTimeView != null) {
                    TextView textView;
                    int visibility;
                    // Starting from false, the first tick hides the view and the second shows it
                    // again, so the text blinks.
                    if (Radio222225.this.titleBlinkVisible) {
                        textView = Radio222225.this.currentTimeView;
                        visibility = 0;
                    }
                    else {
                        textView = Radio222225.this.currentTimeView;
                        visibility = 4;
                    }
                    textView.setVisibility(visibility);
                    Radio222225.this.titleBlinkVisible = !Radio222225.this.titleBlinkVisible;
                }
            }
        });
        // Shows the service position as elapsed time and moves the seek bar when one exists; it
        // reposts itself after 1000 ms only while the service reports playing, so it stops on its
        // own after pause or stop.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio222225.this.audioService != null) {
                    if (Radio222225.this.seekBar != null) {
                        final int c = Radio222225.this.audioService.getPosition();
                        // A position of -1 is shown as "0:00" instead of being formatted.
                        if (c != -1) {
                            Radio222225.this.seekBar.setProgress(c);
                            Radio222225.this.setTimeText(TimeFormatter.format(c));
                        }
                        else {
                            Radio222225.this.seekBar.setProgress(c);
                            Radio222225.this.setTimeText("0:00");
                        }
                        // The seek bar is used as the poster when present, otherwise the time
                        // view; onStop removes the runnable only from the time view.
                        if (Radio222225.this.audioService.isPlaying()) {
                            Radio222225.this.seekBar.postDelayed(this, 1000L);
                        }
                    }
                    else {
                        final int c2 = Radio222225.this.audioService.getPosition();
                        if (c2 != -1) {
                            Radio222225.this.setTimeText(TimeFormatter.format(c2));
                        }
                        else {
                            Radio222225.this.setTimeText("0:00");
                        }
                        if (Radio222225.this.audioService.isPlaying()) {
                            Radio222225.this.currentTimeView.postDelayed(this, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds share text for a track: the title followed by the non-empty artist, album and year in
     * parentheses, then the URI when isUriShown(); without a title the URI alone is used, and the
     * result goes into the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            final String c = audioItem.title;
            if (c != null && c.length() > 0) {
                final String f = audioItem.artist;
                final String g = audioItem.album;
                final String h = audioItem.year;
                final boolean b = f != null && f.length() > 0;
                final boolean b2 = g != null && g.length() > 0;
                final boolean b3 = h != null && h.length() > 0;
                string = c;
                // The parenthesised part appears only if at least one of artist, album or year is
                // non-empty.
                if (b || b2 || b3) {
                    final StringBuilder sb = new StringBuilder(String.valueOf(c));
                    sb.append(" (");
                    String string2 = sb.toString();
                    // Trace with title "Song", artist "A", no album, year "1999": "Song (A", album
                    // skipped, ", 1999" added, then ")" gives "Song (A, 1999)".
                    if (b) {
                        final StringBuilder sb2 = new StringBuilder(String.valueOf(string2));
                        sb2.append(f);
                        String string3;
                        if (b2) {
                            final StringBuilder sb3 = new StringBuilder(String.valueOf(sb2.toString()));
                            sb3.append(", ");
                            sb3.append(g);
                            string3 = sb3.toString();
                        }
                        else {
                            string3 = sb2.toString();
                        }
                        string2 = string3;
                        if (b3) {
                            final StringBuilder sb4 = new StringBuilder(String.valueOf(string3));
                            sb4.append(", ");
                            sb4.append(h);
                            string2 = sb4.toString();
                        }
                    }
                    else if (b2) {
                        final StringBuilder sb5 = new StringBuilder(String.valueOf(string2));
                        sb5.append(g);
                        string2 = sb5.toString();
                        if (b3) {
                            final StringBuilder sb6 = new StringBuilder(String.valueOf(string2));
                            sb6.append(", ");
                            sb6.append(h);
                            string2 = sb6.toString();
                        }
                    }
                    else if (b3) {
                        final StringBuilder sb7 = new StringBuilder(String.valueOf(string2));
                        sb7.append(h);
                        string2 = sb7.toString();
                    }
                    final StringBuilder sb8 = new StringBuilder(String.valueOf(string2));
                    sb8.append(")");
                    string = sb8.toString();
                }
                // The URI goes after a single space when there is text before it, otherwise it
                // stands alone.
                if (audioItem.isUriShown()) {
                    String string4 = string;
                    if (string.length() > 0) {
                        final StringBuilder sb9 = new StringBuilder(String.valueOf(string));
                        sb9.append(" ");
                        string4 = sb9.toString();
                    }
                    final StringBuilder sb10 = new StringBuilder(String.valueOf(string4));
                    sb10.append(audioItem.uri);
                    string = sb10.toString();
                }
            }
            else {
                string = "";
                if (audioItem.uri != null) {
                    string = "";
                    if (audioItem.uri.length() > 0) {
                        string = audioItem.uri;
                    }
                }
            }
        }
        // Even an empty description is passed through the listening_to format string, as is the
        // case of a null item.
        return this.getString(R.string.listening_to, new Object[] { string });
    }

    /**
     * Stores the request and track first so the asynchronous permission callbacks know what to do,
     * then either asks for storage permission (with a rationale dialog when the platform says one
     * should be shown) or, if already granted, sets the sound at once.
     */
    private void setTrackAsSoundWithPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means storage write access is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The listener runs later, so it reads the stored
                                // pendingRequestCode instead of the parameter;
                                // onRequestPermissionsResult later uses pendingTrackIndex.
                                ActivityCompat.requestPermissions(Radio222225.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio222225.this.pendingRequestCode);
                                return;
                            }
                            // Any button other than the positive one, like a cancel, drops the
                            // pending request.
                            default: {
                                Radio222225.this.pendingRequestCode = -1;
                                Radio222225.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio222225.this.pendingRequestCode = -1;
                        Radio222225.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending fields stay set here; onRequestPermissionsResult consumes and clears
            // them.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }
        // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4; an unknown code does
        // nothing but still clears the pending state below.
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                this.setTrackAsSound(trackIndex, 1);
                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
                this.setTrackAsSound(trackIndex, 2);
                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
                this.setTrackAsSound(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist saved as Radio222225_playlist.json;
     * the age limit is passed through as MAX_AGE_MILLISECS and the outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.action.LOAD", (Uri) null, this, Radio222225_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222225_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives finished track info: the task and pending item are cleared at once so the screen no
     * longer counts a fetch as in progress, and the dialog work is posted to the handler so it
     * runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so it is rebuilt fresh
                    // the next time info is requested.
                    Radio222225.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Radio222225.this.fillTrackInfo(audioItem, streamInfo);
                    Radio222225.this.trackInfoScrollY = 0;
                    Radio222225.this.showingTrackInfo = true;
                    Radio222225.this.showDialog(DIALOG_TRACK_INFO);
                    Radio222225.this.isNewStatusText(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the screen's list and to the service's list, which may be the same
     * object, and persists it as PLAYLIST_MODE so getPlaylistShuffleMode prefers it from then on;
     * menu callers pass a null message to stay silent.
     */
    private void setShuffleMode(final Playlist.PlaylistOrder order, final String message) {
        if (this.playlist != null) {
            this.playlist.order = order;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name, so getPlaylistShuffleMode can turn it back with valueOf.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Pushes the repeat mode to the service and the screen's list and saves it as REPEAT_MODE; a
     * toast appears only for a non-empty message, as from the repeat indicator button.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the track-info fields from the item and, when available, from stream statistics;
     * artist, album and year are always emptied, so onPrepareDialog hides those sections.
     */
    private void fillTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        String shoutcastText;
        // StreamInfo.empty() is compared by reference and counts as no statistics, giving a
        // title-only dialog with an empty stream section.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            // With a stream title, the dialog title is the item title, two line separators and the
            // stream title; with an empty stream title, the item title alone.
            this.trackInfoTitle = streamInfo.getStreamTitle().length() > 0 ? audioItem.title + separator + separator + streamInfo.getStreamTitle() : audioItem.title;
            // One line each for online or offline status, current with unique listeners, peak
            // listeners, maximum listeners and bitrate, separated by the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, streamInfo.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Shows a message dialog whose one click listener handles every button by switching on which;
     * cancelling through back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service is playing this screen's
     * list; otherwise the play button shows, so playback of another list still shows play here.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with the cache service connected and a non-empty name whose path from getItemPath
     * exists on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null URI counts as not new, so no stream-info fetch is started for it.
     */
    private boolean isNewStatusText(final String statusText) {
        return statusText != null && !statusText.equals(this.lastMetadataHtml);
    }

    /**
     * Sends the user to the system screen that grants this app permission to modify system
     * settings; the result returns to onActivityResult with request code WRITE_SETTINGS, which
     * resumes the stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI opens the settings page for this app's own package.
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        Radio222225.this.startActivityForResult(intent, WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        Radio222225.this.pendingRequestCode = -1;
                        Radio222225.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio222225.this.pendingRequestCode = -1;
                Radio222225.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its place: when the service
     * holds a different object describing the same list, the current index and playback state
     * carry over; a list that is not the same is left unsynced.
     */
    private void syncAudioPlaylistWithLatest(final Playlist latest) {
        if (this.audioService != null && latest != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.init();
                if (current != latest) {
                    if (!current.isSameAs(latest)) {
                        // A list the service considers different is never pushed onto it from
                        // here, so loading does not replace what another screen is playing.
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the
                    // service's current item; otherwise the current item is looked up in the new
                    // list.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup tries the item itself first and then its file URI; for
                            // example, index 3 mismatching and indexOf giving -1 but indexOfFile
                            // giving 5 makes 5 the new current index.
                            index = latest.indexOf(currentItem);
                            if (index == -1) {
                                index = latest.indexOfFile(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (latest.isValidIndex(index)) {
                        latest.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when both are the same object, so the saved
                // list records whether it was playing.
                latest.playerState = this.audioService.getPlaybackState();
            }
            // Reached when the service had no list or an equivalent one; the new list replaces it
            // either way.
            this.audioService.setPlaylist(latest);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Empty or null messages are ignored; the single Toast is created on first use and its text
     * replaced on later calls.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Tints the play, pause and stop icons and the title and time texts with one control color,
     * then picks a secondary color from the toolbar theme's accent.
     */
    private void applyToolbarTheme(int color) {
        // -1 means no color was given, so the text color of the theme referenced by the
        // toolbar_theme attribute is used; if that attribute resolves to 0, controlColor keeps its
        // previous value.
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeResId));
                this.controlColor = color;
            }
        }
        else {
            this.controlColor = color;
        }
        this.secondaryColor = this.controlColor;
        final int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The accent lookup receives controlColor as its fallback, and without a toolbar theme
            // secondaryColor simply equals controlColor.
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeResId), this.controlColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates in order that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and (for ringtones, type 1) that the device has phone
     * service, then starts SetRingtoneService with the item, folder and type; each failure shows a
     * long toast instead.
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs phone service; notification (2) and alarm (4) sounds
                    // skip this check.
                    if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // getSoundTypeName throws for anything other than 1, 2 or 4, so this message is only built
        // for those types.
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily, so it still works after onStop drops other cached views;
     * missing views are skipped.
     */
    private void setTimeText(final String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Selects the track in the screen's list, hands the list to the service and starts its play
     * action with TRACK_INDEX; nothing happens unless the adapter has an item there and a service
     * instance is known.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the new track's title,
            // since it sets the title only when this view is null.
            this.trackTitleView = null;
            // Without a live connection the play intent is also used to bind, and
            // onServiceConnected then refreshes the screen; bindRequested keeps onStart from
            // binding a second time.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState can
     * still store it.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps sound types to display names: 1 ringtone, 2 notification sound and 4 alarm sound; any
     * other value, such as 3, throws IllegalArgumentException("Invalid type: 3").
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1: {
                    resId = R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * Builds the event name "radio_event" by lower-casing "Radio" and adding "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it: a
     * template with key, source, order, repeat OFF and owner class goes through the static
     * setLoadedPlaylist slot, while the track arrays travel as resource ids in the intent.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), Radio222225_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key and the builder settings match the ones onCreate uses when building the list
        // directly, so both paths describe the same list.
        expander.key = "Radio222225/radio_playlist_27";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = this.getPlaylistShuffleMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = this.getClass().getName();
        Radio222225_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222225_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222225_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222225_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222225_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222225_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING stops it.
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points it at the current list, restores the saved scroll
     * position, then performs any pending auto-play once both a list and a service exist.
     */
    private void refreshTrackList() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio222225));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Auto-play only starts when the service is stopped, or paused on a different
                // list, so it never interrupts playback; the explicit track request is cleared
                // whether or not it played.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without any auto-play request, the method stops here and autoPlayPending stays
                // as is.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            // Reached after handling either request; without list or service, both requests
            // survive for onServiceConnected to handle.
            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences file named "com.galrara.ritmo957cubaton.AudioActivity" with mode 0 (private),
     * holding the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", 0);
    }

    /**
     * The saved PLAYLIST_MODE comes first; without one, the playlist's order, then the service's.
     */
    private Playlist.PlaylistOrder getPlaylistShuffleMode() {
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored text is not a PlaylistOrder name.
        Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            }
            else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            }
            else {
                // With no saved mode, list or service, shuffle starts off as SEQUENTIAL.
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Scrolls to the "listIndex" position stored in this activity's own preferences, defaulting to
     * the top (0).
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * list's player state name and current track index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gatekeeper for most UI updates: true only when the service exists and holds a list that
     * isSameAs the screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; phone type 0 (PHONE_TYPE_NONE)
     * counts as none.
     */
    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares with the "mounted" state string, which Environment.MEDIA_MOUNTED holds.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as a progress indicator; refreshSpinning is left true
     * only when the menu item does not exist yet.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            // Menu item not created yet; start once the options menu exists.
            pending = true;
        }
        this.refreshSpinning = pending;
    }

    /**
     * Collapses the progress view if present and clears the deferred flag, so a later menu build
     * does not restart it.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshSpinning = false;
    }

    /**
     * Refreshes the controls only while the service plays this screen's list: title when not yet
     * shown, elapsed time, the 1-second progress updater when playing, and the play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                }
                final int position = this.audioService.getPosition();
                // A position of -1 shows as "0:00"; inactive playback also shows "0:00" in the
                // else branch.
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Any pending update is removed before reposting, so repeated calls never run
                    // two update chains in parallel.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Saves the current list to Radio222225_playlist.json; the Playlist object itself goes through
     * the manager's static setLoadedPlaylist slot, not the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.action.SAVE", (Uri) null, this, Radio222225_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222225_playlist.json");
        Radio222225_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indices from the adapter are ignored; any other click plays that row.
     */
    @Override
    public final void onTrackClicked(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /** Brings cached item states in line with the files on disk and the player state. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute(), since doInBackground reads every piece of state through
         * it.
         */
        Radio222225 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            // Runs on a background thread and reads the activity's playlist, services and cache
            // state directly; the result says whether any cache entry changed and the list needs
            // redrawing.
            final Playlist current = this.activity.playlist;
            boolean changed = false;
            if (current != null && this.activity.cacheService != null) {
                // Computed once per pass, so one storage or network check applies to every item in
                // the loop.
                final boolean cacheAvailable = NetworkState.isStorageReadable();
                final boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in as the
                    // playing item, so no row is treated as the one playing.
                    final AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isPlayingItem = audioItem.isSameTrack(playingItem);
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A finished entry whose file is gone, or whose storage cannot be
                                // read, is marked unfinished.
                                if (cacheItem.finished) {
                                    if (!(cacheAvailable && this.activity.cachedFileExists(cacheItem.file))) {
                                        this.activity.cacheService.setItemFinished(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.file)) {
                                        this.activity.cacheService.setItemFinished(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading while online, but only for
                                // cacheable items that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlayingItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item being played gets STREAMING or PLAYING to match the
                            // service, or PAUSED when paused; in any other service state the item
                            // is skipped without a change.
                            if (samePlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the disk checks run: finished entries with missing
                    // files become unfinished, and downloaded ones become finished or NONE.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (this.activity.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.file)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFinished(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && this.activity.cachedFileExists(cacheItem.file)) {
                                        this.activity.cacheService.setItemFinished(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled; the result
         * is unboxed from a Boolean.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.trackList != null) {
                final RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to broadcasts from the audio service, but ignores every one unless the service is
     * playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio222225.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a AudioService.PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the seek bar and time to zero.
                    case Preparing: {
                        if (Radio222225.this.audioService != null) {
                            Radio222225.this.setTrackTitle(Radio222225.this.audioService.getCurrentTitle());
                        }
                        Radio222225.this.updatePlayPauseButtons(true);
                        if (Radio222225.this.titleBlinker != null && Radio222225.this.currentTimeView != null) {
                            Radio222225.this.titleBlinker.stop();
                            Radio222225.this.currentTimeView.setVisibility(0);
                        }
                        if (Radio222225.this.seekBar != null) {
                            Radio222225.this.seekBar.setProgress(0);
                        }
                        Radio222225.this.setTimeText("0:00");
                        break;
                    }
                    // Stopped resets position and time, shows play, stops the blink and blanks the
                    // title unless it already shows the no_track text.
                    case Stopped: {
                        if (Radio222225.this.seekBar == null) {
                            Radio222225.this.seekBar = (SeekBar)Radio222225.this.findViewById(R.id.seekbar);
                        }
                        if (Radio222225.this.seekBar != null) {
                            Radio222225.this.seekBar.setProgress(0);
                        }
                        Radio222225.this.setTimeText("0:00");
                        Radio222225.this.updatePlayPauseButtons(false);
                        if (Radio222225.this.titleBlinker != null && Radio222225.this.currentTimeView != null) {
                            Radio222225.this.titleBlinker.stop();
                            Radio222225.this.currentTimeView.setVisibility(0);
                        }
                        if (Radio222225.this.statusText != null && !Radio222225.this.statusText.equals(Radio222225.this.getString(R.string.no_track))) {
                            Radio222225.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    // Playing refreshes the controls through updatePlaybackUi, which also restarts
                    // the 1-second progress updates, and stops the blink.
                    case Playing: {
                        Radio222225.this.updatePlaybackUi();
                        Radio222225.this.updatePlayPauseButtons(true);
                        if (Radio222225.this.titleBlinker != null && Radio222225.this.currentTimeView != null) {
                            Radio222225.this.titleBlinker.stop();
                            Radio222225.this.currentTimeView.setVisibility(0);
                            break;
                        }
                        break;
                    }
                    // Paused shows play and starts the blinking time view.
                    case Paused: {
                        Radio222225.this.updatePlayPauseButtons(false);
                        if (Radio222225.this.titleBlinker != null) {
                            Radio222225.this.titleBlinker.start();
                            break;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the list rows so their per-track indicators follow
                // the new state.
                final RecyclerView.Adapter adapter = Radio222225.this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio222225.this.seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0; the time text updates even
                    // without a seek bar.
                    final int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    Radio222225.this.seekBar.setProgress(seekPosition);
                    Radio222225.this.setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    Radio222225.this.setTimeText(TimeFormatter.format(intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string; a text arriving while the
                // service is stopped blanks the title unless it already shows no_track.
                if (string != null && string.length() != 0) {
                    if (Radio222225.this.audioService != null && Radio222225.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio222225.this.statusText != null && !Radio222225.this.statusText.equals(Radio222225.this.getString(R.string.no_track))) {
                        string = "";
                    }
                }
                else {
                    string = Radio222225.this.getString(R.string.no_track);
                }
                Radio222225.this.setTrackTitle(string);
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title text.
                if (errorMessage != null) {
                    Radio222225.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the screen's list
     * and is synced with the service, a missing list triggers expansion, and errors stop the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncAudio = true;
                // syncAudio is decided before the list is replaced: the service gets the new list
                // only if it has none or its list matches the old one, so playback of another list
                // is left alone.
                if (Radio222225.this.audioService == null || Radio222225.this.audioService.getPlaylist() != null && !Radio222225.this.audioService.getPlaylist().isSameAs(Radio222225.this.playlist)) {
                    syncAudio = false;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                // Read before the list is replaced, so without a saved mode the old list's order
                // carries over.
                final Playlist.PlaylistOrder order = Radio222225.this.getPlaylistShuffleMode();
                final Playlist b = Radio222225_PlaylistManager.getLoadedPlaylist();
                if (b != null) {
                    Radio222225.this.playlist = b;
                    // Loaded lists always get repeat OFF and the current shuffle order, whatever
                    // was saved with them.
                    Radio222225.this.playlist.repeatMode = off;
                    Radio222225.this.playlist.order = order;
                    Radio222225.this.syncAudioPlaylistWithLatest(Radio222225.this.playlist);
                    Radio222225.this.refreshTrackList();
                    // After a load the list is saved straight back through the manager.
                    Radio222225.this.savePlaylist();
                    if (syncAudio) {
                        Radio222225.this.audioService.setPlaylist(Radio222225.this.playlist);
                        Radio222225.this.audioService.playerType = 3;
                    }
                    Radio222225.this.updatePlaybackUi();
                    // Paused playback of this list resumes the blinking time view after the swap.
                    if (Radio222225.this.audioService != null && Radio222225.this.isPlayingCurrentPlaylist() && Radio222225.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio222225.this.titleBlinker != null) {
                        Radio222225.this.titleBlinker.start();
                    }
                }
            }
            else if ("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                Radio222225.this.expandPlaylist();
            }
            else if ("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudio = true;
                if (Radio222225.this.audioService == null || Radio222225.this.audioService.getPlaylist() != null && !Radio222225.this.audioService.getPlaylist().isSameAs(Radio222225.this.playlist)) {
                    syncAudio = false;
                }
                final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                final Playlist.PlaylistOrder playlistShuffleMode = Radio222225.this.getPlaylistShuffleMode();
                final Playlist b2 = Radio222225_PlaylistManager.getLoadedPlaylist();
                if (b2 != null) {
                    Radio222225.this.playlist = b2;
                    Radio222225.this.playlist.repeatMode = off2;
                    Radio222225.this.playlist.order = playlistShuffleMode;
                    Radio222225.this.syncAudioPlaylistWithLatest(Radio222225.this.playlist);
                    Radio222225.this.refreshTrackList();
                    if (syncAudio) {
                        Radio222225.this.audioService.setPlaylist(Radio222225.this.playlist);
                        Radio222225.this.audioService.playerType = 3;
                    }
                }
                // The refresh progress stops even when no expanded list was available.
                Radio222225.this.stopRefreshProgress();
            }
            else if (!"com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a STATUS extra that is not a
                    // PlaylistStatus name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Radio222225.this.stopRefreshProgress();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Context-menu items carry the track index as their item id and the action as their group id,
     * as set up in onCreateTrackContextMenu; unknown groups and id -1 fall through to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 only stores the item and shows the progress dialog; onPrepareDialog for that
        // dialog starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Sound requests first need permission to write system settings; without it the
                // user is sent to the settings screen and onActivityResult resumes the request
                // with the same code and track.
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, itemId);
                }
                break;
            }
            case 2: {
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, itemId);
                }
                break;
            }
            case 3: {
                if (this.canSetAlarm) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, itemId);
                }
                break;
            }
            case 4: {
                if (this.canShareTrack) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String description = this.describeTrack(audioItem);
                            // An empty description falls back to listening_to with the default
                            // title for fallbackId.
                            final String shareText = description.length() == 0 ? this.getString(R.string.listening_to, DefaultTitles.getTitle(this, this.fallbackId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download-then-play: builds a PendingIntent that plays this track with the playlist
            // id, manager prefix, title and a nested pending load intent, and hands it to the
            // cache service to fire after the download.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = audioItem.title;
                        final Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222225_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio222225_PlaylistManager.createLoadIntent(this, "Radio222225_playlist.json");
                        // The nested load intent lets the receiver of the play intent reload
                        // Radio222225_playlist.json.
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(audioItem.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Plain download: handled by the connected cache service, or by a DOWNLOAD intent with
            // AUTOPLAY false when it is not connected.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            final Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.download(audioItem.uri);
                    }
                }
                break;
            }
            // Cancelling a download only works with the cache service connected.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause (16) and stop (17) only act when the item is the current track of the list the
            // service is playing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            }
            // Reset: for the service's current track, playback is reset and its cached size set to
            // 0; for any other track only the size is reset, which needs the cache service.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getFileName(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getFileName(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete goes to the connected cache service, or as a DELETE intent to
            // AudioCacheService otherwise.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            final Intent deleteIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio222225_activity_title);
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
        // Parent classes come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent can be reached with the "material" style.
        return Radio222225.parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the stored sound
     * request through the storage permission path; a refusal drops it. The base class sees every
     * result.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS: {
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                        this.setTrackAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                        break;
                    }
                    break;
                }
                else {
                    this.pendingRequestCode = -1;
                    this.pendingTrackIndex = -1;
                    break;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes transport and indicator buttons: play, pause and stop go to the service, previous and
     * next go to the service only when it plays this list, and the shuffle and repeat indicators
     * change modes with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The play button always hands this screen's list to the service and starts at
                    // its current index, or at 0 without a list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                    int c;
                    if (this.playlist != null) {
                        c = this.playlist.getCurrentIndex();
                    }
                    else {
                        c = 0;
                    }
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", c);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this, this.audioService.getClass()).setAction(this.audioService.getPauseAction()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this, this.audioService.getClass()).setAction(this.audioService.getStopAction()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays another list, previous and next only move this list's
                // selection and redraw the rows, without starting playback.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this, this.audioService.getClass()).setAction(this.audioService.getPrevAction()));
                }
                else if (this.playlist != null) {
                    this.playlist.playPrevious();
                    final RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this, this.audioService.getClass()).setAction(this.audioService.getNextAction()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.trackList.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else {
                if (id == R.id.indicator_shuffle) {
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on the
                    // effective mode, which may come from saved preferences.
                    if (this.getPlaylistShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // A missing list or repeat mode counts as OFF; the modes cycle OFF to
                    // ONE_TRACK to ALL_TRACKS to OFF.
                    final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                            ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores state from a saved bundle, reads auto-play from a
     * fresh launch intent, then either builds the list directly, asks the manager to load it, or
     * waits for a manager job already running.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        // Becomes true when the saved state shows a track-info fetch was in progress.
        boolean booleanValue = false;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio222225_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener((View.OnClickListener)this);
        }
        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastMetadataHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                booleanValue = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is idle: a previously expanded list is loaded from its saved file,
        // otherwise the list is built straight from the resource arrays and shown at once.
        if (!Radio222225_PlaylistManager.isLoadingOrExpanding(this)) {
            if (this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222225_track_types, R.array.Radio222225_track_files)) {
                this.refreshAvailable = true;
                // The age limit is 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 when a
                // track-info dialog was showing or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !booleanValue ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio222225/radio_playlist_27";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio222225_track_files, R.array.Radio222225_track_titles, R.array.Radio222225_track_descriptions, R.array.Radio222225_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = this.getPlaylistShuffleMode();
                tracks.repeat = Playlist.RepeatMode.OFF;
                tracks.ownerClass = this.getClass().getName();
                this.playlist = tracks.build();
                this.refreshTrackList();
            }
        }
        else {
            // While the manager is still busy, its result arrives later as a broadcast once
            // onStart registers the receiver; only a fresh start recomputes the refresh flags,
            // since a restored bundle already has them.
            if (bundle == null) {
                this.refreshAvailable = (this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222225_track_types, R.array.Radio222225_track_files));
            }
            if (Radio222225_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // Hardware volume keys control stream 3, AudioManager.STREAM_MUSIC, while this screen is
        // in front.
        this.setVolumeControlStream(3);
        AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take the control color from the toolbar theme.
        this.applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs; the default case may sit first because a switch matches by
     * value, not by order.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).a().setView(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the dialog by button or by cancel clears showingTrackInfo, so it
                        // is not reopened after recreation.
                        Radio222225.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio222225.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener((DialogInterface.OnCancelListener)new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog aborts a running fetch, clears the
                        // pending item and removes the dialog so the next request builds a fresh
                        // one.
                        if (Radio222225.this.trackInfoTask != null) {
                            Radio222225.this.trackInfoTask.cancel(true);
                            Radio222225.this.trackInfoTask = null;
                            Radio222225.this.pendingTrackInfoItem = null;
                            Radio222225.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return (Dialog)progressDialog;
            }
        }
    }

    /**
     * Keeps the share item only when showShareAction is set and the refresh item only when
     * refreshAvailable is set, and starts a deferred refresh progress now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshAvailable) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // startRefreshProgress could not show progress before the menu existed, so it is
            // retried here with the item in place.
            if (this.refreshSpinning) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Builds a track's context menu with the track index as each item id, so onContextItemSelected
     * gets the index back; the info entry needs an item at that index, and the ringtone entry also
     * needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetRingtone && this.hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarm) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShareTrack) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink and any info fetch and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        titleBlinker.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu, returning true for handled items so the base class sees only the
     * rest.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean b = false;
        switch (itemId) {
            default: {
                b = false;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position first, then rebuilds the list from the
                // resource arrays.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.share: {
                String string = "";
                // With no active playback the share text describes the list's current item;
                // otherwise it uses the service's now-playing title (unless it is no_track) plus
                // the item URI when shown.
                if (this.audioService == null || !this.audioService.isActive()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        string = this.describeTrack(this.playlist.getCurrentItem());
                    }
                }
                else {
                    final String z = this.audioService.getCurrentTitle();
                    if (z != null && z.length() > 0 && !z.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { z });
                    }
                    final AudioItem b2 = this.audioService.getCurrentItem();
                    if (b2 != null && b2.isUriShown()) {
                        String string2 = string;
                        if (string.length() > 0) {
                            final StringBuilder sb = new StringBuilder(String.valueOf(string));
                            sb.append(" ");
                            string2 = sb.toString();
                        }
                        final StringBuilder sb2 = new StringBuilder(String.valueOf(string2));
                        sb2.append(b2.uri);
                        string = sb2.toString();
                    }
                }
                String string3 = string;
                // An empty result falls back to listening_to with the default title for
                // fallbackId.
                if (string.length() == 0) {
                    string3 = this.getString(R.string.listening_to, new Object[] { DefaultTitles.getTitle(this, this.fallbackId) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string3);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this, this.audioService.getClass()).setAction(this.audioService.getStopAction()));
                }
                b = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat choices need a list; without one the item is left to the base class.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                b = false;
                break;
            }
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Before each show, fills the track-info dialog from the stored fields, or for the progress
     * dialog starts the fetch matching the item type.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackInfoTitle = this.trackInfoTitle;
                // A missing or empty title shows the track_has_no_title text.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                textView.setText(trackInfoTitle);
            }
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream statistics and description each have a heading, a
            // divider and a text that are shown or hidden together, depending on whether the text
            // is non-empty.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if (viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if (textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if (textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if (viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if (textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if (textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if (viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if (textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if (textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if (viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if (textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.VISIBLE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.VISIBLE);
                }
                if (textView6 != null) {
                    textView6.setText(this.trackInfoDescription);
                    textView6.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is posted so it runs after the description text
                        // is set; it is restored only when a description exists.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio222225.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if (viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if (textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams fetch stream statistics only for a URI that differs from
                // lastMetadataHtml; otherwise the dialog opens with empty statistics.
                if (item.type.isLiveStream()) {
                    if (this.isNewStatusText(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final TrackInfoTask.Listener trackInfoAdapter = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(final StreamInfo streamInfo) {
                                Radio222225.this.showTrackInfo(item, streamInfo);
                            }
                        };
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoAdapter);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                        return;
                    }
                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                final TrackInfoTask.Listener trackInfoAdapter2 = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoReady(final StreamInfo streamInfo) {
                        Radio222225.this.showTrackInfo(item, streamInfo);
                    }
                };
                // Asset tracks are read through an AssetFileDescriptor whose path is the playlist
                // folder plus the URI, e.g. folder "tracks" and URI "a.mp3" give "tracks/a.mp3";
                // an empty or missing folder uses the URI alone.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoAdapter2);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String b_3 = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        String s;
                        if (folder != null && !"".equals(folder)) {
                            final StringBuilder sb = new StringBuilder(String.valueOf(folder));
                            sb.append("/");
                            sb.append(b_3);
                            s = sb.toString();
                        }
                        else {
                            s = b_3;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(s) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio222225.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Radio222225.this.showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item type has its info fetched with HtmlInfoTask from its URI.
                final HtmlInfoTask htmlInfoTask = new HtmlInfoTask(trackInfoAdapter2);
                this.trackInfoTask = htmlInfoTask;
                htmlInfoTask.execute(new String[] { item.uri });
                return;
            }
            // Without a pending item nothing can be fetched, so the progress dialog is removed
            // again.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio222225.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request using the stored track index; grantResults[0] of 0
     * means PERMISSION_GRANTED, and the pending state is cleared for every request code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For lists built by expansion, reads the manager's last status: EXPANDED triggers a fresh
     * expansion and SAVED a load with a one-day (86,400,000 ms) age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus a = Radio222225_PlaylistManager.readStatus(this);
            if (a == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (a == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info fields, dialog flags, refresh flags and title text so onCreate can
     * restore the screen.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastMetadataHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and the restore defaults to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", this.refreshAvailable);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService unless a bind is live or pending, registers the three local receivers
     * and refreshes the controls; the refresh does nothing until the service is connected and
     * playing this list.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The START action and PLAYER_TYPE extra travel with the bind intent.
            final Intent setAction = new Intent(this, AudioService.class).setAction("com.galrara.ritmo957cubaton.audio.action.START");
            setAction.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            this.bindService(setAction, this.playbackConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            // Each filter adds the DEFAULT category along with its actions.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = this.new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = this.new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.galrara.ritmo957cubaton.Radio222225.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = this.new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver((BroadcastReceiver)this.playlistReceiver, intentFilter3);
            }
        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expanded list unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds, unregisters the receivers, stops progress updates and drops cached views so
     * onStart and updatePlaybackUi look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio222225_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            // Resetting bindRequested lets the next onStart bind again.
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver((BroadcastReceiver)this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) this.currentTimeView.removeCallbacks(this.progressUpdater);
        this.trackTitleView = null;
        this.seekBar = null;
        // Stopping here also clears refreshSpinning, so the progress is not restarted by the next
        // menu build.
        this.stopRefreshProgress();
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone; the text color, which may be
     * -1, is passed to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen's layout is audio_main, which holds the controls stub, the recycler and the
        // ad container looked up in onCreate.
        this.setContentView(R.layout.audio_main);
    }
}
