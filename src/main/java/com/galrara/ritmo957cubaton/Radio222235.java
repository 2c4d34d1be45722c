/*
 * Shows a radio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService for play, pause, stop and track stepping. The playlist comes either
 * straight from resource arrays or from Radio222235_PlaylistManager, which loads or expands a
 * saved JSON file in a service and reports back through local broadcasts. AudioService reports
 * playback state, position, title and errors the same way, and those broadcasts update the
 * controls, time text, seek bar and title. Long-pressing a track offers a track-info dialog filled
 * by background metadata tasks, ringtone/notification/alarm setting behind storage and
 * write-settings permission flows, sharing, and cache download actions. onStart binds the player
 * and registers all receivers, and onStop undoes both and saves the playlist. Between those calls,
 * playlist, audioService and serviceBound are the shared state that almost every method checks.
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

/**
 * Buttons in the control bar report here through onClick, and PlaylistAdapter reports row taps and
 * context-menu creation through its two listener interfaces.
 */
public class Radio222235 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Last swatch colour handed to onToolbarSwatchReady, used as the background of the inflated
   * music controls.
   */
  private int toolbarColor;
  /**
   * Mirrors the text last given to setTitleText, even when the title view is absent, so it can be
   * saved in instance state and compared against the no_track string.
   */
  private String statusText;
  private AudioService audioService;
  /**
   * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
   * stop a second registration of the same receiver.
   */
  private AudioServiceReceiver audioReceiver;
  /**
   * Set and cleared by cacheConnection's callbacks.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Obtained once in onCreate; all three receivers are registered through it, so only broadcasts
   * sent within this process through LocalBroadcastManager reach them.
   */
  private LocalBroadcastManager broadcastManager;
  private CacheSyncTask cacheSyncTask;
  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
  private View trackInfoView;
  /**
   * Initialised to -1 and passed to DefaultTitles.getTitle when share text has to fall back to a
   * default title.
   */
  int trackIndex = -1;
  /**
   * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied after
   * layout in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by updateTrackInfoText, read by onPrepareDialog for dialog
   * 2, and saved and restored so the dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched; task listeners compare it by identity with their own item
   * so results from a cancelled or replaced request are dropped.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata task, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile because task callbacks may read it off the main thread; isNewHtml refuses a URL equal
   * to it, and it is saved under "LastBad7Html".
   */
  volatile String lastBadHtml;
  private static boolean playlistLoadEnabled = true;
  /**
   * True when Playlist.wasExpanded reports an expanded playlist; it decides whether onCreate loads
   * the saved file, whether onRestart reloads, and whether onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the service and the playlist are ready; onCreate clears it,
   * and the connection callback or refreshTrackList consumes it.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  /**
   * Replaced by applyToolbarColor, which onCreate calls with -1 so the toolbar theme decides.
   */
  private int accentColor = -536870913;
  private int toolbarTextColor = -536870913;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was requested before the options menu existed, so
   * onCreateOptionsMenu can show it; saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Pending ringtone request, type 1 to 3 and track index, carried across the rationale dialog,
   * the system permission prompt and the write-settings screen; -1 in both means nothing pending.
   */
  private int permissionRequestType = -1;
  private int permissionTrackIndex = -1;
  /**
   * bindRequested blocks a second bindService while a bind is in flight; onStop clears both after
   * unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * These flags start false; each one gates both adding its context-menu entry and acting on it in
   * onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean shareMenuAllowed = false;
  /**
   * Keeps the refresh item in the options menu; set when the playlist is expandable and saved
   * across recreation.
   */
  private boolean needRefresh;
  /**
   * True while the track-info dialog is up; both of the dialog's dismiss paths clear it, and
   * onCreate uses it to choose the max age of the playlist reload.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader cacheConnector;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private boolean blinkVisible = false;
  /**
   * Created with the thread that constructs the activity, so posted runnables run on the UI thread
   * even when task callbacks arrive elsewhere.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Display rotation captured in onCreate; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track index from the "AutoPlayTrack" extra on a fresh launch; -1 means none, and whichever of
   * the service connection or refreshTrackList runs with both ready consumes it.
   */
  private int autoPlayTrack = -1;
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * On connect it caches the service, refreshes the UI, and reconciles which Playlist instance the
   * activity and the service share.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder carries the service, read through its service field's get().
      Radio222235.this.audioService = ((AudioService)((ServiceBinder) service).service.get());
      Radio222235.this.serviceBound = true;
      Radio222235.this.updatePlaybackUi();

      // A service paused on this playlist should not keep the time text blinking.
      if ((Radio222235.this.audioService != null) && (Radio222235.this.isPlayingThisPlaylist()) && (Radio222235.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        Radio222235.this.stopBlinking();
      }

      // If the service already holds a non-empty playlist that isSameAs ours, its instance is
      // adopted so the current index and state carry over. If it holds none or an empty one, ours
      // is handed over. A different non-empty playlist is left alone.
      if ((Radio222235.this.playlist != null) && (Radio222235.this.audioService != null)) {
        Playlist playlist = Radio222235.this.audioService.getPlaylist();
        if ((playlist != null) && (playlist.size() != 0)) {
          if (Radio222235.this.playlist.isSameAs(playlist)) {
            Radio222235.this.playlist = playlist;
            Radio222235.this.audioService.playerType = 3;
            Radio222235.this.audioService.setAutoStart(false);

            // The adapter may not exist yet if refreshTrackList has not run.
            PlaylistAdapter adapter = (PlaylistAdapter)Radio222235.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(playlist);
            }
          }
        } else {
          Radio222235.this.audioService.setPlaylist(Radio222235.this.playlist);
          Radio222235.this.audioService.playerType = 3;
          Radio222235.this.audioService.setAutoStart(false);
        }

        // An explicit track index wins over the pending first-track request; the early return
        // clears both without also playing track 0.
        if (Radio222235.this.autoPlayTrack >= 0) {
          Radio222235.this.playTrackAt(Radio222235.this.autoPlayTrack);
          Radio222235.this.autoPlayTrack = -1;
          Radio222235.this.autoPlayPending = false;
          return;
        }
        if (Radio222235.this.autoPlayPending) {
          Radio222235.this.playTrackAt(0);
          Radio222235.this.autoPlayPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag changes; audioService keeps its last reference until onDestroy.
      Radio222235.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // After connecting, the cache service is pointed at its working file and asked to load the
      // per-playlist cache file.
      Radio222235.this.audioCacheService = ((AudioCacheService)((ServiceBinder) service).service.get());
      Radio222235.this.cacheBound = true;
      Radio222235.this.audioCacheService.setCurrentFile("audio_cache.dat");
      Radio222235.this.audioCacheService.requestCacheLoad("Radio222235_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      Radio222235.this.cacheBound = false;
      Radio222235.this.cacheConnector = null;
    }
  };
  /**
   * Each tick flips the time text between VISIBLE (0) and INVISIBLE (4); blinkVisible holds the
   * state the next tick applies.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (Radio222235.this.currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? 0 : 4);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Polls the service position once a second. It reposts itself only while isPlaying is true, so
   * it stops on its own after pause or stop. It updates the seek bar and time text, or just the
   * text when there is no seek bar.
   */
  private Runnable progressTicker = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null)
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has no position, shown as 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          // Posted on the view being updated so removeCallbacks on currentTimeView in
          // updatePlaybackUi and onStop can cancel it.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressTicker, 1000L);
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying())
            currentTimeView.postDelayed(progressTicker, 1000L);
      }
    }
  };

  /**
   * Formats an item as share text. The title gets a parenthesised list of whichever of artist,
   * album and year are non-empty, for example "Song (A, 1999)" with no album, or plain "Song" when
   * all three are empty. The URI is appended when the item shows it. A blank title falls back to
   * the URI, and the result goes into the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String s = "";
    if (item != null) {
      String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        int i = 0;
        int j = 0;
        int k = 0;
        if ((artist != null) && (artist.length() > 0)) {
          i = 1;
        }
        if ((album != null) && (album.length() > 0)) {
          j = 1;
        }
        if ((year != null) && (year.length() > 0)) {
          k = 1;
        }
        if ((i != 0) || (j != 0) || (k != 0)) {
          StringBuilder sb = new StringBuilder();
          // Separator ", " goes only between present fields: with artist empty, album "B" and year
          // "2001", the text becomes "Song (B, 2001)".
          sb = sb.append(title).append(" (");
          if (i != 0) {
            sb = sb.append(artist);
            if (j != 0) {
              sb = sb.append(", ").append(album);
            }
            if (k != 0)
              sb = sb.append(", ").append(year);
          }
          else if (j != 0) {
            sb = sb.append(album);
            if (k != 0)
              sb = sb.append(", ").append(year);
          }
          else if (k != 0) {
            sb = sb.append(year);
          }

          sb = sb.append(")");
          title = sb.toString();
        }

        // Example: "Song (A)" with a shown URI becomes "Song (A) " followed by the URI.
        if (item.isUriShown()) {
          if (title.length() > 0) {
            title = title.concat(" ");
          }
          StringBuilder sb = new StringBuilder();
          title = sb.append(title).append(item.uri).toString();
        }
        s = title;
      } else {
        // With no title, the URI alone is used; with neither, an empty string goes into
        // listening_to.
        String s2 = item.uri;
        if ((s2 != null) && (s2.length() > 0))
          s = item.uri;
      }
    }
    return getString(R.string.listening_to, s);
  }

  /**
   * Sets ringtone type 1, notification 2 or alarm 3 for a track, first securing
   * WRITE_EXTERNAL_STORAGE. Type and index are stored before any prompt because the dialog and
   * onRequestPermissionsResult run later and read them back. With permission already granted, the
   * sound is set at once.
   */
  private void requestPermissionAndSet(int type, int index)
  {
    permissionRequestType = type;
    permissionTrackIndex = index;

    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when storage write access is not
    // yet granted.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When Android says a rationale should be shown, the user first sees an explanation dialog,
      // and only its positive button (-1) launches the system prompt.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case -1:
              ActivityCompat.requestPermissions(Radio222235.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestType);
              return;
            // Any other button drops the pending request.
            default:
              permissionRequestType = -1;
              permissionTrackIndex = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionTrackIndex = -1;
          }
        };

        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(message, listener, cancelListener);
        return;
      }
      // The request code is the type itself, which is what lets onRequestPermissionsResult tell 1,
      // 2 and 3 apart.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }

    // Menu type 3 becomes 4 here because setRingtoneOrSound and ringtoneTypeName expect 1, 2 or 4
    // and throw on 3.
    switch (type) {
    case 1:
      setRingtoneOrSound(index, 1);
      break;
    case 2:
      setRingtoneOrSound(index, 2);
      break;
    case 3:
      setRingtoneOrSound(index, 4);
      break;
    }

    // Only the granted path clears the state here; the asynchronous paths clear it in their own
    // callbacks.
    permissionRequestType = -1;
    permissionTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing a max age in
   * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
   * PlaylistManagerReceiver.
   */
  private void refreshPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.action.LOAD", null, this, Radio222235_PlaylistManager.class);
    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222235_playlist.json");
    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called from metadata-task listeners once info is ready. It clears the request state at once so
   * the progress dialog's cancel handler and the error path treat the request as finished, then
   * swaps dialog 3 for dialog 2 on the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info)
  {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (uiHandler != null)
      uiHandler.post(new Runnable() {
        @Override
        public final void run() {
          // removeDialog both dismisses the progress dialog and discards it, so a later
          // showDialog(3) builds a fresh one.
          Radio222235.this.removeDialog(3);

          Radio222235.this.updateTrackInfoText(item, info);
          // A newly fetched track opens at the top rather than at the previous track's scroll
          // position.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtml(item.uri);
        }
      });
  }

  /**
   * Fills the dialog fields. With real stream metadata the title gets the stream title after a
   * blank line, and a five-line block of status, listeners, peak, maximum and bitrate is built.
   * Without it only the item title and description are set. Artist, album and year are emptied so
   * onPrepareDialog hides their sections.
   */
  private void updateTrackInfoText(AudioItem item, StreamInfo info)
  {
    String shoutcast;
    // StreamInfo.empty() is compared by reference; that instance means no metadata.
    if ((info != null) && (info != StreamInfo.empty())) {
      // Uses the platform line separator, typically "\n", for both the title gap and the block's
      // lines.
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;

      StringBuilder subtitleSb = new StringBuilder();
      // Any non-zero online value counts as online.
      subtitleSb.append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator);
      subtitleSb.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator);
      subtitleSb.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator);
      subtitleSb.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator);
      subtitleSb.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)));
      shoutcast = subtitleSb.toString();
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
   * The same listener goes to both button setters and tells them apart by the which value, -1
   * being the positive button.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Play and pause swap visibility, VISIBLE (0) and GONE (8). Pause is shown only when the service
   * is playing this screen's playlist, so playback of another playlist still shows play. The
   * buttons are looked up lazily because they live in the inflated control stub.
   */
  private void updateControls(boolean isPlaying)
  {
    boolean showPause = isPlaying && isPlayingThisPlaylist();
    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(8);
      } else {
        playButton.setVisibility(0);
      }
    }

    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton == null) return;
    if (showPause) {
      pauseButton.setVisibility(0);
    } else
      pauseButton.setVisibility(8);
  }

  /**
   * True only when the cache service is bound, the string is non-empty, and the file at the path
   * the cache service maps it to exists.
   */
  private boolean isCachedFile(String uri)
  {
    boolean result = false;

    if ((audioCacheService != null) && (uri != null) && (uri.length() > 0))
    {
      String fileName = audioCacheService.getItemPath(uri);
      result = new File(fileName).exists();
    }

    return result;
  }

  /**
   * Any non-null URL other than lastBadHtml counts as new; while lastBadHtml is null every
   * non-null URL qualifies, and a null URL never does.
   */
  private boolean isNewHtml(String url)
  {
    boolean result = false;
    if ((url != null) && (!url.equals(lastBadHtml))) {
      result = true;
    }
    return result;
  }

  /**
   * On Android 6.0 (API 23) and later, setting system sounds also needs WRITE_SETTINGS, which only
   * the system settings screen grants. The pending type and index are stored for the trip. The
   * positive button opens that screen for this package with request code 50, and onActivityResult
   * resumes the flow from there.
   */
  private void requestWriteSettingsPermission(int type, int index) {
    permissionRequestType = type;
    permissionTrackIndex = index;

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
          startActivityForResult(intent, 50);
          return;
        default:
          permissionRequestType = -1;
          permissionTrackIndex = -1;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        permissionRequestType = -1;
        permissionTrackIndex = -1;
      }
    };

    String message = getString(R.string.write_settings_permission_request);

    showPermissionDialog(message, listener, cancelListener);
  }

  /**
   * One reused Toast, so a new message replaces the one showing instead of queuing behind it.
   */
  private Toast toast = null;

  private void showToast(String msg)
  {
    if ((msg != null) && (msg.length() > 0)) {
      if (toast == null) {
        // Duration 0 is Toast.LENGTH_SHORT; the text is set just before each show.
        toast = Toast.makeText(this, "", 0);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * A colour of -1 means the text colour of the toolbar theme style is used. If the theme
   * attribute resolves to 0, accentColor keeps its previous value. toolbarTextColor takes the
   * theme's accent with accentColor as fallback. The accent then tints the play, pause and stop
   * icons with SRC_IN and colours the title and time texts.
   */
  private void applyToolbarColor(int color)
  {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarTheme));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }

    this.toolbarTextColor = this.accentColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, toolbarTheme), this.accentColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) play.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) pause.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) trackTitle.setTextColor(this.accentColor);
    TextView currentTime = (TextView)findViewById(R.id.time_current);
    if (currentTime != null) currentTime.setTextColor(this.accentColor);
    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null) stop.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks run in this order: external storage mounted, a playlist present, a valid index with an
   * item, not a live stream, and a phone radio when setting a ringtone (type 1). Each failure
   * shows its own long toast (1 is LENGTH_LONG). On success the item, playlist folder and type go
   * to SetRingtoneService, which reports back through broadcasts.
   */
  private void setRingtoneOrSound(int index, int type)
  {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {
          // A live stream has no file to copy, so it cannot become a sound.
          if (item.type.isLiveStream()) {
            String unableToSet = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
            Toast.makeText(this, unableToSet, 1).show();
            return;
          }

          if ((!hasPhoneService()) && (type == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else {
      String unableToSet = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
      Toast.makeText(this, unableToSet, 1).show();
    }
  }

  /**
   * The view is looked up lazily and cached; onStop does not clear this cache, unlike titleView
   * and seekBar.
   */
  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * Moves our playlist's cursor, hands the playlist to the service, and sends a play intent
   * carrying the index. The item comes from the adapter, so nothing plays before refreshTrackList
   * has installed one.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the cached title view makes updatePlaybackUi re-read the title from the service,
      // since it sets the title only while titleView is null.
      titleView = null;

      // If the service is not bound yet, the same play intent is used to bind (flag 1 is
      // BIND_AUTO_CREATE), and onServiceConnected refreshes the UI; otherwise the UI is refreshed
      // now.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, 1);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * statusText is updated even when no title view is found, so the text survives into saved state.
   */
  private void setTitleText(String text)
  {
    statusText = text;
    if (titleView == null)
      titleView = ((TextView)findViewById(R.id.track_title));
    if (titleView != null)
      titleView.setText(text);
  }

  /**
   * Maps the system sound types 1, 2 and 4 to their display names; any other value, including the
   * menu's 3, throws.
   */
  private String ringtoneTypeName(int type)
  {
    String result;
    switch (type) {
    case 1:
      result = getString(R.string.ringtone);
      break;
    case 2:
      result = getString(R.string.notification_sound);
      break;
    case 4:
      result = getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return result;
  }

  /**
   * Negative indexes are ignored.
   */
  @Override
  public void onTrackClicked(int index)
  {
    if (index >= 0) {
      playTrackAt(index);
      buildEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry uses the action as group id and the track index as item id, which is how
   * onContextItemSelected recovers both. Only the info entry (group 6) depends on the item being
   * non-null; the others depend on the allowed flags, and the ringtone entry also requires a phone
   * radio.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if ((playlist != null) && (playlist.isValidIndex(index))) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if ((ringtoneAllowed) && (hasPhoneService())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed)
        menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Gives "radio_event".
   */
  private static String buildEventName()
  {
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio222235_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Radio";
  }

  /**
   * Registers a playlist descriptor with the manager, then asks it to EXPAND the track arrays. The
   * descriptor carries no tracks of its own; the four resource arrays travel in the intent.
   * SAVE_AFTER_EXPANDING makes the manager write the JSON file afterwards. The spinner stays until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void loadPlaylistFromResources()
  {
    Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222235_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Radio222235/radio_playlist_37";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.order = currentPlaylistMode();
    expander.repeat = Playlist.RepeatMode.OFF;
    expander.ownerClass = getClass().getName();

    // The descriptor goes in through a static setter on the manager rather than through the
    // intent.
    Radio222235_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222235_track_files);
    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222235_track_titles);
    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222235_track_descriptions);
    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222235_track_types);
    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222235_playlist.json");
    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    showRefreshSpinner();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * saved scroll position. With both playlist and service present, a pending autoplay request is
   * consumed.
   */
  private void refreshTrackList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222235));
    } else {
      PlaylistAdapter plAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (plAdapter != null) {
        plAdapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();

    if ((playlist != null) && (audioService != null))
    {
      if (autoPlayTrack >= 0) {
        // Autoplay starts only if the service is preparing, or is paused on a different playlist,
        // so a track the service is already playing or paused on this playlist is not restarted.
        // The explicit index is cleared either way.
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        // With no request pending there is nothing to consume, so the flag is left untouched.
        if (!autoPlayPending) return;
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

        if ((audioService.isPreparing()) || ((audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * Reads the "listIndex" value stored by saveScrollPosition from the activity-private
   * preferences, defaulting to 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(0);
    if (prefs == null) return;

    int listItemIndex = prefs.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(listItemIndex);
    }
  }

  /**
   * A named preferences file for shuffle and repeat settings, separate from the activity-private
   * file used for scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", 0);
  }

  /**
   * The saved PLAYLIST_MODE comes first; without one, the playlist's order, then the service's.
   */
  private Playlist.PlaylistOrder currentPlaylistMode()
  {
    String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
    // valueOf throws if the stored name is not a PlaylistOrder constant.
    Playlist.PlaylistOrder mode = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
    if (mode == null) {
      if (playlist != null)
        mode = playlist.order;
      else if (audioService != null)
        mode = audioService.getPlaylistOrder();
      else {
        mode = Playlist.PlaylistOrder.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Applies the order to our playlist and to the service's, which may be the same object. It
   * persists the order synchronously with commit so currentPlaylistMode sees it at once, and
   * toasts only a non-empty message.
   */
  private void setPlaylistMode(Playlist.PlaylistOrder order, String message)
  {
    if (playlist != null) {
      playlist.order = order;
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Same pattern as setPlaylistMode for the repeat mode: the service, our playlist and the
   * "REPEAT_MODE" preference are all updated, then an optional toast is shown.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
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
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Saves the first fully visible row, with the current track and player state. Example: while
   * scrolling between rows nothing may be fully visible, findFirstCompletelyVisibleItemPosition
   * returns -1, and 0 is stored instead.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int listItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listItemIndex == -1) {
        listItemIndex = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs == null) return;
      SharedPreferences.Editor editor = prefs.edit();
      if (editor == null) return;

      editor.putInt("listIndex", listItemIndex);
      if (playlist != null) {
        editor.putString("playerState", playlist.playerState.name());
        editor.putInt("currentTrack", playlist.getCurrentIndex());
      }
      editor.commit();
    }
  }

  /**
   * False until the service is bound; otherwise true when the service's playlist isSameAs ours,
   * whichever instance each holds.
   */
  private boolean isPlayingThisPlaylist() {
    boolean result = false;
    if ((audioService != null) && (playlist != null))
    {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (playlist.isSameAs(currentPlaylist)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Before API 23 the permission is granted at install, so it is assumed true.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE, as on a Wi-Fi-only tablet. Without a
   * TelephonyManager the device is assumed to have a phone.
   */
  private boolean hasPhoneService() {
    boolean result = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if (telephonyManager != null) {
      result = telephonyManager.getPhoneType() != 0;
    }
    return result;
  }

  private static boolean isExternalStorageMounted() {
    // "mounted" is Environment.MEDIA_MOUNTED; a read-only or removed volume gives false.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  // Without a refresh menu item yet, the spinner is shown once the menu is created.
  private void showRefreshSpinner() {
    progressWhenReady = (refreshMenuItem == null);
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
  }

  /**
   * Clearing progressWhenReady stops onCreateOptionsMenu from showing the spinner again after the
   * work is done.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    progressWhenReady = false;
  }

  /**
   * Needs the time view to be cached already, which setCurrentTimeText does; the view is forced
   * visible so blinking starts from a shown state.
   */
  private void startBlinking()
  {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.start();
      currentTimeView.setVisibility(0);
    }
  }

  private void stopBlinking() {
    if (blinkTimer != null)
      blinkTimer.stop();
  }

  /**
   * Seek bar to 0 and text to "0:00", looking the seek bar up if onStop cleared it.
   */
  private void resetProgress() {
    if (seekBar == null)
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTimeText("0:00");
  }

  /**
   * Does nothing unless the service is playing from this screen's playlist. While active it shows
   * the title (only if titleView is unset) and the position, and restarts the ticker when playing.
   * Inactive, it shows 0:00. Button visibility follows isPlaying either way.
   */
  private void updatePlaybackUi() {
    if ((audioService != null) && (isPlayingThisPlaylist()))
    {
      if (audioService.isActive()) {
        if (titleView == null) {
          String trackTitle = audioService.getCurrentTitle();
          setTitleText(trackTitle);
        }
        int position = audioService.getPosition();
        if (position != -1)
          setCurrentTimeText(TimeFormatter.format(position));
        else
          setCurrentTimeText("0:00");
        if ((audioService.isPlaying()) && (currentTimeView != null)) {
          // Removing before posting keeps one ticker chain, however often this method runs.
          currentTimeView.removeCallbacks(progressTicker);
          currentTimeView.postDelayed(progressTicker, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }

  /**
   * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
   * sent.
   */
  private void savePlaylistFile() {
    Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.action.SAVE", null, this, Radio222235_PlaylistManager.class);
    intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222235_playlist.json");
    Radio222235_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping the service's position. If the
   * service holds a different instance that isSameAs the new one, the current index is carried
   * over. A playlist that is not the same makes the method return without replacing the service's
   * playlist. When the service has none, the new playlist is given over directly.
   */
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.init();
        if (servicePlaylist != newPlaylist) {
          if (!servicePlaylist.isSameAs(newPlaylist))
            return;
          // The service's own index is trusted only if it still points at the item being played;
          // otherwise the item is found in the new playlist, first by equality and then by file
          // URI. Example: the service holds index 3, the playing item now sits at 5 in the new
          // list, indexOf returns 5, and 5 becomes current.
          int playlistIndex = servicePlaylist.getCurrentIndex();
          if ((playlistIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              playlistIndex = newPlaylist.indexOf(currentItem);
              if (playlistIndex == -1)
                playlistIndex = newPlaylist.indexOfFile(currentItem.uri);
            }
            else {
              playlistIndex = -1;
            }
          }
          // An index of -1 or one outside the new list leaves its current index unchanged.
          if (newPlaylist.isValidIndex(playlistIndex)) {
            newPlaylist.setCurrentIndex(playlistIndex);
          }
        }
        // The playback state is copied even when both are the same instance.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * The item id is the track index and the group id is the action, as set in
   * onCreateTrackContextMenu; id -1 and unknown groups go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    AudioItem plAudioItem;
    // Track info: the item is remembered and the progress dialog shown; onPrepareDialog for id 3
    // then starts the fetch.
    if (groupId == 6) {
      if (this.playlist != null) {
        plAudioItem = this.playlist.getItem(index);
        if (plAudioItem != null) {
          this.pendingTrackItem = plAudioItem;
          showDialog(3);
        }
      }
      return true;
    }

    switch (groupId)
    {
    // Groups 1 to 3 first need write-settings access, then storage access; each step resumes the
    // next through its callback.
    case 1:
      if (ringtoneAllowed) {
        if (canWriteSettings())
          requestPermissionAndSet(1, index);
        else
          requestWriteSettingsPermission(1, index);
      }
      break;
    case 2:
      if (notificationAllowed) {
        if (canWriteSettings())
          requestPermissionAndSet(2, index);
        else
          requestWriteSettingsPermission(2, index);
      }
      break;
    case 3:
      if (alarmAllowed) {
        if (canWriteSettings())
          requestPermissionAndSet(3, index);
        else
          requestWriteSettingsPermission(3, index);
      }
      break;
    case 4:
      if (shareAllowed) {
        Intent share = null;
        if (this.playlist != null) {
          plAudioItem = this.playlist.getItem(index);
          if (plAudioItem != null) {
            String extra = buildNowPlayingText(plAudioItem);
            // Falls back to a default title when the formatted text is empty.
            if (extra.length() == 0) {
              extra = getString(R.string.listening_to, DefaultTitles.getTitle(this, trackIndex));
            }

            share = new Intent("android.intent.action.SEND");
            share.setType("text/plain");
            share.putExtra("android.intent.extra.TEXT", extra);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }

        if (share != null)
          startActivity(share);
      }
      break;
    // Download, then play. A play intent for AudioService is wrapped in a PendingIntent and handed
    // to the cache download so playback starts once the file is ready. It carries the index,
    // playlist id, manager action prefix and optional title, plus a second PendingIntent that
    // reloads the playlist JSON.
    case 11:
      if (this.playlist != null) {
        plAudioItem = this.playlist.getItem(index);
        if ((plAudioItem != null) && (plAudioItem.isCacheable()) && (!plAudioItem.type.isLiveStream())) {
          // Two fresh request codes keep the two PendingIntents apart from earlier ones.
          // PendingIntent matching ignores extras, so reusing a code could return an older intent
          // with stale extras.
          int requestCode = RequestCodes.next();

          Playlist plist = this.playlist;
          String title = plAudioItem.title;
          Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
          intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
          intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
          if (plist != null) {
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", plist.id);
          }
          intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222235_PlaylistManager.getActionPrefix());

          if ((title != null) && (!title.isEmpty())) {
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
          }

          Intent chainIntent = Radio222235_PlaylistManager.createLoadIntent(this, "Radio222235_playlist.json");
          PendingIntent chainPendingIntent = PendingIntent.getService(this, RequestCodes.next(), chainIntent, 0);
          intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", chainPendingIntent);

          PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
          if (autoPlayIntent != null)
          {
            // A bound cache service is called directly; otherwise the same request goes to it as a
            // DOWNLOAD intent.
            if (audioCacheService != null)
            {
              audioCacheService.downloadItem(plAudioItem.uri, false, true, autoPlayIntent);
            }
            else
            {
              Intent autoDownloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              autoDownloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", plAudioItem.uri);
              autoDownloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
              autoDownloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", autoPlayIntent);
              startService(autoDownloadIntent);
            }
            buildEventName();
            getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
          }
        }
      }
      break;
    // Plain download without autoplay, by direct call when bound or by intent when not.
    case 12:
      if (this.playlist != null) {
        plAudioItem = this.playlist.getItem(index);
        if ((plAudioItem != null) && (plAudioItem.isCacheable()) && (!plAudioItem.type.isLiveStream())) {
          if (audioCacheService == null) {
            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", plAudioItem.uri);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
            startService(intent);
          } else {
            audioCacheService.download(plAudioItem.uri);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; without it the entry does nothing.
    case 13:
      if ((this.playlist != null) && (audioCacheService != null)) {
        plAudioItem = this.playlist.getItem(index);
        if (plAudioItem != null) {
          audioCacheService.cancelDownload(plAudioItem.uri);
        }
      }
      break;
    case 14:
    case 15:
      playTrackAt(index);
      buildEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop are sent only if the service is on this playlist and the index is selectable
    // there.
    case 16:
      if ((audioService != null) && (this.playlist != null)
          && (this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.canSelect(index))) {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case 17:
      if ((audioService != null) && (this.playlist != null)
          && (this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.canSelect(index))) {
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    // Stops playback if the track belongs to the service's playlist, and zeroes the cached size of
    // the file when the cache service is bound. The list is redrawn only if something changed.
    case 18:
      if ((audioService != null) && (this.playlist != null)) {
        boolean handled = false;
        if ((this.playlist.isSameAs(audioService.getPlaylist())) && (this.playlist.canSelect(index))) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          audioService.stopPlayback();
          if (audioCacheService != null) {
            audioCacheService.setItemSize(this.playlist.getFileName(index), 0);
          }
          handled = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemSize(this.playlist.getFileName(index), 0);
          handled = true;
        }

        if (handled) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
      break;
    // Deletes the cached copy, directly or via a DELETE intent to the cache service.
    case 19:
      if (this.playlist != null) {
        plAudioItem = this.playlist.getItem(index);
        if (plAudioItem != null) {
          if (audioCacheService == null) {
            Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", plAudioItem.uri);
            startService(intent);
          } else {
            audioCacheService.deleteItem(plAudioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Set-up order matters: the control stub is inflated before its buttons are looked up, and the
   * saved state is restored before the playlist decision reads showingTrackInfo. The playlist then
   * comes from the manager or, if it is not in use, straight from the resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio222235_activity_title);

    ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlStub != null) {
      musicControlStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
      musicControlStub.setInflatedId(-1);
      View inflated = musicControlStub.inflate();
      if (inflated == null) {
        musicControlStub.setVisibility(8);
      }
    }

    if (playButton == null)
      playButton = ((ImageButton)findViewById(R.id.play));
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    if (stopButton == null)
      stopButton = ((ImageButton)findViewById(R.id.stop));
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean restoredState = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      // A restored pending item means a metadata fetch was cut off; onCreate treats it as a reason
      // to reload without a max age.
      if (pendingTrackItem != null) {
        restoredState = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTitleText(statusText);
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay extra is honoured only on a fresh launch, so recreation after rotation does not
    // restart a track.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // When the manager is neither loading nor expanding, this activity decides the source itself;
    // otherwise the manager's broadcasts will deliver the playlist.
    if (!Radio222235_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222235_track_types, R.array.Radio222235_track_files);

      if (playlistExpandable) {
        needRefresh = true;
        long maxAgeMillis = 0L;

        if ((!showingTrackInfo) && (!restoredState)) {
          // A max age of 86,400,000 ms is 24 hours; it is 0 when a track-info dialog was open or a
          // fetch was pending.
          maxAgeMillis = 86400000L;
        }

        refreshPlaylist(maxAgeMillis);
      } else {
        // Not expandable: the playlist is built at once from the four resource arrays and shown
        // without any service round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222235/radio_playlist_37";
        Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Radio222235_track_files, R.array.Radio222235_track_titles, R.array.Radio222235_track_descriptions, R.array.Radio222235_track_types);

        expander2.source = Playlist.PlaylistSource.AUTOMATIC;
        expander2.order = currentPlaylistMode();
        expander2.repeat = Playlist.RepeatMode.OFF;
        expander2.ownerClass = getClass().getName();
        playlist = expander2.build();
        refreshTrackList();
      }
    }
    else {
      // While the manager is busy, the flags are recomputed only on a fresh start; after
      // recreation the saved values stand.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222235_track_types, R.array.Radio222235_track_files);
        needRefresh = playlistExpandable;
      }

      if (Radio222235_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    setVolumeControlStream(3);

    AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager)getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 asks applyToolbarColor to take colours from the toolbar theme until onToolbarSwatchReady
    // supplies real ones.
    applyToolbarColor(-1);
  }

  /**
   * Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched; the
   * shown code uses only these two ids.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog result;
    switch (id) {
    case 2:
      // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
      // and scroll view.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      result = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView).a(new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          // Both dismiss paths clear the flag, so the dialog is not reopened after recreation.
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog pd = new ProgressDialog(this);
      result = pd;
      pd.setMessage(getString(R.string.getting_track_info));
      pd.setIndeterminate(true);
      pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // Cancelling only acts while a task is running; it stops the task and discards the
          // request so late results are ignored.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    default:
      result = super.onCreateDialog(id);
      break;
    }

    return result;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar.
    if (shareMenuAllowed) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(2);
        if (share != null) {
          share.setShowAsAction(2);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when a refresh is meaningful; a spinner requested before this
    // point is shown now that the item exists.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady)
        showRefreshSpinner();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // The task is cancelled so its listener does not post dialogs to a destroyed activity.
    blinkTimer.stop();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before reloading so refreshTrackList can restore it when the
      // new list arrives.
      saveScrollPosition();
      loadPlaylistFromResources();
      buildEventName();
      getActivityTitleForAnalytics();
      handled = true;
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
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.share:
      String shareText = "";
      // Share text prefers what the service is playing, but not when its title is the no_track
      // text. Failing that it uses our playlist's current item, then a default title.
      if ((audioService != null) && (audioService.isActive())) {
        String trackTitle = audioService.getCurrentTitle();
        if ((trackTitle != null) && (trackTitle.length() > 0) &&
          (!trackTitle.equals(getString(R.string.no_track))))
        {
          shareText = getString(R.string.listening_to, trackTitle);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isUriShown())) {
          if (shareText.length() > 0)
            shareText = shareText + " ";
          shareText = shareText + currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        shareText = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, trackIndex));
      }

      Intent share = new Intent("android.intent.action.SEND");
      share.setType("text/plain");
      share.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(share);
      handled = true;
      break;
    // The shuffle entries leave handled false, so the superclass also sees them.
    case R.id.shuffle_mode_off:
      setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
      break;
    // Stop is reported as handled even with no service bound.
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    }

    return handled ? true : super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();
    // Reset here; onRetainCustomNonConfigurationInstance sets it again when the activity is being
    // recreated for a configuration change.
    retainingConfig = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 gets its fields from the trackInfo strings; each section's heading, divider and
    // text are shown when the value is non-empty and hidden (GONE) otherwise.
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String title = trackInfoTitle;
          // A blank title shows the track_has_no_title string.
          if ((title == null) || (title.length() <= 0)) {
            title = getString(R.string.track_has_no_title);
          }
          textView.setText(title);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            String artist = trackInfoArtist;
            textView.setText(artist);
            textView.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);

        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            String album = trackInfoAlbum;
            textView.setText(album);
            textView.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);

        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            String year = trackInfoYear;
            textView.setText(year);
            textView.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            String shoutcast = trackInfoShoutcast;
            textView.setText(shoutcast);
            textView.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);

        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (textView != null) {
            String description = trackInfoDescription;
            textView.setText(description);
            textView.setVisibility(0);

            // The scroll is posted so it runs after the dialog is laid out; before layout the
            // content height is unknown and scrollTo would have no effect.
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable() {
                @Override
                public final void run() {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            // Description is the last section, so returning here skips nothing.
            return;
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (textView != null) {
            textView.setVisibility(8);
          }
        }
      }
      return;
    }

    // From here on the progress dialog (id 3) is being prepared, and preparing it starts the
    // metadata fetch.
    if (id != 3) {
      return;
    }

    final AudioItem item = pendingTrackItem;
    if (item == null) {
      if (uiHandler != null) {
        // Removing dialog 3 is posted rather than done at once, because the dialog is still being
        // shown.
        uiHandler.post(new Runnable() {
          @Override
          public final void run() {
            Radio222235.this.removeDialog(3);
            Toast.makeText(Radio222235.this, R.string.error_no_track, 1).show();
          }
        });
      }
      return;
    }

    // Live streams are queried with StreamInfoTask unless their URL equals lastBadHtml, in which
    // case the dialog opens with no metadata.
    if (item.type.isLiveStream()) {
      String url = item.uri;

      if (isNewHtml(url)) {
        pendingTrackItem = item;

        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public final void onTrackInfoReady(StreamInfo metaData) {
            showTrackInfo(item, metaData);
          }
        };

        StreamInfoTask streamTask = new StreamInfoTask(listener);
        trackInfoTask = streamTask;
        streamTask.execute(new String[] { url });
        return;
      }

      showTrackInfo(item, StreamInfo.empty());
      return;
    }

    pendingTrackItem = item;
    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
      @Override
      public final void onTrackInfoReady(StreamInfo trackInfo) {
        AudioItem trackItem = item;
        // The task reports a file it cannot read as no info.
        if (trackInfo == null) {
          onTrackInfoError(trackItem, null);
          return;
        }
        // Only the request still pending is shown; a cancelled or replaced one is dropped.
        if (pendingTrackItem == item)
          showTrackInfo(trackItem, trackInfo);
      }

      public final void onTrackInfoError(AudioItem trackItem, Exception e) {
        if (pendingTrackItem == item) {
          trackInfoTask = null;
          pendingTrackItem = null;

          if (uiHandler != null)
            uiHandler.post(new Runnable() {
              @Override
              public final void run() {
                // The toast shows only if no newer task has started since the error was posted.
                if (trackInfoTask == null) {
                  Radio222235.this.removeDialog(3);
                  Toast.makeText(Radio222235.this, R.string.error_getting_track_info, 1).show();
                }
              }
            });
        }
      }
    };
    // Files packed in the app are read from assets, prefixed by the playlist folder; other items
    // are fetched by HtmlInfoTask from their URI.
    if (item.isAsset()) {
      AssetInfoTask assetTask = new AssetInfoTask(listener);
      trackInfoTask = assetTask;
      try {
        String uri = item.uri;
        String folder = playlist != null ? playlist.folder : null;
        if ((folder != null) && (!"".equals(folder)))
        {
          // Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
          uri = folder + "/" + uri;
        }

        AssetFileDescriptor afd = getAssets().openFd(uri);
        assetTask.execute(new AssetFileDescriptor[] { afd });
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null)
          uiHandler.post(new Runnable() {
            @Override
            public final void run() {
              removeDialog(3);
              Toast.makeText(Radio222235.this, R.string.error_no_track, 1).show();
            }
          });
        return;
      }
    }

    HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
    trackInfoTask = htmlTask;
    htmlTask.execute(new String[] { item.uri });
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 are the types given by requestPermissionAndSet; type 3 is turned into 4
    // here too. A result array can be empty when the request was interrupted, hence the length
    // check.
    switch (requestCode) {
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneOrSound(permissionTrackIndex, 1);
      }

      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneOrSound(permissionTrackIndex, 2);
      }

      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setRingtoneOrSound(permissionTrackIndex, 4);
      }

      break;
    }

    // The pending request is cleared whatever the outcome, including for codes handled by the
    // superclass.
    permissionRequestType = -1;
    permissionTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the return from the write-settings screen. resultCode is not consulted; canWrite
    // is checked again instead, and if it now passes the storage step runs with the saved type and
    // index.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
          requestPermissionAndSet(permissionRequestType, permissionTrackIndex);
        }
      } else {
        permissionRequestType = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.check(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Returning to an expandable playlist reloads it: re-expand from resources if the manager last
    // expanded, or reload the file with a 24-hour max age if it last saved.
    if (playlistExpandable) {
      AdHelper.resume();
      PlaylistStatus status = Radio222235_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        loadPlaylistFromResources();
      else if (status == PlaylistStatus.SAVED)
        refreshPlaylist(86400000L);
    }
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the activity is being recreated for a configuration change; onPause resets it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    // The pending item is saved so a recreated activity knows a fetch was cut off.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored offset is not written.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null) {
        trackInfoScrollY = scroll.getScrollY();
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
  public void onStart()
  {
    super.onStart();

    // Read on each start, so a preference changed elsewhere is picked up when the screen returns.
    playerMode = PodcastPreferences.getPlayerType(this);

    // Binds with a START intent using flag 1 (BIND_AUTO_CREATE); the playlist hand-over waits for
    // onServiceConnected.
    if ((!serviceBound) && (!bindRequested)) {
      bindRequested = true;
      Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, 1);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
      filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
      filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
      filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
      // Each filter requires the DEFAULT category in addition to its actions.
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Does nothing until the service is bound; onServiceConnected calls it again.
    updatePlaybackUi();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // The playlist is saved only if the manager is not already saving or expanding.
    if ((playlistExpandable) && (!Radio222235_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylistFile();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds only after a completed connection; both flags are reset so the next onStart binds
    // again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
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

    // Stops the position ticker, and drops the cached title and seek bar so the next start looks
    // them up again and re-reads the title.
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressTicker);
    titleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A swatch of -1 leaves the control bar's background unchanged; the text colour is still
    // applied, and -1 there means the theme colour.
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (musicLayout != null) {
        musicLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(textColor);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      switch (view.getId())
      {
      default:
        break;
      // Play hands our playlist to the service and starts at its current index, or 0 when there is
      // no playlist.
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
          startService(intent);
          buildEventName();
          getActivityTitleForAnalytics();
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      // When the service is on this playlist, prev and next go to the service. Otherwise only our
      // playlist's cursor moves and the list is redrawn, with no playback started.
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.playPrevious();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
        break;
      case R.id.indicator_shuffle:
        // Toggles between SEQUENTIAL and SHUFFLE and says so in a toast.
        if (currentPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
          String shuffleMessage = getString(R.string.audio_shuffle_is_on);
          setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, shuffleMessage);
        } else {
          String shuffleMessage = getString(R.string.audio_shuffle_is_off);
          setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, shuffleMessage);
        }
        break;
      case R.id.indicator_repeat:
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null
        // mode counts as OFF.
        Playlist.RepeatMode m = playlist != null && playlist.repeatMode != null
                ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (m) {
        case OFF:
          String repeatCurrentMessage = getString(R.string.repeating_current_song);
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, repeatCurrentMessage);
          break;
        case ONE_TRACK:
          String repeatAllMessage = getString(R.string.repeating_all_songs);
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatAllMessage);
          break;
        case ALL_TRACKS:
          String repeatOffMessage = getString(R.string.repeat_is_off);
          setRepeatMode(Playlist.RepeatMode.OFF, repeatOffMessage);
          break;
        default:
          break;
        }

        break;
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // Cache broadcasts need no handling here.
    }
  }

  /**
   * Turns AudioService broadcasts into UI updates, but only while the service is playing this
   * screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");

        intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);

        // The STATE extra must be a AudioService.PlaybackState constant name, or valueOf throws.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        default:
          break;
        // Preparing: shows the service's title, shows pause, starts blinking the time and zeroes
        // progress.
        case Preparing:
          if (audioService != null)
          {
            String trackTitle = audioService.getCurrentTitle();
            setTitleText(trackTitle);
          }
          updateControls(true);
          startBlinking();
          if (seekBar != null)
            seekBar.setProgress(0);
          setCurrentTimeText("0:00");
          break;
        // Playing: refreshes the whole UI, which also restarts the position ticker.
        case Playing:
          updatePlaybackUi();
          updateControls(true);
          startBlinking();
          break;
        // Paused: shows play and stops the blinking.
        case Paused:
          updateControls(false);
          stopBlinking();
          break;
        // Stopped: resets progress, shows play and blinks the time. The title is cleared unless it
        // is already the no_track text.
        case Stopped:
          resetProgress();
          updateControls(false);
          startBlinking();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
            setTitleText("");
          break;
        }
        // The list is redrawn after every state change so rows can reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      // The SEEK_POSITION extra, default 0, feeds the seek bar and the formatted time text.
      if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null) {
          int seconds = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seconds);

          setCurrentTimeText(TimeFormatter.format(seconds));
        }
        else {
          int seconds = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);

          setCurrentTimeText(TimeFormatter.format(seconds));
        }
        return;
      }
      if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. Once the service has stopped, a new text is
        // shown as empty unless the title already reads no_track.
        if ((nowPlaying == null) || (nowPlaying.length() == 0))
          nowPlaying = getString(R.string.no_track);
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
        {
          nowPlaying = "";
        }

        setTitleText(nowPlaying);
        return;
      }
      // Only ERROR changes anything here: its message, when present, replaces the title.
      // TRACK_CHANGED leaves the screen as it is.
      if ((!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action))
          && ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action))) {
        String message = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
        if (message != null)
          setTitleText(message);
      }
    }
  }

  /**
   * Brings the cache service's per-track records into line with the files on disk and the player's
   * state, then redraws the list if anything changed. The activity field must be set before
   * execute, since doInBackground reads the activity's fields on a background thread.
   */
  final class CacheSyncTask extends AsyncTask
  {
    Radio222235 activity;

    @Override
    protected final Object doInBackground(Object[] args)
    {
      Playlist playlist = activity.playlist;
      boolean result = false;

      if ((playlist != null) && (activity.audioCacheService != null)) {
        // Network state is read once per run, so a change mid-loop is not seen.
        boolean onWifi = NetworkState.isWifi();
        boolean hasNetwork = NetworkState.isConnected();
        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another playlist, the current item is AudioItem.empty(), and
          // samePlaylist also guards every use of isCurrent.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int currentSize = activity.playlist.size();
          for (int i = 0; (i < currentSize) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uriItem = item.uri;
            boolean isCurrent = item.isSameTrack(currentItem);
            if (activity.audioCacheService.containsItem(uriItem))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(uriItem);
              // A finished record stays finished only when on Wi-Fi with its file present;
              // otherwise it is unmarked. A DOWNLOADED record under the same condition becomes
              // finished, and otherwise falls back to NONE.
              if (cacheItem.finished)
              {
                if (!((onWifi) && (activity.isCachedFile(cacheItem.path)))) {
                  activity.audioCacheService.setItemFinished(uriItem, false);
                  result = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                if ((onWifi) && (activity.isCachedFile(cacheItem.path)))
                  activity.audioCacheService.setItemFinished(uriItem, true);
                else {
                  activity.audioCacheService.setItemStatus(uriItem, CacheItem.CacheState.NONE);
                }
                result = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued items are downloaded only with a network, and never for non-cacheable items
              // or live streams.
              if ((hasNetwork) && (state == CacheItem.CacheState.QUEUED))
              {
                if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                  activity.audioCacheService.download(item.uri);
                }
              }
              else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
              {
                activity.audioCacheService.setItemStatus(uriItem, CacheItem.CacheState.STOPPED);
                result = true;
              }
            }

            // The current track gets STREAMING or PLAYING while playing, or PAUSED while paused;
            // in any other state its record is left as is.
            if ((samePlaylist) && (isCurrent)) {
              CacheItem.CacheState newState;
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  newState = CacheItem.CacheState.STREAMING;
                } else {
                  newState = CacheItem.CacheState.PLAYING;
                }
              } else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                newState = CacheItem.CacheState.PAUSED;
              }
              activity.audioCacheService.setItemStatus(uriItem, newState);
              result = true;
            }
          }
        } else {
          // Without a bound player only the finished and DOWNLOADED records are reconciled;
          // playback states are left alone.
          int currentSize = activity.playlist.size();
          for (int i = 0; (i < currentSize) && (!isCancelled()); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uriItem = item.uri;
            if (activity.audioCacheService.containsItem(uriItem))
            {
              CacheItem cacheItem = activity.audioCacheService.getItem(uriItem);
              if (cacheItem.finished) {
                if ((onWifi) && (activity.isCachedFile(cacheItem.path))) {
                  continue;
                }
                activity.audioCacheService.setItemFinished(uriItem, false);
              }
              else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if ((onWifi) && (activity.isCachedFile(cacheItem.path)))
                  activity.audioCacheService.setItemFinished(uriItem, true);
                else {
                  activity.audioCacheService.setItemStatus(uriItem, CacheItem.CacheState.NONE);
                }
              }
              result = true;
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService playingCache = activity.audioCacheService;
      }

      return result;
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean updated = (Boolean)result;
      // A cancelled run changes nothing on screen; otherwise the list is redrawn only if some
      // record changed.
      if ((!isCancelled()) && (updated.booleanValue()) &&
        (activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  /**
   * Applies results from Radio222235_PlaylistManager: a loaded or expanded playlist replaces ours,
   * a failed load falls back to expanding the resources, and an expansion error hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed against the old playlist before it is replaced; true when the service has no
        // playlist or holds one that isSameAs ours.
        boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

        // A loaded playlist gets repeat OFF and the saved order before being synced with the
        // service, shown, and saved back to the file.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder order = currentPlaylistMode();
        Playlist newPlaylist = Radio222235_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          syncPlaylistWithService(playlist);
          refreshTrackList();
          savePlaylistFile();
          // The service also adopts the new instance when it had no playlist or the old one
          // matched.
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();
          if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
          {
            stopBlinking();
          }
        }
        return;
      }
      // With no usable saved file, the playlist is rebuilt from the resource arrays.
      if ("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        loadPlaylistFromResources();
        return;
      }
      // Same as the loaded case, except nothing is saved here, since the expansion was asked to
      // save itself, and the spinner is hidden.
      if ("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isSamePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlaylistOrder order = currentPlaylistMode();

        Playlist newPlaylist = Radio222235_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = order;
          syncPlaylistWithService(playlist);
          refreshTrackList();
          if (isSamePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshSpinner();
        return;
      }
      // Only ERROR broadcasts are handled. A status name that is not a PlaylistStatus constant
      // makes valueOf throw, and only ERROR_EXPANDING has an effect. PLAYLIST_SAVED changes
      // nothing.
      if ((!"com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.galrara.ritmo957cubaton.Radio222235.PlaylistManager.broadcast.ERROR".equals(action))) {
        String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
          case ERROR_EXPANDING:
            hideRefreshSpinner();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Receives RINGTONE_SET and ERROR from SetRingtoneService while the activity is started; neither
   * changes the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
