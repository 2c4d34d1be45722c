/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a control bar of play, pause and stop buttons and previous, next, shuffle and repeat handlers.
 * onStart binds the audio service and registers local broadcast receivers for playback state,
 * playlist-manager results and ringtone results; onStop saves the playlist, unbinds and
 * unregisters them. The playlist is either built directly from resource arrays or, when it was
 * expanded before, loaded or expanded by Radio222228_PlaylistManager, whose broadcasts replace the
 * shown playlist and pass it to the service. Long-press menu items fetch track info in background
 * tasks, set ringtones after permission checks, share text, and start cache downloads, resets or
 * deletions.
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
import android.content.res.Resources;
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

/**
 * An activity to display a playlist of audio items.
 */
public class Radio222228 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * Category returned for analytics and lowercased by buildAnalyticsEvent, so "Radio" becomes
	 * "radio_event".
	 */
	private static final String CATEGORY = "Radio";
	/**
	 * Key given to each PlaylistExpander built here, both in onCreate for a plain playlist and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_PATH = "Radio222228/radio_playlist_30";
	/**
	 * File the playlist manager is told to load from and save to; the same name goes into the
	 * load, save and expand intents and into the pending load intent used for download-then-play.
	 */
	private static final String PLAYLIST_FILENAME = "Radio222228_playlist.json";

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker =
			new AndromoActivity.ParentActivityChecker();

	private static boolean initialFlag = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;

	private TextView trackTitleView;
	private TextView timeCurrentView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Service stuff
	private int autoPlayTrack = -1;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most playback paths
	 * check it for null and do nothing while the service is not bound.
	 */
	private AudioService audioService;
	/**
	 * Set only when cacheServiceConnection connects; the download and delete menu actions fall
	 * back to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * The playlist shown in the list; it can be replaced by the service's own matching playlist on
	 * connect, or by the manager's playlist on a load or expand broadcast.
	 */
	private Playlist playlist;
	private AudioCacheLoader cacheLoader;
	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it when
	 * null, and onStop unregisters and clears it, so a second onStart does not register twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Last text passed to setTrackTitle; saved in the instance state, and compared with the
	 * no_track string to decide whether a stopped state or a now-playing update blanks the title.
	 */
	private String statusText;

	// Menu items
	private MenuItem refreshMenuItem;

	// Refresh animation
	private boolean needRefresh;

	//============================================================================================
	// Audio service
	//============================================================================================

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder holds the service behind a reference in its service field; get() can
			// yield null, which is why the steps below test audioService again.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			// Update the UI if necessary
			syncPlaybackUi();

			// Make sure we do this after syncPlaybackUi(), because that sets both the seekbar and blink
			if( audioService != null ) {
				// Only a paused service that is playing this same playlist stops the blinking time
				// label; a service on another playlist leaves the label as syncPlaybackUi left it.
				if( isPlayingThisPlaylist() ) {
					if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
						stopBlink();
					}
				}
			}

			// Reconciles the two playlists: a non-empty service playlist that matches ours
			// replaces ours, so the list shows the service's current track; a missing or empty one
			// is given ours instead. A non-empty service playlist that does not match is left
			// untouched.
			if( playlist != null && audioService != null ) {
				// Ensure that the playlist is valid
				Playlist servicePlaylist = audioService.getPlaylist();
				if( servicePlaylist != null && servicePlaylist.size() != 0 ) {
					if( playlist.matches(servicePlaylist) ) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoStart(false);

						// Update existing playlist adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoStart(false);
				}

				// Play the selected track if we are supposed to
				if( autoPlayTrack >= 0 ) {
					// A track index from the launching intent's AutoPlayTrack extra wins over a
					// pending refresh; both are cleared so a later reconnection does not start the
					// track again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if(refreshPending) {
					// A pending refresh with no requested track starts the first track, index 0.
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here; audioService keeps its reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	//============================================================================================
	// Cache service
	//============================================================================================

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;

			// Points the cache service at the shared cache file, then asks it to load this
			// playlist's own cache, which PLAYLIST_PREFIX makes "Radio222228_cache.dat".
			audioCacheService.setCurrentFile(CACHE_FILENAME);
			audioCacheService.requestCacheLoad(PLAYLIST_PREFIX + "_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;

			cacheLoader = null;
		}
	};

	//============================================================================================
	// Progress bar
	//============================================================================================

	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the label's visibility; with blinkVisible starting false, the first
			// tick hides the label and the next shows it again.
			if( timeCurrentView != null ) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reposts itself only while the service reports
	 * playing, so the chain ends by itself on pause or stop. It posts on the seek bar when one is
	 * cached, else on the time label; onStop removes it from the time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if( audioService != null ) {
				if( seekBar != null ) {
					// Update the progress controls
					int position = audioService.getPosition();
					// getPosition gives -1 when there is no usable position, for example after a
					// failed prepare; the label then reads 0:00 instead of a formatted time.
					if( position != -1 ) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// In case the prepare failed
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if( audioService.isPlaying() ) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					// Update the time label
					int position = audioService.getPosition();
					if( position != -1 ) {
						setTimeText(TimeFormatter.format(position));
					} else {
						// In case the prepare failed
						setTimeText("0:00");
					}

					if( audioService.isPlaying() ) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	//============================================================================================
	// Audio context menu
	//============================================================================================

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Builds the long-press menu for one row. Each entry's item id is the track index and its
		// group id names the action, so onContextItemSelected can recover both; indexes the
		// playlist rejects get no entries at all.
		if (playlist != null) {
			if( playlist.isValidIndex(trackIndex) ) {
				AudioItem item = playlist.getItem(trackIndex);
				// A valid index with no item gets the generic menu title and no track-info entry.
				if( item != null ) {
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_INFO_ID, trackIndex, MENU_ORDER, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				//==============================================================================
				// Set as ...
				//==============================================================================

				if( ringtoneAllowed && hasTelephony() ) {
					// The ringtone entry also needs telephony; hasTelephony counts a missing
					// TelephonyManager as having a phone.
					menu.add(GROUP_RINGTONE_ID, trackIndex, MENU_ORDER, R.string.audio_context_menu_ringtone);
				}

				if( notificationAllowed ) {
					menu.add(GROUP_NOTIFICATION_ID, trackIndex, MENU_ORDER, R.string.audio_context_menu_notification_sound);
				}

				if( alarmAllowed ) {
					menu.add(GROUP_ALARM_ID, trackIndex, MENU_ORDER, R.string.audio_context_menu_alarm_sound);
				}

				if( shareAllowed ) {
					menu.add(GROUP_SHARE_ID, trackIndex, MENU_ORDER, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public final void onTrackClicked(int selectedTrackIndex) {
		// Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
		if( selectedTrackIndex < 0 ) {
			return;
		}

		playTrack(selectedTrackIndex);

		buildAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio222228_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return CATEGORY;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: when the permission is now granted, the
		// request stored by handleWriteSettingsPermission is resumed; otherwise it is forgotten.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both pending values must be set; NO_REQUEST (-1) in either means there is
				// nothing to resume.
				if( pendingRequestCode != NO_REQUEST && pendingRingtoneType != NO_REQUEST ) {
					setRingtoneIfPermitted(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = NO_REQUEST;
				pendingRingtoneType = NO_REQUEST;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Handles the control bar and indicator buttons by view id. Play, pause and stop are sent
		// as start-service intents built from the service's own action strings, so each needs a
		// bound service to read those actions from.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands our playlist to the service first and starts at the playlist's
					// current index, or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					Intent operationIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Start the service with the currently selected track
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					operationIntent.putExtra(EXTRA_TRACK_INDEX, index);
					operationIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
					startService(operationIntent);

					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent operationIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(operationIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent operationIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(operationIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only while it plays this playlist;
				// otherwise they just move the playlist's own selection and redraw the list
				// without starting playback.
				if( isPlayingThisPlaylist() ) {
					Intent operationIntent = new Intent(audioService.getPrevAction(), null, this,
							audioService.getClass());
					startService(operationIntent);
				} else {
					if( playlist != null ) {
						playlist.playPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if( isPlayingThisPlaylist() ) {
					Intent operationIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(operationIntent);
				} else {
					if( playlist != null ) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if( id == R.id.indicator_shuffle ) {
				// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes
				// SEQUENTIAL, each with a toast.
				if( getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL ) {
					setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if( id == R.id.indicator_repeat ) {
				// The repeat state comes from the playlist, so each press moves to the next mode.
				Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// repeat mode counts as OFF, so the first press then selects ONE_TRACK.
				switch( repeat ) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track index set in onCreateTrackContextMenu, and the group id
		// selects the action below.
		int index = item.getItemId();
		if (index != RecyclerView.NO_POSITION) {
			int groupId = item.getGroupId();
			switch (groupId) {
				case GROUP_INFO_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Storing the item and showing the progress dialog is all that happens
							// here; onPrepareDialog reads trackInfoItem and starts the matching
							// info task.
							trackInfoItem = audioItem;
							showDialog(PREPARING_DIALOG_ID);
						}
					}
					break;
				case GROUP_RINGTONE_ID:
					// Each set-as action goes straight to the storage-permission step when writing
					// system settings is allowed; otherwise it first shows the write-settings
					// rationale, and onActivityResult resumes it.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneIfPermitted(REQUEST_SET_RINGTONE,
									index);
						} else {
							handleWriteSettingsPermission(REQUEST_SET_RINGTONE,
									index);
						}
					}
					break;
				case GROUP_NOTIFICATION_ID:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneIfPermitted(REQUEST_SET_NOTIFICATION_SOUND,
									index);
						} else {
							handleWriteSettingsPermission(
									REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case GROUP_ALARM_ID:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneIfPermitted(REQUEST_SET_ALARM_SOUND,
									index);
						} else {
							handleWriteSettingsPermission(
									REQUEST_SET_ALARM_SOUND, index);
						}
					}
					break;
				case GROUP_SHARE_ID:
					if (shareAllowed) {
						Intent intent = null;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// Build a string notifying the user of what's
								// currently playing
								String longMsg = buildNowPlayingText(audioItem);

								// buildNowPlayingText returns the listening_to text formatted with
								// the item's details, so this fallback runs only if that result is
								// empty; it uses the default title for nowPlayingIndex.
								if (longMsg.length() == 0) {
									longMsg = getString(R.string.listening_to, DefaultTitles.getTitle(this, nowPlayingIndex));
								}

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, longMsg);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if( intent != null ) {
							startActivity(intent);
						}
					}
					break;
				// Downloads the track and plays it once cached. A PendingIntent for AudioService's
				// PLAY action carries the track index, player type, playlist id, manager action
				// prefix, title and a pending LOAD intent for the saved playlist file, so the
				// service can reload the playlist itself. Live streams and non-cacheable items are
				// skipped.
				case 11:
					// Download the track and play it once it is cached
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							// Separate codes from RequestCodes.next keep the play and load
							// PendingIntents distinct, since PendingIntents with the same request
							// code and an equal intent are shared rather than created anew.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, index);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
									Radio222228_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
							}
							Intent loadIntent = Radio222228_PlaylistManager.createLoadIntent(this,
									PLAYLIST_FILENAME);
							playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
									playIntent, 0);
							if (playPendingIntent != null) {
								// With the cache service bound the download is requested directly;
								// otherwise AudioCacheService is started with the uri, the
								// autoplay flag and the pending play intent as extras.
								if (audioCacheService != null) {
									audioCacheService.downloadItem(audioItem.uri, false, true,
											playPendingIntent);
								} else {
									Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
									downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT",
											playPendingIntent);
									startService(downloadIntent);
								}

								buildAnalyticsEvent();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// A plain download with autoplay off, through the bound cache service or, when
				// unbound, a DOWNLOAD intent; live streams and non-cacheable items are skipped.
				case 12:
					// Download the track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(downloadIntent);
							} else {
								audioCacheService.download(audioItem.uri);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it, or without the item,
				// nothing happens.
				case 13:
					// Cancel the download
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				// These two groups both just play the chosen track and build the analytics values.
				case 14:
				case 15:
					playTrack(index);

					buildAnalyticsEvent();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track; on other rows nothing happens.
				case 16:
					// Pause the track if it is the current one
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop the track if it is the current one
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Resetting sets the cached size of the track's file to 0. If it is the current
				// track of this playlist, playback stops first; the list redraws only when
				// something was changed.
				case 18:
					// Reset the cached track, stopping it first if it is the current one
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = PLAYER_TYPE;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getFileName(index), 0);
							}
							updated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getFileName(index), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Deletion goes through the bound cache service when present, else
							// through a DELETE intent to AudioCacheService carrying the uri.
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteItem(audioItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}

			// Every handled group consumes the event, even when its own checks skipped the action.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent i;
		super.onCreate(savedInstanceState);

		// Initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio222228_activity_title);

		// The control bar is a ViewStub swapped for radio_controls; passing -1, the value of
		// View.NO_ID, leaves the inflated layout's own id in place.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if( stub != null ) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(RecyclerView.NO_POSITION);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE); // In case inflation fails
			}
		}

		// Buttons are looked up once and cached; updatePlayButtons uses the same lazy lookup
		// later.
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

		// Interface - Recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Whether the track info dialog is being restored, in which case the playlist is not reloaded
		boolean restoringTrackInfo;

		// Restore source state from bundle
		if( savedInstanceState != null ) {
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			showingTrackInfo = restoringTrackInfo;
			lastErrorPage = savedInstanceState.getString(LAST_ERROR_PAGE_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
			// A track whose info was still being fetched also counts as restoring, so the playlist
			// load below will not ask for a refresh.
			if (trackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// Progress
			refreshSpinning = savedInstanceState.getBoolean(PROGRESS_KEY);

			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		} else {
			restoringTrackInfo = false;
		}

		i = getIntent();
		// Only a fresh launch reads AutoPlayTrack; a restored activity leaves autoPlayTrack at -1.
		if (i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the playlist manager is idle, a playlist that was expanded before is loaded from
		// its saved file, and a plain one is built straight from the resource arrays. While the
		// manager is loading or expanding, its broadcast supplies the playlist later and only the
		// refresh state is set up here.
		if( !Radio222228_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.wasExpanded(this,
					R.array.Radio222228_track_types,
					R.array.Radio222228_track_files);

			// Populate the initial recycler view
			if( playlistExpandable ) {
				needRefresh = true;
				long maxAgeMillisecs;
				// The maximum age is ONE_DAY_MILLISECS (86400000) normally, and 0 while the info
				// dialog is showing or being restored.
				if( !showingTrackInfo && !restoringTrackInfo ) {
					maxAgeMillisecs = ONE_DAY_MILLISECS;
				} else {
					// Don't refresh the playlist
					maxAgeMillisecs = 0L;
				}
				loadPlaylistIfStale(maxAgeMillisecs);
			} else {
				// A plain playlist comes from the files, titles, descriptions and types arrays,
				// starts with repeat OFF and takes its order from getPlaylistMode.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_PATH;
				Playlist.PlaylistExpander tracks = expander
						.addTracks(this, R.array.Radio222228_track_files,
								R.array.Radio222228_track_titles, R.array.Radio222228_track_descriptions,
								R.array.Radio222228_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.order = getPlaylistMode();
				tracks.repeat = Playlist.RepeatMode.OFF;
				tracks.ownerClass = getClass().getName();
				playlist = tracks.build();
				refreshList();
			}
		} else {
			// On a fresh launch the expandable flag is worked out here; on restore it already came
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.wasExpanded(this,
						R.array.Radio222228_track_types,
						R.array.Radio222228_track_files);
				needRefresh = playlistExpandable;
			}

			// An expansion already running shows the refresh action now, or marks it to appear
			// once the options menu exists.
			if (Radio222228_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Interface - Advertisement
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, layout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Interface - Toolbar icons
		applyToolbarTint(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The info dialog wraps a freshly inflated audio_track_info view kept in trackInfoView for
		// onPrepareDialog to fill; its button and cancel both clear showingTrackInfo. The
		// preparing dialog is an indeterminate progress dialog whose cancel stops the info task.
		switch( id ) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case PREPARING_DIALOG_ID:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Acts only while a task is running; removeDialog drops the managed
						// instance so the next showDialog builds it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							// Reset the dialog
							removeDialog(PREPARING_DIALOG_ID);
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share
		if( shareMenuEnabled ) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if( shareMenuItem != null ) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh
		if (needRefresh) {
			// The refresh item exists only for expandable playlists; a spinner requested before
			// the menu existed, recorded in refreshSpinning, starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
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
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, layout);
	}

	@Override
	public void onDestroy() {
		// Stops the blink timer and cancels any info task before the activity goes away.
		progressBlinker.stop();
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
		// result starts true; cases that set it false also reach the superclass, so the shuffle
		// items are handled here and then passed on.
		boolean result = true;

		switch (item.getItemId()) {
			case R.id.share:
				String longMsg = "";

				// Build a string notifying the user of what's currently playing
				if( audioService != null && audioService.isActive() ) {
					// Share text prefers the service's current title, skipping the no_track
					// placeholder, plus the uri when the item shows it; without an active service
					// it uses the playlist's current item; with neither, a default title.
					String title = audioService.getCurrentTitle();
					if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
						longMsg = getString(R.string.listening_to, title);
					}

					// Append the track location source
					AudioItem item2 = audioService.getCurrentItem();
					if( item2 != null && item2.isUriShown() ) {
						if (longMsg.length() > 0) {
							longMsg += " ";
						}
						longMsg += item2.uri;
					}
				} else if( playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION ) {
					longMsg = buildNowPlayingText(playlist.getCurrentItem());
				}

				if( longMsg.length() == 0 ) {
					String shortTitle = DefaultTitles.getTitle(this, nowPlayingIndex);
					longMsg = getString(R.string.listening_to, shortTitle);
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, longMsg);

				startActivity(intent);
				break;
			case R.id.refresh:
				// Refresh saves the scroll position and current track, then asks the playlist
				// manager to expand the playlist again.
				saveListState();

				expandPlaylist();

				buildAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.stop:
				if( audioService != null ) {
					Intent operationIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(operationIntent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				result = false;
				break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Save the position of the list scroll
		saveListState();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// For the info dialog, artist, album, year, stream stats and description each show
			// their heading, divider and text only when the value is non-empty, and hide all three
			// otherwise; the title falls back to track_has_no_title.
			case TRACK_INFO_DIALOG_ID:
				// Fill the fields
				if( showingTrackInfo && trackInfoView != null ) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if( titleView != null ) {
						if( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
							titleView.setText(trackInfoTitle);
						} else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View labelView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
						if( labelView != null ) {
							labelView.setVisibility(View.VISIBLE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null ) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if( labelView != null ) {
							labelView.setVisibility(View.GONE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.GONE);
						}
						if( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
						if( labelView != null ) {
							labelView.setVisibility(View.VISIBLE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null ) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if( labelView != null ) {
							labelView.setVisibility(View.GONE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.GONE);
						}
						if( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
						if( labelView != null ) {
							labelView.setVisibility(View.VISIBLE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null ) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if( labelView != null ) {
							labelView.setVisibility(View.GONE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.GONE);
						}
						if( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
						if( labelView != null ) {
							labelView.setVisibility(View.VISIBLE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null ) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if( labelView != null ) {
							labelView.setVisibility(View.GONE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.GONE);
						}
						if( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}

					labelView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
						if( labelView != null ) {
							labelView.setVisibility(View.VISIBLE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.VISIBLE);
						}
						if( textView != null ) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Posting defers the scroll to trackInfoScrollY until the dialog view
							// has been laid out.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if( labelView != null ) {
							labelView.setVisibility(View.GONE);
						}
						if( lineView != null ) {
							lineView.setVisibility(View.GONE);
						}
						if( textView != null ) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;
			case PREPARING_DIALOG_ID:
				// Starts the info fetch for trackInfoItem: a live stream uses StreamInfoTask
				// unless its uri equals lastErrorPage, in which case empty info is shown at once;
				// an asset is opened from the assets and read by AssetInfoTask; anything else uses
				// HtmlInfoTask. Each listener calls showTrackInfo, which swaps this dialog for the
				// info dialog.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if( item.type.isLiveStream() ) {
						// Only query the stream if its page has not already failed
						if( isNewErrorPage(item.uri) ) {
							trackInfoItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfoReady(StreamInfo info) {
								String source = item.uri;
									if( source != null && source.equals(item.uri) ) {
										showTrackInfo(item, info);
									}
								}
							};
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(StreamInfo info) {
								String source = item.uri;
								if( source != null && source.equals(item.uri) ) {
									showTrackInfo(item, info);
								}
							}
						};
						if( item.isAsset() ) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String pathname = item.uri;
								// Asset paths are relative to the playlist folder when it is set;
								// for example folder "radio" and uri "a.mp3" open "radio/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if( folder != null && !"".equals(folder) ) {
									pathname = folder + "/" + pathname;
								}
								AssetFileDescriptor fd =
										getAssets().openFd(pathname);
								task.execute(fd);
							} catch (IOException ex) {
								ex.printStackTrace();

								trackInfoTask = null;
								trackInfoItem = null;

								if( mainHandler != null ) {
									mainHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(PREPARING_DIALOG_ID);
										}
									});
								}
							}
						} else {
							HtmlInfoTask task = new HtmlInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed on a later pass of the
					// main loop.
					if( mainHandler != null ) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(PREPARING_DIALOG_ID);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Runs after a WRITE_EXTERNAL_STORAGE request; the request code picks the ringtone type,
		// and pendingRingtoneType holds the track index stored by setRingtoneIfPermitted. An empty
		// result array means the request was cancelled. The pending values are cleared afterward
		// in every case.
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_SET_NOTIFICATION_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_SET_ALARM_SOUND: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType, RINGTONE_TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestCode = NO_REQUEST;
		pendingRingtoneType = NO_REQUEST;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An expandable playlist is refreshed on return: an EXPANDED status starts a new
		// expansion, and a SAVED one asks the manager to load the file with a one-day maximum age.
		if( playlistExpandable ) {
			AdHelper.resume();

			PlaylistStatus status = Radio222228_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED ) {
				loadPlaylistIfStale(ONE_DAY_MILLISECS);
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
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable(TRACK_INFO_ITEM_KEY, trackInfoItem);
		}
		outState.putString(LAST_ERROR_PAGE_KEY, lastErrorPage);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing; onPrepareDialog scrolls
		// back to it after a restore.
		if( showingTrackInfo && trackInfoView != null ) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putString(STATUS_TEXT_KEY, statusText);

		// Progress
		outState.putBoolean(PROGRESS_KEY, refreshSpinning);

		outState.putBoolean(NEED_REFRESH_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
	}

	@Override
	public void onStart() {
		super.onStart();

		// playerMode is reread from preferences on each start before binding.
		playerMode = PodcastPreferences.getPlayerType(this);
		// bindRequested stays true until onStop unbinds, so if a bind never connects, later
		// onStart calls do not try again.
		if (!serviceBound && !bindRequested) {
			bindRequested = true; // Ensure only one attempt to connect

			// BIND_AUTO_CREATE creates the service when needed; the START action and the player
			// type travel with the bind intent.
			Intent operationIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
			operationIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
			bindService(operationIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receive broadcasts
		if (audioReceiver == null) {
			// Register broadcast receiver to handle messages from the audio service
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			// Register broadcast receiver to handle messages from the ringtone service
			IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
			filter.addAction(BROADCAST_RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			// Register broadcast receiver to handle messages from the playlist manager
			IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
			filter.addAction(BROADCAST_PLAYLIST_SAVED);
			filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
			filter.addAction(BROADCAST_PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Make sure the UI reflects what the service is doing
		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist, if necessary
		if( playlistExpandable ) {
			// An expandable playlist is saved unless the manager is already saving or expanding
			// it.
			if (!Radio222228_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding also clears bindRequested, so the next onStart binds afresh.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if( audioReceiver != null ) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The updater is removed, and the cached title view and seek bar are dropped;
		// setTrackTitle and resetSeekBar look them up again when needed.
		if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// A primaryColor of -1 leaves the control panel color alone; the controls are tinted
		// either way, and a secondaryColor of -1 makes applyToolbarTint fall back to the toolbar
		// theme.
		if( primaryColor != -1 ) {
			toolbarColor = primaryColor;

			// Control panel
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if( layout != null ) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Secondary controls
		applyToolbarTint(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	//============================================================================================
	// Broadcast receivers
	//============================================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles service broadcasts only while the service plays this playlist. State changes
			// set buttons, blinking and the seek bar and then redraw the list; position changes
			// update the seek bar and label; now-playing text updates the title; errors replace
			// it.
			String action = intent.getAction();

			// Ignore the service unless it is playing this playlist
			if( ! isPlayingThisPlaylist() ) {
				return;
			}

			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				// valueOf throws if the extra is missing or is not a AudioService.PlaybackState name. The
				// service must always send the state extra.
				AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);

				// Stopped resets to 0:00, shows play and blinks the label; Preparing shows the new
				// title and the pause button at 0:00; Paused shows play and stops blinking;
				// Playing resyncs from the service, shows pause and blinks.
				switch (audioState) {
					case Stopped:
						resetSeekBar();

						updatePlayButtons(false);
						restartBlink();

						// Clear the control text unless it already shows "No Track"
						if( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
							// Runs only when the title holds something other than the no_track
							// text, so that placeholder stays.
							setTrackTitle("");
						}
						break;
					case Preparing:
						// Set the track title
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}

						updatePlayButtons(true);
						restartBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Paused:
						updatePlayButtons(false);
						stopBlink();
						break;
					case Playing:
						// Update the UI
						syncPlaybackUi();
						updatePlayButtons(true);
						restartBlink();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if (BROADCAST_POSITION_CHANGED.equals(action)) {
				if( seekBar != null ) {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				// Update the track info display
				String nowPlayingText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. Non-empty text arriving while the service is
				// stopped is blanked, unless the title currently shows no_track, in which case it
				// is shown as sent.
				if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if( audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped ) {
						if( statusText != null && ! statusText.equals(getString(R.string.no_track)) ) {
							nowPlayingText = "";
						}
					}
				}

				// Update the UI
				setTrackTitle(nowPlayingText);
			} else if (BROADCAST_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
				if( errorMessage != null ) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Receives the playlist manager's results. LOADED and EXPANDED take the manager's
			// current playlist, set repeat to OFF and the order from getPlaylistMode, carry over
			// the service's position and state, and redraw the list; LOADED also saves and resyncs
			// the controls, and EXPANDED stops the refresh spinner. NOT_LOADED starts an
			// expansion, and an ERROR_EXPANDING status stops the spinner.
			String action = intent.getAction();
			if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
				boolean preserveServicePlaylist;
				if( audioService == null ) {
					preserveServicePlaylist = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					// The service keeps following this screen when it has no playlist or its
					// playlist matches the one shown before the swap; this is decided before
					// playlist is replaced.
					preserveServicePlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
				}

				Playlist.PlaylistOrder order;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				order = getPlaylistMode();

				Playlist result = Radio222228_PlaylistManager.getCurrentPlaylist();
				if( result != null ) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncPlaylistWithService(playlist);

					refreshList();
					savePlaylist();

					// preserveServicePlaylist can only be true with a non-null service, so
					// audioService is set here.
					if( preserveServicePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}

					// Update the UI
					syncPlaybackUi();

					// Make sure we do this after syncPlaybackUi(), because that sets both the seekbar and blink
					if( audioService != null ) {
						if( isPlayingThisPlaylist() ) {
							if( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
								stopBlink();
							}
						}
					}
				}
			} else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
				expandPlaylist();
			} else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
				boolean preserveServicePlaylist;
				if( audioService == null ) {
					preserveServicePlaylist = false;
				} else {
					Playlist servicePlaylist = audioService.getPlaylist();
					preserveServicePlaylist = servicePlaylist == null || servicePlaylist.matches(playlist);
				}

				Playlist.PlaylistOrder order;
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				order = getPlaylistMode();

				Playlist result = Radio222228_PlaylistManager.getCurrentPlaylist();
				if( result != null ) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.order = order;

					syncPlaylistWithService(playlist);

					refreshList();

					if( preserveServicePlaylist ) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				hideRefreshAction();
			} else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
				// Nothing to do
			} else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
				String stateString = intent.getStringExtra(
						"com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
				if( stateString != null ) {
					// valueOf needs the status extra to be the name of a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stateString);
					switch( status ) {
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
			if (BROADCAST_RINGTONE_SET.equals(action)) {
			} else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	/**
	 * Background pass over the playlist that reconciles each cached entry with the files on disk
	 * and with what the service is playing, then redraws the list if anything changed. It reads
	 * the playlist and both services through its activity field and checks isCancelled before each
	 * track, so cancelling in onStop ends the loop early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio222228 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes the task result; onPostExecute redraws only when it is true and the task was
			// not cancelled.
			boolean updateAdapter = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean online = NetworkState.isConnected();

				if (activity.audioService != null) {
					// Without a service playlist matching ours, each row is compared with
					// AudioItem.empty() instead of the playing item.
					boolean mostRecentTrackIsCurrent = activity.playlist.matches(
							activity.audioService.getPlaylist());

					// Used to notify of currently playing file
					AudioItem currentItem = mostRecentTrackIsCurrent ?
							activity.audioService.getCurrentItem() : AudioItem.empty();

					// Prepare the playlist as necessary. This can be a long operation
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						} else {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String location = item.uri;
								boolean isCurrentItem = item.isSameTrack(currentItem);

								// Only tracks the cache service already has an entry for are
								// reconciled.
								if (activity.audioCacheService.containsItem(location)) {
									CacheItem cacheItem =
											activity.audioCacheService.getItem(location);
									// Check the cached file(s), then other files
									if (cacheItem.finished) {
										// A finished entry is unmarked when not on wifi or when
										// its file is missing; a DOWNLOADED but unfinished entry
										// becomes finished only on wifi with its file present, and
										// is reset to NONE otherwise.
										if ( ! wifi || ! activity.isFileCached(cacheItem.file) ) {
											activity.audioCacheService.setItemFinished(
													location, false);
											updateAdapter = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Check for the cached file
										if( wifi && activity.isFileCached(cacheItem.file) ) {
											activity.audioCacheService.setItemFinished(
													location, true);
										} else {
											activity.audioCacheService.setItemStatus(
													location, CacheItem.CacheState.NONE);
										}

										updateAdapter = true;
									}

									// Download any queued files
									CacheItem.CacheState state = cacheItem.state;
									// QUEUED entries start downloading when online, skipping live
									// streams and non-cacheable items; PLAYING or STREAMING
									// entries that are no longer the service's current track
									// become STOPPED.
									if( online && state == CacheItem.CacheState.QUEUED ) {
										if( item.isCacheable() && ! item.type.isLiveStream() ) {
											activity.audioCacheService.download(
													item.uri);
										}
									} else if( state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING ) {
										// Check if we are still playing the track
										if( ! (mostRecentTrackIsCurrent && isCurrentItem) ) {
											activity.audioCacheService.setItemStatus(
													location, CacheItem.CacheState.STOPPED);
											updateAdapter = true;
										}
									}
								}

								// Ensure the current track is properly marked as playing
								if( mostRecentTrackIsCurrent && isCurrentItem ) {
									// The current track is then marked STREAMING or PLAYING while
									// playing, or PAUSED while paused; a stopped service leaves
									// its status as it is.
									if (activity.audioService.isPlaying()) {
										if( activity.audioService.isStreaming() ) {
											activity.audioCacheService.setItemStatus(
													location, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setItemStatus(
													location, CacheItem.CacheState.PLAYING);
										}
										updateAdapter = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setItemStatus(location,
												CacheItem.CacheState.PAUSED);
										updateAdapter = true;
									}
								}
							}
						}
					}
				} else {
					// Prepare the playlist as necessary. This can be a long operation
					int numTracks = activity.playlist.size();
					// Without the audio service only the file checks run; queued and playing
					// states are not touched.
					for (int i = 0; i < numTracks; i++) {
						if (isCancelled()) {
							break;
						} else {
							AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								String location = item.uri;

								if (activity.audioCacheService.containsItem(location)) {
									CacheItem cacheItem =
											activity.audioCacheService.getItem(location);
									// Check the cached file(s), then other files
									if (cacheItem.finished) {
										if ( ! wifi || ! activity.isFileCached(cacheItem.file) ) {
											activity.audioCacheService.setItemFinished(
													location, false);
											updateAdapter = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// Check for the cached file
										if( wifi && activity.isFileCached(cacheItem.file) ) {
											activity.audioCacheService.setItemFinished(
													location, true);
										} else {
											activity.audioCacheService.setItemStatus(
													location, CacheItem.CacheState.NONE);
										}

										updateAdapter = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return updateAdapter;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed here.
			Boolean updateAdapter = (Boolean) result;
			if( ! isCancelled() && updateAdapter ) {
				if( activity.recyclerView != null ) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//============================================================================================
	// Helpers
	//============================================================================================

	private SharedPreferences getAudioPrefs() {
		// Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE values written by
		// setPlaylistMode and setRepeatMode.
		return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE comes first; without one, the playlist's order, then the service's.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		// valueOf needs the saved string to be a PlaylistOrder name, as written by
		// setPlaylistMode.
		String savedOrder = getAudioPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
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

	private void restoreListScroll() {
		// Scrolls to the first fully visible row stored by saveListState in this activity's own
		// preferences, or to row 0 when none was stored.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// A result of -1, when no row is fully visible, is stored as 0. The player state name
			// and current track index are saved next to it, and commit writes them synchronously.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void restartBlink() {
		if( progressBlinker != null ) {
			// Without the time label the timer is not started; with it, the label is made visible
			// as the timer starts.
			if( timeCurrentView != null ) {
				progressBlinker.start();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist matches the shown one; most updates
	 * from the service are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	private void stopBlink() {
		if( progressBlinker != null ) {
			progressBlinker.stop();
		}
	}

	private void setTimeText(String text) {
		// The label is looked up on first use and then cached.
		if( timeCurrentView == null ) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if( timeCurrentView != null ) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// The text is stored first so it is saved and restored even when the title view is not
		// found.
		statusText = text;

		if( trackTitleView == null ) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if( trackTitleView != null ) {
			trackTitleView.setText(text);
		}
	}

	private void resetSeekBar() {
		if( seekBar == null ) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void syncPlaybackUi() {
		// Copies the service state to the controls only while it plays this playlist: the title
		// when no title view is cached yet, the elapsed time or 0:00, the once-a-second updater
		// while playing, and the play or pause button.
		if( audioService != null && isPlayingThisPlaylist() ) {
			if( audioService.isActive() ) {
				// If there is no title view yet, set the title
				if( trackTitleView == null ) {
					setTrackTitle(audioService.getCurrentTitle());
				}

				// Update the time
				int position = audioService.getPosition();
				if( position != -1 ) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if( audioService.isPlaying() && timeCurrentView != null ) {
					// Removing before posting keeps a single updater chain even when this runs
					// several times.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			// Set play/pause button
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void applyToolbarTint(int color) {
		// -1 means no color was given: the tint comes from the text color of the toolbar theme
		// style when that attribute resolves, and otherwise toolbarTint keeps its previous value.
		// The theme's accent, derived from the tint, becomes the secondary tint; play, pause,
		// stop, the title and the time label are then tinted with toolbarTint.
		if (color == -1) {
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, themeId));
				toolbarTint = color;
			}
		} else {
			toolbarTint = color;
		}
		toolbarSecondaryTint = toolbarTint;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarSecondaryTint = ThemeUtils.getAccentColor(
					ThemeUtils.getStyle(this, themeId), toolbarTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(toolbarTint);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarTint);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
	}

	private void handleWriteSettingsPermission(int requestCode, int ringtoneType) {
		// Remembers the request and track index, then explains the need to write system settings.
		// The positive button opens the system screen for this package, whose result comes back
		// through onActivityResult; any other button or a cancel forgets the request.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		// Display a standard explanation
		DialogInterface.OnCancelListener rationaleCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				// The permissions are missing
				pendingRequestCode = NO_REQUEST;
				pendingRingtoneType = NO_REQUEST;
			}
		};
		DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
						startActivityForResult(intent,
								REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// The permissions are missing
						pendingRequestCode = NO_REQUEST;
						pendingRingtoneType = NO_REQUEST;
						break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				rationaleListener, rationaleCancelListener);
	}

	private boolean canWriteSettings() {
		boolean result;
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts
		// as allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	// Does *NOT* handle permissions dialogs themselves!
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by its which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
		// none.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
		// Set the repeat mode for the service
		if (audioService != null) {
			// The mode is applied to the service, the shown playlist and the REPEAT_MODE
			// preference; the toast appears only for a non-empty message, so menu calls passing
			// null stay silent.
			audioService.setRepeatMode(repeatMode);
		}

		// Set the repeat mode in the playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the repeat mode
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	private void setPlaylistMode(Playlist.PlaylistOrder order, String statusMessage) {
		// Sets the order on the shown playlist and directly on the service's playlist object, then
		// saves PLAYLIST_MODE, which getPlaylistMode reads first from then on.
		if (playlist != null) {
			playlist.order = order;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		// Set the playlist mode for the service
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}

		// Save the playlist mode
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows only while playing this playlist; otherwise play shows, even when the
		// service is playing some other playlist.
		playing = playing && isPlayingThisPlaylist();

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

	private void showToast(String statusMessage) {
		if (statusMessage != null && statusMessage.length() > 0) {
			// One Toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(statusMessage);
				toast.show();
			}
		}
	}

	private void setRingtoneIfPermitted(int requestCode, int position) {
		// Stores the request code and track index first, since the permission result arrives later
		// and needs both. With storage permission granted the sound is set at once and the pending
		// values cleared. Without it, a rationale dialog comes first when Android asks for one;
		// otherwise the permission is requested, and onRequestPermissionsResult finishes the job.
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display a standard explanation
				DialogInterface.OnCancelListener rationaleCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// The permissions are missing
						pendingRequestCode = NO_REQUEST;
						pendingRingtoneType = NO_REQUEST;
					}
				};
				DialogInterface.OnClickListener rationaleListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code doubles as the permission request code,
								// so onRequestPermissionsResult maps it back to a ringtone type.
								ActivityCompat.requestPermissions(Radio222228.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode
								);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// The permissions are missing
								pendingRequestCode = NO_REQUEST;
								pendingRingtoneType = NO_REQUEST;
								break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
						rationaleListener, rationaleCancelListener
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode
				);

				// onRequestPermissionsResult will be called after the current method finishes
			}
		} else {
			// Request codes map to ringtone types: REQUEST_SET_RINGTONE (1) to 1,
			// REQUEST_SET_NOTIFICATION_SOUND (2) to 2, and REQUEST_SET_ALARM_SOUND (3) to 4.
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setAsRingtone(position, RINGTONE_TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setAsRingtone(position, RINGTONE_TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = NO_REQUEST;
			pendingRingtoneType = NO_REQUEST;
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private void setAsRingtone(int selectedTrackIndex, int ringtoneType) {
		// Checks in order for mounted external storage, a playlist, a valid item, a
		// non-live-stream item and, for the ringtone type, telephony, showing a toast at the first
		// failure; otherwise SetRingtoneService receives the item, the playlist folder and the
		// type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem =
						playlist.isValidIndex(selectedTrackIndex) ? playlist.getItem(selectedTrackIndex)
								: null;
				if (audioItem != null) {
					// A live stream cannot be set as a ringtone
					if (audioItem.type.isLiveStream()) {
						String typeName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, typeName),
								Toast.LENGTH_LONG
						).show();
					} else {
						// No phone on WiFi-only devices
						if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG
							).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM",
									audioItem
							);
							intent.putExtra(
									"com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder
							);
							intent.putExtra(
									"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType
							);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG
			).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String typeName;
		// Maps a ringtone type to its display name; any other value throws
		// IllegalArgumentException, so only the three RINGTONE_TYPE constants may be passed.
		switch (ringtoneType) {
			case RINGTONE_TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RINGTONE_TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RINGTONE_TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private void playTrack(int trackIndex) {
		// Select the track
		if( playlist != null ) {
			// The index is selected in the playlist even when the row lookup below finds nothing.
			playlist.setCurrentIndex(trackIndex);
		}

		// Only handle if valid item
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so nothing plays before refreshList has set one.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if( item != null ) {
			// Start playing
			if( audioService != null ) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				audioService.setAutoStart(false);

				Intent operationIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				operationIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				startService(operationIntent);

				// Clearing the cached title view makes syncPlaybackUi set the title of the new
				// track.
				trackTitleView = null;

				// If the service is not bound yet, the play intent also binds it and the
				// connection callback syncs the controls; otherwise they are resynced at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(operationIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		// Called from an info task's listener; the fetch state is cleared here and the dialog
		// switch is posted to the main thread, where the progress dialog is replaced by the filled
		// info dialog scrolled to the top.
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(PREPARING_DIALOG_ID);
					fillTrackInfo(audioItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					isNewErrorPage(audioItem.uri);
				}
			});
		}
	}

	private void fillTrackInfo(AudioItem trackInfoItem, StreamInfo streamInfo) {
		String stats;
		// Stream info other than the empty instance adds its stream title under the item title
		// after two line breaks, plus a stats block of status, current and unique listeners, peak,
		// maximum and bitrate. Artist, album and year are blanked so onPrepareDialog hides them;
		// the description comes from the item.
		if( streamInfo != null && streamInfo != StreamInfo.empty() ) {
			String lineFeed = System.getProperty("line.separator");

			trackInfoTitle = streamInfo.getStreamTitle().length() > 0
					? trackInfoItem.title + lineFeed + lineFeed + streamInfo.getStreamTitle()
					: trackInfoItem.title;

			StringBuilder builder = new StringBuilder();
			builder.append(getString(
					streamInfo.online != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineFeed);
			builder.append(getString(R.string.metadata_current_listeners,
					streamInfo.currentListeners, streamInfo.uniqueListeners)).append(lineFeed);
			builder.append(getString(R.string.metadata_peak_listeners,
					streamInfo.peakListeners)).append(lineFeed);
			builder.append(getString(R.string.metadata_max_listeners,
					streamInfo.maxListeners)).append(lineFeed);
			builder.append(getString(R.string.metadata_bitrate,
					streamInfo.bitrate));
			stats = builder.toString();
		} else {
			trackInfoTitle = trackInfoItem.title;
			stats = "";
		}
		trackInfoShoutcast = stats;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackInfoItem.description;
	}

	private void expandPlaylist() {
		Intent operationIntent = new Intent("com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio222228_PlaylistManager.class);

		// The expander is built here and handed to the manager through its static holder before
		// the service starts; the intent itself carries only the resource ids of the four arrays,
		// the file name and a save-after-expanding flag.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_PATH;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		Playlist.PlaylistOrder order = getPlaylistMode();
		expander.order = order;
		expander.repeat = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();

		// Keep the playlist in memory for the playlist manager
		Radio222228_PlaylistManager.setCurrentPlaylist(expander.build());

		// Create the list
		operationIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio222228_track_files);
		operationIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio222228_track_titles);
		operationIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio222228_track_descriptions);
		operationIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio222228_track_types);
		operationIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		operationIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(operationIntent);

		// The spinner stays until an EXPANDED broadcast or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	private void refreshList() {
		// Creates the adapter on first use and otherwise swaps its playlist, then restores the
		// saved scroll. With both playlist and service present it plays the AutoPlayTrack index,
		// or track 0 for a pending refresh, but only when the service is stopped or paused on
		// another playlist, so current playback is not cut off.
		if (recyclerView == null) return;

		if( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio222228));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the last position
		restoreListScroll();
		if( playlist != null && audioService != null ) {
			if( autoPlayTrack >= 0 ) {
				boolean playerServingThisPlaylist =
						playlist.matches(audioService.getPlaylist());

				if( audioService.isStopped() ||
						(audioService.isPaused() && ! playerServingThisPlaylist) ) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if( ! refreshPending ) {
				// Nothing was requested, so refreshPending is left as it is.
				return;
			} else {
				boolean playerServingThisPlaylist =
						playlist.matches(audioService.getPlaylist());

				if( audioService.isStopped() ||
						(audioService.isPaused() && ! playerServingThisPlaylist) ) {
					playTrack(0);
				}
			}

			refreshPending = false;
		}
	}

	private boolean isNewErrorPage(String url) {
		// A null url never counts as new; lastErrorPage is kept across restarts through the
		// bundle.
		return url != null && ! url.equals(lastErrorPage);
	}

	private boolean isFileCached(String fileName) {
		boolean result = false;

		// Resolves the name to its cache path through the cache service and checks that the file
		// exists; without the service or with an empty name the answer is false.
		if( audioCacheService != null ) {
			if (fileName != null && fileName.length() > 0) {
				// Check the downloaded file
				String localFileName = audioCacheService.getItemPath(fileName);
				File lf = new File(localFileName);
				result = lf.exists();
			}
		}

		return result;
	}

	private void showRefreshAction() {
		// Expands the refresh item's action view when the menu exists; otherwise refreshSpinning
		// records the request so onCreateOptionsMenu starts it later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void loadPlaylistIfStale(long maxAgeMillisecs) {
		// The manager receives the file name and the maximum age; its answer arrives as one of the
		// playlist broadcasts handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.action.LOAD", null, this,
				Radio222228_PlaylistManager.class);
		intent.putExtra(
				EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.action.SAVE", null, this,
				Radio222228_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		// The playlist goes to the manager through its static holder before the service starts,
		// since the intent carries only the file name.
		Radio222228_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void syncPlaylistWithService(Playlist playlistToClone) {
		// Moves the service's position onto a newly loaded playlist and then gives it to the
		// service. When the service holds a different but matching playlist, its current index is
		// checked against the playing item; if they disagree, the playing item is searched by
		// identity and then by file uri. A found index is selected and the player state copied; a
		// non-matching service playlist returns early and is left alone.
		if (audioService != null && playlistToClone != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.init();

				if ( ! servicePlaylist.isSameAs(playlist) ) {
					// Only a playlist matching the service's can take over its position
					if ( ! servicePlaylist.matches(playlistToClone)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					// For example service index 4 whose item is not the playing one: the playing
					// item is looked up instead, say found at 2, and index 2 is selected in the
					// new playlist.
					if (currentIndex == RecyclerView.NO_POSITION
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
									audioService.getCurrentItem())) {
						// The index is not valid, check using the source of
						// the currently playing file
						AudioItem serviceItem = audioService.getCurrentItem();
						if( serviceItem != null ) {
							currentIndex = playlistToClone.indexOf(serviceItem);
							if (currentIndex == RecyclerView.NO_POSITION) {
								currentIndex =
										playlistToClone.indexOfFile(serviceItem.uri);
							}
						} else {
							currentIndex = RecyclerView.NO_POSITION;
						}
					}
					if (playlistToClone.isValidIndex(currentIndex)) {
						playlistToClone.setCurrentIndex(currentIndex);
					}
				}

				playlistToClone.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(playlistToClone);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		// Formats the title plus, in parentheses, whichever of artist, album and year exist,
		// comma-separated, then the uri when the item shows it; with no title, just the uri. For
		// example title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)".
		// The result is wrapped in listening_to even when empty.
		if( item != null ) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String collection = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveCollection = collection != null && collection.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				nowPlayingText = title;
				if (haveArtist || haveCollection || haveYear) {
					nowPlayingText = title + " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveCollection) {
							nowPlayingText += ", " + collection;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					} else {
						if (haveCollection) {
							nowPlayingText += collection;
							if (haveYear) {
								nowPlayingText += ", " + year;
							}
						} else {
							if (haveYear) {
								nowPlayingText += year;
							}
						}
					}
					nowPlayingText += ")";
				}
				if (item.isUriShown()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String location = item.uri;
				if (location != null && location.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	private static String buildAnalyticsEvent() {
		return CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Cache file set on the cache service, and the prefix of the per-playlist cache file requested
	 * when it connects.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String PLAYLIST_PREFIX = "Radio222228";
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int PREPARING_DIALOG_ID = 3;
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000 ms, the maximum playlist age used on normal launches
	 * and restarts.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Player type sent to the service in intent extras and written to its playerType field.
	 */
	private static final int PLAYER_TYPE = 3;
	/**
	 * Marks no pending ringtone request; both pending fields start with it and return to it once a
	 * request ends.
	 */
	private static final int NO_REQUEST = -1;

	// Intent actions and extras
	private static final String EXTRA_TRACK_INDEX = "com.galrara.ritmo957cubaton.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.galrara.ritmo957cubaton.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.galrara.ritmo957cubaton.extra.SEEK_POSITION";
	private static final String EXTRA_FROM_URI = "com.galrara.ritmo957cubaton.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.galrara.ritmo957cubaton.extra.AUTOPLAY";
	private static final String EXTRA_FILENAME = "com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME";
	private static final String ACTION_CACHE_DOWNLOAD = "com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD";
	/**
	 * Actions of the local broadcasts registered in onStart and matched by the three receivers.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.galrara.ritmo957cubaton.broadcast.ERROR";
	private static final String BROADCAST_RINGTONE_SET = "com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_RINGTONE_ERROR = "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_ERROR = "com.galrara.ritmo957cubaton.Radio222228.PlaylistManager.broadcast.ERROR";

	// Color stuff
	private int toolbarColor;
	private int toolbarTint = -536870913;
	private int toolbarSecondaryTint = -536870913;

	// For getting track info
	AudioItem trackInfoItem;
	/**
	 * Text shown by the info dialog, filled by fillTrackInfo and saved in the bundle so a restored
	 * dialog shows the same content.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running info task, cancelled by the progress dialog's cancel and by onDestroy, and
	 * cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Compared by isNewErrorPage so a live stream whose uri equals it skips the network fetch;
	 * volatile makes each read see the latest write from any thread.
	 */
	volatile String lastErrorPage;

	private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
	private static final String LAST_ERROR_PAGE_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	/**
	 * Bundle key for refreshSpinning, a spinner requested before the menu item existed.
	 */
	private static final String PROGRESS_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";

	private boolean playlistExpandable;
	private boolean refreshPending;
	private boolean retainingConfig;
	/**
	 * True when a refresh spinner was requested while refreshMenuItem was null.
	 */
	private boolean refreshSpinning;

	// Context menus
	private static final int MENU_ORDER = 0;
	/**
	 * Group ids choose the action in onContextItemSelected, while the item id holds the track
	 * index.
	 */
	private static final int GROUP_INFO_ID = 6;
	private static final int GROUP_RINGTONE_ID = 1;
	private static final int GROUP_NOTIFICATION_ID = 2;
	private static final int GROUP_ALARM_ID = 3;
	private static final int GROUP_SHARE_ID = 4;

	// Permission request codes
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;

	// Ringtone types passed to the ringtone service
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	/**
	 * Type codes sent to SetRingtoneService; alarm is 4, not 3.
	 */
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	// Save the position of the clicked menu item, since it's needed as part of the result
	private int pendingRingtoneType = NO_REQUEST;
	/**
	 * Request code of the set-as action waiting for a permission; paired with pendingRingtoneType,
	 * which holds the track index.
	 */
	private int pendingRequestCode = NO_REQUEST;

	private PlayerType playerMode = PlayerType.STREAM;

	// Miscellaneous
	private Toast toast = null;

	/**
	 * Index given to DefaultTitles.getTitle for the fallback share text.
	 */
	int nowPlayingIndex = -1;

	/**
	 * serviceBound follows the audio connection; bindRequested is set when a bind starts and
	 * cleared only when onStop unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	// Context menu groups
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareMenuEnabled = false;

	// Visibility state of the blinking time label
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted from info-task callbacks
	 * change dialogs on that thread.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;
}
