package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Radio25999 page opened from the launcher, with the station stand-in (stubs/station) on its port. */
@RunWith(RobolectricTestRunner.class)
public class Radio25999Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // Other test runs on this machine may hold the port for a while: wait for it.
        for (int tries = 0; station == null; tries++) {
            try {
                station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        station.createContext("/", exchange -> {
            File file = new File("stubs/station", exchange.getRequestURI().getPath());
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        station.start();
        for (String url : new String[] {"http://127.0.0.1:8765/stream.wav", "http://127.0.0.1:8765/stream.wav?relay=2",
                "http://127.0.0.1:8765/track.wav"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        host = new ServiceHost(app);
    }

    @After
    public void tearDown() {
        station.stop(0);
    }

    private Radio25999 openFromLauncher() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals("Radio 25999", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        Radio25999 page = Robolectric.buildActivity(Radio25999.class, opened).setup().get();
        host.runStartedServices();
        return page;
    }

    private static ViewGroup rows(Radio25999 page) {
        return (ViewGroup) page.recyclerView.getChildAt(0);
    }

    private static List<String> titles(Radio25999 page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(page).getChildCount(); i++) {
            titles.add(((TextView) rows(page).getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String text(Radio25999 page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void theListShowsTheExpandedStationsAndATappedOnePlaysThroughTheService() throws Exception {
        Radio25999 page = openFromLauncher();
        assertEquals(Arrays.asList("Mivorio Tone FM", "Mivorio Tone FM", "Tone of the Day"), titles(page));

        rows(page).getChildAt(1).performClick();
        host.runStartedServices();
        AudioService service = host.audio.get();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("http://127.0.0.1:8765/stream.wav?relay=2", service.getCurrentItem().uri);
        assertEquals("Mivorio Tone FM", text(page, R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        page.findViewById(R.id.pause).performClick();
        host.runStartedServices();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }
}
