package com.mivorio.dev137436.app217442;

import android.content.Context;
import android.content.res.Resources;

import com.mivorio.dev137436.app217442.Playlist.PlaylistLoader.LoaderState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one radio page, shared by reference between the page, its playlist manager and
 * AudioService. Its id is the class name of the page that owns it; its name is the page's storage
 * key "RadioNNNNN/...", whose first part is the folder of the page's bundled assets.
 */
public class Playlist {

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: a tap on next, or the end of the track that played. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Where the tracks came from: the page's resource arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by all playlists and created lazily by prepare. next calls prepare first, so the
     * shuffle never meets a null.
     */
    private static Random random;

    public final String id;
    public final String name;
    public final String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state, mirrored here so the rows can show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String artist;
    public String artwork;
    public String album;
    public String genre;
    private final List<AudioItem> items;
    /**
     * -1 means no current track. volatile so that another thread sees the last index set.
     */
    private volatile int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        // Example: "Radio25999/list" gives the folder "Radio25999". A null name, a name without a
        // slash, or a slash at position 0 gives "".
        int slash = name == null ? -1 : name.lastIndexOf('/');
        this.folder = slash > 0 ? name.substring(0, slash) : "";
        // The list cannot be changed through this playlist. The given list is wrapped, not copied.
        this.items = Collections.unmodifiableList(items);
    }

    /** Sets up what the playlists share (the shuffle's random numbers); safe to call again. */
    public static synchronized void prepare() {
        // Synchronized, so two threads calling at once still create only one Random.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when one of the page's tracks is a playlist link (type "playlist"), which only the
     * expansion fetches: such a list is expanded and saved by the page's playlist manager instead
     * of being built here. The type alone decides; the files array is not read.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        for (String type : context.getResources().getStringArray(trackTypesId)) {
            if (parseType(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    static AudioItem.TrackType parseType(String type) {
        // Case and surrounding spaces do not matter: " stream " gives STREAM. An unknown type
        // throws IllegalArgumentException.
        return AudioItem.TrackType.valueOf(type.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, -1 included, gives null.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is current.
        return index != -1 && index == currentIndex;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the item the same as the given one, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same logical playlist: the same id, whichever copy it is. */
    public boolean isSamePlaylist(Playlist other) {
        // Two copies with a null id are never the same playlist.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very copy. */
    public boolean matches(Object other) {
        return other == this;
    }

    /**
     * Moves to the next track under the order and repeat mode and returns its index, or -1 when
     * there is none: past the last track with repeat off, or an empty list. A track that ends
     * under ONE_TRACK plays again; a tap on next still moves on.
     */
    public int next(AdvanceReason reason) {
        int size = items.size();
        // Read once, because currentIndex is volatile and may be set from another thread
        // meanwhile.
        int index = currentIndex;
        if (size == 0) {
            return -1;
        }
        // Only a track that ended repeats under ONE_TRACK. With no current track, one is picked as
        // usual.
        if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && index >= 0) {
            return index;
        }
        // The shuffle never runs out: repeat OFF does not end it.
        if (playbackOrder == PlaybackOrder.SHUFFLE && size > 1) {
            prepare();
            // Picks among the other tracks. With 5 tracks and index 2, picks 0..3 map to 0, 1, 3
            // and 4, so no track plays twice in a row. With no current track, all 5 can be picked.
            int pick = random.nextInt(index >= 0 ? size - 1 : size);
            index = index >= 0 && pick >= index ? pick + 1 : pick;
        } else if (index + 1 < size) {
            index++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /** Moves to the track before and returns its index; before the first only ALL_TRACKS wraps. */
    public int previous() {
        // From -1 (no current track) this gives -2, which wraps or stops just as it does before
        // the first track.
        int index = currentIndex - 1;
        if (index < 0) {
            // An empty list gives -1 even under ALL_TRACKS and leaves currentIndex as it was.
            if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                return -1;
            }
            index = items.size() - 1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Builds a playlist: on the page from its resource arrays, in the playlist manager by
     * expanding the arrays, whose playlist links are fetched over HTTP and read into streams.
     */
    public static class PlaylistExpander {

        public String storageKey;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String artist;
        public String artwork;
        public String album;
        public String genre;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile LoaderState state = LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        /** The owner is the context's class unless ownerClassName is set. */
        public PlaylistExpander(Context context) {
            // The owner becomes the playlist's id, which isSamePlaylist compares.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String name) {
            ownerClassName = id;
            storageKey = name;
        }

        /** Takes the tracks as they are (no playlist link is fetched). */
        public PlaylistExpander loadResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] types = res.getStringArray(typesId);
            // The four arrays must be parallel. A shorter titles, descriptions or types array
            // throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(parseType(types[i]), files[i], titles[i], descriptions[i]));
            }
            // Nothing is fetched, so the state goes straight to DONE without passing RUNNING.
            state = LoaderState.DONE;
            return this;
        }

        /**
         * Takes the tracks, each playlist link fetched and read into the streams it names, which
         * get the link's title and description. A link that can't be read fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that came before the start wins, and no track is read.
            if (!start()) {
                return this;
            }
            try {
                // Cancel is checked between tracks. A cancel during a fetch is caught by
                // disconnecting the connection.
                for (int i = 0; i < files.length && state != LoaderState.CANCELLED; i++) {
                    AudioItem.TrackType type = parseType(types[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                        continue;
                    }
                    // Every stream takes the link's title and description: a .pls naming 3 files
                    // gives 3 tracks with the same title.
                    for (String stream : readPlaylist(fetch(files[i]))) {
                        items.add(new AudioItem(AudioItem.TrackType.STREAM, stream, titles[i], descriptions[i]));
                    }
                }
                // Under the lock, so a cancel that came in meanwhile is not overwritten by DONE.
                synchronized (this) {
                    if (state != LoaderState.CANCELLED) {
                        state = LoaderState.DONE;
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A cancel disconnects the fetch from another thread, which the JDK may report
                // as a RuntimeException instead of an IOException.
                synchronized (this) {
                    if (state != LoaderState.CANCELLED) {
                        state = LoaderState.FAILED;
                    }
                }
            }
            return this;
        }

        /**
         * Shares the lock with cancel, so a cancel is never replaced by RUNNING.
         */
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Published before the cancel check below. A concurrent cancel then either sees this
            // connection and disconnects it, or has already set CANCELLED for the check to see.
            connection = conn;
            try {
                if (state == LoaderState.CANCELLED) {
                    throw new IOException("cancelled");
                }
                // Any status other than 200 fails the whole expansion.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
                }
                return readText(conn.getInputStream());
            } finally {
                // Cleared before disconnecting, so a later cancel does not touch a connection that
                // is done.
                connection = null;
                conn.disconnect();
            }
        }

        /** The playlist, or null when the expansion was cancelled or failed. */
        public Playlist build() {
            // Only a cancel or a failure gives null. Any other state builds from the tracks
            // gathered so far.
            if (state == LoaderState.CANCELLED || state == LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(ownerClassName, storageKey, items);
            playlist.source = source;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.genre = genre;
            return playlist;
        }

        /** Stops a running expansion, breaking off a fetch under way. */
        public void cancel() {
            synchronized (this) {
                // Set under the lock that start and expand take, so DONE or FAILED cannot replace
                // it afterwards.
                state = LoaderState.CANCELLED;
            }
            // Read once into a local, because fetch may clear the field at the same moment.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }

    /** The stream's bytes as UTF-8 text. */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Always decoded as UTF-8, whatever the source declares; save writes UTF-8 to match.
        return out.toString("UTF-8");
    }

    /**
     * Reads a .pls ("[playlist]" with File1=, File2=...) or an .m3u (one URL a line, # for
     * comments) into the stream URLs it names; a text naming none is not a playlist.
     */
    static List<String> readPlaylist(String text) throws IOException {
        List<String> streams = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new StringReader(text));
        boolean pls = false;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            // A [playlist] line switches to .pls rules for the lines after it; lines before it are
            // read as .m3u.
            if (line.equalsIgnoreCase("[playlist]")) {
                pls = true;
            } else if (pls ? line.toLowerCase(Locale.US).startsWith("file") && line.indexOf('=') > 0
                    : !line.startsWith("#") && line.contains("://")) {
                streams.add(pls ? line.substring(line.indexOf('=') + 1).trim() : line);
            }
        }
        if (streams.isEmpty()) {
            // Thrown as an IOException, so expand fails the same way as for a link it cannot
            // reach.
            throw new IOException("No stream in the playlist");
        }
        return streams;
    }

    /** Saves a playlist as JSON in the app's files, or reads one back. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so the state can be read from another thread without taking the lock.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the saved copy was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the saved file; a file that is not a saved playlist fails the loader. */
        public void open(Context context, String fileName) throws IOException {
            // An IOException from the file itself propagates to the caller. Only text that is not
            // valid JSON marks the loader FAILED.
            changeState(LoaderState.RUNNING);
            InputStream in = context.openFileInput(fileName);
            try {
                json = new JSONObject(readText(in));
                // A file without a timestamp is not taken as a saved playlist.
                timestamp = json.getLong("timestamp");
                changeState(LoaderState.DONE);
            } catch (JSONException e) {
                changeState(LoaderState.FAILED);
            } finally {
                in.close();
            }
        }

        /** A cancelled loader stays cancelled. */
        private synchronized void changeState(LoaderState next) {
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        /** The playlist read by open. */
        public Playlist load(Context context) throws IOException {
            try {
                // open must have succeeded first, because json is set only there.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // An unknown type name throws IllegalArgumentException, which is reported
                    // below as "Not a saved playlist".
                    AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("type")),
                            o.getString("uri"), o.optString("title", null), o.optString("description", null));
                    items.add(item);
                }
                Playlist p = new Playlist(json.optString("id", null), json.optString("name", null), items);
                p.source = PlaylistSource.valueOf(json.getString("source"));
                p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored as saved. getCurrentItem gives null when the index is out of range.
                p.currentIndex = json.getInt("currentIndex");
                p.artist = json.optString("artist", null);
                p.artwork = json.optString("artwork", null);
                p.album = json.optString("album", null);
                p.genre = json.optString("genre", null);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Not a saved playlist", e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            changeState(LoaderState.RUNNING);
            try {
                JSONObject o = new JSONObject();
                // Written first, so open can tell when the copy was made.
                o.put("timestamp", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("source", playlist.source.name());
                o.put("playbackOrder", playlist.playbackOrder.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                // put with a null value drops the key, so a null field is absent from the file,
                // and load's optString gives null back.
                o.put("artist", playlist.artist);
                o.put("artwork", playlist.artwork);
                o.put("album", playlist.album);
                o.put("genre", playlist.genre);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                changeState(LoaderState.DONE);
            } catch (JSONException e) {
                changeState(LoaderState.FAILED);
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
