/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback, and keeps the play, pause, seek and time controls in step with the service through
 * local broadcasts. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio222219_PlaylistManager, which hands results back through a
 * static slot plus a broadcast. The service binding and all three receivers are set up in onStart
 * and released in onStop, so UI updates flow only while the screen is visible. Track context menus
 * lead to permission prompts, cache downloads, or a track-info dialog filled by background tasks.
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
 * Acts as its own click listener and as the adapter's item-click and context-menu listener, so
 * every row tap and long-press arrives back here with a list position.
 */
public class Radio222219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    private static boolean initialized = true;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; both sides must use
     * the same key, or the track info dialog reopens empty after recreation.
     */
    protected static final String LAST_BAD7_HTML = "LastBad7Html";
    protected static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    protected static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    protected static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    protected static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    protected static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    protected static final String TRACK_INFO_YEAR = "TrackInfoYear";
    protected static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Intent extras that onCreate reads only on a fresh start, with no saved state;
     * EXTRA_AUTO_PLAY gives the list position to start once the service and playlist are both
     * ready.
     */
    public static final String EXTRA_AUTO_PLAY = "AutoPlayTrack";
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Passed with every load, save and expand request, so all three act on the same stored
     * playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Radio222219_playlist.json";
    /**
     * Joined with 21 it forms the key "Radio222219/radio_playlist_21", which onCreate and
     * expandPlaylist both give their expanders.
     */
    private static final String PLAYLIST_URI_START = "Radio222219/radio_playlist_";

    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Keys in the shared preferences from getPrefs; the values are enum names that are read back
     * with valueOf.
     */
    private static final String PREF_PLAYLIST_ORDER_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys in the activity-private preferences from getPreferences, written by saveListState.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the
     * progress dialog starts the lookup, and the info dialog shows its result.
     */
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;
    protected static final int DIALOG_TRACK_INFO = 2;

    /**
     * Used as menu group ids in onCreateTrackContextMenu, where the item id carries the row
     * position; onContextItemSelected switches on the group and reads the position back from the
     * item id.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_TRACK_INFO = 6;
    private static final int CONTEXT_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD_QUIET = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY = 14;
    private static final int CONTEXT_PLAY_CACHED = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_CLEAR_FROM_CACHE = 18;
    private static final int CONTEXT_DELETE_FROM_DEVICE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult checks for it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Serve both as runtime permission request codes and as selectors of the ringtone type: codes
     * 1, 2 and 3 map to types 1, 2 and 4 in requestStoragePermissionThenSet and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;

    /**
     * Max age sent with the load request from onRestart, and from onCreate when no track info
     * dialog is showing or being restored.
     */
    private static final int PLAYLIST_LOAD_EXPIRATION_MILLISECS = 86400000; // 1 day

    /**
     * Stays -1 unless changed; it is passed to DefaultTitles.getTitle for the fallback share text.
     */
    int stationIndex = -1;
    /**
     * -1 means no permission flow is running; the request methods set it, and every outcome resets
     * it to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * While a permission flow runs, holds the row position chosen from the context menu, which
     * arrives through the ringtoneType argument; -1 otherwise.
     */
    private int pendingRingtoneType = -1;

    /**
     * Last swatch color from onToolbarSwatchReady, used as the controls bar background.
     */
    private int toolbarColor;
    /**
     * Starting colors for control icons and texts, kept until applyToolbarTheme resolves colors
     * from the theme.
     */
    private int controlColor = -536870913;
    private int controlTint = -536870913;

    /**
     * Text last put in the track title line; saved as "StatusText" and compared with the no_track
     * string to decide whether to blank the title on stop.
     */
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onDestroy; nearly every playback action checks it
     * for null and does nothing without it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled by cacheServiceConnection; while audioCacheService is null, the download and delete
     * menu actions send intents to AudioCacheService instead of calling it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers are registered with this manager in onStart and removed from it in
     * onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    private PlaylistLoader pendingLoadTask;

    /**
     * Gate the ringtone, notification, alarm and share entries of the track context menu and the
     * share action item; each is offered only when its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareTrackAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Flipped on each blinker tick; true means the next tick shows the time view again.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity, so Runnables posted from task listeners run
     * on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Background task that reconciles cache states with the playlist; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown in the track info dialog, set by showTrackInfo or the metadata listener and
     * saved in the bundle so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onCreate treats a restored non-null value as a lookup in
     * progress.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared in differsFromLastBadHtml: a live stream whose URI equals it skips the network
     * lookup and shows empty info.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager instead of directly from resources;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Checked after autoPlayTrack to play position 0; cleared once the check has run.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item; null when the refresh action was removed or the menu isn't built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the menu item existed; onCreateOptionsMenu then
     * starts it.
     */
    private boolean refreshAnimating;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshAvailable;

    /**
     * True while the track info dialog should be visible; its button and cancel listeners clear
     * it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * View references looked up lazily with findViewById; onStop drops the title and seek bar so
     * they are found again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect; bindRequested keeps
     * onStart from binding a second time while a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Display rotation at creation, -1 when there is no display.
     */
    private int displayRotation = -1;
    /**
     * Position from EXTRA_AUTO_PLAY, -1 for none; consumed by onServiceConnected or refreshList,
     * whichever first runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * The share item is pinned to the action bar with its icon when shareAllowed, and removed
     * otherwise; the refresh item is kept only when refreshAvailable. A spinner requested before
     * the menu existed starts here, now that refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items need a playlist, or they fall through to super; the shuffle items change
        // the order but leave handled false, so super also receives them.
        boolean handled = false;
        switch (item.getItemId()) {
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.share:
                // Share text is chosen in order: the service's current title plus URI while it is
                // active, then the selected track's description, then the station default title.
                String shareText = "";
                // Now playing.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    // Leaves out the no_track placeholder so the share never names it as the song.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    // The URI is added only when the item allows it; for example, title "Song" and
                    // URI "u" give the listening_to text for "Song" followed by " u".
                    if (audioItem != null && audioItem.isUriShown()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                    // Selected track.
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = describeNowPlaying(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent as a startService command with the service's own stop action;
                    // nothing is sent while there is no service.
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll row and selection before the expand request rebuilds the list.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service, the local playlist and the shared preferences; commit
     * writes synchronously. A toast appears only for a non-empty status, so menu choices (null
     * status) stay silent while button taps announce the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Updates both the local playlist and the service's playlist, which may be a different object,
     * then stores the enum name so that getPlaylistOrderMode returns it for lists built later.
     */
    private void setPlaylistOrder(Playlist.PlaylistOrder shuffleMode, String status) {
        if (playlist != null) {
            playlist.order = shuffleMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.order = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_ORDER_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only, adds the URI when the
     * item allows it, and wraps the result in the listening_to string. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Without a title only the URI is
     * used; for a null item the wrapped text is empty.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                    title = details;
                }
                if (!audioItem.isUriShown()) {
                    nowPlaying = title;
                } else {
                    // The title is non-empty on this path, so a space always separates it from the
                    // URI.
                    nowPlaying = title.length() > 0 ? title + " " : title;
                    nowPlaying += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into contentAdLayout after the base class has handled the delayed load.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio222219_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconTint) {

        // -1 means no swatch and leaves the controls background unchanged; the icon tint is
        // applied in either case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(iconTint);

    }

    private void applyToolbarTheme(int iconTintColor) {
        // -1 asks for the toolbar theme's text color; if the theme attribute doesn't resolve,
        // controlColor keeps its earlier value. controlTint starts as controlColor and becomes the
        // theme accent when the theme resolves.
        if (iconTintColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconTintColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, theme));
                controlColor = iconTintColor;
            }
        } else {
            controlColor = iconTintColor;
        }
        controlTint = controlColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, theme), controlColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN recolors only the opaque shape of the icon, so play, pause and stop all take
            // controlColor while their outlines are kept.
            playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(controlColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(controlColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] constants = getResources().getStringArray(R.array.activity_000_classes);
        return constants;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onStart registers its receivers with this manager, so it must exist first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio222219_activity_title);

        // Inflates the radio controls into the stub; setInflatedId(NO_ID) leaves the inflated
        // root's own id as it is.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button sends its taps to onClick.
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

        // restoringTrackInfo turns true when the info dialog was showing or a lookup was running
        // before recreation, and makes the load request below pass a max age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            gettingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Puts the saved title text back on screen immediately.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so after recreation autoPlayTrack stays -1 and no
        // track restarts on rotation.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // Three cases: the manager is idle and the list is expandable, so a load is requested; the
        // manager is idle and the list isn't expandable, so it is built from resources now; or the
        // manager is busy, so only the flags are restored and the spinner is shown while it
        // expands.
        if (!Radio222219_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222219_track_types, R.array.Radio222219_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // Example: showingTrackInfo false and no restore gives isStale false and a one-day
                // max age; either flag true gives a max age of 0.
                boolean isStale = !showingTrackInfo && !restoringTrackInfo ? false : true;
                long expanderInvalidityMillis = isStale ? 0 : PLAYLIST_LOAD_EXPIRATION_MILLISECS;
                loadPlaylistIfStale(expanderInvalidityMillis);
            } else {
                // Builds the playlist synchronously from four parallel resource arrays, with an
                // automatic source, the stored order and repeat off, then shows it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_URI_START + 21;
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Radio222219_track_files, R.array.Radio222219_track_titles, R.array.Radio222219_track_descriptions, R.array.Radio222219_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.order = getPlaylistOrderMode();
                resourceExpander.repeat = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // After recreation these flags have already come from the bundle.
            if (savedInstanceState == null) {
                refreshAvailable = playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222219_track_types, R.array.Radio222219_track_files);
            }
            if (Radio222219_PlaylistManager.isExpanding(this)) {
                // still working...
                showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the delayed ad in the layout.
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks for colors from the theme; a later swatch can still override them through
        // onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts the selected index, or 0 without a
        // playlist. Pause and stop forward commands. Prev and next go through the service only
        // when it is playing this list; otherwise they move the local selection and redraw.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Shuffle toggles from the stored order; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
                // and back to OFF, with a toast at each step.
                if (getPlaylistOrderMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    private void startSetRingtoneService(int position, int ringtoneType) {

        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and, for type 1, a phone radio; each failure shows its own toast. On success
        // SetRingtoneService gets the item, the playlist folder and the type. ringtoneTypeName
        // throws for any type other than 1, 2 or 4.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
        // false.
        boolean hasPhoneService = telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhoneService;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    private static String getAnalyticsEventName() {
        String tag = "Radio";
        // Always yields "radio_event".
        return tag.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type, binds to the service once per start, registers receivers, and
        // refreshes the controls if the service is already bound.
        sourceType = PodcastPreferences.getPlayerType(this);

        // Both flags are reset in onStop after unbinding, so the next start binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only while null, and onStop nulls it after unregistering, so it
        // is registered once per visible period.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected repeats this step when it
        // is.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For manager-backed lists the stored status is checked again: an expanded list is
        // expanded anew, and a saved one gets a load request with the one-day max age.
        if (playlistExpandable) {
            AdHelper.resume();

            // Check for expansion again.
            PlaylistStatus status = Radio222219_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(PLAYLIST_LOAD_EXPIRATION_MILLISECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void saveListState() {
        // Stores the first fully visible row (0 when none) and, with a playlist, its state name
        // and current index in the activity-private preferences; restoreListScroll reads the row
        // back.
        int topVisibleRow = 0;
        if (layoutManager != null) {
            topVisibleRow = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topVisibleRow == RecyclerView.NO_POSITION) {
                topVisibleRow = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, topVisibleRow);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        int topVisibleRow = 0;
        // Scrolls to the saved row, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            topVisibleRow = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(topVisibleRow);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        // Saves what onCreate restores. The scroll offset is read from the live ScrollView only
        // while the dialog is showing; otherwise none is saved and onCreate falls back to 0.
        super.onSaveInstanceState(savedState);

        if (gettingTrackItem != null) {
            savedState.putParcelable(GETTING_TRACK_INFO, gettingTrackItem);
        }
        savedState.putString(LAST_BAD7_HTML, lastBadHtml);

        savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedState.putBoolean("NeedRefreshAction", refreshAvailable);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a bound service whose list isSameAs the one on screen; most UI updates
        // and service broadcasts are ignored otherwise.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-backed list is saved unless the manager is already saving or expanding; then
        // everything onStart set up is released. Dropping the title and seek bar views makes the
        // next updatePlaybackUi fetch the title from the service again.
        if (playlistExpandable) {
            // Preserving the current playlist.
            if (!Radio222219_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Stops blinking and any running info lookup before the base class tears down.
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private void updatePlaybackUi() {
        // Acts only while the service plays this list: it reloads the title if the view was reset,
        // shows the position (0:00 for -1) and, while playing, restarts the one-second
        // progressUpdater. removeCallbacks before postDelayed keeps at most one update pending.
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean mediaAvailable = audioService.isActive();
            if (mediaAvailable) {

                // Show the now playing text if the title view was reset.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }

                int currentPosition = audioService.getPosition();
                String currentTime = currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(currentTime);

                boolean playing = audioService.isPlaying();
                if (playing) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }

            } else {
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown in place of play only while playing and while the service holds this
        // list; the two buttons always have opposite visibility.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int position) {
        // The position is selected even when it can't be played; playback starts only when the
        // adapter has an item there and the service exists. When unbound, the play intent is
        // reused to bind, so onServiceConnected refreshes the UI; when bound, the UI is refreshed
        // at once. Clearing trackTitleView makes the new title load.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        boolean playable = adapter != null && adapter.getItem(position) != null;
        if (playable) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Forces the time view visible, since a tick may have hidden it; does nothing without a
        // time view.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that isn't a PlaybackState constant and for a
                // missing one.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Preparing already shows the pause button, stops blinking and resets progress
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                } else {
                    seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked while the
                // service is stopped and the title isn't the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    boolean idle = audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped;
                    if (idle && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when no view is found, so the text can still be saved and
        // restored.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Polls the service once a second while it plays, rescheduling on the seek bar or, without
     * one, on the time view; rescheduling stops when playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTime);
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTime);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time view to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            // Does nothing until the time view has been looked up.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder's service field yields the AudioService instance this activity talks to
            // directly.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();

            serviceBound = true;

            updatePlaybackUi();

            // A paused track of this list starts blinking as soon as the service is known.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Supply the audio service with the current playlist.
            if (playlist != null && audioService != null) {
                // An empty service list receives this playlist; a matching list replaces the local
                // copy so the screen shows the service's selection and state.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // If the service has no list, set the service working list and the player type.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // If the service already holds this list, show the service's copy.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;

                        audioService.setAutoStart(false);
                        // The adapter is switched to the service's copy too, so rows follow its
                        // current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // autoPlayTrack takes precedence over autoPlayPending; both are cleared so a
                // reconnect doesn't start the track again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at its cache files as soon as it connects; a disconnect
            // also clears pendingLoadTask.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile(CACHE_FILENAME);
            audioCacheService.requestCacheLoad("Radio222219_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system write-settings screen, a pending request continues to the storage
        // permission step if settings can now be written, and is dropped otherwise.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (pendingPermissionRequest != -1 && pendingRingtoneType != -1) {
                        requestStoragePermissionThenSet(pendingPermissionRequest, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M) there is no runtime write-settings check, so this stays true.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // Remembers the request, then asks for confirmation; confirming opens the system settings
        // screen for this package, whose result returns to onActivityResult. Any other button, or
        // a cancel, clears the pending state.
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void requestStoragePermissionThenSet(int requestCode, int ringtoneType) {
        // Without storage permission it shows a rationale dialog first when the platform asks for
        // one, or else requests permission directly; the answer arrives in
        // onRequestPermissionsResult. With permission already granted it starts the service at
        // once and clears the pending state.
        pendingPermissionRequest = requestCode;
        pendingRingtoneType = ringtoneType;
        int rc = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (rc != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio222219.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
                    // ringtoneType carries the row position here, so it fills the position
                    // argument.
                    startSetRingtoneService(ringtoneType, 1);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
                    startSetRingtoneService(ringtoneType, 2);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
                    startSetRingtoneService(ringtoneType, 4);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted request starts the ringtone service for the stored position with the matching
        // type, and a denial does nothing; pending state is cleared for every request code,
        // including those passed to super.
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, 1);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, 2);
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Reconciles the cache service's per-item records with the playlist on a background thread;
     * the activity field must be set before execute. onPostExecute redraws the list only when
     * something changed and the task wasn't cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio222219 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags read the same network state, so queued items download only while
                // connected, and while offline every finished item counts as unavailable.
                boolean connected = NetworkState.isConnected();
                boolean queueDownloads = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For any other playlist, nowPlaying is the empty item, so no row counts as
                    // the playing track.
                    AudioItem nowPlaying = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playingThisTrack = audioItem.isSameTrack(nowPlaying);
                            // Make sure the current database status makes sense.
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A finished item whose file is gone, or any finished item while
                                // offline, is marked unfinished. An unfinished DOWNLOADED item
                                // becomes finished if its file exists while online, and otherwise
                                // drops to NONE.
                                if (cacheItem.finished) {
                                    boolean available = connected && activity.isCachedFileAvailable(cacheItem.file);
                                    if (!available) {
                                        activity.audioCacheService.setItemFinished(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean available = connected && activity.isCachedFileAvailable(cacheItem.file);
                                        if (available) {
                                            activity.audioCacheService.setItemFinished(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // When connected and QUEUED, the download starts if the item is
                                // cacheable and not live; otherwise a PLAYING or STREAMING record
                                // that isn't the service's current track in this list becomes
                                // STOPPED.
                                if (!queueDownloads || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!currentPlaylist || !playingThisTrack) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                } else {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // from the service's live state, whether or not it already had a cache
                            // record.
                            if (currentPlaylist && playingThisTrack) {
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only finished and DOWNLOADED records are checked;
                    // no downloads start and no playing states change.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.finished) {
                                    boolean available = connected && activity.isCachedFileAvailable(cacheItem.file);
                                    if (!available) {
                                        activity.audioCacheService.setItemFinished(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = connected && activity.isCachedFileAvailable(cacheItem.file);
                                    if (available) {
                                        activity.audioCacheService.setItemFinished(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean returned by doInBackground, true when any record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, meaning no row, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A cached file counts only when its name is non-empty and a file exists at the path the
        // cache service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        // Each entry uses its action constant as group id and the row position as item id; only
        // the info entry depends on the item itself, the rest on the allowed flags, with a phone
        // radio also needed for the ringtone entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareTrackAllowed) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // An item id of -1 goes straight to super; every other item id is a row position.
        int requestCode = item.getItemId();
        if (requestCode == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestCode);
                    if (audioItem != null) {
                        // gettingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the lookup.
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Ringtone-like actions first make sure settings can be written, then ask for
                    // storage permission; the row position travels as the second argument.
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, requestCode);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, requestCode);
                    }
                }
                break;

            case CONTEXT_SET_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, requestCode);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, requestCode);
                    }
                }
                break;

            case CONTEXT_SET_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, requestCode);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, requestCode);
                    }
                }
                break;

            case CONTEXT_SHARE:
                if (shareTrackAllowed) {
                    int errorId;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(requestCode);
                        if (audioItem != null) {
                            String shareText;
                            // Uses the same wording as the share action bar item, built from this
                            // row's item.
                            shareText = describeNowPlaying(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case CONTEXT_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestCode);
                    // Builds a PendingIntent that will later tell AudioService to play this
                    // position of this playlist, carrying a nested PendingIntent that loads the
                    // saved playlist file through the playlist manager, and gives it to the cache
                    // download as the autoplay callback. Each PendingIntent gets its own request
                    // code from RequestCodes.next(). Without a bound cache service the same
                    // request is sent as a DOWNLOAD intent.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", requestCode);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio222219_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio222219_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_DOWNLOAD_QUIET:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestCode);
                    // Same item checks as the download above, but without an autoplay callback.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(requestCode);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_PLAY:
            case CONTEXT_PLAY_CACHED:
                playTrack(requestCode);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_PAUSE:

                // Pause and stop act only when the position is the current track of the list the
                // service holds.
                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(requestCode);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case CONTEXT_STOP:

                if (audioService != null && playlist != null) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(requestCode);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            case CONTEXT_CLEAR_FROM_CACHE:
                // Needs the audio service. For the current track, playback is reset before its
                // cached size is set to 0; other tracks need only the cache service.
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = currentPlaylist && playlist.isCurrentIndex(requestCode);
                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getFileName(requestCode), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getFileName(requestCode), 0);
                        cleared = true;
                    }
                    // Refresh the UI only when something was cleared.
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_DELETE_FROM_DEVICE:
                // Without a bound cache service the delete is sent to AudioCacheService as a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(requestCode);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteItemIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteItemIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            startService(deleteItemIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its action did nothing.
        return true;
    }

    /**
     * Shows progress by expanding the refresh item's action view.
     */
    private void showRefreshProgress() {
        // Without the menu item yet, the progress is started once the menu exists.
        boolean start = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        refreshAnimating = start;
    }

    private void hideRefreshProgress() {
        // Also drops any deferred start, so a later menu build won't restart the spinner.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // The info dialog's view is kept in trackInfoView for onPrepareDialog and scroll saving,
        // and both its button and cancel clear showingTrackInfo. The indeterminate progress
        // dialog, when cancelled during a lookup, cancels the task and removes itself so the next
        // show builds it fresh.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .setView(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs on every showDialog, so the dialogs are refilled from the current fields each time
        // they appear.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each of artist, album, year, shoutcast and description shows its heading,
                // divider line and text only when its value is non-empty, and hides all three
                // otherwise; the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackInfoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoTitle != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            trackInfoTitle.setText(this.trackInfoTitle);
                        } else {
                            trackInfoTitle.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtist != null) {
                            trackInfoArtist.setText(this.trackInfoArtist);
                            trackInfoArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtist != null) {
                            trackInfoArtist.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbum != null) {
                            trackInfoAlbum.setText(this.trackInfoAlbum);
                            trackInfoAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbum != null) {
                            trackInfoAlbum.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYear != null) {
                            trackInfoYear.setText(this.trackInfoYear);
                            trackInfoYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYear != null) {
                            trackInfoYear.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcast != null) {
                            trackInfoShoutcast.setText(this.trackInfoShoutcast);
                            trackInfoShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcast != null) {
                            trackInfoShoutcast.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescription != null) {
                            trackInfoDescription.setText(this.trackInfoDescription);
                            trackInfoDescription.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted Runnable so it runs after
                            // the new text is laid out; it is restored only when a description is
                            // present.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescription != null) {
                            trackInfoDescription.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Preparing the progress dialog starts the lookup. Live streams use StreamInfoTask
                // unless their URI equals lastBadHtml, in which case empty info is shown at once;
                // other items read tags from a bundled asset or through HtmlInfoTask.
                final AudioItem requestedItem = gettingTrackItem;
                if (requestedItem != null) {
                    if (requestedItem.type.isLiveStream()) {
                        boolean differsFromLast = differsFromLastBadHtml(requestedItem.uri);
                        if (differsFromLast) {
                            gettingTrackItem = requestedItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(StreamInfo info) {
                                    showTrackInfo(requestedItem, info);
                                }
                            };
                            trackInfoTask = new StreamInfoTask(listener);
                            trackInfoTask.execute(new String[]{requestedItem.uri});
                        } else {
                            showTrackInfo(requestedItem, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = requestedItem;
                        TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamInfo tags) {
                                // A null result counts as empty info; the dialog work is posted to
                                // the handler, and non-stream items get an empty shoutcast
                                // section.
                                final StreamInfo read = (tags != null) ? tags : StreamInfo.empty();
                                final String artist = read.artist, album = read.album, year = read.year;
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = requestedItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = requestedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (requestedItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(metadataListener);
                            try {
                                String assetUri = requestedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                boolean hasFolder = folder != null && !"".equals(folder);
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an
                                // empty or missing folder opens "a.mp3".
                                String folderAndAssetUri = hasFolder ? folder + "/" + assetUri : assetUri;
                                trackInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(folderAndAssetUri)});
                            } catch (IOException e) {
                                // A missing asset still closes the progress dialog and opens the
                                // info dialog with the item's own title and description.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(requestedItem, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            trackInfoTask = new HtmlInfoTask(metadataListener);
                            trackInfoTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to fetch; the removal is posted so it runs
                    // after showDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    private void showTrackInfo(AudioItem item, StreamInfo info) {
        // Clears the lookup state, then on the handler's thread swaps the progress dialog for the
        // info dialog. Artist, album and year are always blanked on this path.
        trackInfoTask = null;
        gettingTrackItem = null;
        final AudioItem finalItem = item;
        final StreamInfo finalInfo = info;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Compared by reference with the value StreamInfo.empty() returns; anything
                    // else counts as real stream info.
                    if (finalInfo != null && finalInfo != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String title = finalItem.title;
                        String trackName = finalInfo.getStreamTitle();
                        // A non-empty stream title goes under the item title after a blank line;
                        // the shoutcast block lists online or offline, current and unique
                        // listeners, peak, max and bitrate, one per line.
                        if (trackName.length() > 0) {
                            title += newline + newline + trackName;
                        }
                        String shoutcastString = getString(finalInfo.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastString += newline + getString(R.string.metadata_current_listeners, finalInfo.currentListeners, finalInfo.uniqueListeners);
                        shoutcastString += newline + getString(R.string.metadata_peak_listeners, finalInfo.peakListeners);
                        shoutcastString += newline + getString(R.string.metadata_max_listeners, finalInfo.maxListeners);
                        shoutcastString += newline + getString(R.string.metadata_bitrate, finalInfo.bitrate);
                        trackInfoShoutcast = shoutcastString;
                        trackInfoTitle = title;
                    } else {
                        String trackInfoShoutcast = "";
                        trackInfoTitle = finalItem.title;
                        Radio222219.this.trackInfoShoutcast = trackInfoShoutcast;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(finalItem.uri);
                }
            });
        }
    }

    private boolean differsFromLastBadHtml(String uri) {
        // False for a null URI, so such streams skip the lookup and show empty info.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A single toast is reused so repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String message) {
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the button value it receives.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .a(listener)
                .b(listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    private void savePlaylist() {
        // The playlist is published through the manager's static slot before the SAVE request
        // starts, and the save writes to PLAYLIST_FILENAME.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.action.SAVE",
                null, this, Radio222219_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio222219_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Publishes a playlist from a fresh expander with no tracks added, using the same key,
        // order and owner, then asks the manager to fill it from the four resource arrays and save
        // afterwards. The spinner shown here stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
        // error, or in onStop.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio222219_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_URI_START + 21;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistOrderMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio222219_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio222219_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio222219_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio222219_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio222219_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void loadPlaylistIfStale(long expanderInvalidityMillis) {
        // Asks the manager to load PLAYLIST_FILENAME with the given max age;
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.action.LOAD",
                null, this, Radio222219_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", expanderInvalidityMillis);
        startService(intent);
    }

    private void refreshList() {
        // The adapter is created once and afterwards only given the new playlist; the saved scroll
        // row is then restored.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222219));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another list. Example: paused on this same list gives no restart.
                if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (autoPlayPending) {
                    boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
                        playTrack(0);
                    }
                }
            }
            // Cleared whenever both a playlist and a service exist, whether or not anything was
            // played.
            autoPlayPending = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private SharedPreferences getPrefs() {
        // Shared file for order and repeat modes; list state lives separately in the activity's
        // own preferences.
        SharedPreferences prefs = getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    private Playlist.PlaylistOrder getPlaylistOrderMode() {
        // A saved preference wins; without one the order comes from the local playlist, then the
        // service, then SEQUENTIAL. valueOf throws for a saved name that isn't a PlaylistOrder
        // constant.
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = prefs != null ? prefs.getString(PREF_PLAYLIST_ORDER_MODE, null) : null;
        if (savedOrder != null) {
            order = Playlist.PlaylistOrder.valueOf(savedOrder);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else {
                if (audioService != null) {
                    order = audioService.getPlaylistOrder();
                } else {
                    order = Playlist.PlaylistOrder.SEQUENTIAL;
                }
            }
        }
        return order;
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.init();
                // When the service holds the activity's current playlist object, its selection is
                // left alone; otherwise the service list must match the new one, or the method
                // returns without handing anything over.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service list's index 3 holds "B" while the service plays "C"; C
                    // is searched in the new list by item and then by URI, and if found at 5,
                    // index 5 is selected.
                    int trackIndexToSelect = serviceList.getCurrentIndex();
                    if (trackIndexToSelect == -1 || !AudioItem.areSame(serviceList.getItem(trackIndexToSelect), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndexToSelect = newPlaylist.indexOf(currentItem);
                            if (trackIndexToSelect == -1) {
                                // Try to go by URI if equality fails.
                                trackIndexToSelect = newPlaylist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            trackIndexToSelect = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndexToSelect)) {
                        newPlaylist.setCurrentIndex(trackIndexToSelect);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's answers: a loaded or expanded list replaces the one on screen
            // and is handed to the service, a failed load triggers an expansion, and an expansion
            // error stops the spinner.
            String action = intent.getAction();

            if ("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before playlist is replaced, so it compares the service's list with the
                // one shown before the load; a service with no list also counts.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getPlaylistOrderMode();

                Playlist modifiedPlaylist = Radio222219_PlaylistManager.getLoadedPlaylist();
                if (modifiedPlaylist != null) {
                    // Supply the updated playlist.
                    playlist = modifiedPlaylist;
                    // A loaded list always starts with repeat OFF and the stored shuffle order.
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Sends the loaded list back to the manager to be saved.
                    savePlaylist();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }

                }

            } else if ("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no successful load, then regenerate and save.
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load but without a save request, since expandPlaylist asked
                // the manager to save after expanding; the spinner stops in every case.
                boolean currentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist() != null &&
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder shuffleMode = getPlaylistOrderMode();

                Playlist modifiedPlaylist = Radio222219_PlaylistManager.getLoadedPlaylist();
                if (modifiedPlaylist != null) {
                    // Supply the updated playlist.
                    playlist = modifiedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                hideRefreshProgress();

            } else if ("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.Radio222219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING changes the UI, by
                // stopping the spinner.
                String statusString = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
            } else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Maps types 1, 2 and 4 to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int string;
        switch (ringtoneType) {
            case 1:
                string = R.string.ringtone;
                break;
            case 2:
                string = R.string.notification_sound;
                break;
            case 4:
                string = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(string);
    }
}
