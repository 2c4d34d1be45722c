package com.galrara.ritmo957cubaton;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import shoutcast.StreamServer;

/** The audio cache and FileDownloader, from a started station and from FileDownloader's intent. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every intent extra key used here, for both the requests sent and the ERROR_MESSAGE
     * read back from broadcasts.
     */
    private static final String EXTRA = "com.galrara.ritmo957cubaton.extra.";
    private static final String DOWNLOADER = "com.galrara.ritmo957cubaton.FileDownloader.";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so this list starts empty in every test.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private StreamServer server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = StreamServer.start();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Registers the five downloader outcomes; the cache service's two broadcasts are added
        // below.
        for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" }) {
            filter.addAction(DOWNLOADER + "broadcast." + action);
        }
        filter.addAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.galrara.ritmo957cubaton.AudioCache.broadcast.ERROR");
        // An IntentFilter accepts an intent only if it lists every category the intent carries, so
        // broadcasts tagged with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // The greedy regex keeps the class name and what follows, e.g.
                // "com.galrara.ritmo957cubaton.FileDownloader.broadcast.ERROR" with message
                // "Unacceptable content-type." is recorded as "FileDownloader.broadcast.ERROR:
                // Unacceptable content-type.".
                broadcasts.add(intent.getAction().replaceAll(".*\\.(\\w+\\.broadcast)", "$1") + (error != null ? ": " + error : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stops the server, so the next test's setUp can start its own.
        server.stop();
    }

    /**
     * Builds a FileDownloader request. TO_PATH may be a file or a folder, and a text/html response
     * is refused.
     */
    private Intent download(String uri, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "TO_PATH", to.getAbsolutePath());
        intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        return intent;
    }

    @Test
    public void aStationsDownloadIsCachedAndPlayedFromTheCache() {
        Radio222204 station = host.launch(Radio222204.class).get();
        String jingle = "http://127.0.0.1:8957/jingle.mp3";
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        // Selecting the menu item directly calls the station's context-menu handler without a long
        // press.
        station.onContextItemSelected(menu.add(12, 1, 0, "Download"));
        // Delivers the cache service's start intent and waits until both the download and the main
        // thread are idle.
        host.run();

        AudioCacheService cache = host.service(AudioCacheService.class);
        assertTrue(cache.isCached(jingle));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(jingle).state);
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        String copy = cache.getItemPath(jingle);
        assertTrue(new File(copy).length() > 0);

        // Gives the shadow player a 30000 ms duration and no preparation delay for the cached
        // file's path. Without this the player has no information for that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ((RecyclerView) station.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        // Playing shows that the click played the track from the cached copy registered above.
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
    }

    /** Asking again for a cached track answers from the cache, and the service leaves the foreground. */
    @Test
    public void aCachedTrackAskedForAgainLeavesNoDownloadRunning() {
        Radio222204 station = host.launch(Radio222204.class).get();
        // The first request downloads the jingle. The second finds it already cached.
        for (int ask = 0; ask < 2; ++ask) {
            station.onContextItemSelected(new ContextMenuBuilder(station).add(12, 1, 0, "Download"));
            host.run();
        }
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertFalse(shadowOf(cache).isLastForegroundNotificationAttached());
        // Removes the cached jingle and runs the work that follows.
        cache.deleteItem("http://127.0.0.1:8957/jingle.mp3");
        host.run();
    }

    @Test
    public void aFailedCacheDownloadSaysWhy() {
        host.launch(Radio222204.class);
        host.service(AudioCacheService.class).downloadItem("http://127.0.0.1:8957/7.html", false, false, null);
        host.run();

        // Passing the recorded list as the message shows every broadcast if the assertion fails.
        assertTrue(broadcasts.toString(), broadcasts.contains("AudioCache.broadcast.ERROR: Unacceptable content-type."));
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterTheAddress() {
        // A folder as TO_PATH makes the downloader take the file name from the address's last
        // segment, here "jingle.mp3".
        host.deliver(download("http://127.0.0.1:8957/jingle.mp3", app.getCacheDir()));

        assertTrue(new File(app.getCacheDir(), "jingle.mp3").length() > 0);
    }

    @Test
    public void aDownloadRoundTripReportsEachStep() throws Exception {
        File to = new File(app.getCacheDir(), "jingle.mp3");
        host.deliver(download("http://127.0.0.1:8957/jingle.mp3", to));
        // Local broadcasts are posted to the main looper, so it must idle before the list is
        // complete.
        shadowOf(Looper.getMainLooper()).idle();

        // The list must match exactly: one PROGRESS, then DOWNLOADED, with nothing else.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), broadcasts);
        // Fetches the same address a second time, so the saved file can be compared byte for byte.
        try (InputStream in = new java.net.URL("http://127.0.0.1:8957/jingle.mp3").openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(to.toPath()));
        }
    }

    @Test
    public void aResponseOfAnUnacceptableTypeIsRefused() {
        File to = new File(app.getCacheDir(), "status.html");
        host.deliver(download("http://127.0.0.1:8957/7.html", to));
        shadowOf(Looper.getMainLooper()).idle();

        // DOWNLOADING comes first, so the content type is checked only after the download has
        // started.
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING",
                "FileDownloader.broadcast.ERROR: Unacceptable content-type."), broadcasts);
    }

    @Test
    public void anExistingFileIsKeptOrOverwrittenAsAsked() throws Exception {
        File to = new File(app.getCacheDir(), "kept.mp3");
        Files.write(to.toPath(), new byte[] { 1, 2, 3 });
        // With OVERWRITE false the three existing bytes must survive the download.
        Intent keep = download("http://127.0.0.1:8957/jingle.mp3", to).putExtra(EXTRA + "OVERWRITE", false);
        host.deliver(keep);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(to.toPath()));

        host.deliver(download("http://127.0.0.1:8957/jingle.mp3", to).putExtra(EXTRA + "OVERWRITE", true));
        // More than the original 3 bytes shows that the download replaced the file.
        assertTrue(to.length() > 3);
    }

    /** Serves the first 1000 of 4000 bytes at once and the rest when go is counted down. */
    private static Thread slowSender(ServerSocket slow, CountDownLatch go) {
        Thread sender = new Thread(() -> {
            try (Socket client = slow.accept(); OutputStream out = client.getOutputStream()) {
                // Reads the request once, so the reply is sent only after the client has asked.
                client.getInputStream().read(new byte[4096]);
                // Content-Length 4000 makes the client expect 3000 more bytes after the first
                // 1000.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 4000\r\n\r\n".getBytes());
                out.write(new byte[1000]);
                out.flush();
                // Blocks here, so the client's download stays unfinished until the latch is
                // released.
                go.await();
                out.write(new byte[3000]);
            } catch (Exception e) {
                // The client may hang up first.
            }
        });
        sender.start();
        return sender;
    }

    @Test
    public void aCancelStopsARunningDownload() throws Exception {
        final CountDownLatch cancelled = new CountDownLatch(1);
        // Port 0 picks a free port, and the backlog of 1 is enough for the single client.
        final ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread sender = slowSender(slow, cancelled);
        String uri = "http://127.0.0.1:" + slow.getLocalPort() + "/long.mp3";
        FileDownloader downloader = host.service(FileDownloader.class);
        // Called directly rather than through host.deliver, because deliver would settle the
        // service and wait for a download that cannot finish before the latch is released.
        downloader.onStartCommand(download(uri, new File(app.getCacheDir(), "long.mp3")), 0, 1);
        // Runs the main thread until the download has reported itself started, so the cancel hits
        // a running transfer.
        host.await(() -> broadcasts.contains("FileDownloader.broadcast.DOWNLOADING"));

        Intent cancel = new Intent(DOWNLOADER + "action.CANCEL", null, app, FileDownloader.class);
        // The cancel picks its download by FROM_URI.
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        downloader.onStartCommand(cancel, 0, 2);
        // Releases the remaining bytes only after the cancel has been handed over.
        cancelled.countDown();
        sender.join();
        // Waits until at least three broadcasts have been recorded before asserting.
        host.await(() -> broadcasts.size() >= 3);
        slow.close();

        assertTrue(broadcasts.toString(), broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(broadcasts.toString(), broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void aCancelLeavesTheDownloadsQueuedAfterTheCancelledOne() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread sender = slowSender(slow, cancelled);
        String uri = "http://127.0.0.1:" + slow.getLocalPort() + "/long.mp3";
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(download(uri, new File(app.getCacheDir(), "long.mp3")), 0, 1);
        host.await(() -> broadcasts.contains("FileDownloader.broadcast.DOWNLOADING"));
        // A second download queued behind the blocked one, with start id 2.
        downloader.onStartCommand(download("http://127.0.0.1:8957/jingle.mp3", new File(app.getCacheDir(), "jingle.mp3")), 0, 2);

        Intent cancel = new Intent(DOWNLOADER + "action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        downloader.onStartCommand(cancel, 0, 3);
        cancelled.countDown();
        sender.join();
        // Idles the downloader's own looper, so the queued jingle download runs to completion.
        host.settle(downloader);
        shadowOf(Looper.getMainLooper()).idle();
        slow.close();

        assertTrue(broadcasts.toString(), broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
        // The cancel must not turn into an error for the download queued after it.
        assertTrue(broadcasts.toString(), broadcasts.stream().noneMatch(b -> b.startsWith("FileDownloader.broadcast.ERROR")));
    }

    /** Every station's own Download action caches the jingle through the cache service. */
    @Test
    public void everyStationsDownloadActionCachesTheTrack() throws Exception {
        String jingle = "http://127.0.0.1:8957/jingle.mp3";
        // Lists every activity of this package that the launcher would show, one for each station.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> failed = new ArrayList<>();
        for (android.content.pm.ResolveInfo screen : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // A fresh Host for each station, so no service instance carries over from the previous
            // station.
            Host stationHost = new Host();
            android.app.Activity station = stationHost.launch(Class.forName(screen.activityInfo.name).asSubclass(android.app.Activity.class)).get();
            station.onContextItemSelected(new ContextMenuBuilder(station).add(12, 1, 0, "Download"));
            stationHost.run();
            AudioCacheService cache = stationHost.service(AudioCacheService.class);
            // Failures are collected instead of asserted, so one run names every failing station.
            if (!cache.isCached(jingle)) {
                failed.add(screen.activityInfo.name);
            }
            // Removes the jingle, so the next station's request is not answered from the cache.
            cache.deleteItem(jingle);
            stationHost.run();
        }
        // An empty list is expected; otherwise the message names each failing station.
        assertEquals(new ArrayList<String>(), failed);
    }
}
