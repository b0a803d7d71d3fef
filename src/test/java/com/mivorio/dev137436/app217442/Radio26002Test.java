/*
 * Drives the Radio26002 page end to end under Robolectric and checks its controls against a real
 * AudioService. The page is opened from a launcher intent, and serve passes each intent it starts
 * to the service. The tests check playback controls, the repeat and shuffle indicators, and the
 * track-info dialog. The HTTP station answers a status page; its requests are counted, and
 * statusPageGone changes the answer, so a test can check that a station without a status page is
 * asked only once. Track-info checks go through askTrackInfo, which picks the row's context menu
 * item. They then go through finishLookup, which waits for the page's background task and for the
 * progress dialog to close.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Radio26002 opened from the launcher, playing through the real AudioService, with the station stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Radio26002Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    /**
     * Set by the test thread and read on the server's thread, hence volatile. Its current value is
     * what the server predicate returns for the status path.
     */
    private volatile boolean statusPageGone;
    /**
     * Counts status-path requests across every lookup in a test; it is atomic because the server
     * thread increments it.
     */
    private final AtomicInteger statusPageRequests = new AtomicInteger();
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception {
        // The predicate returns false for every other path. For the status path it counts the
        // request first, then answers with the current statusPageGone value.
        station = Device.serveStation(path -> {
            if (!path.equals("/7.html")) {
                return false;
            }
            statusPageRequests.incrementAndGet();
            return statusPageGone;
        });
        // Every track lasts 10 s; the asset's descriptor is known as "asset".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Every file descriptor the page opens maps to the data source "asset". This is why tags
        // registered on that key later in a test reach the bundled row's lookup.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        station.stop(0);
        audio.destroy();
        // Clears the descriptor mapping set in setUp so it does not carry into other tests.
        DataSource.reset();
    }

    private Radio26002 openFromLauncher() {
        Intent opened = Device.tapLauncherEntry(app.getString(R.string.Radio26002_activity_title));
        Radio26002 page = Robolectric.buildActivity(Radio26002.class, opened).setup().get();
        // Page startup may already start service requests, so they are delivered before the page
        // is handed back.
        serve();
        return page;
    }

    /** Hands the intents the page started to the audio service, as the system would. */
    private void serve() {
        // The first idle lets posted work queue its service starts. Each delivery is followed by
        // another idle because the service's reply can start further intents, which the loop then
        // also picks up.
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            // A started intent for any other component fails the test instead of being dropped.
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            audio.withIntent(intent).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    private static View row(Radio26002 page, int position) {
        // The row at a position is that child of the recycler's first child. Here position 0 is
        // the stream and position 1 is the bundled asset.
        return ((LinearLayout) page.recyclerView.getChildAt(0)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(Radio26002 page, int id) {
        page.findViewById(id).performClick();
    }

    /** Long-presses the row and chooses "Track info" in its context menu. */
    private static void askTrackInfo(Radio26002 page, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, position).createContextMenu(menu);
        // The first menu item must be titled Track info, and the page must report the selection as
        // handled.
        assertEquals("Track info", menu.getItem(0).getTitle().toString());
        assertTrue(page.onContextItemSelected(menu.getItem(0)));
    }

    /** Waits for the page's lookup and its answer, which removes dialog 3; returns the dialog shown last. */
    private static Dialog finishLookup(Radio26002 page) throws Exception {
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // trackInfoTask is null when the page started no lookup, in which case only the looper is
        // idled. Otherwise the wait is capped at 10 s, after which get throws a TimeoutException.
        if (page.trackInfoTask != null) {
            ((AsyncTask<?, ?, ?>) page.trackInfoTask).get(10, TimeUnit.SECONDS);
        }
        ShadowLooper.idleMainLooper();
        // Dialog 3, the progress wait asserted above, must be removed once the answer has been
        // posted.
        assertNull(shadowOf(page).getDialogById(3));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsTheStationsAndPlaysThemThroughTheAudioService() {
        Radio26002 page = openFromLauncher();
        assertEquals("Radio 26002", page.getTitle().toString());
        assertEquals("Mivorio Tone FM", text(row(page, 0), R.id.title));
        assertEquals("Bundled Tone", text(row(page, 1), R.id.title));

        row(page, 0).performClick();
        serve();
        assertTrue(audio.get().isPlaying());
        assertEquals("Mivorio Tone FM", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.play).getVisibility());
        // Advancing the main clock by 2 s lets the page's progress updates run, so the elapsed
        // time reads 0:02.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(page.getWindow().getDecorView(), R.id.time_current));
        assertTrue(((SeekBar) page.findViewById(R.id.seekbar)).getProgress() > 0);

        click(page, R.id.pause);
        serve();
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        click(page, R.id.next);
        serve();
        assertEquals("Bundled Tone", text(page.getWindow().getDecorView(), R.id.track_title));
        click(page, R.id.prev);
        serve();
        assertEquals("Mivorio Tone FM", audio.get().getNowPlayingText());

        // Shuffle and repeat clicks change the service with no serve call. The first repeat step
        // gives ONE_TRACK, and the menu item then sets ALL_TRACKS.
        click(page, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaybackOrder());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(page, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getPlaylist().repeatMode);
        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);

        click(page, R.id.stop);
        serve();
        assertTrue(audio.get().isStopped());
        assertEquals("No track", text(page.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(page.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheStationsStatusPageAndTheAssetsTags() throws Exception {
        Radio26002 page = openFromLauncher();
        askTrackInfo(page, 0);
        Dialog info = finishLookup(page);
        // The stream's title is the station title, a blank line, and then the name from its status
        // page. The artist field stays hidden.
        assertEquals("Mivorio Tone FM\n\nMivorio Test Tone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("The station is online\nListeners: 1 (2)\nPeak listeners: 3\nMaximum listeners: 100\n"
                + "Bitrate: 64 kbps", text(info.getWindow().getDecorView(), R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        info.dismiss();

        // The tags go on the key that setUp maps every descriptor to, so the bundled row's lookup
        // reads all three.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Tones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        askTrackInfo(page, 1);
        info = finishLookup(page);
        View view = info.getWindow().getDecorView();
        assertEquals("Bundled Tone", text(view, R.id.title_text));
        assertEquals("Tone Maker", text(view, R.id.artist_text));
        assertEquals("Test Tones", text(view, R.id.album_text));
        assertEquals("2024", text(view, R.id.year_text));
        assertEquals("A tone that ships with the app", text(view, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aStationWithoutStatusPageIsNotAskedAgainAndFailedLookupsEndTheWait() throws Exception {
        Radio26002 page = openFromLauncher();
        // From here the status path answers as gone. Two lookups follow, and the counter must
        // still read 1, so the second lookup does not ask that station again.
        statusPageGone = true;
        for (int i = 0; i < 2; i++) {
            askTrackInfo(page, 0);
            Dialog info = finishLookup(page);
            assertEquals("Mivorio Tone FM", text(info.getWindow().getDecorView(), R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
        assertEquals(1, statusPageRequests.get());

        // An asset that cannot be opened shows its title and description only.
        page.gettingTrackInfoItem = new AudioItem(AudioItem.TrackType.ASSET, "gone.wav", "Gone", "Not shipped");
        page.showDialog(3);
        Dialog info = finishLookup(page);
        assertEquals("Gone", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Not shipped", text(info.getWindow().getDecorView(), R.id.description_text));

        // With no item to look up (a rotation after the answer came), the wait ends with the toast.
        info.dismiss();
        // The earlier lookup left no item, so showing dialog 3 again ends the wait with the toast
        // instead of an info dialog.
        page.showDialog(3);
        finishLookup(page);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
