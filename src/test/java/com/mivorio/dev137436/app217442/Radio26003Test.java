package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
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

    private static final String RELAY = "http://127.0.0.1:8765/stream.wav?relay=2";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception {
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        station.createContext("/", exchange -> {
            File file = new File("stubs/station", exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        station.start();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RELAY), new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        station.stop(0);
        audio.destroy();
    }

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs what the page started: AudioService (the bound one) and its playlist manager. */
    private void runStartedServices() {
        idleAll();
        for (Intent next = shadowOf(app).getNextStartedService(); next != null;
                next = shadowOf(app).getNextStartedService()) {
            if (next.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(next).startCommand(0, 1);
            } else {
                Robolectric.buildService(Radio26003_PlaylistManager.class, next).create().startCommand(0, 1);
            }
            idleAll();
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void theListIsExpandedFromItsPlsLinkAndATappedStationPlaysThroughAudioService() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = launcher.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(R.string.Radio26003_activity_title).equals(entries.getItemAtPosition(i))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        Radio26003 page = Robolectric.buildActivity(Radio26003.class, shadowOf(app).getNextStartedActivity())
                .setup().get();
        runStartedServices();

        ViewGroup rows = (ViewGroup) page.recyclerView.getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(text(rows.getChildAt(i), R.id.title));
        }
        assertEquals(Arrays.asList("Mivorio Tone FM", "Mivorio Tone FM", "Bundled Tone"), titles);

        rows.getChildAt(1).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals(RELAY, audio.get().getCurrentItem().uri);
        assertEquals("Mivorio Tone FM", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(page.getWindow().getDecorView(), R.id.time_current));
    }
}
