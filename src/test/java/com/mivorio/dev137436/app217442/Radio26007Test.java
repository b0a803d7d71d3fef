/*
 * Drives the Radio26007 page end to end under Robolectric. setUp starts the station server, makes
 * every media source report a 10-second track, maps every file descriptor to the data source
 * "asset", and binds AudioService. Each test opens the page through its launcher entry. After
 * every action, serve() forwards the service intents the page started to the bound service and
 * drains the main looper, so the state of the service and the views is settled before it is
 * asserted. One test walks the playback and repeat/shuffle controls; the other reads the
 * track-info dialogs of the stream row and the asset row.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * Radio26007 opened from the launcher, with the station stand-in (stubs/station) on the port its
 * track arrays name and the page bound to the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio26007Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer station;
    private ServiceController<AudioService> audio;
    /**
     * Stays null until openFromLauncher runs, which is why tearDown checks it.
     */
    private ActivityController<Radio26007> page;

    @Before
    public void setUp() throws Exception {
        station = Device.serveStation();
        // Every track (the stream and the asset) lasts 10 s; the asset's descriptor is known as "asset".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The same "asset" key is used in the track-info test to attach tags to the asset row's
        // lookup.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        if (page != null) {
            // Runs before audio.destroy(), so the page is torn down while the service it works
            // with still exists.
            page.pause().stop().destroy();
        }
        audio.destroy();
        // A delay of 0 stops the server without waiting for open exchanges, so the next test can
        // bind the same fixed port again.
        station.stop(0);
        // Undoes the static descriptor transform set in setUp.
        DataSource.reset();
    }

    private Radio26007 openFromLauncher() {
        // The intent the launcher tap produced is passed on, so the page gets the same extras a
        // real tap would give it.
        Intent opened = Device.tapLauncherEntry(app.getString(R.string.Radio26007_activity_title));
        page = Robolectric.buildActivity(Radio26007.class, opened).setup();
        // The page may start the service while it is being created, so those intents are delivered
        // before the test looks at anything.
        serve();
        return page.get();
    }

    /** Hands what the page started to the bound AudioService, as the system would. */
    private void serve() {
        // Idling first lets posted work that starts services run before the queue is read.
        ShadowLooper.idleMainLooper();
        // Each delivered command may start more services, so the loop idles again and repeats
        // until no started intent remains.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            // Fails the test if the page starts any service other than AudioService.
            assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
            audio.withIntent(intent).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    private static View row(Radio26007 page, int position) {
        // The rows are the children of the recycler's first child, and position indexes those
        // children.
        return ((ViewGroup) page.recyclerView.getChildAt(0)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void click(Radio26007 page, int id) {
        page.findViewById(id).performClick();
        serve();
    }

    @Test
    public void theLauncherOpensTheStationListAndATappedStationPlaysThroughTheAudioService() {
        Radio26007 page = openFromLauncher();
        View screen = page.getWindow().getDecorView();
        assertEquals("Radio 26007", page.getTitle().toString());
        // One row for the stream and one for the bundled asset.
        assertEquals(2, ((ViewGroup) page.recyclerView.getChildAt(0)).getChildCount());
        assertEquals("Mivorio Tone FM", text(row(page, 0), R.id.title));
        assertEquals("Bundled Tone", text(row(page, 1), R.id.title));

        row(page, 0).performClick();
        serve();
        assertTrue(audio.get().isPlaying());
        assertEquals("http://127.0.0.1:8765/stream.wav", audio.get().getCurrentItem().uri);
        assertEquals("Mivorio Tone FM", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());
        // Advancing the clock 2 s into the 10 s track shows up as "0:02" in the elapsed-time view.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(screen, R.id.time_current));

        click(page, R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
        // Next moves from row 0 to row 1, and prev then comes back; the second check reads the
        // service rather than the view.
        click(page, R.id.next);
        assertEquals("Bundled Tone", text(screen, R.id.track_title));
        click(page, R.id.prev);
        assertEquals("Mivorio Tone FM", audio.get().getNowPlayingText());

        click(page, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaybackOrder());
        // One tap from the starting mode gives ONE_TRACK, while the menu item below jumps straight
        // to ALL_TRACKS.
        click(page, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getPlaylist().repeatMode);
        // clickMenuItem returns true only when the page handled the item.
        assertTrue(shadowOf(page).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);

        click(page, R.id.stop);
        // Stop also clears the page: the title falls back to the no_track string and the time to
        // "0:00".
        assertTrue(audio.get().isStopped());
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    /** Chooses "track info" in the row's context menu; returns the dialog shown when the lookup ends. */
    private static Dialog trackInfo(Radio26007 page, int position) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row(page, position).createContextMenu(menu);
        // Item 0 of the built context menu is taken as the track-info entry.
        assertTrue(page.onContextItemSelected(menu.getItem(0)));
        // A ProgressDialog is showing while the lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ((AsyncTask<?, ?, ?>) page.infoTask).get(10, TimeUnit.SECONDS);
        // get() waits only for the background part; idling then runs the result on the main
        // looper, which shows the info dialog that becomes the latest one.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void trackInfoShowsTheStreamsStatusPageAndTheAssetsTags() throws Exception {
        Radio26007 page = openFromLauncher();
        Dialog stream = trackInfo(page, 0);
        View view = stream.getWindow().getDecorView();
        assertTrue(stream.isShowing());
        // The station name and the title from the status page are joined by a blank line.
        assertEquals("Mivorio Tone FM\n\nMivorio Test Tone", text(view, R.id.title_text));
        // Each figure comes from the station's status page; the second number in "1 (2)" is shown
        // beside the current listeners.
        assertEquals("The station is online\nListeners: 1 (2)\nPeak listeners: 3\nMaximum listeners: 100\n"
                + "Bitrate: 64 kbps", text(view, R.id.shoutcast_text));
        // A stream row has no tag fields, so the artist line is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        stream.dismiss();

        DataSource asset = DataSource.toDataSource("asset");
        // Registered on the "asset" data source that every descriptor maps to, so the asset row's
        // lookup finds these tags.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog tags = trackInfo(page, 1);
        view = tags.getWindow().getDecorView();
        assertTrue(tags.isShowing());
        assertEquals("Bundled Tone", text(view, R.id.title_text));
        assertEquals("Tone Maker", text(view, R.id.artist_text));
        assertEquals("2024", text(view, R.id.year_text));
        // The description is not among the registered tags.
        assertEquals("A tone that ships with the app", text(view, R.id.description_text));
        assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
