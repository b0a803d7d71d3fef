/*
 * Drives each page's playlist manager service with the intents a page sends (EXPAND, LOAD, SAVE,
 * CANCEL) and records the manager's local broadcasts as "ACTION" or "ACTION STATUS". A loopback
 * HTTP station started before each test serves stubs/station, and its per-request check lets a
 * test mark one path missing or hold a request between two latches, so a cancel can arrive in the
 * middle of an expansion. Each page has its own manager class whose playlist and status are read
 * and set through static methods, so tests seed that state before a run and inspect it after one.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers driven by intents as the pages send them, with the station stand-in
 * (stubs/station) served on the port the track arrays name.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra prefix shared by every page's manager; the broadcast actions instead carry the page
     * name.
     */
    private static final String X = "com.mivorio.dev137436.app217442.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * Kept so tearDown can unregister every receiver that listen added.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private HttpServer station;
    /** Set by a test to hold the station's answer to a playlist link until released. */
    private CountDownLatch linkRequested;
    /**
     * Counted down by the test to let the held request go on; only used when linkRequested is set.
     */
    private CountDownLatch releaseLink;
    /** Set by a test to a path the station does not have. */
    private String missing;

    @Before
    public void startStation() throws Exception {
        // The check runs on the HTTP server's thread for each request, so blocking it delays that
        // response and not the test thread.
        station = Device.serveStation(path -> {
            if (linkRequested != null) {
                linkRequested.countDown();
                try {
                    // Waits 10 s at most, so a request that is never released does not block the
                    // server for good.
                    releaseLink.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
            // With missing null, only files absent from the folder get a 404.
            return path.equals(missing);
        });
    }

    @After
    public void tearDown() {
        // Stops at once, which frees port 8765 for the next test's server.
        station.stop(0);
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    private void listen(String page) {
        // The prefix includes the page, so each receiver hears only that page's manager.
        String prefix = "com.mivorio.dev137436.app217442." + page + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(X + "STATUS");
                String action = intent.getAction().substring(prefix.length());
                // The STATUS extra is appended when the broadcast carries one.
                heard.add(status == null ? action : action + " " + status);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private List<String> heard() {
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    /** The track-less playlist a page hands its manager before EXPAND. */
    private Playlist placeholder(String page) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) takes the digits after "Radio", so "Radio53479" gives "...137436_53479".
        expander.storageKey = page + "/radio_playlist_217442_137436_" + page.substring(5);
        expander.ownerClassName = "com.mivorio.dev137436.app217442." + page;
        // Built without loadResources, so the playlist has no tracks.
        return expander.build();
    }

    private Intent expandIntent(String page, int files, int titles, int descriptions, int types) {
        Intent intent = new Intent("com.mivorio.dev137436.app217442." + page + ".PlaylistManager.action.EXPAND");
        intent.putExtra(X + "FILES_RES_ID", files);
        intent.putExtra(X + "TITLES_RES_ID", titles);
        intent.putExtra(X + "DESCRIPTIONS_RES_ID", descriptions);
        intent.putExtra(X + "TRACK_TYPES_RES_ID", types);
        intent.putExtra(X + "FILENAME", page + "_playlist.json");
        // Asks for a save after a successful expansion, which is why PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED.
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(String page, Long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app217442." + page + ".PlaylistManager.action.LOAD");
        intent.putExtra(X + "FILENAME", page + "_playlist.json");
        // A null maxAge leaves the extra out, so the manager's default age limit applies.
        if (maxAge != null) {
            intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        }
        return intent;
    }

    @Test
    public void expandReadsAPlsLinkIntoStreamsSavesAndBroadcastsExpanded() {
        // This page's arrays hold a playlist link, so the page must expand them.
        assertTrue(Playlist.isExpandable(app, R.array.Radio53479_track_types, R.array.Radio53479_track_files));
        listen("Radio53479");
        // EXPAND works on the loaded playlist the page set beforehand.
        Radio53479_PlaylistManager.setLoadedPlaylist(placeholder("Radio53479"));
        Device.run(Radio53479_PlaylistManager.class, expandIntent("Radio53479", R.array.Radio53479_track_files,
                R.array.Radio53479_track_titles, R.array.Radio53479_track_descriptions, R.array.Radio53479_track_types));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard());
        assertEquals(PlaylistStatus.SAVED, Radio53479_PlaylistManager.readStatus(app));
        Playlist expanded = Radio53479_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        // Item 1 becomes the stream named inside the link, with its query kept, typed STREAM and
        // titled from the link; the folder is set to the page name.
        assertEquals("http://127.0.0.1:8765/stream.wav?relay=2", expanded.getItem(1).uri);
        assertEquals(AudioItem.TrackType.STREAM, expanded.getItem(1).type);
        assertEquals("Mivorio Tone FM", expanded.getItem(1).title);
        assertEquals("Radio53479", expanded.folder);
        assertTrue(new File(app.getFilesDir(), "Radio53479_playlist.json").isFile());
    }

    @Test
    public void loadAnswersFreshStaleOrNotFoundAndSaveWritesTheFile() throws Exception {
        listen("Radio26002");
        Device.run(Radio26002_PlaylistManager.class, loadIntent("Radio26002", 86400000L));
        // No file has been saved yet, so LOAD answers NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), heard());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Radio26002/radio_playlist_217442_137436_26002";
        Playlist built = expander.loadResources(app, R.array.Radio26002_track_files, R.array.Radio26002_track_titles,
                R.array.Radio26002_track_descriptions, R.array.Radio26002_track_types).build();
        // A current index of 1 checks that the index survives a save and a load.
        built.setCurrentIndex(1);
        Radio26002_PlaylistManager.setCurrentPlaylist(built);
        Intent save = new Intent("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.action.SAVE");
        save.putExtra(X + "FILENAME", "Radio26002_playlist.json");
        Device.run(Radio26002_PlaylistManager.class, save);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), heard());
        assertEquals(PlaylistStatus.SAVED, Radio26002_PlaylistManager.readStatus(app));

        // Clearing the static playlist forces the next LOAD to read the file.
        Radio26002_PlaylistManager.setCurrentPlaylist(null);
        Device.run(Radio26002_PlaylistManager.class, loadIntent("Radio26002", null));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard());
        assertEquals(PlaylistStatus.FRESH, Radio26002_PlaylistManager.readStatus(app));
        Playlist loaded = Radio26002_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(built));
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(1).isSameAs(built.getItem(1)));
        // The loaded item 1 is still an asset and matches the built one.
        assertTrue(loaded.getItem(1).isAsset());

        // Saved two days ago, the copy is stale for a one-day maximum; any age passes with 0.
        File file = new File(app.getFilesDir(), "Radio26002_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        // The timestamp field is set back two days.
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Device.run(Radio26002_PlaylistManager.class, loadIntent("Radio26002", 86400000L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), heard());
        Device.run(Radio26002_PlaylistManager.class,
                Radio26002_PlaylistManager.createLoadIntent(app, "Radio26002_playlist.json"));
        // The intent from createLoadIntent loads the same two-day-old file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), heard());
    }

    @Test
    public void failuresBroadcastErrorWithTheirStatus() throws Exception {
        listen("Radio26001");
        Radio26001_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.SAVE");
        save.putExtra(X + "FILENAME", "Radio26001_playlist.json");
        Device.run(Radio26001_PlaylistManager.class, save);
        // SAVE with no current playlist fails with ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), heard());

        // A playlist link the station does not have fails the expansion.
        Radio26001_PlaylistManager.setCurrentPlaylist(placeholder("Radio26001"));
        missing = "/station.m3u";
        Device.run(Radio26001_PlaylistManager.class, expandIntent("Radio26001", R.array.Radio26001_track_files,
                R.array.Radio26001_track_titles, R.array.Radio26001_track_descriptions, R.array.Radio26001_track_types));
        // The link answering 404 fails the expansion and leaves ERROR_EXPANDING as the stored
        // status.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), heard());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio26001_PlaylistManager.readStatus(app));

        // A saved file that is not a playlist is not loaded; the page then expands.
        try (OutputStream out = app.openFileOutput("Radio26001_playlist.json", 0)) {
            out.write("not json".getBytes());
        }
        // With maxAge 0 the age does not matter, so the unparsable content alone gives
        // ERROR_LOADING.
        Device.run(Radio26001_PlaylistManager.class, loadIntent("Radio26001", 0L));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), heard());
        // After the failure the manager no longer reports work in progress.
        assertFalse(Radio26001_PlaylistManager.isLoadingOrExpanding(app));
    }

    /**
     * The player waits for Radio26000's list, whose load is cancelled before it ends (the CANCEL
     * comes while the load waits its turn): the player must not get the list.
     */
    @Test
    public void aCancelledLoadDoesNotHandTheListToTheWaitingPlayer() throws Exception {
        String page = "com.mivorio.dev137436.app217442.Radio26000";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Radio26000/radio_playlist_217442_137436_26000";
        expander.ownerClassName = page;
        new Playlist.PlaylistLoader(expander.loadResources(app, R.array.Radio26000_track_files, R.array.Radio26000_track_titles,
                R.array.Radio26000_track_descriptions, R.array.Radio26000_track_types).build()).save(app, "Radio26000_playlist.json");
        listen("Radio26000");
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Intent play = new Intent("com.mivorio.dev137436.app217442.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", 0);
        play.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_ID", page);
        play.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_MANAGER_PREFIX", Radio26000_PlaylistManager.getActionPrefix());
        Intent load = Radio26000_PlaylistManager.createLoadIntent(app, "Radio26000_playlist.json");
        play.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The player does not hold this playlist, so it fires the load intent and waits for the
        // list.
        audio.withIntent(play).startCommand(0, 1);

        ServiceController<Radio26000_PlaylistManager> manager = Robolectric.buildService(Radio26000_PlaylistManager.class,
                new Intent(Radio26000_PlaylistManager.ACTION_CANCEL)).create().startCommand(0, 1);
        // The load the player fired reaches the same instance afterwards, as start 2.
        manager.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Device.idleAll();

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), heard());
        assertNull(audio.get().getPlaylist());
        // This service was built here and not in setUp, so it is destroyed here.
        audio.destroy();
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        listen("Radio25999");
        Radio25999_PlaylistManager.setCurrentPlaylist(placeholder("Radio25999"));
        linkRequested = new CountDownLatch(1);
        releaseLink = new CountDownLatch(1);
        ServiceController<Radio25999_PlaylistManager> controller = Robolectric.buildService(Radio25999_PlaylistManager.class,
                expandIntent("Radio25999", R.array.Radio25999_track_files, R.array.Radio25999_track_titles,
                        R.array.Radio25999_track_descriptions, R.array.Radio25999_track_types)).create().startCommand(0, 1);
        // The station's thread counts down once the expansion requests the link and then blocks,
        // so the manager is certainly in the middle of expanding.
        assertTrue(linkRequested.await(10, TimeUnit.SECONDS));
        assertTrue(Radio25999_PlaylistManager.isExpanding(app));

        controller.withIntent(new Intent(Radio25999_PlaylistManager.ACTION_CANCEL)).startCommand(0, 2);
        // The link is released only after CANCEL is delivered, so the expansion sees the cancel
        // when the answer arrives.
        releaseLink.countDown();
        Device.idleAll();

        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), heard());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio25999_PlaylistManager.readStatus(app));
        // A cancelled expansion saves no file and leaves the placeholder with no item 0.
        assertFalse(new File(app.getFilesDir(), "Radio25999_playlist.json").exists());
        assertNull(Radio25999_PlaylistManager.getCurrentPlaylist().getItem(0));
    }
}
