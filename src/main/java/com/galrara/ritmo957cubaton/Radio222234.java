/*
 * Runs a radio playlist screen that shows tracks in a RecyclerView and controls a separately
 * running AudioService, partly by sending it intents and partly through a bound connection.
 * onStart binds the service and registers three local broadcast receivers; onStop saves the
 * playlist when it is expandable, then unbinds the service and unregisters the receivers. The
 * playlist is either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio222234_PlaylistManager, whose results come back through PlaylistManagerReceiver.
 * Context-menu actions choose a track's sound role through a permission flow that parks the
 * request in pendingRequestCode and pendingPosition, share text, fetch track info through dialog 3
 * and then dialog 2, and manage cached downloads. The playlist field, the bound service reference
 * and the app preferences that hold order and repeat mode are the state these paths share.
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

import com.galrara.ritmo957cubaton.AudioService.PlaybackState;
import com.galrara.ritmo957cubaton.CacheItem.CacheState;
import com.galrara.ritmo957cubaton.Playlist.AdvanceReason;
import com.galrara.ritmo957cubaton.Playlist.PlaylistOrder;
import com.galrara.ritmo957cubaton.Playlist.PlaylistSource;
import com.galrara.ritmo957cubaton.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Radio222234 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sFlag = true;
    /**
     * One static checker shared by all instances; isParentReachable passes it this activity and
     * the "material" tag.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Background colour from the toolbar swatch, kept only when onToolbarSwatchReady gets a value
     * other than -1, and painted onto the music controls bar.
     */
    private int swatchColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored with instance state, and the
     * receiver compares it with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy, so it is null
     * before binding completes; every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Bound cache service, assigned only by cacheConnection. When it is null, the download and
     * delete actions fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated by onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured on save, restored through a
     * posted scrollTo, and reset to 0 each time showTrackInfo builds new content.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 shows. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and an empty or null value hides that section of the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the context-menu choice until
     * showTrackInfo or a cancel clears it, and because it is saved as a parcelable, a recreated
     * activity knows a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task. Cancelling the progress dialog and onDestroy both cancel it with
     * interruption and null it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read on a background lookup path, hence volatile. isNewHtml compares an item URI against it,
     * and onCreate restores it from saved state.
     */
    volatile String lastHtml;

    /**
     * True when Playlist.wasExpanded reports the resource playlist as expanded. Then the playlist
     * goes through the manager service, is saved on stop, and is reloaded or re-expanded on
     * restart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate. refreshList and onServiceConnected start track 0 only while it is true,
     * and both reset it after acting.
     */
    private boolean autoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu. It is null before the menu exists or when no
     * refresh action is needed, and then startRefreshAnimation only records
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * A spinner was asked for before the menu existed; onCreateOptionsMenu starts it once
     * refreshItem is found. It survives recreation through saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh menu item is kept; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Both button and cancel listeners clear it, and
     * onCreate uses it to force a cache age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. After binding it may be replaced by the service's own Playlist
     * object when both describe the same list, so cursor and state changes are shared.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Always -1 here; the share fallbacks pass it to DefaultTitles.getTitle to get the activity
     * title.
     */
    int titleIndex = -1;
    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and track position held while a
     * permission dialog or settings screen is open. -1 in both means nothing is pending, and every
     * refusal path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in onStart; the intents and service fields in this class
     * use the literal value 3 instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the text instead of
     * queueing new toasts.
     */
    private Toast toast = null;
    /**
     * ARGB defaults (alpha 0xDF over white) that applyToolbarColor overwrites from the theme or
     * the toolbar swatch.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Guard pair for bindService. serviceBinding is set before binding so onStart does not bind
     * twice while the connection is pending, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected;
     * a handler ignores its group when its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean canShareMenu = false;

    /**
     * Phase of the blinking time label; the blink timer flips it on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created on the UI thread. Task callbacks post dialog changes through it so they run on that
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start.
     * refreshList or onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative positions are dropped before playTrack. getEventName and
     * getActivityTitleForAnalytics are called and their results are not used.
     */
    @Override
    public void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each added item encodes the action and the item id carries the track
     * position; onContextItemSelected reads both back. Invalid positions or a missing playlist
     * give an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry, added only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasWifi to return true; the other sound entries depend
            // only on their flags.
            if (ringtoneAllowed && hasWifi()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio222234_activity_title);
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

    /**
     * Delegates to the shared static checker with the "material" tag.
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
     * Code 50 is the request code requestWriteSettingsPermission uses when it opens the system
     * write-settings screen. If the user granted the right, the parked request resumes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: // WRITE_SETTINGS permission
                if (canWriteSettings()) {
                    // Both parked values must still be present; a reset in between means the user
                    // already backed out.
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    // The permission was refused, so the parked request is discarded and no sound
                    // is set.
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts from its cursor. Pause and stop only send
     * actions. Prev and next go through the service only when it is playing this playlist and
     * otherwise just move the local cursor. Shuffle toggles the order, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Every button is ignored until the service connection has delivered audioService.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    // The value 3 set here is also written as the PLAYER_TYPE extra below and is
                    // used throughout this class.
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the start index falls back to 0.
                    int playTrack = 0;
                    if (playlist != null) {
                        playTrack = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playTrack);
                    startIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // The service moves its own cursor only for the list it is playing. For any other
                // list, the local cursor moves and the adapter redraws to show the new current
                // row.
                if (isPlayingThisPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    // Not the current playlist, so just move the cursor.
                    if (playlist != null) {
                        // playPrevious and advance(MANUAL) act only on the local Playlist; nothing
                        // is sent to the service.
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
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    // Not the current playlist, so just move the cursor.
                    if (playlist != null) {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any order other than SEQUENTIAL counts as shuffled, so one tap always flips
                // between the two; setPlaybackOrder also saves the choice in preferences.
                if (getPlaylistOrder() == PlaylistOrder.SEQUENTIAL) {
                    setPlaybackOrder(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or a null repeatMode is treated as OFF, so the first tap
                // selects ONE_TRACK.
                RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Group ids 1 to 3 set sounds and double as permission request codes, 4 shares, 6 shows info,
     * and 11 to 19 are cache and playback actions handled in the nested switch. Unknown groups and
     * item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Item ids are track positions, so -1 carries no track and the superclass handles it.
        if (id != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1: // Ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            // The group number (1) is passed on as the request code, so
                            // setSoundWithPermission and onRequestPermissionsResult can map it
                            // back to TYPE_RINGTONE.
                            setSoundWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;

                // Sharing one row sends a text/plain ACTION_SEND built by describeNowPlaying; a
                // missing playlist or item shows a toast and no chooser.
                case 4: // Share
                    if (shareAllowed) {
                        Intent intent = null;

                        if (playlist != null) {
                            // The item id from the menu is used directly as the playlist index.
                            AudioItem item = playlist.getItem(id);

                            if (item != null) {
                                String msg = describeNowPlaying(item);
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, DefaultTitles.getTitle(this, titleIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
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

                // Stores the item and shows dialog 3. Its onPrepareDialog starts the lookup that
                // later opens dialog 2.
                case 6: // Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);

                        if (item != null) {
                            pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    switch (groupId) {
                        // Download and play. The cache service gets a PendingIntent that, when
                        // fired, starts AudioService with PLAY for this track index in this
                        // playlist.
                        case 11: // Download and play
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(id);
                                // Only cacheable items that are not live streams can be
                                // downloaded; others are silently ignored.
                                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    // A fresh request code from RequestCodes.next keeps this
                                    // PendingIntent apart from those made for other tracks, since
                                    // flags of 0 would otherwise let a matching earlier one be
                                    // reused.
                                    int requestId = RequestCodes.next();
                                    Playlist irPlaylist = playlist;
                                    String title = item.title;

                                    // Autoplay intent for when the download is complete
                                    Intent listenerIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    // The play intent carries the track index, player type 3, the
                                    // playlist id, the manager's action prefix, an optional
                                    // non-empty title and a PendingIntent that starts a LOAD of
                                    // Radio222234_playlist.json.
                                    listenerIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", id);
                                    listenerIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                                    if (irPlaylist != null) {
                                        listenerIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID",
                                                irPlaylist.id);
                                    }
                                    listenerIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio222234_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        listenerIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                                    }
                                    // A LOAD intent for the saved JSON file, wrapped in its own
                                    // PendingIntent with another fresh request code.
                                    Intent loadIntent = Radio222234_PlaylistManager
                                            .createLoadIntent(this, "Radio222234_playlist.json");
                                    PendingIntent loadHandler = PendingIntent.getService(this,
                                            RequestCodes.next(), loadIntent, 0);
                                    listenerIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                            loadHandler);

                                    PendingIntent cacheHandler = PendingIntent.getService(this, requestId,
                                            listenerIntent, 0);
                                    // A null PendingIntent means no download is started; a toast
                                    // reports the failure instead.
                                    if (cacheHandler != null) {
                                        // A bound cache takes the call directly. Otherwise a
                                        // DOWNLOAD intent with autoplay enabled and the same
                                        // PendingIntent starts the cache service.
                                        if (audioCache != null) {
                                            audioCache.downloadItem(item.uri, false, true, cacheHandler);
                                        } else {
                                            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                                            intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                            intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT",
                                                    cacheHandler);
                                            startService(intent);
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

                        // Download only, with the same cacheable, not-live rule. The unbound path
                        // sends AUTOPLAY false, and the bound path calls download without a
                        // callback.
                        case 12: // Download without playing
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(id);
                                if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                    if (audioCache == null) {
                                        // Start the service with a download intent
                                        Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                        startService(intent);
                                    } else {
                                        audioCache.download(item.uri);
                                    }
                                }
                            }
                            break;

                        // Cancel needs the bound cache; there is no intent fallback here, so the
                        // choice does nothing while unbound.
                        case 13: // Cancel download
                            if (playlist != null && audioCache != null) {
                                AudioItem item = playlist.getItem(id);
                                if (item != null) {
                                    audioCache.cancelDownload(item.uri);
                                }
                            }
                            break;

                        // Groups 14 and 15 both play the chosen position through playTrack.
                        case 14: // Play
                        case 15:
                            playTrack(id);

                            getEventName();
                            getActivityTitleForAnalytics();
                            break;

                        case 16: // Pause
                            // Pause and stop act only when the service holds this same playlist
                            // and the position is selectable; auto-start is turned off first so
                            // the next track does not start by itself.
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(id)) {
                                audioService.playerType = 3;
                                // Make sure not to trigger auto-play of next track
                                audioService.setAutoStart(false);
                                Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(startIntent);
                            }
                            break;

                        case 17: // Stop
                            if (audioService != null && playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(id)) {
                                audioService.playerType = 3;
                                // Make sure not to trigger auto-play of next track
                                audioService.setAutoStart(false);
                                Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(startIntent);
                            }
                            break;

                        // Resets the cached size of the track's file to 0. Playback is also reset
                        // only when the service is on this playlist and the position is
                        // selectable; the list redraws only if something changed.
                        case 18: { // Stop and reset the cached size
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(id)) {
                                    audioService.playerType = 3;
                                    // Make sure not to trigger auto-play of next track
                                    audioService.setAutoStart(false);
                                    audioService.resetPlayback();
                                    if (audioCache != null) {
                                        audioCache.setItemSize(playlist.getFileName(id), 0);
                                    }
                                    changed = true;
                                } else if (audioCache != null) {
                                    audioCache.setItemSize(playlist.getFileName(id), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        }

                        case 19: // Delete cached file
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(id);
                                if (item != null) {
                                    if (audioCache == null) {
                                        Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
                                        startService(intent);
                                    } else {
                                        audioCache.deleteItem(item.uri);
                                    }
                                }
                            }
                            break;

                        // An unknown group in the nested switch returns the superclass result
                        // instead of true.
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, the
     * recycler is set up before refreshList can attach an adapter, and saved state is restored
     * before deciding between loading, expanding or building the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the audio, ringtone and playlist services all arrive through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio222234_activity_title);

        // Inflate rest of controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated radio_controls layout keeps its own root id; the
            // music_controls lookup in onToolbarSwatchReady relies on that.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already set, and each gets this activity as its click
        // listener.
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore instance state, if any

        boolean shortDuration = false;

        // Saved state restores the dialog text, the pending lookup, the status line and the
        // refresh flags so a rotation keeps them.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending track means a lookup was interrupted by recreation; shortDuration
            // then forces a cache age of 0 below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                shortDuration = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is pushed into the view at once rather than waiting for a service
            // broadcast.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for intent flags
        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so recreating the activity does not replay
        // an auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is always off at creation; only autoPlayTrack can start
        // playback on its own.
        autoPlay = false;

        // If the manager is idle, this activity decides how to get the playlist. If it is busy,
        // the activity waits for its broadcast and only restores the spinner.
        if (!Radio222234_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222234_track_types,
                    R.array.Radio222234_track_files);

            // The normal limit is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day); when info is
            // showing or a lookup was pending, 0 is passed instead.
            long cacheAgeLimit = (shortDuration || showingTrackInfo) ? 0L : 24L * 60L * 60L * 1000L;

            // The expandable path loads the saved JSON asynchronously. PLAYLIST_NOT_LOADED from
            // the receiver then triggers a fresh expansion, and needRefreshAction makes the
            // refresh menu item appear.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load saved playlist before expanding
                loadPlaylist(cacheAgeLimit);
            } else {
                // Create the initial playlist
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio222234/radio_playlist_36";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Radio222234_track_files,
                        R.array.Radio222234_track_titles, R.array.Radio222234_track_descriptions,
                        R.array.Radio222234_track_types);
                trackBuilder.source = PlaylistSource.AUTOMATIC;
                trackBuilder.order = getPlaylistOrder();
                trackBuilder.repeat = RepeatMode.OFF;
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();

                // Update UI
                refreshList();
            }
        } else {
            // While the manager is busy, the expandable and refresh flags are recomputed only on a
            // fresh start; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222234_track_types,
                        R.array.Radio222234_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is requested only for an expansion. If the menu does not exist yet,
            // startProgressWhenReady defers it.
            if (Radio222234_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up playback control to handle volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the text colour from the toolbar theme until the
        // swatch callback supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while the info is
     * fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Show track info
                // A new view is inflated each time the dialog is created, and the field is kept so
                // onPrepareDialog can fill it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // The builder's a calls are kept as written. Both the listener passed to the
                // second one and the cancel listener clear showingTrackInfo, so a recreation will
                // not reopen the dialog.
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Status dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and discards the dialog, so
                // showTrackInfo cannot later open info for an abandoned request.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling leaves the fields and dialog as they
                        // are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Share is kept only when canShareMenu and is then always shown on the bar. Refresh is kept
     * only when needRefreshAction, and a spinner deferred by startRefreshAnimation starts now that
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (canShareMenu) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument superclass call gets the inflater as well as the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, adLayout);
    }

    /**
     * Stops the blink timer and interrupts any running lookup. It also drops the service reference
     * so late callbacks see no service.
     */
    @Override
    public void onDestroy() {
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items that set result to true are consumed here; the rest, including both shuffle items that
     * deliberately leave it false, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // The scroll is saved first because refreshList restores it when the expanded list
            // arrives.
            case R.id.refresh:
                saveScroll();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            // Shuffle changes are applied and saved, and the item is still passed to the
            // superclass.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(PlaylistOrder.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(PlaylistOrder.SHUFFLE, null);
                result = false;
                break;

            // An active service gives "listening to" plus its title (unless that title is empty or
            // the no_track text) and appends the URI when the item allows it. Otherwise the local
            // current item is described. If all of that is empty, the activity title is used.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUriShown()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reached only when the service is absent or inactive and the local cursor
                    // points at a track.
                    msg = describeNowPlaying(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    // No current title, so use the title of the activity instead.
                    msg = getString(R.string.listening_to, DefaultTitles.getTitle(this, titleIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                result = true;
                break;
        }

        // Any unhandled item, or one deliberately left false, gets the superclass result.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Persists the first fully visible row, the player state and the current track so
        // restoreScroll can return to them.
        saveScroll();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields every time it is shown. Dialog 3 starts the
     * lookup that fits the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: // Show track info
                // Each of the artist, album, year, stream and description sections shows its
                // heading, rule and text only when its string is non-empty, and hides all three
                // otherwise.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleTextView != null) {
                            String display = trackInfoTitle;
                            if (display == null || display.length() == 0) {
                                display = getString(R.string.track_has_no_title);
                            }
                            titleTextView.setText(display);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistTextView != null) {
                                artistTextView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumTextView != null) {
                                albumTextView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearTextView != null) {
                                yearTextView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        // Only the description section restores the saved scroll position, since
                        // it is the part that can be long.
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setText(trackInfoDescription);
                                descriptionTextView.setVisibility(View.VISIBLE);

                                // Restore the saved scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                // The scroll is posted so it runs after the dialog's layout has
                                // measured the text; scrolling before that would be clamped.
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionTextView != null) {
                                descriptionTextView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Live streams use StreamInfoTask, but only when the URI differs from lastHtml and
            // otherwise show empty info at once. Assets use AssetInfoTask on an opened file
            // descriptor, and everything else uses HtmlInfoTask on the URI.
            case 3: { // Status dialog
                if (pendingTrack != null) {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLiveStream()) {
                        // SHOUTcast service info task
                        if (isNewHtml(item.uri)) {
                            // The listener routes the result to showTrackInfo, which clears the
                            // task and pending track and swaps the progress dialog for the info
                            // dialog.
                            pendingTrack = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            String[] parms = new String[] { item.uri };
                            task.execute(parms);
                        } else {
                            // Empty info still leads to showTrackInfo, so the dialog shows the
                            // item's own title and description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // The asset lookup reads the file through an AssetFileDescriptor rather
                        // than a URI.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String filename = item.uri;
                                String path = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed, so folder "music" with
                                // URI "a.mp3" opens "music/a.mp3"; an empty or null folder opens
                                // the URI as is.
                                if (path != null && !"".equals(path)) {
                                    filename = path + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            trackInfoTask = task;
                            String[] parms = new String[] { item.uri };
                            task.execute(parms);
                        }
                    }
                } else {
                    // No pending track
                    if (handler != null) {
                        // With no pending track, for example after the lookup was cancelled, the
                        // progress dialog is removed on a later turn rather than inside this
                        // prepare call.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the same numbers as the sound groups. A grant sets the parked
     * position as that sound; the pending pair is cleared afterwards in every case, including
     * denial and foreign codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults array means the request was interrupted, so nothing is set.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed on restart. A manager status of EXPANDED re-runs the
     * expansion and SAVED reloads with the one-day limit; any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus requested = Radio222234_PlaylistManager.readStatus(this);
            if (requested == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (requested == PlaylistStatus.SAVED) {
                // Use the default saved playlist age limit of 1 day
                loadPlaylist(24L * 60L * 60L * 1000L);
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
     * Marks that a configuration change is retaining an instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only while the info dialog is shown and its view exists; the
     * pending track is saved only when a lookup is running.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binding with BIND_AUTO_CREATE creates the service if it is not running. Each receiver is
     * registered only when its field is null, and since onStop nulls them, each start registers
     * exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The stored preference replaces the field default each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The flags stop a second bindService while one is pending or held; the connection
        // callback sets serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            // The START action and player type go into the bind intent; binding itself delivers no
            // command to onStartCommand.
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts from the service.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Often a no-op here because audioService is set only when the connection callback runs,
        // and that callback calls updateNowPlaying again.
        updateNowPlaying();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters all three receivers, stops progress updates and forgets
     * cached views so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is busy so this write does not race its own save or
        // expansion.
        if (playlistExpandable) {
            if (!Radio222234_PlaylistManager.isSavingOrExpanding(this)) {
                // Write the playlist to disk
                savePlaylistToDisk();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind/Unregister
        if (serviceBound) {
            // Unbinding clears both flags so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The progress runnable is removed from the time label, where updateNowPlaying posts it.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        // Nulling titleView makes the next updateNowPlaying rewrite the title from the service.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background value of -1 means the swatch has no colour, so the controls keep theirs while
     * the title colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarTitleColor) {
        if (toolbarBackgroundColor != -1) {
            swatchColor = toolbarBackgroundColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles manager results. LOADED and EXPANDED install the new playlist, force repeat OFF,
     * apply the saved order and merge it with the service; LOADED also saves at once. NOT_LOADED
     * falls back to expanding from resources, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the field, is merged with the service, redrawn and saved
            // back immediately.
            if ("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean autoPlayTracks = true;
                // && binds tighter than ||, so this reads: no service, or the service holds a
                // different non-null playlist. Only a service with no playlist or this same one
                // gets the list handed over below.
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    autoPlayTracks = false;
                }

                // Get the saved playlist
                RepeatMode repeatMode = RepeatMode.OFF;
                // Repeat is always reset to OFF on load, while the order comes from the saved
                // preference.
                PlaylistOrder orderMode = getPlaylistOrder();

                // The manager exposes its result statically; a null result leaves the current
                // playlist untouched.
                Playlist loaded = Radio222234_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = orderMode;
                    // Runs before refreshList so the service's current track and state are already
                    // copied into the new list when it is drawn.
                    mergeServicePlaylist(playlist);

                    refreshList();

                    // Save it right away
                    savePlaylistToDisk();

                    // When the service already holds this list, or none, it is given the new
                    // object so both share one cursor.
                    if (autoPlayTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();
                    // A paused service stops the time label from blinking, matching the Paused
                    // branch of the audio receiver.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist was usable, so the list is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handover rule as for a load. There is no save here because expandPlaylist
                // asked the manager to save after expanding.
                boolean autoPlayTracks = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    autoPlayTracks = false;
                }

                // Get the expanded playlist
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistOrder orderMode = getPlaylistOrder();

                Playlist expanded = Radio222234_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = orderMode;
                    mergeServicePlaylist(playlist);

                    refreshList();

                    if (autoPlayTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops on every EXPANDED broadcast, even when the manager returned no
                // playlist.
                stopRefreshAnimation();
            } else if ("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is matched with valueOf, which throws if it names no
                // PlaylistStatus; only ERROR_EXPANDING changes the UI.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service is playing this
     * playlist. STATE_CHANGED updates buttons, blinking and the seek bar, POSITION_CHANGED the
     * time label, NOW_PLAYING_TEXT_CHANGED and ERROR the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped before any field changes.
            boolean thisPlaylist = isPlayingThisPlaylist();
            if (!thisPlaylist) {
                // Don't update for a playlist that's not loaded.
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no AudioService.PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the title comes from the service and the pause button
                    // shows; the time resets to 0:00 and the label blinks.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        // true means the pause button shows only if this playlist is the one
                        // playing; see updatePlayButtons.
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop, the seek bar is looked up if needed and reset, the play button
                    // shows, and the title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Keeping a no_track title avoids replacing a meaningful message with an
                        // empty line.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads the title and position from the service and starts the
                    // periodic progress updates.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the blink timer stops and the label keeps whatever visibility
                    // it had last.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the current row can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is formatted by TimeFormatter for the label; the seek bar,
                // when present, gets the raw value.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped, with a title other than no_track on screen, is blanked instead.
                String nowPlaying = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * With -1, the title colour comes from the toolbar_theme attribute's text colour; otherwise
     * the given colour is used. The accent is derived from the same theme, and play, pause and
     * stop are tinted along with the title and time labels.
     */
    private void applyToolbarColor(final int titleColor) {
        // Adjust specific colors
        if (titleColor == -1) {
            // No title color
            int attrRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the attribute does not resolve (0), the previous toolbarColor is kept.
            if (attrRef != 0) {
                toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, attrRef));
            }
        } else {
            toolbarColor = titleColor;
        }

        // The accent falls back to the title colour when the theme attribute is missing.
        accentColor = toolbarColor;

        int attrRef = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrRef != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, attrRef), toolbarColor);
        }

        // SRC_IN keeps each icon's shape and replaces its colour with the title colour.
        ImageView tint = (ImageView) findViewById(R.id.play);
        if (tint != null) {
            tint.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        tint = (ImageView) findViewById(R.id.pause);
        if (tint != null) {
            tint.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(toolbarColor);
        }

        ImageView tintStop = (ImageView) findViewById(R.id.stop);
        if (tintStop != null) {
            tintStop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text. A title with any of album, artist or year becomes "Title (Album,
     * Artist, Year)", skipping the empty parts, plus " URI" when the item shows its URI. An item
     * with no title uses its URI, and the result is wrapped in the listening_to format.
     */
    private String describeNowPlaying(AudioItem item) {
        String msg = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A field counts as present only when non-null and non-empty.
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                // For example title "Song", no album, artist "Band", year "1999" gives "Song
                // (Band, 1999)"; with only the year it gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // The URI is appended after a space; the title is never empty on this path, so the
                // space is always added.
                if (item.isUriShown()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    msg = title + item.uri;
                } else {
                    msg = title;
                }
            } else {
                // With no title, the URI alone is used if it is non-empty; otherwise the message
                // is built from an empty string.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        // Even a null item passes through the listening_to format.
        return getString(R.string.listening_to, msg);
    }

    /**
     * True only for a non-null value that differs from lastHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * The file counts only when the cache is bound, the name is non-empty and the path the cache
     * reports exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getItemPath(fileName)).exists();
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener is passed to both builder calls a and b; callers tell the buttons apart by
        // the which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .a(listener)
                .b(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Seeds the manager with an empty playlist carrying the key, order, repeat and owner class,
     * then asks it to expand the four resource arrays. The result returns as PLAYLIST_EXPANDED,
     * and the manager saves it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio222234_PlaylistManager.class);

        // Uses the same key as the synchronous build in onCreate, so both paths produce the same
        // playlist identity.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio222234/radio_playlist_36";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistOrder();
        builder.repeat = RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        // The manager reads the seed through its static setter, so it must be set before the
        // intent is sent.
        Radio222234_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio222234_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio222234_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio222234_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio222234_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222234_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the receiver's EXPANDED branch does not need to save
        // again.
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    /**
     * Attaches an adapter on first use and afterwards only swaps its playlist, restores the saved
     * scroll, then may start playback. autoPlayTrack takes precedence over autoPlay, and both need
     * a playlist and a bound service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // Create an adapter for the list of items
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as context, click listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222234));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolling happens on every refresh, so the row saved by saveScroll comes back after
        // loads and expansions.
        restoreScroll();

        // Without a bound service nothing is played here, and onServiceConnected applies the same
        // auto-play fields once it binds.
        if (playlist != null && audioService != null) {
            // The requested track is consumed once whether or not it plays, so a later refresh
            // cannot replay it.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter: play when the service is stopped, or paused on a different
                // playlist. A service paused on this list is left paused.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Plain refreshes return here without touching autoPlay.
                if (!autoPlay) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlay = false;
        }
    }

    /**
     * Asks the manager to load the saved JSON no older than maxAgeMillis; the reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.action.LOAD", null, this,
                Radio222234_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222234_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the local cursor, then sends PLAY with the index to the service, binding first if
     * needed. Nothing is sent when the adapter has no item there or the service is not connected.
     */
    private void playTrack(int position) {
        // Set playlist to start from selected track
        if (playlist != null) {
            // The cursor moves even when playback cannot start, so the list still shows the chosen
            // row.
            playlist.setCurrentIndex(position);
        }

        // The item comes from the adapter rather than the playlist; a null adapter means nothing
        // plays.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem newTrack = null;
        if (adapter != null) {
            newTrack = (AudioItem) adapter.getItem(position);
        }

        if (newTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Make sure not to trigger auto-play of next track
            audioService.setAutoStart(false);
            // Auto-start was turned off just before, so the track plays without the service
            // jumping to the next one by itself.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Force text to update
            titleView = null;
            // Clearing titleView makes updateNowPlaying rewrite the title. When unbound, the start
            // intent is reused to bind, and the connection callback then updates the display.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Before Android M no runtime write-settings check exists, so the result is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid
     * and the item is not a live stream. A ringtone also needs hasWifi to be true; notification
     * and alarm sounds skip that check. Each failure shows its own toast.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (hasWifi() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // SetRingtoneService gets the item, the playlist folder and the
                        // RingtoneManager type; its result comes back to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the task and pending track on the calling thread, then on the UI thread removes the
     * progress dialog, builds the text fields and opens dialog 2. Artist, album and year are
     * always blanked, so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newBad7Text = "";

                    // StreamInfo.empty is compared by identity, so only the shared empty instance
                    // skips the stream statistics.
                    if (info != null && info != StreamInfo.empty()) {
                        String ls = System.getProperty("line.separator");

                        // A non-empty stream title follows the item title after two line
                        // separators, so "Station" with "Live now" becomes "Station", a blank
                        // line, then "Live now".
                        String title = info.getStreamTitle().length() > 0 ? item.title + ls + ls + info.getStreamTitle() : item.title;

                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the system line separator.
                        newBad7Text += getString((info.online != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        newBad7Text += ls;
                        newBad7Text += getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        newBad7Text += ls;
                        newBad7Text += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        newBad7Text += ls;
                        newBad7Text += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        newBad7Text += ls;
                        newBad7Text += getString(R.string.metadata_bitrate,
                                info.bitrate);

                        trackInfoTitle = title;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = newBad7Text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, so it shows even when no stream
                    // info was found.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // The result of isNewHtml is not used.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only and unmounted states
     * count as false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state) ? true : false);
    }

    /**
     * false always shows the play button and hides pause. true shows pause only if this playlist
     * is the one in the service; otherwise play shows as well.
     */
    private void updatePlayButtons(boolean onlyIfPlaylistLoaded) {
        boolean enable = onlyIfPlaylistLoaded;
        if (onlyIfPlaylistLoaded) {
            enable = isPlayingThisPlaylist();
        }

        // Buttons are looked up lazily because the stub may inflate after the first call.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred-start flag is cleared even when no item exists, so a stopped refresh is not
     * restarted by a later menu creation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls from the service only while it is playing this playlist. An active
     * service provides the title, time and a 1000 ms progress loop while playing; an inactive one
     * shows 0:00.
     */
    private void updateNowPlaying() {
        boolean thisPlaylist = isPlayingThisPlaylist();
        int position = -1;
        if (audioService != null && thisPlaylist) {
            if (audioService.isActive()) {
                // The title is re-read only when titleView was cleared, by playTrack or onStop, so
                // broadcast text is not overwritten on every call.
                if (titleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                // Removing before posting keeps at most one pending progress tick on the label.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Always records the text, even when the view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The label is looked up lazily and kept; onStop leaves this field set.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when both exist and Playlist.isSameAs matches them.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * When the service already holds a playlist that matches the new one but is not the same
     * object as this.playlist, the service's current track is found in the new list, first by item
     * and then by URI. The service's playback state is always copied, and the new list always
     * becomes the service's playlist.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Playlist.init is called before the comparisons.
                Playlist.init();
                // Callers assign this.playlist to the new list first, so this branch runs when the
                // service still holds an older object.
                if (!current.equals(playlist)) {
                    // A playlist that does not match the new one is left with the service; the
                    // method returns without handing over the new list.
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current one
                    int index = current.getCurrentIndex();
                    // The service's cursor is trusted only when it points at the item actually
                    // playing; otherwise the playing item is located again.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found stays -1 and fails this check, so the new list keeps its
                    // own cursor.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies Playing, Paused or Stopped into the list so rows and saveScroll see the
                // service's state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Always installed with player type 3, even when the service had no playlist before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Copies the service's position to the seek bar and label, then reposts itself 1000 ms later
     * while the service is playing. It is posted on the seek bar when one exists and on the label
     * otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the position is unknown; the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    // The loop ends by itself once playback stops, since no further tick is
                    // posted.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Once bound, it refreshes the controls. If the service has no playlist or an empty one, it
     * gets this list; if it holds the same list, this activity adopts the service's object. Any
     * pending auto-play request is then carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is a ServiceBinder whose service reference is read with get; a null
            // result leaves audioService null and the later blocks skip.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).service.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Playlist sharing and auto-play are skipped when no playlist exists yet;
            // PlaylistManagerReceiver hands the list over when it arrives.
            if (playlist != null && audioService != null) {
                Playlist savedPlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the activity's list replaces it.
                if (savedPlaylist == null || savedPlaylist.size() == 0) {
                    // Service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Make sure not to trigger auto-play of next track
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(savedPlaylist)) {
                    // Use the service's playlist
                    playlist = savedPlaylist;
                    // Adopting the service's object means later cursor moves in either place are
                    // seen by both, and the adapter is pointed at it too.
                    audioService.playerType = 3;
                    // Make sure not to trigger auto-play of next track
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(savedPlaylist);
                    }
                }
                // A launch-requested track is played first and also cancels the plain first-track
                // auto-play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    playTrack(0);
                    autoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is told its current file and asked to load this screen's
     * cache data file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCache = (AudioCacheService) ((ServiceBinder) serviceBinder).service.get();
            cacheBound = true;
            // The current file is set before the load request.
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.requestCacheLoad("Radio222234_cache.dat");
        }

        // On disconnect the bound flag and the playlist loader are cleared; audioCache keeps its
        // last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick toggles the time label between visible and invisible through blinkOn.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Shows the label when blinkOn is true, then flips the flag, so consecutive ticks
                // alternate.
                int vis = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Scrolls to the row saveScroll stored, or to row 0 when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists, in this activity's private preferences.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and it is saved as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(android.content.Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // is paused.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Named preferences file shared with getPlaylistOrder, setPlaybackOrder and setRepeatMode for
     * the PLAYLIST_MODE and REPEAT_MODE keys.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", android.content.Context.MODE_PRIVATE);
    }

    /**
     * Parks the request, then asks the user to confirm. The positive button opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * any other answer or a cancel clears the parked request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String msg = getString(R.string.write_settings_permission_request);
        // showConfirmDialog registers this listener for both buttons, so the which argument picks
        // the branch.
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        // The result arrives in onActivityResult under case 50.
                        startActivityForResult(intent, 50);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE. If it is missing, either a rationale dialog
     * asks first or the permission is requested directly with requestCode 1 to 3. If it is already
     * granted, the sound is set at once and the parked pair cleared.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // The parked values stay set while a request is outstanding, because
        // onRequestPermissionsResult reads pendingPosition.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage
                String msg = getString(R.string.file_save_permission_request);
                // The positive button passes pendingRequestCode as the request code; the negative
                // button, any other button or a cancel drops the parked request.
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Request the permission
                                ActivityCompat.requestPermissions(Radio222234.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        },
                                        pendingRequestCode);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // The result is handled in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        requestCode);
            }
        } else {
            // Already granted so go ahead
            switch (requestCode) {
                // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code
                // sets nothing.
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // Cleared only on the granted path; the request paths leave them for the result
            // callbacks.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean hasWifi() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Null or empty text shows nothing; otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String text) {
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
     * Hands the current playlist to the manager through its static setter before sending SAVE,
     * since the intent carries only the file name.
     */
    private void savePlaylistToDisk() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222234.PlaylistManager.action.SAVE", null, this,
                Radio222234_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222234_playlist.json");
        Radio222234_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The saved PLAYLIST_MODE comes first; without one, the playlist's order, then the service's.
     */
    private PlaylistOrder getPlaylistOrder() {
        // A stored name that is no PlaylistOrder constant makes valueOf throw, so only names
        // written by setPlaybackOrder should be stored here.
        String savedOrder = getAppPreferences().getString("PLAYLIST_MODE", null);
        PlaylistOrder result = (savedOrder != null) ? PlaylistOrder.valueOf(savedOrder) : null;

        // With no saved mode, the order falls back to this playlist's, then to the service's, and
        // finally to SEQUENTIAL.
        if (result == null) {
            if (playlist != null) {
                result = playlist.order;
            } else if (audioService != null) {
                result = audioService.getPlaylistOrder();
            } else {
                result = PlaylistOrder.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Applies the mode to the service and the local playlist, stores it as REPEAT_MODE and shows
     * the message when one is given. Loads and expansions reset the playlist itself to OFF.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, which may be the same
     * object, and stores it as PLAYLIST_MODE, the key getPlaylistOrder reads first.
     */
    private void setPlaybackOrder(PlaylistOrder order, String msg) {
        if (playlist != null) {
            playlist.order = order;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service copy is updated separately because it can be a different object for the same
        // list.
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit is synchronous, so the new mode is stored before the toast appears.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Reconciles the cache's per-track states with the files on disk and with the service's
     * playback, off the UI thread. It returns a Boolean that is true when any state changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every playlist, cache and service read goes through this reference.
         */
        Radio222234 activity;

        /**
         * With a service, finished flags and DOWNLOADED states are checked against disk, QUEUED
         * items download when connected, stale PLAYING or STREAMING states become STOPPED, and the
         * current item gets its live state. Without a service, only the disk checks run.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean anyChanged = false;

            // Nothing is examined unless both the playlist and the bound cache exist.
            if (playlist != null && activity.audioCache != null) {
                // Get flags as to network status
                boolean isWifi = NetworkState.isWifi();
                // Wi-Fi and general connectivity are read once for the whole pass.
                boolean isConnected = NetworkState.isConnected();

                // Each loop checks isCancelled on every item, so cancelling in onStop ends the
                // pass early.
                if (activity.audioService != null) {
                    boolean thisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the empty item, so no
                    // row counts as current.
                    AudioItem currentItem = thisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            // Tracks are matched with isSameTrack rather than by position, so a
                            // reordered list still finds the playing item.
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.audioCache.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCache.getItem(url);

                                // A finished item stays finished only on Wi-Fi with its file
                                // present; on mobile data, isWifi is false and the flag is
                                // cleared.
                                if (cacheItem.finished) {
                                    // Already marked finished; check that the file is still there.
                                    if (!(isWifi && activity.cachedFileExists(cacheItem.file))) {
                                        // A change is counted so the list redraws.
                                        activity.audioCache.setItemFinished(url, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item is promoted to finished when its file is
                                    // found on Wi-Fi and otherwise reset to NONE; either way a
                                    // change is counted.
                                    if (isWifi && activity.cachedFileExists(cacheItem.file)) {
                                        activity.audioCache.setItemFinished(url, true);
                                    } else {
                                        // Maybe next time the item is updated the file will be found again.
                                        activity.audioCache.setItemStatus(url, CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }

                                // The state is read from the CacheItem fetched earlier, so the
                                // checks below use the value from before this pass's updates.
                                CacheState state = cacheItem.state;

                                // Queued items start downloading only when connected, and only if
                                // cacheable and not live.
                                if (isConnected && state == CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCache.download(item.uri);
                                    }
                                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                        && (!thisPlaylist || !isCurrentItem)) {
                                    // Stopped playing, so change item cache state to stopped
                                    activity.audioCache.setItemStatus(url, CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }

                            // If item is current item, update its playing/streaming/paused state
                            if (thisPlaylist && isCurrentItem) {
                                // The current item becomes STREAMING or PLAYING while playing, or
                                // PAUSED while paused; in any other service state it is skipped
                                // without a change.
                                CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheState.STREAMING;
                                    } else {
                                        newState = CacheState.PLAYING;
                                    }
                                } else {
                                    // continue skips the status write and goes to the next track.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheState.PAUSED;
                                }
                                activity.audioCache.setItemStatus(url, newState);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, each finished or DOWNLOADED item is checked against disk
                    // exactly as in the branch above.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCache.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCache.getItem(url);
                                // A finished item with its file present on Wi-Fi is skipped;
                                // otherwise it is unmarked and counted.
                                if (cacheItem.finished) {
                                    if (isWifi && activity.cachedFileExists(cacheItem.file)) {
                                        continue;
                                    }
                                    activity.audioCache.setItemFinished(url, false);
                                } else {
                                    // Only DOWNLOADED items get the promotion or reset; other
                                    // states are left alone.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.cachedFileExists(cacheItem.file)) {
                                        activity.audioCache.setItemFinished(url, true);
                                    } else {
                                        activity.audioCache.setItemStatus(url, CacheState.NONE);
                                    }
                                }
                                anyChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCache;
            }

            // The Boolean is unboxed in onPostExecute.
            return Boolean.valueOf(anyChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list redraws only when the pass changed something, was not
         * cancelled and the RecyclerView still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // changed is unboxed here; doInBackground always returns a non-null Boolean.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
