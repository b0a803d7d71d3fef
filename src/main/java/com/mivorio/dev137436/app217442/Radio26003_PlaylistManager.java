/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out as a local broadcast, and a PlaylistStatus name is written to private
 * shared preferences so other components can query it through readStatus and the is* helpers. A
 * load reads a file and checks its age, then hands the playlist to AudioService and stores it in
 * the static currentPlaylist. An expand builds a new playlist from four string-array resources on
 * top of currentPlaylist and can chain into a save, and a save writes currentPlaylist to a file. A
 * cancel intent is handled in onStartCommand on the main thread, which sets flags that the worker
 * checks after each step.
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
public class Radio26003_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.action.CANCEL";
      
    // Broadcasts

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.ERROR";

    // Common extras
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID";

    // Extras for load operations
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // Extras for expand operations
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extra for the expand and save operations   
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file shared by setStatus and readStatus, so the status outlives this service
     * instance and can be read by any ContextWrapper in the app.
     */
    private static final String PREFS_NAME = "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Last status set on this instance. broadcastError and the NOT_LOADED broadcast report this
     * field, so they send whatever setStatus stored most recently.
     */
    private volatile PlaylistStatus status;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so once a cancel arrives, later loads and expands handled
     * by the same instance report a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * These hold the most recent loader and expander so that onStartCommand and onDestroy, running
     * on another thread, can cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader fileIo;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared across service instances and the whole process. Successful loads and
     * expands replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Assigned in onCreate. Every broadcast goes through it, so the broadcasts stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent that starts this service to load the playlist file.
     *
     * @return Intent to be used to start the service.
     */
    static Intent createLoadIntent(Context context, String fileName) {
       Intent intent = new Intent(ACTION_LOAD, null, context, Radio26003_PlaylistManager.class);
       intent.putExtra(EXTRA_FILENAME, fileName);
       // A max age of 0 turns off the age check in loadPlaylist, which only applies when
       // maxAgeMillis > 0. Without this extra, onHandleIntent would fall back to its one-day
       // default.
       intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
       return intent;
    }

    /**
     * Returns null whenever it records an error status. If the loader reports cancelled without
     * failing, neither branch sets an error, and the status stays at the LOADING set by the
     * caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;
        fileIo = new Playlist.PlaylistLoader();
        PlaylistStatus loadError = null;
        try {
            // Captured before open, so the age is measured from the start of the request rather
            // than from after the file was opened.
            long now = System.currentTimeMillis();
            fileIo.open(this, fileName);
            if(!fileIo.isCancelled() && !fileIo.hasFailed()) {
                long lastModified = fileIo.timestamp;
                long age = now - lastModified;
                if(maxAgeMillis > 0) {
                    // Example: with maxAge 86400000 and a file modified 90000000 ms earlier, age >
                    // maxAge gives STALE. A timestamp in the future gives a negative age, which is
                    // also STALE.
                    if(age < 0 || age > maxAgeMillis) {
                        loadError = PlaylistStatus.STALE;
                    }
                }
                // The playlist is built and marked FRESH only when the file passes the age
                // check.
                if(loadError == null) {
                    // FRESH is set only after load returns. An IOException thrown by load skips it
                    // and ends in ERROR_LOADING.
                    playlist = fileIo.load(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } else if(fileIo.hasFailed()) {
                loadError = PlaylistStatus.ERROR_LOADING;
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, because FileNotFoundException is
            // a subclass of IOException.
            loadError = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            loadError = PlaylistStatus.ERROR_LOADING;
        }
        if(loadError != null) {
            setStatus(loadError);
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it moves
     * through SAVING to SAVED or ERROR_SAVING and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left by an earlier load, so a later cancel or onDestroy acts on
        // the save loader.
        fileIo = new Playlist.PlaylistLoader(playlist);
        try {
            fileIo.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns the current status of the playlist file.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when nothing has been stored yet. Stored values come only from
        // setStatus via name(), so valueOf gets back a real constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
          MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, 
                  PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Updates the in-memory field and commits synchronously, so a readStatus call made right after
     * this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends the status held in the field, so every caller runs setStatus first. The file name and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) broadcast.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio26003_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts here and also in isSaving, so while an expand runs, both isLoading and
     * isSaving return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name passed to super names the IntentService worker thread. UNKNOWN is set in memory
     * only, and the stored preference is left untouched.
     */
    public Radio26003_PlaylistManager() {
        super("Radio26003_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running loader is cancelled unless the status is SAVING, which leaves an in-progress save
     * to finish. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if(status != PlaylistStatus.SAVING && fileIo != null 
          && (fileIo.isPending() || fileIo.isRunning())) {
            fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Playlist playlist = null;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86400000 ms (one day) applies only when the extra is absent.
            // createLoadIntent always supplies 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // LOADING was already stored, so an empty name moves the status from LOADING to
            // ERROR_LOADING.
            if(fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            playlist = loadPlaylist(fileName, maxAge);
            // Any sign of cancellation discards even a successfully loaded playlist and reports
            // CANCELLED_LOADING. This includes the flag, a cancelled loader, or a cancelled
            // expander left over from an earlier expand in this instance.
            if(!cancelled && (fileIo == null || !fileIo.isCancelled())
              && (expander == null || !expander.isCancelled())) {
                if(playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast is sent, so receivers that
                    // call getCurrentPlaylist see the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null, fileName = null;
            Playlist workingList = getCurrentPlaylist();
            // The expander reads each of these ids through getStringArray, so the intent must
            // supply all four. A missing extra stays 0.
            int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
            boolean saveAfterExpanding = false;
            if(workingList != null) {
                playlistId = workingList.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null name passes this test because "".equals(null) is false. The save then
                // fails in savePlaylist with ERROR_SAVING.
                saveAfterExpanding = !"".equals(fileName) 
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Cancellation is checked before any resources are read or an expander is created.
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, workingList.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a cancel from
                        // onStartCommand can reach it mid-expansion. It copies artist, artwork,
                        // album and genre from the working list.
                        expander = new Playlist.PlaylistExpander(workingList.id,
                          workingList.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.artist = workingList.artist;
                        expander.artwork = workingList.artwork;
                        expander.album = workingList.album;
                        expander.genre = workingList.genre;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancelled expander wins over any built playlist: nothing is published, and the
                // status becomes CANCELLED_EXPANDING.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Publishing before the optional save means the saved file holds the
                        // expanded playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        if(saveAfterExpanding) {
                            // savePlaylist moves the status through SAVING to SAVED or
                            // ERROR_SAVING, so after a chained save the stored status is no longer
                            // EXPANDED.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else {
                // With no current playlist there is nothing to expand, so the error carries
                // neither a file name nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. A null currentPlaylist or a missing name ends in
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist workingList = getCurrentPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(workingList, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. A cancel therefore acts
     * on work already running instead of waiting behind it. The intent is still queued through
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(fileIo != null) {
                    fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any pending loader
                // or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Matches the start of every ACTION_ and BROADCAST_ name above, but not the extra keys, which
     * use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.";
    }

}
