/*
 * Runs the radio playlist screen: it gets a playlist either built at once from resource arrays or
 * loaded, expanded and saved by Radio222236_PlaylistManager, shows it in a RecyclerView, and
 * drives playback through a bound AudioService. Playlists reach the shared playlist field from
 * manager broadcasts through the manager's static current-playlist slot; syncWithServicePlaylist
 * lines each one up with what the service holds, and refreshPlaylistView pushes it to the adapter.
 * Local broadcast receivers registered in onStart and removed in onStop keep the buttons, title,
 * elapsed time and rows in step with the service. Row context menus start ringtone, sharing,
 * caching and track-info flows, with pendingRingtoneType and pendingTrackIndex carrying a ringtone
 * request across permission prompts. The service is bound in onStart or playTrackAt and unbound in
 * onStop, and updatePlaybackUi and the audio receiver act only while the service plays this
 * activity's own playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the control buttons and as the row-click and context-menu
 * listener of PlaylistAdapter; refreshPlaylistView passes this activity for all three adapter
 * callbacks.
 */
public class Radio222236 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Used as the analytics activity type; getAnalyticsEventName lower-cases it and adds a suffix,
     * so "Radio" becomes "radio_event".
     */
    private static final String ANALYTICS_ACTIVITY_NAME = "Radio".trim();
    /**
     * Intent extra holding the track index to start automatically; onCreate reads it only on a
     * fresh start, and the default -1 means no track.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Keys written by saveListPosition into the activity-private preferences; restoreListPosition
     * reads back only the list index.
     */
    private static final String STATE_AUDIO_LIST_INDEX = "listIndex";
    private static final String STATE_AUDIO_PLAYER_STATE = "playerState";
    private static final String STATE_AUDIO_TRACK_INDEX = "currentTrack";
    /**
     * Name of the shared preferences file that holds shuffle and repeat modes, kept apart from the
     * activity-private preferences used for the list position.
     */
    private static final String STATE_PREFS_AUDIO = "com.galrara.ritmo957cubaton.AudioActivity";
    /**
     * Both modes are stored as enum constant names, so getPlaylistMode can rebuild the order with
     * valueOf.
     */
    private static final String STATE_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String STATE_PREFS_REPEAT_MODE = "REPEAT_MODE";

    private static boolean initialized = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentActivityChecker parentChecker = new AndromoActivity.ParentActivityChecker();
    /**
     * Holds the last toolbar color reported by the swatch; it is assigned only when the reported
     * color is not -1.
     */
    private int toolbarColor;

    private static String getAnalyticsEventName() {
        return ANALYTICS_ACTIVITY_NAME.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_NAME;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so storage that is absent or mounted
     * read-only makes this false and setTrackAsSound refuses to continue.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio222236_activity_title);
    }

    /**
     * Turns a sound type into its label for toasts; only 1, 2 and 4 are valid, matching the values
     * setTrackAsSound receives, and anything else throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a device reporting
     * PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the share text for a track as the title followed by a bracketed list of album, artist
     * and year, in that order, skipping empty parts. Example: title "Song", no album, artist
     * "Ann", year "1999" gives "Song (Ann, 1999)". A null track yields an empty description, but
     * the result always passes through the listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        String describeTrack = "";
        if (track != null) {
            String title = track.title;
            // With no title the URI alone is used; if the URI is empty too, the description stays
            // empty.
            if (title == null || title.length() <= 0) {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    describeTrack = track.uri;
                }
            } else {
                String str;
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The brackets are added only when at least one of the three parts exists, so a
                // bare title stays "Song" rather than "Song ()".
                if (haveAlbum || haveArtist || haveYear) {
                    str = title + " (";
                    if (haveAlbum) {
                        str = str + album;
                        if (haveArtist) {
                            str = str + ", " + artist;
                        }
                        if (haveYear) {
                            str = str + ", " + year;
                        }
                    } else if (haveArtist) {
                        str = str + artist;
                        if (haveYear) {
                            str = str + ", " + year;
                        }
                    } else if (haveYear) {
                        str = str + year;
                    }
                    str = str + ")";
                } else {
                    str = title;
                }
                // When the item asks for its URI to be shown, the URI is appended after a single
                // space, or on its own when the text so far is empty.
                if (track.isUriShown()) {
                    if (str.length() > 0) {
                        str = str + " ";
                    }
                    str = str + track.uri;
                }
                describeTrack = str;
            }
        }
        return getString(R.string.listening_to, describeTrack);
    }

    /**
     * When the refresh item exists its action view is expanded at once and the deferred flag is
     * cleared, so onCreateOptionsMenu does not start it a second time.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshInProgress = false;
        } else {
            // The menu item is not there yet; start once the options menu is created.
            this.refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even when the menu item is missing, which also cancels a start that was
     * waiting for onCreateOptionsMenu.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Settings.System.canWrite exists from API 23; on older versions the permission to write
     * settings is granted at install, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Remembers the request so onActivityResult can resume it after the user returns from the
     * system settings screen opened with request code 50.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; any other button, like
                            // cancelling the dialog, drops the pending request by resetting both
                            // fields to -1.
                            case -1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this
                                // application's own entry.
                                intent.setData(Uri.parse("package:com.galrara.ritmo957cubaton"));
                                Radio222236.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Radio222236.this.pendingRingtoneType = -1;
                                Radio222236.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio222236.this.pendingRingtoneType = -1;
                        Radio222236.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Each click listener passed here tells the buttons apart by its which argument, since the
     * same one goes to both builder calls; dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(onClickListener).b(onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * ringtoneType here is the menu code 1, 2 or 3, and 3 (alarm) becomes sound type 4 only when
     * setTrackAsSound is called. The menu code doubles as the permission request code so
     * onRequestPermissionsResult can finish the job after the system prompt.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when storage writing is already
        // allowed; any other value starts the permission flow instead of acting now.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, the user first sees an explanation,
            // and the system prompt follows only after the positive button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                // pendingRingtoneType was set to ringtoneType at the top of the
                                // method, so this request code is the same menu code as in the
                                // direct request below.
                                ActivityCompat.requestPermissions(Radio222236.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio222236.this.pendingRingtoneType);
                                return;
                            default:
                                Radio222236.this.pendingRingtoneType = -1;
                                Radio222236.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio222236.this.pendingRingtoneType = -1;
                        Radio222236.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Permission is already granted, so the sound is set at once; an unknown code does
            // nothing, and the pending fields are cleared in every case.
            switch (ringtoneType) {
                case 1:
                    setTrackAsSound(trackIndex, 1);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, 2);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, 4);
                    break;
            }
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * The stored mode is used when one was saved. Otherwise the playlist's order, then the
     * service's order, then SEQUENTIAL.
     */
    private Playlist.PlaylistOrder getPlaylistMode() {
        Playlist.PlaylistOrder playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        // Stored modes are written by setShuffleMode as enum names; a string that is not a
        // constant name makes valueOf throw IllegalArgumentException.
        String storedMode = prefs != null ? prefs.getString(STATE_PREFS_PLAYLIST_MODE, null) : null;
        if (storedMode != null) {
            playlistMode = Playlist.PlaylistOrder.valueOf(storedMode);
        }
        if (playlistMode != null) {
            return playlistMode;
        }
        // Without a stored mode the activity's playlist decides first, then the order the service
        // reports.
        if (this.playlist != null) {
            return this.playlist.order;
        }
        if (this.audioService != null) {
            return this.audioService.getPlaylistOrder();
        }
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * True only when both objects exist and the service holds a playlist that isSameAs this one;
     * updatePlaybackUi and the audio receiver rely on it so another screen's playback does not
     * drive this one.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void restoreListPosition() {
        // Mode 0 is MODE_PRIVATE; with no saved index the list scrolls to position 0. It runs
        // after every adapter update in refreshPlaylistView.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_AUDIO_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, for example a single row taller than the screen; that case is
            // saved as 0.
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_AUDIO_LIST_INDEX, firstVisible);
                    // Player state and current index are saved only when a playlist exists; commit
                    // writes synchronously before the method returns.
                    if (this.playlist != null) {
                        editor.putString(STATE_AUDIO_PLAYER_STATE, this.playlist.playerState.name());
                        editor.putInt(STATE_AUDIO_TRACK_INDEX, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // Nothing changes while the service is unbound or plays another playlist, so the controls
        // keep their previous state.
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.isActive()) {
                String name;
                // The title is refreshed from the service only when the view reference is null,
                // which is the case after playTrackAt and onStop clear it.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getCurrentTitle());
                }
                int position = this.audioService.getPosition();
                // The service reports -1 when it has no position; that shows as "0:00".
                if (position != -1) {
                    name = TimeFormatter.format(position);
                } else {
                    name = "0:00";
                }
                setCurrentTimeText(name);
                // Removing the ticker before posting keeps a single pending tick, so repeated
                // calls do not speed up the once-a-second update.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressTicker);
                    this.currentTimeView.postDelayed(this.progressTicker, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only while this playlist is the one playing; playing another
        // playlist leaves the play button visible.
        boolean showPauseButton = isPlaying && isPlaylistPlaying();
        // Button lookups are lazy because the controls come from the inflated ViewStub and may be
        // absent.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton == null) {
            return;
        }
        if (showPauseButton) {
            this.pauseButton.setVisibility(View.VISIBLE);
        } else {
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view is missing; it is saved across restarts and
        // compared with the no_track placeholder by the audio receiver.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Sets the order on the activity's playlist and on whatever playlist the service holds, then
     * stores the mode name so getPlaylistMode returns it later. A null or empty message changes
     * the mode silently, as the options menu does; the shuffle indicator passes a message to
     * confirm the change.
     */
    private void setShuffleMode(Playlist.PlaylistOrder shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.order = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.order = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATE_PREFS_PLAYLIST_MODE, shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int itemAccentColor) {

        // -1 means no swatch color; the controls bar then keeps its layout background, while the
        // accent color is still applied below.
        if (toolbarColor!=-1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
            applyToolbarTheme(itemAccentColor);
    }

    private void applyToolbarTheme(int itemAccentColor) {
        // An accent of -1 asks for the text color of the toolbar_theme style; when that attribute
        // does not resolve (0), accentColor keeps its current value, at first its field default.
        if (itemAccentColor == -1) {
            int customFlavor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (customFlavor != 0) {
                itemAccentColor = ThemeUtils.getTextColor(ThemeUtils.getStyle(this, customFlavor));
                this.accentColor = itemAccentColor;
            }
        } else {
            this.accentColor = itemAccentColor;
        }
        // secondaryColor starts as the accent and is replaced by the theme's accent color only
        // when the toolbar_theme attribute resolves.
        this.secondaryColor = this.accentColor;
        int customFlavor = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (customFlavor != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getStyle(this, customFlavor), this.accentColor);
        }
        // SRC_IN paints each icon solid in the accent color while keeping its shape; the stop
        // icon, title and elapsed time are tinted the same way below.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Mode 0 is MODE_PRIVATE; this named file is separate from the one getPreferences returns
        // for the list position.
        return getSharedPreferences(STATE_PREFS_AUDIO, 0);
    }

    /**
     * Applies the mode to the service and to the activity's playlist and stores its name; as with
     * shuffle, a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATE_PREFS_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index with an item, not a
     * live stream, and phone service when the type is 1; the first failure shows a long toast
     * (duration 1 is Toast.LENGTH_LONG) and stops. When all pass, SetRingtoneService receives the
     * item, the playlist folder and the sound type, and its answer comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(ringtoneType)}), 1).show();
                        return;
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        // Type 1 is the ringtone type, which needs telephony; notification and
                        // alarm sounds skip this check.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(ringtoneType)}), 1).show();
    }

    private void savePlaylistToFile() {
        // The playlist travels through the manager's static current-playlist slot, so it is set
        // before the service starts; completion comes back as PLAYLIST_SAVED.
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.action.SAVE", null, this, Radio222236_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222236_playlist.json");
        Radio222236_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Moves the playlist cursor first, even with no service bound, so the list reflects the
     * choice. The item is read through the adapter, so an adapter must already be set; with no
     * item or no service nothing plays, otherwise the service gets this playlist and a play intent
     * with the index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the view reference makes the next updatePlaybackUi reload the title from
            // the service.
            this.trackTitleView = null;
            // If not bound yet, the same intent is bound with flag 1 (BIND_AUTO_CREATE);
            // bindRequested stops onStart from binding a second time, and onServiceConnected
            // updates the UI when the bind completes.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, 1);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; duration 0 is Toast.LENGTH_SHORT.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Asks the manager to read the saved playlist file with the given age limit in milliseconds;
     * 86400000 is 24 hours. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.action.LOAD", null, this, Radio222236_PlaylistManager.class);
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222236_playlist.json");
        intent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll position.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio222236));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        restoreListPosition();
        if (this.playlist != null) {
            if (this.audioService != null) {
                // An explicit track from the launching intent wins over the generic auto-play
                // flag. Playback starts only when the service is stopped, or paused on a different
                // playlist, so a running track of this list is not restarted.
                if (this.pendingAutoPlayTrack >= 0) {
                    boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(this.pendingAutoPlayTrack);
                    }
                    // Cleared whether or not it played, so the intent's track is tried only once
                    // here; without a service both flags are left for onServiceConnected.
                    this.pendingAutoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistsMatch)) {
                        playTrackAt(0);
                    }
                } else { return; }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Builds an empty playlist with the same key, source, repeat and owner as the direct build in
     * onCreate, leaves it in the manager's static slot, and asks the manager to fill it from the
     * four resource arrays and save it to the JSON file. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio222236_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same key string as the in-process build in onCreate.
        builder.key = "Radio222236/radio_playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.order = getPlaylistMode();
        builder.repeat = Playlist.RepeatMode.OFF;
        builder.ownerClass = getClass().getName();
        Radio222236_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILES_RES_ID", R.array.Radio222236_track_files);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio222236_track_titles);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio222236_track_descriptions);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio222236_track_types);
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "Radio222236_playlist.json");
        expandIntent.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    // Matches the loaded playlist with the one the audio service holds and hands it over to the service.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service is unbound or no playlist arrived. Callers assign the new
        // playlist to the playlist field first, so the equals check below compares the service's
        // playlist with the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // A service playlist that is neither equal to nor isSameAs the new one belongs
                // elsewhere, and the method returns without handing anything over.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's cursor is trusted only while it still points at the item the
                    // service is playing; otherwise the playing item is searched in the new
                    // playlist, first as an item and then by file URI. Example: the service cursor
                    // is 2 but the playing item sits at 4 in the new list, so the new cursor
                    // becomes 4.
                    int matchIndex = servicePlaylist.getCurrentIndex();
                    if (matchIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(matchIndex), this.audioService.getCurrentItem())) {
                        AudioItem syncItem = this.audioService.getCurrentItem();
                        if (syncItem != null) {
                            matchIndex = newPlaylist.indexOf(syncItem);
                            if (matchIndex == -1) {
                                matchIndex = newPlaylist.indexOfFile(syncItem.uri);
                            }
                        } else {
                            matchIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's cursor as it was.
                    if (newPlaylist.isValidIndex(matchIndex)) {
                        newPlaylist.setCurrentIndex(matchIndex);
                    }
                }
                // Copying the playback state lets the new playlist report the same playing or
                // paused state the service has.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, in which case the new playlist
            // is handed over unchanged.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private boolean isCachedFilePresent(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the cache service maps that name to.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Binding callbacks for AudioService; onServiceConnected is where pending auto-play runs when
     * the playlist was ready before the bind finished.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service object; serviceBound tells onStop that an unbind is
            // due.
            Radio222236.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
            Radio222236.this.serviceBound = true;
            Radio222236.this.updatePlaybackUi();
            // A paused track of this playlist restarts the blinking elapsed time right after
            // binding.
            if (Radio222236.this.audioService != null && Radio222236.this.isPlaylistPlaying() && Radio222236.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio222236.this.blinkTask != null) {
                    Radio222236.this.blinkTask.start();
                }
            }
            Playlist servicePlaylist;
            if (Radio222236.this.playlist != null && Radio222236.this.audioService != null) {
                servicePlaylist = Radio222236.this.audioService.getPlaylist();
                // An empty service playlist is treated like none and receives this activity's
                // playlist, without auto-start.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    Radio222236.this.audioService.setPlaylist(Radio222236.this.playlist);
                    Radio222236.this.audioService.playerType = 3;
                    Radio222236.this.audioService.setAutoStart(false);
                } else if (Radio222236.this.playlist.isSameAs(servicePlaylist)) {
                    // When the service already holds the same playlist, its instance is adopted so
                    // the cursor and state shown match what is playing, and the adapter switches
                    // to it.
                    Radio222236.this.playlist = servicePlaylist;
                    Radio222236.this.audioService.playerType = 3;
                    Radio222236.this.audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio222236.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Pending auto-play is handled here as well because refreshPlaylistView can run
                // before the service is bound; unlike there, it plays without checking whether the
                // service is busy.
                if (Radio222236.this.pendingAutoPlayTrack >= 0) {
                    Radio222236.this.playTrackAt(Radio222236.this.pendingAutoPlayTrack);
                    Radio222236.this.pendingAutoPlayTrack = -1;
                    Radio222236.this.autoPlayPending = false;
                } else if (Radio222236.this.autoPlayPending) {
                    Radio222236.this.playTrackAt(0);
                    Radio222236.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps its reference until onDestroy clears it.
            Radio222236.this.serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // On connect the cache service is pointed at its data file and asked to load this
            // screen's own cache file.
            Radio222236.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Radio222236.this.cacheBound = true;
            Radio222236.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio222236.this.audioCacheService.requestCacheLoad("Radio222236_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio222236.this.cacheBound = false;
            Radio222236.this.pendingServiceRef = null;
        }
    };

    /**
     * lastBadHtml holds the last URI whose stream info came back null, so onPrepareDialog skips a
     * new fetch for that same stream; any other non-null URI counts as new.
     */
    private boolean isNewStatusHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Called from the stream task's listener, so the UI work is posted to handler, which belongs
     * to the main thread because it was created with the activity.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing the task and pending item marks the fetch as finished, so onSaveInstanceState
        // no longer saves a pending item.
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog from onCreateDialog; removing it rather than
                    // dismissing lets a later showDialog(3) create a fresh one.
                    Radio222236.this.removeDialog(3);
                    String description;
                    // No info, or the StreamInfo.empty() instance (compared by reference), shows
                    // just the item title with no stream section.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (streamInfo.getStreamTitle().length() > 0) {
                            // Example: item title "Radio X" and stream title "Song A" give "Radio
                            // X", a blank line, then "Song A".
                            Radio222236.this.trackInfoTitle = item.title + separator + separator + streamInfo.getStreamTitle();
                        } else {
                            Radio222236.this.trackInfoTitle = item.title;
                        }
                        // online is non-zero for a stream reported online; the lines list status,
                        // current and unique listeners, peak, maximum and bitrate, each on its own
                        // line.
                        description = Radio222236.this.getString(streamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Radio222236.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + separator + Radio222236.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + separator + Radio222236.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + separator + Radio222236.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    } else {
                        Radio222236.this.trackInfoTitle = item.title;
                        description = "";
                    }
                    // Album, artist and year are blanked so onPrepareDialog hides those sections
                    // for a stream.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; onPrepareDialog copies the trackInfo
                    // fields into its views each time it is shown.
                    Radio222236.this.showDialog(2);
                    Radio222236.this.isNewStatusHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Local copy of the saved dialog flag, also set when a track-info fetch was in progress,
        // used below to pick the playlist age limit.
        boolean showingTrackInfo = false;
        super.onCreate(savedInstanceState);
        this.localBroadcasts = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio222236_activity_title);
        // Inflates the radio controls into the stub; an inflated id of -1 (View.NO_ID) keeps the
        // id from the inflated layout, and a failed inflate hides the stub (8 is View.GONE).
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
            }
        }
        // The activity handles clicks for play, pause and stop itself; a button missing from the
        // layout is skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler view, since it is used without a null check; fixed
        // size tells RecyclerView that item changes do not change its own size.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Restores the fields written by onSaveInstanceState, using the same keys; a saved pending
        // item means a track-info fetch was cut short.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The spinner and refresh-item flags come back so onCreateOptionsMenu can restore
            // them.
            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so rotating the screen does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            this.pendingAutoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        this.autoPlayPending = false;
        // If the manager is idle, the playlist is either loaded from its saved file, for expanded
        // playlists, or built here from resource arrays and shown at once.
        if (!Radio222236_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222236_track_types, R.array.Radio222236_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Age limit 0 when a track info dialog was showing or being fetched, otherwise
                // 86400000 ms, which is 24 hours.
                loadPlaylist((showingTrackInfo || this.showingTrackInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio222236/radio_playlist_38";
                // addTracks fills the builder from the file, title, description and type arrays;
                // its return value is configured and built.
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio222236_track_files, R.array.Radio222236_track_titles, R.array.Radio222236_track_descriptions, R.array.Radio222236_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.order = getPlaylistMode();
                resourceBuilder.repeat = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClass = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is busy, its broadcast delivers the playlist later; the flags are
            // computed only on a fresh start because a restored instance already read them from
            // the bundle.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.wasExpanded(this, R.array.Radio222236_track_types, R.array.Radio222236_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio222236_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the accent from the theme until the swatch supplies
        // one.
        applyToolbarTheme(-1);
    }


    @Override
    public void onPause() {
        // Saving the scroll position here stores it on every pause, including before rotation.
        super.onPause();
        saveListPosition();
        // Resets the flag that onRetainCustomNonConfigurationInstance sets.
        this.retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        int scrollY;
        super.onSaveInstanceState(outState);
        // A fetch still in progress is saved as a Parcelable so the restored activity knows the
        // track-info request was pending.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the info dialog is showing; otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                this.trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // playerType is reloaded from preferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested guards against a second bind while one started here or in playTrackAt
        // still waits for its connection; flag 1 is BIND_AUTO_CREATE.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.galrara.ritmo957cubaton.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }
        // Each receiver is registered once and set to null in onStop, so a start after a stop
        // registers it again; LocalBroadcastManager keeps these broadcasts inside the app process.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED");
            filter.addAction("com.galrara.ritmo957cubaton.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcasts.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.galrara.ritmo957cubaton.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcasts.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcasts.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Refreshes the controls in case playback changed while the activity was stopped, using
        // the service if it is already bound.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expanded playlist is written back to its file unless the manager is already saving or
        // expanding.
        if (this.playlistExpandable && !Radio222236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // A running cache sync is cancelled with interruption allowed and its reference dropped.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both bind flags are reset when the service was bound, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcasts.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Stops the once-a-second ticker; the cached views are dropped and looked up again after
        // the next start.
        if (this.currentTimeView != null) this.currentTimeView.removeCallbacks(this.progressTicker);
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the spinner and clears its deferred-start flag.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // blinkTask is created with the activity, so it is stopped without a null check; the
        // running info task is cancelled and references to in-flight work are dropped.
        blinkTask.stop();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced on restart: an EXPANDED status triggers a new
        // expansion, a SAVED status a load with the 24-hour limit, and any other status leaves the
        // playlist as it is.
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Radio222236_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so sharing sits on the toolbar with its icon;
        // otherwise the share item is removed.
        if (this.shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only when needRefresh is set; a spinner start that came before
        // the menu existed is replayed here, and refreshMenuItem is nulled otherwise so the
        // spinner methods skip it.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode;
        Playlist.PlaylistOrder playlistOrder;
        String description;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.share:
                description = "";
                // The service's current title wins while it is active, except for the no_track
                // placeholder, and its item URI is appended when the item wants it shown.
                // Otherwise the playlist's current track is described, and if the text is still
                // empty the station's default title fills in.
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getCurrentTitle();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (!(item2 == null || !item2.isUriShown())) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + item2.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    description = describeTrack(this.playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, DefaultTitles.getTitle(this, this.stationId));
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act only with a playlist; without one handled stays false and the
                // item goes to the superclass.
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_on:
                // Shuffle entries change the mode but leave handled false, so the superclass also
                // sees the item.
                playlistOrder = Playlist.PlaylistOrder.SHUFFLE;
                setShuffleMode(playlistOrder, null);
                break;
            case R.id.shuffle_mode_off:
                playlistOrder = Playlist.PlaylistOrder.SEQUENTIAL;
                setShuffleMode(playlistOrder, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Track index sent with play when there is no playlist.
        int id = 0;
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play:
                    // Play hands this playlist to the service and starts at the playlist's current
                    // index; with no service bound the click does nothing.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        if (this.playlist != null) {
                            id = this.playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", id);
                        intent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;

                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only when it plays this playlist;
                    // otherwise only the playlist's cursor moves and the rows are redrawn, with
                    // nothing played.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.playPrevious();
                        RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter playlistAdapter = this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle indicator toggles against getPlaylistMode, so a stored mode
                    // decides the next state even before a playlist exists.
                    if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    // No playlist counts as OFF; the indicator cycles OFF, ONE_TRACK, ALL_TRACKS
                    // and back to OFF, toasting each new mode.
                    Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }

        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. Permission is checked
        // again on return instead of relying on the result code; when granted and both pending
        // values are set, the flow continues with the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRingtoneType == -1 || this.pendingTrackIndex == -1)) {
                    setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the menu codes 1, 2 and 3 from setRingtoneWithPermission; a grant
        // result of 0 is PERMISSION_GRANTED, and code 3 maps to alarm sound type 4.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including for codes passed to the
        // superclass.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes the pair. An
        // invalid position or missing playlist adds nothing.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both the feature flag and telephony, matching the check in
            // setTrackAsSound.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // Item id -1 is not a track position, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        // Track info stores the item as pending and shows the progress dialog; onPrepareDialog for
        // dialog 3 starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                audioItem = this.playlist.getItem(trackIndex);
                if (audioItem != null) {
                    this.pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        boolean logEvent = false;
        Intent shareIntent = null;
        Intent serviceIntent;
        boolean isCurrent;
        switch (groupId) {
            // Sound entries first need the system-settings write permission; once it is there,
            // setRingtoneWithPermission checks storage permission and sets the sound.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the track description, or the station's default title when it comes out
            // empty; a missing playlist or item shows a toast instead of sharing.
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, DefaultTitles.getTitle(this, this.stationId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Groups 11 to 19 are not added by onCreateTrackContextMenu and act on a track's
            // cache; 11 downloads a cacheable, non-live track and plays it when the download ends.
            case 11:
                if (this.playlist != null) {
                    AudioItem track = this.playlist.getItem(trackIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {

                        // Two separate request codes keep the play PendingIntent and the nested
                        // playlist-load PendingIntent apart; the play intent carries the index,
                        // player type, playlist id, the manager's action prefix and the title.
                        int playRequestCode = RequestCodes.next();
                        Playlist queue = this.playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.galrara.ritmo957cubaton.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 3);
                        if (queue != null) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_ID", queue.id);
                        }
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_MANAGER_PREFIX", Radio222236_PlaylistManager.getActionPrefix());
                        if (!(title == null || title.isEmpty())) {
                            playIntent.putExtra("com.galrara.ritmo957cubaton.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio222236_PlaylistManager.createLoadIntent(this, "Radio222236_playlist.json");
                        playIntent.putExtra("com.galrara.ritmo957cubaton.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        // If no PendingIntent could be made, a toast reports that the audio
                        // service cannot start and nothing is downloaded.
                        if (pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            break;
                        }
                        // A bound cache service downloads directly; otherwise a DOWNLOAD intent
                        // with auto-play on and the play intent starts the cache service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadItem(track.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(downloadIntent);
                        }
                        logEvent = true;
                    }
                }
                break;
            // 12 only downloads, with auto-play off; the same cacheable and non-live checks apply.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            serviceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:
                // 13 cancels a download and needs a bound cache service.
                if (!(this.playlist == null || this.audioCacheService == null)) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // 14 and 15 both play the chosen track.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                logEvent = true;
                break;
            case 16:
                // 16 pauses and 17 stops, each only when the chosen row is the current track of
                // the playlist the service is playing.
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(trackIndex))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (!(this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(trackIndex))) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                if (!(this.audioService == null || this.playlist == null)) {
                    // 18 resets: for the playing track it resets playback and zeroes the cached
                    // size; for another track it only zeroes the size, and only with a bound cache
                    // service. The rows are redrawn when either happened.
                    isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getFileName(trackIndex), 0);
                        }
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getFileName(trackIndex), 0);
                        isCurrent = true;
                    }
                    if (isCurrent) {
                        RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // 19 deletes the cached copy, through the bound service or by starting it
                        // with a DELETE intent.
                        if (this.audioCacheService == null) {
                            serviceIntent = new Intent("com.galrara.ritmo957cubaton.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.galrara.ritmo957cubaton.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            this.audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids used by showDialog: 2 is the track info dialog and 3 the progress dialog
        // shown while track info is fetched.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).a().setView(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the dialog by button or back clears the flag, so it is not saved
                        // as showing.
                        Radio222236.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio222236.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next showDialog(3) builds a new one and onPrepareDialog
                        // starts a new fetch.
                        if (Radio222236.this.trackInfoTask != null) {
                            Radio222236.this.trackInfoTask.cancel(true);
                            Radio222236.this.trackInfoTask = null;
                            Radio222236.this.pendingTrackItem = null;
                            Radio222236.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so the views are refilled from the trackInfo
        // fields each time the dialog appears.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View none;
                TextView textView;
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView2 != null) {
                    textView = textView2;
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section has a heading, a divider line and a text; all three are hidden (8
                // is View.GONE) when the value is empty and shown (0 is View.VISIBLE) otherwise.
                // The album, year, stream and description sections below follow the same pattern.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoAlbum);
                        textView2.setVisibility(0);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (line != null) {
                        line.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (line != null) {
                        line.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoYear);
                        textView2.setVisibility(0);
                    }
                }
                none = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                heading = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (none != null) {
                        none.setVisibility(8);
                    }
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                } else {
                    if (none != null) {
                        none.setVisibility(0);
                    }
                    if (heading != null) {
                        heading.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoShoutcast);
                        textView2.setVisibility(0);
                    }
                }
                none = this.trackInfoView.findViewById(R.id.description_heading);
                heading = this.trackInfoView.findViewById(R.id.description_line);
                textView2 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (none != null) {
                        none.setVisibility(8);
                    }
                    if (heading != null) {
                        heading.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                        return;
                    }
                    return;
                }
                if (none != null) {
                    none.setVisibility(0);
                }
                if (heading != null) {
                    heading.setVisibility(0);
                }
                if (textView2 != null) {
                    textView2.setText(this.trackInfoDescription);
                    textView2.setVisibility(0);
                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // dialog is laid out; this happens only when a description is present.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio222236.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            // Dialog 3 starts the info fetch for pendingTrackItem; without one it only removes
            // itself and toasts an error.
            if (this.pendingTrackItem != null) {
                // Live streams fetch stream info unless the same URI failed last time, in which
                // case showTrackInfo gets StreamInfo.empty() without a fetch.
                if (this.pendingTrackItem.type.isLiveStream()) {
                    if (isNewStatusHtml(this.pendingTrackItem.uri)) {
                        final AudioItem trackItem = this.pendingTrackItem;
                        this.pendingTrackItem = trackItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(StreamInfo streamInfo) {
                                String html = trackItem.uri;
                                // A null result records the URI, so the next request for this
                                // stream skips the fetch.
                                if (streamInfo == null && html != null) {
                                    Radio222236.this.lastBadHtml = html;
                                }
                                Radio222236.this.showTrackInfo(trackItem, streamInfo);
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(this.pendingTrackItem, StreamInfo.empty());
                    return;
                }
                // Files use one listener for both task kinds: it fills album, artist and year from
                // the result, takes the description from the item, and posts the dialog swap to
                // the main thread.
                final AudioItem trackItem = this.pendingTrackItem;
                this.pendingTrackItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoReady(StreamInfo trackInfo) {
                        // The task reports a file it cannot read as no info.
                        if (trackInfo == null) {
                            onError(null);
                            return;
                        }
                        Radio222236.this.trackInfoTask = null;
                        Radio222236.this.pendingTrackItem = null;
                        Radio222236.this.trackInfoTitle = trackItem.title;
                        String album = trackInfo.album;
                        String artist = trackInfo.artist;
                        String year = trackInfo.year;
                        String comment = "";
                        String lyrics = trackItem.description;
                        Radio222236.this.trackInfoAlbum = (album != null && album.length() > 0) ? album : "";
                        Radio222236.this.trackInfoArtist = (artist != null && artist.length() > 0) ? artist : "";
                        Radio222236.this.trackInfoYear = (year != null && year.length() > 0) ? year : "";
                        // comment is always empty here, so the stream section stays hidden for
                        // files.
                        Radio222236.this.trackInfoShoutcast = (comment != null && comment.length() > 0) ? comment : "";
                        Radio222236.this.trackInfoDescription = (lyrics != null && lyrics.length() > 0) ? lyrics : "";
                        Radio222236.this.trackInfoScrollY = 0;
                        Radio222236.this.showingTrackInfo = true;
                        if (Radio222236.this.handler != null) {
                            Radio222236.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio222236.this.removeDialog(3);
                                    Radio222236.this.showDialog(2);
                                }
                            });
                        }
                    }

                    // On error the pending state is dropped and, on the main thread, the progress
                    // dialog is removed and an error toast shown.
                    public void onError(Exception e) {
                        Radio222236.this.trackInfoTask = null;
                        Radio222236.this.pendingTrackItem = null;
                        if (Radio222236.this.handler != null) {
                            Radio222236.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio222236.this.removeDialog(3);
                                    Toast.makeText(Radio222236.this, R.string.error_unable_to_get_track_information, 1).show();
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the app's assets, prefixed with the playlist folder
                // when it is set: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                if (this.pendingTrackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String name = this.pendingTrackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            name = folder + "/" + name;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio222236.this.removeDialog(3);
                                    Toast.makeText(Radio222236.this, R.string.error_unable_to_load_track, 1).show();
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Any other track has its URI handed to HtmlInfoTask with the same listener.
                HtmlInfoTask htmlTask = new HtmlInfoTask(listener);
                this.trackInfoTask = htmlTask;
                htmlTask.execute(new String[]{this.pendingTrackItem.uri});
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio222236.this.removeDialog(3);
                        Toast.makeText(Radio222236.this, R.string.error_unable_to_get_track_information, 1).show();
                    }
                });
            }
        }
    }

    // Toggles the elapsed-time text on and off while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility, so the elapsed time shows on one tick and hides on the
            // next; the state handlers set it back to VISIBLE when they stop blinking.
            if (currentTimeView!=null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Set by the connection callbacks; audioService stays non-null after a disconnect until
     * onDestroy clears it.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    /**
     * Tint used until applyToolbarTheme resolves a theme or swatch color.
     */
    private int accentColor = -536870913;
    private boolean alarmEnabled = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * Asks refreshPlaylistView and onServiceConnected to start track 0; onCreate sets it false.
     */
    private boolean autoPlayPending;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    private TextView currentTimeView;
    /**
     * volatile, so a value written by a task callback is seen by later reads on any thread.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager localBroadcasts;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Replaced on each onStart by the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    private ImageButton stopButton;
    /**
     * Passed to DefaultTitles when the share text would otherwise be empty.
     */
    int stationId = -1;
    protected RecyclerView recyclerView;
    private boolean ringtoneEnabled = false;
    private SetRingtoneReceiver ringtoneReceiver;

    private boolean needRefresh;

    private boolean notificationEnabled = false;
    /**
     * -1 in both fields means no ringtone request is waiting for a permission answer.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlaylistLoader pendingServiceRef;
    /**
     * Track index from the launching intent waiting for auto-play, or -1 for none.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * The playlist shown in the list; manager broadcasts replace it, and onServiceConnected swaps
     * in the service's instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the playlist comes from the manager's file rather than the direct build in
     * onCreate; it sets needRefresh there and drives saving in onStop and re-syncing in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Non-null only while the menu has a refresh item; startRefreshProgress and
     * stopRefreshProgress skip it otherwise.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner start waiting for onCreateOptionsMenu; it is also kept across restarts in the
     * bundle.
     */
    private boolean refreshInProgress;
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Looked up only when a Stopped state arrives, and dropped in onStop.
     */
    private SeekBar seekBar;
    private Toast toast = null;
    private boolean titleBlinkVisible = false;
    /**
     * Updates the seek bar and elapsed time from the service and reposts itself every 1000 ms
     * while playing, on the seek bar when it exists and on the time view otherwise.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService!=null) {
                if (seekBar!=null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio222236.this.progressTicker, 1000L);
                    }
                } else {
                    int position=audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(Radio222236.this.progressTicker, 1000L);
                    }
                }
            }
        }
    };



    private TextView trackTitleView;
    /**
     * Created with the activity on the main thread, so runnables posted by task callbacks run
     * there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    private int secondaryColor = -536870913;

    private String statusText;
    /**
     * Contents of the track info dialog, written by the fetch callbacks and saved across restarts;
     * trackInfoScrollY is the dialog's vertical scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;

    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Track whose info is being fetched; non-null while dialog 3 waits for a result.
     */
    AudioItem pendingTrackItem;

    private View trackInfoView;


    /**
     * The running info task, kept so the progress dialog or onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog should be shown; its saved value also picks the age limit
     * for loading the playlist in onCreate.
     */
    boolean showingTrackInfo;

    private boolean retainingInstance;

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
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
     * Receives the manager's results: a loaded or expanded playlist replaces the current one, a
     * missing file starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one that isSameAs the old one, meaning the new playlist should go to
                // the service.
                boolean playlistPlaying = audioService!=null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio222236_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Loaded playlists always start with repeat OFF and the order from
                    // getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back to the file right away.
                    savePlaylistToFile();

                    if (playlistPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused track of this playlist resumes blinking after the reload.
                    if (!(audioService == null || !isPlaylistPlaying() || audioService.getPlaybackState() != AudioService.PlaybackState.Paused || blinkTask == null)) {
                        blinkTask.start();
                    }
                }
            } else if ("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same test as for a loaded playlist; no save follows here because the expand
                // request already asked the manager to save after expanding.
                boolean playlistPlaying = audioService!=null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaylistOrder playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio222236_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.order = playlistMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    if (playlistPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when no playlist was delivered.
                stopRefreshProgress();
            } else if ("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.galrara.ritmo957cubaton.Radio222236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING is acted on, by
                // stopping the spinner.
                String statusStr = intent.getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status= PlaylistStatus.valueOf(statusStr);
                    switch (status){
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
     * Mirrors the service's broadcasts in the controls, but only while the service plays this
     * playlist; every broadcast is ignored otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.galrara.ritmo957cubaton.broadcast.STATE_CHANGED".equals(action)) {
                    // The service must send a state extra with each STATE_CHANGED broadcast, since
                    // valueOf below throws for a null or unknown name.
                    String state = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.STATE");
                    intent.getIntExtra("com.galrara.ritmo957cubaton.extra.PLAYER_TYPE", 0);

                    // The state extra is read as a AudioService.PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button at once, stops
                        // blinking and resets progress to zero.
                        case Preparing:
                            if (audioService!=null) {
                                setTrackTitle(audioService.getCurrentTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask!=null && currentTimeView!=null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar!=null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:

                            // Playing refreshes the controls, which also starts the once-a-second
                            // ticker.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTask!=null && currentTimeView!=null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts the blinking elapsed time.
                        case Paused:

                            updatePlayPauseButtons(false);
                            if (blinkTask!=null) {
                                blinkTask.start();
                            }
                            break;
                        // Stopped resets seek bar and time, shows play, and clears the title
                        // unless it already shows the no_track placeholder.
                        case Stopped:
                            if (seekBar==null) {
                                seekBar=(SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar!=null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask!=null && currentTimeView!=null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText!=null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws the rows so per-track indicators follow the
                    // service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.galrara.ritmo957cubaton.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar!=null) {
                        // A broadcast without the position extra counts as position 0.
                        int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.galrara.ritmo957cubaton.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.galrara.ritmo957cubaton.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; real text is blanked while
                    // stopped if a title other than the placeholder is showing.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.galrara.ritmo957cubaton.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.galrara.ritmo957cubaton.broadcast.ERROR".equals(action)) {
                    // Error messages from the service replace the track title.
                    String msg = intent.getStringExtra("com.galrara.ritmo957cubaton.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    // Brings the audio cache entries in line with the playlist and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services are read; it must be set before the task runs,
         * since doInBackground dereferences it.
         */
        Radio222236 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the main thread and only reads and updates cache entries; the list redraw waits
         * for onPostExecute.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // canOfflineCache needs readable storage and canOnlineCache a network connection;
                // both are read once per run.
                boolean canOfflineCache = NetworkState.isStorageReadable();
                boolean canOnlineCache = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only a track of this playlist can be active: when the service plays another
                    // playlist, the compared item is AudioItem.empty().
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            boolean songActive = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                // A finished entry whose file is gone, or whose storage cannot be
                                // read, is marked unfinished.
                                if (cacheItem.finished) {
                                    if (!(canOfflineCache && activity.isCachedFilePresent(cacheItem.file))) {
                                        activity.audioCacheService.setItemFinished(itemKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unfinished entry becomes finished when its
                                    // file exists, otherwise it is reset to NONE.
                                    if (canOfflineCache && activity.isCachedFilePresent(cacheItem.file)) {
                                        activity.audioCacheService.setItemFinished(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued entry is restarted while online if the track is
                                // cacheable and not live; a PLAYING or STREAMING entry for a track
                                // that is not the active one of this playlist is set to STOPPED.
                                if (canOnlineCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !songActive)) {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active track then takes its live state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused.
                            if (playlistPlaying && songActive) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run: a finished entry with its file
                    // present and an unfinished entry that is not DOWNLOADED are skipped, and
                    // every other cached entry is updated and marks a change.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.uri;
                            if (activity.audioCacheService.containsItem(itemKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
                                if (cacheItem.finished) {
                                    if (canOfflineCache && activity.isCachedFilePresent(cacheItem.file)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFinished(itemKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canOfflineCache && activity.isCachedFilePresent(cacheItem.file)) {
                                        activity.audioCacheService.setItemFinished(itemKey, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // true tells onPostExecute to redraw the list.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only for a run that finished uncancelled and changed something, while the
            // list still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
