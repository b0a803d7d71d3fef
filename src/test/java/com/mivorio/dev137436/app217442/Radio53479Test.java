/*
 * Drives the Radio53479 page under Robolectric against the station server, after registering a
 * 10-second duration for exactly the two stream addresses the page plays, then binding
 * AudioService. After every action, Device.runStartedServices hands the page's started services to
 * the bound service. The first test checks that the list expands the .pls link, then walks play,
 * pause, next, prev, a repeat menu item and stop. The second test leaves its checks on the repeat
 * and shuffle indicators to Device.tapRepeatAndShuffleIndicators, using the service's playlist.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * Radio53479 opened from the launcher, with the station stand-in (stubs/station) served on the
 * port its track arrays name and the page bound to the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio53479Test {

    /**
     * Base address of both registered streams; row 1 plays the variant with "?relay=2".
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceController<AudioService> audio;
    private ActivityController<Radio53479> page;

    @Before
    public void setUp() throws Exception {
        station = Device.serveStation();
        // Media info is registered per address, so only these two sources get the 10 s duration.
        for (String url : new String[] {STREAM, STREAM + "?relay=2"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        if (page != null) {
            // Torn down before audio.destroy(), so the page goes while the service still exists.
            page.pause().stop().destroy();
        }
        audio.destroy();
        station.stop(0);
    }

    private Radio53479 openFromLauncher() throws Exception {
        // The entry is found by its literal title here, not by a string resource.
        page = Robolectric.buildActivity(Radio53479.class, Device.tapLauncherEntry("Radio 53479")).setup();
        // Delivers any service start the page made while it was being set up.
        Device.runStartedServices(audio);
        return page.get();
    }

    private static String text(Radio53479 page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheExpandedPlaylistLinkAndATappedStationPlaysThroughTheService() throws Exception {
        Radio53479 page = openFromLauncher();
        // The rows are the children of the recycler's first child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
        // The .pls link is expanded into the two streams it names, then the direct stream.
        assertEquals(3, rows.getChildCount());
        assertEquals("Mivorio Tone FM", ((TextView) rows.getChildAt(1).findViewById(R.id.title)).getText());
        assertEquals("Mivorio Tone FM Direct", ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getText());

        // Row 1 is the second stream from the .pls link, which is the "?relay=2" address.
        rows.getChildAt(1).performClick();
        Device.runStartedServices(audio);
        AudioService service = audio.get();
        assertTrue(service.isPlaying());
        assertEquals(STREAM + "?relay=2", service.getCurrentItem().uri);
        assertEquals("Mivorio Tone FM", text(page, R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // 2000 ms into the 10 s track shows as "0:02".
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(page, R.id.time_current));

        page.findViewById(R.id.pause).performClick();
        Device.runStartedServices(audio);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        // Next moves from row 1 to the direct stream in row 2.
        page.findViewById(R.id.next).performClick();
        Device.runStartedServices(audio);
        assertEquals("Mivorio Tone FM Direct", text(page, R.id.track_title));
        page.findViewById(R.id.prev).performClick();
        Device.runStartedServices(audio);
        // Prev returns to the relay stream, which is checked by its URI.
        assertEquals(STREAM + "?relay=2", service.getCurrentItem().uri);

        // The menu item sets ONE_TRACK directly; clickMenuItem returns true only when the page
        // handled it.
        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);

        page.findViewById(R.id.stop).performClick();
        Device.runStartedServices(audio);
        assertTrue(service.isStopped());
        // Stop resets the title to the no_track string and the time to "0:00".
        assertEquals(app.getString(R.string.no_track), text(page, R.id.track_title));
        assertEquals("0:00", text(page, R.id.time_current));
    }

    @Test
    public void theRepeatIndicatorStepsThroughTheModesAndTheShuffleIndicatorTurnsShuffleOnAndOff() throws Exception {
        Radio53479 page = openFromLauncher();
        // Every assertion of this test is made inside the Device helper.
        Device.tapRepeatAndShuffleIndicators(page, audio.get().getPlaylist());
    }
}
