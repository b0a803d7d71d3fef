package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio26001Test {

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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/stream.wav"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
    }

    @After
    public void tearDown() {
        audio.destroy();
        station.stop(0);
    }

    /** Runs what the page started (its playlist manager, the audio service) until nothing is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == AudioService.class) {
                audio.get().onStartCommand(intent, 0, 1);
            } else {
                Robolectric.buildService((Class<? extends IntentService>) type, intent).create().startCommand(0, 1);
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static List<String> rowTitles(ViewGroup rows) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void launcherOpensTheListExpandedFromItsM3uAndATapPlaysTheStream() throws Exception {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView entries = launcher.getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (app.getString(R.string.Radio26001_activity_title).equals(entries.getItemAtPosition(i))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        Radio26001 page = Robolectric.buildActivity(Radio26001.class, opened).setup().get();
        runStartedServices();

        ViewGroup rows = (ViewGroup) ((ViewGroup) page.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(List.of("Mivorio Tone FM", "Tone of the Day"), rowTitles(rows));
        assertEquals("http://127.0.0.1:8765/stream.wav", ((PlaylistAdapter) page.playlistView.getAdapter()).getItem(0).uri);

        rows.getChildAt(0).performClick();
        runStartedServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals("http://127.0.0.1:8765/stream.wav", audio.get().getCurrentItem().uri);
        assertEquals("Mivorio Tone FM", ((TextView) page.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
    }
}
