/*
 * Runs playlist work on the IntentService worker thread, one queued request at a time: loading a
 * playlist from a file, expanding the current playlist from four string-array resources, and
 * saving it to a file. Callers start it with intents whose actions and extras use the constants
 * below. Results go out as local broadcasts whose action starts with the same prefix and which
 * carry the status name, the filename or the playlist id. The loaded or expanded playlist is kept
 * in a static field that other classes read through getCurrentPlaylist. Each step writes a
 * PlaylistStatus to a volatile field and to a private SharedPreferences file, so other components
 * can poll it through getStatus. A cancel intent is handled on the calling thread in
 * onStartCommand and marks any loader or expander of this instance as cancelled.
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

public class Radio26004_PlaylistManager extends IntentService
{
    // Messages sent/received by this service.
    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app217442.Radio26004.PlaylistManager.";
    private static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Shared preferences file holding the last known status.
    private static final String PREFS_NAME = "com.mivorio.dev137436.app217442.Radio26004.PlaylistManager";

    // The currently active playlist maintained by this service.
    private static Playlist currentPlaylist;

    // Additional data passed with the above messages.
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS    = "com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These four fields are volatile because onStartCommand writes them on the thread that
     * delivers start requests, while the handlers below read them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel request sets this, and nothing in this class clears it, so once it is true
     * later loads and expands in the same instance report cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    public Radio26004_PlaylistManager()
    {
        super("Radio26004_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is used whatever
     * its timestamp. Without this extra, handlePlaylistLoad would fall back to one day.
     */
    static Intent createLoadIntent( Context context, String path )
    {
        Intent i = new Intent( ACTION_LOAD, null, context, Radio26004_PlaylistManager.class );
        i.putExtra( EXTRA_FILENAME, path );
        i.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return i;
    }

    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return( (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING) );
    }

    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return( playlistStatus == PlaylistStatus.EXPANDING );
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus playlistStatus = getStatus(context);
        return( (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING) );
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist( Playlist playlist )
    {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any component
     * even when no service instance exists. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( (prefs != null) && (prefs.contains("STATUS")) )
            status = PlaylistStatus.valueOf( prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()) );

        return status;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // Cancel is acted on here, before the intent is queued. In onHandleIntent it would wait
        // behind the load or expand it is meant to stop. The intent still goes to super and
        // reaches onHandleIntent, which ignores it.
        if( (intent != null) && ACTION_CANCEL.equals( intent.getAction() ) )
        {
            cancelled = true;
            if( loader != null )
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if( expander != null )
                expander.cancel();
            // Once the service stops, onDestroy also cancels a loader or expander that is still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy()
    {
        // A loader used for saving is skipped, so a save in progress is not cut short.
        // savePlaylist reuses the loader field and sets SAVING first.
        if( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()) )
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if( (expander != null) && (expander.isRunning() || expander.isPending()) )
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent != null )
        {
            final String action = intent.getAction();
            if( ACTION_LOAD.equals( action ) )
                handlePlaylistLoad( intent );
            else if( ACTION_EXPAND.equals( action ) )
                handlePlaylistExpand( intent );
            else if( ACTION_SAVE.equals( action ) )
                handlePlaylistSave( intent );
            // Cancel requests are handled in onStartCommand.
        }
    }

    private void handlePlaylistLoad( Intent intent )
    {
        setStatus( PlaylistStatus.LOADING );

        Playlist playlist = null;
        final String filename = intent.getStringExtra( EXTRA_FILENAME );
        // 86400000 ms is 24 hours, used only when the extra is absent.
        final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );

        if( (filename == null) || "".equals(filename) )
        {
            setStatus( PlaylistStatus.ERROR_LOADING );
            broadcastError( filename, null );
        }
        else
        {
            playlist = loadPlaylist( filename, maxAge );
            // Checked after loadPlaylist returns because cancellation arrives from another thread.
            // Since && binds tighter than ||, this reads as: cancelled, or the loader was
            // cancelled, or the expander was cancelled.
            if( cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled() )
            {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
            }
            else if( playlist == null )
            {
                // Reached for stale, missing or unreadable files. The status set by loadPlaylist
                // tells receivers which one, and unlike the cancel case this goes out as
                // PLAYLIST_NOT_LOADED rather than ERROR.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast( broadcastIntent );
            }
            else
            {
                // AudioService is told first; the static field and the broadcast follow, so
                // receivers of PLAYLIST_LOADED find the new playlist through getCurrentPlaylist.
                AudioService.onPlaylistLoaded( playlist );
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                Radio26004_PlaylistManager.currentPlaylist = playlist;
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                localBroadcastManager.sendBroadcast( broadcastIntent );
            }
        }
    }

    // Loads a playlist from the given file. The playlist is returned only if
    // its timestamp is no more than "maxAge" milliseconds before the current
    // system time (a non-positive "maxAge" disables this check). Loading may
    // be cancelled, see onStartCommand and onDestroy.
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        Playlist playlist = null;
        // A new loader for each call, so a cancel from onStartCommand or onDestroy marks the
        // loader of this load.
        loader = new Playlist.PlaylistLoader();
        try
        {
            // The time is taken before opening the file, so a slow open does not count toward the
            // age.
            long now = System.currentTimeMillis();
            loader.open( this, filename );
            if( loader.isCancelled() || loader.hasFailed() )
            {
                playlist = null;
                if( loader.hasFailed() )
                    setStatus( PlaylistStatus.ERROR_LOADING );
            }
            else
            {
                long delta = now - loader.timestamp;
                // Example: maxAge 86400000, now 1000000000, timestamp 900000000 gives delta
                // 100000000, which is more than maxAge, so the result is STALE. A timestamp later
                // than now gives a negative delta and is also treated as STALE.
                if( (maxAge > 0) && ((delta < 0) || (delta > maxAge)) )
                {
                    playlist = null;
                    setStatus( PlaylistStatus.STALE );
                }
                else
                {
                    playlist = loader.load( this );
                    setStatus( PlaylistStatus.FRESH );
                }
            }
        }
        catch( FileNotFoundException ex )
        {
            playlist = null;
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch( IOException ex )
        {
            ex.printStackTrace();
            playlist = null;
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        return playlist;
    }

    private void handlePlaylistExpand( Intent intent )
    {
        setStatus( PlaylistStatus.EXPANDING );

        // Expansion works on the playlist kept from an earlier load or from setCurrentPlaylist.
        // Without one, the request fails at once with ERROR_EXPANDING.
        Playlist original = Radio26004_PlaylistManager.currentPlaylist;
        if( original == null )
        {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, null );
            return;
        }

        String playlistId = original.id;

        // All four ids default to 0. Resources.getStringArray throws NotFoundException for an id
        // that does not exist, so callers must supply real array ids.
        int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
        int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
        int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
        int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        // A null filename passes the empty-string test. If saving was requested, savePlaylist then
        // rejects it and reports ERROR_SAVING after the expansion succeeds.
        boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

        Playlist playlist = null;
        if( cancelled )
        {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, original.id );
            return;
        }
        else
        {
            Resources resources = getResources();
            if( resources != null )
            {
                expander = new Playlist.PlaylistExpander( original.id, original.name );
                String[] files = resources.getStringArray( filesResId );
                String[] titles = resources.getStringArray( titlesResId );
                String[] descriptions = resources.getStringArray( descriptionsResId );
                String[] trackTypes = resources.getStringArray( trackTypesResId );

                expander.artist = original.artist;
                expander.artwork = original.artwork;
                expander.album = original.album;
                expander.genre = original.genre;

                // expand walks the four arrays together. The shared fields copied from the
                // original above are set before this call.
                playlist = expander.expand( files, titles, descriptions, trackTypes ).build();
            }
        }

        // If getResources returned null, the expander is never created and playlist stays null, so
        // the final branch reports ERROR_EXPANDING.
        if( (expander != null) && expander.isCancelled() )
        {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
        }
        else if( playlist != null )
        {
            setStatus( PlaylistStatus.EXPANDED );
            AudioService.onPlaylistExpanded( playlist );

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" );
            broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
            Radio26004_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast( broadcastIntent );

            // The save comes after the PLAYLIST_EXPANDED broadcast, so receivers see the expansion
            // before any save result or error.
            if( saveAfter )
                savePlaylist( playlist, filename );
        }
        else
        {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
        }
    }

    private void handlePlaylistSave( Intent intent )
    {
        setStatus( PlaylistStatus.SAVING );
        String filename = intent.getStringExtra( EXTRA_FILENAME );
        // Saves whatever the static field holds at this moment. If no playlist has been loaded or
        // expanded, this ends with ERROR_SAVING.
        savePlaylist( Radio26004_PlaylistManager.currentPlaylist, filename );
    }

    // Saves the playlist to the given file and broadcasts the result.
    private void savePlaylist( Playlist playlist, String filename )
    {
        if( (playlist == null) || (filename == null) || "".equals(filename) )
        {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
        else
        {
            setStatus( PlaylistStatus.SAVING );
            // Stored in the shared loader field, paired with the SAVING status set just above.
            // onDestroy relies on that status to leave this loader alone.
            loader = new Playlist.PlaylistLoader( playlist );
            try
            {
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                localBroadcastManager.sendBroadcast( broadcastIntent );
            }
            catch( IOException ex )
            {
                ex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( filename, null );
            }
        }
    }

    // Stores the current playlist status in memory and in a SharedPreference.
    private void setStatus( PlaylistStatus status )
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( "STATUS", status.name() );
                // commit writes synchronously, so a getStatus call from another component sees the
                // new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever the status field holds, so each caller sets the specific error status before
     * calling this. Null filename or id extras are left out rather than sent as null.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( ACTION_PREFIX + "broadcast.ERROR" );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if( filename != null )
            broadcastIntent.putExtra( EXTRA_FILENAME, filename );
        if( playlistId != null )
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast( broadcastIntent );
    }
}
