/*
 * Runs a radio playlist screen: it lists tracks, sends play, pause, stop and step commands as
 * intents to a bound AudioService, and updates the title, time and buttons from the service's
 * local broadcasts. The playlist is built from resource arrays or, when expandable, loaded or
 * expanded by Radio222232_PlaylistManager, which returns it through a static slot and a broadcast.
 * Activity and service share matching Playlist objects, so index, order and repeat mode stay in
 * one place. Binding and receivers live from onStart to onStop, and auto-play waits for both
 * playlist and service. Track menus offer info dialogs, ringtone setting, sharing and caching.
 */
package com.galrara.ritmo957cubaton;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

import java.io.File;
import java.io.IOException;

/**
 * Activity for one radio playlist; it is also the PlaylistAdapter's click and context-menu
 * listener, so row taps arrive at onTrackClicked and row menus at onCreateTrackContextMenu, whose
 * item ids carry the row position back to onContextItemSelected.
 */
public class Radio222232 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

    /**
     * Looked up in onCreate; playTrack, onClick and the receivers read its adapter directly, so
     * they depend on onCreate having set it.
     */
    protected RecyclerView recyclerView;
    /**
     * Also created in onCreate; saveListState and restoreScrollPosition use it to record and
     * restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

	/**
	 * Holds the refresh menu entry only while the options menu keeps it (needRefresh was true when
	 * the menu was built); when null, startRefreshIndicator only records progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then starts
	 * the indicator, and the flag is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * True when the playlist comes from the PlaylistManager; it decides whether the options menu
	 * keeps its refresh entry.
	 */
	private boolean needRefresh;
	/**
	 * When true, whichever of onServiceConnected or updateListAdapter finds both a playlist and a
	 * service plays track 0 and clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Result of Playlist.wasExpanded for this screen's resource arrays; it chooses between
	 * building the playlist in place and going through the PlaylistManager, and whether onStop
	 * saves and onRestart reloads.
	 */
	private boolean playlistExpandable;

    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configurationChanging;

	/**
	 * The list shown on screen; it may be swapped for the AudioService's own instance when the two
	 * match, or for a playlist delivered by the PlaylistManager.
	 */
	private Playlist playlist;
    private PlaylistLoader pendingLoader;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; callers check it for
     * null because clicks, menu actions and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Tracks the AudioCacheService connection; set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * The bound cache service, or null; when null, the download and delete menu actions fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Created and registered in onStart only when null, then unregistered and nulled in onStop, so
     * one instance is registered per started period.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called so onStart does not bind a second time while a
     * connection is still pending; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Passed to DefaultTitles.getTitle to build the fallback share text when no track can be
     * described.
     */
    int listSelection = -1;
    /**
     * Last text put in the track title view; saved in the instance state and compared with the
     * no-track string when playback stops.
     */
    private String statusText;
    private int toolbarColor;

    /**
     * Ringtone request carried across the permission dialogs and the settings screen: code 1 is
     * ringtone, 2 notification, 3 alarm, and -1 means no request; the target is the playlist
     * position.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTarget = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast, created lazily by showToast and reused for every later message.
	 */
	private Toast toast = null;

    /**
     * Looked up lazily in the Stopped state handler and nulled in onStop, so the progress code
     * also works while no seek bar has been found.
     */
    private SeekBar seekBar;
    /**
     * Both views are cached lazily; a null trackTitleView tells updateNowPlayingUi to reload the
     * title from the service.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Replaced by applyToolbarTheme with a theme or toolbar color before the controls are tinted.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Each flag gates both the matching context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean canShareFromMenu = false;
    /**
     * Visibility the time view gets on the next blinker tick.
     */
    private boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on that thread's looper, where dialogs can be shown.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index requested through the "AutoPlayTrack" intent extra on a fresh start; -1 means
	 * none. It is played once both the playlist and the service are available.
	 */
	private int autoPlayTrack = -1;

    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog; onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents and scroll offset of the track info dialog, kept in fields so onPrepareDialog can
     * fill the dialog and onSaveInstanceState can carry them over recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; saved as a parcelable so
     * the fetch can start again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares a live stream's URI with this value; when they are equal the stream info
     * is not fetched and the item is shown without it.
     */
    volatile String lastErrorHtml;
    /**
     * True while the track info dialog is meant to be on screen; the dialog's button and cancel
     * listeners clear it.
     */
    boolean showingTrackInfo;

	// ServiceConnection used to connect to the AudioService.
    private ServiceConnection playerConnection = new ServiceConnection()
    {
    	// Runs when the bind completes. The now-playing UI is refreshed first, then the blinker
    	// restarted if this playlist is paused, then the two playlists reconciled, and last any
    	// pending auto-play started, because playTrack needs audioService set and plays from the
    	// reconciled playlist.
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
    		// The cast expects the service to return a ServiceBinder; any other binder type throws
    		// ClassCastException here.
    		audioService = (AudioService)((ServiceBinder) service).service.get();
    		serviceBound = true;

			updateNowPlayingUi();
    		// Keep the time display blinking while this playlist is paused.
    		if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

    		if (playlist != null && audioService != null)
    		{
				// Hand our playlist to the AudioService, or take over its copy if it is the same one.
				Playlist apl = audioService.getPlaylist();
				// The service has nothing to play, so it takes this activity's playlist, with
				// player type 3 and auto start off set alongside as on the other hand-over paths.
				if (apl == null || apl.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.matches(apl))
				{
					// The service already holds a matching list, so the activity adopts that
					// instance and points the adapter at it; from then on index and state changes
					// made by either side are seen by both.
					playlist = apl;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(apl);
				}

				// An explicit track index wins over autoPlayPending; both are cleared once used so
				// a later reconnect from onStart does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
            }
    	}

    	// Only the flag changes; audioService keeps its last value until onDestroy.
    	@Override
        public void onServiceDisconnected(ComponentName arg0)
        {
    		serviceBound = false;
    	}
    };

	// ServiceConnection used to connect to the AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).service.get();
            cacheBound = true;
            // Names the cache file and asks the service to load this screen's own
            // "Radio222232_cache.dat".
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.requestCacheLoad("Radio222232_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the time display: with blinkOn false the first tick hides it, the next shows
     * it, and so on. It is started while this playlist is paused and stopped, with the view forced
     * visible, on the other states so the time is not left hidden after playback resumes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position every second: each run reads the position, formats it, and posts
     * itself again after 1000 ms only while the service is playing, so the chain ends by itself
     * after a pause or stop. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The seek bar is used as the posting view when present, otherwise the time
                    // view; onStop removes pending callbacks from the time view.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A non-empty title gets the non-empty album, artist and
     * year, in that order, comma separated in parentheses: title "Song", no album, artist "Band",
     * year "1999" gives "Song (Band, 1999)". If the item shows its URI, a space and the URI
     * follow. With no title the URI alone is used. The result is wrapped in R.string.listening_to,
     * so a string comes back even for a null item.
     */
    private String describeTrack(AudioItem item)
    {
        String desc = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    String metadata = title + " (";
                    if (hasAlbum)
                    {
                        metadata += album;
                        if (hasArtist)
                            metadata += ", " + artist;
                        if (hasYear)
                            metadata += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        metadata += artist;
                        if (hasYear)
                            metadata += ", " + year;
                    }
                    else if (hasYear)
                        metadata += year;
                    metadata += ")";
                    title = metadata;
                }

                if (item.isUriShown())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                desc = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    desc = item.uri;
            }
        }

        return getString(R.string.listening_to, desc);
    }

    /**
     * Stores the request first so the permission callbacks can finish it. Without
     * WRITE_EXTERNAL_STORAGE it shows a rationale dialog when the user has declined before, or
     * asks directly, passing requestCode (1, 2 or 3) as the permission request code so
     * onRequestPermissionsResult can map it back to a sound type. With the permission already
     * granted the sound is set right away.
     */
    private void handleRingtoneRequest(int requestCode, int target)
	{
		pendingRequestCode = requestCode;
		pendingRequestTarget = target;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// Permission is not granted. See if the user has denied a request for the permission
			// before.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The stored code becomes the permission request code, keeping
									// the 1, 2, 3 mapping for onRequestPermissionsResult.
									ActivityCompat.requestPermissions(Radio222232.this, new String[] {
										Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								} break;

								// Declining clears the pending request so a later grant does not
								// act on it.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingRequestCode = -1;
									pendingRequestTarget = -1;
								} break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingRequestTarget = -1;
						}
					});
				// Returns with the request still pending; onRequestPermissionsResult completes it
				// if the user grants access.
				return;
			}

			// No explanation is necessary. Request permission.
			ActivityCompat.requestPermissions(this, new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// Maps request codes to RingtoneManager types; any other code sets nothing.
		switch (requestCode)
		{
			case 1:
			{
				setAsSound(target, RingtoneManager.TYPE_RINGTONE);
			} break;

			case 2:
			{
				setAsSound(target, RingtoneManager.TYPE_NOTIFICATION);
			} break;

			case 3:
			{
				setAsSound(target, RingtoneManager.TYPE_ALARM);
			} break;
		}

		// Cleared after dispatch, as the request is complete.
		pendingRequestCode = -1;
		pendingRequestTarget = -1;
	}

    // Requests this activity's most current playlist be loaded from storage.
    private void loadPlaylist(long maxAge)
    {
        // Asks the PlaylistManager service to read the saved JSON playlist, passing maxAge in
        // milliseconds: 86400000 is 24 hours, and onCreate passes 0 while track info is showing or
        // being fetched. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.action.LOAD", null,
            this, Radio222232_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222232_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream and shows dialog 2. The task fields are cleared at
     * once, but the UI work is posted to handler so it runs on the handler's thread even when
     * called from a task listener. Without stream info only the item title is shown; otherwise the
     * stream title follows after two line separators, and a five-line block lists online state,
     * listeners, peak, maximum and bitrate. Artist, album and year are blanked, so onPrepareDialog
     * hides those rows.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog, so the next showDialog(3) creates
                    // a fresh one and its onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    String shoutcast = "";

                    // StreamInfo.empty() is compared by reference, matching the instance
                    // onPrepareDialog passes when it skips the fetch.
                    if (info == null || info == StreamInfo.empty())
                	{
						trackInfoTitle = item.title;
					}
                	else
                	{
						String eol = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + eol + eol + info.getStreamTitle();
						else
							trackInfoTitle = item.title;
						// Any non-zero online value counts as online.
						String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
						shoutcast = status + eol +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
							getString(R.string.metadata_bitrate, info.bitrate);
					}

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's, which may be the same
     * object, then stores the enum name under "PLAYLIST_MODE", where getPlayOrder reads it back.
     * commit writes synchronously before returning. A null or empty message shows no toast.
     */
    @SuppressLint("CommitPrefEdits")
    private void setPlaylistOrder(Playlist.PlaylistOrder order, String toastMessage)
    {
        if (playlist != null)
            playlist.order = order;
        Playlist apl = audioService != null ? audioService.getPlaylist() : null;
        if (apl != null)
            apl.order = order;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Same pattern for repeat mode, stored under "REPEAT_MODE"; the service is told directly
     * through setRepeatMode as well as through the activity's playlist field.
     */
    @SuppressLint("CommitPrefEdits")
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeat);

        if (playlist != null)
            playlist.repeatMode = repeat;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Builds and shows a confirm dialog at once. Callers give one click listener that switches on
     * which to tell BUTTON_POSITIVE from the other buttons, plus a cancel listener that clears the
     * same pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .a(clickListener)
            .b(clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service holds this
     * playlist, so playback of another screen's list leaves play visible. Both buttons are looked
     * up lazily and skipped when absent from the layout.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayingThis = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlayingThis)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlayingThis)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when the URI is non-null and differs from lastErrorHtml; a null URI gives false, and
     * any non-null URI against a null lastErrorHtml gives true.
     */
    private boolean hasNewHtml(String html)
    {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package
     * with request code 50. onActivityResult checks canWriteSettings again on return and, if
     * allowed, continues with handleRingtoneRequest using the stored values; declining or
     * cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int target)
    {
        pendingRequestCode = requestCode;
        pendingRequestTarget = target;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI selects which app's write-settings toggle the
                            // system screen shows.
                            intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                            startActivityForResult(intent, 50);
                        } break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingRequestTarget = -1;
                        } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingRequestTarget = -1;
                }
            });
    }

    // Matches the loaded playlist with the one the AudioService holds and hands it to the service.
    private void syncServicePlaylist(Playlist loaded)
    {
        // Hands a freshly loaded playlist to the service while keeping the service's playback
        // position. If the service holds nothing it simply takes the list. If it holds a list
        // other than the activity's previous one and that list does not match the loaded one,
        // nothing is handed over. Otherwise the current index is carried over and the playback
        // state copied.
        if (audioService != null && loaded != null)
        {
            Playlist apl = audioService.getPlaylist();
            if (apl != null)
            {
                Playlist.init();
                // When the service already holds the activity's previous playlist object, the
                // index step is skipped and only the state is copied.
                if (!apl.equals(playlist))
                {
                    if (!apl.matches(loaded))
                        return;

                    // Try to keep the current track of the AudioService.
                    int index = apl.getCurrentIndex();
                    // The service's index is kept only if the item there is the one it is playing;
                    // otherwise the current item is searched in the loaded list, first as an item,
                    // then by its URI. For example a current item found at 2 sets the loaded index
                    // to 2; the loaded list's index is changed only if isValidIndex accepts the
                    // result.
                    if (index == -1 || !AudioItem.areSame(apl.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOfFile(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                // The loaded list takes over the service's playback state.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast by setting new text on it, so quick successive messages update the same
     * toast rather than queuing new ones. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

	/**
	 * A primaryColor of -1 means take the text color of the theme's toolbar_theme style; if that
	 * attribute does not resolve, the field keeps its previous value. The secondary color is that
	 * style's accent color with the primary as fallback. Play, pause and stop icons are tinted and
	 * the title and time texts colored with the primary color; missing views are skipped.
	 * onToolbarSwatchReady calls this again with the swatch color.
	 */
	private void applyToolbarTheme(int primaryColor)
	{
		if (primaryColor == -1)
        {
            int resNum = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resNum != 0)
            {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resNum));
                this.primaryColor = primaryColor;
            }
        }
        else
            this.primaryColor = primaryColor;
        this.secondaryColor = this.primaryColor;
        int resNum = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resNum != 0)
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, resNum), this.primaryColor);

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
	}

    /**
     * Checks in order external storage, a playlist, a valid position, not a live stream, and for
     * ringtones a phone radio; each failure shows a long toast and stops. The work itself is done
     * by SetRingtoneService, which gets the item, the playlist folder and the RingtoneManager
     * type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int position, int kind)
    {
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
                AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);

				if (audioItem != null)
				{
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && kind == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", kind);
                    startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(kind)), Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Finds the time view on first use; does nothing if the layout has none.
     */
    private void setCurrentTimeText(String message)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(message);
    }

    // Selects the track, tells the AudioService to play it and connects to the service if needed.
    private void playTrack(int position)
    {
        // Selects the track first so the playlist handed to the service already points at it.
        // Playback starts only if the adapter has an item at position and a service is present;
        // otherwise only the index changes. trackTitleView is nulled so updateNowPlayingUi reloads
        // the title from the service. Without a binding, the same play intent is used to bind and
        // the method returns; onServiceConnected then refreshes the UI.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * Also records the text in statusText for saving and for the Stopped-state checks.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(message);
    }

    /**
     * Accepts only the three RingtoneManager types used by setAsSound; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String typeName = "";
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeName;
    }

    /**
     * Yields "radio_event".
     */
    private static String analyticsEventName()
    {
		return "Radio".toLowerCase() + "_event";
	}

    // Requests this activity's most current playlist be expanded again.
    private void expandPlaylist()
    {
        // Puts a Playlist built from the key, saved order, repeat off and this class as owner,
        // with no tracks added here, into the PlaylistManager's static slot, then sends EXPAND
        // with the four resource array ids so the manager fills the list from resources and saves
        // it afterwards. The refresh indicator runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING
        // status or onStop stops it.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio222232_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio222232/radio_playlist_34";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlayOrder();
        builder.repeat = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio222232_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio222232_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio222232_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio222232_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio222232_track_types);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222232_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshIndicator();
    }

    // Updates the PlaylistAdapter with the playlist items that have been loaded/expanded.
    private void updateListAdapter()
    {
        // Creates the adapter on the first call and afterwards swaps in the current playlist, then
        // scrolls to the saved row. It also handles auto-play when the playlist arrives after
        // onServiceConnected ran: a request is played only while the service is preparing, or
        // paused on a different playlist. For example, with the service already playing this list,
        // autoPlayTrack is cleared without calling playTrack.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio222232);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // If this update was operating in parallel with onServiceConnected() then autoPlayTrack or
        // autoPlayPending may need to be handled here.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                // && binds tighter than ||, so this reads: preparing, or paused while holding a
                // different playlist.
                if (audioService.isPreparing() ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending request there is nothing more to do.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file for playback order and repeat mode; the list position uses
     * getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins; PlaylistOrder.valueOf throws IllegalArgumentException if the stored
     * text is not a constant name. Without a stored value the order falls back to the playlist's,
     * then the service's, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlayOrder()
    {
        String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
        if (order == null)
        {
            if (playlist != null)
                order = playlist.order;
            else if (audioService != null)
                order = audioService.getPlaylistOrder();
            else
                order = Playlist.PlaylistOrder.SEQUENTIAL;
        }
        return order;
    }

    // Restores the saved state of the list to the last saved position.
    private void restoreScrollPosition()
    {
        // Scrolls to the stored row, 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    // Saves the current state of the list so its previous position can be restored when this
    // activity is restarted.
    private void saveListState()
    {
        // Stores the first fully visible row (0 when none is fully visible), plus the playback
        // state name and current index, in this activity's own preferences. Nothing is written
        // before onCreate has created the layout manager.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that matches this one, whatever its playback state;
     * broadcasts, buttons and the UI use it to ignore another screen's playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.matches(audioService.getPlaylist());
    }

	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		// Before Android M writing settings needs no special grant, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

    private boolean hasPhone()
    {
        // A device without a TelephonyManager is treated as having a phone; PHONE_TYPE_NONE means
        // there is no phone radio.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh entry's action view, or, when the menu is not built yet, sets
     * progressWhenReady so onCreateOptionsMenu starts it.
     */
    private void startRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Also clears progressWhenReady so a later menu build does not start the indicator again.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private void updateNowPlayingUi()
    {
        // Acts only when the service holds this playlist. The title is loaded only when
        // trackTitleView is null, which is the case before its first lookup, after onStop and
        // after playTrack.
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getCurrentTitle());

                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing a pending progressUpdater before posting it keeps repeated calls
                    // from starting a second chain on the time view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

	private void savePlaylist()
	{
        // The playlist travels through the manager's static slot, filled just before the SAVE
        // intent is sent.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.action.SAVE", null,
            this, Radio222232_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222232_playlist.json");

		Radio222232_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

    // Performs processing in response to an item click.
    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
            return;

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Prepares an item-specific context menu.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Builds the menu only for a valid position. Each entry's group id names the action (6
        // track info, 1 ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the
        // position, which onContextItemSelected reads back. The ringtone entry also needs a phone.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (canSetRingtone && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio222232_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
    public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Checked through the shared static checker with the "material" key.
		return parentChecker.check(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 50 is the return from the write-settings screen; the result code is not used,
        // canWriteSettings decides. Both pending values must still be set to continue.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestTarget != -1)
                    handleRingtoneRequest(pendingRequestCode, pendingRequestTarget);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestTarget = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

    // Handles clicks from the external controls defined in this activity.
    @Override
    public void onClick(View view)
    {
        // Handles the control bar. Play restarts the playlist's current track (index 0 without a
        // playlist) in the service; pause and stop forward the service's actions. Previous and
        // next go to the service when it holds this playlist; otherwise they only move the
        // playlist's own index and redraw the list.
        if (view != null)
        {
            int id = view.getId();
        	if (id == R.id.play)
        	{
        		if (audioService != null)
        		{
        			audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
	        		startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
        		}
        	}
        	else if (id == R.id.pause)
        	{
        		if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        	}
            else if (id == R.id.stop)
        	{
        		if (audioService != null)
	                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        	}
            else if (id == R.id.prev)
        	{
        	    if (isPlayingThisPlaylist())
                	startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        	    else
                {
                    if (playlist != null)
                    {
                        playlist.playPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        	}
            else if (id == R.id.next)
        	{
        	    if (isPlayingThisPlaylist())
                	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        	    else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
        	}
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle shuffle mode on or off.
                if (getPlayOrder() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    // The current order is read through getPlayOrder, so the toggle follows the
                    // stored mode when one is saved.
                    setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Rotate between OFF, Repeat One, and Repeat All.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first press sets ONE_TRACK.
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    } break;

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    } break;

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    } break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set when the menu was built; -1 marks entries that
        // are not per track and go to the superclass.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
            // the background fetch.
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
            } break;

            // Without the write-settings grant the request goes through the settings screen first;
            // handleRingtoneRequest then checks the storage permission.
            case 1: // ringtone
            {
                if (canSetRingtone)
                {
					if (canWriteSettings())
						handleRingtoneRequest(1, position);
					else
						requestWriteSettingsPermission(1, position);
                }
            } break;

            case 2: // notification sound
            {
                if (canSetNotification)
                {
                	if (canWriteSettings())
						handleRingtoneRequest(2, position);
					else
						requestWriteSettingsPermission(2, position);
                }
            } break;

            case 3: // alarm sound
            {
                if (canSetAlarm)
                {
                	if (canWriteSettings())
						handleRingtoneRequest(3, position);
					else
						requestWriteSettingsPermission(3, position);
                }
            } break;

            // Shares a text/plain description of the track through an ACTION_SEND intent.
            case 4: // share
            {
                if (!canShare)
                    break;

                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null)
                    {
                        String context = describeTrack(item1);
                        if (context.length() == 0)
                            context = getString(R.string.listening_to,
                                DefaultTitles.getTitle(this, listSelection));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, context);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (intent != null)
                    startActivity(intent);
            } break;

            // Download then play. A PendingIntent for AudioService's PLAY action carries the
            // position, player type 3, playlist id, manager action prefix, title and a second
            // PendingIntent that reloads the saved playlist, so the track can be started once the
            // download finishes. The bound cache service gets it directly, otherwise a DOWNLOAD
            // intent with AUTOPLAY true carries it. Live streams and non-cacheable items are
            // skipped.
            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Two RequestCodes.next() calls give the play and load pending intents
                        // different request codes, so they are not merged into one PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (current != null)
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", current.id);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio222232_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                        Intent loadIntent = Radio222232_PlaylistManager.newLoadIntent(this, "Radio222232_playlist.json");
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.downloadItem(audioItem.uri, false, true, pendingPlay);
                            else
                            {
                                Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                                intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            } break;

            // Plain download without playback; uses the bound cache service when present,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12: // download
            {
            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(position);
            		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
            		{
	            		if (audioCacheService == null)
	            		{
		            	    Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
		            	    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
		            		intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
		            		startService(intent);
	            		}
	            		else
	            			audioCacheService.download(audioItem.uri);
            		}
            	}
            } break;

            // Needs the bound cache service; without it nothing happens.
            case 13: // cancel download
            {
            	if (playlist != null && audioCacheService != null)
            	{
            		AudioItem audioItem = playlist.getItem(position);
            		if (audioItem != null)
            			audioCacheService.cancelDownload(audioItem.uri);
            	}
	        } break;

            // Groups 14 and 15 both play the track at position.
            case 14:
            case 15: // play
            {
				playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
            } break;

            case 16: // pause
            {
                // Pause applies only when the service holds this playlist and the position is
                // selectable; the action goes to the service as an intent.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
					playlist.canSelect(position))
                {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
                }
            } break;

            case 17: // stop
            {
                // Stop follows the same conditions as pause.
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
					playlist.canSelect(position))
                {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
                }
            } break;

            case 18: // reset
            {
                // Resets service playback only when the service holds this playlist; in either
                // branch the cache service, if bound, records a size of 0 for the track's file,
                // and the list is redrawn when anything changed.
                if (audioService != null && playlist != null)
                {
    	            boolean changed = false;
    	            if (playlist.matches(audioService.getPlaylist()) && playlist.canSelect(position))
    	            {
    					audioService.playerType = 3;
    					audioService.setAutoStart(false);
    		            audioService.resetPlayback();
    		            if (audioCacheService != null)
    			            audioCacheService.setItemSize(playlist.getFileName(position), 0);
    		            changed = true;
    	            }
    	            else if (audioCacheService != null)
    	            {
    		            audioCacheService.setItemSize(playlist.getFileName(position), 0);
    		            changed = true;
    	            }

    	            if (changed)
    	            {
    		            RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		            if (adapter != null)
    			            adapter.notifyDataSetChanged();
    	            }
                }
            } break;

            // Deletes the cached file through the bound cache service, or by a DELETE intent when
            // unbound.
            case 19: // delete from cache
            {
            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(position);
            		if (audioItem != null)
            		{
            			if (audioCacheService == null)
		            	{
		            	    Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
		            	    intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
		            		startService(intent);
		            	}
		            	else
		            		audioCacheService.deleteItem(audioItem.uri);
		            }
            	}
            } break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
	    // Order matters: the controls are inflated before the buttons are looked up, the list and
	    // layout manager exist before updateListAdapter runs, and saved state is restored before
	    // deciding how to load the playlist.
	    super.onCreate(savedInstanceState);

	    broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio222232_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id given in radio_controls instead of taking
            // the stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check if there's a saved track info.
        boolean trackInfoShowing;
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing track info, which makes the playlist
            // load below use a max age of 0.
            if (pendingTrack != null)
                trackInfoShowing = true;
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

            // The refresh indicator flags survive recreation so the options menu is rebuilt as
            // before.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            trackInfoShowing = false;

        Intent intent = getIntent();
        // Only a fresh start reads the auto-play extra, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the list. On a fresh start the flags are computed here because there is no
        // saved state to restore them from.
        if (Radio222232_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Loading or expanding is in progress; the list gets updated when it's finished.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.wasExpanded(this,
			        R.array.Radio222232_track_types,
	                R.array.Radio222232_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio222232_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }
        else
        {
            playlistExpandable = Playlist.wasExpanded(this,
                R.array.Radio222232_track_types,
                R.array.Radio222232_track_files);
            if (playlistExpandable)
            {
                // Ask the PlaylistManager service to load the Radio222232 playlist.
                needRefresh = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoShowing ? 86400000L : 0L);
            }
            else
            {
                // Set up the playlist from the list of items.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist, tying both ways of building the list to
                // one playlist.
                builder.key = "Radio222232/radio_playlist_34";
                Playlist.PlaylistExpander withItems = builder.addTracks(this,
                    R.array.Radio222232_track_files,
                    R.array.Radio222232_track_titles,
                    R.array.Radio222232_track_descriptions,
                    R.array.Radio222232_track_types);
                withItems.source = Playlist.PlaylistSource.AUTOMATIC;
                withItems.order = getPlayOrder();
                withItems.repeat = Playlist.RepeatMode.OFF;
                withItems.ownerClass = getClass().getName();
                playlist = withItems.build();

                // If the service is already bound, updateListAdapter also handles auto-play here.
                updateListAdapter();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and show the ad for this activity.
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyToolbarTheme to take the primary color from the theme.
		applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Managed dialogs: showDialog creates each id once through this method and calls
        // onPrepareDialog before every show, while removeDialog drops the instance so it is
        // created again. Dialog 2 shows track info, dialog 3 is an indeterminate progress dialog
        // whose cancel stops the running task.
        switch (id)
        {
            case 2: // track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .a().setView(trackInfoView)
                    .a(new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            } break;

            case 3: // progress while getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling only acts while a task is running; it also drops the pending
                        // track so a recreation does not restart the fetch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is pinned to the toolbar with an icon when sharing from the menu is on,
        // and removed otherwise.
        if (canShareFromMenu)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh entry is kept only when needRefresh is set; a pending indicator start is
        // replayed now that the entry exists.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshIndicator();
        }
        else
        {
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
        // The blinker is stopped and the info task cancelled so neither touches the activity after
        // destruction.
        blinker.stop();
        // Cancel any asynchronous update tasks that may be running.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

		super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ok = true;
        // For the shuffle entries and unknown ids ok ends up false, so the superclass also sees
        // the item.
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            } break;

            case R.id.refresh:
            {
                saveListState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
            } break;

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    ok = false;
            } break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    ok = false;
            } break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    ok = false;
            } break;

            case R.id.share:
            {
                // With an active service the text is listening_to with the current title (skipped
                // when empty or the no-track string), plus the URI when the item shows it;
                // otherwise the playlist's current item through describeTrack; if still empty, the
                // default title for listSelection.
                String message = "";
                if (audioService != null && audioService.isActive())
                {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUriShown())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = describeTrack(playlist.getCurrentItem());

                if (message.length() == 0)
                    message = getString(R.string.listening_to, DefaultTitles.getTitle(this, listSelection));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
            } break;

            case R.id.shuffle_mode_off:
            {
                setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
                ok = false;
            } break;

            case R.id.shuffle_mode_on:
            {
                setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
                ok = false;
            } break;

            case R.id.stop:
            {
            	if (audioService != null)
            		startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } break;

            default:
                ok = false;
        }

        return ok || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list position is saved on every pause, so it is current when the activity is stopped
        // or recreated.
        saveListState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2: // track info
            {
                // Nothing is filled unless the dialog is meant to be shown and its view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0)
                        textView.setText(getString(R.string.track_has_no_title));
                    else
                        textView.setText(trackInfoTitle);
                }

                { // scoping block:
                    // Each of the artist, album, year, status and description sections shows its
                    // heading, divider line and text only for a non-empty value and hides all
                    // three otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                { // scoping block:
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                { // scoping block:
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                { // scoping block:
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                { // scoping block:
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Adjust the scroll position.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the new text is laid out;
                                // ScrollView clamps scrollTo to the content height present at the
                                // time of the call.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            } break;

            case 3: // progress while getting track info
            {
                // Starts the info fetch for pendingTrack. Live streams use StreamInfoTask when the
                // URI differs from lastErrorHtml and otherwise show the item without stream info.
                // Assets use AssetInfoTask on a file descriptor, other items HtmlInfoTask on the
                // URI; the progress dialog stays until the listener posts the result.
                if (pendingTrack != null)
                {
                    final AudioItem item = pendingTrack;
                    if (item.type.isLiveStream())
                    {
                        if (hasNewHtml(item.uri))
                        {
                            pendingTrack = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfoReady(final StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }

                    pendingTrack = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                    {
                        @Override
                        public void onTrackInfoReady(final StreamInfo info)
                        {
                            // Cleared before posting, so cancelling the progress dialog no longer
                            // finds the finished task.
                            pendingTrack = null;
                            trackInfoTask = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        // A null info, which the error callbacks also pass, shows
                                        // the item's own fields.
                                        if (info == null)
                                        {
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                        }
                                        else
                                        {
                                            // Each field falls back to the item's value only when
                                            // the info value is an empty string; a null info value
                                            // is kept, and onPrepareDialog hides that row. For
                                            // example info.artist "" with item.artist "Band" shows
                                            // "Band".
                                            String newTitle = info.getStreamTitle();
                                            if (newTitle != null && newTitle.length() == 0)
                                                trackInfoTitle = item.title;
                                            else
                                                trackInfoTitle = info.getStreamTitle();

                                            String newArtist = info.artist;
                                            if (newArtist != null && newArtist.length() == 0)
                                                trackInfoArtist = item.artist;
                                            else
                                                trackInfoArtist = info.artist;

                                            String newAlbum = info.album;
                                            if (newAlbum != null && newAlbum.length() == 0)
                                                trackInfoAlbum = item.album;
                                            else
                                                trackInfoAlbum = info.album;

                                            String newYear = info.year;
                                            if (newYear != null && newYear.length() == 0)
                                                trackInfoYear = item.year;
                                            else
                                                trackInfoYear = info.year;

                                            String newDescription = item.description;
                                            if (newDescription != null && newDescription.length() == 0)
                                                trackInfoDescription = item.description;
                                            else
                                                trackInfoDescription = item.description;
                                        }
                                        // Tracks handled here get no status block.
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        public void errorFormatting(final StreamInfo info)
                        {
                            onTrackInfoReady(null);
                        }

                        public void errorFileNotFound()
                        {
                            onTrackInfoReady(null);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
							// The playlist folder is prefixed when set: folder "radio" and uri
							// "a.mp3" open "radio/a.mp3".
							String assetUri = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder))
								assetUri = assetFolder + "/" + assetUri;
                            task.execute(getAssets().openFd(assetUri));
                            // The background task updates the UI when it's finished.
                            return;
                        }
                        catch (IOException e)
                        {
                            // When openFd fails, for instance on a missing or compressed asset,
                            // the dialog shows the item's own title and description instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    else
                    {
                        HtmlInfoTask task = new HtmlInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);

                        // The ProgressDialog stays until the background task is finished.
                    }
                }
                else
                {
                    // No track is pending, so the progress dialog is removed; posting lets the
                    // current show finish first.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
            } break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are those handleRingtoneRequest passes; on a grant the stored target
        // position is used. The pending values are cleared afterwards for every code, including
        // denials.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRequestTarget = -1;
    }

	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only PlaylistManager-backed lists are refreshed on restart: an EXPANDED status repeats
        // the expansion, SAVED reloads with a 24-hour max age.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Radio222232_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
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
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Always call the superclass so it can save the view hierarchy state.
        super.onSaveInstanceState(outState);

        // Stored under the keys onCreate reads back; the pending track is stored only while a
        // fetch runs, and the dialog's scroll offset only while the dialog is shown.
        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Contents of the track info dialog.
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

	    playerMode = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent carrying player type 3; bindRequested keeps a second bind from
        // starting while this one is pending, and onServiceConnected finishes the setup.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
			Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
	        intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so they only see broadcasts sent inside this
        // app.
        if (audioReceiver == null)
        {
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

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                    broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                    broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Refreshes the controls in case the service was already bound before this start.
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist unless the PlaylistManager is busy with it.
        if (playlistExpandable && !Radio222232_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Cancel any asynchronous update tasks that may be running.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect the AudioService binding.
        if (serviceBound)
        {
        	// Unbinds only when bound; both flags are reset so the next onStart binds again.
        	unbindService(playerConnection);
        	serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the progress chain on the time view; the cached title view and seek bar are
        // dropped so they are looked up again, and the null trackTitleView makes
        // updateNowPlayingUi reload the title.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;

        stopRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary)
    {
        // A swatch primary of -1 leaves the control bar background as it is; the secondary value
        // goes to applyToolbarTheme, where -1 means take the color from the theme.
        if (primary != -1)
        {
            toolbarColor = primary;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(secondary);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // BroadcastReceiver for messages from the SetRingtoneService.
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handles messages from the PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Reacts to the PlaylistManager's broadcasts; the loaded and expanded branches replace
            // the activity's playlist with the one in the manager's static slot.
            if ("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service held nothing or
                // a list matching the old one, in which case the service is handed the new
                // instance as well.
                boolean wereEqual = audioService != null &&
	                (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Every delivered playlist starts with repeat off and the order from preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playOrder = getPlayOrder();

                Playlist loaded = Radio222232_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playOrder;

                    syncServicePlaylist(playlist);

                    updateListAdapter();
	                // Saving right after a load writes the list back with the order and repeat
	                // mode just applied.
	                savePlaylist();

                    if (wereEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Didn't find a saved playlist, so expand from the compiled-in list.
                expandPlaylist();
            }
            else if ("com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded branch except that the list is not saved here, and the
                // refresh indicator is stopped at the end.
                boolean wereEqual = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playOrder = getPlayOrder();
                Playlist loaded = Radio222232_PlaylistManager.getLoadedPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playOrder;

                    syncServicePlaylist(playlist);

                    updateListAdapter();

                    if (wereEqual)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshIndicator();
            }
            else if (!"com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "com.galrara.ritmo957cubaton.Radio222232.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches here; its STATUS extra names a PlaylistStatus
                // constant, and valueOf throws for unknown text. Only ERROR_EXPANDING has an
                // effect.
                String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            // Stop the "Refresh" icon indicator in the menu bar.
                            stopRefreshIndicator();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // BroadcastReceiver for messages from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Messages are dropped while the service holds another playlist, so another screen's
            // playback does not change these controls.
            if (!isPlayingThisPlaylist())
                return;             // messages from another Playlist

            if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or unknown, so the service must always
                // send a valid AudioService.PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                // Preparing and Playing show pause and stop the blinking; Stopped resets the seek
                // bar and time to 0:00, shows play and blanks the title unless it already reads no
                // track; Paused shows play and starts the blinking time. After any state the list
                // is redrawn so row states follow.
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                    } break;

                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                    } break;

                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    } break;

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                    } break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no-track string; while stopped, a text arriving when
                // the title shows something other than no track is replaced by an empty title.
                String title = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

	// Brings the cache states of the playlist's items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * The activity whose playlist and services are examined; it is read from the background
		 * thread.
		 */
		Radio222232 activity;

		/**
		 * Runs off the main thread and returns true when any cache state changed. With a service,
		 * each track's cache record is checked against the file system and the player: finished or
		 * DOWNLOADED items are confirmed or reset, QUEUED ones started when online, PLAYING or
		 * STREAMING ones that are not the service's current track set to STOPPED, and the current
		 * track set to its live state. Without a service only the file checks run.
		 */
		@Override
		protected final Object doInBackground(Object... args)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean isOnWifi = NetworkState.isWifi();
				boolean isOnNetwork = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

					// The currently playing track, or a blank AudioItem for another playlist.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;
						// When another playlist is playing, currentItem is an empty item, so no
						// track here counts as current.
						boolean isCurrentItem = audioItem.isSameTrack(currentItem);

						if (activity.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							// The file is looked for only when NetworkState.isWifi() is true;
							// otherwise stillDownloaded stays false and a finished item is marked
							// unfinished.
							if (cacheItem.finished)
							{
								// The whole file was downloaded. See if it is still there.
								boolean stillDownloaded = false;
								if (isOnWifi && activity.audioCacheService != null &&
									cacheItem.path != null && cacheItem.path.length() > 0)
								{
									String fullPath = activity.audioCacheService.getItemPath(cacheItem.path);
									File file = new File(fullPath);
									if (file.exists())
										stillDownloaded = true;
								}
								if (!stillDownloaded)
								{
									activity.audioCacheService.setItemFinished(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean stillDownloaded = false;
								if (isOnWifi && activity.audioCacheService != null &&
									cacheItem.path != null && cacheItem.path.length() > 0)
								{
									String fullPath = activity.audioCacheService.getItemPath(cacheItem.path);
									File file = new File(fullPath);
									if (file.exists())
										stillDownloaded = true;
								}
								if (stillDownloaded)
									activity.audioCacheService.setItemFinished(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								changed = true;
							}

							// The state comes from the record fetched before the updates above.
							CacheItem.CacheState cacheState = cacheItem.state;
							// QUEUED downloads start when any network is connected, skipping live
							// streams and non-cacheable items; PLAYING or STREAMING records that
							// are not the service's current track become STOPPED.
							if (isOnNetwork && cacheState == CacheItem.CacheState.QUEUED)
							{
								// Kick off the queued download.
								if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									activity.audioCacheService.download(audioItem.uri);
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING ||
								cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem))
							{
								// Not the track the AudioService is playing.
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// If this is the current item, set state to PLAYING, STREAMING or PAUSED.
						if (isCurrentPlaylist && isCurrentItem)
						{
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and left as it is otherwise.
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// No AudioService: only check the downloaded files.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null)
							continue;
						String uri = audioItem.uri;
						if (activity.audioCacheService.containsItem(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							boolean stillDownloaded = false;
							if (isOnWifi && activity.audioCacheService != null &&
								cacheItem.path != null && cacheItem.path.length() > 0)
							{
								String fullPath = activity.audioCacheService.getItemPath(cacheItem.path);
								File file = new File(fullPath);
								if (file.exists())
									stillDownloaded = true;
							}
							// In this branch a finished item whose file is still found, or a
							// record not in DOWNLOADED, is left alone and does not count as a
							// change.
							if (cacheItem.finished)
							{
								if (stillDownloaded)
									continue;
								activity.audioCacheService.setItemFinished(uri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (stillDownloaded)
									activity.audioCacheService.setItemFinished(uri, true);
								else
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService acs = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean from doInBackground is unboxed here; the list is redrawn only for a run
			// that completed, changed something and still has a list view.
			boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
