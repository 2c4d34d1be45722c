/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService, sending
 * it play, pause, stop, previous and next intents, and mirroring its state through local
 * broadcasts that update the title, time text, seek bar and play/pause buttons. The playlist is
 * either built directly from resource arrays in onCreate or obtained from
 * Radio222206_PlaylistManager, which loads, expands and saves it as "Radio222206_playlist.json"
 * and reports back through PlaylistManagerReceiver. Lists arriving from the manager are passed to
 * the service through setPlaylistIntoService. onStart binds the service and registers the three
 * receivers, and onStop saves the list, unbinds and unregisters them. Context menu entries can set
 * a track as ringtone, notification or alarm sound once the write-settings and storage permissions
 * are granted. They can also share a track, manage its cache entry, or fetch its track info into a
 * dialog through an asynchronous task.
 */
package com.galrara.ritmo957cubaton;

import android.annotation.SuppressLint;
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
 * The activity is its own click listener for the player buttons and also receives the
 * PlaylistAdapter's track click and track context menu callbacks, so user actions on both the list
 * and the controls are handled in this class.
 */
public class Radio222206 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Text fields of the track info dialog. showTrackInfo fills them, onPrepareDialog reads them
     * for dialog 2, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can be rebuilt after a rotation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * Track whose info is being fetched behind progress dialog 3. The track info context entry
     * sets it; showTrackInfo, the dialog's cancel handler and onDestroy clear it. If a non-null
     * value is restored from the bundle, onCreate loads the saved playlist file with a maximum age
     * of zero.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewErrorHtml: a live stream's info is fetched only when its uri differs
     * from this value, and otherwise the dialog shows empty stream info. It is persisted under the
     * "LastBad7Html" key, and volatile makes its writes visible to other threads.
     */
    volatile String lastBadPage;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog, and showTrackInfo
     * resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen. The dialog's button and cancel listeners clear
     * it, and onPrepareDialog fills the info views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Starts at -1 and is passed to DefaultTitles.getTitle to build the share text when no track
     * text is available.
     */
    int selectedIndex = -1;
    /**
     * Last text given to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can persist it and onCreate can put it back. The receivers compare it
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Swatch color from onToolbarSwatchReady, also used as the music controls' background.
     */
    private int toolbarColor;
    private CacheSyncTask cacheSyncTask;
    /**
     * Bound AudioService, set in onServiceConnected and cleared only in onDestroy. Binding
     * completes after onStart returns, so the first onStart and early menu actions run before it
     * exists; that is why most methods check it for null.
     */
    private AudioService audioService;
    /**
     * Cache service set by cacheServiceConnection. When it is null, the download and delete
     * context actions start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Playlist shown in the list. It is replaced by the manager's broadcasts, by the
     * resource-built list in onCreate, or by the service's own instance when that is the same
     * list, so the activity and the service share one current index.
     */
    private Playlist playlist;
    private PlaylistLoader adHolder;
    private View trackInfoView;
    private TextView currentTimeView;
    /**
     * Refresh action item. It is non-null only when onCreateOptionsMenu kept it because
     * refreshNeeded was set, and the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the menu keeps the refresh action. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when a spinner was requested before the refresh item existed. onCreateOptionsMenu reads
     * it and starts the spinner once the item is available.
     */
    private boolean refreshAnimating;
    private TextView trackTitleView;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Together with notificationEnabled, ringtoneEnabled and shareEnabled, this flag gates a
     * context entry. onCreateTrackContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean alarmEnabled;
    /**
     * Prevents a second bind while one is in flight: onStart binds only when neither serviceBound
     * nor this flag is set, and onStop clears both after unbinding.
     */
    private boolean bindRequested;
    private boolean cacheServiceBound;
    private boolean notificationEnabled;

    /**
     * Sound type and track index held while a permission dialog, a permission request or the
     * write-settings screen is open, so the result callbacks know what to set. Each path that
     * completes or abandons the request puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart. The intents this class sends to the service
     * carry the player type 3 directly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Color applied to the play, pause and stop icons, the title and the time text.
     * applyThemeColors replaces these starting values with the theme's text color or the swatch
     * text color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * True while the AudioService connection is live. onServiceDisconnected and onStop clear it,
     * and playTrackAt binds again when it is false.
     */
    private boolean serviceBound;
    private boolean ringtoneEnabled;
    private boolean shareEnabled = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action and pins it to the toolbar with
     * an icon.
     */
    private boolean showShareAction;

    /**
     * Whether the time text is shown in the current blink phase.
     */
    private boolean timeBlinkVisible;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted from dialog callbacks and task listeners therefore run on the UI thread, where
     * dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    private static ParentActivityChecker parentChecker = new ParentActivityChecker();

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Set while the activity is being retained across a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Builds the analytics event name from the lowercased type: for "Radio" it returns
     * "radio_event".
     */
    private static String getAnalyticsEventName(){
        return "Radio".toLowerCase() + "_event";
    }

    @Override protected String getActivityTypeForAnalytics(){
        return "Radio";
    }

    @Override protected String getActivityTitleForAnalytics(){
        return getString(R.string.Radio222206_activity_title);
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Does not call the superclass, so the base class's handling of this hook is skipped for this
     * screen.
     */
    @Override protected void onUserLeaveHint(){}

    /**
     * An instance of this class is registered with the local broadcast
     * manager to receive broadcast messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors AudioService events onto the controls. State changes switch the buttons,
            // time text, seek bar and blink timer; position changes move the time; text and error
            // broadcasts replace the title.
            String action = intent.getAction();
            // Every action, errors included, is dropped unless the service is playing this
            // activity's playlist, so another playlist's playback cannot change this screen.
            if ( ! isPlayingThisPlaylist()) return;
            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                final String playbackStateName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState constant name; Enum.valueOf
                // throws on a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    // Playing stops the pause blink and forces the time text visible, because the
                    // blink may have left it invisible.
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    // Paused starts blinking the time text so the held position stands out.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop nulls the seek bar, so it is looked up again here. When the
                        // inflated controls have no seek bar, only the time text is reset.
                        if (seekBar == null){
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it is not already the no_track text, so a
                        // "no track" message survives a stop.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Preparing:
                        // While the next track prepares, the title shows the service's current
                        // title and the pause button appears right away, before Playing arrives.
                        // Progress and time are reset to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {

                            blinkTimer.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if (seekBar != null){
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // After any state change the adapter is told the whole data set changed, so every
                // row is rebound against the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // Updates the time text from the SEEK_POSITION extra, which defaults to 0. The
                // seek bar is moved only when it exists.
                if (seekBar != null){
                    int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }else{
                    int seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a real text is replaced by an empty title unless the current status
                // already is no_track. For example, stopped with status "Song A" gives "", while
                // stopped with status equal to no_track shows the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // Shows the service's error message in the title area; a broadcast without the
                // message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    /**
     * An instance of this class is registered with the local broadcast
     * manager to receive broadcast messages from the SetRingtoneService.
     */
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
     * Receiver for broadcast messages from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * An instance of this class is registered with the local broadcast
     * manager to receive broadcast messages from the PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced, because it compares against the
                // old playlist. A null service gives false. A service that has no playlist yet
                // gives true, because the second clause short-circuits.
                boolean isPlayingThisPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingThisPlaylist = false;
                }
                // The loaded list gets repeat OFF and the order from getShuffleMode. That method
                // prefers the saved preference and otherwise falls back to the playlist that is
                // about to be replaced.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder oldShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio222206_PlaylistManager.currentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.order = oldShuffleMode;
                    // The order matters. The service receives the list first; then the adapter is
                    // refreshed, which may start a pending autoplay against the service; finally
                    // the list is saved back through the manager.
                    setPlaylistIntoService(playlist);
                    refreshList();
                    savePlaylist();
                    // When the service was on the old copy of this list, it is pointed at the new
                    // instance no matter what setPlaylistIntoService decided.
                    if (isPlayingThisPlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // Restarts the blink when the service is paused on this list, since
                    // updateNowPlayingUi does not touch the blink timer.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the track resources
                // through the manager.
                loadDefaultPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load but without saving here, because the expand request in
                // loadDefaultPlaylist already asks the manager to save after expanding. The
                // refresh spinner is hidden even when no playlist arrived.
                boolean isPlayingThisPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        ! audioService.getPlaylist().isSameAs(playlist)) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder oldShuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio222206_PlaylistManager.currentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.order = oldShuffleMode;
                    setPlaylistIntoService(playlist);
                    refreshList();
                    if (isPlayingThisPlaylist){
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING is acted
                // on: it stops the spinner that loadDefaultPlaylist started.
                String code = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (code != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                    }
                }
            }
        }

        /**
         * Hands the new playlist to the service, keeping the service's current
         * track selected when the service already plays the same list.
         */
        private void setPlaylistIntoService(Playlist newPlaylist) {
            if (audioService == null || newPlaylist == null) return;
            // Both callers assign the new list to the playlist field before calling, so the equals
            // test below compares the service's list with newPlaylist itself. Only a different
            // instance of the same list gets its current index synced.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                if ( ! servicePlaylist.equals(playlist)) {
                    // A service playing an unrelated list keeps that list and is not given the new
                    // one.
                    if ( ! servicePlaylist.isSameAs(newPlaylist)) return;
                    // The service's current index is kept unless it is -1 or points at a different
                    // item than the one the service plays. In that case the playing item is
                    // searched in the new list, first as an item and then by file uri. Example:
                    // the service reports index 4, but its playing item sits at 2 in the new list,
                    // so the new list's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfFile(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the list before handing it over.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaylist() {
        // The playlist goes into the manager's static holder before the SAVE action starts.
        // startService only queues the intent, so the holder is already set when the manager
        // handles it.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.action.SAVE", null, this, Radio222206_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222206_playlist.json");
        Radio222206_PlaylistManager.currentPlaylist(playlist);
        startService(intent);
    }

    @Override public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is requested once per start, and bindRequested blocks a second request until
        // onStop unbinds. The START action and player type are carried on the bind intent.
        if ( ! serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters all three
        // and nulls them, so a start after a stop registers them afresh and never twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service this changes nothing. On later starts it uses the service kept
        // from the previous binding, and onServiceConnected calls it again after each bind.
        updateNowPlayingUi();
    }

    @Override public void onResume () {
        super.onResume();

    }

    /**
     * Restore the instance state that was saved in onSaveInstanceState().
     */
    @SuppressWarnings("ResourceType")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Save the state of the instance.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // keep the item whose track info is being gathered
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is saved only while the dialog is showing; otherwise no value
        // is stored and onCreate restores 0.
        if (showingTrackInfo  && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags have their own keys, so a rotation during a refresh shows the spinner
        // again once the menu is rebuilt.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio222206_activity_title);
        // Inflates the radio control layout into the music_controls stub, and hides the stub when
        // inflation yields no view. An inflated id of -1, View.NO_ID, lets the inflated root keep
        // the id from its own layout.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(-1);
            View res = v.inflate();
            if (res == null) {
                v.setVisibility( View.GONE );
            }
        }
        // Button lookups are skipped when the fields are already set, and the code accepts layouts
        // that lack a given button.
        if (playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null){
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null){
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null){
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler: it is used without a null check here and in later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        int trackIndex = -1;
        boolean trackInfoShowing = false;
        // Restores the dialog and title state. An item still present in the bundle means a track
        // info request was pending when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoShowing = trackInfoItem != null;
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
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreation after a rotation
        // does not restart the requested track; -1 means no track.
        if (intent != null && savedInstanceState == null) {
            trackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
            autoPlayTrackIndex = trackIndex;
        }
        autoPlayPending = false;

        // When the manager is already busy, its broadcast will deliver the list. On a fresh start
        // the expandable flag is derived from the track resources, and the spinner is shown if the
        // job is an expansion.
        if (Radio222206_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222206_track_types, R.array.Radio222206_track_files);
            }
            if (Radio222206_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222206_track_types, R.array.Radio222206_track_files);
            if ( playlistExpandable ) {
                refreshNeeded = true;
                // Loads the saved list if it is no older than 86400000 ms, which is 24 hours. When
                // track info is pending or showing, the limit is 0 instead.
                loadPlaylistIfStale(trackInfoShowing || showingTrackInfo ? 0L : 86400000L);
            } else {
                // A list that does not need expanding is built synchronously from the four track
                // resource arrays, with the saved order and repeat off, and shown at once without
                // involving the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio222206/radio_playlist_9";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio222206_track_files, R.array.Radio222206_track_titles, R.array.Radio222206_track_descriptions, R.array.Radio222206_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getShuffleMode();
                expander.repeat = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                Playlist expandedPlaylist = expander.build();
                playlist = expandedPlaylist;
                refreshList();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation in autoPlayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            autoPlayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors use the toolbar theme's text color, since no swatch is
        // known yet.
        applyThemeColors(-1);

    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto( this, (LinearLayout)findViewById( R.id.contentAdLayout ));
    }

    @Override protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 means no swatch. In that case only the text color is applied, and the
        // controls keep their background.
        if ( color != -1) {
                toolbarColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int color) {
        // With -1, the primary color comes from the toolbar theme's text color, and it keeps its
        // previous value when the theme attribute does not resolve. Any other value is used as
        // given. The secondary color is then derived from the theme's accent using the primary
        // color.
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeId), primaryColor);
        }
        // Applies the primary color to the icons and texts; views missing from the inflated
        // controls are skipped.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(primaryColor);
        TextView timeNow = (TextView)findViewById(R.id.time_current);
        if (timeNow != null) timeNow.setTextColor(primaryColor);
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override public void onPause () {
        super.onPause();
        // Stores the list scroll position and the playlist's state and current index each time the
        // activity leaves the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-synced. An EXPANDED status triggers a fresh expansion, and
        // a SAVED status reloads the file if it is no older than 24 hours.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio222206_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadDefaultPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override public void onStop () {
        super.onStop();
        // Saves the list on each stop unless the manager is already saving it.
        if (playlistExpandable && ! Radio222206_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancels any cache sync with interruption and drops the reference.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds and clears both binding flags so the next onStart binds again. audioService
        // itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // progressUpdater reposts itself on whichever view it was scheduled on, so both queues are
        // cleared. The title and seek bar references are dropped and looked up again when next
        // needed.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and forgets one that was still pending.
        hideRefreshSpinner();
    }

    @Override public void onDestroy() {
        // Stops the blink, cancels a running track info fetch and drops the item and service
        // references.
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes here are the context menu sound types 1 to 3 passed by
        // setSoundWithPermission. They map to setRingtone types 1, 2 and 4, and only the first
        // grant result is checked.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, 1);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, 2);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionIndex, 4);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every request code, the inherited ones included.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // This handles the return from the write-settings screen opened with request code 50.
            // If writing is now allowed, the stored request continues to the storage permission
            // step; otherwise it is dropped.
            case 50: {
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu );
        // The share action is kept only when showShareAction is set, pinned to the toolbar with an
        // icon; otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when refreshNeeded is set. A spinner requested earlier is
        // started now that the item is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    /**
     * Called whenever we call invalidateOptionsMenu()
     */
    @Override public boolean onPrepareOptionsMenu( Menu menu ) {

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Actions
     * Go to current track
     * Refresh (Re-expand the playlist)
     * Repeat and shuffle modes
     * Share
     * Stop
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled;
        switch( item.getItemId() ){
            // This screen does not move to the playing track; the action only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track,
                        Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position, then rebuilds the list from the track resources
                // through the manager.
                saveListState();
                loadDefaultPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes are accepted only when a playlist exists; otherwise the item goes
                // on to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Builds the share text. With an active service, it is the listening_to text for
                // the service's title (skipping the no_track text), followed by the item's uri
                // when isUriShown. Otherwise the local current item's text is used. When both give
                // nothing, the title from DefaultTitles for selectedIndex fills in.
                String url = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track))) {
                        url = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.isUriShown()) {
                        if (url.length() > 0) {
                            url = url + " ";
                        }
                        url = url + nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    url = getNowPlayingText(playlist.getCurrentItem());
                }
                if (url.length() == 0) {
                    String subject = DefaultTitles.getTitle(this, selectedIndex);
                    url = getString(R.string.listening_to, subject);
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Shuffle changes leave handled false, so after the mode is saved the item is also
                // passed to the superclass.
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a service start with the service's stop action, the same way
                    // the stop button does it.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if ( handled) return true;

        // If we didn't handle it, let our parent menu deal with it.
        return super.onOptionsItemSelected(item);
    }

    @Override public void onTrackClicked(int trackIndex) {
        // Negative indices from the adapter are ignored.
        if (trackIndex < 0) return;
        playTrackAt(trackIndex);
        String message = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    @Override public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry encodes its action in the group id and the track index in the item id, and
        // onContextItemSelected reads both back. The header title and the track info entry need a
        // non-null item. The ringtone entry also needs telephony, and the other entries depend on
        // their feature flags.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null){
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled){
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track and is passed to the superclass.
        if (trackIndex == -1) return super.onContextItemSelected(item);
        AudioItem audioItem;
        switch (item.getGroupId()) {
            // Sound entries first need permission to write system settings. Without it, a dialog
            // leads to the system settings screen and the request resumes in onActivityResult;
            // with it, the storage permission step follows directly.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
            } break;
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
            } break;
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
            } break;
            // Shares the text of the chosen track. A missing playlist or item is reported with a
            // toast, and nothing is sent.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String subject = getNowPlayingText(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, DefaultTitles.getTitle(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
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
            } break;
            // Remembers the item and shows progress dialog 3, whose onPrepareDialog starts the
            // info fetch.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            } break;
            // Queues a download of a cacheable, non-live track. It calls the cache service
            // directly when bound, and otherwise sends a DOWNLOAD intent with autoplay off.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
            } break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;
            // Deletes the cached copy, directly or through a DELETE intent.
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            } break;
            // Downloads a track and plays it when done. A PLAY intent for this track, playlist id
            // and manager prefix, together with a pending LOAD intent for the saved playlist file,
            // is wrapped in a PendingIntent and handed to the cache service. The two
            // PendingIntents get separate values from RequestCodes.next().
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222206_PlaylistManager.getActionPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio222206_PlaylistManager.createLoadIntent(this, "Radio222206_playlist.json");
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startPlaying = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startPlaying != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, startPlaying);
                            } else {
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", startPlaying);
                                startService(intent);
                            }
                            String message = getAnalyticsEventName();
                            String screenTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } break;
            // Both groups play the chosen track.
            case 14:
            case 15: {
                playTrackAt(trackIndex);
                String message = getAnalyticsEventName();
                String screenTitle = getActivityTitleForAnalytics();
            } break;
            // If the track is the one the service is on, playback stops before its cached size is
            // zeroed. For any other track the size is zeroed only when the cache service is bound.
            // The list redraws whenever something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean needAdvance = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (needAdvance) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getFileName(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getFileName(trackIndex), 0);
                        needAdvance = true;
                    }
                    if (needAdvance) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            // Pause and stop act only when the track is the current one in the list the service is
            // playing, and auto start is turned off first.
            case 16: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Whether the playlist has to be expanded from the track resources.
     */
    private boolean playlistExpandable;

    /**
     * After connecting to AudioService, if we still want to auto-play we use this
     */
    private boolean autoPlayPending;

    /**
     * Display rotation when the activity was created.
     */
    private int autoPlayRotation = -1;

    /**
     * Track to start playing once the service is connected, or -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Sets the recycler view's adapter with content
     * from the current playlist.
     */
    private void refreshList() {
        // Without a recycler there is nothing to refresh. The adapter is created once and
        // afterwards only given the new playlist; then the saved scroll position is restored.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio222206));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        // Autoplay runs here only when both playlist and service exist, and only if the service is
        // stopped or is paused on another list. The index and pending flag are cleared either way,
        // so a request is tried once. For example, AutoPlayTrack 2 with the service paused on a
        // different list plays track 2, while a playing service causes it to be discarded. Without
        // a service the request waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaylistNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && ! isPlaylistNowPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaylistNowPlaying = playlist.isSameAs(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && ! isPlaylistNowPlaying)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the track resources.
     */
    private void loadDefaultPlaylist() {

        // Puts a playlist built with this screen's key, automatic source, saved order, repeat off
        // and owner class (with no tracks added here) into the manager's holder. The EXPAND action
        // carries the resource ids for files, titles, descriptions and types, the file name, and a
        // request to save after expanding.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222206_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio222206/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getShuffleMode();
        builder.repeat = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio222206_PlaylistManager.currentPlaylist(builder.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222206_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222206_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222206_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222206_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222206_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * @param maxAgeInMilliseconds
     *      maximum age of the saved playlist to load.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliseconds) {
        // Asks the manager to load the saved file, passing the maximum accepted age in
        // milliseconds.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222206.PlaylistManager.action.LOAD", null, this, Radio222206_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222206_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * An instance of ServiceConnection controls the lifetime of the service.
     * When it connects to the service the application and service are bound together.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service) {
            // Takes the service from the binder, then refreshes the controls and starts the blink
            // when the service is paused on this list.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateNowPlayingUi(); //set track title and time, update play/pause buttons

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one gets this list. A service already on the
                // same list keeps its instance, which the activity and adapter then adopt so both
                // share the current index. A service on a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshList, this starts a pending autoplay regardless of what the
                // service is doing.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference.
            serviceBound = false;
        }
    };

    /**
     * An instance of ServiceConnection controls the lifetime of the service.
     * When it connects to the service the application and service are bound together.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName className, IBinder service) {
            // Once bound, the cache service is pointed at "audio_cache.dat" and asked to load
            // "Radio222206_cache.dat".
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222206_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            adHolder = null;
        }
    };

    /**
     * Creates the track info dialog and the progress dialog shown while
     * the track info is gathered.
     * @see android.app.Activity#onCreateDialog ( )
     */
    @SuppressLint("InflateParams")
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch( id ){
            // Dialog 2 shows the track info view. Any button press or a cancel clears
            // showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from( this ).inflate(
                        R.layout.audio_track_info, null );
                dialog =
                        new AlertDialog.Builder(this)
                                .a()
                                .setView( trackInfoView )
                                .a(new Dialog.OnClickListener() {
                                    @Override public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            default:
                                                showingTrackInfo = false;
                                        }
                                    }
                                })
                                .setOnCancelListener(new Dialog.OnCancelListener() {
                                    @Override public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog. When a fetch is running,
                // cancelling the dialog cancels the fetch and removes the dialog, so the next
                // showDialog(3) builds a new one and runs onPrepareDialog again.
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage( getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Dialog.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog =  super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled on every show. The title falls back to track_has_no_title, and each
        // of artist, album, year, shoutcast and description shows its heading, line and text only
        // when it is non-empty.
        if (id == 2) {
            if( showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( trackTitle != null){
                    trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ){
                    if (artistHeadingView != null) {artistHeadingView.setVisibility(View.VISIBLE);}
                    if (artistLineView != null) {artistLineView.setVisibility(View.VISIBLE);}
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (artistHeadingView != null) {artistHeadingView.setVisibility(View.GONE);}
                    if (artistLineView != null) {artistLineView.setVisibility(View.GONE);}
                    if (artistText != null) {artistText.setVisibility(View.GONE);}
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ){
                    if (albumHeadingView != null) {albumHeadingView.setVisibility(View.VISIBLE);}
                    if (albumLineView != null) {albumLineView.setVisibility(View.VISIBLE);}
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (albumHeadingView != null) {albumHeadingView.setVisibility(View.GONE);}
                    if (albumLineView != null) {albumLineView.setVisibility(View.GONE);}
                    if (albumText != null) {albumText.setVisibility(View.GONE);}
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 ){
                    if (yearHeadingView != null) {yearHeadingView.setVisibility(View.VISIBLE);}
                    if (yearLineView != null) {yearLineView.setVisibility(View.VISIBLE);}
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (yearHeadingView != null) {yearHeadingView.setVisibility(View.GONE);}
                    if (yearLineView != null) {yearLineView.setVisibility(View.GONE);}
                    if (yearText != null) {yearText.setVisibility(View.GONE);}
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ){
                    if (shoutcastHeadingView != null) {shoutcastHeadingView.setVisibility(View.VISIBLE);}
                    if (shoutcastLineView != null) {shoutcastLineView.setVisibility(View.VISIBLE);}
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }else{
                    if (shoutcastHeadingView != null) {shoutcastHeadingView.setVisibility(View.GONE);}
                    if (shoutcastLineView != null) {shoutcastLineView.setVisibility(View.GONE);}
                    if (shoutcastText != null) {shoutcastText.setVisibility(View.GONE);}
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ){
                    if (descriptionHeadingView != null) {descriptionHeadingView.setVisibility(View.VISIBLE);}
                    if (descriptionLineView != null) {descriptionLineView.setVisibility(View.VISIBLE);}
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the text has been laid out,
                            // restoring trackInfoScrollY. It happens only when a description is
                            // shown.
                            scrollView.post(new Runnable() {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }else{

                    if (descriptionHeadingView != null) {descriptionHeadingView.setVisibility(View.GONE);}
                    if (descriptionLineView != null) {descriptionLineView.setVisibility(View.GONE);}
                    if (descriptionText != null) {descriptionText.setVisibility(View.GONE);}
                }

            }
        } else if (id == 3) {

            // Preparing dialog 3 starts the fetch for trackInfoItem.
            if (trackInfoItem != null) {
                // Live streams are queried with StreamInfoTask unless their uri equals
                // lastBadPage; in that case the dialog shows empty stream info at once. This
                // listener reads trackInfoItem when the result arrives, whereas the branch below
                // captures the item up front.
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewErrorHtml(trackInfoItem.uri))  {
                        trackInfoItem = trackInfoItem;
                        TrackInfoTask.Listener listener
                                = new TrackInfoTask.Listener() {
                            @Override public void onTrackInfoReady(StreamInfo info) {
                                showTrackInfo(trackInfoItem, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask( listener );
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute( trackInfoItem.uri);
                    } else {
                        showTrackInfo(trackInfoItem, StreamInfo.empty());
                    }
                }else {
                    trackInfoItem = trackInfoItem;
                    final AudioItem item = trackInfoItem;
                    TrackInfoTask.Listener listener
                            = new TrackInfoTask.Listener() {
                        @Override public void onTrackInfoReady(StreamInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Asset tracks are opened from the app's assets, under the playlist folder
                    // when one is set; for example, folder "music" and uri "a.mp3" give
                    // "music/a.mp3". Other tracks go through HtmlInfoTask with their uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask( listener );
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetFilename = item.uri;
                            String assetDirectory = playlist != null ? playlist.folder : null;
                            if (assetDirectory != null && ! "".equals(assetDirectory)) {
                                assetFilename = assetDirectory + "/" + assetFilename;
                            }
                            assetInfoTask.execute(getAssets().openFd(assetFilename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        HtmlInfoTask htmlInfoTask = new HtmlInfoTask( listener );
                        trackInfoTask = htmlInfoTask;
                        htmlInfoTask.execute( trackInfoItem.uri);
                    }
                }
            } else {
                // With no item, the progress dialog is removed in a posted runnable, which runs
                // after the current showDialog call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

        }
    }

    private String getNowPlayingText(AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the non-empty parts only, and appends the uri
        // when the item shows it; with no title it falls back to the uri. Example: title "Song",
        // artist "A", album "B" gives "Song (A, B)". The result is always formatted through
        // listening_to, even for a null item.
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            } else {
                nowPlayingText = title;
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = nowPlayingText + " (";
                    if (hasArtist) {
                        nowPlayingText = nowPlayingText + audioItem.artist;
                        if (hasAlbum) {
                            nowPlayingText = nowPlayingText + ", " + audioItem.album;
                        }
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText = nowPlayingText + audioItem.album;
                        if (hasYear) {
                            nowPlayingText = nowPlayingText + ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        nowPlayingText = nowPlayingText + audioItem.year;
                    }
                    nowPlayingText = nowPlayingText + ")";
                }

                if (audioItem.isUriShown()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        // The type and track are stored first so the permission callbacks can resume them. Without
        // storage permission, a rationale dialog or a direct request follows, using the menu sound
        // type as the request code. With permission, types 1, 2 and 3 become setRingtone types 1,
        // 2 and 4, and the pending request is cleared.
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio222206.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    setRingtone(trackIndex, 1);
                } break;
                case 2: {
                    setRingtone(trackIndex, 2);
                } break;
                case 3: {
                    setRingtone(trackIndex, 4);
                } break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionIndex = trackIndex;
        // Explains the need, then opens the system screen for changing system settings for this
        // package with request code 50, which onActivityResult handles. Any other button, or
        // cancelling, drops the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @SuppressLint("InlinedApi")
                    @Override public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        // The cancel listener runs when the dialog is dismissed by back or by touching outside;
        // both callers use it to clear the pending request.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .a(okListener)
                .b(okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            // A single Toast is created lazily and reused, so a new message replaces the text of
            // the previous one. Empty or null text shows nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode value, String toastMessage) {
        // Applies the mode to the service and the local list and saves it under REPEAT_MODE with a
        // synchronous commit. A toast is shown only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }
        if (playlist != null) {
            playlist.repeatMode = value;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.PlaylistOrder getShuffleMode() {
        // The saved PLAYLIST_MODE preference takes priority and must name a PlaylistOrder
        // constant, since valueOf throws otherwise. Without it, the local list's order is used,
        // then the service's, and SEQUENTIAL when neither exists.
        String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder value = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        // Get shuffle mode from the playlist or the current audioService
        if (value == null) {
            if (playlist != null) {
                value = playlist.order;
            } else if (audioService != null) {
                value = audioService.getPlaylistOrder();
            } else {
                value = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return value;
    }

    private void setPlaylistMode(Playlist.PlaylistOrder value, String toastMessage) {
        // Sets the order on the local list and on the service's list, which may be the same
        // object, then saves it as PLAYLIST_MODE.
        if (playlist != null) {
            playlist.order = value;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = value;
        }
        // save it in preferences
        SharedPreferences prefs = getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void restoreListScroll() {
        // Scrolls to the listIndex that saveListState stored in this activity's own preferences,
        // or to 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the current recycler view scroll position and the playlist's
     * player state and current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible. With a
            // playlist, it also stores the player state name and the current index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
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

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and a playlist exist and isSameAs reports the service's
        // list as this one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Settings.System.canWrite exists from Android M on; older versions always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // Reports telephony unless the TelephonyManager exists and reports PHONE_TYPE_NONE, so a
        // missing manager counts as having telephony.
        return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @SuppressLint("StringFormatInvalid")
    private String getSoundTypeLabel(int ringtoneType) {
        String label;
        switch(ringtoneType){
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    private void setCurrentTimeText(String timeText) {
        // The time view is looked up lazily, so calls made after onStop still find it; without one
        // the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String value) {
        // statusText is updated before the view, so the saved state keeps the text even when no
        // title view exists.
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Update UI according to whether the service is playing this playlist.
     */
    private void updateNowPlayingUi() {
        // Does nothing unless the service plays this list. The title is pulled from the service
        // only when the title view reference was dropped by onStop or playTrackAt; otherwise
        // broadcasts keep it current. A position of -1 shows "0:00". While playing,
        // progressUpdater is queued on the time view after 1000 ms, once any copy already queued
        // there has been removed.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {

                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000 );
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isNewErrorHtml(String url) {
        // True for a non-null url that differs from lastBadPage; while lastBadPage is null, every
        // non-null url counts as new.
        return url != null && ! url.equals(lastBadPage);
    }

    @Override public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this list to the service and plays its current index, or 0 when there is
            // no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                startService(intent);

                String message = getAnalyticsEventName();
                String screenname = getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this list. Otherwise only the
            // local list's cursor moves and the rows redraw; with no list, a toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.playPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on
            // getShuffleMode, with a toast for the new state.
            Playlist.PlaylistOrder mode = getShuffleMode();
            if (mode == Playlist.PlaylistOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing
            // list or mode counts as OFF, and each step shows a toast.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Checks, in order, that external storage is mounted, a playlist exists, the index is
        // valid, the track is not a live stream and, for type 1, that the device has telephony.
        // The first failing check shows its toast. When all pass, SetRingtoneService receives the
        // item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void playTrackAt(final int trackIndex) {
        // The list's current index is set before the adapter item is read. An index with no
        // adapter item stops here, after the index has already moved.
        if (playlist != null) {
            playlist.setCurrentIndex( trackIndex );
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (audioItem == null) return;

        // The service gets this list with auto start off, plus a PLAY intent for the index. The
        // title view is dropped so updateNowPlayingUi fetches the new title. If the service is not
        // bound, the same intent is used to bind it.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if ( ! serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else{
                updateNowPlayingUi();
            }
        }
    }

    private void showRefreshSpinner() {
        // Without a menu item, the spinner is only marked pending for onCreateOptionsMenu. With
        // one, the action view is expanded and nothing stays pending.
        boolean pending = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            pending = true;
        }
        refreshAnimating = pending;
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            // Collapses the action view when the item exists, and clears the pending flag in
            // either case.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Reconciles the cache service's records with the playlist and the files on disk on a
     * background thread, returning whether any record changed; onPostExecute then redraws the
     * list. It reaches the playlist and services through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio222206 activity;
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean playlistChanged;
            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // canCache gates the file checks: when storage is not readable, every finished or
                // downloaded record is treated as having no valid file.
                boolean canCache = NetworkState.isStorageReadable();
                boolean downloadPermitted = NetworkState.isConnected();
                int trackCount;
                String itemFilename;
                AudioItem cacheItem;
                boolean isNowPlaying;
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays this list, its current item marks the now-playing
                    // track; otherwise an empty item matches no track.
                    AudioItem nowPlaying = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    playlistChanged = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        cacheItem = activity.playlist.getItem(i);
                        if (cacheItem == null) continue;
                        itemFilename = cacheItem.uri;
                        isNowPlaying = isPlayingPlaylist && cacheItem.isSameTrack(nowPlaying);
                        if (activity.audioCacheService.containsItem(itemFilename)) {
                            CacheItem item = activity.audioCacheService.getItem(itemFilename);
                            // A finished record stays finished only if storage is readable, the
                            // record names a file and that file exists at the cache path;
                            // otherwise it is marked unfinished.
                            if (item.finished) {
                                boolean needsFinished = true;
                                if (!canCache || activity.audioCacheService == null ||
                                        item.file == null || item.file.length() <= 0 ||
                                        ! new File(activity.audioCacheService.getItemPath(item.file)).exists()) {
                                    needsFinished = false;
                                }
                                if (! needsFinished) {
                                    activity.audioCacheService.setItemFinished(itemFilename, false);
                                    playlistChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFile = true;
                                if (!canCache || activity.audioCacheService == null ||
                                        item.file == null || item.file.length() <= 0 ||
                                        ! new File(activity.audioCacheService.getItemPath(item.file)).exists()) {
                                    validFile = false;
                                }
                                if ( validFile) {
                                    activity.audioCacheService.setItemFinished(itemFilename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                            CacheItem.CacheState audioCacheState = item.state;
                            // Queued records are downloaded when the network is connected and the
                            // track is cacheable and not live. Playing or streaming records of any
                            // other track are set to STOPPED.
                            if (downloadPermitted && audioCacheState == CacheItem.CacheState.QUEUED) {
                                if (cacheItem.isCacheable() && ! cacheItem.type.isLiveStream() ) {
                                    activity.audioCacheService.download(cacheItem.uri);
                                }
                            } else if (audioCacheState == CacheItem.CacheState.PLAYING ||
                                    audioCacheState == CacheItem.CacheState.STREAMING) {
                                if (!isNowPlaying) {
                                    activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                        }
                        // The now-playing track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused.
                        if (isPlayingPlaylist && isNowPlaying) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.PLAYING);
                                }
                                playlistChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.PAUSED);
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playing states are
                    // left as they are.
                    trackCount = activity.playlist.size();
                    playlistChanged = false;
                    for (int i = 0; i < trackCount && ! isCancelled(); ++i) {
                        cacheItem = activity.playlist.getItem(i);
                        if (cacheItem == null) continue;
                        itemFilename = cacheItem.uri;
                        if (activity.audioCacheService.containsItem(itemFilename)) {
                            CacheItem item = activity.audioCacheService.getItem(itemFilename);
                            if (item.finished) {
                                boolean validFile = true;
                                if (!canCache || activity.audioCacheService == null ||
                                        item.file == null || item.file.length() <= 0 ||
                                        ! new File(activity.audioCacheService.getItemPath(item.file)).exists()) {
                                    validFile = false;
                                }
                                if (! validFile) {
                                    activity.audioCacheService.setItemFinished(itemFilename, false);
                                    playlistChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean validFile = true;
                                if (!canCache || activity.audioCacheService == null ||
                                        item.file == null || item.file.length() <= 0 ||
                                        ! new File(activity.audioCacheService.getItemPath(item.file)).exists()) {
                                    validFile = false;
                                }
                                if ( validFile) {
                                    activity.audioCacheService.setItemFinished(itemFilename, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemFilename, CacheItem.CacheState.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            } else {
                playlistChanged = false;
            }
            return playlistChanged;
        }
        @Override protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean)result;
            // A cancelled task changes nothing; otherwise the adapter redraws only when a record
            // changed.
            if ( ! isCancelled()) {
                if (playlistChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean haveAudioFocus) {
        // The play button hides and the pause button shows only when the argument is true and the
        // service plays this list; both buttons are looked up lazily.
        boolean isPlaying = haveAudioFocus && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blinks the time view while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips it, so the time text alternates
            // between visible and invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = ! timeBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the time text, and the seek bar when present, from the service position,
            // showing -1 as "0:00". While the service plays, it reposts itself after 1000 ms on
            // the seek bar or, without one, on the time view; that is why onStop removes it from
            // both.
            if (audioService != null) {
                if (seekBar != null){
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1){
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }else{
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }else {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1){
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }else{
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Fills in the track info for the given track and shows the track info dialog.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        final AudioItem item = audioItem;
        final StreamInfo info = streamInfo;
        // Clears the fetch state at once, then finishes on the UI thread through the handler,
        // because the fetch tasks call this method from their listeners.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    String separator = System.getProperty("line.separator");
                    // Without stream info, the title is the item's title. With info, a non-empty
                    // stream title is appended after two line separators, and the shoutcast text
                    // lists online status, current and unique listeners, peak, maximum and
                    // bitrate, one per line.
                    if (info == null || info == StreamInfo.empty()) {
                        title = item.title;
                    } else {
                        boolean hasDescription = info.getStreamTitle().length() > 0;
                        if (hasDescription) {
                            title = item.title + separator + separator + info.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        shoutcast = shoutcast + (info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared, so dialog 2 hides those rows, and
                    // the scroll offset restarts at 0 before dialog 2 is shown.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

}
