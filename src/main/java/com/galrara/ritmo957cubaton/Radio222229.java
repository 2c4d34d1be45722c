/*
 * Shows a fixed list of radio tracks with play, pause and stop controls, and drives playback
 * through a bound AudioService rather than playing audio itself. The playlist is either built at
 * once from resource arrays or obtained from Radio222229_PlaylistManager, a service that loads,
 * expands and saves it as JSON and reports back through local broadcasts handled by
 * PlaylistManagerReceiver. Playback changes come back as broadcasts to AudioServiceReceiver, which
 * updates the title, elapsed time, buttons and pause blinking, but only while the service plays
 * this activity's playlist. Per-track context menu actions cover ringtone, notification and alarm
 * sounds (gated by a write-settings step and then a storage-permission step), sharing, track-info
 * dialogs and cache downloads. onStart binds the service and registers the receivers, and onStop
 * undoes both and saves an expandable playlist, so the two must stay paired.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Implements the adapter's click and context-menu callbacks so PlaylistAdapter can call
 * onTrackClicked and onCreateTrackContextMenu on this activity directly; the activity is passed to
 * the adapter as both listeners in refreshPlaylistView.
 */
public class Radio222229 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  private static boolean firstRun = true;
  /**
   * Shared by every instance; isParentReachable calls its check with this activity and the
   * "material" argument.
   */
  private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

  /**
   * Passed to DefaultTitles.getTitle to build fallback share text when the track description comes
   * out empty.
   */
  int selectedIndex = -1;

  /**
   * Request code of a ringtone operation waiting on a dialog, the system write-settings screen or
   * a runtime permission prompt: 1 ringtone, 2 notification, 3 alarm; -1 means nothing is pending,
   * and every outcome path resets it to -1.
   */
  private int permissionRequestCode = -1;
  /**
   * Track index paired with permissionRequestCode; onActivityResult and onRequestPermissionsResult
   * read it because those callbacks receive no track index of their own.
   */
  private int permissionTrackIndex = -1;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * True only between onServiceConnected and onServiceDisconnected or the unbind in onStop;
   * playTrack binds again when it is false.
   */
  private boolean serviceBound = false;

  /**
   * Set as soon as bindService is called so onStart does not issue a second bind while the first
   * connection is still pending; cleared together with serviceBound in onStop.
   */
  private boolean bindRequested = false;

  private AudioService audioService;

  /**
   * Receives the playback service once binding completes and reconciles the service's playlist
   * with this activity's playlist before any queued auto-play runs.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder wraps the service in a reference read through get(), so the cast yields null if
      // that reference has been cleared, which is why the code below checks audioService for null.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;

      // The UI is refreshed before any playlist handoff so it first reflects whatever the service
      // is already doing.
      updatePlaybackUi();
      if ((audioService != null) && isPlayingThisPlaylist()
          && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        // Resuming on a paused track of this playlist restarts the blinking time display that
        // signals the pause.
        startBlinking();
      }
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or absent service playlist is replaced by this activity's list without
        // autostart, so binding alone never starts playback.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else {
          // When the service already holds an equivalent playlist, the activity adopts the
          // service's instance so both sides share one current index and player state, and the
          // adapter is repointed to it.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // Consumes an auto-play request from the launching intent: for example AutoPlayTrack=2
        // plays track 2 once, then the field drops back to -1 so a later reconnect does not replay
        // it.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last value, so code that checks
      // audioService for null alone can still reach the disconnected service.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // Same unwrapping as the playback connection: the service comes out of the binder's held
      // reference.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheServiceBound = true;
      // The cache service is pointed at its working file first, then asked to load this activity's
      // own cache file.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestCacheLoad("Radio222229_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
      cacheServiceBound = false;
      // A lost cache service also drops the adBinding reference.
      adBinding = null;
    }
  };

  /**
   * Runs a ringtone operation once storage permission is held: it stores the code and index first
   * because the rationale dialog and the permission result arrive later and read them from the
   * fields.
   */
  private void requestRingtonePermission(int requestCode, int trackIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, the user is asked first; a negative
      // answer, any other button or a cancel resets the pending fields so no stale request
      // survives.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio222229.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;
                  default:
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
              }
            }
        );
      } else {
        // No rationale needed: the system prompt opens directly and its answer arrives in
        // onRequestPermissionsResult under this request code.
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // Permission already granted: codes 1, 2 and 3 map to ringtone, notification and alarm and
      // apply immediately; any other code does nothing but still clears the pending state below.
      switch (requestCode) {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  private AudioCacheService audioCacheService;

  private boolean cacheServiceBound;

  /**
   * The four permission flags below gate which context-menu entries onCreateTrackContextMenu adds
   * and which selections onContextItemSelected acts on; all start false and the shown code does
   * not set them.
   */
  private boolean ringtoneAllowed = false;

  private boolean notificationAllowed = false;

  private boolean alarmAllowed = false;

  private boolean shareAllowed = false;

  /**
   * When true, onCreateOptionsMenu shows the share item as an always-visible action; otherwise the
   * item is removed.
   */
  private boolean shareInMenu = false;

  /**
   * Created on the UI thread, so runnables posted to it from task callbacks run back on the UI
   * thread, where dialogs may be touched.
   */
  private final Handler handler = new Handler();

  private PlaylistLoader adBinding;

  // Track to start playing once the audio service is bound; -1 for none.
  private int autoPlayTrack = -1;

  // Whether to play the first track once the audio service is bound.
  private boolean autoPlayPending;

  private Playlist playlist;

  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean configRetained;

  /**
   * Cancelled and cleared in onStop so its background pass does not outlive the visible activity.
   */
  private CacheSyncTask cacheTask;

  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  private ImageButton stopButton;

  /**
   * Builds and shows a confirmation dialog; the separate cancel listener matters because
   * dismissing with back or an outside tap fires no button click, so callers must reset their
   * pending state there as well.
   */
  private void showConfirmDialog(String question, DialogInterface.OnClickListener answer,
      DialogInterface.OnCancelListener cancelEvent) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(question)
        .a(answer).b(answer)
        .setOnCancelListener(cancelEvent);
    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Reuses one Toast so quick successive messages, such as repeated shuffle taps, replace the text
   * instead of queueing; null or empty messages are ignored.
   */
  private void showToast(String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * Tints the play, pause and stop icons and the title and time texts; an argument of -1 means no
   * accent color was supplied, so the text color of the toolbar_theme style is used instead.
   */
  private void applyToolbarTheme(int swatchAccentColor) {
    if (swatchAccentColor == -1) {
      int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      // If the attribute cannot be resolved while the argument is -1, primaryColor keeps its
      // previous value, which is its field initializer on first use.
      if (attr != 0) {
        swatchAccentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, attr));
        primaryColor = swatchAccentColor;
      }
    } else {
      primaryColor = swatchAccentColor;
    }
    // secondaryColor defaults to primaryColor and is replaced by the style's accent color when the
    // toolbar theme resolves.
    secondaryColor = primaryColor;
    int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (attr != 0) {
      secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, attr), primaryColor);
    }

    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      // SRC_IN keeps the icon's shape and replaces every visible pixel's color with primaryColor.
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(primaryColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(primaryColor);
    }

    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for messages; any other value throws
   * IllegalArgumentException, so callers must pass only TYPE_ALARM, TYPE_NOTIFICATION or
   * TYPE_RINGTONE.
   */
  private String getRingtoneTypeName(int type) {
    int typeNameId;
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        typeNameId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeNameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        typeNameId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return getString(typeNameId);
  }

  /**
   * Checks in order that external storage is mounted, that a playlist exists, that the index is
   * valid, that the item is not a live stream and, for a ringtone, that the device has telephony;
   * each failure shows its own long toast and stops.
   */
  private void setRingtone(int trackIndex, int type) {
    if (isExternalStorageMounted()) {
      // A local copy keeps every check and the extras below on the same playlist object.
      Playlist playlist = this.playlist;
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex)
            ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The actual work happens in SetRingtoneService, which receives the item, the
            // playlist's folder and the ringtone type as extras; its outcome comes back through
            // the broadcasts SetRingtoneReceiver listens for.
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            serviceIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
            startService(serviceIntent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Finds the elapsed-time view on first use and caches it; stopBlinking and progressUpdater rely
   * on this cached field being set.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is stored even when the view is missing, so onSaveInstanceState can keep the
    // title and onCreate can restore it.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * True only when the service is connected, a playlist exists and the service's playlist is the
   * same as this one by isSameAs; most UI updates and every service broadcast are gated on it.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null)
        && (playlist != null)
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Moves the playlist cursor, hands the playlist to the service and sends it a play intent
   * carrying the index; nothing is sent when the adapter has no item at that index or the service
   * is not connected.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read from the adapter, not from the playlist, so the list must already have an
    // adapter for playback to start.
    AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent playIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
      startService(playIntent);
      // Clearing the cached title view makes the next updatePlaybackUi call read the new title
      // from the service, since it only sets the title when this field is null.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        // When unbound, the same play intent is used to bind, and the connection callback
        // refreshes the UI once the service is back.
        bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Lower-cases the fixed type name and appends a suffix, giving "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  protected RecyclerView recyclerView;

  protected LinearLayoutManager layoutManager;

  /**
   * Scrolls the list to the first position saved under "listIndex" in this activity's private
   * preferences, defaulting to 0.
   */
  private void restoreScrollPosition() {
    int firstPosition = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      firstPosition = prefs.getInt("listIndex", firstPosition);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstPosition);
      }
    }
  }

  /**
   * Persists the first fully visible row, the playlist's player-state name and its current index;
   * NO_POSITION, as in an empty list, is stored as row 0.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPos == RecyclerView.NO_POSITION) {
        firstPos = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstPos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause returns.
          editor.commit();
        }
      }
    }
  }

  /**
   * A named preference file kept apart from getPreferences; it holds the shuffle and repeat
   * choices written by setPlaylistMode and setRepeatMode.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * The saved PLAYLIST_MODE choice wins; without one the order comes from this playlist, then from
   * the service, then defaults to SEQUENTIAL.
   */
  private Playlist.PlaylistOrder getPlaylistOrder() {
    String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
    // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistOrder
    // constant.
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
   * Publishes a fresh playlist shell with the same key through the manager's static slot, then
   * asks the manager to expand it from the four resource arrays and save it as JSON; the result
   * arrives as a PLAYLIST_EXPANDED broadcast.
   */
  private void expandPlaylist() {
    Intent expandIntent =
        new Intent("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio222229_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Radio222229/radio_playlist_31";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.order = getPlaylistOrder();
    expander.repeat = Playlist.RepeatMode.OFF;
    expander.ownerClass = this.getClass().getName();
    Playlist newPlaylist = expander.build();
    Radio222229_PlaylistManager.setCurrentPlaylist(newPlaylist);
    expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio222229_track_files);
    expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio222229_track_titles);
    expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio222229_track_descriptions);
    expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio222229_track_types);
    expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222229_playlist.json");
    expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);

    // The refresh action shows progress until PlaylistManagerReceiver hides it on expansion or on
    // an ERROR_EXPANDING status.
    showRefreshProgress();
  }

  /**
   * The playlist is placed in the manager's static slot before the service starts, because the
   * save intent carries only the file name.
   */
  private void savePlaylist() {
    Intent saveIntent =
        new Intent("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.action.SAVE",
            null, Radio222229.this, Radio222229_PlaylistManager.class);
    saveIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222229_playlist.json");
    Radio222229_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Asks the manager to load the JSON playlist with a maximum age in milliseconds; onCreate passes
   * one day normally and 0 when restoring a track-info dialog, and onRestart passes one day.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent loadIntent =
        new Intent("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.action.LOAD",
            null, Radio222229.this, Radio222229_PlaylistManager.class);
    loadIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222229_playlist.json");
    loadIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
   * position, then runs any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this,
              this, playlist, R.layout.audio_list_row_radio222229));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();

    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play only starts when the service is stopped, or paused on a different playlist, so
        // an active or paused track of this playlist is never interrupted; the request is consumed
        // either way.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      } else {
        // Neither auto-play request is pending, so there is nothing left to clear.
        return;
      }
      autoPlayPending = false;
    }
  }

  private MenuItem refreshMenuItem;

  /**
   * If the refresh menu item does not exist yet, the request is remembered in progressWhenReady
   * and carried out by onCreateOptionsMenu.
   */
  private void showRefreshProgress() {
    MenuItem refreshMenuItem = this.refreshMenuItem;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  /**
   * Collapses the refresh item's action view and also drops any deferred request so a later menu
   * creation does not reopen it.
   */
  private void hideRefreshProgress() {
    MenuItem refreshMenuItem = this.refreshMenuItem;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Saved and restored across recreation so a refresh started before a rotation still shows its
   * progress afterwards.
   */
  private boolean progressWhenReady;

  /**
   * Controls whether the options menu keeps the refresh item; set when the playlist comes from the
   * manager.
   */
  private boolean needRefresh;

  private int toolbarColor;

  /**
   * Whether the track-info dialog (id 2) is up; the trackInfo fields below are its content, kept
   * in fields so onSaveInstanceState can carry them across recreation.
   */
  boolean showingTrackInfo;

  private View trackInfoView;

  /**
   * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
   * when the dialog is prepared.
   */
  int trackInfoScrollY;

  String trackInfoTitle;

  String trackInfoAlbum;

  String trackInfoArtist;

  String trackInfoYear;

  String trackInfoShoutcast;

  String trackInfoDescription;

  private String statusText;

  /**
   * Item whose details are being fetched while the progress dialog (id 3) is shown; saved as a
   * parcelable so a recreated activity reopens that dialog and fetches again.
   */
  AudioItem pendingItem;

  /**
   * The running fetch, kept so cancelling the progress dialog or destroying the activity can
   * cancel it.
   */
  TrackInfoTask pendingTask;

  /**
   * Compared by isNewHtml against an item's URI; saved and restored under the key "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True when the playlist comes from the manager's JSON file rather than directly from resources;
   * it decides whether onStop saves and onRestart reloads.
   */
  private boolean playlistExpandable;

  private boolean configurationChanging;

  /**
   * Display rotation read in onCreate, -1 until then.
   */
  private int rotation = -1;

  /**
   * Shows pause and hides play only when playback is on and the service holds this playlist; in
   * every other case play is shown and pause hidden.
   */
  private void updateControls(boolean playing) {
    boolean enablePlayingUi = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (enablePlayingUi) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (enablePlayingUi) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds share text such as "Song (Artist, Album, 1999)": bracketed parts appear only when
   * non-empty and are joined with ", ", e.g. a title "Song" with only a year "1999" gives "Song
   * (1999)".
   */
  private String describeTrack(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = (artist != null) && (artist.length() > 0);
        boolean haveAlbum = (album != null) && (album.length() > 0);
        boolean haveYear = (year != null) && (year.length() > 0);
        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        text = title;
        // The item's URI is appended after a space when the item asks for it to be shown.
        if (item.isUriShown()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        // Without a title the URI alone is used; the result is always wrapped in the listening_to
        // string, even when the text is empty.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * True for any non-null value that differs from lastBadHtml; null is never new.
   */
  private boolean isNewHtml(String html) {
    return (html != null) && !html.equals(lastBadHtml);
  }

  /**
   * Resolves the cached path through the cache service and checks that the file exists; false when
   * the service is not connected or the path is null or empty.
   */
  private boolean isCachedFileValid(String path) {
    return (audioCacheService != null) && (path != null) && (path.length() > 0)
        && new File(audioCacheService.getItemPath(path)).exists();
  }

  /**
   * Fills the track-info fields from stream details and opens dialog 2; it can be called from a
   * task callback, so all dialog work is posted to the UI-thread handler.
   */
  private void showTrackInfo(AudioItem item, StreamInfo info) {
    // Clearing the pending pair first means onSaveInstanceState no longer records a fetch in
    // progress.
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String title;
          String shoutcast;
          // The empty sentinel is compared by reference, so only the shared StreamInfo.empty()
          // instance counts as no data.
          if ((info != null) && (info != StreamInfo.empty())) {
            String lineSep = System.getProperty("line.separator");
            title = item.title;
            if (info.getStreamTitle().length() > 0) {
              // The stream's current title goes below the item title after a blank line, using the
              // platform line separator.
              title = item.title + lineSep + lineSep + info.getStreamTitle();
            }

            // Status text is built line by line: online or offline, current and unique listeners,
            // peak, maximum and bitrate.
            shoutcast = getString(info.online != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSep
                + getString(R.string.metadata_current_listeners, info.currentListeners,
                info.uniqueListeners) + lineSep
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep
                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep
                + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            title = item.title;
            shoutcast = "";
          }

          trackInfoTitle = title;
          trackInfoShoutcast = shoutcast;
          // Streams supply no artist, album or year here, so those fields are blanked and their
          // dialog sections hide.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /** Brings the playlist held by the audio service in line with the given playlist. */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a connected service or a new playlist; if the service holds no
    // playlist, the new one is simply installed.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.init();
        // When the service's playlist differs by equals but is not the same as the new one by
        // isSameAs, the method returns without installing anything, so a different station keeps
        // playing undisturbed.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it still points at the service's current
          // item; otherwise that item is searched in the new list, first as an item and then by
          // URI, e.g. index 4 whose item no longer matches, found at 2 by URI, makes 2 current.
          if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
          // An index of -1 or one out of range leaves the new playlist's cursor as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the service's playback state keeps a paused or playing track marked correctly in
        // the new list.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Does nothing unless the service plays this playlist; while active it shows the position, with
   * -1 shown as "0:00", and restarts the one-second progress updater while playing.
   */
  private void updatePlaybackUi() {
    if ((audioService != null) && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        // The title is taken from the service only when the title view is not cached, which
        // playTrack and onStop arrange by clearing it.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getCurrentTitle());
        }
        int position = audioService.getPosition();
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            // Removing callbacks before posting keeps exactly one updater chain alive however
            // often this method runs.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setCurrentTimeText("0:00");
      }
      boolean playing = audioService.isPlaying();
      updateControls(playing);
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE,
   * as on many tablets, blocks setting a ringtone.
   */
  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Flipped on each blink tick to alternate the elapsed-time view between visible and invisible.
   */
  private boolean blinkVisible;

  /**
   * Only MEDIA_MOUNTED counts; read-only or absent storage blocks setting sounds.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Zeroes the seek bar, looking it up on first use, and resets the time text to "0:00".
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void startBlinking() {
    if (blinkHelper != null) {
      blinkHelper.start();
    }
  }

  /**
   * Making the time view visible again keeps it from staying hidden if blinking stops on an
   * invisible tick; nothing happens while that view has not been looked up.
   */
  private void stopBlinking() {
    if ((blinkHelper != null) && (currentTimeView != null)) {
      blinkHelper.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Toggles the elapsed time display while playback is paused.
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    // Each run flips the time view and then the flag, so consecutive ticks show and hide it.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Posts itself again every 1000 ms only while the service reports playing, so the chain ends by
   * itself on pause or stop.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // A position of -1 resets the time text to "0:00" and is also passed to the seek bar.
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            Radio222229.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            Radio222229.this.setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        } else {
          // Without a seek bar only the time text updates, and the next tick is posted on the time
          // view instead.
          int position = audioService.getPosition();
          if (position != -1) {
            Radio222229.this.setCurrentTimeText(TimeFormatter.format(position));
          } else {
            Radio222229.this.setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Explains why the write-settings permission is needed; a positive answer opens the system
   * screen for this package, whose return arrives in onActivityResult with request code 50.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
                // A negative answer or a cancel clears the pending request so onActivityResult
                // will not resume it.
                return;
              case DialogInterface.BUTTON_POSITIVE:
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permissionIntent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                startActivityForResult(permissionIntent, 50);
                return;
              default:
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
          }
        }
    );
  }

  /**
   * Before Android 6.0 there is no per-app write-settings grant, so the check passes outright.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || Settings.System.canWrite(this);
  }

  /**
   * Applies the order to both the local playlist and the service's, then persists its name as
   * PLAYLIST_MODE so getPlaylistOrder prefers it later; the toast is skipped for null or empty
   * text.
   */
  private void setPlaylistMode(Playlist.PlaylistOrder order, String statusText) {
    if (playlist != null) {
      playlist.order = order;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.order = order;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        editor.commit();
      }
    }
    if ((statusText != null) && (statusText.length() > 0)) {
      showToast(statusText);
    }
  }

  /**
   * Pushes the repeat mode to the service and the local playlist and persists it as REPEAT_MODE; a
   * null or empty status text shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((statusText != null) && (statusText.length() > 0)) {
      showToast(statusText);
    }
  }

  @Override
  public final void onTrackClicked(int position) {
    // Negative positions, such as NO_POSITION from a row that is being removed, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds a track's context menu: the group id names the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id carries the track position, which
   * onContextItemSelected reads back.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // No menu entries are added for a missing playlist or an index outside it.
    if ((playlist == null) || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also requires telephony, matching the check setRingtone makes later.
    if (ringtoneAllowed && hasTelephony()) {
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

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio222229_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() { return false;	}

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() { return false; }

  @Override
  protected boolean isParentReachable() {
    // Defers to the shared checker with the "material" argument.
    return parentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() { return true;	}

  @Override
  public void onActivityResult(int requestCode, int resultCode,
      Intent intent) {
    // Request code 50 is the write-settings screen; if access is now granted, the stored ringtone
    // request continues with the storage-permission step, otherwise it is dropped.
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
            requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
          }
        } else {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }
        break;
      default:
        break;
    }
    // The base class still sees every result, including code 50.
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    // Handles the control buttons; null views are ignored.
    if (view != null) {
      switch (view.getId()) {
        case R.id.play:
          if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Play sends the playlist's current index (0 without a playlist) and player type 3, so
            // it resumes the selected track rather than the first.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
                (playlist != null) ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            startService(playIntent);
            getEventName();
            getActivityTitleForAnalytics();
          }
          break;
        case R.id.pause:
          if (audioService != null) {
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;
        case R.id.stop:
          if (audioService != null) {
            Intent stopIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;
        case R.id.prev:
          // Previous and next go through the service only when it plays this list; otherwise they
          // just move the local cursor and redraw the list, with no playback.
          if (isPlayingThisPlaylist()) {
            Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                audioService.getClass());
            startService(prevIntent);
          } else if (playlist != null) {
            playlist.playPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.next:
          if (isPlayingThisPlaylist()) {
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                audioService.getClass());
            startService(nextIntent);
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.indicator_shuffle:
          Playlist.PlaylistOrder order = getPlaylistOrder();
          // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved order.
          if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
            setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
          break;
        case R.id.indicator_repeat:
          // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
          // mode counts as OFF.
          Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null))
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
            default:
              break;
          }
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the track position set when the menu was built; -1 means the item is not a
    // track entry and goes to the base class.
    int ndx = menuItem.getItemId();
    if (ndx == -1) {
      return super.onContextItemSelected(menuItem);
    }
    switch (menuItem.getGroupId()) {
      // Sound entries first need write-settings access on Android 6.0 and later, then storage
      // permission; the request code (1, 2 or 3) carries the sound type through both steps.
      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(3, ndx);
          } else {
            requestWriteSettingsPermission(3, ndx);
          }
        }
        break;
      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(2, ndx);
          } else {
            requestWriteSettingsPermission(2, ndx);
          }
        }
        break;
      case 1:
        if (ringtoneAllowed) {
          if (canWriteSettings()) {
            requestRingtonePermission(1, ndx);
          } else {
            requestWriteSettingsPermission(1, ndx);
          }
        }
        break;
      case 4: {
        Intent shareIntent = null;
        if (shareAllowed) {
          if (playlist != null) {
            AudioItem item = playlist.getItem(ndx);
            if (item != null) {
              // describeTrack wraps its text in a format string; only if the whole result is empty
              // does a default title stand in.
              String text = describeTrack(item);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, DefaultTitles.getTitle(this, selectedIndex));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      case 6:
        if (playlist != null) {
          AudioItem item = playlist.getItem(ndx);
          if (item != null) {
            // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for pendingItem.
            pendingItem = item;
            showDialog(3);
          }
        }
        break;
      case 17:
        // Stop and pause act only when the service plays this playlist and the row can be
        // selected.
        if ((audioService != null) && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.canSelect(ndx)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case 16:
        if ((audioService != null) && (playlist != null)
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.canSelect(ndx)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case 15:
      // Groups 14 and 15 both play the chosen track.
      case 14:
        playTrack(ndx);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case 18:
        // Resets playback only for a track of this playlist that the service plays, and marks the
        // cached size as 0 when the cache service is connected; the list redraws only if something
        // changed.
        if ((audioService != null) && (playlist != null)) {
          boolean updateView = false;
          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.canSelect(ndx)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getFileName(ndx), 0);
            }
            updateView = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getFileName(ndx), 0);
            updateView = true;
          }
          if (updateView) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          AudioItem item = playlist.getItem(ndx);
          if (item != null) {
            // Without a connected cache service the deletion goes through an intent naming the
            // item's URI; otherwise it is a direct call.
            if (audioCacheService == null) {
              Intent cacheAction = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE",
                  null, this.getApplicationContext(), AudioCacheService.class);
              cacheAction.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
              startService(cacheAction);
            } else {
              audioCacheService.deleteItem(item.uri);
            }
          }
        }
        break;
      case 12:
        if (playlist != null) {
          AudioItem item = playlist.getItem(ndx);
          // Downloads apply only to cacheable items that are not live streams.
          if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent cacheAction = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                  null, this.getApplicationContext(), AudioCacheService.class);
              cacheAction.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
              cacheAction.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
              startService(cacheAction);
            } else {
              audioCacheService.download(item.uri);
            }
          }
        }
        break;
      case 11:
        if (playlist != null) {
          AudioItem item = playlist.getItem(ndx);
          if ((item != null) && item.isCacheable() && !item.type.isLiveStream()) {
            // Separate request codes keep the play intent and the playlist-load intent from
            // matching one PendingIntent, since the system reuses a PendingIntent with the same
            // request code and equal intent.
            int requestCode = RequestCodes.next();
            Playlist pl = this.playlist;
            String title = item.title;
            // The play intent carries the track index, player type, playlist id, manager action
            // prefix and title, so the service can start the track once the download completes.
            Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", ndx);
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            if (pl != null) {
              playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", pl.id);
            }
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                Radio222229_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) {
              playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
            }
            Intent playlistLoadIntent =
                Radio222229_PlaylistManager.newLoadIntent(this,
                    "Radio222229_playlist.json");
            // A load intent for the saved JSON file travels with the play intent so the playlist
            // can be obtained by whoever runs it.
            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(),
                    playlistLoadIntent, 0));
            PendingIntent playIntentSender =
                PendingIntent.getService(this, requestCode, playIntent, 0);
            // If no PendingIntent could be created, the user is told the audio service could not
            // start and nothing is downloaded.
            if (playIntentSender != null) {
              if (audioCacheService != null) {
                audioCacheService.downloadItem(
                    item.uri, false, true, playIntentSender);
              } else {
                Intent cacheAction = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
                    null, this.getApplicationContext(), AudioCacheService.class);
                cacheAction.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI",
                    item.uri);
                cacheAction.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                cacheAction.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", playIntentSender);
                startService(cacheAction);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 13:
        if ((playlist != null) && (audioCacheService != null)) {
          AudioItem item = playlist.getItem(ndx);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base onCreate runs first, which is expected to have set the content view that the
    // lookups below read.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio222229_activity_title);
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      // The controls stub is inflated with the radio controls layout; a null result hides the
      // stub.
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(View.NO_ID);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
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
    // setHasFixedSize tells the list that item changes do not alter its own size, which saves
    // layout passes.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo;
    // Restores the track-info dialog state, the title and the refresh flags; a saved pendingItem
    // alone counts as restoring track info so the progress dialog's fetch can resume.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        restoringTrackInfo = true;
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
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    // The auto-play request is read only on a fresh start, not after recreation, so a rotation
    // does not replay the track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // A fresh launch never asks to play the first track; only an explicit AutoPlayTrack can start
    // playback.
    autoPlayPending = false;
    // When the manager is idle, an earlier expanded playlist is reloaded from JSON; otherwise the
    // playlist is built synchronously from the four resource arrays and shown at once.
    if (!Radio222229_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222229_track_types,
          R.array.Radio222229_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // A maximum age of 0 is used while a track-info dialog is being restored; otherwise files
        // up to one day old are accepted.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222229/radio_playlist_31";
        Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Radio222229_track_files,
            R.array.Radio222229_track_titles,
            R.array.Radio222229_track_descriptions,
            R.array.Radio222229_track_types);
        withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
        withTracks.order = getPlaylistOrder();
        withTracks.repeat = Playlist.RepeatMode.OFF;
        withTracks.ownerClass = getClass().getName();
        playlist = withTracks.build();
        refreshPlaylistView();
      }
    } else {
      // While the manager is busy, the playlist arrives later through PlaylistManagerReceiver; the
      // flags are computed only on a fresh start because otherwise they came from the saved state.
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222229_track_types,
            R.array.Radio222229_track_files);
      }
      if (Radio222229_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Hardware volume keys then adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      rotation = defaultDisplay.getRotation();
    }
    // -1 applies the theme's colors until onToolbarSwatchReady supplies real ones.
    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // Dialog 2 inflates a new info view each time it is created; onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView).a(new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // Closing the dialog by button or by cancel clears showingTrackInfo so it is not
            // reopened after recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
        // showDialog(3) builds a fresh one and runs onPrepareDialog again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is shown as an always-visible action when enabled; otherwise it is removed from the
    // menu.
    if (shareInMenu) {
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
    // The refresh item exists only for manager-backed playlists; progress requested before the
    // menu existed is applied here.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Stops the blink timer and cancels any fetch so neither touches this activity after
    // destruction.
    blinkHelper.stop();
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    int whichOne = item.getItemId();
    switch (whichOne) {
      // Jumping to the current track only reports that there is none.
      case R.id.goto_current_track:
        Toast.makeText(Radio222229.this,
            R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position and player state are saved before the playlist is rebuilt.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Shuffle items leave handled false, so the base class also receives them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat items count as handled only when a playlist exists.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.share: {
        String text = "";
        // The share text prefers the service's current title, skipped when it is the no_track
        // placeholder, plus the URI when the item shows it; without an active service the
        // playlist's current item is described instead.
        if ((audioService != null) && audioService.isActive()) {
          String title = audioService.getCurrentTitle();
          if ((title != null) && (title.length() > 0)) {
            if (!title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isUriShown()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else if (playlist != null) {
          if (playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            text = describeTrack(currentItem);
          }
        }
        // An empty text falls back to a default title so the share never sends an empty message.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, DefaultTitles.getTitle(this, selectedIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list position and player state are written whenever the activity leaves the foreground.
    savePlaybackState();

    configRetained = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean superResult = super.onPrepareOptionsMenu(menu);
    return superResult;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      // Starts the fetch for the progress dialog: live streams use StreamInfoTask unless isNewHtml
      // rejects the URI, assets use AssetInfoTask and other items use HtmlInfoTask.
      case 3: {
        final AudioItem item = pendingItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoReady(StreamInfo result) {
                  showTrackInfo(item, result);
                }
              };
              StreamInfoTask task = new StreamInfoTask(listener);
              pendingTask = task;
              task.execute(new String[]{item.uri});
            } else {
              // When isNewHtml rejects the URI, the dialog opens at once with empty stream
              // details.
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            pendingItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoReady(StreamInfo result) {
                // A null result is treated as empty details; the title falls back to the item
                // title when the returned stream title is empty.
                StreamInfo info = (result != null) ? result : StreamInfo.empty();
                pendingTask = null;
                pendingItem = null;
                removeDialog(3);
                trackInfoTitle = (info.getStreamTitle().length() > 0) ? info.getStreamTitle() : item.title;
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              pendingTask = task;
              try {
                String path = item.uri;
                String assetFolder = playlist != null ? playlist.folder : null;
                // Assets live under the playlist's folder when it is set, e.g. folder "audio" and
                // URI "a.mp3" open "audio/a.mp3".
                if ((assetFolder != null) && !"".equals(assetFolder)) {
                  path = assetFolder + "/" + path;
                }
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            } else {
              HtmlInfoTask task = new HtmlInfoTask(listener);
              pendingTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item, as after cancellation, the empty progress dialog is removed on
          // the next UI-thread turn.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
      // Fills the info dialog: each section's heading, divider line and text show together only
      // when its value is non-empty, and an empty title shows track_has_no_title instead.
      case 2:
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted because the new text has not been laid out yet, so
                // scrolling immediately would clamp to the old height.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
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
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] results) {
    // Codes 1 to 3 apply the stored track's sound only when the first result is a grant; other
    // codes go to the base class.
    switch (requestCode) {
      case 3:
        if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      case 2:
        if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 1:
        if ((results.length > 0) && (results[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
    }
    // The pending request is cleared in every case, granted or not.
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For manager-backed playlists, a manager state of EXPANDED triggers another expansion and
    // SAVED triggers a load of files up to one day old.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Radio222229_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    // Marks that the activity is being recreated for a configuration change; onPause sets it back
    // to false.
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // pendingItem is saved only while a fetch is running, so a restored bundle containing it means
    // the fetch must restart.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll is read from the live dialog view because trackInfoScrollY is only updated here.
    if (showingTrackInfo && (trackInfoView != null)) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type is read from preferences each time the activity becomes visible.
    playbackType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action and player type 3; bindRequested prevents a duplicate bind while
    // one is pending.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent onIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START",
          null, this, AudioService.class);
      onIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
      bindService(onIntent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only while its field is null, and onStop unregisters it and
    // nulls the field, so registrations never stack.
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

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Shows the current state immediately if the service was already connected.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves the manager-backed playlist only when the manager is idle, so it does not overlap a
    // running load or expansion.
    if (playlistExpandable && !Radio222229_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbinds only a completed connection; bindRequested is cleared as well so the next onStart
    // binds again.
    if (serviceBound) {
      unbindService(playbackConnection);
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
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Stopping the progress chain and clearing cached views keeps stale views out of use; a null
    // title view also forces a title refresh on the next update.
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
    trackTitleView = null;
    seekBar = null;
    // Leaves no refresh progress running while the activity is hidden.
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    // A primary color of -1 means none was found, so the controls keep their background.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(accentColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private PlaylistManagerReceiver playlistReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * Starting colors used until applyToolbarTheme resolves the theme's colors.
   */
  private int primaryColor = -536870913;

  private int secondaryColor = -536870913;

  private Toast toast = null;

  private PlayerType playbackType = PlayerType.STREAM;

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
      String action = intent.getAction();
      if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Handles manager results: a loaded or expanded playlist replaces the current one,
      // NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING ends the refresh
      // progress.
      String action = intent.getAction();
      boolean loaded = "com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action);
      boolean attachToService = true;
      if (loaded) {
        // Decided before the playlist is replaced: the service gets the new list only if it is
        // connected and either holds no playlist or one equal to the old list by isSameAs.
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder order = getPlaylistOrder();
        Playlist loadedPlaylist = Radio222229_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          // A loaded playlist always starts with repeat OFF and takes the saved shuffle order,
          // whatever the file held.
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // The loaded list is written back right away, so its file reflects the merged playback
          // state.
          savePlaylist();
          if (attachToService) {
            // audioService is non-null here because attachToService is false whenever it was null.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          // A paused track of this playlist restarts the blinking time display.
          if ((audioService != null) && isPlayingThisPlaylist()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            startBlinking();
          }
        }
        return;
      }
      if ("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A file that could not be loaded, for example one older than the requested age, is
        // rebuilt by expansion.
        expandPlaylist();
        return;
      }
      if ("com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((audioService == null)
            || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder order = getPlaylistOrder();
        Playlist expandedPlaylist = Radio222229_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          // Expansion takes the same path as a load, except that nothing is saved here.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
        return;
      }
      if (!"com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.galrara.ritmo957cubaton.Radio222229.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is a PlaylistStatus name; valueOf throws if it is anything else.
        String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Every service broadcast is ignored while the service plays some other playlist.
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
        intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
        // valueOf throws if STATE is missing or is not a AudioService.PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          // Preparing shows the new title, switches to the playing controls, stops blinking and
          // zeroes the progress.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getCurrentTitle());
            }
            updateControls(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets progress and clears the title unless it already shows the no_track
          // placeholder.
          case Stopped:
            resetProgress();
            updateControls(false);
            stopBlinking();
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updateControls(true);
            stopBlinking();
            break;
          // Paused shows the play button and blinks the elapsed time.
          case Paused:
            updateControls(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the list so rows can show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION reads as 0, shown as the start of the track.
          int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          Radio222229.this.setCurrentTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
          Radio222229.this.setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track placeholder; while stopped, any other text is blanked
        // unless the title already shows the placeholder.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        } else if ((audioService != null)
            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
            && (statusText != null)
            && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      } else if (!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)
          && "com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
        // A service error message replaces the title; a missing message leaves it unchanged.
        String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  // Updates the cache state of each playlist item from the cache service and the player.
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * Must be set before execute; doInBackground and onPostExecute read the activity's playlist,
     * services and list through it.
     */
    Radio222229 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist aPlaylist = activity.playlist;
      boolean result = false;
      // Works only when the activity has a playlist and a connected cache service; result becomes
      // true whenever any cache entry changes, which tells onPostExecute to redraw the list.
      if ((aPlaylist != null) && (activity.audioCacheService != null)) {
        // Storage readability and network connectivity are sampled once per pass rather than per
        // item.
        boolean cacheOn = NetworkState.isStorageReadable();
        boolean downloadOn = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // AudioItem.empty() stands in when another playlist is playing, so no row counts as the
          // current item.
          AudioItem currentItem = samePlaylist
              ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          // The loop checks isCancelled on each item so onStop's cancel ends a long pass early.
          for (int ndx = 0; (ndx < count) && !isCancelled(); ndx++) {
            AudioItem item = activity.playlist.getItem(ndx);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.finished) {
                  // A finished entry whose file is unreadable or gone, e.g. deleted from storage,
                  // is marked unfinished.
                  if (!(cacheOn && activity.isCachedFileValid(cacheItem.path))) {
                    activity.audioCacheService.setItemFinished(uri, false);
                    result = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheOn && activity.isCachedFileValid(cacheItem.path)) {
                    activity.audioCacheService.setItemFinished(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  result = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading when the network is up, but only if cacheable and
                // not a live stream.
                if (downloadOn && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if (((state == CacheItem.CacheState.PLAYING)
                    || (state == CacheItem.CacheState.STREAMING))
                    && (!samePlaylist || !isCurrentItem)) {
                  activity.audioCacheService.setItemStatus(
                      uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }

              // The current item is marked STREAMING or PLAYING while the service plays and PAUSED
              // while paused, even if the cache had no entry for it.
              if (samePlaylist && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  CacheItem.CacheState state =
                      activity.audioService.isStreaming()
                          ? CacheItem.CacheState.STREAMING
                          : CacheItem.CacheState.PLAYING;
                  activity.audioCacheService.setItemStatus(uri, state);
                  result = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(
                      uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a playback service only the finished and downloaded flags are reconciled
          // against the files on disk; play states are left as they are.
          int count = activity.playlist.size();
          for (int ndx = 0; (ndx < count) && !isCancelled(); ndx++) {
            AudioItem item = activity.playlist.getItem(ndx);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.containsItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.finished) {
                  if (cacheOn && activity.isCachedFileValid(cacheItem.path)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFinished(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheOn && activity.isCachedFileValid(cacheItem.path)) {
                    activity.audioCacheService.setItemFinished(uri, true);
                  } else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                result = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return result;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object resultObject) {
      // doInBackground always returns a Boolean, so the cast holds; a cancelled task or a pass
      // that changed nothing skips the redraw.
      Boolean result = (Boolean) resultObject;
      if (!isCancelled() && result && (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }
}
