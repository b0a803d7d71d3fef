/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending most commands as startService intents. The playlist comes from
 * Radio26003_PlaylistManager, which loads a saved JSON file or expands resource arrays and answers
 * with local broadcasts; PlaylistManagerReceiver installs the result, syncs it with the service
 * and hands it to the adapter. Playback changes come back through AudioServiceReceiver and a
 * one-second position poller, which update the buttons, time text and a blinking paused indicator.
 * Context menu actions set sounds across permission round trips, share, manage the audio cache and
 * show track info through a two-dialog flow. Binding and receivers live from onStart to onStop.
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
 * The activity is its own click listener for the control buttons, and the same instance is passed
 * three times to PlaylistAdapter in setupAdapter so row clicks and row context menus come back
 * here.
 */
public class Radio26003 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;

    /**
     * One helper instance is shared by every instance of this activity; in this class it is used
     * only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Both ids go through showDialog, onCreateDialog and onPrepareDialog. The wait dialog (3)
     * starts the metadata lookup when it is prepared, and its result is shown in the track info
     * dialog (2).
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int AUDIO_CONTEXT_RINGTONE = 1;
    /**
     * Each constant is the group id of a context menu entry; the item id of the same entry holds
     * the track index. The ringtone, notification and alarm groups are paired with request codes
     * 1, 2 and 3 when onContextItemSelected starts the permission steps.
     */
    private static final int AUDIO_CONTEXT_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_CONTEXT_ALARM_SOUND = 3;
    private static final int AUDIO_CONTEXT_SHARE = 4;
    private static final int AUDIO_CONTEXT_TRACK_INFO = 6;
    private static final int AUDIO_CONTEXT_CACHE = 11;
    private static final int AUDIO_CONTEXT_ONLY_CACHE = 12;
    private static final int AUDIO_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int AUDIO_CONTEXT_PLAY = 14;
    private static final int AUDIO_CONTEXT_PLAY_TRACK = 15;
    private static final int AUDIO_CONTEXT_PAUSE = 16;
    private static final int AUDIO_CONTEXT_STOP = 17;
    private static final int AUDIO_CONTEXT_REMOVE_FROM_CACHE = 18;
    private static final int AUDIO_CONTEXT_DELETE = 19;

    // toolbar
    private int toolbarColor;
    /**
     * Mirror of the text last given to setStatusText, kept even when the title view is missing so
     * it can be saved in the instance state and compared against the no_track string by the
     * receivers.
     */
    private String statusText;

    /**
     * Set when playbackConnection connects and cleared only in onDestroy, so every caller checks
     * it for null before use.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, cache requests are sent to
     * AudioCacheService as intents instead of direct calls.
     */
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop; the task itself checks isCancelled on each loop step.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for the track info dialog and read again in onPrepareDialog to
     * fill it and in onSaveInstanceState to read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info fields below are written by showTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate, so a recreated activity can redraw the info dialog with the same text
     * and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata the wait dialog is fetching. It is saved as "GettingTrackInfo"; when it
     * comes back on restore, onCreate loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task; the wait dialog's cancel handler and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose query gave no usable info. It is written from the lookup's
     * result listener and read by isNewBadHtml so that stream is not queried again; it survives
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Decided from the track type and file resource arrays in onCreate. It gates saving the
     * playlist in onStop and reloading or re-expanding it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by onServiceConnected and setupAdapter, which play track 0 when it is set and then
     * clear it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spin requested before the refresh menu item existed; onCreateOptionsMenu
     * replays the spin once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action; it is set when the playlist is
     * expandable and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be shown. The dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance,
     * so index and state changes are then shared by both.
     */
    Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheManager pendingDialog;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it with AppInfo.getAppNameResId, and share texts
     * use it for the app name fallback.
     */
    int appIconRes = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) of a set-as-sound action waiting on a
     * permission step; -1 means none. Together with pendingTrackIndex it carries the action across
     * the confirm dialog, the settings screen and the permission prompt.
     */
    private int permissionRequestCode = -1;
    /**
     * Track index of the pending set-as-sound action, -1 when none; it is reset together with
     * permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackSource streamType = PlaybackSource.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing another toast.
     */
    private Toast toast = null;

    private int themeColor = -0x20000001;
    private int tintedColor = -0x20000001;

    /**
     * serviceBound is set on connection; serviceBinding is set as soon as bindService is called.
     * onStop unbinds when either is set, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareVisible decides whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareVisible = false;

    /**
     * Visibility to apply on the blinker's next tick; each tick flips it.
     */
    private boolean textVisible = false;

    /**
     * Created with the activity on the main thread and used to post showTrackInfo's UI work, which
     * may be triggered from a lookup task's callback.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when none. The first of
     * onServiceConnected or setupAdapter that can act plays it, and then it is reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService, used by onStart and by playTrack when it has to bind again.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first; the paused indicator starts blinking only when the
            // service is paused on this activity's playlist.
            refreshPlaybackUi();
            if (audioService != null && isCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // combine the activity and service playlists if needed
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that is the same as this one, the
                // activity adopts the service's instance so both share the current index and
                // state. If the service's playlist is non-empty but different, nothing is handed
                // over and the service keeps playing its own.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setResumeOnLoad(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service playlist is empty or not in use
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                }
                // A requested track wins over the generic autoplay of track 0. Both markers are
                // cleared so autoplay happens only once, and the return skips the second check.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It is cleared on disconnect, together with pendingDialog.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache file is selected before the page's own cache file is loaded and merged, so
            // the merge targets the selected file.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio26003_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingDialog = null;
        }
    };

    /**
     * Each tick shows or hides the time text, which makes it blink while playback is paused;
     * stopBlinking stops the timer and forces the text visible again.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(
                                textVisible ? View.VISIBLE : View.INVISIBLE
                        );
                        textVisible = !textVisible;
                    }
                }
            }
    );

    /**
     * Polls the service's position once a second and shows it on the seek bar and time text; -1
     * means no position, shown as "0:00". The runnable reposts itself only while the service
     * reports playing, so the chain ends on pause or stop. It posts through the seek bar when
     * there is one, else through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                final int position;
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Loaded and expanded playlists always get repeat mode OFF from here, whatever repeat mode was
     * saved earlier.
     */
    private static Playlist.RepeatMode playlistRepeatOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * WRITE_SETTINGS needs a user grant only from API 23 (M); older versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone,
     * which blocks the ringtone entry and action.
     */
    private boolean hasPhone() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Null or empty paths, or an unbound cache service, give false; otherwise the cache service
     * maps the stored name to a full path and the file is checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Builds the share text, e.g. title "Song", artist "A", year "C" gives "Song (A, C)", with
     * the link appended when the item has one. Without a title it falls back to the bare URI. The
     * result is always wrapped in the listening_to string, so it is never empty even when msg is.
     */
    private String describeTrack(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // title
                msg = trackTitle;
                // add artist, album and year, if any
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String comment = audioItem.year;
                final boolean haveArtist = artist != null
                        && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveComment = comment != null
                        && comment.length() > 0;
                // The parts are joined with ", " in the order artist, album, year, and only
                // present parts appear, e.g. album "B" alone gives "Song (B)" and album "B" with
                // year "C" gives "Song (B, C)".
                if (haveArtist || haveAlbum || haveComment) {
                    msg += " (";
                    if (haveArtist) {
                        msg += artist;
                        if (haveAlbum) msg += ", " + album;
                        if (haveComment) msg += ", " + comment;
                    } else if (haveAlbum) {
                        msg += album;
                        if (haveComment) msg += ", " + comment;
                    } else if (haveComment) msg += comment;
                    msg += ")";
                }
                // add the link if there is one
                if (audioItem.isRemote()) {
                    if (msg.length() > 0) msg += " ";
                    msg += audioItem.uri;
                }
            } else {
                // no title metadata
                final String audioUri = audioItem.uri;
                if (audioUri != null && audioUri.length() > 0) {
                    msg = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * The request code and track index are stored first so the asynchronous paths (rationale
     * dialog, system prompt, onRequestPermissionsResult) can recover them. If storage access is
     * already granted, codes 1, 2 and 3 set a ringtone, notification or alarm sound at once, and
     * the pending state is cleared; any other code only clears it.
     */
    private void handleStorageAccess(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Don't have permission yet
            boolean shouldExplain = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When a rationale should be shown, the user confirms first; OK asks for the
            // permission with the stored code, while the negative button or a cancel drops the
            // pending action.
            if (shouldExplain) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Radio26003.this,
                                            new String[]{
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, // requested permissions
                                            permissionRequestCode); // requested code
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt is shown directly; the answer arrives in
                // onRequestPermissionsResult, which reads pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, // requested permissions
                        requestCode); // requested code
            }
            // Returning here keeps the pending code and index for the permission callbacks.
            return;
        }
        // Have permission
        switch (requestCode) {
        case 1:
            setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        // we've handled the call
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the age limit as given:
     * 86,400,000 ms (one day) or 0. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.action.LOAD", null,
                this, Radio26003_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio26003_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Can be called from a lookup callback, so it clears the task state at once and posts all
     * dialog work to the main-thread handler. With stream info, the title becomes the item title,
     * two line separators and the stream's song title, e.g. "Station", blank line, "Song X"; the
     * stream section lists status, current/unique listeners, peak, max and bitrate, one per line.
     */
    void showTrackInfo(final AudioItem item,
            final ShoutcastInfo shoutcastInfo) {
        // task is finished
        infoTask = null;
        pendingItem = null;
        // display metadata
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss wait dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() is a sentinel compared by identity. It is treated the
                    // same as null: no stream details section is shown.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline
                                    + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast =
                                getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                        + newline
                                        + getString(R.string.metadata_current_listeners,
                                                shoutcastInfo.currentListeners,
                                                shoutcastInfo.uniqueListeners)
                                        + newline
                                        + getString(R.string.metadata_peak_listeners,
                                                shoutcastInfo.peakListeners)
                                        + newline
                                        + getString(R.string.metadata_max_listeners,
                                                shoutcastInfo.maxListeners)
                                        + newline
                                        + getString(R.string.metadata_bitrate,
                                                shoutcastInfo.bitrate);
                    }
                    // Only title, stream details and description are filled here; artist, album
                    // and year are blanked so onPrepareDialog hides those sections, and the scroll
                    // offset starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the order to the activity's playlist and to the service's playlist, which may be the
     * same object, and stores it as "PLAYLIST_MODE" under the enum name so getPlaylistMode can
     * read it back with valueOf. commit writes synchronously. A null or empty msg, as the options
     * menu passes, shows no toast.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String msg) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
        }
        // get service playlist (what's currently playing/paused)
        final Playlist servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;
        }
        // persist toggle
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // inform user if needed
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The service gets the mode through its setter, the activity's playlist gets it directly, and
     * the mode's name is stored as "REPEAT_MODE"; a toast follows only when msg is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // tell audio service to set repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        // make sure playlist is updated too
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // persist as app setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // inform user if needed
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * The same listener handles both buttons, so callers switch on which; a back press or outside
     * touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                // set cancel handler
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing this
     * activity's playlist, so another playlist playing still shows play here. Both buttons are
     * looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isCurrentPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null URI or for the URI remembered as having no stream info, so only new streams
     * are queried.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending action, then asks the user to open the system write-settings screen for
     * this package. That screen is started with request code 50, and onActivityResult continues
     * the action on return; the negative button or a cancel drops it.
     */
    private void requestWriteSettingsPermission(final int requestCode,
            final int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        final String msg = getString(
                R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    final Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev137436.app217442"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // matches the loaded playlist to what the service is playing
    private void syncServicePlaylist(Playlist loaded) {
        // When the service already plays the same playlist, its current track is carried over to
        // the loaded copy. The service's index is kept if it still points at the service's current
        // item; otherwise the item is searched for in the loaded list, first as an item and then
        // by URI. No current item gives -1, and an index that is not valid leaves the loaded index
        // as it was.
        if (audioService != null && loaded != null) {
            Playlist playing = audioService.getPlaylist();
            if (playing != null) {
                Playlist.prepare();
                if (!playing.matches((Object) playlist)) {
                    // A service playing a different playlist keeps it: the method returns before
                    // the hand-over below.
                    if (!playing.isSamePlaylist(loaded)) return;
                    int currentIndex = playing.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playing.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loaded.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(currentIndex)) loaded.setCurrentIndex(currentIndex);
                }
                // The loaded playlist takes the service's playback state before it is handed over;
                // the hand-over also happens when the service had no playlist at all.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored, and the toast is created once and then reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means to take the primary color of the toolbar theme attribute; if that theme
     * cannot be resolved, the previous themeColor stays. tintedColor is the theme's secondary
     * color with themeColor as the fallback. The play, pause and stop icons and the title and time
     * texts are then tinted with themeColor.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        tintedColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintedColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(themeColor);
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(themeColor);
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone for ringtones; each failure shows a long toast and stops. On success the
     * item, playlist folder and sound type go to SetRingtoneService. soundTypeName throws for
     * other types, so only the three RingtoneManager types may be passed.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily, since onStop clears the cached reference.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The playlist index is set first so the service receives the right track. Nothing else
     * happens unless the adapter has a row at the index and the service exists. The cached title
     * view is dropped so the next refreshPlaybackUi rewrites the status text. When unbound, the
     * same play intent is used to bind, and onServiceConnected refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeOnLoad(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The text is stored even when no title view exists, so it can still be saved and restored.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds an empty playlist description (storage key, automatic source, saved shuffle order,
     * repeat OFF, owner class) and places it in the manager through a static setter before sending
     * EXPAND. The manager gets the resource array ids for files, titles, descriptions and types,
     * plus the file name and a request to save after expanding. The refresh spin runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio26003_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Radio26003/radio_playlist_217442_137436_26003";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playbackOrder = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio26003_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio26003_track_files);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio26003_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio26003_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio26003_track_types);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio26003_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * The adapter is created once and afterwards only gets the new playlist. The list scrolls back
     * to the "listIndex" saved by savePlaylistPosition in the activity's private preferences.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio26003));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Autoplay runs only when the service is stopped, or paused on another playlist; a playing
        // service is never interrupted, and a paused copy of this playlist is left paused. E.g.
        // autoPlayTrack 2 while the service is paused on this playlist plays nothing, but the
        // marker is still reset to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preference file, mode 0 (private), which holds the shuffle and repeat settings; list
     * position is stored separately in getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", 0);
    }

    /**
     * The order saved as "PLAYLIST_MODE" comes first; without one, the playlist's order, then the
     * service's.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException for a name that is not an enum constant;
        // setShuffleMode stores only mode.name() values.
        Playlist.PlaybackOrder mode = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.playbackOrder;
            }
            if (audioService != null) {
                return audioService.getPlaybackOrder();
            }
            // SEQUENTIAL is used only when there is no saved order, playlist or service.
            mode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's player state name and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * False when the service or the playlist is missing. This check decides whether service
     * broadcasts are acted on and whether prev and next go to the service or only move the
     * activity's own index.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Only acts once the time view is known, and forces it visible so the blinker never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * With the refresh item present its action view is expanded to show progress; otherwise the
     * request is kept in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshSpin() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Only acts while the service plays this activity's playlist. The status text is rewritten
     * only when the cached title view is null, e.g. right after playTrack or onStop clear it.
     * While playing, the one-second poller is scheduled; the buttons always follow isPlaying.
     */
    private void refreshPlaybackUi() {
        // check playback state
        if (audioService != null && isCurrentPlaylist()) {
            // playing or paused?
            if (audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                final int position = audioService.getCurrentPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // set button states
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before SAVE is sent; the
     * manager answers with PLAYLIST_SAVED or an ERROR broadcast.
     */
    void savePlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.action.SAVE", null, this,
                Radio26003_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME", "Radio26003_playlist.json");
        Radio26003_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as -1 for a row without a position, are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        // check for invalid index
        if (trackIndex < 0) return;
        // set track index and start playing
        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries carry the track index as item id and the action as group id, which
     * onContextItemSelected reads back. Nothing is added for an invalid index. A row without an
     * item gets the generic header and no track info entry; the ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_CONTEXT_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // add ringtone, notification, alarm sound options
            if (ringtoneAllowed && hasPhone()) {
                menu.add(AUDIO_CONTEXT_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(AUDIO_CONTEXT_NOTIFICATION_SOUND, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(AUDIO_CONTEXT_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            // add share to context menu
            if (shareAllowed) {
                menu.add(AUDIO_CONTEXT_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio26003_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. The permission is checked again
     * with canWriteSettings instead of trusting resultCode; when it is granted and an action is
     * pending, the storage step follows, otherwise the pending action is dropped. The superclass
     * still sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // request code from requestWriteSettingsPermission
        if (requestCode == 50) {
            // returning from settings
            if (canWriteSettings()) {
                // now can write settings
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStorageAccess(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // call superclass method
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // get clicked view
        if (v == null) return;
        // Play hands the playlist to the service and starts it at the playlist's current index, or
        // 0 without a playlist. Prev and next go to the service only when it plays this playlist;
        // otherwise they move the activity's own index and redraw the list without starting
        // playback.
        int id = v.getId();
        // handle click
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // tell service to play, in service context
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // tell service to pause, in service context
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // tell service to stop, in service context
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                // tell service to move to previous, in service context
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // no service, call from activity
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                // tell service to move to next, in service context
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // no service, call from activity
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the effective order, so a saved
            // SHUFFLE preference turns shuffle off.
            Playlist.PlaybackOrder mode = getPlaylistMode();
            if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, read from the activity's
            // playlist (OFF without one), and each step shows a toast.
            Playlist.RepeatMode rpt = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (rpt) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                return;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                return;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                return;

            default:
                return;
            }
        }
    }

    /**
     * The item id carries the track index and the group id carries the action, as set in
     * onCreateItemContextMenu. An id of -1, or an unknown group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
            // The item is only remembered here and the wait dialog is shown; preparing that dialog
            // starts the lookup.
            case AUDIO_CONTEXT_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The request code (1, 2 or 3) travels through both permission steps: write settings
            // first when needed, then storage access in handleStorageAccess.
            case AUDIO_CONTEXT_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStorageAccess(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case AUDIO_CONTEXT_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStorageAccess(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case AUDIO_CONTEXT_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStorageAccess(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            // The text from describeTrack is sent as a plain text ACTION_SEND to startActivity; a
            // missing playlist or item shows a toast instead.
            case AUDIO_CONTEXT_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String msg = describeTrack(audioItem);
                            // if there is no info, create generic message
                            if (msg.length() == 0) {
                                final String appName = AppInfo.getAppName(this, appIconRes);
                                msg = getString(R.string.listening_to,
                                        appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    // start chooser if there's an intent
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Only downloadable, non-live items are cached. The PLAY intent for AudioService
            // carries the track index, player type 3, playlist id, manager prefix, title and a
            // nested intent that reloads the playlist file, so playback can start after the
            // download without this activity. Each PendingIntent gets its own request code from
            // RequestCodeGenerator so the two are kept apart.
            case AUDIO_CONTEXT_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // construct intent
                        final int requestCode = RequestCodeGenerator.nextId();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        // the autoplay track intent
                        Intent playIntent = new Intent(
                                "com.mivorio.dev137436.app217442.audio.action.PLAY", null, this,
                                AudioService.class);
                        // set track index and player type
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                        if (pl != null)
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_ID", pl.id);
                        // save name of playlist manager
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio26003_PlaylistManager.getActionPrefix());
                        // if there's a title, save that too
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.TITLE", title);
                        // create an intent to load the playlist
                        Intent load = Radio26003_PlaylistManager
                                .createLoadIntent(this, "Radio26003_playlist.json");
                        // add it to the play intent as a pending intent
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        RequestCodeGenerator.nextId(), load, PendingIntent.FLAG_IMMUTABLE));
                        // make pending intent
                        PendingIntent pendingPlay = PendingIntent.getService(this,
                                requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // if null, failed
                        if (pendingPlay == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly; otherwise a DOWNLOAD
                        // intent carries the URI, AUTOPLAY true and the play PendingIntent.
                        if (audioCacheService != null) {
                            // bound, use it
                            audioCacheService.startDownload(audioItem.uri, false,
                                    true, pendingPlay);
                        } else {
                            // cache service not bound, pass request to it
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev137436.app217442.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev137436.app217442.extra.AUTOPLAY", true);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT",
                                    pendingPlay);
                            startService(cacheIntent);
                        }
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Same download path as above, but with autoplay off and no play intent.
            case AUDIO_CONTEXT_ONLY_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // bound, start download
                            audioCacheService.download(audioItem.uri);
                        } else {
                            // cache service not bound, pass request to it
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev137436.app217442.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        // finished processing
                        return true;
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the case falls through to the
            // final return true.
            case AUDIO_CONTEXT_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case AUDIO_CONTEXT_PLAY:
            case AUDIO_CONTEXT_PLAY_TRACK:
                // set track index and start playing
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case AUDIO_CONTEXT_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumeOnLoad(false);
                        // tell service to pause, in service context
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case AUDIO_CONTEXT_STOP:
                if (audioService != null && playlist != null) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumeOnLoad(false);
                        // tell service to stop, in service context
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            // If the row is the track now playing, playback is stopped before its cache progress
            // is reset to 0; other rows only get the reset, which needs a bound cache service. The
            // list is redrawn so the row shows the change.
            case AUDIO_CONTEXT_REMOVE_FROM_CACHE:
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (same && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setResumeOnLoad(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(index), 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(index), 0);
                        playlistChanged = true;
                    }
                    // check for playlist change
                    if (playlistChanged) {
                        // have adapter update the list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // A bound cache service deletes the file directly; otherwise a DELETE intent with the
            // URI is sent.
            case AUDIO_CONTEXT_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            // cache service not bound, pass request to it
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev137436.app217442.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev137436.app217442.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            // Handled groups that reach a break also end here and report the item as handled, even
            // when nothing was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio26003_activity_title);
        // The controls layout is inflated into the stub; with NO_ID as inflated id the inflated
        // root keeps its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                // failed
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired to onClick here.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appIconRes == -1) appIconRes = AppInfo.getAppNameResId(this);
        // Without saved state, and on a normal restore, the saved playlist may be up to 24 * 60 *
        // 60 * 1000 = 86,400,000 ms (one day) old; a restore with a pending lookup or an open info
        // dialog uses 0.
        int loadMaxAgeMs = 0; // max age of saved data to use
        // restore state if we have it
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key names must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            loadMaxAgeMs =  (pendingItem != null || showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setStatusText(statusText);
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                    .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }
        else loadMaxAgeMs = 24 * 60 * 60 * 1000;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable playlist is loaded from its file
        // (with the refresh action enabled), while a fixed one is built from the resource arrays
        // and shown at once. If a load is already running, the activity waits for its broadcast
        // and resumes the spin when the manager is expanding.
        if (!Radio26003_PlaylistManager.isLoading(this)) {
            // try loading it from resources
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio26003_track_types,
                    R.array.Radio26003_track_files
            );
            if (playlistExpandable) {
                // have playlist, need to load it from a file
                needRefreshAction = true;
                // load playlist if it has expired
                startPlaylistLoad(loadMaxAgeMs);
            } else {
                // create a playlist expander
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Radio26003/radio_playlist_217442_137436_26003";
                expander = expander.loadResources(this, R.array.Radio26003_track_files,
                        R.array.Radio26003_track_titles,
                        R.array.Radio26003_track_descriptions,
                        R.array.Radio26003_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                setupAdapter();
            }
        } else {
            // playlist manager is loading it
            if (savedInstanceState == null) {
                // The chained assignment gives the refresh action and the expandable flag the same
                // value.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio26003_track_types,
                        R.array.Radio26003_track_files
                );
            }
            // refreshing the playlist?
            if (Radio26003_PlaylistManager.isExpanding(this)) startRefreshSpin();
        }
        // allow volume control to set stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.Placement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 asks applyToolbarTheme to derive the color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it; OK or cancel
        // clears showingTrackInfo so the dialog is not brought back after recreation.
        case DIALOG_TRACK_INFO:
            final LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                            // add ok handler
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        // The wait dialog is indeterminate; cancelling it stops a running lookup, forgets the item
        // and removes the dialog so it is built fresh next time.
        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return dialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Share stays only when shareVisible is set, and refresh only when needRefreshAction is set. A
     * spin requested before the menu existed is replayed once refreshMenuItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpin();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout, AdConfig.Placement.CONTENT);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items left with handled false are also passed to the superclass: the two shuffle items after
     * setting the order, the repeat items when there is no playlist, and any unknown id.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlaybackOrder mode;
        Playlist.RepeatMode rpt;
        String msg;
        // handle click
        boolean handled = true;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_off:
            mode = Playlist.PlaybackOrder.SEQUENTIAL;
            setShuffleMode(mode, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            mode = Playlist.PlaybackOrder.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                rpt = Playlist.RepeatMode.OFF;
                setRepeatMode(rpt, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                rpt = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(rpt, null);
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                rpt = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(rpt, null);
            } else {
                handled = false;
            }
            break;

        // The list position is saved before expanding, so setupAdapter can scroll back to it when
        // the expanded playlist arrives.
        case R.id.refresh:
            savePlaylistPosition();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            break;

        case R.id.stop:
            if (audioService != null) {
                // tell service to stop, in service context
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // With a service track, the now-playing text (unless it is the no_track placeholder) is
        // wrapped in listening_to, and a remote item's URI is appended after a space; otherwise
        // the playlist's current item is described. An empty result falls back to listening_to
        // with the app name.
        case R.id.share:
            msg = "";
            if (audioService != null && audioService.hasTrack()) {
                final String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, title);
                }
                AudioItem item2 = audioService.getCurrentItem();
                boolean hasLink = item2 != null && item2.isRemote();
                if (hasLink) {
                    if (msg.length() > 0)
                        msg += " ";
                    msg += item2.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
            }
            if (msg.length() == 0) {
                final String appName = AppInfo.getAppName(this, appIconRes);
                msg = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            break;

        default:
            handled = false;
            break;
        }
        // check for unhandled case
        if (!handled) {
            boolean ret = super.onOptionsItemSelected(item);
            return ret;
        }
        return true;
    }

    /**
     * The list position and playback state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        // Each section (artist, album, year, stream details, description) shows its heading,
        // divider and text only when its field is non-empty, and hides all three otherwise. A
        // missing title shows the track_has_no_title string. The description's scroll offset is
        // restored in a post so it runs after layout.
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }
                // artist
                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                // album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                // year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                // shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                // description
                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText
                                .setVisibility(View.VISIBLE);
                        // restore the scroll position
                        final ScrollView scroll = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // The lookup is started here, not in onContextItemSelected, so the wait dialog is showing
        // before any task begins. Live streams get a Shoutcast query, unless this stream already
        // gave no metadata. Assets are read through a file descriptor, prefixed with the playlist
        // folder when there is one. Other URIs go through MetadataTask. Every path ends in
        // showTrackInfo (or its tag version Radio26003TrackInfoCallback) or in dismissing the
        // dialog.
        case DIALOG_GETTING_TRACK_INFO:
            // A live stream is queried only if it has not already given no metadata; a repeated
            // bad stream goes straight to showTrackInfo with the empty sentinel.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                    // no usable metadata, don't query this stream again
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        // no point in retrying
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    break;
                }
                pendingItem = item;
                // asset or URL
                TrackInfoCallback listener = new Radio26003TrackInfoCallback(this, item);
                // check playlist for folder to allow reading asset metadata
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        // A restored wait dialog can get here before the playlist has loaded;
                        // its folder is the page's own, the first part of its storage key.
                        final String folder = playlist != null ? playlist.folder : "Radio26003";
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        // openFd throws FileNotFoundException, an IOException, for a missing or
                        // compressed asset. The catch clears the task and shows the dialog with
                        // only title and description.
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        task.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                } else {
                    MetadataTask task = new MetadataTask(listener);
                    infoTask = task;
                    task.execute(item.uri);
                }
            } else {
                // Without a pending item, e.g. after a restore that saved none, the wait dialog is
                // just removed.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dismiss wait dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 come from handleStorageAccess and use the track index stored there. An
     * empty result array means the request was interrupted and nothing is set. The pending state
     * is cleared for every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // always reset permission data
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed: EXPANDED status re-expands from resources, SAVED
     * reloads the file with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetInterstitialTimer();
            PlaylistStatus status = Radio26003_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // refresh playlist
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // load saved playlist
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when present, and the scroll offset is read live from the
     * open dialog's scroll view. The keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        if (pendingItem != null) {
            outstate.putParcelable("GettingTrackInfo", pendingItem);
        }
        outstate.putString("LastBad7Html", lastBadHtml);
        outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outstate.putString("TrackInfoTitle", trackInfoTitle);
        outstate.putString("TrackInfoAlbum", trackInfoAlbum);
        outstate.putString("TrackInfoArtist", trackInfoArtist);
        outstate.putString("TrackInfoYear", trackInfoYear);
        outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outstate.putString("TrackInfoDescription", trackInfoDescription);
        outstate.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outstate.putBoolean("NeedRefreshAction", needRefreshAction);
        outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outstate.putString("StatusText", statusText);
    }

    /**
     * Binding uses the START action with player type 3, and serviceBinding prevents a second bind
     * while one is pending. Each receiver is registered on the local broadcast manager only when
     * its field is null; onStop unregisters it and nulls the field, so every onStart registers it
     * again. refreshPlaybackUi does nothing until the service has connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlaybackSource(this);
        // bind playback service
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, this.playbackConnection,
                    BIND_AUTO_CREATE);
        }
        // register for broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev137436.app217442.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving one. The service is
     * unbound even if the bind has not completed, and all three receivers are unregistered. Cached
     * views are dropped so they are looked up again after the next start, and the refresh spin
     * stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // save playlist
        if (playlistExpandable && !Radio26003_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind playback service
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // unregister broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        stopBlinking();
        // cleanup
        trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpin();
    }

    /**
     * A vibrant color of -1 leaves the controls background as it is; the text color goes to
     * applyToolbarTheme, where -1 means to derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies the audio_main layout through the no-argument override of the superclass.
     */
    @Override
    protected void setContentView() {
        int layoutResource = R.layout.audio_main;
        setContentView(layoutResource);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app217442.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the playlist from the manager's
     * static holder, force repeat OFF and the saved shuffle order, sync it with the service and
     * rebind the adapter. Only LOADED saves it again and restarts the paused blinker; EXPANDED
     * stops the spin. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING status
     * stops the spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // is the service playing this playlist, or nothing?
                boolean playlistsMatch = false;
                // The match is checked before playlist is replaced: the service counts as matching
                // when it has no playlist or plays the old copy, and only then is the new copy
                // handed to it again.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistsMatch = true;
                }
                final Playlist.RepeatMode repeatMode = playlistRepeatOff();
                final Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                Playlist loaded = Radio26003_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    // update adapter to show loaded playlist
                    setupAdapter();
                    // make sure loaded playlist gets saved
                    savePlaylist();
                    // re-set the playlist, if needed
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // ensure playback ui is synced with service state
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // not loaded, start refresh
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsMatch = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistsMatch = true;
                }
                Playlist.RepeatMode repeatMode = playlistRepeatOff();
                Playlist.PlaybackOrder shuffleMode = getPlaylistMode();
                // No save is requested here; the expand intent already asked for one with
                // SAVE_AFTER_EXPANDING.
                Playlist loaded = Radio26003_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist(playlist);
                    // update adapter to show loaded playlist
                    setupAdapter();
                    // re-set the playlist, if needed
                    if (playlistsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpin();
                return;
            }
            // Only ERROR broadcasts pass this test. The status name is parsed with valueOf, which
            // throws for a name that is not a PlaylistStatus constant.
            if (!"com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app217442.Radio26003.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusType = intent
                        .getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS");
                if (statusType != null) {
                    PlaylistStatus statusValue = PlaylistStatus
                            .valueOf(statusType);
                    switch (statusValue) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshSpin();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every service broadcast is ignored unless the service plays this activity's playlist.
     * STATE_CHANGED updates buttons, blinking and progress, then redraws the list so rows show the
     * new state. POSITION_CHANGED moves the seek bar and time, NOW_PLAYING_TEXT_CHANGED sets the
     * status text, ERROR shows the error message, and TRACK_CHANGED matches none of the branches.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause at once and resets the progress display to 0 and
                    // "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped blanks the status text unless it already shows the no_track
                    // placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    // Playing goes through refreshPlaybackUi, which also schedules the position
                    // poller.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT");
                // Use an empty string if we're stopped, o/w use the value received
                if (msg != null && msg.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                } else {
                    msg = getString(R.string.no_track);
                }
                setStatusText(msg);
                return;
            }
            if (!"com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app217442.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background reconciliation of the cache service's records with the files on disk and with
     * playback state, for every item of the activity's playlist. activity must be set before
     * execute, since doInBackground dereferences it; the loop checks isCancelled on each item so
     * onStop's cancel ends it early. It returns whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio26003 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            final Playlist pl = activity.playlist;
            boolean changed = false;
            if (pl != null && activity.audioCacheService != null) {
                final AudioCacheService service = activity.audioCacheService;
                // get current cache prefs
                final boolean cacheable = CachePrefs.isCachingEnabled();
                final boolean streamable = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final AudioService as = activity.audioService;
                    boolean same = activity.playlist.isSamePlaylist(as.getPlaylist());
                    // When the service plays another playlist, the empty item stands for no
                    // current track, so no row is treated as current.
                    AudioItem ai = same ? as.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean currentTrack = item.isSameAs(ai);
                            if (service.hasItem(uri)) {
                                final CacheItem cacheItem = service.getItem(uri);
                                // A record flagged downloaded keeps the flag only while caching is
                                // enabled and its file exists. A record in state DOWNLOADED
                                // without the flag gets the flag if the file exists, or is reset
                                // to NONE.
                                if (cacheItem.downloaded) {
                                    // for persistent cache items, check the file only
                                    if (!(cacheable && activity.cachedFileExists(cacheItem.fileName))) {
                                        service.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheable && activity.cachedFileExists(cacheItem.fileName)) {
                                        service.setDownloaded(uri, true);
                                    } else {
                                        service.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items start
                                // downloading. Any row still marked PLAYING or STREAMING that is
                                // not the service's current track is set to STOPPED.
                                if (streamable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        service.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!same || !currentTrack)) {
                                    service.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // fix play state of current track
                            if (same && currentTrack) {
                                CacheItem.CacheState playState;
                                if (as.isPlaying()) {
                                    playState = as.isStreaming() ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!as.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the file reconciliation runs, with the same
                    // rules as above.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (service.hasItem(uri)) {
                                final CacheItem cacheItem = service.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cacheable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    service.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheable && activity.cachedFileExists(cacheItem.fileName)) {
                                        service.setDownloaded(uri, true);
                                    } else {
                                        service.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
