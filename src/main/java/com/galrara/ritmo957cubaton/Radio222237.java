/*
 * Runs a radio playlist screen that plays tracks through a bound AudioService and reaches cached
 * files through AudioCacheService. Playlist loading, expansion and saving are handed to
 * Radio222237_PlaylistManager with startService, and the results come back as local broadcasts.
 * Three receivers, registered in onStart and unregistered in onStop, update the controls from the
 * audio and playlist broadcasts. The list lives in mPlaylist and is shown by a PlaylistAdapter,
 * and it is handed to the service whenever the service has no playlist or holds the same one.
 * Buttons, the options menu and the per-row context menu become service intents. Ringtone-type
 * actions first pass a WRITE_SETTINGS check and then a storage permission check, and the request
 * is parked in mPendingRequestCode and mPendingPosition until the answers arrive.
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
 * Implements the adapter's click and context-menu callbacks and View.OnClickListener itself, so
 * the rows and the player buttons call straight back into onTrackClicked, onCreateTrackContextMenu
 * and onClick.
 */
public class Radio222237 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * getEventName appends this to the lower-cased type "radio", which gives "radio_event".
     */
    private static final String EVENT_NAME_SUFFIX = "_event";

	/**
	 * Actions sent to Radio222237_PlaylistManager through startService; the answers arrive as the
	 * PLAYLIST_*_ACTION broadcasts that PlaylistManagerReceiver listens for.
	 */
	private static final String ACTION_RELOAD_PLAYLIST = "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.action.SAVE";

    /**
     * PlaylistManagerReceiver reacts to these as follows. LOADED and EXPANDED replace mPlaylist,
     * NOT_LOADED starts an expansion, and ERROR matters only for the ERROR_EXPANDING status.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_ACTION = "com.galrara.ritmo957cubaton.Radio222237.PlaylistManager.broadcast.ERROR";

	/** Constant for dialog Id */
	private static final int DIALOG_ID_TRACK_INFO = 2;

	/** Constant for progress dialog Id */
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	/** Context menu groups */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * onCreateTrackContextMenu gives each menu item one of these as its group ID and the row
	 * position as its item ID. That is how onContextItemSelected recovers both values, and
	 * TRACK_INFO is checked before its switch.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

    /** Color of play indicators */
	private int mPlayColor = 0xDFFFFFFF;

    /** Color of Toolbar */
    private int mToolbarColor;

    /** Current status display text */
    private String mStatusText;

	/** Intent filter for setting ringtone */
    private static final String BROADCAST_RINGTONE_SET = "com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET";
    /**
     * SetRingtoneReceiver matches both ringtone actions and is registered in onStart.
     */
    private static final String BROADCAST_RINGTONE_ERROR = "com.galrara.ritmo957cubaton.SetRingtoneService.ERROR";

    /**
     * AudioServiceReceiver handles these broadcasts, but it drops each one unless the service
     * holds this screen's playlist at that moment.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_AUDIO_ERROR = "com.galrara.ritmo957cubaton.broadcast.ERROR";

    /**
     * These keys are read from the audio broadcasts (state, position, text, error) and written
     * into play intents (track index, player type).
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE";
    private static final String EXTRA_STATE = "com.galrara.ritmo957cubaton.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_PLAYER_TYPE = "com.galrara.ritmo957cubaton.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = "com.galrara.ritmo957cubaton.extra.SEEK_POSITION";
    private static final String EXTRA_TRACK_INDEX = "com.galrara.ritmo957cubaton.extra.TRACK_INDEX";

    /** Index of the default title used when sharing */
    int defaultTitleIndex = -1;

	/** LocalBroadcastManager instance */
	private LocalBroadcastManager mBroadcastManager;

	/** Save instance state keys */
	private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
	/**
	 * onSaveInstanceState writes these keys and onCreate reads them back. STATE_PLAYLIST_STATE is
	 * used instead as a per-activity SharedPreferences key by saveListPosition.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_PLAYLIST_STATE = "playerState";
	private static final String STATE_STATUS_TEXT = "StatusText";

    private static boolean firstLaunch = true;
	
	/** ParentActivityChecker instance */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/** Local broadcast receivers */
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is non-null only while registered. onStart creates and registers one only when
     * it is null, and onStop unregisters it and sets it back to null, so repeated starts do not
     * register twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /** True if the audio service is bound */
	private boolean mServiceBound = false;

	/** True if audio service bind has been requested */
	private boolean mServiceBindRequested = false;

	/** True if the audio cache service is bound */
	private boolean mCacheBound;

	/** Instance of the audio service */
	private AudioService mService;

	/** Instance of the audio cache service */
	private AudioCacheService mCacheService;

	/** Pending request code for ringtone */
	private int mPendingRequestCode = -1;
	/**
	 * These codes serve as the permission request codes and as the stored mPendingRequestCode.
	 * onRequestPermissionsResult maps each one back to a RingtoneManager type.
	 */
	private static final int REQUEST_CODE_RINGTONE = 1;
	private static final int REQUEST_CODE_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ALARM = 3;

	/** Pending position for ringtone */
	private int mPendingPosition = -1;

	/** Set to true to allow ringtones to be set from context menu */
	private boolean mRingtoneAllowed = false;

	/** Set to true to allow notifications sounds to be set from context menu */
	private boolean mNotificationAllowed = false;

	/** Set to true to allow alarm sounds to be set from context menu */
	private boolean mAlarmAllowed = false;

	/** Set to true to allow shares to be sent from context menu or action bar */
	private boolean mShareAllowed = false;

    /** Set to true to show the share action */
    private boolean mShowShareAction = false;

    /** Toast instance for showing status messages */
	private Toast mToast = null;

	/** Cache sync task */
	private CacheSyncTask mCacheSyncTask;

	/** Player controls */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar mSeekBar;
    private TextView mTimeCurrentView;
    private TextView mTrackTitleView;
    /**
     * restoreScroll and saveListPosition read and set the list position through this manager.
     */
    protected LinearLayoutManager layoutManager;

	/**
	 * onStart refreshes this from PodcastPreferences each time the screen starts.
	 */
	private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * This is set in onCreateOptionsMenu only when mNeedRefreshAction is true. While it is null,
     * showRefreshItem only records the request in mStartProgressWhenReady.
     */
    private MenuItem mRefreshMenuItem;

    /** Blink on */
    private boolean mBlinkOn = false;

	/** Handler instance */
	private final Handler handler = new Handler();

	/** View used in the track info dialog */
	private View mTrackInfoView;

	/** Current track information */
	String mTrackInfoTitle, mTrackInfoAlbum, mTrackInfoArtist, mTrackInfoYear, mTrackInfoShoutcast, mTrackInfoDescription;

	/** Scroll position of the track info scroll view */
	int mTrackInfoScrollY;

	/** Audio item requesting stream info */
	AudioItem mGettingInfoItem;

	/** Stream info task, null if not getting stream info */
	TrackInfoTask trackInfoTask;

    /** Last bad HTML in track info web view */
    volatile String mLastBadHtml;

    /** True if showing track info */
    boolean mShowingTrackInfo;

	/** Play list */
	private Playlist mPlaylist;

	/** Play list cache callback */
	private PlaylistLoader mPlaylistCallback;

    /** True if playlist is expandable */
    private boolean mPlaylistExpandable;

    /** True to start playing the first track when ready */
    private boolean mRefreshPending;

    /**
     * onCreate stores the display rotation here; it stays -1 until then.
     */
    private int mLastRotation = -1;

	/** Set to true upon retaining instance */
	private boolean mRetainingInstance;

    /** RecyclerView instance */
	protected RecyclerView recyclerView;

	/** True if the refresh action item should be shown after action bar is created */
	private boolean mStartProgressWhenReady;

	/** True if the refresh option should be available */
	private boolean mNeedRefreshAction;

	/** Audio track number to start playing automatically, -1 if none */
	private int mAutoPlayTrack = -1;

    /** Service connection for when playing audio */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when the bind completes. If the service holds the same playlist, its copy replaces
		// mPlaylist so both share one object and the adapter shows the service's current index; if
		// it has none or an empty one, it receives mPlaylist instead. A pending auto-play track
		// then takes priority over a pending refresh.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder whose service reference yields the AudioService;
			// any other binder type would throw ClassCastException here.
			mService = (AudioService)((ServiceBinder) binder).service.get();
			mServiceBound = true;
            updateNowPlaying();

            /* Stop blink */
            if (mService != null && isPlayingThisPlaylist() && mService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
				if (mBlinkController != null)
				{
					mBlinkController.stop();
				}
            }

            if (mPlaylist != null && mService != null)
            {
                final Playlist p = mService.getPlaylist();
                if (p != null && p.size() != 0)
                {
					// When the two playlists differ and the service's list is non-empty, neither
					// side changes, so the service keeps playing the list it already has.
					if (mPlaylist.isSameAs(p))
					{
						mPlaylist = p;
						mService.playerType = 3;
						mService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
                }
                else
				{
					mService.setPlaylist(mPlaylist);
					mService.playerType = 3;
					mService.setAutoStart(false);
				}

				// Example: the screen is opened with AutoPlayTrack=2 and the service is bound.
				// Track 2 starts, both flags clear, and the return skips the refresh branch.
				// Without an auto-play track, a pending refresh starts track 0.
				if (mAutoPlayTrack >= 0)
                {
                    playTrackAt(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
					mRefreshPending = false;
					return;
                }
                if (mRefreshPending)
                {
                    playTrackAt(0);
					mRefreshPending = false;
                }
            }
		}

		// Only the flag is cleared here; mService keeps its reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mServiceBound = false;
		}
	};

	/** Cache service connection */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Once the cache service is bound, it gets "audio_cache.dat" through setCurrentFile and a
		// load request for "Radio222237_cache.dat". From then on, mCacheService is used by
		// fileExists, the download and delete menu actions, and CacheSyncTask.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			mCacheService = (AudioCacheService)((ServiceBinder) binder).service.get();
			mCacheBound = true;

			String cacheFile = "audio_cache.dat";
			mCacheService.setCurrentFile(cacheFile);
			String file = "Radio222237_cache.dat";
			mCacheService.requestCacheLoad(file);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mCacheBound = false;
			mPlaylistCallback = null;
		}
	};

    /** Blink controller toggling the current time view */
	private BlinkTimer mBlinkController = new BlinkTimer(new Runnable()
	{
		// Each tick shows the time view when mBlinkOn is true and hides it otherwise, then flips
		// the flag, so consecutive ticks alternate. BlinkTimer decides when the ticks happen.
		@Override
		public void run()
		{
			if (mTimeCurrentView != null)
			{
				mTimeCurrentView.setVisibility(mBlinkOn ? View.VISIBLE : View.INVISIBLE);
				mBlinkOn = !mBlinkOn;
			}
		}
	});

	// Runnable for updating playlist progress
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the seek bar and time text from the service position. It reposts itself after
		// 1000 ms only while the service reports playing, so the loop ends by itself on pause or
		// stop. A position of -1 shows "0:00" in the text, while the seek bar still receives -1.
		@Override
		public void run()
		{
			if (mService != null)
			{
				if (mSeekBar != null)
				{
					final int position = mService.getPosition();
					if (position != -1)
					{
						mSeekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						mSeekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (mService.isPlaying())
					{
						// Update again in one second
						mSeekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// Without a seek bar, the loop reposts on mTimeCurrentView. updateNowPlaying
					// removes any pending copy from that view before posting, so calling it again
					// does not add a second loop there.
					final int position = mService.getPosition();
					if (position != -1)
					{
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTime("0:00");
					}

					if (mService.isPlaying())
					{
						// Update again in one second
						mTimeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Gets the string that describes what's playing with guaranteed non-null result
     * @param item the audio item or null
     * @return the string to use
     */
    private String getListeningText(AudioItem item)
    {
        // Builds "title (artist, album, year)" from the non-empty parts and appends the URI when
        // the item asks for it. With no title it falls back to the bare URI, and with a null item
        // to "". The result is always wrapped in the listening_to string.
        String str = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", artist "X", empty album and year "1999" produce "Song (X,
                // 1999)"; an album alone produces "Song (album)". The brackets appear only when at
                // least one of the three parts is non-empty.
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", ";
                            title += album;
                            if (hasYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // For items with isUriShown, the URI follows after a space. The title is non-empty
                // on this path, so the separator is always added.
                if (item.isUriShown())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }

                str = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                str = item.uri;
            }
        }

        return getString(R.string.listening_to, str);
    }

	/**
	 * Checks for the storage permission and sets the ringtone when granted
	 * @param requestCode the request code
	 * @param position the track position of the audio file
	 */
	private void requestRingtonePermission(int requestCode, int position)
	{
		/* Save arguments in case need to ask for permission */
		mPendingRequestCode = requestCode;
		mPendingPosition = position;

		/* Check for permission */
		boolean hasPermission = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED);
		// With the permission already granted, the request code is mapped to a RingtoneManager
		// type at once and the pending pair is cleared. An unknown code only clears the pair.
		if (hasPermission)
		{
			switch (requestCode)
			{
				case REQUEST_CODE_RINGTONE  : setRingtone(position, RingtoneManager.TYPE_RINGTONE);             break;
				case REQUEST_CODE_NOTIFICATION : setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);      break;
				case REQUEST_CODE_ALARM     : setRingtone(position, RingtoneManager.TYPE_ALARM);                break;
			}

			/* Reset the pending request */
			mPendingRequestCode = -1;
			mPendingPosition = -1;
		}

		/* Request permission */
		else
		{
			// When the platform asks for a rationale, a dialog explains first, and only its
			// positive button sends the system request with the stored code; any other button or a
			// cancel clears the pending pair. Otherwise the request goes out directly, and
			// onRequestPermissionsResult completes the action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE :
								ActivityCompat.requestPermissions(Radio222237.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										mPendingRequestCode);
								break;

							default :
								/* Reset the pending request */
								mPendingRequestCode = -1;
								mPendingPosition = -1;
								break;
						}
					}
				};

				/* Clear pending request instance vars if the dialog got canceled */
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						mPendingRequestCode = -1;
						mPendingPosition = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(Radio222237.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
	}

    /**
     * Requests the expanded playlist
     * @param expiredMsecs the maximum age in milliseconds of previously saved data to load,
	 *                     0 to unconditionally load data
     */
    private void loadPlaylist(long expiredMsecs)
	{
		/* Start the service */
		Intent intent = new Intent(ACTION_RELOAD_PLAYLIST, null, this, Radio222237_PlaylistManager.class);
		// The manager receives the playlist JSON file name and the maximum age. onCreate passes
		// 86400000 ms (24 hours) normally and 0, meaning load unconditionally, when track info is
		// showing or being restored.
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222237_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMsecs);
		startService(intent);
	}

	/**
	 * Shows the track info for an audio item and stream info
	 * @param item the audio item
	 * @param info the stream info, should not be null
     */
	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// Clearing the task and the requested item first means onSaveInstanceState no longer
		// stores a pending request. The dialog work is then posted to the activity's Handler, so
		// removeDialog and showDialog run on its looper.
		trackInfoTask = null;
		mGettingInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

					String title = "", shoutcast = "";
					// StreamInfo.empty() is compared by reference, so only that exact object
					// counts as no info. With real info, the stream title goes two line separators
					// below the item title. The shoutcast text lists status, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					if (info != null && info != StreamInfo.empty())
					{
						String nl = System.getProperty("line.separator");
						title = item.title;
						if (info.getStreamTitle().length() > 0)
						{
							title += nl;
							title += nl;
							title += info.getStreamTitle();
						}

						shoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) :
	                        getString(R.string.metadata_status_offline)) + nl +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						title = item.title;
						shoutcast = "";
					}

					// Artist, album and year stay empty on this path, so onPrepareDialog hides
					// those rows. A scroll Y of 0 makes the description start at the top.
					mTrackInfoTitle = title;
					mTrackInfoShoutcast = shoutcast;
					mTrackInfoArtist = "";
					mTrackInfoAlbum = "";
					mTrackInfoYear = "";
					mTrackInfoDescription = item.description;
					mTrackInfoScrollY = 0;

					mShowingTrackInfo = true;
					showDialog(DIALOG_ID_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the play mode (shuffle / sequence)
	 * @param order the play mode
	 * @param message the message to show, null or empty for none
	 */
	private void setPlayMode(Playlist.PlaylistOrder order, String message)
	{
		// The order is written to both the local playlist and the service's playlist, which may be
		// separate objects. Its enum name is then stored under PLAYLIST_MODE, and getPlaylistMode
		// prefers that stored value over any playlist's own order.
		if (mPlaylist != null)
		{
			mPlaylist.order = order;
		}

		Playlist servicePlaylist;
		if (mService != null)
		{
			servicePlaylist = mService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.order = order;
		}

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

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode
	 * @param repeatMode the repeat mode
	 * @param message the message to show, null or empty for none
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// Follows the same pattern as setPlayMode, but the service is told through setRepeatMode
		// and the name is stored under REPEAT_MODE. Each load or expansion in
		// PlaylistManagerReceiver sets mPlaylist.repeatMode to OFF.
		if (mService != null)
		{
			mService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null)
		{
			mPlaylist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

    /**
     * Shows a message before requesting permission
     * @param note the permission request note
     * @param okListener the listener responding to the buttons
     * @param cancelListener the listener responding to cancel
     */
    private void showPermissionDialog(
            String note,
            DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener is passed to both builder calls, so it tells the buttons apart
        // by its which argument; both callers act only on BUTTON_POSITIVE. A cancel goes to
        // cancelListener.
        new AlertDialog.Builder(this)
                .setMessage(note)
                .a(okListener)
                .b(okListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

	/**
	 * Updates the play/pause buttons
     * @param playing true if the service is playing
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only when the service is playing and holds this playlist, so playback of
		// another list still shows Play here. Exactly one of the two buttons is visible, and each
		// is looked up again while its field is null.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks if a cached file exists
	 * @param path the cached file name
	 * @return true if the cache service is available and the file exists
	 */
	private boolean fileExists(String path)
	{
		// The cached name is resolved to a disk path through the cache service. The method returns
		// false without touching the file system when the service is not bound or the name is null
		// or empty.
		return mCacheService != null && path != null && path.length() > 0 && new File(mCacheService.getItemPath(path)).exists();
	}

    /**
     * Checks a new bad 7 html to make sure it's actually different from the last bad html
     * @param html the new bad HTML
     * @return true if the HTML is different from the last bad HTML
     */
    private boolean isNewBadHtml(String html)
    {
        // Returns true for any non-null string that differs from mLastBadHtml; while mLastBadHtml
        // is null, every non-null input counts as new. onPrepareDialog calls it with a stream URI
        // to choose between fetching stream info and showing empty info.
        return html != null && !html.equals(mLastBadHtml);
    }

	/**
	 * Sets the text for the TrackTimeCurrent view
     * @param text the text
	 */
	private void setCurrentTime(String text)
	{
		if (mTimeCurrentView == null)
		{
			mTimeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (mTimeCurrentView != null)
		{
			mTimeCurrentView.setText(text);
		}
	}

    /**
     * Requests to write settings
     * @param requestCode the request code
     * @param position the track position of the audio file
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        /* Save arguments in case need to ask for permission */
        mPendingRequestCode = requestCode;
        mPendingPosition = position;

        // The positive button opens the system write-settings screen for this package with request
        // code 50. onActivityResult matches 50, checks canWriteSettings again and, if writing is
        // allowed, continues with the saved pending pair.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE :
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default :
                        mPendingRequestCode = -1;
                        mPendingPosition = -1;
                        break;
                }
            }
        };

        /* Clear pending request instance vars if the dialog got canceled */
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mPendingRequestCode = -1;
                mPendingPosition = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

	/**
	 * Hands the new playlist to the audio service, keeping the current track
	 * @param playlist the new playlist
	 */
	private void updateServicePlaylist(Playlist playlist)
	{
		// Brings the service in line with a freshly loaded playlist. If the service holds a
		// different list that is not the same playlist, the method returns without touching it.
		// Otherwise the current index and playback state carry over, so a reload keeps the track
		// being played.
		if (mService != null && playlist != null)
		{
			final Playlist oldPlaylist = mService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.init();
				if (!oldPlaylist.equals(mPlaylist))
				{
					if (!oldPlaylist.isSameAs(playlist))
					{
						return;
					}

					// The old index is kept if it still points at the service's current item.
					// Otherwise the new list is searched by item, then by URI. Example: the old
					// index is 4, but the service's item sits at 2 in the new list, so indexOf
					// gives 2.
					int newIndex = oldPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(newIndex), mService.getCurrentItem()))
					{
						AudioItem currentItem = mService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = playlist.indexOf(currentItem);
							if (newIndex == -1)
							{
								newIndex = playlist.indexOfFile(currentItem.uri);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					if (playlist.isValidIndex(newIndex))
					{
						playlist.setCurrentIndex(newIndex);
					}
				}

				// This copies the service's live state into the new list, and saveListPosition
				// later stores it from mPlaylist.playerState.
				playlist.playerState = mService.getPlaybackState();
			}

			// The service receives the new list even when it had no playlist before.
			mService.setPlaylist(playlist);
			mService.playerType = 3;
		}
	}

	/**
	 * Shows a message in a toast
	 * @param message the message
	 */
	private void showToast(String message)
	{
		// One Toast is reused, so a new message replaces the text of the visible one rather than
		// queuing another. Null or empty messages are ignored.
		if (message != null && message.length() > 0)
		{
			if (mToast == null)
			{
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (mToast != null)
			{
				mToast.setText(message);
				mToast.show();
			}
		}
	}

	/**
	 * Applies the color based on the color extracted from the Toolbar background
	 * @param color the Toolbar background color, -1 if not obtained
	 */
	private void applyToolbarTheme(int color)
	{
		// A value of -1 means no swatch color. In that case the text color of the toolbar_theme
		// style is used when that attribute resolves to a non-zero style; otherwise mPlayColor
		// keeps its current value.
		if (color == -1)
		{
			int theme = ThemeUtils.resolveAttr(this, com.galrara.ritmo957cubaton.R.attr.toolbar_theme);
			if (theme != 0)
			{
				mPlayColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, theme));
			}
		}
		else
		{
			mPlayColor = color;
		}
		mToolbarAccentColor = mPlayColor;
		// The accent color comes from the same style, with mPlayColor as the fallback, and stays
		// equal to mPlayColor when the attribute does not resolve.
		int theme = ThemeUtils.resolveAttr(this, com.galrara.ritmo957cubaton.R.attr.toolbar_theme);
		if (theme != 0)
		{
			mToolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, theme), mPlayColor);
		}

		// The icons are tinted with PorterDuff SRC_IN, which keeps each icon's shape and replaces
		// its colors with mPlayColor. The texts get the same color.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(mPlayColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(mPlayColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(mPlayColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setTextColor(mPlayColor);
		}

		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null)
		{
			stopIcon.setColorFilter(mPlayColor, PorterDuff.Mode.SRC_IN);
		}
	}

    /**
     * Sets the current track index as ringtone
     * @param position the track position of the audio file
     * @param type the type of ringtone
     */
	private void setRingtone(int position, int type)
	{
		/* Check for external storage */
		if (isExternalStorageMounted())
		{
			// The checks run in order: storage mounted, playlist present, valid index, not a live
			// stream, and telephony present for TYPE_RINGTONE. Each failure shows a long toast.
			// Only when all pass is SetRingtoneService started with the item, the playlist folder
			// and the type.
			if (mPlaylist != null)
			{
				AudioItem item = null;
				if (mPlaylist.isValidIndex(position))
				{
					item = mPlaylist.getItem(position);
				}
				// The type must be one of the three RingtoneManager types, because the error
				// toasts call getRingtoneTypeName, which throws for any other value.
				if (item != null)
				{
					/* Live streams cannot be used as ringtones */
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}

					/* Setting ringtone requires telephony */
					else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

					/* Send the service intent */
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
						intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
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
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Sets the status text in the title view
     * @param text the status text
     */
    private void setTrackTitle(String text)
    {
        /* Save the text */
        mStatusText = text;

        /* Set in the view */
        if (mTrackTitleView == null)
        {
            // mStatusText is saved even when no view is found. onSaveInstanceState stores it, so
            // onCreate can put the title back after recreation.
            mTrackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null)
        {
            mTrackTitleView.setText(text);
        }
    }

	/**
	 * Starts playing audio
     * @param index index of track to play
	 */
	private void playTrackAt(int index)
	{
		/* Set current index in playlist */
		if (mPlaylist != null)
		{
			// The playlist's current index moves first, so the service and the adapter agree. The
			// item itself comes from the adapter; when the adapter is missing or returns null,
			// only the index changes.
			mPlaylist.setCurrentIndex(index);
		}

		/* Get audio item instance */
        AudioItem item = null;
        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(index);
        }

		/* Tell the service to play the item */
		if (item != null && mService != null)
		{
			mService.setPlaylist(mPlaylist);
			mService.playerType = 3;
			mService.setAutoStart(false);

			// Playback is requested with an intent carrying the index, so the service gets the
			// request even while unbound. If it is unbound, the same intent binds it and
			// onServiceConnected later calls updateNowPlaying; otherwise the screen is updated at
			// once.
			Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, index);
			startService(intent);

			// Clearing the cached title view matters because updateNowPlaying sets the title only
			// while this field is null, so the new track's title gets written.
			mTrackTitleView = null;
			if (!mServiceBound)
			{
				mServiceBindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			}
            else
            {
                updateNowPlaying();
            }
		}
	}

    /**
     * Gets the name of a ringtone type
     * @param type the type
     * @return String containing the ringtone name
     */
    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to display strings. Any other value throws
        // IllegalArgumentException; for example, type 99 gives "Invalid type: 99".
        int strId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE          : strId = R.string.ringtone;                break;
            case RingtoneManager.TYPE_NOTIFICATION      : strId = R.string.notification_sound;      break;
            case RingtoneManager.TYPE_ALARM             : strId = R.string.alarm_sound;             break;
            default : throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(strId);
    }

	/**
	 * @see AndromoActivity
     */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio222237_activity_title);
	}

	/**
	 * Gets the event name used for analytics
	 * @return the lower case type followed by "_event"
	 */
	private static String getEventName()
	{
		// Always returns "radio_event".
		return "Radio".toLowerCase() + EVENT_NAME_SUFFIX;
	}

	/**
	 * @see AndromoActivity
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	/**
	 * @see AndromoActivity
	 */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * @see AndromoActivity
     */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * @see AndromoActivity
     */
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * @see AndromoActivity
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	/**
	 * @see AndromoActivity
	 */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Expands the playlist
	 */
	private void expandPlaylist()
	{
        // The manager is started with the four track resource arrays and
        // SAVE_AFTER_EXPANDING=true. The result returns as PLAYLIST_EXPANDED_ACTION or
        // PLAYLIST_ERROR_ACTION, and the receiver hides the refresh spinner in both cases.
        final Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio222237_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio222237/radio_playlist_39";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.order = getPlaylistMode();
        expander.repeat = Playlist.RepeatMode.OFF;
        expander.ownerClass = getClass().getName();
        // The playlist description travels through the manager's static current-playlist slot, so
        // it must be set before startService. It uses the same key, order source and owner as the
        // default list built in onCreate, with repeat OFF.
        Radio222237_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222237_track_files);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222237_track_titles);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222237_track_descriptions);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222237_track_types);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222237_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Refreshes the list adapter
	 */
	private void refreshAdapter()
	{
		/* Nothing to do before the RecyclerView exists */
		if (recyclerView == null) return;

        /* Update the adapter */
        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter with this activity as all three listeners and the
            // radio row layout. Later calls swap in the new playlist, so the RecyclerView keeps
            // the same adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio222237);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // The scroll position is restored each time the data changes, using the index saved by
        // saveListPosition.
        restoreScroll();

		// Playback starts only when the service is stopped, or paused on another playlist, so
		// returning to a list that is already playing or paused never restarts it. A pending
		// auto-play track is consumed either way. With nothing pending, the method returns before
		// the reset.
		if (mPlaylist != null && mService != null)
		{
            if (mAutoPlayTrack >= 0)
            {
                /* Start playing if service is stopped or is paused on another playlist */
                boolean samePlaylist = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !samePlaylist))
                {
                    playTrackAt(mAutoPlayTrack);
                }

                mAutoPlayTrack = -1;
            }
            else if (mRefreshPending)
			{
                /* Start playing if service is stopped or is paused on another playlist */
                boolean samePlaylist = mPlaylist.isSameAs(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !samePlaylist))
                {
                    playTrackAt(0);
                }
			}
			else
			{
				return;
			}

			/* Reset the refresh pending flag */
			mRefreshPending = false;
		}
	}
	
	/**
	 * Gets the SharedPreferences instance for this context
     * @return its SharedPreferences instance
     */
	private SharedPreferences getPrefs()
	{
        // This is a named preference file, not the per-activity file from getPreferences that
        // restoreScroll and saveListPosition use. PLAYLIST_MODE and REPEAT_MODE live here.
        return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", 0);
	}
	
	/**
	 * Gets the play mode (shuffle / sequence).
	 * @return the play mode
	 */
	private Playlist.PlaylistOrder getPlaylistMode()
	{
		// A stored name takes priority, and valueOf throws IllegalArgumentException for a name
		// that matches no constant. Without a stored value, the order comes from the local
		// playlist, then the service, then SEQUENTIAL.
		String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
		if (order == null)
		{
			if (mPlaylist != null)
			{
				order = mPlaylist.order;
			}
			else if (mService != null)
			{
				order = mService.getPlaylistOrder();
			}
			else
			{
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}

		return order;
	}
	
	/**
	 * Restores the list position
	 */
	private void restoreScroll()
	{
		// Reads the listIndex written by saveListPosition. When nothing was saved, the default of
		// 0 scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * Saves the current position of list view. 
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// A result of -1, meaning no row is fully visible (for example an empty list), is
			// stored as 0. With a playlist, its player state name and current index are saved as
			// well, and commit writes synchronously.
			int firstVisibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItemIndex == -1)
			{
				firstVisibleItemIndex = 0;
			}

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItemIndex);
					if (mPlaylist != null)
					{
						editor.putString(STATE_PLAYLIST_STATE, mPlaylist.playerState.name());
						editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Determines if the current playlist is being played by the audio service
	 * @return true if current playlist is playing
	 */
	private boolean isPlayingThisPlaylist()
	{
		// True when the service holds this playlist, not when audio is playing; callers combine it
		// with isPlaying or the playback state.
		return mService != null && mPlaylist != null && mPlaylist.isSameAs(mService.getPlaylist());
	}

	/**
	 * Determines if the app can write settings
     * @return true if can write
     */
	private boolean canWriteSettings()
	{
        // From API 23 (M) onward, the user controls WRITE_SETTINGS, and Settings.System.canWrite
        // reports the grant. Earlier releases grant it at install, so the method returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        /* Before M, writing to settings allowed */
        return true;
	}

    /**
     * @see AndromoActivity
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Determines if this device has telephony
	 * @return true if this device has telephony
	 */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // An unavailable TelephonyManager counts as a phone, so only a device reporting
        // PHONE_TYPE_NONE is treated as non-phone. This gates the ringtone menu entry and the
        // TYPE_RINGTONE path in setRingtone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Determines if the external storage is mounted for reading
	 * @return true if storage is mounted
	 */
	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount (MEDIA_MOUNTED_READ_ONLY) returns false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Shows the refresh action menu item as progress
	 */
	private void showRefreshItem()
	{
		// Expands the refresh item's action view. Before the menu exists, the request is
		// remembered in mStartProgressWhenReady, which onCreateOptionsMenu acts on and
		// onSaveInstanceState keeps across recreation.
		if (mRefreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(mRefreshMenuItem);
			mStartProgressWhenReady = false;
		}
		else
		{
			/* Progress will get started when action bar created */
			mStartProgressWhenReady = true;
		}
	}

	/**
	 * Hides the refresh action menu item progress
	 */
	private void hideRefreshItem()
	{
		if (mRefreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(mRefreshMenuItem);
		}
		// The deferred flag is cleared even without a menu item, so a hide that comes before the
		// menu is built cancels an earlier pending show.
		mStartProgressWhenReady = false;
	}

	/**
	 * Updates the view for Now Playing
	 */
	private void updateNowPlaying()
	{
		// Does nothing unless the service holds this playlist. While the service is active, the
		// title is set only if the title view is not cached, the time is written, and
		// progressUpdater restarts on the time view. Any pending copy is removed first, so calls
		// never stack loops there.
		if (mService != null && isPlayingThisPlaylist())
		{
			if (mService.isActive())
			{
				if (mTrackTitleView == null)
				{
					setTrackTitle(mService.getCurrentTitle());
				}

				int position = mService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (mService.isPlaying() && mTimeCurrentView != null)
				{
					mTimeCurrentView.removeCallbacks(progressUpdater);
					mTimeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(mService.isPlaying());
		}
	}

    /**
     * Saves the playlist
     */
	private void savePlaylist()
	{
        // Saving goes through the same static slot as expansion, so the manager sees mPlaylist as
        // its current playlist. PLAYLIST_SAVED_ACTION causes no state change in the receiver.
        final Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio222237_PlaylistManager.class);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222237_playlist.json");
        // The slot must hold the list before the intent is delivered, so it is set before
        // startService.
        Radio222237_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
	}

	/**
	 * Receiver for ringtone service broadcasts
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (BROADCAST_RINGTONE_SET.equals(action))
			{
            }
            else if (BROADCAST_RINGTONE_ERROR.equals(action))
            {
			}
		}
	}

	/**
	 * Receiver for audio service state changes
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist, so playback
            // started from another list never changes these controls.
            if (!isPlayingThisPlaylist()) return;

            /* The current player state changed */
            if (BROADCAST_STATE_CHANGED.equals(action))
            {
                final String stateName = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows Pause, starts the time blink with the view visible, and
                    // resets the seek bar and the text to 0:00.
                    case Preparing:
                    {
						/* Set the now playing text */
						if (mService != null)
						{
							setTrackTitle(mService.getCurrentTitle());
						}

                        updatePlayPauseButtons(true);

                        /* Start the blink timer */
                        if (mBlinkController != null && mTimeCurrentView != null)
                        {
                            mBlinkController.start();
                            mTimeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (mSeekBar != null)
                        {
                            mSeekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }

                    // Stopped looks up the seek bar again if needed, resets the time, shows Play
                    // and also blinks. The title is blanked unless it already shows the no_track
                    // text, which stays.
                    case Stopped:
                    {
						if (mSeekBar == null)
						{
							mSeekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (mSeekBar != null)
						{
							mSeekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);

                        /* Start the blink timer */
                        if (mBlinkController != null && mTimeCurrentView != null)
                        {
                            mBlinkController.start();
                            mTimeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Example: the title shows a track name, so it becomes ""; if it already
                        // shows no_track, it is left alone. A null mStatusText is also left alone.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
						updateNowPlaying();
						updatePlayPauseButtons(true);

                        /* Start the blink timer */
                        if (mBlinkController != null && mTimeCurrentView != null)
                        {
                            mBlinkController.start();
                            mTimeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused:
                    {
						updatePlayPauseButtons(false);

                        /* Stop the blink timer */
                        if (mBlinkController != null)
                        {
                            mBlinkController.stop();
                        }

                        break;
                    }

                    default:
                        break;
                }

                /* Tell the adapter to update the play indicators */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

			/* The position has changed */
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // The position extra defaults to 0 when absent. Without a seek bar, only the time
                // text changes.
                if (mSeekBar != null)
                {
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					mSeekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
					setCurrentTime(TimeFormatter.format(position));
                }
            }

            /* The now playing text has changed */
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                // Empty or missing text becomes the no_track string. While the service is stopped
                // and the title is not no_track, any non-empty text becomes "", which matches the
                // blanking done by the Stopped case.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (mService != null && mService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }

            /* The current track info has changed */
			else if (BROADCAST_TRACK_CHANGED.equals(action))
			{
			}

            /* An error occurred */
            else if (BROADCAST_AUDIO_ERROR.equals(action))
            {
                // A null message leaves the title unchanged.
                final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
		}
	}

	/**
	 * Receiver for playlist manager broadcasts
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (PLAYLIST_LOADED_ACTION.equals(action))
			{
				// updateService is decided before mPlaylist is replaced. It is true only when the
				// service exists and its playlist is null or the same as the old mPlaylist.
				// Example: a service playing another screen's list gives false, so that list is
				// not replaced.
				boolean updateService = true;
                if (mService == null || mService.getPlaylist() != null && !mService.getPlaylist().isSameAs(mPlaylist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                // The loaded list is taken from the manager's static slot. Repeat is forced to
                // OFF, and the order comes from getPlaylistMode, so a stored shuffle choice
                // overrides the order the loaded object had.
                Playlist p = Radio222237_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    mPlaylist = p;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = order;
                    updateServicePlaylist(mPlaylist);

                    /* Refresh the view */
                    refreshAdapter();

                    /* Save the playlist */
                    savePlaylist();

                    /* Update the service */
                    if (updateService)
                    {
						// mService is non-null here, because updateService is set to false
						// whenever mService is null.
						mService.setPlaylist(mPlaylist);
						mService.playerType = 3;
                    }

					// As in onServiceConnected, the screen is refreshed and the blink stops when
					// the service is paused on this list.
					updateNowPlaying();

					/* Stop blink */
					if (mService != null && isPlayingThisPlaylist()
							&& mService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (mBlinkController != null)
						{
							mBlinkController.stop();
						}
					}
				}
			}

            else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
            {
                /* Start expanding the playlist */
                expandPlaylist();
            }

            else if (PLAYLIST_EXPANDED_ACTION.equals(action))
            {
                // Uses the same adoption logic as LOADED but does not save here, since the expand
                // intent carries SAVE_AFTER_EXPANDING. The spinner is hidden afterwards even when
                // no playlist came back.
                boolean updateService = true;
                if (mService == null || mService.getPlaylist() != null && !mService.getPlaylist().isSameAs(mPlaylist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder order = getPlaylistMode();
                Playlist p = Radio222237_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    mPlaylist = p;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.order = order;
                    updateServicePlaylist(mPlaylist);

                    /* Refresh the view */
                    refreshAdapter();

                    /* Update the service */
                    if (updateService)
                    {
						mService.setPlaylist(mPlaylist);
						mService.playerType = 3;
                    }
                }

                /* Stop the progress icon */
                hideRefreshItem();
            }

            else if (PLAYLIST_SAVED_ACTION.equals(action))
            {
            }

			else if (PLAYLIST_ERROR_ACTION.equals(action))
			{
				// Only ERROR_EXPANDING has an effect: it stops the spinner that expandPlaylist
				// started. A missing status does nothing, and an unknown name makes valueOf throw.
				final String stateName = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
				if (stateName != null)
				{
					final PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status)
					{
						case ERROR_EXPANDING :
							hideRefreshItem();
							break;
                        default :
                            break;
                    }
				}
			}
		}
	}

	/**
	 * Receiver for audio cache service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles clicks in a list item
	 * @param position adapter position of item that was clicked
	 */
	@Override
	public void onTrackClicked(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being
		// removed, are ignored.
		if (position < 0) return;

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Handles long clicks in a list item
     * @param position adapter position of item that was clicked
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry gets the row position as its item ID and its purpose as its group ID, which
        // onContextItemSelected reads back. Track info needs an existing item.
        if (mPlaylist != null && mPlaylist.isValidIndex(position))
        {
			final AudioItem item = mPlaylist.getItem(position);
			if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// The other entries depend on their allow flags, which start false. The ringtone entry
			// additionally needs telephony, because setRingtone refuses TYPE_RINGTONE without it.
			if (mRingtoneAllowed && isPhone())
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (mNotificationAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (mAlarmAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (mShareAllowed)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
        }
    }

	/**
	 * @see android.app.Activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 is the one requestWriteSettingsPermission uses. With the grant now present and
		// both pending values set, the flow continues to the storage permission step; otherwise
		// the pending pair is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (mPendingRequestCode != -1 && mPendingPosition != -1)
				{
					requestRingtonePermission(mPendingRequestCode, mPendingPosition);
				}
			}
			else
			{
				mPendingRequestCode = -1;
				mPendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles onClick() events for views
	 * @param v the view
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		switch (v.getId())
		{
			case R.id.play:
			{
				// Play does nothing until the service is connected. It hands mPlaylist to the
				// service and plays the playlist's current index, or 0 when there is no playlist.
				if (mService != null)
				{
					mService.setPlaylist(mPlaylist);
					mService.playerType = 3;

					Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
					// A current index of -1 goes to the service unchanged, so the service's
					// handling of -1 decides what plays.
					int trackIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
					intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause:
			{
				if (mService != null)
				{
					Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop:
			{
				if (mService != null)
				{
					Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev:
			{
				// Prev and next reach the service only when it holds this playlist. Otherwise they
				// move this list's selection and redraw the rows without starting playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(mService.getPrevAction(), null, this, mService.getClass());
					startService(intent);
				}
                else
                {
                    if (mPlaylist != null)
                    {
                        mPlaylist.playPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

				break;
			}

			case R.id.next:
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(mService.getNextAction(), null, this, mService.getClass());
					startService(intent);
				}
                else
                {
                    if (mPlaylist != null)
                    {
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

				break;
			}

            // The toggle reads the stored mode through getPlaylistMode, so the button follows the
            // same value that setPlayMode writes.
            case R.id.indicator_shuffle:
            {
                /* Toggle the play mode */
                if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL)
                {
                    setPlayMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlayMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

                break;
            }

            case R.id.indicator_repeat:
            {
                /* Cycle through the repeat modes */
                Playlist.RepeatMode mode = mPlaylist != null && mPlaylist.repeatMode != null
                        ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist or
                // a mode, the cycle starts from OFF, so the first press selects ONE_TRACK.
                switch (mode)
                {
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
            }
		}
	}

    /**
     * Handles context menu item commands
     * @param item the selected menu item
     * @return true if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
		// The item ID carries the row position from onCreateTrackContextMenu; -1 goes straight to
		// the superclass.
		int position = item.getItemId();
        if (position != -1)
        {
            int groupId = item.getGroupId();
            // Track info is handled after the switch, and every other group goes through it.
            if (groupId != CONTEXT_MENU_GROUP_TRACK_INFO)
            {
	            switch (groupId)
	            {
	                case CONTEXT_MENU_GROUP_RINGTONE :
						// Ringtone, notification and alarm share one chain: WRITE_SETTINGS first
						// (through the settings screen when missing), then the storage permission,
						// then setRingtone.
						if (mRingtoneAllowed)
						{
							if (canWriteSettings())
							{
								requestRingtonePermission(REQUEST_CODE_RINGTONE, position);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
							}
						}
	                    break;

	                case CONTEXT_MENU_GROUP_NOTIFICATION :
						if (mNotificationAllowed)
						{
							if (canWriteSettings())
							{
								requestRingtonePermission(REQUEST_CODE_NOTIFICATION, position);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
							}
						}
						break;

					case CONTEXT_MENU_GROUP_ALARM :
						if (mAlarmAllowed)
						{
							if (canWriteSettings())
							{
								requestRingtonePermission(REQUEST_CODE_ALARM, position);
							}
							else
							{
								requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
							}
						}
						break;

					case CONTEXT_MENU_GROUP_SHARE :
						if (mShareAllowed)
						{
							// Share builds the listening text for that row and starts an
							// ACTION_SEND text/plain intent. Missing playlists or items show a
							// toast and send nothing.
							Intent intent = null;
							if (mPlaylist != null)
							{
								final AudioItem item2 = mPlaylist.getItem(position);
								if (item2 != null)
								{
									String text = getListeningText(item2);
									if (text.length() == 0)
									{
										text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));
									}

									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, text);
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

							/* Pass the intent to startActivity() */
							if (intent != null)
							{
								startActivity(intent);
							}
						}
						break;

					/* Download and play */
					case 11 :
					{
						if (mPlaylist != null)
						{
							final AudioItem audioItem = mPlaylist.getItem(position);
							// Only cacheable, non-live items take this path. The play intent is
							// wrapped in a PendingIntent for the cache service to send later, and
							// it carries a second PendingIntent that reloads the playlist file.
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								// Each PendingIntent gets its own code from RequestCodes.next().
								int requestCode = RequestCodes.next();
								Playlist p = mPlaylist;
								String title = audioItem.title;
								Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra(EXTRA_TRACK_INDEX, position);
								intent.putExtra(EXTRA_PLAYER_TYPE, 3);
								if (p != null)
								{
									intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", p.id);
								}
								intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
										Radio222237_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									intent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
								}

								Intent loadIntent = Radio222237_PlaylistManager.createLoadIntent(this, "Radio222237_playlist.json");
								intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);

								if (pi != null)
								{
									// With the cache service bound, downloadItem is called
									// directly. Otherwise a DOWNLOAD intent with AUTOPLAY=true
									// carries the same PendingIntent.
									if (mCacheService != null)
									{
										mCacheService.downloadItem(audioItem.uri, false, true, pi);
									}
									else
									{
										Intent cacheIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
										cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pi);
										startService(cacheIntent);
									}

									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}

					/* Download */
					case 12 :
					{
						if (mPlaylist != null)
						{
							final AudioItem audioItem = mPlaylist.getItem(position);
							if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
							{
								// This is the same download without autoplay, sent as an intent
								// when the service is unbound.
								if (mCacheService == null)
								{
									Intent cacheIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
								else
								{
									mCacheService.download(audioItem.uri);
								}
							}
						}
						break;
					}

					/* Cancel download */
					case 13 :
					{
						// Cancelling needs the bound cache service; without it, nothing happens.
						if (mPlaylist != null && mCacheService != null)
						{
							final AudioItem audioItem = mPlaylist.getItem(position);
							if (audioItem != null)
							{
								mCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}

					/* Play */
					case 14 :
					// Groups 14 and 15 both start the row the same way a tap does.
					case 15 :
						playTrackAt(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;

					/* Pause */
					case 16 :
					{
						// Pause and stop act only when the service holds this list and the row is
						// selectable; otherwise the item is still reported as handled.
						if (mService != null && mPlaylist != null
								&& mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.canSelect(position))
						{
							mService.playerType = 3;
							mService.setAutoStart(false);

							Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
							startService(intent);
						}
						break;
					}

					/* Stop */
					case 17 :
					{
						if (mService != null && mPlaylist != null
								&& mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.canSelect(position))
						{
							mService.playerType = 3;
							mService.setAutoStart(false);

							Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
							startService(intent);
						}
						break;
					}

					/* Replay */
					case 18 :
					{
						// When this list is playing and the row is selectable, replay resets the
						// service's playback. In either branch, the row file's cache size is set
						// to 0 when the cache service is bound, and only an actual change redraws
						// the rows.
						if (mService != null && mPlaylist != null)
						{
							boolean changed = false;
							if (mPlaylist.isSameAs(mService.getPlaylist()) && mPlaylist.canSelect(position))
							{
								mService.playerType = 3;
								mService.setAutoStart(false);
								mService.resetPlayback();
								if (mCacheService != null)
								{
									mCacheService.setItemSize(mPlaylist.getFileName(position), 0);
								}
								changed = true;
							}
							else if (mCacheService != null)
							{
								mCacheService.setItemSize(mPlaylist.getFileName(position), 0);
								changed = true;
							}

							if (changed)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}

					/* Delete */
					case 19 :
					{
						// Delete goes to the cache service directly when bound and as a DELETE
						// intent otherwise.
						if (mPlaylist != null)
						{
							final AudioItem audioItem = mPlaylist.getItem(position);
							if (audioItem != null)
							{
								if (mCacheService == null)
								{
									Intent cacheIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
									startService(cacheIntent);
								}
								else
								{
									mCacheService.deleteItem(audioItem.uri);
								}
							}
						}
						break;
					}

					// Unrecognised groups go to the superclass, and its result is returned.
					default :
						return super.onContextItemSelected(item);
	            }
            }
            else if (mPlaylist != null)
			{
				/* Save the audio item and start the progress dialog */
				final AudioItem audioItem = mPlaylist.getItem(position);
				// Track info stores the item and shows the progress dialog; onPrepareDialog for
				// that dialog starts the real fetch.
				if (audioItem != null)
				{
					mGettingInfoItem = audioItem;
					showDialog(DIALOG_ID_GETTING_TRACK_INFO);
				}
			}

			// Any item ID other than -1 is reported as handled here, including when its action did
			// nothing.
			return true;
		}

        return super.onContextItemSelected(item);
    }

    /**
     * Handles the view creation
     * @param savedInstanceState the saved instance state
     */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio222237_activity_title);

		/* Create the controls */
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The radio control bar is inflated into the music_controls stub. The stub is hidden if
		// inflation yields no view.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated root keeps the ID defined in its own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) stub.setVisibility(View.GONE);
		}

		// Only play, pause and stop are wired to onClick here.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

        /* Initialize the RecyclerView */
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // which saves relayouts.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        /* True if track info is being shown or fetched */
        boolean restoringTrackInfo;
		// restoringTrackInfo becomes true when the info dialog was showing or a fetch was pending.
		// loadPlaylist then receives 0 and loads regardless of the saved file's age.
		if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            mShowingTrackInfo = restoringTrackInfo;
            mLastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7HTML);
            mGettingInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (mGettingInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (mStatusText != null)
			{
				setTrackTitle(mStatusText);
			}
            mStartProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            mPlaylistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
		else
		{
			restoringTrackInfo = false;
		}

		/* If auto play requested from the notification */
		Intent intent = getIntent();
		// Auto-play is read from the launching intent only on a fresh start, so recreation does
		// not start playback again.
		if (intent != null && savedInstanceState == null)
        {
			mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		mRefreshPending = false;
		// When the manager is idle, the screen decides between an expandable list, which is loaded
		// from its saved file, and a fixed list, which is built from the four resource arrays and
		// shown at once.
		if (!Radio222237_PlaylistManager.isLoadingOrExpanding(this))
		{
			/* Remember if this playlist can be expanded */
			mPlaylistExpandable = Playlist.wasExpanded(this,
                    R.array.Radio222237_track_types, R.array.Radio222237_track_files);

            // An expandable list also needs the refresh action, so mNeedRefreshAction is set
            // before the options menu is built.
            if (mPlaylistExpandable)
			{
				mNeedRefreshAction = true;
				loadPlaylist(!mShowingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				/* Playlist wasn't expandable, so just use default items */
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio222237/radio_playlist_39";
                expander = expander.addTracks(this, R.array.Radio222237_track_files,
                        R.array.Radio222237_track_titles, R.array.Radio222237_track_descriptions,
                        R.array.Radio222237_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.order = getPlaylistMode();
                expander.repeat = Playlist.RepeatMode.OFF;
                expander.ownerClass = getClass().getName();
                mPlaylist = expander.build();
				refreshAdapter();
			}
		}
        else
        {
            // While the manager is busy, nothing new is requested. The flags are recomputed only
            // on a fresh start, because a restore already supplied them, and an expansion in
            // progress shows the spinner.
            if (savedInstanceState == null)
            {
				mNeedRefreshAction = mPlaylistExpandable = Playlist.wasExpanded(this,
                        R.array.Radio222237_track_types, R.array.Radio222237_track_files);
            }
            if (Radio222237_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

		/* Set up to control volume */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is read from the default display at creation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			mLastRotation = display.getRotation();
		}

		// Passing -1 applies the theme colors before any toolbar swatch arrives;
		// onToolbarSwatchReady calls this again with the swatch text color.
		applyToolbarTheme(-1);
	}

    /**
     * Called on dialog creation, handles the track info dialog
     * @param dialogId the dialog Id
     * @return the Dialog instance
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
		Dialog dialog;

        switch (dialogId)
        {
			/* Track information */
			case DIALOG_ID_TRACK_INFO :
			{
				/* Get the inflated view */
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in mTrackInfoView because onPrepareDialog fills it on every
				// show and onSaveInstanceState reads its scroll position.
				mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				/* Add items to the dialog */
				dialog = new AlertDialog.Builder(this)
						.a()
						.setView(mTrackInfoView)
						.a(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Closing the dialog either way clears mShowingTrackInfo, so it is
								// not reopened after recreation.
								mShowingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								mShowingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			/* Getting track information */
			case DIALOG_ID_GETTING_TRACK_INFO :
				// The progress dialog is indeterminate because the fetch reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				/* Configure the dialog */
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					/**
					 * Cancels the info task
					 *
					 * @param dialog the dialog being cancelled
					 */
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the running task, forgets the item and removes the
						// dialog, so the next request builds a new one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							mGettingInfoItem = null;
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default :
				dialog = super.onCreateDialog(dialogId);
				break;
        }

        return dialog;
    }

    /**
     * Handles creation of the options menu
     * @param menu menu instance
     * @return true if menu built
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		/* Show the share action */
		if (mShowShareAction)
		{
			// The share item is pinned to the toolbar when mShowShareAction is true and removed
			// otherwise.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        /* Remove the Share item */
        else
        {
            menu.removeItem(R.id.share);
        }

		/* Show the refresh action */
		if (mNeedRefreshAction)
		{
			// The refresh item is kept only when mNeedRefreshAction is true, and a spinner
			// requested before the menu existed starts now. Otherwise it is removed and the field
			// is cleared, so showRefreshItem only defers.
			mRefreshMenuItem = menu.findItem(R.id.refresh);
			if (mStartProgressWhenReady)
			{
				showRefreshItem();
			}
		}

		/* Remove the refresh action */
		else
		{
			mRefreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * Loads the banner ad
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the track info task
     */
	@Override
	public void onDestroy()
	{
		// Stops the blink, cancels any info fetch and drops the service reference; unbinding
		// happens in onStop.
		mBlinkController.stop();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		mGettingInfoItem = null;
        mService = null;

        super.onDestroy();
	}

    /**
     * Handles the selection of a menu item
	 * @param item the selected item's MenuItem instance
     * @return true if the item is handled
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		final Playlist.RepeatMode repeatMode;
		final Playlist.PlaylistOrder order;
		switch (item.getItemId())
		{
			// The scroll position is saved before the list is reloaded, then a new expansion is
			// requested.
			case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (mService != null)
				{
					Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// handled stays false for the two shuffle items, so they also reach
			// super.onOptionsItemSelected.
			case R.id.shuffle_mode_off:
                order = Playlist.PlaylistOrder.SEQUENTIAL;
				setPlayMode(order, null);
				break;

			case R.id.shuffle_mode_on:
                order = Playlist.PlaylistOrder.SHUFFLE;
				setPlayMode(order, null);
				break;

			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_off:
				if (mPlaylist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;

			case R.id.share:
			{
				// Share prefers the service's live title while it is active, skipping the no_track
				// text and adding the URI when shown. Otherwise it uses the selected row's
				// listening text, and finally the default title when the text is still empty.
				String text = "";
				if (mService != null && mService.isActive())
				{
					final String title = mService.getCurrentTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, title);
					}
					AudioItem item2 = mService.getCurrentItem();
					if (item2 != null && item2.isUriShown())
					{
						if (text.length() > 0) text += " ";
						text += item2.uri;
					}
				}
				else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
				{
					AudioItem item2 = mPlaylist.getCurrentItem();
					text = getListeningText(item2);
				}
				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

    /**
     * Saves the current position in the list so it can be restored later
     */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		mRetainingInstance = false;
	}

	/**
	 * Prepares the track info dialog
	 *
	 * @param dialogId the dialog ID
	 * @param dialog   the dialog instance
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);

		switch (dialogId)
		{
			case DIALOG_ID_TRACK_INFO:
				// Runs before every display. The title falls back to track_has_no_title, and each
				// of the artist, album, year, shoutcast and description rows shows its heading,
				// divider and text only when its value is non-empty.
				if (!mShowingTrackInfo || mTrackInfoView == null) return;

				/* Configure the title */
				TextView titleView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// Example: an empty title shows the track_has_no_title string instead.
					String txt = mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ? mTrackInfoTitle : getString(R.string.track_has_no_title);
					titleView.setText(txt);
				}

				/* Enable/disable the artist row */
				View artistHeadingView = mTrackInfoView.findViewById(R.id.artist_heading);
				View artistDividerView = mTrackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistDividerView != null)
					{
						artistDividerView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null)
					{
						artistTextView.setText(mTrackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
					{
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistDividerView != null)
					{
						artistDividerView.setVisibility(View.GONE);
					}
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				/* Enable/disable the album row */
				View albumHeadingView = mTrackInfoView.findViewById(R.id.album_heading);
				View albumDividerView = mTrackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumDividerView != null)
					{
						albumDividerView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null)
					{
						albumTextView.setText(mTrackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
					{
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumDividerView != null)
					{
						albumDividerView.setVisibility(View.GONE);
					}
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				/* Enable/disable the year row */
				View yearHeadingView = mTrackInfoView.findViewById(R.id.year_heading);
				View yearDividerView = mTrackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear != null && mTrackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearDividerView != null)
					{
						yearDividerView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null)
					{
						yearTextView.setText(mTrackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
					{
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearDividerView != null)
					{
						yearDividerView.setVisibility(View.GONE);
					}
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				/* Enable/disable the shoutcast heading and text */
				View shoutcastHeadingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDividerView = mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastDividerView != null)
					{
						shoutcastDividerView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(mTrackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
					{
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastDividerView != null)
					{
						shoutcastDividerView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				/* Enable/disable the description heading and text */
				View descriptionHeadingView = mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionDividerView = mTrackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionDividerView != null)
					{
						descriptionDividerView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(mTrackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Scroll to the saved position
						final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout, once the ScrollView has
						// measured its content. mTrackInfoScrollY is either the value restored
						// from the saved state or 0 for new info.
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
					{
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionDividerView != null)
					{
						descriptionDividerView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_ID_GETTING_TRACK_INFO :
				// Picks how to fetch the info. A missing item only closes the progress dialog.
				final AudioItem item = mGettingInfoItem;
				if (item != null)
				{
					// For live streams, StreamInfoTask fetches the info when isNewBadHtml accepts
					// the URI; otherwise empty info is shown at once.
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							mGettingInfoItem = item;
							TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfoReady(StreamInfo info)
								{
									showTrackInfo(item, info);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {item.uri});
						}

						else
						{
							showTrackInfo(item, StreamInfo.empty());
						}
					}
					else
					{
						mGettingInfoItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfoReady(StreamInfo info)
							{
								trackInfoTask = null;
								mGettingInfoItem = null;
								removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

								// A null result still opens the dialog, with the item title and
								// empty fields.
								if (info != null)
								{
									mTrackInfoTitle = (info.getStreamTitle().length() > 0) ? info.getStreamTitle() : item.title;
									mTrackInfoAlbum = info.album;
									mTrackInfoArtist = info.artist;
									mTrackInfoYear = info.year;
								}
								else
								{
									mTrackInfoTitle = item.title;
									mTrackInfoAlbum = "";
									mTrackInfoArtist = "";
									mTrackInfoYear = "";
								}
								mTrackInfoShoutcast = "";
								mTrackInfoDescription = item.description;

								/* Scroll to the top */
								mTrackInfoScrollY = 0;

								mShowingTrackInfo = true;
								showDialog(DIALOG_ID_TRACK_INFO);
							}
						};
						if (item.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							try
							{
								String url = item.uri;
								// Asset items are resolved under the playlist folder when one is set.
								String folder = mPlaylist != null ? mPlaylist.folder : null;
								// Example: folder "music" and uri "a.mp3" open the asset
								// "music/a.mp3". A null or empty folder uses the uri as it is.
								if (folder != null && !"".equals(folder))
								{
									url = folder + "/" + url;
								}

								AssetFileDescriptor fd = getAssets().openFd(url);
								assetInfoTask.execute(new AssetFileDescriptor[] {fd});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the progress dialog is closed and
								// empty info is shown, both through the handler.
								e.printStackTrace();
								trackInfoTask = null;
								mGettingInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
											showTrackInfo(item, StreamInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							HtmlInfoTask htmlInfoTask = new HtmlInfoTask(callback);
							trackInfoTask = htmlInfoTask;
							htmlInfoTask.execute(new String[] {item.uri});
						}
					}
				}

				else
				{
					// Without an item, the progress dialog is removed in a posted runnable rather
					// than during this call.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

    /**
     * Prepares the options menu
     * @param menu menu instance
     * @return true if the menu should be shown
     */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

    /**
     * Receives result from requesting permission
     * @param requestCode the request code
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // A sound is set only when the first grant result is PERMISSION_GRANTED, and it uses the
        // mPendingPosition saved before the request. An empty result array sets nothing, and the
        // pending pair is cleared afterwards whatever the answer.
        switch (requestCode)
        {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(mPendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(mPendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(mPendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        /* Reset */
        mPendingRequestCode = -1;
        mPendingPosition = -1;
    }

	/**
	 * Reloads or expands the playlist again when restarting
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
        // expansion, SAVED reloads data up to 24 hours old, and any other status leaves mPlaylist
        // as it is.
        if (mPlaylistExpandable)
        {
			AdHelper.resume();

			PlaylistStatus status = Radio222237_PlaylistManager.getStatus(this);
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

    /**
     * Restores the instance state
     * @param savedInstanceState the instance state
     */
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

	/**
	 * Saves information for retained instance
     * @return the object containing retained fields
     */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// onPause sets this back to false.
		mRetainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the instance state that needs to persist during rotation
     * @param outState the object to save state in
     */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        // The item is stored only while an info fetch is pending, and onCreate then treats track
        // info as being restored.
        if (mGettingInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, mGettingInfoItem);
        }

        outState.putString(STATE_LAST_BAD_7HTML, mLastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, mShowingTrackInfo);

		/* Get the current Y position of the scroll view */
		if (mShowingTrackInfo && mTrackInfoView != null)
		{
			// The scroll Y is captured only while the info dialog shows; otherwise the key is
			// absent and onCreate reads 0.
			View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				mTrackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}

		// The info fields are saved even when no dialog is showing, so a pending fetch finds them
		// after recreation.
		outState.putString(STATE_TRACK_INFO_TITLE, mTrackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, mTrackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, mStartProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
		outState.putString(STATE_STATUS_TEXT, mStatusText);
	}

	/**
	 * Binds to the audio service and registers the local broadcast receivers
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		/* Get the latest player type */
		mPlayerType = PodcastPreferences.getPlayerType(this);

		/* Bind/start the audio service */
		if (!mServiceBound && !mServiceBindRequested)
		{
			// mServiceBindRequested stays true until onStop unbinds, so onStart and playTrackAt do
			// not bind twice. The START intent carries the player type extra.
			mServiceBindRequested = true;

			Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		/* Set up the broadcast receiver */
		if (audioReceiver == null)
		{
			// The receivers are registered with LocalBroadcastManager, so they see only broadcasts
			// sent inside this app process.
			IntentFilter intentFilter = new IntentFilter(Radio222237.BROADCAST_STATE_CHANGED);
			intentFilter.addAction(Radio222237.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(Radio222237.BROADCAST_POSITION_CHANGED);
			intentFilter.addAction(Radio222237.BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(Radio222237.BROADCAST_AUDIO_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				mBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		/* Set up the broadcast receiver */
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter;
			intentFilter = new IntentFilter(Radio222237.BROADCAST_RINGTONE_SET);
			intentFilter.addAction(Radio222237.BROADCAST_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				mBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		/* Set up the broadcast receiver */
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
			intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
			intentFilter.addAction(PLAYLIST_SAVED_ACTION);
			intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
			intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				mBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		/* Update the screen */
        updateNowPlaying();
	}

	/**
	 * Saves the playlist, unbinds the audio service and unregisters the receivers
	 */
	@Override
	public void onStop()
	{
		// The expandable playlist is saved on every stop unless the manager is already saving or
		// expanding.
		super.onStop();

		/* Save the playlist */
        if (mPlaylistExpandable && !Radio222237_PlaylistManager.isSavingOrExpanding(this))
		{
            savePlaylist();
		}

		/* Cancel the cache sync task */
		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		/* Unbind the audio service */
		if (mServiceBound)
		{
			// The unbind happens only while bound, and both flags reset so the next onStart binds
			// again.
			unbindService(audioConnection);
			mServiceBound = false;
			mServiceBindRequested = false;
		}

		/* Disable the local broadcast receiver */
		if (audioReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		/* Disable the local broadcast receiver */
		if (ringtoneReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		/* Disable the local broadcast receiver */
		if (playlistReceiver != null)
		{
			mBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The progress loop on the time view is stopped, and the cached title and seek bar views
		// are cleared so they are looked up again.
		if (mTimeCurrentView != null) mTimeCurrentView.removeCallbacks(progressUpdater);
		mTrackTitleView = null;
		mSeekBar = null;

		// Hiding here also clears mStartProgressWhenReady.
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		/* Set the controls background */
		if (color != -1)
		{
			// A swatch color of -1 leaves the controls background unchanged. The text color,
			// possibly -1, is passed on, and applyToolbarTheme falls back to the theme for -1.
			mToolbarColor = color;
			LinearLayout rootView = (LinearLayout)findViewById(R.id.music_controls);
			if (rootView != null)
			{
				rootView.setBackgroundColor(mToolbarColor);
			}
		}
		// The text color is applied even when the background color is unavailable.
		applyToolbarTheme(textColor);
	}

	/**
	 * Called when activity is to be put into the background or finished
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

    /**
     * applyToolbarTheme sets this from the toolbar style's accent, with mPlayColor as the
     * fallback.
     */
    private int mToolbarAccentColor = 0xDFFFFFFF;

	/**
	 * Syncs the cache states of the playlist items with the cached files and the player state
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * doInBackground dereferences this field without a check, so it must be set before
		 * execute.
		 */
		Radio222237 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs off the main thread and reads the activity's playlist and services directly.
			// Each pass stops early once the task is cancelled, and it returns whether any cache
			// entry changed.
			Playlist playlist = activity.mPlaylist;
			boolean changed = false;
			if (playlist != null && activity.mCacheService != null)
			{
				// Storage readability and connectivity are read once per pass, not once per item.
				boolean storageAvailable = NetworkState.isStorageReadable();
				boolean downloadAllowed = NetworkState.isConnected();
				if (activity.mService != null)
				{
					boolean playingThis = activity.mPlaylist.isSameAs(activity.mService.getPlaylist());
					AudioItem currentItem = playingThis ? activity.mService.getCurrentItem() : AudioItem.empty();
					int size = activity.mPlaylist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrent = item.isSameTrack(currentItem);
							// For items the cache knows, a finished entry whose file is gone, or
							// whose storage is unreadable, becomes unfinished. A DOWNLOADED entry
							// becomes finished when its file exists and NONE otherwise.
							if (activity.mCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.mCacheService.getItem(url);
								if (cacheItem.finished)
								{
									if (!(storageAvailable && activity.fileExists(cacheItem.file)))
									{
										activity.mCacheService.setItemFinished(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.fileExists(cacheItem.file))
									{
										activity.mCacheService.setItemFinished(url, true);
									}
									else
									{
										activity.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items are downloaded when connected and cacheable.
								// PLAYING or STREAMING entries that are not the service's current
								// track of this list become STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.mCacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThis || !isCurrent))
								{
									activity.mCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track of this list gets STREAMING, PLAYING or PAUSED
							// from the service. When it is neither playing nor paused, the
							// continue leaves it untouched.
							if (playingThis && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.mService.isPlaying())
								{
									if (activity.mService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.mService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.mCacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the file checks run. The continue statements skip
					// entries that are already consistent, so changed is set only by a real
					// update.
					int size = activity.mPlaylist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.mPlaylist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.mCacheService.containsItem(url))
							{
								CacheItem cacheItem = activity.mCacheService.getItem(url);
								if (cacheItem.finished)
								{
									if (storageAvailable && activity.fileExists(cacheItem.file))
									{
										continue;
									}
									activity.mCacheService.setItemFinished(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.fileExists(cacheItem.file))
									{
										activity.mCacheService.setItemFinished(url, true);
									}
									else
									{
										activity.mCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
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
			Boolean changed = (Boolean)result;
			// The rows are redrawn only when the task was not cancelled and the background pass
			// reported a change.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
