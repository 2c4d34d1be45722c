/*
 * Shows one radio station's track list in a RecyclerView with transport, shuffle and repeat
 * controls, while playback itself runs in a bound AudioService. The list is either built from
 * resource arrays or obtained from the Radio222207_PlaylistManager service, whose load, expand and
 * save results return as local broadcasts; each list from the manager is reconciled with the one
 * the playback service holds. Service state, position and now-playing text come back through
 * another receiver and are mirrored into the control bar. Binding and receiver registration happen
 * in onStart and are undone in onStop, and a track's context menu leads to sound setting, sharing,
 * caching and a track-info dialog.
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that refreshList hands to the PlaylistAdapter, so row taps arrive in onTrackClicked and
 * menu choices in onContextItemSelected.
 */
public class Radio222207 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ringtoneSupported = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * -1 by default; passed to DefaultTitles.getTitle to build the fallback share text when no
     * track description is available.
     */
    int stationId;
    /**
     * Background colour received in onToolbarSwatchReady and applied to the control bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing so it can be
     * saved in the instance state and restored by onCreate; the Stopped and now-playing handlers
     * compare it with the no_track string.
     */
    private String statusText;
    /**
     * True between onServiceConnected and onStop's unbind; serviceBinding marks a bind request
     * still in flight so onStart and playTrack don't bind a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Null until the playback connection delivers the service and again after onDestroy, so its
     * uses are guarded by null checks.
     */
    private AudioService audioService;
    /**
     * The three receiver fields are registered in onStart and unregistered and set to null in
     * onStop; null means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    /**
     * Set while the cache connection is up; cache actions fall back to explicit AudioCacheService
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Receivers are registered through LocalBroadcastManager, so the broadcasts they get stay
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState to fill its sections and read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; reset to 0 whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the dialog's section texts; a null or empty one hides its
     * heading, divider and text, and all of them are carried through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; onPrepareDialog(3) reads it
     * to choose the fetch task, and it is parceled on save so the fetch can start again after
     * recreation.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info fetch; cleared when its result arrives, cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value gets empty stream info
     * instead of a StreamInfoTask. Saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.wasExpanded in onCreate; when true the list comes from the playlist
     * manager, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, row 0 is played as soon as both a playlist and the service are available, in
     * refreshList or onServiceConnected, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item captured in onCreateOptionsMenu; null while the menu has not been built
     * or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Request to show the refresh spinner; it stays true when the menu item did not exist yet, so
     * onCreateOptionsMenu can start the spinner later, and it survives recreation through the
     * saved state.
     */
    private boolean refreshProgressActive;
    /**
     * Whether the options menu keeps its refresh item; set for playlists that go through the
     * manager.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; cleared by the dialog's button or cancel, and
     * read by onPrepareDialog, onSaveInstanceState and the max-age choice in onCreate.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader adHandler;
    /**
     * Control-bar views are looked up lazily by the methods that use them and set back to null in
     * onStop or playTrack so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission
     * round trip; -1 in both means nothing is pending.
     */
    private int pendingSoundType;
    private int pendingTrackIndex;
    /**
     * A single Toast reused by showToast so a new message replaces the text of the current one.
     */
    private Toast toast;
    /**
     * Tint for play, pause, stop, title and time, computed in applyToolbarColors.
     */
    private int toolbarIconColor;
    private int toolbarTextColor;
    /**
     * Each flag gates both its context-menu entry in onCreateTrackContextMenu and the matching
     * case in onContextItemSelected; the constructor sets them all false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuEnabled;
    /**
     * Visibility phase of the blinking time text: the blink runnable applies it and then flips it.
     */
    private boolean timeTickVisible;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; info-task
     * callbacks use it to change dialogs on that thread.
     */
    private final Handler handler;
    /**
     * Rotation of the default display, read in onCreate.
     */
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
     * refreshList or onServiceConnected and takes precedence over autoPlayPending.
     */
    private int autoPlayTrack;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Both connection objects are created in the constructor, before onStart first binds with
     * them.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Drives the blinking elapsed time while paused; started when the service is paused on this
     * playlist, stopped on Preparing, Playing, Stopped and in onDestroy.
     */
    private BlinkTimer blinkTimer;
    /**
     * Ticks once per second while the service plays: reads the position, writes the seek bar and
     * time text, and reposts itself.
     */
    private Runnable progressUpdater;

    /**
     * Sets the pending indexes, station id, rotation and autoplay marker to -1 ("none") and
     * creates the handler, both service connections and the two timer runnables before any
     * lifecycle callback can use them.
     */
    public Radio222207() {
        stationId = -1;
        pendingSoundType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        toolbarIconColor = -536870913;
        toolbarTextColor = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        shareMenuEnabled = false;
        timeTickVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Reconciles the activity's playlist with the service's once bound: a matching non-empty
        // service list is adopted as the shared instance, an empty or missing one receives ours,
        // and a pending autoplay then runs.
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries the service in its service field; if that yields null, the
                // reconciliation below is skipped.
                audioService = (AudioService) ((ServiceBinder) service).service.get();
                serviceBound = true;
                // Draws title, time and buttons before reconciling, from whatever playlist each
                // side holds at this moment.
                updateNowPlayingUi();
                // A service already paused on this playlist starts the elapsed-time blink,
                // matching how the Paused broadcast is handled.
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Same list on both sides: the activity switches to the service's object
                        // so the current index and state are shared, and the adapter is pointed at
                        // it as well.
                        if (playlist.isSameAs(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // An explicit autoplay index wins; returning here skips the first-row
                    // autoplay, whose flag is cleared together with it.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }

                    // No index requested but an autoplay is pending: play from the first row.
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName classname) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };
        // Once the cache service is bound it is pointed at the audio cache file and asked to load
        // this station's cache file.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                audioCacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.requestCacheLoad("Radio222207_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName classname) {
                audioCacheBound = false;
                adHandler = null;
            }
        };
        // Blinks the elapsed time while playback is paused
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each run shows or hides the time text according to timeTickVisible and then
                // flips it, so successive runs alternate between visible and invisible.
                if (currentTimeView != null) {
                    int vis;
                    if (timeTickVisible) {
                        vis = View.VISIBLE;
                    } else {
                        vis = View.INVISIBLE;
                    }

                    currentTimeView.setVisibility(vis);
                    timeTickVisible = !timeTickVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Nothing is reposted once the service is gone, which ends the tick chain.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        String timeText;
                        // A position of -1 is shown as "0:00" instead of being formatted.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            timeText = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(position);
                            timeText = "0:00";
                        }

                        setTimeText(timeText);
                        // Reposting only while playing lets the chain end by itself on pause or
                        // stop; updateNowPlayingUi starts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        int position = audioService.getPosition();
                        String timeText;
                        if (position != -1) {
                            timeText = TimeFormatter.format(position);
                        } else {
                            timeText = "0:00";
                        }

                        setTimeText(timeText);
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Builds the "listening to" text for a track: the title, then a parenthesised list of artist,
     * album and year for whichever exist, then the uri when the item shows it; with no title, the
     * uri alone. For example title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)".
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                int hasArtist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                } else {
                    hasArtist = 0;
                }

                int hasAlbum;
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }

                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }

                // Parentheses are added only when at least one detail exists; a title without
                // details stays as it is.
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = title + " (";
                    // Artist first, then ", album" and ", year" as each exists: artist "A", album
                    // "B", year "1999" give "Song (A, B, 1999)".
                    if (hasArtist != 0) {
                        details = details + artist;
                        if (hasAlbum != 0) {
                            details = details + ", " + album;
                        }

                        title = details;
                        if (hasYear != 0) {
                            title = details + ", " + year;
                        }
                    } else if (hasAlbum != 0) {
                        details += album;
                        title = details;
                        if (hasYear != 0) {
                            title = details + ", " + year;
                        }
                    } else {
                        title = details;
                        if (hasYear != 0) {
                            title = details + year;
                        }
                    }

                    title += ")";
                }

                description = title;
                // A shown uri is appended after one space, or stands alone when the built title is
                // empty.
                if (audioItem.isUriShown()) {
                    String prefix = title;
                    if (title.length() > 0) {
                        prefix = title + " ";
                    }

                    description = prefix + audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }

        // The description is substituted into the listening_to resource string, even when it is
        // empty.
        return getString(R.string.listening_to, new Object[]{description});
    }

    /**
     * Finishes a ringtone, notification or alarm request once the storage permission is held;
     * otherwise it asks for the permission and the request continues in
     * onRequestPermissionsResult. soundType is the context-menu group (1, 2 or 3) and doubles as
     * the permission request code, so the result callback can tell which request returned.
     */
    private void requestSoundSetting(final int soundType, final int trackIndex) {
        // Stored before any dialog or permission request, because the callbacks that continue the
        // request read these fields rather than the arguments.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        // A non-zero result means the permission is not granted, since PERMISSION_GRANTED is 0.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises a rationale, it is explained first: the positive button (-1)
            // starts the permission request, while the negative button (-2), any other button and
            // cancelling drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio222207.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                return;
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No rationale needed: the permission is requested directly with the sound type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }

        // Menu groups map to setAudioAsSound's types 1, 2 and 4, the values getSoundTypeName
        // accepts, so group 3 (alarm) becomes 4.
        switch (soundType) {
            default:
                break;
            case 1:
                setAudioAsSound(trackIndex, 1);
                break;
            case 2:
                setAudioAsSound(trackIndex, 2);
                break;
            case 3:
                setAudioAsSound(trackIndex, 4);
        }

        // Done, or an unknown type: nothing is pending any more.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * acceptable age in milliseconds; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, where not loaded leads to
     * expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.action.LOAD", null, this, Radio222207_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222207_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Result path for live-stream info: drops the task and pending item at once, then on the
     * handler's thread removes progress dialog 3, fills the dialog fields through setTrackInfo and
     * opens dialog 2 scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds it again.
                    Radio222207.this.removeDialog(3);
                    Radio222207.this.setTrackInfo(item, info);
                    Radio222207.this.trackInfoScrollY = 0;
                    Radio222207.this.showingTrackInfo = true;
                    Radio222207.this.showDialog(2);
                    Radio222207.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from a track and its stream info. With real info the title becomes
     * the item title, a blank line and the stream title, and the stream section lists online
     * status, current and unique listeners, peak, maximum and bitrate on separate lines; otherwise
     * the item title is used alone and the stream section is empty. Artist, album and year are
     * blanked so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String desc;
        // A null info or the object returned by StreamInfo.empty(), compared by reference, counts
        // as no information.
        if ((info != null) && (info != StreamInfo.empty())) {
            // Lines are joined with the platform line separator; two in a row leave a blank line
            // between the item title and the stream title.
            String newline = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                this.trackInfoTitle = (item.title + newline + newline + info.getStreamTitle());
            } else {
                this.trackInfoTitle = item.title;
            }
            desc = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newline + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newline + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newline + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            desc = "";
        }
        this.trackInfoShoutcast = desc;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Applies a play order to the activity's playlist and to the service's playlist, which may be
     * the same object, stores its name under PLAYLIST_MODE for getShuffleMode, and toasts the
     * message if one is given; the options-menu callers pass null and so show no toast.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
        if (this.playlist != null) {
            this.playlist.order = order;
        }

        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit returns only after the change has been written, rather than scheduling
                // the write.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern for the repeat mode: the service receives it through setRepeatMode, the
     * activity's playlist directly, and its name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener serves both buttons and tells them apart by its which argument (-1 positive, -2
     * negative).
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .a(clickListener)
                .b(clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the pause button only when the caller reports playing and the service is playing this
     * activity's playlist; in every other case the play button is visible instead. Both buttons
     * are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path for that name exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewHtml(String url) {
        boolean isNew;
        if (url != null && !url.equals(this.lastBadHtml)) {
            isNew = true;
        } else {
            isNew = false;
        }

        return isNew;
    }

    /**
     * Explains why changing system sounds needs the write-settings permission; the positive button
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * the request. The negative button, any other button and cancelling clear the pending request.
     */
    private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio222207.this.pendingSoundType = -1;
                        Radio222207.this.pendingTrackIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        Radio222207.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio222207.this.pendingSoundType = -1;
                        Radio222207.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio222207.this.pendingSoundType = -1;
                Radio222207.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service holds a different object that isSameAs the new list, the current index is
     * carried over: kept when it still matches the service's current item, otherwise searched for
     * in the new list by item and then by file uri, and applied only if valid. The service's
     * playback state is copied in and the new list becomes the service's.
     */
    private void syncWithService(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service's list belongs to another playlist: it is left in place and
                        // the new list is not handed over.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service reports index -1 while its current item sits at row 2
                    // of the new list; indexOf finds 2, which then becomes the new list's current
                    // row.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index still -1 after both searches fails isValidIndex, leaving the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list inherits the service's playback state even when no index could be
                // carried over.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, in which case the new list is
            // handed over unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses one Toast, created on first use, and replaces
     * its text before showing it.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            Toast t = this.toast;
            if (t != null) {
                t.setText(text);
                t.show();
            }
        }

    }

    /**
     * The time view is found lazily; text set while the view can't be found is dropped.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Computes the control-bar colours and tints the controls. -1 means no colour was supplied:
     * the toolbar theme's text colour is used, or the previous icon colour stays when the theme
     * attribute doesn't resolve. The text colour starts as the icon colour and becomes the theme's
     * accent colour, with the icon colour as fallback, when the theme resolves. Play, pause and
     * stop are tinted in SRC_IN mode, which keeps the icon shapes and replaces their colour; title
     * and time get the icon colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
                this.toolbarIconColor = color;
            }
        } else {
            this.toolbarIconColor = color;
        }

        color = this.toolbarIconColor;
        this.toolbarTextColor = color;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeId), color);
            this.toolbarTextColor = color;
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }

        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track isn't a live stream and, for a ringtone, that the device has telephony; each failure
     * shows a long toast. Otherwise SetRingtoneService is started with the item, the playlist
     * folder and the type, and its outcome returns as a RINGTONE_SET or ERROR broadcast. soundType
     * must be 1, 2 or 4 because getSoundTypeName throws for anything else; every caller here
     * passes one of those.
     */
    private void setAudioAsSound(int trackIndex, int soundType) {
        if (Radio222207.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones (type 1) need telephony; notification and alarm sounds are
                    // allowed on devices without a phone radio.
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Stores the text in statusText before touching the view, so it is saved even while the title
     * view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Makes a row current and asks the service to play it: the playlist is pushed to the service,
     * a play intent with TRACK_INDEX goes through startService, and the service is bound with the
     * same intent when not bound yet. Nothing is sent when the adapter has no item at that row or
     * the service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        } else {
            audioItem = null;
        }

        if (audioItem != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Clearing the cached title view makes updateNowPlayingUi set the title again,
                // since it only does so while that view is unresolved.
                this.trackTitleView = null;
                // Without a binding the connection's onServiceConnected redraws the bar; with one,
                // it is redrawn right away.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updateNowPlayingUi();
                }
            }

        }
    }

    /**
     * Maps a setAudioAsSound type to its localized name: 1 ringtone, 2 notification sound, 4 alarm
     * sound; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(resId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays in the playlist manager service. An empty
     * playlist carrying the key, automatic source, stored order, repeat OFF and this class name is
     * placed in the manager as its loaded playlist, and the EXPAND intent names the four resource
     * arrays and asks for a save afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast,
     * or an ERROR with status ERROR_EXPANDING, and either one ends the refresh spinner started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio222207_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio222207/radio_playlist_10";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = this.getShuffleMode();
        builder.repeat = Playlist.RepeatMode.OFF;
        builder.ownerClass = this.getClass().getName();
        Radio222207_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222207_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222207_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222207_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222207_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222207_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows the current playlist in the RecyclerView, creating the adapter on the first call and
     * swapping its playlist afterwards, then restores the saved scroll position and runs a pending
     * autoplay.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio222207));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            // An autoplay runs only when the service is stopped, or paused on another playlist, so
            // ongoing playback of this list isn't restarted; the marker is cleared whether or not
            // a track was played.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Reads as stopped OR (paused AND different playlist), since && binds tighter than
                // ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            // Reached only with both a playlist and a service; otherwise autoPlayPending stays set
            // for onServiceConnected.
            this.autoPlayPending = false;
        }

    }

    /**
     * Shared preferences file for play order and repeat mode, separate from the per-activity file
     * that getPreferences(0) returns for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", 0);
    }

    /**
     * Resolves the play order: the stored PLAYLIST_MODE name first, then the activity's playlist,
     * then the service's, then SEQUENTIAL. Example: nothing stored and no playlist, but a bound
     * service in SHUFFLE, gives SHUFFLE.
     */
    private Playlist.PlaylistOrder getShuffleMode() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.order;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the row stored under "listIndex" by saveScrollPosition, or to 0 if none was
     * stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), along with
     * the playlist's playback state and current index.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True only when the service is present and its playlist isSameAs the activity's; the service
     * receiver returns early and prev/next stay local otherwise, so another playlist's playback
     * doesn't drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing;
        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
            playing = true;
        } else {
            playing = false;
        }

        return playing;
    }

    /**
     * From API 23 on, changing system sounds needs WRITE_SETTINGS granted through the settings
     * screen, checked with Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
     * storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            mounted = true;
        } else {
            mounted = false;
        }

        return mounted;
    }

    /**
     * Expands the refresh item's action view to show progress; when the menu item doesn't exist
     * yet the request is kept in refreshProgressActive and onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        MenuItem menuItem = this.refreshMenuItem;
        boolean pending = true;
        if (menuItem != null) {
            MenuItemCompat.expandActionView(menuItem);
            pending = false;
        }

        this.refreshProgressActive = pending;
    }

    /**
     * Collapses the refresh action and clears any deferred request.
     */
    private void stopRefreshProgress() {
        MenuItem menuItem = this.refreshMenuItem;
        if (menuItem != null) {
            MenuItemCompat.collapseActionView(menuItem);
        }

        this.refreshProgressActive = false;
    }

    /**
     * Redraws the control bar for this activity's playlist only. For an active service it sets the
     * title while the title view isn't cached, shows the position (0:00 for -1) and, while
     * playing, restarts the once-a-second ticker; an inactive service shows 0:00. The buttons
     * follow isPlaying.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                }

                String timeText;
                int position = this.audioService.getPosition();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }

                this.setTimeText(timeText);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps a single ticker chain even when this method
                    // runs repeatedly.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Saves the current playlist to the JSON file through the manager service, which takes it from
     * the static loaded-playlist slot filled just before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.action.SAVE", null, this, Radio222207_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222207_playlist.json");
        Radio222207_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative row indexes are ignored; any other row is played through playTrack.
     */
    @Override
    public final void onTrackClicked(int listIndex) {
        if (listIndex < 0) {
            return;
        }

        this.playTrack(listIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu; each entry's group id selects the action and its item id carries
     * the row index, which onContextItemSelected reads back. The track-info entry (group 6) is
     * added only for an existing item, the ringtone entry also requires telephony, and the rest
     * depend on their allow flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(listIndex)) {
            AudioItem audioItem = this.playlist.getItem(listIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio222207_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parent checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, requestSoundSetting resumes it and
     * checks storage next; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    this.requestSoundSetting(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play hands this playlist to the service and starts its
     * current row; pause and stop send service intents. Previous and next go to the service when
     * it plays this list, otherwise only the local current row moves. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Without a connected service the play button does nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Without a playlist row 0 is requested.
                    i.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    i.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    this.startService(i);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // The service isn't playing this list, so only the playlist's cursor moves and
                    // the rows are redrawn; nothing starts playing.
                    this.playlist.playPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle is decided by getShuffleMode, so a stored preference takes precedence
                // over the playlist's own order.
                if (this.getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Dispatches a context-menu choice: the item id is the row index and the group id the action.
     * An index of -1 or an unknown group goes to the superclass; handled groups return true even
     * when a guard stops them early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int listIndex = menuItem.getItemId();
        Intent i;
        AudioItem audioItem;
        if (listIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (!this.ringtoneAllowed) {
                        return true;
                    }

                    // With write settings already allowed, the request goes straight to the
                    // storage-permission step; otherwise write settings are asked for first and
                    // the request resumes in onActivityResult. Groups 2 and 3 follow the same
                    // pattern.
                    if (this.canWriteSettings()) {
                        this.requestSoundSetting(1, listIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, listIndex);
                    }

                    return true;
                case 2:
                    if (!this.notificationAllowed) {
                        return true;
                    }

                    if (this.canWriteSettings()) {
                        this.requestSoundSetting(2, listIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, listIndex);
                    }

                    return true;
                case 3:
                    if (!this.alarmAllowed) {
                        return true;
                    }

                    if (this.canWriteSettings()) {
                        this.requestSoundSetting(3, listIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, listIndex);
                    }

                    return true;
                // Shares a text/plain SEND intent carrying the track description; an empty
                // description falls back to listening_to with the station's default title.
                case 4:
                    if (!this.shareAllowed) {
                        return true;
                    }

                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            String description = this.describeTrack(audioItem);
                            String text = description;
                            if (description.length() == 0) {
                                text = this.getString(R.string.listening_to, new Object[]{DefaultTitles.getTitle(this, this.stationId)});
                            }

                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }

                    return true;
                // Stores the item and shows progress dialog 3; onPrepareDialog picks the item up
                // and starts the fetch.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null) {
                            this.pendingAudioItem = audioItem;
                            this.showDialog(3);
                        }
                    }

                    return true;
                // Downloads a cacheable, non-live track and plays it through a PendingIntent. The
                // play intent names the row, the playlist id, the manager's action prefix, the
                // title and a PendingIntent that reloads the saved playlist; it goes to the bound
                // cache service, or into a DOWNLOAD intent when the cache service isn't bound.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // PendingIntent matching ignores extras, so only the request code
                            // distinguishes play intents that differ in TRACK_INDEX or title.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222207_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio222207_PlaylistManager.createLoadIntent(this, "Radio222207_playlist.json");
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent falls through to the unable-to-start toast.
                            if (autoplayIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }
                                getEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    return true;

                // Queues a download of a cacheable, non-live track without autoplay, directly when
                // the cache service is bound and through a DOWNLOAD intent otherwise.
                case 12:
                    // The item is fetched inside the condition; a missing playlist or row ends the
                    // case.
                    if (this.playlist == null || (audioItem = this.playlist.getItem(listIndex)) == null) {
                        return true;
                    }

                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            i = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            this.startService(i);
                        } else {
                            this.audioCacheService.download(audioItem.uri);
                        }
                    }

                    return true;

                // Cancelling needs the bound cache service; without it the choice is ignored.
                case 13:
                    if (this.playlist == null || this.audioCacheService == null || (audioItem = this.playlist.getItem(listIndex)) == null) {
                        return true;
                    }

                    this.audioCacheService.cancelDownload(audioItem.uri);
                    return true;

                case 14:
                case 15:
                    this.playTrack(listIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;

                // Pause, and stop in group 17, act only when the row is the current track of the
                // playlist the service is playing.
                case 16:
                    if ((this.audioService == null) || (this.playlist == null)) {
                        return true;
                    }

                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(listIndex))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                    return true;

                case 17:
                    if ((this.audioService == null) || (this.playlist == null)) {
                        return true;
                    }
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(listIndex))) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(i);
                    }
                    return true;

                // Resets a track: for the service's current track playback is reset as well; in
                // either case the cached item size is set to 0 when the cache service is bound,
                // and the rows are redrawn if anything changed.
                case 18:
                    if ((this.audioService == null) || (this.playlist == null)) {
                        return true;
                    }

                    boolean changed;
                    // changed first records whether the row is the service's current track of this
                    // playlist.
                    if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(listIndex))) {
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getFileName(listIndex), 0);
                        }
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getFileName(listIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    return true;
                // Deletes the cached file, through the bound cache service or a DELETE intent.
                case 19:
                    if (this.playlist == null) {
                        return true;
                    }

                    audioItem = this.playlist.getItem(listIndex);
                    if (audioItem == null) {
                        return true;
                    }

                    if (this.audioCacheService == null) {
                        i = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                        this.startService(i);
                        return true;
                    }

                    this.audioCacheService.deleteItem(audioItem.uri);
                    return true;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: inflates the control-bar stub, wires play, pause and stop, sets up the
     * list and restores saved state, then obtains the playlist. If the manager isn't loading, an
     * expanded playlist is loaded from its saved file and any other is built straight from
     * resource arrays and shown; if it is loading, only the refresh flags and spinner are
     * restored. Finally it sets the volume stream, loads ads, records the rotation and tints the
     * toolbar.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio222207_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id from its own root view.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The RecyclerView's own size doesn't depend on its rows, which lets it skip relayout of
        // its bounds when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or an info fetch was in
        // progress when the state was saved.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingAudioItem != null) {
                trackInfoPending = true;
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
                this.setTrackTitle(this.statusText);
            }

            this.refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after a configuration
        // change doesn't autoplay again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is busy, its broadcast delivers the playlist, so no second request is
        // made here.
        if (!Radio222207_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222207_track_types, R.array.Radio222207_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day; with the info dialog showing or
                // pending, 0 is passed instead.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylistService(maxAge);
            } else {
                // Non-expanded playlist: built synchronously from the four resource arrays with
                // the stored order and repeat OFF, then shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio222207/radio_playlist_10";
                builder = builder.addTracks(this, R.array.Radio222207_track_files, R.array.Radio222207_track_titles, R.array.Radio222207_track_descriptions, R.array.Radio222207_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = this.getShuffleMode();
                builder.repeat = Playlist.RepeatMode.OFF;
                builder.ownerClass = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshList();
            }
        } else {
            // After recreation these flags already came from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222207_track_types, R.array.Radio222207_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Radio222207_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs: id 2 is the track-info dialog around trackInfoView, whose
     * button or cancel clears showingTrackInfo; id 3 is an indeterminate progress dialog whose
     * cancel aborts the fetch and removes the dialog so it is rebuilt next time. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Clearing showingTrackInfo on both button and cancel stops onPrepareDialog and
                // onSaveInstanceState from treating the dialog as visible.
                d = new AlertDialog.Builder(this).a().setView(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; once a result has cleared
                        // trackInfoTask, cancelling leaves the dialog to the result's own
                        // removeDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = pd;
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Inflates the options menu, keeps the share item as an action only when sharing is enabled,
     * and keeps the refresh item only when needRefreshAction is set, starting a deferred spinner
     * there.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar rather than
                // the overflow menu.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // available.
            if (this.refreshProgressActive) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink, cancels a running info fetch and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; true means consumed, anything else also reaches
     * super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Saving the scroll position first lets refreshList return to the same rows when
                // the expanded list arrives.
                this.saveScrollPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Repeat choices need a playlist; without one they stay unhandled and go to the
            // superclass.
            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle choices are applied and then report false, so the superclass also receives
            // them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share text comes from the active service's current title, ignoring the no_track
            // placeholder, plus its uri when shown; else from the playlist's current row through
            // describeTrack; else from the station's default title.
            case R.id.share:
                String shareText = "";
                if (this.audioService != null && this.audioService.isActive()) {
                    String currentTitle = this.audioService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{currentTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShown()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeTrack(this.playlist.getCurrentItem());
                }

                String text = shareText;
                if (shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{DefaultTitles.getTitle(this, this.stationId)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                break;
            default:
                handled = false;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Persists the scroll position so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. In the info dialog each section's
     * heading, divider and text are shown when its text is non-empty and hidden otherwise, and an
     * empty title shows track_has_no_title. For the progress dialog this is where the fetch for
     * pendingAudioItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The info dialog is filled only while showingTrackInfo is set and its content view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until after this prepare call has returned and
                        // the new text has been set.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio222207.this.trackInfoScrollY);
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

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch for the pending item: live streams use StreamInfoTask, assets
            // AssetInfoTask and anything else HtmlInfoTask; with no pending item the progress
            // dialog is just removed.
            final AudioItem item = this.pendingAudioItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows empty
                    // stream info.
                    if (this.isNewHtml(item.uri)) {
                        this.pendingAudioItem = item;
                        TrackInfoTask.Listener streamResult = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamResult);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                this.pendingAudioItem = item;
                // Shared result handler for tag reads: null tags count as empty, the stream title
                // replaces the item title when present, and the dialog switch happens on the
                // handler's thread.
                TrackInfoTask.Listener tagsResult = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoReady(StreamInfo tags) {
                        final StreamInfo read = (tags != null) ? tags : StreamInfo.empty();
                        final String title = read.getStreamTitle(), album = read.album, artist = read.artist, year = read.year;
                        // Cleared before posting, so a later cancel of dialog 3 finds no task left
                        // to cancel.
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsResult);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets sit under the playlist folder when one is set: folder "tracks"
                        // and uri "a.mp3" open "tracks/a.mp3"; a null or empty folder opens the
                        // uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingAudioItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, StreamInfo.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }

                HtmlInfoTask htmlTask = new HtmlInfoTask(tagsResult);
                this.trackInfoTask = htmlTask;
                htmlTask.execute(new String[]{item.uri});
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a sound request after the storage prompt: request codes 1, 2 and 3 are the
     * context-menu groups and map to types 1, 2 and 4, and the sound is set only when the first
     * result is 0 (PERMISSION_GRANTED). The pending fields are cleared in every case, denial
     * included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int soundType;
        switch (requestCode) {
            case 1:
                soundType = 1;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsSound(this.pendingTrackIndex, soundType);
                }
                break;
            case 2:
                soundType = 2;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsSound(this.pendingTrackIndex, soundType);
                }
                break;
            case 3:
                soundType = 4;
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAudioAsSound(this.pendingTrackIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When the activity comes back from being stopped, an expanded playlist's manager status is
     * checked: EXPANDED starts a new expansion, SAVED reloads from the file with a one-day maximum
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio222207_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistService(86400000L);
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

    /**
     * Marks a configuration change in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog state, info texts, refresh flags and the title under the keys onCreate reads;
     * the dialog's scroll offset is read from the live ScrollView only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to the playback service unless bound or already binding, registers the three local
     * receivers if they aren't registered, then redraws the control bar from the state already
     * known.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks register each receiver once; onStop unregisters and nulls them so the
        // next onStart registers again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio222207.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio222207.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            // The manager's broadcasts carry the same Radio222207 prefix as this activity's LOAD,
            // EXPAND and SAVE actions.
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio222207.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expanded playlist unless a save is already running, cancels the
     * cache sync, unbinds, unregisters the receivers, stops the ticker, drops cached views so they
     * are looked up again, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio222207_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            // Clearing both flags lets the next onStart bind again.
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.currentTimeView != null) this.currentTimeView.removeCallbacks(this.progressUpdater);
        // With the title view dropped, the next updateNowPlayingUi sets the title afresh.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * Applies the toolbar palette: a background other than -1 colours the control bar, and the
     * foreground goes to applyToolbarColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout when the base activity asks for its content view.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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

    /**
     * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's playlist with
     * repeat OFF and the stored order, reconcile it with the service, show it, and push it to the
     * service when the service held no list or the previous one; LOADED also saves it, redraws the
     * bar and resumes the pause blink, while EXPANDED ends the spinner. NOT_LOADED starts an
     * expansion, SAVED changes nothing, and an ERROR with status ERROR_EXPANDING ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                // Decided before the playlist field is replaced, so the comparison is against the
                // list shown until now.
                if (Radio222207.this.audioService != null
                        && (Radio222207.this.audioService.getPlaylist() == null || Radio222207.this.audioService.getPlaylist().isSameAs(Radio222207.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = Radio222207.this.getShuffleMode();
                Playlist loaded = Radio222207_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio222207.this.playlist = loaded;
                    // Each loaded list starts with repeat OFF and the order from getShuffleMode.
                    Radio222207.this.playlist.repeatMode = repeatMode;
                    Radio222207.this.playlist.order = order;
                    // Reconciling before refreshList means the list is shown with the current row
                    // carried over from the service.
                    Radio222207.this.syncWithService(Radio222207.this.playlist);
                    Radio222207.this.refreshList();
                    // Saving right away writes the adopted list with its applied order back to the
                    // file.
                    Radio222207.this.savePlaylist();
                    if (updateService) {
                        Radio222207.this.audioService.setPlaylist(Radio222207.this.playlist);
                        Radio222207.this.audioService.playerType = 3;
                    }

                    Radio222207.this.updateNowPlayingUi();
                    if (Radio222207.this.audioService != null && Radio222207.this.isPlayingCurrentPlaylist()
                            && Radio222207.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio222207.this.blinkTimer != null) {
                            Radio222207.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio222207.this.expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if (Radio222207.this.audioService != null
                        && (Radio222207.this.audioService.getPlaylist() == null || Radio222207.this.audioService.getPlaylist().isSameAs(Radio222207.this.playlist))) {
                    updateService = true;
                } else {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = Radio222207.this.getShuffleMode();
                Playlist loaded = Radio222207_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    Radio222207.this.playlist = loaded;
                    Radio222207.this.playlist.repeatMode = repeatMode;
                    Radio222207.this.playlist.order = order;
                    Radio222207.this.syncWithService(Radio222207.this.playlist);
                    Radio222207.this.refreshList();
                    if (updateService) {
                        Radio222207.this.audioService.setPlaylist(Radio222207.this.playlist);
                        Radio222207.this.audioService.playerType = 3;
                    }
                }

                // The spinner is stopped whether or not the manager returned a playlist.
                Radio222207.this.stopRefreshProgress();
            } else if (!"com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.galrara.ritmo957cubaton.Radio222207.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                    if (statusName != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                        switch (status) {
                            case ERROR_EXPANDING:
                                Radio222207.this.stopRefreshProgress();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors playback-service broadcasts into the control bar and ignores them unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!Radio222207.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blink; Stopped zeroes
                // the bar, shows play and blanks the title unless it already reads no_track;
                // Paused shows play and starts the blink. The rows are redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (Radio222207.this.audioService != null) {
                            Radio222207.this.setTrackTitle(Radio222207.this.audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (Radio222207.this.blinkTimer != null && Radio222207.this.currentTimeView != null) {
                            Radio222207.this.blinkTimer.stop();
                            Radio222207.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio222207.this.seekBar != null) {
                            Radio222207.this.seekBar.setProgress(0);
                        }
                        Radio222207.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up only here, on a Stopped broadcast while it is
                        // unresolved.
                        if (Radio222207.this.seekBar == null) {
                            Radio222207.this.seekBar = (SeekBar) Radio222207.this.findViewById(R.id.seekbar);
                        }
                        if (Radio222207.this.seekBar != null) {
                            Radio222207.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((Radio222207.this.statusText != null)
                                && !(Radio222207.this.statusText.equals(Radio222207.this.getString(R.string.no_track)))) {
                            // The no_track placeholder is left in place; any other title is
                            // blanked when playback stops.
                            Radio222207.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio222207.this.updateNowPlayingUi();
                        Radio222207.this.updatePlayPauseButtons(true);
                        if (Radio222207.this.blinkTimer != null && Radio222207.this.currentTimeView != null) {
                            Radio222207.this.blinkTimer.stop();
                            Radio222207.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio222207.this.updatePlayPauseButtons(false);
                        if (Radio222207.this.blinkTimer != null) {
                            Radio222207.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio222207.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted into the time text; the seek
                // bar follows when it exists.
                int position;
                if (Radio222207.this.seekBar != null) {
                    position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    Radio222207.this.seekBar.setProgress(position);
                    Radio222207.this.setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    Radio222207.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a real text is blanked while the service is
                // stopped and the title shows something other than no_track.
                String nowPlaying = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio222207.this.audioService != null && Radio222207.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Radio222207.this.statusText != null && !Radio222207.this.statusText.equals(Radio222207.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio222207.this.getString(R.string.no_track);
                }

                Radio222207.this.setTrackTitle(nowPlaying);
            } else if (!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED passes through without
                // action.
                if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio222207.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    // Reconciles the audio cache entries with the playlist and the current playback state
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Radio222207 activity;

        /**
         * Runs on the AsyncTask background thread and returns whether any cache entry changed. For
         * each playlist item the cache knows, a finished flag is kept only while
         * NetworkState.isWifi() holds and the file exists, and a DOWNLOADED entry becomes finished
         * under that condition or is reset to NONE. With a service present, queued items are
         * downloaded while NetworkState.isConnected(), PLAYING or STREAMING entries for other
         * tracks become STOPPED, and the current track gets STREAMING, PLAYING or PAUSED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {

                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    if (samePlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = this.activity.playlist.size();
                    changed = false;

                    // isCancelled is checked per row, so a cancel from onStop ends the loop early.
                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.finished) {
                                    if (!(wifi && this.activity.cacheFileExists(cacheItem.file))) {
                                        this.activity.audioCacheService.setItemFinished(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && this.activity.cacheFileExists(cacheItem.file)) {
                                        this.activity.audioCacheService.setItemFinished(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // PLAYING or STREAMING entries that aren't the current track
                                    // of the playlist the service plays are set to STOPPED.
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry follows the service state; a stopped
                            // service leaves it unchanged.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the finished and downloaded flags are reconciled.
                    int size = this.activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < size && !this.isCancelled(); ++index) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                boolean fileExists;
                                if (cacheItem.finished) {
                                    fileExists = wifi && this.activity.cacheFileExists(cacheItem.file);
                                    if (!fileExists) {
                                        this.activity.audioCacheService.setItemFinished(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = wifi && this.activity.cacheFileExists(cacheItem.file);
                                    if (fileExists) {
                                        this.activity.audioCacheService.setItemFinished(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground; redraws the rows only when something
         * changed and the task wasn't cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground, unboxed in the condition
            // below.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
