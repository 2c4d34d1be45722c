/*
 * Runs a radio screen: a RecyclerView over a Playlist, plus play, pause and stop controls that
 * drive a bound AudioService through start intents. The service's local broadcasts come back
 * through AudioServiceReceiver, which updates the title, elapsed time, buttons and pause blinker.
 * The playlist is built in one of two ways. It can be built directly from resource arrays. If it
 * was expanded before, Radio222203_PlaylistManager loads, expands and saves it as a JSON file,
 * reports back through PlaylistManagerReceiver, and passes the Playlist over through its static
 * current-playlist slot. Most methods check the activity's playlist, the service's playlist and
 * isPlaylistActive() before acting, and the shuffle and repeat choices are kept in a shared
 * preferences file. onStart binds the service and registers the three local receivers, and onStop
 * undoes both, so UI updates only arrive between those two calls.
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

public class Radio222203 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Maximum playlist age handed to loadPlaylist: 1000 * 60 * 60 * 24 = 86,400,000 ms. onCreate
     * passes 0 instead when a track-info dialog was showing or being fetched, and onRestart passes
     * this value.
     */
    private static final int DEFAULT_PLAYLIST_EXPIRATION_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Static, so every instance of the activity shares it; its only use is isParentReachable,
     * which asks it to check this activity against "material".
     */
    private static ParentActivityChecker helper = new ParentActivityChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The six trackInfo strings hold what the track-info dialog (id 2) shows. They are filled by
     * showTrackInfo or by the non-stream listener in onPrepareDialog, and they round-trip through
     * onSaveInstanceState and onCreate so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. Group 6 of the context menu sets it just before
     * showDialog(3), and onPrepareDialog starts the lookup only while it is non-null. It is
     * cleared when a result arrives or the progress dialog is cancelled, and saved as the
     * "GettingTrackInfo" parcelable so a rotation restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running metadata lookup. The progress dialog's cancel listener and onDestroy cancel it
     * through this reference.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose lookup produced no StreamInfo; isNewBadHtml compares
     * against it so the same failing stream is not queried again. It is volatile, so a write from
     * any thread is visible to later reads on other threads, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Only passed to DefaultTitles.getTitle when share text would otherwise be empty; it starts at
     * -1.
     */
    int currentIndex = -1;
    private int toolbarColor;
    private Playlist playlist;
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * pendingRequestCode (1, 2 or 3 for ringtone, notification or alarm) and pendingTrackIndex
     * carry one "set as sound" request across the confirm dialogs, the runtime permission request
     * and the write-settings activity round trip. Each path resets both to -1 once the request
     * finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private TextView timeView;
    private TextView trackTitleView;
    /**
     * One Toast reused by showToast, so each new message updates the same toast object.
     */
    private Toast toast = null;
    /**
     * Whether Playlist.wasExpanded reports the playlist as expanded. When true, the playlist comes
     * from and goes to the JSON file through the manager, in onCreate, onRestart and onStop; when
     * false it is rebuilt from resource arrays.
     */
    private boolean playlistExpandable;
    private PlaylistLoader adRequest;
    /**
     * Autoplay requests are consumed once, by onServiceConnected or refreshPlaylistView, whichever
     * sees them first. autoPlayTrack (from the launch intent's "AutoPlayTrack" extra) takes
     * precedence over autoPlayPending, which plays index 0.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * refreshMenuItem is null until onCreateOptionsMenu keeps the refresh item. refreshing records
     * a progress request made while no menu item existed, and refreshNeeded decides whether the
     * refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshing;
    private boolean refreshNeeded;
    private View trackInfoView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private PlaylistCacheTask cacheTask;
    /**
     * Default colour until applyToolbarColors derives the real accent and secondary colours from
     * the theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected. serviceBinding marks a bindService call
     * that has already been issued, so onStart and playTrack do not bind a second time. onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the creation of the ringtone, notification, alarm and share
     * context-menu entries and the handling of those groups in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread; dialog changes requested from
     * lookup callbacks go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Connects the activity's playlist with the service's queue once the AudioService binding is
     * up, then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder is unwrapped through ServiceBinder; the reference it yields may be null,
            // which is why the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            // The UI is refreshed first, then the blinker is started if the service is paused on
            // this same playlist, so the elapsed time flashes as it does after a PAUSED broadcast.
            Radio222203.this.updatePlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist == null || audioService == null) {
                return;
            }
            // If the service already holds a non-empty queue that isSameAs this playlist, the
            // activity adopts the service's instance so both share one object (current index,
            // state) and the adapter shows it. A non-empty queue for another playlist is left
            // alone. An empty or missing queue is replaced with this playlist.
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null && serviceQueue.size() != 0) {
                if (playlist.isSameAs(serviceQueue)) {
                    playlist = serviceQueue;
                    // 3 is the same value the play intents send as PLAYER_TYPE; setting it
                    // together with setAutoStart(false) repeats the pattern used wherever this
                    // activity hands a playlist to the service.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceQueue);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            }
            // Consumes the pending autoplay exactly once. Example: launched with AutoPlayTrack =
            // 2, this plays index 2 and resets autoPlayTrack to -1 and autoPlayPending to false,
            // so refreshPlaylistView will not replay it.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Once the cache service is bound, it is pointed at its data file and asked to load
            // this activity's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222203_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            // adRequest is dropped together with the cache binding.
            adRequest = null;
        }
    };
    // Toggles the elapsed time display on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // blinkVisible holds the visibility to apply on this tick and is flipped afterwards,
            // so consecutive ticks alternate between INVISIBLE and VISIBLE. Places that stop the
            // blinker set the view VISIBLE explicitly.
            if (timeView != null) {
                int visibility = View.INVISIBLE;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                }
                timeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress loop: reads the service position once per run and shows it. It reposts itself after
     * 1000 ms only while the service reports isPlaying, so pausing or stopping ends the chain.
     * updatePlaybackUi removes pending copies before reposting, so only one chain runs at a time.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time text falls back to
                    // "0:00". The seek bar still receives the raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio222203.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio222203.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the same logic runs, but the repost is attached to the
                    // time view, which setTimeText has just looked up if it was null.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        Radio222203.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio222203.this.setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing a track. Example: title "Song", album "Best",
     * artist "Band", empty year gives "Song (Best, Band)". If isUriShown, a space and the URI
     * follow. An untitled item uses its URI alone, a null or empty URI becomes "", and the result
     * is inserted into the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year are joined with ", " inside one pair of parentheses,
                // leaving out empty parts. For example, only year "1999" gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.isUriShown()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Untitled items fall back to the URI. It is never appended twice because the
                // isUriShown branch only runs for titled items.
                nowPlaying = item.uri;
                if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                } else {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio222203.helper.check(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets a track as a sound once WRITE_EXTERNAL_STORAGE is granted. The pending fields are
     * stored first because the dialog listener and onRequestPermissionsResult read them later. If
     * the permission is missing and a rationale is due, a confirm dialog asks first. If it is
     * missing without a rationale, the system request is sent at once. If it is held, the sound is
     * set immediately and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code sent is the stored pendingRequestCode, so
                                // onRequestPermissionsResult can map it back to a sound type and
                                // use pendingTrackIndex.
                                ActivityCompat.requestPermissions(Radio222203.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                Radio222203.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        Radio222203.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to ringtone types 1→1, 2→2, 3→4. Example: choosing alarm from
            // context-menu group 3 arrives here as requestCode 3 and calls setItemAsSound(track,
            // 4). Any other code sets nothing but still clears the pending fields.
            switch (requestCode) {
                case 1:
                    setItemAsSound(trackIndex, 1);
                    break;
                case 2:
                    setItemAsSound(trackIndex, 2);
                    break;
                case 3:
                    setItemAsSound(trackIndex, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the JSON playlist file no older than
     * maxAgeMilliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver turns the latter into expandPlaylist().
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.action.LOAD",
                                   null, this, Radio222203_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222203_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Shows metadata for an item after a lookup ends, including the failed-stream shortcut and an
     * asset that could not be opened. The task and pending item are cleared first, so the progress
     * dialog's cancel listener finds nothing to cancel. The rest is posted to the handler, so
     * dialog changes run on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so only one of them is on screen.
                    Radio222203.this.removeDialog(3);
                    String shoutcast;
                    // "!=" compares references, so only the exact object returned by
                    // StreamInfo.empty() counts as empty here. A null info also takes the else
                    // branch and shows just the item title.
                    if (info != null && info != StreamInfo.empty()) {
                        String line = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            // Example with a line separator "\n": item title "Station" and stream
                            // title "Live Song" give "Station\n\nLive Song". An empty stream title
                            // leaves just "Station".
                            trackInfoTitle = item.title + line + line + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block has five lines separated by the line separator: online
                        // or offline, current and unique listeners, peak, maximum, and bitrate. No
                        // separator follows the bitrate.
                        shoutcast = getString(info.online != 0 ? R.string.metadata_status_online :
                                              R.string.metadata_status_offline) + line;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) }) + line;
                        shoutcast += getString(R.string.metadata_peak_listeners,
                                new Object[] { Integer.valueOf(info.peakListeners) }) + line;
                        shoutcast += getString(R.string.metadata_max_listeners,
                                new Object[] { Integer.valueOf(info.maxListeners) }) + line;
                        shoutcast += getString(R.string.metadata_bitrate,
                                new Object[] { Integer.valueOf(info.bitrate) });
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked because stream info does not fill them,
                    // and onPrepareDialog hides any section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio222203.this.showDialog(2);
                    Radio222203.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle order to the activity's playlist and to the service's playlist, which may
     * be a different object. It persists the enum name under PLAYLIST_MODE so
     * getPlaylistShuffleMode restores it with valueOf. commit() writes synchronously. The toast
     * appears only for a non-empty message, and the options-menu path passes null.
     */
    private void setPlaylistMode(Playlist.PlaylistOrder order, String toastMessage) {
        if (playlist != null) {
            playlist.order = order;
        }
        Playlist p2 = null;
        if (audioService != null) {
            p2 = audioService.getPlaylist();
        }
        if (p2 != null) {
            p2.order = order;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode counterpart of setPlaylistMode. The service gets the mode through setRepeatMode,
     * the activity's playlist gets the field, and the enum name is stored under REPEAT_MODE in the
     * same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a one-message confirm dialog. Callers pass a click listener that switches on which and
     * clears pending state for anything but BUTTON_POSITIVE; the cancel listener does the same
     * reset when the dialog is dismissed without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
                                                 .a(clickListener)
                                                 .b(clickListener)
                                                 .setOnCancelListener(cancelListener)
                                                 .create();
        dialog.show();
    }

    /**
     * Keeps play and pause mutually exclusive. Pause is visible only when playing is true and the
     * service is on this activity's playlist; otherwise play is shown. The buttons are looked up
     * lazily because this can run before onCreate has cached them.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playlistActive = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null URI or for the URI recorded in lastBadHtml. Example: after lookup
     * of "u1" fails, a second request for "u1" returns false and onPrepareDialog shows empty info
     * without a new network lookup.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sound settings need WRITE_SETTINGS on API 23 and later. After confirmation this opens the
     * system screen for this package with request code 50. onActivityResult checks
     * canWriteSettings again and resumes through setSoundWithPermission, which can still ask for
     * storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and then given the
     * message, so repeated calls reuse it.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
        } else {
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
     * A color of -1 means "no color given": the accent then comes from the text colour of the
     * theme's toolbar_theme style, if that attribute resolves to a non-zero resource; otherwise
     * accentColor keeps its previous value. secondaryColor starts as the accent and is replaced by
     * the theme's accent colour with accentColor as the fallback argument. Play, pause and stop
     * are tinted with SRC_IN, and the title and time text are recoloured.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                android.content.res.TypedArray context = ThemeUtils.getStyle(this, themeResId);
                this.accentColor = ThemeUtils.getTextColor(context);
            }
        } else {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            android.content.res.TypedArray context = ThemeUtils.getStyle(this, themeResId);
            this.secondaryColor = ThemeUtils.getAccentColor(context, this.accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets one playlist track as a ringtone (1), notification (2) or alarm (4) sound. The checks
     * run in order: storage mounted, playlist present, valid index, item found, not a live stream,
     * and telephony present for ringtone type 1. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type. Each failed check shows a long toast instead.
     */
    private void setItemAsSound(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            // getSoundTypeName throws IllegalArgumentException for any type other than 1, 2 or 4,
            // so this message and the live-stream one depend on callers passing a valid type.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {getSoundTypeName(ringtoneType)}),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new
                                Object[] { getSoundTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The time view is looked up on first use and cached; onStop does not clear it, unlike
     * trackTitleView and seekBar.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Plays one row. The playlist index is set first, then the item is fetched from the adapter,
     * so trackIndex must be an adapter position and recyclerView must already exist. A null item
     * does nothing. Otherwise the service gets the playlist and a play intent with TRACK_INDEX; it
     * is bound if not already bound, and the UI is refreshed immediately only when it is already
     * bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item == null) {
        } else if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // Using audioService.getClass() aims the intent at whichever service class is bound,
            // rather than naming AudioService directly.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi call setTrackTitle
            // with the service's current title, because that method only sets the title while
            // trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                // The same play intent is used to bind, and onServiceConnected then runs
                // updatePlaybackUi, which covers the else branch's refresh.
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title shown so onSaveInstanceState can store it and the
        // STOPPED and NOW_PLAYING handlers can compare it with the no_track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps ringtone types to display names: 1 ringtone, 2 notification sound, 4 alarm sound. Note
     * that 4, not 3, is the alarm type; request code 3 is translated to 4 before arriving here.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    private static String getAnalyticsEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Expands the playlist again from the resource arrays. It first publishes an empty playlist
     * shell (key, automatic source, saved shuffle order, repeat off, owner class) as the manager's
     * current playlist, then sends EXPAND with the resource ids and the file name and asks for a
     * save afterwards. The refresh spinner stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING
     * error, or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio222203_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222203/radio_playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistShuffleMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        Radio222203_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222203_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222203_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222203_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222203_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222203_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist. The adapter is created on first use, with this activity as both
     * its click listener and context-menu listener; after that only its playlist is swapped.
     * Scroll is restored from saved state, and then any pending autoplay is consumed once a
     * service and a playlist both exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
        } else {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222203));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListScroll();
            if (playlist != null && audioService != null) {
                boolean playing;
                if (autoPlayTrack >= 0) {
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    // By operator precedence this reads isStopped() || (isPaused() && !playing).
                    // Example: the service is paused on this same playlist, so nothing restarts,
                    // yet the autoplay flags below are still cleared.
                    if (audioService.isStopped() || audioService.isPaused() && !playing) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !playing) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Resolves the shuffle order. A saved PLAYLIST_MODE name wins. valueOf never returns null and
     * throws IllegalArgumentException for an unknown name, so the fallbacks apply only when
     * nothing is saved: the activity playlist's order, then the service's order, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistShuffleMode() {
        String savedOrder = getPlayerPreferences().getString("PLAYLIST_MODE", null);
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
     * Player settings file (PLAYLIST_MODE, REPEAT_MODE). It is opened by a fixed name, so it is
     * separate from getPreferences, which this activity uses for its list position and player
     * state.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first-visible row, defaulting to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no row fully visible) stored as 0, along with
     * the playlist's player state name and current index. It runs on every onPause and before a
     * manual refresh, so restoreListScroll can return to the same place.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "listIndex";
                    editor.putInt(key, index);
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
     * Central test used by the receivers, prev and next, and the UI refresh: true only when the
     * service's playlist isSameAs the one this activity shows.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no WRITE_SETTINGS runtime check, so this returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present. Otherwise phone type 0
     * (PHONE_TYPE_NONE) marks a device without telephony, which hides the ringtone entry and
     * blocks ringtone type 1.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the options menu does not exist yet, the request is remembered in refreshing and replayed
     * by onCreateOptionsMenu. Otherwise the refresh item's action view is expanded as the spinner
     * and the flag is cleared.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem == null) {
            refreshing = true;
        } else {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshing = false;
        }
    }

    /**
     * Collapses the spinner when the menu item exists and always drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshing = false;
    }

    /**
     * Refreshes title, time, progress loop and buttons, but only while the service is on this
     * activity's playlist. The title is taken from the service only when trackTitleView is null,
     * meaning after playTrack or onStop reset it. The progress loop is removed before reposting,
     * so calling this repeatedly still leaves a single loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed to the manager
     * through setCurrentPlaylist before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.action.SAVE",
                                   null, this, Radio222203_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222203_playlist.json");
        Radio222203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int actionBarRgb) {
        // A swatch of -1 means none was extracted, so the control bar keeps its background.
        // applyToolbarColors still runs with the action-bar colour, which may itself be -1 and
        // then falls back to the theme.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColors(actionBarRgb);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio222203_activity_title);
    }

    @Override
    public void onTrackClicked(int position) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id is the action code that
     * onContextItemSelected switches on (6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id is the row position. Nothing is added for an invalid position, and
     * the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemPosition) {
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                // A valid index with a null item still gets the sound and share entries, but no
                // track-info entry and only the generic header.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If the permission is still missing, the pending request is dropped. Otherwise it resumes
        // with both stored values, and setSoundWithPermission stores them again before asking for
        // storage permission.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    /**
     * Handles the control bar. Play hands the playlist to the service and starts its play action
     * at the playlist's current index (0 without a playlist). Pause and stop forward the service's
     * own actions. Nothing happens before the service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
        } else {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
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
                // If the service is on this playlist, prev and next go through it. Otherwise only
                // the local playlist index moves and the list is redrawn so the highlighted row
                // follows, without starting playback.
                if (isPlaylistActive()) {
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
                if (isPlaylistActive()) {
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not the
                // playlist field, and shows a toast saying which is now on.
                Playlist.PlaylistOrder order = getPlaylistShuffleMode();
                if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or a null
                // mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateTrackContextMenu; -1 marks a menu item
        // not created there, which goes to super.
        int position = item.getItemId();
        if (position == -1) {
           return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 re-check their permission flag. Without WRITE_SETTINGS they go through
            // the settings screen first; with it they go straight to the storage-permission step.
            // The group number is passed on as the request code.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Sharing builds an ACTION_SEND text/plain intent from buildNowPlayingText. Empty text
            // falls back to the default title for currentIndex.
            case 4:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            String listeningTo = buildNowPlayingText(item2);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                                        new Object[] { DefaultTitles.getTitle(this, currentIndex) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningTo);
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
            // Groups 11 to 19 and 6 are handled in a second switch on the same group id; anything
            // else unknown goes to super.
            default:
                Intent intent = null;
                switch (item.getGroupId()) {
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Group 11: download a cacheable, non-stream track, then play it.
                                // The play intent names AudioService with the track index, player
                                // type, playlist id, manager prefix and a non-empty title. It also
                                // carries a PendingIntent that reloads the playlist file, so
                                // whoever fires the play intent can restore the playlist.
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    int code = RequestCodes.next();
                                    Playlist playlist = this.playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY",
                                                                null, this, AudioService.class);
                                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID",
                                                         playlist.id);
                                    }
                                    String playlistManagerPrefix = Radio222203_PlaylistManager.getPrefix();
                                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                                                     playlistManagerPrefix);
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio222203_PlaylistManager.createLoadIntent(this, "Radio222203_playlist.json");
                                    // Each PendingIntent gets its own RequestCodes.next() value,
                                    // so the load and play PendingIntents are not treated as
                                    // matching each other. The flags argument is 0.
                                    PendingIntent pendingResult = PendingIntent.getService(this, RequestCodes.next(),
                                                                                           loadIntent, 0);
                                    playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", pendingResult);
                                    pendingResult = PendingIntent.getService(this, code, playIntent, 0);
                                    if (pendingResult != null) {
                                        // When the cache service is bound it is called directly;
                                        // otherwise the same download is requested through a
                                        // DOWNLOAD intent whose AUTOPLAY_INTENT extra is the play
                                        // PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadItem(audioItem.uri, false, true, pendingResult);
                                        } else {
                                            Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pendingResult);
                                            startService(downloadIntent);
                                        }
                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    // Group 12 queues a plain download, with AUTOPLAY false on the intent path,
                    // for cacheable non-stream tracks only.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Group 13 cancels a download only while the cache service is bound; there is
                    // no intent fallback.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Groups 16 and 17 pause or stop only when the pressed row is the service's
                    // current track on this same playlist, so a long press on another row cannot
                    // stop unrelated playback.
                    case 16:
                        if (audioService != null && playlist != null) {
                            boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (playlistActive) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            if (playlistActive) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Group 18 resets playback when the pressed row is the current track and sets
                    // that file's cached size to 0 when the cache service is bound. The list is
                    // redrawn only if one of those happened.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean playlistActive = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                            final boolean needUiUpdate;
                            if (playlistActive) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.resetPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getFileName(position), 0);
                                }
                                needUiUpdate = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getFileName(position), 0);
                                needUiUpdate = true;
                            } else {
                                needUiUpdate = false;
                            }
                            if (needUiUpdate) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached file, either directly or through a DELETE
                    // intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteItem(audioItem.uri);
                                }
                            }
                        }
                        break;
                    // Group 6 stores the item and shows the progress dialog. onPrepareDialog(3)
                    // then starts the lookup that later opens the info dialog.
                    case 6:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(position);
                            if (item2 != null) {
                                pendingItem = item2;
                                showDialog(3);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        return true;
    }

    /**
     * Sets up the screen in a fixed order. It inflates the controls and wires the buttons, builds
     * the list, and restores saved state. It reads autoplay only from a fresh launch intent, then
     * obtains the playlist: from the manager when it is busy or the playlist was expanded, or
     * built directly from resource arrays. The recycler and layout manager must exist before
     * refreshPlaylistView runs at the end of that chain.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingMetadata = false;
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio222203_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // ViewStub.NO_ID leaves the inflated root with whatever id its own layout gives it.
            viewStub.setInflatedId(ViewStub.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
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
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a metadata lookup was in flight; this also makes the
            // playlist load below use age 0.
            if (pendingItem != null) {
                gettingMetadata = true;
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
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // Autoplay comes only from the original launch intent; a recreated activity
        // (savedInstanceState != null) does not replay it.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            if (intent.getBooleanExtra("fromNotification", false)) {
            }
        }
        autoPlayPending = false;
        // While the manager is loading or expanding, no new request is sent; the result arrives by
        // broadcast once onStart has registered PlaylistManagerReceiver. Only a fresh start
        // recomputes playlistExpandable, and the spinner is started only for an expansion.
        if (Radio222203_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222203_track_types, R.array.Radio222203_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio222203_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222203_track_types, R.array.Radio222203_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long age;
                // Age 0 is used instead of 24 hours while a track-info dialog is being restored.
                if (showingTrackInfo || gettingMetadata) {
                    age = 0;
                } else {
                    age = DEFAULT_PLAYLIST_EXPIRATION_MILLISECS;
                }
                loadPlaylist(age);
            } else {
                // A playlist that was never expanded is built synchronously from the four resource
                // arrays, with saved shuffle order and repeat off, and shown at once without the
                // manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio222203/radio_playlist_6";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio222203_track_files,
                         R.array.Radio222203_track_titles, R.array.Radio222203_track_descriptions,
                         R.array.Radio222203_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.order = getPlaylistShuffleMode();
                tracks.repeat = Playlist.RepeatMode.OFF;
                tracks.ownerClass = getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The rotation at creation time is stored in displayRotation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take colours from the theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Creates the two managed dialogs. Id 2 is the track-info dialog around a freshly inflated
     * trackInfoView, which onPrepareDialog fills. Id 3 is an indeterminate progress dialog shown
     * while metadata is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).a()
                                                             .setView(trackInfoView)
                                                             .a(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both the button and cancel paths clear showingTrackInfo, so
                                // onSaveInstanceState stops recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                                                             .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so the next showDialog(3) builds a fresh one and onPrepareDialog
                        // starts a new lookup. If showTrackInfo already cleared metadataTask,
                        // nothing happens here.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is kept and shown as an action only when showShareAction is set;
        // otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded. A spinner request made before the menu
        // existed (refreshing) is replayed now that refreshMenuItem is set.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the blinker and any running metadata lookup and drops the service reference; unbinding
     * and receiver removal already happened in onStop.
     */
    @Override
    public void onDestroy() {
        blinker.stop();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Share text is chosen in order. An active service's current title is used, unless it
            // equals the no_track text, with the URI appended if shown. Otherwise the playlist's
            // current item is used through buildNowPlayingText. Otherwise the default title for
            // currentIndex. Example: service playing "Live Song" gives the listening_to text for
            // "Live Song".
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getCurrentTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUriShown()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, new Object[] { DefaultTitles.getTitle(this, currentIndex) });
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved before expandPlaylist replaces the playlist, so
                // refreshPlaylistView can scroll back to it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved every time the activity leaves the
        // foreground, not just on stop.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog call, not just the first. For id 2 it fills the dialog from the
     * trackInfo fields. For id 3 it starts the metadata lookup for pendingItem, or dismisses the
     * dialog when there is nothing to look up.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View lineView;
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description each use the same pattern: the
                // heading, divider and text are VISIBLE when the text is non-empty and GONE
                // otherwise. Example: a file with only a year shows just the year section.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoArtist);
                        descriptionView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView subtitle2View = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (subtitle2View != null) {
                        subtitle2View.setText(trackInfoAlbum);
                        subtitle2View.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (subtitle2View != null) {
                        subtitle2View.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                subtitle2View = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (subtitle2View != null) {
                        subtitle2View.setText(trackInfoYear);
                        subtitle2View.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (subtitle2View != null) {
                        subtitle2View.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                subtitle2View = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (subtitle2View != null) {
                        subtitle2View.setText(trackInfoShoutcast);
                        subtitle2View.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (subtitle2View != null) {
                        subtitle2View.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                subtitle2View = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (subtitle2View != null) {
                        subtitle2View.setText(trackInfoDescription);
                        subtitle2View.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout; trackInfoScrollY was
                            // captured in onSaveInstanceState, so a rotated dialog reopens at the
                            // same place. This only happens when a description exists.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (subtitle2View != null) {
                        subtitle2View.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3 && pendingItem != null) {
            final AudioItem item = pendingItem;
            // Live streams go through StreamInfoTask. A null result records the URI in lastBadHtml
            // so the next request for that URI skips the network, and showTrackInfo handles both
            // outcomes.
            if (item.type.isLiveStream()) {
                // Skip the stream lookup when this URL already failed last time.
                if (!isNewBadHtml(item.uri)) {
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoTask.Listener client = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(StreamInfo info) {
                        if (info == null) {
                            lastBadHtml = item.uri;
                        }
                        Radio222203.this.showTrackInfo(item, info);
                    }
                };
                StreamInfoTask streamInfoTask = new StreamInfoTask(client);
                metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[] { item.uri });
            } else {
                pendingItem = item;
                // For files the listener substitutes StreamInfo.empty() for a null result. It
                // keeps the item title when no tag title was read, fills album, artist and year,
                // and posts the dialog change to the main thread.
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(StreamInfo tags) {
                        final StreamInfo read = (tags != null) ? tags : StreamInfo.empty();
                        final String title = read.getStreamTitle(), album = read.album, artist = read.artist, year = read.year;
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio222203.this.removeDialog(3);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    Radio222203.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are read through a file descriptor from the asset manager, prefixed by
                // the playlist folder when one is set. Example: folder "music" and URI "a.mp3"
                // open "music/a.mp3". Other URIs go to HtmlInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio222203.this.showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    HtmlInfoTask urlInfoTask = new HtmlInfoTask(listener);
                    metadataTask = urlInfoTask;
                    urlInfoTask.execute(new String[] { item.uri });
                }
            }
        } else if (dialogId == 3 && handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps request codes back to ringtone types (1→1, 2→2, 3→4) and acts only on a grant; an
        // empty grantResults array counts as denied. The pending fields are cleared afterwards for
        // every code, including codes passed on to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only file-backed playlists are refreshed on restart. EXPANDED status re-runs expansion,
        // SAVED reloads with the 24-hour limit, and any other status leaves the current playlist
        // as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio222203_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_PLAYLIST_EXPIRATION_MILLISECS);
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
        // retainingInstance is set true when the activity hands over a non-configuration instance
        // and set false again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is saved only while set; onCreate treats its presence as an unfinished
        // lookup.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is captured live, and only while the info dialog is
        // showing; otherwise no "TrackInfoScrollY" is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // refreshing and refreshNeeded are saved so a recreated activity can restore the refresh
        // item and its spinner in onCreateOptionsMenu.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is re-read from podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a binding exists or is already under way.
        // onServiceConnected then syncs the playlists and runs autoplay.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null,
                                       this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop nulls it after
        // unregistering, so a start/stop cycle never registers one twice.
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
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings title, time and buttons up to date, since broadcasts sent while stopped were not
        // received.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A file-backed playlist is saved on stop unless the manager is still loading or
        // expanding, so an incomplete result is not written over.
        if (playlistExpandable && !Radio222203_PlaylistManager.isLoadingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both binding flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The progress loop is removed, and the title view and seek bar references are dropped so
        // they are looked up again after restart.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cached state of every playlist item in line with the files on disk and the player.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * The activity whose playlist and services are reconciled. doInBackground dereferences it
         * without a null check, so it must be assigned before execute.
         */
        Radio222203 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist until the end or cancellation and returns whether any cache entry
         * changed. Finished entries are marked unfinished unless their file is found, and
         * DOWNLOADED entries become finished or NONE. With a service bound, QUEUED items are
         * downloaded when connected, stale PLAYING or STREAMING marks become STOPPED, and the
         * current item mirrors the player. Without a service only the file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist == null || owner.audioCacheService == null) {
            } else {
                // A file counts as present only when storage is readable, the entry names a
                // non-empty file, and that path exists.
                boolean doFileCheck = NetworkState.isStorageReadable();
                boolean doDownload = NetworkState.isConnected();
                AudioItem playingItem;
                boolean currentItemIsPlaying;
                if (owner.audioService != null) {
                    // When the service is not on this playlist, currentItemIsPlaying is false,
                    // which alone keeps every item out of the current-item branch below.
                    currentItemIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    playingItem = (currentItemIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int size = owner.playlist.size();
                    int i = 0;
                    while (true) {
                        if (i < size && !isCancelled()) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String id = item.uri;
                                boolean isCurrentItem = item.isSameTrack(playingItem);
                                if (owner.audioCacheService.containsItem(id)) {
                                    CacheItem cacheStatus = owner.audioCacheService.getItem(id);
                                    if (cacheStatus.finished) {
                                        boolean fileExists = false;
                                        if (doFileCheck && owner.audioCacheService != null && cacheStatus.file != null &&
                                            cacheStatus.file.length() > 0) {
                                            File mediaFile = new File(owner.audioCacheService.getItemPath(cacheStatus.file));
                                            if (mediaFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (!fileExists) {
                                            owner.audioCacheService.setItemFinished(id, false);
                                            changed = true;
                                        }
                                    } else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (doFileCheck && owner.audioCacheService != null && cacheStatus.file != null &&
                                            cacheStatus.file.length() > 0) {
                                            File mediaFile = new File(owner.audioCacheService.getItemPath(cacheStatus.file));
                                            if (mediaFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            owner.audioCacheService.setItemFinished(id, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheState state = cacheStatus.state;
                                    // Only QUEUED entries are started, and only when connected and
                                    // the item is cacheable and not a live stream.
                                    if (doDownload && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            owner.audioCacheService.download(item.uri);
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark left on any item other than
                                        // the service's current track of this playlist is reset to
                                        // STOPPED.
                                        if (!currentItemIsPlaying || !isCurrentItem) {
                                            owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current track's cache state follows the player: paused gives
                                // PAUSED, playing a stream gives STREAMING, other playback gives
                                // PLAYING. A stopped player leaves the state unchanged.
                                if (currentItemIsPlaying && isCurrentItem) {
                                    if (!owner.audioService.isPlaying()) {
                                        if (owner.audioService.isPaused()) {
                                            owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                            changed = true;
                                        }
                                    } else {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                        } else {
                                            owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                            ++i;
                        } else {
                            break;
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    int i = 0;
                    while (true) {
                        if (i < size && !isCancelled()) {
                            AudioItem item = owner.playlist.getItem(i);
                            if (item != null) {
                                String id = item.uri;
                                if (owner.audioCacheService.containsItem(id)) {
                                    CacheItem cacheStatus = owner.audioCacheService.getItem(id);
                                    if (cacheStatus.finished) {
                                        boolean fileExists = false;
                                        if (doFileCheck && owner.audioCacheService != null && cacheStatus.file != null &&
                                            cacheStatus.file.length() > 0) {
                                            File mediaFile = new File(owner.audioCacheService.getItemPath(cacheStatus.file));
                                            if (mediaFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (!fileExists) {
                                            owner.audioCacheService.setItemFinished(id, false);
                                            changed = true;
                                        }
                                    } else if (cacheStatus.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (doFileCheck && owner.audioCacheService != null && cacheStatus.file != null &&
                                            cacheStatus.file.length() > 0) {
                                            File mediaFile = new File(owner.audioCacheService.getItemPath(cacheStatus.file));
                                            if (mediaFile.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                        if (fileExists) {
                                            owner.audioCacheService.setItemFinished(id, true);
                                        } else {
                                            owner.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                            ++i;
                        } else {
                            break;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean result is unboxed; the list is redrawn only when something changed and
            // the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (isCancelled()) {
            } else {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                }
            }
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is on this activity's playlist, so playback of another playlist does not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
            } else if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to be an exact PlaybackState name; a null or unknown
                // value throws.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Preparing shows the new title, switches to pause, stops the blinker with the
                    // time visible, and resets progress and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // Playing refreshes through updatePlaybackUi, which restarts the
                        // one-second progress loop, then shows pause and stops the blinker with
                        // the time visible.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // Stopped finds the seek bar if needed and resets it and the time. It
                        // shows play, keeps the time visible, and clears the title unless it
                        // already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(Radio222203.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so row indicators match the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0. The seek bar is updated only if it is
                // already looked up; the time text always is.
                int seekPosition = 0;
                if (seekBar == null) {
                    seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A non-empty one is blanked when the
                // service is stopped and the title still shows a real track, matching what the
                // STOPPED handler does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(Radio222203.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without a message
                // changes nothing.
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
     * Applies results from the playlist manager. LOADED and EXPANDED install the manager's current
     * playlist and sync it with the service. NOT_LOADED falls back to expanding from resources. An
     * ERROR with status ERROR_EXPANDING stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it records whether the
                // service had no playlist or was on the old one. In that case the service is
                // switched to the new playlist below.
                boolean syncAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio222203_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // A loaded playlist always starts with repeat OFF and the saved shuffle order.
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    if (audioService != null && playlist != null) {
                        Playlist serviceQueue = audioService.getPlaylist();
                        // Leave the service alone when it is playing an unrelated playlist.
                        boolean matchesService = true;
                        // If the service holds a separate object for the same playlist, its
                        // current track is located in the new playlist. The service's index is
                        // used if it still matches the service's item; otherwise the item is
                        // searched by identity and then by file URI. Example: the track at service
                        // index 4 now at position 2 becomes index 2.
                        if (serviceQueue != null) {
                            Playlist.init();
                            if (!serviceQueue.equals(playlist)) {
                                if (serviceQueue.isSameAs(playlist)) {
                                    int serviceIndex = serviceQueue.getCurrentIndex();
                                    if (serviceIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(serviceIndex), audioService.getCurrentItem())) {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        if (serviceItem != null) {
                                            serviceIndex = playlist.indexOf(serviceItem);
                                            if (serviceIndex == -1) {
                                                serviceIndex = playlist.indexOfFile(serviceItem.uri);
                                            }
                                        } else {
                                            serviceIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(serviceIndex)) {
                                        playlist.setCurrentIndex(serviceIndex);
                                    }
                                } else {
                                    matchesService = false;
                                }
                            }
                            if (matchesService) {
                                // The service's playback state is copied onto the playlist only
                                // when both describe the same playlist.
                                playlist.playerState = audioService.getPlaybackState();
                            }
                        }
                        if (matchesService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    // refreshPlaylistView may also run a pending autoplay. The playlist is then
                    // saved back to its file, the service is synced, and the UI and blinker are
                    // updated to the service's state.
                    refreshPlaylistView();
                    savePlaylist();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same reconciliation as PLAYLIST_LOADED. It differs in that the expanded playlist
                // is not saved here, since the EXPAND intent asked the manager to save it, and the
                // spinner is stopped whether or not a playlist arrived.
                boolean syncAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = getPlaylistShuffleMode();
                Playlist newPlaylist = Radio222203_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistOrder;
                    if (audioService != null && playlist != null) {
                        Playlist serviceQueue = audioService.getPlaylist();
                        // Leave the service alone when it is playing an unrelated playlist.
                        boolean matchesService = true;
                        if (serviceQueue != null) {
                            Playlist.init();
                            if (!serviceQueue.equals(playlist)) {
                                if (serviceQueue.isSameAs(playlist)) {
                                    int serviceIndex = serviceQueue.getCurrentIndex();
                                    if (serviceIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(serviceIndex), audioService.getCurrentItem())) {
                                        AudioItem serviceItem = audioService.getCurrentItem();
                                        if (serviceItem != null) {
                                            serviceIndex = playlist.indexOf(serviceItem);
                                            if (serviceIndex == -1) {
                                                serviceIndex = playlist.indexOfFile(serviceItem.uri);
                                            }
                                        } else {
                                            serviceIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(serviceIndex)) {
                                        playlist.setCurrentIndex(serviceIndex);
                                    }
                                } else {
                                    matchesService = false;
                                }
                            }
                            if (matchesService) {
                                playlist.playerState = audioService.getPlaybackState();
                            }
                        }
                        if (matchesService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }
                    refreshPlaylistView();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The STATUS extra must be a PlaylistStatus name; valueOf throws for any other
                    // value. Only ERROR_EXPANDING has a handler, which stops the spinner started
                    // by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
            if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
