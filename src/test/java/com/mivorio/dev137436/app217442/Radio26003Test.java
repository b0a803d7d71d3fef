/*
 * Checks the Radio26003 page opened from a launcher intent. Its list is built from a PLS link plus
 * a bundled item, and a tapped relay row plays through the real AudioService. A track-info request
 * on the bundled tone also survives an activity recreation. The server and the relay's media info
 * are set up again for every test. Device.runStartedServices follows each step that may start a
 * service request, so the service acts on it.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Radio26003 opened from the launcher, with the station stand-in (stubs/station) on the port its
 * track array names and the page bound to a real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio26003Test {

    /**
     * The URL the second row is expected to play, registered with the media shadow in setUp.
     */
    private static final String RELAY = "http://127.0.0.1:8765/stream.wav?relay=2";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception {
        station = Device.serveStation();
        // Only this URL gets media info, so it is the only source with a known 10 s length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RELAY), new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        station.stop(0);
        audio.destroy();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A rotation while the bundled tone's info is read: the new page reads it again before its list has loaded. */
    @Test
    public void trackInfoOfTheBundledToneResumesAfterARotationWhileTheListStillLoads() {
        Intent opened = Device.tapLauncherEntry(app.getString(R.string.Radio26003_activity_title));
        ActivityController<Radio26003> controller = Robolectric.buildActivity(Radio26003.class, opened).setup();
        Device.runStartedServices(audio);
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        ((ViewGroup) controller.get().recyclerView.getChildAt(0)).getChildAt(2).createContextMenu(menu);
        // Row 2 is the bundled tone, and its first context item starts the lookup before the page
        // is recreated.
        controller.get().onContextItemSelected(menu.getItem(0));

        // recreate destroys and rebuilds the activity, so every controller.get after this returns
        // the new page.
        controller.recreate();
        // Robolectric keeps no managed dialogs across a recreation: the test shows the saved wait
        // dialog again as the framework does, while the page's playlist load is still to run.
        controller.get().showDialog(3);
        // Services are run only after the dialog is shown. The new page must therefore read the
        // item again before its own list has loaded.
        Device.runStartedServices(audio);
        assertEquals("Bundled Tone", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void theListIsExpandedFromItsPlsLinkAndATappedStationPlaysThroughAudioService() {
        Intent opened = Device.tapLauncherEntry(app.getString(R.string.Radio26003_activity_title));
        Radio26003 page = Robolectric.buildActivity(Radio26003.class, opened).setup().get();
        Device.runStartedServices(audio);

        ViewGroup rows = (ViewGroup) page.recyclerView.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(text(rows.getChildAt(i), R.id.title));
        }
        // The first two rows both carry the station title, and the bundled tone comes last.
        assertEquals(Arrays.asList("Mivorio Tone FM", "Mivorio Tone FM", "Bundled Tone"), titles);

        // Row 1 is the second entry, and it must play the relay URL.
        rows.getChildAt(1).performClick();
        Device.runStartedServices(audio);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals(RELAY, audio.get().getCurrentItem().uri);
        assertEquals("Mivorio Tone FM", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // Advancing the main clock by 2000 ms moves the elapsed time to 0:02.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(page.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    public void theRepeatIndicatorStepsThroughTheModesAndTheShuffleIndicatorTurnsShuffleOnAndOff() throws Exception {
        Intent opened = Device.tapLauncherEntry(app.getString(R.string.Radio26003_activity_title));
        Radio26003 page = Robolectric.buildActivity(Radio26003.class, opened).setup().get();
        Device.runStartedServices(audio);
        // The indicator steps and checks are left to the shared helper, given the service's
        // playlist.
        Device.tapRepeatAndShuffleIndicators(page, audio.get().getPlaylist());
    }
}
