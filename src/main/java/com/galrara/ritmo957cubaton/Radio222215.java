/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService used for cached files. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio222215_PlaylistManager through started-service intents.
 * The manager reports back on LocalBroadcastManager, and PlaylistManagerReceiver then swaps in the
 * static current playlist. AudioServiceReceiver keeps the buttons, title, time text and rows in
 * step with the service. The playlist field, audioService and the one-shot auto-play flags are
 * shared by these paths: auto-play fires once both a playlist and a service exist. Binding and
 * receiver registration happen in onStart and are undone in onStop.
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

import com.galrara.ritmo957cubaton.AndromoActivity.ParentActivityChecker;
import com.galrara.ritmo957cubaton.AudioService.PlaybackState;
import com.galrara.ritmo957cubaton.CacheItem.CacheState;
import com.galrara.ritmo957cubaton.Playlist.AdvanceReason;
import com.galrara.ritmo957cubaton.Playlist.PlaylistExpander;
import com.galrara.ritmo957cubaton.Playlist.PlaylistOrder;
import com.galrara.ritmo957cubaton.Playlist.PlaylistSource;
import com.galrara.ritmo957cubaton.Playlist.RepeatMode;
import com.galrara.ritmo957cubaton.PlaylistAdapter.ContextMenuListener;
import com.galrara.ritmo957cubaton.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * Also the click target for the transport buttons and the item-click and context-menu listener
 * handed to PlaylistAdapter, which is why the adapter is built with this activity passed three
 * times.
 */
public class Radio222215 extends AndromoActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}


	/**
	 * onStart registers it for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
	 * TRACK_CHANGED and ERROR. TRACK_CHANGED matches none of the branches below, so it changes
	 * nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Everything is dropped unless the service holds a playlist that isSameAs this
			// screen's one, so playback started from another list never moves these controls.
			if (!isPlayingThisPlaylist()) return;

			if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
				intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for a name that is not a PlaybackState,
				// and NullPointerException if the STATE extra is missing.
				PlaybackState state = PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// seekBar is looked up lazily because onStop sets it to null; the layout
						// may have no seek bar, so every use stays guarded.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						// Stopping the blink and forcing VISIBLE means the time text is never left
						// hidden in the off phase of a blink.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// The title is cleared only when it is not already the no_track
						// placeholder, so that text survives a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						// syncPlaybackUi restarts the progressUpdater chain that refreshes the
						// time once per second while playing.
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						// While paused, blinkTimer flips currentTimeView between visible and
						// invisible on each tick, through the runnable given to it below.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
				}

				// Every state change redraws all rows so each row's play marker follows the
				// service; recyclerView is set in onCreate and is not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Both branches format the same SEEK_POSITION extra for the time text; the
					// only difference is whether a seek bar exists to move.
					int progress = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(progress));
				}

			} else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to no_track. Otherwise, if the service is
				// stopped and the title is not the placeholder, a blank title is shown, so old
				// now-playing text does not come back after a stop.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
				// An error message replaces the title; a missing message leaves the current title
				// as it is.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}


	/**
	 * Handles the replies to the LOAD, EXPAND and SAVE requests sent to
	 * Radio222215_PlaylistManager. PLAYLIST_SAVED is registered but matches no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// bSame is worked out against the old playlist, before it is replaced. It is true
				// when the service holds the same list or no list, and false when no service is
				// bound or the service plays a different list. Because it can only be true with a
				// service present, the audioService calls under if (bSame) do not need their own
				// null check.
				boolean bSame = true;
				if (audioService == null) {
					bSame = false;
				} else {
					Playlist playlistInService = audioService.getPlaylist();
					if (playlistInService != null) {
						if (!playlistInService.isSameAs(playlist)) {
							bSame = false;
						}
					}
				}

				// Repeat mode always comes back OFF; only the order is taken from the saved
				// PLAYLIST_MODE preference.
				RepeatMode repeatMode = resolveRepeatMode();
				PlaylistOrder order = resolvePlaylistMode();

				// The manager hands over the loaded list through a static slot, not through the
				// broadcast intent; a null here leaves the current playlist and view untouched.
				Playlist loadedPlaylist = Radio222215_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					// The list must be assigned to the field before syncServicePlaylist, which
					// compares the service's list with the field, and before refreshPlaylistView,
					// which builds the adapter from it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// Writes the just-loaded list straight back through the SAVE action, with the
					// freshly resolved order and repeat mode.
					savePlaylist();

					if (bSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					// If the service is paused on this list, the time blink must be restarted,
					// because no STATE_CHANGED broadcast arrives to do it.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If a load fails, the list is rebuilt from the resource arrays; that request ends
				// in PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();

			} else if ("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the LOADED branch, except there is no save (expandPlaylist
				// already asked for SAVE_AFTER_EXPANDING) and no control resync. The refresh
				// spinner is hidden even when no playlist came back.
				boolean bSame = true;
				if (audioService == null) {
					bSame = false;
				} else {
					Playlist playlistInService = audioService.getPlaylist();
					if (playlistInService != null) {
						if (!playlistInService.isSameAs(playlist)) {
							bSame = false;
						}
					}
				}

				RepeatMode repeatMode = resolveRepeatMode();
				PlaylistOrder order = resolvePlaylistMode();

				Playlist loadedPlaylist = Radio222215_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (bSame) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();

			} else if ("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra is parsed by name, so an unknown name throws. Only
				// ERROR_EXPANDING matters here, because only expansion shows the refresh spinner.
				String sStatus = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
				if (sStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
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

			if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}


	/**
	 * Off the main thread, brings cache entries for this playlist in line with the files on disk
	 * and with what the service is doing. onPostExecute redraws the rows only when something
	 * changed. The activity field must be set before execute(), because doInBackground
	 * dereferences it without a check.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {

		Radio222215 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			boolean bUpdated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Network state is read once per run. hasFile below also needs Wi-Fi, so off Wi-Fi
				// every finished entry is marked unfinished and every DOWNLOADED entry goes back
				// to NONE.
				boolean bWifi = NetworkState.isWifi();
				boolean bOnline = NetworkState.isConnected();

				if (activity.audioService != null) {
					// Service markers are only applied when the service plays this same list;
					// otherwise the compare item stays AudioItem.empty().
					boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioItemInService = AudioItem.empty();
					if (isServicePlaylist) {
						audioItemInService = activity.audioService.getCurrentItem();
					}

					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						// The loop checks for cancellation per item, so onStop's cancel(true) ends
						// a long run early.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							// Cache entries are keyed by the item's uri, not by its title or
							// index.
							String key = item.uri;
							boolean isTrackInService = item.isSameTrack(audioItemInService);
							if (activity.audioCacheService.containsItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// Two repairs: a finished entry with no file becomes unfinished,
								// and a DOWNLOADED entry becomes finished if its file exists or
								// NONE if not. The DOWNLOADED case always counts as an update.
								if (cacheItem.finished) {
									boolean hasFile = bWifi && activity.cacheFileExists(cacheItem.file);
									if (!hasFile) {
										activity.audioCacheService.setItemFinished(key, false);
										bUpdated = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasFile = bWifi && activity.cacheFileExists(cacheItem.file);
									if (hasFile) {
										activity.audioCacheService.setItemFinished(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheState.NONE);
									}
									bUpdated = true;
								}

								CacheState itemState = cacheItem.state;
								// When online, QUEUED entries that are cacheable and not live
								// streams start downloading. Otherwise a PLAYING or STREAMING
								// marker is set to STOPPED unless the service is on this list and
								// this exact track.
								if (bOnline && itemState == CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else {
									if (itemState == CacheState.PLAYING || itemState == CacheState.STREAMING) {
										if (!isServicePlaylist || !isTrackInService) {
											activity.audioCacheService.setItemStatus(key, CacheState.STOPPED);
											bUpdated = true;
										}
									}
								}
							}

							// Update service track, if any
							if (isServicePlaylist && isTrackInService) {
								// This runs even for tracks with no cache entry. The service's
								// current track gets STREAMING or PLAYING while it plays and
								// PAUSED while paused; when stopped it is left alone.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(key, CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheState.PLAYING);
									}
									bUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheState.PAUSED);
									bUpdated = true;
								}
							}
						}
					}
				} else {
					// With no bound audio service, only the file-existence repairs run; play
					// markers are left as they are.
					int n = activity.playlist.size();
					for (int i = 0; i < n; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.containsItem(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.finished) {
									boolean hasFile = bWifi && activity.cacheFileExists(cacheItem.file);
									if (!hasFile) {
										activity.audioCacheService.setItemFinished(key, false);
										bUpdated = true;
									}
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasFile = bWifi && activity.cacheFileExists(cacheItem.file);
									if (hasFile) {
										activity.audioCacheService.setItemFinished(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheState.NONE);
									}
									bUpdated = true;
								}
							}
						}
					}
				}

			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			// The flag is boxed into an Object for the raw AsyncTask and unboxed again in
			// onPostExecute.
			return bUpdated;
		}


		@Override
		protected void onCancelled() {
		}


		@Override
		protected void onPostExecute(Object result) {
			boolean bUpdated = (Boolean) result;
			// A task cancelled after its work finished does not touch the rows, since onStop may
			// already have torn the screen down.
			if (!isCancelled()) {
				if (bUpdated) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}

					}
				}
			}
		}
	}


	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: progress
	 * while fetching info, then the info itself.
	 */
	private static final int TRACK_INFO_PROGRESS_DLG = 3;
	private static final int TRACK_INFO_DLG = 2;

	// Ringtone types passed to SetRingtoneService
	private static final int TOKEN_RINGTONE = 1;
	/**
	 * The three tokens are passed as the RINGTONE_TYPE extra; getRingtoneTypeName throws for any
	 * other value.
	 */
	private static final int TOKEN_NOTIFICATION = 2;
	private static final int TOKEN_ALARM = 4;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static ParentActivityChecker parentChecker = new ParentActivityChecker();

	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with
	 * no_track to tell the placeholder from a real title.
	 */
	private String statusText;
	/**
	 * Replaced by applyThemeColors with the toolbar text colour or swatch text colour, and then
	 * used to tint the play, pause and stop icons and the title and time text.
	 */
	private int textColor = -536870913;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private PlaylistCacheSyncTask cacheSyncTask;
	private LocalBroadcastManager broadcastManager;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is saved as GettingTrackInfo so a recreated
	 * activity still knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The uri that isNewStatus compares against; a live stream with this uri skips the
	 * StreamInfoTask. It is kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * True when Playlist.wasExpanded reports that the resource list was expanded before. It
	 * selects the load-from-file path, and it gates savePlaylist in onStop and the status check in
	 * onRestart.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;
	int currentTrackIndex = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean configChanging;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was asked for before the options menu existed, so
	 * onCreateOptionsMenu can show it once refreshMenuItem is found.
	 */
	private boolean progressActive;
	private boolean needRefresh;
	boolean showingTrackInfo;

	/**
	 * A one-shot request to start track 0 once both a playlist and a service exist; it is cleared
	 * whenever it is consumed.
	 */
	private boolean autoPlayPending;

	private static boolean staticEnabled = true;

	/**
	 * The ringtone request (group code 1 to 3) and track index, kept through the write-settings
	 * screen and the storage permission prompt; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;

	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistLoader pendingAd;
	private Toast toast = null;
	private int textColorTint = -536870913;
	private int toolbarColor;

	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart and playTrackAt do not bind a second time
	 * before onServiceConnected sets serviceBound.
	 */
	private boolean bindRequested = false;

	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = false;
	private boolean showShareAction = false;

	private SeekBar seekBar;
	private boolean titleBlinkOn = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from info-task callbacks
	 * run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick shows or hides the time text and flips titleBlinkOn, so the time blinks while
	 * playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});


	/**
	 * If the menu item is not inflated yet, only progressActive is set, and onCreateOptionsMenu
	 * calls this again later.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/**
	 * progressActive is always cleared, so a hide that comes before menu creation cancels a
	 * pending show.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}


	/**
	 * On connect, takes the service from the binder and syncs the controls. It then reconciles
	 * playlists: an empty service gets this list; a service holding the same list has its instance
	 * adopted, so both share one current index and state; a service playing a different list is
	 * left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			syncPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist playlistInService = audioService.getPlaylist();

					if (playlistInService == null || playlistInService.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);

					} else if (playlist.isSameAs(playlistInService)) {
						// The service's instance replaces this one and is pushed into the adapter,
						// so rows show the service's current index rather than the copy that was
						// loaded here.
						playlist = playlistInService;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistInService);
						}
					}

					// Unlike refreshPlaylistView, this path plays the requested track even if the
					// service is busy; either way the request is cleared so it fires only once.
					if (autoPlayTrack >= 0) {
						playTrackAt(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;

					} else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};


	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The cache file name must be set before requestCacheLoad, which loads this screen's
			// own cache file.
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestCacheLoad("Radio222215_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingAd = null;
		}
	};


	/**
	 * Shows the service position and re-posts itself after 1000 ms only while the service is
	 * playing, so the chain ends on pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setCurrentTimeText(TimeFormatter.format(progress));
					} else {
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};


	/**
	 * A toolbarTint of -1 means the text colour is taken from the toolbar_theme attribute; if that
	 * attribute cannot be resolved, textColor keeps its previous value. The colour is then applied
	 * with SRC_IN to the icons and set on the title and time text.
	 */
	private void applyThemeColors(int toolbarTint) {
		if (toolbarTint == -1) {
			int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attrId != 0) {
				android.content.res.TypedArray style = ThemeUtils.getStyle(this, attrId);
				toolbarTint = ThemeUtils.getTextColor(style);
				textColor = toolbarTint;
			}
		} else {
			textColor = toolbarTint;
		}

		textColorTint = textColor;
		int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attrId != 0) {
			android.content.res.TypedArray style = ThemeUtils.getStyle(this, attrId);
			textColorTint = ThemeUtils.getAccentColor(style, textColorTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}


	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service is on this list; in every other case Play
		// is shown.
		boolean showPause = isPlaying && isPlayingThisPlaylist();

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
	 * Creates the adapter once and afterwards only swaps its playlist, so the list is not rebuilt.
	 * It then restores the saved scroll position and serves any pending auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio222215));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				// Here auto-play starts only when the service is idle, or paused on another list.
				// Either way the request is consumed so it never fires twice.
				if (autoPlayTrack >= 0) {
					boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean mayPlay = !audioService.isActive() || (audioService.isPaused() && !isServicePlaylist);
					if (mayPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean mayPlay = !audioService.isActive() || (audioService.isPaused() && !isServicePlaylist);
					if (mayPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Does nothing unless the service is on this list. The title is only rewritten when
	 * trackTitleView is null, which happens after playTrackAt or onStop. removeCallbacks before
	 * postDelayed keeps a single progressUpdater chain running.
	 */
	private void syncPlaybackUi() {
		boolean isServicePlaylist = isPlayingThisPlaylist();
		if (audioService != null && isServicePlaylist) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTitle());
				}
				int progress = audioService.getPosition();
				String time = progress != -1 ? TimeFormatter.format(progress) : "0:00";
				setCurrentTimeText(time);

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Moves the playlist index and then looks the item up through the adapter, so recyclerView
	 * must be set. If the item exists and the service is present, it pushes this list to the
	 * service and sends PLAY with TRACK_INDEX. If a row index has no item, nothing is sent.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes the next syncPlaybackUi rewrite the title
				// with the new track.
				trackTitleView = null;

				// If not bound yet, the same PLAY intent is used to bind; otherwise the controls
				// are synced at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}


	/**
	 * Always returns radio_event.
	 */
	private static String buildEventName() {
		String name = "Radio";
		name = name.toLowerCase();
		String eventName = name + "_event";
		return eventName;
	}

	/**
	 * Builds the share line. Example: title Song, album A, no artist, year 1999 gives Song (A,
	 * 1999). With only an artist it gives Song (artist). With no title it falls back to the uri.
	 * The result is always passed through the listening_to format.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					text = title + " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasArtist) {
						text += artist;
						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}

					text += ")";
				} else {
					text = title;
				}

				// Items flagged isUriShown get their uri appended after a space.
				if (item.isUriShown()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		String listeningTo = getString(R.string.listening_to, text);
		return listeningTo;
	}


	private String getRingtoneTypeName(final int type) {
		int resId = R.string.ringtone;
		switch (type) {
			case TOKEN_RINGTONE:
				resId = R.string.ringtone;
				break;
			case TOKEN_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case TOKEN_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				// Any value other than the three tokens throws, so callers must pass only TOKEN
				// constants.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}


	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * then a phone present (only for the ringtone type). If all pass, SetRingtoneService gets the
	 * item, the playlist folder and the type. Each failure shows its own toast.
	 */
	private void setItemAsRingtone(final int trackIndex, final int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}

			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else {
					boolean isTelephonyAvailable = isTelephonyAvailable();
					// Example: a device reporting PHONE_TYPE_NONE can still set a notification or
					// alarm sound, but a ringtone request gets the unable_to_set_ringtone_on_wifi
					// toast.
					if (isTelephonyAvailable || type != TOKEN_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}


	private boolean isTelephonyAvailable() {
		// Counted as available when no TelephonyManager is returned; only PHONE_TYPE_NONE makes it
		// false.
		boolean isTelephonyAvailable = true;

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				isTelephonyAvailable = false;
			}
		}

		return isTelephonyAvailable;
	}


	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android M the write-settings grant did not exist, so it is treated as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}


	/**
	 * Stores the pending request first, because the answer comes back later in onActivityResult
	 * with request code 50 after the system settings screen. Declining or cancelling clears it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The settings screen is opened for this app's package, named by its
						// literal package string.
						intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};


		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}


	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {

				if (audioService != null) {

					// Play always pushes this list to the service, even if the service was playing
					// another list, and starts from this list's current index, or 0 without a
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
					startService(intent);

					buildEventName();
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

				// When the service is on this list it moves tracks itself. Otherwise only this
				// list's current index moves and rows redraw, with nothing played.
				// isPlayingThisPlaylist being true means audioService is not null.
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {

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

				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {

					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);

				} else if (playlist != null) {

					playlist.advance(AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if (id == R.id.indicator_shuffle) {

				// A toggle: SEQUENTIAL goes to SHUFFLE, and any other order goes back to
				// SEQUENTIAL.
				PlaylistOrder order = playlist != null ? playlist.order : resolvePlaylistMode();
				if (order == PlaylistOrder.SEQUENTIAL) {
					setPlaylistMode(PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
				// playlist or mode counts as OFF.
				RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
				switch (repeatMode) {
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

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio222215_activity_title);

		ViewStub musicControls;
		// Inflates radio_controls into the stub; NO_ID lets the inflated layout keep its own id.
		musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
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

		// recyclerView is assumed to exist; later methods such as playTrackAt call it without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// autoPlay is set when a track info dialog was showing or its info was being fetched. In
		// that case the saved playlist is reloaded regardless of its age, so the restored index
		// matches.
		boolean autoPlay = false;
		if (savedInstanceState != null) {
			autoPlay = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = autoPlay;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				autoPlay = true;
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

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so a recreated activity does not play
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// There are three paths. If the manager is idle and the list was expanded before, it loads
		// from file, with a 0 ms max age when info state was restored and otherwise 24×60×60×1000
		// = 86,400,000 ms. If the manager is idle and the list was never expanded, the list is
		// built here from resource arrays. If the manager is busy, its broadcasts are awaited.
		if (!Radio222215_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222215_track_types, R.array.Radio222215_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				loadPlaylistIfStale(showingTrackInfo || autoPlay ? 0L : 24L * 60L * 60L * 1000L);

			}
			else {
				// Builds the list synchronously from the file, title, description and type arrays
				// under a fixed key, with the saved order and repeat off.
				PlaylistExpander playlistExpander = new PlaylistExpander(this);
				playlistExpander.key = "Radio222215/radio_playlist_17";
				playlistExpander = playlistExpander.addTracks(this, R.array.Radio222215_track_files,
					R.array.Radio222215_track_titles,
					R.array.Radio222215_track_descriptions,
					R.array.Radio222215_track_types);

				playlistExpander.source = PlaylistSource.AUTOMATIC;
				playlistExpander.order = resolvePlaylistMode();
				playlistExpander.repeat = RepeatMode.OFF;
				playlistExpander.ownerClass = getClass().getName();
				playlist = playlistExpander.build();

				refreshPlaylistView();
			}
		}

		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222215_track_types, R.array.Radio222215_track_files);
				needRefresh = playlistExpandable;
			}

			// A manager that is still expanding shows the spinner now; PLAYLIST_EXPANDED or
			// ERROR_EXPANDING will hide it.
			if (Radio222215_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			displayRotation = rotation;
		}

		// -1 asks applyThemeColors to take the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Asks the manager to LOAD the saved JSON if it is younger than maxAgeMillis. It answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expand.
	 */
	private void loadPlaylistIfStale(final long maxAgeMillis) {
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.action.LOAD", null, this, Radio222215_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222215_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}


	/**
	 * Uses the activity-private preferences written by saveListState; with nothing saved it
	 * scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}


	/**
	 * Saves the first fully visible row (NO_POSITION becomes 0), plus the player state and current
	 * track when a playlist exists. commit writes synchronously, so the values are on disk before
	 * onPause returns.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case TRACK_INFO_DLG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in trackInfoView so onPrepareDialog can fill it each time the
				// dialog is shown. Both the button and cancelling clear showingTrackInfo.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.a()
					.setView(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			case TRACK_INFO_PROGRESS_DLG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog, so the
				// next showDialog builds a new one; this only happens if a task was running.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						TrackInfoTask task = metadataTask;
						if (task != null) {
							task.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DLG);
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
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case TRACK_INFO_DLG:
				// Fills the dialog from the trackInfo fields. Each of the artist, album, year,
				// shoutcast and description sections hides its heading, line and text when the
				// value is empty, and shows them otherwise.
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (tv != null) {
							String t = trackInfoTitle;
							if (t == null || t.length() == 0) {
								t = getString(R.string.track_has_no_title);
							}
							tv.setText(t);
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						} else {

							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear == null || trackInfoYear.length() == 0) {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (line != null) {
								line.setVisibility(View.GONE);
							}
							if (tv != null) {
								tv.setVisibility(View.GONE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.VISIBLE);
							}
							if (line != null) {
								line.setVisibility(View.VISIBLE);
							}
							if (tv != null) {
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);

								// The saved scroll offset is applied in a posted runnable, after
								// the description text has been laid out and can be scrolled.
								final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scroll != null) {
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
					}
				}
				break;

			case TRACK_INFO_PROGRESS_DLG:
				// The fetch starts here, in prepare, so every showDialog(TRACK_INFO_PROGRESS_DLG)
				// starts a new fetch for pendingItem. Each task's listener ends in showTrackInfo.
				AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String uri = item.uri;
						// A live stream whose uri equals lastBadHtml skips the network fetch and
						// shows empty stream info straight away.
						if (isNewStatus(uri)) {
							pendingItem = item;

							TrackInfoTask.Listener trackInfoResult = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfoReady(final StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}
							};
							StreamInfoTask task = new StreamInfoTask(trackInfoResult);
							metadataTask = task;
							task.execute(uri);
							// This break leaves the switch, skipping the empty-info fallback below
							// while the stream fetch runs.
							break;
						}

						showTrackInfo(item, StreamInfo.empty());

					} else {

						pendingItem = item;

						TrackInfoTask.Listener result = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(final StreamInfo streamInfo) {
								showTrackInfo(item, streamInfo);
							}
						};

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(result);
							metadataTask = task;

							try {
								String assetFile = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder audio and uri a.mp3 open the asset audio/a.mp3;
								// a null or empty folder uses the uri alone.
								if (folder != null && !"".equals(folder)) {
									assetFile = folder + "/" + assetFile;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetFile);
								task.execute(afd);

							} catch (IOException e) {
								// If the asset cannot be opened, the task is dropped and the info
								// is shown with empty stream data. It is posted so it runs after
								// this prepare call returns.
								e.printStackTrace();

								metadataTask = null;
								pendingItem = null;
								if (handler != null) {
									final AudioItem trackItem = item;
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(trackItem, StreamInfo.empty());
										}
									});
								}
							}

						} else {

							HtmlInfoTask task = new HtmlInfoTask(result);
							metadataTask = task;

							task.execute(item.uri);
						}
					}
				} else {

					// With no pending item there is nothing to fetch, so only a toast is posted.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Radio222215.this, R.string.unable_to_displ_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem item;
		// The share item is either forced into the toolbar with its icon or removed from the menu
		// entirely.
		if (showShareAction) {
			item = menu.findItem(R.id.share);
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

		// Refresh is kept only when needRefresh is set; refreshMenuItem is what showRefreshAction
		// and hideRefreshAction act on, and null means there is no item.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	/**
	 * Each entry carries the track index as its item id and the action as its group id;
	 * onContextItemSelected decodes both. The ringtone entry also needs a phone to be present.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			boolean canSet = canSetRingtone && isTelephonyAvailable();
			if (canSet) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		int index = menuItem.getItemId();

		// An item id of -1 has no track index, so it is passed on to the parent.
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		switch (groupId) {
			default:
				return super.onContextItemSelected(menuItem);

			// The group numbers 1 to 3 are also used as request codes through the permission
			// steps, where they map to TOKEN_RINGTONE, TOKEN_NOTIFICATION and TOKEN_ALARM.
			case 1:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;

			case 4: {
				if (canShare) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String listeningTo = describeTrack(item);
							// If the built text is empty, the title from DefaultTitles for
							// currentTrackIndex is used instead.
							if (listeningTo.length() == 0) {
								String title = DefaultTitles.getTitle(this, currentTrackIndex);
								listeningTo = getString(R.string.listening_to, title);
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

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
			}

			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						pendingItem = item;

						showDialog(TRACK_INFO_PROGRESS_DLG);
					}
				}
				break;

			// Downloads a track and then plays it. A PLAY PendingIntent carries the index,
			// playlist id, manager prefix, title and a PendingIntent that reloads the playlist
			// JSON, and it is handed to the cache service to fire later. Distinct
			// RequestCodes.next values keep the two PendingIntents from being merged by the
			// system.
			case 11: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (item.isCacheable() && !item.type.isLiveStream()) {
							int requestCode1 = RequestCodes.next();

							Playlist trackPlaylist = playlist;
							String trackTitle = item.title;

							Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
							if (trackPlaylist != null) {
								playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", trackPlaylist.id);
							}
							playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222215_PlaylistManager.getPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", trackTitle);
							}

							Intent loadIntent = Radio222215_PlaylistManager.createLoadIntent(this, "Radio222215_playlist.json");
							PendingIntent prepareIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", prepareIntent);

							PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode1, playIntent, 0);

							if (autoPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.downloadItem(item.uri, false, true, autoPlayIntent);

								} else {
									// If the cache service is not bound, the same request goes out
									// as a started-service DOWNLOAD intent with the auto-play
									// PendingIntent attached.
									Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(downloadIntent);
								}

								buildEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			}

			case 12: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (item.isCacheable() && !item.type.isLiveStream()) {
							// A plain download without auto-play; it goes through the bound
							// service when there is one.
							if (audioCacheService == null) {
								Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
								intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.download(item.uri);
							}
						}
					}
				}
				break;
			}

			case 13:
				if (playlist != null) {
					AudioCacheService audioCacheService = this.audioCacheService;
					if (audioCacheService != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
				}
				break;

			case 14:
			case 15: {
				playTrackAt(index);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Pause, stop and reset act only on the row that is the service's current track on
			// this same list.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isServicePlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			case 17: {
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isServicePlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}

			// On the service's current track, playback is reset; in either case the cached size
			// for the file is set to 0 and the rows are redrawn. Without a cache service, only the
			// current-track reset happens.
			case 18: {
				boolean playlistChanged = false;
				if (audioService != null && playlist != null) {
					boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (isServicePlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getFileName(index), 0);
						}
						playlistChanged = true;

					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getFileName(index), 0);
						playlistChanged = true;
					}

					if (playlistChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", item.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			}
		}

		// Returns true for every listed group, even when its precondition failed and nothing was
		// done.
		return true;
	}


	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onStart() {
		super.onStart();

		// The preferred player type is re-read every time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with a START intent; onServiceConnected finishes the setup. bindRequested blocks a
		// second bind while this one is pending.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// clears the field, so registrations never pile up.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Syncs the controls at once for a service that is already bound; a fresh bind syncs again
		// on connect.
		syncPlaybackUi();
	}


	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is saved here, since onPause is the last callback that is sure to
		// run.
		saveListState();

		configChanging = false;
	}


	@Override
	public void onStop() {
		super.onStop();

		// Saves only an expanded playlist, and only if the manager is not already saving or
		// expanding it.
		if (playlistExpandable && !Radio222215_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		AsyncTask asyncTask = cacheSyncTask;
		if (asyncTask != null) {
			asyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unregister receivers and clean up services
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the progress chain and drops the cached views, which are looked up again when the
		// screen returns.
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}


	@Override
	public void onDestroy() {
		// Stops the blink and cancels any info fetch before super, so no callback reaches a
		// destroyed activity; audioService is dropped as well.
		blinkTimer.stop();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, re-reads the manager's saved status: EXPANDED triggers another expand, and
		// SAVED reloads the file when it is older than 86,400,000 ms (one day).
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Radio222215_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(24L * 60L * 60L * 1000L);

			}
		}
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The keys written here must match the ones read back in onCreate. The track-info scroll
		// offset is captured only while the dialog is showing.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();

					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean actionHandled = true;

		int id = item.getItemId();
		if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.refresh) {

			// Saves the scroll position before expanding, so the refreshed list reopens at the
			// same row.
			saveListState();
			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();

		} else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.OFF;

				setRepeatMode(repeatMode, null);
			} else {
				actionHandled = false;
			}

		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ONE_TRACK;

				setRepeatMode(repeatMode, null);
			} else {
				actionHandled = false;
			}

		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

				setRepeatMode(repeatMode, null);
			} else {
				actionHandled = false;
			}

		} else if (id == R.id.shuffle_mode_off) {
			PlaylistOrder order = PlaylistOrder.SEQUENTIAL;

			setPlaylistMode(order, null);
			actionHandled = false;

		} else if (id == R.id.shuffle_mode_on) {
			PlaylistOrder order = PlaylistOrder.SHUFFLE;

			setPlaylistMode(order, null);
			actionHandled = false;

		} else if (id == R.id.share) {

			// Share text comes from the active service title (ignoring the no_track placeholder)
			// plus its uri if shown. Otherwise it comes from describeTrack of this list's current
			// item. If both give nothing, DefaultTitles is used.
			String listeningTo = "";
			AudioService audioService = this.audioService;
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getCurrentTitle();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					listeningTo = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isUriShown()) {
						if (listeningTo.length() > 0) {
							listeningTo = listeningTo + " ";
						}
						listeningTo += currentItem.uri;
					}
				}
			} else {

				Playlist playlist = this.playlist;
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					listeningTo = describeTrack(currentItem);
				}
			}

			if (listeningTo.length() == 0) {
				listeningTo = DefaultTitles.getTitle(this, currentTrackIndex);
				listeningTo = getString(R.string.listening_to, listeningTo);
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
			startActivity(intent);

		} else {
			actionHandled = false;
		}

		return actionHandled || super.onOptionsItemSelected(item);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only when the checker passes for the material type.
		boolean canLaunch = parentChecker.check(this, "material");
		return canLaunch;
	}


	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio222215_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}


	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

		// -1 means no swatch colour, so the controls background is only set for a real colour. The
		// text colour is applied either way; a -1 text colour falls back to the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(swatchTextColor);
	}

	/**
	 * Pushes the mode to the service and to this list, and saves it under REPEAT_MODE. Passing
	 * null toast text, as the menu paths do, changes the mode silently.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}


	private void setPlaylistMode(PlaylistOrder order, String toastText) {

		if (playlist != null) {
			playlist.order = order;
		}

		// This local shadows the field. The service's list gets the same order, so a change also
		// applies to a list playing elsewhere.
		Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
		if (playlist != null) {
			playlist.order = order;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {

				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}


	/**
	 * Always OFF, so loaded and expanded lists start with repeat off.
	 */
	private static RepeatMode resolveRepeatMode() {
		return RepeatMode.OFF;
	}


	private PlaylistOrder resolvePlaylistMode() {
		// The saved PLAYLIST_MODE wins; an unknown saved name throws. Without one, the order comes
		// from this list, then the service, then SEQUENTIAL.
		String savedOrder = getAudioPreferences().getString("PLAYLIST_MODE", null);
		PlaylistOrder order = (savedOrder != null) ? PlaylistOrder.valueOf(savedOrder) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.order;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}


	private SharedPreferences getAudioPreferences() {
		// A named preference file, separate from the activity preferences that restoreListPosition
		// and saveListState use.
		String prefsName = "com.galrara.ritmo957cubaton.AudioActivity";
		SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		return preferences;
	}


	private boolean isPlayingThisPlaylist() {
		// False whenever either the service or the playlist is missing.
		boolean isPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
		return isPlaying;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	@Override
	protected void onUserLeaveHint() {
	}


	private void expandPlaylist() {
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222215_PlaylistManager.class);

		Playlist playlist;

		// The builder adds no tracks here. The empty list only fills the manager's static slot
		// until the EXPAND request builds the real one from the resource arrays and saves it to
		// the JSON file.
		PlaylistExpander playlistExpander = new PlaylistExpander(this);
		playlistExpander.key = "Radio222215/radio_playlist_17";

		playlistExpander.source = PlaylistSource.AUTOMATIC;
		playlistExpander.order = resolvePlaylistMode();
		playlistExpander.repeat = RepeatMode.OFF;
		playlistExpander.ownerClass = getClass().getName();
		playlist = playlistExpander.build();
		Radio222215_PlaylistManager.setCurrentPlaylist(playlist);

		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222215_track_files);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222215_track_titles);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222215_track_descriptions);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222215_track_types);

		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222215_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}


	private void savePlaylist() {
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222215.PlaylistManager.action.SAVE", null, this, Radio222215_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222215_playlist.json");
		// The static slot must be set before the service starts, because the manager saves
		// whatever is in that slot.
		Radio222215_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	// Hands a reloaded playlist to the service, keeping the track the service is currently on
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different list that is also not the same as newPlaylist, it
		// returns before setPlaylist, so the other list keeps playing. Otherwise the service's
		// current item is located in the new list by item, then by file uri. Example: the service
		// plays uri X, which is now at index 5, so newPlaylist.setCurrentIndex(5).
		if (audioService != null && newPlaylist != null) {
			Playlist playlistInService = audioService.getPlaylist();
			if (playlistInService != null) {
				Playlist.init();
				if (!playlistInService.equals(playlist)) {
					if (!playlistInService.isSameAs(newPlaylist)) {
						return;
					}

					int index = playlistInService.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playlistInService.getItem(index), audioService.getCurrentItem())) {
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
				// The new list takes the service's playback state, so row markers match at once.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	private boolean cacheFileExists(String fileName) {
		// False when the cache service is unbound or the name is empty; otherwise the service maps
		// the name to a path and the file is checked.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}


	@Override
	public void onTrackClicked(int index) {
		// Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		buildEventName();
		getActivityTitleForAnalytics();
	}


	private int displayRotation = -1;


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// Request codes 1 to 3 match the context-menu groups and map to the ringtone tokens; a
		// denial does nothing. The pending request is cleared in every case.
		switch (requestCode) {
			case 1:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingTrackIndex, TOKEN_RINGTONE);
				}
				break;

			case 2:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingTrackIndex, TOKEN_NOTIFICATION);
				}
				break;

			case 3:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsRingtone(pendingTrackIndex, TOKEN_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used for the write-settings screen. If the grant is now in place, the
		// flow goes on to the storage permission step; if not, the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * One Toast is reused and its text replaced, so quick toggles update a single toast instead of
	 * queuing several.
	 */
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


	/**
	 * The same listener serves both buttons and acts on the button value it receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setMessage(message)
			.a(listener)
			.b(listener)
			.setOnCancelListener(cancelListener)
			.create();

		dialog.show();
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * If storage write access is already granted, the item is set at once and the pending request
	 * cleared. If not, a rationale dialog or a direct permission request follows, and the answer
	 * arrives in onRequestPermissionsResult with the same code.
	 */
	private void requestRingtonePermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		boolean hasWriteExternalStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if (!hasWriteExternalStorage) {

			boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (shouldShowRequestPermissionRationale) {
				String permissionRationale = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
								// pendingRequestCode is read when the button is clicked, so the
								// request uses the group code stored above.
								ActivityCompat.requestPermissions(Radio222215.this, permissions, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(permissionRationale, listener, cancelListener);

			} else {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(this, permissions, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setItemAsRingtone(trackIndex, TOKEN_RINGTONE);
					break;

				case 2:
					setItemAsRingtone(trackIndex, TOKEN_NOTIFICATION);
					break;

				case 3:
					setItemAsRingtone(trackIndex, TOKEN_ALARM);
					break;

				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	private void setTrackTitle(final String title) {
		// statusText is updated even when no title view exists, so the text still gets saved and
		// compared.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}


	private boolean isNewStatus(String uri) {
		// A null uri counts as not new; any other uri is new unless it equals lastBadHtml.
		boolean isNewStatus = false;
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				isNewStatus = true;
			}
		}

		return isNewStatus;
	}


	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The task and pending item are cleared at once, so onSaveInstanceState stops saving
		// GettingTrackInfo. The dialog work is posted to the main-thread handler.
		metadataTask = null;
		pendingItem = null;

		if (handler == null) {
			return;
		}

		final AudioItem trackItem = item;
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(TRACK_INFO_PROGRESS_DLG);

				String shoutcastText;
				// Real stream info gives a shoutcast section of five lines: online status, current
				// and unique listeners, peak, max and bitrate. Otherwise that section is empty and
				// hidden.
				if (info != null && info != StreamInfo.empty()) {
					String newLine = System.getProperty("line.separator");

					String serverName = info.getStreamTitle();
					// The stream title is added to the track title after a blank line only when it
					// is not empty.
					if (serverName.length() > 0) {
						trackInfoTitle = trackItem.title + newLine + newLine + serverName;
					} else {
						trackInfoTitle = trackItem.title;
					}

					shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
							+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
							+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine
							+ getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
							+ getString(R.string.metadata_bitrate, info.bitrate);
				} else {
					trackInfoTitle = trackItem.title;
					shoutcastText = "";
				}

				trackInfoShoutcast = shoutcastText;
				// Artist, album and year are blanked so onPrepareDialog hides those sections; only
				// the description comes from the item.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = trackItem.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(TRACK_INFO_DLG);

				isNewStatus(trackItem.uri);
			}
		});

	}
}
