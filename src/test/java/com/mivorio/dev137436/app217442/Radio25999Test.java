/*
 * End-to-end Robolectric tests of the Radio25999 page, which check the expanded station list,
 * playback through the real AudioService, the row marks, the repeat and shuffle settings, and what
 * survives a rotation. setUp starts a local HTTP server through Device.serveStation, registers
 * ShadowMediaPlayer info for the three media URLs, and binds the AudioService. Each test opens the
 * page through item 1 of the MainActivity launcher list. After every UI action it calls
 * Device.runStartedServices, so the intents the page sent to start the service reach the bound
 * service before the assertions read its state.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Radio25999 page opened from the launcher, with the station stand-in (stubs/station) on its port. */
@RunWith(RobolectricTestRunner.class)
public class Radio25999Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is started for each test in setUp and closed in tearDown.
     */
    private HttpServer station;
    /**
     * Controls the real AudioService that both the page and the assertions read its state from.
     */
    private ServiceController<AudioService> audio;

    @Before
    public void setUp() throws Exception {
        station = Device.serveStation();
        for (String url : new String[] {"http://127.0.0.1:8765/stream.wav", "http://127.0.0.1:8765/stream.wav?relay=2",
                "http://127.0.0.1:8765/track.wav"}) {
            // Each URL gets a 10000 ms duration and zero preparation delay; without an entry, the
            // shadow player rejects the data source.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        audio = Device.bindAudioService();
    }

    @After
    public void tearDown() {
        audio.destroy();
        // stop(0) closes the server without waiting for open exchanges to finish.
        station.stop(0);
    }

    private ActivityController<Radio25999> openFromLauncher() throws Exception {
        // setup() carries the launcher through create, start and resume, so its list is populated
        // before it is read.
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = launcher.getListView();
        assertEquals("Radio 25999", list.getItemAtPosition(1));
        shadowOf(list).performItemClick(1);
        // The item click only records the intent it started, so the test builds the page from that
        // intent itself.
        Intent opened = shadowOf(app).getNextStartedActivity();
        ActivityController<Radio25999> page = Robolectric.buildActivity(Radio25999.class, opened).setup();
        // Delivers the service start requests the page made while it was opening.
        Device.runStartedServices(audio);
        return page;
    }

    private static ViewGroup rows(Radio25999 page) {
        // The rows are the children of the RecyclerView's first child, so only rows that are
        // currently laid out can be reached.
        return (ViewGroup) page.recyclerView.getChildAt(0);
    }

    private static List<String> titles(Radio25999 page) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows(page).getChildCount(); i++) {
            // Reads each row's R.id.title text in row order.
            titles.add(((TextView) rows(page).getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    private static String text(Radio25999 page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and chooses "Track info", then waits for the station's answer. */
    private static void showTrackInfo(Radio25999 page, int row) throws Exception {
        rows(page).getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press menu must offer exactly one entry.
        assertEquals(1, shadowOf(menu).getAdapter().getCount());
        assertEquals("Track info", shadowOf(menu).getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Polls about every 100 ms, up to roughly 10 seconds, until the page clears infoTask,
        // idling all loopers each time so work the lookup posts to them gets run.
        for (int i = 0; i < 100 && page.infoTask != null; i++) {
            Thread.sleep(100);
            Device.idleAll();
        }
        // One more idle lets the result dialog finish showing after the task is cleared.
        Device.idleAll();
    }

    @Test
    public void theListShowsTheExpandedStationsAndATappedOnePlaysThroughTheService() throws Exception {
        Radio25999 page = openFromLauncher().get();
        // The playlist link expands into two rows that share one title, followed by the plain
        // track.
        assertEquals(Arrays.asList("Mivorio Tone FM", "Mivorio Tone FM", "Tone of the Day"), titles(page));

        // Row 1 is the second expanded stream, so the service must be playing the relay link
        // rather than the first stream.
        rows(page).getChildAt(1).performClick();
        Device.runStartedServices(audio);
        AudioService service = audio.get();
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("http://127.0.0.1:8765/stream.wav?relay=2", service.getCurrentItem().uri);
        assertEquals("Mivorio Tone FM", text(page, R.id.track_title));
        assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

        // Pausing through the service swaps the visible control from pause to play.
        page.findViewById(R.id.pause).performClick();
        Device.runStartedServices(audio);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
    }

    /** The row's mark: its colour resource's value, or 0 when the row is not marked. */
    private static int mark(Radio25999 page, int row) {
        Drawable background = rows(page).getChildAt(row).getBackground();
        // A background that is not a ColorDrawable counts as unmarked and reads as 0.
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
    }

    @Test
    public void nextMovesTheMarkedRowWhichShowsWhetherItPlays() throws Exception {
        Radio25999 page = openFromLauncher().get();
        // The colour a row gets when it is current and playing.
        int playing = app.getColor(R.color.row_current_playing);
        // Before any playback no row is marked.
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(mark(page, 0), mark(page, 1), mark(page, 2)));
        // The first next selects index 0 and the second selects index 1, so the relay stream on
        // row 1 ends up current.
        page.findViewById(R.id.next).performClick();
        Device.runStartedServices(audio);
        page.findViewById(R.id.next).performClick();
        Device.runStartedServices(audio);
        assertEquals("http://127.0.0.1:8765/stream.wav?relay=2", audio.get().getCurrentItem().uri);
        assertEquals(Arrays.asList(0, playing, 0), Arrays.asList(mark(page, 0), mark(page, 1), mark(page, 2)));

        page.findViewById(R.id.pause).performClick();
        Device.runStartedServices(audio);
        // Once paused, the current row switches to the row_current colour instead of
        // row_current_playing.
        assertEquals(app.getColor(R.color.row_current), mark(page, 1));
    }

    @Test
    public void theRepeatMenuItemsAndTheIndicatorSetTheServicesRepeatMode() throws Exception {
        Radio25999 page = openFromLauncher().get();
        Playlist playing = audio.get().getPlaylist();
        // Mode 0 opens the preferences file privately; the page stores its playback settings in
        // this file.
        SharedPreferences prefs = app.getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", 0);
        int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        // Each menu item must set the service playlist's repeat mode and save the enum name under
        // REPEAT_MODE; the loop ends on OFF.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(page).clickMenuItem(items[i]));
            assertEquals(modes[i], playing.repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }
        // From OFF, one tap on the indicator moves to ONE_TRACK and announces it in a toast.
        page.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRepeatIndicatorStepsThroughTheModesAndTheShuffleIndicatorTurnsShuffleOnAndOff() throws Exception {
        Radio25999 page = openFromLauncher().get();
        Device.tapRepeatAndShuffleIndicators(page, audio.get().getPlaylist());
    }

    @Test
    public void theLoadedListTakesTheSavedShuffleOrder() throws Exception {
        // commit() writes synchronously, so the saved order is in place before the page loads its
        // list.
        app.getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").commit();
        openFromLauncher();
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaylist().playbackOrder);
    }

    @Test
    public void rotationKeepsTheTrackInfoTheListPositionAndTheStatusText() throws Exception {
        ActivityController<Radio25999> controller = openFromLauncher();
        Radio25999 page = controller.get();
        // Makes the player fail with IOException on the track's URL, so tapping row 2 ends in the
        // error title.
        ShadowMediaPlayer.addException(
                DataSource.toDataSource("http://127.0.0.1:8765/track.wav"), new IOException("gone"));
        rows(page).getChildAt(2).performClick();
        Device.runStartedServices(audio);
        assertEquals("Unable to play Tone of the Day", text(page, R.id.track_title));
        showTrackInfo(page, 0);
        String info = dialogText();
        assertTrue(info, info.contains("The station is online"));
        // Scrolls so that row 1 is the first fully visible row, giving recreation a position to
        // restore.
        page.layoutManager.scrollToPosition(1);
        Device.idleAll();
        assertEquals(1, page.layoutManager.findFirstCompletelyVisibleItemPosition());

        // recreate() destroys the activity and builds a new instance, so the page reference must
        // be fetched again.
        controller.recreate();
        page = controller.get();
        // Delivers the service requests the new instance made while starting.
        Device.runStartedServices(audio);
        assertEquals(3, titles(page).size());
        assertEquals(1, page.layoutManager.findFirstCompletelyVisibleItemPosition());
        assertEquals("Unable to play Tone of the Day", text(page, R.id.track_title));
        // The framework shows the saved dialog again through onCreateDialog and onPrepareDialog;
        // Robolectric's showDialog keeps its own dialogs, so the test asks for it as the framework would.
        page.showDialog(2);
        // The dialog shown again must carry the same text as the one shown before the rotation.
        assertEquals(info, dialogText());
    }

    /**
     * Collects the visible text of the most recently shown dialog, one line per TextView.
     */
    private static String dialogText() {
        StringBuilder text = new StringBuilder();
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden
        // sections add no text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Text is gathered depth-first, in child order, with a newline after each TextView.
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
