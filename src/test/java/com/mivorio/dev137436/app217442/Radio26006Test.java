/*
 * Tests the Radio26006 page opened by its literal launcher title, with a local HTTP station and a
 * real AudioService. The list comes from an M3U link expanded into its stream, followed by a
 * direct stream. The tests cover playback and repeat controls, the playlist file written after the
 * page stops, and the status-page track info. click wraps performClick with delivery of started
 * service requests. The page controller is kept in a field so tearDown can take it through pause,
 * stop and destroy before the service and server are released.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Radio26006 opened from the launcher, with the station stand-in (stubs/station) served on the
 * port its track arrays name and the page bound to the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio26006Test {

    /**
     * The stream URL, registered with the media shadow as a 10 s item.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceController<AudioService> audio;
    /**
     * Set by openFromLauncher, and null in a test that never opens the page, which is why tearDown
     * checks it.
     */
    private ActivityController<Radio26006> page;

    @Before
    public void setUp() throws Exception {
        station = Device.serveStation();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        if (page != null) {
            // The page is paused and stopped before the service is destroyed, so the page shuts
            // down while the service is still running.
            page.pause().stop().destroy();
        }
        audio.destroy();
        station.stop(0);
    }

    private Radio26006 openFromLauncher() throws Exception {
        // The launcher entry is found by the literal title, not the string resource, so a change
        // to that title breaks this lookup.
        page = Robolectric.buildActivity(Radio26006.class, Device.tapLauncherEntry("Radio 26006")).setup();
        Device.runStartedServices(audio);
        return page.get();
    }

    private static View row(Radio26006 page, int position) {
        return ((ViewGroup) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Delivers the page's service requests right after the click, so the service state can be read
     * on the next line.
     */
    private void click(Radio26006 page, int id) throws Exception {
        page.findViewById(id).performClick();
        Device.runStartedServices(audio);
    }

    @Test
    public void listShowsTheExpandedM3uLinkAndATappedStationPlaysThroughTheService() throws Exception {
        Radio26006 page = openFromLauncher();
        // The .m3u link is expanded into the stream it names, then the direct stream.
        assertEquals(2, ((ViewGroup) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0)).getChildCount());
        assertEquals("Mivorio Tone FM", text(row(page, 0), R.id.title));
        assertEquals("Mivorio Tone FM Direct", text(row(page, 1), R.id.title));

        row(page, 0).performClick();
        Device.runStartedServices(audio);
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals("Mivorio Tone FM", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(page.getWindow().getDecorView(), R.id.time_current));

        click(page, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(page, R.id.next);
        assertEquals("Mivorio Tone FM Direct", text(page.getWindow().getDecorView(), R.id.track_title));
        click(page, R.id.prev);
        assertEquals("Mivorio Tone FM", service.getCurrentItem().title);

        // The menu sets ALL_TRACKS. One indicator tap from there gives OFF, so the indicator steps
        // from ALL_TRACKS back to OFF.
        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        click(page, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);

        click(page, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(page.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void stoppedAfterAStationPlayedItsPlaylistFileHoldsThatStationAsCurrent() throws Exception {
        Radio26006 page = openFromLauncher();
        row(page, 1).performClick();
        Device.runStartedServices(audio);
        // The test-level page controller, not the local activity, is paused and stopped. Requests
        // are then delivered so the playlist file is current before it is read.
        this.page.pause().stop();
        Device.runStartedServices(audio);
        // The file in the app's files directory is parsed as UTF-8 JSON. currentIndex indexes
        // items, and that item's title must be the direct station played from row 1.
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "Radio26006_playlist.json").toPath()), "UTF-8"));
        assertEquals("Mivorio Tone FM Direct", saved.getJSONArray("items").getJSONObject(saved.getInt("currentIndex")).getString("title"));
    }

    @Test
    public void trackInfoShowsTheStreamsStatusPageThroughTheHelperFiles() throws Exception {
        Radio26006 page = openFromLauncher();
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, 0).createContextMenu(menu);
        // Item 0 of the row's context menu must be the track-info entry from the string resources.
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        page.onContextItemSelected(menu.getItem(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        ((AsyncTask<?, ?, ?>) page.trackInfoTask).get(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        View view = info.getWindow().getDecorView();
        // The stream's title is the station title, a blank line, and then the name from its status
        // page. The artist field stays hidden.
        assertEquals("Mivorio Tone FM\n\nMivorio Test Tone", text(view, R.id.title_text));
        assertEquals("The station is online\nListeners: 1 (2)\nPeak listeners: 3\nMaximum listeners: 100\n"
                + "Bitrate: 64 kbps", text(view, R.id.shoutcast_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
    }
}
