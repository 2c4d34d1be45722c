/*
 * Shows one radio playlist in a list, plays it by binding to AudioService and sending it action
 * intents, and offers per-track actions: setting a ringtone, notification or alarm sound, sharing,
 * track details and cache downloads. The playlist is built at once from resource arrays or
 * requested from Radio222233_PlaylistManager, which answers through local broadcasts. When the
 * bound service already holds a matching playlist, the activity adopts that object, so both share
 * one current index; otherwise it hands its own playlist over. onStart binds and registers
 * receivers that keep the controls in step with the service; onStop saves, unbinds and
 * unregisters.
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

public class Radio222233 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it, passing the string
	 * "material", whether a parent activity can be reached.
	 */
	private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();

	/**
	 * Holds the swatchTarget value from onToolbarSwatchReady, which is applied directly as the
	 * playback controls' background color.
	 */
	private int themeColorIndex;
	/**
	 * Process-local broadcast bus obtained in onCreate; onStart registers the three receivers on
	 * it and onStop unregisters them, so only broadcasts sent inside this app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when refresh progress was requested before the options menu existed;
	 * onCreateOptionsMenu replays the request once refreshItem is found. It is written to the
	 * instance state, so the spinner comes back after recreation.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable and carried across recreation in the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; its click and cancel listeners clear it, and
	 * setTrackInfo and onSaveInstanceState check it before touching trackInfoView.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private PlaylistLoader playlistLoader;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
	 * be saved and restored, and it is compared with the no_track string when playback stops.
	 */
	private String statusText;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Passed to DefaultTitles.getTitle to build the fallback share text when neither the service
	 * nor the playlist yields any text.
	 */
	int defaultTitleIndex = -1;
	/**
	 * pendingRequestCode and pendingIndex carry one sound-setting request (request code and track
	 * position) across a permission prompt or the system settings screen; -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingIndex = -1;
	/**
	 * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied by
	 * setTrackInfo; every newly fetched result resets it to 0.
	 */
	int scrollY;
	/**
	 * trackTitle through trackDescription hold the text shown in the track info dialog. They are
	 * filled when a fetch completes and saved in the instance state, so the dialog can be rebuilt
	 * after recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * Item whose details are being fetched. It is set before the progress dialog is shown, and
	 * onPrepareDialog starts the fetch from it. A result or a cancel clears it. It is saved so
	 * that a recreated activity starts the request again.
	 */
	AudioItem pendingItem;
	/**
	 * Running fetch for pendingItem, kept so the progress dialog's cancel listener and onDestroy
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a URI with this value, and only a different, non-null URI counts as new;
	 * it is carried across recreation in the saved state.
	 */
	volatile String lastBad7Html;
	/**
	 * True when Playlist.wasExpanded reports the track resources as expanded. In that case the
	 * playlist comes from the manager's saved file, onStop saves it again and onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are ready; onCreate sets it
	 * false, and onServiceConnected or refreshList consume and clear it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; reset to -1 once
	 * used so the track is not started twice.
	 */
	private int autoPlayTrack = -1;
	private int lastRotation = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for the control icons and texts. It keeps this starting value only when setColors finds
	 * no toolbar theme; otherwise it is replaced by the theme's text color or by the swatch color.
	 */
	private int toolbarColor = 0xdfffffff;
	private int toolbarColorDark = 0xdfffffff;

	/**
	 * Feature switches for the per-track menu and the share option. Each starts false; the
	 * matching entry is added only while its flag is true, and onContextItemSelected checks the
	 * flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	
	/**
	 * serviceBound is true between onServiceConnected and unbinding. bindRequested stops onStart
	 * from issuing a second bindService while one is pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Bound playback service. It stays set after onStop unbinds and is cleared only in onDestroy,
	 * which is why most callers still test it for null.
	 */
	private AudioService audioService;
	/**
	 * Receives the bound AudioService through the ServiceBinder that the service returns from its
	 * binding.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when the bind completes. It refreshes the controls, restarts the blink if this
		// playlist is paused, reconciles the two playlists and then honors any pending auto-play
		// request. When no playlist is loaded yet, everything after the blink check is skipped,
		// and refreshList handles auto-play once the playlist arrives.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			
			updatePlaybackViews();

			// Paused playback of this playlist is shown by blinking the time text.
			if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				blinkTimer.start();
			}

			// If the service already has a playlist, get it
			if (playlist != null && audioService != null)
			{
	        	// An empty or missing service playlist receives this activity's playlist. A
	        	// non-empty one is adopted only when it matches: its object replaces ours, so the
	        	// service's current index and state are shown. A non-empty one that does not match
	        	// is left alone.
	        	final Playlist servicePlaylist = audioService.getPlaylist();
	        	if (servicePlaylist != null && servicePlaylist.size() != 0)
	        	{
	        		// If the service has a playlist that matches this one, use it
		    		if (playlist.matches(servicePlaylist))
		    		{
		    			playlist = servicePlaylist;
		    			audioService.playerType = 3;
		    			audioService.setAutoStart(false);
	    				// The adapter is switched to the adopted object as well, so its rows read
	    				// the same instance the service updates.
	    				final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		    			if (adapter != null)
		    			{
		    				adapter.setPlaylist(servicePlaylist);
		    			}
		    		}
	        	}
	        	else
	        	{
	        		audioService.setPlaylist(playlist);
	    			audioService.playerType = 3;
	    			audioService.setAutoStart(false);
	        	}

				// If requested, play the selected track
				if (autoPlayTrack >= 0)
				{
					// An explicit track from the launching intent wins over the play-from-start
					// request. Both flags are cleared so that a later refreshList does not start
					// playback again.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Android calls this when the connection is lost, not on unbindService. audioService keeps
		// its reference and only serviceBound changes, so playTrack will bind again.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

    /**
     * Flashes the current time while playback is paused by flipping currentTimeView between
     * visible and invisible on each tick. Every place that stops it also sets the view visible,
     * because a stop between ticks could otherwise leave the time hidden.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
    });
    
    /**
     * Visibility to apply on the next blink tick; it is inverted after each tick.
     */
    private boolean blinkVisible = false;

	/**
	 * Builds the share line for an item: the title, then any album, artist and year in
	 * parentheses, then the URI when the item shows it; with no title, the URI alone. For title
	 * "Intro", no album, artist "X" and year "1999", the argument becomes "Intro (X, 1999)". A
	 * null item, or one with neither title nor URI, still yields the listening_to text with an
	 * empty argument.
	 */
	private String getListeningToText(AudioItem item)
	{
		String url = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Set up a string describing what we're listening to
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += (", " + artist);
						}
						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += (", " + year);
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}

				// Items that show their URI get it after the descriptive title, separated by one
				// space.
				if (item.isUriShown())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.uri;
				}

				url = title;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				url = item.uri;
			}
		}
		
		return getString(R.string.listening_to, url);
	}

	/**
	 * Request codes. 50 identifies the return from the system write-settings screen in
	 * onActivityResult. Codes 1 to 3 are runtime-permission request codes that also name which
	 * sound to set, and they match context menu groups 1 to 3.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    
    /**
     * Keys for the instance state bundle written in onSaveInstanceState and read back in onCreate.
     */
    private static final String BUNDLE_STATE = "StatusText";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    
    /**
	 * @return the name for this activity's event for analytics
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

    private SharedPreferences getPrefs()
    {
    	return getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", MODE_PRIVATE);
    }
    
	private Playlist.PlaylistOrder getOrder()
	{
		final String savedOrder = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.PlaylistOrder order = (savedOrder != null) ? Playlist.PlaylistOrder.valueOf(savedOrder) : null;
		if (order == null)
		{
			if (playlist != null)
			{
				order = playlist.order;
			}
			else if (audioService != null)
			{
				order = audioService.getPlaylistOrder();
			}
			else
			{
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	private void setShuffleMode(Playlist.PlaylistOrder order, String text)
	{
		if (playlist != null)
		{
			playlist.order = order;
		}
		if (audioService != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				servicePlaylist.order = order;
			}
		}
		// Save the order
		final SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
    		final SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null)
    		{
    			prefsEditor.putString("PLAYLIST_MODE", order.name());
    			prefsEditor.commit();
    		}
    	}
    	if (text != null && text.length() > 0)
    	{
    		showToast(text);
    	}
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String text)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		// Save the repeat mode
		final SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    	{
    		final SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null)
    		{
    			prefsEditor.putString("REPEAT_MODE", repeat.name());
    			prefsEditor.commit();
    		}
    	}
    	if (text != null && text.length() > 0)
    	{
    		showToast(text);
    	}
	}

	private void setSoundWithPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingIndex = index;

		// If we don't have permission to write the file,
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// If we should ask the user for permission,
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Ask the user if they want to permit access
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only the positive button goes on to the system permission prompt. The
						// negative button, any other button and a cancel all drop the stored
						// request.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio222233.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		// Else if we may write the file,
		else
		{
			// A request code outside 1 to 3 matches no case, so no sound is set, but the pending
			// fields are still cleared below.
			int type = 0;
			switch (requestCode)
			{
				case REQUEST_PERMISSION_SET_RINGTONE:
					type = RingtoneManager.TYPE_RINGTONE;
					setSound(index, type);
					break;
				case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setSound(index, type);
					break;
				case REQUEST_PERMISSION_SET_ALARM_SOUND:
					type = RingtoneManager.TYPE_ALARM;
					setSound(index, type);
					break;
			}
			pendingRequestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * True only when external storage is mounted with read and write access (MEDIA_MOUNTED);
	 * read-only, removed or unmounted storage fails.
	 */
	private static boolean isStorageAvailable()
	{
		final String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Below Android 6.0 (API 23) the WRITE_SETTINGS permission is granted at install time, so only
	 * newer versions need Settings.System.canWrite.
	 */
	private boolean canWrite()
	{
		// True if writing is allowed
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
	}

	/**
	 * A missing TelephonyManager also counts as having a radio. A device that reports
	 * PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and makes setSound refuse
	 * ringtones.
	 */
	private boolean isWifi()
    {
    	// True unless the device is known to have no phone radio
   		final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
   		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * First step of setting a sound when system settings may not yet be written. On confirmation
     * it opens the system write-settings screen for this package. The return lands in
     * onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS, which checks canWrite again and
     * resumes with the stored request code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
		pendingRequestCode = requestCode;
		pendingIndex = index;

		// Ask the user if they want to permit access
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// Show the activity for setting permissions
				        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
				        startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingIndex = -1;
			}
		});
    }

    /**
     * Shows a message dialog built on the support AlertDialog. The cancel listener runs when the
     * dialog is dismissed without a button, for example with the back key, so callers can drop
     * their pending state there.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
    	DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.a(listener).b(listener)
			.setOnCancelListener(cancelListener).create().show();		
	}

	/**
	 * Reuses one Toast and replaces its text, so repeated messages update the same toast instead
	 * of creating a new one each time. Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
	   	if (text != null && text.length() > 0)
	   	{
    		if (toast == null)
    		{
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if (toast != null)
    		{
    			toast.setText(text);
	    		toast.show();
    		}
    	}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_MANAGE_WRITE_SETTINGS:
				if (canWrite())
				{
					// If a request was pending,
					if (pendingRequestCode != -1 && pendingIndex != -1)
					{
						setSoundWithPermission(pendingRequestCode, pendingIndex);
					}
				}
				// Else if still denied,
				else
				{
					// Clear out the request as they have denied permission
					pendingRequestCode = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Plays the track at an adapter position. The local playlist's current index moves first, then
	 * the item is looked up through the adapter; nothing is sent without both an item and a
	 * service. The service receives this playlist and a play action with the TRACK_INDEX extra
	 * through startService, which keeps it running apart from the binding. Clearing trackTitleView
	 * makes the next updatePlaybackViews fetch the title from the service.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

    	final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null,
				 Radio222233.this, audioService.getClass());
			intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
	    	startService(intent);
	    	trackTitleView = null;
	    	// If the binding was lost, the same play intent is used to bind again, and
	    	// onServiceConnected then refreshes the views.
	    	if (!serviceBound)
	    	{
	    		bindRequested = true;
	    		bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	    	}
	    	else
	    	{
	    		updatePlaybackViews();
	    	}
		}
	}

	/**
	 * Dispatches track menu choices. The item id is the track position and the group id picks the
	 * action. Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 downloads then plays, 12
	 * downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 resets playback
	 * and the cached size, and 19 deletes the cached file. Other groups, or an id of -1, go to the
	 * base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
    	int id = item.getItemId();
    	if (id != -1)
    	{
	    	switch (item.getGroupId())
			{
				case 1:
					// Write-settings access is checked before storage permission. Without it, the
					// system settings screen is offered first, and onActivityResult continues the
					// chain.
					if (ringtoneEnabled)
					{
						// If we can write settings,
						if (canWrite())
						{
							setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_RINGTONE, id);
						}
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						// If we can write settings,
						if (canWrite())
						{
							setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, id);
						}
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						// If we can write settings,
						if (canWrite())
						{
							setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, id);
						}
						else
						{
							requestWriteSettingsPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, id);
						}
					}
					break;
				case 4:
					// Shares the track's listening_to text as plain text through an ACTION_SEND
					// intent. Toasts report a missing playlist or item.
					if (shareEnabled)
					{
						Intent intent = null;
						
						if (playlist != null)
						{
				        	AudioItem trackItem = playlist.getItem(id);
				        	if (trackItem == null)
				        	{
					        	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				        	}
				        	else
				        	{
								String addon = getListeningToText(trackItem);
						    	if (addon.length() == 0)
						    	{
						    		addon = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));
						    	}
						        
						        intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, addon);
				        	}
						}
						else
						{
				        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				case 6:
					{
						if (playlist != null)
						{
				        	final AudioItem trackItem = playlist.getItem(id);
				        	if (trackItem != null)
				        	{
				        		// The fetch itself starts in onPrepareDialog, which reads
				        		// pendingItem when the progress dialog is shown.
				        		pendingItem = trackItem;
				        		showDialog(DIALOG_GET_TRACK_INFO);
				        	}
				        }
					}
					break;
				case 11:
					{
						// If playlist available,
						if (playlist != null)
						{
							// Get the selected item
				        	final AudioItem selectedItem = playlist.getItem(id);
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
							{
				    			// Builds a play intent for AudioService that goes with the
				    			// download as its autoplay intent. The intent carries the track
				    			// index, the playlist id, the manager prefix and the title, plus a
				    			// PendingIntent that asks the manager to load
				    			// Radio222233_playlist.json. Each getService call uses a fresh
				    			// RequestCodes.next() code, because the system returns the
				    			// existing PendingIntent when intent and code match one already
				    			// created, even if the extras differ.
				    			final int uniqueCode = RequestCodes.next();
								
								final Playlist cacheItemPlaylist = playlist;
					    		final String cacheItemTitle = selectedItem.title;
		
					    		final Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null,
					    			 Radio222233.this, AudioService.class);
							    intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", id);
				    			intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
				    			if (cacheItemPlaylist != null)
				    			{
				    				intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", cacheItemPlaylist.id);
				    			}
			            		intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX",
			            			Radio222233_PlaylistManager.getPrefix());
			            		if (cacheItemTitle != null && !cacheItemTitle.isEmpty())
					    		{
			            			intent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", cacheItemTitle);
					    		}
			            		
					    		final Intent loadIntent = Radio222233_PlaylistManager.createLoadIntent(this,
					    			"Radio222233_playlist.json");
					    		intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT",
					    			PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					    		
					    		final PendingIntent broadcast = PendingIntent.getService(this, uniqueCode, intent, 0);
					    		if (broadcast != null)
					    		{
						    		// Download it and play it when done
					    			if (cacheService != null)
					    			{
					    				cacheService.downloadItem(selectedItem.uri, false, true, broadcast);
							    	}
							    	else
							    	{
							    		final Intent downloadIntent = new Intent(
							    			"com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
							    			getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
										downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", broadcast);
								    	startService(downloadIntent);
							    	}

							    	getEventName();
							    	getActivityTitleForAnalytics();
					    		}
					    		else
					    		{
		        	            	Toast.makeText(Radio222233.this, R.string.error_unable_to_start_audio_service,
		        	            		Toast.LENGTH_LONG).show();
					    		}
							}
						}
					}
					break;
				case 12:
					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(id);
						// Same item filter as group 11; the download starts without autoplay.
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
						{
							// Download the track
						    if (cacheService != null)
						    {
						    	cacheService.download(selectedItem.uri);
						    }
						    else
						    {
							    final Intent downloadIntent = new Intent(
							    	"com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null,
						    		getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
						    	startService(downloadIntent);
						    }
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; with none bound, nothing happens.
					if (playlist != null && cacheService != null)
					{
						// Cancel the download
						final AudioItem selectedItem = playlist.getItem(id);
						if (selectedItem != null)
						{
						    cacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// Play it
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					{
						// Pause it if it's active
						if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.canSelect(id))
						{
			    			audioService.playerType = 3;
			    			audioService.setAutoStart(false);
			    			final Intent intent = new Intent(audioService.getPauseAction(), null,
			    				 Radio222233.this, audioService.getClass());
					    	startService(intent);
						}
					}
					break;
				case 17:
					{
						// Stop it if it's active
						if (audioService != null && playlist != null &&
							playlist.matches(audioService.getPlaylist()) && playlist.canSelect(id))
						{
			    			audioService.playerType = 3;
			    			audioService.setAutoStart(false);
			    			final Intent intent = new Intent(audioService.getStopAction(), null,
			    				 Radio222233.this, audioService.getClass());
					    	startService(intent);
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null)
					{
						// When the service plays this playlist, its playback is reset too. In
						// either branch the cached size for the item's file is set to 0, and the
						// rows are redrawn when anything changed.
						boolean changed = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.canSelect(id))
						{
							audioService.playerType = 3;
			    			audioService.setAutoStart(false);
			    			audioService.resetPlayback();
			    			if (cacheService != null)
			    			{
			    				cacheService.setItemSize(playlist.getFileName(id), 0);
			    			}
			    			changed = true;
						}
						else if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getFileName(id), 0);
							changed = true;
						}
						
						// If item changed, refresh the list
						if (changed)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					{
						if (playlist != null)
						{
					    	final AudioItem selectedItem = playlist.getItem(id);

					    	if (selectedItem != null)
					    	{
							    // If the cache service is running,
							    if (cacheService != null)
							    {
							    	cacheService.deleteItem(selectedItem.uri);
							    }
							    else
							    {
						    		// Delete the file
						    		final Intent deleteIntent = new Intent(
						    			"com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null,
						    			getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", selectedItem.uri);
							    	startService(deleteIntent);
							    }
					    	}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
    	}
    	else
    	{		
        	return super.onContextItemSelected(item);
    	}
		return true;
	}

    /**
     * True only when the service is bound and its playlist matches this one. The receivers and the
     * controls use it to ignore playback of other playlists.
     */
    private boolean isPlaylistActive()
    {
    	if (audioService != null && playlist != null)
    	{
    		return playlist.matches(audioService.getPlaylist());
    	}
    	return false;
    }

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * holds this playlist, so play stays visible while the service plays another playlist. Each
	 * button is looked up on first use and then kept.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		final boolean showPause = (playing && isPlaylistActive());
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
	 * Loads the saved playlist
	 * @param delay the maximum age of the saved playlist in milliseconds
	 */
	private void loadPlaylist(long delay)
	{
    	final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.action.LOAD", null,
			 this, Radio222233_PlaylistManager.class);
    	intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222233_playlist.json");
    	intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
    	startService(intent);
	}

	/**
	 * Starts expanding the playlist from the track resources
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio222233_PlaylistManager.class);
	    
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio222233/radio_playlist_35";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.order = getOrder();
		expander.repeat = Playlist.RepeatMode.OFF;
		expander.ownerClass = getClass().getName();
        Radio222233_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio222233_track_files);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio222233_track_titles);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio222233_track_descriptions);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio222233_track_types);
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222233_playlist.json");
		intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition returns
	 * -1. It also stores the player state and current track when a playlist exists.
	 * restoreListPosition reads back only listIndex.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			final int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			final int topPos = (pos != -1) ? pos : 0;
			
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", topPos);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists. Otherwise the request is recorded
	 * in progressActive, and onCreateOptionsMenu applies it.
	 */
	private void showRefreshProgress()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}

	/**
	 * Collapses the refresh action and always clears progressActive, so a request still waiting
	 * for the menu is dropped as well.
	 */
	private void hideRefreshProgress()
	{
	   	if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
	    progressActive = false;
	}

	/**
	 * Refreshes the time text and the play/pause buttons, but only while the service holds this
	 * playlist. The title is fetched only when trackTitleView is null, which playTrack and onStop
	 * force. A position of -1 shows "0:00". While playing, any earlier progressUpdater post on the
	 * time view is removed before a new one is posted 1000 ms ahead.
	 */
	private void updatePlaybackViews()
	{
		if (audioService != null && isPlaylistActive())
		{
			if (audioService.isActive())
			{
				// If the status text hasn't been initialized,
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getCurrentTitle());
			  	}
				final int currentTime = audioService.getPosition();
				setTimeText((currentTime != -1) ? TimeFormatter.format(currentTime) : "0:00");

				// If currently playing,
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts this playlist into the manager's current-playlist slot, then asks the manager service
	 * to save it as Radio222233_playlist.json. The slot is set before the intent is sent.
	 */
	private void savePlaylist()
	{
		final Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.action.SAVE", null,
			this, Radio222233_PlaylistManager.class);
    	intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222233_playlist.json");
    	Radio222233_PlaylistManager.setCurrentPlaylist(playlist);
    	startService(intent);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
    		if (!"com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET".equals(action))
    		{
    			"com.galrara.ritmo957cubaton.SetRingtoneService.ERROR".equals(action);
    		}
		}
	}
	
	/**
	 * Handles the manager's answers. A loaded or expanded playlist replaces the local one, a
	 * missing saved playlist triggers expansion, and an expansion error hides the refresh
	 * progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if ("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the old local one; a service with no playlist counts as matching. Only in that
				// case is the new playlist pushed to the service below.
				final boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				final Playlist.PlaylistOrder order = getOrder();
				
				// Set the values in the playlist we loaded
				final Playlist currentPlaylist = Radio222233_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					// The loaded object gets repeat OFF and the current order. It is then merged
					// with the service state to restore the playing index, shown, and saved again.
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;
					
					mergePlaylist(playlist);

					refreshList();

					// Save it in case it was expanded
					savePlaylist();
					
					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
		    			audioService.playerType = 3;
					}

					updatePlaybackViews();

					// The blink restarts when the service is paused on the playlist that has just
					// been shown.
					if (audioService != null && isPlaylistActive()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						blinkTimer.start();
					}
				}
			}
			else if ("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
	        	expandPlaylist();
			}
			else if ("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean playlistMatches = audioService != null && (audioService.getPlaylist() == null ||
					audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				final Playlist.PlaylistOrder order = getOrder();
				
				// Set the values in the playlist we loaded
				final Playlist currentPlaylist = Radio222233_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					playlist = currentPlaylist;
					playlist.repeatMode = repeat;
					playlist.order = order;
					
					mergePlaylist(playlist);

					refreshList();

					if (playlistMatches)
					{
						audioService.setPlaylist(playlist);
		    			audioService.playerType = 3;
					}
				}

				// Progress is hidden even when the manager returned no playlist.
				hideRefreshProgress();
			}
    		else if (!"com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
    			&& "com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.ERROR".equals(action))
    		{
    			final String statusText = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
    			if (statusText != null)
    			{
        			final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
        			switch (status)
        			{
	    			case ERROR_EXPANDING:
	    				hideRefreshProgress();
	    				break;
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

	/**
	 * Follows the playback service's broadcasts, but only while the service holds this playlist,
	 * so events from other playlists leave this screen unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (isPlaylistActive())
			{
				if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action))
				{
					// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for
					// any other text and for null.
					final String stateText = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
					intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);
		    		switch (AudioService.PlaybackState.valueOf(stateText))
		    		{
		    			// Preparing shows pause at once and resets the seek bar and time, so the
		    			// previous track's position is not left on screen while the new one loads.
		    			case Preparing:
		    				if (audioService != null)
		    				{
		    					setTrackTitle(audioService.getCurrentTitle());
		    				}
		    				updatePlayPauseButtons(true);
		    				if (blinkTimer != null && currentTimeView != null)
		    				{
		    					blinkTimer.stop();
		    					currentTimeView.setVisibility(View.VISIBLE);
		    				}
		    				if (seekBar != null)
		    				{
		    					seekBar.setProgress(0);
		    				}
	    					setTimeText("0:00");
		    				break;
		    			// Stopped resets the controls and stops the blink. It blanks the title
		    			// unless the title is null or already shows the no_track text, which then
		    			// stays visible.
		    			case Stopped:
		    				// If not initialized,
		    				if (seekBar == null)
		    				{
		    					seekBar = (SeekBar)findViewById(R.id.seekbar);
		    				}
		    				if (seekBar != null)
		    				{
		    					seekBar.setProgress(0);
		    				}
	    					setTimeText("0:00");
		    				updatePlayPauseButtons(false);
		    				if (blinkTimer != null && currentTimeView != null)
		    				{
		    					blinkTimer.stop();
		    					currentTimeView.setVisibility(View.VISIBLE);
		    				}
		    				if (statusText != null && !statusText.equals(getString(R.string.no_track)))
		    				{
				    			setTrackTitle("");
		    				}
		    				break;
		    			// Playing restarts the once-per-second updater through
		    			// updatePlaybackViews.
		    			case Playing:
            	            updatePlaybackViews();
		    				updatePlayPauseButtons(true);
		        			if (blinkTimer != null && currentTimeView != null)
		        			{
			    				blinkTimer.stop();
			    				currentTimeView.setVisibility(View.VISIBLE);
		        			}
		    				break;
		    			// Paused shows play, so the user can resume, and starts the blink.
		    			case Paused:
		    				updatePlayPauseButtons(false);
		    				if (blinkTimer != null)
		    				{
		    					blinkTimer.start();
		    				}
		    				break;
		    			default:
		    				break;
		    		}
	    			// Every state change redraws all rows, so the per-row state follows the
	    			// service.
	    			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    			if (adapter != null)
	    			{
	    				adapter.notifyDataSetChanged();
	    			}
				}
				else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action))
				{
			    	// Set the seek bar position
					final int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
					if (seekBar != null)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
	                	setTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String trackName = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A real text is blanked while playback is
					// stopped, unless the title already shows no_track, matching the Stopped case.
					if (trackName == null || trackName.length() == 0)
					{
						trackName = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						trackName = "";
					}
	    			setTrackTitle(trackName);
				}
				else if (!"com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)
					&& "com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action))
				{
					final String errorMessage = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
	    			if (errorMessage != null)
	    			{
		    			setTrackTitle(errorMessage);
	    			}
				}
			}
		}
	}

   	/**
   	 * Carries the service's position into a newly loaded playlist, then makes that playlist the
   	 * service's own. When the service playlist differs from this.playlist but matches newPlaylist,
   	 * the service index is kept if its item there is the one playing. Otherwise the playing item
   	 * is looked up with indexOf, then with indexOfFile on its URI. For example, if the service
   	 * says index 4 but its current item now sits at 7, index 7 is set. The early return leaves a
   	 * service playing a non-matching playlist untouched.
   	 */
   	private void mergePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
	        	Playlist.init();
		    	
				// If the service's playlist is different from the current playlist,
				if (!servicePlaylist.equals(this.playlist))
				{
					// Only continue when the service's playlist is the same as the new playlist
		    		if (!servicePlaylist.matches(newPlaylist))
					{
		    			return;
					}
		    		
					// Try to restore the current index
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						// Try to get the index of the currently playing track, then by URL
	    				final AudioItem audioItem = audioService.getCurrentItem();
	    				if (audioItem != null)
	    				{
	    					index = newPlaylist.indexOf(audioItem);
	    					if (index == -1)
	    					{
	    						index = newPlaylist.indexOfFile(audioItem.uri);
	    					}
	    				}
	    				else
	    				{
			    			index = -1;
	    				}
					}
	    			if (newPlaylist.isValidIndex(index))
	    			{
	    				newPlaylist.setCurrentIndex(index);
	    			}
				}

				// The service's playback state is copied even when no index could be restored.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			
			// Set the new playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    
	// Updates the time text and the seek bar
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
			if (audioService != null)
			{
				if (seekBar != null)
		    	{
					final int position = audioService.getPosition();
			    	if (position != -1)
			    	{
			    		seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
			        }
			    	else
			    	{
			    		seekBar.setProgress(position);
						setTimeText("0:00");
			    	}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
		    	}
				else
				{
					final int position = audioService.getPosition();
			    	if (position != -1)
			    	{
						setTimeText(TimeFormatter.format(position));
			        }
			    	else
			    	{
						setTimeText("0:00");
			    	}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
    };

	/**
	 * Finds the time view on first use and caches it; while the view is missing, nothing is shown.
	 */
	private void setTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	/**
	 * Records the text in statusText first, so it is saved and restored even when the title view
	 * is missing. onStop and playTrack clear the cached view, forcing a fresh lookup here.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
	  	}
	    if (trackTitleView != null)
	    {
	    	trackTitleView.setText(text);
	    }
	}
	
    /**
     * Tints play, pause and stop and colors the title and time text. A value of -1 means take the
     * toolbar theme's text color; if that theme attribute is missing, the previous toolbarColor
     * stays. SRC_IN keeps each icon's shape and replaces its color. toolbarColorDark becomes the
     * theme's accent for that color, falling back to toolbarColor.
     */
    private void setColors(int newColor)
    {
		if (newColor == -1)
		{
			// Get the default color from the toolbar theme
			final int toolbarRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarRes != 0)
			{
			    newColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, toolbarRes));
			    toolbarColor = newColor;
			}
		}
		else
		{
			toolbarColor = newColor;
		}

	   	toolbarColorDark = toolbarColor;
		final int toolbarRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarRes != 0)
		{
		    toolbarColorDark = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, toolbarRes), toolbarColor);
		}

	    final ImageView playButton = (ImageView)findViewById(R.id.play);
	    if (playButton != null)
	    {
	    	playButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	    }
	    final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
	    if (pauseButton != null)
	    {
	    	pauseButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	    }
	    final TextView trackTitle = (TextView)findViewById(R.id.track_title);
	    if (trackTitle != null)
	    {
	    	trackTitle.setTextColor(toolbarColor);
	    }
	    final TextView trackTime = (TextView)findViewById(R.id.time_current);
	    if (trackTime != null)
	    {
	    	trackTime.setTextColor(toolbarColor);
	    }
	    final ImageView stopButton = (ImageView)findViewById(R.id.stop);
	    if (stopButton != null)
	    {
	    	stopButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
	    }
    }
    
	/**
	 * Row taps play the track at that adapter position through playTrack.
	 */
	@Override
	public final void onTrackClicked(final int position)
	{
		// Ignore invalid positions
		if (position < 0)
		{
			return;
		}
		
    	playTrack(position);

    	getEventName();
    	getActivityTitleForAnalytics();
	}

	/**
	 * Maps a RingtoneManager type to its display name for the toasts. The callers in this class
	 * pass only the ringtone, notification and alarm types; anything else throws
	 * IllegalArgumentException.
	 */
	private String soundName(int type)
	{
		int stringId = 0;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * True for a non-null URI that differs from lastBad7Html; while lastBad7Html is null, any
	 * non-null URI counts as new.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBad7Html));
	}

	/**
	 * Needs the bound cache service to turn a file name into a path. It returns false when the
	 * service is unbound or the name is null or empty.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Final step of setting a sound once both permissions are held. It checks, in order, mounted
	 * storage, a playlist, a valid index and a non-null item, and toasts the first failure. Live
	 * streams are refused, and so are ringtones on a device without a phone radio. Otherwise
	 * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setSound(int index, int type)
	{
		if (isStorageAvailable())
		{
			// Get the file
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.getItem(index);
				}

				if (item != null)
				{
					// If the stream is live,
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName(type)), Toast.LENGTH_LONG).show();
					}
					// Else if the device has no phone radio and the type is the ringtone,
					else if (!isWifi() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName(type)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Creates the adapter on the first call, or else gives it the current playlist, then scrolls
     * to the saved row. With the service bound it consumes any auto-play request, but plays only
     * when the service is stopped or is paused on a different playlist, so a paused matching
     * playlist is not restarted. With no request it returns early; without a service the request
     * stays for onServiceConnected.
     */
    private void refreshList()
    {
		if (recyclerView == null)
    	{
    		return;
    	}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
			    R.layout.audio_list_row_radio222233));
		}
		else
		{
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved position
      	restoreListPosition();
      	
    	// If there is a playlist,
      	if (playlist != null && audioService != null)
      	{
      		// If requested, play the selected track
    		if (autoPlayTrack >= 0)
    		{
    			final boolean playlistMatched = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched))
    			{
   	    			playTrack(autoPlayTrack);
    			}
    			autoPlayTrack = -1;
    		}
    		else if (autoPlayPending)
    		{
    			final boolean playlistMatched = playlist.matches(audioService.getPlaylist());
    			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatched))
    			{
    				playTrack(0);
    			}
    		}
    		else
    		{
    			return;
    		}
  			autoPlayPending = false;
      	}
   	}

    /**
     * Scrolls to the listIndex saved by saveListPosition, or to 0 when none was saved.
     */
    private void restoreListPosition()
    {
    	// Scroll to the initial list position
		final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			final int initialListPosition = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(initialListPosition);
			}
		}
    }

	/**
	 * Reconciles the cache service's records with the files on disk and with what the playback
	 * service is doing, off the main thread. The activity field must be assigned before execute,
	 * because doInBackground uses it without a check. The Boolean result tells onPostExecute
	 * whether to redraw the rows. onStop cancels the task, and each loop checks isCancelled on
	 * every pass.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio222233 activity;

		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
	    		// A finished record is kept only when NetworkState reports Wi-Fi and its file
	    		// exists. Queued items start downloading only when isConnected reports a
	    		// connection.
	    		final boolean wifi = NetworkState.isWifi();
	    		final boolean cell = NetworkState.isConnected();
		    	if (activity.audioService != null)
		    	{
		    		final boolean playlistMatched = activity.playlist.matches(activity.audioService.getPlaylist());
		    		// When the service plays another playlist, AudioItem.empty() is used, so
		    		// isSameTrack matches no row and every PLAYING or STREAMING record is set to
		    		// STOPPED.
		    		final AudioItem itemToSkip;
		    		if (playlistMatched)
		    		{
		    			itemToSkip = activity.audioService.getCurrentItem();
		    		}
		    		else
		    		{
		    			itemToSkip = AudioItem.empty();
		    		}
		    		
					final int count = activity.playlist.size();
			    	for (int i = 0; i < count && !isCancelled(); i++)
			    	{
		    			final AudioItem item = activity.playlist.getItem(i);
		    			if (item != null)
		    			{
				    		final String url = item.uri;
				    		final boolean isAudioItem = item.isSameTrack(itemToSkip);
				    		if (activity.cacheService.containsItem(url))
				    		{
				    			// A finished record becomes unfinished unless Wi-Fi is reported
				    			// and the file is present. A DOWNLOADED record becomes finished
				    			// under the same test, or drops to NONE, and in both cases the
				    			// rows are marked for a redraw.
				    			final CacheItem cacheItem = activity.cacheService.getItem(url);
				    			// If it's marked as finished,
				    			if (cacheItem.finished)
				    			{
				    				// If the file can't be found,
				    				if (!(wifi && activity.isCachedFilePresent(cacheItem.file)))
				    				{
				   						// Set it as unfinished
				    					activity.cacheService.setItemFinished(url, false);
				    					changed = true;
				    				}
				    			}
				    			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				    			{
				    				if (wifi && activity.isCachedFilePresent(cacheItem.file))
				    				{
				    					// Set it as finished
										activity.cacheService.setItemFinished(url, true);
				    				}
				    				// Else the file no longer exists,
				    				else
				    				{
										// Remove it from the cache
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
				    				}
				    				changed = true;
				    			}
				    			final CacheItem.CacheState state = cacheItem.state;
				    			if (cell && state == CacheItem.CacheState.QUEUED)
				    			{
				    				if (item.isCacheable() && !item.type.isLiveStream())
				    				{
				    					// Download the item
				    					activity.cacheService.download(item.uri);
				    				}
				    			}
				    			// Else if it's marked as playing but isn't the current item,
				    			else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
				    			{
					    			if (!playlistMatched || !isAudioItem)
					    			{
						    			activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
						    			changed = true;
					    			}
				    			}
				    		}
				    		// Check if the audio service is playing and this item is playing
			    			if (playlistMatched && isAudioItem)
						    {
			    				if (activity.audioService.isPlaying())
			    				{
									activity.cacheService.setItemStatus(url, 
										activity.audioService.isStreaming() ? 
										CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changed = true;
			    				}
			    				else if (activity.audioService.isPaused())
			    				{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
			    				}
						    }
		    			}
			    	}
		    	}
		    	else
		    	{
					// Without a playback service, only file presence is checked; play states are
					// not touched.
					final int count = activity.playlist.size();
			    	for (int i = 0; i < count && !isCancelled(); i++)
			    	{
		    			final AudioItem item = activity.playlist.getItem(i);
		    			if (item != null)
		    			{
				    		final String url = item.uri;
				    		if (activity.cacheService.containsItem(url))
				    		{
				    			final CacheItem cacheItem = activity.cacheService.getItem(url);
				    			// If it's marked as finished,
				    			if (cacheItem.finished)
				    			{
				    				// If the file can't be found,
				    				if (!(wifi && activity.isCachedFilePresent(cacheItem.file)))
				    				{
				   						// Set it as unfinished
				    					activity.cacheService.setItemFinished(url, false);
				    					changed = true;
				    				}
				    			}
				    			else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
				    			{
				    				if (wifi && activity.isCachedFilePresent(cacheItem.file))
				    				{
				    					// Set it as finished
										activity.cacheService.setItemFinished(url, true);
				    				}
				    				// Else the file no longer exists,
				    				else
				    				{
										// Remove it from the cache
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
				    				}
				    				changed = true;
				    			}
				    		}
		    			}
			    	}
		    	}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService service = activity.cacheService;
			}

			return changed;
		}
		
		/**
		 * Runs on the main thread and redraws the rows only when something changed and the task
		 * was not cancelled.
		 */
		@Override
		protected final void onPostExecute(final Object result)
		{
			final Boolean changed = (Boolean)result;
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Bound cache service, or null. Downloads and deletes fall back to starting AudioCacheService
	 * with an intent while it is null.
	 */
	private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connection it selects audio_cache.dat as the service's current file and requests loading
     * of this activity's Radio222233_cache.dat. A disconnect clears cacheBound and playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
		public void onServiceConnected(ComponentName name, IBinder service)
        {
        	cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
        	cacheBound = true;
        	cacheService.setCurrentFile("audio_cache.dat");
        	cacheService.requestCacheLoad("Radio222233_cache.dat");
        }

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoader = null;
		}
    };

	/**
	 * Result handler for live-stream info. The task and pending item are cleared at once, so the
	 * progress dialog's cancel listener finds nothing left to cancel, and the UI work is posted to
	 * the main thread. With metadata, the stream title follows the item title after a blank line.
	 * trackShoutcast then lists online status, current and unique listeners, peak and maximum
	 * listeners, and bitrate, one per line. Artist, album and year are always blank here.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo metadata)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GET_TRACK_INFO);

					if (metadata != null && metadata != StreamInfo.empty())
					{
			  			final String lineSeparator = System.getProperty("line.separator");
			    		// Append the stream subtitle when there is one
						trackTitle = (metadata.getStreamTitle().length() > 0) ?
				    		item.title + lineSeparator + lineSeparator + metadata.getStreamTitle() : item.title;
    			  		StringBuilder status = new StringBuilder();
				    	status.append(getString((metadata.online != 0)
							? R.string.metadata_status_online : R.string.metadata_status_offline));
    			 		status.append(lineSeparator).append(getString(
							R.string.metadata_current_listeners,
    						Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)));
						status.append(lineSeparator).append(getString(
							R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)));
						status.append(lineSeparator).append(getString(
							R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)));
						status.append(lineSeparator).append(getString(
							R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)));
						trackShoutcast = status.toString();
					}
					else
					{
						trackTitle = item.title;
						trackShoutcast = "";
					}
		    		
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					scrollY = 0;
			    	
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the per-track menu. Each entry's group id names the action and its item id is the
	 * track position, which onContextItemSelected reads back. Track info needs a non-null item.
	 * The ringtone entry also needs a phone radio (isWifi), and every sound or share entry needs
	 * its feature flag. An invalid position yields an empty menu.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			    // Add a context menu item to show information about the track
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
			    menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled)
    		{
        		if (isWifi())
        		{
        			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        		}
    		}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Fills the track info dialog from the track fields. A missing title shows track_has_no_title.
	 * For artist, album, year, trackShoutcast and description, an empty value hides the heading,
	 * divider and text together, so no empty section remains. Runs only while the dialog is marked
	 * showing and its view exists.
	 */
	private void setTrackInfo()
	{
		if (showingTrackInfo && trackInfoView != null)
		{
			final TextView elementTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
		    if (elementTitle != null)
		    {
		    	elementTitle.setText((trackTitle != null && trackTitle.length() > 0) ?
		    		trackTitle : getString(R.string.track_has_no_title));
		    }

		    final View headingArtist = trackInfoView.findViewById(R.id.artist_heading);
		    final View lineArtist = trackInfoView.findViewById(R.id.artist_line);
		    final TextView elementArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    if (trackArtist != null && trackArtist.length() > 0)
		    {
		    	if (headingArtist != null)
		    	{
		    		headingArtist.setVisibility(View.VISIBLE);
		    	}
		    	if (lineArtist != null)
		    	{
		    		lineArtist.setVisibility(View.VISIBLE);
		    	}
			    if (elementArtist != null)
			    {
			    	elementArtist.setText(trackArtist);
			    	elementArtist.setVisibility(View.VISIBLE);
			    }
		    }
		    else
		    {
		    	if (headingArtist != null)
		    	{
		    		headingArtist.setVisibility(View.GONE);
		    	}
		    	if (lineArtist != null)
		    	{
		    		lineArtist.setVisibility(View.GONE);
		    	}
			    if (elementArtist != null)
			    {
			    	elementArtist.setVisibility(View.GONE);
			    }
		    }
		    
		    final View headingAlbum = trackInfoView.findViewById(R.id.album_heading);
		    final View lineAlbum = trackInfoView.findViewById(R.id.album_line);
		    final TextView elementAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
		    if (trackAlbum != null && trackAlbum.length() > 0)
		    {
		    	if (headingAlbum != null)
		    	{
		    		headingAlbum.setVisibility(View.VISIBLE);
		    	}
		    	if (lineAlbum != null)
		    	{
		    		lineAlbum.setVisibility(View.VISIBLE);
		    	}
			    if (elementAlbum != null)
			    {
			    	elementAlbum.setText(trackAlbum);
			    	elementAlbum.setVisibility(View.VISIBLE);
			    }
		    }
		    else
		    {
		    	if (headingAlbum != null)
		    	{
		    		headingAlbum.setVisibility(View.GONE);
		    	}
		    	if (lineAlbum != null)
		    	{
		    		lineAlbum.setVisibility(View.GONE);
		    	}
			    if (elementAlbum != null)
			    {
			    	elementAlbum.setVisibility(View.GONE);
			    }
		    }

		    final View headingYear = trackInfoView.findViewById(R.id.year_heading);
		    final View lineYear = trackInfoView.findViewById(R.id.year_line);
		    final TextView elementYear = (TextView)trackInfoView.findViewById(R.id.year_text);
		    if (trackYear != null && trackYear.length() > 0)
		    {
		    	if (headingYear != null)
		    	{
		    		headingYear.setVisibility(View.VISIBLE);
		    	}
		    	if (lineYear != null)
		    	{
		    		lineYear.setVisibility(View.VISIBLE);
		    	}
			    if (elementYear != null)
			    {
			    	elementYear.setText(trackYear);
			    	elementYear.setVisibility(View.VISIBLE);
			    }
		    }
		    else
		    {
		    	if (headingYear != null)
		    	{
		    		headingYear.setVisibility(View.GONE);
		    	}
		    	if (lineYear != null)
		    	{
		    		lineYear.setVisibility(View.GONE);
		    	}
			    if (elementYear != null)
			    {
			    	elementYear.setVisibility(View.GONE);
			    }
		    }

		    final View headingShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
		    final View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
		    final TextView elementShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    if (trackShoutcast != null && trackShoutcast.length() > 0)
		    {
		    	if (headingShoutcast != null)
		    	{
		    		headingShoutcast.setVisibility(View.VISIBLE);
		    	}
		    	if (lineShoutcast != null)
		    	{
		    		lineShoutcast.setVisibility(View.VISIBLE);
		    	}
			    if (elementShoutcast != null)
			    {
			    	elementShoutcast.setText(trackShoutcast);
			    	elementShoutcast.setVisibility(View.VISIBLE);
			    }
		    }
		    else
		    {
		    	if (headingShoutcast != null)
		    	{
		    		headingShoutcast.setVisibility(View.GONE);
		    	}
		    	if (lineShoutcast != null)
		    	{
		    		lineShoutcast.setVisibility(View.GONE);
		    	}
			    if (elementShoutcast != null)
			    {
			    	elementShoutcast.setVisibility(View.GONE);
			    }
		    }
		    
		    final View headingDescription = trackInfoView.findViewById(R.id.description_heading);
		    final View lineDescription = trackInfoView.findViewById(R.id.description_line);
		    final TextView elementDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
		    if (trackDescription != null && trackDescription.length() > 0)
		    {
		    	if (headingDescription != null)
		    	{
		    		headingDescription.setVisibility(View.VISIBLE);
		    	}
		    	if (lineDescription != null)
		    	{
		    		lineDescription.setVisibility(View.VISIBLE);
		    	}
			    if (elementDescription != null)
			    {
			    	elementDescription.setText(trackDescription);
			    	elementDescription.setVisibility(View.VISIBLE);

					// Scroll to the saved position
			    	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    	if (scrollView != null)
			    	{
						// The scroll is posted so it runs after the new text is laid out; an
						// immediate scrollTo would be clamped to the old content height.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, scrollY);
							}
						});
			    	}
			    }
		    }
		    else
		    {
		    	if (headingDescription != null)
		    	{
		    		headingDescription.setVisibility(View.GONE);
		    	}
		    	if (lineDescription != null)
		    	{
		    		lineDescription.setVisibility(View.GONE);
		    	}
			    if (elementDescription != null)
			    {
			    	elementDescription.setVisibility(View.GONE);
			    }
		    }
		}

	}

    /**
     * Handles the playback control buttons
     */
	@Override
	public void onClick(View view)
	{
		// Play hands this playlist to the service and starts it at the playlist's current index,
		// or 0 without a playlist. Previous and next go to the service only while it holds this
		// playlist; otherwise they move the local current index and redraw without playing.
		// Shuffle toggles between SEQUENTIAL and SHUFFLE based on getOrder. Repeat cycles OFF,
		// ONE_TRACK, ALL_TRACKS, treating a missing mode as OFF.
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null,
		    			 Radio222233.this, audioService.getClass());
	    			intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX",
		    			 (playlist != null ? playlist.getCurrentIndex() : 0));
	    			intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
					startService(intent);
					
				    getEventName();
				    getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null,
		    			 Radio222233.this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
		    			 Radio222233.this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getPrevAction(), null,
		    			 Radio222233.this, audioService.getClass()));
				}
				// The audio service isn't playing this playlist
				else if (playlist != null)
				{
					playlist.playPrevious();
		        	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					startService(new Intent(audioService.getNextAction(), null,
		    			 Radio222233.this, audioService.getClass()));
				}
				// The audio service isn't playing this playlist
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
		        	final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
			else if (id == R.id.indicator_shuffle)
			{
				// If the order is sequential,
				if (getOrder() == Playlist.PlaylistOrder.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				// Advance to the next repeat mode
				switch (repeat)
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
			}
		}
	}
    
	/**
	 * The analytics hooks report the localized activity title and the type "Radio".
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio222233_activity_title);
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
	protected boolean isParentReachable()
	{
		return parentChecker.check(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the screen, restores the saved state and gets the playlist in one of three ways. If
	 * the manager is already loading, the activity waits for its broadcast. If the track resources
	 * were expanded, loadPlaylist requests the saved file. Otherwise the playlist is built at once
	 * from the resource arrays and shown. setColors runs last because it looks up views inflated
	 * earlier in this method.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio222233_activity_title);

		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
		    // -1 is View.NO_ID, which leaves the inflated layout's root with the id from its own
		    // layout instead of giving it a new one.
		    stub.setInflatedId(-1);
		    if (stub.inflate() == null)
		    {
		    	stub.setVisibility(View.GONE);
		    }
		}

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

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// Tells RecyclerView that adapter changes never resize the list view itself, so it can
		// skip that layout pass.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// If there's a saved instance,
		boolean serviceStarted = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(BUNDLE_LAST_BAD_7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
			// A saved pendingItem means a details fetch was running. serviceStarted then makes the
			// saved playlist load below use a maximum age of 0.
			if (pendingItem != null)
			{
				serviceStarted = true;
			}
	    	
	    	trackTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
	    	trackAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
	    	trackArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
	    	trackYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
	    	trackShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
	    	trackDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
	    	scrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

	    	statusText = savedInstanceState.getString(BUNDLE_STATE);
		    if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);

			needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);

		}

		// If there is an intent, get the track index to start
		final Intent selectedIntent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so a rotation does not start the
		// track again.
		if (selectedIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = selectedIntent.getIntExtra("AutoPlayTrack", -1);
			selectedIntent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
    	// If the playlist is being loaded,
    	if (Radio222233_PlaylistManager.isLoading(this))
    	{
    		// While a load is running, expandability is worked out only on a fresh start; after
    		// recreation the restored value stands.
    		if (savedInstanceState == null)
    		{
   				playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222233_track_types, R.array.Radio222233_track_files);
   				needRefreshAction = playlistExpandable;
    		}
			// If expanding, show the refresh progress
			if (Radio222233_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
    	}
    	else
    	{
    		playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222233_track_types, R.array.Radio222233_track_files);
    		
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload if older than a day
				long delay = 86400000;
				
				// If track info is being shown or requested,
				if (showingTrackInfo || serviceStarted)
				{
		    		// Update it now
					delay = 0;
				}
				
				loadPlaylist(delay);
			}
			else
			{
				// Unexpanded tracks are built synchronously from the four resource arrays, with
				// the same key, order, repeat and owner that expandPlaylist uses, so refreshList
				// can show them at once.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio222233/radio_playlist_35";
				final Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
					R.array.Radio222233_track_files, R.array.Radio222233_track_titles,
					R.array.Radio222233_track_descriptions, R.array.Radio222233_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.order = getOrder();
				resourceExpander.repeat = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClass = getClass().getName();
        	    playlist = resourceExpander.build();

        	    refreshList();
			}
    	}

		// Allow the user to change the media volume with the hardware volume buttons
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

  	    AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  	    
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		setColors(-1);
	}
    
	/**
	 * When the base class calls this hook, the ad is loaded again into the same contentAdLayout
	 * container.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
  	    AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Creates the two managed dialogs. The track info dialog keeps its inflated view in
	 * trackInfoView for setTrackInfo and onSaveInstanceState, and both its click listener and its
	 * cancel listener clear showingTrackInfo. The progress dialog is indeterminate; cancelling it
	 * cancels the fetch with interruption and removes the dialog, so the next showDialog builds a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
	        case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	            dialog = new android.support.v7.app.AlertDialog.Builder(this).a().setView(trackInfoView)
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
	        		}).create();
	            break;

	        case DIALOG_GET_TRACK_INFO:
	    	    final ProgressDialog progressDialog = new ProgressDialog(this);
	    	    dialog = progressDialog;
	    	    progressDialog.setMessage(getString(R.string.getting_track_info));
	    	    progressDialog.setIndeterminate(true);
	    	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    	    {
	    	    	@Override
	    	    	public void onCancel(DialogInterface dialog)
	    	    	{
	    	    		if (trackInfoTask != null)
	    	    		{
	    	    			trackInfoTask.cancel(true);
	    	    			trackInfoTask = null;
	    	    			pendingItem = null;
	    	    			removeDialog(DIALOG_GET_TRACK_INFO);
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

	/**
	 * Runs before each showing of a managed dialog. For track info it fills the view; for the
	 * progress dialog it starts the fetch for pendingItem. Live streams go through StreamInfoTask
	 * when isNewHtml accepts the URI, and otherwise empty info is shown at once. Other items are
	 * read by AssetInfoTask when they are assets, else by HtmlInfoTask on the URI. A null
	 * pendingItem removes the dialog with an error toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
	        case DIALOG_TRACK_INFO:
	        	setTrackInfo();
	        	break;
	        	
	        case DIALOG_GET_TRACK_INFO:
	        	final AudioItem item = pendingItem;
			    if (item != null)
			    {
			    	if (item.type.isLiveStream())
			    	{
			    		if (isNewHtml(item.uri))
			    		{
			    			pendingItem = item;
						   	final TrackInfoTask.Listener iceTask = new TrackInfoTask.Listener()
						   	{
						   		@Override
						   		public void onTrackInfoReady(StreamInfo info)
						   		{
						   			showTrackInfo(item, info);
						   		}
						   	};
						   	final StreamInfoTask infoTask = new StreamInfoTask(iceTask);
						   	trackInfoTask = infoTask;
						   	infoTask.execute(new String[] { item.uri });
			    		}
			    		else
			    		{
				   			showTrackInfo(item, StreamInfo.empty());
			    		}
			    	}
			    	else
			    	{
			    		pendingItem = item;
					   	final TrackInfoTask.Listener htmlTasker = new TrackInfoTask.Listener()
					   	{
					   		@Override
					   		public void onTrackInfoReady(StreamInfo tags)
					   		{
					   			// Title and description fall back to the item's own values.
					   			// description is fixed to "" here, so the item's description is
					   			// always the one used.
					   			final StreamInfo read = (tags != null) ? tags : StreamInfo.empty();
					   			final String title = read.getStreamTitle(), album = read.album, artist = read.artist, year = read.year, description = "";
					   			trackInfoTask = null;
					   			pendingItem = null;
					   			if (handler != null)
					   			{
					   				handler.post(new Runnable()
					   				{
					   					@Override
					   					public void run()
					   					{
					   						removeDialog(DIALOG_GET_TRACK_INFO);
					   						trackTitle = (title != null && title.length() > 0) ? title : item.title;
					   						trackAlbum = album;
					   						trackArtist = artist;
					   						trackYear = year;
					   						trackShoutcast = "";
					   						trackDescription = (description != null && description.length() > 0)
					   							? description : item.description;
					   						scrollY = 0;
					   						showingTrackInfo = true;
					   						showDialog(DIALOG_TRACK_INFO);
					   					}
					   				});
					   			}
					   		}
					   	};
		    			// If it's an asset,
		    			if (item.isAsset())
		    			{
		    				final AssetInfoTask assetTask = new AssetInfoTask(htmlTasker);
		    				trackInfoTask = assetTask;
		    				try
		    				{
		    					// Asset paths are relative to the playlist folder when one is set:
		    					// folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
		    					String url = item.uri;
		    					final String folder = playlist != null ? playlist.folder : null;
		    					if (folder != null && !"".equals(folder))
		    					{
		    						url = folder + "/" + url;
		    					}
		    					assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(url) });
		    				}
		    				catch (IOException e)
		    				{
		    					// An asset that cannot be opened ends the fetch: the task and item
		    					// are cleared, and the dialog removal and error toast are posted
		    					// to the main thread.
		    					e.printStackTrace();
						    	trackInfoTask = null;
		        				pendingItem = null;
		        				if (handler != null)
		        				{
						    		handler.post(new Runnable()
						    		{
						    			@Override
						    			public void run()
						    			{
						    				removeDialog(DIALOG_GET_TRACK_INFO);
						    				Toast.makeText(Radio222233.this, R.string.error_could_not_get_selected_item,
						    					Toast.LENGTH_LONG).show();
						    			}
						    		});
		        				}
		    				}
		    			}
		    			else
		    			{
		    				final HtmlInfoTask htmlTask = new HtmlInfoTask(htmlTasker);
	 	    				trackInfoTask = htmlTask;
		    				htmlTask.execute(new String[] { item.uri });
		    			}
		    		}
			    }
			    else
			    {
	            	if (handler != null)
		            {
		            	handler.post(new Runnable()
		            	{
		            		@Override
	           	        	public void run()
	           	        	{
	           	        		// Remove the waiting dialog
	           	        		removeDialog(DIALOG_GET_TRACK_INFO);
		            	    	Toast.makeText(Radio222233.this, R.string.error_could_not_get_selected_item,
		            	    		Toast.LENGTH_LONG).show();
	           	        	}
		            	});
		            }
			    }
	        	break;
		}
	}

	/**
	 * Stops the blink, cancels any running fetch and drops the service reference; unbinding and
	 * receiver removal already happened in onStop.
	 */
	@Override
	public void onDestroy()
	{
		blinkTimer.stop();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	   	pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Keeps the share item only when shareMenuEnabled is set, and the refresh item only when
	 * needRefreshAction is set. refreshItem is cached so progress can be shown on it, and a
	 * request recorded in progressActive before the menu existed is applied now. Without the
	 * refresh action, refreshItem is null, so later progress requests are only recorded.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

	   	if (shareMenuEnabled)
  	   	{
	   		final MenuItem shareItem = menu.findItem(R.id.share);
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
	   	else
	   	{
			menu.removeItem(R.id.share);
	   	}
	   	
	   	if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
		    // If progress was requested before the menu existed, show it now
			if (progressActive)
		    {
				showRefreshProgress();
		    }
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Refresh saves the list position, then expands the playlist again. Share uses the service's
	 * current title, unless it is the no_track text, plus the item URI when shown. It falls back
	 * first to the local current item and then to a default title. The shuffle items leave handled
	 * false, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
				{
					String addon = "";
					if (audioService != null && audioService.isActive())
					{
						final String nowPlaying = audioService.getCurrentTitle();
						if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
						{
							addon = getString(R.string.listening_to, nowPlaying);
						}
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isUriShown())
						{
							if (addon.length() > 0)
							{
								addon = addon + " ";
							}
							addon = addon + currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						addon = getListeningToText(playlist.getCurrentItem());
					}
					final String text = (addon.length() == 0)
						? getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex)) : addon;
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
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
				if (audioService != null)
				{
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
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Resumes a sound request after the storage permission prompt, using the index stored by
	 * setSoundWithPermission. An empty result array, which Android delivers when the prompt is
	 * interrupted, counts as a denial. The stored request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_PERMISSION_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_PERMISSION_SET_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingIndex = -1;
	}

	/**
	 * Saves the list position on every pause, so a later refreshList can scroll back to it;
	 * configChanging is reset here.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
    	
		configChanging = false;
	}

	/**
	 * On return from the background, an expandable playlist is refreshed according to the
	 * manager's recorded status. EXPANDED runs the expansion again, SAVED reloads the file if it
	 * is under a day old, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

       	// If playlist is expandable,
        if (playlistExpandable)
        {
			AdHelper.resume();
			
			final PlaylistStatus status = Radio222233_PlaylistManager.readStatus(this);
	    	
	    	if (status == PlaylistStatus.EXPANDED)
	    	{
	    		expandPlaylist();
	    	}
	    	else if (status == PlaylistStatus.SAVED)
	    	{
   				long delay = 86400000;
				loadPlaylist(delay);
	    	}
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

   	/**
   	 * Further instance-state keys for progressActive, needRefreshAction and playlistExpandable.
   	 */
   	private final static String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   	private final static String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause sets the flag back to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
	 configChanging = true;
	 return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what is needed to rebuild the track info dialog and the refresh state. The scroll
	 * offset is read from the live dialog only while it is showing; otherwise no offset is
	 * written, and onCreate falls back to 0. pendingItem is written only while a fetch is running,
	 * and its presence tells onCreate to reload the playlist.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(BUNDLE_LAST_BAD_7_HTML, lastBad7Html);

		outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
    	if (showingTrackInfo && trackInfoView != null)
 	   	{
 			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
 	    	if (scrollView != null)
 	    	{
 	    		scrollY = scrollView.getScrollY();
	 	    	outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, scrollY);
 	    	}
 	   	}
    	outState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
    	outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
    	outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtist);
    	outState.putString(BUNDLE_TRACK_INFO_YEAR, trackYear);
    	outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);
    	outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);

		outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, progressActive);

		outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

		outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		
		outState.putString(BUNDLE_STATE, statusText);
	}

	/**
	 * Binds to the playback service with a START intent carrying a PLAYER_TYPE extra, unless a
	 * bind is already done or pending. Each receiver is registered only when none is held, so
	 * repeated starts do not register twice. audioService keeps its value after onStop, so
	 * updatePlaybackViews can refresh the controls before the new connection arrives.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Assign the player type from the preferences
	   	playerType = PodcastPreferences.getPlayerType(this);

		// If not bound,
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent startIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null,
				this, AudioService.class);
			startIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	    
		if (audioReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
	    	intentFilter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
	    }
		
		if (ringtoneReceiver == null)
		{
		    IntentFilter ringtoneFilter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
		    {
		    	broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		    }
		}
		
	    if (playlistReceiver == null)
		{
		    IntentFilter playlistFilter = new IntentFilter(
		    	"com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistFilter.addAction("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	playlistFilter.addAction("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistFilter.addAction("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistFilter.addAction("com.galrara.ritmo957cubaton.Radio222233.PlaylistManager.broadcast.ERROR");
		    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null)
		    {
		    	broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		    }
	    }

	   	updatePlaybackViews();
	}

	/**
	 * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
	 * the cache sync, unbinds and unregisters the receivers. The cached title and seek bar views
	 * are dropped so they are looked up again, and hiding the refresh progress also clears
	 * progressActive.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

    	// If the playlist is expandable and isn't being saved, save it
    	if (playlistExpandable && !Radio222233_PlaylistManager.isSaving(this))
    	{
	    	savePlaylist();
    	}
    	
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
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
	    
	    // Stops the progress chain that was posted through the time view.
	    if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
	    trackTitleView = null;
	    seekBar = null;

    	hideRefreshProgress();
    }

    /**
     * swatchTarget is applied directly as the controls' background color, and -1 leaves the
     * background unchanged. baseColor goes to setColors, where -1 means the theme's text color is
     * used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTarget, int baseColor)
    {
    	if (swatchTarget != -1)
    	{
	    	themeColorIndex = swatchTarget;
			final LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(themeColorIndex);
			}
    	}
	    setColors(baseColor);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Each receiver is null while unregistered; onStart creates and registers it, and onStop
	 * unregisters and clears it.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

}
