/*
 * Tests the track-info background tasks under Robolectric against a local HttpServer on a free
 * port, which answers /7.html from the page and status fields. The MetadataFetchTask listener
 * appends either the ShoutcastInfo or "code uri" to heard; AssetInfoTask and MetadataTask append a
 * TrackInfo or null. finish() waits for the background part and then idles the main looper, so
 * results have been delivered before any assertion. Further tests check parse() directly,
 * cancelling after the background work has ended, and the error codes for an HTTP failure, a
 * non-HTTP scheme, an unreadable page and an unreachable server.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer station;
    /**
     * Volatile because the server's handler thread reads these while the test thread sets them.
     */
    private volatile int status = 200;
    private volatile String page;
    private final List<Object> heard = new ArrayList<>();
    /**
     * Errors are stored as "code uri" strings, so one list records results and errors in the order
     * they arrive.
     */
    private final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            heard.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            heard.add(code + " " + uri);
        }
    };

    /** A Shoutcast server on localhost: it sends its 7.html to browsers only, as the real ones do. */
    @Before
    public void startStation() throws Exception {
        // Port 0 lets the system pick a free port, which stream() reads back.
        station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        station.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The status-page tests pass only if the task sends a User-Agent starting with
            // "Mozilla"; any other agent gets this plain text.
            byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ICY stream")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
    }

    @After
    public void stopStation() {
        station.stop(0);
    }

    private String stream() {
        // Only /7.html is served, so successful fetches show that the task asks for /7.html on the
        // stream's host and port.
        return "http://localhost:" + station.getAddress().getPort() + "/live.mp3";
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        // Idling runs the delivery step on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fetch(String uri) throws Exception {
        // Cleared so each fetch's entries are compared on their own.
        heard.clear();
        finish(new MetadataFetchTask(listener).execute(uri));
    }

    @Test
    public void streamTaskReadsTheStationsStatusPage() throws Exception {
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Artist - Song</body></html>";
        fetch(stream());

        assertEquals(1, heard.size());
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        // The fields run current, status, peak, max, unique, bitrate, title: "12,1,40,500,9,128"
        // gives current 12, status 1, peak 40, max 500, unique 9 and bitrate 128, reordered here
        // to match the fields read.
        assertEquals(Arrays.asList(12, 1, 9, 40, 500, 128), Arrays.asList(info.currentListeners,
                info.streamStatus, info.uniqueListeners, info.peakListeners, info.maxListeners, info.bitrate));
        assertEquals("Artist - Song", info.getSongTitle());
    }

    @Test
    public void assetTaskReadsTagsAndClosesTheDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        Files.write(file.toPath(), new byte[64]);
        // Closing a real one needs java.io opened to Robolectric on this JVM: the test notes the close.
        final boolean[] closed = {false};
        // A 64-byte file read from offset 16 for 48 bytes; close() is overridden only to record
        // that it was called.
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 48) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };
        // Tags are registered under this descriptor, offset and length, so they are found only if
        // the task hands the retriever these same three values.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 48);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new AssetInfoTask(heard::add).execute(asset));

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(info.artist, info.album, info.year));
        // The task closes the descriptor once it has read the tags.
        assertTrue(closed[0]);
    }

    @Test
    public void fileTaskReadsTagsOfAWebFileAndNoneOfAnUnreadableOne() throws Exception {
        String url = "http://localhost/music/track.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String broken = "http://localhost/music/broken.mp3";
        // Any read of this address throws, which the task turns into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

        finish(new MetadataTask(heard::add).execute(url));
        finish(new MetadataTask(heard::add).execute(broken));

        TrackInfo info = (TrackInfo) heard.get(0);
        // Album is null because no album tag was registered.
        assertEquals(Arrays.asList("Artist", null, "2001"), Arrays.asList(info.artist, info.album, info.year));
        assertNull(heard.get(1));
    }

    @Test
    public void cancelStopsATaskBeforeItDelivers() throws Exception {
        page = "1,1,1,1,1,64,Song";
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(stream());
        // get() returns once the background work has ended; nothing is delivered yet because the
        // main looper has not been idled.
        task.get(10, TimeUnit.SECONDS);
        assertTrue(heard.isEmpty());

        // Cancelling after the background work has ended still stops delivery: AsyncTask skips
        // onPostExecute for a cancelled task.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void statusPageRules() {
        // Surrounding tags and CRLF are stripped, and everything after the sixth comma is the
        // title, commas included.
        ShoutcastInfo info = MetadataFetchTask.parse("<body>\r\n0,0,3,100,2,64,Band, The - Song, Live\r\n</body>");
        assertEquals(0, info.streamStatus);
        assertEquals("Band, The - Song, Live", info.getSongTitle());
        // A trailing comma with nothing after it gives an empty title.
        assertEquals("", MetadataFetchTask.parse("5,1,5,50,5,96,").getSongTitle());

        // Six fields with no seventh comma are rejected.
        assertNull(MetadataFetchTask.parse("5,1,5,50,5,96"));
        // A field that is not a number makes the whole page fail to parse.
        assertNull(MetadataFetchTask.parse("5,1,5,fifty,5,96,Song"));
        assertNull(MetadataFetchTask.parse("<html><body><h1>Not Found</h1></body></html>"));
    }

    @Test
    public void failuresReportTheirCodeWithTheUriThenNoInfo() throws Exception {
        status = 404;
        page = "Not Found";
        fetch(stream());
        // Each failure reports its code and URI and then delivers a null result; an HTTP 404 gives
        // -1.
        assertEquals(Arrays.asList("-1 " + stream(), null), heard);

        // A non-HTTP scheme also gives -1.
        fetch("rtsp://localhost/live");
        assertEquals(Arrays.asList("-1 rtsp://localhost/live", null), heard);

        status = 200;
        page = "<html><body>Icecast status</body></html>";
        fetch(stream());
        // A 200 response whose body does not parse gives -3.
        assertEquals(Arrays.asList("-3 " + stream(), null), heard);

        String unreachable = stream();
        station.stop(0);
        fetch(unreachable);
        // With the server stopped the connection fails, which gives -2.
        assertEquals(Arrays.asList("-2 " + unreachable, null), heard);
    }
}
