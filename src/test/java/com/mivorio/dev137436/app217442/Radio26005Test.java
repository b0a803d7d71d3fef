/*
 * Tests the Radio26005 page with no HTTP server. The media shadow gives every source, including
 * the asset's descriptor, a 10 s length. The page's requests reach the AudioService instance
 * through deliverToService, which calls onStartCommand directly. The single test reads the three
 * rows, then drives play, pause, next, previous and stop, checking the service and the page's
 * controls after each step.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Radio26005Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service object itself is held, so deliverToService bypasses the ServiceController.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // Every track, the asset's file descriptor included, lasts 10 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Both URLs are also registered by name with the same 10 s info.
        for (String url : new String[] {"http://127.0.0.1:8765/stream.wav", "http://127.0.0.1:8765/track.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        service = Device.bindAudioService().get();
    }

    private Radio26005 openFromLauncher() {
        Intent opened = Device.tapLauncherEntry(app.getString(R.string.Radio26005_activity_title));
        return Robolectric.buildActivity(Radio26005.class, opened).setup().get();
    }

    /** Hands the requests the page started to the running AudioService, as the system would. */
    private void deliverToService() {
        for (Intent request; (request = shadowOf(app).getNextStartedService()) != null;) {
            // Intents for other components are taken off the queue and ignored. Each one is
            // followed by an idle so the service's reply can queue more.
            if (request.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(request, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
        // This final idle also runs when no intent was started at all.
        ShadowLooper.idleMainLooper();
    }

    private String text(Radio26005 page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private View row(Radio26005 page, int position) {
        return ((ViewGroup) page.recyclerView.getChildAt(0)).getChildAt(position);
    }

    /** The page lists its stations; a tapped one plays, and the controls follow the service. */
    @Test
    public void listsItsStationsAndPlaysATappedOneThroughTheService() {
        Radio26005 page = openFromLauncher();
        ShadowLooper.idleMainLooper();
        RecyclerView.Adapter<?> rows = page.recyclerView.getAdapter();
        // Three adapter items. Rows 0 and 2 are checked by title here, and row 1 is the bundled
        // tone that next reaches from row 0.
        assertEquals(3, rows.getItemCount());
        assertEquals("Mivorio Tone FM", ((TextView) row(page, 0).findViewById(R.id.title)).getText().toString());
        assertEquals("Tone of the Day", ((TextView) row(page, 2).findViewById(R.id.title)).getText().toString());

        row(page, 0).performClick();
        deliverToService();
        assertTrue(service.isPlaying());
        assertEquals("Mivorio Tone FM", text(page, R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        // Advancing the main clock by 2000 ms gives an elapsed time of 0:02.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(page, R.id.time_current));

        page.findViewById(R.id.pause).performClick();
        deliverToService();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());

        // next from the stream moves to row 1, and prev returns to row 0, which the service
        // reports as now playing.
        page.findViewById(R.id.next).performClick();
        deliverToService();
        assertEquals("Bundled Tone", text(page, R.id.track_title));
        page.findViewById(R.id.prev).performClick();
        deliverToService();
        assertEquals("Mivorio Tone FM", service.getNowPlayingText());

        page.findViewById(R.id.stop).performClick();
        deliverToService();
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.no_track), text(page, R.id.track_title));
        assertEquals("0:00", text(page, R.id.time_current));
    }
}
