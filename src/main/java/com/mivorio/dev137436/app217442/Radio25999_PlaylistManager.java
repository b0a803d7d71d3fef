/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step's status in private shared preferences, and reports results as local
 * broadcasts. Loading reads a saved playlist if it is recent enough; expanding rebuilds the
 * current playlist from four string-array resources and can save it afterwards; saving writes the
 * current playlist under a given name. The static current playlist is shared with callers through
 * the getter and setter and is replaced after each successful load or expand. Cancel requests are
 * handled in onStartCommand on the main thread, which flags the loader, the expander and the
 * service so the worker can notice them.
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

public class Radio25999_PlaylistManager extends IntentService {
    /**
     * Static so it outlives a single service instance; callers read it through getCurrentPlaylist,
     * and expand and save work on whatever it holds.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Mirrors the last value written to preferences, so broadcastError can report it without
     * rereading them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the main thread reaches these fields in onStartCommand and onDestroy while
     * the worker thread replaces and uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this instance, so later loads and expands
     * in the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    private static final String STATUS_KEY = "STATUS";

    private static final String SHARED_PREFS_KEY = "com.mivorio.dev137436.app217442.Radio25999.PlaylistManager";

    /**
     * A method rather than a constant so the static action strings below can be built from it
     * during class initialisation.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev137436.app217442.Radio25999.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    public Radio25999_PlaylistManager() {
        super("Radio25999_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved copy whatever its age, unlike the one-day
     * default used when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String friendlyName) {
        Intent intent = new Intent(ACTION_LOAD,null, context, Radio25999_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, friendlyName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the saved playlist only when it opens without failure or cancellation and passes the
     * age test; otherwise returns null with the status telling why. Example: now 1,000,000, saved
     * timestamp 400,000, age 600,000, max 86,400,000 gives FRESH; a timestamp later than now gives
     * a negative age and STALE unless the max is 0 or less. A cancelled open sets no status here,
     * leaving LOADING.
     */
    private Playlist loadPlaylist(String friendlyName, long maxAgeMilliSecs) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // Taken before opening, so time spent opening does not count towards the age.
            long now = System.currentTimeMillis();
            loader.open(this, friendlyName);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // A non-positive max age accepts the saved copy regardless of its age
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    ret = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return ret;
    }

    /**
     * Lets other components poll progress without binding to the service; a missing key yields
     * UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes SAVING then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String friendlyName) {
        if (playlist == null || friendlyName == null || "".equals(friendlyName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(friendlyName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so a cancel request can reach this loader, though onDestroy leaves
        // it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        try {
            loader.save(this, friendlyName);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, friendlyName);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(friendlyName, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus on any thread sees the new
     * value.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, stat.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status is attached so receivers can tell which step failed and how.
     */
    private void broadcastError(String friendlyName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (friendlyName != null) {
            intent.putExtra(EXTRA_FILENAME, friendlyName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = readStatus(context);
        return state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus state = readStatus(context);
        return state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels only a loader that is running or pending, and never while saving, so a save in
        // progress is left to finish.
        if (!(status == PlaylistStatus.SAVING || loader == null || (!loader.isRunning() && !loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only an expander that is running or pending is cancelled.
        if (!(expander == null || (!expander.isRunning() && !expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Requests arrive here one at a time on the worker thread, and each branch ends by
            // setting a status and sending one broadcast or more.
            Intent broadcast;
            String action = intent.getAction();
            String playlistId;
            String friendlyName;
            long maxAgeMilliSecs;
            Playlist oldPlaylist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                friendlyName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a saved copy older than one day (86,400,000 ms) is treated as
                // stale.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (friendlyName == null || "".equals(friendlyName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(friendlyName, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(friendlyName, maxAgeMilliSecs);
                // Cancellation wins over any result: the service flag or a cancelled loader or
                // expander all end the load as CANCELLED_LOADING.
                if (cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(friendlyName, null);
                } else if (newPlaylist != null) {
                    // The audio service hears of the new playlist before the shared field is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistLoaded(newPlaylist);
                    broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, friendlyName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                } else {
                    // Here the status holds why nothing came back, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, and receivers get it in EXTRA_STATUS.
                    broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, friendlyName);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                oldPlaylist = currentPlaylist;
                boolean saveAfter = false;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // The caller must supply all four array resource ids; they are read as
                    // parallel arrays of files, titles, descriptions and track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    friendlyName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test, so a save can still be requested and then ends
                    // in ERROR_SAVING inside savePlaylist.
                    if (!"".equals(friendlyName)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        // The new playlist keeps the old one's id, name, artist, artwork, album
                        // and genre; only its tracks come from the resources.
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        this.expander.artist = oldPlaylist.artist;
                        this.expander.artwork = oldPlaylist.artwork;
                        this.expander.album = oldPlaylist.album;
                        this.expander.genre = oldPlaylist.genre;
                        newPlaylist = this.expander.expand(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descsResId), res.getStringArray(trackTypesResId)).build();
                    }
                    // A cancel that arrives during expand is checked after it returns, so the
                    // partly built result is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, friendlyName);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when there was no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or no
                // name.
                setStatus(PlaylistStatus.SAVING);
                oldPlaylist = currentPlaylist;
                friendlyName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(oldPlaylist, friendlyName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel must be handled here on the main thread because the worker queue would only
        // reach it after the running request ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent has no branch
        // for it, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
