/*
 * Robolectric tests of the Radio26000 page, driven from its launcher entry against a local HTTP
 * server and the real AudioService. They cover playback with the play, pause and stop controls and
 * the elapsed time, track info for a stream (the station's status page) versus a file (its tags),
 * and the repeat and shuffle indicators. Service start requests are passed to the bound service by
 * deliverStartedServices, and a track info lookup is awaited by calling get with a timeout on the
 * page's AsyncTask. Only the stream URL gets media info, because the file row is only asked for
 * its tags.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Radio26000Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceController<AudioService> audio;

    /** The station stand-in on localhost, and the real AudioService bound for the page. */
    @Before
    public void setUp() throws Exception {
        station = Device.serveStation();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/stream.wav"),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        // The server is stopped before the service is destroyed.
        station.stop(0);
        audio.destroy();
    }

    private Radio26000 openFromLauncher() {
        // Device.tapLauncherEntry returns the intent started by the launcher entry with this
        // title, and the page is built from that intent.
        Intent intent = Device.tapLauncherEntry(app.getString(R.string.Radio26000_activity_title));
        Radio26000 page = Robolectric.buildActivity(Radio26000.class, intent).setup().get();
        // Runs work the page posted to the main looper during setup.
        ShadowLooper.idleMainLooper();
        return page;
    }

    private View row(Radio26000 page, int position) {
        return ((ViewGroup) page.recyclerView.getChildAt(0)).getChildAt(position);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Hands what the page started to the AudioService, as the system would. */
    private void deliverStartedServices() {
        // Drains every recorded start-service intent. Only those aimed at AudioService are handed
        // to it, with flags 0 and start id 1; any others are dropped.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                audio.withIntent(intent).startCommand(0, 1);
            }
        }
        // Runs the page updates the service posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private void click(Radio26000 page, int id) {
        page.findViewById(id).performClick();
        deliverStartedServices();
    }

    @Test
    public void theLauncherOpensTheStationListAndATappedStationPlaysThroughTheAudioService() {
        Radio26000 page = openFromLauncher();
        assertEquals("Radio 26000", page.getTitle().toString());
        // The list must hold three rows: the stream, the bundled tone and the file.
        assertEquals(3, ((ViewGroup) page.recyclerView.getChildAt(0)).getChildCount());
        assertEquals("Mivorio Tone FM", text(row(page, 0), R.id.title));
        assertEquals("Bundled Tone", text(row(page, 1), R.id.title));
        assertEquals("Tone of the Day", text(row(page, 2), R.id.title));

        row(page, 0).performClick();
        deliverStartedServices();
        assertTrue(audio.get().isPlaying());
        assertEquals("Mivorio Tone FM", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // Advancing the main looper clock by 1000 ms moves both the shadow player's position and
        // the page's timer, so the elapsed time reads 0:01.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("0:01", text(page.getWindow().getDecorView(), R.id.time_current));

        click(page, R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // Stop resets the elapsed time to 0:00 and the title to "No track".
        click(page, R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("0:00", text(page.getWindow().getDecorView(), R.id.time_current));
        assertEquals("No track", text(page.getWindow().getDecorView(), R.id.track_title));
    }

    /** Chooses "track info" in a row's context menu; returns the dialog that ends the lookup. */
    private Dialog trackInfo(Radio26000 page, int position) throws Exception {
        // Fills a context menu directly, as a long-press would, then calls the selection handler
        // with its first item.
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, position).createContextMenu(menu);
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        page.onContextItemSelected(menu.getItem(0));
        // A ProgressDialog must be showing while the lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ((AsyncTask<?, ?, ?>) page.trackInfoTask).get(10, TimeUnit.SECONDS);
        // get() returns once the background work is done; idling the looper then runs the result
        // step that replaces the progress dialog.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheStreamsStatusPageAndTheTagsOfAFile() throws Exception {
        Radio26000 page = openFromLauncher();

        Dialog stream = trackInfo(page, 0);
        assertTrue(stream.isShowing());
        // The stream's title field shows the row title, a blank line, then a second name.
        assertEquals("Mivorio Tone FM\n\nMivorio Test Tone", text(stream.getWindow().getDecorView(), R.id.title_text));
        // The status field lists the status-page values one per line.
        assertEquals("The station is online\nListeners: 1 (2)\nPeak listeners: 3\nMaximum listeners: 100\n"
                + "Bitrate: 64 kbps", text(stream.getWindow().getDecorView(), R.id.shoutcast_text));
        ((AlertDialog) stream).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Gives the file an artist tag for the metadata lookup to find.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8765/track.wav",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        Dialog file = trackInfo(page, 2);
        assertTrue(file.isShowing());
        assertEquals("Tone of the Day", text(file.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone Maker", text(file.getWindow().getDecorView(), R.id.artist_text));
        // For a file, the status section is hidden.
        assertEquals(View.GONE, file.getWindow().getDecorView().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void theRepeatIndicatorStepsThroughTheModesAndTheShuffleIndicatorTurnsShuffleOnAndOff() throws Exception {
        Radio26000 page = openFromLauncher();
        // Runs the same indicator check that the Radio25999 page gets.
        Device.tapRepeatAndShuffleIndicators(page, audio.get().getPlaylist());
    }
}
