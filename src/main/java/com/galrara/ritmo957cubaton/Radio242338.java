/*
 * Presents a list of radio and audio tracks held in a Playlist and drives playback through a bound
 * AudioService. The service's state comes back to the screen as local broadcasts that update the
 * title, time, seek bar and play/pause buttons. The playlist is either built straight from track
 * resource arrays or loaded, expanded and saved by Radio242338_PlaylistManager, whose results
 * arrive through PlaylistManagerReceiver. Context-menu actions cover a track info dialog filled by
 * background tasks, a multi-step permission flow for setting a track as a ringtone, sharing, and
 * audio cache downloads. onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so the playlist and audioService fields are both shared by every
 * handler in between.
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
 * This activity contains a playlist with radio station streams. It allows playing
 * one track at a time as well as queuing them for consecutive playback.
 */
public class Radio242338 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The three ringtone codes serve as context-menu group IDs, permission request codes and the
     * type argument of requestStoragePermission. One value therefore routes the menu choice, the
     * permission result and the final setAsRingtone type, and changing one constant changes all
     * three paths together.
     */
    private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * IDs for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog. They
     * are separate from the permission and menu codes, so the shared value 2 does not collide with
     * NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Used for load, expand and save requests and for the playlist reload intent built in the
     * download-then-play action. All of them must name the same file so that a saved playlist can
     * be read back.
     */
    private static final String PLAYLIST_FILENAME = "Radio242338_playlist.json";

    /** Checks whether the parent activity can be reached */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private static boolean autoPlayAllowed = true;
    /** Used for binding to and unbinding from audio cache service */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through its service field, read with get(). The cast
            // assumes the cache service binds with a ServiceBinder wrapping an AudioCacheService.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            audioCacheBound = true;
            // Once bound, the cache service is given its working file name and asked to load this
            // activity's own cache file. From then on the cache cases of the context menu call it
            // directly instead of starting it with intents.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.requestCacheLoad("Radio242338_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag and progressTask are reset here; the audioCacheService reference
            // itself is left as it was.
            audioCacheBound = false;
            progressTask = null;
        }
    };
    /** Used for binding to and unbinding from the AudioService service */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // audioService and serviceBound are set before updateNowPlaying runs, because that
            // method does nothing while audioService is null.
            ServiceBinder binder = (ServiceBinder) service;
            AudioService audioService = (AudioService) binder.service.get();
            Radio242338.this.audioService = audioService;
            serviceBound = true;
            updateNowPlaying();

            // On reconnecting to a service that is paused on this same playlist, the time text
            // starts blinking again so the paused look is restored.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already has a non-empty playlist that isSameAs ours, the activity
                // adopts the service's instance so both share one object and the list reflects the
                // service's current track. A non-empty but different service playlist is left
                // alone, and ours is handed over only when the service has none or an empty one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    boolean isSame = playlist.isSameAs(servicePlaylist);
                    if (isSame) {
                        // We will use the service's playlist, so we can update the UI
                        playlist = servicePlaylist;
                        // playerType 3 and setAutoStart(false) accompany most hand-offs of a
                        // playlist to the service in this class, so the service keeps the same
                        // player type for every request from this screen.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service does not have a playlist yet. We add ours

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play waits for both a playlist and a connected service. An explicit track
                // index from the launch intent wins over autoPlayPending, which starts at track 0.
                // Both are cleared so that a later reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /** Timer used to blink the current time text */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the flag and then flips it. titleBlinkVisible starts false, so the
            // first tick hides the time, the second shows it again, and so on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Passed to DefaultTitles.getTitle to build fallback share text when no now-playing text
     * exists; it starts at -1.
     */
    int lastPlayedIndex = -1;
    /** Used for showing/hiding track info dialog */
    boolean showingTrackInfo;
    /** Receiver for ringtone setter */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for PlaylistManager events */
    private PlaylistManagerReceiver playlistReceiver;
    /** The toolbar background color detected by the swatch process */
    private int toolbarSwatchColor;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader progressTask;
    /** The menu item that allows user to manually refresh the playlist */
    private MenuItem refreshMenuItem;
    /** Signals whether the refresh indicator should be shown once the menu item is ready */
    private boolean startProgressWhenReady;
    /** Signals whether the Refresh action should become visible when it is ready */
    private boolean needRefreshAction;
    /** The permission type to request after user approves the request dialog */
    private int pendingPermissionType = -1;
    /** The ID of the playlist item used in a pending Set As Ringtone action */
    private int pendingPermissionId = -1;
    /** The currently playing track title, or the message about current playback state */
    private String statusText;
    /** The current position, either streaming or playing audio file in track */
    private TextView currentTimeView;
    /** Signals whether the blinking title should be visible or hidden */
    private boolean titleBlinkVisible = false;
    /** The list of audio items in this activity */
    private Playlist playlist;
    /** The TextView that shows the title of the current track, maybe plus description */
    private TextView titleView;
    /** Title, description and other details about a track */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info ScrollView. It is saved in onSaveInstanceState and reapplied
     * by a posted scrollTo in onPrepareDialog, so the description keeps its place across
     * recreation. Each fresh fetch resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Non-null while a fetch is pending behind the progress dialog. onSaveInstanceState stores it
     * as a Parcelable, and onCreate treats a restored item as a track info request.
     */
    AudioItem trackInfoItem;
    /**
     * Kept so that cancelling the progress dialog or destroying the activity can cancel the
     * running background fetch.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isHtmlChanged compares this value with a live stream's URI, and an equal URI skips the
     * network fetch and shows empty info. It is restored in onCreate under its own saved-state
     * key.
     */
    volatile String lastErrorHtml;
    private View trackInfoView;
    private SyncCacheTask syncCacheTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True when the playlist comes from the manager's saved file instead of being built directly
     * from resources. It controls saving in onStop, the reload in onRestart and whether the state
     * is carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * serviceBinding is raised before bindService so that onStart does not bind twice while a bind
     * is still in progress; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries are added and whether the matching action
     * runs; when one is false, that entry is neither offered nor acted on.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Colors applied to the play, pause and stop buttons and the text; applyToolbarTheme
     * overwrites them from the theme or from the swatch foreground.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * Signals whether to start playing automatically once the playlist is loaded. The playlist can
     * be initialized from a saved file, which will load asynchronously. Once that is complete, if
     * this flag is set, the playlist will start automatically.
     */
    private boolean autoPlayPending;
    /**
     * Set when the instance is kept for a configuration change and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Provides direct scrolling behavior for vertical list with uniform-size items. Used with the
     * main list control.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState and restoreListPosition to store and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The launch intent's AutoPlayTrack extra, -1 meaning none. It is consumed by whichever of the
     * service connection or refreshTrackList first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Recorded in onCreate from the default display.
     */
    private int displayRotation = -1;
    /** The broadcast receivers for the audio service */
    private AudioServiceReceiver audioServiceReceiver;
    // Handler used to post the track info dialog updates
    private final Handler handler = new Handler();

    // Update the progress bar
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop polls the service position and reposts itself after 1000 ms only while the
            // service reports playing, so it stops on pause or stop and must be restarted by
            // updateNowPlaying.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    // A position of -1 is still passed to the seek bar unchanged, while the label
                    // shows 0:00 instead of a formatted time.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    // The repost is tied to the seek bar when one exists and to currentTimeView
                    // otherwise; removeCallbacks must target the same view to cancel it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds a text string summarizing the now playing item
     *
     * @param item The AudioItem to parse
     *
     * @return the now playing text
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds the title part from the item's fields, then wraps the whole thing in the
        // listening_to format string, so callers receive the formatted sentence and not the raw
        // title.
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Only the present fields go inside parentheses, separated by commas. For example,
                // title "Song", empty album, artist "Band" and year "1999" gives "Song (Band,
                // 1999)", and a year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", ";
                            nowPlaying += artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }
                // When the item asks for its URI to be shown, it is appended after a space. In the
                // branch without a title the URI is used as the whole text regardless of this
                // flag.
                if (item.isUriShown()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // A null item or one with neither title nor URI still passes an empty string into the
        // format.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Requests the WRITE_EXTERNAL_STORAGE permission for setting a track as a ringtone,
     * notification sound or alarm sound
     *
     * @param type The action to perform after getting permission
     * @param id The ID of the item associated to the pending action
     */
    private void requestStoragePermission(final int type, final int id) {
        // The type and ID are stored first because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingPermissionId instead of this argument.
        pendingPermissionType = type;
        pendingPermissionId = id;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, an explanatory dialog comes first and the actual
            // request is made only from its positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener rationaleHandler = new DialogInterface.OnClickListener() {
                    /**
                     * Handles the case where user gets rationale for permission request
                     *
                     * @param dialog The dialog interface that called this
                     * @param which The button that was pressed on the interface
                     */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only BUTTON_POSITIVE proceeds, with pendingPermissionType as the request
                        // code so the result maps back to the chosen action. Any other button
                        // drops the pending action.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio242338.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                        }
                    }
                };

                final DialogInterface.OnCancelListener rationaleCancelHandler = new DialogInterface.OnCancelListener() {
                    /**
                     * Handles the case where user gets rationale for permission request and cancels
                     *
                     * @param dialog The dialog interface that called this
                     */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        rationaleHandler, rationaleCancelHandler);
            } else {
                // The request code equals the action type, so the result switch picks the matching
                // RingtoneManager type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With permission already granted the action runs at once. Types other than the three
            // codes do nothing here, but still clear the pending state below.
            switch (type) {
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    setAsRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here keeps a stale ID from being used by a later permission result.
            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    /** Starts the playlist manager to load the saved playlist if it is not older than maxAge */
    private void refreshPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved file. The result comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and
        // NOT_LOADED falls back to expandPlaylist.
        Intent loadIntent = new Intent("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.action.LOAD", null,
                this, Radio242338_PlaylistManager.class);

        loadIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        // Startup passes 86400000 ms (24 hours) normally and 0 while track info is being restored;
        // onRestart passes 86400000 after a SAVED status.
        startService(loadIntent);
    }

    /**
     * Method called by the TrackInfoTask after it has Shoutcast track info
     *
     * @param item The audio item whose track info we want
     * @param streamInfo The structure holding Shoutcast Track Info
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // The pending task and item are cleared before anything else, so a state save from now on
        // no longer records a fetch in progress.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to a Handler created with the activity, so it runs on the
            // main thread whatever thread the listener was called on.
            handler.post(new Runnable() {
                /**
                 * Updates the track info, then shows the track info dialog
                 */
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastInfo;

                    // StreamInfo.empty() is compared by reference, so only that shared instance
                    // counts as no data. A non-empty stream title puts the item title, two line
                    // separators and the stream title into the dialog title.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        String streamTitle = streamInfo.getStreamTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + streamInfo.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The Shoutcast section lists online status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line and joined
                        // with the platform line separator.
                        shoutcastInfo = getString(streamInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += (separator + getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners));
                        shoutcastInfo += (separator + getString(R.string.metadata_peak_listeners,
                                streamInfo.peakListeners));
                        shoutcastInfo += (separator + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners));
                        shoutcastInfo += (separator + getString(R.string.metadata_bitrate,
                                streamInfo.bitrate));
                    } else {
                        shoutcastInfo = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;

                    // Stream info supplies no artist, album or year, so these are set empty and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Makes sure playlist is set to and displayed in the specified mode (SEQUENTIAL or SHUFFLE)
     */
    private void setPlaylistMode(Playlist.PlaylistOrder mode, String newModeToast) {
        // The order is written to both the activity's playlist and the service's playlist, because
        // the two can be different objects when the service plays something else.
        if (playlist != null) {
            playlist.order = mode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.order = mode;
        }

        // Persisting under PLAYLIST_MODE makes getPlaylistMode return this value on later calls
        // and launches, since the preference is read before any playlist field. commit writes
        // synchronously.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (newModeToast != null && newModeToast.length() > 0) {
            showToast(newModeToast);
        }
    }

    /**
     * Makes sure playlist is set to and displayed in the specified mode (OFF, ONE_TRACK or ALL_TRACKS)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String newModeToast) {
        // The service is updated through setRepeatMode instead of a field, and the activity
        // playlist field directly. The onClick repeat toggle reads the activity playlist, not the
        // preference.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (newModeToast != null && newModeToast.length() > 0) {
            showToast(newModeToast);
        }
    }

    /**
     * Shows a dialog that explains a permission request
     *
     * @param message The text to show to the user
     * @param rationaleHandler The click handler to set on the two dialog buttons (positive and negative)
     * @param rationaleCancelHandler The cancel handler to set on the dialog if user presses Back key
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener rationaleHandler,
                                      DialogInterface.OnCancelListener rationaleCancelHandler) {
        // The same rationaleHandler goes to the builder twice. Each caller's handler therefore
        // switches on its which argument and treats anything other than BUTTON_POSITIVE as a
        // refusal, while cancelling with Back goes to the cancel handler.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .a(rationaleHandler)
                .b(rationaleHandler)
                .setOnCancelListener(rationaleCancelHandler)
                .create()
                .show();
    }

    /**
     * Shows either the play or the pause button, depending on the playback state
     */
    private void updatePlayPauseButtons(boolean showPause) {
        // Pause shows only when asked for and when the service holds this activity's playlist, so
        // a service busy with another playlist leaves this screen offering play.
        boolean showPauseButton = (showPause && isCurrentPlaylistPlaying());

        // The buttons are looked up on demand because they live in the controls inflated from the
        // stub in onCreate, and either one may be absent.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the given HTML string differs from the last bad HTML string received.
     *
     * @param html The HTML to compare
     *
     * @return {@code true} if HTML is new or different than the previous one,
     * {@code false} if it is null or the same as the previous one
     */
    private boolean isHtmlChanged(String html) {
        // For example, with lastErrorHtml null, any non-null URI gives true; a URI equal to
        // lastErrorHtml, or a null html, gives false.
        boolean htmlChanged = (html != null && !html.equals(lastErrorHtml));
        return htmlChanged;
    }

    /**
     * Asks user to approve changing device settings, using system UI
     *
     * @param type The action to perform after getting permission
     * @param id The ID of the item associated to the pending action
     */
    private void requestWriteSettingsPermission(int type, int id) {
        // The pending action is stored so that onActivityResult can continue it after the system
        // settings screen returns. The full chain is write-settings approval, then the storage
        // permission, then setAsRingtone.
        pendingPermissionType = type;
        pendingPermissionId = id;

        DialogInterface.OnClickListener writeSettingsHandler = new DialogInterface.OnClickListener() {
            /**
             * Handles the permission request response.
             *
             * @param dialog The dialog that is showing
             * @param which Which button was pressed in the dialog
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button opens the system write-settings screen for this package with
                // REQUEST_CODE_WRITE_SETTINGS; every other outcome drops the pending action.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener writeSettingsCancelHandler = new DialogInterface.OnCancelListener() {
            /**
             * Handles the permission request cancel case
             * @param dialog The dialog that is showing
             */
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                writeSettingsHandler, writeSettingsCancelHandler);
    }

    /**
     * Shows a quick message on screen (like a short notification), then disappears automatically
     */
    private void showToast(String text) {
        // A single Toast is reused, so quick repeated mode changes replace its text instead of
        // queueing several toasts. Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Applies the selected toolbar theme to the play, pause and stop buttons, the track title and
     * the current time. This method is also invoked by the color detection subsystem to ensure
     * those items are recolored as needed so they remain visible over the current toolbar
     * background.
     *
     * @param color The text color for to apply toolbar items, or -1 to indicate no preference
     */
    private void applyToolbarTheme(int color) {
        int themeAttr;

        // With -1 the text color comes from the toolbar_theme attribute. If that attribute does
        // not resolve, toolbarTextColor keeps its previous value, so the initial field value or an
        // earlier color stays in use.
        if (color == -1) {
            themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                android.content.res.TypedArray themeId = ThemeUtils.getStyle(this, themeAttr);
                color = ThemeUtils.getTextColor(themeId);
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }

        // The tint starts from the text color and is replaced by the theme's accent color when the
        // theme resolves, with the text color as its fallback.
        toolbarTintColor = toolbarTextColor;
        themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            android.content.res.TypedArray themeId = ThemeUtils.getStyle(this, themeAttr);
            toolbarTintColor = ThemeUtils.getAccentColor(themeId, toolbarTextColor);
        }

        // Each view is looked up by ID and skipped when absent. SRC_IN keeps the icon's shape and
        // alpha while replacing its color with the text color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets an audio file as one or more of these: the current ringtone, notification sound,
     * alarm sound, based on the user's choice.
     *
     * @param index Index of audio track to set as ringtone within current playlist
     * @param ringtoneType What to set the track as: RingtoneManager.TYPE_RINGTONE,
     * RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and for ringtones only a device with telephony. Each failure shows a long toast
        // naming the sound type.
        if (!isExternalStorageMounted()) {
            // Storage not available or read-only
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            // isValidIndex guards getItem, so an out-of-range index such as -1 ends in the
            // could-not-get-item toast.
            AudioItem selectedItem = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(ringtoneType);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist's asset folder and the type go to SetRingtoneService.
                    // SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR
                    // actions.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(ringtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /** Shows the current player time */
    private void setCurrentTimeText(String time) {
        // Looked up on demand because the controls are inflated at runtime; the field is not
        // cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void playTrackAt(final int position) {
        if (playlist != null) {
            // The index is set on the activity playlist before the hand-off, so the service
            // receives a playlist already positioned on the requested track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so nothing is played when there is no adapter yet or
        // it returns null for the position.
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // startService is used in addition to binding, so the service keeps running after
            // onStop unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView makes updateNowPlaying fetch the service's title again instead of
            // keeping the old text.
            titleView = null;

            // If the service is not bound yet, it is bound with this same play intent and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed immediately.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Updates the track label with the specified text
     *
     * @param text The text to use as a title
     */
    private void setTitleText(String text) {
        // statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
        // onCreate can put it back on the new view.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String getRingtoneTypeName(int type) {
        int resId;

        // Any value other than the three RingtoneManager types throws IllegalArgumentException;
        // the callers pass only those three.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Returns the base event name for analytics purposes
     *
     * @return the lowercase name for use with analytics events
     */
    private static String getEventName() {
        // "Radio" lowercased in the default locale gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /** Starts the playlist manager to expand the playlist from the track resources */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio242338_PlaylistManager.class);
        // The empty playlist is configured with the same key, source, order, repeat mode and owner
        // as in the direct build in onCreate, then placed in the manager's static current playlist
        // before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio242338/radio_playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio242338_PlaylistManager.setCurrentPlaylist(expander.build());
        // The service receives the four track resource arrays, the shared file name and a request
        // to save after expanding.
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio242338_track_files);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio242338_track_titles);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio242338_track_descriptions);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio242338_track_types);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The indicator is hidden again by PlaylistManagerReceiver on PLAYLIST_EXPANDED or on an
        // ERROR whose status is ERROR_EXPANDING.
        showRefreshIndicator();
    }

    /**
     * Creates a new adapter and assigns it to the items list
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on first use with this activity as its click and context-menu
        // listener; later calls only swap the playlist into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio242338));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Auto-play needs both a playlist and a bound service; otherwise the flags stay set for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                int trackIndex = autoPlayTrack;
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                // Playback starts when the service is stopped, or paused on a different playlist;
                // playing, or paused on this same list, is left alone. For example, autoPlayTrack
                // 3 with a stopped service plays track 3, and autoPlayTrack becomes -1 in either
                // case.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrackAt(trackIndex);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, the method returns before the flag reset, which has
                // nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns the shared preferences used by the player
     */
    private SharedPreferences getPlayerPreferences() {
        // Player settings live in a named preferences file, separate from the getPreferences store
        // used for list position and player state.
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the user-selected playlist order: SEQUENTIAL or SHUFFLE
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder currentValue = null;
        SharedPreferences prefs = getPlayerPreferences();
        // Order of precedence: the saved PLAYLIST_MODE, then the activity playlist's order, then
        // the service's order, then SEQUENTIAL. valueOf throws IllegalArgumentException if the
        // stored text is not a PlaylistOrder name.
        String savedMode = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        if (savedMode != null) {
            currentValue = Playlist.PlaylistOrder.valueOf(savedMode);
        }

        // If the activity playlist exists but its order is null, null is returned.
        if (currentValue == null) {
            if (playlist != null) {
                currentValue = playlist.order;
            } else {
                if (audioService != null) {
                    currentValue = audioService.getPlaylistOrder();
                } else {
                    currentValue = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return currentValue;
    }

    /**
     * Restores first visible position of main grid control as saved in a preference value.
     */
    private void restoreListPosition() {
        android.content.SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // Without a saved index the list scrolls to row 0.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /** Saves current state of the track list into a preference value */
    private void saveListState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example on an empty list, and that is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            android.content.SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                android.content.SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are saved alongside the scroll
                        // position whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track selected when the
     * service is playing the same playlist
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service has no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // If the service holds some other object that is also not isSameAs the new list,
                // the method returns without touching the service, so a different playlist keeps
                // playing.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept if it still points at the service's
                    // current item. Otherwise the current item is searched in the new list by
                    // equality and then by file URI. For example, a stale index 5 with the item
                    // found at 2 by URI makes the new playlist's current index 2.
                    int index = servicePlaylist.getCurrentIndex();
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
                // The service's playback state is copied so that list rows can show the correct
                // playing or paused marker.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist isSameAs this one, whether playing, paused or
        // stopped; the service's playlist may be null here.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 there is no runtime write-settings permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as a phone being available; only PHONE_TYPE_NONE
        // reports false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Indicates if the device supports telephony:
        // TelephonyManager.PHONE_TYPE_GSM (a radio type),
        // PHONE_TYPE_CDMA (another radio type)
        //
        // PHONE_TYPE_NONE means the device cannot make
        // calls.
        boolean isPhoneAvailable = telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhoneAvailable;
    }

    /** Returns whether the app can read/write external storage */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage makes setAsRingtone refuse.
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    private void showRefreshIndicator() {
        // If the menu item does not exist yet, the request stays in startProgressWhenReady and
        // onCreateOptionsMenu replays it; the flag also survives recreation through the saved
        // state.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    private void hideRefreshIndicator() {
        // The flag is cleared in every case so that a later menu creation does not show the
        // indicator again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /** Updates the now playing text and button states as needed */
    private void updateNowPlaying() {
        // The UI is touched only while the service holds this playlist, so a service busy with
        // another list leaves the screen unchanged.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.isActive()) {
                // The title is reset only after titleView has been cleared, by playTrackAt or
                // onStop, so the service's title does not overwrite broadcast text on every call.
                if (titleView == null) {
                    setTitleText(audioService.getCurrentTitle());
                }

                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any pending tick is removed before reposting, so repeated calls leave
                    // exactly one progress loop running.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /** Saves the current playlist to internal storage */
    private void savePlaylist() {
        // The save result is announced as a PLAYLIST_SAVED broadcast, which
        // PlaylistManagerReceiver is registered for.
        Intent saveIntent = new Intent("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.action.SAVE", null,
                this, Radio242338_PlaylistManager.class);
        saveIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist reaches the manager through its static current playlist and not through the
        // intent, so it must be set before startService.
        Radio242338_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /** Plays the track that was clicked in the list */
    @Override
    public final void onTrackClicked(int position) {
        // Negative positions are ignored before any playlist or service call.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Builds the context menu for a track in the list */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item ID and the action code as its group ID;
        // onContextItemSelected switches on the group and uses the ID as the playlist index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group 6, track info, is added only when the item exists. The ringtone entries depend
            // on their flags, and the ringtone entry also requires telephony.
            if (canSetRingtone && isPhoneAvailable()) {
                menu.add(RINGTONE_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(ALARM_SOUND_PERMISSION_REQUEST_CODE, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Returns activity title to be used for analytics */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio242338_activity_title);
    }

    /** Returns the activity type for analytics */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /** Returns whether this activity handles a custom window color */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Allows subclasses to have a different parent class without affecting parent code */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** Returns whether this is a detail activity */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /** Returns whether this activity has a visible parent. The check is done in a separate class */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    /** The default for displaying toolbar in this activity */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continues a pending ringtone action once the user has allowed changing system settings
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Coming back from the system write-settings screen: if writing is now allowed and an
            // action is pending, the chain continues with the storage permission step; otherwise
            // the pending action is dropped.
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                        requestStoragePermission(pendingPermissionType, pendingPermissionId);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionId = -1;
                }
                break;
        }

        // super is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handles the onClick event for the controls in the various views of this activity */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                // Nothing happens until the service is connected.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // Play restarts at the playlist's current index, or 0 without a playlist, and
                    // tags the intent with player type 3. Unlike playTrackAt it neither calls
                    // setAutoStart nor binds.
                    int position = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, prev and next go to the service, which
                // changes track. Otherwise only the local selection moves and the list is redrawn,
                // with nothing played.
                if (isCurrentPlaylistPlaying()) {
                    // Go to previous track and start playing it
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the selection to the previous track
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    // Go to next track and start playing it
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move the selection to the next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle current mode and toast to let user know the new mode
                Playlist.PlaylistOrder mode = getPlaylistMode();
                // getPlaylistMode reads the saved preference first, so the toggle flips the stored
                // value: SEQUENTIAL becomes SHUFFLE, and SHUFFLE or null becomes SEQUENTIAL.
                if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    String newModeToast = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, newModeToast);
                } else {
                    String newModeToast = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, newModeToast);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Toggle current mode and toast to let user know the new mode
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF);
                // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, read from the
                // activity playlist with OFF when it is absent. It toasts each new mode.
                switch (mode) {
                    case OFF:
                        String newModeToast = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, newModeToast);
                        break;
                    case ONE_TRACK:
                        newModeToast = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, newModeToast);
                        break;
                    case ALL_TRACKS:
                        newModeToast = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, newModeToast);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Handles the context menu actions for a track */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = false;
        // The item ID is the playlist index; -1 skips handling and defers to super.
        int id = item.getItemId();

        if (id != -1) {
            // The item ID is the index of the track in the playlist
            int infoType = item.getGroupId();

            switch (infoType) {
                // Track info only sets trackInfoItem and shows the progress dialog;
                // onPrepareDialog then starts the fetch from that field, so it must be set before
                // showDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfoItem = playlist.getItem(id);
                        if (trackInfoItem != null) {
                            this.trackInfoItem = trackInfoItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // If system settings are already writable, the flow goes straight to the storage
                // permission; otherwise it first asks for write-settings access and resumes in
                // onActivityResult.
                case RINGTONE_PERMISSION_REQUEST_CODE:
                    if (canSetRingtone) {
                        // Set as Ringtone
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                    if (canSetNotificationSound) {
                        // Set as Notification Sound
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    break;

                case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                    if (canSetAlarmSound) {
                        // Set as Alarm Sound
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, id);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, id);
                        }
                    }
                    break;

                // Sharing builds the listening_to text for the chosen track and starts an
                // ACTION_SEND for plain text; a missing playlist or item gives a toast instead.
                case 4:
                    // Share Current Track
                    Intent sendIntent = null;
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                // buildNowPlayingText always passes its text through the format
                                // string, so the fallback below depends on that result being
                                // empty.
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            DefaultTitles.getTitle(this, lastPlayedIndex));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                int message = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            int message = R.string.error_no_playlist;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Download-then-play is offered only for cacheable, non-live items. The
                // PendingIntent for the AudioService PLAY action carries the track index, player
                // type 3, playlist ID, manager prefix, title and a nested PendingIntent that
                // reloads PLAYLIST_FILENAME, so it does not depend on this activity's state.
                case 11:
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null && playItem.isCacheable() &&
                                !playItem.type.isLiveStream()) {
                            // Intent equality for PendingIntents ignores extras, so each
                            // PendingIntent gets a fresh request code; otherwise a second download
                            // with flags 0 could receive the first one's PendingIntent with the
                            // old track index.
                            final int cacheReqCode = RequestCodes.next();
                            Playlist nextPlaylist = this.playlist;
                            String title = playItem.title;
                            Intent idlePlayIntent =
                                    new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY",
                                            null, this, AudioService.class);
                            idlePlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", id);
                            idlePlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                            if (nextPlaylist != null) {
                                idlePlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", nextPlaylist.id);
                            }
                            idlePlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio242338_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                idlePlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Radio242338_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The reload request is wrapped in its own PendingIntent and stored as
                            // an extra of the play intent.
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            idlePlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                    playlistLoadIntent);
                            PendingIntent playIntent =
                                    PendingIntent.getService(this,
                                            cacheReqCode, idlePlayIntent, 0);
                            if (playIntent != null) {
                                // A bound cache service takes the play intent directly; otherwise
                                // a DOWNLOAD intent with AUTOPLAY true and the play intent as
                                // extras starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(playItem.uri, false, true, playIntent);
                                } else {
                                    String uri = playItem.uri;
                                    Intent cacheIntent =
                                            new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", uri);
                                    cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay for cacheable, non-live items, directly when
                // the cache service is bound or through a DOWNLOAD intent otherwise.
                case 12:
                    // Queue the track for download
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null && playItem.isCacheable() &&
                                !playItem.type.isLiveStream()) {
                            final String uri = playItem.uri;
                            // The intent path passes AUTOPLAY false and no play intent.
                            if (audioCacheService == null) {
                                Intent cacheIntent =
                                        new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", uri);
                                cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.download(uri);
                            }
                        }
                    }
                    break;

                // Cancelling works only while the cache service is bound; there is no intent
                // fallback.
                case 13:
                    // Cancel the download of the track
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null) {
                            final String uri = playItem.uri;
                            audioCacheService.cancelDownload(uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track the same way.
                case 14:
                case 15:
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // The pause intent carries no index, so it pauses whatever the service is playing,
                // provided the service holds this playlist and canSelect accepts the index.
                case 16:
                    // Pause the track if it belongs to the playlist being played
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // Same guard as pause; the stop intent applies to the service's current track.
                case 17:
                    // Stop the track if it belongs to the playlist being played
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                // On this playlist, service playback is reset and the track's cache size is set to
                // 0. On another playlist only the cache size is zeroed, which needs the cache
                // service. The list is redrawn only if one of these ran.
                case 18:
                    // Reset the track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getFileName(id), 0);
                            }
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getFileName(id), 0);
                            success = true;
                        }
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletion goes to the bound cache service, or through a DELETE intent carrying
                // the URI when it is not bound.
                case 19:
                    // Delete the downloaded file of the track
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(id);
                        if (playItem != null) {
                            final String uri = playItem.uri;
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteItem(playItem.uri);
                            }
                        }
                    }
                    break;

                // Unknown groups go to super, while every handled group returns true even when its
                // guard stopped it.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /** Creates the UI and other resources at first activity launch */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers the receivers through this instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio242338_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The radio controls are inflated into the stub. With NO_ID the inflated view keeps the ID
        // from its own layout instead of taking one from the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // If inflation returns null, the stub is hidden so no empty space is left.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip relayout of itself when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoRequested;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-progress item counts as a track info request even if the dialog was
            // not showing, which later makes the playlist load use a max age of 0.
            if (trackInfoItem != null) {
                trackInfoRequested = true;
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
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        // The launch intent is read only on first creation, so recreation does not restart
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only autoPlayTrack can start playback after startup.
        autoPlayPending = false;
        // If the manager is idle and the playlist was expanded earlier, the saved file is loaded
        // asynchronously and the Refresh action is offered; if it was never expanded, the playlist
        // is built synchronously from resources and shown at once.
        if (!Radio242338_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.wasExpanded(this, R.array.Radio242338_track_types, R.array.Radio242338_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a normal launch passes 86400000 ms (24 hours), while recreation
                // with the info dialog open or a fetch pending passes 0.
                long updateInterval = (!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
                refreshPlaylist(updateInterval);
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio242338/radio_playlist_42";
                // The four resource arrays supply the files, titles, descriptions and types, with
                // the same key and settings that expandPlaylist uses.
                Playlist.PlaylistExpander trackExpander = expander.addTracks(this, R.array.Radio242338_track_files,
                        R.array.Radio242338_track_titles,
                        R.array.Radio242338_track_descriptions, R.array.Radio242338_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.order = getPlaylistMode();
                trackExpander.repeat = Playlist.RepeatMode.OFF;
                trackExpander.ownerClass = getClass().getName();
                playlist = trackExpander.build();

                refreshTrackList();
            }
        } else {
            // The manager is already loading or expanding: playlist stays null until its broadcast
            // arrives, and the expandable flags are recomputed only on first creation because
            // recreation restores them.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.wasExpanded(this, R.array.Radio242338_track_types, R.array.Radio242338_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The indicator is shown only for an expansion in progress, not for a plain load.
            if (Radio242338_PlaylistManager.isExpanding(this)) {
                showRefreshIndicator();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can be null, in which case the rotation stays -1.
            displayRotation = display.getRotation();
        }
        // -1 selects the theme's text color; onToolbarSwatchReady may later recolor with a
        // detected foreground.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final AlertDialog.Builder builder;

        // A managed dialog is created once and reused until removeDialog, while onPrepareDialog
        // fills its contents each time it is shown.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept in trackInfoView so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            /**
                             * Handles the case where user closes the Track Info dialog.
                             *
                             * @param dialog The dialog that is showing
                             * @param which Which button was pressed in the dialog
                             */
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing clears showingTrackInfo so the dialog is not reopened
                                // after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            /**
                             * Handles the case where user closes the Track Info dialog.
                             *
                             * @param dialog The dialog that is showing
                             */
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Indeterminate progress is shown while the fetch runs; onPrepareDialog starts the
                // fetch when this dialog is shown.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /**
                     * Cancels the track info task if running
                     *
                     * @param dlg The dialog being canceled
                     */
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog so
                        // that the next request creates a fresh one. Without a running task
                        // nothing is cleared.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

    /**
     * Creates the options menu
     *
     * @param menu The menu to create
     *
     * @return true if the menu was created, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled, the share item is always shown as an action with its icon;
        // otherwise it is removed from the menu.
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
        // Refresh appears only when needRefreshAction is set. The item is kept in refreshMenuItem
        // for the indicator methods, and a pending indicator request is replayed now that the item
        // exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /** Loads the content ad when the delayed ad load is triggered */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Cleans the activity up before close */
    @Override
    public void onDestroy() {
        // Blinking stops and any info fetch is cancelled. audioService is dropped because onStop,
        // which runs before onDestroy, has already unbound.
        titleBlinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Clearing the reference makes later UI code skip service calls instead of reaching a
        // service this activity no longer holds.
        audioService = null;
        super.onDestroy();
    }

    /** Responds to menu options selection */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // The list position is saved first, because refreshTrackList restores it once the
            // expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases leave handled false, so super also receives these items after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share Current Track via other apps that can handle such intents
                String nowPlaying = "";
                // The service's title is used when the service is active, skipping the no_track
                // placeholder, and the URI is appended when the item shows it. This branch does
                // not check that the service holds this playlist.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShown()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the DefaultTitles entry for lastPlayedIndex inside the
                // listening_to format.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            DefaultTitles.getTitle(this, lastPlayedIndex));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Save the current track index and player state in a preference value.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so that the scroll position and player state survive the activity
        // being killed.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Called each time a dialog is shown
     *
     * @param id The dialog to show
     * @param dialog The actual dialog to show
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, Shoutcast, description) shows its heading, divider
        // line and text only when its field is non-empty, and hides all three otherwise.
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    // Set values of all the views
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title text.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title)));
                    }
                    View v = trackInfoView.findViewById(R.id.artist_heading);
                    View w = trackInfoView.findViewById(R.id.artist_line);
                    TextView tv2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // A null field is treated like an empty one and hides the section.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoArtist);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                    v = trackInfoView.findViewById(R.id.album_heading);
                    w = trackInfoView.findViewById(R.id.album_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoAlbum);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.year_heading);
                    w = trackInfoView.findViewById(R.id.year_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoYear);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.shoutcast_heading);
                    w = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoShoutcast);
                            tv2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }

                    v = trackInfoView.findViewById(R.id.description_heading);
                    w = trackInfoView.findViewById(R.id.description_line);
                    tv2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (v != null) {
                            v.setVisibility(View.VISIBLE);
                        }
                        if (w != null) {
                            w.setVisibility(View.VISIBLE);
                        }
                        if (tv2 != null) {
                            tv2.setText(trackInfoDescription);
                            tv2.setVisibility(View.VISIBLE);

                            // The scroll is posted so that it runs after the new description has
                            // been laid out; ScrollView.scrollTo clamps to the current content
                            // height, so scrolling earlier could be cut short.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // trackInfoScrollY is read when the posted runnable runs, not when
                                // it is posted.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (v != null) {
                            v.setVisibility(View.GONE);
                        }
                        if (w != null) {
                            w.setVisibility(View.GONE);
                        }
                        if (tv2 != null) {
                            tv2.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // Preparing this dialog is what starts the fetch, so it runs again after
                // recreation when trackInfoItem was restored.
                if (trackInfoItem != null) {
                    final AudioItem trackInfoItem = this.trackInfoItem;
                    // Live streams query stream info from their URI; other items read file
                    // metadata.
                    if (trackInfoItem.type.isLiveStream()) {
                        String html = trackInfoItem.uri;
                        // A URI equal to lastErrorHtml skips the network request and shows empty
                        // info at once.
                        if (isHtmlChanged(html)) {
                            this.trackInfoItem = trackInfoItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                /**
                                 * Handles the success or failure conditions of the HTTP task
                                 *
                                 * @param item The audio item that was parsed
                                 * @param streamInfo The stream metadata, if any
                                 */
                                @Override
                                public void onTrackInfoReady(final StreamInfo streamInfo) {
                                    // The listener uses the local item captured here, so it keeps
                                    // working after the field is cleared.
                                    final AudioItem item = trackInfoItem;
                                    showTrackInfo(item, streamInfo);
                                }
                            };
                            // The task is kept in the field so the progress dialog's cancel
                            // handler and onDestroy can cancel it.
                            StreamInfoTask trackInfoTask = new StreamInfoTask(listener);
                            this.trackInfoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{html});
                        } else {
                            // StreamInfo.empty() leads showTrackInfo to show only the title and
                            // description.
                            showTrackInfo(trackInfoItem, StreamInfo.empty());
                        }
                    } else {
                        // Non-stream items use a listener that handles the result itself instead
                        // of calling showTrackInfo.
                        this.trackInfoItem = trackInfoItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            /**
                             * Handles the success or failure conditions of the metadata task
                             *
                             * @param item The audio item that was parsed
                             * @param metadata The MP3 metadata, if any
                             */
                            @Override
                            public void onTrackInfoReady(final StreamInfo metadata) {
                                final AudioItem item = trackInfoItem;
                                // The task and item are cleared before posting, so a state save
                                // after this point no longer resumes a fetch.
                                Radio242338.this.trackInfoTask = null;
                                Radio242338.this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        /**
                                         * Updates the track info, then shows the track info dialog
                                         */
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                            String separator = System.getProperty("line.separator");
                                            // StreamInfo.empty() is compared by reference. An empty
                                            // result leaves only the item's title and description.
                                            if (metadata != null && metadata != StreamInfo.empty()) {
                                                String title = metadata.getStreamTitle();
                                                if (title.length() > 0) {
                                                    trackInfoTitle = item.title + separator + separator +
                                                            metadata.getStreamTitle();
                                                } else {
                                                    trackInfoTitle = item.title;
                                                }
                                                // Album, artist and year are copied as they are;
                                                // onPrepareDialog hides any that are null or empty.
                                                trackInfoAlbum = metadata.album;
                                                trackInfoArtist = metadata.artist;
                                                trackInfoYear = metadata.year;
                                            } else {
                                                trackInfoTitle = item.title;
                                                trackInfoAlbum = "";
                                                trackInfoArtist = "";
                                                trackInfoYear = "";
                                            }

                                            // File metadata has no Shoutcast data, so that section
                                            // is hidden.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items open a file descriptor on the app's assets and read it in
                        // AssetInfoTask.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask trackInfoTask = new AssetInfoTask(listener);
                            this.trackInfoTask = trackInfoTask;
                            try {
                                String uri = trackInfoItem.uri;
                                String folder = (playlist != null ? playlist.folder : null);
                                String assetFile;
                                // The path joins a non-empty playlist folder and the URI with a
                                // slash. For example, folder "music" and URI "a.mp3" open
                                // "music/a.mp3", while a null or empty folder uses the URI alone.
                                if (folder != null && !"".equals(folder)) {
                                    assetFile = folder + "/" + uri;
                                } else {
                                    assetFile = uri;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, for example when it is stored
                                // compressed.
                                AssetFileDescriptor afd = getAssets().openFd(assetFile);
                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();

                                // On failure the same dialog is shown with only the captured
                                // item's title and description.
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        /**
                                         * Removes the Track Info progress dialog, then opens the
                                         * track info dialog
                                         */
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            trackInfoTitle = trackInfoItem.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackInfoItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are not assets pass their URI to HtmlInfoTask.
                            HtmlInfoTask trackInfoTask = new HtmlInfoTask(listener);
                            this.trackInfoTask = trackInfoTask;
                            trackInfoTask.execute(new String[]{trackInfoItem.uri});
                        }
                    }
                } else {
                    // With no item, for example after a cancelled fetch, the progress dialog is
                    // removed through a posted runnable instead of during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            /** Removes the Track Info progress dialog */
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Called whenever the options menu is opened
     *
     * @param menu The menu to prepare
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Handles permission request results
     *
     * @param requestCode The permission request code
     * @param permissions List of requested permissions
     * @param grantResults Results of which permissions were granted
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A requestCode equal to an action type maps back to that RingtoneManager type and uses
        // the stored pending ID.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, including denials and codes passed to
        // super.
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the file-backed playlist is refreshed. EXPANDED expands again from resources, SAVED
        // reloads with a 24-hour max age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            // The status is read from the manager, so it reflects work done while the activity was
            // stopped.
            PlaylistStatus status = Radio242338_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    /**
     * Note that the state is already restored in onCreate()
     *
     * @param savedInstanceState The state information
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /** Handles resume event */
    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Marks that the activity instance is being retained across a configuration change.
     *
     * @return the object returned by the superclass
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained; onPause clears the flag.
        retainingInstance = true;
        Object retain = super.onRetainCustomNonConfigurationInstance();
        return retain;
    }

    /** Saves the track info and playlist state in the bundle */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch item is saved only while it exists; onCreate reads its absence as null.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // The indicator, Refresh action and expandable flags are kept so that onCreate can restore
        // them without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Binds to the audio service and registers the broadcast receivers */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to existing service, or start new one
        if (!serviceBound && !serviceBinding) {
            // BIND_AUTO_CREATE creates the service if it is not running. Binding does not deliver
            // the START action to onStartCommand, so the extras here reach the service only
            // through the bind intent.
            serviceBinding = true;
            Intent audioIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiving messages from service
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process. The
            // receiver reacts to state, now-playing text, position, track and error events.
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Each receiver is created once per start and set to null in onStop, so start and stop
            // pairs register and unregister exactly once.
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create ringtone receiver if one does not exist
        if (ringtoneReceiver == null) {
            // Listens for the ringtone service's success and error actions.
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create playlist receiver if one does not exist
        if (playlistReceiver == null) {
            // Covers load, failed load, save, expand and error results from this activity's
            // playlist manager.
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Covers the case where the service is still bound, because onServiceConnected will not
        // run again then.
        updateNowPlaying();
    }

    /** Saves the playlist, unbinds from the service and unregisters the receivers */
    @Override
    public void onStop() {
        super.onStop();
        // The file-backed playlist is saved unless the manager is already saving or expanding,
        // which avoids overlapping writes to the same file.
        if (playlistExpandable) {
            if (!Radio242338_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled; its loop checks isCancelled on every item.
        if (syncCacheTask != null) {
            syncCacheTask.cancel(true);
            syncCacheTask = null;
        }

        // Unbinding does not stop a service that was started with startService, so playback
        // continues in the background.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clean up receivers

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress loop is stopped so it does not keep updating a hidden screen.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        // The view references are dropped so they are looked up again after restart;
        // updateNowPlaying relies on titleView being null to refresh the title.
        titleView = null;
        seekBar = null;
        hideRefreshIndicator();
    }

    /**
     * Applies the colors detected from the toolbar swatch to the playback controls.
     *
     * @param color The swatch toolbar background color. Value is -1 if no color detected.
     * @param foreground The toolbar foreground color to pair with the background color
     */
    @Override
    protected void onToolbarSwatchReady(int color, int foreground) {
        // The controls background is recolored only when a swatch color was detected, that is,
        // when the color is not -1.
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The foreground is applied in every case; -1 falls back to the theme's text color.
        applyToolbarTheme(foreground);
    }

    /**
     * Called when the user is about to leave the activity; the base implementation is not called
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /** Sets activity content view */
    @Override
    protected void setContentView() {
        // audio_main must contain the recycler, the music_controls stub and the ad layout that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for the results of the ringtone setter service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the results of the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles receiving results from the service
         *
         * @param context The context of the application package running that called this code.
         * @param intent The  intent that was received by the application package
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // syncNeeded is computed before the playlist field is replaced, so it compares the
            // service with the old playlist: it is true when the service has none or holds the
            // same list.
            String action = intent.getAction();
            boolean syncNeeded = false;
            Playlist.PlaylistOrder order;
            Playlist.RepeatMode repeatMode;
            Playlist additionalPlaylist;

            // A successful load replaces the activity's playlist, syncs it to the service, redraws
            // the list and saves it back to the file.
            if ("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync playlist up with the background service
                syncNeeded = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // The repeat mode is reset to OFF and the order comes from preferences, so the
                // saved file's own settings do not carry over.
                repeatMode = Playlist.RepeatMode.OFF;
                order = getPlaylistMode();
                // The loaded playlist comes from the manager's static current playlist and not
                // from the intent; when it is null the broadcast changes nothing.
                additionalPlaylist = Radio242338_PlaylistManager.getCurrentPlaylist();

                if (additionalPlaylist != null) {
                    playlist = additionalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    // syncPlaylistToService carries the current track over when the service plays
                    // the same list.
                    syncPlaylistToService(playlist);
                    refreshTrackList();

                    // The freshly loaded playlist is written straight back to PLAYLIST_FILENAME.
                    savePlaylist();
                    // When the service had no playlist or the same one, the new playlist is forced
                    // onto it even if syncPlaylistToService returned early.
                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Blinking resumes when the service is paused on this playlist.
                    if (audioService != null &&
                            isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources, which also shows the
                // refresh indicator.
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Sync playlist up with the background service
                syncNeeded = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                repeatMode = Playlist.RepeatMode.OFF;
                order = getPlaylistMode();
                // The expanded playlist is handled like a loaded one but is not saved here, since
                // the expand request already asked the manager to save.
                additionalPlaylist = Radio242338_PlaylistManager.getCurrentPlaylist();

                if (additionalPlaylist != null) {
                    playlist = additionalPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = order;
                    syncPlaylistToService(playlist);
                    refreshTrackList();

                    if (syncNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The indicator is hidden whether or not a playlist arrived.
                hideRefreshIndicator();
            } else if ("com.galrara.ritmo957cubaton.Radio242338.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has handling.
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (errorMessage != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for events coming from the background media cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles messages received from the AudioCacheService
         *
         * @param context The context of the application package running that called this code.
         * @param intent The  intent that was received by the application package
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver that listens for state changes and other events coming from
     * the audio service while the Audio Activity is running.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles messages received from the AudioService
         *
         * @param context The context of the application package running that called this code.
         * @param intent The  intent that was received by the application package
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every event is dropped unless the service holds this activity's playlist.
            boolean isExistingTrack = isCurrentPlaylistPlaying();
            if (!isExistingTrack) {
                // Ignore events that do not concern this playlist
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;
                // The player type extra is read but its value is not used.
                String stateName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name, so the service must always
                // send a AudioService.PlaybackState name.
                state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // The seek bar is looked up here if it is missing and reset to 0.
                    case Stopped:
                        // Reset the progress, stop the blinker and clear the title
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing refreshes the title and time, shows pause and makes the time
                    // steadily visible.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and starts the time blinking; the progress loop has
                    // already stopped on its own.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and label follow the position sent by the service, which defaults
                // to 0 when the extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. Non-empty text that arrives while the
                // service is stopped blanks the title, unless the title is already that
                // placeholder.
                String nowPlaying = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTitleText(nowPlaying);
            } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the title.
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Task that updates the cache state of the playlist items in the background.
     */
    final class SyncCacheTask extends AsyncTask {
        Radio242338 activity;

        /**
         * Updates the cache state of each playlist item.
         *
         * @return whether any item was updated
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Walks the playlist off the main thread, matching cache records to disk, network and
            // service state, and returns a Boolean that tells onPostExecute whether to redraw.
            boolean itemsUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Network state is read once before the loop, so every item is judged against the
                // same values.
                boolean wifiConnected = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item; isCurrentItem is always combined with isCurrentPlaylist before
                    // it is used.
                    AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int remaining = activity.playlist.size();
                    // The loop checks isCancelled on every item, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < remaining && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            // Items without a cache record skip the reconciliation but can still
                            // take the current-item state below.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.finished) {
                                    // A pinned item stays finished only while on WiFi with its file present
                                    if (!wifiConnected || cacheItem.file == null ||
                                            cacheItem.file.length() == 0 ||
                                            !new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists()) {
                                        activity.audioCacheService.setItemFinished(uri, false);
                                        itemsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!wifiConnected || cacheItem.file == null ||
                                            cacheItem.file.length() == 0 ||
                                            !new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFinished(uri, true);
                                    }
                                    itemsUpdated = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above, not after them.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading once any network is available,
                                // but only if they are cacheable and not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Only the item being played by the audio service keeps a playing state
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        itemsUpdated = true;
                                    }
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing and PAUSED while paused; a stopped current
                            // item is left unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    itemsUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the finished and DOWNLOADED reconciliation
                    // runs; no downloads start and no playing states change.
                    int remaining = activity.playlist.size();
                    for (int i = 0; i < remaining && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.finished) {
                                    // A pinned item stays finished only while on WiFi with its file present
                                    if (!wifiConnected || cacheItem.file == null ||
                                            cacheItem.file.length() == 0 ||
                                            !new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists()) {
                                        activity.audioCacheService.setItemFinished(uri, false);
                                        itemsUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!wifiConnected || cacheItem.file == null ||
                                            cacheItem.file.length() == 0 ||
                                            !new File(activity.audioCacheService.getItemPath(cacheItem.file)).exists()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.audioCacheService.setItemFinished(uri, true);
                                    }
                                    itemsUpdated = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
            }

            // The boolean is autoboxed to Boolean as the task's Object result.
            return itemsUpdated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Refreshes the list when any cache state was updated.
         *
         * @param result Whether any item was updated
         */
        @Override
        protected final void onPostExecute(Object result) {
            // The result is unboxed from the Boolean returned by doInBackground.
            Boolean resultBoolean = (Boolean) result;
            boolean updated = resultBoolean.booleanValue();

            // A cancelled task does not touch the UI, and the list is redrawn only when some
            // record changed.
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
