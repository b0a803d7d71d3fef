/*
 * Robolectric tests of Playlist that check four things: which lists can be expanded, how .pls and
 * .m3u text read from files under stubs/station is turned into stream links, how next and previous
 * step through the indexes under each repeat mode, and how shuffle picks tracks. threeTracks
 * builds a fresh three-track list from the Radio26000 resource arrays through PlaylistExpander for
 * each test that needs one, so repeat and order settings changed in one test never reach another.
 */
package com.mivorio.dev137436.app217442;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the named file from the stubs/station directory, relative to the working directory, as
     * UTF-8; a missing file throws IOException and fails the test.
     */
    private static String station(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs/station", file)), StandardCharsets.UTF_8);
    }

    /** Radio26000's three tracks, built as the page builds a list without playlist links. */
    private Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Radio26000/radio_playlist_217442_137436_26000";
        return expander.loadResources(app, R.array.Radio26000_track_files, R.array.Radio26000_track_titles,
                R.array.Radio26000_track_descriptions, R.array.Radio26000_track_types).build();
    }

    @Test
    public void onlyListsWithAPlaylistLinkAreExpandable() {
        // The Radio26001 arrays hold a playlist link and the Radio26000 arrays do not, so only the
        // first pair is expandable.
        assertTrue(Playlist.isExpandable(app, R.array.Radio26001_track_types, R.array.Radio26001_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio26000_track_types, R.array.Radio26000_track_files));
    }

    @Test
    public void readsTheStreamsOfPlsAndM3uLinks() throws IOException {
        // The .pls file gives its two stream entries in file order, and the .m3u file gives one.
        assertEquals(Arrays.asList("http://127.0.0.1:8765/stream.wav", "http://127.0.0.1:8765/stream.wav?relay=2"),
                Playlist.readPlaylist(station("station.pls")));
        assertEquals(Arrays.asList("http://127.0.0.1:8765/stream.wav"), Playlist.readPlaylist(station("station.m3u")));
        // An HTML status page must raise IOException rather than return an empty or partial list.
        try {
            Playlist.readPlaylist(station("7.html"));
            fail("a status page is no playlist");
        } catch (IOException expected) {
            // the expansion fails
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        // On a new list, with no repeat mode set, the first manual next yields index 0.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(2);
        // At the last index, a track end without repeat returns -1 and leaves the current index at
        // 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        // From index 0, previous likewise returns -1 instead of wrapping.
        assertEquals(-1, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, a track end replays the current index 0, but a manual next still
        // advances to 1.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        // With ALL_TRACKS the list wraps both ways: a track end at 2 goes to 0, then previous from
        // 0 goes back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.previous());
    }

    @Test
    public void shuffleMovesToAnotherTrackEachTime() {
        Playlist playlist = threeTracks();
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        // Makes 60 shuffled draws; last starts at -1 so the first draw is unrestricted, and every
        // later draw must differ from the one before.
        for (int i = 0, last = -1; i < 60; i++) {
            int index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            assertNotEquals(last, index);
            assertTrue(playlist.isValidIndex(index));
            seen.add(index);
            last = index;
        }
        // Across 60 draws over three tracks, all three indexes must have come up.
        assertEquals(3, seen.size());
    }
}
