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
 * Acts as the click listener for the transport buttons and as the adapter's listener for row taps
 * and row context menus, so the adapter and the buttons all call back into this activity.
 */
public class Radio222226 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Holds the playlist rows; its adapter is created once in refreshList and afterwards only has
	 * its playlist swapped.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the first
	 * visible row.
	 */
	protected LinearLayoutManager layoutManager;

	private PlaylistLoader activeTask;

	/* These constants identify the request codes for asynchronous invocation of a permission dialog
	 * subsequent to an activity result or user selection.
	 */
	private static final int REQUEST_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;
	/**
	 * Kept apart from the values 1 to 3 so onActivityResult can tell a return from the system
	 * write-settings screen apart from a storage permission result.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
	/** REQUEST_PERMISSION_RINGTONE - REQUEST_PERMISSION_ALARM_SOUND */
	private int pendingRequestCode = -1;

	/** Track index of the selected context menu item, for use after permission is granted */
	private int pendingRequestType = -1;

	/**
	 * Set in onServiceConnected and cleared in onDestroy; nearly every path null-checks it because
	 * broadcasts and clicks can arrive before the binding connects.
	 */
	private AudioService audioService;
	/**
	 * Passed to DefaultTitles.getTitle to build the fallback share text when no track description
	 * is available.
	 */
	int sourceIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
	private Playlist playlist;
	/**
	 * Default tint until applyThemeColors resolves a color from the toolbar theme or from the
	 * palette swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;

	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before bindService is called so a second onStart does not bind again while the first
	 * binding is still pending.
	 */
	private boolean serviceBinding = false;
	/**
	 * These four flags decide which context menu entries onCreateTrackContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as a toolbar action or
	 * removed from the menu.
	 */
	private boolean shareActionVisible = false;
	/**
	 * Flipped on each blinker tick to alternate the time view between visible and invisible.
	 */
	private boolean titleVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * The display rotation read in onCreate, or -1 when no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * consumed either by refreshList or by onServiceConnected, whichever runs first with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to be played once both the playlist and the service are ready; cleared
	 * whenever that play is attempted.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh menu item while the options menu shows it, otherwise null; startRefreshProgress
	 * needs it to expand the item's action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the menu existed, so onCreateOptionsMenu
	 * can start it; it is also carried across recreation in the saved state.
	 */
	private boolean progressWhenReady;
	/**
	 * True while the track info dialog (id 2) is meant to be showing; its dismiss and cancel
	 * listeners reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * These strings hold the content of the track info dialog and are written to and read from the
	 * saved state so the dialog survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched under the progress dialog (id 3); it is saved across
	 * recreation so the fetch can start again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private LocalBroadcastManager broadcastManager;
	private BlinkTimer titleBlinker;
	private String statusText;
	private boolean playlistExpandable;
	private boolean needRefreshAction;
	/**
	 * The last stream URI recorded as giving no usable info page; isNewHtml compares against it so
	 * the stream fetch is skipped for that URI. Volatile because fetch listeners may touch it off
	 * the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The inflated content of the track info dialog, kept so onPrepareDialog and
	 * onSaveInstanceState can reach its child views.
	 */
	private View trackInfoView;
	/**
	 * The palette color last applied to the music controls background.
	 */
	private int toolbarColor;
	private static boolean firstLaunch = true;
	/**
	 * One checker shared by all instances, consulted by isParentReachable.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Created with the activity, so it posts onto the main thread; the track info code uses it to
	 * move dialog work off fetch callbacks.
	 */
	private final Handler handler = new Handler();

	private AudioCacheService audioCacheService;
	/**
	 * True while the AudioCacheService binding is connected.
	 */
	private boolean cacheBound;

	/**
	 * The blink runnable shows the view when titleVisible is true and hides it otherwise, then
	 * flips the flag; starting from false, the first tick hides the time text, the second shows
	 * it, and so on until the blinker is stopped.
	 */
	public Radio222226() {
		titleBlinker = new BlinkTimer(new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
					titleVisible = !titleVisible;
				}
			}
		});
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio222226_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Class names of the activities this screen may return to, read from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Delegates to the shared checker with a fixed style key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	/**
	 * Builds the controls and list, restores saved track-info and status state, then either builds
	 * the playlist from resources right away or starts or waits for the playlist manager, and
	 * finally loads the ad and applies theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio222226_activity_title);

		// The controls come from a ViewStub; with NO_ID the inflated root keeps the id from its
		// own layout, and the stub is hidden when inflation yields nothing.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not already cached and each listener is attached only if
		// the view exists, so layouts without a button still work.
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

		// Not null-checked: the layout must contain R.id.recycler or the next line throws.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // The recycler has fixed width & height

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfo = false;
		// A pending track-info item counts as showing track info, which later makes the playlist
		// load accept no cached age.
		if (savedInstanceState != null) {
			trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved status text back on the title view right away keeps it from
			// blinking empty until the service reports again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		// Extras are read only on a fresh launch, so a rotation does not replay the autoplay
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is idle: an expandable playlist is loaded with a maximum age of
		// 86400000 ms (24 × 60 × 60 × 1000, one day), or 0 when track info is showing or pending;
		// otherwise the playlist is built synchronously from the four resource arrays and shown at
		// once.
		if (!Radio222226_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.wasExpanded(this,
				R.array.Radio222226_track_types, R.array.Radio222226_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = (!showingTrackInfo && !trackInfo ? 86400000L : 0L);
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key is used by expandPlaylist, so both paths describe the same
				// playlist.
				expander.key = "Radio222226/radio_playlist_28";
				Playlist.PlaylistExpander resourceExpander = expander
					.addTracks(this,
						R.array.Radio222226_track_files,
						R.array.Radio222226_track_titles,
						R.array.Radio222226_track_descriptions,
						R.array.Radio222226_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				// The saved shuffle preference wins over any default; see getPlaylistMode.
				resourceExpander.order = getPlaylistMode();
				resourceExpander.repeat = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClass = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// While the manager is busy, only a fresh launch recomputes the expandable flag; a
			// restored instance keeps the values read from the bundle, and a running expansion
			// shows the refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.wasExpanded(this,
					R.array.Radio222226_track_types, R.array.Radio222226_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio222226_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, contentLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColors to take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, giving up on it if older than
	 * maxAgeMillis; the outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts
	 * an expansion instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final String ACTION = "com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.action.LOAD";
		Intent intent = new Intent(ACTION, null, this, Radio222226_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222226_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Loads the ad into the same container again once the base class reports a delayed ad is
	 * ready.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, contentLayout);
	}

	@Override
	public void onTrackClicked(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The view is looked up lazily and the call does nothing when the layout has no time view.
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
	 * statusText is recorded even when no title view exists, so the text is still saved with the
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Pause is shown only when playing and the service holds this activity's playlist; if the
	 * service plays a different playlist, this screen keeps showing Play.
	 */
	private void updateTransportButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The share item is either forced onto the toolbar with its icon or removed; the refresh item
	 * is kept only when needRefreshAction is set, and a progress request made before the menu
	 * existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionVisible) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shuffle cases leave handled false, so the base class also sees them; repeat cases count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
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
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.share:
			// Share text prefers the service's current title (unless it is the no-track text),
			// then appends the item's URI if the item shows it; when the service is idle, the
			// activity's current item is described instead.
			String nowPlayingText = "";
			String sharedText;
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getCurrentTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUriShown()) {
					if (nowPlayingText.length() > 0) nowPlayingText = nowPlayingText + " ";
					nowPlayingText = nowPlayingText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = describeTrack(playlist.getCurrentItem());
			}
			// Falls back to a listening-to sentence built from the default title when nothing else
			// produced text.
			sharedText = nowPlayingText.length() == 0
				? getString(R.string.listening_to, DefaultTitles.getTitle(this, sourceIndex)) : nowPlayingText;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the expansion replaces the list so it can be
			// restored afterwards.
			saveScrollPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Binds AudioService with the START action and player type 3, then registers receivers for
	 * service, ringtone and playlist manager broadcasts; each registration is skipped if its
	 * receiver already exists, and onStop clears them so the next onStart registers again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
			filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Refreshes buttons and time now for the case where the service was already bound.
		updatePlaybackUi();
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * service call, because the intent carries only the file name.
	 */
	private void savePlaylist() {
		final String ACTION_SAVE = "com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.action.SAVE";
		Intent intent = new Intent(ACTION_SAVE, null, this, Radio222226_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222226_playlist.json");
		Radio222226_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels cache syncing,
	 * unbinds the service, unregisters every receiver and stops the progress ticker.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio222226_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		// Clearing these cached views makes the next updatePlaybackUi or state change look them up
		// again and refresh the title.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * A palette color of -1 means no swatch, so only the mode color is applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int modeColor) {
		if (paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(modeColor);
	}

	/**
	 * The scroll position is saved on every pause so restoreScrollPosition can reuse it after the
	 * list is rebuilt.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * On returning to a stopped activity with an expandable playlist, the manager's last status
	 * decides the next step: EXPANDED runs the expansion again, SAVED reloads the file with a
	 * one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio222226_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long oneDayMillis = 86400000L;
				loadPlaylist(oneDayMillis);
			}
		}
	}

	/**
	 * Marks that the instance is being kept for a configuration change; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Id 2 is the track info dialog built on trackInfoView, whose close and cancel both clear
	 * showingTrackInfo; id 3 is the indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
		case 3:
			ProgressDialog pDialog = new ProgressDialog(this);
			dialog = pDialog;
			pDialog.setMessage(getString(R.string.getting_track_info));
			pDialog.setIndeterminate(true);
			// Cancelling the progress stops the fetch and removes the dialog, so the next
			// showDialog(3) creates a fresh one and onPrepareDialog starts a new fetch.
			pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The dialog's scroll offset is read only while it is showing; the other track-info fields and
	 * flags are stored every time so onCreate can rebuild the screen.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Stops the blinker and any info fetch before the activity goes away, so no callback runs
	 * against a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		titleBlinker.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the track index, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a device with telephony; isPhoneCapable treats a missing
		// telephony service as capable.
		if (ringtoneAllowed && isPhoneCapable()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on group id and treats the item id as the track index; any item id other than -1
	 * in a known group returns true, while unknown groups and id -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() != -1) {
			Intent intent;
			switch (menuItem.getGroupId()) {
			case 1:
				// The sound actions first need permission to change system settings; without it
				// the user is sent to the settings screen and the request resumes in
				// onActivityResult.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						assignWithPermission(REQUEST_PERMISSION_RINGTONE, menuItem.getItemId());
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_RINGTONE, menuItem.getItemId());
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						assignWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, menuItem.getItemId());
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, menuItem.getItemId());
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						assignWithPermission(REQUEST_PERMISSION_ALARM_SOUND, menuItem.getItemId());
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_ALARM_SOUND, menuItem.getItemId());
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItem.getItemId());
						if (audioItem != null) {
							String nowPlayingText = describeTrack(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, DefaultTitles.getTitle(this, sourceIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(menuItem.getItemId());
					if (audioItem != null) {
						// The progress dialog's onPrepareDialog reads pendingTrackInfoItem and
						// starts the fetch, so the item must be set before showDialog.
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			default:
				switch (menuItem.getGroupId()) {
				// Groups 11 to 19 are cache and playback actions; 11 downloads a non-live
				// cacheable track and attaches a PendingIntent that starts playback of that index
				// once the download completes.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItem.getItemId());
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Two separate request codes keep the autoplay and playlist-load
							// PendingIntents distinct from each other and from earlier ones.
							int requestCode = RequestCodes.next();
							Playlist thisPlaylist = playlist;
							String trackTitle = audioItem.title;
							Intent autoplayIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY",
								null, this, AudioService.class);
							autoplayIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
								menuItem.getItemId());
							autoplayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
							if (thisPlaylist != null) {
								autoplayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", thisPlaylist.id);
							}
							autoplayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
								Radio222226_PlaylistManager.getPackagePrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoplayIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", trackTitle);
							}
							Intent loadIntent = Radio222226_PlaylistManager.createLoadIntent(this,
								"Radio222226_playlist.json");
							autoplayIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayPendingIntent = PendingIntent.getService(
								this, requestCode, autoplayIntent, 0);
							if (autoplayPendingIntent != null) {
								// The bound cache service is used directly when available;
								// otherwise the same request goes through a DOWNLOAD service
								// intent.
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true, autoplayPendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT",
										autoplayPendingIntent);
									startService(cacheIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Downloads without autoplay, directly or through a DOWNLOAD intent when the cache
				// service is not bound.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItem.getItemId());
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
								startService(cacheIntent);
							} else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the action is silently
				// ignored.
				case 13: // Cancel a download that hasn't finished
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(menuItem.getItemId());
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(menuItem.getItemId());
					getEventPrefix();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service holds this playlist and the index is
				// selectable, so they never control another screen's playback.
				case 16:
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(menuItem.getItemId())) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(menuItem.getItemId())) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this,
								audioService.getClass()));
					}
					break;
				// Resets playback if the service is on this playlist and zeroes the stored size of
				// the item's cache entry, then redraws the list when anything changed.
				case 18:
					if (audioService != null && playlist != null) {
						boolean doNotify = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(menuItem.getItemId())) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.resetPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getFileName(menuItem.getItemId()), 0);
							}
							doNotify = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getFileName(menuItem.getItemId()), 0);
							doNotify = true;
						}
						if (doNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the item's cached copy, directly or through a DELETE service intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(menuItem.getItemId());
						if (audioItem != null) {
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Play hands this playlist to the service and starts the current index, or 0 with no playlist;
	 * previous and next go to the service when it plays this playlist and otherwise only move the
	 * local selection and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.playPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist mode it starts
			// from getPlaylistRepeat, which is OFF, so the first tap turns on repeat of the
			// current song.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getPlaylistRepeat()) {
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

	/**
	 * Id 2 copies the stored track-info fields into the dialog; id 3 starts the fetch that later
	 * fills those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2: // Track info
			// For each optional field the heading, the separator line and the value are shown
			// together when the value is non-empty and all hidden otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View vwLabel = trackInfoView.findViewById(R.id.artist_heading);
				View vwFill = trackInfoView.findViewById(R.id.artist_line);
				TextView tvValue = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (vwLabel != null) vwLabel.setVisibility(View.VISIBLE);
					if (vwFill != null) vwFill.setVisibility(View.VISIBLE);
					if (tvValue != null) {
						tvValue.setText(trackInfoArtist);
						tvValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (vwLabel != null) vwLabel.setVisibility(View.GONE);
					if (vwFill != null) vwFill.setVisibility(View.GONE);
					if (tvValue != null) tvValue.setVisibility(View.GONE);
				}
				vwLabel = trackInfoView.findViewById(R.id.album_heading);
				vwFill = trackInfoView.findViewById(R.id.album_line);
				tvValue = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (vwLabel != null) vwLabel.setVisibility(View.VISIBLE);
					if (vwFill != null) vwFill.setVisibility(View.VISIBLE);
					if (tvValue != null) {
						tvValue.setText(trackInfoAlbum);
						tvValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (vwLabel != null) vwLabel.setVisibility(View.GONE);
					if (vwFill != null) vwFill.setVisibility(View.GONE);
					if (tvValue != null) tvValue.setVisibility(View.GONE);
				}
				vwLabel = trackInfoView.findViewById(R.id.year_heading);
				vwFill = trackInfoView.findViewById(R.id.year_line);
				tvValue = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (vwLabel != null) vwLabel.setVisibility(View.VISIBLE);
					if (vwFill != null) vwFill.setVisibility(View.VISIBLE);
					if (tvValue != null) {
						tvValue.setText(trackInfoYear);
						tvValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (vwLabel != null) vwLabel.setVisibility(View.GONE);
					if (vwFill != null) vwFill.setVisibility(View.GONE);
					if (tvValue != null) tvValue.setVisibility(View.GONE);
				}
				vwLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
				vwFill = trackInfoView.findViewById(R.id.shoutcast_line);
				tvValue = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (vwLabel != null) vwLabel.setVisibility(View.VISIBLE);
					if (vwFill != null) vwFill.setVisibility(View.VISIBLE);
					if (tvValue != null) {
						tvValue.setText(trackInfoShoutcast);
						tvValue.setVisibility(View.VISIBLE);
					}
				} else {
					if (vwLabel != null) vwLabel.setVisibility(View.GONE);
					if (vwFill != null) vwFill.setVisibility(View.GONE);
					if (tvValue != null) tvValue.setVisibility(View.GONE);
				}
				vwLabel = trackInfoView.findViewById(R.id.description_heading);
				vwFill = trackInfoView.findViewById(R.id.description_line);
				tvValue = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (vwLabel != null) vwLabel.setVisibility(View.VISIBLE);
					if (vwFill != null) vwFill.setVisibility(View.VISIBLE);
					if (tvValue != null) {
						tvValue.setText(trackInfoDescription);
						tvValue.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling earlier would have no content height to move within.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (vwLabel != null) vwLabel.setVisibility(View.GONE);
					if (vwFill != null) vwFill.setVisibility(View.GONE);
					if (tvValue != null) tvValue.setVisibility(View.GONE);
				}
			}
			break;
		case 3: // Progress dialog while getting Track Info
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream whose URI equals lastBadHtml gets an empty info dialog at once;
				// other streams are queried by StreamInfoTask.
				if (item.type.isLiveStream()) {
					if (!isNewHtml(item.uri)) {
						showTrackInfo(item, StreamInfo.empty());
						return;
					}
					pendingTrackInfoItem = item;
					Radio222226StreamInfoListener streamInfoListener = new Radio222226StreamInfoListener(this, item);
					StreamInfoTask task = new StreamInfoTask(streamInfoListener);
					trackInfoTask = task;
					task.execute(new String[]{item.uri});
				} else {
					pendingTrackInfoItem = item;
					Radio222226TrackInfoListener trackInfoListener = new Radio222226TrackInfoListener(this, item);
					String src;
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(trackInfoListener);
						trackInfoTask = task;
						try {
							src = item.uri;
							// Asset paths are relative to the playlist folder when one is set, so
							// a folder "radio" and URI "a.mp3" open "radio/a.mp3".
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								src = folder + "/" + src;
							}
							AssetFileDescriptor afd = getAssets().openFd(src);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Radio222226AssetErrorRunnable(this, item));
							}
						}
					} else {
						HtmlInfoTask task = new HtmlInfoTask(trackInfoListener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, such as after a cancelled fetch, clearing is posted
				// instead of done while the dialog is being prepared.
				if (handler != null) {
					handler.post(new Radio222226ClearTrackInfoRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Creates the adapter on first call and only swaps its playlist afterwards, restores the
	 * scroll position, then honors one autoplay request.
	 */
	private void refreshList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio222226));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Reads as isPreparing() || (isPaused() && !samePlaylist): a service paused on
				// this same playlist is left alone, while one paused on another playlist is taken
				// over.
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The explicit track is cleared even when it was not played, so it is tried at
				// most once; with neither request the method returns before touching
				// autoPlayPending.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Marks the track current, then sends PLAY only if the adapter has an item at that index and
	 * the service is bound; clearing trackTitleView makes updatePlaybackUi fetch the new title.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
			intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			// When not yet bound, binding with the play intent lets onServiceConnected update the
			// UI once it arrives.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Only acts while the service holds this playlist; a position of -1 is shown as 0:00, and the
	 * one-second ticker is restarted after removing any pending tick so only one chain runs.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTime("0:00");
			}
			updateTransportButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 apps hold this permission from installation, so the check is true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the pending action, then offers the system write-settings screen for this package; a
	 * decline or cancel clears the pending values, and a return from the screen goes to
	 * onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRequestType = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRequestType = -1;
				}
			});
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * False for a missing service or an empty file name; otherwise it checks the file at the path
	 * the cache service gives for that name.
	 */
	static boolean isCacheFilePresent(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Empty or null messages are ignored so no blank toast appears.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast == null) return;
			}
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other value throws, and callers pass
	 * only the three types here.
	 */
	private String typeLabel(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resourceId);
	}

	/**
	 * Private preferences holding PLAYLIST_MODE and REPEAT_MODE for this screen.
	 */
	private SharedPreferences getSettings() {
		final String PREFS_NAME = "com.galrara.ritmo957cubaton.AudioActivity";
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies the order to both the activity's and the service's playlist, then stores its name
	 * with commit, which writes synchronously so getPlaylistMode sees it at once.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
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
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its name; the toast is
	 * shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences settings = getSettings();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A stored name wins; otherwise the order comes from the local playlist, then the service,
	 * then SEQUENTIAL. valueOf throws if the stored name matches no constant.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder order = null;
		String savedMode = getSettings().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			order = Playlist.PlaylistOrder.valueOf(savedMode);
		}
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
	 * Always OFF.
	 */
	private static Playlist.RepeatMode getPlaylistRepeat() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * With -1 the text color of the toolbar theme becomes the accent, and stays unchanged if the
	 * theme attribute resolves to 0; any other value is used directly. The play, pause and stop
	 * icons and both texts are then tinted.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		toolbarTextColor = accentColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, themeId), accentColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Only the write-settings return is handled here; if permission was granted, the stored action
	 * continues to the storage permission step, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				// Perform the write operation
				if (pendingRequestCode != -1 && pendingRequestType != -1) {
					assignWithPermission(pendingRequestCode, pendingRequestType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An empty grantResults, as when the request is interrupted, is treated as denied; the pending
	 * values are cleared after every outcome, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_PERMISSION_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				assignAudio(pendingRequestType, RingtoneManager.TYPE_ALARM);
			}
			break;
		case REQUEST_PERMISSION_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				assignAudio(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				assignAudio(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

	/**
	 * Checks external storage write permission: if missing, either a rationale dialog leads to the
	 * request or the request is made directly, and the result returns to
	 * onRequestPermissionsResult with the same code; if already granted, the sound is assigned
	 * now.
	 */
	private void assignWithPermission(final int requestCode, final int requestType) {
		pendingRequestCode = requestCode;
		pendingRequestType = requestType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The pending code is reused as the request code so
								// onRequestPermissionsResult can tell which sound type was asked
								// for.
								ActivityCompat.requestPermissions(Radio222226.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingRequestType = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRequestType = -1;
						}
					});
			} else {
				// Request the permission without showing a rationale first
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case REQUEST_PERMISSION_RINGTONE:
				assignAudio(requestType, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_PERMISSION_NOTIFICATION_SOUND:
				assignAudio(requestType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_PERMISSION_ALARM_SOUND:
				assignAudio(requestType, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingRequestType = -1;
		}
	}

	/**
	 * Refuses in order when external storage is not mounted, there is no playlist, the index is
	 * invalid, the track is a live stream, or a ringtone is asked on a device without telephony;
	 * otherwise SetRingtoneService receives the item, folder and type.
	 */
	private void assignAudio(int trackIndex, int ringtoneType) {
		AudioItem item;
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * The same listener handles both buttons, telling them apart by the which argument.
	 */
	private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(rationale)
			.a(listener)
			.b(listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Seeds the manager with an empty playlist carrying the key, order and owner, and passes the
	 * resource arrays to fill it; the manager saves after expanding. Progress runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio222226_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio222226/radio_playlist_28";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeat = Playlist.RepeatMode.OFF;
		expander.ownerClass = this.getClass().getName();
		Radio222226_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222226_track_files);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222226_track_titles);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222226_track_descriptions);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222226_track_types);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222226_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Reads the index from this activity's own preferences file, defaulting to the top row.
	 */
	private void restoreScrollPosition() {
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * NO_POSITION (-1), when no row is fully visible, is stored as 0; the player state and current
	 * track are stored alongside.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
			SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * A null URI counts as not new, so no fetch is started for it.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, then the URI if shown: title
	 * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". With no title the URI
	 * alone is used; the result is always wrapped in the listening-to string.
	 */
	private String describeTrack(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle == null || trackTitle.length() <= 0) {
				// Use media location if there is no title
				String location = audioItem.uri;
				if (location != null && location.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			} else {
				// Description will be track title, then artist, album and year
				String artistText = audioItem.artist;
				String albumText = audioItem.album;
				String yearText = audioItem.year;
				boolean hasArtist = artistText != null && artistText.length() > 0;
				boolean hasAlbum = albumText != null && albumText.length() > 0;
				boolean hasYear = yearText != null && yearText.length() > 0;
				boolean hasDetails = hasArtist || hasAlbum || hasYear;
				String description = trackTitle;
				if (hasDetails) {
					description = description.concat(" (");
					if (hasArtist) {
						description = description.concat(artistText);
						if (hasAlbum) {
							description = description.concat(", ").concat(albumText);
						}
						if (hasYear) {
							description = description.concat(", ").concat(yearText);
						}
					} else if (hasAlbum) {
						description = description.concat(albumText);
						if (hasYear) {
							description = description.concat(", ").concat(yearText);
						}
					} else if (hasYear) {
						description = description.concat(yearText);
					}
					description = description.concat(")");
				}
				if (audioItem.isUriShown()) {
					// Append the media location
					if (description.length() > 0) description = description.concat(" ");
					description = description.concat(audioItem.uri);
				}
				nowPlayingText = description;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Shows progress by expanding the refresh item's action view; if the menu is not built yet,
	 * the request is kept for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// With no service playlist the new one is simply handed over; when the service holds a
		// different playlist that is not the same list, nothing is handed over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the same current selection
					int serviceIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item being
					// played; otherwise the item is searched in the new playlist, first as an item
					// and then by its URI, and an index not found is not applied.
					if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							serviceIndex = newPlaylist.indexOf(currentItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfFile(currentItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The new playlist inherits the service's playback state so the list shows the
				// right state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Shows a track info dialog
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		// May be called from a fetch callback, so it clears the task fields at once and posts the
		// dialog work to the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String info = "";
					// For a stream with info, the title gets the stream title after a blank line,
					// and the info block lists online status, listeners, peak, maximum and
					// bitrate.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						String lineSep = System.getProperty("line.separator");
						trackInfoTitle = streamInfo.getStreamTitle().length() > 0 ?
							item.title + lineSep + lineSep + streamInfo.getStreamTitle() : item.title;
						info = getString(streamInfo.online != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + lineSep +
							getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = info;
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

	/**
	 * Reconciles each playlist item's cache entry with the network and files in the background:
	 * finished entries lose that state unless on Wi-Fi with the file present, DOWNLOADED entries
	 * become finished or NONE, and play states track the service's current item. It returns
	 * whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio222226 host;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist plist = host.playlist;
			boolean changed = false;
			if (plist != null && host.audioCacheService != null) {
				boolean isWifi = NetworkState.isWifi();
				boolean isMobile = NetworkState.isConnected();
				if (host.audioService != null) {
					boolean identical = host.playlist.isSameAs(host.audioService.getPlaylist());
					final AudioItem currentItem = identical ?
						host.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, count = host.playlist.size();
							 i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							final boolean isCurrentItem = audioItem.isSameTrack(currentItem);
							if (host.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								if (cacheItem.finished) {
									if (!(isWifi && Radio222226.isCacheFilePresent(host.audioCacheService, cacheItem.file))) {
										host.audioCacheService.setItemFinished(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && Radio222226.isCacheFilePresent(host.audioCacheService, cacheItem.file)) {
										host.audioCacheService.setItemFinished(uri, true);
									} else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries are downloaded once a connection is available,
								// but only for cacheable, non-live tracks.
								if (isMobile && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
										host.audioCacheService.download(audioItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on any item other than the
									// service's current one is turned into STOPPED.
									if (!identical || !isCurrentItem) {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item is marked STREAMING, PLAYING or PAUSED from the
							// service's state; when none of these hold, continue skips the change
							// flag.
							if (identical && isCurrentItem) {
								CacheItem.CacheState status;
								AudioCacheService service;
								if (host.audioService.isPlaying()) {
									service = host.audioCacheService;
									status = host.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING;
								} else if (host.audioService.isPaused()) {
									service = host.audioCacheService;
									status = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								service.setItemStatus(uri, status);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the download-state checks run; no play states are
					// touched.
					for (int i = 0, count = host.playlist.size();
							 i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = host.playlist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							if (host.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = host.audioCacheService.getItem(uri);
								if (cacheItem.finished) {
									if (!(isWifi && Radio222226.isCacheFilePresent(host.audioCacheService, cacheItem.file))) {
										host.audioCacheService.setItemFinished(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isWifi && Radio222226.isCacheFilePresent(host.audioCacheService, cacheItem.file)) {
										host.audioCacheService.setItemFinished(uri, true);
									} else {
										host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService service = host.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object changed) {
			// The adapter is redrawn only when the task finished uncancelled and reported a
			// change.
			if (!isCancelled() && (Boolean) changed && host.recyclerView != null) {
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this activity's playlist; after any
	 * state change the list is redrawn so rows show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
				intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the extra must hold an
				// exact AudioService.PlaybackState constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
				case Playing:
					updatePlaybackUi();
					updateTransportButtons(true);
					if (titleBlinker != null && currentTimeView != null) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused starts the blinker on the time text; Playing, Stopped and Preparing stop
				// it and leave the text visible.
				case Paused:
					updateTransportButtons(false);
					if (titleBlinker != null) {
						titleBlinker.start();
					}
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updateTransportButtons(false);
					if (titleBlinker != null && currentTimeView != null) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// A stopped service blanks the title unless it already shows the no-track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					updateTransportButtons(true);
					if (titleBlinker != null && currentTimeView != null) {
						titleBlinker.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position updates the bar when present and the time text in every case.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; while stopped, any other text is blanked
				// unless the title already shows no-track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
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
	 * Receives the bound AudioService and reconciles playlists: an empty service playlist gets
	 * this one, and a service already holding the same list has its instance adopted here so both
	 * share one object.
	 */
	private class AudioServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			updatePlaybackUi();
			// A service found paused on this playlist makes the time text flash at once.
			if (audioService != null && isPlayingThisPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Flash the play time field
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit autoplay track takes priority and also clears the pending track-0
				// request.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		/**
		 * Only the bound flag is cleared; audioService is left as is.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	}

	private ServiceConnection audioConnection = new AudioServiceConnection();

	/**
	 * Once bound, the cache service is pointed at its current file and asked to load this
	 * activity's own cache file.
	 */
	private class AudioCacheServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			String cacheFileName = "Radio222226_cache.dat";
			audioCacheService.requestCacheLoad(cacheFileName);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			activeTask = null;
		}
	}

	private ServiceConnection cacheConnection = new AudioCacheServiceConnection();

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
	 * Loaded and expanded playlists replace the activity's playlist, take the stored order and OFF
	 * repeat, are synced to the service and shown; not loaded starts an expansion, and an
	 * expansion error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service already uses this activity's playlist
				boolean serviceInSync = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceInSync = false;
				}
				Playlist.RepeatMode repeatMode = getPlaylistRepeat();
				Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
				Playlist managerPlaylist = Radio222226_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					// A freshly loaded playlist is saved back at once; the expanded path skips
					// this because the expansion request already asks the manager to save.
					savePlaylist();

					if (serviceInSync) {
						// serviceInSync is true only with a non-null service, so this call cannot
						// see a null audioService.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Flash the play time field
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Whether the service already uses this activity's playlist
				boolean serviceInSync = true;
				if (audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					serviceInSync = false;
				}
				Playlist.RepeatMode repeatMode = getPlaylistRepeat();
				Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

				Playlist managerPlaylist = Radio222226_PlaylistManager.getCurrentPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					if (serviceInSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshProgress();
			} else if ("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.galrara.ritmo957cubaton.Radio222226.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local statusText hides the field of the same name; valueOf throws if the
				// status name matches no PlaylistStatus constant.
				String statusText = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Ticks once a second while the service plays, updating the seek bar when present and the time
	 * text; a position of -1 shows 0:00, and the bar's progress is clamped by ProgressBar. The
	 * chain stops by itself once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setCurrentTime(TimeFormatter.format(seekPosition));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

}
