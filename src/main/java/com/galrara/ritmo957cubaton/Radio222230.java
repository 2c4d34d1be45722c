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

public class Radio222230 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean firstRun = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable passes it this
     * activity and the "material" key to decide whether up-navigation to a parent is possible.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText so the title survives recreation, and it is compared with the no_track
     * string to decide whether a stop or new now-playing text should blank the title.
     */
    private String statusText;
    /**
     * Set when the bound AudioService connects and set back to null only in onDestroy, so it can
     * still hold the last reference after onStop has unbound. Callers check it for null before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service reference filled by cacheServiceConnection. When it is null, the cache actions
     * in onContextItemSelected fall back to sending DOWNLOAD or DELETE intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference so it does not
     * keep working after the screen is hidden.
     */
    private Radio222230.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills and hides its sections, and onSaveInstanceState reads its scroll offset while the
     * dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, saved across recreation and applied by
     * a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 so each newly fetched
     * track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog sections. setTrackInfo fills them, and onSaveInstanceState
     * and onCreate carry them across recreation so the dialog can be rebuilt without fetching
     * again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as
     * GettingTrackInfo so a recreated activity knows a fetch was running, and it is cleared when
     * info arrives, the asset can't be opened, the user cancels or the activity is destroyed.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch started by onPrepareDialog; held so cancelling the progress dialog or
     * destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by hasNewHtml: a live stream whose uri equals it opens the info dialog with
     * empty stream info instead of starting a fetch. Being volatile, a write on one thread is
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is managed by Radio222230_PlaylistManager through the JSON file
     * rather than built directly from the resource arrays. It gates saving in onStop, the reload
     * in onRestart and the refresh menu item, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; whichever of
     * onServiceConnected or refreshListAdapter reaches a usable state first consumes it and clears
     * it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu, present only when refreshNeeded is true; while
     * it is null, startRefreshAnimation can only record that the spinner is wanted.
     */
    private MenuItem refreshMenuItem;
    /**
     * Means "spin the refresh action as soon as it exists". startRefreshAnimation sets it only
     * when the menu item is not there yet, and onCreateOptionsMenu calls startRefreshAnimation
     * again when it finds it set. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set together with playlistExpandable and
     * saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog should be visible. The dialog's click and cancel listeners
     * clear it, and it is saved so a recreated activity can tell whether it was open.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, after which changes to order or current index are seen by
     * both.
     */
    private Playlist playlist;
    private PlaylistLoader lastPlaylistTask;
    /**
     * These view references are looked up lazily the first time they are needed. onStop drops
     * trackTitleView and seekBar so they are found again after a restart, and playTrack drops
     * trackTitleView so updatePlaybackUi rewrites the title from the service.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starts at -1 and is passed to DefaultTitles.getTitle to build a fallback share text when the
     * item text comes out empty.
     */
    int lastTrackIndex;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and row position waiting for a permission
     * answer, -1 meaning none. They are fields because the storage permission result and the
     * write-settings screen return through separate callbacks that only carry a request code.
     */
    private int pendingPermissionType;
    private int pendingPermissionItem;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * A single Toast reused by showToast, created on first use with its text replaced on each
     * call.
     */
    private Toast toast;
    /**
     * Initial colours, replaced by applyThemeColors from onCreate. activeColor tints the controls
     * and secondaryColor takes the theme accent.
     */
    private int activeColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested keeps onStart and playTrack from issuing a second bindService while an earlier
     * bind is still waiting to connect.
     */
    private boolean audioBound;
    private boolean bindRequested;
    /**
     * Each flag both adds its context-menu entry in onCreateTrackContextMenu and must still be
     * true for onContextItemSelected to act on that entry. All four start false.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    private boolean showShareAction;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; info-fetch
     * callbacks use it to change dialogs on that thread.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 for none. It is read only on a
     * fresh launch and reset to -1 after one play attempt in onServiceConnected or
     * refreshListAdapter.
     */
    private int autoPlayTrack;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private BlinkTimer blinkTimer;
    /**
     * Once-a-second progress poll, kept as a field so the same instance can be removed with
     * removeCallbacks before it is reposted.
     */
    private Runnable progressRunnable;

    /**
     * Sets the -1 "none" sentinels and creates the service connections and runnables once. The
     * same objects must be handed to bindService and unbindService, and to postDelayed and
     * removeCallbacks, for those pairs to match.
     */
    public Radio222230()
    {
        super();
        this.lastTrackIndex = -1;
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.audioBound = false;
        this.bindRequested = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = false;
        this.showShareAction = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Connection to AudioService. On connect it refreshes the controls, reconciles the
        // service's playlist with this screen's, and then performs any pending autoplay.
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder must be a ServiceBinder; any other binder type makes this cast throw
                // ClassCastException.
                Radio222230.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
                Radio222230.this.audioBound = true;
                Radio222230.isTimeDisplayEnabled();
                // Position, title and play state can only be read once the service is known, so
                // the controls are redrawn right away.
                Radio222230.this.updatePlaybackUi();
                // A service paused on this same list starts the time text blinking, the same
                // reaction the Paused broadcast triggers in AudioServiceReceiver.
                if(Radio222230.this.audioService != null
                        && Radio222230.this.isPlayingCurrentPlaylist() && Radio222230.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Radio222230.this.startBlinking();
                }

                if(Radio222230.this.playlist != null && Radio222230.this.audioService != null) {
                    Playlist servicePlaylist = Radio222230.this.audioService.getPlaylist();
                    // A service holding a different non-empty list is left untouched. Only an
                    // identical list, or a missing or empty one, is reconciled here.
                    if(servicePlaylist != null && servicePlaylist.size() != 0) {
                        // When the lists match, the activity adopts the service's instance, so the
                        // current index and player state the service keeps win over the freshly
                        // built copy, and the adapter is pointed at that instance.
                        if(Radio222230.this.playlist.isSameAs(servicePlaylist)) {
                            Radio222230.this.playlist = servicePlaylist;
                            Radio222230.this.audioService.playerType = 3;
                            Radio222230.this.audioService.setAutoStart(Radio222230.isAudioCacheEnabled());
                            Radio222230.isAudioCacheEnabled();
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio222230.this.trackList.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // A service with no usable list is given this screen's playlist, so later
                        // play commands have something to act on.
                        Radio222230.this.audioService.setPlaylist(Radio222230.this.playlist);
                        Radio222230.this.audioService.playerType = 3;
                        Radio222230.this.audioService.setAutoStart(Radio222230.isAudioCacheEnabled());
                    }

                    Radio222230.isAudioCacheEnabled();
                    // A pending AutoPlayTrack index takes priority over the generic autoplay flag.
                    // Both are cleared, so the start happens only once even if the service
                    // connects again. Example: AutoPlayTrack 2 plays row 2, and autoPlayTrack
                    // becomes -1.
                    if(Radio222230.this.autoPlayTrack >= 0) {
                        Radio222230.this.playTrack(Radio222230.this.autoPlayTrack);
                        Radio222230.this.autoPlayTrack = -1;
                        Radio222230.this.autoPlayPending = false;
                        return;
                    }

                    // Without a specific index, a pending autoplay starts from the first row.
                    if(Radio222230.this.autoPlayPending) {
                        Radio222230.this.playTrack(0);
                        Radio222230.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the bound flag is cleared; audioService keeps its last reference until
                // onDestroy.
                Radio222230.this.audioBound = false;
            }
        };
        // Connection to AudioCacheService; it keeps audioCacheService and cacheBound in step with
        // the binding.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Once connected, the cache service is given its working file name and asked to
                // load this screen's own cache file.
                Radio222230.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                Radio222230.this.cacheBound = true;
                Radio222230.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Radio222230.this.audioCacheService.requestCacheLoad("Radio222230_cache.dat");
                Radio222230.isAudioCacheEnabled();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // On disconnect the cache reference is kept, but the flag and lastPlaylistTask are
                // reset.
                Radio222230.this.cacheBound = false;
                Radio222230.this.lastPlaylistTask = null;
                Radio222230.isAudioCacheEnabled();
            }
        };
        // Each timer tick flips the current-time text between visible (0) and invisible (4), which
        // makes it blink while playback is paused. stopBlinking stops the timer and forces the
        // text visible again.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Radio222230.this.timeCurrentView != null) {
                    Radio222230.this.timeCurrentView.setVisibility((Radio222230.this.blinkVisible ? 0 : 4));
                    Radio222230.this.blinkVisible = !Radio222230.this.blinkVisible;
                }
            }
        });
        // Reads the service position into the seek bar, when there is one, and into the time text.
        // It reposts itself one second later only while isPlaying is still true, so the loop ends
        // by itself once playback stops or pauses.
        this.progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if(Radio222230.this.audioService != null) {
                    if(Radio222230.this.seekBar != null) {
                        int position = Radio222230.this.audioService.getPosition();
                        // A position of -1 means the service has none, so the text shows 0:00
                        // instead of formatting it.
                        if(position != -1) {
                            Radio222230.this.seekBar.setProgress(position);
                            Radio222230.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio222230.this.seekBar.setProgress(position);
                            Radio222230.this.setCurrentTimeText("0:00");
                        }

                        if(Radio222230.this.audioService.isPlaying()) {
                            Radio222230.this.seekBar.postDelayed(Radio222230.this.progressRunnable, 1000L);
                        }
                        return;
                    }

                    // Without a seek bar, only the time text is updated and the next tick is
                    // queued on the time view instead.
                    Radio222230.isTimeDisplayEnabled();
                    int position = Radio222230.this.audioService.getPosition();
                    if(position != -1) {
                        Radio222230.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio222230.this.setCurrentTimeText("0:00");
                    }

                    if(Radio222230.this.audioService.isPlaying()) {
                        Radio222230.this.timeCurrentView.postDelayed(Radio222230.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for a row. The title is followed, in parentheses, by whichever of
     * artist, album and year are non-empty, separated by commas, and then by the uri if the item
     * says to show it. An item without a title falls back to its uri alone. The result is always
     * formatted through the listening_to string.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", album "B" and no year give "Song (A, B)";
                // with only a year the parentheses hold just that year.
                if(hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if(hasArtist) {
                        title = title + artist;
                        if(hasAlbum) {
                            title = title + ", " + album;
                        }

                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        title = title + album;
                        if(hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title = title + year;
                    }

                    title = title + ")";
                }

                // Title is non-empty in this branch, so the uri is always appended after a single
                // space.
                if(item.isUriShown()) {
                    String prefix = title.length() > 0 ? title + " " : title;
                    title = prefix + item.uri;
                }

                text = title;
            }
            else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // A null item, or one with neither title nor uri, still passes an empty text into the
        // listening_to format.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Storage-permission step of setting a sound. With WRITE_EXTERNAL_STORAGE already granted, it
     * calls setItemAsSound at once. Otherwise it requests the permission, first showing a
     * rationale dialog when Android says one is due. The sound type doubles as the permission
     * request code, so onRequestPermissionsResult can tell which sound was meant. Type 3 is mapped
     * to 4 because setItemAsSound and getSoundTypeName expect 1, 2 or 4.
     */
    private void requestRingtonePermission(int type, int position) {
        // Stored before anything else because the permission callback only receives the request
        // code; the row position must already be waiting here.
        this.pendingPermissionType = type;
        this.pendingPermissionItem = position;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // -2 is DialogInterface.BUTTON_NEGATIVE: the user declined, so the
                            // pending request is dropped.
                            case -2: {
                                Radio222230.this.pendingPermissionType = -1;
                                Radio222230.this.pendingPermissionItem = -1;
                                return;
                            }
                            // -1 is DialogInterface.BUTTON_POSITIVE: the system permission prompt
                            // is shown, with the pending type as request code and the pending
                            // fields left set for the result.
                            case -1: {
                                ActivityCompat.requestPermissions(Radio222230.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio222230.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Radio222230.this.pendingPermissionType = -1;
                                Radio222230.this.pendingPermissionItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio222230.this.pendingPermissionType = -1;
                        Radio222230.this.pendingPermissionItem = -1;
                    }
                });
                return;
            }

            // No rationale is due, so the system prompt is shown directly; the pending fields stay
            // set for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Menu type 3 (alarm) becomes sound type 4 here; types 1 and 2 pass through unchanged.
        switch(type) {
            case 1: {
                this.setItemAsSound(position, 1);
                break;
            }
            case 2: {
                this.setItemAsSound(position, 2);
                break;
            }
            case 3: {
                this.setItemAsSound(position, 4);
                break;
            }
            default: {
                break;
            }
        }

        // Cleared after a direct run so a later permission callback can't act on a stale row.
        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks Radio222230_PlaylistManager to load the playlist JSON, passing the allowed age of the
     * stored copy in milliseconds. The answer arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles. Callers pass 86400000
     * (24 hours) normally, and onCreate passes 0 while a track-info dialog is open or being
     * restored.
     */
    private void refreshPlaylist(long maxAge) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.action.LOAD", null, this, Radio222230_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222230_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Receives the result of an info fetch. It clears the running fetch and pending item
     * immediately, then, on the handler's thread, swaps progress dialog 3 for info dialog 2 filled
     * by setTrackInfo. Posting keeps the dialog calls on the handler's thread whichever thread
     * delivered the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog rather than dismissDialog discards the managed progress dialog,
                    // so onCreateDialog builds a fresh one, with a new cancel listener, next time.
                    Radio222230.this.removeDialog(3);
                    Radio222230.this.setTrackInfo(item, info);
                    // Every newly fetched track opens scrolled to the top; only a recreated
                    // activity restores an earlier offset.
                    Radio222230.this.trackInfoScrollY = 0;
                    Radio222230.this.showingTrackInfo = true;
                    Radio222230.this.showDialog(2);
                    Radio222230.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a play order to the activity's playlist and to the service's playlist, which may be
     * separate objects, then saves it under PLAYLIST_MODE, where getPlaybackMode looks first. A
     * non-empty message is toasted; the options-menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if(this.playlist != null) {
            this.playlist.order = order;
        }

        // Read fresh from the service, because it can hold its own instance even for the same
        // list.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes the preference before returning, so the next getPlaybackMode call
                // already sees the new order.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the activity's playlist
     * gets the field, and the choice is saved under REPEAT_MODE. A non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getPrefs();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog texts from an item and the fetched StreamInfo. With real stream info, the
     * title gains the stream title after a blank line, and the shoutcast block lists online
     * status, listeners, peak, maximum and bitrate, one per line. With null or StreamInfo.empty(),
     * only the item title is used and the empty shoutcast block makes onPrepareDialog hide that
     * section. Artist, album and year are always reset to empty, so those sections are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if(info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio X" and stream title "Song Y" give "Radio X", a blank
            // line, then "Song Y"; an empty stream title leaves just "Radio X".
            this.trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + separator + separator + info.getStreamTitle() : item.title;
            shoutcast = this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Builds and shows the rationale alert. Callers' click listeners switch on the button
     * constant, and the cancel listener covers dismissal by back or an outside touch, so every way
     * out resets or continues the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button instead of play only when the service is playing and holds this
     * screen's list. If another list is playing, this screen still offers play. Visibility 8
     * (GONE) collapses the hidden button so the two share one slot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        if(playing && this.isPlayingCurrentPlaylist()) {
            showPause = 1;
        }
        else {
            showPause = 0;
        }

        // Found lazily because this can run from a broadcast before onCreate has cached the
        // button.
        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause != 0) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause != 0) {
                this.pauseButton.setVisibility(0);
                return;
            }

            this.pauseButton.setVisibility(8);
        }
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the cache
     * resolves for that path exists on disk. CacheSyncTask uses it to decide whether a finished or
     * downloaded entry still has its file.
     */
    private boolean isCachedFileAvailable(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getItemPath(path)).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml. False makes onPrepareDialog skip the
     * network for a live stream and show empty stream info.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Write-settings step, used when canWriteSettings is false. After the rationale, the positive
     * button opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50,
     * and onActivityResult resumes with requestRingtonePermission if access was granted there.
     * Negative or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        this.pendingPermissionType = type;
        this.pendingPermissionItem = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2: {
                        Radio222230.this.pendingPermissionType = -1;
                        Radio222230.this.pendingPermissionItem = -1;
                        return;
                    }
                    case -1: {
                        // The result of this screen comes back to onActivityResult under request
                        // code 50, with the pending type and row still stored.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        Radio222230.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio222230.this.pendingPermissionType = -1;
                        Radio222230.this.pendingPermissionItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio222230.this.pendingPermissionType = -1;
                Radio222230.this.pendingPermissionItem = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track when it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is sent when either side is missing. If the service holds a list equal to
        // this.playlist, only the player state is copied; if its list describes another list, the
        // method returns early and leaves the service alone.
        if(this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                Playlist.init();
                if(!current.equals(this.playlist)) {
                    if(!current.isSameAs(newPlaylist)) {
                        return;
                    }

                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only while the item at that index is
                    // still its current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by its file uri. Example: service index 3 no
                    // longer holds current item B, and the new list has B at 5, so index 5 is
                    // used.
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfFile(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, is ignored, and the new list
                    // keeps its own current index.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, which saveListState later
                // stores under playerState.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one Toast is created on first use and its
     * text replaced on each call.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time texts.
     */
    private void applyThemeColors(int color) {
        // -1 means no colour was supplied: the text colour of the toolbar_theme style is used, and
        // if that attribute is unset, activeColor keeps its previous value.
        if(color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, theme));
                this.activeColor = color;
            }
        }
        else {
            this.activeColor = color;
        }

        // secondaryColor starts equal to activeColor and is replaced by the theme's accent colour
        // whenever a toolbar theme is set.
        this.secondaryColor = this.activeColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(theme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, theme), this.activeColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if(playView != null) {
            // SRC_IN keeps the icon's shape and paints it entirely in the given colour.
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView timeView = (TextView) this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.activeColor);
        }

        ImageView stopView = (ImageView) this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a sound, run once permissions are settled. It checks that external
     * storage is mounted, that a playlist exists and the row is valid, that the item is not a live
     * stream, and that ringtones are only set on phones. It then hands item, folder and sound type
     * to SetRingtoneService. Each failure ends in a long toast naming the reason. soundType must
     * be 1, 2 or 4, because getSoundTypeName, used in those toasts, throws for any other value.
     */
    private void setItemAsSound(int position, int soundType) {
        if(isExternalStorageMounted()) {
            if(this.playlist != null) {
                AudioItem item;
                if(this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                else {
                    item = null;
                }

                if(item != null) {
                    // Live streams have no file to use as a sound, so they are refused for every
                    // sound type.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only the ringtone needs telephony; notification and alarm sounds are allowed
                    // on devices without it.
                    if(!this.isPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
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

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view lazily and writes only if the layout has one.
     */
    private void setCurrentTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Starts a row by index. It moves the activity's list to that position, gives the list to the
     * service and sends the play action with TRACK_INDEX through startService, so playback
     * continues after the activity unbinds. Nothing is sent when the adapter has no item at that
     * position or the service is not connected.
     */
    private void playTrack(int position) {
        if(this.playlist != null) {
            // The list's current index moves even when playback can't be started.
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        // The adapter must report an item at this position, and the service reference must exist,
        // before any play command is sent.
        if((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi read the new track's
            // title from the service.
            this.trackTitleView = null;
            // When not bound, the same play intent is used to bind; the UI refresh then comes from
            // onServiceConnected instead.
            if(!this.audioBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, 1);
                return;
            }

            this.updatePlaybackUi();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. 3 or any other value throws
     * IllegalArgumentException, so the menu's alarm code 3 must already have been turned into 4.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if(soundType != 4) {
            switch(soundType) {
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

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through Radio222230_PlaylistManager. A skeleton list
     * with key, automatic source, saved play order, repeat off and owner class is handed over with
     * setLoadedPlaylist. The intent carries the resource ids of the file, title, description and
     * type arrays, the JSON file name and SAVE_AFTER_EXPANDING. PlaylistManagerReceiver picks up
     * the PLAYLIST_EXPANDED answer.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio222230_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio222230/radio_playlist_32";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = this.getPlaybackMode();
        builder.repeat = Playlist.RepeatMode.OFF;
        builder.ownerClass = this.getClass().getName();
        // The skeleton goes through this static setter rather than the intent, and it is set
        // before startService sends the request.
        Radio222230_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222230_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222230_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222230_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222230_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222230_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops
        // it.
        this.startRefreshAnimation();
    }

    /**
     * Points the RecyclerView at the current playlist, creating the adapter on the first call,
     * restores the saved scroll position, and then performs any pending autoplay. Nothing happens
     * before onCreate has set up trackList.
     */
    private void refreshListAdapter() {
        if(this.trackList == null) {
            return;
        }

        if(this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio222230));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolling waits until the adapter has the new list, so the saved index applies to the
        // rows now shown.
        this.restoreListScroll();
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Autoplay only starts when the service is stopped, or paused on a different list
                // (&& binds tighter than ||). Returning to a screen whose list is already playing
                // or paused therefore does not restart it, and neither does another list that is
                // currently playing.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences under the AudioActivity name, holding PLAYLIST_MODE and REPEAT_MODE. This is
     * separate from getPreferences(0), which belongs to this activity class alone and holds list
     * scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", 0);
    }

    /**
     * A saved PLAYLIST_MODE wins. Without one, the order comes from the activity's playlist, then
     * from the service, and finally SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaybackMode() {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a PlaylistOrder
        // constant, so renaming a constant breaks reading previously saved values.
        Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if(order == null) {
            if(this.playlist != null) {
                order = this.playlist.order;
            }
            else if(this.audioService != null) {
                order = this.audioService.getPlaylistOrder();
            }
            else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.listLayoutManager != null) {
                this.listLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Runs on pause and before a refresh. It stores the first fully visible row and, when there is
     * a playlist, its player state and current index, in the activity-private preferences.
     */
    private void saveListState() {
        if(this.listLayoutManager != null) {
            int firstVisible = this.listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, for example an empty list or one taller row,
            // so 0 is stored instead.
            if(firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if(this.playlist != null) {
                        // The player state is saved by enum name, so renaming a AudioService.PlaybackState
                        // constant breaks reading previously saved values.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Also forces the time text visible, because the timer may have stopped on a tick that left it
     * hidden.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Whether the service's playlist describes the same list as this screen's. The play/pause
     * buttons, updatePlaybackUi and all of AudioServiceReceiver depend on it, so playback of
     * another list does not drive these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so it always reports true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar, found lazily, back to 0 and the time text to 0:00.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports type 0 (PHONE_TYPE_NONE); a
     * missing TelephonyManager also counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Only the exact "mounted" state (Environment.MEDIA_MOUNTED) counts; read-only or removed
     * storage does not.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh action view shows the spinner. Before onCreateOptionsMenu has found
     * the item, only refreshSpinning is set, and onCreateOptionsMenu calls this again once the
     * item exists.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }

        this.refreshSpinning = pending;
    }

    /**
     * Collapses the action view if present and always clears the wish to spin, so a later menu
     * rebuild doesn't start it again.
     */
    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Redraws title, time and play/pause from the service, but only when the service holds this
     * screen's list. An inactive service shows 0:00.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if(this.audioService.isActive()) {
                // The title is only pulled from the service when the view has not been cached yet
                // (first draw, after onStop or after playTrack); otherwise now-playing broadcasts
                // keep it current.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getCurrentTitle());
                }

                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing pending callbacks before reposting keeps repeated calls from stacking
                // several once-a-second loops on the same view.
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to write the current playlist to the JSON file. Like expandPlaylist, it
     * hands the list over through setLoadedPlaylist, and completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.action.SAVE", null, this, Radio222230_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222230_playlist.json");
        Radio222230_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions mean no row was hit and are ignored.
     */
    @Override public final void onTrackClicked(int position) {
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. The group id encodes the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. Invalid positions get no entries.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is only offered for a row that actually has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag, matching the refusal in
            // setItemAsSound.
            if(this.canSetRingtone && this.isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio222230_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Its
     * result code is not used; access is re-checked with canWriteSettings instead. If granted, the
     * storage-permission step follows; if not, the pending request is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // Continues only when both the type and the row survived; either set to -1 means
                // the request was already abandoned.
                if(this.pendingPermissionType != -1 && this.pendingPermissionItem != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingPermissionItem);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionItem = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop are sent to the service as startService
     * intents built from its action strings. Previous and next go to the service only when it
     * plays this list; otherwise they move the activity's own playlist and redraw the rows.
     */
    @Override public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // The service is given this screen's list before play, so the button plays
                    // these stations even if another list was loaded.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Starts at the list's current index, or 0 when there is no playlist.
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if(id == R.id.prev) {
                // When the service plays another list, previous and next only move this screen's
                // list, and the redraw shows the new current row.
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null) {
                    this.playlist.playPrevious();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved order, so the state
                // survives restarts.
                if(this.getPlaybackMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, starting from the
                // activity playlist's mode. A missing playlist or mode counts as OFF, so the first
                // tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Acts on a context-menu choice: the group id picks the action and the item id is the row
     * position. An item id of -1 and unknown groups go to the superclass; every handled group
     * returns true.
     */
    @Override public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if(itemId != -1) {
            switch(menuItem.getGroupId()) {
                // Only stores the item and shows progress dialog 3; onPrepareDialog starts the
                // fetch for pendingItem.
                case 6: {
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Setting a sound needs write-settings access first and storage permission second;
                // whichever is missing is requested first, carrying the type and row along.
                case 1: {
                    if(this.canSetRingtone) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }

                    break;
                }
                case 2: {
                    if(this.canSetNotificationSound) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }

                    break;
                }
                case 3: {
                    if(this.canSetAlarmSound) {
                        if(this.canWriteSettings()) {
                            this.requestRingtonePermission(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }

                    break;
                }
                case 4: {
                    // Shares the buildTrackText of the row through ACTION_SEND as plain text; a
                    // missing playlist or item gives a toast and nothing is sent.
                    if(this.canShare) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if(item != null) {
                                String text = this.buildTrackText(item);
                                // An empty text falls back to the default title for
                                // lastTrackIndex.
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, DefaultTitles.getTitle(this, this.lastTrackIndex));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }

                    break;
                }
                // Downloads a cacheable, non-live track into the audio cache and plays it when the
                // download is done. A play PendingIntent for AudioService carries the row index,
                // playlist id, manager prefix, title, and a second PendingIntent that starts the
                // manager's load of the playlist JSON.
                case 11: {
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            // Each play PendingIntent gets a fresh request code. PendingIntents
                            // whose intents differ only in extras are otherwise treated as the
                            // same one, so with flags 0 an earlier track's extras would be reused.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222230_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio222230_PlaylistManager.createLoadIntent(this, "Radio222230_playlist.json");
                            // The load request gets its own fresh request code for the same
                            // reason.
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent with AUTOPLAY and the PendingIntent starts
                                // AudioCacheService.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.downloadItem(item.uri, false, true, autoplayIntent);
                                    getAnalyticsEventName();
                                    this.getActivityTitleForAnalytics();
                                    break;
                                }

                                Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                break;
                            }

                            // A null PendingIntent ends with an error toast and no download.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                // Queues a download without autoplay, through the bound cache service when
                // available or a DOWNLOAD intent otherwise; live streams and non-cacheable items
                // are skipped.
                case 12: {
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if(this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                break;
                            }

                            this.audioCacheService.download(item.uri);
                        }
                    }

                    break;
                }
                // Cancels a running download; this needs the bound cache service and does nothing
                // without it.
                case 13: {
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                }
                // Both groups simply play the row.
                case 14:
                case 15: {
                    this.playTrack(itemId);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (group 17) only act when the row is the service's current track
                // of this very list, so they can't interrupt another list's playback.
                case 16: {
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                case 17: {
                    if(this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    break;
                }
                // Resets a row. If it is the service's current track, playback is reset as well.
                // In both cases the cached size for the row's file is set to 0 when the cache
                // service is bound, and the rows are redrawn only if something changed.
                case 18: {
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.resetPlayback();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getFileName(itemId), 0);
                            }

                            changed = true;
                        }
                        else if(this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getFileName(itemId), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }
                // Deletes the row's cached file, through the bound cache service or a DELETE
                // intent.
                case 19: {
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if(item != null) {
                            if(this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                                this.startService(deleteIntent);
                                break;
                            }

                            this.audioCacheService.deleteItem(item.uri);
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

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: inflates the radio controls into the music_controls stub, wires play,
     * pause and stop, sets up the RecyclerView, and restores dialog, title and refresh flags from
     * saved state. It then chooses the playlist source. With no manager job running, an expandable
     * list is reloaded from the JSON file, otherwise the list is built directly from the resource
     * arrays and shown at once. With a job already running, the screen waits for that job's
     * broadcast.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio222230_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id it has in its own layout
            // instead of giving it a new one.
            stub.setInflatedId(-1);
            if(stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView) this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.listLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.listLayoutManager);
        boolean restoringTrackInfo;
        // The keys match onSaveInstanceState exactly, including LastBad7Html; renaming one on
        // either side loses that value on recreation.
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a fetch was running when the activity went away, so the
            // track-info state counts as being restored.
            if(this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation does not restart the chosen
        // track.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // The manager's status decides the path: building or reloading here only when it is
        // neither loading nor expanding, so two jobs never race to replace the playlist.
        if(!Radio222230_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222230_track_types, R.array.Radio222230_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // Normally the stored file may be up to 86400000 ms (24 hours) old; while a
                // track-info dialog is open or being restored, 0 is passed instead.
                this.refreshPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable path: the list is built synchronously from the four resource
                // arrays with the saved play order and repeat off, and the adapter is filled at
                // once, so no broadcast is awaited.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio222230/radio_playlist_32";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio222230_track_files, R.array.Radio222230_track_titles, R.array.Radio222230_track_descriptions, R.array.Radio222230_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = this.getPlaybackMode();
                resourceBuilder.repeat = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshListAdapter();
            }
        }
        else {
            // A job is already running. On a fresh start, the expandable and refresh flags are
            // recomputed because there is no saved state to take them from, and a running
            // expansion restarts the spinner.
            if(savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222230_track_types, R.array.Radio222230_track_files);
            }

            if(Radio222230_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen
        // is in front.
        this.setVolumeControlStream(3);
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        this.applyThemeColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info alert built around audio_track_info, and 3
     * is the indeterminate "getting track info" progress dialog. Any other id goes to the
     * superclass.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both listeners only clear showingTrackInfo, so a recreated activity knows not to
                // show the dialog again.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio222230.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio222230.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            // Cancelling this dialog also cancels the running fetch and removes the dialog, so the
            // next request rebuilds it along with this listener.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a running fetch nothing is cleared here; showTrackInfo or the
                        // failure path in onPrepareDialog removes the dialog instead.
                        if(Radio222230.this.trackInfoTask != null) {
                            Radio222230.this.trackInfoTask.cancel(true);
                            Radio222230.this.trackInfoTask = null;
                            Radio222230.this.pendingItem = null;
                            Radio222230.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Inflates the radio options menu. Share stays only when showShareAction is set, and refresh
     * stays only when refreshNeeded is set; refreshMenuItem is captured so later spinner calls can
     * reach it.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS: the share action is kept on the toolbar
                // instead of the overflow.
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // If a refresh was requested before the menu existed, the spinner is started now that the
        // item can be expanded.
        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops blinking and cancels any running info fetch; audioService is dropped here rather than
     * in onStop.
     */
    @Override public void onDestroy() {
        blinkTimer.stop();
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; anything not marked handled falls through to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch(menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first because the expanded list replaces the
                // current one and refreshListAdapter scrolls back to the saved row.
                this.saveListState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items need a playlist; without one they are reported unhandled and go to
            // the superclass.
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            // Prefers what the service is actually playing: its now-playing title plus the item's
            // uri when that is shown. Otherwise the activity's current row is described with
            // buildTrackText. An empty result falls back to the default title for lastTrackIndex.
            case R.id.share: {
                String text = "";
                if(this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getCurrentTitle();
                    // The no_track text is not worth sharing, so it leaves the text empty.
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isUriShown()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildTrackText(this.playlist.getCurrentItem());
                }

                // Example: an inactive service and no current row leave text empty, so the share
                // uses the listening_to string around the default title.
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, DefaultTitles.getTitle(this, this.lastTrackIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position and player state are saved on every pause, so a later refreshListAdapter
     * can scroll back to them.
     */
    @Override public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it fills the title and shows each section
     * only when its text is non-empty. For 3 it starts the info fetch that matches the pending
     * item: a stream-info fetch for live streams, AssetInfoTask on the asset's file descriptor for
     * bundled files, and HtmlInfoTask for anything else, each reporting through showTrackInfo.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description follow one pattern: heading,
                // divider and text are shown together (0) when the text is non-empty and collapsed
                // together (8, GONE) otherwise.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(0);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(0);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(0);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(0);
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after the new description has been laid
                            // out, restoring the offset kept across recreation or 0 for a new
                            // track.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio222230.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading != null) {
                        heading.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }
            }
        }
        else if(id == 3) {
            // A null pendingItem, for example when the dialog is shown without a fetch request,
            // ends with the dialog being removed through the handler.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // A live stream whose uri matches lastBadHtml skips the network and opens the
                    // info dialog with StreamInfo.empty().
                    if(this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfoReady(StreamInfo info) {
                                Radio222230.this.showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                this.pendingItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfoReady(StreamInfo info) {
                        Radio222230.this.showTrackInfo(item, info);
                    }
                };
                // The pending item stays set while a fetch runs so it can be saved and the result
                // paired with it.
                if(item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder/uri when the playlist has a non-empty folder,
                        // otherwise the bare uri. Example: folder "audio" and uri "a.mp3" give
                        // "audio/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e) {
                        // When the asset can't be opened, the fetch is abandoned and the progress
                        // dialog removed, so no info dialog appears.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio222230.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any item that is neither a live stream nor an asset is looked up by its uri.
                HtmlInfoTask htmlInfoTask = new HtmlInfoTask(listener);
                this.trackInfoTask = htmlInfoTask;
                htmlInfoTask.execute(new String[]{item.uri});
                return;
            }

            // The removal is posted, so it happens after this prepare call has returned.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio222230.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound types 1, 2 and 3 used by requestRingtonePermission. On a grant
     * (0 is PERMISSION_GRANTED) the pending row is set as ringtone, notification or alarm, with 3
     * becoming 4. The pending fields are cleared whatever the answer, including for codes passed
     * to the superclass.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingPermissionItem, 1);
                }

                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingPermissionItem, 2);
                }

                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingPermissionItem, 4);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingPermissionType = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Coming back from the background, an expandable list is re-synced with the manager's last
     * status: EXPANDED starts a fresh expansion, and SAVED triggers a reload that accepts a file
     * up to 24 hours old. Other statuses leave the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio222230_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.refreshPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back. The scroll offset is
     * taken from the live dialog only while it is showing; otherwise the last stored value is
     * kept.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Only a showing dialog has a meaningful scroll position; when it isn't showing,
        // TrackInfoScrollY is not written and onCreate falls back to 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with the START action, and registers the audio, ringtone and playlist
     * receivers with LocalBroadcastManager. Each receiver field doubles as a "registered" marker,
     * so a repeated onStart doesn't register twice. onStop reverses all of this. updatePlaybackUi
     * runs at the end for a service that is already connected.
     */
    @Override public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Flag 1 is BIND_AUTO_CREATE, so the service is created if needed. bindRequested blocks a
        // second bind before onServiceConnected sets audioBound.
        if(!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, 1);
        }

        IntentFilter filter;
        // State, now-playing text, position, track and error broadcasts from the audio service all
        // go to AudioServiceReceiver.
        if(this.audioReceiver == null) {
            filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service and unregisters all three receivers, so no broadcast reaches
     * the hidden screen.
     */
    @Override public void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids writing over a file that is being
        // produced.
        if(this.playlistExpandable && !Radio222230_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again. Playback itself continues, because
        // play commands were sent with startService.
        if(this.audioBound) {
            this.unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.timeCurrentView != null) this.timeCurrentView.removeCallbacks(this.progressRunnable);
        // These views are looked up again after a restart, and the refresh spinner is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Receives the toolbar's background and foreground colours. A background other than -1 paints
     * the controls bar, and the foreground, -1 meaning the theme default, tints the controls
     * through applyThemeColors.
     */
    @Override protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED both adopt the manager's playlist,
     * with repeat from getRepeatMode and order from getPlaybackMode, sync it into the service, and
     * redraw the list. LOADED additionally saves it, redraws the playback UI and starts blinking
     * for a paused service; EXPANDED stops the refresh spinner. NOT_LOADED falls back to expanding
     * from resources, and an ERROR whose status is ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if(loaded) {
                // Decided before this.playlist is replaced: the service is only re-pointed when it
                // has no list or holds the list this screen was showing, so another list playing
                // elsewhere keeps its place.
                if(Radio222230.this.audioService == null
                        || Radio222230.this.audioService.getPlaylist() != null && !Radio222230.this.audioService.getPlaylist().isSameAs(Radio222230.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Radio222230.getRepeatMode();
                Playlist.PlaylistOrder order = Radio222230.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio222230_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Radio222230.this.playlist = loadedPlaylist;
                    Radio222230.this.playlist.repeatMode = repeatMode;
                    Radio222230.this.playlist.order = order;
                    Radio222230.this.syncServicePlaylist(Radio222230.this.playlist);
                    Radio222230.this.refreshListAdapter();
                    Radio222230.this.savePlaylist();
                    if(updateService) {
                        Radio222230.this.audioService.setPlaylist(Radio222230.this.playlist);
                        Radio222230.this.audioService.playerType = 3;
                    }

                    Radio222230.isCacheSyncEnabled();
                    Radio222230.isTimeDisplayEnabled();
                    Radio222230.this.updatePlaybackUi();
                    if(Radio222230.this.audioService != null && Radio222230.this.isPlayingCurrentPlaylist()
                            && Radio222230.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Radio222230.this.startBlinking();
                    }

                    Radio222230.isAudioCacheEnabled();
                }
                return;
            }

            // No usable saved list: rebuild it from the resource arrays.
            if("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio222230.this.expandPlaylist();
                return;
            }

            // Same adoption as LOADED, but without saving again or redrawing the controls, since
            // the expansion request already asked the manager to save.
            if("com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio222230.this.audioService == null
                        || Radio222230.this.audioService.getPlaylist() != null && !Radio222230.this.audioService.getPlaylist().isSameAs(Radio222230.this.playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Radio222230.getRepeatMode();
                Playlist.PlaylistOrder order = Radio222230.this.getPlaybackMode();
                Playlist loadedPlaylist = Radio222230_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Radio222230.this.playlist = loadedPlaylist;
                    Radio222230.this.playlist.repeatMode = repeatMode;
                    Radio222230.this.playlist.order = order;
                    Radio222230.this.syncServicePlaylist(Radio222230.this.playlist);
                    Radio222230.this.refreshListAdapter();
                    if(updateService) {
                        Radio222230.this.audioService.setPlaylist(Radio222230.this.playlist);
                        Radio222230.this.audioService.playerType = 3;
                    }

                    Radio222230.isAudioCacheEnabled();
                }

                Radio222230.this.stopRefreshAnimation();
                return;
            }

            // SAVED needs no action; only ERROR is examined. valueOf throws if STATUS holds a name
            // that is not a PlaylistStatus constant.
            if(!"com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galrara.ritmo957cubaton.Radio222230.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING: {
                            Radio222230.this.stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio222230.isAudioCacheEnabled();
        }
    }

    /**
     * Mirrors audio service broadcasts on this screen's controls. STATE_CHANGED updates the
     * buttons, blinking and progress for each state and redraws the rows; POSITION_CHANGED moves
     * the seek bar and time text; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message
     * as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Everything is ignored while the service plays a different list, so another screen's
            // playback leaves these controls alone.
            if(!Radio222230.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name it does not know and
                // NullPointerException when the extra is missing, so the sender must always put a
                // valid AudioService.PlaybackState name under this key.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows pause and resets the progress to 0:00, so the
                    // controls react before audio actually starts.
                    case Preparing: {
                        if(Radio222230.this.audioService != null) {
                            Radio222230.this.setTrackTitle(Radio222230.this.audioService.getCurrentTitle());
                        }

                        Radio222230.this.updatePlayPauseButtons(true);
                        Radio222230.this.stopBlinking();
                        if(Radio222230.this.seekBar != null) {
                            Radio222230.this.seekBar.setProgress(0);
                        }

                        Radio222230.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the progress, shows play, stops blinking and blanks the
                    // title, unless the title already reads no_track.
                    case Stopped: {
                        Radio222230.this.resetProgress();
                        Radio222230.this.updatePlayPauseButtons(false);
                        Radio222230.this.stopBlinking();
                        if(Radio222230.this.statusText != null
                                && !Radio222230.this.statusText.equals(Radio222230.this.getString(R.string.no_track))) {
                            Radio222230.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through updatePlaybackUi so the once-a-second progress loop
                    // restarts.
                    case Playing: {
                        Radio222230.isCacheSyncEnabled();
                        Radio222230.isTimeDisplayEnabled();
                        Radio222230.this.updatePlaybackUi();
                        Radio222230.this.updatePlayPauseButtons(true);
                        Radio222230.this.stopBlinking();
                        break;
                    }
                    // Paused keeps the last time on screen and makes it blink.
                    case Paused: {
                        Radio222230.this.updatePlayPauseButtons(false);
                        Radio222230.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // The rows are redrawn after every state change.
                RecyclerView.Adapter adapter = Radio222230.this.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek bar and the time text follow the position carried by the broadcast, which
            // defaults to 0 when the extra is missing.
            if("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                if(Radio222230.this.seekBar != null) {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    Radio222230.this.seekBar.setProgress(position);
                    Radio222230.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }

                Radio222230.isTimeDisplayEnabled();
                int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                Radio222230.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }

            // An empty or missing text becomes no_track. Non-empty text arriving while the service
            // is stopped is blanked, unless the title already reads no_track, so a stale
            // now-playing line does not reappear after a stop.
            if("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Radio222230.isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if(nowPlaying != null && nowPlaying.length() != 0) {
                    if(Radio222230.this.audioService != null && Radio222230.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Radio222230.this.statusText != null
                            && !Radio222230.this.statusText.equals(Radio222230.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = Radio222230.this.getString(R.string.no_track);
                }

                Radio222230.this.setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED needs no handling here; for ERROR, a null message leaves the title
            // unchanged.
            if(!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)
                    && "com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    Radio222230.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the audio cache entries with the files on disk and the current playback state.
    final class CacheSyncTask extends AsyncTask {
        Radio222230 activity;

        /**
         * Walks every playlist item off the main thread, stopping early once cancelled. For each
         * cached entry, a finished entry whose file is gone, or whose storage is unreadable, is
         * marked unfinished. A DOWNLOADED entry not yet marked finished becomes finished if its
         * file exists and NONE otherwise. With the service present, QUEUED entries also start
         * downloading when connected, and stale PLAYING or STREAMING entries become STOPPED. The
         * service's current row is then stamped PLAYING, STREAMING or PAUSED. Returns whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageReadable();
                boolean downloadAllowed = NetworkState.isConnected();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, samePlaylist is false, and that alone
                    // keeps every row from being treated as current below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if(activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.finished) {
                                    // Example: a finished entry while storage is unreadable is
                                    // marked unfinished even if its file is still present.
                                    if(!(storageAvailable && activity.isCachedFileAvailable(cacheItem.file))) {
                                        activity.audioCacheService.setItemFinished(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A completed download is confirmed as finished only if its
                                    // file is really there; otherwise the entry goes back to NONE
                                    // so it can be fetched again.
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.file)) {
                                        activity.audioCacheService.setItemFinished(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while connected, and only for
                                // cacheable, non-live items.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this list is marked STOPPED.
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if(samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A service that is neither playing nor paused leaves the
                                    // current row's state as it is.
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the service, only the finished and downloaded flags are reconciled,
                    // with the same file checks as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if(cacheItem.finished) {
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.file)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFinished(url, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.isCachedFileAvailable(cacheItem.file)) {
                                        activity.audioCacheService.setItemFinished(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only when something changed, the fetch
         * wasn't cancelled and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
