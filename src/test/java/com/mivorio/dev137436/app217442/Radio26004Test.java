/*
 * Tests the Radio26004 page opened from a launcher intent, with a local HTTP station and a real
 * AudioService. tap clicks a view and then delivers whatever intents the page started, so playback
 * and indicator changes can be read from the service straight away. trackInfo selects a row's
 * first context item, waits for the page's lookup task, and returns the dialog shown last. A
 * second test uses an ActivityController so it can recreate the page and check that the info
 * dialog, and the toast for a lookup with no item, come back.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio26004Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceController<AudioService> audio;

    /** The station stand-in on localhost, and the real AudioService for the page to bind. */
    @Before
    public void setUp() throws Exception {
        station = Device.serveStation();
        // Both the stream and the downloadable file are registered as 10 s items, since the tests
        // play or read both of them.
        for (String url : new String[] {"http://127.0.0.1:8765/stream.wav", "http://127.0.0.1:8765/track.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        station.stop(0);
        audio.destroy();
    }

    private ActivityController<Radio26004> openFromLauncher() {
        ActivityController<Radio26004> page = Robolectric.buildActivity(Radio26004.class,
                Device.tapLauncherEntry(app.getString(R.string.Radio26004_activity_title))).setup();
        // Idling once after setup lets the page's posted work run before any row is read.
        ShadowLooper.idleMainLooper();
        return page;
    }

    private static View row(Radio26004 page, int position) {
        return ((ViewGroup) page.recyclerView.getChildAt(0)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a view, then hands what the page started to the AudioService, as the system would. */
    private void tap(View view) {
        view.performClick();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            // Each started intent is delivered whatever its component. The looper is idled only
            // once, after the queue is empty.
            audio.withIntent(intent).startCommand(0, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theLauncherOpensTheStationListAndATappedStationPlaysThroughTheAudioService() {
        Radio26004 page = openFromLauncher().get();
        View screen = page.getWindow().getDecorView();
        assertEquals("Radio 26004", page.getTitle().toString());
        // Exactly two rows appear: row 0 is the station and row 1 is the file to download.
        assertEquals(2, ((ViewGroup) page.recyclerView.getChildAt(0)).getChildCount());
        assertEquals("Mivorio Tone FM", text(row(page, 0), R.id.title));
        assertEquals("A file to download", text(row(page, 1), R.id.description));

        tap(row(page, 1));
        assertTrue(audio.get().isPlaying());
        assertEquals("Tone of the Day", text(screen, R.id.track_title));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        // Advancing the main clock by 1000 ms moves the elapsed time to 0:01.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(screen, R.id.time_current));

        tap(page.findViewById(R.id.pause));
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // prev from the file row goes back to the stream, which the service then reports as
        // streaming.
        tap(page.findViewById(R.id.prev));
        assertEquals("Mivorio Tone FM", text(screen, R.id.track_title));
        assertTrue(audio.get().isStreaming());
        // Two taps on the repeat indicator step from ONE_TRACK to ALL_TRACKS.
        tap(page.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getPlaylist().repeatMode);
        tap(page.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        tap(page.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaybackOrder());

        tap(page.findViewById(R.id.stop));
        assertTrue(audio.get().isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals("No track", text(screen, R.id.track_title));
    }

    /** Chooses "track info" in a row's context menu; returns the dialog that ends the lookup. */
    private static Dialog trackInfo(Radio26004 page, int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, position).createContextMenu(menu);
        page.onContextItemSelected(menu.getItem(0));
        // The progress dialog must be showing before the task ends. The task gets up to 10 s, and
        // then an idle lets its result, posted to the main thread, replace that dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ((AsyncTask<?, ?, ?>) page.trackInfoTask).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheStreamsStatusPageOrAFilesTagsAndARotationKeepsIt() throws Exception {
        ActivityController<Radio26004> controller = openFromLauncher();
        Dialog stream = trackInfo(controller.get(), 0);
        assertTrue(stream.isShowing());
        assertEquals("Mivorio Tone FM\n\nMivorio Test Tone", text(stream.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The station is online\nListeners: 1 (2)\nPeak listeners: 3\nMaximum listeners: 100\n"
                + "Bitrate: 64 kbps", text(stream.getWindow().getDecorView(), R.id.shoutcast_text));
        // Cancelling closes the stream dialog, so the next lookup's dialog is the latest one.
        stream.cancel();

        // The artist tag is keyed by the file URL string, which is the source row 1's lookup
        // reads.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Dialog file = trackInfo(controller.get(), 1);
        assertEquals("Tone of the Day", text(file.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(file.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, file.getWindow().getDecorView().findViewById(R.id.shoutcast_text).getVisibility());

        // Robolectric keeps no managed dialogs across a recreation: the test shows dialog 2 again
        // as the framework does, from what the page saved.
        controller.recreate();
        // After recreate, showing dialog 2 must rebuild it from what the old page saved. The
        // result is a new, showing dialog with the same artist.
        controller.get().showDialog(2);
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored != file && restored.isShowing());
        assertEquals("Tone Maker", text(restored.getWindow().getDecorView(), R.id.artist_text));

        // Dialog 3 with no item to look up (a recreation after the lookup ended) closes with a toast.
        controller.get().showDialog(3);
        // No lookup item is left, so idling lets the page end the wait with the toast.
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
