/*
 * Runs playlist load, expand, save and cancel requests as an IntentService. onHandleIntent takes
 * one request at a time on a worker thread and picks its path from the action string. Each step
 * records its progress through setStatus, which updates the status field and also stores the
 * status name in private SharedPreferences, so the static readStatus, isLoading and
 * isSavingOrExpanding can check it from any ContextWrapper. Results reach listeners as local
 * broadcasts. A loaded or expanded playlist is kept in the static loadedPlaylist, which later
 * expand and save requests read. Cancel requests are acted on in onStartCommand, where they flag
 * the loader or expander that the worker thread is using.
 */
package com.mivorio.dev137436.app217442;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio53479_PlaylistManager extends IntentService {

    public static String getActionPrefix()
    {
        return("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager.");
    }

    /**
     * Every broadcast action is built from the shared prefix; for example, the loaded action ends
     * in "broadcast.PLAYLIST_LOADED".
     */
    public static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Request actions compared in onHandleIntent and onStartCommand; ACTION_CANCEL takes effect
     * only in onStartCommand.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum file age in milliseconds. A value of zero or less turns off the staleness check in
     * loadPlaylist; when the extra is absent, onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE = "com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which setStatus stores the status name and readStatus reads it back.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance. It is set after a successful load or
     * expansion, and ACTION_EXPAND, ACTION_SAVE and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
     * while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; broadcasts read this copy, while setStatus also stores
     * the name in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and not cleared in this class, so later load and expand requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Creates the IntentService; the name is used for the worker thread.
     */
    public Radio53479_PlaylistManager() {
        super("Radio53479_PlaylistManager");
    }

    /**
     * Creates an intent that can be used to start the service to perform
     * a load from a filename
     *
     * @param context
     * @param filename the playlist file to load
     * @return the constructed {@link Intent}
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        // Explicit intent for this service. A max age of 0 turns off the staleness check, so the
        // file loads whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio53479_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return(intent);
    }

    /**
     * Tries to load a playlist from the specified filename.
     * @param filename the name of the file to load
     * @return the loaded playlist, or null if the playlist could not be loaded, or if
     * the file is older than maxAge
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        // Stored in the field rather than a local so that a cancel arriving through onStartCommand
        // or onDestroy can mark this loader while open or load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before open so that the age is measured from the start of the request.
            long start = System.currentTimeMillis();

            loader.open(this, filename);
            // A cancelled loader yields null with no status change here, so the caller reports
            // the cancel; a failed one yields null with ERROR_LOADING.
            if ((loader.isCancelled()) || (loader.hasFailed())) {
                playlist = null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // For example, start 1000000 and timestamp 400000 give an age of 600000 ms.
                long age = start - loader.timestamp;

                // With maxAge 86400000 (one day), an age of 90000000 is STALE, and so is a
                // negative age, where the timestamp is later than start; load is then skipped and
                // null is returned.
                if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                    playlist = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (FileNotFoundException fnfex) {
            // A missing file is reported as NOT_FOUND, apart from other IO failures; in both cases
            // playlist stays null.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioex) {
            ioex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Saves the specified playlist to the specified file name
     * @param playlist the playlist to save
     * @param filename base name to use when saving the playlist
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean error = false;

        // A null playlist or a null or empty filename skips the save and is reported as
        // ERROR_SAVING with an error broadcast.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wraps the playlist and replaces the field; onDestroy leaves it alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The saved broadcast goes out only after save returns and the status is SAVED.
                Intent intent = new Intent();

                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(intent);
            } catch (IOException ex) {
                error = true;
                ex.printStackTrace();
            }
        }

        // Both the invalid-argument case and an IOException from save end here.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the field, then stores the name under PREF_STATUS with commit. Commit writes
     * synchronously, so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key was never written. Otherwise valueOf maps the stored name back,
     * and it throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev137436.app217442.Radio53479.PlaylistManager", Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return(result);
    }

    /**
     * Sends an ERROR broadcast that carries the current status name, so receivers tell failures
     * apart by EXTRA_STATUS. The filename and playlist ID are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return(loadedPlaylist);
    }

    /**
     * These helpers read the stored status rather than a field, so they work without a service
     * instance. isLoading counts EXPANDING as loading, and isSavingOrExpanding covers SAVING and
     * EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return(result);
    }

    static boolean isLoading(ContextWrapper context)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return(result);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;

        PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, since every broadcast path uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while the status is SAVING, so a save in progress can
        // complete; otherwise a pending or running loader is marked CANCELLED through its state
        // field.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // A pending or running expander is cancelled whatever the status.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Overridden to handle intents asynchronously.
     * @param intent the intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 24*60*60*1000 = 86400000 ms,
                // which is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);

                playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and no file access.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over the load result. Any of these gives
                    // CANCELLED_LOADING: the instance flag, a cancelled loader, or a cancelled
                    // expander left from an earlier expand in this instance.
                    if ((cancelled) ||
                            ((loader != null) && (loader.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled())))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // AudioService is told first; then the playlist becomes loadedPlaylist,
                        // and the LOADED broadcast carries its filename and id.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Forwards in EXTRA_STATUS whatever status loadPlaylist left, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Builds a new playlist from the loaded one plus four string-array resources whose
                // IDs come from the extras.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expansion works on one playlist even if
                // loadedPlaylist is replaced meanwhile.
                Playlist current = loadedPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistID = current.id;

                    // A missing resource ID extra defaults to 0.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this check and is then rejected inside savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    Resources res;

                    playlist = null;
                    // An earlier cancel stops the request before any work and reports
                    // CANCELLED_EXPANDING with the current playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if ((res = getResources()) == null) {
                        playlist = null;
                    } else {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // during expansion. It starts from the loaded id and name and copies
                        // artist, album, artwork and genre.
                        this.expander = new Playlist.PlaylistExpander(current.id,
                                current.name);
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);

                        this.expander.artist = current.artist;
                        this.expander.album = current.album;
                        this.expander.artwork = current.artwork;
                        this.expander.genre = current.genre;
                        playlist = this.expander.expand(files, titles, descriptions,
                                trackTypes).build();
                    }
                    // Cancellation is checked before the result, so a cancelled expander is
                    // reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    } else {
                        // The expanded playlist replaces loadedPlaylist. The EXPANDED broadcast
                        // goes out before any save, so the SAVED or ERROR broadcast from the save
                        // comes after it.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds; if nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. A cancel is handled
        // here because onHandleIntent would see it only after the current request finishes.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the expander cancel are all set, so whichever
                // stage is running sees the cancel. stopSelf then asks the system to stop the
                // service.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, cancel included, still goes to the superclass for queuing; ACTION_CANCEL
        // does nothing once it reaches onHandleIntent.
        return(super.onStartCommand(intent, flags, startId));
    }
}
