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
 * IntentService runs intents one at a time on a worker thread, but ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, so cancel flags are volatile and read after each step.
 */
public class Radio26007_PlaylistManager extends IntentService {
	static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev137436.app217442.Radio26007.PlaylistManager";
	static final String STATUS_PREF = "STATUS";
	static final String ACTION_PREFIX = "com.mivorio.dev137436.app217442.Radio26007.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String EXTRA_PREFIX = "com.mivorio.dev137436.app217442.PlaylistManager.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECONDS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app217442.Radio26007.PlaylistManager.broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used only when a load intent carries no
	 * max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24; 
	/**
	 * Static so the playlist outlives this service instance; LOAD and EXPAND set it, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist sharedPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Never reset to false in this class, so once a cancel reaches this instance, every later load
	 * or expand it handles reports cancelled.
	 */
	private volatile boolean cancelled = false;			// Set to true when a cancel action is received
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Constructs a new instance; the service name is used for its worker thread.
	 */
	public Radio26007_PlaylistManager() {
		super("Radio26007_PlaylistManager");
	}

	/**
	 * Constructs and returns an intent to load a playlist.
	 * 
	 * @param context Context
	 * @param filename (optional) Fully-qualified filename of the playlist to load.
	 * @return The intent to load the playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio26007_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so this intent accepts saved data of any
		// age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	/**
	 * 1. Attempts to load a playlist from saved data.
	 * 2. If the load was cancelled or failed, returns null.
	 * 3. If the saved data is older than the maximum age, sets status to STALE and returns null.
	 * 4. Otherwise, sets the status to FRESH and returns the loaded playlist.
	 * 
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		// A cancel request marks the current loader as cancelled.
		loader = new Playlist.PlaylistLoader();
		try {
			// Taken before the load so that load time does not count toward the age.
			final long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Load was cancelled or failed, so quit loading.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// A negative age means the saved timestamp lies in the future; it is treated as stale
			// like an over-age one.
			final long age = now - loader.timestamp;
			// Only a positive max age enables the check; 0 or negative accepts any age.
			if (maxAgeMilliseconds > 0 &&
					(age < 0 || age > maxAgeMilliseconds)) {
				// If the playlist is too old to use, return null
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.load(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Reads the status.
	 * @param context
	 * @return The status, or PlaylistStatus.UNKNOWN if the status was not found
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);		// get a SharedPreferences object
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			String name = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}
	/**
	 * Public method to get the action prefix 
	 * for use in registering broadcast receivers 
	 * and listening for broadcast playlist events
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Static method to provide shared access to the playlist.
	 * @param playlist
	 */
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	/**
	 * Saves the playlist to the given file and broadcasts PLAYLIST_SAVED.
	 * On failure, sets the status to ERROR_SAVING and broadcasts an error.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, null filename or empty filename falls through to ERROR_SAVING and an
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {	
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader in the field; onDestroy leaves a loader alone while status
			// is SAVING so a save is not cut off.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Sets the status. 
	 * This method sets the status property and writes it to the SharedPreferences.
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);		// get a SharedPreferences object
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREF, status.name() );
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status at the time of sending, so setStatus has to run before this is
		// called.
		broadcast.putExtra(EXTRA_STATUS, status.name() );
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	/**
	 * These helpers read the stored status, not the field, so they work without a running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING); 
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading as well.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);		
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING 
			&& loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (expander != null && (expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Null when the system restarts the service without redelivering the intent.
		if (intent == null) 
			return;

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing max-age extra defaults to one day; createLoadIntent always sends 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DEFAULT_MAX_AGE_MILLISECONDS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after the load because a cancel can arrive on the main thread at any time
			// during loadPlaylist.
			if (cancelled || 
				(loader != null && loader.isCancelled() ) ||
				(expander != null && expander.isCancelled() ) )  {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				// AudioService hears of the load before the PLAYLIST_LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
				final Intent broadcast = new Intent(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Shared playlist is set before sending so receivers can read it through
				// getSharedPlaylist.
				setSharedPlaylist(playlist);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(broadcast);
				return;
			} else {
				final Intent broadcast = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING or
				// FRESH-with-nothing.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = sharedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = playlist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing filename is null, which passes this check; savePlaylist then rejects it
			// with ERROR_SAVING.
			final boolean save = ( !"".equals(filename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			final Playlist expandedPlaylist;
			// If already cancelled, the error is broadcast here and expand is skipped.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				expandedPlaylist = expand(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				final Intent broadcast = new Intent(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Shared playlist is swapped for the expanded one before the broadcast and
				// before an optional save.
				setSharedPlaylist(expandedPlaylist);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(broadcast);
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = sharedPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
		return;
	}
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Sets flags before stopSelf so the worker thread sees the cancel when its current
				// step returns.
				cancelled = true;
				if (loader != null) 
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Passing every intent on, including CANCEL, keeps IntentService queueing and stop
		// bookkeeping intact.
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Expands the playlist using the file, title, description and track type
	 * string arrays from the given resources.
	 * 
	 * @param playlist
	 * @param filesResId
	 * @param titlesResId
	 * @param descriptionsResId
	 * @param trackTypesResId
	 * @return The expanded playlist, or null.
	 */
	private Playlist expand(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;
		if (playlist != null) {
			final Resources res = getResources();
			if (res == null)
				return null;

			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

			// Each id must name a string-array resource; the default 0 from a missing extra makes
			// getStringArray throw Resources.NotFoundException.
			String[] filesArray = res.getStringArray(filesResId);
			String[] titlesArray = res.getStringArray(titlesResId);
			String[] descriptionsArray = res.getStringArray(descriptionsResId);
			String[] trackTypesArray = res.getStringArray(trackTypesResId);
			// Playlist-level metadata is copied to the expander before expanding.
			expander.artist = playlist.artist;
			expander.genre = playlist.genre;
			expander.album = playlist.album;
			expander.artwork = playlist.artwork;

			expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
			return expandedPlaylist;
		}
		else {
			return null;
		}
	}
}
