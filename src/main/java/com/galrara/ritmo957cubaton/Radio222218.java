/*
 * An Android screen for a radio station playlist: it shows the tracks in a list, controls playback
 * through a bound audio service, and manages downloads through a bound cache service. Taps on the
 * buttons and menus become intents for those services. Local broadcasts from the player, the
 * ringtone service and the playlist manager flow back through three inner receivers and keep the
 * title, time text, buttons and rows current. The playlist is either built at once from resource
 * arrays or loaded from a JSON file by a manager service, whose static current playlist hands the
 * result back. onStart binds and registers the receivers; onStop saves the playlist, unbinds and
 * unregisters them. A track info lookup runs as a wait dialog, a background task, and then an info
 * dialog.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons and also the item-click and
 * context-menu listener for the playlist adapter, so every user action on this screen is routed
 * back into methods of this class.
 */
public class Radio222218 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;

	// Shared checker for whether the parent activity can be reached.
	private static ParentActivityChecker parentChecker = new ParentActivityChecker();

	/**
	 * Ids passed to showDialog. onCreateDialog builds the matching dialog once, and
	 * onPrepareDialog fills or starts it each time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT_FOR_METADATA = 3;

	/**
	 * Context menu group ids. Each menu entry carries one of these as its group id and the track
	 * position as its item id, and onContextItemSelected switches on the group to decide what to
	 * do with that position.
	 */
	private static final int CONTEXT_RINGTONE = 1;
	private static final int CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE_TRACK_INFO = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_PREDOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_PREDOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_RESUME = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REMOVE_FROM_CACHE = 18;
	private static final int CONTEXT_DELETE_DOWNLOAD = 19;

	/**
	 * Request codes for the storage permission request. requestWriteAndSetSound,
	 * onRequestPermissionsResult and onActivityResult each map them back to a RingtoneManager
	 * sound type.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM_SOUND = 3;

	/**
	 * Request code for the system screen that grants write-settings permission; the user's return
	 * from that screen arrives in onActivityResult with this code.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Player type written into the audio service and into play intents on every path that hands
	 * this playlist to the player.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;

	/**
	 * 86,400,000 ms is 24 hours, the maximum age passed to the playlist manager when the saved
	 * playlist file is loaded.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

	/**
	 * Color swatch of accent color used by playlist controls.
	 */
	private int swatchColor;

	/**
	 * Text shown as the track title.
	 */
	private String statusText;

	/**
	 * Filled from the binder in playerConnection and cleared in onDestroy. Binding is
	 * asynchronous, so nearly every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Filled by cacheConnection. While the cache service is null, cache actions fall back to
	 * starting AudioCacheService with an intent that carries the same request.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receives async notifications from the playlist manager.
	 */
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop if one is running.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills its sections, and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Text shown by the track info dialog. showTrackInfo sets these fields, and they are saved and
	 * restored with the instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose track info is being fetched.
	 */
	AudioItem trackInfoItem;

	/**
	 * Task that fetches information about the track of trackInfoItem.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a live stream's uri by isNewErrorHtml to decide whether the stream server is
	 * queried again. It is saved and restored with the instance state.
	 */
	volatile String lastErrorHtml;

	/**
	 * True when the playlist lives in the manager's file rather than being built in place. It
	 * drives loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Indicates whether to automatically start playback once the service is bound.
	 */
	private boolean autoPlayPending;

	/**
	 * Set when the instance is retained for a configuration change and cleared in onPause.
	 */
	private boolean configChanging;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshItem exists only while the menu has a refresh entry. progressRunning records that the
	 * refresh animation should run once that item exists. refreshNeeded decides whether the entry
	 * is kept in the menu at all. Both flags survive recreation through the instance state.
	 */
	private MenuItem refreshItem;
	private boolean progressRunning;
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog is meant to be open. onPrepareDialog fills the view only
	 * when it is set, and the dialog's close and cancel listeners clear it.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private PlaylistLoader pendingLoad;

	/**
	 * View references are looked up lazily with findViewById. The title view and seek bar are
	 * dropped in onStop so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Index passed to DefaultTitles.getTitle to build the fallback share text when no track text
	 * is available.
	 */
	int lastIndex = -1;

	/**
	 * The sound type and track that are waiting for a permission answer; -1 in both means nothing
	 * is pending. Each path that finishes or cancels the request resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Color applied to the play, pause and stop icons and to the title and time text by
	 * applyThemeColors; toolbarAccentColor is derived from it there.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;

	/**
	 * True if audio service is bound.
	 */
	private boolean serviceBound = false;
	/**
	 * Indicates whether an async bind request has been made.
	 */
	private boolean bindRequested = false;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and whether
	 * onContextItemSelected acts on a chosen entry. shareMenuAllowed does the same for the options
	 * menu share item.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuAllowed = false;

	/**
	 * Flipped on each blink tick so the time view alternates between shown and hidden.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the thread that constructs the activity. Track info results are posted through
	 * it so the dialogs are changed on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation, read at the end of onCreate.
	 */
	private int rotation = -1;

	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
	 * of onServiceConnected or refreshTrackList first has both a playlist and a service consumes
	 * it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to the player service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder, which holds a reference to the service. get()
			// can yield null, which is why audioService is checked again below.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			// On first bind, update display from Service
			updateNowPlayingUi();

			// A player paused on this playlist makes the time text blink, matching what the Paused
			// broadcast does.
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// This reconciles the activity's playlist with the service's. If the service holds a
			// non-empty playlist that isSameAs this one, the activity adopts the service's
			// instance so both share one current index. If the service has no playlist or an empty
			// one, this playlist is handed to it. A different non-empty playlist in the service is
			// left untouched.
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					if (playlist.isSameAs(current)) {
						// same playlist: use the one held by the service
						playlist = current;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setAutoStart(false);

						// The adapter must be pointed at the adopted instance; otherwise the rows
						// would keep showing the object that was just replaced.
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
				}

				// autoplay track requested before the service was bound
				if (autoPlayTrack >= 0) {
					// An explicit track wins over the generic autoplay flag, and both are cleared
					// so playback starts only once. For example, a launch with AutoPlayTrack 4
					// plays row 4 here and resets autoPlayTrack to -1.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared. audioService keeps its reference until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Bind to AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the cache service is told which data file to use and is asked to load
			// this list's own cache file.
			cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.requestCacheLoad("Radio222218_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Blinks the current time while the player is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows or hides the time view according to blinkState. stopBlinking forces
			// the view back to visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// The service is polled once a second and the runnable reposts itself only while
			// isPlaying is true, so it stops on its own after a pause or a stop. A position of -1
			// means no position yet and shows 0:00.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the sentence used for sharing a track. It takes the title, adds album, artist and
	 * year in parentheses, and appends the uri when the item asks for it to be shown. An item with
	 * no title uses its uri alone. For example, title Song with album A and year 1999 gives "Song
	 * (A, 1999)". The text is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem current) {
		String titleIfAny = "";
		AudioItem item = current;
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				if (item.uri != null && item.uri.length() > 0) {
					titleIfAny = item.uri;
				}
			} else {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only the parts that are present are joined, separated by commas, so an item with
				// just an artist and a year yields " (artist, year)".
				if (hasAlbum || hasArtist || hasYear) {
					String meta = " (";
					if (hasAlbum) {
						meta += album;
						if (hasArtist) {
							meta += ", " + artist;
						}
						if (hasYear) {
							meta += ", " + year;
						}
					} else if (hasArtist) {
						meta += artist;
						if (hasYear) {
							meta += ", " + year;
						}
					} else if (hasYear) {
						meta += year;
					}
					meta += ")";
					title += meta;
				}

				// The uri is appended after a space when the item says it should be shown; an
				// empty title takes the uri alone.
				if (item.isUriShown()) {
					String supplement = item.uri;
					if (title.length() > 0) {
						title += " " + supplement;
					} else {
						title = supplement;
					}
				}
				titleIfAny = title;
			}
		}
		return getString(R.string.listening_to, titleIfAny);
	}

	/**
	 * Stores the pending request, then takes one of three paths. It explains the need first when
	 * the system asks for a rationale, requests storage permission directly otherwise, or sets the
	 * sound at once when permission is already held. A requested permission answers in
	 * onRequestPermissionsResult under the same request code, which maps back to the sound type.
	 */
	private void requestWriteAndSetSound(int requestCode, int index) {
		permissionRequestCode = requestCode;
		pendingItemIndex = index;
		// Storage write permission is needed before SetRingtoneService is started with the item.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio222218.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel
							permissionRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancel
						permissionRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Maps each request code to its RingtoneManager type. An unknown code sets nothing,
			// but the pending state is still cleared.
			switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_CODE_ALARM_SOUND:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			} // switch
			permissionRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Loads the playlist from its file on a background service.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to read the JSON playlist file within the given maximum age.
		// The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
		// PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.action.LOAD", null, this, Radio222218_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222218_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Called from task listeners or after a failed asset open. It clears the lookup state
		// first, then on the handler's thread closes the wait dialog, fills the info fields and
		// opens the info dialog.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio222218.this.removeDialog(DIALOG_WAIT_FOR_METADATA);

					String shoutcast;
					// StreamInfo.empty() is compared by reference. Both it and null mean no server
					// data, so only the item title is shown and the server section stays empty.
					if (info != null && info != StreamInfo.empty()) {
						String nl = System.getProperty("line.separator");
						// A non-empty stream title goes below the item title after two line
						// separators. For example, item title Station and stream title Now X show
						// as Station, a blank line, then Now X.
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// The server block has one line each for the online state, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + nl
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked on this path, so onPrepareDialog hides
					// those sections. Only the title, the server block and the description can
					// appear.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewErrorHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The same listener receives both buttons and switches on which. The cancel listener covers
	 * the back key and touches outside, so callers reset their pending state there as well.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.a(okClickListener)
		.b(okClickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void updatePlayPauseButtons(boolean fromPlaybackSignal) {
		// Pause is shown and play hidden only when the caller reports playback and this playlist
		// is the one the service holds; in every other case play is shown. The buttons are found
		// lazily because they come from an inflated view stub.
		boolean playlistActive = fromPlaybackSignal && isPlaylistActive();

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
	 * True if the cached file at the given path exists.
	 */
	private boolean isCachedFilePresent(String path) {
		// The cache service turns the stored name into a full path; a null or empty name, or no
		// bound cache service, counts as absent.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * Returns true if the given value differs from the last remembered one.
	 */
	private boolean isNewErrorHtml(String html) {
		// Null never counts as new, and any other text is new unless it equals lastErrorHtml
		// exactly.
		return html != null && !html.equals(lastErrorHtml);
	}

	private void requestWriteSettingsPermission(int requestCode, int index) {
		// On Android 6.0 and later, write-settings permission is granted only on a system screen.
		// This method confirms with the user first and then opens that screen for this package.
		// onActivityResult later retries the sound action with the stored code and index.
		permissionRequestCode = requestCode;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
					startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancel
					permissionRequestCode = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// Cancel
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Makes the service's playlist follow a freshly loaded one, keeping the current track.
	 */
	private void syncPlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			// Runs only when both the service and the loaded playlist exist. If the service holds
			// a playlist and it is not this activity's object, a playlist that is not the same as
			// the loaded one ends the method without handing anything over.
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.init();
				if (!current.equals(playlist)) {
					if (!current.isSameAs(loaded)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's stored index is trusted only while it still points at the item
					// the service is playing. Otherwise the playing item is searched for in the
					// loaded list, first as an item and then by its uri as a file name. For
					// example, if stored index 3 holds a different item than the one playing, the
					// playing item's own position in the loaded list is used.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loaded.indexOf(item);
							if (index == -1) {
								index = loaded.indexOfFile(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// A search that finds nothing returns -1, which leaves the loaded playlist's
					// own current index as it was.
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded copy inherits the player's state so the rows show the right status.
				loaded.playerState = audioService.getPlaybackState();
			}
			// The hand-over also happens when the service had no playlist at all.
			audioService.setPlaylist(loaded);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Shows ordinary toast.
	 */
	private void showToast(String text) {
		// One Toast is kept and reused, so a new message replaces the text of the previous one.
		// Null or empty text shows nothing.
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

	private void applyThemeColors(int color) {
		// A color of -1 means the color is read from the toolbar theme's text color. If that theme
		// attribute is missing, toolbarColor keeps its previous value.
		if (color == -1) {
			int resolvedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resolvedTheme != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, resolvedTheme));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}
		// The accent starts equal to toolbarColor and is replaced by the theme's accent when the
		// theme resolves, with toolbarColor passed in as the fallback.
		toolbarAccentColor = toolbarColor;
		int resolvedTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resolvedTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, resolvedTheme), toolbarColor);
		}

		// The tint uses SRC_IN, so each icon's shape keeps its alpha while all of its pixels take
		// toolbarColor.
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColor);
		}

		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsSound(int index, int sound) {
		// The checks run in order: storage mounted, playlist present, index valid, item not a live
		// stream, and a phone radio for ringtones. Each failure shows its own toast. Passing every
		// check starts SetRingtoneService with the item, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				// no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					String mess = getString(R.string.unable_to_set_live_stream, getSoundTypeName(sound));
					Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
				} else if (!hasPhoneService() && sound == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", sound);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			String mess = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sound));
			Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void playTrackAt(int index) {
		// The playlist's current index is set even when the service is missing, so a later Play
		// starts from this row.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}
		// Both an item at that row in the adapter and a bound service are needed; otherwise
		// nothing is sent to the player.
		if (item != null && audioService != null) {
			// Set the active playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setAutoStart(false);

			// Start the player with the intent for the desired playlist item.
			Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
			startService(playTrackIntent);

			// Dropping the cached title view makes updateNowPlayingUi write the new track's title,
			// because it only sets the title when this field is null.
			trackTitleView = null;
			// When the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected then refreshes the display.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playTrackIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText keeps the text even when the view is not found, so it can be saved and
		// applied again in onCreate.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String getSoundTypeName(int type) {
		int name;
		// Any type other than alarm, ringtone or notification throws IllegalArgumentException.
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = R.string.notification_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(name);
	}

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandRadioPlaylist() {
		// Builds a playlist shell with the current order and OFF repeat, publishes it as the
		// manager's current playlist, and then asks the manager to fill it from the four track
		// resource arrays and save it to the JSON file.
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222218_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio222218/radio_playlist_20";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getPlaylistMode();
		expander.repeat = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		// The manager reads this static value when it handles the intent, so it must be set before
		// startService.
		Radio222218_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222218_track_files);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222218_track_titles);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222218_track_descriptions);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222218_track_types);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222218_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshTrackList() {
		// Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
		// saved row.
		if (trackList == null) return;

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222218));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Pending autoplay plays only when the player is stopped, or is paused on a different
		// playlist. For example, a player paused on this same list is not restarted. Both autoplay
		// requests are cleared afterwards.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					// Play if idle or paused on another playlist
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					// Play if idle or paused on another playlist
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns shuffle mode for playlist.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder shuffle = null;
		SharedPreferences preferences = getAudioPreferences();
		// A saved preference wins, then this playlist's order, then the service's order, then
		// SEQUENTIAL. valueOf throws if the stored text is not an order name.
		String saved = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (saved != null) {
			shuffle = Playlist.PlaylistOrder.valueOf(saved);
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.order;
			} else if (audioService != null) {
				shuffle = audioService.getPlaylistOrder();
			} else {
				shuffle = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return shuffle;
	}

	private void restoreListPosition() {
		// Reads the row saved by saveListPosition; with nothing saved the list stays at row 0.
		SharedPreferences prefRoot = getPreferences(MODE_PRIVATE);
		if (prefRoot != null) {
			int listIndex = prefRoot.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the list position and the current player state of the playlist.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			// Uses the first fully visible row, or 0 when none is fully visible.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// Player state and current track are stored only when a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before returning.
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		// The view is forced visible so a blink does not leave the time hidden.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isPlaylistActive() {
		// Most broadcast handling and display updates hinge on this check. It is true only when
		// this activity's playlist isSameAs the one the service holds.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True before Android 6.0, or if the app may write system settings.
	 */
	private boolean canWriteSettings() {
		// Below Android 6.0 there is no separate write-settings grant, so the result is always
		// true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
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

	private boolean hasPhoneService() {
		// A missing telephony service counts as having a phone; only PHONE_TYPE_NONE counts as
		// none, and that blocks setting ringtones.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * True if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Shows refresh progress, or remembers to show it once the menu item exists.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		// Expanding the refresh item's action view shows its progress. Before the menu exists,
		// progressRunning stays true so onCreateOptionsMenu can start the animation later.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		progressRunning = pending;
	}

	/**
	 * Stop refresh animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressRunning = false;
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Updates track title, current time and play/pause buttons from the player.
	 */
	private void updateNowPlayingUi() {
		// Does nothing unless this playlist is the active one.
		if (audioService != null) {
			if (!isPlaylistActive()) {
				return;
			}

			// The title is set only when no title view is cached; playTrackAt and onStop arrange
			// that by clearing the field.
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int pos = audioService.getPosition();
				setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
				// Any pending poll is removed before posting a new one, so a single one-second
				// loop runs.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		// The playlist travels to the manager through its static current playlist, which is set
		// just before the save intent is started.
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.action.SAVE", null, this, Radio222218_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222218_playlist.json");
		Radio222218_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setShuffleMode(Playlist.PlaylistOrder mode, String message) {
		// The order is written into this playlist, into the service's playlist and into the
		// preference, so getPlaylistMode returns it next time.
		if (playlist != null) {
			playlist.order = mode;
		}
		Playlist current;
		if (audioService != null) {
			current = audioService.getPlaylist();
		} else {
			current = null;
		}
		if (current != null) {
			current.order = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Like setShuffleMode, the repeat mode goes to the service, to this playlist and to the
		// preference; a message toast is shown only when text is given.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Each entry gets a CONTEXT_ group id with the track position as its item id, and
		// onContextItemSelected reads both back. Without a valid position the menu stays empty.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs both the allow flag and a phone radio.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_SHARE_TRACK_INFO, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio222218_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static checker with the "material" key.
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Returning from the write-settings screen retries the stored action if the permission is
		// now held; that retry may still ask for storage permission. Without the permission, the
		// pending request is dropped.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// retry the action that needed the permission
				if (permissionRequestCode != -1 && pendingItemIndex != -1) {
					requestWriteAndSetSound(permissionRequestCode, pendingItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// The play action hands this playlist to the service and resumes at the playlist's current
		// index, or 0 without a playlist. Previous and next only move the local playlist index
		// when this playlist is not the active one; otherwise they ask the service to skip.
		if (view == null) return;

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Set the active playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE_RADIO;

				Intent playTrackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				if (playlist != null) {
					playTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", playlist.getCurrentIndex());
				} else {
					playTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", 0);
				}
				playTrackIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
				startService(playTrackIntent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// The local move happens when this list is not playing, and the adapter is redrawn so
			// the current row marker follows.
			if (!isPlaylistActive()) {
				if (playlist != null) {
					playlist.playPrevious();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// no playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent skipIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(skipIntent);
			}
		} else if (id == R.id.next) {
			if (!isPlaylistActive()) {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// no playlist
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(skipIntent);
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between sequential and shuffle based on the stored mode, and a toast
			// confirms the new state.
			if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
			// missing playlist or mode counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
			        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// cycle between OFF, ONE_TRACK and ALL_TRACKS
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

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id holds the track position. An id of -1 is left to the base class.
		int index = menuItem.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();

		switch (groupId) {
		// This only records the item and opens the wait dialog; onPrepareDialog starts the actual
		// lookup.
		case CONTEXT_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					trackInfoItem = item;
					showDialog(DIALOG_WAIT_FOR_METADATA);
				}
			}
			break;
		case CONTEXT_RINGTONE:
			// Write-settings permission is sought first when it is missing; storage permission is
			// handled inside requestWriteAndSetSound.
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestWriteAndSetSound(PERMISSION_REQUEST_CODE_RINGTONE, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_RINGTONE, index);
				}
			}
			break;
		case CONTEXT_NOTIFICATION_SOUND:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestWriteAndSetSound(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND, index);
				}
			}
			break;
		case CONTEXT_ALARM_SOUND:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestWriteAndSetSound(PERMISSION_REQUEST_CODE_ALARM_SOUND, index);
				} else {
					requestWriteSettingsPermission(PERMISSION_REQUEST_CODE_ALARM_SOUND, index);
				}
			}
			break;
		case CONTEXT_SHARE_TRACK_INFO:
			if (shareAllowed) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						String title = describeTrack(item);
						// describeTrack wraps its text in listening_to, and this branch replaces
						// an empty result with a default title.
						if (title.length() == 0) {
							title = getString(R.string.listening_to, DefaultTitles.getTitle(this, lastIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
		case CONTEXT_DOWNLOAD_AND_PLAY:
			// Builds a play intent for this row and playlist and wraps it in a PendingIntent,
			// which the cache service runs once the download finishes so playback starts then.
			// Cacheable items that are not live streams qualify.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
					// Each PendingIntent takes a fresh request code from RequestCodes.next, so the
					// two built here do not replace each other.
					int requestCode = RequestCodes.next();
					Playlist programPlaylist = playlist;
					String newTitle = item.title;
					Intent notifyIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
					notifyIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
					notifyIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
					if (programPlaylist != null) {
						notifyIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", programPlaylist.id);
					}
					notifyIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222218_PlaylistManager.getActionPrefix());
					if (newTitle != null && !newTitle.isEmpty()) {
						notifyIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", newTitle);
					}
					Intent loadIntent = Radio222218_PlaylistManager.createLoadIntent(this, "Radio222218_playlist.json");
					// The play intent also carries a PendingIntent that reloads this list's
					// playlist file through the manager.
					notifyIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent options = PendingIntent.getService(this, requestCode, notifyIntent, 0);
					if (options != null) {
						// A bound cache service is called directly; otherwise an intent starts
						// AudioCacheService with the same uri, the autoplay flag and the
						// PendingIntent.
						if (cacheService != null) {
							cacheService.downloadItem(item.uri, false, true, options);
						} else {
							// Download, then play automatically
							Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", options);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case CONTEXT_PREDOWNLOAD:
			// Downloads without playing, for cacheable items that are not live streams, through
			// the bound service or through a start intent.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
						intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.download(item.uri);
					}
				}
			}
			break;
		case CONTEXT_CANCEL_PREDOWNLOAD:
			// Cancelling needs a bound cache service; without one this does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		case CONTEXT_PLAY:
		case CONTEXT_RESUME:
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case CONTEXT_PAUSE:
			// Pause and stop act only when the chosen row is the current track of the active
			// playlist.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_STOP:
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = PLAYER_TYPE_RADIO;
				audioService.setAutoStart(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case CONTEXT_REMOVE_FROM_CACHE:
			// If the row is the track loaded in the player, playback is reset first. The cached
			// size is then set to 0 when the cache service is bound, and the rows are redrawn
			// after either branch.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setAutoStart(false);
					audioService.resetPlayback();
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getFileName(index), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getFileName(index), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_DELETE_DOWNLOAD:
			// Deletes the downloaded file through the bound service, or through a DELETE intent
			// when the service is not bound.
			if (playlist != null) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					if (cacheService == null) {
						Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						cacheService.deleteItem(item.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(menuItem);
		} // switch

		return true;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Inflates the radio controls into the stub, wires the buttons, and restores the saved
		// dialog and title state. It then decides where the playlist comes from: with the manager
		// idle, an expanded playlist is loaded from file and other playlists are built at once;
		// with the manager busy, its broadcast delivers the playlist later.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio222218_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Each button is found once and given this activity as its click listener.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		// true while track info is shown or being fetched
		boolean waitingForTrackInfo;
		// When restoring, a pending track info lookup counts as info being shown, which changes
		// the load age chosen below.
		if (icicle != null) {
			waitingForTrackInfo = icicle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = waitingForTrackInfo;
			lastErrorHtml = icicle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				waitingForTrackInfo = true;
			}

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressRunning = icicle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			waitingForTrackInfo = false;
		}

		// Index of track to be played, if passed in from elsewhere
		Intent intent = this.getIntent();
		// Autoplay is read only on a fresh start, so a recreated activity does not replay the
		// launch request.
		if (intent != null && icicle == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (!Radio222218_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222218_track_types,
					R.array.Radio222218_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// With a track info dialog shown or pending, a maximum age of 0 is passed;
				// otherwise the 24-hour limit applies.
				loadPlaylist((!showingTrackInfo && !waitingForTrackInfo)
						? PLAYLIST_MAX_AGE_MILLIS
						: 0L);
			} else {
				// build the playlist from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key and settings as in expandRadioPlaylist, but with the tracks added
				// here, so the list is ready without the manager.
				expander.key = "Radio222218/radio_playlist_20";
				Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Radio222218_track_files, R.array.Radio222218_track_titles, R.array.Radio222218_track_descriptions, R.array.Radio222218_track_types);
				filled.source = Playlist.PlaylistSource.AUTOMATIC;
				filled.order = getPlaylistMode();
				filled.repeat = Playlist.RepeatMode.OFF;
				filled.ownerClass = getClass().getName();
				playlist = filled.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, a fresh start recomputes whether the playlist was
			// expanded, and a recreated activity keeps its restored flag. An expansion already
			// running shows the refresh animation.
			if (icicle == null) {
				refreshNeeded = playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222218_track_types,
						R.array.Radio222218_track_files);
			}
			if (Radio222218_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();

		// -1 makes applyThemeColors take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs call this once per id. removeDialog discards the dialog so the next
		// showDialog builds it again.
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.a().setView(trackInfoView)
			.a(new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					// Closing or cancelling the dialog clears showingTrackInfo, so onPrepareDialog
					// and the saved state no longer treat it as open.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface arg0) {
					showingTrackInfo = false;
				}
			})
			.create();
			break;
		case DIALOG_WAIT_FOR_METADATA:
			ProgressDialog dlg = new ProgressDialog(this);
			dialog = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the wait stops the running lookup, forgets the item and discards
					// the dialog.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						Radio222218.this.removeDialog(DIALOG_WAIT_FOR_METADATA);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Without shareMenuAllowed, the share entry is removed from the inflated menu.
		if (shareMenuAllowed) {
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
		// The refresh entry is kept only when refreshNeeded is true. An animation asked for before
		// the menu existed starts here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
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
		// The blink timer and any running lookup are stopped so no tick or result arrives after
		// the activity is gone.
		blinkTimer.stop();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Refresh saves the list position first and then rebuilds the playlist from the resource
		// arrays through the manager.
		case R.id.refresh:
			saveListPosition();
			expandRadioPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String text = "";
			// While the service is active, the share text is its current title, unless that equals
			// the no-track text, plus the item uri when the item shows it. Otherwise the
			// playlist's current item is described.
			if (audioService != null && audioService.isActive()) {
				String nowPlaying = audioService.getCurrentTitle();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isUriShown()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeTrack(playlist.getCurrentItem());
			}
			// Empty text falls back to listening_to with a default title.
			String shareText = text.length() == 0
					? getString(R.string.listening_to, DefaultTitles.getTitle(this, lastIndex)) : text;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saving here keeps the row position even when the activity is not stopped.
		saveListPosition();

		configChanging = false;
	}

	// call before setting data into views
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The track info dialog is filled from the stored fields, and the wait dialog starts the
		// lookup that will later open the info dialog.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Artist, album, year, server and description each show their heading, divider and
			// text only when their value is non-empty. The title always shows and falls back to a
			// no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv;
				View heading;
				View line;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title = null;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						title = trackInfoTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					tv.setText(title);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Restore saved scroll position.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the view has laid out the new text,
							// using the offset saved in the instance state.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_WAIT_FOR_METADATA:
			// Picks a lookup by the item's kind. Live streams query the server unless
			// isNewErrorHtml rejects the uri, in which case empty info is shown at once. Assets
			// are read through a file descriptor, and other items through their uri. Each task's
			// listener calls showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewErrorHtml(item.uri)) {
						trackInfoItem = item;
						// query the stream server
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask networkTask = new StreamInfoTask(listener);
						trackInfoTask = networkTask;
						networkTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(StreamInfo info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// For example, folder audio and uri a.mp3 open "audio/a.mp3"; a null
							// or empty folder opens the uri as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							assetTask.execute(getAssets().openFd(path));
						} catch (IOException e) {
							// If the asset cannot be opened, the info dialog still appears with
							// only the item's own title and description.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						HtmlInfoTask fileTask = new HtmlInfoTask(listener);
						trackInfoTask = fileTask;
						fileTask.execute(item.uri);
					}
				}
			} else {
				// With no item there is nothing to fetch, so the wait dialog is removed through a
				// post, which runs after this prepare call returns.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							Radio222218.this.removeDialog(DIALOG_WAIT_FOR_METADATA);
						}
					});
				}
			}
			break;
		} // switch
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The index stored when the request was made is used, and a denial does nothing.
		switch (requestCode) {
		case PERMISSION_REQUEST_CODE_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_CODE_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_CODE_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		} // switch

		// The pending state is cleared for every code, including codes passed on to the base
		// class.
		permissionRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list, the manager's stored status decides the action:
		// EXPANDED runs expansion again, and SAVED reloads the file with the 24-hour limit.
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Radio222218_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandRadioPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle icicle) {
		super.onRestoreInstanceState(icicle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// configChanging is set before the base class keeps its instance; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		// These keys match the ones read back in onCreate.
		if (trackInfoItem != null) {
			out.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		out.putString("LastBad7Html", lastErrorHtml);
		out.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the open info dialog so it comes back at the same place
		// after recreation.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				out.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		out.putString("TrackInfoTitle", trackInfoTitle);
		out.putString("TrackInfoAlbum", trackInfoAlbum);
		out.putString("TrackInfoArtist", trackInfoArtist);
		out.putString("TrackInfoYear", trackInfoYear);
		out.putString("TrackInfoShoutcast", trackInfoShoutcast);
		out.putString("TrackInfoDescription", trackInfoDescription);

		out.putBoolean("StartProgressWhenActionReady", progressRunning);
		out.putBoolean("NeedRefreshAction", refreshNeeded);
		out.putBoolean("PlaylistIsExpandable", playlistExpandable);

		out.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service and registers the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service if not bound already.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent playerTypeIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
			playerTypeIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
			bindService(playerTypeIntent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created once per start and removed in onStop, so nothing is delivered
		// while the activity is stopped.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
			filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the display at once in case the service was already bound.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless a save is already running.
		if (playlistExpandable && !Radio222218_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// bindRequested is reset only when a bind had completed, so a bind still in flight is not
		// requested twice by onStart.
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

		// Stops the progress poll, and the title view and seek bar are dropped so they are looked
		// up again after a restart.
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int vibrantColor) {
		// A swatch of -1 leaves the controls' background alone. The vibrant color, which may
		// itself be -1, goes on to applyThemeColors.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(vibrantColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService results.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do once the sound is set
			} else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
				// errors are not reported
			}
		}
	}

	/**
	 * Receives playlist load, expansion and error notifications.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * For LOADED and EXPANDED, the manager's current playlist is adopted with OFF repeat and
		 * the stored order, synced to the service, and shown. NOT_LOADED triggers a build from the
		 * resource arrays, and an ERROR_EXPANDING status ends the refresh animation.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// "same" is worked out before the new playlist is adopted. The service then
				// receives the new list when it had none or held one equal to the old list.
				boolean same = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffleMode = getPlaylistMode();

				// The manager hands its result over through the same static value that
				// savePlaylist and expandRadioPlaylist set.
				Playlist loaded = Radio222218_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					// syncPlaylist runs before the list is redrawn, so the rows and the service
					// agree on the current track.
					syncPlaylist(playlist);
					refreshTrackList();
					savePlaylist();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					updateNowPlayingUi();

					if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// no saved playlist yet: build it from the track resources
				expandRadioPlaylist();
			} else if ("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// As for LOADED, but without saving the playlist again; the manager was told to
				// save after expanding.
				boolean same = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder shuffleMode = getPlaylistMode();
				Playlist loaded = Radio222218_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.order = shuffleMode;
					syncPlaylist(playlist);
					refreshTrackList();

					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				// Expansion is over whether or not a playlist arrived, so the refresh animation
				// ends here.
				stopRefreshAnimation();
			} else if ("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			} else if ("com.galrara.ritmo957cubaton.Radio222218.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status that is not a PlaylistStatus name makes valueOf throw.
				String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus st = PlaylistStatus.valueOf(status);
					switch (st) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the title, time, buttons and rows from the player's broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts about another playlist are ignored, so another screen's playback does not
			// change this one.
			String action = intent.getAction();
			// Ignore the intent if our playlist is not the active one
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
				intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
				// A missing or unknown state makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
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
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// Stopped clears the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateNowPlayingUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and starts the time text blinking until playback
				// resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				} // state switch

				// The rows are redrawn on every state change so each can show its new status.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when it is absent.
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					int pos = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track string. Non-empty text while the player is
				// stopped blanks the title instead, unless the title already shows the no-track
				// text.
				String title = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves the title
				// unchanged.
				String message = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the files
	 * on disk and with what the player is doing.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
		Radio222218 activity;

		/**
		 * Walks every track until cancelled. A finished entry whose file is gone, or that has no
		 * network, is marked unfinished, and a DOWNLOADED entry becomes finished or NONE by the
		 * same test. Queued entries are downloaded when connected, and PLAYING or STREAMING marks
		 * move to STOPPED unless that track is the one playing. The result reports whether any
		 * entry changed.
		 */
		@Override
		protected final Object doInBackground(Object... params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Network state is read once, and the same value serves both the file checks and
				// whether queued downloads start.
				boolean networkConnected = NetworkState.isConnected();
				boolean requestDownload = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean playing = item.isSameTrack(activeItem);
							// Only tracks the cache service already knows are reconciled; the
							// active track's playback state is still written below.
							if (activity.cacheService.containsItem(url)) {
								CacheItem cache = activity.cacheService.getItem(url);
								if (cache.finished) {
									if (!(networkConnected && activity.isCachedFilePresent(cache.file))) {
										activity.cacheService.setItemFinished(url, false);
										changed = true;
									}
								} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
									if (networkConnected && activity.isCachedFilePresent(cache.file)) {
										activity.cacheService.setItemFinished(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cache.state;
								if (requestDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !playing)) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The active track mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused. Any other player state leaves the
							// entry as it is.
							if (active && playing) {
								CacheItem.CacheState playbackState;
								if (activity.audioService.isPlaying()) {
									playbackState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playbackState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(url, playbackState);
								changed = true;
							}
						}
					}
				} else {
					// no player: update cache states only
					int trackCount = activity.playlist.size();
					changed = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.containsItem(url)) {
								CacheItem cache = activity.cacheService.getItem(url);
								// Without a player only the finished and DOWNLOADED checks run,
								// and entries that already match are skipped.
								if (cache.finished) {
									if (networkConnected && activity.isCachedFilePresent(cache.file)) {
										continue;
									}
									activity.cacheService.setItemFinished(url, false);
								} else {
									if (cache.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (networkConnected && activity.isCachedFilePresent(cache.file)) {
										activity.cacheService.setItemFinished(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the main thread after the background pass, so the list is redrawn here, and
			// only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
