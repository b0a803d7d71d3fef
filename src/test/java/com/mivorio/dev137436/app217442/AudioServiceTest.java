/*
 * Drives AudioService under Robolectric by sending it start-command intents and recording the
 * local broadcasts it sends, so each test can assert the exact order of events. setUp registers
 * one receiver for five broadcast actions, gives the shadow media player a 10 s duration for the
 * two loopback URLs, and creates one service instance that every command of the test reaches. send
 * delivers an action, optionally with a track index, and then idles the main looper so queued
 * callbacks and broadcasts run before the assertions. heard() drains the recorded list, so each
 * assertion sees only the events since the previous drain.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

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

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by the service's actions, extras and broadcast names, and by the page's class
     * name.
     */
    private static final String P = "com.mivorio.dev137436.app217442.";
    /**
     * Fully qualified class of the page that owns the playlist; the notification's target and the
     * reloaded playlist's id are compared against it.
     */
    private static final String PAGE = P + "Radio26005";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries are "ACTION" or "ACTION extra" in arrival order; the receiver fills the list on the
     * main looper and heard() empties it.
     */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops the prefix and "broadcast.", so P + "broadcast.STATE_CHANGED" is recorded as
            // "STATE_CHANGED".
            String action = intent.getAction().substring((P + "broadcast.").length());
            // Takes the first extra present, in the order state, now-playing text, error message;
            // getStringExtra gives null when none of them is there.
            String extra = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                    : intent.hasExtra(P + "extra.NOW_PLAYING_TEXT") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                    : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            // An absent or empty extra records the bare action, which is how the stop case expects
            // a now-playing change that carries no text.
            heard.add(extra == null || extra.isEmpty() ? action : action + " " + extra);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Only these five actions are heard, so the exact-list assertions cannot see any other
        // broadcast the service sends.
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        for (String url : new String[] {"http://127.0.0.1:8765/stream.wav", "http://127.0.0.1:8765/track.wav"}) {
            // Robolectric's MediaInfo takes a duration and a preparation delay: 10 s long and
            // prepared at the next idle, with no clock advance needed.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
        // Only created here; each send adds a start command to this same instance.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    /** Radio26005's list: a stream, an asset and a file, built as the page builds it. */
    private Playlist pagePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Radio26005/radio_playlist_217442_137436_26005";
        expander.ownerClassName = PAGE;
        // Built from the four parallel resource arrays after storageKey and ownerClassName are
        // set; the first test expects the notification to open the page named here.
        return expander.loadResources(app, R.array.Radio26005_track_files, R.array.Radio26005_track_titles,
                R.array.Radio26005_track_descriptions, R.array.Radio26005_track_types).build();
    }

    /**
     * A negative trackIndex sends no track extras, the form used for pause, stop, next and
     * previous.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 3);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Runs what the command posted, such as the prepared callback and the broadcasts, before
        // the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private List<String> heard() {
        List<String> copy = new ArrayList<>(heard);
        heard.clear();
        return copy;
    }

    @Test
    public void playPauseAndStopMoveThroughTheStatesWithBroadcastsAndTheNotification() {
        Playlist playlist = pagePlaylist();
        service.setPlaylist(playlist);
        service.playerType = 3;

        // Index 0 is the stream; with no preparation delay, Preparing and Playing both arrive
        // within this one idle, after the track and now-playing changes.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Mivorio Tone FM",
                "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), heard());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // Playback must hold the service in the foreground with a notification whose content
        // intent opens the page and is flagged fromNotification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PAGE, opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        // One simulated second must yield exactly one position update; a faster update rate would
        // break this list.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("POSITION_CHANGED"), heard());
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), heard());
        int position = service.getCurrentPosition();
        // The shadow player has advanced during that second, so the paused position is above zero.
        assertTrue(position > 0);
        send(service.getPlayAction(), 0);
        // Play with the same index while paused resumes the track: only Playing is heard, with no
        // track change or Preparing, and the position does not go back.
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard());
        assertTrue(service.getCurrentPosition() >= position);
        // Paused, another track tapped on the page plays that track.
        send(service.getPauseAction(), -1);
        playlist.setCurrentIndex(2);
        // While paused, a play naming another index switches to that track, so the now-playing
        // text becomes the title of item 2; the following heard() discards the switch's events.
        send(service.getPlayAction(), 2);
        assertEquals("Tone of the Day", service.getNowPlayingText());
        heard();

        send(service.getStopAction(), -1);
        // Stop reports Stopped and then clears the now-playing text, leaves the foreground, and
        // leaves no track, with -1 as the position.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED"), heard());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(false, service.hasTrack());
    }

    @Test
    public void aPauseWhileTheTrackPreparesLeavesItPausedOncePrepared() {
        // Replaces the entry from setUp with a 500 ms preparation delay, so a pause can arrive
        // while the track is still preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/track.wav"), new ShadowMediaPlayer.MediaInfo(10000, 500));
        service.setPlaylist(pagePlaylist());
        send(service.getPlayAction(), 2);
        send(service.getPauseAction(), -1);
        heard();
        // 600 ms passes the 500 ms delay; once prepared, the service must report Paused instead of
        // starting to play.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), heard());
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 2);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), heard());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndAnEndedTrackMovesOn() {
        // Every track lasts 1 s here, the asset's file descriptor included.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // track.wav is pinned to 1 s as well, replacing its 10 s entry from setUp.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8765/track.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Playlist playlist = pagePlaylist();
        service.setPlaylist(playlist);
        // With ALL_TRACKS, next from the last index (2) wraps to 0 and previous from 0 wraps back
        // to 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals("Tone of the Day", service.getNowPlayingText());

        // The asset (index 1) plays from the page's folder.
        send(service.getPreviousAction(), -1);
        // Previous from index 2 lands on index 1, the asset, which must play.
        assertTrue(service.isPlaying());
        assertEquals("Bundled Tone", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, the end of the 1 s track keeps index 1 and keeps playing.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // Under OFF, the end of index 1 moves on to index 2, and the end of that last track stops
        // playback.
        assertEquals(2, playlist.getCurrentIndex());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAnError() {
        Playlist playlist = pagePlaylist();
        service.setPlaylist(playlist);
        // Makes setting track.wav as the data source throw an IOException, so index 2 cannot
        // start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/track.wav"), new java.io.IOException("gone"));
        send(service.getPlayAction(), 2);
        List<String> events = heard();
        // The failure may bring other events too, so only the presence of the error, with the
        // item's title, is asserted.
        assertTrue(events.toString(), events.contains("ERROR Unable to play Tone of the Day"));
        assertTrue(service.isStopped());
    }

    /**
     * A PLAY request that names a playlist the service does not hold (the page is gone) loads it
     * through the page's manager and then plays the track.
     */
    @Test
    public void playRequestForAPlaylistItDoesNotHoldLoadsItThroughItsManager() throws Exception {
        Playlist saved = pagePlaylist();
        // The saved file is what the page's manager will read when the service asks it to load.
        new Playlist.PlaylistLoader(saved).save(app, "Radio26005_playlist.json");

        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYER_TYPE", 3);
        // The service holds no playlist in this test, so the id it is asked to play is unknown to
        // it.
        play.putExtra(P + "extra.PLAYLIST_ID", PAGE);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Radio26005_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.TITLE", "Tone of the Day");
        Intent load = Radio26005_PlaylistManager.createLoadIntent(app, "Radio26005_playlist.json");
        // The service fires this PendingIntent to have the manager load the saved file.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        // No idle has run yet; the now-playing text already comes from the TITLE extra.
        assertEquals("Tone of the Day", service.getNowPlayingText());

        // The shadow application records the service the PendingIntent started, and it must be the
        // manager's load.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());
        // Device.run runs a new manager instance with that intent and idles every looper;
        // afterwards the service must play index 2 of the playlist whose id is the page.
        Device.run(Radio26005_PlaylistManager.class, started);

        assertTrue(service.isPlaying());
        assertEquals(PAGE, service.getPlaylist().id);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }
}
