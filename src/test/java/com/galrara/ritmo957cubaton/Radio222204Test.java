/*
 * Tests the Radio222204 station screen and its playlist manager under Robolectric, with one stream
 * server started for the whole class and stopped after it. The manager tests go through
 * askManager, which listens for the manager's answer broadcasts, delivers one intent and then
 * drains the main looper so the answers are collected before the asserts run. One test expands an
 * M3U list served from a local HTTP server made for that test, and another saves a built playlist
 * and loads it back. Action and broadcast names are built by appending to the MANAGER prefix,
 * while the extra keys use a prefix of their own.
 */
package com.galrara.ritmo957cubaton;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import shoutcast.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class Radio222204Test {
    /**
     * Prefix for the manager's action and broadcast names; askManager appends "broadcast." and an
     * answer name to it to get the full action it listens for.
     */
    private static final String MANAGER = "com.galrara.ritmo957cubaton.Radio222204.PlaylistManager.";
    /**
     * Shared by every test in the class; started once before any test and stopped once after all
     * of them.
     */
    private static StreamServer server;

    @BeforeClass
    public static void startStreamServer() throws Exception {
        server = StreamServer.start();
    }

    @AfterClass
    public static void stopStreamServer() {
        server.stop();
    }

    /**
     * Reads the title text of each row the RecyclerView currently holds as a child view, in order,
     * so rows that are not laid out as children are not counted.
     */
    private static List<String> rowTitles(Radio222204 station) {
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); ++i) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    @Test
    public void openingTheStationShowsItsExpandedTracks() {
        Radio222204 station = new Host().launch(Radio222204.class).get();

        // The test expects the screen title, exactly two rows and a SAVED status from this
        // station's manager right after launch.
        assertEquals("Ritmo 95.7 en vivo", station.getTitle().toString());
        List<String> titles = rowTitles(station);
        assertEquals(2, titles.size());
        assertEquals("Ritmo 95.7 live", titles.get(0));
        assertEquals("Station jingle", titles.get(1));
        assertEquals(PlaylistStatus.SAVED, Radio222204_PlaylistManager.getStatus(station));
    }

    /** A stream address with a query string, such as a server's stream id, is one of the list's streams. */
    @Test
    public void anM3uStreamWithAQueryIsExpanded() throws Exception {
        // Port 0 lets the system pick a free loopback port, which is read back below through
        // getAddress().getPort().
        HttpServer list = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Serves an M3U body whose only entry carries a query string; the body length is sent with
        // the headers before the body is written.
        list.createContext("/sid.m3u", exchange -> {
            byte[] body = "#EXTM3U\nhttp://127.0.0.1:8957/stream?sid=1\n".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        list.start();
        try {
            // Each stream comes back as a String array whose first element is the address, and the
            // query string must still be on it.
            List<String[]> streams = Playlist.PlaylistExpander.fetchStreams("http://127.0.0.1:" + list.getAddress().getPort() + "/sid.m3u");
            assertEquals("http://127.0.0.1:8957/stream?sid=1", streams.get(0)[0]);
        } finally {
            // Stopped in finally so the port is released even when the fetch or the assert throws.
            list.stop(0);
        }
    }

    /** Delivers one intent to the playlist manager and returns the broadcasts it answered with. */
    private static List<Intent> askManager(Intent request) {
        Context app = RuntimeEnvironment.getApplication();
        final List<Intent> answers = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Listens for all four answers, so a wrong answer shows up as a wrong action rather than
        // as an empty list.
        for (String answer : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(MANAGER + "broadcast." + answer);
        }
        // An intent's categories must all appear in the filter, so answers sent with the default
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);
        // The receiver is registered before delivery so that no answer is missed.
        new Host().deliver(request);
        // Local broadcasts are posted to the main looper; idling it hands them to the receiver
        // before the list is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void loadingAMissingFileAnswersNotLoadedWithNotFound() {
        // No file of this name is written in this test, so the manager must answer
        // PLAYLIST_NOT_LOADED with status NOT_FOUND.
        List<Intent> answers = askManager(Radio222204_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), "missing.json"));

        assertEquals(1, answers.size());
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", answers.get(0).getAction());
        assertEquals("NOT_FOUND", answers.get(0).getStringExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void aSavedPlaylistLoadsBackWithTheSameTracks() {
        Context app = RuntimeEnvironment.getApplication();
        // Builds a playlist from the station's four parallel resource arrays of files, titles,
        // descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio222204/radio_playlist_7", "Ritmo");
        Playlist saved = expander.addTracks(app, R.array.Radio222204_track_files, R.array.Radio222204_track_titles,
                R.array.Radio222204_track_descriptions, R.array.Radio222204_track_types).build();
        // A non-zero index checks that the position survives the save and load, not just the
        // items.
        saved.setCurrentIndex(1);
        Radio222204_PlaylistManager.setCurrentPlaylist(saved);
        Intent save = new Intent(MANAGER + "action.SAVE", null, app, Radio222204_PlaylistManager.class);
        save.putExtra("com.galrara.ritmo957cubaton.PlaylistManager.extra.FILENAME", "saved.json");
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", askManager(save).get(0).getAction());
        // Clearing the current playlist makes the load below rebuild it from saved.json instead of
        // finding the saved object still set.
        Radio222204_PlaylistManager.setCurrentPlaylist(null);

        List<Intent> answers = askManager(Radio222204_PlaylistManager.createLoadIntent(app, "saved.json"));

        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", answers.get(0).getAction());
        Playlist loaded = Radio222204_PlaylistManager.getCurrentPlaylist();
        // After the round trip the loaded playlist must match the saved one, keep index 1 and keep
        // its first item typed as PLAYLIST.
        assertEquals(true, loaded.matches(saved));
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(AudioItem.Type.PLAYLIST, loaded.getItem(0).type);
    }
}
