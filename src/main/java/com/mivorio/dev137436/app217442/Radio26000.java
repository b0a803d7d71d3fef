/*
 * Shows a radio playlist built from resource arrays in a RecyclerView, and drives the bound
 * AudioService with start-service intents for play, pause, stop, skip and per-track context-menu
 * actions. Loading, expanding and saving the playlist go to Radio26000_PlaylistManager by intent.
 * The answers come back as local broadcasts to PlaylistManagerReceiver, which replaces the
 * playlist field and reconciles it with the service's copy. onStart binds the service and
 * registers three local receivers, and onStop undoes both, so broadcasts update the controls only
 * between those calls. Track info goes through dialog 3, whose onPrepareDialog starts a background
 * fetch, and then dialog 2, which shows the trackInfo fields that onSaveInstanceState keeps across
 * recreation. Ringtone actions chain write-settings, storage-permission and result callbacks,
 * carrying the pending request in permissionRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev137436.app217442;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener that onCreate registers on the play, pause and stop buttons, and as
 * the row-click and context-menu listener that refreshPlaylistView passes to the PlaylistAdapter.
 */
public class Radio26000
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static boolean verbose=true;
	/**
	 * Static, so every instance shares one helper; only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper parentChecker=new MivorioActivity.ActivityHelper();
    private int controlsBackgroundColor;
    /**
     * Obtained from the binder in playerConnection.onServiceConnected and set to null in
     * onDestroy. Every use here checks it for null, because clicks and broadcasts can arrive
     * before binding completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete actions start
     * AudioCacheService with an intent instead, and cancel and reset do nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Registered in onStart and unregistered in onStop; null means not registered, which is the
     * test both methods use.
     */
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Content of track-info dialog 2. showTrackInfo fills these fields, onPrepareDialog copies
     * them into trackInfoView, and onSaveInstanceState and onCreate carry them across recreation
     * under the TrackInfo* keys. trackInfoScrollY is the description's vertical scroll offset in
     * pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists. It is saved as
     * StatusText and compared with the no_track string to decide whether a stop should blank the
     * title.
     */
    String statusText; 
    /**
     * True from showTrackInfo until the user presses OK or cancels dialog 2. onPrepareDialog fills
     * the dialog only while it is true, and when it was saved as true, onCreate loads the playlist
     * file with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Value reported by a metadata error callback. isNewHtml compares a stream URI with it, and
     * onPrepareDialog shows empty info for a matching URI instead of fetching again. It is
     * volatile so that a write from the callback's thread is seen by the UI thread, and it is
     * saved as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Item that dialog 3 is waiting on. It is set before showDialog(3) and cleared by
     * showTrackInfo, by cancelling, by a failed asset open and in onDestroy. It is saved as a
     * Parcelable so that a recreated activity still knows a lookup was pending.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu expands
     * the refresh item once it does; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays need expanding by the playlist manager rather than being read
     * directly; it gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared by
     * the next onPause.
     */
    private boolean retainingInstance;
    
    /**
     * The running info fetch. MetadataFetchTask, AssetInfoTask and MetadataTask are all stored
     * here, and the cancel listener of dialog 3 and onDestroy cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    
    /**
     * Refresh item of the current menu, or null before onCreateOptionsMenu runs and when the item
     * was removed. showRefreshAction and hideRefreshAction expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo uses it to move
     * dialog work out of the fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate stores the app-name resource; both share actions use it for their fallback
     * text.
     */
    int titleResId = -1; 
    
    protected RecyclerView recyclerView;
    
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheManager pendingJob;
    private boolean cacheBound;
    
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Holds 1, 2 or 3 (ringtone, notification or alarm) while a request waits on a dialog, the
     * settings screen or the permission prompt, and -1 otherwise. pendingTrackIndex holds the
     * playlist position of the same request; the two are set and cleared together.
     */
    private int permissionRequestCode = -1;

    private int pendingTrackIndex = -1;

    /**
     * Root view of dialog 2, replaced each time onCreateDialog(2) runs. onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Views looked up lazily by the methods that use them. onStop sets seekBar and trackTitleView
     * to null, and playTrack nulls trackTitleView, so the next lookup finds the current views and
     * refreshPlaybackUi rewrites the title.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Registered between onStart and onStop; null means not registered.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * shareAllowed gates the share context-menu entry and its handler. showShareAction decides
     * whether the options menu keeps the share action.
     */
    private boolean shareAllowed;

    private boolean showShareAction;

    /**
     * Flipped by each blinker tick, so the time view alternates between visible and hidden.
     */
    private boolean titleBlinkVisible;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    private Playlist playlist; 
    /**
     * Colors for the controls. applyTheme replaces textColor when it is given a color or a toolbar
     * theme resolves, and tintColor starts from textColor.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * bindRequested turns true when bindService is called, and serviceBound turns true when the
     * connection arrives. onStart binds only when both are false, playTrack binds when
     * serviceBound is false, and onStop unbinds if either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. It is used once, by whichever of
     * onServiceConnected and refreshPlaylistView runs with both a playlist and a service, and is
     * reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once a playlist and the service are both present. onCreate sets it
     * to false, and the code that acts on it clears it.
     */
    private boolean playFirstPending;
    /**
     * These flags gate the ringtone, notification and alarm context-menu entries, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Reread from PodcastPreferences at each onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Ticks while playback is paused, and each tick flips the time view. With titleBlinkVisible
     * false, the first tick hides the view and the next shows it. Callers that stop the blinker
     * also set the view visible, since stopping can leave it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one item: the title followed by whichever of artist, album and
     * year are present, in parentheses, then the URI for remote items, all wrapped in the
     * listening_to string. For title "Song", no artist, album "Best" and year "1999", the inner
     * text is "Song (Best, 1999)". A null item gives listening_to with an empty argument.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses appear only if at least one part is present, and ", " goes before
                // album or year only when another part precedes it.
                if (haveArtist || haveAlbum || haveYear) {
                    String textToAppend = title + " (";
                    if (haveArtist) {
                        textToAppend += artist;
                        if (haveAlbum) {
                            textToAppend += ", " + album;
                        }
                        if (haveYear) {
                            textToAppend += ", " + year;
                        }
                    }
                    else {
                        if (haveAlbum) {
                            textToAppend += album;
                            if (haveYear) {
                                textToAppend += ", " + year;
                            }
                        }
                        else if (haveYear) {
                            textToAppend += year;
                        }
                    }
                    textToAppend += ")";
                    title = textToAppend;
                }
                // Remote items carry their URI after the text, separated by one space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlaying = title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Handles the scenario where the caller requested changing a ringtone:
     * checks permissions, then applies the request immediately or displays a popup.
     * @param requestCode 1 (ringtone), 2 (notification sound) or 3 (alarm sound).
     * @param trackIndex the item to apply.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        // The request is stored because the answer arrives later, in onRequestPermissionsResult or
        // a dialog listener, which get only the request code.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        // Without the storage permission nothing is applied here; setRingtone runs later from the
        // prompt's result.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        		!= PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system advises an explanation, a confirm dialog comes first. OK asks
				// for the permission, while any other button or cancelling drops the pending
				// request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio26000.this, new String[]
			            			{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
			            			permissionRequestCode);
							break;
							
						default:
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				},
                new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
            } else {
                // When no explanation is needed, the system prompt is shown at once with the same
                // code.
                ActivityCompat.requestPermissions(this,
                		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {        
            // The permission is already granted, so the request is applied now. A code other than
            // 1, 2 or 3 does nothing, and the pending request is cleared either way.
            switch (requestCode) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Loads the playlist from a file.
     * @param anyOldSeconds in millisecs. If the file is newer than this, it will be used.
     *                      Otherwise the playlist will be expanded again.            
     */
    private void loadPlaylistFromFile(long anyOldSeconds) {
        // Asks the playlist manager to load the saved JSON playlist. The receiver registered in
        // onStart handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answers, and the latter
        // starts expandPlaylist. Callers pass 86400000 ms (one day) or 0.
        Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.action.LOAD", null,
                this, Radio26000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME",
        		"Radio26000_playlist.json");
        intent.putExtra(
        		"com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", anyOldSeconds);
        startService(intent);
    }

    /**
     * Shows the playback position every second. It posts itself again only while the service
     * reports playing, so the loop ends on pause or stop, and refreshPlaybackUi starts it again. A
     * position of -1 shows "0:00". It posts through the seek bar when one was found, and through
     * the time view otherwise.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called by info-fetch callbacks. The task fields are cleared at once, and the dialog work is
     * posted to the main-thread handler because dialogs and the trackInfo fields are used on that
     * thread. A null value or ShoutcastInfo.empty() takes the branch that shows only the item's
     * title and description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes progress dialog 3 and drops it, so the next lookup builds a new one.
                    removeDialog(3);

                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // With stream metadata, the song title follows the item title after two
                        // line breaks, giving "Radio One", a blank line, then "Song". Without a
                        // song title, the item title stands alone.
                        final String eol = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0?
                            item.title + eol + eol + shoutcastInfo.getSongTitle() :
                            item.title;
                        // Builds five lines: online or offline from streamStatus (any non-zero
                        // value counts as online), then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(shoutcastInfo.streamStatus != 0?
                            R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + eol +
                            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + eol +
                            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + eol +
                            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    // Empty strings hide the artist, album and year rows in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription= item.description;
                    // A new entry starts scrolled to the top.
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), because onPrepareDialog fills the views only while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The finished lookup is dropped, so a rotation does not start it again.
    void clearTrackInfoLookup() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * onPrepareDialog posts scrollTo(0, trackInfoScrollY), so after this call the next showing of
     * dialog 2 starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // Dialog 2 is built afresh for the new entry.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Applies the repeat mode to the service and to this playlist, saves it as the default
     * and shows the given message, if any.
     * @param newMode one of the values in {@link Playlist.RepeatMode}
     * @param toastOnActualChange the toast message to display, or null.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastOnActualChange) {
    	// The service, this playlist and the REPEAT_MODE key of the audio preferences all get the
    	// new mode, and commit writes synchronously. A toast appears only for a non-empty message;
    	// the menu callers pass null and get none.
    	if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
	    if (playlist != null) {
	    	playlist.repeatMode = newMode;
	    }
	
	    SharedPreferences prefs = getAudioPreferences();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("REPEAT_MODE", newMode.name());
	            editor.commit();
	        }
	    }
	    if (toastOnActualChange != null && toastOnActualChange.length() > 0) {
	    	showToast(toastOnActualChange);
	    }
	}
	
	/**
	 * Applies the playback order to this playlist and the service's playlist, saves it as
	 * the default and shows the given message, if any.
	 * @param newMode one of the values in {@link Playlist.PlaybackOrder}
	 * @param toastOnActualChange the toast message to display, or null.
	 */
	private void setPlaylistMode(Playlist.PlaybackOrder newMode, String toastOnActualChange) {
		// This playlist and the service's playlist can be different objects, so both are set. The
		// mode is saved under PLAYLIST_MODE, which getPlaylistMode reads first, and there is no
		// toast for a null or empty message.
		if (playlist != null) {
			playlist.playbackOrder = newMode;
		}
		Playlist svcPlaylist = audioService != null? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.playbackOrder = newMode;
		}
	    SharedPreferences prefs = getAudioPreferences();
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("PLAYLIST_MODE", newMode.name());
	            editor.commit();
	        }
	    }
	    if (toastOnActualChange != null && toastOnActualChange.length() > 0) {
	    	showToast(toastOnActualChange);
	    }
	}

    /**
	 * Shows a dialog with OK and Cancel buttons.
	 * @param message the dialog text.
	 * @param okAction the OK button click handler.
	 * @param cancelAction the Cancel action handler.
	 */
	private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener okAction, 
			android.content.DialogInterface.OnCancelListener cancelAction) {
		// The same okAction serves both buttons; listeners tell them apart by which,
		// BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for Cancel. Cancelling the dialog reaches
		// cancelAction instead.
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okAction)
			.setNegativeButton(android.R.string.cancel, okAction)
			.setOnCancelListener(cancelAction)
			.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * holds this playlist, play otherwise. Each button is looked up once and then cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
        boolean isCurrent = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isCurrent? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isCurrent? View.VISIBLE : View.GONE);
        }
    }

	/**
	 * Returns true for a non-null value that differs from lastBadHtml. A null value gives false,
	 * so an item without a URI is shown with empty info instead of being fetched.
	 */
	private boolean isNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step for ringtone actions when settings cannot be written. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there; any other button or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
					@Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app217442"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            permissionRequestCode=-1;
                            pendingTrackIndex=-1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode=-1;
                pendingTrackIndex=-1;
            }
        });
    }

	/**
	 * Before API 23 there is no runtime check for writing settings, so true is returned.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            // Pre-Android 6
            return true;
        }
    }

    // Copies the service's current selection and player state to the new playlist,
    // then hands the new playlist to the service.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping its place. With no service playlist,
        // newPlaylist is handed over as it is. When the service's playlist matches the current
        // one, only the player state is copied, and when it matches neither that one nor
        // newPlaylist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
            	Playlist.prepare();
            	if (!currentPlaylist.matches((Object) playlist)) {
            		if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
            			return;
            		}
            		// The service's index is reused when the item there is still the one playing.
            		// Otherwise the playing item is searched for in newPlaylist, first as an item
            		// and then by URI: if index 4 now holds another item and the playing one is
            		// found at 6, newPlaylist's index becomes 6. With nothing playing, the index
            		// is -1.
            		int trackIndex = currentPlaylist.getCurrentIndex();
	                if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), 
	                		audioService.getCurrentItem())) {
	                    AudioItem currentItem = audioService.getCurrentItem();
	                    if (currentItem != null) {
	                        trackIndex = newPlaylist.indexOf(currentItem);
	                        if (trackIndex == -1) {
	                            // Fall back to matching by URI.
	                            trackIndex = newPlaylist.indexOfUri(currentItem.uri);
	                        }
	                    }
	                    else {
	                        trackIndex = -1;
	                    }
	                }
                	// An index that is not valid in newPlaylist, such as -1 when nothing matched,
                	// leaves its current index unchanged.
                	if (newPlaylist.isValidIndex(trackIndex)) {
                		newPlaylist.setCurrentIndex(trackIndex);
                	}
            	}
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Tints the player controls. -1 takes the text color from the "toolbar_theme" style
    // of the theme.
    private void applyTheme(int textColor1) {
        // With -1, the text color comes from the primary color of the theme named by the
        // toolbar_theme attribute, and stays unchanged if no such theme resolves. Other values are
        // used as given; onToolbarSwatchReady passes the swatch's foreground color here.
        if (textColor1 == -1) {
            int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        }
        else {
            textColor = textColor1;
        }
        tintColor = textColor;
        int toolbarThemeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), textColor);
        }

        // SRC_IN keeps each icon's shape from its alpha and paints it entirely in textColor.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackCaption = (TextView) findViewById(R.id.track_title);
        if (trackCaption != null) {
            trackCaption.setTextColor(textColor);
        }
        TextView timeCaption = (TextView) findViewById(R.id.time_current);
        if (timeCaption != null) {
            timeCaption.setTextColor(textColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the ringtone service to set the given track as ringtone, notification or alarm
     * sound, or tells the user why that isn't possible.
     * @param trackIndex must refer to a playlist item.
     * @param type the ringtone type, e.g. {@link RingtoneManager#TYPE_ALARM}.
     */
    private void setRingtone(int trackIndex, final int type) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid, that the item is not a live stream and, for the ringtone type only, that
        // the device has telephony; each failure shows its own long toast. SetRingtoneReceiver
        // listens for the RINGTONE_SET and ERROR broadcasts.
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio26000.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // The service does the work.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(Radio26000.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio26000.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Radio26000.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio26000.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once; if there is none, the call does nothing.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the given track of this playlist through the audio service.
     * @param position the 0-based playlist index.
     */
    private void playTrack(int position) {
        // Moves this playlist's cursor first, then reads the item from the adapter, which shows
        // the same playlist. The playlist is handed over and the play intent sent with the index
        // only when there is an item and a service, and resume-on-load is turned off for this
        // explicit start.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null? ((PlaylistAdapter)adapter).getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeOnLoad(false);
            Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent1.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", position);
            startService(intent1);
            
            // If the service isn't bound yet, onServiceConnected refreshes the UI.
            trackTitleView = null;
            // Clearing trackTitleView just above makes refreshPlaybackUi read the now-playing text
            // again. When the service is not bound yet, the play intent itself is used to bind,
            // and onServiceConnected refreshes.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent1, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the text even when no title view exists, so onSaveInstanceState can still
     * store it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class and throws
     * IllegalArgumentException for any other, so callers must pass one of those constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeResource;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_NOTIFICATION:
            typeResource = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            typeResource = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            typeResource = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeResource);
    }

    /**
     * Returns "radio_event": the activity type in lower case plus a suffix.
     */
    private final static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion. The builder gets only settings (storage key, automatic source,
     * saved playback order, repeat off and owner class), not the resource arrays; it is published
     * through setCurrentPlaylist, and the arrays' ids travel in the intent. The refresh progress
     * shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast, or onStop, hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.action.EXPAND", null,
        		getApplicationContext(), Radio26000_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Radio26000/radio_playlist_217442_137436_26000";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playbackOrder = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio26000_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID",
        		R.array.Radio26000_track_files);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID",
        		R.array.Radio26000_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		R.array.Radio26000_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		R.array.Radio26000_track_types);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio26000_playlist.json");
        // Asks for the expanded playlist to be written to the JSON file as well; the EXPANDED
        // handler, unlike the LOADED one, does not call savePlaylist.
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Builds the adapter on the first call and afterwards only swaps its playlist. The saved
     * listIndex scroll comes from the per-activity preferences that savePlaybackState writes, and
     * is 0 when absent.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
            		playlist, R.layout.audio_list_row_radio26000));
        }
        else {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }

        // Recall the scroll index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start the requested track, unless the service is already busy with this playlist.
        if (playlist != null && audioService != null) {
            // An explicit track from the intent is started only if the service is stopped, or is
            // paused on a different playlist. It is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. This reads as "stopped, or (paused and not the same
                // playlist)".
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    // If the service is paused on another playlist and autoPlayTrack is 2, track 2
                    // starts. If the service is playing anything, or is paused on this playlist,
                    // nothing starts and the index is still dropped.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!playFirstPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    // The same rule applies to playFirstPending, starting at track 0.
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is per activity; REPEAT_MODE and
     * PLAYLIST_MODE are stored here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Prefers the saved PLAYLIST_MODE. valueOf throws for a name that matches no constant, so
     * stored names must stay in step with the enum. Without a saved value it falls back to this
     * playlist's order, then the service's, then SEQUENTIAL; with nothing saved, no playlist and
     * no service, the result is SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
    	String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
    	Playlist.PlaybackOrder result = savedMode != null ? Playlist.PlaybackOrder.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
				return playlist.playbackOrder;
			}
            if (audioService != null) {
				return audioService.getPlaybackOrder();
			}
			result = Playlist.PlaybackOrder.SEQUENTIAL;
        }
		return result;
	}

    /**
     * Stores the first fully visible row as listIndex (0 when no row is fully visible, since the
     * lookup gives -1), plus the playlist's player state and current index. Nothing is written
     * before the layout manager exists. onPause and the refresh menu action call it.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist with this one, whether or not it
     * is playing. The audio receiver, the skip buttons and refreshPlaybackUi all use it as their
     * gate.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio26000_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    /**
     * A missing TelephonyManager counts as telephony. Otherwise phone type 0 (PHONE_TYPE_NONE)
     * means no telephony, which hides and blocks the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view; when the menu does not exist yet,
     * startProgressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
        }
        startProgressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Group ids carry the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * the item id carries the position, which onContextItemSelected reads back. Nothing is added
     * for an invalid position, and a null item still gets a header but no info entry. The ringtone
     * entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu listContextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                listContextMenu.setHeaderTitle(item.title);
                listContextMenu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
            }
            else {
                listContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                listContextMenu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                listContextMenu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                listContextMenu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                listContextMenu.add(4, position, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
		return false;
	}

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
    protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code from requestWriteSettingsPermission. If writing is now allowed
        // and a request is pending, the chain continues to the storage permission; otherwise the
        // request is dropped. super always receives the result.
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                    // Chain on to the normal permission process. 
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        applyWithStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        // Each case returns, so one click runs one action.
        switch (v.getId()) {
        // Hands this playlist to the service and starts at its current index, or at 0 when there
        // is no playlist.
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent1 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent1.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX",
                        (playlist != null? playlist.getCurrentIndex() : 0));
                intent1.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                startService(intent1);

                buildEventName();
				getActivityTitleForAnalytics();
            }
            return;
        // Pause and stop need only a service.
        case R.id.pause:
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            return;
        case R.id.stop:
            if (audioService != null) {
                Intent intent3 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent3);
            }
            return;
        // When the service holds this playlist, the service skips; otherwise only the local cursor
        // moves, and the rows are redrawn to mark the new current item.
        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Radio26000.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(Radio26000.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        // Any order other than SEQUENTIAL counts as shuffled, so the toggle goes from it to
        // SEQUENTIAL.
        case R.id.indicator_shuffle:
            Playlist.PlaybackOrder order = getPlaylistMode();
            if (order == Playlist.PlaybackOrder.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, 
                		getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, 
                		getString(R.string.audio_shuffle_is_off));
            }
            return;
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the mode counts as
        // OFF, so the next mode is ONE_TRACK.
        case R.id.indicator_repeat:
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
            return;
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu. -1 marks an item that
        // belongs to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
        // Stores the item and opens progress dialog 3; onPrepareDialog(3) then starts the fetch
        // for gettingTrackInfoItem.
        case 6: // track info
            if (playlist != null) {
                AudioItem playableItem = playlist.getItem(position);
                if (playableItem != null) {
                    playableItem.type.isLiveStream();
                    gettingTrackInfoItem = playableItem;
                    showDialog(3);
                }
            }
            return true;
        // Acts only on downloadable, non-live items. The bound cache service is called directly;
        // otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
        case 12: // download
            if (playlist != null) {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null && item1.isDownloadable()) {
                    if (!item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri);
                        }
                        else {
                            Intent svcIntent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", null,
                            		getApplicationContext(), 
                            		AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", item1.uri);
                            svcIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
            }
            return true;
        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: // cancel download
            if (playlist != null && audioCacheService != null) {
                AudioItem item1 = playlist.getItem(position);
                if (item1 != null) {
                    audioCacheService.cancelDownload(item1.uri);
                }
            }
            return true;
        // Downloads the item and gives the cache service a PendingIntent that plays it afterwards.
        // The play intent names the track index, player type, playlist id, the manager's action
        // prefix and the title. It also nests a second PendingIntent built from the manager's load
        // intent for the playlist file.
        case 11: // download and play
            if (playlist != null) {
                final AudioItem playableItem = playlist.getItem(position);
                if (playableItem != null && playableItem.isDownloadable()) {
                    if (!playableItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodeGenerator. Intents
                        // that differ only in extras would otherwise be merged into one
                        // PendingIntent.
                        int requestCode = RequestCodeGenerator.nextId();
                        Playlist tempPlaylist = playlist;
                        String title = playableItem.title;
                        Intent intent1 = new Intent("com.mivorio.dev137436.app217442.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent1.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", position);
                        intent1.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                        if (tempPlaylist != null) {
                            intent1.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        intent1.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_MANAGER_PREFIX",
                        		Radio26000_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent1.putExtra("com.mivorio.dev137436.app217442.extra.TITLE", title);
                        }
                        // Lets the service reload the playlist.
                        Intent intent2 = Radio26000_PlaylistManager.createLoadIntent(this,
                        		"Radio26000_playlist.json");
                        intent1.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, RequestCodeGenerator.nextId(), intent2, PendingIntent.FLAG_IMMUTABLE));
                        
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent1, PendingIntent.FLAG_IMMUTABLE);
                        if (playIntent == null) {
                            Toast.makeText(Radio26000.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(playableItem.uri, false, true,
                                    playIntent);
                        }
                        else {
                            Intent svcIntent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", null,
                            		getApplicationContext(), 
                            		AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI",
                            		playableItem.uri);
                            svcIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", true);
                            svcIntent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT", playIntent);
                            startService(svcIntent);
                        }
                        buildEventName();
						getActivityTitleForAnalytics();
                    }
                }
            }
            return true;
        // Pause and stop act only when the service holds this playlist and the position is its
        // current item. Otherwise nothing happens, and the selection still counts as handled.
        case 16: // pause
            if (audioService != null && playlist != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                    Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                    return true;
                }
            }
            return true;
        case 17: // stop
            if (audioService != null && playlist != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isSamePlaylist && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                    Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                    return true;
                }
            }
            return true;
        // Groups 14 and 15 both play the position.
        case 14: // play
        case 15:
            playTrack(position);
            buildEventName();
			getActivityTitleForAnalytics();
            return true;
        // Resets the saved progress of the position to 0. If it is the service's current item,
        // playback is stopped first; other items need the bound cache service. The rows are
        // redrawn only if something changed.
        case 18: { // reset
            boolean modified = false;
            if (audioService != null && playlist != null) {
                boolean serviceIsPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (serviceIsPlayingThis && playlist.isCurrentIndex(position)) {
                    modified = true;
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                    }
                }
                else {
                    if (audioCacheService != null) {
                        modified = true;
                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                    }
                }
                if (modified) {
					RecyclerView.Adapter adaptor1 = recyclerView.getAdapter();
                    if (adaptor1 != null) {
						adaptor1.notifyDataSetChanged();
					}
                }
            }                
            return true;
        }
        // Deletes through the bound service, or with a DELETE intent when it is not bound.
        case 19: // delete cached file
            if (playlist != null) {
                AudioItem playableItem = playlist.getItem(position);
                if (playableItem != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(playableItem.uri);
                    }
                    else {
                        Intent svcIntent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DELETE", null,
                        		getApplicationContext(), 
                        		AudioCacheService.class);
                        svcIntent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", playableItem.uri);
                        startService(svcIntent);
                    }
                }
            }
            return true;
        // Ringtone chain: requestWriteSettingsPermission, onActivityResult(50),
        // applyWithStoragePermission, onRequestPermissionsResult, then setRingtone, skipping any
        // step already satisfied. The request code (1, 2 or 3) follows the request through every
        // step.
        case 1: // ringtone
            if (ringtoneAllowed) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(1, position);
                }
                else {
                    applyWithStoragePermission(1, position);
                }
            }
            return true;
        case 2: // notification sound
            if (notificationAllowed) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(2, position);
                }
                else {
                    applyWithStoragePermission(2, position);
                }
            }
            return true;
        case 3: // alarm sound
            if (alarmAllowed) {
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(3, position);
                }
                else {
                    applyWithStoragePermission(3, position);
                }
            }
            return true;
        // Sends plain text through ACTION_SEND; the selection counts as handled even when nothing
        // is sent.
        case 4: // share
            if (shareAllowed) {
                Intent intent1 = null;
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        String text = describeNowPlaying(item1);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                            AppInfo.getAppName(this, titleResId));
                        }
                        intent1 = new Intent(android.content.Intent.ACTION_SEND);
                        intent1.setType("text/plain");
                        intent1.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(Radio26000.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(Radio26000.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent1 != null) {
                    startActivity(intent1);
                    return true;
                }
            }
            return true;
        default:
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts stay inside this process; onStart and onStop use this manager for all
        // three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio26000_activity_title);

        // The stub is inflated before the button lookups below, so they can find views from
        // radio_controls. An inflated id of -1 (View.NO_ID) lets the inflated root keep its own
        // id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's content.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleResId == -1) {
            titleResId = AppInfo.getAppNameResId(this);
        }

        // True if track info is shown or being fetched.
        boolean haveTrackInfo = false;
        // Keys must match onSaveInstanceState, including the LastBad7Html spelling; absent keys
        // read as null, false or 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");  
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = showingTrackInfo || gettingTrackInfoItem != null;
            
            trackInfoTitle = savedInstanceState.getString(
            		"TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
            		"TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
            		"TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
            		"TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
            		"TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
            		"TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
            		"TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
            		"StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and shown
        // when the broadcast arrives. Otherwise the playlist is built at once from the four
        // resource arrays and shown.
        if (!Radio26000_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Radio26000.this, 
            		R.array.Radio26000_track_types, R.array.Radio26000_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is used, unless track info is pending.
                loadPlaylistFromFile(!showingTrackInfo && !haveTrackInfo ? 86400000L : 0L);
            }
            else {
                // Uses the same settings as expandPlaylist, but loadResources fills the items
                // here, so no trip through the manager is needed.
                Playlist.PlaylistExpander builder1 = new Playlist.PlaylistExpander(this);
                builder1.storageKey = "Radio26000/radio_playlist_217442_137436_26000";
                builder1 = builder1.loadResources(this, R.array.Radio26000_track_files,
                        R.array.Radio26000_track_titles,
                        R.array.Radio26000_track_descriptions,
                        R.array.Radio26000_track_types);
                builder1.source = Playlist.PlaylistSource.AUTOMATIC;
                builder1.playbackOrder = getPlaylistMode();
                builder1.repeatMode = Playlist.RepeatMode.OFF;
                builder1.ownerClassName = getClass().getName();
                playlist = builder1.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy, the flags come from the saved state after recreation and
            // are computed only on a first start; an ongoing expansion shows the refresh progress
            // again.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(Radio26000.this, 
                		R.array.Radio26000_track_types, R.array.Radio26000_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Radio26000_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout1 = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout1, AdConfig.Placement.CONTENT);
        
        Display defaultDisplay = ((WindowManager) getSystemService(
        	Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        
        // Runs after the controls are inflated, since it tints them; -1 takes the color from the
        // toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // views. OK and cancel both clear showingTrackInfo, so the saved state no longer marks the
        // dialog as open.
        case 2: // track info
            LayoutInflater inflater = LayoutInflater.from(Radio26000.this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Radio26000.this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                		new android.content.DialogInterface.OnClickListener() {
                			@Override  
                			public void onClick(DialogInterface dialog, int which) {  
                				showingTrackInfo = false;
                			}  
                		})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        // Indeterminate wait dialog. Cancelling stops a running fetch and removes the dialog, so
        // the next showDialog(3) builds it anew; with no task running, cancelling only hides it.
        case 3: // getting track info
            ProgressDialog dialog = new ProgressDialog(Radio26000.this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With showShareAction set, the share item always shows in the action bar with its icon;
        // otherwise it is removed.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a showRefreshAction
        // call made before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	showRefreshAction();
            }
        }
        else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout, AdConfig.Placement.CONTENT);
    }

    /**
     * The fetch is cancelled with interruption allowed. The service binding was already released
     * in onStop, so only the reference is dropped here.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
   }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        // Repeat items need a playlist; without one they fall through to super.
        case R.id.repeat_mode_off:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.OFF, null);
        	}
        	else {
        		handled = false;
        	}
            break;
        case R.id.repeat_mode_single:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	}
        	else {
        		handled = false;
        	}
            break;
        case R.id.repeat_mode_all:
        	if (playlist != null) {
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	}
        	else {
        		handled = false;
        	}
            break;
        // Shuffle items apply the order but still pass the item to super, because handled stays
        // false.
        case R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        	handled = false;
            break;
        case R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
        	handled = false;
            break;
        // This menu item always answers with the no_current_track toast.
        case R.id.goto_current_track:
            Toast.makeText(Radio26000.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Saves scroll and player state, then rebuilds the playlist from the resources.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.share:
            // Prefers the service's now-playing text unless it is empty or the no_track string,
            // followed by the URI of a remote item. Without a service track, the playlist's
            // current item is described instead.
            String shareText = "";

            if (audioService != null && audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {
                    shareText += getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeNowPlaying(playlist.getCurrentItem());
            }

            // Without a track, share the app name.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, 
                	AppInfo.getAppName(this, titleResId));
            }
            Intent intent1 = new Intent(android.content.Intent.ACTION_SEND);
            intent1.setType("text/plain");
            intent1.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
            startActivity(intent1);
            break;
        // Stop needs only a service.
        case R.id.stop:
            if (audioService != null) {
                Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent2);
            }
            break;
        default:
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
    	super.onPause();        
    	// Scroll and player state are saved on every pause, so refreshPlaylistView can restore the
    	// scroll later.
    	savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: // track info
            // Runs each time dialog 2 is shown, and fills nothing unless showingTrackInfo is set
            // and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A null or empty title shows track_has_no_title.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View line = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView txt = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The artist, album, year, stream and description sections all follow one rule:
                // heading, line and text are shown when the value is non-empty, and set to GONE
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoArtist);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoAlbum);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoYear);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoShoutcast);
                        txt.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                heading = (View) trackInfoView.findViewById(R.id.description_heading);
                line = (View) trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(trackInfoDescription);
                        txt.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the pending layout, when the
                        // ScrollView knows the text's height; trackInfoScrollY comes from the
                        // saved state or is 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3: // getting track info
            // The fetch starts here from the stored item. A stream with no URI, or whose URI
            // equals lastBadHtml, gets empty info at once; other streams get a MetadataFetchTask
            // on the URI.
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask.ResultListener callback = new Radio26000ResultListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // For items that are not streams, assets are read through a file descriptor
                    // from the app's assets, and other items through a MetadataTask on the URI.
                    gettingTrackInfoItem = item;
                    TrackInfoCallback callback = new Radio26000TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            // A restored wait dialog can get here before the playlist has loaded;
                            // its folder is the page's own, the first part of its storage key.
                            String folder = playlist != null ? playlist.folder : "Radio26000";
                            // A null or empty folder leaves the path as the bare URI; otherwise
                            // the path is "folder/uri", for example "Radio26000/a.mp3" for the URI
                            // "a.mp3".
                            if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                        	// openFd throws for a missing or compressed asset; the lookup state is
                        	// then cleared and a runnable for the item is posted to the main
                        	// thread.
                        	e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio26000ShowInfoRunnable(this, item));
                            }
                        }
                    }
                    else {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // Without an item, an error runnable is posted to the main thread.
                if (handler != null) {
                    handler.post(new Radio26000ErrorRunnable(this));
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
        // Codes 1 to 3 mirror the ones passed to requestPermissions. grantResults can be empty
        // when the prompt is interrupted, which counts as denied. The pending request is cleared
        // afterwards for every code.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
	}
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the stopped state, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED expands again, and SAVED reloads the file if it is at
        // most a day old; any other status does nothing.
        if (playlistExpandable) {
            AdHelper.resetInterstitialTimer();
            PlaylistStatus status = 
            	Radio26000_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; the next onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState); 

        // Mirrors the restore in onCreate. gettingTrackInfoItem is written only when set, so its
        // absence restores null.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
        	startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Keep the setting fresh
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Binds once per start; bindRequested prevents a second bind while the first is still
        // pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls them, which keeps the registrations balanced.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET");
            filter1.addAction("com.mivorio.dev137436.app217442.SetRingtoneService.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter1);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter1 = new IntentFilter(
            		"com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter1.addAction("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter1.addAction("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter1.addAction("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter1.addAction("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter1);
            }
        }

        // On a first start the service is not bound yet, so this does nothing; onServiceConnected
        // refreshes again.
        refreshPlaybackUi();
    }

    // Updates the player controls from the audio service's broadcasts.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts while the service holds another playlist are ignored, so the controls
            // follow only this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, because valueOf throws for
                // an unknown name or null.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {
                // Stopped resets the seek bar and time, shows play, stops the blinking and blanks
                // the title unless it already shows no_track.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                }
                // Preparing shows pause at once along with the new track's title, and sets the
                // time to 0:00.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                // Playing restarts the one-second progress loop through refreshPlaybackUi.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    if (blinker != null && timeCurrentView != null) {
                        blinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows play and starts blinking the time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so their play-state marks stay
                // current.
                RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                if (adapter1 != null) {
                    adapter1.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives while the player is
                // stopped blanks the title instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev137436.app217442.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

	private void refreshPlaybackUi() {
        // Only refresh while the service plays this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            // The title is re-read from the service only when trackTitleView was cleared, which
            // onStop and playTrack do; otherwise the title set by broadcasts stays. A position of
            // -1 shows 0:00, and the progress loop starts after one second while playing.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app217442.SetRingtoneService.ERROR".equals(action)) {
            } 
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	@Override
	protected void onStop() {
		super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio26000_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbindService throws for a connection that was never bound, so it runs only once a bind
        // was requested, even one whose callback has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
		// Unregistering here pairs with the registration in onStart, so broadcasts stop reaching
		// the activity while it is not visible.
		if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts the blinking again while the player is still paused.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cached views are dropped so that the next start looks them up again and rewrites the
        // title.
        trackTitleView = null;
		seekBar = null;
        // hideRefreshAction also clears startProgressWhenReady.
        hideRefreshAction();
	}

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color and leaves the controls as they are. The
        // foreground color goes to applyTheme, where -1 selects the theme color.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.action.SAVE", null,
        		this, Radio26000_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME",
        		"Radio26000_playlist.json");
        // The intent carries only the filename, so the playlist itself is published through
        // setCurrentPlaylist before the service starts.
        Radio26000_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean abort = false;
            boolean theOneThatWePlayThese = false;
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or holds the same one as before.
                theOneThatWePlayThese = 
                	audioService != null && (audioService.getPlaylist() == null || 
                	audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                Playlist tempPlaylist = Radio26000_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    // The manager's playlist replaces this one, with repeat off and the saved
                    // playback order.
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    // The service first gets the new playlist with its place kept; then the list
                    // redraws and the playlist is saved back to its file.
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (theOneThatWePlayThese) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                // Every LOADED broadcast ends here, even one that carried no playlist.
                abort = true;
            }

            if (abort) {
				return;
			}
            if ("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be used, so the playlist is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Follows the same steps as LOADED, minus the save, and then hides the refresh
                // progress.
                theOneThatWePlayThese = 
                	audioService != null && (audioService.getPlaylist() == null || 
                	audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                Playlist tempPlaylist = Radio26000_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshPlaylistView();
                    if (theOneThatWePlayThese) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev137436.app217442.Radio26000.PlaylistManager.broadcast.ERROR".equals(action)) {
                String processStatusText = intent.getStringExtra(
                		"com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS");
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING changes the UI,
                // by hiding the refresh progress.
                PlaylistStatus progressStatus = processStatusText != null? PlaylistStatus.valueOf(
                	processStatusText) : null;
                if (progressStatus != null) {
                    switch (progressStatus) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }    
    
    /**
     * Passes a stream-info result to showTrackInfo. An error stores its value in lastBadHtml, so
     * isNewHtml refuses that value next time.
     */
    private class StreamInfoListener implements MetadataFetchTask.ResultListener {
        
        private AudioItem item;
        Radio26000 activity;

        StreamInfoListener(Radio26000 activity1, AudioItem item1) {
            activity = activity1;
            item = item1;
        }
        
        @Override
        public void onResult(ShoutcastInfo metadataOrNull) {
            activity.showTrackInfo(item, metadataOrNull);
        }

        @Override
        public void onError(String html, int code) {
            activity.lastBadHtml = html;
        }

    }
    /**
     * Shows the item's title and description, passing no stream metadata.
     */
    private class FileInfoCallback implements TrackInfoCallback {
        
        private AudioItem item;
        Radio26000 activity;

        FileInfoCallback(Radio26000 activity1, AudioItem item1) {
            activity = activity1;
            item = item1;
        }
        
        @Override
        public void onTrackInfo(TrackInfo metadataOrNull) {
            activity.showTrackInfo(item, null);
        }
        
    }
    /**
     * Shows the item with ShoutcastInfo.empty() as its stream info.
     */
    private class EmptyInfoRunnable implements Runnable {
        
        private AudioItem item;
        Radio26000 activity;

        EmptyInfoRunnable(Radio26000 activity1, AudioItem item1) {
            activity = activity1;
            item = item1;
        }
        
        @Override
        public void run() {
			activity.showTrackInfo(item, ShoutcastInfo.empty());  
        }
    }
    private class NothingSelectedRunnable implements Runnable {
        
        Radio26000 activity;

        NothingSelectedRunnable(Radio26000 activity1) {
            activity = activity1;
        }
        
        @Override
        public void run() {
	    	Toast.makeText(activity, 
	    	    R.string.error_nothing_selected, 
	        	Toast.LENGTH_LONG).show();
        }
    }
    

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's serviceRef supplies the instance; if it yields null, the null checks
            // below skip all service work.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && 
            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the playlists. A service with an empty playlist gets this one, and a
            // service holding the same playlist lends its instance so both share index and state.
            // A service busy with another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so it gets this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                } 
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service already plays this playlist; show its copy.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                    PlaylistAdapter adapter1 = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter1 != null) {
                        adapter1.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshPlaylistView, this starts a pending track whatever the service is
                // doing. If there is no playlist yet, the pending index waits for
                // refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference; only the bound flag changes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio26000_cache.dat"); 
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound turns false and pendingJob is dropped, while audioCacheService keeps its
            // reference.
            cacheBound = false;
            pendingJob = null;
        }
    };

    // Brings the cache states of the playlist's items in line with their files and the player.
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

        /**
         * Must be set before execute; doInBackground reads the activity's fields through it on a
         * worker thread.
         */
        Radio26000 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            
            boolean changed = false;
            
            // Runs only with both a playlist and a bound cache service, and the loops stop early
            // once the task is cancelled.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean keepIt = CachePrefs.isCachingEnabled();
                boolean subscribed = CachePrefs.isAutoDownloadEnabled();
                
                if (owner.audioService != null) {
                    
                    // When the service holds another playlist, the rows are compared against
                    // AudioItem.empty() instead of the playing item.
                    boolean isPlayingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist?
                        owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size(); 
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item1 = owner.playlist.getItem(i);
                        if (item1 != null) {
                            String url = item1.uri;
                            boolean isCurrentItem = item1.isSameAs(currentItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem item = owner.audioCacheService.getItem(url);
                                // A downloaded flag is cleared when its file is gone or caching is
                                // off. For example, with downloaded true, fileName "x.mp3", the
                                // file missing and caching on, exists is false, so the flag goes
                                // to false and changed is set.
                                if (item.downloaded) {
                                    boolean exists = owner.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(
                                    		owner.audioCacheService.getFilePath(item.fileName)
                                        ).exists();
                                    if (!keepIt || !exists) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // For state DOWNLOADED without the flag, the flag is set when
                                    // caching is on and the file exists; otherwise the state drops
                                    // to NONE. changed is set in both cases.
                                    boolean exists = owner.audioCacheService != null &&
                                        item.fileName != null &&
                                        item.fileName.length() > 0 &&
                                        new File(
                                    		owner.audioCacheService.getFilePath(item.fileName)
                                        ).exists();
                                    if (!keepIt || !exists) {
                                        owner.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    changed = true;
                                }
                                // The state read earlier decides the next step: queued items
                                // download when auto-download is on, and playing or streaming
                                // items that are no longer current become STOPPED.
                                CacheItem.CacheState status1 = item.state;
                                
                                // Start queued downloads
                                if (subscribed && status1 == CacheItem.CacheState.QUEUED) {
                                    if (item1.isDownloadable()){
                                        if (!item1.type.isLiveStream()) {
                                            owner.audioCacheService.download(item1.uri);
                                        }
                                    }
                                }
                                // An item that isn't the one playing any more is stopped.
                                else if (status1 == CacheItem.CacheState.PLAYING ||
                                    status1 == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentItem) {
                                        owner.audioCacheService.setItemStatus(url, 
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Update cache status for the currently-playing item
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // The current item's state follows the player whether or not it
                                // has a cache entry: STREAMING or PLAYING while playing, and
                                // PAUSED while paused.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(url, 
                                            CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(url, 
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(url, 
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and no state follows the player.
                    int size = owner.playlist.size(); 
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item1 = owner.playlist.getItem(i);
                        if (item1 != null) {
                            String url = item1.uri;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem item = owner.audioCacheService.getItem(url);
                                boolean exists = owner.audioCacheService != null &&
                                    item.fileName != null &&
                                    item.fileName.length() > 0 &&
                                    new File(
                                		owner.audioCacheService.getFilePath(item.fileName)
                                    ).exists();
                                if (item.downloaded) {
                                    if (!keepIt || !exists) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!keepIt || !exists) {
                                        owner.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        owner.audioCacheService.setDownloaded(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() &&
                changed &&
                owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
