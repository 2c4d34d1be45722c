package com.galrara.ritmo957cubaton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import shoutcast.StreamServer;

/**
 * Each station, started as the launcher starts it: its rows show, a tap plays the live row through
 * AudioService, the controls follow, and its track info shows the stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    private StreamServer server;
    private Host host;
    private Activity station;

    @Before
    public void startServer() throws Exception {
        server = StreamServer.start();
        server.setSongTitle("Chacal - Nena, quiero");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Radio222204JobsTest.LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Radio222204JobsTest.JINGLE), new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private View row(int index) {
        return ((RecyclerView) station.findViewById(R.id.recycler)).getChildAt(index);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the station, plays its live row, asks for its track info and stops. */
    private void tryStation(Class<? extends Activity> screen, String number) {
        host = new Host();
        station = host.launch(screen).get();
        assertEquals("Radio " + number, station.getTitle().toString());
        assertEquals("Radio " + number + " live", text(row(0), R.id.title_text));
        assertEquals("Radio " + number + " jingle", text(row(1), R.id.title_text));

        row(0).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(Radio222204JobsTest.LIVE, service.getCurrentItem().uri);
        assertTrue(text(station.getWindow().getDecorView(), R.id.track_title).startsWith("Radio " + number + " live"));
        assertEquals(View.VISIBLE, station.findViewById(R.id.pause).getVisibility());

        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getTitle().equals(station.getString(R.string.audio_context_menu_track_info))) {
                station.onContextItemSelected(menu.getItem(i));
            }
        }
        host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).endsWith("Chacal - Nena, quiero"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        ShadowDialog.getLatestDialog().dismiss();

        station.findViewById(R.id.stop).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void radio222205() {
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
}
