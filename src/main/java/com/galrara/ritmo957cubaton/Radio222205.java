/*
 * Runs a radio-style player screen. It lists a playlist in a RecyclerView, drives playback through
 * a bound AudioService, and watches broadcasts from the audio service, the playlist manager and
 * the ringtone service through a LocalBroadcastManager. The playlist is either built at once from
 * resource arrays, or, when it is expandable, loaded or expanded by Radio222205_PlaylistManager,
 * whose broadcasts replace the shared playlist field and hand it to the service. Binding and
 * receiver registration happen in onStart and are undone in onStop, so code that needs the service
 * checks audioService for null first. Context-menu actions open a track-info dialog, share text,
 * drive cache downloads, or set a track as a system sound once the storage and write-settings
 * permissions have been obtained through the pending request fields.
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

public class Radio222205 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * One checker is shared by every instance; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentActivityChecker =
            new AndromoActivity.ParentActivityChecker();

    /**
     * Background colour taken from the toolbar swatch and also painted onto the music controls
     * bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved in the
     * bundle and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView timeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshItem;
    /**
     * Placeholder colours; applyToolbarColor replaces both from the theme or the swatch before any
     * icon is tinted.
     */
    private int iconColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlaylistLoader playlistLoader;
    /**
     * True when the playlist goes through the playlist manager's load/expand path instead of being
     * built inline. It decides whether onRestart reloads, whether onStop saves to file, and it
     * survives recreation through the bundle.
     */
    private boolean playlistExpandable;
    /**
     * When true, the service connection or refreshListAdapter starts index 0 and then clears the
     * flag. onCreate resets it to false on every creation.
     */
    private boolean playFirstTrack;
    /**
     * Index passed to DefaultTitles.getTitle for the share text used when no track text is
     * available.
     */
    int titleIndex = -1;
    private boolean audioServiceBound = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Track index taken from the launching intent on a fresh start only; -1 means nothing to
     * auto-play. It is consumed once and reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set while a bindService call is outstanding, so onStart does not bind twice. onStop clears
     * it together with audioServiceBound.
     */
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareActionShown = false;
    /**
     * Whether the options menu keeps the refresh action; saved in the bundle because the menu is
     * rebuilt after recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressPending;
    private boolean blinkVisible = false;
    private boolean retainingInstance;
    /**
     * Created with the activity, so it posts to the thread that built the activity. Lookup
     * callbacks use it to touch dialogs from that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String CACHE_DATA_FILENAME = "Radio222205_cache.dat";
    private static final String PLAYLIST_DATA_FILENAME = "Radio222205_playlist.json";
    /**
     * Codes 1 to 3 serve both as pendingRequestCode values and as runtime-permission request
     * codes, so onRequestPermissionsResult can map them back to a ringtone type. Code 50 marks the
     * return from the write-settings screen in onActivityResult.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Background lookup that feeds the progress dialog (id 3). It is cancelled when that dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * Content of the track-info dialog (id 2). All of these are written to the bundle, so the
     * dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. A non-null value restored from the bundle tells onCreate
     * that a lookup was in progress.
     */
    AudioItem infoItem;
    /**
     * URI of the last live stream that returned no info; the next request for that same URI skips
     * the network lookup. It is volatile because it is written from the lookup listener.
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Toast toast = null;
    /**
     * Ringtone action and track kept across a permission or settings round trip. Both return to -1
     * when the request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    boolean showingTrackInfo;

    /**
     * Ignores every broadcast unless this screen's playlist is the one the service is playing, so
     * playback started from another screen cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or is not a PlaybackState
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is being prepared: show its title, show pause instead of play,
                    // and reset the time display to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        Radio222205.this.updatePlayPauseButtons(true);
                        Radio222205.stopTimeBlink(Radio222205.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio222205.this.setTimeText("0:00");
                        break;
                    // On stop the title is blanked, unless it already shows the no_track text,
                    // which stays visible.
                    case Stopped:
                        Radio222205.resetProgress(Radio222205.this);
                        Radio222205.this.updatePlayPauseButtons(false);
                        Radio222205.stopTimeBlink(Radio222205.this);
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio222205.this.updatePlaybackUi();
                        Radio222205.this.updatePlayPauseButtons(true);
                        Radio222205.stopTimeBlink(Radio222205.this);
                        break;
                    // Pausing starts the blinking time display that stopTimeBlink cancels in the
                    // other states.
                    case Paused:
                        Radio222205.this.updatePlayPauseButtons(false);
                        Radio222205.startTimeBlink(Radio222205.this);
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after any state change so the playing row's indicator follows
                // the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Radio222205.this.setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    Radio222205.this.setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. If the service is stopped and the title is
                // not already no_track, the incoming text is replaced by an empty string, so a
                // stopped player never shows a stale track name.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; a null message leaves it
                // unchanged.
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect the UI is refreshed, and the blinking display resumes if our playlist is paused.
     * The playlists are then reconciled. If the service holds a non-empty playlist equal in
     * content to ours, ours is replaced by the service's instance, so both share one current index
     * and state. If the service holds nothing, it is handed ours. A different non-empty playlist
     * is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio222205.startTimeBlink(Radio222205.this);
                }
            }

            if (playlist != null && audioService != null) {

                Playlist localPlaylist = audioService.getPlaylist();
                if (localPlaylist != null && localPlaylist.size() != 0) {
                    if (playlist.isSameAs(localPlaylist)) {
                        playlist = localPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A launch-requested track takes priority over playFirstTrack. Both are cleared,
                // so a later rebind (after onStop and onStart) does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                } else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            audioServiceBound = false;
        }
    };

    /**
     * Once connected, the cache service is told its working file and asked to load this screen's
     * cache data file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad(CACHE_DATA_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible; blinkVisible holds the state
     * the next tick will apply. stopTimeBlink forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position about once per second. It reposts itself only while the service
     * reports playing, so polling ends on its own after a pause or stop. A position of -1 shows
     * "0:00". It reposts through the seek bar when one exists and through the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's records for every playlist track with the files on storage
     * and with the player's state, off the main thread. The radio field must be assigned before
     * execute. doInBackground returns true when any record changed, and onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio222205 radio;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean stateChanged = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                // Storage readability and connectivity are sampled once per run rather than once
                // per track.
                boolean cacheReadable = NetworkState.isStorageReadable();
                boolean canDownload = NetworkState.isConnected();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist =
                            (radio.playlist.isSameAs(radio.audioService.getPlaylist()));
                    // When this playlist is not the service's, a placeholder item stands in for
                    // the current track, so every row is treated as not current.
                    AudioItem currentTrack = (isCurrentPlaylist ? radio.audioService.getCurrentItem() :
                            AudioItem.empty());
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem listItem = radio.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrentListItem = listItem.isSameTrack(currentTrack);
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                boolean isCached;
                                // A record marked finished whose file is no longer readable is
                                // demoted to unfinished.
                                if (cacheItem.finished) {
                                    isCached = (cacheReadable && isCachedFile(radio, cacheItem.file));
                                    if (!isCached) {
                                        radio.audioCacheService.setItemFinished(uri, false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = (cacheReadable && isCachedFile(radio, cacheItem.file));
                                    if (isCached) {
                                        radio.audioCacheService.setItemFinished(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while connected, and only for
                                // cacheable tracks that are not live streams.
                                if (canDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (listItem.isCacheable() && !listItem.type.isLiveStream()) {
                                        radio.audioCacheService.download(listItem.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentListItem) {
                                        radio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record unchanged.
                            if (isCurrentPlaylist && isCurrentListItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    stateChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = radio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem listItem = radio.playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (radio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                boolean isCached;
                                if (cacheItem.finished) {
                                    isCached = (cacheReadable && isCachedFile(radio, cacheItem.file));
                                    if (!isCached) {
                                        radio.audioCacheService.setItemFinished(uri,
                                                false);
                                        stateChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = (cacheReadable && isCachedFile(radio, cacheItem.file));
                                    if (isCached) {
                                        radio.audioCacheService.setItemFinished(uri,
                                                true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    stateChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return stateChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task, or one that changed nothing, does not redraw the list.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * A null or empty name counts as not cached. Otherwise the name is resolved through
     * getItemPath and the file's existence decides.
     */
    private static boolean isCachedFile(Radio222205 radio, String cacheFilename) {
        return radio.audioCacheService != null && cacheFilename != null
                && cacheFilename.length() > 0
                && new File(radio.audioCacheService.getItemPath(
                cacheFilename)).exists();
    }

    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and shoutcast
     * "S", the text is "Song (A, S)". When isUriShown is true the URI follows after a space. With
     * no title, the bare URI is used. The result is then placed into the listening_to format
     * string.
     */
    private String getListeningToText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String shoutcastText = item.shoutcast;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasShoutcast = (shoutcastText != null && shoutcastText.length() > 0);
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasShoutcast) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += (", " + album);
                        }
                        if (hasShoutcast) {
                            nowPlayingText += (", " + shoutcastText);
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasShoutcast) {
                                nowPlayingText += (", " + shoutcastText);
                            }
                        } else if (hasShoutcast) {
                            nowPlayingText += shoutcastText;
                        }
                    }
                    nowPlayingText += ")";
                }

                if (item.isUriShown()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if the permission is now held, the stored
        // ringtone request is replayed; if not, it is dropped.
        if (requestCode == REQUEST_WRITE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    Radio222205.this.requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons. Play hands our playlist to the service, then
     * starts its play action at the playlist's current index, or at 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While our playlist is playing, prev and next go through the service. Otherwise
                // only the local playlist cursor moves and the rows are redrawn to show the new
                // selection.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the persisted
                // order that getPlaylistOrder reads.
                if (getPlaylistOrder() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's item id carries the track index and its group id the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info), which onContextItemSelected decodes. The ringtone
     * entry appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularNetwork()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so the item is left to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 need the system write-settings permission first. Without it the
            // request is parked and the settings screen is offered; otherwise requestSetRingtone
            // continues with the storage permission.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetRingtone(REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Share builds the listening-to text for the chosen track and falls back to the
            // default title if that text is empty. A missing playlist or item gives a toast
            // instead.
            case 4: {
                Intent shareIntent = null;
                int messageId = 0;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getListeningToText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this, titleIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != 0) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Storing infoItem before showDialog(3) matters: onPrepareDialog reads it to choose
            // and start the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        infoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Downloads the track with auto-play. The pending intent replays a PLAY action for
            // this track index, playlist id and manager prefix. It also nests a second pending
            // intent that reloads the saved playlist file, so playback can rebuild the list later.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own RequestCodes.next() value;
                        // PendingIntents whose intents otherwise match are only kept apart by
                        // request code.
                        int requestCode = RequestCodes.next();
                        PendingIntent playlistLoaderIntent = null;
                        Playlist playlistToPass = playlist;

                        Intent autoPlayIntent = new Intent(
                                "com.galrara.ritmo957cubaton.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
                        autoPlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);

                        if (playlistToPass != null) {
                            autoPlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID",
                                    playlistToPass.id);
                        }
                        autoPlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio222205_PlaylistManager.getActionPrefix());

                        String title = audioItem.title;
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio222205_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_DATA_FILENAME);
                        playlistLoaderIntent = PendingIntent.getService(this, RequestCodes.next(),
                                playlistLoadIntent, 0);
                        autoPlayIntent.putExtra(
                                "com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                playlistLoaderIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestCode, autoPlayIntent, 0);
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // intent carries the URI, the auto-play flag and the same pending intent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                Intent startIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                                        audioItem.uri);
                                startIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(startIntent);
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
            // Plain download without auto-play, for cacheable non-live tracks only, sent through
            // the bound service or a start intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent startIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                                    audioItem.uri);
                            startIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY",
                                    false);
                            startService(startIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and reset act only when the chosen row is the current track of the
            // playlist the service is playing.
            case 16:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the current track, playback is reset and the cached size of its file is zeroed.
            // For any other track only the size is zeroed, and only when the cache service is
            // bound. The list is redrawn in either case.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    playlist.getFileName(trackIndex), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getFileName(trackIndex),
                                0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the track's cached copy through the bound service or, when unbound, a DELETE
            // start intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent startIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            startService(startIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every listed group reports the item handled, even when its feature flag is off and
        // nothing happened.
        return true;
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio222205_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentActivityChecker.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, and the
     * RecyclerView and layout manager are set up before any path can call refreshListAdapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio222205_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // the stub's.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean gettingTrackInfo = false;

        // Restores the track-info and status fields, so the title and any dialog can be refilled
        // after a configuration change.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);
            infoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (infoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending =
                    savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not auto-play the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        playFirstTrack = false;
        // When the playlist manager is idle, an expanded playlist is reloaded through it, and a
        // plain one is built here from the four resource arrays. When the manager is busy, its
        // broadcasts will deliver the playlist, so only the flags are set.
        if (!Radio222205_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.wasExpanded(this,
                    R.array.Radio222205_track_types, R.array.Radio222205_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // A maximum age of 86400000 ms (24 hours) is requested normally; 0 is passed
                // instead while a track-info dialog is shown or its lookup is pending.
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
                requestPlaylistLoad(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Radio222205/radio_playlist_8";
                Playlist.PlaylistExpander tracks = pe.addTracks(this,
                        R.array.Radio222205_track_files,
                        R.array.Radio222205_track_titles,
                        R.array.Radio222205_track_descriptions,
                        R.array.Radio222205_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = getPlaylistOrder();
                tracks.repeat = Playlist.RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                playlist = tracks.build();
                refreshListAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.wasExpanded(this,
                        R.array.Radio222205_track_types, R.array.Radio222205_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            boolean savingOrExpanding = Radio222205_PlaylistManager.isExpanding(this);
            if (savingOrExpanding) {
                // An expansion already running shows the refresh progress. If the menu does not
                // exist yet, startRefreshProgress defers the request.
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = windowManager.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 makes applyToolbarColor use the theme's colours until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            // Dialog 2 shows trackInfoView. Both its button listener and its cancel listener clear
            // showingTrackInfo, so a later save does not bring the dialog back.
            case 2:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().
                        setView(trackInfoView).
                        a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            // Dialog 3 is the indeterminate wait shown during a lookup. Cancelling it cancels the
            // task and removes the dialog, so the next request builds a fresh one.
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is kept only when shareActionShown is set.
        if (shareActionShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshActionNeeded. A progress request that arrived
        // before the menu existed is replayed now that refreshItem is known.
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blink timer, cancels any pending lookup and drops the service reference, so
     * callbacks arriving later find nothing to act on.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = false;

        switch (item.getItemId()) {
            default:
                break;
            // goto_current_track only shows a toast and does not scroll.
            case R.id.goto_current_track:
                rc = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, so the rebuilt list can return to it through
            // restoreListPosition.
            case R.id.refresh:
                rc = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rc = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rc = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rc = true;
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;
            // The share text prefers the service's live title (not no_track) plus the URI when
            // shown. Without an active service it uses the playlist's current item, and finally
            // the default title.
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.isActive()) {
                    String onlineText = audioService.getCurrentTitle();
                    if (onlineText != null && onlineText.length() > 0 &&
                            !onlineText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, onlineText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShown()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getListeningToText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            DefaultTitles.getTitle(this, titleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                rc = true;
                break;
            }
            // The shuffle cases leave rc false, so the superclass also receives the item after the
            // order changes.
            case R.id.shuffle_mode_off:
                Playlist.PlaylistOrder playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                setPlaylistOrder(playlistOrder, null);
                break;
            case R.id.shuffle_mode_on:
                playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
                setPlaylistOrder(playlistOrder, null);
                break;
            case R.id.stop:
                rc = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
        }
        if (!rc) {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can scroll back to it
        // later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                break;
            // Fills the info dialog. For each field, the heading, the divider line and the text
            // appear together when the value is non-empty and are all hidden otherwise.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                        titleView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out;
                                // scrolling earlier would be limited by a view with no content
                                // height yet.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            // Picks the lookup by item type. Live streams use StreamInfoTask unless their URI
            // matches lastBadHtml, which shows empty info at once. Assets use AssetInfoTask.
            // Anything else uses HtmlInfoTask. Every path ends in showTrackInfo or in removing
            // dialog 3.
            case 3:
                final AudioItem audioItem = infoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (differsFromLastBad(audioItem.uri)) {
                            infoItem = audioItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(StreamInfo streamInfo) {
                                    // A null result from a stream is recorded, so the next request
                                    // for that URI skips the network.
                                    if (streamInfo == null) {
                                        // Remember the stream that returned no info so it is not queried again.
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, streamInfo);
                                }

                                @Override
                                public void onTrackInfoCancelled() {
                                    infoTask = null;
                                    infoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask it = new StreamInfoTask(listener);
                            infoTask = it;
                            it.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        infoItem = audioItem;
                        final TrackInfoTask.Listener listener =
                                new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfoReady(StreamInfo streamInfo) {
                                        showTrackInfo(audioItem, streamInfo);
                                    }

                                    @Override
                                    public void onTrackInfoCancelled() {
                                        infoTask = null;
                                        infoItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                }
                                            });
                                        }
                                    }
                                };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String fileName = audioItem.uri;
                                // Asset paths are joined with the playlist folder when it is set:
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                String pathName = playlist != null ? playlist.folder : null;
                                if (pathName != null && !"".equals(pathName)) {
                                    fileName = pathName + "/" + fileName;
                                }
                                AssetFileDescriptor fileDesc = getAssets().openFd(fileName);
                                task.execute(fileDesc);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
                            infoTask = htmlInfoTask;
                            htmlInfoTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code maps back to the ringtone type asked for; denied results do nothing.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }
        // The pending request is cleared whatever the outcome, including codes that were passed to
        // the superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to an expandable list: an EXPANDED status leads to a fresh expansion, and
        // SAVED reloads the file if it is no older than 24 hours.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio222205_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, infoItem);
        }
        outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The bind is skipped while already bound or while a bind is outstanding. Each receiver is
        // registered once and unregistered in onStop, so onStart and onStop stay paired.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date for a service that was already connected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio222205_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cancelling the position polling and dropping the cached title view and seek bar force
        // fresh lookups. A null trackTitleView also makes updatePlaybackUi rewrite the title when
        // the screen returns.
        if (timeView != null) timeView.removeCallbacks(progressRunnable);
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Builds the info dialog fields. With no info (null, or the StreamInfo.empty() instance) only
     * the item title is shown. Otherwise the stream title follows the item title after a blank
     * line, and the status block lists online state, current and unique listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are always cleared.
     */
    private static void setTrackInfo(Radio222205 activity, AudioItem audioItem,
                                     StreamInfo streamInfo) {
        if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            activity.trackInfoTitle = audioItem.title;
            activity.trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            if (streamInfo.getStreamTitle().length() > 0) {
                activity.trackInfoTitle = audioItem.title + newLine +
                        newLine + streamInfo.getStreamTitle();
            } else {
                activity.trackInfoTitle = audioItem.title;
            }
            activity.trackInfoShoutcast = (activity.getString(
                    streamInfo.online != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) +
                    newLine +
                    activity.getString(R.string.metadata_current_listeners,
                            streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                    activity.getString(R.string.metadata_peak_listeners,
                            streamInfo.peakListeners) + newLine +
                    activity.getString(R.string.metadata_max_listeners,
                            streamInfo.maxListeners) + newLine +
                    activity.getString(R.string.metadata_bitrate,
                            streamInfo.bitrate));
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from lookup callbacks. The dialog swap is posted through the handler, which removes
     * the wait dialog, fills the fields, resets the scroll to the top and shows dialog 2. infoItem
     * is cleared first, so a save taken now does not restart the lookup.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    Radio222205.setTrackInfo(Radio222205.this, audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies playlist-manager results to this screen. syncPlaylists is computed before the
     * playlist field is replaced, so it reflects whether the service held nothing or the previous
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist always gets repeat OFF and the persisted order. It is then synced
            // into the service, shown in the list and saved back to file.
            if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncPlaylists = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist loadedPlaylist =
                        Radio222205_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    Radio222205.syncServicePlaylist(Radio222205.this, playlist);
                    refreshListAdapter();
                    savePlaylistToFile();
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            Radio222205.startTimeBlink(Radio222205.this);
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so expansion from the resource arrays starts
                // instead.
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncPlaylists = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistOrder();
                Playlist loadedPlaylist =
                        Radio222205_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    Radio222205.syncServicePlaylist(Radio222205.this, playlist);
                    refreshListAdapter();
                    if (syncPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the status extra names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A background of -1 means no swatch colour, so the controls keep their current
        // background; the foreground is applied either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Before Android M no runtime check exists, so the permission is treated as held.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean canWrite = Settings.System.canWrite(this);
            canWriteSettings = canWrite;
        }
        return canWriteSettings;
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml: with lastBadHtml "u1", "u2" gives
     * true and "u1" gives false.
     */
    private boolean differsFromLastBad(String url) {
        boolean rc = (url != null && !url.equals(lastBadHtml));
        return rc;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the saved file, accepting it only if it is no older than
     * maxAgeMillis.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.LOAD", null, this,
                Radio222205_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the request first, so both the permission callback and the rationale dialog can find
     * it. Without storage permission, the rationale dialog or the system prompt runs with the same
     * request code. With it, the sound is set at once and the pending values are cleared.
     */
    private void requestSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        boolean permissionGranted = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!permissionGranted) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio222205.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        String rc = getString(resId);
        return rc;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The playlist is published through setCurrentPlaylist before the SAVE intent starts, so the
     * manager finds it when it handles the action.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.SAVE", null,
                this, Radio222205_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        Radio222205_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is requested and this screen's playlist is the
        // service's; play is shown in every other case.
        playing = (playing && isPlaybackActive());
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
     * -1 takes the icon colour from the toolbar theme's text colour. The accent is derived from
     * the theme when it resolves and otherwise equals the icon colour. The play, pause and stop
     * icons are tinted, and the title and time text are recoloured.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
            }
        } else {
            iconColor = color;
        }
        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, toolbarTheme), iconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // With no fully visible row the position falls back to 0. commit writes synchronously,
            // so the values are stored before the activity goes further.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The same click listener serves both buttons; callers tell them apart by the button constant
     * passed as which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).a(clickListener).b(clickListener).
                setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a rapid series of messages replaces the current text instead
            // of queuing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static void stopTimeBlink(Radio222205 activity) {
        // Stops blinking and forces the time visible, but only when the time view has been found.
        if (activity.blinkTimer != null && activity.timeView != null) {
            activity.blinkTimer.stop();
            activity.timeView.setVisibility(View.VISIBLE);
        }
    }

    private static void startTimeBlink(Radio222205 activity) {
        if (activity.blinkTimer != null) {
            activity.blinkTimer.start();
        }
    }

    private static void resetProgress(Radio222205 activity) {
        // Looks the seek bar up again if onStop cleared it, then resets the bar and the text to
        // zero.
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null) {
            activity.seekBar.setProgress(0);
        }
        activity.setTimeText("0:00");
    }

    /**
     * Redraws the controls from the service, but only for this screen's playlist. An active
     * service supplies the title (only when the title view was cleared), the time, and restarts
     * polling while playing; an inactive one shows "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressRunnable);
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isPlaybackActive() {
        // True only when a service is bound and its playlist matches ours by isSameAs; the
        // receivers and controls use this to ignore other playback.
        boolean active = (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
        return active;
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String timeText) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its position. If the service's
     * playlist differs in content, the method returns without handing anything over. Otherwise the
     * current index is recovered from the service's list, or, when that no longer matches the
     * current item, by searching the new list first by item and then by URI. The playback state is
     * copied before the service receives the new list.
     */
    private static void syncServicePlaylist(Radio222205 activity, Playlist playlist) {
        if (activity.audioService != null && playlist != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.init();
                if (!audioServicePlaylist.equals(activity.playlist)) {
                    if (!audioServicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int currentListIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentListIndex == -1 ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(currentListIndex),
                                    activity.audioService.getCurrentItem())) {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentListIndex = playlist.indexOf(currentItem);
                            if (currentListIndex == -1) {
                                currentListIndex = playlist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            currentListIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentListIndex)) {
                        playlist.setCurrentIndex(currentListIndex);
                    }
                }
                playlist.playerState = activity.audioService.getPlaybackState();
            }
            activity.audioService.setPlaylist(playlist);
            activity.audioService.playerType = 3;
        }
    }

    /**
     * Parks the request and offers the system screen for managing write settings for this package.
     * The result returns to onActivityResult with code 50; declining or cancelling clears the
     * parked request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Uri packageUri = Uri.parse("package:com.galrara.ritmo957cubaton");
                                Intent permissionIntent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(packageUri);
                                startActivityForResult(permissionIntent,
                                        REQUEST_WRITE_SYSTEM_SETTINGS);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Seeds the manager with an empty playlist carrying the key, source, order, repeat mode and
     * owner class, then sends the resource array ids and asks for a save after expanding. The
     * result comes back as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222205.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio222205_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Radio222205/radio_playlist_8";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.order = getPlaylistOrder();
        pe.repeat = Playlist.RepeatMode.OFF;
        pe.ownerClass = getClass().getName();
        Radio222205_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio222205_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio222205_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio222205_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio222205_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_DATA_FILENAME);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position. A pending auto-play track or playFirstTrack starts only if the service is
     * stopped, or paused on a different playlist, so a track already running is not interrupted.
     */
    private void refreshListAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio222205);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingList = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrack) {
                boolean playingList = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingList)) {
                    playTrack(0);
                }
            } else {
                // Without any pending auto-play request the method returns here, leaving
                // playFirstTrack as it is.
                return;
            }
            playFirstTrack = false;
        }
    }

    private void restoreListPosition() {
        // Scrolls to the index saved by saveListPosition, or to the top when none was saved.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the order to both our playlist and the service's (the local variable shadows the
     * field). It then persists the order under "PLAYLIST_MODE", which getPlaylistOrder reads back.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder playlistOrder, String message) {
        if (playlist != null) {
            playlist.order = playlistOrder;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.order = playlistOrder;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.PlaylistOrder getPlaylistOrder() {
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        // The persisted order wins; valueOf throws on a stored name that is no longer a
        // PlaylistOrder constant. Without a stored value the order falls back to our playlist,
        // then the service, then SEQUENTIAL.
        Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Sets the mode on the service and on our playlist and persists it under "REPEAT_MODE"; a
     * message toast is shown only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private static String getEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and for ringtones a phone radio. The first failure shows its own toast; success hands the
     * item, folder and type to SetRingtoneService.
     */
    private void setTrackAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasCellularNetwork() ||
                                ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a cellular radio.
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With no refresh item yet, the request is recorded in startProgressPending so
     * onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a stale request is not replayed when the menu is next
     * built.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Moves the playlist cursor, then plays through the service only if both the adapter row and
     * the service exist. When not yet bound, the same intent is reused to bind. The title view is
     * cleared so updatePlaybackUi writes the new title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (listAdapter != null ? (AudioItem) listAdapter.getItem(trackIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
}
