/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService whose local broadcasts keep the controls, title, elapsed time and
 * rows in step. The playlist is either built directly from the Radio222210 resource arrays or
 * loaded and expanded by the Radio222210_PlaylistManager service, which reports back through
 * broadcasts that replace mPlaylist and hand it to the audio service. onStart binds the service
 * and registers the receivers, and onStop unbinds and unregisters them, so service events reach
 * this screen only between those two calls. The track context menu adds track info dialogs,
 * download and cache actions, sharing, and setting a track as ringtone, notification or alarm
 * sound through a chained write-settings and storage permission flow. mPlaylist, mAudioService and
 * mAudioCacheService are the shared state that nearly every method reads.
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
import android.content.res.Resources;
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

public class Radio222210
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // - S T A T I C   V A R I A B L E S

    private static boolean               mFirstRunDone = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentActivityChecker mParentActivityChecker =
            new AndromoActivity.ParentActivityChecker();

    // - M E M B E R   V A R I A B L E S

    private   int                     themeColor = 0xDFFFFFFF;
    /**
     * Starts as themeColor in applyThemeColors and is then replaced by the accent colour derived
     * from the toolbar theme, when that theme resolves.
     */
    private   int                     accentColor = 0xDFFFFFFF;

    /**
     * Written only when onToolbarSwatchReady receives a swatch other than -1, and then used as the
     * background of the music controls bar.
     */
    private   int                     toolbarSwatchColor;                     // set from onToolbarSwatchReady()

    /**
     * Together with the next three flags, decides which entries onCreateTrackContextMenu adds and
     * which groups onContextItemSelected acts on; the ringtone entry also needs telephony.
     */
    private   boolean                 ringtoneEnabled = false;
    private   boolean                 notificationEnabled = false;
    private   boolean                 alarmEnabled = false;
    private boolean shareEnabled = false;
	/**
	 * When true the share menu item is pinned to the toolbar with a share icon; when false
	 * onCreateOptionsMenu removes it from the menu.
	 */
	private   boolean                 showShareAction = false;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private   PlayerType              mPlayerType = PlayerType.STREAM;

    private   Toast                   mToast = null;

    private   boolean                 mRetainingConfig;                   // set in onRetainCustomNonConfigurationInstance(), cleared in onPause()
    /**
     * Index of a track to start automatically, or -1 for none; taken from the launching intent's
     * "AutoPlayTrack" extra only on a fresh creation, and reset to -1 once onServiceConnected or
     * refreshList has acted on it.
     */
    private int                     mAutoPlayTrack = -1;
    /**
     * When true the first track is played once the service is connected and the list is ready;
     * onCreate starts it false and it is cleared after being acted on.
     */
    private boolean                 mPlayFirstOnConnect;

    /**
     * True when the refresh animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is inflated; saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean                 mShowingProgress;
    /**
     * Decides whether the refresh item stays in the options menu; it is set for playlists that are
     * expanded by the playlist manager.
     */
    private boolean                 mNeedRefreshAction;

    private AudioService            mAudioService;
    /**
     * mServiceBound becomes true only in onServiceConnected, while mBindRequested marks a bind
     * already in flight, so onStart does not bind a second time before the connection callback
     * arrives; onStop clears both.
     */
    private boolean                 mServiceBound = false;
    private boolean                 mBindRequested = false;
    /**
     * Rotation of the default display read in onCreate; -1 means it was not read.
     */
    private int                     mDisplayRotation = -1;

    private Playlist                mPlaylist;
    private MenuItem                mRefreshMenuItem;
    /**
     * True when Playlist.wasExpanded says this playlist comes from the playlist manager; then the
     * list is loaded or expanded by that service and saved again in onStop.
     */
    private boolean                 mPlaylistIsExpandable;
    private PlaylistLoader          mCacheListener;

    private AudioCacheService       mAudioCacheService;
    private boolean                 mCacheServiceBound;
    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it if null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver    mAudioServiceReceiver;
    private SetRingtoneReceiver     mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    private LocalBroadcastManager   mBroadcastManager;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * here run after the current dialog callback returns, which lets dialog removal and track info
     * display happen outside onPrepareDialog.
     */
    private final Handler mHandler = new Handler();

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask mCacheSyncTask;

    private SeekBar                 mSeekBar;
    private TextView                mCurrentTimeView;
    private TextView                mTrackTitleView;
    /**
     * Last text put in the title view; kept even when the view is missing so it can be saved under
     * "StatusText" and restored in onCreate.
     */
    private String                  mStatusText;
    private ImageButton mPlayBtn;
    private ImageButton mPauseBtn;
    private ImageButton mStopBtn;

    /**
     * Toggled by each tick of mBlinkTimer to alternate the elapsed time between visible and
     * invisible while playback is paused.
     */
    private boolean                 mBlinkVisible = false;

    private View                    mTrackInfoView;
    /**
     * The track info fields below feed dialog 2; onSaveInstanceState stores them and onCreate
     * reads them back so the dialog can be rebuilt after recreation.
     */
    int                             mTrackInfoScrollY;
    String                          mTrackInfoTitle;
    String                          mTrackInfoAlbum;
    String                          mTrackInfoArtist;
    String                          mTrackInfoYear;
    String                          mTrackInfoShoutcast;
    String                          mTrackInfoDescription;
    /**
     * Item whose information is being fetched for dialog 3; saved as "GettingTrackInfo" and, when
     * present on restore, onCreate loads the playlist with a max age of 0.
     */
    AudioItem                       mPendingTrackItem;
    TrackInfoTask                   mTrackInfoTask;
    /**
     * Compared against a stream URI in hasChangedStatus; volatile so a write from another thread
     * is visible to the main thread.
     */
    volatile String                 mLastBadHtml;
    boolean                         mShowingTrackInfo;

    protected RecyclerView          recyclerView;
    protected LinearLayoutManager   layoutManager;

    /**
     * Passed to DefaultTitles.getTitle to build fallback share text when no other text could be
     * built.
     */
    int                             nowPlayingIndex = -1;
    /**
     * Request code and track index kept while the permission dialogs and the system settings
     * screen are open, so the result callbacks know what to set; -1 means no request is pending.
     */
    private int                     mPermissionRequestCode = -1;
    private int                     mPermissionTrackIndex = -1;

    // - M E M B E R   C L A S S E S

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns playback broadcasts into UI updates: state changes switch the play and pause
         * buttons, reset the seek bar and elapsed time and start or stop the blinking time;
         * position changes move the seek bar; text changes and errors go to the title view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped when the service is playing some other playlist, so its
            // events never change this screen; this also drops everything until the service is
            // bound.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a AudioService.PlaybackState name.
                // Every STATE_CHANGED sender must include the extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing resets the position to 0:00, Playing refreshes the full playback UI,
                // Paused starts the blinking time, Stopped resets the position and clears the
                // title; every case except Paused also makes the time view visible again.
                switch (state) {
                    case Preparing:
                        if (mAudioService != null) {
                            String itemTitle = mAudioService.getCurrentTitle();
                            setTrackTitle(itemTitle);
                        }
                        updatePlayPauseButtons(true);
                        // The blink timer may have left the time view invisible, so it is stopped
                        // and the view forced visible before normal progress display resumes.
                        if (mBlinkTimer != null && mCurrentTimeView != null) {
                            mBlinkTimer.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (mBlinkTimer != null && mCurrentTimeView != null) {
                            mBlinkTimer.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
						break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinkTimer != null) {
                            mBlinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets mSeekBar to null, so a Stopped broadcast after a restart
                        // looks the seek bar up again before resetting it.
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (mBlinkTimer != null && mCurrentTimeView != null) {
                            mBlinkTimer.stop();
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it already shows the no_track text,
                        // which is left in place.
                        if (mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the per-row playing indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when it has been cached; in both branches the elapsed
                // time text is formatted from the same SEEK_POSITION extra, defaulting to 0.
                if (mSeekBar != null) {
                    int seekPos = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else {
                    int seekPos = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string; a non-empty text is
                // replaced by an empty title while the service is stopped, unless the title
                // already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (mAudioService != null && mAudioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                // Errors without a message leave the title unchanged.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's results: a loaded or expanded playlist replaces
         * mPlaylist and is handed to the audio service, a missing saved playlist starts an
         * expansion, and an expansion error stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist is replaced: the service is updated only when it has no
                // playlist or is playing the old copy of this one, because isSameAs is checked
                // against the playlist being replaced.
                boolean updateService =
                        (mAudioService != null) &&
                                (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                // The new list gets the current repeat mode (getRepeatMode gives OFF) and the
                // saved play order, since the loaded list does not bring these from the screen.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder orderMode = getPlayMode();
                Playlist newPlaylist = Radio222210_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = orderMode;
                    // syncServicePlaylist moves the service's current track and playback state
                    // onto the new list before the rows are rebuilt, so the playing row stays
                    // marked.
                    syncServicePlaylist(mPlaylist);
                    refreshList();

                    // The freshly loaded list is written back through the playlist manager right
                    // away.
                    savePlaylistToFile();
                    if (updateService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                    updatePlaybackUi();
					// A playlist loaded while the service is paused on it restarts the blinking
					// time, as the Paused broadcast would have done.
					if (mAudioService != null && isCurrentPlaylistPlaying() &&
							mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (mBlinkTimer != null) {
							mBlinkTimer.start();
						}
					}
                }
            }
            else if ("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy available, the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a loaded playlist, without a save here because
                // expandPlaylist asks the manager to save after expanding.
                boolean updateService =
                        (mAudioService != null) &&
                                (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistOrder orderMode = getPlayMode();
                Playlist newPlaylist = Radio222210_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = orderMode;
                    syncServicePlaylist(mPlaylist);
                    refreshList();
                    if (updateService) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }
                // The refresh animation stops whether or not a playlist was produced.
                stopRefreshAnimation();
            }
            else if ("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws if the STATUS extra is not a PlaylistStatus name;
                // only ERROR_EXPANDING triggers an action.
                String statusName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every track of the playlist with the cache files
     * on disk and with what the audio service is playing, off the main thread, and redraws the
     * rows when any record changed; activity must be assigned before execute because every
     * callback dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio222210 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;
            if (playlist != null && activity.mAudioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageReadable();
                boolean networkAvailable = NetworkState.isConnected();
                if (activity.mAudioService != null) {
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item so no track here is treated as current.
                    boolean playlistIsPlaying = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
                    AudioItem currentItem = playlistIsPlaying ? activity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.mAudioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                // A finished record whose file is gone, or whose storage is
                                // unreadable, is marked unfinished so the row no longer shows it
                                // as available offline.
                                if (cacheItem.finished) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.file))) {
                                        activity.mAudioCacheService.setItemFinished(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.file)) {
                                        activity.mAudioCacheService.setItemFinished(uri, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only while the network is up,
                                // and only when cacheable and not a live stream; starting a
                                // download does not set changed.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.mAudioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isCurrent)) {
                                    activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the loop
                            // moves on without touching it.
                            if (playlistIsPlaying && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        service = activity.mAudioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.mAudioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.mAudioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.mAudioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.file)) {
                                        // A finished record whose file still exists needs no
                                        // change and does not set changed.
                                        continue;
                                    }
                                    activity.mAudioCacheService.setItemFinished(uri, false);
                                } else {
                                    // Records in any state other than DOWNLOADED are left as they
                                    // are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.file)) {
                                        activity.mAudioCacheService.setItemFinished(uri, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the background pass reported a change and the list
            // view still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // - G E N E R I C   P U B L I C   M E T H O D S

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio222210_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array resource.
        Resources res = getResources();
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        boolean isReachable = mParentActivityChecker.check(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the toolbar menu: the share item is pinned with its icon when showShareAction is set
     * and removed otherwise; the refresh item is kept only when mNeedRefreshAction is set, and a
     * refresh requested before the menu existed starts animating now. mRefreshMenuItem is set to
     * null when the item is removed, so the refresh animation methods fall back to the
     * mShowingProgress flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mShowingProgress) {
                startRefreshAnimation();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries are handled only while a playlist exists; the shuffle entries change the mode
     * but leave handled false, so the base class also receives them; share builds its text from
     * the live service, then the playlist's current item, then DefaultTitles.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        Playlist.RepeatMode repeatMode;
        Playlist.PlaylistOrder playMode;
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                playMode = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(playMode, null);
                break;
            case R.id.shuffle_mode_on:
                playMode = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(playMode, null);
                break;
            case R.id.refresh:
                // The scroll position is saved first because the PLAYLIST_EXPANDED broadcast
                // rebuilds the list through refreshList, which scrolls back to the saved index.
                saveScrollPosition();
                expandPlaylist();
                handled = true;

                String name = getEventName();
				String placement = getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stopping goes through startService with the service's own stop action, so
                // nothing happens before the service is bound.
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // With an active service the text is listening_to with the current title, plus a
                // space and the track URI when the item shows its URI; for example title "Song"
                // and URI "u" give the listening_to text for "Song" followed by " u".
                String autoText = "";
                if (mAudioService != null &&
                        mAudioService.isActive()) {
                    String trackTitle = mAudioService.getCurrentTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            ! trackTitle.equals(getString(R.string.no_track))) {
                        autoText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = mAudioService.getCurrentItem();
                    if (item2 != null && item2.isUriShown()) {
                        if (autoText.length() > 0) {
                            autoText += " ";
                        }
                        autoText += item2.uri;
                    }
                }
                else {
                    // Without an active service the playlist's current item is used, if one is
                    // selected.
                    if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        autoText = buildNowPlayingText(mPlaylist.getCurrentItem());
                    }
                }
                // When nothing produced text, the default title for nowPlayingIndex is shared
                // instead.
                if (autoText.length() == 0) {
                    autoText = getString(R.string.listening_to,
                            DefaultTitles.getTitle(this, nowPlayingIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, autoText);
                startActivity(shareIntent);
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    // - G E N E R I C   O V E R R I D E   M E T H O D S

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores the track info and refresh state from a saved
        // bundle, then either loads or expands the playlist through the playlist manager or builds
        // it directly from resources; the service is not bound yet, that happens in onStart.
        super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio222210_activity_title);

        // The controls layout is inflated into the music_controls stub; setInflatedId(-1) leaves
        // the inflated root with the id from its own layout, and the stub is hidden if nothing was
        // inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached and wired only when found, so a layout
        // without one of them still works.
        if (mPlayBtn == null) {
            mPlayBtn = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayBtn != null) {
            mPlayBtn.setOnClickListener(this);
        }
        if (mPauseBtn == null) {
            mPauseBtn = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseBtn != null) {
            mPauseBtn.setOnClickListener(this);
        }
        if (mStopBtn == null) {
            mStopBtn = (ImageButton) findViewById(R.id.stop);
        }
        if (mStopBtn != null) {
            mStopBtn.setOnClickListener(this);
        }

        // The recycler view is required: later code calls methods on it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info fetch was in progress before recreation; it forces a fresh
        // playlist load below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mPendingTrackItem != null) {
                showingTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved status text is pushed back into the title view at once.
            if ((mStatusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(mStatusText);
            }
            mShowingProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh creation, so a rotation does not start the
        // auto-play track a second time.
        if (intent != null && savedInstanceState == null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        mPlayFirstOnConnect = false;
        // When the manager is not already loading: an expandable playlist is loaded with a 24-hour
        // maximum age (86400000 ms = 24 x 60 x 60 x 1000), or with 0 while a track info dialog is
        // being restored; otherwise the playlist is built from the resource arrays and shown at
        // once.
        if (!Radio222210_PlaylistManager.isLoading(this)) {
            mPlaylistIsExpandable = Playlist.wasExpanded(this, R.array.Radio222210_track_types, R.array.Radio222210_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                loadPlaylistWithMaxAge(showingTrackInfo == false && mShowingTrackInfo == false ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Radio222210/radio_playlist_12";
                builder = builder.addTracks(this, R.array.Radio222210_track_files,
						R.array.Radio222210_track_titles, R.array.Radio222210_track_descriptions,
						R.array.Radio222210_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.order = getPlayMode();
                builder.repeat = Playlist.RepeatMode.OFF;
                builder.ownerClass = getClass().getName();

                mPlaylist = builder.build();

				refreshList();
            }
        }
        else {
            // While the manager is loading, the flags are recomputed only on a fresh creation
            // because a saved bundle has already restored them, and the refresh animation is
            // restarted if an expansion is running.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.wasExpanded(this, R.array.Radio222210_track_types, R.array.Radio222210_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            if (Radio222210_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentLayout);
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            mDisplayRotation = disp.getRotation();
        }

        // Passing -1 makes applyThemeColors resolve the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * swatchColor -1 means resolve the colour from the toolbar_theme attribute's text colour; any
     * other value is used directly. If the theme does not resolve, themeColor keeps its previous
     * value. The chosen colour tints the play, pause and stop buttons and colours the title and
     * time text.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int effectiveThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (effectiveThemeResId != 0) {
                android.content.res.TypedArray negTextColor = ThemeUtils.getStyle(this, effectiveThemeResId);
                swatchColor = ThemeUtils.getTextColor(negTextColor);
                themeColor = swatchColor;
            }
        } else {
            themeColor = swatchColor;
        }
        accentColor = themeColor;

        // The accent colour is derived from the same toolbar style, with themeColor passed along
        // to ThemeUtils.getAccentColor.
        int effectiveThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (effectiveThemeResId != 0) {
            android.content.res.TypedArray negTextColor = ThemeUtils.getStyle(this, effectiveThemeResId);
            int accentColor = ThemeUtils.getAccentColor(negTextColor, themeColor);
            this.accentColor = accentColor;
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Binds the audio service with the START action and player type 3 unless a bind is done or in
     * flight, registers the three local receivers once, and refreshes the playback UI from
     * whatever service is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // After onStop both flags are false, so every restart binds again; the connection callback
        // later sets mServiceBound.
        boolean startService = (!mServiceBound) && (!mBindRequested);
        if (startService) {
            mBindRequested = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, so repeated onStart calls never
        // register it twice.
        if (mAudioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * The list position is saved on every pause so a rebuilt list can scroll back;
     * mRetainingConfig is cleared here as well.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        mRetainingConfig = false;
    }

    /**
     * On a return to an expandable playlist, the playlist manager's stored status decides the next
     * step: EXPANDED triggers a new expansion, SAVED a reload; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mPlaylistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio222210_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                int cacheDays = 1;
                // With cacheDays 1 this is 1000 x 60 x 60 x 24 = 86,400,000 ms, one day, which
                // still fits in an int.
                int maxCacheAge = 1000 * 60 * 60 * 24 * cacheDays;
                loadPlaylistWithMaxAge(maxCacheAge);
            }
        }
    }

    /**
     * Item ids carry the track position and group ids choose the action (6 track info, 1 ringtone,
     * 2 notification sound, 3 alarm sound, 4 share), which is how onContextItemSelected recovers
     * both; nothing is added for an invalid position or without a playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        boolean showRingtone = ringtoneEnabled;
        // The ringtone entry also requires a device with telephony.
        if (showRingtone) {
            showRingtone = hasTelephony();
        }

        if (mPlaylist != null) {
            if (mPlaylist.isValidIndex(position)) {
                AudioItem item = mPlaylist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtone) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative positions are ignored; any other position is played at once.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // analytics
        String name = getEventName();
        String placement = getActivityTitleForAnalytics();
    }

    /**
     * The menu item id is the track index and the group id the action; id -1 goes to the base
     * class, as does any group not listed below.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent intent;
        switch (groupId) {
            // The share text is built from the selected track rather than the one playing.
            case 4: // share
                if (shareEnabled) {
                    intent = null;
                    if (mPlaylist != null) {
                        AudioItem info = mPlaylist.getItem(trackIndex);
                        if (info != null) {
                            String autoText = buildNowPlayingText(info);
                            if (autoText.length() == 0) {
                                autoText = getString(R.string.listening_to,
                                        DefaultTitles.getTitle(this, nowPlayingIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, autoText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Ringtone and sound groups first need permission to write system settings; if that is
            // already granted the flow goes straight to the storage permission, otherwise the
            // system settings screen is offered first, and both paths remember the code and track
            // index.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Showing dialog 3 starts the info fetch in onPrepareDialog; mPendingTrackItem tells
            // it which track to fetch.
            case 6: // track info
                if (mPlaylist != null) {
                    AudioItem info = mPlaylist.getItem(trackIndex);
                    if (info != null) {
                        mPendingTrackItem = info;
                        showDialog(3);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the track.
            case 14:
            case 15:
                playTrack(trackIndex);
                String name = getEventName();
                String placement = getActivityTitleForAnalytics();
                break;
            // Download and then play: a PLAY intent for the service is wrapped in a PendingIntent
            // so the cache service can start playback when the download finishes, together with a
            // PendingIntent that reloads the saved playlist; each PendingIntent gets its own
            // request code from RequestCodes.next so they do not replace one another.
            case 11: // download, then play
                if (mPlaylist != null) {
                    AudioItem info = mPlaylist.getItem(trackIndex);
                    if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
                        int qtrackRequestCode = RequestCodes.next();
                        Playlist playlist = mPlaylist;
                        String trackTitle = info.title;
                        Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio222210_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio222210_PlaylistManager.createLoadIntent(this,
                                "Radio222210_playlist.json");
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodes.next(), loadIntent, 0));
                        PendingIntent resendIntent = PendingIntent.getService(this,
                                qtrackRequestCode, playIntent, 0);
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the URI, AUTOPLAY true and the
                        // resend intent.
                        if (resendIntent != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadItem(info.uri,
                                        false, true,
										resendIntent);
                            }
                            else {
                                intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", info.uri);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", resendIntent);
                                startService(intent);
                            }
                            String eventName = getEventName();
                            String eventPlacement = getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with AUTOPLAY false, limited to cacheable tracks that are not live
            // streams.
            case 12: // download
                if (mPlaylist != null) {
                    AudioItem info = mPlaylist.getItem(trackIndex);
                    if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.download(info.uri);
                        }
                        else {
                            intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", info.uri);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem info = mPlaylist.getItem(trackIndex);
                    if (info != null) {
                        mAudioCacheService.cancelDownload(info.uri);
                    }
                }
                break;
            // Deletes the cached copy, directly through the bound service or by starting it with a
            // DELETE intent.
            case 19: // delete
                if (mPlaylist != null) {
                    AudioItem info = mPlaylist.getItem(trackIndex);
                    if (info != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteItem(info.uri);
                        }
                        else {
                            intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", info.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // When the track is the service's current track, playback is reset without auto-start;
            // in both cases the cached size recorded under the track's file name is set to 0 and
            // the rows are redrawn.
            case 18: // unstick
                boolean updateUi = false;
                if (mAudioService != null && mPlaylist != null) {
                    boolean picked = mPlaylist.isSameAs(mAudioService.getPlaylist());
                    if (picked) {
                        picked = mPlaylist.isCurrentIndex(trackIndex);
                    }
                    if (picked) {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoStart(false);
                        mAudioService.resetPlayback();
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setItemSize(mPlaylist.getFileName(trackIndex), 0);
                        }
                        updateUi = true;
                    }
                    else if (mAudioCacheService != null) {
                        mAudioCacheService.setItemSize(mPlaylist.getFileName(trackIndex), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Pause and stop act only when the chosen track is the current track of the playlist
            // the service is playing.
            case 16: // pause
                if (mAudioService != null && mPlaylist != null &&
                        mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoStart(false);
                    intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // stop
                if (mAudioService != null && mPlaylist != null &&
                        mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(trackIndex)) {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoStart(false);
                    intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows the fetched track information from the audio_track_info layout; dialog 3 is
     * an indeterminate progress dialog shown while that information is fetched; other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().setView(mTrackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing or cancelling clears mShowingTrackInfo so a recreated activity
                        // does not rebuild the dialog's contents.
                        mShowingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        mShowingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and discards the
                        // dialog so the next showDialog(3) creates it again.
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mPendingTrackItem = null;
                            removeDialog(3);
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
     * For dialog 2 the saved fields are copied into the rows each time it is shown; for dialog 3 a
     * fetch task is chosen by track type (stream, asset or other URI) and started, and every path
     * ends with dialog 3 removed and, when data arrives, dialog 2 shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, mTrackInfoArtist);
                showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, mTrackInfoAlbum);
                showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, mTrackInfoYear);
                showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, mTrackInfoShoutcast);
                TextView descriptionView = showTrackInfoRow(R.id.description_heading, R.id.description_line,
                        R.id.description_text, mTrackInfoDescription);
                if (descriptionView != null && mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its text;
                        // scrolling earlier would have no content height to scroll.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, mTrackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem pending = mPendingTrackItem;
            if (pending != null) {
                // Live streams are queried with StreamInfoTask only when hasChangedStatus says the
                // URI differs from mLastBadHtml; otherwise the dialog is filled at once from
                // StreamInfo.empty().
                if (pending.type.isLiveStream()) {
                    if (hasChangedStatus(pending.uri)) {
                        mPendingTrackItem = pending;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamInfo info) {
                                showTrackInfo(pending, info);
                            }
                        });
                        mTrackInfoTask = task;
                        task.execute(new String[]{pending.uri});
                        return;
                    }
                    showTrackInfo(pending, StreamInfo.empty());
                    return;
                }
                mPendingTrackItem = pending;
                // Shared by the asset and HTML fetches: it clears the pending state, removes the
                // progress dialog and fills dialog 2, using the stream title when non-empty and
                // the item title otherwise, with the item's own description and no status block.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(StreamInfo info) {
                        mTrackInfoTask = null;
                        mPendingTrackItem = null;
                        removeDialog(3);
                        StreamInfo source = (info != null) ? info : StreamInfo.empty();
                        mTrackInfoTitle = (source.getStreamTitle().length() > 0) ? source.getStreamTitle() : pending.title;
                        mTrackInfoArtist = source.artist;
                        mTrackInfoAlbum = source.album;
                        mTrackInfoYear = source.year;
                        mTrackInfoShoutcast = "";
                        mTrackInfoDescription = pending.description;
                        mTrackInfoScrollY = 0;
                        mShowingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened relative to the playlist folder; for example folder "music"
                // and URI "a.mp3" open "music/a.mp3", while an empty or missing folder opens the
                // URI as is.
                if (pending.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    mTrackInfoTask = task;
                    try {
                        String uri = pending.uri;
                        String folder = mPlaylist != null ? mPlaylist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        mTrackInfoTask = null;
                        mPendingTrackItem = null;
                        if (mHandler != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(pending, null);
                                }
                            });
                        }
                        return;
                    }
                }
                HtmlInfoTask task = new HtmlInfoTask(listener);
                mTrackInfoTask = task;
                task.execute(new String[]{pending.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next turn of the main loop.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // shows the heading, separator and text of one track info row when it has text, hides them otherwise
    private TextView showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        // mTrackInfoView must already be inflated; the text view is returned so the caller can
        // tell whether the row exists.
        View heading = mTrackInfoView.findViewById(headingId);
        View line = mTrackInfoView.findViewById(lineId);
        TextView textView = (TextView) mTrackInfoView.findViewById(textId);
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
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
        return textView;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The blink timer stops and any running info fetch is cancelled so neither touches views of a
     * destroyed activity; the service binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        mBlinkTimer.stop();
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mPendingTrackItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the audio service, unregisters all three receivers, stops the progress updates on
     * the time view and forgets cached views so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mPlaylistIsExpandable) {
            if (!Radio222210_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // Clearing mBindRequested as well lets the next onStart bind again.
        if (mServiceBound) {
            unbindService(audioServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        if (mCurrentTimeView != null) mCurrentTimeView.removeCallbacks(progressUpdater);
        // Setting these to null makes setTrackTitle, updatePlaybackUi and the Stopped handler look
        // the views up again.
        mTrackTitleView = null;
        mSeekBar = null;

        stopRefreshAnimation();
    }

    // - H A N D L E R S

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the controls background unchanged; themeColor is passed on as is,
        // so -1 there makes applyThemeColors fall back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back; the info dialog's scroll offset is taken from the
     * live view only while that dialog is showing, otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", mPendingTrackItem);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mShowingProgress);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission: if writing
     * is now allowed, the stored request continues to the storage permission step, otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // write settings request
            if (canWriteSettings()) {
                if (mPermissionRequestCode != -1 &&
                        mPermissionTrackIndex != -1) {
                    requestStoragePermission(mPermissionRequestCode, mPermissionTrackIndex);
                }
            }
            else {
                mPermissionRequestCode = -1;
                mPermissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4 (alarm is 4); nothing is set when the result
     * is empty or denied, and the pending request is cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPermissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPermissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(mPermissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPermissionRequestCode = -1;
        mPermissionTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {}

    // - P R I V A T E   M E T H O D S

    private Playlist.PlaylistOrder getPlayMode() {
        // PLAYLIST_MODE is written by setShuffleMode; valueOf throws if the stored text is not a
        // PlaylistOrder name. Without a stored value the order comes from mPlaylist, then from the
        // service, then SEQUENTIAL.
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder playMode = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;

        if (playMode == null) {
            if (mPlaylist != null) {
                playMode = mPlaylist.order;
            }
            else if (mAudioService != null) {
                playMode = mAudioService.getPlaylistOrder();
            }
            else {
                playMode = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Returns OFF in every case, so playlists loaded by the manager start with repeat off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The first fully visible row is stored, with NO_POSITION (for example an empty list) stored
     * as 0; the playlist's player state and current index go into the same activity-private
     * preferences, and commit writes synchronously.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        ed.putString("playerState", mPlaylist.playerState.name());
                        ed.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the index stored by saveScrollPosition, or to 0 when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int selectedPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(selectedPosition);
            }
        }
    }

    /**
     * The shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Assumes telephony when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType(); // a phone type of NONE means the device has no telephony
            hasTelephony = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasTelephony;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime check for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With the refresh item present its action view is expanded and the pending flag cleared;
     * without it the flag is set so onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean startRefreshWhenActionReady = false;
        if (mRefreshMenuItem != null) {
            MenuItemCompat.expandActionView(mRefreshMenuItem);
        } else {
            startRefreshWhenActionReady = true;
        }
        mShowingProgress = startRefreshWhenActionReady;
    }

    /**
     * Clears the pending flag even when there is no menu item to collapse.
     */
    private void stopRefreshAnimation() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.collapseActionView(mRefreshMenuItem);
        }
        mShowingProgress = false;
    }

    /**
     * Acts only when this screen's playlist is the one the service holds: sets the title if the
     * view is not cached yet, shows the position (0:00 when the service reports -1 or is
     * inactive), schedules a one-second progress tick while playing and updates the buttons.
     */
    private void updatePlaybackUi() {
        if (mAudioService != null && isCurrentPlaylistPlaying()) {
            if (mAudioService.isActive()) {
                if (mTrackTitleView == null) {
                    setTrackTitle(mAudioService.getCurrentTitle());
                }

                int currentTime = mAudioService.getPosition();
                String positionString = (currentTime != -1) ?
                        TimeFormatter.format(currentTime) : "0:00";
                setCurrentTime(positionString);
                if (mAudioService.isPlaying()) {
                    if (mCurrentTimeView != null) {
                        // Removing before posting keeps a single pending tick on the time view,
                        // however often this runs.
                        mCurrentTimeView.removeCallbacks(progressUpdater);
                        mCurrentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            boolean playing = mAudioService.isPlaying();
            updatePlayPauseButtons(playing);
		}
    }

    /**
     * Shows the pause button and hides play only when the argument is true and this playlist is
     * the service's; in every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean buffering) {
		boolean playing = buffering && isCurrentPlaylistPlaying();
		if (mPlayBtn == null) {
			mPlayBtn = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayBtn != null) {
			if (playing) {
				mPlayBtn.setVisibility(View.GONE);
			} else {
				mPlayBtn.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseBtn == null) {
			mPauseBtn = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseBtn != null) {
			if (playing) {
				mPauseBtn.setVisibility(View.VISIBLE);
			} else {
				mPauseBtn.setVisibility(View.GONE);
			}
		}
	}

    /**
     * True whenever the service holds this playlist by isSameAs, whether it is playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (mAudioService != null) &&
                (mPlaylist != null) &&
                mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks the path
     * the cache service gives for the name.
     */
    private boolean cacheFileExists(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * True for any non-null URL different from mLastBadHtml; while mLastBadHtml is null every
     * non-null URL passes.
     */
    private boolean hasChangedStatus(String url) {
        return url != null && !url.equals(mLastBadHtml);
    }

    /**
     * When the service holds another object for the same playlist, the current index is carried
     * over: the service's index is reused if its item matches the service's current item,
     * otherwise the current item is looked up in the new list by item and then by URI, and a valid
     * result becomes the new current index. A service playlist that is not the same playlist is
     * left untouched.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist serviceList = mAudioService.getPlaylist();
            if (serviceList != null) {
                Playlist.init();
                if (!serviceList.equals(mPlaylist)) {
                    if (!serviceList.isSameAs(playlist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index),
                                    mAudioService.getCurrentItem())) {
                        AudioItem info = mAudioService.getCurrentItem();
                        if (info != null) {
                            index = playlist.indexOf(info);
                            if (index == -1) {
                                index = playlist.indexOfFile(info.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied as well, so rows drawn from the new list
                // show the right state.
                playlist.playerState = mAudioService.getPlaybackState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.playerType = 3;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON copy; the manager receives the age limit
     * and reports through the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.action.LOAD", null,
                Radio222210.this, Radio222210_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222210_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * A track-less playlist carrying the key, order, repeat mode and owner is put in the manager's
     * current playlist before the EXPAND intent is sent, and the intent names the resource arrays
     * to expand and asks for a save afterwards; the result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio222210_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio222210/radio_playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlayMode();
        builder.repeat = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio222210_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio222210_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio222210_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio222210_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio222210_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222210_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The manager saves its current playlist, so mPlaylist is set there before the SAVE intent is
     * started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222210.PlaylistManager.action.SAVE", null, this,
                Radio222210_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222210_playlist.json");
        Radio222210_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Clears the pending fetch at once, then on the main thread removes the progress dialog and
     * shows dialog 2; real stream info adds the stream title under the item title, for example
     * "Radio", a blank line and "Song", and builds a status block of online state, listeners,
     * peak, maximum and bitrate on separate lines.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        mTrackInfoTask = null;
        mPendingTrackItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String pref;
                    String trackTitle;
                    // The comparison is by reference, so only the exact object returned by
                    // StreamInfo.empty() counts as no information.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackTitle = item.title + eol + eol + info.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        pref = getString(info.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackTitle = item.title;
                        pref = "";
                    }
                    mTrackInfoTitle = trackTitle;
                    mTrackInfoShoutcast = pref;
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    hasChangedStatus(item.uri);
                }
            });
        }
    }

    /**
     * The same listener is passed for both buttons, and the listeners given here tell them apart
     * by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .a(clickListener)
                .b(clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The time view is looked up lazily because onStop clears it.
     */
    private void setCurrentTime(String time) {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(time);
        }
    }

    /**
     * The title is stored before the view is looked up, so it survives in mStatusText even when
     * the view is missing.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }

    /**
     * The order is applied both to this playlist and to the service's playlist, and persisted as
     * PLAYLIST_MODE for getPlayMode; a toast appears only when a message is given, which the menu
     * paths never do.
     */
    private void setShuffleMode(Playlist.PlaylistOrder playMode, String message) {
        if (mPlaylist != null) {
            mPlaylist.order = playMode;
        }
        Playlist playlist = null;
        if (mAudioService != null) {
            playlist = mAudioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.order = playMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed2 = prefs.edit();
            if (ed2 != null) {
                ed2.putString("PLAYLIST_MODE", playMode.name());
                ed2.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service and this playlist and is persisted as REPEAT_MODE; as
     * with shuffle, only the control button passes a toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed2 = prefs.edit();
            if (ed2 != null) {
                ed2.putString("REPEAT_MODE", repeatMode.name());
                ed2.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * The request is remembered before the dialog opens because onActivityResult continues it;
     * agreeing opens the system write-settings screen for this package with request code 50, any
     * other choice or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        mPermissionRequestCode = requestCode;
        mPermissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPermissionRequestCode = -1;
                                mPermissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestCode = -1;
                        mPermissionTrackIndex = -1;
                    }
                });
    }

    // request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        // Stored first because onRequestPermissionsResult reads the track index; without storage
        // permission either a rationale dialog is shown first or the system request starts at
        // once, and with it already granted the sound is set now and the request cleared.
        mPermissionRequestCode = requestCode;
        mPermissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio222210.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        mPermissionRequestCode = -1;
                                        mPermissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPermissionRequestCode = -1;
                                mPermissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Request code 3 becomes sound type 4, matching the mapping in
            // onRequestPermissionsResult.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOrSound(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(trackIndex, 4);
                    break;
                default:
                    break;
            }
            mPermissionRequestCode = -1;
            mPermissionTrackIndex = -1;
        }
    }

    // type 1 is a ringtone, 2 a notification sound and 4 an alarm sound
    private void setAsRingtoneOrSound(int trackIndex, int type) {
        // Needs mounted external storage; live streams and, on devices without telephony,
        // ringtones are refused with a toast; otherwise SetRingtoneService is started with the
        // item, the playlist folder and the type.
        if (!isExternalStorageMounted()) {
            String typeName = getSoundTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (mPlaylist != null) {
            AudioItem item = mPlaylist.isValidIndex(trackIndex) ? mPlaylist.getItem(trackIndex) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String typeName = getSoundTypeLabel(type);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                } else if (hasTelephony() == false &&
                        type == 1) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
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
    }

    /**
     * Throws IllegalArgumentException for any type other than 1, 2 or 4.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Builds listening_to text: the title followed by whichever of artist, album and year exist in
     * parentheses, plus the URI when the item shows it; for example title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            String cageTitle = item.title;
            if (cageTitle != null && cageTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = cageTitle + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            details += album;
                            if (hasYear) {
                                details += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                details += year;
                            }
                        }
                    }
                    cageTitle = details + ")";
                }
                if (item.isUriShown()) {
                    itemTitle = (cageTitle.length() > 0 ? cageTitle + " " : cageTitle) + item.uri;
                } else {
                    itemTitle = cageTitle;
                }
            } else {
                // Without a title the URI is used; a null item or an empty URI leaves an empty
                // name inside the listening_to text.
                String description = item.uri;
                if (description != null && description.length() > 0) {
                    itemTitle = item.uri;
                }
            }
        }
        String nowPlayingText = getString(R.string.listening_to, itemTitle);
        return nowPlayingText;
    }

    /**
     * The current index is set even when playback cannot start; the item is taken from the list
     * adapter, so the recycler view must exist. With an item and a service, the playlist is handed
     * over and PLAY is sent with the index.
     */
    private void playTrack(int index) {
        RecyclerView.Adapter adapter;
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        adapter = recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;
        if (item != null && mAudioService != null) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 3;
            mAudioService.setAutoStart(false);
            Intent service = new Intent(mAudioService.getPlayAction(), null, this,
					mAudioService.getClass());
            service.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
            startService(service);

			// Clearing the cached title view makes updatePlaybackUi write the new track title.
			mTrackTitleView = null;
            // If the service is not bound yet, the PLAY intent is also used to bind it, and
            // onServiceConnected refreshes the UI.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName() {
        String str = "Radio";
        return str.toLowerCase() + "_event";
    }

    // - H A N D L E R S   FOR   S E R V I C E S

    private BlinkTimer mBlinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the elapsed time between visible and invisible; the tick interval is
        // decided by BlinkTimer. Created with the activity, so onDestroy can stop it
        // unconditionally.
        @Override
        public final void run() {
            if (mCurrentTimeView != null) {
                if (mBlinkVisible) {
                    mCurrentTimeView.setVisibility(View.VISIBLE);
                } else {
                    mCurrentTimeView.setVisibility(View.INVISIBLE);
                }
                mBlinkVisible = !mBlinkVisible;
            }
        }
    });

    /**
     * Reads the service position and shows it, re-posting itself every second only while the
     * service is playing, so the loop ends on its own when playback pauses or stops; a position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mAudioService != null) {
                if (mSeekBar != null) {
                    int currentReporterPosition;
                    boolean isPlaying = false;
                    currentReporterPosition = mAudioService.getPosition();
                    String positionString;
                    if (currentReporterPosition != -1) {
                        positionString = TimeFormatter.format(currentReporterPosition);
                        mSeekBar.setProgress(currentReporterPosition);
                        setCurrentTime(positionString);
                    } else {
                        mSeekBar.setProgress(currentReporterPosition);
                        setCurrentTime("0:00");
                    }
                    isPlaying = mAudioService.isPlaying();
                    if (isPlaying) {
                        mSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentReporterPosition;
                    boolean isPlaying = false;
                    currentReporterPosition = mAudioService.getPosition();
                    String positionString;
                    if (currentReporterPosition != -1) {
                        positionString = TimeFormatter.format(currentReporterPosition);
                    } else {
                        positionString = "0:00";
                    }
                    setCurrentTime(positionString);
                    isPlaying = mAudioService.isPlaying();
                    if (isPlaying) {
                        mCurrentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connection the service is stored and the UI refreshed, the blinking time restarts if this
     * playlist is paused, the playlists are reconciled, and any pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            mAudioService = (AudioService) binder.service.get();
            mServiceBound = true;

            updatePlaybackUi();

            if (mAudioService != null) {
                boolean isCurrentPlaylistPlaying = isCurrentPlaylistPlaying();
                if (isCurrentPlaylistPlaying) {
                    if (mAudioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (mBlinkTimer != null) {
                            mBlinkTimer.start();
                        }
                    }
                }
            }

            if (mPlaylist != null) {
                if (mAudioService != null) {
                    Playlist serviceList = mAudioService.getPlaylist();
                    // An empty service receives this playlist; a service already holding the same
                    // playlist has its instance adopted so this screen and the service share one
                    // object and its current index.
                    if (serviceList == null || serviceList.size() == 0) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                        mAudioService.setAutoStart(false);
                    } else {
                        boolean isSame = mPlaylist.isSameAs(serviceList);
                        if (isSame) {
                            mPlaylist = serviceList;
                            mAudioService.playerType = 3;
                            mAudioService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }

                    // A requested auto-play track wins over playing the first track, and both
                    // flags are consumed.
                    if (mAutoPlayTrack >= 0) {
                        playTrack(mAutoPlayTrack);
                        mAutoPlayTrack = -1;
                        mPlayFirstOnConnect = false;
                        return;
                    } else {
                        if (mPlayFirstOnConnect) {
                            playTrack(0);
                            mPlayFirstOnConnect = false;
                        }
                    }
                }
            }
        }

        // Only the bound flag is cleared; mAudioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            mServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The cache service is given its current file and asked to load this playlist's own cache
        // file.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            mCacheServiceBound = true;
            mAudioCacheService.setCurrentFile("audio_cache.dat");
            mAudioCacheService.requestCacheLoad("Radio222210_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            mCacheServiceBound = false;
            // The cache listener is dropped along with the binding.
            mCacheListener = null;
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use and afterwards hands it the new playlist, then scrolls to
     * the saved row; with a bound service a requested auto-play track, or the first track, is
     * played only if the service is stopped or is paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(
                    this, this, this, mPlaylist, R.layout.audio_list_row_radio222210);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter myAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (myAdapter != null) {
                myAdapter.setPlaylist(mPlaylist);
            }
        }
        restoreScrollPosition();

        if (mPlaylist != null && mAudioService != null) {
            // The auto-play index is consumed even when playback is not started, so it runs at
            // most once.
            if (mAutoPlayTrack >= 0) {
                boolean isCurrentPlaylistPlaying = mPlaylist.isSameAs(mAudioService.getPlaylist());
                if (mAudioService.isStopped() ||
                        (mAudioService.isPaused() && !isCurrentPlaylistPlaying)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                if (mPlayFirstOnConnect) {
                    boolean isCurrentPlaylistPlaying = mPlaylist.isSameAs(mAudioService.getPlaylist());
                    if (mAudioService.isStopped() ||
                            (mAudioService.isPaused() && !isCurrentPlaylistPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // With neither auto-play request pending the method returns before clearing
                    // mPlayFirstOnConnect.
                    return;
                }
            }
            mPlayFirstOnConnect = false;
        }
    }

    /**
     * Play hands this playlist to the service and sends PLAY for its current index (0 without a
     * playlist); prev and next go to the service only when it holds this playlist, otherwise the
     * selection moves locally and the rows are redrawn.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this,
                            mAudioService.getClass());
                    int trackIndex = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // analytics
                    String name = getEventName();
                    String placement = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getPauseAction(), null, this,
							mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this,
							mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(mAudioService.getPrevAction(), null, this,
							mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(mAudioService.getNextAction(), null, this,
							mAudioService.getClass());
                    startService(intent);
                } else if (mPlaylist != null) {
                    mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
                // state.
                Playlist.PlaylistOrder playMode = getPlayMode();
                if (playMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF.
                Playlist.RepeatMode repeatMode = mPlaylist != null && mPlaylist.repeatMode != null
                        ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }
}
