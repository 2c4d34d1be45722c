/*
 * Drives the station activity as a user would, through Host, which delivers started service
 * intents and runs the main thread until it is idle. A local stream server is started before each
 * test and stopped after it. The tests cover the playback controls, the track info dialog for a
 * live stream, an unreachable stream and a file, sharing, repeat and shuffle modes, the playlist
 * manager's refresh job, and the ringtone service. Assertions read the views, the running
 * AudioService, the manager's stored status and shared preferences.
 */
package com.galrara.ritmo957cubaton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.HashMap;

import shoutcast.StreamServer;

/** The jobs of the first station, started as a user starts them. */
@RunWith(RobolectricTestRunner.class)
public class Radio222204JobsTest {
    /**
     * Loopback addresses on the test server's port; the live stream's status page is fetched from
     * this host and port.
     */
    static final String LIVE = "http://127.0.0.1:8957/stream";
    static final String JINGLE = "http://127.0.0.1:8957/jingle.mp3";

    private StreamServer server;
    private Host host;
    private Radio222204 station;

    @Before
    public void openStation() throws Exception {
        server = StreamServer.start();
        // Robolectric's media player needs media info for each source: the live stream gets one
        // hour (3600000 ms) and the jingle 30 s, both with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JINGLE), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Host is made before the launch, so bindings made while the activity starts reach its
        // single service instances.
        host = new Host();
        station = host.launch(Radio222204.class).get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * index counts the RecyclerView's children, so only rows that are laid out can be reached.
     */
    static View row(android.app.Activity station, int index) {
        return ((RecyclerView) station.findViewById(R.id.recycler)).getChildAt(index);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        station.findViewById(id).performClick();
        // host.run delivers any intents the click started and drains the main thread before the
        // test checks anything.
        host.run();
    }

    private void idleFor(int seconds) {
        // idleFor moves the main looper's clock ahead and runs work due within that time; host.run
        // then delivers what that work started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        host.run();
    }

    @Test
    public void playbackFollowsTheControls() {
        AudioService service = host.service(AudioService.class);
        // Clicking the first row plays the live stream.
        row(station, 0).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Ritmo 95.7 live", text(station.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, station.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Station jingle", text(station.getWindow().getDecorView(), R.id.track_title));
        // After three seconds of play, the elapsed time reads 0:02 or 0:03 in TimeFormatter's m:ss
        // form; both are allowed, as the last update may come just before or after the third
        // second.
        idleFor(3);
        String elapsed = text(station.getWindow().getDecorView(), R.id.time_current);
        assertTrue(elapsed, elapsed.matches("0:0[23]"));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, station.findViewById(R.id.play).getVisibility());
        // While paused, two more seconds must leave the shown position unchanged.
        idleFor(1);
        String paused = text(station.getWindow().getDecorView(), R.id.time_current);
        idleFor(2);
        assertEquals(paused, text(station.getWindow().getDecorView(), R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // The activated row marks the current track.
        assertTrue(row(station, 0).isActivated());

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop clears the title and resets the time to 0:00, which is TimeFormatter's form for
        // zero.
        assertEquals("", text(station.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(station.getWindow().getDecorView(), R.id.time_current));
    }

    /** Asks for a row's track info through its context menu and returns the info dialog's view. */
    private View trackInfo(int index) {
        // The context menu is built directly on the row, and its first item must be track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        row(station, index).createContextMenu(menu);
        assertEquals(station.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        station.onContextItemSelected(menu.getItem(0));
        // await keeps running the main thread while the info is fetched in the background, until
        // the dialog with its scroll view shows.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        // The title holds a comma; since StreamInfo.parse splits the body into at most seven
        // fields, the title survives whole.
        server.setSongTitle("Chacal - Nena, quiero");
        View info = trackInfo(0);

        // The dialog shows the track title, a blank line, then the song title from the status
        // page.
        assertEquals("Ritmo 95.7 live" + System.lineSeparator() + System.lineSeparator() + "Chacal - Nena, quiero",
                text(info, R.id.title_text));
        String stream = text(info, R.id.shoutcast_text);
        assertTrue(stream, stream.startsWith("Stream is online"));
        // These are the figures the test expects the server's status page to give.
        assertTrue(stream, stream.contains("Max listeners: 500"));
        assertTrue(stream, stream.contains("Bitrate: 128 kbps"));
        // A live stream's info has an empty artist, so that line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamThatDoesNotAnswerShowsTheTrackAlone() {
        // With the server stopped, the status page can't be read and StreamInfoTask yields null,
        // so the dialog falls back to the track's own title and description.
        server.stop();
        View info = trackInfo(0);

        assertEquals("Ritmo 95.7 live", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Cubaton around the clock", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTitleTag() {
        // Robolectric looks tags up by data source; this key is the jingle's address with an empty
        // header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(JINGLE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Ritmo Jingle 2026");
        View info = trackInfo(1);

        // The title tag follows a blank line, as a live stream's song title does.
        assertEquals("Station jingle" + System.lineSeparator() + System.lineSeparator() + "Ritmo Jingle 2026",
                text(info, R.id.title_text));
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        row(station, 0).performClick();
        host.run();
        shadowOf(station).clickMenuItem(R.id.share);

        // Share must start an ACTION_SEND activity whose text is the playing title followed by its
        // address.
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Ritmo 95.7 live " + LIVE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuModesAreKeptInTheServiceAndPreferences() {
        // A row is played first so the service holds a playlist for the modes to apply to.
        row(station, 1).performClick();
        host.run();
        shadowOf(station).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(station).clickMenuItem(R.id.shuffle_mode_on);

        Playlist playing = host.service(AudioService.class).getPlaylist();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, playing.order);
        // The modes are also stored, by name, in the activity's preferences file.
        android.content.SharedPreferences prefs = station.getSharedPreferences("com.galrara.ritmo957cubaton.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        shadowOf(station).clickMenuItem(R.id.goto_current_track);
        // At this point the test expects the toast saying there is no current track.
        assertEquals(station.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        // Refresh is expected to run an expand followed by a save: the current playlist must be a
        // new object that matches the old one, and the stored status must end at SAVED.
        Playlist before = Radio222204_PlaylistManager.getCurrentPlaylist();
        shadowOf(station).clickMenuItem(R.id.refresh);
        host.run();

        Playlist after = Radio222204_PlaylistManager.getCurrentPlaylist();
        assertTrue(after != before && after.matches(before));
        assertEquals(PlaylistStatus.SAVED, Radio222204_PlaylistManager.getStatus(station));
        // The rebuilt list still shows the jingle as its second row.
        assertEquals("Station jingle", text(row(station, 1), R.id.title_text));
    }

    @Test
    public void setRingtoneServiceMakesAFileTheNotificationSound() {
        Context app = RuntimeEnvironment.getApplication();
        // The jingle is the second item of the playing playlist.
        AudioItem jingle = host.service(AudioService.class).getPlaylist().getItem(1);
        Intent request = new Intent(app, SetRingtoneService.class);
        request.putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", jingle);
        request.putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // deliver calls onStartCommand and then idles the IntentService's worker looper, so the
        // sound is set when it returns.
        host.deliver(request);

        // Only the notification default is set; the alarm default stays empty.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
