/*
 * Drives a radio playlist screen: it lists the tracks of one playlist in a RecyclerView and
 * controls playback through a bound AudioService, sending it play, pause, stop, previous and next
 * requests as service intents. The playlist comes from Radio26005_PlaylistManager, which loads,
 * expands or saves it on request and answers with local broadcasts handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver turns player broadcasts into title, time and
 * button updates. The playlist field is shared with the player: when both describe the same list,
 * the activity adopts the player's instance, and shuffle and repeat choices are written to both
 * and to shared preferences. The row context menu offers track info dialogs, setting a track as
 * ringtone, notification or alarm sound after permission checks, sharing, and cache downloads. The
 * player is bound and the three receivers registered in onStart, and all of them are released in
 * onStop.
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
 * Acts as its own click listener for the transport buttons and as the adapter's listener for row
 * taps and row context menus, so onClick, onItemClick and onCreateItemContextMenu all lead back
 * into playTrack or into intents sent to the player and cache services.
 */
public class Radio26005 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Request types for setAsSound. setAsSound also passes the type as the permission request
     * code, so these values must stay equal to REQUEST_PERMISSION_RINGTONE, _NOTIFICATION and
     * _ALARM, which onRequestPermissionsResult switches on.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the stored sound
     * request when a result with this code comes back.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for context-menu entries: each entry's group id names the action and its item id
     * carries the row position, and onContextItemSelected reads both back with getGroupId and
     * getItemId.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_GET_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_WHEN_DOWNLOADED = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_STREAM_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_REPEAT_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE_DOWNLOADED = 19;

    /**
     * Permission request codes checked in onRequestPermissionsResult; their values match the
     * REQUEST_ types because setAsSound uses the type as the request code.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;

    /**
     * Managed dialog ids: DIALOG_GETTING_TRACK_INFO shows a spinner while onPrepareDialog fetches
     * details for pendingItem, and DIALOG_TRACK_INFO then shows what was found.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean enabled = true;
    private static MivorioActivity.ActivityHelper activityHelper =
            new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, read from its ScrollView in onSaveInstanceState and
     * applied again in onPrepareDialog; it is reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the track info dialog. They live in fields and in the saved bundle so a
     * dialog recreated after rotation shows the same content; a null or empty value hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, null when no fetch is running. It is saved as a Parcelable
     * so a wait dialog restored after rotation can start the fetch again.
     */
    AudioItem pendingItem;
    TrackInfoTask currentInfoTask;
    /**
     * Stream URI for which no metadata fetch is started; isNewHtml compares against it. Being
     * volatile, a write from any thread is seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource playlist has to be expanded by Radio26005_PlaylistManager; it decides
     * whether onCreate loads the JSON file, whether onRestart refreshes and whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner once refreshMenuItem is found, and the flag survives
     * rotation in the bundle.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh entry stays in the options menu; onCreateOptionsMenu removes the entry
     * when this is false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheManager cacheManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int accentColor = -1;
    /**
     * Sound request waiting for a permission or settings answer; -1 in both fields means none.
     * Each path that completes or abandons the request resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    private PlaybackSource playerType = PlaybackSource.STREAM;
    private Toast toast = null;
    private int iconColor = 0xDFFFFFFF;
    private int textColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuShown = false;
    private boolean titleVisible = false;
    /**
     * A Handler created without a Looper argument uses the thread that constructs the activity, so
     * runnables posted from fetch callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; onServiceConnected
     * or setupList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Brings title, time and buttons up to the player's current state, and restarts the
            // blinking time when this page's playlist is paused in the player.
            showsCurrentTime();
            refreshPlaybackUi();
            if(audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. If the player holds a non-empty list describing the
            // same playlist, the activity adopts the player's instance so both share one current
            // index and state, and the adapter is pointed at it. If the player holds none or an
            // empty one, it receives this page's playlist. A different non-empty list in the
            // player is left in place.
            if(playlist != null && audioService != null) {
                Playlist playerPlaylist = audioService.getPlaylist();
                if(playerPlaylist != null && playerPlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(playerPlaylist)) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setResumeOnLoad(isCacheSupported());
                        isCacheSupported();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(playerPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(isCacheSupported());
                }
                isCacheSupported();
                // A pending track from the launching intent wins over autoPlayFirst, and both
                // flags are cleared so the play happens only once; playTrack also hands this
                // page's playlist to the player.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is stored, told to use audio_cache.dat through selectFile, and
     * then asked to load and merge this page's cache file; on disconnect the cache fields are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio26005_cache.dat");
            isCacheSupported();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheManager = null;
            isCacheSupported();
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, which makes a paused
     * track's time blink; stopBlinking stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Shows the position once and reposts itself every 1000 ms while the player reports playing,
     * so the ticker ends by itself after pause or stop. A position of -1 means the player has
     * none, and 0:00 is shown.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                // With a seek bar the progress moves as well and the repost goes through the seek
                // bar; without one only the time text is updated and the time view does the
                // reposting.
                if(seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio26005.this.progressRunnable, 1000L);
                    }
                    return;
                }
                showsCurrentTime();
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    setCurrentTime(formatTime(pos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio26005.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. A title gets the non-empty artist, album and year in
     * brackets, in that order and comma separated: title Song with artist A and album B gives Song
     * (A, B). Remote items add a space and their URI. Without a title the URI alone is used, and a
     * null item gives an empty value. The result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    StringBuilder titleBuilder = new StringBuilder();
                    titleBuilder.append(title);
                    titleBuilder.append(" (");
                    if(hasArtist) {
                        titleBuilder.append(artist);
                        if(hasAlbum)
                            titleBuilder.append(", ").append(album);
                        if(hasYear)
                            titleBuilder.append(", ").append(year);
                    } else if(hasAlbum) {
                        titleBuilder.append(album);
                        if(hasYear)
                            titleBuilder.append(", ").append(year);
                    } else if(hasYear) {
                        titleBuilder.append(year);
                    }
                    titleBuilder.append(")");
                    title = titleBuilder.toString();
                }
                if(item.isRemote())
                    title += (title.length() > 0 ? (" " + item.uri) : item.uri);
                nowPlaying = title;
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs a ringtone, notification or alarm request for one row once storage write access is
     * held. Without it, either the rationale dialog is shown, whose OK button requests the
     * permission with pendingRequestType as the code, or the permission is requested at once; the
     * answer arrives in onRequestPermissionsResult, so this call returns with the request still
     * pending. With access, the type is mapped to its RingtoneManager constant and the pending
     * request is cleared.
     */
    private void setAsSound(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRationaleMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio26005.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            // Cancel, or any button other than OK, abandons the request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                };
                showConfirmDialog(permissionRationaleMessage, actionListener, cancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            return;
        }
        // A type other than the three requests does nothing here but still clears the pending
        // request below.
        switch(type) {
            case REQUEST_RINGTONE:
                setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION:
                setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM:
                setAudioAs(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Asks Radio26005_PlaylistManager to load the saved JSON playlist, passing maxMillis as its
     * maximum age: onCreate passes 86400000 ms, one day, or 0 when a track info dialog is being
     * restored. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.action.LOAD",
                null, this, Radio26005_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME",
                "Radio26005_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxMillis);
        startService(intent);
    }

    /**
     * Shows info for a stream item. The pending task and item are cleared at once, so
     * onSaveInstanceState no longer saves a fetch to restart; the dialog work is posted to the
     * handler and runs on the UI thread whatever thread calls this, removing the wait dialog,
     * filling the fields through setTrackInfo and opening the info dialog at scroll 0.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        currentInfoTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a playback order to this page's playlist and to the player's playlist, which may be
     * the same instance, stores the enum name under PLAYLIST_MODE, which getPlaylistMode reads
     * first, and shows a toast only for a non-empty description; the options menu passes null and
     * stays silent.
     */
    private void setShuffleMode(Playlist.PlaybackOrder mode, String description) {
        if (playlist != null)
            playlist.playbackOrder = mode;
        Playlist audioPlaylist = audioService == null ? null
                : audioService.getPlaylist();
        if (audioPlaylist != null)
            audioPlaylist.playbackOrder = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Sets the repeat mode on the player through its own setter and on this page's playlist,
     * stores the enum name under REPEAT_MODE and toasts a non-empty description. commit writes
     * synchronously, so the value is stored before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Fills the dialog fields for a stream. With metadata other than the instance
     * ShoutcastInfo.empty() returns, a non-empty song title is added below the item title after
     * two line breaks, and the stream section gets five lines: online or offline status, current
     * and unique listeners, peak, maximum and bitrate. Otherwise the title is the item's own and
     * the stream section is empty. Artist, album and year are always blanked, so onPrepareDialog
     * hides those sections.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo metadata) {
        String shoutcast;
        if(metadata != null && metadata != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle()
                    : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share actionListener, which tells them apart by its which argument, and
     * cancelListener covers a dialog cancelled without a button, so every caller clears its
     * pending state in both listeners.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows play or pause, never both. Playing counts only when the player holds this page's
     * playlist, so playback from another list leaves the play button showing. The buttons are
     * looked up the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean showsDuration() {
        return false;
    }

    /**
     * True only when the cache service is connected, the name is non-empty and the file at the
     * path the cache service gives for it exists on disk; CacheSyncTask uses it to check download
     * records.
     */
    private boolean isCachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Stores the pending request and asks the user to open the system write-settings screen for
     * this package. On OK that screen is started with REQUEST_WRITE_SETTINGS and onActivityResult
     * re-enters setAsSound if the grant was given; Cancel or a cancelled dialog clears the
     * request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingRequestIndex = index;
        String permissionRationaleMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev137436.app217442"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        };
        showConfirmDialog(permissionRationaleMessage, actionListener, cancelListener);
    }

    // Hands the freshly loaded playlist to the player, keeping the player's current track selected.
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepare();
                // Callers assign newPlaylist to the playlist field before this call, so this asks
                // whether the player already holds that list. If it does not, the player's list is
                // replaced only when it describes the same playlist as newPlaylist, and its
                // current track is then carried over; otherwise the method returns and the player
                // keeps its list.
                if (!playerPlaylist.matches((Object) playlist)) {
                    if (!playerPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The player's index is kept while its item is still the one playing;
                    // otherwise the playing item is looked up in newPlaylist, first as an item,
                    // then by URI. If the player sits at index 2 but plays a track that is index 5
                    // in newPlaylist, 5 is selected. An index of -1 or out of range leaves
                    // newPlaylist's selection unchanged.
                    int index = playerPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied whenever the player had a list, including when that
                // list already matched.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the previous one; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private static boolean showsCurrentTime() {
        return true;
    }

    /**
     * A monoColor of -1 asks for the toolbar theme's primary color; if no toolbar theme resolves,
     * iconColor keeps its previous value, at first 0xDFFFFFFF. textColor takes the theme's
     * secondary color when the theme resolves and equals iconColor otherwise. The play, pause and
     * stop icons are tinted with SRC_IN and the title and time texts take iconColor.
     */
    private void applyToolbarColors(int monoColor) {
        if(monoColor == -1) {
            int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                monoColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                iconColor = monoColor;
            }
        } else {
            iconColor = monoColor;
        }
        textColor = iconColor;
        int themeId = ThemeUtils.resolveToolbarTheme(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            textColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), iconColor);
        }
        ImageView img = (ImageView)findViewById(R.id.play);
        if(img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if(img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView txt = (TextView)findViewById(R.id.track_title);
        if(txt != null)
            txt.setTextColor(iconColor);
        txt = (TextView)findViewById(R.id.time_current);
        if(txt != null)
            txt.setTextColor(iconColor);
        img = (ImageView)findViewById(R.id.stop);
        if(img != null)
            img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, an item at the position,
     * an item that is not a live stream, and for ringtones a phone; each failure shows a long
     * toast. On success SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type; its RINGTONE_SET and ERROR broadcasts are what SetRingtoneReceiver
     * listens for.
     */
    private void setAudioAs(int position, int type) {
        String cardState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(cardState)) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(i);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Selects trackIndex in this page's playlist; then, when the adapter has an item there and the
     * player is known, hands the playlist to the player with resume-on-load off and sends its play
     * action with the index. trackTitleView is dropped so the next refreshPlaybackUi writes the
     * player's now-playing text. If the player is not bound, the same intent binds it and
     * onServiceConnected refreshes the UI later; otherwise the UI is refreshed at once.
     */
    private void playTrack(int trackIndex) {
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setResumeOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText keeps the last title for the saved bundle and for the no_track comparisons in
     * AudioServiceReceiver, even when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private static boolean isCacheSupported() {
        return false;
    }

    /**
     * PlaylistManagerReceiver gives each loaded or expanded playlist this mode, OFF.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeName(int ringtoneType) {
        int nameId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Gives radio_event: the literal is lower-cased with the default locale and the suffix
     * appended.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays. A new PlaylistExpander with this page's
     * storage key, automatic source, the current playback order and repeat OFF is handed to the
     * manager through setCurrentPlaylist, then an EXPAND request names the file, title,
     * description and type arrays and asks for the result to be saved to the JSON file. The
     * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio26005_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.storageKey = "Radio26005/radio_playlist_217442_137436_26005";
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.playbackOrder = getPlaylistMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio26005_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio26005_track_files);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio26005_track_titles);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio26005_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio26005_track_types);
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME",
                "Radio26005_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, then
     * scrolls to the listIndex that savePlayerState stored, 0 when none was stored.
     */
    private void setupList() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)  {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio26005));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A track may be waiting to be played automatically
        if(playlist != null && audioService != null) {
            // The pending track plays only when the player is stopped, or paused on another
            // playlist; a paused track of this same playlist is left as it is. autoPlayTrack is
            // cleared either way.
            if(autoPlayTrack >= 0) {
                boolean documentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !documentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if(!autoPlayFirst)
                    return;
                boolean documentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !documentPlaylist))
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds this activity's list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app217442.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The order saved as "PLAYLIST_MODE" comes first; without one, the playlist's order, then the
     * player's.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        String saved = getPrefs().getString("PLAYLIST_MODE", null);
        // Enum valueOf throws IllegalArgumentException for a stored name that no PlaybackOrder
        // constant has.
        Playlist.PlaybackOrder playbackOrder = saved != null ? Playlist.PlaybackOrder.valueOf(saved) : null;
        if (playbackOrder == null) {
            if (playlist != null)
                return playlist.playbackOrder;
            if (audioService != null)
                return audioService.getPlaybackOrder();
            playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return playbackOrder;
    }

    /**
     * Stores the first fully visible row, 0 when findFirstCompletelyVisibleItemPosition reports
     * -1, so setupList can scroll back to it, and with a playlist also its player state name and
     * current index.
     */
    private void savePlayerState() {
        if(layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if(edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the player holds a list describing the same playlist as this page, whatever its
     * playing state; most player broadcasts and playback UI updates are gated by it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime grant for system settings, so writing them
     * counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device with no TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; before onCreateOptionsMenu has
     * run, only refreshPending is set, and that method or the saved bundle carries it forward.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            pending = false;
        } else {
            pending = true;
        }
        refreshPending = pending;
    }

    private void resetProgress() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Collapses the refresh action view if present and always clears refreshPending, so a later
     * menu creation does not start the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            refreshMenuItem.collapseActionView();
        refreshPending = false;
    }

    /**
     * Runs only while the player holds this page's playlist. With a current track it sets the
     * title, but only while trackTitleView has not been looked up, shows the position or 0:00, and
     * starts the one-second ticker when playing; without a track it shows 0:00. The play and pause
     * buttons follow the player in both cases.
     */
    private void refreshPlaybackUi() {
        if(audioService != null && isPlayingThisPlaylist()) {
            if(audioService.hasTrack()) {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getCurrentPosition();
                setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist, then sends SAVE with
     * the JSON file name; PlaylistManagerReceiver takes no action on the PLAYLIST_SAVED answer.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.action.SAVE",
                null, this,
                Radio26005_PlaylistManager.class);
        i.putExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.FILENAME",
                "Radio26005_playlist.json");
        Radio26005_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void startBlinking() {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry is added with its action as group id and the row position as item id. Track
        // info needs a real item; the sound and share entries depend on their allowed flags, and
        // the ringtone entry also on isPhone. An invalid position leaves the menu empty.
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GET_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && isPhone())
                menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio26005_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a grant sends the stored request back into
        // setAsSound, which may still ask for storage access; without it the request is dropped.
        // The superclass still receives every result.
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingRequestIndex != -1)
                    setAsSound(pendingRequestType, pendingRequestIndex);
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null)
            return;
        int id = view.getId();
        // Play hands this page's playlist to the player and plays its current index, or 0 without
        // a playlist, even when the player was on another list.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if(id == R.id.prev) {
            // Previous and next go to the player when it holds this playlist; otherwise they only
            // move this page's selection and redraw the rows, and without a playlist an error
            // toast is shown.
            if(isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
            if(getPlaylistMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
            // counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 is not a row entry and goes to the superclass; row entries carry their
        // position as item id.
        int itemId = item.getItemId();
        if(itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Track info only records the item and opens the wait dialog; onPrepareDialog for
        // DIALOG_GETTING_TRACK_INFO starts the actual fetch.
        if(groupId == CONTEXT_MENU_GET_TRACK_INFO) {
            if(playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if(audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch(groupId) {
            case CONTEXT_MENU_SET_RINGTONE:
                // Sound entries need the write-settings grant first; without it
                // requestWriteSettingsPermission stores the request and onActivityResult resumes
                // it. Every branch reports the entry as handled, allowed or not.
                if(ringtoneAllowed) {
                    if (canWriteSettings())
                        setAsSound(REQUEST_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                }
                return true;
            case CONTEXT_MENU_SET_NOTIFICATION:
                if(notificationAllowed) {
                    if (canWriteSettings())
                        setAsSound(REQUEST_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                }
                return true;
            case CONTEXT_MENU_SET_ALARM:
                if(alarmAllowed) {
                    if (canWriteSettings())
                        setAsSound(REQUEST_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                }
                return true;
            case CONTEXT_MENU_SHARE:
                if(shareAllowed) {
                    Intent intent = null;
                    // Shares the item's text from getNowPlayingText as plain text, using the
                    // app-name text only when that result is empty.
                    if(playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String text = getNowPlayingText(audioItem);
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            // Downloads the item and plays it when done. The play request carries the track index,
            // player type 3, the playlist id, the manager's action prefix, the title and an
            // immutable PendingIntent that reloads the JSON playlist; it is itself wrapped in an
            // immutable PendingIntent and given to the cache service, directly when connected or
            // through a DOWNLOAD intent with AUTOPLAY set.
            case CONTEXT_MENU_PLAY_WHEN_DOWNLOADED:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate RequestCodeGenerator ids keep the play and load PendingIntents
                        // distinct, so neither replaces the other.
                        int requestCode = RequestCodeGenerator.nextId();
                        Playlist p = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev137436.app217442.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio26005_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev137436.app217442.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio26005_PlaylistManager.createLoadIntent(this,
                                "Radio26005_playlist.json");
                        playIntent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.nextId(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if(pendingPlayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            // Plain download with no autoplay, through the connected cache service or through a
            // DOWNLOAD intent with AUTOPLAY false. Live streams and items that are not
            // downloadable are ignored.
            case CONTEXT_MENU_DOWNLOAD_TRACK:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev137436.app217442.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs a connected cache service; without one the entry does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Play and stream entries share one path, and playTrack does not look at which entry
            // was chosen.
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_STREAM_TRACK:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the player's current track of this playlist; other rows
            // are ignored but still reported as handled.
            case CONTEXT_MENU_PAUSE_TRACK:
                if(audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case CONTEXT_MENU_STOP_TRACK:
                if(audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setResumeOnLoad(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            // Restarts a track from its beginning. For the player's current track of this
            // playlist, playback stops and, with a connected cache service, the cached progress is
            // set to 0; for any other row only the cached progress is reset, and only with a
            // connected cache service. Rows are redrawn when something changed.
            case CONTEXT_MENU_REPEAT_TRACK:
                if(audioService != null && playlist != null) {
                    boolean trackChanged = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setResumeOnLoad(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null)
                            audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                        trackChanged = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(itemId), 0);
                        trackChanged = true;
                    }
                    if(trackChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the connected cache service, or through a DELETE
            // intent when it is not connected.
            case CONTEXT_MENU_DELETE_DOWNLOADED:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev137436.app217442.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app217442.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio26005_activity_title);
        // The controls stub is inflated from radio_controls; with setInflatedId(-1) the inflated
        // view keeps the id from its own layout.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // From here recyclerView is taken as present: playTrack, onClick and the receivers call
        // getAdapter on it without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        // restoredTrackInfo becomes true when a track info dialog was showing or a fetch was
        // pending, and the playlist load below then gets a maximum age of 0 instead of one day.
        boolean restoredTrackInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            // The key LastBad7Html must stay the same as the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoredTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text; the lookup caches trackTitleView, so refreshPlaybackUi
            // keeps this text until playTrack or onStop drops the cached view.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack from the launching intent is played once the player is connected, through
        // onServiceConnected or setupList.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Three starting cases: a load already running in the manager is left alone and only
        // brings back the spinner when expanding; an expandable playlist is loaded from its JSON
        // file with the refresh entry enabled; any other playlist is built at once from the
        // resource arrays and shown.
        if (!Radio26005_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio26005_track_types, R.array.Radio26005_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.storageKey = "Radio26005/radio_playlist_217442_137436_26005";
                Playlist.PlaylistExpander expander = pe.loadResources(this, R.array.Radio26005_track_files,
                        R.array.Radio26005_track_titles,
                        R.array.Radio26005_track_descriptions,
                        R.array.Radio26005_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playbackOrder = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after a restore they come from the
                // bundle read above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio26005_track_types, R.array.Radio26005_track_files);
            }
            if (Radio26005_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();

        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The info layout is inflated for each created dialog and kept in trackInfoView, which
            // onPrepareDialog fills every time the dialog is shown. OK and cancel both clear
            // showingTrackInfo, so a later rotation does not reopen it.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:
                // The wait dialog's cancel listener stops a running fetch and removes the dialog,
                // so the next showDialog creates a new one; with no task running it does nothing
                // more.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if(currentInfoTask != null) {
                            currentInfoTask.cancel(true);
                            currentInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is kept and pinned to the toolbar only when shareMenuShown is set;
        // otherwise it is removed from the inflated menu.
        if(shareMenuShown) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry stays only while needRefreshAction is set; a spinner asked for earlier
        // is started now that refreshMenuItem is known.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshPending)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if(currentInfoTask != null) {
            currentInfoTask.cancel(true);
            currentInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position and player state are saved before the playlist is rebuilt from
                // resources.
                savePlayerState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Prefers the player's now-playing text unless it is empty or the no_track string,
                // adding the current item's URI for remote items; otherwise the selected item of
                // this playlist is used, and an empty result falls back to the app-name text.
                String text = "";
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle entries leave handled false, so after setting the order the item is also
            // passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if(super.onOptionsItemSelected(item))
            return true;
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and player state on every pause so setupList can scroll back later.
        savePlayerState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        if(id == DIALOG_TRACK_INFO) {
            if(!showingTrackInfo || trackInfoView == null)
                return;
            TextView textView = (TextView)trackInfoView
                    .findViewById(R.id.title_text);
            // Each section below follows one rule: heading, divider line and text are shown
            // together when the text is non-empty and hidden together otherwise. Only the title
            // always shows, falling back to track_has_no_title.
            if(textView != null) {
                textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }
            View view = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
            view = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(view != null)
                    view.setVisibility(View.VISIBLE);
                if(line != null)
                    line.setVisibility(View.VISIBLE);
                if(textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Scroll to stored position
                    final ScrollView scrollView = (ScrollView)trackInfoView
                            .findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        // Posting waits until the view has laid out its text, so scrollTo can
                        // reach the stored offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(view != null)
                    view.setVisibility(View.GONE);
                if(line != null)
                    line.setVisibility(View.GONE);
                if(textView != null)
                    textView.setVisibility(View.GONE);
            }
        } else if(id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch for pendingItem. Streams use MetadataFetchTask unless their URI is
            // the one stored in lastBadHtml, which shows empty info at once. Assets read their
            // tags from the asset file, other items from their URI. The dialog is removed when the
            // result is shown.
            final AudioItem item = pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(isNewHtml(item.uri)) {
                        // pendingItem is set again on each branch that starts a task, so
                        // onSaveInstanceState can hand it to a restored wait dialog.
                        pendingItem = item;
                        MetadataFetchTask.ResultListener listener = new Radio26005ResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        currentInfoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    // A URI equal to lastBadHtml skips the network and shows the dialog with empty
                    // stream info.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                // Tag results for non-stream items arrive through this callback; the update is
                // posted to the UI thread, where the wait dialog is removed and the fields are
                // rebuilt from the item plus any artist, album and year found.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    currentInfoTask = null;
                                    pendingItem = null;
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    // No info means no usable tags, so the item's own title and
                                    // blank fields are kept.
                                    if(info != null) {
                                        if(info.artist != null)
                                            trackInfoArtist = info.artist;
                                        if(info.album != null)
                                            trackInfoAlbum = info.album;
                                        if(info.year != null)
                                            trackInfoYear = info.year;
                                    }
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    currentInfoTask = assetTask;
                    try {
                        String itemPath = item.uri;
                        // A restored wait dialog can get here before the playlist has loaded;
                        // its folder is the page's own, the first part of its storage key.
                        String folder = playlist != null ? playlist.folder : "Radio26005";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + itemPath : itemPath;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch(IOException ex) {
                        // A missing or unopenable asset still ends the wait: the dialog is removed
                        // and showTrackInfo opens the info with the item's own title and
                        // description.
                        ex.printStackTrace();
                        currentInfoTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets read their tags from their URI.
                MetadataTask metadataTask = new MetadataTask(listener);
                currentInfoTask = metadataTask;
                metadataTask.execute(new String[] { item.uri });
                return;
            }
            // With nothing pending, for example a wait dialog restored after its fetch had
            // finished, the dialog is simply removed.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the type passed by setAsSound. Only the first grant result is
        // checked, and the pending request is cleared whatever the outcome, including for codes
        // handed to the superclass.
        switch(requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_PERMISSION_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed on return: an EXPANDED status runs the
        // expansion again and a SAVED status reloads the JSON file with a one-day maximum age.
        if(playlistExpandable) {
            AdHelper.resetInterstitialTimer();
            PlaylistStatus status = Radio26005_PlaylistManager.loadStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read in onCreate. The scroll offset is taken from the
        // live dialog only while it is showing; otherwise no offset is written and onCreate reads
        // 0.
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlaybackSource(this);
        // The player is bound with a START intent and player type 3 unless a bind is done or in
        // progress; the connection callback fills audioService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app217442.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered on the local broadcast manager only when not already present,
        // and onStop unregisters and nulls them, so each start is paired with one stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app217442.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app217442.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Does nothing until audioService is set; after a new bind, onServiceConnected refreshes
        // again.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving, then cancels the
        // cache sync, unbinds the player and unregisters the receivers registered in onStart.
        if(playlistExpandable && !Radio26005_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // onServiceConnected starts the blinking again while the player is still paused.
        stopBlinking();
        // Cached views are dropped so the next updates look them up again, and refreshPlaybackUi
        // rewrites the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int inverseColor, int monoColor) {
        // A value of -1 means no swatch color: the controls background keeps its color and
        // applyToolbarColors falls back to the theme.
        if(inverseColor != -1) {
            toolbarColor = inverseColor;
            LinearLayout musicControlsLay = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControlsLay != null)
                musicControlsLay.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(monoColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev137436.app217442.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app217442.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's answers. LOADED and EXPANDED replace this page's playlist with the
     * manager's current one, set repeat from getRepeatMode and order from getPlaylistMode, sync
     * the player and rebuild the list; LOADED also saves it and refreshes the playback UI, and
     * EXPANDED stops the spinner. An ERROR_EXPANDING status stops the spinner as well.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: the player counts as using this page's
                // list when it has none or one describing the old playlist, and then it is given
                // the new instance below.
                boolean documentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio26005_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlayerPlaylist(playlist);
                    setupList();
                    savePlaylist();
                    if (documentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsDuration();
                    showsCurrentTime();
                    refreshPlaybackUi();
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheSupported();
                }
                return;
            }
            // A NOT_LOADED answer falls back to reloadPlaylist, which expands the resource arrays
            // and shows the refresh spinner.
            if("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
                return;
            }
            if("com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean documentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaylistMode();
                Playlist loadedPlaylist = Radio26005_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;
                    syncPlayerPlaylist(playlist);
                    setupList();
                    if (documentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheSupported();
                }
                stopRefreshProgress();
                return;
            }
            if(!"com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app217442.Radio26005.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Enum valueOf throws IllegalArgumentException for a status name that no
                // PlaylistStatus constant has.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app217442.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSupported();
        }
    }

    /**
     * Turns player broadcasts into screen updates, ignoring every one of them while the player
     * holds a list other than this page's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String audioAction = intent.getAction();
            if(!isPlayingThisPlaylist())
                return;
            if("com.mivorio.dev137436.app217442.broadcast.STATE_CHANGED".equals(audioAction)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app217442.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant for valueOf
                // to accept it.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets time and seek bar and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        showsDuration();
                        showsCurrentTime();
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
                // Rows are redrawn after any state broadcast so each row can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if("com.mivorio.dev137436.app217442.broadcast.POSITION_CHANGED".equals(audioAction)) {
                if(seekBar != null) {
                    // The position comes from the SEEK_POSITION extra, 0 when it is absent.
                    int pos = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(formatTime(pos));
                    return;
                }
                showsCurrentTime();
                int pos = intent.getIntExtra("com.mivorio.dev137436.app217442.extra.SEEK_POSITION", 0);
                setCurrentTime(formatTime(pos));
                return;
            }
            if("com.mivorio.dev137436.app217442.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(audioAction)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track string. Non-empty text is blanked
                // while the player is stopped and the current title is something other than
                // no_track: with the player stopped and no_track showing, the new text appears;
                // with any other title it becomes empty.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if(!"com.mivorio.dev137436.app217442.broadcast.TRACK_CHANGED".equals(audioAction)
                    && "com.mivorio.dev137436.app217442.broadcast.ERROR".equals(audioAction)) {
                // A player error message replaces the title; a broadcast without one leaves the
                // title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app217442.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that brings the cache service's records for this playlist into line with the
     * files on disk and the player's state, returning whether anything changed so onPostExecute
     * can redraw the rows. activity must be assigned before execute, since every step reads
     * through it, and the loop checks isCancelled between items so the cancel in onStop ends it
     * early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio26005 activity;

        @Override
        protected final Boolean doInBackground(Void... unused) {
            boolean changed = false;
            if(activity.playlist != null && activity.audioCacheService != null) {
                // Both preferences are read once per pass, so a change while the task runs takes
                // effect on the next pass.
                boolean cacheEnabled = CachePrefs.isCachingEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another playlist, playerItem is AudioItem.empty(), and
                    // playerTrack is only used together with playingPlaylist below.
                    AudioItem playerItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            boolean playerTrack = item.isSameAs(playerItem);
                            if(activity.audioCacheService.hasItem(key)) {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                // Download records are reconciled first: a downloaded flag is
                                // cleared when caching is off or its file is gone; a DOWNLOADED
                                // state without the flag becomes downloaded when caching is on and
                                // the file exists, and NONE otherwise.
                                if(ci.downloaded) {
                                    if(!(cacheEnabled && activity.isCachedFileExists(ci.fileName))) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }
                                } else if(ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheEnabled && activity.isCachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is read from ci as fetched before the updates above. A
                                // QUEUED item is downloaded when auto download is on and the item
                                // is downloadable and not live; a PLAYING or STREAMING item that
                                // is not the player's current track becomes STOPPED.
                                CacheItem.CacheState state = ci.state;
                                if(autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !playerTrack)) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current track becomes STREAMING or PLAYING while
                            // playing, or PAUSED when paused; this runs outside the hasItem check
                            // above.
                            if(playingPlaylist && playerTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only download records are reconciled; an item whose
                    // record already agrees with the disk is skipped by continue and does not
                    // count as a change.
                    int n = activity.playlist.size();
                    for(int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String key = item.uri;
                            if(activity.audioCacheService.hasItem(key)) {
                                CacheItem ci = activity.audioCacheService.getItem(key);
                                if(ci.downloaded) {
                                    if(cacheEnabled && activity.isCachedFileExists(ci.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(key, false);
                                } else {
                                    if(ci.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if(cacheEnabled && activity.isCachedFileExists(ci.fileName)) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws rows only for a pass that completed, changed something and finds the list
            // still present.
            if(!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
