package com.mivorio.dev137436.app217442;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * Progress is kept in the status field and also persisted to shared preferences, and results are
 * sent as broadcasts.
 */
public class Radio26006_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager";

    /**
     * Static, so the playlist outlives each service instance and can be read through
     * getCurrentPlaylist() after a broadcast.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the value last persisted by setStatus(). broadcastError() and the NOT_LOADED
     * broadcast read this field, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand() and read on the worker thread in
     * onHandleIntent(), hence volatile.
     */
    private volatile boolean cancelled;

    public Radio26006_PlaylistManager() {
        super("Radio26006_PlaylistManager");
    }

    // Constructs a properly formatted LOAD intent for the IntentService to receive
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio26006_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file is never treated as stale. The one-day default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Called from onHandleIntent. Loads a playlist from a file in the app's internal storage.
    // If maxAge is positive and the file is older in milliseconds than maxAge, the status
    // becomes STALE and null is returned.
    private Playlist loadPlaylist(String filename, long maxAge) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        // Kept in a field so onStartCommand() and onDestroy() can mark this loader as cancelled
        // while it runs.
        playlistLoader = new Playlist.PlaylistLoader();

        try {
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // Stop without changing the status if the loader was cancelled; a failed one is
            // ERROR_LOADING
            if (playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return null;

            // The time is taken before open(), so a file written during the load has a negative
            // age and is rejected. For example, with maxAge 86,400,000 (one day) and a file saved
            // an hour ago, the age is 3,600,000 and the file counts as fresh.
            long age = now - playlistLoader.timestamp;

            // maxAge of 0 means never stale; otherwise, fail if the file is more than maxAge old,
            // or if the file has a negative age (that is, it was saved after we started the loader)

            if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                playlist = playlistLoader.load(this);
                setStatus(PlaylistStatus.FRESH);
                return playlist;
            } else {
                newStatus = PlaylistStatus.STALE;
            }
        } catch (FileNotFoundException fnfe) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(newStatus);
        return playlist;
    }

    // Fetches the status enum constant last set with setStatus(newStatus)
    // The status enum constant is stored as a String and converted
    // back into the enum constant. If unavailable, PlaylistStatus.UNKNOWN
    // is returned.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf() throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    // Prefix shared by this service's action and broadcast names
    public static String getActionPrefix() {
        // Same as PREFS_NAME with a trailing dot added.
        return "com.mivorio.dev137436.app217442.Radio26006.PlaylistManager.";
    }

    // Replaces the playlist held by this service
    static void setCurrentPlaylist(Playlist playlist) {
        Radio26006_PlaylistManager.currentPlaylist = playlist;
    }

    // Called from onHandleIntent. Saves the playlist to the
    // app's non-volatile internal storage.
    // On failure the status becomes ERROR_SAVING and an error is broadcast
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING with no write
        // attempted.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached both for rejected input and after an IOException from write().
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Saves the status enum constant to the application's internal shared preferences
    // file. The status is saved as a String and converted back into the enum constant
    // when retrieved with getStatus()
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus() call made right after this
                // returns already sees the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status as it is at call time, so callers set the error status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // True if the expander is working
    static boolean isExpanding(ContextWrapper context) {
        // These checks read the persisted status, not the instance field, so they work from any
        // context without a bound service.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    // True if the expander or just the loader is working
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // True if the expander or saver is working
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished load (but not a save) and an unfinished expansion
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    // Called automatically when an intent is sent via startService.
    // Do not call it manually
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intent isn't guaranteed to be non-null

        if (intent != null) {
            final String action = intent.getAction();

            // Every branch sets a status at the start, so readers of the persisted status can see
            // the work in progress.
            if (ACTION_LOAD.equals(action)) {
                // LOAD intent was received
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // The flag is checked after loadPlaylist() returns, so a cancel sent during the
                // load reports CANCELLED_LOADING even if a playlist was read.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist must be stored before the broadcast goes out, because receivers
                    // fetch it through getCurrentPlaylist().
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    // To access the loaded playlist, use the getCurrentPlaylist() accessor
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND intent was received

                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;

                Playlist expanded = null;
                // A snapshot of the static field, taken so that a concurrent setCurrentPlaylist()
                // cannot change the playlist in the middle of an expansion.
                Playlist originalPlaylist = currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = "";
                boolean saveAfterExpanding = false;

                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // Retrieve the parameters sent with the EXPAND intent
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the flag is true and the filename is not
                    // empty. savePlaylist() then rejects a null filename.
                    saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();

                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        // A resource id of 0 is never a valid resource, so getStringArray()
                        // throws Resources.NotFoundException when one of these extras is
                        // missing.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Carry the original playlist's state over to the expander
                        playlistExpander.artist = originalPlaylist.artist;
                        playlistExpander.artwork = originalPlaylist.artwork;
                        playlistExpander.album = originalPlaylist.album;
                        playlistExpander.genre = originalPlaylist.genre;

                        // Expand the resource arrays and obtain the resulting playlist
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked after expand() returns, because a cancel from onStartCommand() can
                // arrive at any time during the expansion.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so listeners receive SAVED or
                        // ERROR_SAVING as a separate, later event.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE intent was received
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the user wishes to cancel the load/expand operation, the
        // loader will use this flag to stop processing

        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread instead of being queued, so it can reach a
            // job the worker is already running. onHandleIntent() has no CANCEL branch.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still passed on to the queue. In onHandleIntent() it matches no
        // action and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
