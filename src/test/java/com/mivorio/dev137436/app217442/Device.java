package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.Predicate;

/** What the device and the stations do around the code under test, for the tests and StartApp. */
final class Device {

    private Device() {
    }

    /**
     * Serves the station stand-in (stubs/station) on the port the track arrays name. A path the
     * folder lacks, or one {@code gone} answers true for (it sees every request's path first), gets 404.
     */
    static HttpServer serveStation(Predicate<String> gone) throws IOException {
        // Binds loopback only, on a fixed port, so only one station can run at a time; every test
        // must stop it before the next one starts. A backlog of 0 takes the system default.
        HttpServer station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        // The handler runs on the server's own thread. It asks {@code gone} before checking the
        // file, so a predicate that blocks holds back the answer for that request.
        station.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request path is resolved under stubs/station, relative to the working directory,
            // so tests must run from the project root.
            File file = new File("stubs/station", path);
            if (gone.test(path) || !file.isFile()) {
                // A length of -1 sends no body; no response stream is opened on this branch.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                // Giving the exact length up front sends a fixed-length body instead of a chunked
                // one.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closes the exchange on both branches, ending the 404 as well as the 200.
            exchange.close();
        });
        station.start();
        return station;
    }

    /**
     * A station that serves every file in the folder.
     */
    static HttpServer serveStation() throws IOException {
        return serveStation(path -> false);
    }

    /** A created AudioService, bound for the page that binds it. */
    static ServiceController<AudioService> bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is only created, never started; pages reach it through the binder below.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        // Makes every bindService for AudioService connect to this one instance, so the page and
        // the test see the same player state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
        return audio;
    }

    /** Opens the launcher, taps the entry with that title and returns what it started (or null). */
    static Intent tapLauncherEntry(String title) {
        // Every entry with the title is clicked. Only the first activity they start is returned,
        // and null if no title matches.
        ListView entries = Robolectric.buildActivity(MainActivity.class).setup().get().getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(entries.getItemAtPosition(i))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Idles each looper, then the main looper again, because work on a background looper may post
     * back to the main one.
     */
    static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the service with the intent and waits until it and its broadcasts are done. */
    static void run(Class<? extends Service> service, Intent intent) {
        // Each call makes a new, never-destroyed instance with start id 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        idleAll();
    }

    /**
     * Runs what the page started, as a device would: the player's actions in the bound AudioService,
     * any other service (a playlist manager) in a new instance, each until its work is done.
     */
    static void runStartedServices(ServiceController<AudioService> audio) {
        // Idling first lets the page's pending work queue its startService calls.
        idleAll();
        Intent started;
        // Loops until the queue is empty. A service run here may start further services, and those
        // are handled in turn. Started intents must name a component.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                // Reuses the bound instance, so the page's player and this one stay the same
                // object.
                audio.withIntent(started).startCommand(0, 1);
                idleAll();
            } else {
                run(serviceClass(started), started);
            }
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // A class name that does not load is a setup error, rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Taps the page's repeat indicator three times and its shuffle indicator twice: the playing
     * list steps ONE_TRACK, ALL_TRACKS, OFF, then SHUFFLE, SEQUENTIAL.
     */
    static void tapRepeatAndShuffleIndicators(Activity page, Playlist playing) {
        // Array order is the expected cycle, so the list must start at OFF and SEQUENTIAL.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            page.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(mode, playing.repeatMode);
        }
        page.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, playing.playbackOrder);
        page.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, playing.playbackOrder);
    }
}
