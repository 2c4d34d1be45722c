/*
 * Shows a radio playlist with play, pause and stop controls, and drives playback through a bound
 * AudioService while keeping the list rows in step with a cache service. On a fresh start,
 * onCreate either builds the playlist from resource arrays or asks Radio222227_PlaylistManager to
 * load a saved one, and the manager's PLAYLIST_* local broadcasts later swap in the finished
 * playlist. onStart binds AudioService and registers three local receivers, and onStop saves,
 * unbinds and unregisters them, so the two must stay paired. The playlist, audioService and
 * cacheService fields are shared by the receivers, service connections, menus and background
 * tasks. isPlaylistActive decides whether service broadcasts and playback state apply to this
 * screen. Setting a ringtone, notification or alarm sound goes through a write-settings screen and
 * a runtime storage permission, and pendingPermissionType and pendingTrackIndex carry the request
 * across those steps.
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
 * Activity for displaying continuous play streaming controls, and a list of available tracks.
 */
public class Radio222227 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean sFirstRun = true;

	// Check for parent activity
	private static AndromoActivity.ParentActivityChecker parentActivityResolver = new AndromoActivity.ParentActivityChecker();

	// Menu group IDs
	private static final int CONTEXT_MENU_RINGTONE = 1;
	/**
	 * Each track context-menu entry uses its group ID to pick the action and its item ID to carry
	 * the track position; onContextItemSelected reads them back with getGroupId and getItemId.
	 */
	private static final int CONTEXT_MENU_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;

	/**
	 * onContextItemSelected handles the play, pause, stop, reset, download and delete groups
	 * below, but onCreateTrackContextMenu only adds the track info, ringtone, notification, alarm
	 * and share entries.
	 */
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_WHOLE_LIST = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESET = 18;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_DOWNLOAD_LATER = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Permission request codes
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * These codes serve both as pendingPermissionType values and as runtime permission request
	 * codes, and onRequestPermissionsResult and setSoundWithPermission map each one to a
	 * RingtoneManager sound type.
	 */
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending sound request, and its value differs from the permission codes 1 to 3.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * IDs for the managed dialogs: DIALOG_GETTING_INFO shows a spinner while a task fetches track
	 * details, and showTrackInfo then replaces it with DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product stays below the int limit of about
	 * 2.147e9 before widening to long, and it is sent as the maximum age of a saved playlist file.
	 */
	private static final long MAX_PLAYLIST_AGE = 24 * 60 * 60 * 1000;

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister every
	 * receiver, so it must be set before onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Task for checking the cache state of the playlist items
	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Owning activity whose playlist and services the task reads. doInBackground dereferences
		 * it without a null check, so it has to be assigned before execute.
		 */
		Radio222227 activity;

		/**
		 * Reconciles each playlist entry's cache record with the files on disk and with the
		 * service's current track, and returns a Boolean telling onPostExecute whether any record
		 * changed and the list must be redrawn.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean cacheChanged = false;
			// With no playlist or no cache service there is nothing to reconcile, and the method
			// returns false.
			if (playlist != null && activity.cacheService != null) {
				// The Wi-Fi flag gates whether a cached file counts as present. When it is false,
				// every finished entry is reset and every downloaded one goes back to NONE.
				boolean useExternalStorage = NetworkState.isWifi();
				boolean hasNetworkConnection = NetworkState.isConnected();
				if (activity.audioService != null) {
					// When the service plays another playlist, currentItem is AudioItem.empty(),
					// so isSameTrack fails for every item and no entry here is treated as the
					// current track.
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop tests isCancelled on each pass, so the cancel(true) issued in
					// onStop ends the scan early instead of finishing the whole list.
					int count = activity.playlist.size();
					cacheChanged = false;

					// Iterate through playlist
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String streamUri = item.uri;
							boolean isCurrentTrack = item.isSameTrack(currentItem);

							// Check cache item against downloaded file
							if (activity.cacheService.containsItem(streamUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(streamUri);
								// A finished entry whose file has vanished loses its finished
								// flag. A DOWNLOADED entry that is not yet finished becomes
								// finished if its file exists, and otherwise drops back to NONE.
								if (cacheItem.finished) {

									// If cached file could not be found, reset finished flag
									if (!(useExternalStorage && activity.isCachedFileAvailable(cacheItem.file))) {
										activity.cacheService.setItemFinished(streamUri, false);
										cacheChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.file)) {
										activity.cacheService.setItemFinished(streamUri, true);
									} else {
										activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}

								// Download queued items once a connection is available
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when a network connection exists and
								// the item is cacheable and not a live stream. A PLAYING or
								// STREAMING record for any other track is marked STOPPED because
								// only one item can be playing.
								if (hasNetworkConnection && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {

									// Another audio item is playing
									activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// The service's current track takes its state from the player:
							// STREAMING or PLAYING while it plays, PAUSED while paused. Any other
							// player state leaves the record untouched through continue.
							if (isSamePlaylist && isCurrentTrack) {
								AudioCacheService cacheService;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										cacheService = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cacheService = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(streamUri, newState);
								cacheChanged = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run, so playback-related
					// states such as PLAYING are left as they were.
					int count = activity.playlist.size();
					cacheChanged = false;

					// Iterate through playlist
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String streamUri = item.uri;
							if (activity.cacheService.containsItem(streamUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(streamUri);
								if (cacheItem.finished) {
									if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.file)) {
										continue;
									}

									// Cached file could not be found, reset finished flag
									activity.cacheService.setItemFinished(streamUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (useExternalStorage && activity.isCachedFileAvailable(cacheItem.file)) {
										activity.cacheService.setItemFinished(streamUri, true);
									} else {
										activity.cacheService.setItemStatus(streamUri, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

			// Starts false and becomes true on any record change; it is autoboxed into the Object
			// result.
			return cacheChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns the boolean cacheChanged, so the cast matches what it
			// produced.
			Boolean changed = (Boolean) result;
			// The isCancelled test stops a redraw after onStop cancelled the task.
			// notifyDataSetChanged redraws every row because any row's record may have changed.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Handle broadcasts sent by the playlist manager
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Applies results from the playlist manager service: a loaded or expanded playlist
		 * replaces the current one, a missing saved file triggers expansion, and an expansion
		 * error stops the refresh spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Check for load action
			if ("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one. It is also true when the service holds no playlist yet.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Read current settings
				Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
				// Repeat is reset to OFF on every load, while the order comes from the saved
				// PLAYLIST_MODE preference through getPlaylistOrder, so a reload keeps the user's
				// shuffle choice but not their repeat choice.
				Playlist.PlaylistOrder currentOrder = getPlaylistOrder();

				// The manager hands the playlist over through a static slot. A null there leaves
				// the previous playlist and screen unchanged.
				Playlist newPlaylist = Radio222227_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.order = currentOrder;

					// The playlist goes to the service first so that syncAudioServicePlaylist can
					// move the playing track's index onto it before the adapter shows it and
					// savePlaylistFile writes it out.
					syncAudioServicePlaylist(playlist);

					// Process and display loaded playlist
					refreshPlaylistAdapter();

					// Write updated playlist to disk
					savePlaylistFile();

					// samePlaylist can only be true when audioService was non-null, so the
					// dereference here holds.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// updatePlaybackState restarts the progress loop but leaves blinking alone, so
					// a paused service still needs an explicit stopBlinking.
					updatePlaybackState();
					if (audioService != null && isPlaylistActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						stopBlinking();
					}
				}
			} else if ("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Playlist not loaded, so automatically attempt to expand
				expandPlaylist();
			} else if ("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist asked the manager to save after expanding, and the spinner is
				// stopped even when no playlist arrived.
				boolean samePlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// Read current settings
				Playlist.RepeatMode currentRepeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder currentOrder = getPlaylistOrder();

				Playlist newPlaylist = Radio222227_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = currentRepeat;
					playlist.order = currentOrder;

					syncAudioServicePlaylist(playlist);

					// Process and display loaded playlist
					refreshPlaylistAdapter();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Remove refresh in progress from action bar, if applicable
				stopRefreshSpinner();
			} else if ("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				// Do nothing
			} else if ("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum constant name. PlaylistStatus.valueOf throws
				// IllegalArgumentException for any string that is not one of its constants.
				String statusString = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING clears the refresh spinner; other error statuses leave
					// the screen as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result actions. Both recognised actions are
	 * received without any change to the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Check for ringtone set action
			if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects AudioService broadcasts in the controls: state changes toggle the play and pause
	 * buttons and the blinking time, position updates move the seek bar, and text or error updates
	 * replace the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Only handle updates while the service plays this playlist
			if (!isPlaylistActive()) {
				return;
			}
			// Every state change below ends with a full list redraw, because row contents may
			// depend on which track is playing.
			if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
				intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or not a AudioService.PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				// A track being prepared shows its title, the pause button and a blinking zero
				// time while the player buffers.
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getCurrentTitle());
					}

					// Show pause button, blink time
					updateControlVisibility(true);
					startBlinking();

					// Reset seek position
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// onStop nulls seekBar, so it is looked up again here before it is reset to zero.
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");

					// Show play button, blink time
					updateControlVisibility(false);
					startBlinking();

					// Hide now playing text, if applicable
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				// updatePlaybackState also restarts the one-second progressUpdater loop while the
				// service plays.
				case Playing:
					updatePlaybackState();

					// Show pause button, blink time
					updateControlVisibility(true);
					startBlinking();
					break;
				// Paused shows the play button and stops the blink timer, so the time display
				// stops toggling.
				case Paused:

					// Show play button, stop blinking time
					updateControlVisibility(false);
					stopBlinking();
					break;
				default:
					break;
				}

				// recyclerView is set in onCreate and is used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing. It feeds both the seek bar and
				// the time text, or just the text when no seek bar is present.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty or missing text shows the no_track string. A real text that arrives
				// while the service is stopped is blanked if a real title is already shown; for
				// example, stopped with "Song A" displayed and "Song B" received gives an empty
				// title.
				String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");

				// Null/empty text may come from service if now playing text is ignored
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {

					// If AudioService is stopped and status text already holds a value, blank it
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitleText(text);
			} else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {

				// Nothing to do
			} else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place; otherwise the error text
				// replaces it.
				String error = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitleText(error);
				}
			}
		}
	}

	// Handler for blinking "time elapsed" text
	private boolean blinkVisible = false;
	/**
	 * Each tick sets the time view from blinkVisible and then flips it. Starting from false, the
	 * first tick hides the time, the next shows it, and so on, while startBlinking makes it
	 * visible at once.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Index passed to DefaultTitles.getTitle when share text has no track details; it starts at
	 * -1.
	 */
	int lastTrackIndex = -1;
	/**
	 * Hold the requested sound type code and the track position while the rationale dialog, the
	 * write-settings screen or the runtime permission prompt is open. -1 in both means nothing is
	 * pending, and each flow resets them when it completes or is cancelled.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarTextColor = -536870913;
	private int toolbarAccentColor = -536870913;
	private int toolbarSwatchColor;
	/**
	 * The pending flag stops onStart from calling bindService a second time while the first bind
	 * has not connected yet. onStop clears both flags when it unbinds.
	 */
	private boolean audioServiceBound = false, audioServiceBindPending = false;
	/**
	 * The first four flags gate which entries onCreateTrackContextMenu adds and which actions
	 * onContextItemSelected carries out; showShareInActionBar decides whether the share item stays
	 * in the options menu.
	 */
	private boolean ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = false, showShareInActionBar = false;

	// temporary value for now playing text
	private String statusText;

	// handle for the audio service
	private AudioService audioService;

	// handle for the audio cache service
	private AudioCacheService cacheService;
	/**
	 * Set and cleared by cacheServiceConnection.
	 */
	private boolean cacheServiceBound;

	private PlaylistLoader adController;

	// handlers for broadcasts from services
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	// handlers for active controls
	private TextView trackTitleView, timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;

	// main playlist
	private Playlist playlist;

	// background task for checking the cache
	private PlaylistCacheTask cacheTask;

	// Track to play as soon as the service is available
	private int autoPlayTrackIndex = -1;
	/**
	 * When set, the next service connection or playlist refresh starts playback at track 0;
	 * onCreate clears it.
	 */
	private boolean autoPlayPending;

	// Set while a configuration change is in progress
	private boolean retainingConfiguration;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Menu item for refresh action
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records a spinner request made before the refresh menu item exists, so
	 * onCreateOptionsMenu can start it later. needsRefresh decides whether that item is kept in
	 * the menu at all.
	 */
	private boolean refreshInProgress, needsRefresh;

	private View trackInfoView;
	/**
	 * Kept across recreation so the track info dialog is rebuilt after rotation; both ways of
	 * dismissing the dialog clear it.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Filled by showTrackInfo and saved in onSaveInstanceState. onPrepareDialog hides each row
	 * whose value is null or empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * True when Playlist.wasExpanded reports expandable tracks. It decides whether onStop saves
	 * the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * URL of the last track info request that returned nothing. Task listeners write it, and
	 * volatile makes a write from another thread visible to hasNewBadHtml on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose details are being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_INFO), is parcelled across recreation and is cleared once the
	 * result is shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	// Display rotation
	private int displayRotation = -1;

	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread; task
	 * callbacks use it to show and remove dialogs.
	 */
	private final Handler mainHandler = new Handler();

	/**
	 * Connects the activity to AudioService, merges playlists with it and runs any auto-play
	 * request left waiting for the connection.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The code below checks audioService for null, which allows for get() returning
			// nothing.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			audioServiceBound = true;

			// Initialize controls
			updatePlaybackState();
			if (audioService != null && isPlaylistActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				stopBlinking();
			}

			// If the service already holds the same non-empty list, the activity adopts the
			// service's instance so both share one current index. If the service holds none or an
			// empty one, ours is handed over. A different non-empty list in the service is left in
			// place.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSameAs(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				} else {

					// Add playlist to service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Execute the track selection
				if (autoPlayTrackIndex >= 0) {
					// A track index from the launching intent wins over the plain pending flag;
					// the return skips the play-from-first check below.
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					return;
				}
				// The pending flag alone starts playback from track 0.
				if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; the audioService reference stays until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at its data file and asks it to load this activity's cache
			// records.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestCacheLoad("Radio222227_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			adController = null;
		}
	};

	/**
	 * Runs once per second while the service plays: it reads the position, updates the seek bar
	 * and time text, and reposts itself only if still playing, so the loop ends by itself on pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					// A position of -1 shows "0:00" and passes -1 straight to the seek bar.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					// The repost is attached to the seek bar here and to the time view in the
					// other branch; onStop removes callbacks only from the time view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {

					// No seek bar, so only update the time text
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Collapses the refresh action view if the menu exists and always clears refreshInProgress, so
	 * a deferred spinner request is dropped too.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * When the menu item is not created yet, the request is only recorded in refreshInProgress,
	 * and onCreateOptionsMenu calls this again once the item exists.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Checked by setSoundFromTrack before any sound can be set.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Check if device can use mobile radio for phone calls.
	private boolean hasCellularService() {
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE,
		// reported by devices without a phone radio, returns false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Settings.System.canWrite exists only from Marshmallow on
	private boolean canWriteSystemSettings() {
		// Below API 23 the write-settings permission is granted at install, so the method returns
		// true there.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Needs both the timer and the time view. The view is made visible at once so blinking starts
	 * from a shown state.
	 */
	private void startBlinking() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Only the timer stops; the time view keeps its last visibility.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			blinkController.stop();
		}
	}

	//
	// AndromoActivity callbacks
	//

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Required by ItemClickListener
	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	// Required by ContextMenuListener
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
		// Invalid positions and a missing playlist produce no menu at all, which keeps every item
		// ID added below a valid track index.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		// Set header based on current item
		AudioItem item = playlist.getItem(position);
		// The track info entry is added only when the item exists; its item ID is the position
		// that onContextItemSelected passes back to playlist.getItem.
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			contextMenu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Create Set sound/Ringtone/Alarm context menu
		if (ringtoneAllowed && hasCellularService()) {
			// Ringtones need a device with phone service as well as the allowed flag;
			// setSoundFromTrack repeats this check.
			contextMenu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			contextMenu.add(CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			contextMenu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			contextMenu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio222227_activity_title);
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

	/**
	 * Gives "radio_event".
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Passes "material" to the checker to decide whether the parent activity can be reached.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentActivityResolver.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen the permission is checked again rather than
		// trusting resultCode. The pending sound request resumes only if both pending values were
		// recorded; if permission is still missing, both are dropped.
		switch (requestCode) {

			// Request code from settings activity for write permission
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSystemSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Required by OnClickListener
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		// A null view is ignored. Other clicks are dispatched by view ID, and unknown IDs do
		// nothing.
		int id = v.getId();

		// Check for play action
		if (id == R.id.play) {
			// The play button hands the activity's playlist to the service and resumes at the
			// playlist's current index, or 0 when there is no playlist, with player type 3.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());

				// Start from last track
				playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// While this list is playing, prev and next go to the service. Otherwise they only
			// move the playlist's selection and redraw the list, without starting playback.
			if (isPlaylistActive()) {

				// Play previous track
				Intent prevIntent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(prevIntent);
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
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {

				// Play next track
				Intent nextIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					// MANUAL tells the playlist the move came from the user.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {

			// Toggle state
			Playlist.PlaylistOrder currentOrder = getPlaylistOrder();
			// SEQUENTIAL becomes SHUFFLE; any other order, including SHUFFLE, becomes SEQUENTIAL.
			if (currentOrder == Playlist.PlaylistOrder.SEQUENTIAL) {
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {

			// Toggle state
			Playlist.RepeatMode currentRepeat = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
			// repeat mode counts as OFF.
			switch (currentRepeat) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item ID is the track position set in onCreateTrackContextMenu; -1 marks an item that
		// did not come from this menu and is passed to the superclass.
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
			case CONTEXT_MENU_RINGTONE:
				// Sound actions first need system write-settings access. If it is missing, the
				// request is remembered and the user is sent to the settings screen, and
				// onActivityResult resumes it. If present, setSoundWithPermission goes on to the
				// storage permission.
				if (ringtoneAllowed) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, pos);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, pos);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, pos);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, pos);
					}
				}
				break;
			case CONTEXT_MENU_ALARM:
				if (alarmAllowed) {
					if (canWriteSystemSettings()) {
						setSoundWithPermission(SET_ALARM_PERMISSION_REQUEST, pos);
					} else {
						requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, pos);
					}
				}
				break;

			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					// The share intent is built only when the position has an item, so the failure
					// toasts leave share null and nothing is started.
					Intent share = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null) {

							// Get track info for share
							String track = buildNowPlayingText(audioItem);
							if (track.length() == 0) {
								track = getString(R.string.listening_to, DefaultTitles.getTitle(this, lastTrackIndex));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, track);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null) {
						startActivity(share);
					}
				}
				break;

			// Show info for the selected track
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item1 = playlist.getItem(pos);
					if (item1 != null) {
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// for DIALOG_GETTING_INFO reads it to start the fetch.
						pendingTrackItem = item1;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			// Both play groups start playback at the chosen position.
			case CONTEXT_MENU_PLAY_WHOLE_LIST:
			case CONTEXT_MENU_PLAY:
				playTrackAt(pos);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			case CONTEXT_MENU_PAUSE:
				// Pause and stop act only when the service plays this playlist and the position
				// can be selected. setAutoStart(false) is applied before the intent is sent.
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.canSelect(pos)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.canSelect(pos)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			case CONTEXT_MENU_RESET:
				// Reset rewinds the service only when this list is active, and zeroes the cached
				// size recorded under the track's file name whenever the cache service runs. The
				// list is redrawn only if something changed.
				boolean updateCache = false;
				if (audioService != null && playlist != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (samePlaylist && playlist.canSelect(pos)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayback();
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getFileName(pos), 0);
						}
						updateCache = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getFileName(pos), 0);
						updateCache = true;
					}

					// Update progress in list
					if (updateCache) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {

						// The download service starts playback through this pending intent
						int requestCode = RequestCodes.next();
						// Playback after download goes through a PendingIntent that carries the
						// track index, playlist id, manager preferences name and title, plus a
						// nested PendingIntent that loads the saved playlist, so the service can
						// play once the download finishes. RequestCodes.next() gives each
						// PendingIntent its own code, because getService returns the same token
						// for an equal intent and code even when the extras differ.
						Playlist playlist1 = this.playlist;
						String title = selectedItem.title;

						Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", pos);
						playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
						if (playlist1 != null) {
							playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", playlist1.id);
						}
						playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
								Radio222227_PlaylistManager.getPreferencesName());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
						}

						// Load playlist intent, for use when service starts
						Intent loadPlaylistIntent = Radio222227_PlaylistManager.buildLoadIntent(this,
								"Radio222227_playlist.json");
						// The nested load intent uses a separate request code from the play intent
						// for the same reason.
						playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						// Flags 0 means the PendingIntent is created or reused; a null result is
						// reported with a toast and nothing is downloaded.
						PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPending != null) {
							// A bound cache service gets a direct call with autoplay on. Otherwise
							// the service is started with the same URI, autoplay flag and play
							// PendingIntent as extras.
							if (cacheService != null) {

								// Cache service is already running, so add to queue with autoplay on
								cacheService.downloadItem(selectedItem.uri, false, true, playPending);
							} else {

								// Start cache service using intent
								Intent cacheServiceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
								cacheServiceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", playPending);
								startService(cacheServiceIntent);
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case CONTEXT_MENU_DOWNLOAD_LATER:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
						// Queues the download without autoplay, either by starting the cache
						// service or by calling the running instance.
						if (cacheService == null) {

							// Start cache service with intent
							Intent cacheServiceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
							cacheServiceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						} else {

							// Pass message directly to running service
							cacheService.download(selectedItem.uri);
						}
					}
				}
				break;

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs a running cache service; without one nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						// Deletion works whether or not the cache service is bound, by starting it
						// with a DELETE action when it is not.
						if (cacheService == null) {
							Intent cacheServiceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
							startService(cacheServiceIntent);
						} else {
							cacheService.deleteItem(selectedItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reaches here and reports the item as consumed.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores any saved dialog and status state, and then
		// either loads, builds or waits for the playlist depending on whether the playlist manager
		// is busy.
		super.onCreate(savedInstanceState);

		// Get local broadcast manager for feedback from services
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio222227_activity_title);

		// Stub for playback controls
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		// The control stub is inflated with the radio layout. NO_ID lets the inflated root keep
		// its own ID, which the later findViewById calls rely on.
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			controlStub.setInflatedId(View.NO_ID);
			View controls = controlStub.inflate();

			// Hide stub if failed to inflate
			if (controls == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// Get handles to main buttons
		if (playButton == null) {
			// Each button is looked up only if not already held and wired only if found, so a
			// layout without one of them still works.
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

		// The layout must contain R.id.recycler, because this line and later adapter calls use
		// recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Restore dialog state if needed
		boolean startedDialog = false;
		// startedDialog is true when the track info dialog was showing or a fetch was pending, and
		// it changes the maximum age used when loading below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			startedDialog = showingTrackInfo;
			// The key must match the one written in onSaveInstanceState, including its exact
			// spelling.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				startedDialog = true;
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
				setTrackTitleText(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play track is read only on a fresh launch, so recreation after rotation does
		// not start playback again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file and any
		// other playlist is built from resources. When the manager is busy, its later broadcast
		// delivers the playlist, and only the flags and spinner are set here.
		if (!Radio222227_PlaylistManager.isLoadingOrExpanding(this)) {

			// Check if playlist file is present
			playlistExpandable = Playlist.wasExpanded(this,
					R.array.Radio222227_track_types, R.array.Radio222227_track_files);

			if (playlistExpandable) {
				// Expandable playlists keep the refresh menu item. The load allows a saved file up
				// to one day old on a plain start (86,400,000 ms) and passes 0L when a dialog is
				// being restored.
				needsRefresh = true;

				// Load saved playlist, allowing up to one day unless a dialog is being restored
				loadPlaylistWithMaxAge(!showingTrackInfo && !startedDialog ? MAX_PLAYLIST_AGE : 0L);
			} else {

				// Create playlist from resources
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The same key, source, repeat and owner settings are used by expandPlaylist when
				// it seeds the manager's playlist.
				builder.key = "Radio222227/radio_playlist_29";
				Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this,
						R.array.Radio222227_track_files, R.array.Radio222227_track_titles,
						R.array.Radio222227_track_descriptions, R.array.Radio222227_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.order = getPlaylistOrder();
				resourceBuilder.repeat = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation the flags come from the saved bundle, so they are recomputed only
			// on a fresh start; a running expansion also restarts the spinner.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable = Playlist.wasExpanded(this,
						R.array.Radio222227_track_types, R.array.Radio222227_track_files);
			}
			if (Radio222227_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Handle volume changes consistently
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads an ad into the content ad layout; onDelayedAdLoad repeats this.
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Builds the two managed dialogs once; onPrepareDialog fills or starts them each time they are
	 * shown.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch (dialogId) {
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.a()
					.setView(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							// Both the button and the cancel path clear showingTrackInfo, so a
							// dismissed dialog is not rebuilt after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;

		case DIALOG_GETTING_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling stops the running fetch and removes the dialog so that the next
					// showDialog builds it fresh. With no task held, the cancel changes nothing
					// here.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_INFO);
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
		// The share item is pinned to the action bar only when showShareInActionBar is set and is
		// otherwise removed.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Show share option if available
		if (showShareInActionBar) {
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

		// Keep refresh action item
		if (needsRefresh) {
			// The refresh item is kept only for expandable playlists, and a spinner request made
			// earlier is replayed now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshSpinner();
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

	@Override
	public void onDestroy() {
		// Stops the blink timer and any track info fetch so neither touches the activity after it
		// is destroyed.
		blinkController.stop();

		// Cancel task
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean optionChanged;
		switch (item.getItemId()) {
		// This option always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			optionChanged = true;
			break;

		case R.id.refresh:
			// The list position is saved before expanding so refreshPlaylistAdapter can scroll
			// back to it when the new list arrives.
			saveListPosition();
			expandPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			optionChanged = true;
			break;

		case R.id.repeat_mode_all:
			// Repeat options apply only with a playlist. A null message means no toast, and
			// without a playlist the item falls through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				optionChanged = true;
				break;
			}
			optionChanged = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				optionChanged = true;
				break;
			}
			optionChanged = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				optionChanged = true;
				break;
			}
			optionChanged = false;
			break;

		case R.id.share:

			// Allow sharing current track info
			String trackText = "";
			// While the service is active, the share text is "listening to" plus the service's
			// title, then the item URI when it may be shown. Otherwise it comes from the
			// playlist's current item, and a default title is used when nothing was found.
			if (audioService != null && audioService.isActive()) {
				String text = audioService.getCurrentTitle();
				if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
					trackText = getString(R.string.listening_to, text);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isUriShown()) {
					if (trackText.length() > 0) {
						trackText += " ";
					}
					trackText += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackText = buildNowPlayingText(playlist.getCurrentItem());
			}

			// No current track; use default title
			if (trackText.length() == 0) {
				trackText = getString(R.string.listening_to, DefaultTitles.getTitle(this, lastTrackIndex));
			}

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, trackText);
			startActivity(share);
			optionChanged = true;
			break;

		case R.id.shuffle_mode_off:
			// Shuffle options set the order but return false, so super.onOptionsItemSelected still
			// runs for them.
			setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			optionChanged = false;
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
			optionChanged = false;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stopIntent);
			}
			optionChanged = true;
			break;

		default:
			optionChanged = false;
			break;
		}

		// Do default action if menu option was not handled
		return optionChanged || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list scroll position and track state whenever the activity leaves the
		// foreground.
		saveListPosition();

		// Clear flag
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// Runs on every showDialog. DIALOG_TRACK_INFO is refilled from the saved fields, and
		// DIALOG_GETTING_INFO starts the fetch for pendingTrackItem.
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId) {
		case DIALOG_TRACK_INFO:

			// Set up values again
			if (showingTrackInfo && trackInfoView != null) {

				// Set name
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title shows the track_has_no_title string. Each following section shows
				// its heading, divider and text only when its value is non-empty and hides all
				// three otherwise.
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				View label = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

					// Set value and show label and value
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {

					// Hide empty labels and values
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				label = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Handle Shoutcast data
				label = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				// Handle description
				label = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (label != null) {
						label.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Scroll to saved position
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would have no content height to move
							// through.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (label != null) {
						label.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_INFO:
			// Live streams fetch stream info, asset tracks read the packaged file and other tracks
			// fetch an HTML page; every listener ends in showTrackInfo. With no pending item the
			// dialog is removed by a post, since it cannot be removed while it is being prepared.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A URL equal to lastBadHtml already failed once, so empty stream info is
					// shown at once instead of fetching again.
					if (hasNewBadHtml(item.uri)) {
						pendingTrackItem = item;

						TrackInfoTask.Listener streamInfoListener = new TrackInfoTask.Listener() {

							public void onBadHtml(String html) {
								lastBadHtml = html;
							}

							@Override
							public void onTrackInfoReady(StreamInfo streamInfo) {
								// A null result records the URL as bad, so the next request for
								// the same stream skips the fetch; showTrackInfo then shows only
								// the title.
								if (streamInfo == null) {
								    onBadHtml(item.uri);
								}
								showTrackInfo(item, streamInfo);
							}
						};

						StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
					} else {

						// Page already known to be unusable, so use empty stream info
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {

					// Local media, or otherwise not a stream
					pendingTrackItem = item;

					TrackInfoTask.Listener htmlAsyncListener = new TrackInfoTask.Listener() {

						public void onBadHtml(String html) {
							lastBadHtml = html;
						}

						// Save metadata and show dialog
						@Override
						public void onTrackInfoReady(StreamInfo streamInfo) {
							if (streamInfo == null) {
							    onBadHtml(item.uri);
							}
							showTrackInfo(item, streamInfo);
						}
					};

					// The task is stored in trackInfoTask before it runs, so the dialog's cancel
					// listener can stop it.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(htmlAsyncListener);
						trackInfoTask = assetTask;
						try {
							String trackUrl = item.uri;
							// The asset path prefixes the playlist folder: folder "music" and uri
							// "a.mp3" give "music/a.mp3", while a null or empty folder uses the
							// uri as is.
							String folder = playlist != null ? playlist.folder : null;

							// Asset file name is prefixed by the folder name, if present
							String filename = folder != null && !"".equals(folder) ? folder + "/" + trackUrl : trackUrl;
							// openFd throws IOException for a missing asset or one stored
							// compressed, and the catch then clears the pending state.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;

							// Removal is posted because this code runs inside onPrepareDialog for
							// the same dialog.
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_INFO);
									}
								});
							}
						}
					} else {
						HtmlInfoTask htmlTask = new HtmlInfoTask(htmlAsyncListener);
						trackInfoTask = htmlTask;
						htmlTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	// Called when permission has been granted or denied.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each granted code maps to its RingtoneManager type. An empty grantResults array, as for
		// an interrupted request, counts as denied, and a denial ends silently.
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_PERMISSION_REQUEST: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared on every path, including requests that belong to the
		// superclass.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload playlist in background
		if (playlistExpandable) {
			// Only expandable playlists reload on restart. An EXPANDED status re-expands, a SAVED
			// status reloads with the one-day limit and any other status leaves the list alone.
			AdHelper.resume();
			PlaylistStatus status = Radio222227_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(MAX_PLAYLIST_AGE);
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
	 * Marks a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Set flag to indicate configuration change
		retainingConfiguration = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves everything onCreate reads back. The scroll position is saved only while the dialog
		// is showing, so otherwise the restore falls back to 0.
		super.onSaveInstanceState(outState);

		// Track info request in progress
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		// Save track info state if needed
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view because trackInfoScrollY is only updated here and
		// in showTrackInfo.
		if (showingTrackInfo && trackInfoView != null) {

			// Get current scroll position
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

		// Start progress indicator if one is retained
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);

		// Save refresh action item
		outState.putBoolean("NeedRefreshAction", needsRefresh);

		// Keeping this flag lets a recreated activity skip Playlist.wasExpanded when the manager
		// is busy.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Preserve status text
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds AudioService with BIND_AUTO_CREATE, which creates it if needed, and registers each
		// receiver only if not already held, matching the unregister steps in onStop. The closing
		// updatePlaybackState may find no service yet; onServiceConnected repeats it after the
		// bind.
		super.onStart();

		// Get default play source
		playbackSource = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if (!audioServiceBound && !audioServiceBindPending) {
			// The pending flag is set before bindService so a quick second onStart does not bind
			// twice.
			audioServiceBindPending = true;
			Intent startIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null,
					this, AudioService.class);
			startIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up broadcast receivers
		if (audioReceiver == null) {
			// Every filter also adds CATEGORY_DEFAULT, which the senders' intents have to match.
			IntentFilter audioServiceFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter receiverFilter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			receiverFilter.addAction("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			receiverFilter.addAction("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			receiverFilter.addAction("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			receiverFilter.addAction("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, receiverFilter);
			}
		}

		// Initialize controls
		updatePlaybackState();
	}

	@Override
	public void onStop() {
		// Saves the playlist, cancels the cache task, unbinds, unregisters the receivers and stops
		// the progress loop, undoing what onStart set up.
		super.onStop();

		// Save playlist if it supports saving
		if (playlistExpandable && !Radio222227_PlaylistManager.isSavingOrExpanding(this)) {
			// The save is skipped while the manager is already saving or expanding, since that
			// work writes the file itself.
			savePlaylistFile();
		}

		// Cancel cache task if needed
		if (cacheTask != null) {
			// cancel(true) makes the task's loop stop at its next isCancelled check and skips its
			// list redraw.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from AudioService
		if (audioServiceBound) {
			// Unbinding only when bound avoids the IllegalArgumentException unbindService throws
			// for an unknown connection.
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindPending = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Removing the updater stops position ticks while the activity is not visible;
		// updatePlaybackState restarts it.
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		// Release handles
		trackTitleView = null;
		// The handles are released so later calls look the views up again through
		// setTrackTitleText and findViewById.
		seekBar = null;

		// Remove refresh in progress from action bar, if applicable
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		// -1 means no swatch, and the controls keep their background; the text color is applied in
		// either case.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarTheme(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//
	// internal methods
	//

	// Builds string to share
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" with only the parts present, appends the URI when
		// the item allows it, and falls back to the URI alone when there is no title. For example,
		// title "Song", artist "A", year "1999" gives "Song (A, 1999)".
		String trackText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistValid = artist != null && artist.length() > 0;
				boolean albumValid = album != null && album.length() > 0;
				boolean yearValid = year != null && year.length() > 0;
				// Parentheses are added only when at least one detail exists, so a bare title
				// stays unchanged.
				if (artistValid || albumValid || yearValid) {
					String details = title + " (";
					if (artistValid) {
						details += artist;
						if (albumValid) {
							details += ", " + album;
						}
						if (yearValid) {
							details += ", " + year;
						}
					} else if (albumValid) {
						details += album;
						if (yearValid) {
							details += ", " + year;
						}
					} else if (yearValid) {
						details += year;
					}
					title = details + ")";
				}

				// Append URL, if specified
				if (item.isUriShown()) {
					// The space is added only between a non-empty title and the URI.
					trackText = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					trackText = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackText = item.uri;
				}
			}
		}
		// The result is always passed through the listening_to format, so a null item yields that
		// string with an empty argument.
		return getString(R.string.listening_to, trackText);
	}

	/**
	 * Records the request, then either asks for the storage permission or, if it is already
	 * granted, sets the sound at once and clears the pending values. The permission result arrives
	 * in onRequestPermissionsResult under the same code.
	 */
	private void setSoundWithPermission(int newRequestCode, int pos) {

		// Save values to complete operation as soon as permission is received
		pendingPermissionType = newRequestCode;
		pendingTrackIndex = pos;

		// Writing the sound file needs WRITE_EXTERNAL_STORAGE;
		// shouldShowRequestPermissionRationale is true after an earlier denial, and then the
		// explanation is shown first.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain to the user why the permission is needed
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code comes from the field recorded above, so
										// the code reaching onRequestPermissionsResult is the one
										// this call stored.
										ActivityCompat.requestPermissions(Radio222227.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:

										// User cancelled or did something other than press "ok".
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							// User cancelled; reset values.
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Without a rationale the system prompt appears directly, using the type code as
				// its request code.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						newRequestCode);
			}
		} else {

			// Previously granted; proceed with set sound action
			switch (newRequestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST:
				setSoundFromTrack(pos, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_NOTIFICATION_PERMISSION_REQUEST:
				setSoundFromTrack(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_ALARM_PERMISSION_REQUEST:
				setSoundFromTrack(pos, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// The pending values are cleared on the direct path, which keeps onActivityResult from
			// repeating the request.
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved file no older than maxAge milliseconds; the
	 * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {

		// Load saved playlist file
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.action.LOAD", null,
				this, Radio222227_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222227_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * May be called from a task callback, so it clears the task references at once and posts the
	 * dialog work to the main thread. Only the exact StreamInfo.empty() instance counts as empty,
	 * because the test compares references.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {

			// Show dialog on the main thread
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_INFO);
					String shoutcastText;
					String title;

					if (streamInfo != null && streamInfo != StreamInfo.empty()) {

						// Get stream info
						String separator = System.getProperty("line.separator");
						if (streamInfo.getStreamTitle().length() > 0) {
							title = item.title + separator + separator +
									streamInfo.getStreamTitle();
						} else {
							title = item.title;
						}
						// The status line reads online when online is non-zero, followed by
						// listener counts and bitrate on separate lines.
						shoutcastText = getString(streamInfo.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								separator +
								getString(R.string.metadata_current_listeners,
										streamInfo.currentListeners,
										streamInfo.uniqueListeners) +
								separator +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
								separator +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
								separator +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					} else {
						title = item.title;
						shoutcastText = "";
					}

					// Show dialog
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcastText;
					// Artist, album and year are set empty so onPrepareDialog hides their rows;
					// only title, status text and description can show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the order on both the activity's playlist and the service's one, which may be the same
	 * object, and stores it under PLAYLIST_MODE, which getPlaylistOrder reads before anything
	 * else. commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder newOrder, String displayMessage) {

		// Update current playlist
		if (playlist != null) {
			playlist.order = newOrder;
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.order = newOrder;
		}

		// Save preference
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newOrder.name());
				editor.commit();
			}
		}

		// Tell user the new state
		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	// Update current repeat mode and notify user
	private void setRepeatMode(Playlist.RepeatMode newRepeat, String displayMessage) {
		// The service gets the mode first, then the local playlist, and the choice is stored under
		// REPEAT_MODE. Playlist loads in PlaylistManagerReceiver still set repeat to OFF.
		if (audioService != null) {
			audioService.setRepeatMode(newRepeat);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeat;
		}

		// Save preference
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeat.name());
				editor.commit();
			}
		}

		// Tell user the new state
		if (displayMessage != null && displayMessage.length() > 0) {
			showToast(displayMessage);
		}
	}

	// Checks that a cached file exists for the given file name
	private boolean isCachedFileAvailable(String fileName) {
		// Requires a running cache service and a non-empty name; the service maps the name to a
		// path, and only File.exists is checked.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	// Passes the loaded playlist to the audio service, keeping the current track
	private void syncAudioServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the service while keeping the playing track selected. When the
		// service already holds a list other than this.playlist that is not the same as the new
		// one, the method returns and the service keeps its list.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.init();
				// When the service's list equals this.playlist, the index steps are skipped and
				// only the playback state is copied.
				if (!currentPlaylist.equals(playlist)) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is kept while it still points at the playing item.
					// Otherwise the item is searched for in the new list, first as an item and
					// then by its URI; if neither finds it the index is -1 and the new list's
					// index is left as it was.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the service state lets saveListPosition store it with the playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	// Show grant permission dialog to user
	private void showPermissionRationale(String contextText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves both buttons and tells them apart by the which argument;
		// cancelling the dialog runs cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(contextText)
				.a(clickListener)
				.b(clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void updateControlVisibility(boolean hasAudio) {
		// The pause button shows only when audio is active and this list is the service's. For
		// example, another screen's playlist playing leaves the play button visible here.
		boolean playing = hasAudio && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Return true for a non-null URL differing from the last bad one
	private boolean hasNewBadHtml(String newHtml) {
		// True for a non-null URL that differs from the last bad one, so a fetch runs unless this
		// exact URL failed most recently.
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	// Show dialog to user, then lead to the write settings screen
	private void requestWriteSettingsPermission(int newRequestCode, int pos) {

		// Save values to complete operation as soon as permission is received
		pendingPermissionType = newRequestCode;
		pendingTrackIndex = pos;

		// Accepting opens the system screen for this package's write-settings access, and the
		// result returns to onActivityResult as REQUEST_WRITE_SETTINGS. Declining or cancelling
		// drops the pending request.
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:

							// User cancelled or did something other than press "ok".
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					// User cancelled; reset values.
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Show short message with Android Toast
	private void showToast(String message) {
		// Empty or null messages show nothing. One Toast is created and reused, so a rapid second
		// message replaces the first instead of queueing behind it.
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

	// Change toolbar icon and text colors
	private void applyToolbarTheme(int newTextColor) {
		// -1 takes the text color from the toolbar theme. If that theme attribute does not
		// resolve, the previous toolbarTextColor is kept.
		if (newTextColor == -1) {

			// Use the primary color of the toolbar theme
			int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				newTextColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarStyleId));
				toolbarTextColor = newTextColor;
			}
		} else {
			toolbarTextColor = newTextColor;
		}

		// The accent defaults to the text color and is replaced by the theme's accent when the
		// style resolves; only the text color is applied to the views below.
		toolbarAccentColor = toolbarTextColor;

		int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, toolbarStyleId), toolbarTextColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarTextColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Send message to service to set current ringtone
	private void setSoundFromTrack(int trackIndex, int type) {
		// Checks in order: mounted storage, a playlist, a valid item, not a live stream, then
		// phone service for ringtones. Each failure shows its own toast and stops.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// Check if item is valid
		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex)) {
			item = playlist.getItem(trackIndex);
		}
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// Live streams can't be used as sounds
		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		// Ringtones need a device with phone service
		if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
			// Notification and alarm sounds are still allowed on devices without phone service.
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// Start ringtone service
		Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
		// The item, the playlist folder and the sound type go to SetRingtoneService, which reports
		// back through the SetRingtoneReceiver actions.
		ringtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
		ringtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		ringtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
		startService(ringtoneIntent);
	}

	/** Internal use: handles time display changes. */
	private void setTimeText(String text) {
		// The view is looked up lazily because onStop and the layout stub can leave the handle
		// unset.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Selects the track, takes the item from the adapter and starts playback through the service.
	 * It needs a bound service; without one only the selection changes.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// getItem is used directly, so the adapter must accept the position; onTrackClicked and
		// onContextItemSelected pass list positions.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the title handle makes updatePlaybackState refresh the title from the
			// service.
			trackTitleView = null;

			// Bind to audio service
			if (!audioServiceBound) {
				// If the connection was lost, binding again with the play intent reconnects, and
				// onServiceConnected then refreshes the controls.
				audioServiceBindPending = true;
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackState();
			}
		}
	}

	/** Internal use: handles track title changes. */
	private void setTrackTitleText(String text) {

		// Always update
		statusText = text;

		// statusText is updated even when the view is missing, so the text survives into
		// onSaveInstanceState.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Maps the RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	/** Ask the playlist manager to expand and save the playlist. */
	private void expandPlaylist() {
		// Seeds the manager with an empty playlist carrying the same key and settings as onCreate
		// uses, then passes the resource array IDs so the manager builds and saves the full list.
		// The result arrives as PLAYLIST_EXPANDED or ERROR.
		Intent expandIntent = new Intent("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio222227_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Radio222227/radio_playlist_29";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.order = getPlaylistOrder();
		builder.repeat = Playlist.RepeatMode.OFF;
		builder.ownerClass = getClass().getName();
		// The manager reads its static current playlist, so it is set before the service is
		// started.
		Radio222227_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222227_track_files);
		expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222227_track_titles);
		expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222227_track_descriptions);
		expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222227_track_types);
		expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222227_playlist.json");

		// Tell manager to save after expanding
		expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// Start progress indicator
		startRefreshSpinner();
	}

	// Shows the playlist and starts any pending auto play
	private void refreshPlaylistAdapter() {
		// Creates the adapter on first use and afterwards only swaps its playlist, then scrolls
		// back to the saved position and runs any pending auto-play.
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio222227));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so the test reads preparing OR (paused on another
				// playlist). The index is consumed even when it does not play.
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// With no index and no pending flag there is nothing to start, and the flag
				// clearing below is skipped.
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	// Retrieve preferences used by service
	private SharedPreferences getAppPreferences() {
		// The named preferences file is shared with the audio service and holds PLAYLIST_MODE and
		// REPEAT_MODE.
		return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.PlaylistOrder getPlaylistOrder() {
		// The saved preference wins; without one, the order comes from the playlist or service.
		Playlist.PlaylistOrder order = null;
		SharedPreferences preferences = getAppPreferences();
		// The saved preference wins. Without one, the order comes from the playlist, then the
		// service, and SEQUENTIAL is the last resort.
		String savedOrder = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedOrder != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistOrder
			// constant.
			order = Playlist.PlaylistOrder.valueOf(savedOrder);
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

	private void restoreListPosition() {
		// Uses the activity's own preferences, separate from getAppPreferences; with nothing saved
		// the list scrolls to index 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {

			// Get first visible position in list
			int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible, NO_POSITION (-1) is replaced by 0.
			if (firstVisibleIndex == RecyclerView.NO_POSITION) {
				firstVisibleIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					// Save list position and state of the current playlist
					editor.putInt("listIndex", firstVisibleIndex);
					if (playlist != null) {
						// name() is called on playerState, so the playlist's playerState must be
						// non-null here.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when both exist and the service's playlist is the same list as ours; most UI
		// updates from the service depend on this.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Restore playback state to match AudioService.
	private void updatePlaybackState() {
		// Sets the time text and button state from the service only while it plays this playlist.
		// removeCallbacks before postDelayed keeps two progress loops from running at once.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getCurrentTitle());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			// Show/hide play and pause buttons
			updateControlVisibility(audioService.isPlaying());
		}
	}

	private void savePlaylistFile() {
		// The manager saves whatever is in its static current playlist, so the activity's playlist
		// is placed there before the SAVE service is started.
		Intent saveIntent = new Intent("com.galrara.ritmo957cubaton.Radio222227.PlaylistManager.action.SAVE", null,
				this, Radio222227_PlaylistManager.class);
		saveIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222227_playlist.json");
		Radio222227_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}
}
