/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in the volatile field and in private shared preferences, so other components can poll
 * progress through the static read helpers. A successful load or expansion stores the playlist in
 * a static field. EXPAND and SAVE read that field, as does anything calling the static accessors.
 * CANCEL is handled on the main thread in onStartCommand, which flags the worker through the
 * volatile fields.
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

public class Radio26002_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread by CANCEL and read on the worker thread after a load or before an
	 * expansion; volatile makes that write visible across the threads. It is set for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the job running on the worker thread so onDestroy and CANCEL, which run on the main
	 * thread, can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status setStatus wrote. The broadcasts report it as the outcome,
	 * and onDestroy checks it to leave a running save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every service instance and the accessors, and it outlives the
	 * service within the process.
	 */
	private static Playlist currentPlaylist;
	
	// Utility functions
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status, so it can still report LOADING or EXPANDING after the service
	 * has ended if no later status was written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Uses the same preference file and key that setStatus writes. It returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus prefStatus = PlaylistStatus.UNKNOWN;
	    SharedPreferences sp = ctx.getSharedPreferences("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager", Context.MODE_PRIVATE);
	    if (sp != null && sp.contains("STATUS")) {
	    	// valueOf throws IllegalArgumentException if the stored string is not a
	    	// PlaylistStatus name.
	    	prefStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    }
		return prefStatus;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Radio26002_PlaylistManager() {
		super("Radio26002_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * loaded. An intent built without this extra gets one day (86400000 ms) instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.action.LOAD", null, context, Radio26002_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader field holds the save started in savePlaylist, so
		// only a load is marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}		

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL must be caught here because onHandleIntent takes queued intents one by one
			// and would only see it after the current job ended. The intent still goes on to super
			// and is queued, but onHandleIntent matches no branch for it.
			if ("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.action.CANCEL".equals(action)) {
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent; createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A missing filename is reported as ERROR_LOADING without touching the loader, and
				// the error broadcast then carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancellation seen here wins over any result, so a playlist that loaded while
				// CANCEL arrived is dropped and CANCELLED_LOADING is reported.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// AudioService hears of the playlist first. broadcastPlaylistLoaded then
					// stores it as the current playlist before sending the broadcast.
					AudioService.onPlaylistLoaded(playlist);
					broadcastPlaylistLoaded(playlist, filename);
				} else {
					// The broadcast carries the status loadPlaylist set, for example STALE when
					// the file is older than the max age.
					broadcastPlaylistNotLoaded(filename);
				}

			} else if ("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				// Expansion builds on the current playlist, which a successful load, an earlier
				// expansion or setCurrentPlaylist sets.
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String basePlaylistId = basePlaylist.id;
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						// Initialize expander from the base playlist
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						expander.artist = basePlaylist.artist;
						expander.artwork = basePlaylist.artwork;
						expander.album = basePlaylist.album;
						expander.genre = basePlaylist.genre;

						// All four array ids must be supplied. A missing extra defaults to 0,
						// which names no resource, so getStringArray throws
						// Resources.NotFoundException.
						int filesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID", 0);
						int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID", 0);
						int descrResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						int typesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						
						String[] filenames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descrResId);
						String[] trackTypes = resources.getStringArray(typesResId);
						
						playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
					}
				}
	
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, but savePlaylist then reports
					// ERROR_SAVING. The status moves from EXPANDED to the save's result.
					boolean saveNow = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(playlist);
					if (saveNow) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}

			} else if ("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the static field holds. When it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			// The age is measured against the time taken before the file is opened.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// With maxAge 86400000 and a timestamp 25 hours old, delta is 90000000 > maxAge,
				// so the status becomes STALE and null is returned. A timestamp in the future
				// makes delta negative and also counts as stale.
				long delta = now - loader.timestamp;
				if (maxAge > 0 && (delta < 0 || delta > maxAge)) {
					// Stale
					setStatus(PlaylistStatus.STALE);
				} else {
					// If open was cancelled, none of these branches runs, so the status stays
					// LOADING and null is returned for onHandleIntent's cancel check.
					playlist = loader.load(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first to
			// yield NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist; 
	}

	// If the playlist or filename is missing, or saving fails, an error is broadcast
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field with a loader wrapping the playlist; this is why onDestroy
			// checks for SAVING before cancelling the loader.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
				// Sent only after save returns without an IOException; the broadcast carries only
				// the filename.
				this.broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, and commit then writes the preference synchronously, so
		// readStatus in another component sees the new value once this returns.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	// NOTE - playlist is not set.
	private void broadcastError(String filename, String basePlaylistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers call setStatus before this to pass on the matching
		// error status.
		errorIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
		}
		if (basePlaylistId != null) {
			errorIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", basePlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent loadedIntent = new Intent();
		// A null playlist sends nothing and leaves the current playlist unchanged.
		if (playlist != null) {
			loadedIntent.setAction("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			loadedIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
			loadedIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent expandedIntent = new Intent();
		expandedIntent.setAction("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		// The caller only passes a non-null playlist; a null one would fail on playlist.id.
		expandedIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(expandedIntent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction("com.mivorio.dev137436.app217442.Radio26002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status explains why no playlist came back, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		notLoadedIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS", status.name());
		notLoadedIntent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}
}
