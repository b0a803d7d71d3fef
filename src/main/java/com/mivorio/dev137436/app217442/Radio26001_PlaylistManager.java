/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and keeps the result in a static currentPlaylist that other parts of the app read. Each
 * step records a PlaylistStatus both in a field and in private shared preferences, so other
 * components can poll it through readStatus and the is... helpers without a service reference.
 * Outcomes go out as local broadcasts: loaded, not loaded, expanded, saved, or an error carrying
 * the status name. EXPAND works on whatever an earlier LOAD stored in currentPlaylist and can
 * chain into a save. CANCEL is handled in onStartCommand on the main thread so it can reach a
 * running loader or expander.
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

public class Radio26001_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is set by a successful load or expand and
	 * read by EXPAND and SAVE.
	 */
	static private Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; the same holds for loader, expander and cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and never reset in this class, so it stays set for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;



	public Radio26001_PlaylistManager() {
		super("Radio26001_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent with a max age of 0, which makes loadPlaylist skip the staleness check;
	 * an intent without that extra gets 86400000 ms (one day) instead.
	 */
	static Intent newLoadIntent(Context context, String whichPlaylist) {
		Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.LOAD", null, context, Radio26001_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", whichPlaylist);
		intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Writes the status to the field, which broadcasts read, and to shared preferences with a
	 * synchronous commit, so polling readers see it before the next step begins.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if(editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; the stored string is parsed with valueOf, so
	 * it must match a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager", Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Matches the shared start of the action and broadcast strings used in this class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio26001_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.LOADING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return ((currentStatus == PlaylistStatus.SAVING) ||
				(currentStatus == PlaylistStatus.EXPANDING));
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast, as does an IOException from the loader; only a successful save returns early with
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so onDestroy can see it, though onDestroy leaves the
			// loader's state alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null whenever no playlist was read and leaves the reason in status: ERROR_LOADING,
	 * STALE, NOT_FOUND, or still LOADING when the loader was cancelled without failing.
	 */
	private Playlist loadPlaylist(String whichPlaylist, long maxAge) {
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		try {
			long now = System.currentTimeMillis();
			loader.open(this, whichPlaylist);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			// Example: with maxAge 86400000 and a file stamped 90000000 ms before now, age exceeds
			// maxAge and the result is STALE; a timestamp in the future (negative age) also counts
			// as stale, and a maxAge of 0 always loads.
			long age = now - loader.timestamp;
			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	/**
	 * Error broadcasts carry the current status name so receivers can tell which stage failed; the
	 * filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) {
			broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null) {
			broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up before any intent is handled, since every broadcast in this class goes through
		// this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy, a pending or running loader is marked CANCELLED unless a save is in
		// progress, while a pending or running expander is cancelled in every case.
		if(status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] track_types;
		String filename;

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.LOAD".equals(action)) {

				// LOADING is stored before the filename is checked, so a missing or empty name
				// ends as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !("".equals(filename))) {
					playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a CANCEL that arrived during it yields
					// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A loaded playlist is handed to AudioService and stored as currentPlaylist, which
				// later EXPAND and SAVE intents read, before the broadcast announces it with its
				// id.
				if (playlist != null) {
					AudioService.onPlaylistLoaded(playlist);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the status
					// extra lets receivers tell these apart.
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			} else if ("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.EXPAND".equals(action)) {

				// EXPAND builds a new playlist from four string-array resources whose ids come
				// from the extras, copying album, artwork, artist and genre from currentPlaylist.
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				if(playlist != null) {
					// The id is captured now because playlist is reassigned below, possibly to
					// null, and the error broadcasts still need it.
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");
					// A save after expansion happens only when SAVE_AFTER_EXPANDING is true and
					// the filename is not empty.
					boolean trySave = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expand runs, so a CANCEL or onDestroy
							// on the main thread can cancel it during the expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							track_types = res.getStringArray(trackTypesResId);
							expander.album = playlist.album;
							expander.artwork = playlist.artwork;
							expander.artist = playlist.artist;
							expander.genre = playlist.genre;
							playlist = expander.expand(files, titles, descriptions, track_types).build();
						} else {
							playlist = null;
						}
					}

					// A cancelled expander takes precedence over any result, so nothing is
					// published, stored or saved.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcast);
						// The chained save then sets its own SAVING and SAVED or ERROR_SAVING
						// status and sends its broadcast after PLAYLIST_EXPANDED.
						if (trySave) {
							savePlaylist(playlist, filename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

			} else if ("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.SAVE".equals(action)) {

				// SAVE writes whatever currentPlaylist holds; a null playlist or an empty filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				playlist = currentPlaylist;
				filename = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);

			} else if ("com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.CANCEL".equals(action)) {
				// noop
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because onStartCommand runs on the main thread while
		// onHandleIntent may be busy on the worker thread.
		if((intent != null) && "com.mivorio.dev137436.app217442.Radio26001.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which again cancels a loader or expander that is still
			// pending or running.
			stopSelf();
		}
		// Every intent, CANCEL included, is still queued for onHandleIntent, where CANCEL does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
