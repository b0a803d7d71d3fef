/*
 * Runs the Radio26001 page under Robolectric from a launcher intent, with a local HTTP station and
 * a bound AudioService. The tests check that the page's list comes from an M3U entry expanded into
 * its stream, and that tapping a row plays that stream. Each step that may start a service request
 * is followed by Device.runStartedServices. Without that call the service never receives the
 * page's intents, so its state would not change.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio26001Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception {
        station = Device.serveStation();
        // The stream URL is registered with the media shadow as a 10 s item with no preparation
        // delay, so the player prepares it at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/stream.wav"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        // Both the service and the server are created fresh in setUp for each test, and both are
        // released here.
        audio.destroy();
        station.stop(0);
    }

    /**
     * Collects the text of each row's title view in display order. A row without that view fails
     * with a NullPointerException rather than being skipped.
     */
    private static List<String> rowTitles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void launcherOpensTheListExpandedFromItsM3uAndATapPlaysTheStream() throws Exception {
        Intent opened = Device.tapLauncherEntry(app.getString(R.string.Radio26001_activity_title));
        Radio26001 page = Robolectric.buildActivity(Radio26001.class, opened).setup().get();
        Device.runStartedServices(audio);

        // The recycler's first child is taken as the container whose children are the rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(List.of("Mivorio Tone FM", "Tone of the Day"), rowTitles(rows));
        // The adapter's first item must hold the stream URL itself, not the M3U link it was
        // expanded from.
        assertEquals("http://127.0.0.1:8765/stream.wav", ((PlaylistAdapter) page.playlistView.getAdapter()).getItem(0).uri);

        rows.getChildAt(0).performClick();
        // The click only starts a service request, so it has to be delivered before playback state
        // is read.
        Device.runStartedServices(audio);
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("http://127.0.0.1:8765/stream.wav", audio.get().getCurrentItem().uri);
        assertEquals("Mivorio Tone FM", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theRepeatIndicatorStepsThroughTheModesAndTheShuffleIndicatorTurnsShuffleOnAndOff() throws Exception {
        Intent opened = Device.tapLauncherEntry(app.getString(R.string.Radio26001_activity_title));
        Radio26001 page = Robolectric.buildActivity(Radio26001.class, opened).setup().get();
        Device.runStartedServices(audio);
        // The steps and their checks live in Device.tapRepeatAndShuffleIndicators, which is given
        // the service's playlist to compare against.
        Device.tapRepeatAndShuffleIndicators(page, audio.get().getPlaylist());
    }
}
