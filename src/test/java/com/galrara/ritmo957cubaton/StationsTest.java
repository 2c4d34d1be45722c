/*
 * Launches each station activity through Host, with a fresh stream server per test whose song
 * title is set, and with media info registered for the live and jingle addresses so the shadow
 * media player can prepare them. tryStation is the shared path: check the title and first two
 * rows, tap the live row, let Host run so AudioService plays it, check the controls, open track
 * info through the row's context menu and wait for the dialog, then stop. Other tests reuse
 * trackInfo or askTrackInfo to read file tags or to reach a tag-read error, and check a manager's
 * cancel answer, the indicator toasts and playback kept across recreation.
 */
package com.galrara.ritmo957cubaton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import shoutcast.StreamServer;

/**
 * Each station, started as the launcher starts it: its rows show, a tap plays the live row through
 * AudioService, the controls follow, and its track info shows the stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * Started before and stopped after every test, so each test gets its own server.
     */
    private StreamServer server;
    private Host host;
    /**
     * Set by each test before row, askTrackInfo or trackInfo are called, since they all read it.
     */
    private Activity station;

    @Before
    public void startServer() throws Exception {
        server = StreamServer.start();
        // Every tryStation run expects the track info title to end with this song title.
        server.setSongTitle("Chacal - Nena, quiero");
        // 3600000 ms is one hour for the live address and 30000 ms is 30 seconds for the jingle;
        // the second argument of 0 sets no preparation delay, and without this info the shadow
        // player cannot prepare these sources.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Radio222204JobsTest.LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Radio222204JobsTest.JINGLE), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private View row(int index) {
        // Delegates to Radio222204JobsTest's helper, passing this test's station.
        return Radio222204JobsTest.row(station, index);
    }

    private static String text(View parent, int id) {
        return Radio222204JobsTest.text(parent, id);
    }

    /** Picks Track info in a row's context menu. */
    private void askTrackInfo(int index) {
        // Fills a menu through the row's own context menu callbacks and selects every item titled
        // with the Track info string; if none matches, nothing is selected and a later wait fails.
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle().equals(station.getString(R.string.audio_context_menu_track_info))) {
                station.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    /** Asks for a row's track info through its context menu and returns the info dialog's view. */
    private View trackInfo(int index) {
        askTrackInfo(index);
        // Waits until the latest dialog is showing and already holds the shoutcast_text view, so a
        // dialog that has not been filled in yet does not end the wait.
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        // Returns the scroll view, from which the title, artist and status texts are read.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private void tryStation(Class<? extends Activity> screen, String number) {
        // Most stations title their live row "Radio <number> live"; Radio222203 passes its own
        // title through the other overload.
        tryStation(screen, number, "Radio " + number + " live");
    }

    /** Opens the station, plays its live row, asks for its track info and stops. */
    private void tryStation(Class<? extends Activity> screen, String number, String liveTitle) {
        host = new Host();
        station = host.launch(screen).get();
        // Title and row texts are built from the number: for 222205 the screen title is "Radio
        // 222205" and row 1 is "Radio 222205 jingle".
        assertEquals("Radio " + number, station.getTitle().toString());
        assertEquals(liveTitle, text(row(0), R.id.title_text));
        assertEquals("Radio " + number + " jingle", text(row(1), R.id.title_text));

        row(0).performClick();
        // host.run is called after each click before the service or the views are read.
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(Radio222204JobsTest.LIVE, service.getCurrentItem().uri);
        // The now-playing title only has to start with the live title, so extra text after it
        // still passes.
        assertTrue(text(station.getWindow().getDecorView(), R.id.track_title).startsWith(liveTitle));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        View info = trackInfo(0);
        // The info title must end with the song title set on the server, and the status text must
        // begin with the stream's online message.
        assertTrue(text(info, R.id.title_text).endsWith("Chacal - Nena, quiero"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        // Dismissed so it is no longer showing when a later step waits for a dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // Stop must bring the service back to Stopped.
        station.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void radio222205() {
        // Each of these one-line tests runs the shared tryStation path with the default live
        // title.
        tryStation(Radio222205.class, "222205");
    }

    @Test
    public void radio222206() {
        tryStation(Radio222206.class, "222206");
    }

    @Test
    public void radio222207() {
        tryStation(Radio222207.class, "222207");
    }

    @Test
    public void radio222208() {
        tryStation(Radio222208.class, "222208");
    }

    @Test
    public void radio222210() {
        tryStation(Radio222210.class, "222210");
    }

    @Test
    public void radio222203ExpandsItsPlaylistThroughItsManager() {
        tryStation(Radio222203.class, "222203", "Ritmo 95.7 live");
        // After the run, Radio222203's own manager must report SAVED for this station.
        assertEquals(PlaylistStatus.SAVED, Radio222203_PlaylistManager.getStatus(station));
    }

    @Test
    public void radio222203ManagerAnswersACancelledLoadWithAnError() {
        Context app = RuntimeEnvironment.getApplication();
        final List<Intent> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.broadcast.ERROR") {{
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        host = new Host();
        // CANCEL is delivered before the load, and the load must then be answered by exactly one
        // ERROR whose status is CANCELLED_LOADING.
        host.deliver(new Intent("com.galrara.ritmo957cubaton.Radio222203.PlaylistManager.action.CANCEL", null, app,
                Radio222203_PlaylistManager.class));
        host.deliver(Radio222203_PlaylistManager.createLoadIntent(app, "Radio222203_playlist.json"));
        // Drains the main looper so the local broadcast reaches the receiver before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertEquals("CANCELLED_LOADING", answers.get(0).getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS"));
    }

    /** Reads the jingle's tags through the station's own file-info path and checks they show. */
    private void fileInfoShowsTheFilesTags(Class<? extends Activity> screen) {
        HashMap<String, String> tags = new HashMap<>();
        // Keyed by the jingle address with an empty header map; title and artist are registered
        // for that source before the station launches.
        DataSource jingle = DataSource.toDataSource(Radio222204JobsTest.JINGLE, tags);
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ritmo Jingle 2026");
        ShadowMediaMetadataRetriever.addMetadata(jingle, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ritmo 95.7");
        host = new Host();
        station = host.launch(screen).get();
        // Row 1 holds the jingle, so this reads the file's tags rather than the live stream's.
        View info = trackInfo(1);

        // Only the artist is checked here; radio222207 also checks the title afterwards.
        assertTrue(text(info, R.id.artist_text).contains("Ritmo 95.7"));
    }

    @Test
    public void radio222207FileInfoShowsTheFilesTags() {
        fileInfoShowsTheFilesTags(Radio222207.class);
        // The helper leaves the dialog showing, so its title can still be read here.
        assertTrue(text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), R.id.title_text).startsWith("Ritmo Jingle 2026"));
    }

    /** Radio222226 reads file tags through its own listener class, Radio222226TrackInfoListener. */
    @Test
    public void radio222226FileInfoGoesThroughItsTrackInfoListener() {
        fileInfoShowsTheFilesTags(Radio222226.class);
    }

    @Test
    public void radio222220FileInfoShowsTheFilesTags() {
        fileInfoShowsTheFilesTags(Radio222220.class);
    }

    /** Tapped in turn, the shuffle indicator turns shuffle on and off, the repeat one steps through its modes. */
    @Test
    public void radio222203IndicatorsCycleTheirModes() {
        host = new Host();
        station = host.launch(Radio222203.class).get();
        // Bare views carrying the indicator ids are passed straight to the station's onClick, so
        // the station must implement View.OnClickListener or the cast fails.
        View shuffle = new View(station);
        shuffle.setId(R.id.indicator_shuffle);
        View repeat = new View(station);
        repeat.setId(R.id.indicator_repeat);
        // Two taps from the state launch leaves: the first must report shuffle on and the second
        // shuffle off.
        for (int said : new int[] { R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off }) {
            ((View.OnClickListener) station).onClick(shuffle);
            assertEquals(station.getString(said), ShadowToast.getTextOfLatestToast());
        }
        // Three taps must step repeat through current song, all songs and off, in that order.
        for (int said : new int[] { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off }) {
            ((View.OnClickListener) station).onClick(repeat);
            assertEquals(station.getString(said), ShadowToast.getTextOfLatestToast());
        }
    }

    /** A station opened to play a track keeps playing what the user picked next when it is turned. */
    @Test
    public void radio222206KeepsThePickedTrackWhenTurned() {
        host = new Host();
        // AutoPlayTrack 1 makes the station play row 1, the jingle, once it is set up.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), Radio222206.class).putExtra("AutoPlayTrack", 1);
        ActivityController<Radio222206> screen = Robolectric.buildActivity(Radio222206.class, open).setup();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(Radio222204JobsTest.JINGLE, service.getCurrentItem().uri);
        station = screen.get();
        // Tapping the live row changes the current item while the opening intent still asks for
        // track 1.
        row(0).performClick();
        host.run();

        // Recreation keeps the same intent; the live address must still be playing afterwards, so
        // the extra must not bring the jingle back.
        screen.recreate();
        host.run();
        assertEquals(Radio222204JobsTest.LIVE, service.getCurrentItem().uri);
    }

    @Test
    public void radio222211() {
        tryStation(Radio222211.class, "222211");
    }

    @Test
    public void radio222213() {
        tryStation(Radio222213.class, "222213");
    }

    @Test
    public void radio222214() {
        tryStation(Radio222214.class, "222214");
    }

    @Test
    public void radio222215() {
        tryStation(Radio222215.class, "222215");
    }

    @Test
    public void radio222216() {
        tryStation(Radio222216.class, "222216");
    }

    @Test
    public void radio222217() {
        tryStation(Radio222217.class, "222217");
    }

    @Test
    public void radio222218() {
        tryStation(Radio222218.class, "222218");
    }

    @Test
    public void radio222219() {
        tryStation(Radio222219.class, "222219");
    }

    @Test
    public void radio222220() {
        tryStation(Radio222220.class, "222220");
    }

    @Test
    public void radio222222() {
        tryStation(Radio222222.class, "222222");
    }

    @Test
    public void radio222223() {
        tryStation(Radio222223.class, "222223");
    }

    @Test
    public void radio222225() {
        tryStation(Radio222225.class, "222225");
    }

    @Test
    public void radio222226() {
        tryStation(Radio222226.class, "222226");
    }

    @Test
    public void radio222227() {
        tryStation(Radio222227.class, "222227");
    }

    @Test
    public void radio222228() {
        tryStation(Radio222228.class, "222228");
    }

    @Test
    public void radio222229() {
        tryStation(Radio222229.class, "222229");
    }

    @Test
    public void radio222230() {
        tryStation(Radio222230.class, "222230");
    }

    @Test
    public void radio222231() {
        tryStation(Radio222231.class, "222231");
    }

    @Test
    public void radio222232() {
        tryStation(Radio222232.class, "222232");
    }

    @Test
    public void radio222233() {
        tryStation(Radio222233.class, "222233");
    }

    @Test
    public void radio222234() {
        tryStation(Radio222234.class, "222234");
    }

    @Test
    public void radio222235() {
        tryStation(Radio222235.class, "222235");
    }

    @Test
    public void radio222236() {
        tryStation(Radio222236.class, "222236");
    }

    @Test
    public void radio222237() {
        tryStation(Radio222237.class, "222237");
    }

    /** A file whose tags can't be read takes Radio222235's own error path: a toast, no dialog. */
    @Test
    public void radio222235TellsWhenAFilesInfoCantBeRead() {
        // Reading the jingle's tags throws, which must lead to the error toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(Radio222204JobsTest.JINGLE, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        host = new Host();
        station = host.launch(Radio222235.class).get();
        // askTrackInfo is used rather than trackInfo, because trackInfo would wait for a dialog.
        askTrackInfo(1);

        // Waits until the latest toast text equals the error string.
        host.await(() -> station.getString(R.string.error_getting_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void radio222238() {
        tryStation(Radio222238.class, "222238");
    }

    @Test
    public void radio227552() {
        tryStation(Radio227552.class, "227552");
    }

    @Test
    public void radio242338() {
        tryStation(Radio242338.class, "242338");
    }

    @Test
    public void radio265090() {
        tryStation(Radio265090.class, "265090");
    }

    /** Every station's own file-info path opens the info dialog for its jingle. */
    @Test
    public void everyStationShowsAFilesInfo() throws Exception {
        // One title tag for the jingle, shared by every station in the loop.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Radio222204JobsTest.JINGLE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Ritmo Jingle 2026");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Runs over every launcher activity in the manifest, each with its own Host.
        for (android.content.pm.ResolveInfo screen : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            host = new Host();
            station = host.launch(Class.forName(screen.activityInfo.name).asSubclass(Activity.class)).get();
            String title = text(trackInfo(1), R.id.title_text);
            // Either spelling of the word passes; the failure message names the activity and the
            // title it showed.
            assertTrue(screen.activityInfo.name + ": " + title, title.contains("jingle") || title.contains("Jingle"));
            // Dismissed so that the next station's wait does not pick up this dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }
}
