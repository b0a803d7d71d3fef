/*
 * Tests AudioCacheService under Robolectric against a local HTTP server. The tests cover downloads
 * through FileDownloader, cache hits, deletes, cancels, error replies, and selecting, saving,
 * merging and reloading cache files. Services the cache starts do not run by themselves: helpers
 * pull each started intent from the shadow application, run the named service by hand, then idle
 * every looper so worker results and broadcasts reach the main thread. A receiver records every
 * AudioCache broadcast and a counter counts server requests. tearDown destroys each built service,
 * resets the registered caches and stops the server.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix the tests use to spell the service's action and extra names as literal
     * strings.
     */
    private static final String P = "com.mivorio.dev137436.app217442.";
    /**
     * Every cache file name a test touches; tearDown resets each one so no test sees another
     * test's cache.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "Radio25999_cache.dat", "a_cache.dat", "b_cache.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the recorder in delivery order; broadcast() searches it from the newest end.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Every service a test builds, so tearDown can destroy each one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Counts hits on every path registered through serve(), which lets a test prove that a cache
     * hit made no second fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.start();
        IntentFilter filter = new IntentFilter();
        // These are the five AudioCache broadcast actions the tests check.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        for (String name : CACHE_FILES) {
            // The registration is static and outlives the test instance, so each name is reset
            // with null before the next test runs.
            AudioCacheService.registerCache(name, null);
        }
        server.stop(0);
    }

    private void serve(String path, int status, String type, String body) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of -1 tells HttpServer there is no body, which the empty 404 reply uses;
            // any other length sends exactly those bytes.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> startCache() {
        // Only create() runs here; requests reach the instance through send(), not through
        // startService.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller;
    }

    /** Sends the intent a page sends for a download (autoplay when play is given) or a delete. */
    private static void send(AudioCacheService cache, String action, String uri, PendingIntent play) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // AUTOPLAY is true exactly when a PendingIntent is passed.
        intent.putExtra(P + "extra.AUTOPLAY", play != null);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", play);
        // Delivers the intent straight to the existing instance with start id 1, rather than
        // through startService.
        cache.onStartCommand(intent, 0, 1);
    }

    private PendingIntent playIntent() {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // This is the PLAY start that the tests expect to find queued for AudioService once an
        // autoplay download finishes.
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    /** The next service start the app asked for with that class, skipping the others. */
    private Intent nextStarted(String className) {
        // Consumes the started-service queue, so intents for other classes ahead of the match are
        // dropped, and a later call sees only what came after it.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (className.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        // fail throws, so the null return only gives the method a value on every path.
        fail("not started: " + className);
        return null;
    }

    private <T extends Service> ServiceController<T> run(Class<T> type, Intent intent) {
        // Builds a fresh instance around the intent, creates it and delivers one start command
        // with start id 1, then idles so its work settles.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        services.add(controller);
        idle();
        return controller;
    }

    private <T extends Service> ServiceController<T> run(Class<T> type) {
        return run(type, nextStarted(type.getName()));
    }

    /** Lets the services' worker threads finish and the main thread deliver what they sent. */
    private static void idle() {
        // Three passes, because one pass can post messages to a looper it already visited, such as
        // a worker's result posted back to the main thread.
        for (int pass = 0; pass < 3; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds in all, idling the loopers between
        // checks for work done on threads they do not drive.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // The last check turns a timeout into a test failure.
        assertTrue(done.getAsBoolean());
    }

    /** The last AudioCache broadcast of that action, or null. */
    private Intent broadcast(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((P + "AudioCache.broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /** Downloads a served track into the cache through the DOWNLOAD intent and FileDownloader. */
    private AudioCacheService cached(String path, PendingIntent play) {
        serve(path, 200, "audio/mpeg", "ID3 track");
        AudioCacheService cache = startCache().get();
        send(cache, "DOWNLOAD", url(path), play);
        // Runs the download job that the DOWNLOAD intent queued.
        run(FileDownloader.class);
        return cache;
    }

    @Test
    public void downloadFetchesTheTrackOnceAndPlaysIt() throws Exception {
        AudioCacheService cache = cached("/a.mp3", playIntent());

        assertTrue(cache.isCached(url("/a.mp3")));
        assertEquals("ID3 track", new String(Files.readAllBytes(new File(cache.getFilePath(url("/a.mp3"))).toPath()), StandardCharsets.UTF_8));
        assertEquals(P + "audio.action.PLAY", nextStarted(P + "AudioService").getAction());
        assertNotNull(broadcast("DOWNLOADED"));

        // A second request for the same URL must be answered from the cache: no new service start,
        // and the request counter still at 1.
        send(cache, "DOWNLOAD", url("/a.mp3"), null);
        idle();
        assertNotNull(broadcast("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, requests.get());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cache = cached("/a.mp3", null);
        File file = new File(cache.getFilePath(url("/a.mp3")));
        assertTrue(file.exists());

        send(cache, "DELETE", url("/a.mp3"), null);
        // The delete finishes off the main thread, so the test polls for DELETED instead of idling
        // once.
        waitFor(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isCached(url("/a.mp3")));
    }

    @Test
    public void selectedCacheFileIsSavedMergedAndLoadedBack() throws Exception {
        ServiceController<AudioCacheService> controller = startCache();
        AudioCacheService cache = controller.get();
        // Selecting a file hands the load to AudioCacheLoader, which the test then runs by hand.
        cache.selectFile("Radio25999_cache.dat");
        run(AudioCacheLoader.class);
        // A progress of 42 is the marker that is checked after the merge and after the restart.
        cache.setProgress("http://a/1.mp3", 42);

        // selecting another file saves the old one and loads the new one
        cache.selectFile("audio_cache.dat");
        run(AudioCacheSaver.class);
        run(AudioCacheLoader.class);
        // The newly selected file does not know the item recorded under the old one.
        assertFalse(cache.hasItem("http://a/1.mp3"));

        // Merging reads the old file into the current cache; the test then waits for that old file
        // to disappear.
        cache.loadAndMerge("Radio25999_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(42, cache.getItem("http://a/1.mp3").progress);
        waitFor(() -> !app.getFileStreamPath("Radio25999_cache.dat").exists());

        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        run(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", broadcast("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroying the service and clearing its registration forces the restarted service to
        // read audio_cache.dat from disk, which proves the save kept 42.
        controller.destroy();
        services.remove(controller);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService restarted = startCache().get();
        restarted.selectFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertEquals(42, restarted.getItem("http://a/1.mp3").progress);
    }

    @Test
    public void downloadForACacheFileNoLongerSelectedIsRecordedThereAndPlays() throws Exception {
        serve("/a.mp3", 200, "audio/mpeg", "ID3 track");
        AudioCacheService cache = startCache().get();
        cache.selectFile("a_cache.dat");
        run(AudioCacheLoader.class);
        send(cache, "DOWNLOAD", url("/a.mp3"), playIntent());
        // Takes the download intent but holds it until b_cache.dat is selected, so the download
        // finishes for a file that is no longer selected.
        Intent fetch = nextStarted(FileDownloader.class.getName());
        cache.selectFile("b_cache.dat");

        run(FileDownloader.class, fetch);
        // The result reaches a_cache.dat on disk through AudioCacheUpdater, while the now-selected
        // cache stays without it.
        run(AudioCacheUpdater.class);
        assertTrue(AudioCacheMap.load(app, "a_cache.dat").isCached(url("/a.mp3")));
        assertFalse(cache.isCached(url("/a.mp3")));
        assertEquals(P + "audio.action.PLAY", nextStarted(P + "AudioService").getAction());
        assertNotNull(broadcast("DOWNLOADED"));
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndInTheErrorBroadcast() {
        serve("/page", 200, "text/html; charset=utf-8", "<html></html>");
        serve("/missing", 404, "audio/mpeg", "");
        AudioCacheService cache = startCache().get();
        for (String path : new String[] {"/page", "/missing"}) {
            // Clearing the list keeps an ERROR from the first path from passing the check for the
            // second.
            broadcasts.clear();
            send(cache, "DOWNLOAD", url(path), null);
            run(FileDownloader.class);
            assertNotNull(path, broadcast("ERROR"));
            assertEquals(path, CacheItem.CacheState.ERROR, cache.getItem(url(path)).state);
            // A failed download must leave no partial file behind.
            assertFalse(path, new File(cache.getFilePath(url(path))).exists());
        }
    }

    @Test
    public void cancelStopsTheDownloadWithoutAFile() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The handler blocks until release, so the download is still in flight when it is
        // cancelled; the 5 s timeout bounds the wait.
        server.createContext("/slow.mp3", exchange -> {
            arrived.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
        AudioCacheService cache = startCache().get();
        send(cache, "DOWNLOAD", url("/slow.mp3"), null);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class.getName()))
                .create().startCommand(0, 1);
        services.add(downloader);
        // Cancelling only after the request reached the server ensures a download is actually in
        // progress.
        assertTrue(arrived.await(5, TimeUnit.SECONDS));

        cache.cancelDownload(url("/slow.mp3"));
        // cancelDownload queues another FileDownloader start, which is delivered to the same
        // running instance with start id 2.
        downloader.withIntent(nextStarted(FileDownloader.class.getName())).startCommand(0, 2);
        release.countDown();
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url("/slow.mp3")).state);
        assertFalse(new File(cache.getFilePath(url("/slow.mp3"))).exists());
        assertNull(broadcast("ERROR"));
    }

    @Test
    public void requestForACachedTrackLeavesNoDownloadNotification() {
        AudioCacheService cache = cached("/a.mp3", null);
        // After a finished download the foreground notification is gone, and a cache hit must not
        // bring it back.
        assertTrue(shadowOf(cache).isForegroundStopped());

        send(cache, "DOWNLOAD", url("/a.mp3"), null);
        idle();
        assertNotNull(broadcast("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    /** Answers a request for that path with 4 bytes once release is counted down. */
    private void hold(String path, CountDownLatch arrived, CountDownLatch release) {
        server.createContext(path, exchange -> {
            arrived.countDown();
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[4]);
            exchange.close();
        });
    }

    @Test
    public void cancelWithoutExtrasStopsTheCurrentDownloadAndTheQueuedOneStillRuns() throws Exception {
        CountDownLatch slowArrived = new CountDownLatch(1);
        CountDownLatch slowRelease = new CountDownLatch(1);
        CountDownLatch nextArrived = new CountDownLatch(1);
        CountDownLatch nextRelease = new CountDownLatch(1);
        hold("/slow.mp3", slowArrived, slowRelease);
        hold("/next.mp3", nextArrived, nextRelease);
        AudioCacheService cache = startCache().get();
        send(cache, "DOWNLOAD", url("/slow.mp3"), null);
        send(cache, "DOWNLOAD", url("/next.mp3"), null);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, nextStarted(FileDownloader.class.getName()))
                .create().startCommand(0, 1);
        services.add(downloader);
        // Both downloads go to one FileDownloader instance, the second queued behind the first.
        downloader.withIntent(nextStarted(FileDownloader.class.getName())).startCommand(0, 2);
        assertTrue(slowArrived.await(5, TimeUnit.SECONDS));

        // A cancel intent with no URI extras stops whichever download is running at that moment.
        downloader.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 3);
        slowRelease.countDown();
        assertTrue(nextArrived.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url("/slow.mp3")).state);
        assertFalse(new File(cache.getFilePath(url("/slow.mp3"))).exists());
        // the queued download still runs under the download notification
        assertFalse(shadowOf(cache).isForegroundStopped());

        nextRelease.countDown();
        // The queued download runs on a worker thread, so the test polls until it is cached.
        waitFor(() -> cache.isCached(url("/next.mp3")));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        AudioCacheService cache = cached("/a.mp3", null);
        File file = new File(cache.getFilePath(url("/a.mp3")));

        send(cache, "DELETE", url("/a.mp3"), null);
        // Destroys the cache service, the first one built, while the delete is still pending;
        // DELETED must still arrive.
        services.remove(0).destroy();
        waitFor(() -> broadcast("DELETED") != null);
        assertFalse(file.exists());
    }
}
