/*
 * Runs a radio playlist screen that builds or loads a list of tracks, shows it in a RecyclerView
 * and drives playback by sending intents to a bound AudioService. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes both. Service broadcasts update the
 * title, elapsed time, play/pause buttons and list rows, while playlist manager broadcasts replace
 * the playlist after a load or expansion. The fields playlist, audioService, autoPlayIndex and
 * refreshOnStart are shared by onServiceConnected and refreshAdapter; whichever of the two first
 * has both a playlist and a service consumes the pending auto-play. Context menu entries lead to
 * ringtone setting through a chain of permission prompts, sharing, cache downloads and a
 * two-dialog track info lookup.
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

public class Radio265090 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable passes it this
     * activity and the string "material" to decide whether the parent screen can be reached.
     */
    private static ParentActivityChecker parentResolver = new ParentActivityChecker();

    /**
     * Assigned in onCreate before anything else reads it; playTrack, the receivers and onClick
     * call getAdapter on it without a null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Holds the last foreground swatch reported by onToolbarSwatchReady, which also paints it
     * behind the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Mirrors the last text given to setTrackTitle, even when the title view is missing; it is
     * saved as "StatusText", and the Stopped and now-playing branches compare it with
     * R.string.no_track to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Set only by cacheConnection; the context menu cache actions fall back to starting
     * AudioCacheService with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * onStop cancels it with interruption and drops the reference, so a running sync stops at its
     * next isCancelled check.
     */
    private AudioCacheSyncTask cacheTask;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in every onPause.
     */
    private boolean retainingConfig;
    /**
     * -1 means no station chosen yet; onCreate then asks DefaultTitles for a default id, which the
     * share actions use for their fallback text.
     */
    int stationId = -1;
    /**
     * When true, the first of onServiceConnected or refreshAdapter to see both a playlist and a
     * service starts track 0; both clear it afterwards, and onCreate resets it to false.
     */
    private boolean refreshOnStart;
    /**
     * Non-null only while the options menu keeps the refresh entry; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingCacheTask;

    /**
     * -1 means nothing is pending; otherwise it holds request code 1, 2 or 3 while the rationale
     * dialog, the system settings screen or the permission prompt is open.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name it stores the track position that the pending request will set; -1 means
     * none, and onActivityResult only resumes when both pending fields are set.
     */
    private int pendingRingtoneType = -1;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private Playlist playlist;

    /**
     * Obtained in onCreate; the three receivers are registered on it in onStart and unregistered
     * in onStop, so it must exist before onStart.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Looked up lazily in the Stopped branch and set back to null in onStop; while it is null,
     * progress updates touch only the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; it also serves as the handler view on which
     * progressUpdater is posted and removed.
     */
    private TextView currentTimeView;

    /**
     * A null value also acts as a flag: updatePlaybackState rewrites the title only while this is
     * null, and playTrack and onStop clear it so the next update shows the new track's title.
     */
    private TextView titleView;

    /**
     * One Toast reused by showToast, so a quick second message replaces the text of the first
     * instead of queueing behind it.
     */
    private Toast toast = null;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * 0xDFFFFFFF is white with alpha 0xDF (223 of 255, about 87%); applyToolbarColor replaces both
     * colours from the theme or from the swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack binds again with
     * its own intent when this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time while a
     * connection is still pending; onStop clears it only when the service was bound.
     */
    private boolean serviceBinding = false;

    /**
     * These five flags gate the context menu entries and the share action; the ringtone,
     * notification, alarm and share groups are neither added nor handled while their flag is
     * false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareActionAllowed = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * progressBlinker flips this on each run, so the time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the thread that built the activity; track
     * info results are routed through it before any dialog is touched.
     */
    private final Handler handler = new Handler();

    /**
     * Captured from the default display in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Filled from the "AutoPlayTrack" extra only on a fresh launch and consumed once, then reset
     * to -1, by onServiceConnected or refreshAdapter.
     */
    private int autoPlayIndex = -1;

    /**
     * Handles the AudioService binding requested in onStart and playTrack; it adopts or supplies
     * the playlist and then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service object is fetched through the binder's service field; later steps check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Refreshing first brings the title, time and buttons in line with a session that was
            // already running before this screen bound.
            updatePlaybackState();

            // A paused session on this playlist restarts the time view blinking, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no tracks receives this screen's playlist without starting
                // playback, so the play buttons and auto-play decide when sound starts.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds an equivalent playlist, its instance replaces
                    // ours and goes to the adapter, so the rows show the service's current index
                    // and state; a different playlist in the service is left alone.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // An explicit auto-play index wins over refreshOnStart, and both are cleared so a
                // later refreshAdapter call does not start playback a second time.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    refreshOnStart = false;
                } else if (refreshOnStart) {

                    playTrack(0);

                    refreshOnStart = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding; on connect it points the service at its data file
     * and asks it to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio265090_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // A disconnect drops the pending loader along with the bound flag.
            pendingCacheTask = null;
        }
    };

    /**
     * Each run reads blinkVisible, shows or hides the time view accordingly and flips the flag, so
     * successive runs alternate visible and invisible. It is started on Paused and stopped on
     * Preparing, Playing, Stopped and in onDestroy, and every stop in the receiver also forces the
     * view visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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

    /**
     * Reads the service position once per run and reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends on its own after a pause or stop. A position of -1
     * sends -1 to the seek bar and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The repost goes onto the seek bar when it exists and onto the time view
                    // otherwise; updatePlaybackState removes pending runs from the time view
                    // before posting a new one.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio265090.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio265090.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Translates service broadcasts into UI updates; every broadcast is ignored while the service
     * is not playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");

                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws on an unknown name and on null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // While preparing, the pause button is shown, blinking stops, the seek bar
                    // returns to 0 and the time reads "0:00", ready for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar is looked up here because onStop clears it, and the reset to
                    // zero needs it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it currently shows the "no track"
                        // text, so that message survives a stop while a track name does not.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    case Playing:
                        // updatePlaybackState restarts the once-a-second progress loop, which
                        // ended when the service stopped playing.
                        updatePlaybackState();

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        // Passing false shows the play button, and the blinker marks the frozen
                        // time while paused.
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws all rows so per-row indicators match the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which moves the seek bar to the
                    // start.
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. With a stopped service
                // and a title other than "no track", the text is replaced by an empty string so
                // stale metadata does not return after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // The error message replaces the title only when the extra is present.
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Reacts to the playlist manager service: it adopts a loaded or expanded playlist, falls back
     * to expanding when loading fails, and hides the refresh spinner on an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the old playlist;
                // it is true when the service has no playlist or an equivalent one, and false when
                // there is no service.
                boolean playlistIsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is forced to OFF on every load, while the order comes from
                // getPlaylistMode, so a saved shuffle setting is reapplied.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                // The manager hands the result over through a static field rather than the intent;
                // a null result leaves the current playlist untouched.
                Playlist p = Radio265090_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    // Syncing before refreshAdapter lets the rows draw with the service's current
                    // track index and player state.
                    syncPlaylist(playlist);

                    refreshAdapter();

                    // The loaded playlist is written back at once through a SAVE request to the
                    // manager.
                    savePlaylist();

                    // Only a service that was playing this playlist, or none, is switched to the
                    // new instance, so another screen's playback is not replaced.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackState();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the playlist is rebuilt from the resource arrays; the result
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, but without an explicit save, because the
                // expand request already asks the manager to save after expanding.
                boolean playlistIsCurrent = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistMode();

                Playlist p = Radio265090_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is hidden even when no playlist was handed over.
                hideRefreshAction();
            } else if (!"com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // STATUS must name a PlaylistStatus constant, as valueOf throws otherwise;
                    // only ERROR_EXPANDING reaches a handler.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles cache records with the playlist on a background thread and reports whether any
     * record changed; owner must be set before execute, since every field is read through it.
     * Finished entries whose file is absent become unfinished, downloaded entries become finished
     * or NONE, queued ones are downloaded, and the entry the service is playing gets PLAYING,
     * STREAMING or PAUSED.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Radio265090 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both flags come from the same connectivity check: online guards the file
                // existence tests and canDownload guards queued downloads.
                boolean online = NetworkState.isConnected();
                boolean canDownload = NetworkState.isConnected();

                if (owner.audioService != null) {
                    boolean playerIsCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so no entry here matches as current.
                    AudioItem currentItem = playerIsCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked every iteration so cancel(true) from onStop ends the loop before
                        // the next item.
                        if (isCancelled()) { break; }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) { continue; }

                        // The item's uri is the key for every cache lookup and status update in
                        // this loop.
                        String filename = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);

                        if (owner.audioCacheService.containsItem(filename)) {

                            CacheItem cacheItem = owner.audioCacheService.getItem(filename);

                            if (cacheItem.finished) {
                                boolean exists = false;
                                // exists stays false when offline or when the record has no file
                                // name, and in both cases the finished entry is marked unfinished.
                                if (online && owner.audioCacheService != null && cacheItem.file != null && cacheItem.file.length() > 0) {
                                    File file = new File(owner.audioCacheService.getItemPath(cacheItem.file));
                                    exists = file.exists();
                                }

                                if (!exists) {
                                    owner.audioCacheService.setItemFinished(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (online && owner.audioCacheService != null && cacheItem.file != null && cacheItem.file.length() > 0) {
                                    File file = new File(owner.audioCacheService.getItemPath(cacheItem.file));
                                    exists = file.exists();
                                }

                                if (exists) {
                                    owner.audioCacheService.setItemFinished(filename, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries start downloading only when connected, and only for
                            // cacheable items that are not live streams.
                            if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.download(item.uri);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!playerIsCurrent || !isCurrent) {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track gets its mark from the live service whether or not it
                        // had a cache record; a service that is neither playing nor paused leaves
                        // the mark unchanged.
                        if (playerIsCurrent && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service there is no current track, so only the file reconciliation
                    // runs.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) { break; }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item == null) { continue; }

                        String filename = item.uri;

                        if (owner.audioCacheService.containsItem(filename)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(filename);

                            if (cacheItem.finished) {
                                boolean exists = false;
                                if (online && owner.audioCacheService != null && cacheItem.file != null && cacheItem.file.length() > 0) {
                                    File file = new File(owner.audioCacheService.getItemPath(cacheItem.file));
                                    exists = file.exists();
                                }

                                if (!exists) {
                                    owner.audioCacheService.setItemFinished(filename, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (online && owner.audioCacheService != null && cacheItem.file != null && cacheItem.file.length() > 0) {
                                    File file = new File(owner.audioCacheService.getItemPath(cacheItem.file));
                                    exists = file.exists();
                                }

                                if (exists) {
                                    owner.audioCacheService.setItemFinished(filename, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;

        }

        @Override
        protected final void onPostExecute(Object result) {
            // AsyncTask calls this on the main thread; a true result redraws the rows unless the
            // task was cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * If the menu already holds the refresh item, its action view expands now; otherwise
     * progressWhenReady records the request so onCreateOptionsMenu can expand it once the menu
     * exists.
     */
    private void showRefreshAction() {
        boolean startWhenReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the action view and drops any deferred request, so a later menu creation does not
     * show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Saved and restored as "StartProgressWhenActionReady" so a spinner requested before a
     * rotation reappears in the new menu.
     */
    private boolean progressWhenReady;

    /**
     * Hands the manager an empty playlist carrying this screen's key, order and owner class, then
     * asks it to fill that playlist from the resource arrays named in the intent.
     * setCurrentPlaylist runs before startService so the service finds the playlist when the
     * EXPAND action arrives; the outcome comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio265090_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);

        expander.key = "Radio265090/radio_playlist_0";

        expander.source = Playlist.PlaylistSource.AUTOMATIC;

        expander.order = getPlaylistMode();
        expander.repeat = Playlist.RepeatMode.OFF;

        expander.ownerClass = this.getClass().getName();

        Radio265090_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio265090_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio265090_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio265090_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio265090_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio265090_playlist.json");
        // The manager is asked to save right after expanding, which is why the EXPANDED branch of
        // the receiver does not request a save.
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays up until the receiver handles PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as the click, context menu and item
     * listener, and afterwards only swaps in the current playlist. Then it restores the list
     * scroll position and consumes a pending auto-play when both a playlist and a service exist;
     * without one of them nothing is consumed, so onServiceConnected can act later.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio265090));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped or paused on another playlist, so
                // an active session, or a paused one on this playlist, is not interrupted. The
                // index is cleared even when nothing is started.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else {
                // Without an auto-play request, a false refreshOnStart ends the method and leaves
                // refreshOnStart untouched.
                if (!refreshOnStart) {
                    return;
                }

                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
            }

            // Reached after either branch, so a refresh start is attempted at most once.
            refreshOnStart = false;
        }
    }

    /**
     * Marks the track as current in the local playlist first, even if playback cannot start, so
     * the rows reflect the choice. Playback needs the adapter item at that index and a service
     * object; the play intent carries the index, and the service receives this playlist with
     * auto-start off.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);

        audioService.playerType = 3;

        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

        intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);

        startService(intent);

        // Clearing the cached title view makes the next updatePlaybackState write the new track's
        // title.
        titleView = null;

        // When not yet bound, the play intent doubles as the bind intent; onServiceConnected then
        // refreshes the UI, otherwise it is refreshed immediately.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackState();
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // Mode 0 is Context.MODE_PRIVATE; PLAYLIST_MODE and REPEAT_MODE live in this file.
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", 0);
    }

    /**
     * The saved PLAYLIST_MODE comes first; without one, the playlist's order, then the service's.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        String savedOrder = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        // The saved text must be the name of a PlaylistOrder constant, since valueOf throws on any
        // other string.
        Playlist.PlaylistOrder playlistMode = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.order;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistOrder();
            } else {
                // With no saved order, playlist or service, the order defaults to SEQUENTIAL.
                playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * The gate used by the receivers and the controls: true only when a service and a playlist
     * exist and the service's playlist is equivalent to this one by isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Runs a fixed sequence of checks, and the first that fails shows a toast and returns:
     * external storage mounted, a playlist present, a valid index with an item, not a live stream,
     * and telephony present when type 1 (RingtoneManager.TYPE_RINGTONE) is requested. It then
     * hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // The storage and live-stream messages name the sound type through
            // getRingtoneTypeName, which throws for any type other than 1, 2 or 4.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;

        // isValidIndex guards getItem, so an out-of-range position ends in the "could not get
        // selected item" toast.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(intent);
    }

    /**
     * Maps RingtoneManager constants to labels: TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4). Any other value throws IllegalArgumentException; for example 3 gives
     * "Invalid type: 3".
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != 4) {
            switch (ringtoneType) {
                case 1:
                    resId = R.string.ringtone;
                    break;

                case 2:
                    resId = R.string.notification_sound;
                    break;

                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the Toast is created once with empty text and then
        // reused with new text.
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

    /**
     * Looks the view up on first use and caches it; when the layout lacks the view, the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Shows pause and hides play when the argument is true, and does the reverse otherwise. The
     * argument is forced to false unless the service is playing this playlist, so a session on
     * another playlist leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean visible) {
        visible = visible && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is on this playlist. For an active service it writes the
     * title (only when the title view was cleared), the position and the buttons, and restarts the
     * progress loop while playing; an inactive service just shows "0:00".
     */
    private void updatePlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasItem = audioService.isActive();
            if (hasItem) {
                if (titleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Pending runs are removed before a new one is posted, so repeated calls
                        // keep a single once-a-second loop instead of stacking several.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view lookup so the text survives in saved state even when the title
        // view is absent.
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds share text from the item's fields and wraps it in R.string.listening_to. For example,
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a shown uri is
     * appended after a space. Without a title the uri alone is used, and a null item formats an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isUriShown()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += item.uri;
                }

                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * The track whose info is being fetched; onPrepareDialog(3) reads it, and it is saved as
     * "GettingTrackInfo" so a lookup resumes after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog (id 2) is meant to be up; onPrepareDialog fills the dialog only
     * when it is set, and onCreate loads the playlist with a max age of 0 when it is restored as
     * true.
     */
    boolean showingTrackInfo;
    // Stream address whose metadata lookup last failed; it is not queried again.
    volatile String lastBadHtml;
    /**
     * The trackInfo strings feed the five sections of dialog 2 and are saved and restored so a
     * recreated dialog shows the same text; fillTrackInfo sets artist, album and year to empty,
     * which hides those sections.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The description scroll offset, reapplied after the dialog is laid out; it is reset to 0 each
     * time new info is shown.
     */
    int trackInfoScrollY;

    /**
     * A null uri yields false, which onPrepareDialog treats like a known bad address and skips the
     * lookup.
     */
    private boolean isDifferentFromLastBad(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Listener for live stream lookups; it remembers the stream address when no usable info came
     * back and then shows the dialog anyway.
     */
    private static class TrackInfoListener implements TrackInfoTask.Listener {
        final AudioItem item;
        final Radio265090 activity;

        public TrackInfoListener(Radio265090 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoReady(StreamInfo track) {
            // Compared by identity, so only the very object returned by StreamInfo.empty() counts
            // as an empty result.
            if (track == null || track == StreamInfo.empty()) {
                activity.lastBadHtml = item.uri;
            }

            activity.showTrackInfo(item, track);
        }
    }

    /**
     * Listener for asset and web lookups; unlike the stream listener it records no failed address.
     */
    private static class TrackInfoReadyHandler implements TrackInfoTask.Listener {
        final AudioItem item;
        final Radio265090 activity;

        public TrackInfoReadyHandler(Radio265090 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoReady(StreamInfo track) {
            activity.showTrackInfo(item, track);
        }
    }

    /**
     * The lookup fields are cleared at once, and the dialog work is posted to the handler so it
     * runs on the activity's thread whichever thread delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo track) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one with a new cancel listener.
                    Radio265090.this.removeDialog(3);

                    // The fields must be filled before showDialog(2), because onPrepareDialog
                    // copies them into the views.
                    Radio265090.this.fillTrackInfo(item, track);

                    Radio265090.this.trackInfoScrollY = 0;
                    Radio265090.this.showingTrackInfo = true;
                    Radio265090.this.showDialog(2);

                    Radio265090.this.isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * True when Playlist.wasExpanded reports that the resource tracks need expanding; it gates
     * saving in onStop and reloading in onRestart, and it is saved with the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age in milliseconds;
     * the reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which the receiver answers
     * with an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.action.LOAD", null, this, Radio265090_PlaylistManager.class);

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio265090_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * With real stream info, the title becomes the item title, a blank line and the stream title
     * (for example "Show", newline, newline, "Live Hour"), and trackInfoShoutcast gets five lines:
     * online status, current and unique listeners, peak, maximum and bitrate. Otherwise only the
     * item title is used and the empty trackInfoShoutcast hides that section.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo track) {
        String shoutcast;
        if (track != null && track != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = track.getStreamTitle().length() > 0 ? item.title + newline + newline + track.getStreamTitle() : item.title;

            // A nonzero online value selects the online status text, and zero selects offline.
            shoutcast = this.getString(track.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    this.getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newline +
                    this.getString(R.string.metadata_peak_listeners, track.peakListeners) + newline +
                    this.getString(R.string.metadata_max_listeners, track.maxListeners) + newline +
                    this.getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Returns "radio_event": the lower-cased "Radio" followed by "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Posted when an asset cannot be opened: it replaces the progress dialog with an info dialog
     * built only from the item's own fields.
     */
    private static class ResetTrackRunnable implements Runnable {
        final Radio265090 activity;
        final AudioItem item;

        public ResetTrackRunnable(Radio265090 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(3);

            activity.fillTrackInfo(item, StreamInfo.empty());

            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared with no pending item; it removes the progress dialog and
     * shows an error toast.
     */
    private static class ShowTrackInfoErrorRunnable implements Runnable {
        final Radio265090 activity;

        public ShowTrackInfoErrorRunnable(Radio265090 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(3);

            Toast.makeText(activity, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to 0, and scrolls the
     * list there; saveScrollPosition writes that value.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The playlist goes to the manager through the static field before the SAVE request is
     * started, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.action.SAVE", null, this, Radio265090_PlaylistManager.class);

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio265090_playlist.json");

        Radio265090_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the player state name and current index; commit writes synchronously before the method
     * returns.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, which may be the same
     * object, and persists it as PLAYLIST_MODE so getPlaylistMode prefers it later.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder ordering, String toast) {
        if (playlist != null) {
            playlist.order = ordering;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.order = ordering;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", ordering.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist and persists it as REPEAT_MODE; an
     * empty or null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode modeIn, String toast) {
        Playlist.RepeatMode mode = modeIn;

        if ((audioService != null)) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The parameter shadows the field of the same name, and the callers pass that field. When the
     * service holds a different but equivalent playlist, the current index is carried over: the
     * service's index is kept if it still matches the service's current item, otherwise the item
     * is looked up by identity and then by uri. For example, service index 3 whose track sits at 5
     * here sets index 5.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }

        Playlist p = audioService.getPlaylist();
        if (p != null) {
            Playlist.init();
            if (!p.equals(this.playlist)) {
                if (!p.isSameAs(playlist)) {
                    // A service playing an unrelated playlist is left alone: the method returns
                    // before copying state or replacing the service's playlist.
                    return;
                }

                int index = p.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        index = playlist.indexOf(item);
                        if (index == -1) {
                            index = playlist.indexOfFile(item.uri);
                        }
                    } else {
                        index = -1;
                    }
                }

                // The lookups may fail and give -1, so only a valid index is applied.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }

            playlist.playerState = audioService.getPlaybackState();
        }

        // Reached when the service had no playlist, the same object or an equivalent one, so the
        // service ends up holding this playlist in each of those cases.
        audioService.setPlaylist(playlist);

        audioService.playerType = 3;
    }

    /**
     * -1 means "use the theme": the toolbar theme's text colour becomes activeColor, and a missing
     * theme leaves activeColor unchanged. Since -1 is the bit pattern of opaque white
     * (0xFFFFFFFF), that colour selects the theme path. The result tints the play, pause and stop
     * icons with SRC_IN and colours the title and time text.
     */
    private void applyToolbarColor(int overrideColor) {
        if (overrideColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                android.content.res.TypedArray style = ThemeUtils.getStyle(this, theme);
                int color = ThemeUtils.getTextColor(style);
                overrideColor = activeColor = color;
            }
        } else {
            activeColor = overrideColor;
        }

        accentColor = activeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            android.content.res.TypedArray color = ThemeUtils.getStyle(this, theme);
            // The accent is derived from the theme style with activeColor as the fallback.
            accentColor = ThemeUtils.getAccentColor(color, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports that
        // the device has none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Codes 1 to 3 serve both as permission request codes and as the selector for the sound type
     * in checkPermissionAndSetRingtone; 50 identifies the return from the system write-settings
     * screen.
     */
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected boolean isParentReachable() {
        return parentResolver.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the request so a later callback can finish it. Without the storage permission it
     * either shows a rationale dialog and then asks, or asks directly, and the answer arrives in
     * onRequestPermissionsResult under the same code. With the permission, code 1, 2 or 3 sets a
     * ringtone, notification or alarm sound (type 4) at once and clears the pending state.
     */
    private void checkPermissionAndSetRingtone(int code, int index) {
        pendingRequestCode = code;
        pendingRingtoneType = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (shouldExplain) {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode was just set from code, so the prompt reuses
                                // the same request code.
                                ActivityCompat.requestPermissions(Radio265090.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        Radio265090.this.pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing the rationale drops the pending request
                                // so a later settings return does not resume it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        code);
            }
        } else {
            switch (code) {
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Remembers the request, then offers to open the system write-settings screen for this
     * package; onActivityResult with code 50 resumes the request once writing is allowed.
     */
    private void requestWriteSettingsPermission(final int code, final int index) {
        pendingRequestCode = code;
        pendingRingtoneType = index;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 (M) there is no separate grant, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * onClick is handed to both a and b, and it branches on its which argument; cancelling the
     * dialog goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .a(onClick)
                .b(onClick)
                .setOnCancelListener(onCancel);
        Dialog dialog = builder.create();

        dialog.show();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters: the controls stub must be inflated before the buttons are looked up, the
     * RecyclerView must exist before refreshAdapter, and saved state is read before deciding
     * whether to load, expand or build the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio265090_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();

            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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

        if (stationId == -1) {
            stationId = DefaultTitles.getDefaultId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            // Restores the track info dialog state and the title; these keys must match the ones
            // written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The key "LastBad7Html" must stay identical to the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after a rotation does not
        // replay the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        refreshOnStart = false;

        // While the manager is already loading or expanding, no new request is made and the result
        // arrives through the receiver; the flags are computed only on a fresh start because saved
        // state already restored them.
        if (Radio265090_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                needRefreshAction =
                        Playlist.wasExpanded(this, R.array.Radio265090_track_types, R.array.Radio265090_track_files);
            }

            if (Radio265090_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio265090_track_types, R.array.Radio265090_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 0 is passed while the info dialog is showing or a lookup is pending; otherwise
                // the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                // Tracks that need no expansion are built directly from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio265090/radio_playlist_0";

                expander = expander.addTracks(this, R.array.Radio265090_track_files, R.array.Radio265090_track_titles, R.array.Radio265090_track_descriptions, R.array.Radio265090_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;

                expander.order = getPlaylistMode();
                expander.repeat = Playlist.RepeatMode.OFF;

                expander.ownerClass = this.getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text colour until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    /**
     * The share item is kept, shown as an action with its icon, only when shareActionAllowed is
     * set. The refresh item is kept only when needRefreshAction is set, and a spinner requested
     * before the menu existed is shown now through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items not handled here, or handled with processed set to false, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshAdapter can restore it
                // when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // Without a playlist the repeat entries are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;

            case R.id.share:
                String nowPlaying = "";

                // Share text precedence: the active service's title (ignored when it equals "no
                // track") plus the item uri when shown, then the playlist's current item, and
                // finally the station's default title.
                if ((audioService != null && audioService.isActive())) {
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

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, DefaultTitles.getTitle(this, stationId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);
                break;

            case R.id.shuffle_mode_off:
                // The order is changed, yet processed stays false, so the superclass also receives
                // the shuffle item.
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                processed = false;
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the track position and the group id selects the action; a position of -1
     * or an unknown group goes to the superclass. Groups 1 to 4 and 6 are the ones
     * onCreateTrackContextMenu adds.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();

        int position;

        position = item.getItemId();
        if (position != -1) {
            switch(groupId) {
                case 1:
                    if (ringtoneAllowed) {
                        // Setting any sound type needs the write-settings grant first, and then
                        // the storage permission.
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                String nowPlaying = buildNowPlayingText(item1);

                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, DefaultTitles.getTitle(this, stationId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            pendingTrackItem = item1;
                            // Dialog 3 is the progress dialog, and its onPrepareDialog starts the
                            // lookup for pendingTrackItem.
                            Radio265090.this.showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the play and load
                            // PendingIntents apart, since PendingIntents with the same request
                            // code and an equal intent would be shared.
                            int play_request = RequestCodes.next();

                            Playlist playlist1 = Radio265090.this.playlist;
                            String title = item1.title;
                            Intent play_intent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, Radio265090.this, AudioService.class);
                            play_intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
                            play_intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);

                            if (playlist1 != null) {
                                String id = playlist1.id;
                                play_intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", id);
                            }

                            play_intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio265090_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                play_intent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio265090_PlaylistManager.createLoadIntent(Radio265090.this, "Radio265090_playlist.json");
                            play_intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pending_play_intent = PendingIntent.getService(this, play_request, play_intent, 0);
                            if (pending_play_intent != null) {
                                if (audioCacheService != null) {
                                    // The cache service receives the pending play intent for use
                                    // with the download; when it is not bound, it is started with
                                    // an AUTOPLAY DOWNLOAD intent carrying the same pending
                                    // intent.
                                    audioCacheService.downloadItem(item1.uri, false, true, pending_play_intent);
                                } else {
                                    Intent caching_service_intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    caching_service_intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item1.uri);
                                    caching_service_intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                    caching_service_intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pending_play_intent);
                                    startService(caching_service_intent);
                                }

                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            // A plain download without auto-play: through the bound service when
                            // there is one, otherwise by starting the service with a DOWNLOAD
                            // intent.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(item1.uri);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it this entry does
                        // nothing.
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            if (item1 != null) {
                                audioCacheService.cancelDownload(item1.uri);
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean paused = false;

                        // For the track currently loaded from this playlist, playback is reset and
                        // its cached size set to 0; for any other track only the size is reset,
                        // and only when the cache service is bound. The rows are redrawn only if
                        // something was done.
                        if ((playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getFileName(position), 0);
                            }
                            paused = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getFileName(position), 0);
                            paused = true;
                        }

                        if (paused) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Groups 14 and 15 both start the chosen track.
                    playTrack(position);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    if ((audioService != null && playlist != null)) {
                        // Pause and stop act only on the track the service currently holds from
                        // this playlist.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null && playlist != null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Adds nothing for a missing playlist or an invalid position. Each entry uses the track
     * position as its item id so onContextItemSelected can recover it; the ringtone entry also
     * needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed) {
            if (hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio265090_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the user returns from the settings screen, a granted write permission resumes the
        // stored request, which may still prompt for storage; a refusal drops it.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go to
     * the service only when it plays this playlist; otherwise they just move the local current
     * index and redraw. Shuffle toggles the order, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);

                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.playPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistOrder current = getPlaylistMode();

            if (current == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist or a null repeat mode counts as OFF, so the first tap selects
            // ONE_TRACK.
            Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (current) {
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

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent and BIND_AUTO_CREATE so the service is created if needed;
        // serviceBinding stops a second bind while the first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is null here after onStop, so it is created and registered again on every
        // start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio265090.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the binding completes on a first start, when audioService is still null and
        // nothing happens; onServiceConnected refreshes again later.
        updatePlaybackState();
    }

    /**
     * Only expandable playlists are refreshed on return: status EXPANDED triggers a new expansion
     * and SAVED a load with a one-day (86,400,000 ms) age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Radio265090_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // The playlist is saved only while the manager is not already saving or expanding.
            if (!Radio265090_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens only for a completed binding; the flags are cleared so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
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

        // Ends the progress loop posted on the time view, and clears the cached views so they are
        // looked up again after restart.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running info lookup, stops the blinker and drops the service reference before
     * the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll position and player state on every pause lets refreshAdapter restore
        // the position next time.
        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keys written here are read back in onCreate. The scroll offset is taken from the live dialog
     * view only while the info dialog shows; otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is saved as
     * "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup, and dialog 2
     * shows the info in trackInfoView. Dialogs shown with showDialog are built here once and
     * reused, so removeDialog is what forces a rebuild.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);

                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and clears the pending track so no dialog
                        // opens when a late result would have arrived.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            Radio265090.this.removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(onCancelListener);

            } break;

            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                // Closing the info dialog by button or by cancel clears the flag
                                // that onPrepareDialog and the saved state rely on.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    /**
     * Runs before every showDialog. For id 2 it copies the trackInfo fields into the view, hiding
     * any section whose text is empty; for id 3 it starts the lookup for pendingTrackItem, so each
     * new progress dialog begins a fresh fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // A recreated dialog is filled only while showingTrackInfo is set.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // An empty title shows the "no title" text instead of an empty line.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the content
                            // height is known; it is restored only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio265090.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            } break;

            case 3: {
                AudioItem item = pendingTrackItem;

                // A null pending item cannot be looked up, so an error toast is posted instead.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new ShowTrackInfoErrorRunnable(this));
                    }
                } else {
                    boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        // A stream whose address last returned no info is not queried again; the
                        // dialog opens at once with empty info.
                        boolean isDifferent = isDifferentFromLastBad(item.uri);

                        if (isDifferent) {
                            pendingTrackItem = item;

                            TrackInfoListener listener =
                                    new TrackInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoReadyHandler listener =
                                new TrackInfoReadyHandler(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String name = item.uri;

                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened under the playlist folder when one is set; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !("".equals(folder))) {
                                    name = folder + "/" + name;
                                }

                                assetTask.execute(getAssets().openFd(name));
                            } catch(IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new ResetTrackRunnable(this, item));
                                }
                            }
                        } else {
                            // Any item that is neither a stream nor an asset is looked up by its
                            // uri with HtmlInfoTask.
                            HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        }
                    }
                }
            } break;
        }
    }

    /**
     * Codes 1 to 3 set the stored position as ringtone, notification or alarm sound only when the
     * first result is granted; a denial does nothing further. The pending fields are cleared for
     * every code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads are loaded into contentAdLayout again once the superclass reports the delayed load.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int foreground, int background) {
        // A foreground of -1 leaves the controls background unchanged, and a background of -1
        // makes applyToolbarColor use the theme colour.
        if (foreground != -1) {
            toolbarColor = foreground;

            LinearLayout la = (LinearLayout) findViewById(R.id.music_controls);
            if (la != null) {
                la.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(background);
    }

    /**
     * The three receivers are null whenever they are not registered, which onStart uses to decide
     * whether to register them again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods check it for null before
     * using it.
     */
    private AudioService audioService;
}
