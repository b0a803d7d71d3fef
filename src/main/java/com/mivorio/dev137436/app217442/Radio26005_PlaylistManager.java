/*
 * Runs playlist work on the IntentService worker thread: loading a saved playlist file, expanding
 * the current playlist from four string-array resources, and saving the current playlist. Each
 * phase is written as a status name to SharedPreferences, so the static helpers can read progress
 * from any context, even when no instance is running. Results go out as local broadcasts, and the
 * loaded or expanded playlist is handed to AudioService and kept as a static current playlist.
 * That playlist is the input for later EXPAND and SAVE requests. CANCEL is handled in
 * onStartCommand on the main thread, which is why the shared fields are volatile.
 */
package com.mivorio.dev137436.app217442;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio26005_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus and supplies the STATUS extra of outgoing
     * broadcasts; onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader was created last, either for loading or for saving; cancel and
     * onDestroy act on that one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, so it is available before any intent is handled; broadcasts stay
     * inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static so it survives between service instances; LOAD and EXPAND set it, and EXPAND and SAVE
     * read it.
     */
    private static Playlist currentPlaylist;

    public Radio26005_PlaylistManager() {
        super("Radio26005_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so any saved copy is accepted;
     * a LOAD intent built without this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio26005_PlaylistManager.class);
        intent.setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Loads the playlist from the given file
     **/
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Stored in the field before open runs, so a CANCEL arriving on the main thread can mark
        // this loader while it is opening or loading.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before open, so the time spent opening the file is not counted toward the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);

            // A loader that reports cancelled here is treated so by onHandleIntent too, so no
            // playlist is built and the status stays LOADING; a failed one is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // Age comes from the saved copy's timestamp; a negative age (file time in
                // the future) counts as stale unless the age check is off.
                long ageMillis = now - loader.timestamp;
                // Example: with the one-day default of 86,400,000 ms and a file saved 90,000,000
                // ms ago, the age exceeds the limit. The status becomes STALE, null is returned,
                // and onHandleIntent sends PLAYLIST_NOT_LOADED carrying STALE.
                if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);    // we've successfully loaded a FRESH playlist
                } else {
                    setStatus(PlaylistStatus.STALE);    // the playlist that was found was out-of-date
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads only the persisted value, not the instance field, so it works from any component. A
     * stored name that matches no enum constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.";
    }

    /**
     * commit writes synchronously on the worker thread, so loadStatus sees the new value before
     * the next step or broadcast.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error condition
     */
    private void broadcastError(String filename, String playlistId) {
        // Receivers tell failures apart by the STATUS extra taken from the current field, so
        // setStatus must run before this call; filename and id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so while an expand runs both
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left unmarked; the expander is cancelled
        // whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // mark the loader as cancelled
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Dispatches on the action string; any other action is ignored.
        if (intent != null) {
            final String actionPrefix = getActionPrefix();
            final String action = intent.getAction();

            if ((actionPrefix + "action.LOAD").equals(action)) {
                // LOADING is written before the filename check, so an empty or missing filename
                // still passes through LOADING before ending as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");
                // The default of 24*60*60*1000 is 86,400,000 ms, which fits in an int before being
                // widened to long.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // default to 1 day
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Any of the three cancel signals gives CANCELLED_LOADING, including an
                    // expander cancelled during an earlier EXPAND in this instance.
                    if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // Reached with a status already set by loadPlaylist (NOT_FOUND, STALE or
                        // ERROR_LOADING), which is passed on in the STATUS extra.
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        resultIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS", status.name());
                        resultIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        // AudioService is told about the playlist before it becomes the current
                        // playlist and before the broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Radio26005_PlaylistManager.setCurrentPlaylist(playlist);
                        resultIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
                        resultIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((actionPrefix + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                Playlist pl = getCurrentPlaylist();
                // Expanding needs a current playlist from an earlier LOAD or EXPAND; without one
                // the result is ERROR_EXPANDING with no playlist id.
                if (pl != null) {
                    final String playlistId = pl.id;

                    // An id absent from the intent stays 0, so callers must supply all four
                    // resource ids for getStringArray to resolve them.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descrResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test when the flag is true; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked once before expansion starts; a cancel that arrives during expansion
                    // is caught through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // A new expander is created for each expand, seeded with the current
                            // playlist's id, name and the metadata copied below, and kept in the
                            // field so a cancel can reach it.
                            expander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descrResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.artist = pl.artist;
                            expander.artwork = pl.artwork;
                            expander.album = pl.album;
                            expander.genre = pl.genre;

                            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The expander can be cancelled from onStartCommand or onDestroy while expand
                    // runs on this thread.
                    if (expander != null && expander.isCancelled()) {
                        // cancellation was requested while expanding, so report a "cancelled" status
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        Intent resultIntent = new Intent();
                        resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        Radio26005_PlaylistManager.setCurrentPlaylist(playlist);
                        resultIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(resultIntent);

                        // The save happens after the EXPANDED broadcast, so the status then moves
                        // on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((actionPrefix + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");

                // With no current playlist, savePlaylist reports ERROR_SAVING along with the
                // requested filename.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ((actionPrefix + "action.CANCEL").equals(action)) {
                // no-op
            }
        }
    }

    /**
     * Saves the playlist to the given file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one wrapping this playlist, so cancel and onDestroy
            // now see the saver; onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent resultIntent = new Intent();
                resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                resultIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(resultIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            // A null playlist, a null filename or an empty filename all end as ERROR_SAVING, with
            // the filename added only if it is non-null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String actionPrefix = getActionPrefix();
        // onStartCommand runs on the main thread before the intent reaches the worker queue, so a
        // CANCEL can mark a loader or expander that onHandleIntent is still using. stopSelf then
        // leads to onDestroy, which cancels them again.
        if ((actionPrefix + "action.CANCEL").equals(intent != null ? intent.getAction() : null)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The super call still queues the intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
