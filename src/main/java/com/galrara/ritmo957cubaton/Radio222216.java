/*
 * Shows a list of radio tracks with play, pause and stop controls, and drives a bound AudioService
 * by sending it command intents while local broadcasts from that service update the title, elapsed
 * time and seek bar. The list is either built straight from resource arrays or loaded and expanded
 * by Radio222216_PlaylistManager, whose results arrive as broadcasts and replace the playlist
 * field. The playlist and audioService fields are the shared state, and isPlayingPlaylist gates
 * most UI updates on the service holding a list with the same tracks. onCreate sets up views and
 * the list, onStart binds the service and registers receivers, and onStop saves, unbinds and
 * unregisters. Context-menu actions cover track info, sharing, setting a sound through a two-step
 * permission flow, and cache downloads.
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

public class Radio222216 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.ContextMenuListener {
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  /**
   * Empty override that does not call super, so nothing runs here when the user leaves the
   * activity through Home or a similar switch.
   */
  @Override
  protected void onUserLeaveHint() { }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the key "material"; the result decides whether
    // the toolbar offers navigation up to a parent.
    return parentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected void setContentView() {
    // Inflates audio_main, the layout every later findViewById call relies on; onCreate assumes it
    // contains the recycler view, since it calls methods on it without a null check.
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio222216_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent activity class names come from a string-array resource rather than code, so
    // changing the parent means editing that array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static boolean firstLaunch = true;
  /**
   * Static, so one checker is shared by every instance of this activity.
   */
  private static AndromoActivity.ParentActivityChecker parentChecker
          = new AndromoActivity.ParentActivityChecker();

  /**
   * Tag written into audioService.playerType and into play intents each time this activity hands
   * the service a playlist or starts playback.
   */
  private static final int PLAYER_TYPE_AUDIO = 3;

  /**
   * Set only when a toolbar swatch arrives, then used as the background of the music controls bar.
   */
  private int toolbarColor;
  /**
   * Both colours start at a fixed value and are overwritten by applyThemeColors, which onCreate
   * calls once with the theme sentinel.
   */
  private int themeColor = 0xdfffffff;
  private int accentColor = 0xdfffffff;

  /**
   * serviceBound turns true only in onServiceConnected; bindRequested stops onStart from issuing a
   * second bindService while one is pending. onStop resets both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * These flags gate both the context-menu entries in onCreateTrackContextMenu and the matching
   * cases in onContextItemSelected, so an entry missing from the menu is also refused if it
   * arrives another way.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;

  /**
   * shareActionVisible decides whether the toolbar share item is kept; timeVisible is the on/off
   * phase of the blinking elapsed-time view.
   */
  private boolean shareActionVisible = false;
  private boolean timeVisible = false;

  /**
   * Created when the activity is constructed, so it posts to the main thread; track-info code uses
   * it to remove and show dialogs after background work.
   */
  private final Handler handler = new Handler();

  /**
   * Stays -1 until onCreate reads the display's rotation.
   */
  private int displayRotation = -1;

  /**
   * refreshSpinning remembers a request to show refresh progress made before the menu item exists;
   * refreshAvailable decides whether the refresh item stays in the menu at all.
   */
  private boolean refreshSpinning;
  private boolean refreshAvailable;
  private MenuItem refreshMenuItem;

  /**
   * Index passed to DefaultTitles when a share has no current track to describe.
   */
  int selectedIndex = -1;

  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is read only
   * on a fresh start and cleared the first time onServiceConnected or refreshList acts on it.
   */
  private int autoPlayTrack = -1;

  /**
   * Hold a sound-setting request while permission dialogs or the system settings screen are open;
   * every outcome path puts both back to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * These three values serve as menu outcome keys in setAsSound and as permission request codes,
   * so onRequestPermissionsResult can map the reply back to the kind of sound; 50 identifies the
   * write-settings screen result.
   */
  private static final int PERMISSIONS_RINGTONE = 1;
  private static final int PERMISSIONS_NOTIFICATION_SOUND = 2;
  private static final int PERMISSIONS_ALARM_SOUND = 3;
  private static final int MANAGE_WRITE_SETTINGS_PERMISSION = 50;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Taken from the binder in onServiceConnected; onDestroy sets it to null, while unbinding in
   * onStop leaves the old reference in place.
   */
  private AudioService audioService;
  /**
   * The list backing the adapter; broadcasts from the playlist manager replace it, and
   * onServiceConnected may swap in the service's instance of the same tracks.
   */
  private Playlist playlist;

  /**
   * Each tick sets visibility from timeVisible and then flips it. With timeVisible starting false,
   * the first tick hides the time, the second shows it, and so on, so a paused time view flashes
   * until stop is called.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  // keeps the seek bar and elapsed time current while playing:
  private Runnable progressUpdater = new Runnable() {
    // The seek-bar branch returns early, so the second branch only runs when no seek bar has been
    // found. A position of -1 means the service has none, so the text falls back to "0:00". The
    // runnable posts itself again after 1000 ms only while the service reports playing, so it
    // stops by itself after a pause or stop.
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
          return;
        }

        int position = audioService.getPosition();
        if (position != -1)
          setTimeText(TimeFormatter.format(position));
        else
          setTimeText("0:00");
        if (audioService.isPlaying())
          currentTimeView.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder is a ServiceBinder whose service field is read with get(); the result is cast
      // to AudioService, so this connection only works with that service.
      audioService = (AudioService)((ServiceBinder) service).service.get();
      serviceBound = true;

      // Runs before the playlist handover below, so the UI reflects whatever the service was
      // already doing when the activity attached.
      updatePlaybackUi();

      // A service already paused on this list gets the blinking time straight away, matching what
      // the Paused broadcast would have done.
      if ((audioService != null) && isPlayingPlaylist() &&
              (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        if (timeBlinker != null)
          timeBlinker.start();
      }
      // give the service our playlist, or adopt the service's copy of the same list:
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty or missing service list means nothing is queued there, so this activity's list
        // is handed over with autostart off, which leaves playback waiting for a play command.
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_AUDIO;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = PLAYER_TYPE_AUDIO;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // An explicit autoplay track wins over pendingAutoPlay. Both are cleared before playTrack,
        // so a later reconnect does not start the same track again.
        if (autoPlayTrack >= 0) {
          int trackIndex = autoPlayTrack;
          autoPlayTrack = -1;
          pendingAutoPlay = false;
          playTrack(trackIndex);
        }
        else if (pendingAutoPlay) {
          pendingAutoPlay = false;
          playTrack(0);
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps pointing at the old instance.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheBound;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioCacheService = (AudioCacheService)((ServiceBinder) service).service.get();
      cacheBound = true;

      // The cache service is first pointed at its shared data file and then asked to load this
      // activity's own cache file, in that order.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.requestCacheLoad("Radio222216_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // Dropping pendingRequest here means a pending load is forgotten when the cache service goes
      // away.
      pendingRequest = null;
    }
  };

  /**
   * A LocalBroadcastManager only delivers broadcasts sent inside this app's process, which is
   * where the audio and playlist services send theirs.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  /**
   * Receives state, position, title and error broadcasts from AudioService and mirrors them onto
   * the controls and list rows.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Broadcasts about a list other than this activity's are ignored, so playback started
      // elsewhere does not change these controls.
      if (!isPlayingPlaylist())
        return;

      if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
        intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);

        switch (AudioService.PlaybackState.valueOf(state)) {
          case Stopped:
            // onStop sets seekBar to null, so the Stopped case looks it up again before resetting
            // it to 0.
            if (seekBar == null)
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null)
              seekBar.setProgress(0);

            setTimeText("0:00");
            updatePlayButtons(false);

            if (timeBlinker != null) {
              if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            // The title is blanked on stop unless it already shows the no-track text, which keeps
            // that message in place.
            if ((statusText != null) &&
                !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;

          case Playing:
            // Playing refreshes title and time and restarts progressUpdater through
            // updatePlaybackUi, then shows the pause button and ends any blinking.
            updatePlaybackUi();

            updatePlayButtons(true);

            if (timeBlinker != null) {
              if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            break;

          case Paused:
            // Paused swaps back to the play button and starts the time view blinking; the Stopped,
            // Playing and Preparing cases stop it again.
            updatePlayButtons(false);

            if (timeBlinker != null)
              timeBlinker.start();
            break;

          case Preparing:
            // While preparing, the title comes straight from the service and the pause button is
            // shown, so a tap can stop a slow start.
            if (audioService != null)
              setTrackTitle(audioService.getCurrentTitle());

            updatePlayButtons(true);

            if (timeBlinker != null) {
              if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            }
            if (seekBar != null)
              seekBar.setProgress(0);
            setTimeText("0:00");
            break;
        }

        // whenever state changes, sync UI with adapter:
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
        // A missing position extra reads as 0, which shows as the start of the track.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);

          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);

          setTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");

        // Empty or missing text shows the no-track string. Otherwise, if the service is stopped
        // and a real title is on screen, the text is blanked: a stopped service announcing "Song
        // A" while "Song A" is displayed leaves an empty title.
        if ((text == null) || (text.length() == 0))
          text = getString(R.string.no_track);
        else {
          if ((audioService != null) &&
                  (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                  (statusText != null) &&
                  !statusText.equals(getString(R.string.no_track)))
            text = "";
        }

        setTrackTitle(text);
      }
      else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
        // Error messages replace the track title; a broadcast without a message leaves the title
        // unchanged.
        String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");

        if (text != null)
          setTrackTitle(text);
      }
    }
  }

  /**
   * Registered in onStart for the two results of SetRingtoneService and unregistered in onStop.
   */
  private SetRingtoneReceiver ringtoneReceiver;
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to the playlist manager's load, expand, save and error broadcasts by replacing the
   * playlist and passing it to the service.
   */
  private PlaylistManagerReceiver playlistReceiver;
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)   {
      String action = intent.getAction();

      if ("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the field is replaced, so it compares against the old list: true when
        // bound and the service has no list or the same tracks as the old one.
        boolean wasPlaying = (audioService != null) &&          // bound
                ((audioService.getPlaylist() == null) ||       // no service playlist?
                audioService.getPlaylist().isSameAs(playlist));

        // Modes are read before the swap because getPlaylistMode falls back to playlist.order,
        // which must still be the old list's.
        Playlist.RepeatMode repeatMode = getRepeatModeDefault();
        Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio222216_PlaylistManager.getCurrentPlaylist();
        // A null result from the manager leaves the current list, UI and service untouched.
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Modes from the defaults replace whatever the loaded file held. getRepeatModeDefault
          // always returns OFF, and getPlaylistMode returns the saved or current order.
          playlist.repeatMode = repeatMode;
          playlist.order = shuffleMode;
          // Runs before refreshList so the rows and any autoplay see the restored current index.
          restorePlaybackPosition(playlist);

          refreshList();
          // A freshly loaded list is written back through the manager, which also makes it the
          // manager's current playlist.
          if (playlist != null)
            savePlaylist();

          // Only a service that was idle or on the same tracks gets the new list, so a different
          // list playing in the service is not replaced.
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_AUDIO;
          }
          updatePlaybackUi();

          if ((audioService != null) && isPlayingPlaylist() &&
                  (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (timeBlinker != null)
              timeBlinker.start();
          }
        }
      }
      else if ("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved list could be loaded, the list is rebuilt from the resource arrays; a
        // PLAYLIST_EXPANDED broadcast follows when that finishes.
        expandPlaylist();
      }
      else if ("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as PLAYLIST_LOADED, but without an immediate save because the expand
        // request already asked the manager to save afterwards.
        boolean wasPlaying = (audioService != null) &&          // bound
                ((audioService.getPlaylist() == null) ||       // no service playlist?
                audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = getRepeatModeDefault();
        Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio222216_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.order = shuffleMode;
          restorePlaybackPosition(playlist);

          refreshList();

          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_AUDIO;
          }
        }
        // The spinner is hidden even when the manager returned no list, so a failed expand does
        // not spin forever.
        hideRefreshAction();
      }
      else if ("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");

        if (status != null) {
          // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING is acted on, by
          // stopping the refresh spinner.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
          }
        }
      }
    }

    // Relevant info goes in destList:
    private void restorePlaybackPosition(Playlist destList) {
      // Without a bound service or a target list there is nothing to copy, and the service is left
      // as is.
      if ((audioService == null) || (destList == null))
        return;

      Playlist sourceList = audioService.getPlaylist();   // what the service was playing
      if (sourceList != null) {
        Playlist.init();
        // When the service list is the activity's list, the index transfer is skipped and
        // only the state is copied. Otherwise the transfer happens only if the two lists hold the
        // same tracks.
        if (!sourceList.equals(playlist)) {
          if (!sourceList.isSameAs(destList))
            return;

          // same list, so give it the saved track index for the current track:
          int trackIndex = sourceList.getCurrentIndex();
          // The service's index is trusted only if it points at the item actually playing.
          // Example: service index 4 holds another item while the playing item sits at 2 in
          // destList, so the search by item (then by uri) yields 2.
          if ((trackIndex == -1) || !AudioItem.areSame(
                  sourceList.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
              trackIndex = destList.indexOf(audioItem);
              if (trackIndex == -1)
                trackIndex = destList.indexOfFile(audioItem.uri);   // try matching by uri
            }
            else
              trackIndex = -1;
          }

          // An index of -1 from a failed search leaves destList's own current index unchanged.
          if (destList.isValidIndex(trackIndex))
            destList.setCurrentIndex(trackIndex);
        }
        destList.playerState = audioService.getPlaybackState();
      }
      // The service is given destList even when it had no list before, which makes it the list it
      // will play from.
      audioService.setPlaylist(destList);
      audioService.playerType = PLAYER_TYPE_AUDIO;
    }
  }

  /**
   * Views are looked up lazily and cached; onStop sets seekBar and trackTitleView to null so they
   * are found again on return.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;

  /**
   * Copy of the last title shown, kept even when the view is missing, and saved into the instance
   * state.
   */
  private String statusText;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private void applyThemeColors(int swatchColor) {
    // The all-ones value is a sentinel meaning "use the toolbar theme": the theme's text colour
    // becomes themeColor. If the theme attribute does not resolve, themeColor keeps its previous
    // value.
    if (swatchColor == 0xffffffff) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        android.content.res.TypedArray directColor = ThemeUtils.getStyle(this, toolbarTheme);
        int baseColor = ThemeUtils.getTextColor(directColor);
        themeColor = baseColor;
      }
    }
    else
      themeColor = swatchColor;

    // The accent starts equal to themeColor and is only changed when the toolbar theme supplies a
    // style, with themeColor passed along to getAccentColor.
    accentColor = themeColor;

    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      android.content.res.TypedArray directColor = ThemeUtils.getStyle(this, toolbarTheme);
      accentColor = ThemeUtils.getAccentColor(
              directColor, themeColor);
    }

    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      // SRC_IN tints the button images to themeColor; each view is skipped if it is not in the
      // layout.
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }

    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null)
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
    // The controls background changes only for a real swatch, while the title colour is always
    // applied; a sentinel title colour falls back to the theme inside applyThemeColors.
    if (swatchColor != 0xffffffff) {
      toolbarColor = swatchColor;

      LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsView != null)
        controlsView.setBackgroundColor(toolbarColor);
    }

    applyThemeColors(swatchTitleColor);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Without shareActionVisible the share item is removed from the inflated menu; when kept it
    // always shows as an action with the share icon.
    if (shareActionVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // The refresh item exists only for expandable lists. A spin requested before the menu was
    // built is replayed here once the item can be found.
    if (refreshAvailable) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning)
        showRefreshAction();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // call through to base class to add Mode and About menu items:
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  private void showRefreshAction() {
    // With a menu item the action view is expanded and the request is consumed; without one the
    // flag stays set for onCreateOptionsMenu to pick up.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    }
    else
      refreshSpinning = true;   // start once the menu item exists
  }

  private void hideRefreshAction() {
    // Collapses the refresh action if present and always clears the pending request.
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    refreshSpinning = false;
  }

  private static String getEventName() {
    // Always yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        // Saves scroll position and player state before expanding, because the expanded list will
        // replace the current one.
        savePlaybackState();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        result = true;
        break;

      // The shuffle cases leave result false, so the base class also receives the item after the
      // mode is set.
      case R.id.shuffle_mode_on: {
        Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SHUFFLE;
        setShuffleMode(mode, null);
        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.PlaylistOrder mode = Playlist.PlaylistOrder.SEQUENTIAL;
        setShuffleMode(mode, null);
        break;
      }

      // Repeat items only act when a list exists; without one, the item falls through to the base
      // class.
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          result = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          result = true;
        }
        break;

      case R.id.goto_current_track:
        Toast.makeText(Radio222216.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        result = true;
        break;

      case R.id.share:
        // This local statusText shadows the field, so building share text never changes the
        // on-screen title state.
        String statusText = "";

        // An active service supplies the text: "listening to" with its title, then the stream URI
        // after a space for live streams. Otherwise the list's current item is described through
        // describeItem.
        if ((audioService != null) && audioService.isActive()) {
          String title2 = audioService.getCurrentTitle();
          if ((title2 != null) && (title2.length() > 0) &&
                  !title2.equals(getString(R.string.no_track)))
            statusText = getString(R.string.listening_to, title2);

          AudioItem audioItem = audioService.getCurrentItem();
          if ((audioItem != null) && audioItem.type.isLiveStream()) {
            if (statusText.length() > 0)
              statusText += " ";
            statusText += audioItem.uri;    // add url of live stream
          }
        }
        else {
          if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            AudioItem audioItem = playlist.getCurrentItem();
            String description = describeItem(audioItem);
            statusText = description;
          }
        }

        // If there is nothing playing, use a default:
        if (statusText.length() == 0)
          statusText = getString(
                  R.string.listening_to, DefaultTitles.getTitle(this, selectedIndex));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, statusText);
        startActivity(shareIntent);
        result = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          // Stop is sent as a command intent to whatever class the bound service is, rather than
          // calling it directly.
          Intent cmdIntent = new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(cmdIntent);
        }
        result = true;
        break;
    }

    // Items handled here return true; anything else, including the shuffle items, goes to the base
    // class.
    return result || super.onOptionsItemSelected(item);
  }

  /**
   * Builds "title (album, artist, year)" from the parts present. Examples: all three give "T (A,
   * B, Y)"; artist and year give "T (B, Y)"; year alone gives "T (Y)". Live streams add a space
   * and the URI; an item without a title uses its URI; the result is wrapped in the listening_to
   * string.
   */
  private String describeItem(AudioItem audioItem) {
    String description = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);

        if (hasAlbum || hasArtist || hasYear) {
          String details = title + " (";
          if (hasAlbum) {
            details += album;
            if (hasArtist)
              details += ", " + artist;
            if (hasYear)
              details += ", " + year;
          }
          else if (!hasArtist) {
            if (hasYear)
              details += year;
          }
          else {
            details += artist;
            if (hasYear)
              details += ", " + year;
          }
          title = details + ")";
        }

        if (audioItem.type.isLiveStream())
          description = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
        else
          description = title;
      }
      else {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          description = audioItem.uri;
      }
    }

    return getString(R.string.listening_to, description);
  }

  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    // Each entry uses its group id for the action and the track position as its item id, which
    // onContextItemSelected reads back as the track index.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (item != null)
        menu.add(AUDIO_CONTEXT_DETAILS, position, 0, R.string.audio_context_menu_track_info);

      // Ringtone needs telephony as well as the flag, since a device without a phone cannot use
      // one.
      if (ringtoneAllowed && hasTelephony())
        menu.add(AUDIO_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationAllowed)
        menu.add(AUDIO_CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmAllowed)
        menu.add(AUDIO_CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareAllowed)
        menu.add(AUDIO_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Group ids for the track context menu; the ringtone, notification and alarm values match the
   * PERMISSIONS_ codes of the same kind of sound.
   */
  public static final int AUDIO_CONTEXT_DETAILS = 6;
  public static final int AUDIO_CONTEXT_RINGTONE = 1;
  public static final int AUDIO_CONTEXT_NOTIFICATION_SOUND = 2;
  public static final int AUDIO_CONTEXT_ALARM_SOUND = 3;
  public static final int AUDIO_CONTEXT_SHARE = 4;

  /**
   * Group ids for cache actions, handled in onContextItemSelected.
   */
  private static final int AUDIO_CONTEXT_CACHE_QUEUE_DOWNLOAD = 11;
  private static final int AUDIO_CONTEXT_CACHE_ALT_QUEUE_DOWNLOAD = 12;
  private static final int AUDIO_CONTEXT_CACHE_ALT_CANCEL_DOWNLOAD = 13;
  private static final int AUDIO_CONTEXT_CACHE_PLAY_QUEUED = 14;
  private static final int AUDIO_CONTEXT_CACHE_ALT_PLAY_QUEUED = 15;
  private static final int AUDIO_CONTEXT_CACHE_PAUSE = 16;
  private static final int AUDIO_CONTEXT_CACHE_ALT_STOP = 17;
  private static final int AUDIO_CONTEXT_CACHE_STOP = 18;
  private static final int AUDIO_CONTEXT_CACHE_DELETE = 19;

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the track index set by onCreateTrackContextMenu; -1 sends the item
    // straight to the base class.
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      switch (item.getGroupId()) {
        case AUDIO_CONTEXT_DETAILS:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              // The item is stashed and a progress dialog shown; onPrepareDialog picks up
              // pendingAudioItem and starts the fetch.
              pendingAudioItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case AUDIO_CONTEXT_RINGTONE:
          // Setting a sound needs WRITE_SETTINGS first; if not yet granted, the user is sent to
          // the settings screen and the request resumes in onActivityResult.
          if (ringtoneAllowed) {
            if (canWriteSettings())
              setAsSound(PERMISSIONS_RINGTONE, trackIndex);
            else
              requestWriteSettings(PERMISSIONS_RINGTONE, trackIndex);
          }
          break;

        case AUDIO_CONTEXT_NOTIFICATION_SOUND:
          if (notificationAllowed) {
            if (canWriteSettings())
              setAsSound(PERMISSIONS_NOTIFICATION_SOUND, trackIndex);
            else
              requestWriteSettings(PERMISSIONS_NOTIFICATION_SOUND, trackIndex);
          }
          break;

        case AUDIO_CONTEXT_ALARM_SOUND:
          if (alarmAllowed) {
            if (canWriteSettings())
              setAsSound(PERMISSIONS_ALARM_SOUND, trackIndex);
            else
              requestWriteSettings(PERMISSIONS_ALARM_SOUND, trackIndex);
          }
          break;

        case AUDIO_CONTEXT_SHARE:
          if (shareAllowed) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(trackIndex);

              if (audioItem != null) {
                String shareString = describeItem(audioItem);

                if (shareString.length() == 0)
                  shareString = getString(R.string.listening_to, DefaultTitles.getTitle(this, selectedIndex));

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;

        // Live streams and items that are not cacheable are skipped. A PLAY intent for
        // AudioService is wrapped in a PendingIntent so the cache service can start playback once
        // the download completes.
        case AUDIO_CONTEXT_CACHE_QUEUE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isCacheable() &&
                    !audioItem.type.isLiveStream()) {
              int intentCode = RequestCodes.next();
              Playlist queue = playlist;

              String itemTitle = audioItem.title;
              Intent playIntent = new Intent(
                      "com.galrara.ritmo957cubaton.audio.action.PLAY", null,
                      this, AudioService.class);
              playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
              if (queue != null)
                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", queue.id);
              playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                      Radio222216_PlaylistManager.getActionPrefix());
              if ((itemTitle != null) && !itemTitle.isEmpty())
                playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", itemTitle);

              // A second PendingIntent tells the service how to reload the saved playlist file;
              // separate RequestCodes.next() values keep the two PendingIntents from matching each
              // other.
              Intent loadIntent = Radio222216_PlaylistManager.createLoadIntent(Radio222216.this, "Radio222216_playlist.json");
              playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(Radio222216.this, RequestCodes.next(), loadIntent, 0));

              PendingIntent playTickle = PendingIntent.getService(
                      this, intentCode, playIntent, 0);
              if (playTickle != null) {
                // With a bound cache service the download is requested directly; otherwise the
                // same request goes through a DOWNLOAD intent carrying the autoplay extras.
                if (audioCacheService != null) {
                  audioCacheService.downloadItem(
                          audioItem.uri, false, true, playTickle);
                }
                else {
                  Intent downloadIntent = new Intent(
                          "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", playTickle);
                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              } else
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
          break;

        case AUDIO_CONTEXT_CACHE_ALT_QUEUE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isCacheable() &&
                    !audioItem.type.isLiveStream()) {
              // Queues the download without autoplay, directly or through the DOWNLOAD intent with
              // AUTOPLAY false.
              if (audioCacheService != null)
                audioCacheService.download(audioItem.uri);
              else {
                Intent downloadIntent = new Intent(
                        "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        case AUDIO_CONTEXT_CACHE_ALT_CANCEL_DOWNLOAD:
          // Cancelling needs a bound cache service; without one nothing happens.
          if ((playlist != null) && (audioCacheService != null)) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null)
              audioCacheService.cancelDownload(audioItem.uri);
          }
          break;

        case AUDIO_CONTEXT_CACHE_PLAY_QUEUED:
        case AUDIO_CONTEXT_CACHE_ALT_PLAY_QUEUED:
          playTrack(trackIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;

        case AUDIO_CONTEXT_CACHE_PAUSE:
          if ((audioService != null) && (playlist != null)) {
            // Pause only applies when the service holds this list and the chosen row is its
            // current track; any other row does nothing.
            boolean doPause =
                    playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);

            if (doPause) {
              audioService.playerType = PLAYER_TYPE_AUDIO;
              audioService.setAutoStart(false);
              Intent cmdIntent = new Intent(
                      audioService.getPauseAction(), null, this,
                      audioService.getClass());
              startService(cmdIntent);
            }
          }
          break;

        case AUDIO_CONTEXT_CACHE_ALT_STOP:
          if ((audioService != null) && (playlist != null)) {
            boolean doStop =
                    playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);

            if (doStop) {
              audioService.playerType = PLAYER_TYPE_AUDIO;
              audioService.setAutoStart(false);
              Intent cmdIntent = new Intent(
                      audioService.getStopAction(), null, this,
                      audioService.getClass());
              startService(cmdIntent);
            }
          }
          break;

        case AUDIO_CONTEXT_CACHE_STOP:
          if ((audioService != null) && (playlist != null)) {
            // For the current track, playback is reset directly on the service before the cached
            // size goes to 0; for other rows only the size is reset, and only with a bound cache
            // service. The rows refresh in either case.
            boolean doStop =
                    playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
            boolean dataChanged = false;

            if (doStop) {
              audioService.playerType = PLAYER_TYPE_AUDIO;
              audioService.setAutoStart(false);

              audioService.resetPlayback();
              if (audioCacheService != null)
                audioCacheService.setItemSize(playlist.getFileName(trackIndex), 0);
              dataChanged = true;
            }
            else {
              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getFileName(trackIndex), 0);
                dataChanged = true;
              }
            }
            if (dataChanged) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;

        case AUDIO_CONTEXT_CACHE_DELETE:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                // A bound cache service deletes directly; otherwise a DELETE intent carries the
                // item's URI.
                audioCacheService.deleteItem(audioItem.uri);
              }
              else {
                Intent cacheIntent = new Intent(
                        "com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
            }
          }
          break;

        default:
          // Unknown groups go to the base class; every handled group returns true below.
          return super.onContextItemSelected(item);
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  public void onTrackClicked(int trackIndex) {
    // Negative positions are ignored.
    if (trackIndex < 0)
      return;

    playTrack(trackIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio222216_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      // setInflatedId(-1) leaves the inflated root with the id from radio_controls, which later
      // lookups of the controls bar depend on.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(-1);

      View inflatedView = viewStub.inflate();

      if (inflatedView == null)
        viewStub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    if (stopButton == null)
      stopButton = (ImageButton)findViewById(R.id.stop);
    if (stopButton != null)
      stopButton.setOnClickListener(this);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Rows are declared not to change the list's size on their own, so adapter content changes do
    // not force a full relayout.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean contentLoaded = false;
    // Restores the same keys onSaveInstanceState writes; contentLoaded is true when a track-info
    // fetch was pending at rotation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

      contentLoaded = (pendingAudioItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);

      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // check to see if we're asked to play a specific track:
    Intent intent = getIntent();
    // Only a fresh start reads AutoPlayTrack, so rotation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra(NOTIFICATION_EXTRA, false);
    }

    pendingAutoPlay = false;

    // When the manager is not already loading, an expandable list is loaded from file; otherwise
    // the list is built at once from the resource arrays.
    if (!Radio222216_PlaylistManager.isLoading(this)) {
      // if playlist is expandable, it has to be loaded before it can be used:
      playlistExpandable = Playlist.wasExpanded(this,
              R.array.Radio222216_track_types, R.array.Radio222216_track_files);
      if (playlistExpandable) {
        refreshAvailable = true;

        // && binds tighter than ?:, so the age limit is 24*60*60*1000 = 86,400,000 ms (one day)
        // only when no track info is showing or pending, and 0 otherwise.
        loadPlaylist(!showingTrackInfo && !contentLoaded ? 24 * 60 * 60 * 1000L : 0L);
      }
      else {
        // Builds the list directly from the four resource arrays, always sequential or shuffled
        // per getPlaylistMode and with repeat off.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222216/radio_playlist_18";
        expander = expander.addTracks(this,
                R.array.Radio222216_track_files, R.array.Radio222216_track_titles,
                R.array.Radio222216_track_descriptions, R.array.Radio222216_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        playlist = expander.build();

        refreshList();
      }
    }
    else {
      // While the manager is loading, its broadcast delivers the list later; a fresh start still
      // works out whether the refresh item is needed.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.wasExpanded(this,
                R.array.Radio222216_track_types, R.array.Radio222216_track_files);
        refreshAvailable = playlistExpandable;
      }

      if (Radio222216_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadInto(this,
      (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Colours must be applied after the controls stub has been inflated above, since
    // applyThemeColors tints views by id.
    applyThemeColors(0xffffffff);   // use theme colors for now
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadInto(this,
      (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStart() {
    super.onStart();

    // The player type preference is re-read on every start, so changes made elsewhere take effect
    // on return.
    playerMode = PodcastPreferences.getPlayerType(this);

    // Bind to Service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
      // BIND_AUTO_CREATE creates the service if it is not running; the START action and player
      // type travel with the bind intent.
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered once per start; onStop unregisters them and sets them
    // to null so the next onStart registers fresh ones.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
      filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
      filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
      filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    // audioService may still hold the instance from before the last stop, so the UI can refresh
    // before the new connection arrives.
    updatePlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Scroll position, player state and current index are written at every pause.
    savePlaybackState();

    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the activity is torn down for a configuration change and cleared again in onPause.
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable list is saved at stop unless the manager is already saving one.
    if (playlistExpandable &&
            !Radio222216_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      // Unbinding here means a playing service keeps running only if it was started as well as
      // bound.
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

    // Cancels pending progress ticks posted on the time view; ticks posted on the seek bar keep
    // stopping themselves once playback stops.
    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // Stops the blinker, cancels any track-info task and drops the service reference before the
    // base class tears down.
    timeBlinker.stop();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingAudioItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // After a restart an expandable list is refreshed from the manager's status: EXPANDED
    // re-expands, SAVED reloads with a one-day age limit.
    if (playlistExpandable) {
      AdHelper.resume();

      PlaylistStatus playlistStatus = Radio222216_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED)
        loadPlaylist(24 * 60 * 60 * 1000L);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingAudioItem != null)
      outState.putParcelable("GettingTrackInfo", pendingAudioItem);
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is only captured while the track info dialog is showing;
    // otherwise the last stored value is not written.
    if (showingTrackInfo && (trackInfoView != null)) {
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

    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", refreshAvailable);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private boolean hasTelephony() {
    // Defaults to true when no TelephonyManager is available; false only for a phone type of NONE.
    boolean result = true;

    TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager != null)
      result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

    return result;
  }

  private static boolean isStorageMounted() {
    String state = Environment.getExternalStorageState();

    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Maps a RingtoneManager type to its display name; any other value throws, for example 99 gives
   * "Invalid type: 99".
   */
  private String soundTypeName(int ringtoneType) {
    int name;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        name = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        name = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        name = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    return getString(name);
  }

  private void startSetRingtone(int trackIndex, int ringtoneType) {
    // Checks run in order: storage mounted, list present, valid index, not a live stream, and
    // telephony for ringtones; only then does SetRingtoneService get the item, folder and type.
    if (isStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem =
                (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null);

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            int errorId = R.string.unable_to_set_live_stream;
            Toast.makeText(this, getString(errorId, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            int errorId = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(Radio222216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  private void playTrack(int trackIndex) {
    // The current index is set before playback so the list shows the selection even when no item
    // or service is available.
    if (playlist != null)
      playlist.setCurrentIndex(trackIndex);

    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
    // The item comes from the adapter, so the index must match the adapter's list; with no adapter
    // or item nothing is played.
    AudioItem audioItem = (adapter != null) ?
            (AudioItem)adapter.getItem(trackIndex) :
            null;

    if (audioItem != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE_AUDIO;
        audioService.setAutoStart(false);

        Intent cmdIntent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
        cmdIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);

        startService(cmdIntent);

        // Clearing the cached title view makes the next updatePlaybackUi fetch the title from the
        // service again.
        trackTitleView = null;

        // When not bound, the same play intent is used to bind, and onServiceConnected refreshes
        // the UI once connected.
        if (!serviceBound) {
          bindRequested = true;
          bindService(cmdIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else
          updatePlaybackUi();
      }
    }
  }

  private void updatePlaybackUi() {
    // Updates only when the service holds this list; the title is only taken from the service when
    // the title view has not been found yet.
    if ((audioService != null) && isPlayingPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null)
          setTrackTitle(audioService.getCurrentTitle());

        int position = audioService.getPosition();
        setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

        if (audioService.isPlaying() && (currentTimeView != null)) {
          // Removing before posting keeps at most one pending progressUpdater tick on the time
          // view.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
        setTimeText("0:00");

      updatePlayButtons(audioService.isPlaying());
    }
  }

  private void updatePlayButtons(boolean playing) {
    // The pause button shows only while playing this list; the play and pause buttons are never
    // both visible.
    boolean showPause = playing && isPlayingPlaylist();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
  }

  private void setTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so the title survives rotation through
    // the saved state.
    statusText = title;

    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  @Override
  public void onClick(View view) {
    if (view == null)
      return;

    switch (view.getId()) {
      case R.id.play:
        // Play hands the service this list and asks for the current index, or 0 when there is no
        // list.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE_AUDIO;

          Intent cmdIntent = new Intent(
                  audioService.getPlayAction(), null, this,
                  audioService.getClass());
          int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
          cmdIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
          cmdIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);

          startService(cmdIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          Intent cmdIntent = new Intent(
                  audioService.getPauseAction(), null, this,
                  audioService.getClass());
          startService(cmdIntent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent cmdIntent = new Intent(
                  audioService.getStopAction(), null, this,
                  audioService.getClass());
          startService(cmdIntent);
        }
        break;

      case R.id.prev:
        // When the service is playing this list, prev and next go to it as commands; otherwise
        // only the list's current index moves and the rows redraw.
        if (isPlayingPlaylist()) {
          Intent cmdIntent = new Intent(
                  audioService.getPrevAction(), null, this,
                  audioService.getClass());
          startService(cmdIntent);
        }
        else {
          if (playlist != null) {
            playlist.playPrevious();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(Radio222216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.next:
        if (isPlayingPlaylist()) {
          Intent cmdIntent = new Intent(
                  audioService.getNextAction(), null, this,
                  audioService.getClass());
          startService(cmdIntent);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          } else
            Toast.makeText(Radio222216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.indicator_repeat:
        // Each tap moves to the next repeat mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeDefault()) {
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
        break;

      case R.id.indicator_shuffle:
        // The current mode comes from getPlaylistMode, so a saved preference decides which way the
        // toggle goes.
        if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
          setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        break;
    }
  }

  /**
   * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
   */
  private Toast toast = null;

  private void showToast(String text) {
    if ((text != null) && (text.length() > 0)) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * The mode goes to the service, the list and preferences; commit writes synchronously. Menu
   * callers pass null text, so only indicator taps show a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null)
      audioService.setRepeatMode(mode);
    if (playlist != null)
      playlist.repeatMode = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_PREF, mode.name());
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  private void setShuffleMode(Playlist.PlaylistOrder mode, String toastText) {
    if (playlist != null)
      playlist.order = mode;

    // The service's list may be the same object as playlist, in which case it is simply set twice.
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
      servicePlaylist.order = mode;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_PREF, mode.name());
        editor.commit();
      }
    }

    if ((toastText != null) && (toastText.length() > 0))
      showToast(toastText);
  }

  private static final String PLAYER_STATE_PREF = "playerState";
  private static final String PLAYLIST_CURRENT_TRACK_PREF = "currentTrack";
  private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

  private SharedPreferences getPrefs() {
    // A private preferences file shared with other audio screens, separate from getPreferences,
    // which stores the scroll index for this activity alone.
    return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity",
            Context.MODE_PRIVATE);
  }

  /**
   * The saved PLAYLIST_MODE comes first; without one, the playlist's order, then the service's.
   */
  private Playlist.PlaylistOrder getPlaylistMode() {
    String savedOrder = getPrefs().getString(PLAYLIST_MODE_PREF, null);
    Playlist.PlaylistOrder playlistMode = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;

    if (playlistMode == null) {
      // With no saved mode, no list and no service, the result is SEQUENTIAL.
      if (playlist != null)
        playlistMode = playlist.order;
      else if (audioService != null)
        playlistMode = audioService.getPlaylistOrder();
      else
        playlistMode = Playlist.PlaylistOrder.SEQUENTIAL;
    }

    return playlistMode;
  }

  private Playlist.RepeatMode getRepeatModeDefault() {
    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    return repeatMode;
  }

  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Scrolls to the saved first row, or to the top if none was saved.
      int index = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  private void savePlaybackState() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, which is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1)
        index = 0;

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (playlist != null) {
            // The list's player state name and current index are saved with the scroll position,
            // then all are committed together.
            editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
            editor.putInt(PLAYLIST_CURRENT_TRACK_PREF, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void requestWriteSettings(int requestCode, int trackIndex) {
    // The request is stored before the dialog so onActivityResult can resume it after the settings
    // screen.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    String message = getString(R.string.write_settings_permission_request);
    showPermissionDialog(message,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent requestWriteIntent =
                      new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // Opens the system write-settings screen for this package; the result comes back
              // with code 50.
              requestWriteIntent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
              startActivityForResult(requestWriteIntent,
                      MANAGE_WRITE_SETTINGS_PERMISSION);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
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
  }

  private boolean canWriteSettings() {
    boolean result;

    // From API 23 on, writing system settings needs the user's grant; earlier versions always
    // allow it.
    if (Build.VERSION.SDK_INT >= 23)
      result = Settings.System.canWrite(this);
    else
      result = true;

    return result;
  }

  private void setAsSound(int requestCode, int trackIndex) {
    // The request is stored first because the permission reply arrives later in
    // onRequestPermissionsResult.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation... then request permission:
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionDialog(message,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  String[] perms = new String[1];
                  perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                  // The stored request code doubles as the permission request code, so the reply
                  // can be mapped back to the kind of sound.
                  ActivityCompat.requestPermissions(Radio222216.this, perms, pendingRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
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
        // No explanation needed; can request the permission
        String[] perms = new String[1];
        perms[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ActivityCompat.requestPermissions(this, perms, requestCode);
      }
    } else {    // permission has been granted
      // With storage permission granted, the request code picks the RingtoneManager type, using
      // the track index just stored; the pending pair is cleared afterwards.
      switch (requestCode) {
        case PERMISSIONS_RINGTONE:
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSIONS_NOTIFICATION_SOUND:
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSIONS_ALARM_SOUND:
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Builds and shows the dialog at once; cancelListener runs when the dialog is dismissed without
   * a button, such as with back.
   */
  private void showPermissionDialog(
      String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .a(clickListener)
        .b(clickListener)
        .setOnCancelListener(cancelListener)
        .create();
    dialog.show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    // Each sound code starts the service only if the first grant result is granted; the pending
    // pair is cleared afterwards for every code, including unknown ones passed to the base class.
    switch (requestCode) {
      case PERMISSIONS_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case PERMISSIONS_NOTIFICATION_SOUND: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case PERMISSIONS_ALARM_SOUND: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only the write-settings result is handled here. If writing is now allowed, the stored
    // request resumes through setAsSound, which may still ask for storage permission; otherwise it
    // is dropped.
    if (requestCode == MANAGE_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
          setAsSound(pendingRequestCode, pendingTrackIndex);
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  private boolean retainingInstance;

  private boolean isPlayingPlaylist() {
    // Compares with isSameAs, not identity, so a copy with the same tracks counts as playing this
    // list.
    boolean result =
            ((audioService != null) && (playlist != null)) &&
              playlist.isSameAs(audioService.getPlaylist());

    return result;
  }

  private void savePlaylist() {
    Intent cmdIntent = new Intent(
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.action.SAVE", null, this,
            Radio222216_PlaylistManager.class);
    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222216_playlist.json");

    // The manager's static current playlist must be set before the SAVE intent, because the
    // service saves whatever is set there.
    Radio222216_PlaylistManager.setCurrentPlaylist(playlist);

    startService(cmdIntent);
  }

  private boolean pendingAutoPlay;

  private void refreshList() {
    if (recyclerView == null)
      return;

    // The adapter is created once and later only given a new list, so scroll and listeners survive
    // refreshes.
    if (recyclerView.getAdapter() == null)
      recyclerView.setAdapter(new PlaylistAdapter(this, this,
          this, playlist, R.layout.audio_list_row_radio222216));
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    restoreScrollPosition();

    // Autoplay only starts when the service is stopped, or paused on another list. Example: the
    // service is playing any list, so nothing starts, but autoPlayTrack is still cleared.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        int trackIndex = autoPlayTrack;
        autoPlayTrack = -1;
        boolean isSameList =
            playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && !isSameList)) {
          playTrack(trackIndex);
        }
        pendingAutoPlay = false;
      }
      else if (pendingAutoPlay) {
        pendingAutoPlay = false;
        boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSameList)) {
          playTrack(0);
        }
      }
    }
  }

  private boolean playlistExpandable;

  private void expandPlaylist() {
    // Uses the application context so the EXPAND command does not depend on this activity staying
    // alive.
    Intent cmdIntent = new Intent(
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio222216_PlaylistManager.class);

    // The manager is seeded with an empty list carrying key, order, repeat and owner, then fills
    // it from the four resource arrays named in the extras.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Radio222216/radio_playlist_18";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.order = getPlaylistMode();
    expander.repeat = Playlist.RepeatMode.OFF;
    expander.ownerClass = getClass().getName();

    Radio222216_PlaylistManager.setCurrentPlaylist(expander.build());

    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio222216_track_files);
    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio222216_track_titles);
    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio222216_track_descriptions);
    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio222216_track_types);
    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222216_playlist.json");
    // Asks the manager to save once expanded, which is why the EXPANDED handler does not save
    // again.
    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(cmdIntent);

    showRefreshAction();
  }

  /**
   * Contents of the track info dialog, kept in fields so onSaveInstanceState can restore them
   * after rotation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Item whose info is being fetched; non-null tells onPrepareDialog to start a fetch for the
   * progress dialog.
   */
  AudioItem pendingAudioItem;

  TrackInfoTask trackInfoTask;

  /**
   * Compared with a stream URL in isNewBadHtml; volatile so reads see the latest value written on
   * any thread.
   */
  volatile String lastBadHtml;

  protected static final int DIALOG_TRACK_INFO = 2;
  protected static final int DIALOG_GETTING_TRACK_INFO = 3;

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog result = null;

    switch (dialogId) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        result = new android.support.v7.app.AlertDialog.Builder(this)
                .a()
                .setView(trackInfoView)
                .a(new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            showingTrackInfo = false;
          }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        })
                .create();
        break;

    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progressDialog = new ProgressDialog(this);

      result = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingAudioItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      break;

      default:
        result = super.onCreateDialog(dialogId);
        break;
    }

    return result;
  }

  private View trackInfoView;

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);

    switch (dialogId) {
      case DIALOG_TRACK_INFO:
        // Each section (artist, album, year, stream, description) with its heading and line is
        // shown only when its text is non-empty; an empty title shows the no-title string.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null)
            textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (artistHeading != null)
              artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null)
              artistLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (artistHeading != null)
              artistHeading.setVisibility(View.GONE);
            if (artistLine != null)
              artistLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
            if (albumHeading != null)
              albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null)
              albumLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (albumHeading != null)
              albumHeading.setVisibility(View.GONE);
            if (albumLine != null)
              albumLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
            if (yearHeading != null)
              yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null)
              yearLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (yearHeading != null)
              yearHeading.setVisibility(View.GONE);
            if (yearLine != null)
              yearLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (shoutcastHeading != null)
              shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null)
              shoutcastLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.VISIBLE);
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              final ScrollView scrollView =
                      (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after layout, when the description's height is
                // known.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (descriptionHeading != null)
              descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null)
              descriptionLine.setVisibility(View.GONE);
            if (textView != null)
              textView.setVisibility(View.GONE);
          }
        }
        break;

      case DIALOG_GETTING_TRACK_INFO:
        if (pendingAudioItem != null) {
          final AudioItem audioItem = pendingAudioItem;
          // A live stream whose URL differs from lastBadHtml gets a StreamInfoTask; otherwise the
          // dialog shows at once with empty stream info.
          if (audioItem.type.isLiveStream()) {
            if (isNewBadHtml(audioItem.uri)) {
              pendingAudioItem = audioItem;
              TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfoReady(StreamInfo streamInfo) {
                  showTrackInfo(audioItem, streamInfo);
                }
              };

              StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(audioItem.uri);
            }
            else
              showTrackInfo(audioItem, StreamInfo.empty());
          }
          else {
            pendingAudioItem = audioItem;
            // For files the listener ignores the result and always passes empty stream info, so
            // only title and description appear.
            TrackInfoTask.Listener htmlInfoListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfoReady(StreamInfo htmlInfo) {
                showTrackInfo(audioItem, StreamInfo.empty());
              }
            };
            if (audioItem.isAsset()) {
              AssetInfoTask assetInfoTask = new AssetInfoTask(htmlInfoListener);
              trackInfoTask = assetInfoTask;

              try {
                AssetFileDescriptor fd = null;
                String fileName = audioItem.uri;
                // Asset paths are joined with the list folder: folder "music" and uri "a.mp3" open
                // "music/a.mp3"; a null or empty folder uses the uri alone.
                String basePath = playlist != null ? playlist.folder : null;
                if ((basePath != null) && !("".equals(basePath)))
                  fileName = basePath + "/" + fileName;
                fd = getAssets().openFd(fileName);
                assetInfoTask.execute(fd);
              }
              catch (IOException e) {
                e.printStackTrace();

                // On failure the fetch state is dropped and the dialog removal is posted to the
                // handler instead of run inside onPrepareDialog.
                trackInfoTask = null;
                pendingAudioItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            }
            else {
              HtmlInfoTask htmlInfoTask = new HtmlInfoTask(htmlInfoListener);
              trackInfoTask = htmlInfoTask;
              htmlInfoTask.execute(audioItem.uri);
            }
          }
        }
        else {
          // With no pending item the progress dialog has nothing to wait for, so its removal is
          // posted.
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

  private boolean isNewBadHtml(String url) {
    // A null URL counts as not new.
    return (url != null) && !url.equals(lastBadHtml);
  }

  private void showTrackInfo(final AudioItem audioItem,
                             final StreamInfo streamInfo) {
    // Fetch state is cleared at once; the dialog switch is posted to the handler's thread.
    trackInfoTask = null;
    pendingAudioItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String streamInfoStr;
          // Stream info is used only when it is not the shared empty instance (compared by
          // identity). The title then gets two line breaks and the stream title, followed by
          // online status, listeners, peak, max and bitrate lines.
          if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            String newLine = System.getProperty("line.separator");

            if (streamInfo.getStreamTitle().length() > 0)
              trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getStreamTitle();
            else
              trackInfoTitle = audioItem.title;

            streamInfoStr = getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, streamInfo.bitrate);
          }
          else {
            trackInfoTitle = audioItem.title;

            streamInfoStr = "";
          }

          trackInfoShoutcast = streamInfoStr;
          // Artist, album and year are always blanked here, so those sections stay hidden for both
          // streams and files.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;

          trackInfoScrollY = 0;
          showingTrackInfo = true;

          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  ///////////////////////////// Audio Cache Functions /////////////////////////////////////////////

  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Cleared when the cache service disconnects.
   */
  private PlaylistLoader pendingRequest;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Reconciles cache entries for each list item with the files on disk and with what the service
   * is playing, in the background; returns whether anything changed so onPostExecute can redraw
   * the rows.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio222216 activity;

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean queueChanged = false;

      Playlist activityList = activity.playlist;
      if ((activityList != null) && (activity.audioCacheService != null)) {
        // Availability requires Wi-Fi as well as an existing file, so on mobile data a finished
        // item is marked unfinished.
        boolean isWifi = NetworkState.isWifi();
        boolean hasNetwork = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean isSameList =
              activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // For a different list, currentItem is AudioItem.empty(), so no row counts as current.
          AudioItem currentItem =
                  isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

          // The item count is read once, and the loop ends early when the task is cancelled.
          int startCount = activity.playlist.size();
          for (int position = 0; (position < startCount) && !isCancelled();
               ++position) {
            AudioItem audioItem = activity.playlist.getItem(position);
            if (audioItem != null) {
              String audioUri = audioItem.uri;
              boolean isCurrent = audioItem.isSameTrack(currentItem);

              boolean inCache = activity.audioCacheService.isCached(audioUri);
              if (inCache) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                if (cacheItem.finished) {
                  boolean available = isWifi &&
                          (activity.audioCacheService != null) &&
                          (cacheItem.file != null) &&
                          (cacheItem.file.length() > 0) &&
                          (new File(
                                  activity.audioCacheService.getItemPath(cacheItem.file))).exists();
                  if (!available) {
                    activity.audioCacheService.setItemFinished(audioUri, false);

                    queueChanged = true;
                  }
                } else {
                  // A downloaded but unfinished entry becomes finished when its file exists on
                  // Wi-Fi; otherwise its state goes back to NONE.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean available = isWifi &&
                            (activity.audioCacheService != null) &&
                            (cacheItem.file != null) &&
                            (cacheItem.file.length() > 0) &&
                            (new File(
                                    activity.audioCacheService.getItemPath(cacheItem.file))).exists();
                    if (available) {
                      activity.audioCacheService.setItemFinished(audioUri, true);
                    } else {
                      activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                    }

                    queueChanged = true;
                  }
                }

                CacheItem.CacheState itemState = cacheItem.state;
                // Queued entries start downloading when a network is connected and the item is
                // cacheable and not a stream; entries marked playing or streaming that are not the
                // service's current track become STOPPED.
                if (hasNetwork && (itemState == CacheItem.CacheState.QUEUED)) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    activity.audioCacheService.download(audioItem.uri);
                }
                else if ((itemState == CacheItem.CacheState.PLAYING) ||
                        (itemState == CacheItem.CacheState.STREAMING)) {
                  if (!isSameList || !isCurrent) {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STOPPED);

                    queueChanged = true;
                  }
                }
              }

              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (isSameList && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PLAYING);
                  }

                  queueChanged = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.PAUSED);

                  queueChanged = true;
                }
              }
            }
          }
        }
        else {
          // Without a service, only the file-availability checks run; playback states are left as
          // they are.
          int startCount = activity.playlist.size();
          for (int position = 0; (position < startCount) && !isCancelled();
               ++position) {
            AudioItem audioItem = activity.playlist.getItem(position);
            if (audioItem != null) {
              String audioUri = audioItem.uri;

              boolean inCache = activity.audioCacheService.isCached(audioUri);
              if (inCache) {
                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                if (cacheItem.finished) {
                  boolean available = isWifi &&
                          (activity.audioCacheService != null) &&
                          (cacheItem.file != null) &&
                          (cacheItem.file.length() > 0) &&
                          (new File(
                                  activity.audioCacheService.getItemPath(cacheItem.file))).exists();
                  if (!available) {
                    activity.audioCacheService.setItemFinished(audioUri, false);

                    queueChanged = true;
                  }
                } else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean available = isWifi &&
                            (activity.audioCacheService != null) &&
                            (cacheItem.file != null) &&
                            (cacheItem.file.length() > 0) &&
                            (new File(
                                    activity.audioCacheService.getItemPath(cacheItem.file))).exists();
                    if (available) {
                      activity.audioCacheService.setItemFinished(audioUri, true);
                    } else {
                      activity.audioCacheService.setItemStatus(audioUri, CacheItem.CacheState.NONE);
                    }

                    queueChanged = true;
                  }
                }
              }
            }
          }
        }
      }
      else {
        if (activity.playlist != null) {
        }
      }

      return queueChanged;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean queueChanged = (Boolean)result;
      // Rows are redrawn only when the task finished uncancelled and reported a change.
      if (!isCancelled() && queueChanged) {
        // sync the list with the new cache states:
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Intent extra key checked in onCreate for launches from a notification.
   */
  private static final String NOTIFICATION_EXTRA = "fromNotification";

  private void loadPlaylist(long maxAgeMillis) {
    Intent cmdIntent = new Intent(
            "com.galrara.ritmo957cubaton.Radio222216.PlaylistManager.action.LOAD", null, this,
            Radio222216_PlaylistManager.class);
    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222216_playlist.json");
    // The manager gets the file name and a maximum age; onCreate passes 86,400,000 ms (one day) or
    // 0, and onRestart one day.
    cmdIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(cmdIntent);
  }

}
