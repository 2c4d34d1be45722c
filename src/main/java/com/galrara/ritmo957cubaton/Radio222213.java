/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * local broadcasts flowing back to refresh the title, time, buttons and rows. The playlist is
 * either built straight from resource arrays or, when it was expanded before, loaded, expanded and
 * saved through Radio222213_PlaylistManager, whose results also arrive as broadcasts. The playlist
 * and audioService fields are the shared state: most handlers first check that both exist and that
 * isPlayingThisPlaylist holds. onStart binds the service and registers the receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so the two must stay paired. A context menu on
 * each row leads to track info dialogs, cache actions and SetRingtoneService, after the
 * write-settings and storage permission steps.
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
import android.graphics.Color;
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
 * Listens to its own play, pause and stop buttons and to PlaylistAdapter row clicks and row
 * context-menu requests, so each row callback reports a position into the playlist field.
 */
public class Radio222213
	extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so one checker serves every instance; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
	
	/**
	 * Last text passed to setTitleText, kept even when the title view is missing; it is saved as
	 * "StatusText", restored in onCreate, and compared with the no_track string when playback
	 * stops.
	 */
	private String statusText;
	
	/**
	 * Set when audioConnection connects and cleared in onDestroy; nearly every control path
	 * null-checks it before sending an intent to the service.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Inflated when dialog 2 is created and kept so that onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView; 
	/**
	 * The trackInfo fields below hold the text of the info dialog; they survive recreation through
	 * the instance-state bundle and are rebuilt by showTrackInfo.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; non-null from the context-menu request until
	 * showTrackInfo or a cancel clears it, and saved as "GettingTrackInfo" so a recreated activity
	 * treats info as still showing.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in isNewBadHtml: a match skips the network fetch and shows
	 * empty stream info; it is saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays were expanded before; it decides whether onCreate loads a saved
	 * playlist, whether onRestart re-syncs with the manager, and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no autoplay track is pending, the service connection or refreshList starts
	 * track 0; it is reset after each such check.
	 */
	private boolean refreshPending;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh entry; showRefreshing and hideRefreshing
	 * expand or collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request to show the refresh indicator made before the menu existed;
	 * onCreateOptionsMenu replays it once the item is available.
	 */
	private boolean startProgress; 
	/**
	 * Decides whether the refresh entry stays in the options menu; saved as "NeedRefreshAction".
	 */
	private boolean needRefresh; 
	/**
	 * True while dialog 2 is meant to be on screen; dialog buttons and cancel clear it, and
	 * onPrepareDialog skips filling when it is false.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private PlaylistLoader loader;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton; 
	private ImageButton pauseButton;

	private ImageButton stopButton;
	private int toolbarColor;

	/**
	 * Passed to DefaultTitles.getTitle as the fallback when a share text would otherwise be empty.
	 */
	int currentIndex = -1;
	
	/**
	 * Together with pendingTrackIndex, records a sound request waiting for a permission step; -1
	 * in either means nothing is pending, and each outcome resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use and reused, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyToolbarColors, which runs at the end of onCreate.
	 */
	private int playingColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	/**
	 * audioBound and audioBinding together keep onStart from issuing a second bindService while a
	 * bind is in progress or already connected; onStop clears both only after unbinding.
	 */
	private boolean audioBound = false;

	private boolean audioBinding = false;
	/**
	 * These flags gate both the context-menu entries and their handlers; at false,
	 * onCreateTrackContextMenu adds only the track-info entry.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShareAction = false;

	/**
	 * Toggled on every blinker tick, so the time text alternates between visible and invisible.
	 */
	private boolean blinkOn = false;

	/**
	 * Created with the activity, so its posts run on the main thread; dialog changes from the info
	 * tasks go through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started when the service reports Paused and stopped for Preparing, Playing, Stopped and in
	 * onDestroy, which makes the elapsed time flash only while paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Display rotation read once in onCreate; -1 stays when no display is returned.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the "AutoPlayTrack" extra on first creation; the service connection
	 * or refreshList consumes it once and puts it back to -1.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder; its service reference can yield null, which
			// updateNowPlaying and the checks below tolerate.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			audioBound = true;
			updateNowPlaying();
			// Reconnecting while this playlist is paused resumes the flashing time display.
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService
						.getPlaybackState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null
						&& audioServicePlaylist.size() != 0) {
					// Adopting the service's own instance makes the current index and player state
					// shared, so later local changes are seen by the service.
					if (playlist.isSameAs(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.playerType = 3;
	                	audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					// The service had no playlist or an empty one, so this activity's playlist
					// becomes the service's.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
                	audioService.setAutoStart(false);
				}
				// A pending autoplay track wins over refreshPending, and both are cleared so a
				// later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}
	};
	/**
	 * On connect it points the cache service at its working file and asks it to load this
	 * activity's cache file; on disconnect it drops the loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.requestCacheLoad("Radio222213_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			loader = null;
		}
	};
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself on pause or stop; it is queued on the seek bar when one is known, otherwise on the
	 * time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 means the service has none; the bar is handed -1, which
					// ProgressBar clamps to its minimum, and the time reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
				
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	public final void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		
		// An out-of-range position leaves the menu empty rather than offering actions on a missing
		// item.
		if (!playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also needs a phone radio, as reported by hasTelephony.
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
		return getString(R.string.Radio222213_activity_title);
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
		String[] names = getResources().getStringArray(R.array.activity_000_classes);
		return names;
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
		// Request code 50 is the write-settings screen opened by requestWriteSettings; if writing
		// is now allowed the stored request resumes, otherwise the pending pair is cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the current playlist to the service and starts it at the playlist's
				// current index, or at 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, 
						audioService.getClass());
				int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is on this playlist, prev is sent to it; otherwise only the local
			// cursor moves and the rows are redrawn to show the new current track.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, 
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.playPrevious();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			// Same split as prev: service command when playing this playlist, otherwise a MANUAL
			// advance of the local cursor.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, 
						this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// With no playlist the toggle starts from defaultPlaylistMode, so the saved preference
			// decides which direction it flips.
			Playlist.PlaylistOrder playlistOrder = 
					playlist != null ? playlist.order : defaultPlaylistMode();
			if (playlistOrder != Playlist.PlaylistOrder.SHUFFLE) {
				setPlaylistMode(Playlist.PlaylistOrder.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.PlaylistOrder.SEQUENTIAL, 
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = 
					playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set in onCreateTrackContextMenu; -1 marks an item
		// that did not come from a row and goes to the superclass.
		final int position = item.getItemId();
		AudioItem audioItem;
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Groups 1 to 3 set sounds, 4 shares, 6 shows info, 14 and 15 play, 11 caches then plays,
		// 12 caches only, 13 and 19 delete cached data, 16 pauses, 17 stops and 18 resets a track.
		switch (item.getGroupId()) {
		case 1:
			if (ringtoneAllowed) {
				// Writing system settings must be allowed first; without it the request is parked
				// and the user is sent to the settings screen.
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, position);
				} else {
					requestWriteSettings(1, position);
				}
			}
			break;
		case 2:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}
			break;
		case 3:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}
			break;
		case 4:
			if (shareAllowed) {
				Intent intent = null;
				String title = "";
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// The share text is the item's now-playing text, falling back to a default
						// title for currentIndex.
						title = buildNowPlayingText(audioItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, DefaultTitles.getTitle(this, currentIndex));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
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
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					// The item is parked before showDialog(3) because onPrepareDialog reads
					// pendingTrackItem to decide which info task to start.
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			break;
		case 14:
		case 15:
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
			break;
		case 11:
			if (playlist != null) {
				AudioItem trackToCache = playlist.getItem(position);
				if (trackToCache != null && trackToCache.isCacheable()) {
					// Live streams cannot be downloaded, so they are skipped.
					if (!trackToCache.type.isLiveStream()) {
						// A fresh request code per PendingIntent keeps it from matching an earlier
						// one, since Android compares PendingIntents without their extras.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String titleForError = trackToCache.title;
				        Intent intent = new Intent(
				        		"com.galrara.ritmo957cubaton.audio.action.PLAY", null, 
				                this, AudioService.class);
				        intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", 
				        		position);
			            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
			            if (p != null) {
			                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", 
			                		p.id);
			            }
	                    intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", 
	                    		Radio222213_PlaylistManager.getKeyPrefix());
	                    if (titleForError != null && !titleForError.isEmpty()) {
			                intent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", 
			                		titleForError);
	                    }
	                    // The play intent carries a nested PendingIntent that reloads the playlist
	                    // file, so playback started after the download can rebuild the playlist if
	                    // needed.
	                    Intent loadIntent = 
	                    		Radio222213_PlaylistManager.createLoadIntent(this, 
	                            "Radio222213_playlist.json");
		                intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", 
		                        PendingIntent.getService(this, 
		                        		RequestCodes.next(), loadIntent, 0));
		                PendingIntent pendingIntent = PendingIntent.getService(this, 
		                		requestCode, intent, 0);
		                if (pendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY true carries the same play
							// PendingIntent to the service.
							if (audioCacheService != null) {
								audioCacheService.downloadItem(trackToCache.uri,
										false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.galrara.ritmo957cubaton.extra.FROM_URI",
										trackToCache.uri);
								downloadIntent.putExtra(
										"com.galrara.ritmo957cubaton.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(downloadIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
		                } else {
		                	Toast.makeText(this, 
		                			R.string.error_unable_to_start_audio_service, 
		                			Toast.LENGTH_LONG).show();
		                }
					}
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem audioItem1 = playlist.getItem(position);
				// Cache only, no autoplay; the unbound path sends AUTOPLAY false.
				if (audioItem1 != null && audioItem1.isCacheable() && !audioItem1.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.download(audioItem1.uri);
					} else {
						Intent intent = new Intent(
			        			"com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, 
			                    getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", 
				        		audioItem1.uri);
			            intent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", 
			            		false);
			            startService(intent);
					}
				}
			}
			break;
		case 13:
			// This delete path acts only when the cache service is bound; group 19 below also
			// falls back to a DELETE intent.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem1 = playlist.getItem(position);
				if (audioItem1 != null) {
					audioCacheService.deleteItem(audioItem1.uri);
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem audioItem1 = playlist.getItem(position);
				if (audioItem1 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(audioItem1.uri);
					} else {
						Intent intent = new Intent(
			        			"com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, 
			                    getApplicationContext(), AudioCacheService.class);
				        intent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", 
				        		audioItem1.uri);
				        startService(intent);
					}
				}
			}
			break;
		case 16:
			// Pause applies only when the chosen row is the current track of the playlist the
			// service holds.
			if (audioService != null && playlist != null && 
					playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
                	audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 17:
			if (audioService != null && playlist != null && 
					playlist.isSameAs(audioService.getPlaylist())) {
				if (playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
                	audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null, 
							this, audioService.getClass());
					startService(intent);
				}
			}
			break;
		case 18:
			// Reset: if the row is the current track in the service's playlist, playback is reset
			// and its cached size zeroed; any other row only has its size zeroed, which needs the
			// cache service.
			boolean needAdapterRefresh = false;
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
                	audioService.setAutoStart(false);
                	audioService.resetPlayback();
                	if (audioCacheService != null) {
                		audioCacheService.setItemSize(playlist.getFileName(position), 0);
                	}
                	needAdapterRefresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getFileName(position), 0);
					needAdapterRefresh = true;
				}
				
				if (needAdapterRefresh) {
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the controls, sets up the list, restores saved UI state, then either builds the
		// playlist from resources or starts a load, and finally applies colors.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio222213_activity_title);
		
		boolean showingInfo = false;
		// The stub is swapped for the radio_controls layout; NO_ID as inflated id keeps the
		// layout's own root id.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			} 
		}
		// Buttons are looked up lazily here and in updatePlayButtons, since the inflated controls
		// may lack one of them.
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

		// Restores the track-info dialog state and the refresh flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An info fetch still in progress counts as showing info, which forces an immediate
			// playlist reload below.
			if (pendingTrackItem != null) {
				showingInfo = true;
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
				setTitleText(statusText);
			}
			startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Playlist p = null;
		Intent intent = getIntent();
		// The autoplay extra is read only on first creation, so recreation after rotation does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		
		// If the manager is not already loading or expanding, this activity decides between
		// loading the saved playlist and building a fresh one.
		if (!Radio222213_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.wasExpanded(this, 
					R.array.Radio222213_track_types, 
					R.array.Radio222213_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				
		    	// Reload immediately when restoring track info; otherwise accept a playlist up to 24 hours old.
		    	long maxAgeHours = !showingTrackInfo && !showingInfo ? 24 : 0;
		    	// 24 hours is 24 * 60 * 60 * 1000 = 86,400,000 ms; with 0 the load gets a zero
		    	// maximum age.
		    	startPlaylistLoad(maxAgeHours * 60 * 60 * 1000);
			} else {
				// Playlist built directly from the resource arrays, with AUTOMATIC source, repeat
				// OFF and the saved or default order, then shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio222213/radio_playlist_15";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio222213_track_files, 
						R.array.Radio222213_track_titles, 
						R.array.Radio222213_track_descriptions, 
						R.array.Radio222213_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.order = defaultPlaylistMode();
				tracks.repeat = Playlist.RepeatMode.OFF;
				tracks.ownerClass = this.getClass().getName();
				p = tracks.build();
				playlist = p;
				
				refreshList();
			}
		} else {
			// A manager job is already running; flags are recomputed only on a fresh start, and
			// the spinner is shown if that job is an expansion.
			if (savedInstanceState == null) {
				playlistExpandable =  Playlist.wasExpanded(this, 
						R.array.Radio222213_track_types, 
						R.array.Radio222213_track_files);
				needRefresh = playlistExpandable; // enable manual refresh
			}
			if (Radio222213_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		
		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm= (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// Color.WHITE tells applyToolbarColors to take colors from the toolbar theme until a real
		// swatch arrives.
		applyToolbarColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the running task and removes dialog 3 so that the next
					// request builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			// The listener passed to a(...) and cancelling both clear showingTrackInfo, so a later
			// save does not reopen the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
	               .a()
			       .setView(trackInfoView)
			       .a(new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			AlertDialog alert = builder.create();
			dialog = alert;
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
		// findItem is checked for null before the share entry is pinned to the toolbar with its
		// icon.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh entry stays only when needRefresh is set; a spinner requested earlier is
		// started now that the item exists.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgress) {
				showRefreshing();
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
		// Stops the flashing, cancels any info task and drops the service reference before the
		// activity goes away.
		blinker.stop();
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
		boolean handled = true;
		Playlist.PlaylistOrder playlistOrder;
		Playlist.RepeatMode repeatMode;
		// Items left with handled false fall through to the superclass after the switch.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.refresh:
			// Saves scroll position and the playlist cursor before asking the manager to rebuild
			// the playlist.
			saveState();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.shuffle_mode_off:
			playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
			setPlaylistMode(playlistOrder, null);
			// Shuffle changes are applied here but still passed on to the superclass.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
			setPlaylistMode(playlistOrder, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			String title = "";
			// An active service supplies the title, skipping the no_track placeholder, plus the
			// uri when the item allows it; otherwise the local playlist's current item is used.
			if (audioService != null && audioService.isActive()) {
				String name = audioService.getCurrentTitle();
				if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, name);
				}
				AudioItem item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isUriShown()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				title = buildNowPlayingText(playlist.getCurrentItem());
			}
			
			// Nothing usable found, so a default title for currentIndex fills the share text.
			if (title.length() == 0) {
				title = getString(R.string.listening_to, DefaultTitles.getTitle(this, currentIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onPause() {
		// Scroll position and playlist cursor are written to preferences at every pause.
		super.onPause();
		
		saveState();
		configChanging = false;
	}

	@Override 
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Nothing to fill when the info is no longer meant to be shown or the view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section below follows one rule: heading, divider and text are shown only for a
			// non-empty value and all hidden otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);

					// The scroll is posted so it runs after layout, when the restored
					// trackInfoScrollY can take effect.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams fetch stream info over the network unless their uri equals
				// lastBadHtml, in which case empty stream info is shown.
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoReady(final StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
				        task.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackItem = item;
					// For files the info result is ignored; showTrackInfo with null uses only the
					// item's own fields.
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoReady(StreamInfo info) {
							showTrackInfo(item, null);
						}
					};
					// Assets are opened relative to the playlist folder; for folder "audio" and
					// uri "a.mp3" the path is "audio/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
					        String fileName = item.uri;
					        String assetFolder = playlist != null ? playlist.folder : null;
					        if (assetFolder != null && !"".equals(assetFolder)) {
					            fileName = assetFolder + "/" + fileName;
					        }
					        AssetFileDescriptor fd = getAssets().openFd(fileName);
							
					        task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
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
				// With no item there is nothing to fetch, so the progress dialog is removed on a
				// later pass of the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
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

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the pending type passed to requestPermissions by
		// setRingtoneWithPermission; a denial or empty result does nothing.
		switch (requestCode) {
		case 1: 
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 1);
			}
			break;
		case 2: 
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 2);
			}
			break;
		case 3: 
			if (grantResults.length > 0 && 
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
		}
		// The pending request is cleared after every outcome, including codes handed to the
		// superclass.
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the activity an expandable playlist is re-synced: an EXPANDED status
		// triggers a new expansion and SAVED a load of a file up to 24 hours old.
		if (playlistExpandable) {
			AdHelper.resume();
			
			PlaylistStatus playlistStatus = Radio222213_PlaylistManager.readStatus(this);
	    	if (playlistStatus == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    	} else if (playlistStatus == PlaylistStatus.SAVED) {
	    		long maxAgeHours = 24;
	    		startPlaylistLoad(maxAgeHours * 60 * 60 * 1000);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live view at save time so the description reopens
		// where it was.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);				
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		// Binds the service, registers the three local receivers, then refreshes the now-playing
		// display.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// START with BIND_AUTO_CREATE creates the service if needed; audioBinding blocks a repeat
		// bind until the connection or onStop resolves it.
		if (!audioBound && !audioBinding) {
			audioBinding = true;
			Intent intent = new Intent(
					"com.galrara.ritmo957cubaton.audio.action.START", null, 
	                this, AudioService.class);
			intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only when its field is null, matching onStop, which
		// unregisters and nulls it.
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
	        IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); // expand playlist
	        filter.addAction("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Returns early when the service is not yet connected; the connection callback calls it
		// again.
		updateNowPlaying();
	}

	@Override
	public void onStop() {
		// Saves the playlist unless the manager is busy, then releases the task, the binding, the
		// receivers and the progress loop.
		super.onStop();
		
		if (playlistExpandable && !Radio222213_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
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
	
		// Stops the progress loop queued on the time view and forgets cached views so the next
		// start looks them up again.
		if (timeView != null) timeView.removeCallbacks(progressUpdater);
		titleView = null;
		seekBar = null;
		
		hideRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int dark) {
		// A white primary is treated as no swatch and leaves the controls background unchanged;
		// the dark color is still applied.
		if (primary != Color.WHITE) {
			toolbarColor = primary;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(dark);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty; a title "Song" with
	 * album "A" and year "1999" gives "Song (A, 1999)".
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlaying = "";
		if (audioItem != null) {
			String name = audioItem.title;
		
			if (name != null && name.length() > 0) {
				String albumName = audioItem.album;
				String artistName = audioItem.artist;
				String albumYear = audioItem.year;
				
				boolean gotAlbum = albumName != null && albumName.length() > 0;
				boolean gotArtist = artistName != null && artistName.length() > 0;
				boolean gotYear = albumYear != null && albumYear.length() > 0;
				
				if (gotAlbum || gotArtist || gotYear) {
					name += " (";
					if (gotAlbum) {
						name += albumName;
						if (gotArtist) {
							name += ", " + artistName;
						}
						if (gotYear) {
							name += ", " + albumYear;
						}
					} else if (gotArtist) {
						name += artistName;
						if (gotYear) {
							name += ", " + albumYear;
						}
					} else if (gotYear) {
							name += albumYear;
					}
					name += ")";
				}
				nowPlaying = name;
				
				// The uri is appended after a space when the item allows showing it.
				if (audioItem.isUriShown()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += audioItem.uri;
				}
			} else {
				// Without a title the uri alone is used, or nothing when it is empty too.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		// The result is always wrapped in the listening_to string, even when nowPlaying stayed
		// empty.
		return getString(R.string.listening_to, nowPlaying);
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	private void updatePlayButtons(boolean playing) {
		// Buttons show pause only when the service is playing this playlist; playing another
		// playlist still shows play.
		boolean audioServicePlaying = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (!audioServicePlaying) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (audioServicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri is not new; any other uri is new unless it equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String html) {
		boolean isNew = false;
		if (html != null && !html.equals(lastBadHtml)) {
			isNew = true;
		}
		return isNew;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
    			getSystemService(Context.TELEPHONY_SERVICE);
    	boolean hasTelephony = false;
    	// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
    	// none.
    	if (telephonyManager == null || 
    			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = true;
    	}
		return hasTelephony;
	}

	/**
	 * Parks the request and asks the user; the positive button opens the write-settings page for
	 * this package with request code 50, any other choice or cancel clears the pending pair.
	 */
	private void requestWriteSettings(final int type, final int item) {
		pendingRingtoneType = type;
		pendingTrackIndex = item;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int option) {
				switch (option) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = 
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		}, 
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setRingtoneWithPermission(final int type, final int item) {
		pendingRingtoneType = type;
		pendingTrackIndex = item;
    	// Storage access is needed before SetRingtoneService can write the file; without it a
    	// rationale dialog or a direct permission request follows.
    	if (ContextCompat.checkSelfPermission(this, 
    			Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
    			PackageManager.PERMISSION_GRANTED) {
    		if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
    				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			String message = getString(R.string.file_save_permission_request);
    			
    			DialogInterface.OnClickListener okListener = 
    					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int option) {
						switch (option) {
						case DialogInterface.BUTTON_POSITIVE:
				    		// The request code is pendingRingtoneType as it stands when the button
				    		// is pressed, read back in onRequestPermissionsResult.
				    		ActivityCompat.requestPermissions(Radio222213.this, 
				                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
				                    	pendingRingtoneType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
    			};
    			
    			DialogInterface.OnCancelListener cancelListener = 
    					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
    			};
    			showPermissionDialog(message, okListener, cancelListener);
    		} else {
	    		ActivityCompat.requestPermissions(this, 
	                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
	                    	type);
    		}
    	} else {
    		// Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4.
    		switch (type) {
    		case 1:
    			setAsSound(item, 1);
    			break;
    		case 2:
    			setAsSound(item, 2);
    			break;
    		case 3:
    			setAsSound(item, 4);
    			break;
    		}
			// The request was served immediately, so nothing stays pending.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
    	}
	}

	private void showPermissionDialog(String message, 
			DialogInterface.OnClickListener okListener, 
			DialogInterface.OnCancelListener cancelListener) {
        // The same listener is handed to a(...) and b(...); it tells the buttons apart by the
        // option value it receives.
        AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
		        .a(okListener)
		        .b(okListener)
		        .setOnCancelListener(cancelListener)
        		.create();
        dialog.show();
	}

	private void showToast(String message) {
        // Null or empty messages are dropped without touching the shared Toast.
        if (message == null || message.length() <= 0) {
            return;
        }
            
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
            
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
	}

	/**
	 * Sets the order on the local playlist and the service's playlist, which may be the same
	 * object, and stores it as PLAYLIST_MODE so defaultPlaylistMode returns it later.
	 */
	private void setPlaylistMode(Playlist.PlaylistOrder order, String message) {
		if (playlist != null) {
			playlist.order = order;
		}
		
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.order = order;
		}

		SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes through the service's setter, onto the local playlist and into REPEAT_MODE
	 * in the shared preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void applyToolbarColors(int dark) {
		// White means no swatch: the toolbar theme's text color is used when the theme attribute
		// resolves, otherwise playingColor keeps its earlier value.
		if (dark == Color.WHITE) {
			int matchingTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (matchingTheme != 0) {
				dark = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, matchingTheme));
				playingColor = dark;
			}
		} else {
			playingColor = dark;
		}
		// The accent starts from playingColor and is replaced by the theme's accent when the theme
		// resolves.
		accentColor = playingColor;
		int matchingTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (matchingTheme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, matchingTheme), playingColor);
		}
		ImageView imageView;
		TextView textView;

		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(playingColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(playingColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(playingColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsSound(int trackIndex, int rigntoneType) {
		// Storage must be mounted, the index valid, the item not a live stream, and a ringtone
		// (type 1) also needs telephony; each failure shows a toast naming the sound type.
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							soundTypeLabel(rigntoneType)), 
							Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item != null) {
				if (!item.type.isLiveStream()) {
					if (hasTelephony() || rigntoneType != 1) {
						// The item, its folder and the type go to SetRingtoneService; its result
						// comes back as a broadcast to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", rigntoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
								Toast.LENGTH_LONG).show();
					}
				} else {
						Toast.makeText(this, 
								getString(R.string.unable_to_set_live_stream, 
										soundTypeLabel(rigntoneType)), 
										Toast.LENGTH_LONG).show();
				}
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
	}

	private String soundTypeLabel(int soundType) {
		String label = null;
		// Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException.
		switch (soundType) {
		case 1:
			label = getString(R.string.ringtone);
			break;
		case 2:
			label = getString(R.string.notification_sound);
			break;
		case 4:
			label = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	private void setTitleText(String title) {
		// Recorded before the view lookup so the text survives even when the title view is not
		// found.
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById( 
					R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (timeView == null) {
			timeView = (TextView) findViewById( 
					R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	private void playTrack(int trackIndex) {
		// The local cursor moves first so the adapter marks the chosen row even if the service is
		// not connected.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(trackIndex);
		}

		// Playback starts only when the adapter has the item and the service is connected;
		// otherwise only the cursor moved.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
        	audioService.setAutoStart(false);
			
	        Intent intent = new Intent(
	        		audioService.getPlayAction(), null, 
	                this, audioService.getClass());
	        intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
	        startService(intent);
	        // Clearing the cached title view makes updateNowPlaying set the title from the service
	        // on its next run.
	        titleView = null;

	        // If the connection was lost, the play intent is reused to bind again and
	        // updateNowPlaying runs from the callback.
	        if (!audioBound) {
	        	audioBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	updateNowPlaying();
	        }
		}
	}

	private static String eventName() {
		// Lower-cased type plus a suffix, giving "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
        		"com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.action.EXPAND", null, 
                getApplicationContext(), Radio222213_PlaylistManager.class);
		// An empty playlist carrying the key, source, order, repeat and owner is placed in the
		// manager's shared holder as the base for expansion.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio222213/radio_playlist_15";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = defaultPlaylistMode();
		expander.repeat = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
		Radio222213_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", 
        		R.array.Radio222213_track_files);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", 
        		R.array.Radio222213_track_titles);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
        		R.array.Radio222213_track_descriptions);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Radio222213_track_types);
        intent.putExtra(
        		"com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", 
        		"Radio222213_playlist.json");
        // The manager is asked to save after expanding; its result arrives as PLAYLIST_EXPANDED or
        // ERROR, which hide the spinner started below.
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        showRefreshing();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and afterwards only handed the new playlist, so scroll and
		// view holders are kept.
		if (recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(
        			this, this, this, playlist, R.layout.audio_list_row_radio222213));
        } else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
            	adapter.setPlaylist(playlist);
        	}
        }

		restoreScroll();
		
		if (playlist == null || audioService == null) {
			return;
		}

		// A pending autoplay track plays only if the service is stopped, or paused on a different
		// playlist, so a running session is not interrupted; the request is consumed either way.
		if (autoPlayTrack >= 0) {
			boolean playlistsEqualed = 
					playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || 
					(audioService.isPaused() && !playlistsEqualed)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			// Without autoplay, track 0 starts only when refreshPending was set, under the same
			// stopped-or-paused-elsewhere rule.
			if (!refreshPending) {
				return;
			}
			boolean playlistsEqualed = 
					playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || 
					(audioService.isPaused() && !playlistsEqualed)) {
				playTrack(0);
			}
		}
		refreshPending = false;
	}

	private SharedPreferences getPrefs() {
		// Mode and repeat settings live in this named file, apart from the per-activity file that
		// holds scroll position and cursor.
		return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE comes first; without one, the playlist's order, then the service's.
	 */
	private Playlist.PlaylistOrder defaultPlaylistMode() {
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
		Playlist.PlaylistOrder playlistOrder = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
		if (playlistOrder == null) {
            if (playlist != null) {
            	playlistOrder = playlist.order;
            } else if (audioService != null) {
            	playlistOrder = audioService.getPlaylistOrder();
            } else {
            	playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
            }
		}
		return playlistOrder;
	}

	private void restoreScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
        	// Defaults to row 0 when no position was saved.
        	int listIndex = preferences.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(listIndex);
        	}
        }
	}

	private void saveState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// No fully visible row gives -1, stored as 0.
			if (listIndex == -1) listIndex = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
	        if (preferences != null) {
		        SharedPreferences.Editor editor = preferences.edit();
		        if (editor != null) {
		        	editor.putInt("listIndex", listIndex);

		        	if (playlist != null) {
			            // The player state name and current index are saved with the scroll
			            // position for the next start.
			            editor.putString("playerState", 
			            		playlist.playerState.name());
			            editor.putInt("currentTrack", 
			            		playlist.getCurrentIndex());
		        	}

		            editor.commit();
		        }
	        }
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean thisPlaylist = false;
		// Equality is by isSameAs, not identity; false whenever the service is not connected or
		// there is no playlist.
		if (audioService != null && playlist != null && 
				playlist.isSameAs(audioService.getPlaylist())) {
			thisPlaylist = true;
		}
		return thisPlaylist;
	}

	private void showRefreshing() {
		// Without a menu item the request is remembered in startProgress and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		} else {
			startProgress = true;
		}
	}

	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgress = false;
	}

	private void updateNowPlaying() {
		// The display is updated only for this activity's playlist, so another playlist playing in
		// the service leaves it alone.
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		
		if (audioService.isActive()) {
			// The title is refreshed only when the cached view was dropped, as playTrack and
			// onStop do.
			if (titleView == null) {
				setTitleText(audioService.getCurrentTitle());
			}
			int pos = audioService.getPosition();
			setTimeText(pos != -1 ? 
					TimeFormatter.format(pos) : "0:00");
			
			if (audioService.isPlaying()) {
				if (timeView != null) {
					// Removing first keeps repeated calls from stacking several one-second loops.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
		} else {
			// An inactive service shows 0:00 and no progress loop is started.
			setTimeText("0:00");
		}

        updatePlayButtons(audioService.isPlaying());
	}

	private void showTrackInfo(AudioItem item, StreamInfo info) {
		// Pending state is cleared at once so a cancel arriving later has nothing to stop.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					
					// With stream info, the title gets the stream title after a blank line and the
					// stream section lists status, listeners, peak, maximum and bitrate, one per
					// line.
					if (info != null && info != StreamInfo.empty()) {
						String newl = System.getProperty("line.separator");
						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = (item.title + newl + newl + info.getStreamTitle()); 
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = 
								(getString(
										info.online != 0 ? 
												R.string.metadata_status_online : 
												R.string.metadata_status_offline
								) + 
								newl + 
								getString(R.string.metadata_current_listeners, 
								info.currentListeners, info.uniqueListeners) + 
								newl +
								getString(R.string.metadata_peak_listeners, 
								info.peakListeners) + 
								newl +
								getString(R.string.metadata_max_listeners, 
								info.maxListeners) + 
								newl +
								getString(R.string.metadata_bitrate, 
								info.bitrate)); 
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are emptied, which hides those sections in dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// New info opens scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Carries the current track position and playback state over from the
	 * service's playlist to a newly loaded one, then hands it to the service.
	 */
	private void syncServicePlaylist(Playlist p) {
		// Nothing to do without a connected service or a new playlist.
		if (audioService == null || p == null) {
			return;
		}
		Playlist ap = audioService.getPlaylist();
		if (ap != null) {
			Playlist.init();
			// If the service holds a different instance, it must be the same logical playlist;
			// otherwise the service keeps its own and nothing else changes.
			if (!ap.equals(playlist)) {
				if (!ap.isSameAs(p)) {
					return;
				}
				int trackNumber = ap.getCurrentIndex();
				// The service's index is kept when its item matches the playing item; otherwise
				// the playing item is found in the new playlist, first as the same item and then
				// by uri.
				if (trackNumber == -1 || !AudioItem.areSame(ap.getItem(trackNumber), 
						audioService.getCurrentItem())) {
					AudioItem previous = audioService.getCurrentItem();
					if (previous != null) {
	                	trackNumber = p.indexOf(previous); 
		            	if (trackNumber == -1) {
		                	trackNumber = p.indexOfFile(previous.uri); 
		            	}
					} else {
						trackNumber = -1;
					}
				}
            	// Only a valid index is applied, so a track missing from the new playlist leaves
            	// its cursor unchanged.
            	if (p.isValidIndex(trackNumber)) {
                	p.setCurrentIndex(trackNumber); 
            	}
			}
			// The new playlist takes the service's playback state before it replaces the service's
			// playlist.
			p.playerState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(p);
		audioService.playerType = 3;
	}

	/**
	 * Reconciles the cache states of the playlist items with the files on
	 * disk and with what the audio service is currently playing.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Every field the task reads or changes is reached through this activity reference.
		 */
		Radio222213 radio;

		@Override
		protected void onPostExecute(Object obj) {
			// Rows are redrawn only when some cache state changed and the task was not cancelled.
			boolean cacheChanged = (Boolean) obj;
			if (!isCancelled() && cacheChanged && radio.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
		    if (radio.playlist != null && radio.audioCacheService != null) {
	            boolean networkAllowed = NetworkState.isConnected();
	            boolean offlineMode = NetworkState.isConnected();

	            if (radio.audioService != null) {
		            boolean playlistsEqualed = radio.playlist.isSameAs(radio.audioService.getPlaylist());
		            // When the service plays another playlist an empty item is used, so no row
		            // counts as current.
		            AudioItem previous = !playlistsEqualed ?
		            		AudioItem.empty() : radio.audioService.getCurrentItem();
		            int count = radio.playlist.size();
			    	for (int i = 0; i < count && !isCancelled(); i++) {
			    		AudioItem audioItem = radio.playlist.getItem(i);
		            	if (audioItem == null) {
		            		continue;
		            	}
		            	String uri = audioItem.uri;
				        boolean current = audioItem.isSameTrack(previous);
				    	if (radio.audioCacheService.containsItem(uri)) {
				    		CacheItem item = radio.audioCacheService.getItem(uri);
				    		if (item.finished) {
				    			boolean isItemCached = false; // default: not cached
				    			// The file check runs only when networkAllowed holds; otherwise
				    			// the item counts as not cached.
				    			if (networkAllowed && radio.audioCacheService != null) {
				    				if (item.file != null && item.file.length() > 0) {
					    				String path = radio.audioCacheService.getItemPath(item.file);
					    				File file = new File(path);
					    				if (file.exists()) {
					    					isItemCached = true;
					    				}
				    				}
				    			}
				    			// A finished item whose file is gone is marked unfinished.
				    			if (!isItemCached) { // if changed
				    				radio.audioCacheService.setItemFinished(uri, false);
				                	cacheChanged = true;
					    		}
				    		} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
				    			boolean isItemCached = false; // default: not cached
				    			if (networkAllowed && radio.audioCacheService != null) {
				    				if (item.file != null && item.file.length() > 0) {
					    				String path = radio.audioCacheService.getItemPath(item.file);
					    				File file = new File(path);
					    				if (file.exists()) {
					    					isItemCached = true;
					    				}
				    				}
				    			}
				    			// A downloaded item becomes finished when its file exists,
				    			// otherwise its state goes back to NONE; both count as a change.
				    			if (isItemCached) { // if changed
									radio.audioCacheService.setItemFinished(uri, true);
				    			} else {
									radio.audioCacheService.setItemStatus(uri, 
											CacheItem.CacheState.NONE);
				    			}
				            	cacheChanged = true;
				    		}
				    		CacheItem.CacheState state = item.state;
			            	// Queued items are started when offlineMode holds and the item is
			            	// cacheable and not a live stream.
			            	if (offlineMode && state == CacheItem.CacheState.QUEUED) {
			            		if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
			            			radio.audioCacheService.download(audioItem.uri);
			            		}
			            	} else {
			            		// A row still marked playing or streaming that is not the
			            		// service's current track is set to STOPPED.
			            		if (state == CacheItem.CacheState.PLAYING ||
			            				state == CacheItem.CacheState.STREAMING) {
			            			if (!playlistsEqualed || !current) {
			            				radio.audioCacheService.setItemStatus(uri, 
			            						CacheItem.CacheState.STOPPED);
				            	    	cacheChanged = true;
			            			}
			            		}
			            	}
				    	}
		            	// The current row's state mirrors the service: STREAMING or PLAYING while
		            	// playing, PAUSED when paused, and unchanged in any other state.
		            	if (playlistsEqualed && current) {
			            	AudioCacheService audioCacheService = radio.audioCacheService;
		            		CacheItem.CacheState state;
		            		if (radio.audioService.isPlaying()) {
		            			if (radio.audioService.isStreaming()) {
			            			audioCacheService = radio.audioCacheService;
		            				state = CacheItem.CacheState.STREAMING;
		            			} else {
			            			audioCacheService = radio.audioCacheService;
		            				state = CacheItem.CacheState.PLAYING;
		            			}
		            		} else {
		            			if (radio.audioService.isPaused()) {
			            			audioCacheService = radio.audioCacheService;
		            				state = CacheItem.CacheState.PAUSED;
		            			} else {
		            				continue;
		            			}
		            		}
		            		audioCacheService.setItemStatus(uri, state);
			            	cacheChanged = true;
		            	}
			    	}
	            } else {
		            // Without a service only the disk checks run; play states are left as they
		            // are.
		            int count = radio.playlist.size();
			    	for (int i = 0; i < count && !isCancelled(); i++) {
			    		AudioItem audioItem = radio.playlist.getItem(i);
		            	if (audioItem == null) {
		            		continue;
		            	}
		            	String uri = audioItem.uri;
				    	if (radio.audioCacheService.containsItem(uri)) {
				    		CacheItem item = radio.audioCacheService.getItem(uri);
				    		if (item.finished) {
				    			boolean isItemCached = false; // default: not cached
				    			if (networkAllowed && radio.audioCacheService != null) {
				    				if (item.file != null && item.file.length() > 0) {
					    				String path = radio.audioCacheService.getItemPath(item.file);
					    				File file = new File(path);
					    				if (file.exists()) {
					    					isItemCached = true;
					    				}
				    				}
				    			}
				    			if (!isItemCached) { // if changed
				    				radio.audioCacheService.setItemFinished(uri, false);
				                	cacheChanged = true;
					    		}
				    		} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
				    			boolean isItemCached = false; // default: not cached
				    			if (networkAllowed && radio.audioCacheService != null) {
				    				if (item.file != null && item.file.length() > 0) {
					    				String path = radio.audioCacheService.getItemPath(item.file);
					    				File file = new File(path);
					    				if (file.exists()) {
					    					isItemCached = true;
					    				}
				    				}
				    			}
				    			if (isItemCached) { // if changed
									radio.audioCacheService.setItemFinished(uri, true);
				    			} else {
									radio.audioCacheService.setItemStatus(uri, 
											CacheItem.CacheState.NONE);
				    			}
				            	cacheChanged = true;
				    		}
				    	}
			    	}
	            }
	    	} else if (radio.playlist != null) {
	    		AudioCacheService audioCacheService = radio.audioCacheService;
	    	}
			return cacheChanged;
		}
	}

	/**
	 * Receives nothing in particular; its onReceive ignores every broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver () {
        	super();
        }

		@Override
		public void onReceive(Context androidContext, Intent intent) {
		}
	}

	/**
	 * Ignores everything unless the service is on this playlist, then handles state, position,
	 * now-playing text and error broadcasts.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        	super();
        }

		@Override
		public void onReceive(Context androidContext, Intent intent) {
        	String action = intent.getAction();
        	if (!isPlayingThisPlaylist()) {
        		return;
        	}
        	if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
        		String state = intent.getStringExtra(
        				"com.galrara.ritmo957cubaton.extra.STATE");
        		intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
        		// The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
        		switch (AudioService.PlaybackState.valueOf(state)) {
        		// Preparing shows the service's title, switches to the pause button, stops
        		// flashing and resets the bar and time to zero.
        		case Preparing:
        			if (audioService != null) {
        				setTitleText(audioService.getCurrentTitle());
        			}
        			updatePlayButtons(true);
        			if (blinker != null) {
	        			if (timeView != null) {
	        				blinker.stop();
	        				timeView.setVisibility(View.VISIBLE);
	        			}
        			}
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
    				setTimeText("0:00");
        			break;
        		case Playing:
        			updateNowPlaying();
        			updatePlayButtons(true);
        			if (blinker != null) {
	        			if (timeView != null) {
	        				blinker.stop();
	        				timeView.setVisibility(View.VISIBLE);
	        			}
        			}
        			break;
        		// Stopped looks the seek bar up again, resets bar and time, shows play, and clears
        		// the title unless it already reads no_track.
        		case Stopped:
        			if (seekBar == null) {
        				seekBar = (SeekBar) findViewById(
        						R.id.seekbar);
        			}
        			if (seekBar != null) {
        				seekBar.setProgress(0);
        			}
    				setTimeText("0:00");
        			updatePlayButtons(false);
        			if (blinker != null) {
	        			if (timeView != null) {
	        				blinker.stop();
	        				timeView.setVisibility(View.VISIBLE);
	        			}
        			}
        			if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
        				setTitleText("");
        			}
        			break;
        		case Paused:
                    updatePlayButtons(false);
        			if (blinker != null) {
        				blinker.start();
        			}
        			break;
        		}
        		// Every state change redraws the rows so the current-track marking follows the
        		// service.
        		RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        		if (adapter != null) {
        			adapter.notifyDataSetChanged();
        		}
        	} else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
        		if (seekBar != null) {
	        		// SEEK_POSITION defaults to 0 when missing; the bar moves only if it was found
	        		// earlier.
	        		int pos = intent.getIntExtra(
	        				"com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 
	        				0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
        		} else {
	        		int pos = intent.getIntExtra(
	        				"com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 
	        				0);
					setTimeText(TimeFormatter.format(pos));
        		}
        	} else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		String nowPlaying = intent.getStringExtra(
        				"com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
        		// Empty text becomes no_track; while stopped with a real title shown, the text is
        		// blanked instead.
        		if (nowPlaying == null || nowPlaying.length() == 0) {
        			nowPlaying = getString(R.string.no_track);
        		} else if (audioService != null && 
        				audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && 
        				statusText != null && 
        				!statusText.equals(getString(R.string.no_track))) {
        			nowPlaying = "";
        		}
				setTitleText(nowPlaying);
        	} else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {
        	} else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
        		// An error message replaces the title; a missing message leaves it as it is.
        		String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
        		if (errorMessage != null) {
					setTitleText(errorMessage);
				}
        	}
        }
	}

	/**
	 * Matches the success and error actions from SetRingtoneService and takes no action for
	 * either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        	super();
        }

		@Override
		public void onReceive(Context androidContext, Intent intent) {
			String action = intent.getAction();
			if ("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the manager's load and expand results and hides the spinner on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        	super();
        }

		@Override
		public void onReceive(Context androidContext, Intent intent) {
			String action = intent.getAction();
			if ("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed before playlist is replaced: true when the connected service has no
	            // playlist or the same one, so the new instance can be handed over below.
	            boolean playlistsEqualed = audioService != null && 
	            		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	            
                // Loaded playlists get repeat OFF and the order from defaultPlaylistMode rather
                // than what the file held.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = defaultPlaylistMode();
	            
	            Playlist p = Radio222213_PlaylistManager.getLoadedPlaylist();
	            if (p != null) {
	            	playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncServicePlaylist(playlist);
					refreshList();
					// The loaded playlist is saved back at once through the manager's shared
					// holder.
					savePlaylist();
	
					if (playlistsEqualed) {
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
					}
					updateNowPlaying();

			        // Loading while this playlist is paused restarts the flashing time.
			        if (audioService != null) {
			        	if (isPlayingThisPlaylist()) {
				        	if (audioService.getPlaybackState() == 
				                    AudioService.PlaybackState.Paused) {
				    			if (blinker != null) {
				    				blinker.start();
				    			}
				        	}
			        	}
			        }
	            }
	        } else if ("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	            // No usable saved playlist, so it is rebuilt by expansion.
	            expandPlaylist();
			} else if ("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean playlistsEqualed = audioService != null && 
	            		(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
	            
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistOrder = defaultPlaylistMode();
	            
	            // Same handling as a load, without savePlaylist, since expandPlaylist asked for
	            // saving after expansion.
	            Playlist p = Radio222213_PlaylistManager.getLoadedPlaylist();
	            if (p != null) {
	            	playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.order = playlistOrder;
					syncServicePlaylist(playlist);
					refreshList();
	
					if (playlistsEqualed) {
		        		audioService.setPlaylist(playlist);
		        		audioService.playerType = 3;
					}
	            }

		        // The spinner is hidden even when no playlist came back.
		        hideRefreshing();
	        } else if ("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
	        } else if ("com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.broadcast.ERROR".equals(action)) {
	    		String status = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
	        	if (status != null) {
	                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
	                // hides the spinner.
	                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
	                switch (playlistStatus) {
	                case ERROR_EXPANDING:
				        hideRefreshing();
	                    break;
	                default:
	                    break;
	                }
	    		}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
        		"com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.action.SAVE", null, 
                this, Radio222213_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", 
				"Radio222213_playlist.json");
		// The playlist travels through the manager's static holder, the same one expandPlaylist
		// fills and load results are read from.
		Radio222213_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startPlaylistLoad(long maxAgeMillisec) {
		Intent intent = new Intent(
        		"com.galrara.ritmo957cubaton.Radio222213.PlaylistManager.action.LOAD", null, 
                this, Radio222213_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", 
				"Radio222213_playlist.json");
		// The manager is given the maximum age of the saved file; its answer comes as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter starting an expansion.
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillisec);
		startService(intent);
	}
}
